/*
 * Tests `TicketServiceImpl` as the administrator with tickets carrying one `documentId` parameter.
 * The tests cover reading, consumption of single-use tickets, removal of expired tickets, and the
 * error codes for invalid tickets, ids and missing sessions. Tickets are kept in `SystemManager`,
 * which is cleared before each test.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.Locale;

import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.imaging.urlticket.TicketServiceImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TicketServiceTest
{
  private final TicketServiceImpl service =
    new TicketServiceImpl(new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false));

  @BeforeEach
  void clear()
  {
    SystemManager.clear();
  }

  private static Ticket ticket(boolean singleUse, Date expiration)
  {
    Ticket t = new Ticket();
    t.setSingleUse(singleUse);
    // The expiry flag is set only when a date is given; `null` yields a ticket that does not
    // expire.
    t.setTicketExpires(expiration != null);
    t.setExpiration(expiration);
    t.addParameter(new TicketParameter("documentId", "1.42"));
    return t;
  }

  @Test
  void ticketIsCreatedReadAndSingleUseTicketIsGoneAfterOneRead() throws Exception
  {
    String id = service.createTicket(ticket(false, null));
    assertEquals("1.42", service.getTicket(id).getValueForParameter("documentId"));
    // A multi-use ticket can be read again after the first read.
    assertNotNull(service.getTicket(id));

    String once = service.createTicket(ticket(true, null));
    assertNotNull(service.getTicket(once));
    // A single-use ticket is returned once and is gone on the next read.
    assertNull(service.getTicket(once));
  }

  @Test
  void expiredTicketsAreDeletedAndLiveOnesKept() throws Exception
  {
    String live = service.createTicket(ticket(false, new Date(System.currentTimeMillis() + 60000)));
    // Creating this single-use ticket with a past expiration is accepted, while the multi-use one
    // below is refused.
    String used = service.createTicket(ticket(true, new Date(System.currentTimeMillis() - 1000)));
    service.deleteExpiredTickets();
    assertNotNull(service.getTicket(live));
    // Read through `SystemManager` directly to check that the expired ticket was removed from the
    // store.
    assertNull(new SystemManager().getTicket(used));
  }

  @Test
  void invalidTicketsAndIdsAreRefused()
  {
    // A ticket with no parameters is refused with `TCM-14002`.
    assertEquals("TCM-14002", assertThrows(ImagingException.class, () -> service.createTicket(new Ticket())).getExceptionCode());
    assertEquals("TCM-14008", assertThrows(ImagingException.class,
      () -> service.createTicket(ticket(false, new Date(System.currentTimeMillis() - 1000)))).getExceptionCode());
    // An id not in UUID form is refused with `TCM-14005`, before any lookup.
    assertEquals("TCM-14005", assertThrows(ImagingException.class, () -> service.deleteTicket("not-a-uuid")).getExceptionCode());
    SessionContext.getThreadLocal().remove();
    // With the thread's session removed, the no-argument constructor has no session to act as, and
    // the call throws.
    assertThrows(ImagingException.class, () -> new TicketServiceImpl().deleteExpiredTickets());
  }
}
