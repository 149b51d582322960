/*
 * One attribute of a workflow task as the framework shows it: its key, the label to display and
 * its value.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;

public class TaskAttribute implements Serializable
{
  private final String name;
  private String displayName;
  private Object value;

  public TaskAttribute(String name, String displayName, Object value)
  {
    this.name = name;
    this.displayName = displayName;
    this.value = value;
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

  public Object getValue()
  {
    return value;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  public String toString()
  {
    return name + "=" + value;
  }
}
