/* Stand-in of the host server core: a rule that merges one table into another by a key column. */
package zendatra.resource;

public class TableMergeRule
{
  public String m_fromTable;
  public String m_toTable;
  public String m_column;
  public int m_loadOrder;

  public TableMergeRule(String from, String to, String column, int loadOrder)
  {
    m_fromTable = from;
    m_toTable = to;
    m_column = column;
    m_loadOrder = loadOrder;
  }
}
