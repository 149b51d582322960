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

  public String[] getVariableTable()
  {
    return m_variableTable;
  }

  public int[][] getVariableDefinitionTable()
  {
    return m_variableDefinitionTable;
  }

  /** Puts the variable's value into valuePtr[0]; false when this class has no value for it. */
  public boolean evaluateValue(ScriptInfo info, boolean[] isExistPtr, String[] valuePtr, ExecutionContext context,
    boolean allowSideEffects) throws ServiceException
  {
    return false;
  }

  /** A script function's argument must not be empty. */
  public void checkNonEmpty(String arg) throws ServiceException
  {
    if (arg == null || arg.length() == 0)
    {
      throw new ServiceException("!csScriptMustHaveNonEmptyArgument");
    }
  }
}
