package dratato.indexer;

import dratato.server.DBSearchIndexUtil;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DatabaseIndexInfo;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

public class DatabaseFulltextIndexFilter implements FilterImplementor
{
  public DatabaseFulltextIndexFilter()
  {
  }

  public int doFilter( Workspace workspace, DataBinder binder,
                       ExecutionContext context )
    throws DataException, ServiceException
  {
    String tableName = binder.getLocal( "tableName" );
    String oldTable = "IdcColl2";
    if( tableName.equalsIgnoreCase( "IdcColl2" ) )
    {
      oldTable = "IdcColl1";
    }

    //retrieve the columns of the old table
    FieldInfo[] fis = null;
    try
    {
      fis = workspace.getColumnList( oldTable );
    }
    catch( Exception ignore )
    {
      if( SystemUtils.m_verbose )
      {
        SystemUtils.dumpException( "indexer", ignore );
      }
    }
    //if no columns, obviously no ft-indexes
    if( fis == null || fis.length == 0 )
    {
      return 0;
    }

    //retrieve list of ft-indexes on old table
    DatabaseIndexInfo[] list =
      DBSearchIndexUtil.getFTIndexList( oldTable, workspace );
    //for each fulltext index on the old table
    for( int i = 0; i < list.length; i++ )
    {
      String column = (String)list[i].m_columns.get( 0 );

      //never create an index for dDocFullText
      if( column == null || column.equalsIgnoreCase( "dDocFullText" ) )
      {
        continue;
      }

      //create index
      DBSearchIndexUtil.addFTIndex( tableName, column, workspace );
    }

    return 0;
  }

  public static Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 56764 $";
  }

}
