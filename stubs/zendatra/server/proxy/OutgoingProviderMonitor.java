/* Stand-in of the host server core: TODO */
package zendatra.server.proxy;

public class OutgoingProviderMonitor
{
}
