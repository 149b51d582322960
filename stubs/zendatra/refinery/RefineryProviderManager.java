/*
 * Stand-in of the host server core: the refinery providers (outgoing providers with IsRefinery)
 * and their state, polled through the provider's connection; the jobs submitted to a provider are
 * the conversion jobs (RefineryJobs) in state Processing that name it.
 */
package zendatra.refinery;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.IdcExtendedLoader;

public class RefineryProviderManager
{
  public static Map<String, RefineryStatus> m_refineryDataMap;

  public static synchronized void init()
  {
    if (m_refineryDataMap == null)
    {
      m_refineryDataMap = new TreeMap<>();
    }
    Vector providers = Providers.getProvidersOfType("outgoing");
    for (int i = 0; i < providers.size(); i++)
    {
      Provider provider = (Provider) providers.get(i);
      if (StringUtils.convertToBool(provider.getProviderData().getLocal("IsRefinery"), false))
      {
        m_refineryDataMap.putIfAbsent(provider.getName(), new RefineryStatus());
      }
    }
  }

  /** Polls each refinery provider's connection: available when it connects. */
  public static void updateProviderStateInfo(TransferManager manager)
  {
    init();
    for (Map.Entry<String, RefineryStatus> e : m_refineryDataMap.entrySet())
    {
      Provider provider = Providers.getProvider(e.getKey());
      RefineryStatus status = e.getValue();
      if (provider != null)
      {
        provider.pollConnectionState();
        status.m_isAvailable = !StringUtils.convertToBool(provider.getProviderState().getProperty("IsInError"), false);
      }
      status.m_nextUpdate = System.currentTimeMillis();
    }
  }

  public static int getNumberOfJobsSubmitted(String provider)
  {
    try
    {
      ResultSet rset = IdcExtendedLoader.m_systemWorkspace.createResultSetSQL(
        "SELECT COUNT(*) FROM RefineryJobs WHERE dConversionState = 'Processing' AND dConvProvider = '"
        + StringUtils.createQuotableString(provider) + "'");
      return Integer.parseInt(rset.getStringValue(0));
    }
    catch (DataException e)
    {
      return 0;
    }
  }
}
