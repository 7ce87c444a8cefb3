/*
 * Runs a translated GMQL-PIG script for one user's job and turns the per-variable output
 * directories it leaves into repository datasets. The constructor checks the translation (.pig)
 * and schema (.schema) file extensions, builds local and HDFS result paths from the repository
 * roots plus username and jobId, and sets the shared execution mode in Utilities. run(Map) hands
 * the script to an OptimizerManager, while run(String) launches pig as an external process,
 * captures its output and then calls organizeResults. organizeResults converts "_exp" directories
 * into region files with a rewritten schema and "_meta" directories into metadata files, then
 * registers each exp variable as a dataset. The file getters read the maps and list that
 * organizeResults fills, so they need it to have run first.
 */
package orchestrator.scripts;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.JAXBException;

import orchestrator.datasets.GMQLNotValidDatasetNameException;
import orchestrator.entities.GMQLSchema;
import orchestrator.entities.GMQLSchemaCollection;
import orchestrator.optimizer.OptimizerManager;
import orchestrator.repository.RepositoryManagerV1;
import orchestrator.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run a GMQL-PIG script (translation of a GQL script)
 *
 *
 */
public class GMQLExecutorBasic {

    private static final Logger logger = LoggerFactory.getLogger(GMQLExecutorBasic.class);
    private static final String PIG_COMMAND = "/usr/local/pig/bin/pig";

    /**
     * Maps an execution type name to an argument array that starts with PIG_COMMAND; it is filled
     * once in the static block below.
     */
    private static final Map<String, String[]> type_to_cmd = new HashMap<>();

    static {
        type_to_cmd.put("LOCAL", new String[]{PIG_COMMAND, "-x", "local", " -f ", "", ""});
        type_to_cmd.put("MAPREDUCE", new String[]{PIG_COMMAND, "", ""});

    }

    protected final String execType;
    protected final String jobId;
    protected final String username;
    protected final String GMQLScriptUrl;

    /**
     * Stays false until a run reports success; run(String) overwrites it with the result of
     * organizeResults.
     */
    protected boolean executionSucceeded;
    protected Path translationPath;
    protected Path schemaPath;
    /**
     * Both result paths are plain string concatenations of a repository root, the username and the
     * jobId, so they are fixed for the life of the object.
     */
    protected final String resultPathLocal;
    protected final String resultPathHDFS;
    /**
     * Keyed by result variable name (the directory name before its last underscore); each value
     * lists the converted file paths for that variable. organizeResults replaces these maps on
     * every call.
     */
    protected Map<String, List<String>> experimentFiles;
    protected Map<String, List<String>> metadataFiles;
    /**
     * Null until organizeResults runs; getExperimentFiles and getMetadataFiles iterate it
     * directly, so calling them earlier throws NullPointerException.
     */
    protected ArrayList<String> resultDataSets = null;

    /**
     * Collects process output across every run(String) call on this object; nothing clears it.
     */
    private final StringBuilder runnerOutputBuilder = new StringBuilder();

    /**
     * Constructs a new GMQLExecutorBasic for a user.
     *
     * @param username
     * @param jobId
     * @param translationPath the path to the GMQL-PIG translation
     * @param schemaPath the path to the GMQL schema(s)
     * @throws InvalidGMQLTranslationException
     * @throws InvalidGMQLSchemaException
     */
    public GMQLExecutorBasic(String username, String jobId, Path translationPath,
            Path schemaPath, String execType, String GMQLScriptUrl)
            throws InvalidGMQLTranslationException, InvalidGMQLSchemaException {
        // Both paths are validated before any field is assigned, so a bad extension throws before
        // the global mode in Utilities is changed.
        setTranslationPath(translationPath);
        setSchemaPath(schemaPath);
        this.username = username;
        this.jobId = jobId;
        this.GMQLScriptUrl = GMQLScriptUrl;
        this.execType = execType;
        executionSucceeded = false;

        // No separator is inserted after RepoDir, so the root must end with one: RepoDir "/repo/",
        // user "alice", job "j1" gives "/repo/alice/results/j1".
        this.resultPathLocal = Utilities.getInstance().RepoDir + username + "/results/" + jobId;
        this.resultPathHDFS = Utilities.getInstance().HDFSRepoDir + username + "/results/" + jobId;

        // Set already execution mode in Utility so all other methods get direct access.
        Utilities.getInstance().MODE = execType;
    }

