/*
 * Provides five idoc script functions backed by the shared manager. Each call reads the process
 * name from the first argument, loads that process configuration and places it on the context. It
 * then invokes the process, merges its status into local data, tests whether an instance is open
 * or closed, or queues an invocation. The result is written into the last argument slot.
 */
package privador;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.data.DataBinder;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.UserData;

import java.util.Map;

public class BpelScriptExtensions extends ScriptExtensionsAdaptor
{
  public BpelScriptExtensions()
  {
    this.m_variableTable = new String[0];
    this.m_variableDefinitionTable = new int[0][];

    this.m_functionTable = new String[] { "obInvokeProcess", "obRetrieveStatus", "obIsInstanceOpen", "obIsInstanceClosed", "obQueueInvokeProcess" };
    // Each row holds the function id, the minimum argument count, a flag for the first argument, a
    // flag for the second argument, and the return code passed to computeReturnObject. The first
    // and fifth functions take one argument and use return code 0; the other three take two and
    // use 1.
    this.m_functionDefinitionTable = new int[][] { { 1, 1, 0, -1, 0 }, { 2, 2, 0, 0, 1 }, { 3, 2, 0, 0, 1 }, { 4, 2, 0, 0, 1 }, { 5, 1, 0, -1, 0 } };
  }

  public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
  {
    int[] config = (int[])info.m_entry;
    String function = info.m_key;

    DataBinder binder = ScriptExtensionUtils.getBinder(context);
    PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(context);
    if ((config == null) || (binder == null) || (pageMerger == null)) {
      return false;
    }

    // The last element of args receives the return value, so it is not counted. For example,
    // obRetrieveStatus(p, id) arrives with three elements, giving nargs 2.
    int nargs = args.length - 1;
    int minParams = config[1];
    // A negative minimum would skip this check; every row here uses 1 or 2.
    if ((minParams >= 0) && (nargs < minParams))
    {
      String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" + minParams);

      throw new IllegalArgumentException(msg);
    }

    String sArg1 = null;
    String sArg2 = null;
    // An argument is converted to a string only when its flag is 0. The second argument of the
    // one-argument functions has flag -1 and stays null.
    if ((nargs > 0) && (config[2] == 0))
    {
      sArg1 = ScriptUtils.getDisplayString(args[0], context);
    }
    if ((nargs > 1) && (config[3] == 0))
    {
      sArg2 = ScriptUtils.getDisplayString(args[1], context);
    }

    boolean bResult = false;
    int iResult = 0;
    double dResult = 0.0D;
    Object oResult = null;
    try
    {
      switch (config[0]) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        OraBpelManager bpManager = BpelManagerLoader.getManager();
        OracleIntegration bpIntegrator = new OracleIntegration(bpManager, context);
        // The first argument is the process name, looked up as a "process" configuration.
        OraBpelConfig obConfig = bpManager.retrieveConfiguration(sArg1, "process", true);

        // The configuration is cached on the context before any integrator call is made.
        context.setCachedObject("OraBpelprocess", obConfig);

        switch (config[0]) {
        case 1:
          String conversationId = bpIntegrator.invokeService(binder);
          bpIntegrator.updateCompanionData(binder);
          oResult = conversationId;
          break;
        case 2:
          Map map = bpIntegrator.retrieveProcessInfo(obConfig, sArg2, false);
          // Retrieved status values are copied into the binder's local data, and the function
          // reports true.
          DataBinder.mergeHashTables(binder.getLocalData(), map);
          bResult = true;
          break;
        case 3:
          bResult = bpIntegrator.isInstanceOpen(obConfig, sArg2);
          break;
        case 4:
          bResult = bpIntegrator.isInstanceClosed(obConfig, sArg2);
          break;
        case 5:
          // The cached UserData is preferred; if it is missing, the calling Service's user is
          // used.
          UserData data = (UserData)context.getCachedObject("UserData");
          if ((data == null) && ((context instanceof Service)))
          {
            Service service = (Service)context;
            data = service.getUserData();
          }
          if (data == null)
          {
            Report.trace("privador", "Unable to get user details. ", null);
          } else {
            // Queues the current dID with the process name and the caller's name. Without a user,
            // nothing is queued and oResult stays null.
            bpIntegrator.queueInvoke(binder.get("dID"), sArg1, "<NA>", data.m_name);
          }
        }
        break;
      default:
        // Function ids outside 1 to 5 are reported as not handled.
        return false;
      }
    } catch (Exception e) {
      Report.trace("privador", "Unable to execute bpel idocscript function " + info.m_key + "  process id " + sArg1, e);
    }

    // For example, obIsInstanceOpen writes its boolean here through return code 1.
    args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);

    return true;
  }

  public static Object idcVersionInfo(Object m)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120406 $";
  }
}
