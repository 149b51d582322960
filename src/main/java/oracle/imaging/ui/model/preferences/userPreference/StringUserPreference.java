/*
 * A user preference that is a text; the reserved text stands for the system's default.
 */
package oracle.imaging.ui.model.preferences.userPreference;

import oracle.imaging.ui.model.preferences.StringPreference;

public abstract class StringUserPreference extends UserPreference implements StringPreference
{
    public StringUserPreference(String key, Class valueType, Object reservedForDefault)
    {
        super(key, valueType, reservedForDefault);
    }

    public String getValue()
    {
        Object value = getResolvedValue();
        return value == null ? null : value.toString();
    }

    public void setValue(String newValue)
    {
        setDisplayValue(newValue);
    }
}
