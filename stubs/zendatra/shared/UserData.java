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

  public void setProperties(Properties props)
  {
    m_properties = props;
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

  public void addAttribute(String type, String name, String privilege)
  {
    addAttribute(type, name, Integer.parseInt(privilege.trim()));
  }

  /** Takes the other user's attributes (copies of their lists) in place of its own. */
  public void copyAttributes(UserData user)
  {
    m_attributes = new Hashtable<>();
    user.m_attributes.forEach((type, list) -> m_attributes.put(type, new Vector(list)));
    m_hasAttributesLoaded = user.m_hasAttributesLoaded;
  }

  /** Takes the other user's name and profile values. */
  public void copyUserProfile(UserData user)
  {
    m_name = user.m_name;
    m_properties = (Properties) user.m_properties.clone();
  }

  public Properties getProperties()
  {
    return m_properties;
  }

  /** Makes sure the user has attribute lists (roles, accounts), empty where none; with reset, new empty ones. */
  public void checkCreateAttributes(boolean reset)
  {
    for (String type : new String[] {"role", "account"})
    {
      if (reset || m_attributes.get(type) == null)
      {
        m_attributes.put(type, new Vector());
      }
    }
  }

  /** The user's personalization topic, read from the user's profile directory. */
  public TopicInfo getTopicInfo(String topic)
  {
    try
    {
      return new zendatra.server.UserProfileEditor(zendatra.server.UserProfileManager.makeUserProfileDirectoryNameEx(m_name))
        .loadTopicInfo(topic);
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
