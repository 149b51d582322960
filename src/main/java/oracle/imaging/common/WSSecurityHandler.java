/*
 * Reads the WS-Security header of a web-service call that the container did not authenticate: the
 * UsernameToken's user name and password are logged in through the application server's
 * authentication service and the subject of that user is answered. A header that is missing or
 * unreadable is an InvalidSecurity fault, a user that fails to log in a FailedAuthentication fault.
 */
package oracle.imaging.common;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.MessageHeaders;

import weblogic.security.URLCallbackHandler;
import weblogic.security.services.Authentication;

public class WSSecurityHandler
{
  private static final String WSSE =
    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

  public static Subject processHeader(MessageContext messageContext)
  {
    MessageHeaders headers = (MessageHeaders) messageContext.get("com.sun.xml.ws.api.message.HeaderList");
    Header header = headers == null ? null : headers.get(new QName(WSSE, "Security"), true);
    if (header == null)
    {
      throwSOAPFaultException("InvalidSecurity", "InvalidSecurity : error in processing the WS-Security security header");
    }
    String username = null;
    String password = null;
    try
    {
      XMLStreamReader reader = header.readHeader();
      while (reader.hasNext())
      {
        if (reader.next() == XMLStreamReader.START_ELEMENT && WSSE.equals(reader.getNamespaceURI()))
        {
          if ("Username".equals(reader.getLocalName()))
          {
            username = reader.getElementText().trim();
          }
          else if ("Password".equals(reader.getLocalName()))
          {
            password = reader.getElementText();
          }
        }
      }
    }
    catch (XMLStreamException e)
    {
      throwSOAPFaultException("InvalidSecurity", "InvalidSecurity : error in processing the WS-Security security header");
    }
    if (username == null)
    {
      throwSOAPFaultException("InvalidSecurity", "InvalidSecurity : error in processing the WS-Security security header");
    }
    try
    {
      return Authentication.login(new URLCallbackHandler(username, password));
    }
    catch (LoginException e)
    {
      throwSOAPFaultException("FailedAuthentication", "FailedAuthentication : The security token cannot be authenticated.");
      return null;
    }
  }

  public static void throwSOAPFaultException(String code, String description)
  {
    try
    {
      throw new SOAPFaultException(SOAPFactory.newInstance().createFault(description, new QName(WSSE, code)));
    }
    catch (SOAPException e)
    {
      throw new RuntimeException(SOAPException.class.getName(), e);
    }
  }
}
