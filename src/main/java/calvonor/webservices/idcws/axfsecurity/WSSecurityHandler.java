/*
 * Extracts the user name and password from the WS-Security header of an incoming SOAP message and
 * turns any problem into a SOAP fault. As a handler it only declares that it understands that
 * header and lets every message and fault pass unchanged; the actual work happens when a caller
 * passes the message context to the static processHeader. Every failure goes through
 * throwSOAPFaultException, which always throws, so processHeader returns only when a token was
 * read.
 */
package calvonor.webservices.idcws.axfsecurity;

import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.HeaderList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Handles the WS-Security header
 */
public class WSSecurityHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<QName> getHeaders() {
        Set<QName> headers = new HashSet<QName>();
        // Listing the header here tells the JAX-WS runtime that this handler understands it, so a
        // mustUnderstand WS-Security header does not cause a fault before the service runs.
        headers.add(WSSecurityHeader.getQName());
        return headers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close(MessageContext context) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Returning true continues the handler chain without touching the message.
        return true;
    }

    /**
     * Process the Header
     * @param messageContext
     * @return HashMap<String, String>
     */
    public static HashMap<String, String>  processHeader(final MessageContext messageContext) {
        HashMap<String, String> credentials = new HashMap<String, String>();
        HeaderList headerList = (HeaderList)
           messageContext.get("com.sun.xml.ws.api.message.HeaderList");
        // The true argument marks the header as understood as it is fetched.
        Header wssecHeader = headerList.get(WSSecurityHeader.getQName(), true);
        if (wssecHeader != null) {
            WSSecurityHeader wseeData;
            try {
                wseeData =
                  (WSSecurityHeader)wssecHeader.readAsJAXB(WSSecurityHeader.createUnmarshaller());
                if (wseeData.getUsernameToken() == null) {
                    throwSOAPFaultException("InvalidSecurity", "InvalidSecurity : error in processing the WS-Security security header");
                }
                String username = wseeData.getUsernameToken().getUserName();
                String password = wseeData.getUsernameToken().getPassWord();
                try {
                    // The map holds at most one entry, keyed by user name; a failure while storing
                    // it becomes a FailedAuthentication fault.
                    credentials.put(username, password);
                } catch (Exception e) {
                    throwSOAPFaultException("FailedAuthentication",
                                            "FailedAuthentication : The security token cannot be authenticated.");
                }
            } catch (JAXBException e) {
                throwSOAPFaultException("InvalidSecurity", "InvalidSecurity : error in processing the WS-Security security header");
            }
        } else {
            // A message with no WS-Security header gets the same InvalidSecurity fault as one
            // whose header cannot be unmarshalled.
            throwSOAPFaultException("InvalidSecurity", "InvalidSecurity : error in processing the WS-Security security header");

        }
        return (credentials);
    }

    /**
     * Throws a SOAPFaultException
     * @param code
     * @param description
     */
    public static void throwSOAPFaultException(String code, String description) {
        try {
            SOAPFactory soapFactory = SOAPFactory.newInstance();
            // The fault code is qualified by the WS-Security extension namespace, so clients see
            // codes such as InvalidSecurity in that namespace.
            QName faultCode = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                        code);
            SOAPFault soapFault = soapFactory.createFault(description, faultCode);
            throw new SOAPFaultException(soapFault);
        } catch (SOAPException f) {
            // If no SOAP fault can be built, the failure is rethrown unchecked, with the
            // SOAPException class name as its message.
            throw new RuntimeException(SOAPException.class.getName(), f);
        }
    }

    /**
     * Returns version information.
     **/
    static public Object idcVersionInfo(Object ignore) {
        return "releaseInfo=dev,releaseRevision=$Rev: 141159 $";
    }

}
