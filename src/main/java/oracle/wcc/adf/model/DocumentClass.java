/* A document class of the content server. */
package oracle.wcc.adf.model;

import java.io.Serializable;

/**
 * Values come from the inherited property map by key; each getter casts to String and gives null
 * when its key is absent.
 */
public class DocumentClass extends AbstractItem
{
  public String getDDocClass()
  {
    return (String)getProperties().get("dDocClass");
  }

  public String getDDocClassDescription()
  {
    return (String)getProperties().get("dDocClassDescription");
  }

  public String getDDefaultProfile()
  {
    return (String)getProperties().get("dDefaultProfile");
  }


  @Override
  protected Serializable getPrimaryKeyValue()
  {
    // The class name is the primary key, so it is null until dDocClass is in the map.
    return getDDocClass();
  }
}
