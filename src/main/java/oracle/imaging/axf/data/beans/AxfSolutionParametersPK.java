/*
 * The key of a solution parameter: the command, the configuration namespace (the class or part
 * that reads it), the parameter's key and the solution.
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;

public class AxfSolutionParametersPK implements Serializable
{
  private final String commandNamespace;
  private final String configurationNamespace;
  private final String parameterKey;
  private final String solutionNamespace;

  public AxfSolutionParametersPK(String commandNamespace, String configurationNamespace, String parameterKey,
                                 String solutionNamespace)
  {
    this.commandNamespace = commandNamespace;
    this.configurationNamespace = configurationNamespace;
    this.parameterKey = parameterKey;
    this.solutionNamespace = solutionNamespace;
  }

  public String getCommandNamespace()
  {
    return commandNamespace;
  }

  public String getConfigurationNamespace()
  {
    return configurationNamespace;
  }

  public String getParameterKey()
  {
    return parameterKey;
  }

  public String getSolutionNamespace()
  {
    return solutionNamespace;
  }
}
