/*
 * Describes one image store from the metadata: its repository type, the base URL its images are
 * served under, and the ids of the images it holds.
 */
package imaging.viewer.model.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImageRepository")
public class ImageRepository {

    @XmlAttribute(required = true)
    protected RepositoryType type;
    @XmlAttribute(required = true)
    protected String baseURL;
    /**
     * Read as a whitespace-separated attribute list. getIdList returns this live list, creating it
     * empty when the attribute was absent.
     */
    @XmlAttribute(required = true)
    protected List<String> idList;

    public RepositoryType getType() {
        return type;
    }

    public void setType(RepositoryType value) {
        this.type = value;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String value) {
        this.baseURL = value;
    }

    public List<String> getIdList() {
        if (idList == null) {
            idList = new ArrayList<String>();
        }
        return this.idList;
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
