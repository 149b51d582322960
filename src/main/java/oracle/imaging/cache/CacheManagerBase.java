/*
 * Base of the imaging server's cache managers: the service logger they report through.
 */
package oracle.imaging.cache;

import java.util.logging.Logger;

public abstract class CacheManagerBase
{
  protected static final Logger logger = Logger.getLogger("oracle.imaging.service");
}
