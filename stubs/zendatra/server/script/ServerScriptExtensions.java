/*
 * Stand-in of the host server core: the server's own script functions. The page merger stand-in
 * evaluates those itself, so this extension adds none to a context it is loaded into.
 */
package zendatra.server.script;

import zendatra.common.ScriptContext;
import zendatra.common.ScriptExtensionsAdaptor;

public class ServerScriptExtensions extends ScriptExtensionsAdaptor
{
  public void load(ScriptContext context)
  {
  }
}
