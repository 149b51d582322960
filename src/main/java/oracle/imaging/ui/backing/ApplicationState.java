/*
 * Backs the multi-stop editor used to create, view and modify an imaging Application definition.
 * init() reads the UID request value and either loads an existing Application or builds a new one
 * with default properties and security. When editing, it snapshots the loaded Application into
 * originalDefinition, then wraps each field in a FieldDefItem row for the table. On each train
 * move, validateCurrentStop and prepareToEnterStop copy edits from the security, lifecycle and
 * field wrappers back into theApp, validate them, and skip stops the user may not edit.
 * commitTrain then creates the application, or sends only the sections that differ from the
 * snapshot. Repository capabilities are fetched lazily and cached until the repository changes.
 */
package oracle.imaging.ui.backing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.input.RichInputDate;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.nav.RichCommandMenuItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.AuditEvent;
import oracle.imaging.BasePermissions;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.PreferenceService;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.ValidationException;
import oracle.imaging.bpel.BpelComposite;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Persistence;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.system.SystemManager;
import oracle.imaging.ui.application.ApplicationEditUtils;
import oracle.imaging.ui.backing.application.DisplayText;
import oracle.imaging.ui.backing.application.LifecycleState;
import oracle.imaging.ui.common.ErrorUtils;
import oracle.imaging.ui.common.RequestUtils;
import oracle.imaging.ui.model.cache.CacheGroupApplications;
import oracle.imaging.ui.model.connection.BpelData;
import oracle.imaging.ui.model.connection.RepositoryData;
import oracle.imaging.ui.model.security.ItemSecurity;
import oracle.imaging.ui.resources.ResourceStrings;
import oracle.imaging.validation.ValidationService;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

public class ApplicationState extends TrainStopSupport {

  // application state objects
  private boolean newApplication = true;
  /**
   * True when the definition may be changed. It is always true for new applications, comes from
   * the ".modify" suffix for existing ones, and is cleared when the user lacks modify rights.
   */
  private boolean editMode;
  /**
   * The Application being shown or edited. Most accessors reach it through getApp(), which runs
   * init() when this is still null.
   */
  private Application theApp;
  
  // supporting state objects
  private List<FieldDefItem> fieldDefinitions;
  /**
   * Reset to null by each init(); getHasError reports whether it holds text.
   */
  private String errorMessage;
  /**
   * Wrapper over theApp's document security, created on first get. Its updated items are copied
   * back into theApp by the setter and by validateDocumentSecurity.
   */
  private ItemSecurity ltDocumentSecurity;
  private ItemSecurity ltApplicationSecurity;
  /**
   * Cached table selection, refreshed by populateSelectedField, isRowSelected and the row
   * selection listener. It is null when the table is unbound, empty or has no selected row.
   */
  private FieldDefItem selectedField;
  /**
   * Counter for generated field names. Both name generators only ever increment it, so every
   * attempt tries a number not tried before in this bean.
   */
  private Integer fieldNumId = 1;

  /**
   * Resolved through EL on first use by getRepositoryData and then reused.
   */
  private RepositoryData repositoryData;
  /**
   * Cached repository choices. They are rebuilt only when the array is null or empty, so an empty
   * result is retried on the next call.
   */
  private SelectItem[] repositories;
  /**
   * The selected repository connection. Its details map must be non-empty before repository
   * capabilities are fetched (see isValidConnection).
   */
  private Connection connection;
  private LifecycleState lifecycleState;
  private DisplayText displayText;
  /**
   * Capabilities of the current connection, fetched lazily by getRepositoryDetail.
   * clearRepositoryDetail resets it whenever the repository changes.
   */
  private RepositoryDetail repositoryDetail;
  /**
   * Deep copy of the loaded application, taken by init() only for an existing application in edit
   * mode. Every *Modified check uses it as the baseline, which is why each check first requires
   * editMode && !newApplication.
   */
  private Application originalDefinition;
  private BpelData bpelData;
  
  /**
   * Built once from RepositoryOption values. The disabled flags on these items are recomputed on
   * every getRepositoryOptionChoices call.
   */
  private SelectItem[] repositoryOptionChoices = null;
  private RepositoryOption repositoryOption;
  
  private RichInputText textEditorPL;
  private RichInputText numberEditorPL;
  private RichInputText decimalEditorPL;
  private RichInputDate dateEditorPL;
  private RichInputDate dateTimeEditorPL;
  private RichInputText editorDefaultText;
  private RichInputDate editorDefaultDate;
  private RichInputDate editorDefaultDateTime;
  private RichInputText editorDefaultNumber;
  private RichInputText editorDefaultDecimal;
  
  private RichPanelGroupLayout configPanelGroupLayout;

  /**
   * Set when fetching repository details throws, so later calls return null instead of retrying.
   * validateRepository and clearRepositoryDetail reset it.
   */
  private boolean failedToGetDetail = false;

  /**
   * The lifecycle and display helpers are created eagerly, so their getters never return null,
   * even before init() has run.
   */
  public ApplicationState() {
    this.lifecycleState = new LifecycleState();
    this.displayText = new DisplayText();
  }

  /**
   * Runs init() only while no application is loaded. If init() fails before assigning theApp, this
   * returns null and init() is attempted again on the next call.
   */
  private Application getApp() {
    if (theApp == null) {
      init();
    }
    return theApp;
  }
  
  /**
   * Each call runs init() in full: it resets the error, the train position and the mode, and
   * reloads the application. Returns false when an error page was set up instead.
   */
  public boolean getInit() {
    return init();
  }
  
  private boolean init() {
    
    // For an existing application the UID is either a plain id for view mode or id + ".modify" for
    // edit mode. For example, "42.modify" becomes id "42" with modify = true, while "42" stays in
    // view mode.
    String appIdParameter = getContextValue("UID");
    //modify from Summary page
    Boolean modify = false;
    if(appIdParameter!=null && appIdParameter.contains(".modify")){
   	    // The regex escapes the dot so the split is on a literal "."; only the part before the
   	    // first dot is kept as the id.
   	    String[] parts = appIdParameter.split("\\.");
   	      
   		appIdParameter = parts[0];
   		modify = true;
    }
    
    // reset error message
    errorMessage = null;

    // reset the train management state
    setCurrentStopId("");

    // figure out which type we are dealing with
    NameId appNameId = null;
    try {
      // A non-null NameId selects the existing-application path; null falls through to the create
      // path.
      appNameId = RequestUtils.getRequestNameId(null, appIdParameter);

      if (appNameId != null) { // we have an existing application
        newApplication = false;

        // use the requested edit mode
        editMode = modify;

        // get user business object
        getApplication(appNameId);

        // confirm the user has access to, or redirect to view mode
        if (editMode) {
          // Access is granted by MODIFY or GRANTACCESS on the application, or by GRANTACCESS on
          // its documents. A user with only security rights therefore still enters edit mode; the
          // individual stops are filtered later by checkForSkippedStop.
          if (checkCanModify()) {
            logger.finest("existing application in edit mode");
          } else {
            // Falls back to view mode instead of failing, and shows the permission message.
            editMode = false; // user is not authorized to modify, redirect to
                              // view mode
            logger.finest("unauthorized attempt to edit application \"" + getApp().getName() + ",\" switching to view mode");
            String msg = getResourceStrings().getApplicationString("TEXT_NO_PERMISSION_TO_MODIFY");
            reportErrorInUI(msg);
          }
        } else {
          logger.finest("existing application in view mode");
        }

        // save initial object to determine what properties of the business
        // object have changed
        if (editMode) {
          // The snapshot is taken before setupApplication. Adjustments made there, such as
          // synchronizePropertiesWithRepository switching off upload options, therefore count as
          // modifications and are saved.
          originalDefinition = (Application) Persistence.copyObj(theApp, Application.class);
        }

        // set up app object suitable for editing or for viewing
        setupApplication();
        return true;

      } else if (super.getSystemSecurity().getCanCreateApplicationDefinition()) {
        // check if we have repositories available
        SelectItem[] repoChoices = getRepositoryChoices();

        // Creating an application requires at least one repository. setRepository(null) later
        // picks choices[0], so this check also guarantees that element exists.
        if (repoChoices.length < 1) {
          logger.finest("Unable to create application because no repositories are available.");
          String errorMsg = super.getResourceStrings().getApplicationString("NO_REPOSITORY_ACCESS");
          showCantCreateErrorPage(errorMsg);
          return false;
        }

        logger.finest("establishing new application");

        // default state objects for UI
        newApplication = true;
        editMode = true;

        // set up logic table for new objects
        theApp = new Application();
        // Assigns default properties and security, then runs the same setup as an existing
        // application, which selects the first repository.
        setupNewApplication();
        return true;
      }

      logger.finest("unauthorized attempt to create application");
      // Reached only when there is no application id and the user lacks permission to create one.
      showCantCreateErrorPage(new ImagingException(super.getUserLocale(), "TCM-00027", new String[] {}));
      return false;

    } catch (Exception e) {
      ExceptionHandler.logAndIgnoreException(e);

      // newApplication is cleared only once an id has been resolved. An exception thrown while
      // resolving the id therefore keeps its earlier value, which is true on a fresh bean, and the
      // error page chosen follows that value.
      if (newApplication) {
        ImagingException error = new ImagingException(getUserLocale(), e);
        showCantCreateErrorPage(error);
      } else {
        showRetrievalErrorPage(e);
      }

      return false;
    }
  }

  /**
   * Return the BPEL Composite display name.
   * 
   * @return the display name
   */
  public String getBpelComponentDisplay() {

    // Builds a BpelComposite from the stored composite DN to obtain its label. Returns an empty
    // string when no workflow config exists.
    if (getApp().getWorkflowConfig() != null) {
      String compositeDn = getApp().getWorkflowConfig().getCompositeDn();
      BpelComposite bpelComposite = new BpelComposite(compositeDn, true);
      return bpelComposite.getCompositeLabel();
    }
    return "";
  }

  /**
   * @return the lifecycleState
   */
  public LifecycleState getLifecycleState() {
    return this.lifecycleState;
  }

  /**
   * @return the displayText
   */
  public DisplayText getDisplayText() {
    return this.displayText;
  }

  /**
   * @return the BpelConfig
   */
  public Application.WorkflowConfig getBpelConfig() {

    // With no stored config, a detached empty config with a null connection is returned so form
    // bindings have an object. Edits to it reach theApp only through setBpelConfig.
    if (getApp().getWorkflowConfig() == null) {
      Application.WorkflowConfig bpelConfig = new Application.WorkflowConfig();
      bpelConfig.setConnection(null);
      return bpelConfig;
    }

    return getApp().getWorkflowConfig();

  }

  /**
   * @param aBpelConfig the BpelConfig to set
   */
  public void setBpelConfig(Application.WorkflowConfig aBpelConfig) {
    // Only a non-empty config is stored; an empty one leaves the current workflow config
    // unchanged.
    if (ApplicationEditUtils.isNonEmptyBpelConfig(aBpelConfig)) {
      getApp().setWorkflowConfig(aBpelConfig);
    }
  }

  /**
   * return the status the BPEL config.
   * 
   * @return a string fragment
   */
  public String getBpelStatus() {

    String status = "okay";

    // Precondition: the application has a workflow config. Returns "okay" when it is enabled and
    // "disabled" otherwise.
    if (!getApp().getWorkflowConfig().isEnabled()) {
      status = "disabled";
    }

    return status;
  }

  /**
   * Get the field definitions of an application
   * 
   * @return list of field definitions
   */
  public List<BpelConfigState.FieldDefinition> getFieldDefinitionsSnapshot() {

    // Wraps the editor's current field list rather than theApp's stored fields, so the BPEL stop
    // sees field edits that have not been synced yet.
    List<BpelConfigState.FieldDefinition> fieldDefs = new ArrayList<BpelConfigState.FieldDefinition>();

    for (Application.FieldDefinition appFieldDef : getUpdatedFieldItems()) {
      fieldDefs.add(new BpelConfigState.FieldDefinition(appFieldDef));
    }
    return fieldDefs;
  }

