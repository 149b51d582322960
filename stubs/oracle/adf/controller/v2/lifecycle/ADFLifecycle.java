/* Stand-in of the application framework (ADF): the page life cycle of the application, with its page phase
 * listeners by id. */
package oracle.adf.controller.v2.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ADFLifecycle
{
  private static final ADFLifecycle INSTANCE = new ADFLifecycle();

  private final Map<String, PagePhaseListener> listeners = new LinkedHashMap<String, PagePhaseListener>();

  public static ADFLifecycle getInstance()
  {
    return INSTANCE;
  }

  public synchronized PagePhaseListener getPagePhaseListener(String listenerId)
  {
    return listeners.get(listenerId);
  }

  /** Adds the listener under its id, placed before and after the listeners of the given ids (null: anywhere). */
  public synchronized void addPagePhaseListener(PagePhaseListener listener, String listenerId, Set<String> beforeIds,
                                                Set<String> afterIds)
  {
    listeners.put(listenerId, listener);
  }
}
