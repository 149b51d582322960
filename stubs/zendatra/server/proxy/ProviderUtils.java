/* Stand-in of the host server core: adds or edits a provider, whose data is kept in <AppDataDir>/providers/<name>/provider.hda. */
package zendatra.server.proxy;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.provider.Providers;
import zendatra.resource.ResourceUtils;

public class ProviderUtils
{
  /** Writes the provider's data (pName names it) to its provider file and gives the running provider that data. */
  public static void addOrEditProvider(boolean isEdit, DataBinder request, DataBinder providerData, Object options,
    ExecutionContext cxt) throws ServiceException, DataException
  {
    String name = providerData.get("pName");
    ResourceUtils.serializeDataBinder(ProviderFileUtils.getProviderDirPath(name), "provider.hda", providerData, true, false);
    Providers.addProviderData(name, providerData);
  }
}
