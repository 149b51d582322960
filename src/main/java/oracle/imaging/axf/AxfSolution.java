/*
 * A solution of the framework: runs one request of a calling application. The mediator looks it up
 * in the naming service under the solution context its configuration names (AXF_SOLUTIONS).
 */
package oracle.imaging.axf;

import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.resources.AxfException;

public interface AxfSolution
{
  AxfResponse execute(AxfRequest request) throws AxfException;
}
