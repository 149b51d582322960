/*
 * Backing bean for a document viewer page: it keeps the current ImagingDocument and forwards zoom,
 * rotate and page events from client script to that document. After each change it works out a new
 * scroll center and either runs a client script or queues partial refreshes of the bound
 * components. The page list and end page come straight from the document in the default mode. When
 * a viewer cache path is configured, they are instead built up step by step from ViewerCache
 * through a poll. setCurrentImagingDocument must run first, since it resets the per-document state
 * (selectPages, endPage, documentStatus, documentVersionNumber) that the handlers and pollers
 * share.
 */
package oracle.imaging.ui.backing.viewer;

import java.awt.ComponentOrientation;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.view.rich.component.rich.RichPoll;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.layout.RichPanelStretchLayout;
import oracle.adf.view.rich.component.rich.nav.RichCommandMenuItem;
import oracle.adf.view.rich.component.rich.nav.RichCommandToolbarButton;
import oracle.adf.view.rich.component.rich.nav.RichGoLink;
import oracle.adf.view.rich.component.rich.output.RichImage;
import oracle.adf.view.rich.component.rich.output.RichOutputLabel;
import oracle.adf.view.rich.component.rich.output.RichOutputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.common.StringHelper;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.manager.ViewerCache;

import org.apache.myfaces.trinidad.component.UIXSwitcher;
import org.apache.myfaces.trinidad.event.PollEvent;

/**
 * Fields persist across requests, so page-count progress carries from one poll to the next. Most
 * handlers dereference the current document directly, so they assume setCurrentImagingDocument has
 * already supplied a non-null one.
 */
public class ImageWrapper extends ImagingADFBean {
    /**
     * getCacheType returns VIEWER_CACHE when cachingEnabled is set and RENDER_PIPELINE otherwise.
     */
    public static final String VIEWER_CACHE = "ViewerCache";
    public static final String RENDER_PIPELINE = "RenderPipeLine";
    /**
     * The same instance is handed to the document by autoSetZoomLevel and later resized in place
     * by getFitRectangle. Replacing it with a new object would break that sharing.
     */
    private Rectangle rectImage = new Rectangle(0, 0, 1, 1);
    /**
     * Both flags stay null until the first non-null document is set. After that they record the
     * previous wrapper type, so the next document change can tell whether the view kind switched.
     */
    private Boolean isWrapperImage;
    private Boolean isWrapperApplet;
    private ImagingDocument currentImagingDocument;
    private List<SelectItem> selectPages;
    /**
     * Set once a refresh of image1 has been queued or an image URL has been handed out.
     * handleDocumentLoad uses it so that it refreshes on the first load only, unless the event
     * type or a changed fit rectangle calls for another refresh.
     */
    private boolean signaledImage = false;
    /**
     * Written only by setCurrentPage; a null page leaves the previous value in place.
     */
    private int selectedPage = -1;
    /**
     * Compared against the stored wrapper flags in setCurrentImagingDocument to pick which
     * component gets refreshed.
     */
    private ImagingDocument.WrapperType wrapperType;
    /**
     * Partial refresh target used when the view must change between wrapper kinds.
     */
    private UIXSwitcher switcherWrapper;
    // for retrieving last-used link id:
    static final String IMAGEWRAPPER_MOST_RECENT_GOLINK_ID = "IMAGEWRAPPER_MOST_RECENT_GOLINK_ID";
    private RichGoLink goLinkApplet;
    private RichGoLink goLinkNative;
    private RichPanelStretchLayout panelStretchLayoutImage;
    private RichCommandToolbarButton menuItemZoomIn;
    private RichCommandToolbarButton menuItemZoomOut;
    private RichCommandToolbarButton menuItemZoomBestFit;
    private RichCommandToolbarButton menuItemZoomFitHeight;
    private RichCommandToolbarButton menuItemZoomFitWidth;
    private RichCommandToolbarButton menuItemZoomToSelect;
    private RichCommandToolbarButton menuItemRotateCounterClockwise;
    private RichCommandToolbarButton menuItemRotateClockwise;
    private RichCommandToolbarButton menuItemPageFirst;
    private RichCommandToolbarButton menuItemPagePrevious;
    private RichCommandToolbarButton menuItemPageNext;
    private RichCommandToolbarButton menuItemPageLast;
    private RichCommandToolbarButton menuItemPageRefresh;
    private RichCommandMenuItem menuItemPrint;
    private RichCommandMenuItem menuItemPrintRange;
    private RichCommandMenuItem menuItemAppletPrint;
    private RichPanelGroupLayout panelGroupLayoutDisplay;
    private RichPoll pollRenderProgress;
    private RichOutputLabel labelPageMax;
    private RichSelectOneChoice selectOnePage;
    private RichPopup popupPagePrompt;
    private RichImage image1;
    private RichOutputText msg;
    private RichOutputText endPageTF;
    /**
     * End page used in cached mode: -1 until the first poll, then the count reported by
     * ViewerCache, with -1 from the cache turned into 1.
     */
    private int endPage = -1;
    /**
     * Looked up through JNDI on first use, then reused for the life of the bean.
     */
    private ViewerCache vwrCache;
    /**
     * Read in setCurrentImagingDocument to fetch the viewer cache path.
     */
    private transient IpmSystemConfig config = new IpmSystemConfig();
    /**
     * True while the poll listener should keep asking the cache for a larger page count.
     */
    private boolean isPageCountInProgress;
    /**
     * A non-empty cachePath switches on cachingEnabled, which picks the page-count source for
     * every page method.
     */
    private String cachePath = null;
    private boolean cachingEnabled = false;
    /**
     * -10 marks that no version has been fetched yet for the current document;
     * getDocumentVersionNumber replaces it on first use.
     */
    private long documentVersionNumber = -10L;
    /**
     * Null means not yet queried; it is refreshed only while it stays null or in one of the
     * in-progress states.
     */
    private CacheObjectStatus documentStatus = null;
    /**
     * Lazily filled from the view locale by isOrientationLeftToRight and never recomputed.
     */
    Boolean orientationLeftToRight = null;

    public ImagingDocument getCurrentImagingDocument() {
        return currentImagingDocument;
    }

