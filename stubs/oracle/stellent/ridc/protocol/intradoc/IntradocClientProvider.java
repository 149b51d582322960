/* Stand-in of the remote client library: the provider of idc:// clients, which the client manager makes itself. */
package oracle.stellent.ridc.protocol.intradoc;

public class IntradocClientProvider
{
}
