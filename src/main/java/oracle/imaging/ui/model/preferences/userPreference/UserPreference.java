/*
 * Base of the user's preferences. The value is kept by the preference service under the
 * preference's key as a string, read on first use; a value set is pending until commit stores it.
 * The reserved value stands for "the system's default", which the subclass's getDefaultValue
 * gives.
 */
package oracle.imaging.ui.model.preferences.userPreference;

import oracle.imaging.PreferenceService;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.preferences.ImagingPreference;

public abstract class UserPreference extends ImagingADFBean implements ImagingPreference
{
    protected final String key;
    protected final Class valueType;
    protected final Object reservedForDefault;

    private String section;
    private String prompt;
    private String icon;
    private Boolean rendered = Boolean.TRUE;

    private Object displayValue;
    private boolean loaded;
    private boolean changed;

    public UserPreference(String key, Class valueType, Object reservedForDefault)
    {
        this.key = key;
        this.valueType = valueType;
        this.reservedForDefault = reservedForDefault;
    }

    public void initialize(String section, String prompt, String icon, Boolean rendered)
    {
        this.section = section;
        this.prompt = prompt;
        this.icon = icon;
        this.rendered = rendered;
    }

    /** The system's value, used while the user's value is the reserved one. */
    protected abstract Object getDefaultValue();

    /** The stored value, or the reserved one when none is stored. */
    public Object getDisplayValue()
    {
        if (!loaded)
        {
            String saved = null;
            try
            {
                PreferenceService service = getServicesFactory().getPreferenceService();
                saved = service.getUserPreference(key);
            }
            catch (Exception e)
            {
                logger.logAndIgnoreException(e);
            }
            displayValue = saved == null || saved.length() == 0 ? reservedForDefault : fromSavedString(saved);
            loaded = true;
        }
        return displayValue;
    }

    public void setDisplayValue(Object newValue)
    {
        displayValue = newValue;
        loaded = true;
        changed = true;
    }

    /** The value the user sees: the system's default in place of the reserved value. */
    protected Object getResolvedValue()
    {
        Object value = getDisplayValue();
        if (value == null || value.equals(reservedForDefault))
        {
            return getDefaultValue();
        }
        return value;
    }

    public void commit()
    {
        if (!changed)
        {
            return;
        }
        try
        {
            PreferenceService service = getServicesFactory().getPreferenceService();
            service.setUserPreference(key, toSavedString(displayValue));
            changed = false;
        }
        catch (Exception e)
        {
            reportErrorInUI(e);
        }
    }

    public void revert()
    {
        loaded = false;
        changed = false;
    }

    protected Object fromSavedString(String fromString)
    {
        if (valueType == Integer.class)
        {
            return Integer.valueOf(fromString);
        }
        if (valueType == Boolean.class)
        {
            return Boolean.valueOf(fromString);
        }
        if (valueType != null && valueType.isEnum())
        {
            try
            {
                return Enum.valueOf(valueType, fromString);
            }
            catch (IllegalArgumentException e)
            {
                return reservedForDefault;
            }
        }
        return fromString;
    }

    protected String toSavedString(Object value)
    {
        return value == null ? "" : value.toString();
    }

    public String getKey()
    {
        return key;
    }

    public String getSection()
    {
        return section;
    }

    public String getPrompt()
    {
        return prompt;
    }

    public String getIcon()
    {
        return icon;
    }

    public Boolean getRendered()
    {
        return rendered;
    }

    public boolean isReadOnly()
    {
        return false;
    }
}