  /**
   * @return the canDelete
   */
  public boolean getCanDelete() {
    // Deletion is offered only in view mode and only with DELETE on the application.
    return !editMode && checkPermission(BasePermissions.Permission.DELETE);
  }

  /**
   * @return the canModify
   */
  public boolean getCanModify() {
    // False while editing, because the current request is already the modify view; in view mode it
    // reflects checkCanModify.
    if (editMode) { // i.e., we're about to modify the app in the request that's now current
      return false;
    } else {
      return checkCanModify();
    }
  }
  
  private boolean checkCanModify() {
    // Any one of the three rights is enough. This matches the rule init() uses to decide whether
    // edit mode is kept.
    return checkPermission(BasePermissions.Permission.MODIFY) || checkPermission(BasePermissions.Permission.GRANTACCESS)
        || checkDocumentPermission(BasePermissions.Permission.GRANTACCESS);
  }

  /**
   * @return true if current user have permission to edit the general properties of this app.
   */
  public boolean getCanEditGeneralProperties() {
    // A new definition is fully editable; otherwise MODIFY on the application decides. The same
    // rule gates field definitions and BPEL config.
    return this.newApplication || checkPermission(BasePermissions.Permission.MODIFY);
  }

  /**
   * @return true if current user have permission to edit the field definition of this app.
   */
  public boolean getCanEditFieldDefinitions() {
    return this.newApplication || checkPermission(BasePermissions.Permission.MODIFY);
  }

  /**
   * @return true if current user have permission to edit the application security of this app.
   */
  public boolean getCanEditApplicationSecurity() {
    return this.newApplication || checkPermission(BasePermissions.Permission.GRANTACCESS);
  }

  /**
   * @return true if current user has permission to edit the document security of this app.
   */
  public boolean getCanEditDocumentSecurity() {
    return this.newApplication || checkDocumentPermission(BasePermissions.Permission.GRANTACCESS);
  }

  /**
   * @return true if current user have permission to edit the lifecycle policy of this app.
   */
  public boolean getCanEditLifecyclePolicy() {
    try {
      // Requires repository support and the user's right to edit. Any exception while fetching
      // repository details hides the stop by returning false.
      return this.isLifecyclePolicySupportedByRepository() && (this.newApplication || checkPermission(BasePermissions.Permission.MODIFY));
    } catch (Exception ex) {
      ExceptionHandler.logAndIgnoreException(ex);
      return false;
    }
  }

  /**
   * @return true if current user have permission to edit the BPEL config of this app.
   */
  public boolean getCanEditBpel() {
    return this.newApplication || checkPermission(BasePermissions.Permission.MODIFY);
  }

  /**
   * @return the hasBpelConfig
   */
  public boolean getHasBpelConfig() {
    return ApplicationEditUtils.isNonEmptyBpelConfig(getApp().getWorkflowConfig());
  }
  
  public boolean isWSILLessMode() throws ImagingException {
  	// Reads the system configuration on every call; nothing is cached here.
  	IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
  	return ipmSystemConfig.getWSILLessMode();
  }

  /**
   * @return true if available BPEL domain connection exists.
   */
  public boolean getHasBpelConnections() {    
    try {
      // Null BpelData or zero connections means false. A failure while listing connections is
      // shown in the UI and also yields false.
      if (getBpelData() == null || getBpelData().listConnections().size() <= 0) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      reportErrorInUI(e);
      return false;
    }
  }

  private BpelData getBpelData() {
    if (bpelData == null) {
      // Resolved once through EL and cached in bpelData.
      bpelData = (BpelData) super.elEvaluator.evaluateExpressionToObject("#{ImagingBpelData}",BpelData.class);
    }
    return bpelData;
  }

  /**
   * @return the bpelEnabled
   */
  public boolean getBpelEnabled() {
    return getApp().getWorkflowConfig().isEnabled();
  }

  /**
   * enable BPL config
   */
  public void enableBpel() {
    // Both enable and disable change theApp's workflow config in place and require that config to
    // exist.
    getApp().getWorkflowConfig().setEnabled(true);
  }

  /**
   * disable BPL config
   */
  public void disableBpel() {
    getApp().getWorkflowConfig().setEnabled(false);
  }

  /**
   * @return the newApplication
   */
  public boolean isNewApplication() {
    return newApplication;
  }

  /**
   * @return the editMode
   */
  public boolean isEditMode() {
    return editMode;
  }

  /**
   * Disable capture of text language & character set (including App level & Field level settings) if repository does not
   * support this feature.
   * 
   * @return
   * @throws Exception
   */
  public boolean isDisableDocumentTextSettings() throws Exception {

    // When repository details are unknown, text language and character set settings stay enabled.
    if (isValidRepositoryDetail()) {
      return !getRepositoryDetail().isDocumentCharSetAndLanguageCapable();
    }

    return false;
  }
  
  /**
   * For the new Application, return TRUE if the user has changed repositories, after defining Fields or 
   * a storage policy
   * @return
   */
  public boolean isShowRepositoryDependencyWarning() {
    // Have defined fields?
    // Have viewed the storage policy stop?
    return this.newApplication && movedBackwardInTrain &&
        (this.fieldDefinitions != null && this.fieldDefinitions.size() > 0 || hasVisitedStop(TRAIN_STOP_LIFECYCLE_POLICY));
  }
  
  /**
   * Likewise, return TRUE to indicate the user changed fields/field types after defining an
   * attached BPEL process (which makes those fields available as BPEL process inputs),.
   * 
   * @return
   */
  public boolean isShowFieldDependencyWarning() {
    // True whenever a BPEL config exists and either the application already exists or a new
    // application's user has moved back in the train.
    return getHasBpelConfig() && (!this.newApplication || 
        this.newApplication && this.movedBackwardInTrain);
  }
  
  /**
   * @return return true when displaying submit button
   */
  public boolean isDisplaySubmit() {
    // For an existing application, Submit appears only once getModifiedSections finds a changed
    // section; this is recomputed on every call.
    return this.editMode && (this.newApplication || this.getModifiedSections().size() > 0);
  }

  /**
   * @return true if the application/document properties have been modified.
   */
  private boolean isPropertiesModified() {
    if (editMode && !newApplication) {
      // Compares the whole properties section with the snapshot through
      // RequestUtils.sectionChanged.
      return RequestUtils.sectionChanged(originalDefinition.getProperties(), getApp().getProperties());
    }
    return false;
  }

  /**
   * @return true if application/document properties, name or description has been modified.
   */
  public boolean isGeneralPropertiesModified() {
    if (editMode && !newApplication) {
      // Combines name, description and properties because they are all edited on the general stop.
      return isApplicationNameModified() || isApplicationDescriptionModified() || isPropertiesModified();
    }
    return false;
  }

  private boolean isApplicationNameModified() {
    return RequestUtils.sectionChanged(originalDefinition.getName(), getApp().getName());
  }

  private boolean isApplicationDescriptionModified() {
    return RequestUtils.sectionChanged(originalDefinition.getDescription(), getApp().getDescription());
  }

  /**
   * Each section check follows one pattern: compare the section with originalDefinition, and
   * return false for new applications or view mode, which have no snapshot.
   */
  public boolean isFieldDefinitionsModified() {
    if (editMode && !newApplication) {
      return RequestUtils.sectionChanged(originalDefinition.getFieldDefinitions(), getApp().getFieldDefinitions());
    }
    return false;
  }

  public boolean isApplicationSecurityModified() {
    if (editMode && !newApplication) {
      return RequestUtils.sectionChanged(originalDefinition.getSecurity(), getApp().getSecurity());
    }
    return false;
  }

  public boolean isDocumentSecurityModified() {
    if (editMode && !newApplication) {
      return RequestUtils.sectionChanged(originalDefinition.getDocumentSecurity(), getApp().getDocumentSecurity());
    }
    return false;
  }

  public boolean isLifecyclePolicyModified() {
    if (editMode && !newApplication) {
      return RequestUtils.sectionChanged(originalDefinition.getLifecyclePolicy(), getApp().getLifecyclePolicy());
    }
    return false;
  }
  
  public boolean isBpelModified(){
    if (editMode && !newApplication) {
      return RequestUtils.sectionChanged(originalDefinition.getWorkflowConfig(), getApp().getWorkflowConfig());
    }
    return false;
  }

