/*
 * Stand-in of the host server core: the base of the template conversion rules. The rules are kept
 * in a data binder file (m_fileName in m_directory, the data directory's conversion folder); the
 * oldest layout of the table (m_tableName46) holds the rule's name, criteria and template.
 */
package zendatra.server.converter;

import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

public class TemplateConversions
{
  public static String m_directory;
  public static String m_fileName = "templateconversions.hda";
  public static String m_tableName = "TemplateConversions";
  public static String m_tableName46 = "TemplateConversions";
  public static String[] COLUMNS = {"dcCriteriaName", "dcCriteria", "dcCriteriaTemplate"};
  public static int m_criteriaRows = 2;
  /** Empty rows the rules form offers for new rules. */
  public static int m_newCriterias = 1;

  public static void initDirectory() throws zendatra.common.ServiceException
  {
    m_directory = DirectoryLocator.getAppDataDirectory() + "conversion/";
  }

  /** The oldest table's rows in the current columns: name, criteria and template, the rest empty. */
  public static DataResultSet upgrade46Table(DataResultSet drset46, DataBinder binder)
  {
    DataResultSet drset = new DataResultSet(COLUMNS);
    for (boolean more = drset46.first(); more; more = drset46.next())
    {
      Vector<String> row = new Vector<>();
      for (int i = 0; i < COLUMNS.length; i++)
      {
        row.add((i < 3 && i < drset46.getNumFields()) ? drset46.getStringValue(i) : "");
      }
      drset.addRow(row);
    }
    binder.addResultSet(m_tableName, drset);
    return drset;
  }

  /** The document fields a rule's criteria may test: the shared DocMetaDefinition table. */
  public static void loadDocFieldMapping(ExecutionContext cxt, DataBinder binder) throws DataException
  {
    DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
    if (defs != null)
    {
      binder.addResultSet("DocMetaDefinition", defs);
    }
  }
}
