/*
 * Lazily creates one noun with a single requests-per-second state; callers reach it through
 * getInstance and call updateTotalServiceRequests with an already computed rate, which replaces
 * the previous value.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class TotalServiceSensor {

	private static volatile TotalServiceSensor totalServiceSensor;
	private static Object singletonTotalServiceSensor = new Object();

	/**
	 * The inner null check under the lock keeps two threads that both saw null from creating two
	 * sensors.
	 */
	public static TotalServiceSensor getInstance() {
		if (totalServiceSensor == null) {
			synchronized (singletonTotalServiceSensor) {
				if (totalServiceSensor == null)
					totalServiceSensor = new TotalServiceSensor();
			}

		}
		return totalServiceSensor;
	}

	// Define a Noun
	protected Noun dmsTotalService = Noun.create("/dmsTotalService");
	protected Noun totalServiceRequests = Noun.create(dmsTotalService,"CS_ServiceRequests", "CS_ServiceRequests");

	// Define some states
	private State totalReqsPerSec = State.create(totalServiceRequests, "totalReqsPerSec",(byte) 1, "","Requests per sec");


	//
	// A private constructor.
	//
	private TotalServiceSensor() {
	}

	public void updateTotalServiceRequests(double reqsPerSec) {
		this.totalReqsPerSec.update(reqsPerSec);
	}

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
