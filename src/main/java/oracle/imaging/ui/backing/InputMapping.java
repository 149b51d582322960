/*
 * A row of the input editor's mappings: an application field (or the input file, id -1), the
 * column of the input file that fills it, the field's type, whether the field has a default and
 * the mapping uses it, whether it is a system field or required, the date format of the column,
 * and the outcome of the editor's check of the row.
 */
package oracle.imaging.ui.backing;

import java.io.Serializable;

import oracle.imaging.FieldType;
import oracle.imaging.NameId;

public class InputMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    NameId applicationField;
    NameId columnName;
    private final FieldType type;
    private final boolean hasDefault;
    private final boolean systemField;
    private String dateFormat;
    private boolean defaultValue;
    private boolean isRequired;
    private boolean isValid = true;
    private String validateDescription;

    public InputMapping(NameId applicationField, NameId columnName, FieldType type, boolean hasDefault, boolean systemField,
                        String dateFormat)
    {
        this.applicationField = applicationField;
        this.columnName = columnName;
        this.type = type;
        this.hasDefault = hasDefault;
        this.systemField = systemField;
        this.dateFormat = dateFormat;
    }

    public NameId getApplicationField() { return applicationField; }

    public NameId getColumnName() { return columnName; }
    public void setColumnName(NameId columnName) { this.columnName = columnName; }

    public FieldType getType() { return type; }

    public boolean getHasDefault() { return hasDefault; }

    public boolean isSystemField() { return systemField; }

    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }

    /** Whether the field's default fills it where the column is empty. */
    public boolean getDefaultValue() { return defaultValue; }
    public void setDefaultValue(boolean defaultValue) { this.defaultValue = defaultValue; }

    public boolean getIsRequired() { return isRequired; }
    public void setIsRequired(boolean isRequired) { this.isRequired = isRequired; }

    /** Whether the row passed the editor's check, and why not. */
    public boolean getIsValid() { return isValid; }
    public void setIsValid(boolean isValid) { this.isValid = isValid; }

    public String getValidateDescription() { return validateDescription; }
    public void setValidateDescription(String validateDescription) { this.validateDescription = validateDescription; }
}
