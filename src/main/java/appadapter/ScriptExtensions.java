/*
 * Adds two script functions to the server's script engine. One reports whether the request's local
 * data carries afPage and afGuid, and the other builds a GET_FILE link for the request's dID. The
 * constructor registers each name with a definition row. evaluateFunction checks the argument
 * count, reads the DataBinder cached in the context, dispatches on the row's index and stores the
 * converted result in the last slot of the argument array.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.UserData;

/**
 * ScriptExtensions class for AppAdapter.
 */
public class ScriptExtensions extends ScriptExtensionsAdaptor
{
   /**
    * These indexes must match each function's position in m_functionTable and the first column of
    * its definition row, because dispatch switches on that column.
    */
   private static final int isAppAdapterDoc = 0;
   private static final int getAdapterUrlDocInfo = 1;

   /**
    * Script Extensions Constructor
    */
   public ScriptExtensions()
   {
      m_functionTable = new String[] {
            "isAppAdapterDoc",
            "getAdapterUrlDocInfo",
      };

      /*
       * each entry in the following table 1) is the index used to identify the function
       * in the previous table; 2) the minimum number of arguments required; 3)-4) the flags
       * for each of the first two arguments; 5) the return type.
       */
      m_functionDefinitionTable = new int[][]
         {
            /* isAppAdapterDoc */{ isAppAdapterDoc, 0, -1, -1, 1, },
            /* getAdapterUrlDocInfo */{ getAdapterUrlDocInfo, 0, -1, -1,
                                0, },
      };
   }

   /**
    * function dispatcher
    * @param info script to be evaluated.
    * @param args array of arguments to the function to be evaluated.
    * @param context execution context of where the script is to be run.
    * @return true if the evaluation is successful, false if no DataBinder is
    *         cached in the context.
    */
   public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
         throws ServiceException
   {
      int[] config = (int[]) info.m_entry;
      String function = info.m_key;
      // The last element of args is reserved for the return value, so a call with no arguments
      // arrives as a one-element array and nargs is 0.
      int nargs = args.length - 1;
      int requiredParams = config[1];
      int allowedParams = config[1]; // config[1] is always minimum of parameters here
      // Both functions declare 0 as both minimum and maximum, so any argument fails: a call such
      // as isAppAdapterDoc("x") gives nargs 1, which exceeds 0 and throws
      // IllegalArgumentException.
      checkArgs(function, nargs, requiredParams, allowedParams);
      String[] sArg = {null, null, null, null, };
      long[] lArg = {0, 0, 0, 0, };
      initArguments(args, context, config, nargs, sArg, lArg);
      boolean bResult = false;
      Object oResult = null;
      int iResult = 0;
      double dResult = 0;
      Service service = getService(context, config, function);
      // Without a cached binder the method returns false before any result is written into args.
      DataBinder binder = (DataBinder) context.getCachedObject("DataBinder");
      if(binder == null)
      {
         service = null;
		 return false;
      }
      Workspace ws = null;
      UserData userData = null;
      if (service != null)
      {
         ws = service.getWorkspace();
         userData = service.getUserData();
      }
      // dispatching
      switch (config[0])
      {
         case isAppAdapterDoc:
            bResult = isAppAdapterDoc(binder);
            break;
            
         case getAdapterUrlDocInfo:
            oResult = getAdapterUrlDocInfo(binder);
            break;

         default:
            break;
      }
      // argument copy (call-by-reference simulation)
      int returnType = config[config.length - 1];
      // The last column of the definition row is the return-type code, 1 for isAppAdapterDoc and 0
      // for getAdapterUrlDocInfo, and computeReturnObject uses it to choose among the boolean,
      // integer, double and object results.
      args[nargs] = ScriptExtensionUtils.computeReturnObject(returnType, bResult, iResult,
            dResult, oResult);
      return true;
   }

   private Service getService(ExecutionContext context, int[] config, String function)
         throws ServiceException
   {
      Service service;
      String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
      service = ScriptExtensionUtils.getService(context, msg);
      return service;
   }

   private void initArguments(Object[] args, ExecutionContext context, int[] config, int nargs,
         String[] sArg, long[] lArg)
   {
      // At most four arguments are converted, matching the four-slot sArg and lArg arrays. A flag
      // of 0 reads the argument as a display string and 1 reads it as a long; -1, used by both
      // functions here, leaves it unconverted.
      int maxArgs = 4;
      for (int i = 0; i < Math.min(nargs, maxArgs); ++i)
      {
         if (config[i + 2] == 0)
         {
            sArg[i] = ScriptUtils.getDisplayString(args[i], context);
         }
         else if (config[i + 2] == 1)
         {
            lArg[i] = ScriptUtils.getLongVal(args[i], context);
         }
      }
   }

   private void checkArgs(String function, int nargs, int requiredParams, int allowedParams)
   {
      if (allowedParams == 1 && nargs > allowedParams)
      {
         String msg = LocaleUtils.encodeMessage("csScriptEvalFunctionCannotHaveMoreThanOneArg",
               null, function);
         throw new IllegalArgumentException(msg);
      }
      if (allowedParams >= 0 && (nargs < requiredParams || nargs > allowedParams))
      {
         String msg;
         // With equal bounds the message names the single count, and otherwise it names a range
         // such as "1 - 3".
         if (requiredParams != allowedParams)
         {
            msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null,
                  function, new Integer(requiredParams) + " - " + new Integer(allowedParams));
         }
         else
         {
            msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function,
                  new Integer(requiredParams));
         }
         throw new IllegalArgumentException(msg);
      }
   }
   
   /**
    * Both lookups always run, since & does not short-circuit on booleans, and a missing value in
    * either one makes the result false.
    */
   private boolean isAppAdapterDoc(DataBinder binder)
   {
	// both afPage and afGuid must be present in local data
	if(binder.getLocal("afPage") != null & binder.getLocal("afGuid") != null)
	{
		return true;
	}
	return false;
   }
   
   private Object getAdapterUrlDocInfo(DataBinder binder)
   {
      String dID = binder.getLocal("dID");
      Object hrefPath = null;
      // For dID 42 this gives the relative query string
      // ?IdcService=GET_FILE&dID=42&noSaveAs=1&Rendition=web; an absent dID is concatenated as the
      // text null.
      hrefPath = "?IdcService=GET_FILE&dID=" + dID + "&noSaveAs=1&Rendition=web";
      return hrefPath;
   }

   public static Object idcVersionInfo(Object arg)
   {
      return "releaseInfo=dev,releaseRevision=$Rev: 144661 $";
   }

}
