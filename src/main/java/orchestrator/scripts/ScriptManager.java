/*
 * Command-line entry point that checks its arguments, records the current system user, and hands a
 * GMQL script to a GMQLJob in one of two ways. "compilerun" builds a job from a script path and
 * calls compileAndRun. "execute" builds one from a file, a given job id and optionally a user
 * name, and calls executeQuery. The command word is matched without regard to case, and the
 * execution mode defaults to MAPREDUCE and is upper-cased before use. Help and rejected input
 * files end the process with status 0, and a failed job ends it with status 9.
 */
package orchestrator.scripts;

import java.io.File;
import java.io.IOException;

import orchestrator.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptManager {

    private static Logger logger = LoggerFactory.getLogger(ScriptManager.class);

    public static void main(String[] args) throws IOException {

            String usage = "	.........................................................\n"
                + "	.........................................................\n"
                + "	..............GMQL Script Manager help...................\n"
                + "	.........................................................\n"
                + "	.........................................................\n"
                + "\n"
                + "	GMQLScriptManager $COMMAND\n"
                + "\n"
                + "	Allowed Commands are :\n"
                + "\n"
                + "	CompileRun [LOCAL|MAPREUDCE] GMQLScript.GMQL\n"
                + "\t\tLOCAL for local execution.\n"
                + "\t\tMAPREDUCE for Hadoop execution, If hadoop is installed.\n"
                + "\t\tThe default execution mode is MAPREUCE\n"
                + "\n"
                + "INFO: For more information read the GMQL shell commands document.\n\n";

            if (args.length > 0) {
                // Only the exact lower-case words "h" and "help" print help; "HELP" falls to the
                // default case, which prints an error and the same usage text.
                if ("h".equals(args[0].trim()) || "help".equals(args[0].trim())) {
                    System.out.println(usage);
                    System.exit(0);
                }
            }

            // With no arguments a warning is printed and main returns normally.
            if (args.length == 0) {
                System.out.println("WARN:	The specified command is not supported.. \n"
                        + "	Type { GMQLScriptManager h | help } for help...");

                return;
            }

            String username = System.getProperty("user.name");
            // The user name is stored in the shared static field before any job is built.
            Utilities.Username = username;

            String execType = "MAPREDUCE";
            // The server singleton is obtained before dispatch; the returned instance is not kept.
            GMQLScriptServer.getInstance();
            String Command = args[0].trim();
            GMQLJob job;
            switch (Command.toLowerCase()) {

                case "compilerun": {
                    String GMQLfile;
                    // With three or more arguments, args[1] is the mode and args[2] the script.
                    // With two, args[1] is the script and the mode stays MAPREDUCE. A lone
                    // "compilerun" makes args[1] throw ArrayIndexOutOfBoundsException.
                    if (args.length > 2) {
                        execType = args[1];
                        GMQLfile = args[2];
                    } else {
                        GMQLfile = args[1];
                    }

                    File GMQLscriptFilePath = new File(GMQLfile);
                    // The file must exist, be a regular file, and have a name ending in "gmql" in
                    // any case, so "query.GMQL" passes.
                    if (!GMQLscriptFilePath.exists() || !GMQLscriptFilePath.isFile() || !GMQLscriptFilePath.getName().toLowerCase().endsWith("gmql")) {
                        System.out.println(" The input path is not GMQL file : " + GMQLfile);
                        System.exit(0);
                    }

                    try {
                        // A mode given as "local" reaches the job as "LOCAL".
                        job = new GMQLJob(username, GMQLscriptFilePath.toPath(), execType.toUpperCase());
                        logger.info(GMQLscriptFilePath.toString());
                        logger.info("The registered jobId is: " + " " + job.getJobId());
                        job.compileAndRun();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Exit status 9 marks a failed execution, as for execute.
                        System.exit(9);
                    }

                }
                break;
                case "execute": {
                    String GMQLfile;
                    String JobID;
                    // With more than three arguments they are mode, file, job id and, when given, user name.
                    if (args.length > 3) {
                        execType = args[1];
                        GMQLfile = args[2];
                        JobID = args[3];
                        username = args.length > 4 ? args[4] : username;
                    } else {
                        // With three arguments they are command, file and job id, and the mode and
                        // user keep their defaults. With fewer than three, args[2] throws
                        // ArrayIndexOutOfBoundsException.
                        GMQLfile = args[1];
                        JobID = args[2];
                    }

                    File PigFilePath = new File(GMQLfile);

                    // Only existence is checked here, so unlike compilerun any file name, and even
                    // a directory, passes.
                    if (!PigFilePath.exists()) {
                        System.out.println(" File does not exists : " + GMQLfile);
                        System.exit(0);
                    }

                    try {
                        // Uses the constructor that takes a path string and an existing job id,
                        // with the user name possibly replaced by args[4].
                        job = new GMQLJob(username, PigFilePath.toString(), JobID, execType.toUpperCase());
                        logger.info("The registered jobId is: " + " " + job.getJobId());
                        job.executeQuery();
                    } catch (Exception ex) {

                        ex.printStackTrace();

                        System.exit(9);
                    }

                }
                break;
                // Unknown commands print an error and the usage text, after which main ends
                // normally.
                default: {
                    System.out.println("ERROR: 	The Command is not defined....");
                    System.out.println(usage);
                }
                break;

            }

        }

}
