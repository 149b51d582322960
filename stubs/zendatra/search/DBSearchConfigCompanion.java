/* Stand-in of the host server core: the database search engine's companion of the search configuration. */
package zendatra.search;

import zendatra.common.ServiceException;
import zendatra.shared.CommonSearchConfig;

public class DBSearchConfigCompanion
{
  protected CommonSearchConfig m_config;
  protected UniversalSearchQueryParser m_parser;
  /** The wildcard characters of the engine's queries. */
  protected String m_wildCards = "%_";
  protected Object m_queryValidator;

  public void init(CommonSearchConfig config) throws ServiceException
  {
    m_config = config;
  }
}
