/*
 * Stand-in of the host server core: schema option list keys (view://NAME, tree://DEFINITION) and
 * tree definitions. A tree definition lists its levels as view names joined by relation names:
 * "view1/relation1/view2/...".
 */
package zendatra.shared.schema;

import java.util.ArrayList;
import java.util.List;

public class SchemaHelper
{
  public static final String VIEW_PREFIX = "view://";
  public static final String TREE_PREFIX = "tree://";

  /** The views and relations of the tree definition, in order. */
  public Object[] expandTreeDefinition(String treeDef) throws zendatra.data.DataException
  {
    List<Object> list = new ArrayList<>();
    String[] parts = (treeDef == null) ? new String[0] : treeDef.split("/");
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i].trim().isEmpty())
      {
        continue;
      }
      SchemaData data = (i % 2 == 0) ? new SchemaViewData() : new SchemaRelationData();
      data.m_name = parts[i].trim();
      data.m_data.put((i % 2 == 0) ? "schViewName" : "schRelationName", data.m_name);
      list.add(data);
    }
    return list.toArray();
  }

  /** Nothing to load: the helper reads the schema's definitions when it is asked. */
  public void init()
  {
  }

  /** Marks a view's cached values dirty: the host keeps no cache of views' values, it reads them anew each time. */
  public void markViewCacheDirty(String view, Object options)
  {
  }

  /** The object of that name of the shared schema table; an error when there is none. */
  public SchemaData requireSchemaData(String table, String name) throws zendatra.data.DataException
  {
    SchemaResultSet rset = new zendatra.server.schema.SchemaUtils().getInitResultSet(null, table);
    SchemaData data = rset.getData(name);
    if (data == null)
    {
      throw new zendatra.data.DataException(zendatra.common.LocaleUtils.encodeMessage("csSchemaObjDoesntExist", null, table, name));
    }
    return data;
  }

  /** A result set of the parent's columns with one row, the parent's values. */
  public zendatra.data.DataResultSet createParentSelectorSetEx(String[] columns, String[] values)
  {
    zendatra.data.DataResultSet rset = new zendatra.data.DataResultSet(columns);
    java.util.Vector row = new java.util.Vector();
    for (int i = 0; i < columns.length; i++)
    {
      row.add(i < values.length ? values[i] : "");
    }
    rset.addRow(row);
    return rset;
  }
}
