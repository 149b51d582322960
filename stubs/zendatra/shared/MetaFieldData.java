/* Stand-in of the host server core: the table of the document metadata fields (DocMetaDefinition). */
package zendatra.shared;

import zendatra.data.DataResultSet;

public class MetaFieldData extends DataResultSet
{
  public int m_nameIndex = -1;

  public void copy(zendatra.data.ResultSet rset)
  {
    super.copy(rset);
    try
    {
      initIndexes();
    }
    catch (zendatra.data.DataException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The columns of the definitions, found when the table is copied. */
  public int m_typeIndex = -1;
  public int m_isRequiredIndex = -1;
  public int m_captionIndex = -1;
  public int m_isPlaceholderIndex = -1;
  /** The error code of a value that fails validation. */
  public int m_validationErrorCode = -1;

  protected void initIndexes() throws zendatra.data.DataException
  {
    m_numRows = getNumRows();
    m_nameIndex = getFieldIndex("dName");
    m_defaultIndex = getFieldIndex("dDefaultValue");
    m_optionsListKeyIndex = getFieldIndex("dOptionListKey");
    m_typeIndex = getFieldIndex("dType");
    m_isRequiredIndex = getFieldIndex("dIsRequired");
    m_captionIndex = getFieldIndex("dCaption");
    m_isPlaceholderIndex = getFieldIndex("dIsPlaceholderField");
  }

  /** Checks that each required field has a value in the binder. */
  public void validate(zendatra.data.DataBinder binder, zendatra.data.Workspace ws, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException
  {
    for (int row = 0; row < getNumRows(); row++)
    {
      setCurrentRow(row);
      String name = getStringValue(m_nameIndex);
      String value = binder.getAllowMissing(name);
      if (getIsRequired() && (value == null || value.length() == 0))
      {
        throw new zendatra.common.ServiceException(m_validationErrorCode, "!csRequiredFieldMissing," + name);
      }
    }
  }

  /** The metadata type (Text, Int, Date, Memo) of a column. */
  public static String getMetaType(zendatra.data.FieldInfo fi)
  {
    switch (fi.m_type)
    {
      case zendatra.data.FieldInfo.INT:
        return "Int";
      case zendatra.data.FieldInfo.DATE:
        return "Date";
      case zendatra.data.FieldInfo.MEMO:
        return "Memo";
      default:
        return "Text";
    }
  }

  /**
   * Compares the definitions with the columns of a table (the fields of fieldInfo): the columns to
   * add and to change (FieldInfo) and the columns no definition names (their names).
   */
  public void createDiffList(zendatra.data.ResultSet fieldInfo, java.util.Vector add, java.util.Vector change,
    java.util.Vector delete)
  {
    java.util.Set<String> names = new java.util.HashSet<>();
    for (int row = 0; row < getNumRows(); row++)
    {
      setCurrentRow(row);
      zendatra.data.FieldInfo fi = new zendatra.data.FieldInfo(getStringValue(m_nameIndex));
      String type = m_typeIndex < 0 ? "Text" : getStringValue(m_typeIndex);
      fi.m_type = "Int".equalsIgnoreCase(type) ? zendatra.data.FieldInfo.INT
        : "Date".equalsIgnoreCase(type) ? zendatra.data.FieldInfo.DATE
        : "Memo".equalsIgnoreCase(type) ? zendatra.data.FieldInfo.MEMO : zendatra.data.FieldInfo.STRING;
      fi.m_maxLen = fi.m_type == zendatra.data.FieldInfo.MEMO ? 2000 : fi.m_type == zendatra.data.FieldInfo.STRING ? 100 : 0;
      names.add(fi.m_name.toLowerCase());
      zendatra.data.FieldInfo old = new zendatra.data.FieldInfo();
      if (fieldInfo == null || !fieldInfo.getFieldInfo(fi.m_name, old))
      {
        add.add(fi);
      }
      else if (old.m_type != fi.m_type && !(old.m_type == zendatra.data.FieldInfo.STRING && fi.m_type == zendatra.data.FieldInfo.MEMO))
      {
        change.add(fi);
      }
    }
    for (int i = 0; fieldInfo != null && i < fieldInfo.getNumFields(); i++)
    {
      String col = fieldInfo.getFieldName(i);
      if (!names.contains(col.toLowerCase()))
      {
        delete.add(col);
      }
    }
  }

  /** The column of the option list key (dOptionListKey), set when the table is copied. */
  public int m_optionsListKeyIndex = -1;

  public boolean isValueInOptionList(String key, String value)
  {
    try
    {
      return isValueInOptionListEx(key, value, null);
    }
    catch (zendatra.common.ServiceException e)
    {
      return false;
    }
  }

  /** Takes the definitions of the result set. */
  public void init(zendatra.data.ResultSet rset) throws zendatra.data.DataException
  {
    super.copy(rset);
    initIndexes();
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
    throws zendatra.common.ServiceException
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
