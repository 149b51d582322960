/* Stand-in of the host server core: a result set whose rows can be counted and changed. */
package zendatra.data;

public interface MutableResultSet extends ResultSet
{
  int getNumRows();
}
