/* Stand-in of the platform security API: a resource type and its actions. */
package oracle.security.jps.service.policystore.info.resource;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ResourceTypeEntry implements java.io.Serializable
{
  private final String name;
  private final Set<String> actions;
  private String displayName;
  private String description;

  public ResourceTypeEntry(String name, List<String> actions)
  {
    this.name = name;
    this.actions = new LinkedHashSet<String>(actions);
  }

  public String getName()
  {
    return name;
  }

  public Set<String> getActions()
  {
    return actions;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  /** The reference the resource type manager deletes it by: the entry itself. */
  public ResourceTypeEntry getEntryReference()
  {
    return this;
  }
}
