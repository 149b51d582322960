package oracle.imaging.axf.service;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.InitialContext;

import oracle.imaging.axf.AxfSolution;
import oracle.imaging.axf.config.AxfConfigurationUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.beans.AxfSolutionAttributes;
import oracle.imaging.axf.data.beans.AxfSolutions;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.resources.AxfSharedException;

@Local(AxfSolutionMediatorLocal.class)
@Remote(AxfSolutionMediatorRemote.class)
@Stateless(name = "AxfSolutionMediator", mappedName = "ejb/AxfSolutionMediator")
@RolesAllowed("**")
public class AxfSolutionMediatorBean implements AxfSolutionMediatorLocal, AxfSolutionMediatorRemote
{

    @EJB
    private AxfSessionManagerLocal sessionManager;
    @Resource
    private SessionContext sessionContext;
    @EJB
    private AxfConfigurationServiceLocal configService;
    private Boolean usernamePassThrough;
    private static final Logger logger = Logger.getLogger("oracle.imaging.axf");


    /**
     * This method executes the specific solution outlined in the inbound request.
     *
     * @param request instance of AxfRequest
     * @return resultant response object
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public AxfResponse execute(AxfRequest request)
    {
        // Start timing this call
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);

        String responseCid = null;
        String authUser = null;
        String soapCaller = null;
        HashMap<String, String> userContext = request.getUserContext();
        if (userContext != null && userContext.containsKey("AUTHENTICATED_USER_ID"))
        {
            authUser = userContext.get("AUTHENTICATED_USER_ID");
        }

        if (userContext != null && userContext.containsKey("SOAP_CALLER_ID"))
        {
            soapCaller = userContext.get("SOAP_CALLER_ID");
        }

        String callerPrincipalName = this.getCallerPrincipalName();
        if (callerPrincipalName != null && callerPrincipalName.length() > 0)
        {
            // A known caller principal takes precedence over the user context
            authUser = callerPrincipalName;
        }

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(this.getClass().getName(), "execute", request);
        }

        // Default we must have a response
        AxfResponse response = new AxfResponse();
        try
        {
            // do we have a solution namespace?  If not we can't do much for the user
            if (request.getSolutionNamespace() == null || request.getSolutionNamespace().length() < 1)
            {
                return null;
            }

            // pickup, or newly created, conversation we will be working within.
            AxfConversation conversation = this.acquireCid(request);
            String cid = request.getConversationId();
            this.bindSoapCaller(conversation, soapCaller, cid);
            if (authUser != null)
            {
                conversation.setConversationItem("AUTHENTICATED_USER_ID", authUser);
                sessionManager.setConversation(cid, conversation);
            }

            // Do we need to pass the username through
            if (this.usernamePassThrough == null)
            {
                AxfSolutionAttributes asa = configService.queryAxfSolutionAttributesByNamespaceKeyName("AXF",
                                                                                   "USERNAME_PASS_THROUGH");
                if (asa != null)
                {
                    String value = asa.getParameterValue();
                    if (value != null)
                    {
                        this.usernamePassThrough = Boolean.parseBoolean(value);
                    }
                }
                // Default is TRUE
                if (this.usernamePassThrough == null)
                {
                    this.usernamePassThrough = Boolean.TRUE;
                }
            }
            
            // handle the possible receipt of a username via the inbound request.
            System.out.println("request.getUsername() is "+request.getUsername());
            if (this.usernamePassThrough && conversation.getUsername() == null)
            {
                if (request.getUsername() == null)
                {
                    throw new AxfException("TCM-90006");
                }
                conversation.setUsername(request.getUsername());
                sessionManager.setConversation(cid, conversation);
            }
            this.validateConversationUsername(conversation, request, authUser, this.usernamePassThrough, soapCaller, cid);

            // regardless of where this call leads us, we'll need a conversation within which to work realistically.
            // with this conversation we now conceptually work
            responseCid = cid;
            if (conversation.getUsername() == null)
            {
                // we need a valid userid therefore we need to 'get' one.
                ParameterSet ps = new ParameterSet(cid);
                ps.getParameters().put("SOLUTION_NAMESPACE", request.getSolutionNamespace());
                ps.getParameters().put("COMMAND_NAMESPACE", request.getCommandNamespace());
                ps.getParameters().putAll(request.getRequestParameters());
                conversation.setParameterSet(ps);
                sessionManager.setConversation(cid, conversation);

                // now figure out where we'll be sending the requestor to on their journey
                StringBuilder url = new StringBuilder(getBaseUrl());
                url.append("/imaging/CommandAuthenticatorFacade.jsp?");
                url.append("cid").append("=").append(cid);
                url.append("&");
                url.append("pid").append("=").append(ps.getParametersetId());
                response = new AxfResponse();
                response.setPid(ps.getParametersetId());
                response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", url.toString()));
            }
            else
            {
                // the requestor has been verified and everything is ready to go.
                // now expand the command and handle
                String solutionContext = expandRequest(request);
                AxfSolution so = lookupSolution(solutionContext);
                response = so.execute(request);
            }
        }
        catch (AxfException aex)
        {
            response = getErrorResponse(aex, request);
        }
        catch (Throwable ex)
        {
            response = getErrorResponse(ex, request);
        }
        finally
        {
            response.setConversationId(request.getConversationId() == null ? null : responseCid);
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(this.getClass().getName(), "execute", response);
            }
        }

        // Log our exit
        logPoint.exit();

        return response;
     }


    /**
     * Use the information in the Axf Solution database to derive the
     * needed information for the actual solution
     *
     * @param request current request object
     * @return fully qualified name the needed solution
     * @throws AxfException any exception which kept us from forming an properly tuned object
     */

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    private String expandRequest(AxfRequest request) throws AxfException
    {
        // Start timing this call
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(this.getClass().getName(), "expandRequest", request);
        }

