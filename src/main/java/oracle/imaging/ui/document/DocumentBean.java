/*
 * Backs the document pages of an ADF/JSF imaging UI, driving create, view, update, copy and move
 * of one document at a time. An application is chosen from the select list, from URL tool
 * parameters, or from the loaded document's properties. loadApplication fetches it, and
 * initializeApplicationAndFields builds the pick lists and format hints. buildFieldValuesMap then
 * fills fieldValuesMap with DocumentFieldValue wrappers keyed by field definition id, which the
 * page edits. The button actions turn that map back into an ordered list with
 * convertFieldValuesMapToList and pass it to the document service. selectedMode decides what
 * renders and which action runs, while originalUseCase remembers the first mode set so that reset
 * and cancel can return to it.
 */
package oracle.imaging.ui.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import javax.activation.DataHandler;
import javax.faces.component.EditableValueHolder;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.visit.VisitCallback;
import javax.faces.component.visit.VisitContext;
import javax.faces.component.visit.VisitResult;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.view.rich.component.rich.input.RichInputFile;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.layout.RichPanelFormLayout;
import oracle.adf.view.rich.component.rich.nav.RichCommandLink;
import oracle.adf.view.rich.component.rich.nav.RichGoLink;
import oracle.adf.view.rich.component.rich.output.RichMessage;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.InputStreamDataSource;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.PickList;
import oracle.imaging.TypedValue;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.session.SessionContext;
import oracle.imaging.ui.backing.viewer.ImagingDocument;
import oracle.imaging.ui.common.NlsHelpers;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.ImagingUIConstants;
import oracle.imaging.ui.model.cache.ListCreateDocumentApplicationsCache;
import oracle.imaging.ui.model.menu.AccessibilityTestObject;
import oracle.imaging.ui.model.menu.DialogInitializer;
import oracle.imaging.ui.resources.ResourceStrings;

import org.apache.myfaces.trinidad.component.UIXComponent;
import org.apache.myfaces.trinidad.component.UIXEditableValue;
import org.apache.myfaces.trinidad.context.RequestContext;
import org.apache.myfaces.trinidad.model.UploadedFile;

/**
 * Java Class to back the JSPX page for document operations: create, view, copy,
 * move, update, and open viewer.
 *
 */
