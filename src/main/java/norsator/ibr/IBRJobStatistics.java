/*
 * Times IBR jobs and counts their outcomes, grouped either by conversion type or by a size band
 * worked out from the content size. A BEGIN message starts a phase event on the group's handler
 * and stores its token for the job. An END message first fires an outcome event, then stops the
 * phase with the stored token. Handlers are cached per group key under a lock, and tokens live in
 * a synchronized table shared across calls.
 */
package norsator.ibr;

import norsator.dms.DmsHandler;

import zendatra.util.IdcMessage;

import java.util.HashMap;
import java.util.Hashtable;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.PhaseEvent;

public class IBRJobStatistics {

	private static IBRJobStatistics ibrJobStat = new IBRJobStatistics();
	private static final int CATEGORY_JOBTYPE = 0;
	private static final int CATEGORY_JOBSIZE = 1;
	private HashMap<String, DmsHandler> jobsHandlers = null;
	/**
	 * Maps job id plus category to the token returned by start. An entry lives from BEGIN until
	 * the matching END.
	 */
	private Hashtable<String, Long> tokenMapper = null;
	private Object lock = null;

	private IBRJobStatistics() {
		jobsHandlers = new HashMap<String, DmsHandler>();
		tokenMapper = new Hashtable<String, Long>();
		lock = new Object();
	}

	protected static IBRJobStatistics getInstance() {
		return ibrJobStat;
	}

	protected void handleJobByType(IdcMessage message) {
		// message will have following arguments
		// argument 0 - job id
		// argument 1 - Conversion type
		// argument 2 - BEGIN or END
		// argument 3 - State : Converted / Not Converted
		String jobId = message.m_args[0].toString();
		String conversionType = message.m_args[1].toString();
		String operation = message.m_args[2].toString();
		String conversionState = "";
		// Only an argument list of exactly four carries the outcome. Longer lists leave it empty,
		// which counts as unknown, and fewer than three arguments fail before this point.
		if (message.m_args.length == 4) {
			conversionState = message.m_args[3].toString();
		}

		if (jobId != null && conversionType != null && operation != null) {
			// Operations other than BEGIN and END are ignored.
			if ("BEGIN".equals(operation)) {
				beginJob(jobId, conversionType, CATEGORY_JOBTYPE);
			} else if ("END".equals(operation)) {
				// The outcome is counted before endJob runs, so it is recorded even when endJob
				// then throws for a job that had no BEGIN.
				updateConversionStateCount(conversionType, conversionState,
						CATEGORY_JOBTYPE);
				endJob(jobId, conversionType, CATEGORY_JOBTYPE);
			}
		} else {
			throw new RuntimeException("Invalid parameters");
		}
	}

	protected void handleJobBySize(IdcMessage message) {
		// update jobs based on size
		// message will have following arguments
		// argument 0 - job id
		// argument 1 - size of content
		// argument 2 - BEGIN or END
		// argument 3 - State : Converted / Not Converted
		String jobId = message.m_args[0].toString();
		String jobsize = message.m_args[1].toString();
		String operation = message.m_args[2].toString();
		String conversionState = "";
		if (message.m_args.length == 4) {
			conversionState = message.m_args[3].toString();
		}
		if (jobId != null && jobsize != null && operation != null) {
			// classify the sizes here
			String sizeKey = getSizeKey(jobsize);
			if ("BEGIN".equals(operation)) {
				beginJob(jobId, sizeKey, CATEGORY_JOBSIZE);
			} else if ("END".equals(operation)) {
				updateConversionStateCount(sizeKey, conversionState,
						CATEGORY_JOBSIZE);
				endJob(jobId, sizeKey, CATEGORY_JOBSIZE);
			}
		} else {
			throw new RuntimeException("Invalid parameters");
		}
	}

	private void beginJob(String jobId, String conversionType,
			int jobCategorization) {
		// start the jobs
		PhaseEvent event = getPhaseEvent(conversionType, jobCategorization);

		event.deriveMetric(64);
		
		long token = event.start();
		// The key joins id and category: job "42" becomes "420" when grouped by type and "421"
		// when grouped by size. This lets one job be timed in both groupings at once.
		tokenMapper.put(jobId + jobCategorization, Long.valueOf(token));
	}

	private void endJob(String jobId, String conversionType,
			int jobCategorization) {
		PhaseEvent event = getPhaseEvent(conversionType, jobCategorization);
		event.deriveMetric(64);

		Long token = tokenMapper.get(jobId + jobCategorization);
		if (token == null) {
			throw new RuntimeException("Unknown job " + jobId);
		}
		long lt = token.longValue();
		event.stop(lt);
		// Because the token is removed after stop, a second END for the same job throws.
		tokenMapper.remove(jobId + jobCategorization);
	}

	private PhaseEvent getPhaseEvent(String key, int jobCategorization) {
		PhaseEvent event = null;
		event = getDmsHandler(key, jobCategorization).createPhaseEvent(
				IBRDMSConstants.JOBS_EVENT_NAME,
				IBRDMSConstants.JOBS_DESCRIPTION);
		return event;
	}

