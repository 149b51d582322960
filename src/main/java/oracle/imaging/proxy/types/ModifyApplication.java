/*
 * Request bean that carries a whole Application object together with an Application.SectionSet,
 * both bound through their fields. Unlike the lookup requests, which name an application by
 * NameId, this one sends the full object.
 */
package oracle.imaging.proxy.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Application;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modifyApplication",
         propOrder = {
			"application",
		    "sectionSet"
         }
)
public class ModifyApplication {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Not marked required, so a request with no application can be built and marshalled; nothing
    // in this class checks for that.
    protected Application application;
    // Optional; when it is null, its element is omitted.
    protected Application.SectionSet sectionSet;

    /**
     * Gets the value of the application property.
     * 
     * @return
     *     possible object is
     *     {@link Application }
     *     
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Sets the value of the application property.
     * 
     * @param value
     *     allowed object is
     *     {@link Application }
     *     
     */
    public void setApplication(Application value) {
        // Stores the Application reference rather than a copy, so edits the caller makes to it
        // before marshalling are sent.
        this.application = value;
    }

    /**
     * Gets the value of the sectionSet property.
     * 
     * @return
     *     possible object is
     *     {@link Application.SectionSet }
     *     
     */
    public Application.SectionSet getSectionSet() {
        return sectionSet;
    }

    /**
     * Sets the value of the sectionSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link Application.SectionSet }
     *     
     */
    public void setSectionSet(Application.SectionSet value) {
        this.sectionSet = value;
    }

}
