/* Stand-in of the host server core: the base of a class of script functions. */
package zendatra.common;

public class ScriptExtensionsAdaptor implements ScriptExtensions
{
  protected String[] m_functionTable = new String[0];
  protected int[][] m_functionDefinitionTable = new int[0][];
  protected String[] m_variableTable = new String[0];
  protected int[][] m_variableDefinitionTable = new int[0][];

  public String[] getFunctionTable()
  {
    return m_functionTable;
  }

  public int[][] getFunctionDefinitionTable()
  {
    return m_functionDefinitionTable;
  }

  public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
    throws ServiceException
  {
    return false;
  }
}
