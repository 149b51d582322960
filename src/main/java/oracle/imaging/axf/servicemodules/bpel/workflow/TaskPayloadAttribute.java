/*
 * A task attribute read from the task's payload by an XPath expression (AXF_XPATH_ATTRIBUTES).
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

public class TaskPayloadAttribute extends TaskAttribute
{
  private final Class<?> type;
  private final String xpath;

  public TaskPayloadAttribute(String name, Class<?> type, String xpath)
  {
    super(name, name, null);
    this.type = type;
    this.xpath = xpath;
  }

  public Class<?> getType()
  {
    return type;
  }

  public String getXpath()
  {
    return xpath;
  }
}
