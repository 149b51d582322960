package dratato.indexer;

import dratato.server.DBSearchIndexUtil;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.indexer.IndexerConfig;
import zendatra.indexer.IndexerExecution;
import zendatra.server.SearchLoader;
import zendatra.shared.IndexerCollectionData;

/**
 * Database handler that updates the zone field infos when verifying the
 * collection.
 */
public class DatabaseHandler extends zendatra.indexer.DatabaseHandler
{
  public DatabaseHandler()
  {
  }

  /**
   * generic initializer
   * @param exec
   */
  public void init( IndexerExecution exec )
  {
    m_data = exec.m_data;
    m_config = (IndexerConfig)m_data.getCachedObject( "IndexerConfig" );
    m_execution = exec;
  }

  public void verifyCollection( IndexerCollectionData curCollectionDef )
    throws ServiceException
  {
    //get index design
    IndexerCollectionData collectionDef = m_execution.m_collectionDef;
    if( collectionDef == null )
    {
      collectionDef = SearchLoader.retrieveIndexDesign( "DATABASE" );
    }

    addZoneField( collectionDef );

    //update current collection definition with most recent design
    curCollectionDef.shallowClone( collectionDef );
  }

  /**
   * updates the zone field infos of the DATABASE collection
   */
  protected void addZoneField( IndexerCollectionData collectionDef )
    throws ServiceException
  {
    try
    {
      //add zoning support
      DBSearchIndexUtil.updateZoneFieldInfos( "DATABASE", m_data.m_workspace );
    }
    catch( DataException ex )
    {
      throw new ServiceException( ex );
    }
  }

  public static Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}
