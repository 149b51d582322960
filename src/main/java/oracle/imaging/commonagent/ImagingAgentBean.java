/*
 * The base of the imaging agents, beans that wake on a timer: they reach the services through a
 * services factory that runs as the agent, read the system configuration, and keep one interval
 * timer, given in minutes.
 */
package oracle.imaging.commonagent;

import java.util.logging.Logger;

import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import oracle.imaging.ImagingException;
import oracle.imaging.TicketService;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.session.SessionContext;

public abstract class ImagingAgentBean
{
  protected Logger logger = Logger.getLogger("oracle.imaging.agent");
  protected ServicesFactoryManager factoryMgr;

  protected ImagingAgentBean()
  {
  }

  protected ImagingAgentBean(ServicesFactoryManager factoryMgr)
  {
    this.factoryMgr = factoryMgr;
  }

  /** The timer service the container gave the bean. */
  protected abstract TimerService getTimerService();

  /** Makes the agent's services factory, unless one was given, and runs as the agent. */
  public void postConstruct()
  {
    if (factoryMgr == null)
    {
      factoryMgr = new ServicesFactoryManager();
    }
    SessionContext.setSessionData(factoryMgr.getSessionData());
  }

  public void preDestroy()
  {
    cancelAllTimers();
  }

  protected IpmSystemConfig getIpmSystemConfig() throws ImagingException
  {
    SessionContext.setSessionData(factoryMgr.getSessionData());
    return new IpmSystemConfig();
  }

  protected TicketService getTicketService() throws ImagingException
  {
    return factoryMgr.getServicesFactory().getTicketService();
  }

  protected InputSourceLoader createInputSourceLoader() throws ImagingException
  {
    return new InputSourceLoader();
  }

  /** Starts the interval timer, the first time after one interval. */
  protected void startTimer(long minutes)
  {
    long millis = minutes * 60 * 1000;
    getTimerService().createIntervalTimer(millis, millis, new TimerConfig(getClass().getName(), false));
  }

  protected void changeTimeoutPeriod(long minutes)
  {
    cancelAllTimers();
    startTimer(minutes);
  }

  protected void cancelAllTimers()
  {
    TimerService service = getTimerService();
    if (service == null)
    {
      return;
    }
    for (Timer timer : service.getTimers())
    {
      timer.cancel();
    }
  }
}
