/* Stand-in of the host server core: the service class of the metadata services. */
package zendatra.server;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;

public class MetaService extends Service
{
  /** The metadata fields' definitions, as the result set DocMetaDefinition. */
  public void getDocMetaDataInfo() throws DataException
  {
    DataResultSet drset = new DataResultSet();
    drset.copy(m_workspace.createResultSetSQL("SELECT * FROM DocMetaDefinition ORDER BY dOrder"));
    m_binder.addResultSet("DocMetaDefinition", drset);
  }
}
