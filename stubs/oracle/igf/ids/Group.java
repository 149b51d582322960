/* Stand-in of the identity directory API: a group of the directory, a principal of its name. */
package oracle.igf.ids;

import java.security.Principal;

public class Group implements Principal
{
  private final String name;

  public Group(String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public String getSubjectName()
  {
    return name;
  }

  /** The attribute "name" is the group's name; the directory keeps no others. */
  public String getAttributeValue(String attribute)
  {
    return "name".equals(attribute) ? name : null;
  }
}
