/* Stand-in of the host server core: the parser of universal query text for an engine, with the engine's callback. */
package zendatra.search;

import zendatra.shared.CommonSearchConfig;

public class UniversalSearchQueryParser
{
  protected String m_engineName;
  protected String m_wildCards;
  protected CommonSearchConfig m_config;
  protected QueryParserCallback m_callback;
  protected Object m_queryValidator;

  public void init(String engineName, String wildCards, CommonSearchConfig config, QueryParserCallback callback,
    Object queryValidator)
  {
    m_engineName = engineName;
    m_wildCards = wildCards;
    m_config = config;
    m_callback = callback;
    m_queryValidator = queryValidator;
  }
}
