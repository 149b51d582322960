/* Stand-in of the host server core: the script functions known to the page merger; the page merger stand-in holds its own. */
package zendatra.common;

public class ScriptContext
{
}