    /**
     * Registers the translation file with a new OptimizerManager for this execType and jobId and
     * executes it. It never calls organizeResults, so the dataset list and file maps keep whatever
     * a previous call left in them.
     */
    public boolean run(Map<String, String> params) throws MalformedURLException {

        logger.info(String.format("Running: %S ExecType: %S", jobId, execType));
        OptimizerManager OM = new OptimizerManager(execType, jobId);
        OM.registerScript(this.translationPath.toString(), params);

        // Only the success branch calls shutdownServer on the optimizer.
        if (OM.execute()) {
            executionSucceeded = true;
            OM.shutdownServer();
            System.out.println("INFO: \t Done Processing ............\n");
            return executionSucceeded;
        } else {

            executionSucceeded = false;
            return false;
        }
    }

    /**
     * params is a space-separated string of extra pig arguments. The command is "pig -x <execType>
     * -f <translation>" plus those arguments; pig is found on the process PATH rather than through
     * PIG_COMMAND.
     */
    public boolean run(String params) {

        logger.info(String.format("Running: %S ExecType: %S", jobId, execType));

        try {
            // Build command and add parameters
            List<String> cmdArray = new ArrayList<>();

            // Basic components of cmd 
            cmdArray.add("pig");
            cmdArray.add("-x");
            cmdArray.add(execType);
            cmdArray.add("-f");
            cmdArray.add(this.translationPath.toString());

            // Append parameters
            String[] p = params.trim().split(" ");
            logger.info(String.valueOf(p.length));
            for (int i = 0; i < p.length; i++) {
                if (!p[i].trim().isEmpty()) {
                    cmdArray.add(p[i].trim());
                }
            }

            for (String str : cmdArray) {
                System.out.print(str + " ");
            }
            System.out.println("");

            Runtime runtime = Runtime.getRuntime();
            // The list always holds at least five entries, so toArray allocates a new array of the
            // exact size instead of using the one-slot argument.
            Process proc = runtime.exec(cmdArray.toArray(new String[1]));

            try {
                // Whatever showexeOutput returns for the process is kept for getOutputMessage; a
                // GMQLSelectEmptyException contributes its message instead.
                runnerOutputBuilder.append(Utilities.getInstance().showexeOutput(proc));
            } catch (GMQLSelectEmptyException ex) {
                runnerOutputBuilder.append(ex.getMessage());
                java.util.logging.Logger.getLogger(GMQLExecutorBasic.class.getName()).log(Level.SEVERE, null, ex);
            }

        } catch (IOException | InterruptedException ex) {
            logger.error(ex.getMessage(), ex);

        }
        logger.info("calling organizer for translation...");
        // Result organization runs whatever the pig process did, so the return value reports only
        // whether result directories were converted and recorded. An InvalidKeyException leaves
        // executionSucceeded at its previous value.
        try {
            executionSucceeded = organizeResults();
        } catch (InvalidKeyException ex) {
            logger.error(ex.getMessage(), ex);

        }

        System.out.println("INFO: \t Done Processing ............\n");
        return executionSucceeded;
    }

    /**
     * Returns the standard output/standard error output of the process that ran
     * the GMQL-PIG script.
     *
     * @return the string containing the standard/error output for the process
     */
    public String getOutputMessage() {
        return runnerOutputBuilder.toString();
    }

    /**
     * Returns the path that contains the results of the GMQL-PIG program run,
     * regardless of the execution being successful or not. It is the job of the
     * caller to check the result.
     *
     * @return the path that contains the result of the GMQL/PIG script
     */
    public String getResultPath() {
        // Always the local path, even when results were written under resultPathHDFS in MAPREDUCE
        // mode.
        return resultPathLocal;
    }

