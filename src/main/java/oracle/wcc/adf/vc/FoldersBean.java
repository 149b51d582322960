/*
 * Backs the folder listing page as a JSF bean: it lists the folders returned by a paged folder
 * query, tracks which rows are checked and which folder was context-clicked, and drives the
 * rename, shortcut, delete, copy/move, follow, favorite and share dialogs. The constructor wraps
 * the search bar's FolderQuery in a QueryPager and registers QueryExecutedListener, so each query
 * run rebuilds m_FolderItems as fresh, unchecked FolderItem rows. Checking a row goes through
 * FolderItem.setSelected, which recomputes the capability map that the toolbar reads. Each popup
 * fetch listener first calls popupFetchListener to resolve the clicked folder's GUID into
 * m_SelectedFolder. The dialog's action listener then acts on the checked rows, or on that folder
 * when no row is checked. That fetch step must run before any action listener, or the actions see
 * a null or outdated m_SelectedFolder.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.CapabilitiesManager.Capability;
import oracle.wcc.adf.model.FavoriteManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.FolderManager.CopyNameConflictResolution;
import oracle.wcc.adf.model.FolderQuery;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.help.WccHelpDefinition;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.resource.FavoritesBundle;
import oracle.wcc.adf.vc.resource.FoldersBundle;
import oracle.wcc.adf.vc.resource.LibrariesBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;

/**
 * Registered as wccFoldersBean, the EL name that getCurrentInstance and FolderItem resolve; view
 * scope keeps selection, popup state and picker beans across postbacks of one view, which is why
 * this class and FolderItem implement Serializable.
 */
@ManagedBean(name = "wccFoldersBean")
@ViewScoped
public class FoldersBean implements Serializable {
    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * Selected View
     */
    private PersonalizationBean.ViewType m_SelectedView;
    /**
     * query pager to paginate a folder query
     */
    private QueryPager m_QueryPager;
    /**
     * FFolderGUID of the folder implied for popup menus.
     */
    private String m_SelectedFolderGUID;
    /**
     * Folder corresponding to m_SelectedFolderGUID
     */
    private Folder m_SelectedFolder;
    /**
     * Folder Items
     */
    private ArrayList<FolderItem> m_FolderItems;
    /**
     * Select all or none
     */
    private boolean m_SelectAll;
    /**
     * Rename folder to
     */
    private String m_FolderRenameToName;
    /**
     * Shortcut name
     */
    private String m_ShortcutName;
    /**
     * LOV bean for the Create Shortcut
     */
    private FolderPickerBean m_FldShortcutLovBean;
    /**
     * LOV bean for the Move Dialog
     */
    private FolderPickerBean m_FldMoveLovBean;
    /**
     * LOV bean for the Copy Dialog
     */
    private FolderPickerBean m_FldCopyLovBean;
    /**
     * Copy mode tells us whether we are copying (or moving)
     */
    private boolean m_CopyMode;
    /**
     * determine the help context for copy folder dialog
     */
    private WccHelpDefinition.HelpContext m_CopyDialogHelpContext;
    /**
     * Folder capabilities for toolbar menus
     */
    private HashMap<String, Boolean> m_Capabilities;
    /**
     * Tracks the Capabilities to inquire.
     */
    private HashSet<CapabilitiesManager.Capability> m_CapabilitiesToInquire;
    /**
     * Information message when deleting multiple folders or qfl
     */
    private String m_DeleteFoldersInfoMessage;
    /**
     * Confirm message when deleting multiple folders or qfl
     */
    private String m_DeleteFoldersConfirmMessage;    
    /**
     * Conflict resolution prompt depending on user selection
     */
    private String m_ConflictResolutionDescription;
    /**
     * Conflict resolution method
     */
    private FolderManager.CopyNameConflictResolution m_ConflictResolutionMethod;
    /**
     * Flag determines if conflict resolution section is in mode or not
     */
    private boolean m_ShowConflictResolution;
    /**
     * List of selected broken cloud folders.
     */
    private ArrayList<FolderItem> m_SelectedBrokenCloudFolders;
    /**
     * Flag whether context-clicked folder is broken cloud folder.
     */
    private boolean m_CtxBrokenCloudFolder;    
    
    /**
     * Values for select all/none
     */
    public static enum SelectionType
    {
        /**
         * selectionListener turns a component's "selection" attribute into these constants with
         * SelectionType.valueOf, so the attribute value must match a constant name exactly; any
         * other value throws IllegalArgumentException, which that listener passes to
         * WccExceptionHandler.
         */
        ALL,
        NONE
    }
    
    /**
     * Builds the pager around the FolderQuery owned by the search bar, so this bean and
     * SearchBarBean share one query object; the initial view type and the capability set to
     * inquire are fixed here.
     */
    public FoldersBean() 
    {
        s_Logger.log(Level.FINE, "constructor");
        
        PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
    	// The page opens in the folders view type stored by PersonalizationBean, which
    	// setViewFromPin and selectView write back when the user changes layout.
    	m_SelectedView = pb.getFoldersContextViewType();
        // No query is created here; the pager wraps the instance held by SearchBarBean, so changes
        // made through the search bar are what getFolderQuery and updateFolderItems later read.
        FolderQuery folderQuery = SearchBean.getCurrentInstance().getSearchBarBean().getFolderQuery();
        
        m_QueryPager = new QueryPager();
        m_QueryPager.setItemsPerPageChoices(PersonalizationBean.ITEMS_PER_PAGE_CHOICES);
        m_QueryPager.setQuery(folderQuery);
        // The listener is a static class holding no reference to this bean; it resolves the bean
        // through EL each time the query runs.
        m_QueryPager.setQueryExecutedListener(new QueryExecutedListener());
        
        // Both lists are created only here and afterwards cleared in place, so the lists returned
        // by getFolderItems and getSelectedBrokenCloudFolders stay the same objects for the bean's
        // life.
        m_FolderItems = new ArrayList<FolderItem>();
        m_SelectedBrokenCloudFolders = new ArrayList<FolderItem>();
        
        // Register capabilities
        m_CapabilitiesToInquire = new HashSet<CapabilitiesManager.Capability>();
        // With ElFunctions.isDcsIntegrationEnabled true, CREATE_DOCS_SHARE and REMOVE_DOCS_SHARE
        // are inquired as well; otherwise capability maps never contain those two. The set is
        // built only in this constructor, so the choice holds for the whole view.
        if (ElFunctions.isDcsIntegrationEnabled())
        Collections.addAll(m_CapabilitiesToInquire, 
                           new Capability[]{ CapabilitiesManager.Capability.UPDATE_METADATA,
                                             CapabilitiesManager.Capability.MOVE,
                                             CapabilitiesManager.Capability.COPY,
                                             CapabilitiesManager.Capability.DELETE,
                                             CapabilitiesManager.Capability.FOLLOW,
                                             CapabilitiesManager.Capability.UNFOLLOW,
                                             CapabilitiesManager.Capability.PROPAGATE_METADATA,
                                             CapabilitiesManager.Capability.CREATE_DOCS_SHARE,
                                             CapabilitiesManager.Capability.REMOVE_DOCS_SHARE});
        else
            Collections.addAll(m_CapabilitiesToInquire, 
                               new Capability[]{ CapabilitiesManager.Capability.UPDATE_METADATA,
                                                 CapabilitiesManager.Capability.MOVE,
                                                 CapabilitiesManager.Capability.COPY,
                                                 CapabilitiesManager.Capability.DELETE,
                                                 CapabilitiesManager.Capability.FOLLOW,
                                                 CapabilitiesManager.Capability.UNFOLLOW,
                                                 CapabilitiesManager.Capability.PROPAGATE_METADATA});
        
        // When bounded task flow single-select is active this clears the client-side remembered
        // row, so a new view starts with no row selected in the browser.
        resetSingleSelectState();
    }
    
