/*
 * Adds a script variable HttpFormEditorRoot that evaluates to the web root followed by "webform/".
 * The constructor registers the variable name with definition value 0 and no functions.
 * evaluateValue switches on that value from the script entry and fills the result arrays.
 */
package formeditor;

import zendatra.common.ExecutionContext;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.server.DirectoryLocator;
import zendatra.server.script.ScriptExtensionUtils;

public class FormEditorExtensions extends ScriptExtensionsAdaptor
{
  public FormEditorExtensions()
  {
    m_variableTable = new String[] {"HttpFormEditorRoot"};
    m_variableDefinitionTable = new int[][] { { 0 } };

    m_functionTable = new String[] {};
    m_functionDefinitionTable = new int[][] {};
  }

  /* (non-Javadoc)
   * @see zendatra.common.ScriptExtensionsAdaptor#evaluateValue(zendatra.common.ScriptInfo, boolean[], java.lang.String[], zendatra.common.ExecutionContext, boolean)
   */
  public boolean evaluateValue(ScriptInfo info, boolean[] bVal, String[] sVal,
      ExecutionContext cxt, boolean isConditional)
  {
    DataBinder binder = ScriptExtensionUtils.getBinder(cxt);
    if(binder==null)
    {
      // Without a binder in the context, the variable is not resolved and false is returned.
      return false;
    }
    int[] config = (int[])info.m_entry;
    switch(config[0])
    {
      case 0:
          // isAbsoluteWeb in the binder selects an absolute web root; a missing value means false.
          boolean isAbsolute = StringUtils.convertToBool(binder.getAllowMissing("isAbsoluteWeb"),false);
          sVal[0]=DirectoryLocator.getWebRoot(isAbsolute)+"webform/";
          bVal[0]=true;
          break;
        default:
          // Any other definition value is reported as unhandled.
          return false;
    }
    return true;
  }



  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 67122 $";
  }
}
