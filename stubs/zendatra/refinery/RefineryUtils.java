/* Stand-in of the host server core: the refinery's job directories and system options. */
package zendatra.refinery;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.shared.SharedObjects;

public class RefineryUtils
{
  /** Whether a transferred job's files are removed once they are no longer needed. */
  public static boolean m_refineryTransferCleanUp = true;
  /** Whether zip files go through the server's own zip code rather than the JDK's streams. */
  public static boolean m_useIdcZip = false;

  /** Reads the options from the environment: RefineryTransferCleanUp, UseIdcZip. */
  public static void initRefinerySystemOptions()
  {
    m_refineryTransferCleanUp = SharedObjects.getEnvValueAsBoolean("RefineryTransferCleanUp", true);
    m_useIdcZip = SharedObjects.getEnvValueAsBoolean("UseIdcZip", false);
  }

  /** The job's data directory: TEMP/AGENT/JOBID/, under the binder's temporary directory. */
  public static String getJobDataDir(String agentName, String jobId)
  {
    return DataBinder.getTemporaryDirectory() + agentName + "/" + jobId + "/";
  }

  /** The data directory of the job the request names by Agent_Name and dConvJobID. */
  public static String getJobDataDir(DataBinder binder) throws DataException
  {
    return getJobDataDir(binder.get("Agent_Name"), binder.get("dConvJobID"));
  }

  /** The job's values and, when it names a revision (dID), the revision's document information (QdocInfo). */
  public static void buildCurrentDocData(zendatra.data.Workspace ws, DataBinder binder, java.util.Properties job)
    throws zendatra.data.DataException
  {
    binder.getLocalData().putAll(job);
    if (binder.getLocal("dID") != null)
    {
      zendatra.data.ResultSet rset = ws.createResultSet("QdocInfo", binder);
      if (rset != null && rset.first())
      {
        binder.mergeResultSetRowIntoLocalData(rset);
      }
    }
  }

  /** The JMS queue the conversion requests go to. */
  public static final String REFINERY_JMS_QUEUE = "jms/cs/IBRRequestQueue";

  /** Asks the queue monitor to look at the queue of conversions at once. */
  public static void forcePreConvertedQueueCheck()
  {
    zendatra.server.QueueProcessor.setRefineryJobChanged();
  }

  /** Sets the conversion job's state (RefineryJobs); false when there is no such job. */
  public static boolean forceUpdateConversionJobState(zendatra.data.Workspace ws, String jobId, String state)
    throws DataException
  {
    DataBinder args = new DataBinder();
    args.putLocal("dConvJobID", jobId);
    args.putLocal("dConversionState", state);
    return ws.execute("UrefineryJobState", args) > 0;
  }

  /** Moves the job from the state to the new one, with its message. */
  public static void updateConversionJobState(zendatra.data.Workspace ws, String jobId, String fromState, String state,
    String message) throws DataException
  {
    DataBinder args = new DataBinder();
    args.putLocal("dConvJobID", jobId);
    args.putLocal("fromState", fromState);
    args.putLocal("dConversionState", state);
    args.putLocal("dConvMessage", message == null ? "" : message);
    ws.execute("UrefineryJobStateFrom", args);
  }
}
