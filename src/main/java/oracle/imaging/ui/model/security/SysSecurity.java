/*
 * Backs the System Security page for one system area, loading that area's security definitions and
 * the caller's permissions from the security service and caching both. Pages read getInit first,
 * which triggers both loads and reports a failure through the common error message.
 * getSecurityBean wraps the cached definitions in an ItemSecurity for editing. startEdit,
 * saveChanges and cancelEdit move the page between viewing and editing: save sends the edited list
 * back to the service, and cancel fetches it again. The area also selects the localized titles and
 * help topic.
 */
package oracle.imaging.ui.model.security;

import java.util.List;

import oracle.imaging.SecurityService;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.backing.Backing_ItemSecurity;
import oracle.imaging.ui.common.CommonUtils;
import oracle.imaging.ui.model.ImagingADFBean;

/**
 * <code>SysSecurity</code> manages the System Security page of a system area,
 * such as applications, inputs, searches, connections and solutions.
 * The system area is given to the constructor and may be re-assigned
 * through {@link #setSystemArea}.
 */
public class SysSecurity extends ImagingADFBean {

    /**
     * Source security data received from the server. This is a set of security definitions for one
     * or more members of the system.
     */
    private List<SystemSecurity> security;

    /**
     * Bean that provides a helper view of the security data, treating that data
     * as item-centric.
     */
    private ItemSecurity securityBean;
    /**
     * Cleared at the start of saveChanges; getHasError reports whether it is non-null.
     */
    private String errorMessage = null;
    private boolean inSecurityEditMode = false;

    /**
     * Must be set before any title, help or init call; a null area makes the switches below throw
     * NullPointerException.
     */
    private SystemSecurity.SystemArea systemArea;
    
    /**
     * Whether the permission flags have been loaded.
     */
    protected boolean permissionsLoaded = false;

    /**
     * Derived from the cached permissions by loadPermissions, and false whenever loading fails or
     * returns null.
     */
    private boolean canModifySecurity = false;
    private boolean canCreateDefinition = false;
    private SystemSecurity.Permissions permissions;

    public SysSecurity() {
    }

    public SysSecurity(SystemSecurity.SystemArea systemArea) {
        this.systemArea = systemArea;
    }

    /**
     * Get the base page title. This is used to set the title of an error handling page.
     * @return the localized error page title
     */
    public String getErrorPageTitle() {

        String key = null;
        // An area without a case falls back to a key built as no_key_ plus the area name.
        switch (systemArea) {
            case APPLICATIONS:
                key = "ERROR_APPLICATIONS_SECURITY";
                break;
            case INPUTS:
                key = "ERROR_INPUTS_SECURITY";
                break;
            case SEARCHES:
                key = "ERROR_SEARCHES_SECURITY";
                break;
            case CONNECTIONS:
                key = "ERROR_CONNECTIONS_SECURITY";
                break;
            case SOLUTIONS:
                key = "ERROR_SOLUTIONS_SECURITY";
                break;
            default:
                key = "no_key_" + systemArea.toString();
                break;
        }
        return super.getResourceStrings().getUserCommonString(key);
    }

    /**
     * Initialize the bean.
     * @see #init()
     * @return true if the bean was successfully initialized
     */
    public boolean getInit() {
        // Exposed as a property getter so a page expression can trigger loading; later reads reuse
        // the cached data unless cancelEdit has cleared it.
        return init();
    }

    /**
     * Initialize the bean. Load all the data in this bean. Call this method first
     * before any bean data is used otherwise runtime exceptions may be thrown.
     */
    private boolean init() {
        try {
            // Security loads first; if it throws, permissions are not fetched and the error is
            // shown under the area's error page title.
            getSecurity();
            getPermissions();
        } catch (Exception e) {
            super.setCommonMessage(e.getMessage(), getErrorPageTitle(), e);
            return false;
        }
        return true;
    }

    private List<SystemSecurity> getSecurity() throws Exception {
        LogPoint lp = logger.entering(getClass(), "getSecurity");
        try {
            // Fetched from the service only while the cache is empty; cancelEdit empties it and
            // saveChanges replaces it.
            if (security == null) {
                LogPoint lpd = logger.logEnteringDependency("getSystemSecurity", SecurityService.class);
                security = super.getSecurityService().getSystemSecurity(systemArea);
                // If the service throws, this exit call is skipped, but the finally block still
                // closes the outer log point.
                logger.logExitingDependency(lpd);
            }
            return security;
        } finally {
            logger.exiting(lp);
        }
    }

    private SystemSecurity.Permissions getPermissions() throws Exception {
        LogPoint lp = logger.entering(getClass(), "getPermissions");
        try {
            // Cached like the security list; only cancelEdit clears it to force a new fetch.
            if (permissions == null) {
                LogPoint lpd = logger.logEnteringDependency("getSystemPermissions", SecurityService.class);
                permissions = super.getSecurityService().getSystemPermissions(systemArea);
                logger.logExitingDependency(lpd);
            }
            return permissions;
        } finally {
            logger.exiting(lp);
        }
    }

    public ItemSecurity getSecurityBean() throws Exception {
       // Built once over the security list current at that time; cancelEdit later rebinds it
       // through setSourceItems instead of creating a new one.
       if (securityBean == null) {
            securityBean = new ItemSecurity(SystemSecurity.class, getSecurity());
        }
        return securityBean;
    }

