/*
 * A row of the framework's configuration table AXF_SOLUTIONS (axf-schema.sql).
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;

/**
 * A plain holder pairing a solution with its context. Both fields start null, and nothing here
 * checks them.
 */
public class AxfSolutions implements Serializable
{
  private String solutionNamespace;
  /**
   * The name under which the mediator finds the solution.
   */
  private String solutionContext;

  public String getSolutionNamespace()
  {
    return solutionNamespace;
  }

  public void setSolutionNamespace(String solutionNamespace)
  {
    this.solutionNamespace = solutionNamespace;
  }

  public String getSolutionContext()
  {
    return solutionContext;
  }

  public void setSolutionContext(String solutionContext)
  {
    this.solutionContext = solutionContext;
  }
}
