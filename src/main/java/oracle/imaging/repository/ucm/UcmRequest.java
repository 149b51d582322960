/*
 * Builds and sends one content-server service request through the RIDC client and wraps the reply
 * in a UcmResponse. The constructor and setters collect the service name, parameters, result sets,
 * a serialized binder, an optional file and HTTP or SSL settings. makeServiceCall walks the
 * machine ports given by UcmConnectionCache and retries on failure; each try goes through
 * makeOneServiceCall. makeOneServiceCall picks a protocol, builds a connect string, sets up a
 * client, fills a binder and sends it. A static map shared by every instance remembers which
 * protocol worked for each host:port, so later requests skip the PING_SERVER probe until a failure
 * clears the entry. fetchConnectionDetails does the same setup without sending anything.
 */
package oracle.imaging.repository.ucm;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.ADFContext;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.DMSOperationRecorder;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.MachinePort;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.security.opss.CSFManager;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.security.opss.plugin.SubjectResolverPluginFactory;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.i18n.locale.LocaleMessage;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceException;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientConfig;

/**
 * Utility class to call UCM.
 */
public class UcmRequest {

    /**
     * Line separator of the running platform; dumpRequestOut ends each line of its text with it.
     */
    static final String newLine =
        System.getProperty("line.separator");
    static final String lineSpacer = "  ";


    /**
     * Lets a request force a fresh export of the JKS file only once, after an IdcClientException
     * on an SSL IDC connection. Once it is false, later failures on the same object don't export
     * again.
     */
    private boolean shouldFetchJksFile = true;
    // Number of times to retry the same repo when the socket connection fails.
    private static final int RETRY_ATTEMPTS = 3;
    /**
     * Read once when the class loads. Keystore files are written here and fetchJKSFile builds
     * keystoreFile from it.
     */
    private static final String JPS_CONFIG_DIR = System.getenv("DOMAIN_HOME") + "/config/fmwconfig";
    private static final IpmLogger logger = IpmLogger.getRepositoryLogger();

    /**
     * Sent as the IdcService value of every binder this object builds.
     */
    private String serviceToCall;
    private String requestUser;
    private String requestTenant;
    /**
     * May be the caller's own map; the constructor adds tenantName to it in place when a tenant is
     * given.
     */
    private Map<String, String> serviceParams;
    private String fileToUpload;
    private TransferFile transferFileToUpload;
    private String fileContentName;
    private DataBinder dataBinder;
    /**
     * Source of the machine, port, SSL flag, keystore alias key and connection id; fetchJKSFile
     * reads the connection id to name the keystore file.
     */
    private Connection.Details details;
    /**
     * -1 means the client's socket timeout is left unchanged; any value of 0 or more is applied to
     * each client created.
     */
    private int timeout = -1;

    /**
     * Filled in by resolveSslParameters only when an SSL IDC connection is set up. Until then the
     * keystore fields stay null, and fetchJKSFile depends on them.
     */
    private boolean useSSL;
    private String keystoreFile;
    private String keystorePassword;
    private String keystoreAlias;
    private String keystoreAliasPassword;
    private String stripeName;
    private String keystoreName;
    private String aliasCsfKey;
    /**
     * Absolute path of a keystore file made just for this request (connection id 0).
     * testJKSFileExists records that makeServiceCall must delete it after the call.
     */
    private String testJKSFileName = null;
    private boolean testJKSFileExists = false;

    /**
     * A request counts as an HTTP request only when both of these are set. It then connects to the
     * URL as given and logs in with requestUser and this password.
     */
    private String httpRequestPassword;
    private String httpRequestUrl;

    /**
     * Every entry is added to the call binder under its map key; a second addResultSet with the
     * same name replaces the earlier set.
     */
    private HashMap<String, DataResultSet> dataResultSets = new HashMap();
    private boolean forceEnglishUS = false;

    /**
     * When null, the protocol comes from the shared cache or a probe. testPingServer sets it so
     * that its own PING_SERVER request never starts another probe.
     */
    private RidcProtocol protocol = null;

    /**
     * Creates a new UCM Document Service call request
     * @param connectionDetails Connection details
     * @param userName User name requesting, if null uses system user
     * @param tenant Tenant
     * @param serviceName Service name to call
     * @param serviceParams Content service parameters
     */
    public UcmRequest(final Connection.Details connectionDetails,
                      final String userName,
                      final String tenant,
                      final String serviceName,
                      final Map<String, String> serviceParams) {
        this.details = connectionDetails;

        // A null user name falls back to the system service user, which makeOneServiceCall may
        // later map to an application id in Fusion mode.
        if (userName != null) {
            this.requestUser = userName;
        } else {
            // Default to System user
            this.requestUser = "IPM_SystemServiceUser";
        }
        
        this.requestTenant = tenant;
        // Boolean.parseBoolean returns false for a missing or non-"true" value, so SSL is off
        // unless the details say "true" in any case.
        this.useSSL = Boolean.parseBoolean(connectionDetails.get("repository.useSSL"));
        if (this.useSSL) {
            // The alias CSF key is read only for SSL. resolveSslParameters later looks it up in
            // the credential store.
            this.aliasCsfKey = connectionDetails.get("repository.keystoreAlias");
        }

        this.httpRequestPassword = null;
        this.httpRequestUrl = null;


        this.serviceToCall = serviceName;
        this.serviceParams = serviceParams;
        // A tenant is passed as the tenantName service parameter. When no map was given, one is
        // created so the parameter still reaches the binder.
        if (this.requestTenant != null) {
            if (this.serviceParams == null) {
                this.serviceParams = createServiceParams();
            }
            this.serviceParams.put("tenantName", this.requestTenant);
        }
    }

    /**
     * Builds the UcmRequest
     * @param connectionDetails Connection details
     * @param serviceName Service name to call
     * @param serviceParams Content service parameters
     * @return The new UCM Request object
     */
    public static UcmRequest createRequestForAdmin(final Connection.Details connectionDetails,
                                                   final String serviceName,
                                                   final Map<String, String> serviceParams) {
        // Admin requests pass a null user and a null tenant, so they run as the system service
        // user with no tenantName parameter.
        return new UcmRequest(connectionDetails, null, null, serviceName, serviceParams);
    }


