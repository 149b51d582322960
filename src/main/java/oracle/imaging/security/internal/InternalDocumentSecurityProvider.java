/*
 * Document security kept on the applications: each application's document security entries.
 */
package oracle.imaging.security.internal;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.security.DocumentSecurityProvider;

/**
 * Returns and clears the document security entries held on each application, with no store of its
 * own.
 */
public class InternalDocumentSecurityProvider implements DocumentSecurityProvider
{
  @Override
  public List<Application.DocumentSecurity> getDocumentSecurity(Application application)
  {
    // A null list comes back as a new empty list that is not set on the application.
    return application.getDocumentSecurity() == null ? new ArrayList<Application.DocumentSecurity>() : application.getDocumentSecurity();
  }

  @Override
  public void deleteDocumentSecurity(Application application)
  {
    application.setDocumentSecurity(new ArrayList<Application.DocumentSecurity>());
  }
}
