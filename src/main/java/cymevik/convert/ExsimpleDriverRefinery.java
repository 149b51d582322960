/*
 * Builds an Exsimple driver whose state comes from objects already cached in the ExecutionContext:
 * the job id, the shared ConversionScriptEvaluator and the data-exchange working directory.
 * Constructing it also runs PathUtils.init, which adds SharedDir-based path variables to that
 * evaluator's binder.
 */
package cymevik.convert;

import cymevik.data.TimeOutData;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.refinery.convert.ExsimpleDriver;
import zendatra.shared.SharedObjects;

/**
 * Exsimple driver set up with the refinery's script evaluator and path utilities.
 */
public class ExsimpleDriverRefinery extends ExsimpleDriver
{
  protected ConversionScriptEvaluator m_scriptEvaluator = null;
  protected PathUtils m_pathUtils = null;

  public ExsimpleDriverRefinery()
  {
      // Leaves the context, job id, evaluator and path utilities unset.
      super();
  }

    /**
      * This is the constructor, it will let you init the
      * context etc..
      * @param cxt - ExecutionContext
      */
   public ExsimpleDriverRefinery(ExecutionContext cxt)
   {
      super();
      m_cxt = cxt;
      // The context must already hold jobId, ConversionScriptEvaluator and dataExchangePath; the
      // evaluator has to be present because PathUtils.init calls into it.
      m_jobId = (String)m_cxt.getCachedObject("jobId");

      boolean supportMultiThreadedTasks = SharedObjects.getEnvValueAsBoolean("SupportMutiThreadedTasks", true);
      if (!supportMultiThreadedTasks)
      {
        // Set only when multi-threaded tasks are disabled; here the id is OIT_ plus the job id,
        // for example OIT_42.
        m_cxt.setCachedObject("ConvertLaunchMasterTaskId", "OIT_" + m_jobId);
      }

      m_scriptEvaluator = (ConversionScriptEvaluator)m_cxt.getCachedObject("ConversionScriptEvaluator");
      m_pathUtils = new PathUtils(m_scriptEvaluator);
      m_pathUtils.init();
      m_workingDir = (String)m_cxt.getCachedObject("dataExchangePath");
      // The trace section is read from ConverterLaunchTraceSection, with refinery as the default.
      m_traceSection = zendatra.refinery.convert.ConverterLaunch.loadAndReportVarFromContext(cxt,
              "ConverterLaunchTraceSection", "refinery");
   }

  /**
   * This is a helper method that will let you set the values etc...
   * @param srcFile
   * @param convertFile
   * @param msg
   * @param timeout
   * @return int
   * @throws ServiceException
   */
  public int executeEngine(String srcFile, String convertFile, String msg, TimeOutData timeout)
        throws ServiceException
  {
    // Unpacks min, max and factor from the TimeOutData in that order.
    return executeEngine(srcFile, convertFile, msg, timeout.m_min, timeout.m_max, timeout.m_factor);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 116895 $";
  }
}
