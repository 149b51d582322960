/*
 * Keeps who may do what with the documents of each application.
 */
package oracle.imaging.security;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;

public interface DocumentSecurityProvider
{
  List<Application.DocumentSecurity> getDocumentSecurity(Application application) throws ImagingException;

  void deleteDocumentSecurity(Application application) throws ImagingException;
}
