/*
 * Backing bean for a document download dialog that turns the selected documents into one file in
 * the background and lets the browser fetch it. getSourceDocument fetches the documents named by
 * the comma-separated documentId context value and caches them in page-flow scope.
 * startSaveOriginal or startSaveTiff starts a worker thread. The worker writes a single document's
 * content or TIFF rendition, or a zip of all of them, into a temp file and advances a shared
 * ZipProgressModel that a poll reads. initializeDownloadPrompt then reports failures and queues a
 * script that submits the hidden button whose saveOriginal or saveTiff streams the temp file out
 * and deletes it.
 */
package oracle.imaging.ui.document;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.component.rich.RichPoll;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.nav.RichCommandButton;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.Document;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.RenderOptions;
import oracle.imaging.Rendition;
import oracle.imaging.ServicesFactory;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.ImagingADFBean;

import org.apache.myfaces.trinidad.model.DefaultBoundedRangeModel;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

public class DownloadDocument extends ImagingADFBean {
    

    /**
     * Page-flow-scope key under which getSourceDocument caches the fetched Document array across
     * requests of the same flow.
     */
    public static final String pageFlowKey = DownloadDocument.class.getName() + ".sourceDocument";
    /**
     * Page-flow-scope key that keeps the user's lock choice, so a value written by setLockDocument
     * overrides the computed default on later requests.
     */
    public static final String pageFlowKey_lock = DownloadDocument.class.getName() + ".lockDocument";
    
    /**
     * System configuration read by getLockDocument only when the document is not already locked,
     * to pick the default lock choice.
     */
    IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
    private Document[] sourceDocument = null;
    /**
     * Comma-separated id string that the cached array was built from; a different documentId value
     * makes getSourceDocument refetch.
     */
    private String sourceDocumentString = "";
    private Boolean lockDocument = null;
    private Boolean disableLockDocument = null;
    private Boolean disableOriginalInViewerForRedactedDocuments = false;
    final String loggerName = "oracle.imaging.ui";
    Logger localLogger = Logger.getLogger(loggerName);
    /**
     * Component bindings filled through the setters below; the start, cancel and prompt methods
     * toggle them, so each method needs its binding set before it runs.
     */
    private RichCommandButton downloadOrigButton;
    private RichCommandButton downloadTiffButton;
    private RichPanelGroupLayout downloadProgresspgl;
    private RichPoll pollDownloadProgress;


    /**
     * Boolean.parseBoolean gives false for a null or any value other than "true" (ignoring case),
     * so the original button is toggled unless the context says "true".
     */
    public boolean getDisableOriginalInViewerForRedactedDocuments() {
        return Boolean.parseBoolean(getContextValue("redacted"));
    }

    /**
     * Precondition: the startSaveOriginal worker has created outOriginalFile. The file is deleted
     * after one copy, so a repeated call fails in FileInputStream with FileNotFoundException.
     * writeFileToStream also closes fileOut.
     */
    public void saveOriginal(FacesContext context, OutputStream fileOut) throws IOException, Exception {
        writeFileToStream(outOriginalFile, fileOut);
        outOriginalFile.delete();
    }

    /**
     * Same contract as saveOriginal, for the temp file built by startSaveTiff.
     */
    public void saveTiff(FacesContext context, OutputStream fileOut) throws IOException, Exception {
        writeFileToStream(outTiffFile, fileOut);
        outTiffFile.delete();
    }

    /**
     * Returns null when the document or its properties are missing; callers read null as "use
     * current content" and any number as "fetch that version".
     */
    private Long getVersionFromDocument(Document sourceDocument) {
        Long version = null;
        if (null != sourceDocument && null != sourceDocument.getProperties()) {
            version = sourceDocument.getProperties().getVersion();
        }
        return version;
    }

    

    /**
     * Locks only when the user kept locking on and the lock control is enabled, which
     * getDisableLockDocument allows only for one writable, unlocked document. Only the properties
     * section of the first document is locked.
     */
    private void doLock() throws ImagingException, Exception {
        if ((!getDisableLockDocument() && getLockDocument()) && null != getSourceDocument()) {
            DocumentService docService = getDocumentService();
            Document.SectionSet sections = Document.SectionSet.of(Document.SectionFlag.PROPERTIES);
            docService.lockDocument(getSourceDocument()[0].getId(), sections);
        }
    }

    public String getDocumentId() {
        return getContextValue("documentId");
    }
    
    public String getSearchName() {
        return getContextValue("searchName");
    }

