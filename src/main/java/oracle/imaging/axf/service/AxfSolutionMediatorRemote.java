/*
 * The remote view of the solution mediator bean.
 */
package oracle.imaging.axf.service;

public interface AxfSolutionMediatorRemote extends AxfSolutionMediator
{
}