    /**
     * Concatenates the per-variable lists in the order the variables were found by
     * organizeResults.
     */
    public List<String> getExperimentFiles() {
        List<String> exp = new ArrayList<String>();
        for (String dataset : resultDataSets) {
            exp.addAll(experimentFiles.get(dataset));
        }
        return exp;
    }

    /**
     * Returns the live list, or null before organizeResults; getResultDataSetsNames behaves the
     * same but logs a warning on null.
     */
    public List<String> getResultDatsetsNames() {
        return resultDataSets;
    }

    /**
     * Keys come from resultDataSets, which holds only exp variables, so metadata is gathered only
     * for variables that also produced an exp directory.
     */
    public List<String> getMetadataFiles() {
        List<String> meta = new ArrayList<String>();
        for (String dataset : resultDataSets) {
            meta.addAll(metadataFiles.get(dataset));
        }
        return meta;
    }

    /**
     *
     * @param translationPath
     * @throws InvalidGMQLTranslationException
     */
    private void setTranslationPath(Path translationPath) throws InvalidGMQLTranslationException {
        validateTranslationFile(translationPath);
        this.translationPath = translationPath;
    }

    /**
     *
     * @param translationPath
     * @throws InvalidGMQLTranslationException
     */
    private void validateTranslationFile(Path translationPath)
            throws InvalidGMQLTranslationException {
        // getFileExtension yields the text after the last dot, and lowering it makes the check
        // case-insensitive: "q.PIG" passes, "q.pig.txt" fails. Only the name is checked, not
        // whether the file exists.
        if (!("pig".equals(Files
                .getFileExtension(translationPath.toString())
                .toLowerCase()))) {
            throw new InvalidGMQLTranslationException("Translation file " + translationPath.getFileName().toString()
                    + " is not a valid GQL translation file.");
        }
    }

    /**
     *
     * @param schemaPath
     * @throws InvalidGMQLSchemaException
     */
    private void setSchemaPath(Path schemaPath) throws InvalidGMQLSchemaException {
        validateSchema(schemaPath);
        this.schemaPath = schemaPath;
    }

    /**
     *
     * @param schemaPath
     * @throws InvalidGMQLSchemaException
     */
    private void validateSchema(Path schemaPath) throws InvalidGMQLSchemaException {
        // Same rule as the translation check, against the extension "schema".
        if (!("schema".equals(Files
                .getFileExtension(schemaPath.toString())
                .toLowerCase()))) {
            throw new InvalidGMQLSchemaException("Schema " + schemaPath.getFileName().toString() + " is not a valid GQL schema.");
        }
    }

    public ArrayList<String> getResultDataSetsNames() {
        if (resultDataSets == null) {
            logger.warn("The result Data Set List is Empty Set... ");
            return null;
        }

        return resultDataSets;
    }

