/* Stand-in of the host server core: the cache of profiles; it holds nothing to set up here. */
package zendatra.server;

public class ProfileCache
{
  public static void init()
  {
  }
}
