/*
 * A JAXB root wrapper that holds experiment ids sorted in natural string order and writes their
 * number as a count attribute.
 */
package orchestrator.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class ExperimentIdList {
    /**
     * The element name is spelled experiementId, and that is the name written to the XML. Renaming
     * it changes the document format.
     */
    @XmlElement(name = "experiementId")
    private final List<String> experimentIds;
    @XmlAttribute(name = "count")
    private final int count;
    
    public ExperimentIdList(){
        this.experimentIds = new ArrayList<>();
        this.count = 0;
    }
    
    public ExperimentIdList(List<String> experiments){
        this.experimentIds = experiments;
        // count is fixed here, so later changes to the list do not update it. A null list throws
        // at this point.
        this.count = this.experimentIds.size() ;
        Collections.sort(this.experimentIds);
    }
    
    public List<String> getExperimentIds(){
        if(experimentIds == null){
            return new ArrayList<>();
        }
        return experimentIds;
    }

    public int getCount() {
        return count;
    }
}
