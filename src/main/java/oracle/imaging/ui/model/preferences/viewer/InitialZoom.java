/*
 * User preference for the viewer's starting zoom, chosen from ViewerOptions.ZoomLevel with DEFAULT
 * as the initial value. The constructor sets the key and display details. getDefaultValue reads an
 * integer zoom from system configuration and maps it through ZoomLevel.getZoomLevel, falling back
 * to ZOOM_100 on any failure. toDisplayString supplies the label for each zoom choice in the
 * select list.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.userPreference.EnumSelectUserPreference;

public class InitialZoom extends EnumSelectUserPreference
{
    public static final String USER_PREFERENCE_KEY =
                                    "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_INITIAL_ZOOM";
    private static ViewerOptions.ZoomLevel DEFAULT_VALUE = ViewerOptions.ZoomLevel.ZOOM_100;
    
    public InitialZoom()
    {
        // Passing ZoomLevel.class fixes which enum the stored value is parsed into, and DEFAULT is
        // the value held until the user picks a level.
        super(USER_PREFERENCE_KEY, ViewerOptions.ZoomLevel.class, ViewerOptions.ZoomLevel.DEFAULT);

        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_LABEL");
        String section = getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");
        String icon = "/Images/viewdiscussions_qualifier.png";
        initialize(section, prompt, icon, Boolean.TRUE);
    }
    
    /**
     * Return the default value for this preference, from the system mbean. 
     * 
     * @return Object - The default.
     */
    protected Object getDefaultValue()
    {
        ViewerOptions.ZoomLevel retValue;
        try
        {
            // The int returned here is mapped to an enum constant by getZoomLevel, which decides
            // which integer stands for which level.
            int zoom = new IpmSystemConfig().getViewerInitialZoom();
            retValue = ViewerOptions.ZoomLevel.getZoomLevel(zoom);
        }
        catch (Exception ex)
        {
            logger.finest("Exception when getting ViewerInitialZoom property. Returning" + " = "
                               + DEFAULT_VALUE);
            retValue = DEFAULT_VALUE;
        }
        logger.fine("Returning ViewerInitialZoom = " + retValue);
        return retValue;
    }
    
    public String toDisplayString(Enum obj)
    {
        // The cast assumes only ZoomLevel constants reach this method; any other Enum type throws
        // ClassCastException here.
        ViewerOptions.ZoomLevel pos = (ViewerOptions.ZoomLevel)obj;
        switch (pos)
        {
        case DEFAULT:
            return getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_DEFAULT_LABEL");
        case ZOOM_20:
            // Fixed percentage labels come through getUntranslatedString, while DEFAULT and the
            // fit modes use getUserViewerString, so only the wordy labels change with the user's
            // language.
            return getResourceStrings().getUntranslatedString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_20PCT_LABEL");
        case ZOOM_50:
            return getResourceStrings().getUntranslatedString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_50PCT_LABEL");
        case ZOOM_100:
            return getResourceStrings().getUntranslatedString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_100PCT_LABEL");
        case ZOOM_150:
            return getResourceStrings().getUntranslatedString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_150PCT_LABEL");
        case ZOOM_200:
            return getResourceStrings().getUntranslatedString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_200PCT_LABEL");
        case ZOOM_BEST_FIT:
            return getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_BEST_FIT_LABEL");
        case ZOOM_FIT_WIDTH:
            return getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_FIT_WIDTH_LABEL");
        case ZOOM_FIT_HEIGHT:
            return getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_INITIAL_ZOOM_FIT_HEIGHT_LABEL");
        default:
            // Levels without their own case use the superclass's generic Enum label.
            return super.toDisplayString(obj);
        }
    }
}
