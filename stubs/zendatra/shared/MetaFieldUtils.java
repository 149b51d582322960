/* Stand-in of the host server core: the definitions of the document metadata fields. */
package zendatra.shared;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class MetaFieldUtils
{
  public static boolean hasDocMetaDef(String name)
  {
    DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      if (name.equalsIgnoreCase(defs.getStringValueByName("dName")))
      {
        return true;
      }
    }
    return false;
  }

  /** The field's definition values under their DocMetaDefinition column names. */
  static zendatra.data.Parameters params(String... namesAndValues)
  {
    java.util.Map<String, String> map = new java.util.HashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2)
    {
      map.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    return new zendatra.data.MapParameters(map);
  }

  /** Reloads the shared DocMetaDefinition table from the database. */
  public static void reload(Workspace ws) throws DataException
  {
    DataResultSet defs = new MetaFieldData();
    ResultSet rset = ws.createResultSetSQL("SELECT * FROM DocMetaDefinition ORDER BY dOrder");
    defs.copy(rset);
    SharedObjects.putTable("DocMetaDefinition", defs);
  }

  public static void hideMetaData(Workspace ws, DataBinder binder, String name) throws DataException
  {
    ws.execute("UcoreHideMetaField", params("dName", name));
    reload(ws);
  }

  /** Writes the field's definition; a new field also gets its column in DocMeta, of the field's type. */
  public static void updateMetaData(Workspace ws, ExecutionContext cxt, String name, String caption,
    String type, String isRequired, String isEnabled, String isSearchable, String isOptionList,
    String defaultValue, String optionListKey, String optionListType, String adminGroup,
    String order, boolean isNew) throws DataException
  {
    if (isNew)
    {
      ws.alterTable("DocMeta", new zendatra.data.FieldInfo[] {createFieldInfo(name, type)}, null, null);
    }
    ws.execute("DcoreMetaField", params("dName", name));
    ws.execute("IcoreMetaField", params("dName", name, "dCaption", caption, "dType", type, "dIsRequired",
      isRequired, "dIsEnabled", isEnabled, "dIsSearchable", isSearchable, "dIsOptionList", isOptionList,
      "dDefaultValue", defaultValue, "dOptionListKey", optionListKey, "dOptionListType", optionListType,
      "dCategory", adminGroup, "dOrder", order));
    reload(ws);
  }

  /** Adds a new field: its definition and its column in DocMeta. */
  public static void addMetaData(Workspace ws, ExecutionContext cxt, String name, String caption, String type,
    String isRequired, String isEnabled, String isSearchable, String isOptionList, String defaultValue,
    String optionListKey, String optionListType, String order) throws DataException
  {
    updateMetaData(ws, cxt, name, caption, type, isRequired, isEnabled, isSearchable, isOptionList, defaultValue,
      optionListKey, optionListType, "", order, true);
  }

  /** A column of the field's type (Int, Date, Memo, else text). */
  public static zendatra.data.FieldInfo createFieldInfo(String name, String type)
  {
    zendatra.data.FieldInfo fi = new zendatra.data.FieldInfo(name);
    String t = (type == null) ? "" : type.toLowerCase();
    fi.m_type = t.startsWith("int") ? zendatra.data.FieldInfo.INT : t.startsWith("date") ? zendatra.data.FieldInfo.DATE
      : t.startsWith("memo") ? zendatra.data.FieldInfo.MEMO : zendatra.data.FieldInfo.STRING;
    return fi;
  }

  /** Writes the field the binder describes (dName, dCaption, dType, ...); isNewMetaDataField adds its column. */
  public static void updateMetaDataFromBinder(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException
  {
    updateMetaData(ws, cxt, binder.get("dName"), binder.getAllowMissing("dCaption"), binder.getAllowMissing("dType"),
      binder.getAllowMissing("dIsRequired"), binder.getAllowMissing("dIsEnabled"), binder.getAllowMissing("dIsSearchable"),
      binder.getAllowMissing("dIsOptionList"), binder.getAllowMissing("dDefaultValue"),
      binder.getAllowMissing("dOptionListKey"), binder.getAllowMissing("dOptionListType"),
      binder.getAllowMissing("dCategory"), binder.getAllowMissing("dOrder"),
      zendatra.common.StringUtils.convertToBool(binder.getLocal("isNewMetaDataField"), false));
  }

  /** Writes the field the properties describe (dCaption, dType, ...), adding its column when new. */
  public static void updateMetaDataFromProps(Workspace ws, ExecutionContext cxt, java.util.Properties props, String name,
    boolean isNew) throws DataException, zendatra.common.ServiceException
  {
    // without a name, the one the properties give (dName)
    name = (name != null) ? name : props.getProperty("dName");
    updateMetaData(ws, cxt, name, props.getProperty("dCaption"), props.getProperty("dType"),
      props.getProperty("dIsRequired"), props.getProperty("dIsEnabled"), props.getProperty("dIsSearchable"),
      props.getProperty("dIsOptionList"), props.getProperty("dDefaultValue"), props.getProperty("dOptionListKey"),
      props.getProperty("dOptionListType"), props.getProperty("dCategory"), props.getProperty("dOrder"), isNew);
  }

  /** The option list key of the field: its dOptionListKey, else the field's name and List. */
  public static String getOptionListKey(String name)
  {
    DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      if (name.equalsIgnoreCase(defs.getStringValueByName("dName")))
      {
        String key = defs.getStringValueByName("dOptionListKey");
        if (key != null && !key.isEmpty())
        {
          return key;
        }
      }
    }
    return name + "List";
  }

  /** Sets the option list: its values one a line, kept as the shared table of the key (column dOption). */
  public static void setOptionList(Workspace ws, ExecutionContext cxt, String key, String options)
    throws zendatra.common.ServiceException
  {
    DataResultSet list = new DataResultSet(new String[] {"dOption"});
    for (String option : options.split("\n"))
    {
      if (option.trim().length() > 0)
      {
        java.util.Vector<String> row = new java.util.Vector<>();
        row.add(option.trim());
        list.addRow(row);
      }
    }
    SharedObjects.putTable(key, list);
  }

  /** Removes the field's definition and its column. */
  public static void deleteMetaData(Workspace ws, ExecutionContext cxt, String name) throws DataException
  {
    ws.execute("DcoreMetaField", params("dName", name));
    ws.executeSQL("ALTER TABLE DocMeta DROP COLUMN IF EXISTS " + name);
    reload(ws);
  }
}
