/*
 * Backing state for a train-style wizard that creates, views or edits one imaging Connection;
 * subclasses supply the type-specific details, properties and storage preparation. The connection
 * is loaded lazily: the first getConnection call runs init. init reads the UID context value, then
 * either builds a new connection that gives the current user full permissions, or fetches the
 * existing one. In edit mode it keeps a deep copy as a baseline. The modification checks compare
 * the working connection with that copy to choose which sections commitTrain sends to the service
 * and whether Submit appears. Train navigation skips stops the user may not edit.
 */
package oracle.imaging.ui.backing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.validator.ValidatorException;

import oracle.adf.view.rich.event.DialogEvent;
import oracle.imaging.AuditEvent;
import oracle.imaging.BasePermissions;
import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.ValidationException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Persistence;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.backing.connection.ConnectionDisplayText;
import oracle.imaging.ui.common.RequestUtils;
import oracle.imaging.ui.model.cache.CacheGroupConnections;
import oracle.imaging.ui.model.security.ItemSecurity;
import oracle.imaging.ui.resources.ResourceStrings;
import oracle.imaging.validation.ValidationService;

/**
 * The abstract class that the options "mode" or wizard for connection
 * editting extends.
 *
 */
public abstract class ConnectionState extends TrainStopSupport
{
  protected static final String TRAIN_STOP_BASIC_INFO = "basicInfo";
  protected static final String TRAIN_STOP_SECURITY = "security";
  protected static final String TRAIN_STOP_SUMMARY = "summary";
  protected static final String TRAIN_STOP_MAPPING = "mapping";
  /**
   * The order added below defines the train route: basicInfo, mapping, security, summary.
   * getTrainRoute returns this shared static list itself.
   */
  private static final List<String> STOP_IDS = new ArrayList<String>();

  static
  {
    STOP_IDS.add(TRAIN_STOP_BASIC_INFO);
    STOP_IDS.add(TRAIN_STOP_MAPPING);
    STOP_IDS.add(TRAIN_STOP_SECURITY);
    STOP_IDS.add(TRAIN_STOP_SUMMARY);
  }
  /**
   * Null until init runs. getConnection triggers init on first use, so most getters here
   * implicitly load the connection.
   */
  private Connection theConnection;
  /**
   * Set only when init ends in edit mode. The name and description checks read it without a guard,
   * so getModifiedSections must only run in edit mode; isDisplaySubmit ensures this by testing
   * editMode first.
   */
  private Connection originalDefinition;
    /**
     * Set by init: true when the request carries no existing connection id. It decides
     * create-versus-modify in commitTrain and bypasses permission checks.
     */
    Boolean newConnection = false;
  /**
   * True for new connections, and for existing ones only when ".modify" was requested and the user
   * holds MODIFY or GRANTACCESS.
   */
  Boolean editMode = false;
  private String errorMessage = null;
  private ItemSecurity connectionSecurity;
  private ConnectionDisplayText displayText;
    ResourceStrings resStrings = new ResourceStrings();

  public ConnectionState()
  {
    super();
    displayText = new ConnectionDisplayText();
  }

  protected Connection getConnection()
  {
    if (theConnection == null)
    {
      init();
    }
    return theConnection;
  }

  /**
   * Initializes the connection incoming information into the connection
   * object.
   *
   * @return true if the connection was initialized, false otherwise
   */
  public boolean getInit()
  {
    return init();
  }

