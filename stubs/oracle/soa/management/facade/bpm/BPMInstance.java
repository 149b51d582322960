/* Stand-in of the process server's management facade: an instance of a process component. */
package oracle.soa.management.facade.bpm;

import oracle.soa.management.facade.ComponentInstance;

public interface BPMInstance extends ComponentInstance
{
  String getDebugTrace();

  String getInstanceTrace();

  int getNumberOfFaults();

  String getStage();
}
