/*
 * A composite deployed on the workflow server, by its distinguished name ("name!revision"), and
 * the services it publishes.
 */
package oracle.imaging.bpel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BpelComposite implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** A service of a composite and the WSDL that describes it. */
  public static class Service implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final String compositeDn;
    private final String name;
    private final String wsdl;

    public Service(String compositeDn, String name, String wsdl)
    {
      this.compositeDn = compositeDn;
      this.name = name;
      this.wsdl = wsdl;
    }

    public String getCompositeDn()
    {
      return compositeDn;
    }

    public String getName()
    {
      return name;
    }

    public String getWsdl()
    {
      return wsdl;
    }
  }

  private final String compositeDn;
  private final boolean deployed;
  private List<Service> services = new ArrayList<Service>();

  public BpelComposite(String compositeDn, boolean deployed)
  {
    this.compositeDn = compositeDn;
    this.deployed = deployed;
  }

  public String getCompositeDn()
  {
    return compositeDn;
  }

  /** Whether the composite is deployed (active) on the server. */
  public boolean isActive()
  {
    return deployed;
  }

  /** The composite as a person reads it: its name and, from its distinguished name, its revision ("name (revision)"). */
  public String getCompositeLabel()
  {
    int bang = compositeDn.indexOf('!');
    return (bang < 0) ? compositeDn : compositeDn.substring(0, bang) + " (" + compositeDn.substring(bang + 1) + ")";
  }

  public List<Service> getServices()
  {
    return services;
  }

  public void setServices(List<Service> services)
  {
    this.services = services;
  }
}
