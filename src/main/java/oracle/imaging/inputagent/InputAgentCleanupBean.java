/*
 * Timer-driven cleanup of input source directories. initialize starts a timer with a fixed period
 * of 120. Each timeout reads the expiry days from system config and asks every loaded plugin to
 * clean its holding directories, and its processed directories when input file cleanup is enabled.
 * The bean keeps its own plugin loader, built in postConstruct and closed in preDestroy.
 */
package oracle.imaging.inputagent;

import java.util.logging.Level;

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
import oracle.imaging.commonagent.ImagingAgentBean;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.input.inputagent.InputAgentCleanupLocal;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;

/**
 * EJB to clean up the input source given data
 *
 */
@Stateless(name = "InputAgentCleanup", mappedName = "ejb/InputAgentCleanupBean")
@TransactionManagement(TransactionManagementType.BEAN)
@Remote
@Local
public class InputAgentCleanupBean extends ImagingAgentBean implements InputAgentCleanupLocal
{
    @Resource
    private TimerService timeService;
    /**
     * Separate from InputAgentBean's loader. It is used only to reach each plugin's cleanup
     * methods.
     */
    private InputSourceLoader loader;

    public InputAgentCleanupBean()
    {
    }

    /**
     * Constructor that sets the dependencies directly instead of relying on injection.
     *
     * @param timerService timer to use for cleanup
     * @param sfManager    services factory for the cleanup
     */
    InputAgentCleanupBean(TimerService timerService, ServicesFactoryManager sfManager)
    {
        // Only the timer service is supplied besides the base class services.
        super(sfManager);
        this.timeService = timerService;
    }

    @Override
    @PostConstruct
    public void postConstruct()
    {
        logger.fine("Constructing Input Agent Cleanup Bean");
        super.postConstruct();
        try
        {
            logger.finest("creating the source loader for cleanup bean");
            // The failure is logged but not rethrown, so the bean is built without a loader.
            loader = createInputSourceLoader(); //local inputsourceLoader for cleanup bean.
        }
        catch (ImagingException e)
        {
            logger.log(Level.SEVERE, "TCM-00114", e);
        }
        logger.log(Level.FINE, "Input Agent cleanup bean created");
    }

    @Override
    @PreDestroy
    public void preDestroy()
    {
        logger.fine("Destroying Input Agent Cleanup Bean");
        super.preDestroy();
        if (loader != null)
        {
            loader.close();
        }
        logger.log(Level.FINE, "Input Agent Cleanup Bean destroyed");
    }

    @Timeout
    public void timeout(Timer timer)
    {
        logger.log(Level.FINEST, "InputAgentCleanupBean.timeout begin.");
        try
        {
            IpmSystemConfig ipmSystemConfig = getIpmSystemConfig();
            // An expiry of 0 turns off all cleanup, for holding and processed directories alike.
            int cleanupDays = ipmSystemConfig.getCleanupExpireDays();
            if (cleanupDays == 0)
            {
                logger.log(Level.FINE, "InputAgentCleanupBean.timeout - cleanupHoldingDirectories skipped because CleanupExpireDays is 0.");
                return;
            }

            logger.log(Level.INFO, "TCM-00132");

            if (loader == null)
            {
                return;
            }

            // Every plugin gets the same expiry day count.
            for (InputSource plugin : loader)
            {
                logger.log(Level.FINEST, "Checking InputSource: " + plugin.getInputSourceCommonName());

                // Cleanup Holding Directories.
                plugin.cleanupHoldingDirectories(cleanupDays);

                // Cleanup Processed Directories.
                boolean cleanupInputFiles = ipmSystemConfig.getCleanupInputFiles();
                // The flag is read again for each plugin. Processed directories are cleaned only
                // when it is true.
                if (cleanupInputFiles)
                {
                    plugin.cleanupProcessedDirectories(cleanupDays);
                }
            }
        }
        catch (ImagingException e)
        {
            // An ImagingException from one plugin skips the remaining plugins for this tick. The
            // next timeout tries again.
            logger.log(Level.FINE, "Received error checking cleaning up Holding directory", e);
        }
        finally
        {
            logger.log(Level.FINEST, "InputAgentCleanupBean.timeout complete.");
        }
    }

    public void initialize() throws ImagingException
    {
        logger.log(Level.INFO, "TCM-00115");

        //Check to see if the timer service reference has been set
        if (timeService == null)
        {
            logger.log(Level.SEVERE, "TCM-00118");
            return;
        }

        //Make sure the system config object has been properly created
        if (getIpmSystemConfig() == null)
        {
            logger.log(Level.SEVERE, "TCM-00119");
            return;
        }

        // A fixed period of 2 * 60 = 120, not read from config, unlike the check interval in
        // InputAgentBean.
        long minutesForTimeout = 2 * 60;

        startTimer(minutesForTimeout);

        logger.log(Level.INFO, "TCM-00116");
    }

    /**
     * Unlike InputAgentBean.shutdown, this cancels no timers.
     */
    public void shutdown()
    {
    }

    protected TimerService getTimerService()
    {
        // Returns the service injected by the container or passed to the package constructor.
        return timeService;
    }
}
