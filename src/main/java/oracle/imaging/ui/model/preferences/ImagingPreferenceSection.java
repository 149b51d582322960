/*
 * The preferences of one section of the preferences page.
 */
package oracle.imaging.ui.model.preferences;

import java.util.ArrayList;
import java.util.List;

public class ImagingPreferenceSection
{
    private final String name;
    private final List<ImagingPreference> preferences = new ArrayList<ImagingPreference>();

    public ImagingPreferenceSection(String name)
    {
        this.name = name;
    }

    /** Adds the preference when it belongs to this section; false when it does not. */
    public boolean addPreference(ImagingPreference preference)
    {
        if (name == null ? preference.getSection() != null : !name.equals(preference.getSection()))
        {
            return false;
        }
        preferences.add(preference);
        return true;
    }

    public String getName()
    {
        return name;
    }

    public List<ImagingPreference> getPreferences()
    {
        return preferences;
    }
}