  /**
   * Initializes the connection's incoming information.
   *
   * @return true if the connection was initialized, false otherwise
   */
  private boolean init()
  {
    // Resets the current stop before loading, so the train starts from its beginning.
    setCurrentStopId("");

    // The value for UID is either the ConnectionName or ConnectionName.modify.
    // If it is ConnectionName.modify, extract the ConnectionName without
    // the modify portion.  The modify portion indicates whether the connection
    // will be in edit or read only mode.
    String connectionId = getContextValue("UID");
    // For example, UID "Invoices.modify" is split on dots, giving connectionId "Invoices" and
    // modify true. Without the suffix, the id is used as is and the connection opens read only.
    Boolean modify = false;
    if (connectionId != null && connectionId.contains(".modify"))
    {
      String[] parts = connectionId.split("\\.");
      connectionId = parts[0];
      modify = true;
    }

    try
    {
      // A null NameId means there is no existing connection to load, and init treats the request
      // as creating a new one.
      NameId connectionNameId = RequestUtils.getRequestNameId(null, connectionId);
      if (connectionNameId == null)
      {
        // This is a new connection being created
        logger.finest("establishing new connection");
        newConnection = true;
        editMode = true;

        // Must be assigned before setupNewConnection runs, because its getConnection calls would
        // otherwise re-enter init.
        theConnection = new Connection();
        setupNewConnection();
      }
      else
      {
        // The connection exists for editing
        logger.finest("getting existing connection");
        // An existing connection starts in edit mode only when the ".modify" suffix was present.
        editMode = modify;
        newConnection = false;

        // If connection modification is enabled, check for proper permissions
        getConnection(connectionNameId);
        setupExistingConnection();

        if (editMode)
        {
          // If the permission check fails, the request is downgraded to view mode and an
          // informational message is shown instead of an error.
          if (checkCanModify())
          {
            // modification was requested, and user authorized
            logger.finest("existing application in edit mode");
          }
          else
          {
            // modification was requested but user not authorized
            // reset the modification flag, and indicate appropriate message
            editMode = false;
            displayText.setEditMode(editMode);
            logger.finest("unauthorized attempt to edit connection \"" + getConnection().getName() +
                          "\", switching to view mode");
            //
            // no permission to modify connection 
              FacesContext context = FacesContext.getCurrentInstance();
              // The message is added with a null client id, so it appears as a page-level message
              // rather than on a field.
              FacesMessage message = new FacesMessage(super.getResourceStrings().getApplicationString("TEXT_NO_PERMISSION_TO_MODIFY"));
              message.setSeverity(FacesMessage.SEVERITY_INFO);
              context.addMessage(null,
                  message);    
          }
        }
        else
        {
          logger.finest("existing connection in view mode");
        }
      }

      // The copy is taken after any downgrade to view mode. New connections are always in edit
      // mode, so their baseline is the freshly initialised connection.
      if (editMode)
      {
        // Create a copy of the definition to be used during changes
        originalDefinition = (Connection) Persistence.copyObj(theConnection, Connection.class);
      }
      return true;
    }
    catch (Exception e)
    {
        // The error page is chosen by newConnection as it stood when the exception occurred.
        // Returning false reports the failure to getInit callers.
        ExceptionHandler.logAndIgnoreException(e);
          // show the matching error page for a new or an existing connection
          if (newConnection)
          {
              showCantCreateErrorPage(e);
          }
          else
          {
              showRetrievalErrorPage(e);
          }
          return false;
      }
  }
    /**
     * Use the ConnectionService to get the information for the specified connection.
     *
     * @param nameId identity of connection to get
     */
    private void getConnection(NameId nameId) throws ImagingException, Exception
    {
        // Replaces theConnection with a version fetched with all sections, then prepares map data
        // and display text for it.
        LogPoint lpEnter = logger.logEnteringMethod("getConnection");

        try
        {
            //
            // Get the connection service
            ConnectionService service = super.getConnectionService();

            //
            // Log that we are calling the connection service
            LogPoint lpDepends = logger.logEnteringDependency("getConnection", service.getClass());

            //
            // Get the connection from the service
            theConnection = service.getConnection(nameId, Connection.SectionSet.all());

            //
            // Log the completion of the service
            logger.logExitingDependency(lpDepends);

            //
            // Setup for the existing connection
            setupExistingConnection();
        }
        finally
        {
            // In the finally block, the exit log is recorded even when the service call throws.
            logger.exiting(lpEnter);
        }
    }

  /**
   * Initializes the member variable for secified connection.  These
   * may change from time to time.
   */
  private void setupExistingConnection()
  {
    // Map data is prepared before the display text; both rely on theConnection already being set.
    initializeConnectionMapData();
    setupDisplayText();
  }

  /**
   * Creates the display text object for the different display messages
   * used in template pages.
   */
  private void setupDisplayText()
  {
    // The display text captures the name and mode flags as they are now; init pushes a later
    // downgrade to view mode itself.
    displayText.setDefinitionName(getName());
      displayText.setEditMode(editMode);
      displayText.setNewDefinition(newConnection);
  }

  /**
   * Used to inititize the items required for a connection
   */
  private void setupNewConnection()
  {
    // Order matters. Details are cleared and given initial values, map data is prepared,
    // properties are created, then a fresh Details object replaces the details and
    // setupInitialDetails runs again. Security and display text come last.
    initializeConnectionDetails();
    initializeConnectionMapData();
    // setup properties and default values
    setupNewConnectionProperties();
      // setup connection details with default values
    setupNewConnectionDetails();
    // The current user gets full permissions on the new connection.
    setupNewSecurity(super.getCurrentUser());
    setupDisplayText();
  }

