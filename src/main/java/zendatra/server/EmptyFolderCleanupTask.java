/*
 * Keeps a daily recurring scheduled job registered or removed according to the
 * EnableEmptyFolderCleanupScheduledJob setting. When the job runs, it deletes empty folders below
 * the vault and below every folder named "documents" beneath the weblayout root. processJob checks
 * the setting again, and processEmptyFolders reads both roots. It then starts a two-thread
 * scheduler that runs a DeleteEmptyFolderTask after five seconds and interrupts it once the
 * configured run time is reached, and it blocks until that scheduler terminates. The cleanup walks
 * folders depth first and checks the thread's interrupt flag at each step, so cancellation stops
 * it promptly.
 */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.converter.ConverterUtils;
import zendatra.server.jobs.JobState;
import zendatra.server.jobs.ScheduledJobImplementor;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The EmptyFolderCleanupTask performs cleanup task to delete empty folders
 * under [VaultDir] and [WeblayoutDir]\documents
 */
public class EmptyFolderCleanupTask implements ScheduledJobImplementor {
    private static final String TRACE_SECTION = "scheduledjobs";
    /**
     * Run-time limit in seconds, -1 until the first call to getCleanupJobTotalRunTimeInSecond
     * computes it; after that the stored value is returned, so later changes to the setting are
     * not picked up while the class stays loaded.
     */
    private static long s_cleanupJobTotalRunTimeInSecond = -1;
    /**
     * Flipped by the first caller, so the setting is read and clamped only once.
     */
    private static final AtomicBoolean s_cleanupJobTotalRunTimeInSecondInitialized = new AtomicBoolean(false);
    private static final int CLEANUP_JOB_TOTAL_RUN_TIME_IN_MINUTE_MIN = 1;
    private static final int CLEANUP_JOB_TOTAL_RUN_TIME_IN_MINUTE_MAX = 30;

    /**
     * Reads EmptyFolderCleanupJobTotalRunTimeInMinute (default 10), clamps it into 1 to 30 minutes
     * and converts it to seconds. For example, 0 becomes 1 and gives 60, 45 becomes 30 and gives
     * 1800, and the default gives 600; the product can never exceed 1800, so the int
     * multiplication cannot overflow.
     */
    private static long getCleanupJobTotalRunTimeInSecond() {
        if (!s_cleanupJobTotalRunTimeInSecondInitialized.getAndSet(true)) {
            // Allow the configuration to specify an run time in Minute, with a default value
            int totalRunTimeInMinute = SharedObjects.getEnvironmentInt("EmptyFolderCleanupJobTotalRunTimeInMinute", 10);
            if (totalRunTimeInMinute < CLEANUP_JOB_TOTAL_RUN_TIME_IN_MINUTE_MIN) {
                totalRunTimeInMinute = CLEANUP_JOB_TOTAL_RUN_TIME_IN_MINUTE_MIN;
            } else if (totalRunTimeInMinute > CLEANUP_JOB_TOTAL_RUN_TIME_IN_MINUTE_MAX) {
                totalRunTimeInMinute = CLEANUP_JOB_TOTAL_RUN_TIME_IN_MINUTE_MAX;
            }
            s_cleanupJobTotalRunTimeInSecond = totalRunTimeInMinute * 60;
        }
        return s_cleanupJobTotalRunTimeInSecond;
    }

    // scheduled job fields
    protected JobState m_jState = null;
    /**
     * Together with m_jState and m_cxt, holds the arguments of the most recent processJob call.
     */
    protected Workspace m_workspace = null;
    protected ExecutionContext m_cxt = null;

