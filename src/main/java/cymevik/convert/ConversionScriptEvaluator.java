/*
 * Evaluates conversion scripts against one long-lived DataBinder that collects shared environment
 * values, conversion and step details, and path variables added by other classes. The constructor
 * fills that binder from the secure and safe shared environments and then sets an environment
 * describing the local OS. Each evaluation builds a fresh PageMerger over the binder, caches it
 * and the binder in the ExecutionContext, and merges the script. Unless the script is an include,
 * it then runs a second pass that substitutes path variables using the cached merger. Errors go to
 * the agent logger when AgentData is cached and are traced in every reported case.
 */
package cymevik.convert;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.data.ConversionTypeData;
import cymevik.data.StepData;

import zendatra.common.DynamicHtmlMerger;
import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptCommonEvaluations;
import zendatra.common.ScriptContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.PageMerger;
import zendatra.shared.PathVariableLookupForScript;
import zendatra.shared.SharedObjects;

import java.util.Properties;

/**
 * This class is responsible for evaluating all conversion script. This includes
 * passing commands to it, as well as appending additional information to
 * the variable table.
 */
public class ConversionScriptEvaluator
{
  /**
   * Context shared with PageMerger and the path lookup; evaluation caches objects in it, and error
   * handling reads AgentData from it.
   */
  protected ExecutionContext m_cxt;
  /**
   * Single binder that every script sees; all append and merge helpers add to it, so values
   * accumulate for the evaluator's lifetime.
   */
  protected DataBinder m_binder;

  /**
   * This is the constructor, this will create the <code>DataBinder</code>
   * and pass to the Script Common Evaluation class so that all common
   * scripts can be evaluated.
   * @param cxt ExecutionContext
   */
  public ConversionScriptEvaluator(ExecutionContext cxt)
  {
    m_cxt = cxt;
    m_binder = new DataBinder();
    ScriptContext context = new ScriptContext();
    ScriptCommonEvaluations evaluations = new ScriptCommonEvaluations();
    evaluations.load(context);
    // Secure environment values are merged into local data first, then the safe environment, so
    // both become plain variables for scripts.
    mergerToBinder(SharedObjects.getSecureEnvironment());
    mergerToBinder(SharedObjects.getSafeEnvironment());
    // Runs after the merges, so the OS variables are set as the binder's environment once the
    // shared values are already in local data.
    setConversionScriptEnvironment();
  }

  /**
   * This will store system variable such as system os type and family.
   */
  public void setConversionScriptEnvironment()
  {
    // while scripting, we always want the local system
    // to be available.  Put it into our binder.
    Properties env = new Properties();
    String osName = EnvUtils.getOSName();
    String osFamily = EnvUtils.getOSFamily();
    // OS and PLATFORM carry the same name, and OSFAMILY and PLATFORMFAMILY carry the same family,
    // so scripts can use either spelling.
    env.put("OS", osName);
    env.put("PLATFORM", osName);
    env.put("OSFAMILY", osFamily);
    env.put("PLATFORMFAMILY", osFamily);
    // Sets the binder's environment to this table alone, which is separate from the local data
    // merged by the other helpers.
    m_binder.setEnvironment(env);
  }

  /**
   * Return <data>DataBinder</data> for general data management
   * @return DataBinder
   */
  public DataBinder getScriptBinder()
  {
    return m_binder;
  }

    /**
     * Evaluates the conversion script with the page merger, reporting any error.
     *
     * @param script - the conversion script to evaluate
     */
    public String evaluateScript(String script)
    {
      // Errors are always reported on this path because hideError is false.
      return evaluateScriptEx(script, false);
    }

    /**
     * Evaluates the script; errors are not logged when hideError is set
     * and verbose is off.
     * @param script
     * @param hideError
     * @return evaluated script.
     */
    public String evaluateScriptEx(String script, boolean hideError)
    {
      String val = null;
      PageMerger pageMerger = null;
      boolean doPathEvals = true;

      // be fast for includes
      if (script.startsWith("<$include"))
      {
        // A script beginning with <$include skips the path-substitution pass, so an included value
        // containing $ and / is returned exactly as merged.
        doPathEvals = false;
      }

      try
      {
        // A new merger for each call keeps temporary state from carrying over between scripts; the
        // finally block releases it.
        pageMerger = new PageMerger(m_binder, m_cxt);
        pageMerger.init(m_cxt);
        // Must be cached before evaluatePathScript runs, since that method fetches the merger from
        // the context under this key.
        m_cxt.setCachedObject("PageMerger", pageMerger);
        m_cxt.setCachedObject("DataBinder", m_binder);

        val = pageMerger.evaluateScriptReportError(script);
        // A null merge result throws here and is handled in the catch block like any other
        // failure.
        val = val.trim();

        // the script evaluation can produce things like $(PlatformEngineDir)/node, these need to be run
        // through Environment variable lookup loop
        // only perform this when script does not start with <$include
        if (doPathEvals)
        {
          // Second pass: for example, a merged value of $(PlatformEngineDir)/node has its variable
          // replaced, while values lacking either $ or / come back unchanged.
          val = evaluatePathScript(val, 0);
        }

        if (SystemUtils.m_verbose)
        {
          Report.trace("refinery", "Script: " + script + "\nEvaluated to: " + val, null);
        }
      }
      catch (Exception err)
      {
        // With hideError set and verbose tracing off, failure is silent. val is then null if
        // merging failed, or the trimmed merge result if only the path pass failed.
        if (!SystemUtils.m_verbose && hideError)
        {
          return val;
        }

        // Only a context that has cached AgentData gets the error in the agent log; the trace
        // below runs in every reported case.
        AgentData adata = (AgentData)m_cxt.getCachedObject("AgentData");
        if (adata != null)
        {
          Logger logger = adata.getAgentLogger();
          String msg = LocaleUtils.encodeMessage("csConversionParseIdocForStepError", err.getMessage(), script);
          logger.logError(msg, err);
        }
        Report.trace(null, "script error:", err);  //Keep for debugging
      }
      finally
      {
        // Release page merger...
        if (pageMerger != null)
        {
         // Runs on both success and failure, so the merger's temporaries are always freed.
         pageMerger.releaseAllTemporary();
         pageMerger = null;
        }
      }

      // Null when merging failed; PathUtils.computePath treats null as no path found.
      return val;
    }

