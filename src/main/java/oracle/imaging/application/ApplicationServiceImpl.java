/*
 * Reads the applications the caller may see.
 */
package oracle.imaging.application;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.session.SessionData;

public class ApplicationServiceImpl extends BaseServiceImpl implements ApplicationService
{
  private final DefinitionManager<Application> definitionManager = new DefinitionManager<Application>(Application.class);

  public ApplicationServiceImpl(SessionData sessionData)
  {
    super(sessionData);
  }

  /** The application with the sections asked for (its security entries only when asked). */
  @Override
  public Application getApplication(NameId appId, Application.SectionSet sectionSet) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getApplication");
    try
    {
      Application application = definitionManager.retrieveDefinition(appId, sectionSet != null && sectionSet.contains(Application.SectionFlag.SECURITY));
      if (sectionSet != null)
      {
        new ApplicationServiceUtils().copySections(application, sectionSet);
      }
      return application;
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }
}