    /**
     * Switches the viewer to a new document, or re-initializes the current one when isUpdated is
     * true. It resets paging and cache state and queues refreshes that match the wrapper kind.
     */
    public void setCurrentImagingDocument(ImagingDocument curr, boolean isUpdated) throws NamingException, RenderingException, ImagingException, InterruptedException {
        // Re-initializes when forced, when a different object is passed, or when the stored
        // isWrapperImage no longer matches whether the wrapper type is non-applet. For example, a
        // stored true with type Applet gives true != false and so re-initializes.
        if (isUpdated || ((currentImagingDocument != curr) || ((null != curr) && (null != isWrapperImage) && (isWrapperImage != (ImagingDocument.WrapperType.Applet != getWrapperType()))))) {
            currentImagingDocument = curr;
            // Dropping the page list makes the next getSelectPagesList rebuild it, from the
            // document or by polling the cache.
            selectPages = null;
            signaledImage = false;
            resetPageCount();
            // The cache path is read again for every document, so cachingEnabled follows the
            // current configuration.
            cachePath = config.getViewerCachePath();
            cachingEnabled = StringHelper.hasContent(cachePath);
            // Restores the sentinels, so the version and status are fetched again for the new
            // document.
            documentVersionNumber = -10;
            documentStatus = null;
            if (null != currentImagingDocument) {
                // Every document shown here is rendered as JPEG, and its initial zoom is fitted to
                // rectImage.
                currentImagingDocument.setFormat("JPEG");
                currentImagingDocument.autoSetZoomLevel(rectImage);
                currentImagingDocument.setWasLoaded(false);
                // On the first document the flags are still null, so no partial targets are
                // queued.
                if (null != isWrapperImage) {
                    if (null != switcherWrapper) {
                        AdfFacesContext adfCtxt = AdfFacesContext.getCurrentInstance();
                        // Each branch picks the smallest component to refresh. When the view kind
                        // stayed the same, only the matching component is refreshed; otherwise the
                        // whole switcher is.
                        switch (getWrapperType()) {
                        case Native:
                            adfCtxt.addPartialTarget(switcherWrapper);
                            break;
                        case Applet:
                            // If the previous view was an applet view, refreshing the go link is
                            // enough. Coming from the image view, the switcher must swap its
                            // facet.
                            if (isWrapperApplet)
                                adfCtxt.addPartialTarget(goLinkApplet);
                            else
                                adfCtxt.addPartialTarget(switcherWrapper);
                            break;
                        case Image:
                            if (isWrapperImage) {
                                adfCtxt.addPartialTarget(panelStretchLayoutImage);
                                // Sets the page chooser's submitted value to one less than the
                                // current page. For example, page 3 gives 2.
                                selectOnePage.setSubmittedValue(getCurrentPage() - 1);// Reinitialize the select item page
                                updateNavigationButtons();
                            } else
                                adfCtxt.addPartialTarget(switcherWrapper);
                            break;
                        }
                    }
                }
                // Image gives isWrapperImage true and isWrapperApplet false, Applet gives false
                // and true, and Native gives false for both. These values become the previous
                // state for the next call.
                isWrapperImage = (ImagingDocument.WrapperType.Applet != getWrapperType()) && (ImagingDocument.WrapperType.Native != getWrapperType());
                isWrapperApplet = (ImagingDocument.WrapperType.Image != getWrapperType()) && (ImagingDocument.WrapperType.Native != getWrapperType());
            }
        }
    }

    public RichCommandMenuItem getMenuItemPrintRange() {
        return menuItemPrintRange;
    }

    public void setMenuItemPrintRange(RichCommandMenuItem menuItemPrintRange) {
        this.menuItemPrintRange = menuItemPrintRange;
    }

    public void setWrapperType(ImagingDocument.WrapperType newwrapperType) {
        wrapperType = newwrapperType;
    }

    public ImagingDocument.WrapperType getWrapperType() {
        return wrapperType;
    }

    /**
     * All four keys must be present as Double values, or the unboxing throws; each value is
     * rounded to the nearest pixel. For example, 12.6 becomes 13.
     */
    private Rectangle getSelectionRectangle(ClientEvent clientEvent) {
        Map params = clientEvent.getParameters();
        int selectLeft = (int)Math.round(((Double)(params.get("selectLeft"))).doubleValue());
        int selectTop = (int)Math.round(((Double)(params.get("selectTop"))).doubleValue());
        int selectWidth = (int)Math.round(((Double)(params.get("selectWidth"))).doubleValue());
        int selectHeight = (int)Math.round(((Double)(params.get("selectHeight"))).doubleValue());
        return new Rectangle(selectLeft, selectTop, selectWidth, selectHeight);
    }

    /**
     * Reads the client's visible area, with left and top defaulting to 0 and width and height
     * defaulting to 1. The returned rectangle is a new object, while the size is also copied into
     * rectImage.
     */
    private Rectangle getFitRectangle(ClientEvent clientEvent) {
        Map params = clientEvent.getParameters();
        int fitLeft = getIntParam(params, "fitLeft", 0);
        int fitTop = getIntParam(params, "fitTop", 0);
        int fitWidth = getIntParam(params, "fitWidth", 1);
        int fitHeight = getIntParam(params, "fitHeight", 1);
        // Keeps both dimensions at least 1, so zoom calculations never get a zero or negative
        // size. For example, a fitWidth of 0 becomes 1.
        if (1 > fitWidth)
            fitWidth = 1;
        if (1 > fitHeight)
            fitHeight = 1;
        // rectImage was handed to the document in autoSetZoomLevel; keep it in step with the client size.
        rectImage.setBounds(0, 0, fitWidth, fitHeight);
        return new Rectangle(fitLeft, fitTop, fitWidth, fitHeight);
    }

    /**
     * A missing key returns defaultVal. A present value must be a Double, or the cast throws
     * ClassCastException, and it is rounded with Math.round.
     */
    private Integer getIntParam(Map params, String key, Integer defaultVal) {
        Object o = params.get(key);
        if (null != o)
            defaultVal = (int)Math.round(((Double)o).doubleValue());
        return defaultVal;
    }

    /**
     * Zooms so that the selected rectangle fills the fit rectangle, then scrolls to the
     * selection's center. An ImagingException from the document goes to reportErrorInUI.
     */
    public void handleZoomSelect(ClientEvent clientEvent) {
        try {
            Rectangle rectSel = getSelectionRectangle(clientEvent);
            Rectangle rectFit = getFitRectangle(clientEvent);
            ImagingDocument imagingDocument = getCurrentImagingDocument();
            double oldZoom = imagingDocument.getZoomLevel();
            imagingDocument.zoomToFitRectangle(rectSel, rectFit);
            double newZoom = imagingDocument.getZoomLevel();
            // The zoom buttons' enabled states can only change when the zoom level changed, so
            // they are refreshed just then.
            if (oldZoom != newZoom)
                updateZoomButtons();
            recenterZoomedImage(oldZoom, newZoom, rectSel);
        } catch (ImagingException ex) {
            reportErrorInUI(ex);
        }
    }

    /**
     * Scales the selection center by newZoom / oldZoom. For example, a selection at (100,50) sized
     * 200x100, zoomed from 1.0 to 2.0, has center (200,100) and gives (400,200).
     */
    private void recenterZoomedImage(double oldZoom, double newZoom, Rectangle rectSel) {
        int xc = (int)Math.round((rectSel.getX() + (rectSel.getWidth() / 2.0)) * newZoom / oldZoom);
        int yc = (int)Math.round((rectSel.getY() + (rectSel.getHeight() / 2.0)) * newZoom / oldZoom);
        // An unchanged zoom means the image does not need re-rendering, so the client can scroll
        // at once. Otherwise image1 is re-rendered with the new center.
        setScrollCenter(xc, yc, oldZoom == newZoom);
    }

