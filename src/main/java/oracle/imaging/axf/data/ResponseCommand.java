/*
 * One command of a mediator response for the calling application, e.g. OPEN_BROWSER with the
 * address to open.
 */
package oracle.imaging.axf.data;

import java.io.Serializable;

public class ResponseCommand implements Serializable
{
  private String command;
  private String value;

  public ResponseCommand()
  {
  }

  public ResponseCommand(String command, String value)
  {
    this.command = command;
    this.value = value;
  }

  public String getCommand()
  {
    return command;
  }

  public void setCommand(String command)
  {
    this.command = command;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public String toString()
  {
    return command + "=" + value;
  }
}
