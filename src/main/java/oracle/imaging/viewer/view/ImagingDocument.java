package oracle.imaging.viewer.view;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import imaging.viewer.ContentException;
import imaging.viewer.StreamWithHeaders;
import oracle.imaging.viewer.common.ViewerLogger;
import imaging.viewer.comparator.PagesByViewOrder;
import oracle.imaging.viewer.factory.DocumentFactory;
import imaging.viewer.model.document.Annotation;
import imaging.viewer.model.document.CustomField;
import imaging.viewer.model.document.Document;
import imaging.viewer.model.document.Note;
import imaging.viewer.model.document.Page;
import imaging.viewer.model.document.PageAnnotation;
import imaging.viewer.model.metadata.AnnotationType;
import imaging.viewer.model.metadata.CustomFieldType;
import imaging.viewer.provider.ViewerMetadataProvider;
import oracle.imaging.viewer.render.PageRenderer;
import oracle.imaging.viewer.render.RenderException;
import oracle.imaging.viewer.render.TiffDocumentRenderer;
import oracle.imaging.viewer.service.ContentProvider;
import oracle.imaging.viewer.service.ExportStatus;
import oracle.imaging.viewer.service.ucm.UCMDocInfo;
import imaging.viewer.utils.ImageUtils;
import oracle.imaging.viewer.cache.common.OperationStopwatch;

/**
 * Represents a document being worked on in document viewer
 */
public class ImagingDocument implements Serializable {

  /**
   * A logger to log messages.
   */
  protected static final ViewerLogger vwrLogger = ViewerLogger.getLogger();
  private String serverInstance;
  private String printPageURL;
  private ExportStatus exportStatus;   

  private UCMDocInfo docInfo;

  private Document annotationsDocument;
  private ContentException annotationsLoadException;
  
  private Map<Integer, Page> pagesMap;

  // XXX: need to figure out what to export from here
  private List<HistoryEvent> history;
  private Map<String, String> fields;  

  private Image pageImage = null;

  private boolean dirty;
  
  /**
   * Constructor.
   * 
   * @param serverInstance
   * @param id
   */
  public ImagingDocument(String serverInstance, String id) {
    initializeDocument(serverInstance, id);
  }

  /**
   * Initialize the document.
   * @param serverInstance
   * @param id
   */
  private void initializeDocument(String serverInstance, String id) {    
    try {
      this.serverInstance = serverInstance; 
      this.printPageURL = null;
      this.dirty = false;
      ContentProvider documentService = ContentProvider.getInstance();
      this.docInfo       = documentService.getDocumentInfo(serverInstance, id);
      this.exportStatus  = documentService.getExportStatus(serverInstance, id);      
    } 
    catch (ContentException ex) {
      vwrLogger.fine("ContentException when getting document from content server");
      throw new IllegalStateException("Unable to get document ID: " + id + " from content server", ex);
    }
    annotationsDocument = getAnnotationsDocument(serverInstance, id);
  }

  public boolean isDisplayable()
  {
    return !(exportStatus.isUnsuccessful());
  }

  public boolean isConversionFailed()
  {
    return exportStatus.isConversionFailed();
  }

  /**
   * Returns the document representing the annotations.xml file.
   * 
   * @return
   */
  public Document getAnnotationsDocument() {
    return annotationsDocument;
  }
  
  /**
   * See if annotations document has loaded successfully or not.
   * 
   * @return True if annotations load has failed. False is annotations loaded fine.
   */
  public boolean hasAnnotationsLoadFailed() {
    return annotationsLoadException!=null;
  }
  
  /**
   * Verify if annotations load was successful or not successful. If not
   * successful, throw the back end exception to the application.
   * 
   * If the method throws as exception, the method calling this method should
   * suppress the query to the back end and to the extent possible function in a
   * degraded manner.
   * 
   * @throws ContentException Exception thrown while contacting the back end for
   *           getting data required for annotations.
   */
  private void verifyAnnotationsLoaded() throws ContentException {
    if(annotationsLoadException!=null) {
      throw annotationsLoadException;
    }
  }

