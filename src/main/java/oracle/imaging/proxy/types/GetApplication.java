/*
 * Request bean that names one application by NameId and adds an Application.SectionSet. JAXB binds
 * both fields directly, in propOrder order.
 */
package oracle.imaging.proxy.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Application;
import oracle.imaging.NameId;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getApplication",
         propOrder = {
			"appNameId",
		    "sectionSet"
         }
)
public class GetApplication {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}
	
    // Neither field is marked required, so either may be null. JAXB then leaves that element out
    // of the XML instead of writing an empty one.
    protected NameId appNameId;
    protected Application.SectionSet sectionSet;

    /**
     * Gets the value of the appNameId property.
     * 
     */
    public NameId getAppNameId() {
        return appNameId;
    }

    /**
     * Sets the value of the appNameId property.
     * 
     */
    public void setAppNameId(NameId value) {
        // Stores the NameId reference as given; later changes to that object show up in this
        // request.
        this.appNameId = value;
    }

    /**
     * Gets the value of the sectionSet property.
     * 
     */
    public Application.SectionSet getSectionSet() {
        return sectionSet;
    }

    /**
     * Sets the value of the sectionSet property.
     * 
     */
    public void setSectionSet(Application.SectionSet value) {
        this.sectionSet = value;
    }

}
