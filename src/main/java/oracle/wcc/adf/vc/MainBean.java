/*
 * Drives the main document-management page of a JSF/ADF application, registered as the view-scoped
 * bean wccMainBean. It decides which list page to show (documents, libraries, favorites, folders,
 * assets, trash or packaged search) from, in order, a bounded-task-flow page, a pin, a folder or
 * page in the request, or the user's home-page preference. Page switches work through two flags:
 * setPageType marks m_PageTypeChanged, setRerunQuery marks m_RerunQuery, and updateMainPage
 * consumes both to align the shared SearchBarBean, pick a help context, rerun the query, update
 * the matching page bean and add partial targets. It also runs the create-library wizard popup,
 * the upload destination and profile chooser, the preferences dialog, clipboard and trash
 * navigation, and keeps UI component bindings in MainBackingBean maps keyed by this instance.
 */
package oracle.wcc.adf.vc;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import oracle.adf.controller.ControllerContext;
import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.component.rich.RichMenuBar;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.input.RichSelectOneChoice;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.layout.RichToolbar;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.Privilege;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.WorkflowManager;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.help.WccHelpDefinition;
import oracle.wcc.adf.vc.intg.ReturnValueBean;
import oracle.wcc.adf.vc.lov.LovLargeMultiSelectBean;
import oracle.wcc.adf.vc.lov.LovLargeSingleSelectBean;
import oracle.wcc.adf.vc.lov.RecentItemType;
import oracle.wcc.adf.vc.message.WccOutcomeMessage;
import oracle.wcc.adf.vc.resource.MainBundle;
import oracle.wcc.adf.vc.resource.PinningBundle;
import oracle.wcc.adf.vc.resource.PreferencesBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.upload.CheckInUploadBean;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.myfaces.trinidad.context.Agent;
import org.apache.myfaces.trinidad.context.RequestContext;
import org.apache.myfaces.trinidad.event.DisclosureEvent;

/**
 * The bean name wccMainBean is the key getCurrentInstance looks up in pageFlowScope and in EL, and
 * the target of the "#{wccMainBean.navigateToDestination}" link built in handleFinishButton. Being
 * view scoped and Serializable, its fields are kept for the life of the view, so every field here
 * must be serializable or left null.
 */
@ManagedBean(name = "wccMainBean")
@ViewScoped
public class MainBean implements Serializable
{

    /**
     * Aliases for the help contexts this bean can select. updateMainPage picks among the page ones
     * by page type and folder, the wizard handlers swap the two create-library ones, and the
     * preferences handlers pick one per tab.
     */
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_DOCUMENTS_PAGE_SEARCH_MODE = 
        WccHelpDefinition.HelpContext.DOCUMENTS_PAGE_SEARCH_MODE;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_DOCUMENTS_PAGE_BROWSE_MODE = 
        WccHelpDefinition.HelpContext.DOCUMENTS_PAGE_BROWSE_MODE;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_DOCUMENTS_PAGE_BROWSE_CONTENT_IN_WORKFLOW_LIBRARY = 
        WccHelpDefinition.HelpContext.DOCUMENTS_PAGE_BROWSE_CONTENT_IN_WORKFLOW_LIBRARY;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_DOCUMENTS_PAGE_BROWSE_OTHER_SYSTEM_LIBRARY = 
        WccHelpDefinition.HelpContext.DOCUMENTS_PAGE_BROWSE_OTHER_SYSTEM_LIBRARY;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_DOCUMENTS_PAGE_RENDITION_CLIPBOARD = 
        WccHelpDefinition.HelpContext.DOCUMENTS_PAGE_RENDITION_CLIPBOARD;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_DOCUMENTS_PAGE_TRASH_MODE = 
      WccHelpDefinition.HelpContext.DOCUMENTS_PAGE_TRASH_MODE;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_LIBRARIES_PAGE = WccHelpDefinition.HelpContext.LIBRARIES_PAGE;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_FOLDERS_PAGE = WccHelpDefinition.HelpContext.FOLDERS_PAGE;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_FAVORITES_PAGE = WccHelpDefinition.HelpContext.FAVORITES_PAGE;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_PREFERENCES_GENERAL = 
        WccHelpDefinition.HelpContext.USER_PREFERENCES_GENERAL;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_PREFERENCES_PERSONALIZATION = 
        WccHelpDefinition.HelpContext.USER_PREFERENCES_PERSONALIZATION;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_PREFERENCES_ACCESSIBILITY = 
        WccHelpDefinition.HelpContext.USER_PREFERENCES_ACCESSIBILITY;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_CREATE_ENTERPRISE_LIBRARY_SUMMARY = 
        WccHelpDefinition.HelpContext.CREATE_ENTERPRISE_LIBRARY_SUMMARY;
    private static final WccHelpDefinition.HelpContext HELPCONTEXT_CREATE_ENTERPRISE_LIBRARY_DETAIL = 
        WccHelpDefinition.HelpContext.CREATE_ENTERPRISE_LIBRARY_DETAIL;

    /**
     * These must equal the ids of the disclosure components in the preferences popup.
     * preferencesDisclosureListener compares component.getId() against them, and an id matching
     * none leaves the help context unchanged and skips the popup refresh.
     */
    private static final String TAB_ID_GENERAL = "sdiGen";
    private static final String TAB_ID_PERSONALIZATION = "sdiPers";
    private static final String TAB_ID_ACCESSIBILITY = "sdiAcc";

    /**
     * Logger shared by all instances, kept static.
     */
    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * The type of list page currently displayed in the application.
     */
    public static enum PageType
    {
        /**
         * globalLinkActionListener builds a value from a component's "pageType" attribute with
         * PageType.valueOf, so those attribute strings must match these constant names exactly. An
         * unknown name throws IllegalArgumentException, which that listener's catch passes to
         * WccExceptionHandler.
         */
        DOCUMENT_LIST_PAGE, LIBRARY_LIST_PAGE, FAVORITE_LIST_PAGE, FOLDER_LIST_PAGE, ASSET_LIST_PAGE, TRASH_LIST_PAGE, PACKAGED_SEARCH_PAGE;
    }

    public static enum LinkSelection
    {
        /**
         * Result of getLinkSelection, computed fresh from the search bar's style and query type
         * plus the current page type on every call; it is never stored.
         */
        SEARCH, PACKAGED_SEARCH, BROWSE, FAVORITES, ASSETS, TRASH, NONE;
    }


    /**
     * Wizard step flag for the create-library popup: false on the summary step, set by
     * resetLibraryForCreation and handlePrevButton, and true on the detail step, set by
     * handleNextButton.
     */
    private boolean m_IsVisible = false;
    /**
     * Starts null, so the first setPageType call from the constructor's setupMainPage always
     * counts as a change.
     */
    private PageType m_PageType;
    private WccHelpDefinition.HelpContext m_PageHelpContext;
    /**
     * Set only by setPageType when the type really changes, and cleared by updateMainPage after it
     * has reset the search bar query type and help context for the new page.
     */
    private boolean m_PageTypeChanged = false;
    /**
     * Pending request to run the search bar query again. updateMainPage clears it before
     * executing, and overwrites it with !queryExecuted when the page type has changed.
     */
    private boolean m_RerunQuery = false;
    private String m_UrlPin; // capture the pin value in the original rendered URL
    private String m_UrlFFolderGUID; // capture the guid value in the original rendered URL
    private String m_UrlPath; // capture the path value in the original rendered URL
    private String m_UrlPage; // capture the navigation page in the original rendered URL
    /**
     * The pin, folder GUID, path and page that setupMainPage actually used, all reset to null at
     * its start. The URL setters compare their incoming value with these to decide whether the
     * page must be set up again.
     */
    private String m_ResolvedPin;
    private String m_ResolvedFFolderGUID;
    private String m_ResolvedPath;
    private String m_ResolvedPage;

    /**
     * Library being built by the create-library wizard: created in resetLibraryForCreation, sent
     * to the server in handleFinishButton, and nulled by destroyCreateLibrary.
     */
    private Library m_CreateLibrary;

    /**
     * Permissions offered in the user and role access-control lists of the wizard. Both lists are
     * filled once in the constructor and passed to every AccessControlList built in
     * resetLibraryForCreation.
     */
    private ArrayList<Privilege.Permission> m_DisplayedPermissions;
    private ArrayList<Privilege.Permission> m_DisplayedAnnotationPermissions;
    /**
     * These helpers are null until resetLibraryForCreation runs for an enterprise library, and
     * handleFinishButton reads the account helper only when accounts are enabled.
     */
    private SecurityGroupHelper m_SecurityGroupHelper;
    private AccountHelper m_AccountHelper;
    private UserHelper m_UserHelper;
    private RoleHelper m_RoleHelper;

    /**
     * Stays null when accounts are disabled, because both the constructor and
     * resetLibraryForCreation create it only under ElFunctions.isAccountsEnabled().
     */
    private LovLargeSingleSelectBean m_AccountLovBean;
    private LovLargeMultiSelectBean m_UsersLovBean;
    private LovLargeMultiSelectBean m_RolesLovBean;

    /**
     * Current help context and open tab of the preferences popup. fetchPreferencesPopup resets
     * them to the general tab and preferencesDisclosureListener updates them.
     */
    private WccHelpDefinition.HelpContext m_PreferencesHelpContext;
    private String m_PreferencesTabId;

    private WccHelpDefinition.HelpContext m_LibraryHelpContext;
    /**
     * Folder picker of the upload destination dialog, replaced with a new FolderPickerBean each
     * time that popup is fetched. getUploadProfiles and the dialog listeners read it, so they need
     * the popup to have been fetched first.
     */
    private FolderPickerBean m_ChooseDestinationLovBean;

    /**
     * Upload profile chosen in the destination dialog. The fetch and destination listeners default
     * it to the first available profile, and chooseDestProfileActionListener hands it to
     * CheckInUploadBean.
     */
    private Profile m_Profile;

    /**
     * Last workflow-assignment count seen by getMyWorkflowAssignmentCount. A differing new count
     * triggers a partial refresh of the notification flag.
     */
    private int m_WorkflowAssignmentsFlagCount;

