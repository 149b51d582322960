/*
 * Manages stored connection definitions: creating, modifying, reading, listing and deleting them.
 * A parallel set of REST entry points reports the same failures as JAX-RS exceptions instead of
 * ImagingException. Every public operation opens a timing point and closes it in a finally block,
 * checks permissions, validates through ConnectionServiceUtils and ConnectionValidator, and
 * persists through a per-instance DefinitionManager. All reads funnel through getSingleConnection,
 * which loads one definition and reshapes its details by dropping keys, moving a remote primary
 * machine into the secondary pool and building BPEL addresses. Creates are serialized on a static
 * lock shared by all instances; modifies and deletes are not.
 */
package oracle.imaging.connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServerErrorException;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.Connection.Ability;
import oracle.imaging.Connection.ConnectionType;
import oracle.imaging.Connection.SectionFlag;
import oracle.imaging.Connection.SectionSet;
import oracle.imaging.ConnectionService;
import oracle.imaging.Definition;
import oracle.imaging.Definition.Security;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SystemSecurity.SystemArea;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.MachinePort;
import oracle.imaging.common.MachinePort.Type;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.repository.RepositoryInitializer;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.repository.RepositoryManagerUtils;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.imaging.validation.ConnectionValidator;
import oracle.imaging.validation.Validator;

import org.eclipse.persistence.exceptions.DatabaseException;

public class ConnectionServiceImpl extends BaseServiceImpl implements ConnectionService {
    /**
     * Store for Connection definitions, owned by this instance; its view ability is widened only
     * through enableSystemView.
     */
    private DefinitionManager<Connection> definitionManager;
    private ConnectionServiceUtils utils;
    /**
     * Shared instance from PolicyManager.getInstance, used only in getSingleConnection to complete
     * the security list of a loaded connection.
     */
    private PolicyManager policyManager;

    // Held static to be used across multiple ConnectionServiceImpl instances.
    static Object lock = new Object();

    /**
     * Construct the service.
     */
    public ConnectionServiceImpl(){
        super();
        // Each instance builds its own DefinitionManager, so a view mode set by enableSystemView
        // stays with this instance and does not leak to other service objects.
        definitionManager = new DefinitionManager<Connection>(Connection.class);
        utils = new ConnectionServiceUtils();
        policyManager = PolicyManager.getInstance();
    }

    /**
     * Construct the service with the web service context, used to extract session information
     * @param wsContext context to extract session information from
     */
    public ConnectionServiceImpl(WebServiceContext wsContext) {
        super(wsContext);
        definitionManager = new DefinitionManager<Connection>(Connection.class);
        utils = new ConnectionServiceUtils();
        policyManager = PolicyManager.getInstance();
    }

    /**
     * Construct the service with session information
     * @param sessionData session data to be use in this operation
     */
    public ConnectionServiceImpl(SessionData sessionData) {
        super(sessionData);
        definitionManager = new DefinitionManager<Connection>(Connection.class);
        utils = new ConnectionServiceUtils();
        policyManager = PolicyManager.getInstance();
    }

    /**
     * The check compares class objects by identity. Only RepositoryManagerFactory.class passes; a
     * null, a subclass or any other class gets an IllegalArgumentException with no message, and
     * the view mode is left unchanged.
     */
    public void enableSystemView(Class callingClass) {
        // Make sure that only repository manager factory gains access to this view mode
        if (callingClass != RepositoryManagerFactory.class) {
            throw new IllegalArgumentException();
        }
        // From here on, every list and retrieve made through this instance's definitionManager
        // runs in SYSTEM_VIEW; nothing in this class switches it back.
        definitionManager.setViewAbility(DefinitionManager.Ability.SYSTEM_VIEW);
    }

    @Override
    public NameId createConnection(Connection connection) throws ImagingException, ValidationException {
        // The interface path always passes preserveDefId as false; only direct callers of the
        // two-argument overloads can pass true through to storeDefinition.
        return createConnection(connection, false);
    }