    public boolean getHasError() {
        return errorMessage != null;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isInSecurityEditMode() {
        return inSecurityEditMode;
    }

    public boolean getCanCreateDefinition() {
        loadPermissions();
        return canCreateDefinition;
    }

    public boolean getCanModifySecurity() {
        loadPermissions();
        return canModifySecurity;
    }

    private void loadPermissions() {
        if (!permissionsLoaded) {
            SystemSecurity.Permissions permissions = null;
            try {
                permissions = getPermissions();
            } catch (Exception e) {
                canModifySecurity = false;
                canCreateDefinition = false;
                super.reportErrorInUI(e);
                return;
            }
            if (permissions != null) {
                // The administrator permission allows security changes, and the create permission
                // allows new definitions.
                canModifySecurity = permissions.getAdministrator();
                canCreateDefinition = permissions.getCreate();
            } else {
                canModifySecurity = false;
                canCreateDefinition = false;
            }
        }
    }

    public void startEdit() {
        LogPoint lp = logger.entering(getClass(), "startEdit");
        inSecurityEditMode = true;
        logger.exiting(lp);
    }

    public String saveChanges() {
        LogPoint lp = logger.entering(getClass(), "saveChanges");
        errorMessage = null;
        try {
            // The edited items become the cached list before the service call, so if that call
            // throws, the cache already holds the unsaved edits.
            this.security = getSecurityBean().getUpdatedSecurityItems();
            LogPoint lpd = logger.logEnteringDependency("setSecurity", SecurityService.class);
            super.getSecurityService().setSystemSecurity(systemArea, security);
            logger.logExitingDependency(lpd);
            inSecurityEditMode = false;
            // Unlike cancelEdit, this keeps the cached permissions object, so the capabilities are
            // recomputed from it rather than fetched again.
            permissionsLoaded = false;
            
            // Repaint the members table if its selections were reset
            Backing_ItemSecurity itemSecurityBean = CommonUtils.getBeanFromScope("backing_ItemSecurity", CommonUtils.BACKING_BEAN_SCOPE.SCOPE_VIEW, Backing_ItemSecurity.class);
            // The table is redrawn only when resetSelections reports that selections were cleared.
            if(itemSecurityBean != null && CommonUtils.resetSelections(itemSecurityBean.getMembersTable())) { 
                CommonUtils.addAsPartialRefreshTarget(itemSecurityBean.getMembersTable());
            }
            
            return "view";
        } catch (Exception e) {
            reportErrorInUI(e);
            return "error";
        } finally {
            logger.exiting(lp);
        }
    }

    public void cancelEdit() {
        LogPoint lp = logger.entering(getClass(), "cancelEdit");
        try {
            // Discards the edits by dropping the cached list, fetching it again from the service
            // and rebinding the helper bean to the fresh list.
            this.security = null;
            getSecurityBean().setSourceItems(getSecurity());
            permissionsLoaded = false;
            // Clearing the cached permissions makes loadPermissions fetch them anew.
            permissions = null;
            loadPermissions();
            // Reached only if every step above succeeded; on failure the page stays in edit mode.
            inSecurityEditMode = false;
        } catch (Exception e) {
            super.reportErrorInUI(e);
        }
        logger.exiting(lp);
    }
    
    /**
     * Changing the area does not clear the cached security, permissions or helper bean, so they
     * keep the previous area's data until cleared.
     */
    public void setSystemArea(SystemSecurity.SystemArea systemArea) {
        this.systemArea = systemArea;
    }

    public String getFragmentTitle() {
        String key = null;
        // Unlike getErrorPageTitle, this resolves its key through getCommonString.
        switch (systemArea) {
            case APPLICATIONS:
                key = "PAGE_TITLE_APPS_SECURITY";
                break;
            case INPUTS:
                key = "PAGE_TITLE_INPUTS_SECURITY";
                break;
            case SEARCHES:
                key = "PAGE_TITLE_SEARCHES_SECURITY";
                break;
            case CONNECTIONS:
                key = "PAGE_TITLE_CONNECTIONS_SECURITY";
                break;
            case SOLUTIONS:
                key = "PAGE_TITLE_SOLUTIONS_SECURITY";
                break;
            default:
                key = "no_key_" + systemArea.toString();
                break;
        }
        return super.getResourceStrings().getCommonString(key);
    }

    public String getHelpTopicId() {
        String helpTopicId = null;
        switch (systemArea) {
            case APPLICATIONS:
                helpTopicId = "IPMHELP_SECURITY_APPS_PAGE";
                break;
            case INPUTS:
                helpTopicId = "IPMHELP_SECURITY_INPUTS_PAGE";
                break;
            case SEARCHES:
                helpTopicId = "IPMHELP_SECURITY_SEARCHES_PAGE";
                break;
            case CONNECTIONS:
                helpTopicId = "IPMHELP_SECURITY_CONNECTIONS_PAGE";
                break;
            case SOLUTIONS:
                helpTopicId = "";
                break;
            default:
                // An area without a case gets no_key_ plus the area name as its help topic.
                helpTopicId = "no_key_" + systemArea.toString();
                break;
        }
        return helpTopicId;
    }

}
