/*
 * Represents one composite identified by a distinguished-name string, together with its domain,
 * name, revision, label, a list of services, an active flag, and a fault text and SOAP URL that
 * callers set later. The constructor splits the DN with a static regular expression and rejects
 * strings that do not match it. Services are attached afterwards through setServices. toString
 * renders the composite and then one line per service.
 */
package privador;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BpelComposite
{
  private String compositeDn;
  private String compositeName;
  private String domainID;
  private String revision;
  private String compositeLabel;
  /**
   * Stays null until setServices is called; toString checks for null before listing services.
   */
  private List<Service> services = null;
  private boolean active;
  
  protected String m_fault = "";
  protected String m_soapUrl;

  /**
   * Example: "default/OrderFlow!1.0" gives domain "default", name "OrderFlow" and revision "1.0".
   * The greedy groups split at the last '/' whose remainder contains a '!', and then at the last
   * '!' in that remainder.
   */
  public BpelComposite(String stringDN, boolean active)
  {
    this.compositeDn = stringDN;
    this.active = active;
    Matcher compositematcher = compositeDNpattern.matcher(this.compositeDn);
    if (compositematcher.matches())
    {
      // group(0) is the whole match, and matches() requires the entire string to match, so the
      // label always equals the DN.
      this.compositeLabel = compositematcher.group(0);
      this.domainID = compositematcher.group(1);
      this.compositeName = compositematcher.group(3);
      this.revision = compositematcher.group(4);
    }
    else
    {
      // Thrown when the DN has no '/' followed somewhere by a '!'. The message is the raw DN.
      throw new IllegalArgumentException(stringDN);
    }
  }

  public List<Service> getServices()
  {
    return this.services;
  }

  public void setServices(List<Service> operations)
  {
    this.services = operations;
  }

  public String getCompositeDn()
  {
    return this.compositeDn;
  }

  public String getName()
  {
    return this.compositeName;
  }

  public String getDomainID()
  {
    return this.domainID;
  }

  public String getRevision()
  {
    return this.revision;
  }

  /**
   * Replaces only the parsed revision; the DN and label still carry the original revision text.
   */
  public void setRevision(String rev)
  {
    this.revision = rev;
  }

  public boolean isActive()
  {
    return this.active;
  }

  public String getFault()
  {
    return this.m_fault;
  }

  public void setFault(String fault)
  {
    this.m_fault = fault;
  }

  public String getSoapUrl()
  {
    return this.m_soapUrl;
  }

  public void setSoapUrl(String soapUrl)
  {
    this.m_soapUrl = soapUrl;
  }

  public String getCompositeLabel()
  {
    return this.compositeLabel;
  }

  public String toString()
  {
    String lineEnd = System.getProperty("line.separator" );

    String itemSep = ", ";

    StringBuilder sb = new StringBuilder("BpelComposite");
    sb.append(lineEnd);
    sb.append(" Composite DN: ");
    sb.append(this.compositeDn);
    sb.append(itemSep);

    sb.append("Name: ");
    sb.append(this.compositeName);
    sb.append(itemSep);

    sb.append("Label: ");
    sb.append(this.compositeLabel);
    sb.append(itemSep);

    sb.append("Revision: ");
    sb.append(this.revision);

    // When no services have been set, only the composite line is produced.
    if (getServices() != null) {
      for (Service service : getServices()) {
        sb.append(lineEnd);
        sb.append(" Service: ");
        sb.append(service.getName());
        sb.append(itemSep);

        sb.append("WSDL: ");
        sb.append(service.getWsdlUrl());
      }
    }
    return sb.toString();
  }

  /**
   * Group 1 is the domain, group 3 the name and group 4 the revision; group 2 (name!revision) is
   * not read.
   */
  private static Pattern compositeDNpattern = Pattern.compile("(.*)/((.*)!(.*))");

  /**
   * Immutable record of one service: its name, its WSDL URL and the DN of the composite that owns
   * it, all fixed at construction.
   */
  public static class Service
  {
    private String serviceName = null;
    private String serviceWsdl = null;

    private String compositeDn = null;

    public Service(String compositeDn, String serviceName, String serviceWsdl)
    {
      this.serviceName = serviceName;
      this.serviceWsdl = serviceWsdl;
      this.compositeDn = compositeDn;
    }

    public String getName()
    {
      return this.serviceName;
    }

    public String getWsdlUrl() {
      return this.serviceWsdl;
    }

    public String getCompositeDn() {
      return this.compositeDn;
    }
  }

  public static Object idcVersionInfo(Object m) {
    return 
      "releaseInfo=dev,releaseRevision=$Rev: 121764 $";
  }
}
