/* Stand-in of the host server core: one index of a database table. */
package zendatra.data;

public class DatabaseIndexInfo
{
  public String m_name;
  /** The index's columns, in order. */
  public java.util.ArrayList m_columns = new java.util.ArrayList();

  /** The kind of index: 3 is a full-text index. */
  public int m_type;
}
