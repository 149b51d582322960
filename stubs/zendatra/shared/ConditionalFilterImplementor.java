/* Stand-in of the host server core: a filter that runs only for the actions (services) it monitors. */
package zendatra.shared;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface ConditionalFilterImplementor extends FilterImplementor
{
  boolean isActionMonitored(String action) throws DataException, ServiceException;
}
