/*
 * Loads each source left by earlier links into the image manager, or the burn-results file when
 * there are none. It then rotates, crops, adjusts the scale to the fit mode and scales the image.
 * Finally it saves a subset of pages, a copy of the whole file or a single page, and wraps each
 * output in an AutoDeleteFileDataSource. The outputs replace the payload's result sources, the
 * MIME type is set from the format written, and the payload moves on. A single lazily created
 * image manager is reused: fromFile must come before any size, rotate or save call, and dispose
 * ends each pass. The payload's rotation, scale factor and burn results are changed along the way.
 */
package oracle.imaging.render;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.common.AutoDeleteFileDataSource;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.session.SessionContext;

/**
 * This link is in the RenderTask chain of responsibility. It is responsible
 * for invoking the underlying OrdImage object to rotate, crop, scale and
 * convert the source pages to the requested output format.
 */
public class RenderTranslateLink extends AbstractChain {
    /**
     * instance of logger to handle method logging
     */
    private IpmLogger localLogger;

    /**
     * image manager used to perform scaling, rotating, cropping and
     * format conversion.
     */
    private OrdImageImpl imgMgr;

    /**
     * DMS probe to monitor the application
     */
    static DMSContainer monitor = new DMSContainer("/imaging-server",
                                                   "Perform Translation",
                                                   "IPM Rendering");
    /**
     * Started for the whole of processAndPassItOn, so the time also includes every later link
     * called from inside the try.
     */
    static PhaseEvent sensor =
        monitor.createPhaseEvent("Operations", "Time to process document translation request");


    /**
     * Prefix for the temporary copy made when all pages are requested.
     */
    private static final String TEMP_FILE_PREFIX = "IPM";

    /**
     * Construct the RenderTranslateLink and initialize the IpmLogger.
     * The image manager is created on first use.
     *
     * @param localLog reference to the logger assigned to the task
     */
    public RenderTranslateLink(final IpmLogger localLog) {
        // The image manager stays null until the first translate request creates it.
        this.localLogger = localLog;
    }
    /**
     * Construct the RenderTranslateLink and initialize the IpmLogger and
     * image manager. This constructor is useful for unit testing when a
     * mock image manager is provided.
     *
     * @param localLog reference to the logger assigned to the task
     * @param imgMgr reference to the image manager used to transform documents
     */
    public RenderTranslateLink(final IpmLogger localLog,
                               final OrdImageImpl imgMgr) {
        // The supplied manager is used as is; the lazy creation below is then skipped.
        this.imgMgr = imgMgr;
        this.localLogger = localLog;
    }

