/*
 * Names and paths shared by the migration classes: timer thread names, the migration state
 * directory under the system data directory, and lock names visible only within this package.
 */
package imaging.viewer.migration;

import zendatra.server.DirectoryLocator;

/**
 * Constants for IPM migration.
 */
public class IpmMigrationConstants {

    public static String IPM_MIGRATION_THREAD_NAME = "Ipm-Migration";
    public static String IPM_PURGE_THREAD_NAME = "Ipm-Purge";
    /**
     * Computed once, when the class loads.
     */
    public static String IPM_MIGRATION_BASE_DIR = DirectoryLocator.getSystemBaseDirectory("data") + "/ipmmigration";

    static final String IPM_MIGRATION_LOCK_NAME = "ipmmigration";
    static final String IPM_MIGRATION_LOCK_AGENT = "ipmmigration";

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 126274 $";
    }
}
