/*
 * Stand-in of the host server core: the content servers running in this process, each a map of its
 * configuration (IntegrateWrapper, WebKey, ...) under its key, published for the web tier's other
 * applications.
 */
package zendatra.loader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdcClassLoaderConfigurations
{
  public static Map<String, Map> m_configurations = new ConcurrentHashMap<>();
}
