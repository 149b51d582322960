/*
 * The solution mediator: the one entry of calling applications (EJB and web service).
 */
package oracle.imaging.axf.service;

import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;

public interface AxfSolutionMediator
{
  AxfResponse execute(AxfRequest request);
}
