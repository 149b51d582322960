/*
 * Deploys the timer-driven agent beans into the test server, checks the interval of each first
 * timer, and fires the timers by hand to drive one run. SystemManager is cleared before each test,
 * so a ticket or definition made in one test is not seen by the next. The ticket test stores an
 * already expired ticket and expects only the timer firing to remove it. The input test expects
 * the input agent to find no work, to offer the CSV source, and to drop its timer on shutdown.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.Locale;

import oracle.imaging.inputagent.InputAgentBean;
import oracle.imaging.inputagent.InputAgentCleanupBean;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.imaging.ticketagent.TicketAgentBean;
import oracle.imaging.urlticket.TicketServiceImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgentsTest
{
  @BeforeEach
  void clear()
  {
    SystemManager.clear();
  }

  @Test
  void ticketAgentDeletesExpiredTicketsWhenItsTimerFires() throws Exception
  {
    weblogic.Server.TimerService timers = weblogic.Server.deploy(new TicketAgentBean());
    // The first timer should fire in 15 minutes (900,000 ms); the 60,000 ms tolerance covers time
    // spent between deploy and the read.
    assertEquals(15 * 60 * 1000, timers.getTimers().iterator().next().getTimeRemaining(), 60 * 1000);

    TicketServiceImpl tickets = new TicketServiceImpl(new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false));
    Ticket ticket = new Ticket();
    ticket.setSingleUse(true);
    // The expiration is one second in the past, so the ticket is already expired when the timer
    // fires.
    ticket.setExpiration(new Date(System.currentTimeMillis() - 1000));
    ticket.addParameter(new TicketParameter("documentId", "1.42"));
    String id = tickets.createTicket(ticket);
    // The expired ticket is still stored before the firing, so removal happens on the timer run
    // and not on creation.
    assertNotNull(new SystemManager().getTicket(id));

    timers.fire();
    assertNull(new SystemManager().getTicket(id));
  }

  @Test
  void inputAgentsCheckOnTheirIntervalAndFindNoWorkWithoutTheFilingQueueOrAnInput() throws Exception
  {
    InputAgentBean agent = new InputAgentBean();
    weblogic.Server.TimerService timers = weblogic.Server.deploy(agent);
    assertEquals(1, timers.getTimers().size());
    timers.fire();
    // Zero is expected because this test deploys no filing bean and stores no input definition.
    assertEquals(0, agent.checkForWork());
    assertEquals(java.util.Arrays.asList("CSV Input Source"), agent.listAvailableInputSources());

    weblogic.Server.TimerService cleanup = weblogic.Server.deploy(new InputAgentCleanupBean());
    // The cleanup agent's first timer should fire in two hours (7,200,000 ms), with the same
    // one-minute tolerance.
    assertEquals(2 * 60 * 60 * 1000, cleanup.getTimers().iterator().next().getTimeRemaining(), 60 * 1000);
    cleanup.fire();
    agent.shutdown();
    // After shutdown the input agent's timer service holds no timers.
    assertEquals(0, timers.getTimers().size());
  }
}
