/*
 * Manages a user's part of the repository: the local folder tree under RepoDir, and the datasets
 * file there that records each dataset. For Hadoop runs it also keeps a copy of the schema and
 * samples under HDFSRepoDir. registerUser makes the folders. CreateDS checks the name, reads the
 * record file, copies the schema, optionally copies to HDFS and writes the record file back.
 * GMQLRepository also uses readDataSets to list datasets. Paths append the user straight after
 * RepoDir or HDFSRepoDir, relying on both ending in a slash, as Utilities ensures.
 */
package orchestrator.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import orchestrator.datasets.GMQLDataSet;
import orchestrator.datasets.GMQLDataSetCollection;
import orchestrator.datasets.GMQLDataSetUrlField;
import orchestrator.datasets.GMQLNotValidDatasetNameException;
import orchestrator.util.Utilities;

import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a user's folders and dataset records in the repository under RepoDir, and the samples of
 * datasets made on Hadoop under HDFSRepoDir.
 */
public class RepositoryManagerV1 {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryManagerV1.class);
    /**
     * Folders made under RepoDir/user by registerUser; queries/translated also creates queries on
     * the way.
     */
    private static final String[] USER_FOLDERS = {"regions", "schema", "queries/translated", "history", "results"};
    /**
     * Name of the XML file, directly under RepoDir/user, that holds the user's
     * GMQLDataSetCollection.
     */
    private static final String DATASETS_FILE = "datasets.xml";

    /**
     * Each method names the user it works for, so the username is not kept.
     */
    public RepositoryManagerV1(String username) {
    }

    /**
     * Makes the user's local folders.
     */
    public void registerUser(String user) {
        for (String folder : USER_FOLDERS) {
            // Example: with the default RepoDir, user u1 and folder history, the path is
            // /home/gql_repository/data/u1/history.
            File dir = new File(Utilities.getInstance().RepoDir + user + "/" + folder);
            // An existing folder is left in place, so registering again only resets permissions.
            // The result of mkdirs is not checked.
            dir.mkdirs();
            // Only the last folder of each path gets full permissions. Parents made on the way,
            // such as queries, keep the default ones.
            Utilities.setFullLocalPermissions(dir);
        }
        logger.info("Registered user " + user);
    }

    /**
     * Records a dataset of the user and copies its schema to schema/name.schema.
     *
     * @param toHDFS also put the sample files and their metadata under HDFSRepoDir
     * @param replace let an existing dataset of that name be replaced
     * @throws GMQLNotValidDatasetNameException when the name holds other characters than letters,
     * digits and '_', or is taken
     */
    public void CreateDS(String user, String name, String schemaPath, String execType, List<String> sampleFiles,
            String scriptUrl, boolean toHDFS, boolean replace) throws GMQLNotValidDatasetNameException {
        // Without flags, \w in Java regex means ASCII letters, digits and underscore. An empty
        // name, or one like my-data, is rejected before anything is read or written.
        if (!name.matches("\\w+")) {
            throw new GMQLNotValidDatasetNameException("Not a valid dataset name: " + name);
        }
        try {
            GMQLDataSetCollection collection = readDataSets(user);
            // With replace, the old record of that name is dropped and the new one is appended
            // below, so a replaced dataset moves to the end of the list.
            if (replace) {
                collection.getDataSets().removeIf(ds -> ds.getName().equals(name));
            } else if (collection.getDataSets().stream().anyMatch(ds -> ds.getName().equals(name))) {
                // This exception is not one of the caught types, so it reaches the caller, unlike
                // I/O and JAXB failures.
                throw new GMQLNotValidDatasetNameException("The dataset " + name + " already exists");
            }
            Path schemaCopy = Paths.get(Utilities.getInstance().RepoDir + user + "/schema/" + name + ".schema");
            // Also creates RepoDir/user when registerUser has not run, which the datasets file
            // written below needs.
            Files.createDirectories(schemaCopy.getParent());
            // The record keeps the path of this copy, not schemaPath, so later changes to the
            // source do not reach it. An earlier copy with the same name is overwritten.
            Files.copy(Paths.get(schemaPath), schemaCopy, StandardCopyOption.REPLACE_EXISTING);

            // Samples are recorded by the paths given; they are not copied locally.
            GMQLDataSet dataSet = new GMQLDataSet(name, schemaCopy.toString(), execType, scriptUrl);
            for (String sample : sampleFiles) {
                dataSet.getUrls().add(new GMQLDataSetUrlField(sample));
            }
            if (toHDFS) {
                // Runs before the record is written. If the HDFS copy fails, the IOException is
                // caught below and the dataset is not recorded, though the local schema copy
                // stays.
                copyToHDFS(user, name, schemaCopy, sampleFiles);
            }
            collection.getDataSets().add(dataSet);
            Marshaller marshaller = JAXBContext.newInstance(GMQLDataSetCollection.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // Rewrites the whole file from the collection read at the start of this call.
            marshaller.marshal(collection, dataSetsFile(user));
            logger.info("Dataset " + name + " recorded for " + user);
        } catch (IOException | JAXBException ex) {
            // Only logged: the caller gets no exception for I/O or JAXB failures.
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Lays out HDFSRepoDir/user/schema/name.schema, plus HDFSRepoDir/user/regions/name holding
     * each sample and its meta file.
     */
    private void copyToHDFS(String user, String name, Path schema, List<String> sampleFiles) throws IOException {
        String hdfsUserDir = Utilities.getInstance().HDFSRepoDir + user;
        FileSystem fs = FileSystem.get(Utilities.getInstance().gethdfsConfiguration());
        fs.copyFromLocalFile(new org.apache.hadoop.fs.Path(schema.toString()),
                new org.apache.hadoop.fs.Path(hdfsUserDir + "/schema/" + name + ".schema"));
        org.apache.hadoop.fs.Path regions = new org.apache.hadoop.fs.Path(hdfsUserDir + "/regions/" + name);
        // Making the regions folder first lets each copy below land inside it under the sample's
        // own file name.
        fs.mkdirs(regions);
        for (String sample : sampleFiles) {
            fs.copyFromLocalFile(new org.apache.hadoop.fs.Path(sample), regions);
            // The meta file is optional and is looked for on the local disk, as the sample path
            // with .meta appended.
            if (new File(sample + ".meta").exists()) {
                fs.copyFromLocalFile(new org.apache.hadoop.fs.Path(sample + ".meta"), regions);
            }
        }
    }

    /**
     * Reads the user's dataset records; a user with none has an empty collection.
     */
    GMQLDataSetCollection readDataSets(String user) throws JAXBException {
        File file = dataSetsFile(user);
        // A missing file means no datasets yet, not an error.
        if (!file.exists()) {
            return new GMQLDataSetCollection(user);
        }
        return (GMQLDataSetCollection) JAXBContext.newInstance(GMQLDataSetCollection.class)
                .createUnmarshaller().unmarshal(file);
    }

    private File dataSetsFile(String user) {
        return new File(Utilities.getInstance().RepoDir + user + "/" + DATASETS_FILE);
    }
}
