/*
 * Adds Idoc script functions about external sources. evaluateFunction looks up a function's row in
 * the definition table, checks the argument count, and requires a Service context with cached
 * UserData. It then converts declared string arguments, runs the case for the function id and
 * writes the result into the last slot of args. Most functions read the shared ExternalSource
 * table filtered to rows whose isActive is "1". makeFieldsUnique is a separate static helper that
 * moves repeated field names to the end of a result set.
 */
package lorladex;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

public class ErmScriptExtensions extends ScriptExtensionsAdaptor
{
    public ErmScriptExtensions()
    {
	    	m_variableTable = new String [] {};
	        m_variableDefinitionTable = new int [][] {};

		    // Position in this array matches the function id in the first column of the definition
		    // table below.
		    m_functionTable = new String [] { 	"ermNumberOfActiveSource",
		    									"isExternalSourceActive",
		    									"getOnlyActiveSource",
		    									"loadExternalLogDirMapRS",
		    									"getOnlyActiveSourceDisplayName",
		    									"loadExtraExternalFormFields",
		    									"getFormattedPercentage",
		    									"ermIsInteger"
		    								};

		    // {function id, number of args, arg types..., return type}
		    m_functionDefinitionTable = new int [][] {
		    							 {0, 0, -1, -1, 2},
		    							 {1, 1, 0, -1, 1},
		     							 {2, 0, -1, -1, 0},
		     							 {3, 1, 0, -1, -1},
		     							 {4, 0, -1, -1, 0},
		     							 {5, 1, 0, -1, 1},
		     							 {6, 4, 0, 0, 0, 0, 0},
		     							 {7, 1, 0, -1, 1}
		    	   						};
    }

    public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
			throws ServiceException
    {
    	int[] config = (int[])info.m_entry;
    	String function = info.m_key;
    	// args has one extra slot at the end that receives the return value, so the real argument
    	// count is one less than its length.
    	int nargs = args.length-1;
    	int allowedParams = config[1];
    	//bounds check input params
    	if (allowedParams >= 0 && allowedParams != nargs) {
    		String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
    			null, function, "" + allowedParams);
    		throw new IllegalArgumentException(msg);
    	}

