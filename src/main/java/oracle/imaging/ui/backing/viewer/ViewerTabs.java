/*
 * Backs the tabbed document viewer. It keeps the list of open documents, the selected document,
 * and a queue of documents not yet handed to a tab. The constructor fills the list from the folder
 * content managed bean, then opens the documents named by the comma-separated "documentId" and
 * "version" values and by "selectId". Each opened document becomes the selected one, and new ones
 * are queued for getNewDocument. The close actions remove entries from that same list, flush their
 * caches and move the selection to a neighbour; they return "RefreshViewer" once the list is
 * empty. Other handlers script the viewer applet when a file is selected, resolve versions through
 * the document service, and build the MIME image map.
 */
package oracle.imaging.ui.backing.viewer;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.faces.application.NavigationHandler;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.event.ItemEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.ui.document.DocumentBeanUpdateHandler;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.preferences.viewer.InitialZoom;
import oracle.imaging.ui.model.urltools.ToolParameters;
import oracle.imaging.ui.search.MimeTypeImages;
import oracle.imaging.ui.search.SearchExecutionBean;

import org.apache.myfaces.trinidad.event.DisclosureEvent;

public class ViewerTabs extends ImagingADFBean implements DocumentBeanUpdateHandler {
    
    /**
     * The managed bean cache key name for the next unique id.
     */
    public static final String CACHE_KEY_NEXT_UNIQUE_ID =  
        "imagingAppScope."+Viewer.class.getName() + ".nextUniqueId"; 
   /**
    * The managed bean cache key name for storing the requested documents for the viewer.  The folder name
    * is appended to this key to look up the content of a given folder.
    */
   public static final String CACHE_KEY_REQUESTED_DOCUMENTS =
       "imagingAppScope." + Viewer.class.getName() + ".requestedDocuments";
   /**
    * The default folder name to use
    */
   public static final String DEFAULT_FOLDER_NAME = "default";
    
    /**
     * The URL of the file to display.
     */
    private String displayFileUrl;
    /**
     * Loaded lazily by getMimeImages and kept once set, including the empty fallback used after a
     * failed load.
     */
    private MimeTypeImages mimeTypeImages;
    
    /**
     * The name of the current request.
     */
    private String folderName=DEFAULT_FOLDER_NAME;
    
    /**
     * The selected document, all documents in the viewer and the documents not yet handed out as new
     */
    private ImagingDocument selectedDocument;
    /**
     * The list returned by the folder content bean. loadDocument and the close actions change it
     * in place.
     */
    private List<ImagingDocument> imagingDocuments;
    /**
     * First in, first out. It is filled with every folder document at load time and with each
     * newly opened document, and getNewDocument drains it.
     */
    private Queue<ImagingDocument> newDocuments = new ArrayDeque<ImagingDocument>();
    
    /**
     * Creates a viewer and loads the documents requested by the current parameters.
     */
    public ViewerTabs() {
        super();
        // The parameters are read once, when the bean is created. Later parameter changes are not
        // picked up by this instance.
        loadRequestedDocuments();
    }
    
