/*
 * Integer user preference for the viewer's left panel width, presented with bounds 0 to 700. Its
 * default is read from system configuration through IpmSystemConfig. It becomes 285 when that
 * value is null or an ImagingException is thrown.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.ImagingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.userPreference.IntegerUserPreference;

public class LeftAreaWidth extends IntegerUserPreference
{
    public static final String USER_PREFERENCE_KEY ="IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_LEFT_PANEL_WIDTH";
    private static Integer DEFAULT_VALUE = 285;

    public LeftAreaWidth()
    {
        super(USER_PREFERENCE_KEY, 0); 
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_LEFT_AREA_WIDTH_LABEL");
        String section = getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");
        String icon = "/Images/viewdiscussions_qualifier.png";
        // The last two arguments, 0 and 700, are handed to initialize in the same way
        // MaximumDocuments passes its 0 to 99 range.
        initialize(section,
                   prompt,
                   icon,
                   Boolean.TRUE,
                   0,
                   700);
    }

    /**
     * Return the default value for this preference, from system mbean. 
     * 
     * @return Object - The default.
     */
    protected Object getDefaultValue()
    {
        Integer sysValue;
        try
        {
            // Each call builds a new IpmSystemConfig; exceptions other than ImagingException are
            // not caught here.
            sysValue = new IpmSystemConfig().getViewerLeftPanelWidth();
            if (sysValue==null)
            {
                logger.finest("Null value returned for ViewerLeftPanelWidth property from system MBean. Returning "
                                   + DEFAULT_VALUE);
                sysValue =  DEFAULT_VALUE;
            }
        }
        catch (ImagingException ex)
        {
            logger.finest("Exception when getting ViewerLeftPanelWidth property from system MBean. Returning "
                               + DEFAULT_VALUE);
            sysValue = DEFAULT_VALUE;
        }
        logger.fine("Returning ViewerLeftPanelWidth = " + sysValue);
        // A system width outside 0 to 700 is returned unchanged; this method does no range check.
        return sysValue;
    }
}
