/*
 * Adds three idoc script functions that load form-template rows into the request's DataBinder or
 * filter one of its result sets. evaluateFunction checks the argument count against the called
 * function's definition row, reads the string arguments and dispatches on the function index. Each
 * result goes into the service binder as a named result set rather than coming back as the return
 * value. Form queries take formName from the binder and run through CacheHandler against the
 * service workspace. evaluateValue handles script variables, of which none are registered.
 */
package garroria;

import commonutils.cache.CacheHandler;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.UserData;

import java.util.Properties;
import java.util.Vector;

public class UieScriptExtensions extends ScriptExtensionsAdaptor
{
	String[] m_optionListFieldNames = { "dOption", "dValue", "dKey" };

	public UieScriptExtensions() 
	{
		m_variableTable = new String[0];
		m_variableDefinitionTable = new int[0][];
		m_functionTable = new String[] { 
				"uieGetFormTemplateFieldsRset",
				"uieGetFormTemplateFieldValuesRset", 
				"uieFilterFieldValuesWithCriteria",
			};
		// Each row is matched to m_functionTable by its first entry; an argument type of 0 makes
		// evaluateFunction read that argument as a display string, and the last entry is passed to
		// computeReturnObject.
		m_functionDefinitionTable = new int[][] { 
				//	Function Index, # Args, Arg1 Type, Arg2 Type, Return Type
				{ 0, 1, 0, -1, -1 },
				{ 1, 2, 0, 0, -1 },
				{ 2, 2, 0, 0, -1 },
			};
	}

	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
			throws ServiceException
	{
		int[] config = (int[]) info.m_entry;
		String function = info.m_key;
		// The last args slot receives the return value, so script arguments are the first
		// args.length - 1 entries; uieGetFormTemplateFieldsRset("fields") arrives as two slots,
		// giving nargs 1.
		int nargs = args.length - 1;
		int allowedParams = config[1];
		// A negative count in the definition row would skip this check; every registered row has a
		// fixed count, so a call with any other number of arguments throws.
		if (allowedParams >= 0 && allowedParams != nargs)
		{
			String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function,
					"" + allowedParams);
			throw new IllegalArgumentException(msg);
		}

		String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
		Service service = ScriptExtensionUtils.getService(context, msg);

		DataBinder binder = service.getBinder();

