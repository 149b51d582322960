/*
 * Deletes expired tickets on a repeating container timer. initialize starts the timer through the
 * superclass with a default period of 15. Each timeout first re-reads the check interval from
 * system configuration and changes the timer period only when it differs from the cached value. It
 * then runs performTicketCleanup with the current ticket service, and any exception on that path
 * triggers restart. shutdown cancels all timers directly, and the timer service comes from
 * container injection or from the two-argument constructor.
 */
package oracle.imaging.ticketagent;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import oracle.imaging.ImagingException;
import oracle.imaging.TicketService;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.commonagent.ImagingAgentBean;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.urlticket.ticketagent.TicketAgent;

/**
 * Ticket Agent EJB for purging old tickets.
 *
 * The bean uses the container's timer service to run "timeout()" periodically.  On each run the check interval is
 * re-read from the system configuration and expired tickets are deleted.  If an error occurs, the timers are
 * cancelled and re-created.
 */
@Stateless(name = "TicketAgent", mappedName="ejb/TicketAgent")
@TransactionManagement(TransactionManagementType.BEAN)
@Remote
@Local
public class TicketAgentBean extends ImagingAgentBean implements TicketAgent {
    /**
     * Injected by the container in normal deployment; the two-argument constructor sets it
     * directly instead, and getTimerService returns it.
     */
    @Resource
    private TimerService timeService;

    /**
     * Period the timer was last started or changed with; it is compared against the configured
     * check interval on every timeout, so the timer is only touched when the two differ.
     */
    private long timeoutPeriod;

    /**
     * Default constructor. 
     */
    public TicketAgentBean() {
        // default constructor
    }
    
    /**
     * Constructor taking the timer service and services factory manager.
     * 
     * @param timerService
     * @param mgr
     */
    public TicketAgentBean(TimerService timerService, ServicesFactoryManager mgr) {
    	// Lets the bean be built outside the container, with the services factory manager passed
    	// to the superclass and the timer service supplied rather than injected.
    	super(mgr);
    	this.timeService = timerService;
    }
    
	@Override
	@PostConstruct
    public void postConstruct() {
		logger.fine("Constructing Ticket Agent Bean");
		super.postConstruct();
        logger.log(Level.INFO, "TCM-00170");
    }

    @Override
    @PreDestroy
    public void preDestroy() {
    	logger.fine("Destroying Ticket Agent Bean");
    	super.preDestroy();
        logger.log(Level.INFO, "TCM-00171");
    }
    
    /**
     * Cancels all active EJB timers when a shutdown event occurs.
     */
    public void shutdown() {
    	logger.fine("Received shutdown notice in Ticket Agent");
    	cancelAllTimers();
    }
    
    @Timeout
    public void timeout(Timer timer) {
    	
        // Examine config to get latest SLA for this run
        try {
    		// Example: the cached period is 15 and configuration returns 30, so
    		// changeTimeoutPeriod(30) runs and 30 is cached; a later run that reads 30 again
    		// changes nothing. If the read throws, the error is logged and cleanup still runs on
    		// the old period.
    		int currentTimeout = getIpmSystemConfig().getCheckInterval();
			if(this.timeoutPeriod != currentTimeout) {
		    	super.changeTimeoutPeriod(currentTimeout);
		    	this.timeoutPeriod = currentTimeout;
			}
		} catch (ImagingException e) {
			ExceptionHandler.logAndIgnoreException(e);
		}

        logger.fine("Entering Check Interval");
        // The flag lets both catch blocks log with their own level and still share a single
        // restart after the try.
        Boolean errorOccured = false;
        try {
            logger.fine("Performing ticket cleanup");
            TicketService ts = getTicketService();
            performTicketCleanup(ts, logger);
        }  catch (IllegalStateException ise) {
            logger.log(Level.SEVERE, "TCM-00199" ,ise);
            errorOccured = true;
        }  catch (Exception e) {
            logger.log(Level.WARNING, "TCM-00179", e);
            errorOccured = true;
        }
        
        if(errorOccured) {
        	// restart calls initialize, which resets the cached period to 15, so the next timeout
        	// changes the period again whenever the configured value is not 15.
        	try {
            	// Cancel the timers and re-create them
                this.restart();
        	} catch (IllegalStateException e) {
        		logger.log(Level.SEVERE, "TCM-00174", e);
        	}
        }
    }
    
    /**
     * Delete old tickets from the DB.
     * @param ticketService
     * @param logger
     */
    public static void performTicketCleanup(TicketService ticketService, Logger logger) {
    	if(logger != null) 
    		logger.fine("Enter performTicketCleanup");
		try {
        	if(ticketService != null) {
            	if(logger != null) 
            		logger.fine("Start Deleting Expired Tickets.");
        		// Delete tickets
        		ticketService.deleteExpiredTickets();
            	if(logger != null) 
            		logger.fine("Complete Deleting Expired Tickets.");
        	} else {
            	if(logger != null) 
            		logger.fine("TicketService was null.");
        	}
		} catch (Exception e) {
	    	if(logger != null) 
	    		logger.log(Level.WARNING, "", e);
	    	if(e instanceof RuntimeException)
	    		throw (RuntimeException) e;
	    	throw new RuntimeException(e);
		} finally {
	    	if(logger != null) 
	    		logger.fine("Exit performTicketCleanup");
		}
    }

    /**
     * @throws ImagingException 
     */
	public void initialize() throws ImagingException {
    	try {
			logger.log(Level.INFO, "TCM-00177");
			
			// set and start timer
            if(timeService == null) {
                logger.log(Level.SEVERE, "TCM-00175");
            	return;
            }

            // Set default timeout period, will be overridden on first main cycle with config value
            this.timeoutPeriod = 15;
            super.startTimer(this.timeoutPeriod);			
	        logger.log(Level.INFO, "TCM-00178");
    	} catch (Exception e) {
            logger.log(Level.SEVERE, "TCM-00176", e);
    	}
	}
	
	/**
	 * Internal restart method in case of problem
	 */
	private void restart() {
		// Cancel and restart timers
		try {
			// preDestroy runs before initialize, so whatever the superclass releases there is
			// released before a new timer is started with the default period.
			this.preDestroy();
			this.initialize();
		} catch (ImagingException e) {
			ExceptionHandler.logAndIgnoreException(e);
		}
	}
	
	/**
	 * The only accessor for the injected or constructor-supplied timer service.
	 */
	protected TimerService getTimerService() {
		return this.timeService;
	}

}
