/*
 * Holds per-service request statistics under a shared service root noun; each instance is created
 * for one service name, and addServiceRequests overwrites all five states at once with the name,
 * elapsed time, request count, error count and average latency.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class ServiceSensor {

    protected Noun dmsService = Noun.create("/dmsService");
    protected Noun serviceRequests;

    // Define some states
    private State serviceName;
    private State elapseTime;
    private State numRequests;
    private State numErrors;
    private State reqLatency;

    //
    // Creates the noun and the states for the given service.
    //
    ServiceSensor(String servicesName) {
        // The service name passed in becomes the child noun name, so separate services appear as
        // separate entries.
        serviceRequests = Noun.create(dmsService, servicesName, "CS_ContentServerServiceRequests");
        serviceName = State.create(serviceRequests, "serviceName", (byte) 5, "", "Name of the service");
        elapseTime = State.create(serviceRequests, "elapseTime", (byte) 1, "", "Elapse time of the service");
        numRequests = State.create(serviceRequests, "numRequests", (byte) 3, "", "No. of requests of the service");
        numErrors = State.create(serviceRequests, "numErrors", (byte) 3, "", "Error count of the service");
        reqLatency = State.create(serviceRequests, "requestLatency", (byte) 1, "", "Avg latency(secs) of the service");
    }

    /**
     * Values replace rather than accumulate; the caller supplies totals and an already computed
     * average latency, in seconds per the state's description.
     */
    public void addServiceRequests(String serName,double elapTime, int reqs, int errorCount, double latency) {
        serviceName.update(serName);
        elapseTime.update(elapTime);
        numRequests.update(reqs);
        numErrors.update(errorCount);
        reqLatency.update(latency);
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
