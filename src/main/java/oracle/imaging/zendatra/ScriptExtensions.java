/*
 * Exposes four zero-argument Idoc script functions about the current content item: whether it is
 * an imaging document, its viewer URL, whether its revision has redactions, and whether revision
 * classes are supported. The constructor registers the names and definition rows. The script
 * engine then calls evaluateFunction, which checks the argument count and resolves the service and
 * the cached DataBinder. It dispatches on the function id in the row's first element and stores
 * the converted result in the last argument slot. Document fields come from the binder; the
 * redaction check also needs a Workspace, taken from the service or acquired and released locally.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.UserData;

/*******************************************************************************
 * Class to provide ipm functions for JVS.
 ******************************************************************************/
public class ScriptExtensions extends ScriptExtensionsAdaptor
  {

  /*
   * Constructor
   */
  public ScriptExtensions()
    {
    // Names are listed in id order, so each name's position equals the id constant in the first
    // element of its definition row, because dispatch goes by that id.
    m_functionTable = new String[] {
        "ipmIsImagingDoc",
        "ipmGetViewerUrl",
        "ipmHasRedactions",
        "ipmHasRevClasses"
    };

    // { function id, argument count, arg types..., return type }
    m_functionDefinitionTable = new int[][] {
        // ipmIsImagingDoc()
        { ipmIsImagingDoc, 0, -1, -1, 1 },

        // ipmGetViewerUrl()
        { ipmGetViewerUrl, 0, -1, -1, 0 },

        // ipmHasRedactions()
        { ipmHasRedactions, 0, -1, -1, 1 },

        // ipmHasRevClasses()
        { ipmHasRevClasses, 0, -1, -1, 1 }
    };
    }


  /*
   * (non-Javadoc)
   * 
   * @see
   * zendatra.common.ScriptExtensionsAdaptor#evaluateFunction(zendatra.common.
   * ScriptInfo, java.lang.Object[], zendatra.common.ExecutionContext)
   */
  @Override
  public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
      throws ServiceException
    {
    // The definition row registered for this function, e.g. {2, 0, -1, -1, 1} for
    // ipmHasRedactions: id, argument count, two argument-type slots and the return type.
    int[] config = (int[]) info.m_entry;
    String function = info.m_key;
    int nargs = args.length - 1; // The last arg receives the return value
    // Required and allowed counts both come from config[1], which is 0 for every function here, so
    // a call with any argument is rejected with an IllegalArgumentException.
    check_args(function, nargs, config[1], config[1]);
    String[] sArg = { null, null, null, null };
    long[] lArg = { 0L, 0L, 0L, 0L };
    initArguments(args, context, config, nargs, sArg, lArg);
    // Only the result matching the return type is filled; iResult and dResult stay zero because no
    // function here produces them.
    boolean bResult = false;
    double dResult = 0.0;
    int iResult = 0;
    Object oResult = null;
    // Resolved before the binder check, so a service-scope failure is raised even when no binder
    // is cached.
    Service service = getService(context, config, function);
    DataBinder binder = (DataBinder) context.getCachedObject("DataBinder");
    // Without a cached DataBinder there is no document to inspect, so the call returns false and
    // leaves the result slot unset.
    if (binder == null)
    {
      service = null;
      return false;
    }
    Workspace ws = null;
    UserData userData = null;
    // Outside a service these stay null; ipmHasRedactions then acquires its own workspace.
    if (service != null)
    {
      ws = service.getWorkspace();
      userData = service.getUserData();
    }
    switch (config[0])
    {
    case ipmIsImagingDoc:
      bResult = ipmIsImagingDoc(binder);
      break;
    case ipmGetViewerUrl:
      oResult = ipmGetViewerUrl(binder);
      break;
    case ipmHasRedactions:
      bResult = ipmHasRedactions(binder, ws);
      break;
    case ipmHasRevClasses:
      bResult = ipmHasRevClasses();
      break;
    }
    // The row's last element is the return type: 1 for the three boolean functions and 0 for
    // ipmGetViewerUrl, whose string or null result travels in oResult.
    int returnType = config[config.length - 1];
    args[nargs] = ScriptExtensionUtils.computeReturnObject(returnType, bResult, iResult, dResult, oResult);
    return true;
    }


  /**
   * The redaction and revision-class functions accept any scope, while the others pass an encoded
   * csScriptMustBeInService message to the lookup.
   */
  private Service getService(ExecutionContext context, int[] config, String function)
      throws ServiceException
    {
    Service service = null;
    if (config[0] == ipmHasRedactions || config[0] == ipmHasRevClasses)
    {
      // ipmHasRedactions() and ipmHasRevClasses() should run from any service
      // scope
      service = ScriptExtensionUtils.getService(context);
    }
    else
    {
      // other functions though *should* run in service scope
      String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
      service = ScriptExtensionUtils.getService(context, msg);
    }
    return service;
    }


  /**
   * Converts up to four arguments by the type codes at config[2] onward: 0 reads a display string
   * into sArg, 1 reads a long into lArg, and any other code such as -1 leaves the slot at its
   * default.
   */
  private void initArguments(Object[] args, ExecutionContext context, int[] config, int nargs,
      String[] sArg, long[] lArg)
    {
    final int maxArgs = 4;
    for (int i = 0; i < Math.min(nargs, maxArgs); ++i)
    {
      if (config[i + 2] == 0)
      {
        // string arguments are read as display strings
        sArg[i] = ScriptUtils.getDisplayString(args[i], context);
      }
      else if (config[i + 2] == 1)
      {
        lArg[i] = ScriptUtils.getLongVal(args[i], context);
      }
    }
    }


  /**
   * Rejects argument counts outside requiredParams to allowedParams; a negative allowedParams
   * disables the range check. Example: a zero-argument function called with one argument has nargs
   * 1 above allowedParams 0, so the message carries the single count 0.
   */
  private void check_args(String function, int nargs, int requiredParams, int allowedParams)
    {
    if ((allowedParams == 1) && (nargs > allowedParams))
    {
      String msg = LocaleUtils.encodeMessage("csScriptEvalFunctionCannotHaveMoreThanOneArg", null,
          function);
      throw new IllegalArgumentException(msg);
    }

    if ((allowedParams >= 0) && ((nargs < requiredParams) || (nargs > allowedParams)))
    {
      String msg;
      // A range such as "1 - 2" is reported only when the bounds differ.
      if (requiredParams != allowedParams)
      {
        msg =
            LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, new Integer(
                requiredParams) + " - " + new Integer(allowedParams));
      }
      else
      {
        msg =
            LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, new Integer(
                requiredParams));
      }

      throw new IllegalArgumentException(msg);
    }
    }


  /*
   * ipmIsImagingDoc()
   * 
   * Determines whether the current document belongs to an imaging application
   * security group and is not a discussion document.
   */
  private boolean ipmIsImagingDoc(DataBinder binder)
    {
    boolean bResult = false;
    traceScript("ipmIsImagingDoc()");
    bResult = isImagingDoc(binder);
    traceScript("ipmIsImagingDoc() result = " + bResult);
    return bResult;
    }


  /**
   * Shared by ipmIsImagingDoc and ipmHasRedactions. A DataException from reading a binder field is
   * traced and yields false.
   */
  private boolean isImagingDoc(DataBinder binder)
    {
    boolean bResult = false;
    try
    {
      String securityGroup = binder.get("dSecurityGroup");
      IpmRepositoryUtils.traceVerbose(" dSecurityGroup = " + securityGroup);
      if (securityGroup.startsWith(Config.applicationSecurityGroupPrefix()))
      {
        // check whether dDocName indicates a discussion document
        String dDocName = binder.get("dDocName");
        // Example: a dDocName of "INV42_D" or "INV42_d" marks a discussion document and yields
        // false, while "INV42" yields true.
        if (dDocName.endsWith("_D") || dDocName.endsWith("_d"))
        {
          IpmRepositoryUtils.traceVerbose(" a discusstion document");
        }
        else
        {
          bResult = true;
        }
      }
    }
    catch (DataException e)
    {
      IpmRepositoryUtils.traceVerbose(e.getMessage());
    }
    return bResult;
    }


  /*
   * ipmGetViewerUrl()
   * 
   * Returns the viewer url for the document
   */
  private Object ipmGetViewerUrl(DataBinder binder)
    {
    Object oResult = null;
    traceScript("ipmGetViewerUrl()");
    try
    {
      // The internal application id in the configured system field selects both the viewer URL
      // format and the application's imaging id.
      String internalAppId = binder.get(Config.systemFieldAppId());
      String viewerUrlFormat = IpmRepositoryUtils.getViewerUrlFormat(internalAppId);
      if (viewerUrlFormat != null)
      {
        String dDocName = binder.get("dDocName");
        String originalDocId;
        ApplicationData appData = ImagingData.getApplicationData(internalAppId);
        if (appData == null || appData.getImagingId() == null)
        {
          // no imaging id available, use "0" as the prefix
          originalDocId = "0." + dDocName;
        }
        else
        {
          originalDocId = appData.getImagingId() + "." + dDocName;
        }
        // Example: imaging id "7" and dDocName "INV42" give "7.INV42" as the single format
        // argument. Any exception, including a format mismatch, is traced and leaves the result
        // null.
        oResult = String.format(viewerUrlFormat, originalDocId);
      }
    }
    catch (Exception e)
    {
      IpmRepositoryUtils.traceVerbose(e.getMessage());
    }
    return oResult;
    }


  /*
   * ipmHasRedactions()
   * 
   * This function returns an indication of whether the revision identified by
   * dID has redactions attached. Returns false if the document is not an IPM
   * content object.
   */
  private boolean ipmHasRedactions(DataBinder binder, Workspace ws)
    {
    boolean bResult = false;
    traceScript("ipmHasRedactions()");
    // Non-imaging documents never touch a workspace and return false.
    if (isImagingDoc(binder))
    {
      boolean newWorkspace = false;
      if (ws == null)
      {
        // we will need to get and release the workspace
        // ourself
        ws = IpmRepositoryUtils.getSystemWorkspace();
        // Marks that this method owns the connection so it is released below; a workspace from the
        // service is never released here.
        newWorkspace = true;
      }
      if (ws == null)
      {
        IpmRepositoryUtils.traceVerbose(" unable to obtain workspace object");
      }
      else
      {
        try
        {
          String dID = binder.get("dID");
          traceScript(" finding annotation document for dID = " + dID);
          // The document's dID is used as the ipmParentId of the annotations query.
          final ResultSet rs = SupportingContentUtils.annotationDocData(dID, ws);
          if (rs == null || !rs.isRowPresent())
          {
            traceScript(" item does not have annotations");
          }
          else
          {
            traceScript(" item has annotations");
            // Only the first annotation row's ipmRedaction flag is read; a value that does not
            // convert counts as false.
            rs.first();
            String redaction = rs.getStringValueByName("ipmRedaction");
            traceScript(" ipmRedaction = " + redaction);
            bResult = StringUtils.convertToBool(redaction, false);
          }
        }
        catch (DataException e)
        {
          IpmRepositoryUtils.traceVerbose(e.getMessage());
        }

      }
      // Placed after the try so a DataException from the query still releases the acquired
      // connection.
      if (newWorkspace && ws != null)
      {
        ws.releaseConnection();
      }
    }
    traceScript("ipmHasRedactions() result = " + bResult);
    return bResult;
    }


  /*
   * ipmHasRevClasses()
   * 
   * This function returns an indication of whether revision classes are
   * supported, based on the product version. Versions starting with 10.*
   * return false, all other versions return true.
   */
  private boolean ipmHasRevClasses()
    {
    boolean bResult = false;
    traceScript("ipmHasRevClasses()");
    String versionInfo = VersionInfo.getProductVersion();
    // Example: "10.1.3" yields false and "11.1.1" yields true.
    if (!versionInfo.startsWith("10."))
    {
      bResult = true;
    } // end if
    traceScript("ipmHasRevClasses() result = " + bResult);
    return bResult;
    }


  private void traceScript(String msg)
    {
    IpmRepositoryUtils.traceVerbose(msg);
    }


  /**
   * Ids index m_functionTable, lead each definition row and are the cases evaluateFunction
   * switches on.
   */
  private static final int ipmIsImagingDoc = 0;
  private static final int ipmGetViewerUrl = 1;
  private static final int ipmHasRedactions = 2;
  private static final int ipmHasRevClasses = 3;


  /**
   * Version info.
   * 
   * @param arg
   */
  public static Object idcVersionInfo(Object arg)
    {
    // The arg parameter is ignored; the fixed string has the form
    // releaseInfo=...,releaseRevision=....
    String releaserev = "$Rev: 120175 $";
    String releaseinfo = "dev";
    return "releaseInfo=" + releaseinfo + ",releaseRevision=" + releaserev;
    }
  }
