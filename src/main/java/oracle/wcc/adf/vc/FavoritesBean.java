/*
 * Backing state and event handling for the Favorites tab. The constructor wires a QueryPager to
 * the search bar's FavoriteQuery and registers a listener, and each time the query runs that
 * listener rebuilds the FavoriteItem wrappers that tag every favorite as a document, folder or
 * library. Popup fetch listeners look up the clicked item by GUID in that list and keep writable
 * copies for the info, path, URL and rename popups. Action handlers toggle favorites, rename
 * shortcuts and switch views or tabs, then usually flag the query to rerun and refresh the main
 * page. The row getters resolve the iterator variable favItem, so they only work while a favorites
 * row is being rendered.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.FavoriteManager;
import oracle.wcc.adf.model.FavoriteQuery;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.FavoritesBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.myfaces.trinidad.context.RequestContext;

/**
 * Backing bean for most items in the Favorites tab.
 */
@ManagedBean (name="wccFavoritesBean")
@ViewScoped
public class FavoritesBean implements Serializable
{

  private static final WccLogger s_Logger = WccLogger.getLogger();
  
  /**
   * Create a new FavoritesBean.
   */
  public FavoritesBean() 
  {
    s_Logger.log(Level.FINE, "constructor");

    // The starting view comes from the personalization bean, so the view last chosen in the
    // Favorites context is restored whenever a new view scope creates this bean.
    PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
    m_SelectedView = pb.getFavoritesContextViewType(); 

    // The pager is handed the FavoriteQuery held by the search bar, and getFavoriteQuery later
    // casts the pager's query back to FavoriteQuery; the registered listener is what fills
    // m_FavoriteItems after each run.
    FavoriteQuery fq = SearchBean.getCurrentInstance().getSearchBarBean().getFavoriteQuery();
    m_QueryPager = new QueryPager();
    m_QueryPager.setItemsPerPageChoices(PersonalizationBean.ITEMS_PER_PAGE_CHOICES);
    m_QueryPager.setQuery(fq);
    m_QueryPager.setQueryExecutedListener(new QueryExecutedListener());
 
    // The list starts empty and only updateFavoriteItems fills it, so the GUID lookups in the
    // popup listeners find nothing until the query has run or updatePageBean has been called.
    m_FavoriteItems = new ArrayList<FavoriteItem>();
  }
  
  /**
   * Return the FavoritesBean for the current request.
   * 
   * @return favBean
   */
  public static FavoritesBean getCurrentInstance() 
  {
    // Looks up the view-scoped bean through its managed bean name and throws instead of returning
    // null, so callers can chain calls on the result without null checks.
    FavoritesBean favBean = (FavoritesBean)JsfUtils.resolveExpression("#{wccFavoritesBean}");
    if (favBean == null)
      throw new NullPointerException("Could not find a FavoritesBean");
    return favBean;
  }
  
  /**
   * Return this user's list of favorites from the search bar's favorite query.
   * 
   * @return the list of entries.
   */
  public List<AbstractItem> getFavorites() 
  {
    // Reads the favorites through SearchBean and the search bar rather than through m_QueryPager;
    // the constructor gave the pager the query obtained the same way.
    List<AbstractItem> favs = SearchBean.getCurrentInstance().
                                getSearchBarBean().getFavoriteQuery().getFavorites();
    return favs;
  }

  /**
   * Set the selected view.
   * 
   * @param selectedView
   */
  public void setSelectedView(PersonalizationBean.ViewType selectedView) 
  {
    // Changes only the bean's own state; setViewFromPin and selectView also write the choice to
    // PersonalizationBean so it outlasts this view scope.
    m_SelectedView = selectedView;
  }
  
  /**
   * Calls setSelectedView(PersonalizationBean.ViewType) to set the actual pinned view state.
   * 
   * @param viewFromPin
   */
  public void setViewFromPin(PersonalizationBean.ViewType viewFromPin)
  {
    // Set the view type
    if (this.getSelectedView() != viewFromPin) {
      // We're 'toggling' from pin, so make this state 'active'.
      setSelectedView(viewFromPin);

      // Set the view type of the PersonalizationBean, which is "sticky".
      PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
      // Both the bean and the personalization setting are written only when the view actually
      // changes; the identity comparison above is enough because ViewType values are enum
      // constants.
      pb.setFavoritesContextViewType(viewFromPin);
    }
  }
  
  /**
   * Return the state of the "Set" buttons (tabular, list, 
   * or thumbnail view)
   * 
   * @return m_SelectedView
   */
  public PersonalizationBean.ViewType getSelectedView()
  {
    return m_SelectedView;
  }

  /**
   * Set the name a shortcut is to be renamed to.
   * 
   * @param shortcutRenameToName
   */
  public void setShortcutRenameToName(String shortcutRenameToName) 
  {
    // Holds the text typed in the rename dialog; the popup fetch listeners seed it with the item's
    // current name before the dialog opens.
    m_ShortcutRenameToName = shortcutRenameToName;
  }
  
  /**
   * Return the name a shortcut is to be renamed to.
   * 
   * @return m_ShortcutRenameToName
   */
  public String getShortcutRenameToName() 
  {
    return m_ShortcutRenameToName;
  }

  /**
   * Return the QueryPager's FavoriteQuery.
   * 
   * @return favoriteQuery
   */
  public FavoriteQuery getFavoriteQuery() 
  {
    // The cast holds because the constructor passed a FavoriteQuery to setQuery.
    FavoriteQuery favoriteQuery = (FavoriteQuery)m_QueryPager.getQuery();
    return favoriteQuery;
  }

  /**
   * Return the QueryPager for the list of favorite documents.
   * 
   * @return m_QueryPager
   */
  public QueryPager getQueryPager() 
  {
    return m_QueryPager;
  }

  /**
   * Return the list of FavoriteItem objects.
   * 
   * @return m_FavoriteItems
   */
  public List<FavoriteItem> getFavoriteItems() 
  {
    // Returns the live list rather than a copy; updateFavoriteItems clears and refills this same
    // instance, so anything bound to it sees the new contents.
    return m_FavoriteItems;
  }

