/*
 * Reads applications.
 */
package oracle.imaging;

import javax.jws.WebService;

/**
 * Each method is published as a web service operation and reports failure as ImagingException.
 */
@WebService
public interface ApplicationService
{
  /**
   * The section set chooses which sections of the application the call reads and returns.
   */
  Application getApplication(NameId appId, Application.SectionSet sectionSet) throws ImagingException;

  java.util.List<NameId> listApplications(Application.Ability ability) throws ImagingException;

  NameId createApplication(Application application) throws ImagingException;

  void modifyApplication(Application application, Application.SectionSet sectionSet) throws ImagingException;

  void deleteApplication(NameId appNameId) throws ImagingException;

  String getApplicationContextString(NameId appNameId, String key) throws ImagingException;
}