    /**
     * Keeps the text before the first "<" and then before the first ":", so "7:foo<bar" becomes
     * "7:foo", then "7", then 7L. A null or empty value gives null, meaning the latest version. A
     * non-numeric remainder makes Long.valueOf throw NumberFormatException.
     */
    public Long getDocumentVersion() {
        Long version = null;
        String strVersion = getContextValue("version");
        if (null != strVersion && 0 < (strVersion.length())) {
            String numbVer = strVersion.split("<")[0];
            numbVer = numbVer.split(":")[0];
            version = Long.valueOf(numbVer);
        }
        return version;
    }

    /**
     * The cached array is read from page-flow scope on every call and kept only while documentId
     * matches the id string it was built from. On a miss, each id is fetched with all sections and
     * the same context version.
     */
    public Document[] getSourceDocument() {
        String documentIdsString = getDocumentId();
        sourceDocument = (Document[])AdfFacesContext.getCurrentInstance().getPageFlowScope().get(pageFlowKey);
        if (documentIdsString != null && !documentIdsString.equals(sourceDocumentString)) {
            sourceDocument = null;
        }

        // If a fetch throws, the loop stops. Entries from that point on stay null, and the error
        // goes through reportErrorInUI.
        if (null == sourceDocument) {
            try {
                String[] documentIds = documentIdsString.split(",");
                sourceDocument = new Document[documentIds.length];
                for (int i = 0; i < documentIds.length; ++i) {
                    sourceDocument[i] =
                            getDocument(documentIds[i], getDocumentVersion(), Document.SectionSet.of(Document.SectionFlag.values()));
                }
            } catch (Exception e) {
                reportErrorInUI(e);
            }
            // The array is cached even after a failure, so a partly filled array is not fetched
            // again until the documentId value changes.
            sourceDocumentString = documentIdsString;
            AdfFacesContext.getCurrentInstance().getPageFlowScope().put(pageFlowKey, sourceDocument);
        }

        return sourceDocument;
    }

    /**
     * Writes through to page-flow scope so the choice survives later requests in the flow.
     */
    public void setLockDocument(java.lang.Boolean lockDocument) {
        this.lockDocument = lockDocument;
        AdfFacesContext.getCurrentInstance().getPageFlowScope().put(pageFlowKey_lock, lockDocument);
    }

    /**
     * Resolution order: a page-flow value wins. Otherwise the result is true when the first
     * document already has a lockedBy value, or else the system config default. With no document
     * or properties it is false. If the config lookup throws, the value stays false and only a
     * FINE log entry is written.
     */
    public java.lang.Boolean getLockDocument() {
        lockDocument = (Boolean)AdfFacesContext.getCurrentInstance().getPageFlowScope().get(pageFlowKey_lock);
        if (null == lockDocument) {
            Document doc = null;
            if (getSourceDocument() != null) {
                doc = getSourceDocument()[0];
            }
            if (null != doc && null != doc.getProperties()) {
                lockDocument = null != doc.getProperties().getLockedBy();
                if (!lockDocument) {
                    try {
                        lockDocument = ipmSystemConfig.getViewerDownloadLockDocument();
                    } catch (ImagingException iex) {
                        localLogger.log(Level.FINE, "Exception in Getting the value from System Config.");
                    }
                }
            } else {
                lockDocument = Boolean.FALSE;
            }
        }
        // Stores the resolved value so later calls return it without recomputing.
        setLockDocument(lockDocument);
        return lockDocument;
    }
    

    
    /**
     * The lock control is disabled for several documents, for missing properties or permissions,
     * for no write permission, and for a document already locked. When getSourceDocument returns
     * null, the previous field value is returned, which starts as null.
     */
    public java.lang.Boolean getDisableLockDocument() {
        if (null != getSourceDocument()) {
            if (getSourceDocument().length == 1) {
                Document doc = getSourceDocument()[0];
                if (null != doc && null != doc.getProperties() && null != doc.getPermissions()) {
                    disableLockDocument =
                            !doc.getPermissions().getWrite() || doc.getProperties().getLockedBy() != null;
                } else {
                    disableLockDocument = Boolean.TRUE;
                }
            } else {
                disableLockDocument = Boolean.TRUE;
            }
        }
        return disableLockDocument;
    }

    private boolean isSafari() {
        boolean isSafari = false;
        Map<String, String> headers = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap();
        String agentName = headers.get("User-Agent").toLowerCase();
        if (agentName.contains("safari") || agentName.contains("applewebkit")) {
            isSafari = true;
        }
        return isSafari;
    }

