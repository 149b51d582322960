/*
 * Runs as a server filter that, when called with the "extraAfterServicesLoadInit" parameter,
 * creates the EvdaTecMapping_View schema view over the DocMetaDefinition table if it is
 * absent, then records the component version in the database configuration. doFilter reads the
 * filter parameter from the execution context and gets an IdcExtendedLoader in one of two ways: it
 * uses the context itself when that is a loader, or it builds a new one through
 * ComponentClassFactory when the context is a Service. Every other parameter returns 0 and does
 * nothing.
 */
package evdatec;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.server.schema.SchemaInitUtils;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.SchemaStorage;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.schema.SchemaViewData;

public class EvdaTecInstallFilter implements FilterImplementor
{
  /**
   * Written as the ComponentUpdate value for EvdaTec after the schema step.
   */
  String m_strInstallVersion = "11.1.3.0.0 10/05/2010";

  public EvdaTecInstallFilter()
  {
  }

  /* (non-Javadoc)
   * @see zendatra.shared.FilterImplementor#doFilter(zendatra.data.Workspace, zendatra.data.DataBinder,
   * zendatra.common.ExecutionContext)
   */
  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    Object paramObj = cxt.getCachedObject("filterParameter");
    // A missing or non-string parameter ends the filter at once with 0. The instanceof test alone
    // would already reject null.
    if ((paramObj == null) || !(paramObj instanceof String))
    {
      return 0;
    }

    String param = (String)paramObj;

    IdcExtendedLoader loader = null;
    // A loader context that arrives without a workspace falls back to the loader's own workspace.
    if (cxt instanceof IdcExtendedLoader)
    {
      loader = (IdcExtendedLoader)cxt;
      if (null == ws)
      {
        ws = loader.getLoaderWorkspace();
      }
    }
    else if (cxt instanceof Service)
    {
      // In a Service context no loader is passed in, so a new one is built from the class factory
      // under the "IdcExtendedLoader" name.
      loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance(
          "IdcExtendedLoader", "zendatra.server.IdcExtendedLoader",
          "!csCustomInitializerConstructionError");
    }

    // The version write needs a non-null loader. That holds only when the context was an
    // IdcExtendedLoader or a Service.
    if (param.equals("extraAfterServicesLoadInit"))
    {
      addEvdaTecSchema();

      // Update component version number in database
      loader.setDBConfigValue("ComponentUpdate", "EvdaTec", m_strInstallVersion, "1");
    }

    return 0;
  }

  /**
   * Looks up the view by name in the SchemaViewConfig storage. It builds and adds the view
   * definition only when the lookup returns null, so repeated startups do not re-add it or send
   * the change notice again.
   */
  protected void addEvdaTecSchema() throws ServiceException, DataException
  {
    ServerSchemaManager manager = SchemaManager.getManager(null);
    SchemaInitUtils schemaUtil = new SchemaInitUtils();
    schemaUtil.init(manager);
    boolean schemaChanged = false;
    String viewName = "EvdaTecMapping_View";
    SchemaStorage viewStorage = manager.getStorageImplementor("SchemaViewConfig");
    SchemaViewData view = (SchemaViewData)viewStorage.getSchemaData(viewName);

    if (view == null)
    {
      DataBinder binder = new DataBinder();

      binder.putLocal("schViewName", viewName);
      binder.putLocal("schViewDescription", "DocMetaDefinition view on SharedObjects table");
      binder.putLocal("schViewType", "SharedObjectsTable");
      binder.putLocal("schTableName", "DocMetaDefinition");
      binder.putLocal("schClientSortField", "dCaption");
      binder.putLocal("schSortOrder", "ascending");
      binder.putLocal("schIsClientSorted", "0");
      binder.putLocal("schSortField", "dCaption");
      binder.putLocal("schLabelColumn", "dCaption");
      binder.putLocal("schInternalColumn", "dName");
      binder.putLocal("schViewColumns", "dName,dCaption");
      // Shows dCaption passed through lc, and only when dCaption is non-empty.
      binder.putLocal("schDefaultDisplayExpression", "<$if dCaption$><$lc(dCaption)$><$endif$>");
      binder.putLocal("PublishViewData","0");
      binder.putLocal("schRequiredFeatures", "Folios,UserProfileSchemaLoader");
      binder.putLocal("schVersion", "1");
      binder.putLocal("schLocalizationList", "Display");
      schemaUtil.addGenericObject("View", viewName, binder, false);
      schemaChanged = true;
    }

    // schemaChanged is true only after the view was added in this call.
    if (schemaChanged == true)
    {
      // Tells "schema" subscribers that schema data changed.
      SubjectManager.notifyChanged("schema");
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=" + "dev"
        + ",releaseRevision=" + "$Rev: 168820 $";
  }
}
