/* An attachment of a revision: an extra rendition with its name, file and image size. */
package oracle.wcc.adf.model;

import java.io.Serializable;

/**
 * Every value lives in the property map inherited from AbstractItem, under the key that matches
 * the getter's name; each getter casts to String, so a value of another type under that key throws
 * ClassCastException.
 */
public class Attachment extends AbstractItem
{
  public String getExtRenditionName()
  {
    return (String)getProperties().get("extRenditionName");
  }

  public String getExtRenditionOriginalName()
  {
    return (String)getProperties().get("extRenditionOriginalName");
  }

  public String getExtRenditionDescription()
  {
    return (String)getProperties().get("extRenditionDescription");
  }

  /**
   * Size, width, height and the two resolutions are kept as strings, not numbers, so callers must
   * parse them and handle null when a key is absent.
   */
  public String getExtRenditionFileSize()
  {
    return (String)getProperties().get("extRenditionFileSize");
  }

  public String getExtRenditionWidth()
  {
    return (String)getProperties().get("extRenditionWidth");
  }

  public String getExtRenditionHeight()
  {
    return (String)getProperties().get("extRenditionHeight");
  }

  public String getExtRenditionPixelsPerInchVertical()
  {
    return (String)getProperties().get("extRenditionPixelsPerInchVertical");
  }

  public String getExtRenditionPixelsPerInchHorizontal()
  {
    return (String)getProperties().get("extRenditionPixelsPerInchHorizontal");
  }



  public String getExtRenditionType()
  {
    return (String)getProperties().get("extRenditionType");
  }

  /**
   * Only a stored Boolean.TRUE counts; a missing key, null or the string "true" all give false.
   */
  public boolean isAvailable()
  {
    return Boolean.TRUE.equals(getProperties().get("available"));
  }

  /**
   * The setters write into the same map the getters read, so a value set here comes back unchanged
   * from the getter with the same key.
   */
  public void setExtRenditionName(String value)
  {
    getProperties().put("extRenditionName", value);
  }

  public void setExtRenditionOriginalName(String value)
  {
    getProperties().put("extRenditionOriginalName", value);
  }

  public void setExtRenditionFileSize(String value)
  {
    getProperties().put("extRenditionFileSize", value);
  }

  public void setExtRenditionFileType(String value)
  {
    getProperties().put("extRenditionFileType", value);
  }

  /**
   * The rendition name identifies the attachment, so the key is null until setExtRenditionName has
   * stored one.
   */
  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getExtRenditionName();
  }
}
