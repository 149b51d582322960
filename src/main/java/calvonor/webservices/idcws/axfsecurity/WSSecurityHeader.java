/* The WS-Security header of a SOAP message: its user name token (user name and password), read through JAXB. */
package calvonor.webservices.idcws.axfsecurity;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

/**
 * Only a Security element in the WS-Security namespace below is bound to this class; a Security
 * element in another namespace does not match.
 */
@XmlRootElement(name = "Security", namespace = WSSecurityHeader.NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
public class WSSecurityHeader
{
  public static final String NAMESPACE =
    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

  /**
   * The token element must be in the same namespace, or it is skipped on unmarshal and
   * getUsernameToken returns null.
   */
  @XmlElement(name = "UsernameToken", namespace = NAMESPACE)
  protected UsernameToken usernameToken;

  public static QName getQName()
  {
    return new QName(NAMESPACE, "Security");
  }

  public static Unmarshaller createUnmarshaller() throws JAXBException
  {
    // A new JAXBContext is built on each call, so each unmarshaller is separate and should be used
    // by one thread at a time.
    return JAXBContext.newInstance(WSSecurityHeader.class).createUnmarshaller();
  }

  public UsernameToken getUsernameToken()
  {
    return usernameToken;
  }

  /** The user name and password of the header. */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class UsernameToken
  {
    @XmlElement(name = "Username", namespace = NAMESPACE)
    protected String userName;
    /**
     * Holds the text of the Password element as it was sent, or null when that element is missing.
     */
    @XmlElement(name = "Password", namespace = NAMESPACE)
    protected String passWord;

    public String getUserName()
    {
      return userName;
    }

    public String getPassWord()
    {
      return passWord;
    }
  }
}
