/*
 * Creates, fetches and deletes URL tickets, each a set of name/value parameters stored through
 * SystemManager under a random UUID id. createTicket validates the ticket and its parameters,
 * forces single-use tickets to expire, assigns the id, links each parameter back to its ticket and
 * saves it. getTicket and deleteTicket both reject ids that are blank or do not parse as a UUID
 * before any lookup, and getTicket removes a single-use ticket as soon as it has been read. Every
 * operation is wrapped in enterServiceOperation and exitServiceOperation, with the exit in a
 * finally block, so timing is logged even when an exception is thrown.
 */
package oracle.imaging.urlticket;

import java.util.Date;
import java.util.UUID;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.Ticket;
import oracle.imaging.TicketParameter;
import oracle.imaging.TicketService;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

/**
 * Implementation of the service to maintain Tickets.
 *
 */
public class TicketServiceImpl extends BaseServiceImpl implements TicketService {

    /**
     * All ticket persistence for this service instance goes through this one SystemManager.
     */
    private SystemManager sysMgr = new SystemManager();

    /**
     * Creates a new TicketServiceImpl object.
     */
    public TicketServiceImpl() {
        super();
    }

    /**
     * Creates a new TicketServiceImpl object.
     * @param wsContext The user's web service context.
     */
    public TicketServiceImpl(WebServiceContext wsContext) {
        super(wsContext);
    }

    /**
     * Creates a new TicketServiceImpl object.
     * @param sessionData The SessionData object to be used.
     */
    public TicketServiceImpl(SessionData sessionData) {
        super(sessionData);
    }
    
    /**
     * Creates a new URL ticket based on the information provided.
     * @param ticket Information about the ticket to be created.
     * @return The Id of the new ticket.
     * @throws ImagingException on any error
     */
    public String createTicket(Ticket ticket) throws ImagingException {
        
        // Started before the try block so that the finally block can always close it.
        TimingLogPoint logPoint = enterServiceOperation("createTicket");
        
        try {
            // Ensure a valid Ticket was provided
            if (ticket == null) {
                throw new ImagingException(SessionContext.getUserLocale(),"TCM-14000", new String[0]);
            }
            
            // Ensure a valid expiration date was provided
            if (ticket.getTicketExpires() && !ticket.getSingleUse()) {
                // Only expiring multi-use tickets need a date here; it is compared with the
                // current time at the moment of the call, so a date already past is rejected.
                Date expirationDate = ticket.getExpiration();                
                if (expirationDate == null) {
                    throw new ImagingException(SessionContext.getUserLocale(),"TCM-14001", new String[0]);
                }
                else if (expirationDate.before(new Date())) {
                    throw new ImagingException(SessionContext.getUserLocale(),"TCM-14008", new String[0]);
                }
            }
            else if (ticket.getSingleUse()) {
                // A single-use ticket without a date gets the creation time as its expiration, and
                // it is always marked as expiring; a date that is already past is not rejected on
                // this path.
                if (ticket.getExpiration() == null) {
                    logger.fine("Setting ticket expiration to current date and time");
                    ticket.setExpiration(new Date());
                }
                ticket.setTicketExpires(true);
            }      

            // Make sure there are some parameters associated with the ticket
            if (ticket.getParameters() == null || ticket.getParameters().size() == 0) {
                // The id is assigned only after this check, but a later parameter failure still
                // leaves the new id set on the caller's ticket object even though nothing is
                // saved.
                throw new ImagingException(SessionContext.getUserLocale(),"TCM-14002", new String[0]);
            }

            // Generate a new ticket ID
            ticket.setId(UUID.randomUUID().toString());

            // Sanity check to make sure parameters were entered correctly
            for (TicketParameter param: ticket.getParameters()) {
                
                // Make sure the parameter name is valid
                String paramName = param.getParameterName();
                // The blank test trims the name, but the length limit measures the untrimmed
                // string, so "  a  " passes and counts as five characters.
                if (paramName == null || paramName.trim().length() == 0) {
                    throw new ImagingException(SessionContext.getUserLocale(),"TCM-14003", new String[] {(paramName!=null)?paramName:""});
                }
                
                // Make sure the parameter name does not exceed the max length
                else if (paramName.length() > 200) {
                    // The limit is on the raw string: a name of 200 characters passes and one of
                    // 201 fails.
                    throw new ImagingException(SessionContext.getUserLocale(),"TCM-14009", new String[] {paramName});                    
                }
                
                // Make sure the parameter value is valid
                String paramVal = param.getParameterValue();
                if (paramVal == null || paramVal.trim().length() == 0) {
                    // Values follow the same rules as names; the blank-value error carries the
                    // parameter name, while the too-long error carries the value itself.
                    throw new ImagingException(SessionContext.getUserLocale(),"TCM-14004", new String[] {param.getParameterName()});
                }
                
                // Make sure the parameter value does not exceed the max length
                else if (paramVal.length() > 200) {
                    throw new ImagingException(SessionContext.getUserLocale(),"TCM-14010", new String[] {paramVal});                    
                }
                                                   
                // Ensure the parameters point back to the parent ticket
                param.setSourceTicket(ticket);                
            }

            // Store the ticket
            logger.finest("Saving ticket to database");
            // Reached only after every parameter passes, so a failure on any parameter throws
            // before anything is stored.
            sysMgr.saveTicket(ticket);

            // The returned id is the generated UUID string that getTicket and deleteTicket expect.
            return ticket.getId();
        }
        finally { exitServiceOperation(logPoint); }
    }

