/*
 * A column of a metadata table: the attribute's key, its label, its place and the XPath of its
 * values in the task payload.
 */
package oracle.imaging.axf.view.metadata;

public class AxfMetadataColumn implements Comparable<AxfMetadataColumn>
{
  private String columnKey;
  private String columnName;
  private int columnIndex;
  private String columnXpath;

  public String getColumnKey()
  {
    return columnKey;
  }

  public void setColumnKey(String columnKey)
  {
    this.columnKey = columnKey;
  }

  public String getColumnName()
  {
    return columnName;
  }

  public void setColumnName(String columnName)
  {
    this.columnName = columnName;
  }

  public void setColumnIndex(int columnIndex)
  {
    this.columnIndex = columnIndex;
  }

  public String getColumnXpath()
  {
    return columnXpath;
  }

  public void setColumnXpath(String columnXpath)
  {
    this.columnXpath = columnXpath;
  }

  public int compareTo(AxfMetadataColumn other)
  {
    return Integer.compare(columnIndex, other.columnIndex);
  }
}
