/* Stand-in of the cluster cache library (com.tangosol): a listener to the changes of a cache. */
package com.tangosol.util;

public interface MapListener
{
  void entryInserted(MapEvent event);

  void entryUpdated(MapEvent event);

  void entryDeleted(MapEvent event);
}
