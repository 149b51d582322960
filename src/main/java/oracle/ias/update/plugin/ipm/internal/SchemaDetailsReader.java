/*
 * Reads a reference schema definition, the XML document XMLSchemaGenerator writes: a db-schema
 * root holding tables (each with its columns, their types, and its indexes) and views (each with
 * its columns). The definition of a schema version on a database platform is the class path
 * resource getSchemaFileName names.
 */
package oracle.ias.update.plugin.ipm.internal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchemaDetailsReader {
  // table or view name to its column names in order, and "TABLE:COLUMN" to the column's type
  private final Map<String, List<String>> mTableColumns = new LinkedHashMap<String, List<String>>();
  private final Map<String, List<String>> mViewColumns = new LinkedHashMap<String, List<String>>();
  private final Map<String, List<String>> mTableIndexes = new HashMap<String, List<String>>();
  private final Map<String, String> mColumnTypes = new HashMap<String, String>();

  /**
   * The resource of a schema version's definition on a platform, e.g.
   * oracle/ias/update/plugin/ipm/internal/schema/11.1.1.2.1/Oracle.xml.
   */
  public static String getSchemaFileName(String schemaVersion, String dbPlatform) {
    return "oracle/ias/update/plugin/ipm/internal/schema/" + schemaVersion + "/" + dbPlatform + ".xml";
  }

  public SchemaDetailsReader(InputStream is) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(is);
    NodeList tables = document.getElementsByTagName("table");
    for (int i = 0; i < tables.getLength(); i++) {
      Element table = (Element) tables.item(i);
      String name = table.getAttribute("name");
      mTableColumns.put(name, readColumns(table, name));
      mTableIndexes.put(name, readNames(table, "index"));
    }
    NodeList views = document.getElementsByTagName("view");
    for (int i = 0; i < views.getLength(); i++) {
      Element view = (Element) views.item(i);
      mViewColumns.put(view.getAttribute("name"), readColumns(view, null));
    }
  }

  private List<String> readColumns(Element parent, String tableName) {
    List<String> columns = new ArrayList<String>();
    NodeList list = parent.getElementsByTagName("column");
    for (int i = 0; i < list.getLength(); i++) {
      Element column = (Element) list.item(i);
      columns.add(column.getAttribute("name"));
      if (tableName != null) {
        mColumnTypes.put(tableName + ":" + column.getAttribute("name"), column.getAttribute("type"));
      }
    }
    return columns;
  }

  private static List<String> readNames(Element parent, String tag) {
    List<String> names = new ArrayList<String>();
    NodeList list = parent.getElementsByTagName(tag);
    for (int i = 0; i < list.getLength(); i++) {
      names.add(((Element) list.item(i)).getAttribute("name"));
    }
    return names;
  }

  public List<String> getTables() {
    return new ArrayList<String>(mTableColumns.keySet());
  }

  public List<String> getViews() {
    return new ArrayList<String>(mViewColumns.keySet());
  }

  public List<String> getIndexes(String tableName) {
    List<String> indexes = mTableIndexes.get(tableName);
    return (indexes == null) ? new ArrayList<String>() : indexes;
  }

  public List<String> getColumnsInATable(String tableName) {
    List<String> columns = mTableColumns.get(tableName);
    return (columns == null) ? new ArrayList<String>() : columns;
  }

  public List<String> getColumnsInAView(String viewName) {
    List<String> columns = mViewColumns.get(viewName);
    return (columns == null) ? new ArrayList<String>() : columns;
  }

  public String getColumnType(String tableName, String columnName) {
    return mColumnTypes.get(tableName + ":" + columnName);
  }
}
