/*
 * The path of a job's input file, and the tenant whose input directory holds it.
 */
package oracle.imaging.input.inputsources.csvinputsource;

import java.io.Serializable;

public class PathSet implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String inputPath;
  private String pathTenant;

  public PathSet(String inputPath)
  {
    this.inputPath = inputPath;
  }

  public PathSet(String inputPath, String pathTenant)
  {
    this.inputPath = inputPath;
    this.pathTenant = pathTenant;
  }

  public String getInputPath()
  {
    return inputPath;
  }

  public String getPathTenant()
  {
    return pathTenant;
  }
}
