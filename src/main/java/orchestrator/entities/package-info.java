/**
 * Binds this package's XML to a single namespace and qualifies nested elements too.
 */
@XmlSchema(namespace = "http://genomic.elet.polimi.it/entities", elementFormDefault = XmlNsForm.QUALIFIED)
package orchestrator.entities;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
