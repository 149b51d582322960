/*
 * Holds the annotation content returned by the service as one DataHandler, which JAXB binds
 * through the field. A DataHandler carries binary content with its MIME type rather than as text.
 */
package oracle.imaging.proxy.types;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAnnotationsResponse", propOrder = {
    "annotationData"
})
public class GetAnnotationsResponse {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Declared mandatory in the schema mapping; the setter accepts null without complaint, so
    // whoever builds the response must set it.
    @XmlElement(required = true)
    protected DataHandler annotationData;

    /**
     * Gets the value of the annotationData property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getAnnotationData() {
        return annotationData;
    }

    /**
     * Sets the value of the annotationData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setAnnotationData(DataHandler value) {
        this.annotationData = value;
    }

}
