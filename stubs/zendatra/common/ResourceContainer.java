/* Stand-in of the host server core: the tables of a resource file, here an .hda text whose result sets are the tables. */
package zendatra.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

public class ResourceContainer
{
  public Map<String, Table> m_tables = new LinkedHashMap<>();

  public void parseAndAddResources(Reader reader, String filePath) throws IOException, ParseSyntaxException
  {
    DataBinder binder = new DataBinder();
    zendatra.resource.ResourceUtils.receive(binder, new BufferedReader(reader));
    for (Object name : binder.m_resultSets.keySet())
    {
      DataResultSet rset = (DataResultSet) binder.m_resultSets.get(name);
      String[] cols = new String[rset.getNumFields()];
      for (int i = 0; i < cols.length; i++)
      {
        cols[i] = rset.getFieldName(i);
      }
      Table table = new Table(cols);
      for (int r = 0; r < rset.getNumRows(); r++)
      {
        table.m_rows.add((String[]) rset.getRowValues(r).toArray(new String[0]));
      }
      m_tables.put((String) name, table);
    }
  }

  public Table getTable(String name)
  {
    return m_tables.get(name);
  }
}
