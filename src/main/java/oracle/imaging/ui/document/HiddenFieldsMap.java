/*
 * Which fields the upload page hides, by field name or id (for an EL lookup): those the URL tool
 * filled in when it asked not to show them.
 */
package oracle.imaging.ui.document;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

public class HiddenFieldsMap extends AbstractMap<Object, Boolean> {
    private final UploadDocumentUrlParameters parameters;

    public HiddenFieldsMap(UploadDocumentUrlParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public Boolean get(Object field) {
        if (parameters == null || !parameters.getIsUrlToolCall() || parameters.getFields() == null
            || !Boolean.FALSE.equals(parameters.getShowPrePopulatedFields())) {
            return false;
        }
        return parameters.getFields().containsKey(String.valueOf(field))
            || parameters.getFields().containsKey("fldId." + field);
    }

    @Override
    public Set<Entry<Object, Boolean>> entrySet() {
        return Collections.emptySet();
    }
}
