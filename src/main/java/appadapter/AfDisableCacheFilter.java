/*
 * Turns off the search cache for a request by putting UseSearchCache=0 into the binder, but only
 * when SearchEngineName is exactly DATABASE.METADATA.SIEBEL. Any other engine leaves the binder
 * unchanged, and the filter chain always continues.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

public class AfDisableCacheFilter implements FilterImplementor {
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
  	// Disable caching when using the Siebel Database Metadata providers
  	try
  	{
  	    // Returns null when the key is absent; calling equals on the constant makes null simply
  	    // not match.
  	    String searchEngine = binder.getAllowMissing("SearchEngineName");  		
            if ("DATABASE.METADATA.SIEBEL".equals(searchEngine))
  		{
  			binder.putLocal("UseSearchCache", "0");
  			SystemUtils.trace("appadapter", "Setting UseSearchCache=0 for DATABASE.METADATA.SIEBEL");
  		}  		
  	}
  	catch(Exception exp)
  	{
  		// Any error is only traced, and the request goes on with caching unchanged.
  		SystemUtils.trace("appadapter", "Error setting UseSearchCache=0 for Siebel search engine -- " + exp.getMessage());
  	}
  	return CONTINUE;
  }
    
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=" + //$NON-NLS-1$
           "dev," + //$NON-NLS-1$
           "releaseRevision=$Rev: 93736 $"; //$NON-NLS-1$
  }
}