    /**
     * Utility method to add or remove the EmptyFolderCleanup scheduled job based on the configuration
     * @param binder
     * @param cxt
     */
    public synchronized static void scheduleOrDeleteEmptyFolderCleanupJob(DataBinder binder, ExecutionContext cxt) {
        // Get relevant environment values
        final boolean enableEmptyFolderCleanupScheduledJob = SharedObjects
                .getEnvValueAsBoolean("EnableEmptyFolderCleanupScheduledJob", false);
        // The job is always stored through the workspace named "system", whatever workspace the
        // caller uses; cxt is passed on to the storage calls.
        final Workspace ws = WorkspaceUtils.getWorkspace("system");

        // Add the job to scheduled job table for the cleanup processing
        final String jobName = "VaultWeblayoutEmptyFolderCleanupJob";
        // One binder describes the job for both branches, so adding and deleting always act on the
        // same dSjName; sjClassName names this class, so running the job means calling processJob
        // on an instance of it.
        DataBinder jobBinder = new DataBinder();
        jobBinder.putLocal("dSjName", jobName);
        jobBinder.putLocal("sjClassName", EmptyFolderCleanupTask.class.getName());
        jobBinder.putLocal("dSjInitUser", "sysadmin");
        jobBinder.putLocal("dSjCategory", "VaultWeblayoutMaintenance");
        jobBinder.putLocal("dSjDescription", "Vault and Weblayout Empty Folder Cleanup Scheduled Job");
        jobBinder.putLocal("dSjQueueType", "S");
        jobBinder.putLocal("dSjType", "R");
        jobBinder.putLocal("dSjInterval", "1d");
        jobBinder.putLocal("dSjPriority", "12");

        ScheduledJobStorage jobStorage = null;
        try {
            jobStorage = ScheduledJobManager.getStorage(ws);
            if (enableEmptyFolderCleanupScheduledJob) {
                // Enabled: the job described by jobBinder is handed to checkOrAddTaskWithLock; the
                // method is static synchronized, so two calls within this process never add and
                // delete at the same time.
                jobStorage.checkOrAddTaskWithLock(jobBinder, ws, cxt, 0);
            } else {
                // Delete the job when the cleanup is disabled
                JobState jState = new JobState();
                jState.m_data = jobBinder;
                jobStorage.deleteJob(jState, true, ws, cxt);
            }
            Report.trace(TRACE_SECTION, String.format("Successfully %s %s",
                    (enableEmptyFolderCleanupScheduledJob ? "scheduled" : "deleted"), jobName), null);
        } catch (Exception e) {
            Report.error(TRACE_SECTION, String.format("Failed to %s %s",
                    (enableEmptyFolderCleanupScheduledJob ? "schedule" : "delete"), jobName), e);
        }
    }

    @Override
    public Object processJob(final JobState jState, final Workspace ws, final ExecutionContext cxt)
            throws ServiceException, DataException {
        m_jState = jState;
        m_workspace = ws;
        m_cxt = cxt;

        // Checked again at run time, so turning the setting off stops cleanup even while the job
        // is still in the schedule.
        if (SharedObjects.getEnvValueAsBoolean("EnableEmptyFolderCleanupScheduledJob", false)) {
            processEmptyFolders();
        } else {
            Report.info(TRACE_SECTION, "EmptyFolderCleanupTask: "
                    + "Skip processing as configuration 'EnableEmptyFolderCleanupScheduledJob' is not turned on.",
                    null);
        }

        // Always null; the outcome is reported only through trace and log messages.
        return null;
    }

    /**
     * This method and the three below do nothing or return null, because all the work happens
     * synchronously inside processJob.
     */
    @Override
    public void updateProgress(final int type, final IdcMessage msg, final DataBinder binder, final Map args,
            final Workspace ws) throws ServiceException, DataException {
    }

    @Override
    public void finishJob() {
    }

    @Override
    public void buildResult() {
    }

    @Override
    public DataResultSet createExceptionSet(final DataBinder binder) {
        return null;
    }

