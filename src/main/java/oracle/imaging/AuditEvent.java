/*
 * An event of a document's history, as the repository records it: its type and the two values
 * the type names (for a copy, the source and the new document id).
 */
package oracle.imaging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

public class AuditEvent implements Serializable
{
  private static final long serialVersionUID = 1L;

  @XmlType(name = "AuditEventType")
  public static enum Type
  {
    DOCUMENT_COPY
  }

  private Type type;
  private String param1;
  private String param2;

  public Type getType()
  {
    return type;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  public String getParam1()
  {
    return param1;
  }

  public void setParam1(String param1)
  {
    this.param1 = param1;
  }

  public String getParam2()
  {
    return param2;
  }

  public void setParam2(String param2)
  {
    this.param2 = param2;
  }
}
