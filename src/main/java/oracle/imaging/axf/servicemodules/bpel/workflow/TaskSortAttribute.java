/*
 * A sort of a task query: the task attribute (column), whether it is a payload attribute, its
 * direction and whether tasks without a value come first.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;

public class TaskSortAttribute implements Serializable
{
  private final String columnName;
  private final boolean payload;
  private final boolean ascending;
  private final boolean nullsFirst;

  public TaskSortAttribute(String columnName, boolean payload, boolean ascending, boolean nullsFirst)
  {
    this.columnName = columnName;
    this.payload = payload;
    this.ascending = ascending;
    this.nullsFirst = nullsFirst;
  }

  public String getColumnName()
  {
    return columnName;
  }

  public boolean isAscending()
  {
    return ascending;
  }
}
