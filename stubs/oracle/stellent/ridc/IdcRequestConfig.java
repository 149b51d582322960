/* Stand-in of the remote client library: the settings of one request. */
package oracle.stellent.ridc;

public class IdcRequestConfig
{
}
