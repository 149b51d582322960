/*
 * User preference for whether the viewer's left panel starts collapsed, stored as a three-state
 * Boolean choice. When the user has chosen DEFAULT, the inherited getValue calls getDefaultValue.
 * That reads the system setting through IpmSystemConfig and uses FALSE if the setting is null or
 * cannot be read.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.ImagingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.userPreference.BooleanSelectUserPreference;

public class LeftAreaCollapsed extends BooleanSelectUserPreference
{
    /** Returns the current value for the Left Panel Collapsed user preference. It the 
     *  user has NOT set a preference,  get the default (as configured in system preferences) */
    public static final String USER_PREFERENCE_KEY ="IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_LEFT_PANEL_COLLAPSED";
    private static Boolean DEFAULT_VALUE = Boolean.FALSE;

    /**
     * The constructor ends by calling initialize, so prompt, section, icon and the rendered flag
     * are all set once the constructor returns.
     */
    public LeftAreaCollapsed()
    {
        super(USER_PREFERENCE_KEY);
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_LEFT_AREA_HIDDEN_LABEL");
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
            // A new IpmSystemConfig is built on each call, and only ImagingException is handled;
            // other exceptions go to the caller.
            sysValue = new IpmSystemConfig().getViewerCollapseLeftPanel();
            if (sysValue==null)
            {
                logger.finest("Null value returned for ViewerCollapseLeftPanel property from system MBean. Returning "  + " = "
                                   + DEFAULT_VALUE);
                // FALSE is set directly and matches DEFAULT_VALUE, the value named in the log
                // message.
                sysValue = Boolean.FALSE;
            }
        }catch (ImagingException ex)
        {
            logger.finest("Exception when getting ViewerCollapseLeftPanel property from system MBean. Returning " + " = "
                               + DEFAULT_VALUE);
            sysValue = Boolean.FALSE;
        }
        
        logger.fine("Returning ViewerCollapseLeftPanel = " + sysValue);
        // Never null, which matters because BooleanSelectUserPreference.getValue casts this result
        // to Boolean.
        return sysValue;
    }
}
