/*
 * What the URL tool asked of the upload page (the managed bean UploadDocumentUrlParameters): the
 * application, the field values to fill in and whether the fields it fills stay shown. The upload
 * page takes a copy once and resets the bean.
 */
package oracle.imaging.ui.document;

import java.io.Serializable;
import java.util.Map;

import oracle.imaging.Document;
import oracle.imaging.NameId;

public class UploadDocumentUrlParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean urlToolCall;
    private NameId requestedApplication;
    private Map<String, Document.FieldValue> fields;
    private Boolean showPrePopulatedFields;

    public void setParameters(NameId application, Map<String, Document.FieldValue> fields, Boolean showPrePopulatedFields) {
        this.urlToolCall = true;
        this.requestedApplication = application;
        this.fields = fields;
        this.showPrePopulatedFields = showPrePopulatedFields;
    }

    public Boolean getIsUrlToolCall() {
        return urlToolCall;
    }

    public NameId getRequestedApplication() {
        return requestedApplication;
    }

    /** The field values, by field name or as fldId.ID. */
    public Map<String, Document.FieldValue> getFields() {
        return fields;
    }

    public Boolean getShowPrePopulatedFields() {
        return showPrePopulatedFields;
    }

    public UploadDocumentUrlParameters copy() {
        UploadDocumentUrlParameters copy = new UploadDocumentUrlParameters();
        copy.urlToolCall = urlToolCall;
        copy.requestedApplication = requestedApplication;
        copy.fields = fields;
        copy.showPrePopulatedFields = showPrePopulatedFields;
        return copy;
    }

    public void reset() {
        urlToolCall = false;
        requestedApplication = null;
        fields = null;
        showPrePopulatedFields = null;
    }
}