		// UserData must be cached in the context or the call fails before any function body runs.
		UserData userData = (UserData) context.getCachedObject("UserData");
		if (userData == null)
		{
			msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, function);
			throw new ServiceException(msg);
		}

		String sArg1 = null;
		String sArg2 = null;
	
		//if arguments passed
		if( nargs > 0 )
		{
			// get string argument
			if( config[2] == 0 )
				sArg1 = ScriptUtils.getDisplayString( args[0], context );
		}
		if( nargs > 1 )
		{
			// get string argument
			if( config[3] == 0 )
				sArg2 = ScriptUtils.getDisplayString( args[1], context );
		}

		boolean bResult = false;
		int iResult = 0;
		double dResult = 0;
		Object oResult = null;

		// Inside a case, a failed check breaks out of the whole switch and skips the oResult
		// assignment, so only the trace log shows why nothing was added.
		switch (config[0])
		{
		case 0:
			try
			{
				String strRsetDest = sArg1;
				if( strRsetDest == null || strRsetDest.length() <= 0 )
				{
					Report.trace( null, "'" + strRsetDest + "' is not a valid destination resultset table name." , null);
					break;
				}

				// formName comes from the request binder, not from a script argument, so the page
				// must supply it.
				String formName = binder.get("formName");
				if( formName == null || formName.length() <= 0 )
				{
					Report.trace( null, "'" + formName + "' is not a valid form name." , null);
					break;
				}
				DataBinder db = new DataBinder();
				db.putLocal( "dFormName", formName );

				// The query runs only when the context is itself a Service; otherwise no result
				// set is added and no error is reported.
				if( context instanceof Service )
				{
					Workspace ws = ((Service)context).getWorkspace();
					// Fetches the QuieFormFields rows through CacheHandler with dFormName as the
					// parameter and stores them under the caller's name, replacing any result set
					// already there.
					ResultSet rsetOut = CacheHandler.getCachedQueryResultSetEx( "QuieFormFields", db, ws );
					if( rsetOut != null )
						binder.addResultSet( strRsetDest, rsetOut );
				}
			}
			catch(Exception e)
			{
				// Exceptions are only traced, so the script carries on and the function still
				// returns an empty string.
				Report.trace( null, "'uieGetFormTemplateFieldsRset' " + e.getMessage(), null);
			}

			oResult = "";
			break;
			
		case 1:

			try
			{
				String strFieldName = sArg1;
				String strRsetDest = sArg2;

				if( strFieldName == null || strFieldName.length() <= 0 )
				{
					Report.trace( null, "'" + strFieldName + "' is not a valid field name." , null);
					break;
				}
				
				if( strRsetDest == null || strRsetDest.length() <= 0 )
				{
					Report.trace( null, "'" + strRsetDest + "' is not a valid destination resultset table name." , null);
					break;
				}

				String formName = binder.get("formName");
				if( formName == null || formName.length() <= 0 )
				{
					Report.trace( null, "'" + formName + "' is not a valid form name." , null);
					break;
				}

				DataBinder db = new DataBinder();
				db.putLocal( "dFormName", formName );
				// Same lookup as the fields function, narrowed to one field by also passing
				// dFormField to QuieFieldsValues.
				db.putLocal( "dFormField", strFieldName );

				if( context instanceof Service )
				{
					Workspace ws = ((Service)context).getWorkspace();
					ResultSet rsetOut = CacheHandler.getCachedQueryResultSetEx( "QuieFieldsValues", db, ws );
					if( rsetOut != null )
						binder.addResultSet( strRsetDest, rsetOut );
				}
			}
			catch(Exception e)
			{
				Report.trace( null, "'uieGetFormTemplateFieldValuesRset' " + e.getMessage(), null);
			}
			oResult = "";
			break;

		case 2:
			try
			{
				String strResultSet = sArg1;
				String strSelectionCriteria = sArg2;

				// Only a null criteria is rejected; an empty string passes and yields a filter
				// that keeps just the rows with an empty criteria value.
				if( strSelectionCriteria == null )
				{
					Report.trace( null, "'uieFilterFieldValuesWithCriteria': requires a selection criteria" , null);
					break;
				}

				if( strResultSet == null || strResultSet.length() <= 0 )
				{
					Report.trace( null, "'uieFilterFieldValuesWithCriteria': requires a valid result set" , null);
					break;
				}

				ResultSet inputRset = binder.getResultSet( strResultSet );
				if( inputRset == null )
				{
					Report.trace( null, "'uieFilterFieldValuesWithCriteria': null result set" , null);
					break;
				}

				/* nothing to filter in an empty result set */
				if( inputRset.isEmpty() )
					break;

				/* fill the hashtable with selection criteria */
				Properties tblSelectionCriteria = new Properties();
				// With this empty key, rows whose dCriteriaValue is empty always pass the filter,
				// whatever the criteria list holds.
				tblSelectionCriteria.put( "", "" );
				// Splits the criteria on commas; each non-null entry becomes a key, so duplicates
				// collapse into one.
				Vector vSelectedFieldList = StringUtils.parseArrayEx( strSelectionCriteria, ',', '^', true  );
				int size = vSelectedFieldList.size();
				for( int i=0; i<size; ++i )
				{
					String currentString = (String)vSelectedFieldList.elementAt(i);
					if( currentString != null )
						tblSelectionCriteria.put( currentString, currentString );
				}

				/* filter function: keep rows whose criteria value is in the selection */
				ResultSetFilter filter = new ResultSetFilter()
				{
					public int checkRow( String val, int curNumRows, Vector row )
					{
						int result = 0;
						
						// Membership is an exact, case-sensitive match on the row's
						// dCriteriaValue; 1 keeps the row and 0 drops it.
						if( tblSelectionCriteria.containsKey( val ) )
							result = 1;
						
						return result;
					}
				};
				
				/* filter the fields of interest */
				DataResultSet rset = new DataResultSet();
				// With criteria "A,B" and rows whose dCriteriaValue is A, C and empty, the copy
				// holds the A row and the empty row.
				rset.copyFiltered( inputRset, "dCriteriaValue", filter );

				/* set the result object back */
				binder.addResultSet( strResultSet, rset );
			}
			catch(Exception e)
			{
				Report.trace( null, "'uieGetFormTemplateFieldValuesRset' " + e.getMessage(), null);
			}
			oResult = "";
			break;


		default:
			return false;
		}

		// Every case sets only oResult, so the boolean, integer and double results passed here
		// stay at their defaults.
		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult,
				oResult);
		return true;
	}

	public boolean evaluateValue(ScriptInfo info, boolean[] bVal, String[] sVal,
			ExecutionContext context, boolean isConditional) throws ServiceException
	{
		int[] config = (int[]) info.m_entry;
		String key = info.m_key;

		// Outside a Service, a variable whose config[1] is 1 evaluates to false and an empty
		// string instead of throwing.
		if (!(context instanceof Service))
		{
			if (config[1] == 1)
			{
				bVal[0] = false;
				sVal[0] = "";
				return true;
			}

			throw new ServiceException("Script variable " + key
					+ " must have be evaluated in context of a Service object.");
		}

		UserData userData = (UserData) context.getCachedObject("UserData");
		if (userData == null)
			throw new ServiceException("Script variable " + key
					+ " must have user data context.");

		boolean bResult = false;

		String sResult = null;

		switch (config[0])
		{
		}

		// With config[1] of 0 the string result is used, counting as true in a conditional when
		// non-empty; otherwise the boolean is used, shown as "1" or "0".
		if (config[1] == 0)
			if( isConditional )
				bVal[0] = (sResult != null && sResult.length() > 0);
			else
				sVal[0] = sResult;
		else
			if( isConditional )
				bVal[0] = bResult;
			else
				sVal[0] = bResult ? "1" : "0";
		return true;
	}

	public static Object idcVersionInfo(Object arg)
	{
		// Returns release metadata as a comma-separated key=value string.
		String releaseRevision = "$Rev$";
		String releaseInfo = "dev";
		return "releaseInfo=" + releaseInfo +
		",releaseRevision=" + releaseRevision;
	}
}
