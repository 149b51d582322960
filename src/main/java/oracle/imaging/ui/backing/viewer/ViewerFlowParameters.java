/*
 * Holds the state of one viewer task flow: the folder name, the flags for tabs and menu bar, the
 * chosen imaging document, and the documents of the current folder. The folder name starts as
 * "default", and null or empty names never replace it. The document list is loaded lazily from a
 * managed bean. That bean is looked up under CACHE_KEY_REQUESTED_DOCUMENTS plus "." plus the
 * folder name, and the static variants let any ImagingADFBean do the same lookup.
 * getImagingIdcContext fetches connection details for one document id through the document
 * service.
 */
package oracle.imaging.ui.backing.viewer;

import java.util.List;
import java.util.Map;

import oracle.imaging.Document;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;

/**
 * Parameters for state within the viewer flow.
 *
 */
public class ViewerFlowParameters extends ImagingADFBean{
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
     * The current folder name
     */
    private String folderName=DEFAULT_FOLDER_NAME;

    /**
     * Both flags start as true and their setters turn null into true, so the getters never return
     * null.
     */
    private Boolean showTabs = true;
    private Boolean showMenuBar = true;
    private ImagingDocument imagingDocument;
    /**
     * The list of imaging documents
     */
    private List<ImagingDocument> imagingDocuments;
    
    public ViewerFlowParameters() {
        super();
    }

    /**
     * The name of the current request.
     *
     * @return The current folder name
     */
    public String getFolderName() {
        // Only logs the value. The field starts as DEFAULT_FOLDER_NAME and setFolderName rejects
        // null, so the value returned here always holds a name.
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
        // Keeping the old value on null or empty input means a blank folder parameter cannot break
        // the cache key built from this name.
        if (folderName==null||folderName.isEmpty()){
            return;
        }
        this.folderName = folderName;
    }

    public void setImagingDocument(ImagingDocument imagingDocument) {
        this.imagingDocument = imagingDocument;
    }

    public ImagingDocument getImagingDocument() {
        return imagingDocument;
    }

    protected ViewerFolderContent getViewerFolderContent(){
        // Uses the current folder name, and this bean as the context for the managed bean lookup
        // and logging.
        return getViewerFolderContent(getFolderName(), this);        
    }

    public static ViewerFolderContent getViewerFolderContent(String folderName, ImagingADFBean iadfb){
        // Builds the key as prefix, ".", folder name. For folder "default" it looks up
        // "imagingAppScope." + Viewer class name + ".requestedDocuments.default".
        LogPoint lp = iadfb.getLogger().logEnteringMethod("getViewerFolderContent_Static");
        ViewerFolderContent retVal=null;
        try {
            retVal = 
                    iadfb.getAdfManagedBean(CACHE_KEY_REQUESTED_DOCUMENTS + "." + folderName, ViewerFolderContent.class);
        } catch (Exception e){
            // A failed lookup is logged and swallowed, so callers get null rather than an
            // exception. The exit log still runs in finally.
            iadfb.getLogger().logException(lp, e);
        } finally {
            iadfb.getLogger().exiting(lp);
        }
        if (retVal==null) iadfb.getLogger().finest("in ViewerFlowParameters retVal is still null.");
        return retVal;  
    }

    public static List<ImagingDocument> getImagingDocuments(String folderName, ImagingADFBean iadfb){
        // Uses the looked-up content bean directly, so a content bean must exist for folderName
        // before this is called.
        return getViewerFolderContent(folderName,iadfb).getImagingDocuments();
    }
    
    /**
     * Convenience method to get the imaging documents in this viewer
     * @return the imaging documents of the current folder, or null if they could not be loaded
     */
    public List<ImagingDocument> getImagingDocuments(){
        // Caches the list only once a non-null result arrives. After a failed or null load, the
        // next call tries the lookup again.
        if (null==imagingDocuments){
            LogPoint lp = logger.logEnteringMethod("getImagingDocuments");
            try {
                imagingDocuments = getViewerFolderContent().getImagingDocuments();
                if (imagingDocuments==null)logger.finest(lp,"in ViewerFlowParameters imagingDocuments is null.");
            } catch (Exception e){
                // Also catches the failure when getViewerFolderContent returned null, leaving
                // imagingDocuments null for the caller.
                logger.logException(lp, e);
            } finally {
                logger.exiting(lp);
            }
        }
        if (imagingDocuments==null) logger.finest("in ViewerFlowParameters imagingDocuments is still null.");
        return imagingDocuments;
    }
    
    public void setShowTabs(Boolean showTabs) {
        if (null==showTabs) showTabs=true;
        this.showTabs = showTabs;
    }

    public Boolean getShowTabs() {
        return showTabs;
    }

    public Boolean getShowMenuBar() {
        return showMenuBar;
    }

    public void setShowMenuBar(Boolean showMenuBar) {
        if (null==showMenuBar) showMenuBar=true;
        this.showMenuBar = showMenuBar;
    }

    public Map<String, Object> getImagingIdcContext(String imgDocumentId){
        Map<String, Object> connInfo = null;
        if (imgDocumentId == null) {
            return connInfo; 
        }
        // Requests every document section when fetching the connection details.
        Document.SectionSet sectionSet = Document.SectionSet.all();

        LocalDocumentService lds;
        try {
            lds = this.getDocumentService();
            connInfo = lds.fetchDocumentConnectionDetails(imgDocumentId, sectionSet);
        }
        catch(Exception e) {
            // On failure the error is logged and connInfo stays null, so callers get null for both
            // a null id and a failed fetch.
            ExceptionHandler.logException(e);
        }     
        return connInfo;
    }

}
