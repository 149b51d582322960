/*
 * Chooses the panel shown in the viewer's left area, and its default is always PROPERTIES instead
 * of a system setting.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;

public class LeftAreaSelectedPanel extends BaseAreaPanelSelected
{
    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_LEFT_PANEL_SELECTION";
    static String PROMPT = "VIEWER_PREFERENCES_POPUP_LEFT_AREA_SELECT_PANEL_LABEL";
    static String SYS_DEFUALT_METHOD = null;

    /**
     * The prompt key is looked up directly here; initialize then adds the viewer section label and
     * icon from the base class.
     */
    public LeftAreaSelectedPanel()
    {
        super(USER_PREFERENCE_KEY);
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_LEFT_AREA_SELECT_PANEL_LABEL");
        initialize(prompt, Boolean.TRUE);
    }
    
    protected Object getDefaultValue()
    {
        return ViewerOptions.PanelSelection.PROPERTIES;
    }

}
