package norrano;

import zendatra.data.WorkspaceCallbackAdaptor;
import zendatra.data.WorkspaceCallbackStatus;
import zendatra.data.WorkspaceEventID;

import java.util.Map;
import java.util.Vector;

/**
 * Tallies workspace query timings on the current thread. canHandle accepts only END_ACTION events
 * whose threadID matches the calling thread. callback then adds each positive queryTime to a
 * running count, a sum and a list of action names, which the getters return.
 */
public class RmaWorkspaceCallbackAdaptor extends WorkspaceCallbackAdaptor
{
    long m_totalQueryTime = 0;
    long m_numberOfQueries = 0;
    Vector m_queries = new Vector();
    
    @Override
    public WorkspaceCallbackStatus callback(WorkspaceEventID eventID, Map data)
    {  
        long queryTime = 0;
        String queryName = "";
        
        if (data.containsKey("queryTime")) {
            queryName = (String) data.get("action");
            // The reported value is multiplied by 1,000,000 before summing, so a queryTime of 3
            // adds 3,000,000 to the total.
            queryTime = ((Long)data.get("queryTime")).longValue() * 1000000;
            
            // Zero or negative times are not counted, and their action names are not listed.
            if (queryTime > 0) {
                m_numberOfQueries++;
                m_totalQueryTime += queryTime;
                m_queries.add(queryName);
            }
        }
        
        return WorkspaceCallbackStatus.CONTINUE;
    }

    @Override
    public boolean canHandle(WorkspaceEventID eventID, Map data)
    {
        // Thread ids are compared as decimal strings, and a missing threadID never matches.
        String currentThreadID = Long.toString(Thread.currentThread().getId());
        String callbackThread = (String)data.get("threadID");
        
        if (  (eventID == WorkspaceEventID.END_ACTION) &&
              (currentThreadID.equals(callbackThread)) ) {
            return true;
        }
        
        return false;
    }
    
    public long getNumberOfQueries() {
        return m_numberOfQueries;
    }
    
    public long getTotalQueryTime() {
        return m_totalQueryTime;
    }
    
    public Vector getQueries() {
        return m_queries;
    }
    
    public static Object idcVersionInfo(Object localData) {
        return "releaseInfo=dev,releaseRevision=$Rev$";
   }
}