    /**
     * Resets the maps and list, parses the schema collection, then walks the job's result
     * directories from HDFS (MAPREDUCE) or the local result path (any other mode). Schema parse or
     * listing failures return false; a missing schema for a variable throws InvalidKeyException,
     * leaving earlier entries in the maps.
     */
    public boolean organizeResults() throws InvalidKeyException {
        experimentFiles = new HashMap<>();
        metadataFiles = new HashMap<>();
        resultDataSets = new ArrayList<>();

        GMQLSchemaCollection schemas;
        try {
            schemas = GMQLSchemaCollection.parseGQLSchemaCollection(schemaPath);
        } catch (JAXBException | FileNotFoundException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }

        // Schemas are indexed by name, and each result variable name must match one of these names
        // exactly.
        Map<String, GMQLSchema> var_to_schema = new HashMap<>();
        for (GMQLSchema schema : schemas.getSchemaList()) {
            var_to_schema.put(schema.getSchemaName(), schema);
        }

        if (execType.equals("MAPREDUCE")) {

            org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
            // The HDFS client is configured from the core and HDFS configuration files named in
            // Utilities.
            conf.addResource(new org.apache.hadoop.fs.Path(Utilities.getInstance().CoreConfigurationFiles));
            conf.addResource(new org.apache.hadoop.fs.Path(Utilities.getInstance().HDFSConfigurationFiles));

            org.apache.hadoop.fs.FileSystem fs;
            org.apache.hadoop.fs.FileStatus[] dirList;
            try {
                fs = org.apache.hadoop.fs.FileSystem.get(conf);
                dirList = fs.listStatus(new org.apache.hadoop.fs.Path(resultPathHDFS.trim()));
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                return false;
            }
            if (dirList == null) {
                logger.error("The Result is empty...");
                return false;
            }
            for (org.apache.hadoop.fs.FileStatus dir : dirList) {

                logger.info("Hadoop Result Dir: " + dir.getPath().toString());
                String dirName = dir.getPath().getName();
                // The directory name is split at its last underscore: "GENES_exp" gives "GENES"
                // and "exp", and "MY_VAR_meta" gives "MY_VAR" and "meta". A name with no
                // underscore makes lastIndexOf return -1, and substring throws
                // StringIndexOutOfBoundsException.
                String varName = dirName.substring(0, dirName.lastIndexOf("_"));
                String ext = dirName.substring(dirName.lastIndexOf("_") + 1);

                // Only exp variables are added to resultDataSets, so only they become datasets in
                // the recording step.
                if ("exp".equals(ext)) {
                    this.resultDataSets.add(varName);
                    logger.info(String.format("Parsing to GTF %S", varName));
                    GMQLSchema schema = var_to_schema.get(varName);
                    if (schema == null) {
                        throw new InvalidKeyException(String.format("Schama for variable %s not found.", varName));
                    }
                    // Renames the parsed schema object in place to jobId_varName before it is
                    // converted.
                    schema.setSchemaName(jobId + "_" + varName);
                    // Converted regions go to GMQLHOME/data/<user>/regions/<jobId>_<var>; mkdirs
                    // creates missing parents and does nothing if the directory exists.
                    String Localregionsdir = Utilities.getInstance().GMQLHOME + "/data/"
                            + username + "/regions/" + jobId + "_" + varName;
                    Paths.get(Localregionsdir).toFile().mkdirs();
                    Utilities.setFullLocalPermissions(Paths.get(Localregionsdir).toFile());

                    Pig2GTFManager gtfManager = new Pig2GTFManager(dir.getPath().toString());
                    GMQLSchema outputSchema = gtfManager.setAndConvertGQLSchema(schema);

                    // Create the schema collection that maps the result variables
                    // to their schema
                    GMQLSchemaCollection outputSchemaCollection = new GMQLSchemaCollection();
                    // The output collection holds a single schema, typed "gtf", and is written
                    // beside the input schema as <jobId>_<var>.schema. The recording step rebuilds
                    // that same path for CreateDS, so the two must stay in step.
                    outputSchemaCollection.setCollectionName("GLOBAL_SCHEMAS");
                    ArrayList<GMQLSchema> schemaList = new ArrayList<>();
                    outputSchema.setSchemaType("gtf");
                    schemaList.add(outputSchema);
                    outputSchemaCollection.setSchemaList(schemaList);
                    // Write the schema collection in an xml file

                    logger.info(schemaPath.getParent().toString() + "/" + jobId + "_" + varName + ".schema");
                    try {
                        File resultSchemaFile = new File(schemaPath.getParent().toString() + "/" + jobId + "_" + varName + ".schema");
                        outputSchemaCollection.bindGMQLSchemaCollection(resultSchemaFile.toPath());
                        // The false argument applies each permission to all users, not just the
                        // owner.
                        resultSchemaFile.setExecutable(true, false);
                        resultSchemaFile.setReadable(true, false);
                        resultSchemaFile.setWritable(true, false);
                        ArrayList<String> exp = new ArrayList<>();
                        // The HDFS result directory is deleted only after the schema has been
                        // written and every file converted into the local regions directory.
                        exp.addAll(gtfManager.convertAllFiles(Localregionsdir));
                        experimentFiles.put(varName, exp);

                        logger.info("Exp to GTF converted on local to: " + Localregionsdir);
                        Utilities.getInstance().deleteDFSDir(dir.getPath().toString());
                    } catch (JAXBException | IOException ex) {
                        logger.error(ex.getMessage(), ex);
                        return false;
                    }
                } else if ("meta".equals(ext)) {
                    logger.info(String.format("Parsing to GTF %S", varName));

                    String Localregionsdir = Utilities.getInstance().GMQLHOME + "/data/" + username + "/regions/" + jobId + "_" + varName;
                    // Metadata is staged locally under
                    // GMQLHOME/data/<user>/results/<jobId>/<dirName>, because Pig2MetaManager is
                    // then pointed at this local copy rather than at HDFS.
                    String Localresultsdir = Utilities.getInstance().GMQLHOME + "/data/" + username + "/results/" + jobId + "/" + dirName;
                    Paths.get(Localregionsdir).toFile().mkdirs();
                    Utilities.setFullLocalPermissions(Paths.get(Localregionsdir).toFile());
                    Paths.get(Localresultsdir).toFile().mkdirs(); 

                    try {
                        System.out.println(dir.getPath().toString());
                        org.apache.hadoop.fs.FileStatus[] dfsfiles = fs.listStatus(dir.getPath(), new org.apache.hadoop.fs.PathFilter() {
                            @Override
                            public boolean accept(org.apache.hadoop.fs.Path path) {
                                // The glob "part-*" becomes the regex "part-.*" (it contains no
                                // dot to escape), so every file whose name starts with "part-" is
                                // copied.
                                return path.getName().matches("part-*".replace(".", "\\.").replace("*", ".*"));
                            }
                        });
                        System.out.println("Before moving");
                        for (org.apache.hadoop.fs.FileStatus experiment : dfsfiles) {
                            System.out.println(experiment.getPath().toString());
                            Utilities.getInstance().copyfiletoLocal(experiment.getPath().toString(), Localresultsdir);
                        }
                        System.out.println("After moving to Local..");
                    } catch (IOException ex) {
                        logger.error("Error while moving exp files from DFS to Local to perform GTF conversion.\n"
                                + ex.getMessage(), ex);
                        return false;
                    }

                    Pig2MetaManager gtfMetaManager = new Pig2MetaManager(Localresultsdir);
                    logger.info("Meta to GTF converted: " + resultPathHDFS);
                    ArrayList<String> meta = new ArrayList<>();
                    try {
                        meta.addAll(gtfMetaManager.convertAllFiles(Localregionsdir));
                        metadataFiles.put(varName, meta);
                        logger.info("Dir to be deleted: " + dir.getPath().toString());

                        // After conversion both the HDFS directory and the local staging copy are
                        // removed.
                        Utilities.getInstance().deleteDFSDir(dir.getPath().toString());
                        Utilities.getInstance().deleterecursive(new File(Localresultsdir));

                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                        return false;
                    }
                }
            }
        } else {
            // listFiles returns null when the path is missing or not a directory; an empty
            // directory yields an empty array, so the method goes on to record no datasets and
            // returns true.
            File[] dirList = new File(resultPathLocal).listFiles();
            if (dirList == null) {
                logger.error("The Result is empty...");
                return false;
            }
            for (File dir : dirList) {
                logger.info("Hadoop Result Dir: " + dir.toString());
                String dirName = dir.getName();
                String varName = dirName.substring(0, dirName.lastIndexOf("_"));
                String ext = dirName.substring(dirName.lastIndexOf("_") + 1);

                // In this branch the regions directory is created for every entry, even one whose
                // suffix is neither exp nor meta.
                String Localregionsdir = Utilities.getInstance().GMQLHOME + "/data/" + username + "/regions/" + jobId + "_" + varName;
                Paths.get(Localregionsdir).toFile().mkdirs();
                Utilities.setFullLocalPermissions(Paths.get(Localregionsdir).toFile());

                if ("exp".equals(ext)) {
                    this.resultDataSets.add(varName);
                    logger.info(String.format("Parsing to GTF %S", varName));
                    GMQLSchema schema = var_to_schema.get(varName);
                    if (schema == null) {
                        throw new InvalidKeyException(String.format("Schama for variable %s not found.", varName));
                    }
                    schema.setSchemaName(jobId + "_" + varName);

                    // Here the converter reads the local result directory directly; no staging
                    // copy is made.
                    Pig2GTFManager gtfManager = new Pig2GTFManager(dir.toString());
                    GMQLSchema outputSchema = gtfManager.setAndConvertGQLSchema(schema);
                    // Create the schema collection that maps the result variables
                    // to their schema
                    GMQLSchemaCollection outputSchemaCollection = new GMQLSchemaCollection();
                    outputSchemaCollection.setCollectionName("GLOBAL_SCHEMAS");
                    ArrayList<GMQLSchema> schemaList = new ArrayList<GMQLSchema>();
                    outputSchema.setSchemaType("gtf");
                    schemaList.add(outputSchema);
                    outputSchemaCollection.setSchemaList(schemaList);
                    // Write the schema collection in an xml file

                    try {
                        File resultSchemaFile = new File(schemaPath.getParent().toString() + "/" + jobId + "_" + varName + ".schema");
                        outputSchemaCollection.bindGMQLSchemaCollection(resultSchemaFile.toPath());
                        resultSchemaFile.setExecutable(true, false);
                        resultSchemaFile.setReadable(true, false);
                        resultSchemaFile.setWritable(true, false);
                        ArrayList<String> exp = new ArrayList<>();
                        exp.addAll(gtfManager.convertAllFiles(Localregionsdir));
                        experimentFiles.put(varName, exp);

                        logger.info("Exp to GTF converted: " + resultPathLocal);
                        // The local source directory is removed only after its files were
                        // converted.
                        Utilities.getInstance().deleteFromLocalFSRecursive(dir.toString());
                    } catch (JAXBException | IOException ex) {
                        logger.error(ex.getMessage(), ex);
                        return false;
                    }

                } else if ("meta".equals(ext)) {
                    logger.info(String.format("Parsing to META %S", varName));
                    // Metadata is converted straight from the local result directory, and that
                    // directory is deleted once its file list is stored.
                    Pig2MetaManager gtfMetaManager = new Pig2MetaManager(dir.toString());
                    logger.info("Meta to GTF converted: " + resultPathLocal);
                    ArrayList<String> meta = new ArrayList<>();
                    try {
                        meta.addAll(gtfMetaManager.convertAllFiles(Localregionsdir));
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                        return false;
                    }
                    logger.info(varName + ": " + meta.size());
                    metadataFiles.put(varName, meta);
                    Utilities.getInstance().deleteFromLocalFSRecursive(dir.toString());
                }
            }
        }

        logger.info("dataset size: " + this.resultDataSets.size());
        // One invalid dataset name sets this to false but does not stop the remaining variables
        // from being recorded.
        boolean recorded = true;
        if (this.resultDataSets.size() > 0) {
            for (String varname : this.resultDataSets) {
                logger.info("createDS : " + jobId + "_" + varname + "\n The schema path: " + schemaPath.getParent().toString() + "/" + jobId + "_" + varname + ".schema");
                RepositoryManagerV1 rmv1 = new RepositoryManagerV1(username);
                try {
                    // The two CreateDS calls differ only in their seventh argument, which is true
                    // in MAPREDUCE mode and false otherwise.
                    if (execType.equals("MAPREDUCE")) {
                        rmv1.CreateDS(this.username, jobId + "_" + varname, schemaPath.getParent().toString() + "/" + jobId + "_" + varname + ".schema", this.execType, this.experimentFiles.get(varname), this.GMQLScriptUrl, true, false);
                    } else {
                        rmv1.CreateDS(this.username, jobId + "_" + varname, schemaPath.getParent().toString() + "/" + jobId + "_" + varname + ".schema", this.execType, this.experimentFiles.get(varname), this.GMQLScriptUrl, false, false);
                    }
                } catch (GMQLNotValidDatasetNameException ex) {
                    logger.error("The Dataset name is not valid...", ex);
                    recorded = false;
                }
            }
        }

        // True also when no exp variables were found, since then nothing can set it to false.
        return recorded;
    }
}
