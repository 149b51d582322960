/*
 * Adapts the shared command-line converter launcher to refinery types: timeouts can be passed as a
 * TimeOutData, and when multi-threaded tasks are disabled each executable registers a master task
 * id in the context.
 */
package cymevik.convert;

import cymevik.data.TimeOutData;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.shared.SharedObjects;

public class ConverterLaunch extends zendatra.refinery.convert.ConverterLaunch
{
  public ConverterLaunch(ExecutionContext cxt)
  {
        super(cxt);
  }

  /**
   * When multi-threaded tasks are not supported, caches a master task id
   * built from the job id and the executable name before setting the exe info.
   */
  @Override
  public void setExeInfo(String exePath)
  {
      boolean supportMultiThreadedTasks = SharedObjects.getEnvValueAsBoolean("SupportMutiThreadedTasks", true);
      if (!supportMultiThreadedTasks)
      {
        String exeName = FileUtils.getName(exePath);
          // For job 42 launching /opt/bin/exporter the id is CmdLineConversion_42_exporter; it is
          // cached before the base class receives the path.
          m_cxt.setCachedObject("ConvertLaunchMasterTaskId", "CmdLineConversion_" + m_jobId + "_" + exeName);
      }

      super.setExeInfo(exePath);
  }
  
  public void setTimeOuts(TimeOutData timeOutObj, String infile)
  {
    // Unpacks min, max and factor in that order.
    setTimeOuts(timeOutObj.m_min, timeOutObj.m_max, timeOutObj.m_factor, infile);
  }
    
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 116895 $";
  }
}