    /**
     * Builds the UcmRequest
     * @param connectionDetails Connection details
     * @param serviceName Service name to call
     * @return The new UCM Request object
     */
    public static UcmRequest createRequestForAdmin(final Connection.Details connectionDetails,
                                                   final String serviceName) {
        return new UcmRequest(connectionDetails, null, null, serviceName, null);
    }

    /**
     * Builds the UcmRequest
     * @param connectionDetails Connection details
     * @param serviceName Service name to call
     * @param serviceParams Content service parameters
     * @param transferFileToUpload The file to upload
     * @param fileContentName Content key of file
     * @return The new UCM Request object
     */
    public static UcmRequest createRequestForAdmin(final Connection.Details connectionDetails,
                                                   final String serviceName,
                                                   final Map<String, String> serviceParams,
                                                   final TransferFile transferFileToUpload,
                                                   final String fileContentName) {
        // Both the transfer file and its content name must be set, or makeOneServiceCall adds no
        // file to the binder.
        UcmRequest request = new UcmRequest(connectionDetails, null, null, serviceName, serviceParams);
        request.setTransferFileToUpload(transferFileToUpload);
        request.setFileContentName(fileContentName);
        return request;
    }

    /**
     * Builds the UcmRequest
     * @param connectionDetails Connection details
     * @param serviceName Service name to call
     * @param serviceParams Content service parameters
     * @param tenant Tenant name
     * @return The new UCM Request object
     */
    public static UcmRequest createRequestForAdminWithTenant(final Connection.Details connectionDetails,
                                                             final String serviceName,
                                                             final Map<String, String> serviceParams,
                                                             final String tenant) {
        // Same as the admin factory, but the tenant puts tenantName into serviceParams through the
        // constructor.
        return new UcmRequest(connectionDetails, null, tenant, serviceName, serviceParams);
    }

    /**
     * Helper to create DataBinder parameters
     * @return The Map<String,String> to be used for service params
     */
    public static Map<String, String> createServiceParams() {
        // Returns a new mutable map, so the constructor can add tenantName to it.
        return new HashMap<String, String>();
    }

    /**
     * Sets a data binder, which will be serialized as part of the request
     * @param dataBinder The binder to add to the request
     */
    public void setDataBinder(DataBinder dataBinder) {
        // The binder is not merged into the call binder. makeOneServiceCall writes it as HDA text
        // into the serializedBinder parameter.
        this.dataBinder = dataBinder;
    }

    /**
     * Adds a DataResultSet to the request, given the string name
     * @param name The field name to associate the data result set with
     * @param dataResultSet The data result set to add to the request
     * @throws ImagingException
     */
    public void addResultSet(String name, DataResultSet dataResultSet) throws ImagingException {
        // Nothing here throws; the name-to-set map is read when the call binder is built.
        dataResultSets.put(name, dataResultSet);
    }

    /**
     * Method to make the service call, a response is returned
     * @return The response from the Service Call
     * @throws Exception thrown if problem with the service call
     */
    public UcmResponse makeServiceCall() throws ImagingException, ServiceException {
        // A fresh client manager is made for each call; makeOneServiceCall uses it to create IDC
        // and HTTP clients, while JAXWS clients come from session pools.
        IdcClientManager manager = new IdcClientManager();
        MachinePort currentMachine = UcmConnectionCache.getInitialMachinePort(details);
        List<MachinePort> attempts = new ArrayList<MachinePort>();
        // HTTP requests always go through makeServiceCallWithRetries on the initial port, since
        // they connect to the fixed URL and never move to another machine.
        boolean isHttpRequest = ((httpRequestUrl != null) && (httpRequestPassword != null));
        UcmResponse response = null;
        // Counts machine attempts across rounds. With a single machine that is returned again
        // after each failure, the calls go: attempt 1 fails, the port repeats, the list is cleared
        // and the count becomes 2; attempt 2 fails the same way and the count becomes 3; attempt 3
        // fails and, because 3 >= RETRY_ATTEMPTS, the exception is thrown.
        int attemptedCount = 1;
        try {
        do {
            if (isHttpRequest || attempts.contains(currentMachine)) {
                response = makeServiceCallWithRetries(manager, currentMachine, timeout, isHttpRequest);
            } else {
                // Remembering each tried port lets the loop see when getNextMachinePort has come
                // back around to a machine already tried in this round.
                attempts.add(currentMachine);
                logger.log(Level.FINE, "UCM request attempt " + attemptedCount + " with address " +  currentMachine.toString() + " started" );
                try {
                    response = makeOneServiceCall(manager, currentMachine, timeout, isHttpRequest);
                } catch (ImagingException e) {
                    // The port for the next pass is chosen before the repeat check, so a new,
                    // untried machine is used right away without counting toward the limit check.
                    currentMachine = UcmConnectionCache.getNextMachinePort(details, attempts);
                    if (attempts.contains(currentMachine)) {
                        // Clear so that we will get next round of connections next time
                        attempts.clear();
                        // after third tries with new address, exit with exception.
                        if (attemptedCount >= RETRY_ATTEMPTS) {
                            throw e;
                        }
                    }
                    // The loop ends only through a non-null response or a thrown exception;
                    // ServiceException is never caught here and passes straight to the caller.
                    ++attemptedCount;
                }
                if (response != null) {
                    logger.log(Level.FINE, "UCM request attempt " + attemptedCount + " with address " +
                        currentMachine.toString() + " succeeded" );
                }
            }
        } while (response == null);
        } finally {
            // A temporary keystore made for connection id 0 is removed once the call ends, whether
            // it succeeded or failed.
            if(testJKSFileExists) {
                deleteTestJKSFile();
            }
        }

        return response;
    }

