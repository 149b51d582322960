/* Stand-in of the host server core: named values that fill a query's parameters. */
package zendatra.data;

public interface Parameters
{
  String get(String name) throws DataException;

  /** The value, or null when it is missing. */
  default String getSystem(String name) throws DataException
  {
    try
    {
      return get(name);
    }
    catch (DataException e)
    {
      return null;
    }
  }
}