  /**
   * Set the revision ID shown in the DocInfo popup.  A -1 means the DocInfo popup is closed.
   * 
   * @param dID
   */
  public void setDocInfoRevisionID(BigInteger dID) 
  {
    // The ID is stored as given, but the revision itself is taken from m_DocLink rather than
    // looked up by the ID, so setDocLinkGUID must select a link first. Example: passing 42 stores
    // 42 and m_DocLink.getRevision() whatever that revision's dID is.
    m_DocInfoRevisionID = dID;
    // equals compares numeric value, so any BigInteger equal to -1, however built, marks the popup
    // closed and drops the cached revision.
    if (BigInteger.valueOf(-1).equals(dID))
      // Save some memory.  This is used as a sentinel to show the DocInfo popup is closed.
      m_DocInfoRevision = null;
    else 
      m_DocInfoRevision = m_DocLink.getRevision();
  }

  /**
   * The DocInfo popup's revision ID, or -1 if the DocInfo popup is closed.
   * 
   * @return m_DocInfoRevisionID
   */
  public BigInteger getDocInfoRevisionID() 
  {
    return m_DocInfoRevisionID;
  }

  /**
   * The revision shown in the DocInfo popup, or null if the popup is closed.
   * 
   * @return m_DocInfoRevision
   */
  public Revision getDocInfoRevision() 
  {
    return m_DocInfoRevision;
  }
  
  /**
   * Set the selected doc link by its GUID.
   * 
   * @param fFileGUID - the FILE_GUID of the selected Link
   */
  public void setDocLinkGUID(String fFileGUID) 
  {
    // Both the incoming GUID and the previously stored one are logged before the field is
    // overwritten.
    s_Logger.log(Level.FINEST, "fFileGUID = " + fFileGUID);
    s_Logger.log(Level.FINEST, "m_DocLinkGUID = " + m_DocLinkGUID);
    // The GUID is stored before the search, so it changes even when no favorite matches it.
    m_DocLinkGUID = fFileGUID; 
    // m_DocLink is cleared first; for a non-empty GUID the favorites list is scanned for a
    // matching link.
    m_DocLink = null;
    if (fFileGUID != null && !fFileGUID.equals("")) {
      List<FavoriteItem> favItems = this.getFavoriteItems();
      if (favItems != null) {
        for (FavoriteItem fi: favItems) {
          // The FavoriteItem constructor gives DOCUMENT only to Link items, so skipping the other
          // two types keeps the cast below from failing on folders.
          if (fi.getType() == ItemType.LIBRARY || fi.getType() == ItemType.FOLDER)
            // Skip folders + libraries.  m_DocLink is only dealing with Link objects.
            continue;
          // Get the selected doc link
          Link lnk = (Link)fi.getAbstractItem();
          // A linear scan in list order; the first link whose file GUID matches wins and the loop
          // stops.
          if (lnk.getFFileGUID().equals(fFileGUID)) {
            // Found the selected document (link).
            s_Logger.log(Level.FINEST, "Found the selected doc link = " + fFileGUID);
            // A writable copy is kept so that edits made through the popups, such as a rename, do
            // not alter the object held in the favorites list.
            m_DocLink = (Link)lnk.createWritableCopy(); 
            break;
          }  
        }
      }
    }
  }
  
  /**
   * Return the GUID of the selected Link.
   * 
   * @return m_DocLinkGUID
   */
  public String getDocLinkGUID() 
  {
    return m_DocLinkGUID;
  }

  /**
   * Return a writable copy of the selected Link.
   * 
   * @return m_DocLink
   */
  public Link getDocLink() 
  {
    return m_DocLink;
  }

  /**
   * Set the selected folder (library) by its GUID.
   * 
   * @param fFolderGUID - FFOLDER_GUID
   */
  public void setDocLibraryGUID(String fFolderGUID) 
  {
    s_Logger.log(Level.FINEST, "fFolderGUID = " + fFolderGUID);
    s_Logger.log(Level.FINEST, "m_DocLibraryGUID = " + m_DocLibraryGUID);
    m_DocLibraryGUID = fFolderGUID; 
    // A null or empty GUID clears m_DocLibrary; anything else is searched among the folder and
    // library favorites.
    if (fFolderGUID != null && !fFolderGUID.equals("")) {
      List<FavoriteItem> favItems = this.getFavoriteItems();
      if (favItems != null) {
        for (FavoriteItem fi: favItems) {
          // Only DOCUMENT items wrap Links; both FOLDER and LIBRARY items were built from Folders,
          // so the cast below is valid for every remaining item.
          if (fi.getType() == ItemType.DOCUMENT)
            // Skip links
            continue;
          // Get the selected doc library
          Folder fld = (Folder)fi.getAbstractItem();
          if (fld.getFFolderGUID().equals(fFolderGUID)) {
            // Found the selected document (library).
            s_Logger.log(Level.FINEST, "Found the selected doc lib = " + fFolderGUID);
            // As with links, a writable copy is stored so renameFldShortcut can work on it without
            // touching the listed favorite.
            m_DocLibrary = (Folder)fld.createWritableCopy();
            break;
          }  
        }
      }
    }
    else
      m_DocLibrary = null;
  }
  
  /**
   * Return the GUID of the selected Folder.
   * 
   * @return m_DocLibraryGUID
   */
  public String getDocLibraryGUID() 
  {
    return m_DocLibraryGUID;
  }

  /**
   * Return a writable copy of the Folder corresponding to the folder GUID. 
   * 
   * @return m_DocLibrary
   */
  public Folder getDocLibrary() 
  {
    return m_DocLibrary;
  }

  /**
   * Return the current item type (link or folder+library)
   * 
   * @return m_SelectedItemType
   */
  public ItemType getSelectedItemType()
  {
    // Set only by popupTableFetchListener, from the itemType attribute of the clicked table row.
    return m_SelectedItemType;
  }