    private String fixFilenameForSafari(String filename) {
        if (null != filename && (0 < filename.length()) && filename.toLowerCase().endsWith(".tif") && isSafari()) {
            filename = filename.substring(0, filename.length() - 4).trim();
            if (0 == filename.length()) {
                filename = getSourceDocument()[0].getId();
            }
        }
        return filename;
    }


    /**
     * One document gives its name, or "" if that entry failed to load and is null. Several give a
     * fixed zip name. No array gives "".
     */
    public String getOriginalFilename() {
        String filename = "";

        if (null != getSourceDocument()) {
            if (getSourceDocument().length == 1) {
                if(getSourceDocument()[0] != null)
                        filename = getSourceDocument()[0].getName();
            } else {
                filename = "IPMDocuments.zip";
            }
        }

        return filename;
    }

    /**
     * Drops only the last extension before adding ".tif": "report.v2.pdf" becomes "report.v2.tif"
     * and "README" becomes "README.tif". Several documents with searchName "Invoices" give
     * "IPMDocuments-Invoices.zip".
     */
    public String getTiffFilename() {
        String filename = "";

        if (null != getSourceDocument()) {
            if (getSourceDocument().length == 1) {
                if (getSourceDocument()[0] != null) {
                    filename = getSourceDocument()[0].getName();
                    int pos = filename.lastIndexOf('.');
                    if (-1 < pos) {
                        filename = filename.substring(0, pos);
                    }
                    filename += ".tif";
                }
            } else {
                String searchName = getSearchName();
                if(searchName != null && searchName.length() > 0)
                    filename = "IPMDocuments-" + searchName + ".zip";
                else
                    filename = "IPMDocuments.zip";
            }
        }

        return filename;
    }

    /**
     * The MIME type comes from the single document's properties. Several documents are served as a
     * zip, and no array gives "".
     */
    public String getContentType() {
        if (null != getSourceDocument()) {
            if (getSourceDocument().length == 1) {
                return getSourceDocument()[0].getProperties().getMimeType();
            } else {
                return "application/zip";
            }
        }
        return "";
    }

    /**
     * Temp files written by the worker threads and streamed out by saveOriginal or saveTiff. Both
     * start methods null them first, so at most one is non-null, and initializeDownloadPrompt uses
     * this to pick the script to run.
     */
    volatile File outOriginalFile = null;
    volatile File outTiffFile = null;

