/* Stand-in of the host server core: the auto-suggest engine: the manager of one index, with the filters its occurrences pass. */
package zendatra.autosuggest;

import java.util.ArrayList;
import java.util.List;
import zendatra.autosuggest.utils.OccurrenceFilter;

public class AutoSuggestManager
{
  public AutoSuggestContext m_context;
  public List<OccurrenceFilter> m_occurrenceFilters = new ArrayList<>();

  public void addOccurrenceFilter(OccurrenceFilter filter)
  {
    m_occurrenceFilters.add(filter);
  }
}
