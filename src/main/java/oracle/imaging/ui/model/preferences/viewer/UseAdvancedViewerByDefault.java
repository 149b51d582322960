/*
 * Defines the viewer preference that chooses between the basic and advanced viewer, shown in the
 * viewer section with a localized prompt and icon. The default comes from the system
 * configuration's advanced-by-default flag and falls back to FALSE when that flag is null or its
 * lookup fails. Each stored choice is rendered as a localized basic, advanced or default label.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.ImagingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.userPreference.BooleanSelectUserPreference;

public class UseAdvancedViewerByDefault extends BooleanSelectUserPreference {
    
    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_DEFAULT_VIEWER_MODE";
	

    private static Boolean DEFAULT_VALUE = Boolean.FALSE;
	
	
	public UseAdvancedViewerByDefault(){
		super(USER_PREFERENCE_KEY);
		String prompt = getResourceStrings().getUserCommonString("PREF_VIEWER_MODE");
		String section = getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");
		String icon = "/Images/viewdiscussions_qualifier.png";
		initialize(section, prompt, icon, Boolean.TRUE);
	}

	@Override
	protected Object getDefaultValue() 
    {
        Boolean sysValue;
        try
        {
            IpmSystemConfig ipmSysCfg = new IpmSystemConfig ();
            sysValue = ipmSysCfg.getViewerUseAdvancedByDefault();
            // A missing system value counts as the basic viewer, the same as a failed lookup.
            if(sysValue == null)
            {
                logger.finest("Null value returned for ViewerUseAdvancedByDefault property from system MBean. Returning  = "+DEFAULT_VALUE);
                sysValue = Boolean.FALSE;
            }
        }
        catch (ImagingException ex) {
            logger.finest("Exception when getting ViewerUseAdvancedByDefault property from system MBean. Returning  = "+DEFAULT_VALUE);
            sysValue = Boolean.FALSE;
        } 
        logger.fine ("Returning ViewerUseAdvancedByDefault = "+sysValue);
        return sysValue;
	}

	@Override
	protected String toDisplayString(Enum obj) 
    {
		
		// The argument must be a BooleanWithDefault; any other enum throws ClassCastException
		// here.
		BooleanWithDefault pos = (BooleanWithDefault)obj;
		
		switch(pos)
		{
			case FALSE:
				return getResourceStrings().getUserCommonString("PREF_VALUE_VIEWER_BASIC");
			case TRUE:
				return getResourceStrings().getUserCommonString("PREF_VALUE_VIEWER_ADVANCED");
			// Every constant other than TRUE and FALSE shows the default label.
			default:
				return getResourceStrings().getUserCommonString("PREF_VALUE_VIEWER_DEFAULT");
		}
	}
	
	
	
}