    /**
     * Maps the center of the fit rectangle onto the rotated image, using the viewer image size
     * passed from the client.
     */
    private void recenterRotatedImage(int oldRotDeg, int newRotDeg, int viewerImgWidth, int viewerImgHeight, Rectangle rectSel) {
        int xc = (int)Math.round(rectSel.getX() + (rectSel.getWidth() / 2.0));
        int yc = (int)Math.round(rectSel.getY() + (rectSel.getHeight() / 2.0));
        int rDelta;
        // Normalizes the difference into 0..359. For example, old 90 and new 180 gives
        // (90-180)%360 = -90, which becomes 270. Any delta other than 90, 180 or 270, such as 0,
        // leaves the center unchanged.
        for (rDelta = (oldRotDeg - newRotDeg) % 360; 0 > rDelta;) {
            rDelta += 360;
        }
        switch (rDelta) {
        // Swaps the axes. For example, center (300,200) with viewerImgWidth 1000 becomes xc=200,
        // yc=700.
        case 90: {
            int temp = yc;
            yc = viewerImgWidth - xc;
            xc = temp;
            break;
        }
        // Reflects through both axes. For example, (300,200) in a 1000x800 image becomes
        // (700,600).
        case 180: {
            yc = viewerImgHeight - yc;
            xc = viewerImgWidth - xc;
            break;
        }
        // For example, center (300,200) with viewerImgHeight 800 becomes xc=600, yc=300.
        case 270: {
            int temp = yc;
            yc = xc;
            xc = viewerImgHeight - temp;
            break;
        }
        }
        // Scrolls immediately only when the rotation did not change, the same rule setScrollCenter
        // uses for zoom.
        setScrollCenter(xc, yc, oldRotDeg == newRotDeg);
    }

    /**
     * Always stores the center on the document, so a later render can use it. With immed set, the
     * client scrolls via recenterImg. Otherwise image1 is queued for a partial refresh. Nothing
     * happens when there is no current document.
     */
    public void setScrollCenter(int xc, int yc, boolean immed) {
        ImagingDocument curr = getCurrentImagingDocument();
        if (null != curr) {
            curr.setCenter(xc, yc);
            if (immed) {
                String script = "recenterImg(" + xc + "," + yc + ")";
                executeClientScript(script);
            } else
                AdfFacesContext.getCurrentInstance().addPartialTarget(image1);
        }
    }

    /**
     * Zoom in and zoom out keep the center of the visible area. The fit rectangle plays the role
     * of the selection in recenterZoomedImage.
     */
    public void handleZoomIn(ClientEvent clientEvent) {
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        Rectangle rectFit = getFitRectangle(clientEvent);
        double oldZoom = imagingDocument.getZoomLevel();
        imagingDocument.zoomIn();
        double newZoom = imagingDocument.getZoomLevel();
        recenterZoomedImage(oldZoom, newZoom, rectFit);
    }

    public void handleZoomOut(ClientEvent clientEvent) {
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        Rectangle rectFit = getFitRectangle(clientEvent);
        double oldZoom = imagingDocument.getZoomLevel();
        imagingDocument.zoomOut();
        double newZoom = imagingDocument.getZoomLevel();
        recenterZoomedImage(oldZoom, newZoom, rectFit);
    }

    /**
     * Restores the document's default view and recenters in the same way as the zoom buttons.
     */
    public void handleRestoreDefault(ClientEvent clientEvent) {
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        Rectangle rectFit = getFitRectangle(clientEvent);
        double oldZoom = imagingDocument.getZoomLevel();
        imagingDocument.restoreDefault();
        double newZoom = imagingDocument.getZoomLevel();
        recenterZoomedImage(oldZoom, newZoom, rectFit);
    }

    /**
     * imgWidth and imgHeight default to 0 when the client omits them. They are passed with the fit
     * rectangle to autoUpdateScale after the zoom is set.
     */
    public void handleZoomFitWidth(ClientEvent clientEvent) {
        try {
            ImagingDocument imagingDocument = getCurrentImagingDocument();
            Rectangle rectFit = getFitRectangle(clientEvent);
            int viewerImgWidth = getIntParam(clientEvent.getParameters(), "imgWidth", 0);
            int viewerImgHeight = getIntParam(clientEvent.getParameters(), "imgHeight", 0);
            double oldZoom = imagingDocument.getZoomLevel();
            imagingDocument.zoomToFitWidth(rectFit);
            // Runs after the zoom change, so the scale is updated for the new zoom level.
            imagingDocument.autoUpdateScale(rectFit, viewerImgWidth, viewerImgHeight);
            double newZoom = imagingDocument.getZoomLevel();
            recenterZoomedImage(oldZoom, newZoom, rectFit);
        } catch (ImagingException ex) {
            reportErrorInUI(ex);
        }
    }

    public void handleZoomFitHeight(ClientEvent clientEvent) {
        try {
            ImagingDocument imagingDocument = getCurrentImagingDocument();
            Rectangle rectFit = getFitRectangle(clientEvent);
            int viewerImgWidth = getIntParam(clientEvent.getParameters(), "imgWidth", 0);
            int viewerImgHeight = getIntParam(clientEvent.getParameters(), "imgHeight", 0);
            double oldZoom = imagingDocument.getZoomLevel();
            imagingDocument.zoomToFitHeight(rectFit);
            imagingDocument.autoUpdateScale(rectFit, viewerImgWidth, viewerImgHeight);
            double newZoom = imagingDocument.getZoomLevel();
            recenterZoomedImage(oldZoom, newZoom, rectFit);
        } catch (ImagingException ex) {
            reportErrorInUI(ex);
        }
    }

    /**
     * Unlike the other zoom handlers, best fit does not recenter the scroll position.
     */
    public void handleZoomFit(ClientEvent clientEvent) {
        try {
            ImagingDocument imagingDocument = getCurrentImagingDocument();
            Rectangle rectFit = getFitRectangle(clientEvent);
            int viewerImgWidth = getIntParam(clientEvent.getParameters(), "imgWidth", 0);
            int viewerImgHeight = getIntParam(clientEvent.getParameters(), "imgHeight", 0);
            imagingDocument.zoomToBestFit(getFitRectangle(clientEvent));
            imagingDocument.autoUpdateScale(rectFit, viewerImgWidth, viewerImgHeight);
        } catch (ImagingException ex) {
            reportErrorInUI(ex);
        }
    }

    /**
     * The page chooser's value is read as an Integer page number. A value of 0 opens the page
     * prompt instead of navigating.
     */
    public void handlePageJump(ValueChangeEvent valueChangeEvent) {
        updatePageNumber((Integer)selectOnePage.getValue());
    }

    /**
     * pageNumber must be sent as a Double; it is rounded and then passed to updatePageNumber.
     */
    public void handleJumpToPage(ClientEvent clientEvent) {
        int pageNumber = (int)Math.round(((Double)(clientEvent.getParameters().get("pageNumber"))).doubleValue());
        setCurrentPageNumber(pageNumber);
    }

    public int getCurrentPageNumber() {
        return (getCurrentImagingDocument()).getCurrentPage();
    }

    public void setCurrentPageNumber(int pageNumber) {
        updatePageNumber(pageNumber);
    }

    /**
     * A missing pageNumber defaults to page 1. Any failure, including a missing document, goes to
     * reportErrorInUI.
     */
    public void handleAppletPageUpdate(ClientEvent clientEvent) {
        try {
            Map params = clientEvent.getParameters();
            int pageNumber = getIntParam(params, "pageNumber", 1);
            updatePageNumber(pageNumber);
        } catch (Exception ex) {
            reportErrorInUI(ex);
        }
    }

