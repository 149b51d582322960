/*
 * Lists the stored searches.
 */
package oracle.imaging;

import java.util.List;

import javax.jws.WebService;

/**
 * Web service contract covering a stored search's whole life: list, create, modify, read, delete,
 * fetch its parameters and run it. Each operation reports failure as ImagingException.
 */
@WebService
public interface SearchService
{
  List<NameId> listSearches(Search.Ability ability) throws ImagingException;

  NameId createSearch(Search search) throws ImagingException;

  void modifySearch(Search search, Search.SectionSet sectionSet) throws ImagingException;

  Search getSearch(NameId nameId, Search.SectionSet sectionSet) throws ImagingException;

  void deleteSearch(NameId nameId) throws ImagingException;

  /**
   * Gives the parameters whose values a caller passes as SearchArguments to executeSavedSearch.
   */
  SearchParameters getSearchParameters(NameId nameId) throws ImagingException;

  Search.ResultSet executeSavedSearch(NameId nameId, List<SearchArgument> searchArguments) throws ImagingException;

  Search.ResultSet executeSearch(Search search, List<SearchArgument> searchArguments) throws ImagingException;
}
