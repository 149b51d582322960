/* Stand-in of the host server core: the base of what merges script into text (the page merger). */
package zendatra.common;

public class DynamicHtmlMerger
{

  /** The script with its parts evaluated; the plain merger leaves it as it is. */
  public String evaluateScript(String script) throws java.io.IOException
  {
    return script;
  }
}
