/*
 * Request bean that names one input by NameId and adds an Input.SectionSet. JAXB binds the fields
 * directly, in propOrder order.
 */
package oracle.imaging.proxy.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Input;
import oracle.imaging.NameId;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getInput",
         propOrder = {
			"id",
		    "sectionSet"
         }
)
public class GetInput {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Neither field is required; either may be null, in which case JAXB writes no element for it.
    protected NameId id;
    protected Input.SectionSet sectionSet;

    /**
     * Gets the value of the id property.
     * 
     */
    public NameId getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(NameId value) {
        // Keeps the caller's NameId reference rather than a copy.
        this.id = value;
    }

    /**
     * Gets the value of the sectionSet property.
     * 
     */
    public Input.SectionSet getSectionSet() {
        return sectionSet;
    }

    /**
     * Sets the value of the sectionSet property.
     * 
     */
    public void setSectionSet(Input.SectionSet value) {
        this.sectionSet = value;
    }

}
