/* Stand-in of the application server's web-service policy reference: a policy's category and URI, handed to its management beans as open data. */
package weblogic.wsee.policy.deployment;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class WseePolicyReferenceInfo
{
  protected String m_category;
  protected String m_uri;

  public void setCategory(String category)
  {
    m_category = category;
  }

  public void setUri(String uri)
  {
    m_uri = uri;
  }

  public static CompositeData from(WseePolicyReferenceInfo info) throws OpenDataException
  {
    String[] names = {"category", "uri"};
    CompositeType type = new CompositeType("WseePolicyReferenceInfo", "a policy reference", names, names,
      new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING});
    return new CompositeDataSupport(type, names, new Object[] {info.m_category, info.m_uri});
  }
}
