/*
 * Defines the viewer preference that places the sticky notes panel, keyed by a fixed preference
 * name and shown with a localized prompt. Its default is the system configuration's sticky notes
 * placement, mapped from its integer form to a PanelPosition. If reading or mapping throws, BOTTOM
 * is used.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.config.IpmSystemConfig;

public class StickyNotesPanelOnLeft extends BasePanelPlacement 
{

    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_STICKYNOTES_ON_LEFT";
	
	private static ViewerOptions.PanelPosition DEFAULT_VALUE = ViewerOptions.PanelPosition.BOTTOM;
     	
	public StickyNotesPanelOnLeft(){
		super(USER_PREFERENCE_KEY);
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_STICKYNOTES_PLACEMENT_LABEL");
		initialize (prompt, Boolean.TRUE);
	}
    
    @Override
    protected Object getDefaultValue() {
        ViewerOptions.PanelPosition retValue;
        try
        {
            IpmSystemConfig ipmSysCfg = new IpmSystemConfig ();
            int sysValue = ipmSysCfg.getViewerStickyNotesPanelPlacement();
            // An exception from either the config lookup or the mapping of the integer lands in
            // the catch below.
            retValue = ViewerOptions.PanelPosition.getPanelPosition(sysValue);
        }
        catch (Exception ex) {
            logger.finest ("Exception when getting ViewerStickyNotesPanelPlacement property."+
                           " Returning = "+DEFAULT_VALUE);
            retValue = DEFAULT_VALUE;
        } 
        logger.fine ("Returning ViewerStickyNotesPanelPlacement = "+retValue);
        return retValue;
    }
    
}