    /**
     * Gets the current instance (created by using EL) of this bean.
     * 
     * @return the current FoldersBean.
     */
    public static FoldersBean getCurrentInstance()
    {
        // Resolving the managed bean name through EL returns the instance of the current view
        // scope, creating it if needed; a null result is turned into a NullPointerException with a
        // message instead of being returned.
        FoldersBean foldersBean = (FoldersBean) JsfUtils.resolveExpression("#{wccFoldersBean}");
        if (foldersBean == null)
        {
            throw new NullPointerException("Could not find a FoldersBean");
        }
        return foldersBean;
    }
    
    /**
     * Sets the selected view type.   
     * 
     * @param selectedView The view type to select.
     */
    public void setSelectedView(PersonalizationBean.ViewType selectedView)
    {
        m_SelectedView = selectedView;
    }

    /**
     * Sets the selected view type and personalizes if necessary.
     * 
     * @param viewFromPin The view type to select.
     */
    public void setViewFromPin(PersonalizationBean.ViewType viewFromPin)
    {
        // Only a different view type is set and persisted, so an unchanged pin selection writes
        // nothing to personalization.
        if (getSelectedView() != viewFromPin)
        {
            setSelectedView(viewFromPin);
            PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
            pb.setFoldersContextViewType(viewFromPin);
        }
    }
    
    /**
     * Gets the selected view type.   
     *
     * @return The selected view type 
     */
    public PersonalizationBean.ViewType getSelectedView()
    {
        return m_SelectedView;
    }

    /**
     * Sets the name to rename the folder to.
     * 
     * @param folderRenameToName The new name for the folder.
     */
    public void setFolderRenameToName(String folderRenameToName)
    {
        m_FolderRenameToName = folderRenameToName;
    }
    
    /**
     * Gets the new name to rename the folder to.   
     *
     * @return The folder rename to name 
     */
    public String getFolderRenameToName()
    {
        return m_FolderRenameToName;
    }
    
    /**
     * Returns the Folder query
     * 
     * @return The FolderQuery.
     */
    public FolderQuery getFolderQuery()
    {
        // The cast holds because the constructor gives the pager a FolderQuery; a query of another
        // type placed on the pager through getQueryPager would make this throw ClassCastException.
        return (FolderQuery) m_QueryPager.getQuery();
    }
    
    /**
     * Returns the QueryPager of this bean.
     * 
     * @return The m_QueryPager object.
     */
    public QueryPager getQueryPager()
    {
        return m_QueryPager;
    }
    
    /**
     * Returns an ArrayList of FolderItems suitable for displaying Folders.
     * 
     * @return The m_FolderItems ArrayList.
     */
    public List<FolderItem> getFolderItems() 
    {
        return m_FolderItems;
    }

    /**
     * Resolves the GUID only against the rows now listed. Null or empty clears m_SelectedFolder; a
     * GUID not in m_FolderItems leaves the previous m_SelectedFolder in place. Example: rows A and
     * B, GUID of B, so m_SelectedFolder becomes a writable copy of B.
     */
    public void setSelectedFolderGUID(String fFolderGUID)
    {
        s_Logger.log(Level.FINEST, "fFolderGUID = " + fFolderGUID);
        s_Logger.log(Level.FINEST, "m_SelectedFolderGUID = " + m_SelectedFolderGUID);
        
        m_SelectedFolderGUID = fFolderGUID;
        if (fFolderGUID == null || fFolderGUID.equals("")) {
            m_SelectedFolder = null;
        }
        else {
            List<FolderItem> folderItems = getFolderItems();
            if (folderItems != null) {
                for (FolderItem fi : folderItems) {
                    // The call is made on each listed folder's GUID, so every folder in the query
                    // result needs a non-null FFolderGUID for the search to run.
                    if (fi.getFolder().getFFolderGUID().equals(fFolderGUID)) {
                        s_Logger.log(Level.FINEST, "Found the selected folder = " + fFolderGUID);
                        // Work on a writable copy of the listed folder
                        m_SelectedFolder = (Folder) fi.getFolder().createWritableCopy();
                        // The first row with the GUID wins; renameFolder later rebuilds the copy
                        // from the same rows when a rename fails.
                        break;
                    }
                }
            }
        }
    }
    
    public String getSelectedFolderGUID()
    {
        return m_SelectedFolderGUID;
    }
    
    public Folder getSelectedFolder() {
        return m_SelectedFolder;
    }
    
    /*
     * isSelected methods manage the row-selection checkboxes within the folder listview
     */
    public boolean isSelected()
    {
        // Returns true as soon as one checked row is found; an empty list gives false.
        boolean selected = false;
        for (FolderItem fi : m_FolderItems)
        {
            if (fi.isSelected())
            {
                selected = true;
                break;
            }
        }
        return selected;
    }
    
    /*
     * isSelected methods manage the row-selection checkboxes within the folder listview
     * 1) if more than one folder is checked, return false
     * 2) If no folder rows are checked return false
     * 3) If only a single row is checked return true
     */
    public boolean isSingleSelected()
    {
        // Null means no checked row seen yet, true means exactly one, and false is set at the
        // second checked row, which ends the loop. Example: rows [checked, unchecked, checked] go
        // null, true, false, so false is returned.
        Boolean singleSelected = null;
        for (FolderItem fi : m_FolderItems)
        {
            if (fi.isSelected()) 
            {
              if (singleSelected == null)
                singleSelected = true;
              else 
              {
                singleSelected = false;
                break;
              }
            }
        }
        // The null case, no checked row at all, maps to false, as does the two-or-more case.
        return ((singleSelected != null) && (singleSelected)) ? true : false;
    }
    
    public boolean isMultipleSelected()
    {
        // Counting stops at two because only "at least two" matters; with three checked rows the
        // loop exits on the second.
        int count = 0;
        for (FolderItem fi : m_FolderItems)
        {
            if (fi.isSelected()) 
            {
              count++;
              if (count == 2)
                break;
            }
        }
        return (count >= 2) ? true : false;
    }
    
    public Folder getSelectedItem() 
    {
        // Returns the first checked folder in display order, or null when nothing is checked.
        // Follow, unfollow, share, unshare and the rename prefill use that null to fall back on
        // the context-clicked getSelectedFolder.
        Folder folder = null;
        for (FolderItem fi : m_FolderItems)
        {
            if (fi.isSelected()) 
            {
                folder = fi.getFolder();
                break;
            }
        }
        return folder;
        
    }
  
    public ArrayList<Folder> getSelectedItems() 
    {
        // Builds a new list in display order on every call and never returns null, so callers may
        // add to the result without changing the rows.
        ArrayList<Folder> folders = new ArrayList<Folder>();
        for (FolderItem fi : m_FolderItems)
        {
            if (fi.isSelected()) 
            {
                folders.add(fi.getFolder());
            }
        }
        return folders;
    }

    public int getSelectedItemsCount()
    {
        // Builds the full selection list just to count it; the result is in the range 0 to the
        // number of listed rows.
        return getSelectedItems().size();
    }

    /**
     * Accessor to determine whether select all checkbox is selected or not
     * 
     * @param selectAll 
     */
    public void setSelectAll(boolean selectAll)
    {
        // Only records the flag for the header checkbox; rows are checked or cleared by selectAll
        // and selectNone, which also set this flag.
        m_SelectAll = selectAll;
    }
    
    public boolean isSelectAll()
    {
        return m_SelectAll;
    }
    
    /**
     * This accessor is used for fetching and setting the shortcut name 
     *
     * @param name
     */
    public void setShortcutName(String name)
    {
        m_ShortcutName = name;
    }
    
    public String getShortcutName()
    {
        return m_ShortcutName;
    }

    public void setFldShortcutLovBean(FolderPickerBean shortcutLovBean)
    {
        m_FldShortcutLovBean = shortcutLovBean;
    }

    public FolderPickerBean getFldShortcutLovBean()
    {
        return m_FldShortcutLovBean;
    }

    public void setFldMoveLovBean(FolderPickerBean moveLovBean)
    {
        m_FldMoveLovBean = moveLovBean;
    }

    public FolderPickerBean getFldMoveLovBean()
    {
        return m_FldMoveLovBean;
    }

    public void setFldCopyLovBean(FolderPickerBean copyLovBean)
    {
        m_FldCopyLovBean = copyLovBean;
    }

    public FolderPickerBean getFldCopyLovBean()
    {
        return m_FldCopyLovBean;
    }

