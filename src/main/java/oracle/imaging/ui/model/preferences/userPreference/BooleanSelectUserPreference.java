/*
 * Maps a three-state stored value (DEFAULT, FALSE, TRUE) onto a Boolean preference shown in a
 * select-one control. The stored string is parsed by fromSavedString, and getValueMap supplies the
 * choices with their labels. getValue turns the stored value into a Boolean, resolving DEFAULT
 * through the subclass's getDefaultValue. setValue goes the other way, storing a Boolean through
 * fromBoolean. Subclasses supply the key in the constructor and override getDefaultValue to return
 * a Boolean, because getValue casts that result.
 */
package oracle.imaging.ui.model.preferences.userPreference;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.faces.validator.ValidatorException;

import oracle.imaging.ui.model.preferences.BooleanPreference;

/**
 * User Preferences of type Boolean, that will be displayed / edited in a SelectOne-type UI Component.
 */
public abstract class BooleanSelectUserPreference extends SelectUserPreference implements BooleanPreference
{
    /**
     * Constructor for BooleanSelectUserPreference class object
     *
     * @param key      String - key to use to retrieve values from the configuration store.
     */
    public BooleanSelectUserPreference(String key)
    {
        // Every instance is typed by the BooleanWithDefault enum with DEFAULT as its initial
        // value, so an unset preference falls through to the subclass default.
        super(key, BooleanWithDefault.class, BooleanWithDefault.DEFAULT);
    }


    /**
     * The getValue method returns the value of the user preference.
     * If preference is defined with the default value, then returns value from system preference
     *
     * @return Boolean - the value of the user preference
     */
    public Boolean getValue()
    {
        try
        {
            // For example, a stored DEFAULT with a subclass default of Boolean.TRUE gives TRUE,
            // while a stored FALSE gives FALSE whatever the default is.
            BooleanWithDefault value = (BooleanWithDefault)super.getDisplayValue();
            return BooleanWithDefault.toBoolean(value, (Boolean)getDefaultValue());
        }
        catch (ClassCastException ex)
        {
            // Reached when the display value is not a BooleanWithDefault or getDefaultValue does
            // not return a Boolean; callers then get FALSE rather than an exception.
            logger.finer("Could not convert value to Boolean. Returning FALSE");
            return Boolean.FALSE;
        }
    }
    
    /**
     * The setValue method saves the value of the user preference.
     *
     * @param newValue the new value for this preference
     */
    public void setValue(Boolean newValue)
    {
        // A null argument is stored as DEFAULT, which hands the choice back to the system default
        // on the next getValue.
        BooleanWithDefault bwdValue = BooleanWithDefault.fromBoolean(newValue);
        super.setDisplayValue(bwdValue);
    }
        
    /**
     * The validate method validates the new value for the user perference
     *
     * @param proposedValue the proposed value for the user preference.
     *
     * @throws ValidatorException thrown if the new value is not acceptable 
     */
    public void validate(Boolean proposedValue) throws ValidatorException
    {
    }
    
    /**
     * Matching ignores case, so a saved "true" or "True" both give TRUE; any other text, null
     * included, yields the inherited reservedForDefault value after a log entry.
     */
    protected Object fromSavedString(String fromString)
    {
        if (BooleanWithDefault.TRUE.toString().equalsIgnoreCase(fromString))
            return BooleanWithDefault.TRUE;
        else if (BooleanWithDefault.FALSE.toString().equalsIgnoreCase(fromString))
            return BooleanWithDefault.FALSE;
        else if (BooleanWithDefault.DEFAULT.toString().equalsIgnoreCase(fromString))
            return BooleanWithDefault.DEFAULT;
        else
        {
            logger.fine("Cannot convert external value to internal format. Returning default. ");
            return reservedForDefault;
        }
    }

    // Following methods handle display issues for Boolean Select Prefs
    protected String toDisplayString(BooleanWithDefault obj)
    {
        BooleanWithDefault value = obj;
        switch (value)
        {
        case DEFAULT:
            return getResourceStrings().getUserViewerString("BOOLEAN_PREFERENCES_DEFAULT");
        case FALSE:
            return getResourceStrings().getUserViewerString("BOOLEAN_PREFERENCES_FALSE");
        case TRUE:
            return getResourceStrings().getUserViewerString("BOOLEAN_PREFERENCES_TRUE");
        default:
            return super.toDisplayString((Enum)obj);
        }
    }
    
    /**
     * A LinkedHashMap keeps insertion order, so the select lists DEFAULT, FALSE, TRUE in that
     * order; the initial capacity is the number of enum constants.
     */
    protected Map<Object, String> getValueMap()
    {
        Map<Object, String> retMap = new LinkedHashMap<Object, String>(BooleanWithDefault.values().length);
        retMap.put(BooleanWithDefault.DEFAULT,
                   toDisplayString(BooleanWithDefault.DEFAULT));
        retMap.put(BooleanWithDefault.FALSE,
                   toDisplayString(BooleanWithDefault.FALSE));
        retMap.put(BooleanWithDefault.TRUE,
                   toDisplayString(BooleanWithDefault.TRUE));
        return retMap;
    }
    
    /**
     * DEFAULT is kept separate from FALSE so that "not chosen by the user" survives storage and
     * can be resolved later against the system default.
     */
    protected enum BooleanWithDefault
    {
        DEFAULT,
        FALSE,
        TRUE;

        public static BooleanWithDefault fromBoolean(Boolean fromValue)
        {
            // Comparison is by reference to the Boolean constants; null, or any Boolean that is
            // not the same object as Boolean.TRUE or Boolean.FALSE, maps to DEFAULT.
            if (fromValue==Boolean.TRUE)
                return TRUE;
            else if (fromValue==Boolean.FALSE)
                return FALSE;
            return DEFAULT;
        }

        public static Boolean toBoolean(BooleanWithDefault fromValue, Boolean defaultValue)
        {
            if (fromValue==TRUE)
                return Boolean.TRUE;
            if (fromValue==FALSE)
                return Boolean.FALSE;
            // DEFAULT and null both return defaultValue unchanged, which may itself be null if the
            // caller passes null.
            return defaultValue;
        }
    }
}