	private DmsHandler getDmsHandler(String key, int jobCategorization) {
		DmsHandler handler = null;
		synchronized (lock) {
			// The cache is keyed by the group key alone; the category only decides the path when a
			// handler is first made.
			handler = jobsHandlers.get(key);
			if (handler == null) {
				switch (jobCategorization) {
				case (CATEGORY_JOBTYPE):
					handler = new DmsHandler(IBRDMSConstants.PATHNAME_JOBS
							+ "/job_type", key,
							IBRDMSConstants.TABLENAME_JOB_TYPE);
					break;
				case (CATEGORY_JOBSIZE):
					handler = new DmsHandler(IBRDMSConstants.PATHNAME_JOBS
							+ "/job_size", key,
							IBRDMSConstants.TABLENAME_JOB_SIZE);
					break;
				}
			}
			jobsHandlers.put(key, handler);
		}
		return handler;
	}

	private void updateConversionStateCount(String key,
			String conversionState, int jobCategorization) {
		Event event = getEvent(key, conversionState, jobCategorization);
		event.occurred();
	}

	private Event getEvent(String key, String conversionState,
			int jobCategorization) {
		Event event = null;
		if ("Converted".equals(conversionState)) {
			event = getDmsHandler(key, jobCategorization).createEvent(
					IBRDMSConstants.JOBS_SUCCEEDED,
					IBRDMSConstants.JOBS_SUCCEEDED_DESCRIPTION);
		} else if ("Failed".equals(conversionState)) {
			event = getDmsHandler(key, jobCategorization).createEvent(
					IBRDMSConstants.JOBS_FAILED,
					IBRDMSConstants.JOBS_FAILED_DESCRIPTION);
		} else if ("PassThru".equals(conversionState)) {
			event = getDmsHandler(key, jobCategorization).createEvent(
					IBRDMSConstants.JOBS_PASSTHRU,
					IBRDMSConstants.JOBS_PASSTHRU_DESCRIPTION);
		} else if ("Incomplete".equals(conversionState)) {
			event = getDmsHandler(key, jobCategorization).createEvent(
					IBRDMSConstants.JOBS_INCOMPLETE,
					IBRDMSConstants.JOBS_INCOMPLETE_DESCRIPTION);
		} else {
			event = getDmsHandler(key, jobCategorization).createEvent(
					IBRDMSConstants.JOBS_UNKNOWN,
					IBRDMSConstants.JOBS_UNKNOWN_DESCRIPTION);
		}
		return event;
	}

	/**
	 * Turns a byte count string into a band label. For example, 716800 bytes is 700 KB, giving
	 * "501KB - 1MB". 1572864 bytes is 1.5 MB, which the doubling loop places in "1 - 2 MB". 600 MB
	 * gives "512 MB - 1 GB". 3145728000 bytes is about 2.93 GB, which gives "2 - 4 GB". A
	 * non-numeric string throws NumberFormatException.
	 */
	private String getSizeKey(String size) {
		double sizeInBytes = Double.parseDouble(size);
		double sizeInKB = sizeInBytes / 1024;
		String sizeKey = null;

		// check for KB conditions
		if (sizeInKB <= 500) {
			sizeKey = "0 - 500KB";
		} else if (sizeInKB <= 1024) {
			sizeKey = "501KB - 1MB";
		}
		if (sizeKey != null) {
			return sizeKey;
		}

		// check for MB conditions
		double sizeInMB = 0;
		sizeInMB = sizeInKB / 1024;
		if (sizeInMB > 512 && sizeInMB <= 1024) {
			sizeKey = "512 MB - 1 GB";
		} else if (sizeInMB < 1024) {
			int base = 1024;
			// Upper bounds double from 2 to 512, giving bands such as "256 - 512 MB". Sizes over
			// 1024 MB leave the key null and fall through to the GB checks.
			for (int i = 2; i < 1024; i = i * 2) {
				if (sizeInMB <= i) {
					base = i / 2;
					sizeKey = base + " - " + i + " MB";
					break;
				}
			}
		}
		if (sizeKey != null) {
			return sizeKey;
		}

		// check for GB conditions
		double sizeInGB = 0;
		sizeInGB = sizeInMB / 1024;
		// Every finite size gets a key by this point, so "Unknown" is returned only when no
		// comparison holds, as with a NaN parse.
		if (sizeInGB > 512) {
			sizeKey = "Greater than 512GB";
		} else if (sizeInGB < 1024) {
			int base = 1024;
			for (int i = 2; i < 1024; i = i * 2) {
				if (sizeInGB <= i) {
					base = i / 2;
					sizeKey = base + " - " + i + " GB";
					break;
				}
			}
		}
		if (sizeKey != null) {
			return sizeKey;
		}
		return "Unknown";
	}

  public static Object idcVersionInfo(Object caller)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 99634 $";
  }
}
