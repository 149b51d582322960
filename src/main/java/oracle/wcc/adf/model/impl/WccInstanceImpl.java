/*
 * Creates and caches one connection wrapper per configured content server instance, and hands out
 * the RIDC client plus admin or per-user contexts for calling that server. getWccInstance resolves
 * the instance name, falling back to the first entry of the default list, then builds the instance
 * once under a lock and keeps it in a static map for all later callers. The constructor takes one
 * of two paths by ADF application name. The "imaging" application uses static client and context
 * values that initializeIpmContext must set beforehand, while every other application opens a
 * named RidcConnection. For the Web UI's WccAdfServerConnection, construction first reads a
 * connect user from the credential store and writes it into the connection MBean.
 */
package oracle.wcc.adf.model.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.adf.share.ADFContext;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredStoreException;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.RIDCVersionProperties;
import oracle.wcc.adf.model.WccConfiguration;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.ridc.adfca.RidcConnection;
import oracle.wcc.ridc.adfca.framework.RidcConnectionImpl;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

//--------------------------------------------------------------------------------------------------

public final class WccInstanceImpl implements WccInstance
{
    /**
     * Cache keyed by the resolved instance name. Entries are added once and never removed, so
     * every caller asking for a name gets the same object.
     */
    private static final ConcurrentHashMap<String, WccInstanceImpl> s_WccInstancesByName = new ConcurrentHashMap<String, WccInstanceImpl>();
    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * Used only by getWccInstance, so two threads that miss the cache at the same moment build
     * just one instance.
     */
    private static final Object s_Synchronizer = new Object();

    /**
     * Both flags come from the connection URL in the constructor. They stay false when no URL is
     * known, which is always the case on the imaging path.
     */
    private final boolean m_IsConnectionOverHttp;
    private final boolean m_IsConnectionSecure;
    private final WccInstanceConfigurationImpl m_WccInstanceConfiguration;
    private final RidcConnection m_RidcConnection;
    private final IdcClient m_IdcClient;
    /**
     * These three static fields are shared by every instance and are written only by
     * initializeIpmContext. getIdcClient reads the client in any application, not only imaging.
     */
    private static IdcClient m_IdcClientIpm;
    private static IdcContext m_IdcContextIpm;
    private static String m_AdminIdcContextUserIpm;
    /**
     * Holds null until setImagingDocumentId is called on the thread. It is passed to the imaging
     * lookup in getIdcContext.
     */
    private final ThreadLocal<String> m_ImagingDocumentId = new ThreadLocal<String>();
    private final Object m_Synchronizer = new Object();
    private final String m_appName;

    //----------------------------------------------------------------------------------------------

