/*
 * Loads schema views of type userprofiletable, whose rows come from a script run against one
 * user's full profile instead of from a table query. init must run first: it takes the workspace,
 * SchemaUtils and the view, table and relation configs from the init map. Relations of type
 * UserProfileTable name their child views in schUserProfileViews and always use "user" as the
 * parent field. loadValues reads the user name from the parent values, loads that profile,
 * evaluates the view's load script, copies the resulting table into the view's columns and passes
 * it through SchemaUtils to the cache callback.
 */
package idc.server.schema;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.UserStorage;
import zendatra.server.schema.SchemaUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaCacheItem;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaHelper;
import zendatra.shared.schema.SchemaLoader;
import zendatra.shared.schema.SchemaRelationConfig;
import zendatra.shared.schema.SchemaRelationData;
import zendatra.shared.schema.SchemaTableConfig;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import zendatra.shared.schema.ViewCacheCallback;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UserProfileTableLoader extends ExecutionContextAdaptor
  implements SchemaLoader
{
  protected SchemaUtils m_schemaUtils;
  protected Workspace m_workspace;
  protected SchemaViewConfig m_views;
  protected SchemaTableConfig m_tables;
  protected SchemaRelationConfig m_relations;
  /**
   * Built once in init and returned as the same shared instance for every userprofiletable view,
   * so a caller that changes it changes it for all of them.
   */
  protected Hashtable m_capabilities;

  public UserProfileTableLoader()
  {
  }

  public boolean init(Map data)
    throws ServiceException
  {
    this.m_workspace = ((Workspace)data.get("Workspace"));
    this.m_schemaUtils = ((SchemaUtils)data.get("SchemaUtils"));

    // When the init map supplies no SchemaUtils, one is created through the component factory and
    // initialised with the same map.
    if (this.m_schemaUtils == null)
    {
      this.m_schemaUtils = ((SchemaUtils)ComponentClassFactory.createClassInstance("SchemaUtils", "zendatra.server.schema.SchemaUtils", "!csSchemaUnableToLoadUtils"));

      this.m_schemaUtils.init(data);
    }

    this.m_views = ((SchemaViewConfig)this.m_schemaUtils.getInitResultSet(data, "SchemaViewConfig"));

    this.m_tables = ((SchemaTableConfig)this.m_schemaUtils.getInitResultSet(data, "SchemaTableConfig"));

    this.m_relations = ((SchemaRelationConfig)this.m_schemaUtils.getInitResultSet(data, "SchemaRelationConfig"));

    this.m_capabilities = new Hashtable();
    Vector keys = new Vector();
    keys.addElement(SchemaCacheItem.RELATION_KEY_STRING);
    keys.addElement(SchemaCacheItem.PRIMARY_KEY_STRING);
    this.m_capabilities.put("keyTypes", keys);

    return true;
  }

  public Hashtable getLoaderCapabilities(SchemaViewData view, Map map)
  {
    // The type is lowercased first, so "UserProfileTable" matches; any other type gets a new empty
    // table, which offers no key types.
    String viewType = view.get("schViewType").toLowerCase();
    if (viewType.equals("userprofiletable"))
    {
      return this.m_capabilities;
    }
    return new Hashtable();
  }

  public Hashtable getLoaderCapabilities(SchemaRelationData relationData, Map map)
  {
    // Unlike the view overload, a null relation is treated as supported, and the type must match
    // "UserProfileTable" exactly, case included; each call builds a fresh table.
    if (relationData != null)
    {
      String relationType = relationData.get("schRelationType");
      if ((relationType == null) || (!relationType.equals("UserProfileTable")))
      {
        return new Hashtable();
      }
    }
    Hashtable capabilities = new Hashtable();
    Vector keys = new Vector();
    keys.addElement(SchemaCacheItem.RELATION_KEY_STRING);
    keys.addElement(SchemaCacheItem.PRIMARY_KEY_STRING);
    capabilities.put("keyTypes", keys);

    return capabilities;
  }

  public boolean isDirty(SchemaCacheItem cacheItem, Map data)
    throws DataException
  {
    String viewName = cacheItem.getViewName();
    SchemaViewData viewDefinition = (SchemaViewData)this.m_views.getData(viewName);

    if (viewDefinition == null)
    {
      SystemUtils.trace("schemaloader", "isDirty() view '" + viewName + "' doesn't exist.");

      return false;
    }

    boolean isDirty = cacheItem.isMarkedDirty();
    if (isDirty)
    {
      if (SystemUtils.m_verbose)
      {
        SystemUtils.trace("schemaloader", "item '" + cacheItem + "' is dirty because it is marked.");
      }

      return true;
    }

    // Whether or not the versions differ only decides the trace line; any view that exists is
    // reported dirty.
    isDirty = cacheItem.objectVersionsDirty(viewDefinition, null, null);

    if (isDirty)
    {
      if (SystemUtils.m_verbose)
      {
        SystemUtils.trace("schemaloader", "item '" + cacheItem + "' dirty due to version mismatch.");
      }

      return true;
    }

    return true;
  }

  public SchemaViewData[] getParentViews(SchemaRelationData relationship)
    throws DataException
  {
    return new SchemaViewData[0];
  }

  public void loadAllValues(SchemaViewData viewDef, ViewCacheCallback callback, ExecutionContext cxt)
    throws DataException
  {
    // Values are only loaded per user through loadValues, so loading a whole view always fails.
    throw new DataException(LocaleUtils.encodeMessage("apSchemaIllegalOperation", null));
  }

  public SchemaRelationData[] getParentRelations(SchemaViewData childView)
    throws DataException
  {
    ArrayList list = new ArrayList();
    // Iterating a shallow clone leaves the row position of the shared m_relations untouched.
    SchemaRelationConfig relations = (SchemaRelationConfig)(Object)this.m_relations.shallowClone();
    for (relations.first(); relations.isRowPresent(); relations.next())
    {
      SchemaData relation = relations.getData();
      String type = relation.get("schRelationType");
      if ((type != null) && (type.equalsIgnoreCase("UserProfileTable")))
      {
        String viewNames = relation.get("schUserProfileViews");

        // schUserProfileViews is a comma-separated list of view names compared without case; for
        // example, "ProfA,ProfB" matches a child view named "profb", and a relation that lists the
        // same view twice is added twice.
        Vector v = StringUtils.parseArray(viewNames, ',', '^');

        for (int i = 0; i < v.size(); ++i)
        {
          String name = (String)v.elementAt(i);
          if (name.equalsIgnoreCase(childView.m_name))
          {
            list.add(relation);
          }
        }
      }
    }

    SchemaRelationData[] results = (SchemaRelationData[])list.toArray(new SchemaRelationData[0]);

    return results;
  }

  public SchemaViewData[] getChildViews(SchemaRelationData relationship)
    throws DataException
  {
    String type = relationship.get("schRelationType");
    String viewNames = relationship.get("schUserProfileViews");

    if ((type == null) || (viewNames == null) || (!type.equalsIgnoreCase("UserProfileTable")))
    {
      return new SchemaViewData[0];
    }

    Vector v = StringUtils.parseArray(viewNames, ',', '^');

    SchemaViewData[] results = new SchemaViewData[v.size()];

    for (int i = 0; i < v.size(); ++i)
    {
      String name = (String)v.elementAt(i);
      // Every listed name must be a known view; the first unknown one throws, so a partial array
      // is never returned.
      results[i] = ((SchemaViewData)this.m_views.getData(name));
      if (results[i] == null)
      {
        String msg = LocaleUtils.encodeMessage("csSchemaObjDoesntExist_view", null, name);

        throw new DataException(msg);
      }
    }

    return results;
  }

  public String[] constructParentFieldsArray(SchemaViewData parentView, SchemaRelationData relation, SchemaViewData childView, Map options)
    throws DataException
  {
    // The parent field is always "user", matching the column that constructParentValuesArray
    // reads.
    return new String[] { "user" };
  }

  public String[] constructParentValuesArray(SchemaViewData parentView, SchemaRelationData relation, SchemaViewData childView, ResultSet resultSet, Map options)
    throws DataException
  {
    String topicStr = ResultSetUtils.getValue(resultSet, "user");
    return new String[] { topicStr };
  }

  public void loadValues(SchemaViewData viewDef, ViewCacheCallback callback, SchemaCacheItem cacheItem, Map map)
    throws DataException
  {
    String relationName = (String)map.get("relationName");

    if (!viewDef.get("schViewType").equalsIgnoreCase("userprofiletable"))
    {
      throw new DataException(LocaleUtils.encodeMessage("csSchViewTypeNotSupported", null, viewDef.get("schViewType"), "userprofiletable"));
    }

    // Only the first column of each parent row is collected; the first value names the user whose
    // profile is loaded, while all values go into the parent selector set.
    ResultSet parentValues = (DataResultSet)map.get("parentValues");
    IdcVector v = new IdcVector();
    for (parentValues.first(); parentValues.isRowPresent(); parentValues.next())
    {
      v.add(parentValues.getStringValue(0));
    }

    String[] keyValues = StringUtils.convertListToArray(v);

    DataBinder binder = new DataBinder();

    ExecutionContext context = this.m_schemaUtils.constructExecutionContext(map);

    UserData userData = null;
    try
    {
      // The checked ServiceException is rewrapped because this method may only throw
      // DataException.
      userData = UserStorage.retrieveUserDatabaseProfileDataFull(keyValues[0], this.m_workspace, binder, context, true, true);
    }
    catch (ServiceException s)
    {
      throw new DataException("csUptlUnableToLoadUserData", s);
    }

    // The loaded profile is cached on the context before the merger is built, so the script is
    // evaluated with this user's data on the context.
    context.setCachedObject("UserData", userData);

    PageMerger merger = new PageMerger(binder, context);

    String topicScript = viewDef.get("schTopicLoadScript");
    String tableName = viewDef.get("schTableName");

    try
    {
      // The script is expected to add a result set named by schTableName to the binder; temporary
      // merger state is released even when evaluation fails.
      merger.evaluateScript(topicScript);
    }
    catch (IOException ioe)
    {
      throw new DataException("csUptlErrorEvaluatingPneScript", ioe);
    }
    finally
    {
      merger.releaseAllTemporary();
    }

    // If the script produced no such table, sourceData is null and drset holds only the configured
    // columns with no rows.
    DataResultSet sourceData = (DataResultSet)binder.getResultSet(tableName);

    List fieldList = StringUtils.makeListFromSequence(viewDef.get("schViewColumns"), ',', '^', 0);

    String[] fieldNames = (String[])fieldList.toArray(new String[0]);

    Vector infos = new Vector();
    for (int i = 0; i < fieldNames.length; ++i)
    {
      String fieldName = fieldNames[i];
      FieldInfo info = new FieldInfo();
      // Column info comes from the script's table when it is present; otherwise a default
      // FieldInfo carries just the name, so schViewColumns "name,email" yields two columns either
      // way.
      if (sourceData != null)
      {
        sourceData.getFieldInfo(fieldName, info);
      }
      else
      {
        info.m_name = fieldName;
      }
      infos.addElement(info);
    }

    DataResultSet parentValuesRset = null;
    DataResultSet drset = new DataResultSet();
    drset.mergeFieldsWithFlags(infos, 3);

    SchemaRelationData relation = null;
    if (relationName != null)
    {
      // A parent selector set is only built when the map names a relation; otherwise null relation
      // and selector values are passed to the cache.
      SchemaHelper helper = new SchemaHelper();
      relation = (SchemaRelationData)(Object)helper.requireSchemaData("SchemaRelationConfig", relationName);

      String[] parentColumnNames = constructParentFieldsArray(null, relation, viewDef, map);

      parentValuesRset = helper.createParentSelectorSetEx(parentColumnNames, keyValues);
    }

    if (sourceData != null)
    {
      drset.copy(sourceData);
    }

    // The post-processed result from SchemaUtils, not drset itself, is what gets cached, stamped
    // with the current time.
    ResultSet rset = this.m_schemaUtils.doServerProcessing(viewDef, drset, map);

    long timestamp = System.currentTimeMillis();
    callback.updateCache(cacheItem, viewDef, timestamp, relation, parentValuesRset, null, rset, merger, context, false, false, map);
  }

  public boolean needsMoreData(SchemaCacheItem cacheItem, Map map)
    throws DataException
  {
    // One loadValues call fills an item completely, so no further loading is requested.
    return false;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 84245 $";
  }
}
