/*
 * The local view of the solution mediator bean.
 */
package oracle.imaging.axf.service;

public interface AxfSolutionMediatorLocal extends AxfSolutionMediator
{
}
