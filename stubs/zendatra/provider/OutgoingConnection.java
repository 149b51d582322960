/* Stand-in of the host server core: a connection an outgoing provider opens to another server. */
package zendatra.provider;

public interface OutgoingConnection
{
}
