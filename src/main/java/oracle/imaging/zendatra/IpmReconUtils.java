/*
 * Defines the names, columns, primary keys and seed rows of four reconciliation tables: status
 * code, status, audit and metrics. Each get...Fields method asks the supplied IdcExtendedLoader to
 * build a FieldInfo array from a fixed column list, all with the same length argument. It then
 * overrides m_type or m_maxLen by array position, so each column list and its index overrides must
 * be changed together. A caller pairs a table name constant with its field getter and its primary
 * key array, and STATUS_CODE_DEFAULTS holds the INSERT statements that fill the status code table,
 * each with its display order (0 to 80 in steps of 10). Nothing here creates tables or runs the
 * statements.
 */
package oracle.imaging.zendatra;

import zendatra.data.FieldInfo;
import zendatra.server.IdcExtendedLoader;

/**
 * Utility class holding the reconciliation table definitions.
 */
public class IpmReconUtils
{


  /** Status Code Table Name */
  static final String TABLE_NAME_STATUS_CODE = "IpmReconStatusCode";

  /** Status Table Name */
  static final String TABLE_NAME_STATUS = "IpmReconStats";

  /** Audit Table Name */
  static final String TABLE_NAME_AUDIT = "IpmReconAudit";

  /** Metrics Table Name */
  static final String TABLE_NAME_METRICS = "IpmReconMetrics";

  /** Batch ID column */
  private final static String BATCH_ID = "ipmBatchId";

  /** Filing ID column */
  private final static String FILING_ID = "ipmFilingId";

  /** Application ID column */
  private final static String APP_ID = "ipmAppId";

  /** Input ID column */
  private final static String INPUT_ID = "ipmInputId";

  /** Status column */
  private final static String STATUS = "ipmStatus";

  /** Status Date column */
  private final static String STATUS_DATE = "ipmStatusDate";

  /** Aggregated column */
  private final static String AGGREGATED = "ipmAggr";

  /** Error column */
  private final static String ERROR = "ipmError";

  /** User column */
  private final static String USER = "ipmUser";

  /** Error File column */
  private final static String ERROR_FILE = "ipmErrorFile";

  /** Status Code Display Order */
  private final static String DISPLAY_ORDER = "ipmDisplayOrder";

  /** Status Code primary key columns */
  static final String []PRIMARY_KEY_STATUS_CODE =
    {STATUS};
  /** Status primary key columns */
  static final String [] PRIMARY_KEY_STATUS =
    {BATCH_ID,FILING_ID};
  /** Audit primary key columns */
  static final String [] PRIMARY_KEY_AUDIT =
    {STATUS_DATE};
  /** Metrics primary key columns */
  static final String []PRIMARY_KEY_METRICS =
    {};
  /** Status Code default values */
  static final String[] STATUS_CODE_DEFAULTS =
  {"INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_CREATED', 0)",
   "INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_INDEXED', 10)",
   "INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_COMMITED', 20)",
   "INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_EXTRACTION_START', 30)",
   "INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_EXTRACTION_COMPLETE', 40)",
   "INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_FILING_FAILED', 50)",
   "INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_FILING_RETRY', 60)",
   "INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_FILING_STARTED', 70)",
   "INSERT INTO "+ TABLE_NAME_STATUS_CODE+" ("+STATUS+", "+DISPLAY_ORDER+") VALUES ('BATCH_FILING_COMPLETE', 80)"
  };
  /** Document Count column */
  private final static String DOC_COUNT = "ipmDocCount";
  /** Documents Created column */
  private final static String DOCS_CREATED = "ipmDocsCreated";
  /** Documents Failed column */
  private final static String DOCS_FAILED = "ipmDocsFailed";
  /** Supporting Content Created column */
  private final static String SC_CREATED = "ipmScCreated";
  /** Supporting Content Failed column */
  private final static String SC_FAILED = "ipmScFailed";
  /** Annotations Created column */
  private final static String ANNOT_CREATED = "ipmAnnotCreated";
  /** Annotations Failed column */
  private final static String ANNOT_FAILED = "ipmAnnotFailed";
  /** Workflows Created column */
  private final static String WF_CREATED = "ipmWfCreated";
  /** Workflows Failed column */
  private final static String WF_FAILED = "ipmWfFailed";
  /** Workflows Pending column */
  private final static String WF_PENDING = "ipmWfPend";

  /**
   * Returns the table definition for the Status Code table.
   * @param ext IdcExtendedLoader
   * @return FieldInfo[]
   */
  static FieldInfo[] getStatusCodeTableFields(final IdcExtendedLoader ext)
  {
    // The columns come back in this order, so index 0 is STATUS, the primary key, and index 1 is
    // DISPLAY_ORDER.
    FieldInfo[] fi =
        ext.createFieldInfo(new String[]
            {STATUS, DISPLAY_ORDER,}, 32);
    // Only the display order column gets its type changed; STATUS keeps the default type given by
    // createFieldInfo. The seed rows store numbers here (0, 10, ..., 80).
    fi[1].m_type = 3;
    return fi;
  }