    public MainBean()
    {
        s_Logger.log(Level.FINE, "constructor");

        // When accounts are disabled the account LOV stays null, so getAccountLovBean returns
        // null.
        if (ElFunctions.isAccountsEnabled())
        {
            m_AccountLovBean = new LovLargeSingleSelectBean(RecentItemType.ACCOUNT);
        }
        m_UsersLovBean = new LovLargeMultiSelectBean(RecentItemType.USER);
        m_RolesLovBean = new LovLargeMultiSelectBean(RecentItemType.ROLE);

        // Fixed order READ, WRITE, DELETE, ADMIN and then STANDARD, RESTRICTED, HIDDEN. It is the
        // order these permissions reach every AccessControlList built from them.
        m_DisplayedPermissions = new ArrayList<Privilege.Permission>();
        m_DisplayedPermissions.add(Privilege.Permission.READ);
        m_DisplayedPermissions.add(Privilege.Permission.WRITE);
        m_DisplayedPermissions.add(Privilege.Permission.DELETE);
        m_DisplayedPermissions.add(Privilege.Permission.ADMIN);
        
        m_DisplayedAnnotationPermissions = new ArrayList<Privilege.Permission>();
        m_DisplayedAnnotationPermissions.add(Privilege.Permission.STANDARD);
        m_DisplayedAnnotationPermissions.add(Privilege.Permission.RESTRICTED);
        m_DisplayedAnnotationPermissions.add(Privilege.Permission.HIDDEN);
        
        m_WorkflowAssignmentsFlagCount = 0;

        // The URL fields start null so that the URL setters, which run after construction, compare
        // against a known state.
        m_UrlPin = null;
        m_UrlFFolderGUID = null;
        m_UrlPath = null;
        m_UrlPage = null;

        // Runs last, after all fields exist, because restoring a pin calls
        // UserPinHelper.restoreStates with this bean and may write its page type and other fields.
        // updateMainPage also reads the search bar through SearchBean here.
        setupMainPage();
    }


    /**
     * Fast path: read the bean straight from the ADF pageFlowScope. If that fails, fall back to
     * resolving the EL expression #{wccMainBean}, which can find it in other scopes. A null from
     * both paths becomes a NullPointerException, so callers never receive null.
     */
    public static MainBean getCurrentInstance()
    {
        // For best performance, first check to see if we could find this PageFlowScope variable directly!
        AdfFacesContext afc = AdfFacesContext.getCurrentInstance();
        Map<String, Object> pageFlowScope = afc.getPageFlowScope();
        // A missing pageFlowScope counts as a miss and leads to the EL fallback, not to an
        // exception.
        MainBean mainBean = (pageFlowScope == null) ? null : (MainBean) pageFlowScope.get("wccMainBean");

        if (mainBean == null)
        {
            // If we failed, then use a more robust but more expensive approach to find MainBean
            mainBean = (MainBean) JsfUtils.resolveExpression("#{wccMainBean}");
        }

        if (mainBean == null)
        {
            throw new NullPointerException("Could not find a MainBean");
        }
        return mainBean;
    }


    public boolean isVisible()
    {
        return m_IsVisible;
    }


    public void setVisible(boolean isVisible)
    {
        m_IsVisible = isVisible;
    }


    /**
     * Assigning the same type again leaves m_PageTypeChanged as it was, so updateMainPage does not
     * reset the query type or help context for a page that is already shown.
     */
    public void setPageType(PageType pageType)
    {
        if (m_PageType != pageType)
        {
            m_PageTypeChanged = true;
            m_PageType = pageType;
        }
    }


    /**
     * Runs when the view's pin parameter is bound after construction. An empty string is
     * normalized to null, and setupMainPage runs again only if the value differs from
     * m_ResolvedPin. Example: resolved pin "p1" with an empty URL pin gives null versus non-null,
     * so setup runs again; the same "p1" again does nothing. The assert is checked only when
     * assertions are enabled.
     */
    public void setUrlPin(String urlPin)
    {
        s_Logger.log(Level.FINE, "ENTER");
        assert (urlPin != null);
        urlPin = StringUtils.normalizeEmptyStringToNull(urlPin);
        m_UrlPin = urlPin;

        if ((urlPin != null && !urlPin.equals(m_ResolvedPin)) || (urlPin == null && m_ResolvedPin != null))
        {
            // this handles third party URL on other navigation
            setupMainPage();
        }
    }


    public String getUrlPin()
    {
        return m_UrlPin;
    }


