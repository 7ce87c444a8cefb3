/*
 * Maps one field element of a schema: the field name is the element's text and the type is its
 * type attribute. For example, a field score of type DOUBLE becomes a field element with type
 * DOUBLE and text score.
 */
package orchestrator.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One region field of a schema: its name and its type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GMQLSchemaField {

    @XmlValue
    private String fieldName;

    @XmlAttribute(name = "type")
    private String fieldType;

    /**
     * The no-argument constructor lets JAXB create the object before filling its fields.
     */
    public GMQLSchemaField() {
    }

    public GMQLSchemaField(String fieldName, String fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }
}