  /**
   * Return the short description (alt value) of document tabular img and icon.
   * 
   * @return shortDesc
   */
  public String getDocImageShortDesc()
  {
    String shortDesc = "";
    // Resolves the current row's favItem variable, so this getter is meaningful only inside the
    // favorites iterator, and the row's item must be a Link or the cast fails.
    Link link = (Link)JsfUtils.resolveExpression("#{favItem.abstractItem}");
    String filename = link.getFFileName();
    String thumbnailUrl = UrlUtils.getThumbnailImageUrl(link.getRevision());
    // The plain alt text containing the file name, used as is or as the base for the
    // broken-shortcut text.
    String docAlt = LocalizationUtils.formatMessage(FavoritesBundle.class, "DOCUMENT", 
                                                                new Object[] { filename });
        
    // Broken shortcuts get the base text plus the generic tooltip in parentheses, for example
    // "name (tooltip)", and skip the accessibility check.
    if (link.isBrokenShortcut())
    {
      // For blind shortcut items, append the generic blind shortcut tooltip
      // to the alternate text value.
      String brokenDocShortcutMsg = LocalizationUtils.formatMessage(FavoritesBundle.class, 
                                             "BLIND_SHORTCUT_DOCUMENT_TOOLTIP");
      shortDesc = docAlt + " (" + brokenDocShortcutMsg + ")"; 
    }
    else
    {      
      // Check the accessibility mode.
      RequestContext context = RequestContext.getCurrentInstance();
      RequestContext.Accessibility accessibilityMode = context.getAccessibilityMode();
      // Only a screen reader with an available thumbnail gets the richer DOCUMENT_THUMB text;
      // every other mode falls back to docAlt.
      if (accessibilityMode == RequestContext.Accessibility.SCREEN_READER &&
          thumbnailUrl != null)
      {
        String dDocTitle = link.getRevision().getDDocTitle();
        // The title is passed only when it adds something. Example: file name "a.pdf" with title
        // "a.pdf" or a null title gives an empty title argument, while title "Plan" is passed
        // through.
        String title = (dDocTitle != null && !filename.equals(dDocTitle)) ? dDocTitle : "";
        shortDesc = LocalizationUtils.formatMessage(FavoritesBundle.class, 
                                                    "DOCUMENT_THUMB", 
                                                    new Object[] { filename, title});
      }
      else
        shortDesc = docAlt;
    }
    
    return shortDesc;
  }

