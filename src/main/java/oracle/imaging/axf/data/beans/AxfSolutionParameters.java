/*
 * A row of the configuration table AXF_SOLUTION_PARAMETERS: a parameter of one command of a
 * solution.
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;

public class AxfSolutionParameters implements Serializable
{
  private final AxfSolutionParametersPK key;
  private final String parameterValue;

  public AxfSolutionParameters(AxfSolutionParametersPK key, String parameterValue)
  {
    this.key = key;
    this.parameterValue = parameterValue;
  }

  public AxfSolutionParametersPK getKey()
  {
    return key;
  }

  public String getParameterValue()
  {
    return parameterValue;
  }
}