  /**
   * Returns the table definition for the Audit tables.
   * @param ext IdcExtendedLoader
   * @return FieldInfo[]
   */
  static FieldInfo[] getAuditTableFields(final IdcExtendedLoader ext)
  {
    // The positions used below are: 0 BATCH_ID, 1 FILING_ID, 2 APP_ID, 3 INPUT_ID, 4 STATUS, 5
    // STATUS_DATE, 6 AGGREGATED, 7 ERROR, 8 USER, 9 ERROR_FILE.
    FieldInfo[] fi =
        ext.createFieldInfo(new String[]
            {BATCH_ID, FILING_ID, APP_ID, INPUT_ID, STATUS,
             STATUS_DATE, AGGREGATED, ERROR, USER, ERROR_FILE,}, 32);
    // Index 0 (BATCH_ID) and index 4 (STATUS) are not touched and keep the loader's default type.
    fi[1].m_type = 3;
    fi[2].m_type = 3;
    fi[3].m_type = 3;
    // STATUS_DATE, the audit primary key, gets the same type override as STATUS_DATE at index 5 of
    // the status table.
    fi[5].m_type = 5;
    fi[6].m_type = 1;
    fi[7].m_type = 1;
    // USER and ERROR_FILE keep the default type but get their own length caps, 50 and 255, instead
    // of the shared length argument.
    fi[8].m_maxLen = 50;
    fi[9].m_maxLen = 255;
    return fi;
  }

  /**
   * Returns the table definition for the Status tables.
   * @param ext IdcExtendedLoader
   * @return FieldInfo[]
   */
  static FieldInfo[] getStatusTableFields(final IdcExtendedLoader ext)
  {
    // The positions are: 0 BATCH_ID, 1 to 3 the filing, application and input ids, 4 STATUS, 5
    // STATUS_DATE, 6 to 15 the ten counters from DOC_COUNT to WF_PENDING, and 16 ERROR.
    FieldInfo[] fi =
        ext.createFieldInfo(new String[]
            {BATCH_ID, FILING_ID, APP_ID, INPUT_ID, STATUS, STATUS_DATE, DOC_COUNT,
             DOCS_CREATED, DOCS_FAILED, SC_CREATED, SC_FAILED, ANNOT_CREATED, ANNOT_FAILED, WF_CREATED,
             WF_FAILED, WF_PENDING, ERROR,}, 32);
    // BATCH_ID and STATUS (indexes 0 and 4) keep the default type; the primary key is BATCH_ID
    // plus FILING_ID.
    fi[1].m_type = 3;
    fi[2].m_type = 3;
    fi[3].m_type = 3;
    // The date column matches the audit table's STATUS_DATE override, so the two tables store
    // dates the same way.
    fi[5].m_type = 5;
    // Indexes 6 to 15 are the ten counter columns, all given one type.
    fi[6].m_type = 3;
    fi[7].m_type = 3;
    fi[8].m_type = 3;
    fi[9].m_type = 3;
    fi[10].m_type = 3;
    fi[11].m_type = 3;
    fi[12].m_type = 3;
    fi[13].m_type = 3;
    fi[14].m_type = 3;
    fi[15].m_type = 3;
    // ERROR is at index 16 here but at index 7 in the audit table, with the same override in both.
    fi[16].m_type = 1;
    return fi;
  }

  /**
   * Returns the table definition for the Metrics tables.
   * @param ext IdcExtendedLoader
   * @return FieldInfo[]
   */
  static FieldInfo[] getMetricsTableFields(final IdcExtendedLoader ext)
  {
    // There are no STATUS or STATUS_DATE columns here, so the counters move down by two. DOC_COUNT
    // is at index 4 instead of 6, and WF_PENDING at 13 instead of 15. PRIMARY_KEY_METRICS is empty
    // to match.
    FieldInfo[] fi =
        ext.createFieldInfo(new String[]
            {BATCH_ID, FILING_ID, APP_ID, INPUT_ID, DOC_COUNT,
             DOCS_CREATED, DOCS_FAILED, SC_CREATED, SC_FAILED, ANNOT_CREATED, ANNOT_FAILED, WF_CREATED,
             WF_FAILED, WF_PENDING,}, 32);
    // Every column but BATCH_ID at index 0 gets the same type override: the three ids (1 to 3) and
    // all ten counters (4 to 13).
    fi[1].m_type = 3;
    fi[2].m_type = 3;
    fi[3].m_type = 3;
    fi[4].m_type = 3;
    fi[5].m_type = 3;
    fi[6].m_type = 3;
    fi[7].m_type = 3;
    fi[8].m_type = 3;
    fi[9].m_type = 3;
    fi[10].m_type = 3;
    fi[11].m_type = 3;
    fi[12].m_type = 3;
    fi[13].m_type = 3;

    return fi;
  }

  /**
   * @param arg
   * @return Information about this java file.
   */
  public static Object idcVersionInfo(@SuppressWarnings("unused") final Object arg)
  {
    // Returns a fixed descriptor string and ignores the argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
