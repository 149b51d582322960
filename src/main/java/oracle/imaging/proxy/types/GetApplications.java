/*
 * Request bean that names several applications by NameId and adds one Application.SectionSet. JAXB
 * binds the fields directly, in propOrder order.
 */
package oracle.imaging.proxy.types;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Application;
import oracle.imaging.NameId;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getApplications", propOrder = {
    "appNameIds",
    "sectionSet"
})
public class GetApplications {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Stays null until it is set, unlike the lazily created lists in CreateDocument and
    // UpdateDocument. The setter and getter pass the same list reference without copying it, so
    // changes a caller makes after setting it appear in the request.
    protected List<NameId> appNameIds;
    // Not required; when it is null, JAXB leaves the element out.
    protected Application.SectionSet sectionSet;

    /**
     * Gets the value of the appNameIds property.
     * 
     */
    public List<NameId> getAppNameIds() {
        return appNameIds;
    }

    /**
     * Sets the value of the appNameIds property.
     * 
     */
    public void setAppNameIds(List<NameId> value) {
        this.appNameIds = value;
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
