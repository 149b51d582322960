/* Stand-in of the data-integration agent's open-tool interface: a tool the agent lists, fills with parameter values and executes. */
package oracle.odi.sdk.opentools;

public interface IOpenTool
{
  String getSyntax();

  String getDescription();

  String getVersion();

  String getProvider();

  String getIcon(int iconType);

  IOpenToolParameter[] getParameters();

  void execute() throws OpenToolExecutionException;
}
