/*
 * A row of the configuration table AXF_ACTIONS: an action of a menu, the command it sends and whether its answer opens in a popup.
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;

public class AxfActions implements Serializable
{
  private Long actionId;
  private String displayText;
  private String commandNamespace;
  private String usePopup;

  public Long getActionId()
  {
    return actionId;
  }

  public void setActionId(Long actionId)
  {
    this.actionId = actionId;
  }

  public String getDisplayText()
  {
    return displayText;
  }

  public void setDisplayText(String displayText)
  {
    this.displayText = displayText;
  }

  public String getCommandNamespace()
  {
    return commandNamespace;
  }

  public void setCommandNamespace(String commandNamespace)
  {
    this.commandNamespace = commandNamespace;
  }

  public String getUsePopup()
  {
    return usePopup;
  }

  public void setUsePopup(String usePopup)
  {
    this.usePopup = usePopup;
  }

  public String toString()
  {
    return actionId + ":" + displayText + "=" + commandNamespace;
  }
}
