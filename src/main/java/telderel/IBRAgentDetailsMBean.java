/*
 * Serves a table of agent names and their statuses to JMX clients as a dynamic open MBean. The
 * port constructor stores the server port, builds the row and table types, and builds the MBean
 * info once. Each read of the AgentSnapshot attribute or call of the getAgentStatusSnapshot
 * operation goes through getAgentStatusSnapshot, which calls getAgentDetails. That method creates
 * an RIDC client to localhost on first use, sends GET_AGENT_STATUS, and turns the AgentStatus
 * result set into a name-to-status map. The client, user context and initialized flag are shared
 * across calls, so only the first successful call pays for client creation.
 */
package telderel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientProvider;

/**
 *  This MBean exposes the information about the agent status.
 */
public class IBRAgentDetailsMBean implements DynamicMBean
{

    /**
     * These names serve both as the composite type's item keys and as the key array for every row,
     * so their order must match itemDescriptions, itemTypes and the value array built in
     * getAgentStatusSnapshot.
     */
    private String[] itemNames = { "agentName", "agentStatus" };

    private String[] itemDescriptions = { "Agent Name", "Agent Status" };

    /**
     * Both items are strings, matching the String values read from the result set columns.
     */
    private OpenType[] itemTypes = { SimpleType.STRING, SimpleType.STRING };

    /**
     * The row type, table type and table are set only by the port constructor, so after the no-arg
     * constructor they stay null.
     */
    private CompositeType agentRowType = null;

    /**
     * The table is indexed on agentName, so it can hold each agent name only once; a second row
     * with the same name would make TabularDataSupport.put throw.
     */
    private TabularType agentTableType = null;

    /**
     * A new table replaces this one on every snapshot, so a table already handed to a caller is
     * never changed by a later snapshot.
     */
    private TabularDataSupport agentTableData = null;

    private IdcClient m_IdcClient = null;
    private IdcContext m_UserContext = null;
    /**
     * This becomes true only after the client is stored, so a failed client creation leaves it
     * false and the next request tries again.
     */
    private boolean m_IsRidcInitialized = false;
    /**
     * The port is appended to the localhost idc URL and must be non-null before the first request.
     */
    private String m_ZendatraServerPort;
    
    /**
     * Built once by buildMBeanInfo and returned as is by getMBeanInfo; it is null after the no-arg
     * constructor.
     */
    private OpenMBeanInfoSupport info = null;

    /**
     * Default Contructor
     */
    public IBRAgentDetailsMBean()
    {
    }

    /** Cunstructor that takes the port nos as parameter    */
    public IBRAgentDetailsMBean(String zendatraServerPort) throws OpenDataException
    {
        m_ZendatraServerPort=zendatraServerPort;
        agentRowType = new CompositeType("agentSnapshot", "Agent Data", itemNames, itemDescriptions, itemTypes);

        String[] index = { "agentName" };
        // The index names the item that identifies a row; it must be one of itemNames, or the
        // TabularType constructor throws OpenDataException.
        agentTableType = new TabularType("agentDetails", "Details of Agents", agentRowType, index);

        agentTableData = new TabularDataSupport(agentTableType);

        // This must run after the types are built, because the attribute and operation info refer
        // to agentRowType and agentTableType.
        buildMBeanInfo();
    }

    /**
     * This function will retrieve the connectiondetails for the server,
     * create a RIDCclient to the server.
     */
    private void ridcInitialize()
    {
        // NB: This is just basic sample code.
        // Many RIDC implementations will have util objects
        // that manage caching binders and resultsets between
        // MBean invocations so those resources aren't constantly
        // freed and re-created.
        IdcClientManager manager = new IdcClientManager();
        IdcClient idcClient;
        try
        {
            // A null port raises a RuntimeException, which the IdcClientException handler below
            // does not catch, so it propagates to the caller and the flag stays false.
            if(m_ZendatraServerPort == null)
            {
                throw new RuntimeException("RIDC port not set");
            }

            // Register 'idc' scheme with the Zendatra RIDC provider.
            IntradocClientProvider zendatraClientProvider = new IntradocClientProvider();
            // The provider must be registered under the idc scheme before createClient, because
            // the client URL below uses that scheme.
            manager.registerProvider("idc", zendatraClientProvider);

            // Create a client
            idcClient = manager.createClient("idc://localhost:" + m_ZendatraServerPort);
            
            m_IdcClient=idcClient;
            m_IsRidcInitialized=true;
        }
        catch(IdcClientException e)
        {
        	// On failure the trace is printed, and the client field and flag are left unchanged.
        	e.printStackTrace();
        }
        // This runs whether or not client creation succeeded, so every later request is sent under
        // the same fixed sysadmin user context.
        m_UserContext = new IdcContext("sysadmin");
    }