  private void setupNewConnectionProperties()
  {
    //
    // Create properties for the new connection
    Connection.Properties props = new Connection.Properties();

    //
    // Set the properties into the connection
    getConnection().setProperties(props);

    //
    // Setup initial properties
    setupInitialProperties();
  }

  private void setupNewConnectionDetails()
  {
    //
    // Create details for the new connection
    Connection.Details details = new Connection.Details();

    //
    // Set the details into the connection
    getConnection().setDetails(details);

    //
    // Setup initial details for the new connection
    setupInitialDetails();
  }

  private void setupNewSecurity(SecurityMember defaultUser)
  {
    //
    // Create security for the new connection
    getConnection().setSecurity(createConnectionSecurity(defaultUser));
  }

  /**
   * Creates security list for connection with permission
   * set when connection is created.
   *
   * @param user default connection user to use with
   * @return Initialized security array with the current user
   */
  private ArrayList<Definition.Security> createConnectionSecurity(SecurityMember user)
  {
    // With a null user the list stays empty, so the new connection starts with no security
    // entries.
    ArrayList<Definition.Security> connSecurity = new ArrayList<Definition.Security>();

    Definition.Security security = new Definition.Security();

    //
    // If a user is given, setup security for that user, otherwise
    // the list stays empty
    if (user != null)
    {
      security.setName(user.getName());
      security.setType(SecurityMember.Type.USER);
      // The creating user gets every permission, which keeps later permission checks from locking
      // them out.
      security.getPermissions().setAll(true);
      connSecurity.add(security);
    }

    return connSecurity;
  }

  /**
   * Change the state of current session to error and attach the error message (showing in error page).
   */
  private void showCantCreateErrorPage(String errorMessage)
  {
    String errorTitle = super.getResourceStrings().getConnectionString("TITLE_CANT_CREATE_CONNECTION");
    super.setCommonMessage(errorMessage, errorTitle, true);
  }

  private void showCantCreateErrorPage(Exception e)
  {
    // Only the exception's message is shown on the error page.
    showCantCreateErrorPage(e.getMessage());
  }

    private void showRetrievalErrorPage(Exception e)
    {
        String title = super.getResourceStrings().getUserCommonString("ERROR_COULD_NOT_RETRIEVE_CONNECTION");
        // Unlike the create case, the exception itself is passed along with its message.
        super.setCommonMessage(e.getMessage(), title, e);
    }

  /**
   * Cancels the train.  For a new connection the current page is closed;
   * for an existing connection the user is taken back to the connection
   * summary page.
   * @param event the ActionEvent that is being processed
   * @return an empty string
   */
  public String cancelTrain(ActionEvent event)
  {
    // A new connection has no stored summary page to return to, so the dialog is simply closed.
    if (newConnection)
    {
      // if not editting a current connection, close the connection dialog
      closeCurrentPage(event);
    }
    else
    {
      try
      {
        String summaryUrl = getConnectionSummaryURL();
        // For example, a UCM repository connection with id 42 navigates to
        // "ConnectionSummaryUCM.jspx?UID=42".
        String nodeURL = summaryUrl + "?UID=" + getConnection().getId();
        navigateToURL(nodeURL, event);
      }
      catch (Exception ex)
      {
        // Any failure while building the URL falls back to closing the page, so cancel always
        // leaves the train.
        ExceptionHandler.logAndIgnoreException(ex);
        closeCurrentPage(event);
      }
    }

    return "";

  }

    private String getConnectionSummaryURL() throws Exception
    {
        // A UCM repository maps to the UCM summary page; WORKFLOW and, as in the navigation tree's
        // links, any other repository map to the BPEL page. Other types give null.
        switch (getConnection().getProperties().getType())
        {
            case REPOSITORY:
                Connection.Details details = theConnection.getDetails();
                String repoValue = details.get("repository.type");
                //
                // Based on the repository type, go to a specific repository connection summary page
                if ("UCM".equalsIgnoreCase(repoValue))
                {
                   return "ConnectionSummaryUCM.jspx";
                }
            case WORKFLOW:
                return "ConnectionSummaryBPEL.jspx";
            default:
                return null;
        }
    }

