/*
 * What a document bean tells the page that uses it: that a document was updated, or that the user
 * cancelled; the bean hands itself over when it takes the consumer.
 */
package oracle.imaging.ui.document;

public interface DocumentBeanConsumer {
    void setDocumentBean(DocumentBean documentBean);

    void completedUpdate(long documentId);

    void cancelSelected();
}
