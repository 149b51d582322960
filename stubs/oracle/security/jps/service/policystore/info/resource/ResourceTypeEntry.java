/* Stand-in of the platform security API: a resource type and its actions. */
package oracle.security.jps.service.policystore.info.resource;

import java.util.List;

public class ResourceTypeEntry
{
  private final String name;
  private final List<String> actions;

  public ResourceTypeEntry(String name, List<String> actions)
  {
    this.name = name;
    this.actions = actions;
  }

  public String getName()
  {
    return name;
  }

  public List<String> getActions()
  {
    return actions;
  }
}
