/* Stand-in of the cluster cache library (com.tangosol): a named cache, a map whose changes can be listened to. */
package com.tangosol.net;

import com.tangosol.util.MapListener;
import java.util.Collection;
import java.util.Map;

public interface NamedCache extends Map
{
  String getCacheName();

  void addMapListener(MapListener listener);

  void removeMapListener(MapListener listener);

  Map getAll(Collection keys);
}
