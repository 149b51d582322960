/*
 * Reports the names of the server's enabled components to JMX clients as a dynamic open MBean. The
 * port constructor stores the server port and builds the types and MBean info. Both the
 * ActiveComponents attribute and the ActiveComponents operation call getActiveComponents. That
 * method creates an RIDC client to localhost on first use, sends CONFIG_INFO, and collects the
 * name column of the EnabledComponents result set into a list. The list itself is returned rather
 * than tabular data, so the row and table types only describe the bean.
 */
package telderel;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.ReflectionException;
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
 * This MBean is for fetching information about the active components in the Server
 * This bean uses the Zendatra client API to communicate to the Server
 */
public class IBRComponentDetailsMBean implements DynamicMBean
{

    /**
     * The client and context are created by ridcInitialize and reused by every later request.
     */
    private IdcClient m_IdcClient = null;
    
    private IdcContext m_UserContext = null;

    /**
     * Set only after the client is stored, so a failed creation is retried on the next request.
     */
    private boolean m_IsRidcInitialized = false;

    /**
     * The port is appended to the localhost idc URL; a null value makes ridcInitialize throw.
     */
    private String m_ZendatraServerPort;

    /**
     * Item names match itemDescriptions and itemTypes by position; the composite type needs all
     * three arrays to be the same length.
     */
    private String[] itemNames = {"name", "status"};

    private String[] itemDescriptions = {"Comp Name", "Comp Status"};

    private OpenType[] itemTypes = {SimpleType.STRING, SimpleType.STRING};

    private CompositeType rowType = null;

    private TabularType tableType = null;

    private TabularDataSupport tableData = null;
    
    /**
     * Built once in the port constructor; it stays null after the no-arg constructor.
     */
    private OpenMBeanInfoSupport info = null;

    public IBRComponentDetailsMBean()
    {

    }

    public IBRComponentDetailsMBean(String zendatraServerPort) throws OpenDataException
    {
        m_ZendatraServerPort = zendatraServerPort;
        rowType = new CompositeType("ActiveComponents", "Comp Data", itemNames, itemDescriptions, itemTypes);
        String[] index = {"name"};
        // Rows are identified by the name item, which must be one of itemNames.
        tableType = new TabularType("compDetails", "Details of Components",rowType, index);
        tableData = new TabularDataSupport(tableType);
        // This must follow the type setup, because the MBean info refers to rowType and tableType.
        buildMBeanInfo();
    }
    