    public NameId createConnection(Connection connection, boolean preserveDefId) throws ImagingException,
            ValidationException {
        
        // The static lock spans the permission check, the unique-name check and the store. Two
        // creates in this JVM, on any instance, therefore cannot both pass
        // performUniqueNameValidation before either has stored. createRestConnection takes the
        // same lock.
        synchronized (lock)
        {

            // The timing point is closed in the finally block, so it ends on a normal return and
            // on every exception.
            TimingLogPoint logPoint = enterServiceOperation("createConnection");
            try {
                // validate permission
                SystemManager systemManager = new SystemManager();
                // A fresh SystemManager is asked for CONNECTIONS-area rights on each call. Without
                // create rights the method fails before anything is logged, validated or stored.
                if (!systemManager.getPermissions(SystemArea.CONNECTIONS).getCreate()) {
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002");
                }
                // Log the props
                logger.getJavaLogger()
                        .log(Level.INFO, "TCM-15002", ConnectionServiceImpl.this.getConnectionDetails(connection));
    
                // validate unique name and other creation attributes
                validateCreateConnection(connection);
    
                // Only repository-type connections are probed for configuration; every other type
                // goes straight to storage.
                if (connection.getProperties().getType() == ConnectionType.REPOSITORY) {
                    RepositoryInitializer repository =
                            RepositoryInitializer.getInstance(connection, SessionContext.getSessionData());
    
                    // Validate configured repositories
                    boolean isConfigured = repository.isRepositoryConfigured();
                    // An unconfigured repository is still accepted unless its type is UCM10G or
                    // UCM11G. For example, an unconfigured repository of another type is stored as
                    // is, while an unconfigured UCM11G one aborts the create with an
                    // ImagingException before the store.
                    if (!isConfigured) {
                        // UCM repositories must be configured before they can be used
                        if (repository.getRepositoryType() == RepositoryDetail.TYPE.UCM10G ||
                                       repository.getRepositoryType() == RepositoryDetail.TYPE.UCM11G) 
                        {                        
                            throw new ImagingException(SessionContext.getUserLocale(), "TCM-99009");
                        }
                    }
                }
                                
                // Flag the connection's system GUID as updated
                connection.getDetails().put("repository.updated.systemguid", Boolean.toString(true));
                
                // Store the definition and set the assigned id on the connection
                NameId inputNameId = definitionManager.storeDefinition(connection, null, preserveDefId);
                // Writes the id assigned by storeDefinition back onto the caller's object, so
                // afterwards the input Connection and the returned NameId carry the same id.
                connection.setId(inputNameId.getId());
                logger.getJavaLogger().log(Level.INFO, "TCM-15003");
                
                return inputNameId;
                
            } catch (ValidationException e) {
                // Only validation failures are logged as warnings and rethrown unchanged.
                // Permission, repository and store failures propagate without this log line.
                logger.getJavaLogger().log(Level.WARNING, "TCM-15004", e.toString());
                throw e;
            } finally {
                exitServiceOperation(logPoint);
            }
        
        }

    }

