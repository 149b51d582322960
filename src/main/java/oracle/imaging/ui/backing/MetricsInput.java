/*
 * Builds a one-line summary of how many inputs are defined, for display. getMetricsSummaryList
 * rebuilds its list on every call from getInputList. getInputList fetches the inputs from
 * ListInputsCache once, registers this bean as a cache consumer, and keeps the list until
 * cacheWasRefreshed clears it.
 */
package oracle.imaging.ui.backing;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.NameId;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ListInputsCache;

/**
 * Bean supporting gathering of summary information for inputs
 *
 */
public class MetricsInput extends ImagingADFBean implements CacheConsumer {

    ArrayList<String> metricsSummaryList = null;
    List<NameId> inputsList;
    CacheConsumerTicket cacheTicket_listInputs;

    /**
     * Get a summary about inputs
     */
    public ArrayList<String> getMetricsSummaryList() {
        LogPoint lp = logger.logEnteringMethod("getMetricsSummaryList");
        // A fresh list is built on each read, so a value given to the setter is replaced the next
        // time the getter runs.
        metricsSummaryList = new ArrayList<String>();

        String msg;
        try {
            // When the user is not logged in, the returned list is empty.
            if (getIsLoggedIn()) {
                Object[] oli = null;
                List<NameId> li = getInputList();

                // A null list counts as zero inputs; three inputs give the line "3 Inputs".
                if (li == null) {
                    oli = new String[0];
                } else {
                    oli = li.toArray();
                }
                msg = oli.length + " Inputs";
                metricsSummaryList.add(msg);
            }
        } catch (Exception e) {
            reportErrorInUI(e);
            // On failure the summary carries this message in place of a count.
            msg = "Error building summary";
            metricsSummaryList.add(msg);
        } finally {
            logger.exiting(lp);
        }
        return metricsSummaryList;
    }

    public void setMetricsSummaryList(ArrayList<String> newmetricsSummaryList) {
        metricsSummaryList = newmetricsSummaryList;
    }

    // =============================================================================================
    //
    // Private methods
    //
    // =============================================================================================

    private List<NameId> getInputList() {
        LogPoint lp = logger.logEnteringMethod("getInputList");
        //retrieve list of input definitions
        try {
            // Fetches only when no list is kept, and the ticket check registers this bean at most
            // once.
            if (inputsList == null) {
                inputsList = getCacheList(ListInputsCache.class, NameId.class);
                if (cacheTicket_listInputs == null) {
                    cacheTicket_listInputs = registerCacheConsumer(ListInputsCache.class, this);
                }
            }
        } catch (Exception e) {
            reportErrorInUI(e);
            // A failed fetch leaves an empty list that is kept, so later summaries read "0 Inputs"
            // until cacheWasRefreshed clears it.
            inputsList = new ArrayList<NameId>();
        } finally {
            logger.exiting(lp);
        }
        return inputsList;
    }

    public Boolean cacheWasRefreshed(Class cacheType) {
        // Clearing the kept list makes the next summary fetch again; always answers true.
        inputsList = null;
        return true;
    }

}
