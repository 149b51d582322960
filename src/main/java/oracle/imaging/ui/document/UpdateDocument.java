/*
 * The update document dialog (the managed bean backing_PageDialogs_UpdateDocument): the document
 * it updates, as it reads after the last update.
 */
package oracle.imaging.ui.document;

import java.io.Serializable;

import oracle.imaging.Document;

public class UpdateDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    private Document sourceDocument;

    public Document getSourceDocument() {
        return sourceDocument;
    }

    public void setSourceDocument(Document sourceDocument) {
        this.sourceDocument = sourceDocument;
    }
}
