/* Stand-in of the host server core: one column of a result set or table. */
package zendatra.data;

public class FieldInfo
{
  public static final int STRING = 6;
  public static final int INT = 3;
  public static final int DATE = 5;
  public static final int MEMO = 8;
  public static final int BOOLEAN = 1;

  public String m_name;
  public int m_index = -1;
  public int m_type = STRING;
  public boolean m_isFixedLen;
  public int m_maxLen;
  /** The digits after the point of a decimal field. */
  public int m_scale;

  public FieldInfo()
  {
  }

  public FieldInfo(String name)
  {
    m_name = name;
  }

  public java.util.Map m_additionalOptions = new java.util.HashMap();

  public void copy(FieldInfo info)
  {
    m_name = info.m_name;
    m_index = info.m_index;
    m_type = info.m_type;
    m_isFixedLen = info.m_isFixedLen;
    m_maxLen = info.m_maxLen;
    m_scale = info.m_scale;
    m_additionalOptions = new java.util.HashMap(info.m_additionalOptions);
  }

  public String getTypeName()
  {
    switch (m_type)
    {
      case INT:
        return "int";
      case DATE:
        return "date";
      case MEMO:
        return "memo";
      case BOOLEAN:
        return "boolean";
      default:
        return "text";
    }
  }
}