    /**
     * Implement the RenderChain ROR pattern to enable steps to process
     * the RenderPayload and pass it on to the next step in the chain.
     * <p>
     * This step uses the image manager to perform each of the 
     * requested translations on the files produced by the
     * previous link in the chain. The results from this operation will
     * be set as the result sources in the RenderPayload.
     * </p>
     *
     * @param payload encapsulates all the data and methods necessary to
     *                perform rendering services.
     * @throws ImagingException
     */
    public RenderPayload processAndPassItOn(RenderPayload payload) throws ImagingException {
        String methodName = "RenderTranslationLink.processAndPassItOn";
        TimingLogPoint lp =
            this.localLogger.logEnteringMethod(methodName, getClass());
            
        try {

            // The finally block stops the phase event after logging the exit, so it is stopped
            // even when translation throws.
            lp.setPhaseEvent(sensor);
            lp.startPhaseEvent();

            if (payload.isDoTranslate()) {
                String requestedPagesOutput = null;
                // Created once and kept in the field, so later calls on this link reuse the same
                // manager.
                if (null == imgMgr) {
                    this.imgMgr = new OrdImageImpl();
                }
                RenderOptions.OutputFormat outputFormat =
                    payload.getRequestedFormat();

                RenderOptions.RotationStop rotation =
                    payload.getRequestedRotation();
                final RenderOptions.RotationStop requestedRotation = rotation;

                List<DataSource> outputsToReturn = new ArrayList<DataSource>();

                DataSource[] sourcesToTranslate = payload.getResultSources();

                int max = 0;
                FileDataSource burnResultsSource = null;

                // With no result sources, the burn-results file is loaded once here and the loop
                // runs a single time; otherwise each source is loaded inside the loop.
                if (null == sourcesToTranslate) {
                    max = 1;
                    burnResultsSource = new FileDataSource(payload.getBurnResults());
                    imgMgr.fromFile(payload.getBurnResults());
                } else {
                    max = sourcesToTranslate.length;
                }

                for (int i = 0; i < max; i++) {
                    rotation = requestedRotation;

                    if (null != sourcesToTranslate) {
                        // Assumes every result source from the previous link is a FileDataSource;
                        // any other type fails this cast.
                        FileDataSource fds = (FileDataSource) sourcesToTranslate[i];
                        imgMgr.fromFile(fds.getFile().getAbsolutePath());
                    }

                    // A null or ZERO rotation skips rotating entirely.
                    if (null != rotation &&
                        RenderOptions.RotationStop.ZERO != rotation) {
                        // PAGE becomes NINETY for a landscape image (for example 1100 wide by 850
                        // high) and ZERO otherwise; the local variable is reset from the request
                        // for each source in the loop.
                        if (rotation == RenderOptions.RotationStop.PAGE) {
                            /*
                            * page rotation requested, see if the page is in landscape to translate it to a 90 degree rotation if so
                            */
                            if (imgMgr.getPixHeight() <
                                imgMgr.getPixWidth()) {
                                rotation =
                                        RenderOptions.RotationStop.NINETY;
                            } else {
                                /*
                                * otherwise leave it alone
                                */
                                rotation =
                                        RenderOptions.RotationStop.ZERO;
                            }
                            // Stored back so that AdjustScaleToFit switches on the resolved
                            // rotation instead of PAGE.
                            payload.setRequestedRotation(rotation);
                        }

                        imgMgr.rotate(rotation,
                                      true);
                    }

                    /*
                     * Crop to the bounding rectangle unless a plain scale
                     * factor was requested, then adjust the scale factor
                     * according to the fit mode.
                     */

                    if (RenderOptions.FitMode.FITSCALE != payload.getRequestedFitMode()) {
                        // Cropping to the bounding rectangle happens for every fit mode except
                        // FITSCALE.
                        imgMgr.crop(payload.getRequestedBoundingRect());
                    }
                    
                    // May overwrite the payload's requested scale factor, so it must run before
                    // the factor is read on the next line.
                    AdjustScaleToFit(payload, imgMgr);

                    int scaleFactor = payload.getRequestedScaleFactor();

                    // A factor of 100 leaves the image at its current size.
                    if (100 != scaleFactor) {
                        imgMgr.scale(scaleFactor,
                                     true);
                    }

                    int start = 0;
                    imgMgr.getPageCount(); 
                    
                    // Burn results are cleared once translation starts, leaving the result sources
                    // as the only output of this link.
                    payload.setBurnResults(null);

                    // A non-empty page list takes precedence over the single requested page.
                    if (null != payload.getRequestedPages() &&
                        0 != payload.getRequestedPages().length) {

                        requestedPagesOutput =
                                getRequestedPageSubset(payload);
                        outputFormat = RenderOptions.OutputFormat.TIFF;

                    } else {
                        int requestedPageNo =
                            payload.getRequestedPage();
                        // Page 0 returns the whole file as a fresh temp copy that keeps the
                        // source's extension (".tif" from "page.tif"); a path without a dot makes
                        // substring(-1) throw.
                        if (0 == requestedPageNo) {
                            /*
                             * Get all pages.
                             */
                            FileDataSource fds =
                                (null != sourcesToTranslate) ? (FileDataSource) sourcesToTranslate[i] : burnResultsSource;
                            requestedPagesOutput =
                                    fds.getFile().getAbsolutePath();

                            String ext =
                                requestedPagesOutput.substring(requestedPagesOutput.lastIndexOf("."));

                            File outputCopy =
                                TempFileManager.createTempFile(TEMP_FILE_PREFIX,
                                                               ext);

                            ServerUtils.pipeFiles(fds.getFile(),
                                                  outputCopy);

                            requestedPagesOutput =
                                    outputCopy.getAbsolutePath();
                            /*
                             * end get all pages
                             */
                        } else {
                            /*
                             * Get the requested single page.
                             */
                            requestedPageNo =
                                    Math.max(0,
                                             requestedPageNo - 1);

                            requestedPagesOutput =
                                    getRequestedPage(outputFormat,
                                                     requestedPageNo);
                            /*
                             * end single page
                             */
                        }
                    }

                    // Releases the loaded image so the next pass starts from a fresh fromFile.
                    imgMgr.dispose();
                    
                    outputsToReturn.add(new AutoDeleteFileDataSource(requestedPagesOutput));

                }

                // One output per translated source, in the same order as the sources.
                DataSource[] outputResults = outputsToReturn.toArray(new DataSource[outputsToReturn.size()]);

                // Formats other than TIFF, JPEG, PNG and GIF throw here, after all pages have been
                // written.
                payload.setOutputMimeType(getFormatMimeType(outputFormat));

                payload.setResultSources(outputResults);

                localLogger.finest(lp,"transformation complete");

            }

            if (hasLink()) {
                payload = link.processAndPassItOn(payload);
            }
        } catch (IOException ex) {

            // IOExceptions from copying or saving pages are reported as TCM-07016.
            throw new ImagingException(SessionContext.getUserLocale(),ex, "TCM-07016", new String[0]);
        } finally {
            // The exit is logged before the phase event stops, and both run whether or not
            // translation succeeded.
            this.localLogger.exiting(lp);
            lp.stopPhaseEvent();
        }
        return payload;
    }


