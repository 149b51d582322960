/*
 * Provides script variables and functions for page templates through lookup tables built in the
 * constructor. Each name is paired by position with a row of integers whose first value is the
 * case number that evaluateValue or evaluateFunction switches on. evaluateFunction first checks
 * the argument count and converts the first two arguments using the row's type codes. It then lets
 * TaskpanelUtils.executeFunctionBegin answer the call first, otherwise runs the chosen case,
 * writes the result into the last slot of args and calls executeFunctionEnd. The cases work on the
 * request's DataBinder, the context's object cache, cached XML, remote URLs and the page merger.
 * addMenuItem, addChildren and getContentCharset are helpers, and getContentCharset serves the two
 * URL-reading cases.
 */
package taskpanel;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainer;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.BinderPreservation;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.UserProfileUtils;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
* The actual ScriptExtensions implementation.
*/
public class TaskpanelScriptExtensions extends ScriptExtensionsAdaptor
{
  static
  {
    // make sure the utility class is loaded
    TaskpanelUtils.class.getName();
  }

  /**
   * The name arrays and definition tables are matched by index: the i-th name uses the i-th row.
   * Adding a name therefore needs a row at the same index, and that row's first value must match a
   * case label in the evaluate method.
   */
  public TaskpanelScriptExtensions()
  {
    String[] variables =
    {
      "READ_PRIVILEGE",
      "WRITE_PRIVILEGE",
      "DELETE_PRIVILEGE",
      "ADMIN_PRIVILEGE",
      "ACTIVE_RESULTSET",
      "ACTIVE_RESULTSETS",
      "BACKSLASH",
      "IS_SECURE",
      "USER_FULL_NAME",
      "IS_USER",
      "IS_ANONYMOUS",
      "SPLAT"
    };

    // Each row holds only the case number that evaluateValue switches on; here they run 0 to 11 in
    // the same order as the names.
    int[][] variableInfos =
    {
      { 0 },
      { 1 },
      { 2 },
      { 3 },
      { 4 },
      { 5 },
      { 6 },
      { 7 },
      { 8 },
      { 9 },
      { 10 },
      { 11 }
    };

    m_variableTable = variables;
    m_variableDefinitionTable = variableInfos;

    // Function ids are not contiguous (4, 7, 10 to 13 and 22 to 24 are absent), so the id stored
    // in each row, not the name's index, selects the case in evaluateFunction.
    String[] functions =
    {
      // Utilities
      "splitList",
      "rsLoadFields",
      "rsCreate",
      "rsRenameField",
      "pushBinder",
      "popBinder",
      "include",
      "js",
      "xmlParse",
      "xpath",
      "getURLInputStream",
      "nextNode",
      "numNodes",
      "initNodeIterator",
      "setBinderPreservation",
      "getProxyURLInputStream",
      "docLoadResourcesForceSingleValue",
      "isComponentFoundEnabled",
      "setServiceCachedString",
      "getServiceCachedString",
      "getWorkflowInQueueList"
    };

    // { function id, number of args (-1 = any), type of arg 1, type of arg 2, return type }
    int[][] functionInfos =
    {
      { 0, -1, 0, 0, -1 },
      { 1, 2, 0, 0, 0 },
      { 2, -1, 0, -1, 0 },
      { 3, 3, 0, 0, 0 },
      { 5, 0, -1, -1, -1 },
      { 6, -1, 0, 0, -1 },
      { 8, -1, 0, -1, 0 },
      { 9, -1, 0, 0, 0 },
      { 14, 2, 0, 0, -1 },
      { 15, -1, -1, -1, -1 },
      { 16, 1, 0, -1, 0 },
      { 17, 1, 0, 0, 1 },
      { 18, 1, 0, -1, 2 },
      { 19, 2, 0, 0, -1 },
      { 20, -1, -1, -1, -1 },
      { 21, 3, 0, 0, -1, 0 },
      { 25, 1, 0, -1, -1 },
      { 26, 1, 0, -1, 1 },
      { 27, 2, 0, 0, -1 },
      { 28, 1, 0, -1, 0 },
      { 29, 0, -1, -1, -1 }
    };

    // Argument type code 0 makes evaluateFunction convert the argument to a display string, 1 to a
    // long and 3 to a date, while -1 converts nothing. The last value goes to computeReturnObject:
    // the rows with code 1 belong to cases that set bResult, and the row with code 2 to the one
    // case that sets iResult.
    m_functionTable = functions;
    m_functionDefinitionTable = functionInfos;
  }

  /**
   * Returns true when a case handled the function and false when config[0] matches no case.
   */
  public boolean evaluateFunction(ScriptInfo info, Object[] args,
                                  ExecutionContext context)
    throws ServiceException
  {
    int[] config = (int[]) info.m_entry;
    String function = info.m_key;
    // The last element of args is reserved for the return value, so a call with two arguments
    // arrives as a three-element array and nargs is 2.
    int nargs = args.length-1;
    int allowedParams = config[1];
    // A row count of -1 accepts any number of arguments; any other count must match exactly. For
    // example, rsRenameField (count 3) called with two arguments throws IllegalArgumentException
    // before anything changes.
    if (allowedParams >= 0 && allowedParams != nargs)
    {
       String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null,
                                                 function, allowedParams + "");
      throw new IllegalArgumentException(msg);
    }
    Service service = ScriptExtensionUtils.getService(context);

