/*
 * The task list table's model: one window of the tasks (rows from the start index), the count of
 * all of them, and the sort the table asked for. Asking for a row outside the window tells the
 * range change listener, which loads that window.
 */
package oracle.imaging.axf.model.table;

import java.util.Collections;
import java.util.List;

import org.apache.myfaces.trinidad.model.CollectionModel;

import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;

/**
 * Row indexes are absolute over all tasks, while only the window starting at startIndex is held.
 * The listener is expected to supply a new window, startIndex and row count.
 */
public class TasklistCollectionModel extends CollectionModel
{
  /**
   * Table row i is window.get(i - startIndex) when i lies inside the window.
   */
  private List<TaskInfo> window = Collections.emptyList();
  private final int rangeSize;
  private int startIndex;
  private int rowCount;
  /**
   * -1 means no current row.
   */
  private int rowIndex = -1;
  private String sortProperty;
  private boolean sortAscending;
  private TasklistRangeChangeListener rangeChangeListener;

  public TasklistCollectionModel(List<TaskInfo> tasks, int rangeSize)
  {
    this.rangeSize = rangeSize;
    // The given tasks become the first window. startIndex and rowCount stay 0 until they are set.
    setWrappedData(tasks);
  }

  public void setRangeChangeListener(TasklistRangeChangeListener listener)
  {
    this.rangeChangeListener = listener;
  }

  public int getStartIndex()
  {
    return startIndex;
  }

  public void setStartIndex(int startIndex)
  {
    this.startIndex = startIndex;
  }

  @Override
  public int getRowCount()
  {
    return rowCount;
  }

  public void setRowCount(int rowCount)
  {
    this.rowCount = rowCount;
  }

  public String getSortProperty()
  {
    return sortProperty;
  }

  public void setSortProperty(String sortProperty)
  {
    this.sortProperty = sortProperty;
  }

  public boolean isSortAscending()
  {
    return sortAscending;
  }

  public void setSortAscending(boolean sortAscending)
  {
    this.sortAscending = sortAscending;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setWrappedData(Object data)
  {
    window = data == null ? Collections.<TaskInfo>emptyList() : (List<TaskInfo>) data;
  }

  @Override
  public Object getWrappedData()
  {
    return window;
  }

  @Override
  public int getRowIndex()
  {
    return rowIndex;
  }

  @Override
  public void setRowIndex(int rowIndex)
  {
    this.rowIndex = rowIndex;
    // Asks for a window only for a row below rowCount that lies outside the loaded window, and
    // only when a listener is set. The row index is kept either way.
    if (rowIndex >= 0 && rowIndex < rowCount && (rowIndex < startIndex || rowIndex >= startIndex + window.size())
        && rangeChangeListener != null)
    {
      // Rounds down to the start of the window holding the row. With rangeSize 25, row 57 asks for
      // start 50 and range 25.
      rangeChangeListener.rangeChanged(rowIndex - rowIndex % rangeSize, rangeSize);
    }
  }

  @Override
  public boolean isRowAvailable()
  {
    // Until the listener's window is in place, a row beyond the window is unavailable even when it
    // is within rowCount.
    return rowIndex >= startIndex && rowIndex < startIndex + window.size();
  }

  @Override
  public Object getRowData()
  {
    return isRowAvailable() ? window.get(rowIndex - startIndex) : null;
  }

  /** A task's row key is its task id. */
  @Override
  public Object getRowKey()
  {
    return isRowAvailable() ? ((TaskInfo) getRowData()).getTaskID() : null;
  }

  @Override
  public void setRowKey(Object key)
  {
    // Only the loaded window is searched. A key for any other task sets rowIndex to -1.
    for (int i = 0; i < window.size(); i++)
    {
      if (window.get(i).getTaskID().equals(key))
      {
        rowIndex = startIndex + i;
        return;
      }
    }
    rowIndex = -1;
  }
}
