/*
 * Hooks start-up into the server's filter chain. doFilter reads the filter name cached in the
 * context and, only for extraAfterConfigInit, runs initCmuParts, which initializes CmuManager and
 * then loads sections and tasks. Every path returns 0.
 */
package cmu;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

/**
 * A filter implementation class.
 */
public class CmuFilters implements FilterImplementor
{
	public int doFilter( Workspace wksp, DataBinder binder, ExecutionContext cxt )
		throws DataException, ServiceException
	{	
		if( cxt == null )
		{
			return( 0 );
		}
	    
		Object filterName = cxt.getCachedObject( "filterParameter" );
		
		if( ( filterName != null ) && ( filterName instanceof String ) )
		{
			if (filterName.equals("extraAfterConfigInit")) {
				initCmuParts(binder, cxt);
			} 
			return( 0 );
		}
				
		return( 0 );
	}
	
	public void initCmuParts(DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException {
		CmuManager.init();
		if (CmuManager.isVerboseTracing()) {
			CmuManager.trace("cmu", "Start initCmuParts");
		}
		// Sections come before tasks because CmuTask.loadSections drops any section that
		// CmuManager.getCmuSection cannot find.
		CmuManager.loadCmuSections();
		CmuManager.loadAllCmuTasks();
		if (CmuManager.isVerboseTracing()) {
			CmuManager.trace("cmu", "Finish initCmuParts");
		}
	}	
	
	public static Object idcVersionInfo(Object empty)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 66719 $";
	}	
}