  /**
   * Confirms if a delete should be done.  This method is not called until
   * the dialog regarding the delete has returned back.
   * @param event <code>DialogEvent</code> that was selected
   */
  public void confirmDelete(DialogEvent event)
  {
    // Only a yes outcome acts. A new connection was never stored, so nothing is deleted for it and
    // the page stays open.
    if (event.getOutcome().equals(DialogEvent.Outcome.yes))
    {
      try
      {
        if (!newConnection)
        {
          deleteConnection();

            logger.finest("invalidate AppsNavigationBranch cache");
            // The connections cache is invalidated only after a successful delete, so navigation
            // lists drop the removed connection.
            invalidateCache(CacheGroupConnections.class);
            closeCurrentPage(event);
        }
      }
      catch (Exception e)
      {
        // On failure the error is reported in the UI and the page stays open.
        reportErrorInUI(e);
      }
    }
  }

  /**
   * Deletes the connection through the connection service.
   *
   * @throws Exception the inherited exceptions from the connection service
   */
  private void deleteConnection() throws Exception
  {
    // The service comes from the services factory rather than from getConnectionService.
    LogPoint lp = logger.logEnteringMethod("deleteConnection");

    //
    // Get the connection service from the factory
    ConnectionService service = super.getServicesFactory().getConnectionService();

    //
    // Log that we are calling the connection service
    LogPoint lpd = logger.logEnteringDependency("deleteConnection", service.getClass());

    //
    // Delete the connection
    service.deleteConnection(getConnection().toNameId());

    //
    // Log the completion of the service
    logger.logExitingDependency(lpd);

    logger.exiting(lp);
  }

  public String commitTrain(ActionEvent event)
  {
    try
    {
      if (newConnection)
      {             
        // The id returned by the service is used for navigation, rather than anything read from
        // the in-memory connection.
        NameId connectionId = addConnection(); 
        logger.finest("invalidate Connections cache");
        invalidateCache(CacheGroupConnections.class);
        navigateToSummary(connectionId, event);
      }
      else
      {
        modifyConnection();          
        logger.finest("invalidate Connections cache");
        // The cache is invalidated and navigation happens only after a successful save; an
        // exception skips both.
        invalidateCache(CacheGroupConnections.class);
        navigateToSummary(getConnection().toNameId(), event);
      }
    }
    catch (Exception e)
    {
      ExceptionHandler.logAndIgnoreException(e);     
      // report the failure as an error message on the page
      FacesContext context = FacesContext.getCurrentInstance();
      // A failed save is shown as a page-level error, leaving the user on the train to correct it.
      FacesMessage message = new FacesMessage(e.getLocalizedMessage());
      message.setSeverity(FacesMessage.SEVERITY_ERROR);
      context.addMessage(null,
          message);      
    }
    return "";
  }

  private void navigateToSummary(NameId connectionId, ActionEvent event)
  {
      String summaryPage = null;
      // Is it a repository or process type of connection
      switch (getConnection().getProperties().getType())
      {
          case REPOSITORY:
              // The repository type is read from the connection details; for example, "ucm"
              // matches case-insensitively and selects the UCM page.
              String repoType = getConnectionDetailValue("repository.type");
              if ( "UCM".equalsIgnoreCase(repoType))
                  summaryPage = "ConnectionSummaryUCM.jspx";
              break;
          case WORKFLOW:
              summaryPage = "ConnectionSummaryBPEL.jspx";
              break;
          default:
              break;
      }

      // The URL is the summary page followed by the UID query parameter carrying the connection
      // id.
      if (summaryPage == null)
      {
          closeCurrentPage(event);
          return;
      }
      String nodeURL = summaryPage + "?UID=" + connectionId.getId();
      navigateToURL(nodeURL, event);
  }

  /**
   * Adds a newly created connection through the connection service.
   * @throws Exception the inherited exceptions from the connection service
   * @return The id of the newly created connection
   */
  private NameId addConnection() throws Exception
  {
    LogPoint lp = logger.logEnteringMethod("addConnection");

    //
    // Get the connection service from the factory
    ConnectionService service = super.getServicesFactory().getConnectionService();

    // The subclass hook runs before the create call, so the stored connection is in its prepared
    // form.
    prepareConnectionForStorage();

    //
    // Log that we are calling the connection service
    LogPoint lpd = logger.logEnteringDependency("createConnection", service.getClass());

    //
    // Add the new connection.
    NameId nameId = service.createConnection(getConnection());

        //
        // Log the completion of the service
        logger.logExitingDependency(lpd);

        logger.exiting(lp);

    return nameId;
  }

