/*
 * Static factories that each pair a key in the ClientResources bundle with the values for its
 * placeholders. Each returns a LocalizedMessageWrapper that turns into text only when toString()
 * or toExceptionString() is called. Callers such as ImportThread use them for both log lines and
 * exception messages. Every key must match a row in ClientResources exactly; the compiler cannot
 * check this, and a wrong key only shows at run time as the "Not Found" text from
 * LocalizedMessageWrapper.
 */
package oracle.ucm.dbconfig.i18n;

/**
 * A class for localized messages having parameters
 */
public class ClientMessages {

	/**
	 * Base name passed to ResourceBundle, which resolves it to ClientResources or a locale
	 * subclass such as ClientResources_en for the default locale.
	 */
	public static final String CLIENT_RESOURCES = 
					"oracle.ucm.dbconfig.i18n.ClientResources";
	
	/**
	 * Messages without arguments use the two-argument constructor, so their parameters stay null
	 * and any {n} in the template would be printed as written.
	 */
	public static LocalizedMessageWrapper dbconfig_export_usage() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_EXPORT_USAGE");
    }

    /**
     * The import usage text is a separate key from the export one, so the two can change
     * independently.
     */
    public static LocalizedMessageWrapper dbconfig_import_usage() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_IMPORT_USAGE");
    }

    /**
     * A header line; the option values themselves are logged by callers with other messages.
     */
    public static LocalizedMessageWrapper dbconfig_program_options_supplied() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_PROGRAM_OPTIONS_SUPPLIED");
    }

    /**
     * The single argument fills {0}; it is passed as Object, so any value is turned into text by
     * MessageFormat.
     */
    public static LocalizedMessageWrapper dbconfig_invalid_option_error(Object option) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_INVALID_OPTION_ERROR", new Object[] {
    		option
        }); // Invalid program option "{0}"
    }

    /**
     * The array order fixes the placeholders: option becomes {0} and value becomes {1}, even
     * though the template shows {1} first.
     */
    public static LocalizedMessageWrapper dbconfig_invalid_option_value_error(Object option, Object value) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_INVALID_OPTION_VALUE_ERROR", new Object[] {
        	option, value
        }); // Invalid value "{1}" provided for program option "{0}"
    }

    public static LocalizedMessageWrapper dbconfig_required_option_error(Object option) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_REQUIRED_OPTION_ERROR", new Object[] {
    		option
        }); // Program option "{0}" must be provided
    }

    /**
     * option fills {0} and the default value fills {1}.
     */
    public static LocalizedMessageWrapper dbconfig_defaulting_value_for_option(Object option, Object value) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_DEFAULTING_VALUE_FOR_OPTION", new Object[] {
        	option, value
        }); // "{0}" option not set; defaulting option to value "{1}"
    }

    /**
     * The same pattern is used for the write, log file and password file errors below: one path
     * argument fills {0}.
     */
    public static LocalizedMessageWrapper dbconfig_file_read_error(Object file) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_FILE_READ_ERROR", new Object[] {
        	file
        }); // File "{0}" cannot be read
    }
    
    public static LocalizedMessageWrapper dbconfig_file_write_error(Object file) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_FILE_WRITE_ERROR", new Object[] {
        	file
        }); // File "{0}" cannot be written to
    }
    
    public static LocalizedMessageWrapper dbconfig_log_file_write_error(Object logFile) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_LOG_FILE_WRITE_ERROR", new Object[] {
        	logFile
        }); // Log file "{0}" cannot be written to
    }
    
    public static LocalizedMessageWrapper dbconfig_password_file_read_error(Object passwordFile) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_PASSWORD_FILE_READ_ERROR", new Object[] {
        	passwordFile
        }); // Password file "{0}" cannot be read
    }
    
    /**
     * The arguments are swapped when placed in the array, so walletKey fills {0} and walletFile
     * fills {1} to match the template; the order of the method's parameters does not follow the
     * text.
     */
    public static LocalizedMessageWrapper dbconfig_attempting_wallet_read(Object walletFile, Object walletKey) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_ATTEMPTING_WALLET_READ", new Object[] {
        	walletKey, walletFile
        }); // Attempting to obtain password for key "{0}" from wallet "{1}"
    }
    
    /**
     * Same swap as above: the key goes first in the array even though the wallet file is the first
     * parameter.
     */
    public static LocalizedMessageWrapper dbconfig_wallet_read_error(Object walletFile, Object walletKey) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_WALLET_READ_ERROR", new Object[] {
        	walletKey, walletFile	
        }); // Failure obtaining password for key "{0}" from wallet "{1}"
    }

    /**
     * username fills {0} in the connection message.
     */
    public static LocalizedMessageWrapper dbconfig_connected(Object username) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_CONNECTED", new Object[] {
    		username
        }); // Connected as "{0}"
    }

    /**
     * No argument is taken, so the text names no URL or user.
     */
    public static LocalizedMessageWrapper dbconfig_connect_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_CONNECT_ERROR");
    }

    /**
     * ImportThread passes this through toExceptionString(), so the message starts with the key.
     */
    public static LocalizedMessageWrapper dbconfig_sql_exception() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_SQL_EXCEPTION");
    }

    public static LocalizedMessageWrapper dbconfig_performing_export() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_PERFORMING_EXPORT");
    }

    /**
     * The file ID fills {0}, naming the table row that was not found.
     */
    public static LocalizedMessageWrapper dbconfig_export_file_missing_error(Object dRTFileID) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_EXPORT_FILE_MISSING_ERROR", new Object[] {
    		dRTFileID    
        }); // File "{0}" could not be found in database RunTimeConfigData table
    }

    /**
     * A fixed text with no arguments, shown with the key prefix when used in an exception.
     */
    public static LocalizedMessageWrapper dbconfig_export_response_invalid_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_EXPORT_RESPONSE_INVALID_ERROR");
    }

    public static LocalizedMessageWrapper dbconfig_export_successful() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_EXPORT_SUCCESSFUL");
    }

    public static LocalizedMessageWrapper dbconfig_export_output_file(Object localFile) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_EXPORT_OUTPUT_FILE", new Object[] {
    		localFile
        }); // Wrote file "{0}"
    }

    public static LocalizedMessageWrapper dbconfig_performing_import() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_PERFORMING_IMPORT");
    }

    /**
     * Together with the "invalid" message below, this lets a caller tell a missing import result
     * from a malformed one.
     */
    public static LocalizedMessageWrapper dbconfig_import_response_null_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_IMPORT_RESPONSE_NULL_ERROR");
    }

    public static LocalizedMessageWrapper dbconfig_import_response_invalid_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_IMPORT_RESPONSE_INVALID_ERROR");
    }
    
    /**
     * A fixed text meaning no source files matched the criteria.
     */
    public static LocalizedMessageWrapper dbconfig_import_skipped() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_IMPORT_SKIPPED");
    }

    public static LocalizedMessageWrapper dbconfig_import_successful() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_IMPORT_SUCCESSFUL");
    }

    /**
     * The file path fills {0}.
     */
    public static LocalizedMessageWrapper dbconfig_import_cannot_obtain_defaults(Object file) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_IMPORT_CANNOT_OBTAIN_DEFAULTS", new Object[] {
    		file
        }); // Unable to extract default values from file with path "{0}"
    }
    
    /**
     * name fills {0} and value fills {1}.
     */
    public static LocalizedMessageWrapper dbconfig_option_set(Object name, Object value) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "DBCONFIG_OPTION_SET", new Object[] {
            name, value
        }); // RuntimeConfigOption set: "{0}"="{1}".
    }
    
    // Return idcVersionInfo
    public static Object idcVersionInfo(Object isReleaseInfoMode) {
        // Constant version string, unchanged by any argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 142155 $";
    }

}