    /**
     * This function will retrieve the connection details for the server,
     * create a RIDC client (subsequently) to the server.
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
            // The RuntimeException for a missing port is not an IdcClientException, so it leaves
            // this method and the flag stays false.
            if (m_ZendatraServerPort == null)
            {
                throw new RuntimeException("RIDC port not set");
            }

            // Register 'idc' scheme with the Zendatra RIDC provider.
            IntradocClientProvider zendatraClientProvider = new IntradocClientProvider();
            // Registering the idc scheme must come before createClient, whose URL uses that
            // scheme.
            manager.registerProvider("idc", zendatraClientProvider);

            // Create a client
            idcClient = manager.createClient("idc://localhost:" + m_ZendatraServerPort);

            m_IdcClient = idcClient;
            m_IsRidcInitialized = true;
        }
        catch (IdcClientException e)
        {
            // On failure the client and flag stay as they were, and the cause is passed on.
            throw new RuntimeException("RIDC client not created", e);
        }
        // Created once the client is, so all requests go out under the same fixed sysadmin
        // context.
        m_UserContext = new IdcContext("sysadmin");
    }

    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // Only the exact name ActiveComponents is recognized, and every read sends a new request
        // to the server.
        if (attributeName.equals("ActiveComponents"))
        {
            try
            {
                return getActiveComponents();
            } catch (Exception e)
            {
                // Any exception, including the RuntimeException for a missing port, is printed,
                // and the attribute value becomes null.
                e.printStackTrace();
            }
            return null;
        }
        else
        {
            throw new AttributeNotFoundException("Cannot find " + attributeName + " attribute ");
        }
    }

    /**
     * This method will get all the enabled Components.
     */
    public List<String> getActiveComponents()
    {
        List<String> componentList = new ArrayList<String>();
        // The client is set up lazily on first use, and again on later calls until creation
        // succeeds.
        if (!m_IsRidcInitialized)
        {
            ridcInitialize();
        }
        DataBinder binder = m_IdcClient.createBinder();

        // Fill in the (minimum required) request parameters.
        binder.putLocal("IdcService", "CONFIG_INFO");

        DataBinder serverBinder = null;
        try
        {
            // Sends CONFIG_INFO under the shared user context and waits for the reply.
            ServiceResponse response = m_IdcClient.sendRequest(m_UserContext, binder);
            serverBinder = response.getResponseAsBinder();
        } catch (IdcClientException e1)
        {
            throw new RuntimeException("CONFIG_INFO request failed", e1);
        }

        // Get the ResultSet
        DataResultSet resultSet = serverBinder.getResultSet("EnabledComponents");

        // Iterate over all rows in the result set
        try
        {
            // If the reply has no EnabledComponents result set, the NullPointerException here is
            // caught below and an empty list is returned.
            for (DataObject dataObject : resultSet.getRows())
            {
                // Rows are added in result-set order, and a repeated name appears twice, since a
                // list keeps duplicates.
                componentList.add(dataObject.get("name"));
            }

        } catch (Exception e)
        {
            // A failure while reading rows is printed, and the names gathered so far are returned.
            e.printStackTrace();
        }

        return componentList;
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
    {
        // All attributes are read-only.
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
                // Each name is looked up separately, so a repeated ActiveComponents sends one
                // request per occurrence.
                Object value = getAttribute(attributeNames[i]);
                resultList.add(new Attribute(attributeNames[i], value));
            } catch (Exception e)
            {
                // Unknown names are printed and skipped, so the result can be shorter than the
                // request.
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
        // The input is ignored; the empty list reports that nothing was set.
        return new AttributeList();
    }

    /**
     * Allows an operation to be invoked on the Dynamic MBean.
     */
    public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        if (operationName == null)
        {
            throw new RuntimeException("Invalid operation name");
        }
        // The operation is matched by the name ActiveComponents or getActiveComponents; params
        // and signature are not read.
        if (operationName.equals("ActiveComponents") || operationName.equals("getActiveComponents"))
        {
            try
            {
                return getActiveComponents();
            } catch (Exception e)
            {
                // Unlike in getAttribute, failures here, including a missing port, reach the
                // caller wrapped in MBeanException.
                throw new MBeanException(e, "invoking ActiveComponents: " + e.getClass().getName() + "caught [" + e.getMessage() + "]");
            }
        }
        else
        {
            // Other names are reported as a missing method.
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

        // Readable, not writable and not an is-style getter.
        attributes[0] = new OpenMBeanAttributeInfoSupport("ActiveComponents", "ActiveComponents data", rowType, true, false, false);

        constructors[0] = new OpenMBeanConstructorInfoSupport(
                "TabularDataSampleMXBean",
                "Constructs a TabularDataSampleMXBean instance.",
                new OpenMBeanParameterInfoSupport[0]);


        OpenMBeanParameterInfo[] params = new OpenMBeanParameterInfoSupport[0];
        // Declared with no parameters and INFO impact, which marks a read-only query.
        operations[0] =
                new OpenMBeanOperationInfoSupport("getActiveComponents",
                        "Get the  status components",
                        params,
                        tableType,
                        OpenMBeanOperationInfoSupport.INFO);


        // getClass() lets a subclass report its own name.
        info = new OpenMBeanInfoSupport(getClass().getName(),
                "Components - MBean",
                attributes,
                constructors,
                operations,
                notifications);
    }

    /** @idcVersionInfo */
    public static Object idcVersionInfo(Object arg)
    {
        // Fixed release string; the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 127311 $";
    }

}
