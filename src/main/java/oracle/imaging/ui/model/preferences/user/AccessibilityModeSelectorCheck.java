/*
 * Boolean user preference for the screen-reader prompt, stored under USER_PREFERENCE_KEY and shown
 * in the user info section.
 */
package oracle.imaging.ui.model.preferences.user;

import oracle.imaging.ui.model.preferences.userPreference.BooleanUserPreference;

public class AccessibilityModeSelectorCheck extends BooleanUserPreference
{
	public AccessibilityModeSelectorCheck()
	{
		super(USER_PREFERENCE_KEY);
		String prompt 		= getResourceStrings().getUserCommonString("I_USE_A_SCREEN_READER");			
		String section 		= getResourceStrings().getUserCommonString("PREF_SECTION_USER_INFO");		
		String icon 		= "/Images/viewdiscussions_qualifier.png";				
		initialize(section,prompt,icon,Boolean.TRUE);
	}
	/**
	 * Off unless the user turns it on.
	 */
	protected Object getDefaultValue()
	{
		return Boolean.FALSE;
	}
	public static final String USER_PREFERENCE_KEY				= "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_USER_ACCESS_MODE";
}
