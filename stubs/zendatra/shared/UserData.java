/* Stand-in of the host server core: a user, its properties and its role and account attributes. */
package zendatra.shared;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class UserData
{
  public String m_name;
  public Properties m_properties = new Properties();
  public Hashtable<String, Vector> m_attributes = new Hashtable<>();
  /** Whether the user's attributes are loaded, and whether the cached user has expired. */
  public boolean m_hasAttributesLoaded = true;
  public boolean m_isExpired;

  public UserData()
  {
  }

  /** The named user; its properties hold its name as dName. */
  public UserData(String name)
  {
    m_name = name;
    if (name != null)
    {
      m_properties.put("dName", name);
    }
  }

  public String getProperty(String key)
  {
    return m_properties.getProperty(key);
  }

  public void setProperty(String key, String value)
  {
    m_properties.put(key, value);
  }

  public Vector getAttributes(String type)
  {
    return m_attributes.get(type);
  }

  public void putAttributes(String type, Vector attribs)
  {
    m_attributes.put(type, attribs);
  }

  public void addAttribute(String type, String name, int privilege)
  {
    UserAttribInfo info = new UserAttribInfo();
    info.m_attribType = type;
    info.m_attribName = name;
    info.m_attribPrivilege = privilege;
    m_attributes.computeIfAbsent(type, k -> new Vector()).add(info);
  }

  public Properties getProperties()
  {
    return m_properties;
  }
}
