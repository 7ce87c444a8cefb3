/*
 * Reads and writes a whole schema file through JAXB. parseGQLSchemaCollection turns a file into a
 * collection of GMQLSchema objects, and bindGMQLSchemaCollection writes the current collection
 * back to a path. Each call builds a fresh JAXBContext for this class, which reaches GMQLSchema
 * and GMQLSchemaField through the field types.
 */
package orchestrator.entities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A named collection of schemas, the content of a ".schema" file.
 */
@XmlRootElement(name = "gmqlSchemaCollection")
@XmlAccessorType(XmlAccessType.FIELD)
public class GMQLSchemaCollection {

    @XmlAttribute(name = "name")
    private String collectionName;

    @XmlElement(name = "gmqlSchema")
    private List<GMQLSchema> schemaList = new ArrayList<>();

    /**
     * Throws FileNotFoundException when the path does not exist. Throws JAXBException when the XML
     * is malformed or its root is not gmqlSchemaCollection.
     */
    public static GMQLSchemaCollection parseGQLSchemaCollection(Path path) throws JAXBException, FileNotFoundException {
        return (GMQLSchemaCollection) JAXBContext.newInstance(GMQLSchemaCollection.class)
                .createUnmarshaller().unmarshal(new FileInputStream(path.toFile()));
    }

    public void bindGMQLSchemaCollection(Path path) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(GMQLSchemaCollection.class).createMarshaller();
        // Indented output keeps the file readable by hand. An existing file at path is
        // overwritten.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(this, path.toFile());
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public List<GMQLSchema> getSchemaList() {
        return schemaList;
    }

    public void setSchemaList(List<GMQLSchema> schemaList) {
        this.schemaList = schemaList;
    }
}
