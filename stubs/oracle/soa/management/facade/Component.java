/* Stand-in of the process server's management facade: a component (the process) of a composite. */
package oracle.soa.management.facade;

import oracle.soa.management.CompositeDN;
import oracle.soa.management.util.ComponentInstanceFilter;

public interface Component
{
  CompositeDN getCompositeDN();

  int getNumberOfInstances(ComponentInstanceFilter filter) throws Exception;
}
