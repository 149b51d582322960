/*
 * Exposes five functions to the server's script engine: checks on the meridian symbols of the
 * system or user date format, a result set of those symbols, the current time shifted by signed
 * offsets, and XML escaping. The constructor pairs each name in m_functionTable with the
 * definition row at the same index. evaluateFunction reads that row to check the argument count,
 * convert arguments to strings and pick the case to run, then writes the result into the last slot
 * of args.
 */
package commonutils.util;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CUCommonScriptExtensions extends ScriptExtensionsAdaptor {
	public CUCommonScriptExtensions() {
		// The name at position i is matched to definition row i, so a new function must be
		// appended to both arrays together.
		m_functionTable = (new String[] { "cuIsTwentyFourHourLocale",
											"cuLoadDateTimeMeridianSet",
											"cuIsPrependMeridian", "cuGetDateFromCurrent", "cuSafeXml" });

		// In each row, value 0 selects the switch case, value 1 is the minimum argument count,
		// values from index 2 on mark which arguments are fetched as display strings (0 means
		// fetch), and index 4 is also passed to computeReturnObject.
		m_functionDefinitionTable = (new int[][] {
				new int[] { 0, 1, 0, -1, 1 },
				new int[] { 1, 1, 0, -1, 1 },
				new int[] { 2, 1, 0, -1, 1 },
				new int[] { 3, 6, 0, 0, 0, 0, 0, 0, 0, 1 },
				new int[] { 4, 1, 0, -1, 0 } });
	}

	/**
	 * Execute the custom function. This callback will be called only after
	 * determining that the function was successfully registered. Methods like
	 * getBinder() are part of ScriptExtensionUtils.
	 */
	@Override
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext cxt) throws ServiceException {
		int[] config = (int[])info.m_entry;
		String function = info.m_key;
		DataBinder binder = ScriptExtensionUtils.getBinder(cxt);
		PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(cxt);
		// Returning false instead of throwing tells the script engine that this extension did not
		// handle the call.
		if (config == null || binder == null|| pageMerger == null) {
			return false;
		}
		Service service = null;
		Workspace ws = null;
		if (cxt instanceof Service) {
			service = (Service)cxt;
			ws = service.getWorkspace();
		}

		// The last element of args holds the return value, not an argument; for cuSafeXml("a<b")
		// args has length 2, so nargs is 1 and the escaped text lands in args[1].
		int nargs = args.length - 1;
		int minParams = config[1];
		// check to make sure we have the expected number of
		// non-null arguments for this function
		if (minParams >= 0 && nargs < minParams) {
			String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" + minParams);
			throw new IllegalArgumentException(msg);
		}
		// pre-fetch the string arguments
		String sArg1 = null;
		String sArg2 = null;
		String sArg3 = null;
		String sArg4 = null;
		String sArg5 = null;
		String sArg6 = null;
		// Because the checks are nested, an argument is converted only when every earlier position
		// exists; any position not converted stays null.
		if (nargs > 0) {
			if (config[2] == 0) {
				sArg1 = ScriptUtils.getDisplayString(args[0], cxt);
			}
			if (nargs > 1) {
				if (config[3] == 0) {
					sArg2 = ScriptUtils.getDisplayString(args[1], cxt);
				}
				if (nargs > 2) {
					if (config[4] == 0) {
						sArg3 = ScriptUtils.getDisplayString(args[2], cxt);
					}
					if (nargs > 3) {
						if (config[5] == 0) {
							sArg4 = ScriptUtils.getDisplayString(args[3], cxt);
						}
						if (nargs > 4) {
							if (config[6] == 0) {
								sArg5 = ScriptUtils.getDisplayString(args[4], cxt);
							}
							if (nargs > 5) {
								if (config[7] == 0) {
									sArg6 = ScriptUtils.getDisplayString(args[5], cxt);
								}
							}
						}
					}
				}
			}
		}
		boolean bResult = false;
		int iResult = 0;
		double dResult = 0.0D;
		Object oResult = null;

		// CALL THE CUSTOM FUNCTION!
		switch (config[0]) {
		case 0:
			try {
				// DataException from the helpers is wrapped because this method can only declare
				// ServiceException.
				bResult = cuIsTwentyFourHourLocale(sArg1, cxt);
			} catch(DataException e){
				throw new ServiceException(e);
			}
			break;
		case 1:
			try {
				bResult = cuLoadDateTimeMeridianSet(sArg1, cxt, binder);
			} catch(DataException e){
				throw new ServiceException(e);
			}
			break;
		case 2:
			try {
				bResult = cuIsPrependMeridian(sArg1, cxt);
			} catch(DataException e){
				throw new ServiceException(e);
			}
			break;
		case 3:
			Date curDate = new Date();
			if(nargs < 6){
				if (minParams >= 0 && nargs < minParams) {
					String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" + minParams);
					throw new IllegalArgumentException(msg);
				}
			}
			// Arguments that are missing or were not converted are null here, and each is parsed
			// with 0 as the fallback value.
			int offsetYears = NumberUtils.parseInteger(sArg1, 0);  
			int offsetMonths = NumberUtils.parseInteger(sArg2, 0); 
			int offsetDays = NumberUtils.parseInteger(sArg3, 0); 
			int offsetHours = NumberUtils.parseInteger(sArg4, 0); 
			int offsetMins = NumberUtils.parseInteger(sArg5, 0); 
			int offsetSecs = NumberUtils.parseInteger(sArg6, 0);

			Calendar cal = Calendar.getInstance(); 
			cal.setTime(curDate);
			// Offsets are added from the largest field to the smallest, and Calendar.add clamps
			// the day of month, so from 31 January with offsets 0,1,-1 the month step lands on the
			// last day of February and the day step then moves back one day.
			cal.add(Calendar.YEAR, offsetYears); 
			cal.add(Calendar.MONTH, offsetMonths); 
			cal.add(Calendar.DAY_OF_MONTH, offsetDays); 
			cal.add(Calendar.HOUR_OF_DAY, offsetHours); 
			cal.add(Calendar.MINUTE, offsetMins); 
			cal.add(Calendar.SECOND, offsetSecs);
			
			oResult = cal.getTime();
			break;
		case 4:
			String xmlEncodingMode = binder.getLocal("XmlEncodingMode");
			oResult = CUCommonUtils.encodeXmlEscapeSequenceWithFlags(sArg1, xmlEncodingMode, 2);
			break;
		default:
			return false;
		}
		// computeReturnObject chooses among the four result variables using the definition row's
		// value at index 4; variables a case did not fill keep their defaults.
		args[nargs] = ScriptExtensionUtils.computeReturnObject(
				config[4], bResult, iResult, dResult, oResult);
		return true;
	}

	public static boolean cuLoadDateTimeMeridianSet(String clientOrServer, ExecutionContext cxt, DataBinder binder) throws DataException {
		boolean retValue = false;
		String[] meridianSet = null;
		// The digit forms must match exactly while the words ignore case, so "Server" is accepted
		// but " 0" throws a DataException; a null argument fails in equals.
		if(clientOrServer.equals("0") || clientOrServer.equalsIgnoreCase("server")){
			//server
			meridianSet = LocaleResources.getSystemLocale().m_dateFormat.getMeridianSymbols();
		}else if(clientOrServer.equals("1") || clientOrServer.equalsIgnoreCase("client")){
			//client
			meridianSet = (LocaleResources.getUserDateFormat(cxt)).getMeridianSymbols();
		}else{
			throw new DataException("funtion only takes 0 or 1 or client or server string as parameter");
		}

		// Only exactly two symbols produce the set; any other outcome leaves the binder unchanged
		// and returns false, so a caller can test the result before reading DateTimeMeridianSet.
		if (meridianSet != null && meridianSet.length == 2){
			String[] meridianFields = { "cuMeridianName" };
			DataResultSet meridianResultSet = new DataResultSet(meridianFields);
			
			Vector<String> row = new Vector<String>();
			row.add(meridianSet[0]);
			meridianResultSet.addRow(row);
			
			row = new Vector<String>();
			row.add(meridianSet[1]);
			meridianResultSet.addRow(row);
			binder.addResultSet("DateTimeMeridianSet", meridianResultSet);
			retValue = true;
		} 
		return retValue;
	}
	
	/**
	 * Starts as true, so a date format that yields no symbols, or a count other than two, is
	 * reported as 24-hour.
	 */
	public static boolean cuIsTwentyFourHourLocale(String clientOrServer, ExecutionContext cxt) throws DataException 
	{
		boolean retValue = true;
		String[] meridianSet = null;

		if(clientOrServer.equals("0") || clientOrServer.equalsIgnoreCase("server")){
			//server
			meridianSet = LocaleResources.getSystemLocale().m_dateFormat.getMeridianSymbols();
		}else if(clientOrServer.equals("1") || clientOrServer.equalsIgnoreCase("client")){
			//client
			meridianSet = (LocaleResources.getUserDateFormat(cxt)).getMeridianSymbols();
		}else{
			throw new DataException("funtion only takes 0 or 1 or client or server string as parameter");
		}
		
		if (meridianSet != null && meridianSet.length == 2){
			retValue = false;
		} 
		return retValue;
	}
	
	// Prepended meridians are not supported, so this always returns false
	public static boolean cuIsPrependMeridian(String clientOrServer, ExecutionContext cxt) throws DataException 
	{
		boolean retValue = false;
		
		String[] meridianSet = null;

		// The argument is still checked, so an unknown value throws even though the result never
		// changes.
		if(clientOrServer.equals("0") || clientOrServer.equalsIgnoreCase("server")){
			//server
			meridianSet = LocaleResources.getSystemLocale().m_dateFormat.getMeridianSymbols();
		}else if(clientOrServer.equals("1") || clientOrServer.equalsIgnoreCase("client")){
			//client
			meridianSet = (LocaleResources.getUserDateFormat(cxt)).getMeridianSymbols();
		}else{
			throw new DataException("funtion only takes 0 or 1 or client or server string as parameter");
		}
		

		return retValue;
	}
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
	}
}
