/*
 * Stand-in of the host server core: merges the data of a page of HTML forms into a request. Each
 * input field of the page (<input name="N" value="V">) gives the request's value N, where the
 * request holds none.
 */
package zendatra.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import zendatra.common.DynamicHtml;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class DataTransformationUtils
{
  static final Pattern INPUT = Pattern.compile("<input\\b[^>]*>", Pattern.CASE_INSENSITIVE);

  static String attribute(String tag, String name)
  {
    Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE)
      .matcher(tag);
    return !m.find() ? null : (m.group(2) != null) ? m.group(2) : (m.group(3) != null) ? m.group(3) : m.group(4);
  }

  public static void mergeInDynamicData(Workspace ws, DataBinder binder, DynamicHtml page) throws DataException
  {
    if (page == null || page.m_text == null)
    {
      throw new DataException("!csFileServiceDynamicAppFileError");
    }
    for (Matcher m = INPUT.matcher(page.m_text); m.find();)
    {
      String name = attribute(m.group(), "name");
      String value = attribute(m.group(), "value");
      if (name != null && binder.getLocal(name) == null)
      {
        binder.putLocal(name, (value == null) ? "" : value);
      }
    }
  }
}
