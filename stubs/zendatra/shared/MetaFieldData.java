/* Stand-in of the host server core: the table of the document metadata fields (DocMetaDefinition). */
package zendatra.shared;

import zendatra.data.DataResultSet;

public class MetaFieldData extends DataResultSet
{
  public int m_nameIndex = -1;

  public void copy(zendatra.data.ResultSet rset)
  {
    super.copy(rset);
    m_nameIndex = getFieldIndex("dName");
    m_defaultIndex = getFieldIndex("dDefaultValue");
    m_optionsListKeyIndex = getFieldIndex("dOptionListKey");
  }

  /** The column of the option list key (dOptionListKey), set when the table is copied. */
  public int m_optionsListKeyIndex = -1;

  public boolean isValueInOptionList(String key, String value)
  {
    return isValueInOptionListEx(key, value, null);
  }

  /** Takes the definitions of the result set. */
  public void init(DataResultSet rset)
  {
    copy(rset);
  }

  public String getName()
  {
    return getStringValueByName("dName");
  }

  public String getDefaultValue()
  {
    return getStringValueByName("dDefaultValue");
  }

  public boolean getIsRequired()
  {
    return zendatra.common.StringUtils.convertToBool(getStringValueByName("dIsRequired"), false);
  }

  public DataResultSet shallowClone()
  {
    MetaFieldData clone = new MetaFieldData();
    clone.m_fieldList = m_fieldList;
    clone.m_values = m_values;
    clone.m_nameIndex = m_nameIndex;
    return clone;
  }

  /**
   * Whether the value is one of the option list's values (the shared table of the key, one value a
   * row), ignoring case; the list's own spelling goes into casedValue[0].
   */
  public boolean isValueInOptionListEx(String key, String value, String[] casedValue)
  {
    java.util.Vector<String> options = SharedObjects.getOptList(key);
    for (int i = 0; options != null && i < options.size(); i++)
    {
      if (options.get(i).equalsIgnoreCase(value))
      {
        if (casedValue != null && casedValue.length > 0)
        {
          casedValue[0] = options.get(i);
        }
        return true;
      }
    }
    return false;
  }

  /** The column of the default value (dDefaultValue), set when the table is copied. */
  public int m_defaultIndex = -1;
}
