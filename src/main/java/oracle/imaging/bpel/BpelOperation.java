/*
 * An operation of a workflow composite's service.
 */
package oracle.imaging.bpel;

import java.io.Serializable;

/**
 * Holds only its service and name; getPayloadDefinition matches the name against the service
 * WSDL's portType operations to find the input message.
 */
public class BpelOperation implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final BpelComposite.Service service;
  private final String name;

  public BpelOperation(BpelComposite.Service service, String name)
  {
    this.service = service;
    this.name = name;
  }

  public BpelComposite.Service getService()
  {
    return service;
  }

  public String getName()
  {
    return name;
  }
}
