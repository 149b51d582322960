/* An attachment of a revision: an extra rendition with its name, file and image size. */
package oracle.wcc.adf.model;

import java.io.Serializable;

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


  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getExtRenditionName();
  }
}
