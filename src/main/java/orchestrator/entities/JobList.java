/*
 * A JAXB root wrapper for a list of job names, bound by field. The no-argument constructor leaves
 * the list null, and the getter returns it unchanged.
 */
package orchestrator.entities;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JobList {
    
    private List<String> jobs;
    
    public JobList(){

    }
    
    public JobList(List<String> jobs){
        this.jobs = jobs;
    }

    public List<String> getJobs() {
        return jobs;
    }
}
