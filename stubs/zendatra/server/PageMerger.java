/*
 * Stand-in of the host server core: evaluates script in pages. It does the plain part of the
 * server's script: each <$name$> is replaced by the binder's value of that name (local data, the
 * current row of a result set, then the environment, then a script variable of the components),
 * or by nothing when there is none; <$fn(arg, ...)$> (also as a condition's term) by the value of a
 * function of the components;
 * <$lc(name)$> by that value in lower case, <$include name$> by the resource include merged;
 * <$if COND$>...<$else$>...<$endif$> keeps the branch the condition picks;
 * <$loop RS$>...<$endloop$> merges its body once for each row of the binder's result set RS, the
 * row current, until a <$break$>.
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

  /** As initImplement; the context's own binder is left as it is. */
  public void initImplementProtectContext(DataBinder binder, ExecutionContext cxt)
  {
    initImplement(binder, cxt);
  }

  public void setDataBinder(DataBinder binder)
  {
    m_binder = binder;
  }

  public DataBinder getDataBinder()
  {
    return m_binder;
  }

  public void setActiveBinder(DataBinder binder)
  {
    m_binder = binder;
  }

  protected zendatra.common.ScriptContext m_scriptContext = new zendatra.common.ScriptContext();

  public zendatra.common.ScriptContext getScriptContext()
  {
    return m_scriptContext;
  }

  public void setScriptContext(zendatra.common.ScriptContext context)
  {
    m_scriptContext = context;
  }

  public String evaluateScript(String script) throws IOException
  {
    StringBuilder out = new StringBuilder();
    int pos = 0;
    for (int start = script.indexOf("<$"); start >= 0 && !m_isBreak; start = script.indexOf("<$", pos))
    {
      int end = script.indexOf("$>", start + 2);
      if (end < 0)
      {
        throw new IOException("!csPageMergerUnterminatedScript," + script);
      }
      out.append(script, pos, start);
      String name = script.substring(start + 2, end).trim();
      String value;
      if (name.startsWith("if "))
      {
        // <$if COND$>A<$else$>B<$endif$>: the branch the condition picks, evaluated
        int[] branches = findBranches(script, end + 2);
        boolean isTrue = evaluateCondition(name.substring(3).trim());
        value = isTrue ? evaluateScript(script.substring(end + 2, branches[0]))
          : (branches[1] < 0 ? "" : evaluateScript(script.substring(branches[1], branches[2])));
        out.append(value);
        pos = branches[3];
        continue;
      }
      if (name.startsWith("loop "))
      {
        int bodyEnd = findLoopEnd(script, end + 2);
        zendatra.data.ResultSet rset = (m_binder == null) ? null : m_binder.getResultSet(name.substring(5).trim());
        for (boolean more = rset != null && rset.first(); more && !m_isBreak; more = rset.next())
        {
          out.append(evaluateScript(script.substring(end + 2, bodyEnd)));
        }
        m_isBreak = false;
        pos = script.indexOf("$>", bodyEnd) + 2;
        continue;
      }
      if (name.equals("break"))
      {
        m_isBreak = true;
        return out.toString();
      }
      if (name.startsWith("include "))
      {
        value = evaluateResourceInclude(name.substring(8).trim());
      }
      else if (name.startsWith("exec utLoadResultSet(") && name.endsWith(")"))
      {
        // the personalization function: the result set of the user's topic, put into the binder
        String[] args = name.substring(21, name.length() - 1).split(",");
        loadTopicResultSet(scriptArg(args[0]), scriptArg(args[1]));
        value = "";
      }
      else if (name.matches("[\\w:]+\\s*=[^=].*"))
      {
        // <$name=value$> (the name may hold a colon, docInfo:enabled): a quoted text, a number or
        // another name's value, set as a local value
        int eq = name.indexOf('=');
        String expr = name.substring(eq + 1).trim();
        String set = expr.startsWith("\"") ? expr.substring(1, expr.length() - 1)
          : expr.matches("-?\\d+") ? expr : scriptArg(expr);
        if (expr.matches("(\\w+|\"[^\"]*\")(\\s*&\\s*(\\w+|\"[^\"]*\"))+"))
        {
          // names and quoted texts joined by &: their values one after the other
          set = "";
          for (java.util.regex.Matcher part = java.util.regex.Pattern.compile("\\w+|\"[^\"]*\"").matcher(expr); part.find(); )
          {
            String partValue = scriptArg(part.group());
            set += (partValue == null) ? "" : partValue;
          }
        }
        if (m_binder != null)
        {
          m_binder.putLocal(name.substring(0, eq).trim(), set == null ? "" : set);
        }
        value = "";
      }
      else if (name.matches("(?s).*\\s(and|or)\\s.*|\\(?not\\s.*|isTrue\\(.*"))
      {
        // an expression of the binder's values: 1 when true, else 0
        value = evaluateCondition(name) ? "1" : "0";
      }
      else if (name.startsWith("lc(") && name.endsWith(")"))
      {
        value = (m_binder == null) ? null : m_binder.getAllowMissing(name.substring(3, name.length() - 1).trim());
        value = (value == null) ? null : value.toLowerCase();
      }
      else
      {
        value = value(name);
      }
      out.append(value == null ? "" : value);
      pos = end + 2;
    }
    return (m_isBreak ? out : out.append(script.substring(pos))).toString();
  }

  /** Whether a <$break$> left the loop being merged. */
  protected boolean m_isBreak;

  /** Where the loop whose body starts at from ends: its <$endloop$>, nested loops skipped. */
  protected int findLoopEnd(String script, int from) throws IOException
  {
    int depth = 0;
    for (int start = script.indexOf("<$", from); start >= 0; start = script.indexOf("<$", start + 2))
    {
      String tag = script.substring(start + 2, Math.max(start + 2, script.indexOf("$>", start + 2))).trim();
      if (tag.startsWith("loop "))
      {
        depth++;
      }
      else if (tag.equals("endloop") && depth-- == 0)
      {
        return start;
      }
    }
    throw new IOException("!csPageMergerUnterminatedScript," + script);
  }

  /** A function's argument: a quoted string, else the binder's value of the name. */
  protected String scriptArg(String arg)
  {
    arg = arg.trim();
    return arg.startsWith("\"") ? arg.substring(1, arg.length() - 1) : value(arg);
  }

  /** A name's value: the binder's, else that of a call of a function or a script variable of the registered extensions. */
  protected String value(String name)
  {
    String value = (m_binder == null) ? null : m_binder.getAllowMissing(name);
    try
    {
      return (value != null) ? value : name.matches("\\w+\\(.*\\)") ? call(name) : zendatra.host.Host.evalScriptVariable(name, m_cxt);
    }
    catch (zendatra.common.ServiceException e)
    {
      return null;
    }
  }

  /**
   * The value of a call fn(arg, ...) of a function of the registered extensions in the page's
   * context (a true or false value is 1 or 0), null when none has it; an argument is a quoted
   * text, a number or a name's value.
   */
  protected String call(String expr) throws zendatra.common.ServiceException
  {
    String inner = expr.substring(expr.indexOf('(') + 1, expr.length() - 1).trim();
    String[] args = inner.isEmpty() ? new String[0] : inner.split(",");
    Object[] argv = new Object[args.length + 1];
    for (int i = 0; i < args.length; i++)
    {
      argv[i] = args[i].trim().matches("-?\\d+") ? (Object) Long.valueOf(args[i].trim()) : scriptArg(args[i]);
    }
    boolean found = zendatra.host.Host.evalFunction(expr.substring(0, expr.indexOf('(')), argv, m_cxt);
    return !found ? null : (argv[args.length] == null) ? "" : argv[args.length].toString();
  }

  /** Puts the result set of the request's user's topic into the binder, when the topic has it. */
  protected void loadTopicResultSet(String topic, String rsName)
  {
    Object service = (m_cxt == null) ? null : m_cxt.getCachedObject("Service");
    zendatra.shared.TopicInfo info = (service instanceof Service) ? UserProfileUtils.getTopicInfo((Service) service, topic) : null;
    if (!(service instanceof Service) && m_cxt != null && m_cxt.getCachedObject("UserData") != null)
    {
      // outside a request: the topic of the user the context holds
      try
      {
        info = UserProfileUtils.getTopicInfo(m_cxt, topic);
      }
      catch (zendatra.common.ServiceException e)
      {
        info = null;
      }
    }
    zendatra.data.ResultSet rset = (info == null) ? null : info.m_data.getResultSet(rsName);
    if (rset != null && m_binder != null)
    {
      zendatra.data.DataResultSet drset = new zendatra.data.DataResultSet();
      drset.copy(rset);
      m_binder.addResultSet(rsName, drset);
    }
  }

  /** The script stack of the last error, innermost first; empty when none. */
  public String getDebugTrace()
  {
    return String.join("\n", m_stack);
  }

  /**
   * The parts of an if block from its body's start: the end of the true branch, the start and end
   * of the else branch (-1 without one), and the position after <$endif$>; nested ifs are skipped.
   */
  protected int[] findBranches(String script, int from) throws IOException
  {
    int depth = 0;
    int trueEnd = -1;
    int elseStart = -1;
    for (int start = script.indexOf("<$", from); start >= 0; start = script.indexOf("<$", start + 2))
    {
      int end = script.indexOf("$>", start + 2);
      if (end < 0)
      {
        break;
      }
      String tag = script.substring(start + 2, end).trim();
      if (tag.startsWith("if "))
      {
        depth++;
      }
      else if (tag.equals("endif") && depth-- == 0)
      {
        return (trueEnd < 0) ? new int[] {start, -1, -1, end + 2} : new int[] {trueEnd, elseStart, start, end + 2};
      }
      else if (tag.equals("else") && depth == 0)
      {
        trueEnd = start;
        elseStart = end + 2;
      }
    }
    throw new IOException("!csPageMergerUnterminatedScript," + script);
  }

  /**
   * A condition of terms joined by "and" and "or" (left to right): a name is true when its value is
   * set and not 0 or false; "name like 'pattern'" matches the value against patterns separated by
   * |, where * and % stand for any text (an unquoted pattern is the value of that name);
   * getValue("RS",name) is the value of the field that name's value names, in the current row of the
   * result set RS.
   */
  protected boolean evaluateCondition(String condition)
  {
    String[] words = condition.split("\\s+(?=(?:[^']*'[^']*')*[^']*$)");
    Boolean result = null;
    String join = "and";
    for (int i = 0; i < words.length; i++)
    {
      if (words[i].equals("and") || words[i].equals("or"))
      {
        join = words[i];
        continue;
      }
      // "not NAME" and "(not NAME)" negate a term; isTrue(NAME) is the term NAME
      String word = words[i].replaceAll("^\\(+|\\)+$", "");
      boolean negate = word.equals("not") && i + 1 < words.length;
      word = negate ? words[++i].replaceAll("^\\(+|\\)+$", "") : word;
      word = word.startsWith("isTrue(") ? word.substring(7) : word;
      String value = (m_binder == null) ? null : m_binder.getAllowMissing(word);
      // a call of a function (its trailing parenthesis kept)
      String call = words[i].replaceAll("^\\(+", "").replaceAll("^(\\w+\\([^()]*\\))\\)*$", "$1");
      value = (value == null && !call.startsWith("isTrue(") && call.matches("\\w+\\([^()]*\\)")) ? value(call) : value;
      java.util.regex.Matcher get = java.util.regex.Pattern.compile("getValue\\(\"(\\w+)\",(\\w+)").matcher(word);
      if (get.matches() && m_binder != null)
      {
        zendatra.data.ResultSet rset = m_binder.getResultSet(get.group(1));
        zendatra.data.FieldInfo fi = new zendatra.data.FieldInfo();
        String field = m_binder.getAllowMissing(get.group(2));
        value = (rset != null && rset.isRowPresent() && field != null && rset.getFieldInfo(field, fi))
          ? rset.getStringValue(fi.m_index) : null;
      }
      boolean term;
      if (i + 2 < words.length && words[i + 1].equals("like"))
      {
        String pattern = words[i + 2].startsWith("'") ? words[i + 2].replaceAll("^'|'$", "") : scriptArg(words[i + 2]);
        pattern = (pattern == null) ? "" : pattern;
        term = false;
        for (String alternative : pattern.split("\\|"))
        {
          term |= value != null && value.matches("\\Q" + alternative.replaceAll("[*%]", "\\\\E.*\\\\Q") + "\\E");
        }
        i += 2;
      }
      else
      {
        term = value != null && !value.isEmpty() && !value.equals("0") && !value.equalsIgnoreCase("false");
      }
      term ^= negate;
      result = (result == null) ? term : (join.equals("and") ? result && term : result || term);
    }
    return result != null && result;
  }

  public void releaseAllTemporary()
  {
  }

  public void init(ExecutionContext cxt)
  {
    m_cxt = cxt;
  }

  public String evaluateScriptReportError(String script) throws IOException, zendatra.common.ParseSyntaxException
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
    zendatra.common.Table active = (m_activeResources == null) ? null : m_activeResources.getTable("ResourceIncludes");
    for (int i = 0; active != null && i < active.getNumRows(); i++)
    {
      int nameCol = java.util.Arrays.asList(active.m_colNames).indexOf("name");
      int textCol = java.util.Arrays.asList(active.m_colNames).indexOf("text");
      if (nameCol >= 0 && textCol >= 0 && name.equals(active.getString(i, nameCol)))
      {
        text = active.getString(i, textCol);
      }
    }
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
    // a parsed page's scripts, those of XML comments too, are merged in their <$...$> form
    StringBuilder script = new StringBuilder();
    for (Object c : page.m_htmlChunks)
    {
      String text = new String(((zendatra.common.HtmlChunk) c).m_chars);
      script.append(((zendatra.common.HtmlChunk) c).m_chunkType == 12 ? "<$" + text + "$>" : text);
    }
    return evaluateScript(page.m_htmlChunks.isEmpty() ? page.m_text : script.toString());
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

  /** Writes the evaluated resource include. */
  public void writeResourceInclude(String name, java.io.Writer writer, boolean isTopLevel) throws IOException
  {
    writer.write(evaluateResourceInclude(name));
  }

  public zendatra.common.ParseOutput getOrCreateParseOutput(Object writer, boolean isNew)
  {
    return new zendatra.common.ParseOutput();
  }

  /** The script as a page split into its pieces. */
  public zendatra.common.DynamicHtml parseScriptInternalEx(String script, boolean isXmlSyntax)
    throws IOException, zendatra.common.ParseSyntaxException
  {
    zendatra.common.DynamicHtml page = new zendatra.common.DynamicHtml();
    page.setIsXmlSyntax(isXmlSyntax);
    page.loadHtmlInContext(new java.io.StringReader(script), new zendatra.common.ParseOutput());
    return page;
  }

  /** The script as a page to evaluate later. */
  public zendatra.common.DynamicHtml parseScriptInternal(String script)
  {
    return new zendatra.common.DynamicHtml(script);
  }

  /** Resource includes that take the place of the components' own (their ResourceIncludes table); null for none. */
  protected zendatra.common.ResourceContainer m_activeResources;

  public void overrideResourceIncludes(zendatra.common.ResourceContainer resources) throws IOException
  {
    m_activeResources = resources;
  }

  public ExecutionContext getExecutionContext()
  {
    return m_cxt;
  }

  /** The merger's own variables, apart from the request's values. */
  protected java.util.Map<String, String> m_appVariables = new java.util.HashMap<>();

  public String appGetLocalVariable(String name)
  {
    return m_appVariables.get(name);
  }

  /** Sets the variable; null removes it. */
  public void appSetLocalVariable(String name, String value)
  {
    if (value == null)
    {
      m_appVariables.remove(name);
    }
    else
    {
      m_appVariables.put(name, value);
    }
  }
}
