/*
 * Holds the shared names used by the IBR statistics classes. These are the message keys that
 * choose a handler, the DMS path and table names that place each handler's noun, and the names,
 * descriptions and units of the sensors created under those nouns.
 */
package norsator.ibr;

public class IBRDMSConstants {
	// monitors
	// Note: dms events names should be unique
	static public final int PRECONVERTED_QUEUE = 0;
	/**
	 * Together with PRECONVERTED_QUEUE, these are the queue type codes passed to
	 * IBRQueueStatistics.handle. They must stay distinct compile-time constants because they serve
	 * as switch case labels there.
	 */
	static public final int POSTCONVERTED_QUEUE = 1;
	/**
	 * Matched against a message's string key in IBRDmsHandler to choose the statistics class that
	 * handles the message.
	 */
	static public final String PRECONVERTED_QUEUE_MONITOR = "ibrPreConvertedQueue";
	static public final String POSTCONVERTED_QUEUE_MONITOR = "ibrPostConvertedQueue";
	static public final String JOBS_TYPE_MONITOR = "ibrJobs";
	static public final String JOBS_SIZE_MONITOR = "ibrJobsSize";
	static public final String CONVERSIONS_MONITOR = "ibrAllowedConversions";
	static public final String IBR_STARTUP_MONITOR = "ibrStartup";

	// dms path names
	static public String PATHNAME_QUEUES = "/ibr-queues";
	/**
	 * These name fields are not final, so changing one affects only handlers and sensors created
	 * after the change.
	 */
	static public String TABLENAME_CONVERSION_QUEUE = "IBR_ConversionQueues";
	static public String PRECONVERTED_QUEUE_STATE_NAME = "preConvertedQueue";
	static public String PRECONVERTED_QUEUE_DESCRIPTION = "Number of jobs in the pre-converted queue";
	static public String POSTCONVERTED_QUEUE_STATE_NAME = "postConvertedQueue";
	static public String POSTCONVERTED_QUEUE_DESCRIPTION = "Number of jobs in the post-converted queue";
	static public String QUEUE_UNITS = "jobs";

	/**
	 * IBRJobStatistics appends /job_type or /job_size to this path, depending on how a job is
	 * grouped.
	 */
	static public String PATHNAME_JOBS = "/ibr-jobs";
	static public String TABLENAME_JOB_TYPE = "IBR_JobType";
	static public String TABLENAME_JOB_SIZE = "IBR_JobSize";
	static public String JOBS_EVENT_NAME = "Job Execution";
	static public String JOBS_DESCRIPTION = "Jobs executed by IBR";
	/**
	 * Each jobs.* name is a separate counter for one end state. A state other than the four
	 * recognised ones is counted under jobs.unknown.
	 */
	static public String JOBS_SUCCEEDED = "jobs.succeeded";
	static public String JOBS_SUCCEEDED_DESCRIPTION = "Count of jobs that succeeded";
	static public String JOBS_FAILED = "jobs.failed";
	static public String JOBS_FAILED_DESCRIPTION = "Count of jobs that failed";
	static public String JOBS_PASSTHRU = "jobs.passThru";
	static public String JOBS_PASSTHRU_DESCRIPTION = "Count of jobs that passed thru without conversion";
	static public String JOBS_INCOMPLETE = "jobs.incomplete";
	static public String JOBS_INCOMPLETE_DESCRIPTION = "Count of jobs whose conversion is incomplete";
	static public String JOBS_UNKNOWN = "jobs.unknown";
	static public String JOBS_UNKNOWN_DESCRIPTION = "Count of jobs whose conversion is unknown";

	static public String PATHNAME_CONVERSIONS = "/ibr-conversions";
	static public String TABLENAME_CONVERSION_LIST = "IBR_SupportedConversions";
	static public String CONVERSION_MAX_JOB_STATE = "Max Jobs";
	static public String CONVERSION_MAX_JOB_STATE_DESCRIPTION = "Maximum jobs supported for the conversion";
	
  public static Object idcVersionInfo(Object caller)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 97054 $";
  }
}
