/*
 * A JAXB registry that supplies default-constructed schema collection, schema and schema field
 * objects when this package's XML is unmarshalled.
 */
package orchestrator.entities;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    
    public ObjectFactory() {
    }
    
    public GMQLSchemaCollection createGMQLSchemaCollection()
    {
        return new GMQLSchemaCollection();
    }
    
    public GMQLSchema createGMQLSchema()
    {
        return new GMQLSchema();
    }
    
    public GMQLSchemaField createGMQLSchemaField()
    {
        return new GMQLSchemaField();
    }
    
}
