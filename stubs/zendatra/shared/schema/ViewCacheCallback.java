/* Stand-in of the host server core: what takes the values a schema loader loaded for a view. */
package zendatra.shared.schema;

import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.data.DataException;
import zendatra.data.ResultSet;

public interface ViewCacheCallback
{
  void updateCache(SchemaCacheItem item, SchemaViewData view, long timestamp, SchemaRelationData relation,
    ResultSet parentValues, ResultSet parentKeys, ResultSet values, Object merger, ExecutionContext cxt,
    boolean isPartial, boolean isError, Map args) throws DataException;
}