  /**
   * Modifies the connection through the connection service.
   * @throws Exception the inherited exceptions from the connection service
   */
  private void modifyConnection() throws Exception
  {
    // Only sections reported by getModifiedSections are sent to the service. The hook
    // prepareConnectionForStorage runs first, so those sections are computed on the prepared
    // connection.
    LogPoint lp = logger.logEnteringMethod("modifyConnection");

    //
    // Get the connection service
    ConnectionService service = super.getConnectionService();
    //
    //prepare for saving
    prepareConnectionForStorage();

      //
    // Log that we are calling the connection service
    LogPoint lpd = logger.logEnteringDependency("modifyConnection", service.getClass());

    //
    // Modify the connection
    service.modifyConnection(getConnection(), getModifiedSections());

    //
    // Log the completion of the service
    logger.logExitingDependency(lpd);

    logger.exiting(lp);
  }

  /**
   * Returns the section set for sections that are modified in the connection.
   *
   * @return Sections changed in the connection.
   */
  public Connection.SectionSet getModifiedSections()
  {
    // Every SectionFlag is visited and mapped to its own check. HISTORY and PERMISSIONS are never
    // included, and any flag not listed in the switch throws, so an unhandled section stops the
    // save instead of being silently dropped.
    List<Connection.SectionFlag> sectionFlags = new ArrayList<Connection.SectionFlag>();
    for (Connection.SectionFlag sectionFlag : Connection.SectionFlag.values())
    {
      boolean addSection = false;
      switch (sectionFlag)
      {
        case DESCRIPTION:
          addSection = isDescriptionModified();
          break;
        // These sections cannot be modified; we simply need to handle them.
        case HISTORY:
            break;
                case PERMISSIONS:
            break;
        case DETAILS:
          addSection = isDetailsModified();
          break;
        case NAME:
          addSection = isNameModified();
          break;
        case PROPERTIES:
          addSection = isPropertiesModified();
          break;
        case SECURITY:
          addSection = isSecurityModified();
          break;

        default:
          throw new RuntimeException("The definition not saved because a section was not handled: " + sectionFlag.name());
      }

      if (addSection)
      {
        sectionFlags.add(sectionFlag);
      }
    }

    // For example, if only the name and description differ from the baseline, the result is a
    // SectionSet of DESCRIPTION and NAME.
    return Connection.SectionSet.of(sectionFlags.toArray(new Connection.SectionFlag[sectionFlags.size()]));
  }

  /**
   * Used by the ui to display the error if one exists.
   *
   * @return true if an error message exists
   */
  public boolean getHasError()
  {
    return errorMessage != null;
  }

  /**
   * Used to get the error message.  The getHasError method should be
   * called first to determine if an error happened.  If the message
   * returned is null, then there was not error.
   *
   * @return the error message if one exists, or null of there is not error.
   */
  public String getErrorMessage()
  {
    return errorMessage;
  }

  public String getName()
  {
    return getConnection().getName();
  }

  public void setName(String name)
  {
    getConnection().setName(name);
  }

  /**
   * Return True if the submit button should be displayed.
   *
   * @return True if in edit mode and the connection is new or has changed data, False otherwise
   */
  public boolean isDisplaySubmit()
  {
    // Submit shows for a new connection in edit mode, or when at least one section differs from
    // the baseline. The short-circuit avoids touching the baseline in view mode.
    return editMode && (newConnection || getModifiedSections().size() > 0);
  }

  /**
   * Performs a name validation by calling validate on the ui validation
   * service.
   *
   * @param context
   * @param component
   * @param value
   */
  public void validateName(FacesContext context,
                           UIComponent component,
                           Object value)
  {
    // When no validation service is available, every name is accepted.
    ValidationService validationService = getValidationService();
    if (validationService != null)
    {
      try
      {
        validationService.validateApplicationName(value.toString());
      }
      catch (ValidationException e)
      {
        FacesMessage message = new FacesMessage();
        message.setSummary(super.getResourceStrings().getApplicationString("TEXT_APP_NAME_FAILED_VALIDATION_SUMMARY"));
        message.setDetail(e.getMessage());
        message.setSeverity(FacesMessage.SEVERITY_ERROR);
        // A ValidationException becomes a ValidatorException, so JSF marks the field invalid.
        // Other ImagingExceptions are reported in the UI, but the value is still accepted.
        throw new ValidatorException(message);
      }
      catch (ImagingException e)
      {
        super.reportErrorInUI(e);
      }
    }
  }

