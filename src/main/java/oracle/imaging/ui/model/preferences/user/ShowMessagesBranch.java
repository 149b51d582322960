/*
 * Boolean user preference controlling whether the messages branch is shown, stored under
 * USER_PREFERENCE_KEY and shown in the user info section.
 */
package oracle.imaging.ui.model.preferences.user;

import oracle.imaging.ui.model.preferences.userPreference.BooleanUserPreference;

public class ShowMessagesBranch extends BooleanUserPreference
{
	public ShowMessagesBranch()
	{
		super(USER_PREFERENCE_KEY);
		String prompt 		= getResourceStrings().getUserCommonString("PREF_PROMPT_SHOW_MSGS");			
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
	public static final String USER_PREFERENCE_KEY				= "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_SHOW_MESSAGES_BRANCH";
}