    /**
     * Local facility to create the PathVariableLookupForScript which will contain the substitutePathVariables logic
     * which 'scripts out' more complicate path definitions.
     *
     * @param path the path to be evaluated or checked for any needed path substitutions
     * @param flags indicate certain boundary conditions
     * @return a potentially modified version of the incoming path after more evaluations were done
     * @throws ServiceException when troubling things happen
     */
    public String evaluatePathScript(String path, int flags)
            throws ServiceException
    {
      // null or some normal path with no env of script variable
      if (path == null || path.indexOf('$') < 0 || path.indexOf("/") < 0)
      {
        // Null, no $, or no forward slash means there is nothing to substitute, so a value such as
        // $(Dir) or C:\bin\$x is returned as is.
        return path;
      }
      // Uses the merger cached by evaluateScriptEx, so the lookup scripts out variables with the
      // same binder and context.
      DynamicHtmlMerger merger = (DynamicHtmlMerger)m_cxt.getCachedObject("PageMerger");
      PathVariableLookupForScript lookupForScript = new PathVariableLookupForScript(m_binder, m_cxt, merger);
      Properties envProps = SharedObjects.getSecureEnvironment();
      // The PathUtils flag is added to whatever the caller passed; evaluateScriptEx passes 0.
      flags |= zendatra.common.PathUtils.F_SEARCH_PROPS_LAST;

      // Variables are resolved from the secure environment together with the script lookup.
      return zendatra.common.PathUtils.substitutePathVariables(path, envProps, lookupForScript, flags, m_cxt);
    }

    /**
     * This method will return the result table for use with the conversion
     * data engine.
     * @param tblName Result Table Name
     * @return DataResultSet
     */
    public DataResultSet getConversionDataTable(String tblName)
    {
      // Reads from the shared binder, so the table must already have been merged in through one of
      // the append helpers.
      return (DataResultSet)m_binder.getResultSet(tblName);
    }

    /**
     * The merger with the supplied data binders
     * @param binder DataBinder
     */
    protected void appendToScriptCmds(DataBinder binder)
    {
      // Protected but visible within the package, which is how PathUtils.init adds its path
      // variables.
      m_binder.merge(binder);
    }

    /**
     * The merger with the supplied properties
     * @param props Properties
     */

    public void mergerToBinder(Properties props)
    {
      // The properties become local data of a temporary binder, so they go through the same merge
      // as every other value.
      DataBinder binder = new DataBinder();
      binder.setLocalData(props);
      appendToScriptCmds(binder);
    }

    /**
     * Add the conversion information to the binder data
     * @param convData conversion data object
     */
    protected void appendConversionDataToScript(ConversionTypeData convData)
    {
      DataBinder db = new DataBinder();
      db.putLocal("drConversion", convData.m_name);
      db.putLocal("drDescription", convData.m_description);
      appendToScriptCmds(db);
    }

    /**
     * Adds a step to the binder data
     * @param sdata step object
     */
    protected void addStepDataToScript(StepData sdata)
    {
      DataBinder db = new DataBinder();
      // Each step field becomes a dr-prefixed local variable; for example, sdata.m_action is read
      // in scripts as drStepAction.
      db.putLocal("drStep", sdata.m_name);
      db.putLocal("drStepType", sdata.m_type);
      db.putLocal("drStepAction", sdata.m_action);
      db.putLocal("drStepParameters", sdata.m_parameters);
      db.putLocal("drStepReport", sdata.m_report);
      db.putLocal("drStepControlCodes", sdata.m_controlCodes);
      db.putLocal("drStepDescription", sdata.m_description);
      appendToScriptCmds(db);
    }

  public static Object idcVersionInfo(Object arg)
  {
    // Fixed release descriptor; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 77724 $";
  }
}