    /**
     * Deletes the ticket associated with the Id provided.
     * @param ticketId The Id of the ticket to be deleted
     * @throws ImagingException Thrown if the Id is invalid or no ticket was found.
     */
    public void deleteTicket(String ticketId) throws ImagingException {
        
        TimingLogPoint logPoint = enterServiceOperation("deleteTicket");
                
        try {
            // Ensure a valid ticket ID was provided
            if (ticketId == null || ticketId.trim().length() == 0) {
                throw new ImagingException(SessionContext.getUserLocale(),"TCM-14005", new String[0]);
            }
            else {
                try {
                    // Parsing checks only the format; the parsed result is discarded and the
                    // original string is used for the lookup. Any parse failure becomes the same
                    // TCM-14005 error as a blank id, with the cause attached.
                    UUID.fromString(ticketId);
                }
                catch (Exception e) {
                    throw new ImagingException(SessionContext.getUserLocale(), e,"TCM-14005", new String[0]);
                }
            }

            logger.finest("Loading ticket from database");            
            // An unknown id is an error here, whereas getTicket returns null for it.
            Ticket delTicket = sysMgr.getTicket(ticketId);
            if (delTicket == null) {
                throw new ImagingException(SessionContext.getUserLocale(),"TCM-14006", new String[] {ticketId});
            }

            // Remove the ticket from the system
            logger.finest("Removing ticket from system");
            sysMgr.deleteTicket(delTicket);
        }
        finally { exitServiceOperation(logPoint); }
    }

    /**
     * Retrieves the ticket associated to the Id provided.
     * @param ticketId The Id of the ticket to be retrieved.
     * @return The ticket associated to the Id provided, null if no ticket was found.
     * @throws ImagingException Thrown if the Id is invalid.
     */
    public Ticket getTicket(String ticketId) throws ImagingException {
        
        TimingLogPoint logPoint = enterServiceOperation("getTicket");
        
        try {
            // Ensure a valid ticket ID was provided
            if (ticketId == null || ticketId.trim().length() == 0) {
                throw new ImagingException(SessionContext.getUserLocale(),"TCM-14005", new String[0]);
            }
            else {
                try {
                    UUID.fromString(ticketId);
                }
                catch (Exception e) {
                    throw new ImagingException(SessionContext.getUserLocale(), e,"TCM-14005", new String[0]);
                }
            }

            logger.finest("Loading ticket from database");    
            // A missing ticket gives a null result with no error.
            Ticket requestedTicket = sysMgr.getTicket(ticketId);
            
            // If the retrieved ticket is a single use ticket, delete it once it has been retrieved
            if (requestedTicket != null && requestedTicket.getSingleUse()) {
                logger.fine("Requested ticket is single use, deleting from system");
                // The ticket is deleted before it is returned, so a second getTicket with the same
                // id returns null. If the deletion throws, the ticket is not returned. The nested
                // call opens its own service operation inside this one.
                deleteTicket(requestedTicket.getId());
            }

            return requestedTicket;
        }
        finally { exitServiceOperation(logPoint); }
    }

    /**
     * Delete expired tickets (if any exist) from the system.
     * @throws ImagingException on any error
     */
    public void deleteExpiredTickets() throws ImagingException {
        
        TimingLogPoint logPoint = enterServiceOperation("deleteExpiredTickets");
        
        try {
            logger.finest("Removing expired tickets from database");
            // SystemManager decides which tickets count as expired.
            sysMgr.deleteExpiredTickets();
        }
        finally { exitServiceOperation(logPoint); }
    }
}
