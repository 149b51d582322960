/*
 * Routes each report message whose key starts with "csMonitor" to one DMS sensor update, and hands
 * keys starting with "ibr" to IBRDmsHandler. Nothing happens unless the process is hosted in an
 * application server. Most branches parse a number from the first message argument and pass it to
 * a singleton sensor. Two branches start polling threads. Per-service request data is handled in
 * passes: a pass begins when the iteration argument is zero. At that point every service sensor
 * written in the previous pass is zeroed, and an ALL_SERVICES sensor is written from the totals
 * cached by the last csMonitorTotalRequests message.
 */
package norsator;

import norsator.ibr.IBRDmsHandler;

import zendatra.common.EnvUtils;
import zendatra.common.Report;
import zendatra.common.ReportHandler;
import zendatra.util.IdcMessage;

import java.util.Date;
import java.util.Map;
import java.util.Vector;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.Sensor;
import oracle.dms.instrument.State;

/**
 * Handles report messages and forwards the monitoring values they carry to the DMS sensors.
 */
public class DmsReportHandler implements ReportHandler 
{
	/**
	 * Set to a new ServiceSensor for every service request message and never read back in this
	 * class.
	 */
	ServiceSensor serviceSensor;
	/**
	 * Static, so it is shared by every handler instance. The uptime branch measures from this
	 * value, which init sets; before init runs it is 0.
	 */
	private static long m_start;
	private static final String NORSATOR_SECTION_TRACE_IDENTIFIER = "norsator";
    BufferPoolSensor bufferPoolSensor;
	
	/**
	 * Holds the last value sent by csMonitorDefaultDbConnections, or 0 if none has arrived. It is
	 * copied into each query when csMonitorStartQuery runs, so it must be reported before that
	 * message to have any effect.
	 */
	int defaultConnections = 0;
	/**
	 * Cached by csMonitorTotalRequests together with totalErrors and avgLatency, and written into
	 * the ALL_SERVICES sensor at the start of the next service pass.
	 */
	int totalRequests = 0;
	int totalErrors = 0;
	double avgLatency = 0.0;
	
	// used to reset all sensor for the next iteration
	Vector<String> lastUpdatedServiceList = new Vector<String>();
    
	@SuppressWarnings("unchecked")
    public void init(Map ignore) 
	{
        // Marks the point from which csMonitorUpdateUPTime counts.
        m_start = System.currentTimeMillis();
    }
    
