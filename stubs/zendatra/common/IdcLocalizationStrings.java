/* Stand-in of the host server core: an indexed store of localized strings, a map of keys a language. */
package zendatra.common;

import java.util.Map;

public class IdcLocalizationStrings
{
  public Map<String, Object>[] m_stringMap;
}
