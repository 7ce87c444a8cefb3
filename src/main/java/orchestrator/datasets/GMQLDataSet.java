/*
 * Holds the record of one dataset as JAXB reads and writes it in a user's datasets file. The name
 * is written as an attribute; schema, execType and script are elements, with one url element for
 * each sample file. RepositoryManagerV1.CreateDS builds these records, and GMQLRepository lists
 * their names and urls.
 */
package orchestrator.datasets;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One dataset: its name, schema, execution type, the script that made it and its sample files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GMQLDataSet {

    @XmlAttribute(name = "name")
    private String name;

    @XmlElement(name = "schema")
    private String schema;

    @XmlElement(name = "execType")
    private String execType;

    @XmlElement(name = "script")
    private String script;

    /**
     * Starts as an empty list, so a dataset without url elements still has a list to append to.
     * getUrls hands out this same live list, which CreateDS fills.
     */
    @XmlElement(name = "url")
    private List<GMQLDataSetUrlField> urls = new ArrayList<>();

    public GMQLDataSet() {
    }

    public GMQLDataSet(String name, String schema, String execType, String script) {
        this.name = name;
        this.schema = schema;
        this.execType = execType;
        this.script = script;
    }

    public String getName() {
        return name;
    }

    public List<GMQLDataSetUrlField> getUrls() {
        return urls;
    }
}
