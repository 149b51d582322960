/* The web tier's string builder: the server core's, under the web tier's package. */
package calvonor.common;

public class IdcStringBuilder extends zendatra.common.IdcStringBuilder
{
}
