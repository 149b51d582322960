/*
 * Request bean that names several searches by NameId and adds one Search.SectionSet. JAXB binds
 * the fields directly, in propOrder order, under the capitalised schema name GetSearches.
 */
package oracle.imaging.proxy.types;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.NameId;
import oracle.imaging.Search;

/**
 * <p>Java class for GetSearches</p>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetSearches",
         propOrder = {
			"searchNameIds",
		    "sectionSet"
         }
)
public class GetSearches {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

	// Stays null until it is set, because there is no lazy creation here. getSearchNameIds can
	// therefore return null, and callers must check it before iterating.
	protected List<NameId> searchNameIds;
    protected Search.SectionSet sectionSet;

    /**
     * Gets the value of the searchNameIds property.
     * 
     */
    public List<NameId> getSearchNameIds() {
        return searchNameIds;
    }

    /**
     * Sets the value of the searchNameIds property.
     */
    public void setSearchNameIds(List<NameId> value) {
        // Keeps the caller's list by reference, so adding to it afterwards changes this request.
        this.searchNameIds = value;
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
     */
    public void setSectionSet(Search.SectionSet value) {
        // Optional; a null section set is simply omitted from the XML.
        this.sectionSet = value;
    }
}
