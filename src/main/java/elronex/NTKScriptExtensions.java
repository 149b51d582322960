/*
 * Registers script functions for need-to-know security and evaluates them when a script calls one.
 * The constructor pairs each name in m_functionTable with a row in m_functionDefinitionTable.
 * evaluateFunction switches on the row's first entry, must run inside a Service, and writes the
 * result into the last slot of args using the row's return type. The functions read shared state
 * from the context cache, such as DisclosureData, NTKConfigData, desiredPrivilege and ScriptData.
 * Some also change it, notably desiredPrivilege while a security script runs and
 * NTK:computeWhereClause before securityCheck calls checkAccess.
 */
package elronex;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Define the ScriptExtensions class specific to the NTK feature.
 */

public class NTKScriptExtensions extends ScriptExtensionsAdaptor
{
    /**
     * Each constant is both the index of its name in m_functionTable and the first entry of its
     * definition row, and evaluateFunction switches on that entry, so all three must stay aligned
     * when a function is added.
     */
    private final static int kIsDisclosureQuery              =  0;
    private final static int kIncludeNTKReadSecurityScript   =  1;
    private final static int kIncludeNTKWriteSecurityScript  =  2;
    private final static int kIncludeNTKDeleteSecurityScript =  3;
    private final static int kIsStrIntersect                 =  4;
    private final static int kAllStrIntersect                =  5;
    private final static int kGetDisclosureField             =  6;
    private final static int kSecurityCheck                  =  7;
    private final static int kgetVersionNumber               =  8;
    private final static int kisSecurityGroupInfoOnly        =  9;
    private final static int kloadDisclosureInfo         =  10;

    public NTKScriptExtensions()
    {
        m_functionTable = new String[] {
            "isDisclosureQuery",
            "includeNTKReadSecurityScript",
            "includeNTKWriteSecurityScript",
            "includeNTKDeleteSecurityScript",
            "isStrIntersect",
            "allStrIntersect",
            "getDisclosureField",
            "securityCheck",
            "getVersionNumber",
            "isSecurityGroupInfoOnly",
            "loadDisclosureInfo",
        };
        //last column is the return type: 1 boolean, 0 string, -1 void
        m_functionDefinitionTable = new int[][] {
            { kIsDisclosureQuery,		    0, -1, -1, 1, },
            { kIncludeNTKReadSecurityScript,	    0, -1, -1, -1, },
            { kIncludeNTKWriteSecurityScript,	    0, -1, -1, -1, },
            { kIncludeNTKDeleteSecurityScript,	    0, -1, -1, -1, },
            { kIsStrIntersect,			    3, 0, 0,    1, },
            { kAllStrIntersect,                     3, 0, 0,    1, },
	    { kGetDisclosureField,		    0, -1, -1,  0, },
	    { kSecurityCheck,			    1, 0, -1,   1, },
	    { kgetVersionNumber,		    0, -1, -1,  0, },
	    { kisSecurityGroupInfoOnly,	    	    0, -1, -1,  1, },
	    { kloadDisclosureInfo,		    0, -1, -1,  -1, },

        };
    }

