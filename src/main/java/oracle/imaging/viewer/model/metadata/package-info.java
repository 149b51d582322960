/**
 * Binds every JAXB-mapped type in this package to one namespace, with qualified element names.
 */
@XmlSchema(namespace = "http://xmlns.oracle.com/viewer/metadata", elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.imaging.viewer.model.metadata;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
