/*
 * Entry point for IBR metric messages. One shared instance reads each message's string key and
 * forwards the message to the queue, job or conversion statistics singleton that owns that kind of
 * metric.
 */
package norsator.ibr;

import zendatra.util.IdcMessage;

/**
 * 
 * This class is responsible for handling IBR related metrics
 * 
 */
public class IBRDmsHandler {

	/**
	 * The constructor is private, so getInstance is the only way to reach this instance.
	 */
	private static IBRDmsHandler handler = new IBRDmsHandler();
	
  public static Object idcVersionInfo(Object caller)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 99634 $";
  }

	public static IBRDmsHandler getInstance() {
		return handler;
	}
	
	private IBRDmsHandler() {

	}
	
	/**
	 * A startup message reloads the whole conversion list from shared tables, while a conversions
	 * message updates a single entry. A key that matches no monitor is ignored.
	 */
	public void handleIBRDmsMetric(IdcMessage message) {
		
		// check which operation needs to be performed based on the key
		if (IBRDMSConstants.PRECONVERTED_QUEUE_MONITOR.equals(message.m_stringKey)) {
			IBRQueueStatistics.getInstance().handle(IBRDMSConstants.PRECONVERTED_QUEUE, message);
		} else if (IBRDMSConstants.POSTCONVERTED_QUEUE_MONITOR.equals(message.m_stringKey)){
			IBRQueueStatistics.getInstance().handle(IBRDMSConstants.POSTCONVERTED_QUEUE, message);
		} else if (IBRDMSConstants.JOBS_TYPE_MONITOR.equals(message.m_stringKey)) {
			IBRJobStatistics.getInstance().handleJobByType(message);
		} else if (IBRDMSConstants.JOBS_SIZE_MONITOR.equals(message.m_stringKey)) {
			IBRJobStatistics.getInstance().handleJobBySize(message);
		} else if (IBRDMSConstants.CONVERSIONS_MONITOR.equals(message.m_stringKey)){
			IBRConversionStatistics.getInstance().handleConversionList(message);
		} else if (IBRDMSConstants.IBR_STARTUP_MONITOR.equals(message.m_stringKey)){
			// start up event for IBR
			// load initial conversion table data
			IBRConversionStatistics.getInstance().loadInitialConversionList(message);
		}
	}
}
