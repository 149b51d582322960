/*
 * User preference for whether the viewer's bottom panel starts collapsed, stored as a three-state
 * Boolean choice. When the user leaves it at DEFAULT, the inherited getValue calls getDefaultValue
 * here, which reads the system-wide setting through IpmSystemConfig. If that setting is missing or
 * cannot be read, it uses FALSE.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.ImagingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.userPreference.BooleanSelectUserPreference;

public class BottomAreaCollapsed extends BooleanSelectUserPreference
{
    /** Returns the current value for the Bottom Panel Collapsed user preference. It the 
     *  user has NOT set a preference,  get the default (as configured in system preferences) */
    public static final String USER_PREFERENCE_KEY ="IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_BOTTOM_PANEL_COLLAPSED";
    private static Boolean DEFAULT_VALUE = Boolean.FALSE;

    /**
     * The constructor sets the key, then initialize sets prompt, section, icon and a TRUE rendered
     * flag, so the preference is ready to display once built.
     */
    public BottomAreaCollapsed()
    {
        super(USER_PREFERENCE_KEY);
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_BOTTOM_AREA_HIDDEN_LABEL");
        String section = getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");
        String icon = "/Images/viewdiscussions_qualifier.png";
        initialize(section, prompt, icon, Boolean.TRUE);
    }

    /**
     * Return the default value for this preference, from system mbean. 
     * 
     * @return Object - The default.
     */
    protected Object getDefaultValue()
    {
        Boolean sysValue;
        try
        {
            // A new IpmSystemConfig is created on every call, so each default lookup goes through
            // it again rather than caching a value here.
            sysValue = new IpmSystemConfig().getViewerCollapseBottomPanel();
            if (sysValue==null)
            {
                logger.finest("Null value returned for ViewerCollapseBottomPanel property from system MBean. Returning " + " = "
                                   + DEFAULT_VALUE);
                // FALSE is assigned directly; it equals DEFAULT_VALUE, which is what the log line
                // reports.
                sysValue = Boolean.FALSE;
            }
        } catch (ImagingException ex)
        {
            logger.finest("Exception when getting ViewerCollapseBottomPanel property from system MBean. Returning "  + " = "
                               + DEFAULT_VALUE);
            sysValue = Boolean.FALSE;
        }
        
        logger.fine("Returning ViewerCollapseBottomPanel = " + sysValue);
        // Always a non-null Boolean, which the inherited getValue needs because it casts this
        // result to Boolean.
        return sysValue;
    }
}
