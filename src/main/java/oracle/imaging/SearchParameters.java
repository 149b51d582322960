/*
 * The parameters a stored search asks its caller for, with the search's name.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchParameters implements Serializable
{
  private static final long serialVersionUID = 1L;

  private NameId search;
  /**
   * Starts empty, so a search without parameters, or the no-arg constructor, gives an empty list
   * rather than null.
   */
  private List<SearchParameter> searchParameters = new ArrayList<SearchParameter>();

  public SearchParameters()
  {
  }

  /**
   * Keeps only the search's NameId and wraps each parameter definition in a SearchParameter, in
   * the order getParameters returns them.
   */
  public SearchParameters(Search search)
  {
    this.search = search.toNameId();
    for (Search.ParameterDefinition definition : search.getParameters())
    {
      searchParameters.add(new SearchParameter(definition));
    }
  }

  public NameId getSearch()
  {
    return search;
  }

  /** The search's name. */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public String getName()
  {
    // Guard for the no-arg constructor, which leaves search null.
    return (search == null) ? null : search.getName();
  }

  public List<SearchParameter> getSearchParameters()
  {
    return searchParameters;
  }
}