    private WccInstanceImpl(WccInstanceConfigurationImpl wccInstanceConfig)
    {
        assert((wccInstanceConfig != null));
        boolean isConnectionOverHttp = false;
        boolean isConnectionSecure = false;
        synchronized(m_Synchronizer)
        {
            m_WccInstanceConfiguration = wccInstanceConfig;
            try
            {
                // Log RIDC version
                s_Logger.log("11003", new Object[] {RIDCVersionProperties.getVersion()});
                // The application name chooses both the credential-store step and the imaging
                // branch. It is kept in a field for getAdminUserIdcContext and getIdcContext.
                m_appName = ADFContext.getCurrent().getApplicationName();
                // for the WccAdfServerConnection connection of the Web UI, switch the connection
                // user to the one kept in the credential store
                if (m_appName.contains("Oracle WebCenter Content - Web UI") && ("WccAdfServerConnection".equals(wccInstanceConfig.getConnectionName())))
                {
                    // Reading the user also deletes its credential map, so a stored value is
                    // applied once. Later constructions get null and leave the connection user
                    // unchanged.
                    String wccAdfConnectUser = fetchWccAdfConnectUser();
                    if (wccAdfConnectUser != null) {
                        // This runs before the RidcConnection lookup below, so the lookup happens
                        // after the MBean save and refresh.
                        setWccConnectionUser(wccInstanceConfig.getConnectionName(), wccAdfConnectUser);
                    }
                }

                String url = null;
                // The imaging branch has no named connection and copies the static client, so
                // initializeIpmContext must run first or m_IdcClient is null. url stays null,
                // leaving both flags false.
                if ("imaging".equals(m_appName))
                {
                  m_RidcConnection = null;
                  m_IdcClient = m_IdcClientIpm;
                }
                else
                {
                  m_RidcConnection = RidcConnection.getConnection(wccInstanceConfig.getConnectionName());
                  assert((Object)m_RidcConnection instanceof RidcConnectionImpl);
                  // The cast relies on the connection being the framework implementation, which
                  // exposes the configured username and URL. Both are used here only for logging
                  // and for deriving the flags.
                  RidcConnectionImpl connImpl = (RidcConnectionImpl)(Object)m_RidcConnection;
                  String adminUsername = connImpl.getPropCredentialUsername();
                  url = connImpl.getPropConnectionUrl();
                  if (adminUsername == null) {
                          // An empty string keeps the log message from showing null when no
                          // credential username is configured.
                          adminUsername = "";
                  }
                  // Log WCC Instance Information
                  s_Logger.log("11002", new Object[] {wccInstanceConfig.getName(), m_RidcConnection.getConnectionName(), url, adminUsername});
                  m_IdcClient = m_RidcConnection.getIdcClient();
                }
                // set up  isConnectionOverHttp member variable
                if(url != null)
                {
                    url = url.trim().toLowerCase();
                    if(url.startsWith("http://") || url.startsWith("https://"))
                    {
                        isConnectionOverHttp = true;
                    }
                    // set up  isConnectionSecure member variable
                    if(url.startsWith("https://") || url.startsWith("idcs://"))
                    {
                        isConnectionSecure = true;
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, including from the credential-store or MBean steps, is wrapped with
                // the connection and instance names. No instance is returned, so getWccInstance
                // caches nothing.
                throw WccException.getException("11000", e, new Object[] {wccInstanceConfig.getConnectionName(), wccInstanceConfig.getName()});
            }
            // The catch block always throws, so these finals are assigned exactly once, after the
            // try completes.
            m_IsConnectionOverHttp = isConnectionOverHttp;
            m_IsConnectionSecure = isConnectionSecure;
        }
    }


    //----------------------------------------------------------------------------------------------

    public WccInstanceConfigurationImpl getWccInstanceConfiguration()
    {
        return m_WccInstanceConfiguration;
    }

    //----------------------------------------------------------------------------------------------

    public String getName()
    {
        return getWccInstanceConfiguration().getName();
    }

    //----------------------------------------------------------------------------------------------

    public IdcContext getAdminUserIdcContext()
    {
      try
      {
        IdcContext idcContext;
        // On the imaging path a new context is built on every call from the admin user name stored
        // by initializeIpmContext. Other applications use the connection's configured credential.
        if ("imaging".equals(m_appName))
        {
          idcContext = new IdcContext(m_AdminIdcContextUserIpm);
        }
        else
        {
          idcContext = m_RidcConnection.getCredential();
        }
        return idcContext;
      }
      catch (Exception e)
      {
        // m_RidcConnection is null on the imaging path, so the connection name is reported as null
        // there.
        throw WccException.getException("11001", e, new Object[] {"<admin_enabled_user>", m_RidcConnection != null ? m_RidcConnection.getConnectionName() : null, getName()});
      }
    }

    //----------------------------------------------------------------------------------------------
    public IdcContext getIdcContext()
    {

      IdcContext idcContext = null;
      // The imaging path starts from the shared static context. It asks the imaging application
      // for another context only when the logged-in user is known and differs from that context's
      // user; otherwise the shared context is returned as is.
      if ("imaging".equals(m_appName))
      {
        idcContext = m_IdcContextIpm;
        String currentUser = ADFContext.getCurrent().getSecurityContext().getUserName();
        Map<String, Object> imagingIdcData = null;
        // ask the imaging application for a context only when the current user differs
        if ((currentUser != null) && (!currentUser.equals(idcContext.getUser()))) 
        {
          String className = "oracle.imaging.ui.backing.viewer.ViewerFlowParameters";
          String methodName = "getImagingIdcContext";
          Object imagingObj = null;
          boolean classFound = true;
          try
          {
            // The class is loaded by name, so this code has no compile-time link to the imaging
            // application. A missing class or failed construction becomes WccException 11001.
            imagingObj = Class.forName(className).newInstance();
          }
          catch (ClassNotFoundException | IllegalAccessException
            | InstantiationException e)
          {
            classFound = false;
            throw WccException.getException("11001", e, new Object[] {"<imaging_app>", null, getName()});
          }
          if (classFound && imagingObj != null)
          {
            try
            {
              Method imagingMethodObj = imagingObj.getClass().getDeclaredMethod(methodName, String.class);
              // getImagingIdcContext(String) is called with the current imaging document id, and
              // the result is cast to a map without a check. A null result keeps the shared
              // context.
              imagingIdcData = (Map<String, Object>) imagingMethodObj.invoke(imagingObj, getImagingDocumentId());
            }
            catch (NoSuchMethodException | IllegalAccessException
              | InvocationTargetException e)
            {
              throw WccException.getException("11001", e, new Object[] {"<imaging_app>", null, getName()});
            }
          }
        }
        if (imagingIdcData != null)
        {
          // If the map has no "IdcContext" entry, idcContext becomes null and the check below
          // throws.
          IdcContext imagingIdcContext = (IdcContext) imagingIdcData.get("IdcContext");
          idcContext = imagingIdcContext;
        }
      }
      else
      {
        // Non-imaging applications get a context for the user of the current ADF security context.
        idcContext = m_RidcConnection.getCredentialForADFSecurityContextUser(true);
      }
      // Both paths can yield null. That case becomes an exception naming the current user, the
      // connection name and the instance name.
      if (idcContext == null)
      {
        throw WccException.getException("11001", ADFContext.getCurrent().getSecurityContext().getUserName(), m_RidcConnection != null ? m_RidcConnection.getConnectionName() : null, getName());
      }
      return idcContext;

    }

    //----------------------------------------------------------------------------------------------
    public static void initializeIpmContext(Map<String, Object> connInfo)
    {
      try
      {
        // Missing keys simply leave a field null. A value of the wrong type fails the cast and is
        // reported as 11001 without the cause. These values are shared by all instances, including
        // ones already built.
        m_IdcClientIpm = (IdcClient) connInfo.get("IdcClient");
        m_IdcContextIpm = (IdcContext) connInfo.get("IdcContext");
        m_AdminIdcContextUserIpm = (String) connInfo.get("AdminIdcContextUser");
      }
      catch (Exception e)
      {
        throw WccException.getException("11001");
      }
    }

    //----------------------------------------------------------------------------------------------
    public static WccInstanceImpl getWccInstance(String name)
    {
        WccConfiguration wccConfiguration = WccContext.getWccConfiguration();
        if(name == null)
        {
            // get default name
            name = wccConfiguration.getDefaultWccInstanceName();
            // A comma list keeps only its first name, so a default of "main,backup" resolves to
            // "main". A single name is used as is.
            if(name != null && name.split(",").length > 1)
            {
                name = name.split(",")[0];
            }
        }

        // The lock-free read serves the common case. The second read under s_Synchronizer stops
        // two threads that both missed from each building an instance.
        WccInstanceImpl wccInstance = s_WccInstancesByName.get(name);
        if(wccInstance == null)
        {
            synchronized(s_Synchronizer)
            {
                wccInstance = s_WccInstancesByName.get(name);
                if(wccInstance == null)
                {
                    // The cast relies on the configuration from WccContext being
                    // WccConfigurationImpl.
                    WccInstanceConfigurationImpl instanceConfig = ((WccConfigurationImpl)wccConfiguration).getWccInstanceConfiguration(name);
                    wccInstance = new WccInstanceImpl(instanceConfig);
                    // This is reached only after the constructor succeeds, so a failed build is
                    // retried on the next call.
                    s_WccInstancesByName.put(name, wccInstance);
                }
            }
        }
        assert(wccInstance != null);
        return wccInstance;
    }

    //----------------------------------------------------------------------------------------------

    public IdcClient getIdcClient()
    {
        IdcClient idcClient = null;
        synchronized(m_Synchronizer)
        {
          // The static imaging client wins whenever it is set, in any application. Otherwise the
          // instance's own client is returned.
          if (m_IdcClientIpm != null)
          {
            idcClient = m_IdcClientIpm;
          }
          else
          {
            idcClient = m_IdcClient;
          }
        }
        return idcClient;
    }

    //----------------------------------------------------------------------------------------------

    public boolean isConnectionOverHttp()
    {
        return m_IsConnectionOverHttp;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isConnectionSecure()
    {
        return m_IsConnectionSecure;
    }
    //----------------------------------------------------------------------------------------------

    public void logout(IdcContext idcContext)
    {
        assert(idcContext != null);
        // Any exception from getting the client or from logging out is caught, so callers never
        // see a logout failure.
        try
        {
          IdcClient idcClient = getIdcClient();
          idcClient.logout(idcContext);
        }
        catch(Exception e)
        {
          // logout failures are ignored
        }
    }

    //----------------------------------------------------------------------------------------------

    public String toString()
    {
        // If reading the configuration name fails, the failure is logged and the plain object
        // string is returned.
        String s = super.toString();
        try
        {
            s = s + "(wccInstanceConfiguration=" + this.getWccInstanceConfiguration().getName() + ")";
        }
        catch(Exception e)
        {
            s_Logger.log("10003", e, new Object[] {s});
        }
        return s;
    }

     /*
     * Reads the connect user from the credential store and then removes its credential map.
     */
    private String fetchWccAdfConnectUser()
    {
        PasswordCredential pwdCred = null;
        String wccadfConnectUser = null;
        try
        {
          //get credentialstore service handle
          JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
          JpsContext ctx = ctxFactory.getContext();
          final CredentialStore cs = (CredentialStore)ctx.getServiceInstance(CredentialStore.class);
          
          // Running in a privileged block means the store access is checked against this code's
          // own permissions rather than those of its callers.
          Credential cred = AccessController.doPrivileged(new PrivilegedExceptionAction<Credential>() 
          {
            final String CSF_MAP = "oracle.wcc.security";
            final String CSF_KEY = "wccadfConnectUser";
            public Credential run() throws CredStoreException 
            {
                // refresh the store before reading the credential
                cs.refresh();
                Credential credUser = cs.getCredential(CSF_MAP,CSF_KEY);
                // The whole map is deleted after the read, whether or not the key held a password
                // credential, so the stored user is consumed once.
                if (cs.containsMap(CSF_MAP))
                    cs.deleteCredentialMap(CSF_MAP);
                return credUser;                
            }                
           }, null);
          // A credential that is not a PasswordCredential is ignored, and the method then returns
          // null.
          if (cred != null && cred instanceof PasswordCredential)
          {
            pwdCred = (PasswordCredential) cred;
          }
        }
        catch(RuntimeException e)
        {
          throw WccException.getException("11004",e);
        }
        catch (PrivilegedActionException e) 
        {
          // The privileged action declares only CredStoreException, which is why the wrapped cause
          // is cast to that type.
          CredStoreException ce = (CredStoreException)e.getException();
          throw WccException.getException("11004", ce);
        }
        catch (JpsException e ) 
        {
          throw WccException.getException("11004",e);
        }
 
        if (pwdCred != null)
        {
          // Only the credential's name is used, which becomes the new connection user.
          wccadfConnectUser = pwdCred.getName();
        }
        return wccadfConnectUser;
    }

     /*
     * Sets the user name of the WCC connection MBean as the WebLogic kernel identity,
     * then saves and refreshes the ADF connections MBean.
     */
    private void setWccConnectionUser(String connectionName, String wccAdfConnectUser)
        throws NamingException
    {
        String appName = ADFContext.getCurrent().getApplicationName();
        try
        {
            InitialContext ctx = new InitialContext();
            // Initialize MBeanServer
            final MBeanServer mbs = (MBeanServer)ctx.lookup("java:comp/env/jmx/runtime");

            // Create ObjectName
            String caMBeanObjectName = "oracle.adf.share.connections:type=WccConnection,beantype=Runtime,ADFConnections=ADFConnections,Application="+
            appName+",name="+connectionName+ ",ApplicationName="+appName;
            // Both object names are built from the application name and connection name, so they
            // address this application's connection and its ADF connections container.
            final ObjectName caMBeanObjName = new ObjectName(caMBeanObjectName);

            String adfConnMBeanObjectName ="oracle.adf.share.connections:ApplicationName="+appName+",name=ADFConnections,beantype=Runtime,type=ADFConnections,Application="+appName;
            final ObjectName adfConnMBeanObjName = new ObjectName(adfConnMBeanObjectName);

            // Do the action as the WebLogic kernel identity.
            AuthenticatedSubject kernelId = (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
            // The action runs as the kernel identity through doAs below, so the MBean writes use
            // that identity's rights.
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    //set the new connection user name
                    Attribute attr = new Attribute("PropCredentialUsername",wccAdfConnectUser);
                    // The attribute must be set before save and refresh, so the connection is
                    // recreated with the new user name.
                    mbs.setAttribute(caMBeanObjName, attr);
                    //Save and refresh the adf connection mbean in order to recreate it with updated user name
                    mbs.invoke(adfConnMBeanObjName, "save", null, null);
                    mbs.invoke(adfConnMBeanObjName, "refresh", null, null);

                    //get the updated connection user name just as confirmation
                    return mbs.getAttribute(caMBeanObjName, "PropCredentialUsername");
                }

            };
            Object o = kernelId.doAs(kernelId, action);
            String user = (String)o;
            s_Logger.log("11005", new Object[] {user});
        }
        catch(Exception e)
        {
            // Any failure, including a malformed object name or an MBean error, is wrapped as
            // 11006 and ends the constructor.
            throw WccException.getException("11006", e);
        }

    }

    //----------------------------------------------------------------------------------------------
    /**
     * This method is an internal api for set the Imaging DocId it is used in the Imaging application use only.
     * @param imagingDocumentId
     */
    public void setImagingDocumentId(String imagingDocumentId)
    {
      // The instance is shared by all callers of that name, so the value passed on by the next
      // imaging getIdcContext call is kept per thread.
      this.m_ImagingDocumentId.set(imagingDocumentId);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * This method is an internal api for getting the Imaging DocId it is used in the Imaging application use only.
     */
    public String getImagingDocumentId()
    {
      // Returns null until setImagingDocumentId has been called on this thread.
      return m_ImagingDocumentId.get();
    }
}

//--------------------------------------------------------------------------------------------------
