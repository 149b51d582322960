/*
 * Supplies script variables and functions that yield browser-facing web and CGI URLs for the
 * current request. Both evaluateValue (variables) and evaluateFunction (functions) turn their
 * table entry into a set of flags and pass them to computePath. computePath may read the
 * isAbsoluteCgi or isAbsoluteWeb binder flag, has HttpBrowserPathUtils fill an
 * HttpBrowserPathResults, and returns one field from it. The function path also requires a Service
 * and cached UserData in the context, while the variable path needs only a DataBinder. The WebDAV
 * function hands its argument straight to HttpBrowserPathUtils.fixupAbsoluteWebUrlPath.
 */
package obridor;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.DataUtils;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class ObriDorExtensions extends ScriptExtensionsAdaptor
{
  public boolean m_firstTimeIsEditVarObsolete = true;

  public ObriDorExtensions()
  {
    m_variableTable = new String[] {
        "HttpBrowserFullCgiPath",
        "HttpBrowserFullWebRoot",
        "HttpWebRoot",
        "HttpCgiPath",
        "HttpEnterpriseWebRoot",
        "HttpEnterpriseCgiPath",
        "HttpAdminCgiPath",
        "HttpImagesRoot",
        "HttpAbsoluteWebRoot",
        "HttpAbsoluteCgiPath",
        "HttpAbsoluteEnterpriseWebRoot"
      };
    m_functionTable = new String[] {
      "proxiedBrowserFullCgiWebUrl",
      "proxiedCgiWebUrl",
      "pathCalculateRoot",
      "pathMakeWebdavAbsolute",
    };
    // Each row belongs to the function at the same position in m_functionTable. evaluateFunction
    // switches on column 0 and checks column 1 against the argument count unless it is -1, so
    // pathCalculateRoot accepts one or two arguments. An argument is converted to a display string
    // only when its column 2 or 3 is 0, and column 4 is passed to computeReturnObject.
    m_functionDefinitionTable = new int[][] {
        /*static command num*/
        /*number of arguments*/
        /*isBoolFirst*/
        /*isBoolSecond*/
        /*command return obj, ScriptEvaluator.m_returnXxxxxx*/
        {  0,                  1,      0,         -1,           0,  },
        {  1,                  1,      0,         -1,           0,  },
        {  2,                 -1,      0,          0,           0,  },
        {  3,                  1,      0,         -1,           0,  },
      };
  }

  public boolean evaluateFunction(ScriptInfo info, Object[] args,
      ExecutionContext context) throws ServiceException
  {
    int[] entry = (int[])info.m_entry;
    String functionName = info.m_key;
    // The last slot of args receives the return value, so the script's own arguments number one
    // less than args.length.
    int nargs = args.length - 1;
    int expectedNNumArgs = entry[1];
    if (expectedNNumArgs >= 0)
    {
      // A mismatch in either direction is rejected, too many arguments as well as too few.
      if (expectedNNumArgs != nargs)
      {
        String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, functionName, ""+expectedNNumArgs);
        throw new IllegalArgumentException(msg);
      }
    }
    String msg = LocaleUtils.encodeMessage(
        "csScriptMustBeInService", null, functionName, "Service");
    Service service = ScriptExtensionUtils.getService(context, msg);
    DataBinder binder = service.getBinder();
    // UserData is only checked for presence; none of the cases below read it.
    UserData userData = (UserData)context.getCachedObject("UserData");
    if (userData == null)
    {
      msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, functionName);
      throw new ServiceException(msg);
    }

    String fArg = null;
    String sArg = null;
    if (nargs > 0 && entry[2] == 0)
    {
      fArg = ScriptUtils.getDisplayString(args[0], context);
    }
    if (nargs > 1 && entry[3] == 0)
    {
      sArg = ScriptUtils.getDisplayString(args[1], context);
    }

    boolean boolResult = false;
    int intResult = 0;
    double doubleResult = 0;
    Object objectResult = null;

    // These defaults matter only when computeIsFullPath ends up false; otherwise computePath reads
    // the binder flag with a default of false.
    boolean computeIsFullPath = true;
    boolean assumeFullPath = true;

    switch (entry[0])
    {
    case 0:
      // proxiedBrowserFullCgiWebUrl never reads the full path flag from the binder
      computeIsFullPath = false;
    // proxiedCgiWebUrl keeps computeIsFullPath true, so isAbsoluteCgi decides. When it is unset,
    // the result is the browser master CGI root with fArg appended as a proxied server path.
    // proxiedBrowserFullCgiWebUrl arrives here with the flag cleared and always gets the full
    // pathResults.m_cgiPath.
    case 1:
    {
        boolean isCgi = true;
        objectResult = computePath(binder, isCgi, computeIsFullPath,
                                   false, true, fArg,
                                   false, assumeFullPath, false, context);
    }
    break;
    case 2:
    {
        boolean isCgi = false;
        boolean isMasterPart = false;
        boolean isOverrideRelativeUrl = false;
        boolean assumeAbsoluteDefaultPath = false;
        String options = fArg;
        String relativeUrl = null;
        if (nargs > 1)
        {
            isOverrideRelativeUrl = true;
            relativeUrl = sArg;
        }
        // Options are matched as substrings, so "cgi full" gives isCgi and assumeFullPath true
        // with absolute false and returns pathResults.m_cgiPath. Options lacking "full" yield a
        // browser-relative root, with sArg proxied onto the master CGI root when it is given.
        if (nargs < 1)
        {
            msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, functionName, "1");
            throw new IllegalArgumentException(msg);
        }
        isCgi = options.indexOf("cgi") >= 0;
        assumeAbsoluteDefaultPath = options.indexOf("absolute") >= 0;
        assumeFullPath = options.indexOf("full") >= 0;
        // Only the options string decides full versus relative here; the binder's isAbsolute flags
        // are not consulted.
        computeIsFullPath = false;
        objectResult = computePath(binder, isCgi, computeIsFullPath, isMasterPart,
                                   isOverrideRelativeUrl, relativeUrl,
                                   assumeAbsoluteDefaultPath, assumeFullPath, false, context);
    }
    break;
    case 3:
        try
        {
            // The DataException is wrapped so callers see only the ServiceException this method
            // declares.
            objectResult = HttpBrowserPathUtils.fixupAbsoluteWebUrlPath(fArg, binder, context);
        }
        catch (DataException ex)
        {
            throw new ServiceException(ex);
        }
    break;

    default:
        return false;
    }

    // Every handled case reaches this point with boolResult, intResult and doubleResult at their
    // defaults, so only objectResult carries a value, wrapped according to column 4.
    args[nargs] = ScriptExtensionUtils.computeReturnObject(entry[4],
        boolResult, intResult, doubleResult, objectResult);
    return true;
  }



  /**
   This computes variables values for variables by getting information
   from the DataBinder.

   @param info information about the variable
   @param boolValues array of boolean values we might calculate
   @param stringValues returns the string value of the calculation
   @param context current context
   @param isConditional should boolValues or stringValues be used
   */
  public boolean evaluateValue(ScriptInfo info, boolean[] boolValues,
      String[] stringValues, ExecutionContext context, boolean isConditional)
      throws ServiceException
  {
    // Without a binder the variable is reported as not handled and the output arrays are left
    // untouched.
    DataBinder binder = ScriptExtensionUtils.getBinder(context);
    if (binder == null)
      {return false;}
    int[] entry = (int[])info.m_entry;
    boolean isCgi = false;
    boolean computeIsFullPath = false;
    boolean isAdmin = false;
    boolean isMasterPathPart = false;
    boolean isOverrideRelative = false;
    String overrideRelativeUrl = null;
    // Unless a case sets computeIsFullPath, isFullPath stays at this true default in computePath,
    // so cases 0, 1, 7 and 8 to 11 always resolve to full paths.
    boolean assumeFullPath = true;
    boolean assumeAbsoluteFullPath = false;

    boolean doSpecialCalculation = false;
    boolean didCalculation = false;
    boolean retVal = false;
    // Cases 2 to 6 let isAbsoluteCgi or isAbsoluteWeb choose between full and browser-relative
    // forms, and cases 3 and 6 behave identically. Cases 8 to 10 force an absolute result.
    switch (entry[0])
    {
    case 0:
        isCgi = true;
        doSpecialCalculation = true;
        break;
    case 1:
        doSpecialCalculation = true;
        break;
    case 2:
        doSpecialCalculation = true;
        computeIsFullPath = true;
        break;
    case 3:
    case 6:
        doSpecialCalculation = true;
        computeIsFullPath = true;
        isCgi = true;
        break;
    case 4:
        doSpecialCalculation = true;
        isMasterPathPart = true;
        computeIsFullPath = true;
        break;
    case 5:
        doSpecialCalculation = true;
        isMasterPathPart = true;
        isCgi = true;
        computeIsFullPath = true;
        break;
    // When isAbsoluteWeb is false, the HttpImagesRoot environment value is returned as is.
    // Otherwise it becomes the relative root of a full non-CGI computation, which returns
    // pathResults.m_webRoot.
    case 7:
    {
        doSpecialCalculation = true;
        isOverrideRelative = true;
        // Relative images root is taken straight from the environment
        boolean isAbsolute = StringUtils.convertToBool(binder.getAllowMissing("isAbsoluteWeb"), false);
        overrideRelativeUrl = SharedObjects.getEnvironmentValue("HttpImagesRoot");
        if (!isAbsolute)
        {
            stringValues[0] = overrideRelativeUrl;
            didCalculation = true;
        }
        break;
    }

    case 8:
        doSpecialCalculation = true;
        assumeAbsoluteFullPath = true;
        break;
    case 9:
        doSpecialCalculation = true;
        assumeAbsoluteFullPath = true;
        isCgi = true;
        break;
    case 10:
        doSpecialCalculation = true;
        assumeAbsoluteFullPath = true;
        isMasterPathPart = true;
        break;
    case 11:
        doSpecialCalculation = true;
        isMasterPathPart = true;
        break;
    }
    if (doSpecialCalculation)
    {
      // Only case 7's direct environment lookup sets didCalculation, and that value must not be
      // overwritten.
      if (!didCalculation)
      {
        stringValues[0] = computePath(binder, isCgi, computeIsFullPath,
                                      isMasterPathPart, isOverrideRelative, overrideRelativeUrl,
                                      assumeAbsoluteFullPath, assumeFullPath, isAdmin, context);
      }
      // In conditional use the variable counts as true whenever any string was produced, including
      // the empty one case 4 gives when isAbsoluteWeb is false.
      boolValues[0] = stringValues[0] != null;
      retVal = true;
    }
    // Entries outside 0 to 11 set no flag and return false.
    return retVal;
  }

  /**
   * isAbsolute starts from assumeAbsoluteFullPath and isFullPath from assumeFullPath. When
   * computeIsFullPath is set, the binder flag replaces isFullPath, using assumeAbsoluteFullPath as
   * its default, and a true flag also forces isAbsolute.
   */
  public String computePath(DataBinder binder, boolean isCgi, boolean computeIsFullPath, boolean isMasterPathPart, boolean isOverrideRelative, String overrideRelativeUrl, boolean assumeAbsoluteFullPath, boolean assumeFullPath, boolean isAdmin, ExecutionContext context) throws ServiceException
  {
    String retVal = null;
    try
    {
        boolean isAbsolute = assumeAbsoluteFullPath;
        // Test parameters are applied before the binder flags below are read.
        if (HttpBrowserPathUtils.isTestMode())
        {
            HttpBrowserPathUtils.useTestingParameters(binder, context);
        }
        boolean isFullPath = assumeFullPath;
        if (computeIsFullPath)
        {
            String key = isCgi ? "isAbsoluteCgi" : "isAbsoluteWeb";
            isFullPath = DataUtils.getBoolean(binder, key, assumeAbsoluteFullPath);
            if (isFullPath)
                {isAbsolute = true;}
        }

        // The constructor flags and m_relativeRoot must be set before computeFullHttpPaths fills
        // the fields read below.
        HttpBrowserPathResults pathResults = new HttpBrowserPathResults(isAbsolute, isAdmin, isOverrideRelative);
        pathResults.m_relativeRoot = overrideRelativeUrl;
        HttpBrowserPathUtils.computeFullHttpPaths(pathResults, binder, context);
        // Three switches pick one field. For example, a non-CGI, non-full, master-part request
        // yields the empty string, while a full CGI master-part request yields
        // pathResults.m_masterCgiPath.
        if (isCgi)
        {
            if (isFullPath)
                {retVal = isMasterPathPart ? pathResults.m_masterCgiPath : pathResults.m_cgiPath;}
            else
            {
                if (isMasterPathPart)
                    {retVal = pathResults.m_pathInfo.m_browserMasterCgiPathRoot;}
                else if (isOverrideRelative)
                {
                    // buildProxiedServerPath appends the relative root to a fresh buffer seeded
                    // with the browser master CGI root.
                    StringBuffer cgiPathBuf = new StringBuffer(pathResults.m_pathInfo.m_browserMasterCgiPathRoot);
                    HttpBrowserPathUtils.buildProxiedServerPath(cgiPathBuf, pathResults.m_relativeRoot);
                    retVal = cgiPathBuf.toString();
                }
                else
                    {retVal = pathResults.m_pathInfo.m_browserCgiPathRoot;}
            }
        }
        else
        {
            if (isFullPath)
                {retVal = isMasterPathPart ? pathResults.m_fullHostAddress : pathResults.m_webRoot;}
            else
                {retVal = isMasterPathPart ? "" : pathResults.m_pathInfo.m_browserRelativeUrl;}
        }
    }
    catch (DataException ex)
    {
        throw new ServiceException(ex);
    }
    return retVal;
  }

  /**
   * Returns a fixed release-information string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object o)
  {
      return "releaseInfo=dev,releaseRevision=$Rev: 102928 $";
  }


}
