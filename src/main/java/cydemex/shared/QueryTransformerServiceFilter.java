/*
 * Lets QueryTransformer rewrite a service's data source, where clause and order clause taken from
 * the binder, telling it whether the workspace is Oracle.
 */
package cydemex.shared;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

public class QueryTransformerServiceFilter implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, 
    ExecutionContext context) throws DataException, ServiceException
  {
    boolean isOracle = QueryModifier.isOracleDatabaseType(ws);
    String[] sqlFrags = new String[3];
    sqlFrags[0] = binder.getLocal("dataSource");
    sqlFrags[1] = binder.getLocal("whereClause");
    sqlFrags[2] = binder.getLocal("orderClause");
    sqlFrags = QueryTransformer.transformDataSource(sqlFrags[0], sqlFrags[1], sqlFrags[2], isOracle);
    binder.putLocal("dataSource", sqlFrags[0]);
    // dataSource is always written back, but a null where or order clause from the transformer
    // leaves the binder's existing value in place.
    if (sqlFrags[1] != null)
    {
      binder.putLocal("whereClause", sqlFrags[1]);
    }
    if (sqlFrags[2] != null)
    {
      binder.putLocal("orderClause", sqlFrags[2]);
    }
    return 0;
  }

  /**
   * just to produce info about the version
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 74083 $";
  }
}
