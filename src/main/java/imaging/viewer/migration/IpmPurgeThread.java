/*
 * Purges annotations and then supporting content in batches, using the same lock, claim and
 * release pattern as migration but with flag "D" and deletion. Each pass takes the folder lock,
 * queries up to a configured number of rows, marks them "D" in one transaction and releases the
 * lock. It then deletes each row's revision through DELETE_REV, using the child id as dID, and
 * removes the row's tracking entry with a delete query. Both phases always run, and the thread
 * ends only when the supporting-content query returns no rows or when an exception is thrown.
 */
package imaging.viewer.migration;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.MapParameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Properties;

public class IpmPurgeThread implements Runnable
{
  public Workspace m_workspace = null;

  public IpmPurgeThread(Workspace workspace)
  {
    m_workspace = workspace;
  }
  
  @Override
  public void run()
  {
    // isAnnotationsCompleted survives across passes so the thread moves to supporting content
    // after the first empty annotation batch; inTrans drives rollback in the catch block.
    boolean isAnnotationsCompleted = false, inError = false, inTrans = false;
    // No marker-file check here, so only an empty supporting-content batch or an error leaves this
    // loop.
    while(true)
    {
      try
      {
        Report.trace("imaging", "Initializing IPM purge operation. Getting lock on IPM migration folder", null);
        // A failed lock attempt skips the pass and retries immediately.
        if (!IpmMigrationsUtils.getIpmMigrationFolderLock())
        {
          // another worker holds the lock; try again
          Report.error("imaging", "Unable to lock IPM Migration folder", null);
          continue;
        }
        Report.trace("imaging", "Got lock on IPM Migration folder.", null);
        // IpmPurgeBatchSizePerWorkerThread, default 500, is read each pass and becomes
        // MaxQueryRows for the claim query.
        int ipmMigrationBatchSizePerWorkerThread = SharedObjects.getEnvironmentInt("IpmPurgeBatchSizePerWorkerThread", 500);
        if (!isAnnotationsCompleted)
        {
          Report.trace("imaging", "Performing annotation migration", null);
          // Get a list of docids to be processed
          DataBinder serviceBinder = new DataBinder();
          serviceBinder.putLocal("dataSource", "AnnotationsToPurge");
          serviceBinder.putLocal("MaxQueryRows", "" + ipmMigrationBatchSizePerWorkerThread);
          serviceBinder.putLocal("resultName", "AnnotationsToPurge");
          Service qService = IpmMigrationsUtils.createDummyService(serviceBinder, m_workspace);
          qService.createResultSetSQL();
          ResultSet rset = serviceBinder.getResultSet("AnnotationsToPurge");
          if (rset != null && rset.isRowPresent())
          {
            rset.first();
            do
            {
              // Annotation rows are flagged by parent id alone, taken from column 0.
              String ipmParentId = rset.getStringValue(0);
              MapParameters params = new MapParameters(new HashMap<>());
              params.setObject("ipmParentId", ipmParentId);
              params.setObject("migrationFlag", "D");
              m_workspace.addBatch("UipmAnnotationsStatus", params);
            }
            while (rset.next());
            // The "D" flags for the whole batch commit together; inTrans set before executeBatch
            // lets the catch block roll back a failed claim.
            m_workspace.beginTran();
            inTrans = true;
            m_workspace.executeBatch();
            m_workspace.commitTran();
            inTrans = false;
            // Lock released before the deletions, so other workers can claim further batches while
            // this one deletes.
            IpmMigrationsUtils.releaseIpmMigrationFolderLock();
            Report.trace("imaging", "Released lock on IPM migration folder", null);
            
            rset.first();
            do
            { 
              // Column 1, the child id, is the dID handed to DELETE_REV.
              String ipmChildId = rset.getStringValue(1);
              try
              {
                DataBinder buildBinder = new DataBinder();
                buildBinder.putLocal("dID", ipmChildId);
                Service service = IpmMigrationsUtils.createDummyService(buildBinder, m_workspace);
                service.executeServiceSimple("DELETE_REV");
              }
              catch (ServiceException srvEx)
              {
                String errMsg = srvEx.getMessage();
                // The error is tolerated only when the message contains "csNoRevisions" or
                // "csAllRevisionsDeleted" at an index above 0, e.g. a message with the key at
                // index 5 gives 5 > 0 and is skipped; with no match both calls return -1 and the
                // exception is rethrown, reaching the outer catch and ending the thread.
                if (errMsg.indexOf("csNoRevisions") <= 0 && errMsg.indexOf("csAllRevisionsDeleted") <= 0)
                {
                  throw new ServiceException(srvEx);
                }
              }
              // The tracking row is deleted after a successful or tolerated delete, so a revision
              // that was already gone still has its row cleared; a rethrown error skips this and
              // leaves the row in place.
              Properties props = new Properties();
              props.put("ipmChildId", ipmChildId);
              m_workspace.execute("DIpmAnnotationsSuccessfulRows", new PropParameters(props));              
            }
            while (rset.next());
            
          }
          else
          {
            // An empty annotation batch ends the annotation phase; continue retakes the lock in
            // the next pass for supporting content.
            isAnnotationsCompleted = true;
            IpmMigrationsUtils.releaseIpmMigrationFolderLock();
            Report.trace("imaging", "Released lock on IPM migration folder", null);
            Report.trace("imaging", "There aren't any annotation documents left to purge. Move to supporting content.", null);
            continue;
          }
          
        }
        else // Annnotation Migration Complete
        {
          Report.trace("imaging", "Performing supporting content purge", null);
          DataBinder serviceBinder = new DataBinder();
          serviceBinder.putLocal("dataSource", "SupContentToPurge");
          serviceBinder.putLocal("MaxQueryRows", "" + ipmMigrationBatchSizePerWorkerThread);
          serviceBinder.putLocal("resultName", "SupContentToPurge");
          Service qService = IpmMigrationsUtils.createDummyService(serviceBinder, m_workspace);
          qService.createResultSetSQL();
          ResultSet rset = serviceBinder.getResultSet("SupContentToPurge");
          if (rset != null && rset.isRowPresent())
          {
            rset.first();
            do
            {
              String ipmParentId = rset.getStringValue(0);
              String ipmChildId = rset.getStringValue(1);
              // Supporting-content rows are flagged by both parent and child id.
              MapParameters params = new MapParameters(new HashMap<>());
              params.setObject("ipmParentId", ipmParentId);
              params.setObject("ipmChildId", ipmChildId);
              params.setObject("migrationFlag", "D");
              m_workspace.addBatch("UipmSupContentStatus", params);
            }
            while (rset.next());
            m_workspace.beginTran();
            inTrans = true;
            m_workspace.executeBatch();
            m_workspace.commitTran();
            inTrans = false;
            IpmMigrationsUtils.releaseIpmMigrationFolderLock();
            Report.trace("imaging", "Released lock on IPM migration folder", null);
            
            rset.first();
            do
            {
              String ipmParentId = rset.getStringValue(0);
              String ipmChildId = rset.getStringValue(1);
              String ipmKey = rset.getStringValue(2);  
              try
              {
                DataBinder buildBinder = new DataBinder();
                buildBinder.putLocal("dID", ipmChildId);
                Service service = IpmMigrationsUtils.createDummyService(buildBinder, m_workspace);
                // Deletion uses only the child id as dID, the same as for annotations.
                service.executeServiceSimple("DELETE_REV");
              }
              catch (ServiceException srvEx)
              {
                String errMsg = srvEx.getMessage();
                if (errMsg.indexOf("csNoRevisions") <= 0 && errMsg.indexOf("csAllRevisionsDeleted") <= 0)
                {
                  throw new ServiceException(srvEx);
                }
              }
              Properties props = new Properties();
              props.put("ipmChildId", ipmChildId);
              // Clears the supporting-content tracking row once its revision is deleted or found
              // to be already removed.
              m_workspace.execute("DIpmSupContentSuccessfulRows", new PropParameters(props));
            }
            while (rset.next());
          }
          else
          {
            // No supporting-content rows are left, which is the normal way the purge thread ends.
            Report.trace("imaging", "No supporting content docs present to migrate. Exiting...", null);
            IpmMigrationsUtils.releaseIpmMigrationFolderLock();
            Report.trace("imaging", "Released lock on IPM migration folder", null);
            m_workspace.releaseConnection();
            break;
          }
        }
      }
      catch (Exception ex)
      {
        // inError backs up the break so the loop cannot run another pass after a failure.
        inError = true;
        Report.error("imaging", "Error in Ipm Purge Thread. Will exit...", ex);
        IpmMigrationsUtils.releaseIpmMigrationFolderLock();
        if (inTrans)
        {
          // Only a failure during the claim transaction is rolled back; deletions that already ran
          // are not undone.
          m_workspace.rollbackTran();
        }
        break;
      }
      finally
      {
        // Returns the connection after every pass, including the continue and break paths.
        m_workspace.releaseConnection();
      }
      if (inError) break;
    }
  }
  /**
   * Returns a fixed version string and ignores its argument.
   */
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 130686 $";
  }
}
