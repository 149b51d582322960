/*
 * Shared base for viewer preferences that pick which panel an area shows, typed by
 * ViewerOptions.PanelSelection with DEFAULT as the initial value. Subclasses pass their key, then
 * call initialize with a prompt, which fills in the viewer section and icon. toDisplayString maps
 * each panel constant to a localized label.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.ui.model.preferences.userPreference.EnumSelectUserPreference;

public abstract class BaseAreaPanelSelected extends EnumSelectUserPreference
{
    

    public BaseAreaPanelSelected(String key)
    {
        super(key, ViewerOptions.PanelSelection.class, ViewerOptions.PanelSelection.DEFAULT);
    }

    public void initialize(String prompt, Boolean rendered)
    {
        String section = getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");
        String icon = "/Images/viewdiscussions_qualifier.png";
        initialize(section, prompt, icon, rendered);
    }


    /**
     * Any constant without its own case falls back to the superclass's generic Enum label.
     */
    public String toDisplayString(Enum obj)
    {
        ViewerOptions.PanelSelection pos = (ViewerOptions.PanelSelection)obj;
        
        switch (pos)
        {
        case DEFAULT:
            return getResourceStrings().getUserViewerString("VIEWER_PANEL_NAME_DEFAULT");

        case HISTORY:
            return getResourceStrings().getUserViewerString("VIEWER_PANEL_NAME_HISTORY");

        case PROPERTIES:
            return getResourceStrings().getUserViewerString("VIEWER_PANEL_NAME_PROPERTIES");

        case STICKYNOTES:
            return getResourceStrings().getUserViewerString("VIEWER_PANEL_NAME_STICKYNOTES");

        default:
            return super.toDisplayString(obj);
        }

    }
    
}
