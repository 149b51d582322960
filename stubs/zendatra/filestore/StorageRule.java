/*
 * Stand-in of the host server core: a storage rule of the file store, from a row of its
 * StorageRules table (StorageRule, StorageType, IsWebless, RenditionsList), with the path
 * configuration of each file store type (vault, web, ...) that uses it.
 */
package zendatra.filestore;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import zendatra.common.StringUtils;

public class StorageRule
{
  public String m_name;
  public String m_type;
  public boolean m_isWebless;
  public String m_rendList;
  public Properties m_properties;
  public Map m_pathConfig = new HashMap();

  public StorageRule(Properties props)
  {
    m_properties = props;
    m_name = props.getProperty("StorageRule");
    m_type = props.getProperty("StorageType", "FileStorage");
    if (m_type.isEmpty())
    {
      m_type = "FileStorage";
    }
    m_isWebless = StringUtils.convertToBool(props.getProperty("IsWebless"), false);
    m_rendList = props.getProperty("RenditionsList", "");
  }
}
