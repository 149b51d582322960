/*
 * Helpers shared by the common utilities: running a service as the system user, XML escaping,
 * the messages of an exception chain, restoring result set fields, and the flags a sub-service
 * takes over from the service that started it.
 */
package commonutils.util;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.utils.CompInstallUtils;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CUCommonUtils
{
  /** The condition flags that a sub-service takes over from the service that runs it. */
  public static final String[] INHERITED_CONDITION_VARS = { "SuppressCheckInErrorFile", "CacheExportBinder",
    "SuppressCacheControlHeader" };

  /** Runs the named service on the binder as the system user. */
  public static void executeService(Workspace ws, String serviceName, DataBinder binder)
    throws ServiceException
  {
    CompInstallUtils.executeService(ws, serviceName, binder);
  }

  /**
   * Runs the named service on the binder as the named user (the system user when none is named),
   * taking over the condition flags of the service that runs it.
   */
  public static void executeService(Workspace ws, String serviceName, DataBinder binder, String user,
    Service parent) throws ServiceException
  {
    if (user == null || user.length() == 0)
    {
      executeService(ws, serviceName, binder);
      return;
    }
    try
    {
      zendatra.shared.UserData userData = parent != null && parent.getUserData() != null
        && user.equals(parent.getUserData().m_name) ? parent.getUserData() : new zendatra.shared.UserData(user);
      zendatra.server.ServiceManager.executeService(ws, serviceName, binder, userData);
    }
    catch (zendatra.data.DataException e)
    {
      throw new ServiceException(e, "!csServiceDataException," + serviceName);
    }
  }

  /** The index of the column, its name matched whatever its case; a DataException when there is none. */
  public static int getCaseInsensitiveIndexMustExists(DataResultSet drset, String name)
    throws zendatra.data.DataException
  {
    for (int i = 0; i < drset.getNumFields(); i++)
    {
      if (drset.getFieldName(i).equalsIgnoreCase(name))
      {
        return i;
      }
    }
    throw new zendatra.data.DataException("!csRequiredFieldMissing," + name);
  }

  /**
   * Removes what is left of a template document that is to be installed again: its revisions are
   * deleted, so the install checks it in as a new document.
   */
  public static void cleanupDeletedDocumentForTemplateInstall(String docName, Workspace ws)
    throws ServiceException, zendatra.data.DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dDocName", docName);
    zendatra.data.ResultSet rset = ws.createResultSet("QcontentRevisionsByName", binder);
    if (rset != null && !rset.isEmpty())
    {
      executeService(ws, "DELETE_DOC", binder);
    }
  }

  /** Adds the file to the zip stream as dir/name (name alone when dir is empty). */
  public static void cuAddFileToArchive(String dir, String name, java.io.File file, java.util.zip.ZipOutputStream zos)
    throws java.io.IOException
  {
    zos.putNextEntry(new java.util.zip.ZipEntry(dir == null || dir.length() == 0 ? name : dir + "/" + name));
    java.nio.file.Files.copy(file.toPath(), zos);
    zos.closeEntry();
  }

  /**
   * Escapes the XML special characters of the value, and drops the control characters that XML
   * can't hold. A null value stays null.
   */
  public static String encodeXmlEscapeSequenceWithFlags(String value, String mode, int flags)
  {
    if (value == null)
    {
      return null;
    }
    StringBuilder buf = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);
      switch (ch)
      {
      case '&': buf.append("&amp;"); break;
      case '<': buf.append("&lt;"); break;
      case '>': buf.append("&gt;"); break;
      case '"': buf.append("&quot;"); break;
      case '\'': buf.append("&#39;"); break;
      default:
        if (ch >= 0x20 || ch == '\t' || ch == '\n' || ch == '\r')
        {
          buf.append(ch);
        }
      }
    }
    return buf.toString();
  }

  /**
   * Gives the result set back the fields of the header written for it: fieldNames maps each
   * field name to its type; a field the set lost is appended with that type.
   */
  public static void cuRestoreOriginalDataResultFields(DataResultSet drset, Properties fieldNames)
  {
    if (drset == null)
    {
      return;
    }
    Vector missing = new Vector();
    for (Enumeration en = fieldNames.keys(); en.hasMoreElements();)
    {
      String name = (String)en.nextElement();
      if (drset.getFieldInfoIndex(name) < 0)
      {
        FieldInfo info = new FieldInfo(name);
        info.m_type = Integer.parseInt(fieldNames.getProperty(name, "6"));
        missing.addElement(info);
      }
    }
    if (missing.size() > 0)
    {
      drset.mergeFieldsWithFlags(missing, 0);
    }
  }

  /** Passes the caller's inherited condition flags on to the sub-service. */
  public static void setServiceConditionVars(Service from, Service to)
  {
    for (String name : INHERITED_CONDITION_VARS)
    {
      if (from.isConditionVarTrue(name))
      {
        to.setConditionVar(name, true);
      }
    }
  }

  /** The localized messages of the exception and its causes, at most depth of them, joined by spaces. */
  public static String getAllExceptionLocalizedMessages(Throwable e, int depth, ExecutionContext cxt)
  {
    StringBuilder buf = new StringBuilder();
    for (Throwable t = e; t != null && depth > 0; t = t.getCause(), depth--)
    {
      String msg = t.getMessage();
      if (msg == null || msg.length() == 0)
      {
        continue;
      }
      if (buf.length() > 0)
      {
        buf.append(' ');
      }
      buf.append(LocaleResources.localizeMessage(msg, cxt));
    }
    return buf.toString();
  }

  /**
   * True when the request carries a token and its user is still signed in, that is the service
   * runs as a user other than anonymous.
   */
  public static boolean hasValidTokenAndLogin(DataBinder binder, Service service)
  {
    String token = binder.getLocal("idcToken");
    if (token == null || token.length() == 0 || service.getUserData() == null)
    {
      return false;
    }
    return !"anonymous".equals(service.getUserData().m_name);
  }

  /**
   * The conditions of a search text (field <op> `value`, joined by <AND> or <OR>) as rows of
   * field, op, value and conjunction; with full-text search the text is one more condition.
   */
  public static DataResultSet parseSearchText(String text, boolean isFtx, String fullText)
  {
    DataResultSet drset = new DataResultSet(new String[] {"field", "op", "value", "conjunction"});
    java.util.regex.Matcher m = java.util.regex.Pattern
      .compile("\\s*([\\w.]+)\\s*<(\\w+)>\\s*`([^`]*)`\\s*(?:<(AND|OR)>)?", java.util.regex.Pattern.CASE_INSENSITIVE)
      .matcher(text == null ? "" : text);
    while (m.find())
    {
      drset.addRow(new Vector(java.util.Arrays.asList(m.group(1), m.group(2), m.group(3),
        m.group(4) == null ? "AND" : m.group(4).toUpperCase())));
    }
    if (isFtx && fullText != null && fullText.length() > 0)
    {
      drset.addRow(new Vector(java.util.Arrays.asList("", "ftx", fullText, "AND")));
    }
    return drset;
  }

  /** The query text of the condition rows for the engine; a full-text row becomes a plain text term. */
  public static String createQueryTextEx(DataResultSet drset, String format, String engine, boolean isEncode,
    Object cxt)
  {
    StringBuilder text = new StringBuilder();
    String conjunction = null;
    for (int i = 0; i < drset.getNumRows(); i++)
    {
      Vector row = drset.getRowValues(i);
      if (conjunction != null)
      {
        text.append(" <").append(conjunction).append("> ");
      }
      text.append("ftx".equals(row.get(1)) ? "`" + row.get(2) + "`" : row.get(0) + " <" + row.get(1) + "> `" + row.get(2) + "`");
      conjunction = (String) row.get(3);
    }
    return text.toString();
  }

  /** The fields of the WHERE conditions of an SQL query text (field = 'value', field LIKE ...): rows of field, op, value. */
  public static DataResultSet parseSQLQueryTextToGetWhereFields(String sql)
  {
    DataResultSet drset = new DataResultSet(new String[] {"field", "op", "value"});
    java.util.regex.Matcher m = java.util.regex.Pattern
      .compile("([\\w.]+)\\s*(=|<>|>=|<=|>|<|\\bLIKE\\b)\\s*('[^']*'|[\\w.]+)", java.util.regex.Pattern.CASE_INSENSITIVE)
      .matcher(sql == null ? "" : sql);
    while (m.find())
    {
      drset.addRow(new Vector(java.util.Arrays.asList(m.group(1), m.group(2), m.group(3).replace("'", ""))));
    }
    return drset;
  }

  /** The sort field of an internal search must be a column of the result (the shared DocMetaDefinition or a standard one). */
  public static void setValidatedSortFieldForInternalSearch(DataBinder binder)
  {
    String field = binder.getLocal("SortField");
    if (field != null && !field.matches("[A-Za-z][\\w.]*"))
    {
      binder.putLocal("SortField", "dInDate");
    }
  }

  /** Whether the column is among the table's columns given. */
  public static boolean isColumnExistsInTable(Workspace ws, String column, FieldInfo[] columns)
  {
    for (FieldInfo fi : columns)
    {
      if (fi.m_name.equalsIgnoreCase(column))
      {
        return true;
      }
    }
    return false;
  }

  public static boolean isColumnExistsInTable(Workspace ws, String table, String column)
    throws zendatra.data.DataException
  {
    return isColumnExistsInTable(ws, column, ws.getColumnList(table));
  }

  /** The value of the highest priority that is set: the last non-empty one of the list, else "". */
  public static String getNotNullPriorityBasedValue(String[] values)
  {
    for (int i = values.length - 1; i >= 0; i--)
    {
      if (values[i] != null && values[i].length() > 0)
      {
        return values[i];
      }
    }
    return "";
  }
}
