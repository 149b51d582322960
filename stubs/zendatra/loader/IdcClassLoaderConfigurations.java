/*
 * Stand-in of the host server core: the content servers running in this process, each a map of its
 * configuration (IntegrateWrapper, WebKey, ...) under its key, in the order they were registered,
 * published for the web tier's other applications.
 */
package zendatra.loader;

import java.util.Map;
import java.util.Collections;
import java.util.LinkedHashMap;

public class IdcClassLoaderConfigurations
{
  public static Map<String, Map> m_configurations = Collections.synchronizedMap(new LinkedHashMap<>());
}