    	String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null,
    		function, "Service");
    	Service service = ScriptExtensionUtils.getService(context, msg);

    	//get necessary objects
    	DataBinder binder = service.getBinder();
    	UserData userData = (UserData)context.getCachedObject("UserData");
    	// No entry in this table has id 13 or 14, so every function here requires UserData.
    	if (userData == null 
    		&& config[0] != 13
    		&& config[0] != 14)
    	{
    		msg = LocaleUtils.encodeMessage("csUserDataNotAvailable",
    			null, function);
    		throw new ServiceException(msg);
    	}

    	//convert all function arguments as string 
    	String sArg1 = null;
    	String sArg2 = null;
    	String sArg3 =null;
    	String sArg4 =null;
    	// Only arguments declared as type 0 are converted; for example ermIsInteger("12") gives
    	// sArg1 "12".
    	if(nargs > 0 && config[2] == 0)
    		sArg1 = ScriptUtils.getDisplayString(args[0], context);
    	if(nargs > 1 && config[3] == 0)
    		sArg2 = ScriptUtils.getDisplayString(args[1], context);
    	if(nargs > 2 && config[4] == 0)
    		sArg3 = ScriptUtils.getDisplayString(args[2], context);
    	if(nargs > 3 && config[5] == 0)
    		sArg4 = ScriptUtils.getDisplayString(args[3], context);

    	//function results
    	boolean bResult = false;
    	int iResult = 0;
    	double dResult = 0.0;
    	Object oResult = null; // String

    	//iterate through functions and apply to object
    	switch(config[0])
    	{
    		// copyFieldInfo gives the copy the same columns, and copySimpleFiltered keeps only
    		// rows whose isActive is "1"; the row count is the number of active sources.
    		case 0:
    			DataResultSet drset = SharedObjects.getTable("ExternalSource");
    			DataResultSet activeSourceDrset = new DataResultSet();
    	    	activeSourceDrset.copyFieldInfo(drset);
    	    	activeSourceDrset.copySimpleFiltered(drset, "isActive", "1");
    			iResult = activeSourceDrset.getNumRows();
 	        	break;
    		case 1:
    			String sourceName = sArg1;
		        bResult = false;
		        drset = SharedObjects.getTable("ExternalSource");
    		    	activeSourceDrset = new DataResultSet();
    	    	activeSourceDrset.copyFieldInfo(drset);
    	    	activeSourceDrset.copySimpleFiltered(drset, "isActive", "1");
    	    	Vector row = null;
    	    	int indexOfSourceName = -1;
    	    	try
    	    	{
    	    		// The index comes from the full table but is used on the filtered copy, which
    	    		// has the same columns because its field info was copied.
    	    		indexOfSourceName = ResultSetUtils.getIndexMustExist(drset, "sourceName");
    	    	}
    	    	catch (DataException e)
    	    	{
    	    		Report.trace(null, "sourceName column missing for result set ExternalSource", null);
    	    		// Leaving here returns false for the missing column instead of throwing.
    	    		break;
    	    	}
    	    	if(indexOfSourceName != -1)
    	    		row = activeSourceDrset.findRow(indexOfSourceName, sourceName);
    	    	// True only when an active source has exactly the given name.
    	    	if(row != null) bResult = true;
    			break;
    		case 2:
	        	drset = SharedObjects.getTable("ExternalSource");
		    		activeSourceDrset = new DataResultSet();
			    	activeSourceDrset.copyFieldInfo(drset);
		    		activeSourceDrset.copySimpleFiltered(drset, "isActive", "1");
	        	// Reads sourceName from the filtered set's current row, so with several active
	        	// sources only one name is returned.
	        	oResult = ResultSetUtils.getValue(activeSourceDrset, "sourceName");
    			break;
    		case 3:
    	        String resultSetName = sArg1;
    	        drset = SharedObjects.getTable("ExternalLogDirectoryMap");
    	        // Exposes the shared log directory map to the page under the name the script
    	        // passes in.
    	        binder.addResultSet(resultSetName, drset);
				break;
    		case 4:
    			drset = SharedObjects.getTable("ExternalSource");
    			activeSourceDrset = new DataResultSet();
    	    	activeSourceDrset.copyFieldInfo(drset);
    	    	activeSourceDrset.copySimpleFiltered(drset, "isActive", "1");
                // Same lookup as getOnlyActiveSource, but returns the display name instead of the
                // internal name.
                oResult = ResultSetUtils.getValue(activeSourceDrset, "sourceDisplayName");
			    break;
    		case 5:
	        	String fieldSetName = sArg1;
	        	drset = SharedObjects.getTable("CpdExtraExternalFormFields");
	            // Always reports true once the extra form fields table has been added under the
	            // given name.
	            binder.addResultSet(fieldSetName, drset);
	    		bResult = true;
    			break;
    		case 6:
    			 // Example: getFormattedPercentage("1","3","2","%") gives 1/3*100 = 33.333...,
    			 // formatted with "#.##" as "33.33", then "33.33%". With "0" places the pattern is
    			 // "#" and the result is "33%".
    			 String firstValue = sArg1;
    			 String secondValue = sArg2;
    			 String decimalPlaces = sArg3;
    			 String formatSymbol = sArg4;
    			 double firstVal = 0.0;
    			 double secondVal = 0.0;
    			 int numDecimalPlaces = 0;
    			 String formattedNumber = "";
    				
    			 try 
    			 {
    				 firstVal = NumberUtils.parseDouble(sArg1, 0.0);
	    			 secondVal = NumberUtils.parseDouble(sArg2, 0.0);
	    			 try 
	    			 {
	    				 numDecimalPlaces = NumberUtils.parseInteger(sArg3, 0);
	    			 }
	    			 catch(Exception e)
	    			 {
	    				 // Three places are used only if parsing throws; unparsable text otherwise
	    				 // falls back to the default of 0.
	    				 numDecimalPlaces = 3;
	    			 }
	    				
	    			 // A negative count throws here and is caught below, leaving the empty result.
	    			 char[] decimalFormatChars = new char[numDecimalPlaces];
	    			 Arrays.fill(decimalFormatChars, '#');
	
	    			 String decimalFormatStr = "#";
	    			 if(numDecimalPlaces > 0)
	    				 decimalFormatStr += "." + new String(decimalFormatChars);
	    				
	    			 DecimalFormat decimalFormat = new DecimalFormat(decimalFormatStr);
	    				
	    			 // A zero divisor leaves the result as an empty string rather than dividing.
	    			 if ( secondVal != 0 )
	    			 {
	    				 double result = ( firstVal / secondVal ) * 100.0;
	    				 formattedNumber = decimalFormat.format(result);
	    				 formattedNumber = formattedNumber + formatSymbol;
	    			 }
    			 }
    			 catch(Exception e) {}
    			 oResult = formattedNumber;
    			 break;
    		case 7: 
   			 String value = sArg1;
   			 bResult = NumberUtils.isInteger(value);
   			 break;
    		// Returning false tells the script engine this extension does not handle the function.
    		default: return false;
    	}
    	// config[4] selects which of the four result variables becomes the returned object.
    	args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4],
    			bResult, iResult, dResult, oResult);
	    return true;
    }
	
	public boolean evaluateValue(ScriptInfo info, boolean[] bVal,
		String[] sVal, ExecutionContext context, boolean isConditional)
		throws ServiceException
	{
		int[] config = (int[])info.m_entry;
		String key = info.m_key;

		//check service
		if (!(context instanceof Service)) {
			if (config[1] == 1) {
				bVal[0] = false;
				sVal[0] = "";
				return true;
			}
			throw new ServiceException("Script variable " + key + " must " +
				"have be evaluated in context of a Service object.");
		}

		//get necessary objects
		UserData userData = (UserData)context.getCachedObject("UserData");
		if (userData == null) {
			throw new ServiceException("Script variable " + key + " must have "+
				"user data context.");
		}

		//string return value
		boolean bResult = false;
		String sResult = null;
        
		//process variables
		int i = config[0];
		// sResult and bResult are never assigned, so type 0 variables give an empty result and
		// others give false or "0".
		if (config[1] == 0) {
			if (isConditional)
				bVal[0] = (sResult != null) && (sResult.length() > 0);
			else
				sVal[0] = sResult;
		} else {
			if (isConditional)
				bVal[0] = bResult;
			else
				sVal[0] = (bResult) ? "1" : "0";
		}
		return true;
	}
	
	/**
	 * Scans the fields in order and records the name and FieldInfo of every repeated occurrence
	 * after the first. It then removes fields by those names and appends the saved infos. For
	 * example, fields A, B, A record one A, which ends up after B. A null set is ignored.
	 */
	public static void makeFieldsUnique(DataResultSet rset) {
		if(rset == null) return;
		
		int numFields = rset.getNumFields();
		Properties tblFieldNames = new Properties();
		Vector duplicateFieldInfos = new Vector();
		Vector duplicateFields = new Vector();
		
		for(int i=0; i < numFields; ++i)
		{
			String tempString = rset.getFieldName(i);
			if(!tblFieldNames.containsKey(tempString))
			{
				tblFieldNames.setProperty(tempString, tempString);
			}
			else
			{
				duplicateFields.add(tempString);
				FieldInfo info = new FieldInfo();
				rset.getIndexFieldInfo(i, info);
				duplicateFieldInfos.add(info);
			}
		}
		
		if(duplicateFields.size() > 0)
		{
			rset.removeFields(StringUtils.convertListToArray(duplicateFields));
			rset.appendFields(duplicateFieldInfos);
		}
	}
    public static Object idcVersionInfo(Object arg){
		return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
	}
};