  /**
   * True only while errorMessage holds text; init() clears it.
   */
  public boolean getHasError() {
    return errorMessage != null;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * @return the appId
   */
  public long getAppId() {
    return getApp().getId();
  }

  /**
   * @param appName the appName to set
   */
  public void setAppName(String appName) {
    // Writes straight into theApp. The change is detected later by isApplicationNameModified when
    // the sections to save are computed.
    getApp().setName(appName);
  }

  /**
   * @return the appName
   */
  public String getAppName() {
    return getApp().getName();
  }

  /**
   * @param appDescription the appDescription to set
   */
  public void setAppDescription(String appDescription) {
    getApp().setDescription(appDescription);

  }

  /**
   * @return the appDescription
   */
  public String getAppDescription() {
    return getApp().getDescription();
  }

  /**
   * @param aConnection The connection to set
   */
  public void setRepository(Connection aConnection) {

    // Force to the first connection in list.
    if (aConnection == null) {
      // A null connection selects the first repository choice. The array must be non-empty; init()
      // guarantees this for new applications, and existing ones without a stored repository rely
      // on it as well.
      SelectItem[] choices = getRepositoryChoices();
      aConnection = (Connection) choices[0].getValue();
    }
    // The properties keep only the NameId, while the full connection is kept in this bean for
    // capability lookups.
    getApp().getProperties().setRepository(aConnection.toNameId());
    this.connection = aConnection;
    
    // Unset the repository detail object, in case the previous one was not valid
    clearRepositoryDetail();
    
    // If the repository doesn't support full-text, disable the fulltext option
    if (this.isFullTextDisabled()) {
      // isFullTextDisabled fetches the new repository's details and reports disabled when that
      // fetch fails, so full text is switched off in that case too.
      this.setFullTextSearch(false);
    }
    
    // Lets the lifecycle editor adjust its policy choices to the newly selected repository.
    lifecycleState.changeRepository(aConnection);
  }

  /**
   * @return the connection
   */
  public Connection getRepository() {
    return this.connection;
  }

  /**
   * @return the connection name
   */
  public String getRepositoryName() {
    if (this.connection != null) {
      return this.connection.getName();
    }
    return null;
  }

  private boolean isLifecyclePolicySupportedByRepository() throws Exception {
    // When details cannot be determined, lifecycle policy is treated as supported. Migration
    // support is treated the same way.
    if (isValidRepositoryDetail()) {
      return getRepositoryDetail().isLifecyclePolicySupported();
    }
    return true;
  }

  /**
   * @return true if repository supports migration
   * @throws Exception
   */
  public boolean isMigrationSupportedByRepository() throws Exception {
    if (isValidRepositoryDetail()) {
      return getRepositoryDetail().isStorageMigrationCapable();
    }
    return true;
  }

  /* Until the repository details can be retrieved, versioning is not
   * treated as fixed.
   */
  public boolean isFixedVersioning() throws Exception {
    // Unlike the other capability checks, this one reports false when details are unknown.
    if (isValidRepositoryDetail()) {
      return getRepositoryDetail().isDocumentVersioningFixed();
    }
    return false;
  }

  /**
   * @return fieldDefItems
   */

  public List<FieldDefItem> getFieldDefinitions() {
    // Returns the live list, not a copy. Changes made through it reach theApp only when
    // validateFieldDefinitions syncs the list.
    return this.fieldDefinitions;
  }

  /**
   * @param newltDocumentSecurity the ltDocumentSecurity to set
   */
  public void setLtDocumentSecurity(ItemSecurity newltDocumentSecurity) {
    // Replaces the wrapper and immediately copies its updated items into theApp, so no train move
    // is needed for the change to apply.
    this.ltDocumentSecurity = newltDocumentSecurity;
    getApp().setDocumentSecurity(ltDocumentSecurity.getUpdatedSecurityItems());
  }

  /**
   * @return the ltDocumentSecurity
   */
  public ItemSecurity getLtDocumentSecurity() {
    if (ltDocumentSecurity == null) {
      // Created on first access from theApp's current document security list.
      ltDocumentSecurity = new ItemSecurity(Application.DocumentSecurity.class, getApp()
          .getDocumentSecurity());
    }
    return ltDocumentSecurity;
  }

  /**
   * @param newltApplicationSecurity the ltApplicationSecurity to set
   */
  public void setLtApplicationSecurity(ItemSecurity newltApplicationSecurity) {
    this.ltApplicationSecurity = newltApplicationSecurity;
    getApp().setSecurity(ltApplicationSecurity.getUpdatedSecurityItems());
  }

  /**
   * @return the ltApplicationSecurity
   */

  public ItemSecurity getLtApplicationSecurity() {
    if (ltApplicationSecurity == null) {
      // Created on first access from theApp's current application security list.
      ltApplicationSecurity = new ItemSecurity(Definition.Security.class, getApp().getSecurity());
    }
    return ltApplicationSecurity;
  }

  
  /**
   * Formats the INIT_FIELD_NAME resource string with fieldNumId until the result matches no
   * existing field name. For example, with fieldNumId 1 and an existing field whose name equals
   * the name for 1 (ignoring case), the loop tries 2, returns that name and leaves fieldNumId at
   * 3.
   */
  private String getUniqueFieldName() {
    String fieldName ="";
    boolean nameExistsAlready = true;
    while (nameExistsAlready) {
    	nameExistsAlready = false;
    	fieldName= super.getResourceStrings().getApplicationString("INIT_FIELD_NAME", new Object[]{fieldNumId});
    	
    	// Names are compared ignoring case, so a name differing only in letter case counts as
    	// taken.
    	for(FieldDefItem checkItem : fieldDefinitions) {
    		if (checkItem.getFieldDefinition().getName().equalsIgnoreCase(fieldName)) {
    			nameExistsAlready = true;
    			break;
    		}
    	}
    	// Increments even when the name is free, so the next call starts past the returned number.
    	fieldNumId++;
    }
    return fieldName;

  }
  
	  private void setFieldTableRowSelection(FieldDefItem item) {
		    // Uses the item's position in fieldDefinitions as its row key, so the table rows are
		    // expected to follow list order. The new key set replaces any previous selection.
		    if (fieldDefsTable != null) {
		      RowKeySet rowKeySet = new RowKeySetImpl();
		      rowKeySet.add(fieldDefinitions.indexOf(item));
		      fieldDefsTable.setSelectedRowKeys(rowKeySet);
		    }
	  }
	  
	  /**
	   * A new text field defaults to length 80, scale 0 and indexed. It is appended to the end of
	   * the list and selected.
	   */
	  public void addTextField(ActionEvent actionEvent) {
		  String fieldName = getUniqueFieldName();
		  Application.FieldDefinition theFieldDef = new Application.FieldDefinition();
		  theFieldDef.setName(fieldName);
		  theFieldDef.setType(FieldType.TEXT);
		  theFieldDef.setLength(80);
		  theFieldDef.setScale(0);
		  theFieldDef.setIndexed(true);
		  
		  FieldDefItem item = new FieldDefItem(theFieldDef,this);
		  fieldDefinitions.add(item);
		  setFieldTableRowSelection(item);
	  }
	  
	  /**
	   * Date and date-time fields are created with length 0 and scale 0; only the field type
	   * differs between the two handlers.
	   */
	  public void addDateTimeField(ActionEvent actionEvent) {
		  String fieldName = getUniqueFieldName();
		  Application.FieldDefinition theFieldDef = new Application.FieldDefinition();
		  theFieldDef.setName(fieldName);
		  theFieldDef.setType(FieldType.DATETIME);
		  theFieldDef.setLength(0);
		  theFieldDef.setScale(0);
		  theFieldDef.setIndexed(true);
		  
		  FieldDefItem item = new FieldDefItem(theFieldDef,this);
		  fieldDefinitions.add(item);
		  setFieldTableRowSelection(item);
	  }

	  public void addDateField(ActionEvent actionEvent) {
		  String fieldName = getUniqueFieldName();
		  Application.FieldDefinition theFieldDef = new Application.FieldDefinition();
		  theFieldDef.setName(fieldName);
		  theFieldDef.setType(FieldType.DATE);
		  theFieldDef.setLength(0);
		  theFieldDef.setScale(0);
		  theFieldDef.setIndexed(true);
		  
		  FieldDefItem item = new FieldDefItem(theFieldDef,this);
		  fieldDefinitions.add(item);
		  setFieldTableRowSelection(item);
	  }
	  
	  /**
	   * Decimal fields default to scale 2 with length 0; number fields use scale 0.
	   */
	  public void addDecimalField(ActionEvent actionEvent) {
		  String fieldName = getUniqueFieldName();
		  Application.FieldDefinition theFieldDef = new Application.FieldDefinition();
		  theFieldDef.setName(fieldName);
		  theFieldDef.setType(FieldType.DECIMAL);
		  theFieldDef.setLength(0);
		  theFieldDef.setScale(2);
		  theFieldDef.setIndexed(true);
		  
		  FieldDefItem item = new FieldDefItem(theFieldDef,this);
		  fieldDefinitions.add(item);
		  setFieldTableRowSelection(item);
	  }
	  
	  public void addNumberField(ActionEvent actionEvent) {
		  String fieldName = getUniqueFieldName();
		  Application.FieldDefinition theFieldDef = new Application.FieldDefinition();
		  theFieldDef.setName(fieldName);
		  theFieldDef.setType(FieldType.NUMBER);
		  theFieldDef.setLength(0);
		  theFieldDef.setScale(0);
		  theFieldDef.setIndexed(true);
		  
		  FieldDefItem item = new FieldDefItem(theFieldDef,this);
		  fieldDefinitions.add(item);
		  setFieldTableRowSelection(item);
	  }
	  
  
  /***************************************************************************
   * 
   * Field Definition Editor Support
   * 
   ***************************************************************************/

  public void addNewFieldDef() {
    // Uses the same uniqueness loop as getUniqueFieldName but with a fixed "Field_%d" pattern. It
    // leaves scale unset and does not select the new row.
    boolean nameExistsAlready = true;
    String fieldName = "";

    while (nameExistsAlready) {
      nameExistsAlready = false;
      // For example, fieldNumId 3 gives "Field_3".
      fieldName = String.format("Field_%d", fieldNumId);

      for (FieldDefItem checkItem : fieldDefinitions) {
        if (checkItem.getFieldDefinition().getName().equalsIgnoreCase(fieldName)) {
          nameExistsAlready = true;
          break;
        }
      }
      fieldNumId++;
    }
    Application.FieldDefinition theFieldDef = new Application.FieldDefinition();
    theFieldDef.setName(fieldName);
    theFieldDef.setType(FieldType.TEXT);
    theFieldDef.setLength(80);
    theFieldDef.setIndexed(true);
    
    FieldDefItem item = new FieldDefItem(theFieldDef,this);
    fieldDefinitions.add(item);
  }

  /**
   * Clears the selection first, so an unbound or empty table never leaves an earlier selection in
   * place.
   */
  private void populateSelectedField() {
    this.selectedField = null;
    if ((fieldDefsTable != null) && (fieldDefsTable.getRowCount() > 0)) {
      // The cast assumes the table's rows are the FieldDefItem objects of fieldDefinitions.
      this.selectedField = (FieldDefItem) fieldDefsTable.getSelectedRowData();
    }
  }
 
  public FieldDefItem getSelectedField() {
	  populateSelectedField();
      return this.selectedField;
  }
  
  public void resetSelectedFieldDefaultValue() {
	  populateSelectedField();
	  // Clears only the stored default value of the selected field; it does nothing when no field
	  // is selected.
	  if (selectedField != null && selectedField.getFieldDefinition() != null) 
		  selectedField.getFieldDefinition().setDefaultValue(null);
  }
  
  public String getSelectedFieldName() {
	  populateSelectedField();
	  if (selectedField != null && selectedField.getFieldDefinition() != null) 
		  return selectedField.getFieldDefinition().getName();
	  else
		  return "";
  }
 
  // Removes the selected field and selects the one before it
  public void deleteSelectedField() {
	// After removal the previous row is selected. For example, deleting B from [A,B,C] at index 1
	// selects A at index 0. Deleting A at index 0 clamps -1 to 0 and selects B, the new first row.
	// Deleting the last remaining row selects nothing.
	populateSelectedField();
	if (selectedField != null) {
      int index = fieldDefinitions.indexOf(selectedField);
      fieldDefinitions.remove(selectedField);
      selectedField = null;
      index = --index < 0 ? 0 : index;
      FieldDefItem selectMe = fieldDefinitions.isEmpty() ? null : fieldDefinitions.get(index);
      if (selectMe != null)
        setFieldTableRowSelection(selectMe);
   }
  }
	  
  public void deleteSelectedField(DialogEvent dlgEvent) {
	  // The field is removed only when the dialog outcome is yes.
	  if (dlgEvent.getOutcome() == DialogEvent.Outcome.yes) {
	     deleteSelectedField();
	  }
  }
  
  // true when the field definitions table has no rows
  public boolean getHaveNoFields() {
    // Reads the table's row count, not the list size, and reports true when the table is not
    // bound.
    if ((fieldDefsTable != null) && (fieldDefsTable.getRowCount() > 0)) {
      return false;
    }
    return true;
  }

  // refreshes the selected field from the table and reports whether one is selected
  public boolean isRowSelected() {
    // Refreshes selectedField as a side effect, like populateSelectedField.
    if ((fieldDefsTable != null) && (fieldDefsTable.getRowCount() > 0)) {
      selectedField = (FieldDefItem) fieldDefsTable.getSelectedRowData();
    } else {
      selectedField = null;
    }
    return (this.selectedField != null);
  }

  public void setPicklistTable(RichTable newPicklistTable) {
    this.picklistTable = newPicklistTable;
  }

  public RichTable getPicklistTable() {
    return picklistTable;
  }

  /**
   * This table binding drives selection, row count checks and row selection across the field
   * editor methods.
   */
  public void setFieldDefsTable(RichTable newFieldDefsTable) {
    this.fieldDefsTable = newFieldDefsTable;
  }

  public RichTable getFieldDefsTable() {
    return fieldDefsTable;
  }

  /* 
   * Dependencies on the system level.
   */
  
  @Override
  public SecurityService getSecurityService() {
    // Failures are logged and turned into null, so callers of this method must handle a null
    // service. The preference service override works the same way.
    try {
      return super.getSecurityService();
    } catch (Exception e) {
      logger.finest("error occurred getting security service");
      ExceptionHandler.logAndIgnoreException(e);
      return null;
    }
  }

  @Override
  public PreferenceService getPreferenceService() {
    try {
      return super.getPreferenceService();
    } catch (Exception e) {
      logger.finest("error occurred getting preference service");
      ExceptionHandler.logAndIgnoreException(e);
      return null;
    }
  }

  /* 
   * Train management
   */

  private static final String TRAIN_STOP_GENERAL = "general";
  private static final String TRAIN_STOP_FIELD_DEFS = "fieldDefs";
  private static final String TRAIN_STOP_SECURITY = "applicationSecurity";
  private static final String TRAIN_STOP_DOCUMENT_SECURITY = "documentSecurity";
  private static final String TRAIN_STOP_LIFECYCLE_POLICY = "storagePolicy";
  private static final String TRAIN_STOP_BPEL = "bpel";
  private static final String TRAIN_STOP_SUMMARY = "summary";

  /**
   * The order of this list is the order of the train. The static list is shared by all instances
   * and is filled once by the static block.
   */
  private static final List<String> STOP_IDS = new ArrayList<String>();
  static {
    STOP_IDS.add(TRAIN_STOP_GENERAL);
    STOP_IDS.add(TRAIN_STOP_FIELD_DEFS);
    STOP_IDS.add(TRAIN_STOP_SECURITY);
    STOP_IDS.add(TRAIN_STOP_DOCUMENT_SECURITY);
    STOP_IDS.add(TRAIN_STOP_LIFECYCLE_POLICY);
    STOP_IDS.add(TRAIN_STOP_BPEL);
    STOP_IDS.add(TRAIN_STOP_SUMMARY);
  }

  protected List<String> getTrainRoute() {
    return STOP_IDS;
  }

  /**
   * Returns nextStopId when the current stop validates; otherwise it returns the stop that must be
   * corrected. Each validator also copies the stop's wrapper state into theApp.
   */
  protected String validateCurrentStop(String nextStopId) {

    String nextStop = nextStopId;
    if (getCurrentStopId().equals(TRAIN_STOP_GENERAL)) {
      // check for acceptable repository
      try {
        // An exception while checking the repository keeps the user on the general stop.
        nextStop = validateRepository(nextStopId);
      } catch (Exception ex) {
        ExceptionHandler.logAndIgnoreException(ex);
        nextStop = TRAIN_STOP_GENERAL;
      }
    } else if (getCurrentStopId().equals(TRAIN_STOP_FIELD_DEFS)) {
      // check for field definitions
      nextStop = validateFieldDefinitions(nextStopId);
    } else if (getCurrentStopId().equals(TRAIN_STOP_SECURITY)) {
      // check for security values
      nextStop = validateSecurity(nextStopId);
    } else if (getCurrentStopId().equals(TRAIN_STOP_DOCUMENT_SECURITY)) {
      // check for security values
      nextStop = validateDocumentSecurity(nextStopId);
    } else if (getCurrentStopId().equals(TRAIN_STOP_LIFECYCLE_POLICY)) {
      // check for policy settings
      nextStop = validateStoragePolicy(nextStopId);
    }

    // A user editing an existing application can jump straight to the summary. In that case every
    // stop is validated in route order and the first failure decides where the user lands.
    if (nextStop.equals(TRAIN_STOP_SUMMARY) && !this.newApplication) {
      // for existing app check all properties, else fail
      try {
        nextStop = validateRepository(nextStop);
        if (nextStop.equals(TRAIN_STOP_SUMMARY)) {
          nextStop = validateFieldDefinitions(nextStop);
        }
        if (nextStop.equals(TRAIN_STOP_SUMMARY)) {
          nextStop = validateSecurity(nextStop);
        }
        if (nextStop.equals(TRAIN_STOP_SUMMARY)) {
          nextStop = validateDocumentSecurity(nextStop);
        }
        // The storage policy is validated only when the lifecycle state holds an updated policy.
        if (nextStop.equals(TRAIN_STOP_SUMMARY) && lifecycleState != null && lifecycleState.getUpdatedLifecyclePolicy() != null) {
          nextStop = validateStoragePolicy(nextStop);
        }
      } catch (Exception ex) {
        ExceptionHandler.logAndIgnoreException(ex);
        // Any exception during the full check leaves the user on the current stop.
        nextStop = getCurrentStopId();
      }
    }

    return nextStop;
  }

  /**
   * Intentionally empty; no work is needed when leaving a stop.
   */
  protected void prepareToLeaveStop(String currentStopId) {
    // dummy override
  }

  protected String prepareToEnterStop(String nextStopId) {

    // skip stops the user is not allowed to edit
    String stopId = checkForSkippedStop(nextStopId);

    return stopId;
  }

  private String checkForSkippedStop(String nextStopId) {

    // When the user cannot edit the target stop, the next stop is tried recursively. For example,
    // a user with GRANTACCESS on documents only, moving to fieldDefs, skips fieldDefs and
    // applicationSecurity and lands on documentSecurity.
    if ((nextStopId.equals(TRAIN_STOP_GENERAL) && !this.getCanEditGeneralProperties())
        || (nextStopId.equals(TRAIN_STOP_FIELD_DEFS) && !this.getCanEditFieldDefinitions())
        || (nextStopId.equals(TRAIN_STOP_SECURITY) && !this.getCanEditApplicationSecurity())
        || (nextStopId.equals(TRAIN_STOP_DOCUMENT_SECURITY) && !this.getCanEditDocumentSecurity())
        || (nextStopId.equals(TRAIN_STOP_LIFECYCLE_POLICY) && !this.getCanEditLifecyclePolicy())
        || (nextStopId.equals(TRAIN_STOP_BPEL) && !this.getCanEditBpel())) {

      String stopId = super.getNextStopId(nextStopId);
      // If getNextStopId yields the same id, there is no further stop, so the target stop is
      // entered anyway.
      if (!stopId.equals(nextStopId)) {
        return prepareToEnterStop(stopId);
      }
    }
    return nextStopId;
  }

  /**
   * Validate the field definitions contained in the application object upon completion of a field definition stop
   * 
   * @param stopId stop ID for the stop that follows field definitions
   * @return the stop ID the user can go to next
   */
  private String validateFieldDefinitions(String stopId) {
    
    // Without a validation service, nothing is validated or synced into theApp and the user simply
    // advances.
    ValidationService validationService = getValidationService();
    if (validationService != null) {
      
      // At least one field definition is required before leaving this stop.
      if (fieldDefinitions.size() <= 0 ) {
        String msg = getResourceStrings().getApplicationString("FIELD_ERROR_DEFINITION_REQUIRED");
        reportErrorInUI(msg);
        return TRAIN_STOP_FIELD_DEFS;
      }
      
      boolean validateErrors = false;
      
      // Every field is validated, not just the first failing one, so all errors are shown at once.
      // The check uses the selected repository, so a repository must already be set.
      for (FieldDefItem verify : fieldDefinitions) {
        try {
          validationService.validateFieldDefinition(verify.getFieldDefinition(), getRepository().toNameId());
        } catch (ImagingException ex) {
          validateErrors = true;
          reportErrorInUI(ex);
        }
      }
      
      // The field items are synced into theApp only after all of them pass validation.
      if (validateErrors) {
        return TRAIN_STOP_FIELD_DEFS;
      }
      
      // Sync the logic table and field definitions.
      getApp().setFieldDefinitions(getUpdatedFieldItems());
    }

    return stopId;
  }

  /**
   * Validate that the repository of a new application supports imaging and accepts new applications
   * 
   * @param stopId the stop ID the user wants to go to next
   * @return the stop ID of the next stop
   */
  private String validateRepository(String stopId) throws Exception {
    // Clearing the failure flag makes each repository validation retry fetching the details.
    failedToGetDetail = false;
    // Only new applications are checked, and only when details can be fetched. With unknown
    // capabilities the user is allowed to advance.
    if (newApplication && isValidRepositoryDetail()) {
      ResourceStrings resourceStrings = super.getResourceStrings();
      boolean dontAdvance = false;
      try {
        getRepositoryDetail();
        if (!getRepositoryDetail().isImagingCapable()) {
          ErrorUtils.addErrorToFacesContext(resourceStrings.getApplicationString("TEXT_APP_REPOSITORY_DOES_NOT_SUPPORT_IMAGING_SUMMARY"),
              resourceStrings.getApplicationString("TEXT_APP_REPOSITORY_DOES_NOT_SUPPORT_IMAGING_DETAIL"));
          dontAdvance = true;
        } else if (newApplication && !getRepositoryDetail().isCreateApplications()) {
          ErrorUtils.addErrorToFacesContext(resourceStrings.getApplicationString("TEXT_APP_REPOSITORY_NOT_ACCEPTING_APPLICATION_SUMMARY"),
              resourceStrings.getApplicationString("TEXT_APP_REPOSITORY_NOT_ACCEPTING_APPLICATION_DETAIL"));
          dontAdvance = true;
        }
      } catch (Exception e) {
        // An exception here is reported, but dontAdvance stays false, so the user still moves on.
        reportErrorInUI(e);
      }
      if (dontAdvance) {
        return TRAIN_STOP_GENERAL;
      }
    }
    return stopId;
  }

  /**
   * Validate the security values contained in the application object upon completion of the application security stop
   * 
   * @param stopId the stop ID of the stop reported to be complete
   * @return the stop ID of the next stop
   */
  private String validateSecurity(String stopId) {
    // Runs only if the wrapper was created, which requires the security stop to have been visited.
    // Otherwise theApp's security list is left as it is and passes. The list-based
    // validateSecurity overload decides whether the user may advance.
    if (ltApplicationSecurity != null) {
      getApp().setSecurity(ltApplicationSecurity.getUpdatedSecurityItems());
      if (!validateSecurity(getApp().getSecurity())) {
        return TRAIN_STOP_SECURITY;
      }
    }
    return stopId;
  }

  private String validateDocumentSecurity(String stopId) {

    // A ValidationException keeps the user on this stop. Any other ImagingException is reported
    // but still lets the user advance.
    if (ltDocumentSecurity != null) {
      getApp().setDocumentSecurity(this.ltDocumentSecurity.getUpdatedSecurityItems());
      ValidationService validationService = getValidationService();
      if (validationService != null) {
        try {
          validationService.validateSecurity(getApp().getDocumentSecurity());
        } catch (ValidationException e) {
          reportErrorInUI(e);
          return TRAIN_STOP_DOCUMENT_SECURITY;
        } catch (ImagingException e) {
          reportErrorInUI(e);
        }
      }
    }
    return stopId;
  }

  /**
   * Acts as a JSF validator. A ValidationException becomes a ValidatorException carrying a
   * localized summary, which marks the input invalid. Other ImagingExceptions are only reported,
   * so the value is accepted.
   */
  public void validateApplicationName(FacesContext context, UIComponent component, Object value) {
    ValidationService validationService = getValidationService();
    if (validationService != null) {
      try {
        validationService.validateApplicationName(value.toString());
      } catch (ValidationException e) {
        FacesMessage message = new FacesMessage();
        message.setSummary(super.getResourceStrings().getApplicationString("TEXT_APP_NAME_FAILED_VALIDATION_SUMMARY"));
        message.setDetail(e.getMessage());
        message.setSeverity(FacesMessage.SEVERITY_ERROR);
        throw new ValidatorException(message);
      } catch (ImagingException e) {
        reportErrorInUI(e);
      }
    }
  }

  /**
   * Validate the Storage Policy values contained in the application object upon completion of the Storage Policy stop
   * 
   * @param stopId the stop ID of the stop reported to be complete
   * @return the stop ID of the next stop
   */
  private String validateStoragePolicy(String stopId) {
    // The lifecycle editor's policy is copied into theApp before the check. A null or empty
    // storage policy keeps the user on this stop.
    getApp().setLifecyclePolicy(this.lifecycleState.getUpdatedLifecyclePolicy());

    if (getApp().getLifecyclePolicy().getStoragePolicy() == null || getApp().getLifecyclePolicy().getStoragePolicy().size() == 0) {
      String msg = getResourceStrings().getApplicationString("TEXT_STORAGE_POLICY_REQUIRED");
      reportErrorInUI(msg);
      return TRAIN_STOP_LIFECYCLE_POLICY;
    }
    return stopId;
  }

  /**
   * Save the new or modified application and navigate to its summary page.
   * 
   * @return an empty string
   */
  public String commitTrain(ActionEvent event) {
    // Creates a new application, or saves only the changed sections of an existing one. It then
    // refreshes the application navigation cache, may warn about rebuilding the index, and opens
    // the summary page. Any failure is reported and the page stays. The empty return means no JSF
    // navigation outcome.
    try {
      if (newApplication) {
        NameId appId = addApplication();

        logger.finest("invalidate AppsNavigationBranch cache");
        // The application list cache is invalidated so that navigation shows the created or
        // renamed application.
        invalidateCache(CacheGroupApplications.class);

        showRebuildIndexWarning();

        // Create the summary page URL
        navigateToURL("AppSummary.jspx?UID=" + appId.getId(), event);

      } else {
        modifyApplication();

        logger.finest("invalidate AppsNavigationBranch cache");
        invalidateCache(CacheGroupApplications.class);

        showRebuildIndexWarning();

        // Create the summary page URL
        navigateToURL("AppSummary.jspx?UID=" + getApp().getId(), event);
      }
    } catch (Exception e) {
      reportErrorInUI(e);
    }

    return "";
  }

  /**
   * Add a warning message regarding rebuilding the index if the user made some specific changes
   * to the ContentSource, based on a new or modified app.
   * @throws Exception
   */
  private void showRebuildIndexWarning() throws Exception {

    // Decides whether the full-text index will need rebuilding. Example: an existing application
    // had full text on, its fields are unchanged, and the user chose no options. Properties
    // changed, wasFullText true differs from false, so the warning is shown if the repository
    // reports isOracleText.
    boolean showWarning = false;
    boolean isNowFullText = this.getApp().getProperties().isFullTextSearch();
    
    // For a new application, having full text selected on such a repository is enough to warrant
    // the warning.
    if (newApplication) {
      // If they've define the repository and selected the full-text option, then
      // we need a warning. This is true even if they only defined a single fileno
      // field.

      showWarning = isNowFullText && getRepositoryDetail().isOracleText();
    } else {
      // For existing app definitions, the warning is shown only if:
      //   a. Field defs have changed AND full-text is enabled -- or --
      //   b. Full-text has changed
      
      if (isFieldDefinitionsModified() && isNowFullText && getRepositoryDetail().isOracleText()) {
        showWarning = true;
      } else if (isPropertiesModified()) {
        // When field definitions did not change, only a switch of the full-text flag, on or off,
        // warrants the warning.
        boolean wasFullText = originalDefinition.getProperties().isFullTextSearch();
        showWarning = wasFullText != isNowFullText && getRepositoryDetail().isOracleText();
      }
    }
    
    if (showWarning) {
      String connectionName = getRepository().getName();
      super.addRebuildIndexWarning(connectionName);
    }
    
  }
  
  /**
   * Close the page for a new application, or go back to the summary page of an existing one.
   * 
   * @return an empty string
   */
  public String cancelTrain(ActionEvent event) {
    // A new application has no summary page yet, so cancelling closes the page instead.
    if (newApplication) {
      closeCurrentPage(event);
    } else {
      // Create the summary page URL
      navigateToURL("AppSummary.jspx?UID=" + getApp().getId(), event);
    }

    return "";
  }

  public String getConfirmDeleteMessage() {
    String appName = this.getApp().getName();
    // A blank or whitespace-only name falls back to the generic confirmation text.
    if (appName == null || appName.trim().length() == 0) {
        return super.getResourceStrings().getApplicationString("TEXT_APP_CONFIRM_DELETE_APPLICATION");
    } else {
      return super.getResourceStrings().getApplicationString("TEXT_APP_CONFIRM_DELETE_NAMED_APPLICATION", new Object[]{appName});
        
    }
  }

  private RichPopup popupConfirmDelete;
  public RichPopup getConfirmDeletePopup() {
    return this.popupConfirmDelete;
  }

  public void setConfirmDeletePopup(RichPopup value) {
    this.popupConfirmDelete = value;
  }
  
  
  public void showConfirmDeletePopup() {
    
    // Does nothing when the popup binding is absent.
    if (this.popupConfirmDelete != null) {
      FacesContext context = FacesContext.getCurrentInstance();
      super.showClientSidePopup(this.popupConfirmDelete.getClientId(context));
    }
  }

  public void hideConfirmDeletePopup() {
    
    FacesContext context = FacesContext.getCurrentInstance();
    ExtendedRenderKitService erks = Service.getRenderKitService(context, ExtendedRenderKitService.class);
    // Hides the popup by emitting client script that finds it by client id. The popup binding must
    // be present, since it is dereferenced without a check.
    erks.addScript(context, "AdfPage.PAGE.findComponent('" + this.popupConfirmDelete.getClientId(context) + "').hide();");
  }

  
  
  /**
   * Only opens the confirmation; the deletion itself happens in confirmDelete.
   */
  public void deleteAction(ActionEvent actionEvent) {
    
    showConfirmDeletePopup();
    
  }
  
  /**
   * Delete the existing application when the user confirms.
   */
  public void confirmDelete(DialogEvent event) {

    // Now close the dialog
    hideConfirmDeletePopup();
    
    // The popup has already been hidden whatever the outcome. Only yes deletes, and only for an
    // application that has been saved.
    if (event.getOutcome().equals(DialogEvent.Outcome.yes)) {
      try {
        if (!newApplication) {
          deleteApplication();
  
          logger.finest("invalidate AppsNavigationBranch cache");
          invalidateCache(CacheGroupApplications.class);
  
          closeCurrentPage(event);
        }
      } catch (Exception e) {
        reportErrorInUI(e);
      }
    }
  }
  
  /**
   * Clear the BPEL configuration when the user confirms.
   */
  public void confirmDeleteBpel(DialogEvent event) {
  
    if (event.getOutcome().equals(DialogEvent.Outcome.yes)) {
        // Clears the BPEL config by storing a fresh empty WorkflowConfig, which getHasBpelConfig
        // treats as no config. modifyApplication then sends a null workflow config for it.
        getApp().setWorkflowConfig(new Application.WorkflowConfig());
        AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
        // Re-renders the BPEL configuration panel so it reflects the cleared config.
        adfContext.addPartialTarget(this.configPanelGroupLayout);
    }
  }

  public void modifyAction(ActionEvent actionEvent) {
      logger.finest("modifying application " + getApp().getName() + "(" + getApp().getId() + ")");
       
      // Builds the edit URL in the form init() parses; for example, id 42 gives
      // "AppModify.jspx?UID=42.modify".
      String modifyURL = "AppModify.jspx?UID=" + getApp().getId() + ".modify";
      navigateToURL(modifyURL,actionEvent);
  }
  
  private RichTable fieldDefsTable;
  private RichTable picklistTable;
  /**
   * Ensures updateSelectedEditProp runs its work only once per selection change;
   * onFieldDefRowSelectionChange resets it to false.
   */
  private boolean selectionUpdated = false;
  private RichPopup popupDeleteNewField;
  private RichPopup popupDeleteEstablishedField;
  private RichPopup popupCantRemove;
  private RichPopup popupSelectField;

  private RichPopup popupPLRemoveConfirm;
  private RichPopup popupPLSelect;
  private RichPopup popupPLDuplicate;
  private RichPopup popupPLBlank;
  private RichPopup popupPLInvalidOp;

  private RichCommandMenuItem addPicklistItem;
  private RichCommandMenuItem modifyPicklistItem;
  private RichCommandMenuItem removePicklistItem;
  
  /**
   * Locks every field row, then unlocks only the currently selected one. The flag makes repeat
   * calls no-ops until the selection changes again.
   */
  public void updateSelectedEditProp() {
    // The index dialog and result search might attempt to force field definitions to be
    // unediable to user. This may set the allowEditing property to false.
    if (!selectionUpdated) {
      for (FieldDefItem item : fieldDefinitions) {
        item.setAllowEditing(false);
      }
      if ((fieldDefsTable != null) && (fieldDefsTable.getRowCount() > 0)) {
        FieldDefItem item = (FieldDefItem) fieldDefsTable.getSelectedRowData();
        if (item != null) {
          item.setAllowEditing(true);
        }
      }
    }
    selectionUpdated = true;
  }
  
  
  /**
   * Applies the same lock and unlock pass on every selection event and sets selectedField. It then
   * resets the flag so updateSelectedEditProp will run again.
   */
  public void onFieldDefRowSelectionChange(SelectionEvent selectionEvent) {
    for (FieldDefItem item : fieldDefinitions) {
      item.setAllowEditing(false);
    }
    
    if ((fieldDefsTable != null) && (fieldDefsTable.getRowCount() > 0)) {
      this.selectedField = (FieldDefItem) fieldDefsTable.getSelectedRowData();
      if (this.selectedField != null) {
        this.selectedField.setAllowEditing(true);
        // This EL path expects this bean to be registered as applicationState in pageFlowScope.
        String elExpression = "#{pageFlowScope.applicationState.selectedField.makeCurrent}";
        super.elEvaluator.evaluateExpressionMethodBinding(elExpression, null, null);
        
      }
    } else {
      this.selectedField = null;
    }
    selectionUpdated = false;
  }

  /**
   * Add the application defined by the pageFlowScope.theApp object as a new Application and return its
   * NameId.
   * 
   * @return NameId of the new application that was added
   */
  private NameId addApplication() throws Exception {
    // Creates the application from theApp exactly as edited. It then requests the
    // ipmReposFullWarningMessage context string for the new id. A non-null value is shown as a
    // warning; a failure to fetch it is only logged.
    LogPoint lp = logger.logEnteringMethod("addApplication");

    ApplicationService appService = super.getApplicationService();
    LogPoint lpc = logger.logEnteringDependency("createApplication", appService.getClass());
    NameId newAppNameId = appService.createApplication(getApp());
    try {
      //Use of getApplicationContextString from ApplicationService to get the WarningMessage
      String reposFullWarningMessage = appService.getApplicationContextString(newAppNameId,"ipmReposFullWarningMessage");
      logger.finest("ReposFull Warning Message is "+reposFullWarningMessage);
      // No message means no warning is shown.
      if (reposFullWarningMessage != null) {
        reportWarningInUI(reposFullWarningMessage);          
      }
    }
    catch (ImagingException iex) {
      //if context message is not found then no warning message will appear in the UI.  Check LOGS.
      logger.finest("Error getting Warning message. Please check UCM logs for traces.");           
    }
    logger.logExitingDependency(lpc);
    logger.exiting(lp);
    return newAppNameId;
}

  /**
   * Modify the existing application with the sections that have changed.
   */
  private void modifyApplication() throws Exception {
    LogPoint lp = logger.logEnteringMethod("modifyApplication");
    
    ApplicationService appService = super.getApplicationService();
    LogPoint lpm = logger.logEnteringDependency("modifyApplication", appService.getClass());
    Application app = getApp();
    // Without a non-empty BPEL config, a copy with a null workflow config is sent. theApp itself
    // keeps its empty config object for the UI bindings.
    if(!getHasBpelConfig()){
    	app = (Application)Persistence.copyObj(app, Application.class);
    	app.setWorkflowConfig(null);
    }
    // Only the sections getModifiedSections detects as changed are sent for update.
    appService.modifyApplication(app, getModifiedSections());
    try {
      //Use of getApplicationContextString from ApplicationService to get the WarningMessage
      String reposFullWarningMessage = appService.getApplicationContextString(app.toNameId(),"ipmReposFullWarningMessage");
      logger.finest("ReposFull Warning Message is "+reposFullWarningMessage);
      if (reposFullWarningMessage != null) {
        reportWarningInUI(reposFullWarningMessage);          
      }
    }
    catch (ImagingException iex) {
      //if context message is not found then no warning message will appear in the UI.  Check LOGS.
      logger.finest("Error getting Warning message. Please check UCM logs for traces.");           
    }
    logger.logExitingDependency(lpm);
    logger.exiting(lp);
  }

  /**
   * Attempt to delete the currently loaded application.
   * 
   * @throws ImagingException if an error occurs while deleting, such as needed permission is missing
   * @throws Exception problem encountered retreiving system service
   */
  private void deleteApplication() throws ImagingException, Exception {
    LogPoint lp = logger.logEnteringMethod("deleteApplication");
    ApplicationService appService = super.getApplicationService();

    LogPoint lpd = logger.logEnteringDependency("deleteApplication", appService.getClass());
    try {
      // Deletes by id only. The finally block closes both log points even when the delete fails.
      appService.deleteApplication(new NameId(this.getApp().getId()));
    } finally {
      logger.logExitingDependency(lpd);
      logger.exiting(lp);
    }
  }

  /**
   * Load the Application object specified by appNameId as the theApp variable.
   * Primarily sets the UI with an existing Application.
   * 
   * @param appNameId NameId of the application to set
   * @throws ImagingException when there is an error setting up for this object for modification
   * @throws Exception problem encountered retrieving system service
   */
  private void getApplication(NameId appNameId) throws ImagingException, Exception {
    LogPoint lpEnter = logger.logEnteringMethod("getApplication");

    try {
      ApplicationService appService = getApplicationService();
      LogPoint lpDepends = logger.logEnteringDependency("getApplication", appService.getClass());
      // Loads every section, then applies removeParentReferences before init() takes any snapshot.
      theApp = appService.getApplication(appNameId, Application.SectionSet.all());
      theApp.removeParentReferences();
      logger.logExitingDependency(lpDepends);
    } finally {
      logger.exiting(lpEnter);
    }
  }

  private void showCantCreateErrorPage(String errorMessage) {
    String errorTitle = super.getResourceStrings().getApplicationString("TITLE_CANT_CREATE_APPLICATION");
    super.setCommonMessage(errorMessage, errorTitle, Boolean.TRUE);
  }

  /**
   * This overload passes the exception itself along with its message; the String overload passes
   * Boolean.TRUE instead.
   */
  private void showCantCreateErrorPage(Exception ex) {
    String errorTitle = super.getResourceStrings().getApplicationString("TITLE_CANT_CREATE_APPLICATION");
    super.setCommonMessage(ex.getMessage(), errorTitle, ex);
  }

  private void showRetrievalErrorPage(Exception ex) {
    // pop up a CommonMessage error page
    String title = super.getResourceStrings().getUserCommonString("ERROR_COULD_NOT_RETRIEVE_APPLICATION");
    super.setCommonMessage(ex.getMessage(), title, ex);
  }

  /**
   * Set up the main application object so that it is suitable for editing or for viewing with additional
   * page specific properties
   * @throws Exception 
   */
  private void setupApplication() throws Exception {
    // The repository is set up first because lifecycle setup, property sync and option selection
    // all depend on the connection and its details. Properties are synced before the repository
    // option is derived, so the option reflects the adjusted flags.
    setupRepository();
    setupFieldDefinitions();
    setupLifecycleState();
    setupDisplayText();
    synchronizePropertiesWithRepository();
    setupRepositoryOption();
  }

  /**
   * Set up the new application object with additional page specific properties
   * @throws Exception 
   */
  private void setupNewApplication() throws Exception {

    // Properties must exist before setupApplication, because setupRepository reads the repository
    // from them.
    setupNewProperties();
    // The current user becomes the sole application security entry, with all permissions.
    setupNewSecurity(getCurrentUser());
    setupApplication();
  }

  private void setupDisplayText() {
    this.displayText.setDefinitionName(getApp().getName());
    this.displayText.setEditMode(this.editMode);
    this.displayText.setNewDefinition(this.newApplication);
  }

  private void setupNewProperties() {
    getApp().setProperties(new Application.Properties());
  }

  private void setupRepository() {
    try {
      Connection repos = null;
      // A new application has no repository NameId, so setRepository(null) then picks the first
      // choice.
      NameId repositoryNameId = getApp().getProperties().getRepository();
      if (repositoryNameId != null) {
        // Obtain hydrated repository from data model
        repos = getRepositoryData().getRepository(repositoryNameId.getId());
        // A stored repository no longer offered by the data model gets a placeholder connection
        // with empty details. isValidConnection rejects it, so no capability lookup is made.
        if (repos == null) {
          // Deleted repositories are shown but not selectable from choices.
          repos = new Connection(repositoryNameId.getId(), repositoryNameId.getName());
          repos.setDetails(new Connection.Details());
        }
      }
      setRepository(repos);
    } catch (Exception e) {
      // A failure here is reported, and the application remains shown without a repository.
      reportErrorInUI(e);
    }
  }

  private void setupFieldDefinitions() {
    if (getApp().getFieldDefinitions() != null) {
      // Loaded fields are marked as established; showRemoveFieldPopup uses this to pick which
      // delete confirmation to show.
      fieldDefinitions = new ArrayList<FieldDefItem>();
      for (Application.FieldDefinition field : getApp().getFieldDefinitions()) {
        FieldDefItem item = new FieldDefItem(field, this);
        item.setEstablishedField(true);
        fieldDefinitions.add(item);
      }
    } else {
      fieldDefinitions = new ArrayList<FieldDefItem>();
    }
  }

  /**
   * Unwraps the items in list order. The FieldDefinition objects themselves are passed on, not
   * copied.
   */
  private List<Application.FieldDefinition> getUpdatedFieldItems() {
    List<Application.FieldDefinition> fieldDefs = new ArrayList<Application.FieldDefinition>();
    for (int index = 0; index < fieldDefinitions.size(); index++) {
      fieldDefs.add(fieldDefinitions.get(index).getFieldDefinition());
    }
    return fieldDefs;
  }

  private void setupLifecycleState() {
    // The lifecycle editor always receives the original policy, but is told the repository only
    // when a policy exists. For new applications, setRepository has already done that.
    this.lifecycleState.setOriginalLifecyclePolicy(getApp().getLifecyclePolicy());
    if (getApp().getLifecyclePolicy() != null) {
      lifecycleState.changeRepository(connection);
    }
  }

  private void setupNewSecurity(SecurityMember defaultUser) {
    getApp().setSecurity(createApplicationSecurity(defaultUser));
    getApp().setDocumentSecurity(createDocumentSecurity());
  }

  private ArrayList<Definition.Security> createApplicationSecurity(SecurityMember user) {

    ArrayList<Definition.Security> appSecurity = new ArrayList<Definition.Security>();
    Definition.Security security = new Definition.Security();

    // A null user yields an empty list; otherwise a single USER entry with all permissions set.
    if (user != null) {

      security.setName(user.getName());
      security.setType(SecurityMember.Type.USER);
      security.getPermissions().setAll(true);
      appSecurity.add(security);
    }
    return appSecurity;
  }

  /**
   * Create a security object for a new Application
   * 
   * @return the new document security object
   */
  private ArrayList<Application.DocumentSecurity> createDocumentSecurity() {

    ArrayList<Application.DocumentSecurity> docSecurity = new ArrayList<Application.DocumentSecurity>();
    // In OPSS mode the default role is granted document access; otherwise the default group is. A
    // missing default yields an empty list.
    if (!IpmSecurityManager.isOPSSMode()) {
      SecurityMember defaultSecurityGroup = SystemManager.getDefaultGroupSecurityMember();
      if (defaultSecurityGroup != null) {
        
        Application.DocumentSecurity securityGroup = new Application.DocumentSecurity(defaultSecurityGroup,true);
        docSecurity.add(securityGroup);
      }
    }
    else {
      SecurityMember defaultSecurityRole = SystemManager.getDefaultRoleSecurityMember();
      if (defaultSecurityRole != null) {
        Application.DocumentSecurity securityRole = new Application.DocumentSecurity(defaultSecurityRole,true);
        docSecurity.add(securityRole);
      }
    }
    return docSecurity;
  }

  private boolean checkPermission(BasePermissions.Permission key) {
    // Permissions come with the loaded application, so a missing permissions object means false.
    // The getCanEdit* methods bypass this check for new applications.
    if (this.getApp() != null && this.getApp().getPermissions() != null) {
      return getApp().getPermissions().getPermission(key);
    }
    return false;
  }

  private boolean checkDocumentPermission(BasePermissions.Permission key) {
    if (this.getApp() != null && this.getApp().getDocumentPermissions() != null) {
      return getApp().getDocumentPermissions().getPermission(key);
    }
    return false;
  }
  
  private RepositoryData getRepositoryData() {
    if (repositoryData == null) {
      // Resolved once through EL and then cached.
      repositoryData = (RepositoryData)super.elEvaluator.evaluateExpressionToObject("#{ImagingRepositoryData}", RepositoryData.class);
    }
    return repositoryData;
  }

  public void validatePicklist(DialogEvent event) {
    // Only an ok outcome with a cached selection is passed on to the selected field's own picklist
    // validation.
    if (event.getOutcome() == DialogEvent.Outcome.ok) {
      if (selectedField != null) {
        selectedField.validatePicklist(event);
      }
    }
  }
  
  public String checkDefaultValueInPicklist() {
    return "";
  }

  public String addDefaultValueToPicklist() {
    return "";
  }

  /***************************************************************************
   * 
   * Repository selection Support
   * 
   ***************************************************************************/
  public SelectItem[] getRepositoryChoices() {
    // Built from the repository data on first use. Each item stores the Connection itself as its
    // value, which setRepository reads back. A failure is reported and leaves whatever items were
    // collected before it.
    if (repositories == null || repositories.length == 0) {// cache in state object
      List<SelectItem> choices = new ArrayList<SelectItem>();

      try {

        SelectItem item;
        for (Connection repository : getRepositoryData().listRepositories()) {
          item = new SelectItem();
          item.setLabel(repository.getName());
          item.setValue(repository);
          if (repository.getDescription() != null) {
            item.setDescription(repository.getDescription());
          }
          choices.add(item);
        }
      } catch (Exception e) {
        reportErrorInUI(e);
      }
      repositories = choices.toArray(new SelectItem[choices.size()]);
    }
    return repositories;
  }

  /***************************************************************************
   * 
   * < Other >
   * 
   ***************************************************************************/

  public List<AuditEvent> getApplicationHistory() {
    // theApp can still be null if init() failed, in which case an empty history is returned.
    if (getApp() != null) {
      return getApp().getHistory();
    }
    return Collections.emptyList();
  }
  
  public boolean getDiscloseLifecyclePolicy() throws Exception {
    return isLifecyclePolicySupportedByRepository();
  }

  public long getTextLengthMax() throws Exception {
    // give string length of 200 characters as the max if we
    // cannot retrieve the value from the repository
	  
	if (isValidRepositoryDetail()) {
	  // Falls back to 200 characters when repository details are unavailable.
	  return getRepositoryDetail().getMaxTextLength();
	}
		  
    return 200;
  }
  
  /**
   * @return true if the repository details could be determined
   */
  private boolean isValidRepositoryDetail() throws Exception {
	  // May throw on the first failed fetch; later calls return false without retrying until the
	  // failure flag is cleared.
	  return getRepositoryDetail() != null;
  }
  
  private RepositoryDetail getRepositoryDetail() throws Exception {
	  // Fetches only when nothing is cached, the connection has details, and no earlier fetch
	  // failed. For example, after one failure the flag makes every later call return null at
	  // once.
	  if (repositoryDetail == null && this.isValidConnection() && !failedToGetDetail) {
		  try {
    	    // Call our ConnectionService, which will talk to the backend Provider to talk up the capabilities
    	    ConnectionServiceImpl connectionService = (ConnectionServiceImpl) super.getConnectionService();
            repositoryDetail = connectionService.getRepositoryDetails(connection);
		  }
		  catch(Exception e) {
			  // The flag is set before rethrowing, so only the first caller sees the exception.
			  failedToGetDetail = true;
			  throw e;
		  }
	  }
	  return repositoryDetail;
  }
  
  private boolean isValidConnection() {
    // Requires a connection with a non-empty details map; the placeholder built for a missing
    // repository fails this test.
    return this.connection != null && connection.getDetails().keySet().size() > 0;
  }
  
  public Application.SectionSet getModifiedSections() {
	  
	  // Maps every SectionFlag to its *Modified check and collects those that changed. For new
	  // applications or view mode the result is empty, because every check returns false without a
	  // snapshot.
	  List<Application.SectionFlag> sectionFlags = new ArrayList<Application.SectionFlag>();
	  for (Application.SectionFlag sectionFlag: Application.SectionFlag.values()) {
		  boolean addSection = false;
		  switch (sectionFlag) {
		  case WORKFLOWCONFIG:
			  addSection = isBpelModified();
			  break;
          case DESCRIPTION: 
              addSection = isApplicationDescriptionModified(); 
              break;
		  // Permissions and history are never sent as modified sections.
		  case DOCUMENTPERMISSIONS:
		  case HISTORY:
		  case PERMISSIONS:
			  // never change
			  break;
          case DOCUMENTSECURITY:
              addSection = isDocumentSecurityModified();
              break;
		  case FIELDDEFINITIONS: 
			  addSection = isFieldDefinitionsModified(); 
			  break;
          case LIFECYCLEPOLICY:
              addSection = isLifecyclePolicyModified();
              break;
          case NAME:
              addSection = isApplicationNameModified(); 
              break;
		  case PROPERTIES: 
			  addSection = isPropertiesModified(); 
			  break;
          case SECURITY: 
              addSection = isApplicationSecurityModified(); 
              break;
          // A SectionFlag without a case throws here, so adding a flag requires adding a case
          // before any save can succeed.
          default: throw new RuntimeException("The definition not saved because a section was not handled: " + sectionFlag.name());
		  } // END SWITCH
		  if (addSection) {
			  sectionFlags.add(sectionFlag);
		  }
	  } // END FOR
	  
	  return Application.SectionSet.of(sectionFlags.toArray(new Application.SectionFlag[sectionFlags.size()]));
	  
  }

  /**
   * Return TRUE if user compares the count of defined field vs the available field count, and if TRUE, 
   * and if the numbers indicate that the current settings prevent further field definitions. 
   * @return
   * @throws Exception
   */
  public boolean isOutOfNonTextFields() throws Exception {
    // Applies only with full text on and a repository reporting isOracleText. It counts non-text
    // fields added in this session against the repository's available non-text slots.
    if (this.isFullTextSearch() && this.isValidRepositoryDetail() && getRepositoryDetail().isOracleText()) {
      long initialNonTextCount = 0l;
      
      if (!this.newApplication) {
        // How many non-text fields do we start with???
        initialNonTextCount = countNonTextFields(this.originalDefinition.getFieldDefinitions());
      }
      
      // How many non-text fields are they trying to use???
      long newNonTextCount = countNonTextFieldDefs(this.getFieldDefinitions());
      
      // Example: the original had 2 non-text fields, the editor now has 5, and 3 slots are
      // available. 5 - 2 = 3 >= 3, so the result is true and no further non-text field fits.
      return (newNonTextCount-initialNonTextCount) >= this.getRepositoryDetail().getAvailableNonTextFields();
    }
    
    return false;
  }
  
  /**
   * Return TRUE if the fields added to this definition use up the fields available in the repository.
   * @return
   * @throws Exception
   */
  public boolean isOutOfFields() throws Exception {
    // Counts fields added in this session against the repository's available fields. For example,
    // 10 original fields, 12 now and 2 available gives 2 >= 2, so the result is true.
    if (this.isValidRepositoryDetail()) {

        long initialFieldCount = 0l;
        long newFieldCount = 0l;
        
        if (!this.newApplication) {
          // How many fields do we start with???
          initialFieldCount = this.originalDefinition.getFieldDefinitions().size();
        }
        
        // How many fields does this definition use?
        if (this.getFieldDefinitions() != null) newFieldCount = this.getFieldDefinitions().size(); 
        
        return (newFieldCount-initialFieldCount) >= this.getRepositoryDetail().getAvailableFields();
    }
    
    return false;
  }
  
  /*
   * Helper for isOutOfNonTextFields()
   */
  private long countNonTextFields(List<Application.FieldDefinition> fields) {
    long count = 0l;
    if (fields != null) {
      for (Application.FieldDefinition field: fields) {
        if (!field.getType().equals(FieldType.TEXT)) {
          count++;
        }
      }
    }
    return count;
  }
  
  /*
   * Helper for isOutOfNonTextFields()
   */
  private long countNonTextFieldDefs(List<FieldDefItem> fields) {
    // Reads the type from the wrapper, so it counts the editor's current, unsaved field types.
    long count = 0l;
    if (fields != null) {
      for (FieldDefItem field: fields) {
        if (!field.getFieldType().equals(FieldType.TEXT)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * We need to clear the repository detail object whenever we are going to review or change
   * the repository, in case the prior detail object was not valid. This will reduce the
   * chance of false behaviors, such as in AppCommon.jsff.
   */
  private void clearRepositoryDetail() {
    // Clearing the failure flag too lets the new repository's details be fetched.
    repositoryDetail = null;
    this.failedToGetDetail = false;
  }
  
  /**
   * This supports a SelectBooleanCheckBox in JSP that must be used when the repository does not support
   * the checkin property. This indicates if the ipm.fulltext property is true.
   */
  public boolean isFullTextSearch() {
    return this.getApp().getProperties().isFullTextSearch();
  }

  /**
   * 
   * @return the selectOne option label for the object's current repository options.
   * @throws Exception
   */
  public String getRepositoryOptionText() throws Exception {
    // Goes through getRepositoryOptionChoices, which can itself switch repositoryOption away from
    // a disabled choice. Returns null when no choice matches.
    for (SelectItem choice : this.getRepositoryOptionChoices()) {
      if (choice.getValue().equals(repositoryOption)) {
        return choice.getLabel();
      }
    }
    return null;
  }
  
  /**
   * Sets both flags together, so fast check-in and full-text search are never both set by this
   * method.
   */
  public void setRepositoryOption(RepositoryOption option) {
    this.repositoryOption = option;
    Application.Properties properties = this.getApp().getProperties();
    switch (repositoryOption) {
    case FAST_CHECKIN:
      properties.setFastCheckIn(true);
      properties.setFullTextSearch(false);
      break;
    case FULL_TEXT_SEARCH:
      properties.setFastCheckIn(false);
      properties.setFullTextSearch(true);
      break;
    case NONE:
      properties.setFastCheckIn(false);
      properties.setFullTextSearch(false);
      break;
    default:
      // BLANK
    }
  }

  public RepositoryOption getRepositoryOption() {
    return repositoryOption;
  }
  
  private void setupRepositoryOption() {

    Application.Properties properties = this.getApp().getProperties();
    // If both flags are somehow set, fast check-in takes precedence.
    if (properties.isFastCheckIn()) {
      this.repositoryOption = RepositoryOption.FAST_CHECKIN;
    } else if (properties.isFullTextSearch()) {
      this.repositoryOption = RepositoryOption.FULL_TEXT_SEARCH;
    } else {
      this.repositoryOption = RepositoryOption.NONE;
    }
  }
  
  /**
   * @return the repository choices for the application.
   * @throws Exception
   */
  
  public SelectItem[] getRepositoryOptionChoices() throws Exception {
    
    // The order matters: build the items once, recompute their disabled state, then move the
    // selection off a disabled option.
    setupRepositoryOptionChoices();
    computeRepositoryOptionStatus(this.getApp().getProperties().isFastCheckIn());
    checkCurrentRepositoryOption();
    return repositoryOptionChoices;
  }
  
  private void computeRepositoryOptionStatus(boolean isFastCheckin)
      throws Exception{

    // With unknown repository details, the disabled flags stay as they were, which is enabled when
    // first built.
    if (isValidRepositoryDetail()) {
      boolean fastCheckinCapable = getRepositoryDetail().isFastCheckInCapable();
      boolean fastCheckinForced = getRepositoryDetail().isFastCheckinForced();
      boolean fullTextCapable = getRepositoryDetail().isFullTextCapable();

      for (SelectItem choice : repositoryOptionChoices) {
        RepositoryOption option = (RepositoryOption) choice.getValue();
        choice.setDisabled(option.isDisabled(fastCheckinCapable, fastCheckinForced, fullTextCapable));
      }
    }
  }
  
  /**
   * Example: the repository forces fast check-in. NONE and FULL_TEXT_SEARCH become disabled, so a
   * stored FULL_TEXT_SEARCH moves to FAST_CHECKIN, the first enabled choice in enum order. That
   * sets fast check-in on and full text off.
   */
  private void checkCurrentRepositoryOption() {
    // adjust the persisted value if it is chosen and now it is disabled
    boolean choiceIsDisabled = false;
    for (SelectItem choice : repositoryOptionChoices) {
      if (choice.getValue().equals(this.repositoryOption)) {
        choiceIsDisabled = choice.isDisabled();
        break;
      }
    }
    if (choiceIsDisabled) {
      for (SelectItem choice : repositoryOptionChoices) {
        if (!choice.isDisabled()) {
          setRepositoryOption((RepositoryOption) choice.getValue());
          break;
        }
      }
    }
  }

  private void setupRepositoryOptionChoices() {

    // Enum order is the display order; labels come from key, and hints from descKey when one is
    // set.
    if (repositoryOptionChoices == null) {
      List<SelectItem> choices = new ArrayList<SelectItem>();
      for (RepositoryOption option : RepositoryOption.values()) {
        String label = super.getResourceStrings().getApplicationString(option.key);
        String hint = null;
        if (option.descKey != null) {
          hint = super.getResourceStrings().getApplicationString(option.descKey);
        }
        SelectItem choice = new SelectItem(option, label, hint);
        choices.add(choice);
      }
      repositoryOptionChoices = choices.toArray(new SelectItem[choices.size()]);
    }
  }
  
  public void setFullTextSearch(boolean value) {
    this.getApp().getProperties().setFullTextSearch(value);
  }
  
  /**
   * Reports disabled whenever details cannot be obtained. A null detail or a failed fetch throws,
   * the exception is caught, and true is returned.
   */
  public boolean isFullTextDisabled() {
    
    try {
      RepositoryDetail detail = getRepositoryDetail();
      return !detail.isFullTextCapable();
    } catch (Exception e) {
      ExceptionHandler.logAndIgnoreException(e);
      return true;
    }
  }
  
  /**
   * Adjust the upload options of the application to what the repository supports.
   * 
   * @throws Exception
   */
  private void synchronizePropertiesWithRepository() throws Exception {
    
    // Runs only in edit mode with known details. A repository that forces fast check-in but is not
    // capable of it ends with fast check-in off, because the capability check runs last.
    if (editMode && isValidRepositoryDetail()) {
      Application.Properties properties = getApp().getProperties();
      boolean initialFastCheckIn = properties.isFastCheckIn();
      boolean initialFullTextSearch = properties.isFullTextSearch();
      
      RepositoryDetail detail = getRepositoryDetail();
      if (detail.isFastCheckinForced()) {
        properties.setFastCheckIn(true);
      }
      if (!detail.isFullTextCapable()) {
        properties.setFullTextSearch(false);
      }
      if (!detail.isFastCheckInCapable()) {
          properties.setFastCheckIn(false);
      }
      
      // Inform the user that the repository no longer supports the provided option
      // Use replacement logic from above
      if (!newApplication && (initialFastCheckIn != properties.isFastCheckIn() || initialFullTextSearch != properties.isFullTextSearch())) {
        // The warning is raised only for existing applications whose upload flags actually changed
        // here.
        ErrorUtils.addWarningToFacesContext(super.getResourceStrings().getApplicationString("TEXT_APP_DOCUMENT_UPLOAD_OPTIONS_CHANGED"),
                null);

      }
    } // END EDIT
  }
  
  /**
   * Each option records whether it needs fast check-in or full text, and whether it stays usable
   * when the repository forces fast check-in. It also holds the resource keys for its label and
   * hint.
   */
  enum RepositoryOption {
    
    NONE(false, false, false, "TEXT_APP_NO_OPTIONS", null),
    FAST_CHECKIN(false, true, false, "TEXT_APP_FAST_CHECKIN", "TEXT_APP_FAST_CHECKIN_HINT"){
      @Override
      protected boolean isDisabled(boolean repositorySupportsFastCheckin,
          boolean repositoryForcesFastCheckin, boolean repositorySupportsFullText) {
        // Disabled unless the repository supports or forces fast check-in; otherwise the base
        // rules apply.
        if (!repositorySupportsFastCheckin && !repositoryForcesFastCheckin) {
          return true;
        }
        return super.isDisabled(repositorySupportsFastCheckin, repositoryForcesFastCheckin, repositorySupportsFullText);
      }
    },
    FULL_TEXT_SEARCH(false, false, true, "TEXT_APP_FULLTEXT_SEARCH", "TEXT_APP_FULLTEXT_SEARCH_HINT") {
      protected boolean isDisabled(boolean repositorySupportsFastCheckin, boolean repositoryForcesFastCheckin, boolean repositorySupportsFullText) {
        // Ignores the base rules: enabled only when full text is supported and fast check-in is
        // not forced.
        if (!repositoryForcesFastCheckin && repositorySupportsFullText) {
          return false;
        }
        return true;
      }
    };
    
    boolean requiresFastCheckin;
    boolean availableFastForce;
    boolean requiresFullText;
    
    String key;
    String descKey;
    
    RepositoryOption(boolean requiresFastCheckin, boolean availableFastForce, boolean requiresFullText, String key, String descKey) {
      this.requiresFastCheckin = requiresFastCheckin;
      this.availableFastForce = availableFastForce;
      this.requiresFullText = requiresFullText;
      this.key = key;
      this.descKey = descKey;
    }
    
    /**
     * Disabled when a required capability is missing, or when the repository forces fast check-in
     * and this option cannot coexist with that.
     */
    protected boolean isDisabled(boolean repositorySupportsFastCheckin, boolean repositoryForcesFastCheckin, boolean repositorySupportsFullText) {
      if ((requiresFastCheckin && !repositorySupportsFastCheckin) || 
          (requiresFullText && !repositorySupportsFullText) ||
          (repositoryForcesFastCheckin && !availableFastForce)) {
        return true;
      }
      return false;
    }
  }

  public void setTextEditorPL(RichInputText textEditorPL) {
    this.textEditorPL = textEditorPL;
  }

  public RichInputText getTextEditorPL() {
    return textEditorPL;
  }

  public void setNumberEditorPL(RichInputText numberEditorPL) {
    this.numberEditorPL = numberEditorPL;
  }

  public RichInputText getNumberEditorPL() {
    return numberEditorPL;
  }

  public void setDecimalEditorPL(RichInputText decimalEditorPL) {
    this.decimalEditorPL = decimalEditorPL;
  }

  public RichInputText getDecimalEditorPL() {
    return decimalEditorPL;
  }

  public void setDateEditorPL(RichInputDate dateEditorPL) {
    this.dateEditorPL = dateEditorPL;
  }

  public RichInputDate getDateEditorPL() {
    return dateEditorPL;
  }

  public void setDateTimeEditorPL(RichInputDate dateTimeEditorPL) {
    this.dateTimeEditorPL = dateTimeEditorPL;
  }

  public RichInputDate getDateTimeEditorPL() {
    return dateTimeEditorPL;
  }
  
  /**
   * Re-renders the picklist editor components for the given field type through partial targets;
   * types without a case add nothing.
   */
  public void updateEditorValue(FieldType ft) {
    AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
    switch(ft) {
    case TEXT:
      adfContext.addPartialTarget(this.textEditorPL);
      break;
    case NUMBER:
      adfContext.addPartialTarget(this.numberEditorPL);
      break;
    case DECIMAL:
      adfContext.addPartialTarget(this.decimalEditorPL);
      break;
    case DATE:
      adfContext.addPartialTarget(this.dateEditorPL);
      break;
    case DATETIME:
      adfContext.addPartialTarget(this.dateTimeEditorPL);
      break;
    default:
      break;
    }
  }

  public void setEditorDefaultText(RichInputText editorDefaultText) {
    this.editorDefaultText = editorDefaultText;
  }

  public RichInputText getEditorDefaultText() {
    return editorDefaultText;
  }

  public void setEditorDefaultDate(RichInputDate editorDefaultDate) {
    this.editorDefaultDate = editorDefaultDate;
  }

  public RichInputDate getEditorDefaultDate() {
    return editorDefaultDate;
  }

  public void setEditorDefaultDateTime(RichInputDate editorDefaultDateTime) {
    this.editorDefaultDateTime = editorDefaultDateTime;
  }

  public RichInputDate getEditorDefaultDateTime() {
    return editorDefaultDateTime;
  }

  public void setEditorDefaultNumber(RichInputText editorDefaultNumber) {
    this.editorDefaultNumber = editorDefaultNumber;
  }

  public RichInputText getEditorDefaultNumber() {
    return editorDefaultNumber;
  }

  public void setEditorDefaultDecimal(RichInputText editorDefaultDecimal) {
    this.editorDefaultDecimal = editorDefaultDecimal;
  }

  public RichInputText getEditorDefaultDecimal() {
    return editorDefaultDecimal;
  }
  
  /**
   * Resets each bound default-value editor before the popup opens, so it shows values from the
   * model instead of stale submitted input. Unbound editors are skipped.
   */
  public void preLaunchDefaultEditor(PopupFetchEvent popupFetchEvent) {
	  
	// flush the default editors - we'll be setting the values back again
	if (editorDefaultDate != null) editorDefaultDate.resetValue();
	if (editorDefaultDateTime != null) editorDefaultDateTime.resetValue();
	if (editorDefaultDecimal != null) editorDefaultDecimal.resetValue();
	if (editorDefaultNumber != null) editorDefaultNumber.resetValue();	  
	if (editorDefaultText != null) editorDefaultText.resetValue();	  
	  
  }

  public void setConfigPanelGroupLayout(RichPanelGroupLayout configPanelGroupLayout) {
    this.configPanelGroupLayout = configPanelGroupLayout;
  }

  public RichPanelGroupLayout getConfigPanelGroupLayout() {
    return configPanelGroupLayout;
  }

  public RichPopup getDeleteNewFieldPopup() {
    return popupDeleteNewField;
  }

  public void setDeleteNewFieldPopup(RichPopup popup) {
    popupDeleteNewField = popup;
  }

  public RichPopup getDeleteEstablishedFieldPopup() {
    return popupDeleteEstablishedField;
  }

  public void setDeleteEstablishedFieldPopup(RichPopup popup) {
    popupDeleteEstablishedField = popup;
  }

  public RichPopup getDeleteLastFieldPopup() {
    return popupCantRemove;
  }

  public void setDeleteLastFieldPopup(RichPopup popup) {
    popupCantRemove = popup;
  }

  
  public RichPopup getDeleteNoSelFieldPopup() {
    return popupSelectField;
  }

  public void setDeleteNoSelFieldPopup(RichPopup popup) {
    popupSelectField = popup;
  }
  
  private boolean isOnlyOneFieldDef() {
    // False when the table is unbound; only a table with exactly one row counts.
    if ((fieldDefsTable != null) && (fieldDefsTable.getRowCount() == 1)) {
      return true;
    }
    return false;
  }
  
  /**
   * Picks one popup in this order: no selection, only one row left, an established field, or a new
   * field. All four popups must be bound. Returns null so JSF stays on the page.
   */
  public String showRemoveFieldPopup() {
    populateSelectedField();
    String popupId = null;
    FacesContext context = FacesContext.getCurrentInstance();
    // The selection check comes first, so the later branches may read selectedField safely.
    if (selectedField == null) {
      popupId = popupSelectField.getClientId(context);
    } else if (isOnlyOneFieldDef()) {
      popupId = popupCantRemove.getClientId(context);
    } else if (selectedField.getEstablishedField()) {
      popupId = popupDeleteEstablishedField.getClientId(context);
    } else {
      popupId = popupDeleteNewField.getClientId(context);
    }
    // Now bring up the truth-determined popup
    super.showClientSidePopup(popupId);
    
    return null;
  }
  
  public String getRemoveFieldText() {
    // Precondition: a field is selected, since its name is put into the message.
    populateSelectedField();
    return super.getResourceStrings().getApplicationString("FIELD_DEF_DELETE_FIELD", new Object[] { selectedField.getFieldName() });
    
  }
  
  public RichPopup getPLRemoveConfirmPopup() {
    return popupPLRemoveConfirm;
  }

  public void setPLRemoveConfirmPopup(RichPopup popup) {
    popupPLRemoveConfirm = popup;
  }

  public void showPLRemoveConfirmPopup() {
    // The picklist popup show methods all do nothing when their popup is not bound.
    if (this.popupPLRemoveConfirm != null) {
      FacesContext context = FacesContext.getCurrentInstance();
      super.showClientSidePopup(this.popupPLRemoveConfirm.getClientId(context));
    }
  }

  public RichPopup getPLNoSelectionPopup() {
    return popupPLSelect;
  }

  public void setPLNoSelectionPopup(RichPopup popup) {
    popupPLSelect = popup;
  }

  public void showPLNoSelectionPopup() {
    
    if (this.popupPLSelect != null) {
      FacesContext context = FacesContext.getCurrentInstance();
      super.showClientSidePopup(this.popupPLSelect.getClientId(context));
    }
  }

  public RichPopup getPLIsDuplicatePopup() {
    return popupPLDuplicate;
  }

  public void setPLIsDuplicatePopup(RichPopup popup) {
    popupPLDuplicate = popup;
  }
  
  public void showPLIsDuplicatePopup() {
    if (this.popupPLDuplicate != null) {
      FacesContext context = FacesContext.getCurrentInstance();
      super.showClientSidePopup(this.popupPLDuplicate.getClientId(context));
    }
  }

  public RichPopup getPLIsBlankPopup() {
    return popupPLBlank;
  }

  public void setPLIsBlankPopup(RichPopup popup) {
    popupPLBlank = popup;
  }
  
  public void showPLIsBlankPopup() {
    if (this.popupPLBlank != null) {
      FacesContext context = FacesContext.getCurrentInstance();
      super.showClientSidePopup(this.popupPLBlank.getClientId(context));
    }
  }

  public RichPopup getPLInvalidOpPopup() {
    return popupPLInvalidOp;
  }

  public void setPLInvalidOpPopup(RichPopup popup) {
    popupPLInvalidOp = popup;
  }
  
  public void showPLInvalidOpPopup() {
    if (this.popupPLInvalidOp != null) {
      FacesContext context = FacesContext.getCurrentInstance();
      super.showClientSidePopup(this.popupPLInvalidOp.getClientId(context));
    }
  }

  public void setAddPicklistItem(RichCommandMenuItem t) {
    this.addPicklistItem = t;
  }
  
  public RichCommandMenuItem getAddPicklistItem() {
    return this.addPicklistItem;
  }
  
  public void setModifyPicklistItem(RichCommandMenuItem t) {
    this.modifyPicklistItem = t;
  }
  
  public RichCommandMenuItem getModifyPicklistItem() {
    return this.modifyPicklistItem;
  }
  
  public void setRemovePicklistItem(RichCommandMenuItem t) {
    this.removePicklistItem = t;
  }
  
  public RichCommandMenuItem getRemovePicklistItem() {
    return this.removePicklistItem;
  }

}
