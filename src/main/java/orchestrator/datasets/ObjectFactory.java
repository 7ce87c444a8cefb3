/*
 * A JAXB registry of factory methods. Each method returns a new default-constructed dataset
 * object, and JAXB can call these when it unmarshals this package's XML.
 */
package orchestrator.datasets;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    
    public GMQLDataSetCollection createGMQLDataSetCollection()
    {
        return new GMQLDataSetCollection();
    }
    public GMQLDataSet createGMQLDataSet()
    {
        return new GMQLDataSet();
    }
    public GMQLDataSetUrlField createGMQLDataSetaField()
    {
        return new GMQLDataSetUrlField();
    }  
}
