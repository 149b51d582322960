/* The configuration of one content server instance: its name, its connection and how its content is shown. */
package oracle.wcc.adf.model.impl;

import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.WccConfiguration;

/**
 * Immutable settings of one content server instance, linked back to the whole configuration that
 * holds it.
 */
public final class WccInstanceConfigurationImpl implements oracle.wcc.adf.model.WccInstanceConfiguration
{
  private final String m_Name;
  private final String m_ConnectionName;
  private final boolean m_IsProxiedContentEnabled;
  private final ConfigurationManager.DocumentPreviewMode m_DocumentPreviewMode;
  /**
   * Kept as the implementation type but returned as the WccConfiguration interface.
   */
  private final WccConfigurationImpl m_WccConfiguration;

  WccInstanceConfigurationImpl(String name, String connectionName, boolean proxyContent, String documentPreview,
    WccConfigurationImpl wccConfiguration)
  {
    m_Name = name;
    m_ConnectionName = connectionName;
    m_IsProxiedContentEnabled = proxyContent;
    // Enum valueOf needs the exact, case-sensitive constant name: any other string throws
    // IllegalArgumentException and null throws NullPointerException, so a bad preview setting
    // fails construction.
    m_DocumentPreviewMode = ConfigurationManager.DocumentPreviewMode.valueOf(documentPreview);
    m_WccConfiguration = wccConfiguration;
  }

  public String getName()
  {
    return m_Name;
  }

  public String getConnectionName()
  {
    return m_ConnectionName;
  }

  public boolean isProxiedContentEnabled()
  {
    return m_IsProxiedContentEnabled;
  }

  public ConfigurationManager.DocumentPreviewMode getDocumentPreviewMode()
  {
    return m_DocumentPreviewMode;
  }

  public WccConfiguration getWccConfiguration()
  {
    return m_WccConfiguration;
  }
}
