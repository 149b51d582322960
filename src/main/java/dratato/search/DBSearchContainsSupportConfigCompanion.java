/*
 * Sets up DB search configuration with a universal query parser whose callback is a
 * DBQueryParserCallback, so hasAsWord operators in parsed queries are evaluated as script.
 */
package dratato.search;

import zendatra.common.ServiceException;
import zendatra.search.DBSearchConfigCompanion;
import zendatra.search.QueryParserCallback;
import zendatra.search.UniversalSearchQueryParser;
import zendatra.shared.CommonSearchConfig;

public class DBSearchContainsSupportConfigCompanion
  extends DBSearchConfigCompanion
{
  /**
   * init configuration
   */
  public void init( CommonSearchConfig config )
    throws ServiceException
  {
    m_config = config;
    m_parser = new UniversalSearchQueryParser();
    QueryParserCallback callBack = new DBQueryParserCallback();

    // Wildcards and validator come from inherited fields and are passed as they stand.
    m_parser.init( config.getCurrentEngineName( ), m_wildCards, config,
      callBack, m_queryValidator );
  }

  public static Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 86115 $";
  }
}