    /**
     * Method to make the service call, a response is returned
     * @param manager The cached IdcClientManager object
     * @return The response from the Service Call
     */
    private UcmResponse makeServiceCallWithRetries(IdcClientManager manager, MachinePort machinePort,
                                                   int timeout, boolean isHttpRequest) throws ImagingException, ServiceException {

        // Retries a single port up to RETRY_ATTEMPTS times, and only for connection refusals. Any
        // other ImagingException is thrown at once.
        UcmResponse response = null;
        int attemptedCount = 1;
        do {
            logger.log(Level.FINE, "UCM request attempt " + attemptedCount + " with address " + machinePort.toString() + " started" );
            try {
                response = makeOneServiceCall(manager, machinePort, timeout, isHttpRequest);
            } catch (ImagingException e) {
                // give up on third tries
                if ((attemptedCount >= RETRY_ATTEMPTS) || e.getCause() == null || !isConnectionException(e.getCause())) {
                    throw e;
                }

               try {
                   // wait for 10 seconds
                   Thread.sleep(10000);
               } catch (InterruptedException f) {
                   // An interrupt only cuts the wait short; the retry still happens and the
                   // thread's interrupt status is not restored here.
                   ExceptionHandler.logAndIgnoreException(f);
               }
               ++attemptedCount;
            }
        } while (response == null);
        logger.log(Level.FINE, "UCM request attempt " + attemptedCount + " with address " +
            machinePort.toString() + " succeeded" );

        return response;
    }

