/*
 * Stand-in of the data-integration agent's open-tool interface: the agent's call of a tool.
 * java oracle.odi.sdk.opentools.OpenToolRunner TOOL_CLASS CODE=value ... sets the tool's
 * parameters of those codes and executes it; a failed execution ends with status 1.
 */
package oracle.odi.sdk.opentools;

public class OpenToolRunner
{
  public static void main(String[] args) throws Exception
  {
    IOpenTool tool = (IOpenTool) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    for (int i = 1; i < args.length; i++)
    {
      String code = args[i].substring(0, args[i].indexOf('='));
      boolean found = false;
      for (IOpenToolParameter parameter : tool.getParameters())
      {
        if (parameter.getCode().equals(code))
        {
          parameter.setValue(args[i].substring(code.length() + 1));
          found = true;
        }
      }
      if (!found)
      {
        throw new IllegalArgumentException("No parameter " + code + " in " + tool.getSyntax());
      }
    }
    try
    {
      tool.execute();
    }
    catch (OpenToolExecutionException e)
    {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
