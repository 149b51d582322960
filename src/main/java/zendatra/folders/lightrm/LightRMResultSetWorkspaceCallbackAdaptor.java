/*
 * Adds extra parameters to the data map of result-set creation events raised on a single thread.
 * Callers register parameters with addCallbackParam. When canHandle accepts a CREATE_RESULTSET
 * event whose threadID entry matches the current thread's id, callback copies all registered
 * parameters into the event data. Every method ignores all other event types.
 */
package zendatra.folders.lightrm;

import zendatra.data.WorkspaceCallbackAdaptor;
import zendatra.data.WorkspaceCallbackStatus;
import zendatra.data.WorkspaceEventID;

import java.util.HashMap;
import java.util.Map;

public class LightRMResultSetWorkspaceCallbackAdaptor extends WorkspaceCallbackAdaptor
{
        
        /**
         * Holds only CREATE_RESULTSET parameters; entries stay in place across events until they
         * are removed or cleared.
         */
        HashMap       m_createResultsetParams          = new HashMap();
        
        public WorkspaceCallbackStatus callback(WorkspaceEventID ec, java.util.Map data)
        {
            // putAll overwrites any entry in the event data that has the same key.
            if (ec == WorkspaceEventID.CREATE_RESULTSET)
            {
                //add parameters to resultset parameters
                data.putAll(m_createResultsetParams);
            }
            
            // CONTINUE is returned for every event, so handling goes on after this callback.
            return WorkspaceCallbackStatus.CONTINUE;
            
        }

        @Override
        public boolean canHandle(WorkspaceEventID ec, java.util.Map data)
        {
            // Thread IDs are compared as decimal strings; an event without a threadID entry never
            // matches.
            String currentThreadID = Long.toString(Thread.currentThread().getId());
            String callbackThread = (String)data.get("threadID");
            if (ec == WorkspaceEventID.CREATE_RESULTSET && currentThreadID.equals(callbackThread)) 
            {
                return true;
            }
            return false;
        }
        
        /**
         * Parameters registered for any other event type are dropped without notice.
         */
        public void addCallbackParam(WorkspaceEventID callbackEventID, Object id, Object value)
        {
            if (callbackEventID == WorkspaceEventID.CREATE_RESULTSET)
            {
                m_createResultsetParams.put(id, value);
            }
        }

        public void addCallbackParam(WorkspaceEventID callbackEventID, Map data)
        {
            if (callbackEventID == WorkspaceEventID.CREATE_RESULTSET)
            {
                m_createResultsetParams.putAll(data);
            }
        }
       
        public void removeCallbackParam(WorkspaceEventID callbackEventID, Object id)
        {
            if (callbackEventID == WorkspaceEventID.CREATE_RESULTSET)
            {
                m_createResultsetParams.remove(id);
            }
        }

        public void clearCallbackParams(WorkspaceEventID callbackEventID)
        {
            if (callbackEventID == WorkspaceEventID.CREATE_RESULTSET)
            {
                m_createResultsetParams.clear();
            }
        }

    /**
     * Returns a fixed release string built from the revision keyword.
     */
    public static Object idcVersionInfo( Object o )
    {
        String rev = "$Rev: 116923 $";
        return "releaseInfo=dev,releaseRevision=" + rev;
    }
}
