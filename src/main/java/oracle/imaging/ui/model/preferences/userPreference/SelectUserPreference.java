/*
 * A user preference chosen from a list: getValueMap gives the choices with their labels.
 */
package oracle.imaging.ui.model.preferences.userPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.model.SelectItem;

public abstract class SelectUserPreference extends UserPreference
{
    public SelectUserPreference(String key, Class valueType, Object reservedForDefault)
    {
        super(key, valueType, reservedForDefault);
    }

    protected abstract Map<Object, String> getValueMap();

    protected String toDisplayString(Enum obj)
    {
        return obj == null ? "" : obj.toString();
    }

    /** The choices for the page's select control. */
    public List<SelectItem> getValueList()
    {
        List<SelectItem> items = new ArrayList<SelectItem>();
        for (Map.Entry<Object, String> entry : getValueMap().entrySet())
        {
            items.add(new SelectItem(entry.getKey(), entry.getValue()));
        }
        return items;
    }
}