    // Changes required for REST : Throw WebApplicationExceptions according to REST calls
    // as opposed to ImagingExceptions in case of general calls
    public NameId createRestConnection(Connection connection, boolean preserveDefId, String userName) throws ImagingException, ForbiddenException, ServerErrorException {
        
        // Same static lock as createConnection, so standard and REST creates are serialized
        // against each other.
        synchronized (lock)
        {

            // REST operations use the enterRestServiceOperation and exitRestServiceOperation pair
            // instead of the standard one.
            TimingLogPoint logPoint = enterRestServiceOperation("createRestConnection");
            try 
            {
                // validate permission
                SystemManager systemManager = new SystemManager();
                if (!systemManager.getPermissions(SystemArea.CONNECTIONS).getCreate()) 
                {
                    String exMessage =
                          ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED",
                                                 new Object[] { userName });
                    // The forbidden message names the userName argument supplied by the caller,
                    // not a name read from the session.
                    throw new ForbiddenException(exMessage);
                }
                // Log the props
                logger.getJavaLogger()
                        .log(Level.INFO, "TCM-15002", ConnectionServiceImpl.this.getConnectionDetails(connection));

                // validate unique name and other creation attributes
                validateCreateConnection(connection);

                if (connection.getProperties().getType() == ConnectionType.REPOSITORY) 
                {
                    RepositoryInitializer repository =
                            RepositoryInitializer.getInstance(connection, SessionContext.getSessionData());

                    // Validate configured repositories
                    boolean isConfigured = repository.isRepositoryConfigured();
                    if (!isConfigured) 
                    {
                        // UCM repositories must be configured before they can be used
                        if (repository.getRepositoryType() == RepositoryDetail.TYPE.UCM10G ||
                          repository.getRepositoryType() == RepositoryDetail.TYPE.UCM11G) 
                        {                        
                            // Unlike the other failures in this method, an unconfigured UCM
                            // repository still surfaces as ImagingException, not as a JAX-RS
                            // exception.
                            throw new ImagingException(SessionContext.getUserLocale(), "TCM-99009");
                        }
                    }
                }
                                
                // Flag the connection's system GUID as updated
                connection.getDetails().put("repository.updated.systemguid", Boolean.toString(true));
                
                // Store the definition and set the assigned id on the connection
                NameId inputNameId = definitionManager.storeDefinition(connection, null, preserveDefId);
                connection.setId(inputNameId.getId());
                logger.getJavaLogger().log(Level.INFO, "TCM-15003");
                
                return inputNameId;
                
            } catch (ValidationException e) {
                String exMessage = ApiMessages.getMessage(
                  SessionContext.getUserLocale(), "DEFINITION_CREATE_FAILURE_MESSAGE", new Object[] {"Connection" });
                String valExMessage = e.getLocalizedMessage();
                // The localized validation text is appended directly after the create-failure
                // message, with no separator, and reported as InternalServerErrorException.
                throw new InternalServerErrorException(exMessage + valExMessage);
            } finally {
                exitRestServiceOperation(logPoint);
            }
        }

    }

    @Override
    public void modifyConnection(Connection connection, SectionSet sectionSet) throws ImagingException,
            ValidationException {
        // Unlike create, modify does not take the static lock, so two modifies of the same
        // connection may interleave.
        TimingLogPoint logPoint = enterServiceOperation("modifyConnection");
        try {
            // validate the section set parameter
            utils.validateSectionSet(sectionSet, true);
            // retrieve the existing connection
            Connection existingConn = definitionManager.retrieveDefinition(connection.toNameId(), true);
            if (existingConn == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026");
            }
            // Merge the input connection with the existing connection based on the section set
            Connection mergedConnection = utils.mergeSections(connection, existingConn, sectionSet);
            // Log the input connection
            logger.getJavaLogger().log(Level.INFO, "TCM-15002", ConnectionServiceImpl.this.getConnectionDetails(connection));

            // validate unique name and other modify attributes
            validateModifyConnection(existingConn, mergedConnection, sectionSet);

            // Perform the modify
            definitionManager.modifyDefinition(mergedConnection, null);
            // Reached only after modifyDefinition returns. What was stored is the merged
            // connection, never the raw input.
            logger.getJavaLogger().log(Level.INFO, "TCM-15003");
        } catch (ValidationException e) {
            // As in createConnection, only validation failures are logged before being rethrown.
            logger.getJavaLogger().log(Level.WARNING, "TCM-15004", e.toString());
            throw e;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    // Changes required for REST : Throw WebApplicationExceptions according to REST calls
    // as opposed to ImagingExceptions in case of general calls
    public void modifyRestConnection(Connection connection, SectionSet sectionSet) throws ImagingException, NotFoundException, ServerErrorException 
    {
        // Same steps as modifyConnection. A missing definition becomes NotFoundException and
        // validation failures become InternalServerErrorException, while permission failures
        // raised in validateModifyConnection still surface as ImagingException.
        TimingLogPoint logPoint = enterRestServiceOperation("modifyRestConnection");
        try 
        {
            // validate the section set parameter
            utils.validateSectionSet(sectionSet, true);
            // retrieve the existing connection
            Connection existingConn = definitionManager.retrieveDefinition(connection.toNameId(), true);
            if (existingConn == null) 
            {
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND",
                                                          new Object[] { "Connection" });
                 throw new NotFoundException(exMessage);
            }
            // Merge the input connection with the existing connection based on the section set
            Connection mergedConnection = utils.mergeSections(connection, existingConn, sectionSet);
            // Log the input connection
            logger.getJavaLogger().log(Level.INFO, "TCM-15002", ConnectionServiceImpl.this.getConnectionDetails(connection));

            // validate unique name and other modify attributes
            validateModifyConnection(existingConn, mergedConnection, sectionSet);

            // Perform the modify
            definitionManager.modifyDefinition(mergedConnection, null);
            logger.getJavaLogger().log(Level.INFO, "TCM-15003");
        } catch (ValidationException e) 
        {
            String exMessage = ApiMessages.getMessage(
              SessionContext.getUserLocale(), "DEFINITION_CREATE_FAILURE_MESSAGE", new Object[] {"Connection" });
            String valExMessage = e.getLocalizedMessage();
            throw new InternalServerErrorException(exMessage + valExMessage);
        } finally {
            exitRestServiceOperation(logPoint);
        }
    }

    /**
     * Null-tolerant text for log messages. createConnection logs its input before
     * validateCreateConnection rejects a null, so this must not dereference the argument.
     */
    private String getConnectionDetails(Connection connection) {
        return (connection != null) ? connection.toString() : "null";
    }

    @Override
    public List<NameId> listConnections(Ability ability) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("listConnections");
        try {
            // List the definitions based on the passed in abilities
            List<NameId> connIds = definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));
            return connIds;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    // Changes required for REST : Using modified REST calls separately that throw
    // web application exceptions as required by the REST layer
    private List<NameId> listRestConnections(Ability ability) throws ImagingException 
    {
        // Opens no timing point of its own, because its only caller, getRestConnections, already
        // has one open.
        List<NameId> connIds = definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));
        return connIds;
    }

    // Changes required for REST : Method implemented differently to get rest connections based
    // on a given list of NameIDs
    public List<Connection> getRestConnections(List<NameId> connNameIds, SectionSet sectionSet, Ability ability) throws ImagingException, BadRequestException 
    {
        TimingLogPoint logPoint = enterRestServiceOperation("getRestConnections");
        List<NameId> repoNameIds;
        try 
        {
            // List the connections available for the given ability
            repoNameIds = listRestConnections(ability);
            // The section set is checked after the listing query has already run, so an invalid
            // set still costs one list call.
            utils.validateSectionSet(sectionSet, false);

            List<Connection> connList = new ArrayList<Connection>();
            List<String> connNameIdsNames = new ArrayList<String>();

            try 
            {
                // A validation failure of any requested NameId becomes a BadRequestException whose
                // message embeds the whole requested list.
                definitionManager.validateNameIds(connNameIds);
            } catch (ImagingException ex) 
            {
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                           "INVALID_QUERY_ATTRIBUTE", new Object[] {connNameIds,"name"});
                throw new BadRequestException(exMessage);
            }
            
            // Only names are collected, so matching against the listing is by name alone and any
            // ids in the request are ignored.
            for (NameId nameId : connNameIds) 
            {
                connNameIdsNames.add(nameId.getName());
            }
            
            // If list of NameIds is empty add every connection, otherwise only the requested
            // ones that are in the complete list of NameIds
            
            for (NameId nameId : repoNameIds) 
            {
                // The loop walks the listing, not the request. Results therefore come back in
                // listing order, requested names absent from the listing are dropped silently, and
                // a name requested twice is returned once. Example: with listing [A, B, C] and
                // request [C, X], only C is loaded; with an empty request, A, B and C are all
                // loaded.
                if (connNameIdsNames.isEmpty()) 
                {
                    // A connection that disappears between listing and loading makes
                    // getSingleConnection return null, and it is left out rather than failing the
                    // call.
                    Connection conn = getSingleConnection(nameId, sectionSet);
                    if (conn != null) 
                    {
                        connList.add(conn);
                    }
                } 
                else if (!connNameIdsNames.isEmpty() && connNameIdsNames.contains(nameId.getName())) 
                {
                    Connection conn = getSingleConnection(nameId, sectionSet);
                    if (conn != null) 
                    {
                        connList.add(conn);
                    }
                }
            }
            return connList;
        } 
        finally 
        {
            exitRestServiceOperation(logPoint);
        }
    }

    // Changes required for REST : REST implementation for getting a connection
    // based on NameId
    public Connection getRestConnection(NameId connNameId, SectionSet sectionSet) throws NotFoundException, ImagingException 
    {
        TimingLogPoint logPoint = enterRestServiceOperation("getRestConnection");
        try 
        {
            // Follows the same validate, check and load sequence as getConnection; only the
            // exception raised for a missing connection differs.
            definitionManager.validateNameId(connNameId);
            // validate the section set parameter
            utils.validateSectionSet(sectionSet, false);
            Connection conn = getSingleConnection(connNameId, sectionSet);
            if (conn == null) 
            {
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", 
                  new Object[] { "Connection" });
                throw new NotFoundException(exMessage);
            }
            return conn;
        } 
        finally 
        {
            exitRestServiceOperation(logPoint);
        }
    }

    public Connection getConnection(NameId connNameId, SectionSet sectionSet) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getConnection");
        try {
            definitionManager.validateNameId(connNameId);
            // validate the section set parameter
            utils.validateSectionSet(sectionSet, false);
            Connection conn = getSingleConnection(connNameId, sectionSet);
            // A null here means the connection is not found. Database failures have already been
            // wrapped as ImagingException inside getSingleConnection.
            if (conn == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026");
            }
            return conn;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    @Override
    public List<Connection> getConnections(List<NameId> connNameIds, SectionSet sectionSet) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getConnections");
        try {
            // All ids are validated up front, so one invalid NameId fails the whole call before
            // any connection is loaded.
            definitionManager.validateNameIds(connNameIds);
            // validate the section set parameter
            utils.validateSectionSet(sectionSet, false);
            List<Connection> connList = new ArrayList<Connection>();
            for (NameId nameId : connNameIds) {
                Connection conn = getSingleConnection(nameId, sectionSet);
                // Ids that resolve to nothing are silently skipped, so the result can be shorter
                // than the input list.
                if (conn != null) {
                    connList.add(conn);
                }
            }
            return connList;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    public void deleteConnection(NameId connNameId) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("deleteConnection");
        EntityManager em = null;
        try {
            definitionManager.validateNameId(connNameId);
            // One EntityManager serves both the find and the delete, so deleteDefinition receives
            // the very object loaded in this context.
            em = definitionManager.openEntityManager();
            // retrieve the connection specified by the NameId
            Connection conn = definitionManager.findDefinition(em, connNameId, false);
            if (conn == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026");
            }
            // verify security for deleting connection
            if (!conn.getPermissions().getDelete()) {
                // Delete rights come from the stored definition's own permissions, not from the
                // CONNECTIONS system area that create checks.
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002");
            }
            // The usage check runs before anything is removed, so a connection still referenced by
            // an application keeps both its keystore file and its definition.
            verifyConnectionNotUsed(conn);
            // The keystore file is removed before the definition. If deleteDefinition then throws,
            // the file is already gone.
            checkAndDeleteJksFile(conn);
            definitionManager.deleteDefinition(em, conn);
        } finally {
            definitionManager.closeEntityManager(em);
            exitServiceOperation(logPoint);
        }
    }

    // Changes required for REST : Using modified REST calls separately that throw 
    // web application exceptions as required by the REST layer
    public void deleteRestConnection(NameId connNameId, String userName) throws NotFoundException, ForbiddenException, ImagingException
    {
        // Same order as deleteConnection. The missing and forbidden cases become NotFoundException
        // and ForbiddenException, and the forbidden message uses the userName argument.
        TimingLogPoint logPoint = enterRestServiceOperation("deleteRestConnection");
        EntityManager em = null;
        try 
        {
            definitionManager.validateNameId(connNameId);
            em = definitionManager.openEntityManager();
            // retrieve the connection specified by the NameId
            Connection conn = definitionManager.findDefinition(em, connNameId, false);
            if (conn == null) 
            {
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND",
                  new Object[] { "Connection" });
                throw new NotFoundException(exMessage);
            }
            // verify security for deleting connection
            if (!conn.getPermissions().getDelete()) 
            {
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED",
                  new Object[] { userName });
                throw new ForbiddenException(exMessage);
            }
            verifyConnectionNotUsed(conn);
            checkAndDeleteJksFile(conn);
            definitionManager.deleteDefinition(em, conn);
        } 
        finally 
        {
            definitionManager.closeEntityManager(em);
            exitRestServiceOperation(logPoint);
        }
    }
    
    private void checkAndDeleteJksFile(Connection conn) 
    {
        // The path is derived from the DOMAIN_HOME environment variable and the connection id. For
        // example, id 42 gives <DOMAIN_HOME>/config/fmwconfig/imaging-keystore-42.jks.
        String JPS_CONFIG_DIR = System.getenv("DOMAIN_HOME") + "/config/fmwconfig";
        
        String fileName = JPS_CONFIG_DIR+"/imaging-keystore-" + conn.getId() + ".jks";

        // Remove the connection's keystore file if present
        if(ServerUtils.fileExists(fileName))
            ServerUtils.deleteFile(fileName);
    }
    
    /**
     * Uses a separate Application manager created in SYSTEM_VIEW, so the lookup is made at system
     * view rather than this instance's own view ability.
     */
    private void verifyConnectionNotUsed(Connection conn) throws ImagingException {
        // List all application data for apps - admin listing should find anything that still has a tie to the connection
        DefinitionManager<Application> adminManager =
                new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW);

        // Both queries run before either is checked, so each delete costs two listings even when
        // the first already finds a user.
        List<NameId> applicationsByRepository = adminManager.listDefinitions(DefinitionManager.Ability.APP_BY_REPOSITORY,
                                                                             conn.getId());
        List<NameId> applicationsByBpel =
            adminManager.listDefinitions(DefinitionManager.Ability.APP_BY_BPEL_CONNECTION, conn.getId());

        // Fail if any application still uses the connection, checking repository usage first
        if (applicationsByRepository.size() > 0) {
            // Repository usage is reported first. When both lists are non-empty, only the
            // repository list appears in the message.
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-15001",
                                       new String[] { applicationsByRepository.toString() });
        }

        if (applicationsByBpel.size() > 0) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-15001",
                                       new String[] { applicationsByBpel.toString() });
        }
    }

    /**
     * Null is rejected before any lookup. The name check runs before attribute validation, so a
     * duplicate name fails the create even when other attributes are also invalid. A null existing
     * definition marks the name check as a create.
     */
    private void validateCreateConnection(Connection conn) throws ImagingException {
        if (conn == null) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-15000");
        }

        // validate unique name on create
        definitionManager.performUniqueNameValidation(conn, null);
        
        // perform validation of additional connection attributes
        validateConnection(conn);
    }

    /**
     * Order: the merged name is checked against the stored one, then the permission rules are
     * applied using the stored definition's rights, then the merged result's attributes are
     * validated.
     */
    private void validateModifyConnection(Connection existingConn, Connection mergedConn, SectionSet sectionSet) throws ImagingException {
        // validate unique name (on modify)
        definitionManager.performUniqueNameValidation(mergedConn, existingConn);
        // validate security attributes on modify
        performModifySecurityValidation(sectionSet, existingConn);
        // perform validation of additional connection attributes
        validateConnection(mergedConn);
    }

    /**
     * Without modify rights, the section set must be exactly SECURITY. For example, {SECURITY}
     * passes this block, while {SECURITY, PROPERTIES} or {PROPERTIES} is refused.
     */
    private void performModifySecurityValidation(SectionSet sectionSet, Definition definition) throws ImagingException {
        // If the user does not have modify permission then the user must be modifying only the security section
        if (!definition.getPermissions().getModify()) {
            boolean accessOk = false;
            if (sectionSet.contains(SectionFlag.SECURITY)) {
                accessOk = true;
                EnumSet<SectionFlag> sectionFlags = sectionSet.getEnumSet();
                // Verify that there are no non-security sections
                for (SectionFlag sectionFlag : sectionFlags) {
                    if (!sectionFlag.equals(SectionFlag.SECURITY)) {
                        accessOk = false;
                    }
                }
            }
            if (!accessOk) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002");
            }
        }
        // Applied whether or not modify rights exist: any change touching SECURITY also needs
        // grant-access. A user holding modify but not grant who includes SECURITY is refused, and
        // one holding neither can change nothing.
        if (sectionSet.contains(SectionFlag.SECURITY) && !definition.getPermissions().getGrantAccess()) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-06016");
        }
    }

    /**
     * Runs every ConnectionValidator rule over all sections except PERMISSIONS and HISTORY. It
     * collects every error instead of stopping at the first, and throws a single
     * ValidationException carrying the full list.
     */
    public void validateConnection(Connection conn) throws ImagingException {
        // Prepare validation context - validating all sections except permissions and history
        ConnectionValidator.Context context =
            new ConnectionValidator.Context(SectionSet.allExcept(SectionFlag.PERMISSIONS, SectionFlag.HISTORY), conn);

        // Perform validation of attributes
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();
        Validator.validate(conn, context, validationErrors, ConnectionValidator.class);

        if (validationErrors.size() > 0) {
            throw new ValidationException(validationErrors);
        }
    }

    private Connection getSingleConnection(NameId connectionId, SectionSet sectionSet) throws ImagingException {
        Connection returnConnection = null;
        // These two flags decide whether retrieveDefinition also loads history and security, so
        // unrequested sections cost no extra loading.
        boolean loadHistory = sectionSet.contains(SectionFlag.HISTORY);
        boolean loadSecurity = sectionSet.contains(SectionFlag.SECURITY);

        EntityManager em = null;
        try {
            em = definitionManager.openEntityManager();
            returnConnection = definitionManager.retrieveDefinition(em, connectionId, loadSecurity, loadHistory);

            if (returnConnection != null) {
                // Expand all related sections and ensure security contains all permission items
                utils.copySections(returnConnection, sectionSet);
                // The security list is sorted before ensureSecurityItems and then set back, so a
                // requested security section comes back ordered and completed with all permission
                // items.
                if (sectionSet.contains(SectionFlag.SECURITY)) {
                    List<Security> securityList = returnConnection.getSecurity();
                    Collections.sort(securityList);
                    policyManager.ensureSecurityItems(securityList);
                    returnConnection.setSecurity(securityList);
                }

                // Update details
                if (returnConnection.getDetails() != null) {

                    // Matched case-insensitively, so a key stored as repository.ucm.version is
                    // removed too.
                    String CONNECTION_REPOSITORY_UCM_VERSION_KEY = "repository.UCM.version";

                    // Remove the UCM version key from the returned detail list
                    Connection.Details details = returnConnection.getDetails();
                    Set<String> detailKeys = details.keySet();
                    // Only the first case-insensitive match is removed. The loop breaks right
                    // after the removal, so it never advances its iterator once the key set has
                    // changed.
                    for (String detailKey : detailKeys) {
                        if (detailKey.compareToIgnoreCase(CONNECTION_REPOSITORY_UCM_VERSION_KEY) == 0) {
                            detailKeys.remove(detailKey);
                            break;
                        }
                    }

                    // Remove the deprecated repository.admin from the detail list
                    String deprecatedAdminKey = "repository.admin";
                    // Unlike the UCM version key, this key is matched with exact case.
                    if (details.containsKey(deprecatedAdminKey)) {
                        details.remove(deprecatedAdminKey);
                    }

                    // For UCM/IMR repositories whose machine is not localhost, move the primary
                    // machine into the secondary pool
                    if (details.containsKey("repository.type")) {
                        String repoType = details.get("repository.type");
                        // The repository type is compared case-insensitively, but the machine is
                        // compared to localhost case-sensitively. A machine stored as LOCALHOST is
                        // therefore moved into the pool.
                        if (repoType != null && (repoType.equalsIgnoreCase("UCM") || repoType.equalsIgnoreCase("IMR"))) {
                            if (details.containsKey("repository.machine")) {
                                String machineName = details.get("repository.machine");
                                if (machineName != null && machineName.compareTo("localhost") != 0) {
                                    // updateMachinePool reads repository.machine and
                                    // repository.port, so it must run before these two keys are
                                    // removed.
                                    updateMachinePool(details);
                                    details.remove("repository.machine");
                                    details.remove("repository.port");
                                }
                            }
                        }
                    }

                    // Provide the appropriate BPEL provider URL
                    if (details.containsKey("bpel.machine") &&
                        (details.containsKey("bpel.sslport") || details.containsKey("bpel.port")) &&
                        !details.containsKey("bpel.front.address")) {
                        // Runs only when a machine and at least one port are present and no front
                        // address exists yet. After the rewrite below the front address exists, so
                        // this block never reruns on the same object.
                        String machine = details.get("bpel.machine");
                        // When both ports are stored, the SSL port wins and the plain port is
                        // discarded.
                        boolean usesSSL = details.containsKey("bpel.sslport");
                        String port = usesSSL ? details.get("bpel.sslport") : details.get("bpel.port");

                        String providerProtocol = null;
                        String protocol = null;
                        if (usesSSL) {
                            providerProtocol = "t3s";
                            protocol = "https";
                        } else {
                            providerProtocol = "t3";
                            protocol = "http";
                        }

                        String frontMachine = machine;
                        if (frontMachine.contains(",")) {
                            // Use only the first machine of the list for the front address
                            int index = frontMachine.indexOf(",");
                            frontMachine = frontMachine.substring(0,index);
                            frontMachine = frontMachine.trim();
                        }
                        
                        String provider = String.format("%s://%s:%s", providerProtocol, machine, port);
                        String frontAddr = String.format("%s://%s:%s", protocol, frontMachine, port);

                        // All three raw keys are removed, including an unused plain port, so only
                        // bpel.front.address and bpel.provider remain.
                        details.remove("bpel.machine");
                        details.remove("bpel.port");
                        details.remove("bpel.sslport");
                        details.put("bpel.front.address", frontAddr);
                        details.put("bpel.provider", provider);
                    }

                }

                // Relabels a stored type whose name is bpel, in any case, as WORKFLOW on the
                // returned object.
                if (returnConnection.getProperties() != null && 
                    returnConnection.getProperties().getType().toString().equalsIgnoreCase("bpel")) {
                    returnConnection.getProperties().setType(ConnectionType.WORKFLOW);                                    
                }

            } else {
                // A missing connection is only logged at FINER, and null is returned; the callers
                // decide whether that is an error.
                logger.log(Level.FINER, "NameId {0}, not found.", connectionId.toString());
            }
        } catch (DatabaseException e) {
            // Both database and persistence failures become the same ImagingException with the
            // cause attached.
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777");
        } catch (PersistenceException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777");
        } finally {
            // Closes the EntityManager on every path, including when opening it or loading the
            // definition threw.
            definitionManager.closeEntityManager(em);
        }

        return returnConnection;
    }

    /**
     * Adds the primary repository machine to the secondary pool, unless a machine of the
     * same name is already part of it.
     * @param details Repository details from the connection object that needs to be updated with
     *                the new secondary pool
     */
    private void updateMachinePool(Connection.Details details) {
        // Example: with machine m1 and no stored pool, the pool becomes just m1. With a pool
        // holding m2, m1 is inserted ahead of m2. With a pool already holding M1, the pool is kept
        // as it is.
        String machineName = details.get("repository.machine");
        String machinePort = details.get("repository.port");
        String pool = details.get("repository.secondaries");
        MachinePort addToPool = new MachinePort(machineName, machinePort, Type.SECONDARY);
        List<MachinePort> machinePool = null;
        if (pool != null) {
            machinePool = MachinePort.parseMachines(Type.SECONDARY, pool);
            boolean found = false;
            for (MachinePort testMachine : machinePool) {
                // The match is by name only and ignores case. A same-named secondary on a
                // different port keeps its own port, and the primary's port is dropped.
                if (testMachine.getMachineName().equalsIgnoreCase(machineName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Inserted at index 0, so the former primary becomes the first secondary.
                machinePool.add(0, addToPool);
            }
        } else {
            machinePool = new ArrayList<MachinePort>();
            machinePool.add(addToPool);
        }
        // The old pool value is removed first, then replaced by the rebuilt persistence string for
        // the whole list.
        details.remove("repository.secondaries");
        String poolValue = MachinePort.createPersistenceString(Type.SECONDARY, machinePool);
        details.put("repository.secondaries", poolValue);
    }

    /**
     * Calls the public listConnections and getConnections, so each of them opens and closes its
     * own nested timing point inside this one.
     */
    public List<Connection> listRepositoryConnections(String repositoryType) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("listRepositoryConnections");
        try {
            // Load the properties and details of all repository connections
            // Note that this method only returns connections based on the repository type
            SectionSet sectionSet = Connection.SectionSet.of(SectionFlag.PROPERTIES, SectionFlag.DETAILS);
            List<Connection> repositoryConnections = new ArrayList<Connection>();

            // Retrieve the list of NameIds
            List<NameId> repoNameIds = listConnections(Ability.REPOSITORY);
            // Load the connections based on the NameId and the section set, then filter the connection
            // based on the specified repositoryType parameter.
            List<Connection> conns = getConnections(repoNameIds, sectionSet);
            for (Connection conn : conns) {
                String otherRepositoryType = conn.getDetails().get("repository.type");
                // The match ignores case. For example, a requested type of ucm selects connections
                // whose stored repository.type is UCM.
                if (otherRepositoryType.equalsIgnoreCase(repositoryType)) {
                    repositoryConnections.add(conn);
                }
            }
            return repositoryConnections;
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    public RepositoryDetail getRepositoryDetails(Connection connection) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getRepositoryDetails");
        try {
            // Delegates directly; only the timing point is added here.
            return RepositoryManagerUtils.getRepositoryDetail(connection);
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    public RepositoryDetail isRepositoryConfigured(Connection connection) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("isRepositoryConfigured");
        try {
            // A non-repository connection gets a default RepositoryDetail with nothing set. An
            // unconfigured repository is reported through the flag and never causes an exception
            // here, unlike createConnection.
            RepositoryDetail repositoryDetail = new RepositoryDetail();

            // See if this configured repo is capable of imaging
            if (connection.getProperties().getType() == ConnectionType.REPOSITORY) {
                RepositoryInitializer repository =
                    RepositoryInitializer.getInstance(connection, SessionContext.getSessionData());

                // Validate configured repositories
                repositoryDetail.setImagingCapable(repository.isRepositoryConfigured());
                repositoryDetail.setRepositoryType(repository.getRepositoryType());
            }
            return repositoryDetail;
        } finally {
            exitServiceOperation(logPoint);
        }
    }
}
