/*
 * Tracks per-agent queue depths for the pre-converted and post-converted IBR queues. Each message
 * names an agent and a count. The agent's cached handler supplies an integer state for the queue
 * type, and the count is added to that state.
 */
package norsator.ibr;

import norsator.dms.DmsHandler;

import zendatra.util.IdcMessage;

import java.util.HashMap;

import oracle.dms.instrument.State;

public class IBRQueueStatistics {

	private static IBRQueueStatistics ibrQStat = new IBRQueueStatistics();
	private HashMap<String, DmsHandler> queuesHandlers = null;
	private Object lock = null;

	private IBRQueueStatistics() {
		queuesHandlers = new HashMap<String, DmsHandler>();
		lock = new Object();
	}

	protected static IBRQueueStatistics getInstance() {
		return ibrQStat;
	}

	/**
	 * The count is parsed as an int and added, so "-3" lowers the value by 3, and a non-integer
	 * string throws NumberFormatException.
	 */
	protected void handle(int queueType, IdcMessage message) {
		// message will have content to update the state
		// argument 0 - Agent Name
		// argument 1 - Update Count
		// For preconverted messages
		// argument 0 - Agent Name
		// argument 1 - numJobs
		String agentName = message.m_args[0].toString();
		String updateCount = message.m_args[1].toString();
		if (agentName != null && updateCount != null) {
			State stateEvent = getStateEvent(agentName, queueType);
			// update the value of state event
			stateEvent.increment(Integer.parseInt(updateCount));
		} else {
			throw new RuntimeException(
					"Invalid parameters for preconverted queue");
		}
	}

	private State getStateEvent(String agentName, int queueType) {
		State stateEvent = null;
		// Any queue type other than the two constants is rejected with a runtime exception before
		// a handler is looked up or created.
		switch (queueType) {
		case IBRDMSConstants.PRECONVERTED_QUEUE:
			stateEvent = getDmsHandler(agentName).createIntegerState(
					IBRDMSConstants.PRECONVERTED_QUEUE_STATE_NAME,
					IBRDMSConstants.PRECONVERTED_QUEUE_DESCRIPTION,
					IBRDMSConstants.QUEUE_UNITS);
			break;
		case IBRDMSConstants.POSTCONVERTED_QUEUE:
			stateEvent = getDmsHandler(agentName).createIntegerState(
					IBRDMSConstants.POSTCONVERTED_QUEUE_STATE_NAME,
					IBRDMSConstants.POSTCONVERTED_QUEUE_DESCRIPTION,
					IBRDMSConstants.QUEUE_UNITS);
			break;
		default:
			throw new RuntimeException("Unhandled IBR Queue Type");
		}
		return stateEvent;
	}

	private DmsHandler getDmsHandler(String agentName) {
		DmsHandler handler = null;
		synchronized (lock) {
			// One handler per agent serves both queue types, so an agent's pre-converted and
			// post-converted states sit under the same noun.
			handler = queuesHandlers.get(agentName);
			if (handler == null) {
				handler = new DmsHandler(IBRDMSConstants.PATHNAME_QUEUES,
						agentName, IBRDMSConstants.TABLENAME_CONVERSION_QUEUE);
			}
			queuesHandlers.put(agentName, handler);
		}
		return handler;
	}

  public static Object idcVersionInfo(Object caller)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 99634 $";
  }
}
