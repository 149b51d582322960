/*
 * Request bean that names one search by NameId and adds a Search.SectionSet. JAXB binds the fields
 * directly, in propOrder order, under the capitalised schema name GetSearch.
 */
package oracle.imaging.proxy.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.NameId;
import oracle.imaging.Search;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetSearch", propOrder = {
    "searchNameId",
    "sectionSet"
})
public class GetSearch {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}
	
    // Not required; either field may be null, and JAXB then omits that element.
    protected NameId searchNameId;
    protected Search.SectionSet sectionSet;

    /**
     * Gets the value of the searchNameId property.
     * 
     */
    public NameId getSearchNameId() {
        return searchNameId;
    }

    /**
     * Sets the value of the searchNameId property.
     * 
     */
    public void setSearchNameId(NameId value) {
        // Holds the given NameId reference, so later changes to it are seen here.
        this.searchNameId = value;
    }

    /**
     * Gets the value of the sectionSet property.
     * 
     */
    public Search.SectionSet getSectionSet() {
        return sectionSet;
    }

    /**
     * Sets the value of the sectionSet property.
     * 
     */
    public void setSectionSet(Search.SectionSet value) {
        this.sectionSet = value;
    }

}
