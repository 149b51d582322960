/*
 * Stand-in of the host server core: a loader of schema views' values, for the views whose type it
 * supports (its capabilities for the view name key types; none: not its view).
 */
package zendatra.shared.schema;

import java.util.Hashtable;
import java.util.Map;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface SchemaLoader
{
  boolean init(Map data) throws ServiceException;

  Hashtable getLoaderCapabilities(SchemaViewData view, Map map);

  /** Loads the view's values for the parent values of the map (parentValues; relationName) and hands them to the callback. */
  void loadValues(SchemaViewData view, ViewCacheCallback callback, SchemaCacheItem cacheItem, Map map) throws DataException;
}
