/* The web tier's ScriptUtils: the server core's, under the web tier's package. */
package calvonor.common;

public class ScriptUtils extends zendatra.common.ScriptUtils
{
}
