/*
 * Migrates annotations and then supporting content in batches for as long as a run-marker file
 * exists under the migration base directory. Each pass takes a folder lock shared with other
 * workers, queries up to a configured number of rows, marks those rows with flag "P" in one
 * transaction, releases the lock, and only then calls a migration service for each row, so the
 * lock covers just the claim step. Annotation batches repeat until the query comes back empty,
 * then the thread switches to supporting content and ends when that query is empty too. Any
 * exception rolls back an open transaction, releases the lock and ends the thread; every pass
 * returns the workspace connection in finally.
 */
package imaging.viewer.migration;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.HashMap;

public class IpmMigrationThread implements Runnable
{
  /**
   * Workspace used by every pass for queries, batched status updates and transactions.
   */
  public Workspace m_workspace = null;

  public IpmMigrationThread(Workspace workspace)
  {
    m_workspace = workspace;
  }
  
  @Override
public void run()
  {
    // isAnnotationsCompleted persists across loop passes, so once an empty annotation batch is
    // seen every later pass goes straight to supporting content; inTrans tells the catch block
    // whether a rollback is needed.
    boolean isAnnotationsCompleted = false, inError = false, inTrans = false;
    // Both switches are read once when run starts, so changing them affects only a newly started
    // thread.
    boolean shouldMigrateSupContent = SharedObjects.getEnvValueAsBoolean("ImagingMigrateSuppContent", true);
    boolean shouldMigrateAnnotations = SharedObjects.getEnvValueAsBoolean("ImagingMigrateAnnotations", true);
    // The marker file is checked again before each pass, so deleting it stops the thread after the
    // current batch finishes.
    while (FileUtils.checkPathExists(IpmMigrationConstants.IPM_MIGRATION_BASE_DIR + "/migration.run"))
    {
      try
      {
        Report.trace("imaging", "Initializing IPM migration. Getting lock on IPM migration folder", null);
        // When the lock is not obtained the pass does nothing else and the loop retries at once,
        // still subject to the marker-file check.
        if (!IpmMigrationsUtils.getIpmMigrationFolderLock())
        {
          // another worker holds the lock; try again
          Report.error("imaging", "Unable to lock IPM Migration folder", null);
          continue;
        }
        Report.trace("imaging", "Got lock on IPM Migration folder.", null);
        // Read on every pass, so a changed setting applies from the next batch; it becomes
        // MaxQueryRows and caps the rows claimed per pass.
        int ipmMigrationBatchSizePerWorkerThread = SharedObjects.getEnvironmentInt("IpmMigrationBatchSizePerWorkerThread", 500);

        // With annotation migration switched off, the flag sends this pass and all later ones to
        // the supporting-content branch.
        if (!shouldMigrateAnnotations)
        {
          isAnnotationsCompleted = true;
        }
        if (!isAnnotationsCompleted)
        {
          Report.trace("imaging", "Performing annotation migration", null);
          // Get a list of docids to be processed
          DataBinder serviceBinder = new DataBinder();
          serviceBinder.putLocal("dataSource", "AnnotationsToMigrate");
          serviceBinder.putLocal("MaxQueryRows", "" + ipmMigrationBatchSizePerWorkerThread);
          serviceBinder.putLocal("resultName", "AnnotationsToMigrate");
          Service qService = IpmMigrationsUtils.createDummyService(serviceBinder, m_workspace);
          // Runs the query named by dataSource; the rows are then read back from the binder under
          // the resultName.
          qService.createResultSetSQL();
          ResultSet rset = serviceBinder.getResultSet("AnnotationsToMigrate");
          if (rset != null && rset.isRowPresent())
          {
            rset.first();
            do
            {
              // Only column 0, the parent id, is needed to flag an annotation row.
              String ipmParentId = rset.getStringValue(0);
              MapParameters params = new MapParameters(new HashMap<>());
              params.setObject("ipmParentId", ipmParentId);
              params.setObject("migrationFlag", "P");
              m_workspace.addBatch("UipmAnnotationsStatus", params);
            }
            while (rset.next());
            // All queued updates apply in one transaction, so a batch is claimed whole or not at
            // all; inTrans is set before executeBatch so that a failure there is rolled back.
            m_workspace.beginTran();
            inTrans = true;
            m_workspace.executeBatch();
            m_workspace.commitTran();
            inTrans = false;
            
            // The lock is released after the claim commits but before the slow per-row service
            // calls, so another worker can claim the next batch in the meantime.
            IpmMigrationsUtils.releaseIpmMigrationFolderLock();
            Report.trace("imaging", "Released lock on IPM migration folder", null);
            
            // The cursor is rewound to walk the same claimed rows again, now passing columns 0 and
            // 1 to the migration service.
            rset.first();
            do
            {
              String ipmParentId = rset.getStringValue(0);
              String ipmChildId = rset.getStringValue(1);
              DataBinder buildBinder = new DataBinder();
              buildBinder.putLocal("ipmParentId", ipmParentId);
              buildBinder.putLocal("ipmChildId", ipmChildId);
              Service service = IpmMigrationsUtils.createDummyService(buildBinder, m_workspace);
              service.executeServiceSimple("IMAGING_MIGRATE_ANNOTATIONS_BY_ID");
            }
            while (rset.next());
          }
          else
          {
            // A missing or empty result marks annotations done; continue starts a new pass, which
            // takes the lock again and enters the supporting-content branch.
            isAnnotationsCompleted = true;
            IpmMigrationsUtils.releaseIpmMigrationFolderLock();
            Report.trace("imaging", "Released lock on IPM migration folder", null);
            Report.trace("imaging", "There aren't any annotation documents left to migrate. Move to supporting content.", null);
            continue;
          }
        }
        else // Annotation Migration Complete
        {
          // Annotations are finished and supporting content is switched off, so there is nothing
          // left to do.
          if (!shouldMigrateSupContent)
          {
            // we are done with everything. exit the thread.
            IpmMigrationsUtils.releaseIpmMigrationFolderLock();
            break;
          }
          Report.trace("imaging", "Performing supporting content migration", null);
          DataBinder serviceBinder = new DataBinder();
          serviceBinder.putLocal("dataSource", "SupContentToMigrate");
          serviceBinder.putLocal("MaxQueryRows", "" + ipmMigrationBatchSizePerWorkerThread);
          serviceBinder.putLocal("resultName", "SupContentToMigrate");
          Service qService = IpmMigrationsUtils.createDummyService(serviceBinder, m_workspace);
          qService.createResultSetSQL();
          ResultSet rset = serviceBinder.getResultSet("SupContentToMigrate");
          if (rset != null && rset.isRowPresent())
          {
            rset.first();
            do
            {
              // Supporting-content rows are flagged by both parent and child id, unlike annotation
              // rows.
              String ipmParentId = rset.getStringValue(0);
              String ipmChildId = rset.getStringValue(1);
              MapParameters params = new MapParameters(new HashMap<>());
              params.setObject("ipmParentId", ipmParentId);
              params.setObject("migrationFlag", "P");
              params.setObject("ipmChildId", ipmChildId);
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
              // Column 2 supplies ipmKey, which only the supporting-content service receives.
              String ipmKey = rset.getStringValue(2);
              DataBinder buildBinder = new DataBinder();
              buildBinder.putLocal("ipmParentId", ipmParentId);
              buildBinder.putLocal("ipmChildId", ipmChildId);
              buildBinder.putLocal("ipmKey", ipmKey);
              Service service = IpmMigrationsUtils.createDummyService(buildBinder, m_workspace);
              service.executeServiceSimple("IMAGING_MIGRATE_SUPCONTENT_BY_ID");
            }
            while (rset.next());
          }
          else
          {
            // An empty supporting-content batch means both phases are finished, so the thread
            // ends.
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
        // inError makes the check after finally leave the loop even if control reaches it.
        inError = true;
        Report.error("imaging", "Error in Ipm Migration Thread. Will exit...", ex);
        IpmMigrationsUtils.releaseIpmMigrationFolderLock();
        if (inTrans)
        {
          // Rollback is needed only when the failure came between beginTran and commitTran; errors
          // in the per-row service calls occur after commit, so those rows keep their "P" flag.
          m_workspace.rollbackTran();
        }
        break;
      }
      finally
      {
        // Runs after every pass, including the continue and break paths, so each batch gives its
        // connection back.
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
    return "releaseInfo=dev,releaseRevision=$Rev: 169515 $";
  }
}
