/*
 * A user preference that is a number between a minimum and a maximum; the reserved number stands
 * for the system's default.
 */
package oracle.imaging.ui.model.preferences.userPreference;

import oracle.imaging.ui.model.preferences.IntegerPreference;

public abstract class IntegerUserPreference extends UserPreference implements IntegerPreference
{
    private int minimum = Integer.MIN_VALUE;
    private int maximum = Integer.MAX_VALUE;

    public IntegerUserPreference(String key, Integer reservedForDefault)
    {
        super(key, Integer.class, reservedForDefault);
    }

    public void initialize(String section, String prompt, String icon, Boolean rendered, int minimum, int maximum)
    {
        initialize(section, prompt, icon, rendered);
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public Integer getValue()
    {
        return (Integer)getResolvedValue();
    }

    public void setValue(Integer newValue)
    {
        setDisplayValue(newValue);
    }

    public int getMinimum()
    {
        return minimum;
    }

    public int getMaximum()
    {
        return maximum;
    }
}
