/*
 * Session-scoped backing state for the imaging UI: it keeps per-user view settings such as the
 * banner flags, active task flow, selected item and page message, and lazily builds helpers like
 * dialog initializers and the navigation callback manager. It turns stored user preferences into
 * skin, accessibility, contrast, font and animation values, and falls back to a default whenever a
 * preference cannot be read. Most lookups go through the SessionKeys object that the ADF isolator
 * keeps in the HTTP session. That object's presence is also what counts as being logged in.
 * Preference edits live in one lazily created collection that is either committed or dropped and
 * reloaded.
 */
package oracle.imaging.ui.backing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.ProductDetails;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.activation.SessionKeys;
import oracle.imaging.ui.model.cache.ImagingADFCache;
import oracle.imaging.ui.model.menu.DeleteDialogInitializer;
import oracle.imaging.ui.model.menu.DialogInitializer;
import oracle.imaging.ui.model.menu.DownloadDialogInitializer;
import oracle.imaging.ui.model.navigation.NavigationCallbackManager;
import oracle.imaging.ui.model.preferences.ImagingPreferenceCollection;
import oracle.imaging.ui.model.preferences.user.AccessibilityModeSelectorCheck;
import oracle.imaging.ui.model.preferences.user.ContrastModeSelectorCheck;
import oracle.imaging.ui.model.preferences.user.DisableAnimations;
import oracle.imaging.ui.model.preferences.user.FontsModeSelectorCheck;
import oracle.imaging.ui.model.preferences.user.SkinSelector;
import oracle.imaging.ui.model.preferences.user.UserEmail;
import oracle.imaging.ui.model.preferences.viewer.LeftAreaWidth;
import oracle.imaging.ui.model.preferences.viewer.UseAdvancedViewerByDefault;

import org.apache.myfaces.trinidad.context.AccessibilityProfile;
import org.apache.myfaces.trinidad.skin.Skin;
import org.apache.myfaces.trinidad.skin.SkinFactory;

public class ImagingSession extends ImagingADFBean {

	/**
	 * Only written by setUserName; getUserName reads the name from the services factory instead.
	 */
	private String userName = "";

	/**
	 * Default true means the expanded banner shows until the client reports a collapse through
	 * updateBannerCollapseState.
	 */
	private Boolean showBanner = true;
	private Boolean lockBanner = false;

	/**
	 * Created on first call to getUserPreferences and set back to null by
	 * dropUserPreferenceChanges, so the next read rebuilds it from stored values.
	 */
	private ImagingPreferenceCollection userPrefCol;
	private String regionOutcomeExpression = "";
	/**
	 * Starts non-null, so the placeholder branch in getMessagePageMessage only runs after a caller
	 * stores null through setMessagePageMessage.
	 */
	private MessagePageMessage message = new MessagePageMessage();
	private DownloadDialogInitializer downloadDialogInitializer;
	private DeleteDialogInitializer deleteDialogInitializer;

	private String activeLastSelectedUID;
	/**
	 * Task flow shown before any other is selected; its value has the form document path plus "#"
	 * plus task flow id.
	 */
	private String activeTaskflow = "/WEB-INF/welcome-form-flow.xml#welcome-form-flow";
	private NavigationCallbackManager navigationCallbackManager;
	private String fontColor;
	
  	/**
  	 * Each constant's toString() is used as a SessionKeys key; ImagingFactory holds the
  	 * ServicesFactory that logout reads.
  	 */
  	public enum ImagingSessionKeys {
		ImagingFactory,
		HTTPSessionKeys,
		HelpTopicId
	}
	
	public String getIpmImplementationVersion() {
		return ProductDetails.getInstance().getIpmImplementationVersion();
	}

	public NavigationCallbackManager getNavigationCallbackManager() {
		// Created once per bean and reused, so callbacks registered on it persist for the life of
		// this session object.
		if (this.navigationCallbackManager == null) {
			this.navigationCallbackManager = new NavigationCallbackManager();
		}

		return this.navigationCallbackManager;
	}

	public String getRegionOutcomeExpression() {
		return this.regionOutcomeExpression;
	}

