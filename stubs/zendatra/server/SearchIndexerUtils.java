/* Stand-in of the host server core: the indexer's settings, which the server settings hold. */
package zendatra.server;

import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.indexer.IndexerConfig;
import zendatra.shared.SharedObjects;

public class SearchIndexerUtils
{
  public static IndexerConfig getIndexerConfig(Workspace ws, String cycle) throws DataException
  {
    return new IndexerConfig(SharedObjects.getEnvironment());
  }

  /** The search engine of the server: SearchIndexerEngineName, DATABASE by default. */
  public static String getSearchEngineName(zendatra.common.ExecutionContext cxt)
  {
    String name = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
    return (name == null || name.isEmpty()) ? "DATABASE" : name;
  }

  public static zendatra.shared.CommonSearchConfig getCommonSearchConfig(zendatra.common.ExecutionContext cxt)
  {
    return new zendatra.shared.CommonSearchConfig();
  }

  /** The query syntax of the search: the binder's QueryFormat, else UNIVERSAL. */
  public static String getSearchQueryFormat(zendatra.data.DataBinder binder, zendatra.common.ExecutionContext cxt)
  {
    String format = binder.getAllowMissing("QueryFormat");
    return (format == null || format.isEmpty()) ? "UNIVERSAL" : format;
  }

  /** The search configuration of the context, set to the current search engine. */
  public static zendatra.shared.CommonSearchConfig retrieveSearchConfig(zendatra.common.ExecutionContext cxt)
  {
    zendatra.shared.CommonSearchConfig config = getCommonSearchConfig(cxt);
    config.setCurrentConfig(getSearchEngineName(cxt));
    return config;
  }
}
