/*
 * Stand-in of the host server core: the properties of the search's active index, settings of the
 * server; ActiveIndex, the table of the active full-text collection, is IdcColl1 until set.
 */
package zendatra.shared;

public class ActiveIndexState
{
  public static String getActiveProperty(String name)
  {
    String value = SharedObjects.getEnvironmentValue(name);
    return (value == null && name.equals("ActiveIndex")) ? "IdcColl1" : value;
  }
}
