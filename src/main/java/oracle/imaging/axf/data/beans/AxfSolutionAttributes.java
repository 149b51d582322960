/*
 * A row of the framework's configuration table AXF_SOLUTION_ATTRIBUTES (axf-schema.sql).
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;

/**
 * A plain key-value setting of one solution. All fields start null, and there is no equals or
 * hashCode, so two rows with the same values still compare unequal.
 */
public class AxfSolutionAttributes implements Serializable
{
  private String solutionNamespace;
  /**
   * Together with solutionNamespace, it names the setting that parameterValue holds.
   */
  private String parameterKey;
  private String parameterValue;

  public String getSolutionNamespace()
  {
    return solutionNamespace;
  }

  public void setSolutionNamespace(String solutionNamespace)
  {
    this.solutionNamespace = solutionNamespace;
  }

  public String getParameterKey()
  {
    return parameterKey;
  }

  public void setParameterKey(String parameterKey)
  {
    this.parameterKey = parameterKey;
  }

  public String getParameterValue()
  {
    return parameterValue;
  }

  public void setParameterValue(String parameterValue)
  {
    this.parameterValue = parameterValue;
  }
}
