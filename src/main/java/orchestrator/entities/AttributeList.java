/*
 * A JAXB root wrapper that writes its Attribute objects as repeated elements named attribute. JAXB
 * reads and sets the field directly instead of going through the getter.
 */
package orchestrator.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class AttributeList {
    
    @XmlElement(name = "attribute")
    private final List<Attribute> attributes;
    
    public AttributeList(){
        this.attributes = new ArrayList<>();
    }
    
    /**
     * Keeps the caller's own list and sorts it in place with Attribute's comparator, so the caller
     * sees its list reordered. An unmodifiable list makes the sort throw.
     */
    public AttributeList(List<Attribute> attributes){
        this.attributes = attributes;
        Collections.sort(this.attributes, Attribute.getComparator());
    }

    public List<Attribute> getAttributes() {
        // When the field is null, each call returns a new empty list that is not stored, so
        // anything added to it is lost.
        if(attributes == null){
            return new ArrayList<>();
        }
        return attributes;
    }
}