    /**
     * Create a new document containing only the requested pages.
     * @param payload
     * @return the path to the newly saved document.
     * @throws ImagingException bubbles up exceptions from the image manager
     * @throws IOException when a page cannot be written
     * @throws FileNotFoundException indicates the cache is not available
     */
    private String getRequestedPageSubset(final RenderPayload payload)
        throws ImagingException, IOException, FileNotFoundException {
        // Each 1-based requested page is saved as a separate TIFF, whatever the requested output
        // format, and recombined only when there is more than one; {2, 4} calls save(TIFF, 1) and
        // save(TIFF, 3) and then recombine, while {2} returns that single file directly.
        String subsetPagesResultPath = null;

        int requestedPageCount =
            payload.getRequestedPages().length;

        String[] pagesCollection = new String[requestedPageCount];

        for (int ndx = 0; ndx < requestedPageCount; ndx++) {
            int pageNumber = payload.getRequestedPages()[ndx] - 1;
            pagesCollection[ndx] =
                    getRequestedPage(RenderOptions.OutputFormat.TIFF,
                                     pageNumber);
        }

        if (1 < requestedPageCount) {
            subsetPagesResultPath = this.imgMgr.recombine(pagesCollection);
        } else {
            subsetPagesResultPath = pagesCollection[0];
        }
        return subsetPagesResultPath;
    }

    /**
     * Save the requested page in the given output format and pass
     * back the path of the saved file.
     *
     * @param outputFormat
     * @param pageNumber
     * @return
     * @throws ImagingException bubbles up exceptions from the image manager
     * @throws IOException when the page cannot be written
     * @throws FileNotFoundException indicates the cache is not available
     */
    private String getRequestedPage(final RenderOptions.OutputFormat outputFormat,
                                    final int pageNumber) throws ImagingException, IOException, FileNotFoundException {
        // Saves the given 0-based page of the currently loaded image and returns the path of the
        // written file.
        String outputCacheFile = this.imgMgr.save(outputFormat, pageNumber);
        return outputCacheFile;
    }

