/*
 * Runs GMQL scripts end to end in LOCAL mode through ScriptManager's CompileRun command. The
 * example dataset peaks is installed once for the class. Results are checked in the user's
 * repository folders. The first test chains two scripts, the second reading the dataset the first
 * one made. The second test checks that a script the translator cannot read throws
 * InvalidGMQLTranslationException and creates no dataset.
 */
package orchestrator.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import orchestrator.TestRepository;
import orchestrator.util.Utilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompileRunLocalTest {

    private static final Path SCRIPTS = Paths.get("target", "scripts-local");
    private static String userDir;

    @BeforeClass
    public static void repository() throws Exception {
        TestRepository.installTranslator();
        TestRepository.putExampleDataset(Utilities.getInstance().RepoDir, "peaks");
        // The path ends in a slash so that the tests can append "regions", "schema" and
        // "datasets.xml" directly.
        userDir = Utilities.getInstance().RepoDir + Utilities.Username + "/";
    }

    /**
     * Needs exactly one dataset whose name starts with the prefix and returns it. Two matches, or
     * none, fail the assertion.
     */
    private static String newestJob(String prefix) {
        String[] jobs = new File(userDir + "regions").list((dir, name) -> name.startsWith(prefix));
        assertEquals(1, jobs.length);
        return jobs[0];
    }

    @Test
    public void compileRunSelectsSamplesAndASecondScriptReadsTheResult() throws Exception {
        Path script = TestRepository.writeScript(SCRIPTS, "kfirst.gmql",
                "K562 = SELECT(cell == 'K562') peaks;\nMATERIALIZE K562;\n");
        ScriptManager.main(new String[]{"CompileRun", "LOCAL", script.toString()});

        // The result dataset's name starts with job_ followed by the script's base name.
        String dataset = newestJob("job_kfirst_");
        File regions = new File(userDir + "regions/" + dataset);
        // Only samples 1 and 3 of peaks are kept. Each is renamed after the script's variable K562
        // but keeps its sample number, and each has its .meta file.
        assertEquals("[K562_1.gtf, K562_1.gtf.meta, K562_3.gtf, K562_3.gtf.meta]",
                java.util.Arrays.toString(java.util.Arrays.stream(regions.list()).sorted().toArray()));
        // A selection on metadata copies the region file unchanged.
        assertEquals(TestRepository.read(Paths.get("example/peaks/peaks_1.gtf")),
                TestRepository.read(regions.toPath().resolve("K562_1.gtf")));
        assertEquals("cell\tK562\nprovider\tBroad\n", TestRepository.read(regions.toPath().resolve("K562_3.gtf.meta")));
        assertTrue(new File(userDir + "schema/" + dataset + ".schema").isFile());
        assertTrue(TestRepository.read(Paths.get(userDir, "datasets.xml")).contains("name=\"" + dataset + "\""));

        // The second script names the first result directly. It can only run if that dataset was
        // registered where later scripts look it up.
        Path again = TestRepository.writeScript(SCRIPTS, "ksecond.gmql", "ALL = SELECT() " + dataset + ";\nMATERIALIZE ALL;\n");
        ScriptManager.main(new String[]{"CompileRun", "LOCAL", again.toString()});
        Path second = Paths.get(userDir, "regions", newestJob("job_ksecond_"));
        // SELECT() with no condition keeps every sample, and the sample numbers stay the same:
        // ALL_1 matches K562_1 and ALL_3 matches K562_3.
        assertEquals(TestRepository.read(regions.toPath().resolve("K562_1.gtf")), TestRepository.read(second.resolve("ALL_1.gtf")));
        assertEquals(TestRepository.read(regions.toPath().resolve("K562_3.gtf")), TestRepository.read(second.resolve("ALL_3.gtf")));
    }

    @Test
    public void aScriptTheTranslatorRefusesFailsTheJobWithItsMessage() throws Exception {
        Path script = TestRepository.writeScript(SCRIPTS, "broken.gmql", "K562 = JOIN peaks;\n");
        try {
            new GMQLJob(Utilities.Username, script, "LOCAL").compileAndRun();
            fail("the translation must fail");
        } catch (InvalidGMQLTranslationException ex) {
            // The message quotes the statement that could not be read.
            assertTrue(ex.getMessage(), ex.getMessage().contains("cannot read \"K562 = JOIN peaks;\""));
        }
        // A failed translation leaves no job_broken_ dataset behind.
        assertFalse(new File(userDir + "regions").list((dir, name) -> name.startsWith("job_broken_")).length > 0);
    }
}
