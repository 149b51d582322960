/* Stand-in of the process server's management facade: a deployed composite. */
package oracle.soa.management.facade;

import java.util.List;
import oracle.soa.management.CompositeDN;

public interface Composite
{
  CompositeDN getCompositeDN();

  String getMode();

  boolean isDefaultRevision();

  List<Service> getServices();

  Service getService(String name);

  List<Component> getComponents();
}
