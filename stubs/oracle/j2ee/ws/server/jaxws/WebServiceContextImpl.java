/*
 * Stand-in of the application server's web-service runtime: the context of the web-service request
 * being served on this thread. Its handler (declared on the endpoints of the web tier's
 * sun-jaxws.xml) keeps each inbound message's context for the thread that runs the endpoint.
 */
package oracle.j2ee.ws.server.jaxws;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;
import javax.xml.namespace.QName;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import org.w3c.dom.Element;

public class WebServiceContextImpl implements WebServiceContext
{
  static final ThreadLocal<MessageContext> s_current = new ThreadLocal<>();

  public MessageContext getMessageContext()
  {
    return s_current.get();
  }

  public Principal getUserPrincipal()
  {
    return null;
  }

  public boolean isUserInRole(String role)
  {
    return false;
  }

  public EndpointReference getEndpointReference(Element... referenceParameters)
  {
    throw new UnsupportedOperationException();
  }

  public <T extends EndpointReference> T getEndpointReference(Class<T> clazz, Element... referenceParameters)
  {
    throw new UnsupportedOperationException();
  }

  /** Keeps the context of each inbound message for the endpoint. */
  public static class Handler implements SOAPHandler<SOAPMessageContext>
  {
    public boolean handleMessage(SOAPMessageContext context)
    {
      if (!(Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))
      {
        s_current.set(context);
      }
      return true;
    }

    public boolean handleFault(SOAPMessageContext context)
    {
      return true;
    }

    public void close(MessageContext context)
    {
    }

    public Set<QName> getHeaders()
    {
      return Collections.emptySet();
    }
  }
}