        // collect the needed solution information from the configuration store.
        if (request.getSolutionNamespace() == null || request.getSolutionNamespace().length() < 1)
        {
            throw new AxfException("TCM-91005", new Object[] { request.getSolutionNamespace() });
        }
        
        AxfSolutions solution = configService.queryAxfSolutionsFindBySolutionNamespace(request.getSolutionNamespace());
        if (solution == null)
        {
            throw new AxfException("TCM-91005", new Object[] { request.getSolutionNamespace() });
        }
        
        // Log our exit
        logPoint.exit();

        return solution.getSolutionContext();
    }

    /**
     * This method represents the mechanism by which the system locate an instance of the specific concrete
     * solution its then attempts to run.
     *
     * @param solutionNamespace name of solution to fetch
     * @return solution object
     * @throws AxfException any potential lookup issue made itself known to us.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    private AxfSolution lookupSolution(String solutionNamespace) throws AxfException
    {
        // Start timing this call
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(this.getClass().getName(), "lookupSolution", solutionNamespace);
        }

        AxfSolution solutionImpl = null;
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.log(Level.FINER, "Got a solution with a name of: " + solutionNamespace);
        }

        try
        {
            InitialContext iContext = new InitialContext();
            solutionImpl = (AxfSolution) iContext.lookup(solutionNamespace);
            if (solutionImpl == null)
            {
                throw new AxfException("TCM-91005", new Object[] { solutionNamespace });
            }
        }
        catch (AxfException ae)
        {
            throw ae;
        }
        catch (Exception e)
        {
            throw new AxfException("TCM-91000", e);
        }

        if (logger.isLoggable(Level.FINER))
        {
            logger.log(Level.FINER, "lookup of " + solutionNamespace + " was sucessful!");
            logger.exiting(this.getClass().getName(), "lookupSolution", solutionImpl);
        }

        // Log our exit
        logPoint.exit();

        return solutionImpl;
    }


    /**
     * The requesting process is responsible for acquiring an CID from the service.  This method assists the process
     * in the required 'get' action and company.
     *
     * @param request current request object
     * @return valid CID
     * @throws AxfException common exception for the processing in process
     */

    private AxfConversation acquireCid(AxfRequest request) throws AxfException
    {
        // Start timing this call
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        AxfConversation conversation = null;
        String cid = request.getConversationId();
        // if not provided, attempt to acquire one for the fellow in charge.
        if (cid == null || cid.length() < 1)
        {
            // first we need to create the cid.
            cid = sessionManager.createConversation(request.getSolutionNamespace());
            request.setConversationId(cid);
            conversation = sessionManager.getConversation(cid);
            if (logger.isLoggable(Level.FINER))
            {
                logger.log(Level.FINER, "Got a new conversation from SessionManager with a CID of:" + cid);
            }
        }
        else
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.log(Level.FINER, "Requestor provided a CID of: " + cid);
            }
            // otherwise attempt to use this fellow
            conversation = sessionManager.getConversation(cid);
            if (conversation == null)
            {
                throw new AxfException("TCM-90001", new Object[] { cid });
            }
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, "Sucessfully retrieved cached conversation: "+cid);
            }
            // validate the incoming request for correctness with the cached conversation from the session.
            if(!conversation.getSolutionNamespace().equals(request.getSolutionNamespace())) {
                throw new AxfException("TCM-91004");
            }
        }
        // Log our exit
        logPoint.exit();
        return conversation;
    }

    /**
     * Enforces the binding between the authenticated user and the conversation owner.
     */
    private void validateConversationUsername(
        AxfConversation conversation,
        AxfRequest request,
        String authUser,
        boolean usernamePassThrough,
        String cid) throws AxfException
    {
        this.validateConversationUsername(conversation, request, authUser, usernamePassThrough, null, cid);
    }

    private void validateConversationUsername(
        AxfConversation conversation,
        AxfRequest request,
        String authUser,
        boolean usernamePassThrough,
        String soapCaller,
        String cid) throws AxfException
    {
        String conversationUsername = conversation.getUsername();
        if (conversationUsername == null)
        {
            return;
        }

        String requestUsername = request.getUsername();
        String boundSoapCaller = this.getConversationItemAsString(conversation, "CONVERSATION_SOAP_CALLER_ID");

        if (soapCaller != null && boundSoapCaller != null)
        {
            this.validateSoapContinuation(boundSoapCaller, authUser, conversationUsername, requestUsername, 
                                          usernamePassThrough, cid);
            return;
        }

        this.validateDirectContinuation(conversationUsername, authUser, requestUsername, usernamePassThrough, cid);
    }

    private void validateSoapContinuation(
        String boundSoapCaller,
        String authUser,
        String conversationUsername,
        String requestUsername,
        boolean usernamePassThrough,
        String cid) throws AxfException
    {
        boolean soapCallerMatches = boundSoapCaller.equalsIgnoreCase(authUser);
        if (soapCallerMatches
            && this.requestUsernameMatches(conversationUsername, requestUsername, usernamePassThrough))
        {
            return; 
        }

        throw new AxfException("TCM-90010", new Object[] { cid });
    }

    private void validateDirectContinuation(
        String conversationUsername,
        String authUser,
        String requestUsername,
        boolean usernamePassThrough,
        String cid) throws AxfException
    {
        boolean authenticatedUserMatches = authUser != null 
                                           && conversationUsername.equalsIgnoreCase(authUser);
        boolean requestUsernameMatches = usernamePassThrough 
                                         && requestUsername != null 
                                         && conversationUsername.equalsIgnoreCase(requestUsername);

        if (!authenticatedUserMatches && !requestUsernameMatches)
        {
            throw new AxfException("TCM-90010", new Object[] { cid });
        }
    }

    private boolean requestUsernameMatches(
        String conversationUsername,
        String requestUsername,
        boolean usernamePassThrough)
    {
        return !usernamePassThrough
               || requestUsername != null && conversationUsername.equalsIgnoreCase(requestUsername);
    }

    private void bindSoapCaller(AxfConversation conversation, String soapCaller, String cid)
    {
        if (soapCaller != null
            && conversation.getUsername() == null
            && this.getConversationItemAsString(conversation, "CONVERSATION_SOAP_CALLER_ID") == null)
        {
            conversation.setConversationItem("CONVERSATION_SOAP_CALLER_ID", soapCaller);
            sessionManager.setConversation(cid, conversation);
        }
    }

    private String getConversationItemAsString(AxfConversation conversation, String key)
    {
        Object value = conversation.getConversationItem(key);
        return value instanceof String ? (String) value : null;
    }

    private AxfResponse getErrorResponse(Throwable t, AxfRequest request)
    {
        // Start timing this call
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
        AxfResponse response = new AxfResponse();
        AxfException aex = null;

        if (! AxfSharedException.class.isInstance(t))
        {
            if (AxfException.class.isInstance(t))
            {
                aex = (AxfException) t;
            }
            else
            {
                aex = new AxfException("TCM-91000", t);
            }
        }
        else
        {
            aex = new AxfException("TCM-91000", t);
        }

        response.setErrorCode(aex.getExceptionCode());
        response.setErrorMessage(aex.getMessage());

        String url = getBaseUrl();

        if ("TCM-91006".equals(aex.getExceptionCode()))
        {
            url += "/imaging/faces/Message/InvalidSession.jspx";
            // Prevent the setting of a response CID that isn't going anywhere
            request.setConversationId(null);
            response.setConversationId(null);
            // Reset error message
            response.setErrorMessage(null);
        }
        else
        {
            url += "/imaging/faces/Message/Message.jspx?errorId=" + aex.getExceptionId();
        }
        response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", url));

        // Log our exit
        logPoint.exit();

        return response;
    }
    
    private String getBaseUrl() 
    {
        String url = null;
        try 
        {
            url = AxfConfigurationUtil.getWebRoot();
        } 
        catch (AxfException ee) 
        {
            logger.log(Level.WARNING, "Unable to determine web root, using default", ee);
            url = "http://localhost:7101";
        }
        return url;
    }

    private String getCallerPrincipalName()
    {
        if (this.sessionContext != null && this.sessionContext.getCallerPrincipal() != null)
        {
            return this.sessionContext.getCallerPrincipal().getName();
        }

        return null;
    }

}
