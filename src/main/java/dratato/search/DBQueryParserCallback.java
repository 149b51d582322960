package dratato.search;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.search.QueryParserCallback;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.shared.CommonSearchConfig;

/**
 * Provides callback methods for QueryParser.  Handles the hasAsWord operator
 * by evaluating the parsed query segment as script and appending the result.
 */
public class DBQueryParserCallback implements QueryParserCallback
{
  public DBQueryParserCallback()
  {
  }

  public int doCallback( StringBuffer result, String operator, String type,
      String value, DataBinder binder, ExecutionContext cxt )
  throws ServiceException
  {
    //only hasAsWord is handled
    if( !operator.equals( "hasAsWord" ) )
    {
      return 1;
    }

    try
    {
      //init search config
      CommonSearchConfig config =
        SearchIndexerUtils.retrieveSearchConfig( cxt );

      //parse element
      Object obj = config.parseElement( operator, type, value );

      //convert obj to string
      String querySegment = null;
      if( obj instanceof StringBuffer )
      {
        querySegment = ((StringBuffer)obj).toString();
      }
      else
      {
        querySegment = (String)obj;
      }

      //retrieve PageMerger
      PageMerger pm = (PageMerger)cxt.getCachedObject( "PageMerger" );
      if( pm == null )
      {
        pm = new PageMerger( binder, cxt );
      }

      //evaluate script
      String str = pm.evaluateScript( querySegment );

      //append str to StringBuffer
      result.append( str );
    }
    catch( Exception e )
    {
      throw new ServiceException( e );
    }

    return 0;
  }

  //string builder variant, delegates to the StringBuffer version
  public int doCallback( IdcStringBuilder result, DataBinder binder,
      ExecutionContext cxt, String ... params )
      throws ServiceException
  {
    StringBuffer sbuf = new StringBuffer();
    int returnVal =
      doCallback( sbuf, params[0], params[1], params[2], binder, cxt );

    result.append( sbuf );

    return returnVal;
  }

  /**
   * Cause we don't add any native syntax to queries, this will always return
   * false
   * @throws ServiceException
   */
  public boolean isQueryContainsNativeSyntax( char[] c )
    throws ServiceException
  {
    return false;
  }

  public boolean isOperatorMonitored( long op )
  {
    return ( 4L == op );
  }

  public boolean isFieldMonitored( String name )
  {
    return false;
  }

  public long getMonitoredOperators()
  {
    return 4L;
  }

  public static Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 68170 $";
  }
}
