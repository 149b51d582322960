/*
 * Exposes the URL ticket service as a SOAP endpoint. Every operation forwards its argument
 * unchanged to one TicketServiceImpl, built from the inherited wsContext after injection, which
 * finds the caller's session where login left it; as in the login service, each call clears the
 * SessionContext thread-local in a finally block.
 */
package oracle.imaging.ws;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import oracle.imaging.ImagingException;
import oracle.imaging.Ticket;
import oracle.imaging.TicketService;
import oracle.imaging.session.SessionContext;
import oracle.imaging.urlticket.TicketServiceImpl;

@WebService(serviceName = "TicketService", portName = "TicketServicePort", endpointInterface = "oracle.imaging.TicketService")
public class TicketServiceWS extends BaseWebService implements TicketService {

    private TicketServiceImpl service;

    @PostConstruct
    public void postConstruct() {
        service = new TicketServiceImpl(wsContext);
    }

    @Override
    public String createTicket(Ticket ticket) throws ImagingException {
        try {
            return service.createTicket(ticket);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void deleteTicket(String ticketId) throws ImagingException {
        try {
            service.deleteTicket(ticketId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void deleteExpiredTickets() throws ImagingException {
        try {
            service.deleteExpiredTickets();
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }
}
