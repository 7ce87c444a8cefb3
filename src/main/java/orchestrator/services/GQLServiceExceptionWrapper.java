/*
 * Carries one error message for JAXB to write as an error root element with a single message
 * child. A null message leaves the child out.
 */
package orchestrator.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML body of an error response: the message of the exception.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class GQLServiceExceptionWrapper {

    @XmlElement(name = "message")
    private String message;

    /**
     * JAXB needs this no-argument constructor to unmarshal the body.
     */
    public GQLServiceExceptionWrapper() {
    }

    public GQLServiceExceptionWrapper(String message) {
        this.message = message;
    }
}
