/* Stand-in of the host server core: conversions of date format tokens. */
package zendatra.common;

public class IdcDateUtils
{
  /** The tokens as a C (strftime) format: yyyy is %Y, MM %m, MMM %b, dd %d, HH %H, hh %I, mm %M, ss %S, a %p. */
  public static String computeCFormatStringFromTokens(IdcDateToken[] tokens)
  {
    StringBuilder out = new StringBuilder();
    for (IdcDateToken t : tokens)
    {
      switch (t.m_field)
      {
        case 'y': out.append(t.m_count > 2 ? "%Y" : "%y"); break;
        case 'M': out.append(t.m_count > 3 ? "%B" : t.m_count == 3 ? "%b" : "%m"); break;
        case 'd': out.append("%d"); break;
        case 'H': case 'k': out.append("%H"); break;
        case 'h': case 'K': out.append("%I"); break;
        case 'm': out.append("%M"); break;
        case 's': out.append("%S"); break;
        case 'a': out.append("%p"); break;
        case 'E': out.append(t.m_count > 3 ? "%A" : "%a"); break;
        default: out.append(t.m_text.replace("%", "%%"));
      }
    }
    return out.toString();
  }
}
