/* Stand-in of the process server's management facade: a connection to the server's composites and instances. */
package oracle.soa.management.facade;

import java.util.List;
import oracle.soa.management.CompositeDN;
import oracle.soa.management.util.ComponentInstanceFilter;
import oracle.soa.management.util.CompositeInstanceFilter;

public interface Locator
{
  List<CompositeDN> listComposites() throws Exception;

  /** The composite, or null when none is deployed under the name. */
  Composite lookupComposite(CompositeDN dn) throws Exception;

  /** The composite of DOMAIN/NAME!REVISION; an empty revision is the default one. */
  Composite lookupComposite(String compositeDN) throws Exception;

  List<Composite> getComposites(Object filter) throws Exception;

  List<CompositeInstance> getCompositeInstances(CompositeInstanceFilter filter) throws Exception;

  List<ComponentInstance> getComponentInstances(ComponentInstanceFilter filter) throws Exception;

  void close();
}
