/* Stand-in of the application server's web-service security policy feature: names the policy a client port uses. */
package weblogic.wsee.jws.jaxws.owsm;

import javax.xml.ws.WebServiceFeature;

public class SecurityPolicyFeature extends WebServiceFeature
{
  protected String m_policy;

  public SecurityPolicyFeature(String policy)
  {
    m_policy = policy;
    enabled = true;
  }

  public String getID()
  {
    return "weblogic.wsee.jws.jaxws.owsm.SecurityPolicyFeature";
  }
}
