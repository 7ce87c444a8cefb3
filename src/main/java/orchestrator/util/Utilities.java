/*
 * Holds the installation settings as one lazily made object, built from environment variables with
 * fallbacks, plus helpers shared by the repository, index and job code. The local repository path,
 * the HDFS repository path and the Hadoop configuration file paths are fixed when getInstance
 * first runs; later changes to the environment are not seen. Each HDFS helper builds a
 * Configuration from the two site files and asks FileSystem for the matching file system.
 * showexeOutput drains a child process with two StreamGobblers and checks its output for an empty
 * result.
 */
package orchestrator.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import orchestrator.scripts.GMQLSelectEmptyException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the installation, read once from the environment, and the file and process
 * helpers that the jobs share.
 */
public class Utilities {

    private static final Logger logger = LoggerFactory.getLogger(Utilities.class);
    private static Utilities instance;

    /**
     * The user whose jobs run in this process.
     */
    public static String Username = System.getProperty("user.name");

    public final String GMQLHOME;
    /**
     * Always ends with a slash, being GMQLHOME followed by /data/, so callers append the user name
     * directly.
     */
    public final String RepoDir;
    public final String HDFSRepoDir;
    public final String CoreConfigurationFiles;
    public final String HDFSConfigurationFiles;
    /**
     * Mutable and not read from the environment; it starts as MAPREDUCE.
     */
    public String MODE = "MAPREDUCE";

    private Utilities() {
        GMQLHOME = getenv("GMQL_HOME", "/home/gql_repository");
        RepoDir = GMQLHOME + "/data/";
        String hdfsRepo = getenv("GMQL_HDFS_REPO", "/user/gql_repository/data/");
        // Adds the trailing slash when it is missing: /user/repo becomes /user/repo/, so
        // HDFSRepoDir plus a user name is a folder path.
        HDFSRepoDir = hdfsRepo.endsWith("/") ? hdfsRepo : hdfsRepo + "/";
        String hadoopConf = getenv("HADOOP_CONF_DIR", "/etc/hadoop/conf");
        CoreConfigurationFiles = hadoopConf + "/core-site.xml";
        HDFSConfigurationFiles = hadoopConf + "/hdfs-site.xml";
    }

    private static String getenv(String name, String otherwise) {
        String value = System.getenv(name);
        // An empty variable counts as unset, so a GMQL_HOME set to nothing still falls back to the
        // default.
        return value == null || value.isEmpty() ? otherwise : value;
    }

    public static synchronized Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    public static void setFullLocalPermissions(File file) {
        // The false argument extends each permission to all users instead of only the owner. The
        // boolean results are not checked.
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
    }

    public Configuration gethdfsConfiguration() {
        // Builds a fresh Configuration on each call, adding core-site.xml and hdfs-site.xml from
        // the Hadoop configuration folder as resources.
        Configuration conf = new Configuration();
        conf.addResource(new Path(CoreConfigurationFiles));
        conf.addResource(new Path(HDFSConfigurationFiles));
        return conf;
    }

    public void createDirHDFS(String dir) throws IOException {
        FileSystem.get(gethdfsConfiguration()).mkdirs(new Path(dir));
    }

    public void deleteDFSDir(String dir) throws IOException {
        // The true flag deletes recursively, so a folder goes with everything in it.
        FileSystem.get(gethdfsConfiguration()).delete(new Path(dir), true);
    }

    public void copyfiletoLocal(String hdfsFile, String localDir) throws IOException {
        FileSystem.get(gethdfsConfiguration()).copyToLocalFile(new Path(hdfsFile), new Path(localDir));
    }

    public void deleterecursive(File file) throws FileNotFoundException {
        // Also thrown when a child disappears during the walk, which stops the rest of the
        // deletion.
        if (!file.exists()) {
            throw new FileNotFoundException(file.toString());
        }
        // listFiles gives null for a plain file, so the walk stops there. Children are deleted
        // first because File.delete removes a folder only when it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleterecursive(child);
            }
        }
        file.delete();
    }

    public void deleteFromLocalFSRecursive(String path) {
        try {
            deleterecursive(new File(path));
        } catch (FileNotFoundException ex) {
            // A missing path is only a warning, so callers can clean up without checking first.
            logger.warn("Nothing to delete: " + ex.getMessage());
        }
    }

    public String arrayToString(String[] array, String separator) {
        // Example: a, b and c with separator comma give a,b,c.
        return String.join(separator, array);
    }

    /**
     * Prints the output and errors of a process while it runs, waits for it and returns them.
     *
     * @throws GMQLSelectEmptyException when Pig reports that it stored 0 records
     */
    public String showexeOutput(Process proc) throws IOException, InterruptedException, GMQLSelectEmptyException {
        // The buffer both keeps and echoes every chunk. Its synchronized write keeps the two
        // gobblers' lines whole.
        ByteArrayOutputStream collected = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                System.out.write(b, off, len);
            }
        };
        // Both streams are drained on their own threads because a child process can block once an
        // undrained pipe fills.
        StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "", collected);
        StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "", collected);
        errorGobbler.start();
        outputGobbler.start();
        // Joining the gobblers after waitFor ensures all output has been read before it is
        // checked.
        proc.waitFor();
        errorGobbler.join();
        outputGobbler.join();
        System.out.flush();
        String output = collected.toString(StandardCharsets.UTF_8);
        // The phrase counts in either stream and anywhere in the text. When it appears, the output
        // goes into the exception instead of being returned.
        if (output.contains("stored 0 records")) {
            throw new GMQLSelectEmptyException(output);
        }
        return output;
    }
}
