/*
 * Boolean user preference for turning off animations, stored under USER_PREFERENCE_KEY and shown
 * in the user info section. It also implements BooleanPreference, unlike its sibling checks.
 */
package oracle.imaging.ui.model.preferences.user;

import oracle.imaging.ui.model.preferences.BooleanPreference;
import oracle.imaging.ui.model.preferences.userPreference.BooleanUserPreference;

public class DisableAnimations extends BooleanUserPreference implements BooleanPreference
{
	public DisableAnimations()
	{
		super(USER_PREFERENCE_KEY);
		String prompt 		= getResourceStrings().getUserCommonString("PREF_PROMPT_DISABLE_ANIM");			
		String section 		= getResourceStrings().getUserCommonString("PREF_SECTION_USER_INFO");		
		String icon 		= "/Images/user_ena.png";				
		initialize(section,prompt,icon,Boolean.TRUE);
	}
	/**
	 * Off unless the user turns it on.
	 */
	protected Object getDefaultValue()
	{
		return Boolean.FALSE;
	}
	public static final String USER_PREFERENCE_KEY				= "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_USER_DISABLE_ANIM";
}