  /**
   * Provide icon properties for the given folder
   * 
   * @return a Map of all icon communicated properties
   */
  public Map<String, String> getFolderTypeIcon()
  {
    // Fills src_sm and src_lg with small and large icon names and alt with localized text for the
    // current favItem row.
    Map<String, String> properties = new HashMap<String, String>(2);
    Folder obj = (Folder)JsfUtils.resolveExpression("#{favItem.abstractItem}");
    String folderName = obj.getFFolderName();
    String shortDesc = "";
    
    // Broken shortcuts return before getTarget is reached, so their icon and text never depend on
    // a target.
    if (obj.isBrokenShortcut())
    {
      properties.put("src_sm", "blind_folder_shortcut.png");
      properties.put("src_lg", "blind_folder_shortcut_lg.png");
      
      shortDesc = LocalizationUtils.formatMessage(FavoritesBundle.class, "FOLDER", 
                                                  new Object[] { folderName })
                  + " ("
                  + LocalizationUtils.formatMessage(FavoritesBundle.class, "BLIND_SHORTCUT_ITEM_TOOLTIP")
                  + ")";
      properties.put("alt", shortDesc);
      
      return properties;
    }
    
    // A working shortcut takes the icon of its target, but folderName was read before this swap,
    // so the alt text still shows the shortcut's own name.
    if (obj.isShortcut())
      obj = obj.getTarget();
      
    // Libraries are checked first; among plain folders the order query, retention, cloud decides
    // the icon when more than one flag is set.
    if (obj.isLibrary()) 
    {
      Library libraryObj = (Library)obj;
      if (libraryObj.isSystemLibrary())
      {
        properties.put("src_sm", "system_library.png");
        properties.put("src_lg", "system_library_lg.png");
        properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "SYSTEM_LIBRARY", 
                                                             new Object[] { folderName }));
      }
      else
      {
        properties.put("src_sm", "library.png");
        properties.put("src_lg", "library_lg.png");
        properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "ENTERPRISE_LIBRARY", 
                                                             new Object[] { folderName }));
      }
    }
    else
    {
      Folder folderObj = obj;  
      if (folderObj.isQueryFolder())
      {
        properties.put("src_sm", "queryfolder.png");
        properties.put("src_lg", "queryfolder_lg.png");
        properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "QUERY_FOLDER", 
                                                             new Object[] { folderName }));
      }
      else if (folderObj.isRetentionFolder())
      {
        properties.put("src_sm", "retnfolder.png");
        properties.put("src_lg", "retnfolder_lg.png");
        properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "RETENTION_FOLDER", 
                                                             new Object[] { folderName }));
      }
      else if (folderObj.isCloudFolder())
      {
        properties.put("src_sm", "cloudfolder.png");
        properties.put("src_lg", "cloudfolder_lg.png");
        properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "CLOUD_FOLDER", 
                                                             new Object[] { folderName }));
      }
      else
      {
        properties.put("src_sm", "folder.png");
        properties.put("src_lg", "folder_lg.png");
        properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "FOLDER", 
                                                             new Object[] { folderName }));
      }
    }
    
    return properties;
  }
  
  /**
   * Provide image properties for favorite "star" icon for folders.
   * 
   * @return a Map of all icon communicated properties
   */
  public Map<String, String> getFolderFavoriteIcon()
  {
    // Builds the star icon properties for a folder row: src and src_ovr images plus two alt texts.
    Map<String, String> properties = new HashMap<String, String>(2);
    Folder obj = (Folder)JsfUtils.resolveExpression("#{favItem.abstractItem}");
    
    // A broken shortcut always shows the star as on, and toggleFavorite treats a broken shortcut
    // as an unfavorite, so clicking it removes the shortcut.
    if (obj.isBrokenShortcut()) 
    {
      // Blind shortcuts are always shown as marked favorites.
      properties.put("src", "favorite_on_ena.png");
      properties.put("src_ovr", "favorite_on_ovr.png");
      properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "UNMARK_FAVORITE"));
      properties.put("alt2", LocalizationUtils.formatMessage(DocumentsBundle.class, "YOUR_FAVORITE"));    

      return properties;
    }
    
    // Unlike getFolderTypeIcon, system-managed shortcuts are also followed here, so the favorite
    // state shown is the target's.
    if (obj.isShortcut() || obj.isSystemManagedShortcut()) 
      obj = obj.getTarget();

    // The star reflects the resolved folder's isFavorite flag, and the alt text names the action a
    // click would take.
    if (obj.isFavorite())
    {
      properties.put("src", "favorite_on_ena.png");
      properties.put("src_ovr", "favorite_on_ovr.png");
      properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "UNMARK_FAVORITE"));
      properties.put("alt2", LocalizationUtils.formatMessage(DocumentsBundle.class, "YOUR_FAVORITE"));
    }
    else
    {
      properties.put("src", "favorite_off_ena.png");
      properties.put("src_ovr", "favorite_off_ovr.png");
      properties.put("alt", LocalizationUtils.formatMessage(FavoritesBundle.class, "MARK_AS_FAVORITE"));
      properties.put("alt2", LocalizationUtils.formatMessage(DocumentsBundle.class, "NOT_YOUR_FAVORITE"));
    }
    
    return properties;
  }

  /**
   * Return a Boolean value that denotes whether this is a system library with
   * a localized name or not.
   * 
   * @return renderSystemLibrarySpecial
   */
  public boolean getRenderSystemLibrarySpecial()
  {
    // True only for a system library whose display name differs from its stored folder name.
    boolean isSystemLibrary = false;
    Folder obj = (Folder)JsfUtils.resolveExpression("#{favItem.abstractItem}");
    
    // Broken shortcuts never get the special rendering and are not resolved further.
    if (obj.isBrokenShortcut()) 
      return false;

    if (obj.isShortcut())
      obj = obj.getTarget();

    if (obj.isLibrary()) 
    {
      Library libraryObj = (Library)obj;
      if (libraryObj.isSystemLibrary())
      {
        isSystemLibrary = true;
      }
    }
    
    // Determine if localization string is different to API name.  If the values
    // do not match, then we need to render a different output.
    boolean displayLocalizedName = false;
    
    if (obj.isLibrary()) 
    {
      // Example: a system library stored as "X" with display name "Y" gives true; if both are "X"
      // the stored name is shown as is.
      displayLocalizedName = !obj.getFFolderName().equals(obj.getDisplayName());
    }
    
    // Both conditions must hold; a non-system library with a localized name still returns false.
    return isSystemLibrary && displayLocalizedName;
  }
  
  /**
   * Initialize the client behavior handling for the list view.
   * 
   * @return null
   */
  public String getListViewRefresher()
  {
    // The getter is used for its side effect of queueing client script each time it is evaluated;
    // the null return means it contributes no value.
    MainBean mb = MainBean.getCurrentInstance();
    InstanceBean ib = InstanceBean.getCurrentInstance();
    // The client ID of the row style component is passed to the client script along with the
    // instance key, tab name and view name.
    String wccListViewRowCssId = mb.getWccListViewRowCss().getClientId();
    
    // Calling revisionResults initClientBehaviorHandling client method
    JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + 
                               ib.getInstanceKey() + "', " +
                               "'revisionResults.initClientBehaviorHandling', " + 
                               "'favorites', 'list', " +
                               "'" + wccListViewRowCssId + "');");
    
    return null;
  }
  
  /**
   * Initialize the client behavior handling for the thumbnail view.
   * 
   * @return null
   */
  public String getThumbnailViewRefresher()
  {
    MainBean mb = MainBean.getCurrentInstance();
    InstanceBean ib = InstanceBean.getCurrentInstance();
    // Same call as the list refresher but for the thumbnail view, passing the client ID of the
    // thumbnail border style component instead.
    String wccThumbnailViewBorderCssId = mb.getWccThumbnailViewBorderCss().getClientId();
    
    // Calling revisionResults initClientBehaviorHandling client method
    JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + 
                               ib.getInstanceKey() + "', " +
                               "'revisionResults.initClientBehaviorHandling', " + 
                               "'favorites', 'thumbnail', " +
                               "'" + wccThumbnailViewBorderCssId + "');");
    return null;
  }
  
  /**
   * Initialize the client behavior handling for the tabular view.
   * 
   * @return null
   */
  public String getTabularViewRefresher()
  {
    // The tabular view passes no component client ID, only the instance key, tab and view name.
    InstanceBean ib = InstanceBean.getCurrentInstance();
    
    // Calling revisionResults initClientBehaviorHandling client method
    JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + 
                               ib.getInstanceKey() + "', " +
                               "'revisionResults.initClientBehaviorHandling', " + 
                               "'favorites', 'tabular');");
    return null;
  }

  /**
   * Set the tabular, list, or thumbnail view state.
   * 
   * @param actionEvent
   */
  public void selectView(ActionEvent actionEvent) 
  {
    try 
    {
      Profiler.captureEventHandler();

      UIComponent component = actionEvent.getComponent();
      // The clicked component carries the view name in its "view" attribute; a missing attribute
      // leaves the view unchanged.
      String view = (String)component.getAttributes().get("view");
      if (view != null) 
      {
        // valueOf throws IllegalArgumentException for a name that matches no ViewType, which the
        // catch below hands to WccExceptionHandler.
        PersonalizationBean.ViewType newView = PersonalizationBean.ViewType.valueOf(view);
        if (newView != getSelectedView()) 
        {
          setSelectedView(newView);
          
          // Set the view type of the PersonalizationBean, which is "sticky".
          PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
          pb.setFavoritesContextViewType(newView);
        }
      }
    } 
    catch (Exception e)
    {
      // Every failure in the handler is routed to WccExceptionHandler instead of propagating out
      // of the event.
      WccExceptionHandler.handleException(e);
    }
  }  

  /**
   * Initialize the page bean so it is ready to service potential page events.
   */
  public void updatePageBean()
  {
    // Update all the items
    updateFavoriteItems();
  }
  
  /**
   * Rerun the query and update the main page.
   * 
   * @param actionEvent
   */
  public void refreshPage(ActionEvent actionEvent) 
  {
    try 
    {
      Profiler.captureEventHandler();

      UIComponent component = actionEvent.getComponent();
      MainBean mainBean = MainBean.getCurrentInstance();
      // The rerun flag is set before updateMainPage so the main page refresh starts from a fresh
      // query.
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }
  
  /**
   * Called when the attached document popup is about to show.  Selects the document
   * link and its revision.
   * 
   * @param popupFetchEvent
   */
  public void popupDocFetchListener(PopupFetchEvent popupFetchEvent) 
  {
    // Order matters: setDocLinkGUID selects m_DocLink, its revision supplies the dID, and
    // setDocInfoRevisionID then reads m_DocLink again.
    Profiler.captureEventHandler();

    // Get the current selected doc by its GUID
    String fFileGUID = (String)JsfUtils.resolveExpression("#{source.attributes.fFileGUID}");
    s_Logger.log(Level.FINEST, "popup fFileGUID = " + fFileGUID);
    setDocLinkGUID(fFileGUID);

    // Depends on setDocLinkGUID having found a link for the GUID on the source component.
    BigInteger dID = getDocLink().getRevision().getDID();
    s_Logger.log(Level.FINEST, "popup dID = " + dID);
    
    setDocInfoRevisionID(dID);
    
    // In case the user decides to use the shortcutRename popup
    setShortcutRenameToName(getDocLink().getFFileName());
  }

  /**
   * Called when the document URLs popup is about to show.  Populates the links
   * of the DocumentLinksInfoBean.
   * 
   * @param popupFetchEvent
   */
  public void getDocumentUrlsPopupListener(PopupFetchEvent popupFetchEvent) 
  {
    // Runs the document selection first so getDocLink below refers to the item whose URL popup is
    // opening.
    Profiler.captureEventHandler();

    // Delegate to Favorites-specific popup invocations
    popupDocFetchListener(popupFetchEvent);

    // Get User Url information
    BigInteger dID = getDocLink().getRevision().getDID();
    String dDocName = getDocLink().getRevision().getDDocName();
    s_Logger.log(Level.FINEST, "popup dID = " + dID);
    s_Logger.log(Level.FINEST, "popup dDocName = " + dDocName);
    setDocInfoRevisionID(dID);
        
    // Pre-populate page binding information before popup refresh
    DocumentLinksInfoBean docLinksInfoBean = DocumentLinksInfoBean.getCurrentInstance();
    // The ID and document name must be in place before setupLinks, which builds the links for the
    // popup component.
    docLinksInfoBean.setDID(dID);
    docLinksInfoBean.setDDocName(dDocName);
    // Invoke code to setup the links
    docLinksInfoBean.setupLinks(popupFetchEvent.getComponent());
  }

  /**
   * Called when the attached folder popup is about to show.  Selects the folder.
   * 
   * @param popupFetchEvent
   */
  public void popupFldFetchListener(PopupFetchEvent popupFetchEvent) 
  {
    // The folder GUID comes from the source component's folderGUID attribute; the selection feeds
    // the rename field below.
    Profiler.captureEventHandler();

    // Get the current selected folder by its GUID
    String guid = (String)JsfUtils.resolveExpression("#{source.attributes.folderGUID}");
    s_Logger.log(Level.FINEST, "popup guid = " + guid);
    setDocLibraryGUID(guid);
    
    // In case the user decides to use the shortcutRename popup
    setShortcutRenameToName(getDocLibrary().getFFolderName());
  
  }

  /**
   * This is analogous to popupDocFetchListener and popupFldFetchListener, but for Favorite tables,
   * where the item type is taken from the source component.
   * 
   * @param popupFetchEvent
   */
  public void popupTableFetchListener(PopupFetchEvent popupFetchEvent) 
  {
    // Table rows carry itemType and itemID attributes; itemType must be a constant name of
    // ItemType or valueOf throws, and this listener has no catch.
    Profiler.captureEventHandler();

    // Obtain the current item
    String itemTypeString = (String)JsfUtils.resolveExpression("#{source.attributes.itemType}");
    ItemType itemType = ItemType.valueOf(itemTypeString);
    // Recorded before branching so later handlers can tell whether the selected row was a document
    // or a folder.
    m_SelectedItemType = itemType;
    
    // LIBRARY and FOLDER rows share the else branch, since both are selected through
    // setDocLibraryGUID.
    if (itemType == ItemType.DOCUMENT) 
    {
      // Get the current selected doc by its GUID
      String fFileGUID = (String)JsfUtils.resolveExpression("#{source.attributes.itemID}");
      s_Logger.log(Level.FINEST, "popup fFileGUID = " + fFileGUID);
      setDocLinkGUID(fFileGUID);

      BigInteger dID = getDocLink().getRevision().getDID();
      s_Logger.log(Level.FINEST, "popup dID = " + dID);
      
      setDocInfoRevisionID(dID);
      
      // In case the user decides to use the shortcutRename popup
      setShortcutRenameToName(getDocLink().getFFileName());
    }
    else
    {
      // Get the current selected folder by its GUID
      String guid = (String)JsfUtils.resolveExpression("#{source.attributes.itemID}");
      s_Logger.log(Level.FINEST, "popup guid = " + guid);
      setDocLibraryGUID(guid);
      
      // In case the user decides to use the shortcutRename popup
      setShortcutRenameToName(getDocLibrary().getFFolderName());
    }
  }
  
  /**
   * Toggle the favorite state of the current item.
   * 
   * @param actionEvent
   */
  public void toggleFavorite(ActionEvent actionEvent) 
  {
    try 
    {
      Profiler.captureEventHandler();

      UIComponent component = actionEvent.getComponent();
      // The row's FavoriteItem is read from the component's currentItem attribute; the assert only
      // fires when assertions are enabled.
      FavoriteItem fi = (FavoriteItem)component.getAttributes().get("currentItem");
      assert(fi != null);

      boolean isBrokenShortcut = false;
      boolean toggleFailed = false;
      String brokenShortcutName = "";
      
      if (fi.getType() == ItemType.DOCUMENT) 
      {
        Link link = (Link)fi.getAbstractItem();
        Revision revision = link.getRevision();

        if (link.isBrokenShortcut()) 
        {
          isBrokenShortcut = true;
          brokenShortcutName = link.getFFileName();
        }
        
        // For documents the favorite flag is read from the revision, and unfavorite and favorite
        // both act on that revision.
        boolean isFavorite = revision.isFavorite();
        try
        {
          if (isFavorite)
          {
            FavoriteManager.getInstance().unfavorite(revision);
          }
          else
          {
            // Favoriting a document records the link's file name as its label.
            FavoriteManager.getInstance().favorite(revision, link.getFFileName());
          }
        }
        catch (WccException wcc)
        {
          toggleFailed = true;
          // Here we are trying to demystify the exception before displaying it
          // to the end user.
          WccException userError = WccExceptionHandler.getUserError(wcc);
          
          if (userError != null)
          {
            // The message key follows the action attempted: UNFAVORITE_ERROR when the item was a
            // favorite, otherwise FAVORITE_ERROR.
            String messageName = isFavorite ? "UNFAVORITE_ERROR" : "FAVORITE_ERROR";
            String itemName = isBrokenShortcut ? brokenShortcutName : link.getFFileName();
            String message = LocalizationUtils.formatMessage(FavoritesBundle.class, messageName, new Object[] { itemName });
            
            MessageUtils.addWccErrorMessage(message, userError);
          }
        }
      } 
      else 
      {
        Folder folder = (Folder)fi.getAbstractItem();
        // Keep the original folder so we capture and
        // utilize the correct folder name.
        Folder scFolder = folder;
        // A broken shortcut has no usable target, so a bare Folder carrying only the target GUID
        // is built to pass to unfavorite.
        if (folder.isBrokenShortcut()) 
        {
          isBrokenShortcut = true;
          brokenShortcutName = folder.getFFolderName();

          String targetGUID = folder.getFTargetGUID();
          folder = new Folder();
          folder.setFFolderGUID(targetGUID);
        } 
        else if (folder.isShortcut()) 
        {
           // For a working shortcut the favorite state and the call apply to the target folder.
           folder = folder.getTarget();
        }
        
        boolean isFavorite = folder.isFavorite();
        try
        {
          // Broken shortcuts always go to unfavorite, matching the star shown as on for them in
          // getFolderFavoriteIcon.
          if (isBrokenShortcut || isFavorite) 
          {
            FavoriteManager.getInstance().unfavorite(folder);
          } 
          else 
          {
            // The label passed is the name of the folder in the row, which for a shortcut is the
            // shortcut's own name rather than the target's.
            FavoriteManager.getInstance().favorite(folder, scFolder.getFFolderName());
          }
        }
        catch (WccException wcc)
        {
          toggleFailed = true;
          // Here we are trying to demystify the exception before displaying it
          // to the end user.
          WccException userError = WccExceptionHandler.getUserError(wcc);
          
          if (userError != null)
          {
            String messageName = (isBrokenShortcut || isFavorite) ? "UNFAVORITE_ERROR" : "FAVORITE_ERROR";
            // scFolder still refers to the row's folder, so the message names what the user
            // clicked even after folder was replaced.
            String message = LocalizationUtils.formatMessage(FavoritesBundle.class, messageName, new Object[] { scFolder.getFFolderName() });
            
            MessageUtils.addWccErrorMessage(message, userError);
          }
        }
      }

      // A removed broken shortcut drops out of the list, so the whole page is rerun; otherwise
      // only the clicked star component is repainted.
      if (isBrokenShortcut && !toggleFailed)
      {
        // If we have deleted a blind shortcut, invoke page refresh functionality.
        MessageUtils.addWccSuccessMessage(FavoritesBundle.class, "BLIND_SHORTCUT_DELETE_SUCCESS", new Object[] { brokenShortcutName });
        this.refreshPage(actionEvent);
      }
      else
      {
        AdfFacesContext.getCurrentInstance().addPartialTarget(component);          
      }
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Go to the Documents tab for a given library, setting the results from the server.
   * 
   * @param actionEvent
   */
  public void navigateToLibrary(ActionEvent actionEvent) 
  {
    try 
    {
      Profiler.captureEventHandler();

      // Get the folder we are navigating to.
      MainBean mainBean = MainBean.getCurrentInstance();
      SearchBean searchBean = SearchBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();
      // The clicked component supplies the folder through its currentFolder attribute.
      Folder folder = (Folder)component.getAttributes().get("currentFolder");

      // Re-fetch the folder just to make sure we aren't using a copy.
      String wccInstanceName = folder.getWccInstanceName();
      String fFolderGUID = folder.getFFolderGUID();
      // The folder is looked up again by instance name and GUID, and that result replaces the
      // object from the component for the rest of the handler.
      folder = FolderManager.getInstance().findByGuid(wccInstanceName, fFolderGUID);
      
      // set searchBar query and title text
      SearchBarBean searchBarBean = searchBean.getSearchBarBean();
      // The search bar is switched to a document query on this folder before the page type changes
      // to the document list.
      searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
      searchBarBean.setFolder(folder);
      
      mainBean.setPageType(MainBean.PageType.DOCUMENT_LIST_PAGE);

      // If the user is navigating to a saved search, show a guidance message.
      if (!folder.isShortcut() && 
           folder.isQueryFolder() &&
          !folder.isInSystemLibrary()) 
      {
        // Only a saved search that is not a shortcut and not in a system library gets the guidance
        // message and enters query folder mode.
        MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_SAVED_SEARCH", 
                             new Object[] { folder.getFFolderName() });

        searchBarBean.enterQueryFolder(folder);
      }

      // specify library to display on the Documents tab
      DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
      // The Documents tab is told which library to display before the query is rerun.
      documentsBean.setDocumentLibrary(folder);
      
      // actually refresh the list of results
      mainBean.setRerunQuery();
      // Same order as refreshPage: flag the rerun, then update the main page from the clicked
      // component.
      mainBean.updateMainPage(actionEvent.getComponent());
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Rename a shortcut to a document.
   * 
   * @param actionEvent
   */
  public void renameDocShortcut(ActionEvent actionEvent) 
  {
    try
    {
      Profiler.captureEventHandler();
  
      UIComponent component = actionEvent.getComponent();
      FavoriteManager fm = FavoriteManager.getInstance();
      
      // Renames a fresh writable copy of the selected link; the old name is read first so the
      // success and error messages can show it.
      Link linkCopy = (Link)getDocLink().createWritableCopy();
      String oldName = linkCopy.getFFileName();
      try
      {
        // On success the message shows the old name and the new name from the dialog field.
        fm.rename(linkCopy, getShortcutRenameToName());
        MessageUtils.addWccSuccessMessage(FavoritesBundle.class, "RENAME_FAVORITE_SUCCESS", 
                                                     new Object[] { oldName, 
                                                                    getShortcutRenameToName() });
      }
      catch (Exception exp)
      {
        // Here we are trying to demystify the exception before displaying it
        // to the end user.
        WccException userError = WccExceptionHandler.getUserError(exp);
        
        if (userError != null)
        {
          String message = LocalizationUtils.formatMessage(FavoritesBundle.class, "RENAME_FAVORITE_ERROR", new Object[] { oldName });
          
          MessageUtils.addWccErrorMessage(message, userError);
        }
      }

      // The popup is closed and refreshed and the page rerun whether or not the rename succeeded.
      closePopup(actionEvent);
      JsfUtils.refreshPopup(actionEvent);
      
      MainBean mainBean = MainBean.getCurrentInstance();
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Rename a shortcut to a folder.
   * 
   * @param actionEvent
   */
  public void renameFldShortcut(ActionEvent actionEvent) 
  {
    try
    {
      Profiler.captureEventHandler();
  
      UIComponent component = actionEvent.getComponent();
      FavoriteManager favm = FavoriteManager.getInstance();      
      // Unlike the document case, the rename acts directly on m_DocLibrary, the writable copy kept
      // by setDocLibraryGUID.
      String oldName = getDocLibrary().getFFolderName();
      try
      {
        favm.rename(getDocLibrary(), getShortcutRenameToName());
        MessageUtils.addWccSuccessMessage(FavoritesBundle.class, "RENAME_FAVORITE_SUCCESS", 
                                                     new Object[] { oldName, 
                                                                    getShortcutRenameToName() });
      }
      catch (Exception exp)
      {
        // Here we are trying to demystify the exception before displaying it
        // to the end user.
        WccException userError = WccExceptionHandler.getUserError(exp);
        
        if (userError != null)
        {
          String message = LocalizationUtils.formatMessage(FavoritesBundle.class, "RENAME_FAVORITE_ERROR", new Object[] { oldName });
          
          MessageUtils.addWccErrorMessage(message, userError);
        
          // After a failed rename, restore m_DocLibrary from the original favorite item.
          for (FavoriteItem fi: m_FavoriteItems)
          {
            // After a failed rename the stored copy is replaced by a fresh copy of the matching
            // listed folder; the loop does not stop at the first match.
            if (fi.getAbstractItem() instanceof Folder)
            {
              Folder fld = (Folder)fi.getAbstractItem();
              if (m_DocLibraryGUID.equals(fld.getFFolderGUID()))
              {
                // Replace the modified shortcutRename name with the original
                m_DocLibrary = (Folder)fld.createWritableCopy();
              }
            }
          }
        }
      }

      // As in renameDocShortcut, the popup is closed and the page rerun after both success and
      // failure.
      closePopup(actionEvent);
      JsfUtils.refreshPopup(actionEvent);
      
      MainBean mainBean = MainBean.getCurrentInstance();
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }
  
  /**
   * Close active popup.
   * 
   * @param actionEvent
   */
  public void closePopup(ActionEvent actionEvent)
  {
    try 
    {
      Profiler.captureEventHandler();

      // JsfUtils does the closing; the wrapper adds profiling and routes any exception to the
      // handler.
      JsfUtils.closePopup(actionEvent);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }
  
  /**
   * Get the path for an item (shortcut or original).
   * 
   * @param popupFetchEvent
   */
  public void popupPathFetchListener(PopupFetchEvent popupFetchEvent) 
  {
    Profiler.captureEventHandler();
    
    // Obtain the current item
    String itemTypeString = (String)JsfUtils.resolveExpression("#{source.attributes.itemType}");
    // itemType must match an ItemType constant name; FOLDER and LIBRARY rows both take the folder
    // branch.
    ItemType itemType = ItemType.valueOf(itemTypeString);
    
    Revision revision = null;
    Folder folder = null;
    if (itemType == ItemType.DOCUMENT) 
    {
      // Get the current selected doc by its GUID
      String fFileGUID = (String)JsfUtils.resolveExpression("#{source.attributes.itemID}");
      // -1 marks "not found"; if no document row has the GUID, revision stays null.
      BigInteger dID = BigInteger.valueOf(-1);
      // Now, get the dID 
      for (FavoriteItem fi: getFavoriteItems()) 
      {
        // Skips folder and library rows so the Link cast below cannot fail.
        if (!fi.getType().equals(ItemType.DOCUMENT))
          continue;
          
        Link link = (Link)fi.getAbstractItem();
        if (link.getFFileGUID().equals(fFileGUID)) 
        {
          // The first document whose file GUID matches supplies the dID and the loop stops.
          dID = link.getRevision().getDID();
          break;
        }
      }

      // If fFileGUID isn't in the list, dID keeps its sentinel value.
      if (dID != BigInteger.valueOf(-1))
      {
        // Only the dID is set on this new Revision, and that bare object is what PathInfoBean
        // receives.
        revision = new Revision();
        revision.setDID(dID);
      }
    } 
    else
    {
      // Get the current selected folder by its GUID
      String guid = (String)JsfUtils.resolveExpression("#{source.attributes.itemID}");
      // An empty string marks "not found"; if no folder row matches, folder stays null.
      String fFolderGuid = "";
      // Now, get the target folder's GUID 
      for (FavoriteItem fi: getFavoriteItems()) 
      {
        if (fi.getType().equals(ItemType.FOLDER) || fi.getType().equals(ItemType.LIBRARY)) 
        {
          Folder fav = (Folder)fi.getAbstractItem();
          if (fav.getFFolderGUID().equals(guid)) 
          {
            // The path is built from the GUID of the listed folder's target, found through
            // getTarget.
            fFolderGuid = fav.getTarget().getFFolderGUID();
            break;
          }
        }
      }

      // A match gives a bare Folder holding only that GUID.
      if (!fFolderGuid.equals(""))
      {
        folder = new Folder();
        folder.setFFolderGUID(fFolderGuid);
      }
    }

    // Pre-populate page binding information before popup refresh
    PathInfoBean pathInfoBean = PathInfoBean.getCurrentInstance();
    // If PathInfoBean fails to accept the item, the popup is cancelled before the exception is
    // handled, so it does not open on stale data.
    try 
    {
      if (itemType == ItemType.DOCUMENT)
      {
        // revision is null here when the document was not found in the list.
        pathInfoBean.setAbstractItem(revision);
      }
      else 
      {
        pathInfoBean.setAbstractItem(folder);            
      }
    }
    catch (Exception e)
    {
      RichPopup popup = (RichPopup)popupFetchEvent.getSource();
      popup.cancel();
      
      WccExceptionHandler.handleException(e);
    }    
    
    // Ensure we clear any global error messages generated during the lookup
    GlobalMessageBean.getCurrentInstance().restoreMessage();
    
    // Ensure we clear any custom guidance messages generated during the lookup
    GuidanceMessageBean.getCurrentInstance().restoreMessage();
  }
    
  /**
   * Rebuild the list of FavoriteItem objects from the favorite query.  These provide
   * a type (Library, Folder, Document) for each item.
   */
  private void updateFavoriteItems()
  {
    // First, get the current documents
    m_FavoriteItems.clear();
    // The list was cleared first, so a null favorites result leaves it empty rather than stale.
    FavoriteQuery favQuery = getFavoriteQuery();
    List<AbstractItem> items = favQuery.getFavorites();
    if (items != null)
    {
      for (AbstractItem item : items)
      {
        // Each item is wrapped in list order, and the wrapper's type decides how later lookups
        // cast it.
        FavoriteItem fi = new FavoriteItem(item);
        m_FavoriteItems.add(fi);
      }        
    }
  }
                                                                     
  /**
   * A slimmed-down facade on the AbstractItem class adding a type Enum and 
   * item ID.
   */
  public static class FavoriteItem implements Serializable
  {

    /**
     * Create new instance using the given AbstractItem.
     * 
     * @param item - AbstractItem
     */
    public FavoriteItem(AbstractItem item)
    {
      // Links are checked first and libraries before plain folders; any other item is treated as a
      // folder and cast to Folder.
      m_AbstractItem = item;
      if (item instanceof Link)
      {
        m_Type = ItemType.DOCUMENT; 
        m_ItemID = ((Link)item).getFFileGUID();  
      }
      else if (item instanceof Library)
      {
        m_Type = ItemType.LIBRARY; 
        m_ItemID = ((Folder)item).getFFolderGUID();        
      }
      else
      {
        m_Type = ItemType.FOLDER; 
        m_ItemID = ((Folder)item).getFFolderGUID();        
      }
    }
  
    /**
     * @param item
     */
    public void setAbstractItem(AbstractItem item)
    {
      // Only the wrapped item changes; the type and ID fixed by the constructor are kept.
      m_AbstractItem = item;    
    }
    
    /**
     * @return m_AbstractItem
     */
    public AbstractItem getAbstractItem()
    {
      return m_AbstractItem;        
    }
    
    /**
     * @return m_Type
     */
    public ItemType getType()
    {
      return m_Type;      
    }
    
    /**
     * A string-ized version of the item type.
     * @return the type name
     */
    public String getTypeString() {
      // Anything not FOLDER or LIBRARY reports DOCUMENT; the names equal the enum constant names,
      // so ItemType.valueOf accepts them, as popupTableFetchListener does.
      String typeString = "DOCUMENT";
      if (m_Type == ItemType.FOLDER) {
        typeString = "FOLDER";
      } else if (m_Type == ItemType.LIBRARY) {
        typeString = "LIBRARY";
      }
      
      return typeString;
    }

    /**
     * @return m_ItemID
     */
    public String getItemID()
    {
      return m_ItemID;      
    }
    
    @Override
    public boolean equals(Object obj) {
      // Equality rests on the item ID alone, so two wrappers with the same GUID are equal whatever
      // their type or wrapped object.
      return (obj instanceof FavoriteItem && 
              this.getItemID().equals(((FavoriteItem)obj).getItemID()));
    }

    @Override
    public int hashCode() {
      // Consistent with equals: the hash uses only the item ID, with 0 for a null ID.
      return (getItemID() == null ? 0 : getItemID().hashCode());
    }
    
    /** 
     * The wrapped AbstractItem instance 
     */
    private AbstractItem m_AbstractItem;
    
    /** 
     * One of three types of items: Document, Folder, or Library 
     */
    private ItemType m_Type;
    
    /** 
     * Item ID: fFileGUID (Document), fFolderGUID (Folder or Library) 
     */
    private String m_ItemID;
  }

  /**
   * The type (document, library, folder) for the currently selected item.
   */
  public enum ItemType
  {
    /**
     * Assigned by the FavoriteItem constructor: Link items are DOCUMENT, Library items LIBRARY and
     * all others FOLDER.
     */
    DOCUMENT, LIBRARY, FOLDER
  }

  /** 
   * Get the updated Favorite item list
   */
  private static class QueryExecutedListener implements QueryPager.QueryExecutedListener
  {
    /**
     * As a static nested class it holds no reference to the enclosing bean, so it looks the
     * current bean up on every run.
     */
    public void queryExecuted(UIComponent component)
    {
      // First, get the current documents
      FavoritesBean fb = FavoritesBean.getCurrentInstance();
      fb.updateFavoriteItems();

      // Refresh the view container.
      AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
      // The container with ID pglMV is found from the component passed in and added as a partial
      // target, so the rebuilt list is redrawn.
      UIComponent uic = JsfUtils.findComponentViaParent(component, "pglMV");
      adfFacesContext.addPartialTarget(uic);
    }
  }

  /**
   * Defines a pager for navigating the result pages. 
   */
  private QueryPager m_QueryPager; 
  
  /**
   * The selected view (tabular, list, or thumbnail)
   */
  private PersonalizationBean.ViewType m_SelectedView;
  
  /**
   * The revision ID shown in the DocInfo popup.  A -1 means the DocInfo popup is closed.
   */
  private BigInteger m_DocInfoRevisionID;

  /** 
   * The revision shown in the DocInfo popup.
   */
  private Revision m_DocInfoRevision;
  
  /**
   * The selected document's GUID.
   */
  private String m_DocLinkGUID;

  /**
   * The selected document
   */
  private Link m_DocLink;
  
  /**
   * The selected document library's GUID.
   */
  private String m_DocLibraryGUID;

  /**
   * The selected document library
   */
  private Folder m_DocLibrary;

  /**
   * The selected document type (link or folder)
   */
  private ItemType m_SelectedItemType;
  
  /**
   * The list of FavoriteItem objects.
   */
  private ArrayList<FavoriteItem> m_FavoriteItems;

  /**
   * Temporary input from the "Rename" dialog.
   */
  private String m_ShortcutRenameToName;
}
