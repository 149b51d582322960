/*
 * Boolean select preference in the viewer section that decides whether a search with a single hit
 * opens the viewer. Its default comes from the system configuration rather than a fixed constant.
 */
package oracle.imaging.ui.model.preferences.user;

import oracle.imaging.ImagingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.userPreference.BooleanSelectUserPreference;

public class SingleHitLaunchViewer extends BooleanSelectUserPreference
{
 /**
 * Constructor 
  */   
    public SingleHitLaunchViewer()
    {
        super(USER_PREFERENCE_KEY);
		String prompt 		= getResourceStrings().getUserCommonString("PREF_PROMPT_LAUNCH_VIEW_ON_SINGLE_HIT");			
		String section 		= getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");		
		String icon 		= "/Images/viewdiscussions_qualifier.png";				
		initialize(section,prompt,icon,Boolean.TRUE);       
    }
    
    /**
     * Reads ViewerLaunchOnSingleHit from a new IpmSystemConfig on every call. A null result or an
     * ImagingException both yield Boolean.FALSE, and exceptions of other types are not caught
     * here.
     */
    @Override
	protected Object getDefaultValue()
    {
        Boolean sysValue = null;        
        try {
            final IpmSystemConfig systemConfig = new IpmSystemConfig();
            sysValue = systemConfig.getViewerLaunchOnSingleHit();
            if (sysValue == null){                
                logger.finest("Null value returned for ViewerLaunchOnSingleHit property from system MBean. Returning default = " 
                    + DEFAULT_VALUE);
                sysValue = Boolean.FALSE;
            }               
        } catch (ImagingException ex) {  
            logger.finest("Exception when getting ViewerLaunchOnSingleHit property from system MBean. Returning  = " 
                + DEFAULT_VALUE);
            sysValue = Boolean.FALSE;
        }	                             
        logger.fine("Returning ViewerLaunchOnSingleHit = " + sysValue);
        return sysValue;
    }
    public static final String USER_PREFERENCE_KEY				= "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_LAUNCH_VIEWER_ON_SINGLE_HIT";  
    /**
     * Used only in the log text; the fallback assigned above is the literal Boolean.FALSE.
     */
    private static Boolean DEFAULT_VALUE = Boolean.FALSE;
}
