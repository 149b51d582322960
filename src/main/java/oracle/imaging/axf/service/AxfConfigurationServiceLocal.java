/*
 * The local view of the configuration service bean.
 */
package oracle.imaging.axf.service;

public interface AxfConfigurationServiceLocal extends AxfConfigurationService
{
}
