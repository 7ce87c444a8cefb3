/*
 * Wraps one sample path so that JAXB writes it as the bare text of a url element, with no
 * attributes or children.
 */
package orchestrator.datasets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The url of one sample file of a dataset.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GMQLDataSetUrlField {

    @XmlValue
    private String url;

    public GMQLDataSetUrlField() {
    }

    public GMQLDataSetUrlField(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