  /**
   * Returns the annotations document from the content server. The annotations document is stored along with 
   * the annotations rendition in the content server and is created when annotations are created on a document. 
   * The annotations document contains information about the annotations and redactions applied on the document. 
   * 
   * @param serverInstance The content server instance
   * @param id The id of the document to return the annotations document for
   * @return a new document representing the annotations document
   */
  private Document getAnnotationsDocument(String serverInstance, String id) {

    StreamWithHeaders          contentStream = null; 
    Document                   document      = null;

    try {          
      // fetch the annotations document stream
      contentStream = ContentProvider.getInstance().getAnnotationsDocument(serverInstance, id);

      // retrieve document from the stream
      document = DocumentFactory.getInstance().retrieve(contentStream.getStream());
      this.annotationsLoadException = null;
    }
    catch (ContentException ex) {
      if (docInfo != null && docInfo.hasAnnotationRendition()) {
        vwrLogger.warning("Exception when getting existing annotations document for document ID: "+ id);
        this.annotationsLoadException = new ContentException("Unable to load existing annotations document for document ID: " + id, ex);
        // No further action required. The load exception is kept for later checks.
      } 
      else { // No existing annotation rendition
        vwrLogger.fine("Exception when getting the annotations document for document ID: "+ id);
        this.annotationsLoadException = null;
        // No extra handling is required for an initial test query failure
      }      
    }    
    finally {
      if (contentStream != null) {
        contentStream.close();
      }
    }

    if (document == null) {
      // no annotations document could be loaded; start with an empty one
      return new Document(id);
    }
    
    // The annotations file may carry a different document ID; reset it to the current one.
    if(document.getId() == null || !id.equals(document.getId())){
      vwrLogger.fine("Mismatching document Id found in the annotations file. Resetting it to current document Id.");
      document.setId(id);
    }
    
    // Now loop over all the pages in the document and set the parent page for each redaction and highlight.
    for(Page page : document.getPage()) {
      page.setParentDocument(document);
      for (PageAnnotation annot : page.getRedactOrHighlightOrLine() ) {
        // set the parent page for each annotation
        annot.setParentPage(page);
        // get the annotation type
        AnnotationType type = ViewerMetadataProvider.getInstance().getAnnotationType(annot.getClass().getName());
        if (type != null) {
          annot.setType(type);
          // match the customFields type with the fields in the annotation XML
          List<CustomFieldType> fieldTypes = type.getNumericFieldTypeOrSelectOneFieldType();
          if (fieldTypes != null) {
            for ( CustomField field : annot.getCustomField()) {
              for (CustomFieldType fieldType : fieldTypes) {
                if (field.getName().equals(fieldType.getName())) {
                  field.setType(fieldType);//match the types
                }
              }
            }
          }
        }
      }
    }
    Collections.sort(document.getPage(),PagesByViewOrder.instance);

    return document;
  }
  

  /**
   * Returns the document history.
   * @return
   */
  public List<HistoryEvent> getHistory() {
    // PDO specific stuff
    if (history == null) {
      if (docInfo.isIPMDocument()) {
        // not implemented yet
        history = new ArrayList<HistoryEvent>();
      }
    }
    return history;
  }

  /**
   * Returns the custom document fields for this document.
   * @return
   */
  public Set<Map.Entry<String, String>> getFields() {
    if (fields == null && fields == null) {
      // XXX: obtain document fields from somewhere
      if (docInfo.isIPMDocument()) {
        // not implemented yet
        fields = new HashMap<String, String>();
      } 
    }
    
    return fields == null ? Collections.<Map.Entry<String, String>>emptySet() : fields.entrySet();
  }

