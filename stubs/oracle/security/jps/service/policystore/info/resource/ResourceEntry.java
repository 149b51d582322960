/* Stand-in of the platform security API: a resource of a resource type. */
package oracle.security.jps.service.policystore.info.resource;

public class ResourceEntry implements java.io.Serializable
{
  private final String resourceTypeName;
  private final String name;
  private String displayName;
  private String description;

  public ResourceEntry(String resourceTypeName, String name, String displayName, String description)
  {
    this.resourceTypeName = resourceTypeName;
    this.name = name;
    this.displayName = displayName;
    this.description = description;
  }

  /** The properties a modification names. */
  public enum Properties
  {
    PROPERTY_DISPLAY_NAME, PROPERTY_DESCRIPTION
  }

  public String getResourceName()
  {
    return name;
  }

  public String getResourceType()
  {
    return resourceTypeName;
  }

  /** The reference the resource manager changes or deletes it by: the entry itself. */
  public ResourceEntry getEntryReference()
  {
    return this;
  }

  public String getResourceTypeName()
  {
    return resourceTypeName;
  }

  public String getName()
  {
    return name;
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
}
