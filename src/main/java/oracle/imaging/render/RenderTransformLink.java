/*
 * Finds the cached source file for the payload's document and checks its first bytes. It then
 * records the page count and rejects any requested page beyond that count. After that it either
 * translates the whole document through the render agent or picks the cached transformed file
 * (falling back to the source) as the burn results, and then hands the payload to the next link.
 * The constructors set the page cache, render agent and utils once, and every call to
 * processAndPassItOn shares them. The source path must be set on the payload before validation and
 * the fallback, because both read it back from there.
 */
package oracle.imaging.render;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.document.DocumentServiceUtils;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.session.SessionContext;

/**
 * This link is in the RenderTask chain of responsibility. It is responsible
 * for invoking the render agent to process the source document and for
 * selecting the file the annotations are burned onto.
 * <p>
 * Upon completion, the burn results file will be set in the RenderPayload.
 * </p>
 */
public class RenderTransformLink extends AbstractChain {
    /**
     * instance of logger to handle method logging
     */
    private IpmLogger localLogger;

    /**
     * interface to RenderPageCache
     */
    private RenderPageCache pageCache;

    /**
     * reference to document services utility class
     */
    private DocumentServiceUtils utils;

    /**
     * private render agent
     */
    private RenderAgent renderAgent;

    /**
     * DMS probe to monitor the application
     */
    static DMSContainer monitor =
        new DMSContainer("/imaging-server", "Perform Transformation",
                         "IPM Rendering");
    /**
     * Shared by every instance, and started only around the whole-document branch below, so
     * page-specific requests are not timed by it.
     */
    static PhaseEvent sensor =
        monitor.createPhaseEvent("Operations", "Time to process document transformation");


    /**
     * Construct the RenderTransformLink and initialize the IpmLogger for
     * method logging.
     *
     * @param localLog  the logger instance
     */
    public RenderTransformLink(final IpmLogger localLog) {
        this.localLogger = localLog;
    	pageCache = RenderPageCache.getInstance();
    	utils = new DocumentServiceUtils();
    	// The agent comes from a factory singleton here, while the package-private constructor
    	// below lets a caller supply both the agent and the page cache.
    	renderAgent = RenderAgentFactory.getInstance();
    }

    RenderTransformLink(RenderAgent agent, RenderPageCache pageCache) {
        this.localLogger = IpmLogger.getServiceLogger(this);
        this.renderAgent = agent;
        this.pageCache = pageCache;
    	utils = new DocumentServiceUtils();
    }

    /**
     * Implement the RenderChain ROR pattern to enable steps to process
     * the RenderPayload and pass it on to the next step in the chain.
     * <p>
     * The burn results field will be set to the transformed source or
     * the original source if no transformations were applied.
     * </p>
     * @param payload encapsulates all the data and methods necessary to
     *                perform rendering services.
     * @throws ImagingException
     */
    public RenderPayload processAndPassItOn(RenderPayload payload)
            throws ImagingException {

        String methodName = "RenderTransformLink.processAndPassItOn";
        // The outer finally closes this log point, so the exit is logged on every path, including
        // the early return in the no-annotation branch and any thrown ImagingException.
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName,getClass());

