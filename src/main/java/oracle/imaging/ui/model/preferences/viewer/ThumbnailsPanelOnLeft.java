/*
 * Defines the viewer preference that places the thumbnails panel, keyed by a fixed preference name
 * with a localized prompt. Unlike the other panel placements, its default is always BOTTOM and no
 * system configuration is read.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;

public class ThumbnailsPanelOnLeft extends BasePanelPlacement 
{

    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_THUMBNAILS_ON_LEFT";
     	
	public ThumbnailsPanelOnLeft(){
		super(USER_PREFERENCE_KEY);
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_THUMBNAILS_PLACEMENT_LABEL");
		String sysDefaultMethod = null;
        initialize (prompt, Boolean.TRUE);
	}
    
    @Override
    protected Object getDefaultValue() {
        return ViewerOptions.PanelPosition.BOTTOM; // Does not need a system default preference
    }
    
}
