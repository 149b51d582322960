/* Stand-in of the host server core: the common script functions; the page merger stand-in evaluates them itself. */
package zendatra.common;

public class ScriptCommonEvaluations
{
  public void load(ScriptContext context)
  {
  }
}