        try {

            Document doc = payload.getDocumentObject();

            payload.setSourceFile(pageCache.getDocumentCachePath(doc));

            // Runs before any page counting or translation, so a source whose header fails
            // validation stops the chain here; a null path skips the check.
            validateRenderableSource(payload.getSourceFile(), doc);

            int totalPages = pageCache.getDocumentPageCount(doc);


            payload.setDocumentPageCount(totalPages);

            /*
             * Check the requested pages to ensure no value is greater than
             * the page count of the document.
             */
            boolean requestedPageBeyondRange = false;
            // Only the upper bound is compared: with pages {2, 5} and a page count of 3, page 5
            // sets the flag and the request is rejected with TCM-07038.
            int[] pages = payload.getRequestedPages();
            if ( null != pages) {
                for (int ndx = 0; ndx < payload.getRequestedPages().length; ndx++) {
                    if (totalPages < pages[ndx]) {
                        requestedPageBeyondRange = true;
                    }
                }
            }
            /*
             * Check the single requested page when no list of pages were
             * specified.
             */
            if (requestedPageBeyondRange
                    || payload.getRequestedPage() > totalPages) {
                /*
                 * The requested page is bigger than what's in the document.
                 */
                throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-07038", new String[0]);
            } else {
                // A one-page document always gets requested page 1, so a request for page 0 (the
                // whole document) on such a document skips the whole-document branch and reuses
                // the cached transformed path instead.
                if (1 == totalPages) {
                    payload.setRequestedPage(totalPages);
                }
            }

            if (payload.isDoTransform()) {
                String xformResultsFile = null;

    	        boolean useColor = payload.isRequestPreserveColor();
                /*
                 * Only translate the whole document one time and then use the
                 * same source file for subsequent page requests. The source
                 * file exists on disk. Set it in the payload as the transformResults.
                 */

	            if ( 0 == payload.getRequestedPage()) {
                    // A requested page of 0 means the whole document; only this branch is timed by
                    // the sensor phase event.
                    try {
                    	lp.setPhaseEvent(sensor);
                    	lp.startPhaseEvent();
                    	
                        // Without annotations, the translated file becomes the only result source
                        // and the method returns at once, so burn results are not set and the
                        // following links in the chain are not called.
                        if ( payload.isDoAnnotate() == false ) {
                        	/* No annotations to apply: translate the source and
                        	 * return the result as the produced source.
                        	 */
                            xformResultsFile = renderAgent.performTranslation(payload.getSourceFile(),payload.getRequestedPages(),useColor);
                            FileDataSource dataSource = new FileDataSource(xformResultsFile);		                  	
		                    payload.setResultSources(new DataSource[]{dataSource});
        
	                        return payload;                                                	               
                        }
                        else {
                        	// With annotations, the cached transformed path (or the source file
                        	// when the cache holds none) becomes both the result source and the
                        	// burn results.
                        	xformResultsFile = pageCache.getTransformedSourcePath(doc);
                        	if ( null == xformResultsFile || xformResultsFile.length() == 0 ) {
                        	    xformResultsFile = payload.getSourceFile();
                        	}
							setXformResultsToOutputResults(payload, xformResultsFile);
                        }

                    } catch (RenderingException re) {
                        // Rendering failures are rewrapped with the user's locale so callers see
                        // only ImagingException.
                        throw new ImagingException(
                                SessionContext.getUserLocale(),re);
                    }finally {
                    	// Runs even after the early return above, so the phase event is always
                    	// stopped once it has started.
                    	lp.stopPhaseEvent();                    	
                    }
                } else {
                    // Page-specific requests never call the render agent; they rely on whatever
                    // transformed file the cache already holds for the document.
                    xformResultsFile = pageCache.getTransformedSourcePath(doc);
                }


                /*
                 * Fall back to the source file when no transformed source
                 * is available in the cache.
                 */
                if ( null == xformResultsFile || xformResultsFile.length() == 0 ) {
                    // A null or empty cache path means the untransformed source is used for
                    // burning.
                    xformResultsFile = payload.getSourceFile();
                }
                payload.setBurnResults(xformResultsFile);
            } else {
                /*
                 * Skip transforming and burn the annotations onto the source
                 * file instead.
                 */
                payload.setBurnResults(payload.getSourceFile());
            }

            // The next link receives the payload only after the burn results have been set on
            // every non-returning path.
            if (hasLink()) {
                payload = link.processAndPassItOn(payload);
            }
            return payload;
        } finally {
            localLogger.exiting(lp);
        }
    }
    
	/**
	 * Keeps the result sources and the burn results pointing at the same file.
	 */
	private void setXformResultsToOutputResults(RenderPayload payload,
        final String xformResultsFile) {

        String methodName = "RenderTransformLink.isSourceAnImage";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName,getClass());

        try {
            payload.setResultSources(new DataSource[] { new FileDataSource(xformResultsFile) });
            payload.setBurnResults(xformResultsFile);
        } finally {
            localLogger.exiting(lp);
        }
	}

    /**
     * Reads at most HEADER_READ_LIMIT bytes with a single read call and passes them to
     * validateRenderSafeHeader; a 10-byte file, for example, yields a 10-byte header array.
     */
    private void validateRenderableSource(final String filePath, final Document documentObject)
        throws ImagingException {
        if ( filePath == null ) { return; }
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(filePath));
            is.mark(HEADER_READ_LIMIT);

            byte[] header = new byte[HEADER_READ_LIMIT];
            int len = is.read(header);

            // A read of -1 means the file has no bytes at all, which is reported as TCM-07028.
            if ( len < 0 ) {
                throw new ImagingException(SessionContext.getUserLocale(),"TCM-07028",
                        new String[]{"retrievePage", "empty render source"});
            }
            else if ( len < header.length ) {
                // Trims the buffer so the validator never sees trailing zero bytes that were not
                // read from the file.
                byte[] smallerHeader = new byte[len];
                System.arraycopy(header, 0, smallerHeader, 0, len);
                header = smallerHeader;
            }
            is.reset();
            utils.validateRenderSafeHeader(documentObject, header);
        }
        catch (IOException ex) {
            // A missing or unreadable file surfaces as TCM-07016 rather than as an IOException.
            throw new ImagingException(SessionContext.getUserLocale(),ex, "TCM-07016", new String[0]);
        }
        finally {
            // Close failures are swallowed so they cannot replace the validation outcome or the
            // exception already being thrown.
            if ( is != null ) { try { is.close(); } catch (Exception ex) { /* ignore */ } }
        }

    }
        
    /**
     * Number of leading bytes read for the header check.
     */
    private static final int HEADER_READ_LIMIT = 32;
}