    private UcmResponse makeOneServiceCall(IdcClientManager manager, MachinePort machinePort,
                                           int timeout, boolean isHttpRequest) throws ImagingException, ServiceException {
        // The timing phase starts before protocol resolution, so a PING_SERVER probe set off by
        // getRidcProtocol is counted inside this call's phase; finally always stops it.
        TimingLogPoint logPoint = new TimingLogPoint();
        DMSOperationRecorder.startPhaseEvent(logPoint, DMSContainer.TABLENAME_IMAGING_UCMREQUEST, serviceToCall, false);
        UcmResponse response = null;
        RidcSessionPool sessionPool = null;
        RidcSession session = null;
        // An explicit protocol wins. Otherwise getRidcProtocol reads the shared cache, or probes
        // the port when nothing is cached.
        RidcProtocol currentRidcProtocol = (protocol == null) 
                ? getRidcProtocol(machinePort) : protocol; 

        try {
            String connectString = createConnectString(machinePort, isHttpRequest, 
                httpRequestUrl, useSSL, currentRidcProtocol);
            IdcClient callClient = null;

            if (currentRidcProtocol == RidcProtocol.JAXWS) {
                try {
                    // Only the two built-in service users get dedicated pool managers; every other
                    // user goes through the current pool manager.
                    if ("IPM_SystemServiceUser".equals(requestUser) || "IPM_AgentServiceUser".equals(requestUser))
                    {
                        // In Fusion mode, service users are mapped to their application ids.
                        if(ServerInfo.isFusionAppsMode())
                        {
                            if ("IPM_SystemServiceUser".equals(requestUser)) {
                                requestUser = "FUSION_APPS_IPM_UCM_SYSTEM_APPID";
                            } else if ("IPM_AgentServiceUser".equals(requestUser)) {
                                requestUser = "FUSION_APPS_IPM_UCM_AGENT_APPID";
                            }
                        }

                        // Service users get a session pool manager of their own, keyed by user and connect string
                        String sessionManagerKey = requestUser + "_" + connectString;
                        // Pool managers live in a shared static map keyed by user and connect
                        // string. For example, the agent user on one JAXWS URL and on another URL
                        // get two separate managers.
                        RidcSessionPoolManager sessionPoolManager = RidcSessionPoolManager.SESSION_POOL_MANAGERS.get(sessionManagerKey);
                        if(sessionPoolManager == null) {
                            synchronized (RidcSessionPoolManager.SESSION_POOL_MANAGERS) {
                                sessionPoolManager = RidcSessionPoolManager.SESSION_POOL_MANAGERS.get(sessionManagerKey);
                                if (sessionPoolManager == null) {
                                    sessionPoolManager = new RidcSessionPoolManager(requestUser);
                                    RidcSessionPoolManager.SESSION_POOL_MANAGERS.put(sessionManagerKey, sessionPoolManager);
                                }
                            }
                        }

                        sessionPool = sessionPoolManager.getSessionPool(details, requestUser, connectString);
                    } else {
                        sessionPool =
                                RidcSessionPoolManager.getCurrent().getSessionPool(details, requestUser, connectString);
                    }
                    // A session borrowed here is handed back in finally, but only when both the
                    // pool and the session are non-null.
                    session = sessionPool.getSession();
                } catch (NamingException e) {
                    throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00787", new String[0]);
                } catch (IdcClientException e) {
                    throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00787", new String[0]);
                }
                callClient = session.getIdcClient();
            } else {
                // IDC, HTTP and any other protocol value get a plain client from the manager for
                // the connect string.
                callClient = manager.createClient(connectString);
            }

            // If the DataFactory isn't initialized at create time, the host application needs to initialize via:
            callClient.getDataFactory().createResultSet();

            // Zero is a valid timeout here; only the -1 default leaves the client's setting alone.
            if (timeout > -1) {
                callClient.getConfig().setSocketTimeout(timeout);
            }

            // Setup UCM client for SSL connections
            if (useSSL && currentRidcProtocol == RidcProtocol.IDC) {
                resolveSslParameters(); // gets keystore and alias contents and sets keystoreFile
                ((IntradocClientConfig)callClient.getConfig()).setKeystoreFile(keystoreFile);
                ((IntradocClientConfig)callClient.getConfig()).setKeystorePassword(keystorePassword);
                ((IntradocClientConfig)callClient.getConfig()).setKeystoreAlias(keystoreAlias);
                ((IntradocClientConfig)callClient.getConfig()).setKeystoreAliasPassword(keystoreAliasPassword);
            }
            
            DataBinder callBinder = callClient.createBinder();

            // The fixed locale is put in before addLocaleInfo adds the session's locale data to
            // the same binder.
            if(forceEnglishUS) {
                callBinder.putLocal("UserLocale", "English-US");
            }

            // Pass the user locale to the UCM
            DataObjectEncodingUtils.addLocaleInfo(callBinder);
            // serviceParams are written after IdcService, so a parameter with the same key
            // replaces the service name in the binder.
            callBinder.putLocal("IdcService", this.serviceToCall);

            if(serviceParams != null) {
                for(String key : serviceParams.keySet()) {
                    callBinder.putLocal(key, serviceParams.get(key));
                }
            }

            for(String nextName : dataResultSets.keySet()) {
                callBinder.addResultSet(nextName, dataResultSets.get(nextName));
            }

            // If a DataBinder was added, serialize it into the request call
            if (dataBinder != null) {
                StringWriter sw = new StringWriter();
                HdaBinderSerializer binderSerializer = new HdaBinderSerializer("UTF-8", callClient.getDataFactory());
                binderSerializer.serializeBinder(sw, dataBinder);
                callBinder.putLocal("serializedBinder", sw.toString());
            }

            // A TransferFile takes precedence over a file path. Without fileContentName, no file
            // is attached even when one is set.
            if (fileContentName != null && transferFileToUpload != null) {
                callBinder.addFile(fileContentName, transferFileToUpload);
            } else if (fileContentName != null && fileToUpload != null) {
                callBinder.addFile(fileContentName, new File(fileToUpload));
            }

            IdcContext idcContext = null;
            // The login context follows the protocol. JAXWS uses the pooled session's context,
            // HTTP sends user and password, and IDC sends only the user name. Client address
            // details are added for JAXWS and IDC but never for HTTP.
            if (currentRidcProtocol == RidcProtocol.JAXWS) {
                idcContext = session.getIdcContext();
                addLBRDetails(callBinder);
            } else if (isHttpRequest) {
                idcContext = new IdcContext(requestUser, httpRequestPassword);
            } else {
                // Authentication not yet implemented, just fill in a user
                idcContext = new IdcContext(requestUser);
                addLBRDetails(callBinder);
            }

            ServiceResponse ucmResponse = callClient.sendRequest(idcContext, callBinder);

            response = new UcmResponse(ucmResponse);

            // A negative status code from the server counts as a failed call. The cached protocol
            // is dropped so the next request probes again, and the UcmException keeps the server's
            // code, message and stack text.
            if (response.getStatusCode() < 0) {
                 clearPreferredRidcProtocol(machinePort);
                throw new ImagingException(SessionContext.getUserLocale(), 
                                           new UcmException(response.getStatusCode(), 
                                                            response.getStatusMessage(), 
                                                            response.getErrorStackTrace()), 
                                           "TCM-00787", new String[0]);
            }
        } catch (IOException ex) {
            // An I/O failure while serializing or sending also clears the cached protocol, and is
            // wrapped in an ImagingException that keeps the original cause.
            clearPreferredRidcProtocol(machinePort);
            throw new ImagingException(SessionContext.getUserLocale(), ex, "TCM-00787", new String[0]);
        } catch (ServiceException ex) {
            // Service-level errors are thrown unchanged, so neither retry loop sees them and the
            // cached protocol is kept.
            throw ex;
        } catch (IdcClientException ex) {
            // If the SSL certificate handshake failed, it could be because the JKS file is out of date.
            // Delete, fetch, and try the service call one more time.
            if (useSSL && currentRidcProtocol == RidcProtocol.IDC) {
                if (testJKSFileExists) {
                    deleteTestJKSFile();
                    testJKSFileExists = false;
                    shouldFetchJksFile = false;
                }

                if (shouldFetchJksFile) {
                    boolean forceFetch = true;
                    fetchJKSFile(forceFetch);
                    shouldFetchJksFile = false;
                }
            }
            clearPreferredRidcProtocol(machinePort);
            if (isHttpRequest) {
                logger.log(Level.FINE, "UCM Connection Failure while messaging (" + httpRequestUrl + ")");
            } else  {
                logger.log(Level.FINE, "UCM Connection Failure while messaging " + machinePort.toString());
            }
            // getLocaleMessage is called defensively. Linkage errors are caught as well as
            // exceptions, so a runtime RIDC library without that method still leaves the plain
            // message to use.
            LocaleMessage msg = null;
            try {
                msg =  ex.getLocaleMessage();
            } catch (NoClassDefFoundError ncfe) {
                ExceptionHandler.logAndIgnoreException(ncfe);
            } catch (NoSuchMethodError nsme) {
                ExceptionHandler.logAndIgnoreException(nsme);
            } catch (Exception e) {
                ExceptionHandler.logAndIgnoreException(e);
            }
            String localizedMessage = ex.getMessage();
            try {   
                // The localized text replaces ex.getMessage() only when both a user locale and a
                // locale message exist.
                if (SessionContext.getUserLocale() != null && msg != null) {
                    localizedMessage =  msg.getText(SessionContext.getUserLocale());
                }
            } catch (Exception e) {
                ExceptionHandler.logAndIgnoreException(e);
            }
            // The original IdcClientException stays the cause, so isConnectionException can look
            // through it for a ProtocolException wrapping ConnectException.
            throw new ImagingException(SessionContext.getUserLocale(), ex, "TCM-00788",
                                       new String[]{ localizedMessage } );
        } finally {
            if (sessionPool != null && session != null) {
                // The session always goes back to its pool, whether the call succeeded or failed.
                sessionPool.release(session);
            }
            DMSOperationRecorder.stopPhaseEvent(logPoint);
        }

        return response;
    }

