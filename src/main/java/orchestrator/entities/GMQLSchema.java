/*
 * Maps one gmqlSchema element of a schema file: the name and type become attributes and each
 * region field becomes a field child. GMQLSchemaCollection reads and writes these elements.
 */
package orchestrator.entities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The schema of a dataset or of a result variable: its name, its type and its region fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GMQLSchema {

    @XmlAttribute(name = "name")
    private String schemaName;

    /**
     * With no type set the field is null, and JAXB leaves the type attribute out when marshalling.
     */
    @XmlAttribute(name = "type")
    private String schemaType;

    /**
     * Starts empty so fields can be appended through getFields, which returns this live list.
     * setFields swaps in the caller's list instead.
     */
    @XmlElement(name = "field")
    private List<GMQLSchemaField> fields = new ArrayList<>();

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setSchemaType(String schemaType) {
        this.schemaType = schemaType;
    }

    public List<GMQLSchemaField> getFields() {
        return fields;
    }

    public void setFields(List<GMQLSchemaField> fields) {
        this.fields = fields;
    }
}
