/*
 * Integer user preference for the viewer's bottom panel height, presented with bounds 0 to 700.
 * When no user value applies, getDefaultValue reads the system height through IpmSystemConfig. It
 * falls back to 0 if the system returns null or throws ImagingException.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.ImagingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.userPreference.IntegerUserPreference;

public class BottomAreaHeight extends IntegerUserPreference
{
    public static final String USER_PREFERENCE_KEY ="IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_BOTTOM_PANEL_HEIGHT";
    private static Integer DEFAULT_VALUE = 0;

    public BottomAreaHeight()
    {
        super(USER_PREFERENCE_KEY, 0); 
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_BOTTOM_AREA_HEIGHT_LABEL");
        String section = getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");
        String icon = "/Images/viewdiscussions_qualifier.png";
        // The trailing 0 and 700 are passed the same way MaximumDocuments passes its 0 to 99
        // range.
        initialize(section,
                   prompt,
                   icon,
                   Boolean.TRUE,
                   0,
                   700);
    }

    /**
     * Return the default value for this preference, from the system mbean. 
     * 
     * @return Object - The default.
     */
    protected Object getDefaultValue()
    {
        Integer sysValue;
        try
        {
            // This is a fresh IpmSystemConfig on every call; only ImagingException is caught, so
            // other runtime exceptions reach the caller.
            sysValue = new IpmSystemConfig().getViewerBottomPanelHeight();
            if (sysValue==null)
            {
                logger.finest("Null value returned for ViewerBottomPanelHeight property from system MBean. Returning "
                                   + DEFAULT_VALUE);
                sysValue =  DEFAULT_VALUE;
            }
        }
        catch (ImagingException ex)
        {
            logger.finest("Exception when getting ViewerBottomPanelHeight property from system MBean. Returning "
                               + DEFAULT_VALUE);
            sysValue = DEFAULT_VALUE;
        }
        logger.fine("Returning ViewerBottomPanelHeight = " + sysValue);
        // The system value is returned as read and is not checked against the 0 to 700 bounds
        // here.
        return sysValue;
    }
}
