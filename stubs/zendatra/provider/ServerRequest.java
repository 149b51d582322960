/* Stand-in of the host server core: a request sent to another server over an outgoing connection. */
package zendatra.provider;

public interface ServerRequest
{
  void setOutgoingConnection(OutgoingConnection con);
}
