package pelravia.server;

import zendatra.common.EnvUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DatabaseIndexInfo;
import zendatra.data.FieldInfo;
import zendatra.data.IdcBigIntCounter;
import zendatra.data.IdcCounterUtils;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcConnection;
import zendatra.jdbc.JdbcQueryDef;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * SctTableWriter Writes Content Tracker access log entries and support
 * tables to the database.
 */

public class SctTableWriter {
    protected static Provider m_pCS = null;
    protected static Provider m_pSCT = null;
    protected static Workspace m_dbCSWorkspace = null;
    protected static Workspace m_dbSctWorkspace = null;

    protected static final String NO_VALUE = "-";

    protected static final String SCT_PROP_CONTENT_ACCESS_ONLY = "SctTrackContentAccessOnly";
    protected static final String SCT_PROP_SIMPLIFY_USER_AGENT = "SctSimplifyUserAgent";
    protected static final String SCT_PROP_DO_NOT_POPULATE_COLS = "SctDoNotPopulateAccessLogColumns";
    protected static final String SCT_PROP_DO_NOT_ARCHIVE = "SctDoNotArchive";

    // Content Tracker Database Tables
    // prefix for all SCT tables
    protected static final String TABLENAME_SCT_PREFIX = "Sct";

    // suffix for archive tables
    protected static final String TABLENAME_ARCHIVE_SUFFIX = "Archive";

    // contains the list of valid accounts on the Content Server
    protected static final String TABLENAME_ACCOUNTS = "SctAccounts";

    // contains the list of valid security groups on the Content
    // Server
    protected static final String TABLENAME_GROUPS = "SctGroups";

    // contains the list of valid <user, account> pairs on the
    // Content Server
    protected static final String TABLENAME_USER_ACCOUNTS = "SctUserAccounts";

    // contains the list of valid <user, securityGroup> pairs on
    // the Content Server
    protected static final String TABLENAME_USER_GROUPS = "SctUserGroups";

    // contains the list of valid user information on the
    // Content Server
    protected static final String TABLENAME_USER_INFO = "SctUserInfo";

    // contains information about custom content items on the
    // Content Server
    protected static final String TABLENAME_CUSTOM = "SctCustom";

    // contains information about standard content items on the
    // Content Server
    protected static final String TABLENAME_DOC_INFO = "SctDocInfo";

    // contains information about the doc meta definition on the
    // Content Server
    protected static final String TABLENAME_DOC_META = "SctDocMetaDefinition";

    // contains information about document types
    protected static final String TABLENAME_DOC_TYPES = "SctDocTypes";

    // contains information about enhanced reports
    protected static final String TABLENAME_ENHANCED = "SctEnhanced";

    // contains information about flattened access log entries
    protected static final String TABLENAME_ACCESS_LOG = "SctAccessLog";

    protected static boolean m_isSchemaConsolidated = EnvUtils
            .isSchemaConsolidationEnabled();

    private static final String TABLENAME_UNKNOWN = "UNKNOWN";

    // Counter names for SctAccessLog sequence numbers
    protected static final String SCT_SERVICE_COUNTER = "SctServiceCounter";
    protected static final String SCT_PLUGIN_COUNTER = "SctPluginCounter";

    private static final String SCT_DATESTAMP = "SctDateStamp";
    private FieldInfo m_fiDateStamp = null;

    private int m_enhSeq = 0;

    private static final int SCT_DATESTAMP_MAXLENGTH = 8;
    private static final String SCT_CUSTOM_FIELD = "SctCustomField";
    private static boolean m_bTruncateStrings = false;

    private static final String[] INFO_TABLES = { TABLENAME_ACCOUNTS,
            TABLENAME_GROUPS, TABLENAME_USER_ACCOUNTS, TABLENAME_USER_GROUPS,
            TABLENAME_USER_INFO, TABLENAME_ACCESS_LOG };

    // Indexes into the column type descriptor array used to build
    // the SctAccessLog table columns
    private static final int SCT_FIDX_INT = 0;
    private static final int SCT_FIDX_VARCHAR = 1;
    private static final int SCT_FIDX_DATETIME = 2;
    private static final int SCT_FIDX_CHAR = 3;
    private static final int SCT_FIDX_DDNAME = 4;
    private static final int SCT_FIDX_USERNAME = 5;

    // object property keys
    protected static final String SCT_DATESTAMP_KEY = "SctDateStamp";
    protected static final String SCT_SEQUENCE_KEY = "SctSequence";
    protected static final String SCT_ENTRY_TYPE_KEY = "SctEntryType";
    protected static final String SCT_EVENT_DATE_KEY = "eventDate";
    protected static final String SCT_PARENT_SEQ_KEY = "SctParentSequence";

    protected static final String SCT_CLIENT_IP_KEY = "c_ip";
    protected static final String SCT_USER_NAME_KEY = "cs_username";
    protected static final String SCT_METHOD_KEY = "cs_method";
    protected static final String SCT_URI_STEM_KEY = "cs_uriStem";
    protected static final String SCT_URI_QUERY_KEY = "cs_uriQuery";
    protected static final String SCT_HOST_KEY = "cs_host";
    protected static final String SCT_USER_AGENT_KEY = "cs_userAgent";
    protected static final String SCT_COOKIE_KEY = "cs_cookie";
    protected static final String SCT_REFERER_KEY = "cs_referer";
    protected static final String SCT_DID_KEY = "sc_scs_dID";

    protected static final String SCT_CS_USER_NAME_KEY = "sc_scs_dUser";
    protected static final String SCT_CS_SERVICE_NAME_KEY = "sc_scs_idcService";
    protected static final String SCT_CS_DOC_NAME_KEY = "sc_scs_dDocName";
    protected static final String SCT_CS_CALLING_PRODUCT_KEY = "sc_scs_callingProduct";
    protected static final String SCT_CS_EVENT_TYPE_KEY = "sc_scs_eventType";
    protected static final String SCT_STATUS_KEY = "sc_scs_status";
    protected static final String SCT_REFERENCE_KEY = "sc_scs_reference";

    protected static final String SCT_COMP_USERNAME_KEY = "comp_username";
    protected static final String SCT_COMP_VALID_REF = "comp_validRef";
    protected static final String SCT_ISPROMPTLOGIN_KEY = "sc_scs_isPrompt";
    protected static final String SCT_ISACCESSDENIED_KEY = "sc_scs_isAccessDenied";

    protected static final String SCT_INTERNETUSER_KEY = "sc_scs_inetUser";
    protected static final String SCT_AUTH_USER_KEY = "sc_scs_authUser";
    protected static final String SCT_INTERNETPWD_KEY = "sc_scs_inetPassword";
    protected static final String SCT_SERVICEMSG_KEY = "sc_scs_serviceMsg";

    protected static final String SCT_EXTENDED_FIELDS_KEY_ROOT = "extField_";
    protected static final String SCT_EXTENDED_FIELDS_KEY_1 = "extField_1";
    protected static final String SCT_EXTENDED_FIELDS_KEY_2 = "extField_2";
    protected static final String SCT_EXTENDED_FIELDS_KEY_3 = "extField_3";
    protected static final String SCT_EXTENDED_FIELDS_KEY_4 = "extField_4";
    protected static final String SCT_EXTENDED_FIELDS_KEY_5 = "extField_5";
    protected static final String SCT_EXTENDED_FIELDS_KEY_6 = "extField_6";
    protected static final String SCT_EXTENDED_FIELDS_KEY_7 = "extField_7";
    protected static final String SCT_EXTENDED_FIELDS_KEY_8 = "extField_8";
    protected static final String SCT_EXTENDED_FIELDS_KEY_9 = "extField_9";
    protected static final String SCT_EXTENDED_FIELDS_KEY_10 = "extField_10";

    protected static final String SCT_DOCHISTORY_TIMESTAMP_KEY = "SctDocHistoryTimestamp";
    protected static final String SCT_DOCHISTORY_PROPS_KEY = "SctDocHistoryProperties";
    protected static final String SCT_WEBDAV_ACCESS_TIMESTAMP_KEY = "SctWebdavAccessTimestamp";
    protected static final String SCT_WEBDAV_ACCESS_PROPS_KEY = "SctWebdavAccessProperties";

    protected static final String ACCESS_LOG_COLUMNS[] = { SCT_DATESTAMP_KEY,
            SCT_SEQUENCE_KEY, SCT_ENTRY_TYPE_KEY, SCT_EVENT_DATE_KEY,
            SCT_PARENT_SEQ_KEY, SCT_CLIENT_IP_KEY, SCT_USER_NAME_KEY,
            SCT_METHOD_KEY, SCT_URI_STEM_KEY, SCT_URI_QUERY_KEY,
            SCT_HOST_KEY, SCT_USER_AGENT_KEY, SCT_COOKIE_KEY,
            SCT_REFERER_KEY,

            SCT_DID_KEY, SCT_CS_USER_NAME_KEY, SCT_CS_SERVICE_NAME_KEY,
            SCT_CS_DOC_NAME_KEY, SCT_CS_CALLING_PRODUCT_KEY,
            SCT_CS_EVENT_TYPE_KEY, SCT_STATUS_KEY, SCT_REFERENCE_KEY,

            SCT_COMP_USERNAME_KEY, SCT_COMP_VALID_REF,
            SCT_ISPROMPTLOGIN_KEY, SCT_ISACCESSDENIED_KEY,

            SCT_INTERNETUSER_KEY, SCT_AUTH_USER_KEY, SCT_INTERNETPWD_KEY,
            SCT_SERVICEMSG_KEY,
            SCT_EXTENDED_FIELDS_KEY_1, SCT_EXTENDED_FIELDS_KEY_2,
            SCT_EXTENDED_FIELDS_KEY_3, SCT_EXTENDED_FIELDS_KEY_4,
            SCT_EXTENDED_FIELDS_KEY_5, SCT_EXTENDED_FIELDS_KEY_6,
            SCT_EXTENDED_FIELDS_KEY_7, SCT_EXTENDED_FIELDS_KEY_8,
            SCT_EXTENDED_FIELDS_KEY_9, SCT_EXTENDED_FIELDS_KEY_10 };

    // Columns added when upgrading an older SctAccessLog table
    protected static final String ACCESS_LOG_UPGRADE_COLUMNS[] = {
            SCT_EXTENDED_FIELDS_KEY_1, SCT_EXTENDED_FIELDS_KEY_2,
            SCT_EXTENDED_FIELDS_KEY_3, SCT_EXTENDED_FIELDS_KEY_4,
            SCT_EXTENDED_FIELDS_KEY_5, SCT_EXTENDED_FIELDS_KEY_6,
            SCT_EXTENDED_FIELDS_KEY_7, SCT_EXTENDED_FIELDS_KEY_8,
            SCT_EXTENDED_FIELDS_KEY_9, SCT_EXTENDED_FIELDS_KEY_10 };

    private static FieldInfo[] m_fiAccessLogCols = null;

    // SctAccessLog entry type values
    protected static final String SCT_ACCESS_ENTRY_TYPE_SERVICE = "S";
    protected static final String SCT_ACCESS_ENTRY_TYPE_WEB = "W";

    // Appended to each SQL statement
    private static String m_trailingSemi = "";
    private static boolean m_initComplete = false;

    private static String LAST_ACCESS_FIELD_TOKEN = "%SCT_LAST_ACCESS_FIELD%";
    private static String CURRENT_TIME_TOKEN = "%SCT_CURRENT_TIME%";

    private static Hashtable<String, String> m_excludeCols;

    /**
     * SctTableWriter
     *
     * Constructor
     *
     * @throws ServiceException
     */
    public SctTableWriter() throws ServiceException {
        if (initIf() == false) {
            trace(false, "<constructor>", "Unable to instantiate SystemDatabase provider");
            throw new ServiceException(LocaleResources.localizeMessage(
                    "!csSctErrNoProvider", null));
        }
    }

    /**
     * SctTableWriter
     *
     * Constructor - when getSchema is true, the SctAccessLog table
     * schema is also read; otherwise only the providers are checked
     *
     * @param getSchema
     * @throws ServiceException
     */
    public SctTableWriter(boolean getSchema) throws ServiceException {
        if (getSchema) {
            if (initIf() == false) {
                trace(false, "<constructor>", "Unable to instantiate SystemDatabase provider");
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrNoProvider", null));
            }
        } else {
            if (checkProvider() == false) {
                trace(false, "<constructor>", "Unable to instantiate SystemDatabase provider");
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrNoProvider", null));
            }
        }
    }