	public void setRegionOutcomeExpression(String newExpression) {
		this.regionOutcomeExpression = newExpression;
	}

	public void setActiveLastSelectedUID(String UID) {
		this.activeLastSelectedUID = UID;
	}

	public String getActiveLastSelectedUID() {
		return activeLastSelectedUID;
	}

	/**
	 * This method is used by taskflow:navigationMenu
	 * to automatically refresh the menu when a navigation
	 * node has changed (e.g. add, delete, name/description change.
	 * @return true if the navigation tree needs a refresh
	 */
	public Boolean getRefreshNavigation() {
		return getImagingNavigationTree().getNeedsRefresh();
	}

	public String getActiveTaskflow() {
		return activeTaskflow;
	}

	public void setActiveTaskflow(String newTaskflow) {
		this.activeTaskflow = newTaskflow;
	}

	public DialogInitializer getDownloadDialogInitializer() {
		// Built on first request and then returned as the same instance, so state the initializer
		// holds carries over between dialog openings.
		if (this.downloadDialogInitializer == null) {
			this.downloadDialogInitializer = new DownloadDialogInitializer();
		}

		return this.downloadDialogInitializer;
	}

	public DialogInitializer getDeleteDialogInitializer() {
		if (this.deleteDialogInitializer == null) {
			this.deleteDialogInitializer = new DeleteDialogInitializer();
		}

		return this.deleteDialogInitializer;
	}

	/**
	 * Stores the outstanding message for the session.
	 * @param aMessage The MessagePageMessage instance containing message information
	 */
	public void setMessagePageMessage(MessagePageMessage aMessage) {
		message = aMessage;
	}

	/**
	 * Returns the message to display, creating a placeholder one if none is set.
	 * @return an instance of MessagePageMessage
	 */
	public MessagePageMessage getMessagePageMessage() {
		if (message == null) {
			message = new MessagePageMessage("test", "test");
		}

		return message;
	}

	/**
	 * Loads about popup menu item with formatted text.
	 * @return fragments of text that should be displayed in the about popup
	 */
	public String[] getAboutStrings() {
		// Single-element array holding only the product name with version; callers iterate it as
		// display fragments.
		String items[] = new String[1];

		items[0] = super.getResourceStrings().getProductNameVersion();

		return items;
	}

	/**
	 * Returns the summary of the current user's preferences.
	 * 
	 * @return string array.
	 */
	public String[] getPreferenceSummary() {
		String[] ret = new String[3];
		// Each entry has the form "fully.qualified.ClassName::value"; for example the first might
		// read "...UseAdvancedViewerByDefault::true".
		ret[0] = UseAdvancedViewerByDefault.class.getName() + "::" + getBooleanPreference(UseAdvancedViewerByDefault.class).toString();
		ret[1] = LeftAreaWidth.class.getName() + "::" + getIntegerPreference(LeftAreaWidth.class).toString();
		ret[2] = UserEmail.class.getName() + "::" + getStringPreference(UserEmail.class);

		return ret;
	}

	/**
	 * Returns the summary of advanced viewer to be used by default for user's preferences.
	 * 
	 * @return string true/false
	 */
	public String getUseAdvancedViewerByDefault() {
		return getBooleanPreference(UseAdvancedViewerByDefault.class).toString();
	}

	private SkinSelector sessionSkinSelector;

	private SkinSelector getSessionSkinSelector() {
		// Fetched once and kept for the bean's lifetime; dropUserPreferenceChanges resets the
		// preference collection but not this field.
		if (sessionSkinSelector == null) {
			sessionSkinSelector = getPreferenceImplementor(SkinSelector.class);
		}

		return sessionSkinSelector;
	}
	
