/*
 * Common records helpers of the retention and search handlers: field types of metadata
 * definitions, the per-source table names and queries, multi-page results and the metadata of
 * archived records.
 */
package norrano;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.SharedObjects;

public class RmaCommonHandler extends ServiceHandler
{
  /** Runs the query of each external source (SOURCE + query); one that finds rows is refused. */
  public static void executeDynamicQueryOnAllSources(String query, String type, int flags, DataBinder binder,
    ExecutionContext cxt) throws DataException, ServiceException
  {
    DataResultSet sources = SharedObjects.getTable("ExternalSource");
    Workspace ws = (Workspace) cxt.getCachedObject("Workspace");
    for (int i = 0; sources != null && ws != null && i < sources.getNumRows(); i++)
    {
      String source = (String) sources.getRowValues(i).get(0);
      ResultSet rset = ws.createResultSet(source + query, binder);
      if (rset != null && rset.isRowPresent())
      {
        throw new ServiceException("!csRmaItemsFoundInSource," + source);
      }
    }
  }

  /** Puts the QueryText's aliased columns (the shared AliasedColumns: alias, column) under their column names. */
  public static void fixUpAliasedColumns(String key, DataBinder binder)
  {
    DataResultSet aliases = SharedObjects.getTable("AliasedColumns");
    String text = binder.getLocal(key);
    for (int i = 0; text != null && aliases != null && i < aliases.getNumRows(); i++)
    {
      Vector row = aliases.getRowValues(i);
      text = text.replace((String) row.get(0), (String) row.get(1));
    }
    if (text != null)
    {
      binder.putLocal(key, text);
    }
  }

  /** Registers the type (dType) of each defined field (dName) in the binder. */
  public static void loadDataFieldsEx(DataResultSet defs, DataBinder binder)
  {
    int name = defs.getFieldIndex("dName");
    int type = defs.getFieldIndex("dType");
    for (int i = 0; name >= 0 && type >= 0 && i < defs.getNumRows(); i++)
    {
      Vector row = defs.getRowValues(i);
      binder.m_blFieldTypes.put((String) row.get(name), ((String) row.get(type)).toLowerCase());
    }
  }

  /** The database takes the ODBC dates of the query text as they are. */
  public static void fixUpDatabaseQueryDateFormats(DataBinder binder, String key)
  {
  }

  public static CommonSearchConfig retrieveSearchConfig(Service service)
  {
    return SearchIndexerUtils.getCommonSearchConfig(service);
  }

  /** The values of the current row become the binder's local values. */
  public static void setLocalValuesFromResultSet(ResultSet rset, DataBinder binder)
  {
    for (int i = 0; rset.isRowPresent() && i < rset.getNumFields(); i++)
    {
      String value = rset.getStringValue(i);
      binder.putLocal(rset.getFieldName(i), value == null ? "" : value);
    }
  }

  /** The stored UTC dates are shown in the server's zone. */
  public DataResultSet parseUTCFormatToLocalDateFormatEx(DataResultSet rset, boolean isOdbc)
  {
    rset.setDateFormat(zendatra.common.LocaleResources.m_odbcFormat);
    return rset;
  }

  /** Deletes the trigger dates that the source's deleted rows left (query DrmaTriggerDatesOfDeletedRows). */
  public void removeRMATriggerDatesFromDeletedRowsTable(DataBinder binder, Workspace ws, String source)
    throws DataException
  {
    DataBinder args = new DataBinder();
    args.putLocal("dSourceID", source);
    ws.execute("DrmaTriggerDatesOfDeletedRows", args);
  }

  /** The metadata of the current row written to the file as XML (format xml) or as .hda text. */
  public void rmaWriteMetadataForZipArchive(ResultSet rset, File file, boolean isCurrentRow, String format)
    throws IOException
  {
    try (Writer writer = FileUtils.openDataWriter(file))
    {
      boolean isXml = "xml".equalsIgnoreCase(format);
      writer.write(isXml ? "<record>\n" : "@Properties LocalData\n");
      for (int i = 0; i < rset.getNumFields(); i++)
      {
        String name = rset.getFieldName(i);
        String value = rset.getStringValue(i) == null ? "" : rset.getStringValue(i);
        writer.write(isXml ? "<" + name + ">" + StringUtils.encodeXmlEscapeSequence(value) + "</" + name + ">\n"
          : name + "=" + value + "\n");
      }
      writer.write(isXml ? "</record>\n" : "@end\n");
    }
  }

  /** The page's rows go to the target; the binder gets TotalRows and the page numbers (ResultCount rows a page). */
  public void setMultiPageValues(MutableResultSet target, ResultSet page, int total, boolean isAll, Object options)
  {
    target.copy(page);
    int perPage = zendatra.common.NumberUtils.parseInteger(m_binder.getLocal("ResultCount"), 20);
    int start = zendatra.common.NumberUtils.parseInteger(m_binder.getLocal("StartRow"), 1);
    m_binder.putLocal("TotalRows", String.valueOf(total));
    m_binder.putLocal("NumPages", String.valueOf((total + perPage - 1) / Math.max(perPage, 1)));
    m_binder.putLocal("PageNumber", String.valueOf((start - 1) / Math.max(perPage, 1) + 1));
  }

  /** The table of the source: the internal source (CS) keeps the base name, others their table name (ExternalSource) and the suffix. */
  public String setTableNameEx(String base, String source, String suffix)
  {
    DataResultSet sources = SharedObjects.getTable("ExternalSource");
    if (source == null || source.equals("CS") || sources == null || sources.findRow(0, source) == null)
    {
      return base;
    }
    return sources.getStringValue(1) + suffix;
  }

  /** How long a batch task's lock holds, in milliseconds, unless its task keeps it. */
  public static final long BATCH_PROCESSING_TASK_LOCK_TIME = 30 * 60 * 1000L;

  /** Whether two folder IDs name the same folder (no folder: empty or -1). */
  public static boolean isSameFolderIDs(String first, String second)
  {
    String a = (first == null || first.equals("-1")) ? "" : first.trim();
    String b = (second == null || second.equals("-1")) ? "" : second.trim();
    return a.equals(b);
  }

  /** Runs the query; rows found mean items still exist, which is refused. */
  public static void executeItemExistenceQuery(String query, String type, int flags, DataBinder binder, Service service)
    throws DataException, ServiceException
  {
    ResultSet rset = service.getWorkspace().createResultSet(query, binder);
    if (rset != null && rset.first())
    {
      throw new ServiceException("!csRmaItemsExist," + query);
    }
  }

  /**
   * The action: the rows of the data source the binder names (dataSource), narrowed by its
   * QueryText, into the result set resultName.
   */
  public void createResultSetFromDataSource() throws DataException, ServiceException
  {
    String[][] sql = zendatra.server.DataUtils.lookupSQL(m_binder.get("dataSource"));
    if (sql == null)
    {
      throw new ServiceException("!csDataSourceUnknown," + m_binder.get("dataSource"));
    }
    String where = new zendatra.server.WhereQuerySanitizer().sanitizeQueryText(m_binder.getLocal("QueryText"));
    String select = sql[0][0] + ((where == null || where.trim().length() == 0) ? ""
      : (sql[0][0].toUpperCase().contains(" WHERE ") ? " AND (" : " WHERE (") + where + ")");
    m_binder.addResultSet(m_binder.get("resultName"), m_workspace.createResultSetSQL(select));
  }
}
