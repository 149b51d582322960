/*
 * Chooses the panel shown in the viewer's bottom area, and its default is fixed at PROPERTIES
 * rather than read from system configuration.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;

public class BottomAreaSelectedPanel extends BaseAreaPanelSelected
{
    public static final String USER_PREFERENCE_KEY =  
                                   "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_BOTTOM_PANEL_SELECTION";
    /**
     * The prompt is resolved before calling the inherited initialize, which adds the viewer
     * section and icon.
     */
    public BottomAreaSelectedPanel()
    {
        super(USER_PREFERENCE_KEY);
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_BOTTOM_AREA_SELECT_PANEL_LABEL");
        initialize(prompt, Boolean.TRUE);
    }
    protected Object getDefaultValue()
    {
        return ViewerOptions.PanelSelection.PROPERTIES;
    }
}