    /**
     * This function will retrieve the list of installed agents.
     */
    public TabularData getAgentSnapshot() throws OpenDataException {
        // The cast always succeeds, because getAgentStatusSnapshot returns a TabularDataSupport.
        return (TabularData)getAgentStatusSnapshot();
    }
    
     /**
     * This function will get the status of the agents.
     */
    public synchronized Object getAgentStatusSnapshot() throws OpenDataException
    {
        HashMap<String,String> agentDetails = getAgentDetails();
        
        // Building a new table each call means agents no longer reported by the server drop out
        // instead of lingering from an earlier snapshot.
        agentTableData = new TabularDataSupport(agentTableType);
        
        Iterator<Map.Entry<String,String>> iter = agentDetails.entrySet().iterator();
        
        while(iter.hasNext()){
            Map.Entry<String,String> e = iter.next();
            String agentName = e.getKey();
            String agentState = e.getValue();
        
        
            // Values follow itemNames order, name then status; for example, the map entry a1 → s1
            // becomes the row agentName=a1, agentStatus=s1.
            Object[] agent = { agentName, agentState};
            CompositeData result = new CompositeDataSupport(agentRowType, itemNames, agent);
            // The index is agentName and the map's keys are unique, so put cannot meet a duplicate
            // key here.
            agentTableData.put(result);
        }

        // An empty map gives an empty table rather than null.
        return agentTableData;
    }
    
    /**
     * This function will Gets the status of the installed agents.
     */
    private HashMap getAgentDetails()
    {
        HashMap<String,String> agentDetails = new HashMap<String,String>();

        // The client is set up lazily on the first request, and again on later requests until
        // creation succeeds.
        if(!m_IsRidcInitialized)
            ridcInitialize();
        if(m_IdcClient == null)
            return agentDetails;
        DataBinder binder = m_IdcClient.createBinder();

        // Fill in the (minimum required) request parameters.
        binder.putLocal("IdcService", "GET_AGENT_STATUS");
        
        DataBinder serverBinder=null;
        try
        {  
             // Sends the request under the user context from ridcInitialize and waits for the
             // response.
             ServiceResponse response = m_IdcClient.sendRequest(m_UserContext,binder);
            
             serverBinder=response.getResponseAsBinder();
        }
        catch (IdcClientException e1)
        {
          e1.printStackTrace();
          return agentDetails;
        }
        
        // Get the ResultSet
        DataResultSet resultSet = serverBinder.getResultSet("AgentStatus");

        // Iterate over all rows in the result set
        try{
            // If the response has no AgentStatus result set, the NullPointerException raised here
            // is caught below and the method returns an empty map.
            for (DataObject dataObject : resultSet.getRows())
            {
                // A repeated agent name overwrites the earlier entry, so only the last status seen
                // for each name is kept.
                agentDetails.put(dataObject.get("curAgentName"), dataObject.get("curStatus"));
            }
        }
        catch(Exception e)
        {
            // Any error while reading rows is printed, and the map is returned with the rows read
            // so far.
            e.printStackTrace();
        }
        return agentDetails;
    }
    
    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // Only the exact, case-sensitive name AgentSnapshot is recognized, and each read triggers
        // a fresh server request.
        if (attributeName.equals("AgentSnapshot"))
        {
            try
            {
                return (TabularData)getAgentStatusSnapshot();
            }
            catch (OpenDataException e)
            {
                e.printStackTrace();
            }
            // This is reached only when building the table throws OpenDataException, which is
            // printed and reported as a null value.
            return null;
        }
        else
        {
            throw new AttributeNotFoundException("Cannot find " + attributeName + " attribute ");
        }
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
    {
        // Every attribute is read-only, so any set request fails.
        throw new AttributeNotFoundException("No attribute can be set in this MBean");
    }

