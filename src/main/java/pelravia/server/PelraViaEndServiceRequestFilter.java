/*
 * Runs at the end of a tracked service request and writes one access-log record for it, returning
 * CONTINUE on every path that does not throw. A deferred DocHistory event cached in the execution
 * context is handled first, then a deferred Webdav access event. Each of these is given sequence
 * numbers, written through SctTableWriter.writeServiceEvent, and its returned key is stored in the
 * binder. When neither is cached, the request is logged through the inherited doLogOutput with the
 * "End" marker, unless the binder asks for the entry to be discarded.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;

import java.util.GregorianCalendar;
import java.util.Properties;

public class PelraViaEndServiceRequestFilter extends PelraViaServiceFilter
{
  public PelraViaEndServiceRequestFilter()
  {
  }

  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    trace(false, "doFilter", "Filter event for Service = " + binder.getLocal("IdcService") + "; Service Sequence = " +
	  binder.getLocal("SctSequence") +  "; Event Sequence = " + binder.getLocal("SctEventSequenceKey"));

    // With logging off, nothing is written, including any deferred event that is cached.
    if (!SctConfigInfo.isLogEnabled()) {
      return CONTINUE;
    }

    Properties props = (Properties)cxt.getCachedObject("SctDocHistoryProperties");
    if (props != null) {
      trace(false, "doFilter", "Found deferred DocHistory event");

      String seq = props.getProperty("SctSequence");

      // A missing or empty service sequence is replaced by a fresh value from the
      // SctServiceCounter counter, stored in string form. A DataException here is not swallowed
      // but rethrown as a ServiceException.
      if ((seq == null) || seq.length() == 0)
	try {
	  seq = "" + SctTableWriter.getAccessLogSeq("SctServiceCounter");
	}
	catch (DataException de) {
	  throw new ServiceException("PelraViaEndServiceRequestFilter.doFilter( ) - Unexpected DataException " +de);
	}
      props.put("SctSequence", seq);

      String parentSeq = props.getProperty("SctParentSequence");
      // An event with no parent is treated as top level, so its parent sequence equals its own. A
      // seq of 42 gives SctParentSequence 42.
      if ((parentSeq == null) || parentSeq.length() == 0) {
	props.put("SctParentSequence", seq);
      }

      String seqKey = "";
      GregorianCalendar rightNow = (GregorianCalendar)props.get("SctDocHistoryTimestamp");
      try {
	trace(false, "doFilter", "Calling writeServiceEvent for DocHistory Service = " + 
	      binder.getLocal("IdcService") + "; Service Sequence = " + binder.getLocal("SctSequence") + 
	      "; Event Sequence = " + binder.getLocal("SctEventSequenceKey"));
	// A failure in the write is only traced. seqKey then stays empty, so the binder below receives
	// an empty SctEventSequenceKey.
	seqKey = SctTableWriter.writeServiceEvent("S", props, rightNow);
      } 
      catch (Exception e) {
	trace(false, "doFilter", "Unexpected Exception " + e);
      }

      binder.putLocal( "SctEventSequenceKey", seqKey);
      trace(false, "doFilter", "Normal deferred exit with seqKey " + seqKey);
      return CONTINUE;
    }

    // Reached only when no DocHistory event was cached. This branch repeats the same sequence
    // handling, but first copies dID and dDocName from the binder into the sc_scs_ properties.
    props = (Properties)cxt.getCachedObject("SctWebdavAccessProperties");
    if (props != null) {
      trace(false, "doFilter", "Found deferred Webdav Access event");
      props.put( "sc_scs_dID", getLocalAllowMissing(binder, "dID")); 
      props.put( "sc_scs_dDocName", getLocalAllowMissing(binder, "dDocName")); 

      String seq = props.getProperty("SctSequence");

      if ((seq == null) || seq.length() == 0)
	try {
	  seq = "" + SctTableWriter.getAccessLogSeq("SctServiceCounter");
	}
	catch (DataException de) {
	  throw new ServiceException("PelraViaEndServiceRequestFilter.doFilter( ) - Unexpected DataException " +de);
	}
      props.put("SctSequence", seq);

      String parentSeq = props.getProperty("SctParentSequence");
      if ((parentSeq == null) || parentSeq.length() == 0) {
	props.put("SctParentSequence", seq);
      }

      String seqKey = "";
      GregorianCalendar rightNow = (GregorianCalendar)props.get("SctWebdavAccessTimestamp");
      try {
	trace(false, "doFilter", "Calling writeServiceEvent for WebdavAccess Service = " + 
	      binder.getLocal("IdcService") + "; Service Sequence = " + binder.getLocal("SctSequence") + 
	      "; Event Sequence = " + binder.getLocal("SctEventSequenceKey"));
	seqKey = SctTableWriter.writeServiceEvent("S", props, rightNow);
      } 
      catch (Exception e) {
	trace(false, "doFilter", "Unexpected Exception " + e);
      }

      binder.putLocal( "SctEventSequenceKey", seqKey);
      trace(false, "doFilter", "Normal deferred exit with seqKey " + seqKey);
      return CONTINUE;
    }

    String discardEntry = binder.getLocal("SctDiscardServiceLogEntry");
    // The flag is compared without regard to case, so "TRUE" also discards the entry.
    if (discardEntry != null && discardEntry.equalsIgnoreCase("true")) {
      trace(false, "doFilter", "Discarding log entry at integrators request for service " + binder.getLocal("IdcService"));
      return CONTINUE;
    }

    // When the context is not a Service, m_service keeps whatever value it already held before
    // doLogOutput runs.
    if (cxt instanceof Service)
      m_service = (Service) cxt;

    try {
      trace(false, "doFilter", "Calling doLogOutput for Service = " + binder.getLocal("IdcService") + "; Service Sequence = " +
	    binder.getLocal("SctSequence") +  "; Event Sequence = " + binder.getLocal("SctEventSequenceKey"));
      doLogOutput(binder, cxt, "End");
    }
    catch (Exception ex) {
      // Errors from doLogOutput are traced and dropped, and the filter still returns CONTINUE.
      trace(false, "doFilter", "Unexpected Exception " + ex);
    }

    return CONTINUE;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94032 $";
  }
}
