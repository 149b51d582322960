/*
 * The framework's configuration: solutions, their attributes and their commands' parameters, the
 * XPath attributes of task payloads.
 */
package oracle.imaging.axf.service;

import java.util.List;

import oracle.imaging.axf.data.beans.AxfSolutionAttributes;
import oracle.imaging.axf.data.beans.AxfSolutionParameters;
import oracle.imaging.axf.data.beans.AxfSolutionParametersPK;
import oracle.imaging.axf.data.beans.AxfSolutions;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;

public interface AxfConfigurationService
{
  AxfSolutions queryAxfSolutionsFindBySolutionNamespace(String solutionNamespace);

  AxfSolutionAttributes queryAxfSolutionAttributesByNamespaceKeyName(String solutionNamespace, String parameterKey);

  AxfSolutionParameters getSolutionParameter(AxfSolutionParametersPK key);

  /** The parameters of one command of a solution, in the order of their configuration namespace and key. */
  List<AxfSolutionParameters> getSolutionParameters(String solutionNamespace, String commandNamespace);

  AxfXPathAttributes getXPathAttribute(String attributeKey);

  /** Forgets what was read of the configuration tables. */
  void clearDbCache();
}
