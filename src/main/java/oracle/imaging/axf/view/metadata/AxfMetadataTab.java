/*
 * A metadata block shown as a table of the task payload: its columns in their order and a row for
 * each node under the root XPath.
 */
package oracle.imaging.axf.view.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AxfMetadataTab
{
  private Long blockId;
  private int displayOrder;
  private String title;
  private String rootXpath;
  /**
   * Kept as set; it is not computed from the columns list.
   */
  private int columnCount;
  private final List<AxfMetadataColumn> columns = new ArrayList<AxfMetadataColumn>();
  /**
   * Each row is a plain array of cell values; nothing here checks its length against the columns.
   */
  private final List<String[]> dataRows = new ArrayList<String[]>();

  public Long getBlockId()
  {
    return blockId;
  }

  public void setBlockId(Long blockId)
  {
    this.blockId = blockId;
  }

  public int getDisplayOrder()
  {
    return displayOrder;
  }

  public void setDisplayOrder(int displayOrder)
  {
    this.displayOrder = displayOrder;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getRootXpath()
  {
    return rootXpath;
  }

  public void setRootXpath(String rootXpath)
  {
    this.rootXpath = rootXpath;
  }

  public int getColumnCount()
  {
    return columnCount;
  }

  public void setColumnCount(int columnCount)
  {
    this.columnCount = columnCount;
  }

  /**
   * The live list, so a caller's changes show in the tab.
   */
  public List<AxfMetadataColumn> getColumns()
  {
    return columns;
  }

  /**
   * Columns stay in insertion order until sortColumns is called.
   */
  public void addColumn(AxfMetadataColumn column)
  {
    columns.add(column);
  }

  public void sortColumns()
  {
    // Sorts in place by ascending column index; the sort is stable, so columns with equal indexes
    // keep their insertion order. Call it after the last addColumn.
    Collections.sort(columns);
  }

  public List<String[]> getDataRows()
  {
    return dataRows;
  }

  public void addDataRow(String[] row)
  {
    dataRows.add(row);
  }
}