    /**
     * Adds LocalBinader elements to enable UCM behind LB Access Control (LBAC)
     */
    private void addLBRDetails(DataBinder callBinder) {
       // Retrieve the trueClientIP and x-forwarded-for from the current http request
       // and store it on the requestBinder

       if ( ServerInfo.isFusionAppsMode() )
       {
          // Forwarding happens only in Fusion mode and only when a servlet request can be found on
          // this thread. Otherwise the binder gets none of these fields.
          HttpServletRequest request  = getHttpServletRequest();
          if ( request != null)
          {
              // The flag is set as soon as a request is found, even if none of the three address
              // values below is present; each value is added only when it is non-null.
              callBinder.putLocal("clientIPForwardingForLBAC", "TRUE");

              String trueClientIPFromContext = request.getHeader("True-Client-IP");
              if (trueClientIPFromContext != null)
              {
                 callBinder.putLocal("trueClientIPFromContext", trueClientIPFromContext);
              }

              String xForwardedForFromContext = request.getHeader("X-Forwarded-For");
              if (xForwardedForFromContext != null)
              {
                 callBinder.putLocal("xForwardedForFromContext", xForwardedForFromContext);
              }

             String remoteHostFromContext = request.getRemoteAddr();
             if (remoteHostFromContext  != null)
             {
                 callBinder.putLocal("remoteHostFromContext", remoteHostFromContext );
             }

              logger.log(Level.FINEST, "Adding LBR details : trueClientIPFromContext " +trueClientIPFromContext +
                         " : xForwardedForFromContext " + xForwardedForFromContext +
                         " : remoteHostFromContext " + remoteHostFromContext);
         }

       }
    }

    /**
     * Returns attached HTTP Servlet Request. This request comes with
     * True-Client-IP, X-Forwarded-For headers and IP from which the call
     * originated.
     * 
     * @return the current HTTP servlet request, or null if none is found
     */
    private HttpServletRequest getHttpServletRequest()    
    {
      // 1. Get contextObject
      SubjectResolverPluginFactory.getInstance();
      // The OPSS thread context is checked first; the ADF environment is the fallback, and null
      // means neither holds a servlet request.
      Object object = SubjectResolverPluginFactory.getThreadContext();
      
      // 2. If contextObject is HttpServletRequest return it
      if (object instanceof HttpServletRequest)
      {
          logger.log(Level.FINEST, "Returning HTTP Servlet Request from SubjectResolverPluginFactory " + object);
          return (HttpServletRequest)object;
      }
      
      //2.5 If there is an ADF thread context, get the HttpServletRequest from it
      object = getHttpServletRequestFromADFContext();

      //3. If contextObject is HttpServletRequest return it
      if (object instanceof HttpServletRequest)
      {
          logger.log(Level.FINEST, "Returning HTTP Servlet Request from ADFContext " + object);
          return (HttpServletRequest)object;
      }

      logger.log(Level.FINEST, "Unable to find HTTP Servlet Request ");

      return null;
    }

    /**
     * Retrieve the Http servlet request from ADFContext if it exists.
     * If there is no ADFContext then just return null;
     * @return HttpServletRequest
     */
    private  HttpServletRequest getHttpServletRequestFromADFContext() {

    // Each step is checked before it is used: current context, then environment, then the request
    // type. So non-ADF threads and non-servlet environments return null without throwing.
    if (ADFContext.hasCurrent()) {
        ADFContext adfc = ADFContext.getCurrent();

        if (adfc.hasEnvironment()) {
            Object r = adfc.getEnvironment().getRequest();

            if (r instanceof HttpServletRequest) {
                logger.log(Level.FINEST, "Returning HTTP Servlet Request from ADFContext " + r);

                return (HttpServletRequest)r ;
            }
        }
    }

    return null;
   }

    /*
    *  Deletes the temporary JKS file if it exists.
    */
    private void deleteTestJKSFile() {
        // The file is deleted only if it is still there, so calling this twice, as the SSL failure
        // path and makeServiceCall can do, is harmless.
        if (ServerUtils.fileExists(testJKSFileName)) {
            ServerUtils.deleteFile(testJKSFileName);
        }
    }

    /*
    *  Exports the keystore to a JKS file under the config directory, if missing or when forced.
    */
    private void fetchJKSFile(boolean forceFetch) {
        // Needs resolveSslParameters to have filled keystoreAlias, stripeName, keystoreName and
        // both passwords first, since it reads them all.
        ArrayList<String> aliasNames = CSFManager.getAliasNames(this.keystoreAlias, this.stripeName,
                                                                this.keystoreName, this.keystorePassword);
        String keystoreFileName = null;

        // Only the first alias gets the alias password; any further aliases get empty passwords
        ArrayList<char[]> keyPwdArray = new ArrayList<char[]>(aliasNames.size());
        // The key password list is index-matched to aliasNames. Index 0 gets the alias password
        // and every later alias gets an empty password.
        keyPwdArray.add(this.keystoreAliasPassword.toCharArray());
        for (int i = 1; i < aliasNames.size(); i++) {
            keyPwdArray.add("".toCharArray());
        }

        // Connection id 0 gets a keystore file unique to this request, marked for deletion after
        // the call. Any other id reuses one file per connection, for example
        // imaging-keystore-7.jks for id 7.
        if (details.getConnectionId() == 0) {
            try {
                File outputFile =
                    TempFileManager.createTempFile("imaging-keystore-", ".jks", new File(JPS_CONFIG_DIR));
                keystoreFileName = "/" + outputFile.getName();
                testJKSFileName = outputFile.getAbsolutePath();
            } catch (IOException ioex) {
                Random r = new Random();
                // Fallback name when the temp file can't be created. The formula gives 10000 to
                // 89999; for example nextInt(8)=2 and nextInt(10000)=345 give 3*10000+345 = 30345,
                // so the file is imaging-keystore-30345.jks.
                int randNo = (r.nextInt(8)+1)*10000+r.nextInt(10000);
                keystoreFileName = "/imaging-keystore-" + randNo + ".jks";
                testJKSFileName = JPS_CONFIG_DIR + "/imaging-keystore-" + randNo + ".jks";
            }
            testJKSFileExists = true;
       } else {
           keystoreFileName = "/imaging-keystore-" + details.getConnectionId() + ".jks";
       }
       // keystoreFileName starts with a slash, so it joins the config directory path, while the
       // export call receives only that slash-prefixed name.
       keystoreFile = JPS_CONFIG_DIR + keystoreFileName;

        // Without force, an existing file is reused as is; the IdcClientException path passes
        // force to write it again after a handshake failure.
        if ((!ServerUtils.fileExists(keystoreFile)) || forceFetch) {
            CSFManager.exportJKSFile(this.stripeName, keystoreName, keystorePassword, aliasNames, keyPwdArray, 
                                     keystoreFileName);
        }
    }