  public String getDescription()
  {
    return getConnection().getDescription();
  }

  public void setDescription(String description)
  {
    getConnection().setDescription(description);
  }

  /**
   * Gets the connection facet to display
   *
   * @return Facet that applies to the connection
   */
  public String getConnectionFacet()
  {
    // A connection whose properties have no type gets an empty facet string.
    Connection.ConnectionType type = getConnection().getProperties().getType();
    if (type == null)
    {
      return "";
    }
    return type.toString();
  }

  public void setConnectionSecurity(ItemSecurity newConnectionSecurity)
  {
    connectionSecurity = newConnectionSecurity;
    // The edited security items are pushed into the connection immediately, so the security
    // modification check sees them.
    getConnection().setSecurity(connectionSecurity.getUpdatedSecurityItems());
  }

  public ItemSecurity getConnectionSecurity()
  {
    if (connectionSecurity == null)
    {
      // The wrapper is built once from the connection's current security list. Later changes to
      // the connection's security are not reflected until setConnectionSecurity replaces it.
      connectionSecurity = new ItemSecurity(Definition.Security.class, getConnection().getSecurity());
    }
    return connectionSecurity;
  }

  /**
   *
   * This abstracts getting the model Security Service and handling the case that an exception occurs
   *
   * @return the securityService that is valid.
   */
  @Override
  public SecurityService getSecurityService()
  {
    try
    {
      // Returns null instead of throwing when the service cannot be obtained, so callers must
      // handle null.
      return super.getSecurityService();
    }
    catch (Exception e)
    {
      logger.finest("error occurred getting security service");
      ExceptionHandler.logAndIgnoreException(e);
      return null;
    }
  }

