/*
 * Samples JVM memory and processor figures on its own thread and pushes them to MemorySensor.
 * start names and launches the thread. run waits one delay and checks the SystemDatabase
 * workspace, then calls getInfo once per delay until the workspace is missing or the server stops.
 */
package norsator;

import zendatra.common.SystemUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.SharedObjects;

/**
 * The only way to get this Thread to start is to call the method start(); the object must be instantiated first.
 */
public class MemoryQuery implements Runnable {
    
    /**
     * Delay in milliseconds, used both before the first sample and between samples.
     */
    int timeDelay = 15000;
    Workspace workSpace = null; 
    int numConnections = 0;
    
    /**
     * Has a variable that is set per object(argument) constructed. It is used to pass through
     *   '# active database connections' if specified.
     * 
     * @param numCons
     */
    MemoryQuery(int numCons) {
    	numConnections = numCons;
    }
        
    /**
     * 'Start' method has to be called for each object creation. Each object has its own thread. 
     * 
     */
    public void start() {
        String idcName = SharedObjects.getEnvironmentValue( "IDC_Name" );
        Thread t = new Thread( this, "MemoryMonitor " + idcName );
        t.start();
    }
    
    public void run() {
        boolean done = false;
        
        SystemUtils.sleep( timeDelay );

		Provider provider = Providers.getProvider( "SystemDatabase" );
		if( provider != null ) {
			// Used only to decide whether sampling continues.
			workSpace = (Workspace)provider.getProvider();
		}        

        while( ! done ) {
        	// Without a system database provider, the thread ends before taking any sample.
        	if( workSpace == null || SystemUtils.m_isServerStopped ) {
        		break;
        	}
        	else {
        		getInfo();
        		SystemUtils.sleep( timeDelay );
        	}
        }
    }
    
    public void getInfo() {
		long totalMemory = 0;
		long freeMemory = 0;
		long maximumMemory = 0;
		int availableProcessors = 0;
		
		// Values come from the running JVM. Memory figures are in bytes, and maxMemory returns
		// Long.MAX_VALUE when there is no limit.
		Runtime r = Runtime.getRuntime();
		totalMemory = r.totalMemory();
		freeMemory = r.freeMemory();
		maximumMemory = r.maxMemory();
		availableProcessors = r.availableProcessors();

		// Each figure goes to its own state and replaces the previous sample.
		MemorySensor.getInstance().updateTotalMemory( totalMemory );
		MemorySensor.getInstance().updateFreeMemory( freeMemory );
		MemorySensor.getInstance().updateMaximumMemory( maximumMemory  );
		MemorySensor.getInstance().updateAvailableProcessors( availableProcessors );
    }

    public static Object idcVersionInfo(Object ignore) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
