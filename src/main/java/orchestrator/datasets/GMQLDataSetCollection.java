/*
 * Is the root element of a user's datasets file: the user is an attribute, and there is one
 * dataset element for each recorded dataset. RepositoryManagerV1 reads it, changes the live list
 * from getDataSets and writes it back.
 */
package orchestrator.datasets;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The datasets recorded for one user.
 */
@XmlRootElement(name = "gmqlDataSetCollection")
@XmlAccessorType(XmlAccessType.FIELD)
public class GMQLDataSetCollection {

    @XmlAttribute(name = "user")
    private String user;

    @XmlElement(name = "dataset")
    private List<GMQLDataSet> dataSets = new ArrayList<>();

    public GMQLDataSetCollection() {
    }

    /**
     * Used when the user has no datasets file yet, so the dataset list starts empty.
     */
    public GMQLDataSetCollection(String user) {
        this.user = user;
    }

    public List<GMQLDataSet> getDataSets() {
        return dataSets;
    }
}
