/*
 * Adds one idoc script function, isRMInstallConfigured, and evaluates it when a script calls it.
 * The constructor fills the adaptor's lookup tables, which pair each function name by position
 * with an int array. In that array the first entry picks a switch case and the second gives the
 * required argument count. A 0 in the third or fourth entry turns the first or second argument
 * into a display string, and the fifth is the return type code. The one case reads the configured
 * level and a shared table through PelmeTiaHandler and writes into the request binder.
 */
package pelmetia;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class PelmeTiaScriptExtensions extends ScriptExtensionsAdaptor
{

  /**
   * Create associations between each of the variables in the RM Feature Configuration and
   * their corresponding function implementation.
   */
  public PelmeTiaScriptExtensions()
  {
    // The variable tables are empty, so no script variable is routed to evaluateValue and its
    // switch has no case to run.
    int varSize = 0;
    this.m_variableTable = new String[varSize];
    this.m_variableDefinitionTable = new int[0][];
    this.m_functionTable = new String[] { "isRMInstallConfigured" };
    // Row 0 matches function 0 in the table above: case 0, no arguments, and return type code 1
    // handed to computeReturnObject.
    this.m_functionDefinitionTable = new int[][] { { 0, 0, 0, 0, 1 } };
  }

  /**
   * The main dispatch function for installer functions.
   */
  @Override
  public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context) throws ServiceException
  {
    int[] config = (int[]) info.m_entry;
    String func = info.m_key;
    // The engine passes one extra slot at the end of args for the result, so a call with no
    // arguments arrives as an array of length 1 and nargs is 0.
    int nargs = args.length - 1; // for real args (return value is extra)

    int allowedParams = config[1];
    // A negative allowed count accepts any number of arguments; otherwise the count must match
    // exactly, e.g. isRMInstallConfigured(x) gives nargs 1 against 0 and is rejected.
    if (allowedParams >= 0 && allowedParams != nargs)
    {
      String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, func, "" + allowedParams);
      throw new IllegalArgumentException(msg);
    }

    ScriptExtensionUtils.getService(context);
    DataBinder binder = ScriptExtensionUtils.getBinder(context);

    UserData userData = (UserData) context.getCachedObject("UserData");
    // User data is required for every function code except 13, 14 and 40; code 0 is not exempt, so
    // isRMInstallConfigured fails without a cached UserData.
    if (userData == null
        && config[0] != 13
        && config[0] != 14 && config[0] != 40)
    {
      String msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, func);
      throw new ServiceException(msg);
    }
    String sArg1 = null;
    String sArg2 = null;
    // Arguments are converted only when present and when their flag is 0.
    if (nargs > 0 && config[2] == 0)
    {
      sArg1 = ScriptUtils.getDisplayString(args[0], context);
    }
    if (nargs > 1 && config[3] == 0)
    {
      sArg2 = ScriptUtils.getDisplayString(args[1], context);
    }

    boolean bResult = false;
    int iResult = 0;
    double dResult = 0;
    Object oResult = null;

    switch (config[0])
    {

    case 0:
      try
      {  
        String configLevelUcm = PelmeTiaHandler.getConfigLevelUcm();
        // Set value in binder for later use.
        if (configLevelUcm != null)
        {
          binder.putLocal("configLevelUcm", configLevelUcm);
        }
                
        // The test below reads ConfigLevelUcmFound and configLevelUcm back from the binder after
        // this call, so it relies on both being set by then.
        DataResultSet rsUcmLevels = SharedObjects.getTable("RmfcInstallConfigUcmLevels");
        PelmeTiaHandler.parseInstallConfigUcmLevels(rsUcmLevels, binder);
        // True only when a level was found (flag not "0") and that level is not "nourm"; for
        // example level "nourm" with flag "1" still yields false.
        if (binder.getLocal("ConfigLevelUcmFound").equals("0") == false
            && binder.getLocal("configLevelUcm").equals("nourm") == false)
        {
          bResult = true;
        }
      }
      catch (DataException e)
      {
        // Data errors are wrapped so the method only throws the declared ServiceException.
        throw new ServiceException(e);
      }
      
      // The result goes into the extra last slot, converted by the return type code in config[4].
      args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);
      return true;
    }

    // Any other function code is left unevaluated by this extension.
    return false;
  }

  /**
   * The main dispatch hook for any defined variables.
   */
  @Override
  public boolean evaluateValue(ScriptInfo info, boolean[] bVal, String[] sVal, ExecutionContext context,
      boolean isConditional) throws ServiceException
  {
    int[] config = (int[]) info.m_entry;
    String key = info.m_key;

    // Outside a Service, a boolean variable (config[1] equal to 1) evaluates to false and an empty
    // string; any other variable type is an error.
    if (!(context instanceof Service))
    {
      if (config[1] == 1)
      {
        bVal[0] = false;
        sVal[0] = "";
        return true;
      }
      throw new ServiceException("Script variable " + key + " must have be evaluated in context of a Service object.");
    }

    UserData userData = (UserData) context.getCachedObject("UserData");
    if (userData == null)
    {
      throw new ServiceException("Script variable " + key + " must have user data context.");
    }

    boolean bResult = false;
    String sResult = null;

    switch (config[0])
    {
    }

    // A config[1] of 0 marks a string variable, which in a condition is true when non-empty;
    // otherwise the variable is boolean and prints as "1" or "0".
    if (config[1] == 0)
    {
      if (isConditional)
      {
        bVal[0] = (sResult != null) && (sResult.length() > 0);
      } else
      {
        sVal[0] = sResult;
      }
    } else
    {
      if (isConditional)
      {
        bVal[0] = bResult;
      } else
      {
        sVal[0] = (bResult) ? "1" : "0";

      }
    }
    return true;
  }

  // -------------------------------------------------------------------------

  public static Object idcVersionInfo(Object gObj)
  {
    // Returns a constant comma-separated list of key=value release fields.
    String preferredVal = "releaseInfo=dev,releaseRevision=$Rev$";
    return preferredVal;
  }
}
