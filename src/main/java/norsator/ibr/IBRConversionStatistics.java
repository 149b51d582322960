/*
 * Keeps one DMS handler per allowed conversion and records that conversion's maximum job count as
 * an object state under it. Entries come either from a startup load over a shared table or from
 * single update messages. Both paths go through updateConversionList, which either reuses or
 * creates the conversion's handler and writes the max-jobs value, or destroys and drops the
 * handler when the conversion is not accepted. The handler map is shared by all callers and
 * guarded by one lock.
 */
package norsator.ibr;

import norsator.dms.DmsHandler;

import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.util.HashMap;
import java.util.Map;

import oracle.dms.instrument.State;

public class IBRConversionStatistics {

	/**
	 * Built when the class loads and returned by getInstance.
	 */
	private static IBRConversionStatistics conversionStat = new IBRConversionStatistics();
	private Object lock = new Object();
	private HashMap<String, DmsHandler> conversionHandlers = null;

	private IBRConversionStatistics() {
		conversionHandlers = new HashMap<String, DmsHandler>();
	}

	public static IBRConversionStatistics getInstance() {
		return conversionStat;
	}

	/**
	 * Expects at least three arguments. Any third value other than null or "false" in any case
	 * marks the conversion as accepted.
	 */
	public void handleConversionList(IdcMessage message) {
		// argument 0 - conversion name
		// argument 1 - max jobs supported
		// argument 2 - is conversion supported
		String conversionName = message.m_args[0] == null ? null : message.m_args[0].toString();
		String maxJobs = message.m_args[1] == null ? null : message.m_args[1].toString();
		String isAccepted = message.m_args[2] == null ? null : message.m_args[2].toString();
		if (conversionName != null && maxJobs != null) {
			updateConversionList(conversionName, maxJobs, isAccepted);
		} else {
			throw new RuntimeException("Invalid parameters");
		}
	}

	public void loadInitialConversionList(IdcMessage message) {
		// if AllowedConversions table is present, use it
		// if not load the list from DocumentConversions
		DataResultSet allowedConversions = SharedObjects
				.getTable("AllowedConversions");
		// AllowedConversions supplies its own job limits. The DocumentConversions fallback has
		// none, so each of its rows is stored with max jobs "0" and its enabled flag as
		// acceptance. The fallback requires DocumentConversions to be present.
		if (allowedConversions != null) {
			allowedConversions.first();
			while (allowedConversions.isRowPresent()) {
				Map<String, String> row = allowedConversions
						.getCurrentRowMap();
				updateConversionList(row.get("drConversion"), row
						.get("NumberJobsAllowed"), row.get("JobIsAccepted"));
				allowedConversions.next();
			}
		} else {
			DataResultSet docConversions = SharedObjects
					.getTable("DocumentConversions");
			docConversions.first();
			while (docConversions.isRowPresent()) {
				Map<String, String> row = docConversions.getCurrentRowMap();
				updateConversionList(row.get("drConversion"), "0", row
						.get("drIsEnabledFlag"));
				docConversions.next();
			}
		}
	}

	private void updateConversionList(String conversionName, String maxJobs,
			String isAccepted) {
		// For example, "FALSE" removes the conversion's handler, while "true" or "1" keeps or
		// creates the handler and stores maxJobs.
		if (isAccepted == null || isAccepted.equalsIgnoreCase("false")) {
			destroyDMSHandler(conversionName);
		} else {
			State stateEvent = getStateEvent(conversionName);
			// update the maxJobs value
			stateEvent.update(maxJobs);
		}
	}

	private State getStateEvent(String conversionName) {
		State stateEvent = getDmsHandler(conversionName).createObjectState(
				IBRDMSConstants.CONVERSION_MAX_JOB_STATE,
				IBRDMSConstants.CONVERSION_MAX_JOB_STATE_DESCRIPTION);
		return stateEvent;
	}

	private DmsHandler getDmsHandler(String conversionName) {
		DmsHandler handler = null;
		synchronized (lock) {
			handler = conversionHandlers.get(conversionName);
			// A missing entry gets a new handler named after the conversion. Lookup and insert run
			// under one lock, so two threads cannot each create a handler for the same conversion.
			if (handler == null) {
				handler = new DmsHandler(
						IBRDMSConstants.PATHNAME_CONVERSIONS, conversionName,
						IBRDMSConstants.TABLENAME_CONVERSION_LIST);
			}
			conversionHandlers.put(conversionName, handler);
		}
		return handler;
	}

	private void destroyDMSHandler(String conversionName) {
		synchronized (lock) {
			DmsHandler handler = conversionHandlers.get(conversionName);
			if (handler != null) {
				handler.destroy();
				conversionHandlers.remove(conversionName);
			}
		}
	}

  public static Object idcVersionInfo(Object caller)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 99634 $";
  }
}
