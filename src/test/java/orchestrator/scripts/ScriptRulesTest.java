/*
 * Checks ScriptManager's help output and the file rules that the translator and executor
 * constructors enforce before any work starts.
 */
package orchestrator.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import orchestrator.TestRepository;
import orchestrator.util.Utilities;

import org.junit.Test;

public class ScriptRulesTest {

    /**
     * Runs ScriptManager in a child process with stderr merged into stdout. All output is read
     * before waitFor so that a full pipe cannot block the child. The output is the assertion
     * message when the exit code differs.
     */
    private static String scriptManager(int exitCode, String command) throws IOException, InterruptedException {
        Process run = TestRepository.scriptManager(command).redirectErrorStream(true).start();
        String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, exitCode, run.waitFor());
        return out;
    }

    @Test
    public void helpIsPrintedForHAndAfterAnUnknownCommand() throws Exception {
        String help = "GMQL Script Manager help";
        String out = scriptManager(0, "h");
        assertTrue(out, out.contains(help));
        out = scriptManager(0, "foo");
        // An unknown command still exits with 0. It reports the error first and prints the help
        // after it.
        assertTrue(out, out.contains("The Command is not defined") && out.indexOf(help) > out.indexOf("not defined"));
    }

    @Test
    public void theTranslatorTakesOnlyGmqlScriptsInAnyCase() throws Exception {
        try {
            // A .gql name is refused, and the message names the file.
            new GMQLTranslator(Utilities.Username, "job_rules", Paths.get("q.gql"), "LOCAL");
            fail("a .gql script must be refused");
        } catch (InvalidGMQLScriptException ex) {
            assertTrue(ex.getMessage().contains("q.gql"));
        }
        // The extension check ignores case, so .GMQL is accepted.
        GMQLTranslator translator = new GMQLTranslator(Utilities.Username, "job_rules", Paths.get("q.GMQL"), "LOCAL");
        try {
            // The output path is available only after translate has run.
            translator.getTranslationOutputPath();
            fail("no translation before translate");
        } catch (InvalidGMQLTranslationException expected) {
        }
    }

    @Test
    public void theExecutorTakesOnlyPigTranslationsAndSchemaFiles() throws Exception {
        try {
            // The schema path here is valid, so the refusal comes from the translation's
            // extension.
            new GMQLExecutorBasic("u", "j", Paths.get("q.txt"), Paths.get("q.pig.schema"), "LOCAL", "q.gmql");
            fail("a translation must end in .pig");
        } catch (InvalidGMQLTranslationException ex) {
            assertTrue(ex.getMessage().contains("q.txt"));
        }
        try {
            // .PIG passes the translation rule regardless of case, so the refusal comes from the
            // schema not ending in .schema.
            new GMQLExecutorBasic("u", "j", Paths.get("q.PIG"), Paths.get("q.pig.xml"), "LOCAL", "q.gmql");
            fail("a schema must end in .schema");
        } catch (InvalidGMQLSchemaException ex) {
            assertTrue(ex.getMessage().contains("q.pig.xml"));
        }
    }
}
