/*
 * Sets up the migration state directory and starts a background timer. On every tick, the timer
 * checks that directory for marker files and runs the data migration and/or purge service against
 * the stored workspace. Call init once after construction, or call schedule once the directory
 * exists; the timer task reads m_workspace each time it runs. Migration depends on both its marker
 * file and server configuration flags, while purging depends only on its marker file.
 */
package imaging.viewer.migration;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Initializes migration and kicks off migration timer.
 */
public class IpmMigrationInitializer {

    /**
     *   Timer running every interval to check for migrate and purge file existence in migration dir.
     */
    public Timer m_timer;

    /*
     *   Associated workspace
     */
    public Workspace m_workspace;

    public IpmMigrationInitializer(Workspace ws)
            throws DataException, ServiceException {
        // Only stores the workspace; nothing is scheduled until init or schedule is called.
        m_workspace = ws;
    }

    /**
     * Schedules a timer task which will look for migrate and purge files and execute services accordingly
     * @throws DataException
     * @throws ServiceException
     */
    public void init() throws ServiceException, DataException {
        //Create the migration state directory If it doesn't exist.
        FileUtils.checkOrCreateDirectory(IpmMigrationConstants.IPM_MIGRATION_BASE_DIR,
                4);

        // Schedule a timer which periodically checks directory for both migrate and purge file.
        schedule();
    }

    /**
     * Schedules a timer that checks the directory for both purge and migrate file.
     */
    public void schedule() {
        // The interval is in seconds from server configuration, defaulting to 15, and is converted
        // to milliseconds below, so 15 gives a 15000 ms period.
        int ipmMigrationCheckInterval = SharedObjects.getEnvironmentInt("IpmMigrationCheckInterval", 15);
        // The true flag makes the timer a daemon thread, so it does not keep the process alive.
        m_timer = new Timer(IpmMigrationConstants.IPM_MIGRATION_THREAD_NAME, true);
        // A zero delay runs the first check immediately, then repeats at the fixed period.
        m_timer.schedule(new IpmMigrationInitializeTask(), 0, ipmMigrationCheckInterval * 1000);

        Report.trace("imaging", "Scheduled a Ipm Migration Timer task.", null);
    }

    /**
     * Scheduled TimerTask which looks for a migration or purge file Based on this it calls the
     * corresponding service.
     *
     */
    class IpmMigrationInitializeTask extends TimerTask {
        /**
         * Runs the migration and/or purge service depending on which files exist.
         */
        @Override
        public void run() {
            try {
                Report.trace("imaging", "Ipm Migration Timer Start", null);

                boolean shouldRunMigration = FileUtils.checkPathExists(IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                        "/migration.run");
                boolean shouldPurgeData = FileUtils.checkPathExists(IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                        "/migration.purge");

                boolean shouldMigrateSupContent = SharedObjects.getEnvValueAsBoolean("ImagingMigrateSuppContent", true);
                boolean shouldMigrateAnnotations = SharedObjects.getEnvValueAsBoolean("ImagingMigrateAnnotations", true);

                // Migration is skipped only when both supplemental content and annotation
                // migration are turned off; leaving either one on keeps migration allowed.
                if (!shouldMigrateSupContent && !shouldMigrateAnnotations) {
                    //User configurable flags are set to disable supplemental content and annotation migration.
                    shouldRunMigration = false;
                }

                // Migration also requires the annotation table flag, which defaults to false, so
                // it stays off unless that setting is present and true.
                if (!SharedObjects.getEnvValueAsBoolean("IpmAnnotationTableExists", false)) {
                    shouldRunMigration = false;
                }

                // When both markers exist in the same tick, migration runs before purge; nothing
                // here removes the marker files.
                if (shouldRunMigration) {
                    Report.trace("imaging", "Invoking IMAGING_MIGRATE_DATA service.", null);
                    // Each service invocation gets its own fresh binder.
                    DataBinder buildBinder = new DataBinder();
                    Service service = IpmMigrationsUtils.createDummyService(buildBinder, m_workspace);
                    service.executeServiceSimple("IMAGING_MIGRATE_DATA");
                }

                if (shouldPurgeData) {
                    Report.trace("imaging", "Invoking IMAGING_PURGE_OLD_DATA service.", null);
                    DataBinder buildBinder = new DataBinder();
                    Service service = IpmMigrationsUtils.createDummyService(buildBinder, m_workspace);
                    service.executeServiceSimple("IMAGING_PURGE_OLD_DATA");
                } else {
                    Report.trace("imaging", "Nothing to do. Returning.", null);
                }
            } catch (Exception e) {
                // Catching every exception keeps the timer alive; an exception escaping a
                // TimerTask would cancel the Timer and stop all later checks.
                Report.error("imaging", "IMAGING_MIGRATE_DATA failed", e);
            }
        }
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 169515 $";
    }
}