  /**
   * Returns a stream representing the entire document based on if the annotations are
   * being applied. If the withAnnots parameter is true the stream returned will
   * contain all the pages of the document with annotations burnt into the pages.
   * 
   * @param withAnnots Set to true to get the document using the annotations and false otherwise
   * @return a stream representing the document with the option requested by the withAnnots
   * parameter
   * @throws ContentException Exceptions thrown while accessing the document
   * @throws RenderException  Exception thrown while rendering the document
   */
  public StreamWithHeaders renderDocument(boolean withAnnots) throws RenderException, ContentException {

    StreamWithHeaders contentStream;
    if (withAnnots) {

      verifyAnnotationsLoaded();
      TiffDocumentRenderer tiff = new TiffDocumentRenderer(this, withAnnots);
      tiff.render();
      InputStream    inStream = tiff.getInputStream();
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Content-Type", "image/tiff");
      
      try {
        headers.put("Content-Length", String.valueOf(inStream.available()));
      }
      catch (IOException ex) {
        ViewerLogger.getLogger().fine(
            "Exception when trying to find out available bytes in input stream for TIFF document.");
      }
      
      contentStream = new StreamWithHeaders(inStream, headers);
    }
    else { // render the document without annotations
      // fetch the document from the content service
      contentStream = ContentProvider.getInstance().getDocument(this.serverInstance, this.getId());
    }

    return contentStream;
  }

  /**
   * Returns a stream representing a page of the document based on the if the annotations are
   * being applied to the document.
   * 
   * @param pageId The pageId to retrieve
   * @param withAnnots Set to true to get the document using the annotations and false otherwise
   * @return a stream representing the document page with the option requested by the withAnnots
   * parameter
   * @throws ContentException Exceptions thrown while accessing the document
   * @throws RenderException  Exception thrown while rendering the document page
   */
  public StreamWithHeaders renderPage(int pageId, boolean withAnnots) 
    throws ContentException, RenderException {

    StreamWithHeaders contentStream = null;

    if (this.exportStatus.isInProgress()) {
      if (this.exportStatus.getPageCount() < pageId) {
        this.exportStatus = ContentProvider.getInstance().getExportStatus(this.serverInstance, this.getId(), pageId);
      }
    }

    if (this.exportStatus.getPageCount() >= pageId) {
      
      if (docInfo.hasAnnotationRendition()) { 
        verifyAnnotationsLoaded();
      }
      
      // get the page rendition and send it out
      contentStream = ContentProvider.getInstance().
                      getDocumentPage(this.serverInstance, this.getId(), pageId);

      if (docInfo.hasAnnotationRendition()) {
        // apply annotations if any
        try {    
          OperationStopwatch sw = new OperationStopwatch("Annotation Burn-in");
          
          try {
            pageImage = ImageIO.read(contentStream.getStream());
          }
          finally {
            contentStream.close();
          }
          Page page = getPageById(pageId);
          PageRenderer pageRenderer = new PageRenderer(page, pageImage, withAnnots);
          BufferedImage renderedImage = pageRenderer.getRenderedImage();
          contentStream = ImageUtils.convertPNGImageToStream(renderedImage);
          
          sw.stop();
        }
        catch (IOException ex) {
          vwrLogger.fine("Could not read image for page " + pageId);
          throw new RenderException(ex);
        }
      }      
    } 
    else {
      String message = "Could not render page " + pageId + " because document only has " + exportStatus.getPageCount() + " pages.";
      vwrLogger.fine(message);
      throw new RenderException(message);
    }

    return contentStream;
  }
  
  /**
   * Refresh the annotation rendition for this document.
   * Reloads the annotations document and puts its pages into the pages map.
   */
  public void refreshAnnotationRendition() {
    this.docInfo.setHasAnnotations(true);
    this.annotationsDocument = getAnnotationsDocument(serverInstance, this.getId());

    // the pages map is built lazily; nothing to update if it doesn't exist yet
    if (this.pagesMap != null) {
      for(Page page : this.annotationsDocument.getPage()) {
        this.pagesMap.put(page.getId(),page);
      }
    }
}
  