	/**
	 * Returns the family of the skin selected in the user preferences. Based on that family, this method also sets the font color for text in messages.
	 * 
	 * @return skin family.
	 */
	public String getSessionSkin() {
        String skinFamily = "";
	    
	    try {
	        SkinSelector ss = getSessionSkinSelector();
	        if (ss != null) {
	            String possibleSkin = ss.getValue();
	            SkinFactory sf = SkinFactory.getFactory();
	            // The stored preference value is a skin id without the render-kit suffix;
	            // ".desktop" is appended so the factory resolves the desktop variant, and
	            // getFamily then yields names like "skyros".
	            Skin skin = sf.getSkin(FacesContext.getCurrentInstance(), possibleSkin + ".desktop");
	            skinFamily = skin.getFamily();

	            // Font color is set as a side effect only for the skyros family; for any other
	            // family it keeps whatever value an earlier call left.
	            if (skinFamily.equalsIgnoreCase("skyros")) {
	                setFontColor("rgb(13,73,136)");
	            }
	        } else {
	            // Used both when no selector implementor exists and, in the catch below, when the
	            // skin lookup fails, for example because getSkin returned null.
	            skinFamily = "blafplus-rich";
	        }
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
            skinFamily = "blafplus-rich";
        }
	    
	    return skinFamily;	    
	}

	/**
	 * Sets the font color based on different skin types.
	 * 
	 * @param fontColor
     *          font color.
	 */
	public void setFontColor(String fontColor) {
	    this.fontColor = fontColor;
	}
	
	/**
	 * Returns font color to display text in message popup.
	 * 
	 * @return font color.
	 */
	public String getFontColor() {
	    return fontColor;
	}
	
	private AccessibilityModeSelectorCheck sessionAccessibilityModeSelector;

	private AccessibilityModeSelectorCheck getAccessibilityModeSelector() {
		if (sessionAccessibilityModeSelector == null) {
			sessionAccessibilityModeSelector = getPreferenceImplementor(AccessibilityModeSelectorCheck.class);
		}

		return sessionAccessibilityModeSelector;
	}
	
	/**
	 * Returns default access mode or screen reader mode based on user prefs.
	 * 
	 * @return default access mode or screen reader mode.
	 */
	public String getAccessibilityMode() {
	    String accessMode = "default";
	    
	    try {
	        AccessibilityModeSelectorCheck ams = getAccessibilityModeSelector();
	        if (ams != null) {
	            // Unboxing a null value here throws a NullPointerException, which the catch turns
	            // into "default" mode.
	            Boolean screenReaderMode = ams.getValue();
	            
	            // Only a true preference switches to "screenReader"; false keeps "default".
	            if (screenReaderMode) {
	                accessMode = "screenReader";
	            }
	        }
	    }  catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
            accessMode = "default";
        }
	    
