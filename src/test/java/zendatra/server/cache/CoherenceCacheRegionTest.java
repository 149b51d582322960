/*
 * Sets the cache type to coherence after the host starts, then gets the region named notifications
 * twice from the factory. It checks that both handles see one set of entries. A listener added on
 * the first handle records each insert, update and delete as "kind key=value", so the events show
 * writes made through either handle. The manager's list of caches is then read for the region's
 * name and expiry.
 */
package zendatra.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class CoherenceCacheRegionTest
{
  @TempDir
  File dir;

  @Test
  void clusterRegionsOfOneNameShareEntriesAndTellListenersOfChanges() throws Exception
  {
    Host.start(dir);
    // Set after Host.start, and before any region is requested, so the factory builds coherence
    // regions.
    SharedObjects.putEnvironmentValue("IdcCacheType", "coherence");
    IdcCacheRegion region = IdcCacheFactory.getCacheRegion("notifications", false, true, "60");
    List<String> events = new ArrayList<>();
    region.addListener(new IdcCacheListener()
    {
      public void insertEvent(IdcCacheEvent e)
      {
        events.add("insert " + e.getKey() + "=" + e.getValue());
      }

      public void updateEvent(IdcCacheEvent e)
      {
        events.add("update " + e.getKey() + "=" + e.getValue());
      }

      public void deleteEvent(IdcCacheEvent e)
      {
        events.add("delete " + e.getKey() + "=" + e.getValue());
      }
    });
    region.put("f1", "a");
    // A second handle of the same name writes b, and the listener on the first handle hears it as
    // an update of f1.
    IdcCacheFactory.getCacheRegion("notifications", false, true, "60").put("f1", "b");
    assertEquals(List.of("insert f1=a", "update f1=b"), events);
    // Both writes used key f1, so the region holds one entry.
    assertEquals(1, region.size());
    // the manager lists the region under its service: non-persistent, expiring after 60
    zendatra.data.DataResultSet list = CoherenceCacheManager.getCachesList();
    list.first();
    assertEquals("notifications", list.getStringValueByName("cacheName"));
    assertEquals("60", list.getStringValueByName("autoExpiryTime"));
    // a removal tells the listener the value removed
    ((CoherenceCacheRegion) region).remove("f1");
    assertEquals("delete f1=b", events.get(2));
  }
}
