/*
 * Helpers about repositories and their documents.
 */
package oracle.imaging.repository;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;

public class RepositoryManagerUtils
{
  /** The kind of repository a connection leads to and whether it is set up for imaging. */
  public static RepositoryDetail getRepositoryDetail(Connection connection) throws ImagingException
  {
    RepositoryInitializer repository = RepositoryInitializer.getInstance(connection, null);
    RepositoryDetail detail = new RepositoryDetail();
    detail.setRepositoryType(repository.getRepositoryType());
    detail.setImagingCapable(repository.isRepositoryConfigured());
    return detail;
  }
}
