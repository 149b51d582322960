/*
 * Polls localization figures on its own thread and pushes them to LocalizationSensor. After start,
 * run waits one delay and looks up the SystemDatabase workspace. It then calls getInfo once per
 * delay until the workspace is missing or the server stops. getInfo gathers string counts and
 * times a batch of string lookups. It writes the results into a private DataBinder and sends them
 * to the sensor.
 */
package norsator;

import zendatra.common.IdcLocalizationStrings;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.ResourceContainer;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

/**
 * The only way to get this Thread to start is to call the method start() but the object must be instantiated first.
 */
public class LocalizationQuery extends ServiceHandler implements Runnable {
    
    /**
     * Delay in milliseconds, used both before the first poll and between polls.
     */
    int timeDelay = 60000;
    Workspace workSpace = null; 
    int numConnections = 0;
    /**
     * Scratch binder that carries values within getInfo. The final sensor updates read their
     * values back from it.
     */
    DataBinder LQ_binder = new DataBinder();    
    
    /**
     * Has a variable that is set per object(argument) constructed. It is used to pass through
     *   '# active database connections' if specified.
     * 
     * @param numCons
     */
    LocalizationQuery(int numCons) {
    	numConnections = numCons;
    }
        
    /**
     * 'Start' method has to be called for each object creation. Each object has its own thread. 
     * 
     */
    public void start() {
        String idcName = SharedObjects.getEnvironmentValue( "IDC_Name" );
        // The thread name includes the IDC_Name environment value so each server's monitor thread
        // can be told apart.
        Thread t = new Thread( this, "LocalizationMonitor " + idcName );
        t.start();
    }
    
    public void run() {
        boolean done = false;
        
        // The first poll is delayed one full interval after start.
        SystemUtils.sleep( timeDelay );

		Provider provider = Providers.getProvider( "SystemDatabase" );
		if( provider != null ) {
			// The workspace only decides whether polling continues; getInfo does not use it.
			workSpace = (Workspace)provider.getProvider();
		}        

        while( ! done ) {
        	// A missing provider leaves the workspace null, so the thread ends without polling.
        	if( workSpace == null || SystemUtils.m_isServerStopped ) {
        		break;
        	}
        	else {
        		getInfo();
        		SystemUtils.sleep( timeDelay );
        	}
        }
    }

	public void getInfo() 
	{
		try
		{
        // Number of strings held in the resource container
        ResourceContainer rc = SharedObjects.getResources();
        // Falls back to 0 when the container has no string map.
        int size = (rc.m_stringObjMap != null) ? rc.m_stringObjMap.size() : 0;
    	LQ_binder.putLocal("lcResourceContainerStringsSize", "" + size );

        LQ_binder.putLocal("lcStringCount", "" + size );

        IdcLocalizationStrings stringData = LocaleResources.m_stringData;
        // If an indexed string store exists, the key count comes from its first map; otherwise it
        // falls back to the container's string count.
        if ( stringData != null)
        {
        	LQ_binder.putLocal("lcUsingStringIndex","true");
            LQ_binder.putLocal("lcStringKeyCount", "" + stringData.m_stringMap[ 0 ].size() );
			LocalizationSensor.getInstance().updateUsingStringIndex("true");
			LocalizationSensor.getInstance().updateStringKeyCount(stringData.m_stringMap[ 0 ].size() );
        }
        else
        {
            LQ_binder.putLocal("lcStringKeyCount", "" + size );
        	LQ_binder.putLocal("lcUsingStringIndex","false");
			LocalizationSensor.getInstance().updateStringKeyCount(size);
			LocalizationSensor.getInstance().updateUsingStringIndex("false");	        
        }
        
        // Time a number of lookups over a fixed set of keys to determine the lookups/second.
        String[] testKeys = {"wwStringsArgSkipped", "syLanguageName_de", 
            "syLocaleName_Suomi", "csComponentHasOldProvidedFeatures", 
            "csComponentUnableToSetDefaultStatus", "wwSpecifyType", 
            "wwSpecifyRevision", "apAbsoluteURL", "apIndexerValueNotAvailable", 
            "wwXuiCustomTemplate", "apTitleNextStep", "apTitleRestartWorkflow"};

        // Reads the iteration count from the environment (default 1000); a local value in the
        // binder overrides it.
        int testCount = SharedObjects.getEnvironmentInt("LocalizationTestIterations", 1000);  // Default 1000 iterations
        testCount = DataBinderUtils.getLocalInteger(LQ_binder, "LocalizationTestIterations", testCount);
        IntervalData timer = new IntervalData();
        timer.start();
        int length = testKeys.length;
        for (int i = 0; i < testCount; i++)
        {
            // i % length cycles through the 12 keys. With 1000 iterations, each key is looked up
            // about 83 times.
            LocaleResources.getString(testKeys[i%length], m_service);
        }
        timer.stop();
        // The interval is divided by 1,000,000 to get milliseconds, which treats it as
        // nanoseconds.
        String testRunTime = Long.toString(timer.getInterval()/1000000) + " ms";
        LQ_binder.putLocal("lcTestRunTime", testRunTime );
        // Lookups per second are rounded. For example, 1000 lookups in 2,000,000 ns gives 1000 ×
        // 1e9 / 2e6 = 500000. A zero interval gives infinity, and the int cast turns that into
        // Integer.MAX_VALUE.
        LQ_binder.putLocal("lcTestIterationsPerSecond", "" + (int)(testCount * 1000. * 1000000. / timer.getInterval() + 0.5) );
        
        // Update sensor values
        LocalizationSensor.getInstance().updateStringKeyCount( Integer.parseInt(LQ_binder.getLocal("lcStringKeyCount") ) );
        LocalizationSensor.getInstance().updateUsingStringIndex( LQ_binder.getLocal("lcUsingStringIndex") );
        LocalizationSensor.getInstance().updateTestRunTime( testRunTime );
        LocalizationSensor.getInstance().updateTestLookupsPerSecond( Integer.parseInt( LQ_binder.getLocal("lcTestIterationsPerSecond") ) );
		}
		catch (NullPointerException npe){
			npe.printStackTrace();
		}
	}


    public static Object idcVersionInfo(Object ignore) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