  /*
   * Gets complete stack trace set of Exception.
   * 
   */
  private String getStackTraceAsString(Exception e)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    StringBuffer sb = sw.getBuffer();
    return sb.toString();
  }


  protected String getConnectionDetailValue(String key)
  {
    // Assumes the connection already has a Details object, which setup guarantees for new
    // connections.
    Connection.Details details = getConnection().getDetails();
    return details.get(key);
  }

  protected void setConnectionDetailValue(String key,
                                             String value)
  {
      Connection.Details details = getConnection().getDetails();

      // Remove any existing entry, and store the value only if it is not null.
      if (details.containsKey(key))
      {
          // Any existing entry is removed first, so a null value deletes the key. For example,
          // setting "x" to null leaves no "x" entry.
          details.remove(key);
      }

      if (value != null)
      {
          details.put(key, value);
      }
  }

  protected void initializeConnectionDetails()
  {
    // remove any existing details, and setup for initial setup
    Connection.Details details = getConnection().getDetails();
    // A new connection may have no details yet, so an empty set is created and attached before
    // clearing.
    if (details == null)
    {
      details = new Connection.Details();
      getConnection().setDetails(details);
    }
    // Clearing before the subclass defaults means no values survive from earlier initialisation.
    details.clear();
    setupInitialDetails();
  }

  //
  // All the below methods are ABSTRACT methods
  //

  /**
   * Sets up the map data of the connection; called while initializing
   * a new or an existing connection.
   */
  protected abstract void initializeConnectionMapData();

  protected abstract void setupInitialProperties();

  protected abstract void setupInitialDetails();

  protected abstract void prepareConnectionForStorage();

  /**
   * Handles any necessary manipulation of data when switching modes.
   *
   * @param event action that triggered the change
   */
  public abstract void modifyAction(ActionEvent event);

  public abstract String getConnectionChoice();

  public abstract String getBasicInfoHelpId();

  public abstract String getSecurityHelpId();

  /**
   * Evaluates whether the test connection button should be shown or not.
   *
   * @return <code>true</code> if the connection is not a custom connection
   */
  public boolean getShowTest() 
  {
    // Only the CUSTOM type hides the test button; a connection with a null type still shows it.
    return (getConnection().getProperties().getType() != Connection.ConnectionType.CUSTOM);
  }

  /**
   * Determines whether given connection is in edit mode.
   * @return true if connection is being edited in some way
   */
  public boolean isEditMode()
  {
    return editMode;
  }

  /**
   * Used for ui delete button enablement.  This can be true or false
   * even when the connection is in edit mode.  This is needed because
   * a user cannot delete a new connection, before the connection
   * exists in the repository.
   *
   * @return True if the connection can be deleted, False otherwise.
   */
  public boolean getCanDelete()
  {
    // Delete is offered only in view mode, and only to users holding DELETE.
    return !editMode && checkPermission(BasePermissions.Permission.DELETE);
  }

  /**
   *  Used by UI to enable or disable the modify button.  If the application is in edit mode,
   *  FALSE is always returned.
   *
   * @return True if the connection can be put in modify mode, False otherwise
   */
  public boolean getCanModify()
  {
    // If already in edit mode, clear permission and don't display modify link
    if (editMode)
    {
      return false;
    }

    return checkCanModify();
  }

  /**
   *  Checks access control permissions for modification ability.
   *
   *  @return true if user has MODIFY or GRANTACCESS permission
   */
  private boolean checkCanModify()
  {
    // Either MODIFY or GRANTACCESS is enough to enter edit mode; GRANTACCESS alone allows editing
    // only the security stop.
    return checkPermission(BasePermissions.Permission.MODIFY) ||
      checkPermission(BasePermissions.Permission.GRANTACCESS);
  }

  /**
   * Returns value for associated permission
   * @param key identifies permission to be checked
   * @return true if user has the permission
   */
  private boolean checkPermission(BasePermissions.Permission key)
  {
    // A connection without a permissions object denies every permission.
    if (getConnection().getPermissions() != null)
    {
      return getConnection().getPermissions().getPermission(key);
    }

    return false;
  }

  /**
   * Returns value for associated permission, but returns true for a new connection
   * @param key identifies permission to be checked
   * @return true if in new mode, or user has the permission
   */
  private boolean checkEditPermission(BasePermissions.Permission key)
  {
    // If new connection mode, allowed
    if (newConnection)
    {
      // New connections skip permission checks, since the creator receives all permissions when it
      // is stored.
      return true;
    }

    return checkPermission(key);
  }

  /**
   * @return whether the Basic Info section can be modified
   */
  public boolean getCanEditBasicInfo()
  {
    return checkEditPermission(BasePermissions.Permission.MODIFY);
  }

  /**
   * @return whether the Mapping section can be modified
   */
  public boolean getCanEditMapping()
  {
    return checkEditPermission(BasePermissions.Permission.MODIFY);
  }
    /**
     * @return whether the Application Connection section can be modified
     */
    public boolean getCanEditSeedConnection()
    {
        return checkEditPermission(BasePermissions.Permission.MODIFY);
    }

    /**
   * @return whether the Security section can be modified
   */
  public boolean getCanEditSecurity()
  {
    // The security stop needs GRANTACCESS, while the other editable stops need MODIFY.
    return checkEditPermission(BasePermissions.Permission.GRANTACCESS);
  }

  public boolean isGeneralPropertiesModified()
  {
    // General properties are compared only for an existing connection in edit mode; otherwise
    // there is no baseline.
    if (!editMode || newConnection)
    {
      return false;
    }

    return isNameModified() || isDescriptionModified() || isPropertiesModified();
  }

  private boolean isNameModified()
  {
    return RequestUtils.sectionChanged(originalDefinition.getName(), getConnection().getName());
  }

  private boolean isDescriptionModified()
  {
    return RequestUtils.sectionChanged(originalDefinition.getDescription(), getConnection().getDescription());
  }

  private boolean isPropertiesModified()
  {
    if (!editMode || newConnection)
    {
      return false;
    }
    return RequestUtils.sectionChanged(originalDefinition.getProperties(), getConnection().getProperties());
  }

    public boolean isDetailsModified()
    {
        if (!editMode || newConnection)
        {
            return false;
        }
        // A two-stage check: the cheap section comparison runs first, and then the subclass
        // decides whether the differences matter, for example ignoring values touched only by a
        // connection test.
        if (RequestUtils.sectionChanged(originalDefinition.getDetails(), getConnection().getDetails()))
        {
            // the details have actually changed.  Check to see the if the changed values are other than the value in the connection tests
           return getDetailsTruelyModified(originalDefinition.getDetails(), getConnection().getDetails());
        }
        return false;
    }

  public abstract boolean getDetailsTruelyModified(Connection.Details originalDetails,
                                                   Connection.Details currentDetails);

  public boolean isSecurityModified()
  {
    if (!editMode || newConnection)
    {
      return false;
    }
    // Compares the current security list against the baseline copy taken when edit mode began.
    return RequestUtils.sectionChanged(originalDefinition.getSecurity(), getConnection().getSecurity());
  }

  /**
   * Identify whether this is a new connection or not, as the page appears
   * quite different and some controls function differently.
   */
  public boolean isNewConnection()
  {
    return newConnection;
  }

  protected List<String> getTrainRoute()
  {
    return STOP_IDS;
  }

  public String validateCurrentStop(String stopId)
  {
    String nextStop = stopId;

    // Only the basic info and security stops validate; leaving any other stop returns the
    // requested stop unchanged.
    if (getCurrentStopId().equals(TRAIN_STOP_BASIC_INFO)) // validate the basic info and connection name
    {
      nextStop = validateBasicInfo(stopId);
    }
    else if (getCurrentStopId().equals(TRAIN_STOP_SECURITY)) // validate the security
    {
      nextStop = validateSecurity(stopId);
    }

    return nextStop;
  }

  private String validateBasicInfo(String stopId)
  {
    String nextStop = stopId;

    return nextStop;
  }

  private void validateUniqueName() throws Exception
  {
    // If this is an edit, and the name hasn't been modified, this is unique
    if (!newConnection && originalDefinition.getName().equalsIgnoreCase(getConnection().getName()))
    {
      return;
    }

    NameId checkName = new NameId(getConnection().getName());

    //
    // Get the connection service from the factory
    ConnectionService service = super.getServicesFactory().getConnectionService();
    Connection.SectionSet sectionSet = Connection.SectionSet.of(new Connection.SectionFlag[]{Connection.SectionFlag.NAME});

    Connection check = null;
    boolean isUnique = true;

    // try and get the connection to see if it exists
    try
    {
      check = service.getConnection(checkName, sectionSet);

      // if something returned, it is a connection with this name
      if (check != null)
        isUnique = false;
    }
    catch (ImagingException ex)
    {
      //if not found, the exception is thrown
      if (ex.getExceptionCode() != "TCM-00026")
      {
        throw ex;
      }
      else
        isUnique = false;
    }
  }

  private String validateSecurity(String stopId)
  {
    String nextStop = stopId;

    // Security is validated only if the security editor was opened, since that creates
    // connectionSecurity. A failed check keeps the user on the security stop.
    if (connectionSecurity != null)
    {
      getConnection().setSecurity(connectionSecurity.getUpdatedSecurityItems());

      // check to make sure are permissions are valid when combined with roles
      if (!validateSecurity(getConnection().getSecurity()))
        nextStop = TRAIN_STOP_SECURITY;
    }

    return nextStop;
  }

  public ConnectionDisplayText getDisplayText()
  {
    return displayText;
  }

  /**
   * Returns the connection history.
   *
   * @return the history of the connection, or an empty list if there is no connection
   */
  public List<AuditEvent> getConnectionHistory()
  {
    // Calling getConnection may run init; if loading failed, the connection stays null and an
    // empty list is returned.
    if (getConnection() != null)
    {
      return getConnection().getHistory();
    }
    return Collections.emptyList();
  }

  /**
   * Any initializations that are needed before sending the user to the next stop.
   * The default implementation is to simply skip stops that the user does not have permission to edit.
   */
  protected String prepareToEnterStop(String nextStopId)
  {
    // The default hook only applies the permission-based stop skipping; subclasses may add their
    // own preparation.
    return checkForSkippedStop(nextStopId);
  }

  /**
   * If the user does not have permission to edit the basic info, mapping or security sections, skip them and continue to the next stop.
   * This can be called on any screen to sort out permissions
   * 
   *
   * @param nextStopId
   * @return the first stop that does not need to be skipped
   */
  protected String checkForSkippedStop(String nextStopId)
  {
    // If there is no permission to edit these stops, skip them
    if (nextStopId.equals(TRAIN_STOP_BASIC_INFO) && !getCanEditBasicInfo() ||
        nextStopId.equals(TRAIN_STOP_MAPPING) && !getCanEditMapping() ||
        nextStopId.equals(TRAIN_STOP_SECURITY) && !getCanEditSecurity())
    {
      // For example, a user without MODIFY who asks for basicInfo is moved to mapping, which is
      // also skipped, and lands on security if they hold GRANTACCESS. The recursion stops when
      // getNextStopId returns the same id, and that stop is returned even if it is not editable.
      String stopId = super.getNextStopId(nextStopId);

      // only call the skip recurisvely if a stop was found that exists
      if (!stopId.equals(nextStopId))
      {
        return checkForSkippedStop(stopId);
      }
    }
    return nextStopId;
  }
}
