/* Stand-in of the remote client library of the content server: a result set: its field names and rows. */
package oracle.stellent.ridc.model;

import java.util.ArrayList;
import java.util.List;

public class DataResultSet
{
  protected List<String> m_fields = new ArrayList<>();
  protected List<DataObject> m_rows = new ArrayList<>();

  public List<String> getFieldNames()
  {
    return m_fields;
  }

  public List<DataObject> getRows()
  {
    return m_rows;
  }
}
