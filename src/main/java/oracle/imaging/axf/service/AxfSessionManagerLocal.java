/*
 * The local view of the session manager bean.
 */
package oracle.imaging.axf.service;

public interface AxfSessionManagerLocal extends AxfSessionManager
{
}
