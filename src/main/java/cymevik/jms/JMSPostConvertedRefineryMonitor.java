/*
 * Runs a background cleanup that periodically finds JMS conversion jobs whose converted output has
 * outlived an expiration time and removes their job directories. startQueueMonitor launches
 * convertedQueueMonitor on a daemon thread. Each pass takes agent names from the jmsconversion
 * queue directory, walks each agent's job directories under the temporary directory, and reads
 * every _conversion.hda file there. Expired jobs are logged to the server log and the agent log,
 * and deleted only when transfer cleanup is enabled. Passes repeat, with a sleep between them,
 * until the server stops.
 */
package cymevik.jms;

import cymevik.agent.AgentData;
import cymevik.agent.AgentManager;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.refinery.RefineryUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Properties;

/**
 *  Monitors the JMS conversion Job Directories for expired jobs.
 */
public class JMSPostConvertedRefineryMonitor
{
  /**
   * Starts a daemon thread that monitors the converted JMS Job Directories for expired jobs.
   * 
   * @throws ServiceException
   */
  public void startQueueMonitor() throws ServiceException
  {
	Runnable runMonitorConvertedQueue = new Runnable()
	{
		public void run()
		{
		    convertedQueueMonitor();
		}
	};
	Thread postConverterThread = new Thread(runMonitorConvertedQueue);
	postConverterThread.setName("JMSPostConvertedRefineryMonitor");
	// Daemon status keeps this endless loop from holding the JVM open at shutdown.
	postConverterThread.setDaemon(true);
	postConverterThread.start();
  }
  
  /**
   * Periodically scans the converted JMS Job Directories and removes expired jobs
   * until the server stops.
   */
  public void convertedQueueMonitor()
  {
    Report.trace("refinery", "Starting convertedQueueMonitor() ", null);
    
    // Defaults are 2 hours (7,200,000 ms) between passes and 24 hours (86,400,000 ms) of
    // retention; both are read once before the loop, so later changes are not seen.
    long interval = SharedObjects.getTypedEnvironmentInt("PostConversionQueueCleanup", 2 * 60 * 60 * 1000, 
        18, 19);
    
    long expirationTime = SharedObjects.getTypedEnvironmentInt("PostConversionJobExpirationTime", 24 * 60 * 60 * 1000, 
        18, 20);
    
    
    // The stop flag is checked only at the top of each pass, so a stop may wait out a full pass
    // and its sleep.
    while (!SystemUtils.m_isServerStopped)
    {
      Report.trace("refinery", "convertedQueueMonitor(). Entered while loop ", null);
      
      // Entries of the queue directory are taken as agent names; the job directories themselves
      // live under DataBinder's temporary directory, not under the queue.
      String jmsAgentDataDirLoc = SharedObjects.getEnvironmentValue("QueueDir") + "jmsconversion/";
      String[] jmsAgentDataDirLocs = FileUtils.getMatchingFileNames(jmsAgentDataDirLoc, "*");
      
      Report.trace("refinery", "convertedQueueMonitor(). jmsAgentDataDirLocs.length: " + jmsAgentDataDirLocs.length, null);
      
      for (int j = 0; j < jmsAgentDataDirLocs.length; j++) {
          String agentName = jmsAgentDataDirLocs[j].trim();
          // The null checks below let the scan run without an AgentData, skipping only the
          // agent-log messages.
          AgentData adata = AgentManager.getAgent(agentName);
          
          // Obtain job directories for this agent
          String agentDir = DataBinder.getTemporaryDirectory() + agentName + "/";
          String[] dirs = FileUtils.getMatchingFileNames(agentDir, "*");
          int numDirs = dirs.length;
          
          Report.trace("refinery", "Starting check old job directories on agent: " + agentName + "; number of directories: " + numDirs, null);
          
          for (int i = 0; i < numDirs; i++) {
            // Each job directory has its own try, so a parse or delete failure on one job is
            // logged and the scan moves on to the next.
            try {
              String jobId = dirs[i].trim();
              String jobDirName = agentDir + jobId;
              File jobDir = new File(jobDirName);
              
              if (jobDir.isDirectory()) {
                  File[] jobDirFiles = jobDir.listFiles();
                  Report.trace("refinery", "Job Id: " + jobId + "; Job Dir:" + jobDirName, null);
                  
                  for (File file : jobDirFiles) {
                      // Only regular files whose names end in _conversion.hda are read as job
                      // properties; other files are ignored.
                      if (file.isFile() && file.getName().endsWith("_conversion.hda")) {
                          Report.trace("refinery", "_conversion.hda file name: " + file.getName(), null);
                          
                          String convData = FileUtils.loadFile(file.getAbsolutePath(), null, null);
                          Properties props = new Properties();
                          
                          StringUtils.parseProperties(props, convData);
                          String isJmsConversion = props.getProperty("EnableIBROverJMS");
                          String timeConvertedStr = props.getProperty("TimeConverted");
                          
                          // Jobs not flagged EnableIBROverJMS=1 or lacking TimeConverted are never
                          // expired.
                          if (("1".equals(isJmsConversion)) && (timeConvertedStr != null)) {
                              long timeConverted = LocaleUtils.parseODBC(timeConvertedStr).getTime();
                              long curTime = System.currentTimeMillis();
                              
                              // Example: a job converted at 08:00 with the 24-hour default expires
                              // once the current time passes 08:00 the next day; at exactly that
                              // instant it is kept.
                              if ((timeConverted + expirationTime) < curTime) {
                                  Report.trace("refinery", "Entered If ", null);
                                  String dDocName = props.getProperty("dDocName");
                                  String dConvJobID = props.getProperty("dConvJobID");
                                  String errMsg = LocaleUtils.encodeMessage("csConvertedDocumentExpired", null, new Object[] { dConvJobID, dDocName, agentName, timeConvertedStr }); 
                                 
                                  Report.info(null, errMsg, null);
                                  if (adata != null) {
                                    adata.getAgentLogger().logMsg(dConvJobID, errMsg);
                                  }
                                  
                                  // With m_refineryTransferCleanUp off, the job is only reported,
                                  // and it is reported again on every later pass.
                                  if (RefineryUtils.m_refineryTransferCleanUp) {
                                      Report.trace("refinery", "Deleting jobDir: " + jobDir.getName(), null);
                                      
                                      // Delete expired job from converted queue
                                      FileUtils.deleteDirectory(jobDir, true);
                                  }
                                  
                                  Report.trace("refinery", "Deleted jobDir: " + jobDir.getName(), null);
                              }
                          }
                          else {
                              Report.trace("refinery", "Skipping Deleting jobDir: " + jobDir.getName(), null);
                          }
                      }
                  }
              }
            }
            catch (Exception e) {
                String errMsg = LocaleUtils.encodeMessage("csAgentErrorScanExpiredJobDirs", null);
                
                if (adata != null) {
                  adata.getAgentLogger().logError(errMsg, e);
                }
                
                Report.trace(null, "Error checking job directories on agent: " + agentName, e);
            }
          }
          
          Report.trace("refinery", "Finished checking old job directories on agent: " + agentName, null);
      }
      
      Report.trace("refinery", "finished check expired jobs on all agents; next check in " + interval + " ms", null);
  
      // The sleep comes after the scan, so the first pass runs as soon as the thread starts.
      SystemUtils.sleep(interval);
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 152829 $";
  }
}
