/* Stand-in of the host server core: a prefix of directory group names that marks them as roles or accounts. */
package zendatra.provider;

public class LdapGroupPrefix
{
  public String m_value;
  public String m_type;
  /** How many names deeper than the prefix a group may lie. */
  public int m_allowedDepth;
  public boolean m_useFullGroupName;

  public LdapGroupPrefix(String value, String type)
  {
    m_value = value;
    m_type = type;
  }
}
