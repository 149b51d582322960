/*
 * What a task's details carry: the names of its system attributes and the payload attributes read
 * by XPath.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskDetailsAttributes implements Serializable
{
  private List<String> attributes = new ArrayList<String>();
  private List<TaskPayloadAttribute> payloadAttributes = new ArrayList<TaskPayloadAttribute>();

  public List<String> getAttributes()
  {
    return attributes;
  }

  public void setAttributes(List<String> attributes)
  {
    this.attributes = attributes;
  }

  public List<TaskPayloadAttribute> getPayloadAttributes()
  {
    return payloadAttributes;
  }

  public void setPayloadAttributes(List<TaskPayloadAttribute> payloadAttributes)
  {
    this.payloadAttributes = payloadAttributes;
  }
}
