/*
 * Boolean user preference controlling whether navigation branches show icons, stored under
 * USER_PREFERENCE_KEY and shown in the user info section.
 */
package oracle.imaging.ui.model.preferences.user;

import oracle.imaging.ui.model.preferences.userPreference.BooleanUserPreference;

public class NavigationBranchesDisplayIcons extends BooleanUserPreference
{
	public NavigationBranchesDisplayIcons()
	{
		super(USER_PREFERENCE_KEY);

		final String prompt 		= getResourceStrings().getUserCommonString("PREF_PROMPT_DISPLAY_NB_ICONS");			
		final String section 		= getResourceStrings().getUserCommonString("PREF_SECTION_USER_INFO");		
		final String icon 			= "/Images/user_ena.png";				

		initialize(section,prompt,icon,Boolean.TRUE);
	}

	/**
	 * Off unless the user turns it on.
	 */
	protected Object getDefaultValue()
	{
		return Boolean.FALSE;
	}

	public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_DISPLAY_NAVIGATION_ICONS";
}
