/*
 * The English message templates for ClientMessages, kept as key and text pairs that ResourceBundle
 * serves through getContents(). Every text passes through MessageFormat, with or without
 * arguments, so {n} marks a placeholder and a literal single quote would have to be written twice.
 * Keys here must match the ones used in ClientMessages.
 */
package oracle.ucm.dbconfig.i18n;

import java.util.ListResourceBundle;

public class ClientResources extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
        // Returns the shared static array itself; every instance of this bundle, and of
        // ClientResources_en, serves the same rows.
        return contents;
    }

    /**
     * Each row is a key and its template. A missing key makes LocalizedMessageWrapper return a
     * "Not Found" marker instead of text.
     */
    static final Object[][] contents = {
        { "DBCONFIG_EXPORT_USAGE", "Connection settings :-\n" +
            "--url           Connection URL\n" +
            "--username      Username\n" +
            "--password      Password supplied on command-line\n" +
            "--passwordFile  Password read from text file on first line\n" +
            "\n"
        },
        { "DBCONFIG_IMPORT_USAGE", "Connection settings :-\n" +
            "--url            Connection URL\n" +
            "--username       Username\n" +
            "--password       Password supplied on command-line\n" +
            "--passwordFile   Password read from text file on first line\n" +
            "\n"
        },
        { "DBCONFIG_PROGRAM_OPTIONS_SUPPLIED", "Program options supplied:" },
        { "DBCONFIG_INVALID_OPTION_ERROR", "Invalid program option \"{0}\"." },
        { "DBCONFIG_INVALID_OPTION_VALUE_ERROR", "Invalid value \"{1}\" provided for program option \"{0}\"." },
        { "DBCONFIG_REQUIRED_OPTION_ERROR", "Program option \"{0}\" must be provided." },
        { "DBCONFIG_DEFAULTING_VALUE_FOR_OPTION", "\"{0}\" option not set; defaulting option to value \"{1}\"." },
        { "DBCONFIG_FILE_READ_ERROR", "File \"{0}\" cannot be read." },
        { "DBCONFIG_FILE_WRITE_ERROR", "File \"{0}\" cannot be written to." },
        { "DBCONFIG_LOG_FILE_WRITE_ERROR", "Log file \"{0}\" cannot be written to." },
        { "DBCONFIG_PASSWORD_FILE_READ_ERROR", "Password file \"{0}\" cannot be read." },
        { "DBCONFIG_ATTEMPTING_WALLET_READ", "Attempting to obtain password for key \"{0}\" from wallet \"{1}\"." },
        { "DBCONFIG_WALLET_READ_ERROR", "Failure obtaining password for key \"{0}\" from wallet \"{1}\"." },
        { "DBCONFIG_CONNECTED", "Connected as \"{0}\"." },
        { "DBCONFIG_CONNECT_ERROR", "Oracle Database Instance cannot be reached or is unavailable." },
        { "DBCONFIG_SQL_EXCEPTION", "SQL Exception." },
        { "DBCONFIG_PERFORMING_EXPORT", "Performing export ..." },
        { "DBCONFIG_EXPORT_FILE_MISSING_ERROR", "File \"{0}\" could not be found in database RunTimeConfigData table." },
        { "DBCONFIG_EXPORT_RESPONSE_INVALID_ERROR", "Response to export is invalid." },
        { "DBCONFIG_EXPORT_SUCCESSFUL", "Export successful." },
        { "DBCONFIG_EXPORT_OUTPUT_FILE", "Wrote file \"{0}\"." },
        { "DBCONFIG_PERFORMING_IMPORT", "Performing import ..." },
        { "DBCONFIG_IMPORT_RESPONSE_NULL_ERROR", "Response to import is NULL." },
        { "DBCONFIG_IMPORT_RESPONSE_INVALID_ERROR", "Response to import is invalid." },
        { "DBCONFIG_IMPORT_SKIPPED", "Import skipped.  No files matched criteria in source directory." },
        { "DBCONFIG_IMPORT_SUCCESSFUL", "Import successful." },
        { "DBCONFIG_IMPORT_CANNOT_OBTAIN_DEFAULTS", "Unable to extract default values from file with path \"{0}\"." },
        { "DBCONFIG_OPTION_SET", "RuntimeConfigOption set: \"{0}\"=\"{1}\"." }
    };

    // IDC Version Information
    public static Object idcVersionInfo(Object isReleaseInfoMode) {
        // Constant version string.
        return "releaseInfo=dev,releaseRevision=$Rev: 142155 $";
    }

}
