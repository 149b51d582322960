/* Stand-in of the host server core: a listener to the changes of a cache region. */
package zendatra.server.cache;

public interface IdcCacheListener
{
  void insertEvent(IdcCacheEvent event);

  void updateEvent(IdcCacheEvent event);

  void deleteEvent(IdcCacheEvent event);
}
