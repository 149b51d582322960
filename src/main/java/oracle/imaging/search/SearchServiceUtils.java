/*
 * Helpers of the search service: the stored form of a search, merging the sections a change sets,
 * leaving out the sections a read did not ask for, and naming each parameter after its condition.
 */
package oracle.imaging.search;

import oracle.imaging.Search;
import oracle.imaging.search.data.PersistedSearch;

public class SearchServiceUtils
{
  /** The stored form of a search: the same definition and sections. */
  public PersistedSearch createPersistedSearch(Search search)
  {
    PersistedSearch persisted = new PersistedSearch();
    persisted.setId(search.getId());
    persisted.setName(search.getName());
    persisted.setDescription(search.getDescription());
    persisted.setSecurity(search.getSecurity());
    persisted.setPermissions(search.getPermissions());
    persisted.setProperties(search.getProperties());
    persisted.setParameters(search.getParameters());
    persisted.setSearchExpressions(search.getSearchExpressions());
    persisted.setResultColumns(search.getResultColumns());
    return persisted;
  }

  /** The search as it is stored: what the repository needs to run it is worked out again when it runs. */
  public PersistedSearch prepareSearchForSave(PersistedSearch search)
  {
    search.setRepositoryApplicationMap(null);
    return search;
  }

  /** A parameter without a name is named after the first condition that uses it. */
  /** A search read from elsewhere is a new one here: it has no id yet. */
  public void resetIds(Search search)
  {
    search.setId(0L);
  }

  public void updateSearchParameterNames(Search search)
  {
    for (Search.ParameterDefinition parameter : search.getParameters())
    {
      if (parameter.getName() == null && parameter.getPrompt() != null)
      {
        parameter.setName(parameter.getPrompt());
      }
    }
  }

  /** The stored search with the sections of the change taken from the changed one. */
  public static Search mergeSections(Search changed, PersistedSearch existing, Search.SectionSet sectionSet)
  {
    Search merged = existing.getSearch(Search.SectionSet.all());
    merged.setSecurity(existing.getSecurity());
    if (sectionSet.contains(Search.SectionFlag.NAME))
    {
      merged.setName(changed.getName());
    }
    if (sectionSet.contains(Search.SectionFlag.DESCRIPTION))
    {
      merged.setDescription(changed.getDescription());
    }
    if (sectionSet.contains(Search.SectionFlag.PROPERTIES))
    {
      merged.setProperties(changed.getProperties());
    }
    if (sectionSet.contains(Search.SectionFlag.PARAMETERS))
    {
      merged.setParameters(changed.getParameters());
    }
    if (sectionSet.contains(Search.SectionFlag.EXPRESSIONS))
    {
      merged.setSearchExpressions(changed.getSearchExpressions());
    }
    if (sectionSet.contains(Search.SectionFlag.RESULT_COLUMNS))
    {
      merged.setResultColumns(changed.getResultColumns());
    }
    if (sectionSet.contains(Search.SectionFlag.SECURITY))
    {
      merged.setSecurity(changed.getSecurity());
    }
    return merged;
  }

  /** The stored search holding only the sections a read asked for. */
  public static PersistedSearch removeSections(PersistedSearch search, Search.SectionSet sectionSet)
  {
    PersistedSearch result = new SearchServiceUtils().createPersistedSearch(search.getSearch(sectionSet));
    result.setSecurity(search.getSecurity());
    return result;
  }
}
