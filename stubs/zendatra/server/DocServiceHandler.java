/* Stand-in of the host server core: the document service handler; its counters are the host's IdcCounter. */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class DocServiceHandler extends ServiceHandler
{
  /** Puts the next value of the counter into the binder under the name. */
  public void addIncrementID(String table, int increment, String name) throws DataException, ServiceException
  {
    java.math.BigInteger value = zendatra.data.IdcCounterUtils.nextBigIntValue(m_workspace, name);
    m_binder.putLocal(name, String.valueOf(value));
  }
}
