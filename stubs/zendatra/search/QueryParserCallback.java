/* Stand-in of the host server core: an engine's hook into the parsing of universal query text. */
package zendatra.search;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;

public interface QueryParserCallback
{
  int doCallback(StringBuffer result, String operator, String type, String value, DataBinder binder,
    ExecutionContext cxt) throws ServiceException;

  int doCallback(IdcStringBuilder result, DataBinder binder, ExecutionContext cxt, String... params)
    throws ServiceException;

  boolean isQueryContainsNativeSyntax(char[] c) throws ServiceException;

  boolean isOperatorMonitored(long op);

  boolean isFieldMonitored(String name);

  long getMonitoredOperators();
}
