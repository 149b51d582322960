/*
 * Runs searches: works out what the repository needs for each application and field the search
 * uses, and has the repository of its first application run it with the arguments given.
 */
package oracle.imaging.search;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.search.data.SearchContextData;
import oracle.imaging.session.SessionContext;

public class SearchExecuteManager
{
  private final DefinitionManager<Application> applications;

  public SearchExecuteManager(DefinitionManager<Application> applications)
  {
    this.applications = applications;
  }

  public Search.ResultSet executeSearch(PersistedSearch search, List<SearchArgument> arguments) throws ImagingException
  {
    SearchContextData.LoadApplicationContextData(search);
    if (search.getResultColumns().isEmpty() || search.getResultColumns().get(0).getSelectedFields().isEmpty())
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00023", new String[] {"search"});
    }
    NameId appId = search.getResultColumns().get(0).getSelectedFields().get(0).getApplicationId();
    return RepositoryManagerFactory.getInstance(applications.getApplicationContextData(appId)).executeSearch(search, arguments);
  }
}
