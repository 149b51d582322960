/*
 * Times the searches a user runs: a phase sensor a search under the monitoring noun
 * /imaging-activity/Search.
 */
package oracle.imaging.ui.search;

import java.util.HashMap;
import java.util.Map;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.NameId;
import oracle.imaging.common.DMSContainer;

public class SearchStatisticsBean {
    private static final DMSContainer container = new DMSContainer("/imaging-activity", "Search", "IPM Search");
    private static final Map<String, PhaseEvent> phases = new HashMap<String, PhaseEvent>();

    private static synchronized PhaseEvent getPhase(NameId search) {
        String name = (search == null || search.getName() == null) ? "AdHoc" : search.getName();
        PhaseEvent phase = phases.get(name);
        if (phase == null) {
            phase = container.createPhaseEvent(name, "time of the search's runs");
            phases.put(name, phase);
        }
        return phase;
    }

    /** Starts timing a run of the search; the token goes to endSearch. */
    public long beginSearch(NameId search) {
        return getPhase(search).start();
    }

    public void endSearch(NameId search, long token) {
        getPhase(search).stop(token);
    }
}
