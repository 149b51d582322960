/*
 * Describes one database table column by name, type and a single symbol character, with slots for
 * cached field info, a list-entity string, a clause field and a security flag. The constructor
 * sets only the name, type, symbol and an empty FieldInfo, leaving the other fields for callers to
 * fill.
 */
package zendatra.server;

import zendatra.data.FieldInfo;

/**
 * Represents a database table column.
 */
public class EntityValue {
    /** database table column name */
    public String m_field;
    /** database table column type */
    public String m_type;
    /**
     * A single character set to the first character of the symbol
     * given to the constructor, if it is not empty.
     */
    public char m_symbol;
    /** Field info cache for column specified by 'field'. */
    public FieldInfo m_fieldInfo;
    /** list entity information cache string. */
    public String m_entityListStr;
    /** clause field, same as 'field' unless column is a list entity. */
    public String m_clauseField;
    /** Indicates if the field is a security field. */
    public boolean m_isSecurityField;

    /**
     * Initializes the column with its name, type and symbol.
     *
     * @param fieldName database table column name
     * @param type database table column type
     * @param symbol value whose first character, if any, is saved to m_symbol
     */
    public EntityValue(String fieldName, String type, String symbol) {
        m_field = fieldName;
        m_type = type;
        if (symbol.length() > 0) {
            m_symbol = symbol.charAt(0);
        }
        // Gives every instance its own FieldInfo, so m_fieldInfo is never null right after
        // construction.
        m_fieldInfo = new FieldInfo();
    }

    /**
     * Returns version information.
     */
    public static Object idcVersionInfo(Object holder) {
        return "releaseInfo=dev,releaseRevision=$Rev: 85059 $";
    }
}