    public void setCopyMode(boolean copyMode)
    {
        m_CopyMode = copyMode;
    }

    public boolean getCopyMode()
    {
        return m_CopyMode;
    }

    public WccHelpDefinition.HelpContext getCopyDialogHelpContext()
    {
        return m_CopyDialogHelpContext;
    }

    /**
     * Returns whichever map popupMenuFetchListener or setToolbarMenuCapabilities stored last, so
     * the context menu and the toolbar share one map; it is null until one of them has run. The
     * map comes from CapabilitiesManager.getCapabilities.
     */
    public Map<String, Boolean> getMenuCapabilities()
    {
        return m_Capabilities;
    }
    
    public String getDeleteFoldersInfoMessage()
    {
        return m_DeleteFoldersInfoMessage;
    }

    public String getDeleteFoldersConfirmMessage()
    {
        return m_DeleteFoldersConfirmMessage;
    }

    public String getConflictResolutionDescription()
    {
        return m_ConflictResolutionDescription;
    }

    public void setConflictResolutionMethod(FolderManager.CopyNameConflictResolution method)
    {
        m_ConflictResolutionMethod = method;
    }
    
    public FolderManager.CopyNameConflictResolution getConflictResolutionMethod()
    {
        return m_ConflictResolutionMethod;
    }

    public boolean getShowConflictResolution()
    {
        return m_ShowConflictResolution;
    }

    /**
     * Reads the row being rendered through the EL variable folderItem, so this works only while an
     * iterating component with that variable is rendering. Returns small and large icon names and
     * localized alt text. The type checks run in the order query, retention, cloud. A folder
     * reporting several types gets the first match. Example: a cloud folder that is neither query
     * nor retention gets cloudfolder.png, cloudfolder_lg.png and CLOUD_FOLDER_ALT with its name.
     */
    public Map<String, String> getFolderTypeIcon()
    {
        Map<String, String> properties = new HashMap<String, String>(2);
        Folder folder = (Folder)JsfUtils.resolveExpression("#{folderItem.folder}");
        String folderName = folder.getFFolderName();
        
        if (folder.isQueryFolder()) {
            properties.put("src_sm", "queryfolder.png");
            properties.put("src_lg", "queryfolder_lg.png");
            properties.put("alt", LocalizationUtils.formatMessage(LibrariesBundle.class, "QUERY_FOLDER_ALT", new Object[] { folderName } ));
        }
        else if (folder.isRetentionFolder()) {
            properties.put("src_sm", "retnfolder.png");
            properties.put("src_lg", "retnfolder_lg.png");
            properties.put("alt", LocalizationUtils.formatMessage(LibrariesBundle.class, "RETENTION_FOLDER_ALT", new Object[] { folderName } ));
        }
        else if (folder.isCloudFolder()) {
            properties.put("src_sm", "cloudfolder.png");
            properties.put("src_lg", "cloudfolder_lg.png");
            properties.put("alt", LocalizationUtils.formatMessage(LibrariesBundle.class, "CLOUD_FOLDER_ALT", new Object[] { folderName } ));
        }            
        else {
            properties.put("src_sm", "folder.png");
            properties.put("src_lg", "folder_lg.png");
            properties.put("alt", LocalizationUtils.formatMessage(LibrariesBundle.class, "FOLDER_ALT", new Object[] { folderName } ));
        }
        
        return properties;
    }
    
