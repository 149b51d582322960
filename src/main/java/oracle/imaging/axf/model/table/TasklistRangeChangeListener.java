/*
 * Told when the task list table asks for another window of rows.
 */
package oracle.imaging.axf.model.table;

public interface TasklistRangeChangeListener
{
  void rangeChanged(int start, int range);
}
