/*
 * Serves as the common base for the imaging UI backing beans. It lazily fetches service references
 * from a ServicesFactory held in the ImagingSession and keeps them in instance fields, so every
 * service getter relies on getServicesFactory finding that factory first. Navigation either stores
 * a task flow id in the session and refreshes or redirects to the shared content page, or
 * redirects straight to a page; a second content-region path queues an EL action inside a
 * RichRegion. Documents are cached in an expiring object cache keyed by id and version through
 * static helpers that also work without a bean. The rest reports messages, launches the ADF or
 * native viewer, runs saved searches from tool parameters, checks numeric field ranges and sorts
 * pick lists. The constructor must set up the logger, because most methods call it without a null
 * check.
 */
package oracle.imaging.ui.model;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.faces.application.FacesMessage;
import javax.faces.application.NavigationHandler;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.controller.ControllerContext;
import oracle.adf.view.rich.component.rich.fragment.RichRegion;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.dms.instrument.Event;
import oracle.i18n.adf.util.PreferenceBean;
import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.ConnectionService;
import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.InputService;
import oracle.imaging.LifecycleService;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.PickList;
import oracle.imaging.PreferenceService;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchParameters;
import oracle.imaging.SearchService;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.ServicesFactory;
import oracle.imaging.SystemSecurity;
import oracle.imaging.TicketService;
import oracle.imaging.TypedValue;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.services.render.CacheInterface;
import oracle.imaging.ui.backing.ImagingNavigationTree;
import oracle.imaging.ui.backing.ImagingSession;
import oracle.imaging.ui.backing.MessagePageMessage;
import oracle.imaging.ui.backing.viewer.ImagingDocument;
import oracle.imaging.ui.backing.viewer.ViewerFlowParameters;
import oracle.imaging.ui.backing.viewer.ViewerParameterGrabber;
import oracle.imaging.ui.common.ErrorUtils;
import oracle.imaging.ui.common.NlsHelpers;
import oracle.imaging.ui.document.DocumentBeanMode;
import oracle.imaging.ui.document.UploadDocumentUrlParameters;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ExpiringCache;
import oracle.imaging.ui.model.cache.ExpiringCacheMap;
import oracle.imaging.ui.model.cache.ImagingADFCache;
import oracle.imaging.ui.model.common.AdfIsolator;
import oracle.imaging.ui.model.common.ExpressionLanguageEvaluator;
import oracle.imaging.ui.model.common.LayoutDescriptor;
import oracle.imaging.ui.model.exception.ImagingUIException;
import oracle.imaging.ui.model.menu.ImgMenuItem;
import oracle.imaging.ui.model.preferences.BooleanPreference;
import oracle.imaging.ui.model.preferences.ImagingPreference;
import oracle.imaging.ui.model.preferences.IntegerPreference;
import oracle.imaging.ui.model.preferences.StringPreference;
import oracle.imaging.ui.model.preferences.applCore.IpmApplCorePreferences;
import oracle.imaging.ui.model.preferences.user.SingleHitLaunchViewer;
import oracle.imaging.ui.model.preferences.user.SkinSelector;
import oracle.imaging.ui.model.preferences.user.TimeZoneSelector;
import oracle.imaging.ui.model.preferences.userPreference.EnumSelectUserPreference;
import oracle.imaging.ui.model.urltools.ToolParameters;
import oracle.imaging.ui.resources.ResourceStrings;
import oracle.imaging.ui.search.SearchExecutionParameters;
import oracle.imaging.ui.search.SearchOperatorStrings;
import oracle.imaging.ui.search.SearchResultsCache;
import oracle.imaging.viewer.cache.manager.ViewerCache;
import oracle.wcc.adf.model.WccContext;

/**
 * The Class ImagingADFBean.
 */
public class ImagingADFBean {
    
    /** The Constant MAIN_CONTENT_REGION. */
    public static final String MAIN_CONTENT_REGION =
        ":imgMTP:cntSbFm:CntRgn"; 
    
    /** The Constant MAIN_CONTENT_REGION_ACTION. */
    public static final String MAIN_CONTENT_REGION_ACTION =
        "#{ImagingSession.getRegionOutcomeExpression}"; 

    /** The is update flag. */
    public static boolean isUpdate = false;
    
    /** The Constant IMAGE_ICON_ERROR. */
    public static final String IMAGE_ICON_ERROR =
        "/Images/defaultTreeNode_Error.gif";
    
    /** The Constant IMAGE_ICON_ALERT. */
    public static final String IMAGE_ICON_ALERT =
        "/Images/defaultTreeNode_Alert.gif";
    
    /** The Constant IMAGE_ICON_INFO. */
    public static final String IMAGE_ICON_INFO =
        "/Images/defaultTreeNode_Info.gif";
    
    /** The auto application list checked. */
    static boolean autoApplicationListChecked = false;
    
    /** The Constant COMMON_USER_MESSAGE_PAGE. */
    private static final String COMMON_USER_MESSAGE_PAGE =
        "CommonUserMessage.jspx";

    /** The is logged in. */
    boolean isLoggedIn = false;

    /** The Constant DEFAULT_UPLOAD_TOOL. */
    public static final String DEFAULT_UPLOAD_TOOL = "DocumentEdit.jspx"; 

    /** The Constant POPUPID_ABOUT. */
    public static final String POPUPID_ABOUT = 
        "imgMTP:abtImg";

    /*****************************************************************************
     * * Task Flow Definitions
     * ***************************************************************************
     */

    /** The Constant TASKFLOW_WELCOME_FORM. */
    public static final String TASKFLOW_WELCOME_FORM =
        "/WEB-INF/welcome-form-flow.xml#welcome-form-flow"; 
    
    /** The Constant TASKFLOW_SEARCH_FORM. */
    public static final String TASKFLOW_SEARCH_FORM =
        "/WEB-INF/search-form-flow.xml#search-form-flow"; 
    
    /** The Constant TASKFLOW_PREFERENCE_EDITOR. */
    public static final String TASKFLOW_PREFERENCE_EDITOR =
        "/WEB-INF/preferences-edit.xml#preferences-edit"; 
    
    /** The Constant TASKFLOW_IMPORT_DEFINITIONS. */
    public static final String TASKFLOW_IMPORT_DEFINITIONS =
        "/WEB-INF/import-task-flow.xml#import-task-flow"; 
    
    /** The Constant TASKFLOW_EXPORT_DEFINITIONS. */
    public static final String TASKFLOW_EXPORT_DEFINITIONS =
        "/WEB-INF/export-task-flow.xml#export-task-flow"; 
    
    /** The Constant TASKFLOW_IMPORT_SUMMARY. */
    public static final String TASKFLOW_IMPORT_SUMMARY =
        "/WEB-INF/import-summary-task-flow-definition.xml#import-summary-task-flow-definition";

    /** The Constant TASKFLOW_INPUT_BUILDER. */
    public static final String TASKFLOW_INPUT_BUILDER =
        "/WEB-INF/Inputs_New.xml#Inputs_New"; 

    /** The Constant TASKFLOW_INPUT_SUMMARY. */
    public static final String TASKFLOW_INPUT_SUMMARY =
        "/WEB-INF/Input_Metrics.xml#Input_Metrics"; 

    /** The Constant TASKFLOW_SEARCH_BUILDER. */
    public static final String TASKFLOW_SEARCH_BUILDER =
        "/WEB-INF/SearchBuilder-NewSearch.xml#SearchBuilder-NewSearch"; 

    /** The Constant TASKFLOW_SEARCH_SUMMARY. */
    public static final String TASKFLOW_SEARCH_SUMMARY =
        "/WEB-INF/Search-Summary.xml#Search-Summary";

    /** The Constant TASKFLOW_SECURITY_APPLICATIONS. */
    public static final String TASKFLOW_SECURITY_APPLICATIONS =
        "/WEB-INF/applications-security-task-flow.xml#applications-security-task-flow"; 

    /** The Constant TASKFLOW_SECURITY_INPUTS. */
    public static final String TASKFLOW_SECURITY_INPUTS =
        "/WEB-INF/Inputs_Security.xml#Inputs_Security"; 

    /** The Constant TASKFLOW_SECURITY_SEARCHES. */
    public static final String TASKFLOW_SECURITY_SEARCHES =
        "/WEB-INF/Searches_Security.xml#Searches_Security"; 

    /** The Constant TASKFLOW_SECURITY_CONNECTIONS. */
    public static final String TASKFLOW_SECURITY_CONNECTIONS =
        "/WEB-INF/connections-security-task-flow.xml#connections-security-task-flow"; 

    /** The Constant TASKFLOW_SECURITY_SOLUTIONS. */
    public static final String TASKFLOW_SECURITY_SOLUTIONS =
        "/WEB-INF/solutions-security-task-flow.xml#solutions-security-task-flow"; 

    /** The Constant TASKFLOW_APPLICATION_BUILDER. */
    public static final String TASKFLOW_APPLICATION_BUILDER =
        "/WEB-INF/application-new-application-task-flow.xml#application-new-application-task-flow"; 

    /** The Constant TASKFLOW_APPLICATION_SUMMARY. */
    public static final String TASKFLOW_APPLICATION_SUMMARY =
        "/WEB-INF/application-summary-task-flow.xml#application-summary-task-flow"; 

    /** The Constant TASKFLOW_APPLICATION_MODIFY. */
    public static final String TASKFLOW_APPLICATION_MODIFY =
        "/WEB-INF/application-new-application-task-flow.xml#application-new-application-task-flow"; 

    /** The Constant TASKFLOW_CONNECTION_BUILDER_UCM. */
    public static final String TASKFLOW_CONNECTION_BUILDER_UCM =
        "/WEB-INF/connection-new-ucm-task-flow.xml#connection-new-ucm-task-flow"; 

    /** The Constant TASKFLOW_CONNECTION_BUILDER_BPEL. */
    public static final String TASKFLOW_CONNECTION_BUILDER_BPEL =
        "/WEB-INF/connection-new-bpel-task-flow.xml#connection-new-bpel-task-flow"; 
    
    /** The Constant TASKFLOW_CONNECTION_BUILDER_GENERIC. */
    public static final String TASKFLOW_CONNECTION_BUILDER_GENERIC =
        "/WEB-INF/connection-new-connection-task-flow.xml#connection-new-task-flow-definition"; 
    
    /** The Constant TASKFLOW_CONNECTION_SUMMARY_UCM. */
    public static final String TASKFLOW_CONNECTION_SUMMARY_UCM =
        "/WEB-INF/connection-summary-ucm-task-flow.xml#connection-summary-ucm-task-flow"; 

    /** The Constant TASKFLOW_CONNECTION_SUMMARY_BPEL. */
    public static final String TASKFLOW_CONNECTION_SUMMARY_BPEL =
        "/WEB-INF/connection-summary-bpel-task-flow.xml#connection-summary-bpel-task-flow"; 

    /** The Constant TASKFLOW_SOLUTION_BUILDER. */
    public static final String TASKFLOW_SOLUTION_BUILDER =
        "/WEB-INF/axf-solution-builder-task-flow.xml#axf-solution-builder-task-flow";

    /*****************************************************************************
     * * Common Page Definition
     * ***************************************************************************
     */
    public static final String COMMON_CONTENT_PAGE = "Welcome.jspx"; 

    /*****************************************************************************
     * * Keys
     * ***************************************************************************
     */

    /** The Constant KEY_SEARCH_FORM. */
    public static final String KEY_SEARCH_FORM = "SearchForm.jspx"; 
    
    /** The Constant KEY_PREFERENCE_EDITOR. */
    public static final String KEY_PREFERENCE_EDITOR = "UserPrefs.jspx"; 
    
    /** The Constant KEY_IMPORT_DEFINITIONS. */
    public static final String KEY_IMPORT_DEFINITIONS = "ImportDefinitions.jspx"; 
    
    /** The Constant KEY_EXPORT_DEFINITIONS. */
    public static final String KEY_EXPORT_DEFINITIONS = "ExportDefinitions.jspx"; 
    
    /** The Constant KEY_INPUT_BUILDER. */
    public static final String KEY_INPUT_BUILDER = "InputBuilder.jspx"; 
    
    /** The Constant KEY_INPUT_SUMMARY. */
    public static final String KEY_INPUT_SUMMARY = "InputSummary.jspx"; 
    
    /** The Constant KEY_SECURITY_APPLICATIONS. */
    public static final String KEY_SECURITY_APPLICATIONS = "SecurityApps.jspx"; 
    
    /** The Constant KEY_SECURITY_INPUTS. */
    public static final String KEY_SECURITY_INPUTS = "SecurityInputs.jspx"; 
    
    /** The Constant KEY_SECURITY_SEARCHES. */
    public static final String KEY_SECURITY_SEARCHES = "SecuritySearches.jspx"; 
    
    /** The Constant KEY_SECURITY_CONNECTIONS. */
    public static final String KEY_SECURITY_CONNECTIONS = 
        "SecurityConnections.jspx";
    
    /** The Constant KEY_SECURITY_SOLUTIONS. */
    public static final String KEY_SECURITY_SOLUTIONS = "SecuritySolutions";
    
    /** The Constant KEY_APPLICATION_BUILDER. */
    public static final String KEY_APPLICATION_BUILDER = "AppNew.jspx"; 
    
    /** The Constant KEY_APPLICATION_SUMMARY. */
    public static final String KEY_APPLICATION_SUMMARY = "AppSummary.jspx"; 
    
    /** The Constant KEY_APPLICATION_MODIFY. */
    public static final String KEY_APPLICATION_MODIFY = "AppModify.jspx"; 
    
    /** The Constant KEY_SEARCH_BUILDER. */
    public static final String KEY_SEARCH_BUILDER = "SearchBuilder.jspx"; 
    
    /** The Constant KEY_SEARCH_SUMMARY. */
    public static final String KEY_SEARCH_SUMMARY = "SearchSummary.jspx"; 
    
    /** The Constant KEY_SOLUTION_BUILDER. */
    public static final String KEY_SOLUTION_BUILDER = "SolutionBuilder.jspx"; 
    
    /** The Constant KEY_CONNECTION_BUILDER_UCM. */
    public static final String KEY_CONNECTION_BUILDER_UCM = "ConnectionUCM.jspx"; 
    
    /** The Constant KEY_CONNECTION_BUILDER_BPEL. */
    public static final String KEY_CONNECTION_BUILDER_BPEL = 
        "ConnectionBPEL.jspx";
    
    /** The Constant KEY_CONNECTION_BUILDER_GENERIC. */
    public static final String KEY_CONNECTION_BUILDER_GENERIC = 
        "ConnectionBuilder.jspx";
    
    /** The Constant KEY_CONNECTION_SUMMARY_BPEL. */
    public static final String KEY_CONNECTION_SUMMARY_BPEL = 
        "ConnectionSummaryBPEL.jspx";
    
    /** The Constant KEY_CONNECTION_SUMMARY_UCM. */
    public static final String KEY_CONNECTION_SUMMARY_UCM = 
        "ConnectionSummaryUCM.jspx";
    
    /** The Constant KEY_IMPORT_SUMMARY. */
    public static final String KEY_IMPORT_SUMMARY = "ImportSummary.jspx"; 
    
    /*****************************************************************************
     * * Common Page/Action Methods
     * ***************************************************************************
     */

    /** The phase listener is registered flag. */
    static boolean phaseListenerIsRegistered = false;
    
    /** The imaging login. */
    ImagingSession imagingLogin;

    /************************************************
     ** Managed Beans Utilities ** **********************************************
     */

    /** The logger. */
    protected IpmLogger logger = null;

    /** The ipm appl core preferences. */
    IpmApplCorePreferences ipmApplCorePreferences;

    /******************************************************************
     ** Resource Services Definition ** **********************************************
     */

    /** The imaging factory. */
    ServicesFactory imagingFactory;

    /** The input service. */
    InputService inputService;

    /** The document service. */
    LocalDocumentService documentService;

    /** The application service. */
    ApplicationService applicationService;

    /** The search service. */
    SearchService searchService;

    /** The connection service. */
    ConnectionService connectionService;

    /** The ticket service. */
    TicketService ticketService;

    /** The security service. */
    SecurityService securityService;
    
    /** The preference service. */
    PreferenceService preferenceService;

    /** The lifecycle service. */
    LifecycleService lifecycleService;

    /**********************************************
     ** Common Beans Definition ** **********************************************
     */

    /** The navigation tree. */
    ImagingNavigationTree navigationTree;
    
    /** The adf isoltor. */
    AdfIsolator adfIsoltor;

    /** The infrastructure res strings. */
    private ResourceStrings infrastructureResStrings;

    /** The el evaluator. */
    protected ExpressionLanguageEvaluator elEvaluator =
        new ExpressionLanguageEvaluator();

    /** This is used to set the topic id for the help to go to.
     * All pages call this to set the IPMHELP page they are interested in.
     * @param newTopicId The topic ID for the help to launch on.
     */
    public void setHelpTopicId(String newTopicId) {
        // A null topic is ignored, so the topic stored earlier in the session stays in place and
        // showHelp keeps using it.
        if (newTopicId != null) {
            // The IPMHELP_DO_NOT_UPDATE sentinel lets a page call this setter without changing
            // anything; any other string replaces the session-scoped topic that showHelp reads
            // later.
            if (newTopicId.compareTo("IPMHELP_DO_NOT_UPDATE") != 0) {
                getAdfIsolator().setSessionContextHelpTopicId(newTopicId);
            }
        }
    }
     
    /** The DMS container used for user environment tracking. */
    private DMSContainer dmsContainer_BeanUse;
    
    /** The evt created. */
    private Event evtCreated_BeanUse;

    /** This returns the current DMS Container for bean use which is used to track
     * user environment.
     * @return The current DMSContainer.
     */
    private DMSContainer getDMSContainer_BeanUse() {
        // Built on first use with this bean as owner and the fixed category strings, then reused
        // for every event created through it.
        if (this.dmsContainer_BeanUse == null) {
            this.dmsContainer_BeanUse =
                    new DMSContainer(this, "General.", "IPM Activity");
        }
        // Later calls return the same container, so every event for this bean comes from one DMS
        // container.
        return this.dmsContainer_BeanUse;
    }

    /** This determines if the Bean Creation event should be generated.
     * @return false.
     */
    public Boolean trackDMSBeanCreate() {
        // A subclass can override this to return true so that construction fires the "created"
        // event; this version always returns false, so the base constructor raises no DMS event.
        return false;
    }

    /** This creates the bean creation event.
     * @return The BeanCreation event.
     */
    private Event getEvtCreated_BeanUse() {
        // Created once and cached, so repeated calls hand back the same Event object; the
        // constructor is its only caller and uses it only when trackDMSBeanCreate returns true.
        if (this.evtCreated_BeanUse == null) {
            this.evtCreated_BeanUse =
                    this.getDMSContainer_BeanUse().createEvent("created",
                                                               "Bean was created.");
        }
        return
        this.evtCreated_BeanUse;
    }