    /**
     * Resolve the JKS file, keystore and alias user/password, and private key password.
     * @throws ImagingException
     */
    private void resolveSslParameters() throws ImagingException {
        // Stripe and keystore name are fixed; the keystore name is also the CSF key that holds the
        // keystore password.
        this.stripeName = "system";
        this.keystoreName = "imagingkeystore";
        String keystoreCsfKey = this.keystoreName;

        // Imaging Keystore p/w.
        PasswordCredential keyStoreCred = CSFManager.getCSFCredential(keystoreCsfKey);
        // A missing credential stops the call with an ImagingException naming the key that wasn't
        // found; nothing is exported in that case.
        if (keyStoreCred == null)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-09035", new String[]{keystoreCsfKey});
        this.keystorePassword = String.valueOf(keyStoreCred.getPassword());

        // Get Alias u/p and p.k. p/w from CSF.
        PasswordCredential aliasCred = CSFManager.getCSFCredential(this.aliasCsfKey);
        if (aliasCred == null)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-09035", new String[]{this.aliasCsfKey});
        // The alias credential holds both the key alias (its name) and the private-key password
        // used for the first alias in fetchJKSFile.
        this.keystoreAlias = aliasCred.getName();
        this.keystoreAliasPassword = String.valueOf(aliasCred.getPassword()); 
        
        // A normal call reuses an existing keystore file; forced export happens only after a
        // handshake failure.
        boolean forceFetch = false;
        fetchJKSFile(forceFetch);

    }

    /**
     * Optionally, add a file upload to the service call
     * @param transferFileToUpload The name of the file to upload, if needed
     */
    public void setTransferFileToUpload(TransferFile transferFileToUpload) {
        this.transferFileToUpload = transferFileToUpload;
    }

    /**
     * Returns the file set for upload, or null when none was set.
     */
    public TransferFile getTransferFileToUpload() {
        return this.transferFileToUpload;
    }

    /**
     * The named fieldname to associate with the content that's being attached
     * by setFileToUpload.  If fileContentName and fileToUpload are not explicitly
     * set, UCM will not be considered to have a file to upload
     * @param fileContentName The name of the content value in the UCM
     */
    public void setFileContentName(String fileContentName) {
        this.fileContentName = fileContentName;
    }

    /**
     * Returns the content field name, or null when none was set.
     */
    public String getFileContentName() {
        return this.fileContentName;
    }

    /**
     * This is used to determine connection method to use so we don't need
     * to loop through protocols each time for each By Request makeServiceCall().
     */
    private static enum RidcProtocol {
        /**
         * HTTP is never probed or cached; HTTP requests are identified by isHttpRequest, not by
         * this value.
         */
        JAXWS,
        HTTP,
        IDC;
    }

    /**
     * Get the valid and last used Ridc Protocol so we don't need to keep looping 
     * through protocols in each request created.
     */
    private static Map<String, RidcProtocol> ridcProtocol = 
        Collections.synchronizedMap(new HashMap<String, RidcProtocol>());
 
    /**
     * Tests the connection by sending PING_SERVER with the given protocol.
     * Returns true if the server answered with data.
     */
    private boolean testPingServer(MachinePort machinePort, 
                                   RidcProtocol ridcProtocol) {
        try
        {
            logger.log(Level.FINEST, "UCM request attempt for address " +
                machinePort.toString() + " with protocol " + ridcProtocol);
            
            // A copy is changed so this object's details stay as they were. Dropping secondaries
            // and pinning machine and port keeps the ping on exactly the host being probed.
            Connection.Details copiedDetails = details.getDetailsCopy();
            // Don't use secondaries for the ping request.
            copiedDetails.remove("repository.secondaries");
            copiedDetails.put("repository.machine", machinePort.getMachineName());
            copiedDetails.put("repository.port", 
                    machinePort.getPort());

            UcmRequest request = 
                UcmRequest.createRequestForAdmin(copiedDetails, "PING_SERVER");
            // A fixed protocol keeps the ping request from probing again through getRidcProtocol.
            request.setProtocol(ridcProtocol);
            // The ping runs through the full makeServiceCall loop, so a refused port can take
            // several attempts and retry waits before this probe fails.
            UcmResponse response = request.makeServiceCall();

            if (response.hasData()) {
                logger.log(Level.FINEST, "UCM Connection successful for " + machinePort.toString() +
                    " with protocol " + ridcProtocol);
                return true;
            }
        } catch (Throwable e) {
            ExceptionHandler.logAndIgnoreException(e);
        }

        logger.log(Level.FINEST, "UCM Connection Failed for " + machinePort.toString() +
            " with protocol " + ridcProtocol);
        return false;
    }

    /**
     * Get the preferred protocol for the authority (host:port); if none is stored,
     * tries JAXWS first, then IDC.
     */
    private RidcProtocol getRidcProtocol(MachinePort machinePort ) {
        // A cached entry skips probing entirely. Each miss costs up to two full PING_SERVER
        // requests.
        if (ridcProtocol.get(machinePort.getAuthority()) != null)
            return ridcProtocol.get(machinePort.getAuthority());
      
        if (testPingServer(machinePort, RidcProtocol.JAXWS)) {
            setPreferredRidcProtocol(machinePort, RidcProtocol.JAXWS);
            return RidcProtocol.JAXWS;
        }
        if (testPingServer(machinePort, RidcProtocol.IDC)) {
            setPreferredRidcProtocol(machinePort, RidcProtocol.IDC);
            return RidcProtocol.IDC;
        }
      
        // When neither probe answers, IDC is returned but not cached, so the next request for this
        // port probes again.
        return RidcProtocol.IDC;
    }
 
