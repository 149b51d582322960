/* Stand-in of the host server core: encodes text for HTML pages. */
package zendatra.filterdata;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;

public class HtmlFilterUtils
{
  /**
   * Appends the text encoded to be shown in an HTML page (the characters & < > " ' as entities);
   * the level and options are not used here. True when it was encoded.
   */
  public static boolean encodeForHtmlView(String text, int level, Object options, IdcStringBuilder out, ExecutionContext cxt)
  {
    for (char c : text.toCharArray())
    {
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return true;
  }
}