    /**
     * The applet reports its own end page, which is pushed to the document while the print items
     * are refreshed.
     */
    public void handleAppletEndPageUpdate(ClientEvent clientEvent) {
        try {
            Map params = clientEvent.getParameters();
            int pageNumber = getIntParam(params, "endPageNumber", 1);
            setEndPage(pageNumber);
            // In cached mode this also refreshes documentStatus, which isNotReadyForPrinting
            // reads.
            if (cachingEnabled) {
                getDocumentStatus();
            }
        } catch (Exception ex) {
            reportErrorInUI(ex);
        }
    }

    /**
     * Page 0 never reaches the document. Any other number is passed to jumpToPage, and the image
     * and navigation buttons are refreshed only when that call returns true and image1 is bound.
     */
    private void updatePageNumber(int pageNumber) {
        if (0 == pageNumber) {
            FacesContext ctxt = FacesContext.getCurrentInstance();
            showClientSidePopup(popupPagePrompt.getClientId(ctxt));
        } else if (getCurrentImagingDocument().jumpToPage(pageNumber) && (null != image1)) {
            AdfFacesContext.getCurrentInstance().addPartialTarget(image1);
            updateNavigationButtons();
        }
    }

    /**
     * Returns the page choices, building them lazily; null and empty lists are both treated as not
     * yet built. The document-driven mode builds the full list at once. Cached mode starts an
     * empty list and lets the poll listener fill it in as pages become known.
     */
    public List<SelectItem> getSelectPagesList() throws NamingException, RenderingException, ImagingException, InterruptedException {
        if (cachingEnabled) {
            // In cached mode, a rebuild clears the end page label and starts a page count. The
            // poll listener is then invoked directly with a null event, so the first count does
            // not wait for the poll interval.
            if ((null == selectPages) || selectPages.size() == 0) {
                selectPages = new ArrayList<SelectItem>();
                if (endPageTF != null) {
                    endPageTF.setValue("");
                    AdfFacesContext.getCurrentInstance().addPartialTarget(endPageTF);
                }
                if (pollRenderProgress != null) {
                    setPageCountInProgress(true);
                    updateNavigationButtons();
                    pageNumberPollListener(null);
                }
            }
        } else {
            // No cache case.
            if (((null == selectPages) || selectPages.size() == 0) && (null != currentImagingDocument)) {
                selectPages = new ArrayList<SelectItem>();
                int endPage = currentImagingDocument.getEndPage();
                // -1 means the end page is not known yet, so only page 1 is offered.
                // handleImageLoad later clears the list so it can be rebuilt.
                if (endPage != -1) {
                    for (int i = 1; i <= endPage; i++) {
                        selectPages.add(new SelectItem(Integer.valueOf(i)));
                    }
                } else {
                    selectPages.add(new SelectItem(Integer.valueOf(1)));
                }
                // Update the output text when getting end page from state data.
                if (endPageTF != null) {
                    AdfFacesContext.getCurrentInstance().addPartialTarget(endPageTF);
                }
            }
        }
        return selectPages;
    }

