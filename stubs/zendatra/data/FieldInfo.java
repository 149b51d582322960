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

  public FieldInfo()
  {
  }

  public FieldInfo(String name)
  {
    m_name = name;
  }
}
