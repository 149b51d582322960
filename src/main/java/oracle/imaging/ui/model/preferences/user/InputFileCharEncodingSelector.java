/*
 * The character encoding the user reads input files in; unset, the server's.
 */
package oracle.imaging.ui.model.preferences.user;

import java.nio.charset.Charset;

import oracle.imaging.ui.model.preferences.userPreference.StringUserPreference;

public class InputFileCharEncodingSelector extends StringUserPreference
{
    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_INPUT_FILE_ENCODING";

    public InputFileCharEncodingSelector()
    {
        // The empty string is the reserved value: nothing stored, or a stored empty string, loads
        // as it, and getValue then gives getDefaultValue's result.
        super(USER_PREFERENCE_KEY, String.class, "");
        initialize(getResourceStrings().getUserCommonString("PREF_SECTION_USER_INFO"),
                   getResourceStrings().getUserCommonString("PREF_PROMPT_INPUT_ENC"), "/Images/user_ena.png", Boolean.TRUE);
    }

    protected Object getDefaultValue()
    {
        // The JVM's default charset name; for example, on a JVM whose default charset is UTF-8, an
        // unset preference reads as "UTF-8".
        return Charset.defaultCharset().name();
    }
}
