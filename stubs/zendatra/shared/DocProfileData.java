/* Stand-in of the host server core: a document rule or profile. */
package zendatra.shared;

public class DocProfileData
{
  public String m_name;
}
