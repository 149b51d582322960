/*
 * Gives the viewer cache the repository of the documents it renders: the imaging services of this
 * server.
 */
package oracle.imaging.viewer.cache.repository;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.repository.ipm.IpmCacheRepository;

public class RepositoryFactory
{
  public static CacheRepository loadRepository() throws RenderingException
  {
    return new IpmCacheRepository();
  }
}
