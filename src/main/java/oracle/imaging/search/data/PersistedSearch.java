/*
 * A search as it is stored, with what the repository needs to run it: for each application and
 * field the search uses, the repository's item for it.
 */
package oracle.imaging.search.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.imaging.NameId;
import oracle.imaging.Search;

public class PersistedSearch extends Search
{
  private static final long serialVersionUID = 1L;

  /**
   * The repository's item for a field (or document property) of an application: the field's key
   * (its id as text; none for a property or the application itself), the application's id in the
   * repository, and the repository's name of the field.
   */
  public static class RepositoryApplicationItem implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final NameId applicationId;
    private final String fieldKey;
    private final NameId repositorySourceId;
    private final String repositoryFieldId;

    public RepositoryApplicationItem(NameId applicationId, String fieldKey, NameId repositorySourceId)
    {
      this(applicationId, fieldKey, repositorySourceId, null);
    }

    public RepositoryApplicationItem(NameId applicationId, String fieldKey, NameId repositorySourceId, String repositoryFieldId)
    {
      this.applicationId = applicationId;
      this.fieldKey = fieldKey;
      this.repositorySourceId = repositorySourceId;
      this.repositoryFieldId = repositoryFieldId;
    }

    public String getRepositoryFieldId()
    {
      return repositoryFieldId;
    }

    public NameId getApplicationId()
    {
      return applicationId;
    }

    public String getFieldKey()
    {
      return fieldKey;
    }

    public NameId getRepositorySourceId()
    {
      return repositorySourceId;
    }
  }

  /** The repository items of a search, by application (its id as text, or its name for id 0) and by field. */
  public static class RepositoryApplicationMap implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final Map<String, RepositoryApplicationItem> applicationIdMap = new LinkedHashMap<String, RepositoryApplicationItem>();
    private final Map<Long, HashMap<String, RepositoryApplicationItem>> fieldMaps =
      new LinkedHashMap<Long, HashMap<String, RepositoryApplicationItem>>();

    public void addRepositoryApplicationItem(RepositoryApplicationItem item)
    {
      long appId = item.getApplicationId().getId();
      String appKey = (appId != 0) ? Long.toString(appId) : item.getApplicationId().getName();
      if (!applicationIdMap.containsKey(appKey))
      {
        applicationIdMap.put(appKey, item);
        if (!fieldMaps.containsKey(appId))
        {
          fieldMaps.put(appId, new HashMap<String, RepositoryApplicationItem>());
        }
      }
      if (item.getFieldKey() != null)
      {
        fieldMaps.get(appId).put(item.getFieldKey(), item);
      }
    }

    /** The applications the search reads. */
    public java.util.Collection<NameId> getApplicationsInSearch()
    {
      java.util.List<NameId> applications = new java.util.ArrayList<NameId>();
      for (RepositoryApplicationItem item : applicationIdMap.values())
      {
        applications.add(item.getApplicationId());
      }
      return applications;
    }

    public Map<String, RepositoryApplicationItem> getApplicationIdMap()
    {
      return applicationIdMap;
    }

    public HashMap<String, RepositoryApplicationItem> getFieldMap(long appId)
    {
      return fieldMaps.get(appId);
    }
  }

  private transient RepositoryApplicationMap repositoryApplicationMap;

  /** What the repository needs to run the search; until a run works it out, the applications the search names. */
  public RepositoryApplicationMap getRepositoryApplicationMap()
  {
    if (repositoryApplicationMap == null)
    {
      RepositoryApplicationMap named = new RepositoryApplicationMap();
      for (Search.ApplicationExpression expression : getSearchExpressions())
      {
        named.addRepositoryApplicationItem(new RepositoryApplicationItem(expression.getApplicationId(), null, null, null));
      }
      return named;
    }
    return repositoryApplicationMap;
  }

  public void setRepositoryApplicationMap(RepositoryApplicationMap repositoryApplicationMap)
  {
    this.repositoryApplicationMap = repositoryApplicationMap;
  }

  /** The search with the sections asked for; the others are left empty. */
  public Search getSearch(Search.SectionSet sectionSet)
  {
    Search search = new Search(getName());
    search.setId(getId());
    search.setDescription(getDescription());
    search.setPermissions(getPermissions());
    if (sectionSet.contains(Search.SectionFlag.SECURITY))
    {
      search.setSecurity(getSecurity());
    }
    if (sectionSet.contains(Search.SectionFlag.PROPERTIES))
    {
      search.setProperties(getProperties());
    }
    if (sectionSet.contains(Search.SectionFlag.PARAMETERS))
    {
      search.setParameters(getParameters());
    }
    if (sectionSet.contains(Search.SectionFlag.EXPRESSIONS))
    {
      search.setSearchExpressions(getSearchExpressions());
    }
    if (sectionSet.contains(Search.SectionFlag.RESULT_COLUMNS))
    {
      search.setResultColumns(getResultColumns());
    }
    return search;
  }
}