    /**
     * initIf
     * Initialize the interface
     *
     * @throws ServiceException
     */
    protected static boolean initIf() throws ServiceException {
        trace(false, "initIf", "Function entry");

        if (m_initComplete == true) {
            return true;
        }
        if (checkProvider() == false) {
            trace(false, "initIf", "checkProvider failed - returning");
            return false;
        }

        // We'll need the set of columns in the SctAccessLog table
        // to build
        // the insert statement - run a simple query to give us
        // all the column info
        String sqlGetColDefs = "SELECT * FROM " + TABLENAME_ACCESS_LOG + " WHERE "
                + SCT_DATESTAMP + "=" + formatOdbcDate("20040909")
                + m_trailingSemi;

        ResultSet col_rs_temp = null;
        DataResultSet col_drs = new DataResultSet();
        trace(false, "initIf", "Calling Workspace.createResultSetSQL( ) with " + sqlGetColDefs);
        try {
            col_rs_temp = m_dbSctWorkspace.createResultSetSQL(sqlGetColDefs);
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "initIf", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }
        if (col_rs_temp == null) {
            trace(false, "initIf", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbSctWorkspace.releaseConnection();
            throw new ServiceException(LocaleResources.localizeMessage(
                    "!csSctErrUnableAccessLogTable", null));
        }
        col_drs.copy(col_rs_temp);
        m_dbSctWorkspace.releaseConnection();

        // Transform the result columns into an array for column lookups
        int c_count = col_drs.getNumFields();
        m_fiAccessLogCols = new FieldInfo[c_count];
        for (int c_idx = 0; c_idx < c_count; c_idx++) {
            m_fiAccessLogCols[c_idx] = new FieldInfo();
            col_drs.getIndexFieldInfo(c_idx, m_fiAccessLogCols[c_idx]);
        }

        trace(false, "initIf", "SctAccessLog column descriptor count = " + m_fiAccessLogCols.length);

        // Check for any columns that are excluded from population
        m_excludeCols = new Hashtable<String, String>();
        String excludeCols = SharedObjects.getEnvironmentValue(SCT_PROP_DO_NOT_POPULATE_COLS);
        trace(false, "initIf", "Found excludeCols = " + excludeCols);
        if (excludeCols != null && excludeCols.length() > 0) {
            String[] cols = excludeCols.split(",");
            for (int idx = 0; idx < cols.length; idx++) {
                m_excludeCols.put(cols[idx], "");
            }
        }

        m_initComplete = true;
        trace(false, "initIf", "Init complete");

        return true;
    }

    /**
     * checkProvider
     *
     * Checks to see if we have a valid database provider
     *
     * @return boolean
     * @throws ServiceException
     */
    protected static boolean checkProvider() throws ServiceException {
        m_pCS = Providers.getProvider("SystemDatabase");
        if (m_pCS == null) {
            trace("initIf", "Unable to instantiate SystemDatabase provider");
            return false;
        }

        m_dbCSWorkspace = (Workspace) m_pCS.getProvider();
        if (m_dbCSWorkspace == null) {
            throw new ServiceException(LocaleResources.localizeMessage(
                    "!csSctErrNoProvider", null));
        }

        trace(false, "initIf", "CS Workspace OK");

        m_pSCT = Providers.getProvider("SCT_Database");
        if (m_pSCT != null) {
            m_dbSctWorkspace = (Workspace) m_pSCT.getProvider();
            if (m_dbSctWorkspace == null) {
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrNoSctProvider", null));
            }

            trace(false, "initIf", "SCT Workspace OK");
        } else {
            trace(false, "initIf", "SCT Workspace not found - failover to CS Workspace");
            m_dbSctWorkspace = m_dbCSWorkspace;
        }

        // Record whether CS is supposed to be auto-trunicating data
        // Strings
        m_bTruncateStrings = SctConfigInfo.getConfigValBool("SctAutoTruncateDataStrings");
        trace(false, "initIf", "Found SctAutoTruncateDataStrings = " + m_bTruncateStrings);

        return true;
    }

    /**
     * writeStaticEvent
     *
     * Add Static Web request log records
     *
     * @param redDate
     *            YYYYMMDD date stamp for the records
     * @param scsLogEntry
     *            Log entry holding the field values for this
     *            entry
     * @throws ServiceException
     */
    protected void writeStaticEvent(String redDate,
            ScsStaticLogEntry scsLogEntry) throws ServiceException {
        trace(false, "writeStaticEvent", "Called for redDate = " + redDate + " and entry sequence " + scsLogEntry.getSequence());
        Properties props = scsLogEntry.m_fields;

        // Grab the client info and any cookie info needed for the
        // user info record
        trace(false, "writeStaticEvent", "Found user agent " + props.getProperty(SCT_USER_AGENT_KEY));

        boolean simple_ua = SharedObjects.getEnvValueAsBoolean(SCT_PROP_SIMPLIFY_USER_AGENT, true);
        if (simple_ua) {
            String ua = props.getProperty(SCT_USER_AGENT_KEY);

            trace(false, "writeStaticEvent", "Found Simplify User Agent enabled for ua = " + ua);
            if (ua == null || !ua.startsWith("Java;")) {
                ua = "browser";
            }
            props.put(SCT_USER_AGENT_KEY, ua);
        }

        // Get the sequence number for the entry
        BigInteger seq;
        try {
            trace(false, "writeStaticEvent", "Try for sequence nubmer");
            seq = getAccessLogSeq(SCT_PLUGIN_COUNTER);

        } catch (DataException de) {
            trace(false, "writeStaticEvent", "Unexpected DataException " + de + " getting sequence number");
            String errMsg = LocaleUtils.encodeMessage("csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
        }
        trace(false, "writeStaticEvent", "Got sequence number " + seq);
        props.put(SCT_SEQUENCE_KEY, "" + seq); // saving the input
        // sequence number

        // Build the Time stamp information
        GregorianCalendar timeStamp = getStaticEventDate(props);
        if (timeStamp == null) {
            timeStamp = new GregorianCalendar();
        }

        trace(false, "writeStaticEvent", "Inserting static row for date " + props.getProperty("date") + "; time = " + props.getProperty("time"));
        insertAccessLogRow(SCT_ACCESS_ENTRY_TYPE_WEB, redDate, props, timeStamp);
        trace(false, "writeStaticEvent", "Normal exit");
    }

    /**
     * getStaticEventDate
     *
     * Parses the entry date and time into a GregorianCalendar
     * timestamp
     *
     * @param props
     *            Entry property list
     * @return GregorianCalendar Timestamp, or null if missing or
     *         unparseable
     */
    protected GregorianCalendar getStaticEventDate(Properties props) {
        String ymd = props.getProperty("date");
        String time = props.getProperty("time");
        trace(false, "getStaticEventDate", "Called to parse timestamp " + ymd + " " + time);

        if (ymd == null || ymd.length() == 0 || time == null || time.length() == 0) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH:mm:ss");
        Date d = null;
        try {
            d = sdf.parse(ymd + time);
        } catch (ParseException pe) {
            return null;
        }
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        return gc;
    }

    /**
     * writeServiceEvent
     *
     * Add a Content Server Service event to the log.
     *
     * @param type
     *            Row entry type
     * @param props
     *            List of property/value pairs to be added to table
     * @param gmt
     *            Normalized timestamp
     * @return String Unique sequence key to be used for
     *         resolving share references.
     * @throws ServiceException
     */
    protected static String writeServiceEvent(String type, Properties props,
            GregorianCalendar gmt) throws ServiceException {
        GregorianCalendar rightNow = new GregorianCalendar();
        DateFormat dfYMD = new SimpleDateFormat("yyyyMMdd");
        String ymd = dfYMD.format(rightNow.getTime());
        trace(false, "writeServiceEvent", "Got YYYYMMDD " + ymd);
        return insertAccessLogRow(type, ymd, props, gmt);
    }

    /**
     * writeApplicationEvent
     *
     * Add an application-defined event to the log.
     *
     * @param type
     *            Row entry type
     * @param props
     *            List of property/value pairs to be added to
     *            table
     * @param gmt
     *            Normalized timestamp
     * @return String Unique sequence key to be used for
     *         resolving share references.
     * @throws ServiceException
     */
    protected static String writeApplicationEvent(String type,
            Properties props, GregorianCalendar gmt) throws ServiceException {
        GregorianCalendar rightNow = new GregorianCalendar();
        DateFormat dfYMD = new SimpleDateFormat("yyyyMMdd");
        String ymd = dfYMD.format(rightNow.getTime());
        trace(false, "insertAccessLogRow", "Got YYYYMMDD " + ymd);
        return insertAccessLogRow(type, ymd, props, gmt);
    }

    /**
     * insertAccessLogRow
     *
     * This just builds and submits an INSERT statement using
     * the supplied property list to build the set of column
     * assignments.
     *
     * @param type
     *            Row entry type
     * @param ymdDateStamp
     *            YYYYMMDD date designation
     * @param props
     *            List of property/value pairs to be added to
     *            table
     * @param timeStamp
     *            Normalized timestamp
     * @return String Unique sequence key to be used for
     *         resolving share references (YYYYMMDD/seq)
     * @throws ServiceException
     */
    protected static String insertAccessLogRow(String type,
            String ymdDateStamp, Properties props, GregorianCalendar timeStamp) throws ServiceException {

        if (initIf() == false) {
            return null;
        }
        trace(false, "insertAccessLogRow", "Called for type " + type);

        trace(false, "insertAccessLogRow", "Starting Date format");
        DateFormat dfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String fullDate = dfFull.format(timeStamp.getTime());
        trace(false, "insertAccessLogRow", "Got fullDate " + fullDate);

        String seq = (String) props.get(SCT_SEQUENCE_KEY);
        trace(false, "insertAccessLogRow", "Found assigned sequence " + seq);

        StringBuffer sqlInsert = new StringBuffer();
        sqlInsert.append("INSERT INTO " + TABLENAME_ACCESS_LOG + " VALUES (");
        trace("insertAccessLogRow", TABLENAME_ACCESS_LOG + " column count = " + ACCESS_LOG_COLUMNS.length);

        for (int idx = 0; idx < ACCESS_LOG_COLUMNS.length; idx++) {
            String colName = ACCESS_LOG_COLUMNS[idx];
            String val = (String) props.get(colName);
            if (m_excludeCols.get(colName) != null) {
                trace(false, "insertAccessLogRow", "Excluding column " + colName);
                val = null;
            }
            trace(false, "insertAccessLogRow", "Assembling value for " + colName);

            if (val == null) {
                trace(false, "insertAccessLogRow", "NULL value for " + colName);
            } else if (val.length() == 0) {
                trace(false, "insertAccessLogRow", "EMPTY value for " + colName);
            }
            if (colName.equals(SCT_DATESTAMP_KEY)) {
                sqlInsert.append(formatOdbcDate(ymdDateStamp));
            } else if (colName.equals(SCT_ENTRY_TYPE_KEY)) {
                sqlInsert.append(",'" + type + "'");
            } else if (colName.equals(SCT_EVENT_DATE_KEY)) {
                sqlInsert.append(",{ts '" + fullDate + "'}");
            } else {
                sqlInsert.append("," + formatOdbcValue(m_fiAccessLogCols[idx], val));
            }
        }
        sqlInsert.append(")" + m_trailingSemi);

        trace(false, "insertAccessLogRow", "INSERT for " + TABLENAME_ACCESS_LOG + " = " + sqlInsert);
        try {
            m_dbSctWorkspace.executeSQL(sqlInsert.toString());
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "insertAccessLogRow", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }

        // Build the SeqKey
        String seqKey = createSequenceKey(ymdDateStamp, seq);

        trace(false, "insertAccessLogRow", "Function complete - returning seqKey " + seqKey);
        return seqKey;
    }

    /**
     * updateAccessLogRow
     *
     * This just builds and submits an UPDATE query using the
     * supplied seqKey and property list to identify the row
     * and build the set of column assignments with any
     * supplied values, using information returned by
     * insertAccessLogRow( ).
     *
     * @param seqKey
     *            Unique sequence key used to resolve share
     *            references (YYYYMMDD/seq).
     * @param props
     *            List of property/value pairs to be added to
     *            table
     * @throws ServiceException
     */
    protected static void updateAccessLogRow(String seqKey, Properties props) throws ServiceException {
        trace(false, "updateAccessLogRow", "Function entry with seqKey " + seqKey);

        String ymd = extractSequenceKeyYmd(seqKey);
        long seq = extractSequenceKeySeq(seqKey);

        trace("updateAccessLogRow", "Decoded seqKey Date = " + ymd + "; Seq = " + seq);

        StringBuffer sqlUpdate = new StringBuffer();
        sqlUpdate.append("UPDATE " + TABLENAME_ACCESS_LOG + " SET ");

        boolean isNotFirst = false;
        for (int idx = 0; idx < ACCESS_LOG_COLUMNS.length; idx++) {
            String colName = ACCESS_LOG_COLUMNS[idx];
            String val = (String) props.get(colName);
            if (m_excludeCols.get(colName) != null) {
                trace(false, "updateAccessLogRow", "Excluding column " + colName);
                val = "";
            }
            trace(false, "updateAccessLogRow", "Assembling update for " + colName);

            if (val == null || val.length() == 0 || val.equals(NO_VALUE)) {
                trace(false, "insertAccessLogRow", "NULL or empty value for " + colName);
                continue;
            }
            if (isNotFirst) {
                sqlUpdate.append(", ");
            }
            isNotFirst = true;
            sqlUpdate.append(colName + "=" + formatOdbcValue(m_fiAccessLogCols[idx], val));
        }
        if (isNotFirst == false) {
            trace(false, "updateAccessLogRow", "No columns to update - exiting");
            return;
        }

        // Add the object identification
        sqlUpdate.append(" WHERE " + SCT_DATESTAMP + "=" + formatOdbcDate(ymd)
                + " AND " + SCT_SEQUENCE_KEY + "=" + seq + " AND "
                + SCT_ENTRY_TYPE_KEY + "='" + SCT_ACCESS_ENTRY_TYPE_SERVICE
                + "'" + m_trailingSemi);

        try {
            trace(false, "updateAccessLogRow", "Attempting table Update with " + sqlUpdate);

            m_dbSctWorkspace.executeSQL(sqlUpdate.toString());
            m_dbSctWorkspace.releaseConnection();
            trace(false, "updateAccessLogRow", "Update complete");
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "updateAccessLogRow", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage("csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
        }
        trace(false, "updateAccessLogRow", "Function complete");
    }

    /**
     * getAccessLogSeq
     *
     * Returns a sequence number for the next SctAccessLog entry
     *
     * @param counterName
     * @return BigInteger
     */
    protected static BigInteger getAccessLogSeq(String counterName)
            throws DataException, ServiceException {
        BigInteger seq = BigInteger.valueOf(-1);

        if (initIf() == false) {
            return seq;
        }

        if (counterName.equals(SCT_SERVICE_COUNTER)) {
            return getAccessLogSeqCached(counterName);
        }

        seq = IdcCounterUtils.nextBigIntValue(m_dbSctWorkspace, counterName);
        trace("getAccessLogSeq", "Returning sequence " + seq);

        return seq;
    }

    protected static Object m_seqNumberLock = new Object();
    protected static BigInteger m_nextSeq = BigInteger.valueOf(-1);
    protected static int m_seqCountRemaining = 0;

    /**
     * getAccessLogSeqCached
     *
     * Returns a sequence number for the next SctAccessLog
     * entry, optimized to use a cached value, when available
     *
     * @param counterName
     * @return BigInteger
     */
    protected static BigInteger getAccessLogSeqCached(String counterName)
            throws DataException, ServiceException {
        // Serialize to prevent two threads from updating the
        // counter at the same time
        synchronized (m_seqNumberLock) {
            // If the cache is empty, fill it from the counter
            if (m_seqCountRemaining <= 0) {
                IdcBigIntCounter ctr = IdcCounterUtils
                        .getBigIntCounter(m_dbSctWorkspace, counterName);
                m_nextSeq = IdcCounterUtils.nextBigIntValue(
                        m_dbSctWorkspace, counterName);
                m_seqCountRemaining = ctr.m_increment;

            }
            --m_seqCountRemaining;
            return m_nextSeq = m_nextSeq.add(BigInteger.ONE);
        }
    }

    /**
     * getAccessLogDates
     *
     * Returns a list of date stamps associated with
     * SctEntryType = S records in the access log tables.
     *
     * @return DataResultSet
     */
    protected static DataResultSet getAccessLogDates() throws ServiceException {
        DataResultSet drs = null;
        if (initIf() == false) {
            return null;
        }
        String getDates = "SELECT DISTINCT " + SCT_DATESTAMP + " FROM "
                + TABLENAME_ACCESS_LOG + " WHERE " + SCT_ENTRY_TYPE_KEY
                + "='" + SCT_ACCESS_ENTRY_TYPE_SERVICE + "'" + m_trailingSemi;
        try {
            ResultSet rs_temp = null;
            trace(false, "getAccessLogDates", "Calling Workspace.createResultSetSQL( ) with " + getDates);
            rs_temp = m_dbSctWorkspace.createResultSetSQL(getDates);
            if (rs_temp == null) {
                trace(false, "getAccessLogDates", "Workspace.createResultSetSQL( ) returned NULL");
                m_dbSctWorkspace.releaseConnection();
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrUnableAccessLogTable", null));
            }
            drs = new DataResultSet();
            drs.copy(rs_temp);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "getAccessLogSeq", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }
        trace(false, "getAccessLogSeq", "Returning dates list");
        return drs;
    }

    // Separator between the date and the sequence number in a
    // sequence key
    private static String KEY_DELIM = "/";

    /**
     * createSequenceKey
     *
     * Create a sequence key from a date and a sequence number
     *
     * @param ymd
     *            YYYYMMDD date stamp
     * @param seq
     *            sequence counter
     * @return String sequence key
     */
    private static String createSequenceKey(String ymd, long seq) {
        return ymd + KEY_DELIM + seq;
    }

    private static String createSequenceKey(String ymd, String seq) {
        return ymd + KEY_DELIM + seq;
    }

    /**
     * extractSequenceKeyYmd
     *
     * Get the YYYYMMDD portion from a sequence key
     *
     * @param key
     *            sequence key
     * @return String YYYYMMDD
     */
    protected static String extractSequenceKeyYmd(String key) {
        int idx = key.indexOf(KEY_DELIM);
        return key.substring(0, idx);
    }

    /**
     * extractSequenceKeySeq
     *
     * Get the sequence number portion from a sequence key
     *
     * @param key
     *            sequence key
     * @return long sequence number
     */
    protected static long extractSequenceKeySeq(String key) {
        int idx = key.indexOf(KEY_DELIM);
        return Integer.parseInt(key.substring(idx + 1));
    }

    /**
     * formatMMDD
     *
     * Make sure MM/DD values have two characters
     *
     * @param i
     *            Raw value
     * @return String Formatted value
     */
    protected static String formatMMDD(int i) {
        if (i > 9) {
            return "" + i;
        }
        return "0" + i;
    }

    /**
     * getDocMeta
     * <p>
     * Obtain a list of all DocMetaDefinition definitions
     *
     * @return DataResultSet
     */
    protected DataResultSet getDocMeta() throws ServiceException {
        DataResultSet drs = null;

        if (initIf() == false) {
            return null;
        }

        String getCounts = "SELECT dName, dIsSearchable FROM DocMetaDefinition "
                + m_trailingSemi;

        try {
            ResultSet rs_temp = null;
            trace(false, "getDocMeta", "Calling Workspace.createResultSetSQL( ) with " + getCounts);
            rs_temp = m_dbSctWorkspace.createResultSetSQL(getCounts);
            if (rs_temp == null) {
                trace(false, "getDocMeta", "Workspace.createResultSetSQL( ) returned NULL");
                m_dbSctWorkspace.releaseConnection();
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrUnableDocMeta", null));
            }
            drs = new DataResultSet();
            drs.copy(rs_temp);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "getDocMeta", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }
        trace(false, "getDocMeta", "Returning metadata");
        return drs;
    }

    /**
     * getAccessHistory
     * <p>
     * Returns the dID values whose short or long count DocMeta
     * fields hold a non-null, non-zero value, with the count
     * columns reset to zero.
     *
     * @param shortCountColLabel
     *            Snapshot short interval column label
     * @param longCountColLabel
     *            Snapshot long interval column label
     * @param mdShortCount
     *            Short count field name
     * @param mdLongCount
     *            Long count field name
     * @return DataResultSet
     */
    protected DataResultSet getAccessHistory(String shortCountColLabel,
            String longCountColLabel, String mdShortCount, String mdLongCount) throws ServiceException {
        DataResultSet drs = null;

        if (initIf() == false) {
            return null;
        }

        String whereFrag = "";
        boolean haveShort = false;
        boolean haveLong = false;
        int replCols = 1;

        if (mdShortCount != null && mdShortCount.length() > 0) {
            whereFrag = "(" + mdShortCount + " IS NOT NULL AND " + mdShortCount
                    + " > 0 )";
            haveShort = true;
            ++replCols;
        }

        if (mdLongCount != null && mdLongCount.length() > 0) {
            if (haveShort) {
                whereFrag += " OR ";
            }
            whereFrag += "(" + mdLongCount + " IS NOT NULL AND " + mdLongCount
                    + " > 0 )";
            haveLong = true;
            ++replCols;
        }

        String getCounts = "SELECT dID FROM DocMeta WHERE " + whereFrag + m_trailingSemi;

        try {
            ResultSet rs_temp = null;
            trace(false, "getAccessHistory", "Calling Workspace.createResultSetSQL( ) with " + getCounts);
            rs_temp = m_dbSctWorkspace.createResultSetSQL(getCounts);
            if (rs_temp == null) {
                trace(false, "getAccessHistory", "Workspace.createResultSetSQL( ) returned NULL");
                m_dbSctWorkspace.releaseConnection();
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrUnableDocMeta", null));
            }
            drs = new DataResultSet();
            drs.copy(rs_temp);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "getAccessHistory", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }

        FieldInfo fiDID = new FieldInfo();
        drs.getFieldInfo("dID", fiDID);

        Vector<FieldInfo> replFields = new Vector<FieldInfo>();
        replFields.addElement(fiDID);
        if (haveShort) {
            FieldInfo fiShort = new FieldInfo();
            fiShort.m_name = shortCountColLabel;
            fiShort.m_type = fiDID.m_type;
            replFields.addElement(fiShort);
        }
        if (haveLong) {
            FieldInfo fiLong = new FieldInfo();
            fiLong.m_name = longCountColLabel;
            fiLong.m_type = fiDID.m_type;
            replFields.addElement(fiLong);
        }

        // Create a new DRS and add the dID entries with zero
        // count fields
        DataResultSet replDRS = new DataResultSet();
        replDRS.mergeFieldsWithFlags(replFields, 0);
        drs.first();
        while (drs.isRowPresent()) {
            Vector<String> vals = new Vector<String>();
            vals.addElement(drs.getStringValue(0));
            if (haveShort) {
                vals.addElement("0");
            }
            if (haveLong) {
                vals.addElement("0");
            }
            replDRS.addRow(vals);
            drs.next();
        }
        replDRS.first();

        trace(false, "getAccessHistory", "Returning historical access counts list");
        return replDRS;
    }

    /**
     * getLastAccessInfo
     *
     * Get a DataResultSet containing the last access data from
     * the access log tables for the supplied date, plus any
     * DocumentHistory checkins during the 24 hours of that date
     * for items not found in the access log.
     *
     * @param logDate
     *            English format String (YYYYMMDD) date for
     *            this search - assumes a null time.
     * @param qryName
     *            Name of the query to use for the retrieval
     * @return DataResultSet
     */
    protected DataResultSet getLastAccessInfo(String logDate, String qryName)
            throws ServiceException {
        DataResultSet drs = null;
        DataResultSet drsDH = null;

        if (initIf() == false) {
            return null;
        }

        // Set the query parameters for the access log entries
        Properties qryProps = new Properties();
        trace(false, "getLastAccessInfo", "Setting SctFmtLogDate to " + logDate);
        qryProps.put("SctFmtLogDate", formatOdbcDate(logDate));

        // Set up the query parameters for the document history
        // entries
        Properties qryDHProps = new Properties();
        trace(false, "getLastAccessInfo", "Setting SctFmtFromDate to " + logDate);
        qryDHProps.put("SctFmtFromDate", formatOdbcDate(logDate));

        // Compute the to date - add a 24 hour period
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date d = null;
        try {
            d = sdf.parse(logDate);
        } catch (ParseException pe) {
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDateParseException", null, pe);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }
        Date end = new Date();
        final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
        end.setTime(d.getTime() + MILLIS_IN_DAY - 1);

        // Set the query parameters for the document history
        // entries
        trace(false, "getLastAccessInfo", "Setting SctFmtToDate to " + end.toString());
        qryDHProps.put("SctFmtToDate", formatOdbcDateTime(end));

        try {
            ResultSet rs_temp = null;
            trace(false, "getLastAccessInfo", "Calling Workspace.createResultSet( ) for SctAccessLog summary for dates " + qryDHProps);
            rs_temp = m_dbSctWorkspace.createResultSet(qryName,
                    new PropParameters(qryProps));

            if (rs_temp == null) {
                trace(false, "getLastAccessInfo", "Workspace.createResultSetSQL( ) returned NULL");
                m_dbSctWorkspace.releaseConnection();
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrUnableAccessLogTable", null));
            }

            // This makes sure dates get normalized for server
            // locality
            trace(false, "getLastAccessInfo", "Set ODBC Format on Date fields");
            rs_temp.setDateFormat(LocaleUtils.m_odbcDateFormat);
            drs = new DataResultSet();
            trace(false, "getLastAccessInfo", "Copy rs_temp to independent ResultSet");
            drs.copy(rs_temp);
            drs.setDateFormat(LocaleUtils.m_odbcDateFormat);

            trace(false, "getLastAccessInfo", "Query DocumentHistory for checkins from " + logDate);
            rs_temp = m_dbSctWorkspace.createResultSet(
                    "qSctDocHistoryCheckins", new PropParameters(qryDHProps));
            if (rs_temp == null) {
                trace(false, "getLastAccessInfo", "Workspace.createResultSetSQL( ) returned NULL");
                m_dbSctWorkspace.releaseConnection();
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrUnableDocHistoryTable", null));
            }
            // This makes sure dates get normalized for server
            // locality
            trace(false, "getLastAccessInfo", "Set ODBC Format on Date fields");
            rs_temp.setDateFormat(LocaleUtils.m_odbcDateFormat);
            drsDH = new DataResultSet();
            trace(false, "getLastAccessInfo", "Copy rs_temp to independent ResultSet");
            drsDH.copy(rs_temp);
            trace(false, "getLastAccessInfo", "Set DocHistory ResultSet DateFormat to " + LocaleUtils.m_odbcDateFormat);
            drsDH.setDateFormat(LocaleUtils.m_odbcDateFormat);

            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "getLastAccessInfo", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }

        trace(false, "getLastAccessInfo", "Got " + drsDH.getNumRows() + " rows from DocumentHistory");

        // Merge in the DocumentHistory entries for any dID that
        // has no SctAccessLog entry
        drsDH.first();
        while (drsDH.isRowPresent()) {
            Vector vDH = drsDH.getCurrentRowValues();
            String dID = (String) vDH.elementAt(0);
            trace(false, "getLastAccessInfo", "Checking SctAccessLog ResultSet for dID " + dID);
            Vector vSAL = drs.findRow(0, dID);

            // If dID not found in SctAccessLog, add the entry,
            // then continue
            if (vSAL == null) {
                Date dDH = drsDH.getDateValue(1);
                String dhDate = LocaleUtils.m_odbcDateFormat.format(dDH);

                trace(false, "getLastAccessInfo", "Adding DocHistory entry dID =  " + dID + "; Checkin time " + dhDate);
                Vector<String> v = new Vector<String>();
                v.addElement(dID);
                v.addElement(dhDate);
                drs.addRow(v);
            } else {
                trace(false, "getLastAccessInfo", "Already have SctAccessLog entry for dID  " + dID);
            }

            drsDH.next();
        }
        drs.first();
        trace(false, "getLastAccessInfo", "Returning last access dates list");
        return drs;
    }

    /**
     * getAccessCount
     *
     * Get a DataResultSet cataloging the number and dates of
     * hits for each dID having SctEntryType= S records in the
     * access log tables for the supplied date range
     *
     * @param logDate
     *            English format String (YYYYMMDD) end date for
     *            this search
     * @param interval
     *            Number of days in the range ending at logDate
     * @param qryName
     *            Name of the query to use for the retrieval
     * @return DataResultSet
     */
    protected DataResultSet getAccessCount(String logDate, int interval,
            String qryName) throws ServiceException {
        DataResultSet drs = null;
        if (initIf() == false) {
            return null;
        }

        // Compute the date range
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date d = null;
        try {
            d = sdf.parse(logDate);
        } catch (ParseException pe) {
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDateParseException", null, pe);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }

        GregorianCalendar end = new GregorianCalendar();
        end.setTime(d);

        GregorianCalendar start = new GregorianCalendar();
        start.setTime(d);
        start.add(GregorianCalendar.DAY_OF_YEAR, -interval + 1);

        // Set the query parameters
        Properties qryProps = new Properties();
        qryProps.put("SctFmtFromDate", formatOdbcDate(start));
        qryProps.put("SctFmtToDate", formatOdbcDate(end));
        try {
            ResultSet rs_temp = null;
            trace(false, "getAccessCount", "Calling Workspace.createResultSet( )");
            rs_temp = m_dbSctWorkspace.createResultSet(qryName,
                    new PropParameters(qryProps));
            if (rs_temp == null) {
                trace(false, "getAccessCount", "Workspace.createResultSet( ) returned NULL");
                m_dbSctWorkspace.releaseConnection();
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrUnableAccessLogTable", null));
            }
            drs = new DataResultSet();
            drs.copy(rs_temp);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "getAccessCount", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }
        trace(false, "getAccessCount", "Returning last access dates list");
        return drs;
    }

    /**
     * updateDocMeta
     * <p>
     * Counterpart to the getAccessHistory method. Updates the
     * DocMeta table with the collected access information and
     * resets the dIndexerState of the updated revisions so they
     * get re-indexed.
     *
     * @param drsRollup
     *            DataResultSet containing the updates
     * @param lastAccessField
     *            the DocMeta last access field to update
     * @param shortCountField
     *            the DocMeta short count field to update
     * @param longCountField
     *            the DocMeta long count field to update
     * @return number of updated items
     */
    protected int updateDocMeta(DataResultSet drsRollup,
            String lastAccessField, String shortCountField,
            String longCountField) throws ServiceException {

        String[] saUpdateListCols = { "dID" };
        DataResultSet drsUpdateList = new DataResultSet(saUpdateListCols);
        int updateCount = 0;

        // Flags to mark the data type check having been done
        // for the short and long interval fields.
        // No point doing the same check on every pass if they're
        // each of the same type.
        boolean checkedDateType = false;
        boolean checkedShortIntType = false;
        boolean checkedLongIntType = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String whichMeta = "";

        // Only select the DocMeta fields that are being updated
        if (lastAccessField != null) {
            whichMeta = "DocMeta." + lastAccessField;
            if (shortCountField != null || longCountField != null) {
                whichMeta += ",";
            }
        }

        if (shortCountField != null) {
            whichMeta += "DocMeta." + shortCountField;
            if (longCountField != null) {
                whichMeta += ",";
            }
        }

        if (longCountField != null) {
            whichMeta += "DocMeta." + longCountField;
        }

        trace(false, "updateDocMeta", "Begin Snapshot metadata update");

        // The SELECT joins the Revisions table to get the
        // dReleaseState and dIndexerState. Each dID is updated
        // in its own transaction.
        drsRollup.first();
        while (drsRollup.isRowPresent()) {
            trace(false, "updateDocMeta", "Get the next dID");
            // Get the next dID from the Rollup
            String dID = drsRollup.getStringValue(0);
            trace(false, "updateDocMeta", "In Rollup found dID " + dID);

            // Get the current dReleaseState and dIndexerState
            // along with the DocMeta fields of interest
            String getCurrentInfo = "SELECT Revisions.dReleaseState, Revisions.dIndexerState," + whichMeta
                    + " FROM Revisions, DocMeta WHERE Revisions.dID = " + dID + " AND DocMeta.dID = " + dID
                    + m_trailingSemi;

            try {
                ResultSet rs_temp = null;

                // If DocMeta needs to be updated, this will begin
                // a transaction that will
                // end after Revisions is updated.
                m_dbSctWorkspace.beginTran();

                trace(false, "updateDocMeta", "Calling Workspace.createResultSetSQL( ) with query " + getCurrentInfo);
                rs_temp = m_dbSctWorkspace.createResultSetSQL(getCurrentInfo);
                if (rs_temp == null) {
                    trace(false, "updateDocMeta", "Workspace.createResultSetSQL( ) returned NULL for dID " + dID);
                    m_dbSctWorkspace.rollbackTran();
                    m_dbSctWorkspace.releaseConnection();
                    throw new ServiceException(LocaleResources.localizeMessage(
                            "!csSctErrUnableRevisionsTable", null));
                }

                rs_temp.first();
                if (rs_temp.isRowPresent() == false) {
                    trace(false, "updateDocMeta", "Workspace.createResultSetSQL( ) returned Empty Result Set for dID " + dID);
                    m_dbSctWorkspace.rollbackTran();
                    m_dbSctWorkspace.releaseConnection();
                    drsRollup.next();
                    continue;
                }

                // Read the current release and indexer states
                rs_temp.first();
                String releaseState = rs_temp.getStringValue(0);
                String indexerState = rs_temp.getStringValue(1);
                trace(false, "updateDocMeta", "For dID = " + dID + " found releaseState = " + releaseState + " and indexerState " + indexerState);

                // Assemble the DocMeta update elements
                String docMetaChanges = "";

                // Check the last access field of interest
                int nextIdx = 2;
                trace(false, "updateDocMeta", "Checking LastAccess");
                if (lastAccessField != null) {
                    trace(false, "updateDocMeta", "Get current LastAccess at idx " + nextIdx);
                    Date currentLastAccess = null;
                    Date newLastAccess = null;

                    if (checkedDateType == false) {
                        trace(false, "updateDocMeta", "Checking type Date for field " + lastAccessField);
                        FieldInfo fi = new FieldInfo();
                        rs_temp.getIndexFieldInfo(nextIdx, fi);
                        if (fi.m_type != 5) {
                            trace(false, "updateDocMeta", "Last Access field " + lastAccessField + " not a Date");
                            m_dbSctWorkspace.rollbackTran();
                            m_dbSctWorkspace.releaseConnection();
                            String errMsg = LocaleUtils.encodeMessage(
                                    "csSctErrFieldMustBeDate", null,
                                    lastAccessField);
                            throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
                        }
                        checkedDateType = true;
                    }

                    if (rs_temp.getStringValue(nextIdx).length() == 0) {
                        trace(false, "updateDocMeta", "Got NULL currentLastAccess");
                    } else {
                        currentLastAccess = rs_temp.getDateValue(nextIdx);
                        trace(false, "updateDocMeta", "Got currentLastAccess " + currentLastAccess.toString());
                    }

                    if (drsRollup.getStringValue(1).length() == 0) {
                        trace(false, "updateDocMeta", "Got NULL newLastAccess");
                    } else {
                        newLastAccess = drsRollup.getDateValue(1);
                        trace(false, "updateDocMeta", "Got newLastAccess " + newLastAccess.toString());
                    }

                    // If the new value is non-null and
                    // greater than
                    // the current, then add the update fragment
                    trace(false, "updateDocMeta", "Comparing LastAccess dates");
                    if (newLastAccess != null) {
                        String cla = null;
                        if (currentLastAccess != null) {
                            cla = sdf.format(currentLastAccess);
                            trace(false, "updateDocMeta", "currentLastAccess formatted = " + cla);
                        }
                        String nla = sdf.format(newLastAccess);
                        trace(false, "updateDocMeta", "Comparing currentLastAccess " + cla + " to newLastAccess " + nla);
                        if (cla == null || cla.compareTo(nla) < 0) {
                            trace(false, "updateDocMeta", "Changing LastAccess from " + cla + " to " + nla);
                            docMetaChanges = lastAccessField + "="
                                    + formatOdbcDateTime(newLastAccess);

                            // Add the dID to the update list
                            Vector<String> v = new Vector<String>();
                            v.addElement(dID);
                            drsUpdateList.addRow(v);
                        }
                    }
                    ++nextIdx;
                }

                // Check the short interval field of interest
                trace(false, "updateDocMeta", "Checking ShortCount values");
                if (shortCountField != null) {
                    trace(false, "updateDocMeta", "Check type of ShortCount at idx " + nextIdx);
                    if (checkedShortIntType == false) {
                        trace(false, "updateDocMeta", "Checking type int for field " + shortCountField);
                        FieldInfo fi = new FieldInfo();
                        rs_temp.getIndexFieldInfo(nextIdx, fi);
                        if (fi.m_type != 3) {
                            trace(false, "updateDocMeta", "Short Interval field " + shortCountField + " not an Integer");
                            m_dbSctWorkspace.rollbackTran();
                            m_dbSctWorkspace.releaseConnection();
                            String errMsg = LocaleUtils.encodeMessage(
                                    "csSctErrFieldMustBeInt", null,
                                    shortCountField);
                            throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
                        }
                        checkedShortIntType = true;
                    }

                    String currentShortCount = rs_temp.getStringValue(nextIdx);
                    String newShortCount = drsRollup.getStringValue(2);

                    // If the new value differs from the current,
                    // then add the update fragment
                    trace(false, "updateDocMeta", "Comparing ShortCount");
                    if (newShortCount == null || newShortCount.length() == 0) {
                        newShortCount = "0";
                    }
                    if (currentShortCount == null
                            || !currentShortCount.equals(newShortCount)) {
                        trace(false, "updateDocMeta", "Changing ShortCount from " + currentShortCount + " to " + newShortCount);
                        if (docMetaChanges.length() > 0) {
                            docMetaChanges += ",";
                        }
                        docMetaChanges += shortCountField + "="
                                + newShortCount + "";
                    }
                    ++nextIdx;
                }

                // Check the Long interval field of interest
                trace(false, "updateDocMeta", "Checking LongCount values");
                if (longCountField != null) {
                    trace(false, "updateDocMeta", "Check type of LongCount at idx " + nextIdx);
                    if (checkedLongIntType == false) {
                        trace(false, "updateDocMeta", "Checking type int for field " + longCountField);
                        FieldInfo fi = new FieldInfo();
                        rs_temp.getIndexFieldInfo(nextIdx, fi);
                        if (fi.m_type != 3) {
                            trace(false, "updateDocMeta", "Long Inteval field " + longCountField + " not an Integer");
                            m_dbSctWorkspace.rollbackTran();
                            m_dbSctWorkspace.releaseConnection();
                            String errMsg = LocaleUtils.encodeMessage(
                                    "csSctErrFieldMustBeInt", null,
                                    longCountField);
                            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                                            null));
                        }
                        checkedLongIntType = true;
                    }

                    String currentLongCount = rs_temp.getStringValue(nextIdx);
                    String newLongCount = drsRollup.getStringValue(3);

                    // If the new value differs from the current,
                    // then add the update fragment
                    trace(false, "updateDocMeta", "Comparing LongCount");
                    if (newLongCount == null || newLongCount.length() == 0) {
                        newLongCount = "0";
                    }
                    if (currentLongCount == null
                            || !currentLongCount.equals(newLongCount)) {
                        trace(false, "updateDocMeta", "Changing LongCount from " + currentLongCount + " to " + newLongCount);
                        if (docMetaChanges.length() > 0) {
                            docMetaChanges += ",";
                        }
                        docMetaChanges += longCountField + "="
                                + newLongCount + "";
                    }
                    ++nextIdx;
                }

                if (docMetaChanges.length() == 0) {
                    trace(false, "updateDocMeta", "No DocMeta changes for dID " + dID);
                    m_dbSctWorkspace.rollbackTran();
                    m_dbSctWorkspace.releaseConnection();
                    drsRollup.next();
                    continue;
                }

                // Update the DocMeta fields
                String updDocMeta = "UPDATE DocMeta SET " + docMetaChanges + " WHERE dID=" + dID + m_trailingSemi;
                trace(false, "updateDocMeta", "Updating DocMeta with " + updDocMeta);
                m_dbSctWorkspace.executeSQL(updDocMeta);

                // Reset the indexer state; released revisions are
                // also marked as updated
                String revisionsChanges = "dIndexerState=' '";
                if (releaseState.equals("Y") || releaseState.equals("I")) {
                    revisionsChanges += ",dReleaseState='U'";
                }

                String updRevisions = "UPDATE Revisions SET " + revisionsChanges + " WHERE dID=" + dID + m_trailingSemi;
                trace(false, "updateDocMeta", "Updating Revisions with " + updRevisions);
                m_dbSctWorkspace.executeSQL(updRevisions);

                m_dbSctWorkspace.commitTran();
                trace(false, "updateDocMeta", "Transaction complete");

                m_dbSctWorkspace.releaseConnection();

                ++updateCount;
            } catch (DataException de) {
                m_dbSctWorkspace.rollbackTran();
                m_dbSctWorkspace.releaseConnection();
                trace(false, "updateDocMeta", "Unexpected DataException " + de);
                String errMsg = LocaleUtils.encodeMessage(
                        "csSctErrUnexDataException", null, de.toString());
                throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                                null));
            }
            drsRollup.next();
        }

        if (drsUpdateList.getNumRows() > 0) {
            DataBinder binder = new DataBinder();
            binder.addResultSet("SctLastAccessUpdateList", drsUpdateList);
            trace(false, "updateDocMeta", "Calling sctLastAccessUpdateEvent filter");
            try {
                PluginFilters.filter("sctLastAccessUpdateEvent",
                        m_dbCSWorkspace, binder, null);
            }

            catch (DataException def) {
                trace(false, "updateDocMeta", "Unexpected DataException " + def);
                String errMsg = LocaleUtils.encodeMessage(
                        "csSctErrUnexDataException", null, def);
                throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                                null));
            }
        }
        trace(false, "updateDocMeta", "End Snapshot metadata update");
        return updateCount;
    }

    /**
     * sweepTables
     *
     * 1. Drop current day from Info tables <br>
     * 2. Drop current day W records from access log tables.
     *
     * @param logDate
     * @throws ServiceException
     */
    protected void sweepTables(String logDate) throws ServiceException {
        try {
            sweepTable(logDate, TABLENAME_ACCOUNTS);
            sweepTable(logDate, TABLENAME_GROUPS);
            sweepTable(logDate, TABLENAME_USER_ACCOUNTS);
            sweepTable(logDate, TABLENAME_USER_GROUPS);
            sweepTable(logDate, TABLENAME_USER_INFO);

            sweepAccessLogTable(logDate, SCT_ACCESS_ENTRY_TYPE_WEB);
        } catch (DataException de) {
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        } finally {
            m_dbSctWorkspace.releaseConnection();
        }
    }

    /**
     * sweepTable
     *
     * 1. Drop current day from Info tables
     *
     * @param logDate
     * @throws DataException
     */
    protected void sweepTable(String logDate, String tableName)
            throws DataException {
        String sqlDelete = "DELETE FROM " + tableName;
        sqlDelete += " WHERE " + SCT_DATESTAMP + " = "
                + formatOdbcDate(logDate) + m_trailingSemi;
        try {
            m_dbSctWorkspace.executeSQL(sqlDelete);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            trace("sweepTable", "Unexpected DataException " + de);
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
    }

    /**
     * sweepAccessLogTable
     *
     * Remove the data for this day - rowType choices are
     * S - Application Service Records or W - Web Request
     * Records.
     *
     * @param logDate
     *            YYYYMMDD date to remove
     * @param rowType
     */
    protected void sweepAccessLogTable(String logDate, String rowType)
            throws DataException {
        String sqlDelete = "DELETE FROM " + TABLENAME_ACCESS_LOG;
        sqlDelete += " WHERE " + SCT_DATESTAMP + "=" + formatOdbcDate(logDate);
        sqlDelete += " AND " + SCT_ENTRY_TYPE_KEY + "='" + rowType + "'";
        sqlDelete += m_trailingSemi;

        try {
            m_dbSctWorkspace.executeSQL(sqlDelete);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            trace("sweepAccessLogTable", "Unexpected DataException " + de);
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
    }

    /**
     * loadTable
     *
     * Load the given table with the given set of rows.
     *
     * @param instanceName
     *            Prefix for user names, or null
     * @param filename
     *            Name of the data set being loaded; it selects
     *            the target table.
     * @param rawDate
     *            Date information to be added to table
     * @param rows
     *            Data rows to be added to table
     * @throws DataException
     */
    protected void loadTable(String instanceName, String filename,
            String rawDate, ResultSet rows) throws DataException {
        trace("loadTable", "Called to load table " + filename + " with " + countRows(rows) + " rows");

        // If not data for this group, return
        if (countRows(rows) == 0) {
            return;
        }

        String odbcDate = formatOdbcDate(rawDate);

        String tableName = mapFilenameToTable(filename);
        if (tableName.equals(TABLENAME_UNKNOWN)) {
            throw new DataException("Internal Error - ScsInfo.loadTable( ) " + "- Unknown table name " + filename);
        }

        if (tableName.equals(TABLENAME_USER_ACCOUNTS)
                || tableName.equals(TABLENAME_USER_GROUPS)
                || tableName.equals(TABLENAME_USER_INFO)) {
            if (instanceName != null) {
                loadUserTable(instanceName, tableName, odbcDate, rows);
            } else {
                loadSecondaryTable(tableName, odbcDate, rows);
            }
        } else {
            if (tableName.equals(TABLENAME_DOC_INFO)) {
                String errMsg = LocaleUtils.encodeMessage(
                        "csSctErrUnknownTable", null, filename);
                throw new DataException(LocaleResources.localizeMessage(errMsg,
                                null));
            }
            loadSecondaryTable(tableName, odbcDate, rows);
        }
    }

    /**
     * loadSecondaryTable
     *
     * @param tableName
     *            Target Content Tracker table
     * @param odbcDate
     *            YYYY-MM-DD date stamp for record
     * @param rows
     *            ResultSet to be copied to the table
     * @throws DataException
     */
    protected void loadSecondaryTable(String tableName, String odbcDate,
            ResultSet rows) throws DataException {

        int rowCount = 0;
        int colCount = rows.getNumFields();

        rows.first();
        while (rows.isRowPresent()) {
            String sqlInsert = "";
            sqlInsert += "INSERT INTO " + tableName + " VALUES (" + odbcDate;
            for (int idx = 0; idx < colCount; idx++) {
                String val = rows.getStringValue(idx);

                String valEsq = escapeSingleQuotes(val);
                sqlInsert += (",'" + valEsq + "'");
            }
            sqlInsert += (")" + m_trailingSemi);
            trace("loadSecondaryTable", "INSERT for " + tableName + " = " + sqlInsert);

            try {
                m_dbSctWorkspace.executeSQL(sqlInsert);
                m_dbSctWorkspace.releaseConnection();
            } catch (DataException de) {
                m_dbSctWorkspace.releaseConnection();
                throw de;
            }

            ++rowCount;
            rows.next();
        }
        trace(false, "loadSecondaryTable", "INSERTs completed for " + tableName + "; rowCount = " + rowCount);
    }

    /**
     * loadUserTable
     *
     * Intercept the dName and dUserName columns to prefix them
     * with the given user prefix
     *
     * @param userPrefix
     *            Usernames will be prefixed with this value
     * @param tableName
     *            Target Content Tracker table
     * @param odbcDate
     *            YYYY-MM-DD date stamp for record
     * @param rows
     *            ResultSet to be copied to the table
     * @throws DataException
     */
    protected void loadUserTable(String userPrefix, String tableName,
            String odbcDate, ResultSet rows) throws DataException {

        int rowCount = 0;
        int colCount = rows.getNumFields();

        rows.first();
        while (rows.isRowPresent()) {
            String sqlInsert = "";
            sqlInsert += "INSERT INTO " + tableName + " VALUES (" + odbcDate;
            for (int idx = 0; idx < colCount; idx++) {
                String fldName = rows.getFieldName(idx);
                String val = rows.getStringValue(idx);
                if (val != null && !val.equals("") && userPrefix != null
                        && !userPrefix.equals("")) {
                    if (fldName.equals("dName") || fldName.equals("dUserName")) {
                        val = userPrefix + val;
                    }
                }
                String valEsq = escapeSingleQuotes(val);
                sqlInsert += (",'" + valEsq + "'");
            }
            sqlInsert += (")" + m_trailingSemi);
            trace("loadUserTable", "INSERT for " + tableName + " = " + sqlInsert);

            try {
                m_dbSctWorkspace.executeSQL(sqlInsert);
                m_dbSctWorkspace.releaseConnection();
            } catch (DataException de) {
                m_dbSctWorkspace.releaseConnection();
                throw de;
            }

            ++rowCount;
            rows.next();
        }
        trace(false, "loadUserTable", "INSERTs completed for " + tableName + "; rowCount = " + rowCount);
    }

    /**
     * insertUserAccountRow
     *
     * @param rawDate
     *            rawDate date stamp for record
     * @param user
     *            Usernameto insert
     * @param account
     *            Account associated with this user
     * @throws DataException
     */
    protected void insertUserAccountRow(String rawDate, String user,
            String account) throws DataException {
        String sqlInsert = "";
        sqlInsert += "INSERT INTO " + TABLENAME_USER_ACCOUNTS + " VALUES (";
        sqlInsert += formatOdbcDate(rawDate) + ",'";
        sqlInsert += escapeSingleQuotes(user) + "','";
        sqlInsert += escapeSingleQuotes(account) + "')" + m_trailingSemi;

        trace(false, "insertUserAccountRow", "INSERT for " + TABLENAME_USER_ACCOUNTS + " = " + sqlInsert);
        try {
            m_dbSctWorkspace.executeSQL(sqlInsert);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
    }

    /**
     * insertUserGroupRow
     *
     * @param rawDate
     *            rawDate date stamp for record
     * @param user
     *            Username to insert
     * @param group
     *            Group associated with this user
     * @throws DataException
     */
    protected void insertUserGroupRow(String rawDate, String user, String group)
            throws DataException {
        String sqlInsert = "";
        sqlInsert += "INSERT INTO " + TABLENAME_USER_GROUPS + " VALUES (";
        sqlInsert += formatOdbcDate(rawDate) + ",";
        sqlInsert += "'" + escapeSingleQuotes(user) + "',";
        sqlInsert += "'" + escapeSingleQuotes(group) + "'";
        sqlInsert += ")" + m_trailingSemi;

        try {
            m_dbSctWorkspace.executeSQL(sqlInsert);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
    }

    /**
     * createTables
     *
     * Create or upgrade the Content Tracker tables.
     *
     * @throws ServiceException
     */
    protected void createTables() throws ServiceException {

        int urlMaxLength = SharedObjects.getEnvironmentInt(
                "SctUrlMaxLength", 3000);
        int proxyNameMaxLength = SharedObjects.getEnvironmentInt(
                "SctProxyNameMaxLength", 50);

        String tables[] = null;
        trace(false, "createTables", "Function entry with SctAutoTruncateDataStrings = " + m_bTruncateStrings);

        try {
            tables = m_dbSctWorkspace.getTableList();

            if (tables == null) {
                trace(false, "createTables", "Null Tables List");
                throw new ServiceException(LocaleResources.localizeMessage(
                        "!csSctErrNullTablesList", null));
            }

            getDateTimeDescriptor();

            if (isMissing(tables, TABLENAME_ACCOUNTS)) {
                trace(false, "createTables", TABLENAME_ACCOUNTS + " table is missing");
            }
            createAccountsTable(true);

            if (isMissing(tables, TABLENAME_ACCOUNTS
                    + TABLENAME_ARCHIVE_SUFFIX)) {
                trace(false, "createTables", TABLENAME_ACCOUNTS + TABLENAME_ARCHIVE_SUFFIX + " table is missing");
            }
            createAccountsTable(false);

            if (isMissing(tables, TABLENAME_GROUPS)) {
                trace(false, "createTables", TABLENAME_GROUPS + " table is missing");
            }
            createGroupsTable(true);

            if (isMissing(tables, TABLENAME_GROUPS
                    + TABLENAME_ARCHIVE_SUFFIX)) {
                trace(false, "createTables", TABLENAME_GROUPS + TABLENAME_ARCHIVE_SUFFIX + " table is missing");
            }
            createGroupsTable(false);

            if (isMissing(tables, TABLENAME_USER_ACCOUNTS)) {
                trace(false, "createTables", TABLENAME_USER_ACCOUNTS + " table is missing");
            }
            createUserAccountsTable(proxyNameMaxLength, true);

            if (isMissing(tables, TABLENAME_USER_ACCOUNTS
                    + TABLENAME_ARCHIVE_SUFFIX)) {
                trace(false, "createTables", TABLENAME_USER_ACCOUNTS + TABLENAME_ARCHIVE_SUFFIX + " table is missing");
            }
            createUserAccountsTable(proxyNameMaxLength, false);

            // Migrate data from the old SctUserAccount tables
            final String OLD_USER_ACCOUNT = "SctUserAccount";
            if (isMissing(tables, OLD_USER_ACCOUNT) == false) {
                trace(false, "createTables", OLD_USER_ACCOUNT + " table is found");
                copyThenDelete(OLD_USER_ACCOUNT, TABLENAME_USER_ACCOUNTS);
            }
            if (isMissing(tables, OLD_USER_ACCOUNT
                    + TABLENAME_ARCHIVE_SUFFIX) == false) {
                trace(false, "createTables", OLD_USER_ACCOUNT + TABLENAME_ARCHIVE_SUFFIX + " table is found");
                copyThenDelete(OLD_USER_ACCOUNT + TABLENAME_ARCHIVE_SUFFIX,
                        TABLENAME_USER_ACCOUNTS + TABLENAME_ARCHIVE_SUFFIX);
            }

            if (isMissing(tables, TABLENAME_USER_GROUPS)) {
                trace(false, "createTables", TABLENAME_USER_GROUPS + " table is missing");
            }
            createUserGroupsTable(proxyNameMaxLength, true);

            if (isMissing(tables, TABLENAME_USER_GROUPS
                    + TABLENAME_ARCHIVE_SUFFIX)) {
                trace(false, "createTables", TABLENAME_USER_GROUPS + TABLENAME_ARCHIVE_SUFFIX + " table is missing");
            }
            createUserGroupsTable(proxyNameMaxLength, false);

            if (isMissing(tables, TABLENAME_USER_INFO)) {
                trace(false, "createTables", TABLENAME_USER_INFO + " table is missing");
            }
            createUserInfoTable(proxyNameMaxLength, true);

            if (isMissing(tables, TABLENAME_USER_INFO
                    + TABLENAME_ARCHIVE_SUFFIX)) {
                trace(false, "createTables", TABLENAME_USER_INFO + TABLENAME_ARCHIVE_SUFFIX + " table is missing");
            }
            createUserInfoTable(proxyNameMaxLength, false);

            if (isMissing(tables, TABLENAME_ACCESS_LOG)) {
                trace(false, "createTables", TABLENAME_ACCESS_LOG + " table is missing");
                createAccessLogTable(urlMaxLength, proxyNameMaxLength, true);
            } else {
                maybeUpdateAccessLogTable(true);
            }
            if (isMissing(tables, TABLENAME_ACCESS_LOG
                    + TABLENAME_ARCHIVE_SUFFIX)) {
                trace(false, "createTables", TABLENAME_ACCESS_LOG + TABLENAME_ARCHIVE_SUFFIX + " table is missing");
                createAccessLogTable(urlMaxLength, proxyNameMaxLength, false);
            } else {
                maybeUpdateAccessLogTable(false);
            }

        } catch (DataException de) {
            trace(false, "createTables", "Unexpected Exception " + de + " creating tables");
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        } finally {
            m_dbSctWorkspace.releaseConnection();
        }
    }

    /**
     * getDateTimeDescriptor
     * <p>
     * This creates a FieldInfo element for a SctDateStamp field
     * using the format of dActionDate in the DocumentHistory
     * table.
     *
     * @throws ServiceException
     */
    protected void getDateTimeDescriptor() throws ServiceException {
        m_fiDateStamp = new FieldInfo();

        String sqlGetCols = "SELECT dActionDate FROM DocumentHistory WHERE dID = 0" + m_trailingSemi;
        // How to do this:
        // 1. Get the DRS
        // 2. Get the FieldInfo for the dActionDate field
        // 3. Rename the FieldInfo for the new row
        ResultSet rs_temp = null;
        DataResultSet drs = new DataResultSet();
        try {
            rs_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols);
        } catch (DataException de) {
            trace(false, "getDateTimeDescriptor", "Unexpected Exception " + de + " obtaining datetime descriptor from DocumentHistory");
            m_dbCSWorkspace.releaseConnection();
            String errMsg = LocaleUtils.encodeMessage("csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
        }
        if (rs_temp == null) {
            trace(false, "getDateTimeDescriptor", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbCSWorkspace.releaseConnection();
            throw new ServiceException(LocaleResources.localizeMessage(
                    "!csSctErrUnableDocHistoryTable", null));
        }
        drs.copy(rs_temp);
        m_dbCSWorkspace.releaseConnection();

        m_fiDateStamp = new FieldInfo();
        drs.getFieldInfo("dActionDate", m_fiDateStamp);
        m_fiDateStamp.m_name = SCT_DATESTAMP;
    }

    /**
     * createAccessLogTable
     *
     * @param createPrimary
     *            Identify the table - Primary or Archive
     * @throws ServiceException
     */
    private void createAccessLogTable(int urlMaxLength, int proxyNameMaxLength,
            boolean createPrimary) throws ServiceException, DataException {
        String tableName = TABLENAME_ACCESS_LOG
                + (createPrimary ? "" : TABLENAME_ARCHIVE_SUFFIX);
        trace(false, "createAccessLogTable", "Creating " + tableName + " Table");

        String sqlGetCols = "SELECT dID,dDocAuthor,dDocName,dInDate,dReleaseState FROM Revisions WHERE dID = 0"
                + m_trailingSemi;

        ResultSet rs_temp = null;
        DataResultSet drs = new DataResultSet();
        try {
            rs_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols);
            trace(false, "createAccessLogTable", "Got Revisions ResultSet");
        } catch (DataException dex) {
            trace(false, "createAccessLogTable", "Unexpected DataException " + dex + " getting Revisions ResultSet");
            m_dbCSWorkspace.releaseConnection();
            throw dex;
        }
        if (rs_temp == null) {
            trace(false, "createAccessLogTable", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbCSWorkspace.releaseConnection();
            throw new DataException(LocaleResources.localizeMessage(
                    "!csSctErrUnableRevisionsTable", null));
        }
        drs.copy(rs_temp);
        m_dbCSWorkspace.releaseConnection();

        // Initialize the set of field info for the Sct table -
        // these cover
        // the various field types in the Sct table.
        FieldInfo[] fiTypes = new FieldInfo[6];
        cloneFieldInfo(drs, SCT_FIDX_INT, "dID", fiTypes);
        cloneFieldInfo(drs, SCT_FIDX_VARCHAR, "dDocAuthor", fiTypes);
        cloneFieldInfo(drs, SCT_FIDX_DATETIME, "dInDate", fiTypes);
        cloneFieldInfo(drs, SCT_FIDX_CHAR, "dReleaseState", fiTypes);
        cloneFieldInfo(drs, SCT_FIDX_DDNAME, "dDocName", fiTypes);
        cloneFieldInfo(drs, SCT_FIDX_USERNAME, "dDocAuthor", fiTypes);
        fiTypes[5].m_maxLen += proxyNameMaxLength;

        int colCount = ACCESS_LOG_COLUMNS.length;
        FieldInfo[] fiAccessCols = new FieldInfo[colCount];

        // Construct low-level information for the columns in the
        // table
        // Column names are taken from schema description above
        trace(false, "createAccessLogTable", "Constructing FieldInfo array for " + fiAccessCols.length + " fields");
        for (int idx = 0; idx < colCount; idx++) {
            String name = ACCESS_LOG_COLUMNS[idx];
            trace(false, "createAccessLogTable", "Column " + idx + " named " + name);

            fiAccessCols[idx] = new FieldInfo();
            mapFieldInfo(fiTypes, name, fiAccessCols[idx], urlMaxLength);
            trace(false, "createAccessLogTable", "Column " + idx + " named " + name + "; type = " + fiAccessCols[idx].m_type + "; length = " + fiAccessCols[idx].m_maxLen);
        }

        // Primary key
        trace(false, "createAccessLogTable", "Creating " + TABLENAME_ACCESS_LOG + " table primary key");
        String[] p_keys = new String[2];
        p_keys[0] = SCT_SEQUENCE_KEY;
        p_keys[1] = SCT_ENTRY_TYPE_KEY;

        // Create secondary indices for SctAccessLog table
        // SctDateStamp
        String[] idx_cols1 = new String[1];
        idx_cols1[0] = SCT_DATESTAMP;

        // cs_userAgent
        String[] idx_cols2 = new String[1];
        idx_cols2[0] = SCT_USER_AGENT_KEY;

        // sc_scs_dID
        String[] idx_cols3 = new String[1];
        idx_cols3[0] = SCT_DID_KEY;

        try {
            trace(false, "createAccessLogTable", "Creating " + TABLENAME_ACCESS_LOG + " table");
            m_dbSctWorkspace.createTable(tableName, fiAccessCols, p_keys);

            m_dbSctWorkspace.addIndex(tableName, idx_cols1);
            m_dbSctWorkspace.addIndex(tableName, idx_cols2);
            m_dbSctWorkspace.addIndex(tableName, idx_cols3);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            trace(false, "createAccessLogTable", "Unexpected DataException " + de);
            m_dbSctWorkspace.releaseConnection();
            throw de;
        } catch (Exception ex) {
            trace(false, "createAccessLogTable", "Unexpected Exception " + ex);
            m_dbSctWorkspace.releaseConnection();
            throw new DataException(ex.toString());
        }
        trace(false, "createAccessLogTable", "Done Creating " + tableName + " Table");
    }

    /**
     * maybeUpdateAccessLogTable
     *
     * Add the extended field columns and the dID index to an
     * older SctAccessLog[Archive] table. If the table doesn't
     * require updating, return to caller.
     *
     * @param createPrimary
     *            Identify the table - Primary or Archive
     * @throws ServiceException
     */
    private void maybeUpdateAccessLogTable(boolean createPrimary)
            throws ServiceException, DataException {
        String tableName = TABLENAME_ACCESS_LOG
                + (createPrimary ? "" : TABLENAME_ARCHIVE_SUFFIX);
        trace(false, "maybeUpdateAccessLogTable", "Checking " + tableName + " Table");

        boolean doUpdate = true;
        boolean doAddIndex = true;

        // Get the column info from the Table schema
        trace(false, "maybeUpdateAccessLogTable", "Calling JdbcWorkspace.getColumnList( ) to check for pre-V7.6 tables");
        FieldInfo[] fiColList = m_dbCSWorkspace
                .getColumnList(tableName);
        for (int fiIdx = 0; fiIdx < fiColList.length; fiIdx++) {
            String thisColName = fiColList[fiIdx].m_name;
            trace(false, "maybeUpdateAccessLogTable", "Found " + TABLENAME_ACCESS_LOG + " column " + thisColName);
            if (thisColName.equalsIgnoreCase("extField_1")) {
                trace(false, "maybeUpdateAccessLogTable", TABLENAME_ACCESS_LOG + " schema is current");
                doUpdate = false;
            }
        }

        // Check for an existing index whose name ends with
        // "sc_scs_dID"
        DatabaseIndexInfo[] idx_info = m_dbCSWorkspace.getIndexList(tableName);
        String locaseDIDKey = SCT_DID_KEY.toLowerCase();
        for (int idx_idx = 0; idx_idx < idx_info.length; idx_idx++) {
            DatabaseIndexInfo dii = idx_info[idx_idx];
            String idxName = dii.m_name.toLowerCase();
            trace(false, "maybeUpdateAccessLogTable", "Found existing index name " + idxName);
            if (idxName.endsWith(locaseDIDKey)) {
                trace(false, "maybeUpdateAccessLogTable", "dID index already exists - no need to add");
                doAddIndex = false;
                break;
            }
        }

        if (doUpdate || doAddIndex) {
            if (doUpdate) {
                String sqlGetCols = "SELECT dID,dDocAuthor FROM Revisions WHERE dID = 0"
                        + m_trailingSemi;

                ResultSet rs_temp = null;
                DataResultSet drs = new DataResultSet();
                try {
                    rs_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols);
                    trace(false, "maybeUpdateAccessLogTable", "Got Revisions ResultSet");
                } catch (DataException dex) {
                    trace(false, "maybeUpdateAccessLogTable", "Unexpected DataException " + dex + " getting Revisions ResultSet");
                    m_dbCSWorkspace.releaseConnection();
                    throw dex;
                }
                if (rs_temp == null) {
                    trace(false, "maybeUpdateAccessLogTable", "Workspace.createResultSetSQL( ) returned NULL");
                    m_dbCSWorkspace.releaseConnection();
                    throw new DataException(LocaleResources.localizeMessage("!csSctErrUnableRevisionsTable", null));
                }
                drs.copy(rs_temp);
                m_dbCSWorkspace.releaseConnection();

                FieldInfo[] fiTypes = new FieldInfo[6];
                cloneFieldInfo(drs, SCT_FIDX_VARCHAR, "dDocAuthor", fiTypes);

                String[] p_keys = new String[3];
                p_keys[0] = SCT_DATESTAMP;
                p_keys[1] = SCT_SEQUENCE_KEY;
                p_keys[2] = SCT_ENTRY_TYPE_KEY;

                int colCount = ACCESS_LOG_UPGRADE_COLUMNS.length;
                FieldInfo[] fiAccessCols = new FieldInfo[colCount];

                // Construct low-level information for the
                // columns to be added
                trace(false, "maybeUpdateAccessLogTable", "Constructing FieldInfo array for " + fiAccessCols.length + " fields");
                for (int idx = 0; idx < colCount; idx++) {
                    String name = ACCESS_LOG_UPGRADE_COLUMNS[idx];
                    trace(false, "maybeUpdateAccessLogTable", "Column " + idx + " named " + name);

                    fiAccessCols[idx] = new FieldInfo();
                    mapFieldInfo(fiTypes, name, fiAccessCols[idx], -1);
                    trace(false, "maybeUpdateAccessLogTable", "Column " + idx + " named " + name + "; type = " + fiAccessCols[idx].m_type + "; length = " + fiAccessCols[idx].m_maxLen);
                }

                try {
                    trace(false, "maybeUpdateAccessLogTable", "Updating " + TABLENAME_ACCESS_LOG + " table");
                    m_dbSctWorkspace.alterTable(tableName, fiAccessCols, null,
                            p_keys);
                    m_dbSctWorkspace.releaseConnection();
                } catch (DataException de) {
                    trace(false, "maybeUpdateAccessLogTable", "Unexpected DataException " + de);
                    m_dbSctWorkspace.releaseConnection();
                    throw de;
                } catch (Exception ex) {
                    trace(false, "maybeUpdateAccessLogTable", "Unexpected Exception " + ex);
                    m_dbSctWorkspace.releaseConnection();
                    throw new DataException(ex.toString());
                }
            }
            if (doAddIndex) {
                // sc_scs_dID
                String[] idx_col = new String[1];
                idx_col[0] = SCT_DID_KEY;

                try {
                    trace(false, "maybeUpdateAccessLogTable", "Adding dID index to " + TABLENAME_ACCESS_LOG + " table");
                    m_dbSctWorkspace.addIndex(tableName, idx_col);
                    m_dbSctWorkspace.releaseConnection();
                } catch (DataException de) {
                    trace(false, "maybeUpdateAccessLogTable", "Unexpected DataException " + de);
                    m_dbSctWorkspace.releaseConnection();
                    throw de;
                } catch (Exception ex) {
                    trace(false, "maybeUpdateAccessLogTable", "Unexpected Exception " + ex);
                    m_dbSctWorkspace.releaseConnection();
                    throw new DataException(ex.toString());
                }
            }
        } else {
            trace(false, "maybeUpdateAccessLogTable", TABLENAME_ACCESS_LOG + "[Archive] is current");
            return;
        }
        trace(false, "maybeUpdateAccessLogTable", "Done Updating " + tableName + " Table");
    }

    /**
     * mapFieldInfo
     *
     * Determines the type and length of each column.
     *
     * @param fiTypes
     * @param name
     * @param fi
     * @param urlMaxLength
     */
    private void mapFieldInfo(FieldInfo[] fiTypes, String name, FieldInfo fi,
            int urlMaxLength) throws ServiceException {
        if (name.equals(SCT_DATESTAMP_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_DATETIME]);
        } else if (name.equals(SCT_SEQUENCE_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_INT]);
        } else if (name.equals(SCT_ENTRY_TYPE_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_CHAR]);
        } else if (name.equals(SCT_EVENT_DATE_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_DATETIME]);
        } else if (name.equals(SCT_PARENT_SEQ_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_INT]);
        } else if (name.equals(SCT_CLIENT_IP_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 60;
        } else if (name.equals(SCT_USER_NAME_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_USERNAME]);
        } else if (name.equals(SCT_METHOD_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 10;
        } else if (name.equals(SCT_URI_STEM_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.equals(SCT_URI_QUERY_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            // Configurable URL length
            fi.m_maxLen = urlMaxLength;
        } else if (name.equals(SCT_HOST_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.equals(SCT_USER_AGENT_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.equals(SCT_COOKIE_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = urlMaxLength;
        } else if (name.equals(SCT_REFERER_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = urlMaxLength;
        } else if (name.equals(SCT_DID_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_INT]);
        } else if (name.equals(SCT_REFERENCE_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.equals(SCT_CS_USER_NAME_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_USERNAME]);
        } else if (name.equals(SCT_CS_SERVICE_NAME_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.equals(SCT_CS_DOC_NAME_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_DDNAME]);
        } else if (name.equals(SCT_CS_CALLING_PRODUCT_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.equals(SCT_CS_EVENT_TYPE_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.equals(SCT_STATUS_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 10;
        } else if (name.equals(SCT_COMP_USERNAME_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_USERNAME]);
        } else if (name.equals(SCT_COMP_VALID_REF)) {
            fi.copy(fiTypes[SCT_FIDX_CHAR]);
        } else if (name.equals(SCT_ISPROMPTLOGIN_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_CHAR]);
        } else if (name.equals(SCT_ISACCESSDENIED_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_CHAR]);
        } else if (name.equals(SCT_INTERNETUSER_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_USERNAME]);
        } else if (name.equals(SCT_AUTH_USER_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_USERNAME]);
        } else if (name.equals(SCT_INTERNETPWD_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.equals(SCT_SERVICEMSG_KEY)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            fi.m_maxLen = 255;
        } else if (name.startsWith(SCT_EXTENDED_FIELDS_KEY_ROOT)) {
            fi.copy(fiTypes[SCT_FIDX_VARCHAR]);
            // Extended fields allow up to 1000 characters
            fi.m_maxLen = 1000;
        } else {
            trace(false, "mapFieldInfo", "Unexpected Field " + name);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnknownField", null, name);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }
        fi.m_name = name;
        trace(false, "mapFieldInfo", "Defined FieldInfo entry for " + name + "; length = " + fi.m_maxLen + "; type = " + mapTypeToString(fi.m_type));
    }

    /**
     * cloneFieldInfo
     *
     * Sets one field info element in a FieldInfo array, by
     * fetching it from ResultSet drs
     *
     * @param drs
     *            Source data
     * @param idx
     *            Descriptor index
     * @param name
     *            Column name whose info is desired
     * @param fiTypes
     *            Array target
     */
    private void cloneFieldInfo(DataResultSet drs, int idx, String name,
            FieldInfo[] fiTypes) {
        fiTypes[idx] = new FieldInfo();
        drs.getFieldInfo(name, fiTypes[idx]);
    }

    /**
     * createAccountsTable
     *
     * @param createPrimary
     *            Identify the table - Primary or Archive
     * @throws DataException
     */
    protected void createAccountsTable(boolean createPrimary)
            throws DataException {
        String tableName = TABLENAME_ACCOUNTS
                + (createPrimary ? "" : TABLENAME_ARCHIVE_SUFFIX);
        trace(false, "createAccountsTable", "Creating " + tableName + " Table");
        String sqlGetCols = "SELECT dDocAccount FROM DocumentAccounts WHERE dDocAccount = 'XYZZY'"
                + m_trailingSemi;

        // How to do this:
        // 1. Get the DRS
        // 2. Get the FieldInfo for the dDocAccount field
        ResultSet rs_temp = null;
        DataResultSet drs = new DataResultSet();
        trace(false, "createAccountsTable", "Calling Workspace.createResultSetSQL( )");
        try {
            rs_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols);
        } catch (DataException de) {
            m_dbCSWorkspace.releaseConnection();
            throw de;
        }
        if (rs_temp == null) {
            trace(false, "createAccountsTable", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbCSWorkspace.releaseConnection();
            throw new DataException(LocaleResources.localizeMessage(
                    "!csSctErrUnableDocAccountsTable", null));
        }

        drs.copy(rs_temp);
        m_dbCSWorkspace.releaseConnection();

        // SctAccounts table has two columns.
        // Get the column type information and clone
        FieldInfo[] fi = new FieldInfo[2];
        fi[0] = new FieldInfo();
        fi[1] = new FieldInfo();
        drs.getFieldInfo("dDocAccount", fi[1]);
        fi[0].copy(m_fiDateStamp);

        // SctAccounts table keys
        String[] p_keys = new String[2];
        p_keys[0] = fi[0].m_name; // SctDateStamp
        p_keys[1] = fi[1].m_name; // Account

        try {
            m_dbSctWorkspace.createTable(tableName, fi, p_keys);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            trace(false, "createAccountsTable", "Unexpected DataException " + de);
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
        trace(false, "createAccountsTables", "Done Creating " + tableName + " Table");
    }

    /**
     * createGroupsTables
     *
     * @param createPrimary
     *            Identify the table - Primary or Archive
     * @throws DataException
     */
    protected void createGroupsTable(boolean createPrimary)
            throws DataException {
        String tableName = TABLENAME_GROUPS
                + (createPrimary ? "" : TABLENAME_ARCHIVE_SUFFIX);
        trace(false, "createGroupsTable", "Creating " + tableName + " Table");
        String sqlGetCols = "SELECT dGroupName FROM SecurityGroups WHERE dGroupName = 'XYZZY'" + m_trailingSemi;

        // How to do this:
        // 1. Get the DRS
        // 2. Get the FieldInfo for the dGroupName field
        ResultSet rs_temp = null;
        DataResultSet drs = new DataResultSet();
        try {
            rs_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols);
        } catch (DataException de) {
            m_dbCSWorkspace.releaseConnection();
            throw de;
        }
        if (rs_temp == null) {
            trace(false, "createGroupsTable", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbCSWorkspace.releaseConnection();
            throw new DataException(LocaleResources.localizeMessage(
                    "!csSctErrUnableSecurityGroupsTable", null));
        }

        drs.copy(rs_temp);
        m_dbCSWorkspace.releaseConnection();

        // SctGroups table has two columns.
        // Get the column type information and clone
        FieldInfo[] fi = new FieldInfo[2];
        fi[0] = new FieldInfo();
        fi[1] = new FieldInfo();
        drs.getFieldInfo("dGroupName", fi[1]);
        fi[0].copy(m_fiDateStamp);

        // SctGroups table keys
        String[] p_keys = new String[2];
        p_keys[0] = fi[0].m_name; // SctDateStamp
        p_keys[1] = fi[1].m_name; // SecurityGroup

        try {
            // Create the SctGroups[Archive] table
            m_dbSctWorkspace.createTable(tableName, fi, p_keys);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
        trace(false, "createGroupsTables", "Done Creating " + tableName + " Table");
    }

    /**
     * createUserAccountsTables
     *
     * @param createPrimary
     *            Identify the table - Primary or Archive
     * @throws DataException
     */
    protected void createUserAccountsTable(int proxyNameMaxLength,
            boolean createPrimary) throws DataException {
        String tableName = TABLENAME_USER_ACCOUNTS
                + (createPrimary ? "" : TABLENAME_ARCHIVE_SUFFIX);
        trace(false, "createUserAccountsTable", "Creating " + tableName + " Table");

        String sqlGetCols = "SELECT dUserName, dAttributeName AS Account FROM UserSecurityAttributes WHERE dUserName = 'XYZZY'"
                + m_trailingSemi;

        // How to do this:
        // 1. Get the DRS
        // 2. Copy the FieldInfo for the dUserName field
        // 3. Copy the FieldInfo for the Account field
        ResultSet rs_temp = null;
        DataResultSet drs = new DataResultSet();
        try {
            rs_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols);
        } catch (DataException de) {
            m_dbCSWorkspace.releaseConnection();
            throw de;
        }
        if (rs_temp == null) {
            trace(false, "createUserAccountsTable", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbCSWorkspace.releaseConnection();
            throw new DataException(LocaleResources.localizeMessage(
                    "!csSctErrUnableUserSecurityAttributesTable", null));
        }

        drs.copy(rs_temp);
        m_dbCSWorkspace.releaseConnection();

        // SctUserAccounts[Archive] table has three columns.
        // Get the column type information and clone
        FieldInfo[] fi = new FieldInfo[3];
        fi[0] = new FieldInfo();
        fi[1] = new FieldInfo();
        fi[2] = new FieldInfo();
        drs.getFieldInfo("dUserName", fi[1]);
        fi[1].m_maxLen += proxyNameMaxLength;
        drs.getFieldInfo("Account", fi[2]);
        fi[0].copy(m_fiDateStamp);

        // SctUserAccounts table keys
        String[] p_keys = new String[3];
        p_keys[0] = fi[0].m_name; // SctDateStamp
        p_keys[1] = fi[1].m_name; // dUserName
        p_keys[2] = fi[2].m_name; // Account

        try {
            m_dbSctWorkspace.createTable(tableName, fi, p_keys);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
        trace(false, "createUserAccountsTable", "Done Creating " + tableName + " Table");
    }

    /**
     * copyThenDelete
     *
     * Copy data from one table to another then delete the old
     * table and contents.
     *
     * @param oldTable
     * @param newTable
     * @throws DataException
     */
    protected void copyThenDelete(String oldTable, String newTable)
            throws DataException {
        String sqlMoveRows = "INSERT INTO " + newTable;
        sqlMoveRows += " SELECT * FROM " + oldTable + m_trailingSemi;

        trace(false, "copyThenDelete", "Copying rows from " + oldTable + " to " + newTable);
        try {
            trace(false, "copyThenDelete", "Begin transaction");

            trace(false, "copyThenDelete", "Move rows from " + oldTable + " to " + newTable);
            m_dbSctWorkspace.executeSQL(sqlMoveRows);
            trace(false, "copyThenDelete", "Delete Table " + oldTable);
            m_dbSctWorkspace.deleteTable(oldTable);

            trace(false, "copyThenDelete", "Commit transaction");

            trace(false, "copyThenDelete", "Release Connection");
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            trace(false, "copyThenDelete", "Unexpected DataException " + de);
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
    }

    /**
     * createUserGroupsTables
     *
     * @param createPrimary
     *            Identify the table - Primary or Archive
     * @throws DataException
     */
    protected void createUserGroupsTable(int proxyNameMaxLength,
            boolean createPrimary) throws DataException {
        String tableName = TABLENAME_USER_GROUPS
                + (createPrimary ? "" : TABLENAME_ARCHIVE_SUFFIX);
        trace(false, "createUserGroupsTable", "Creating " + tableName + " Table");

        // Need to get the column info from the Users table

        String sqlGetCols_1 = "SELECT dName as dUserName FROM " + (m_isSchemaConsolidated ? "OCS_" : "")
                + "Users WHERE dName = 'XYZZY'" + m_trailingSemi;

        // Sequence is:
        // 1. Get the DRS
        // 2. Copy the FieldInfo for the dUserName field
        ResultSet rs_1_temp = null;
        DataResultSet drs_1 = new DataResultSet();
        try {
            rs_1_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols_1);
        } catch (DataException de) {
            m_dbCSWorkspace.releaseConnection();
            throw de;
        }
        if (rs_1_temp == null) {
            trace(false, "createUserGroupsTable", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbCSWorkspace.releaseConnection();
            throw new DataException(LocaleResources.localizeMessage(
                    "!csSctErrUnableUsersTable", null));
        }
        drs_1.copy(rs_1_temp);
        m_dbCSWorkspace.releaseConnection();

        String sqlGetCols_2 = "SELECT dGroupName FROM SecurityGroups WHERE dGroupName = 'XYZZY'" + m_trailingSemi;

        // How to do this:
        // 1. Get the DRS
        // 2. Copy the FieldInfo for the dGroupName field
        ResultSet rs_2_temp = null;
        DataResultSet drs_2 = new DataResultSet();
        try {
            rs_2_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols_2);
        } catch (DataException de) {
            m_dbCSWorkspace.releaseConnection();
            throw de;
        }
        if (rs_2_temp == null) {
            trace(false, "createUserGroupsTable", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbCSWorkspace.releaseConnection();
            throw new DataException("Cannot access SecurityGroups table");
        }
        drs_2.copy(rs_2_temp);
        m_dbCSWorkspace.releaseConnection();

        // SctUserGroups table has three columns.
        // Get the column type information and clone
        FieldInfo[] fi = new FieldInfo[3];
        fi[0] = new FieldInfo();
        fi[1] = new FieldInfo();
        fi[2] = new FieldInfo();
        drs_1.getFieldInfo("dUserName", fi[1]);
        fi[1].m_maxLen += proxyNameMaxLength;
        drs_2.getFieldInfo("dGroupName", fi[2]);
        fi[0].copy(m_fiDateStamp);

        // SctUserGroups table keys
        String[] p_keys = new String[3];
        p_keys[0] = fi[0].m_name; // SctDateStamp
        p_keys[1] = fi[1].m_name; // dUserName
        p_keys[2] = fi[2].m_name; // dGroupName

        try {
            m_dbSctWorkspace.createTable(tableName, fi, p_keys);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
        trace(false, "createUserGroupsTable", "Done Creating " + tableName + " Table");
    }

    /**
     * createUserInfoTables
     *
     * @param createPrimary
     *            Identify the table - Primary or Archive
     * @throws DataException
     */
    protected void createUserInfoTable(int proxyNameMaxLength,
            boolean createPrimary) throws DataException {
        String tableName = TABLENAME_USER_INFO
                + (createPrimary ? "" : TABLENAME_ARCHIVE_SUFFIX);
        trace(false, "createUserInfoTable", "Creating " + tableName + " Table");

        // Need to get the column info from the Users table

        String sqlGetCols = "SELECT dName as dUserName, dUserType FROM " + (m_isSchemaConsolidated ? "OCS_" : "")
                + "Users WHERE dName = 'XYZZY'" + m_trailingSemi;

        // How to do this:
        // 1. Get the DRS
        // 2. Copy the FieldInfo for the dUserName field
        // 3. Copy the FieldInfo for the dUserType field
        ResultSet rs_temp = null;
        DataResultSet drs = new DataResultSet();
        try {
            rs_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetCols);
        } catch (DataException de) {
            m_dbCSWorkspace.releaseConnection();
            throw de;
        }
        if (rs_temp == null) {
            trace(false, "createUserInfoTable", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbCSWorkspace.releaseConnection();
            throw new DataException(LocaleResources.localizeMessage(
                    "!csSctErrUnableUsersTable", null));
        }

        drs.copy(rs_temp);
        m_dbCSWorkspace.releaseConnection();

        // SctUserInfo[Archive] table has three columns.
        // Get the column type information and clone
        FieldInfo[] fi = new FieldInfo[3];
        fi[0] = new FieldInfo();
        fi[1] = new FieldInfo();
        fi[2] = new FieldInfo();
        drs.getFieldInfo("dUserName", fi[1]);
        fi[1].m_maxLen += proxyNameMaxLength;
        drs.getFieldInfo("dUserType", fi[2]);
        fi[0].copy(m_fiDateStamp);

        // SctUserInfo table keys
        String[] p_keys = new String[2];
        p_keys[0] = fi[0].m_name; // SctDateStamp
        p_keys[1] = fi[1].m_name; // dUserName

        try {
            // Create the SctUserInfo table
            m_dbSctWorkspace.createTable(tableName, fi, p_keys);
            m_dbSctWorkspace.releaseConnection();
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            throw de;
        }
        trace(false, "createUserInfoTables", "Done Creating " + tableName + " Table");
    }

    /**
     * getServiceUserNames
     *
     * This method is called to obtain a list of all the
     * usernames listed in the SctAccessLog table for the given
     * day
     *
     * @param logDate
     *            English format String (YYYYMMDD) date to be
     *            retrieved
     * @return DataResultSet
     */
    protected DataResultSet getServiceUserNames(String logDate)
            throws ServiceException {
        // services should appear in SctAccessLog table
        String sqlGetColDefs = "SELECT " + SCT_COMP_USERNAME_KEY + " FROM "
                + TABLENAME_ACCESS_LOG + " WHERE " + SCT_DATESTAMP + "="
                + formatOdbcDate(logDate) + m_trailingSemi;

        ResultSet drsTemp = null;
        DataResultSet drsUsers = new DataResultSet();
        trace(false, "getServiceUserNames", "Calling Workspace.createResultSetSQL( ) with " + sqlGetColDefs);

        try {
            drsTemp = m_dbSctWorkspace.createResultSetSQL(sqlGetColDefs);
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "getServiceUserNames", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }
        if (drsTemp == null) {
            trace(false, "getServiceUserNames", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbSctWorkspace.releaseConnection();
            throw new ServiceException(LocaleResources
                    .localizeMessage("!csSctErrUnableAccessLogTable", null));
        }

        // Transfer to a result set
        drsUsers.copy(drsTemp);

        m_dbSctWorkspace.releaseConnection();
        return drsUsers;
    }

    /**
     * checkSnapshotFields
     * <p>
     * This method checks validity of field names and field
     * types
     * for snapshotting
     */
    protected static String checkSnapshotFields(Properties props)
            throws ServiceException {
        trace(false, "checkSnapshotFields", "Function entry");

        String se = (String) props.get("SctSnapshotEnable");
        if (se == null || se.equalsIgnoreCase("true") == false) {
            trace(false, "checkSnapshotFields", "SnapshotEnabled = " + se + "; do nothing");
            return "";
        }

        String lae = (String) props.get("SctSnapshotLastAccessEnable");
        String laf = (String) props.get("SctSnapshotLastAccessField");
        String sie = (String) props.get("SctSnapshotShortCountEnable");
        String sif = (String) props.get("SctSnapshotShortCountField");
        String lie = (String) props.get("SctSnapshotLongCountEnable");
        String lif = (String) props.get("SctSnapshotLongCountField");

        // Check existence and type of the fields
        String sqlGetColDefs = "SELECT * FROM DocMeta WHERE dID=0" + m_trailingSemi;

        ResultSet drsTemp = null;
        DataResultSet drsFields = new DataResultSet();
        trace(false, "checkSnapshotFields", "Calling Workspace.createResultSetSQL( ) with " + sqlGetColDefs);

        try {
            drsTemp = m_dbSctWorkspace.createResultSetSQL(sqlGetColDefs);
        } catch (DataException de) {
            m_dbSctWorkspace.releaseConnection();
            trace(false, "checkSnapshotFields", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(
                    errMsg, null));
        }
        if (drsTemp == null) {
            trace(false, "checkSnapshotFields", "Workspace.createResultSetSQL( ) returned NULL");
            m_dbSctWorkspace.releaseConnection();
            throw new ServiceException(LocaleResources.localizeMessage(
                    "!csSctErrUnableDocMeta", null));
        }

        // Transfer to a result set
        drsFields.copy(drsTemp);
        m_dbSctWorkspace.releaseConnection();

        FieldInfo fi = new FieldInfo();

        if (lae != null && lae.equalsIgnoreCase("true")) {
            trace(false, "checkSnapshotFields", "Checking LastAccess field " + laf);
            if (drsFields.getFieldInfo(laf, fi) == false) {
                return LocaleUtils.encodeMessage("apSctErrUnknownField", null,
                        laf);
            }
            if (fi.m_type != 5) {
                return LocaleUtils.encodeMessage("apSctErrFieldMustBeDate",
                        null, laf);
            }
        } else {
            trace(false, "checkSnapshotFields", "LastAccess not enabled");
        }

        if (sie != null && sie.equalsIgnoreCase("true")) {
            trace(false, "checkSnapshotFields", "Checking ShortInterval field " + sif);
            if (drsFields.getFieldInfo(sif, fi) == false) {
                return LocaleUtils.encodeMessage("apSctErrUnknownField", null,
                        sif);
            }
            if (fi.m_type != 3) {
                return LocaleUtils.encodeMessage("apSctErrFieldMustBeInt",
                        null, sif);
            }
        } else {
            trace(false, "checkSnapshotFields", "ShortInterval not enabled");
        }

        if (lie != null && lie.equalsIgnoreCase("true")) {
            trace(false, "checkSnapshotFields", "Checking LongInterval field " + laf);
            if (drsFields.getFieldInfo(lif, fi) == false) {
                return LocaleUtils.encodeMessage("apSctErrUnknownField", null,
                        lif);
            }
            if (fi.m_type != 3) {
                return LocaleUtils.encodeMessage("apSctErrFieldMustBeInt",
                        null, lif);
            }
        } else {
            trace(false, "checkSnapshotFields", "LongInterval not enabled");
        }

        trace(false, "checkSnapshotFields", "Field check completed");
        return null;
    }

    /**
     * doLastAccessAutoload
     * <p>
     * Runs the autoload candidates query and the autoload update
     * query for the given last access field, then calls the
     * sctLastAccessUpdateEvent filter for the candidates.
     * <p>
     * <strong>ASSUMPTION </strong>: Transaction support is on
     * for the connection.
     *
     * @param laField
     *            Last access DocMeta field name
     * @return error message, or null on success
     */
    protected static String doLastAccessAutoload(String laField) throws ServiceException {

        trace(false, "doLastAccessAutoload", "Function entry");

        if (initIf() == false) {
            return LocaleResources.localizeMessage("!csSctErrNoProvider", null);
        }

        // Load the column translation map, if any
        DataBinder providerData = m_pCS.getProviderData();
        DataResultSet drs = SharedObjects.getTable("ColumnTranslation");
        JdbcConnection jCon = null;
        JdbcWorkspace jdbcws = (JdbcWorkspace) m_dbCSWorkspace;
        if (null != drs) {
            providerData.addResultSet("ColumnMap", drs);
            jdbcws.loadColumnMap(drs);
        }

        // Get the Query definitions
        JdbcQueryDef qDefCandidates = null;
        JdbcQueryDef qDefUpdate = null;

        String qryName = null;

        try {
            trace(false, "doLastAccessAutoload", "Calling JdbcWorkspace.getJdbcConnection( )");
            jCon = jdbcws.getJdbcConnection();

            qryName = "qSctLastAccessDateAutoloadCandidates";
            trace(false, "doLastAccessAutoload", "Calling JdbcConnection.getQueryDef( ) for queryName " + qryName);
            qDefCandidates = jCon.getQueryDef(qryName);

            qryName = "qSctLastAccessDateAutoloadUpdate";
            trace(false, "doLastAccessAutoload", "Calling JdbcConnection.getQueryDef( ) for queryName " + qryName);
            qDefUpdate = jCon.getQueryDef(qryName);

        } catch (DataException de) {
            trace(false, "doLastAccessAutoload", "Got DataException " + de + " looking for queryName " + qryName);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                    null));
        }

        // Substitute the tokens in the query text ourselves.
        // Get a copy of the query text...
        String qryCandidates = qDefCandidates.m_query;

        // Replace the token...
        int tokLoc = qryCandidates.indexOf(LAST_ACCESS_FIELD_TOKEN);
        trace(false, "doLastAccessAutoload", "Do Last Access Field replacment for query script " + qryCandidates);
        while (tokLoc != -1) {
            int tokEnd = tokLoc + LAST_ACCESS_FIELD_TOKEN.length();
            trace(false, "doLastAccessAutoload", "Inserting field name at index " + tokLoc);
            qryCandidates = qryCandidates.substring(0, tokLoc) + laField
                    + qryCandidates.substring(tokEnd);
            tokLoc = qryCandidates.indexOf(LAST_ACCESS_FIELD_TOKEN);
        }

        String qryUpdate = qDefUpdate.m_query;
        tokLoc = qryUpdate.indexOf(LAST_ACCESS_FIELD_TOKEN);
        trace(false, "doLastAccessAutoload", "Do Last Access Field replacment for query script " + qryUpdate);
        while (tokLoc != -1) {
            int tokEnd = tokLoc + LAST_ACCESS_FIELD_TOKEN.length();
            trace(false, "doLastAccessAutoload", "Inserting field name at index " + tokLoc);
            qryUpdate = qryUpdate.substring(0, tokLoc) + laField
                    + qryUpdate.substring(tokEnd);
            tokLoc = qryUpdate.indexOf(LAST_ACCESS_FIELD_TOKEN);
        }

        // Grab the timestamp if it's in the query text
        tokLoc = qryUpdate.indexOf(CURRENT_TIME_TOKEN);
        GregorianCalendar rightNow = new GregorianCalendar();
        Date d = rightNow.getTime();

        // Adjust timestamp to use Greenwich Mean Time if that
        // option is set
        if (SctConfigInfo.getConfigValBool("SctUseGMT")) {
            trace(false, "doLastAccessAutoload", "Compute GMT timestamp for Last Access Autoload");
            TimeZone z = rightNow.getTimeZone();
            int gmtOffset = z.getRawOffset();
            if (z.inDaylightTime(rightNow.getTime()) && z.useDaylightTime()) {
                gmtOffset += 60 * 60 * 1000;
            }
            d.setTime(d.getTime() - gmtOffset);
        }
        String dateStamp = formatOdbcDateTime(d);
        trace(false, "doLastAccessAutoload", "Do timestamp replacment for query script " + qryUpdate);
        while (tokLoc != -1) {
            int tokEnd = tokLoc + CURRENT_TIME_TOKEN.length();
            trace(false, "doLastAccessAutoload", "Inserting current time at index " + tokLoc);
            qryUpdate = qryUpdate.substring(0, tokLoc) + dateStamp
                    + qryUpdate.substring(tokEnd);
            tokLoc = qryUpdate.indexOf(CURRENT_TIME_TOKEN);
        }

        // Parse the final queries, get the list of autoload
        // candidates and run the update
        String queryUpdate;
        String queryCandidates;
        DataResultSet drsCandidates = new DataResultSet();
        ResultSet rs_temp = null;
        try {
            trace(false, "doLastAccessAutoload", "Candidates Query text BEFORE parseSQL = " + qryCandidates);
            queryCandidates = jdbcws.parseSQL(qryCandidates);
            trace(false, "doLastAccessAutoload", "Candidates Query text AFTER parseSQL = " + qryCandidates);

            trace(false, "doLastAccessAutoload", "Update Query text BEFORE parseSQL = " + qryUpdate);
            queryUpdate = jdbcws.parseSQL(qryUpdate);
            trace(false, "doLastAccessAutoload", "Update Query text AFTER parseSQL = " + queryUpdate);

            // First, get the list of autoload candidates to pass
            // to the sctLastAccessUpdateEvent filter
            m_dbCSWorkspace.beginTran();

            trace(false, "doLastAccessAutoload", "Get Autoload candidates list");
            rs_temp = m_dbCSWorkspace.createResultSetSQL(queryCandidates);
            drsCandidates.copy(rs_temp);
            trace(false, "doLastAccessAutoload", "Candidates list obtained for " + drsCandidates.getNumRows() + " rows");

            long count = -1;
            if (drsCandidates.getNumRows() > 0) {
                count = m_dbCSWorkspace.executeSQL(queryUpdate);
            }

            m_dbCSWorkspace.commitTran();
            m_dbCSWorkspace.releaseConnection();
            trace(false, "doLastAccessAutoload", "UPDATE succeeded for " + count + " rows");
        } catch (DataException de) {
            m_dbCSWorkspace.rollbackTran();
            m_dbCSWorkspace.releaseConnection();
            trace(false, "doLastAccessAutoload", "Unexpected DataException " + de);
            String errMsg = LocaleUtils.encodeMessage(
                    "csSctErrUnexDataException", null, de);
            return LocaleResources.localizeMessage(errMsg, null);
        }

        if (drsCandidates.getNumRows() > 0) {
            DataBinder binder = new DataBinder();
            binder.addResultSet("SctLastAccessUpdateList", drsCandidates);
            trace(false, "doLastAccessAutoload", "Calling sctLastAccessUpdateEvent filter");
            try {
                PluginFilters.filter("sctLastAccessUpdateEvent", m_dbCSWorkspace, binder, null);
            } catch (DataException def) {
                trace(false, "doLastAccessAutoload", "Unexpected DataException " + def);
                String errMsg = LocaleUtils.encodeMessage(
                        "csSctErrUnexDataException", null, def);
                return LocaleResources.localizeMessage(errMsg, null);
            }
        }
        return null;
    }

    /**
     * ARCHIVE
     *
     * Perform daily archive processing.
     *
     * @param dateStamp
     * @throws DataException
     */

    public void archive(String dateStamp) throws DataException {

        long startAt = System.currentTimeMillis();

        trace(false, "archive", "Function entry for date " + dateStamp);
        boolean doNotArchive = SharedObjects.getEnvValueAsBoolean(
                SCT_PROP_DO_NOT_ARCHIVE, false);
        trace(false, "archive", "Found " + SCT_PROP_DO_NOT_ARCHIVE + " = " + doNotArchive);

        for (int idx = 0; idx < INFO_TABLES.length; idx++) {
            String tbl = INFO_TABLES[idx];
            trace(false, "archive", "Archiving " + tbl + " Table for " + dateStamp);
            String sqlDeleteArchive = "DELETE FROM " + tbl
                    + TABLENAME_ARCHIVE_SUFFIX;
            sqlDeleteArchive += " WHERE " + SCT_DATESTAMP + "="
                    + formatOdbcDate(dateStamp) + m_trailingSemi;

            String sqlArchive = "INSERT INTO " + tbl
                    + TABLENAME_ARCHIVE_SUFFIX;
            sqlArchive += " SELECT * FROM " + tbl;
            sqlArchive += " WHERE " + SCT_DATESTAMP + "="
                    + formatOdbcDate(dateStamp) + m_trailingSemi;

            String sqlDelete = "DELETE FROM " + tbl;
            sqlDelete += " WHERE " + SCT_DATESTAMP + "="
                    + formatOdbcDate(dateStamp) + m_trailingSemi;

            try {
                trace(false, "archive", "Begin transaction");
                m_dbSctWorkspace.beginTran();

                if (!doNotArchive) {
                    trace(false, "archive", "Delete from Archive using " + sqlDeleteArchive);
                    m_dbSctWorkspace.executeSQL(sqlDeleteArchive);

                    trace(false, "archive", "Move to Archive using " + sqlArchive);
                    m_dbSctWorkspace.executeSQL(sqlArchive);
                }

                trace(false, "archive", "Delete from Primary using " + sqlDelete);
                m_dbSctWorkspace.executeSQL(sqlDelete);

                trace(false, "archive", "Commit transaction");
                m_dbSctWorkspace.commitTran();

                trace(false, "archive", "Release Connection");
                m_dbSctWorkspace.releaseConnection();

            }

            catch (DataException de) {
                trace(false, "archive", "Unexpected DataException " + de);
                m_dbSctWorkspace.rollbackTran();
                m_dbSctWorkspace.releaseConnection();
                throw de;
            }
        }
        long endAt = System.currentTimeMillis();
        trace(false, "archive", "All archives completed in " + (endAt - startAt) + " millis");

    }

    /**
     * escapeSingleQuotes
     *
     * Move any single quote in the supplied value to doubles
     *
     * @param val
     *            the String to be processed
     * @return String the processed String
     */
    protected static String escapeSingleQuotes(String val) {
        int idxStart = 0;
        int idxEnd = -1;
        if ((idxEnd = val.indexOf("'")) == -1) {
            return val;
        }
        StringBuffer buf = new StringBuffer();
        while (idxEnd != -1) {
            // Get the segment up to the single quote
            buf.append(val.substring(idxStart, idxEnd));
            // Now add the doubled single quote and set the next start
            // position
            buf.append("''");
            idxStart = idxEnd + 1;

            idxEnd = val.indexOf("'", idxStart);
        }
        // Get the remaining segment and add it
        buf.append(val.substring(idxStart));
        return buf.toString();
    }

    /**
     * isMissing
     *
     * Tests the list for the absence of an element
     *
     * @param list
     * @param item
     * @return boolean
     */
    protected boolean isMissing(String[] list, String item) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equalsIgnoreCase(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * formatOdbcDate
     *
     * Formats a YYYYMMDD String to and expanded ODBC date value
     * of the form '{ts 'YYYY-MM-DD 00:00:00.000'}
     *
     * @param rawDate
     * @return String (ODBC format)
     */
    protected static String formatOdbcDate(String rawDate) {
        String odbcDate = "'" + rawDate.substring(0, 4) + "-"
                + rawDate.substring(4, 6) + "-" + rawDate.substring(6)
                + " 00:00:00.000'";
        return "{ts " + odbcDate + "}";
    }

    /**
     * formatOdbcDateTime
     *
     * Formats a Java Date value to and expanded ODBC date value
     * of the form '{ts 'YYYY-MM-DD HH:MM:SS.mmm'}
     *
     * @param d
     * @return String (ODBC format)
     */
    protected static String formatOdbcDateTime(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String odbcDate = sdf.format(d);
        return "{ts '" + odbcDate + "'}";
    }

    /**
     * formatOdbcDate
     *
     * Formats a GregorianCalendar value to an expanded ODBC
     * date value of the form '{ts 'YYYY-MM-DD 00:00:00.000'}
     *
     * @param gc
     * @return String (ODBC format)
     */
    protected static String formatOdbcDate(GregorianCalendar gc) {
        String month = "" + (gc.get(GregorianCalendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = "" + gc.get(GregorianCalendar.DAY_OF_MONTH);
        if (day.length() == 1) {
            day = "0" + day;
        }
        String odbcDate = "'" + gc.get(GregorianCalendar.YEAR) + "-" + month
                + "-" + day + " 00:00:00.000'";
        return "{ts " + odbcDate + "}";
    }

    /**
     * formatOdbcDateTime
     *
     * Formats date and time Strings to an expanded
     * ODBC date value of the form '{ts 'date time.mmm'} where
     * the milliseconds are added as zero for times of up to
     * 8 characters.
     *
     * @param rawDate
     * @param rawTime
     * @return String (ODBC format)
     */
    protected static String formatOdbcDateTime(String rawDate, String rawTime) {
        String msecFrag = "";
        if (rawTime.length() <= 8) {
            msecFrag = ".000";
        }
        return "{ts '" + rawDate + " " + rawTime + msecFrag + "' }";
    }

    /**
     * Convert the passed value to an odbc acceptable value
     *
     * @param fi
     *            column descriptor
     * @param rawVal
     *            the String to be processed
     * @return String the processed String
     */
    protected static String formatOdbcValue(FieldInfo fi, String rawVal) {
        // Null is passed straight through.
        if (rawVal == null) {
            return "NULL";
        }

        // Another way to do a null value
        if (rawVal.equals(NO_VALUE)) {
            return "NULL";
        }

        // If the field is an integer, return it in numeric form;
        // anything else is passed on as a quoted literal
        if (fi.m_type == 3) {
            try {
                return new BigInteger(rawVal.trim()).toString();
            } catch (NumberFormatException nfe) {
                return "'" + escapeSingleQuotes(rawVal) + "'";
            }
        }

        // Otherwise, escape any single quotes that might be
        // present
        String val = escapeSingleQuotes(rawVal);
        if (m_bTruncateStrings && val.length() > fi.m_maxLen) {
            // Cut the value back and strip trailing single quotes,
            // so no escaped quote pair can be split
            val = val.substring(0, fi.m_maxLen);
            while (val.endsWith("'")) {
                val = val.substring(0, val.length() - 1);
            }
        }
        return "'" + val + "'";
    }

    /**
     * mapFilenameToTable
     *
     * Map the given input filename to the proper table name.
     *
     * @param filename
     *            Name from log processing
     * @return Table name to pass to subsystem
     */
    protected String mapFilenameToTable(String filename) {
        // Convert the filename into the base table name
        if (filename.equals("accounts")) {
            return TABLENAME_ACCOUNTS;
        } else if (filename.equals("groups")) {
            return TABLENAME_GROUPS;
        } else if (filename.equals("useraccount")) {
            return TABLENAME_USER_ACCOUNTS;
        } else if (filename.equals("usergroups")) {
            return TABLENAME_USER_GROUPS;
        } else if (filename.equals("userinfo")) {
            return TABLENAME_USER_INFO;
        }
        trace(false, "mapFilenameToTable", "Internal Error - Unknown filename " + filename);
        return TABLENAME_UNKNOWN; // no such file
    }

    /**
     * mapTypeToString
     *
     * Returns a textual representation of a FieldInfo type
     *
     * @param type
     *            field type identifier
     * @return String representation
     *
     */
    protected static String mapTypeToString(int type) {
        switch (type) {
        case 1:
            return "BOOLEAN";
        case 2:
            return "VARCHAR";
        case 3:
            return "INT";
        case 4:
            return "FLOAT";
        case 5:
            return "DATE";
        case 6:
            return "STRING";
        case 7:
            return "BINARY";
        case 8:
            return "MEMO";
        }
        return "UNKNOWN";
    }

    /**
     * countRows
     *
     * Counts the number of rows in the given ResultSet
     *
     * @param rs
     *            RecordSet under test
     * @return Number of rows in RecordSet
     */
    protected static int countRows(ResultSet rs) {
        int count = 0;
        rs.first();
        while (rs.isRowPresent()) {
            ++count;
            rs.next();
        }
        rs.first();
        return count;
    }

    /**
     * idcVersionInfo
     *
     * Returns revision information
     *
     * @param arg
     *            not used
     * @return
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 172264 $";
    }

    /**
     * showError
     *
     * Wraps any error message in meaningful explanatory text
     *
     * @param msg
     *            Message text from caller
     * @throws ServiceException
     */
    protected void showError(String msg) throws ServiceException {
        String errMsg = LocaleUtils.encodeMessage(
                "csSctErrConfiguringPelraVia", null, msg);
        Log.error(LocaleResources.localizeMessage(errMsg, null));
        throw new ServiceException(LocaleResources.localizeMessage(errMsg,
                null));
    }

    /**
     * dumpProps
     *
     * Runs through a properties list when tracing is on
     *
     * @param props
     *            Property list to be dumped
     */
    protected void dumpProps(Properties props) {
        trace(false, "dumpProps", "Function entry");
        if (props == null) {
            trace(false, "dumpProps", "Null Properties object");
            return;
        }

        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            String v = props.getProperty(k);
            trace(false, "dumpProps", "For key " + k + " have value " + v);
        }
        trace(false, "dumpProps", "Normal exit");
    }

    /**
     * Assembles a more detailed diagnostic message and passes
     * it to Report.trace( ), also printing it when forced.
     *
     * @param force
     *            Also print the message to standard output
     * @param caller
     *            Calling function name
     * @param msg
     *            Diagnostic message
     */
    protected static void trace(boolean force, String caller, String msg) {
        String origin = "SctTableWriter." + caller + "( )";
        String fullMsg = origin + " - " + msg;
        Report.trace("pelravia", fullMsg, null);
        if (force) {
            System.out.println(fullMsg);
        }
    }

    /**
     * trace
     *
     * Overloads main tracer without forced output
     *
     * @param caller
     *            Calling function name
     * @param msg
     *            Diagnostic message
     */
    protected static void trace(String caller, String msg) {
        trace(false, caller, msg);
    }

    /**
     * deleteTables
     *
     * A utility function to delete the Content Tracker tables
     */
    protected void deleteTables() {
        trace(false, "deleteTables", "Function Entry ...");

        for (int idx = 0; idx < INFO_TABLES.length; idx++) {
            try {
                m_dbSctWorkspace.deleteTable(INFO_TABLES[idx]);
                System.out.println("DEBUG:ScsTableWriter.deleteTables( ) - Deleted table " + INFO_TABLES[idx]);

                m_dbSctWorkspace.deleteTable(INFO_TABLES[idx] + "Archive");
                m_dbSctWorkspace.releaseConnection();
                System.out.println("DEBUG:ScsTableWriter.deleteTables( ) - Deleted table " + INFO_TABLES[idx] + "Archive");
            } catch (DataException de) {
                m_dbSctWorkspace.releaseConnection();
                continue;
            }
        }
    }

    /**
     * dumpColumnDefs
     *
     * A utility function to display column definitions for
     * troubleshooting
     */
    protected static void dumpColumnDefs(String tableName, ResultSet rows) {
        FieldInfo fi = new FieldInfo();
        int colCount = rows.getNumFields();
        trace(false, "dumpColumnDefs", "Columns (" + colCount + ") for " + tableName);
        for (int idx = 0; idx < colCount; idx++) {
            rows.getIndexFieldInfo(idx, fi);
            System.out.println("    Field = " + fi.m_name
                    + "; Type = " + mapTypeToString(fi.m_type)
                    + "; maxLen = " + fi.m_maxLen
                    + "; isFixedLen = " + fi.m_isFixedLen);
        }
        System.out.println();
    }

    protected static void dumpFieldInfoArray(FieldInfo[] fi) {
        System.out.println("DEBUG:ScsTableWriter.dumpFieldInfoArray( ) - For " + fi.length + " entries");
        for (int idx = 0; idx < fi.length; idx++) {
            if (fi[idx] != null) {
                System.out.println("    Entry: " + idx
                        + "; name = " + fi[idx].m_name
                        + "; size = " + fi[idx].m_maxLen
                        + "; type = " + mapTypeToString(fi[idx].m_type));
            } else {
                System.out.println("    Entry " + idx + " is NULL, eh?");
            }
        }
    }
}