    @SuppressWarnings("unchecked")
    public void message(String ignore1, String section, int ignore2, IdcMessage m,
            byte[] ignore3, int ignore4, int ignore5, Throwable ignore6, Date ignore7) 
	{
        boolean b = EnvUtils.isHostedInAppServer();

        // Messages are only processed when hosted in an application server.
        if( b )
        { 
			// A null message or null key is skipped. Numeric arguments go through parseInt or
			// parseDouble without a catch, so a malformed value throws NumberFormatException out
			// of this method, and a short m_args array throws an index exception.
			if( m != null && m.m_stringKey != null && m.m_stringKey.startsWith("csMonitor") )
		    {
		    	// A new thread is started every time this key arrives, so repeated messages run
		    	// several threads side by side.
		    	if( m.m_stringKey.equals("csMonitorStartThread") ){
		    		ThreadCount threadCount = new ThreadCount();
		    		threadCount.start();
		    	}
		    	else if( m.m_stringKey.equals("csMonitorStartQuery") ){
					// All six queries get the same connection count and each starts its own
					// thread.
					WorkflowQuery wfQuery = new WorkflowQuery(defaultConnections);
					MemoryQuery memQuery = new MemoryQuery(defaultConnections);
					CacheQuery cQuery = new CacheQuery(defaultConnections);
					LocalizationQuery lQuery = new LocalizationQuery(defaultConnections);
					BufferPoolIdcQuery bQuery = new BufferPoolIdcQuery(defaultConnections);
					ConfigEntryQuery ceQuery = new ConfigEntryQuery(defaultConnections);

					wfQuery.start();
					memQuery.start();
					cQuery.start();
					lQuery.start();
					bQuery.start();
					ceQuery.start();
		    	}
		    	else if( m.m_stringKey.equals("csMonitorThreadCount") ){
		    		int threadCount = Integer.parseInt( m.m_args[0].toString() );
		    		GenericSensor.getInstance().updateNumOfThreads(threadCount);
		    	}
				else if( m.m_stringKey.equals("csMonitorDefaultDbConnections") ) {
					defaultConnections = Integer.parseInt( m.m_args[0].toString() );
				}
				else if( m.m_stringKey.equals("csMonitorActiveDbConnections") ) {
					int activeConnections = Integer.parseInt( m.m_args[0].toString() );
					GenericSensor.getInstance().updateActiveDBConnections(activeConnections);
				}else if( m.m_stringKey.equals("csMonitorUpdateDoneState") ) {
					int doneCount = Integer.parseInt( m.m_args[0].toString() );
					QueueSensor.getInstance().updateDoneCount(doneCount);
				}else if( m.m_stringKey.equals("csMonitorUpdateGenWWWState") ) {
					int genWWWCount = Integer.parseInt( m.m_args[0].toString() );
					QueueSensor.getInstance().updateGenWWWCount(genWWWCount);
				}								
				else if( m.m_stringKey.equals("csMonitorUpdateUPTime") ) {
					// Splits the elapsed time into hours, minutes and seconds. For example,
					// 3,725,400 ms gives 3725 s, which becomes 62 min 5 s and then 1 h 2 min,
					// shown as "01 H : 02 Min : 05 Sec".
					long milliseconds = (System.currentTimeMillis() - m_start);
					long seconds = (milliseconds / 1000); 
					milliseconds = milliseconds % 1000; 
					long minutes = (seconds / 60);
					seconds = (seconds % 60); 
					long hours = (minutes / 60);
					minutes = (minutes % 60);
					
					// Pads each part to at least two digits. Hours are not capped, so 100 or more
					// hours print all their digits.
					String secondsStr = ((seconds < 10) ? "0" : "") + seconds; 
					String minutesStr = ((minutes < 10) ? "0" : "") + minutes; 
					String hoursStr = ((hours < 10) ? "0" : "") + hours; 
					
					String uptime = new String( hoursStr + " H : " + minutesStr + " Min : " + secondsStr + " Sec" );
					
					UptimeSensor.getInstance().updateUpTimeCount(uptime);  
				}
				else if( m.m_stringKey.equals("csMonitorSearchCachedQueries") ) { 
					int cachedQueries = Integer.parseInt( m.m_args[0].toString() );
					SearchCacheSensor.getInstance().updateCachedResultRowCount(cachedQueries);
				}
				else if( m.m_stringKey.equals("csMonitorSearchMissCount") ) {
					int missCount = Integer.parseInt( m.m_args[0].toString() );
					SearchCacheSensor.getInstance().updateMissCount(missCount);
				}
				else if( m.m_stringKey.equals("csMonitorSearchHitCount") ) {
					int hitCount = Integer.parseInt( m.m_args[0].toString() );
					SearchCacheSensor.getInstance().updateHitCount(hitCount);
                }
                
                // Stores the overall totals used for the 'ALL_SERVICES' sensor and
                // updates the requests per second.
				else if( m.m_stringKey.equals("csMonitorTotalRequests") ) 
				{
					double reqsPerSec = 0.0;
					
					// Arguments arrive in a fixed order: total requests, total errors, requests
					// per second, average latency. Only the rate goes to a sensor now; the other
					// three wait for the next service pass.
					totalRequests = Integer.parseInt( m.m_args[0].toString() );
					totalErrors = Integer.parseInt( m.m_args[1].toString() );
					reqsPerSec = Double.parseDouble( m.m_args[2].toString() );
					avgLatency = Double.parseDouble( m.m_args[3].toString() );

					TotalServiceSensor.getInstance().updateTotalServiceRequests(reqsPerSec);
				}
				// This updates the actual service data. A unique sensor is created based on the service
                // name.
                //     - overallIteration
                //     - serviceName
                //     - elapseTime
                //     - numRequests
                //     - numErrors
                //     - latency
				else if( m.m_stringKey.equals("csMonitorServiceRequest") ) {
					String allServices;
					// The iteration index of this service within its pass. Zero opens a new pass.
					int i = Integer.parseInt( m.m_args[0].toString() );
    				String serviceName = m.m_args[1].toString();
					double elapseTime = Double.parseDouble( m.m_args[2].toString() );
    				int numRequests = Integer.parseInt( m.m_args[3].toString() );
    				int errorCount = Integer.parseInt( m.m_args[4].toString() );
    				double latency = Double.parseDouble( m.m_args[5].toString() );


    				// Zeroes every service noun recorded during the previous pass, then starts an
    				// empty list. Services missing from the new pass therefore read 0 rather than
    				// keeping stale values.
    				if (i == 0) {
	      				Noun noun1 = Noun.get("/dmsService");
	      				for(String service:lastUpdatedServiceList) {
	      					resetSensor(noun1.getChild(service));
	      				}
	      				lastUpdatedServiceList = new Vector<String>();
    				}
    				
    				// The service name "0" means the pass has no services. Returning here, after
    				// the reset, leaves every sensor at zero.
    				if(serviceName.equals("0")) {
    					return;
    				}
				
    				
    				/*** For 'All Services' sensor only ***/
    				if( i == 0 ) {
						allServices ="ALL_SERVICES";
						
						serviceSensor = new ServiceSensor(allServices);
						serviceSensor.addServiceRequests(allServices, 0, totalRequests, totalErrors, avgLatency);
						Report.trace(NORSATOR_SECTION_TRACE_IDENTIFIER, "lastupdatedservice list add: ALL_SERVICES", null);
	      				lastUpdatedServiceList.add("ALL_SERVICES");
    				}

    				// Each message gets a sensor named after its service. Recording the name lets
    				// the next pass zero it.
    				serviceSensor = new ServiceSensor(serviceName);
					serviceSensor.addServiceRequests(serviceName, elapseTime, numRequests, errorCount, latency);
					Report.trace(NORSATOR_SECTION_TRACE_IDENTIFIER, "lastupdatedservice list add: " + serviceName, null);
	      			lastUpdatedServiceList.add(serviceName);
				}
				else if( m.m_stringKey.equals("csMonitorReadActions") ) {
					int readActions = Integer.parseInt( m.m_args[0].toString() );
					GenericSensor.getInstance().updateReadActions(readActions);
				}
				else if( m.m_stringKey.equals("csMonitorWriteActions") ) {
					int writeActions = Integer.parseInt( m.m_args[0].toString() );
					GenericSensor.getInstance().updateWriteActions(writeActions);
				}
				else if( m.m_stringKey.equals("csMonitorAuditMessages") ) {
					int auditMessages = Integer.parseInt( m.m_args[0].toString() );
					GenericSensor.getInstance().updateAuditMessages(auditMessages);
				}
				else if( m.m_stringKey.equals("csMonitorSchemaCacheObjectCount") ) {
					int numberOfItems = Integer.parseInt( m.m_args[0].toString() );
					SchemaCacheSensor.getInstance().updateNumberOfItems(numberOfItems);
				}
				else if( m.m_stringKey.equals("csMonitorSchemaCacheSize") ) {
					String size = m.m_args[0].toString();
					SchemaCacheSensor.getInstance().updateCacheSize(size);
				}
				else if( m.m_stringKey.equals("csMonitorSchemaCacheAmountUsed") ) {
					String amountUsed = m.m_args[0].toString();
					SchemaCacheSensor.getInstance().updateAmountUsed(amountUsed);
				}
				else if( m.m_stringKey.equals("csMonitorBufferPool") ) {
					// All six buffer pool values are passed on as strings without parsing, in
					// argument order starting with the pool name.
					String poolName = m.m_args[0].toString();
					String bufferMemory = m.m_args[1].toString();
					String totalMemory = m.m_args[2].toString();
					String totalBuffers = m.m_args[3].toString();
					String reusedBuffers = m.m_args[4].toString();
					String outstandingBuffers = m.m_args[5].toString();
					
					bufferPoolSensor = new BufferPoolSensor(poolName);
					bufferPoolSensor.addPool(poolName, bufferMemory, totalMemory, totalBuffers, reusedBuffers, outstandingBuffers);					
				}
				else if( m.m_stringKey.equals("csMonitorUpdateWorkflowDocuments") ){		    	
					int docsInWf = Integer.parseInt( m.m_args[0].toString() );
					WorkflowSensor.getInstance().updateDocumentsInWorkflow(docsInWf);			
			    }else if( m.m_stringKey.equals("csMonitorUpdateItemsTempLoad") ){	
					int itemstl = Integer.parseInt( m.m_args[0].toString() );
					CacheSensor.getInstance().updateItemsTempLoad(itemstl);			
			    }else if( m.m_stringKey.equals("csMonitorUpdateTempItemsConsuming") ){	
					// Parsed as long, unlike the other counts, so values beyond the int range are
					// accepted.
					Long tic = Long.parseLong( m.m_args[0].toString() );
					CacheSensor.getInstance().updateTempItemsConsuming(tic);			
			    }
			}else if( m != null && m.m_stringKey != null && m.m_stringKey.startsWith("ibr") )
			{
				// updates ibr specific dms metrics 
				IBRDmsHandler.getInstance().handleIBRDmsMetric(m);
			}
		}
    }
    
    /**
     * Zeroes every sensor under the given service noun.
     */
    private void resetSensor(Noun service) {
		Report.trace(NORSATOR_SECTION_TRACE_IDENTIFIER, "Resetting service" + service.getName(), null);
		Sensor[] sensors = service.getSensors();
		for(int i=0; i < sensors.length; i++) {
			// The serviceName sensor is left as it is so the noun keeps its label. Every other
			// sensor is cast to State, so any sensor of another type would throw
			// ClassCastException.
			if (!sensors[i].getName().equals("serviceName")) {
				State stateSensor = (State)sensors[i];
				stateSensor.update(0);
			}
		}
    }
    
  	/**
  	 * Accepts every section, and message does not look at the section argument either.
  	 */
  	public boolean isActiveSection(String section) 
	{
        return true;
    }
    
    /**
     * Returns a fixed release-info string and ignores its argument.
     */
    public static Object idcVersionInfo(Object ignore) {
        return "releaseInfo=dev,releaseRevision=$Rev: 104958 $";
    }
}
