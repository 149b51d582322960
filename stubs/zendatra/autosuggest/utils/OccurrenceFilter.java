/* Stand-in of the host server core: the auto-suggest engine: a filter of the occurrences a suggestion lists. */
package zendatra.autosuggest.utils;

import java.util.Map;
import zendatra.autosuggest.records.OccurrenceInfo;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

public interface OccurrenceFilter
{
  void init(Map<String, Object> params) throws DataException, ServiceException;

  boolean validate(OccurrenceInfo info) throws DataException;
}
