/*
 * Runs CompileRun with no mode argument over a dataset placed in the HDFS repository folder. It
 * checks that the result is in both the local and HDFS repositories and that the job's results
 * folder is left empty. It then translates a second script with the gqlc.rkt stub and runs the
 * translation through the execute command in MAPREDUCE mode. A second test checks that execute
 * exits with code 9 when pig fails.
 */
package orchestrator.scripts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import orchestrator.TestRepository;
import orchestrator.util.Utilities;

import org.junit.Test;

public class MapReduceTest {

    private static final Path SCRIPTS = Paths.get("target", "scripts-mapreduce");

    /**
     * Files whose names start with a dot are skipped, and the names are sorted so that the
     * comparison does not depend on listing order.
     */
    private static String[] samples(String root, String dataset) {
        String[] names = new File(root + Utilities.Username + "/regions/" + dataset).list((d, n) -> !n.startsWith("."));
        Arrays.sort(names);
        return names;
    }

    @Test
    public void compileRunOnHadoopThenExecuteATranslationOfItsResult() throws Exception {
        TestRepository.installTranslator();
        Utilities settings = Utilities.getInstance();
        TestRepository.putExampleDataset(settings.HDFSRepoDir, "mrpeaks");
        Path script = TestRepository.writeScript(SCRIPTS, "mrfirst.gmql",
                "UCSC = SELECT(provider == 'UCSC') mrpeaks;\nMATERIALIZE UCSC;\n");
        ScriptManager.main(new String[]{"CompileRun", script.toString()});

        String[] jobs = new File(settings.RepoDir + Utilities.Username + "/regions").list((d, n) -> n.startsWith("job_mrfirst_"));
        assertEquals(1, jobs.length);
        // Samples 1 and 2 are the ones with provider UCSC.
        String[] expected = {"UCSC_1.gtf", "UCSC_1.gtf.meta", "UCSC_2.gtf", "UCSC_2.gtf.meta"};
        assertArrayEquals(expected, samples(settings.RepoDir, jobs[0]));
        assertArrayEquals(expected, samples(settings.HDFSRepoDir, jobs[0]));
        // The job id is the dataset name without its variable suffix. For example,
        // job_mrfirst_123_UCSC gives job_mrfirst_123.
        String jobId = jobs[0].substring(0, jobs[0].length() - "_UCSC".length());
        // The results folder must still exist, or list() would return null, but it must hold
        // nothing.
        assertEquals(0, new File(settings.HDFSRepoDir + Utilities.Username + "/results/" + jobId).list().length);

        // A translation made earlier, of a script over the first result, run with execute.
        Path again = TestRepository.writeScript(SCRIPTS, "mrsecond.gmql", "HELA = SELECT(cell == 'HeLa') " + jobs[0] + ";\nMATERIALIZE HELA;\n");
        // The translation is written under queries/translated. The -s job_mrsecond argument names
        // the job, so the result dataset is job_mrsecond_HELA.
        String pig = settings.RepoDir + Utilities.Username + "/queries/translated/job_mrsecond/mrsecond.pig";
        Process translation = new ProcessBuilder("stubs/gqlc.rkt", "-u", Utilities.Username, "-o", pig, "-s", "job_mrsecond",
                again.toString()).inheritIO().start();
        // The translator must exit with 0 before execute is given its output.
        assertEquals(0, translation.waitFor());
        ScriptManager.main(new String[]{"execute", "MAPREDUCE", pig, "job_mrsecond"});
        // Of the two UCSC samples, only sample 2 has cell HeLa.
        assertArrayEquals(new String[]{"HELA_2.gtf", "HELA_2.gtf.meta"}, samples(settings.RepoDir, "job_mrsecond_HELA"));
        assertEquals(TestRepository.read(Paths.get("example/peaks/peaks_2.gtf")),
                TestRepository.read(Paths.get(settings.RepoDir, Utilities.Username, "regions", "job_mrsecond_HELA", "HELA_2.gtf")));
    }

    @Test
    public void executeOfATranslationThatFailsExitsWithNine() throws Exception {
        // The script loads a path that does not exist, so pig fails. The schema is an empty
        // collection so that the .schema file rule is met.
        Path pig = TestRepository.writeScript(SCRIPTS, "broken.pig", "A = LOAD 'nowhere' AS (x:int);\nSTORE A INTO 'nowhere_out';\n");
        TestRepository.writeScript(SCRIPTS, "broken.pig.schema", "<gmqlSchemaCollection xmlns=\"http://genomic.elet.polimi.it/entities\"/>");
        // The command runs in a child process so its exit code can be read without ending the test
        // JVM.
        Process run = TestRepository.scriptManager("execute", "LOCAL", pig.toString(), "job_broken").inheritIO().start();
        assertEquals(9, run.waitFor());
    }
}
