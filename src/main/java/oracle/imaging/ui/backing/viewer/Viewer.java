/*
 * Backs the imaging viewer page. Request parameters such as documentId, version, selectId,
 * hidePanels and showPanels are parsed and cached. getRequestedDocuments loads them once into the
 * tab list held by ViewerFlowParameters, trimmed to the maximum-documents preference. The current
 * tab is held there too, and setCurrentImagingDocument rebinds the ImageWrapper, whose type
 * (image, applet or native launch) follows the preferences and auto-launch settings. A lazily
 * built preference map holds panel placement, open panels, splitter sizes and zoom, and the menu,
 * disclosure and splitter handlers edit it. Applet launches pack document data into single-use,
 * expiring tickets that a client-side JNLP call opens.
 */
package oracle.imaging.ui.backing.viewer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.faces.application.NavigationHandler;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.component.rich.input.RichInputNumberSpinbox;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.layout.RichPanelSplitter;
import oracle.adf.view.rich.component.rich.layout.RichShowDetailItem;
import oracle.adf.view.rich.component.rich.nav.RichCommandMenuItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.Document;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.Ticket;
import oracle.imaging.TicketParameter;
import oracle.imaging.TicketService;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.rendering.OutputFormatSpec;
import oracle.imaging.ui.common.CommonUtils;
import oracle.imaging.ui.common.SimpleMenuModel;
import oracle.imaging.ui.document.DocumentBeanUpdateHandler;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.ImagingUIConstants;
import oracle.imaging.ui.model.common.RichShowDetailItemContainer;
import oracle.imaging.ui.model.preferences.viewer.BottomAreaCollapsed;
import oracle.imaging.ui.model.preferences.viewer.BottomAreaHeight;
import oracle.imaging.ui.model.preferences.viewer.BottomAreaSelectedPanel;
import oracle.imaging.ui.model.preferences.viewer.HistoryPanelOnLeft;
import oracle.imaging.ui.model.preferences.viewer.InitialZoom;
import oracle.imaging.ui.model.preferences.viewer.LeftAreaCollapsed;
import oracle.imaging.ui.model.preferences.viewer.LeftAreaSelectedPanel;
import oracle.imaging.ui.model.preferences.viewer.LeftAreaWidth;
import oracle.imaging.ui.model.preferences.viewer.MaximumDocuments;
import oracle.imaging.ui.model.preferences.viewer.PropertiesPanelOnLeft;
import oracle.imaging.ui.model.preferences.viewer.StickyNotesPanelOnLeft;
import oracle.imaging.ui.model.preferences.viewer.UseAdvancedViewerByDefault;
import oracle.imaging.ui.model.urltools.ToolParameters;
import oracle.imaging.ui.search.MimeTypeImages;
import oracle.imaging.ui.search.SearchExecutionBean;
import oracle.imaging.viewer.bean.ViewerBean;
import oracle.imaging.viewer.provider.ImagingDocumentProvider;
import oracle.imaging.viewer.utils.ObjectLocator;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Revision;

import org.apache.myfaces.trinidad.event.DisclosureEvent;

/**
 * Backing bean for the imaging viewer.
 */
public class Viewer extends ImagingADFBean implements DocumentBeanUpdateHandler {
  public static final String CACHE_KEY_REQUESTED_DOCUMENTS 
      = "imagingAppScope." + Viewer.class.getName() + ".requestedDocuments";
  /**
   * Key under which getNextUniqueId fetches the UniqueIndexer bean; every new tab takes its uid
   * from that bean, and tab switching and selectId lookups compare against those uids.
   */
  public static final String CACHE_KEY_NEXT_UNIQUE_ID
      = "imagingAppScope." + Viewer.class.getName() + ".nextUniqueId";
  public static final String CACHE_KEY_CURRENT_REQUESTED_DOCUMENT_ID
      = Viewer.class.getName() + ".currentRequestedDocumentId";
  public static final String CACHE_KEY_CURRENT_IMAGING_DOCUMENT
      = Viewer.class.getName() + ".currentImagingDocument";
  public static final String CACHE_KEY_PANELS_COLLAPSED_TYPE 
      = Viewer.class.getName() + ".panelsCollapsedType";
  public static final String CACHE_KEY_PREFERENCES_MAP
      = Viewer.class.getName() + ".preferencesMap";

  private UniqueIndexer uniqueIndexer = null;
  /**
   * Cached selectId request value. It is -1 when the parameter is missing or empty, and lookups by
   * uid are then skipped.
   */
  private Integer requestedSelectUid = null;
  /**
   * Cached documentId request values, trimmed to the maximumDocuments preference. New URL
   * parameters overwrite it, and closing tabs rebuilds it from the remaining tabs, so it stays
   * aligned index by index with requestedDocumentVersions.
   */
  private String[] requestedDocumentIds = null;
  private Long[] requestedDocumentVersions = null;
  private ImagingDocument.WrapperType[] requestedDocumentWrappers = null;
  private String displayFileUrl = null;
  private MimeTypeImages mimeTypeImages = null;
  private SimpleMenuModel listMenuModelDocuments;
  private ImageWrapper imageWrapper;
  /**
   * Viewer preference map built once by getInitialPreferences. Keys such as
   * panelPlacement_HISTORY, openPanel_Bottom or splitterPosition_TopAndBottom are then edited in
   * place by the menu, disclosure and splitter handlers for the rest of the bean's life.
   */
  private Map prefs;
  private RichCommandMenuItem menuItemModeAdvanced;
  private RichCommandMenuItem menuItemModeNormal;
  private RichPanelSplitter panelSplitterTopLeftAndRight;
  private RichPanelSplitter panelSplitterTopAndBottom;
  private RichShowDetailItem showDetailHistory;
  private RichShowDetailItem showDetailProperties;
  private RichShowDetailItem showDetailStickyNotes;
  private RichShowDetailItem showDetailThumbnails;
  private RichShowDetailItem showDetailHistory2;
  private RichShowDetailItem showDetailProperties2;
  private RichShowDetailItem showDetailStickyNotes2;
  private RichShowDetailItem showDetailThumbnails2;
  private Boolean showPropertiesMenu;
  private Boolean showStickyNotesMenu;
  private Boolean showHistoryMenu;
  private Boolean showCloseWindowMenu;
  private Boolean disableDownloadIcon = false;
  private Boolean disableLaunchIcon = false;
  /**
   * Print options; togglePrintWithAnnots and togglePrintStickyNotes flip them, and
   * actionListenerOpenPrintApplet sends them as PRINTRENDERANNOTS and PRINTSTICKYNOTES.
   */
  private Boolean printWithAnnots = true;
  private Boolean printStickyNotes = true;
  
  /**
   * Guards getRequestedDocuments so that the request's ids are loaded only once per initial
   * render; setOpenDocumentId sets it back to true so the next initial render loads again.
   */
  private Boolean loadRequestedDocuments = true;

  private String openDocumentId;

  private IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
  private RichInputNumberSpinbox inputNumberSpinbox;
  private RichInputText inputPrintRange;
  /**
   * Version chosen in the version spinbox through setCurrentVersion; versionDialogListener applies
   * it when the dialog ends with ok.
   */
  private Long spinBoxRequestedVersion;
  
  // Bit flags passed to the Advanced Viewer.
  private static final int IS_NEW               = 0x01;
  private static final int CAN_MODIFY_ANNOTATIONS 
                                                = 0x02;
  private static final int ISLATESTVER          = 0x04;
  private static final int CANLOCK              = 0x08;
  private static final int CAN_ANNOTATE         = 0x010;
  private static final int IS_ALTA              = 0x020;
  private static final int IS_AUDITED           = 0x040;
  
  //Constants to be used to set FIT_MODE & INITIAL_ZOOM Property of ADF Viewer
  private static String ADF_VIEWER_FIT_SCALE = "FIT_SCALE";
  private static String ADF_VIEWER_FIT_BEST = "FIT_BEST";
  private static String ADF_VIEWER_FIT_WIDTH = "FIT_WIDTH";
  private static String ADF_VIEWER_FIT_HEIGHT = "FIT_HEIGHT";

  @Override
  public void finalize() throws Throwable {
    super.finalize();
  }

  /**
   * Get the next unique ID used to identify an imaging document (tab).
   * @return next unique ID
   */
  private int getNextUniqueId() {
    // The first use binds the indexer from the managed bean stored under CACHE_KEY_NEXT_UNIQUE_ID,
    // and later calls reuse the field. Uids come out as 0, 1, 2 and so on, and that indexer hands
    // out each value once.
    if (null == uniqueIndexer) {
      uniqueIndexer = getAdfManagedBean(
      Viewer.CACHE_KEY_NEXT_UNIQUE_ID, UniqueIndexer.class);
    }
    return uniqueIndexer.getNextUid();
  }
  
  public Map<String, String> getMimeImages() {
    // The map is loaded only once. If loading fails the field stays null, so each later call tries
    // again and returns an empty map meanwhile rather than null.
    if (null == mimeTypeImages) {
      LogPoint lp = logger.logEnteringMethod("getMimeImages");
      try {
        mimeTypeImages = MimeTypeImages.load("MimeImageMap");
        if (mimeTypeImages == null) {
          throw new Exception("MimeTypeImages.load returned a null.");
        } else {
          // Image paths are relative. With the empty prefix from getPathPrefix the base becomes
          // ../../Images/MIME/, and a different getPathPrefix shifts it.
          mimeTypeImages.getMimeImageMap().setBaseImagePath(
              getPathPrefix() + "../../Images/MIME/");
          mimeTypeImages.getMimeImageMap().setMenuItemsMapPrefix(
           SearchExecutionBean.class.getName());
        }
      } catch (Exception e) {
        logger.logException(lp, e); 
      } finally {
        logger.exiting(lp);
      }
    }
    if (mimeTypeImages == null) {
      return new HashMap<String, String>();
    }
    return mimeTypeImages.getMimeImageMap(); 
  }
  
  /**
   * Used to set the default value of print range in the popup to the
   * whole current document.
   * @return
   */
  public RichInputText getInputPrintRange() {
    // Each read resets the value to the full page range of the current document, so a range typed
    // earlier is replaced whenever the binding is read. A 12-page document gives 1-12, and a
    // one-page document gives 1.
    if (inputPrintRange != null) {
      ImagingDocument doc = getCurrentImagingDocument();
      
      if (null != doc) {
        int endPage = doc.getEndPage();
        if (endPage > 1) {
          inputPrintRange.setValue("1-"+endPage);
        } else {
          inputPrintRange.setValue("1");
        }
      }
    }
    return inputPrintRange;
  }
  
  public void setInputPrintRange(RichInputText inputPrintRange) {
    this.inputPrintRange = inputPrintRange;
    // Binding time applies the same default as the getter, so the popup shows the whole range even
    // before the getter runs.
    if (inputPrintRange != null) {
      ImagingDocument doc = getCurrentImagingDocument();
      if (null != doc) {
        int endPage = doc.getEndPage();
        if (endPage > 1) {
          inputPrintRange.setValue("1-"+endPage);
        } else {
          inputPrintRange.setValue("1");
        }
      }
    }
  }

