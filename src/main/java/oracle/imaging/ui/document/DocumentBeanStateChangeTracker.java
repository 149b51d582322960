/*
 * What changed on a document page in the current request (the request's managed bean
 * DocumentBeanStateChangeTracker): whether the application was changed.
 */
package oracle.imaging.ui.document;

public class DocumentBeanStateChangeTracker {
    private Boolean applicationChanged = false;

    public Boolean getApplicationChanged() {
        return applicationChanged;
    }

    public void setApplicationChanged(Boolean applicationChanged) {
        this.applicationChanged = applicationChanged;
    }
}
