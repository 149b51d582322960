/* Stand-in of the host server core: a set of script functions the script engine calls. */
package zendatra.common;

public interface ScriptExtensions
{
  String[] getFunctionTable();

  int[][] getFunctionDefinitionTable();

  boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
    throws ServiceException;
}