    /**
     * Get the values of several attributes of the Dynamic MBean.
     */
    public AttributeList getAttributes(String[] attributeNames)
    {
        AttributeList resultList = new AttributeList();
        if (attributeNames.length == 0) return resultList;
        for (int i = 0; i < attributeNames.length; i++)
        {
            try
            {
                // Each name is fetched separately, so repeating AgentSnapshot in the array sends
                // one server request per occurrence.
                Object value = getAttribute(attributeNames[i]);
                resultList.add(new Attribute(attributeNames[i], value));
            }
            catch (Exception e)
            {
                // Unknown names and failures are printed and skipped, so the returned list can be
                // shorter than the requested array.
                e.printStackTrace();
            }
        }
        return (resultList);
    }

    /**
     * Sets the values of several attributes of the Dynamic MBean.
     */
    public AttributeList setAttributes(AttributeList attributes)
    {
        // The input is ignored and an empty list is returned, which tells the caller that no
        // attribute was set.
        return new AttributeList();
    }

    /**
     * Allows an operation to be invoked on the Dynamic MBean.
     */
    public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        if (operationName == null)
        {
            // A null name is rejected with a plain RuntimeException; the params and signature
            // arguments are never read.
            throw new RuntimeException("Invalid operation name");
        }
        if (operationName.equals("getAgentStatusSnapshot"))
        {
            try
            {
                return getAgentStatusSnapshot();
            }
            catch (OpenDataException e)
            {
                // Table-building failures are wrapped in MBeanException, with the cause's class
                // and message.
                throw new MBeanException(e, "invoking getAgentStatusSnapshot: " + e.getClass().getName() + "caught [" + e.getMessage() + "]");
            }
        }
        else
        {
            // Any other operation name is reported as a missing method.
            throw new ReflectionException(new NoSuchMethodException(operationName), "Cannot find the operation " + operationName);
        }
    }

    public MBeanInfo getMBeanInfo()
    {
        return info;
    }

    private void buildMBeanInfo()
    {
        OpenMBeanAttributeInfoSupport[] attributes = new OpenMBeanAttributeInfoSupport[1];
        OpenMBeanConstructorInfoSupport[] constructors = new OpenMBeanConstructorInfoSupport[1];
        OpenMBeanOperationInfoSupport[] operations = new OpenMBeanOperationInfoSupport[1];
        MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[0];

        // Declares AgentSnapshot as readable, not writable and not an is-style getter, matching
        // setAttribute's refusal.
        attributes[0] = new OpenMBeanAttributeInfoSupport("AgentSnapshot", "Table of agent data", agentTableType, true, false, false);

        constructors[0] = new OpenMBeanConstructorInfoSupport(
                "TabularDataSampleMXBean",
                "Constructs a TabularDataSampleMXBean instance.",
                new OpenMBeanParameterInfoSupport[0]);


        OpenMBeanParameterInfo[] params = new OpenMBeanParameterInfoSupport[0];
        // No parameters and INFO impact mark the operation as a read-only query; its return type
        // matches the table built in getAgentStatusSnapshot.
        operations[0] =
                new OpenMBeanOperationInfoSupport("getAgentStatusSnapshot",
                        "Get the current status of the agent",
                        params,
                        agentTableType,
                        OpenMBeanOperationInfoSupport.INFO);


        // getClass() is used so that a subclass reports its own class name.
        info = new OpenMBeanInfoSupport(getClass().getName(),
                "Agent - Open - MBean",
                attributes,
                constructors,
                operations,
                notifications);
    }

    /** @idcVersionInfo */
    public static Object idcVersionInfo(Object arg) {
        // Returns a fixed release string; the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 127311 $";
    }
}
