/* Stand-in of the process server's management facade: a composite's service, its WSDL and the messages sent to it. */
package oracle.soa.management.facade;

import oracle.fabric.common.NormalizedMessage;

public interface Service
{
  String getName();

  String getWSDLURL();

  /** Sends a one-way message to the operation. */
  void post(String operation, NormalizedMessage message) throws Exception;

  /** Sends a request to the operation; the reply, none while the instance runs. */
  NormalizedMessage request(String operation, NormalizedMessage message) throws Exception;
}
