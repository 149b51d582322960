/*
 * Lists the stored searches.
 */
package oracle.imaging;

import java.util.List;

import javax.jws.WebService;

@WebService
public interface SearchService
{
  List<NameId> listSearches(Search.Ability ability) throws ImagingException;
}
