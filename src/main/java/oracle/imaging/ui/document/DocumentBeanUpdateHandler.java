/*
 * A viewer page that shows a document the document bean edits: told of a cancelled edit, a file
 * chosen for the document and an update (true when it handled it).
 */
package oracle.imaging.ui.document;

import oracle.imaging.Document;

public interface DocumentBeanUpdateHandler {
    boolean handleEditCancel(Document doc);

    void handleFileSelect(Document doc, String fileUrl);

    boolean handleDocumentUpdated(Document doc, String newDocumentId);
}
