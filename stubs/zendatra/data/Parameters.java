/* Stand-in of the host server core: named values that fill a query's parameters. */
package zendatra.data;

public interface Parameters
{
  String get(String name) throws DataException;

  default String getSystem(String name) throws DataException
  {
    return get(name);
  }
}
