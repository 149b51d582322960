/*
 * Reads applications.
 */
package oracle.imaging;

import javax.jws.WebService;

@WebService
public interface ApplicationService
{
  Application getApplication(NameId appId, Application.SectionSet sectionSet) throws ImagingException;

  java.util.List<NameId> listApplications(Application.Ability ability) throws ImagingException;
}