    DataBinder binder = null;
    // A binder cached in the context as "DataBinder" takes precedence; the service's own binder is
    // used only when none is cached.
    binder = (DataBinder) context.getCachedObject("DataBinder");
    if (binder == null && service != null)
    {
      binder = service.getBinder();
    }

    String sArg1 = null, sArg2 = null;
    long lArg1 = 0, lArg2 = 0;
    Date dArg1 = null, dArg2 = null;
    // Only the first two arguments are pre-converted, by config[2] and config[3]. Cases needing a
    // third or later argument convert it themselves, and with code -1 the matching sArg, lArg and
    // dArg keep their null or zero defaults.
    if (nargs > 0)
    {
      if(config[2] == 0)
      {
        sArg1 = ScriptUtils.getDisplayString(args[0], context);
      }
      else if (config[2] == 1)
      {
        lArg1 = ScriptUtils.getLongVal(args[0], context);
      }
      else if (config[2] == 3)
      {
        dArg1 = ScriptUtils.getDateVal(args[0], context);
      }
    }
    if (nargs > 1)
    {
      if (config[3] == 0)
      {
        sArg2 = ScriptUtils.getDisplayString(args[1], context);
      }
      else if (config[3] == 1)
      {
        lArg2 = ScriptUtils.getLongVal(args[1], context);
      }
      else if (config[2] == 3)
      {
        dArg2 = ScriptUtils.getDateVal(args[1], context);
      }
    }

    boolean bResult = false;
    int iResult = 0;
    double dResult = 0.0;
    Object oResult = null;

    try
    {
      // A non-null array from executeFunctionBegin replaces the whole evaluation: its first
      // element becomes the result, and neither the switch nor executeFunctionEnd runs.
      Object[] obj = TaskpanelUtils.executeFunctionBegin(info, args, context);
      if (obj != null)
      {
        args[nargs] = obj[0];
        return true;
      }
    }
    catch (DataException de)
    {
      throw new ServiceException (de);
    }

