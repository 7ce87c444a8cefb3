/*
 * Carries one job of a user through translation and execution. The first constructor takes a
 * script: compileAndRun has GMQLTranslator produce a translation and schema, builds a
 * GMQLExecutorBasic on them and calls executeQuery. The second constructor takes an existing
 * translation and builds the executor at once, so executeQuery can be called directly. Both
 * constructors register the job with GMQLScriptServer under its id. executeQuery needs the
 * executor to be set before it runs.
 */
package orchestrator.scripts;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One GMQL job of a user: a script to translate and run, or a translation made earlier to run.
 */
public class GMQLJob {

    private static final Logger logger = LoggerFactory.getLogger(GMQLJob.class);

    private final String username;
    private final String jobId;
    private final String execType;
    private Path scriptPath;
    private GMQLExecutorBasic executor;

    /**
     * A job that translates the script and runs it, with the id
     * job_&lt;script name&gt;_&lt;user&gt;_&lt;yyyyMMdd_HHmmss&gt;.
     */
    public GMQLJob(String username, Path scriptPath, String execType) {
        this.username = username;
        this.scriptPath = scriptPath;
        this.execType = execType;
        // Only the text before the first dot of the file name is kept, so peaks.gmql and
        // peaks.v2.gmql both give peaks. For user u1 that is job_peaks_u1_ followed by the time to
        // the second. Two such jobs in the same second share an id, and the later one replaces the
        // earlier in the server's map.
        this.jobId = "job_" + scriptPath.getFileName().toString().split("\\.")[0] + "_" + username + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The first call to GMQLScriptServer also makes the local folders of Utilities.Username,
        // the process user, not this job's user.
        GMQLScriptServer.getInstance().registerJob(this);
    }

    /**
     * A job that runs a translation made earlier; its schema is pigFile + ".schema".
     */
    public GMQLJob(String username, String pigFile, String jobId, String execType)
            throws InvalidGMQLTranslationException, InvalidGMQLSchemaException {
        this.username = username;
        this.jobId = jobId;
        this.execType = execType;
        // scriptPath stays null in this job. The pig file serves both as the translation and as
        // the script name given to the executor.
        this.executor = new GMQLExecutorBasic(username, jobId, Paths.get(pigFile),
                Paths.get(pigFile + ".schema"), execType, pigFile);
        GMQLScriptServer.getInstance().registerJob(this);
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Translates the script, then runs the translation and organizes its results.
     */
    public void compileAndRun() throws GMQLExecutionException, InvalidGMQLSchemaException {
        GMQLTranslator translator = new GMQLTranslator(username, jobId, scriptPath, execType);
        // On failure the translator's own message becomes the exception message, and no executor
        // is built.
        if (!translator.translate()) {
            throw new InvalidGMQLTranslationException(translator.getOutputMessage());
        }
        // From here on, scriptPath is the script the translator reports, and the executor receives
        // it as a string.
        scriptPath = translator.getGMQLScriptPath();
        executor = new GMQLExecutorBasic(username, jobId, translator.getTranslationOutputPath(),
                translator.getSchemaFilePath(), execType, scriptPath.toString());
        executeQuery();
    }

    /**
     * Runs the translation and organizes its results into the user's repository.
     */
    public void executeQuery() throws GMQLExecutionException {
        try {
            // The cast on null selects the run overload that takes a map. Results are organized
            // only after a successful run.
            if (!executor.run((Map<String, String>) null)) {
                throw new GMQLExecutionException("The execution of " + jobId + " failed");
            }
            if (!executor.organizeResults()) {
                throw new GMQLExecutionException("The results of " + jobId + " could not be organized");
            }
        } catch (java.net.MalformedURLException | InvalidKeyException ex) {
            logger.error(ex.getMessage(), ex);
            throw new GMQLExecutionException(ex.getMessage());
        }
        logger.info("Job " + jobId + " done, result datasets: " + executor.getResultDataSetsNames());
    }
}
