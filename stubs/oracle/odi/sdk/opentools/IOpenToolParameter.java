/* Stand-in of the data-integration agent's open-tool interface: one parameter of a tool, its value set by the agent. */
package oracle.odi.sdk.opentools;

public interface IOpenToolParameter
{
  String getCode();

  String getName();

  String getHelp();

  boolean isMandatory();

  Object getValue();

  void setValue(Object value);
}
