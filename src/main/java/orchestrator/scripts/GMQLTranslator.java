package orchestrator.scripts;

import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import orchestrator.util.StreamGobbler;
import orchestrator.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the external gqlc.rkt translator on one GMQL script for a user and job. Output paths are
 * fixed at construction, and the getters hand them out only after a successful translate.
 */
public class GMQLTranslator {

    private static final Logger logger = LoggerFactory.getLogger(GMQLTranslator.class);

    /*
     * Translator arguments.
     */
    private static final String TRANSLATION_COMMAND = Utilities.getInstance().GMQLHOME + "/GMQL/gmqlc/gqlc.rkt";
    private static final String OUTPUT_PIG_FLAG = "-o", JOB_ID_FLAG = "-s", USER_FLAG="-u", LOCAL_FLAG = "-l";
    private static final String TRANSLATION_OUTPUT_FOLDER = "translated";

    /*
     * Input attributes
     */
    private final String jobId;
    private final String execType;

    /*
     * To append standar IO of the translator.
     */
    private final StringBuilder translatorOutputBuilder = new StringBuilder();

    /*
     * Set the script to translate.
     */
    private final String username;
    private Path gmqlscriptPath;

    /*
     * Output files.
     */
    private Path gmqlpigTranslationPath;
    private Path gqlSchemaPath;
    private boolean translationSucceded;

    /**
     * Constructs a new instance of {@link GMQLTranslator}, which can be used to
     * translate a GQL script to its pig representation given an execution type.
     *
     * @param gmqlScriptPath Path to find the gql script to translate.
     * @param execType The execution type (LOCAL or MAPREDUCE).
     * @throws orchestrator.scripts.InvalidGMQLScriptException
     */
    public GMQLTranslator(String username, String jobId, Path gmqlScriptPath, String execType) throws InvalidGMQLScriptException {
        // Order matters. The extension check runs before any folder is created. username and jobId
        // must be set before setTranslationOutputPath, which builds the folder from them, and the
        // schema path is derived from the pig path.
        this.setQuery(gmqlScriptPath);
        this.username = username;
        this.jobId = jobId;
        this.execType = execType;
        // This creates the translation folder on disk even if translate is never called.
        this.setTranslationOutputPath();
        this.setSchemaPath();
        this.translationSucceded = false;
    }

    /**
     * Translates a GMQL script.
     *
     */
    public boolean translate() {
        logger.info(String.format("Translating: %S ExecType: %S",
                this.jobId, this.execType));

        // Construct the translation command
        List<String> cmdArray = new ArrayList<String>() {
            {
                add(TRANSLATION_COMMAND);
                add(USER_FLAG); add(username);
                add(OUTPUT_PIG_FLAG); add(gmqlpigTranslationPath.toString());
                add(JOB_ID_FLAG); add(jobId);
                // Only "LOCAL" adds the -l flag. MAPREDUCE and any other value leave it out.
                if (execType.equals("LOCAL")) {
                    add(LOCAL_FLAG);
                }
                // The script path goes last, after all flags.
                add(gmqlscriptPath.toString());
            }
        };
        
        Runtime runtime = Runtime.getRuntime();
        OutputStream errorOs = new ByteArrayOutputStream();
        OutputStream outputOs = new ByteArrayOutputStream();
        try {

            logger.info("CALLING TRANSLATOR..");
            for (String str : cmdArray)
                System.out.print(str + " ");
            System.out.println("");

            Process proc = runtime.exec(cmdArray.toArray(new String[1]));

            // Handle the output and error streams from the translation command
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR > ", errorOs);
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "GMQL > ", outputOs);
            // Both streams are drained on their own threads so the child process cannot stall on a
            // full pipe buffer before waitFor returns.
            errorGobbler.start();
            outputGobbler.start();

            // The translation exit value.
            int translationExitValue = proc.waitFor();

            // Success is decided only by exit code 0. Text the translator writes to stderr does
            // not count as failure.
            translationSucceded = (translationExitValue == 0);

            // The gobblers are joined after waitFor so the byte buffers hold all output before
            // they are read below.
            errorGobbler.join();
            outputGobbler.join();

            translatorOutputBuilder
                    .append(outputOs.toString())
                    .append(errorOs.toString());

        } catch (IOException | InterruptedException ex) {
            logger.error(ex.getMessage(), ex);

            // If the interrupt arrives during the joins, translationSucceded may already be true
            // and translate still returns true.
            translatorOutputBuilder
                    .append("An error has occurred during the translation of the GQL query:");
            translatorOutputBuilder
                    .append("\nError message: ")
                    .append(ex.getMessage());
            translatorOutputBuilder
                    .append(outputOs.toString())
                    .append(errorOs.toString());

        }
        
        logger.info("Success = " + translationSucceded);

        try {
            // Folders and permissions are set up only on success. An IOException here is only
            // logged, and the method still returns true.
            if (translationSucceded) {
                createResultFolders();
                Utilities.setFullLocalPermissions(this.getTranslationOutputPath().toFile());
                Utilities.setFullLocalPermissions(this.getSchemaFilePath().toFile());
            }
            
        } catch( IOException ioe ) {
            logger.error(ioe.getMessage());
        } catch( InvalidGMQLTranslationException ex ) {
            translatorOutputBuilder
                    .append("An error has occurred during the translation of the GQL query:");
            translatorOutputBuilder
                    .append("\nError message: ")
                    .append(ex.getMessage());
            translatorOutputBuilder
                    .append(outputOs.toString())
                    .append(errorOs.toString());
        }

