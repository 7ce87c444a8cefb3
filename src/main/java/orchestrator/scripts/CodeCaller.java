package orchestrator.scripts;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import orchestrator.util.StreamGobbler;
import orchestrator.util.Utilities;

/**
 * Runs the external GQL translator and pig on query files, keeping the command and its output text
 * in lastError.
 */
public class CodeCaller {
    
    private static final String TRANSLATION_COMMAND = "/home/user3/gqlc/GQLC/gqlc.rkt";
    private static final String PIG_COMMAND = "/usr/local/pig/bin/pig";
    private static final String FIX_COMMAND = "dos2unix";
    private static final String RESULT_FOLDER ="results";
    
    
    private String gqlQueryPath;
    private String pigQueryPath;
    private String pigQueryResultPath;
    private String lastError;
    
    public CodeCaller(){
        lastError = "";
    }
    
    /**
     * corrects the format of the user written query
     * @param queryFilePath the gql query file path
     * @throws java.io.IOException
     */

    
    public void fixQueryFormat(Path queryFilePath) throws IOException {
        // Writes a sibling file with "1" appended, e.g. q.gql becomes q.gql1, then moves it over
        // the original.
        File fixedFile = Paths.get(queryFilePath.toString() + "1").toFile();
        PrintWriter writer = new PrintWriter(fixedFile, "UTF-8");
        String line = null;
        BufferedReader reader = new BufferedReader(new FileReader(queryFilePath.toFile()));
        while ((line = reader.readLine()) != null) {
            // readLine already strips the line terminators, so println ends every line with the
            // platform separator.
            writer.println(line.replaceAll("\r\n", "\n"));
        }
        reader.close();
        writer.close();
        Files.delete(queryFilePath);
        fixedFile.renameTo(queryFilePath.toFile());
    }
    
    /**
     * 
     * @param queryFilePath path of a gql query
     * @return the exit value of the translator, or -1 if an exception happened.
     */
    
    public int translateQuery(Path queryFilePath) {
        try {
            gqlQueryPath = queryFilePath.toString();
            // For /d/q.gql the Pig file is /d/translated/q.pig and the result folder is
            // /d/results/q.
            pigQueryPath = getOutputPath(gqlQueryPath);
            pigQueryResultPath = getResultPath(gqlQueryPath);
            try {
                // Results of an earlier run are removed with their files; mkdir does not create
                // missing parents.
                Utilities.getInstance().deleteFromLocalFSRecursive(pigQueryResultPath);
            } catch (Exception ex) {
            }
            new File(pigQueryResultPath).mkdir();
            String[] cmdarray = new String[]{CodeCaller.TRANSLATION_COMMAND, "--o", pigQueryPath, gqlQueryPath};
            // lastError starts anew with each translation.
            lastError = "command: ";
            for (String s : cmdarray) {
                lastError += " " + s;
            }
            String line = null;
            Runtime runtime = Runtime.getRuntime();
            final Process translation = runtime.exec(cmdarray);
            BufferedReader outputReader = new BufferedReader(new InputStreamReader(translation.getInputStream()));
            // Its errors are drained while its output is read, so a full pipe cannot block it.
            ByteArrayOutputStream errorOs = new ByteArrayOutputStream();
            StreamGobbler errorGobbler = new StreamGobbler(translation.getErrorStream(), " ", errorOs);
            errorGobbler.start();
            lastError += "\n res: ";
            while ((line = outputReader.readLine()) != null) {
                lastError += " " + line;
            }
            int res = translation.waitFor();
            errorGobbler.join();
            lastError += "\n err: ";
            lastError += errorOs.toString().replace("\n", "");
            return res;
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(CodeCaller.class.getName()).log(Level.SEVERE, null, ex);
            lastError = ex.getMessage();
            return -1; // -1 stands for exception
        }
    }
    
    /**
     * Engine Files are the created directories during pig query execution, and they needed to be deleted in order to end the execution
     * @param gqlExecFolder the whole path should be given (/home/user1/execFolder)
     */
    public void cleanExecFolder(Path gqlExecFolder) {
        Path engineFiles = gqlExecFolder.resolve(RESULT_FOLDER);
        Utilities.getInstance().deleteFromLocalFSRecursive(engineFiles.toString());
    }
    
    /**
     * Executes the pig query
     * @return pig's exit code, 0 if it succeeded, and -1 if an exception happened
     * @throws InterruptedException 
     */
    
    public int executePigQuery() throws InterruptedException {
        try {
            // Uses the path set by the last translateQuery, so that call must come first.
            String[] cmdArray = new String[]{CodeCaller.PIG_COMMAND, pigQueryPath};
            StringBuilder sb = new StringBuilder ();
            sb.append ("\ncommand: ");
            sb.append (Utilities.getInstance ().arrayToString (cmdArray, " "));
            String line = null;
            Runtime runtime = Runtime.getRuntime();
            Process pigProcess = runtime.exec(cmdArray);
            BufferedReader outputReader = new BufferedReader(new InputStreamReader(pigProcess.getInputStream()));
            // Pig logs more than a pipe holds, so its errors are drained while its output is read.
            ByteArrayOutputStream errorOs = new ByteArrayOutputStream();
            StreamGobbler errorGobbler = new StreamGobbler(pigProcess.getErrorStream(), " ", errorOs);
            errorGobbler.start();
            sb.append ("\nres: ");
            while ((line = outputReader.readLine()) != null) {
                sb.append (" ").append (line);
            }
            int res = pigProcess.waitFor();
            errorGobbler.join();
            sb.append ("\nerr: ");
            sb.append (errorOs.toString().replace("\n", ""));
            // Replaces whatever translateQuery left in lastError.
            lastError = sb.toString ();
            return res;
        } catch (IOException ex) {
            Logger.getLogger(CodeCaller.class.getName()).log(Level.SEVERE, null, ex);
            lastError += "\n Pig error: " + ex.getMessage();
            return -1;
        }
    }
    
    private String getOutputPath(String input) {
        String gqlFileName = new File(input).getName();
        // Drops the last four characters, expecting an extension like ".gql"; a name shorter than
        // four characters throws.
        String pigFileName = gqlFileName.substring(0, gqlFileName.length() - 4);
        pigFileName += ".pig";
        // Keeps the directory part, including its trailing separator.
        String outputPath = input.substring(0, input.length() - gqlFileName.length()) + "translated/" + pigFileName;
        return outputPath;
    }
    
    public String getError() {
        return lastError;
    }
    private String getResultPath(String input){
         String gqlFileName = new File(input).getName();
        String resultFolderName = gqlFileName.substring(0, gqlFileName.length() - 4);
        String outputPath = input.substring(0, input.length() - gqlFileName.length()) + "results/" + resultFolderName;
        return outputPath;
    }
}
