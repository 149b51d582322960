/*
 * Runs as a filter that reads its phase name from the cached "filterParameter" object and acts
 * only for the uninstall phase. In that phase it hides the xOCRLang metadata field and deletes one
 * matching AddonUpdate row from the Config table. Listed initialization phases and unknown names
 * do nothing, and every path returns 0.
 */
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;

public class FenviLinInstallFilter
  implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext context)
    throws DataException, ServiceException
  {
    String param = null;
    Object cachedParam = context.getCachedObject("filterParameter");
    // A missing or non-String parameter ends the filter at once, before any workspace lookup.
    if ((cachedParam == null) || (!(cachedParam instanceof String)))
    {
      return 0;
    }
    param = (String)cachedParam;

    IdcExtendedLoader loader = null;
    if ((context instanceof IdcExtendedLoader))
    {
      loader = (IdcExtendedLoader)context;
      // A loader context supplies its workspace only when none was passed in.
      if (ws == null)
      {
        ws = loader.getLoaderWorkspace();
      }
    }
    else
    {
      if ((context instanceof Service))
      {
        loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader", "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");
      }

    }

    if ((param.equals("extraAfterConfigInit")) || (param.equals("extraBeforeCacheLoadInit")) || (param.equals("extraAfterServicesLoadInit")) || (param.equals("initSubjects")))
    {
      // Nothing to do during these initialization phases.
    }

    else if (param.equals("FenviLinComponentUninstallFilter")) {
      hideMetadataField(ws, "xOCRLang");

      // All four conditions must match, so only the row with this exact section, name, version and
      // value is deleted.
      String deleteConfig = "DELETE from Config WHERE (dSection = 'AddonUpdate') AND (dName = 'FenviLin') AND (dVersion = '7.0') AND (dValue = '1')";

      ws.executeSQL(deleteConfig);
    }

    return 0;
  }

  protected void hideMetadataField(Workspace ws, String metaName)
    throws ServiceException, DataException
  {
    // Hiding runs only when a definition for the field exists, so an uninstall where the field was
    // never defined skips the call.
    if (MetaFieldUtils.hasDocMetaDef(metaName))
    {
      MetaFieldUtils.hideMetaData(ws, null, metaName);
    }
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 66318 $";
  }
}
