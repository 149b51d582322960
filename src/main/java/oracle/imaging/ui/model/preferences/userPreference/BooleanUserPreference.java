/*
 * A user preference that is on or off (a check box); unset, it is the system's default.
 */
package oracle.imaging.ui.model.preferences.userPreference;

import oracle.imaging.ui.model.preferences.BooleanPreference;

public abstract class BooleanUserPreference extends UserPreference implements BooleanPreference
{
    public BooleanUserPreference(String key)
    {
        super(key, Boolean.class, null);
    }

    public Boolean getValue()
    {
        return (Boolean)getResolvedValue();
    }

    public void setValue(Boolean newValue)
    {
        setDisplayValue(newValue);
    }
}