	    return accessMode;
	}
	
	private ContrastModeSelectorCheck sessionContrastModeSelector;

	private ContrastModeSelectorCheck getContrastModeSelector() {
	    if (sessionContrastModeSelector == null) {
	        sessionContrastModeSelector = getPreferenceImplementor(ContrastModeSelectorCheck.class);
	    }
	    
	    return sessionContrastModeSelector;
	}
	
	/**
     * Returns standard color or high contrast mode based on user prefs.
     * 
     * @return the color contrast mode.
     */
	public AccessibilityProfile.ColorContrast getContrastMode() {
	    AccessibilityProfile.ColorContrast contrastMode = AccessibilityProfile.ColorContrast.STANDARD;
	    
	    try {
	        ContrastModeSelectorCheck cms = getContrastModeSelector();
	        if (cms != null) {
	            // As with the other checks, a null value fails on unboxing and lands in the catch,
	            // giving STANDARD contrast.
	            Boolean highContrastMode = cms.getValue();
	            
	            if (highContrastMode) {
	                contrastMode = AccessibilityProfile.ColorContrast.HIGH;
	            }
	        }
	    } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
            contrastMode = AccessibilityProfile.ColorContrast.STANDARD;
        }
	    
	    return contrastMode;
	}
	
	private FontsModeSelectorCheck sessionFontsModeSelector;

	private FontsModeSelectorCheck getFontsModeSelector() {
        if (sessionFontsModeSelector == null) {
            sessionFontsModeSelector = getPreferenceImplementor(FontsModeSelectorCheck.class);
        }
        
        return sessionFontsModeSelector;
    }
	
	/**
     * Returns medium or large fonts mode based on user prefs.
     * 
     * @return the font size.
     */
	public AccessibilityProfile.FontSize getFontsMode() {
	    AccessibilityProfile.FontSize fontsMode = AccessibilityProfile.FontSize.MEDIUM;
	    
	    try {
            FontsModeSelectorCheck fms = getFontsModeSelector();
            if (fms != null) {
                // A true value maps to LARGE and false to MEDIUM; a null value fails on unboxing
                // and falls back to MEDIUM.
                Boolean largeFontsMode = fms.getValue();
                
                if (largeFontsMode) {
                    fontsMode = AccessibilityProfile.FontSize.LARGE;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
            fontsMode = AccessibilityProfile.FontSize.MEDIUM;
        }
	    
	    return fontsMode;
	}
	
	private DisableAnimations sessionDisableAnimations;

	private DisableAnimations getDisableAnimations() {
		if (sessionDisableAnimations == null) {
		    sessionDisableAnimations = getPreferenceImplementor(DisableAnimations.class);
		}

		return sessionDisableAnimations;
	}
	
    /**
     * Returns animation enabled setting of the user preferences.
     * 
     * @return false if animations are disabled, otherwise true.
     */
	public Boolean getAnimationEnabled() {
	    Boolean enableAnimation = true;
	    
	    try {
	        DisableAnimations da = getDisableAnimations();
	        if (da != null) {
	            // The stored preference says whether animations are disabled, so it is inverted: a
	            // stored true yields false here.
	            enableAnimation = !da.getValue();
	        } else {
	            enableAnimation = true;
	        }
	    } catch (Exception e) {
	        ExceptionHandler.logAndIgnoreException(e);
	        enableAnimation = true;
	    }
	    
	    return enableAnimation;
	}
	
	/**
	 * Returns a "managed bean" that has been associated with this session.
	 * This bean will be created if it doesn't exist when it is requested. If the creation results in a runtim
	 * exception a null pointer will be returned and the error will be flushed to the client page.
	 * 
	 * @param managedBeanName - JSF-defined bean name - refers to name in faces-config.
	 * @param expectedType - type that the bean is expected to be
	 * @return bean, if found or created successfully.
	 */
	public <T> T getImagingManagedBean(String managedBeanName, Class<T> expectedType) {
		// The cast is unchecked, so an object already stored under this name is returned as T
		// without its class being compared to expectedType.
		T retObject = (T) this.getSessionKey(managedBeanName);

		if (retObject == null) {
			try {
				// Only beans with an accessible no-argument constructor can be created here;
				// either reflective failure is shown to the user and leaves the result null.
				retObject = expectedType.newInstance();
			} catch (IllegalAccessException iae) {
				retObject = null;
				// PENDING what should the message be?
				reportErrorInUI(iae);
			} catch (InstantiationException ie) {
				retObject = null;
				// PENDING what should the message be?
				reportErrorInUI(ie);

			}
			// Storing under the bean name makes later calls with the same name return this same
			// instance instead of a new one; without SessionKeys the object is returned but not
			// kept.
			SessionKeys sessionKeys = this.getAdfIsolator().getSessionKeysInHttpSession();
			if (sessionKeys != null) {
				// save the newly created object
				sessionKeys.AddItem(managedBeanName, retObject);
			}
		}

		return retObject;
	}

	public Integer dumpSessionKeys(StringBuffer sb) {
		// Writes the key listing into the caller's buffer and returns the count reported by
		// SessionKeys.
		return this.getAdfIsolator().getSessionKeysInHttpSession().dumpKeyList(sb);
	}

    public void setUserName(String newuserName) {
        this.userName = newuserName;
    }

    public String getUserName() throws Exception {
        // Reads the name from the services factory on every call, so it reflects the authenticated
        // user rather than the userName field.
        return this.getServicesFactory().getUserInfo().getName();
    }

	/**
	 * Returns the list of user group names.
	 * 
	 * @return sorted, comma separated user group names.
	 */
    public String getUserGroupNames() throws Exception {
        LogPoint lp = this.logger.logEnteringMethod("getUserPreferences");
        try {
            List<SecurityMember> groups = this.getServicesFactory().getUserGroups();
            // An empty group list gives null, while an exception gives the empty string below, so
            // callers see two different "nothing" values.
            if (groups.size() <= 0) {
                return null;
            }
            
            ArrayList<String> names = new ArrayList<String>(groups.size());
            
            for (SecurityMember group : groups) {
                names.add(group.getName());
            }
            
            Collections.sort(names);

            // cases: "[x]" and "[x,y,z]"
            return names.toString().split("(\\[|\\])")[1];
        } catch (Exception e) {
            logger.logException(lp, e);
        }
        
        return "";
    }
    
    /**
     * Returns the list of user role names.
     * 
     * @return sorted, comma separated user role names.
     */
    public String getUserRoleNames() throws Exception {
        LogPoint lp = this.logger.logEnteringMethod("getUserPreferences");
        try {
	        List<SecurityMember> roles = this.getServicesFactory().getUserRoles();
	        // Same contract as getUserGroupNames: null for no roles, "" after a failure, otherwise
	        // names sorted and joined by ", ".
	        if (roles.size() <= 0) {
	            return null;
	        }
	        
	        ArrayList<String> names = new ArrayList<String>(roles.size());
	        
	        for (SecurityMember role : roles) {
	            names.add(role.getName());
	        }
	        
	        Collections.sort(names);

            // cases: "[x]" and "[x,y,z]"
	        return names.toString().split("(\\[|\\])")[1];
        } catch (Exception e) {
            logger.logException(lp, e);
        }
        
        return "";
    }
    
    public Boolean getIsLoggedInState() {

    	// SessionKeys is created in the HTTP session at login, so its presence alone is used as
    	// the logged-in test.
    	if (this.getAdfIsolator().getSessionKeysInHttpSession() != null) {
    		return true;
    	}

    	return false;
    }



    // Session-wide user preferences, created on first access

    public ImagingPreferenceCollection getUserPreferences() {
        LogPoint lp = this.logger.logEnteringMethod("getUserPreferences");
        try {

        	// If construction throws, the field stays null and null is returned; the next call
        	// retries.
        	if (this.userPrefCol == null) {
        		this.userPrefCol = new ImagingPreferenceCollection("UserPreferences");
        	}
        } catch (Exception e) {
            logger.logException(lp, e);
        } finally {
            logger.exiting(lp);
        }
        return this.userPrefCol;
    }

    public void showAbout(ActionEvent actionEvent) {
        // Opens the about popup on the client by its component id.
        showClientSidePopup("imgMTP:abtImg");
    }

    public void saveUserPreferences(ActionEvent actionEvent) {

    	this.saveUserPreferences();
    }

    public String revertUserPreferences(ActionEvent actionEvent) {
    	this.dropUserPreferenceChanges();
        
        // Build a fake outcome that we can use to drive common navigation behavior
        return "Refresh";
    }

    public void saveUserPreferences() {
    	// Commits the pending preference edits held in the session collection.
    	this.getUserPreferences().commit();
        
        // since user prefs can affect things like skins, refresh the current page
        this.getAdfIsolator().refreshCurrentPage();
    }
    
    public void dropUserPreferenceChanges() {
    	this.userPrefCol = null;
    	// force a reload to undo changes
    	this.getUserPreferences();
    }

    public void dropUserPreferenceChanges(ActionEvent actionEvent) {
    	this.dropUserPreferenceChanges();
    }

    public void saveAndCloseUserPreferences(DialogEvent dlgEvent) {

    	// Only an explicit yes commits; every other outcome discards the edits. The page is closed
    	// in both cases.
    	if (dlgEvent.getOutcome() == DialogEvent.Outcome.yes) {
    		this.saveUserPreferences();
    	} else {
    		this.dropUserPreferenceChanges();
    	}

    	closeCurrentPage(dlgEvent);
    }

    // override two inherited versions with supers so subclasses can be seen

    @Override
    public void closeCurrentPage(ActionEvent actionEvent) {
    	super.closeCurrentPage(actionEvent);
    }

    @Override
    public void closeCurrentPage(DialogEvent dlgEvent) {
    	super.closeCurrentPage(dlgEvent);
    }

    public void logout(ActionEvent actionEvent) {
        LogPoint lp = this.logger.logEnteringMethod("logout");
        try {
        	try {
        		SessionKeys sessionKeys = this.getAdfIsolator().getSessionKeysInHttpSession();
        		// Nested try so that a failure to find or notify the services factory is only
        		// logged, and killWLSSession below still ends the session.
        		ServicesFactory imagingManagerFactory = (ServicesFactory) sessionKeys.GetItem(
        				ImagingSessionKeys.ImagingFactory.toString());
        		// let the services factory know that the session is going away
        		imagingManagerFactory.logout();
        	} catch (Exception e) {
        		logger.logException(lp, e);
        	}

        	this.getAdfIsolator().killWLSSession();        	
        } catch (Exception e) {
            logger.logException(lp, e);
        } finally {
            logger.exiting(lp);
        }
    }

    public String userPreferences(ActionEvent actionEvent) {
        LogPoint lp = this.logger.logEnteringMethod("userPreferences");
        try {
        	// Returns "" in all cases, so navigation happens through navigateToURL rather than a
        	// JSF outcome.
        	this.navigateToURL("UserPrefs.jspx", actionEvent);
        } catch (Exception e) {
            logger.logException(lp, e);
        } finally {
            logger.exiting(lp);
        }
        return "";
    }

    // take global action to refresh the global reference data cache

    public void refreshCache(ActionEvent actionEvent) {
    	// Caches are cleared first so the global refresh queued next in the content region reads
    	// fresh data.
    	invalidateAllCaches();

    	queueActionEventInRegion("ContentRegion:GlobalRefresh", actionEvent);
    }

	/**
	 * Find and flush all ImagingADFCache* based caches stored technically in the current Http session
	 * but in practice in the isolation area for the current webapp or WLS virtual machine
	 */
	public void invalidateAllCaches() {
		SessionKeys sessionKeys = this.getAdfIsolator().getSessionKeysInHttpSession();
		
		if (sessionKeys != null) {
			// Collects every object stored in SessionKeys that is an ImagingADFCache; with no
			// SessionKeys, as before login, nothing is invalidated.
			List<ImagingADFCache> iadfcs = sessionKeys.getAllKeys(ImagingADFCache.class);
			ImagingADFCache[] iadfca = new ImagingADFCache[iadfcs.size()];
			iadfca = iadfcs.toArray(iadfca);
			// invalidate everything - cheap operation that only clears a single reference
			// the page will have to access the cache to get a value. This is a global action.
			
			// PENDING this could be faster if the ADFCaches list was cleared
			for(int i=0; i<iadfca.length; i++) {
				iadfca[i].invalidateCache();
			}
		}
	}

	public Object getSessionKey(String key) {
    	LogPoint lp = this.logger.logEnteringMethod("getSessionKey");
        SessionKeys sessionKeys = this.getAdfIsolator().getSessionKeysInHttpSession();
        // Returns null without touching storage when there is no SessionKeys, which
        // getImagingManagedBean treats as "not yet created".
        if (sessionKeys == null) {
            this.logger.finest(lp, String.format("SessionKeys is null [%s] - returning null", key));
            return null;
        }
        this.logger.finest(lp, String.format("Getting [%s] value.", key));
        Object ret = sessionKeys.GetItem(key);
        this.logger.finest(lp, String.format("Returning [%s] value.", key));
        this.logger.exiting(lp);
        return ret;       
    }
	
    /**
     * Defaults to the thin banner until the viewer sets it.
     */
    private Boolean viewerWantsBanner = false;
	/*
	 * Whether or not the viewer would prefer the full or thin banner.
	 * */
    public Boolean getViewerWantsBanner() {
        return viewerWantsBanner;
    }

    /*
     * Sets whether or not the viewer would prefer the full banner.
     * */
    public void setViewerWantsBanner(Boolean viewerWantsBanner) {
        this.viewerWantsBanner = viewerWantsBanner;
    }

    public String getProductNameLong() {
        return super.getResourceStrings().getProductNameLong();
    }

    public String getViewerNameLong() {
        return super.getResourceStrings().getViewerNameLong();
    }

    public String getProductNameVersion() {
        return super.getResourceStrings().getProductNameVersion();
    }

    public String getProductVersionOnly() {
    	String version = super.getResourceStrings().getProductVersionOnly();
        String versionDetail = ProductDetails.getInstance().getIpmVersionDetail();
    	// Combines the localized version with the build detail, for example "X" and "Y" give "X
    	// (Y)".
    	return version + " (" + versionDetail + ")";
    }
    
    public String getAboutIPM() {
    	return super.getResourceStrings().getAboutIPM();
    }
    
    public String getWelcomeTitle() {
    	return super.getResourceStrings().getWelcomePageTitle();
    }
    
    public String getWelcomeText() {
    	return super.getResourceStrings().getWelcomePageText();
    }
    
    public String getHelloUserName() throws Exception {
    	// Can throw because getUserName queries the services factory.
    	return super.getResourceStrings().getHello(this.getUserName());
    }
    
	/**
	 * Returns the imaging tenant name from the system configuration,
	 * or an empty string if it could not be determined.
	 */
	@Override
	public String getTenantName() {
		String tenantName = "";
		
		try {
			// A new configuration object is created on each call, so the tenant name is not cached
			// here.
			IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
			tenantName = ipmSystemConfig.getImagingTenantName();
		} catch (Exception e) {
			ExceptionHandler.logAndIgnoreException(e);
			tenantName = "";
		}
		
		return tenantName;
	}

    /**
     * Returns the username without the tenant name prefix as displayed by <code>getLoggedInUserName()</code>.
     * If the tenant name could not be determined or it was not found in the login name, this method will behave
     * just like <code>getLoggedInUserName()</code>.
	 */
	public String getNoTenantInUserName() throws Exception {
		String userName = getUserName();
		String tenantName = getTenantName();
		
		// Strips the prefix only when the name starts with the tenant plus a dot, for example
		// tenant "t1" and user "t1.bob" give "bob"; with an empty tenant the name is left whole.
		if (null != tenantName && tenantName.length() > 0 && userName.startsWith(tenantName + ".")) {
			userName = userName.substring(tenantName.length() + 1);
		}

	    return super.getResourceStrings().getLoggedIn(userName);
	}

	/**
	 * Returns the username (as would be seen by getUserName()) in a message indicating
	 * the user is logged in.
	 * @return the localized string for display
	 */
	@Override
	public String getLoggedInUserName() throws Exception {
	    return super.getResourceStrings().getLoggedIn(getUserName());
	}

	public void setShowBanner(Boolean newshowBanner) {
		this.showBanner = newshowBanner;
	}

	public Boolean getShowBanner() {
		return this.showBanner;
	}

	public void setLockBanner(Boolean newlockBanner) {
		this.lockBanner = newlockBanner;
	}
	public Boolean getLockBanner() {
		return this.lockBanner;
	}

	/**
	 * Called from the client to report whether the banner has been collapsed.
	 * @param event ClientEvent passed from client, carrying the "bannerCollapsed" parameter
	 */
	public void updateBannerCollapseState(ClientEvent event) {
		String sKey = "bannerCollapsed";
		// The parameter name must match the one the client script sends; a missing parameter
		// leaves showBanner unchanged.
		Object obWdth = event.getParameters().get(sKey);
		
		// if the showBanner value isn't the same as the parameter, update the value
		// note that parameter value is boolean for "was collapsed" and local value is...
		// "do i show the expanded banner" so we could either invert both values or just
		// set the local value to NOT the parameter (NOT smaller than that size == bigger than that size)

		if (obWdth != null) {
			// A collapsed flag of true sets showBanner to false, and false sets it to true.
			this.showBanner = !(Boolean)obWdth;
		}
	}
}
