/*
 * Holds one document's metadata fields as a string map, read through typed getters keyed on fixed
 * field names. It also keeps a revision-to-dID map sorted by revision number and a flag for an
 * annotation rendition.
 */
package imaging.viewer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Simple data carrier class for UCM documents.
 */
public class UCMDocInfo extends HashMap<String, String> implements Serializable {

    /**
     *   A TreeMap of revisions of this doc sorted on revisionId. Key is revisionId and value is the DID.
     */
    private TreeMap<Long, String> revisionsMap;

    /**
     *   Set to true when a document rendition of Annotation type is found for this document.
     */
    private boolean hasAnnotationRendition;

    public UCMDocInfo(Map<String, String> fields, Map<Long, String> revisionsMap) {
        super(fields);
        // Copies the revisions into a TreeMap so the keys sort ascending; a null map here throws
        // NullPointerException.
        this.revisionsMap = new TreeMap<Long, String>(revisionsMap);
    }

    public String getDID() {
        return get("dID");
    }

    public String getDocName() {
        return get("dDocName");
    }

    public String getDocTitle() {
        return get("dDocTitle");
    }

    public Long getRevisionID() {
        if (get("dRevisionID") != null) {
            // Parses the stored text, so a non-numeric value throws NumberFormatException; a
            // missing field returns null.
            return Long.parseLong(get("dRevisionID"));
        }
        return null;
    }

    public String getMimeType() {
        return get("dFormat");
    }

    public String getIPMAppId() {
        return get("xIPMSYS_APP_ID");
    }

    public boolean isIPMDocument() {
        String ipmAppId = getIPMAppId();
        // An empty app id counts the same as no app id.
        return ipmAppId != null && !ipmAppId.isEmpty();
    }

    public TreeMap<Long, String> getRevisionsMap() {
        // Returns the internal map, so changes made by callers change this instance.
        return revisionsMap;
    }

    public Long getLatestRevisionID() {
        // Returns the highest revision number because keys sort ascending; throws
        // NoSuchElementException when there are no revisions.
        return revisionsMap.lastKey();
    }

    public String getDIDFromRevisionID(Long revisionID) {
        return revisionsMap.get(revisionID);
    }

    public void setHasAnnotations(boolean hasAnnotationRendition) {
        this.hasAnnotationRendition = hasAnnotationRendition;
    }

    public boolean hasAnnotationRendition() {
        return this.hasAnnotationRendition;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