    /**
     * Processes empty folders under vault subfolders and weblayout\documents\ folder
     */
    private void processEmptyFolders() {
        // Vault cleanup is optional. When it is disabled, vaultRootPath becomes null and only
        // weblayout is processed. When it is enabled but VaultDir is missing or empty, the whole
        // run is skipped, weblayout included. WeblayoutDir is required in every case.
        boolean enableEmptyFolderCleanupUnderVaultDir = SharedObjects
                .getEnvValueAsBoolean("EnableEmptyFolderCleanupUnderVaultDir", false);
        String vaultRootPath = SharedObjects.getEnvironmentValue("VaultDir");
        if (enableEmptyFolderCleanupUnderVaultDir) {
            if (vaultRootPath == null || vaultRootPath.isEmpty()) {
                Report.info(TRACE_SECTION, "EmptyFolderCleanupTask skipped as VaultDir was not available.", null);
                return;
            }
        } else {
            // Not to process vault folders by setting to null
            vaultRootPath = null;
        }
        String weblayoutRootPath = SharedObjects.getEnvironmentValue("WeblayoutDir");
        if (weblayoutRootPath == null || weblayoutRootPath.isEmpty()) {
            Report.info(TRACE_SECTION, "EmptyFolderCleanupTask skipped as WeblayoutDir was not available.", null);
            return;
        }

        Report.info(TRACE_SECTION, "EmptyFolderCleanupTask started.", null);
        ScheduledExecutorService scheduler = null;
        // Example with the default 10 minutes: the cleanup starts 5 seconds after scheduling, is
        // interrupted at 600 seconds, and this thread waits at most 605 seconds for the scheduler.
        long totalRunTimeInSecond = getCleanupJobTotalRunTimeInSecond();
        try {
            // Two threads let the cancelling task fire while the cleanup task is still occupying
            // the other thread.
            scheduler = Executors.newScheduledThreadPool(2);

            // Runs the task once after a short delay
            ScheduledFuture<?> taskHandle = scheduler.schedule(
                    new DeleteEmptyFolderTask(vaultRootPath, weblayoutRootPath, "documents"), 5, TimeUnit.SECONDS);

            // Schedule a second task to cancel the first one once the total run time is reached
            scheduler.schedule(() -> taskHandle.cancel(true), totalRunTimeInSecond, TimeUnit.SECONDS);

        } finally {
            if (scheduler != null) {
                Report.info(TRACE_SECTION,
                        String.format(
                                "EmptyFolderCleanupTask: the cleanup task was scheduled to run for %d seconds.",
                                totalRunTimeInSecond),
                        null);
                // Turn on the shutdown flag of the scheduler, but don't wait here
                scheduler.shutdown();
            }
        }

        // The extra 5 seconds beyond the cancel time give the interrupted cleanup time to notice
        // the flag and return.
        try {
            // Wait for the scheduler to terminate if it is not already terminated
            if (!scheduler.awaitTermination(totalRunTimeInSecond + 5, TimeUnit.SECONDS)) {
                Report.warning(TRACE_SECTION, "EmptyFolderCleanupTask: Scheduler did not terminate in time.", null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the InterruptedException cleared, so code further
            // up the thread can still see it.
            Thread.currentThread().interrupt();
            Report.warning(TRACE_SECTION,
                    "EmptyFolderCleanupTask: Main thread interrupted while waiting for Scheduler termination.", null);
        }
        Report.info(TRACE_SECTION, "EmptyFolderCleanupTask ended.", null);

    }

    /**
     * The Runnable task class that runs to delete the empty folders under [VaultDir] and WeblayoutDir\documents
     *
     */
    class DeleteEmptyFolderTask implements Runnable {
        /** VaultDir if specified or null to skip vault cleanup */
        private String vaultRootPath;
        /** WeblayoutDir path to weblayout\documents\ search from */
        private String weblayoutRootPath;
        /** weblayout target folder name under which the cleanup is performed. e.g. "documents" */
        private String weblayoutTargetFolderName;

        /**
         * @param vaultRootPath - null to skip vault folder cleanup
         * @param weblayoutRootPath
         * @param weblayoutTargetFolderName
         */
        public DeleteEmptyFolderTask(final String vaultRootPath, final String weblayoutRootPath,
                final String weblayoutTargetFolderName) {
            // A null vaultRootPath is kept as is and later means that vault cleanup is skipped.
            this.vaultRootPath = vaultRootPath;
            this.weblayoutRootPath = weblayoutRootPath;
            this.weblayoutTargetFolderName = weblayoutTargetFolderName;
        }

        /**
         * The main run method that does the cleanup work
         */
        @Override
        public void run() {
            // Runs on a scheduler thread; the interrupt from cancel(true) is the only way it stops
            // early.
            deleteEmptyFoldersUnderVaultAndWeblayout(vaultRootPath, weblayoutRootPath, weblayoutTargetFolderName);
        }

        /**
         * Cleans up empty folders under VaultDir and WeblayoutDir\documents folder
         * @param vaultRootPath - the path to the vault root folder
         * @param weblayoutRootPath - the path to the weblayout root folder that contains documents folder
         * @param weblayoutTargetFolderName - the target folder name from weblayoutRootPath,
         * 		it's expected to be "documents"
         */
        private void deleteEmptyFoldersUnderVaultAndWeblayout(final String vaultRootPath, final String weblayoutRootPath,
                final String weblayoutTargetFolderName) {
            final Path vaultRoot = (vaultRootPath == null) ? null : Paths.get(vaultRootPath);
            final Path weblayoutRoot = Paths.get(weblayoutRootPath);

            // If either root is not a directory, the whole run ends, so a bad vault path also
            // prevents weblayout cleanup.
            if ((vaultRoot != null) && !Files.isDirectory(vaultRoot)) {
                Report.warning(TRACE_SECTION, String.format("EmptyFolderCleanupTask: "
                        + "The vault dir path is not a folder: %s", vaultRootPath), null);
                return;
            }
            if (!Files.isDirectory(weblayoutRoot)) {
                Report.warning(TRACE_SECTION, String.format("EmptyFolderCleanupTask: "
                        + "The weblayout dir path is not a folder: %s", weblayoutRootPath), null);
                return;
            }

            if (vaultRoot != null) {
                // Process empty folders under vault root
                try {
                    File vaultFolder = vaultRoot.toFile();
                    // Only the vault's direct subfolders are walked, each with excludedLevels 1,
                    // so every such subfolder is kept and only folders below it can be deleted. A
                    // child named "~temp" is left out entirely, and plain files at this level are
                    // ignored.
                    File[] vaultChildren = vaultFolder.listFiles();
                    for (File vaultChild : vaultChildren) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        if (vaultChild.isDirectory() && !"~temp".equals(vaultChild.getName())) {
                            deleteEmptyFolders(vaultChild, 1);
                        }
                    }
                } catch (Exception e) {
                    // Any exception here ends vault processing only; weblayout processing still
                    // follows unless the thread was interrupted.
                    Report.error(TRACE_SECTION, "EmptyFolderCleanupTask: "
                            + "Exception thrown when processing vault folders: " + e.getMessage(), null);
                }

                // Exit before processing weblayout folders
                if (Thread.currentThread().isInterrupted()) {
                    // An interrupt during vault cleanup means the task was cancelled, so weblayout
                    // processing is not started.
                    return;
                }
            }

            // Process empty folders under weblayout\documents folder
            List<Path> targetPaths = null;
            try {
                // Every folder named weblayoutTargetFolderName anywhere under the weblayout root
                // is returned, not only a direct child; if none is found, the run ends with a
                // warning.
                targetPaths = findTargetFolders(weblayoutRoot, weblayoutTargetFolderName);
                if (targetPaths == null || targetPaths.isEmpty()) {
                    Report.warning(TRACE_SECTION, String.format("EmptyFolderCleanupTask: "
                            + "No folder with name '%s' was found under %s", weblayoutTargetFolderName,
                            weblayoutRootPath), null);
                    return;
                }

                for (Path targetPath : targetPaths) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    final File targetFile = targetPath.toFile();
                    // With excludedLevels 2, each documents folder and its immediate subfolders
                    // are kept. For example, documents\a is never deleted, while documents\a\b may
                    // be if it is empty and old enough.
                    deleteEmptyFolders(targetFile, 2);
                }
            } catch (IOException e) {
                Report.error(TRACE_SECTION, "EmptyFolderCleanupTask: "
                        + "Exception thrown when processing weblayout folders: " + e.getMessage(), null);
            }
        }

        /**
         * Finds target folders under the root folder with the given folderName
         * For example, given root folder "C:\Idc\weblayout\", and target folder name
         * "documents", it would return "C:\Idc\weblayout\documents" if there is such a
         * folder.
         * @param rootFolder - the root folder the recursive search starts with
         * @param folderName - the target folder name to find
         * @return A list of folder paths to the folders found with given folderName
         * OR null if the root folder is null or the folder name is null or empty
         * @throws IOException
         */
        private List<Path> findTargetFolders(final Path rootFolder, final String folderName) throws IOException {
            // Returns null rather than an empty list for a missing root or name; the caller treats
            // both results the same way.
            if (rootFolder == null || folderName == null || folderName.isEmpty()) {
                return null;
            }

            final List<Path> foundPaths = new ArrayList<>();
            // The walk visits a directory before its contents and does not follow symbolic links
            // by default. An interrupt makes it stop early, so the list returned may be partial.
            Files.walkFileTree(rootFolder, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Exit if the task was interrupted
                    if (Thread.currentThread().isInterrupted()) {
                        return FileVisitResult.TERMINATE;
                    }

                    if (dir.getFileName().toString().equals(folderName)) {
                        // Once a match is recorded its subtree is skipped, so a same-named folder
                        // nested inside it is never returned separately.
                        foundPaths.add(dir);
                        // Not to process any sub-folders when this folder is found
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    // An unreadable entry is logged and passed over, so one access error does not
                    // abort the whole search.
                    Report.warning(TRACE_SECTION,
                            String.format("EmptyFolderCleanupTask: Error accessing file: %s - %s", file, e.getMessage()),
                            null);
                    return FileVisitResult.CONTINUE;
                }
            });
            return foundPaths;
        }

