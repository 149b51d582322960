/*
 * Schedules the periodic cache storage cleanup through the container's EJB timer service.
 * postConstruct loads the storage adaptor once per bean instance. initialize must be called before
 * any cleanup runs. It cancels every existing timer of this bean before it creates one repeating
 * timer, so calling it again replaces the schedule instead of adding a second one. On each expiry
 * the container calls timeout, which hands the cleanup work to the adaptor.
 */
package oracle.imaging.viewer.cache;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.common.CacheUtils;
import oracle.imaging.viewer.cache.storage.CacheStorageInterface;
import oracle.imaging.viewer.cache.storage.StorageAdaptorFactory;

/**
 * The CacheManagerBean contains timer logic for automatic cache storage cleanup
 * and maintainence.
 */

@Stateless(name = "CacheManagerTimer", mappedName = "ejb/oracle.imaging/viewer/CacheManagerTimer")
@TransactionManagement(TransactionManagementType.BEAN)
public class CacheManagerTimerBean implements CacheManagerTimerLocal, CacheManagerTimer {

    @Resource
    private TimerService timeService;

    private Logger logger = CacheUtils.createLogger();

    private CacheStorageInterface adaptor;

    /**
     * Holds the most recently created timer; cancelAllTimers finds timers through getTimers, not
     * through this field.
     */
    private Timer activityTimer;

    public CacheManagerTimerBean() {
    }

    @PostConstruct
    public void postConstruct() {
        try {
            // A load failure is only logged, not thrown, so the bean instance is still created.
            adaptor = StorageAdaptorFactory.loadStorageAdaptor();
        } catch (RenderingException e) {
            CacheUtils.logBundleMessage(Level.SEVERE, this.getClass(), "postConstruct",
                    "ERROR_LOADING_STORAGE", e);
        }
    }

    /**
     * This function creates one EJB timer that periodically runs the cache
     * storage cleanup.
     */
    public void initialize() {
        // Cancelling first means that repeated initialize calls always leave exactly one cleanup
        // timer.
        cancelAllTimers();

        // The 6 hours become 6*60*60*1000 = 21,600,000 ms between expiries, and the first expiry
        // comes 60,000 ms (one minute) after creation; no info object is attached.
        long timeoutHours = 6;
        logger.log(Level.FINER,
                "Creating new timer for an interval of " + timeoutHours + " hours");

        /* initial 1 minute delay */
        activityTimer = timeService.createTimer(60000, timeoutHours * 60 * 60 * 1000, null);
    }

    @Timeout
    public void timeout(javax.ejb.Timer timer) {
        logger.log(Level.FINEST, "CacheManagerBean.timeout begin.");
        try {
            // The finally block only guarantees the closing log line, so an exception from
            // runCleanup still reaches the container.
            if (adaptor == null) {
                postConstruct();
            }
            if (adaptor != null) {
                adaptor.runCleanup();
            }
        } finally {
            logger.log(Level.FINEST, "CacheManagerBean.timeout complete.");
        }
    }

    /**
     * This function will remove all active timers for this bean.
     */
    private void cancelAllTimers() {
        logger.finest("Killing all active timers");

        int timerNumber = 1;
        Collection<Timer> timers = timeService.getTimers();
        for (Timer prevTimer : timers) {
            logger.finest("Killing timer " + timerNumber);
            prevTimer.cancel();
            timerNumber++;
        }
    }

    /**
     * A boolean flag stating if the viewercache storage folder is available.
     * 
     * @return always true
     */
    public boolean viewerCacheAvailable() {
        return true;
    }
}