    /**
     * Copies the whole file with one FileChannel.transferTo call into a channel wrapping
     * outStream. The nested finally closes the output channel even if closing the input throws.
     * Closing that wrapper channel also closes outStream, so callers must not write to it
     * afterwards.
     */
    public static void writeFileToStream(File sourceFile, OutputStream outStream) throws IOException {
        FileInputStream fis = null;
        FileChannel inChannel = null;
        WritableByteChannel outChannel = null;
        try {
            fis = new FileInputStream(sourceFile);
            inChannel = fis.getChannel();
            outChannel = Channels.newChannel(outStream);
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (inChannel != null)
                    inChannel.close();
                if (fis != null)
                    fis.close();
            } finally {
                if (null != outChannel)
                    outChannel.close();
            }
        }
    }

    /**
     * Removes any earlier job's temp files and locks a single document before work starts. The
     * worker then builds a TIFF or a zip of TIFFs while this request disables the buttons and
     * starts the poll. Any exception before the thread starts is reported in the dialog.
     */
    public void startSaveTiff(ActionEvent actionEvent)throws ImagingException {
        // Deleting and nulling both files keeps a finished earlier job from triggering the wrong
        // download script in initializeDownloadPrompt.
        if (outTiffFile != null)
            outTiffFile.delete();
        if (outOriginalFile != null)
            outOriginalFile.delete();
        outOriginalFile = null;
        outTiffFile = null;
        try {
            final ServicesFactory sf = getServicesFactory();
            final DocumentContentService dcs = sf.getDocumentContentService();
            final Document[] sourceDocuments = getSourceDocument();
            if (sourceDocuments.length == 1) {
                doLock();
            }
            // The new model replaces the field before the thread starts, so the poll,
            // onDialogCancel and the worker all share this job's model. Its maximum is the
            // document count.
            ZipProgressModel zipProgressModel = new ZipProgressModel(sourceDocuments.length);
            this.zipProgressModel = zipProgressModel;
            Thread downloadProcessThread = new Thread() {
                @Override
                public void run() {
                    FileOutputStream fileOut = null;
                    DataHandler dh = null;
                    // The viewer mode decides only how a versioned document's TIFF is fetched.
                    boolean adfViewer = isViewerAdfByDefault();
                    try {
                        super.run();
                        // The field is assigned from the worker thread. deleteOnExit removes it at
                        // JVM exit if saveTiff never runs.
                        outTiffFile = File.createTempFile("IPMDownloadJob", ".tmp");
                        outTiffFile.deleteOnExit();
                        fileOut = new FileOutputStream(outTiffFile);
                        
                        if (sourceDocuments != null) {
                            if (sourceDocuments.length == 1) {
                                try {
                                    Rendition rendition = null;
                                    // Three paths: no version gives the current TIFF rendition. A
                                    // version outside the ADF viewer gives that version's
                                    // rendition. A version with the ADF viewer gives the ADF
                                    // viewer rendition for the id that getDocumentDidByVersion
                                    // returns.
                                    Long ver = getVersionFromDocument(sourceDocuments[0]);
                                    if (null == ver) {
                                        rendition = dcs.retrieveRendition(sourceDocuments[0].getId(), true, true,
                                                                               RenderOptions.RenditionOutput.TIFF,
                                                                               null);
                                        dh = rendition.getContent();
                                    } else {
                                        if (!adfViewer) {
                                            rendition = dcs.retrieveVersionRendition(sourceDocuments[0].getId(), ver,
                                                                                          true, true,
                                                                                          RenderOptions.RenditionOutput.TIFF,
                                                                                          null);
                                            dh = rendition.getContent();
                                        } else {
                                            String documentId = sourceDocuments[0].getId();
                                            LocalDocumentService lds = getDocumentService();
                                            dh =
                                                    dcs.getAdfViewerRendition(documentId,
                                                                                   lds.getDocumentDidByVersion(documentId,
                                                                                                                    ver));
                                        }
                                    }
                                    dh.writeTo(fileOut);
                                    // For one document the maximum is 1, so setting 1 marks the
                                    // job complete for the poll.
                                    zipProgressModel.setValue(1);
                                } catch (Exception e) {
                                    localLogger.log(Level.SEVERE,
                                                            "Error while adding file to zip . File : " +
                                                            sourceDocuments[0], e);
                                    // With one document the first failure equals the document
                                    // count. Setting the value to 1 completes the progress, and
                                    // the prompt then shows "Unable to download document".
                                    zipProgressModel.incFailedFilesCount();
                                    if ((zipProgressModel.getFailedFilesCount() == 1)) {
                                        zipProgressModel.setValue(1);
                                       
                                    }
                                }
                            } else {
                                // Create a temp file to hold the output zip
                                File tempZipFile = File.createTempFile("ipmDownload", ".tmp");
                                tempZipFile.deleteOnExit();
                                ZipOutputStream zipOut =
                                    new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempZipFile)));
                
                                Set<String> zipEntries = new HashSet<>();
                                // Starting at -1 holds the progress one step short of the maximum
                                // until the zip is copied. With 3 documents the loop sets 0, 1 and
                                // 2, and only the final increment after the copy sets 3, the
                                // maximum.
                                int processedFiles = -1;
                                for (final Document sourceDocument : sourceDocuments) {
                                    try {
                                        // Cancellation is checked only before each document. The
                                        // worker deletes both temp files and sets the
                                        // acknowledgement, which makes getValue report the maximum
                                        // so the poll completes. initializeDownloadPrompt then
                                        // skips the download script.
                                        if (zipProgressModel.isCancelled()) {
                                            zipOut.close();
                                            tempZipFile.delete();
                                            fileOut.close();
                                            outTiffFile.delete();
                                            zipProgressModel.setCancelledAck(true);
                                            return;
                                        }

                                        // Only the last extension is dropped, since every entry is
                                        // renamed to ".tif".
                                        String fileName = sourceDocument.getName();
                                        int pos = fileName.lastIndexOf('.');
                                        if (-1 < pos) {
                                            fileName = fileName.substring(0, pos);
                                        }
                                        Rendition rendition = null;
                                        Long ver = getVersionFromDocument(sourceDocument);
                                        if (null == ver) {
                                            rendition = dcs.retrieveRendition(sourceDocument.getId(), true, true,
                                                                                   RenderOptions.RenditionOutput.TIFF, null);
                                            dh = rendition.getContent();
                                        } else {
                                            if (!adfViewer) {
                                                rendition = dcs.retrieveVersionRendition(sourceDocument.getId(), ver,
                                                                                              true, true,
                                                                                              RenderOptions.RenditionOutput.TIFF,
                                                                                              null);
                                                dh = rendition.getContent();
                                            } else {
                                                String documentId = sourceDocument.getId();
                                                LocalDocumentService lds = getDocumentService();
                                                dh =
                                                        dcs.getAdfViewerRendition(documentId, lds.getDocumentDidByVersion(documentId,
                                                                                                                               ver));
                                            }
                                        }
                                        // Names already in the zip get a "(n)" suffix
                                        boolean isFileDuplicate = zipEntries.contains(fileName + ".tif");
                                        // Example: if "a.tif" and "a(1).tif" are in the zip,
                                        // "a(1).tif" is found taken and "a(2).tif" is free, so the
                                        // entry becomes "a(2).tif". The comparison is exact and
                                        // case-sensitive.
                                        for(int counter=1; isFileDuplicate; counter++){                                            
                                            isFileDuplicate = zipEntries.contains(fileName + "(" + counter + ").tif");
                                            if(!isFileDuplicate)
                                                fileName = fileName + "(" + counter + ")";
                                        }
                                        fileName = fileName + ".tif";
                                        
                                        // The name is added to zipEntries only after its content
                                        // has been written.
                                        zipOut.putNextEntry(new ZipEntry(fileName));
                                        dh.writeTo(zipOut);
                                        
                                        zipEntries.add(fileName);
                                        zipOut.closeEntry();
                                    } catch (Exception ex) {
                                        localLogger.log(Level.SEVERE,
                                                                "Error while adding file to zip . File : " +
                                                                sourceDocument, ex);
                                        // When every document has failed, the value jumps to the
                                        // maximum. The increment below still runs for each failed
                                        // document.
                                        zipProgressModel.incFailedFilesCount();
                                        if ((zipProgressModel.getFailedFilesCount() == sourceDocuments.length)) {
                                            zipProgressModel.setValue(sourceDocuments.length);
                                        }
                                    }
                                    // Runs for successful and failed documents alike, so each one
                                    // advances the progress by one.
                                    zipProgressModel.setValue(++processedFiles);
                                }
                                // The zip must be closed, writing its central directory, before it
                                // is copied into the job file.
                                zipOut.close();
                                writeFileToStream(tempZipFile, fileOut);
                                tempZipFile.delete();
                                // This final increment brings the progress to the maximum, which
                                // the poll treats as done.
                                zipProgressModel.setValue(++processedFiles);
                            }
                        }
                        fileOut.close();
                    } catch (Exception ex) {
                        localLogger.log(Level.SEVERE, "Error while creating the download file", ex);
                        try {if (fileOut != null) fileOut.close();} catch (IOException e) {}
                        zipProgressModel.setFailedFilesCount(sourceDocuments.length);
                        zipProgressModel.setValue(sourceDocuments.length);
                    }
                }
            };
            // The worker starts before the UI changes, so this request returns while the work
            // runs.
            downloadProcessThread.start();
            downloadTiffButton.setDisabled(true);
                       
            // When the redacted flag is "true", the original button is left in its current state.
            if(!getDisableOriginalInViewerForRedactedDocuments())
                downloadOrigButton.setDisabled(true);
            
            downloadProgresspgl.setVisible(true);
            // A 3000 ms poll interval drives the progress refresh, and initializeDownloadPrompt
            // sets it back to -1.
            pollDownloadProgress.setInterval(3000);
            updateUIControls();
            
        } catch (Exception e) {
            reportErrorInUI(e);
        }
    }

    /**
     * Same job flow as startSaveTiff, but the native content is fetched, by version when the
     * properties carry one, so no rendition or viewer mode is involved.
     */
    public void startSaveOriginal(ActionEvent actionEvent) {
        if (outTiffFile != null)
            outTiffFile.delete();
        if (outOriginalFile != null)
            outOriginalFile.delete();
        outOriginalFile = null;
        outTiffFile = null;
        try {
            final ServicesFactory sf = getServicesFactory();
            final DocumentContentService dcs = sf.getDocumentContentService();
            final Document[] sourceDocuments = getSourceDocument();
            ZipProgressModel zipProgressModel = new ZipProgressModel(sourceDocuments.length);
            if (sourceDocuments.length == 1) {
                doLock();
            }
            this.zipProgressModel = zipProgressModel;
            
            Thread downloadProcessThread = new Thread() {
                @Override
                public void run() {
                    FileOutputStream fileOut = null;
                    try {
                        super.run();
                        // Assigned from the worker thread; initializeDownloadPrompt treats a
                        // non-null outOriginalFile as "queue the original download".
                        outOriginalFile = File.createTempFile("IPMDownloadJob", ".tmp");
                        outOriginalFile.deleteOnExit();
                        fileOut = new FileOutputStream(outOriginalFile);
                        
                        if (sourceDocuments != null) {
                            if (sourceDocuments.length == 1) {
                                try {
                                    DataHandler dh = null;
                                    Long ver = getVersionFromDocument(sourceDocuments[0]);
                                    if (null == ver) {
                                        dh = dcs.retrieve(sourceDocuments[0].getId());
                                    } else {
                                        dh = dcs.retrieveVersion(sourceDocuments[0].getId(), ver);
                                    }
                                    dh.writeTo(fileOut);
                                    zipProgressModel.setValue(1);
                                } catch (Exception e) {
                                    localLogger.log(Level.SEVERE,
                                                            "Error while adding file to zip . File : " +
                                                            sourceDocuments[0], e);
                                    zipProgressModel.incFailedFilesCount();
                                    if ((zipProgressModel.getFailedFilesCount() == 1)) {
                                        zipProgressModel.setValue(1);
                                       
                                    }
                                }
                            } else {
                                File tempZipFile = File.createTempFile("ipmDownload", ".tmp");
                                tempZipFile.deleteOnExit();
                                ZipOutputStream zipOut =
                                    new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempZipFile)));
                                
                                // STORED equals 0, so as a level this sets deflate level 0:
                                // entries are written without compression. The TIFF zip uses the
                                // default level.
                                zipOut.setLevel(ZipOutputStream.STORED);

                                Set<String> zipEntries = new HashSet<>();
                                int processedFiles = -1;
                                for (final Document sourceDocument : sourceDocuments) {
                                    try {
                                        if (zipProgressModel.isCancelled()) {
                                            zipOut.close();
                                            tempZipFile.delete();
                                            fileOut.close();
                                            outOriginalFile.delete();
                                            zipProgressModel.setCancelledAck(true);
                                            return;
                                        }
                                        DataHandler dh = null;
                                        Long ver = getVersionFromDocument(sourceDocument);
                                        if (null == ver) {
                                            dh = dcs.retrieve(sourceDocument.getId());
                                        } else {
                                            dh = dcs.retrieveVersion(sourceDocument.getId(), ver);
                                        }

                                        // The extension is kept apart so a suffix goes before it:
                                        // a second "a.pdf" becomes "a(1).pdf". A name with no dot
                                        // gets the suffix at the end.
                                        String fileName = sourceDocument.getName();
                                        int extensionIndex = fileName.lastIndexOf(".");
                                        String extension = "";
                                        if(extensionIndex!=-1) {
                                            extension = fileName.substring(extensionIndex);
                                            fileName = fileName.substring(0,extensionIndex);
                                        }
                                        // Names already in the zip get a "(n)" suffix before the extension
                                        boolean isFileDuplicate = zipEntries.contains(fileName + extension);
                                        for(int counter=1; isFileDuplicate; counter++){
                                            isFileDuplicate = zipEntries.contains(fileName + "(" + counter + ")"+extension);
                                            if(!isFileDuplicate)
                                                fileName = fileName + "(" + counter + ")";
                                        }
                                        fileName = fileName + extension;

                                        
                                        zipOut.putNextEntry(new ZipEntry(fileName));
                                        dh.writeTo(zipOut);
                                        
                                        zipEntries.add(fileName);
                                        zipOut.closeEntry();
                                    } catch (Exception ex) {
                                        localLogger.log(Level.SEVERE,
                                                                "Error while adding file to zip . File : " +
                                                                sourceDocument, ex);
                                        zipProgressModel.incFailedFilesCount();
                                        if ((zipProgressModel.getFailedFilesCount() == sourceDocuments.length)) {
                                            zipProgressModel.setValue(sourceDocuments.length);
                                        }
                                        
                                    }
                                    
                                    // The -1 start gives the same progress trace as in the TIFF
                                    // worker, reaching the maximum only after the zip is copied.
                                    zipProgressModel.setValue(++processedFiles);

                                }
                                zipOut.close();
                                
                                writeFileToStream(tempZipFile, fileOut);
                                tempZipFile.delete();
                                zipProgressModel.setValue(++processedFiles);
                            }
                        }
                        fileOut.close();
                    } catch (Exception ex) {
                        localLogger.log(Level.SEVERE, "Error while creating the download file", ex);
                        try {if (fileOut != null) fileOut.close();} catch (IOException e) {}
                        zipProgressModel.setFailedFilesCount(sourceDocuments.length);
                        zipProgressModel.setValue(sourceDocuments.length);
                    }
                    
                }
            };
            
            downloadProcessThread.start();
            downloadTiffButton.setDisabled(true);
            if(!getDisableOriginalInViewerForRedactedDocuments())
                downloadOrigButton.setDisabled(true);
            
            downloadProgresspgl.setVisible(true);
            pollDownloadProgress.setInterval(3000);
            updateUIControls();
            
        } catch (Exception e) {
            reportErrorInUI(e);
        }
    }

    /**
     * Returns true for a single document and false when more than one is selected.
     */
    public boolean isMultiSelect() {
        if (getSourceDocument().length > 1)
            return false;
        return true;
    }


    /**
     * Resets the dialog controls: both buttons are enabled again, the poll stops (-1) and the
     * progress panel is hidden. Failures are then reported. If the job was not cancelled and not
     * every document failed, a client script is queued to submit the hidden button for whichever
     * temp file is set.
     */
    public void initializeDownloadPrompt() {

        if(!getDisableOriginalInViewerForRedactedDocuments())
            downloadOrigButton.setDisabled(false);
        
        downloadTiffButton.setDisabled(false);
        pollDownloadProgress.setInterval(-1);
        downloadProgresspgl.setVisible(false);
        FacesContext facesContext = FacesContext.getCurrentInstance();

        ExtendedRenderKitService erks =
            Service.getRenderKitService(facesContext, ExtendedRenderKitService.class);
        String permissionIssue = "";
        
        // The extra text is added only for original downloads and is appended straight after the
        // message, with no separator.
        if(outOriginalFile != null)
             permissionIssue = "Document might have redactions";


        // Example: 1 of 3 failed gives the info message "Unable to add 1 document to the zip."; 3
        // of 3 gives an error-severity message on the failedConMsg component.
        if(  (zipProgressModel.getFailedFilesCount() > 0)) {
            String msg = "Unable to add "+zipProgressModel.getFailedFilesCount()+" document to the zip."+permissionIssue;
            // The count is compared with the sourceDocument field, which holds the array from the
            // latest getSourceDocument call.
            if((zipProgressModel.getFailedFilesCount() == sourceDocument.length)) {
                String errmsg = "";
                if(sourceDocument.length  == 1)
                    errmsg = "Unable to download document."+permissionIssue;
                else
                    errmsg = "Unable to add any document to the zip."+permissionIssue;
                
                facesContext.addMessage( "imgMTP:cntSbFm:failedConMsg", new FacesMessage(FacesMessage.SEVERITY_ERROR,errmsg,null));                    
            }else{
            facesContext.addMessage( "imgMTP:cntSbFm:failedConMsg", new FacesMessage(msg));
            }
            
        }

        
        // Only one of these scripts can run, because the start methods clear both files before
        // each job.
        if ((!zipProgressModel.isCancelledAck() && (outOriginalFile != null) &&
             (zipProgressModel.getFailedFilesCount() != sourceDocument.length)))
            erks.addScript(facesContext, "submitDownloadButton()");
        if ((!zipProgressModel.isCancelledAck() && (outTiffFile != null) &&
             (zipProgressModel.getFailedFilesCount() != sourceDocument.length)))
            erks.addScript(facesContext, "submitDownloadTiffButton()");
        // reset leaves failedFilesCount unchanged, but each start creates a new model, so counts
        // never carry over to the next job.
        zipProgressModel.reset();
        updateUIControls();
    }
    
    /**
     * The original button is refreshed only when a redacted context value exists and is not
     * "true". The TIFF button and progress panel are always refreshed.
     */
    private void updateUIControls() {
        AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
        if(getContextValue("redacted") != null) {
            if(!getDisableOriginalInViewerForRedactedDocuments())
                adfContext.addPartialTarget(downloadOrigButton);
        }
        adfContext.addPartialTarget(downloadTiffButton);
        adfContext.addPartialTarget(downloadProgresspgl);
    }

    public void setDownloadOrigButton(RichCommandButton downloadOrigButton) {
        this.downloadOrigButton = downloadOrigButton;
    }

    public RichCommandButton getDownloadOrigButton() {
        return downloadOrigButton;
    }

    public void setPollDownloadProgress(RichPoll pollDownloadProgress) {
        this.pollDownloadProgress = pollDownloadProgress;
    }

    public RichPoll getPollDownloadProgress() {
        return pollDownloadProgress;
    }

    public RichPanelGroupLayout getDownloadProgresspgl() {
        return downloadProgresspgl;
    }

    public void setDownloadProgresspgl(RichPanelGroupLayout downloadProgresspgl) {
        this.downloadProgresspgl = downloadProgresspgl;
    }


    public RichCommandButton getDownloadTiffButton() {
        return downloadTiffButton;
    }

    public void setDownloadTiffButton(RichCommandButton downloadTiffButton) {
        this.downloadTiffButton = downloadTiffButton;
    }


    public ZipProgressModel getZipProgressModel() {
        return zipProgressModel;
    }

    public void setZipProgressModel(ZipProgressModel zipProgressModel) {
        this.zipProgressModel = zipProgressModel;
    }

    /**
     * Starts with a maximum of 1 so the progress binding and the prompt can read a model before
     * any job has run.
     */
    ZipProgressModel zipProgressModel = new ZipProgressModel(1);
    
    /**
     * Progress model shared by the request thread and a worker. onDialogCancel sets cancelled, and
     * the worker checks it between documents. The worker sets cancelledAck once it has stopped and
     * cleaned up, and getValue then reports completion.
     */
    public class ZipProgressModel extends DefaultBoundedRangeModel {

        private volatile int failedFilesCount = 0;
        private volatile boolean cancelled = false;
        private volatile boolean cancelledAck=false;
        /**
         * The range is 0 to noOfFiles, and the value starts at 0.
         */
        public ZipProgressModel(int noOfFiles) {
            super(0, noOfFiles);
            setValue(0);
                   
            setMaximum(noOfFiles);
        }

        /**
         * Sets the maximum back to 1 and clears both cancel flags so the model can be shown again
         * before the next job replaces it.
         */
        public void reset() {
            setValue(0);
            setMaximum(1);
            setCancelled(false);
            setCancelledAck(false);
        }

        /**
         * After cancellation is acknowledged the value reads as the maximum, so the progress shows
         * complete and the poll can finish.
         */
        @Override
        public long getValue() {
            return (isCancelledAck()) ? getMaximum () :  super.getValue();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public boolean isCancelledAck() {
            return cancelledAck;
        }

        public void setCancelledAck(boolean cancelledAck) {
            this.cancelledAck = cancelledAck;
        }

        public int getFailedFilesCount() {
            return failedFilesCount;
        }

        public void setFailedFilesCount(int failedFilesCount) {
            this.failedFilesCount = failedFilesCount;
        }

        public void incFailedFilesCount() {
            this.failedFilesCount++;
        }
    }

    /**
     * With no document array the single-document header is returned.
     */
    public String getDownloadHeader() {
        if (getSourceDocument() != null) {
            if (getSourceDocument().length == 1) {
                return "Download Document";
            } else {
                return "Download Documents As ZIP";
            }
        }
        return "Download Document";
    }

    /**
     * Only sets the flag that the worker checks before its next document. A single-document job,
     * or a document being written, runs to completion, while the dialog controls are reset at
     * once.
     */
    public void onDialogCancel(ClientEvent clientEvent) {
        zipProgressModel.setCancelled(true);
        downloadTiffButton.setDisabled(false);
        if(!getDisableOriginalInViewerForRedactedDocuments())
            downloadOrigButton.setDisabled(false);
        pollDownloadProgress.setInterval(-1);
        downloadProgresspgl.setVisible(false);
        updateUIControls();
    }


    /**
     * Deletes any temp file still present when the bean is garbage collected.
     */
    @Override
    protected void finalize() throws java.lang.Throwable {
        super.finalize();
        if (outTiffFile != null)
            outTiffFile.delete();
        if (outOriginalFile != null)
            outOriginalFile.delete();
    }
    
    /**
     * A single document is always offered as "image/tiff", because the worker converts it to a
     * TIFF rendition.
     */
    public String getTiffContentType(){
        String contentType = "image/tiff";
        if(null!=getSourceDocument() && getSourceDocument().length > 1)
            contentType = "application/zip";
        return contentType;
    }
}