    private void loadRequestedDocuments() {
        LogPoint lp = logger.logEnteringMethod("loadRequestedDocuments");
        try {
            // Start with the documents of the current folder, then add the documents named by the
            // "documentId" and "version" parameters.
            imagingDocuments = getViewerFolderContent(getFolderName(), this).getImagingDocuments();
            // Queues the folder's existing documents ahead of the ones requested below, so tabs
            // are handed out for them first.
            this.newDocuments.addAll(imagingDocuments);
            
            // Example: documentId="a,b" and version="3" give ids [a,b] and versions [3], so a
            // opens at version 3 and b with a null version. A missing "documentId" gives {null},
            // which the loop skips.
            String[] requestedDocumentIds = getStringArrayFromParam("documentId");
            Long[] requestedDocumentVersions = getLongArrayFromParam("version");
            // The zoom preference is only applied to documents newly created in loadDocument.
            // Documents that are already open keep their settings.
            ViewerOptions.ZoomLevel zoom = (ViewerOptions.ZoomLevel)getSelectPreferenceAdv(InitialZoom.class);
            
            for (int i = 0; i < requestedDocumentIds.length; i++) {
                String documentId = requestedDocumentIds[i];
                if (documentId != null && !documentId.isEmpty()) {
                    Long version = null;
                    if (i < requestedDocumentVersions.length) {
                        version = requestedDocumentVersions[i];
                    }
                    // Each call selects its document, so the last requested id ends up selected
                    // unless a selectId follows.
                    loadDocument(documentId, version, zoom);
                }
            } // end for
            
            String selectId = getContextValue("selectId");
            if (selectId != null && !selectId.isEmpty()) {
                // Runs last so that selectId decides the selection. If that document is not open
                // yet, it is opened with no version.
                loadDocument(selectId, null, zoom);
            }
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Looks the id up among the open documents. An unknown id creates a new document at index 0
     * and queues it. A known id only has its version replaced, and only when a version is given;
     * it is not queued again. Either way the document becomes selected. For ids a then b, the list
     * starts b, a.
     */
    private void loadDocument(String documentId, Long version, ViewerOptions.ZoomLevel zoom) {
        ImagingDocument curr = getDocumentById(documentId);
        if (curr == null) {
            curr = new ImagingDocument(documentId, version);
            curr.setDefaultZoom(zoom);
            this.imagingDocuments.add(0, curr);
            this.newDocuments.add(curr);
        } else {
            if (version != null) {
                curr.setVersion(version);
            }
        }
        this.selectedDocument = curr;
    }
    
    /**
     * Requests the viewer to open and select the given document.
     */
    public void setOpenDocumentId(String documentId) {
        // Uses the same path as the request parameters, with the zoom preference and no version,
        // so the document opens at its latest version.
        loadDocument(documentId, null, (ViewerOptions.ZoomLevel)getSelectPreferenceAdv(InitialZoom.class));
    }
    
    /**
     * Counterpart of setOpenDocumentId.
     * @return an empty string
     */
    public String getOpenDocumentId(){
        // Always returns an empty string, so a component bound to this property shows an empty
        // value.
        return "";
    }
    
    /**
     * Gets the next "new" document.
     * 
     * @return the next document not yet handed out
     */
    public ImagingDocument getNewDocument() {
        // Each queued document is returned exactly once, in queue order. Calling this on an empty
        // queue throws NoSuchElementException from Queue.remove.
        return this.newDocuments.remove();
    }
    
    public Map<String, String> getMimeImages() {
        LogPoint lp = logger.logEnteringMethod("getMimeImages");
        try {
            if (mimeTypeImages == null) {
                mimeTypeImages = MimeTypeImages.load("MimeImageMap");
                // Image paths are built from getPathPrefix, which returns an empty string here,
                // plus the relative MIME image folder.
                mimeTypeImages.getMimeImageMap().setBaseImagePath(getPathPrefix() + "../../Images/MIME/");
                mimeTypeImages.getMimeImageMap().setMenuItemsMapPrefix(SearchExecutionBean.class.getName());
            }
            return mimeTypeImages.getMimeImageMap();
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
            // After a load failure, an empty MimeTypeImages is cached, so later calls return its
            // map without trying the load again.
            mimeTypeImages = new MimeTypeImages();
            return mimeTypeImages.getMimeImageMap();
        } finally {
            logger.exiting(lp);
        }
    }
    
    private String[] getStringArrayFromParam(String paramName) {
        LogPoint lp = logger.logEnteringMethod("getStringArrayFromParam", this.getClass());
        String[] requestItems=null;
        try {
            String requestString = getContextValue(paramName);
            requestItems = convertStringToStringArray(requestString);
        } finally {
            logger.exiting(lp);
        }
        return requestItems;
    }
    private String[] convertStringToStringArray(String requestString) {
        // Splits only when a comma is present. For example, "a,,b" gives ["a","","b"], and
        // String.split drops trailing empty entries, so "a," gives ["a"]. Input with no comma,
        // including null, is wrapped as a one-element array.
        if (requestString!=null&&requestString.indexOf(',')!=-1) return requestString.split(",");
        return new String [] { requestString };
    }
    
    private Long[] getLongArrayFromParam(String paramName) {
        LogPoint lp = logger.logEnteringMethod("getLongArrayFromParam", this.getClass());
        try{
            String[] requestItems = getStringArrayFromParam(paramName);
            return convertStringArrayToLongs( requestItems );
        } finally {
            logger.exiting(lp);
        }
    }
    /**
     * The result has the same length as the input, so version entries line up with document ids by
     * position.
     */
    private Long[] convertStringArrayToLongs(String[] requestItems) {
        Long[] longs = new Long[requestItems.length];
        for (int i=0;i<requestItems.length;i++){
            String curr = requestItems[i];
            // Null or empty entries stay null in the result. A non-numeric entry makes the Long
            // constructor throw NumberFormatException.
            if ( null==curr || 0==curr.length() ) continue;
            longs[i] = new Long(curr);
        }
        return longs;
    }
    
    public String getRequestedFolderName() {
        String requestFolderName=DEFAULT_FOLDER_NAME;
        LogPoint lp = logger.logEnteringMethod("getRequestedFolderName");
        try {
            // Returns the current folder name unchanged. The initial value is only the result
            // before the call.
            requestFolderName = getFolderName();
            logger.finest(lp, "Viewer is using folder: " + requestFolderName);
            return requestFolderName;
        } finally {
            logger.exiting(lp);
        }
    }
    
    public void handleDocumentLoaded(ClientEvent clientEvent) {
        LogPoint lp = logger.logEnteringMethod("handleDocumentLoaded");
        try {
            ImagingDocument doc = getSelectedDocument();
            if (null != doc) {
                // Called when the client reports that the document has loaded, so the rendering
                // settings are cached for the document that is actually showing.
                doc.updateCachedRenderingSettings();
            }
        } finally {
            logger.exiting(lp);
        }
    }
    
    public void handleUnload(ClientEvent event) {
        ImagingDocument doc = getSelectedDocument();
        if (null != doc) {
            // The selected document is released before the flow navigates away with the "doExit"
            // outcome, using an empty from-action.
            doc.releaseDocument();
        }
        
        FacesContext ctxt = FacesContext.getCurrentInstance();
        NavigationHandler nav = ctxt.getApplication().getNavigationHandler();
        nav.handleNavigation(ctxt, "", "doExit");
    }
    
    public long getCurrentVersion() {
        
        // Gives 1 when nothing is selected. A selected document with a null version takes its
        // latest version from getMaxVersion.
        Long version = 1L;
        
        if (null != getSelectedDocument()) {
            // A null version falls back to the latest version of the document.
            version = getSelectedDocument().getVersion();
            if (null == version) {
                version = getMaxVersion();
            }
        }
        return  version;
    }
    
    public void setCurrentVersion(long version) {
        ImagingDocument curr = getSelectedDocument();
        if ( null != curr ) {
            curr.setVersion(version);
            setSelectedDocument(curr);
        }
    }
    
    /**
     * Dereferences the selected document, so it may only be called when a document is selected, as
     * getCurrentVersion ensures.
     */
    public long getMaxVersion() {
        
        // Start at base version
        long maxVersion = 0;
        
        // Get the current document
        String documentId = getSelectedDocument().getDocumentId();
        if ( null != documentId &&
             0 < documentId.length() ) {
            try {
                // Fetches only the PROPERTIES section, because only the version is needed.
                Document docProps = getDocument(documentId, null,
                        Document.SectionSet.of(new Document.SectionFlag[]{Document.SectionFlag.PROPERTIES}));
                if ( null != docProps &&
                     null != docProps.getProperties()) {
                    maxVersion = docProps.getProperties().getVersion();
                    
                }
            } catch (ImagingException e) {
                // The error is reported in the UI and the method returns 0. A null or empty
                // document id also gives 0.
                reportErrorInUI(e);
            }
        }
        
        return  maxVersion;
    }
    
    @Override
    public boolean handleEditCancel(Document doc) {
        // Always accepts a cancel without further action.
        return true;
    }
    @Override
    public void handleFileSelect(Document doc, String fileUrl) {
        LogPoint lp = logger.logEnteringMethod("handleFileSelect");
        try {
            ImagingDocument currDoc = getSelectedDocument();
            // Reference comparison: only a file selection for the selected document's own Document
            // instance updates the viewer.
            if (null != currDoc &&
                currDoc.getDocument() == doc) {
                
                String script =
                "if(1<window.frames.length){window.frames[1].document.getElementById('oracleAdvVwrApplet').";
                if (null!=fileUrl&&0!=fileUrl.length()){
                    this.displayFileUrl=fileUrl.toString();
                    // Doubles each backslash and then escapes each single quote, so the URL fits
                    // in the single-quoted JavaScript string. For example, C:\a's becomes
                    // C:\\a\'s. Doing the backslashes first keeps the added quote escapes from
                    // being doubled.
                    this.displayFileUrl=this.displayFileUrl.replaceAll("\\\\", "\\\\\\\\");
                    this.displayFileUrl=this.displayFileUrl.replaceAll("'", "\\\\'");
                    if (!this.displayFileUrl.matches("^(https?|tcp|ftp|file)://.*"))this.displayFileUrl="file:///"+this.displayFileUrl;
                    
                    script += "open('" + this.displayFileUrl + "',1);}";
                } else {
                    // An empty or null URL clears displayFileUrl and closes the file in the
                    // applet.
                    this.displayFileUrl="";
                    script += "close()};";
                }
                executeClientScript(script);
            }
        } finally {
            logger.exiting(lp);
        }
    }
    
    public String getCurrentDocumentId(){
        ImagingDocument id = getSelectedDocument();
        // Returns an empty string instead of null when there is no selection, no Document, or no
        // id.
        if (id!=null){
            Document d = id.getDocument();
            if (d!=null){
                String did = d.getId();
                if (did!=null) return did;
            }
        }
        return "";
    }
    
    public String getDocumentTitle() {
        LogPoint lp = logger.logEnteringMethod("getDocumentTitle");
        try {
            ImagingDocument document = getSelectedDocument();
            // Gives "- " plus the name, so the page title gets a separator only when a name
            // exists.
            if (document == null || document.getDocumentName() == null || document.getDocumentName().isEmpty())
                return "";
            
            return "- " + document.getDocumentName();
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Gets the navigation outcome given when a viewer tab is switched.
     *
     * @return The viewer state change outcome for a tab switch
     */
    public String getViewerTabSwitchOutcomeExpression() {
        return "ViewerStateChangeUpdate";
    }
    
    /**
     * Gets the document which has the given documentID
     * @param id the document id
     * @return the matching document, or null if there is none
     */
    private ImagingDocument getDocumentById(String id) {
        // Linear search by id over the open documents. The first match is returned, and a null id
        // always gives null.
        if (id==null) return null;
        for (ImagingDocument nextDocument : this.imagingDocuments ) {
            if (id.equals(nextDocument.getDocumentId())){
                return nextDocument;
            }
        }
        return null;
    }
    
    public String getPathPrefix() {
        return "";
    }
    
    private void redirectViewerToDoc(ImagingDocument doc){
        LogPoint lp = logger.logEnteringMethod("redirectViewerToDoc");
        try {
            // A null document clears the selection.
            setSelectedDocument(doc);
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Handles email bean invocation for the selected document.
     * @param e
     * @return an empty outcome
     */
    public String actionListenerEmailDocument(ActionEvent e){
        LogPoint lp = logger.logEnteringMethod("actionListenerEmailDocument");
        try {
            ImagingDocument curr = getSelectedDocument();
            if (null != curr && null != curr.getDocumentId()) {
                String subjectMsg = getResourceStrings().getCommonString("MESSAGE_EMAIL_SUBJECT");
                ToolParameters tps = new ToolParameters();
                tps.addToolParameter("DocumentId", curr.getDocumentId());
                emailUrlToolCall("AWVWR", tps, subjectMsg);
            }
        } finally {
            logger.exiting(lp);
        }
        return "";
    }
    
    /**
     * Closes the tab currently being viewed.
     *
     * @return "RefreshViewer" when the last tab was closed, otherwise an empty outcome
     */
    public String closeCurrentTab(){
        LogPoint lp = logger.logEnteringMethod("closeCurrentTab");
        try {
            ImagingDocument document = getSelectedDocument();
            if (document==null) return "";
            //Get the documents in this viewer
            List<ImagingDocument> myDocuments = getDocuments();
            // indexOf uses equals, so a selection no longer in the list leaves the tabs unchanged.
            int myCurrentIndex = myDocuments.indexOf(document);
            //Make sure the document exists in this viewer
            if (myCurrentIndex==-1) return ""; //If the current document index isn't in this viewer don't do anything.
            // Removes the entry before flushing, so the removed document is no longer in the list
            // when its caches are flushed.
            myDocuments.remove(myCurrentIndex);
            //Close caches for that tab
            document.flushCaches();
            // Asks for a viewer refresh when no tab is left. Passing null to redirectViewerToDoc
            // clears the selection.
            if (myDocuments.size()==0){//if the last document was removed, nothing is left to select
                redirectViewerToDoc(null);
                return "RefreshViewer";
            }
            //If the last document wasn't removed, redirect to a different document.
            ImagingDocument newCurrentDocument = myDocuments.get(myCurrentIndex==0 ? 0 : myCurrentIndex-1);
            redirectViewerToDoc(newCurrentDocument);
            return "";
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Removes all but the tab currently being viewed
     */
    public String closeAllButCurrentTab(){
        LogPoint lp = logger.logEnteringMethod("closeAllButCurrentTab");
        try {
            ImagingDocument document = getSelectedDocument();
            if (document==null) return "";
            
            List<ImagingDocument> myDocuments = getDocuments();
            int myCurrentIndex = myDocuments.indexOf(document);
            //Make sure the document exists in this viewer
            if (myCurrentIndex==-1) return "";//If the current document index isn't in this viewer don't do anything.
            //Close caches for the other tabs
            for (ImagingDocument nextDoc : myDocuments){
                // Reference comparison: every document except the selected instance is flushed,
                // and then the list is rebuilt to hold only that one.
                if (nextDoc != document) nextDoc.flushCaches();
            }
            myDocuments.clear();
            myDocuments.add(document);
            
            redirectViewerToDoc(document);
            return ""; 
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Remove ALL tabs and refresh the viewer.
     */
    public String closeAllTabs() {
        LogPoint lp = logger.logEnteringMethod("closeAllTabs");
        try {
            List<ImagingDocument> myDocuments = getDocuments();
            // An empty list returns an empty outcome without asking for a refresh.
            if (myDocuments.size()==0) return "";
            //Close caches for tab
            for (ImagingDocument nextDoc : myDocuments){
                nextDoc.flushCaches();
            }
            myDocuments.clear();
            redirectViewerToDoc(null);
            return "RefreshViewer";
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Handles close tab events and dispatches to closeCurrentTab();
     * @param e
     */
    public void tabClosing(ItemEvent e){
        // The navigation outcome from closeCurrentTab is dropped, so this path never returns
        // "RefreshViewer".
        closeCurrentTab();
    }
    
    /**
     * Handles tab select events.
     * @param e the disclosure event of the selected tab
     */
    public void tabSelected(DisclosureEvent e){
        getDocuments();
        e.getComponent();
    }
    
    public String getCurrentAppId() {
        String appId = null;
        LogPoint lp = logger.logEnteringMethod("getCurrentAppId");
        try {
            
            ImagingDocument imgDoc = getSelectedDocument();
            if (null != imgDoc) {
                Document doc = imgDoc.getDocument();
                if (null != doc &&
                    null != doc.getProperties()) {
                    // String.valueOf turns the numeric application id into text. The result is
                    // null when there is no selection, no Document or no properties.
                    appId = String.valueOf(doc.getProperties().getApplicationId());
                }
            }
        } finally {
            logger.exiting(lp);
        }
        return appId;
    }
    
    public String getCurrentAppName() {
        String appName = null;
        LogPoint lp = logger.logEnteringMethod("getCurrentAppName");
        try {
            
            ImagingDocument imgDoc = getSelectedDocument();
            if (null != imgDoc) {
                Document doc = imgDoc.getDocument();
                if (null != doc &&
                    null != doc.getProperties()) {
                    appName = doc.getProperties().getApplicationName();
                }
            }
        } finally {
            logger.exiting(lp);
        }
        return appName;
    }
        
    public void handleNewParams(ClientEvent event) {
        
    }
    
    public String getFolderName() {
        // Only logs the value. The field starts as DEFAULT_FOLDER_NAME and setFolderName rejects
        // null, so the value returned always holds a name.
        if (folderName==null){
            logger.finest("in ViewerFlowParameters folderName is null.");
        }
        else {
            logger.finest("folderName is '"+ folderName + "'.");
        }
        
        return folderName;
    }
    
    /**
     * A summary information name for the current folder request.  Null or empty names are ignored.
     *
     * @param folderName The folder summary name
     */
    public void setFolderName(String folderName) {
        // Null or empty input keeps the previous name, so the folder content key used at load time
        // always contains a name.
        if (folderName==null||folderName.isEmpty()){
            return;
        }
        this.folderName = folderName;
    }
    
    public void setSelectedDocument(ImagingDocument imagingDocument) {
        this.selectedDocument = imagingDocument;
    }
    
    public ImagingDocument getSelectedDocument() {
        return selectedDocument;
    }
    
    /**
     * Convenience method to get the imaging documents in this viewer
     * @return the imaging documents in this viewer
     */
    public List<ImagingDocument> getDocuments(){
        return this.imagingDocuments;
    }
    
    public static ViewerFolderContent getViewerFolderContent( String folderName, ImagingADFBean iadfb ){
        LogPoint lp = iadfb.getLogger().logEnteringMethod("getViewerFolderContent_Static");
        try {
            // Unlike the ViewerFlowParameters version, lookup exceptions are not caught here and
            // reach the caller; only the exit log is guaranteed.
            return iadfb.getAdfManagedBean(CACHE_KEY_REQUESTED_DOCUMENTS + "." + folderName, ViewerFolderContent.class);
        } finally {
            iadfb.getLogger().exiting(lp);
        }
    }
    
    public static List<ImagingDocument> getImagingDocuments( String folderName, ImagingADFBean iadfb  ){
        // Uses the looked-up content bean directly, so a content bean must exist for folderName
        // before this is called.
        return getViewerFolderContent( folderName, iadfb ).getImagingDocuments();
    }
    
    @Override
    public boolean handleDocumentUpdated(Document doc, String newDocumentId) {
        // Always reports the update as handled, without changing the open documents.
        return true;
    }


}
