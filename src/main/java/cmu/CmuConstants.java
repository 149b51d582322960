/*
 * Shared string constants: action and section keys, property and column names, enable and disable
 * values in numeric and boolean form, and the separators used to join or split values.
 */
package cmu;

public final class CmuConstants
{
  // CmuManager Constants
  public static final String CMU_ACTION_IMPORT          = "isImport";
  public static final String CMU_ACTION_EXPORT          = "isExport";
  public static final String CMU_SECTION_DOCMETA        = "docmetadef";
  public static final String PROPERTY_VALID_DRILLDOWN_FIELDS = "validDrillDownFields";
  public static final String PROPERTY_VALID_SORT_FIELDS = "validSortFields";
  public static final String COLUMN_FIELD_NAME          = "fieldName";
  public static final String COLUMN_ADVANCED_OPTIONS    = "advOptions";
  /**
   * The CMU_COLUMN pair uses different column names from the plain COLUMN pair above it.
   */
  public static final String CMU_COLUMN_FIELD_NAME      = "asdFieldName";
  public static final String CMU_COLUMN_ADVANCED_OPTIONS= "asdOptions";   



  public static final String SEARCH_DESIGN_OPTIONS      = "SearchDesignOptions";
  public static final String SEARCH_FIELD_OPTIONS       = "SearchFieldOptions";
  public static final String CUSTOM_COLUMN_INDICATOR    = "x";
  /**
   * Enable and disable are given both as "1"/"0" and as "true"/"false" strings.
   */
  public static final String NUMERIC_DISABLE            = "0";
  public static final String NUMERIC_ENABLE             = "1";
  public static final String BOOLEAN_ENABLE             = "true";
  public static final String BOOLEAN_DISABLE            = "false";
  
  // Common CMU constants
  public static final String SECTION_SEPARATOR = "_";
  /**
   * An underscore separates sections, and a comma separates multiple values within one string.
   */
  public static final String MULTIPLE_VALUE_DELIMITER = ",";
  public static final String EMPTY_SPACE    = " ";
  public static final String EMPTY_STRING   = "";
  

	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 104234 $";
	}

}