  /**
   * Saves the modified annotations document to the content server.
   * @throws ContentException
   */
  public void save()
    throws ContentException {

    ByteArrayOutputStream outStream = null;
    ContentProvider           dServ = null;

    if(annotationsDocument!=null ) {
      verifyAnnotationsLoaded();
      Document origDocument = this.getAnnotationsDocument(serverInstance, getId());
      verifyAnnotationsLoaded();
      if (annotationsDocument.equals(origDocument)) {
        // No changes have been made to the document. 
        // Need not save the document again
        return;
      }

      for (Page page : annotationsDocument.getPage()) {
        for (PageAnnotation annotation : page.getRedactOrHighlightOrLine()) {
        }
      }

      annotationsDocument.setVersion(annotationsDocument.getVersion() + 1);
      
      try {
        // convert document into a stream
        outStream = new ByteArrayOutputStream();
        DocumentFactory.getInstance().save(annotationsDocument, outStream);
        outStream.close();
        // XXX: this is most defintely a memory intensive operation and replaces the outStream
        // XXX: we should look into avoiding this in the future.
        InputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
  
        try {      
          dServ = ContentProvider.getInstance();
          // send the modified annotations document to the content service
          dServ.editAnnotationsDocument(serverInstance, getId(), inStream);
        }catch (ContentException ex) {
            if(ex.getCause().toString().contains("csStaleAnnotationXMLCannotBeModified")){
              this.docInfo.setHasAnnotations(true);
              this.refreshAnnotationRendition();
            }
            throw ex;
          }
        inStream.close();

      }
      catch (IOException ex) {
        vwrLogger.fine("IOException while saving anotations document for document ID : " +getId());
      }
      catch (ContentException ex) {
        vwrLogger.fine("ContentException while saving anotations document for document ID : " +getId());
        throw ex;
      }
    }    
  }
  
  private Map<Integer, Page> getPagesMap() {
    if(pagesMap==null) {
      pagesMap = new HashMap<Integer,Page>();
      for(Page page : annotationsDocument.getPage()) {
        pagesMap.put(page.getId(), page);
      }
    }
    // XXX: This block of code handles the initial failures that can occur during document render.
    // Look into implementing this by listening to an event instead of this code
    if(exportStatus.isInProgress()) {
      exportStatus = ContentProvider.getInstance().getExportStatus(getServerInstance(), getId());
    }
    // The back end may have more pages than the front end and if so we will be missing entries in the hash
    // hence we need to loop over all pages and see if they are there in the hashmap.
    // Add page to hashmap and annotations document if missing
    for(int page=1; page<=exportStatus.getPageCount(); ++page) {
      if(pagesMap.get(page) == null) {
        pagesMap.put(page, addNewPage(annotationsDocument, page));
      }
    }
    return pagesMap;
  }

  /**
   * Returns collection of all the pages associated with the document.
   * Please note that the pages returned here may not be part of this document type anymore
   * 
   * @return
   */
  public Collection<Page> getAllPages() {
    return annotationsDocument.getPage();
  }

  /**
   * Returns list of all the pages associated with the document that are also part of this 
   * document type.
   * @return
   */
  public List<Page> getVisiblePages() {

    List<Page> visiblePages = new ArrayList<Page>();
    // loop through all the pages
    for(Page page :getPagesMap().values()) {
      if (page.getViewOrder() > 0) {
        visiblePages.add(page);
      }
    }

    Collections.sort(visiblePages, PagesByViewOrder.instance);
    return visiblePages;
  }

  /**
   * Returns page for the given id.
   * @param pageId
   * @return
   */
  public Page getPageById(int pageId) {
    return getPagesMap().get(pageId);
  }

  /**
   * Returns the page for the given view order id.
   * @param viewOrder
   * @return 
   */
  public Page getPageByViewOrder(int viewOrder) {

    Page retPage = null;

    // loop through all pages and return the matching page
      for(Page page : getPagesMap().values()) {
      if(page.getViewOrder() == viewOrder) {
        retPage = page;
        break;
      }
    }

    if (retPage == null) {
      vwrLogger.fine("Cannot find page number "
                     + viewOrder
                     + " in the document. Returning null.");
    }

    return retPage;
  }