        /**
         * Deletes empty subfolder(s) of the given folder.
         * If a subfolder has files under it, the folder itself is not deleted, nor its parent folders.
         * @param folder - the folder under which to start check
         * @param excludedLevels - specify folder levels to 'skip', it should be a non-negative integer.
         * 		For example given folder structure as {C:\dir1\dir2\dir3\empty\dir4\}, where folder
         *      {C:\dir1\} is where the method is called from, to exclude {dir1} and {dir2} from deletion,
         * 		excludedLevels would be 2.
         * 		It would instead start from deletion level {C:\dir1\dir2\dir3\}, and attempt delete
         * 		{dir3}, {empty} and {dir4}, if they are empty (regardless of their name).
         */
        private void deleteEmptyFolders(final File folder, int excludedLevels) {
            // Checked on every call, so a cancelled cleanup unwinds the recursion without touching
            // further folders.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            if (folder.isDirectory()) {
                // Read before the children are processed, because deleting entries normally
                // updates a folder's modification time. Reading it afterwards would make a folder
                // emptied during this run look recently changed, and it would be kept.
                long origLastModified = folder.lastModified();
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Children come first, and excludedLevels counts down to zero as the
                        // recursion goes deeper. A chain of empty folders such as dir3\empty\dir4
                        // is therefore removed bottom-up in one pass: dir4, then empty, then dir3.
                        // Files also enter the recursion but are ignored by the isDirectory check.
                        deleteEmptyFolders(file, (excludedLevels > 0) ? (excludedLevels - 1) : excludedLevels);
                    }
                }
                // Excluded levels and folders whose names start with "@" are never deleted
                // themselves, although their children were already processed above.
                if (excludedLevels > 0 || (folder.getName() != null && folder.getName().startsWith("@"))) {
                    // Level is within or before excluded levels, skip check and deletion
                    // Or skip processing for docid full path vault type folders (e.g. /vault/repository/@000-065/)
                    return;
                }
                // Listing again after the recursion sees the child folders that were deleted just
                // now, so a parent emptied in this pass qualifies.
                if (folder.isDirectory() && folder.listFiles().length == 0) {
                    String folderPath = folder.getAbsolutePath();
                    // Check if a certain time has elapsed since the last updated time.
                    // If not, skip deleting the folder because it's possible that the folder was recently
                    // created when check-in is processing
                    if (System.currentTimeMillis() - origLastModified > ConverterUtils.getEmptyFolderSkipThresholdInMillis()) {
                        // A failed delete only logs a warning; the walk continues with the
                        // remaining folders.
                        if (!folder.delete()) {
                            Report.warning(TRACE_SECTION,
                                    String.format(
                                            "EmptyFolderCleanupTask: Failed to delete empty folder: %s", folderPath),
                                    null);
                        }
                    } else {
                        Report.trace(TRACE_SECTION,
                                String.format(
                                        "EmptyFolderCleanupTask: Skip deleting empty folder that was recently updated: %s",
                                        folderPath),
                                null);
                    }
                }
            }
        }
    }

    public static Object idcVersionInfo(final Object o) {
        // Returns a fixed release-info string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 174690 $";
    }
}
