/*
 * Request bean that names several inputs by NameId and adds one Input.SectionSet. JAXB binds the
 * fields directly, so the XML element is ids whatever the accessors are called.
 */
package oracle.imaging.proxy.types;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Input;
import oracle.imaging.NameId;

/**
 * <p>Java class for getInputs</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getInputs",
         propOrder = {
			"ids",
		    "sectionSet"
         }
)
public class GetInputs {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Null until it is set, and shared by reference with whoever set it or read it.
    protected List<NameId> ids;
    protected Input.SectionSet sectionSet;

    /**
     * Gets the value of the ids property.
     */
    public List<NameId> getId() {
        // Returns the ids list itself, or null if none was set; the singular accessor names have
        // no effect on the XML.
        return ids;
    }

    /**
     * Sets the value of the ids property.
     */
    public void setId(List<NameId> value) {
        // Replaces the whole list reference without copying it.
        this.ids = value;
    }

    /**
     * Gets the value of the sectionSet property.
     */
    public Input.SectionSet getSectionSet() {
        return sectionSet;
    }

    /**
     * Sets the value of the sectionSet property.
     */
    public void setSectionSet(Input.SectionSet value) {
        this.sectionSet = value;
    }
}
