/*
 * Backs a popup that uploads new documents, checks in a new revision of one document, or uploads a
 * document modelled on an existing one, with m_UploadType choosing which of the three flows
 * applies. Files arrive by drag and drop, scanning or a plain file input; each becomes an
 * UploadDocument in m_Documents and gets a metadata Form in m_FormList, and row i of one list
 * belongs with row i of the other. Client events report transfer progress and deletions, which
 * update byte counters, the upload button and the server-side temporary files named by tokens.
 * When upload is clicked, every form is validated and turned into a Revision, each file is checked
 * in through DocumentManager, and localized success or failure messages are registered. The popup
 * fetch handler initialize must run before files are added, because it creates the form list and
 * loads the folder, limits and workflow defaults.
 */
package oracle.wcc.adf.vc.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.layout.RichPanelSplitter;
import oracle.adf.view.rich.component.rich.layout.RichShowDetailHeader;
import oracle.adf.view.rich.component.rich.nav.RichButton;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.adf.view.rich.util.ResetUtils;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.AccPreferencesBean;
import oracle.wcc.adf.vc.DocInfoBean;
import oracle.wcc.adf.vc.DocumentsBean;
import oracle.wcc.adf.vc.DynamicFormBean;
import oracle.wcc.adf.vc.ElFunctions;
import oracle.wcc.adf.vc.MainBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.WccSessionData;
import oracle.wcc.adf.vc.help.WccHelpDefinition;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.resource.UploadBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.myfaces.trinidad.event.DisclosureEvent;
import org.apache.myfaces.trinidad.model.UploadedFile;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Other code and pages look this bean up by the EL name wccCheckInUploadBean, as
 * getCurrentInstance does. Being view scoped and Serializable, it keeps the file list, forms and
 * counters while the page view stays the same.
 */
@ManagedBean(name = "wccCheckInUploadBean")
@ViewScoped
public class CheckInUploadBean implements Serializable {
    /**
     * Profile passed to the upload form and shown in the upload messages. When it is null or its
     * display label is blank, the messages switch to their default-profile wording.
     */
    private Profile m_DocProfile;
    //Folder associated with Unfiled,Library and LibraryFolder for normal upload workflow action
    private Folder m_Folder; 
    //GUID of the parent folder for check-in
    private String m_FolderGUID;
    /**
     * Holds one of UPLOAD, CHECKIN_NEW_REVISION or UPLOAD_SIMILAR_DOCUMENT and drives almost every
     * branch here. With any other value, most message getters return null or an empty string and
     * initializeForm builds no form.
     */
    private String m_UploadType;

    /**
     * One entry per chosen file, in the order the client lists them. Client progress and delete
     * events address rows by this index, and m_FormList is expected to hold the matching form at
     * the same index.
     */
    private ArrayList<UploadDocument> m_Documents;
    /**
     * The three target-location codes returned by getTargetLocationType and compared with equals
     * by the message builders.
     */
    private final static String UPLOAD_UNFILED = "Unfiled";
    private final static String UPLOAD_TO_LIBRARY_ROOT = "Library";
    private final static String UPLOAD_TO_LIBRARY_FOLDER = "LibraryFolder";
    /**
     * The three upload modes compared against m_UploadType.
     */
    private final static String UPLOAD = "Upload";
    private final static String CHECKIN_NEW_REVISION = "CheckInNewRevision";
    private final static String UPLOAD_SIMILAR_DOCUMENT = "UploadSimilarDocument";
    /**
     * The two values kept in m_WorkflowReviewAndEditOptions and read by determineWorkflowState and
     * the workflow success messages.
     */
    private static final String WORKFLOW_OPTION_CHECKIN_AND_APRROVE = "checkInAndApprove";
    private static final String WORKFLOW_OPTION_CHECKIN_ONLY = "checkInOnly";
    /**
     * Running count of bytes that have fully arrived. Every finished file counts as at least 1024
     * bytes. updateProgress(int, int, ArrayList) rebuilds it from the rows before the reported
     * index.
     */
    private double m_BytesPosted;
    private String m_BytesPostedStr = "";
    /**
     * Set by getDropZone to 25 for UPLOAD and 1 for the two single-file modes. fileSelected
     * refuses a new file once the list size equals this value.
     */
    private int m_MaxNumberOfFiles;
    /**
     * Server URL received in handleScanEvent; the JNLP descriptor passes it to the scan
     * application as ServerURL.
     */
    private String m_ScanFileURL;
    /**
     * Set to false once a BASIC_UPLOAD_WARNING has been shown. While false, showMessage posts
     * nothing. initialize sets it back to true.
     */
    private boolean m_IsUploadSupported;

    /**
     * Revision being checked in, or used as the template for a similar upload. The
     * CHECKIN_NEW_REVISION and UPLOAD_SIMILAR_DOCUMENT paths dereference it without null checks,
     * so it must be set before the popup opens in those modes.
     */
    private Revision m_Revision;

    /**
     * Used both as the messageType marking an error in showMessage and as the client parameter key
     * holding the error code in showError.
     */
    private static final String ERROR_MESSAGE = "Error";

    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * Time in milliseconds of the last keep-alive pass over temporary files. Zero means no pass
     * has started since initialize.
     */
    private long m_KeepAliveTimestamp;
    private static final long KEEP_ALIVE_INTERVAL_IN_SECONDS = 300; // 5 minutes

    /**
     * Index of the row whose form is shown, or -1 for none. While it is -1, adding a file selects
     * row 0 automatically, and getDropZone greys out and collapses the metadata and workflow
     * panels.
     */
    private int m_RowSelectedRaw = -1;
    /**
     * Metadata forms in the same order as m_Documents. It stays null until initialize runs, so
     * file-adding handlers need the popup to have been fetched first.
     */
    private ArrayList<Form> m_FormList;
    /**
     * Cached upload profiles, reloaded by isShowProfileMenu when m_FolderProfileGUID no longer
     * matches the current folder.
     */
    private ArrayList<Profile> m_Profiles;
    private String m_FolderProfileGUID;
    /**
     * A single form editor shared by every row. setForm swaps the selected row's Form into it, and
     * getInvalidRow loads each form in turn to validate it.
     */
    private DynamicFormBean m_DynamicFormBean;
    private boolean m_IsDocPropContext;

    /**
     * Shared by every bean instance in the JVM and changed only while holding the class lock. It
     * numbers generated scan file names from 1 to 999 and then starts again at 1.
     */
    private static int s_ScanFileSequence = 0;
    private String m_ScanFileName;
    /**
     * Token of the scanned file on the server, used by scanConfirmDialogListener to ask for the
     * file's length.
     */
    private String m_ScanToken;
    private boolean m_ScanEnabled;
    /**
     * Upload limit in bytes from UploadHelper. In fileSelected, 0 means uploading is disabled, a
     * positive value is a hard limit, and a negative value skips the size check.
     */
    private long m_MaxUploadFileSize;

    /**
     * Flag exposed through getShowDetailWorkflowComp; disableWorkflow sets it together with the
     * workflow header's style.
     */
    private boolean m_IsShowDetailWorkflowCompEnabled;
    /**
     * One of the two WORKFLOW_OPTION values. initialize resets it to check-in-and-approve, or to
     * check-in-only when the revision sits in a signature step.
     */
    private String m_WorkflowReviewAndEditOptions;
    private boolean m_WorkflowSubmitForReview;
    /**
     * Folder set from outside the bean. For an initial-contribution check-in it becomes the new
     * revision's parent and picks the library or folder wording of the messages.
     */
    private Folder m_DestinationFolder;

    /**
     * m_FormList is not created here; initialize creates it on popup fetch. The dynamic form bean
     * is told the EL expression by which the page reaches it.
     */
    public CheckInUploadBean() {
        String expr = "pageFlowScope.CheckInUploadBean.dynamicFormBean";
        this.m_Documents = new ArrayList<UploadDocument>();
        this.m_IsUploadSupported = true;
        this.m_DynamicFormBean = new DynamicFormBean();
        this.m_DynamicFormBean.setDynamicFormBeanExpression(expr);
    }

    /**
     * Resolves the managed bean by its EL name and throws NullPointerException, rather than
     * returning null, when none can be resolved.
     */
    public static CheckInUploadBean getCurrentInstance() {
        CheckInUploadBean checkInUploadBean =
            (CheckInUploadBean) JsfUtils.resolveExpression("#{wccCheckInUploadBean}");
        if (checkInUploadBean == null) {
            throw new NullPointerException("Could not find a CheckInUploadBean");
        }
        return checkInUploadBean;
    }

    public Profile getDocProfile() {
        return m_DocProfile;
    }

    public void setDocProfile(Profile docProfile) {
        this.m_DocProfile = docProfile;
    }

    public String getUploadType() {
        return m_UploadType;
    }