    public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext cxt)
        throws ServiceException
    {
        // info.m_entry is the definition row for the called function; config[0] picks the case and
        // config[4] the return type.
        int[] config = (int[])info.m_entry;
        String function = info.m_key;
        // The last element of args is reserved for the return value, so nargs counts only real
        // arguments; isStrIntersect("a","b") arrives with three slots and nargs 2.
        int nargs = args.length - 1;

        boolean bResult = false;
        int iResult = 0;
        double dResult = 0.0D;
        Object oResult = null;

        // Every function needs a Service, even those that don't use the binder; the encoded
        // message naming the function is handed to getService for the case where the context is
        // not one.
        String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
        Service service = ScriptExtensionUtils.getService(cxt, msg);
        DataBinder binder = service.getBinder();

        switch (config[0])
        {

        //Evaluates the disclosure field of the disclosure data as a script
        //(for search result filtering)
        case kIsDisclosureQuery:
            // Both objects come from the context cache; the answer is false when either is missing
            // or no disclosure field is configured.
            DataBinder disclosureData = (DataBinder)cxt.getCachedObject("DisclosureData");
            NTKConfigData configData = (NTKConfigData)cxt.getCachedObject("NTKConfigData");
            
            if((disclosureData == null) || 
               (configData == null) ||
               (configData.m_disclosureField == null)  || 
               (configData.m_disclosureField.trim().equals(""))) 
            {
               bResult = false;
            }
            else
            {
               String disclosureField = configData.m_disclosureField;
               boolean isTrueIfEmpty = false;

               // The optional argument, a number or a string, says what to return when the
               // document has no disclosure value; with no argument or another type it is false.
               if (nargs >= 1)
               {
                  String arg = null;
                  if (args[0] instanceof Long)
                  {
                     Long argInt = (Long) args[0];
                     arg = argInt.toString();
                  }
                  else if (args[0] instanceof String)
                  {
                     arg = (String) args[0];
                  }

                  if (arg != null)
                     isTrueIfEmpty = StringUtils.convertToBool(arg, false);
               }

               // A missing field gives null here, which is treated the same as an empty value.
               String disclosureValue = disclosureData.getAllowMissing(disclosureField);
               if ((disclosureValue == null) 
                  || (disclosureValue.equals("")))
                  bResult = isTrueIfEmpty;
               else
               {
                  // A bare expression is wrapped so it evaluates as script, for example x == 1
                  // becomes <$x == 1$>.
                  if (!disclosureValue.startsWith("<$"))
                     disclosureValue = "<$" + disclosureValue + "$>";

                  String resultStr = null;
                  // The script sees the disclosure binder's values, not the service binder's.
                  PageMerger pageMerger = new PageMerger(disclosureData, cxt);
                  try
                  {
                     resultStr = pageMerger.evaluateScript(disclosureValue);
                  }
                  catch (Exception e)
                  {
                     // The detailed error goes only to the log; callers see a fixed message.
                     String errorMsg = LocaleResources.localizeMessage(e.getMessage(), cxt);
                     SystemUtils.info(errorMsg);
                     throw new ServiceException("The NTK security script is invalid.");
                  }

                  // Output that doesn't convert to true, including empty output, counts as false.
                  bResult = StringUtils.convertToBool(resultStr, false);
               }
            }

            break;



        case kIncludeNTKReadSecurityScript:
        case kIncludeNTKWriteSecurityScript:
        case kIncludeNTKDeleteSecurityScript: 
            // Nothing is evaluated when the disclosure data or config is not cached.
            disclosureData = (DataBinder)cxt.getCachedObject("DisclosureData");
            configData = (NTKConfigData)cxt.getCachedObject("NTKConfigData");

            if(disclosureData == null || configData == null)
            {
            	break;
            }
            
            String securityScript = null;
            String accessLevel = null;
            int desiredPriv = -1;
            
            if(config[0] == kIncludeNTKReadSecurityScript)
            {
            	securityScript = configData.m_readSecurityScript;
            	accessLevel = "read";
            	desiredPriv = 1;
            }
            else if(config[0] == kIncludeNTKWriteSecurityScript)
            {
            	securityScript = configData.m_writeSecurityScript;
            	accessLevel = "write";
            	desiredPriv = 2;
            }
            else if(config[0] == kIncludeNTKDeleteSecurityScript)
            {
            	securityScript = configData.m_deleteSecurityScript;
            	accessLevel = "delete";
            	desiredPriv = 4;
            }

            //we keep and revert desiredPrivilege just incase
            //the securityScript calls the need-to-know unit
            Integer oldDesiredPriv = null;
            Object tempObj = cxt.getCachedObject("desiredPrivilege");
            if(tempObj != null && tempObj instanceof Integer)
            {
                oldDesiredPriv = (Integer)tempObj;
            }
            // The level is set before the script runs so a nested check inside the script sees
            // read 1, write 2 or delete 4.
            cxt.setCachedObject("desiredPrivilege",new Integer(desiredPriv));

            // With an empty configured script, desiredPrivilege stays at the level just set, since
            // the revert below runs only after a script is evaluated.
            if(securityScript != null && !securityScript.equals(""))
            {
                String resultStr = null;
                PageMerger pageMerger = new PageMerger(disclosureData, cxt);
                try
                {
                    //keep track of the security scripts we are evaluating so
                    //that they don't evaluate each other as it will cause an infinite loop
                    String accessLevelFlag = "isEvalScript:" + accessLevel;
                    // The flag lives in the disclosure binder's local data while the script runs;
                    // finding it already set means this level's script included itself, directly
                    // or through another script.
                    boolean isFlag = StringUtils.convertToBool(disclosureData.getLocal(accessLevelFlag), false);
                    if(isFlag)
                    {
                        String errorMsg = "Cannot include security script in itself.(" + accessLevel + ")";
                        SystemUtils.info(errorMsg);
                     	throw new ServiceException(errorMsg);
                    }
                    disclosureData.putLocal(accessLevelFlag, "1");                    
                    resultStr = pageMerger.evaluateScript(securityScript);
                    disclosureData.removeLocal(accessLevelFlag); 
                }
                catch (Exception e)
                {
                    String errorMsg = LocaleResources.localizeMessage(e.getMessage(), cxt);
                    SystemUtils.info(errorMsg);
                    throw new ServiceException("The NTK security script is invalid.");
                }

               //revert the desired privilege to what it was before 
               if(oldDesiredPriv != null)
               {
            	   cxt.setCachedObject("desiredPrivilege",oldDesiredPriv);
               }
               else
               {
            	   // With no earlier Integer the entry becomes an empty string, which the
            	   // instanceof checks in this case and in addRole treat as unset.
            	   cxt.setCachedObject("desiredPrivilege","");
               }
               oResult = ""; //wipe away other characters that may have been appended
            }

            break;

        //Both compare two comma-separated lists (case-insensitive).
        //isStrIntersect is true if any value of the second list is in the first,
        //allStrIntersect is true if all values of the second list are in the first.
	case kIsStrIntersect:
	case kAllStrIntersect:
            String str1 = null;
            String str2 = null;

            // Fewer than two arguments is raised as IllegalArgumentException rather than
            // ServiceException.
            if (nargs < 2)
            {
                throw new IllegalArgumentException("Function '" + function + " requires 2 arguements.");
            }

            str1 = (String)args[0];
            str2 = (String)args[1];
            // Null arguments become empty lists, and lowering both sides makes the comparison
            // case-insensitive.
            str1 = trimString(str1);
            str2 = trimString(str2);

            str1 = str1.toLowerCase();
            str2 = str2.toLowerCase();

            // check if we should return true if str2 is empty
            boolean useIntersectDefault = false;

            // The third argument switches on the defaults below. A number or string converts to a
            // boolean, and any other type converts to true.
            if (nargs >= 3)
            {
                String temp = null;
                if (args[2] instanceof String)
                {
                    temp = (String) args[2];
                }
                else if (args[2] instanceof Long)
                {
                    Long tempLong = (Long)args[2];
                    temp = tempLong.toString();
                }

                useIntersectDefault = StringUtils.convertToBool(temp, true);
            }
	
	    if (useIntersectDefault)
	    {
		    // With defaults on, an empty second list matches.
		    if (str2.equals(""))
		    {
                bResult = true;
                break;
		    }
			
		    // The IntersectDefault environment value works as a wildcard: if either whole list
		    // equals it, ignoring case, the result is true without comparing members.
		    String intersectDefault = SharedObjects.getEnvironmentValue("IntersectDefault");
		    if (intersectDefault != null && !intersectDefault.equals(""))					
		    {	
		        if (str1.equalsIgnoreCase(intersectDefault) || str2.equalsIgnoreCase(intersectDefault))
			    {
			        bResult = true;
                    break;
			    }
		    }
	    }
			

            // Without defaults, or when none applied, an empty list on either side never matches.
            if (str1.equals("") || str2.equals(""))
            {
                bResult = false;
                break;
            }

	    boolean isMatchAll = (config[0] == kAllStrIntersect);
            // Lists become key sets, so duplicates and empty entries drop out and order does not
            // matter.
            Properties prop1 = getStringProps(str1);
            Properties prop2 = getStringProps(str2);

            boolean isFound = false;
            Enumeration en = prop2.keys();
            // Any-mode stops at the first member of the second list found in the first, and
            // all-mode stops at the first missing one, so isFound holds the answer either way.
            // With "a,b,c" and "b,d", isStrIntersect gives true and allStrIntersect false.
            while (en.hasMoreElements())
            {
		isFound = false;
                String value2 = (String)en.nextElement();

                if (prop1.getProperty(value2) != null)
                {
                    isFound = true;
                }

		if ((isFound && !isMatchAll) || (!isFound && isMatchAll))
		{
			break;
		}
            }

            bResult = isFound;

            break;
	
        case kGetDisclosureField:
            // Reads the configuration through NTKConfigDataUtils rather than the cached
            // NTKConfigData, so it works before disclosure data is loaded.
            configData = NTKConfigDataUtils.getConfigData();
            if(configData.m_disclosureField == null)
            {
               oResult = "";
            }
            else
            {
               oResult = configData.m_disclosureField;
            }
            break;
		
	
        //Performs an idoc-script security check to the current document.
        //Parameter: accessLevel => string/integer
        //Returns boolean value
        case kSecurityCheck:
        {
            // Read (1) is the default level; a string argument must be a plain integer, or
            // parseInt throws NumberFormatException.
            int accessLevelInt = 1;
            
            //get accessLevel
            if(nargs >= 1)
            {
                Object arg = args[0];
                if(arg instanceof Long)
                {
                    Long longArg = (Long)arg;
                    accessLevelInt = longArg.intValue();
                }
                else if(arg instanceof String)
                {
                    String strArg = (String)arg;
                    accessLevelInt = Integer.parseInt(strArg);
                }
            }

            // The temporary set lives in the ScriptData binder. Copying it into the service binder
            // and naming it in SecurityProfileResultSet lets checkAccess use it as the security
            // profile.
            DataBinder scriptData = (DataBinder)service.getCachedObject("ScriptData");
            //copy the temporary SecurityProfileResultSet from scriptData
            //so we can continue using it
            if(scriptData != null)
            {
                DataResultSet drset = (DataResultSet)scriptData.getResultSet("__TempSecuritySet");
                if(drset != null)
                {
                    binder.addResultSet("__TempSecuritySet",drset);
                }
            }
            
            binder.putLocal("SecurityProfileResultSet","__TempSecuritySet");
            
            try
            {
                //don't compute the where clause based on the security
                cxt.setCachedObject("NTK:computeWhereClause",new Boolean(false));
                // Clearing NTK:computeWhereClause first makes NTKHitListRoles.determinePrivileges
                // return early, so the check uses the user's own privilege rather than one widened
                // by the hit list role.
                bResult = service.checkAccess(binder,accessLevelInt);
            }
            catch(DataException e) 
            { 
                throw new ServiceException(e);
            }
            
            //remove the temporary result set
            binder.removeResultSet("__TempSecuritySet");
            break;
        }

        //tell what major version this is
        case kgetVersionNumber:
           String versionStr = SystemUtils.getProductVersion();
           // Only the first character of the product version string is returned, for example 7 for
           // a version beginning 7.5.
           oResult = versionStr.substring(0,1);
           break;

        //indicates if security mode is to run based on Security Group object
         case kisSecurityGroupInfoOnly:
           String isInfoOnlyStr = (String)service.getCachedObject("isSecurityGroupInfoOnly");
           // A missing entry converts to false.
           bResult = StringUtils.convertToBool(isInfoOnlyStr, false);
           break;
         
         //run getDisclosureInfo to load the disclosure information
         case kloadDisclosureInfo:
             try
             {
                 // Runs the service's getDisclosureInfo method by name; its DataException is
                 // rewrapped because evaluateFunction may only throw ServiceException.
                 service.doCode("getDisclosureInfo");
             }
             catch(DataException e)
             {
                 throw new ServiceException(e);
             }
             break;
             
        default:
            // Returning false without setting a result tells the caller this extension did not
            // handle the function.
            return false;
        }

        // Only the result variable matching config[4] matters; no case sets iResult or dResult, so
        // they stay zero.
        args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);
        return true;
    }

    public String trimString(String str)
    {
        // A null list is treated as empty.
        if (str == null)
        {
            str = "";
        }
        else
        {
            str = str.trim();
        }

        return str;
    }

    public Properties getStringProps(String str)
    {
        Properties props = new Properties();

        // Splits on commas with ^ as the escape character, so a ^-escaped comma stays inside a
        // value; each key maps to itself, giving a set.
        Vector list = StringUtils.parseArrayEx(str, ',', '^', true);

        int size = list.size();
        for (int i = 0; i < size; i++)
        {
            String value = (String)list.elementAt(i);

            if (!value.equals(""))
            {
                props.put(value, value);
            }
        }

        return props;
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 78134 $";
    }
}
