/*
 * Defines the viewer preference that places the properties panel, stored under a fixed key with a
 * localized prompt. Its default comes from the system configuration. The integer placement setting
 * is read and mapped to a PanelPosition, and any exception during that lookup falls back to
 * BOTTOM.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.config.IpmSystemConfig;

/**
 * User preference for the placement of the properties panel in the viewer.
 */
public class PropertiesPanelOnLeft extends BasePanelPlacement {
    
    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_PROPERTIES_ON_LEFT";
	
	private static ViewerOptions.PanelPosition DEFAULT_VALUE = ViewerOptions.PanelPosition.BOTTOM;
     	
	public PropertiesPanelOnLeft(){
		super(USER_PREFERENCE_KEY);
        String prompt = getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_POPUP_PROPERTIES_PLACEMENT_LABEL");
		initialize (prompt, Boolean.TRUE);
	}
    
    @Override
    protected Object getDefaultValue() {
        ViewerOptions.PanelPosition retValue;
        try
        {
            IpmSystemConfig ipmSysCfg = new IpmSystemConfig ();
            int sysValue = ipmSysCfg.getViewerPropertiesPanelPlacement();
            retValue = ViewerOptions.PanelPosition.getPanelPosition(sysValue);
        }
        catch (Exception ex) {
            logger.finest ("Exception when getting ViewerPropertiesPanelPlacement property."+
                           " Returning = "+DEFAULT_VALUE);
            // Failures are logged only at finest level, so a broken configuration quietly yields
            // BOTTOM.
            retValue = DEFAULT_VALUE;
        } 
        logger.fine ("Returning ViewerPropertiesPanelPlacement = "+retValue);
        return retValue;
    }
    
}
