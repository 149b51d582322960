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


  public String getRendFormat()
  {
    return (String)getProperties().get("rendFormat");
  }

  public String getRendParams()
  {
    return (String)getProperties().get("rendParams");
  }

  public boolean isAvailable()
  {
    return Boolean.TRUE.equals(getAvailable());
  }

  /** The native file (type primary). */
  public boolean isNativeRendition()
  {
    return "primary".equals(getRendType());
  }

  /** The web-viewable file (type web). */
  public boolean isWebRendition()
  {
    return "web".equals(getRendType());
  }

  /** The metadata rendition (type metadata), fetched under the name indexData. */
  public boolean isIndexData()
  {
    return "metadata".equals(getRendType());
  }

  /** A rendition the server makes itself: native, web or metadata. */
  public boolean isSystemRendition()
  {
    return isNativeRendition() || isWebRendition() || isIndexData();
  }

  /** A rendition made when asked for (type dynamic). */
  public boolean isDynamicConversion()
  {
    return "dynamic".equals(getRendType());
  }

  /** The web-viewable file whose conversion failed (the revision's processing state F). */
  public boolean isConversionFail()
  {
    return isWebRendition() && getRevision() != null && "F".equals(getRevision().getDProcessingState());
  }

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getRevision() == null ? getRendName() : getRevision().getDID() + "/" + getRendName();
  }
}
