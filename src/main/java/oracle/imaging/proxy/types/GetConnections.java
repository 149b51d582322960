/*
 * Request bean that names several connections by NameId and adds one Connection.SectionSet. JAXB
 * binds the fields directly, in propOrder order, under the capitalised schema name GetConnections.
 */
package oracle.imaging.proxy.types;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Connection;
import oracle.imaging.NameId;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetConnections", propOrder = {
    "connNameIds",
    "sectionSet"
})
public class GetConnections {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Null until it is set, and not lazily created, so getConnNameIds can return null. The list is
    // shared by reference with the caller, so later changes to it reach the request.
    protected List<NameId> connNameIds;
    // Optional; when it is null, its element is omitted.
    protected Connection.SectionSet sectionSet;

    /**
     * Gets the value of the connNameIds property.
     * 
     */
    public List<NameId> getConnNameIds() {
        return connNameIds;
    }

    /**
     * Sets the value of the connNameIds property.
     * 
     */
    public void setConnNameIds(List<NameId> value) {
        this.connNameIds = value;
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
