/*
 * A named list of preferences (the key ImagingPreferenceCollection.NAME of the UI's configuration,
 * META-INF/imaging-ui-config.properties), in sections, read anew from the preference service when
 * the collection is made; commit stores the changed values.
 */
package oracle.imaging.ui.model.preferences;

public class ImagingPreferenceCollection extends ImagingPreferenceSections
{
    public ImagingPreferenceCollection(String name)
    {
        loadNamedList("ImagingPreferenceCollection." + name);
        for (ImagingPreferenceSection section : getSections())
        {
            for (ImagingPreference preference : section.getPreferences())
            {
                preference.revert();
            }
        }
    }

    public void commit()
    {
        for (ImagingPreferenceSection section : getSections())
        {
            for (ImagingPreference preference : section.getPreferences())
            {
                preference.commit();
            }
        }
    }
}