    /**
     * True only for the two single-file modes, so the page can offer a one-file browse control.
     */
    public boolean isBrowseSingleFile() {
        boolean ret = false;
        if (CHECKIN_NEW_REVISION.equals(m_UploadType) || UPLOAD_SIMILAR_DOCUMENT.equals(m_UploadType)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Chooses the plural label only when more than one file is listed; with zero or one file the
     * singular label is used.
     */
    public String getUploadButtonTitle() {
        String title = null;
        if (this.m_Documents.size() > 1) {
            title = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_ALL");
        } else {
            title = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD");
        }
        return title;
    }

    public void setUploadType(String uploadType) {
        this.m_UploadType = uploadType;
    }

    /**
     * The drop-zone component binding is not stored in this bean. It is kept in the backing bean's
     * map keyed by this bean instance, and getPglDropZone reads it back from there.
     */
    public void setPglDropZone(RichPanelGroupLayout pglDropZone) {
        CheckInUploadBackingBean ciubb = CheckInUploadBackingBean.getCurrentInstance();
        ciubb.getPglDropZones().put(this, pglDropZone);
    }

    public RichPanelGroupLayout getPglDropZone() {
        CheckInUploadBackingBean ciubb = CheckInUploadBackingBean.getCurrentInstance();
        return ((RichPanelGroupLayout) ciubb.getPglDropZones().get(this));
    }

    /**
     * Read from the page during rendering and it returns 0 in every case. The real work is its
     * side effects: it sets the file limit, queues client scripts that wire the drop zone and the
     * temporary upload and delete URLs, and resets the detail panels when no row is selected.
     */
    public int getDropZone() {
      ExtendedRenderKitService service =
          Service.getRenderKitService(FacesContext.getCurrentInstance(),
                                      ExtendedRenderKitService.class);

      UIComponent uploadDropzoneComp = this.getPglDropZone();
      UIComponent uploadFilelistComp =
          JsfUtils.findComponentViaParent(uploadDropzoneComp, "uploadFilelist");

      String absoluteId1 = uploadDropzoneComp.getClientId();
      String absoluteId2 = uploadFilelistComp.getClientId();
      String browseButtonId = null;

      // For example, UPLOAD allows 25 files and uses the multi-file browse button, while the
      // single-file modes allow 1. Any other type leaves the limit unchanged and passes a null
      // button id into the script.
      if (UPLOAD.equals(m_UploadType)) {
        m_MaxNumberOfFiles = 25;
        browseButtonId = "browseUploadMultipleFiles";
      } else if (CHECKIN_NEW_REVISION.equals(m_UploadType) ||
                 UPLOAD_SIMILAR_DOCUMENT.equals(m_UploadType)) {
        m_MaxNumberOfFiles = 1;
        browseButtonId = "browseUploadSingleFile";
      }

      // The arguments are joined into one JavaScript call in a fixed order: drop zone id, file
      // list id, maximum file count, browse button id, maximum size. The order must match the
      // client function's parameters.
      service.addScript(FacesContext.getCurrentInstance(),
                        "setupDropZone('" + absoluteId1 + "','" + absoluteId2 + "','" +
                        m_MaxNumberOfFiles + "','" + browseButtonId + "','" +
                        this.m_MaxUploadFileSize + "')");

      // The boolean argument false is passed to both URL builders, and the results are handed to
      // the client script that performs the temporary uploads and deletions.
      String uploadURL = UrlUtils.getTemporaryUploadUrl(false);
      String deleteURL = UrlUtils.getDeleteTemporaryUploadUrl(false);
      service.addScript(FacesContext.getCurrentInstance(),
                        "setupURL('" + uploadURL + "','" + deleteURL + "')");

      // With no row selected, the metadata and workflow headers are styled as disabled and
      // collapsed, so the user is not offered a form before any file exists.
      if (this.m_RowSelectedRaw == -1) {
        disableMetaData(uploadDropzoneComp, true);
        disableWorkflow(uploadDropzoneComp, true);
        collapseShowDetails(uploadDropzoneComp);
        collapseWorkflowDetails(uploadDropzoneComp);
      }
      return 0;
    }

    /**
     * Writes the generated descriptor as UTF-8. The flush is needed because the writer is never
     * closed. responseComplete then stops JSF from rendering a page after the download.
     */
    public void downloadScanJnlp(FacesContext context, OutputStream out) throws Exception {
        OutputStreamWriter osw =
            new OutputStreamWriter(out, StandardCharsets.UTF_8);
        osw.write(this.generateScanJnlpFileUsingDom());
        osw.flush();
        context.responseComplete();
    }

    /**
     * Runs when the user confirms that scanning has finished. It asks UploadHelper how long the
     * scanned file is under m_ScanToken and, only for a positive length, calls the client
     * completion script. Any exception closes the confirmation dialog and shows the scan error.
     */
    public void scanConfirmDialogListener(DialogEvent dialogEvent) {
        Profiler.captureEventHandler();
        try {
            long len = UploadHelper.getInstance().getUploadedFileLength(this.m_ScanToken);
            // A length of zero means nothing was received, so no client script runs and the dialog
            // result is ignored.
            if (len > 0) {
                JsfUtils.invokeJavaScript("quickScanSuccessComplete(" + len + ")");
            }
        } catch (Exception exc) {
            // Canceling the dialog before showing the error keeps the user from staying in the
            // confirmation step after the scan lookup has failed.
            RichPopup scanConfirmationDialog =
                (RichPopup) JsfUtils.findComponentViaParent(dialogEvent.getComponent(),
                                                            "scanDoneConfirmation");
            scanConfirmationDialog.cancel();
            showMessage(dialogEvent.getComponent(), "SCAN_ERROR_MESSAGE", ERROR_MESSAGE, null);
        }
    }

    /**
     * Called by the client after a scan has been posted. It adds one UploadDocument for the
     * scanned image, named with a timestamp and a sequence number, with the token and length taken
     * from the event. It then builds that row's form and selects row 0 if nothing was selected.
     */
    public void handleScanPostEvent(ClientEvent clientEvent) throws IOException {
        Profiler.captureEventHandler();
        Map<String, Serializable> defaultValues = new HashMap<String, Serializable>();
        hideError(clientEvent.getComponent());

        // Numbers sent in client event parameters arrive as Double, which is why the length is
        // read as Double and converted.
        String token = (String) clientEvent.getParameters().get("tokenValue");
        Double len = (Double) clientEvent.getParameters().get("fileLen");
        UploadDocument obj = new UploadDocument();

        StringBuilder scanFileName = new StringBuilder();
        // The pattern uses hh, a 12-hour clock, so the same digits can repeat within a day. The
        // sequence number added below keeps names apart.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddhhmmss");
        String dateNow = formatter.format(new Long(new Date().getTime()));
        int sequence;
        // The class lock guards the static counter across all sessions. For example, after 999 the
        // next increment gives 1000, which exceeds 999, so both the counter and this name restart
        // at 1.
        synchronized (CheckInUploadBean.class) {
            sequence = ++s_ScanFileSequence;
            if (sequence > 999) {
                // Restart the sequence after three digits
                s_ScanFileSequence = 1;
                sequence = 1;
            }
        }
        // Produces names like scan_<12-digit timestamp>_007.tif for sequence 7, since %03d pads
        // the number to three digits.
        scanFileName.append("scan_").append(dateNow).append("_").append(String.format("%03d",
                                                                                      sequence)).append(".tif");
        this.m_ScanFileName = scanFileName.toString();
        obj.setFileName(m_ScanFileName);
        obj.setFileType("image/tiff");
        obj.setToken(token);
        obj.setSize(len.longValue());
        obj.setFormattedSize(formatFileSize(len.doubleValue()));
        obj.setTransferStatus(0);

        this.m_Documents.add(obj);
        // All three known modes default the original-name field to the generated scan file name
        // before the form is built.
        if (UPLOAD.equals(this.m_UploadType) || UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType) ||
            CHECKIN_NEW_REVISION.equals(this.m_UploadType)) {
            defaultValues.put("dOriginalName", this.m_ScanFileName);
        }
        // The form is built right after the document is added, which keeps m_FormList in step with
        // m_Documents.
        initializeForm(clientEvent.getComponent(), defaultValues);

        // Once at least one file is listed, the instruction splitter is hidden.
        if (this.m_Documents.size() > 0) {
            ((RichPanelSplitter) JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                 "ciUpldInstr")).setVisible(false);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                              "uploadFilelist"));
        AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                              "ciUpldFileTr"));
        AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                              "ciUpldBtn"));

        // Row 0 is selected automatically only when nothing is selected yet and a form exists. For
        // a revision in an active workflow the metadata details stay collapsed; otherwise the
        // form's prompt-for-metadata flag decides whether they open.
        if (this.m_RowSelectedRaw == -1 && m_FormList.size() > 0) {
            Form form = m_FormList.get(0);
            if (CHECKIN_NEW_REVISION.equals(m_UploadType) && m_Revision != null &&
                m_Revision.isInWorkflow() && m_Revision.getWorkflow() != null) {
                rowClicked(0, false);
            } else {
                rowClicked(0, form.isPromptForMetadata());
            }
        }
    }

    /**
     * Adds one UploadDocument per file the client reports as dropped, using the name, type and
     * size from each map. Each file gets its form in the same order, then the list is re-rendered
     * and row 0 is selected if nothing was selected.
     */
    public void handleDropEvent(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        Map<String, Serializable> defaultValues = new HashMap<String, Serializable>();
        hideError(clientEvent.getComponent());

        @SuppressWarnings("unchecked")
        List<Map> wccFiles = (List<Map>) clientEvent.getParameters().get("wccFiles");
        // The defaultValues map is reused for every file. Each file overwrites dOriginalName just
        // before its own form is built, so every form gets its own file's name.
        for (Map wccFile : wccFiles) {

            String name = (String) wccFile.get("name");
            String type = (String) wccFile.get("type");
            // Sizes come from the client as Double, so fractions are dropped; for example, 2048.0
            // becomes 2048.
            long size = ((Double) wccFile.get("size")).longValue();
            UploadDocument obj = new UploadDocument();
            obj.setFileName(name);
            obj.setFileType(type);
            obj.setSize(size);
            obj.setFormattedSize(formatFileSize(size));
            obj.setTransferStatus(0);
            this.m_Documents.add(obj);
            if (UPLOAD.equals(this.m_UploadType) || UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType) ||
                CHECKIN_NEW_REVISION.equals(this.m_UploadType)) {
                defaultValues.put("dOriginalName", name);
            }
            initializeForm(clientEvent.getComponent(), defaultValues);
        }

        if (this.m_Documents.size() > 0) {
            ((RichPanelSplitter) JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                 "ciUpldInstr")).setVisible(false);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                              "uploadFilelist"));
        AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                              "ciUpldFileTr"));
        AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                              "ciUpldBtn"));

        if (this.m_RowSelectedRaw == -1 && m_FormList.size() > 0) {
            Form form = m_FormList.get(0);
            if (CHECKIN_NEW_REVISION.equals(m_UploadType) && m_Revision != null &&
                m_Revision.isInWorkflow() && m_Revision.getWorkflow() != null) {
                rowClicked(0, false);
            } else {
                rowClicked(0, form.isPromptForMetadata());
            }
        }
    }

    public List<UploadDocument> getDocuments() {
        return m_Documents;
    }

    /**
     * Returns 0 instead of failing when the list is null.
     */
    public int getFileCount() {
        int count = 0;
        if (this.m_Documents != null) {
            count = this.m_Documents.size();
        }
        return count;
    }

    /*
     * This function triggers many times during upload, so it is synchronized.
     */
    public synchronized void updateProgress(ClientEvent clientEvent) {
        // Synchronized because the client sends many progress events during an upload. It reads
        // the row index, percent, token and optional token list from the event, then delegates to
        // the private overload that checks the row still exists.
        Profiler.captureEventHandler();
        int index = ((Double) clientEvent.getParameters().get("index")).intValue();
        int progress = ((Double) clientEvent.getParameters().get("progress")).intValue();
        String token = (String) clientEvent.getParameters().get("token");
        String uploadType = null;

        if (clientEvent.getParameters().get("uploadType") != null) {
            uploadType = (String) clientEvent.getParameters().get("uploadType");
        }
        String fileName = null;
        // For a scan the client does not name the file, so the generated scan name is used. It
        // must match the row's name for the progress to be applied.
        if (uploadType != null && uploadType.equalsIgnoreCase("scan")) {
            fileName = this.m_ScanFileName;
        } else {
            fileName = (String) clientEvent.getParameters().get("fileName");
        }
        @SuppressWarnings("unchecked")
        ArrayList<String> tokenList =
            (ArrayList<String>) clientEvent.getParameters().get("tokenList");

        updateProgress(clientEvent.getComponent(), index, progress, token, fileName, tokenList);
    }

    /**
     * Applies a progress report only when the index is still in range and the row at that index
     * still has the reported file name. A late event for a deleted or shifted row is ignored. The
     * keep-alive check at the end runs either way.
     */
    private void updateProgress(UIComponent parentComp, int index, int progressValue, String token,
                                String fileName, ArrayList<String> tokenList) {
        /*
      * Ensure that index is in range. Also ensure that it no longer counting whenever a file is
      * already deleted.
      */
        if (index < m_Documents.size() && fileName.equals(m_Documents.get(index).getFileName())) {
            // The index overload first rebuilds m_BytesPosted from the earlier rows, so the
            // counter below starts from the total of all rows before this one.
            UploadDocument uploadDocument = m_Documents.get(index);

            updateProgress(index, progressValue, tokenList);
            uploadDocument.setToken(token);

            // At 100 percent the file's size is added to m_BytesPosted for good. Below 100, the
            // partial bytes only change the displayed text, and the next event recomputes them.
            if (progressValue == 100) {
                long documentSize = uploadDocument.getSize();

                // Count at least 1KB per document
                if (documentSize < 1024) {
                    // For example, a 300-byte file adds 1024 bytes, so the count matches
                    // getTotalFileSize, which applies the same floor.
                    documentSize = 1024;
                }

                this.m_BytesPosted += documentSize;
                setBytesPostedStr(LocalizationUtils.formatMessage(UploadBundle.class,
                                                                  "RECEIVED_BYTES",
                                                                  formatFileSize(this.m_BytesPosted)));
            } else {
                // Example: a 2048-byte file at 50 percent gives ceil(1024.0) = 1024. With 1024
                // bytes already posted, the text shows 2048 bytes, which formatFileSize renders as
                // 2 KB.
                double bytes = (uploadDocument.getSize() * ((double) progressValue / 100));
                double roundedBytes = new Double(Math.ceil(bytes));
                double bytesInProgress = this.m_BytesPosted + roundedBytes;

                setBytesPostedStr(LocalizationUtils.formatMessage(UploadBundle.class,
                                                                  "RECEIVED_BYTES",
                                                                  formatFileSize(bytesInProgress)));
            }
            RichButton uploadButton =
                (RichButton) JsfUtils.findComponentViaParent(parentComp, "ciUpldBtn");
            // The upload button is enabled only when the reporting row is the last row and its
            // progress bar reads 100. Any other report disables it until the last file finishes.
            if (index == m_Documents.size() - 1 &&
                uploadDocument.getProgressBarModel().getValue() == 100) {
                uploadButton.setDisabled(false);
                AdfFacesContext.getCurrentInstance().addPartialTarget(uploadButton);
            } else {
                uploadButton.setDisabled(true);
                AdfFacesContext.getCurrentInstance().addPartialTarget(uploadButton);
            }

            AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(parentComp,
                                                                                                  "uploadFilelist"));

            AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(parentComp,
                                                                                                  "ciUpldFileTr"));
        }
        // Runs even when the report was ignored, so the temporary files of finished rows keep
        // being refreshed during long uploads.
        extendTempFileTimeout();
    }


    /**
     * Sets the reported row's status, then treats every earlier row as complete. It resets
     * m_BytesPosted to the sum of those earlier rows' sizes, each at least 1024, and hands out
     * tokens from tokenList by position. Rows after index are untouched. The index must be below
     * the list size.
     */
    public void updateProgress(int index, int progress, ArrayList<String> tokenList) {
        UploadDocument uploadDocument = m_Documents.get(index);
        uploadDocument.setTransferStatus(progress);
        this.m_BytesPosted = 0;

        /*
      * Mark previous documents as fully uploaded and give rows without tokens the ones
      * from the token list.
      */
        for (int i = 0; i < index; i++)
        {
            // Rows before the reported index are marked complete, which suggests the client sends
            // files one after another.
            UploadDocument document = m_Documents.get(i);
            document.setTransferStatus(100);
            long documentSize = (document.getSize());

            // Count at least 1KB per document
            if (documentSize < 1024) {
                documentSize = 1024;
            }

            this.m_BytesPosted += documentSize;
            // A token is taken only where the list reaches that position. A null or shorter list
            // leaves the existing tokens in place.
            if (tokenList != null && (i < tokenList.size())) {
                document.setToken(tokenList.get(i));
            }
        }
    }

    /**
     * Synchronized with updateProgress so a deletion cannot interleave with a progress update on
     * the same list. It removes the row and its form, deletes the server temporary file, adjusts
     * the byte counter, and either resets the whole drop zone when the list becomes empty or
     * reselects a neighbouring row.
     */
    public synchronized void deleteFile(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        hideError(clientEvent.getComponent());
        int index = ((Double) clientEvent.getParameters().get("index")).intValue();
        String token = (String) clientEvent.getParameters().get("token");
        if (index < this.m_Documents.size()) {
            // When the last row, other than the first, is removed after it had started
            // transferring, the button is re-enabled because the remaining rows come before it.
            if (index > 0 && index == (this.m_Documents.size() - 1) &&
                this.m_Documents.get(index).getTransferStatus() > 0) {
                RichButton uploadButton =
                    (RichButton) JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                 "ciUpldBtn");
                uploadButton.setDisabled(false);
                AdfFacesContext.getCurrentInstance().addPartialTarget(uploadButton);
            }
            // The row index the client sent is used directly. An index at or beyond the list size
            // was rejected above, so nothing happens for it.
            final UploadDocument document = this.m_Documents.remove(index);

            // In the multi-file mode only the matching form is removed, which keeps the two lists
            // aligned. The single-file modes start again with an empty form list.
            if (!CHECKIN_NEW_REVISION.equals(m_UploadType) &&
                !UPLOAD_SIMILAR_DOCUMENT.equals(m_UploadType)) {
                if (index < m_FormList.size()) {
                    // remove the current form
                    m_FormList.remove(index);
                }
                if (m_FormList.size() == 0) {
                    m_FormList = new ArrayList<Form>();
                }
            } else {
                m_FormList = new ArrayList<Form>();
            }
            AdfFacesContext.getCurrentInstance().addPartialTarget(clientEvent.getComponent());
            AdfFacesContext.getCurrentInstance().addPartialTarget((RichButton) JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                                  "ciUpldBtn"));
            // A null token means the file never reached the server, so there is no temporary file
            // to delete.
            if (token != null) {
                UploadHelper.getInstance().delete(token);
            }

            // Only a fully transferred row had its size added to m_BytesPosted, so only then is
            // the size taken off again.
            int progress = document.getTransferStatus();
            if (progress == 100) {
                this.m_BytesPosted -= document.getSize();
            }

            Object[] objs = { formatFileSize(m_BytesPosted) };
            setBytesPostedStr(LocalizationUtils.formatMessage(UploadBundle.class, "RECEIVED_BYTES",
                                                              formatFileSize(m_BytesPosted)));
            // When the last file is gone, the counter, text, selection and panels return to their
            // starting state and the instructions are shown again.
            if (this.m_Documents.size() == 0) {
                this.m_BytesPosted = 0;
                setBytesPostedStr("");
                ((RichPanelSplitter) JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                     "ciUpldInstr")).setVisible(true);
                RichButton uploadButton =
                    (RichButton) JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                 "ciUpldBtn");
                uploadButton.setDisabled(true);
                AdfFacesContext.getCurrentInstance().addPartialTarget(uploadButton);
                this.m_RowSelectedRaw = -1;
                AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                                      "upldDynLayout"));
                collapseShowDetails(clientEvent.getComponent());
                disableMetaData(clientEvent.getComponent(), true);
            } else {
                // Example with three rows: deleting index 2 leaves two rows, so index equals the
                // size and row 1 is selected. Deleting index 0 selects the row that moved into
                // position 0.
                if (index == m_Documents.size()) {
                    // if last item, set selection to previous
                    rowClicked(index - 1, false);
                } else {
                    // rebind current index
                    rowClicked(index, false);
                }
            }
            AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                                                                  "ciUpldFileTr"));
        }
    }

    /**
     * Turns an error code sent by the client into a message. MAX_FILES_EXCEEDED_ERROR gets a
     * mode-specific key and the file limit; POST_REQUEST_FAILED is logged with the client's
     * ErrorCode; MAX_FILE_SIZE_ERROR carries the limit in KB; BASIC_UPLOAD_WARNING shows nothing.
     * Any other code is used directly as the bundle key.
     */
    public void showError(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        String clientError = (String) clientEvent.getParameters().get(ERROR_MESSAGE);
        // The code is read from the parameter named by ERROR_MESSAGE and compared with equals, so
        // the client must always send that parameter.
        if (clientError.equals("MAX_FILES_EXCEEDED_ERROR")) {
            if (CHECKIN_NEW_REVISION.equals(this.m_UploadType)) {
                clientError = "CHECK_IN_ONE_FILE";
            } else if (UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType)) {
                clientError = "UPLOAD_ONE_FILE_SIMILAR";
            }
            showMessage(clientEvent.getComponent(), clientError, ERROR_MESSAGE, null,
                        this.m_MaxNumberOfFiles);
        } else if (clientError.equals("POST_REQUEST_FAILED")) {
            // Report only while documents are pending
            if (this.m_Documents.size() > 0) {
                // Logged only while documents are pending; with an empty list the failed request
                // is not reported at all.
                Double errorCode = (Double) clientEvent.getParameters().get("ErrorCode");
                s_Logger.log("11805", new Object[] { errorCode });
                showMessage(clientEvent.getComponent(), clientError, ERROR_MESSAGE, null);
            }
        } else if (clientError.equals("MAX_FILE_SIZE_ERROR")) {
            String maxSizeKB = ElFunctions.getFileSizeInKB(this.m_MaxUploadFileSize);
            showMessage(clientEvent.getComponent(), clientError, ERROR_MESSAGE, null, maxSizeKB);
        } else if (clientError.equals("BASIC_UPLOAD_WARNING")) {
            // No message is shown for this warning
        } else {
            showMessage(clientEvent.getComponent(), clientError, ERROR_MESSAGE, null);
        }
    }

    /**
     * Formats the bundle text for errorKey with params and attaches it to the hidden
     * uploadErrorMsg component. An error-type message without a detail passes the text as the
     * detail with a null summary. Any messageType other than ERROR_MESSAGE produces an information
     * message.
     */
    public void showMessage(UIComponent parentComp, String errorKey, String messageType,
                            String detailMessage, Object... params) {
        // Don't attempt to display additional notifications when upload is not enabled
        if (m_IsUploadSupported) {
            // If the hidden component cannot be found, the client id is null, so the message is
            // not bound to a component.
            UIComponent invisible = JsfUtils.findComponentViaParent(parentComp, "uploadErrorMsg");
            String clientId = (invisible == null) ? null : invisible.getClientId();
            String summaryMessage =
                LocalizationUtils.formatMessage(UploadBundle.class, errorKey, params);
            // Only the exact ERROR_MESSAGE string makes an error. Callers that pass the literal
            // "Error" get the same result because the constant holds that value.
            if (ERROR_MESSAGE.equals(messageType)) {
                if (detailMessage != null) {
                    JsfUtils.addFacesErrorMessageForComponent(clientId, summaryMessage,
                                                              detailMessage);
                } else {
                    JsfUtils.addFacesErrorMessageForComponent(clientId, null, summaryMessage);
                }
            } else {
                if (detailMessage != null) {
                    JsfUtils.addFacesInformationMessageForComponent(clientId, summaryMessage,
                                                                    detailMessage);
                } else {
                    JsfUtils.addFacesInformationMessageForComponent(clientId, null, summaryMessage);
                }
            }
        }
        // The check comes after the display, so the warning itself is still shown. Every later
        // call then posts nothing until initialize sets the flag back to true.
        if ("BASIC_UPLOAD_WARNING".equals(errorKey) && m_IsUploadSupported) {
            // After the basic upload warning, upload is treated as not supported
            m_IsUploadSupported = false;
        }
    }

    /**
     * Clears nothing by itself. It re-renders the main panel on the next partial response, so
     * messages that are no longer queued disappear.
     */
    public void hideError(UIComponent parentComp) {
            UIComponent mainPanel = JsfUtils.findComponentViaParent(parentComp, "upldMainPl");
            AdfFacesContext.getCurrentInstance().addPartialTarget(mainPanel);
    }

    /**
     * Builds the header sentence for the popup. In UPLOAD mode it depends on whether a non-blank
     * folder and profile exist. For a check-in it depends on the workflow step and on whether the
     * revision is a first contribution. Unknown modes give an empty string, and document names are
     * cut to 60 characters.
     */
    public String getUploadMessage() {
        String message = "";
        if (UPLOAD.equals(m_UploadType)) {
            // Upload into a folder
            if (m_Folder != null && !m_Folder.getFFolderName().trim().equals("")) {
                // if profile is available, upload using that profile
                if (m_DocProfile != null && !m_DocProfile.getDpDisplayLabel().trim().equals("")) {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_FOLDER", m_Folder.getFFolderName(),
                                                            m_DocProfile.getDpDisplayLabel());
                } else {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_FOLDER_USING_DEFAULT_PROFILE", m_Folder.getFFolderName());
                }
            } else {
                // if profile is available, upload using that profile
                if (m_DocProfile != null && !m_DocProfile.getDpDisplayLabel().trim().equals("")) {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_UNFILED_DOC_MESSAGE", m_DocProfile.getDpDisplayLabel());
                } else {
                    message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_UNFILED_DOC_MESSAGE_USING_DEFAULT_PROFILE");
                }
            }
        } else if (CHECKIN_NEW_REVISION.equals(m_UploadType)) {
            // The workflow wording applies only when the current step is check-in-edit or
            // check-in-new-revision. Other workflow steps, or no workflow, fall through to the
            // plain new-revision message.
            if (m_Revision != null && m_Revision.getWorkflow() != null &&
                (m_Revision.getWorkflow().getCurrentStep().isCheckinEdit() ||
                 m_Revision.getWorkflow().getCurrentStep().isCheckinNewRevision())) {
                // No original name on revision 1 marks a first contribution with no content yet.
                // Its message names the destination, and getDocProfile() must be non-null on this
                // path.
                if ((m_Revision.getDOriginalName() == null || m_Revision.getDOriginalName().isEmpty()) &&
                    m_Revision.getDRevisionID() == 1) {
                    if (getDestinationFolder() == null) {
                        message =
                                LocalizationUtils.formatMessage(UploadBundle.class, "WORKFLOW_BASIC_UNFILED_DOC_UPLOAD_MESSAGE",
                                                                getDocumentName(),
                                                                getDocProfile().getDpDisplayLabel());
                    } else {
                        if (getDestinationFolder().isLibrary()) {
                            message =
                                    LocalizationUtils.formatMessage(UploadBundle.class, "WORKFLOW_LIBRARY_BASIC_FILED_DOC_UPLOAD_MESSAGE",
                                                                    getDocumentName(),
                                                                    getDestinationFolder().getDisplayName(),
                                                                    getDocProfile().getDpDisplayLabel());
                        } else {
                            message =
                                    LocalizationUtils.formatMessage(UploadBundle.class, "WORKFLOW_LIBRARY_FOLDER_BASIC_FILED_DOC_UPLOAD_MESSAGE",
                                                                    getDocumentName(),
                                                                    getDestinationFolder().getDisplayName(),
                                                                    getDocProfile().getDpDisplayLabel());
                        }
                    }
                } else {
                    if (m_Revision.getWorkflow().getCurrentStep().isCheckinEdit()) {
                        message = LocalizationUtils.formatMessage(UploadBundle.class, "CHECK_IN_WITHOUT_REVISION_MESSAGE", ElFunctions.truncateAt(getDocumentName(),
                                                                                                   60));
                    } else {
                        message = LocalizationUtils.formatMessage(UploadBundle.class, "CHECK_IN_NEW_REVISION_MESSAGE", ElFunctions.truncateAt(getDocumentName(),
                                                                                                   60));
                    }
                }
            } else {
                message = LocalizationUtils.formatMessage(UploadBundle.class, "CHECK_IN_NEW_REVISION_MESSAGE", ElFunctions.truncateAt(getDocumentName(),
                                                                                           60));
            }
        } else if (UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType)) {
            message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_SIMILAR_DOCUMENT_MESSAGE", ElFunctions.truncateAt(this.getDocumentName(),
                                                                                       60));
        }
        return message;
    }

    /**
     * Returns the part of the upload sentence that comes before the folder name, so the page can
     * render the folder name separately. The message is formatted with the literal text "{0}" as
     * the folder argument, so that marker stays in the result. Returns null outside UPLOAD mode or
     * when no named folder exists.
     */
    public String getPreFolderNameMessage() {
        String preFolderText = null;
        String message = null;

        if (UPLOAD.equals(m_UploadType)) {
            if (m_Folder != null && !m_Folder.getFFolderName().trim().equals("")) {
                if (m_Folder instanceof Library) {
                    if (m_DocProfile != null && !m_DocProfile.getDpDisplayLabel().trim().equals("")) {
                        message =
                                LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_LIBRARY", "{0}",
                                                                m_DocProfile.getDpDisplayLabel());
                    } else {
                        message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_LIBRARY_USING_DEFAULT_PROFILE");
                    }
                } else {
                    // If Profile is selected
                    if (m_DocProfile != null && !m_DocProfile.getDpDisplayLabel().trim().equals("")) {
                        message =
                                LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_FOLDER", "{0}",
                                                                m_DocProfile.getDpDisplayLabel());
                    } else {
                        message =
                                LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_FOLDER_USING_DEFAULT_PROFILE");
                    }
                }
                // indexOf must find the literal marker. For example, if the formatted text is
                // "Upload to {0} using P", this returns "Upload to ".
                int start = message.indexOf("{0}");
                preFolderText = message.substring(0, start);
            }
        }
        return preFolderText;
    }

    /**
     * Mirrors getPreFolderNameMessage but returns the text after the "{0}" marker. For "Upload to
     * {0} using P" it returns " using P". Both methods must keep choosing the same bundle keys, or
     * the two halves will not fit together.
     */
    public String getPostFolderNameMessage() {
        String postFolderText = null;
        String message = null;

        if (UPLOAD.equals(m_UploadType)) {
            if (m_Folder != null && !m_Folder.getFFolderName().trim().equals("")) {
                // If Library is selected
                if (m_Folder instanceof Library) {
                    if (m_DocProfile != null && !m_DocProfile.getDpDisplayLabel().trim().equals("")) {
                        message =
                                LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_LIBRARY", "{0}",
                                                                m_DocProfile.getDpDisplayLabel());
                    } else {
                        message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_LIBRARY_USING_DEFAULT_PROFILE");
                    }
                } else {
                    if (m_DocProfile != null && !m_DocProfile.getDpDisplayLabel().trim().equals("")) {
                        message =
                                LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_FOLDER", "{0}",
                                                                m_DocProfile.getDpDisplayLabel());
                    } else {
                        message =
                                LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_DOCUMENTS_TO_THE_FOLDER_USING_DEFAULT_PROFILE");
                    }
                }
                String folderTag = "{0}";
                int start = message.indexOf(folderTag);
                // Skips past the three characters of the marker, so the folder placeholder itself
                // never appears in either half.
                postFolderText = message.substring((start + folderTag.length()));
            }
        }
        return postFolderText;
    }

    /**
     * Picks one of four instruction texts per mode from two tests. HTML5 FileReader support
     * selects the drag-and-drop wording. Scanning is offered only when it is enabled in
     * preferences, the client is on Windows, and the browser is not Safari on Windows. Unknown
     * modes return null.
     */
    public String getUploadInstruction() {
        String message = null;
        if (UPLOAD.equals(m_UploadType)) {
            // Without HTML5 FileReader support the NO_DND variants are chosen, matching the
            // file-input fallback handled by fileSelected.
            if (JsfUtils.isHTML5FileReaderSupported()) {
                if (isScanEnabled() && JsfUtils.isWindowsPlatform() &&
                    !JsfUtils.isSafariAgentOnWindows()) {
                    message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_INSTRUCTION");
                } else {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_INSTRUCTION_NO_SCAN");
                }
            } else {
                if (isScanEnabled() && JsfUtils.isWindowsPlatform() &&
                    !JsfUtils.isSafariAgentOnWindows()) {
                    message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_INSTRUCTION_NO_DND");
                } else {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_INSTRUCTION_NO_DND_NO_SCAN");
                }
            }
        } else if (CHECKIN_NEW_REVISION.equals(m_UploadType) ||
                   UPLOAD_SIMILAR_DOCUMENT.equals(m_UploadType)) {
            if (JsfUtils.isHTML5FileReaderSupported()) {
                if (isScanEnabled() && JsfUtils.isWindowsPlatform() &&
                    !JsfUtils.isSafariAgentOnWindows()) {
                    message = LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_INSTRUCTION");
                } else {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_INSTRUCTION_NO_SCAN");
                }
            } else {
                if (isScanEnabled() && JsfUtils.isWindowsPlatform() &&
                    !JsfUtils.isSafariAgentOnWindows()) {
                    message = LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_INSTRUCTION_NO_DND");
                } else {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_INSTRUCTION_NO_DND_NO_SCAN");
                }
            }
        }
        return message;
    }

    /**
     * Returns false only when neither a folder object nor a folder GUID is known. A check-in that
     * knows only the GUID still counts as having a folder.
     */
    public boolean isFolderSelected() {
        boolean ret = true;
        if (m_Folder == null && this.m_FolderGUID == null) {
            ret = false;
        }
        return ret;
    }

    /**
     * Provides total size of files being uploaded.
     */
    public String getTotalFileSize() {
        // Sums the sizes, counting each file as at least 1024 bytes. For example, files of 500 and
        // 3000 bytes give 1024 + 3000 = 4024, which formatFileSize rounds up to 4 KB.
        String fileSize = null;
        double size = 0;
        for (UploadDocument file : m_Documents) {
            // Count at least 1KB per file
            if (file.getSize() < 1024) {
                // The same 1 KB floor is used for the progress counter, so the total and the
                // progress text agree when every file has arrived.
                size = size + 1024;
            } else {
                size += file.getSize();
            }
        }
        fileSize = formatFileSize(size);
        return fileSize;
    }

    /**
     * Formats a byte count in KB or MB.
     * @return String
     */
    private String formatFileSize(double size) {
        // Produces text such as "4 KB" with the number rounded up. Sizes below 1,024,000 bytes are
        // shown in KB (divided by 1024); larger sizes are divided by 1,024,000 and shown in MB.
        String units = null;
        String fileSize = null;
        // The limit mixes 1024 and 1000. For example, 1,023,999 bytes is about 1000 KB, while
        // 1,536,000 bytes becomes 1.5 and rounds up to 2 MB.
        if (size < 1024 * 1000) {
            size = size / 1024;
            units = LocalizationUtils.formatMessage(UploadBundle.class, "K_BYTES");
        } else {
            size = size / (1024 * 1000);
            units = LocalizationUtils.formatMessage(UploadBundle.class, "M_BYTES");
        }

        // Math.ceil rounds up, so any non-zero size shows at least 1; for example, 1 byte shows as
        // 1 KB. Zero bytes shows as 0 KB.
        long roundedSize = new Double(Math.ceil(size)).longValue();
        // The two U+200E left-to-right marks keep the number and the unit in reading order when
        // the page uses a right-to-left language.
        fileSize = roundedSize + "\u200e " + "\u200e" + units;

        return fileSize;
    }

    /**
     * Posts the success message after an upload. The target type comes from the current mode and
     * folder. A single file gets a message that links to its revision through
     * navigateToDestination; several files get a count-only message. The workflow-review variant
     * names the workflow. With no listed files nothing is posted, so it must run before
     * m_Documents is cleared.
     */
    public void registerUploadSuccessMessage(int uploadCount, Revision rev,
                                             boolean anyDocInWorkflowReview) {
        String linkEL = "#{wccCheckInUploadBean.navigateToDestination}";
        String type = getTargetLocationType(null);

        String docName = null;
        if (rev != null) {
            // Uses the revision's original name and falls back to the first file's name when that
            // is null. The single-file review branch also needs rev to be non-null because it
            // reads the workflow name from it.
            docName = (rev.getDOriginalName() == null) ? m_Documents.get(0).getFileName() : rev.getDOriginalName();
        }
        // The three targets share one pattern. Only the bundle keys differ, and the library forms
        // also pass the folder name.
        if (type.equals(UPLOAD_UNFILED)) {
            if (m_Documents.size() == 1) {
                // single file
                if (anyDocInWorkflowReview) {
                    MessageUtils.addWccSuccessMessage(docName, linkEL, rev,
                                                      UploadBundle.class,
                                                      "UPLOAD_UNFILED_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                      rev.getWorkflow().getDWfName());
                } else {
                    MessageUtils.addWccSuccessMessage(docName, linkEL, rev,
                                                      UploadBundle.class,
                                                      "UPLOAD_UNFILED_SUCCESS_MESSAGE");
                }
            } else if (m_Documents.size() > 1) {
                // Multiple files
                if (anyDocInWorkflowReview) {
                    MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                      "UPLOAD_MULTIPLE_UNFILED_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                      Integer.valueOf(uploadCount));
                } else {
                    MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                      "UPLOAD_MULTIPLE_UNFILED_SUCCESS_MESSAGE",
                                                      Integer.valueOf(uploadCount));
                }
            }

        } else if (type.equals(UPLOAD_TO_LIBRARY_ROOT)) {
            if (m_Documents.size() == 1) {
                // single file
                if (anyDocInWorkflowReview) {
                    MessageUtils.addWccSuccessMessage(docName, linkEL, rev, UploadBundle.class,
                                                      "UPLOAD_LIBRARY_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                      m_Folder.getFFolderName(),
                                                      rev.getWorkflow().getDWfName());
                } else {
                    MessageUtils.addWccSuccessMessage(docName, linkEL, rev, UploadBundle.class,
                                                      "UPLOAD_LIBRARY_SUCCESS_MESSAGE",
                                                      m_Folder.getFFolderName());
                }
            } else if (m_Documents.size() > 1) {
                // Multiple files
                if (anyDocInWorkflowReview) {
                    MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                      "UPLOAD_MULTIPLE_LIBRARY_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                      Integer.valueOf(uploadCount),
                                                      m_Folder.getFFolderName());
                } else {
                    MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                      "UPLOAD_MULTIPLE_LIBRARY_SUCCESS_MESSAGE",
                                                      Integer.valueOf(uploadCount),
                                                      m_Folder.getFFolderName());
                }
            }

        } else if (type.equals(UPLOAD_TO_LIBRARY_FOLDER)) {
            if (m_Documents.size() == 1) {
                // single file
                if (anyDocInWorkflowReview) {
                    MessageUtils.addWccSuccessMessage(docName, linkEL, rev, UploadBundle.class,
                                                      "UPLOAD_LIBRARY_FOLDER_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                      m_Folder.getFFolderName(),
                                                      rev.getWorkflow().getDWfName());
                } else {
                    MessageUtils.addWccSuccessMessage(docName, linkEL, rev, UploadBundle.class,
                                                      "UPLOAD_LIBRARY_FOLDER_SUCCESS_MESSAGE",
                                                      m_Folder.getFFolderName());
                }
            } else if (m_Documents.size() > 1) {
                // Multiple files
                if (anyDocInWorkflowReview) {
                    MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                      "UPLOAD_MULTIPLE_LIBRARY_FOLDER_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                      Integer.valueOf(uploadCount),
                                                      m_Folder.getFFolderName());
                } else {
                    MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                      "UPLOAD_MULTIPLE_LIBRARY_FOLDER_SUCCESS_MESSAGE",
                                                      Integer.valueOf(uploadCount),
                                                      m_Folder.getFFolderName());
                }
            }
        }

    }

    /**
     * Posts the success message after a check-in. The target type is derived from the updated
     * revision, not the original one. When showWorkflowCheckinSuccessMessage holds, a
     * workflow-specific helper picks the wording; otherwise a plain message names the document.
     */
    public void registerCheckInSuccessMessage(Revision rev, boolean anyDocInWorkflowReview) {
        String docName = null;
        String linkEL = "#{wccCheckInUploadBean.navigateToDestination}";
        if (rev != null) {
            // The original name of the updated revision is preferred, and the original
            // m_Revision's name is used when it is null or when no updated revision is given.
            docName = (rev.getDOriginalName() == null) ? m_Revision.getDOriginalName() : rev.getDOriginalName();
        } else {
            docName = m_Revision.getDOriginalName();
        }

        // Determine the target location from the checked-in revision
        String type = getTargetLocationType(rev);
        // showWorkflowCheckinSuccessMessage reads rev's workflow state when m_Revision is not in a
        // check-in step, so rev must be non-null on that path.
        if (type.equals(UPLOAD_UNFILED)) {
            if (showWorkflowCheckinSuccessMessage(m_Revision, rev)) {
                registerWorkflowUnfiledCheckInSuccessMessage(rev, docName, linkEL,
                                                             anyDocInWorkflowReview);
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class, "CHECKIN_UNFILED_SUCCESS_MESSAGE",
                                                  docName);
            }
        } else if (type.equals(UPLOAD_TO_LIBRARY_ROOT)) {
            if (showWorkflowCheckinSuccessMessage(m_Revision, rev)) {
                registerWorkflowFiledLibraryCheckInSuccessMessage(rev, docName, linkEL,
                                                                  anyDocInWorkflowReview);
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_LIBRARY_SUCCESS_MESSAGE", docName);
            }
        } else {
            if (type.equals(UPLOAD_TO_LIBRARY_FOLDER)) {
                if (showWorkflowCheckinSuccessMessage(m_Revision, rev)) {
                    registerWorkflowFiledFolderCheckInSuccessMessage(rev, docName, linkEL,
                                                                     anyDocInWorkflowReview);
                } else {
                    MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                      "CHECKIN_LIBRARY_FOLDER_SUCCESS_MESSAGE",
                                                      docName);
                }
            }
        }

    }

    /**
     * Builds, but does not post, the failure text for an interrupted upload. The failed count is
     * the listed files minus those already checked in; for example, 5 files with 3 uploaded give 2
     * and the plural key. Exactly one failure uses the singular key.
     */
    public String registerUploadFailureMessage(int uploadCount) {
        String linkEL = "#{wccCheckInUploadBean.navigateToDestination}";
        String type = getTargetLocationType(null);
        String message = null;

        // The subtraction is valid only while m_Documents still holds the whole batch;
        // uploadClicked clears the list only after the success path.
        int failedCount = m_Documents.size() - uploadCount;
        if (type.equals(UPLOAD_UNFILED)) {
            if (failedCount == 1) {
                message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_UNFILED_FAILURE_MESSAGE");
            } else {
                message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_MULTIPLE_UNFILED_FAILURE_MESSAGE",
                                                          failedCount);
            }

        } else if (type.equals(UPLOAD_TO_LIBRARY_ROOT)) {
            if (failedCount == 1) {
                message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_LIBRARY_FAILURE_MESSAGE");
            } else {
                message =
                        LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_MULTIPLE_LIBRARY_FAILURE_MESSAGE",
                                                        failedCount);
            }
        } else if (type.equals(UPLOAD_TO_LIBRARY_FOLDER)) {
            if (failedCount == 1) {
                message = LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_LIBRARY_FOLDER_FAILURE_MESSAGE");
            } else {
                message =
                        LocalizationUtils.formatMessage(UploadBundle.class, "UPLOAD_MULTIPLE_LIBRARY_FOLDER_FAILURE_MESSAGE",
                                                        failedCount);
            }
        }
        return message;
    }

    /**
     * Builds the failure text for a check-in. Inside a check-in workflow step, a revision with no
     * original name gets the first-contribution text and a check-in-edit step gets the edit text.
     * Outside workflow it names the document by target type. For a check-in-new-revision step with
     * a name, no key applies and null is returned.
     */
    public String registerCheckInFailureMessage() {
        String type = getTargetLocationType(null);
        String message = null;
        if (type.equals(UPLOAD_UNFILED)) {
            // With null passed to getTargetLocationType in check-in mode, only the unfiled and
            // library-root branches can be reached; the library-folder branch serves the other
            // modes.
            if (m_Revision != null && m_Revision.getWorkflow() != null &&
                (m_Revision.getWorkflow().getCurrentStep().isCheckinNewRevision() ||
                 m_Revision.getWorkflow().getCurrentStep().isCheckinEdit())) {
                if (m_Revision.getDOriginalName() == null || m_Revision.getDOriginalName().isEmpty()) {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_INIT_CONTRIB_WORKFLOW_FAILURE_MESSAGE");
                } else {
                    if (m_Revision.getWorkflow().getCurrentStep().isCheckinEdit()) {
                        message = LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_EDIT_REVISION_WORKFLOW_FAILURE_MESSAGE",
                                                                  m_Revision.getDOriginalName());
                    }
                }
            } else {
                message =
                        LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_UNFILED_FAILURE_MESSAGE",
                                                        m_Revision.getDOriginalName());
            }
        } else if (type.equals(UPLOAD_TO_LIBRARY_ROOT)) {
            if (m_Revision != null && m_Revision.getWorkflow() != null &&
                (m_Revision.getWorkflow().getCurrentStep().isCheckinNewRevision() ||
                 m_Revision.getWorkflow().getCurrentStep().isCheckinEdit())) {
                if (m_Revision.getDOriginalName() == null || m_Revision.getDOriginalName().isEmpty()) {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_INIT_CONTRIB_WORKFLOW_FAILURE_MESSAGE");
                } else {
                    if (m_Revision.getWorkflow().getCurrentStep().isCheckinEdit()) {
                        message = LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_EDIT_REVISION_WORKFLOW_FAILURE_MESSAGE",
                                                                  m_Revision.getDOriginalName());
                    }
                }
            } else {
                message =
                        LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_LIBRARY_FAILURE_MESSAGE",
                                                        m_Revision.getDOriginalName());
            }
        } else if (type.equals(UPLOAD_TO_LIBRARY_FOLDER)) {
            if (m_Revision != null && m_Revision.getWorkflow() != null &&
                (m_Revision.getWorkflow().getCurrentStep().isCheckinNewRevision() ||
                 m_Revision.getWorkflow().getCurrentStep().isCheckinEdit())) {
                if (m_Revision.getDOriginalName() == null || m_Revision.getDOriginalName().isEmpty()) {
                    message =
                            LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_INIT_CONTRIB_WORKFLOW_FAILURE_MESSAGE");
                } else {
                    if (m_Revision.getWorkflow().getCurrentStep().isCheckinEdit()) {
                        message = LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_EDIT_REVISION_WORKFLOW_FAILURE_MESSAGE",
                                                                  m_Revision.getDOriginalName());
                    }
                }
            } else {
                message =
                        LocalizationUtils.formatMessage(UploadBundle.class, "CHECKIN_LIBRARY_FOLDER_FAILURE_MESSAGE",
                                                        m_Revision.getDOriginalName());
            }
        }
        return message;
    }

    /**
     * Link action for success messages. The payload is the folder GUID. It selects that folder in
     * the search bar, picks the browse mode, points the documents view at the folder when it
     * differs from the current one, then reruns the query and refreshes the page. An unknown GUID
     * does nothing.
     */
    public void navigateToDestination(Serializable payload, UIComponent component) {
        Folder folder = findFolderByGUID((String) payload);
        if (folder != null) {
            // Find our bean and navigate to a newly selected folder
            SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
            // Set required properties for query: Mode and Folder
            Folder libraryOrFolder = searchBarBean.getFolder();
            // The previous selection is read before it is replaced. Coming from no folder selects
            // SEARCH_DESCENDANTS, while switching from another folder selects BROWSE_CHILDREN.
            searchBarBean.setFolder(folder);

            if (libraryOrFolder == null) {
                searchBarBean.getDocumentQuery().setMode(DocumentQuery.Mode.SEARCH_DESCENDANTS);
            } else {
                searchBarBean.getDocumentQuery().setMode(DocumentQuery.Mode.BROWSE_CHILDREN);
            }

            DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
            // The library is reset only when nothing is selected or the GUID differs, so clicking
            // the link for the folder already shown does not reset the view.
            if (null == documentsBean.getSelectedFolder() ||
                !folder.getFFolderGUID().equals(documentsBean.getSelectedFolder().getFFolderGUID())) {
                documentsBean.setDocumentLibrary(folder);
            }

            MainBean mainBean = MainBean.getCurrentInstance();
            // Rerun the query and refresh the main page
            mainBean.setRerunQuery();
            mainBean.updateMainPage(component);
        }

    }

    /**
     * Resets the per-popup state on each popup fetch: new lists, cleared counters and selection,
     * and upload support restored. It then loads the folder, scan preference, size limit and
     * workflow defaults. m_UploadType, and m_Revision for check-ins, must already be set.
     * m_DocProfile and m_DestinationFolder are not reset here.
     */
    public void initialize(PopupFetchEvent popupFetchEvent) {
        Profiler.captureEventHandler();
        this.m_Documents = new ArrayList<UploadDocument>();
        this.m_FormList = new ArrayList<Form>();
        this.m_BytesPosted = 0;
        this.m_BytesPostedStr = "";
        this.m_KeepAliveTimestamp = 0;
        this.m_RowSelectedRaw = -1;
        this.m_IsUploadSupported = true;
        this.m_Folder = null;
        this.m_FolderGUID = null;

        /*
      * If there is a folder, fetch Current folder
      * if upload type is CheckIn New Revision, get the revision info
      */
        if (!CHECKIN_NEW_REVISION.equals(m_UploadType)) {
            // Outside check-in mode the folder comes from the revision's parent in
            // document-properties or similar-upload context, or otherwise from the search bar
            // selection.
            this.m_Folder = getCurrentFolder();
        } else {
            // While browsing a folder's children, a revision that reports being in workflow but
            // has no workflow object loaded is fetched again so later workflow checks can read its
            // step.
            DocumentQuery query = SearchBean.getCurrentInstance().getSearchBarBean().getDocumentQuery();
            if (query.getMode() == DocumentQuery.Mode.BROWSE_CHILDREN &&
                m_Revision.isInWorkflow() && m_Revision.getWorkflow() == null) {
                m_Revision = DocumentManager.getInstance().rediscover(m_Revision, null);
            }
            this.m_FolderGUID = m_Revision.getFParentGUID();
        }
        
        // Both values are read fresh on every fetch, so a preference or limit changed between
        // openings takes effect the next time the popup opens.
        m_ScanEnabled = AccPreferencesBean.getCurrentInstance().isUseScanUpload();
        m_MaxUploadFileSize = UploadHelper.getInstance().getMaximumAllowedFileSize();

        // Default is check-in-and-approve; a signature step switches it to check-in-only, and
        // submit-for-review starts as true every time.
        setWorkflowReviewAndEditOptions(WORKFLOW_OPTION_CHECKIN_AND_APRROVE);
        if (m_Revision != null &&
            m_Revision.isInWorkflow() && m_Revision.getWorkflow() != null &&
            m_Revision.getWorkflow().getCurrentStep().isSignature()) {
            // default check in only option for signature workflow
            setWorkflowReviewAndEditOptions(WORKFLOW_OPTION_CHECKIN_ONLY);
        }
        this.setWorkflowSubmitForReview(true);
    }

    /**
     * Builds the metadata form for the file just added and returns it, or null for an unknown mode
     * or a failure. A failure that maps to a user error shows METADATA_FORM_ERROR with its text.
     * Other exceptions are swallowed without a message, leaving that row with no form.
     */
    public Form initializeForm(UIComponent parentComp,
                               Map<String, Serializable> defaultValues ) {
        Form form = null;
        try {
            // On iOS, keep the original name of the revision
            if (CHECKIN_NEW_REVISION.equals(m_UploadType) && JsfUtils.isIosPlatform() &&
                m_Revision.getDOriginalName() != null) {
                // Put after the caller's file-name default, so on iOS the revision's existing
                // original name replaces the file name.
                defaultValues.put("dOriginalName", m_Revision.getDOriginalName());
            }

            // A first contribution at revision 1 is built from the profile and destination folder,
            // because the revision has no content to copy. Every other check-in builds its form
            // from the stored revision.
            if (CHECKIN_NEW_REVISION.equals(m_UploadType) && isDocInInitialContribution(m_Revision) &&
                m_Revision.getDRevisionID() == 1) {
                form =
                        FormManager.getInstance().getCheckInForm(getDocProfile(), getDestinationFolder(),
                                                                 DocumentManager.getInstance().findByDID(null,
                                                                                                         m_Revision.getDID()),
                                                                 defaultValues);
                this.m_FormList.add(form);
            } else if (CHECKIN_NEW_REVISION.equals(m_UploadType)) {
                // The revision is fetched again by dID, and its parent GUID replaces m_FolderGUID,
                // so the check-in targets the folder the server currently reports.
                Revision newRev = DocumentManager.getInstance().findByDID(null, m_Revision.getDID());
                m_FolderGUID = newRev.getFParentGUID();
                form = FormManager.getInstance().getCheckInForm(newRev, defaultValues);
                this.m_FormList.add(form);
            } else if (UPLOAD.equals(m_UploadType)) {
                // Unlike the other branches, this one does not add the form itself; the form list
                // is passed into the upload-form call.
                form =
                        FormManager.getInstance().getUploadForm(this.m_DocProfile, m_Folder, defaultValues,
                                                                m_FormList);
            } else if (UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType)) {
                form =
                        FormManager.getInstance().getUploadSimilarForm(DocumentManager.getInstance().findByDID(null,
                                                                                                               m_Revision.getDID()),
                                                                       defaultValues);
                this.m_FormList.add(form);
            }
        } catch (Exception e) {
            // Only errors that map to a user error are shown; the rest leave the caller with a
            // null form.
            WccException userError = WccExceptionHandler.getUserError(e);
            if (userError != null) {
                showMessage(parentComp, "METADATA_FORM_ERROR", "Error", userError.getErrorMessage());
            }
        }
        return form;
    }

    /**
     * Deletes the server temporary file of every row that has a token. Rows whose upload never
     * produced a token are skipped.
     */
    public void deleteTempFiles() {
        for (UploadDocument document : m_Documents) {
            String token = document.getToken();
            if (token != null) {
                UploadHelper.getInstance().delete(token);
            }
        }
    }

    /**
     * Define the target location of uploaded documents based on the setting values
     * @return String {"Unfiled","Library","LibraryFolder"}
     */
    public String getTargetLocationType(Revision rev) {
        // Picks one of the three target codes. A check-in of a revision in an active workflow uses
        // the destination folder or the revision's own parent. A plain check-in treats any known
        // parent GUID as a library root. The other modes classify m_Folder. With no folder the
        // result is Unfiled.
        String targetLocationType = null;
        // The workflow branch needs rev; callers that pass null, such as the failure builders,
        // always take one of the two later branches.
        if (CHECKIN_NEW_REVISION.equals(m_UploadType) && rev != null && rev.isInWorkflow() &&
            rev.getWorkflow() != null) {
            if (getDestinationFolder() != null) {
                targetLocationType = setLibOrFolderAsTargetType(getDestinationFolder());
            } else {
                if (rev.getIsFoldered()) {
                    Folder folder =
                        FolderManager.getInstance().findByGuid(null, rev.getFParentGUID());
                    targetLocationType = setLibOrFolderAsTargetType(folder);
                } else {
                    targetLocationType = UPLOAD_UNFILED;
                }
            }
        } else if (CHECKIN_NEW_REVISION.equals(m_UploadType)) {
            // Folders are considered library types for checkin revision action.
            if (m_FolderGUID != null) {
                // For example, checking in a revision whose parent is a sub-folder still yields
                // Library here, because only the presence of m_FolderGUID is tested.
                targetLocationType = UPLOAD_TO_LIBRARY_ROOT;
            } else {
                targetLocationType = UPLOAD_UNFILED;
            }
        } else {
            // In upload modes, a library gives Library and any other folder gives LibraryFolder
            // through setLibOrFolderAsTargetType.
            if (this.m_Folder != null) {
                targetLocationType = setLibOrFolderAsTargetType(m_Folder);
            } else {
                targetLocationType = UPLOAD_UNFILED;
            }
        }
        return targetLocationType;
    }

    /**
     * Commits the batch. It first checks that every file has a form, then validates all forms into
     * revisions, checks in each file in order, records whether any document entered workflow
     * review, posts the success message, refreshes the document view or main page, and closes the
     * popup. On a validation failure it selects the bad row; on an exception it closes the popup
     * and posts a failure message.
     */
    public void uploadClicked(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        int uploadCount = 0;
        try {
            // More files than forms means some form could not be built, so the error reports how
            // many are missing. For example, 4 files and 3 forms report 1.
            if (m_Documents.size() > m_FormList.size()) {
                showMessage(actionEvent.getComponent(), "METADATA_FORM_MISSING_ERROR", "Error", null,
                            (m_Documents.size() - m_FormList.size()));
            } else {
                // Refreshing the keep-alive before validation keeps the temporary files from
                // expiring while the forms are checked.
                extendTempFileTimeout();
                List<Revision> revisionList = new ArrayList<>();
                StringBuffer detailError = new StringBuffer();
                // Returns -1 when every row is valid. revisionList then holds one Revision per row
                // in m_Documents order, which the loop below relies on to pair each revision with
                // its file.
                int row = getInvalidRow(revisionList, detailError);

                if (row < 0) {
                    // Disables the upload button and shows the instructions before checking in,
                    // which stops a second click while files are being committed.
                    initUploadZone(true);

                    BigInteger dID = null;
                    boolean checkDocForWorkflowReview = true;
                    boolean anyDocInWorkflowReview = false;
                    boolean iOSPlatform = JsfUtils.isIosPlatform();

                    for (int index = 0; index < revisionList.size(); index++) {
                        Revision revision = revisionList.get(index);

                        UploadDocument document = m_Documents.get(index);
                        String token = document.getToken();
                        String fileType = document.getFileType();

                        // The stream is opened by the row's token. A failing check-in leaves the
                        // loop through the outer catch, and the finally block still closes and
                        // deletes the current temporary file.
                        InputStream inputStream = UploadHelper.getInstance().getInputStream(token);
                        try {
                            // For a first contribution in an active workflow with a destination
                            // folder, the new revision is placed under that folder before
                            // check-in.
                            if (m_Revision != null &&
                                m_Revision.isInWorkflow() && m_Revision.getWorkflow() != null &&
                                getDestinationFolder() != null &&
                                (m_Revision.getDOriginalName() == null || m_Revision.getDOriginalName().isEmpty())) {

                                revision.setFParentGUID(getDestinationFolder().getFFolderGUID());
                            }

                            // The second argument is true for new documents and false for
                            // check-ins of an existing document; determineWorkflowState decides
                            // whether the workflow should start.
                            dID =
                                    DocumentManager.getInstance().checkIn(revision, !CHECKIN_NEW_REVISION.equals(m_UploadType),
                                                                          iOSPlatform, determineWorkflowState(m_Revision),
                                                                          inputStream, fileType);
                            // upload is success for this document
                            document.setIsUploaded(true);
                            uploadCount++;
                        } finally {
                            // The temporary file is deleted whether or not the check-in succeeded,
                            // and the keep-alive pass covers the remaining rows during a long
                            // batch.
                            inputStream.close();
                            // Temp file is not needed after upload.
                            UploadHelper.getInstance().delete(token);
                            // Keep the remaining temp files alive
                            extendTempFileTimeout();
                        }

                        // After the first document found in a review step, no more revisions are
                        // fetched, because one match is enough to choose the review wording.
                        if (checkDocForWorkflowReview) {
                            Revision rev = DocumentManager.getInstance().findByDID(null, dID);
                            if (rev.isInWorkflow() && rev.getWorkflow() != null &&
                                rev.getWorkflow().getCurrentStep().isReview()) {
                                checkDocForWorkflowReview = false;
                                anyDocInWorkflowReview = true;
                            }
                        }
                    }

                    // dID is from the last document checked in, so single-file modes report on
                    // that revision.
                    if (CHECKIN_NEW_REVISION.equals(m_UploadType)) {
                        Revision rev = DocumentManager.getInstance().findByDID(null, dID);
                        registerCheckInSuccessMessage(rev, anyDocInWorkflowReview);
                    } else if (UPLOAD_SIMILAR_DOCUMENT.equals(m_UploadType) ||
                               UPLOAD.equals(m_UploadType)) {
                        // Only a one-file batch fetches the revision, because only the single-file
                        // messages link to a document.
                        if (m_Documents.size() == 1) {
                            // A single document gets a message with a link to it
                            Revision rev = DocumentManager.getInstance().findByDID(null, dID);
                            registerUploadSuccessMessage(uploadCount, rev, anyDocInWorkflowReview);
                        } else {
                            registerUploadSuccessMessage(uploadCount, null, anyDocInWorkflowReview);
                        }
                    }

                    // In the document-properties context only the document view is refreshed;
                    // after a check-in the viewer also moves to the new revision by its creation
                    // time.
                    if (m_IsDocPropContext) {
                        DocInfoBean docInfoBean = DocInfoBean.getCurrentInstance();
                        if (CHECKIN_NEW_REVISION.equals(m_UploadType)) {
                            Revision rev =
                                DocumentManager.getInstance().findByDID(null, dID);
                            docInfoBean.updateViewerDocumentRevision(dID,
                                                                     rev.getDCreateDate().getTime());
                        }
                        docInfoBean.updateDocProperties(JsfUtils.findComponentViaParent(actionEvent.getComponent(),
                                                                                        "checkInUploadPopup"),
                                                        DocInfoBean.USE_REVISION.USE_REVISION_TIP);
                    } else {
                        MainBean mainBean = MainBean.getCurrentInstance();
                        mainBean.setRerunQuery();
                        mainBean.updateMainPage(actionEvent.getComponent());
                    }

                    // The list is cleared only after the message builders ran, since they read its
                    // size and the first file's name.
                    m_Documents.clear();
                    ExtendedRenderKitService service =
                        Service.getRenderKitService(FacesContext.getCurrentInstance(),
                                                    ExtendedRenderKitService.class);
                    // Tells the client to drop its own file list so it matches the cleared server
                    // list.
                    service.addScript(FacesContext.getCurrentInstance(), "deleteJSFiles()");

                    RichPopup popupComp =
                        (RichPopup) JsfUtils.findComponentViaParent(actionEvent.getComponent(),
                                                                    "checkInUploadPopup");
                    popupComp.hide();
                    JsfUtils.refreshPopup(actionEvent);
                } else {
                    // An empty detail means a form or server-side validation failed; a non-empty
                    // one carries the duplicate content ID text from getInvalidRow.
                    if (detailError.length() == 0) {
                        showMessage(actionEvent.getComponent(), "METADATA_VALIDATION_ERROR", "Error",
                                    null);
                    } else {
                        showMessage(actionEvent.getComponent(), "METADATA_VALIDATION_ERROR", "Error",
                                    detailError.toString());

                    }
                    // Marks the failing row invalid and opens its form with details expanded so
                    // the user sees the failing fields.
                    UploadDocument document = m_Documents.get(row);
                    document.setMetaDataValid(false);
                    rowClicked(row, true);
                }
            }
        } catch (Exception ex) {
            // The client list is cleared and the popup closed before the failure message is built.
            // uploadCount still tells how many files were checked in before the exception.
            ExtendedRenderKitService service =
                Service.getRenderKitService(FacesContext.getCurrentInstance(),
                                            ExtendedRenderKitService.class);
            service.addScript(FacesContext.getCurrentInstance(), "deleteJSFiles()");
            ((RichPopup) JsfUtils.findComponentViaParent(actionEvent.getComponent(),
                                                         "checkInUploadPopup")).hide();
            JsfUtils.refreshPopup(actionEvent);
            // Only exceptions that map to a user error produce a message; others close the popup
            // silently.
            WccException userError = WccExceptionHandler.getUserError(ex);
            if (userError != null) {
                String message = null;
                if (CHECKIN_NEW_REVISION.equals(m_UploadType)) {
                    message = registerCheckInFailureMessage();
                } else {
                    message = registerUploadFailureMessage(uploadCount);
                }
                MessageUtils.addWccErrorMessage(message, userError);
            }
        }
    }

    /**
     * Only resets the drop zone and hides the popup. Unlike popupCanceledListener, it neither
     * deletes temporary files nor clears the list.
     */
    public void cancelClicked(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        initUploadZone(true);
        RichPopup popupComp =
            (RichPopup) JsfUtils.findComponentViaParent(actionEvent.getComponent(),
                                                        "checkInUploadPopup");
        popupComp.hide();

    }

    /**
     * Discards the whole batch: resets the zone and the form editor, deletes the server temporary
     * files, clears the list, and tells the client to drop its files. It never reads the event, so
     * checkInUploadPopupClosed can call it with null.
     */
    public void popupCanceledListener(PopupCanceledEvent popupCanceledEvent) {
        Profiler.captureEventHandler();
        initUploadZone(true);
        m_DynamicFormBean.reset();
        ExtendedRenderKitService service =
            Service.getRenderKitService(FacesContext.getCurrentInstance(), ExtendedRenderKitService.class);
        // Must run before the list is cleared, because the tokens of the temporary files are read
        // from the rows.
        deleteTempFiles();
        m_Documents.clear();
        service.addScript(FacesContext.getCurrentInstance(), "deleteJSFiles()");
    }

    // The current bytes posted to the server.
    public String getBytesPostedStr() {
        return m_BytesPostedStr;
    }

    public void setBytesPostedStr(String bytes) {
        this.m_BytesPostedStr = bytes;
    }

    public int getMaxNumberOfFiles() {
        return m_MaxNumberOfFiles;
    }

    public String getBrowseText() {
        return LocalizationUtils.formatMessage(UploadBundle.class, "BROWSE");
    }

    public String getInputFileText() {
        return LocalizationUtils.formatMessage(UploadBundle.class, "FILE");
    }

    /**
     * Joins every request cookie as "name=value; ", keeping the trailing separator; with no
     * cookies it returns an empty string. The JNLP descriptor passes this to the scan application
     * as its Cookies parameter.
     */
    public String getCookies() {
        HttpServletRequest hsr =
            (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();

        Cookie[] cookies = hsr.getCookies();

        StringBuffer cookieString = new StringBuffer();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Names and values are copied as they are, with no quoting or escaping.
                cookieString.append(cookie.getName() + "=" + cookie.getValue() + "; ");
            }
        }
        return cookieString.toString();
    }

    public String getUserName() {
        return WccContext.getWccSession().getUsernameAsAuthenticated();
    }

    /**
     * Starts a scan. It stores the server URL and token sent by the client, has the client click
     * the hidden download button to fetch the JNLP descriptor, and shows the confirmation dialog
     * the user answers when scanning ends.
     */
    public void handleScanEvent(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        // Stored first because the descriptor generated for the download reads the URL through
        // getScanFileURL.
        this.m_ScanFileURL = (String) clientEvent.getParameters().get("serverURL");
        this.m_ScanToken = (String) clientEvent.getParameters().get("scanToken");
        UIComponent jnlpDownloadBtn =
            JsfUtils.findComponentViaParent(clientEvent.getComponent(), "invisibleJnlpDownloadBtn");
        // The download is triggered through the hidden button's client id, so its action can
        // stream the descriptor through downloadScanJnlp.
        JsfUtils.invokeJavaScript("downloadScanJnlp('" + jnlpDownloadBtn.getClientId() + "')");
        RichPopup scanConfirmationDialog =
            (RichPopup) JsfUtils.findComponentViaParent(clientEvent.getComponent(),
                                                        "scanDoneConfirmation");
        RichPopup.PopupHints hints = new RichPopup.PopupHints();
        scanConfirmationDialog.show(hints);
    }

    public void refreshUploadDialog(ActionEvent actionEvent) {
        JsfUtils.refreshPopup(actionEvent);
    }

    public String getScanFileURL() {
        return this.m_ScanFileURL;
    }

    /**
     * Builds the JNLP descriptor that starts the scan applet. The codebase is taken from the
     * current request, the resources and security settings are fixed, and the applet parameters
     * pass the scan URL, cookies, user, language and time zone so the applet can post back in the
     * user's session. The DOM is serialized with indentation.
     */
    private String generateScanJnlpFileUsingDom() throws TransformerException, ParserConfigurationException {
        String jnlpfile = null;

        HttpServletRequest request =
            (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        String protocol = "http";
        if (request.isSecure()) {
            protocol = "https";
        }
        String serverName = request.getServerName();
        Integer serverPort = request.getServerPort();
        DocumentBuilderFactory dFact = DocumentBuilderFactory.newInstance();
        DocumentBuilder build = dFact.newDocumentBuilder();
        Document doc = build.newDocument();
        Element root = doc.createElement("jnlp");
        root.setAttribute("spec", "1.0+");
        // The port is always written, even the scheme's default.
        root.setAttribute("codebase", protocol + "://" + serverName + ":" + serverPort);

        // appendChild returns the node it appended, so jnlp refers to the root element that
        // receives the sections below.
        Node jnlp = doc.appendChild(root);

        Element information = doc.createElement("information");

        Element title = doc.createElement("title");
        title.appendChild(doc.createTextNode("Quick Scan"));

        Element vendor = doc.createElement("vendor");
        vendor.appendChild(doc.createTextNode("Oracle"));

        information.appendChild(title);
        information.appendChild(vendor);

        // The all-permissions element asks the launcher for full permissions, which the bundled
        // native library requires.
        Element security = doc.createElement("security");
        Element permissions = doc.createElement("all-permissions");
        security.appendChild(permissions);

        Element resources = doc.createElement("resources");
        Element j2se = doc.createElement("j2se");
        j2se.setAttribute("version", "1.6+");
        j2se.setAttribute("href", "http://java.sun.com/products/autodl/j2se");
        Element jar1 = doc.createElement("jar");
        jar1.setAttribute("href", "/wcc/resources/wcc/lib/scan/oracle.oddc.quickscan-11.117.0.jar");
        jar1.setAttribute("main", "true");

        Element jar2 = doc.createElement("jar");
        jar2.setAttribute("href", "/wcc/resources/wcc/lib/scan/oracle.jotwain-11.1.1.9.0.jar");

        Element jar3 = doc.createElement("jar");
        jar3.setAttribute("href", "/wcc/resources/wcc/lib/scan/jai_core.jar");

        Element jar4 = doc.createElement("jar");
        jar4.setAttribute("href", "/wcc/resources/wcc/lib/scan/jai_codec.jar");

        Element jar5 = doc.createElement("jar");
        jar5.setAttribute("href", "/wcc/resources/wcc/lib/scan/forms-1.0.6.jar");


        Element jar6 = doc.createElement("jar");
        jar6.setAttribute("href", "/wcc/resources/wcc/lib/scan/imageviewer-11.9.1.jar");
        Element jar7 = doc.createElement("jar");
        jar7.setAttribute("href", "/wcc/resources/wcc/lib/scan/oracle.imaging.thumbnails-11.9.1.jar");

        Element jar8 = doc.createElement("jar");
        jar8.setAttribute("href", "/wcc/resources/wcc/lib/scan/jai_imageio.jar");


        Element nativelib = doc.createElement("nativelib");
        nativelib.setAttribute("href", "/wcc/resources/wcc/lib/scan/TWAINWrapper.jar");

        resources.appendChild(jar1);
        resources.appendChild(jar2);
        resources.appendChild(jar3);
        resources.appendChild(jar4);
        resources.appendChild(jar5);
        resources.appendChild(jar6);
        resources.appendChild(jar7);
        resources.appendChild(jar8);
        resources.appendChild(nativelib);

        Element appletdesc = doc.createElement("applet-desc");
        appletdesc.setAttribute("name", "Simple Scan Applet");
        appletdesc.setAttribute("main-class", "oracle.oddc.client.SimpleScanApplet");
        appletdesc.setAttribute("width", "550");
        appletdesc.setAttribute("height", "600");

        Element param1 = doc.createElement("param");
        param1.setAttribute("name", "LookAndFeel");
        param1.setAttribute("value", "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
        Element param2 = doc.createElement("param");
        param2.setAttribute("name", "ServerURL");
        // The upload URL with complete=true added is what the applet posts the scanned image to.
        String serverUrl = getScanFileURL() + "?complete=true";
        param2.setAttribute("value", serverUrl);
        Element param3 = doc.createElement("param");
        param3.setAttribute("name", "Cookies");
        // Passing the browser's cookies lets the applet's requests run in the same server session
        // as the page.
        param3.setAttribute("value", getCookies());

        Element param4 = doc.createElement("param");
        param4.setAttribute("name", "UserID");
        param4.setAttribute("value", getUserName());

        Element param5 = doc.createElement("param");
        param5.setAttribute("name", "locale");
        // Language and time zone come from the session's localization preferences and are written
        // with toString.
        WccSessionData wccSessionData =
            (WccSessionData) JsfUtils.resolveExpression("#{wccSessionData}");
        param5.setAttribute("value", wccSessionData.getLocalizationPreferences().getPreferredLanguage().toString());

        Element param6 = doc.createElement("param");
        param6.setAttribute("name", "timeZone");
        param6.setAttribute("value", wccSessionData.getLocalizationPreferences().getTimeZone().toString());

        appletdesc.appendChild(param1);
        appletdesc.appendChild(param2);
        appletdesc.appendChild(param3);
        appletdesc.appendChild(param4);
        appletdesc.appendChild(param5);
        appletdesc.appendChild(param6);

        Element update = doc.createElement("update");
        update.setAttribute("check", "background");


        // The sections are appended in this order: information, security, resources, applet-desc,
        // update.
        jnlp.appendChild(information);
        jnlp.appendChild(security);
        jnlp.appendChild(resources);
        jnlp.appendChild(appletdesc);
        jnlp.appendChild(update);

        // A default transformer with INDENT set writes the DOM to a string; any transform failure
        // propagates to downloadScanJnlp.
        TransformerFactory tFact = TransformerFactory.newInstance();
        Transformer trans = tFact.newTransformer();
        trans.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");

        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        DOMSource source = new DOMSource(doc);
        trans.transform(source, result);
        jnlpfile = writer.toString();
        return jnlpfile;

    }

    /**
     * Queues client script that finds the popup by its absolute client id and shows it with empty
     * hints. A null id queues nothing.
     */
    public static void invokePopup(String popupId) {
        if (popupId != null) {
            ExtendedRenderKitService service =
                Service.getRenderKitService(FacesContext.getCurrentInstance(),
                                            ExtendedRenderKitService.class);
            StringBuffer showPopup = new StringBuffer();
            // The id is placed inside a quoted JavaScript string, so it must be the full absolute
            // client id.
            showPopup.append("var hints = new Object();");
            showPopup.append("var popupObj=AdfPage.PAGE.findComponentByAbsoluteId('" + popupId +
                             "'); popupObj.show(hints);");
            service.addScript(FacesContext.getCurrentInstance(), showPopup.toString());
        }
    }

    /**
     * Chooses the popup title. A check-in of a revision in an active workflow whose step is
     * check-in-edit, or that has no original name, gets the without-revision title with the name
     * cut to 60 characters; other check-ins get the plain title. Unknown modes return null.
     */
    public String getDialogTitle() {
        String message = null;
        if (UPLOAD.equals(this.m_UploadType)) {
            message = LocalizationUtils.formatMessage(UploadBundle.class, "DOCUMENT_UPLOAD");
        } else if (CHECKIN_NEW_REVISION.equals(this.m_UploadType)) {
            // Uses the same test as getContextSensitiveHelpKey, so the title and the help topic
            // stay in agreement.
            if (m_Revision != null && m_Revision.isInWorkflow() &&
                m_Revision.getWorkflow() != null &&
                (m_Revision.getWorkflow().getCurrentStep().isCheckinEdit() ||
                 m_Revision.getDOriginalName() == null || m_Revision.getDOriginalName().isEmpty())) {
                message = LocalizationUtils.formatMessage(UploadBundle.class,"DOCUMENT_CHECK_IN_WITHOUT_REVISION", ElFunctions.truncateAt(getDocumentName(),60));
            } else {
                message = LocalizationUtils.formatMessage(UploadBundle.class,"DOCUMENT_CHECK_IN");
            }
        } else if (UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType)) {
            message = LocalizationUtils.formatMessage(UploadBundle.class,"UPLOAD_SIMILAR_DOCUMENT");
        }
        return message;
    }

    /**
     * Maps the mode and workflow state to a help topic with the same branches as getDialogTitle.
     * Unknown modes return null.
     */
    public WccHelpDefinition.HelpContext getContextSensitiveHelpKey() {
      WccHelpDefinition.HelpContext key = null;
        if (UPLOAD.equals(this.m_UploadType)) {
            key = WccHelpDefinition.HelpContext.UPLOAD_NEW_DOCUMENT;
        } else if (CHECKIN_NEW_REVISION.equals(this.m_UploadType)) {
            if (m_Revision != null && m_Revision.isInWorkflow() &&
                m_Revision.getWorkflow() != null &&
                (m_Revision.getWorkflow().getCurrentStep().isCheckinEdit() ||
                 m_Revision.getDOriginalName() == null || m_Revision.getDOriginalName().isEmpty())) {
                key = WccHelpDefinition.HelpContext.UPLOAD_CHECK_IN;
            } else {
                key = WccHelpDefinition.HelpContext.UPLOAD_CHECK_IN_NEW_REVISION;
            }
        } else if (UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType)) {
            key = WccHelpDefinition.HelpContext.UPLOAD_SIMILAR_DOCUMENT;
        }
        return key;
    }

    /**
     * Needs m_Revision to be set; in UPLOAD mode with no revision this throws.
     */
    public String getDocumentName() {
        return m_Revision.getDisplayName();
    }

    public Revision getRevision() {
        return m_Revision;
    }

    public void setRevision(Revision m_Revision) {
        this.m_Revision = m_Revision;
    }

    /**
     * Single-file modes use 243 instead of 300, since only one row can appear.
     */
    public int getHeight() {
        int height = 300;
        if (CHECKIN_NEW_REVISION.equals(this.m_UploadType) ||
            UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType)) {
            height = 243;
        }
        return height;
    }

    /**
     * Handles the file-input fallback. It refuses the file when the list is full, the upload limit
     * is 0, the file is empty or too large. Otherwise it stores the file on the server, adds a
     * row, and marks that row complete. The file popup is canceled on every path, including after
     * an exception.
     */
    public void fileSelected(ValueChangeEvent valueChangeEvent) throws IOException {
        hideError(valueChangeEvent.getComponent());

        // Compared with ==, so the list is full once it reaches m_MaxNumberOfFiles; for example,
        // in a single-file mode a second file is refused.
        if (m_Documents.size() == m_MaxNumberOfFiles) {
            if (CHECKIN_NEW_REVISION.equals(this.m_UploadType)) {
                showMessage(valueChangeEvent.getComponent(), "CHECK_IN_ONE_FILE", ERROR_MESSAGE,
                            null, this.m_MaxNumberOfFiles);
            } else if (UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType)) {
                showMessage(valueChangeEvent.getComponent(), "UPLOAD_ONE_FILE_SIMILAR", ERROR_MESSAGE,
                            null, this.m_MaxNumberOfFiles);
            } else {
                showMessage(valueChangeEvent.getComponent(), "MAX_FILES_EXCEEDED_ERROR", ERROR_MESSAGE,
                            null, this.m_MaxNumberOfFiles);
            }
        } else {
            String token = null;
            try {
                UploadedFile file = (UploadedFile) valueChangeEvent.getNewValue();
                // A null value is treated as length 0 and so gets the zero-size error.
                long fileLength = (file == null) ? 0 : file.getLength();

                // The limit checks run in this order: 0 means uploading is disabled, then empty
                // files, then files above a positive limit.
                if (this.m_MaxUploadFileSize == 0) {
                    showMessage(valueChangeEvent.getComponent(), "UPLOAD_DISABLED_ERROR", ERROR_MESSAGE,
                                null);
                } else if (fileLength == 0) {
                    showMessage(valueChangeEvent.getComponent(), "ZERO_FILE_SIZE_ERROR", ERROR_MESSAGE,
                                null);
                } else if ((this.m_MaxUploadFileSize > 0) && (fileLength > m_MaxUploadFileSize)) {
                    // The limit is shown in KB; a negative limit never reaches this branch.
                    String maxSizeKB = ElFunctions.getFileSizeInKB(this.m_MaxUploadFileSize);
                    showMessage(valueChangeEvent.getComponent(), "MAX_FILE_SIZE_ERROR", ERROR_MESSAGE,
                                null, maxSizeKB);
                } else {
                    // Retrieve contents while the file is available
                    token = UploadHelper.getInstance().processUploadedFile(file);

                    // The file is already on the server when the row is added, so the token is
                    // known from the start.
                    addDocument(valueChangeEvent.getComponent(), file);
                    // The last row is reported at 100 percent at once, so it gets its token, the
                    // byte text updates, and the button logic enables upload.
                    updateProgress(valueChangeEvent.getComponent(),
                                   (m_Documents.size() - 1), 100, token, file.getFilename(), null);
                }
            } catch (Exception e) {
                // If the file was already stored when the exception occurred, its token is deleted
                // so no orphaned temporary file remains.
                WccException userError = WccExceptionHandler.getUserError(e);
                if (userError != null) {
                    showMessage(valueChangeEvent.getComponent(), "BROWSE_FILE_ERROR", ERROR_MESSAGE,
                                userError.getErrorMessage());
                }
                RichPopup filePopup =
                    (RichPopup) JsfUtils.findComponentViaParent(valueChangeEvent.getComponent(),
                                                                "fileSelectPopup");
                filePopup.cancel();
                if (token != null) {
                    UploadHelper.getInstance().delete(token);
                }
            }
        }
        // Also runs after the catch block has canceled the popup, so on failure it is canceled
        // twice.
        RichPopup filePopup =
            (RichPopup) JsfUtils.findComponentViaParent(valueChangeEvent.getComponent(),
                                                        "fileSelectPopup");
        filePopup.cancel();
    }

    /**
     * Adds a row for a file received through the file input and builds its form, using the
     * instruction component to locate error messages. It then hides the instructions, re-renders
     * the list, panel and button, and selects row 0 if nothing was selected.
     */
    public void addDocument(UIComponent parentComp, UploadedFile file) {
        Map<String, Serializable> defaultValues = new HashMap<String, Serializable>();

        UploadDocument obj = new UploadDocument();
        obj.setFileName(file.getFilename());
        obj.setFileType(file.getContentType());
        obj.setSize(file.getLength());
        obj.setFormattedSize(formatFileSize(file.getLength()));
        obj.setTransferStatus(0);

        this.m_Documents.add(obj);

        // Default the original name to the file name
        if (UPLOAD.equals(this.m_UploadType) || UPLOAD_SIMILAR_DOCUMENT.equals(this.m_UploadType) ||
            CHECKIN_NEW_REVISION.equals(this.m_UploadType)) {
            // The original-name field defaults to the uploaded file's name; on iOS check-ins
            // initializeForm replaces it with the revision's name.
            defaultValues.put("dOriginalName", file.getFilename());
        }
        // The instruction component is passed as the parent, so any form error is shown near the
        // drop zone.
        RichPanelSplitter instrComp =
            (RichPanelSplitter) JsfUtils.findComponentViaParent(parentComp, "ciUpldInstr");
        initializeForm(instrComp, defaultValues);

        if (this.m_Documents.size() > 0) {
            instrComp.setVisible(false);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(instrComp,
                                                                                              "uploadFilelist"));
        AdfFacesContext.getCurrentInstance().addPartialTarget(instrComp);
        AdfFacesContext.getCurrentInstance().addPartialTarget((RichButton) JsfUtils.findComponentViaParent(instrComp,
                                                                                              "ciUpldBtn"));

        // The selection rules match handleDropEvent: a revision in an active workflow opens row 0
        // without expanding the metadata details.
        if (this.m_RowSelectedRaw == -1 && m_FormList.size() > 0) {
            Form form = m_FormList.get(0);
            if (CHECKIN_NEW_REVISION.equals(m_UploadType) && m_Revision != null &&
                m_Revision.isInWorkflow() && m_Revision.getWorkflow() != null) {
                rowClicked(0, false);
            } else {
                rowClicked(0, form.isPromptForMetadata());
            }
        }
    }

    /**
     * Resets the file input on each fetch of its popup, so a previously chosen file is not
     * submitted again.
     */
    public void resetFileInput(PopupFetchEvent popupFetchEvent) {
        Profiler.captureEventHandler();
        UIComponent uploadFileComp =
            JsfUtils.findComponentViaParent(popupFetchEvent.getComponent(), "uploadFileInput");
        ResetUtils.reset(uploadFileComp);
    }

    /**
     * Needs m_Folder to be set; unfiled uploads have no folder and this would throw.
     */
    public String getFolderPath() {
        return this.m_Folder.getPath();
    }

    /**
     * Keeps server temporary files alive during long sessions. The first call only records the
     * time. Later calls touch the files of rows that are complete but not yet checked in, once
     * more than KEEP_ALIVE_INTERVAL_IN_SECONDS has passed since the last touch, and then restart
     * the clock.
     */
    public void extendTempFileTimeout() {
        long currentTime = System.currentTimeMillis();
        long timeInterval = 0;

        // Because the first call sets the timestamp and leaves the interval at 0, no files are
        // touched on that call.
        if (this.m_KeepAliveTimestamp == 0) {
            this.m_KeepAliveTimestamp = currentTime;
        } else {
            // elapsed time
            timeInterval = (currentTime - this.m_KeepAliveTimestamp) / 1000;
        }

        // Whole seconds are compared with a strict test: at 301 seconds files are touched, at 300
        // they are not. Rows under 100 percent and rows already checked in are skipped.
        if ((timeInterval > KEEP_ALIVE_INTERVAL_IN_SECONDS) && (this.m_Documents != null)) {
            for (UploadDocument document : m_Documents) {
                // Touch any files that have reached 100% and are still
                // pending uploaded.
                if (document.getTransferStatus() == 100 && !document.isUploaded()) {
                    UploadHelper.getInstance().keepAlive(document.getToken());
                }
            }
            // The clock restarts only after a pass, so calls in between only measure the elapsed
            // time.
            this.m_KeepAliveTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Client row click. The index arrives as Double, and the metadata details are always expanded.
     */
    public void rowClicked(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        rowClicked(((Double) clientEvent.getParameters().get("index")).intValue(), true);
    }

    /**
     * Records the selection, re-renders the file list, and, if a form exists for the row, loads it
     * into the shared editor, re-enables the metadata header and opens it when asked. The workflow
     * header is enabled and opened only when m_Revision is in an active workflow. Without a form
     * it shows METADATA_FORM_ERROR but keeps the selection.
     */
    private void rowClicked(int rowSelected, boolean showDetails) {
        this.m_RowSelectedRaw = rowSelected;
        UIComponent dropZone = getPglDropZone();
        UIComponent parentComp = JsfUtils.findComponentViaParent(dropZone, "uploadFilelist");
        AdfFacesContext.getCurrentInstance().addPartialTarget(parentComp);
        // A row whose form failed to build has no entry here, so selecting it produces the error
        // branch instead of showing another row's form.
        if (this.m_FormList.size() > this.m_RowSelectedRaw) {
            Form curForm = m_FormList.get(this.m_RowSelectedRaw);
            setForm(curForm);
            AdfFacesContext.getCurrentInstance().addPartialTarget(JsfUtils.findComponentViaParent(parentComp,
                                                                                                  "upldDynLayout"));
            disableMetaData(parentComp, false);
            // Both workflow-header steps use the same condition; the header stays disabled for
            // uploads with no revision in workflow.
            if (m_Revision != null && m_Revision.isInWorkflow() && m_Revision.getWorkflow() != null) {
                disableWorkflow(parentComp, false);                
            }
            if (m_Revision != null && m_Revision.isInWorkflow() && m_Revision.getWorkflow() != null) {
                expandWorkflowShowDetails(parentComp);
            }
            if (showDetails) {
                expandShowDetails(parentComp);
            }
        } else {
            // The error is reported against the file list component found from the drop zone.
            showMessage(parentComp, "METADATA_FORM_ERROR", "Error", null);
        }
    }

    public int getRowSelected() {
        return this.m_RowSelectedRaw;
    }

    public void setRowSelected(int index) {
        this.m_RowSelectedRaw = index;
    }

    /**
     * Null until isShowProfileMenu has loaded it, and it keeps whatever was loaded for the last
     * folder.
     */
    public List<Profile> getUploadProfiles() {
        return m_Profiles;
    }

    /**
     * Returns the first cached profile or null for an empty list; the cache must already have been
     * loaded.
     */
    public Profile getUploadProfile() {
        Profile profile = null;
        List<Profile> profiles = this.getUploadProfiles();
        if (profiles.size() > 0) profile = profiles.get(0);
        return profile;
    }

    /**
     * Loads the profile list for the current context and reports whether there is a choice to
     * offer. The list is cached under the folder GUID it was loaded for and reloaded only when the
     * context changes. The menu shows only when more than one profile exists.
     */
    public boolean isShowProfileMenu() {

        // Check-ins in document-properties context use the revision's parent, so a null parent
        // there also counts as outside any folder.
        String folderGUID = this.getCurrentFolderGUID();
        boolean ret = false;

        /*
       * If this is a check-in, or user is outside a context, initialize the profile menu for the
       * entire (unfiltered) list.
       */
        if (folderGUID == null) {
            // For example, if the cache was last loaded for folder A and no folder is now current,
            // the non-null key forces a reload of the unfiltered list and the key becomes null.
            if (m_Profiles == null || m_FolderProfileGUID != null) // Last time it was for a folder
            {
                m_Profiles = FormManager.getInstance().getUploadProfiles((String) null);
                m_FolderProfileGUID = folderGUID;
            }
        } else // If currently refreshing for a folder
        {
            // A different folder GUID, or no cache yet, reloads the profiles allowed for that
            // folder.
            if (m_Profiles == null || !folderGUID.equals(m_FolderProfileGUID)) {
                Folder folder = getCurrentFolder();
                m_Profiles = FormManager.getInstance().getUploadProfiles(folder);
                m_FolderProfileGUID = folderGUID;
            }
        }
        // With one profile or none there is nothing to choose, so the menu stays hidden.
        if (m_Profiles.size() > 1) {
            ret = true;
        }
        return ret;
    }

    /**
     * Clearing the key forces the next folder-context call to reload. In a no-folder context a
     * cache already exists and the key matches null, so the cached list is kept.
     */
    public void forceResetProfiles() {
        m_FolderProfileGUID = null;
    }

    public DynamicFormBean getDynamicFormBean() {
        return m_DynamicFormBean;
    }

    /**
     * Every form shown or validated goes through the shared editor, so whatever is set last is
     * what the page shows.
     */
    private void setForm(Form form) {
        m_DynamicFormBean.setForm(form);
    }

    /**
     * Keeps the metadata header's disclosed state in step with the user toggling it.
     */
    public void showDetailListener(DisclosureEvent disclosureEvent) {
        if (disclosureEvent.isExpanded()) {
            expandShowDetails(disclosureEvent.getComponent());
        } else {
            collapseShowDetails(disclosureEvent.getComponent());
        }
    }

    /**
     * Does the same for the workflow header.
     */
    public void showWorkflowDetailListener(DisclosureEvent disclosureEvent) {
        if (disclosureEvent.isExpanded()) {
            expandWorkflowShowDetails(disclosureEvent.getComponent());
        } else {
            collapseWorkflowDetails(disclosureEvent.getComponent());
        }
    }

    // Return index of first invalid form
    public int getInvalidRow(List<Revision> revisions, StringBuffer detailError) {

        // Validates the forms in row order and converts each into a Revision for check-in. Rows
        // are converted one at a time until the first invalid row, whose index is returned, or -1
        // when all pass. Only rows before a failure are appended to revisions and marked valid.
        // The shared editor is left holding the last form examined.
        int row = -1;
        List<String> contentIDList = new ArrayList<>();
        for (int i = 0; i < this.m_FormList.size(); i++) {
            Form form = m_FormList.get(i);
            // The editor must hold the form before validateForm, since validation runs on whatever
            // form it currently shows.
            setForm(form);
            assert (m_DynamicFormBean.getForm() == form);
            if (!m_DynamicFormBean.validateForm()) {
                row = i;
                break;
            }

            UploadDocument document = m_Documents.get(i);
            String fileName = document.getFileName();
            long size = document.getSize();

            // Each revision starts from the file's name and size. A check-in also carries over the
            // existing content ID so the file becomes a new revision of that document.
            Revision revision = new Revision();
            revision.setDOriginalName(fileName);
            revision.setDFileSize(size);
            if (CHECKIN_NEW_REVISION.equals(this.m_UploadType)) {
                revision.setDDocName(this.m_Revision.getDDocName());
            }

            // The form's values are applied after the defaults, so anything the user entered,
            // including the content ID, overrides them.
            m_FormList.get(i).updateRevision(revision);
            // Content IDs must be unique within the batch

            String dDocName = revision.getDDocName(); // allow explicit setting of docname
            revision.getDDocTitle();

            // Sometimes users enter a blank space to erase the docname
            if (dDocName != null) {
                // A content ID of only spaces is treated as unset, so the server can assign one.
                if (dDocName.trim().equals("")) {
                    dDocName = null; // It is the same a not being set at all
                    revision.setDDocName(null);
                }
            }

            // Track and verify user provided ContentIDs for uniqueness
            if (dDocName != null) {
                // AND content IDs are case insensitive.
                dDocName = dDocName.toUpperCase();
                // For example, "abc" on one row and "ABC" on a later row collide after
                // upper-casing, and the later row is reported with the uniqueness error.
                if (contentIDList.contains(dDocName)) {
                    row = i;
                    detailError.append(LocalizationUtils.formatMessage(UploadBundle.class, "CONTENT_ID_UNIQUE_ERROR"));
                    break;
                }
                contentIDList.add(dDocName);
            }

            // Set the target folder and instance
            if (!CHECKIN_NEW_REVISION.equals(m_UploadType) && m_Folder != null) {
                // Uploads take the folder and instance from m_Folder; check-ins keep the
                // revision's instance and use m_FolderGUID when one is known.
                revision.setFParentGUID(m_Folder.getFFolderGUID());
                revision.setWccInstanceName(m_Folder.getWccInstanceName());
            } else if (CHECKIN_NEW_REVISION.equals(m_UploadType)) {
                if (m_FolderGUID != null) revision.setFParentGUID(m_FolderGUID);
                revision.setWccInstanceName(m_Revision.getWccInstanceName());
            }

            // Server-side validation is told whether this is a new document, using the same rule
            // as the check-in call.
            boolean newDocument = !CHECKIN_NEW_REVISION.equals(this.m_UploadType);
            DocumentManager.Validation validation = m_DynamicFormBean.validateRevision(revision, newDocument, null);
            if (!validation.isValid()) {
                row = i;
                break;
            }

            // Added only after every check passed, so revisions stays aligned with the leading
            // rows of m_Documents.
            revisions.add(revision);
            document.setMetaDataValid(true);
        }
        return row;
    }

    /**
     * Runs when the client closes the popup; it discards the batch through popupCanceledListener
     * and restores the page's global message.
     */
    public void checkInUploadPopupClosed(ClientEvent event) {
        Profiler.captureEventHandler();
        // Discard pending uploads and restore the global message
        this.popupCanceledListener(null);
        GlobalMessageBean.getCurrentInstance().restoreMessage();
    }

    public boolean getDocPropContext() {
        return this.m_IsDocPropContext;
    }

    public void setDocPropContext(boolean docPropContext) {
        this.m_IsDocPropContext = docPropContext;
    }

    /**
     * Changes only the header's style class and re-renders it. The inputs themselves are not
     * disabled by this method.
     */
    public void disableMetaData(UIComponent parentComp, boolean state) {
        RichShowDetailHeader showDetailComp =
            (RichShowDetailHeader) JsfUtils.findComponentViaParent(parentComp,
                                                                   "upldShowDynLayout");
        if (state) {
            showDetailComp.setStyleClass("disabled");
        } else {
            showDetailComp.setStyleClass("");

        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(showDetailComp);
    }
    
    /**
     * Besides styling the workflow header, it sets the flag the page reads through
     * getShowDetailWorkflowComp.
     */
    public void disableWorkflow(UIComponent parentComp, boolean state) {
        RichShowDetailHeader showDetailWorkflowComp =
            (RichShowDetailHeader) JsfUtils.findComponentViaParent(parentComp,
                                                                   "upldShowWorkflow");
        if (state) {
            showDetailWorkflowComp.setStyleClass("disabled");
            setShowDetailWorkflowComp(false);
        } else {
            showDetailWorkflowComp.setStyleClass("");
            setShowDetailWorkflowComp(true);
        }
        AdfFacesContext.getCurrentInstance().addPartialTarget(showDetailWorkflowComp);
    }

    public void setShowDetailWorkflowComp(boolean showDetailWorkflowCompEnabled) {
        m_IsShowDetailWorkflowCompEnabled = showDetailWorkflowCompEnabled;
    }
    
    public boolean getShowDetailWorkflowComp() {
        return m_IsShowDetailWorkflowCompEnabled;
    }
    
    /**
     * The four helpers below open or close the metadata or workflow header found from the given
     * component. They do not add a partial target themselves.
     */
    private void collapseShowDetails(UIComponent parentComp) {
        RichShowDetailHeader showDetail =
            (RichShowDetailHeader) JsfUtils.findComponentViaParent(parentComp,
                                                                   "upldShowDynLayout");
        showDetail.setDisclosed(false);
    }
    
    private void collapseWorkflowDetails(UIComponent parentComp) {
        RichShowDetailHeader showDetail =
            (RichShowDetailHeader) JsfUtils.findComponentViaParent(parentComp,
                                                                   "upldShowWorkflow");
        showDetail.setDisclosed(false);
    }

    private void expandShowDetails(UIComponent parentComp) {
        RichShowDetailHeader showDetail =
            (RichShowDetailHeader) JsfUtils.findComponentViaParent(parentComp,
                                                                   "upldShowDynLayout");
        showDetail.setDisclosed(true);
    }
    
    private void expandWorkflowShowDetails(UIComponent parentComp) {
        RichShowDetailHeader showDetail =
            (RichShowDetailHeader) JsfUtils.findComponentViaParent(parentComp,
                                                                   "upldShowWorkflow");
        showDetail.setDisclosed(true);
    }

    /**
     * In document-properties context the GUID is the revision's parent, which may be null.
     * Otherwise it is the GUID of the folder selected in the search bar, or null when none is
     * selected.
     */
    public String getCurrentFolderGUID() {
        String folderGUID = null;
        if (m_IsDocPropContext) {
            folderGUID = m_Revision.getFParentGUID();
            // It is possible that this revision does not specify any parent
        } else {
            SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
            Folder libraryOrFolder = searchBarBean.getFolder();
            if (libraryOrFolder != null) {
                folderGUID = libraryOrFolder.getFFolderGUID();
            }
        }
        return folderGUID;
    }

    /**
     * In document-properties context and in similar uploads, the folder is looked up from the
     * revision's parent GUID, and a null GUID gives null. Otherwise the search bar's selection is
     * returned.
     */
    public Folder getCurrentFolder() {
        Folder libraryOrFolder = null;
        if (m_IsDocPropContext || UPLOAD_SIMILAR_DOCUMENT.equals(m_UploadType)) {
          String folderGUID = m_Revision.getFParentGUID();
          libraryOrFolder = (folderGUID == null) ? null : FolderManager.getInstance().findByGuid(null, folderGUID);

        } else {
            SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
            libraryOrFolder = searchBarBean.getFolder();
        }
        return libraryOrFolder;
    }

    /**
     * Reuses m_Folder when its GUID matches, which saves a lookup for the folder just uploaded to.
     */
    public Folder findFolderByGUID(String guid) {
        Folder folder = null;
        if ((m_Folder != null) && m_Folder.getFFolderGUID().equals(guid)) {
            folder = m_Folder;
        } else {
            folder = FolderManager.getInstance().findByGuid(null, guid);
        }
        return folder;
    }

    public String getFolderName() {
        String folderName = null;
        if (this.m_Folder != null) {
            folderName = this.m_Folder.getFFolderName();
        }
        return folderName;
    }

    /**
     * Decides whether the upload entry point is greyed out. With a folder selected, upload is
     * disabled in descendant-search mode or when the folder capabilities deny
     * CREATE_CHILD_DOCUMENT. With no folder, it is disabled for library, favorite, folder and
     * asset query types.
     */
    public boolean isDisableUpload() {
        boolean disableUpload = false;

        SearchBarBean searchBarBean =
            SearchBean.getCurrentInstance().getSearchBarBean();
        Folder libraryOrFolder = searchBarBean.getFolder(); // Selected container
        if (libraryOrFolder != null) {
            DocumentsBean documentBean = DocumentsBean.getCurrentInstance();
            Map<String, Boolean> capabilityMap = documentBean.getFolderMenuCapabilities();

            // A null capability map does not disable upload; only an explicit false for
            // CREATE_CHILD_DOCUMENT does.
            if (documentBean.getDocumentQuery().getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS ||
                (capabilityMap != null &&
                 !capabilityMap.get("CREATE_CHILD_DOCUMENT").booleanValue())) {
                disableUpload = true;
            }
        } else {
            // Other query types, such as a plain search with no folder, leave upload enabled for
            // unfiled documents.
            if (searchBarBean.getQueryType().equals(SearchBarBean.QueryType.LIBRARY_QUERY) ||
                searchBarBean.getQueryType().equals(SearchBarBean.QueryType.FAVORITE_QUERY) ||
                searchBarBean.getQueryType().equals(SearchBarBean.QueryType.FOLDER_QUERY) ||
                searchBarBean.getQueryType().equals(SearchBarBean.QueryType.ASSET_QUERY)) {
                disableUpload = true;
            }
        }
        return disableUpload;
    }

    public boolean isScanEnabled() {
        return this.m_ScanEnabled;
    }

    /**
     * Returns the disabled or enabled icon path using the same test as isDisableUpload.
     */
    public String getUploadMenuIcon() {
        if (isDisableUpload())
            return "/resources/wcc/images/upload_dis.png";
        else
            return "/resources/wcc/images/upload_ena.png";
    }

    /**
     * Opens the upload popup with default hints; its fetch listener then runs initialize.
     */
    public void showUploadPopup(ActionEvent event) {
      Profiler.captureEventHandler();
      RichPopup popup =
          (RichPopup) JsfUtils.findComponentViaParent(event.getComponent(), "checkInUploadPopup");
      RichPopup.PopupHints hints = new RichPopup.PopupHints();
      popup.show(hints);
    }
    
    /**
     * Reads the row index from the link's index attribute, which must hold an Integer. Negative
     * values are ignored and any other index opens that row with details.
     */
    public void fileNameClicked(ActionEvent actionEvent) {
      Profiler.captureEventHandler();
      UIComponent comp = actionEvent.getComponent();
      // The cast unboxes directly, so a missing attribute would throw here.
      int index = (Integer)comp.getAttributes().get("index");
      if (index >= 0) {
        rowClicked(index, true);
      }
    }
    
    public void setWorkflowReviewAndEditOptions(String WorkflowReviewAndEditOptions) {
        m_WorkflowReviewAndEditOptions = WorkflowReviewAndEditOptions;
    }

    public String getWorkflowReviewAndEditOptions() {
        return m_WorkflowReviewAndEditOptions;
    }

    public void setWorkflowSubmitForReview(boolean WorkflowSubmitForReview) {
        m_WorkflowSubmitForReview = WorkflowSubmitForReview;
    }

    public boolean isWorkflowSubmitForReview() {
        return m_WorkflowSubmitForReview;
    }

    public void setDestinationFolder(Folder DestinationFolder) {
        m_DestinationFolder = DestinationFolder;
    }

    public Folder getDestinationFolder() {
        return m_DestinationFolder;
    }

    /**
     * Returns boolean which is used as workflow state for basic workflow document upload process.
     * @return true, for all other workflow documents and false, to avoid workflow initation for
     * initial contribution document.
     */
    private boolean determineWorkflowState(Revision revision) {
        // Returns false, so the check-in does not start workflow, in two cases: a review-and-edit
        // step where the user chose check-in only, and an initial contribution not submitted for
        // review. Every other case, including a null revision, returns true.
        boolean workflowState = true;
        // for review and edit -> false with the check in only option
        // for initial contribution -> false when not submitted for review
        if (revision != null && revision.isInWorkflow() && m_Revision.getWorkflow() != null &&
            ((revision.getWorkflow().getCurrentStep().isReviewAndEdit() &&
              getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) ||
             (revision.getWorkflow().getCurrentStep().isInitialContribution() &&
              !isWorkflowSubmitForReview()))) {
            workflowState = false;
        }
        return workflowState;
    }

    /**
     * True only for a revision in an active workflow whose step is initial contribution and which
     * has no original name yet, meaning no file has been contributed.
     */
    private boolean isDocInInitialContribution(Revision revision) {
        if (revision.isInWorkflow() && revision.getWorkflow() != null &&
            revision.getWorkflow().getCurrentStep().isInitialContribution() &&
            (revision.getDOriginalName() == null || revision.getDOriginalName().isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Libraries map to Library and any other folder to LibraryFolder; the folder must not be null.
     */
    private String setLibOrFolderAsTargetType(Folder folder) {
        String targetLocationType = null;
        if (folder.isLibrary()) {
            targetLocationType = UPLOAD_TO_LIBRARY_ROOT;
        } else {
            targetLocationType = UPLOAD_TO_LIBRARY_FOLDER;
        }
        return targetLocationType;
    }

    /**
     * Set Upload drop zone status using isDisabled property of upload button and file browse
     * instruction label visibility
     * @param status
     */
    private void initUploadZone(boolean status) {
        // true shows the instructions and disables the upload button, and false does the opposite.
        // Both components are re-rendered.
        UIComponent dropZone = getPglDropZone();
        RichPanelSplitter instructionText =
            (RichPanelSplitter) JsfUtils.findComponentViaParent(dropZone, "ciUpldInstr");
        instructionText.setVisible(status);
        RichButton uploadButton =
            (RichButton) JsfUtils.findComponentViaParent(dropZone, "ciUpldBtn");
        uploadButton.setDisabled(status);
        AdfFacesContext.getCurrentInstance().addPartialTarget(instructionText);
        AdfFacesContext.getCurrentInstance().addPartialTarget(uploadButton);
    }

    /**
     * True when the original revision is in a check-in-new-revision or check-in-edit step.
     * Otherwise true only when the updated revision is in a criteria workflow currently at a
     * review step.
     */
    private boolean showWorkflowCheckinSuccessMessage(Revision existingRevision,
                                                      Revision updatedRevision) {
        boolean isWorkflowCheckinNewOrEdit =
            existingRevision != null && existingRevision.getWorkflow() != null &&
            (existingRevision.getWorkflow().getCurrentStep().isCheckinNewRevision() ||
             existingRevision.getWorkflow().getCurrentStep().isCheckinEdit());
        // The second test is reached only when the first is false and then dereferences
        // updatedRevision, so callers pass a non-null revision.
        return isWorkflowCheckinNewOrEdit ||
               (updatedRevision.isInWorkflow() && updatedRevision.getWorkflow() != null &&
                updatedRevision.getWorkflow().isCriteriaWorkflow() &&
                updatedRevision.getWorkflow().getCurrentStep().isReview());
    }

    /**
     * Picks the unfiled workflow success message. The tests run in order: a basic workflow on the
     * updated revision, then a new-revision step, then an edit step on the original, then a
     * criteria review. Within each, the review wording needs a document in review and an option
     * other than check-in-only. If no test matches, nothing is posted.
     */
    private void registerWorkflowUnfiledCheckInSuccessMessage(Revision updatedRevision,
                                                              String docName,
                                                              String linkExpression,
                                                              boolean anyDocInWorkflowReview) {
        // The basic-workflow messages cover first contributions: the review variant links to the
        // document and names the workflow, and the other names only the document.
        if (updatedRevision.isInWorkflow() && updatedRevision.getWorkflow() != null &&
            updatedRevision.getWorkflow().isBasicWorkflow()) {
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_UNFILED_INIT_CONTRIBUTION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  updatedRevision.getWorkflow().getDWfName());
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_INIT_CONTRIB_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            }
        } else if (m_Revision.getWorkflow() != null &&
                   m_Revision.getWorkflow().getCurrentStep().isCheckinNewRevision()) {
            // Check-in-and-approve in a review-and-edit step gets its own approve wording; any
            // other combination gets the plain new-revision text.
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  updatedRevision.getWorkflow().getDWfName());
            } else if (getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_AND_APRROVE) &&
                       m_Revision.getWorkflow().getCurrentStep().isReviewAndEdit()) {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_AND_APPROVE_UNFILED_NEW_REVISION_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_UNFILED_NEW_REVISION_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);

            }
        } else if (m_Revision.getWorkflow() != null &&
                   m_Revision.getWorkflow().getCurrentStep().isCheckinEdit()) {
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  updatedRevision.getWorkflow().getDWfName());
            } else if (getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_AND_APRROVE) &&
                       m_Revision.getWorkflow().getCurrentStep().isReviewAndEdit()) {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_AND_APPROVE_EDIT_REVISION_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_EDIT_REVISION_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);

            }
        } else if (updatedRevision.getWorkflow() != null &&
                   updatedRevision.getWorkflow().isCriteriaWorkflow() &&
                   updatedRevision.getWorkflow().getCurrentStep().isReview() &&
                   anyDocInWorkflowReview) {
            // The last test applies only to criteria workflows in a review step, and only when
            // some document entered review.
            MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                              UploadBundle.class,
                                              "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                              updatedRevision.getWorkflow().getDWfName());
        }
    }

    /**
     * Library-root version of the unfiled selection. The edit step is tested before the
     * new-revision step, and the review text for basic workflows also names the library.
     */
    private void registerWorkflowFiledLibraryCheckInSuccessMessage(Revision updatedRevision,
                                                                   String docName,
                                                                   String linkExpression,
                                                                   boolean anyDocInWorkflowReview) {
        // Needs updatedRevision to be non-null, because its workflow is read first.
        if (updatedRevision.isInWorkflow() && updatedRevision.getWorkflow() != null &&
            updatedRevision.getWorkflow().isBasicWorkflow()) {
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                // The library name comes from the destination folder when set, and otherwise from
                // looking up the revision's parent GUID, which must then resolve to a folder.
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_LIBRARY_INIT_CONTRIBUTION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  getDestinationFolder() !=
                                                  null ? getDestinationFolder().getDisplayName() :
                                                  FolderManager.getInstance().findByGuid(null,
                                                                                         updatedRevision.getFParentGUID()).getDisplayName(),
                                                  updatedRevision.getWorkflow().getDWfName());
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_INIT_CONTRIB_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            }
        } else if (m_Revision.getWorkflow() != null &&
                   m_Revision.getWorkflow().getCurrentStep().isCheckinEdit()) {
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  updatedRevision.getWorkflow().getDWfName());
            } else if (getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_AND_APRROVE) &&
                       m_Revision.getWorkflow().getCurrentStep().isReviewAndEdit()) {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_AND_APPROVE_EDIT_REVISION_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_EDIT_REVISION_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            }
        } else if (m_Revision.getWorkflow() != null &&
                   m_Revision.getWorkflow().getCurrentStep().isCheckinNewRevision()) {
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  updatedRevision.getWorkflow().getDWfName());
            } else if (getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_AND_APRROVE) &&
                       m_Revision.getWorkflow().getCurrentStep().isReviewAndEdit()) {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_AND_APPROVE_LIBRARY_SUCCESS_MESSAGE",
                                                  docName);
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_LIBRARY_SUCCESS_MESSAGE", docName);
            }
        } else if (updatedRevision.getWorkflow() != null &&
                   updatedRevision.getWorkflow().isCriteriaWorkflow() &&
                   updatedRevision.getWorkflow().getCurrentStep().isReview() &&
                   anyDocInWorkflowReview) {
            MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                              UploadBundle.class,
                                              "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                              updatedRevision.getWorkflow().getDWfName());
        }
    }

    /**
     * Library-folder version of the same selection, with the same order of tests as the
     * library-root version and folder-specific bundle keys.
     */
    private void registerWorkflowFiledFolderCheckInSuccessMessage(Revision updatedRevision,
                                                                  String docName,
                                                                  String linkExpression,
                                                                  boolean anyDocInWorkflowReview) {
        // Needs updatedRevision to be non-null; m_Revision must also be set once the
        // basic-workflow test fails.
        if (updatedRevision.isInWorkflow() && updatedRevision.getWorkflow() != null &&
            updatedRevision.getWorkflow().isBasicWorkflow()) {
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                // Names the folder the same way as the library version: the destination folder
                // first, then the revision's parent looked up by GUID.
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_LIBRARY_FOLDER_INIT_CONTRIBUTION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  getDestinationFolder() !=
                                                  null ? getDestinationFolder().getDisplayName() :
                                                  FolderManager.getInstance().findByGuid(null,
                                                                                         updatedRevision.getFParentGUID()).getDisplayName(),
                                                  updatedRevision.getWorkflow().getDWfName());
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_INIT_CONTRIB_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            }
        } else if (m_Revision.getWorkflow() != null &&
                   m_Revision.getWorkflow().getCurrentStep().isCheckinEdit()) {
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  updatedRevision.getWorkflow().getDWfName());
            } else if (getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_AND_APRROVE) &&
                       m_Revision.getWorkflow().getCurrentStep().isReviewAndEdit()) {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_AND_APPROVE_EDIT_REVISION_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_EDIT_REVISION_WORKFLOW_SUCCESS_MESSAGE",
                                                  docName);
            }
        } else if (m_Revision.getWorkflow() != null &&
                   m_Revision.getWorkflow().getCurrentStep().isCheckinNewRevision()) {
            if (anyDocInWorkflowReview &&
                !getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_ONLY)) {
                MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                                  UploadBundle.class,
                                                  "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                                  updatedRevision.getWorkflow().getDWfName());
            } else if (getWorkflowReviewAndEditOptions().equals(WORKFLOW_OPTION_CHECKIN_AND_APRROVE) &&
                       m_Revision.getWorkflow().getCurrentStep().isReviewAndEdit()) {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_AND_APPROVE_LIBRARY_FOLDER_SUCCESS_MESSAGE",
                                                  docName);
            } else {
                MessageUtils.addWccSuccessMessage(UploadBundle.class,
                                                  "CHECKIN_LIBRARY_FOLDER_SUCCESS_MESSAGE",
                                                  docName);
            }
        } else if (updatedRevision.getWorkflow() != null &&
                   updatedRevision.getWorkflow().isCriteriaWorkflow() &&
                   updatedRevision.getWorkflow().getCurrentStep().isReview() &&
                   anyDocInWorkflowReview) {
            MessageUtils.addWccSuccessMessage(docName, linkExpression, updatedRevision,
                                              UploadBundle.class,
                                              "CHECKIN_NEW_REVISION_WORKFLOW_REVIEW_SUCCESS_MESSAGE",
                                              updatedRevision.getWorkflow().getDWfName());
        }
    }
}
