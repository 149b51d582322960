/*
 * Runs at the start of a service request, decides whether it will be tracked, and assigns the
 * sequence numbers that later log records use. A request is tracked only if logging is enabled and
 * the service has an entry in SctServiceFilter. For SCT_LOG_EVENT, that check uses the service
 * named in SctIdcService. A GET_SEARCH_RESULTS coming from TRAY_SEARCH_FORM is skipped, and the
 * event type must pass the content-access-only setting. A tracked request gets a new SctSequence
 * in the binder and, if it has none, a SctParentSequence equal to it.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.math.BigInteger;

public class PelraViaInitialServiceRequestFilter extends PelraViaServiceFilter
{

  public PelraViaInitialServiceRequestFilter()
  {
  }

  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    trace(false, "doFilter", "Filter event for Service = " + binder.getLocal("IdcService") + "; Service Sequence = " +
	  binder.getLocal("SctSequence") +  "; Event Sequence = " + binder.getLocal("SctEventSequenceKey"));

    if (!SctConfigInfo.isLogEnabled())
      return CONTINUE;

    String svcName = binder.getLocal("IdcService");
    trace(false, "doFilter", "Called for Service " + svcName);

    SctServiceExtraInfo sei = SctServiceFilter.getServiceInfo(svcName);

    // A null lookup means the service is not configured for tracking, so no sequence is assigned.
    if (sei == null) {
      trace(false, "doFilter", "Not logging Service " + svcName);
      return CONTINUE;
    }

    // A GET_SEARCH_RESULTS invoked from TRAY_SEARCH_FORM is treated as a duplicate
    // and not logged

    if (svcName.equals("GET_SEARCH_RESULTS")) {
      String ref = getEnvAllowMissing(binder, "HTTP_REFERER");
      // The referer only has to contain TRAY_SEARCH_FORM somewhere to count as the duplicate.
      if (ref.indexOf("TRAY_SEARCH_FORM") != -1) {
	trace(false, "doFilter", "Disregard duplicate GET_SEARCH_RESULTS");
	return CONTINUE;
      }
    }

    trace(false, "doFilter", "Checking secondary name for service " + svcName);

    if (svcName.equals("SCT_LOG_EVENT")) {
      // SCT_LOG_EVENT carries the real service name in SctIdcService
      String realName  = binder.getLocal("SctIdcService");
      // An absent or empty SctIdcService leaves sei as the entry for SCT_LOG_EVENT itself.
      if ((realName != null) && !realName.equals("")) {
	SctServiceExtraInfo seix = SctServiceFilter.getServiceInfo(realName);

	if (seix ==  null) {
	  trace(false, "doFilter", "Not logging Real Service " + realName);
	  return CONTINUE;
	}

	sei = seix;
      }
    }

    // This defaults to true when the setting is absent, so only the three event types below are
    // tracked unless it is set false. The type names are matched exactly, including case.
    boolean ca_only = SharedObjects.getEnvValueAsBoolean("SctTrackContentAccessOnly", true);
    trace(false, "doLogOutput", "For LogContentAccessOnly we got " + ca_only);
    if (ca_only && !(sei.m_eventType.equals("Content Access"))
	&& !(sei.m_eventType.equals("Web Content Access"))
	&& !(sei.m_eventType.equals("Web Heirarchy Access"))) {
      trace(false, "doLogOutput", "Discarding service entry for non-content access event type " + sei.m_eventType);
      return CONTINUE;
    }

    BigInteger seq;
    trace(false, "doFilter", "Calling for Service Sequence");
    try {
      seq = SctTableWriter.getAccessLogSeq("SctServiceCounter");
    }
    catch (DataException de) {
      // The DataException is wrapped in a localized message and rethrown as a ServiceException
      // rather than ignored.
      String errMsg = LocaleUtils.encodeMessage("csSctErrUnexExceptionObtainingSequenceNumber", null, de);
      throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
    }
    trace(false, "doFilter", "Assigning Service Sequence " + seq);
    binder.putLocal("SctSequence", "" + seq);

    String ps = binder.getLocal("SctParentSequence");
    // A binder that already carries SctParentSequence keeps it. A parent of 10 survives while
    // SctSequence becomes, say, 11; otherwise both hold the same value.
    if (ps == null || ps.length() == 0) {
      trace(false, "doFilter", "This Service is Top Level - Assigning Parent Sequence " + seq);
      binder.putLocal("SctParentSequence", "" + seq);
    }

    return CONTINUE;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 172252 $";
  }
}