  /**
   * Find the list of panels hidden for the viewer. 
   * @return
   */
  public List<PanelsCollapsedType> getPanelsCollapsedType() {
    LogPoint lp = logger.logEnteringMethod("getPanelsCollapsedType");
    List<PanelsCollapsedType> panelsCollapsed 
        = new ArrayList<PanelsCollapsedType>();
    try {
      // THUMBNAILS is hidden unless a parameter says otherwise. It has no placement preference, so
      // getInitialPreferences ignores it.
      panelsCollapsed.add(PanelsCollapsedType.THUMBNAILS);
      
      String hidePanelsParam = getContextValue("hidePanels");
      if (hidePanelsParam != null) {
        // Upper-casing once here lets valueOf match names such as history or Properties; the none
        // check below uses equalsIgnoreCase either way.
        hidePanelsParam = hidePanelsParam.toUpperCase();
      }
      if (null != hidePanelsParam && 0 < hidePanelsParam.length()) {
        String[] hiddenPanelNames = hidePanelsParam.split(",");
        
        for (String panel : hiddenPanelNames) {
          // none clears everything, including the default THUMBNAILS, and ends the hide list. For
          // example, hidePanels=history,none gives an empty list.
          if ("none".equalsIgnoreCase(panel)) {
            panelsCollapsed.clear();
            break;
          }
          PanelsCollapsedType panelType = null;
          try {
            // A name that is no enum constant makes valueOf throw IllegalArgumentException, which
            // is logged and skipped, so one bad name does not stop the others.
            panelType = PanelsCollapsedType.valueOf(panel.toUpperCase());
            
            // ALL replaces every entry and stops parsing. It is left alone at index 0, where the
            // showPanels code checks for it and getInitialPreferences expands it to all three
            // placement keys.
            if (PanelsCollapsedType.ALL == panelType) {
              panelsCollapsed.clear();
              panelsCollapsed.add(panelType);
              break;
            }
            panelsCollapsed.add(panelType);
          } catch (Exception ex) {
            ExceptionHandler.logAndIgnoreException(ex);
            panelType = null;
          }
        }
      }
      
      String showPanelsParam = getContextValue("showPanels");
      
      if (null != showPanelsParam 
          && 0 < showPanelsParam.length()) {
        // showPanels works by subtraction: when nothing is hidden, the list is first filled with
        // every real panel. For example, hidePanels=none and showPanels=history fill [HISTORY,
        // PROPERTIES, STICKYNOTES, THUMBNAILS] and then remove HISTORY.
        if (panelsCollapsed.isEmpty() 
            || PanelsCollapsedType.ALL == panelsCollapsed.get(0)) {
          panelsCollapsed.clear();
          for (PanelsCollapsedType hideType : PanelsCollapsedType.values()) {
            if (PanelsCollapsedType.ALL == hideType) {
              // ALL is not a real panel, so it isn't added.
              continue;
            }
            panelsCollapsed.add(hideType);
          }
        }
        String[] shownPanelNames = showPanelsParam.split(",");
        nextShown:
        for (String panel : shownPanelNames) {
          PanelsCollapsedType panelType = null;
          try {
            // none in showPanels means hide everything: the list becomes just ALL and is returned
            // at once, ignoring the remaining names.
            if ("none".equalsIgnoreCase(panel)) {
              panelsCollapsed.clear();
              panelsCollapsed.add(PanelsCollapsedType.ALL);
              return panelsCollapsed;
            }
            panelType = PanelsCollapsedType.valueOf(panel.toUpperCase());
            // ALL in showPanels means show everything, so an empty list is returned at once.
            if (PanelsCollapsedType.ALL == panelType) {
              panelsCollapsed.clear();
              return panelsCollapsed;
            }
            // Each removal inside the for-each is followed at once by continue nextShown, so this
            // iterator is never advanced after the list changes. Only the first matching entry is
            // removed.
            for (PanelsCollapsedType hideType : panelsCollapsed) {
              if (hideType.equals(panelType)) {
                panelsCollapsed.remove(hideType);
                continue nextShown;
              }
            }
          } catch (Exception ex) {
            ExceptionHandler.logAndIgnoreException(ex);
            panelType = null;
          }
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return panelsCollapsed;
  }

  /**
   * getStringArrayFromParam
   *
   * @param paramName param's name
   * @return string array stored in the param
   *
   * Array of strings can be passed in comma-separated, i.e. z,b,c,d,e.
   * Will hold a single null entry if param did not exist.
   */
  private String[] getStringArrayFromParam(String paramName) {
    // On any failure the method logs and returns null instead of the one-entry array, so callers
    // that read length get an exception that their own catch blocks log.
    LogPoint lp = logger.logEnteringMethod("getStringArrayFromParam",getClass());
    String requestString = null;
    String[] requestItems = null;

    try {
      requestString = this.getContextValue(paramName);
      requestItems = convertStringToStringArray(requestString);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return requestItems;
  }

  private String[] convertStringToStringArray(String requestString) {
    String[] requestItems = null;
    // The value is split only when it contains a comma; otherwise the whole value becomes a
    // one-entry array, or [null] when the parameter is missing. For example, 10,11,12 gives three
    // entries and 10 gives [10]. String.split drops trailing empty pieces, so 10,11, gives two.
    if (null != requestString && -1 != requestString.indexOf(',')) {
      requestItems = requestString.split(",");
    } else {
      // only 1 item passed.
      requestItems = new String[] {requestString};
    }
    return requestItems;
  }

  /**
   * getLongArrayFromParam
   * 
   * @param paramName param's name
   * @return array of longs stored in the param
   * 
   * Array of longs can be passed in comma-separated, i.e. 1,2,3,4,5.
   * Will hold a single null entry if param did not exist.
   * Entries that did not convert to a long will be null.
   */
  private Long[] getLongArrayFromParam(String paramName) {
    LogPoint lp = logger.logEnteringMethod("getLongArrayFromParam", getClass());
    Long[] longs = null;

    try {
      String[] requestItems = getStringArrayFromParam(paramName);
      longs = convertStringArrayToLongs(requestItems);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }

    return longs;
  }

  private Long[] convertStringArrayToLongs(String[] requestItems) {
    // Entries are matched by index: 3,x,5 gives [3, null, 5]. Null or empty entries stay null with
    // no attempt to parse them. The input array itself must not be null.
    Long[] longs = new Long[requestItems.length];

    for (int i = 0; i < requestItems.length; i++) {
      String curr = requestItems[i];
      if (null != curr && 0 < curr.length()) {
        try {
          longs[i] = new Long(curr);
        } catch (Exception ex) {
          ExceptionHandler.logAndIgnoreException(ex);
          longs[i]=null;
        }
      }
    }
    return longs;
  }

  public ViewerFlowParameters getViewerFlowParameters() {
    ViewerFlowParameters vfp = null;
    LogPoint lp = logger.logEnteringMethod("getViewerFlowParameters");
    try {
      // Null when the flowParams page-flow bean cannot be obtained. Nearly every method here
      // checks for that and then does nothing.
      vfp = getAdfPageFlowBean("flowParams", ViewerFlowParameters.class);
    } catch (Exception e) {
      ExceptionHandler.logAndIgnoreException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return vfp;
  }

  public ImageWrapper getImageWrapper() {
    return getImageWrapper(false);
  }
  
  public ImageWrapper getImageWrapper(boolean resetWrapperType) {
    // The wrapper type is chosen only when the wrapper is first created. After that,
    // resetWrapperType runs only when the caller asks for it, as setCurrentImagingDocument does on
    // every document change.
    if (null == imageWrapper) {
      imageWrapper = new ImageWrapper();
      // Use the advanced viewer if the preference asks for it, otherwise
      // basic; auto launched file types use the native wrapper.
      Boolean displayAdvViewer = false;
      String viewerAutoLaunchFileExtensions = "";
      boolean viewerAutoLaunchAllExtensions = false;

      try {
        // A missing or unreadable preference is caught here, and the basic viewer stays selected.
        displayAdvViewer = (Boolean) getPreferences().get
        ("useAdvancedViewer");
      } catch (Exception ex) {
        logger.finer("Exception happened when getting Default "
            +"Mode preference. Using Basic viewer by default. ");
      }

      try {
        viewerAutoLaunchFileExtensions = new IpmSystemConfig().getViewerAutoLaunchFileExtensions();
        viewerAutoLaunchAllExtensions = new IpmSystemConfig().getViewerAutoLaunchAllExtensions();
      } catch (Exception ex) {
        logger.finer("Unable to get ViewerAutoLaunchFileExtensions: " + ex.getMessage());
      }
      
      ImagingDocument.WrapperType wrapperType = ImagingDocument.WrapperType.Image;

      // Auto launch takes precedence over the viewer preference. The configured value is searched
      // with String.contains for the MIME type, so a document of type image/tiff launches natively
      // whenever that text appears anywhere in the setting.
      if (viewerAutoLaunchAllExtensions
          || (viewerAutoLaunchFileExtensions != null
          && viewerAutoLaunchFileExtensions.contains(this.getMimeType()))) {
        wrapperType = ImagingDocument.WrapperType.Native;
      } else {
        if (displayAdvViewer) {
          wrapperType = ImagingDocument.WrapperType.Applet;
        } else {
          wrapperType = ImagingDocument.WrapperType.Image;
        }
      }
      imageWrapper.setWrapperType(wrapperType);
    } else if (resetWrapperType) {
      resetWrapperType();
    }
    return imageWrapper;
  }

  /**
   * Switches the wrapper to native for auto launched file types, or back to
   * basic or advanced when the current document is no longer auto launched.
   */
  public void resetWrapperType() {
	  
    // If reading the configuration fails, auto launch counts as off: a native wrapper is switched
    // back to basic or advanced, and any other type is left as it is.
    String viewerAutoLaunchFileExtensions = "";
    boolean viewerAutoLaunchAllExtensions = false;

    try {
      viewerAutoLaunchFileExtensions = new IpmSystemConfig().getViewerAutoLaunchFileExtensions();
      viewerAutoLaunchAllExtensions = new IpmSystemConfig().getViewerAutoLaunchAllExtensions();
    } catch (Exception ex) {
      logger.finer("Unable to get ViewerAutoLaunchFileExtensions: " + ex.getMessage());
    }
    
    // will need to reset the wrapper type only  if it is not native already
    if (imageWrapper.getWrapperType() != ImagingDocument.WrapperType.Native) {
      if (viewerAutoLaunchAllExtensions 
        || (!viewerAutoLaunchFileExtensions.isEmpty() 
            && viewerAutoLaunchFileExtensions.contains(this.getMimeType()))) {
        imageWrapper.setWrapperType(ImagingDocument.WrapperType.Native);
      }
    } else { // the wrapper is native, we want to set it back to basic or advance
      // This condition is the exact negation of the one above. A native wrapper therefore changes
      // only when the current MIME type is no longer auto launched, and it then returns to Applet
      // or Image according to the useAdvancedViewer preference.
      if (!viewerAutoLaunchAllExtensions && !(!viewerAutoLaunchFileExtensions.isEmpty() 
          && viewerAutoLaunchFileExtensions.contains(this.getMimeType()))) {
        
        Boolean displayAdvViewer = false;
        try {
          displayAdvViewer = (Boolean) getPreferences()
            .get ("useAdvancedViewer");
        } catch (Exception ex) {
          logger.finer("Exception happened when getting Default "
              +"Mode preference. Using Basic viewer by default. ");
        }
        
        ImagingDocument.WrapperType wrapperType = ImagingDocument.WrapperType.Image;
        if (displayAdvViewer) {
          wrapperType = ImagingDocument.WrapperType.Applet;
        }
        imageWrapper.setWrapperType(wrapperType);
      }
    }
  }

  /**
   * Retrieve the requested folder name.
   * Returns "default" if the flow parameters are not available.
   *
   * @return folderName Folder name from the request
   */
  public String getRequestedFolderName() {
    String requestFolderName = "default";

    LogPoint lp = logger.logEnteringMethod("getRequestedFolderName");
    try {
      ViewerFlowParameters vfp = getViewerFlowParameters();
      if (vfp == null) {
        return "default";
      }
      requestFolderName = vfp.getFolderName();
      logger.finest(lp, "Viewer is using folder: " + requestFolderName);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return requestFolderName;
  }

  /**
   * Retrieve the array of document Ids from the request (using the http param
   * name documentId)
   *
   * Also checks if the size of this array exceeds the selected max display
   * documents and creates a subset if so.
   * 
   * @return documentIds array
   */
  public String[] getRequestedDocumentIds() {
    LogPoint lp = logger.logEnteringMethod("getRequestedDocumentIds");
    try {
      // The ids are read from the request only the first time; later calls return the cached
      // array, which new URL parameters and tab closes may replace. For example,
      // documentId=a,b,c,d,e with maximumDocuments 3 keeps a,b,c, and a maximum of 0 or less means
      // no limit.
      if (null == requestedDocumentIds) {
        requestedDocumentIds = getStringArrayFromParam("documentId");
        int maxDocs = getMaximumDisplayDocuments();
        if (maxDocs > 0 && requestedDocumentIds.length > maxDocs) {
          requestedDocumentIds = Arrays.copyOfRange(requestedDocumentIds, 0, maxDocs);
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return requestedDocumentIds;
  }

  /**
   * Retrieve the array of document Versions from the request.
   *
   * Also checks if the size of this array exceeds the selected max display
   * documents and creates a subset if so.
   * 
   * @return documentVersions array
   */
  public Long[] getRequestedDocumentVersions() {
    LogPoint lp = logger.logEnteringMethod("getRequestedDocumentVersions");
    try {
      if (null == requestedDocumentVersions) {
        // The same trim as for the ids keeps the two arrays aligned index by index; version=1,,3
        // gives [1, null, 3].
        requestedDocumentVersions = getLongArrayFromParam("version");
        int maxDocs = getMaximumDisplayDocuments();
        if (maxDocs > 0 && requestedDocumentVersions.length > maxDocs) {
          requestedDocumentVersions = Arrays.copyOfRange(requestedDocumentVersions, 0, maxDocs);
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return requestedDocumentVersions;
  }
  
  /**
   * Get the requested value of the show tabs param
   * 
   * @return boolean
   */
  public Boolean getRequestedShowTabs() {
    LogPoint lp = logger.logEnteringMethod("getRequestedShowTabs");
    // Any failure, or missing flow parameters, hides the tabs.
    Boolean requestedShowTabs = false;

    try {
      ViewerFlowParameters vfp = getViewerFlowParameters();
      if (vfp != null) {
        requestedShowTabs = vfp.getShowTabs();
      }
    } catch (Exception e) {
      logger.logException(lp, e);
      requestedShowTabs = false;
    } finally {
      logger.exiting(lp);
    }

    return requestedShowTabs;
  }
  
  /**
   * Get the requested value of the show menu bar param
   * 
   * @return boolean
   */
  public Boolean getRequestedShowMenuBar() {
    LogPoint lp = logger.logEnteringMethod("getRequestedShowMenuBar");
    Boolean requestedShowMenuBar = false;

    try {
      ViewerFlowParameters vfp = getViewerFlowParameters();
      if (vfp != null) {
        requestedShowMenuBar = vfp.getShowMenuBar();
      }
    } catch (Exception e) {
      logger.logException(lp, e);
      requestedShowMenuBar = false;
    } finally {
      logger.exiting(lp);
    }

    return requestedShowMenuBar;
  }

  /**
   * Retrieves the Id of the document that should be selected in the tab list.
   *
   * @return Uid of the document
   */
  public int getRequestedSelectUid() {
    LogPoint lp = logger.logEnteringMethod("getRequestedSelectUid");
    try {
      if (null == requestedSelectUid) {
        String strSelId = getContextValue("selectId");
        
        // An absent or empty selectId becomes -1, which loadCurrentImagingDocument treats as no
        // selection.
        if (null != strSelId && 0 < strSelId.length()) {
          requestedSelectUid = Integer.parseInt(strSelId);
        } else requestedSelectUid = new Integer(-1);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return requestedSelectUid;
  }
  
  /**
   * Get the maximum documents to display from the preferences page
   * @return
   */
  public int getMaximumDisplayDocuments() {
    // Unboxes the maximumDocuments preference; getRequestedDocumentIds,
    // getRequestedDocumentVersions and getRequestedDocuments treat 0 or less as no limit.
    return ((Integer)getPreferences().get(
        "maximumDocuments"));
  }

  /**
   * Get the list of requested documents from the page flow
   * @return
   */
  public List<ImagingDocument> getRequestedDocuments() {
    List<ImagingDocument> currentList = null;
    LogPoint lp = logger.logEnteringMethod("getRequestedDocuments");
    try {
      ViewerFlowParameters vfp = getViewerFlowParameters();
      if (vfp != null) {
        currentList = vfp.getImagingDocuments();
        int maxDocs = getMaximumDisplayDocuments();
        // Trims the tail: the first loop steps over the first maxDocs entries and the second
        // removes the rest. For example, five documents with a maximum of 3 keep the first three
        // and drop two. The viewer then moves to the first document left, or to none if the list
        // emptied.
        if (maxDocs > 0 && currentList.size() > maxDocs) {
          ListIterator<ImagingDocument> iterDocs 
          = currentList.listIterator();
          int i = 0;
          while (iterDocs.hasNext() && ++i <= maxDocs) {
            iterDocs.next();
          }
          while (iterDocs.hasNext()) {
            iterDocs.next();
            iterDocs.remove();
          }
          if (0 < currentList.size()){
            redirectViewerToDoc(currentList.get(0));
          } else {
            redirectViewerToDoc(null);
          }
        }
        
        // Load the requested documents once, on the initial full render
        AdfFacesContext adfCtxt = AdfFacesContext.getCurrentInstance();
        // Only a full initial render, not a partial page request, loads the request's ids.
        // Clearing the flag first keeps a later render of the same bean from adding them again.
        if (loadRequestedDocuments && adfCtxt.isInitialRender()
            && !adfCtxt.isPartialRequest(FacesContext.getCurrentInstance())) {
          loadRequestedDocuments=false;
          loadRequestedDocuments(currentList);
        } 
        
        // loadDocument inserts new documents at the front, so loading can push the list past the
        // limit again. This second trim drops the tail, which holds the older entries, but unlike
        // the first it does not redirect the viewer.
        if (maxDocs > 0 && ( null != currentList) && currentList.size() > maxDocs) {
          ListIterator<ImagingDocument> iterDocs 
          = currentList.listIterator();
          int i = 0;
          while (iterDocs.hasNext() && ++i <= maxDocs) {
            iterDocs.next();
          }
          while (iterDocs.hasNext()) {
            iterDocs.next();
            iterDocs.remove();
          }
        }
      } else {
        reportErrorInUI(new Exception("In getRequestedDocuments, "
            + "the call to getViewerFlowParameters returned null."));
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return currentList;
  }
  
  /**
   * Used to force re-load of params when only new args are passed.
   * This code does not honor maximumDocs pref.
   * @param newParams
   */
  private void updateRequestedDocumentsFromNewParams(String newParams) {
    List<ImagingDocument> requestedDocuments = null;
    LogPoint lp = logger.logEnteringMethod("updateRequestedDocumentsFromNewParams");
    try {
      ViewerFlowParameters vfp = getViewerFlowParameters();
      if (vfp != null) {
        requestedDocuments = vfp.getImagingDocuments();

        Map<String, String> paramsMap = convertUrlToParamsMap(newParams);
        String docParam = "docId";
        // The ADF viewer names the id parameter docId, and the classic viewer names it documentId.
        if (!isViewerAdfByDefault()) {
          docParam = "documentId";
        }
        // Assigning to the fields as well makes later getRequestedDocumentIds and
        // getRequestedDocumentVersions calls return the new values rather than those of the first
        // request. No maximumDocuments trim is applied here.
        String[] requestDocumentIds =
            requestedDocumentIds =
                convertStringToStringArray(paramsMap.get(docParam));
        Long[] requestDocumentVersions =
            requestedDocumentVersions =
                convertStringArrayToLongs(convertStringToStringArray(
                    paramsMap.get("version")));
        boolean requestShowTabs = getRequestedShowTabs();
        boolean requestShowMenuBar = getRequestedShowMenuBar();;
        updateUIFromNewRequestInfo(requestedDocuments, requestDocumentIds,
            requestDocumentVersions, requestShowTabs, requestShowMenuBar);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }

  /**
   * Keeps the flow parameters in sync with the documents requested
   * through the request parameters.
   * @param requestedDocuments
   */
  private void loadRequestedDocuments(List<ImagingDocument> requestedDocuments) {
    LogPoint lp 
    = logger.logEnteringMethod("loadRequestedDocuments");
    try {
      // These getters cache their arrays, so this loads the ids from the first request unless
      // updateRequestedDocumentsFromNewParams or a tab close has replaced them.
      String[] requestDocumentIds = getRequestedDocumentIds();
      Long[] requestDocumentVersions = getRequestedDocumentVersions();
      boolean requestShowTabs = getRequestedShowTabs();
      boolean requestShowMenuBar = getRequestedShowMenuBar();;
      updateUIFromNewRequestInfo(requestedDocuments, requestDocumentIds,
          requestDocumentVersions, requestShowTabs,requestShowMenuBar);      
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }
  
  /**
   * Get the initial zoom set in the viewer preferences.
   * @return
   */
  public String getInitialZoom() {
    // Returns the ZoomLevel constant's name; actionListenerOpenAdvViewerDocument sends it as
    // INITIAL_ZOOM.
    ViewerOptions.ZoomLevel zoom = (ViewerOptions.ZoomLevel) getPreferences().get(
        "imageViewer_InitialZoom");
   
    return zoom.toString();
  }

  /**
   * Commit the NewRequestInfo to the UI elements - call whenever
   * there are params that need to be committed to the page flow.
   */
  private void updateUIFromNewRequestInfo(List<ImagingDocument> requestedDocuments,
      String[] requestDocumentIds, Long[] requestDocumentVersions,
      boolean requestShowTabs, boolean requestShowMenuBar) {
    // Versions pair with ids by position, and an id without a version slot gets null. For example,
    // ids [a, b] with versions [4] load a at version 4 and b with null. Loading stops at the first
    // id for which loadDocument returns false, which happens after an update has refreshed the
    // current document.
    ViewerOptions.ZoomLevel zoom = (ViewerOptions.ZoomLevel) getPreferences().get(
        "imageViewer_InitialZoom");
    for (int i = 0; i < requestDocumentIds.length; i++) {
      String documentId = requestDocumentIds[i];
      Long version = null;
      if (i < requestDocumentVersions.length) {
        version = requestDocumentVersions[i];
      }
      boolean continueLoading = loadDocument(requestedDocuments, documentId, version, zoom, 
          requestShowTabs, requestShowMenuBar);
      if (!continueLoading) {
        break;
      }
    }
  }
  
  /**
   * Loads the single document from the params.
   * @param documentId
   * @param version
   * @return false if loading of further documents should stop
   */
  private boolean loadDocument(List<ImagingDocument> currentList, String documentId, 
      Long version, ViewerOptions.ZoomLevel zoom, boolean requestShowTabs, boolean requestShowMenuBar) {
    // A null id comes from a missing parameter (the one-entry [null] array). It is skipped, as is
    // an empty one, without stopping the other ids.
    if (documentId == null || documentId.isEmpty()) {
      return true; ///////////// early exit
    }
    // if the document is already in the list, update the version and
    // continue.
    ImagingDocument curr = null;

    // Existing tabs are matched by document id, so requesting an open document reuses its tab and
    // uid instead of adding another.
    for (ImagingDocument doc : currentList) {
      if (documentId.equals(doc.getDocumentId())) {
        curr = doc;
        // reset show warning flag
        curr.getPropertiesDocumentBean().setShowMessageToUser(false);
        break;
      }
    }

    if (null == curr) {
      // not in the list yet, need to add one or more
      String[] docIds = documentId.split(",");
      for (String docId : docIds) {
        curr = new ImagingDocument(docId, version);
        curr.setUid(getNextUniqueId());
        curr.setDefaultZoom(zoom);
        currentList.add(0, curr);
      }
    } else {
      // version in the request, override any previous request
      if (null != version) {
        curr.setVersion(version);
      }
    }
    curr.setShowTabs(requestShowTabs);
    curr.setShowMenuBar(requestShowMenuBar);
    
    // Outside an update every loaded document becomes current in turn, so after a loop the last id
    // loaded is the one shown.
    if (!isUpdate) {
      setCurrentImagingDocument(curr);
    }

    // On an update of the current document, drop the requested version
    // and go back to the first page.
    if (isUpdate && documentId.equals(getCurrentImagingDocument().getDocumentId())) {
      ImagingDocument doc = getCurrentImagingDocument();
      doc.getRequestInfo().setVersion(null);
      // reset the page to 1 after edit/replace
      try {
        doc.getRequestInfo().getRenderOptions().setPageNumber(1);
      } catch (Exception ex) {
        ExceptionHandler.logException(ex);
      }
      // Setting the same document again rebinds the image wrapper, so the cleared version and page
      // 1 take effect.
      setCurrentImagingDocument(doc);
      isUpdate = false;
      return false; ///////////// early exit
    }
    return true;
  }

  /**
   * Sets the open document id and loads that document into the viewer.
   *
   * @param documentId
   *          the documentId to open.
   */
  public void setOpenDocumentId(String documentId) {
    this.openDocumentId = documentId;
    if (this.openDocumentId != null) {
      
      // In ADF mode the IPM context and the ViewerParameters document name are set before loading;
      // the name passed on is the one extractActualDocName derives from the id.
      if (isViewerAdfByDefault()) {  
        initializeIpmContext(documentId);
        ViewerParameterGrabber viewerParameters 
        = getAdfManagedBean(
           "ViewerParameters", ViewerParameterGrabber.class);
        viewerParameters.setViewerDocumentName(extractActualDocName(openDocumentId));
      }

      ViewerFlowParameters vfp = getViewerFlowParameters();
      List<ImagingDocument> currentList = vfp.getImagingDocuments();

      // Version isn't used, always use latest version
      loadDocument(
          currentList,
          documentId,
          null,
          (ViewerOptions.ZoomLevel) getSelectPreferenceAdv(InitialZoom.class),
          false, true);
    }
    // Re-arms the one-time load in getRequestedDocuments for the next initial render.
    loadRequestedDocuments = true;
  }

  public String getOpenDocumentId() {
    return this.openDocumentId;
  }

  /**
   * Called from the client when a document has been loaded into the viewer;
   * updates the cached rendering settings of the current document.
   *
   * @param clientEvent
   */
  public void handleDocumentLoaded(ClientEvent clientEvent) {
    LogPoint lp = logger.logEnteringMethod("handleDocumentLoaded");
    try {
      // Does nothing when no document is current; errors are logged and never reach the client.
      ImagingDocument doc = getCurrentImagingDocument();
      if (null != doc) {
        doc.updateCachedRenderingSettings();
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }

  public boolean handleDocumentUpdated(Document doc, String newDocumentId) {
    return true;
  }

  public void handleUnload(ClientEvent event) {
    // Cleanup documents
    ImagingDocument doc = getCurrentImagingDocument();
    // releaseDocument runs before the doExit navigation, while the flow parameters that hold the
    // document can still be reached.
    if (null != doc) doc.releaseDocument();
    
    FacesContext ctxt = FacesContext.getCurrentInstance();
    NavigationHandler nav = ctxt.getApplication().getNavigationHandler();
    nav.handleNavigation(ctxt, "", "doExit");
  }

  public long getCurrentVersion() {
    // With no current document the result is 1. A document whose properties carry no version falls
    // back to getMaxVersion, which reads the properties of the unversioned lookup.
    Long version = 1L;

    ImagingDocument currentImagingDocument = getCurrentImagingDocument();
    if (null != currentImagingDocument) {
      version = currentImagingDocument.getDocument().getProperties().getVersion();
      if ((null == version)) {
        // if requested version is null, use the latest version
        version = getMaxVersion();
      }
    }

    return version;
  }
  
  public void setCurrentVersion(long version) {
    // The value is kept for versionDialogListener and is also applied to the current document
    // right away.
    spinBoxRequestedVersion = new Long(version);
    ImagingDocument curr = getCurrentImagingDocument();
    if (null != curr) {
      curr.setVersion(version);
    }
  }
  
  public String getMimeType() {
    String mimeType = "";
    ImagingDocument curr = getCurrentImagingDocument();
    if (curr != null) {
      String documentId = curr.getDocumentId();
      
      // An empty string is returned when there is no current document or id, or when the lookup
      // fails; failures are also reported in the UI. Only the PROPERTIES section is requested.
      if (null != documentId && 0 < documentId.length()) {
        try {
          // Note that the version is null.
          Document docProps = getDocument(
              documentId, null, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
          if (null != docProps && null != docProps.getProperties()) {
            mimeType = docProps.getProperties().getMimeType();
          }
        } catch (Exception e) {
          reportErrorInUI(e);
        }
      }
    }
    return mimeType;
  }
  
  public long getMaxVersion() {
    // Stays 0 when the id is empty or the lookup fails.
    long maxVersion = 0;
    String documentId = getCurrentImagingDocument().getDocumentId();
    
    if (null != documentId && 0 < documentId.length()) {
      try {
        // Note that the version is null.
        Document docProps = getDocument(
            documentId, null, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
        if (null != docProps && null != docProps.getProperties()) {
          maxVersion = docProps.getProperties().getVersion();
        }
      } catch (Exception e) {
        reportErrorInUI(e);
      }
    }
    return maxVersion;
  }

  public boolean handleEditCancel(Document doc) {
    return true;
  }

  public void handleFileSelect(Document doc, String fileUrl) {
    LogPoint lp = logger.logEnteringMethod("handleFileSelect");
    try {
      ImagingDocument currDoc = getCurrentImagingDocument();
      // Compared by reference, so only the exact Document object of the current tab is acted on.
      if (null == currDoc || currDoc.getDocument() != doc) {
        // Not the current document, nothing to do
        return;
      }
      // The script runs only when the page has at least two frames, and it addresses the applet
      // element inside the second frame.
      String script = 
    "if(1<window.frames.length){window.frames[1].document.getElementById("
          + "'oracleAdvVwrApplet')";
      // A non-empty URL opens the file in the applet. An empty or null URL closes it and clears
      // displayFileUrl.
      if (null != fileUrl && 0 != fileUrl.length()) {
        displayFileUrl = fileUrl.toString();
        // Escape backslash first, so the quote escapes are not doubled.
        displayFileUrl = displayFileUrl.replaceAll("\\\\", "\\\\\\\\");
        // Escape the single quote.
        displayFileUrl = displayFileUrl.replaceAll("'", "\\\\'");
        
        if (!displayFileUrl.matches("^(https?|tcp|ftp|file)://.*")) {
          // URL doesn't have protocol specification, assume local filesystem.
          displayFileUrl = "file:///" + displayFileUrl;
        }
        // The escaped URL sits inside single quotes in the script; the escaping above keeps a
        // quote or backslash in the path from ending or altering that JavaScript string.
        script += ".open('"+displayFileUrl+"',1);}";
      } else {
        displayFileUrl = "";
        script += ".close()};";
      }
      executeClientScript(script);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }

  public SimpleMenuModel getTabsForDocuments() {
    // Built once from the requested documents; removeDocumentsfromList rebinds its data when tabs
    // close.
    if (null == listMenuModelDocuments) {
      listMenuModelDocuments = new SimpleMenuModel(getRequestedDocuments());
    }
    return listMenuModelDocuments;
  }
  
  public String handleTabSwitch(ActionEvent event) {
    String result = "";
    // Check that a document edit isn't in-flight first
    ViewerFlowParameters vfp = getViewerFlowParameters();
    if (vfp != null) {
      // A tab switch is refused while the folder's viewer is updating, and a message is shown, so
      // an edit in progress keeps its document.
      if (viewerIsUpdating(vfp.getFolderName())) {
        reportMessageInUI(getResourceStrings().getUserViewerString
          ("UPDATE_PROBLEM_ACTIVE_UPDATE"));
        return "";
      }
      // getRowData gives the document of the tab that raised the event, and its uid selects it.
      result = setCurrentId(
          ((ImagingDocument)getTabsForDocuments().getRowData()).getUid());
      if (isViewerAdfByDefault()) {
        setCurrentAdfViewerDoc();
      }
    }
    return result; 
  }

  public Boolean getShowTabs() {
    if (!getRequestedShowTabs()) {
      return false;
    }
    return true;
  }
  
  public Boolean getShowMenuBar() {
    if (!getRequestedShowMenuBar()) {
      return false;
    }
    return true;
  }
  
  public String getTopHeight() {
    LogPoint lp = logger.logEnteringMethod("getTopHeight");
    try {
      try {
        // Heights in pixels, as strings: 23 without the tab strip and 46 with it. A failure falls
        // back to 23.
        if (!getShowTabs()) {
          return "23";
        }
        return "46";
      } catch (Exception e) {
        logger.logException(lp, e);
        return "23";
      }
    } finally {
      logger.exiting(lp);
    }
  }

  public String getCurrentDocumentId() {
    ImagingDocument id = 
        getCurrentImagingDocument();
    if (id != null) {
      Document d = id.getDocument();
      if (d != null) {
        String did = d.getId();
        if (did != null) {
          return did;
        }
      }
    }
    return "";
  }

  public ImagingDocument getRcCurrentImagingDocument() {
    return getCurrentImagingDocument();
  }
  
  public ImagingDocument getCurrentImagingDocument() {
    LogPoint lp = logger.logEnteringMethod("getCurrentImagingDocument");
    ImagingDocument currentImagingDocument = null;

    try {
      ViewerFlowParameters vfp = getViewerFlowParameters();
      if (vfp != null) {
        // The flow parameters cache the current document. On a miss it is chosen by
        // loadCurrentImagingDocument and stored, so later calls in the same flow skip the search.
        // The search goes through getRequestedDocuments and can therefore trigger the one-time
        // load.
        currentImagingDocument = vfp.getImagingDocument();
        if (null == currentImagingDocument) {
          currentImagingDocument = loadCurrentImagingDocument();
          vfp.setImagingDocument(currentImagingDocument);
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return currentImagingDocument;
  }
  
  public String getDocumentTitle() {
    String retVal = "";
    
    final String EXCP_STR = "getDocumentTitle";
    logger.logEnteringMethod(EXCP_STR);
    try {
      ImagingDocument id = getCurrentImagingDocument();
      if (id != null) {
        // A name such as Invoice becomes "- Invoice". A null name or no document gives an empty
        // string.
        retVal = id.getDocumentName();
        if (retVal == null) {
          retVal = "";
        } else {
          retVal = "- " + retVal;
        }
      } else {
        retVal = "";
      }
    } catch (Exception e) {
      reportErrorInUI(e);
      retVal = "";
    }
    return retVal;
  }

  /**
   * Finds the imaging document to show first: the one with the requested
   * select id, otherwise the first requested document.
   * @return
   */
  private ImagingDocument loadCurrentImagingDocument() {
    LogPoint lp = logger.logEnteringMethod("loadCurrentImagingDocument");
    ImagingDocument curr = null;

    try {
      List<ImagingDocument> docs = getRequestedDocuments();
      // The labelled block lets a match leave both the loop and the block with one break. With
      // selectId -1 or no match, curr stays null and the first document is used.
      findSelected: {
        if (null == curr) {
          // Next try selectId, actually find doc with that Uid
          int selectId = getRequestedSelectUid();
          if (-1 != selectId) {
            for (ImagingDocument doc : docs) {
              if (doc.getUid() == selectId) {
                curr = doc;
                break findSelected;
              }
            }
          }
        }
      }
      if (null == curr && !docs.isEmpty()) {
        curr = docs.get(0); // default to first on the list
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }

    return curr;
  }
  
  public String getViewerTabSwitchOutcomeExpression() {
    return "ViewerStateChangeUpdate";
  }

  /**
   * Set the current (open tabs) ID
   * @param newId - the new ID to set as current
   * @return
   */
  public String setCurrentId(int newId) {
    final String EXCP_STR = "setCurrentId";

    LogPoint lp = logger.logEnteringMethod(EXCP_STR);

    try {
      // -1 means no selection and changes nothing. Nothing changes either when no document is
      // current yet.
      if (-1 != newId) {
        ImagingDocument.WrapperType oldWrapper = ImagingDocument.WrapperType.Image;
        ImagingDocument curr = getCurrentImagingDocument();

        if (null != curr) {
          curr = null;
          List<ImagingDocument> docs = getRequestedDocuments();
          for (ImagingDocument doc : docs) {
            if (doc.getUid() == newId) {
              curr = doc;
              break;
            }
          }
          // Default to showing first ID if selected uid was not found (danger: 
          // this could end-up hiding a document that should be visible).
          if (null == curr && docs.size() > 0) {
            curr = docs.get(0);
          }
          setCurrentImagingDocument(curr);
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "";
  }

  /**
   * Set the current ImagingDocument (in-memory cache)
   * @param document
   */
  public void setCurrentImagingDocument(ImagingDocument document) {
    LogPoint lp = logger.logEnteringMethod("setCurrentImagingDocument");
    try {
      ViewerFlowParameters vfp = getViewerFlowParameters();
      if (vfp != null) {
        // The flow parameters must hold the new document before getImageWrapper(true) runs,
        // because resetWrapperType reads the MIME type of whatever getCurrentImagingDocument
        // returns. Passing null clears the current document.
        vfp.setImagingDocument(document);
        getImageWrapper(true).setCurrentImagingDocument(
            document, isUpdate);
        
        // The mode menu items are bound only when the page includes them. When present, their
        // check marks follow the wrapper type, and both items are re-rendered in the partial
        // refresh whichever branch runs.
        if ((null != document) && (null != menuItemModeAdvanced)) {
          AdfFacesContext ctxt = AdfFacesContext.getCurrentInstance();
          boolean isApplet = ImagingDocument.WrapperType.Applet == getImageWrapper().getWrapperType();
          
          menuItemModeAdvanced.setSelected(isApplet);
          menuItemModeNormal.setSelected(!isApplet);

          if(isApplet){
            ctxt.addPartialTarget(menuItemModeAdvanced);
            ctxt.addPartialTarget(menuItemModeNormal);
          } else {
            ctxt.addPartialTarget(menuItemModeNormal);
            ctxt.addPartialTarget(menuItemModeAdvanced);          
          }
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }
  
  /**
   * Returns the map of viewer preferences, initializing it on first use.
   *
   * @return the Map of preferences which should be used in the view layer
   */
  public Map getPreferences() {
    // Built once per bean. A failure leaves it null, and it is retried on the next call.
    if (null == prefs) {
      LogPoint lp = logger.logEnteringMethod("getPreferences");
      try {
        prefs = getInitialPreferences();
      } catch (Exception e) {
        logger.logException(lp, e);
      } finally {
        logger.exiting(lp);
      }
    }
    return prefs;
  }

  /**
   * Builds the map of viewer preferences from the user preferences and the
   * hidePanels/showPanels request parameters, and updates the session flags
   * for the panel positions.
   *
   * @return a map of the initial preferences
   */
  public Map getInitialPreferences() {
    Map initialPrefs = new HashMap();
    // Stored preferences come first. The request's hidePanels and showPanels then override panel
    // placement in this map only, without changing what is stored.
    loadPreferenceDefaults(initialPrefs);

    String hidePref = ViewerOptions.PanelPosition.HIDE.toString();
    List<PanelsCollapsedType> panelsCollapsed = getPanelsCollapsedType();
    
    // THUMBNAILS has no case, so it changes no placement here; ALL sets all three placements to
    // HIDE.
    for (PanelsCollapsedType hideType : panelsCollapsed) {
      switch (hideType) {
        case HISTORY:
          initialPrefs.put(
              "panelPlacement_"
              + ViewerOptions.PanelSelection.HISTORY, hidePref);
          break;
        case PROPERTIES:
          initialPrefs.put(
              "panelPlacement_"
              + ViewerOptions.PanelSelection.PROPERTIES, hidePref);
          break;
        case STICKYNOTES:
          initialPrefs.put(
              "panelPlacement_"
              + ViewerOptions.PanelSelection.STICKYNOTES, hidePref);
          break;
        case ALL:
          initialPrefs.put(
              "panelPlacement_"
              + ViewerOptions.PanelSelection.HISTORY, hidePref);
          initialPrefs.put(
              "panelPlacement_"
              + ViewerOptions.PanelSelection.PROPERTIES, hidePref);
          initialPrefs.put(
              "panelPlacement_"
              + ViewerOptions.PanelSelection.STICKYNOTES, hidePref);
      }
    }
    //Update session flags to help initialize panels to left position, if needed
    FacesContext facesContext = FacesContext.getCurrentInstance();
    // The session flags record only LEFT or BOTTOM placements; HIDE leaves any earlier flag as it
    // was.
    if (null != facesContext) {
      Map sessionMap = facesContext.getExternalContext().getSessionMap();
      Object propObj = initialPrefs.get("panelPlacement_"
          + ViewerOptions.PanelSelection.PROPERTIES);
      if (propObj != null) {
          if (ViewerOptions.PanelPosition.LEFT.toString().equals(propObj.toString())) {
              sessionMap.put(ImagingUIConstants.IS_PROPERTIES_TAB_ON_LEFT, Boolean.TRUE);
          } else if (ViewerOptions.PanelPosition.BOTTOM.toString().equals(propObj.toString())){
              sessionMap.put(ImagingUIConstants.IS_PROPERTIES_TAB_ON_LEFT, Boolean.FALSE);
          }
      }
      propObj = initialPrefs.get("panelPlacement_"
          + ViewerOptions.PanelSelection.HISTORY);
      if (propObj != null) {
          if (ViewerOptions.PanelPosition.LEFT.toString().equals(propObj.toString())) {
              sessionMap.put(ImagingUIConstants.IS_HISTORY_TAB_ON_LEFT, Boolean.TRUE);
          } else if (ViewerOptions.PanelPosition.BOTTOM.toString().equals(propObj.toString())){
              sessionMap.put(ImagingUIConstants.IS_HISTORY_TAB_ON_LEFT, Boolean.FALSE);
          }
      }
      propObj = initialPrefs.get("panelPlacement_"
          + ViewerOptions.PanelSelection.STICKYNOTES);
      if (propObj != null) {
          if (ViewerOptions.PanelPosition.LEFT.toString().equals(propObj.toString())) {
              sessionMap.put(ImagingUIConstants.IS_STICKYNOTES_TAB_ON_LEFT, Boolean.TRUE);
          } else if (ViewerOptions.PanelPosition.BOTTOM.toString().equals(propObj.toString())){
              sessionMap.put(ImagingUIConstants.IS_STICKYNOTES_TAB_ON_LEFT, Boolean.FALSE);
          }
      }
  }  
    return initialPrefs;
  }

  private void loadPreferenceDefaults(Map prefMap) {
    prefMap.put("useAdvancedViewer",
                getBooleanPreference(UseAdvancedViewerByDefault.class));
    prefMap.put("maximumDocuments",
                getIntegerPreference(MaximumDocuments.class));
    prefMap.put("splitterPosition_TopAndBottom",
                getIntegerPreference(BottomAreaHeight.class));
    prefMap.put("splitterPosition_TopLeftAndRight",
                getIntegerPreference(LeftAreaWidth.class));
    prefMap.put("splitterCollapsed_TopLeft",
                getBooleanPreference(LeftAreaCollapsed.class));
    prefMap.put("splitterCollapsed_Bottom",
                getBooleanPreference(BottomAreaCollapsed.class));
    // Placements are stored as the PanelPosition name string, which isPanelVisible and the toggle
    // and flip handlers compare against.
    prefMap.put("panelPlacement_"
                + ViewerOptions.PanelSelection.HISTORY,
                getSelectPreferenceAdv(HistoryPanelOnLeft.class).toString());
    prefMap.put("panelPlacement_"
                + ViewerOptions.PanelSelection.PROPERTIES,
                getSelectPreferenceAdv(PropertiesPanelOnLeft.class).toString());
    prefMap.put("panelPlacement_"
                + ViewerOptions.PanelSelection.STICKYNOTES,
                getSelectPreferenceAdv(StickyNotesPanelOnLeft.class).toString());
    // The zoom is stored as the ZoomLevel constant itself, not its name; getInitialZoom,
    // getViewerFitMode and getViewerInitialZoom cast it back.
    prefMap.put("imageViewer_InitialZoom",
                getSelectPreferenceAdv(InitialZoom.class));
    ViewerOptions.PanelSelection panelSel 
    = (ViewerOptions.PanelSelection)
        getSelectPreferenceAdv(LeftAreaSelectedPanel.class);
    // If the preferred left panel is not placed LEFT, the first PanelSelection constant placed
    // LEFT takes its place; if none is, the preferred one is kept. For example, with HISTORY
    // preferred but hidden and PROPERTIES on the left, openPanel_TopLeft becomes PROPERTIES.
    if (!isPanelVisible(prefMap, panelSel, ViewerOptions.PanelPosition.LEFT)) {
      // current show pref is hidden, find first visible and use that
      for (ViewerOptions.PanelSelection panel : ViewerOptions.PanelSelection.values()) {
        if (panel != panelSel) {
          if (isPanelVisible(prefMap, panel, ViewerOptions.PanelPosition.LEFT)) {
            panelSel = panel;
            break;
          }
        }
      }
    }
    prefMap.put("openPanel_TopLeft", panelSel.toString());

    panelSel = (ViewerOptions.PanelSelection)
        getSelectPreferenceAdv(BottomAreaSelectedPanel.class);
    // The same fallback applies to the bottom area, matching BOTTOM placements.
    if (!isPanelVisible(prefMap, panelSel, ViewerOptions.PanelPosition.BOTTOM)) {
      // current show pref is hidden, find first visible and use that
      for (ViewerOptions.PanelSelection panel : ViewerOptions.PanelSelection.values()) {
        if (panel != panelSel) {
          if (isPanelVisible(prefMap, panel, ViewerOptions.PanelPosition.BOTTOM)) {
            panelSel = panel;
            break;
          }
        }
      }
    }
    prefMap.put("openPanel_Bottom", panelSel.toString());
  }

  /**
   * Prefix for the MIME image paths in getMimeImages; it is empty here.
   */
  public String getPathPrefix() {
    return "";
  }

  /**
   * A null document clears the current document directly, because setCurrentId needs a uid. Either
   * way the outcome is RefreshViewer.
   */
  private String redirectViewerToDoc(ImagingDocument doc) {
    LogPoint lp = logger.logEnteringMethod("redirectViewerToDoc");
    try {
      if (null == doc) {
        setCurrentImagingDocument(doc);
      } else {
        setCurrentId(doc.getUid());
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "RefreshViewer";
  }
  
  /**
   * Packs the current document's properties and permission flags into a ticket and asks the client
   * to fetch the advanced viewer's JNLP. It always returns an empty outcome, and failures are only
   * logged.
   */
  public String actionListenerOpenAdvViewerDocument(ActionEvent actionEvent) {
    LogPoint lp = logger.logEnteringMethod("actionListenerOpenAdvViewerDocument");
    try {
      
      HttpServletRequest hsr =
          (HttpServletRequest)
              (FacesContext.getCurrentInstance().getExternalContext().getRequest());
      Cookie[] cookies = hsr.getCookies();
      String allCookies = getViewerCookieString(cookies);
      
      // imageWrapper is created by getImageWrapper; if that has not run yet, this call throws, and
      // the launch is only logged.
      String documentId
              = imageWrapper.getCurrentImagingDocument().getDocumentId();
      
      Long version
              = imageWrapper.getCurrentImagingDocument().getDocument().getProperties().getVersion();
      
      boolean isAlta = ServerInfo.isFusionAppsMode();
      // Document id 0 or an empty id counts as a new document.
      boolean isNew = ((documentId.equals("0") || documentId.length() == 0));
      // Flags are summed from distinct bits, so the sum equals a bitwise OR. For example, a new
      // document that the user may annotate, in Fusion Apps mode, gives 0x01 + 0x10 + 0x20 = 49.
      int flags = 0;
      if (isNew) {
        flags += IS_NEW;
      }
      if (imageWrapper.getCanModifyAnnotations()) {
        flags += CAN_MODIFY_ANNOTATIONS;
      }
      if (imageWrapper.isLatestVer()) {
        flags += ISLATESTVER;
      }
      if (imageWrapper.isCanLock()) {
        flags += CANLOCK;
      }
      if (imageWrapper.isCanAnnotate()) {
        flags += CAN_ANNOTATE;
      }
      if (isAlta) {
        flags += IS_ALTA;
      }
      if (imageWrapper.getCurrentAuditStatus()) {
        flags += IS_AUDITED;
      }

      Map<String, String> props = new HashMap<String, String>();
      props.put("LOCALE", imageWrapper.getAppletLocale());
      props.put("USERNAME", imageWrapper.getUserPrincipalName());
      props.put("DOCUMENTID", documentId);
      // A null or zero version is sent as an empty value.
      props.put("VERSION", ((null == version || 0 == version) ? "" : version.toString()));
      props.put("COOKIES", allCookies);
      props.put("ANNOTATIONSSECURITY", imageWrapper.getAnnotSecurity());
      props.put("ORIGINALFILENAME", imageWrapper.getOrigFilename());
      props.put("STARTPAGE", imageWrapper.getCurrentPageNumber() + "");
      props.put("DATE_FORMAT", imageWrapper.getDateFormat());
      props.put("NUMBER_FORMAT", imageWrapper.getNumberFormat());
      props.put("GROUPING_SEPARATOR", imageWrapper.getGroupingSeparator());
      props.put("DECIMAL_SEPARATOR", imageWrapper.getDecimalSeparator());
      props.put("ENDPAGE", imageWrapper.getEndPage() + "");
      props.put("TIME_FORMAT", imageWrapper.getTimeFormat());
      props.put("TIMEZONE", imageWrapper.getTimeZoneFormat());
      props.put("INITIAL_ZOOM", getInitialZoom());
      props.put("FLAGS", flags + "");

      StringBuffer sb = new StringBuffer();

      boolean firstParam = true;

      for (String key:props.keySet()) {
        if (firstParam) {
          sb.append(key + "=");
          firstParam = false;
        } else {
          sb.append("&" + key + "=");
        }
        sb.append(URLEncoder.encode(props.get(key) + "", "UTF-8").replace("+", "%20"));
      }

      // Before the string that goes into the ticket is built, COOKIES is replaced by the filtered
      // list. That list leaves out JSESSIONID, OAM_ID and any name containing SESSION, SSO, OAM,
      // AUTH or TOKEN.
      props.put("COOKIES", getPersistableViewerCookieString(cookies));

      sb = new StringBuffer();

      firstParam = true;

      // Each value is URL-encoded as UTF-8, with + turned into %20; a file name My File is sent as
      // ORIGINALFILENAME=My%20File. The key order follows HashMap iteration and is not defined.
      for(String key:props.keySet()) {
        if (firstParam){
          sb.append(key + "=");
          firstParam = false;
        } else {
          sb.append("&" + key + "=");
        }
        sb.append(URLEncoder.encode(props.get(key) + "", "UTF-8").replace("+", "%20"));
      }

      TicketService ticketService = getTicketService();
      String key1 = UUID.randomUUID().toString();
      String key2 = UUID.randomUUID().toString();

      Date expiryDate = new Date();
      // 60 * 15 * 1000 = 900000 ms, so the ticket expires 15 minutes from now.
      expiryDate.setTime(expiryDate.getTime() + 60 * 15 * 1000);

      Ticket ticket = new Ticket();
      ticket.setExpiration(expiryDate);
      ticket.setTicketExpires(true);
      // The ticket is single-use and expires. The two random UUID keys travel with its id to the
      // JNLP request.
      ticket.setSingleUse(true);
      ticket.addParameter(new TicketParameter("ToolName", "JNLP"));
      ticket.addParameter(new TicketParameter("k1", key1));
      ticket.addParameter(new TicketParameter("k2", key2));
      
      // Split the parameter string into ticket parameters of 190 characters
      int stringTokenNumber = 0;
      // Parameters j0, j1 and so on carry the string 190 characters at a time. A 400-character
      // string gives j0 (0-189), j1 (190-379) and j2 (380-399), and an empty string adds none.
      for (int start = 0; start < sb.length(); start += 190) {
        ticket.addParameter(new TicketParameter("j" + stringTokenNumber++, sb.substring(start, Math.min(sb.length(), start + 190))));
      }

      String ticketId = ticketService.createTicket(ticket);
      jnlpCall(ticketId, key1, key2, "JNLP");

    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "";
  }


  /**
   * Builds the same kind of ticket as actionListenerOpenAdvViewerDocument, with tool JNLPPRINT and
   * a print-specific parameter set.
   */
  public void actionListenerOpenPrintApplet(ClientEvent clientEvent) {
    LogPoint lp = logger.logEnteringMethod("actionListenerOpenPrintApplet");
    try {

      HttpServletRequest hsr =
          (HttpServletRequest)
              (FacesContext.getCurrentInstance().getExternalContext().getRequest());
      Cookie[] cookies = hsr.getCookies();
      String allCookies = getViewerCookieString(cookies);
      
      Map<String, String> props = new HashMap<String, String>();
      props.put("LOCALE", imageWrapper.getAppletLocale());
      props.put("USERNAME", imageWrapper.getUserPrincipalName());
      
      // In ADF mode the print applet gets the content server dID of the revision found by document
      // name and the visible page count from the ADF viewer's document. Otherwise it gets the
      // imaging id and end page from the wrapper.
      if (isViewerAdfByDefault()) {
        Revision revision = null;
        String dID = null;

        revision
                = DocumentManager.getInstance().
                    findByDDocName(
                       null,
                       extractActualDocName(imageWrapper.getCurrentImagingDocument().getDocumentId()),
                    true);
        
        // When no revision matches, dID stays null, and the encoding loop sends DOCUMENTID_0 as
        // the text null.
        if (revision != null) {
          dID = revision.getDID().toString();
        }

        props.put("DOCUMENTID_0", dID);
        oracle.imaging.viewer.view.ImagingDocument document;
        String serverInstance = null;
        ViewerBean viewerBean = ObjectLocator.getViewerBean();
        serverInstance = viewerBean.getServerInstance();
        document = ImagingDocumentProvider.getInstance().getImagingDocument(serverInstance, dID);
        int pageCount = document.getVisiblePageCount();
        props.put("ENDPAGE_0", String.valueOf(pageCount));
      } else {
        props.put("DOCUMENTID_0", imageWrapper.getCurrentImagingDocument().getDocumentId());
        props.put("ENDPAGE_0", imageWrapper.getCurrentImagingDocument().getEndPage() + "");
      }
      // Keys carry a _0 suffix; one document is sent, at index 0.
      props.put("VERSION_0", getCurrentVersion() + "");
      props.put("TITLE_0", imageWrapper.getCurrentImagingDocument().getDocFilename());
      // When the redacted-document setting is on and the current document is redacted, annotations
      // are printed whatever the user chose.
      if (getDisableOriginalInViewerForRedactedDocuments()) {
        props.put("PRINTRENDERANNOTS", "TRUE");
      } else {
        props.put("PRINTRENDERANNOTS", getPrintWithAnnots() ? "TRUE" : "FALSE");
      }
      props.put("PRINTSTICKYNOTES", getPrintStickyNotes() ? "TRUE" : "FALSE");

      props.put("COOKIES", allCookies);
      props.put("ADFVIEWERBYDEFAULT", isViewerAdfByDefault() ? "TRUE" : "FALSE");
      
      StringBuffer sb = new StringBuffer();

      boolean firstParam = true;

      for(String key:props.keySet()) {
        if (firstParam){
          sb.append(key + "=");
          firstParam = false;
        } else {
          sb.append("&" + key + "=");
        }
        sb.append(URLEncoder.encode(props.get(key) + "", "UTF-8").replace("+", "%20"));
      }
      props.put("COOKIES", getPersistableViewerCookieString(cookies));
      sb = new StringBuffer();

      firstParam = true;

      for(String key:props.keySet()) {
        if (firstParam){
          sb.append(key + "=");
          firstParam = false;
        } else {
          sb.append("&" + key + "=");
        }
        sb.append(URLEncoder.encode(props.get(key) + "", "UTF-8").replace("+", "%20"));
      }
      TicketService ticketService = getTicketService();
      String key1 = UUID.randomUUID().toString();
      String key2 = UUID.randomUUID().toString();

      Date expiryDate = new Date();
      expiryDate.setTime(expiryDate.getTime() + 60 * 15 * 1000);

      Ticket ticket = new Ticket();
      ticket.setExpiration(expiryDate);
      ticket.setTicketExpires(true);
      ticket.setSingleUse(true);
      ticket.addParameter(new TicketParameter("ToolName", "JNLPPRINT"));
      ticket.addParameter(new TicketParameter("k1", key1));
      ticket.addParameter(new TicketParameter("k2", key2));

      // Split the parameter string into ticket parameters of 190 characters
      int stringTokenNumber = 0;
      for (int start = 0; start < sb.length(); start += 190) {
        ticket.addParameter(new TicketParameter("j" + stringTokenNumber++, sb.substring(start, Math.min(sb.length(), start + 190))));
      }

      String ticketId = ticketService.createTicket(ticket);
      jnlpCall(ticketId, key1, key2, "JNLPPRINT");

    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return ;
  }

  private String getViewerCookieString(Cookie[] cookies) {
    // Joins every named cookie as name=value with a trailing separator, for example a=1; b=2; . No
    // cookies gives an empty string.
    if (cookies == null) {
      return "";
    }
    
    StringBuffer cookieString = new StringBuffer();
    for (Cookie cookie : cookies) {
      if (null != cookie
          && null != cookie.getName()) {
        cookieString.append(cookie.getName() + "=" + cookie.getValue() + "; ");
      }
    }
    
    return cookieString.toString();
  }

  /**
   * Uses the same format as getViewerCookieString, but keeps only cookies that pass
   * shouldForwardViewerCookie.
   */
  private String getPersistableViewerCookieString(Cookie[] cookies) {
    if (cookies == null) {
      return "";
    }

    StringBuffer cookieString = new StringBuffer();
    for (Cookie cookie : cookies) {
      if (shouldForwardViewerCookie(cookie)) {
        cookieString.append(cookie.getName() + "=" + cookie.getValue() + "; ");
      }
    }

    return cookieString.toString();
  }

  private boolean shouldForwardViewerCookie(Cookie cookie) {
    if (cookie == null || cookie.getName() == null) {
      return false;
    }

    // Upper-casing with Locale.ENGLISH keeps the match independent of the server's default locale.
    // For example, my_sso_pref becomes MY_SSO_PREF and is left out, while theme is kept.
    String cookieName = cookie.getName().toUpperCase(Locale.ENGLISH);

    return !cookieName.equals("JSESSIONID")
            && !cookieName.equals("OAM_ID")
            && !cookieName.contains("SESSION")
            && !cookieName.contains("SSO")
            && !cookieName.contains("OAM")
            && !cookieName.contains("AUTH")
            && !cookieName.contains("TOKEN");
  }


  public void jnlpCall(String ticketId, String key1, String key2, String tool) {
    LogPoint lp
    = logger.logEnteringMethod("jnlpCall");
    try {

      // The result is the relative URL jnlp/getJnlp?k1=...&k2=...&k3=ticket id&tool=JNLP or
      // JNLPPRINT&driver=true, with each value encoded like the ticket parameters. It is handed to
      // the client function imagingAdf_openAdvViewerWindow.
      StringBuffer sb = new StringBuffer("jnlp/getJnlp");
      sb.append("?k1=" + URLEncoder.encode(key1 + "", "UTF-8").replace("+", "%20"));
      sb.append("&k2=" + URLEncoder.encode(key2 + "", "UTF-8").replace("+", "%20"));
      sb.append("&k3=" + URLEncoder.encode(ticketId + "", "UTF-8").replace("+", "%20"));
      sb.append("&tool=" + URLEncoder.encode(tool + "", "UTF-8").replace("+", "%20"));
      sb.append("&driver=true");

      String command
              = "imagingAdf_openAdvViewerWindow(\"" + sb + "\");";

      executeClientScript(command);

    } catch (Exception e) {
      logger.logException(lp, e);
      // Failures are both logged and shown to the user.
      reportErrorInUI(e);
    } finally {
      logger.exiting(lp);
    }
  }

  public String actionListenerEmailDocument(ActionEvent actionEvent) {
    LogPoint lp = logger.logEnteringMethod("actionListenerEmailDocument");
    try {
      ImagingDocument curr = getCurrentImagingDocument();
      // Only the document id goes into the AWVWR tool parameters, together with the localized
      // subject.
      if (null != curr && null != curr.getDocumentId()) {
        String subjectMsg 
        = getResourceStrings().getCommonString("MESSAGE_EMAIL_SUBJECT");
        ToolParameters tps = new ToolParameters();
        tps.addToolParameter("DocumentId", curr.getDocumentId());
        emailUrlToolCall("AWVWR", tps, subjectMsg);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "";
  }
  
  public String closeCurrentTab_action() {
    LogPoint lp = logger.logEnteringMethod("closeCurrentTab_action");
    try {
      ImagingDocument doc 
      = getCurrentImagingDocument();
      if (null != doc) {
        List<ImagingDocument> removeList 
        = new ArrayList<ImagingDocument>();
        
        List<ImagingDocument> docs = getRequestedDocuments();
        ImagingDocument prev = null;
        // prev ends as the tab before the current one; tabs are matched by reference.
        for (ImagingDocument curDoc : docs) {
          if (curDoc == doc) {
            removeList.add(curDoc);
            break;
          }
          prev = curDoc;
        }
        removeDocumentsfromList(removeList);
        // Closing the first tab moves to the new first tab. Closing the only tab leaves prev null,
        // so the view is cleared and RefreshViewer is returned.
        if (null == prev 
            && 0 < docs.size()) {
          prev = docs.get(0);
        }
        String retVal 
        = redirectViewerToDoc(prev);
        if (null == prev) {
          return retVal;
        } else {
          if (isViewerAdfByDefault()) {
            setCurrentAdfViewerDoc();
          }
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "";
  }
  
  public String closeAllButCurrentTab_action() {
    LogPoint lp = logger.logEnteringMethod("closeAllButCurrentTab_action");
    try {
      ImagingDocument doc = getCurrentImagingDocument();
      if (null != doc) {
        List<ImagingDocument> removeList 
          = new ArrayList<ImagingDocument>(getRequestedDocuments());
        removeList.remove(doc);
        removeDocumentsfromList(removeList);
        redirectViewerToDoc(doc);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "";
  }

  public String closeAllTabs_action() {
    LogPoint lp = logger.logEnteringMethod("closeAllTabs_action");
    try {
      List<ImagingDocument> removeList 
        = new ArrayList<ImagingDocument>(getRequestedDocuments());
      removeDocumentsfromList(removeList);
      // Returns RefreshViewer once every tab is gone and the current document is cleared.
      return redirectViewerToDoc(null);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "";
  }
  
  private void removeDocumentsfromList(List<ImagingDocument> removeList) {
    LogPoint lp = logger.logEnteringMethod("showTab");
    
    if (removeList != null) {
      List<ImagingDocument> docList = getRequestedDocuments();
      // Each removed document's caches are flushed before it leaves the list; a document that is
      // not in the list is only flushed.
      for (ImagingDocument curDoc : removeList) {
        curDoc.flushCaches();
        docList.remove(curDoc);
      }
      // The tab model is rebound, and the cached id and version arrays are rebuilt from what is
      // left, so they match the open tabs in their order.
      getTabsForDocuments().setWrappedData(docList);
      
      requestedDocumentIds = new String[docList.size()];
      requestedDocumentVersions = new Long[docList.size()];
      for (int i = 0; i < docList.size(); i++) {
        ImagingDocument curDoc = docList.get(i);
        requestedDocumentIds[i] = curDoc.getDocumentId();
        requestedDocumentVersions[i] = curDoc.getDocumentVersion();
      }
    }
    logger.exiting(lp);
  }

  /**
   * Shows the given bottom panel tab and expands the bottom area if it is
   * collapsed.
   * @param forceSplitterRefresh - refresh the splitter even if it was not
   *     collapsed.
   */
  private void showTab(RichShowDetailItem showDetailItem, boolean forceSplitterRefresh) {
    LogPoint lp
        = logger.logEnteringMethod("showTab");
    try {
      // The classic viewer changes the splitter directly; the ADF viewer only sets a page-flow
      // flag named after the method.
      if (!isViewerAdfByDefault()) {
        if (panelSplitterTopAndBottom == null) {
          logger.finest(lp, "panelSplitterTopAndBottom is null.");
          return; ////////// Early exit ////////
        }
        RichShowDetailItemContainer.showItem(showDetailItem);
        // While a tab is shown the splitter is measured from the start; hideTab switches it back
        // to the end when it collapses the area.
        panelSplitterTopAndBottom.setPositionedFromEnd(false);
        // A partial refresh is sent only when the splitter actually changed, or when the caller
        // forces it because the area had been empty.
        if (panelSplitterTopAndBottom.isCollapsed()) {
          panelSplitterTopAndBottom.setCollapsed(false);
          AdfFacesContext.getCurrentInstance().addPartialTarget(
              panelSplitterTopAndBottom);
        } else if (forceSplitterRefresh) {
          AdfFacesContext.getCurrentInstance().addPartialTarget(
              panelSplitterTopAndBottom);
        }
      } else {
        ADFContext.getCurrent().getPageFlowScope().put("showTab", true);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }

  /**
   * Hides the given bottom panel tab.  If all the bottom panels are hidden,
   * then collapse the bottom subsection to get the entire window for the
   * document.
   */
  private void hideTab(RichShowDetailItem showDetailItem) {
    LogPoint lp
        = logger.logEnteringMethod("hideTab");
    
    try {
      if (!isViewerAdfByDefault()) {
        if (panelSplitterTopAndBottom == null) {
          logger.finest(lp, "panelSplitterTopAndBottom is null.");
          return; ////////// Early exit ////////
        }
        // The bottom area collapses only when hideItem returns false and the splitter is still
        // open.
        if (!RichShowDetailItemContainer.hideItem(showDetailItem)) {
          if (!panelSplitterTopAndBottom.isCollapsed()) {
            panelSplitterTopAndBottom.setCollapsed(true);
            panelSplitterTopAndBottom.setPositionedFromEnd(true);
            AdfFacesContext.getCurrentInstance().addPartialTarget(
                panelSplitterTopAndBottom);
          }
        }
      } else {
        ADFContext.getCurrent().getPageFlowScope().put("hideTab", true);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }

  /**
   * Shows the given accordion panel on the left side and expands the left
   * area if it is collapsed.
   */
  private void showAccordionPanel(RichShowDetailItem showDetailItem, boolean forceSplitterRefresh) {
    LogPoint lp = logger.logEnteringMethod("showAccordionPanel");
    
    try {
      if (!isViewerAdfByDefault()) {
        if (panelSplitterTopLeftAndRight == null) {
          logger.finest(lp, "panelSplitterTopLeftAndRight is null.");
          return; ////////// Early exit ////////
        }
        RichShowDetailItemContainer.showItem(showDetailItem);
        if (panelSplitterTopLeftAndRight.isCollapsed()) {
          panelSplitterTopLeftAndRight.setCollapsed(false);
          AdfFacesContext.getCurrentInstance().addPartialTarget(
              panelSplitterTopLeftAndRight);
        } else if (forceSplitterRefresh) {
          AdfFacesContext.getCurrentInstance().addPartialTarget(
              panelSplitterTopLeftAndRight);
        }
      } else {
        ADFContext.getCurrent().getPageFlowScope().put("showAccordionPanel", true);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }

  /**
   * Hides the given accordion panel.  If all the accordion panels are hidden,
   * then collapse the accordion panel subsection to get the entire window
   * for the document.
   */
  private void hideAccordionPanel(RichShowDetailItem showDetailItem) {
    LogPoint lp = logger.logEnteringMethod("hideAccordionPanel");
    
    try {
      if (!isViewerAdfByDefault()) {
        if (panelSplitterTopLeftAndRight == null) {
          logger.finest(lp, "panelSplitterTopLeftAndRight is null.");
          return; ////////// Early exit ////////
        }
        // The same rule as in hideTab applies to the left area, without changing the splitter's
        // positioning.
        if (!RichShowDetailItemContainer.hideItem(showDetailItem)) {
          if (!panelSplitterTopLeftAndRight.isCollapsed()) {
            panelSplitterTopLeftAndRight.setCollapsed(true);
            AdfFacesContext.getCurrentInstance().addPartialTarget(
                panelSplitterTopLeftAndRight);
          }
        }
      } else {
        ADFContext.getCurrent().getPageFlowScope().put("hideAccordionPanel", true);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }
  
  /**
   * This is a one-way switch for hiding, the stored preference
   * is not affected.
   * @param forceHide
   */
  public void setForceHideHistory(Boolean forceHide) {
    // null or false only re-shows the menu entry; it does not restore a placement hidden earlier.
    if (null == forceHide || !forceHide) {
      setShowHistoryMenu(true);
    } else {
      // Hides the panel in this bean's preference map and removes its menu entry.
      getPreferences().put("panelPlacement_" + 
          ViewerOptions.PanelSelection.HISTORY, 
          ViewerOptions.PanelPosition.HIDE.toString());
      setShowHistoryMenu(false);
    }
  }

  /**
   * This is a one-way switch for hiding, its not the preference storage
   * @param forceHide
   */
  public void setForceHideStickyNotes(Boolean forceHide) {
    if (null == forceHide || !forceHide) {
      setShowStickyNotesMenu(true);
    } else {
      getPreferences().put("panelPlacement_" + 
          ViewerOptions.PanelSelection.STICKYNOTES, 
          ViewerOptions.PanelPosition.HIDE.toString());
      setShowStickyNotesMenu(false);
    }
  }
  /**
   * This is a one-way switch for hiding, its not the preference storage
   * @param forceHide
   */
  public void setForceHideProperties(Boolean forceHide) {
    if (null == forceHide || !forceHide) {
      setShowPropertiesMenu(true);
    } else {
      getPreferences().put("panelPlacement_" + 
          ViewerOptions.PanelSelection.PROPERTIES, 
          ViewerOptions.PanelPosition.HIDE.toString());
      setShowPropertiesMenu(false);
    }
  }
  /**
   * Toggle the visibility of the panel in the preferences and show/hide the 
   * panel plus its parent as necessary.
   * @param itemTopLeft
   * @param itemBottom
   * @param panelType
   * @return
   */
  private String handleToggleSection
    (RichShowDetailItem itemTopLeft, RichShowDetailItem itemBottom, 
        ViewerOptions.PanelSelection panelType) {
    LogPoint lp = logger.logEnteringMethod("handleToggleSection");
    try {
      Map pref = getPreferences();
      String panelPositionPreferenceName = "panelPlacement_" + panelType;
      // isVisible is true when the panel is currently hidden, so the branches below show a hidden
      // panel and hide a shown one. A hidden panel is always shown at the bottom, because
      // isLeftSide is false for HIDE.
      String oldPlacement = (String) pref.get(panelPositionPreferenceName);
      boolean isLeftSide 
        = ViewerOptions.PanelPosition.LEFT.toString().equals(oldPlacement);
      boolean isVisible 
        = ViewerOptions.PanelPosition.HIDE.toString().equals(oldPlacement);
      
      // Whether the target area was empty is read before the preference changes; that value forces
      // the splitter refresh when the area reopens.
      boolean wasParentEmpty = isVisible? (isLeftSide? isPanelsTopLeftEmpty()
          :isPanelsBottomEmpty()):false;
      if (isVisible) {
        pref.put(panelPositionPreferenceName, ViewerOptions.PanelPosition.BOTTOM.toString());
      } else {
        pref.put(panelPositionPreferenceName, ViewerOptions.PanelPosition.HIDE.toString());
      }
      boolean toFoundOther = false;
      
      ViewerOptions.PanelPosition toPanelPosition 
      = ViewerOptions.PanelPosition.LEFT;
      String toOpenPanel = "openPanel_TopLeft";
      if (!isLeftSide) {
        toPanelPosition = ViewerOptions.PanelPosition.BOTTOM;
        toOpenPanel = "openPanel_Bottom";
      }
      for (ViewerOptions.PanelSelection panel : ViewerOptions.PanelSelection.values()) {
        if (panelType != panel) {
          if (isPanelVisible(pref, panel, toPanelPosition)) {
            pref.put(toOpenPanel, panelType.toString());
            toFoundOther = true;
            break;
          }
        }
      }
      // Update display panels (must force even if not target initially)
      if (isVisible) {
        if (isLeftSide) {
          showAccordionPanel(itemTopLeft, wasParentEmpty);
        } else {
          showTab(itemBottom, wasParentEmpty);
        }
      } else {
        if (isLeftSide) {
          hideAccordionPanel(itemTopLeft);
        } else {
          hideTab(itemBottom);
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "";
  }
  /**
   * Move a visible panel to the other side.
   * @param itemTopLeft
   * @param itemBottom
   * @param panelType
   * @return
   */
  private String handleFlipSection
    (RichShowDetailItem itemTopLeft, RichShowDetailItem itemBottom, 
        ViewerOptions.PanelSelection panelType) {
    LogPoint lp = logger.logEnteringMethod("handleFlipSection");
    try {
      Map pref = getPreferences();
      String panelPositionPreferenceName = "panelPlacement_" + panelType;
      String oldPlacement = (String) pref.get(panelPositionPreferenceName);
      // Hidden panels are not flipped.
      boolean isVisible 
        = !ViewerOptions.PanelPosition.HIDE.toString().equals(oldPlacement);
      if (!isVisible) {
        return "";
      }
      // Here isLeftSide means the panel is moving to the left: it is true when the panel is not on
      // the left now. For example, HISTORY at BOTTOM gets isLeftSide true and moves to LEFT, and
      // at LEFT it moves to BOTTOM.
      boolean isLeftSide 
        = !ViewerOptions.PanelPosition.LEFT.toString().equals(oldPlacement);
      
      // Emptiness of the destination area is checked before the move.
      boolean wasParentEmpty = isVisible? (isLeftSide? isPanelsTopLeftEmpty()
          :isPanelsBottomEmpty()):false;
      pref.put(panelPositionPreferenceName, (isLeftSide? 
          ViewerOptions.PanelPosition.LEFT.toString():
            ViewerOptions.PanelPosition.BOTTOM.toString()));
      
      ViewerOptions.PanelPosition fromPanelPosition 
       = ViewerOptions.PanelPosition.BOTTOM;
      String toOpenPanel = "openPanel_TopLeft";
      String fromOpenPanel = "openPanel_Bottom";

      if (!isLeftSide) {
        fromPanelPosition = ViewerOptions.PanelPosition.LEFT;
        toOpenPanel = "openPanel_Bottom";
        fromOpenPanel = "openPanel_TopLeft";
      }
      // The moved panel becomes the open panel of its new area.
      pref.put(toOpenPanel, panelType.toString());
      for (ViewerOptions.PanelSelection panel : ViewerOptions.PanelSelection.values()) {
        if (panelType != panel) {
          if (isPanelVisible(pref, panel, fromPanelPosition)) {
            pref.put(fromOpenPanel, panel.toString());
            break;
          }
        }
      }
      // Update display panels (must force even if not target initially)
      if (isLeftSide) {
        hideTab(itemBottom);
        showAccordionPanel(itemTopLeft, wasParentEmpty);
      } else {
        hideAccordionPanel(itemTopLeft);
        showTab(itemBottom, wasParentEmpty);
      }
      
      // Based on whether history or properties or stickynotes tabs have been changed to the left
      // or bottom, the appropriate session flags are set here. 
      updatePropertiesPositionInSession(isLeftSide, panelType);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return "";
  }

  /**
   * Update the session flag holding whether the given panel is on the left side.
   * @param isLeft
   * @param panelSelection
   */
  @SuppressWarnings("unchecked")
  private void updatePropertiesPositionInSession(boolean isLeft, ViewerOptions.PanelSelection panelSelection) {           
      FacesContext facesContext = null;
      Map sessionMap = null;
      if (panelSelection != null) {
          facesContext = FacesContext.getCurrentInstance();
          if (null != facesContext) {      
              sessionMap = facesContext.getExternalContext().getSessionMap();
              // Panels are matched by constant name; any other panel leaves the session unchanged.
              if("PROPERTIES".equals(panelSelection.toString())) {
                  sessionMap.put(ImagingUIConstants.IS_PROPERTIES_TAB_ON_LEFT, 
                      isLeft ? Boolean.TRUE : Boolean.FALSE);
              } else if("HISTORY".equals(panelSelection.toString())) {
                  sessionMap.put(ImagingUIConstants.IS_HISTORY_TAB_ON_LEFT, 
                      isLeft ? Boolean.TRUE : Boolean.FALSE);
              } else if("STICKYNOTES".equals(panelSelection.toString())) {
                  sessionMap.put(ImagingUIConstants.IS_STICKYNOTES_TAB_ON_LEFT, 
                      isLeft ? Boolean.TRUE : Boolean.FALSE);
              }
          }        
      }
  }
  
   
  public String getCurrentAppId() {
    String appId = null;
    LogPoint lp = logger.logEnteringMethod("getCurrentAppId");
    try {
      ImagingDocument imgDoc = getCurrentImagingDocument();
      
      if (null != imgDoc) {
        Document doc = imgDoc.getDocument();
        
        if (null != doc && null != doc.getProperties()) {
          // The application id is returned as text; it is null when there is no document or no
          // properties.
          appId = String.valueOf(doc.getProperties().getApplicationId());
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return appId;
  }
  
  public String getCurrentAppName() {
    String appName = null;
    LogPoint lp = logger.logEnteringMethod("getCurrentAppName");
    try {
      ImagingDocument imgDoc = getCurrentImagingDocument();
      
      if (null != imgDoc) {
        Document doc = imgDoc.getDocument();
        
        if (null != doc && null != doc.getProperties()) {
          appName = doc.getProperties().getApplicationName();
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return appName;
  }
  
  public String menuItemShowHistory_action(ActionEvent actionEvent) {
    LogPoint lp 
    = logger.logEnteringMethod("menuItemShowHistory_action");
    RichCommandMenuItem menuItemLeftSideHistoryComp 
    = (RichCommandMenuItem)CommonUtils.fetchComponentFromParent(
        2, 
        "menuItemLeftSideHistory", 
        actionEvent.getComponent());
    String res = null;
    try {
      res = handleToggleSection(
          showDetailHistory2, showDetailHistory, ViewerOptions.PanelSelection.HISTORY);
      // The left-side menu item is found from the event's component through
      // CommonUtils.fetchComponentFromParent. When it is checked, the toggled panel is then
      // flipped, so a panel being shown lands on the left; a panel being hidden is unaffected,
      // because flipping skips hidden panels.
      if (menuItemLeftSideHistoryComp.isSelected()) {
        handleFlipSection(
            showDetailHistory2, showDetailHistory, ViewerOptions.PanelSelection.HISTORY);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return res;
  }

  public String menuItemShowProperties_action(ActionEvent actionEvent) {
    LogPoint lp 
    = logger.logEnteringMethod("menuItemShowProperties_action");
    RichCommandMenuItem menuItemLeftSidePropComp 
    = (RichCommandMenuItem)CommonUtils.fetchComponentFromParent(
        2, 
        "menuItemLeftSideProperties", 
        actionEvent.getComponent());
    String res = null;
    try {
      res = handleToggleSection(showDetailProperties2, showDetailProperties,
          ViewerOptions.PanelSelection.PROPERTIES);
      // Same toggle-then-flip sequence as for history, applied to the properties panel.
      if (menuItemLeftSidePropComp.isSelected()) {
        handleFlipSection(showDetailProperties2, showDetailProperties,
            ViewerOptions.PanelSelection.PROPERTIES);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return res;
  }

  public String menuItemShowStickyNotes_action(ActionEvent actionEvent) {
    LogPoint lp 
    = logger.logEnteringMethod("menuItemShowStickyNotes_action");
    RichCommandMenuItem menuItemLeftSideStickyNotesComp 
    = (RichCommandMenuItem)CommonUtils.fetchComponentFromParent(
        2, 
        "menuItemLeftSideStickyNotes", 
        actionEvent.getComponent());
    String res = null;
    try {
      res = handleToggleSection(showDetailStickyNotes2, showDetailStickyNotes,
          ViewerOptions.PanelSelection.STICKYNOTES);
      // Same toggle-then-flip sequence as for history, applied to the sticky notes panel.
      if (menuItemLeftSideStickyNotesComp.isSelected()) {
        handleFlipSection(showDetailStickyNotes2, showDetailStickyNotes,
            ViewerOptions.PanelSelection.STICKYNOTES);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return res;
  }

  public String menuItemShowThumbnails_action() {
    LogPoint lp = logger.logEnteringMethod("menuItemShowThumbnails_action");
    // Thumbnails are not toggled; the null outcome keeps the current view.
    String res = null;
    logger.exiting(lp);
    return res;
  }

  public String menuItemLeftSideHistory_action() {
    LogPoint lp = logger.logEnteringMethod("menuItemLeftSideHistory_action");
    String res = null;
    try {
      res = handleFlipSection(showDetailHistory2, showDetailHistory, 
          ViewerOptions.PanelSelection.HISTORY);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return res;
  }

  public String menuItemLeftSideProperties_action() {
    LogPoint lp = logger.logEnteringMethod("menuItemLeftSideProperties_action");
    String res = null;
    try {
      res = handleFlipSection(showDetailProperties2, showDetailProperties, 
          ViewerOptions.PanelSelection.PROPERTIES);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return res;
  }

  public String menuItemLeftSideStickyNotes_action() {
    LogPoint lp = logger.logEnteringMethod("menuItemLeftSideStickyNotes_action");
    String res = null;
    try {
      res = handleFlipSection(showDetailStickyNotes2, showDetailStickyNotes,
          ViewerOptions.PanelSelection.STICKYNOTES);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return res;
  }

  public String menuItemLeftSideThumbnails_action() {
    LogPoint lp = logger.logEnteringMethod("menuItemLeftSideThumbnails_action");
    String res = null;
    logger.exiting(lp);
    return res;
  }
  
  public boolean isPanelsBottomEmpty() {
    // True when no panel is placed BOTTOM; a failure also counts as empty.
    boolean isEmpty = true;
    LogPoint lp = logger.logEnteringMethod("isPanelsBottomEmpty");
    try {
      Map pref = getPreferences();
      for (ViewerOptions.PanelSelection panel : ViewerOptions.PanelSelection.values()) {
        if (isPanelVisible(pref, panel, ViewerOptions.PanelPosition.BOTTOM)) {
          isEmpty = false;
          break;
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return isEmpty;
  }

  public boolean isPanelsTopLeftEmpty() {
    boolean isEmpty = true;
    LogPoint lp = logger.logEnteringMethod("isPanelsTopLeftEmpty");
    try {
      Map pref = getPreferences();
      for (ViewerOptions.PanelSelection panel : ViewerOptions.PanelSelection.values()) {
        if (isPanelVisible(pref, panel, ViewerOptions.PanelPosition.LEFT)) {
          isEmpty = false;
          break;
        }
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return isEmpty;
  }
  
  private boolean isPanelVisible(Map pref, ViewerOptions.PanelSelection panel, ViewerOptions.PanelPosition position) {
    // Compares the stored placement string exactly with the position name. For example,
    // panelPlacement_HISTORY = BOTTOM is visible at BOTTOM only, and HIDE or a missing key is
    // visible nowhere.
    return position.toString().equals(pref.get(
        "panelPlacement_" + panel.toString()));
  }

  public boolean isThumbnailsVisible() {
    LogPoint lp = logger.logEnteringMethod("isThumbnailsVisible");    
    try {
      try {
        ImagingDocument doc = getCurrentImagingDocument();
        
        // With no document the thumbnails stay visible; only the advanced (Applet) wrapper hides
        // them.
        if (null == doc) {
          return true;
        } else {
          if (ImagingDocument.WrapperType.Applet == getImageWrapper().getWrapperType()) {
            // For advanced viewer, thumbnails are part of images control.
            return false;
          }
        }
      } catch (Exception e) {
        logger.logException(lp, e);
      }
    } finally {
      logger.exiting(lp);
    }
    return true;
  }
  /**
   * Remember the open tab of the bottom panel 
   * @param disclosureEvent
   */
  public void disclosureListener_bottom(DisclosureEvent disclosureEvent) {    
    LogPoint lp = logger.logEnteringMethod("disclosureListener_bottom");
    try {
      RichShowDetailItem showDetail 
          = (RichShowDetailItem)disclosureEvent.getComponent();
      if (showDetail.isDisclosed()) {
        // The item id without its first 10 characters names the panel, so showDetailHistory
        // becomes HISTORY.
        String itemName = showDetail.getId().substring(10).toUpperCase();
        getPreferences().put("openPanel_Bottom", itemName);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }

  /**
   * Remember the open panel of the top left area 
   * @param disclosureEvent
   */
  public void disclosureListener_topLeft(DisclosureEvent disclosureEvent) {
    LogPoint lp = logger.logEnteringMethod("disclosureListener_topLeft");
    try {
      RichShowDetailItem showDetail 
          = (RichShowDetailItem)disclosureEvent.getComponent();
      if (showDetail.isDisclosed()) {
        // Left-area ids also drop their last character, so showDetailHistory2 becomes HISTORY.
        String itemName = showDetail.getId().substring(10, showDetail.getId().length() - 1).toUpperCase();
        getPreferences().put("openPanel_TopLeft", itemName);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }

  /**
   * Store the splitter position in the preferences 
   * @param event
   */
  public void updateSplitterPosition(ClientEvent event) {
    LogPoint lp = logger.logEnteringMethod("updateSplitterPosition");
    try {
      Double position 
      = (Double)event.getParameters().get("position");
      RichPanelSplitter splitter 
      = (RichPanelSplitter) event.getComponent();
      // The splitter id decides the key: an id containing Bottom gives
      // splitterPosition_TopAndBottom, and any other id gives splitterPosition_TopLeftAndRight.
      // The client position is stored truncated to an int, so 212.7 becomes 212.
      boolean isBottom = splitter.getId().contains("Bottom");
      String prefName 
      = "splitterPosition_Top" + (isBottom ? "AndBottom" : "LeftAndRight");
      getPreferences().put(prefName, position.intValue());
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }
  
  /**
   * Store the splitter collapsed state in the preferences 
   * @param event
   */
  public void updateSplitterCollapsed(ClientEvent event) {    
    LogPoint lp = logger.logEnteringMethod("updateSplitterCollapsed");
    try {
      Boolean isCollapsed 
      = (Boolean)event.getParameters().get("isCollapsed");
      RichPanelSplitter splitter 
      = (RichPanelSplitter) event.getComponent();
      boolean isBottom = splitter.getId().contains("Bottom");
      // The keys are splitterCollapsed_Bottom and splitterCollapsed_TopLeft, matching
      // loadPreferenceDefaults.
      String prefName  = "splitterCollapsed_" + (isBottom ? "Bottom" : "TopLeft");
      getPreferences().put(prefName, isCollapsed);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }
 
  /**
   * Extracts the query parameters of a URL such as '...?docId=20&version=3'
   * @param url - the URL holding the parameters
   * @return a map of the parameter names to values
   */
  public Map<String, String> convertUrlToParamsMap(String url) {
    Map<String, String> paramsMap = new HashMap<String,String>();
    
    // Without a ?, indexOf gives -1 and pos becomes 0, so nothing is parsed; a trailing ? makes
    // pos equal the length, which also parses nothing. For example, view?docId=20&version=3 gives
    // {docId=20, version=3}. Values are not URL-decoded, and a repeated name keeps its last value.
    int pos = url.indexOf('?');
    pos += 1; //skip '?';
    if (0 != pos && pos < url.length()) {
      String[] params = url.substring(pos).split("&");
      
      for (String param : params) {
        pos = param.indexOf('=');
        if (-1 < pos) {
          String[] parts = param.split("=", -1);
          if (0 < parts[0].length()) {
            paramsMap.put(parts[0], parts[1]);
          }
        }
      }
    }
    return paramsMap;
  }
  
  public void handleNewParams(ClientEvent event) {
    LogPoint lp = logger.logEnteringMethod("handleNewParams");
    try {
      // Computed before the update: if no tab was open, the content region also needs a refresh
      // action once the new documents are in.
      boolean needsSwitch =
          (   null == getRequestedDocuments()
           || 0 == getRequestedDocuments().size());
      String newParams 
        = (String)event.getParameters().get("newParams");
      updateRequestedDocumentsFromNewParams(newParams);
      UIComponent component = event.getComponent();
      // The PPR announcement starts from the root of the component tree.
      while (null != component.getParent()) {
        component = component.getParent();
      }
      announcePPRToListeners(component, "navTab");
      String redirAction
        = redirectViewerToDoc(getCurrentImagingDocument());
      // The queued action is ContentRegion: followed by the outcome of redirectViewerToDoc, which
      // is ContentRegion:RefreshViewer.
      if (needsSwitch) {
        queueActionEventInRegion
            ("ContentRegion:" + redirAction, event);
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }
  
  private String handleModeSwitch(ImagingDocument.WrapperType newMode) {
    ImagingDocument doc = getCurrentImagingDocument();
    
    // Only a real change of mode does anything. Setting the current document again rebinds the
    // wrapper and the mode menu items, and resetWrapperType can still turn the chosen mode into a
    // native launch for auto-launched types.
    if (null != doc && newMode != getImageWrapper().getWrapperType()) {
      getImageWrapper().setWrapperType(newMode);
      setCurrentImagingDocument(doc);
    }
    return "";
  }

  public String menuItemModeAdvanced_action() {
    LogPoint lp = logger.logEnteringMethod("menuItemModeAdvanced_action");
    String res = "";
    try {
      res = handleModeSwitch(ImagingDocument.WrapperType.Applet);
      
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return res;
  }
  
  public String menuItemModeNormal_action() {
    LogPoint lp = logger.logEnteringMethod("menuItemModeNormal_action");
    String res = "";
    
    try {
      res = handleModeSwitch(ImagingDocument.WrapperType.Image);
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
    return res;
  }
  
  /**
   * Returns the supported DPI closest to the configured viewer DPI
   */
  public int getPreferredDPI() {
    LogPoint lp = logger.logEnteringMethod("getPreferredDPI");
    int dpi;

    try {
      dpi = ipmSystemConfig.getViewerPreferredDPI();
    } catch (ImagingException e) {
      logger.logException(lp,e);
      // A configuration failure passes 0 to getClosestSupportedDPIValue, so the result is
      // whichever supported DPI is closest to 0.
      dpi = 0;
    }
    return OutputFormatSpec.getClosestSupportedDPIValue(dpi);
  }
  
  /**
   * Check all three panels for their position and determine if the 
   * splitter is positioned from end.
   * True if none of the panels is in the bottom position.
   * @return 'boolean' positionFromEnd
   */
  public boolean isViewerPositionedFromEnd() {
	    Map initialPreferences = getPreferences();
	    String propsPlacement 
	    = (String) initialPreferences.get("panelPlacement_PROPERTIES");
	    
	    String historyPlacement 
	    = (String) initialPreferences.get("panelPlacement_HISTORY");

	    String stickyNotesPlacement 
	    = (String) initialPreferences.get("panelPlacement_STICKYNOTES");
	    
	    // True only when none of the three panels is at BOTTOM, for example when all are on the
	    // left or hidden.
	    if (!propsPlacement.equals(ViewerOptions.PanelPosition.BOTTOM.toString())
	          && !historyPlacement.equals(ViewerOptions.PanelPosition.BOTTOM.toString())
	              && !stickyNotesPlacement.equals(ViewerOptions.PanelPosition.BOTTOM.toString())) {
	        return true;
	    }
	    return false;
	}
  
  public void setPanelSplitterTopLeftAndRight(RichPanelSplitter panelSplitter) {
    panelSplitterTopLeftAndRight = panelSplitter;
  }

  public RichPanelSplitter getPanelSplitterTopLeftAndRight() {
    return panelSplitterTopLeftAndRight;
  }

  public void setMenuItemModeAdvanced(RichCommandMenuItem menuItemModeAdvanced) {
    this.menuItemModeAdvanced = menuItemModeAdvanced;
  }

  public RichCommandMenuItem getMenuItemModeAdvanced() {
    return menuItemModeAdvanced;
  }

  public void setMenuItemModeNormal(RichCommandMenuItem menuItemModeNormal) {
    this.menuItemModeNormal = menuItemModeNormal;
  }

  public RichCommandMenuItem getMenuItemModeNormal() {
    return menuItemModeNormal;
  }

  public void setShowDetailThumbnails(RichShowDetailItem showDetailThumbnails) {
    this.showDetailThumbnails = showDetailThumbnails;
  }

  public RichShowDetailItem getShowDetailThumbnails() {
    return showDetailThumbnails;
  }

  public void setPanelSplitterTopAndBottom(RichPanelSplitter panelSplitter) {
    panelSplitterTopAndBottom = panelSplitter;
  }

  public RichPanelSplitter getPanelSplitterTopAndBottom() {
    return panelSplitterTopAndBottom;
  }

  public void setShowDetailProperties(RichShowDetailItem showDetailProperties) {
    this.showDetailProperties = showDetailProperties;
  }

  public RichShowDetailItem getShowDetailProperties() {
    return showDetailProperties;
  }

  public void setShowDetailHistory(RichShowDetailItem showDetailHistory) {
    this.showDetailHistory = showDetailHistory;
  }

  public RichShowDetailItem getShowDetailHistory() {
    return showDetailHistory;
  }

  public void setShowDetailHistory2(RichShowDetailItem showDetailHistory2) {
    this.showDetailHistory2 = showDetailHistory2;
  }

  public RichShowDetailItem getShowDetailHistory2() {
    return showDetailHistory2;
  }

  public void setShowDetailProperties2(RichShowDetailItem showDetailProperties2) {
    this.showDetailProperties2 = showDetailProperties2;
  }

  public RichShowDetailItem getShowDetailProperties2() {
    return showDetailProperties2;
  }

  public void setShowDetailThumbnails2(RichShowDetailItem showDetailThumbnails2) {
    this.showDetailThumbnails2 = showDetailThumbnails2;
  }

  public RichShowDetailItem getShowDetailThumbnails2() {
    return showDetailThumbnails2;
  }

  public void setShowDetailStickyNotes(RichShowDetailItem showDetailStickyNotes) {
    this.showDetailStickyNotes = showDetailStickyNotes;
  }

  public RichShowDetailItem getShowDetailStickyNotes() {
    return showDetailStickyNotes;
  }

  public void setShowDetailStickyNotes2(RichShowDetailItem showDetailStickyNotes2) {
    this.showDetailStickyNotes2 = showDetailStickyNotes2;
  }

  public RichShowDetailItem getShowDetailStickyNotes2() {
    return showDetailStickyNotes2;
  }

  /**
   * Only an explicit false hides the close window menu.
   * @param showCloseWindowMenu
   */
  public void setShowCloseWindowMenu(Boolean showCloseWindowMenu) {
    if (null == showCloseWindowMenu || showCloseWindowMenu) {
      this.showCloseWindowMenu = true;
    } else {
      this.showCloseWindowMenu = false;
    }
  }

  public Boolean getShowCloseWindowMenu() {
    return showCloseWindowMenu;
  }

  public void setShowPropertiesMenu(Boolean showPropertiesMenu) {
    this.showPropertiesMenu = showPropertiesMenu;
  }

  public Boolean getShowPropertiesMenu() {
    return showPropertiesMenu;
  }

  public void setShowStickyNotesMenu(Boolean showStickyNotesMenu) {
    this.showStickyNotesMenu = showStickyNotesMenu;
  }

  public Boolean getShowStickyNotesMenu() {
    return showStickyNotesMenu;
  }

  public void setShowHistoryMenu(Boolean showHistoryMenu) {
    this.showHistoryMenu = showHistoryMenu;
  }

  public Boolean getDisableOriginalInViewerForRedactedDocuments(){

    //Reads from the system parameters whether the original is disabled 
    //for redacted documents.
    logger.logEnteringMethod("getDisableOriginalInViewerForRedactedDocuments");
    // Configuration errors are swallowed, which leaves the setting off and makes the method return
    // false.
    IpmSystemConfig config = new IpmSystemConfig();
    boolean disableOriginalInViewerForRedactedDocuments 
    = false;
    
    try {
      disableOriginalInViewerForRedactedDocuments 
      = config.getDisableOriginalInViewerForRedactedDocuments();
    } catch (ImagingException ex) {
    }
    if(disableOriginalInViewerForRedactedDocuments) {
      ImagingDocument curr = getCurrentImagingDocument();
      // The ipmRedactionModified session flag is consumed here: the current version's cached
      // annotations are dropped once, and the flag is removed even when that cache step fails.
      if (isViewerAdfByDefault() && ADFContext.getCurrent().getSessionScope().get("ipmRedactionModified") != null ) {
        //If the flag is set, removes the cached annotations of the document 
        //so that the latest annotations including the redaction are loaded.
        if (curr != null) {
          try {
            ServicesFactory servicesFactory 
            = getServicesFactory();
            if (null != servicesFactory) {
              DocumentService ds 
              = servicesFactory.getDocumentService();
              if (ds != null) {
                DocumentContentService dcs 
                = servicesFactory.getDocumentContentService();
                if (dcs != null) {
                  Document document;
                  if ((new Long(getCurrentVersion())) == null) {
                    document = ds.getDocument(getCurrentDocumentId(), Document.SectionSet.of(
                    Document.SectionFlag.PERMISSIONS, Document.SectionFlag.PROPERTIES));
                  } else {
                    document = ds.getDocumentVersion(getCurrentDocumentId(), getCurrentVersion(),
                      Document.SectionSet.of
                      (Document.SectionFlag.PERMISSIONS, Document.SectionFlag.PROPERTIES));
                  }
                  if (document != null) {
                    DocumentServiceImpl dsi = null;
                    // Only a DocumentServiceImpl content service offers
                    // removeCachedAnnotationForDoc; with any other implementation the cache is
                    // left alone.
                    if (DocumentServiceImpl.class.isAssignableFrom(dcs.getClass())) {
                      dsi = (DocumentServiceImpl) dcs;
                      dsi.removeCachedAnnotationForDoc(document);
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            //Clearing the annotation cache is best effort
          }
        }
        ADFContext.getCurrent().getSessionScope().remove("ipmRedactionModified");
        
      }
      ImagingDocument id 
          = getCurrentImagingDocument();
      if (id != null) {
          Document doc = id.getDocument();
          // While the setting is on, hideToggleButton is stored in the session on every call, and
          // the method's result is the document's redaction state.
          boolean isRedacted = doc.getProperties().isRedacted();
          Boolean hideToggleButton = Boolean.FALSE;
          
          //Stores in the session whether the toggle between the final 
          //and original view has to be hidden.
          if (isRedacted) {
              hideToggleButton = Boolean.TRUE;
          }
          ADFContext.getCurrent().getSessionScope().put("hideToggleButton", hideToggleButton);
          return isRedacted;  
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public void setDisableDownloadIcon(Boolean disableDownloadIcon) {
    this.disableDownloadIcon = disableDownloadIcon;
  }

  public Boolean getShowHistoryMenu() {
    return showHistoryMenu;
  }

  public void versionDialogListener(DialogEvent dialogEvent) {    
    // Only an ok outcome, in any letter case, applies the version.
    if (dialogEvent.getOutcome().toString().equalsIgnoreCase("ok")) {
      ImagingDocument curr = getCurrentImagingDocument();
      long ver =0;
      if (null != curr) {
        // clear the current document before setting the new version
        setCurrentImagingDocument(null);
        Object version 
        = spinBoxRequestedVersion;
        // Without a spinbox value the version is left as it was, and the ADF refresh below gets
        // version 0.
        if (null != version) {
          ver = new Long(version.toString());
          curr.setVersion(ver);
        }
        setCurrentImagingDocument(curr);
      }
      if (isViewerAdfByDefault() && null != curr) {
        refreshDocumentByVersion(curr.getDocumentId(), ver);
      }
    }
  }
  
  public String getTargetFrameForCurrentDocument() {
    String id = getCurrentDocumentId();    
    if (id != null && id.trim().length() > 0) {
      // Dots are replaced in the frame name: an id such as 10.20 gives 10_20, and no current id
      // gives _blank.
      return id.replace('.', '_');
    }
    return "_blank";
  }
  
  public void setInputNumberSpinbox(RichInputNumberSpinbox inputNumberSpinbox) {
    this.inputNumberSpinbox = inputNumberSpinbox;
  }

  public RichInputNumberSpinbox getInputNumberSpinbox() {
    return inputNumberSpinbox;
  }

  public void setPrintWithAnnots(Boolean printWithAnnots) {
    this.printWithAnnots = printWithAnnots;
  }

  public Boolean getPrintWithAnnots() {
    return printWithAnnots;
  }

  public void setPrintStickyNotes(Boolean printStickyNotes) {
    this.printStickyNotes = printStickyNotes;
  }

  public Boolean getPrintStickyNotes() {
    return printStickyNotes;
  }

  public void togglePrintWithAnnots() {
    // XOR with true flips the flag.
    printWithAnnots = printWithAnnots ^ true;
  }
  
  public void togglePrintStickyNotes() {
    printStickyNotes = printStickyNotes ^ true;
  }

  /**
   * Gives the path to the print page for the applet
   * @return
   */
  public String getAppletPrintPageURL() {
    int viewerPreferredDPI = getPreferredDPI();

    // A preferred DPI of 192 or more uses the 512 print page.
    if (viewerPreferredDPI >= 192) {
      return getApplicationUrl() + "/faces/Pages/AppletPrint512.jsp";
    }

    return getApplicationUrl() + "/faces/Pages/AppletPrint.jsp";
  }

  public boolean isJnlpEnabled() throws ImagingException{

    // for fusion deployments, check if jnlp is enabled from sysparams
    //for other deployments enable jnlp viewer irrespective of that
    IpmSystemConfig config = new IpmSystemConfig();

    if (ServerInfo.isFusionAppsMode()) {
      if (config.getFusionAppsJNLPViewerEnabled()){
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }
  
  public int getBottomPanelTabsHeight() {
      // The stored splitter height is used only when it is an Integer above 150; smaller values,
      // other types and failures give 150. For example, 220 gives 220 and 90 gives 150.
      int currHt = 150;
      try {
          Map preferences = getPreferences();
          if ((preferences != null) && (preferences.containsKey(
              "splitterPosition_TopAndBottom"))) {
              Object htPref = preferences.get("splitterPosition_TopAndBottom");
              if (htPref != null & htPref instanceof Integer) {
                  int temp = ((Integer) htPref).intValue();
                  if (temp > currHt) {
                          currHt = temp;
                  } 
              }
          }
      } catch (Exception e) {
          logger.logAndIgnoreException(e);
          currHt = 150;
      }
      return currHt;
  }

  /**
   * Action listener variant of menuItemLeftSideHistory_action.
   * @param actionEvent
   */
  public void menuItemLeftSideHistory_action(ActionEvent actionEvent) {
      // Lets the same handler be bound as an action listener; the outcome string is discarded.
      menuItemLeftSideHistory_action();
  }

  public void menuItemLeftSideProperties_action(ActionEvent actionEvent) {
      menuItemLeftSideProperties_action();
  }

  public void menuItemLeftSideStickyNotes_action(ActionEvent actionEvent) {
      menuItemLeftSideStickyNotes_action();
  }

  public void resetRefreshFlag() {
    ViewerParameterGrabber viewerParameters = 
      getAdfManagedBean("ViewerParameters", ViewerParameterGrabber.class);
    // Clears the refreshViewer flag on the ViewerParameters bean.
    viewerParameters.setRefreshViewer(false);
  }

  public void setCurrentAdfViewerDoc() {
    ImagingDocument curr = getCurrentImagingDocument();

    // Expects a current document with a loaded Document; the ADF viewer is pointed at that
    // document's id.
    Document currentDoc = curr.getDocument();
    String documentId = currentDoc.getId();
    
    initializeIpmContext(documentId);

    ViewerParameterGrabber viewerParameters 
    = getAdfManagedBean(
       "ViewerParameters", ViewerParameterGrabber.class);
    viewerParameters.setViewerDocumentName(extractActualDocName(documentId));
    String currFileMimeType = getMimeType();
    String autoLaunchFileExtensions = getViewerAutoLaunchFileExtensions();
    // Uses the same String.contains test as getImageWrapper: auto-launched types, or every type
    // under the launch-everything setting, open in an inline frame.
    boolean isViewerAutoLaunchFileExtension = 
      autoLaunchFileExtensions.contains(currFileMimeType);
    
    if (isViewerAutoLaunchAllExtensions()) {
      viewerParameters.setLaunchInInlineFrame(true);
    } else if (isViewerAutoLaunchFileExtension) {
      viewerParameters.setLaunchInInlineFrame(true);
    } else {
      viewerParameters.setLaunchInInlineFrame(false);
    }
    
    viewerParameters.setCurDocId(documentId);
    // The refresh uses the tab's requested version.
    refreshDocumentByVersion(documentId,curr.getVersion());
  }

  @Override
  protected String getViewerAutoLaunchFileExtensions() {
    LogPoint lp = logger.logEnteringMethod("getViewerAutoLaunchFileExtensions");
    IpmSystemConfig config = new IpmSystemConfig();
    // Returns an empty string on failure.
    String viewerAutoLaunchFileExtension = "";
    try {
      viewerAutoLaunchFileExtension = config.getViewerAutoLaunchFileExtensions();
    } catch (ImagingException e) {
      logger.logException(lp,e);
    }
    return viewerAutoLaunchFileExtension;
  }
  
  @Override
  protected Boolean isViewerAutoLaunchAllExtensions() {
    LogPoint lp = logger.logEnteringMethod("isViewerAutoLaunchAllExtensions");
    IpmSystemConfig config = new IpmSystemConfig();
    // Defaults to true if the setting cannot be read, so a configuration failure treats every type
    // as auto launched.
    Boolean viewerAutoLaunchAllExtension = true;
    
    try {
      viewerAutoLaunchAllExtension = config.getViewerAutoLaunchAllExtensions();
    } catch (ImagingException e) {
      logger.logException(lp,e);
    }
    return viewerAutoLaunchAllExtension;
  }

  public String getViewerType() {
    // UnifiedViewer for the ADF viewer, IPMViewer otherwise.
    if (isViewerAdfByDefault()) {
      return "UnifiedViewer";
    }
    return "IPMViewer";
  }
  
  public String getViewerFitMode() {
    LogPoint lp 
      = logger.logEnteringMethod("getViewerFitMode");
    
    // FIT_SCALE is the result for every fixed zoom level and when reading the preference fails;
    // only the three fit levels map to other modes.
    String viewerFitMode = ADF_VIEWER_FIT_SCALE;
    try {
      ViewerOptions.ZoomLevel zoom = (ViewerOptions.ZoomLevel) getPreferences().
                                       get("imageViewer_InitialZoom");
      
      switch (zoom) {
        case ZOOM_BEST_FIT:
          viewerFitMode = ADF_VIEWER_FIT_BEST;
          break;
        case ZOOM_FIT_WIDTH:
          viewerFitMode = ADF_VIEWER_FIT_WIDTH;
          break;
        case ZOOM_FIT_HEIGHT:
          viewerFitMode = ADF_VIEWER_FIT_HEIGHT;
          break;
      }
      logger.fine("Adf Viewer Fit Mode Set to "+viewerFitMode);
    } catch (Exception e) {
      logger.logException(lp, e);
    }
    return viewerFitMode;
  }
  
  public float getViewerInitialZoom() {
    LogPoint lp 
      = logger.logEnteringMethod("getViewerInitialZoom");
      
    float viewerInitialZoom = 0.0F;
    try {
      ViewerOptions.ZoomLevel zoom = (ViewerOptions.ZoomLevel) getPreferences().
                                       get("imageViewer_InitialZoom");
      
      viewerInitialZoom = ViewerOptions.ZoomLevel.getOriginalFromZoomLevel(zoom);
      
      // Fixed levels are converted from percent to a scale factor, so a level whose value is 150
      // gives 1.5; the fit levels keep the value getOriginalFromZoomLevel returns.
      if (!zoom.equals(ViewerOptions.ZoomLevel.ZOOM_BEST_FIT) && 
             !zoom.equals(ViewerOptions.ZoomLevel.ZOOM_FIT_HEIGHT) &&
               !zoom.equals(ViewerOptions.ZoomLevel.ZOOM_FIT_WIDTH)) { 
        viewerInitialZoom = viewerInitialZoom/100;
      }
      logger.fine("Adf Viewer Initial Zoom Set to "+viewerInitialZoom);
    } catch (Exception e) {
      logger.logException(lp, e);
    }
    return viewerInitialZoom;
  }
  
  /**
   * Panel names accepted by hidePanels and showPanels, matched in upper case. ALL stands for every
   * panel and is skipped wherever real panels are listed.
   */
  public  enum PanelsCollapsedType {
    HISTORY, PROPERTIES, STICKYNOTES, THUMBNAILS, /* insert new before this*/ ALL;
  }
  
  /**
   * Counter bean behind getNextUniqueId. It starts at 0 and post-increments, so one instance hands
   * out 0, 1, 2 and so on.
   */
  public static class UniqueIndexer {
    private int nextUid=0;

    public UniqueIndexer() {
    }
    /**
     * Get the next unique ID.
     * @return
     */
    public int getNextUid() {
      return nextUid++;
    }
  }
}
