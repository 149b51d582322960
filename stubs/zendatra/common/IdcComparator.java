/* Stand-in of the host server core: compares two objects. */
package zendatra.common;

public interface IdcComparator
{
  int compare(Object obj1, Object obj2);
}
