/*
 * Gives one shared object that turns a user's datasets file, read through RepositoryManagerV1,
 * into a plain text tree of dataset names and sample urls.
 */
package orchestrator.repository;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import orchestrator.datasets.GMQLDataSet;
import orchestrator.datasets.GMQLDataSetUrlField;

/**
 * Read access to the datasets recorded in the repository.
 */
public class GMQLRepository {

    private static GMQLRepository instance;

    private GMQLRepository() {
    }

    public static synchronized GMQLRepository getInstance() {
        if (instance == null) {
            instance = new GMQLRepository();
        }
        return instance;
    }

    /**
     * Returns the user's datasets, one a line, each followed by its sample files.
     */
    public String getRepositoryTree(String user, GMQLFileTypes type) throws IOException {
        StringBuilder tree = new StringBuilder();
        try {
            // A user without a datasets file gets an empty collection, so the tree is then the
            // empty string.
            for (GMQLDataSet dataSet : new RepositoryManagerV1(user).readDataSets(user).getDataSets()) {
                // Example: dataset peaks with samples a.bed and b.bed gives peaks, newline, tab,
                // a.bed, newline, tab, b.bed, newline.
                tree.append(dataSet.getName()).append("\n");
                for (GMQLDataSetUrlField url : dataSet.getUrls()) {
                    tree.append("\t").append(url.getUrl()).append("\n");
                }
            }
        } catch (JAXBException ex) {
            // JAXB errors are wrapped, so callers deal with IOException only.
            throw new IOException("The datasets of " + user + " cannot be read", ex);
        }
        return tree.toString();
    }
}
