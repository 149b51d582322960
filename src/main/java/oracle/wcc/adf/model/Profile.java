/* A content profile of the content server. */
package oracle.wcc.adf.model;

import java.io.Serializable;

/**
 * Profile has read-only getters, each a cast of its entry in the inherited property map.
 */
public class Profile extends AbstractItem
{
  public String getDpName()
  {
    return (String)getProperties().get("dpName");
  }

  public String getDpDescription()
  {
    return (String)getProperties().get("dpDescription");
  }

  public String getDpTriggerValue()
  {
    return (String)getProperties().get("dpTriggerValue");
  }

  public String getDpDisplayLabel()
  {
    return (String)getProperties().get("dpDisplayLabel");
  }


  @Override
  protected Serializable getPrimaryKeyValue()
  {
    // The profile's name is its key, so a profile without a dpName entry has a null key.
    return getDpName();
  }
}
