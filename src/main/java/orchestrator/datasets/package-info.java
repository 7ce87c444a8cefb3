/**
 * Puts the XML of every bound type in this package into one namespace, and qualifies nested
 * elements as well.
 */
@XmlSchema(namespace = "http://gmql.orchestrator.com/datasets", elementFormDefault = XmlNsForm.QUALIFIED)
package orchestrator.datasets;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
