/* Stand-in of the host server core: the auto-suggest engine: the handler that indexes one context. */
package zendatra.autosuggest.indexer;

import zendatra.autosuggest.records.MetaInfo;
import zendatra.autosuggest.records.OccurrenceInfo;
import zendatra.autosuggest.records.SecurityIdentifierInfo;

public class AutoSuggestIndexHandler
{
  public MetaInfo m_metaInfo = new MetaInfo();
  public boolean m_hasSecurityContext;

  public MetaInfo getMetaInfo()
  {
    return m_metaInfo;
  }

  public boolean hasSecurityContext()
  {
    return m_hasSecurityContext;
  }

  /** The security identifier of the occurrence's item: the item's identifier itself. */
  public SecurityIdentifierInfo getSecurityIdentifierInfo(OccurrenceInfo info)
  {
    SecurityIdentifierInfo sec = new SecurityIdentifierInfo();
    sec.m_identifier = info.m_identifier;
    return sec;
  }
}
