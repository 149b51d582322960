/*
 * Builds, from the current JSF request parameters, the list of page image URLs and the list of
 * sticky note texts that a print page renders for one document. Each public getter reads the
 * parameter map itself, so no request state is kept between calls and they can be called in any
 * order. Two paths run through the code. When isViewerAdfByDefault() is false, pages are counted
 * through the viewer cache or an ImagingDocument, and URLs point at the renderimage path.
 * Otherwise the document is resolved to a revision dID through DocumentManager and
 * ImagingDocumentProvider, and URLs point at the imagingservice path. The printPages, printRanges
 * and printStickyNotes parameters switch each output on or off, or select page ranges in place of
 * start and end.
 */
package oracle.imaging.ui.backing.viewer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.faces.context.FacesContext;
import javax.naming.InitialContext;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.viewer.bean.ViewerBean;
import oracle.imaging.viewer.cache.manager.ViewerCache;
import imaging.viewer.model.document.Annotation;
import imaging.viewer.model.document.NoteAnnotation;
import oracle.imaging.viewer.provider.ImagingDocumentProvider;
import oracle.imaging.viewer.utils.ObjectLocator;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Revision;

/**
 * Backing bean with methods that are invoked from EL to render page images
 * and sticky notes of a document for printing.
 */
public class PrintImages extends ImagingADFBean
{
    /**
     * This path is relative to the print page. The annotations flag, version, page number and
     * document id are appended as path segments, e.g. documentId DOC1, version -1, page 3 gives
     * .../100pct/annotationstrue/version-1/page3/DOC1.PNG.
     */
    private static String BASE_URL = "../../renderimage/PAGEdeg/fitFITSCALE/100pct";
    /**
     * In the ADF branch the query parameters c, i, d, a, m and p are appended to this path.
     */
    private static String BASE_URL_ADF_VIEWER = "../../imagingservice";
    boolean printRanges = false; 
    /**
     * Returns a list of URLs for the rendered page images of the document given by the
     * request parameters, limited to the requested page range or page ranges.
     * 
     * @return a list of URLs for rendered page images
     */
    public List<String> getImageURLsForPages()
    {
        LogPoint lp = logger.logEnteringMethod("getImageURLsForPages");
        List<String> pageURLs = new ArrayList<String>();
        // Chooses between the two URL schemes. Both branches apply the same start/end clamping and
        // range rules and differ only in how the page count and base URL are obtained.
        boolean isAdfViewer = isViewerAdfByDefault();
        // for Viewer Core
        if (!isAdfViewer)
        {
            try
            {
                if (isPrintPages()) // false if printPages=false is passed in the URL
                {
                    Map<String, String> params = 
                        FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
                    // A missing or empty documentId yields an empty list with no error reported.
                    String documentId = params.get("documentId");
                    if (null != documentId && 0 < documentId.length())
                    {
                        // Check for version
                        String strVersion = params.get("version");
                        long version;
                        if ((null != strVersion) && (strVersion.trim().length() != 0))
                        {
                            // A non-numeric version throws NumberFormatException, which the catch
                            // below reports in the UI, and no URLs are added.
                            version = new Long(strVersion).longValue();
                        }
                        else
                        {
                            version = -1L;                
                        }
                        // fetch page count for printing
                        int pageCount = getDocumentPageCount(documentId, version);
                        // See if the start page parameter exists
                        int startPage;
                        // Clamping trace with pageCount 10: start=0 becomes 1. start=15 becomes
                        // 10, and then end=3 is below start so it also becomes 10, printing only
                        // page 10. With neither start nor end given, pages 1 through 10 are
                        // printed.
                        String pgStr = params.get("start");
                        if ((null != pgStr) && (0 < pgStr.trim().length()))
                            startPage = Integer.parseInt(pgStr);
                        else
                            startPage = 1;
                        
                        // if the start page is less than 1, set it to 1
                        if (1 > startPage)
                            startPage = 1;
                        
                        // if start page is more than the page count, set it to the last page
                        if (startPage > pageCount)
                            startPage = pageCount;
                        
                        // check to see if the end page parameter exists
                        int endPage;
                        pgStr = params.get("end");
                        if ((null != pgStr) && (0 < pgStr.trim().length()))
                            endPage = Integer.parseInt(pgStr);
                        else
                            endPage = pageCount;
                        
                        // if the end page is less than 1 or less than the start page,
                        // reset it to the start page.
                        if ((1 > endPage) || (endPage < startPage))
                            endPage = startPage;
                        
                        // if the end page is more than the page count, reset to end page equal to page count.
                        if (endPage > pageCount)
                            endPage = pageCount;
                        
                        boolean renderAnnots = true;
                        if (params.containsKey("renderAnnots"))
                        {
                            // parseBoolean is true only for "true" in any letter case. So a
                            // present key with any other value, such as "yes" or an empty string,
                            // turns annotations off, while an absent key leaves them on.
                            renderAnnots = Boolean.parseBoolean(params.get("renderAnnots"));
                        }
                        // All page URLs carry the same annotation set version.
                        String baseURL = BASE_URL + "/annotations" + 
                                 renderAnnots + "/version" + version;
                        // In range mode start and end are ignored. Each page from 1 to pageCount
                        // is kept if it is in the parsed set, and an empty set (no ranges given,
                        // or none parsable) keeps every page. Numbers in the set outside
                        // 1..pageCount are therefore dropped.
                        if (isPrintRanges()) {
                        	Set<Integer> pageNumbersFromRanges = getPageNumbersFromRanges(pageCount);
                        	for (int i = 1; i <= pageCount; i++) {
                            	if (pageNumbersFromRanges.contains(i)
                            			|| pageNumbersFromRanges.isEmpty()) {
	                                String pageURL = baseURL + 
	                                            "/page" + i + 
	                                            "/" + documentId + ".PNG";
	                                pageURLs.add(pageURL);
                        		}
                        	}
                        }
                        else {
	                        for (int i = startPage; i <= endPage; i++)
	                        {
	                            String pageURL = baseURL + 
	                                         "/page" + i + 
	                                         "/" + documentId + ".PNG";
	                            pageURLs.add(pageURL);
	                        }
                        }
                        
                    }
                }
            }
            catch (Exception ex)
            {
                // Errors are shown to the user instead of being thrown; the method still returns
                // whatever URLs were added before the failure.
                reportErrorInUI(ex);            
            }
            finally
            {
                logger.exiting(lp);
            }
        }else{ //for ADF viewer
            try
            {
                if (isPrintPages()) // false if printPages=false is passed in the URL
                {                            
                    
                    Map<String, String> params = 
                        FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();                       
                    String documentId = params.get("documentId");
                    if (null != documentId && 0 < documentId.length())
                    {
                        // Check for version
                        String strVersion = params.get("version");
                        long version;
                        if ((null != strVersion) && (strVersion.trim().length() != 0))
                        {
                            version = new Long(strVersion).longValue();
                        }
                        else
                        {
                            version = -1L;                
                        }
                                                
                        //fetch document length for ADF viewer
                        String dID = null;                        
                        Revision revision = null;
                        String serverInstance = null;
                        
                        ViewerBean viewerBean = ObjectLocator.getViewerBean();
                        serverInstance = viewerBean.getServerInstance();
                        // The document id is passed through extractActualDocName before the name
                        // lookup. The revision's dID is what identifies the document both to
                        // ImagingDocumentProvider and in the imagingservice URL.
                        revision = DocumentManager.getInstance().findByDDocName (null, extractActualDocName(documentId), true);
                    	
                        if ( revision != null ) 
                        	dID = revision.getDID().toString();
                        
                    	oracle.imaging.viewer.view.ImagingDocument document = ImagingDocumentProvider.getInstance().getImagingDocument(serverInstance, dID);                        
                                                                        
                        // Here the page count is the visible page count of the provider's
                        // document, not the value from getDocumentPageCount.
                        int pageCount = document.getVisiblePageCount();
                        
                        // See if the start page parameter exists
                        int startPage;
                        String pgStr = params.get("start");
                        if ((null != pgStr) && (0 < pgStr.trim().length()))
                            startPage = Integer.parseInt(pgStr);
                        else
                            startPage = 1;
                        
                        // if the start page is less than 1, set it to 1
                        if (1 > startPage)
                            startPage = 1;
                        
                        // if start page is more than the page count, set it to the last page
                        if (startPage > pageCount)
                            startPage = pageCount;
                        
                        // check to see if the end page parameter exists
                        int endPage;
                        pgStr = params.get("end");
                        if ((null != pgStr) && (0 < pgStr.trim().length()))
                            endPage = Integer.parseInt(pgStr);
                        else
                            endPage = pageCount;
                        
                        // if the end page is less than 1 or less than the start page,
                        // reset it to the start page.
                        if ((1 > endPage) || (endPage < startPage))
                            endPage = startPage;
                        
                        // if the end page is more than the page count, reset to end page equal to page count.
                        if (endPage > pageCount)
                            endPage = pageCount;
                        
                        boolean renderAnnots = true;
                        if (params.containsKey("renderAnnots"))
                        {
                            renderAnnots = Boolean.parseBoolean(params.get("renderAnnots"));
                        }
                                                
                        // The m parameter holds the current time in milliseconds, so each call
                        // produces URLs that differ from earlier ones for the same page. Each page
                        // URL then adds only its own p value, e.g. ...&a=true&m=...&p=2.
                        String baseURL = BASE_URL_ADF_VIEWER + "?c=g&i=" + serverInstance + "&d=" + dID + "&a=" + renderAnnots + "&m=" + System.currentTimeMillis();
                        if (isPrintRanges()) {
                        	Set<Integer> pageNumbersFromRanges = getPageNumbersFromRanges(pageCount);
                        	for (int i = 1; i <= pageCount; i++) {
                            	if (pageNumbersFromRanges.contains(i)
                            			|| pageNumbersFromRanges.isEmpty()) {
                            		 String pageURL = baseURL + 
                            		 "&p=" + i;
                            		 pageURLs.add(pageURL);
                        		}
                        	}
                        }
                        else {
	                        for (int i = startPage; i <= endPage; i++)
	                        {
	                            String pageURL = baseURL + "&p=" + i;                                   
	                            pageURLs.add(pageURL);
	                        }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                reportErrorInUI(ex);            
            }
            finally
            {
                logger.exiting(lp);
            }
        }
        
        return pageURLs;
    }

    /**
     * Returns the page count of the given document version, from the viewer cache
     * if a viewer cache path is configured.
     * 
     * @param documentId the document id
     * @param version the document version, -1 for the latest
     * @return the page count
     * @throws Exception if the page count can't be determined
     */
    public int getDocumentPageCount(String documentId, long version) throws Exception
    {
        // Exceptions from the lookup or the document load propagate to the caller; the finally
        // block only logs the exit.
        int pageCount = 0;
        LogPoint lp = logger.logEnteringMethod("getDocumentPageCount");
        try
        {
            // use the viewer cache EJB when a viewer cache path is configured
            IpmSystemConfig config = new IpmSystemConfig();
            // A non-empty viewer cache path selects the cache manager EJB, looked up by its JNDI
            // name; otherwise the page count comes from loading the document directly.
            if (StringHelper.hasContent(config.getViewerCachePath()))
            {
                InitialContext ic = new InitialContext();
                ViewerCache vCache = (ViewerCache)ic.lookup("ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache");
                pageCount = vCache.getDocumentPageCount(documentId, version);
            }
            else
            {
                ImagingDocument doc = new ImagingDocument(documentId, version);
                // Rendering settings are refreshed before getEndPage is read, and that end page is
                // used as the page count.
                doc.updateCachedRenderingSettings(true);
                pageCount = doc.getEndPage();
            }            
        }
        finally
        {
            logger.exiting(lp);
        }
        return pageCount;
    }
    
    
    /**
     * Collects the sticky notes of the requested document as id and plain-text pairs. It returns
     * an empty list when printStickyNotes is false or documentId is missing or empty. Viewer core
     * reads the note annotations of the requested version. The ADF viewer reads the annotations of
     * the document resolved from the revision found by name, and numbers the notes itself.
     */
    public List<NoteIdTextPair> getStickyNotes()
    {
        List<NoteIdTextPair> stickyNotes = new ArrayList<NoteIdTextPair>();
        boolean isAdfViewer = isViewerAdfByDefault();
        if (isPrintStickyNotes())
        {   
            // for viewer core        
            if(!isAdfViewer)
            {
	            Map<String, String> params = 
	                FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
	            String documentId = params.get("documentId");
	            if (null != documentId && 0 < documentId.length())
	            {
	                // Check for version
	                String strVersion = params.get("version");
	                long version;
	                if ((null != strVersion) && (0 < strVersion.trim().length()))
	                {
	                    version = new Long(strVersion).longValue();
	                }
	                else
	                {
	                    version = -1L;                
	                }
		
		        	// Declared outside the try so the finally can close it whether deserialization
		        	// succeeds or throws; errors from close are ignored.
		        	InputStream annotStream = null;
		        	try
	                {
	                    LocalDocumentService documentService = getDocumentService();
	                    //IMPORTANT!!! we fetch a specific revision of the annotations here, so we get a specific 
	                    //"snapshot" of the annotations that will be also used to render the images for printing.
	                    DataHandler dataHandler = documentService.getAnnotationsVersion(documentId,version);
	                    if (null != dataHandler)
	                    {
	                    	annotStream = dataHandler.getInputStream();
	                        if (null != annotStream)
	                        {
	                            AnnotSerializer serializer = new AnnotSerializer();
	                            AnnotationSet annots= serializer.deserializeAnnotationStream(annotStream);
	                            // An annotation set without a list yields no notes rather than an
	                            // error.
	                            if(null != annots.getAnnotationList())
	                            {
	                                ListIterator<ImagingBaseAnnot> iterAnnots = annots.getAnnotationList().listIterator();
	                                NoteAnnot note = null;
	                                while (iterAnnots.hasNext())
	                                {
	                                    ImagingBaseAnnot annot = iterAnnots.next();
	                                    // isAssignableFrom also accepts subclasses of NoteAnnot,
	                                    // so every note subtype is included. Other annotation
	                                    // kinds are skipped, and notes keep their list order.
	                                    if ((NoteAnnot.class).isAssignableFrom(annot.getClass()))
	                                    {
	                                        note = (NoteAnnot) annot;
	                                        stickyNotes.add(getNoteIdTextPage(note));
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	                catch (Exception e)
	                {
	                    // The failure is reported, and notes gathered before it are still
	                    // returned.
	                    reportErrorInUI(e);
	                }
		        	finally
	                {
		        		try
	                    {
	                        if (annotStream != null)
	                        	annotStream.close();
	                    }
	                    catch(Exception ex)
	                    {
	                    	//intentionally left blank
	                    }                    
	                }
	            }
            }else { // For ADF viewer
            	
            	String dID = null;
            	Revision revision = null;    	
            	String serverInstance = null;

            	Map<String, String> params = 
                    FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            	String documentId = params.get("documentId");
            	if (null != documentId && 0 < documentId.length())
                {
            		try
            		{
            			ViewerBean viewerBean = ObjectLocator.getViewerBean();
                        serverInstance = viewerBean.getServerInstance();
                        revision = DocumentManager.getInstance().findByDDocName (null, extractActualDocName(documentId), true);
                    	
                        if ( revision != null ) 
                        	dID = revision.getDID().toString();
                        
                    	oracle.imaging.viewer.view.ImagingDocument document = ImagingDocumentProvider.getInstance().getImagingDocument(serverInstance, dID);
                    	List<Annotation> annotList = document.getAnnotations();
                    	
                    	Annotation annot = null;
                    	NoteAnnotation note = null;
                    	// ADF notes get ids 1, 2, 3 in the order notes appear, counting only
                    	// notes. For example, annotations [line, note, note] give ids 1 and 2.
                    	int index = 1;
                    	for (int i = 0; i < annotList.size(); i++)
                        {
                            annot = annotList.get(i);
                            if ((NoteAnnotation.class).isAssignableFrom(annot.getClass()))
                            {
                                note = (NoteAnnotation) annot;
                                stickyNotes.add(getNoteIdTextPageAV(note,index++));
                            }
                        }
            			
            		}catch (Exception e)
                    {
                        reportErrorInUI(e);
                    }
                }
            }            
        }
        
        return stickyNotes;
    }
    
    
    /**
     * Pairs the note's own id with its text converted to plain form by NoteAnnot.getPlainNoteText;
     * it is used for viewer core notes.
     */
    public NoteIdTextPair getNoteIdTextPage(NoteAnnot annot)
    {
        return new NoteIdTextPair(annot.getNoteId(), 
                                       NoteAnnot.getPlainNoteText(annot.getNoteText()));
    }
    
    /**
     * Works like getNoteIdTextPage, but for ADF notes, whose id comes from the caller's running
     * counter instead of from the note. The text still goes through NoteAnnot.getPlainNoteText.
     */
    public NoteIdTextPair getNoteIdTextPageAV(NoteAnnotation annot,long id)
    {
        return new NoteIdTextPair(id, 
                                       NoteAnnot.getPlainNoteText(annot.getText()));
    }
    
    
    /**
     * An absent printPages means print. Any present value other than "true" (in any letter case)
     * makes getImageURLsForPages return an empty list.
     */
    public boolean isPrintPages()
    {
        Map<String, String> params = 
            FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        if (params.containsKey("printPages"))
        {
            return Boolean.parseBoolean(params.get("printPages"));
        }
        return true;
    }
    
    /**
     * Only the presence of printRanges matters here. So printRanges with an empty value still
     * selects range mode, where the resulting empty set means all pages.
     */
    public boolean isPrintRanges() {
    	Map<String, String> params = 
            FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
    	if (params.containsKey("printRanges")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Parses the comma-separated printRanges value into page numbers. Spaces are removed first,
     * entries that don't parse are skipped, and only the end of a range is capped at lastPage.
     * Trace for "1-3, 5, 8-" with lastPage 10: it gives 1, 2, 3, then 5, then 8 through 10.
     */
    public Set<Integer> getPageNumbersFromRanges(int lastPage) {
    	Map<String, String> params = FacesContext.getCurrentInstance()
    			.getExternalContext().getRequestParameterMap();
    	String printPages = params.get("printRanges");
    	Set<Integer> pagesToPrint = new HashSet<Integer>();
    	if (printPages == null || (printPages.trim().length() == 0)) {
    		return pagesToPrint;
    	}
    	printPages = printPages.replace(" ", "");
    	String[] ranges = printPages.split(",");
    	for (String range : ranges) {
    		boolean containsHyphen = range.contains("-");
    		if (containsHyphen) {
    			// String.split drops trailing empty strings, so "8-" gives one element; reading
    			// pages[1] then throws, leaving endPage at lastPage. "-4" gives an empty first
    			// element that fails to parse, leaving startPage at 1, so it means pages 1 to 4.
    			String[] pages = range.split("-");
    			int startPage = 1;
    			int endPage = lastPage;
    			try {
    				startPage = Integer.parseInt(pages[0]);
    			} catch (Exception e) {
    				// Intentionally left blank
    			}
    			try {
    				endPage = Integer.parseInt(pages[1]);
    				if (endPage > lastPage) {
    					endPage = lastPage;
    				}
    			} catch (Exception e) {
    				// Intentionally left blank
    			}
    			// A reversed range such as "5-3" adds nothing. A start below 1 adds numbers that
    			// the caller later ignores.
    			for (int i = startPage; i <= endPage; i++) {
    				pagesToPrint.add(i);
    			}
    		} else {
    			int singlePage = 0;
    			try {
    				singlePage = Integer.parseInt(range);
    				// Single pages are not capped at lastPage; getImageURLsForPages keeps only
    				// numbers from 1 to pageCount.
    				pagesToPrint.add(singlePage);
    			} catch (Exception e) {
    				// Intentionally left blank.
    			}
    		}
    	}
    	return pagesToPrint;
    }
    
    /**
     * Follows the same rule as isPrintPages: an absent key means true, and when the key is present
     * only "true" (in any letter case) keeps the notes.
     */
    public boolean isPrintStickyNotes()
    {
        Map<String, String> params = 
            FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        if (params.containsKey("printStickyNotes"))
        {
            return Boolean.parseBoolean(params.get("printStickyNotes"));
        }
        return true;
    }    
    
    /**
     * An inner, non-static holder of a note id and its plain text, read through its getters.
     * Instances are built only by getNoteIdTextPage and getNoteIdTextPageAV.
     */
    public class NoteIdTextPair
    {
    	long id;
    	String text;

    	public NoteIdTextPair(long id, String text)
    	{
    		this.id = id;
    		this.text = text;
    	}

    	public long getId()
    	{ 
    		return id;
    	}
    	
    	public String getText()
    	{ 
    		return text;
    	}
    }
}