  /**
   * Returns a list of all notes in a document. All notes are returned regardless of their view order. 
   * 
   * @return a list of notes in the document
   */
  public List<Note> getNotes() {

    // return all the notes in the document    
    return annotationsDocument.getNote();
  }
  
  /**
   * Returns a list of all visible PageAnnotations in a document.
   * Visible PageAnnotations belong to visible pages.
   * 
   * @return a list of visible PageAnnotations in the document
   */
  public List<PageAnnotation> getVisibleAnnotations() {
    List<PageAnnotation> annotations = new ArrayList<PageAnnotation>();
    for (Page page : getVisiblePages()) {
      annotations.addAll(page.getRedactOrHighlightOrLine());
    }
    return annotations;
  }

  /**
   * Returns a new page object that gets added to the document
   * @param parentDocument Document to add new page to
   * @param id Id of the page to add
   * @return The page added to the document
   */
  public Page addNewPage(Document parentDocument, int id) {

    // create a new page object with the following attributes
    Page newPage = new Page(parentDocument, id);
    newPage.setParentDocument(parentDocument);
    newPage.setId(id);

    List<Page> pages = parentDocument.getPage();
    pages.add(newPage);
    return newPage;
  }

  /**
   * Returns a list of all the annotations in a document.
   * 
   * @return a list of the annotations in the document
   */
  public List<Annotation> getAnnotations() {
    List<Annotation> retList = new ArrayList<Annotation>();
    for(Page page : annotationsDocument.getPage()) {
      retList.addAll(page.getRedactOrHighlightOrLine());
    }
    return retList;
  }

  /**
   * Add an annotation to the document.
   * @param annot Annotation to be added to the document.
   * @return true if the annotation was successfully added and false otherwise
   */
  public boolean addAnnotation(Annotation annot) {
    // check if the annotation instance of PageAnnotation than Page annotation is added to the page
    if( PageAnnotation.class.isAssignableFrom(annot.getClass())){
      Page page = ((PageAnnotation)annot).getParentPage();
      if(page != null)
        return page.getRedactOrHighlightOrLine().add((PageAnnotation)annot);
    }
    return false;
  }
  /**
   * Remove the given annotation from the document.
   * @param annot An annotation to be deleted.
   * @return true if the annotation was successfully removed and false otherwise
   */
  public boolean deleteAnnotation(Annotation annot) {
    if(annot == null)
      return false;
    if( PageAnnotation.class.isAssignableFrom(annot.getClass())){
      Page page = ((PageAnnotation)annot).getParentPage();
      if(page != null)
       return page.getRedactOrHighlightOrLine().remove(annot);
    }
    return false;
  }
  
  /**
   * Returns the annotation corresponding to the given annotation identifier.
   *  
   * @param annotId The annotation id of the annotation to return
   * @return The annotation with the given id
   */
  public Annotation getAnnotation(String annotId){
    
    List<Annotation> annots = getAnnotations();
    for (Annotation annot : annots) {
      if (annot.getId().equals(annotId)) {
        return annot;
      }
    }
    vwrLogger.fine("Cannot find annotation with id " + annotId + " in the document. Returning null.");
    return null;
  }

  public String getId() {
    return docInfo.getDID();
  }

  public String getName() {
    return docInfo.getDocName();
  }

  public String getDocTitle() {
    return docInfo.getDocTitle();
  }

  /**
   * @return The MIME type of the underlying document.
   */
  public String getMimeType() {
    return docInfo.getMimeType();
  }

  /**
   * Returns the security group associated with the document.
   * @return The security group associated with the document
   */
  public String getSecurityGroup() {
    // PDO specific stuff
    return docInfo.getSecurityGroup();
  }

  /**
   * Returns the document privilege associated with the document.
   * @return The document privilege associated with the document
   */
  public int getDocPrivilege() {
    
    if ( docInfo.getDPrivilege() == null )
      return 0;
    return Integer.parseInt(docInfo.getDPrivilege());
  }
  
