/*
 * Binds one search result column to one selected field and keeps the two consistent as the user
 * picks what the column shows. A key is either a Long application field id or a document property.
 * Setting a key updates the field, adds the field to or removes it from the column's field list,
 * and derives the column title through the parent's getUniqueAlias before asking the parent to
 * register or refresh.
 */
package oracle.imaging.ui.search;

import oracle.imaging.Application;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ui.resources.ResourceStrings;

public class ApplicationColumn {
    
    private ResultsFormatting parent;
    private Search.ResultColumn resultColumn;
    private Search.SelectedField   selectedField;
    
    public ApplicationColumn(ResultsFormatting parent, Search.ResultColumn resultColumn, Search.SelectedField selectedField) {
        this.parent         = parent;
        this.resultColumn   = resultColumn;
        this.selectedField  = selectedField;
    }

    public Search.SelectedField getSelectedField() {
        return selectedField;
    }

    /**
     * Mirrors setSelectedFieldKey: when a field id is set, its numeric id is returned; otherwise
     * the document property is returned, which may be null.
     */
    public Object getSelectedFieldKey() {
        if (selectedField == null)
            return null;
        NameId selectedFieldId = selectedField.getFieldId();
        if (selectedFieldId != null)
            return selectedFieldId.getId();
        
        return selectedField.getProperty();
    }

    /**
     * Requires a non-null selectedField, unlike the getters. A key of any other type leaves the
     * field untouched, but the title logic below still runs.
     */
    public void setSelectedFieldKey(Object key) {
        
        // Clearing both parts makes getSelectedFieldText return an empty string, so the title step
        // below works from the alias for empty text.
        if (key == null) {
            selectedField.setFieldId(null);
            selectedField.setProperty(null);
            resultColumn.getSelectedFields().remove(selectedField);
        }
        else if (key instanceof Search.SelectedField.DocumentProperty)
        {
            selectedField.setFieldId(null);
            selectedField.setProperty((Search.SelectedField.DocumentProperty)key);
            // The contains check keeps a field from being listed twice when the key changes from
            // one value to another.
            if ( ! resultColumn.getSelectedFields().contains(selectedField) )
                resultColumn.getSelectedFields().add(selectedField);
        }
        else if (key instanceof Long)
        {
            selectedField.setFieldId(new NameId(((Long)key).longValue()));
            selectedField.setProperty(null);
            if ( ! resultColumn.getSelectedFields().contains(selectedField) )
                resultColumn.getSelectedFields().add(selectedField);
        }

        String columnTitle = resultColumn.getColumnTitle();
        // An empty title is taken as a column the parent does not yet hold, so the column is both
        // titled and added, and the return skips the comparison below.
        if ( columnTitle == null || columnTitle.isEmpty() ) {
            resultColumn.setColumnTitle(parent.getUniqueAlias(getSelectedFieldText()));
            parent.addNewColumn(resultColumn);
            parent.updatePanel();
            return;
        }
        
        // The comparison ignores case, so a title that differs only in letter case is kept and no
        // refresh happens.
        if ( !columnTitle.equalsIgnoreCase(parent.getUniqueAlias(getSelectedFieldText())) ) {
            resultColumn.setColumnTitle(parent.getUniqueAlias(getSelectedFieldText()));
            parent.updatePanel();
        }
    }
    
    public String getSelectedFieldText() {
        if (selectedField == null)
            return "";
        NameId fieldId = selectedField.getFieldId();
        if (fieldId != null) {
            // Depends on the selected field carrying an application id; an unknown field id yields
            // empty text.
            Application.FieldDefinition fieldDef = parent.getParent().getFieldDefinition(selectedField.getApplicationId().getId(), fieldId.getId());
            if (fieldDef == null)
                return "";
            return fieldDef.getName();
        }

        Search.SelectedField.DocumentProperty selectedProp = selectedField.getProperty();
        if (selectedProp == null)
            return "";

        ResourceStrings resourceStrings = parent.getResourceStrings();
        // Only these six properties have display strings; any other property falls through to the
        // empty string below.
        switch (selectedProp) {
            case BATCHID:
                return resourceStrings.getSearchString("SYSTEM_BATCHID");
            case CREATE_DATE:
                return resourceStrings.getSearchString("SYSTEM_CREATE_DATE");
            case SIZE:
                return resourceStrings.getSearchString("SYSTEM_SIZE");
            case CREATED_BY_NAME:
                return resourceStrings.getSearchString("SYSTEM_CREATED_BY_NAME");
            case DOCUMENT_ID:
                return resourceStrings.getSearchString("SYSTEM_DOCUMENT_ID");
            case UCMDOCUMENTID:
                return resourceStrings.getSearchString("SYSTEM_UCMDOCUMENTID");
        }
        return "";
    }

}