    switch(config[0])
    {
      case 0: // splitList
      {
        // Splits on colons into pairs, and each pair at its first comma into a Name/Value row.
        // "a,1:b,2,3:c" yields rows (a, "1") and (b, "2,3"), while "c" is skipped because it has
        // no comma; the set is stored under the second argument.
        String strPairs[] = sArg1.split(":");
        DataResultSet drs = new DataResultSet(new String[]{"Name", "Value"});
        for (int i = 0; i < strPairs.length; i++)
        {
          String strCommaPair = strPairs[i];
          int nIndex = strCommaPair.indexOf(",");
          if (nIndex < 0)
          {
            continue;
          }
          Vector vRow = new Vector();
          vRow.add(strCommaPair.substring(0, nIndex));
          vRow.add(strCommaPair.substring(nIndex+1));
          drs.addRow(vRow);
        }
        binder.addResultSet(sArg2, drs);
        break;
      }
      case 1: // rsLoadFields
      {
        // A missing source set raises ServiceException rather than adding an empty field list
        // under the second name.
        ResultSet rs = binder.getResultSet(sArg1);
        if (rs != null)
        {
          DataResultSet drs = TaskpanelUtils.getFieldsAsResultSet(rs);
          binder.addResultSet(sArg2, drs);
        }
        else
        {
          throw new ServiceException(sArg1 + " not found");
        }
        break;
      }
      case 2: // rsCreate
      {
        // Arguments after the first come in name/type pairs, and a name with no following type or
        // an empty type gets type 6. For rsCreate("rs", "A", "int", "B") args has five elements:
        // i=1 gives A typed from "int", and i=3 gives B with type 6 because index 4 is the result
        // slot.
        Vector vFields = new Vector();
        for (int i = 1; i < args.length-1; i +=2)
        {
          FieldInfo fi = new FieldInfo();
          fi.m_name = ScriptUtils.getDisplayString(args[i], context);
          if (i+1 < args.length - 1)
          {
            String strType = ScriptUtils.getDisplayString(args[i+1], context);
            if (strType.length() == 0)
            {
              fi.m_type = 6;
            }
            else
            {
              try
              {
                fi.m_type = TaskpanelUtils.getType(strType);
              }
              catch (DataException de)
              {
                throw new ServiceException(de);
              }
            }
          }
          else
          {
            fi.m_type = 6;
          }
          vFields.add(fi);
        }
        // The new set has the collected fields and no rows when it is added under the first
        // argument's name.
        DataResultSet drs = new DataResultSet();
        drs.mergeFieldsWithFlags(vFields, 0);
        binder.addResultSet(sArg1, drs);
        break;
      }
      case 3: // rsRenameField
      {
        // The named set must exist and be a DataResultSet, since the cast and renameField run
        // unchecked; field sArg2 is renamed to the third argument.
        DataResultSet drs = (DataResultSet) binder.getResultSet(sArg1);
        String sArg3 = ScriptUtils.getDisplayString(args[2], context);
        drs.renameField(sArg2, sArg3);
        break;
      }
      case 5: // pushBinder
        // The context itself must be a Service here; this pairs with the popBinder case, which
        // hands the service to TaskpanelUtils.popBinder.
        TaskpanelUtils.pushBinder((Service)context);
        break;
      case 6: // popBinder
      {
        boolean bMerge = false;
        if (args.length > 0)
        {
          // Merging is enabled only when the first argument is exactly "merge".
          bMerge = ScriptUtils.getDisplayString(args[0],
                                                context).equals("merge");
        }
        Set sDenys = new HashSet();
        Set sDenyLocals = new HashSet();
        Set sDenyResultSets = new HashSet();
        // The second argument is a semicolon list of categories, and the category at position i
        // takes its own semicolon list from argument 2+i; only "localdata" and "resultSets" are
        // read that way. popBinder("merge", "localdata;resultSets", "a;b", "rs1") builds the sets
        // {localdata, resultSets}, {a, b} and {rs1}.
        if (args.length > 1)
        {
          String[] strDenys = ScriptUtils.getDisplayString(args[1],
                                                           context).split(";");
          for (int i = 0; i < strDenys.length; i++)
          {
            sDenys.add(strDenys[i]);
          }
          for (int i = 0; i < strDenys.length; i++)
          {
            if (args.length > 2 + i)
            {
              if (strDenys[i].equals("localdata"))
              {
                String[] strDenyLocals = ScriptUtils.getDisplayString(args[2+i],
                                                              context).split(";");
                for (int j = 0; j < strDenyLocals.length; j++)
                {
                  sDenyLocals.add(strDenyLocals[j]);
                }
              }
              else if (strDenys[i].equals("resultSets"))
              {
                String[] strDenyResultSets = ScriptUtils.getDisplayString(args[2+i],
                                                              context).split(";");
                for (int j = 0; j < strDenyResultSets.length; j++)
                {
                  sDenyResultSets.add(strDenyResultSets[j]);
                }
              }
            }
          }
        }

        TaskpanelUtils.popBinder(service, bMerge, sDenys, sDenyLocals,
                                 sDenyResultSets);
        break;
      }
      case 8: // include
      {
        boolean bNewResources = false;
        boolean bNewActiveResultSetStack = false;
        // The second argument is a comma list of flags; "newResources" and
        // "newActiveResultSetStack" are recognised and any other text is ignored.
        String[] strFlags = ScriptUtils.getDisplayString(args[1],
                                                         context).split(",");
        for (int i = 0; i < strFlags.length; i++)
        {
          if (strFlags[i].equals("newResources"))
          {
            bNewResources = true;
          }
          else if (strFlags[i].equals("newActiveResultSetStack"))
          {
            bNewActiveResultSetStack = true;
          }
        }

        Service s = (Service)context;
        PageMerger pm = s.getPageMerger();
        List lActiveResultSetsValues = null;
        List lActiveResultSets = null;
        String strCurrentName = "";
        ResultSet rsCurrent = null;
        // With newActiveResultSetStack, the page merger's binder is detached from its active
        // result sets for the include. The list is copied aside and cleared, and the current set
        // name and result set are blanked, so the included resource starts with none active.
        if (bNewActiveResultSetStack)
        {
          DataBinder db = pm.getDataBinder();
          try
          {
            // The list is reached by reflection through the field m_activeResultSets, and any
            // reflection failure is rethrown unchecked with the cause kept.
            lActiveResultSets = (List)binder.getClass().
                                         getField("m_activeResultSets").
                                         get(db);
            lActiveResultSetsValues = new ArrayList();
            lActiveResultSetsValues.addAll(lActiveResultSets);
            lActiveResultSets.clear();
          }
          catch (Exception e)
          {
            throw (RuntimeException)new RuntimeException().initCause(e);
          }

          strCurrentName = db.m_currentSetName;
          db.m_currentSetName = "";

          rsCurrent = db.m_currentResultSet;
          db.m_currentResultSet = null;
        }

        if (bNewResources)
        {
          // Resources pushed here are popped in the finally block, so push and pop stay balanced
          // even when the include throws.
          TaskpanelUtils.pushActiveResources(pm);
        }

        try
        {
          oResult = s.getPageMerger().evaluateResourceInclude(sArg1);
        }
        catch (IOException ioe)
        {
          throw new ServiceException(ioe);
        }
        finally
        {
          if (bNewResources)
          {
            TaskpanelUtils.popActiveResources(pm);
          }

          // The same list object that was cleared is refilled, so any holder of it sees the
          // original entries again. Doing this in finally keeps a failed include from leaving the
          // stack empty.
          if (lActiveResultSetsValues != null)
          {
            DataBinder db = pm.getDataBinder();

            try
            {
              lActiveResultSets.clear();
              lActiveResultSets.addAll(lActiveResultSetsValues);
            }
            catch (Exception e)
            {
              throw (RuntimeException)new RuntimeException().initCause(e);
            }

            db.m_currentSetName = strCurrentName;
            db.m_currentResultSet = rsCurrent;
          }
        }
        break;
      }
      case 9: // js
      {
        boolean bAll = false;
        if (nargs > 1 && sArg2.equals("all"))
        {
          bAll = true;
        }

        // The second argument "all" selects TaskpanelUtils' encoder. Otherwise StringUtils'
        // JavaScript encoder is tried, and if it throws anything, even an Error, the literal
        // escape-sequence encoder is used.
        if (bAll)
        {
          oResult = TaskpanelUtils.encodeJavascriptString(sArg1);
        }
        else
        {
          try
          {
            oResult = StringUtils.encodeJavascriptString(sArg1);
          }
          catch (Throwable t)
          {
            oResult = StringUtils.encodeLiteralStringEscapeSequence(sArg1);
          }
        }

        break;
      }
      case 14: // xmlParse
        try
        {
          // The parsed document is pushed into the context cache under the second argument's name
          // for later xpath calls. oResult is "1" on success and "0" when any of these steps
          // throws DataException.
          sArg1 = TaskpanelUtils.cleanupEmptyNamespace(sArg1);
          TaskpanelUtils.pushCachedXML(context, sArg2, TaskpanelUtils.getDocument(sArg1));
          oResult = "1";
        }
        catch (DataException de)
        {
          oResult = "0";
        }
        break;
      case 15: // xpath
      {
        boolean bNodeList = false;
        // Arguments are flags, cached XML name, expression, namespace, target name and an optional
        // column. Flags are matched as substrings, so any flag text containing "nodeList",
        // "resultset" or "reuse" turns that option on.
        String strFlags = ScriptUtils.getDisplayString(args[0], context);
        String strName = ScriptUtils.getDisplayString(args[1], context);
        String strXPath = ScriptUtils.getDisplayString(args[2], context);
        String strNamespace = ScriptUtils.getDisplayString(args[3], context);
        String strResultSet = ScriptUtils.getDisplayString(args[4], context);
        String strColumn = null;

        DataResultSet drs = null;

        if (strFlags.indexOf("nodeList") != -1)
        {
          bNodeList = true;
        }

        // With "resultset", output goes into a binder result set. "reuse" picks up an existing set
        // of that name; otherwise a new set with just the given column, or with no columns, is
        // created and added first.
        if (strFlags.indexOf("resultset") != -1)
        {
          if (nargs > 5)
          {
            strColumn = ScriptUtils.getDisplayString(args[5], context);
          }

          if (strFlags.indexOf("reuse") != -1)
          {
            drs = (DataResultSet)binder.getResultSet(strResultSet);
          }

          if (drs == null)
          {
            if (strColumn != null)
            {
              drs = new DataResultSet(new String[]{strColumn});
            }
            else
            {
              drs = new DataResultSet();
            }
            binder.addResultSet(strResultSet, drs);
          }
        }

        try
        {
          if (bNodeList)
          {
            // The last argument is true exactly when no column name was given.
            TaskpanelUtils.xpath(context, drs, strName, strXPath,
                                 strNamespace, (strColumn == null));
          }
          else
          {
            // Without nodeList or a result set, the expression runs against the root element of
            // the cached XML. The raw result object is then cached in the context under the target
            // name, where numNodes and initNodeIterator can read it.
            Node xml = TaskpanelUtils.peekCachedXML(context, strName);
            if (xml instanceof Document)
            {
              xml = ((Document)xml).getDocumentElement();
            }

            if (drs == null)
            {
              Object obj = TaskpanelXPathUtils.xpath(xml, strXPath, strNamespace);
              context.setCachedObject(strResultSet, obj);
            }
            else
            {
              TaskpanelUtils.xpath(context, drs, strName, strXPath,
                                   strNamespace, (strColumn == null));
            }
          }
        }
        catch (DataException e)
        {
        }
        // A DataException from any XPath step is swallowed, so the call returns normally with no
        // result; a result set created above stays in the binder.
        break;
      }
      case 16: // getURLInputStream
      {
        URL url;
        URLConnection c;
        InputStream is;
        String lastResponseCode = "";
        // After any earlier call needed the environment proxy, this shared value is "autodetect",
        // and the direct attempt below is skipped by throwing straight into the fallback.
        String lastRssConnectionSuccessStatus =
          SharedObjects.getEnvironmentValue("lastRssConnectionSuccessStatus");
        try
        {
          // First, we try to make the connection with out any proxy setting
          try
          {
            try
            {
              String value;
              // The URL may arrive percent-encoded; if decoding fails, the failure is traced and
              // the text is used as given.
              value = URLDecoder.decode(sArg1, "UTF-8");
              sArg1 = value;
            }
            catch (Exception e)
            {
              Report.trace("taskpanel", "getUrlInputStream " + sArg1, e);
            }

            if(lastRssConnectionSuccessStatus != null &&
               lastRssConnectionSuccessStatus.equalsIgnoreCase("autodetect"))
            {
              // This empty Exception only serves to jump to the catch block that connects through
              // the environment proxy settings.
              throw new Exception();
            }
            url = new URL(sArg1);
            c = url.openConnection();
            lastResponseCode = TaskpanelUtils.getHTTPResponseCode(c, false);
            is = c.getInputStream();
          }
          catch (Exception e)
          {
            // If that fails then we try with env proxy settings

            // make a stream
            c = TaskpanelUtils.getURLConnectionFromEnvProxySettings(sArg1);
            // When no proxy connection can be built, the direct failure is wrapped. That
            // ServiceException is caught by the outer catch below, which turns it into "-2".
            if (c == null)
            {
              throw new ServiceException(e);
            }
            lastResponseCode = TaskpanelUtils.getHTTPResponseCode(c, false);
            is = c.getInputStream();

            // Records that the proxy route worked, so later calls go to it first; the value is
            // shared through SharedObjects rather than kept per request.
            SharedObjects.putEnvironmentValue("lastRssConnectionSuccessStatus",
                                              "autodetect");
          }
          // A missing or unknown charset name makes Charset.forName throw, which is ignored, and
          // the reader then uses the platform default charset.
          String strEncoding = getContentCharset(c);
          Charset cs = null;
          try
          {
            cs = Charset.forName(strEncoding);
          }
          catch (Throwable t)
          {
          }

          Reader r;
          if (cs == null)
          {
            r = new InputStreamReader(is);
          }
          else
          {
            r = new InputStreamReader(is, cs);
          }

          StringBuffer sb = new StringBuffer();
          char[] buffer = new char[255];
          try
          {
            // The whole body is read in chunks of up to 255 characters, and the reader is closed
            // in finally even when a read fails.
            for (int i = r.read(buffer); i != -1; i = r.read(buffer))
            {
              sb.append(buffer, 0, i);
            }
          }
          finally
          {
            FileUtils.closeObject(r);
          }

          oResult = sb.toString();

        }
        catch (FileNotFoundException fe)
        {
          // FileNotFoundException is caught before its parent IOException, so a missing resource
          // yields "-1" while other I/O errors and any other exception yield "-2". Each case logs
          // a warning instead of throwing.
          oResult = "-1";
          Report.warning("Taskpanel_RSS_Reader",
                         LocaleResources.getString("csTaskpanelRssLocationNotFound",
                                                   context), fe);
        }
        catch (IOException ie)
        {
          oResult = "-2";
          // This warning quotes the auto-detected proxy host and port, with 80 when no port is
          // stored, even when the direct attempt was the one that failed.
          Report.warning("Taskpanel_RSS_Reader",
                         LocaleResources.getString("csTaskpanelRssProxyConnectionFailed",
                                                   context,
                                                   new Object[]{SharedObjects.
                                                   getEnvironmentValue("RssProxyServerAutoDetected"),
                                                   SharedObjects.
                                                   getEnvironmentInt("RssProxyPortAutoDetected", 80),
                                                   sArg1
          }), ie);

        }
        catch (Exception e)
        {
          oResult = "-2";
          Report.warning("Taskpanel_RSS_Reader",
                         LocaleResources.getString("csTaskpanelRssProxyConnectionFailed",
                                                   context,
                                                   new Object[]{SharedObjects.
                                                   getEnvironmentValue("RssProxyServerAutoDetected"),
                                                   SharedObjects.
                                                   getEnvironmentInt("RssProxyPortAutoDetected", 80),
                                                   sArg1
          }), e);
        }
        break;
      }
      case 17: // nextNode
      {
        // The cached list holds the iterator followed by the current node, as built by
        // initNodeIterator. The current node is dropped, the iterator is read from the new last
        // slot, and the next node, if any, is appended, keeping the list at two elements.
        List l = (List)context.getCachedObject(sArg1);
        l.remove(l.size() - 1);
        Iterator it = (Iterator)l.get(l.size() - 1);

        if (it.hasNext())
        {
          Object node = it.next();
          l.add(node);
          bResult = true;
        }
        else
        {
          // When the iterator is exhausted, the cache entry is cleared and false is returned. A
          // further nextNode for that name before a new initNodeIterator finds no list.
          context.setCachedObject(sArg1, null);
          bResult = false;
        }
        break;
      }
      case 18: // numNodes
        try
        {
          // Counts the nodes in the object cached under the argument's name, such as a value
          // stored by xpath; a DataException from counting is rethrown as ServiceException.
          iResult = TaskpanelXPathUtils.getNumNodes(context.getCachedObject(sArg1));
        }
        catch (DataException de)
        {
          throw new ServiceException (de);
        }
        break;
      case 19: // initNodeIterator
      {
        // Builds the state nextNode walks: initNodeIterator("hits", "it") caches the list
        // [iterator over hits, null] as "it". The first nextNode call then replaces the null with
        // the first node.
        List l = new ArrayList();
        context.setCachedObject(sArg2, l);
        Iterator it = TaskpanelXPathUtils.iterator(context.getCachedObject(sArg1));
        l.add(it);
        l.add(null);  // for current node
        break;
      }
      case 20: // setBinderPreservation
      {
        BinderPreservation bp = new BinderPreservation();
        // The first argument gives the preserved parts, and the second and third, when present,
        // give local names and result-set names; the object is installed on the service's request
        // implementor.
        bp.setPreserves(ScriptUtils.getDisplayString(args[0], context));
        if(nargs > 1)
        {
          bp.setPreserveLocals(ScriptUtils.getDisplayString(args[1], context));
        }
        if (nargs > 2)
        {
          bp.setPreserveResultSets(ScriptUtils.getDisplayString(args[2], context));
        }
        service.getRequestImplementor().setBinderPreservation(bp);
        break;
      }
      case 21: // getProxyURLInputStream
      {
        // The proxy port is not pre-converted by the row's type codes, so it is read here as text.
        String sArg3 = ScriptUtils.getDisplayString(args[2], context);
        try
        {
          int lArg3 = 80;
          URLConnection c = null;
          InputStream is = null;
          String lastResponseCode = "";
          try
          {
            sArg1 = URLDecoder.decode(sArg1, "UTF-8");
          }
          catch (Exception e)
          {
            Report.trace("taskpanel", "getUrlInputStream " + sArg1, e);
          }

          // First, we try to make the connection through the given proxy
          try
          {
            // A port text that isNumber rejects keeps the default 80, so "8080" gives port 8080
            // and "abc" gives 80.
            if (TaskpanelUtils.isNumber(sArg3))
            {
              lArg3 = Integer.parseInt(sArg3);
            }
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(sArg2, lArg3));
            c = new URL(sArg1).openConnection(proxy);
            try
            {
              // A failure to read the response code is ignored so that the body can still be read.
              lastResponseCode = TaskpanelUtils.getHTTPResponseCode(c, false);
            }
            catch (Exception e)
            {
            }
            is = c.getInputStream();
          }
          catch (Exception e)
          {
            // A failed connection through the given proxy is logged before falling back to the
            // environment proxy settings, as getURLInputStream does. Success there also sets the
            // shared "autodetect" value.
            Report.warning("Taskpanel_RSS_Reader",
                           LocaleResources.getString("csTaskpanelRssProxyConnectionFailed",
                                                     context,
                                                     new Object[]{sArg2,
                                                     Integer.valueOf(lArg3),
                                                     sArg1}), e);

            // If that fails then we try with env proxy settings
            c = TaskpanelUtils.getURLConnectionFromEnvProxySettings(sArg1);
            if (c == null)
            {
              throw new ServiceException(e);
            }
            lastResponseCode = TaskpanelUtils.getHTTPResponseCode(c, false);
            is = c.getInputStream();

            SharedObjects.putEnvironmentValue("lastRssConnectionSuccessStatus",
                                              "autodetect");
            String proxyHost =
              SharedObjects.getEnvironmentValue("RssProxyServerAutoDetected");
            int proxyPort =
              SharedObjects.getEnvironmentInt("RssProxyPortAutoDetected", 80);
            // The trace reports the auto-detected proxy host and port from the shared environment,
            // with 80 when no port is set.
            Report.trace("taskpanel",
                         LocaleResources.getString("csTaskpanelRssAutoDetectConnectionSucceeded",
                                                   context,
                                                   new Object[]{proxyHost,
                                                   Integer.valueOf(proxyPort),
                                                   sArg1}), null);
          }
          String strEncoding = getContentCharset(c);
          Charset cs = null;
          try
          {
            cs = Charset.forName(strEncoding);
          }
          catch (Throwable t)
          {
          }

          Reader r;
          if (cs == null)
          {
            r = new InputStreamReader(is);
          }
          else
          {
            r = new InputStreamReader(is, cs);
          }

          StringBuffer sb = new StringBuffer();
          char[] buffer = new char[255];
          try
          {
            for (int i = r.read(buffer); i != -1; i = r.read(buffer))
            {
              sb.append(buffer, 0, i);
            }
          }
          finally
          {
            FileUtils.closeObject(r);
          }

          oResult = sb.toString();
        }
        catch (FileNotFoundException fe)
        {
          oResult = "-1";
          Report.warning("Taskpanel_RSS_Reader",
                         LocaleResources.getString("csTaskpanelRssLocationNotFound",
                                                   context), fe);
        }
        catch (IOException ie)
        {
          // These warnings quote the caller's proxy host and the port text as passed, not the
          // parsed port.
          oResult = "-2";
          Report.warning("Taskpanel_RSS_Reader",
                         LocaleResources.getString("csTaskpanelRssProxyConnectionFailed",
                                                   context,
                                                   new Object[]{sArg2, sArg3, sArg1}), ie);
        }
        catch (Exception e)
        {
          oResult = "-2";
          Report.warning("Taskpanel_RSS_Reader",
                         LocaleResources.getString("csTaskpanelRssProxyConnectionFailed",
                                                   context,
                                                   new Object[]{sArg2, sArg3, sArg1}), e);
        }
        break;
      }
      case 25: // docLoadResourcesForceSingleValue
      {
        // The binder's local data and result sets are set aside so the resource load works on a
        // bare binder. Local data is swapped for a new Properties, and the result sets are
        // shallow-copied into temp before being cleared.
        Properties oldData = binder.getLocalData();
        Properties newData = new Properties();
        DataBinder temp = new DataBinder();
        temp.copyResultSetStateShallow(binder);
        binder.clearResultSets();

        // store what the old encoder mode was and set the new one
        boolean isCgiEncode = binder.m_isCgi;

        try
        {
          // The other resource loading functions use the service as a
          // repository for the new stuff, therefore we have to grab
          // the current stuff beforehand and restore it when we're
          // finished.
          Service s = (Service)context;
          PageMerger pm = s.getPageMerger();
          binder.setLocalData(newData);
          // Setup CGI encoding for the LocalData
          binder.m_isCgi = true;

          // The argument is parsed as an &-separated parameter string into the fresh local data,
          // which is what the LOAD_RESOURCE_FILE service run below sees.
          TaskpanelUtils.parseLocalParameters(binder, sArg1, "&", true);
          // The cache entry is reset to an empty string first, so an earlier ResourceContainer is
          // not taken as this load's result; only a ResourceContainer present afterwards counts as
          // success.
          service.setCachedObject("ResourceContainer", "");
          service.executeSafeServiceInNewContext("LOAD_RESOURCE_FILE", true);

          Object resObj = service.getCachedObject("ResourceContainer");
          if (resObj != null && resObj instanceof ResourceContainer)
          {
            ResourceContainer res = (ResourceContainer)resObj;
            // The loaded resources override the page merger's includes and the result is "1"; any
            // other cached value gives "0".
            pm.overrideResourceIncludes(res);
            oResult = "1";
          }
          else
          {
            oResult = "0";
          }
        }
        catch (IOException e)
        {
          throw new ServiceException(e);
        }
        finally
        {
          // StatusCode and StatusMessage set during the load are copied into the original local
          // data, and a status message also becomes the result, replacing "1" or "0".
          String statusCode = newData.getProperty("StatusCode");
          if (null != statusCode)
          {
            oldData.put("StatusCode", statusCode);
          }
          String statusMsg = newData.getProperty("StatusMessage");
          if (null != statusMsg)
          {
            oldData.put("StatusMessage", statusMsg);
            oResult = statusMsg;
          }

          //Reset the object for the next use
          service.setCachedObject("ResourceContainer", "");
          // These steps run even when the load throws, so the saved result sets, original local
          // data and previous CGI flag always return to the binder.
          binder.copyResultSetStateShallow(temp);
          binder.setLocalData(oldData);
          binder.m_isCgi = isCgiEncode;
        }
        break;
      }
      case 26: // isComponentFoundEnabled
      {
        try
        {
          // Looks up the argument in the name column of the shared Components table and gives true
          // only when its status is exactly "Enabled". A missing row, or a DataException, which is
          // only traced, gives false.
          DataResultSet enabledComponents =
            SharedObjects.getTable("Components");
          String status =
            ResultSetUtils.findValue(enabledComponents, "name", sArg1, "status");

          if (null != status && status.equals("Enabled"))
          {
            bResult = true;
          }
        }
        catch (DataException e)
        {
          Report.trace(null,null,e);
        }
        break;
      }
      case 27: // setServiceCachedString
      {
        // Stores the second argument under the first in the context cache, where
        // getServiceCachedString reads it back.
        if (null != sArg1 && null != sArg2)
        {
          // store the object in the service cache
          context.setCachedObject(sArg1, sArg2);
        }
        break;
      }
      case 28: // getServiceCachedString
      {
        // An absent entry yields the empty string rather than null, and a present entry is
        // returned as the cached object, which need not be a string.
        if (null != sArg1)
        {
          Object obj = context.getCachedObject(sArg1);
          if (null != obj)
          {
            oResult = obj;
          }
          else
          {
            oResult = "";
          }
        }
        break;
      }
      case 29: // getWorkflowInQueueList
      {
        // Runs only for a user whose name is non-empty and not "anonymous"; for anyone else no
        // WorkflowInQueue set is added.
        String userName = service.getUserData().m_name;
        if (userName != null && !userName.equals("anonymous") && userName.length() > 0)
        {
          // load wf queue from database
          DataResultSet queue = new DataResultSet();
          Workspace ws = ((Service)context).getWorkspace();
          try
          {
            // The query runs with the service's binder rather than the possibly cached binder used
            // elsewhere. A null or empty result, or any exception, leaves queue empty.
            ResultSet rset = ws.createResultSet("QwfInQueueByUser", service.getBinder());
            if (rset != null && !rset.isEmpty())
            {
              queue.copy(rset);
            }
          }
          catch (Exception e)
          {
            // no workflowcenter
          }

          // load wf queue from userprofile topic info
          TopicInfo topicInfo = UserProfileUtils.getTopicInfo(service, "wf_in_queue");
          if (topicInfo != null)
          {
            DataResultSet topicQueue = (DataResultSet)topicInfo.retrieveResultSet("WorkflowInQueue", service);
            if (topicQueue != null && !topicQueue.isEmpty())
            {
              // Rows from the user profile topic are appended to the database rows; when the query
              // gave none, the topic set is used as it is.
              if (queue.isEmpty())
              {
                queue = topicQueue;
              }
              else
              {
                queue.appendCompatibleRows(topicQueue);
              }
            }
          }
          // The set is stored under WorkflowInQueue in the binder chosen at the top, even when
          // both sources were empty.
          binder.addResultSet("WorkflowInQueue", queue);
        }
        break;
      }
      default:
        // No matching id: false reports that this extension did not evaluate the function, and the
        // result slot of args is left unset.
        return false;
    }

    // store return value in arguments
    args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult,
                                                           iResult, dResult,
                                                           oResult);

    try
    {
      // Runs only after a case has completed, with the result already in the last slot of args.
      TaskpanelUtils.executeFunctionEnd(info, args, context);
    }
    catch (DataException de)
    {
      throw new ServiceException(de);
    }

    return true;
  }

  /**
   * Sets sVal[0] and bVal[0] for the variable chosen by config[0] and returns true for every known
   * id. A variable whose condition is not met leaves both arrays as they were passed in.
   */
  public boolean evaluateValue(ScriptInfo info, boolean[] bVal,
                               String[] sVal, ExecutionContext context,
                               boolean isConditional)
              throws ServiceException
  {
    int[] config = (int[])info.m_entry;
    DataBinder binder = null;
    // binder stays null when the context is not a Service; only the active-result-set variables
    // use it.
    if (context instanceof Service)
    {
      binder = ((Service)context).getBinder();
    }
    UserData userData = (UserData)context.getCachedObject("UserData");
    switch (config[0])
    {
      // The privilege variables give the single-bit values 1, 2, 4 and 8, so READ_PRIVILEGE and
      // WRITE_PRIVILEGE combined make 3.
      case 0: // READ_PRIVILEGE
        sVal[0] = String.valueOf(1);
        bVal[0] = true;
        break;
      case 1: // WRITE_PRIVILEGE
        sVal[0] = String.valueOf(2);
        bVal[0] = true;
        break;
      case 2: // DELETE_PRIVILEGE
        sVal[0] = String.valueOf(4);
        bVal[0] = true;
        break;
      case 3: // ADMIN_PRIVILEGE
        sVal[0] = String.valueOf(8);
        bVal[0] = true;
        break;
      case 4: // ACTIVE_RESULTSET
        sVal[0] = TaskpanelUtils.getActiveResultSetName(binder);
        // The name may be null when no result set is active, in which case bVal[0] is not set.
        if (sVal[0] != null)
        {
          bVal[0] = true;
        }
        break;
      case 5: // ACTIVE_RESULTSETS
        // Gives the count of active result sets as text, such as "0" when none is active;
        // String.valueOf never returns null, so bVal[0] is set every time.
        sVal[0] = String.valueOf(TaskpanelUtils.getActiveResultSets(binder).size());
        if (sVal[0] != null)
        {
          bVal[0] = true;
        }
        break;
      case 6: // BACKSLASH
        // A single backslash character; the Java literal needs two.
        sVal[0] = "\\";
        bVal[0] = true;
        break;
      case 7: // IS_SECURE
        // The context must be a Service; when the request is not secure, both outputs stay unset.
        if (TaskpanelUtils.isSecure((Service)context))
        {
          sVal[0] = "1";
          bVal[0] = true;
        }
        break;
      case 8: // USER_FULL_NAME
      {
        // get the resultSet containing our information
        DataResultSet drsUsers = SharedObjects.getTable("Users");
        // findRow searches the dName column for the current user's name, and dFullName is then
        // read from the table's current row, so this depends on findRow moving to the match. A
        // missing dName column raises ServiceException.
        try
        {
          // find the row corresponding to the user name
          if (drsUsers.findRow(ResultSetUtils.getIndexMustExist(drsUsers,
                                                        "dName"),
                               ((Service)context).getUserData().m_name) != null)
          {
            sVal[0] = ResultSetUtils.getValue(drsUsers, "dFullName");
            bVal[0] = true;
          }
        }
        catch (DataException de)
        {
          throw new ServiceException(de);
        }
        break;
      }
      case 9: // IS_USER
        // True for any cached UserData, the anonymous user included.
        if (userData != null)
        {
          sVal[0] = "1";
          bVal[0] = true;
        }
        break;
      case 10: // IS_ANONYMOUS
        // The name must equal "anonymous" exactly, case included.
        if (userData != null && userData.m_name.equals("anonymous"))
        {
          sVal[0] = "1";
          bVal[0] = true;
        }
        break;
      case 11: // SPLAT
        sVal[0] = "*";
        bVal[0] = true;
        break;
      default:
        return false;
    }
    return true;
  }

  public DataBinder addMenuItem (ResultSet rs, String strType,
                                    String strPrepend)
  {
    // The nodes value must hold at least one comma: nouns before it and verbs after it, each
    // colon-separated. For "doc:file,edit:modify" the node id is "edit_doc", the label is "ww" +
    // strPrepend + nice("edit") + nice("doc"), and the parent id is "modify".
    String[] strNodes = ResultSetUtils.getValue(rs, "nodes").split(",");
    String[] strNouns = strNodes[0].split(":");
    String[] strVerbs = strNodes[1].split(":");
    String strNoun = strNouns[0];
    String strVerb = strVerbs[0];
    DataBinder db = TaskpanelUtils.getDataBinderFromResultSet(rs);
    db.putLocal("type", "item");
    db.putLocal("nodeId", strVerb + "_" + strNoun);
    db.putLocal("label", "ww" + strPrepend + TaskpanelUtils.nice(strVerb) +
                        TaskpanelUtils.nice(strNoun));
    String strAlternateVerb = null;
    if (strVerbs.length > 1)
    {
      strAlternateVerb = strVerbs[1];
    }
    // Without an alternate verb the parent id is the first verb, so "doc,edit" gives parent
    // "edit".
    String strValue = (strAlternateVerb == null) ? strVerb : strAlternateVerb;
    db.putLocal("parentId", strValue);
    return db;
  }

  /**
   * Copies the subtree under strNodeId from drs into drsNew, depth-first, with mParent mapping
   * each node id to its child ids. Each copied row's column nParentId is set to its parent's id,
   * and mParent must be acyclic or the recursion never ends.
   */
  public void addChildren(DataResultSet drsNew, DataResultSet drs,
                             String strNodeIdField, String strNodeId,
                             int nParentId, Map mParent)
    throws DataException
  {
    List lChildren = (List)mParent.get(strNodeId);
    if (lChildren != null)
    {
      Iterator it = lChildren.iterator();

      while (it.hasNext())
      {
        String strChild = (String)it.next();
    // get the name corresponding to the old id
        drs.first();
        // drs is rewound before each search so that every child is looked up from the first row. A
        // child with no row is skipped together with its own descendants.
        if (TaskpanelUtils.findRow(drs,
                new String[] {strNodeIdField},
                new String[] {strChild}))
        {
          Vector vRow = drs.getCurrentRowValues();
      // set the parent id to be the name of the old parent
          vRow.set(nParentId, strNodeId);
      // add the new row
          drsNew.addRow(vRow);

          addChildren(drsNew, drs, strNodeIdField, strChild, nParentId,
              mParent);
        }
      }
    }
  }

  /**
   * Returns the charset parameter of the Content-Type header, or null when there is no header or
   * no such parameter. For text/xml; charset="UTF-8" it returns UTF-8: the loop starts at index 1
   * to skip the media type, matches the prefix case-insensitively and strips quotes.
   */
  private static String getContentCharset(URLConnection c)
  {
    String strType = c.getContentType();
    if (strType == null)
    {
      return null;
    }
    String[] strParams = strType.split(";");
    for (int i = 1; i < strParams.length; i++)
    {
      String strParam = strParams[i].trim();
      if (strParam.toLowerCase().startsWith("charset="))
      {
        return strParam.substring(8).replace("\"", "").trim();
      }
    }
    return null;
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed string and ignores its argument.
    return "releaseInfo=dev,releaseRevision=$Rev:$";
  }
}
