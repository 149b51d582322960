/*
 * The user's e-mail address; unset, none.
 */
package oracle.imaging.ui.model.preferences.user;

import oracle.imaging.ui.model.preferences.userPreference.StringUserPreference;

public class UserEmail extends StringUserPreference
{
    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_USER_EMAIL";

    public UserEmail()
    {
        // The reserved value is the empty string, the same as getDefaultValue below, so an unset
        // address reads as "", not null.
        super(USER_PREFERENCE_KEY, String.class, "");
        initialize(getResourceStrings().getUserCommonString("PREF_SECTION_USER_INFO"),
                   getResourceStrings().getUserCommonString("PREF_PROMPT_EMAIL"), "/Images/user_ena.png", Boolean.TRUE);
    }

    protected Object getDefaultValue()
    {
        // Matches the reserved value, so resolving it changes nothing.
        return "";
    }
}
