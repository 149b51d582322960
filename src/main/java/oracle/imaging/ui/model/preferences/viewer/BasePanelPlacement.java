/*
 * Shared base for viewer preferences that choose where a panel is placed, typed by
 * ViewerOptions.PanelPosition with DEFAULT as the initial value. Subclasses pass their key and a
 * prompt; initialize adds the viewer section label and icon. toDisplayString turns DEFAULT, HIDE,
 * LEFT and BOTTOM into localized labels.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.ui.model.preferences.userPreference.EnumSelectUserPreference;

public abstract class BasePanelPlacement extends EnumSelectUserPreference
{
    static String SECTION = "PREF_SECTION_VIEWER";
    static String ICON = "/Images/viewdiscussions_qualifier.png";
    
    public BasePanelPlacement(String key)
    {
        super(key, ViewerOptions.PanelPosition.class, ViewerOptions.PanelPosition.DEFAULT);
    }

    public void initialize(String prompt, Boolean rendered)
    {
        String section = getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");
        String icon = "/Images/viewdiscussions_qualifier.png";
        super.initialize(section, prompt, icon, rendered);
    }

    public String toDisplayString(Enum obj)
    {
        ViewerOptions.PanelPosition pos = (ViewerOptions.PanelPosition)obj;
        switch (pos)
        {
        case DEFAULT:
            return getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_PLACEMENT_DEFAULT");

        case HIDE:
            return getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_PLACEMENT_HIDE");

        case LEFT:
            return getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_PLACEMENT_LEFT");

        case BOTTOM:
            return getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_PLACEMENT_BOTTOM");

        default:
            // Positions not listed above are labelled by the superclass's generic Enum handling.
            return super.toDisplayString(obj);
        }
    }
}