        return translationSucceded;
    }

    /**
     * Returns the output of the translation, the pig code generated in the
     * translation, executable by the pig compiler.
     *
     * @return The path of the pig code generated.
     * @throws orchestrator.scripts.InvalidGMQLTranslationException
     */
    public Path getTranslationOutputPath() throws InvalidGMQLTranslationException {
        // Until translate has succeeded, no output path is returned.
        if (!translationSucceded) {
            throw new InvalidGMQLTranslationException();
        }

        return gmqlpigTranslationPath;
    }

    /**
     * Returns the schema file path of the translation.
     *
     * @return The path where the Schema file is situated.
     * @throws orchestrator.scripts.InvalidGMQLTranslationException
     */
    public Path getSchemaFilePath() throws InvalidGMQLTranslationException {
        if (!translationSucceded) {
            throw new InvalidGMQLTranslationException();
        }

        return gqlSchemaPath;
    }

    /**
     * Returns the collected standard output and error of the translator.
     *
     * @return The translator output messages.
     */
    public String getOutputMessage() {
        return translatorOutputBuilder.toString();
    }

    /**
     * Sets the query input file.
     *
     * @param gqlQueryPath The GQL Query input file.
     */
    private void setQuery(Path gqlQueryPath) throws InvalidGMQLScriptException {
        this.checkQueryFile(gqlQueryPath);
        this.gmqlscriptPath = gqlQueryPath;
    }

    public Path getGMQLScriptPath() {
        return gmqlscriptPath;
    }

    /**
     * Sets the translation output path given the input GQL file.
     */
    private void setTranslationOutputPath() {
        // Only the text before the first dot is kept, e.g. "peaks.v2.gmql" gives "peaks.pig".
        final String outputFilename = gmqlscriptPath.getFileName().toString().split("\\.")[0]
                + ".pig";
        // RepoDir is joined to username without a separator, so it must end with one. The result
        // is RepoDir/user/queries/translated/jobId.
        final File translationFolder = Paths.get(Utilities.getInstance().RepoDir + this.username
                + "/queries/" + TRANSLATION_OUTPUT_FOLDER + "/" + this.jobId).toFile();
        // Permissions are set only when this call creates the folder. An existing folder keeps its
        // own.
        if (!translationFolder.exists()) {
            translationFolder.mkdirs();
            Utilities.setFullLocalPermissions(translationFolder);
        }

        gmqlpigTranslationPath = translationFolder.toPath().resolve(outputFilename);
    }

    /**
     * Sets the schema file path given the translation output path.
     */
    private void setSchemaPath() {
        // For example, ".../job1/peaks.pig" gives ".../job1/peaks.pig.schema".
        this.gqlSchemaPath = Paths.get(gmqlpigTranslationPath
                .toString()
                .concat(".")
                .concat("schema"));
    }

    /**
     * Checks if the query file is a valid GMQL Script.
     *
     * @param gqlQueryPath The GMQL script given by the user.
     * @throws InvalidGMQLScriptException
     */
    private void checkQueryFile(Path gqlQueryPath) throws InvalidGMQLScriptException {
        // The extension comparison ignores case: "q.GMQL" passes, while "q.gql" and a name with no
        // extension are rejected.
        if (!Files.getFileExtension(gqlQueryPath.toString()).toLowerCase().equals("gmql")) {
            throw new InvalidGMQLScriptException("Query file " + gqlQueryPath.getFileName().toString()
                    + " is not a valid GQL query.");
        }
    }

    /**
     * Creates the result folders and copies the query into the translation folder.
     *
     * @throws IOException IOException if the path gmqlscriptPath is not correct
     */
    private void createResultFolders() throws IOException {

        final Path folderPath = Paths.get(Utilities.getInstance().RepoDir + this.username + "/history/" + this.jobId);

        // The HDFS folder is created only for MAPREDUCE. Its failure is logged, and the local
        // steps still run.
        if( execType.equals("MAPREDUCE")) {
            try {
                Utilities.getInstance().createDirHDFS(Utilities.getInstance().HDFSRepoDir + this.username + "/results/" + this.jobId );
            } catch (IOException ex) {
                logger.error(null, ex);
            }
        }

        final File resultFolder = folderPath.toFile();
        if (!resultFolder.exists()) {
            resultFolder.mkdirs();
            Utilities.setFullLocalPermissions(resultFolder);
        }

        // The copy lands in the translation folder made by the constructor. Guava's Files.copy
        // overwrites a file of the same name.
        Files.copy(gmqlscriptPath.toFile(),
                new File(Utilities.getInstance().RepoDir + this.username
                        + "/queries/" + TRANSLATION_OUTPUT_FOLDER + "/"
                        + this.jobId + "/" + gmqlscriptPath.getFileName()));
        
        // From here gmqlscriptPath points at the copy, so getGMQLScriptPath returns the copied
        // script.
        gmqlscriptPath = Paths.get(Utilities.getInstance().RepoDir + this.username
                + "/queries/" + TRANSLATION_OUTPUT_FOLDER + "/"
                + this.jobId + "/" + gmqlscriptPath.getFileName());

        Utilities.setFullLocalPermissions(gmqlscriptPath.toFile());
            
        logger.info("Copied the GMQL Script to history queries...");
    }

}