    /**
     * Remove Ridc Authority (host:port) from ridcProtocol Map<> if failure occurs
     * with last used Protocol. Will try again to test JAXWS service then socket
     * connection afterwards.
     */
    private RidcProtocol clearPreferredRidcProtocol(MachinePort machinePort) {
      logger.log(Level.FINEST,"Clearing preferred protocol for machine " + machinePort.toString());
      // Returns the removed protocol, or null when nothing was cached for this authority.
      return ridcProtocol.remove(machinePort.getAuthority());      
    }
 
    /**
     * Record last successful Ridc Authority (host:port) connection.
     */
    private RidcProtocol setPreferredRidcProtocol(MachinePort machinePort, RidcProtocol workingProtocol) {
      logger.log(Level.FINEST,"Saving " + workingProtocol + " as preferred protocol for machine " + machinePort.toString());
      // Returns the protocol it replaced, if any.
      return ridcProtocol.put(machinePort.getAuthority(), workingProtocol);
    }
 
    /**
     * Get the Ridc Protocol set for this request.
     */
    public RidcProtocol getProtocol() {
      // Returns the explicit protocol for this request, or null when it will be resolved through
      // the shared cache.
      return this.protocol;
    }
 
    /**
     * Set Ridc Protocol so we don't need to keep looping through protocols on
     * each request created. 
     */
    public void setProtocol(RidcProtocol protocol) {
      // A non-null value bypasses both the shared cache and probing in makeOneServiceCall.
      this.protocol = protocol;
    }
 
    /**
     * Builds the connect string for the given request type and protocol.
     */
  private String createConnectString(MachinePort machinePort, boolean isHttpRequest, 
                                      String httpRequestUrl, boolean useSSL, 
                                      RidcProtocol ridcProtocol) {
    StringBuilder connectString = new StringBuilder();
    if (isHttpRequest)
    {
        // HTTP requests use the stored URL as is, already stripped of its query part by
        // setHttpRequestUrl.
        connectString.append(httpRequestUrl);
    }
    else
    {
        if (ridcProtocol == RidcProtocol.JAXWS) {
          if (useSSL) {
              connectString.append("https://");
          } else {
              connectString.append("http://");
          }

          connectString.append(machinePort.getAuthority());
          connectString.append("/idcnativews");
        }
        
        if (ridcProtocol == RidcProtocol.IDC) {
          if (useSSL) {
              connectString.append("idcs://");
          } else {
              connectString.append("idc://");
          }
    
          connectString.append(machinePort.getAuthority());
        }
    }

    return connectString.toString();
  }


    /**
     * Return TRUE if Cause error is a Connection Error.
     */
    private boolean isConnectionException(Throwable parentCause) {
        // Looks two levels below the given cause. The connection counts as refused only when that
        // cause wraps a ProtocolException whose own cause is a ConnectException. The parameter
        // must be non-null.
        Throwable cause = parentCause.getCause();

        if (!(cause instanceof ProtocolException)) {
            return false;
        }

        if (cause.getCause() != null && cause.getCause() instanceof ConnectException) {
            return true;
        }

        return false;
    }

    public void setTimeout(int timeout) {
        // Applied to every client created after this call; -1 restores the default behaviour of
        // leaving the client's timeout alone.
        this.timeout = timeout;
    }

    public void setHttpRequestPassword(String password) {
        // Needed together with a URL; with only one of the two set, the request is sent over the
        // normal protocol path.
        httpRequestPassword = password;
    }

    public void setHttpRequestUrl(String requestUrl) {
        if (requestUrl.contains("?")) {
            httpRequestUrl = requestUrl.substring(0,requestUrl.indexOf("?"));
        } else {
            httpRequestUrl = requestUrl;
        }
    }

    public void setTenant(String tenant) {
        // Unlike the constructor, this changes only the field and does not put tenantName into
        // serviceParams; dumpRequestOut shows the new value.
        this.requestTenant = tenant;
    }

    /**
     * Builds a readable text of the service, user, tenant, parameters and an optional serialized
     * binder; callClient is used only for its data factory when a binder is given.
     */
    String dumpRequestOut(IdcClient callClient, DataBinder binder) throws IOException {
        StringBuilder sb = new StringBuilder();

        sb.append("Service call: ").append(this.serviceToCall).append(newLine);
        sb.append("User: ").append(this.requestUser).append(newLine);
        sb.append("Tenant: ").append(this.requestTenant).append(newLine);


        if(serviceParams != null) {
            sb.append("Service Parameters: ").append(newLine);
            Iterator it = serviceParams.entrySet().iterator();
            while (it.hasNext()) {
                // Each parameter is written as two spaces, key, " = ", value and a line separator.
                Map.Entry pairs = (Map.Entry)it.next();
                sb.append("  ").append(pairs.getKey()).append(" = ");
                sb.append(pairs.getValue()).append(newLine);
            }
        }

        // If a DataBinder was added, serialize it into the request call
        if (binder != null) {
            StringWriter sw = new StringWriter();
            HdaBinderSerializer binderSerializer = new HdaBinderSerializer("UTF-8", callClient.getDataFactory());
            binderSerializer.serializeBinder(sw, binder);
            sb.append("Serialized Binder: ").append(newLine);
            sb.append("  ").append(sw.toString()).append(newLine);
        }
        // A trailing blank line separates this dump from whatever text follows.
        sb.append(newLine);

        return sb.toString();
    }

    public void setForceEnglishUS(boolean forceEnglishUS) {
        this.forceEnglishUS = forceEnglishUS;
    }

