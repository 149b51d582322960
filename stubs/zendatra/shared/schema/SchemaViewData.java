/* Stand-in of the host server core: a schema object of its kind. */
package zendatra.shared.schema;

public class SchemaViewData extends SchemaData
{

  /** The rows of the view's table (schTableName) the filter lets the user see. */
  public zendatra.data.ResultSet getAllViewValuesWithFilter(SchemaSecurityFilter filter) throws zendatra.data.DataException
  {
    zendatra.data.DataResultSet rows = new zendatra.data.DataResultSet();
    rows.copy(zendatra.server.IdcExtendedLoader.m_systemWorkspace.createResultSetSQL("SELECT * FROM " + get("schTableName")));
    return filterValues(rows, filter);
  }

  /** The rows the filter keeps for reading: those its checkRow passes, given the row's internal column (schInternalColumn). */
  public zendatra.data.DataResultSet filterValues(zendatra.data.DataResultSet rows, SchemaSecurityFilter filter)
    throws zendatra.data.DataException
  {
    if (filter != null)
    {
      filter.prepareFilter(rows, this, 1);
    }
    int internal = rows.getFieldIndex(get("schInternalColumn"));
    int kept = 0;
    for (boolean more = rows.first(); more;)
    {
      java.util.Vector row = rows.getCurrentRowValues();
      more = (filter == null || filter.checkRow(internal < 0 ? null : (String) row.get(internal), kept, row) == 1)
        ? ++kept > 0 && rows.next() : rows.deleteCurrentRow() && rows.isRowPresent();
    }
    if (filter != null)
    {
      filter.releaseFilterResultSet();
    }
    rows.first();
    return rows;
  }

  /** All the rows of the view's table. */
  public zendatra.data.ResultSet getAllViewValues() throws zendatra.data.DataException
  {
    return getAllViewValuesWithFilter(null);
  }

  /** The rows whose internal column (schInternalColumn) holds the primaryKey argument. */
  public zendatra.data.ResultSet getViewValues(java.util.Map<String, String[]> args) throws zendatra.data.DataException
  {
    zendatra.data.DataResultSet rows = (zendatra.data.DataResultSet) getAllViewValuesWithFilter(null);
    String[] key = args.get("primaryKey");
    int index = rows.getFieldIndex(get("schInternalColumn"));
    zendatra.data.DataResultSet found = new zendatra.data.DataResultSet();
    found.copyFieldInfo(rows);
    for (boolean more = rows.first(); more && key != null && index >= 0; more = rows.next())
    {
      if (key[0].equals(rows.getStringValue(index)))
      {
        found.addRow(rows.getCurrentRowValues());
      }
    }
    found.first();
    return found;
  }
}
