/* Stand-in of the host server core: the table of users, with their attributes. */
package zendatra.shared;

import zendatra.data.DataResultSet;

public class Users extends DataResultSet
{
  /** The attribute rows (dUserName, dAttributeName, dAttributeType, dAttributePrivilege ...). */
  public DataResultSet m_attributes = new DataResultSet();

  /** What stands for a password that is not shown. */
  public static String getPasswordDash()
  {
    return "-----";
  }

  public void load(DataResultSet users)
  {
    copy(users);
  }

  public void loadAllAttributes(DataResultSet attributes)
  {
    m_attributes.copy(attributes);
  }

  /** The user of the row whose dName is the name, with its attributes; null when there is none. */
  public UserData getLocalUserData(String name)
  {
    int index = getFieldIndex("dName");
    if (index < 0 || findRow(index, name) == null)
    {
      return null;
    }
    UserData user = new UserData(name);
    user.m_properties.putAll(getCurrentRowProps());
    for (boolean more = m_attributes.first(); more; more = m_attributes.next())
    {
      if (name.equals(m_attributes.getStringValueByName("dUserName")))
      {
        user.addAttribute(m_attributes.getStringValueByName("dAttributeType"),
          m_attributes.getStringValueByName("dAttributeName"),
          Integer.parseInt(m_attributes.getStringValueByName("dAttributePrivilege")));
      }
    }
    return user;
  }

  /** Whether every user's attributes are loaded: loadAllAttributes loads them all at once. */
  public boolean isAllLocalAttributesLoaded()
  {
    return m_attributes.getNumFields() > 0;
  }
}
