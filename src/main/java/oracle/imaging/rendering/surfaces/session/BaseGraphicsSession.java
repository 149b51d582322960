/*
 * Connects a viewer to the document it shows. Parameters come from the parent viewer, with
 * defaults for the provider code, document id and latest-version flag. They drive reflective
 * creation of the document implementation, its provider and the document store. The active
 * document is built lazily by getActiveDocument, and most page, annotation and security calls go
 * through it, returning empty or null results when it is missing or invalid. LoadDocument runs a
 * fixed sequence (create document, load annotations, initialize the current page, reset the
 * display), UnloadDocument clears it and notifies listeners, and storeDocument saves, streams and
 * then unloads it.
 */
package oracle.imaging.rendering.surfaces.session;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.RenderingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.MetaValues;
import oracle.imaging.rendering.surfaces.annotations.AnnotationPlacement;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.rendering.surfaces.security.SecurityLevel;
import oracle.imaging.rendering.surfaces.security.SecurityProvider;

/**
 *
 * This is a class manages the interaction between the imaging applet and the
 * imaging document specific information. This class has been
 * designed to be extended for specific implementations so
 * readers should look at all the inheritance hierarchy for this class
 * to understand its full meaning.
 *
 * Parameters:
 *
 *      DOCPROVIDERCODE - "IPM" -> use IPM Document Provider (default)
 *                        "LOCALFILE" -> use the local file Document Provider
 *
 *      DOCUMENTID      - the IPM KEY
 *
 *      IMAGINGDOCIMPL  - class name of the ImagingDocument implementation
 *                        to instantiate.
 */
