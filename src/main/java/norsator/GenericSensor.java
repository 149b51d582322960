/*
 * A lazily created singleton that holds five numeric DMS states under /dmsGeneric/CS_Connections:
 * threads, active database connections, read actions, write actions and audit messages. The report
 * handler calls one update method per incoming monitor message. Each method passes its count
 * straight to the matching state.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class GenericSensor {
	
    private static volatile GenericSensor dmsSensor = null;
    private static Object singletonSensor = new Object();
    
	/**
	 * These nouns and states are built when the single instance is constructed, so the first
	 * getInstance call registers them.
	 */
	protected Noun dmsGeneric = Noun.create("/dmsGeneric/");
	protected Noun genConnections = Noun.create(dmsGeneric, "CS_Connections", "CS_Connections");
	
	private State activeThreads = State.create(genConnections, "activeThreads", (byte) 3, "", "Total number of active threads");
	private State activeDatabaseConnections = State.create(genConnections, "activeDatabaseConnections", (byte) 3, "", "Total number of active database connections");
	private State readActions = State.create(genConnections, "readActions", (byte) 3, "", "Total number of Database Read actions");
	private State writeActions = State.create(genConnections, "writeActions", (byte) 3, "", "Total number of Database Write Actions");
    private State auditMessages = State.create(genConnections, "auditMessages", (byte) 3, "", "Total Number of Audit Messages");
	
    /**
     * If instance is not available, then get a new instance of GenericSensor. Creation happens inside a
     * synchronized block so that only one instance is created when several threads ask at once.
     * 
     * @return dmsSensor - singleton implementation of this class.
     */
	public static GenericSensor getInstance() {
	
		// The unsynchronized outer check skips the lock once the instance exists. The inner check
		// stops a second construction by a thread that waited on the lock.
		if( dmsSensor == null ) {
			synchronized( singletonSensor ) {
				if( dmsSensor == null ) {
					dmsSensor = new GenericSensor();
				}
			}
		}
		
		return dmsSensor;
	}
	
	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private GenericSensor() {}
	
	/** 
     *  updates the number of active threads.
	 * 
	 * @param count
	 */

	public void updateNumOfThreads( int count ) {
		// Sets the state to the count as given; no running total is kept here.
		activeThreads.update(count);
	}
	
	/**  
     * updates the number of active database connections.
	 * 
	 * @param count
	 */

	public void updateActiveDBConnections( int count ) {
		activeDatabaseConnections.update(count);
	}
	
	/**
     * updates the number of read actions.
	 * 
	 * @param count
	 */

	public void updateReadActions( int count ) {
		readActions.update(count);
	}
	
	/**
     * updates the number of write actions. 
	 * 
	 * @param count
	 */

	public void updateWriteActions( int count ) {
		writeActions.update(count);
	}
	
	/**
	 * updates the number of Audit Messages. 
	 * 
	 * @param count
	 */
    
    public void updateAuditMessages( int count ) {
	    auditMessages.update(count);
	}

    public static Object idcVersionInfo(Object ignore) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