public class DocumentBean extends DocumentADFBean implements DialogInitializer, AccessibilityTestObject, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fallback returned by isSupportingContentFieldVisible when the system config gives null or
     * throws.
     */
    private static Boolean DEFAULT_VALUE = Boolean.FALSE;

    /**
     * Session attribute key under which createViewerDocument stores the StagedDocumentMetadata
     * before asking the viewer applet to upload content.
     */
    public static final String STAGEDDOCUMENTMETADATA_KEY = "ORACLE_IPM_STAGEDDOCUMENTMETADATA_KEY";

    /**
     * Snapshot of the URL tool parameters taken by checkForUrlToolInitialization. It is cleared by
     * getIsUrlCall and performResetNavigation, and getHiddenFieldsMap builds from it.
     */
    private UploadDocumentUrlParameters toolParameters;

    /**
     * Built lazily from toolParameters; setting it to null makes the next getHiddenFieldsMap call
     * rebuild it from the current parameters.
     */
    private HiddenFieldsMap hiddenFieldsMap;

    /**
     * Text key typed for supporting content. createDocument refuses to create when a supporting
     * file is chosen and this is null or blank.
     */
    private String supporting_content_key;

    /**
     * Recomputed from isViewerAdfByDefault on every isAdfViewer call, so its stored value only
     * reflects the latest check.
     */
    private boolean adfViewer = false;

    /**
     * Receiver of completedUpdate and cancelSelected callbacks; initializeDialogContent drops it.
     */
    private DocumentBeanConsumer documentBeanConsumer;

    /**
     * Binds the input component whose submitted value resetSupportContentValue clears; the typed
     * key itself is kept in the string field supporting_content_key.
     */
    public void setSupport_content_key(RichInputText support_content_key) {
        this.support_content_key = support_content_key;
    }

    public RichInputText getSupport_content_key() {
        return support_content_key;
    }

    /**
     * Carries the application and field values for a document whose content is uploaded later by
     * the viewer applet. It is an inner (non-static) class, so each instance also holds a
     * reference to this bean.
     */
    public class StagedDocumentMetadata {
        NameId applicationId;
        List<Document.FieldValue> fieldValues;

        public StagedDocumentMetadata(NameId applicationId,
                                      List<Document.FieldValue> fieldValues) {
            this.applicationId = applicationId;
            this.fieldValues = fieldValues;
        }

        public NameId getApplicationId() {
            return applicationId;
        }

        public List<Document.FieldValue> getFieldValues() {
            return fieldValues;
        }
    }

    /**
     * True only after getIsUrlCall found a URL tool call in CREATE mode; the mode checks receive
     * it so that application selection can be turned off for URL-driven uploads.
     */
    private Boolean applicationWasSpecified = false;

    /**
     * Current mode; getBeanMode reads null as NONE.
     */
    private DocumentBeanMode selectedMode;
    /**
     * First mode ever passed to setUseMode; never changed afterwards. initializeDialogContent and
     * buttonCancel_action return to it.
     */
    private DocumentBeanMode originalUseCase;

    /**
     * When false, getDocumentFlowTitle returns an empty string; setDisplayTitles ignores null so
     * this never becomes null.
     */
    private Boolean displayTitles = true;
    /**
     * Combined with the mode and write permission in isEditing; VIEW mode and autoDisableEditMode
     * turn it off.
     */
    private boolean editing = true;
    
    
    private RichInputText support_content_key;
    /**
     * Passed straight to the document service by copyDocument.
     */
    private boolean copyAnnotations = true;
    /**
     * After updateDocument, true re-locks the document and false releases a lock held by the
     * current user.
     */
    private boolean keepLock = false;
    /**
     * When true, a successful update turns editing off; setUseMode(VIEW) forces it to true.
     */
    private boolean readOnlyOnSave = false;
    /**
     * Message state shared by updateMessageSystem and the display getters; messageType "document"
     * selects the created-document area, any other type the ADF message area.
     */
    private boolean showMessageToUser = false;
    private String messageText = null;
    private String messageType = null;

    private Application application = null;
    private Document document;
    private String documentId;
    private Long version;
    /**
     * Version of the document last accepted by setDocument. Together with documentId it lets
     * setDocument recognise the same document being set again and skip the rebuild.
     */
    private Long internalDocVersion = null;

    /**
     * Editable field values keyed by field definition id; null until an application or document
     * fills it.
     */
    private Map<Long, DocumentFieldValue> fieldValuesMap;

    /**
     * Pick-list choices per field definition id, rebuilt by processApplicationFields whenever the
     * application changes.
     */
    private Map<Long, List<SelectItem>> fieldPickListsMap;

    /**
     * Last non-empty values keyed by field name, so a same-named field of the same type keeps the
     * user's entry when the application is switched.
     */
    private Map<String, TypedValue> autoPopulateFieldValuesMap;

    /**
     * Localized format hints per field definition id, built with the pick lists.
     */
    private Map<Long, String> fieldHintsMap;

    /**
     * Both lists are computed once by reflection and then reused for the bean's lifetime.
     */
    List<String> documentPropertiesKeys = null;
    List<String> documentPropertiesStringKeys = null;

    private Boolean messageIsDocument = false;
    /**
     * Id of the most recently created document, opened by openLatestDocument.
     */
    private String lastDocId;
    /**
     * Cached PROPERTIES and PERMISSIONS fetch of the current document; resetTestDocument clears
     * it, together with viewerDocMsgErr.
     */
    private Document testDocument;
    private String viewerDocMsgErr;

    private RichSelectOneChoice selectOneApplication;
    private RichMessage msgErr;
    private RichCommandLink vwDocLk;
    private RichGoLink goLinkApplet;
    /**
     * Set by getRejectAccess to explain a refusal; read by getContextualRejectionMessage.
     */
    private String contextualRejectionMessage;

    public DocumentBean () {
        super();
    }

    @Override
    public void initializeDialogContent(){
        initializeDialogContent(true);
    }
    
    /**
     * Clears per-document state, and also the application when resetSelectedApp is true. The mode
     * goes back to the original mode only if that was VIEW, CREATE or MOVE. For example, an
     * original VIEW that is currently UPDATE returns to VIEW, while an original UPDATE stays in
     * whatever mode is current.
     */
    public void initializeDialogContent(Boolean resetSelectedApp) {
        internalDocVersion = null;
        document = null;
        documentBeanConsumer = null;
        fieldValuesMap = null;
        fieldPickListsMap = null;
        autoPopulateFieldValuesMap = null;
        fieldHintsMap = null;
        setShowMessageToUser(false);
        // Keeping the application lets performResetNavigation-style callers reuse the loaded field
        // definitions.
        if(resetSelectedApp) {
            application = null;
            selectedApplicationNameId = null;
            if (selectOneApplication != null) {
                selectOneApplication.resetValue();
            }
        }
        
        // getOriginalUseMode returns NONE when no mode was ever set, and NONE matches none of the
        // three cases.
        DocumentBeanMode originalMode = getOriginalUseMode();
        if (DocumentBeanMode.VIEW.equals(originalMode)||
            DocumentBeanMode.CREATE.equals(originalMode)||
            DocumentBeanMode.MOVE.equals(originalMode)) {
            setUseMode(originalMode);
        }
    }

    /**
     * Leaves viewer mode for plain CREATE and drops any chosen main and supporting files, so the
     * form starts with no file selected.
     */
    public String revertToCreate() {
        if (DocumentBeanMode.CREATEWITHVIEWER.equals(getBeanMode())) {
            setUseMode(DocumentBeanMode.CREATE);
        }
        resetInputFile();
        resetSupportFile();
        return "Continue";
    }
    
    /**
     * Has side effects on every call: it drops the cached URL parameters and hidden fields, then
     * re-reads the flag from the UploadDocumentUrlParameters managed bean, but only in CREATE
     * mode.
     */
    public Boolean getIsUrlCall() {
        applicationWasSpecified = false;
        toolParameters = null;
        hiddenFieldsMap = null;
        if(DocumentBeanMode.CREATE.equals(getBeanMode())) {
            applicationWasSpecified = getAdfManagedBean(
                            "UploadDocumentUrlParameters", UploadDocumentUrlParameters.class).getIsUrlToolCall();
            return applicationWasSpecified;
        }
        return false;
    }
    
    /**
     * Returns true, after posting a common error message, when the mode takes its application from
     * the document but no application could be loaded for it, as happens when loadApplication
     * fails.
     */
    public Boolean getCheckNoAccessToDocumentApplication() {
        if (getBeanMode().isApplicationFromDoc()) {
            Application app = getApplication();
            if(app == null) {
                String errorTitle = getResourceStrings().getUserDocumentString("DOC_APP_PERMISSION_MISMATCH_TITLE");
                String errorMessage = getResourceStrings().getUserDocumentString("DOC_APP_PERMISSION_MISMATCH");
                Document doc = getDocument();
                // The message names the application. It falls back to the application id when the
                // name is null, and to the literal text "null" when there is no document or
                // properties.
                String appName = "null";
                if (doc != null) {
                    Document.Properties p = doc.getProperties();
                    if (p != null) {
                        String name = p.getApplicationName();
                        if (name != null) {
                            appName = name;
                        } else {
                            Long id = p.getApplicationId();
                            appName = id.toString();
                        }
                    }
                }
                // Plain String.replace rather than MessageFormat, so apostrophes in the resource
                // text pass through unchanged.
                String finalMessage = errorMessage.replace("{0}", appName);
                super.setCommonMessage(finalMessage, errorTitle, false);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Consumes the URL tool parameters once. It copies them, resets the managed bean so a later
     * request does not reuse them, and, when an application was requested, loads it with the URL
     * field values as prefill.
     */
    public String  checkForUrlToolInitialization() {
        String retCommand = "Continue";
        if (DocumentBeanMode.CREATE.equals(getBeanMode())) {
            UploadDocumentUrlParameters udup = getAdfManagedBean(
                            "UploadDocumentUrlParameters", UploadDocumentUrlParameters.class);
            // The copy must come before reset, since reset clears the bean the copy reads from.
            toolParameters = udup.copy();
            udup.reset();
            if (toolParameters.getIsUrlToolCall()) {
                NameId appId = toolParameters.getRequestedApplication();
                if (null != appId) {
                    initialize(appId, toolParameters.getFields(), false);
                }
            }
        }
        return retCommand;
    }

    /**
     * Loads the document named by the documentId dialog parameter with every section. On failure
     * the error goes to the UI and the bean state is left unchanged.
     */
    @Override
    public void provideDialogParameter(Map<String, String> params) {
        String docId = params.get("documentId");
        if (docId != null) {
            Document doc = null;
            try {
                doc = getDocument(docId, null, Document.SectionSet.of(Document.SectionFlag.values()));
            } catch (Exception e) {
                reportErrorInUI(e);
                return;
            }
            // Clearing the version first keeps setDocument from treating the new document as the
            // one already held.
            internalDocVersion = null;
            setDocument(doc);
            if (null != doc) {
                internalDocVersion = doc.getProperties().getVersion();
            }
        }
    }

    @Override
    public Boolean getRejectAccess() throws Exception {
        Boolean reject = true;
        Document doc = getDocument();
        contextualRejectionMessage = getResourceStrings().getUserCommonString("DOC_NOT_FOUND_AWVWR");
        if (null != doc && doc.getPermissions() != null) {
            // Enum compareTo is 0 only for the same constant, so this is an equality test against
            // NONE.
            if (selectedMode == null || selectedMode.compareTo(DocumentBeanMode.NONE) == 0) {
                if (isDocumentLockedToOther(doc)) {
                    contextualRejectionMessage = 
                            getResourceStrings().getUserCommonString("MSG_LOCKED_TO_OTHER_NO_ACTION");
                } else if (doc.getPermissions().getWrite()) {
                    reject = false;
                } else {
                    contextualRejectionMessage = getResourceStrings().getUserCommonString("MSG_NO_ACTION_RIGHTS");
                }
            } else {
                boolean hasPermissions = true;
                if (!doc.getPermissions().getView()) {
                    contextualRejectionMessage = getResourceStrings().getUserCommonString("MSG_NO_ACTION_RIGHTS");
                }
                // Checked after the view test, so a foreign lock's message replaces the no-rights
                // message when both apply.
                if (isDocumentLockedToOther(doc)) {
                    contextualRejectionMessage = getResourceStrings().getUserCommonString("MSG_LOCKED_TO_OTHER_NO_ACTION");
                }
                hasPermissions &= doc.getPermissions().getView();
                if (selectedMode.compareTo(DocumentBeanMode.UPDATE) == 0) {
                    hasPermissions &= doc.getPermissions().getWrite();
                    hasPermissions &= !isDocumentLockedToOther(doc);
                }
                if (selectedMode.compareTo(DocumentBeanMode.MOVE) == 0 || selectedMode.compareTo(DocumentBeanMode.DELETE) == 0) {
                    hasPermissions &= !isDocumentLockedToOther(doc);
                }
                if (hasPermissions) {
                    reject = false;
                }
            }
        }
        return reject;
    }
    
    @Override
    public String getContextualRejectionMessage() {
        return contextualRejectionMessage;
    }

    public void setShowMessageToUser(boolean showMessageToUser) {
        this.showMessageToUser = showMessageToUser;
    }

    public boolean getShowMessageToUser() {
        return showMessageToUser;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Null reads as "none", which keeps the equals calls in getDisplayDocCreatedMsg and
     * getDisplayADFMessage from meeting null.
     */
    public String getMessageType() {
        if(messageType==null){
            return "none";
        }
        return messageType;
    }
    /**
     * Defers to the mode, passing whether the URL tool already fixed the application.
     */
    public boolean isAllowApplicationSelect(){
        return getBeanMode().isAllowApplicationSelect(applicationWasSpecified);
    }

    public void setReadOnlyOnSave(boolean newReadOnlyOnSave) {
        readOnlyOnSave = newReadOnlyOnSave;
    }

    public boolean isReadOnlyOnSave() {
        return readOnlyOnSave;
    }

    /**
     * Editing stays disabled until a document with an id is held.
     */
    public Boolean getDisableEditButton(){
        if(getDocument()!=null&&getDocument().getId()!=null){
            return false;
        }
        return true;
    }

    /**
     * Empty when titles are turned off or the mode has no title key; otherwise the localized
     * title.
     */
    public String getDocumentFlowTitle() {
        if (!getDisplayTitles()) {
            return "";
        }
        
        String key = getBeanMode().getTitleKey();
        if(key == null) {
            return "";
        }
        return getResourceStrings().getUserDocumentString(key);
    }
    
    public String getDocumentFlowInstructions() {
        String key = getBeanMode().getFlowInstructionKey();
        if(key == null) {
            return "";
        }
        return getResourceStrings().getUserDocumentString(key);
    }

    public void setDisplayTitles(Boolean displayTitles) {
        if (displayTitles != null) {
            this.displayTitles = displayTitles;
        }
    }

    public Boolean getDisplayTitles() {
        return displayTitles;
    }

    /**
     * True only when the mode renders neither the update button nor the viewer.
     */
    public Boolean getUpdateMode() {
        if (!getBeanMode().isUpdateButtonRendered() && !getBeanMode().isViewerRendered()) {
            return true;
        }
        return false;
    }

    /**
     * Hidden in modes that render the copy button. Otherwise shown only for a non-blank id, so "
     * " trims to "" and gives false.
     */
    public Boolean getRenderDocumentId() {
        if(getBeanMode().isCopyButtonRendered()) {
            return false;
        }
        String docId = getDocumentId();
        if(docId != null) {
            docId=docId.trim();
            if(docId.compareTo("") != 0) {
                return true;
            }
        }
        return false;
    }

    public Boolean getDisableUpdateButton(){
        if(getDocument()==null) {
            return true;
        }
        if(getDocument().getId() == null){
            return true;
        }
        return false;
    }

     /**
      * Uses the cached test document, so the answer reflects the last fetch until
      * resetTestDocument runs; any failure is reported and gives false.
      */
     public Boolean getCanUpdateViewerDoc() {
        try {
            Document document = getTestDocument();
            if (document != null) {
                Document.Permissions dp = document.getPermissions();
                if (dp != null && dp.getWrite()) {
                    return true;
                }
            }
        } catch(Exception e){
            reportErrorInUI(e);
        }
        return false;
    }
    
    /**
     * Any exception raised while reading the held document's permissions is reported in the UI and
     * yields false.
     */
    public Boolean getCanUpdate() {
        try {
            Document.Permissions dp = getDocument().getPermissions();
            if (dp != null && dp.getWrite()) {
                return true;
            }
        } catch(Exception e){
            reportErrorInUI(e);
        }
        return false;
    }
    
    public Boolean getRenderCancelButton() {
        return getBeanMode().isCancelButtonRendered(getOriginalUseMode());
    }

    public void setEditing(boolean newEditing) {
        editing = newEditing;
    }

    /**
     * Returns false only when the editing flag is off and either the mode is not updating or the
     * document lacks write permission. So an updating mode on a writable document counts as
     * editing even after setEditing(false).
     */
    public boolean isEditing() {
        if (!editing && (!getBeanMode().isUpdating() || !isUpdatingMetadata())) {
            return false;
        }
        return true;
    }

    /**
     * Reads the per-session cache of applications the user may create documents in; a failure is
     * reported and gives an empty list.
     */
    private List<NameId> getApplicationNameIds() {
        try {
            return getCacheList(ListCreateDocumentApplicationsCache.class, NameId.class);
        } catch (Exception e) {
            reportErrorInUI(e);
            return Collections.emptyList();
        }
    }

    /**
     * The first choice has a null value and an empty label, so the list can show "nothing
     * selected".
     */
    public List<SelectItem> getApplicationChoices() {
        // Build a SelectItem using a list of application names and ids
        List<SelectItem> choices = new ArrayList<SelectItem>();
        SelectItem choice = new SelectItem(null, "");
        choices.add(choice);
        for (NameId appNameId : getApplicationNameIds()) {
            choice = new SelectItem(appNameId, appNameId.getName());
            choices.add(choice);
        }
        return choices;
    }
    
    public void setAutoPopulateFieldValuesMap(Map<String, TypedValue> newAutoPopulateFieldValuesMap) {
        autoPopulateFieldValuesMap = newAutoPopulateFieldValuesMap;
    }

    /**
     * Created on first read so callers can put into it directly.
     */
    public Map<String, TypedValue> getAutoPopulateFieldValuesMap() {
        if(autoPopulateFieldValuesMap==null){
            autoPopulateFieldValuesMap = new HashMap<String, TypedValue>();
        }
        return autoPopulateFieldValuesMap;
    }
    
    /**
     * Records the held document's current values by field name so rebuildFormContent can carry
     * them to the next application. A value that is the same object as its field definition's
     * default counts as empty, and empty values remove any earlier entry for that name.
     */
    public void updateAutoPopulateFieldValuesMap() {
        List<Document.FieldValue> currentValues = null;
        Document doc = getDocument();
        if(null != doc) {
            currentValues = doc.getFieldValues();
        }
        if(null != currentValues) {
            Map<String, TypedValue> autoValsMap = getAutoPopulateFieldValuesMap();
            List<Application.FieldDefinition> fieldDefs = getFieldDefinitions();
            if(fieldDefs!=null) {
              for(Document.FieldValue fieldValue:currentValues) {
                TypedValue value = fieldValue.getTypedValue();
                if (null != value && null != value.getValue()) {
                    for (Application.FieldDefinition fieldDef:fieldDefs) {
                        if(fieldDef.getId() == fieldValue.getId()) {
                            if(fieldDef.getDefaultValue()==value) {
                                value = null;
                            }
                            break;
                        }
                    }
                }
                if (null != value && null != value.getValue()) {
                    autoValsMap.put(fieldValue.getName(), value);
                } else {
                    autoValsMap.remove(fieldValue.getName());
                }
            }
        }
        setAutoPopulateFieldValuesMap(autoValsMap);
    }
}
    
    /**
     * Linear search of the cached application list by numeric id; null when the user has no such
     * application.
     */
    protected NameId getApplicationFromId(long id) {
        List<NameId> apps = getApplicationNameIds();
        Iterator it = apps.iterator();
        while (it.hasNext()) {
            NameId ni = (NameId) it.next();
            if(ni.getId() == id) {
                return ni;
            }
        }
        return null;
    }

    /**
     * Saves the current field values before replacing the application, so matching fields keep
     * them. When no id is passed, it reads the select component's value, ignoring a failed read,
     * and then loads without prefill or forced rebuild.
     */
    public void rebuildFormContent(NameId applicationNameId) {
        final LogPoint lp = logger.logEnteringMethod("rebuildFormContent");
        setShowMessageToUser(false);
        updateAutoPopulateFieldValuesMap();
        NameId appNameId = applicationNameId;
        try {
            if (appNameId == null && selectOneApplication != null) {
                appNameId = (NameId) selectOneApplication.getValue();
            }
        } catch (Exception ex) {
            ExceptionHandler.logAndIgnoreException(lp, ex);
        }
        initialize(appNameId, null, false);
        logger.exiting(lp);
    }

    /**
     * Rebuilds for the newly chosen application. It then flags the change so
     * updateFieldValuesThisRequest returns false, meaning the field values submitted in this
     * request belong to the old application, and repaints the applet link.
     */
    public void selectOneApplication_changed(ValueChangeEvent valueChangeEvent) {
        rebuildFormContent((NameId) valueChangeEvent.getNewValue());
        // Signal state change in this per-document page and bean stack.
        getStateChangeTracker().setApplicationChanged(true);
        
        if (null != goLinkApplet) {
            AdfFacesContext.getCurrentInstance().addPartialTarget(goLinkApplet);
        }
    }

    /**
     * Built lazily from toolParameters, which may be null when no URL tool call was consumed.
     */
    public HiddenFieldsMap getHiddenFieldsMap(){
        if(hiddenFieldsMap == null) {
            hiddenFieldsMap = new HiddenFieldsMap(toolParameters);
        }
        return hiddenFieldsMap;
    }
    /**
     * Map-like helper for page expressions; created on first getValidatorMap call.
     */
    private DecimalValidatorMap validatorMap = null;

    /**
     * Package-private and cached by getSelectedApplicationNameId; initializeDialogContent and
     * performResetNavigation clear it.
     */
    NameId selectedApplicationNameId;

    /**
     * Patterns tried in this order by parseDate when TEXT values are converted to dates.
     */
    public final static String ISO_DATE_FORMAT = "yyyy-MM-dd";

    public final static String ISO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public final static String SMTP_DATETIME_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

    /**
     * Main content file chosen in the page; resetInputFile clears it after every create or update
     * attempt.
     */
    private UploadedFile theDocumentFile;

    /**
     * Optional extra file stored under supporting_content_key after the document is created.
     */
    private UploadedFile supportingContent;

    private RichInputFile inputFileIndexedDocument;
    
    private RichInputFile supportingContentDocument;

    private RichPanelFormLayout appPanelFormLayout;
    
    
    public DecimalValidatorMap getValidatorMap() {
        if (validatorMap == null) {
            validatorMap = new DecimalValidatorMap();
        }
        return validatorMap; 
    }
    
    /**
     * Loads the application, installs it (which rebuilds pick lists and hints when it changed or
     * when forced), then rebuilds field values from its definitions with flds as prefill. A null
     * appNameId loads nothing and yields an empty field map.
     */
    private void initialize(NameId appNameId, Map<String, Document.FieldValue> flds, Boolean forceFieldRebuild) {
        // Load the application and rebuild its fields
        Application newApplication = loadApplication(appNameId);
        initializeApplicationAndFields(newApplication, forceFieldRebuild);
        updateDocumentFields(newApplication, flds);
    }

    private Application loadApplication(long appId) {
        // Forward to main routine:
        return loadApplication(new NameId(appId));
    }

    /**
     * With a DocumentServiceImpl it asks that service for the target application; otherwise the
     * application service is asked for the properties, field definitions, workflow config and
     * document permissions sections. Any failure is logged and gives null, and a null id returns
     * null at once.
     */
    private Application loadApplication(NameId appNameId) {
        // Look up the application
        Application newApplication = null;
        final LogPoint lp = logger.logEnteringMethod("loadApplication");
        if (null != appNameId) {
            try {
                final LogPoint lpd = logger.logEnteringDependency("getTargetApplication", DocumentService.class);
                LocalDocumentService docSvc = getDocumentService();
                if(DocumentServiceImpl.class.isAssignableFrom(docSvc.getClass())) {
                    DocumentServiceImpl docSvcImpl = (DocumentServiceImpl) docSvc;
                    newApplication = docSvcImpl.getTargetApplication(appNameId);
                }
                else {
                    newApplication = getApplicationService().getApplication(
                            appNameId,
                            Application.SectionSet.of(
                                    Application.SectionFlag.PROPERTIES,
                                    Application.SectionFlag.FIELDDEFINITIONS,
                                    Application.SectionFlag.WORKFLOWCONFIG,
                                    Application.SectionFlag.DOCUMENTPERMISSIONS
                                            ));
                }
                logger.logExitingDependency(lpd);
            } catch (Exception e) {
                logger.logException(lp, e);
                newApplication = null;
            } finally {
                logger.exiting(lp);
            }
        }
        return newApplication;
    }

    /**
     * Builds a fresh map with one entry per field definition. For each field the value is the
     * definition's default, overridden by a prefill found by field name or by "fldId.<id>", and
     * then by an auto-populated value of the same type. For example, for field "Amount" with id 7,
     * a prefill under "fldId.7" is used unless autoValuesMap holds an "Amount" value of the same
     * type.
     */
    protected Map<Long, DocumentFieldValue> buildFieldValuesMap(Application app, Map<String, Document.FieldValue> prePopulateValues) {
        Map<Long, DocumentFieldValue> fieldValuesMap = new HashMap<Long, DocumentFieldValue>();
        if (null != app) {
            Map<String, TypedValue> autoValuesMap = getAutoPopulateFieldValuesMap();
            List<Application.FieldDefinition> flds = app.getFieldDefinitions();
            for (Application.FieldDefinition fieldDef:flds) {
                Object defaultValue = (fieldDef.getDefaultValue() == null) ? null : fieldDef.getDefaultValue().getValue();
                String fldName = fieldDef.getName();
                if(prePopulateValues != null) {
                    Document.FieldValue ppv = prePopulateValues.get(fldName);
                    if(ppv==null) {
                        Long id = fieldDef.getId();
                        String idS = "fldId."+id.toString();
                        ppv = prePopulateValues.get(idS);
                    }
                    if(ppv!=null) {
                        TypedValue prePopVal = ppv.getTypedValue();
                        defaultValue = prePopVal.getValue();
                    }
                }
                TypedValue autoValue = autoValuesMap.get(fldName);
                if(null!=autoValue && autoValue.getType()==fieldDef.getType()) {
                    defaultValue = autoValue.getValue();
                }
                DocumentFieldValue fieldValue = 
                                createUiFieldValue(new Document.FieldValue(fieldDef, defaultValue), fieldDef.getScale() );
                fieldValuesMap.put(new Long(fieldDef.getId()), fieldValue);
            }
        }
        return fieldValuesMap;
    }
    
    /**
     * False during the request in which the application selection changed, true otherwise.
     */
    public Boolean updateFieldValuesThisRequest(){
        if (getStateChangeTracker().getApplicationChanged()) {
            // the application changed during this request
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces the field map for the given application. In modes where the document is live, it
     * also writes the application id and name into the held document and copies all field values
     * into it, nulls included.
     */
    private void updateDocumentFields(Application newSelectedApplication, Map<String, Document.FieldValue> flds) {
        fieldValuesMap = buildFieldValuesMap(newSelectedApplication, flds);
        // Show the fields on the doc while in "live" mode
        if (getBeanMode().isDocumentLive()) {
            Document doc = getDocument();
            if (null != doc) {
                Document.Properties props = doc.getProperties();
                if (null == props) {
                    props = new Document.Properties();
                }
                // Set the application name for the selectOneChoice
                props.setApplicationId(newSelectedApplication.getId());
                props.setApplicationName(newSelectedApplication.getName());
                doc.setProperties(props);
                try {
                    doc.setFieldValues(getFieldValuesMap_asList(false));
                } catch (Exception e) {
                    ExceptionHandler.logAndIgnoreException(e);
                    showMessage(e);
                }
            }
        }
    }

    /**
     * Null is ignored, so a binding cannot clear the application through this setter.
     */
    public void setApplication(Application newApplication) {
        if(newApplication != null) {
            // Just accept this passed-in application
            initializeApplicationAndFields(newApplication, false);
        }
    }
    
    /**
     * Compares references, so reinstalling the same instance does no work unless forceRebuild is
     * set; processApplicationFields reads the field this method sets.
     */
    private Application initializeApplicationAndFields(Application newApplication, Boolean forceRebuild) {
        if(forceRebuild || this.application != newApplication) {
            this.application = newApplication;
            processApplicationFields();
        }
        return this.application;
    }

    /**
     * Loads lazily. Only modes that take the application from the document load anything, and then
     * only when that document has an id and properties. If nothing loads, the field stays null and
     * the next call tries again.
     */
    public Application getApplication() {
        if(null == this.application) {
            Application loadedApp = null;
            if (getBeanMode().isApplicationFromDoc()) {
                // Look for the Application associated with the current Document through the Document.Properties.
                Document doc = getDocument();
                if(null != doc && null != doc.getId() && null != doc.getProperties()) {
                    loadedApp = loadApplication(doc.getProperties().getApplicationId());
                }
            }
            initializeApplicationAndFields(loadedApp, false);
        }
        return this.application;
    }

    public String getSelectedApplicationName() {
        Application app = getApplication();
        if (null == app){
            return "";
        }
        return app.getName();
    }

    public void setSelectedApplicationNameId(NameId selectedApplicationNameId) {
        this.selectedApplicationNameId = selectedApplicationNameId;
    }
    
    /**
     * Fills the cache from the current application on first read; afterwards it returns the cached
     * value until it is cleared or set.
     */
    public NameId getSelectedApplicationNameId() {
        if (selectedApplicationNameId==null){
            Application app = getApplication();
            if(app!=null){
                NameId ni = new NameId(app.getId(), app.getName());
                selectedApplicationNameId = ni;
            }
        }
        return selectedApplicationNameId;
    }
    
    /**
     * The application id as decimal text, or "" when no application is loaded.
     */
    public String getSelectedApplicationId() {
        Application app = getApplication();
        if(null == app){
            return "";
        }
        Long id = new Long(app.getId());
        return id.toString();
    }

    /**
     * A new empty list when no application is loaded.
     */
    public List<Application.FieldDefinition> getFieldDefinitions() {
        Application app = getApplication();
        if (app!=null) {
            return app.getFieldDefinitions();
        }
        return new ArrayList<Application.FieldDefinition>();
    }

    public Boolean getShowFieldTable(){
           List<Application.FieldDefinition> flds = getFieldDefinitions();
           if(flds!=null && flds.size()!=0){
              return true;
           }
        return false;
    }

    /**
     * Derives bean property names of Document.Properties by reflection over its public no-argument
     * methods: getX gives x and isX gives x, skipping getClass and isEmpty. For example,
     * getApplicationName gives applicationName, while a method named just "get" is skipped because
     * nothing follows the prefix. The order follows Class.getMethods, which is unspecified.
     */
    public List<String> getDocumentPropertiesKeys() {
        if(null == documentPropertiesKeys) {
            documentPropertiesKeys = new ArrayList<String>();
            Document.Properties props = new Document.Properties();
            Method[] methods = props.getClass().getMethods();
            for(Method method : methods) {
              int pos;
                if(0 == method.getParameterTypes().length) {
                    String name = method.getName();
                    if(name.startsWith("get") && 0 != "getClass".compareTo(name)){
                        pos = 3;
                    } else if(name.startsWith("is") && !"isEmpty".equals(name)){
                        pos = 2;
                    } else {
                        pos = -1;
                    }
                    if(-1 < pos && pos < name.length()) {
                        name = name.substring(pos, pos+1).toLowerCase() + name.substring(pos+1);
                        documentPropertiesKeys.add(name);
                    }
                }
            }
        }
        return documentPropertiesKeys;
    }

    /**
     * Turns each property name into a resource key, so applicationName becomes
     * DOCUMENT_PROPERTIES_TABLE__APPLICATIONNAME. The list is parallel to
     * getDocumentPropertiesKeys.
     */
    public List<String> getDocumentPropertiesStringKeys() {
        if(null == documentPropertiesStringKeys) {
            List<String> propsKeys = getDocumentPropertiesKeys();
            documentPropertiesStringKeys = new ArrayList(propsKeys.size());
            for(String prop : propsKeys) {
                documentPropertiesStringKeys.add("DOCUMENT_PROPERTIES_TABLE__" + prop.toUpperCase());
            }
        }
        return documentPropertiesStringKeys;
    }

    /**
     * Skips the work when both the new document and the stored version are null, or when the
     * version matches and the id is the same reference as documentId. Otherwise it accepts only a
     * document with a non-empty id: a null or id-less document leaves the held one in place. When
     * accepted, it updates the id, the field map and the version, in that order.
     */
    public void setDocument(Document newDocument) {
        // Skip ... if the document to be set matches what we thought was the current document.
        boolean don = (null == newDocument && null == internalDocVersion);
        boolean sn = null != newDocument && null != internalDocVersion && 
                            0 == internalDocVersion.compareTo(newDocument.getProperties().getVersion()) && 
                            documentId == newDocument.getId();
        if (! (don || sn) ) {
            if(null != newDocument && (newDocument.getId() != null && !newDocument.getId().isEmpty())) {
           
                // Set the indexed document
                this.document = newDocument;
                   
                // propagate the doc id to the UI layer
                setDocumentIdFromDocument(this.document);
   
                // Runs before the version is recorded; it rebuilds values only in modes that do
                // not allow application selection.
                updateFieldValuesMap(this.document);
                
                // Set version for next pass.
                if(null != this.document) {
                    internalDocVersion = this.document.getProperties().getVersion();
                    // The ADF viewer is refreshed with the newly recorded version.
                    if(isAdfViewer()) {
                        refreshDocumentByVersion(newDocument.getId(), internalDocVersion);
                    }
                }
            }
        } else {
            // Same document: only refresh the ADF viewer.
            if(isAdfViewer() && null != newDocument && null != internalDocVersion) {
                refreshDocumentByVersion(newDocument.getId(), internalDocVersion);
            }
        }
    }
    
    /**
     * Has a side effect: while no document is held, every call resets documentId to "".
     */
    public Document getDocument() {
        // No document yet: clear the document id
        if (null == document) {
            setDocumentIdFromDocument(document);
        } 
        return document;
    }
    
    /**
     * Returns null without calling the service for a null or empty id; a load failure is reported
     * in the UI and also gives null.
     */
    private Document loadDocument(String strDocumentId, Long version) {
        // Direct from documentId
        Document doc = null;
        if (null != strDocumentId && 0 < strDocumentId.length()) {
            final LogPoint lp = logger.logEnteringMethod("loadDocument");
            try {
                doc = getDocument(strDocumentId, version, ImagingDocument.DOC_SECTION_SET);
            } catch (Exception e) {
                reportErrorInUI(e);
                doc = null;
            } finally {
                logger.exiting(lp);
            }
        }
        return doc;
    }

    /**
     * When no map exists, a new empty map is returned but not stored, so entries put into it are
     * not kept.
     */
    public Map<Long, DocumentFieldValue> getFieldValuesMap() {
        if (fieldValuesMap == null) {
            return new HashMap<Long, DocumentFieldValue>();
        }
        return fieldValuesMap;
    }

    /**
     * Linear scan of the application's definitions; null when no definition has that id.
     */
    private Application.FieldDefinition getFieldDefForId(long id, Application theApp) {
        int fdCount = theApp.getFieldDefinitions().size();
        Application.FieldDefinition theFieldDef = null;
        for (int fdi = 0; fdi < fdCount; fdi++) {
            Application.FieldDefinition fdCur = theApp.getFieldDefinitions().get(fdi);
            if ( fdCur.getId() == id) {
                theFieldDef = fdCur;
                break;
            }
        }
        return theFieldDef;
    }

    /**
     * Does nothing in modes that allow application selection. Otherwise it rebuilds the map from
     * the document's field values, matching each to its definition for the decimal scale and using
     * scale 2 when none matches. A document with no field list leaves the existing map untouched.
     */
    public void updateFieldValuesMap(Document doc) {
        final LogPoint lp = logger.logEnteringMethod("updateFieldValuesMap");
        if (getBeanMode().isAllowApplicationSelect(applicationWasSpecified)) {
            return;
        }
        List<Document.FieldValue> fieldValues = null;
        if(null != doc) {
            fieldValues = doc.getFieldValues();
        }
        Map<Long, DocumentFieldValue> newFieldValuesMap = getFieldValuesMap();
        if (null != fieldValues) {
            // Clears in place the same map object returned by getFieldValuesMap, so it is reused
            // when one exists.
            newFieldValuesMap.clear();
            int fieldCount = fieldValues.size();
            Application theApp = getApplication();
            for (int fvi = 0; fvi < fieldCount; fvi++) {
                Document.FieldValue fieldValue = fieldValues.get(fvi);
                Application.FieldDefinition theFieldDef = (theApp == null) ? null : getFieldDefForId(fieldValue.getId(), theApp);
                DocumentFieldValue uiFieldValue = null;
                if (theFieldDef != null) {
                    uiFieldValue = createUiFieldValue(
                                        fieldValue, theFieldDef.getScale());
                } else {
                    logger.finest(lp, "Could not find fieldDef for id=" + fieldValue.getId());
                    uiFieldValue = createUiFieldValue(
                                        fieldValue, 2);
                }
                newFieldValuesMap.put(fieldValue.getId(), uiFieldValue);
            }
        }

        fieldValuesMap = newFieldValuesMap;
        logger.exiting(lp);
    }

    /**
     * Picks the DocumentFieldValue constructor by type: DECIMAL also gets the scale, DATE and
     * DATETIME also get the user's time zone, and all others get only the locale.
     */
    private DocumentFieldValue createUiFieldValue(Document.FieldValue fieldValue, int scale) {
        DocumentFieldValue uiFieldValue;
        switch (fieldValue.getType()) {
            case NUMBER:
                uiFieldValue =
                    new DocumentFieldValue(this, fieldValue, getUserLocale());
                break;
            case DECIMAL:
                  uiFieldValue =
                    new DocumentFieldValue(this, fieldValue, getUserLocale(), scale);
                  break;
            case DATE:
            case DATETIME:
                uiFieldValue =
                    new DocumentFieldValue(this, fieldValue, getUserLocale(), getUserTimeZone());
                break;
            default:
                uiFieldValue =
                    new DocumentFieldValue(this, fieldValue, getUserLocale());
         }
        return uiFieldValue;
    }

    /**
     * Tries the ISO date-time, ISO date and mail-style patterns in that order and returns the
     * first successful parse. Throws IllegalArgumentException when none matches. New formatters
     * are made per call because SimpleDateFormat instances hold mutable parse state.
     */
    private static Date parseDate(String dateString) {

        DateFormat[] dateFormats =
            {
            new SimpleDateFormat(ISO_DATETIME_FORMAT, Locale.US),
            new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US),
            new SimpleDateFormat(SMTP_DATETIME_FORMAT, Locale.US) };
        for (DateFormat dateFormat : dateFormats) {
            try {
                // Throws a differently formated ParseException for every different
                // attempt of the dateFormat.parse() method.  
                // Just log and ignore it if the string does not match the current 
                // data format.
                return dateFormat.parse(dateString);
            } catch (ParseException e) {
                ExceptionHandler.logAndIgnoreException(e);
            }
        }
        throw new IllegalArgumentException("Invalid date string [" +
                                           dateString + "]");
    }

    /**
     * Returns values in field definition order. Values whose id matches no definition are dropped,
     * as are null values when removeNulls is set. The result is null when the map or the
     * definitions are null. For example, definitions A(1) and B(2) with map {2: "x", 1: null} and
     * removeNulls true give only B.
     */
    public static List<Document.FieldValue> convertFieldValuesMapToList(Map<Long, DocumentFieldValue> fieldValsMap,
                                                                        Application application, boolean removeNulls) {
        // Convert a map back to a list, ordered by the field definitions
        List<Document.FieldValue> fieldValues = null;
        List<Application.FieldDefinition> fieldDefs = application.getFieldDefinitions();
        if (fieldValsMap != null && fieldDefs != null) {
            fieldValues = new ArrayList<Document.FieldValue>(fieldValsMap.size());
            for (Application.FieldDefinition fieldDef : fieldDefs) {
                // Scans all values for each definition, so the cost grows with definitions times
                // values.
                for (DocumentFieldValue fieldValue : fieldValsMap.values()) {
                    Document.FieldValue value =
                        fieldValue.getDocumentFieldValue();
                    if (value.getId() == fieldDef.getId()) {
                        if (removeNulls && value.getValue()==null) {
                            break; // not add field value for null value
                        }
                        fieldValues.add(value);
                        break;
                    }
                }
            }
        }

        return fieldValues;
    }

    /**
     * Uses the application field directly, not getApplication, so nothing is loaded lazily here.
     */
    private List<Document.FieldValue> getFieldValuesMap_asList(Boolean removeNulls) throws ParseException {
        Map<Long, DocumentFieldValue> fieldValsMap = getFieldValuesMap();
        return convertFieldValuesMapToList(fieldValsMap, application, removeNulls);
    }

    /**
     * Links both ways: the consumer receives this bean so it can read results.
     */
    public void setDocumentBeanConsumer(DocumentBeanConsumer newConsumer) {
        documentBeanConsumer = newConsumer;
        if(newConsumer != null) {
            newConsumer.setDocumentBean(this);
        }
    }

    public DocumentBeanConsumer getDocumentBeanConsumer() {
        return documentBeanConsumer;
    }
    
    /**
     * Both fire methods do nothing when no consumer is registered.
     */
    protected void fireCompletedUpdate(long documentId) {
        DocumentBeanConsumer consumer = getDocumentBeanConsumer();
        if(null != consumer) {
            consumer.completedUpdate(documentId);
        }
    }
    
    protected void fireCancelSelected() {
        DocumentBeanConsumer consumer = getDocumentBeanConsumer();
        if(null != consumer) {
             consumer.cancelSelected();
        }
    }

    /**
     * Changes the passed FieldValue in place and returns that same object, and only when a
     * definition with the same id has a different type. Numbers become dates as epoch
     * milliseconds, dates become numbers as their millisecond time, TEXT becomes a date through
     * parseDate, and TEXT becomes NUMBER through Integer.parseInt. For example, text "42" becomes
     * 42. Parse failures propagate to the caller.
     */
    public static Document.FieldValue convertOriginalTypeToTargetType(Document.FieldValue originalFld,
                                                                      Application application) throws ParseException {
        //Convert the fields satisfying the original definition to the fields conforming to the target definition
        //if the field types do not match
        Document.FieldValue retVal = originalFld;
        if (application != null) {
            List<Application.FieldDefinition> fds = 
                application.getFieldDefinitions();
            if (fds != null) {
                for (Application.FieldDefinition fd : fds) {
                    if (fd.getId() == originalFld.getId() &&
                        fd.getType() != originalFld.getType()) {
                        switch (originalFld.getType()) {
                        case NUMBER:
                            switch (fd.getType()) {
                            case DECIMAL:
                                  BigDecimal bd = new BigDecimal(originalFld.getStringValue());
                                  bd = bd.setScale(fd.getScale());
                                  originalFld.setValue(bd);
                                  break;
                            case DATE:
                            case DATETIME:
                                Date date =
                                    new Date(Long.parseLong(originalFld.getStringValue()));
                                GregorianCalendar calendar =
                                    new GregorianCalendar();
                                calendar.setTime(date);
                                originalFld.setValue(calendar);
                                break;
                            case TEXT:
                                originalFld.setValue(originalFld.getStringValue());
                                break;
                            default:
                                break;
                            }
                            break;

                        case DECIMAL:
                            switch (fd.getType()) {
                            case NUMBER:
                                originalFld.setValue(new BigDecimal(originalFld.getStringValue()).longValue());
                                break;
                            case DATE:
                            case DATETIME:
                                Date date =
                                    new Date(new BigDecimal(originalFld.getStringValue()).longValue());
                                GregorianCalendar calendar =
                                    new GregorianCalendar();
                                calendar.setTime(date);
                                originalFld.setValue(calendar);
                                break;
                            case TEXT:
                                originalFld.setValue(originalFld.getStringValue());
                                break;
                            default:
                                break;
                            }
                            break;
                        case DATE:
                        case DATETIME:
                            // The DATE and DATETIME branch reads the current value as a
                            // java.util.Date before choosing the target.
                            Date dateTime = (Date)originalFld.getValue();
                            switch (fd.getType()) {
                            case NUMBER:
                                originalFld.setValue(dateTime.getTime());
                                break;
                            case DECIMAL:
                                BigDecimal bd = new BigDecimal(dateTime.getTime());
                                bd = bd.setScale(fd.getScale());
                                originalFld.setValue(bd);
                                break;
                            case TEXT:
                                originalFld.setValue(dateTime.toString());
                                break;
                            default:
                                break;
                            }
                            break;
                        case TEXT:
                            switch (fd.getType()) {
                            case NUMBER:
                                originalFld.setValue(Integer.parseInt(originalFld.getStringValue()));
                                break;
                            case DECIMAL:
                                BigDecimal bd = new BigDecimal(originalFld.getStringValue());
                                bd = bd.setScale(fd.getScale(), BigDecimal.ROUND_HALF_UP);
                                originalFld.setValue(bd);
                                break;
                            case DATE:
                            case DATETIME:
                                Date date =
                                    parseDate(originalFld.getStringValue());
                                GregorianCalendar calendar =
                                    new GregorianCalendar();
                                calendar.setTime(date);
                                originalFld.setValue(calendar);
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                    }       
                }
            }
        }
        return retVal;
    }

    /**
     * Placeholder per type: 0L for NUMBER, a zero BigDecimal for DECIMAL, "" for TEXT, and null
     * for dates and unknown types.
     */
    public static Object createDefaultValue(Document.FieldValue fieldValue) {
        switch (fieldValue.getType()) {
        case NUMBER:
                return 0L;
        case DECIMAL:
              BigDecimal value = new BigDecimal(0.0);
              value.setScale(0);
            return value;
        case DATE:
        case DATETIME:
                return null;
        case TEXT:
            return "";
        default:
            return null;
        }
    }

    /**
     * @param newFieldPickListsMap a map of SelectItems to be used as value lists for
     * the input fields; key field is the field definition id, value is the list of choices.
     */
    public void setFieldPickListsMap(Map<Long, List<SelectItem>> newFieldPickListsMap) {
        fieldPickListsMap = newFieldPickListsMap;
    }

    public Map<Long, List<SelectItem>> getFieldPickListsMap() {
        return fieldPickListsMap;
    }

    /**
     * @param newFieldHintsMap map of hints for field entry, in locale-sensitive form,
     * keyed by field definition id, or null of there are no hints.
     * The map only has entries for those field definitions with hints.
     */
     public void setFieldHintsMap(Map<Long, String> newFieldHintsMap) {
        fieldHintsMap = newFieldHintsMap;
    }
    
     public Map<Long, String> getFieldHintsMap() {
        return fieldHintsMap;
    }
 

    /**
     * Rebuilds both UI maps from the current application. For each definition with a non-empty
     * sorted pick list, it creates SelectItems whose value is the raw pick value and whose label
     * is formatted for the user's locale. Each definition also gets a hint from the resource
     * "<type>_FORMAT_HINT". When no application is loaded, both maps become null.
     */
    private void processApplicationFields() {
        final LogPoint lp = logger.logEnteringMethod("processApplicationFields");
        Map<Long, List<SelectItem>> newFieldPickListsMap = null;
        Map<Long, String> newFieldHintsMap = null;
        ResourceStrings rs = getResourceStrings();

        List<Application.FieldDefinition> fieldDefs = null;
        if(null != application) {
            fieldDefs = application.getFieldDefinitions();
        }
        if (fieldDefs != null) {
            newFieldPickListsMap = new HashMap<Long, List<SelectItem>>();
            newFieldHintsMap = new HashMap<Long, String>();
            for (Application.FieldDefinition fieldDef : fieldDefs) {
                PickList pick = getSortedPickList(fieldDef.getPickList());
                if (null != pick && 0 < pick.size()) {
                    List<SelectItem> selectItems = new ArrayList<SelectItem>();

                    for(TypedValue value : pick) {
                        Object selectValue = value.getValue();
                        String selectText; // for the picklist label
                                           // (UI only)
                        switch (fieldDef.getType()) {
                            case NUMBER:
                                // NUMBER labels are parsed from the value's string form before
                                // being formatted for the locale.
                                selectText =
                                        NlsHelpers.convertLongToString(getUserLocale(),
                                                                       Long.parseLong(value.toString()));
                                break;
                            case DECIMAL:
                                selectText =
                                        NlsHelpers.convertDecimalToString(getUserLocale(),
                                                    (BigDecimal) value.getValue(),
                                                               new Integer(fieldDef.getScale()));
                                break;
                            case DATE:
                                selectText =
                                        NlsHelpers.convertDateToString(getUserLocale(), getUserTimeZone(),
                                                                       (Date) selectValue, DateFormat.LONG);
                                break;
                            case DATETIME:
                                selectText =
                                        NlsHelpers.convertDateTimeToString(getUserLocale(), getUserTimeZone(),
                                                                           (Date) selectValue, DateFormat.LONG,
                                                                           DateFormat.MEDIUM);
                                break;
                            default:
                                    selectText = value.toString();
                        }
                        selectItems.add(new SelectItem(selectValue, selectText));
                    }
                    newFieldPickListsMap.put(fieldDef.getId(), selectItems);
                }
                try {
                    // DECIMAL hints receive the scale and TEXT hints the length as argument {0};
                    // other types use the resource text unchanged.
                    String hint = rs.getUserDocumentString(fieldDef.getType() + "_FORMAT_HINT");
                    switch (fieldDef.getType()) {
                    case DECIMAL:
                            hint = MessageFormat.format(hint, fieldDef.getScale());
                        break;
                    case TEXT:
                            hint = MessageFormat.format(hint, fieldDef.getLength());
                        break;
                        default:
                        break;
                    }
                    newFieldHintsMap.put(fieldDef.getId(), hint);
                } catch (MissingResourceException ex) {
                    // Exception is logged but not re-thrown in this case
                    logger.logException(lp, ex);
                }
            }
        }

        setFieldPickListsMap(newFieldPickListsMap);
        setFieldHintsMap(newFieldHintsMap);
        logger.exiting(lp);
    }

    /**
     * The two getters split one message between two page areas by type, and never both show at
     * once.
     */
    public Boolean getDisplayDocCreatedMsg() {
        return getShowMessageToUser() && getMessageType().equals("document");
    }

    public Boolean getDisplayADFMessage() {
        return getShowMessageToUser() && !getMessageType().equals("document");
    }

    /**
     * Stores the id for openLatestDocument and repaints the message and the view-document link
     * through ADF partial targets.
     */
    public void showDocumentCreatedMessage(String message, String documentId) {
        updateMessageSystem(true, "document", message);
        lastDocId = documentId;
        AdfFacesContext ctxt = AdfFacesContext.getCurrentInstance();
        ctxt.addPartialTarget(msgErr);
        ctxt.addPartialTarget(vwDocLk);
    }
    
    /**
     * A null or empty message only hides the message area; the previous type and text are kept.
     */
    private void updateMessageSystem(boolean isDocumentMessage, String messageType, String message) {
        setMessageIsDocument(isDocumentMessage);
        if (null != message && 0 != message.length()) {
            setMessageType(messageType);
            setMessageText(message);
            setShowMessageToUser(true);
        } else {
            setShowMessageToUser(false);
        }
    }
    
    public void openLatestDocument(ActionEvent actionEvent) {
        if (lastDocId != null) {
            launchViewOfImagingDocument(lastDocId);
        }
    }
    
    public void showMessage(String message) {
        updateMessageSystem(false, "confirmation", message);
    }

    /**
     * Uses the exception's localized message, a generic error when that is null, or a separate
     * null-exception text when no exception is given.
     */
    private void showMessage(Exception ex) {
        String errorMessage;
        if (null != ex) {
            if (ex.getLocalizedMessage() == null) {
                errorMessage = getResourceStrings().getUserCommonString("ERROR_UNEXPECTED");
            } else {
                errorMessage = ex.getLocalizedMessage();
            }
        } else {
            errorMessage = getResourceStrings().getCommonString("MESSAGE_NULL_EXCEPTION");
        }
        updateMessageSystem(false, "error", errorMessage);
    }

    /**
     * Schedules, 50 ms later, a call on the page element oraImgVwr that uploads the viewer's
     * current document, passing the application list's client id.
     */
    private void applet_commandUploadCurrentDocument() {
        FacesContext ctxt = FacesContext.getCurrentInstance();
        String script = "setTimeout(\"document.getElementById('oraImgVwr').commandUploadCurrentDocument('" +
                        selectOneApplication.getClientId(ctxt) + "')\", 50)";
        executeClientScript(script);
    }
    /**
     * The viewer reports "0" when no document was selected there, which shows an error; any other
     * id is treated as a newly created document.
     */
    public void handleUpdateSuccess(ClientEvent clientEvent) {
        String newDocId = (String)clientEvent.getParameters().get("documentId");
        if (newDocId.equals("0")) {
            updateMessageSystem(false, "error",
                                getResourceStrings().getUserDocumentString("DOC_ERROR_SELECT_DOC_IN_VIEWER"));
            AdfFacesContext ctxt = AdfFacesContext.getCurrentInstance();
            ctxt.addPartialTarget(msgErr);
            ctxt.addPartialTarget(vwDocLk);
            return;
        }
        documentCreateIsComplete(newDocId);
    }
    
    /**
     * Stores the application and non-null field values in the session under
     * STAGEDDOCUMENTMETADATA_KEY, clears the file inputs, shows the staged message, and only then
     * tells the applet to upload, so the staged metadata exists when the upload arrives. Failures
     * are logged and shown.
     */
    private void createViewerDocument() {
        LogPoint lp = logger.logEnteringMethod("createViewerDocument");
        try {
            NameId appId = new NameId(application.getId());
            List<Document.FieldValue> fldVls = getFieldValuesMap_asList(true);
            // Put in staging
            StagedDocumentMetadata smd = new StagedDocumentMetadata(appId, fldVls);
            getAdfIsolator().setHttpSessionAttribute(smd, STAGEDDOCUMENTMETADATA_KEY);
            // Reset the file fields
            resetInputFile();
            resetSupportFile();
            logger.finest(lp, "Create data staged...");
            // Copy info above into the UI layer
            documentCreateStaged();
            // Build a command to have the applet manage the content upload 
            // into this new document.
            applet_commandUploadCurrentDocument();
        } catch (Exception e) {
            logger.logException(lp, e);
            showMessage(e);
        } finally {
            logger.exiting(lp);
        }
    }

    /**
     * Creates the document from the chosen file with non-null field values, attaches any
     * supporting content, submits it to workflow and shows the created message. On any failure the
     * file inputs and key are cleared too, so the user must choose them again.
     */
    private void createDocument() {
        final LogPoint lp = logger.logEnteringMethod("createDocument");
        try {
            UploadedFile fileToIndex = getDocumentFile();
            NameId appId = new NameId(application.getId());
            List<Document.FieldValue> fldVls = getFieldValuesMap_asList(true);
            String fileName = fileToIndex.getFilename();
            final LogPoint lpd = logger.logEnteringDependency("createDocument", DocumentService.class);
            
            // Supporting content may not be uploaded without a supporting content key.
            if (supportingContent!=null && (supporting_content_key == null || supporting_content_key.trim().length() == 0)) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-02022", new String[0]);
            }
            String documentId =
                getDocumentService().createDocument(fileToIndex.getInputStream(),fileName,appId,fldVls,false);
            
            if (supportingContent!=null) {
                // The supporting stream is checked after the document exists, and a second stream
                // is opened for the actual content.
                InputStream validationStream = supportingContent.getInputStream();
                try {
                    validateInputStream(validationStream, supportingContent.getFilename());
                } finally {
                    if (validationStream != null) {
                        validationStream.close();
                    }
                }
                InputStreamDataSource fileDS = new InputStreamDataSource(supportingContent.getInputStream());
                DataHandler handler = new DataHandler(fileDS);
                getDocumentService().setSupportingContent(documentId, supporting_content_key, supportingContent.getFilename(), handler);
            }
            getDocumentService().submitToWorkflow(documentId);
            logger.logExitingDependency(lpd);
            // Reset the file fields
            resetInputFile();
            resetSupportFile();
            resetSupportContentValue();
            logger.finest(lp, "Created document: " + documentId.toString());
            documentCreateIsComplete(documentId);
        } catch (Exception e) {
            resetInputFile();
            resetSupportFile();
            resetSupportContentValue();
            logger.logException(lp, e);
            showMessage(e);
        } finally {
            logger.exiting(lp);
        }
    }

    /**
     * Checks that the stream exists and is not empty.
     * 
     * @param stream
     * @param streamFileName original file name
     * @throws ImagingException
     */
    public void validateInputStream(InputStream stream, String streamFileName) throws ImagingException {
        String fileName = "";
        if(streamFileName != null && !streamFileName.isEmpty()) {
            fileName = streamFileName;
        }
        try {
            if(stream==null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-02012", new String[] {fileName});
            } else {
                if(stream.available() == 0) {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02035", new String[] {fileName});
                }
            }
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-02012", new String[] {fileName});
        }
    }

    /**
     * The completion hooks are protected so subclasses can replace the success message.
     */
    protected void documentCreateIsComplete(String createdDocumentId) {
        showDocumentCreatedMessage(getResourceStrings().getUserDocumentString("DOCUMENT_MESSAGE_CREATE_SUCCESS"), createdDocumentId);
    }
    
    protected void documentCreateStaged() {
        showMessage(getResourceStrings().getUserDocumentString("DOCUMENT_MESSAGE_CREATE_STAGED"));
    }

    protected void documentCopyIsComplete(String copiedDocumentId) {
        showMessage(getResourceStrings().getUserDocumentString("DOCUMENT_MESSAGE_COPY_SUCCESS") +
                    " (" + copiedDocumentId + ")");
    }

    protected void documentMoveIsComplete(String movedDocumentId) {
        showMessage(getResourceStrings().getUserDocumentString("DOCUMENT_MESSAGE_MOVE_SUCCESS") +
                    " (" + movedDocumentId + ")");
    }

    public UploadedFile getDocumentFile() {
        return theDocumentFile;
    }
    
    public UploadedFile getSupportingContent() {
        return supportingContent;
    }
    
    public void setSupportingContent(UploadedFile supportingContent) {
       this.supportingContent = supportingContent;
    }

    /**
     * A null file is accepted and only logged, which clears the chosen file.
     */
    public void setDocumentFile(UploadedFile documentFile) {
        final LogPoint lp = logger.logEnteringMethod("setDocumentFile");
        try {
            if (documentFile == null) {
                logger.finest(lp, "in setDocumentFile Uploaded file is null.");
            }
            theDocumentFile = documentFile;
        } catch (Exception e) {
            logger.logException(lp, e);
            showMessage(e);
            theDocumentFile = null;
        } finally {
            logger.exiting(lp);
        }

    }

    /**
     * Clears first, so an event with no new file leaves no file chosen.
     */
    public void fileChosen(ValueChangeEvent event) throws IOException, Exception {
        theDocumentFile = null;
        UploadedFile file = (UploadedFile) event.getNewValue();
        if(file!=null) {
           setDocumentFile(file);
        }
    }
    
    public void supportFileChosen(ValueChangeEvent event) throws IOException, Exception {
        supportingContent = null;
        UploadedFile file = (UploadedFile) event.getNewValue();
        if(file!=null) {
           setSupportingContent(file);
        }
    }

    /**
     * Updates the current document's content and field values, then refreshes it.
     */
    private void updateDocument() {
        final LogPoint lp = logger.logEnteringMethod("updateDocument");
        try {
            String documentId = getDocument().getId();
            LocalDocumentService docServ = getDocumentService();
            InputStream inptStrm = null;
            String fileName = null;
            UploadedFile fileToIndex = getDocumentFile();
            if(fileToIndex != null) {
                inptStrm = fileToIndex.getInputStream();
                if (inptStrm != null) {
                    fileName = fileToIndex.getFilename();
                } 
            } else {
                isUpdate = false;
                logger.finest(lp, "in updateDocument fileToIndex is null.  Document file will not be updated.");
            }
            List<Document.FieldValue> fldValues = getFieldValuesMap_asList(false);
            if (fldValues != null) {
                logger.finest(lp, "in updateDocument fldValues has " + fldValues.size() + " items.");
            } else {
                logger.finest(lp, "in updateDocument fldValues is null.");
            }
            final LogPoint lpde = logger.logEnteringDependency("updateDocument", DocumentService.class);
            docServ.updateDocument(documentId, inptStrm, fileName, fldValues,false);
            logger.logExitingDependency(lpde);
            resetInputFile();
            resetSupportFile();
            // keepLock re-locks with the field values section; otherwise an existing lock held by
            // this user is released.
            if (keepLock) {
                final LogPoint lpdu = logger.logEnteringDependency("lockDocument", DocumentService.class);
                docServ.lockDocument(documentId,
                                     Document.SectionSet.of(Document.SectionFlag.FIELDVALUES));
                logger.logExitingDependency(lpdu);
            } else {
                if(getIsLockedToMe()) {
                  final LogPoint lpdu = logger.logEnteringDependency("unlockDocument", DocumentService.class);
                  docServ.unlockDocument(documentId);
                  logger.logExitingDependency(lpdu);
                }
            }
            // Flush out any places along the stack that have this current state.
            releaseDocument(this.document.getId(), null, Document.SectionSet.all());
            // Uses the held document's version, taken before the refreshed document replaces it.
            releaseDocument(this.document.getId(), this.document.getProperties().getVersion(), Document.SectionSet.all());
            
            Document refreshedDocument = docServ.getDocument(this.document.getId(), Document.SectionSet.all());
            setDocument(refreshedDocument);
            UpdateDocument ud = getAdfManagedBean("backing_PageDialogs_UpdateDocument", UpdateDocument.class);
            ud.setSourceDocument(refreshedDocument);
            autoUpdateUI(documentId, "DOCUMENT_MESSAGE_UPDATE_SUCCESS");
        } catch (Exception e) {
            logger.logException(lp, e);
            showMessage(e);
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Chooses the keep-lock label when the document is locked by anyone and the lock label
     * otherwise. A failed check for another user's lock is treated as locked, and a failed check
     * for the user's own lock as not locked.
     */
    public String getKeepLockedString() {
        String retVal = "No Label";
        
        Boolean isLockedToOther = false;
        try {
            isLockedToOther = getIsLockedToOther();
        } catch (Exception e) {
            reportErrorInUI(e);
            isLockedToOther = true;
        }
        if(isLockedToOther){
            retVal = getResourceStrings().getUserDocumentString("DOCUMENT_KEEP_LOCK_LABEL");
        } else {
            Boolean isLockedToMe = false;
            try {
                isLockedToMe = getIsLockedToMe();
            } catch (Exception e) {
                reportErrorInUI(e);
                isLockedToMe = false;
            }
            if(isLockedToMe){
                retVal = getResourceStrings().getUserDocumentString("DOCUMENT_KEEP_LOCK_LABEL");
            } else {
                retVal = getResourceStrings().getUserDocumentString("DOCUMENT_LOCK_DOCUMENT_LABEL");
            }
        }
        return retVal;
    }

    /**
     * The document id argument is not used; the message key is resolved and editing may turn off.
     */
    private void autoUpdateUI(String newDocumentId, String messageDocStringId) {
        showMessage(getResourceStrings().getUserDocumentString(messageDocStringId));
        autoDisableEditMode();
    }

    /**
     * Any document without an id, or no document at all, maps to "".
     */
    private void setDocumentIdFromDocument(Document doc) {
        if(null != doc && null != doc.getId()) {
            setDocumentId(doc.getId());
        } else {
            setDocumentId("");
        }
    }

    public void setDocumentId(String newDocumentId) {
        this.documentId = newDocumentId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setVersion(Long newVersion) {
        this.version = newVersion;
    }

    public Long getVersion() {
        return version;
    }

    public Boolean getFileUploadIsRequired() {
        return getBeanMode().isFileUploadRequired();
    }

    public Boolean getFileUploadIsVisible() {
        return getBeanMode().isFileUploadVisible();
    }
    public Boolean getFileUploadIsReadOnly(){
        return isReadOnlyFileProps();
    }
    
    /**
     * Reads the system setting each call; null or an ImagingException gives DEFAULT_VALUE.
     */
    public boolean isSupportingContentFieldVisible() {
        Boolean sysValue;
		try {
			sysValue = new IpmSystemConfig().getSupportingContentFields();
     		if (sysValue == null) {
         	logger.finest("Null value returned for SupportingContentFields property from system MBean. Returning "
                	+ DEFAULT_VALUE);
         	sysValue = DEFAULT_VALUE;
        	}
		} catch (ImagingException ex) {
        	logger.finest("Exception when getting SupportingContentFields property from system MBean. Returning "
                + DEFAULT_VALUE);
        	sysValue = DEFAULT_VALUE;
		} 
       	logger.fine("Returning SupportingContentFields = " + sysValue);
        return sysValue;
    }

    /**
     * Gives the text "No Document" rather than null when nothing is held.
     */
    public String getOriginalFilename() {
        Document doc = getDocument();
        if(doc == null) {
            return "No Document";
        }
        return doc.getName();
    }
    
    private void autoDisableEditMode() {
        if (isReadOnlyOnSave()) {
           setEditing(false);
        }
    }

    /**
     * Returns the same outcome whether the create succeeded or not; failures appear only through
     * the message area.
     */
    public String buttonCreate_action() {
        if (getBeanMode() == DocumentBeanMode.CREATEWITHVIEWER)
            createViewerDocument();
        else
            createDocument();
        return "CreateComplete";
    }
    
    /**
     * Takes the application's id before initializeDialogContent clears it, then reloads that
     * application with a forced rebuild. It also drops URL tool state, file inputs and every input
     * under the form layout, so the form returns empty for the same application.
     */
    public String performResetNavigation() {
        if(toolParameters != null && toolParameters.getIsUrlToolCall()) {
            toolParameters = null;
            hiddenFieldsMap = null;
        }
        NameId appId = null;
        if(application != null) {
            appId = new NameId(application.getId(), application.getName());
        } else {
            selectedApplicationNameId = null;
        }
        initializeDialogContent();
        if (appId != null) {
            initialize(appId, null, true);
        }
        resetInputFile();
        resetSupportFile();
        resetFieldValues();
        return "ReturnToDefaultView";
    }

    public String buttonReset_action() {
        return "ResetComplete";
    }


    public Boolean getFieldsAreReadOnly() {
        return getBeanMode().isReadOnlyFields();
    }

    public String buttonEdit_action() {
        final LogPoint lp = logger.logEnteringMethod("buttonEdit_action");
        String retVal = "ViewToUpdate";
        logger.exiting(lp);
        return retVal;
    }

    /**
     * NONE when no mode was ever set.
     */
    public DocumentBeanMode getOriginalUseMode() {
        if(originalUseCase == null) {
            return DocumentBeanMode.NONE;
        }
        return originalUseCase;
    }

    public DocumentBeanMode getBeanMode() {
        if(selectedMode == null) {
            return DocumentBeanMode.NONE;
        }
        return selectedMode;
    }

    /**
     * The first call also fixes originalUseCase. VIEW turns editing off and read-only-on-save on,
     * while other modes leave both flags unchanged.
     */
    public void setUseMode(DocumentBeanMode newMode) {
        selectedMode = newMode;
        if(originalUseCase == null) {
            originalUseCase = selectedMode;
        }
        if (DocumentBeanMode.VIEW.equals(selectedMode)) {
            setEditing(false);
            setReadOnlyOnSave(true);
        }
    }

    public Boolean getRenderCopyAnnotationsChk() {
        return getBeanMode().isCopyButtonRendered();
    }

    public String buttonCopy_action() {
        copyDocument();
        return "CopyComplete";
    }

    public boolean getCopyAnnotations() {
        return copyAnnotations;
    }

    public void setCopyAnnotations(boolean newValue) {
        copyAnnotations = newValue;
    }
    
    /**
     * Copies the held document into the current application with its non-null field values. The
     * source id is kept as a fallback until the service returns the new id. Failures are logged
     * and shown.
     */
    protected void copyDocument() {
        final LogPoint lp = logger.logEnteringMethod("copyDocument");
        try {
            List<Document.FieldValue> flds = getFieldValuesMap_asList(true);
            Boolean copyAnnots = getCopyAnnotations();
            NameId appNameId = new NameId(getApplication().getId());
            String documentToCopy = getDocument().getId();
            String documentId = getDocument().getId();
            final LogPoint lpd = logger.logEnteringDependency("copyDocument", DocumentService.class);
            try {
                documentId =
                    getDocumentService().copyDocument(documentToCopy + "", appNameId,
                                                      flds, copyAnnots);
            } finally {
                logger.logExitingDependency(lpd);
            }
            documentCopyIsComplete(documentId);
        } catch (Exception e) {
            logger.logException(lp, e);
            showMessage(e);
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Moves only when the document is unlocked or locked by the current user; otherwise an
     * ImagingException with a lock message key is raised and shown like any other failure.
     */
    protected void moveDocument() {
        final LogPoint lp = logger.logEnteringMethod("moveDocument");
        try {
            String lockedBy = getDocument().getProperties().getLockedBy();
            if (null == lockedBy || lockedBy.isEmpty() || getCurrentUser().getName().equals(lockedBy)) {
                List<Document.FieldValue> flds = getFieldValuesMap_asList(true);
                NameId appNameId = new NameId(getApplication().getId());
                String documentId = getDocument().getId();
                final LogPoint lpdm = logger.logEnteringDependency("moveDocument", DocumentService.class);
                try {
                    documentId = getDocumentService().moveDocument(documentId + "", appNameId, flds);
                } finally {
                    logger.logExitingDependency(lpdm);
                }
                documentMoveIsComplete(documentId);
           } else {
               throw new ImagingException(super.getUserLocale(),"TCM-02006", new String[0]);
           }
        } catch (Exception e) {
            logger.logException(lp, e);
            showMessage(e);
        } finally {
            logger.exiting(lp);
        }        
    }
    
    /**
     * Sets MOVE_COMPLETE even when moveDocument reported a failure.
     */
    public String buttonMove_action() {
        moveDocument();
        setUseMode(DocumentBeanMode.MOVE_COMPLETE);
        return "MoveComplete";
    }

    /**
     * Sets isUpdate for the duration of updateDocument. When the flow began in VIEW mode, it
     * returns to VIEW and queues a viewer refresh in the content region; otherwise it clears
     * isUpdate and ends the update.
     */
    public String buttonUpdate_action(ActionEvent actionEvent) {
        isUpdate = true;
        updateDocument();
        if (DocumentBeanMode.VIEW.equals(getOriginalUseMode())) {
            setUseMode(DocumentBeanMode.VIEW);
            queueActionEventInRegion("ContentRegion:RefreshViewer", actionEvent);
            return "UpdateToView";
        } else {
            isUpdate = false;
            return "UpdateComplete";
        }
    }

    /**
     * Drops the cached test document so permission and lock checks fetch again.
     */
    public String cancelToView() {
        setUseMode(DocumentBeanMode.VIEW);
        resetTestDocument();
        return "ReturnToView";
    }

    /**
     * Rebuilds the field map from the held document, which discards unsaved edits, before
     * restoring the original mode and notifying the consumer.
     */
    public String buttonCancel_action() {
        // Cancel pending updates to document field values
        Document doc = getDocument();
        updateFieldValuesMap(doc);
        setUseMode(getOriginalUseMode());
        fireCancelSelected();
        return "Cancel";
    }

    /**
     * The application list is read-only whenever isEditing is false.
     */
    public Boolean getApplicationListIsReadOnly() {
        if (!isEditing()) {
            return true;
        }
        return false;
    }

    public Boolean getMessageIsDocument() {
        return messageIsDocument;
    }

    protected void setMessageIsDocument(Boolean messageIsDocument) {
        this.messageIsDocument = messageIsDocument;
    }
    
    /**
     * Rendered only in modes that show descriptions and when the application has non-empty
     * description text.
     */
    public Boolean getRenderDescription() {
        if(getBeanMode().isDescriptionRendered()) {
            String theDescription = getDescription();
            if(theDescription != null && !theDescription.isEmpty()){
                return true;
            }
        }
        return false;
    }

    /**
     * Never returns null: "" when there is no application or no description.
     */
    public String getDescription() {
        Application app = getApplication();
        if(null != app){
            String description = app.getDescription();
            if(description == null) {
                return "";
            }
            return description;
        }
        return "";
    }

    /**
     * Fetches permissions and lock state again for the update check.
     */
    public String prepareToUpdate() {
        setUseMode(DocumentBeanMode.UPDATE);
        resetTestDocument();
        return "UpdateReady";
    }

    /**
     * Compares the cached test document's lock owner with the session user's name; an unlocked
     * document or one with no properties counts as not locked to others.
     */
    public Boolean getIsLockedToOtherViewerDoc() throws Exception {
        Document document = getTestDocument();
        if (document != null) {
            String lockedBy = null;
            if (document.getProperties() != null) {
                lockedBy = document.getProperties().getLockedBy();
            }

            if (lockedBy != null && !(lockedBy.equals(""))) {
                String myName = getAdfIsolator().getImagingSessionManagedBean().getUserName();
                if (!lockedBy.equals(myName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Fetches fresh properties from the service instead of using the held copy, so a lock taken
     * after loading is seen.
     */
    public Boolean getIsLockedToOther() throws Exception {
        if (getDocument()!=null){
           Document updatedDocument = getDocument(getDocument().getId(),null, 
                Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
            if (updatedDocument != null) {
                String lockedBy = updatedDocument.getProperties().getLockedBy();
                if (lockedBy != null && !(lockedBy.equals(""))) {
                    String myName = getAdfIsolator().getImagingSessionManagedBean().getUserName();
                    if (!lockedBy.equals(myName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Unlike getIsLockedToOther, this reads the held document's properties without fetching again.
     */
    public Boolean getIsLockedToMe() throws Exception {
        if (getDocument() != null) {
            String lockedBy = getDocument().getProperties().getLockedBy();
            if (lockedBy != null && !(lockedBy.equals(""))) {
                String myName = getAdfIsolator().getImagingSessionManagedBean().getUserName();
                if (lockedBy.equals(myName)) {
                    return true;
                }
            }
        }
        return false;
    }
    public String getCurrentDocumentId() {
        Document doc = getDocument();
        if (doc != null) {
            String did = doc.getId();
            if(did != null) {
                 return did;
            }
        }
        return "";
    }
    /**
     * Any exception from the lock check propagates to the caller.
     */
    public Boolean getIsNotLockedToOther() throws Exception {
        return !getIsLockedToOther();
    }

    
    public void setMsgErr(RichMessage msgErr) {
        this.msgErr = msgErr;
    }

    public RichMessage getMsgErr() {
        return msgErr;
    }
    
    public void setVwDocLk(RichCommandLink vwDocLk) {
        this.vwDocLk = vwDocLk;
    }

    public RichCommandLink getVwDocLk() {
        return vwDocLk;
    }

    public void setGoLinkApplet(RichGoLink goLinkApplet) {
        this.goLinkApplet = goLinkApplet;
    }

    public RichGoLink getGoLinkApplet() {
        return goLinkApplet;
    }

    public String buttonOpenViewer_action() {
        setUseMode(DocumentBeanMode.CREATEWITHVIEWER);
        return "OpenViewer";
    }
    public String buttonCloseViewer_action() {
        setUseMode(DocumentBeanMode.CREATE);
        return "CloseViewer";
    }

    public Boolean getApplicationListIsRequired() {
        if (isAllowApplicationSelect()) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean getRenderApplicationList() {
        if (isAllowApplicationSelect()) {
            return true;
        } else {
            return false;
        }
    }

    public void setSelectOneApplication(RichSelectOneChoice selectOneChoice1) {
        this.selectOneApplication = selectOneChoice1;
    }

    public RichSelectOneChoice getSelectOneApplication() {
        return selectOneApplication;
    }

    public void setInputFileIndexedDocument(RichInputFile inputFile1) {
        this.inputFileIndexedDocument = inputFile1;
    }

    public RichInputFile getInputFileIndexedDocument() {
        return inputFileIndexedDocument;
    }
    
    /**
     * Both the component's submitted value and the bean's file are cleared, so neither resubmits
     * the old file.
     */
    private void resetInputFile() {
        if (inputFileIndexedDocument != null) {
            inputFileIndexedDocument.resetValue();
        }
        theDocumentFile=null;
    }
  
    public void setSupportingContentDocument(RichInputFile supportingContentDocument) {
        this.supportingContentDocument = supportingContentDocument;
    }

    public RichInputFile getSupportingContentDocument() {
        return supportingContentDocument;
    }
    
    /**
     * Same pattern as resetInputFile, for the supporting content input.
     */
    private void resetSupportFile() {
        if (supportingContentDocument != null) {
            supportingContentDocument.resetValue();
        }
        supportingContent=null;
    }
    
    public void setSupporting_content_key(String supporting_content_key) {
        this.supporting_content_key = supporting_content_key;
    }

    public String getSupporting_content_key() {
        return supporting_content_key;
    }

    public void setAppPanelFormLayout(RichPanelFormLayout appPanelFormLayout) {
        this.appPanelFormLayout = appPanelFormLayout;
    }

    public RichPanelFormLayout getAppPanelFormLayout() {
        return appPanelFormLayout;
    }
    /**
     * Clears both the bound input and the stored key.
     */
    private void resetSupportContentValue() {
        if (support_content_key != null) {
            support_content_key.resetValue();
        }
        supporting_content_key=null;
    }
    
    /**
     * Clears the supporting key, then visits every component under the application form layout.
     * ADF and JSF inputs are reset with resetValue, and other editable holders are cleared by
     * hand. ACCEPT continues the visit into children.
     */
    private void resetFieldValues() {
        resetSupportContentValue();
        // Reset all input components on the application panel form layout
        if (appPanelFormLayout != null) {
            FacesContext fctx = FacesContext.getCurrentInstance();
            VisitContext visitContext =
                RequestContext.getCurrentInstance().createVisitContext(fctx, null, null, null);
            UIComponent startFrom = appPanelFormLayout;
            UIXComponent.visitTree(visitContext, startFrom, new VisitCallback() {
                public VisitResult visit(VisitContext context, UIComponent target) {
                    if (target instanceof UIXEditableValue) {
                        ((UIXEditableValue)target).resetValue();
                    } else if (target instanceof UIInput) {
			((UIInput)target).resetValue();
                    } else if (target instanceof EditableValueHolder) {
                        // handle non-ADF barebone input also
                        EditableValueHolder evh = (EditableValueHolder)target;
                        // Plain EditableValueHolder has no resetValue, so value, submitted value,
                        // local flag and validity are cleared one by one.
                        evh.setValue(null);
                        evh.setSubmittedValue(null);
                        evh.setLocalValueSet(false);
                        evh.setValid(true);
                    } 
                    return VisitResult.ACCEPT;
                }
            });
        }
    }

    /**
     * Content can be updated exactly when the held document grants write permission.
     */
    public boolean isUpdatingContent() {
        if (null == getDocument() || null == getDocument().getPermissions()) {
            return false;
        } else {
            return getDocument().getPermissions().getWrite();
        }
    }

    private boolean isUpdatingMetadata() {
        if (null == getDocument() || null == getDocument().getPermissions()) {
            return false;
        } else {
            return getDocument().getPermissions().getWrite();
        }
    }

    /**
     * File properties show in any updating mode, or while editing in a mode that renders the
     * toolbar.
     */
    public boolean isRenderFileProps() {
        if (getBeanMode().isUpdating() || (isEditing() && getBeanMode().isToolbarRendered())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read-only only in updating modes where the document lacks write permission.
     */
    public boolean isReadOnlyFileProps() {
        if (getBeanMode().isUpdating() && !isUpdatingContent()) {
            return true;
        } else {
            return false;
        }
    }

    public void setKeepLock(boolean keepLock) {
        this.keepLock = keepLock;
    }

    public boolean isKeepLock() {
        return keepLock;
    }

    /**
     * Compares the held document's lock owner with the logged-in user name; false when there is no
     * document, properties or lock.
     */
    public boolean isLockedToCurrentUser() throws Exception {
        if (null != getDocument() && null != getDocument().getProperties() &&
            null != getDocument().getProperties().getLockedBy()) {
            return getDocument().getProperties().getLockedBy().equals(super.getLoggedInUserName());
        } else {
            return false;
        }
    }
    
    /**
     * Only the create modes are checked: at least one creatable application must exist, or an
     * access-denied message is posted and false returned. A failed cache read also returns false,
     * with no message.
     */
    public boolean getHasAccess() {
        DocumentBeanMode useMode = getBeanMode();
        boolean validApplicationLists = true;
        if (DocumentBeanMode.CREATE.equals(useMode) || DocumentBeanMode.CREATEWITHVIEWER.equals(useMode)) {
            try {
                if (getCacheList(ListCreateDocumentApplicationsCache.class, NameId.class).size() < 1){
                    validApplicationLists = false;
                    String errorTitle = getResourceStrings().getUserCommonString("ERROR_ACCESS_DENIED");
                    String errorMessage = errorTitle;
                    super.setCommonMessage(errorMessage, errorTitle, true);
                }
            } catch ( Exception ex) {
                ExceptionHandler.logAndIgnoreException(ex);
                validApplicationLists = false;
            }
        }
        return validApplicationLists;
    }

    /**
     * Used as a value binding, but it works by queueing a client script that loads the viewer for
     * the applet link, and it returns "". A failed config read leaves Java-install verification
     * on.
     */
    public String getGoLinkAppletDest() {
        FacesContext ctxt = FacesContext.getCurrentInstance();
        String clientId = goLinkApplet.getClientId(ctxt);
        
        // Whether the viewer should verify the Java install:
        String viewVerifyJavaInstall = "true";
        try {
            viewVerifyJavaInstall = String.valueOf(new IpmSystemConfig().getViewVerifyJavaInstall());
        } catch (Exception e) {
            // Leave the default
            viewVerifyJavaInstall = "true";
        }

        // Is this the Fusion Apps most-current embedded viewer.
        HttpServletRequest hsrq = (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();
        StringBuffer url = hsrq.getRequestURL();
        // When the ServerInfo mode check holds on a Viewer.jspx request, the script gets "true"
        // for its second argument and turns verification off.
        if (ServerInfo.isFusionAppsMode() && url.indexOf("Viewer.jspx") > 0) {
            String isAlta = "true";
            viewVerifyJavaInstall = "false";
            executeClientScript("oraipm_loadViewerDocument('" + clientId + "','" + isAlta + "','" + viewVerifyJavaInstall+"')");
        } else {
            executeClientScript("oraipm_loadViewerDocument('" + clientId + "','false','" + viewVerifyJavaInstall + "')");
        }
        return "";
    }

    /**
     * Both annotation checks defer to ImagingDocument using the application's document
     * permissions; with no application they give false and null.
     */
    public boolean isCanAnnotate() {
        boolean canAnnotate = false;
        Application app = getApplication();
        if(null != app) {
            canAnnotate = ImagingDocument.isCanAnnotate(app.getDocumentPermissions());
        }
        return canAnnotate;
    }
    
    public String getAnnotSecurity() {
        String annotSecurity = null;
        Application app = getApplication();
        if(null != app) {
            annotSecurity = ImagingDocument.getAnnotSecurity(app.getDocumentPermissions());
        }
        return annotSecurity;
    }

    /**
     * Defaults to true unless the session holds a Boolean under IS_PROPERTIES_TAB_ON_LEFT.
     */
    public boolean isPropertiesTabOnLHS() {
        boolean propsOnLhs = true;
        FacesContext facesContext = FacesContext.getCurrentInstance();
        if (facesContext != null) {
            Object obj = facesContext.getExternalContext().getSessionMap().get(ImagingUIConstants.IS_PROPERTIES_TAB_ON_LEFT);
            if (obj != null && obj instanceof Boolean) {
                propsOnLhs = ((Boolean)obj).booleanValue();
            }
        }
        return propsOnLhs;
    }

    /**
     * Clears the cache first, so each call fetches the document again.
     */
    public Boolean getIsValidDocument(){
        boolean isValid = false;
        resetTestDocument();
        Document document = getTestDocument();
        if (document != null) {
            isValid = true;
        }
        return isValid;
    }
    
    public String getViewerDocMsgErr() {
       return (viewerDocMsgErr != null ? viewerDocMsgErr : "");
    }
    
    /**
     * Fetches properties and permissions once and caches them. On failure it stores the error text
     * for getViewerDocMsgErr and returns null without caching, so the next call tries again.
     */
    private Document getTestDocument() {
        final LogPoint lp = logger.logEnteringMethod("getTestDocument");
        if (null != getDocument()) {
            try {
                if (testDocument == null) {
                   LocalDocumentService docSvc = getDocumentService();
                   testDocument =
                      docSvc.getDocument(getDocument().getId(),
                                               Document.SectionSet.of(Document.SectionFlag.PROPERTIES,
                                                                     Document.SectionFlag.PERMISSIONS));
                
                }
                return testDocument;
            } catch (Exception e) {
                 viewerDocMsgErr = e.getMessage();
                 logger.logException(lp, e);
            } finally {
                 logger.exiting(lp);
            }
        }
      return null;
    }
    
    private void resetTestDocument() {
        testDocument = null;
        viewerDocMsgErr = null;
    }
    
    /**
     * Recomputes from the viewer default on each call rather than trusting the stored field.
     */
    public boolean isAdfViewer() {
        // Get the state of viewer selection
        adfViewer = isViewerAdfByDefault();
        return adfViewer;
    }
  
    /**
     * Map facade for page expressions: get with a field definition key returns a new
     * DecimalValidator for that field's scale, and any other key returns null. The remaining
     * operations store nothing; size is 0 while isEmpty is false.
     */
    public static class DecimalValidatorMap implements Map{
        public DecimalValidatorMap() {
        }

        public Object get(Object key) {
            if(Application.FieldDefinition.class.isAssignableFrom(key.getClass())) {
                Application.FieldDefinition fd = (Application.FieldDefinition)key;
                return new DecimalValidator(fd.getScale());
            } else {
                return null;
            }
        }

        public int size() {
            return 0;
        }

        public boolean isEmpty() {
            return false;
        }

        public boolean containsKey(Object key) {
            return false;
        }

        public boolean containsValue(Object value) {
            return false;
        }

        public Object put(Object key, Object value) {
            return null;
        }

        public Object remove(Object key) {
            return null;
        }

        public void putAll(Map m) {
        }

        public void clear() {
        }

        public Set keySet() {
            return Collections.emptySet();
        }

        public Collection values() {
            return Collections.emptySet();
        }

        public Set entrySet() {
            return Collections.emptySet();
        }

       /**
        * Per-field validator carrying the decimal scale into validateFieldDecimalValue.
        */
       public static class DecimalValidator extends ImagingADFBean {
            private int scale = 0;

            public DecimalValidator(int scale) {
                this.scale = scale;
            }

            /**
             * Null passes; other values are converted through their string form to BigDecimal, and
             * the parent bean checks the scale.
             */
            public void validateDecimalValue(FacesContext facesContext,
                                             UIComponent uiComponent,
                                             Object value) throws ValidatorException {
                if (value != null) {
                    String valueAsString = value.toString();
                    BigDecimal validateDecimal = new BigDecimal(valueAsString);
                    super.validateFieldDecimalValue(scale, validateDecimal);
                }
            }
        }
        
    }
}
