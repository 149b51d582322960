/*
 * The user's time zone (its id); unset, the server's.
 */
package oracle.imaging.ui.model.preferences.user;

import java.util.TimeZone;

import oracle.imaging.ui.model.preferences.userPreference.StringUserPreference;

public class TimeZoneSelector extends StringUserPreference
{
    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_USER_TIMEZONE";

    public TimeZoneSelector()
    {
        // Empty text is reserved: an unset or emptied preference resolves to getDefaultValue,
        // which is never null, so getValue here is never null.
        super(USER_PREFERENCE_KEY, String.class, "");
        initialize(getResourceStrings().getUserCommonString("PREF_SECTION_USER_INFO"),
                   getResourceStrings().getUserCommonString("PREF_PROMPT_TIME_ZONE"), "/Images/user_ena.png", Boolean.TRUE);
    }

    protected Object getDefaultValue()
    {
        return TimeZone.getDefault().getID();
    }

    public TimeZone getUserTimeZone()
    {
        // TimeZone.getTimeZone gives GMT for an id it does not know, so a stored "Nowhere/Here"
        // yields GMT, while an unset preference yields the server's zone.
        return TimeZone.getTimeZone(getValue());
    }
}
