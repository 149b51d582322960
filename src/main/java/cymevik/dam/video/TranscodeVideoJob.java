/*
 * Submits a video transcode job to an external factory. It writes the request file, splits the
 * factory's command from the environment into arguments, adds the request path and queues the
 * whole command as a monitored task. Quoted arguments that span several space-separated words are
 * rejoined, and every argument passes through the manager's script evaluator before use.
 */
package cymevik.dam.video;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.refinery.convert.ConverterLaunch;
import zendatra.shared.SharedObjects;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskMonitor;
import zendatra.util.IdcMessageUtils;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.util.Vector;

public class TranscodeVideoJob extends BasicVideoJob
{
  public TranscodeVideoJob(TranscodeVideoManager manager, String dID, String nativeFile,
      String factory, String inDir)
  {
    super(manager, dID, nativeFile, factory, inDir);
  }

  @Override
  public boolean sumbitJobToFactory() throws ServiceException, IOException
  {
    m_isNewJob = true;

    boolean writeSuccess = false;

    Report.trace("refinery", "writing request", null);
    m_manager.writeLogEntry(IdcMessageUtils.lc("csWrittingFactoryRequestFile",
        new Object[] { m_jobInDir, m_jobFactory }));
    // A failed request write stops submission before any command is looked up.
    writeSuccess = writeRequest();
    if (!writeSuccess)
      return false;

    //fire request with factory agent
    String factoryCmd = SharedObjects.getEnvironmentValue(m_jobFactory + "-Command");
    // The command is read from the environment value named after the factory plus "-Command";
    // without one, the job is not submitted.
    if (factoryCmd == null || factoryCmd.length() == 0)
    {
      return false;
    }

    Vector cmdLine = createCommandLine(factoryCmd);
    // The request XML path is always the last argument.
    cmdLine.add(m_requestXmlPath);

    String taskId = m_manager.m_jobId + "TranscodeWith_" + m_jobFactory;
    TaskInfo taskInfo = new TaskInfo(taskId, cmdLine, null);
    taskInfo.m_traceSubject = "refinery";
    taskInfo.m_idleTimeout = 10;
    taskInfo.m_timeout = calculateTimeAllowed();
    taskInfo.m_workingDir = m_jobStageDirFactoryContext;
    TaskMonitor.addToQueue(taskInfo);

    //return true, task is queued
    return true;
  }

  /**
   * Splits cmd at spaces into arguments, and a null or empty cmd gives an empty list. For example,
   * run "a b" c yields run, a b and c: the tokens "a and b" are joined with one space and the
   * outer quotes are stripped.
   */
  protected Vector createCommandLine(String cmd)
  {
    IdcVector cmdLine = new IdcVector();
    if (null == cmd || cmd.length() == 0)
      return cmdLine;

    Vector<String> param = StringUtils.parseArray(cmd, ' ', ' ');

    int sz = param.size();
    for (int i = 0; i < sz; i++)
    {
      String item = param.elementAt(i);
      //Handle "x y z" style quoted parameters
      if (item != null && item.length() > 0)
      {
        int tok = item.indexOf("\"");
        if (tok == 0)
        {
          boolean done = false;
          String str = null;
          while (!done && i < sz)
          {
            String temp = param.elementAt(i);
            if (str == null)
              str = temp;
            else
              str = str + " " + temp;

            if (str.length() > 1 && temp.endsWith("\""))
              done = true;

            ++i;
          }
          item = done ? str.substring(1, (str.length() - 1)) : str.substring(1); //get rid of openeing and ending marks
          // The inner loop leaves i one past the closing token; stepping back lets the outer
          // loop's increment land on the next unread token.
          --i;
        }

        // Script evaluation and UNC path fixing run after the quotes are removed, so they apply to
        // the joined argument.
        item = m_manager.m_scriptEvaluator.evaluateScript(item);
        item = ConverterLaunch.fixUncPath(item); //fix unc if any

        if (SystemUtils.m_verbose)
          Report.trace("refinery", "appending to launch cmd: '" + item + "'", null);

        cmdLine.addElement(item);
      }
      else
      {
        // Empty or null tokens are traced and dropped, so no empty argument reaches the command
        // line.
        Report.trace(
            "refinery",
            "Skipping the " + i
                + " element of parameter string, parameter is empty string.",
            null);
      }
    }

    return cmdLine;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 97002 $";
  }

}