    /**
     * Prepares the client, context and admin context user for a service call
     * without sending it.
     * @return Map with the IdcClient, IdcContext and AdminIdcContextUser entries
     * @throws Exception thrown if problem with the service call
     */
    public Map<String, Object> fetchConnectionDetails() throws ImagingException, ServiceException {
        // Does the same client, binder and context setup as makeOneServiceCall, but only on the
        // initial port with no retries and no send. The built binder is not returned.
        Map<String, Object> connInfo = new HashMap<String, Object>();
        String adminUser = null;
        UcmResponse response = null;
        IdcClient callClient = null;
        IdcClientManager manager = new IdcClientManager();
        MachinePort currentMachine = UcmConnectionCache.getInitialMachinePort(details);
        boolean isHttpRequest = ((httpRequestUrl != null) && (httpRequestPassword != null));

        // Every exception apart from the rethrown ServiceException ends up in the outer catch,
        // which only logs. The returned map may therefore be empty, and callers must check for the
        // IdcClient key.
        try
        {
            TimingLogPoint logPoint = new TimingLogPoint();
            DMSOperationRecorder.startPhaseEvent(logPoint, DMSContainer.TABLENAME_IMAGING_UCMREQUEST, serviceToCall, false);
            RidcSessionPool sessionPool = null;
            RidcSession session = null;
            RidcProtocol currentRidcProtocol = (protocol == null) ? getRidcProtocol(currentMachine) : protocol;
            try 
            {
                String connectString = createConnectString(currentMachine, isHttpRequest, httpRequestUrl, useSSL, currentRidcProtocol);
    
    
                if ( currentRidcProtocol  == RidcProtocol.JAXWS) {   
                    try
                    {
                        // Every user, service users included, takes a session from the current
                        // pool manager here; no per-user pool manager is created.
                        sessionPool = RidcSessionPoolManager.getCurrent().getSessionPool(details, requestUser, connectString);
                        session = sessionPool.getSession();  
                    }
                    catch (NamingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IdcClientException e)
                    {
                        e.printStackTrace();
                    }
    
                    callClient = session.getIdcClient();
                } else {
                    callClient = manager.createClient(connectString);
                }  
    
                // If the DataFactory isn't initialized at create time, the host application needs to initialize via:
                callClient.getDataFactory().createResultSet();
    
                if (timeout > -1) {
                    callClient.getConfig().setSocketTimeout(timeout);
                }
    
                // Setup UCM client for SSL connections
                if (useSSL && currentRidcProtocol  == RidcProtocol.IDC)
                {
                    resolveSslParameters(); // gets keystore and alias contents and sets keystoreFile
                    ((IntradocClientConfig)callClient.getConfig()).setKeystoreFile(keystoreFile);
                    ((IntradocClientConfig)callClient.getConfig()).setKeystorePassword(keystorePassword);
                    ((IntradocClientConfig)callClient.getConfig()).setKeystoreAlias(keystoreAlias);
                    ((IntradocClientConfig)callClient.getConfig()).setKeystoreAliasPassword(keystoreAliasPassword);
                }
    
                DataBinder callBinder = callClient.createBinder();
    
                if(this.forceEnglishUS) {
                    callBinder.putLocal("UserLocale", "English-US");
                }
    
                // Pass the user locale to the UCM
                DataObjectEncodingUtils.addLocaleInfo(callBinder);
                callBinder.putLocal("IdcService", this.serviceToCall);
    
                if(this.serviceParams != null) {
                    for(String key : this.serviceParams.keySet()) {
                        callBinder.putLocal(key, this.serviceParams.get(key));
                    }
                }
    
                for(String nextName : this.dataResultSets.keySet()) {
                    callBinder.addResultSet(nextName, this.dataResultSets.get(nextName));
                }
    
                // If a DataBinder was added, serialize it into the request call
                if (this.dataBinder != null) {
                    StringWriter sw = new StringWriter();
                    HdaBinderSerializer binderSerializer = new HdaBinderSerializer("UTF-8", callClient.getDataFactory());
                    binderSerializer.serializeBinder(sw, dataBinder);
                    callBinder.putLocal("serializedBinder", sw.toString());
                }
    
                if (this.fileContentName != null && this.transferFileToUpload != null) {
                    callBinder.addFile(this.fileContentName, this.transferFileToUpload);
                } else if (this.fileContentName != null && this.fileToUpload != null) {
                    callBinder.addFile(this.fileContentName, new File(this.fileToUpload));
                }
    
                IdcContext idcContext = null;
                
                // The admin user name is chosen by mode alone and returned for the caller's use;
                // it doesn't affect the context built here.
                String adminIdcContextUser = null;
                
                // In Fusion Applications mode the admin context user is the application id, otherwise sysadmin.
                if ( ServerInfo.isFusionAppsMode() )
                {
                    adminIdcContextUser = "FUSION_APPS_FIN_ADF_APPID";
                }
                else
                {
                    adminIdcContextUser = "sysadmin";
                }
                if (currentRidcProtocol  == RidcProtocol.JAXWS) {
                    idcContext = session.getIdcContext();
                    addLBRDetails(callBinder);
                } else if (isHttpRequest){
                    idcContext = new IdcContext(this.requestUser, this.httpRequestPassword);
                } else   {
                         // Authentication not yet implemented, just fill in a user
                    idcContext = new IdcContext(this.requestUser);
                    addLBRDetails(callBinder);
                }
    
                // The map keys IdcClient, IdcContext and AdminIdcContextUser are the lookup names
                // callers use.
                connInfo.put ("IdcClient", callClient);
                connInfo.put ("IdcContext", idcContext);
                connInfo.put ("AdminIdcContextUser", adminIdcContextUser);
            } catch (ServiceException ex) {
                throw ex;
            } catch (IdcClientException ex) {
                // A client failure clears the cached protocol, as a failed call does, and is then
                // logged instead of thrown.
                clearPreferredRidcProtocol(currentMachine);
                ExceptionHandler.logAndIgnoreException(ex);
            } finally {
                // The pooled session is released here before the map is returned, even though the
                // map holds that session's client and context.
                if (sessionPool != null) {
                    if (session != null)
                        sessionPool.release(session);
                }         
                DMSOperationRecorder.stopPhaseEvent(logPoint);
            } 
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
        }
        
        return connInfo;
    }
}
