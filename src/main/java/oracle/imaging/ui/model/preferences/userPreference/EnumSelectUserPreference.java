/*
 * A user preference that is one constant of an enum, chosen from the list of its constants; the
 * reserved constant stands for the system's default.
 */
package oracle.imaging.ui.model.preferences.userPreference;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EnumSelectUserPreference extends SelectUserPreference
{
    public EnumSelectUserPreference(String key, Class enumType, Enum reservedForDefault)
    {
        super(key, enumType, reservedForDefault);
    }

    /** The chosen constant, the system's default in place of the reserved one. */
    public Object getValue()
    {
        return getResolvedValue();
    }

    public void setValue(Object newValue)
    {
        setDisplayValue(newValue);
    }

    protected Map<Object, String> getValueMap()
    {
        Map<Object, String> map = new LinkedHashMap<Object, String>();
        for (Object constant : valueType.getEnumConstants())
        {
            map.put(constant, toDisplayString((Enum)constant));
        }
        return map;
    }
}
