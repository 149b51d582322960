/*
 * Startup filter that makes sure the MA_SEARCH_URL environment value exists. It builds a default
 * search URL from the CGI web root, a fixed trigger path for profile EBSProfile and result
 * template EBS_LIST, and stores it only when no value is already configured. It always returns
 * CONTINUE.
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

/**
 * This filter makes sure the config option "MA_SEARCH_URL" is set,
 * putting a default EBS search URL into the environment when none is configured.
 * 
 */
public class AfEBSStartupFilter implements FilterImplementor {

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException {

    /*
     * Placing default values in case the current environment.cfg does not have them.
     * Create the URL for CGI Request
     */
    String ebsDefaultProfile = "EBSProfile";
    String ebsDefaultTemplate = "EBS_LIST";
    // For example, ebsUrl becomes
    // "/_p/min/af/trigger-EBSProfile?IdcService=GET_SEARCH_RESULTS_FORCELOGIN&ResultTemplate=EBS_LIST",
    // which is appended to the CGI root.
    String ebsUrl = "/_p/min/af/trigger-" + ebsDefaultProfile
        + "?IdcService=GET_SEARCH_RESULTS_FORCELOGIN&ResultTemplate=" + ebsDefaultTemplate;
    String ebsMaSearchUrl = DirectoryLocator.getCgiWebUrl(true) + ebsUrl;

    // Collect MA_SEARCH_URL from environment.cfg
    String searchUrlFromConfig = SharedObjects.getEnvironmentValue("MA_SEARCH_URL");

    // if not found, set default value.
    if (searchUrlFromConfig == null) {
      // Only an absent key is replaced; a configured value, even an empty one, is kept as is.
      SharedObjects.putEnvironmentValue("MA_SEARCH_URL", ebsMaSearchUrl);
    }

    return CONTINUE;
  }

  public static Object idcVersionInfo(Object o) {
    return "releaseInfo=" + //$NON-NLS-1$
        "dev," + //$NON-NLS-1$
        "releaseRevision=$Rev: 141159 $"; //$NON-NLS-1$
  }
}
