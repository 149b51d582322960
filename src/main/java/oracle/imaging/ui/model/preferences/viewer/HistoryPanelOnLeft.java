/*
 * Chooses the placement of the viewer's history panel. Its default comes from the system's integer
 * setting, converted by ViewerOptions.PanelPosition.getPanelPosition.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.config.IpmSystemConfig;

public class HistoryPanelOnLeft extends BasePanelPlacement
{
    public static final String USER_PREFERENCE_KEY = 
                                   "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_HISTORY_ON_LEFT";
    private static ViewerOptions.PanelPosition DEFAULT_VALUE = ViewerOptions.PanelPosition.BOTTOM;
    
    public HistoryPanelOnLeft()
    {
        super(USER_PREFERENCE_KEY);
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_HISTORY_PLACEMENT_LABEL");
        initialize(prompt, Boolean.TRUE);
    }
    
    protected Object getDefaultValue()
    {
        ViewerOptions.PanelPosition retValue;
        try
        {
            // The catch below takes any Exception, so a failure while reading the setting or while
            // converting the integer both fall back to BOTTOM.
            int sysValue = new IpmSystemConfig().getViewerHistoryPanelPlacement();
            retValue = ViewerOptions.PanelPosition.getPanelPosition(sysValue);
        }
        catch (Exception ex)
        {
            logger.finest("Exception when getting ViewerHistoryPanelPlacement property. Returning" +
                               " = "
                               + DEFAULT_VALUE);
            retValue = DEFAULT_VALUE;

        }
        logger.fine("Returning ViewerHistoryPanelPlacement = " + retValue);
        // Whatever getPanelPosition returns is passed on as is.
        return retValue;
    }
}
