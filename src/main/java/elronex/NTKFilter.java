/*
 * Entry point that the content server calls at several filter hooks. The cached filterParameter
 * string picks the work to do: refresh configuration, check one document's access, adjust search
 * results, or add role data for hit lists. It always returns 0, so the server continues its own
 * processing. The init branch must run before document checks, because it fills the static list of
 * special auth groups that NTKDocAccess compares against.
 */
package elronex;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Vector;

/*
* This class is the Filter that users will plug in to a content server
* instance. It uses a parameter to figure out what requests to respond to
* and then steers the request to the appropriate code.
*/
public class NTKFilter implements FilterImplementor
{

	/**
	* Creates a new instance ... but does nothing else.
	*/
	public NTKFilter()
	{
	}

	/**
	* The required filter method.
	*
	* @param wx the workspace
	* @param binder the request data
	* @param ctxt the service request context
	* @return 0, so that processing continues
	* @exception DataException
	* @exception ServiceException
	*/
	public int doFilter( Workspace wx, DataBinder binder,
		ExecutionContext ctxt ) throws DataException, ServiceException
	{
		// With no context there is nothing to read, so the filter does nothing.
		if( ctxt == null )
		{
			return 0;
		}

		// Hook registrations supply the parameter. Without a string parameter the call is logged
		// and ignored.
		Object paramObj = ctxt.getCachedObject( "filterParameter" );
		if( (paramObj == null) || !(paramObj instanceof String) )
		{
			System.out.println( "ElroNex:  Filter called without a parameter." );
			return 0;
		}
		String param = (String)paramObj;

		// Configuration is refreshed first; then the special auth group list is rebuilt from the
		// environment.
		if( param.equals( "init" ) )
		{
			// Refresh the configuration and the cached special auth groups.
			NTKConfigDataUtils.refreshConfigData();
			cacheSpecialAuthGroups();
		}
		else if( param.equals( "checkDocAccess" ) )
		{
			// A new NTKDocAccess is made per call because it holds the state of a single request.
			NTKDocAccess docAccess = new NTKDocAccess();
			docAccess.checkSecurity( ctxt );
		}
		else if( param.equals( "getSearchResults" ) )
		{
			NTKSearchResults results = new NTKSearchResults();
	 		results.updateResults( ctxt );
		}
		else if( param.equals( "computeWhereClause" ) )
		{
			NTKHitListRoles hitList = new NTKHitListRoles();
			hitList.addRole( ctxt );
		}
		else if( param.equals( "skipAccessSecurityCheck" ) )
		{
			NTKHitListRoles hitlist = new NTKHitListRoles();

			hitlist.determinePrivileges( ctxt );
			// The privilege step always runs; the document test below needs a Service for its
			// cached guard objects.
			if( !(ctxt instanceof Service) )
			{
				return 0;
			}
			Service service = (Service)ctxt;
			boolean docInfoCapabilitiesTestingBoolean = false;

			// Only run the doc access test once per nested check.
			Object testFolderItemBinder = service.getCachedObject( "testedFolderItem" );
			Object inNTKSecurityBoolean = service.getCachedObject( "inNTKSecurity" );
			// The inNTKSecurity guard lets only the outermost call run tryDocAccess. A nested
			// filter call made during that test sees the guard and skips it.
			if (testFolderItemBinder != null && inNTKSecurityBoolean == null){
				service.setCachedObject( "inNTKSecurity", new Boolean (true) );
				docInfoCapabilitiesTestingBoolean = true;
			}

			if( docInfoCapabilitiesTestingBoolean )
			{
				hitlist.tryDocAccess( ctxt );
				// The guard is cleared afterwards, so a later separate check on the same Service
				// can run the test again.
				service.setCachedObject( "inNTKSecurity", null );
			}

		}

		return 0;
	}

	/**
	* Stores the 'special auth groups' (ElroNex accessible security
	* groups) for more efficient access during each request.
	*/
	public void cacheSpecialAuthGroups()
	{
		// Cache the 'Special Auth Groups'
		String groupListStr = SharedObjects.getEnvironmentValue( "SpecialAuthGroups" );
		// The comma-separated SpecialAuthGroups value replaces the whole static list, so removed
		// groups stop matching after the next init.
		Vector groupList = StringUtils.parseArrayEx( groupListStr, ',', '^', true );
		NTKConfigDataUtils.m_authGroupList = groupList;
	}

	public static Object idcVersionInfo( Object info )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 170236 $";
	}
}
