/*
 * Background monitor that waits 60 seconds, obtains the workspace of the SystemDatabase provider,
 * then every 60 seconds counts revisions in GENWWW and DONE status and in-process workflow
 * documents and writes the three counts to the monitor trace. If no provider is found the loop
 * never runs, and it ends once the server reports it has stopped.
 */
package norsator;

import zendatra.common.Report;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.SharedObjects;

public class WorkflowQuery implements Runnable
{
  int timeDelay = 60000;
  Workspace workSpace = null;
  int numConnections = 0;

  WorkflowQuery(int numCons) {
    this.numConnections = numCons; }

  public void start()
  {
    String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
    Thread t = new Thread(this, "DocumentStateMonitor " + idcName);
    t.start();
  }

  public void run()
  {
    boolean done = false;

    // Sleeping before the provider lookup means nothing is queried during the first minute after
    // start.
    SystemUtils.sleep(this.timeDelay);

    Provider provider = Providers.getProvider("SystemDatabase");
    if (provider != null) {
      this.workSpace = ((Workspace)provider.getProvider());
    }
    while ((!done) && (this.workSpace != null) && (!SystemUtils.m_isServerStopped))
    {
      getInfo();
      SystemUtils.sleep(this.timeDelay);
    }
  }

  /**
   * Each count defaults to 0 when its query returns no result set or no row; a DataException from
   * any query is printed and the remaining traces are skipped, and the connection is released in
   * finally after every pass.
   */
  public void getInfo()
  {
    try
    {
      if (this.workSpace != null) {
        int genWWWCount = 0;
        int doneCount = 0;
        int workflowCount = 0;
        ResultSet resultSet = this.workSpace.createResultSetSQL("SELECT COUNT(*) FROM Revisions WHERE Revisions.dStatus = 'GENWWW'");
        if ((resultSet != null) && (resultSet.isRowPresent())) {
          // COUNT(*) is read as a string from column 0 and parsed, so "12" becomes 12.
          genWWWCount = Integer.parseInt(resultSet.getStringValue(0));
        }
        resultSet = this.workSpace.createResultSetSQL("SELECT COUNT(*) FROM Revisions WHERE Revisions.dStatus = 'DONE'");
        if ((resultSet != null) && (resultSet.isRowPresent())) {
          doneCount = Integer.parseInt(resultSet.getStringValue(0));
        }
        resultSet = this.workSpace.createResultSetSQL("SELECT COUNT(*) FROM WorkflowDocuments WHERE WorkflowDocuments.dWfDocState = 'INPROCESS'");
        if ((resultSet != null) && (resultSet.isRowPresent())) {
          workflowCount = Integer.parseInt(resultSet.getStringValue(0));
        }

        Report.trace("monitor", null, "csMonitorUpdateDoneState", new Object[] { Integer.valueOf(doneCount) });
        Report.trace("monitor", null, "csMonitorUpdateGenWWWState", new Object[] { Integer.valueOf(genWWWCount) });
        Report.trace("monitor", null, "csMonitorUpdateWorkflowDocuments", new Object[] { Integer.valueOf(workflowCount) });
      }
    }
    catch (DataException e1)
    {
      e1.printStackTrace();
    }
    finally
    {
      this.workSpace.releaseConnection();
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 103611 $";
  }
}