    /**
     * Calls getSelectPagesList first, so the page list exists whenever the current page is
     * rendered. Returns -1 when there is no document.
     */
    public Integer getCurrentPage() throws NamingException, RenderingException, ImagingException, InterruptedException {
        // Load the select pages list
        getSelectPagesList();
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc)
            return doc.getCurrentPage();
        return -1;
    }

    /**
     * Cached mode returns the polled field, which stays -1 until the first poll. Otherwise the
     * document's value is returned, or -1 without a document.
     */
    public Integer getEndPage() throws ImagingException {
        if (cachingEnabled) {
            return endPage;
        }
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc)
            return doc.getEndPage();
        return -1;
    }

    /**
     * The JNDI lookup runs only while the field is null; a lookup failure surfaces as
     * NamingException to the caller.
     */
    private ViewerCache getViewerCache() throws NamingException {
        if (vwrCache == null) {
            InitialContext ic = new InitialContext();
            vwrCache = (ViewerCache)ic.lookup("ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache");
        }
        return vwrCache;
    }

    /**
     * Cached mode stays not ready until the cache reports IN_CACHE. Otherwise it stays not ready
     * while the end page is unknown (-1).
     */
    public boolean isNotReadyForPrinting() throws ImagingException, RenderingException, NamingException {
        if (cachingEnabled) {
            return documentStatus != CacheObjectStatus.IN_CACHE;
        }
        return (getEndPage() == -1);
    }

    /**
     * Stores the page chosen by the component without navigating; a null page is ignored.
     */
    public void setCurrentPage(Integer page) {
        if (page == null) {
            return;
        }
        selectedPage = (int)page;
    }

    /**
     * Refreshes the four page buttons and the chooser, because their enabled states and values
     * depend on the current and end pages.
     */
    private void updateNavigationButtons() {
        AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
        adfContext.addPartialTarget(menuItemPageFirst);
        adfContext.addPartialTarget(menuItemPagePrevious);
        adfContext.addPartialTarget(menuItemPageNext);
        adfContext.addPartialTarget(menuItemPageLast);
        adfContext.addPartialTarget(selectOnePage);
    }

    /**
     * Queues partial refreshes of the six zoom buttons.
     */
    private void updateZoomButtons() {
        AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
        adfContext.addPartialTarget(menuItemZoomIn);
        adfContext.addPartialTarget(menuItemZoomOut);
        adfContext.addPartialTarget(menuItemZoomBestFit);
        adfContext.addPartialTarget(menuItemZoomFitHeight);
        adfContext.addPartialTarget(menuItemZoomFitWidth);
        adfContext.addPartialTarget(menuItemZoomToSelect);
    }

    /**
     * Called when the client has loaded the viewer. It records the client's fit rectangle on the
     * document, marks the document loaded, and re-renders image1 only when needed. Errors go to
     * reportErrorInUI.
     */
    public void handleDocumentLoad(ClientEvent clientEvent) {
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc) {
            try {
                Rectangle rectOld = doc.getFitRectangle();
                Rectangle rectNew = getFitRectangle(clientEvent);
                doc.setFitRectangle(rectNew);
                doc.setWasLoaded(true);
                // Refreshes on the first signal, on a loadViewerDocument event, or when fit mode
                // is on and the visible size changed. For example, 800x600 becoming 1024x600 in
                // fit mode triggers a refresh.
                if (!signaledImage || "loadViewerDocument".equals(clientEvent.getType()) || (null != rectNew && !rectNew.equals(rectOld) && doc.isFitMode())) {
                    AdfFacesContext.getCurrentInstance().addPartialTarget(image1);
                    signaledImage = true;
                }
            } catch (Exception ex) {
                reportErrorInUI(ex);
            }
        }
    }

    /**
     * Runs after an image arrives on the client, then refreshes the controls whose state depends
     * on what rendering has learned.
     */
    public void handleImageLoad(ClientEvent clientEvent) {
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc) {
            try {
                // Passes false to updateCachedRenderingSettings before the controls are refreshed.
                doc.updateCachedRenderingSettings(false);
                if (!cachingEnabled) {
                    selectPages = null; //Reset so the select items will be re-calculated.
                }
                updateNavigationButtons();
                if (menuItemPrint != null) {
                    AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemPrint);
                }
                if (menuItemPrintRange != null) {
                    AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemPrintRange);
                }
                if (menuItemAppletPrint != null) {
                    AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemAppletPrint);
                }
                // document errors..
                if (null != doc.getExceptionMessage() && 0 < doc.getExceptionMessage().length()) {
                    AdfFacesContext.getCurrentInstance().addPartialTarget(panelStretchLayoutImage);
                }
            } catch (Exception ex) {
                reportErrorInUI(ex);
            }
        }
    }

    /**
     * Returns a progress animation as the image source, while the real URL is handed to client
     * script. The script receives the request context path joined with the document URL. For
     * example, "/app" plus "/img/x" becomes "/app/img/x".
     */
    public String getCurrentDocumentImageUrl() throws ImagingException {
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc) {
            String url = doc.getImageUrl();
            // Marks the image as signaled, so handleDocumentLoad skips its first-load refresh.
            signaledImage = true;
            // also, notify client script to prepare for load with this url:
            String appContext = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
            executeClientScript("attachImgLoadHandler(\"" + appContext + url + "\")");
        }
        // return the progress animation as placeholder:
        return "/Images/process_animation.gif";
    }

    // Triggers oraipm_loadViewerDocument on the client for the applet go link.
    public String getGoLinkAppletDest() {
        // This getter is evaluated during rendering for its side effect: it queues the client
        // script that starts the applet view. It always returns an empty destination.
        String clientId = "";
        if (goLinkApplet == null) {
            // Fall back to the most recently stored go link id.
            clientId = (String)getAdfIsolator().getHttpSessionAttribute(IMAGEWRAPPER_MOST_RECENT_GOLINK_ID);
        } else {
            FacesContext ctxt = FacesContext.getCurrentInstance();
            clientId = goLinkApplet.getClientId(ctxt);
        }

        // Defaults to "true", and falls back to "true" again when reading the configuration
        // throws.
        String viewVerifyJavaInstall = "true";

        try {
            viewVerifyJavaInstall = String.valueOf(new IpmSystemConfig().getViewVerifyJavaInstall());
        } catch (Exception e) {
            viewVerifyJavaInstall = "true";
        }

        // check to see if we are in fusion apps mode and in the Viewer jspx
        HttpServletRequest hsrq = (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();
        StringBuffer url = hsrq.getRequestURL();

        // The request URL must contain "Viewer.jspx" after position 0 and fusion-apps mode must be
        // on. In that case the script gets isAlta "true" and the Java install check is forced to
        // "false".
        if (ServerInfo.isFusionAppsMode() && url.indexOf("Viewer.jspx") > 0) {
            // set isAlta to true and viewVerifyJavaInstall to false
            String isAlta = "true";
            viewVerifyJavaInstall = "false";
            executeClientScript("oraipm_loadViewerDocument('" + clientId + "','" + isAlta + "','" + viewVerifyJavaInstall + "')");
        } else {
            executeClientScript("oraipm_loadViewerDocument('" + clientId + "','false','" + viewVerifyJavaInstall + "')");
        }

        return "";
    }

    /**
     * Like the applet getter, this runs only for its script side effect and returns an empty
     * string. It needs goLinkNative to be bound.
     */
    public String getGoLinkNativeDest() {
        String clientId = "";
        FacesContext ctxt = FacesContext.getCurrentInstance();
        clientId = goLinkNative.getClientId(ctxt);
        executeClientScript("oraipm_loadOriginalDocument('" + clientId + "')");
        return "";
    }

    /**
     * Without a document, locking is reported as not allowed.
     */
    public boolean isCanLock() {
        boolean canLock = false; //Default the canLock to false
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc) {
            canLock = doc.isCanLock();
        }
        return canLock;
    }

    /**
     * Without a document, the view is treated as the latest version.
     */
    public boolean isLatestVer() {
        boolean isLatest = true; //Default the isLatestVersion flag to true
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc) {
            isLatest = doc.isLatestVer();
        }
        return isLatest;
    }

    /**
     * Returns null when there is no document.
     */
    public String getOrigFilename() {
        String originalFilename = null;
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc) {
            originalFilename = doc.getDocFilename();
        }
        return originalFilename;
    }

    /**
     * Without a document, annotation is reported as not allowed.
     */
    public boolean isCanAnnotate() {
        boolean canAnnotate = false; //Default the canAnnotate to false
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc) {
            canAnnotate = doc.isCanAnnotate();
        }
        return canAnnotate;
    }

    /**
     * Returns null when there is no document.
     */
    public String getAnnotSecurity() {
        String annotSecurity = null;
        ImagingDocument doc = getCurrentImagingDocument();
        if (null != doc) {
            annotSecurity = doc.getAnnotSecurity();
        }
        return annotSecurity;
    }

    //=========================================================================
    // HANDLERS FOR HANDLING ACTIONS THAT REQUIRE SERVER-SIDE PROCESSING
    //=========================================================================

    public void refreshPage(ActionEvent actionEvent) throws ImagingException {
        // Re-shows the current page using the same refresh rule as the navigation buttons, taking
        // the document's fit mode into account.
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        if (null != imagingDocument) {
            postNavUpdate(imagingDocument.isFitMode());
        }
    }

    public void refreshImageFromClient(ClientEvent clientEvent) {
        ImagingDocument curr = getCurrentImagingDocument();
        // The fit rectangle is read, and rectImage resized, even when no document is set. Only the
        // document update is skipped.
        Rectangle rectFit = getFitRectangle(clientEvent);
        if (null != curr) {
            try {
                curr.setFitRectangle(rectFit);
            } catch (ImagingException ex) {
                reportErrorInUI(ex);
            }
        }
    }

    /**
     * Each navigation action moves the document and then refreshes according to fit mode; it does
     * nothing without a document.
     */
    public void navigatePageNext(ActionEvent actionEvent) {
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        if (null != imagingDocument) {
            imagingDocument.navigatePageNext();
            postNavUpdate(imagingDocument.isFitMode());
        }
    }

    public void navigatePagePrevious(ActionEvent actionEvent) {
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        if (null != imagingDocument) {
            imagingDocument.navigatePagePrevious();
            postNavUpdate(imagingDocument.isFitMode());
        }
    }

    public void navigatePageFirst(ActionEvent actionEvent) {
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        if (null != imagingDocument) {
            imagingDocument.navigatePageFirst();
            postNavUpdate(imagingDocument.isFitMode());
        }
    }

    /**
     * In cached mode, the polled endPage is pushed to the document first, so navigatePageLast
     * lands on the page count the cache has reported so far.
     */
    public void navigatePageLast(ActionEvent actionEvent) throws ImagingException {
        final ImagingDocument imagingDocument = getCurrentImagingDocument();
        if (null != imagingDocument) {
            if (cachingEnabled) {// Push the cached end page to the document before navigating.
                setEndPage(endPage);
            }
            imagingDocument.navigatePageLast();
            postNavUpdate(imagingDocument.isFitMode());
        }
    }

    /**
     * In fit mode the client runs notifyClientImageRectNav. Otherwise image1 is refreshed
     * directly.
     */
    private void postNavUpdate(boolean isFitMode) {
        if (isFitMode)
            executeClientScript("notifyClientImageRectNav()");
        else
            AdfFacesContext.getCurrentInstance().addPartialTarget(image1);
    }

    /**
     * Resets rotation without recentering or queuing a refresh.
     */
    public void rotateReset(ActionEvent actionEvent) {
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        imagingDocument.rotateReset();
    }

    /**
     * Rotation handlers record old and new angles around the document call, so
     * recenterRotatedImage can map the center. imgWidth and imgHeight default to 0.
     */
    public void handleRotateLeft(ClientEvent clientEvent) {
        Rectangle rectFit = getFitRectangle(clientEvent);
        int viewerImgWidth = getIntParam(clientEvent.getParameters(), "imgWidth", 0);
        int viewerImgHeight = getIntParam(clientEvent.getParameters(), "imgHeight", 0);
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        int oldRotDeg = imagingDocument.getRotation();
        imagingDocument.rotateLeft();
        int newRotDeg = imagingDocument.getRotation();
        recenterRotatedImage(oldRotDeg, newRotDeg, viewerImgWidth, viewerImgHeight, rectFit);
    }

    public void handleRotateRight(ClientEvent clientEvent) {
        Rectangle rectFit = getFitRectangle(clientEvent);
        int viewerImgWidth = getIntParam(clientEvent.getParameters(), "imgWidth", 0);
        int viewerImgHeight = getIntParam(clientEvent.getParameters(), "imgHeight", 0);
        ImagingDocument imagingDocument = getCurrentImagingDocument();
        int oldRotDeg = imagingDocument.getRotation();
        imagingDocument.rotateRight();
        int newRotDeg = imagingDocument.getRotation();
        recenterRotatedImage(oldRotDeg, newRotDeg, viewerImgWidth, viewerImgHeight, rectFit);
    }

    /**
     * image1 is the main partial refresh target for zoom, rotate and navigation changes.
     */
    public void setImage1(RichImage image1) {
        this.image1 = image1;
    }

    public RichImage getImage1() {
        return image1;
    }

    public void setMenuItemZoomIn(RichCommandToolbarButton menuItemZoomIn) {
        this.menuItemZoomIn = menuItemZoomIn;
    }

    public RichCommandToolbarButton getMenuItemZoomIn() {
        return menuItemZoomIn;
    }

    public void setMenuItemZoomOut(RichCommandToolbarButton menuItemZoomOut) {
        this.menuItemZoomOut = menuItemZoomOut;
    }

    public RichCommandToolbarButton getMenuItemZoomOut() {
        return menuItemZoomOut;
    }

    public void setMenuItemZoomBestFit(RichCommandToolbarButton menuItemZoomBestFit) {
        this.menuItemZoomBestFit = menuItemZoomBestFit;
    }

    public RichCommandToolbarButton getMenuItemZoomBestFit() {
        return menuItemZoomBestFit;
    }

    public void setMenuItemZoomFitHeight(RichCommandToolbarButton menuItemZoomFitHeight) {
        this.menuItemZoomFitHeight = menuItemZoomFitHeight;
    }

    public RichCommandToolbarButton getMenuItemZoomFitHeight() {
        return menuItemZoomFitHeight;
    }

    public void setMenuItemZoomFitWidth(RichCommandToolbarButton menuItemZoomFitWidth) {
        this.menuItemZoomFitWidth = menuItemZoomFitWidth;
    }

    public RichCommandToolbarButton getMenuItemZoomFitWidth() {
        return menuItemZoomFitWidth;
    }

    public void setMenuItemZoomToSelect(RichCommandToolbarButton menuItemZoomToSelect) {
        this.menuItemZoomToSelect = menuItemZoomToSelect;
    }

    public RichCommandToolbarButton getMenuItemZoomToSelect() {
        return menuItemZoomToSelect;
    }

    public void setMenuItemRotateCounterClockwise(RichCommandToolbarButton menuItemRotateCounterClockwise) {
        this.menuItemRotateCounterClockwise = menuItemRotateCounterClockwise;
    }

    public RichCommandToolbarButton getMenuItemRotateCounterClockwise() {
        return menuItemRotateCounterClockwise;
    }

    public void setMenuItemRotateClockwise(RichCommandToolbarButton menuItemRotateClockwise) {
        this.menuItemRotateClockwise = menuItemRotateClockwise;
    }

    public RichCommandToolbarButton getMenuItemRotateClockwise() {
        return menuItemRotateClockwise;
    }

    /**
     * Icons are set only when a different component instance is bound, so rebinding the same
     * button keeps its icons. In a right-to-left locale, the first-page button gets the right-end
     * icons.
     */
    public void setMenuItemPageFirst(RichCommandToolbarButton menuItemPageFirst) {
        if (this.menuItemPageFirst != menuItemPageFirst) {
            this.menuItemPageFirst = menuItemPageFirst;
            if (isOrientationLeftToRight()) {
                menuItemPageFirst.setIcon("/Images/leftend_ena.png");
                menuItemPageFirst.setHoverIcon("/Images/leftend_ovr.png");
                menuItemPageFirst.setDepressedIcon("/Images/leftend_dwn.png");
                menuItemPageFirst.setDisabledIcon("/Images/leftend_dis.png");
            } else {
                menuItemPageFirst.setIcon("/Images/rightend_ena.png");
                menuItemPageFirst.setHoverIcon("/Images/rightend_ovr.png");
                menuItemPageFirst.setDepressedIcon("/Images/rightend_dwn.png");
                menuItemPageFirst.setDisabledIcon("/Images/rightend_dis.png");
            }
        }
    }

    public RichCommandToolbarButton getMenuItemPageFirst() {
        return menuItemPageFirst;
    }

    /**
     * The previous-page arrow points left in left-to-right locales and right otherwise.
     */
    public void setMenuItemPagePrevious(RichCommandToolbarButton menuItemPagePrevious) {
        if (this.menuItemPagePrevious != menuItemPagePrevious) {
            this.menuItemPagePrevious = menuItemPagePrevious;
            if (isOrientationLeftToRight()) {
                menuItemPagePrevious.setIcon("/Images/shuttleleft_ena.png");
                menuItemPagePrevious.setHoverIcon("/Images/shuttleleft_ovr.png");
                menuItemPagePrevious.setDepressedIcon("/Images/shuttleleft_dwn.png");
                menuItemPagePrevious.setDisabledIcon("/Images/shuttleleft_dis.png");
            } else {
                menuItemPagePrevious.setIcon("/Images/shuttleright_ena.png");
                menuItemPagePrevious.setHoverIcon("/Images/shuttleright_ovr.png");
                menuItemPagePrevious.setDepressedIcon("/Images/shuttleright_dwn.png");
                menuItemPagePrevious.setDisabledIcon("/Images/shuttleright_dis.png");
            }
        }
    }

    public RichCommandToolbarButton getMenuItemPagePrevious() {
        return menuItemPagePrevious;
    }

    /**
     * The next-page arrow mirrors the previous-page one: right in left-to-right locales, left
     * otherwise.
     */
    public void setMenuItemPageNext(RichCommandToolbarButton menuItemPageNext) {
        if (this.menuItemPageNext != menuItemPageNext) {
            this.menuItemPageNext = menuItemPageNext;
            if (isOrientationLeftToRight()) {
                menuItemPageNext.setIcon("/Images/shuttleright_ena.png");
                menuItemPageNext.setHoverIcon("/Images/shuttleright_ovr.png");
                menuItemPageNext.setDepressedIcon("/Images/shuttleright_dwn.png");
                menuItemPageNext.setDisabledIcon("/Images/shuttleright_dis.png");
            } else {
                menuItemPageNext.setIcon("/Images/shuttleleft_ena.png");
                menuItemPageNext.setHoverIcon("/Images/shuttleleft_ovr.png");
                menuItemPageNext.setDepressedIcon("/Images/shuttleleft_dwn.png");
                menuItemPageNext.setDisabledIcon("/Images/shuttleleft_dis.png");
            }
        }
    }

    public RichCommandToolbarButton getMenuItemPageNext() {
        return menuItemPageNext;
    }

    /**
     * The last-page button mirrors the first-page one: right-end icons in left-to-right locales.
     */
    public void setMenuItemPageLast(RichCommandToolbarButton menuItemPageLast) {
        if (this.menuItemPageLast != menuItemPageLast) {
            this.menuItemPageLast = menuItemPageLast;
            if (isOrientationLeftToRight()) {
                menuItemPageLast.setIcon("/Images/rightend_ena.png");
                menuItemPageLast.setHoverIcon("/Images/rightend_ovr.png");
                menuItemPageLast.setDepressedIcon("/Images/rightend_dwn.png");
                menuItemPageLast.setDisabledIcon("/Images/rightend_dis.png");
            } else {
                menuItemPageLast.setIcon("/Images/leftend_ena.png");
                menuItemPageLast.setHoverIcon("/Images/leftend_ovr.png");
                menuItemPageLast.setDepressedIcon("/Images/leftend_dwn.png");
                menuItemPageLast.setDisabledIcon("/Images/leftend_dis.png");
            }
        }
    }

    public RichCommandToolbarButton getMenuItemPageLast() {
        return menuItemPageLast;
    }

    public void setMenuItemPageRefresh(RichCommandToolbarButton menuItemPageRefresh) {
        this.menuItemPageRefresh = menuItemPageRefresh;
    }

    public RichCommandToolbarButton getMenuItemPageRefresh() {
        return menuItemPageRefresh;
    }

    public void setPanelStretchLayoutImage(RichPanelStretchLayout panelStretchLayout1) {
        panelStretchLayoutImage = panelStretchLayout1;
    }

    public RichPanelStretchLayout getPanelStretchLayoutImage() {
        return panelStretchLayoutImage;
    }

    public void setPanelGroupLayoutDisplay(RichPanelGroupLayout panelGroupLayout1) {
        panelGroupLayoutDisplay = panelGroupLayout1;
    }

    public RichPanelGroupLayout getPanelGroupLayoutDisplay() {
        return panelGroupLayoutDisplay;
    }

    /**
     * The poll's interval is changed by pageNumberPollListener to stop or restart polling.
     */
    public void setPollRenderProgress(RichPoll poll1) {
        pollRenderProgress = poll1;
    }

    public RichPoll getPollRenderProgress() {
        return pollRenderProgress;
    }

    public void setLabelPageMax(RichOutputLabel outputLabel1) {
        labelPageMax = outputLabel1;
    }

    public RichOutputLabel getLabelPageMax() {
        return labelPageMax;
    }

    /**
     * The chooser's list comes from getSelectPagesList; it is refreshed whenever pages are added.
     */
    public void setSelectOnePage(RichSelectOneChoice selectOneChoice1) {
        selectOnePage = selectOneChoice1;
    }

    public RichSelectOneChoice getSelectOnePage() {
        return selectOnePage;
    }

    /**
     * Shown by updatePageNumber when page 0 is requested.
     */
    public void setPopupPagePrompt(RichPopup popup1) {
        popupPagePrompt = popup1;
    }

    public RichPopup getPopupPagePrompt() {
        return popupPagePrompt;
    }

    public void setGoLinkNative(RichGoLink goLinkNative) {
        this.goLinkNative = goLinkNative;
    }

    public RichGoLink getGoLinkNative() {
        return goLinkNative;
    }

    /**
     * Besides binding the link, this stores its client id under a session attribute, so
     * getGoLinkAppletDest has a fallback when no link is bound.
     */
    public void setGoLinkApplet(RichGoLink goLinkApplet) {
        this.goLinkApplet = goLinkApplet;
        if (this.goLinkApplet != null) {
            FacesContext ctxt = FacesContext.getCurrentInstance();
            String clientId = this.goLinkApplet.getClientId(ctxt);
            getAdfIsolator().setHttpSessionAttribute(clientId, IMAGEWRAPPER_MOST_RECENT_GOLINK_ID);
        }
    }

    public RichGoLink getGoLinkApplet() {
        return goLinkApplet;
    }

    public void setSwitcherWrapper(UIXSwitcher switcherWrapper) {
        this.switcherWrapper = switcherWrapper;
    }

    public UIXSwitcher getSwitcherWrapper() {
        return switcherWrapper;
    }

    public void setMsg(RichOutputText msg) {
        this.msg = msg;
    }

    public RichOutputText getMsg() {
        return msg;
    }

    /**
     * Shows the end page; the poll listener writes a trailing "..." while the count may still
     * grow.
     */
    public void setEndPageTF(RichOutputText endPageTF) {
        this.endPageTF = endPageTF;
    }

    public RichOutputText getEndPageTF() {
        return endPageTF;
    }

    /**
     * Adds newly counted pages from ViewerCache to the page list. It is called by the poll and
     * directly from getSelectPagesList with a null event. Polling is switched off on entry and
     * switched on again only while the cache is still working on the document.
     */
    public void pageNumberPollListener(PollEvent pollEvent) throws NamingException, RenderingException, InterruptedException, ImagingException {
        // knock down the interval so that we don't keep getting called
        pollRenderProgress.setInterval(-1);
        // The poll must be re-rendered so that the client picks up the changed interval.
        AdfFacesContext.getCurrentInstance().addPartialTarget(pollRenderProgress);
        if ((null != currentImagingDocument) && isPageCountInProgress()) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Poll event received for document: " + currentImagingDocument.getRequestInfo().getDocumentId());
            }
            // Use the last version number until a new one is requested.
            long version = getDocumentVersionNumber();
            // The status is read before the page count. A terminal status seen here therefore
            // means the count read next is final.
            CacheObjectStatus cacheObjectStatus = getDocumentStatus();
            //Page numbers before the update
            int currentEndPage = endPage;
            // Asks the cache for the page count of this document and version.
            endPage = getViewerCache().getDocumentPageCount(currentImagingDocument.getDocumentId(), version);
            if (endPage == -1) {//Still not ready from cache
                endPage = 1;
            }
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "End page received from Cache:" + endPage);
            }

            // When the list is already filled and the count has not grown, the list and label are
            // left as they are.
            if (currentEndPage >= endPage && selectPages != null && selectPages.size() != 0) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "End page has been received from Cache:" + endPage + "So page numbers not updated anymore.");
                }
            } else {
                if (selectPages == null) {
                    selectPages = new ArrayList<SelectItem>();
                }
                //selectPages would have old page list and we have new endPage which is greater then update list.
                if (selectPages.size() == 0) {
                    // An empty list must start at page 1, whatever count the previous poll saw.
                    currentEndPage = 0;
                }
                // Appends only the new pages. For example, a previous count of 3 and a new count
                // of 7 add pages 4 to 7, and the label becomes "7...".
                for (int i = currentEndPage + 1; i <= endPage; i++) {
                    selectPages.add(new SelectItem(Integer.valueOf(i)));
                }
                AdfFacesContext.getCurrentInstance().addPartialTarget(selectOnePage);

                if (endPageTF != null && endPage > 0) {
                    // more pages may still follow, so mark the count as incomplete
                    endPageTF.setValue(endPage + "...");
                    AdfFacesContext.getCurrentInstance().addPartialTarget(endPageTF);
                }
            }
            // Any status other than queued, processing or not cached is terminal, whether success
            // or failure, so the count is final at this point.
            if (cacheObjectStatus != CacheObjectStatus.QUEUED_FOR_PROCESSING && cacheObjectStatus != CacheObjectStatus.PROCESSING && cacheObjectStatus != CacheObjectStatus.NOT_CACHED) {
                // the document has finished processing (either successfully or errored) so we can
                // stop polling for page count changes
                setPageCountInProgress(false);
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Document has finished so polling for page count is now disabled.");
                }
                if (endPageTF != null) {
                    endPageTF.setValue(endPage);
                    AdfFacesContext.getCurrentInstance().addPartialTarget(endPageTF);
                }
                // Pushes the final count to the document, which also refreshes the print menu
                // items.
                setEndPage(endPage);

                updateNavigationButtons();

                // A terminal status other than IN_CACHE means rendering failed. The user then sees
                // the joined error and download-instruction strings, with {0} replaced by the
                // document id.
                if (cacheObjectStatus != CacheObjectStatus.IN_CACHE) {
                    String msg = getAdfIsolator().getImagingSessionManagedBean().getResourceStrings().getUserViewerString("RENDERING_ERROR") + " " + getAdfIsolator().getImagingSessionManagedBean().getResourceStrings().getUserViewerString("IMAGEWRAP_ERROR_DNLD_INSTRUCTIONS");
                    if (null != msg && 0 < msg.length()) {
                        msg = msg.replace("{0}", currentImagingDocument.getDocumentId());
                        reportErrorInUI(msg);
                    }
                }
            } else {
                // the doc is still processing so we should poll again later
                pollRenderProgress.setInterval(4000);
                AdfFacesContext.getCurrentInstance().addPartialTarget(pollRenderProgress);
            }
        }
    }

    /**
     * The result depends on cachingEnabled, which is set in setCurrentImagingDocument.
     */
    public String getCacheType() throws ImagingException {
        if (cachingEnabled) {
            return VIEWER_CACHE;
        } else {
            return RENDER_PIPELINE;
        }

    }

    /**
     * Requires a current document. After the end page changes, the print items are re-rendered,
     * because their availability depends on the page count.
     */
    private void setEndPage(int pageNumber) {
        getCurrentImagingDocument().setEndPage(pageNumber);
        if (menuItemPrint != null) {
            AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemPrint);
        }
        if (menuItemPrintRange != null) {
            AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemPrintRange);
        }
        if (menuItemAppletPrint != null) {
            AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemAppletPrint);
        }
    }

    /**
     * The version is fetched once per document; setCurrentImagingDocument restores the -10
     * sentinel so the next document is fetched again.
     */
    private long getDocumentVersionNumber() {
        if (documentVersionNumber == -10L) {
            ImagingDocument doc = getCurrentImagingDocument();
            documentVersionNumber = doc.getDocumentVersion();
        }
        return documentVersionNumber;
    }

    /**
     * Computed from the view root's locale on first use and cached, so a locale change later in
     * the bean's life is not seen. For example, an Arabic locale gives false.
     */
    private boolean isOrientationLeftToRight() {
        if (orientationLeftToRight == null) {
            ComponentOrientation compOrientation = ComponentOrientation.getOrientation(FacesContext.getCurrentInstance().getViewRoot().getLocale());
            orientationLeftToRight = compOrientation.equals(ComponentOrientation.LEFT_TO_RIGHT);
        }

        return orientationLeftToRight;
    }

    /**
     * Queries the cache while the status is unknown or still in progress. A terminal status such
     * as IN_CACHE is returned without another lookup.
     */
    private CacheObjectStatus getDocumentStatus() throws NamingException, RenderingException {
        if (documentStatus == null || documentStatus == CacheObjectStatus.QUEUED_FOR_PROCESSING || documentStatus == CacheObjectStatus.PROCESSING || documentStatus == CacheObjectStatus.NOT_CACHED) {
            // When processing of document has finished we should stop polling the cache.
            documentStatus = getViewerCache().getDocumentStatus(getCurrentImagingDocument().getDocumentId(), getDocumentVersionNumber());
        }
        return documentStatus;
    }

    /**
     * Read by the poll listener to decide whether to query the cache.
     */
    public boolean isPageCountInProgress() {
        return isPageCountInProgress;
    }

    /**
     * Set to true by getSelectPagesList when a cached page count starts, and to false by the poll
     * listener once the cache reaches a terminal status.
     */
    public void setPageCountInProgress(boolean pageCountInProgress) {
        isPageCountInProgress = pageCountInProgress;
    }

    /**
     * Empties the list in place, and getSelectPagesList treats an empty list as not built.
     */
    public void resetPageCount() {
        if (selectPages != null) {
            selectPages.clear();
        }
    }

    /**
     * Print items are re-rendered by handleImageLoad and setEndPage; both skip them while unbound.
     */
    public void setMenuItemPrint(RichCommandMenuItem menuItemPrint) {
        this.menuItemPrint = menuItemPrint;
    }

    public RichCommandMenuItem getMenuItemPrint() {
        return menuItemPrint;
    }

    public void setMenuItemAppletPrint(RichCommandMenuItem menuItemAppletPrint) {
        this.menuItemAppletPrint = menuItemAppletPrint;
    }

    public RichCommandMenuItem getMenuItemAppletPrint() {
        return menuItemAppletPrint;
    }

    /**
     * Marks the current document as audited. Any exception, including one caused by a missing
     * document, goes to reportErrorInUI.
     */
    public void handleAppletUpdateAuditStaus(ClientEvent clientEvent) {
        try {
            getCurrentImagingDocument().setAudited(true);
        } catch (Exception ex) {
            reportErrorInUI(ex);
        }
    }
    
    /**
     * Requires a current document; it reads the flag set by handleAppletUpdateAuditStaus.
     */
    public boolean getCurrentAuditStatus(){
        return getCurrentImagingDocument().isAudited();
    }
}