public class BaseGraphicsSession
    implements GraphicsSession
{    
    /**
     * Shared by all sessions; most failures in this class are logged at FINE or FINEST and turned
     * into null results rather than thrown.
     */
    protected static Logger logger =
        Logger.getLogger("oracle.imaging.service"); 
    
    /**
     * getParameter returns this value when DOCUMENTID is missing or blank, and
     * getDocumentImplementorBasedOnParameters treats it, like "0", as meaning there is no document
     * to load.
     */
    private static final String NO_DOC_ID = "NO_DOC_ID"; // This is the value
    // we use to
    // override "0" for docID
    // at client

    //
    // This is the parent Viewer for this graphics session.
    //
    protected ImagingViewer viewer;

    /**
     * Null until getActiveDocument builds it from the parameters; LoadDocument and
     * displayAnnotation replace it, and UnloadDocument and resetImagingDocument clear it.
     */
    protected ImagingDocument activeDocument;

    // True when the session was created through the no-argument
    // constructor, as done by the clone method.
    protected Boolean isClone = false;

    /**
     * Computed once by getClientTempFolder and always ends with a file separator.
     */
    private String clientTempFolder;
    /**
     * Per-session cache path, built and created on the first getSessionFolder call and then
     * reused.
     */
    private String tempFileDir;
    /**
     * Created lazily by getSessionId; clone copies it, so a clone computes the same cache folder
     * name.
     */
    private String sessionId;

    /**
     * Records whether annotations existed at the last load or successful save; hadAnnotations
     * reports it, while hasAnnotations asks the document live.
     */
    private boolean annotationsWereNonEmpty = false;

    /**
     * Read through getImagingGraphicsSessionListenerList so that code never sees it as null.
     */
    List<ImagingGraphicsSessionListener> imagingGraphicsSessionListeners;

    /**
     * Returns an implementation specific UI Color for the given colorName
     */
    public Color getUIColor(String colorName) {
        // The base session supplies no colors, so every name maps to null; subclasses override
        // this to supply real colors.
        return null;
    }

    /**
     * Lazy init of list
     */
    protected List<ImagingGraphicsSessionListener> getImagingGraphicsSessionListenerList() {
        // The list is created on first access, so sessions that never register a listener allocate
        // nothing.
        if (null == imagingGraphicsSessionListeners) {
            imagingGraphicsSessionListeners =
                    new ArrayList<ImagingGraphicsSessionListener>();
        }

        return imagingGraphicsSessionListeners;
    }

    public void addImagingGraphicsSessionListener(ImagingGraphicsSessionListener newListener) {

        // contains uses equals, so registering the same listener twice still delivers each event
        // to it only once.
        List<ImagingGraphicsSessionListener> list = getImagingGraphicsSessionListenerList();

        if (!list.contains(newListener)) {
            list.add(newListener);
        }

    }

  /**
     * Set up Document Store implementation
    */
   public DocumentStore getDocumentStore() throws RenderingException
   {
      DocumentStore retVal = null;
      // DOCSTORENAME has no default in getParameter, so a missing value reaches Class.forName as
      // null and ends in the RenderingException below.
      String docStoreClass = this.getParameter("DOCSTORENAME");
      
      try
      {
         // A new store is created on every call, which requires a public no-argument constructor,
         // and it is initialised against this session.
         retVal = (DocumentStore)Class.forName(docStoreClass).newInstance();
         retVal.initializeDocumentStore(this);
      }
      catch (Exception e)
      {
         // A missing class, a wrong type or a failed initialisation all produce the same
         // RenderingException carrying the class name; the cause is not attached.
         throw new RenderingException(Locale.getDefault(), "TCM-92513", new Object[] {docStoreClass});
      }
      
      return retVal;
   }

   public void removeImagingGraphicsSessionListener(ImagingGraphicsSessionListener listener) {
        getImagingGraphicsSessionListenerList().remove(listener);
    }

    /**
     * Passes the new document to each listener; UnloadDocument calls this with null to signal that
     * no document is loaded.
     */
    protected void fireDocumentChanged(ImagingDocument newDocument) {
        List<ImagingGraphicsSessionListener> l =
            getImagingGraphicsSessionListenerList();

        for (Iterator it = l.iterator(); it.hasNext(); ) {
            ImagingGraphicsSessionListener listener =
                (ImagingGraphicsSessionListener)it.next();

            // add does not reject null, so a null that was registered is skipped here instead of
            // stopping the loop.
            if (listener != null) {
                listener.documentChanged(newDocument);
            }
        }
    }

    /**
     * This overload reports page changes; Java picks it over the document overload by the
     * argument's static type.
     */
    protected void fireDocumentChanged(Integer newPageNumber) {
        List<ImagingGraphicsSessionListener> l =
            getImagingGraphicsSessionListenerList();

        for (Iterator it = l.iterator(); it.hasNext(); ) {
            ImagingGraphicsSessionListener listener =
                (ImagingGraphicsSessionListener)it.next();

            if (listener != null) {
                listener.documentCurrentPageChanged(newPageNumber);
            }
        }
    }


    /**
     * Listeners hear of the change before the viewer reports it to the server, so a viewer must
     * have been set.
     */
    public void currentPageChanged(Integer newPageNumber) {
        fireDocumentChanged(newPageNumber);
        viewer.notifyServerOfCurrentPage(newPageNumber);
    }


    /**
     * Constructor which sets the parent viewer of this session.
     */
    public BaseGraphicsSession(ImagingViewer imageViewer) {
        viewer = imageViewer;

    }

    /**
     * Constructor used when cloning; marks the session as a clone.
     */
    public BaseGraphicsSession() {
        // This constructor leaves viewer null. clone assigns it afterwards, and getParameter and
        // the other viewer calls need it set first.
        isClone = true;
    }

    /**
     * Standard java clone method. The viewer and session id are shared with
     * the original, while the active document is cloned for the new session.
     */
    @Override
    public BaseGraphicsSession clone() {
        BaseGraphicsSession myClone = null;

        try {
            // Uses the runtime class, so a subclass is cloned as its own type through its
            // no-argument constructor, which marks it as a clone.
            Object theClone = this.getClass().newInstance();

            myClone = (BaseGraphicsSession)theClone;
            myClone.viewer = viewer;
            // tempFileDir is not copied, but the shared sessionId makes the clone's
            // getSessionFolder resolve to the same directory.
            myClone.sessionId = sessionId;
        } catch (InstantiationException e) {
            logger.log(Level.FINE, "Instantiation exception", e);
        } catch (IllegalAccessException e) {
            logger.log(Level.FINE, "Illegal access exception", e);
        }

        // Reads the field directly, so cloning never triggers a lazy load. The document is cloned
        // against the new session so that it refers to the clone.
        if (activeDocument != null) {
            ImagingDocument clonedDoc = activeDocument.clone(myClone);
            myClone.activeDocument = clonedDoc;
        }

        return myClone;
    }

    /**
     * This method should normally be called by the Imaging Viewer when they
     * need access to the ImagingDocument.
     */
    public ImagingDocument getActiveDocument() {
        // If the parameters name no document the field stays null, so every later call tries again
        // to build it from the parameters.
        if (activeDocument == null) {
            logger.log(Level.FINEST,
                       "activeDocument was null init from parameters.");
            activeDocument = this.getDocumentImplementorBasedOnParameters();
        }

        return activeDocument;
    }

    public void resetImagingDocument() {
        // Unlike UnloadDocument this notifies no one; the next getActiveDocument rebuilds the
        // document from the current parameters.
        activeDocument = null;
    }

    /**
     * Sub classes can override this method if they would like to change
     * the behavior of the DocumentImpl.  This method should create a new
     * instance on call.  It should not serve up a static instance
     */
    public DocumentProvider getProviderImplementor(String providerCode,
                                                         String documentId) {
        DocumentProvider returnProvider = null;
        String docProviderCode = providerCode;
        if (docProviderCode == null) {
            logger.log(Level.FINEST,
                       "in getProviderImplementor docProviderCode was null");
        }
        logger.log(Level.FINEST,
                   "getProviderImplementor for " + docProviderCode + "-" +
                   documentId);
        // Codes are matched exactly and case-sensitively against "IPM" and "LOCALFILE"; each call
        // returns a fresh provider instance, initialised below with this session and the document
        // id.
        if ("IPM".equals(docProviderCode)) {
            try {
                returnProvider =
                        (DocumentProvider)ImagingDocumentProviderImpl.class.newInstance();
            } catch (InstantiationException e) {
                logger.log(Level.FINE, "Instantialtion exception", e);
            } catch (IllegalAccessException e) {
                logger.log(Level.FINE, "Illegal access exception", e);
            }
        } else if ("LOCALFILE".equals(docProviderCode)) {
            try {
                returnProvider =
                        (DocumentProvider)LocalFileDocumentProviderImpl.class.newInstance();
            } catch (InstantiationException e) {
                logger.log(Level.FINE, "Instantiation exception", e);
            } catch (IllegalAccessException e) {
                logger.log(Level.FINE, "Illegal access exception", e);
            }
        }

        if (returnProvider != null) {
            returnProvider.initializeDocument(this, documentId);
        }
        return returnProvider;
    }
    
    public Boolean isSecurityProvider() 
    {
       // The answer depends on the runtime type of the active document; it is false when there is
       // no valid document.
       ImagingDocument id = this.getActiveDocument();
       if (id != null && id.isValid())
       {
          return SecurityProvider.class.isAssignableFrom(id.getClass());
       }
       else
       {
          return false;
       }
    }
    
    @Override
    public SecurityLevel    getDefaultSecurityLevel()
    {
       // The three security methods share one pattern: they delegate only when the active document
       // is valid and implements SecurityProvider, and otherwise return null here.
       ImagingDocument id = this.getActiveDocument();
       if (id != null && id.isValid())
       {
          if (SecurityProvider.class.isAssignableFrom(id.getClass()))
          {
             // Calls getActiveDocument again instead of using id; this returns the same object,
             // since the field is already set.
             return ((SecurityProvider)this.getActiveDocument()).getDefaultSecurityLevel();
          }
          else
          {
             return null;
          }
       }
       else
       {
          return null;
       }
    }      
    @Override
    public SecurityLevel    getSecurityLevelInstance(String securityData)
    {
       ImagingDocument id = this.getActiveDocument();
       if (id != null && id.isValid())
       {
          if (SecurityProvider.class.isAssignableFrom(id.getClass()))
          {
             return ((SecurityProvider)this.getActiveDocument()).getSecurityLevelInstance(securityData);
          }
          else
          {
             return null;
          }
       }
       else
       {
          return null;
       }
    }
    
    public SecurityLevel[]  getSecurityOptions(Object securityConsumer)
    {
       ImagingDocument id = this.getActiveDocument();
       // Here the fallback is an empty array instead of null, so callers can always iterate over
       // the result.
       if (id != null && id.isValid())
       {
          if (SecurityProvider.class.isAssignableFrom(id.getClass()))
          {
             return ((SecurityProvider)this.getActiveDocument()).getSecurityLevels(securityConsumer);
          }
          else
          {
             return new SecurityLevel[0];
          }
       }
       else
       {
          return new SecurityLevel[0];
       }
    }      
    
/**
 * This method takes a string representation of an annotationID and
 * displays that annotation.  If the annotationId points to a Page it
 * displays that page.
 * @param annotationID
 */
    public void displayAnnotation(String annotationID) {
        // We need to determine if we have the right document
        AnnotationId annotId = new AnnotationId(annotationID);
        // AnnotationId parses the string. When it belongs to a different document, the provider
        // and document the id names are loaded, with their annotations.
        if (!annotId.isSameDocument(this.getActiveDocument())) {
            //  we need to establish a new Active document
            // based on the annotation
            this.LoadDocument(annotId.getProviderCode(), annotId.getDocumentId());
        }
        // The type is compared case-insensitively. For type "page" with unique id "3", the unique
        // id is parsed as page number 3 and passed to gotoPage; a non-numeric id throws
        // NumberFormatException.
        if (annotId.getAnnotType().toLowerCase().compareTo("page") == 0) {
            int newPage = Integer.parseInt(annotId.getUniqueId());
            this.getActiveDocument().gotoPage(newPage);
        } else {
            // Any other type passes the whole original id string to the document.
            this.getActiveDocument().gotoAnnotation(annotationID);
        }
    }

    /**
     * This method creates a documentImplementor based on the
     * parameters availble
     * uses the DOCPROVIDERCODE, DOCUMENTID parameters.
     */
    protected ImagingDocument getDocumentImplementorBasedOnParameters()
    {
        String docProviderCode = this.getParameter("DOCPROVIDERCODE");
        String docId = this.getParameter("DOCUMENTID");
        // For example, a missing DOCUMENTID becomes "NO_DOC_ID" in getParameter and yields null
        // here, as does an explicit "0"; the literal matches the NO_DOC_ID constant.
        if ("0".equals(docId) || "NO_DOC_ID".equals(docId)) {
            return null;
        } else {
            return this.InternalLoadDocument(docProviderCode, docId);
        }
    }

    /**
     * Creates a document abstraction using the parameters provided
     *
     */
    protected ImagingDocument InternalLoadDocument(String providerCode,
                                                       String documentId) {
        ImagingDocument returnDocument = null;
        String docProviderCode = providerCode;
        
        try
        {
            // now we grab the Document Implementor class from the Params
            String docImplClass = this.getParameter("IMAGINGDOCIMPL");
            // IMAGINGDOCIMPL has no default. When it is absent, the UI error hook is called (a
            // no-op in this class) and null is returned.
            if (docImplClass != null)
            {
                // The class needs a public no-argument constructor. Reflection failures are only
                // logged at FINE, so the caller sees just a null document.
                returnDocument =
                        (ImagingDocument)Class.forName(docImplClass).newInstance();
                returnDocument.initializeDocument(this, docProviderCode,
                                                  documentId);
            }
            else
            {
                this.reportErrorInUI("No IMAGINGDOCIMPL paramter was found.");
            }
        } catch (InstantiationException e)
        {
            logger.log(Level.FINE, "Instantiation exception", e);
        } catch (IllegalAccessException e)
        {
            logger.log(Level.FINE, "Illegal access exception", e);
        } catch (ClassNotFoundException e)
        {
            logger.log(Level.FINE, "Class not found", e);
        }        

        return returnDocument;
    }


    /**
     * This method asks the ImagingDocument how many pages it has.
     */
    public int countCurrentDocumentPages() {
        ImagingDocument id = this.getActiveDocument();
        // A missing or invalid document counts as zero pages.
        if (null != id && id.isValid()) {
            return id.countPages();
        } else {
            logger.log(Level.FINE, 
                       "ImagingDocument was null. Page counting aborted.");
            return 0;
        }
    }

    /**
     * This method instructs the ImagingDocument to get the first page
     * image in preparation for display.
     */
    public void initializeCurrentPage() throws Exception {
        ImagingDocument id = this.getActiveDocument();
        if (null != id && id.isValid()) {
            id.initializeCurrentPage();
            
            // The document records failures in a flag instead of throwing. This turns the flag
            // into a plain Exception with no message, which stops LoadDocument before the display
            // is reset.
            if( id.isExceptionCaught()) {
                throw new Exception();
            }
        } else {
            logger.log(Level.FINE, 
                       "ImagingDocument was null. could not initialize current page.");
        }
    }

    /**
     * This method instructs the ImagingDocument to display the image for
     * a page.
     */
    public Image getCurrentPageImage() {
        ImagingDocument id = this.getActiveDocument();
        // Returns null when there is no valid document or no current page.
        if (null != id && id.isValid() && null != id.getCurrentPage()) {
            return id.getCurrentPage().getImage();
        } else {
            return null;
        }
    }

    /**
     * Load the annotations in this document from persistence. E.g. from IPM
     */
    public void loadDocumentAnnotations() throws Exception {

        // The flag is reset first, so an absent document or a failed load leaves hadAnnotations
        // false.
        this.annotationsWereNonEmpty = false;
        ImagingDocument id = this.getActiveDocument();
        if (null != id && id.isValid()) {
            id.loadDocumentAnnotations();
            
            if( id.isExceptionCaught()) {
                throw new Exception();
            }
            // Updated only after a load that completed without a recorded exception.
            this.annotationsWereNonEmpty = id.hasAnnotations();
        } else {
            logger.finest("There was no document. Could not load annotations.");
        }
    }


    /**
     * Get the annotations from the current page.
     */
    public List<Annotation> getCurrentPageAnnotations() {
        ImagingDocument id = this.getActiveDocument();
        if (null != id && id.isValid() && null != id.getCurrentPage()) {
            // Returns whatever list the page provides; the fallback is a new empty list on each
            // call, so changing it affects nothing.
            return id.getCurrentPage().getAnnotations();
        } else {
            return new ArrayList<Annotation>();

        }
    }

    /**
     * Save any annotations that have changed
     */
    public boolean saveAnnotations() {
        boolean returnValue = false;
        ImagingDocument id = this.getActiveDocument();

        if (null != id && id.isValid() && null != id.getCurrentPage()) {
            // Requires a current page even though the save is done by the document.
            returnValue = id.saveAnnotations();

            if (returnValue) {
                // The snapshot is refreshed only when the save succeeds, using the live
                // hasAnnotations result.
                this.annotationsWereNonEmpty = this.hasAnnotations();
            }
        }
        return returnValue;
    }


    /**
     * Sets the annotations of the current page.
     */
    public List<Annotation>
    setCurrentPageAnnotations(List<Annotation> newAnnotations) {
        ImagingDocument id = this.getActiveDocument();
        if (null != id && id.isValid() && null != id.getCurrentPage()) {
            // Returns whatever the page's setAnnotations returns; without a valid document and
            // page the new annotations are dropped and an empty list comes back.
            return id.getCurrentPage().setAnnotations(newAnnotations);
        } else {
            return new ArrayList<Annotation>();
        }
    }

    /**
     * returns true if the document had annotations when they were last
     * loaded or saved.
     */
    public boolean hadAnnotations() {
        return this.annotationsWereNonEmpty;
    }

    /**
     * A live query of the document, in contrast to hadAnnotations; it returns false when there is
     * no current page.
     */
    public boolean hasAnnotations() {
        boolean returnVal = false;
        ImagingDocument id = this.getActiveDocument();
        if (null != id && id.isValid() && null != id.getCurrentPage()) {
            returnVal = id.hasAnnotations();
        }
        return returnVal;
    }

    public void removeAnnotations() {
        ImagingDocument id = this.getActiveDocument();
        if (null != id && id.isValid() && null != id.getCurrentPage()) {
            // The viewer display is reset so the removed annotations disappear from the screen.
            id.removeAnnotations();
            this.getImagingViewer().resetDisplay();
        }
    }

    /**
     * Gets a parameter from the parent ImagingViewer.
     * In the event the value returned is null (unknown) or empty,
     * a default value is used for the following parameters:
     * DOCPROVIDERCODE -> "IPM", DOCUMENTID -> "NO_DOC_ID",
     * ISLATESTVER -> "true".
     */
    @Override
    public String getParameter(String paramName) {
        // getParameterInfo is called before every lookup and its result is discarded.
        viewer.getParameterInfo();
        String value = viewer.getParameter(paramName);
        // Whitespace-only values count as missing, and defaults are chosen by case-insensitive
        // name, so a blank "documentId" becomes NO_DOC_ID. Other names keep their null or blank
        // value, and non-blank values are returned untrimmed.
        if (value == null || value.trim().isEmpty()) {
            if (paramName.toUpperCase().compareTo("DOCPROVIDERCODE") == 0) {
                value = "IPM";
            } else if (paramName.toUpperCase().compareTo("DOCUMENTID") == 0) {
                value = NO_DOC_ID;
            } else if (paramName.toUpperCase().compareTo("ISLATESTVER") == 0) {
                value = "true";
            }
        }

        if (value != null) {
            logger.log(Level.FINEST,
                    "Parameter Value: " + paramName +
                    "=[" + value + "]");
        } else {
            logger.log(Level.FINEST,
                    "Parameter Value: " + paramName +
                    " was null.");
        }
        return value;

    }

    /**
     * Returns true for "ON", "TRUE" or "1" (any case), false for any other
     * value, and defaultValue when the parameter is null.
     */
    @Override
    public Boolean getParameterBoolean(String paramName,
                                       Boolean defaultValue) {
        String value = this.getParameter(paramName);
        Boolean returnVal = defaultValue;
        // For example, "On" or "1" gives true, "yes" gives false, and null gives defaultValue. A
        // blank value for a name without a default gives false, and ISLATESTVER is never null
        // because of its default.
        if (value != null) {
            String upper = value.toUpperCase();
            if ((upper.compareTo("ON") == 0) ||
                (upper.compareTo("TRUE") == 0) ||
                (upper.compareTo("1") == 0)) {
                returnVal = true;
            } else {
                returnVal = false;
            }
        }
        return returnVal;
    }


    /**
     * Sets the parent viewer of this session.
     */
    public void setImagingViewer(ImagingViewer imageViewer) {
        viewer = imageViewer;
    }

    /**
     * Returns the parent viewer of this session.
     */
    @Override
    public ImagingViewer getImagingViewer() {
        return viewer;
    }

    /**
     * Loads an image resource from the "images/" folder relative to the
     * viewer class.
     * @param fileName Name of the image file to load.
     */
    @Override
    public Image getResourceImage(String fileName) {
        Image currentImage = null;
        // For example, "x.png" becomes "images/x.png", which Class.getResource resolves relative
        // to the package of the viewer's runtime class.
        String fullPath = "images/" + fileName;

        Class topLevelClass = viewer.getClass();

        URL url = topLevelClass.getResource(fullPath);

        // A missing resource or an image that fails to load is only logged, and null is returned.
        if (url != null) {
            logger.log(Level.FINEST, "In getResourceImage() Image URL - " + 
                       this.getClass().getSimpleName() + " - " + 
                       url.toString());
            currentImage = viewer.getImage(url);
            if (currentImage == null) {
                logger.log(Level.FINEST, "In getResourceImage() Image did not load - " +
                           this.getClass().getSimpleName() + " - " +
                           url.toString());
            }
        } else {
            logger.log(Level.FINEST,
                       "In getResourceImage() The image file name did not resolve - " +
                       this.getClass().getSimpleName() + " - " + fileName + " -> " +
                       fullPath + " - "+ topLevelClass.getName() );
        }
        return currentImage;
    }


    /**
     * Delegates to the viewer so that the tool can render its placement
     * anchor.
     */
    public void renderActiveAnnotationPlacement(ImagingGraphics imagingGfxs) {
        logger.log(Level.FINEST, "calling vwr.renderActiveAnnotationPlacement");
        // The viewer does the rendering; the session only forwards the graphics object.
        viewer.renderActiveAnnotationPlacement(imagingGfxs);

    }

    public Annotation
    generateAppliedAnnotation(AnnotationPlacement annotationPlacement) {
        Annotation retAnnot = null;

        logger.log(Level.FINEST, "calling vwr.generateAppliedAnnotation");
        // The annotation is built by the viewer from the placement and returned unchanged.
        retAnnot = viewer.generateAppliedAnnotation(annotationPlacement);
        return retAnnot;
    }

    /**
     * Returns the provider code of the active document, or "IPM" when
     * there is no active document.
     */
    public String getActiveDocumentProviderCode() {
        ImagingDocument id = this.getActiveDocument();
        if (id == null) {
            // This default matches the one getParameter gives for DOCPROVIDERCODE; calling
            // getActiveDocument may trigger a lazy load.
            return "IPM";
        } else {
            return id.getProviderCode();
        }
    }

    public void commandSaveCurrentPageAnnotations() {
        viewer.commandSaveCurrentPageAnnotations();
    }


    /**
     * This method generates a new annotation id from the given annotation.
     * We return a string to avoid the Imaging Viewer having to deal with
     * AnnoationId.
     */
    @Override
    public String getNewAnnotationId(Annotation newAnnotation) {
        // The unique part is re-randomised until the active document reports no annotation with
        // that id string, so the result is unique within the document.
        AnnotationId newId = new AnnotationId(this.getActiveDocument(), newAnnotation);
        do {
            newId.randomizeUniqueId();
        } while (this.getActiveDocument().containsAnnotation (newId.toString()));
        return newId.toString();
    }

    /**
     * This method will be called in the event of an attribute change on a
     * particular tool
     */
    @Override
    public void annotationPropertyChanged(Annotation changedAnnot) {
        // The default, non surfaced graphics session
        // does nothing here. This can be overridden by subclasses.

    }

    /**
     * This method is called after we have made a change to the content of
     * the active document or its annotations.
     */
    public void notifySurfaceDocumentChanged() {
    }

    public void LoadDocument(String providerPrefix, String documentId) {
        try {
            // The status hook receives message keys, and null clears the message; in this class
            // the hook does nothing.
            this.showStatusMessage("DOC_RETRIVAL_MSG");
            activeDocument =
                    this.InternalLoadDocument(providerPrefix, documentId);
            this.showStatusMessage(null);

            // The steps that follow run only for a valid document; the new document replaces the
            // old one without notifying listeners.
            if (null != activeDocument && activeDocument.isValid()) {
                this.showStatusMessage("ANNOT_RETRIVAL_MSG");
                
                // Annotations are loaded before the current page is initialised, and a recorded
                // failure throws here and skips the remaining steps.
                this.loadDocumentAnnotations();

                this.showStatusMessage(null);

                String endPageStr = this.getParameter("ENDPAGE");
                int endPage = -1;
                int pageCount = 0;

                // new Integer also throws NumberFormatException for null, so both a missing and a
                // non-numeric ENDPAGE fall back to -1.
                try {
                    endPage = new Integer(endPageStr).intValue();
                } catch (NumberFormatException nfe) {
                    ExceptionHandler.logAndIgnoreException( nfe );
                    endPage = -1;
                }

                // Page initialisation must succeed before resetDisplay, because a recorded failure
                // throws and skips the display reset.
                this.initializeCurrentPage();

                this.getImagingViewer().resetDisplay();

                this.showStatusMessage(null);
            }
        } catch ( Throwable t ) {
            // Every Throwable is caught and logged at SEVERE, so callers learn of a failure only
            // from the state of activeDocument.
            logger.log(Level.SEVERE, "There was an exception during LoadDocument", t );            
        }
    }

    /**
     * A no-op in this class; subclasses can display the keys that LoadDocument passes.
     */
    public void showStatusMessage(String message) {
        // NO-OP
    }


    /**
     * Clears the active document and notifies the listeners. Subclasses
     * may override this to keep the document loaded.
     */
    public void UnloadDocument() {
        // The field is cleared first, so the surface hook and the listeners, who are passed null,
        // all see the session without a document.
        activeDocument = null;
        this.notifySurfaceDocumentChanged();
        this.fireDocumentChanged(activeDocument);
    }

    //
    // This "Factory" method will generate a common unique id
    // for the entire session.
    //
    private String getSessionId() {
        // Generated once per session and shared with clones, which receive the same value.
        if (sessionId == null) {
            sessionId = AnnotationId.generateUniqueAnnotationId();
        }

        return sessionId;
    }

    /**
     * Explicitly get the folder name for this session.
     *
     * @return tempFileDir is the folder name where images are temporary save to.
     */
    public String getSessionFolder() {
        if (tempFileDir == null) {
            // For a temp directory "T/" the result is "T/oracle/imaging/imaging-client/cache/"
            // followed by the session id, with platform separators; it relies on
            // getClientTempFolder ending with a separator.
            tempFileDir = getClientTempFolder() + "cache" + File.separator + getSessionId();

            File cacheDir = new File(tempFileDir);

            if (!cacheDir.exists()) {
                // Missing parent folders are created along with the cache folder itself.
                cacheDir.mkdirs();
            }

            // Registers the folder for deletion when the JVM exits.
            cacheDir.deleteOnExit();
        }

        return tempFileDir;
    }

    public String getClientTempFolder() {

        if (clientTempFolder == null) {
            clientTempFolder = System.getProperty("java.io.tmpdir");
            // A trailing separator is added when java.io.tmpdir lacks one, so the segments
            // appended next form a valid path.
            if (!clientTempFolder.endsWith(File.separator)) {
                clientTempFolder = clientTempFolder + File.separatorChar;
            }
            clientTempFolder = clientTempFolder + "oracle" + File.separator + "imaging" + File.separator + "imaging-client" + File.separator;
        }
        return clientTempFolder;
    }

    public void destroySession() {
        // NO-OP
    }

    /**
     * Returns the metadata used when storing a document.
     */
    public MetaValues getActiveMetaValues()
    {
        MetaValues  mvs = new MetaValues();
        // The base session always supplies this single staged-metadata flag; subclasses can
        // override the method to supply other values.
        mvs.setMetaValue("IPMKEY:USE_STAGED_METADATA", "TRUE");
        return mvs;
    }

    /**
     * Stores the active document and its annotations in the configured
     * document store and unloads it. Returns the new document id or null.
     */
    public String storeDocument()
    {
        ImagingDocument imgDoc = this.getActiveDocument();
        String documentId = null;
        
        if (imgDoc != null && ImagingDocument.class.isAssignableFrom(imgDoc.getClass()))
        {
            ImagingDocument idi = imgDoc;
            
            // Only providers whose class implements StorableDocumentProvider can be stored; for
            // all others the attempt is just logged.
            Class providerType = idi.getActiveDocumentProviderType();
            if (providerType != null && StorableDocumentProvider.class.isAssignableFrom(providerType))
            {
                DocumentStore ds = null;
                try
                {
                   // A failure to create the store is logged, and the null store is reported
                   // further down.
                   ds = this.getDocumentStore();
                }
                catch (RenderingException e)
                {
                   logger.log(Level.FINE, "Rendering exception", e);
                }
                if (ds != null)
                {
                    InputStream annotsStream = null;
                    InputStream docStream = null;
                    try
                    {
                        // Pending annotation edits on the current page are saved through the
                        // viewer before the streams are read, so the annotation stream includes
                        // them.
                        this.commandSaveCurrentPageAnnotations();
                        
                        StorableDocumentProvider sdp = (StorableDocumentProvider)idi.getActiveDocumentProvider();
                        annotsStream = sdp.getStorableAnnotationStream();
                        docStream = sdp.getStorableDocumentStream();
                        String filename = sdp.getStorableDocumentFilename();
                        
                        MetaValues mvs = this.getActiveMetaValues();
                        // The document stream and the metadata are required, while a null
                        // annotation stream is passed to the store as is.
                        if (docStream != null)
                        {
                            if (mvs != null)
                            {
                                // At this point we know DOC: Content Stream, OPT: Anno Stream, OPT: MetaData exists
                                documentId = ds.storeDocument(docStream, filename, mvs, annotsStream);
                            }
                            else
                            {
                                logger.log(Level.FINEST, "getActiveMetaValues returned null.  Document Store Cancelled");
                            }
                        }
                        else
                        {
                            logger.log(Level.FINEST, "getStorableDocumentStream on '" + sdp.getClass().getName() + "' returned null.  Document Store Cancelled");
                        }
                        
                    }
                    finally 
                    {
                        // Each stream is closed in its own try block, so a failure closing one
                        // does not skip the other; close errors are ignored.
                        try
                        {
                            if (docStream != null)
                            {
                                docStream.close();
                            }
                        }
                        catch (Exception e)
                        {
                            // NO-OP
                        }
                        try
                        {
                            if (annotsStream != null)
                            {
                                annotsStream.close();
                            }
                        }
                        catch (Exception e)
                        {
                            // NO-OP
                        }                        
                    }
                    
                    // The document is unloaded whether or not the store returned an id, so
                    // listeners always receive null once a store has been attempted.
                    if (documentId != null)
                    {
                        logger.log(Level.FINEST, "storeDocument on '" + ds.getClass().getName() + "' returned '" + documentId + "'.");
                        this.UnloadDocument();
                    }
                    else
                    {
                        logger.log(Level.FINEST, "storeDocument on '" + ds.getClass().getName() + "' returned null.");
                        this.UnloadDocument();
                    }                    
                }
                else
                {
                    logger.log(Level.FINEST, "Method getDocumentStore returned a null document store.");
                }
            }
            else
            {
                logger.log(Level.FINEST, "Cannot store documents from " + providerType + " . It does not implement " + StorableDocumentProvider.class.getName() + " .");
            }
        }
        else
        {
            logger.log(Level.FINEST, "Cannot store documents from " + (imgDoc == null ? "null" : imgDoc.getClass().getName()));
        }

        return documentId;
    }
    
    /**
     * A no-op hook in this class; subclasses can override it to show a busy state.
     */
    public void statusBusy() {
        // Unimplemented
    }

    public void statusReady() {
        // Unimplemented
    }
    
    public void     reportErrorInUI(String message)
    {
    }
    
    public void     reportErrorInUI(String resourceClass, String resourceId, Exception error)
    {
    }
    
    public void     reportErrorInUI(Exception exception)
    {
    }

    /**
     * The base session shows nothing and always returns 0.
     */
    public int reportMessageInUI(String message,
                                  ImagingViewer.VwrMessageType messageType)
    {
        return 0;
    }

    /**
     * The base session never prompts and returns null; subclasses decide the action.
     */
    public ImagingViewer.FailureAction promptUserForDownloadOrRedeploy()
    {
        return null;
    }    
    
    public File promptUserForDownload()
    {
        return null;
    }
    
    public boolean promptUserForExtendedFilters()
    {
        return false;
    }

    @Override
    public String getResourceString(String key)
    {
        // Every key maps to an empty string in this class; subclasses supply the real text.
        return "";
    }

}
