/* Stand-in of the host server core: the page merger's parse of a script into a page, for the task panel. */
package zendatra.common;

public class TaskpanelDynamicHtmlMergerUtils
{
  /** The script as a page split into its chunks, to evaluate later. */
  public static DynamicHtml parseScriptInternal(zendatra.server.PageMerger pm, String script)
    throws java.io.IOException, ParseSyntaxException
  {
    DynamicHtml page = pm.parseScriptInternalEx(script, false);
    page.m_text = script;
    return page;
  }
}
