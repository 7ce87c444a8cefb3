/*
 * Runs pig in child processes through three callers: GMQLExecutorBasic on a stub translation,
 * OptimizerManager with script parameters, and CodeCaller's translate, run and clean steps. It
 * also checks how fixQueryFormat rewrites CRLF line ends. Job and folder names carry the current
 * time, so outputs from earlier runs cannot clash.
 */
package orchestrator.scripts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import orchestrator.TestRepository;
import orchestrator.optimizer.OptimizerManager;
import orchestrator.util.Utilities;

import org.junit.Test;

/**
 * The paths that start the pig command in a child process.
 */
public class PigCommandTest {

    private static final Path WORK = Paths.get("target", "pig-command").toAbsolutePath();

    @Test
    public void anEmptySelectionRunsThroughPigAndLeavesADatasetWithoutSamples() throws Exception {
        String repo = Utilities.getInstance().RepoDir;
        String user = Utilities.Username;
        // The timestamp makes the job unique, so its dataset and results folders start absent on
        // every run.
        String job = "pigcmd_" + System.currentTimeMillis();
        TestRepository.putExampleDataset(repo, "peaks");
        Path query = TestRepository.writeScript(WORK, job + ".gmql",
                "NONE = SELECT(cell == 'Nowhere') peaks;\nMATERIALIZE NONE;\n");
        Path pig = Paths.get(repo, user, "queries", "translated", job, "q.pig");
        // The executor below reads the schema from the translation's path plus ".schema", which
        // this run must write.
        Process gqlc = new ProcessBuilder("stubs/gqlc.rkt", "-u", user, "-o", pig.toString(), "-s", job, "-l",
                query.toString()).inheritIO().start();
        assertEquals(0, gqlc.waitFor());

        GMQLExecutorBasic executor = new GMQLExecutorBasic(user, job, pig, Paths.get(pig + ".schema"), "LOCAL", "url");
        // The extra parameter is not used by the script. run returns true only when the execution
        // succeeds.
        assertTrue(executor.run("-p unused=1"));

        // Pig's own summary line, the one Utilities.showexeOutput looks for.
        assertTrue(executor.getOutputMessage().contains("Successfully stored 0 records in: \"" + repo + user
                + "/results/" + job + "/NONE_exp\""));
        File dataset = new File(repo + user + "/regions/" + job + "_NONE");
        // An empty selection still makes the dataset folder, with no files in it. The results
        // folder is emptied, and the schema and the datasets.xml entry are still written.
        assertArrayEquals(new String[0], dataset.list());
        assertArrayEquals(new String[0], new File(repo + user + "/results/" + job).list());
        assertTrue(new File(repo + user + "/schema/" + job + "_NONE.schema").isFile());
        assertTrue(TestRepository.read(Paths.get(repo, user, "datasets.xml")).contains("name=\"" + job + "_NONE\""));
    }

    @Test
    public void executepigAndExecPassEachParameterToPig() throws Exception {
        Path input = TestRepository.writeScript(WORK, "in.txt", "a\nb\n");
        // The output depends on both $suffix and $out, so it is right only if each parameter
        // reaches pig.
        Path script = TestRepository.writeScript(WORK, "suffix.pig", "A = LOAD '" + input
                + "' AS (s:chararray);\nB = FOREACH A GENERATE CONCAT(s, '$suffix');\nSTORE B INTO '$out';\n");
        Path out = WORK.resolve("out_" + System.currentTimeMillis());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("out", out.toString());
        params.put("suffix", "-x");

        OptimizerManager manager = new OptimizerManager("LOCAL", "pigcmd");
        assertTrue(manager.registerScript(script.toString(), params));
        assertTrue(manager.executepig());
        assertEquals("a-x\nb-x\n", TestRepository.read(out.resolve("part-m-00000")));

        // The map given to registerScript is changed after registration. The second run writes to
        // the new path only if exec sees this change.
        Path again = WORK.resolve("again_" + System.currentTimeMillis());
        params.put("out", again.toString());
        assertTrue(manager.exec());
        assertEquals("a-x\nb-x\n", TestRepository.read(again.resolve("part-m-00000")));
    }

    /**
     * The five-minute limit stops the oversized translator run below from hanging the build.
     */
    @Test(timeout = 300000)
    public void codeCallerRunsAQueryAgainOverItsOldResultsAndCleansThem() throws Exception {
        TestRepository.putExampleDataset(Utilities.getInstance().HDFSRepoDir, "peaks");
        Path dir = WORK.resolve("caller_" + System.currentTimeMillis());
        Path query = TestRepository.writeScript(dir, "q.gql", "K = SELECT(cell == 'K562') peaks;\nMATERIALIZE K;\n");
        CodeCaller caller = new CodeCaller();
        // The second pass translates and runs again over the first pass's results folder and must
        // still return 0.
        for (int run = 0; run < 2; run++) {
            assertEquals(caller.getError(), 0, caller.translateQuery(query));
            assertEquals(caller.getError(), 0, caller.executePigQuery());
        }
        // Results go under the query folder's results/q: one folder for regions and one for
        // metadata, both named after the variable K.
        assertArrayEquals(new String[]{"K_exp", "K_meta"}, Files.list(dir.resolve("results").resolve("q"))
                .map(p -> p.getFileName().toString()).sorted().toArray());
        caller.cleanExecFolder(dir);
        assertFalse(Files.exists(dir.resolve("results")));

        // A translator that writes more than a pipe holds still ends.
        Path big = TestRepository.writeScript(dir, "big.gql", "x".repeat(200000) + "\n");
        assertEquals(1, caller.translateQuery(big));
        assertTrue(caller.getError().contains("cannot read"));
    }

    @Test
    public void fixQueryFormatRewritesCrlfLineEnds() throws Exception {
        Path query = TestRepository.writeScript(WORK, "crlf.gql", "A = SELECT() peaks;\r\nMATERIALIZE A;\r\n");
        new CodeCaller().fixQueryFormat(query);
        // Lines are rejoined with the platform separator, so the expected text depends on the
        // operating system.
        String nl = System.lineSeparator();
        assertEquals("A = SELECT() peaks;" + nl + "MATERIALIZE A;" + nl, TestRepository.read(query));
        // No file named the query plus "1" is left behind.
        assertFalse(Files.exists(Paths.get(query + "1")));
    }
}