  /**
   * Returns whether the user can see the original document or not.
   * @return false if any page carries an annotation and true otherwise
   */
  public boolean canUserSeeOriginal() {
    // loop through each page
    for (Page page : annotationsDocument.getPage())
    {
      // any annotation on a page hides the original
      for (PageAnnotation annot : page.getRedactOrHighlightOrLine())
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns number of pages in the given document that should be displayed
   * to the user.
   * 
   * @return
   */
  public int getVisiblePageCount() {
    return getVisiblePages().size();
  }

  /**
   * @param dirty
   */
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /**
   * @return Returns the dirty.
   */
  public boolean isDirty() {
    return dirty;
  }

  /**
   * @return whether rendering is in process for initial document, 
   * based the document export status
   */
  public boolean isRenderingInProgress(){
    return exportStatus.isInProgress();
  }

  /**
   * @return whether rendering of the document has timed out,
   * based on the document export status
   */
  public boolean isRenderingTimedout(){
    return exportStatus.isTimedout();
  }
  
  public boolean isFileRequestedTooLarge() {
    return exportStatus.isFileTooLarge();
  }
  
  public boolean isFileTypeNotSupported() {
      return exportStatus.isFileTypeNotSupported();
    }
  
   public boolean isConflictingMsHtmlRendering() {
      return exportStatus.isConflictingMsHtmlRendering();
   }

  /**
   * Returns the name/path string of the underlying content
   * server the document is being served from.
   * @return The server instance containing the document
   */
  public String getServerInstance() {
    return serverInstance;
  }

  /**
   * Returns the document version.
   * @return the document version.
   */
  public int getVersion() {
    
    if (this.annotationsDocument != null)
      return this.annotationsDocument.getVersion();
    else
     return 0;
  }
  
  /**
   * Does nothing; the revision ID comes from the document info.
   */
 
  public void setCurrentRevisionID(Long revision) {

  }
  
  /**
   * @return the revision ID of the current document.
   */
  public Long getCurrentRevisionID() {
    return this.docInfo.getRevisionID();
  }
  
  public Long getCreatedOn() {
    return this.docInfo.getCreatedOn();
  }
  
  /**
   * Returns the revision id of the latest version of this document.
   * @return the revision id of the latest version of this document.
   */
  public Long getLatestRevisionID() {
    return this.docInfo.getLatestRevisionID();
  }
  
  /**
   * Returns the DID corresponding to the given revisionID 
   * @param revisionID    The requested revision ID
   * @return              The corresponding DID
   */
  public String getDIDFromRevisionID(Long revisionID)  {
    return this.docInfo.getDIDFromRevisionID(revisionID);
  }
  
  /**
   * Set the print page URL String corresponding
   * to this document.
   * 
   * @param printPageURL  The print page URL String 
   *                      corresponding to this document
   */
  public void setPrintPageURL(String printPageURL) {
    this.printPageURL = printPageURL;
  }
  
  /**
   * Get the print page URL String corresponding
   * to this document.
   * 
   * @return  The print page URL String 
   *          corresponding to this document
   */
  public String getPrintPageURL() {
    if(printPageURL == null) {
      
      FacesContext ctx = FacesContext.getCurrentInstance();

      assert ctx != null;
      ExternalContext extCtx = ctx.getExternalContext();
      assert extCtx != null;
      
      HttpServletRequest req =
        (HttpServletRequest)extCtx.getRequest();
      assert req != null;

      // XXX: Make this factored out of pageInfo.jsp
      StringBuilder url = new StringBuilder();
      url.append(req.getContextPath());
      url.append(req.getServletPath());
      url.append("/oracle/imaging/viewer/page/print.jsp");

      printPageURL = url.toString();
    }
    return printPageURL;
  }
  
  public void setPageImage(Image pageImage) {
    this.pageImage = pageImage;
  }
  
  public Image getPageImage() {
    return pageImage;
  }

}