    /*
     * The view refreshers re-initialize the client behavior handling of the folder views.
     */
    public String getListViewRefresher()
    {
        // A getter used for its side effect: each evaluation queues JavaScript that reinitializes
        // client row behavior for this instance's list view, passing the client id of the row CSS
        // component. It returns null, so the bound attribute renders nothing.
        MainBean mb = MainBean.getCurrentInstance();
        InstanceBean ib = InstanceBean.getCurrentInstance();
        String wccListViewRowCssId = mb.getWccListViewRowCss().getClientId();
        JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + ib.getInstanceKey() +
                                  "', 'revisionResults.initClientBehaviorHandling', 'folders', 'list', '" +
                                  wccListViewRowCssId + "');");
        return null;
    }
    
    public String getThumbnailViewRefresher()
    {
        // Same as getListViewRefresher, but for the thumbnail view, passing the client id of the
        // thumbnail border CSS component.
        MainBean mb = MainBean.getCurrentInstance();
        InstanceBean ib = InstanceBean.getCurrentInstance();
        String wccThumbnailViewBorderCssId = mb.getWccThumbnailViewBorderCss().getClientId();
        JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + ib.getInstanceKey() +
                                  "', 'revisionResults.initClientBehaviorHandling', 'folders', 'thumbnail', '" +
                                  wccThumbnailViewBorderCssId + "');");
        return null;
    }
    
    public String getTabularViewRefresher()
    {
        // The tabular variant passes no component client id to the client method, only the
        // instance key and view name.
        InstanceBean ib = InstanceBean.getCurrentInstance();
        JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + ib.getInstanceKey() +
                                  "', 'revisionResults.initClientBehaviorHandling', 'folders', 'tabular');");
        return null;
    }
    
    /**
     * Class used to represent Folder items for displaying Folders.
     */
    public static class FolderItem implements Serializable
    {
        /**
         * m_Selected starts false and changes only through setSelected, which has side effects, or
         * setSelectedOnly, which has none; the bean's selection queries all read it.
         */
        private Folder   m_Folder;
        private boolean  m_Selected;
        
        public FolderItem(Folder folder) 
        {
            m_Folder = folder;
            m_Selected = false;
        }
        
        public void setFolder(Folder folder) 
        {
            m_Folder = folder;
        }
        
        public Folder getFolder() 
        {
            return m_Folder;
        }
        
        /**
         * Setter for the row checkbox. Outside a bounded task flow, or with override mode Off, it
         * recomputes the toolbar capabilities from the new selection. Otherwise, when multi-select
         * is disabled, checking a row clears every checked row and then checks this one, so at
         * most one row stays checked. In that branch capabilities are not recomputed. Cloud
         * folders then also try to create an app link.
         */
        public void setSelected(boolean selected) 
        {
            m_Selected = selected;
            // FolderItem is a static class with no link to its bean, so the owning bean is looked
            // up through EL on each call.
            FoldersBean foldersBean = FoldersBean.getCurrentInstance();
            if ((!TaskFlowBean.isBoundedTaskFlow()) ||
                TaskFlowBean.OverrideMode.Off.toString().equals(TaskFlowBean.getOverrideMode()))
            {
                foldersBean.setToolbarMenuCapabilities();
            }
            else
            {
                // In the bounded single-select case, unchecking only clears this row, which the
                // first line of the method already did.
                if ((selected) && (TaskFlowBean.isDisableMultiSelect())) 
                {
                    // Unselect the previously selected folder item.
                    for(FolderItem fi : foldersBean.getFolderItems())
                    {
                        if(fi.isSelected())
                        {
                            // Writes the field directly instead of calling setSelected, so
                            // clearing other rows triggers no capability lookup or app link
                            // creation.
                            fi.m_Selected = false;
                        }
                    }
                    // Restores this row's flag, which the loop cleared if this row was already
                    // checked.
                    m_Selected = selected;
                } 
            }

            // Checking a cloud row calls createAppLink. A failure that WccExceptionHandler maps to
            // a user error is shown and the row is recorded as broken. An exception with no user
            // error is dropped here. Unchecking removes the row from the broken list if it is
            // there.
            if (getFolder().isCloudFolder()) {
                if (selected) {
                    try {
                        FolderManager.getInstance().createAppLink(getFolder());
                    }
                    catch (Exception exp) {
                        WccException userError = WccExceptionHandler.getUserError(exp);
                        if (userError != null) {
                            MessageUtils.addWccErrorMessage(userError);
                            // The broken list is an ArrayList, so checking the same failing row
                            // twice stores it twice; the remove on uncheck takes out one entry,
                            // matched by identity since FolderItem does not override equals.
                            foldersBean.m_SelectedBrokenCloudFolders.add(this);
                        }
                    }
                } else if (foldersBean.m_SelectedBrokenCloudFolders.contains(this)) {
                    foldersBean.m_SelectedBrokenCloudFolders.remove(this);
                }
            }
        }
        
        // Sets the selection without any side effects
        public void setSelectedOnly(boolean selected) 
        {
            m_Selected = selected;
        }
        
        public boolean isSelected() 
        {
            return m_Selected;
        }
    }

    /**
     * Returns the live list rather than a copy; updateFolderItems, selectAll and selectNone clear
     * it.
     */
    public ArrayList<FolderItem> getSelectedBrokenCloudFolders() {
        return m_SelectedBrokenCloudFolders;
    }

    /**
     * Clears the flag first, so a non-cloud folder or an anonymous user always ends with false.
     * For an authenticated user on a cloud folder it tries createAppLink, and only a failure
     * mapped to a user error posts a message and sets the flag. popupMenuFetchListener calls this
     * after resolving the context folder.
     */
    public void setCtxBrokenCloudFolder(Folder fld) {
        m_CtxBrokenCloudFolder = false;
        if(fld.isCloudFolder() && 
           ADFContext.getCurrent().getSecurityContext().isAuthenticated()) {
            try {
                FolderManager.getInstance().createAppLink(fld);    
            }
            catch (Exception exp) {
                WccException userError = WccExceptionHandler.getUserError(exp);
                if (userError != null) {
                    String message = userError.getErrorMessage();
                    MessageUtils.addWccErrorMessage(message, userError);
                    m_CtxBrokenCloudFolder = true;
                }
            }
        }
    }

    public boolean isCtxBrokenCloudFolder() {
        return m_CtxBrokenCloudFolder;
    }
    
    /**
     * A null "selection" attribute does nothing; everything runs inside the try, so an unknown
     * value or a failure in selectAll or selectNone goes to WccExceptionHandler rather than to
     * JSF.
     */
    public void selectionListener(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            UIComponent component = actionEvent.getComponent();
            String selection = 
                (String)component.getAttributes().get("selection");
            if (selection != null)
            { 
                final SelectionType selectionType = SelectionType.valueOf(selection);
                switch (selectionType)
                {
                    case ALL:
                        // selectAll also recomputes toolbar capabilities for the whole row set and
                        // clears the broken cloud list.
                        selectAll();
                        break;
            
                    case NONE:
                        selectNone();
                        break;
                }
            }
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
  
    /**
     * Maps the "view" attribute to a ViewType by its constant name; a change is applied to the
     * bean and persisted, while the same view as before does nothing.
     */
    public void selectView(ActionEvent actionEvent)
    {
        try {
            Profiler.captureEventHandler();
            UIComponent component = actionEvent.getComponent();
            String view = (String)component.getAttributes().get("view");
            
            if (view != null) {
                PersonalizationBean.ViewType newView = PersonalizationBean.ViewType.valueOf(view);
                if (newView != getSelectedView()) {
                    setSelectedView(newView);
                    
                    /*
                     * When in bounded task flow mode with single selection, clear the selection
                     */
                    if (TaskFlowBean.isBoundedTaskFlow() &&
                        !TaskFlowBean.OverrideMode.Off.toString().equals(TaskFlowBean.getOverrideMode()) &&
                        TaskFlowBean.isDisableMultiSelect()) {
                        // Clears both the server-side checks and the client's remembered row
                        // index, so the new layout starts with no row selected on either side.
                        selectNone();
                        resetSingleSelectState();
                    }
                    
                    // Persist View Change
                    PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
                    // Persisted after the selection handling, so the stored view matches what the
                    // bean now shows.
                    pb.setFoldersContextViewType(newView);
                }
            }
        }
        catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }
    
    /**
     * The shared first step of all popup fetch listeners here: it reads the folderGUID attribute
     * of the popup source through the EL variable source and resolves it against the listed rows
     * into m_SelectedFolder.
     */
    public void popupFetchListener(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        String guid = (String)JsfUtils.resolveExpression("#{source.attributes.folderGUID}");
        s_Logger.log(Level.FINEST, "popup guid = " + guid);
        setSelectedFolderGUID(guid);
    }
    
    /**
     * Prefills the rename field, preferring the first checked row over the context folder.
     * Example: rows B and C checked and the popup opened on A gives B's name; with no row checked,
     * A's name.
     */
    public void renameFldPopupFetchListener(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        popupFetchListener(popupFetchEvent);
        Folder fld = (getSelectedItem() == null) ? getSelectedFolder() : getSelectedItem();
        setFolderRenameToName(fld.getFFolderName());
    }
  
    /**
     * The default shortcut name is SHORTCUT_FOR_TEXT formatted with the context folder's name,
     * whatever rows are checked; the context folder must have resolved for getFFolderName to be
     * reached.
     */
    public void createShortcutPopupFetchListener(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        
        popupFetchListener(popupFetchEvent);
        
        // default initial shortcut name
        String shortcutName = 
            LocalizationUtils.formatMessage(LibrariesBundle.class, "SHORTCUT_FOR_TEXT",
                                            new Object[] { getSelectedFolder().getFFolderName()});
        setShortcutName(shortcutName);
        
        // Create a new FolderPickerBean each time to reset the preselected destination
        FolderPickerBean folderPicker = new FolderPickerBean();    
        folderPicker.initFolderPicker(popupFetchEvent);
        setFldShortcutLovBean(folderPicker);
  }
    
    /**
     * Without a destination, the error is attached to the hidden fldShrctErr component found from
     * the button, and the popup stays open so the user can pick one. With a destination, the popup
     * closes and a shortcut to the context folder, not to checked rows, is created under the
     * chosen name.
     */
    public void createShortcutActionListener(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            UIComponent component = actionEvent.getComponent();
            
            Folder destFolder = getFldShortcutLovBean().getSelectedFolder();
            
            if (destFolder == null) {
                UIComponent invisible = JsfUtils.findComponentViaParent(component, "fldShrctErr");
                // When fldShrctErr is not found, the message is added with a null client id
                // instead of failing.
                String clientId = (invisible == null) ? null : invisible.getClientId();
                JsfUtils.addFacesErrorMessageForComponent(clientId, FoldersBundle.class, "SHORTCUT_NO_PATH_SELECTED", new Object[0]);
            }
            else {
                String shortcutName = getShortcutName();
                
                // closePopup catches its own exceptions, so a failure while closing does not stop
                // the shortcut from being created.
                closePopup(actionEvent);

                FolderOperationHelper.createShortcut(getSelectedFolder(), destFolder, shortcutName);
                JsfUtils.refreshPopup(actionEvent);
            }
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }

    /**
     * Prepares the right-click menu for one folder. Any checked rows are cleared and the pglMV
     * component is re-rendered, so the menu applies only to the clicked folder. Then the GUID is
     * resolved, the rename name prefilled, capabilities computed for that single folder and the
     * cloud link state checked.
     */
    public void popupMenuFetchListener(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        String guid = (String)JsfUtils.resolveExpression("#{source.attributes.folderGUID}");
        
        /*
         * If folders are selected when a single folder is right-clicked, un-select them
         * and scope the popup to only the right-clicked folder.
         */
        if (isSingleSelected() || isMultipleSelected()) {
            selectNone();
            
            // Refresh the components contents
            UIComponent component = popupFetchEvent.getComponent();
            UIComponent pComponent = JsfUtils.findComponentViaParent(component, "pglMV");
            AdfFacesContext.getCurrentInstance().addPartialTarget(pComponent);
        }
        
        s_Logger.log(Level.FINEST, "popup guid = " + guid);
        setSelectedFolderGUID(guid);
        // The context folder must be among the listed rows by now; its name is what the rename
        // dialog opened from the menu shows.
        setFolderRenameToName(getSelectedFolder().getFFolderName());
        
        List<AbstractItem> folder = new ArrayList<AbstractItem>();
        folder.add(getSelectedFolder());
        // Overwrites the same map the toolbar reads, so after a right-click getMenuCapabilities
        // describes the clicked folder until a row checkbox or select-all recomputes it.
        m_Capabilities = getCapabilities(folder);

        setCtxBrokenCloudFolder(getSelectedFolder());
    }

    /**
     * Toggles the favorite state of the row's folder, taken from the currentFolderItem attribute.
     * For a shortcut, the target is favorited instead. The state is read once before the call and
     * decides both the operation and the error message. Only a WccException is caught inside, and
     * only one mapped to a user error is shown; the icon is then re-rendered either way. Any other
     * exception goes to the outer handler and skips the refresh.
     */
    public void toggleFavorite(ActionEvent actionEvent) 
    {
        try
        {
            Profiler.captureEventHandler();

            UIComponent component = actionEvent.getComponent();
            FolderItem fi = (FolderItem) component.getAttributes().get("currentFolderItem");
            // The assertion only runs when assertions are enabled; otherwise a null item fails at
            // getFolder and reaches the outer catch.
            assert fi != null;
            
            Folder folder = fi.getFolder();
            // if this is a shortcut then we favorite the target
            if (folder.isShortcut()) {
                folder = folder.getTarget();
            }
            boolean isFavorite = folder.isFavorite();

            try 
            {
              if (isFavorite) {
                  FavoriteManager.getInstance().unfavorite(folder);
              }
              else {
                  FavoriteManager.getInstance().favorite(folder, null);                  
              }  
            }
            catch (WccException wcc)
            {
            	// User error?
                WccException userError = WccExceptionHandler.getUserError(wcc);
                if (userError != null)
                {
                    // The key follows the attempted operation: a folder that was a favorite failed
                    // to unfavorite, so UNFAVORITE_ERROR is used.
                    String messageName = isFavorite ? "UNFAVORITE_ERROR" : "FAVORITE_ERROR";
                    String message = LocalizationUtils.formatMessage(FavoritesBundle.class, messageName, new Object[] { folder.getFFolderName() } );
                    MessageUtils.addWccErrorMessage(message, userError);
                }
            }
            // Refresh the icon
            AdfFacesContext.getCurrentInstance().addPartialTarget(component);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    
    /**
     * Picks the info and confirm texts for the delete dialog. The targets are the checked rows, or
     * the context folder when none is checked, the same rule deleteFolders uses. With the trash
     * enabled, the TRASH variant of each confirm key is used.
     */
    public void deleteFolderPopupFetchListener(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        boolean isTrashEnabled = ElFunctions.isTrashEnabled();
        popupFetchListener(popupFetchEvent);
        
        List<Folder> folders = getSelectedItems();
        // getSelectedItems returns a new list, so adding the context folder here changes no row.
        if (folders == null || folders.size() == 0) {
            folders.add(getSelectedFolder());
        }
            
        // The single-item branch covers both one checked row and the context-folder fallback.
        if (folders.size() != 1) {
            /*
             * Choose the dialog messages depending on whether the selection holds
             * only folders, only query folders or both.
             */
            boolean allFolders = true;
            boolean allQFolders = true;
            
            // The scan stops once both kinds have been seen. Example: [plain folder, query folder]
            // clears allQFolders on the first item and allFolders on the second, then breaks, and
            // the mixed DELETE_FOLDER_QFL keys are chosen.
            for (Folder folder : folders) {
                if (folder.isQueryFolder()) {
                    allFolders = false;
                }
                else {
                    allQFolders = false;
                }
                if (!allFolders && !allQFolders) break;
            }
            
            // With two or more items both flags cannot stay true, so this branch means every item
            // is a plain folder and the next means every item is a query folder.
            if (allFolders && !allQFolders) {
                     m_DeleteFoldersInfoMessage = 
                          LocalizationUtils.formatMessage(FoldersBundle.class, 
                                   "DELETE_FOLDER_INFO_MESSAGE", new Object[0]);
                     if(isTrashEnabled) {
                          m_DeleteFoldersConfirmMessage = 
                              LocalizationUtils.formatMessage(FoldersBundle.class, 
                                       "DELETE_TRASH_MULTI_FOLDER_CONFIRM_MESSAGE", new Object[0]);
                     }
                     else {
                          m_DeleteFoldersConfirmMessage = 
                              LocalizationUtils.formatMessage(FoldersBundle.class, 
                                       "DELETE_MULTI_FOLDER_CONFIRM_MESSAGE", new Object[0]);
                     }
            }
            else if (!allFolders && allQFolders) {
                     m_DeleteFoldersInfoMessage = 
                          LocalizationUtils.formatMessage(FoldersBundle.class, 
                                   "DELETE_QFL_INFO_MESSAGE", new Object[0]);
                     if(isTrashEnabled) {
                          m_DeleteFoldersConfirmMessage = 
                              LocalizationUtils.formatMessage(FoldersBundle.class, 
                                       "DELETE_TRASH_MULTI_QFL_CONFIRM_MESSAGE", new Object[0]);
                     }
                     else {
                          m_DeleteFoldersConfirmMessage = 
                              LocalizationUtils.formatMessage(FoldersBundle.class, 
                                       "DELETE_MULTI_QFL_CONFIRM_MESSAGE", new Object[0]);
                     }
            }
            else {
                     m_DeleteFoldersInfoMessage = 
                          LocalizationUtils.formatMessage(FoldersBundle.class, 
                                   "DELETE_FOLDER_QFL_INFO_MESSAGE", new Object[0]);
                     if(isTrashEnabled) {
                         m_DeleteFoldersConfirmMessage = 
                             LocalizationUtils.formatMessage(FoldersBundle.class, 
                                      "DELETE_TRASH_FOLDER_QFL_CONFIRM_MESSAGE", new Object[0]);
                     }
                     else {
                         m_DeleteFoldersConfirmMessage = 
                             LocalizationUtils.formatMessage(FoldersBundle.class, 
                                      "DELETE_FOLDER_QFL_CONFIRM_MESSAGE", new Object[0]);
                     }
            }
        }
        else {
            // The query folder check runs first, so the cloud keys apply only to a single cloud
            // folder that is not a query folder.
            if (folders.get(0).isQueryFolder()) {
                m_DeleteFoldersInfoMessage = 
                    LocalizationUtils.formatMessage(FoldersBundle.class, 
                             "DELETE_QFL_INFO_MESSAGE", new Object[0]);
                if(isTrashEnabled) {
                    m_DeleteFoldersConfirmMessage = 
                        LocalizationUtils.formatMessage(FoldersBundle.class, 
                                 "DELETE_TRASH_QFL_CONFIRM_MESSAGE", new Object[0]);
                }
                else {
                    m_DeleteFoldersConfirmMessage = 
                        LocalizationUtils.formatMessage(FoldersBundle.class, 
                                 "DELETE_QFL_CONFIRM_MESSAGE", new Object[0]);
                }
            }
            else if (folders.get(0).isCloudFolder()) {
                // Only in the cloud case does the info text, and not just the confirm text, have a
                // trash variant.
                m_DeleteFoldersInfoMessage = 
                    LocalizationUtils.formatMessage(FoldersBundle.class, 
                                                    isTrashEnabled ? "DELETE_TRASH_DCS_INFO_MESSAGE" 
                                                                   : "DELETE_DCS_INFO_MESSAGE", new Object[0]);
                if (isTrashEnabled) {
                    m_DeleteFoldersConfirmMessage = 
                        LocalizationUtils.formatMessage(FoldersBundle.class, 
                                                        "DELETE_TRASH_DCS_CONFIRM_MESSAGE", new Object[0]);
                }
                else {
                    m_DeleteFoldersConfirmMessage = 
                    LocalizationUtils.formatMessage(FoldersBundle.class, 
                                                    "DELETE_DCS_CONFIRM_MESSAGE", new Object[0]);
                }
            }
            else {
                m_DeleteFoldersInfoMessage = 
                    LocalizationUtils.formatMessage(FoldersBundle.class, 
                             "DELETE_FOLDER_INFO_MESSAGE", new Object[0]);
                if(isTrashEnabled) {
                    m_DeleteFoldersConfirmMessage = 
                        LocalizationUtils.formatMessage(FoldersBundle.class, 
                                 "DELETE_TRASH_FOLDER_CONFIRM_MESSAGE", new Object[0]);
                 }
                else {
                    m_DeleteFoldersConfirmMessage = 
                        LocalizationUtils.formatMessage(FoldersBundle.class, 
                                 "DELETE_FOLDER_CONFIRM_MESSAGE", new Object[0]);
                }
            }
        }
    }

    /**
     * Acts only on the yes outcome; any other outcome leaves everything unchanged. The targets are
     * taken again at confirm time with the same rule as the fetch listener. After deleting, the
     * popup is refreshed and the main page reruns its query and updates.
     */
    public void deleteFolders(DialogEvent dialogEvent)
    {
        UIComponent component = dialogEvent.getComponent();
        if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) 
        {
            // Delete 
            List<Folder> selectedFolders = getSelectedItems();
            if (selectedFolders == null || selectedFolders.size() == 0) {
                // A new list is made here because selectedFolders may otherwise be the fresh but
                // empty selection list.
                selectedFolders = new ArrayList<Folder>();
                selectedFolders.add(getSelectedFolder());
            }
            FolderOperationHelper.deleteFolders(selectedFolders);
            
            // Refresh Dialog
            JsfUtils.refreshPopup(dialogEvent);
            
            // Update the Folder or QFL views            
            MainBean mainBean = MainBean.getCurrentInstance();
            mainBean.setRerunQuery();
            mainBean.updateMainPage(component);
        }
    }

    /**
     * Opens a folder's contents. The search bar switches to a document query on the refetched
     * folder and the main page moves to the document list. A non-shortcut query folder outside the
     * system library also shows a saved-search guidance message and enters query-folder mode. The
     * refetched folder then becomes the document library and the query reruns.
     */
    public void navigateToLibrary(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            MainBean mainBean = MainBean.getCurrentInstance();
            SearchBean searchBean = SearchBean.getCurrentInstance();
            
            UIComponent component = actionEvent.getComponent();
            Folder folder = (Folder)component.getAttributes().get("currentFolder");
            
            // Get it from WCC server to make sure this folder is still available
            String wccInstanceName = folder.getWccInstanceName();
            String fFolderGUID = folder.getFFolderGUID();
            folder = FolderManager.getInstance().findByGuid(wccInstanceName, fFolderGUID);
            
            SearchBarBean searchBarBean = searchBean.getSearchBarBean();
            searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
            searchBarBean.setFolder(folder);
            
            mainBean.setPageType(MainBean.PageType.DOCUMENT_LIST_PAGE);
            
            if (!folder.isShortcut())
            {
                if (folder.isQueryFolder() && !folder.isInSystemLibrary())
                {
                    final String messageKey =
                        ADFContext.getCurrent().getSecurityContext().isAuthenticated() ?
                                "GUIDANCE_MESSAGE_SAVED_SEARCH" : "GUIDANCE_MESSAGE_SAVED_SEARCH_FOR_ANONYMOUS_USER";
                    MessageUtils.addWccGuidanceMessage(messageKey, new Object[] { folder.getFFolderName() } );
                    searchBarBean.enterQueryFolder(folder);
                }
            }
            
            DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
            documentsBean.setDocumentLibrary(folder);
            mainBean.setRerunQuery();
            mainBean.updateMainPage(component);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }

    /**
     * Renames the context folder, the writable copy in m_SelectedFolder, to m_FolderRenameToName.
     * Closing the dialog, refreshing it and rerunning the query happen whether or not the rename
     * succeeded.
     */
    public void renameFolder(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
    
            // Rename the Folder   
            UIComponent component = actionEvent.getComponent();
            
            boolean successFlag = FolderOperationHelper.renameFolder(getSelectedFolder(), getFolderRenameToName());
            
            if (!successFlag)
            {
                // If rename failed, reset the selected folder from the listed folder items
                for (FolderItem fi : m_FolderItems)
                {
                    // Needs m_SelectedFolderGUID to be set; the loop does not break, so the last
                    // row with that GUID wins, which is also the first when GUIDs are unique.
                    if (m_SelectedFolderGUID.equals(fi.getFolder().getFFolderGUID()))
                    {
                        // After a failed rename, m_SelectedFolder is rebuilt as a new writable
                        // copy of the listed folder, so it matches the list again.
                        m_SelectedFolder = (Folder) fi.getFolder().createWritableCopy();
                    }
                }
            }
    
            // Close Dialog
            closePopup(actionEvent);
            
            //Refresh Dialog
            JsfUtils.refreshPopup(actionEvent);

            // Update the Folders view
            MainBean mainBean = MainBean.getCurrentInstance();
            mainBean.setRerunQuery();
            mainBean.updateMainPage(component);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }

    /**
     * Rebuilds the rows and resets the client single-select state. It does the same work as
     * QueryExecutedListener without the partial refresh of pglMV.
     */
    public void updatePageBean()
    {
        updateFolderItems();
        resetSingleSelectState();
    }
    
    /**
     * Flags a query rerun and updates the main page from the event's component. Failures are
     * handled here, so the follow, unfollow and share handlers that call it never see them.
     */
    public void refreshPage(ActionEvent actionEvent)
    {
        try 
        {
            Profiler.captureEventHandler();
            // Update the Folder or QFL views            
            UIComponent component = actionEvent.getComponent();
            MainBean mainBean = MainBean.getCurrentInstance();
            mainBean.setRerunQuery();
            mainBean.updateMainPage(component);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }    
    
    /**
     * One popup serves both copy and move; the source's copyMode attribute picks which. Cloud
     * destinations are allowed only when copying a plain folder, that is not a shortcut, cloud,
     * query or retention folder. A new picker per open goes into the copy or move slot. For a
     * copy, the default conflict method is taken from configuration, its prompt derived, and the
     * dialog starts on the destination page.
     */
    public void copyOrMoveFolderPopupFetchListener(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler(); 
        popupFetchListener(popupFetchEvent);
        
        // The attribute is cast to Boolean and unboxed, so the popup source must carry a copyMode
        // value.
        boolean copyMode = (Boolean)JsfUtils.resolveExpression("#{source.attributes.copyMode}");
        
        Folder sourceFolder = getSelectedFolder();
        boolean cloudFolderAllowed = copyMode && 
                                     !sourceFolder.isShortcut() && 
                                     !sourceFolder.isCloudFolder() && 
                                     !sourceFolder.isQueryFolder() &&
                                     !sourceFolder.isRetentionFolder();
        
        // Create a new FolderPickerBean each time to reset the preselected destination
        FolderPickerBean fpBean = new FolderPickerBean();
        fpBean.initFolderPicker(popupFetchEvent);
        fpBean.setCloudFolderAllowed(cloudFolderAllowed);
        if (copyMode) {
            setFldCopyLovBean(fpBean);
        }
        else {
            setFldMoveLovBean(fpBean);
        }
        setCopyMode(copyMode);     
        
        if (getCopyMode()) {
            // Conflict resolution method - set to default value based on configuration
            boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
            // Example: with duplicate-name handling configured on, the method is ResolveDuplicates
            // and the prompt becomes CONFLICT_SINGLE_FLD_RENAME_COPY_DESC; otherwise
            // FailDuplicates with CONFLICT_SINGLE_FLD_STOP_OPERATION_DESC.
            if (resolveDupName) {
                m_ConflictResolutionMethod = CopyNameConflictResolution.ResolveDuplicates;
            }
            else {
                m_ConflictResolutionMethod = CopyNameConflictResolution.FailDuplicates;
            }
            deriveConflictResolutionPrompt(m_ConflictResolutionMethod);
            
            // The dialog opens on the destination page; handleNextPrevButtons toggles this flag to
            // show the options page.
            m_ShowConflictResolution = false;
        }
        
        // Move mode always gets the move help context here; handleNextPrevButtons later switches
        // between the copy contexts only.
        m_CopyDialogHelpContext = (getCopyMode()) ? 
                                  WccHelpDefinition.HelpContext.WCC_COPY_CHOOSE_DESTINATION :
                                  WccHelpDefinition.HelpContext.WCC_MOVE_CHOOSE_DESTINATION;
    }

    public void copyFolderPopupCanceledListener(PopupCanceledEvent popupCanceledEvent)
    {
        // The copy picker exists only after a copy popup has been fetched, hence the null check;
        // the move picker is not touched on cancel.
        FolderPickerBean fpBean = getFldCopyLovBean();
        if (fpBean != null) {
            fpBean.cancelFolderPicker(popupCanceledEvent);
        }
    }
    
    /**
     * For a copy, the destination is the picked folder. With none picked and a cloud context
     * folder, it is that cloud folder plus the chosen child GUID and name. Any cloud destination
     * forces ResolveDuplicates. For a move, only the picked folder counts. With no destination, or
     * a cloud child copy with no child GUID, an error is attached to the mode's hidden component
     * and the popup stays open. Otherwise the context folder is copied or moved.
     */
    public void copyOrMoveFolderActionListener(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler(); 
            UIComponent component = actionEvent.getComponent();
            
            FolderPickerBean fpBean = getCopyMode() ? getFldCopyLovBean() : getFldMoveLovBean();
            Folder destFolder = null;
            String targetDcsChildFolderGUID = null;
            String targetDcsChildFolderName = null;
            boolean copyToChildDcsFolder = false;
            CopyNameConflictResolution conflictResolution = getConflictResolutionMethod();
            
            if (getCopyMode()) {
                destFolder = fpBean.getSelectedFolder();

                // Without a selected folder, copy to the chosen child folder of a cloud context folder.
                // Copies into cloud folders always use ResolveDuplicates.
                if (destFolder == null) {
                    if (fpBean.getContextFolder().isCloudFolder()) {
                        destFolder = fpBean.getContextFolder();
                        targetDcsChildFolderGUID = fpBean.getSelectedDcsFolderGUID();
                        targetDcsChildFolderName = fpBean.getSelectedDcsFolderName(); 
                        copyToChildDcsFolder = true;
                    }
                }
                if ((destFolder != null) && destFolder.isCloudFolder()) {
                    conflictResolution = CopyNameConflictResolution.ResolveDuplicates;
                }                    
            }
            else {
                destFolder = fpBean.getSelectedFolder();
            }
                       
            // Example: a copy with nothing picked in a cloud context and no child chosen sets
            // destFolder and copyToChildDcsFolder but leaves the GUID null, so
            // FLD_COPY_NO_DEST_SELECTED is shown.
            if ((destFolder == null) || (copyToChildDcsFolder && (targetDcsChildFolderGUID == null))) {
                String messageName = "";
                String componentId = getCopyMode() ? "fldCopyFolderErr" : "fldCopyMoveFolderErr";
                UIComponent invisible = JsfUtils.findComponentViaParent(component, componentId);
                String clientId = (invisible == null) ? null : invisible.getClientId();
                
                // A copy shows FLD_COPY_NO_DEST_SELECTED for every folder type; a move uses
                // QFL_MOVE_NO_DEST_SELECTED for query folders and FLD_MOVE_NO_DEST_SELECTED for
                // the rest.
                if (getCopyMode()) {
                    if (getSelectedFolder().isQueryFolder()) {
                        messageName = "FLD_COPY_NO_DEST_SELECTED";
                    }  
                    else {
                        messageName = "FLD_COPY_NO_DEST_SELECTED";
                    }                        
                }
                else {
                    if (getSelectedFolder().isQueryFolder()) {
                        messageName = "QFL_MOVE_NO_DEST_SELECTED";
                    }  
                    else {
                        messageName = "FLD_MOVE_NO_DEST_SELECTED";
                    }                       
                }                
                JsfUtils.addFacesErrorMessageForComponent(clientId, FoldersBundle.class, messageName, new Object[0]);
            }
            else {
                closePopup(actionEvent);

                // The source is the context folder from the popup fetch, not the checked rows; the
                // child GUID and name are null unless a cloud child folder was chosen.
                FolderOperationHelper.copyOrMoveFolder(getSelectedFolder(), destFolder, targetDcsChildFolderGUID, 
                                                       targetDcsChildFolderName, getCopyMode(), conflictResolution);
                JsfUtils.refreshPopup(actionEvent);
            }
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    
    /**
     * Only FailDuplicates and ResolveDuplicates set a description; null or any other method leaves
     * the previous text.
     */
    private void deriveConflictResolutionPrompt(FolderManager.CopyNameConflictResolution method)
    {
        if (CopyNameConflictResolution.FailDuplicates.equals(method)) {
            m_ConflictResolutionDescription = 
                    LocalizationUtils.formatMessage(FoldersBundle.class, "CONFLICT_SINGLE_FLD_STOP_OPERATION_DESC", new Object[0]);
        }
        else if (CopyNameConflictResolution.ResolveDuplicates.equals(method)) {
            m_ConflictResolutionDescription = 
                    LocalizationUtils.formatMessage(FoldersBundle.class, "CONFLICT_SINGLE_FLD_RENAME_COPY_DESC", new Object[0]);
        }
    }

    /**
     * Failures while closing go to WccExceptionHandler instead of propagating, so listeners that
     * close the popup before acting still carry on with their operation.
     */
    public void closePopup(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            JsfUtils.closePopup(actionEvent);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }

    public void closeFldCopyPopup(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            // The copy picker's list of values is reset before closing, so a reopened dialog does
            // not show the old choice; the picker must already exist from a copy popup fetch.
            getFldCopyLovBean().resetLov(actionEvent.getComponent());
            JsfUtils.closePopup(actionEvent);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    
    public void closeFldMovePopup(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            // Same as closeFldCopyPopup, but for the move picker, which exists only after a move
            // popup fetch.
            getFldMoveLovBean().resetLov(actionEvent.getComponent());
            JsfUtils.closePopup(actionEvent);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    
    /**
     * The textFieldId attribute names the shortcut name input near the button. resetValue discards
     * its submitted value so the next open shows the fresh default name, then the picker is reset
     * and the popup closed.
     */
    public void closeFldShortcutPopup(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            
            UIComponent component = actionEvent.getComponent();
            Map<String, Object> attrs = component.getAttributes();
            String textFieldId = (String) attrs.get("textFieldId");

            RichInputText textField = (RichInputText)JsfUtils.findComponentViaParent(component, textFieldId);
            textField.resetValue();
            
            getFldShortcutLovBean().resetLov(actionEvent.getComponent());
            JsfUtils.closePopup(actionEvent);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }

    /**
     * Builds a bare Folder holding only the GUID and hands it to PathInfoBean, so the path popup
     * does not depend on the folder being listed. On failure the popup is canceled and the error
     * handled. Both message beans' restoreMessage are called either way.
     */
    public void popupPathFetchListener(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        String guid = (String)JsfUtils.resolveExpression("#{source.attributes.folderGUID}");
        Folder folder = new Folder();
        folder.setFFolderGUID(guid);
        PathInfoBean pathInfoBean = PathInfoBean.getCurrentInstance();
        try 
        {
            pathInfoBean.setAbstractItem(folder);
        } 
        catch (Exception e) 
        {
            RichPopup popup = (RichPopup)popupFetchEvent.getSource();
            popup.cancel();
            WccExceptionHandler.handleException(e);
        }
        
        GlobalMessageBean.getCurrentInstance().restoreMessage();
        GuidanceMessageBean.getCurrentInstance().restoreMessage();
    }
    
    public void followFolder(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            
            // Get the follow target
            Folder folder = (getSelectedItem() == null) ? getSelectedFolder() : getSelectedItem();


            // Follow the folder
            FolderOperationHelper.followFolder(folder);
            
            // Refresh the Library Page
            refreshPage(actionEvent);
        }
        catch (Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    
    public void unfollowFolder(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            
            // Get the unfollow target
            Folder folder = (getSelectedItem() == null) ? getSelectedFolder() : getSelectedItem();


            // Unfollow the folder
            FolderOperationHelper.unfollowFolder(folder);
            
            // Refresh the Library Page
            refreshPage(actionEvent);
        }
        catch (Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }    
    
    /**
     * Only the description is derived here; m_ConflictResolutionMethod changes only through
     * setConflictResolutionMethod.
     */
    public void conflictResolutionChanged(ValueChangeEvent valueChangeEvent)
    {
        try {
            CopyNameConflictResolution method = (CopyNameConflictResolution)valueChangeEvent.getNewValue();      
            deriveConflictResolutionPrompt(method);
        }
        catch(Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }

    /**
     * Toggles the copy dialog between the destination page and the options page. Going forward
     * needs a picked destination. Without one, an error is attached to fldCopyFolderErr, the flag
     * flips back, and the method returns before the help context or dialog refresh changes. Going
     * back is always allowed. Example: flag false, nothing picked, so it becomes true, then false
     * again.
     */
    public void handleNextPrevButtons(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();

            UIComponent component = actionEvent.getComponent();
            m_ShowConflictResolution = !getShowConflictResolution();
            if (m_ShowConflictResolution) {
                // Moving from first page (choose destination) to second page (options)
                Folder destFolder = null;
        
                if (getCopyMode()) {
                    destFolder = getFldCopyLovBean().getSelectedFolder();
                }
                else {
                    destFolder = getFldMoveLovBean().getSelectedFolder();
                }
                 
                if (destFolder == null) {
                    // cannot proceed to conflict resolution page, new target folder not selected
                    UIComponent invisible = JsfUtils.findComponentViaParent(component, "fldCopyFolderErr");
                    String clientId = (invisible == null) ? null : invisible.getClientId();
                    String messageName = "";
                    
                    if (getCopyMode()) {
                        if (getSelectedFolder().isQueryFolder()) {
                            messageName = "FLD_COPY_NO_DEST_SELECTED";
                        }  
                        else {
                            messageName = "FLD_COPY_NO_DEST_SELECTED";
                        }                     
                    }
                    else {
                        if (getSelectedFolder().isQueryFolder()) {
                            messageName = "QFL_MOVE_NO_DEST_SELECTED";
                        }  
                        else {
                            messageName = "FLD_MOVE_NO_DEST_SELECTED";
                        }                  
                    }
                    JsfUtils.addFacesErrorMessageForComponent(clientId, FoldersBundle.class, messageName, new Object[0]);
            
                    // Remain on target location page
                    m_ShowConflictResolution = !m_ShowConflictResolution;
                    return;
                }
            }
            // Only the copy help contexts are used here, whatever the mode: options when on the
            // second page, destination otherwise.
            m_CopyDialogHelpContext = (m_ShowConflictResolution) ? 
                                      WccHelpDefinition.HelpContext.WCC_COPY_OPTIONS :
                                      WccHelpDefinition.HelpContext.WCC_COPY_CHOOSE_DESTINATION;
            
            // Refresh entire dialog
            UIComponent dialog = JsfUtils.findComponentViaParent(component, "popupCopyFolder");
            // The whole popupCopyFolder dialog is re-rendered so both pages swap together.
            AdfFacesContext.getCurrentInstance().addPartialTarget(dialog);
        }
        catch(Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    
    /**
     * Only re-renders the checkbox that raised the client event, so the browser shows the server's
     * checked state again.
     */
    public void uncheckCheckbox(ClientEvent clientEvent) 
    {
        Profiler.captureEventHandler();
        UIComponent component = clientEvent.getComponent();
        AdfFacesContext.getCurrentInstance().addPartialTarget(component);
    }
    
    public void shareCloudFolder(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            
            // Get the cloud folder to be shared
            Folder folder = (getSelectedItem() == null) ? getSelectedFolder() : getSelectedItem();
            
            // create a document share for the given cloud folder
            FolderOperationHelper.shareCloudFolder(folder);
            
            // Refresh the Library Page
            refreshPage(actionEvent);
        }
        catch (Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    

    public void unshareCloudFolder(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            
            // Get the cloud folder with link to be removed
            Folder folder = (getSelectedItem() == null) ? getSelectedFolder() : getSelectedItem();
            
            // remove the document share from the given cloud folder
            FolderOperationHelper.unshareCloudFolder(folder);
            
            // Refresh the Library Page
            refreshPage(actionEvent);
        }
        catch (Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }    
    

    
    /*
     * Sync up folder items with newly retrieved user contents after the query has been executed.
     */
    private void updateFolderItems()
    {
        m_FolderItems.clear();
        setSelectAll(false);
        m_SelectedBrokenCloudFolders.clear();
        
        FolderQuery folderQuery = this.getFolderQuery();
        List<Folder> folders = folderQuery.getFolders();
        if (folders != null)
        {
            for (Folder folder : folders) 
            {
                FolderItem fi = new FolderItem(folder);
                m_FolderItems.add(fi);
            }
        }
    }
  
    /**
     * Uses setSelectedOnly, so no app link is attempted for cloud rows; the broken list is
     * cleared, so link failures are reported only when rows are checked one at a time.
     */
    private void selectAll() 
    {
        for (FolderItem fi: m_FolderItems) 
        {
            fi.setSelectedOnly(true);
        }
        setSelectAll(true);
        setToolbarMenuCapabilities();
        m_SelectedBrokenCloudFolders.clear();
    }
        
    /**
     * Clears checks without the per-row side effects; m_Capabilities is left as it was and is
     * recomputed on the next checkbox change or select-all.
     */
    private void selectNone() 
    {
        for (FolderItem fi: m_FolderItems) 
        {
            fi.setSelectedOnly(false);
        }
        setSelectAll(false);
        m_SelectedBrokenCloudFolders.clear();
    }
    
    /**
     * Called from the constructor, selectView, updatePageBean and the query listener, so the
     * client's remembered single-selected row is dropped whenever rows are rebuilt or the layout
     * changes.
     */
    private void resetSingleSelectState() 
    {
        // If multi-select is disabled and in bounded task flow mode
        // reset the row selection index.
        if (TaskFlowBean.isBoundedTaskFlow() && 
            !TaskFlowBean.OverrideMode.Off.toString().equals(TaskFlowBean.getOverrideMode()) && 
            TaskFlowBean.isDisableMultiSelect()) 
        {
            StringBuilder sb = new StringBuilder();
            sb.append("oracle.wcc.adf.revisionResults.lastSingleSelectedRowIndex = -1;");
            sb.append("oracle.wcc.adf.revisionResults.lastSingleSelected = null;");
            JsfUtils.invokeJavaScript(sb.toString());
        }
    }
    
    private HashMap<String, Boolean> getCapabilities(List<AbstractItem> folders)
    {
        // The assertion only runs when assertions are enabled; both callers pass at least one
        // item.
        assert (folders != null && folders.size() > 0);
        
        CapabilitiesManager cm = CapabilitiesManager.getInstance();
        // Only the capabilities in m_CapabilitiesToInquire, fixed in the constructor, are asked
        // for.
        HashMap<String, Boolean> capabilities = cm.getCapabilities(folders, m_CapabilitiesToInquire);
        
        return capabilities;
    }
    
    /**
     * Called from FolderItem.setSelected and selectAll. With no checked row it stores an empty map
     * rather than null, so any lookup in getMenuCapabilities returns null for every key until a
     * row is checked.
     */
    private void setToolbarMenuCapabilities()
    {
        HashMap<String, Boolean> results = new HashMap<String, Boolean>();
        List<Folder> selectedFolders = getSelectedItems();
        
        if (selectedFolders != null && selectedFolders.size() > 0) {
            List<AbstractItem> items = new ArrayList<AbstractItem>();
            items.addAll(selectedFolders);
            results = getCapabilities(items);
        }
        m_Capabilities = results;
    }
    

    /**
     * Rebuilds the folder items after the folder query has been executed.
     */
    private static class QueryExecutedListener implements QueryPager.QueryExecutedListener
    {
        /**
         * Rebuilds the rows and resets single-select state on the bean found through EL, then
         * re-renders the pglMV component found relative to the component passed in, so the list
         * shows the new results.
         */
        public void queryExecuted(UIComponent component)
        {
            FoldersBean.getCurrentInstance().updateFolderItems();
            FoldersBean.getCurrentInstance().resetSingleSelectState();
            AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
            
            // Get the "pglMV" component and refresh it
            UIComponent uic = JsfUtils.findComponentViaParent(component, "pglMV");
            adfFacesContext.addPartialTarget(uic);
            
        }
    }
}
