/*
 * Fits an application definition to the sections its caller asked for: the sections not asked for
 * are cleared, and the document permissions, when asked for, are the current user's rights on the
 * application's documents.
 */
package oracle.imaging.application;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.security.IpmSecurityManager;

public class ApplicationServiceUtils
{
  public void copySections(Application application, Application.SectionSet sectionSet) throws ImagingException
  {
    if (!sectionSet.contains(Application.SectionFlag.PROPERTIES))
      application.setProperties(null);
    if (!sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS))
      application.setFieldDefinitions(null);
    if (!sectionSet.contains(Application.SectionFlag.SECURITY))
      application.setSecurity(null);
    if (!sectionSet.contains(Application.SectionFlag.DOCUMENTSECURITY))
      application.setDocumentSecurity(null);
    if (!sectionSet.contains(Application.SectionFlag.PERMISSIONS))
      application.setPermissions(null);
    if (!sectionSet.contains(Application.SectionFlag.LIFECYCLEPOLICY))
      application.setLifecyclePolicy(null);
    if (!sectionSet.contains(Application.SectionFlag.WORKFLOWCONFIG))
      application.setWorkflowConfig(null);
    application.setDocumentPermissions(sectionSet.contains(Application.SectionFlag.DOCUMENTPERMISSIONS)
      ? IpmSecurityManager.getDocumentPermissions(application) : null);
  }
}
