/*
 * Wraps one DMS noun and creates sensors beneath it. The constructor builds the noun under a path
 * noun, the create methods attach states and events to it, and destroy tears it down.
 */
package norsator.dms;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.State;

public class DmsHandler {

	private Noun root;

	public DmsHandler(String pathName, String className,
			String metricsTableName) {
		Noun base = Noun.create(pathName);
		root = Noun.create(base, className, metricsTableName);
	}

	public void destroy() {
		root.destroy();
	}

	/**
	 * Sets the new state to 0 before deriving metrics, so it starts from a known value, and
	 * returns it for callers to update.
	 */
	public State createIntegerState(String name, String description, String units) {
		State state = null;

		state = State.create(root, name, (byte) 0x3, units, description);

		state.update(0);

		state.deriveMetric(8);
		state
				.deriveMetric(32);

		return state;
	}

	public PhaseEvent createPhaseEvent(String name, String description) {
		PhaseEvent phaseEvent = PhaseEvent.create(root, name, description);

		phaseEvent.deriveMetric(32);

		phaseEvent.deriveMetric(2);

		phaseEvent.deriveMetric(8);

		phaseEvent.deriveMetric(4);

		return phaseEvent;
	}

	/**
	 * Unlike createIntegerState, this passes empty units and sets no starting value or derived
	 * metrics; callers store object values such as strings in it.
	 */
	public State createObjectState(String name, String description) {
		State state = null;

		state = State.create(root, name, (byte) 0x5, "", description);

		return state;
	}

	public Event createEvent(String name, String description) {
		return Event.create(root, name, description);
	}

  public static Object idcVersionInfo(Object caller)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 99634 $";
  }
}
