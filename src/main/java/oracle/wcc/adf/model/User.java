/* A user of the content server: name, full name, e-mail, locale, language and time zone, and what the profile page edits. */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Each getter and setter reads or writes one key of the inherited property map; a getter returns
 * null for a key never set.
 */
public class User extends AbstractItem
{
  public String getDName()
  {
    return (String)getProperties().get("dName");
  }

  public void setDName(String value)
  {
    getProperties().put("dName", value);
  }

  public String getDFullName()
  {
    return (String)getProperties().get("dFullName");
  }

  public void setDFullName(String value)
  {
    getProperties().put("dFullName", value);
  }

  public String getDEmail()
  {
    return (String)getProperties().get("dEmail");
  }

  public void setDEmail(String value)
  {
    getProperties().put("dEmail", value);
  }

  public String getDUserLocale()
  {
    return (String)getProperties().get("dUserLocale");
  }

  public void setDUserLocale(String value)
  {
    getProperties().put("dUserLocale", value);
  }

  /**
   * Of the user's values, dUserLanguageId alone has no setter here.
   */
  public String getDUserLanguageId()
  {
    return (String)getProperties().get("dUserLanguageId");
  }

  public String getDUserTimeZone()
  {
    return (String)getProperties().get("dUserTimeZone");
  }

  public void setDUserTimeZone(String value)
  {
    getProperties().put("dUserTimeZone", value);
  }

  /**
   * The extended info sits under the key "$ExtendedInfo$" in the same map; the getter returns null
   * if nothing was stored there.
   */
  public ExtendedInfo getExtendedInfo()
  {
    return (ExtendedInfo)getProperties().get("$ExtendedInfo$");
  }

  /** A value and its label (a locale or a time zone). */
  public static final class NamedValue implements Serializable
  {
    /**
     * m_Value is the value itself, while m_Name is the label shown for it.
     */
    private final String m_Value;
    private final String m_Name;

    public NamedValue(String value, String name)
    {
      m_Value = value;
      m_Name = name;
    }

    public String getValue()
    {
      return m_Value;
    }

    public String getName()
    {
      return m_Name;
    }
  }

  /** What the profile page shows beside the user's values: the choices and which values the user overrides. */
  public static final class ExtendedInfo implements Serializable
  {
    private final String m_DUserType;
    private final long m_DUserSourceFlags;
    private final Timestamp m_DUserArriveDate;
    private final Timestamp m_DUserChangeDate;
    /**
     * The constructor stores the caller's lists and map as they are, without copying, so later
     * changes the caller makes to them show through these getters.
     */
    private final List<NamedValue> m_AvailableLocales;
    private final List<NamedValue> m_AvailableTimeZones;
    private final Map<String, Boolean> m_OverriddenPreferences;

    public ExtendedInfo(String dUserType, long dUserSourceFlags, Timestamp dUserArriveDate, Timestamp dUserChangeDate,
      List<NamedValue> availableLocales, List<NamedValue> availableTimeZones, Map<String, Boolean> overriddenPreferences)
    {
      m_DUserType = dUserType;
      m_DUserSourceFlags = dUserSourceFlags;
      m_DUserArriveDate = dUserArriveDate;
      m_DUserChangeDate = dUserChangeDate;
      m_AvailableLocales = availableLocales;
      m_AvailableTimeZones = availableTimeZones;
      m_OverriddenPreferences = overriddenPreferences;
    }

    public String getDUserType()
    {
      return m_DUserType;
    }

    public List<NamedValue> getAvailableLocales()
    {
      return m_AvailableLocales;
    }

    public List<NamedValue> getAvailableTimeZones()
    {
      return m_AvailableTimeZones;
    }

    /** Whether the user's own value of the property overrides the source's. */
    public boolean isPreferenceOverridden(String property)
    {
      // m_OverriddenPreferences must not be null here; with the map {"dEmail": true}, "dEmail"
      // gives true, while "dFullName" (absent) or a false or null entry gives false.
      return Boolean.TRUE.equals(m_OverriddenPreferences.get(property));
    }
  }

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    // The user's name dName is the key.
    return getDName();
  }
}
