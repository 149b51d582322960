/* The properties of an authenticated user of a session, kept for the session. */
package oracle.wcc.adf.model.impl;

import oracle.wcc.adf.model.UserProperties;
import oracle.wcc.adf.model.WccSession;

final class UserPropertiesImpl implements UserProperties
{
  private final WccSession m_WccSession;

  UserPropertiesImpl(WccSession wccSession)
  {
    m_WccSession = wccSession;
  }

  /**
   * Declared after the constructor but initialized before its body runs, as all field initializers
   * are; it holds both string and list properties in one map.
   */
  private final java.util.Map<String, java.io.Serializable> m_Properties = new java.util.concurrent.ConcurrentHashMap<String, java.io.Serializable>();

  public String getProperty(String name)
  {
    // Casts to String, so the name must be absent or have been set by setProperty.
    return (String)m_Properties.get(name);
  }

  public void setProperty(String name, String value)
  {
    // ConcurrentHashMap refuses null values, so a null value removes the property instead.
    if (value == null)
    {
      m_Properties.remove(name);
    }
    else
    {
      m_Properties.put(name, value);
    }
  }

  @SuppressWarnings("unchecked")
  public java.util.ArrayList<String> getListProperty(String name)
  {
    java.util.ArrayList<String> values = (java.util.ArrayList<String>)m_Properties.get(name);
    // Returns a copy, and setListProperty stores a copy, so no list held outside shares storage
    // with the stored one.
    return values == null ? null : new java.util.ArrayList<String>(values);
  }

  public void setListProperty(String name, java.util.ArrayList<String> values)
  {
    if (values == null)
    {
      m_Properties.remove(name);
    }
    else
    {
      m_Properties.put(name, new java.util.ArrayList<String>(values));
    }
  }
}
