/*
 * Stand-in of the host server core: evaluates script in pages. It does the plain part of the
 * server's script: each <$name$> is replaced by the binder's value of that name (local data, the
 * current row of a result set, then the environment), or by nothing when there is none;
 * <$lc(name)$> by that value in lower case, <$include name$> by the resource include merged.
 */
package zendatra.server;

import java.io.IOException;
import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;

public class PageMerger extends zendatra.common.DynamicHtmlMerger
{
  protected DataBinder m_binder;
  protected ExecutionContext m_cxt;

  public PageMerger()
  {
  }

  public PageMerger(DataBinder binder, ExecutionContext cxt)
  {
    initImplement(binder, cxt);
  }

  public void initImplement(DataBinder binder, ExecutionContext cxt)
  {
    m_binder = binder;
    m_cxt = cxt;
  }

  public void setDataBinder(DataBinder binder)
  {
    m_binder = binder;
  }

  public DataBinder getDataBinder()
  {
    return m_binder;
  }

  public String evaluateScript(String script) throws IOException
  {
    StringBuilder out = new StringBuilder();
    int pos = 0;
    for (int start = script.indexOf("<$"); start >= 0; start = script.indexOf("<$", pos))
    {
      int end = script.indexOf("$>", start + 2);
      if (end < 0)
      {
        throw new IOException("!csPageMergerUnterminatedScript," + script);
      }
      out.append(script, pos, start);
      String name = script.substring(start + 2, end).trim();
      String value;
      if (name.startsWith("include "))
      {
        value = evaluateResourceInclude(name.substring(8).trim());
      }
      else if (name.startsWith("lc(") && name.endsWith(")"))
      {
        value = (m_binder == null) ? null : m_binder.getAllowMissing(name.substring(3, name.length() - 1).trim());
        value = (value == null) ? null : value.toLowerCase();
      }
      else
      {
        value = (m_binder == null) ? null : m_binder.getAllowMissing(name);
      }
      out.append(value == null ? "" : value);
      pos = end + 2;
    }
    return out.append(script.substring(pos)).toString();
  }

  public void releaseAllTemporary()
  {
  }

  public void init(ExecutionContext cxt)
  {
    m_cxt = cxt;
  }

  public String evaluateScriptReportError(String script) throws IOException
  {
    return evaluateScript(script);
  }

  public boolean m_isReportErrorStack;
  protected java.util.LinkedList<String> m_stack = new java.util.LinkedList<>();

  public void pushStackMessage(String msg)
  {
    m_stack.push(msg);
  }

  public void popStack()
  {
    if (!m_stack.isEmpty())
    {
      m_stack.pop();
    }
  }

  /**
   * Evaluates the named resource include: its text, the column "text" of the row named so in the
   * shared table ResourceIncludes that components ship; nothing when there is none.
   */
  public String evaluateResourceInclude(String name) throws IOException
  {
    zendatra.data.DataResultSet includes = zendatra.shared.SharedObjects.getTable("ResourceIncludes");
    String text = null;
    for (boolean more = includes != null && includes.first(); more && text == null; more = includes.next())
    {
      if (name.equals(includes.getStringValueByName("name")))
      {
        text = includes.getStringValueByName("text");
      }
    }
    return (text == null) ? "" : evaluateScript(text);
  }

  public void evaluateResourceIncludeToWriter(String name, java.io.Writer writer) throws IOException
  {
    writer.write(evaluateResourceInclude(name));
  }

  public String executeDynamicHtml(zendatra.common.DynamicHtml page) throws IOException
  {
    return evaluateScript(page.m_text);
  }

  /** Writes the page, merged, to the service's output. */
  public void outputDynamicHtmlPage(zendatra.common.DynamicHtml page) throws IOException
  {
    Object service = (m_cxt == null) ? null : m_cxt.getCachedObject("Service");
    java.io.OutputStream out = (service instanceof Service) ? ((Service) service).getOutput() : null;
    if (out != null)
    {
      out.write(executeDynamicHtml(page).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
  }

  public void appendPageStatistics(zendatra.common.IdcAppendable out)
  {
    out.append("pages merged: 1");
  }

  /** The script as a page to evaluate later. */
  public zendatra.common.DynamicHtml parseScriptInternal(String script)
  {
    return new zendatra.common.DynamicHtml(script);
  }
}
