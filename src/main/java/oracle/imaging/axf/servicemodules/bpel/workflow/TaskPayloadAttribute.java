/*
 * A task attribute read from the task's payload by an XPath expression (AXF_XPATH_ATTRIBUTES), of
 * the value type T. Two are equal when they have the same name and expression.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

public class TaskPayloadAttribute<T> extends TaskAttribute
{
  private final Class<T> type;
  private final String xpath;

  public TaskPayloadAttribute(String name, Class<T> type, String xpath)
  {
    super(name, name, null);
    this.type = type;
    this.xpath = xpath;
  }

  public String getXpath()
  {
    return xpath;
  }

  public boolean equals(Object other)
  {
    return other instanceof TaskPayloadAttribute && getName().equals(((TaskPayloadAttribute<?>) other).getName())
      && xpath.equals(((TaskPayloadAttribute<?>) other).xpath);
  }

  public int hashCode()
  {
    return getName().hashCode();
  }
}
