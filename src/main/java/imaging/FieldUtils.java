/*
 * Holds the column names of the metadata definition table, which MetaDataUtils uses to find the
 * name, option-list flag and option-list key columns by name.
 */
package imaging;

public class FieldUtils
{
  public static final String NAME = "dName";
  public static final String TYPE = "dType";
  public static final String REQUIRED = "dIsRequired";
  public static final String ENABLED = "dIsEnabled";
  public static final String SEARCHABLE = "dIsSearchable";

  public static final String OPTION_LIST = "dIsOptionList";
  public static final String OPTION_LIST_KEY = "dOptionListKey";

  public static final String ORDER = "dOrder";
  public static final String COMPONENT_NAME = "dComponentName";

  /**
   * Returns a fixed release string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object item)
  {
    String Rev = "$Rev: 120003 $";
    return "releaseInfo=dev,releaseRevision=" + Rev;
  }
}
