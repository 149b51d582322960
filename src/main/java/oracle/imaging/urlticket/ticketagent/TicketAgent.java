/*
 * The ticket agent's life cycle as the server's start-up and shutdown call it.
 */
package oracle.imaging.urlticket.ticketagent;

import oracle.imaging.ImagingException;

public interface TicketAgent
{
  void initialize() throws ImagingException;

  void shutdown();
}