    /**
     * This is a prerequisite to Scaling; adjust the scale to take
     * fit modes and rotations into account before performing the
     * crop and scale.
     * For FitBest, FitHeight, and FitWidth, the source regions will
     * be as big as the buffered image and the source scale will
     * be adjusted to accommodate the bounding rect of the display
     * region.
     *
     * @param payload
     */
    private void AdjustScaleToFit(final RenderPayload payload, final OrdImageImpl imgMgr) throws ImagingException {
        // Zero marks that no factor was computed, in which case the payload's existing scale
        // factor is kept.
        int scaleFactor = 0;
        RenderOptions.FitMode requestedFit =
            payload.getRequestedFitMode();

        if (RenderOptions.FitMode.FITSCALE != requestedFit) {

            int imgHeight =
                imgMgr.getPixHeight();
            int imgWidth =
                imgMgr.getPixWidth();

            RenderOptions.RotationStop rotationStop =
                payload.getRequestedRotation();
            
            double fitHeight = 0d;
            double fitWidth = 0d;

            // For quarter turns the bounding rectangle's width and height swap roles, and FITWIDTH
            // and FITHEIGHT swap with them, so the fit is measured against the image as it will
            // look after rotation.
            switch (null != rotationStop ? rotationStop : RenderOptions.RotationStop.ZERO) {

            case ZERO:
            case ONE_EIGHTY:

                fitHeight =
                        payload.getRequestedBoundingRect().getHeight();
                fitWidth =
                        payload.getRequestedBoundingRect().getWidth();

                break;

            case NINETY:
            case TWO_SEVENTY:

                fitHeight =
                        payload.getRequestedBoundingRect().getWidth();
                fitWidth =
                        payload.getRequestedBoundingRect().getHeight();

                if (RenderOptions.FitMode.FITWIDTH == requestedFit) {
                    requestedFit =
                            RenderOptions.FitMode.FITHEIGHT;
                } else if (RenderOptions.FitMode.FITHEIGHT == requestedFit) {
                    requestedFit =
                            RenderOptions.FitMode.FITWIDTH;
                }

                break;

            }

            // Percent of the image size that fits the box: a 2000 by 1000 image in an 800 by 600
            // box with ZERO rotation gives vert 60 and horz 40, so FITBEST picks 40; the int cast
            // truncates, so 39.9 becomes 39.
            double vertScale = ((fitHeight * 100) / imgHeight);
            double horzScale = ((fitWidth * 100) / imgWidth);
            switch (requestedFit) {
            case FITBEST:
                scaleFactor = (int) Math.min(vertScale, horzScale);
                break;

            case FITHEIGHT:
                scaleFactor = (int) vertScale;
                break;

            case FITWIDTH:
                scaleFactor = (int) horzScale;
                break;
            }
            
            imgMgr.crop(new Rectangle());
            
            // A fit smaller than 1 percent truncates to 0 (a box 15 high for an image 2000 high
            // gives 0.75), so the payload keeps its previous factor.
            if (0 != scaleFactor) {
                payload.setRequestedScaleFactor(scaleFactor);
            }
        }
    }

    /**
     * Maps the four supported output formats to their image MIME types; any other value throws
     * ImagingException.
     */
    private String getFormatMimeType(RenderOptions.OutputFormat fmt)
    throws ImagingException
    {
        switch (fmt)
        {
            case TIFF
                : return "image/tiff";
            case JPEG
                : return "image/jpeg";
            case PNG
                : return "image/png";
            case GIF
                : return "image/gif";
            default
                : throw new ImagingException(SessionContext.getUserLocale(),"This should never happen", new String[0]);
        }
    }
}
