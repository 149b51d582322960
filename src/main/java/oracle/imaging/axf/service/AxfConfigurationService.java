/*
 * The framework's configuration: solutions, their attributes and their commands' parameters, the
 * XPath attributes of task payloads.
 */
package oracle.imaging.axf.service;

import java.util.List;

import oracle.imaging.axf.data.beans.AxfActionMenu;
import oracle.imaging.axf.data.beans.AxfActions;
import oracle.imaging.axf.data.beans.AxfEnumTypes;
import oracle.imaging.axf.data.beans.AxfMetadataBlocks;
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

  /** The action menus of a solution's task flow at a place of its pages, in their display order. */
  List<AxfActionMenu> getActionMenusByTaskflowIdAndMenuType(String solutionNamespace, String taskflowId, String menuType);

  AxfActions getAxfActionById(Long actionId);

  /** The metadata blocks of a solution's task flow at a place of its pages, in their display order. */
  List<AxfMetadataBlocks> getMetadataBlocksBySolutionNamespaceAndTaskFlowAndLocation(String solutionNamespace,
                                                                                     String taskflowId, String location);

  /** The enumerated list of values of the key, null when there is none. */
  AxfEnumTypes getEnumeratedListOfValues(String enumKey);

  /** Forgets what was read of the configuration tables. */
  void clearDbCache();
}
