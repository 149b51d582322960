/*
 * An element of a workflow operation's payload, as its WSDL's schema defines it: a simple element
 * (its XML type) or a complex one with its parts. Its id is its path from the payload's root.
 */
package oracle.imaging.bpel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BpelPayloadItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String name;
  private final String type;
  private final boolean required;
  private final List<BpelPayloadItem> complexItemParts = new ArrayList<BpelPayloadItem>();

  public BpelPayloadItem(String id, String name, String type, boolean required)
  {
    this.id = id;
    this.name = name;
    this.type = type;
    this.required = required;
  }

  public String getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  /** The XML schema type of a simple element ("string", "int", ...), null for a complex one. */
  public String getType()
  {
    return type;
  }

  public boolean isRequired()
  {
    return required;
  }

  public boolean isSimpleType()
  {
    return type != null;
  }

  public boolean isComplexType()
  {
    return type == null;
  }

  public List<BpelPayloadItem> getComplexItemParts()
  {
    return complexItemParts;
  }
}
