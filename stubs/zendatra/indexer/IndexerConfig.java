/* Stand-in of the host server core: the settings of one indexer configuration. */
package zendatra.indexer;

import java.util.Properties;
import zendatra.common.StringUtils;

public class IndexerConfig
{
  protected Properties m_config;

  public IndexerConfig(Properties config)
  {
    m_config = config;
  }

  public boolean getBoolean(String key, boolean dflt)
  {
    return StringUtils.convertToBool(m_config.getProperty(key), dflt);
  }

  /** The engine's setting (ENGINE:key), else the plain one. */
  public Boolean getBoolean(String engine, String key, boolean dflt)
  {
    return getBoolean(engine + ":" + key, getBoolean(key, dflt));
  }

  public String getValue(String key)
  {
    return m_config.getProperty(key);
  }
}
