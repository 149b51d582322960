/* Stand-in of the host server core: the auto-suggest engine, the context a request of it runs in. */
package zendatra.autosuggest;

import zendatra.data.Workspace;
import zendatra.server.Service;

public class AutoSuggestContext
{
  public String m_contextKey;
  public String m_activeIndex;
  public Service m_service;
  public Workspace m_workspace;
}
