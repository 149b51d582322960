/*
 * Gives a page the document beans it shows (the managed bean DocumentBeanManager): a bean that
 * views a document's properties.
 */
package oracle.imaging.ui.document;

import java.io.Serializable;

public class DocumentBeanManager implements Serializable {
    private static final long serialVersionUID = 1L;

    public DocumentBean generateViewDocumentBean() {
        DocumentBean documentBean = new DocumentBean();
        documentBean.setUseMode(DocumentBeanMode.VIEW);
        return documentBean;
    }
}
