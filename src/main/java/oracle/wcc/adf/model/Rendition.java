/* A rendition of a revision: its name, type, address and whether it is available. */
package oracle.wcc.adf.model;

import java.io.Serializable;

public class Rendition extends AbstractItem
{
  public String getRendName()
  {
    return (String)getProperties().get("rendName");
  }

  public String getRendDescription()
  {
    return (String)getProperties().get("rendDescription");
  }

  public String getRendType()
  {
    return (String)getProperties().get("rendType");
  }

  public String getRendUrl()
  {
    return (String)getProperties().get("rendUrl");
  }

  public Revision getRevision()
  {
    return (Revision)getProperties().get("revision");
  }

  public Boolean getAvailable()
  {
    return (Boolean)getProperties().get("available");
  }

  /** The label a rendition is asked for by: its name. */
  public String getRenditionLabel()
  {
    return getRendName();
  }

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getRevision() == null ? getRendName() : getRevision().getDID() + "/" + getRendName();
  }
}
