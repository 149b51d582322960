/*
 * A column of a search results table: the field of the row it shows, its label (the field's name
 * unless given), and the compound field read from the field's value (a name and value pair's
 * "value").
 */
package oracle.imaging.ui.search;

import java.io.Serializable;

public class SearchResultsColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final String label;
    private String compoundFieldName;

    public SearchResultsColumn(String fieldName) {
        this(fieldName, fieldName);
    }

    public SearchResultsColumn(String fieldName, String label) {
        this.fieldName = fieldName;
        this.label = label;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getLabel() {
        return label;
    }

    public String getCompoundFieldName() {
        return compoundFieldName;
    }

    public void setCompoundFieldName(String compoundFieldName) {
        this.compoundFieldName = compoundFieldName;
    }
}
