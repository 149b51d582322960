/* The web tier's NumberUtils: the server core's, under the web tier's package. */
package calvonor.common;

public class NumberUtils extends zendatra.common.NumberUtils
{
}
