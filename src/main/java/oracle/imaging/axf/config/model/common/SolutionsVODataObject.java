/*
 * A row of the configuration service's solutions view as an SDO data object: its solution
 * namespace.
 */
package oracle.imaging.axf.config.model.common;

public interface SolutionsVODataObject
{
  String getSolutionNamespace();

  void setSolutionNamespace(String value);
}
