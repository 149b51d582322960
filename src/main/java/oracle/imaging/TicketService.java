/*
 * Defines the web service contract for tickets: creating one returns a string, deleting one works
 * by id, and expired tickets can be purged, with each failure reported as ImagingException.
 */
package oracle.imaging;

import javax.jws.WebService;

/**
 * Interface to manage tickets
 */
@WebService
public interface TicketService 
{
   public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 120175 $";

   /**
    * Creates the given ticket.
    */
   public String createTicket(Ticket ticket) throws ImagingException;

   /**
    * Deletes the given ticket
    */
   public void deleteTicket(String ticketId) throws ImagingException;
   
   /**
    * Delete any expired tickets
    */
   public void deleteExpiredTickets() throws ImagingException;
}
