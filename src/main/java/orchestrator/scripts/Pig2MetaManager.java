/*
 * Turns tab-separated metadata part files of one result directory into one sorted metadata file
 * per sample id. The constructor opens each file whose name starts with "part-" in the given
 * directory on the local disk. If any step of that fails, it opens them instead from the Hadoop
 * file system built from the configured core and HDFS files. convertAllFiles then reads all the
 * open streams, groups attribute-value pairs by their leading numeric id, and writes each group to
 * its own file, locally when possible and through HDFS otherwise. The constructor must run first,
 * since convertAllFiles reads the streams it opened.
 */
package orchestrator.scripts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import orchestrator.entities.GMQLSchema;
import orchestrator.entities.GMQLSchemaField;
import orchestrator.util.Utilities;

import org.apache.commons.compress.utils.Charsets;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pig2MetaManager {

    /**
     * Directory name up to its last underscore, used as the prefix of every output file name; it
     * is assigned only in the local branch of the constructor.
     */
    private String variableName;
    private File directory;
    /**
     * One open stream per part file; each is closed by convertAllFiles once it has been read.
     */
    private InputStream[] inputFileStreams;
    /**
     * Hadoop file system, assigned when input or output goes through HDFS and closed at the end of
     * convertAllFiles.
     */
    private FileSystem fs;
    private Map<Long, BufferedWriter> writers;

    private List<GMQLSchemaField> schemaFields;

    private static final Logger logger = LoggerFactory.getLogger(Pig2MetaManager.class);

    public Pig2MetaManager(String respath) {
        try {
            // local execution

            directory = new File(respath);

            // For a directory named "TF_res_exp" this gives "TF_res". A name without "_" makes
            // substring throw, and like any other failure in this block that moves control to the
            // HDFS branch.
            variableName = directory.getName().substring(0, directory.getName().lastIndexOf("_"));

            File[] files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The pattern becomes "part-.*", so any name starting with "part-" is
                    // accepted.
                    return name.matches("part-*".replace(".", "\\.").replace("*", ".*"));
                }
            });
            // A missing or unreadable directory gives null, and both that and an empty listing are
            // turned into an exception so that HDFS is tried instead.
            if (files == null || files.length == 0) {
                throw new Exception("0 files found in path!");
            }
            inputFileStreams = new FileInputStream[files.length];
            for (int i = 0; i < files.length; i++) {
                inputFileStreams[i] = new FileInputStream(files[i].getAbsolutePath());
            }

            for (File f : files) {
                java.util.logging.Logger.getLogger(Pig2GTFManager.class.getName()).log(Level.INFO, f.toString());
            }

        } catch (Exception e) {

            // Reached on any exception from the local attempt; the same path is then listed on
            // HDFS with the same name filter. Only IOException is caught here, and it is logged.
            try {
                Configuration conf = new Configuration();
                conf.addResource(new Path(Utilities.getInstance().CoreConfigurationFiles));
                conf.addResource(new Path(Utilities.getInstance().HDFSConfigurationFiles));
                fs = FileSystem.get(conf);

                FileStatus[] status = fs.listStatus(new Path(respath), new PathFilter() {
                    @Override
                    public boolean accept(Path path) {
                        return path.getName().matches("part-*".replace(".", "\\.").replace("*", ".*"));
                    }
                });
                inputFileStreams = new FSDataInputStream[status.length];
                for (int i = 0; i < status.length; i++) {
                    inputFileStreams[i] = fs.open(status[i].getPath());
                }
            } catch (IOException ex) {
                e.printStackTrace();
                java.util.logging.Logger.getLogger(Pig2GTFManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns the paths of the files written, in the iteration order of the id map rather than
     * sorted by id. Input is decoded with the platform default charset, and output is written as
     * UTF-8.
     */
    public List<String> convertAllFiles(String outputDirectory) throws FileNotFoundException, IOException {

        writers = new HashMap<>();
        // Pairs are collected per id across all input files, so an id found in several part files
        // still yields a single output file.
        Map<Long, List<String>> at_val_pairs_lists = new HashMap<>();

        List<String> toRet = new ArrayList<>();

        for (InputStream inputFile : inputFileStreams) {
            logger.info("Parsing file" + inputFile.toString());
            BufferedReader s = new BufferedReader(new InputStreamReader(inputFile));

            // initial parsing      
            String temp = "";
            long id = 0;
            // Each line is expected as id, attribute and value separated by tabs, and fields after
            // the third are ignored. A line with fewer than three fields makes next() throw
            // NoSuchElementException, which leaves this method.
            while ((temp = s.readLine()) != null) {
                if (temp.trim().length() == 0) {
                    continue;
                }

                Scanner sl = new Scanner(temp);
                sl.useDelimiter("\t");
                // Lines whose first field does not parse as a long are logged and skipped.
                if (!sl.hasNextLong()) {
                    logger.error("ERROR during convesion, line " + temp, temp);
                    continue;
                }

                id = sl.nextLong();

                // For the line "7\ttype\tpeak" the pair stored under id 7 is "type\tpeak\n";
                // trimming removes spaces around the attribute and the value.
                String couple = sl.next().trim() + "\t" + sl.next().trim() + "\n";

                List<String> pair_list = at_val_pairs_lists.get(id);

                if (pair_list == null) {
                    pair_list = new ArrayList<>();
                    at_val_pairs_lists.put(id, pair_list);
                }

                pair_list.add(couple);

            }
            // Closing the reader also closes the underlying input stream.
            s.close();
        }

        // writing in output         
        logger.info("meta at_val_pairs_lists.keySet(): " + at_val_pairs_lists.keySet().size() + "\t" + outputDirectory);
        for (Long id : at_val_pairs_lists.keySet()) {

            BufferedWriter writer;
            // A local file is tried first. If it cannot be opened, the file is created through fs
            // on HDFS, overwriting any existing one; fs is opened here when the input was local.
            try {
                // With variableName "TF_res" and id 7, the file is "TF_res_7.gtf.meta" inside
                // outputDirectory.
                String filePath = outputDirectory + "/" + String.format("%s_%d.gtf.meta", variableName, id);
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(filePath), Charsets.UTF_8));
                toRet.add(filePath);
            } catch (Exception e) {
                String filePath = outputDirectory + "/" + String.format("%s_%d.gtf.meta", variableName, id);
                Path pt = new Path(filePath);
                if (fs == null) {
                    fs = FileSystem.newInstance(Utilities.getInstance().gethdfsConfiguration());
                }
                writer = new BufferedWriter(new OutputStreamWriter(fs.create(pt, true), "UTF-8"));
                toRet.add(filePath);
            }
            // The TreeSet orders pairs by their full string, that is by attribute and then by
            // value, and drops identical pairs repeated under the same id.
            SortedSet<String> orderedPairs = new TreeSet<>(at_val_pairs_lists.get(id));
            for (String pair : orderedPairs) {
                writer.write(pair);
            }
            writer.close();
        }

        // fs is set by the HDFS branch of the constructor or by the HDFS output above. Any failure
        // on close is printed and ignored.
        try {
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toRet;
    }

    /**
     * Stores the schema's fields and logs the schema name directly followed by the field count,
     * then each field name followed by a tab. A null schema throws NullPointerException.
     */
    @Deprecated
    public void setGQLSchema(GMQLSchema schema) {
        this.schemaFields = schema.getFields();

        StringBuilder sb = new StringBuilder();
        sb.append("SCHEMA: ").append(schema.getSchemaName()).append(schemaFields.size()).append("\n");

        for (GMQLSchemaField field : schemaFields) {
            sb.append(field.getFieldName()).append("\t");
        }
        java.util.logging.Logger.getLogger(Pig2GTFManager.class.getName()).log(Level.INFO, sb.toString());
    }
}
