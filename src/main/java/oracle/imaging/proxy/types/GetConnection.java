/*
 * Request bean that names one connection by NameId and adds a Connection.SectionSet, bound through
 * the fields. The schema type name starts with a capital letter, unlike getApplication, and must
 * match the service's schema exactly.
 */
package oracle.imaging.proxy.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Connection;
import oracle.imaging.NameId;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetConnection", propOrder = {
    "connNameId",
    "sectionSet"
})
public class GetConnection {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Neither field is required, so either may be null; JAXB then leaves the element out of the
    // XML.
    protected NameId connNameId;
    protected Connection.SectionSet sectionSet;

    /**
     * Gets the value of the connNameId property.
     * 
     */
    public NameId getConnNameId() {
        return connNameId;
    }

    /**
     * Sets the value of the connNameId property.
     * 
     */
    public void setConnNameId(NameId value) {
        // Stores the NameId reference as given, without copying it.
        this.connNameId = value;
    }

    /**
     * Gets the value of the sectionSet property.
     * 
     */
    public Connection.SectionSet getSectionSet() {
        return sectionSet;
    }

    /**
     * Sets the value of the sectionSet property.
     * 
     */
    public void setSectionSet(Connection.SectionSet value) {
        this.sectionSet = value;
    }

}