    /** The auto collapse accordian panels setting. */
    private boolean autoCollapseAccordianPanels;
    
    /** The internal selector. */
    TimeZoneSelector internalSelector;

    /** The detailed timing. */
    private Boolean detailedTiming = null;
    
    /** The pref bean. */
    PreferenceBean prefBean;
    
    /** The taskflow map. */
    private Map<String, String> taskflowMap;
    
    /** The Constant DECIMAL_PRECISION. */
    private static final int DECIMAL_PRECISION = 15;

    /** Returns all cookies of the current request as a single string.
     * 
     * @return String of the form "name=value; " for each cookie
     */
    public String getViewerInitializationData() {
        // Casts the external request to the servlet request, so it needs a current FacesContext on
        // a servlet container.
        HttpServletRequest hsr =
            (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();
        // The cookies are read in the order the container supplies them.
        Cookie[] cookies = hsr.getCookies();
        StringBuffer cookieString = new StringBuffer();
        // Each cookie contributes one "name=value; " segment; for example cookies a=1 and b=2 give
        // "a=1; b=2; ".
        for (Cookie cookie : (cookies != null ? cookies : new Cookie[0])) {            
            // Names and values are appended as received, with no encoding or escaping, and each
            // pair is followed by a separator.
            cookieString.append(cookie.getName() + "=" + 
                                cookie.getValue() + "; ");
        }       
        // When there is at least one cookie, the result always ends with "; ".
        String allCookies = cookieString.toString();
        return allCookies;
    }
    
    /**
     * Returns true if a viewer has been launched and it is using
     * the same folder as the UI and it is in update mode. Such a 
     * viewer must be closed before anything can happen in the UI
     * folder.
     * @param folderName
     * @return Boolean
     */
    public Boolean viewerIsUpdating(String folderName) {
        // Scans every viewer document that ViewerFlowParameters has registered for the folder,
        // passing this bean as the lookup context.
        List<ImagingDocument> docs = 
                    ViewerFlowParameters.getImagingDocuments(folderName, this);
        for (ImagingDocument doc : docs) {
            // Only a properties bean in UPDATE mode counts; the first one found ends the scan with
            // true.
            if (doc.getPropertiesDocumentBean().getBeanMode().equals(DocumentBeanMode.UPDATE)) {
                return true;
            }
        }
        // Also reached when the folder has no registered documents.
        return false;    
    }
    
    /**
     * Returns the id of the document whose properties document bean is in the update 
     * mode in the named folder, if it exists.
     * @param folderName
     * @return String
     */    
    public String getUpdatingDocumentIdFromViewer(String folderName) {
        List<ImagingDocument> docs = 
                    ViewerFlowParameters.getImagingDocuments(folderName, this);
        // Uses the same scan and match rule as viewerIsUpdating, so for the same folder state the
        // two agree. launchDocumentInNativeViewer asks viewerIsUpdating first and then uses this
        // to find the id.
        for (ImagingDocument doc : docs) {
            if (doc.getPropertiesDocumentBean().getBeanMode().equals(DocumentBeanMode.UPDATE)) {
                return doc.getDocumentId();
            }
        }
        // Null means no document in the folder is in UPDATE mode.
        return null;
    }
    
    /** This routine is called by various action outcomes to set a new taskflow into
     * which the UI will navigate.
     * @param newTaskflow The ID of the new taskflow into which the ui will navigate.
     */
    public void setNewActiveTaskflow(String newTaskflow) {
        // Only records the flow id in the ImagingSession; nothing is rendered until a later
        // redirect or content-region refresh reads it.
        getImagingLogin().setActiveTaskflow(newTaskflow);
    }

    /** This routine is called in response to a user action (such as clicking a button).
     * It sets the new active taskflow and then tells the framework to navigate to the 
     * common page.
     * @param newTaskflow The ID of the new taskflow into which the ui will navigate.
     */
    public void navigateToTaskFlow(String newTaskflow, ActionEvent action) {
        // The flow id is stored in the session before the navigation call runs.
        setNewActiveTaskflow(newTaskflow);
        // Hands the common page name to the FacesEvent overload of navigateToURL, which looks it
        // up in the taskflow map and then either refreshes the content region or redirects.
        this.navigateToURL( COMMON_CONTENT_PAGE, action );
    }

    /**
     * The DialogEvent twin of the ActionEvent overload; both end in the same FacesEvent-based
     * navigateToURL.
     */
    public void navigateToTaskFlow(String newTaskflow,
                                   DialogEvent dlgEvent) {
        setNewActiveTaskflow(newTaskflow);
        this.navigateToURL( COMMON_CONTENT_PAGE, dlgEvent );
    }


    /*********************************************************
            ContentRegion Command Helpers  -- Begin
     *****************************************************************************/
    /** Child pages call this to use the ContentRegion sub-navigation capability of
     * this class.
     * @param action The action being invoked.
     * @param actionEvent The action Event that triggered the action (the button
     * was clicked). 
     * @return A boolean value indicating whether or not this action was really 
     * intended for this class as a ContentRegion command instead of the traditional
     * action.
     */
     protected Boolean queueActionEventInRegion(String action, ActionEvent actionEvent){
         // Supplies the main content region id and the session EL expression that reads back the
         // stored outcome.
         return this.queueActionEventInRegion(action, actionEvent,
                                              MAIN_CONTENT_REGION,
                                              MAIN_CONTENT_REGION_ACTION);
     }

          /** This overload takes a client event instead of an action event.
          * @param action The action being invoked.
          * @param clientEvent The client event that called this.
          * @return A boolean value indicating whether or not this action was really 
          * intended for this class as a ContentRegion command instead of the traditional
          * action.
          */
    public Boolean queueActionEventInRegion(String action,
                                            ClientEvent clientEvent){
        // Starts as false, so a null event, a region that is not found, or a non-region action all
        // tell the caller to handle the action the ordinary way.
        Boolean wasRegionCommand = false;
        LogPoint lp =
            this.logger.logEnteringMethod( "queueActionEventInRegion" );
        try{
            if( null == clientEvent ){
                this.logger.finest(lp,"clientEvent was null");
                return false;
            }
            // The region id begins with a separator, so JSF findComponent searches from the view
            // root and the lookup works wherever the client event's component sits.
            UIComponent
                regionComponent =
                clientEvent.getComponent().findComponent(MAIN_CONTENT_REGION);
            // If the region is missing, the method only logs and still returns false.
            if( null == regionComponent ){
                this.logger.finest(lp,"Could not find content region [" + 
                                   MAIN_CONTENT_REGION + "].");
            }else{
                // Delegates with the default region outcome expression.
                wasRegionCommand =
                        this.queueActionEventInRegion(action, regionComponent,
                                                      MAIN_CONTENT_REGION_ACTION);
            }
        }finally{
            // exiting runs in finally, so the log point is closed even on the early null-event
            // return.
            this.logger.exiting( lp );
        }
        return wasRegionCommand;
    }

    /** This method enables child pages to use a different content region.
     * @param action The action being invoked.
     * @param actionEvent The action Event that triggered the action (the button
     * was clicked). 
     * @param specifiedContentRegion A UI component identifier for a rich region in
     * which the command will be invoked.
     * @param actionEL An EL expression to use to register the outcome to which the
     * invoked action will navigate.
     * @return A boolean value indicating whether or not this action was really 
     * intended for this class as a ContentRegion command instead of the traditional
     * action.
     */
    protected Boolean queueActionEventInRegion(String action,
                                               ActionEvent actionEvent,
                                               String specifiedContentRegion,
                                               String actionEL){
        Boolean wasRegionCommand = false;
        LogPoint lp =
            this.logger.logEnteringMethod("queueActionEventInRegion");
        try{
            // A null ActionEvent returns false before any component lookup.
            if( null == actionEvent ){
                this.logger.finest(lp,"actionEvent was null");
                return false;
            }
            // The lookup starts at the component that fired the event; an id with a leading
            // separator resolves from the view root, and other ids resolve relative to the nearest
            // naming container.
            UIComponent regionComponent =
                actionEvent.getComponent().findComponent(specifiedContentRegion);
            if( null == regionComponent ){
                this.logger.finest(lp,"Could not find content region [" +
                                   specifiedContentRegion + "].");
            }else{
                // The caller's actionEL is passed through, so child pages can bind a region
                // outcome expression of their own.
                wasRegionCommand =
                        queueActionEventInRegion(action, regionComponent,
                                                 actionEL);
            }
        }finally{
            this.logger.exiting(lp);
        }
        return wasRegionCommand;
    }

    /** This method enables child pages to locate a content region via a
     * UI Component and queue an action for invocation inside it.
     * @param action The action being invoked.
     * @param regionComponent The UI component referencing the region in which
     * the action will be invoked.
     * @param actionEL An EL expression to use to register the outcome to which the
     * invoked action will navigate.
     * @return A boolean value indicating whether or not this action was really 
     * intended for this class as a ContentRegion command instead of the traditional
     * action.
     */
    protected Boolean queueActionEventInRegion(String action,
                                               UIComponent regionComponent,
                                               String actionEL){
        // Holds the value handed back to the caller; every path here returns it or a literal
        // false.
        Boolean wasRegionCommand = false;
        LogPoint lp =
            this.logger.logEnteringMethod("queueActionEventInRegion");
        try{
            if( null == regionComponent ){
                this.logger.finest(lp,"regionComponent was null");
                return false;
            }
            // Only actions prefixed "ContentRegion:" are handled here; any other action returns
            // false so the caller can treat it as a normal action.
            if( !action.startsWith("ContentRegion:") ){
                this.logger.finest(lp,"action was not ContentRegion: command");
                return false;
            }
            String regionOutcome = action;
            // Only the first occurrence of the prefix is removed; for example
            // "ContentRegion:showDetails" leaves "showDetails" as the outcome.
            regionOutcome =
                    regionOutcome.replaceFirst("ContentRegion:", "");
            // A component that is found but is not a RichRegion is skipped without logging.
            if( regionComponent instanceof RichRegion ){
                // The outcome is stored in the session first because the method expression built
                // below, by default #{ImagingSession.getRegionOutcomeExpression}, reads it back
                // when the region runs the action. Reversing the order would let the region act on
                // a stale outcome.
                getImagingLogin().setRegionOutcomeExpression(regionOutcome);
                FacesContext fc = FacesContext.getCurrentInstance();
                ExpressionFactory ef =  fc.getApplication().getExpressionFactory();
                ELContext elc = fc.getELContext();
                // The expression is created with a String return type and no parameters, which is
                // the shape of a JSF action method.
                MethodExpression
                    me =
                    ef.createMethodExpression(elc, actionEL, String.class,
                                              new Class[] { });
                ((RichRegion)regionComponent).queueActionEventInRegion(me,
                                                                       null,
                                                                       null,
                                                                       false,
                                                                       -1,
                                                                       -1,
                                                                       PhaseId.ANY_PHASE);
                // Marks the region as a partial target so it re-renders in the partial-page
                // response that follows the queued action.
                AdfFacesContext.getCurrentInstance().addPartialTarget(regionComponent);
                wasRegionCommand = true;
            }
        }catch(Exception e){
            // Any failure in lookup, EL creation or queuing is logged and swallowed, and the
            // method returns the same value as its normal path.
            this.logger.logException(lp,e);
            action = "";
            return wasRegionCommand;
        }finally{
            this.logger.exiting(lp);
        }
        return wasRegionCommand;
    }
    /*********************************************************
            ContentRegion Command Helpers  -- End
     *****************************************************************************/

    /** The increment value. */
    Integer incrementValue = 0;
    
    /**
     * Gets the increment value.
     * 
     * @return the increment value
     */
    public Integer getIncrementValue() {
        // Post-increment: the current value is returned and then advanced, so successive calls on
        // one bean give 0, 1, 2 and so on. Each bean instance has its own counter.
        Integer incrementValue = this.incrementValue;
        this.incrementValue++;
        return incrementValue;
    }

    /** This is a generic help method that any page can use. It uses the 
     * session help topic id to direct to an applicable help page.
     * @param actionEvent
     */
    public void showHelp(javax.faces.event.ActionEvent actionEvent) {
        // Reads the topic that setHelpTopicId last stored in the session context.
        String helpTopicId =
        getAdfIsolator().getSessionContextHelpTopicId();
        showHelpPage( helpTopicId);
    }

    /** This method is called by the viewer to show the help page for it.
     * It uses the known ID for the topic related to the viewer.
     * @param actionEvent
     */
    public void showViewerHelp(javax.faces.event.ActionEvent actionEvent) {
        // This fixed key goes through the same help map lookup as every other topic, including the
        // default fallback.
        showHelpPage( "IPMHELP_VIEWER_PAGE");
    }

    /**
     * Fires the JSF navigation handler with a fixed outcome and a null from-action, so the result
     * depends entirely on which navigation rule matches that outcome.
     */
    public void displayWelcome(){
        FacesContext ctx = FacesContext.getCurrentInstance();
        ctx.getApplication().getNavigationHandler().handleNavigation( ctx, null, "ShowWelcomeLocal_NotUsed" );
    }
    
    
    /**
     * Turns the user locale into a language tag, resolves the topic id through the classpath help
     * map, and runs a browser-side script that opens the help.
     */
    protected void showHelpPage(String helpTopicId) {
        Locale locale = this.getUserLocale();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The country is added with a hyphen; for example locale en_US gives "en-US", and a locale
        // with no country gives just "fr".
        if( (null != country) && (country.length() > 0) ){
            language += "-" + country;
        }
        // getHelpTopicIdMap rereads the properties resources on every call; nothing is cached
        // between help requests.
        Map<String, String> helpMap = getHelpTopicIdMap();
        String topic = helpMap.get( helpTopicId );
        // A null or unmapped topic id falls back to one fixed default topic.
        if( null == topic){
            topic = "IPMUS171";
        }
        // Produces a call such as imagingAdf_showHelpTopic("TOPIC", "en-US"); for the browser to
        // run.
        String
            clientCode =
            "imagingAdf_showHelpTopic(\"" + topic + "\", \"" + language + "\");";
        // The script goes through the isolator, the same route executeClientScript uses.
        getAdfIsolator().executeClientScript(clientCode);
    }
    
    /** This returns the private internal selector for timezones.
     * This is used by clients that wish to know about the user's
     * selected timezone.
     * @return The private internal timezone selector object.
     */
    private TimeZoneSelector getInternalTimeZoneSelector(){
        // Resolved once from application scope under "imagingAppScope." plus the class name, and
        // then kept for the life of this bean.
        if( null == this.internalSelector ){
            this.internalSelector =
                    getAdfManagedBean("imagingAppScope." + TimeZoneSelector.class.getName(),
                                      TimeZoneSelector.class);
        }
        return this.internalSelector;
    }

    /** Returns the user's currently selected time zone Key.
     * @return The string key value of the user's currently selected
     * time zone.
     */
    public String getUserTimeZoneKey(){
        // Returns an empty key when the selector bean cannot be resolved.
        if( null == getInternalTimeZoneSelector() )
            return "";
        // The key is whatever string the selector currently holds.
        return getInternalTimeZoneSelector().getValue();
    }

    /** Returns the user's currently selected time zone.
     * @return  A reference to the user's currently selected time zone.
     */
    public TimeZone getUserTimeZone(){
        // Delegates to the selector's own TimeZone.
        return getInternalTimeZoneSelector().getUserTimeZone();
    }

    /**
     * get the user's current locale
     * 
     * @return
     */
    public Locale getUserLocale() {
        // Looks up the session preferences bean on every call instead of using the cached
        // ipmApplCorePreferences field.
        IpmApplCorePreferences ipmApplCorePreferences =
            IpmApplCorePreferences.getSessionBean();
        return ipmApplCorePreferences.getLocale();
    }

    public String getAppletLocale() {
        Locale locale = getUserLocale();
        // Fallback chain: the user's locale, then the JVM default, then Locale.US. toString gives
        // forms like "en_US", with an underscore rather than the hyphen used for help.
        if( null == locale ){
            locale = Locale.getDefault();
            if( null == locale ){
                locale = Locale.US;
            }
        }
        return locale.toString();
    }

    /** Indicates whether the user is allowed to modify annotations.
     * If only creators may modify annotations then only administrators are allowed.
     * @return True if the user can modify annotations.
     */
    public Boolean getCanModifyAnnotations() {
        try {
            // The system configuration is read on every call.
            boolean canOnlyCreatorModify =
                new IpmSystemConfig().getOnlyCreatorCanModifyAnnotation();
            // True when the creator-only rule is off, or when the user is an admin.
            // Short-circuiting skips the security service call when the rule is off; with the rule
            // on and a non-admin user, the result is false.
            return !canOnlyCreatorModify || getIsCurrentUserAdmin();
        } catch (ImagingException ex) {
            // If the configuration cannot be read, modification is denied.
            return false;
        }
    }

    /** Calls the security service and gets the user's application permission, if that permission indicates
     * the user is an administrator, then true is returned.
     * @return True if the logged in user is an administrator of applications, false otherwise or if an error occurs determining
     * this property.
     */
    public Boolean getIsCurrentUserAdmin() {
        try {
            // Gets the security service straight from the factory rather than through the cached
            // securityService field.
            SecurityService security = this.getServicesFactory().getSecurityService();
            SystemSecurity.Permissions appSystemPermission =
                security.getSystemPermissions(SystemSecurity.SystemArea.APPLICATIONS);
            // Null permissions fall through to false.
            if (appSystemPermission != null) {
                if (appSystemPermission.getAdministrator()) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // Any failure, including a missing services factory, is logged at FINE level and
            // treated as not an admin.
            this.logger.log(Level.FINE,
                            "Exception in determining if the current user is admin or not. Returning false.");
        }
        // Reached both when the user is not an administrator and after any exception.
        return false;
    }

    /**
     * get user's principal name
     * 
     * @return
     */
    public String getUserPrincipalName() {
        // The principal name comes from the isolator, not from the ImagingSession user name used
        // by getLoggedInUserName.
        return getAdfIsolator().getUserPrincipalName();
    }

    /**
     * This format getter and the ones after it fetch the session preferences bean on each call and
     * return its value unchanged, so they always reflect the current session.
     */
    public String getDateFormat() {
        IpmApplCorePreferences ipmApplCorePreferences =
            IpmApplCorePreferences.getSessionBean();
        return ipmApplCorePreferences.getDateFormat();
    }

    public String getDateTimeFormat() {
        IpmApplCorePreferences ipmApplCorePreferences =
            IpmApplCorePreferences.getSessionBean();
        return ipmApplCorePreferences.getDateTimeFormat();
    }

    public String getNumberFormat() {
        IpmApplCorePreferences ipmApplCorePreferences =
            IpmApplCorePreferences.getSessionBean();
        return ipmApplCorePreferences.getNumberFormat();
    }

    public String getGroupingSeparator() {
        IpmApplCorePreferences ipmApplCorePreferences =
            IpmApplCorePreferences.getSessionBean();
        return ipmApplCorePreferences.getGroupingSeparator();
    }

    public String getDecimalSeparator() {
        IpmApplCorePreferences ipmApplCorePreferences =
            IpmApplCorePreferences.getSessionBean();
        return ipmApplCorePreferences.getDecimalSeparator();
    }

    public String getTimeFormat() {
        IpmApplCorePreferences ipmApplCorePreferences =
            IpmApplCorePreferences.getSessionBean();
        return ipmApplCorePreferences.getTimeFormat();
    }

    public String getTimeZoneFormat() {
        IpmApplCorePreferences ipmApplCorePreferences =
            IpmApplCorePreferences.getSessionBean();
        return ipmApplCorePreferences.getTimeZoneFormat();
    }

    public String getTenantName() {
        // Starts as an empty string, so callers get "" rather than an exception when the
        // configuration cannot be read.
        String tenantName = "";
        try{
            IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
            tenantName = ipmSystemConfig.getImagingTenantName();
        }catch( Exception e ){
            // Config errors are logged and ignored, and the tenant name is reset to "".
            ExceptionHandler.logAndIgnoreException(e);
            tenantName = "";
        }
        return tenantName;
    }
    
    /*****************************************
     ** Constructor ** ***********************
     */

    /**
     * Instantiates a new imaging a d f bean.
     */
    public ImagingADFBean() {
        // The flag is static, so it is shared by all instances in the class loader: the first
        // construction sets it and later ones find it already true.
        if( !phaseListenerIsRegistered ){
            phaseListenerIsRegistered = true;
        }
        // The DMS creation event fires only when a subclass overrides trackDMSBeanCreate to return
        // true.
        if (trackDMSBeanCreate()) {
            getEvtCreated_BeanUse().occurred();
        }
        // The logger must exist before any other method runs, since most methods call this.logger
        // without a null check.
        this.initializeLogger();
    }

    /**
     * Initialize logger.
     */
    protected void initializeLogger() {
        // The logger is obtained for this instance, so log output is attributed to the concrete
        // bean class.
        this.logger = IpmLogger.getUILogger(this);
        // isDetailedTiming reads the configuration at most once per bean and then caches the
        // answer.
        this.logger.setDetailedTiming(this.isDetailedTiming());
    }

    /**
     * Checks if is detailed timing.
     * 
     * @return the boolean
     */
    protected Boolean isDetailedTiming() {
        // A null Boolean means the value has not been read yet; after the first call it holds true
        // or false for the rest of the bean's life.
        if( null == this.detailedTiming ){
            try{
                IpmSystemConfig config = new IpmSystemConfig();
                this.detailedTiming = config.getLogDetailedTimes();
            }catch( Exception e ){
                ExceptionHandler.logAndIgnoreException(e);
                // A configuration failure turns detailed timing off, and the false value is cached
                // like a real one.
                this.detailedTiming = false;
            }
        }
        return this.detailedTiming;
    }

        /** Tests to see if the logged in user has any form of administrative privilege.
         * @return True if the user has any administrative privileges and false otherwise.
         * @throws Exception In the event of a web service exception.
         */
    protected boolean isAdminAnything() throws Exception {
        // Three separate security calls are made, and exceptions from any of them go to the
        // caller.
        SecurityService security = this.getServicesFactory().getSecurityService();
        SystemSecurity.Permissions appSystemPermission = security.getSystemPermissions(SystemSecurity.SystemArea.APPLICATIONS);
        SystemSecurity.Permissions inputSystemPermission = security.getSystemPermissions(SystemSecurity.SystemArea.INPUTS);
        SystemSecurity.Permissions searchSystemPermission = security.getSystemPermissions(SystemSecurity.SystemArea.SEARCHES);
        
        // Admin rights in any one area are enough; for example, an inputs-only administrator gives
        // true.
        if( appSystemPermission.getAdministrator() )
            return true;
        if( inputSystemPermission.getAdministrator() )
            return true;
        if( searchSystemPermission.getAdministrator() )
            return true;
        return false;
    }

        /** Tests to see if the logged in user is an administrator for everything.
         * @return True if the user is an administrator for everything and false otherwise.
         * @throws Exception In the event of a web service error.
         */
        protected boolean isAdminEverything() throws Exception {
            // The same three lookups as isAdminAnything, but here every area must grant admin
            // rights.
            SecurityService security = this.getServicesFactory().getSecurityService();
            SystemSecurity.Permissions appSystemPermission = security.getSystemPermissions(SystemSecurity.SystemArea.APPLICATIONS);
            SystemSecurity.Permissions inputSystemPermission = security.getSystemPermissions(SystemSecurity.SystemArea.INPUTS);
            SystemSecurity.Permissions searchSystemPermission = security.getSystemPermissions(SystemSecurity.SystemArea.SEARCHES);
            
            // Returns false at the first area without admin rights; for example, an admin of
            // applications and inputs but not searches gets false.
            if( !appSystemPermission.getAdministrator() )
                return false;
            if( !inputSystemPermission.getAdministrator() )
                return false;
            if( !searchSystemPermission.getAdministrator() )
                return false;
            return true;
        }

    /************************************
     ** I18n ** ****************************************************
     */
    public PreferenceBean getI18nPreferenceBean() {
        // Created once per bean, with the locale fixed at creation time, so later locale changes
        // in the session do not reach this cached bean.
        if (this.prefBean == null) {
            this.prefBean = new PreferenceBean();
            // Takes the locale from getUserLocale, which reads the session preferences bean.
            this.prefBean.setUserLocale( this.getUserLocale());
        }
        return this.prefBean;
    }
    /************************************
     ** ResourceStrings ** ******************************************
     */
    /**
     * Gets the resource strings.
     * 
     * @return the resource strings
     */
    public ResourceStrings getResourceStrings() {
        // Created lazily and kept for the bean's life. It is separate from the eagerly built
        // resStrings field that the validation helpers use.
        if (this.infrastructureResStrings == null) {
            this.infrastructureResStrings = new ResourceStrings();
        }
        return this.infrastructureResStrings;
    }

    /**********************************************
     ** JSF Application Backing Isolation ** ************************************
     */
    /**
     * Gets the adf isoltor.
     * 
     * @return the adf isoltor
     */
    public AdfIsolator getAdfIsolator() {
        // A default isolator is created lazily. Because every caller goes through this getter, an
        // isolator injected with setAdfIsolator is used from then on.
        if (this.adfIsoltor == null) {
            this.adfIsoltor = new AdfIsolator();
        }
        return this.adfIsoltor;
    }

    /**
     * Gets the adf page flow bean.
     * 
     * @param managedBeanName the managed bean name
     * @param expectedType the expected type
     * @return the adf page flow bean
     */
    public <T> T getAdfPageFlowBean(String managedBeanName, Class<T> expectedType) {
        // Like the getters that follow, this only delegates to the isolator, which keeps the ADF
        // lookups replaceable.
        return getAdfIsolator().getAdfPageFlowBean(managedBeanName, expectedType);
    }

    /**
     * Gets the application url.
     * 
     * @return the application url
     */
    public String getApplicationUrl() {
        return getAdfIsolator().getApplicationUrl();
    }

    /**
     * Checks if is current page.
     * 
     * @param pageName the page name
     * @return the boolean
     */
    public Boolean isCurrentPage(String pageName) {
        return getAdfIsolator().isCurrentPage(pageName);
    }

    /**
     * this is an isolation setter so you can put in a derived version.
     * 
     * @param newIsolator The new isolator to isolate this bean
     *                from the ADF Faces application.
     */

    public void setAdfIsolator(AdfIsolator newIsolator) {
        // Passing null makes the next getAdfIsolator call create a fresh default isolator.
        this.adfIsoltor = newIsolator;
    }

    /*************************************************
     * 
     * User Message Handling * *******************************************
     */
    /**
     * Show message page error.
     * 
     * @param newError the new error
     */

    public void showMessagePageError(String newError) {
        // Every short overload ends in the three-argument version, filling the missing title or
        // exception with null.
        this.showMessagePageError(newError, null, null);
    }

    /**
     * Show message page error.
     * 
     * @param newError the new error
     * @param ex the ex
     */
    public void showMessagePageError(String newError, Exception ex) {
        this.showMessagePageError(newError, null, ex);
    }

    /**
     * Show message page error.
     * 
     * @param newError the new error
     * @param newTitle the new title
     */
    public void showMessagePageError(String newError, String newTitle) {
        this.showMessagePageError(newError, newTitle, null);
    }

    /** Sets the message page message into the imaging logging managed bean and then
     * navigates to the message page which will render the message.<br/>
     * Can be used by child beans to set the value after an error occurs. It will then
     * navigate to the defined error handling page.
     * @param newError Text for the error that occurred.
     * @param newTitle The title of the message page.
     * @param ex The optional exception that occured which caused this.
     */
    public void showMessagePageError(String newError, String newTitle,
                                     Exception ex) {
        LogPoint lp =
            this.logger.logEnteringMethod("showMessagePageError");
        try{
            // A null message does nothing: nothing is stored and no redirect happens.
            if( null == newError ){
                this.logger.finest(lp, "Null message string.");
                return;
            }
            // The session bean can be null when the isolator cannot resolve it; then only a log
            // line is written.
            ImagingSession il = getImagingLogin();
            if (null != il){
                // The message is stored in the session before the redirect so that the message
                // page can read it on the next request.
                MessagePageMessage error =
                    new MessagePageMessage(newError,newTitle,ex);
                il.setMessagePageMessage( error);
                // Uses the one-argument redirect with the page name, so no taskflow map lookup
                // takes place.
                this.navigateToURL( COMMON_USER_MESSAGE_PAGE );
            } else{
                this.logger.finest(lp,"Null ImagingLogin object.");
            }
        }catch(Exception e){
            // Failures are logged and swallowed, so callers never get an exception from this
            // method.
            String msg2 = "Error in showMessagePageError -- " + e.getMessage();
            this.logger.finest(lp, msg2);
            ExceptionHandler.logAndIgnoreException(lp, e);
            return;
        }finally{
            this.logger.exiting(lp);
        }
    }

    /** This creates a common message and sets it into the IpmLogin
     * bean but does not navigate on the UI.
     * @param newMessage The message to display to the user and to write to the log.
     * @param newTitle The title of the message (ignored if the current page is not the message page).
     * @param isError If true then the message will be an Error message and otherwise
     * a Warning message.
     */
    public void setCommonMessage(String newMessage,
                                 String newTitle, 
                                 Boolean isError) {
        // Delegates with no exception, so nothing is logged; only the message is stored.
        setCommonMessage( newMessage, newTitle, isError, null);
    }
        
    /** This creates a common error message and sets it into the IpmLogin
     * bean but does not navigate on the UI.
     * @param newMessage The message to display to the user and to write to the log.
     * @param newTitle The title of the message (ignored if the current page is not the message page).
     * @param ex An exception associated with this message.
     */                                
    public void setCommonMessage(String newMessage,
                                 String newTitle, 
                                 Exception ex) {
        // The exception overload always marks the message as an error.
        setCommonMessage( newMessage, newTitle, true, ex);
    }
        
    
    /** This creates a common message and sets it into the IpmLogin
     * bean but does not navigate on the UI.
     * @param newMessage The message to display to the user and to write to the log.
     * @param newTitle The title of the message (ignored if the current page is not the message page).
     * @param isError If true then the message will be an Error message and otherwise
     * a Warning message.
     * @param ex An exception associated with this message which, in the event that 
     * is not a ValidationException, will be logged.
     */
    private void setCommonMessage(String newMessage,
                                 String newTitle, 
                                 Boolean isError,
                                 Exception ex) {
        LogPoint lp =
            this.logger.logEnteringMethod("setCommonMessage");
        try{
            ImagingSession il = getImagingLogin();
            if ((null != il)) {
                MessagePageMessage message;
                // When an exception is supplied, it is kept in the message as well as logged.
                if (ex != null){
                    // ValidationExceptions are not logged. Any other exception is logged; an
                    // ImagingException first gets a stack trace id, so a later reportErrorInUI on
                    // the same exception sees that id and does not log it again.
                    if( !(ex instanceof ValidationException) ){
                        if(ex instanceof ImagingException) {
                            ((ImagingException)ex).generateStackTraceId();
                        }
                        this.logger.logException(lp, ex);
                    }
                    message = new MessagePageMessage(newMessage,newTitle,ex);
                }else{
                    message = new MessagePageMessage(newMessage,newTitle);
                }
                // Only a true flag sets the ERROR type; otherwise the type stays as the
                // MessagePageMessage constructor set it.
                if( isError ){
                    message.setMessageType(MessagePageMessage.MessageType.ERROR);
                }
                // Stores the message for the UI to show; unlike showMessagePageError, no
                // navigation follows.
                il.setMessagePageMessage( message);
            }
        }finally{
            this.logger.exiting(lp);
        }
    }

    /**
     * Report warning in ui.
     * 
     * @param msg the msg
     */
    public void reportWarningInUI(String msg) {
        LogPoint lp =
            this.logger.logEnteringMethod("reportWarningInUI");
        try{
            // Adds a warning with a null detail.
            ErrorUtils.addWarningToFacesContext(msg, null);
        }catch(Exception ex){
            // If adding fails, the original text goes into the severe log line so the message is
            // not lost.
            String msg2 =
                "Error in reportWarningInUI -- " + ex.getMessage() + " -- " +
                msg;
            this.logger.severe(msg2);
            ExceptionHandler.logAndIgnoreException(lp, ex);
        }finally{
            this.logger.exiting(lp);
        }
    }

    /**
     * Report message in ui.
     * 
     * @param msg the msg
     */
    public void reportMessageInUI(String msg) {
        LogPoint lp =
            this.logger.logEnteringMethod("reportMessageInUI");
        try{
            // Same pattern as reportWarningInUI, using the plain message level.
            ErrorUtils.addMessageToFacesContext(msg);
        }catch(Exception ex){
            String msg2 =
                "Error in reportMessageInUI -- " + ex.getMessage() + " -- " +
                msg;
            this.logger.severe(msg2);
            ExceptionHandler.logAndIgnoreException(lp, ex);
        }finally{
            this.logger.exiting(lp);
        }
    }

    /** Reports an error in the user interface and attempts to record its details
     * in the log.<br/> If the exception is not a ValidationException then it
     * will be logged unless it already carries a stack trace id.<br/>
     * This overload takes an exception.
     * @param e The error to report to the user.
     */
    public void reportErrorInUI(Exception e) {
        LogPoint lp =
            this.logger.logEnteringMethod("reportErrorInUI");
        try{
            // ValidationExceptions are shown to the user but never logged.
            if( !(e instanceof ValidationException) ){
                boolean logException = true;
                if( e instanceof ImagingException ){
                    ImagingException ie = (ImagingException)e;
                    // An ImagingException that already has a stack trace id is not logged again;
                    // one without gets an id generated and is then logged. Reporting the same
                    // exception twice therefore logs it only once.
                    if( ie.getStackTraceId() != null ){
                        logException = false;
                    }else{
                        ie.generateStackTraceId();
                    }
                }
                if( logException ){
                    this.logger.logException(lp,e);
                }
            }
            // The error is added to the Faces context in every case, validation exceptions
            // included.
            ErrorUtils.addErrorToFacesContext(e);
        }catch(Exception ex){
            // Handles failures while logging or adding the error; both messages go into the severe
            // log line.
            String msg =
                "Error in reportErrorInUI - " + e.getMessage() + " -- " +
                ex.getMessage();
            this.logger.severe(msg);
            ExceptionHandler.logAndIgnoreException(lp,ex);
        }finally{
            this.logger.exiting(lp);
        }
    }

    /** Reports an error in the user interface and sets a message
     * on the ADF UI.<br/>
     * This is the overload that takes a text messages instead of an exception.
     * <br/>
     * @param msg The string to add to the UI
     */
        public void reportErrorInUI(String msg) {
            LogPoint lp = this.logger.logEnteringMethod("reportErrorInUI");
            try{
                // The text overload does no logging of its own unless adding the message fails.
                ErrorUtils.addErrorToFacesContext(msg);
            }catch(Exception ex){
                String m = "Error in reportErrorInUI - " + msg;
                this.logger.severe(m);
                ExceptionHandler.logAndIgnoreException(lp, ex);
            }finally{
                this.logger.exiting(lp);
            }
        }


    /** By default this handler looks for items in the parameters property
     * of the client event. It uses the 'key' and "baseName" parameters and passes them to
     * ResourceStrings.getString to retrieve the appropriate string. If the message
     * should be an error (the "error" parameter is true) then the reportErrorInUI
     * is invoked with the text, otherwise reportMessageInUI.
     * @param clientEvent The client event passed into this method.
     */
    public void handleClientMessage(ClientEvent clientEvent) {
            // Reads the parameters from the client event's map; the casts assume the client script
            // sent a String key, a String baseName and a Boolean error.
            String key = (String)clientEvent.getParameters().get("key");
            String baseName = (String)clientEvent.getParameters().get("baseName");
            Boolean error = (Boolean)clientEvent.getParameters().get("error");
            String msg = null;
            // A resource lookup happens only when both key and baseName are present.
            if( (key != null) && (baseName != null) ){
                msg = getResourceStrings().getString(baseName, key);
            }
            // Missing parameters, or a key with no string, fall back to a generic unexpected-error
            // text. An IllegalArgumentException naming what was received is logged, for example
            // "Unexpected parameters: null / null".
            if( null == msg ){
                msg =
                getResourceStrings().getUserCommonString("ERROR_UNEXPECTED",
                                                         null);
                this.logger.logException( new LogPoint("handleClientErrorMessage",ImagingADFBean.class),
                                            new IllegalArgumentException(
                                                                         "Unexpected parameters: " + key +
                                                                         " / " + baseName));
            }
            // A true error flag routes through the error path; false shows the text as an ordinary
            // message.
            if( error ){
                this.reportErrorInUI(msg);
            } else{
                this.reportMessageInUI(msg);
            }
        }

        /** Shows the popup with the given component ID
         * @param popupId The popup Id to show to the user UI
         */
        public void showClientSidePopup(String popupId) {
            // The popup is shown through the isolator by component id.
            getAdfIsolator().showClientSidePopup(popupId);
        }


    /**
     * Close current page.
     * 
     * @param action the action
     */
    protected void closeCurrentPage(ActionEvent action) {
        // The event is ignored; both event overloads only call the no-argument close.
        this.closeCurrentPage();
    }


    /**
     * Close current page.
     * 
     * @param dlgEvent the dlg event
     */
    protected void closeCurrentPage(DialogEvent dlgEvent) {
        this.closeCurrentPage();
    }

    /**
     * Close current page, returning to the search form if there are cached
     * searches and to the welcome form otherwise.
     */
    public void closeCurrentPage() {
        // The session's search results cache decides where closing the page leads.
        SearchResultsCache
            searchCacheBean =
            getAdfManagedBean("searchResultsCache", SearchResultsCache.class);
        // Any cached search sends the user back to the search form; for example, size 2 selects
        // the search flow and size 0 the welcome flow.
        if( searchCacheBean.getSize() > 0 ){
            setNewActiveTaskflow( ImagingADFBean.TASKFLOW_SEARCH_FORM );
        } else{
            setNewActiveTaskflow( ImagingADFBean.TASKFLOW_WELCOME_FORM );
        }
        // Uses the one-argument redirect, so the flow set just above is what the common page
        // shows.
        this.navigateToURL( COMMON_CONTENT_PAGE );
    }

    /**
     * Sets the ticket service.
     * 
     * @param newTicketService the new ticket service
     */
    public void setTicketService( TicketService newTicketService ){
        // Injected services win: a getter asks the factory only while its field is null.
        this.ticketService = newTicketService;
    }
    
    /**
     * Gets the ticket service.
     * 
     * @return the ticket service
     * 
     * @throws Exception the exception
     */
    public TicketService getTicketService() throws Exception {
        LogPoint lp =
            this.logger.logEnteringMethod("getTicketService");
        // The service is fetched from the factory once and cached; the dependency log point
        // brackets only the factory call.
        if( this.ticketService == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency( "getTicketService",ServicesFactory.class);
            this.ticketService = sf.getTicketService();
            this.logger.logExitingDependency( lpc);
            // A null service from the factory throws, and the field stays null, so the next call
            // asks the factory again.
            if( this.ticketService  == null ){
                String msg =
                    "The ServicesFactory returned a null TicketService.";
                this.logger.finest(msg);
                throw new Exception(msg);
            }
        }
        this.logger.exiting(lp);
        return this.ticketService;
    }

    
    /**
     * Sets the search service.
     * 
     * @param newSearchService the new search service
     */
    public void setSearchService( SearchService newSearchService ){
        this.searchService = newSearchService;
    }
    
    /**
     * Gets the search service.
     * 
     * @return the search service
     * 
     * @throws ImagingException the imaging exception
     */
    public SearchService getSearchService() throws ImagingException {
        LogPoint lp =
            this.logger.logEnteringMethod("getSearchService");
        // Unlike the ticket and connection getters, there is no null check here: a null search
        // service is returned as is and fetched again on the next call.
        if( this.searchService == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency("getSearchService", ServicesFactory.class);
            this.searchService = sf.getSearchService();
            this.logger.logExitingDependency( lpc);
        }
        this.logger.exiting(lp);
        return this.searchService;
    }

    /**
     * Sets the application service.
     * 
     * @param newApplicationService the new application service
     */
    public void setApplicationService( ApplicationService newApplicationService ){
        this.applicationService = newApplicationService;
    }
    
    /**
     * Gets the application service.
     * 
     * @return the application service
     * 
     * @throws ImagingException the imaging exception
     */
    public ApplicationService getApplicationService() throws ImagingException {
        LogPoint lp =
            this.logger.logEnteringMethod("getApplicationService");
        // Same lazy pattern as getSearchService, also with no null check.
        if( this.applicationService == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency("getApplicationService", ServicesFactory.class);
            this.applicationService = sf.getApplicationService();
            this.logger.logExitingDependency( lpc);
        }
        this.logger.exiting(lp);
        return this.applicationService;
    }

    /**
     * Sets the connection service.
     * 
     * @param newConnectionService the new connection service
     */
    public void setConnectionService( ConnectionService newConnectionService ){
        this.connectionService = newConnectionService;
    }
    
    /**
     * Gets the connection service.
     * 
     * @return the connection service
     * 
     * @throws Exception the exception
     */
    protected ConnectionService getConnectionService() throws Exception {
        LogPoint lp =
            this.logger.logEnteringMethod("getConnectionService");
        // Lazy fetch; a null connection service from the factory throws a plain Exception.
        if( this.connectionService == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency("getConnectionService", ServicesFactory.class);
            this.connectionService = sf.getConnectionService();
            this.logger.logExitingDependency( lpc);
            if( this.connectionService  == null ){
                String msg =
                    "The ServicesFactory returned a null ConnectionService.";
                this.logger.finest(msg);
                throw new Exception(msg);
            }
        }
        this.logger.exiting(lp);
        return this.connectionService;
    }
    
    /**
     * Sets the document service.
     * 
     * @param newDocumentService the new document service
     */

    public void setDocumentService( DocumentService newDocumentService ){
        // The cast means only LocalDocumentService implementations are accepted; any other
        // DocumentService throws ClassCastException.
        this.documentService = (LocalDocumentService)newDocumentService;
    }
    
    /** This builds a string that contains URL which will invoke a tool with the given parameters.
     * @param toolName The name of the tool to call.
     * @param toolParams The parameters for the tool.
     * @return A string containing the ticket URL built by toolParams for toolName.
     * @throws Exception For any exceptions encountered.
     */
    public String builtUrlToolCall(String toolName,
                                   ToolParameters toolParams) throws Exception {
        // ToolParameters builds the ticket URL itself; this bean adds nothing to it.
        return toolParams.buildTicketUrl(toolName);
    }

    /**
     * Email url tool call.
     * 
     * @param toolName the tool name
     * @param toolParams the tool params
     * @param subjectMessage the subject message
     */
    public void emailUrlToolCall(String toolName, ToolParameters toolParams,
                                 String subjectMessage) {
        LogPoint lp =
            this.logger.logEnteringMethod("emailUrlToolCall");
        try{
            // Indicate that the banner should be shown.
            toolParams.addToolParameter("HideBanner", "false");           
            // The URL is built after HideBanner=false is added, so the emailed link carries that
            // parameter.
            String toolUrl = builtUrlToolCall(toolName, toolParams);
            // Builds the three JavaScript string arguments for the client function: the mailto
            // URL, a window name, and the window features.
            StringBuffer sb = new StringBuffer("\"mailto:?subject=");
            // URLEncoder form-encodes spaces as '+', which mail clients would show literally, so
            // each '+' becomes %20; for example "My Doc" becomes "My%20Doc".
            sb.append(URLEncoder.encode(subjectMessage, "UTF-8").replace("+","%20"));
            sb.append("&body=");
            // The whole tool URL is encoded into the body, so its own '?' and '&' do not break the
            // mailto query.
            sb.append(URLEncoder.encode(toolUrl, "UTF-8").replace("+","%20"));
            sb.append("\",\"ipm_vw_mailto\",\"width=200,height=200\"");
            // The result looks like
            // imagingAdf_openMailWindow("mailto:?subject=...&body=...","ipm_vw_mailto","width=200,height=200");
            String command = "imagingAdf_openMailWindow(" + sb + ");";
            this.executeClientScript(command);
        }catch( Exception e ){
            // The error is logged and also shown to the user.
            this.logger.logException(lp,e);
            this.reportErrorInUI(e);
        }finally{
            this.logger.exiting(lp);
        }
    }
    
    /**
     * Generate object cache key.
     * 
     * @param documentId the document id
     * @param version the version
     * @param incSectionSet the inc section set
     * @return the string
     */
    public static String
    generateObjectCacheKey(String documentId,
                           Long version,
                           Document.SectionSet incSectionSet){
        // The key is the document id, or id-dash-version when a version is given; for example
        // "ABC" with 3 gives "ABC-3", and with null gives "ABC". The section set does not affect
        // the key.
        String key = documentId;
        // A version of -1 gives keys like "ABC--1".
        if( null != version ){
            key += "-" + version;
        }
        return key;
    }
    
    /**
     * Gets the document for object cache.
     * 
     * @param lds the lds
     * @param documentId the document id
     * @param version the version
     * @param incSectionSet the inc section set
     * @return the document for object cache
     * 
     * @throws ImagingException the imaging exception
     */
    public static Document
    getDocumentForObjectCache(DocumentService lds, String documentId, Long version,
                           Document.SectionSet incSectionSet)
        throws  ImagingException {
        // All sections are always fetched, whatever section set was asked for, which matches a key
        // that ignores the section set: a cache entry holds the full document.
        Document.SectionSet sectionSet =  Document.SectionSet.all();

        Document internalDoc = null;
        // A null version fetches the current document; any other value asks for that specific
        // version.
        if( null == version ){
            internalDoc = lds.getDocument(documentId,sectionSet);
        }else{
            internalDoc = lds.getDocumentVersion(documentId, version, sectionSet);
        }
        return internalDoc;
        
    }

    /**
     * Gets the document using the object cache of the given request.
     * 
     * @param request the request
     * @param lds the lds
     * @param documentId the document id
     * @param version the version
     * @param incSectionSet the inc section set
     * @return the document
     * 
     * @throws ImagingException the imaging exception
     */
    public static Document
    getDocument(HttpServletRequest request,
                DocumentService lds,
                String documentId,
                Long version,
                Document.SectionSet incSectionSet)
                    throws  ImagingException {
        // Passing a request makes the lookup use that request's object cache instead of the
        // current context.
        return getDocument(request, null, lds, documentId, version, incSectionSet);
    }

    /**
     * Gets the document using the current object cache.
     * 
     * @param iadfb the iadfb
     * @param lds the lds
     * @param documentId the document id
     * @param version the version
     * @param incSectionSet the inc section set
     * @return the document
     * 
     * @throws ImagingException the imaging exception
     */
    public static Document
    getDocument(ImagingADFBean iadfb,
                DocumentService lds,
                String documentId,
                Long version,
                Document.SectionSet incSectionSet)
                    throws  ImagingException {
        // Passing null for the request makes the lookup use the object cache of the current
        // context.
        return getDocument(null, iadfb, lds, documentId, version, incSectionSet);
    }
    
    /**
     * Gets the document.
     * 
     * @param request the request
     * @param iadfb the iadfb
     * @param lds the lds
     * @param documentId the document id
     * @param version the version
     * @param incSectionSet the inc section set
     * @return the document
     * 
     * @throws ImagingException the imaging exception
     */
    public static Document
    getDocument(HttpServletRequest request,
                ImagingADFBean iadfb,
                DocumentService lds,
                String documentId,
                Long version,
                Document.SectionSet incSectionSet)
                    throws  ImagingException {
        LogPoint lp = null;
        // Logging happens only when a bean is supplied; static callers without one run without log
        // output.
        if( iadfb != null ){
            lp =
                    iadfb.getLogger().logEnteringMethod("ImagingADFBean.getDocument");
        }
        // The lookup key is built the same way as the key used for storing.
        String key = generateObjectCacheKey(documentId, version, incSectionSet);
        ExpiringCacheMap ecm = null;
        // A null request selects the object cache of the current context; otherwise the cache tied
        // to the given request is used.
        if( request == null ){
            ecm = AdfIsolator.getObjectCache();
        }else{
            ecm = AdfIsolator.getObjectCache(request);
        }
        // A cache hit returns without touching the document service.
        ExpiringCache doc = ecm.getExpiringCache(key);
        if( null == doc ){
            // On a miss with no service, null is returned rather than an error.
            if( null == lds ){
                return null;
            }
            Document internalDoc = null;
            try{
                internalDoc = getDocumentForObjectCache(lds, documentId, version, incSectionSet);
            }catch(ImagingException e){
                // The fetch error is logged only when a bean is present, and is always rethrown.
                if( lp != null ){
                    iadfb.getLogger().logAndIgnoreException(lp, e);
                }
                throw e;
            }
            if( null == internalDoc ){
                return null;
            }
            // A fetched document is wrapped once, and the same wrapper may go under two keys.
            doc = new ExpiringCache(internalDoc);
            // The second key uses the document's real version. For example, a request with version
            // -1 for "ABC" that returns version 4 stores the same entry under "ABC-4" and
            // "ABC--1", so later lookups in either form hit.
            String
                newKey =
                generateObjectCacheKey(documentId,
                                       internalDoc.getProperties().getVersion(),
                                       incSectionSet);
            ecm.putExpiringCache(newKey, doc);
            // The alias is written only when the requested key differs from the real-version key,
            // which avoids a redundant put.
            if( key.compareTo(newKey) != 0 ){
                ecm.putExpiringCache(key, doc);
            }
        }
        // Hits and fresh fetches both return the cached object, cast to Document.
        return (Document)doc.getCachedObject();
    }
    
    /**
     * Release document.
     * 
     * @param request the request
     * @param iadfb the iadfb
     * @param documentId the document id
     * @param version the version
     * @param incSectionSet the inc section set
     */
    public static void 
    releaseDocument( HttpServletRequest request,
                     ImagingADFBean iadfb,
                     String documentId,
                     Long version,
                     Document.SectionSet incSectionSet){
        LogPoint lp = null;
        if( iadfb != null ){
            lp =
                    iadfb.getLogger().logEnteringMethod("ImagingADFBean.releaseDocument");
        }
        // Release rebuilds the exact key, so it removes only that one entry.
        String key = generateObjectCacheKey(documentId, version, incSectionSet);
        ExpiringCacheMap ecm = null;
        if( request == null ){
            ecm = AdfIsolator.getObjectCache();
        }else{
            ecm = AdfIsolator.getObjectCache(request);
        }
        // Any alias stored under the other key remains; for example, releasing "ABC" with version
        // -1 leaves "ABC-4" cached.
        ecm.removeExpiringCache( key);
    }
    
    /**
     * Gets the document.
     * 
     * @param documentId the document id
     * @param version the version
     * @param incSectionSet the inc section set
     * @return the document
     * 
     * @throws ImagingException the imaging exception
     */
    public Document getDocument(String documentId, Long version,
                                Document.SectionSet incSectionSet) 
        throws ImagingException {
        LogPoint lp = this.logger.logEnteringMethod("getDocument");
        try{
            LocalDocumentService lds = null;
            try{
                // A failure to get the document service is logged and treated as no service,
                // giving a null document; an ImagingException from the fetch itself still reaches
                // the caller.
                lds = getDocumentService();
            }catch( Exception e ){
                logger.logException(lp,e);
            }
            // The instance path always passes this bean, so cache activity is logged.
            if( lds != null ){
                return getDocument( this,lds, documentId,version, incSectionSet);
            }
            this.logger.finest(lp,"Document service was null.  Returning null document.");
            return null;
         }finally{
            this.logger.exiting(lp);
        }
    }                            
    
    /**
     * Release document.
     * 
     * @param documentId the document id
     * @param version the version
     * @param incSectionSet the inc section set
     * 
     * @throws ImagingException the imaging exception
     */
    public void releaseDocument(String documentId, Long version,
                                Document.SectionSet incSectionSet) 
        throws ImagingException {
        LogPoint lp = this.logger.logEnteringMethod("releaseDocument");
        try{
            // Releases from the current context's object cache, since no request is passed.
            releaseDocument(null, this, documentId, version,incSectionSet);
         }finally{
            this.logger.exiting(lp);
        }
    }
    
    /**
     * Gets the document service.
     * 
     * @return the document service
     * 
     * @throws ImagingException the imaging exception
     */
    public LocalDocumentService getDocumentService() throws ImagingException {
        LogPoint lp =
            this.logger.logEnteringMethod("getDocumentService");
        // Same lazy pattern; the factory's service is cast to LocalDocumentService, which
        // fetchDocumentConnectionDetails and getDocumentDidByVersion need.
        if( this.documentService == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency("getDocumentService", ServicesFactory.class);
            this.documentService = sf.getDocumentService();
            this.logger.logExitingDependency( lpc);
        }
        this.logger.exiting(lp);
        return this.documentService;
    }
    
    /**
     * Sets the input service.
     * 
     * @param newInputService the new input service
     */
    public void setInputService( InputService newInputService ){
        this.inputService = newInputService;
    }
    
    /**
     * Gets the input service.
     * 
     * @return the input service
     * 
     * @throws Exception the exception
     */
    public InputService getInputService() throws Exception {
        LogPoint lp =
            this.logger.logEnteringMethod("getInputService");
        // A null input service from the factory throws, and the next call tries again.
        if( this.inputService == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency("getInputService", ServicesFactory.class);
            this.inputService = sf.getInputService();
            this.logger.logExitingDependency( lpc);
            if( this.inputService  == null ){
                String msg =
                    "The ServicesFactory returned a null InputService.";
                this.logger.finest(msg);
                throw new Exception(msg);
            }
        }
        this.logger.exiting(lp);
        return this.inputService;
    }
    
    /**
     * Sets the security service.
     * 
     * @param newsecurityService the new security service
     */
    public void setSecurityService( SecurityService newsecurityService ){
        this.securityService = newsecurityService;
    }
    
    /**
     * Gets the security service.
     * 
     * @return the security service
     * 
     * @throws Exception the exception
     */
    public SecurityService getSecurityService() throws Exception {
        LogPoint lp =
            this.logger.logEnteringMethod("getSecurityService");
        // Lazy fetch with the same null-throws rule; getCurrentUser relies on that rule.
        if( this.securityService == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency("getSecurityService", ServicesFactory.class);
            this.securityService = sf.getSecurityService();
            this.logger.logExitingDependency( lpc);
            if( this.securityService  == null ){
                String msg =
                    "The ServicesFactory returned a null SecuirtyService.";
                this.logger.finest(msg);
                throw new Exception(msg);
            }
        }
        this.logger.exiting(lp);
        return this.securityService;
    }
    
    /**
     * Gets the preference service.
     * 
     * @return the preference service
     * 
     * @throws Exception the exception
     */
    public PreferenceService getPreferenceService() throws Exception {
        LogPoint lp =
            this.logger.logEnteringMethod("getPreferenceService");
        // Same lazy, null-throws pattern as the other service getters.
        if( this.preferenceService  == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency("getPreferenceService", ServicesFactory.class);
            this.preferenceService  = sf.getPreferenceService();
            this.logger.logExitingDependency( lpc);
            if( this.preferenceService  == null ){
                String msg =
                    "The ServicesFactory returned a null PreferenceService.";
                this.logger.finest(msg);
                throw new Exception(msg);
            }
        }
        this.logger.exiting(lp);
        return this.preferenceService;
    }
    
    /******************************************************
     ** ImagingLifecycleService ** ***********************************************
     */

    protected LifecycleService getLifecycleService() throws Exception {
        LogPoint lp =
            this.logger.logEnteringMethod("getLifecycleService");
        // Same pattern for the lifecycle service; it is protected, so only subclasses and this
        // package use it.
        if( this.lifecycleService  == null ){
            ServicesFactory sf = getServicesFactory();
            LogPoint lpc = logger.logEnteringDependency("getLifecycleService", ServicesFactory.class);
            this.lifecycleService = sf.getLifecycleService();
            this.logger.logExitingDependency( lpc);
            if( this.lifecycleService  == null ){
                String msg =
                    "The ServicesFactory returned a null LifecycleService.";
                this.logger.finest(msg);
                throw new Exception(msg);
            }
        }
        this.logger.exiting(lp);
        return this.lifecycleService;
    }

    /**
     * Gets the servicesFactory from the imaging session keys. If none is found
     * the message page error is shown.
     * 
     * @return the services factory
     */
    public ServicesFactory getServicesFactory() {
        LogPoint lp =
            this.logger.logEnteringMethod("getServicesFactory");
        // The factory is read from the session keys once and cached; while it is missing, every
        // call looks it up again.
        if( this.imagingFactory == null ){
            this.logger.finest("In getServicesFactory call getSessionKey.");
            // The factory is stored in the session under the string form of the ImagingFactory
            // key.
            this.imagingFactory =
                    (ServicesFactory)getImagingLogin().getSessionKey(ImagingSession.ImagingSessionKeys.ImagingFactory.toString());
            // With no factory, null is returned after the message page is shown.
            if( this.imagingFactory  == null ){
                String msg = "There is no ServicesFactory in the session keys.";
                this.logger.finest(msg);
                // This redirect happens inside a getter, so any service getter can cause
                // navigation to the message page.
                this.showMessagePageError(msg);
            }
        }
        this.logger.exiting(lp);
        return this.imagingFactory;
    }

    /**
     * Gets the cache implementor managed bean for the given cache type.
     * 
     * @param cacheType the cache implementor type
     * @return the cache implementor
     */
    public <T extends ImagingADFCache> T
    getCacheImplementor( Class<T> cacheType ){
        // The bean name ends with the decimal hash code of the class name, which can be negative,
        // for example "imagingAppScope.CacheImplementor.-123".
        String
            cacheName =
            "imagingAppScope.CacheImplementor." + cacheType.getName().hashCode();
        return getAdfManagedBean(cacheName, cacheType);
    }

    /**
     * Gets the cache object.
     * 
     * @param cacheImplementorType the cache implementor type
     * @param dataType the data type
     * @return the cache object
     * 
     * @throws ImagingUIException the imaging ui exception
     */
    public <T, C extends ImagingADFCache> T
    getCacheObject( Class<C> cacheImplementorType,
                    Class<T> dataType) throws ImagingUIException {
        ImagingADFCache iadfc = this.getCacheImplementor(cacheImplementorType);
        // An unchecked cast; the implementor decides what object matches the requested data type.
        return (T)iadfc.getInternalCachedObject(dataType);
    }

    /**
     * Gets the cache list.
     * 
     * @param cacheImplementorType the cache implementor type
     * @param dataType the data type
     * @return the cache list
     * 
     * @throws ImagingUIException the imaging ui exception
     */
    public <T, C extends ImagingADFCache> List<T>
    getCacheList( Class<C> cacheImplementorType,
                    Class<T> dataType)
                throws ImagingUIException{
        ImagingADFCache iadfc = this.getCacheImplementor(cacheImplementorType);
        // The list comes directly from the implementor's internal cache.
        return iadfc.getInternalCachedList(dataType);
    }

    /**
     * Invalidate cache.
     * 
     * @param cacheImplementorType the cache implementor type
     */
    public <C extends ImagingADFCache>  void
    invalidateCache( Class<C> cacheImplementorType){
        ImagingADFCache iadfc = this.getCacheImplementor(cacheImplementorType);
        // Clears the whole cache of that implementor.
        iadfc.invalidateCache();
    }

    /**
     * Invalidate cache.
     * 
     * @param objectsNameId the objects name id
     * @param cacheImplementorType the cache implementor type
     */
    public <C extends ImagingADFCache> void
    invalidateCache( NameId objectsNameId, Class<C> cacheImplementorType){
        ImagingADFCache iadfc = this.getCacheImplementor(cacheImplementorType);
        iadfc.invalidateCache();
    }

    /**
     * Call partial target.
     * 
     * @param targetComponent the target component
     */
    public void callPartialTarget( UIComponent targetComponent ){
        LogPoint lp =
            logger.logEnteringMethod("callPartialTarget");
        try{
            // A null target is logged and skipped.
            if( null == targetComponent ){
                logger.finest(lp,"targetComponent was null");
                return;
            }
            AdfFacesContext context = AdfFacesContext.getCurrentInstance();
            // When no ADF context is current, nothing is added and no error is raised.
            if( null != context ){
                context.addPartialTarget(targetComponent);
            }
        }catch(Exception e){
            logger.logException(lp,e);
        }finally{
            logger.exiting( lp);
        }
    }
    
    /**
     * Register cache consumer.
     * 
     * @param cacheImplementorType the cache implementor type
     * @param cacheConsumer the cache consumer
     * @return the cache consumer ticket
     */
    public  <C extends ImagingADFCache, T extends CacheConsumer>
        CacheConsumerTicket
        registerCacheConsumer( Class<C> cacheImplementorType,
                               T cacheConsumer ){

        // The returned ticket records the cache class, which unregisterCacheConsumer later uses to
        // find the same implementor.
        ImagingADFCache iadfc = this.getCacheImplementor(cacheImplementorType);
        return iadfc.registerCacheConsumer(cacheConsumer);
    }
    
    /**
     * Unregister cache consumer.
     * 
     * @param consumerTicket the consumer ticket
     */
    public void unregisterCacheConsumer( CacheConsumerTicket consumerTicket){
        // The implementor is found again from the class stored in the ticket, so the caller does
        // not need to keep the cache type.
        ImagingADFCache iadfc = this.getCacheImplementor(consumerTicket.getTheCacheClass());
        iadfc.unregisterCacheConsumer(consumerTicket);
    }

    /**
     * Invalidate cache.
     */
    public void invalidateCache() {
        // The session bean is reached through EL here rather than through getImagingLogin, and
        // every cache it holds is cleared.
        ImagingSession il = (ImagingSession)elEvaluator.evaluateExpressionToObject("#{ImagingSession}", ImagingSession.class);
        il.invalidateAllCaches();
    }

    /****************************************************************************
     * 
     * Managed Bean Access * helper methods *
     * ************************************************
     */
    /**
     * Evaluate expression to string.
     * 
     * @param theEL the el
     * @return the string
     */
    protected String evaluateExpressionToString( String theEL) {
        // All EL evaluation shares the one evaluator created with the bean.
        return elEvaluator.evaluateExpressionToString( theEL);
    }
    
    /** Evaluates an EL expression to an object of the given class.
     * @param elExp The expression to evaluate.
     * @param objectClass The expected class of the result.
     * @return The resulting object.
     */
    
    public <T> T evaluateExpressionToObject( String elExp, Class<T> objectClass ){
        return (T)elEvaluator.evaluateExpressionToObject(elExp, objectClass);
    }
    
    /**
     * Gets the adf managed bean.
     * 
     * @param managedBeanName the managed bean name
     * @param expectedType the expected type
     * @return the adf managed bean
     */
    public <T> T getAdfManagedBean(String managedBeanName, Class<T> expectedType) {
        // Every managed bean lookup in this class goes through the isolator, so an injected
        // isolator changes them all.
        return getAdfIsolator().getAdfManagedBean(managedBeanName, expectedType);
    }

    /**
     * Gets the integer preference.
     * 
     * @param implementationClass the implementation class
     * @return the integer preference
     */
    public <T extends IntegerPreference> Integer getIntegerPreference(Class<T> implementationClass) {
        // The typed preference getters resolve the app-scoped preference bean and return its
        // current value.
        T o = getPreferenceImplementor(implementationClass);
        return o.getValue();
    }

    /**
     * Gets the boolean preference.
     * 
     * @param implementationClass the implementation class
     * @return the boolean preference
     */
    public <T extends BooleanPreference> Boolean getBooleanPreference(Class<T> implementationClass) {
        T o = getPreferenceImplementor(implementationClass);
        return o.getValue();
    }

    /**
     * Gets the string preference.
     * 
     * @param implementationClass the implementation class
     * @return the string preference
     */
    public <T extends StringPreference> String getStringPreference(Class<T> implementationClass) {
        T o = getPreferenceImplementor(implementationClass);
        return o.getValue();
    }

    /**
     * Gets the preference implementor.
     * 
     * @param implementationClass the implementation class
     * @return the preference implementor
     */
    public <T extends ImagingPreference> T getPreferenceImplementor(Class<T> implementationClass) {
        // Preference beans use the key "imagingAppScope." plus the fully qualified class name, the
        // same scheme used for the time zone and skin selectors.
        return getAdfManagedBean("imagingAppScope." + implementationClass.getName(), implementationClass) ;
    }

    /**
     * Gets the select preference adv.
     * 
     * @param implementationClass the implementation class
     * @return the select preference adv
     */
    public <T extends EnumSelectUserPreference> Object getSelectPreferenceAdv(Class<T> implementationClass) {
        T o = getPreferenceImplementor(implementationClass);
        // Returns the selected value as a plain Object, since enum-select preferences can hold
        // different value types.
        return o.getValue();
    }

    /************************************
     ** Navigation Tree ** *****************************************************
     */

    public void invalidateNavigationBranchCache(String managedBeanName) {
        LogPoint lp = this.logger.logEnteringMethod("InvalidateNavigationBranchCache");
        // With no navigation tree bean there is nothing to invalidate.
        if( getImagingNavigationTree() != null ){
            getImagingNavigationTree().InvalidateCache(managedBeanName);
        }
        this.logger.exiting( lp);
    }

    
    /**
     * Gets the imaging navigation tree.
     * 
     * @return the imaging navigation tree
     */
    public ImagingNavigationTree getImagingNavigationTree() {
        // Resolved once and cached; a null result is retried on the next call.
        if( null == navigationTree ){
            navigationTree = getAdfManagedBean("ImagingNavigationTree",ImagingNavigationTree.class);
        }
        return navigationTree;
    }

    /**
     * Invalidate navigation branch cache.
     * 
     * @param managedBeanNameClass the managed bean name class
     */
    public void invalidateNavigationBranchCache( Class managedBeanNameClass) {
        LogPoint lp = this.logger.logEnteringMethod("InvalidateNavigationBranchCache");
        // The fully qualified class name is used as the branch's bean name.
        this.invalidateNavigationBranchCache( managedBeanNameClass.getName());
        this.logger.exiting( lp);
    }

    /******************************************************
     ** ImagingLogin ** **********************************************
     */

    /**
     * Gets the imaging login.
     * 
     * @return the imaging login
     */
    protected ImagingSession getImagingLogin() {
        // Resolved lazily through the isolator; a null result is not cached, so every call tries
        // again.
        if (this.imagingLogin == null) {
            this.imagingLogin = getAdfIsolator().getImagingSessionManagedBean();
            // A missing session bean is only logged; callers must cope with null.
            if( this.imagingLogin == null ){
                this.logger.finest("this.imagingLogin is null");
            }
        }
        return this.imagingLogin;
    }
    
    /**
     * Gets the ipm appl core preferences.
     * 
     * @return the ipm appl core preferences
     */
    protected IpmApplCorePreferences getIpmApplCorePreferences(){
        
        // Same lazy, retry-on-null pattern as getImagingLogin.
        if( this.ipmApplCorePreferences == null ){
            this.ipmApplCorePreferences = getAdfIsolator().getIpmApplCorePreferencesManagedBean();
            if( this.ipmApplCorePreferences == null ){
                this.logger.finest("this.ipmApplCorePreferences is null");
            }
        }
        
        return this.ipmApplCorePreferences;
    }

    /**
     * Sets the imaging login.
     * 
     * @param newImagingLogin the new imaging login
     */
    public void setImagingLogin(ImagingSession newImagingLogin) {
        // Lets a caller inject the session bean, which skips the isolator lookup.
        this.imagingLogin = newImagingLogin;
    }

    /**
     * get is logged in
     * 
     * @return
     */
    public boolean getIsLoggedIn() {
        // Only true is cached: once logged in, the bean keeps reporting true without asking the
        // session again, while false is checked again on each call.
        if( !isLoggedIn ){
            isLoggedIn = getImagingLogin().getIsLoggedInState();
        }
        return isLoggedIn;
    }

    /**
     * Gets the logged in user name.
     * 
     * @return the logged in user name
     * 
     * @throws Exception the exception
     */
    public String getLoggedInUserName() throws Exception {
        // Returns null for users who are not logged in, so callers can tell that apart from a
        // name.
        if( getIsLoggedIn() ){
            return getImagingLogin().getUserName();
        }else{
            return null;
        }
    }

    /** Return a reference to the user representing the currently logged in user.
     * @return The currently logged in user.
     */
    protected SecurityMember getCurrentUser() {
        SecurityMember current = null;
        try{
            // Called first so that a missing security service throws before the user search
            // starts.
            getSecurityService();
            String name = getLoggedInUserName();
            // Searches users by the logged-in name.
            List<SecurityMember> users = getSecurityService().findUsers(name);
            // Exactly one match is needed; zero or several matches give null.
            if (users.size() != 1)
                return null;
            current = users.get(0);
        } catch (Exception e) {
            // Errors are shown in the UI, and the method returns null instead of throwing.
            reportErrorInUI(e);
            return null;
        }
        return current;
    }
    
    /*****************************
     ** Skin Selector ** **********************************
     */
    /**
     * Sets the session skin name.
     * 
     * @param newSkin the new session skin name
     */
    public void setSessionSkinName( String newSkin ){
        // The skin selector lives in application scope under the class-name key, and the override
        // is passed to it.
        SkinSelector skinSelect =
            getAdfManagedBean("imagingAppScope." + SkinSelector.class.getName(),
                              SkinSelector.class);
        skinSelect.overrideSkin(newSkin);
    }

    /**
     * Gets the context value. For "UID" the last selected UID is preferred.
     * 
     * @param name the name
     * @return the context value
     */
    public String getContextValue(String name) {
        // For "UID", the last selected UID stored in the session wins; when it is null, the
        // isolator's context value is used.
        if( name.equals("UID") ){
            String UID = this.getLastSelectedUID();
            if ( UID != null){
                return UID;
            }
        }
        // Every other name goes straight to the isolator.
        return getAdfIsolator().getContextValue(name);
    }
    
    /**
     * Gets the external context request parameters.
     * 
     * @return the external context request parameters
     */
    public Map<String,String> getExternalContextRequestParameters(){
        // Returns the isolator's map of request parameters unchanged.
        return getAdfIsolator().getExternalContextRequestParameters();
    }
    
    /**
     * Navigate to action. Method binding expressions are evaluated first.
     * 
     * @param action the action
     */
    public void navigateToAction(String action) {
        LogPoint lp =
            this.logger.logEnteringMethod("navigateToAction");
        try{
            // Null and empty actions are ignored without navigating.
            if( null == action ){
                this.logger.finest(lp, "action was null");
                return;
            }
            if( 0 == action.length() ){
                this.logger.finest(lp, "action length was 0");
                return;
            }
            // A value wrapped in #{...} is evaluated as a method binding to get the outcome; for
            // example "#{bean.next}" returning "done" navigates with "done".
            if( action.startsWith("#{") && action.endsWith("}") ){
                try{
                    this.logger.finest(lp,"Eval Action " + action);
                    // If evaluation throws, the exception is ignored and action keeps the original
                    // EL text, which is then handed to the navigation handler.
                    action =
                            (String)elEvaluator.evaluateExpressionMethodBinding(action, null, null);
                }catch(Exception e){
                    ExceptionHandler.logAndIgnoreException(lp, e);
                }
                // A binding that returns null or an empty string stops navigation.
                if( null == action ){
                    this.logger.finest(lp,"Eval Action resulted in null.");
                    return;
                }
                if( 0 == action.length() ){
                    this.logger.finest(lp,"Eval Action resulted in 0 length action.");
                    return;
                }
            }
            // The current view id is passed as the from-view, so navigation rules scoped to this
            // page apply.
            FacesContext ctxt = FacesContext.getCurrentInstance();
            NavigationHandler navHandler =
                ctxt.getApplication().getNavigationHandler();
            // The navigation handler receives the outcome, which is either the plain action text
            // or the result of evaluating it.
            navHandler.handleNavigation(ctxt, ctxt.getViewRoot().getViewId(),
                                        action);
        }catch( Exception e ){
            // Navigation failures are only logged.
            this.logger.logException(lp,e);
        }finally{
            this.logger.exiting(lp);
        }
    }
    
    /**
     * Gets the taskflow map.
     * 
     * @return the taskflow map
     */
    private Map<String,String> getTaskflowMap(){
        // Built once per bean. It maps page names to task flow ids and is what the FacesEvent
        // overload of navigateToURL consults.
        if( null == this.taskflowMap ){
            this.taskflowMap = new HashMap<String, String>();
            // Keys are the KEY_ page constants plus the common page, which maps to the welcome
            // flow.
            taskflowMap.put(ImagingADFBean.KEY_PREFERENCE_EDITOR, ImagingADFBean.TASKFLOW_PREFERENCE_EDITOR); 
            taskflowMap.put(ImagingADFBean.COMMON_CONTENT_PAGE, ImagingADFBean.TASKFLOW_WELCOME_FORM);
            taskflowMap.put(ImagingADFBean.KEY_SEARCH_FORM, TASKFLOW_SEARCH_FORM);
            taskflowMap.put(ImagingADFBean.KEY_IMPORT_DEFINITIONS,ImagingADFBean.TASKFLOW_IMPORT_DEFINITIONS);
            taskflowMap.put(ImagingADFBean.KEY_EXPORT_DEFINITIONS, ImagingADFBean.TASKFLOW_EXPORT_DEFINITIONS);
            taskflowMap.put(ImagingADFBean.KEY_IMPORT_SUMMARY, ImagingADFBean.TASKFLOW_IMPORT_SUMMARY);
            taskflowMap.put(ImagingADFBean.KEY_INPUT_BUILDER, ImagingADFBean.TASKFLOW_INPUT_BUILDER);
            taskflowMap.put(ImagingADFBean.KEY_APPLICATION_BUILDER, ImagingADFBean.TASKFLOW_APPLICATION_BUILDER); 
            taskflowMap.put(ImagingADFBean.KEY_SEARCH_BUILDER, TASKFLOW_SEARCH_BUILDER);
            taskflowMap.put(ImagingADFBean.KEY_INPUT_SUMMARY, ImagingADFBean.TASKFLOW_INPUT_SUMMARY);
            taskflowMap.put(ImagingADFBean.KEY_APPLICATION_SUMMARY, ImagingADFBean.TASKFLOW_APPLICATION_SUMMARY);
            taskflowMap.put(ImagingADFBean.KEY_SEARCH_SUMMARY, TASKFLOW_SEARCH_SUMMARY);
            taskflowMap.put(ImagingADFBean.KEY_CONNECTION_BUILDER_UCM,ImagingADFBean.TASKFLOW_CONNECTION_BUILDER_UCM);
            taskflowMap.put(ImagingADFBean.KEY_CONNECTION_BUILDER_BPEL, ImagingADFBean.TASKFLOW_CONNECTION_BUILDER_BPEL);
            taskflowMap.put(ImagingADFBean.KEY_CONNECTION_BUILDER_GENERIC, ImagingADFBean.TASKFLOW_CONNECTION_BUILDER_GENERIC);
            taskflowMap.put(ImagingADFBean.KEY_CONNECTION_SUMMARY_UCM, TASKFLOW_CONNECTION_SUMMARY_UCM);
            taskflowMap.put(ImagingADFBean.KEY_CONNECTION_SUMMARY_BPEL, ImagingADFBean.TASKFLOW_CONNECTION_SUMMARY_BPEL);
            // The modify key maps to the same flow id as the application builder.
            taskflowMap.put(ImagingADFBean.KEY_APPLICATION_MODIFY, ImagingADFBean.TASKFLOW_APPLICATION_MODIFY);
            taskflowMap.put(ImagingADFBean.KEY_SECURITY_APPLICATIONS, ImagingADFBean.TASKFLOW_SECURITY_APPLICATIONS);
            taskflowMap.put(ImagingADFBean.KEY_SECURITY_INPUTS, TASKFLOW_SECURITY_INPUTS);
            taskflowMap.put(ImagingADFBean.KEY_SECURITY_SEARCHES, ImagingADFBean.TASKFLOW_SECURITY_SEARCHES);
            taskflowMap.put(ImagingADFBean.KEY_SECURITY_CONNECTIONS, ImagingADFBean.TASKFLOW_SECURITY_CONNECTIONS);
            taskflowMap.put(ImagingADFBean.KEY_SECURITY_SOLUTIONS, ImagingADFBean.TASKFLOW_SECURITY_SOLUTIONS);
            taskflowMap.put(ImagingADFBean.KEY_SOLUTION_BUILDER, ImagingADFBean.TASKFLOW_SOLUTION_BUILDER);
        }
        return this.taskflowMap;
    }

    
    /**
     * Determines whether the close current page control is rendered.
     * 
     * @return the boolean
     */
    public Boolean getRenderCloseCurrentPage() {
        // Only on Welcome.jspx does the answer depend on the active task flow; any other page
        // always shows the control.
        if(this.isCurrentPage("Welcome.jspx")){
            // On the welcome page the control is hidden only when the stored active taskflow
            // string equals COMMON_CONTENT_PAGE.
            if(!getImagingLogin().getActiveTaskflow().equals(COMMON_CONTENT_PAGE)){
                return true;
            }else{
                return false;
            }
        }else{
            // Every page other than Welcome.jspx shows the control.
            return true;
        }
    }

    public void setLastSelectedUID(String UID) {
        // The UID is stored in the session, so it outlives this bean and is shared with
        // getContextValue.
        this.getImagingLogin().setActiveLastSelectedUID(UID);
    }
    
    public String getLastSelectedUID() {
        return this.getImagingLogin().getActiveLastSelectedUID();
    }
    
    /**
     * Looks up the full URL first and, on a miss, only the part before '?'; for example
     * "SearchForm.jspx?UID=42" misses, and then "SearchForm.jspx" finds the search form flow.
     */
    public void navigateToURL(String URL, FacesEvent actionEvent) {
        Map<String,String> tfMap = getTaskflowMap(); 
        String tf = tfMap.get(URL);
        
        // The fallback runs only when there is a query string to strip.
        if ( tf == null  && URL.contains("?")){
            // The split limit of 2 keeps everything after the first '?' together.
            String UrlParts[] = URL.split("\\?",2);
            String pageName = UrlParts[0];
            tf = tfMap.get(pageName);
        }
        
        // A mapped page switches the active flow instead of redirecting to the page itself.
        if( null != tf){
            this.setNewActiveTaskflow( tf );
            String UID = null;
            // The query is scanned for UID; for example "AppSummary.jspx?UID=7&x=1" yields "7".
            // When several UID pairs appear, the last one wins.
            if(URL.contains("?")) {
                String UrlParts[] = URL.split("\\?");
                if( UrlParts.length > 1) {
                    String parameters = UrlParts[1];
                    String[] params = parameters.split("&");
                    for (String param : params) {
                        if (param.contains("=")) {
                            // Splitting on '=' with no limit keeps only the text up to a second
                            // '='; for example "UID=a=b" yields "a".
                            String[] parts = param.split("=");
                            if (parts[0].equals("UID") && parts.length > 1)
                                UID = parts[1];
                        }
                    }
                }
            }            
            // Every flow navigation resets the last selected UID, either to the parsed value or to
            // null when it is absent or empty, so an old UID never carries into the new flow.
            if (UID != null && ! UID.isEmpty())
                setLastSelectedUID(UID);
            else
                setLastSelectedUID(null);
            
            // On the common page, only the content region is refreshed by partial-page rendering;
            // otherwise the browser is redirected to the common page.
            if( this.isCurrentPage(COMMON_CONTENT_PAGE) ){
                this.refreshContentRegion(actionEvent);
            } else{
                this.navigateToURL( COMMON_CONTENT_PAGE );
            }
        }else{
            // A URL with no flow mapping is redirected as given.
            this.navigateToURL(URL);
        }
    }
    
    public void refreshContentRegion(FacesEvent event){
        // The literal matches MAIN_CONTENT_REGION, and the lookup starts at the event's component.
        String contentRegionPath = ":imgMTP:cntSbFm:CntRgn";
        UIComponent regionComponent =
            event.getComponent().findComponent(contentRegionPath);
        // The region is marked as a partial target so it re-renders with the newly active flow.
        AdfFacesContext.getCurrentInstance().addPartialTarget(regionComponent);
    }
    
    public void navigateToForcedURL( String URL ){
        // The taskflow map is skipped entirely: the URL is always a plain redirect.
        this.navigateToURL(URL);
        
    }
    /**
     * Redirects to the given URL, falling back to a client script if the
     * redirect fails.
     * 
     * @param URL the url
     */
    protected void navigateToURL( String URL ){
        FacesContext context = FacesContext.getCurrentInstance();
        Boolean redirectWorked = true;
        try{
            // A redirect through the external context ends the JSF response. Typical failures,
            // such as a response that is already committed, throw.
            context.getExternalContext().redirect(URL);
        }catch(Exception e){
            // The failure is logged and ignored so that the client-script fallback can run.
            redirectWorked = false;
            ExceptionHandler.logAndIgnoreException(e);
        }
        // The fallback runs only when the redirect did not work.
        if( !redirectWorked ){
            // The URL is escaped, so quotes or backslashes in it cannot end the JavaScript string
            // literal early.
            executeClientScript("document.location=\"" + escapeJavaScriptString(URL) + "\";");
        }
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal.
     * 
     * @param value the value
     * @return the escaped value
     */
    private static String escapeJavaScriptString(String value) {
        // String.valueOf turns null into the text "null", so a null input produces that text
        // instead of throwing.
        String text = String.valueOf(value);
        // Sixteen characters of headroom cover a few escapes without the builder having to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each character is handled exactly once, so the escapes added are never escaped
            // again.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '&': sb.append("\\u0026"); break;
                // U+2028 and U+2029 are line terminators in older JavaScript, so they are escaped
                // like \n and \r.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04X", (int)c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Navigate to menu item.
     * 
     * @param item the item
     */
    protected void navigateToMenuItem( ImgMenuItem item ) {
        LogPoint lp =
            this.logger.logEnteringMethod("navigateToMenuItem");
        try{
            // A null menu item is logged and ignored.
            if( null == item){
                this.logger.finest( lp, "Menu Item was null.  Ignoring request.");
                return;
            }
            String destination = item.getDestination(); 
            // A non-empty destination is used first; otherwise the item's action goes through
            // navigateToAction, which also evaluates EL.
            if( (null != destination) && (0 < destination.length()) ){
                navigateToURL( destination );
            } else{
                // The action may be null or empty; navigateToAction then returns without
                // navigating.
                navigateToAction(item.getAction());
            }
        }catch( Exception e ){
            this.logger.logException(lp,e);
        }finally{
            this.logger.exiting(lp);
        }
    }
    
    /**
     *  Not implemented in this class.
     * 
     * @param taskFlowIdentifier The identifier of the taskFlow for which the URL is to be built.
     * @return String
     */
    public String buildTaskFlowURL( String taskFlowIdentifier ){
        return "BuildTaskFlowURL is Not Implemented";
    }

    /**
     * Commit train.
     * 
     * @param event the event
     */
    public String commitTrain( ActionEvent event ){
        return "";
    }
    
    /**
     * Cancel train.
     * 
     * @param event the event
     */
    public String cancelTrain( ActionEvent event ){
        return "";
    }
    
    /**
     * Apply train.
     * 
     * @param event the event
     */
    public String applyTrain( ActionEvent event )
    {
        return "";
    }

    /**
     * Builds a fresh map on each call from every classpath resource at that path. When two
     * resources define the same key, the one read last wins.
     */
    public static Map<String, String> getHelpTopicIdMap() {

        // Nothing is cached, so each help request reads and parses the resources again.
        HashMap<String, String> topicMap = new HashMap<String, String>();
        {
            Enumeration<URL> urlsConfigs = null;
                    
            if (urlsConfigs == null) {
                    ClassLoader cl = ImagingADFBean.class.getClassLoader();
                    try {
                            urlsConfigs = cl.getResources("META-INF/imaging-ui-help-map.properties");
                    } catch (IOException e) {
                            ExceptionHandler.logAndIgnoreException(e);
                            urlsConfigs = null;
                    }
            }

            if (urlsConfigs != null) {
            // Each resource is read on its own, and a bad resource skips only itself.
            while (urlsConfigs.hasMoreElements()) {
                URL currentUrl = urlsConfigs.nextElement();
                InputStream urlIn = null;
                Properties mapping = null;
                try {
                    // The stream is opened here and always closed in the finally block below, even
                    // when loading fails.
                    urlIn = currentUrl.openStream();
                    mapping = new Properties();
                    mapping.load(urlIn);
                } catch (IOException ioe) {
                    // A resource that cannot be read is skipped with continue, after the finally
                    // block closes its stream.
                    ExceptionHandler.logAndIgnoreException(ioe);
                    continue;
                } finally {
                    // Closing errors are logged and ignored, so one bad stream does not stop the
                    // scan.
                    if (urlIn != null) {
                        try {
                            urlIn.close();
                        } catch (Exception ignore) {
                            ExceptionHandler.logAndIgnoreException(ignore);
                        }
                    }
                }
                // propertyNames also lists names from any default Properties.
                Enumeration keys = mapping.propertyNames();
                while (keys.hasMoreElements()) {
                    String keyName = (String)keys.nextElement();
                    String url = mapping.getProperty(keyName);
                    // Values are stored exactly as they appear in the properties file.
                    topicMap.put(keyName, url);
                }
            }
            }
        }
        return topicMap;
    }
    
    /**
     * Collects the values of one key from all config resources, splitting comma lists. For example
     * "a,b" in one file and "c" in another give [a, b, c] in the order the resources are read.
     */
    public  static List<String> getValueListFromProperties(String propertyKeyName) {

        // The result is an empty list, not null, when no resource holds the key.
        List<String> valueList = new ArrayList<String>();
        {
            Enumeration<URL> urlsConfigs = null;
            
            if (urlsConfigs == null) {
                ClassLoader cl = ImagingADFBean.class.getClassLoader();
                try {
                     urlsConfigs = cl.getResources("META-INF/imaging-ui-config.properties");
                } catch (IOException e) {
                    ExceptionHandler.logAndIgnoreException(e);
                    urlsConfigs = null;
                }
            }

            if (urlsConfigs != null) {
            // Same read-close-skip rules as getHelpTopicIdMap.
            while (urlsConfigs.hasMoreElements()) {                
                URL currentUrl = urlsConfigs.nextElement();
                InputStream urlIn = null;
                Properties mapping = null;
                try {
                    urlIn = currentUrl.openStream();
                    mapping = new Properties();
                    mapping.load(urlIn);
                } catch (IOException ioe) {
                    ExceptionHandler.logAndIgnoreException(ioe);
                    continue;
                } finally {
                    if (urlIn != null) {
                        try {
                            urlIn.close();
                        } catch (Exception ignore) {
                            ExceptionHandler.logAndIgnoreException(ignore);
                        }
                    }
                }
                Enumeration keys = mapping.propertyNames();
                while (keys.hasMoreElements()) {
                    String keyName = (String)keys.nextElement();
                    // compareTo returning 0 means an exact, case-sensitive name match.
                    if(keyName.compareTo(propertyKeyName) == 0){                                             
                        String managedBeanName = mapping.getProperty(keyName);
                        // Pieces are not trimmed: "a, b" gives "a" and " b".
                        String[] managedBeanNames=managedBeanName.split(",");
                        for (int t=0;t< managedBeanNames.length;t++){
                            valueList.add(managedBeanNames[t]);
                        }
                    }                        
                }
            }
            }
        }
        return valueList;
    }
    
    /**
     * View imaging document.
     * 
     * @param documentId the document id
     */
    public void viewImagingDocument( String documentId ){
        // The single-argument launch never shows the banner.
        viewImagingDocument(documentId, false);
    }
    
    /**
     * View imaging document.
     * 
     * @param documentId the document id
     * @param showBanner if true show the banner (navigation header area) in the viewer
     */
    
    public void viewImagingDocument( String documentId, Boolean showBanner) {
        // The system configuration chooses between the ADF viewer page and the native viewer page.
        if(this.isViewerAdfByDefault()) {            
            // The viewer parameters bean is filled before the redirect so the ADF viewer page can
            // read the refresh flag, document id and name.
            ViewerParameterGrabber viewerParameters = getAdfManagedBean("ViewerParameters",ViewerParameterGrabber.class);
            viewerParameters.setRefreshViewer(true);
            viewerParameters.setCurDocId(documentId);
           
            // The stored name drops everything up to the first '.', so "12.DOC1" becomes "DOC1".
            viewerParameters.setViewerDocumentName(extractActualDocName(documentId));
            // The URL carries both the stripped name and the full id.
            navigateToURL("../Pages/ViewerAdf.jsf?DDocName=" + extractActualDocName(documentId) + "&docId=" + documentId);          
        } else {
            // The banner choice is saved in the session in both branches, and showBanner=true is
            // added to the URL only when it is wanted.
            if( showBanner ) {
                getImagingLogin().setViewerWantsBanner( true );
                navigateToURL( "../Pages/Viewer.jspx?showBanner=true&documentId=" + documentId );
            } else {
                getImagingLogin().setViewerWantsBanner( false );
                navigateToURL( "../Pages/Viewer.jspx?documentId=" + documentId );
            }
        }
    }

    public void launchDocumentInNativeViewer( String documentId){
        // If a viewer for the "default" folder is in update mode, the user is told and that
        // document's viewer window is reopened instead of the one requested.
        if( this.viewerIsUpdating("default")) {
            this.reportMessageInUI(getResourceStrings().
                                             getUserViewerString("UPDATE_PROBLEM_VIEWER_UPDATE"));
            // The id of the document being updated replaces the requested one.
            String did = getUpdatingDocumentIdFromViewer("default");
            // The id is escaped for a single-quoted JavaScript literal.
            String
                clientCode =
                "openChildWindow('../Pages/Viewer.jspx?documentId=" + escapeJavaScriptString(did) +"','viewerPopup');";
            executeClientScript(clientCode);                        
        }else{
            try {
                // The id may be a comma-separated list, and each id is queued for caching at
                // medium priority with version -1. For example "A,B" queues A and B before the
                // window opens.
                String[] docIds = documentId.split(",");     
                HttpServletRequest request =
                    (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();
                // The cache interface is tied to the current servlet request.
                CacheInterface cacheInterface = new CacheInterface(request);
                // Every id in the list is queued before the viewer window opens.
                for (String docId : docIds) {
                    cacheInterface.beginDocumentCaching(docId, -1L, 
                                                        ViewerCache.CachePriority.CACHE_PRIORITY_MED);
                }
            } catch (Exception e) {
                // Caching errors are logged and ignored, and the viewer still opens.
                ExceptionHandler.logAndIgnoreException(e);
            }
            // The whole comma list, escaped, is passed as a single documentId parameter.
            String
                clientCode =
                "openChildWindow('../Pages/Viewer.jspx?documentId=" + escapeJavaScriptString(documentId) + "','viewerPopup');";
            executeClientScript(clientCode);
        }
    }
    
    public void handleClientErrorMessage(ClientEvent clientEvent) {
        // The client event's type is used as the resource key for the message text.
        String key = clientEvent.getType();
        reportMessageInUI(getResourceStrings().getUserCommonString(key,null));
    }
    
    /**
     * Execute client script.
     * 
     * @param script the script
     */
    protected void executeClientScript( String script) {
        // All client scripts in this class go through the isolator.
        getAdfIsolator().executeClientScript(script);
    }
    
    /***************************************************************
     * * Imaging Viewer function handling * *******************************************
     */
    /**
     * Viewer launch which specifies the linkage from a search results page
     * through the supportingKey and the folder name.
     * 
     * @param documentId the document id
     * @param showHistory the show history
     * @param showProperties the show properties
     * @param showThumbnails the show thumbnails
     * @param showStickyNotes the show sticky notes
     * @param supportingKey the supporting key
     * @param folder the folder
     * @param showTabs the show tabs
     */
    public void viewImagingDocument(String documentId, Boolean showHistory,
                                    Boolean showProperties, Boolean showThumbnails,
                                    Boolean showStickyNotes, String supportingKey,
                                    String folder, Boolean showTabs) {
        // This overload hides the banner and shows the menu bar.
        this.viewImagingDocument(documentId, showHistory, showProperties, showThumbnails, showStickyNotes, 
                                 supportingKey, folder, showTabs, false, true);
    }
    
    /**
     * Viewer launch which specifies the linkage from a search results page
     * through the supportingKey and the folder name.
     * 
     * @param documentId the document id
     * @param showHistory the show history
     * @param showProperties the show properties
     * @param showThumbnails the show thumbnails
     * @param showStickyNotes the show sticky notes
     * @param supportingKey the supporting key
     * @param folder the folder
     * @param showTabs the show tabs
     * @param showBanner set to true to show the banner else false
     * @param showMenuBar set to true to show the menu bar else false
     */
    public void viewImagingDocument(String documentId, 
                                    Boolean showHistory, 
                                    Boolean showProperties,
                                    Boolean showThumbnails, 
                                    Boolean showStickyNotes, 
                                    String  supportingKey, 
                                    String  folder, 
                                    Boolean showTabs,
                                    Boolean showBanner,
                                    Boolean showMenuBar) {
        // Each of the four panels goes into exactly one list. For example history on, properties
        // off, thumbnails on and sticky notes off give
        // "showPanels=history,thumbnails&hidePanels=properties,stickynotes".
        String showList = "";
        String hideList = "";
        if(showHistory) {
            // A comma is added only before the second and later entries.
            if(showList.length() > 0)
                showList = showList + ",";
            showList = showList + "history";
        } else {
            if(hideList.length() > 0)
                hideList = hideList + ",";
            hideList = hideList + "history";            
        }
        if(showProperties) {
            if(showList.length() > 0)
                showList = showList + ",";
            showList = showList + "properties";
        } else {
            if(hideList.length() > 0)
                hideList = hideList + ",";
            hideList = hideList + "properties";            
        }
        if(showThumbnails) {
            if(showList.length() > 0)
                showList = showList + ",";
            showList = showList + "thumbnails";
        } else {
            if(hideList.length() > 0)
                hideList = hideList + ",";
            hideList = hideList + "thumbnails";            
        }
        if(showStickyNotes) {
            if(showList.length() > 0)
                showList = showList + ",";
            showList = showList + "stickynotes";
        } else {
            if(hideList.length() > 0)
                hideList = hideList + ",";
            hideList = hideList + "stickynotes";            
        }
        
        // At least one list is always non-empty, so the panel parameters are never empty.
        String showHideParams = "";
        if(showList.length() > 0)
            showHideParams = "showPanels=" + showList;
        // The hide list is joined with '&' only when a show list was already written.
        if(hideList.length() > 0) {
            if(showHideParams.length() > 0)
                showHideParams = showHideParams + "&";
            showHideParams = showHideParams + "hidePanels=" + hideList;
        }
 
        String finalURL = "";
        // The ADF path first loads the document's properties to find its version, so the viewer
        // parameters hold the matching dID.
        if(this.isViewerAdfByDefault()){
            
            Document document = null;
            Long version = null;
            try {
                // Version -1 with the PROPERTIES section goes through the object cache.
                document = getDocument(documentId, -1L, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
            } catch (ImagingException e) {                 
                e.printStackTrace();
            }
            // The version comes from the properties that were just fetched.
            version = (document != null) ? document.getProperties().getVersion() : null;
            // Looks up the dID for this version and stores it in the viewer parameters bean.
            refreshDocumentByVersion((document != null) ? document.getId() : documentId, version); 
            // The ADF URL carries the stripped name, the full id and the panel parameters.
            finalURL = "../Pages/ViewerAdf.jsf?DDocName=" + extractActualDocName(documentId) + "&docId=" + documentId + "&" + showHideParams;
        } else {
            // The native viewer takes only the id and the panel parameters.
            finalURL = "../Pages/Viewer.jspx?documentId=" + documentId + "&" + showHideParams;
        }
        
        // Optional parameters are added only when they are non-null and appear in this fixed
        // order.
        if (supportingKey != null){
            finalURL = finalURL + "&supportingKey=" + supportingKey;
        }
        if (folder != null) {
            finalURL = finalURL + "&folder=" + folder;
        }
        if (showTabs != null) {
            finalURL = finalURL + "&showTabs=" + showTabs;
        }
        if (showMenuBar != null) {
            finalURL = finalURL + "&showMenuBar=" + showMenuBar;
        }
        
        // sets the show banner parameter
        if( showBanner ) {
            // The banner flag goes into both the URL and the session; when false, only the session
            // is updated.
            finalURL = finalURL + "&showBanner=true";
            getImagingLogin().setViewerWantsBanner(true);
        }
        else {
            // An explicit false is saved so that an earlier banner request does not carry over.
            getImagingLogin().setViewerWantsBanner(false);
        }
        // fromUrlTools=true is always the last parameter.
        finalURL = finalURL + "&fromUrlTools=true";
        navigateToURL(finalURL);
    }
    
    /** This method opens the document upload page for the given application with
     * the given field values.
     * @param appId The application to upload into.
     * @param fields The field values to pre-populate.
     * @param showPrePopulatedFields Whether fields that already have values are shown.
     * @throws ImagingUIException
     */
    public void displayImagingUpload( NameId appId, Map<String, Document.FieldValue> fields,
                                     Boolean showPrePopulatedFields
    ) throws ImagingUIException{
        // The upload parameters bean is filled before the redirect so that the upload page finds
        // them.
        this.getAdfManagedBean("UploadDocumentUrlParameters",
                               UploadDocumentUrlParameters.class).setParameters(appId, fields,showPrePopulatedFields);
        // A relative redirect to the upload page, with the URL-tools flag set.
        navigateToURL("DocumentEdit.jspx?fromUrlTools=true");
    }
    
    /** This launches to display the imaging upload tool to a user using 
     * the provided parameters.
     * @param parameters The tool parameters naming the application and field values.
     * @throws ImagingUIException
     */
    public void displayImagingUpload( ToolParameters parameters)
        throws ImagingUIException{    
        // The NameId is filled by id or by name, whichever the parameters give.
        NameId appId = new NameId();        
        Boolean showPrePopulatedFlds = false;
        
        try{                        
            // ShowFieldsWithValues defaults to false.
            showPrePopulatedFlds = 
                parameters.getBooleanValue("ShowFieldsWithValues",false);                        
            String appParamId = parameters.getValue("AppId");
            
            // AppId takes priority. AppName is required only when AppId is missing, so if both are
            // missing getRequiredValue throws and the error page is shown.
            if( appParamId == null ){
                appId.setName(parameters.getRequiredValue("AppName"));
            }else{
                // A non-numeric AppId throws NumberFormatException, which becomes a parameter
                // error; "12" becomes id 12.
                long searchIdL = Long.parseLong(appParamId);
                appId.setId(searchIdL);
            }
        }
        catch(Exception ex){
            // The error page is shown and the method returns; nothing is thrown to the caller.
            showMessagePageError("Parameter Error: " + ex.getMessage());
            ExceptionHandler.logAndIgnoreException(ex);
            return;
        }
        Application theApp = null;
        try{
            // The application is resolved by whichever half of the NameId was set.
            theApp =
                    this.getDocumentService().getTargetApplication(appId);
            // A null application means nothing happens: no page and no message.
            if( theApp != null ){
                // The missing half of the NameId is filled in from the application, with an id of
                // 0 treated as not set.
                if( appId.getName() == null ){
                    appId.setName( theApp.getName() );
                }else { if( appId.getId() == 0L ){
                        appId.setId( theApp.getId() );
                    }
                }
                // Document fields are generated against the resolved application before the upload
                // page opens.
                this.displayImagingUpload( appId, 
                                           parameters.generateDocumentFields( theApp ), 
                                           showPrePopulatedFlds);
            }
        }catch( Exception e ){
            // Any failure shows a formatted message that includes the NameId text, together with
            // the exception.
            ExceptionHandler.logAndIgnoreException(e);
            String msg = 
                MessageFormat.format(getResourceStrings().getUserDocumentString("UNABLE_TO_DISPLAY_UPLOAD_PAGE_FOR_APP"),
                                     appId.toString());
                showMessagePageError(msg,e);
            return;
        }
    }

    /**
     * Execute imaging search.
     * 
     * @param parameters the parameters
     * @param lockFormClosed the lock form closed
     * @param showBannerOnViewer Whether the banner is to be shown in the case of single doc execution
     * @throws ImagingUIException the imaging ui exception
     */
    public void executeImagingSearch(ToolParameters parameters, Boolean lockFormClosed, Boolean showBannerOnViewer) 
        throws ImagingUIException {
        // The search is identified by id or by name in the same way as the application in
        // displayImagingUpload.
        NameId searchId = new NameId();
        
        try{
            String searchParamId = parameters.getValue("SearchId"); 
            
            // SearchId wins; SearchName is required only when SearchId is missing, and a
            // non-numeric id becomes a parameter error.
            if( searchParamId == null ){
                searchId.setName(parameters.getRequiredValue("SearchName"));
            }else{
                long searchIdL = Long.parseLong(searchParamId);
                searchId.setId(searchIdL);
            }
        }
        catch(Exception ex)
        {
            // Parameter errors show the message page and return without throwing.
            showMessagePageError("Parameter Error: " + ex.getMessage());
            ExceptionHandler.logAndIgnoreException(ex);
            return;
        }

        // Only a non-null parameter set from the search service counts as found.
        Boolean searchFound = false;
        SearchParameters params = null;
        try{
            // A lookup exception and a null result both end as not found.
            params =
                    this.getSearchService().getSearchParameters(searchId);
            // The name is filled in from the parameters when the search was given only by id.
            if( params != null ){
                if( searchId.getName() == null ){
                    searchId.setName( params.getName() );
                }
                searchFound = true;
            }
            
        }catch( Exception e ){
            // Lookup errors are logged and the search is treated as not found.
            ExceptionHandler.logAndIgnoreException(e);
            searchFound = false;
        }
        // Only a found search is run; otherwise an exception is thrown below.
        if( searchFound ){
            // ClearSearches=true empties the results cache before the new search runs.
            if( parameters.getBooleanValue("ClearSearches",false)){
                SearchResultsCache
                    searchCacheBean = 
                    getAdfManagedBean("searchResultsCache", SearchResultsCache.class);
                searchCacheBean.removeAll();
            }
            // Tool parameters are turned into search arguments against the saved search's own
            // parameters.
            this.executeImagingSearch(searchId,
                                      parameters.generateSearchParameters(params),
                                      lockFormClosed,
                                      showBannerOnViewer);
            return;
        }
        
        // The message uses the eagerly built resStrings field and names the NameId that was
        // searched for.
        String msg = 
            MessageFormat.format(resStrings.getUserSearchString("SEARCH_FORM_SEARCH_NOT_FOUND"),
                                 searchId);
        throw new ImagingUIException(msg);
    }

    
    /** This version of executeImagingSearch takes a search name and a list of search arguments.
     * @param searchName The name of the search to execute.
     * @param searchParameters A list of search parameters
     * @throws ImagingUIException
     */
    public void executeImagingSearch( String searchName,
                                      List<SearchArgument> searchParameters ) 
        throws ImagingUIException{
        // The overloads run name or id, then NameId, then lockFormClosed false, then banner false.
        this.executeImagingSearch(new NameId(searchName),searchParameters );
    }

    /** This version of executeImagingSearch takes a search Id and a list of
     * argument
     * @param searchId The Identifier of the search to execute.
     * @param searchParameters A list of search arguments.
     */
    public void executeImagingSearch(long searchId,
                                     List<SearchArgument> searchParameters) 
        throws ImagingUIException{
        this.executeImagingSearch(new NameId( searchId), searchParameters);
    }
    
    /**
     * Execute imaging search.
     * 
     * @param searchNameId the search name id
     * @param searchArguments the search arguments
     * @throws ImagingUIException the imaging ui exception
     */
     public void executeImagingSearch(NameId searchNameId,
                                      List<SearchArgument> searchArguments)
         throws ImagingUIException{
      // Defaults lockFormClosed to false.
      this.executeImagingSearch(searchNameId, searchArguments, false);  
     }
     
     /** Executes the search without showing a banner on the viewer.
      * @param searchNameId The search name which has an id and name where at least one
      * of these fields is specified.
      * @param searchArguments A list of arguments if needed for the search.
      * @param lockFormClosed Whether the search form is locked closed.
     * @throws ImagingUIException
     */

    public void executeImagingSearch(NameId searchNameId,
                                      List<SearchArgument> searchArguments,
                                      Boolean lockFormClosed)
         throws ImagingUIException{
      // Defaults to no banner in the viewer.
      this.executeImagingSearch(searchNameId, searchArguments, lockFormClosed, false);  
     }

    /**
     * Execute imaging search.
     * 
     * @param searchNameId the search name id
     * @param searchArguments the search arguments
     * @param lockFormClosed the lock form closed
     * @param showBannerOnViewer A boolean value which indicates the desire of search mechanism to show a banner in the viewer
     * @throws ImagingUIException the imaging ui exception
     */
    public void executeImagingSearch(NameId searchNameId,
                                     List<SearchArgument> searchArguments,
                                     Boolean lockFormClosed, Boolean showBannerOnViewer) 
        throws ImagingUIException{
        // Every step below runs inside one try, so any failure is wrapped in an
        // ImagingUIException.
        LogPoint lp =
            logger.logEnteringMethod("executeImagingSearch");
        try{
            // This object carries the name id, lock flag, parsed arguments, results and single-hit
            // choice into the results cache.
            SearchExecutionParameters params = new SearchExecutionParameters();
            params.setNameId(searchNameId);
            // A null lock flag leaves the default of SearchExecutionParameters in place.
            if( lockFormClosed != null ){
                params.setLockFormClosed(lockFormClosed);
            }
            // The arguments are parsed into the parameters object; the raw list is still what the
            // service receives.
            params.parseSearchArguments( searchArguments);
            // The single-hit preference comes from the app-scoped preference bean.
            params.setNavigateToViewerOnSingleResult(this.getPreferenceImplementor(SingleHitLaunchViewer.class).getValue());
            LogPoint
                lpd = logger.logEnteringDependency("executeSearch", SearchService.class);
            // Runs the saved search directly with the caller's arguments.
            Search.ResultSet
                resultsSet =
                this.getSearchService().executeSavedSearch(params.getNameId(),
                                                           searchArguments);
            logger.logExitingDependency( lpd);
            // Exactly one result with the preference on opens the viewer; zero or several results,
            // or the preference off, go to the results page.
            if( (resultsSet.getResults().size() == 1) &&
                (params.isNavigateToViewerOnSingleResult()) ){
                logger.finest(lp,"Single row found - loading viewer.");
                this.viewImagingDocument(resultsSet.getResults().get(0).getDocumentId(), showBannerOnViewer);
            }else{
                logger.finest(lp,"Multiple rows found - loading search results.");
                // The results are attached, cached and selected, so the search form flow shows
                // this search as current.
                params.setResultsSet(resultsSet);
                SearchResultsCache
                    searchCacheBean =
                    getAdfManagedBean("searchResultsCache", SearchResultsCache.class);
                // The cache keeps earlier searches; only a ClearSearches request empties it first.
                searchCacheBean.addCachedItem(params);
                searchCacheBean.setSelectedItem(params);
                // The search form flow must be active before the common page is loaded.
                setNewActiveTaskflow( ImagingADFBean.TASKFLOW_SEARCH_FORM );
                // Redirects to "Welcome.jspx?fromUrlTools=true" through the one-argument redirect.
                navigateToURL( ImagingADFBean.COMMON_CONTENT_PAGE + "?fromUrlTools=true" );
            }
        }catch(Exception ex) {
            // Any error, including one from opening the viewer, is logged and rethrown wrapped.
            String msg =
                "Error in executeImagingSearch -- " + ex.getMessage();
            logger.finest(msg);
            // The wrapper keeps the original message and cause.
            throw new ImagingUIException(ex.getMessage(), ex);
        }
        finally{
        logger.exiting( lp);
        }
    }

    /***************************************************************
     * * Control Flow * *******************************************
     */
    /**
     * Modify layout.
     * 
     * @param newLayout the new layout
     */
    public void modifyLayout(LayoutDescriptor newLayout) {
        // Each layout attribute is applied only when its use flag is set, and the others are left
        // as they were; banner settings go to the session and tree settings to the navigation tree
        // bean.
        if( newLayout.getUseShowBanner() ){
            getImagingLogin().setShowBanner(newLayout.getShowBanner());
        }
        // Tree visibility and locking go to the navigation tree bean, not to the session.
        if( newLayout.getUseShowNavigationTree() ){
            getImagingNavigationTree().setShowNavigationTree(newLayout.getShowNavigationTree());
        }
        if( newLayout.getUseLockBanner() ){
            getImagingLogin().setLockBanner(newLayout.getLockBanner());
        }
        if( newLayout.getUseLockNavigationTree() ){
            getImagingNavigationTree().setLockNavigationTree(newLayout.getLockNavigationTree());
        }

    }
    /****************************************************
     * * SystemSecurity * *******************************************
     */
    /**
     * Gets the system security.
     * 
     * @return the system security
     */

    protected oracle.imaging.ui.backing.SystemSecurity getSystemSecurity() {
        // The isolator supplies the UI's own SystemSecurity bean, not the imaging library type of
        // the same name.
        return this.getAdfIsolator().getSystemSecurity();
    }

    /**
     * Launch dialog.
     * 
     * @param target the target
     * @param dialogContentsUrl the dialog contents url
     * @param parameters the parameters
     * @param properties the properties
     */
    public void launchDialog(UIComponent target, String dialogContentsUrl,
                             Map parameters, Map properties) {
        // Dialog launching is delegated entirely to the isolator.
        getAdfIsolator().launchDialog(target, dialogContentsUrl, parameters, properties);
    }

    
    /** This is the resource strings message repository.
     */
    private ResourceStrings resStrings = new ResourceStrings();

    /**
     * Adds the rebuild index warning.
     * 
     * @param connectionName the connection name
     */
    protected void addRebuildIndexWarning(String connectionName) {
        // The resource keys are used exactly as spelled; the detail text is formatted with the
        // connection name.
        String title =
            resStrings.getApplicationString("WARMING_REBUILD_INDEX_TITLE");
        String detail =
            resStrings.getApplicationString("WARMING_REBUILD_INDEX_DETAIL",
                                            new Object[] { connectionName });
        // Adds a warning with a title and a detail to the Faces context.
        ErrorUtils.addWarningToFacesContext(title, detail);
    }

    /************************************************************************************
     ** * Validation Utilities * *****************************************
     */

    /**
     * This validates a number field value.
     * 
     * @param valueToTest the value to test
     * @throws ValidatorException If the value specified is not in range a validator exception is thrown.
     */
    public void validateFieldNumberValue(Long valueToTest) throws ValidatorException {
        // The allowed range is the 32-bit int range, -2147483648 to 2147483647 inclusive, so
        // 2147483648L fails.
        Long rangeMax = Long.valueOf(Integer.toString(Integer.MAX_VALUE));
        Long rangeMin = Long.valueOf(Integer.toString(Integer.MIN_VALUE));

        // A null value fails with the same range message as a value out of range.
        if (valueToTest != null) {
            if (valueToTest >= rangeMin && valueToTest <= rangeMax)
                return;

            String errorMsg = createNumberRangeErrorMessage(rangeMin, rangeMax);
            throw
                new ValidatorException(new FacesMessage(resStrings.getApplicationString("INVALID_FIELD_VALUE"),
                                                        errorMsg));
        } else {
            // Null input reports the same bounds, so the user sees the allowed range either way.
            String errorMsg = createNumberRangeErrorMessage(rangeMin, rangeMax);
            throw
                new ValidatorException(new FacesMessage(resStrings.getApplicationString("INVALID_FIELD_VALUE"),
                                                        errorMsg));
        }
    }

    /**
     * This validates a decimal field value that has a specific scale.
     * 
     * @param valueToTest The value in question.
     * @param scale The scale of the value of valueToTest
     * @throws ValidatorException If validation fails.
     */
    public void validateFieldDecimalValue(int scale, BigDecimal valueToTest) throws ValidatorException {
        // The precision is fixed at 15 digits split between integer and fraction; for example
        // scale 2 gives power 13 and bounds of about plus or minus 10^13.
        int power = DECIMAL_PRECISION - scale;
        // The bounds are computed as doubles and converted to BigDecimal through their string
        // form.
        Double rangeMax = new Double(Math.pow(10.0,power));
        Double rangeMin = new Double((-1.0) * Math.pow(10.0,power));

        // Parsing "1.0E13" and setting scale 2 gives 10000000000000.00, and the minimum is its
        // negative.
        BigDecimal maxRange = new BigDecimal(rangeMax.toString()).setScale(scale);
        BigDecimal minRange = new BigDecimal(rangeMin.toString()).setScale(scale);

        // Null input falls to the error branch with the same bounds.
        if (valueToTest != null) {
            int compareMin = valueToTest.compareTo(minRange);
            int compareMax = valueToTest.compareTo(maxRange);

            // Both comparisons are strict, so the bounds themselves fail; at scale 2,
            // 9999999999999.99 passes and 10000000000000.00 fails.
            if (compareMin > 0 && compareMax < 0)
                return;
            String errorMsg = createDecimalRangeErrorMessage(minRange, maxRange, scale);
            throw
                new ValidatorException(new FacesMessage(resStrings.getApplicationString("INVALID_FIELD_VALUE"),
                                                        errorMsg));
        } else {
            // Null input uses the same decimal range message.
            String errorMsg = createDecimalRangeErrorMessage(minRange, maxRange, scale);
            throw
                new ValidatorException(new FacesMessage(resStrings.getApplicationString("INVALID_FIELD_VALUE"),
                                                        errorMsg));
        }
    }

    /**
     * Creates the decimal range error message.
     * 
     * @param minimum the minimum
     * @param maximum the maximum
     * @param scale the scale
     * @return the string
     */
    private String
        createDecimalRangeErrorMessage(BigDecimal minimum, BigDecimal maximum,
                                       int scale) {
        // The bounds are formatted for the user's locale at the field's scale before being placed
        // into the message.
        String minText =
            NlsHelpers.convertDecimalToString(getUserLocale(), minimum, scale);
        String maxText =
            NlsHelpers.convertDecimalToString(getUserLocale(), maximum, scale);
        return resStrings.getApplicationString("DECIMAL_OUT_OF_RANGE",
                                               new Object[] { minText,
                                                              maxText });
    }

    /**
     * Creates the number range error message.
     * 
     * @param minimum the minimum
     * @param maximum the maximum
     * @return the string
     */
    private String
        createNumberRangeErrorMessage(Long minimum, Long maximum) {
        // Formatted for the user's locale and placed into NUMBER_OUT_OF_RANGE.
        String minText =
            NlsHelpers.convertLongToString(getUserLocale(), minimum);
        String maxText =
            NlsHelpers.convertLongToString(getUserLocale(), maximum);
        return resStrings.getApplicationString("NUMBER_OUT_OF_RANGE",
                                               new Object[] { minText,
                                                              maxText });
    }

    /**
     * Adds as partial target every component in the tree whose partialTriggers
     * list contains the given trigger id.
     * 
     * @param component the component
     * @param pprTrigger the ppr trigger
     */
    public void announcePPRToListeners(UIComponent component, String pprTrigger) {
        // Uses reflection because not every component type has getPartialTriggers; the first
        // public method with that name is used.
        Method getPartialTriggers = null;
        // getMethods returns public methods only, inherited ones included.
        Method[] methods = ((Object)component).getClass().getMethods();
        for (Method method : methods) {
            if ("getPartialTriggers".equals(method.getName())) {
                getPartialTriggers = method;
                break;
            }
        }
        // Components without the method are not checked, but their children are still visited.
        if (null != getPartialTriggers) {
            try {
                // Called with no arguments; a null array means the component declares no triggers.
                String[] triggers = (String[])getPartialTriggers.invoke(component);
                if (null != triggers) {
                    for (String trigger : triggers) {
                        // A substring match: a trigger "form:btnSave" contains "btnSave", so it
                        // counts as a listener.
                        if (trigger.contains(pprTrigger) ) {
                            AdfFacesContext.getCurrentInstance().addPartialTarget(component);
                            break;
                        }
                    }
                }
            }
            catch (IllegalAccessException ignore) {
                ExceptionHandler.logAndIgnoreException(ignore);
            }
            catch (InvocationTargetException ignore) {
                ExceptionHandler.logAndIgnoreException(ignore);
            }
        }
        // Recurses into all facets and children whether or not this component matched, covering
        // the whole subtree depth-first.
        Iterator<UIComponent> iterFC = component.getFacetsAndChildren();
        while (iterFC.hasNext()) {
            UIComponent child = iterFC.next();
            announcePPRToListeners(child, pprTrigger);
        }
    }
    
    public List<SelectItem> getSearchOperatorSelectItemList(List<Search.Operator> list){
        // The order of the input list is kept; each item's value is the operator itself.
        List<SelectItem> selectItems = new ArrayList<SelectItem>();
        ResourceStrings resourceStrings = getResourceStrings();
        
        for (Search.Operator nextItem : list){
            // Labels come from the admin operator wording in the resource strings.
            selectItems.add(new SelectItem(nextItem, SearchOperatorStrings.getAdminOperatorTextValue(nextItem, resourceStrings)));   
        }
        return selectItems;
    }
	
    public String exceptionHandler() {
        // The exception comes from the current ADF controller viewport.
        ControllerContext cctx = ControllerContext.getInstance();       
        // Can be null when the viewport holds no exception, which leads to ErrorPage.
        Exception exception = cctx.getCurrentViewPort().getExceptionData();
        String message = null;
        if (exception != null)
            message = exception.getMessage();              
        // Upper-casing with Locale.ENGLISH keeps the match unaffected by locale case rules. A
        // message containing ADFC-080 in any case gives SavePointErrors, and everything else gives
        // ErrorPage.
        if ((message != null) && (message.toUpperCase(Locale.ENGLISH).indexOf("ADFC-080") > -1)) {
            return "SavePointErrors";
        }
        return "ErrorPage";
    }
	
    public boolean isSavePointError() {
        return false;
    }

    public void prepError() {
        
    }

    // ---------------------- Logging Support Methods -------------------------------------
    /**
     * Sets the logger.
     * 
     * Allows the logger to be replaced.
     */
    public void setLogger(IpmLogger logger) {
        // Every method reads the logger field, so the replacement takes effect at once.
        this.logger = logger;
    }

    public IpmLogger getLogger() {
        return logger;
    }
    
    /**
     * Gets the sorted pick list.
     * 
     * @param original the original
     * @return the sorted pick list
     */
    public PickList getSortedPickList(PickList original){
        // Null, empty and single-item lists are returned unchanged as the same instance.
        if( original == null || original.isEmpty() ||
            original.size() < 2 ){
            return original;
        }
        FieldType t = original.get(0).getType();
        // Items are copied into an array and sorted there, and a new PickList is built, so the
        // original list is not reordered.
        TypedValue[] values = new TypedValue[original.size()];
        values = original.toArray(values);
        values = this.getSortedPickList(values);
        // The new list holds the items in sorted order.
        PickList sortedPL = new PickList();
        for( TypedValue value: values ){
            sortedPL.add(value);
        }
        return sortedPL;
    }
    
    /**
     * Gets the sorted pick list.
     * 
     * @param values the values
     * @return the sorted pick list
     */
    public TypedValue[] getSortedPickList( TypedValue[] values ){
        // A null array or one with fewer than two items is returned as given.
        if( values == null || values.length < 2 ){
            return values;
        }
        // The type of the first item decides how the whole array is sorted.
        FieldType pickListType = values[0].getType();
        List<TypedValue> sorted;
        int index;
        switch( pickListType) {
            case TEXT:
                // Text is sorted with a collator for the user's locale instead of by raw char
                // codes.
                Collator collator = Collator.getInstance(getUserLocale());
                // TERTIARY strength makes case and accent differences affect the order, so "a" and
                // "A" are not equal.
                collator.setStrength(Collator.TERTIARY);
                // Full decomposition makes precomposed and combining-accent forms of the same
                // character compare as equal.
                collator.setDecomposition(Collator.FULL_DECOMPOSITION);
                String[] stringVals = new String[values.length];
                for( index = 0; index<values.length; index++ ){
                    stringVals[index] =  values[index].getStringValue();
                }
                // Only the strings are sorted; the original TypedValue objects are not reordered.
                Arrays.sort(stringVals, collator);
                sorted = new ArrayList<TypedValue>();
                for( index = 0; index<values.length; index++ ){
                    // The result is made of new TEXT values built from the sorted strings, not of
                    // the original objects.
                    TypedValue item = new TypedValue(FieldType.TEXT,stringVals[index]);
                    sorted.add(item);
                }
                TypedValue[] sortedVals = new TypedValue[sorted.size()];
                sortedVals = sorted.toArray(sortedVals);
                return sortedVals;
            default:
                // Non-text types use TypedValue's natural ordering and are sorted in place in the
                // array passed in, which is also returned.
                Arrays.sort(values);
                return values;
        }
    }
    
    /**
     * Checks if is read only.
     * 
     * @return the boolean
     */
    public boolean isReadOnly(){
        return false;
    }

    
    public void launchViewOfImagingDocument( String documentId){  
        // Bridge method so that if/else code is not needed in all binding calls
        
        ViewerParameterGrabber viewerParameters = getAdfManagedBean("ViewerParameters", ViewerParameterGrabber.class);

        // The ADF viewer branch loads properties, decides inline versus popup, and opens a popup
        // window.
        if( this.isViewerAdfByDefault() ) {
            LogPoint lp = this.logger.logEnteringMethod("launchViewOfImagingDocument");           
            // The viewer parameters bean is filled before the window opens so the page can read
            // the id and refresh flag.
            viewerParameters.setRefreshViewer(true);
            viewerParameters.setCurDocId(documentId);
            Document document = null;
            String currFileMimeType = "";
            Long version = null; 
            try {
                // Version -1 with PROPERTIES goes through the object cache; only the MIME type and
                // the version are used.
                document = getDocument(documentId, -1L, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
                if (document != null)
                    currFileMimeType = document.getProperties().getMimeType();
            } catch (ImagingException e) {
                this.logger.logException(lp, e);
            }
            // The configured list is read on each call; an empty string is used if the
            // configuration fails.
            String autoLaunchFileExtensions = this.getViewerAutoLaunchFileExtensions();
            // Matching is a case-insensitive substring test on the MIME type; for example the list
            // "application/pdf,image/tiff" contains "image/tiff".
            boolean isViewerAutoLaunchFileExtension = autoLaunchFileExtensions.toLowerCase().contains(currFileMimeType.toLowerCase());
            viewerParameters.setViewerDocumentName(extractActualDocName(documentId));
            // The version is used to look up the dID stored for the viewer.
            version = (document != null) ? document.getProperties().getVersion() : null;
            refreshDocumentByVersion((document != null) ? document.getId() : documentId, version); 
            // The all-extensions setting overrides the per-type list: the document always goes
            // into the inline frame.
            if(this.isViewerAutoLaunchAllExtensions()) {
                viewerParameters.setLaunchInInlineFrame(true);
            } else {
                if(isViewerAutoLaunchFileExtension) {
                    viewerParameters.setLaunchInInlineFrame(true);   
                } else {
                    viewerParameters.setLaunchInInlineFrame(false);
                }
            }            
            launchDocumentInAdfViewer(documentId);       
        } else {
            // In the native branch, opening the same document again (ids compared
            // case-insensitively) flips the refresh flag so the viewer sees a change; for example
            // true becomes false, then true again.
            if( (viewerParameters.getViewerDocumentId() != null) &&
                (documentId != null) && viewerParameters.getViewerDocumentId().equalsIgnoreCase(documentId)) {
                
                // A flag that was never set becomes true.
                if( viewerParameters.getRefreshViewer() == null) {
                    viewerParameters.setRefreshViewer(true); 
                } else {
                    viewerParameters.setRefreshViewer(!viewerParameters.getRefreshViewer()); 
                }
            } 
            // The native launch also handles the update-in-progress check and the caching.
            launchDocumentInNativeViewer(documentId);
        }        
    } 
    
    public void launchDocumentInAdfViewer( String documentId){             
        // The connection context is set up before the window opens; if this fails, it is logged
        // and the window still opens.
        initializeIpmContext(documentId);
        
        // The stripped name is sent to the viewer page as DDocName.
        String ucmDDocName = extractActualDocName(documentId);
        
        
        try {
            // The id and name are escaped for a single-quoted JavaScript literal; the splitter
            // settings are fixed values.
            String
             clientCode = "openChildWindow('../Pages/ViewerAdf.jsf?docId=" + escapeJavaScriptString(documentId) + "&DDocName=" + escapeJavaScriptString(ucmDDocName) + "&horizontalSplitterCollapsed=true&horizontalSplitterPosition=150','viewerPopup');";              
            executeClientScript(clientCode);
        } catch (Exception e) {
            // Script failures are logged and not rethrown.
            ExceptionHandler.logException(e);
        }        
    }
    
    public void initializeIpmContext(String documentId){ 
        Map<String, Object> connInfo = null;
        Document.SectionSet sectionSet = Document.SectionSet.all();
        LocalDocumentService lds = null;
        try{
            // Uses the cached document service, which requires a services factory in the session.
            lds = getDocumentService();           
            // Connection details are fetched for all sections and handed to WccContext; any
            // failure is logged and ignored.
            connInfo = lds.fetchDocumentConnectionDetails(documentId, sectionSet);
            WccContext.initializeIpmContext(connInfo);
        } catch(Exception e){
            ExceptionHandler.logException(e);
        }        
    }
    
    public String extractActualDocName( String ipmDocName ){
        // Null and empty names are returned unchanged.
        if( (ipmDocName != null) && !ipmDocName.isEmpty() )
        {
          // Only the first '.' counts; "a.b.c" gives "b.c".
          int idx =ipmDocName.indexOf('.');
          if( idx > -1){
            // "12.DOC1" gives "DOC1"; a name without a dot is returned unchanged.
            return ipmDocName.substring(idx + 1);
          }
        }
   
        return ipmDocName;
    }
    
    protected String getViewerAutoLaunchFileExtensions() {
        LogPoint lp = this.logger.logEnteringMethod("getViewerAutoLaunchFileExtensions");        
        // A new config object is read on every call; nothing is cached.
        IpmSystemConfig config = new IpmSystemConfig();
        String viewerAutoLaunchFileExtension = "";
        try {
            // Stays "" if the configuration throws.
            viewerAutoLaunchFileExtension = config.getViewerAutoLaunchFileExtensions();
        } catch (ImagingException e) {
            this.logger.logException(lp, e);
        }
        return viewerAutoLaunchFileExtension;
    }
    
    protected Boolean isViewerAutoLaunchAllExtensions() {
        LogPoint lp = this.logger.logEnteringMethod("isViewerAutoLaunchAllExtensions");        
        IpmSystemConfig config = new IpmSystemConfig();
        // Defaults to true, so a configuration failure auto-launches every type inline.
        Boolean viewerAutoLaunchAllExtension = true;
        try {
            viewerAutoLaunchAllExtension = config.getViewerAutoLaunchAllExtensions();
        } catch (ImagingException e) {
            this.logger.logException(lp, e);
        }
        return viewerAutoLaunchAllExtension;
    }
    
    protected Boolean isViewerAdfByDefault() {
        LogPoint lp = this.logger.logEnteringMethod("isViewerAdfByDefault");        
        IpmSystemConfig config = new IpmSystemConfig();
        // Defaults to true, so a configuration failure picks the ADF viewer.
        Boolean defaultAdfViewer = true;
        try {
            defaultAdfViewer = config.getViewerAdfByDefault();
        } catch (ImagingException e) {
            this.logger.logException(lp, e);
        }
        return defaultAdfViewer;
    }
    
    protected void refreshDocumentByVersion(String documentId, Long version) { 
        String dID = null;
        LocalDocumentService lds = null;
         try{
             // The dID is looked up only when both the id and the version are present; otherwise
             // null is stored, clearing any earlier dID.
             if( (documentId != null) && (version != null) ) {
                 lds = getDocumentService();           
                 dID = lds.getDocumentDidByVersion(documentId, version);    
             }
             // The dID is stored in the viewer parameters bean even when it is null.
             ViewerParameterGrabber viewerParameters = getAdfManagedBean("ViewerParameters",ViewerParameterGrabber.class);       
             viewerParameters.setCurDocDid(dID);
        } catch(Exception e){
             ExceptionHandler.logException(e);
        }        
    } 
    
    public boolean isAutoCollapseAccordianPanels()
    {
       // Recomputed from the configuration on every call, overwriting the field.
       LogPoint lp = this.logger.logEnteringMethod("getAutoCollapseAccordianPanels");        
        IpmSystemConfig config = new IpmSystemConfig();
        // Reset to true before the read, so a configuration failure gives true.
        autoCollapseAccordianPanels = true;
        try {
            autoCollapseAccordianPanels = config.getAutoCollapseAccordianPanels();
        } catch (ImagingException e) {
            this.logger.logException(lp, e);
        }
        return autoCollapseAccordianPanels;
    }

    public void setAutoCollapseAccordianPanels(boolean autoCollapseAccordianPanels)
    {
        // The stored value lasts only until the next getter call, which reloads it from the
        // configuration.
        this.autoCollapseAccordianPanels = autoCollapseAccordianPanels;
    }
    
    protected boolean isDocumentRedacted(String documentId) {
        LogPoint lp = this.logger.logEnteringMethod("isDocumentRedacted");   
        Document document=null;
        boolean isRedacted = false;
        try{
            IpmSystemConfig config = new IpmSystemConfig();
            // The document is fetched only when the configuration flag is on; otherwise the result
            // is false with no service call.
            boolean disableOriginalInViewerForRedactedDocuments = false;
            disableOriginalInViewerForRedactedDocuments = config.getDisableOriginalInViewerForRedactedDocuments();
            // A missing or null document also yields false, and configuration or fetch errors are
            // logged and give false.
            if (disableOriginalInViewerForRedactedDocuments) {
                document = getDocument(documentId, -1L, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
                if (document != null) {
                    isRedacted = document.getProperties().isRedacted();
                }
            }
         } catch (ImagingException e) {
            this.logger.logException(lp, e);
        }
        return isRedacted;
    }    
}
