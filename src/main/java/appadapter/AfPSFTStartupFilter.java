/*
 * Makes sure the MA_SEARCH_URL environment value exists at startup. It joins the server's CGI web
 * URL with a fixed relative path naming the PSFTProfile trigger and the PSFT_LIST result template,
 * and stores the result only when no value is configured, so an explicit setting always wins.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class AfPSFTStartupFilter
  implements FilterImplementor
{

  /* Sets MA_SEARCH_URL to the PSFTProfile / PSFT_LIST search URL unless it is already configured. */

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
    {

    String psftDefaultProfile = "PSFTProfile";
    String psftDefaultTemplate = "PSFT_LIST";
    String psftUrl = "/_p/min/af/trigger-" + psftDefaultProfile + "?IdcService=GET_SEARCH_RESULTS_FORCELOGIN&ResultTemplate=" + psftDefaultTemplate;
    String psftMaSearchUrl = DirectoryLocator.getCgiWebUrl(true) + psftUrl;
    String searchUrlFromConfig = SharedObjects.getEnvironmentValue("MA_SEARCH_URL");
    // Only a missing key gets the default; any value already present, even an empty one, is left
    // as it is.
    if(searchUrlFromConfig == null)
    {
      SharedObjects.putEnvironmentValue("MA_SEARCH_URL", psftMaSearchUrl);
    }

    return 0;
  }

  public static Object idcVersionInfo(Object arg)
  {
      return "releaseInfo=dev,releaseRevision=$Rev: 141159 $";
}
}