    /**
     * Inside a bounded task flow the raw value is stored as given, with no normalization, no null
     * assertion and no new setup. Outside one it follows the same compare-and-setup rule as
     * setUrlPin, against m_ResolvedFFolderGUID.
     */
    public void setUrlFFolderGUID(String urlFFolderGUID)
    {
        s_Logger.log(Level.FINE, "ENTER");
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            m_UrlFFolderGUID = urlFFolderGUID;
        }
        else
        {
            assert (urlFFolderGUID != null);
            urlFFolderGUID = StringUtils.normalizeEmptyStringToNull(urlFFolderGUID);
            m_UrlFFolderGUID = urlFFolderGUID;

            if ((urlFFolderGUID != null && !urlFFolderGUID.equals(m_ResolvedFFolderGUID))
                || (urlFFolderGUID == null && m_ResolvedFFolderGUID != null))
            {
                // this handles third party URL on other navigation
                setupMainPage();
            }
        }
    }


    public String getUrlFFolderGUID()
    {
        return m_UrlFFolderGUID;
    }


    /**
     * Same rule as setUrlPin, against m_ResolvedPath. A path differing from the one last resolved
     * from a request folder makes setupMainPage run again.
     */
    public void setUrlPath(String urlPath)
    {
        s_Logger.log(Level.FINE, "ENTER");
        assert (urlPath != null);
        urlPath = StringUtils.normalizeEmptyStringToNull(urlPath);
        m_UrlPath = urlPath;

        if ((urlPath != null && !urlPath.equals(m_ResolvedPath)) || (urlPath == null && m_ResolvedPath != null))
        {
            // this handles third party URL on other navigation
            setupMainPage();
        }        
    }


    public String getUrlPath()
    {
        return m_UrlPath;
    }


    /**
     * Same rule as setUrlPin, against m_ResolvedPage, which setupMainPage sets from either the
     * task-flow page or the request page parameter.
     */
    public void setUrlPage(String urlPage)
    {
        s_Logger.log(Level.FINE, "ENTER");
        assert (urlPage != null);
        urlPage = StringUtils.normalizeEmptyStringToNull(urlPage);
        m_UrlPage = urlPage;

        if ((urlPage != null && !urlPage.equals(m_ResolvedPage)) || (urlPage == null && m_ResolvedPage != null))
        {
            // this handles third party URL on other navigation
            setupMainPage();
        }        
    }


    public String getUrlPage()
    {
        return m_UrlPage;
    }


    public void setCreateLibrary(Library CreateLibrary)
    {
        m_CreateLibrary = CreateLibrary;
    }


    /**
     * Only raises the flag; nothing runs until the next updateMainPage call, which clears it
     * before executing the query.
     */
    public void setRerunQuery()
    {
        m_RerunQuery = true;
    }


    public MainBean.PageType getPageType()
    {
        return m_PageType;
    }


    /**
     * Starts as SEARCH, so a style that is neither SEARCH nor BROWSE also gives SEARCH. Under
     * SEARCH style, PACKAGED_SEARCH needs both the packaged query type and the packaged search
     * page. Under BROWSE style the trash test comes first, because the trash page uses
     * DOCUMENT_QUERY too and would otherwise be reported as BROWSE. Example: BROWSE,
     * DOCUMENT_QUERY and TRASH_LIST_PAGE give TRASH, while BROWSE with FAVORITE_QUERY gives
     * FAVORITES.
     */
    public LinkSelection getLinkSelection()
    {
        LinkSelection ls = LinkSelection.SEARCH;

        SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
        if (searchBarBean.getStyle() == SearchBarBean.Style.SEARCH)
        {
            if (searchBarBean.getQueryType() == SearchBarBean.QueryType.PACKAGED_SEARCH_QUERY
            	&& getPageType() == MainBean.PageType.PACKAGED_SEARCH_PAGE)
            {
                ls = LinkSelection.PACKAGED_SEARCH;
            }
            else
            {
                ls = LinkSelection.SEARCH;
            }
        }
        else if (searchBarBean.getStyle() == SearchBarBean.Style.BROWSE)
        {
            if (searchBarBean.getQueryType() == SearchBarBean.QueryType.DOCUMENT_QUERY
                && getPageType() == MainBean.PageType.TRASH_LIST_PAGE)
            {
            	ls = LinkSelection.TRASH;
            }
            else if (searchBarBean.getQueryType() == SearchBarBean.QueryType.DOCUMENT_QUERY
                || searchBarBean.getQueryType() == SearchBarBean.QueryType.LIBRARY_QUERY
                || searchBarBean.getQueryType() == SearchBarBean.QueryType.FOLDER_QUERY)
            {
                ls = LinkSelection.BROWSE;
            }
            else if (searchBarBean.getQueryType() == SearchBarBean.QueryType.FAVORITE_QUERY)
            {
                ls = LinkSelection.FAVORITES;
            }
            else if (searchBarBean.getQueryType() == SearchBarBean.QueryType.ASSET_QUERY)
            {
                ls = LinkSelection.ASSETS;
            }
            else
            {
                ls = LinkSelection.NONE;
            }
        }

        return ls;
    }


    public void setPageHelpContext(WccHelpDefinition.HelpContext pageHelpContext)
    {
        m_PageHelpContext = pageHelpContext;
    }


    public WccHelpDefinition.HelpContext getPageHelpContext()
    {
        return m_PageHelpContext;
    }


    public Library getCreateLibrary()
    {
        return m_CreateLibrary;
    }


    public SecurityGroupHelper getSecurityGroupHelper()
    {
        return m_SecurityGroupHelper;
    }


    public AccountHelper getAccountHelper()
    {
        return m_AccountHelper;
    }


    public UserHelper getUserHelper()
    {
        return m_UserHelper;
    }


    public RoleHelper getRoleHelper()
    {
        return m_RoleHelper;
    }


    public LovLargeSingleSelectBean getAccountLovBean()
    {
        return m_AccountLovBean;
    }


    public LovLargeMultiSelectBean getUsersLovBean()
    {
        return m_UsersLovBean;
    }


    public LovLargeMultiSelectBean getRolesLovBean()
    {
        return m_RolesLovBean;
    }


    public void setChooseDestinationLovBean(FolderPickerBean chooseDestinationLovBean)
    {
        m_ChooseDestinationLovBean = chooseDestinationLovBean;
    }


    public FolderPickerBean getChooseDestinationLovBean()
    {
        return m_ChooseDestinationLovBean;
    }


    public void setProfile(Profile profile)
    {
        m_Profile = profile;
    }


    public Profile getProfile()
    {
        return m_Profile;
    }


    public List<Privilege.Permission> getDisplayedPermissions()
    {
        return m_DisplayedPermissions;
    }
    
    
    public List<Privilege.Permission> getDisplayedAnnotationPermissions()
    {
        return m_DisplayedAnnotationPermissions;
    }
    

    /**
     * Calls getChooseDestinationLovBean() right away, so it needs the destination dialog's folder
     * picker to exist. With no folder selected it asks FormManager for the profiles not tied to a
     * folder; the (String) cast picks that overload for a null argument. Each Profile becomes the
     * value of a SelectItem, labelled by its display label with its description as the item
     * description.
     */
    public ArrayList<SelectItem> getUploadProfiles()
    {
        List<Profile> profiles;

        if (getChooseDestinationLovBean().getSelectedFolder() != null)
        {
            profiles = FormManager.getInstance().getUploadProfiles(getChooseDestinationLovBean().getSelectedFolder());
        }
        else
        {
            profiles = FormManager.getInstance().getUploadProfiles((String) null);
        }

        ArrayList<SelectItem> profilesAsSelectItems = new ArrayList<SelectItem>(profiles.size());
        for (Profile profile : profiles)
        {
            profilesAsSelectItems.add(new SelectItem(profile, profile.getDpDisplayLabel(), profile.getDpDescription()));
        }

        return profilesAsSelectItems;
    }


    public void setPreferencesHelpContext(WccHelpDefinition.HelpContext preferencesHelpContext)
    {
        m_PreferencesHelpContext = preferencesHelpContext;
    }


    public WccHelpDefinition.HelpContext getPreferencesHelpContext()
    {
        return m_PreferencesHelpContext;
    }


    public String getPreferencesTabId()
    {
        return m_PreferencesTabId;
    }


    public void setLibraryHelpContext(WccHelpDefinition.HelpContext libraryHelpContext)
    {
        m_LibraryHelpContext = libraryHelpContext;
    }


    public WccHelpDefinition.HelpContext getLibraryHelpContext()
    {
        return m_LibraryHelpContext;
    }


    // ---------------------------------------------------------------------
    // Event Handlers
    // ---------------------------------------------------------------------

    public void globalLinkActionListener(ActionEvent actionEvent)
    {

        // The first call records the handler itself, and the second, made once the attribute is
        // read, records the requested page type.
        Profiler.captureEventHandler();
        
        try
        {
            UIComponent component = actionEvent.getComponent();
            
            // The pageType attribute names a PageType constant. With no attribute the page type
            // stays as it is, but the query is still rerun and the page refreshed below.
            String pageType = (String) component.getAttributes().get("pageType");
            Profiler.captureEventHandler(pageType);
            
            // Determine the unique ID of the component that triggered this action
            String componentClientId = component.getClientId();
            
            // client id of the link within the newly selected sub view, used to set the focus
            String clientIdwithchangedSubView = null;
    
            // pt stays null when no page switch is requested; then no sub view id is computed and
            // no focus script is sent.
            PageType pt = null;
            if (pageType != null)
            {
                SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
                // The query is reset before the page type changes, so the new page's query type,
                // set later in updateMainPage, starts from a clean query.
                searchBarBean.resetQuery();
                
                pt = PageType.valueOf(pageType);
                setPageType(pt);
                
                //Update the subview id
                if (pt == PageType.DOCUMENT_LIST_PAGE || pt == PageType.TRASH_LIST_PAGE
                	|| pt == PageType.PACKAGED_SEARCH_PAGE)
                {
                    // The trash and packaged search pages are shown by the documents view too, so
                    // all three reset sorting and move focus into the DOCSV sub view.
                    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
                    docBean.setupSortingCriteria();
                    
                    // Example: a link id "pt1:LIBSV:lnk" becomes "pt1:DOCSV:lnk", so focus later
                    // goes to the same link inside the documents sub view.
                    clientIdwithchangedSubView = updatedClientId(componentClientId, "DOCSV");
                    
                    if (pt == PageType.PACKAGED_SEARCH_PAGE)
                    {
                    	// Clearing the packaged search hash makes the packaged search start again
                    	// and not reuse the previous one.
                    	docBean.setPackagedSearchHash(null);
                    }                    
                }
                else if (pt == PageType.LIBRARY_LIST_PAGE)
                {
                    clientIdwithchangedSubView = updatedClientId(componentClientId, "LIBSV");
                }
                else if (pt == PageType.FAVORITE_LIST_PAGE)
                {
                    // Shown on every switch to favorites, the same message setupMainPage and
                    // generatePageType add for the favorites home page.
                    MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_FAVORITES_ORDER");
                    clientIdwithchangedSubView = updatedClientId(componentClientId, "FAVSV");
                }
                else if (pt == PageType.FOLDER_LIST_PAGE)
                {
                    clientIdwithchangedSubView = updatedClientId(componentClientId, "FLDSV");
                }
                else if (pt == PageType.ASSET_LIST_PAGE)
                {
                    //Update subview for asset pages
                    clientIdwithchangedSubView = updatedClientId(componentClientId, "ASTSV");
                }
            }
            
            // postOperation is false, so a packaged search page goes through the normal path and
            // not through the early JavaScript return in updateMainPage. The component is passed
            // so the page is refreshed at the end.
            setRerunQuery();
            updateMainPage(component, false, false);
            
            // Sends focus to the new sub view's copy of the clicked link. It runs only after the
            // page update, once that id can exist on the client.
            if (clientIdwithchangedSubView != null)
            {
                JsfUtils.invokeJavaScript("oracle.wcc.adf.util.setFocusByComponentId('" + clientIdwithchangedSubView + "');");
            }
        }
        catch (Exception exp)
        {
           // Any failure here, including an unknown pageType name, is passed to
           // WccExceptionHandler and is not thrown to JSF.
           WccExceptionHandler.handleException(exp);
        }
    }


    public void homeLinkActionListener(ActionEvent actionEvent)
    {
       // Passing true asks UrlUtils.getPinFromRequest to skip the navigation pin, so home falls
       // back to the request folder, page or home-page preference. It also skips the
       // restrict-navigation check that can block a new start folder. setupMainPage calls
       // updateMainPage with a null component, so the refresh has to be requested here.
       setupMainPage( true);
       refreshMainPage(actionEvent.getComponent());
    }


    /**
     * Runs when the create-library popup is fetched and rebuilds the wizard state each time, so
     * nothing from a previous attempt carries over. visible=false puts the wizard on its summary
     * step.
     */
    public void resetLibraryForCreation(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        
        m_CreateLibrary = new Library();
        m_CreateLibrary.setFLibraryType(1);

        setVisible(false);

        // Helpers and LOVs are built only if the new library reports itself as an enterprise
        // library. Otherwise they keep whatever values they had before.
        if (m_CreateLibrary.isEnterpriseLibrary())
        {
            // security group
            m_SecurityGroupHelper = new SecurityGroupHelper("", new Privilege(new Long(3L))); // Read/Write
            // acccount
            if (ElFunctions.isAccountsEnabled())
            {
                m_AccountHelper = new AccountHelper(m_CreateLibrary.getFDocAccount());
                // A new LOV is built each time, and its value is taken from the account helper, so
                // earlier selections are dropped.
                m_AccountLovBean = new LovLargeSingleSelectBean(RecentItemType.ACCOUNT);
                m_AccountLovBean.setValue(m_AccountHelper.getAccount());
            }
            // user
            m_UserHelper = new UserHelper();
            // Each access-control list is built from the new library's stored list and the two
            // displayed-permission lists, then attached to a newly built LOV so that
            // handleFinishButton can read it back.
            AccessControlList userAclList =
                new AccessControlList(AccessControlList.Type.USER, m_CreateLibrary.getFClbraUserList(), getDisplayedPermissions(), getDisplayedAnnotationPermissions());
            m_UsersLovBean = new LovLargeMultiSelectBean(RecentItemType.USER);
            m_UsersLovBean.setAccessControlList(userAclList);
            // role
            m_RoleHelper = new RoleHelper("");
            AccessControlList roleAclList =
                new AccessControlList(AccessControlList.Type.ROLE, m_CreateLibrary.getFClbraRoleList(), getDisplayedPermissions(), getDisplayedAnnotationPermissions());
            m_RolesLovBean = new LovLargeMultiSelectBean(RecentItemType.ROLE);
            m_RolesLovBean.setAccessControlList(roleAclList);
            
            //Set the help context
            setLibraryHelpContext(HELPCONTEXT_CREATE_ENTERPRISE_LIBRARY_SUMMARY);
        }
    }


    /**
     * After this getCreateLibrary returns null until the next popup fetch, so handleFinishButton
     * must not run on a cancelled wizard.
     */
    public void destroyCreateLibrary(PopupCanceledEvent popupCanceledEvent)
    {
        Profiler.captureEventHandler();
        m_CreateLibrary = null;
    }


    /**
     * The popup is found relative to the button by its id "enterpriseLibrary". Any failure, such
     * as a missing popup, goes to WccExceptionHandler.
     */
    public void handleCancelButton(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        try
        {
            UIComponent component = actionEvent.getComponent();
            RichPopup popup =
                (RichPopup) JsfUtils.findComponentViaParent(component, "enterpriseLibrary");
            popup.cancel();
        }
        catch (Exception exp)
        {
            WccExceptionHandler.handleException(exp);
        }
    }


    /**
     * Moves the wizard to the detail step and adds the popup as a partial target so its content is
     * drawn again with the new visibility and help context.
     */
    public void handleNextButton(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        try
        {
            setVisible(true);
            setLibraryHelpContext(HELPCONTEXT_CREATE_ENTERPRISE_LIBRARY_DETAIL);
            UIComponent component = actionEvent.getComponent();
            String popupId = "enterpriseLibrary";
            RichPopup popup =
                (RichPopup) JsfUtils.findComponentViaParent(component, popupId);
            AdfFacesContext.getCurrentInstance().addPartialTarget(popup);
        }
        catch (Exception exp)
        {
            WccExceptionHandler.handleException(exp);
        }

    }


    /**
     * Returns to the summary step; the mirror image of handleNextButton.
     */
    public void handlePrevButton(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        try
        {
            setVisible(false);
            setLibraryHelpContext(HELPCONTEXT_CREATE_ENTERPRISE_LIBRARY_SUMMARY);
            UIComponent component = actionEvent.getComponent();

            String popupId = "enterpriseLibrary";
            RichPopup popup =
                (RichPopup) JsfUtils.findComponentViaParent(component, popupId);
            AdfFacesContext.getCurrentInstance().addPartialTarget(popup);
        }
        catch (Exception exp)
        {
            WccExceptionHandler.handleException(exp);
        }
    }


    /**
     * Reads the library from the wizard before the try block, so a null value from a cancelled
     * wizard throws outside the handler. For libraries inside an enterprise library, the account,
     * user list and role list are written as strings taken from the helpers and LOVs set up in
     * resetLibraryForCreation.
     */
    public void handleFinishButton(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        Folder folderToCreate = getCreateLibrary();
        try
        {
        	FolderManager fm = FolderManager.getInstance();

            if (folderToCreate.isInEnterpriseLibrary())
            {
                // assign account information
                if (ElFunctions.isAccountsEnabled())
                {
                    folderToCreate.setFDocAccount(getAccountHelper().toString());
                }
                folderToCreate.setFClbraUserList(getUsersLovBean().getAccessControlList().toString());
                folderToCreate.setFClbraRoleList(getRolesLovBean().getAccessControlList().toString());
            }

            // The server returns the created folder, and that copy replaces the local one so the
            // success message names the folder as stored.
            folderToCreate = fm.create(folderToCreate);
            // The success message's link calls navigateToDestination(ActionEvent), which reads a
            // "folderGuid" attribute to find the folder again.
            String linkEL = "#{wccMainBean.navigateToDestination}";
            handleCreateSuccessMessage(folderToCreate.getFFolderName(), linkEL, folderToCreate);

            RichPopup popup =
                (RichPopup) JsfUtils.findComponentViaParent(component, "enterpriseLibrary");
            popup.cancel();

            // The popup is closed first, then the query is rerun and the page refreshed with
            // postOperation true. On a packaged search page that means only the JavaScript notice
            // is sent.
            setRerunQuery();
            updateMainPage(component);
            
        }
        catch (Exception exp)
        {

            // Only user errors produce a message, attached to the component "it7" found near the
            // button so it shows in the wizard. Other exceptions are passed to WccExceptionHandler.
            WccException userError = WccExceptionHandler.getUserError(exp);
            if (userError != null)
            {
                UIComponent invisible = JsfUtils.findComponentViaParent(component, "it7");
                String clientId = invisible.getClientId();
                
                handleCreateFailureMessage(clientId, folderToCreate.getFFolderName(), userError.getErrorMessage());
                
            }
            else
            {
                WccExceptionHandler.handleException(exp);
            }

        }
    }


    /**
     * The profile set on CheckInUploadBean comes from this bean's current choice.
     */
    public void chooseDestProfileActionListener(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        
        // If unfiled documents are prohibited, a missing destination stops here with an error on
        // the "chdestErr" component, before any upload state is changed. A missing component gives
        // a null client id.
        if(ElFunctions.isUnfiledDocumentProhibited() && getChooseDestinationLovBean().getSelectedFolder() == null)
        {
            UIComponent invisible = JsfUtils.findComponentViaParent(component, "chdestErr");
            String clientId = (invisible == null) ? null : invisible.getClientId();
            JsfUtils.addFacesErrorMessageForComponent(clientId, MainBundle.class, "NO_DESTINATION_SELECTED_ERROR");
            return;
        }
        
        // The profile is handed over before the null check below, so a null profile is set on the
        // upload bean even though the popup stays open with an error.
        CheckInUploadBean uploadBean = CheckInUploadBean.getCurrentInstance();
        uploadBean.setDocProfile(getProfile());

        if (getChooseDestinationLovBean().getSelectedFolder() != null)
        {
            // The revision is changed through a writable copy, which is then set back on the
            // upload bean with the chosen folder as its parent.
            Revision rev = (Revision) uploadBean.getRevision().createWritableCopy();
            rev.setFParentGUID(getChooseDestinationLovBean().getSelectedFolder().getFFolderGUID());
            uploadBean.setRevision(rev);
        }
        
        RichSelectOneChoice profilePicker =
            (RichSelectOneChoice) JsfUtils.findComponentViaParent(actionEvent
                .getComponent(), "profilePicker");
        if (getProfile() == null)
        {
            JsfUtils.addFacesErrorMessageForComponent(profilePicker.getClientId(),
                                                      MainBundle.class,
                                                      "NO_PROFILE_CHOOSE_PROFILE_ERROR");
        }
        else
        {
            // The popup to hide is named by the button's "popupId" attribute, so one listener
            // serves any dialog that sets it. The upload popup opens only after this dialog is
            // hidden.
            String poupId = (String) component.getAttributes().get("popupId");
            RichPopup popup =
                    (RichPopup) JsfUtils.findComponentViaParent(component, poupId);
                    popup.hide();
        	
            uploadBean.showUploadPopup(actionEvent);
        }

    }


    /**
     * Runs from a client event when the destination changes. The upload destination is set to the
     * selected folder, or null when none is selected.
     */
    public void chooseDestinationEvent(ClientEvent clientEvent)
    {
        Profiler.captureEventHandler();
        CheckInUploadBean uploadBean = CheckInUploadBean.getCurrentInstance();
        uploadBean.setDestinationFolder(getChooseDestinationLovBean().getSelectedFolder() != null ? getChooseDestinationLovBean()
            .getSelectedFolder()
            : null);

        UIComponent component = clientEvent.getComponent();
        RichSelectOneChoice profilePicker =
            (RichSelectOneChoice) JsfUtils.findComponentViaParent(component, "profilePicker");
        // send partial request back. update profilePicker list
        List<SelectItem> profiles = getUploadProfiles();
        profilePicker.resetValue();
        setProfile((Profile) profiles.get(0).getValue());
        AdfFacesContext.getCurrentInstance().addPartialTarget(profilePicker);

    }


    public void closeChooseDestProfilePopup(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            // Resets the folder picker's state before the popup closes, so the next use starts
            // with no selection.
            getChooseDestinationLovBean().resetLov(actionEvent.getComponent());
            JsfUtils.closePopup(actionEvent);
        }
        catch (Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }


    /**
     * The summary comes from MainBundle with the folder name as its argument and the detail is the
     * server's error text. It expects JsfUtils to return the FacesMessage it added, and uses it at
     * once.
     */
    public void handleCreateFailureMessage(String clientId, String fName, String errorMessage)
    {
        FacesMessage message =
            JsfUtils.addFacesErrorMessageForComponent(clientId, MainBundle.class,
                                                      "CREATE_LIBRARY_ERROR_MESSAGE", fName);
        message.setDetail(errorMessage);
    }


    /**
     * linkText is the created folder's name and linkEL the action to open it. Both go to
     * MessageUtils together with the folder so the message can link to it.
     */
    public void handleCreateSuccessMessage(String linkText, String linkEL, Folder folderToCreate)
    {
        MessageUtils.addWccSuccessMessage(linkText, linkEL, folderToCreate, MainBundle.class, "CREATE_LIBRARY_SUCCESS_MESSAGE");
    }


    /**
     * Both preference beans are loaded again each time the popup opens, so unsaved edits from an
     * earlier opening are discarded. The dialog always starts on the general tab and its help
     * context.
     */
    public void fetchPreferencesPopup(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        
        UserBean userBean = UserBean.getCurrentInstance();
        userBean.initialize();
        
        AccPreferencesBean apBean = AccPreferencesBean.getCurrentInstance();
        apBean.reinitialize();

        m_PreferencesTabId = TAB_ID_GENERAL;
        setPreferencesHelpContext(HELPCONTEXT_PREFERENCES_GENERAL);
    }


    /**
     * Each opening builds a new FolderPickerBean, which must exist before getUploadProfiles is
     * called. The first profile becomes the default, so an empty profile list throws here, and the
     * upload destination starts cleared.
     */
    public void chooseDestProfilePopupFetchListener(PopupFetchEvent popupFetchEvent)
    {
        Profiler.captureEventHandler();
        
        FolderPickerBean folderPicker = new FolderPickerBean();
        folderPicker.initFolderPicker(popupFetchEvent);
        setChooseDestinationLovBean(folderPicker);
        // get the profile list

        List<SelectItem> profiles = getUploadProfiles();
        setProfile((Profile) profiles.get(0).getValue());
        
        CheckInUploadBean uploadBean = CheckInUploadBean.getCurrentInstance();
        uploadBean.setDestinationFolder(null);
    }


    /**
     * On cancel the picker's submitted value is dropped and the picker drawn again, so a reopened
     * dialog does not show the stale choice.
     */
    public void chooseDestProfilePopupCancelListener(PopupCanceledEvent popupCancelEvent)
    {
        Profiler.captureEventHandler();
        UIComponent component = popupCancelEvent.getComponent();
        RichSelectOneChoice profilePicker =
            (RichSelectOneChoice) JsfUtils.findComponentViaParent(component, "profilePicker");
        profilePicker.resetValue();
        AdfFacesContext.getCurrentInstance().addPartialTarget(profilePicker);
    }


    /**
     * Both beans are saved and each reports whether anything changed. Saving the user bean first
     * keeps isSystemDefaults current for the message choice below.
     */
    public void savePreferences(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        try
        {
            UserBean userBean = UserBean.getCurrentInstance();
            boolean userChanged = userBean.save();
            
            AccPreferencesBean apBean = AccPreferencesBean.getCurrentInstance();
            boolean accChanged = apBean.saveForDialog();
            
            // With no change the popup just closes and is redrawn, with no message and no
            // navigation.
            if (userChanged == false && accChanged == false)
            {
                JsfUtils.closePopup(actionEvent);
                // Rerender the popup
                JsfUtils.refreshPopup(actionEvent);
            }
            else
            {
                // Example: a user change with system defaults applied picks
                // SUCCESS_MESSAGE_FOR_SYSTEM_DEFAULTS; any other change picks SUCCESS_MESSAGE. The
                // message is kept in the session because navigating to the wccmain view below
                // leaves the current request.
                String messageKey = 
                    (userChanged && userBean.isSystemDefaults()) ? "SUCCESS_MESSAGE_FOR_SYSTEM_DEFAULTS" : "SUCCESS_MESSAGE";

                MessageUtils.saveWccOutcomeMessageInSession(WccOutcomeMessage.MessageType.SUCCESS, PreferencesBundle.class, messageKey);

                JsfUtils.closePopup(actionEvent);
                JsfUtils.navigateToView("wccmain");
            }
        }
        catch (Exception exp)
        {
            WccExceptionHandler.handleException(exp);
        }
    }
    

    public void cancelPreferences(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        
        JsfUtils.closePopup(actionEvent);
    }
    

    /**
     * Only expansion matters; collapsing a tab leaves the tab id and help context as they were.
     */
    public void preferencesDisclosureListener(DisclosureEvent disclosureEvent)
    {
        if (disclosureEvent.isExpanded())
        {
            UIComponent component = disclosureEvent.getComponent();
            // The disclosed component's id is stored even when it matches none of the three tab
            // ids. In that case the help context stays the same and the popup is not refreshed.
            m_PreferencesTabId = component.getId();
            
            boolean refresh = false;
            if (TAB_ID_GENERAL.equals(m_PreferencesTabId))
            {
                setPreferencesHelpContext(HELPCONTEXT_PREFERENCES_GENERAL);
                refresh = true;
            }
            else if (TAB_ID_PERSONALIZATION.equals(m_PreferencesTabId))
            {
                setPreferencesHelpContext(HELPCONTEXT_PREFERENCES_PERSONALIZATION);
                refresh = true;
            }
            else if (TAB_ID_ACCESSIBILITY.equals(m_PreferencesTabId))
            {
                setPreferencesHelpContext(HELPCONTEXT_PREFERENCES_ACCESSIBILITY);
                refresh = true;
            }

            if (refresh)
            {
                String compId = "prefPopup";
                UIComponent popup = JsfUtils.findComponentViaParent(component, compId);
                AdfFacesContext.getCurrentInstance().addPartialTarget(popup);
            }
        }
    }
    

    /**
     * JSF validator for a server name. The whole value must be one or more letters, digits,
     * spaces, hyphens, underscores or commas. Example: "Srv_1, East" passes, while "srv.1" fails
     * on the dot and an empty string fails because of the +. A failure throws ValidatorException
     * with a summary and a detail from MainBundle.
     */
    public void validateDisServerName(FacesContext context, UIComponent component, Object value)
            throws ValidatorException
    {
        String serverName = (String) value;
        String pattern = "[-_,A-Za-z0-9 ]+";
        Pattern serverNamePattern = Pattern.compile(pattern);
        Matcher nameMatcher = serverNamePattern.matcher(serverName);
        FacesMessage message = null;
        if(!nameMatcher.matches())
        {
            message = new FacesMessage(LocalizationUtils.formatMessage(MainBundle.class, "DIS_SERVER_NAME_ERROR_MESSAGE"),
                                  LocalizationUtils.formatMessage(MainBundle.class, "INVALID_DIS_SERVER_NAME"));
            throw new ValidatorException(message);
        }
        
    }

    // ---------------------------------------------------------------------
    // Public Functions.
    // ---------------------------------------------------------------------
    

    public void updateMainPage(UIComponent component)
    {
        // Entry point after an operation: postOperation is true and the query is taken as not yet
        // run.
        updateMainPage(component, false, true);
    }


    /**
     * Updates the search bar and help context for the current page type, re-runs the query if requested and
     * refreshes the page beans.
     * 
     * @param component component used to refresh the main page, may be null
     * @param queryExecuted whether the query has already been executed
     * @param postOperation whether this is called after an operation
     */
    public void updateMainPage(UIComponent component, boolean queryExecuted, boolean postOperation)
    {
        // The search bar is shared with SearchBean; every branch below writes its query type or
        // folder before the query runs.
        SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();

        if (m_PageTypeChanged)
        {
            // The flag is cleared before the switch, so the query type and help context are reset
            // only once per page change.
            m_PageTypeChanged = false;

            switch (m_PageType)
            {
                // The documents page sets no help context here; the folder-based choice below sets
                // it on every call.
                case DOCUMENT_LIST_PAGE:
                    searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
                    break;

                case LIBRARY_LIST_PAGE:
                    searchBarBean.setQueryType(SearchBarBean.QueryType.LIBRARY_QUERY);
                    setPageHelpContext(HELPCONTEXT_LIBRARIES_PAGE);
                    break;

                case FAVORITE_LIST_PAGE:
                    searchBarBean.setQueryType(SearchBarBean.QueryType.FAVORITE_QUERY);
                    setPageHelpContext(HELPCONTEXT_FAVORITES_PAGE);
                    break;

                case FOLDER_LIST_PAGE:
                    searchBarBean.setQueryType(SearchBarBean.QueryType.FOLDER_QUERY);
                    setPageHelpContext(HELPCONTEXT_FOLDERS_PAGE);
                    break;

                case ASSET_LIST_PAGE:
                    searchBarBean.setQueryType(SearchBarBean.QueryType.ASSET_QUERY);
                    setPageHelpContext(HELPCONTEXT_DOCUMENTS_PAGE_RENDITION_CLIPBOARD);
                    break;

                // Trash is a documents page on the user's trash folder, so it uses DOCUMENT_QUERY
                // as well; the folder is set further below.
                case TRASH_LIST_PAGE:
            	    searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
            		setPageHelpContext(HELPCONTEXT_DOCUMENTS_PAGE_TRASH_MODE);
            		break;

                case PACKAGED_SEARCH_PAGE:
                    searchBarBean.setQueryType(SearchBarBean.QueryType.PACKAGED_SEARCH_QUERY);
                    break;
            }

            // Overwrites any pending rerun. Example: setupMainPage already ran a folder query, so
            // it passes true, m_RerunQuery becomes false and the query is not run twice; a caller
            // passing false forces a run.
            m_RerunQuery = !queryExecuted;
        }
		else if (m_PageType == PageType.PACKAGED_SEARCH_PAGE && postOperation)
		{
			// After an operation on an unchanged packaged search page, the packaged search frame
			// is notified through JavaScript, keyed by its client id, and the method returns
			// early. This skips the rerun, the page bean update and the refresh.
			DocumentsBean db = DocumentsBean.getCurrentInstance();	
			
			String jsInstanceKey = db.getPsFrame().getClientId();
			JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + jsInstanceKey + "'," +
					                                                                 " 'ps.sendMessagePostOperation'" +
					                                                                ");" );	
			return;
		}
        
        if (m_PageType == PageType.DOCUMENT_LIST_PAGE)
        {
            // equals is called on the system-library GUIDs, so a null folder or a null GUID simply
            // matches none of them and falls through to the search or browse choice.
            String folderGuid = (searchBarBean.getFolder() == null) ? null : searchBarBean.getFolder().getFFolderGUID();
            if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGuid))
            {
                setPageHelpContext(HELPCONTEXT_DOCUMENTS_PAGE_BROWSE_CONTENT_IN_WORKFLOW_LIBRARY);
            }
            else if (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGuid) ||
                    FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGuid) ||
                    FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGuid))
            {
                setPageHelpContext(HELPCONTEXT_DOCUMENTS_PAGE_BROWSE_OTHER_SYSTEM_LIBRARY);
            }
            else
            {
                setPageHelpContext((searchBarBean.getStyle() == SearchBarBean.Style.SEARCH) ? HELPCONTEXT_DOCUMENTS_PAGE_SEARCH_MODE
                    : HELPCONTEXT_DOCUMENTS_PAGE_BROWSE_MODE);
            }
        }
        else if (m_PageType == PageType.TRASH_LIST_PAGE)
        {
        	// On every update the trash page looks up the user's trash folder again and points
        	// both the search bar and the documents bean at it, so the query below always runs
        	// against the trash.
        	FolderManager fm = FolderManager.getInstance();
            String fFolderGUID = fm.getUserTrashFolderGuid(null);
            Folder folder = fm.findByGuid(null, fFolderGUID);
            searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
            searchBarBean.setFolder(folder);
            DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
            documentsBean.setDocumentLibrary(folder);
        }

        // If query re-run requested, then do it now
        if (m_RerunQuery)
        {
            // The flag is cleared before executing, so a failing query is not retried on the next
            // update; its exception is only passed to WccExceptionHandler.
            m_RerunQuery = false;
            try
            {
                searchBarBean.executeQuery();
            }
            catch (Exception exp)
            {
                WccExceptionHandler.handleException(exp);
            }
        }

        // Runs even when the query failed, so the page bean can still update its view.
        updatePageBean(m_PageType);

        // A null component, as from setupMainPage, skips the partial refresh; callers then refresh
        // on their own or rely on the first render.
        if (component != null)
        {
            refreshMainPage(component);
        }
    }


    public void refreshMainPage(UIComponent component)
    {
        // Adds partial targets for the main view, user toolbar, user menu bar and the search bar
        // "sb" found under the main view. All these bindings must already be registered in
        // MainBackingBean for this bean.
        AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();

        UIComponent pglMV = getPglMainView();
        adfFacesContext.addPartialTarget(pglMV);
        
        UIComponent userToolbar = getUserToolbar();
	    adfFacesContext.addPartialTarget(userToolbar);
    
        UIComponent userMenuBar = getUserMenuBar();
		adfFacesContext.addPartialTarget(userMenuBar);

        UIComponent searchBarView = JsfUtils.findComponentViaParent(pglMV, "sb");
        adfFacesContext.addPartialTarget(searchBarView);
        
        RequestContext afrContext = RequestContext.getCurrentInstance();
        // The skip link is drawn again only for screen-reader mode outside a bounded task flow;
        // inside one the task-flow global links are drawn again instead.
        if (afrContext.getAccessibilityMode() == RequestContext.Accessibility.SCREEN_READER 
        		&& !TaskFlowBean.isBoundedTaskFlow())
        {
        	UIComponent skipLink = JsfUtils.findComponentViaParent(pglMV, "skipLinkMainContent");
        	adfFacesContext.addPartialTarget(skipLink);
        }
        
        if (TaskFlowBean.isBoundedTaskFlow())
        {
        	UIComponent globalSelectLink = JsfUtils.findComponentViaParent(pglMV, "glb:tfGlobalLinks");
        	adfFacesContext.addPartialTarget(globalSelectLink);
        }

        RequestContext requestCtx = RequestContext.getCurrentInstance();
        Agent agent = requestCtx.getAgent();
        String agentName = agent.getAgentName();

        // For IE, complete the pin link action via JavaScript
        if ("ie".equalsIgnoreCase(agentName))
        {
            String pinClientId = component.getParent().getClientId();
            JsfUtils.invokeJavaScript("oracle.wcc.adf.pinning.pinLinkActionReturn('" + pinClientId + "');");
        }
    }


    /**
     * The link carries the folder GUID in its "folderGuid" attribute. The folder is looked up with
     * a null instance name and then passed to the general method.
     */
    public void navigateToDestination(ActionEvent actionEvent)
    {
        UIComponent component = actionEvent.getComponent();
        String folderGUID = (String) component.getAttributes().get("folderGuid");
        Folder folder = FolderManager.getInstance().findByGuid(null, folderGUID);
        navigateToDestination(folder, component);
    }
    
    
    /**
     * The payload must be a Folder. A folder with no path, or a saved search outside the system
     * libraries that is not a shortcut, is fetched again by instance name and GUID so it has the
     * data the UI needs.
     */
    public void navigateToDestination(Serializable payload, UIComponent component)
    {
        SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();

        Folder folder = (Folder) payload;
        if (folder.getPath() == null 
                || (folder.isShortcut() == false && folder.isQueryFolder() && folder.isInSystemLibrary() == false))
        {
            // re-find the same folder in order to get enough info to display in the UI. e.g path, code
            String wccInstanceName = folder.getWccInstanceName();
            String fFolderGUID = folder.getFFolderGUID();
            folder = FolderManager.getInstance().findByGuid(wccInstanceName, fFolderGUID);
        }

        // The query type is set before setFolder, the same order setupMainPage requires.
        searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
        searchBarBean.setFolder(folder);
        
        DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
        documentsBean.setDocumentLibrary(folder);
        
        // Saved searches show a guidance message suited to signed-in or anonymous users, enter
        // query mode on the search bar and reset sorting.
        if (folder.isShortcut() == false && folder.isQueryFolder() && folder.isInSystemLibrary() == false)
        {
            String messageKey = (ADFContext.getCurrent().getSecurityContext().isAuthenticated()) ? 
                "GUIDANCE_MESSAGE_SAVED_SEARCH" : "GUIDANCE_MESSAGE_SAVED_SEARCH_FOR_ANONYMOUS_USER";
            MessageUtils.addWccGuidanceMessage(messageKey, new Object[] {folder.getFFolderName()});
            searchBarBean.enterQueryFolder(folder);
            documentsBean.setupSortingCriteria();
        }

        // Always lands on the documents page with a pending rerun. updateMainPage then runs the
        // query and picks the help context from the folder.
        setPageType(PageType.DOCUMENT_LIST_PAGE);
        setRerunQuery();

        updateMainPage(component);
    }    
    
    
    public void navigateToContentInWorkflowLibraryActionListener(ActionEvent actionEvent)
    {
        try
        {
            Profiler.captureEventHandler();
            
            UIComponent component = actionEvent.getComponent();
            SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();

            // Opens the system library of content in workflow. updateMainPage matches its GUID and
            // picks the workflow-library help context.
            String wfGUID = FolderManager.getContentInWorkflowSystemLibraryGuid();
            Folder wfLib = FolderManager.getInstance().findByGuid(null, wfGUID);

            searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
            searchBarBean.setFolder(wfLib);

            DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
            documentsBean.setDocumentLibrary(wfLib);

            setPageType(PageType.DOCUMENT_LIST_PAGE);
            setRerunQuery();

            updateMainPage(component);
        }
        catch (Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    
        
    /**
     * The preferences popup "prefPopup" opens aligned after the end of the user menu bar "mbUser";
     * both are found relative to the given component. The payload is not used.
     */
    public void showPreferencesDialog(Serializable payload, UIComponent component)
    {
        RichPopup popup =
            (RichPopup) JsfUtils.findComponentViaParent(component, "prefPopup");
        UIComponent menuBar =
            JsfUtils.findComponentViaParent(component, "mbUser");
        RichPopup.PopupHints hints =
            new RichPopup.PopupHints()
                .add(RichPopup.PopupHints.HintTypes.HINT_ALIGN_ID, menuBar)
                .add(RichPopup.PopupHints.HintTypes.HINT_ALIGN,
                     RichPopup.PopupHints.AlignTypes.ALIGN_AFTER_END);

        popup.show(hints);
    }    
    
    
    public void clipboardActionListener(ActionEvent actionEvent)
    {
        try 
        {
            Profiler.captureEventHandler();
            
            // A null payload is passed, since navigateToClipboard does not read it.
            navigateToClipboard(null, actionEvent.getComponent());
        }
        catch (Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }    
    
        
    public void navigateToClipboard(Serializable payload, UIComponent component)
    {
        ControllerContext controllerCtx = ControllerContext.getInstance();
        
        // Inside a bounded task flow, what happens depends on the current view activity. From
        // docInfo, the page is stored in request scope and the view port moves to main;
        // setupMainPage reads that page and generatePageType maps "rendition-clipboard" to
        // ASSET_LIST_PAGE. From main the asset page is shown directly. Any other view does
        // nothing.
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            String viewId = controllerCtx.getCurrentViewPort().getViewId(); // get the view activity's ID
            s_Logger.log(Level.FINEST, "view ID = ", viewId);

            if (viewId.equals("/wccmain/docInfo"))
            {
                TaskFlowBean.setRequestScopePage("rendition-clipboard");
                controllerCtx.getCurrentViewPort().setViewId("main");
            }
            else if (viewId.equals("/wccmain/main"))
            {
                SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
                searchBarBean.setQueryType(SearchBarBean.QueryType.ASSET_QUERY);

                setPageType(PageType.ASSET_LIST_PAGE);
                setRerunQuery();

                updateMainPage(component);
            }
        }
        else
        {
            // Outside a task flow, the /wccdoc view redirects to the wccmain view with a page
            // parameter; any other view switches to the asset page in place.
            String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
            s_Logger.log(Level.FINEST, "view ID = ", viewId);

            if (viewId.equals("/wccdoc"))
            {
                FacesContext fctx = FacesContext.getCurrentInstance();
                ExternalContext ectx = fctx.getExternalContext();
                
                String url = controllerCtx.getGlobalViewActivityURL("wccmain");
                
                // strip the query parameters, if any
                int index = url.indexOf("?");
                if (index >= 0)
                {
                    url = url.substring(0, index);
                }

                // add page=rendition-clipboard as query parameter
                url = url + ((url.indexOf("?") > 0) ? "&" : "?");
                url = url + "page=rendition-clipboard";

                s_Logger.log(Level.FINEST, "redirect url = ", url);

                try
                {
                    ectx.redirect(url);
                }
                catch (IOException ioe)
                {
                    // An IOException from the redirect is wrapped in a WccException with code
                    // "10000" and thrown to the caller.
                    throw WccException.getException("10000", ioe);
                }
            }
            else
            {
                SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
                searchBarBean.setQueryType(SearchBarBean.QueryType.ASSET_QUERY);

                setPageType(PageType.ASSET_LIST_PAGE);
                setRerunQuery();

                updateMainPage(component);
            }
        }
    }
    
        
    /*
     * style sheet binding, and their setter and getter
     */

    public void setWccListViewRowCss(RichPanelGroupLayout wccListViewRowCss)
    {
        // Component bindings are kept in MainBackingBean maps keyed by this bean instance, not in
        // fields, so this bean holds no component reference. The setter needs a current
        // MainBackingBean.
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getWccListViewRowCsses().put(this, wccListViewRowCss);
    }


    public RichPanelGroupLayout getWccListViewRowCss()
    {
        // Unlike the setter, returns null when there is no current MainBackingBean, logging at
        // FINER either way.
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        if (mbb != null)
        {
            s_Logger.log(Level.FINER, "MainBean: the MainbackingBean is not nulll");
           return (RichPanelGroupLayout) mbb.getWccListViewRowCsses().get(this);
        }
        else
        {
            s_Logger.log(Level.FINER, "MainBean: the MainbackingBean has found to be Null");
            return null;
        }
    }    


    public void setWccThumbnailViewBorderCss(RichPanelGroupLayout wccThumbnailViewBorderCss)
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getWccThumbnailViewBorderCsses().put(this, wccThumbnailViewBorderCss);
    }
    

    public RichPanelGroupLayout getWccThumbnailViewBorderCss()
    {
        // Same null handling as getWccListViewRowCss, for the thumbnail border binding.
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        if (mbb != null)
        {
            s_Logger.log(Level.FINER, "MainBean: the MainbackingBean is not nulll");
            return (RichPanelGroupLayout) mbb.getWccThumbnailViewBorderCsses().get(this);
        }
        else
        {
            s_Logger.log(Level.FINER, "MainBean: the MainbackingBean has found to be Null");
            return null;
        }
    }
    

    // ---------------------------------------------------------------------
    // Setters and Getters for components
    // ---------------------------------------------------------------------

    public void setBrandingBar(RichPanelGroupLayout brandingBar)
    {
        // Branding and tab bar bindings are stored under this bean as key. Their getters read
        // MainBackingBean without a null check.
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getBrandingBars().put(this, brandingBar);        
    }


    public RichPanelGroupLayout getBrandingBar()
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        return (RichPanelGroupLayout) mbb.getBrandingBars().get(this);
    }


    public void setTabBar(RichPanelGroupLayout tabBar)
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getTabBars().put(this, tabBar);          
    }


    public RichPanelGroupLayout getTabBar()
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        return (RichPanelGroupLayout) mbb.getTabBars().get(this);
    }
    

    public RichToolbar getPinningBar()
    {
        // Returns null when no pinning bar was bound for this bean instance.
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        return (RichToolbar) mbb.getPinningBars().get(this);
    }    
    
    
    public void setPinningBar(RichToolbar pinningBar)
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getPinningBars().put(this, pinningBar);        
    }

    
    public RichPanelGroupLayout getAccPinningBar()
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        return (RichPanelGroupLayout) mbb.getAccPinningBars().get(this);
    }    
    
    
    public void setAccPinningBar(RichPanelGroupLayout accPinningBar)
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getAccPinningBars().put(this, accPinningBar);        
    }
    
    
    /**
     * refreshMainPage adds this toolbar as a partial target, so it must be bound before any page
     * refresh.
     */
    public RichPanelGroupLayout getUserToolbar()
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        return (RichPanelGroupLayout) mbb.getUserToolbars().get(this);
    }    
    
    
    public void setUserToolbar(RichPanelGroupLayout userToolbar)
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getUserToolbars().put(this, userToolbar);        
    }
    
    
    public RichMenuBar getUserMenuBar()
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        return (RichMenuBar) mbb.getUserMenuBars().get(this);
    }    
    
    
    public void setUserMenuBar(RichMenuBar userMenuBar)
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getUserMenuBars().put(this, userMenuBar);        
    }

    
    /**
     * The main view layout is the root that refreshMainPage and getMyWorkflowAssignmentCount
     * search for child components.
     */
    public void setPglMainView(RichPanelGroupLayout pglMV)
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        mbb.getPglMainViews().put(this, pglMV);        
    }


    public RichPanelGroupLayout getPglMainView()
    {
        MainBackingBean mbb = MainBackingBean.getCurrentInstance();
        return (RichPanelGroupLayout) mbb.getPglMainViews().get(this);
    }

    
	/**
	 * Acts only when a ReturnValueBean exists and the override mode is ContextPicker. It then
	 * captures the current navigation state as a pin string and stores it on that bean for the
	 * caller.
	 */
	public void actionButtonListener(ActionEvent actionEvent)
    {
        s_Logger.log(Level.FINE, "ENTER");

        ReturnValueBean rvBean = TaskFlowBean.getReturnValueBean();
        String overrideMode = TaskFlowBean.getOverrideMode();
        
        if (rvBean != null && TaskFlowBean.OverrideMode.ContextPicker.toString().equals(overrideMode))
        {
            // Capture nav state as a pin string
            String pin = UserPinHelper.getInstance().captureStates();
            rvBean.setWccPin(pin);
            s_Logger.log(Level.FINER, "Pin generated and saved on ReturnValueBean");
        }
    }
    
    
    // ---------------------------------------------------------------------
    // Private functions
    // ---------------------------------------------------------------------

    private void setupMainPage()
    {
        // Normal setup keeps the navigation pin; only homeLinkActionListener skips it.
        setupMainPage(false);
    }


    private void setupMainPage(boolean skipNavigationPin)
    {
        // All resolved markers are cleared first, so after setup only the source actually used is
        // recorded. The URL setters compare against these.
        m_ResolvedPin = null;
        m_ResolvedFFolderGUID = null;
        m_ResolvedPath = null;
        m_ResolvedPage = null;
        PageType type = PageType.DOCUMENT_LIST_PAGE; // initial default type
        boolean queryExecuted = false;

        SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
        Folder startFolder = null;
        // A page stored in request scope inside a bounded task flow wins over everything else,
        // such as the page set by navigateToClipboard or navigateToTrash before switching the
        // view.
        String wccnavPage = (TaskFlowBean.isBoundedTaskFlow()) ? TaskFlowBean.getRequestScopePage() : null;

        if (wccnavPage != null)
        {
            type = generatePageType(wccnavPage);
            m_ResolvedPage = wccnavPage;
        }
        else
        {
            // first try a "pin" in the request
            String pin = UrlUtils.getPinFromRequest(skipNavigationPin);
            if (pin != null && pin.length() > 0)
            {
                try
                {
                    // NOTE: The following call will update the MainBean fields above
                    UserPinHelper.getInstance().restoreStates(null, pin, this);

                    // set up tree for it
                    type = getPageType();
                    startFolder = searchBarBean.getFolder();
                    // A saved search cannot be the root of the folder tree, so no start folder is
                    // kept for it.
                    if (null != startFolder && startFolder.isQueryFolder())
                    {
                        // ignore saved search as start folder of tree
                        startFolder = null;
                    }
                    m_ResolvedPin = pin; // track which pin got resolved
                }
                catch (Exception exp)
                {
                    // A failed restore shows only user errors, as an invalid-pin message. If the
                    // restore threw before the type was read back, the type stays
                    // DOCUMENT_LIST_PAGE and m_ResolvedPin stays null.
                    WccException userError = WccExceptionHandler.getUserError(exp);
                    if (userError != null)
                    {
                        // expose user error only
                        String userErrorMsg = userError.getErrorMessage();
                        MessageUtils.addWccErrorMessage(PinningBundle.class, "INVALID_PIN_MESSAGE", new Object[] {userErrorMsg});
                    }
                }
            }
            else
            {
                // process by order of priority
                // 1. command folder
                Folder folder = UrlUtils.getFolderFromRequest(false);
                // A folder from the request comes next. Its query runs here, so queryExecuted
                // makes updateMainPage skip a second run.
                if (folder != null)
                {
                    searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);

                    // IMPORTANT: Need to do this after setting the query type above because calling setFolder will affect
                    // the search string, and the query type will determine the proper handling.
                    searchBarBean.setFolder(folder);

                    // Saved searches outside the system libraries that are not shortcuts enter
                    // query mode with a guidance message. Any other folder becomes the tree's
                    // start folder.
                    if (folder.isShortcut() == false && folder.isQueryFolder() && folder.isInSystemLibrary() == false)
                    {
                        String messageKey = (ADFContext.getCurrent().getSecurityContext().isAuthenticated()) ? 
                            "GUIDANCE_MESSAGE_SAVED_SEARCH" : "GUIDANCE_MESSAGE_SAVED_SEARCH_FOR_ANONYMOUS_USER";
                        MessageUtils.addWccGuidanceMessage(messageKey,
                                                          new Object[] {folder.getFFolderName()});

                        searchBarBean.enterQueryFolder(folder);
                    }
                    else
                    {
                        startFolder = folder; // set up tree for it
                    }
                    searchBarBean.executeQuery();
                    queryExecuted = true;
                    
                    DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
                    documentsBean.setDocumentLibrary(folder);
                    
                    // Both the GUID and the path are recorded, so either URL setter can see that
                    // this folder is already shown.
                    m_ResolvedFFolderGUID = folder.getFFolderGUID(); // track which folder got resolved
                    m_ResolvedPath = folder.getPath(); // track which folder path got resolved
                }
                else
                {
                    // 2. page
                    String page = UrlUtils.getPageFromRequest();

                    // A page parameter comes after a folder. Unknown names fall back to the
                    // documents page through generatePageType.
                    if (page != null)
                    {
                        type = generatePageType(page);
                        m_ResolvedPage = page;
                    }
                    else
                    {
                        // finally the default choice from personalization
                        PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
                        // With no page either, the user's home-page preference picks libraries or
                        // favorites. Any other choice keeps the documents page default.
                        PersonalizationBean.HomePageChoice hpChoice = pb.getHomePage();
                        if (PersonalizationBean.HomePageChoice.LIBRARIES == hpChoice)
                        {
                            type = PageType.LIBRARY_LIST_PAGE;
                        }
                        else if (PersonalizationBean.HomePageChoice.FAVORITES == hpChoice)
                        {
                            type = PageType.FAVORITE_LIST_PAGE;
                            MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_FAVORITES_ORDER");
                        }
                    }
                }
            }
        }

        if (null != startFolder)
        {
            // save the start folder in the task flow
            if (TaskFlowBean.isBoundedTaskFlow())
            {
                // In a bounded task flow the start folder is stored unless navigation is
                // restricted in place and the new folder differs from the stored one by GUID; then
                // the stored one is kept. Skipping the navigation pin bypasses this check, so home
                // always overwrites.
                boolean overwrite = true;

                // if restrict-in-place is on and it is not skipNavigationPin
                if (skipNavigationPin == false && TaskFlowBean.isRestrictNavigationOn() && TaskFlowBean.isInplaceNavigation())
                {
                    Folder origStartFolder = TaskFlowBean.getStartFolder();
                    if (origStartFolder.getFFolderGUID().equals(startFolder.getFFolderGUID()) == false)
                    {
                        // it is from different folder, thus constraint persists. thus decline the startFolder
                        overwrite = false;
                    }
                }

                if (overwrite)
                {
                    TaskFlowBean.setStartFolder(startFolder);
                }
            }
        }

        // type is null only if a restored pin left the page type null. Then the page is not set up
        // at all.
        if (type != null)
        {
            // Proceed with main page initialization
            setPageType(type);
            // A rerun is requested only when no query ran above. Example: a request page
            // "library-list" gives no query yet, so a rerun is set and updateMainPage runs the
            // library query.
            if (queryExecuted == false)
            {
                setRerunQuery();
            }

            // Initialize what is shown in the main page
            updateMainPage(null, queryExecuted, false);
        }
    }


    /**
     * Maps a page name to a page type, with the documents page as the default for unknown names.
     * page must not be null. "favorite-list" also adds the favorites guidance message as a side
     * effect. "trash-list" gives the trash page only when trash is enabled, otherwise the
     * documents page.
     */
    private PageType generatePageType(String page)
    {
        PageType type = PageType.DOCUMENT_LIST_PAGE; // initial default type

        if (page.equals("document-list"))
        {
            type = PageType.DOCUMENT_LIST_PAGE;
        }
        else if (page.equals("library-list"))
        {
            type = PageType.LIBRARY_LIST_PAGE;
        }
        else if (page.equals("favorite-list"))
        {
            type = PageType.FAVORITE_LIST_PAGE;
            MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_FAVORITES_ORDER");
        }
        else if (page.equals("folder-list"))
        {
            type = PageType.FOLDER_LIST_PAGE;
        }
        else if (page.equals("rendition-clipboard"))
        {
            type = PageType.ASSET_LIST_PAGE;
        }
        else if (page.equals("trash-list")) 
		{
            if (ElFunctions.isTrashEnabled())
            {
            	type = PageType.TRASH_LIST_PAGE;
			}
			else
			{
				// revert to default page
        		type = PageType.DOCUMENT_LIST_PAGE;
			}
        }

        return type;
    }


    // Replace the sub view id (DOCSV, LIBSV, FAVSV, FLDSV or ASTSV) in the client id with the given one
    private String updatedClientId(String clientId, String subViewId)
    {
        // Only the first sub view id is replaced, and a client id containing none of the five is
        // returned unchanged. Example: "a:FAVSV:b" with "FLDSV" becomes "a:FLDSV:b".
        String regex = "(DOC|LIB|FAV|FLD|AST)SV";
        Pattern pattern = Pattern.compile(regex);
        clientId = pattern.matcher(clientId).replaceFirst(subViewId);
        return clientId;
    }

    
    // Get the page bean for the given page type and let it update itself.
    private void updatePageBean(PageType pageType)
    {
        // Documents and trash share DocumentsBean. PACKAGED_SEARCH_PAGE matches no case, so no
        // page bean is updated for it. Failures are passed to WccExceptionHandler.
        try
        {
            switch (pageType)
            {
            case DOCUMENT_LIST_PAGE:
            case TRASH_LIST_PAGE:
                {
                    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
                    docBean.updatePageBean();
                }
                break;

            case LIBRARY_LIST_PAGE:
                {
                    LibrariesBean docLibBean = LibrariesBean.getCurrentInstance();
                    docLibBean.updatePageBean();
                }
                break;

            case FAVORITE_LIST_PAGE:
                {
                    FavoritesBean favBean = FavoritesBean.getCurrentInstance();
                    favBean.updatePageBean();
                }
                break;

            case FOLDER_LIST_PAGE:
                {
                    FoldersBean fldBean = FoldersBean.getCurrentInstance();
                    fldBean.updatePageBean();
                }
                break;

            case ASSET_LIST_PAGE:
                {
                    AssetsBean astBean = AssetsBean.getCurrentInstance();
                    astBean.updatePageBean();
                }
                break;
            }

        }
        catch (Exception exp)
        {
            WccExceptionHandler.handleException(exp);
        }
    }

    
    /**
     * The title comes entirely from the search bar bean.
     */
    public String getWindowTitle()
    {
        SearchBarBean sbb = SearchBean.getCurrentInstance().getSearchBarBean();
        return sbb.getWindowTitle();
    }


    //This presumes pageTitle is already localized.
    public static String getBrandedDynamicWindowTitle(String pageTitle)
    {
        // A null branding title makes getDynamicWindowTitle use the configured custom title or the
        // bundle default.
        return getDynamicWindowTitle(pageTitle, null);
    }

    
    /**
     * The branding title falls back first to the configured custom branding title, then to the
     * localized "WEBCENTERCONTENT" entry. With no page title the branding title alone is used;
     * otherwise the two are combined through the DYNAMIC_WINDOW_TITLE pattern. The result goes
     * through ElFunctions.truncateAt with a limit of 100.
     */
    public static String getDynamicWindowTitle(String pageTitle, String brandingTitle)
    {
        LocalizationPreferences locPrefs = WccContext.getWccSession().getLocalizationPreferences();
        ResourceBundle mainBundle = LocalizationUtils.getResourceBundle(locPrefs, MainBundle.class.getName());

        if (brandingTitle == null)
        {
            brandingTitle = WccContext.getWccConfiguration().getCustomBrandingTitle();
            if (brandingTitle == null)
            {
                brandingTitle = LocalizationUtils.formatMessage(locPrefs, mainBundle, "WEBCENTERCONTENT");
            }            
        }
        
        String title;
        if (pageTitle == null)
        {
            title = brandingTitle;
        }        
        else
        {
            title = LocalizationUtils.formatMessage(locPrefs, mainBundle, "DYNAMIC_WINDOW_TITLE", new Object[] { pageTitle, brandingTitle });
        }
        // Limit the title length
        title = ElFunctions.truncateAt(title, 100);
        
        return title;
    }
    
    
    /**
     * Asks the server for the count on every call, with a null instance name. Only when it differs
     * from the last seen value is the workflow notification flag added as a partial target, if it
     * can be found under the main view. The new count is stored even when the flag is not found,
     * so a change triggers at most one refresh.
     */
    public int getMyWorkflowAssignmentCount()
    {
        // Calculate my workflow assignment count for the notification icon
        WccInstance wccInstance = WccContext.getWccInstance(null);
        int count = WorkflowManager.getInstance().getAssignedToMeCount(wccInstance);

        // Check to see if my workflow assignment count changed its value
        if (count != m_WorkflowAssignmentsFlagCount)
        {
            // if any changes in count, make partial request
            UIComponent pglMV = getPglMainView();
            UIComponent wfFlag = pglMV == null ? null : 
                JsfUtils.findComponentViaParent(pglMV, "workflowNotificationFlag");
                
            if (wfFlag != null)
            {
                AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
                adfFacesContext.addPartialTarget(wfFlag);
            }

            m_WorkflowAssignmentsFlagCount = count;
        }

        return count;
    }


    /**
     * Names the document being uploaded, using the short message key when unfiled documents are
     * prohibited.
     */
    public String getChooseDestProfileDialogMessage()
    {
        CheckInUploadBean uploadBean = CheckInUploadBean.getCurrentInstance();
        String docName = uploadBean.getDocumentName();

        String msgKey = (ElFunctions.isUnfiledDocumentProhibited()) ? 
            "CHOOSE_DESTINATION_PROFILE_MESSAGE_SHORT" : "CHOOSE_DESTINATION_PROFILE_MESSAGE";

        return LocalizationUtils.formatMessage(MainBundle.class, msgKey, docName);
    } 
    
    
    /**
     * Same flow as navigateToClipboard with the page name "trash-list". A request-scope or URL
     * page of that name maps to the trash page only if trash is enabled; otherwise the documents
     * page is shown.
     */
    public void navigateToTrash(Serializable payload, UIComponent component)
    {
        ControllerContext controllerCtx = ControllerContext.getInstance();
        
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            String viewId = controllerCtx.getCurrentViewPort().getViewId(); // get the view activity's ID
            s_Logger.log(Level.FINEST, "view ID = ", viewId);

            if (viewId.equals("/wccmain/docInfo"))
            {
            	TaskFlowBean.setRequestScopePage("trash-list");
                controllerCtx.getCurrentViewPort().setViewId("main");
            }
            else if (viewId.equals("/wccmain/main"))
            {
                // Sets only the query type and page type here. updateMainPage then looks up the
                // user's trash folder and sets it on the search bar.
                SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
                searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
                
            	setPageType(PageType.TRASH_LIST_PAGE);
                setRerunQuery();

                updateMainPage(component);
            }
        }
        else
        {
            String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
            s_Logger.log(Level.FINEST, "view ID = ", viewId);

            if (viewId.equals("/wccdoc"))
            {
                FacesContext fctx = FacesContext.getCurrentInstance();
                ExternalContext ectx = fctx.getExternalContext();
                
                String url = controllerCtx.getGlobalViewActivityURL("wccmain");
                
                // strip the query parameters, if any
                int index = url.indexOf("?");
                if (index >= 0)
                {
                    url = url.substring(0, index);
                }

                // add page=trash-list as query parameter
                url = url + ((url.indexOf("?") > 0) ? "&" : "?");
                url = url + "page=trash-list";

                s_Logger.log(Level.FINEST, "redirect url = ", url);

                try
                {
                    ectx.redirect(url);
                }
                catch (IOException ioe)
                {
                    throw WccException.getException("10000", ioe);
                }
            }
            else
            {
                SearchBarBean searchBarBean = SearchBean.getCurrentInstance().getSearchBarBean();
                searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);

            	setPageType(PageType.TRASH_LIST_PAGE);
                setRerunQuery();

                updateMainPage(component);
            }
        }
    }	
    
    
    /**
     * Logout is delegated to UrlUtils. Any failure goes to WccExceptionHandler and is not thrown
     * to JSF.
     */
    public void logoutEndUrl(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        try
        {
            UrlUtils.logout();
        }
        catch (Exception e)
        {
            WccExceptionHandler.handleException(e);
        }
    }
    
    
}
