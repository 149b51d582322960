/*
 * Extends the Site Studio script extensions with the wcm Idoc functions, which render
 * placeholders, data file elements and lists, dynamic lists, conversions, fragments and link URLs.
 * evaluateFunction checks the argument count and converts the arguments by each function's table
 * row, then switches on the row's tag and stores the result in the last slot of the arguments
 * array. Placeholder rendering works out the data file, template, placeholder definition, region
 * definition and actions from a fixed chain of sources and writes them into binder locals that
 * later steps and included resources read. Evaluation stacks kept on the Service link nested
 * calls: templates push the data file that single-argument element calls peek, wcmListStart pushes
 * and wcmListEnd pops list names, and the template stack catches cycles and deep nesting.
 */
package jalvivex;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DataUtils;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jalvivex.cache.SSWebsiteObjectCache;
import jalvivex.definition.SSConversionRule;
import jalvivex.definition.SSConversionsDefinition;
import jalvivex.definition.SSConversionsDefinitionSerializer;
import jalvivex.definition.SSDefinitionSerializer;
import jalvivex.definition.SSElementDefinition;
import jalvivex.definition.SSPlaceholderDefinitionSerializer;

/**
 * This class is used to evaluate functions and variables specific to
 * WCM.
 */
public class SSWCMScriptExtensions extends SSScriptExtensions
{
  /**
   * getPlaceholderContent writes its association summary to this trace section, and only when the
   * section is active.
   */
  static final String SS_PLACEHOLDER_TRACE_SECTION = "jalvivex-placeholders";
  /**
   * These are the accepted first arguments of wcmUrl. resolveWcmUrl maps link, nodelink, resource
   * and rendition to ssLink, ssNodeLink, ssWeblayoutUrl and ssRenditionUrl, and it raises a
   * ServiceException for any other value.
   */
  static final String WCM_URL_TYPE_LINK = "link";
  static final String WCM_URL_TYPE_NODELINK = "nodelink";
  static final String WCM_URL_TYPE_RESOURCE = "resource";
  static final String WCM_URL_TYPE_RENDITION = "rendition";

  /**
   * Read once, when the class is loaded, from SSMaxTemplateEvaluationStack, with a default of 200.
   * checkTemplateEvaluationStack rejects a template when the stack already holds more entries than
   * this.
   */
  public static final int m_iMaxTemplateEvaluationStackSize
    = SharedObjects.getEnvironmentInt("SSMaxTemplateEvaluationStack", 200);

  // origination values of the placeholder associations
  public static final String TRACE_SRC_TAG      = "tag";
  /**
   * getPlaceholderContent stores these values in the SS_*_ORIGINATION binder locals and in the
   * trace. postProcessPlaceholderActions compares against TRACE_SRC_TAG to drop actions when the
   * tag itself supplied the data file or the template.
   */
  public static final String TRACE_SRC_URL      = "url";
  public static final String TRACE_SRC_NODE     = "node";
  public static final String TRACE_SRC_SITE     = "site";
  public static final String TRACE_SRC_SITE_DEFAULT     = "default";
  public static final String TRACE_SRC_CONFIG   = "env";
  public static final String TRACE_SRC_PLACEHOLDER_CONFIG = "pc";
  public static final String TRACE_SRC_METADATA = "metadata";
  
  // script variables
  public static final String SS_DATAFILE_ORIGINATION               = "SS_DATAFILE_ORIGINATION";
  /**
   * getPlaceholderContent fills these binder locals for each placeholder. The origination and
   * template-type locals are removed first, so the values of one placeholder do not carry over
   * into the next.
   */
  public static final String SS_PLACEHOLDER_DEFINITION_ORIGINATION = "SS_PLACEHOLDER_DEFINITION_ORIGINATION";
  public static final String SS_REGION_DEFINITION_ORIGINATION      = "SS_REGION_DEFINITION_ORIGINATION";
  public static final String SS_TEMPLATE_ORIGINATION               = "SS_TEMPLATE_ORIGINATION";
  public static final String SS_TEMPLATE_TYPE                      = "SS_TEMPLATE_TYPE";
  public static final String SS_REGIONID                           = "SS_REGIONID";
  public static final String SS_DATAFILE                           = "SS_DATAFILE";
  public static final String SS_PLACEHOLDER_DEFINITION             = "SS_PLACEHOLDER_DEFINITION";
  public static final String SS_REGION_DEFINITION                  = "SS_REGION_DEFINITION";
  public static final String SS_TEMPLATE                           = "SS_TEMPLATE";
  public static final String SS_ACTIONS                            = "SS_ACTIONS";
  
  // WCM list property names mapped to the binder field names used by the search
  protected static String[][] DYNAMIC_LIST_PROPERTIES =
  {
    {"querytext",    "QueryText"},
    {"sortfield",    "SortField"},
    {"sortorder",    "SortOrder"},
    {"limitscope",   "ssLimitScope"},
    {"resultcount",  "ResultCount"},
    {"targetnodeid", "ssTargetNodeId"}
  };
  // Additional search fields, mapped with the same field names.
  protected static Object[] DYNAMIC_LIST_ADDITIONAL_FIELDS = StringUtils.parseArrayEx(
      (SSCommon.getEnvironmentValue("SSAdditionalSearchFields", null)), ',', '^', true).toArray();


  /**
   * Function names and definition rows are matched by position, so the n-th name uses the n-th
   * row. The first column of each row is the tag that evaluateFunction switches on, so a new
   * function needs a name, a row and a case that all agree.
   */
  public SSWCMScriptExtensions()
  {
    // No script variables are registered here, so this class serves only the functions listed
    // below.
    m_variableTable = new String[0];

    // variable_entry := { tag_type, value_type }
    m_variableDefinitionTable =  new int[0][];

    // Functions
    m_functionTable = new String[]{
      "wcmPlaceholder", 
      "wcmElement",
      "wcmListElement", "wcmListRowCount", "wcmListStart", "wcmListEnd",
      "wcmDynamicList",
      "wcmIncludeElement",
      "wcmContextPath",
      "wcmDynamicConversion",
      "wcmFragment",
      "wcmUrl",
      "wcmGetListAsResultSet"};
    
    // function_entry := { tag_type, num_args, arg1_type,
    //                          arg2_type, return_value_type }
    m_functionDefinitionTable =  new int[][]{ 
        { 0, -1, 0, -1, 0 },    // ?wcmPlaceholder()
        { 1, -1, 0,  0, 0 },    // ?wcmElement()
        { 2, -1, 0,  0, 0 },    // ?wcmListElement()
        { 3, -1, 0,  0, 2 },    // ?wcmListRowCount()
        { 4,  1, 0, -1, 0 },    // ?wcmListStart()
        { 5,  1, 0, -1, 0 },    // ?wcmListEnd()
        { 6,  1, 0, -1, 1 },    // ?wcmDynamicList()
        { 7,  2, 0,  0, 0 },    // ?wcmIncludeElement()
        { 8,  0, -1, -1, 0 },   // ?wcmContextPath
        { 9,  -1, 0, -1, 0 },   // ?wcmDynamicConversion()
        { 10,  -1, 0, 0, 0},    // ?wcmFragment() 
        { 11,  -1, 0, 0, 0},    // ?wcmUrl() 
        { 12,  -1, 0, 0, 1},    // ?wcmGetListAsResultSet()
    };
  }

  /* 
   * This method is used to evaluate a script function call.  Script entry is expected to be an int array.
   * First element of the array must identify the function tag value (used in switch operation).
   */
  public boolean evaluateFunction(ScriptInfo scriptInfo, Object[] arguments, ExecutionContext cxt)
      throws ServiceException
  {
    // The engine passes one slot more than the real arguments; the extra last slot receives the
    // return value. This is why numArguments is the array length minus one.
    int[] entry = (int[])scriptInfo.m_entry;
    String functionName = scriptInfo.m_key;
    int numArguments = arguments.length - 1;
    int expectedNumArguments = entry[1];
    // A count of -1 in the row means the function takes a variable number of arguments. These
    // functions check their own argument forms in the switch. For example, wcmListStart has a
    // count of 1, so calling it with two arguments fails here.
    if(expectedNumArguments >= 0 && (expectedNumArguments != numArguments))
    {
      String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", 
                                                null, functionName, expectedNumArguments+"");
      throw new IllegalArgumentException(errMsg);
    }

    // Try to get the service into the function
    Service service = ScriptExtensionUtils.getService(cxt);
    // Each function reads or writes the Service's binder, cached objects or evaluation stacks, so
    // a call made outside a service fails straight away.
    if(service == null)
    {
      String errMsg = LocaleUtils.encodeMessage("csScriptMustBeInService", 
                                                null, functionName, "Service");
      throw new ServiceException(errMsg);
    }
    DataBinder binder = service.getBinder();
    // The UserData cached object must be present, or the call fails for every function.
    UserData userData = (UserData)cxt.getCachedObject("UserData");
    if(userData == null)
    {
      String errMsg = LocaleUtils.encodeMessage("csUserDataNotAvailable", 
                                                null, functionName);
      throw new ServiceException(errMsg);
    }

    // Get the arguments if possible (some functions don't have arguments)
    String string1 = null;
    String string2 = null;
    long number1 = 0;
    long number2 = 0;
    // A type code of 0 in the row converts the argument to a display string and 1 converts it to a
    // long. Arguments beyond the second are converted inside the individual cases.
    if(numArguments > 0)
    {
      if(entry[2] == 0)
      {
        string1 = ScriptUtils.getDisplayString(arguments[0], cxt);
      }
      else if(entry[2] == 1)
      {
        number1 = ScriptUtils.getLongVal(arguments[0], cxt);
      }
    }
    if(numArguments > 1)
    {
      if(entry[3] == 0)
      {
        string2 = ScriptUtils.getDisplayString(arguments[1], cxt);
      }
      else if(entry[3] == 1)
      {
        number2 = ScriptUtils.getLongVal(arguments[1], cxt);
      }
    }

    // Based on the function type, do something
    boolean   returnValueBool = false;
    int       returnValueInt = 0;
    double    returnValueFloat = 0.0;
    String    returnValueString = null;
    // The trace flags are refreshed on every call, so turning the jalvivex trace on or off takes
    // effect on the next function call.
    m_trace = SystemUtils.isActiveTrace("jalvivex");
    m_verbose = m_trace && SystemUtils.m_verbose;
    // The code pairs return type 0 with the string result, 1 with the boolean result and 2 with
    // the int result. Each case fills only the variable that matches its row.
    switch (entry[0])
    {
      case 0:       // ?wcmPlaceholder
        if (numArguments >= 1)
        {
          // The named parameters start after the placeholder name, for example
          // wcmPlaceholder("main", "dataFileDocName=X"). Parameters with empty values are dropped
          // here.
          Map mapNamedParameters = getNamedParameters(arguments, 1, cxt, false);
          returnValueString = getPlaceholderContent(service, binder, cxt, string1, mapNamedParameters);
        }
        else
        {
          String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                                                    null, "wcmPlaceholder", "1 or more");
          throw new IllegalArgumentException(errMsg);
        }
        break;
      case 1:       // ?wcmElement
        {
          String elementName;
          String dataFileDocName;
          // With one argument, the data file is the one that evaluateTemplate pushed for the
          // template being evaluated. Outside a template, the peek finds whatever is on top of the
          // stack, if anything.
          if (numArguments == 1)
          {
            dataFileDocName = (String)SSCommon.peekEvaluationData(service, "SS:DataFileStack");
            elementName = string1;
          }
          else if (numArguments == 2)
          {
            dataFileDocName = string1;
            elementName = string2;
          }
          else
          {
            String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                                                      null, "wcmElement", "1 or 2");
            throw new IllegalArgumentException(errMsg);
          }
          returnValueString = getElementContent(service, binder, cxt, dataFileDocName, elementName);
        }
        break;
      case 2:       // ?wcmListElement
        {
          String dataFileDocName = null;
          String listName = null;
          String elementName = null;
          long rowIndex = -1;
          // With two arguments, a list name must already be on the list stack from wcmListStart,
          // and the second argument is the row index. With three arguments, the list name is given
          // but the data file still comes from the stack. With four, everything is explicit.
          if (numArguments == 2)
          {
            if ((SSCommon.getEvaluationDataStackSize(service, "SS:ListElementStack")) == 0)
            {
              String errMsg = LocaleUtils.encodeMessage("csSSMissingPushCall",
                                                        null, "wcmListStart");
              throw new IllegalArgumentException(errMsg);
            }
            dataFileDocName = (String)SSCommon.peekEvaluationData(service, "SS:DataFileStack");
            listName = (String)SSCommon.peekEvaluationData(service, "SS:ListElementStack");
            elementName = string1;
            rowIndex = ScriptUtils.getLongVal(arguments[1], cxt);
          }
          else if (numArguments == 3)
          {
            dataFileDocName = (String)SSCommon.peekEvaluationData(service, "SS:DataFileStack");
            listName = string1;
            elementName = string2;
            rowIndex = ScriptUtils.getLongVal(arguments[2], cxt);
          }
          else if (numArguments == 4)
          {
            dataFileDocName = string1;
            listName = string2;
            elementName = ScriptUtils.getDisplayString(arguments[2], cxt);
            rowIndex = ScriptUtils.getLongVal(arguments[3], cxt);
          }
          else
          {
            String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                                                      null, "wcmListElement", "4");
            throw new IllegalArgumentException(errMsg);
          }
          returnValueString = getListElementContent(service, binder, cxt, dataFileDocName,
                                                    listName, elementName, rowIndex);
        }
        break;
      case 3:       // ?wcmListRowCount
        {
          String dataFileDocName;
          String listName;
          // With no arguments, both names come from the stacks, which needs an enclosing
          // wcmListStart. With one or two arguments, the names are given explicitly.
          if (numArguments == 0)
          {
            if ((SSCommon.getEvaluationDataStackSize(service, "SS:ListElementStack")) == 0)
            {
              String errMsg = LocaleUtils.encodeMessage("csSSMissingPushCall",
                                                        null, "wcmListStart");
              throw new IllegalArgumentException(errMsg);
            }
            dataFileDocName = (String)SSCommon.peekEvaluationData(service, "SS:DataFileStack");
            listName = (String)SSCommon.peekEvaluationData(service, "SS:ListElementStack");
          }
          else if (numArguments == 1)
          {
            dataFileDocName = (String)SSCommon.peekEvaluationData(service, "SS:DataFileStack");
            listName = string1;
          }
          else if (numArguments == 2)
          {
            dataFileDocName = string1;
            listName = string2;
          }
          else
          {
            String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                                                      null, "wcmListRowCount", "2");
            throw new IllegalArgumentException(errMsg);
          }
          returnValueInt = getListRowCount(service, binder, cxt, dataFileDocName, listName);
        }
        break;
      case 4:       // ?wcmListStart
        returnValueString = beginList(service, string1);
        break;
      case 5:       // ?wcmListEnd
        returnValueString = endList(service, string1);
        break;
      case 6:       // ?wcmDynamicList
        returnValueBool = getDynamicList(service, binder, string1);
        break;
      case 7:       // ?wcmIncludeElement
        returnValueString = includeElement(string1, string2, service, cxt);
        break;
      case 8:       // ?wcmContextPath
        {
          // The site id is put into props unchecked, but the URL prefix is passed only when it is
          // non-empty. The result is read from the serverRelativeSiteRoot key that the handler
          // returns.
          String siteId = binder.getLocal("siteId");
          Properties props = new Properties();
          props.put("siteId", siteId);
          String urlPrefix = binder.getLocal("ssUrlPrefix");
          if (urlPrefix != null && urlPrefix.length() > 0)
          {
            props.put("ssUrlPrefix", urlPrefix);
          }
          returnValueString = callServiceHandler(service, "getServerRelativeSiteRoot", props,
                                                 "serverRelativeSiteRoot");
          // Only one trailing slash is removed, so "/mysite/" becomes "/mysite" and the caller can
          // append "/page".
          if (returnValueString.charAt(returnValueString.length()-1) == '/')
          {
            returnValueString = returnValueString.substring(0,returnValueString.length()-1);
          }
        }
        break;
      case 9:       // ?wcmDynamicConversion
        {
          if (numArguments >= 1)
          {
            Map mapNamedParameters = getNamedParameters(arguments, 1, cxt, false);
            returnValueString = getDynamicConversion(string1, mapNamedParameters, service, cxt);
          }
          else
          {
            String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                                                      null, "wcmDynamicConversion", "1 or more");
            throw new IllegalArgumentException(errMsg);
          }
        }
        break;
      case 10:       // ?wcmFragment
        {
          // The argument order is instance id, fragment data file, fragment id, snippet id, then
          // any name=value parameters. Empty values are kept for fragments.
          String fragmentInstanceId = string1;
          String fragmentDocName = string2;
          if (numArguments >= 4)
          {
            String fragmentId = ScriptUtils.getDisplayString(arguments[2], cxt);
            String snippetId = ScriptUtils.getDisplayString(arguments[3], cxt);
            Map mapNamedParam = getNamedParameters(arguments, 4, cxt, true);
            returnValueString = getFragmentContent(fragmentDocName, fragmentId, snippetId,
                                                   fragmentInstanceId, mapNamedParam, service);
          }
          else
          {
            String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                                                      null, "wcmFragment", "4 or more");
            throw new IllegalArgumentException(errMsg);
          }
        }
        break;
      case 11:       // ?wcmUrl
        {
          String linkTarget = string1;
          if (numArguments >= 2)
          {
            // Every argument after the link type becomes a positional parameter of the link
            // function. Arguments whose display string is null are skipped, so later ones shift
            // left.
            List listArgs = new ArrayList(numArguments - 1);
            for (int i = 1; i < numArguments; i++)
            {
              String arg = ScriptUtils.getDisplayString(arguments[i], cxt);
              if (arg != null)
              {
                listArgs.add(arg);
              }
            }
            returnValueString = resolveWcmUrl(linkTarget, listArgs, service);
          }
          else
          {
            String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                                                      null, "wcmUrl", "2 or more");
            throw new IllegalArgumentException(errMsg);
          }
        }
        break;
      case 12:       // ?wcmGetListAsResultSet
        {
          String dataFileDocName = null;
          String listName = null;
          String resultSetName = null;
          boolean evaluateRows = true;
          // With one argument, the list name also serves as the result set name. The fourth form
          // lets the caller turn off Idoc evaluation of the column values.
          if (numArguments == 1)
          {
            dataFileDocName = (String)SSCommon.peekEvaluationData(service, "SS:DataFileStack");
            listName = string1;
            resultSetName = string1;
          }
          else if (numArguments == 2)
          {
            dataFileDocName = (String)SSCommon.peekEvaluationData(service, "SS:DataFileStack");
            listName = string1;
            resultSetName = string2;
          }
          else if (numArguments == 3)
          {
            dataFileDocName = string1;
            listName = string2;
            resultSetName = ScriptUtils.getDisplayString(arguments[2], cxt);
          }
          else if (numArguments == 4)
          {
            dataFileDocName = string1;
            listName = string2;
            resultSetName = ScriptUtils.getDisplayString(arguments[2], cxt);
            evaluateRows = ScriptUtils.getBooleanVal(arguments[3]);
          }
          else
          {
            String errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
                                                      null, "wcmGetListAsResultSet",
                                                      "1 to 4");
            throw new IllegalArgumentException(errMsg);
          }
          returnValueBool = getListAsResultSet(service, dataFileDocName, listName,
                                               resultSetName, evaluateRows);
        }
        break;
      // Returning false tells the engine that this extension did not handle the tag.
      default:
        return(false);
    }

    // Store the value back into the arguments array
    int lastArgument = arguments.length - 1;
    arguments[lastArgument] = ScriptExtensionUtils.computeReturnObject(entry[4], returnValueBool,
                                                                       returnValueInt, returnValueFloat,
                                                                       returnValueString);
    return(true);
  }

  /**
   * This serves the script variables registered by this class. The row's second column selects how
   * the value is reported: as a boolean or as a string.
   */
  public boolean evaluateValue(ScriptInfo scriptInfo, boolean[] returnValueBool, String[] returnValueString,
                               ExecutionContext cxt, boolean anyRetType)
    throws ServiceException
  {
    int[] entry = (int[])scriptInfo.m_entry;
    String variableName = scriptInfo.m_key;

    // Without a service in the execution context the value can't be computed
    if(!(cxt instanceof Service))
    {
      // Outside a Service, boolean-typed variables quietly report false and an empty string. Any
      // other type raises an exception.
      if(entry[1] == 1)
      {
        returnValueBool[0] = false;
        returnValueString[0] = "";
        return(true);
      }
      throw new ServiceException("Script variable "+variableName+" must be evaluated in the context of a Service object.");
    }

    Service service = (Service)cxt;
    DataBinder binder = service.getBinder();
    String  returnValueStr = null;
    boolean returnValueBoo = false;

    // For string-typed variables, a caller that accepts any type gets true only for a non-empty
    // value. For boolean-typed variables, the string form is "1" or "0".
    if(entry[1] == 0)
    {
      if(anyRetType)
      {
        returnValueBool[0] = (returnValueStr != null && returnValueStr.length() > 0);
      }
      else
      {
        returnValueString[0] = returnValueStr;
      }
    }
    else
    {
      if(anyRetType)
      {
        returnValueBool[0] = returnValueBoo;
      }
      else
      {
        returnValueString[0] = returnValueBoo ? "1" : "0";
      }
    }
    return(true);
  }

  /* 
   * This method is used to parse parameters from script function
   * parameters into a Map of key-value pair (Map<String,String>)
   * that is easier to lookup.
   */
  protected Map getNamedParameters(Object[] inputs, int firstParamIndex,
      ExecutionContext cxt, boolean keepEmpty)
  {
    // The parameters are read from firstParamIndex up to the last real argument. The final slot,
    // which holds the return value, is never parsed.
    int lastArgument = inputs.length - 1;
    Map map = new HashMap(lastArgument - 1);
    for (int i = firstParamIndex; i < lastArgument; i++)
    {
      String param = ScriptUtils.getDisplayString(inputs[i], cxt);
      if (param != null)
      {
        // Each parameter is split at its first equals sign, so "a=b=c" gives name "a" and value
        // "b=c". Parameters without an equals sign, or with an empty name such as "=x", are
        // ignored. A later duplicate name overwrites an earlier one.
        int idx = param.indexOf("=");
        if (idx != -1)
        {
          String name = param.substring(0, idx);
          String val = param.substring(idx + 1);
          // require a name, and a value unless empty values are kept
          if ((name.length() != 0) && (keepEmpty || (val.length() != 0)))
          {
            map.put(name, val);
          }
        }
      }
    }
    return map;
  }

  /*
   * Placeholder
   * params:
   *   dataFileDocName - data file docname to override config
   *   templateDocName - template docname to override config
   *   regionDefinitionDocName - region definition docname to override config
   *   placeholderDefinitionDocName - placeholder definition docname to override config
   *   placeholderActions - placeholder actions to override config
   */
  public static String getPlaceholderContent(Service service, DataBinder binder,
      ExecutionContext cxt, String placeholderName, Map mapNamedParameters)
  {
    String dataFileDocName = null;
    String dataFileDocNameOrigination = null;
    String templateDocName = null;
    String templateDocNameOrigination = null;
    String regionDefinitionDocName = null;
    String regionDefinitionDocNameOrigination = null;
    String placeholderDefinitionDocName = null;
    String placeholderDefinitionDocNameOrigination = null;
    String placeholderActions = null;

    // Content is built up as config include, markup before, template output, then markup after.
    // Any exception that escapes the inner template handling throws all of it away and returns an
    // empty string.
    String content = "";
    try
    {
      // Remove evaluated context values that may have been set from previous evaluations
      binder.removeLocal(SS_DATAFILE_ORIGINATION);
      // The origination locals must be cleared because each one is written only on some paths.
      // SS_TEMPLATE_TYPE, for example, is set only in the Contributor when the template has a
      // type.
      binder.removeLocal(SS_PLACEHOLDER_DEFINITION_ORIGINATION);
      binder.removeLocal(SS_REGION_DEFINITION_ORIGINATION);
      binder.removeLocal(SS_TEMPLATE_ORIGINATION);
      binder.removeLocal(SS_TEMPLATE_TYPE);

      // See if we're in the Contributor
      boolean isContributorContext = StringUtils.convertToBool(binder.getLocal("SSContributor"), false);

      /*
       * Compute the context variables and required values used by the include that contain the content
       * of the placeholder.  Note that the order of these operations is very important, as some context
       * variables are used in scripts to computed other values.
       */
      binder.putLocal(SS_REGIONID, placeholderName);

      /*
       * Compute dataFileDocName to be used
       */
      // Get datafile docname from wcmPlaceholder tag
      dataFileDocName = (String)mapNamedParameters.get("dataFileDocName");
      // The order of sources for the data file is: the tag parameter, then the binder local named
      // exactly as the placeholder (the empty association prefix). A binder value that is present
      // but empty counts as missing.
      if (dataFileDocName != null)
      {
        dataFileDocNameOrigination = TRACE_SRC_TAG;
      }
      else
      {
        // Next get datafile assigned to url from url manager
        dataFileDocName = getUrlDocNameMapping(service, binder, "", placeholderName);
        if (dataFileDocName != null)
        {
          dataFileDocNameOrigination = TRACE_SRC_NODE;
          // see if there are relative url overides in effect.... 
          String cachedRegion = (String)service.getCachedObject("SS:ReplaceableRegion");
          // When the request's replaceable region and replacement content both match this
          // placeholder and its data file, ignoring case, the origination is reported as url
          // instead of node.
          String cachedDocName = (String)service.getCachedObject("SS:ReplacementContent");
          if( cachedRegion != null 
              && cachedRegion.equalsIgnoreCase(placeholderName)
              && cachedDocName != null
              && cachedDocName.equalsIgnoreCase(dataFileDocName)
            )
          {
            dataFileDocNameOrigination = TRACE_SRC_URL;
          }
        }
      }
      // A missing value is stored as an empty string, not removed. Readers such as
      // postProcessPlaceholderActions therefore test for both null and empty.
      binder.putLocal(SS_DATAFILE, (dataFileDocName != null ? dataFileDocName : ""));
      binder.putLocal(SS_DATAFILE_ORIGINATION, (dataFileDocNameOrigination != null ? dataFileDocNameOrigination : ""));

      /*
       * Compute templateDocName to be used
       */
      // Get templateDocName from wcmPlaceholder tag
      templateDocName = (String)mapNamedParameters.get("templateDocName");
      // The order of sources for the template is: the tag, then the binder local "template_" plus
      // the placeholder name. For a placeholder named "main", that local is template_main.
      if (templateDocName != null)
      {
        templateDocNameOrigination = TRACE_SRC_TAG;
      }
      else
      {
        // Next get templateDocName assigned to url from url manager
        templateDocName = getUrlDocNameMapping(service, binder, "template_", placeholderName);
        if (templateDocName != null)
        {
          templateDocNameOrigination = TRACE_SRC_NODE;
        }
      }
      // Without a template, or in the Contributor, compute the placeholder definition,
      // the region definition and the fallback template.
      if ((templateDocName == null) || isContributorContext)
      {
        // Next get placeholderDefinitionDocName
        String urlPlaceholderDefinitionDocName = null;
        // Get placeholderDefinitionDocName from wcmPlaceholder tag
        placeholderDefinitionDocName = (String)mapNamedParameters.get("placeholderDefinitionDocName");
        // This block runs when no template has been found yet, or always in the Contributor, where
        // the actions are also needed. The placeholder definition is looked up in turn from the
        // tag, the node-level association, the site-level root association, the cached site
        // default and finally the SSDefaultPlaceholderDefinition setting.
        if (placeholderDefinitionDocName != null)
        {
          placeholderDefinitionDocNameOrigination = TRACE_SRC_TAG;
        }
        else
        {
          // Next get placeholderDefinitionDocName assigned to url from url manager
          urlPlaceholderDefinitionDocName = getUrlDocNameMapping(service, binder, "placeholderdefinition_", placeholderName);
          // This variable keeps only the node-level association, so SS_URL_PLACEHOLDER_DEFINITION
          // is empty whenever the definition came from the tag, the site level or a default.
          placeholderDefinitionDocName = urlPlaceholderDefinitionDocName;
          if (placeholderDefinitionDocName != null)
          {
            placeholderDefinitionDocNameOrigination = TRACE_SRC_NODE;
          }
          else
          {
            // Next get site-level placeholderDefinitionDocName assigned from the url manager
            placeholderDefinitionDocName = getUrlDocNameMapping(service, binder, "rootplaceholderdefinition_", placeholderName);
            if (placeholderDefinitionDocName != null)
            {
              placeholderDefinitionDocNameOrigination = TRACE_SRC_SITE;
            }
            else
            {
              // Next get site-default placeholderDefinitionDocName
              placeholderDefinitionDocName = (String)service.getCachedObject("SS:SiteDefaultPlaceholderDefinition");
              if (placeholderDefinitionDocName != null)
              {
                placeholderDefinitionDocNameOrigination = TRACE_SRC_SITE_DEFAULT;
              }
              else
              {
                placeholderDefinitionDocName = SharedObjects.getEnvironmentValue("SSDefaultPlaceholderDefinition");
                if (placeholderDefinitionDocName != null)
                {
                  placeholderDefinitionDocNameOrigination = TRACE_SRC_CONFIG;
                }
              }
            }
          }
        }
        binder.putLocal(SS_PLACEHOLDER_DEFINITION, (placeholderDefinitionDocName != null ? placeholderDefinitionDocName : ""));
        binder.putLocal("SS_URL_PLACEHOLDER_DEFINITION", (urlPlaceholderDefinitionDocName != null  ? urlPlaceholderDefinitionDocName : ""));
        binder.putLocal(SS_PLACEHOLDER_DEFINITION_ORIGINATION, (placeholderDefinitionDocNameOrigination != null ? placeholderDefinitionDocNameOrigination : ""));

        // Get regionDefinitionDocName from wcmPlaceholder tag
        regionDefinitionDocName = (String)mapNamedParameters.get("regionDefinitionDocName");
        // The region definition comes from the tag, or else from the metadata of the data file
        // chosen above. This is why the data file must be resolved first.
        if (regionDefinitionDocName != null)
        {
          regionDefinitionDocNameOrigination = TRACE_SRC_TAG;
        }
        else
        {
          // Next get regionDefinitionDocName from datafile metadata
          regionDefinitionDocName = getRegionDefinitionFromDocMetadata(service, dataFileDocName, isContributorContext);
          if (regionDefinitionDocName != null)
          {
            regionDefinitionDocNameOrigination = TRACE_SRC_METADATA;
          }
        }
        binder.putLocal(SS_REGION_DEFINITION, (regionDefinitionDocName != null ? regionDefinitionDocName : ""));
        binder.putLocal(SS_REGION_DEFINITION_ORIGINATION, (regionDefinitionDocNameOrigination != null ? regionDefinitionDocNameOrigination : ""));

        // Get templateDocName from associated placeholder definition
        if (templateDocName == null)
        {
          // The placeholder definition's mapping is consulted only when both the placeholder
          // definition and the region definition are known. Otherwise this lookup returns null.
          templateDocName = getTemplateFromPlaceholderDefinitionMapping(service, placeholderDefinitionDocName, isContributorContext, regionDefinitionDocName);
          if (templateDocName != null)
          {
            templateDocNameOrigination = TRACE_SRC_PLACEHOLDER_CONFIG;
          }
        }

        // Next check env string for custom placeholder template doc name
        if (templateDocName == null && dataFileDocName != null)
        {
          // The configured default template applies only when there is a data file to show. An
          // unset setting means SS_DEFAULT_REGION_TEMPLATE, while a setting configured as empty
          // turns the fallback off.
          templateDocName = SharedObjects.getEnvironmentValue("SSDefaultRegionTemplate");
          if (templateDocName == null)
          {
            // Default view doc name
            templateDocName = "SS_DEFAULT_REGION_TEMPLATE";
          }
          else if (templateDocName.length() == 0)
          {
            // Skip using view template if empty string configured
            templateDocName = null;
          }
          if (templateDocName != null)
          {
            templateDocNameOrigination = TRACE_SRC_CONFIG;
          }
        }
      }
      // SS_TEMPLATE and its origination must be in the binder before the actions are computed,
      // because postProcessPlaceholderActions reads them back from the binder.
      binder.putLocal(SS_TEMPLATE, (templateDocName != null ? templateDocName : ""));
      binder.putLocal(SS_TEMPLATE_ORIGINATION, (templateDocNameOrigination != null ? templateDocNameOrigination : ""));

      /*
       * Compute placeholder actions to be used
       */
      if (isContributorContext)
      {
        // Get the template type from the template file metadata
        if (templateDocName != null && templateDocName.length() != 0)
        {
          // The template type is read from the template document's info using a copy of the local
          // data. SS_TEMPLATE_TYPE is set only when a value is found, and
          // validatePlaceholderTemplateType prefers it over a fresh lookup.
          String templateType = getDocInfoValue(service, binder, templateDocName, SSCommon.getWebsiteObjectTypeName());
          if (templateType != null)
          {
            binder.putLocal(SS_TEMPLATE_TYPE, templateType);
          }
        }

        // Get placeholder actions for the placeholder definition found above
        placeholderActions = computePlaceholderActions(service, binder, mapNamedParameters, placeholderDefinitionDocName, isContributorContext);
        binder.putLocal(SS_ACTIONS, (placeholderActions != null ? placeholderActions : ""));
      }

      // Trace the associations and their origination
      if (SystemUtils.isActiveTrace(SS_PLACEHOLDER_TRACE_SECTION))
      {
        // The message is built only when the placeholder trace section is active, so string
        // concatenation costs nothing in normal requests.
        String msg = "Associations: ";
        msg += "siteId=" + binder.getLocal("siteId");
        msg += ", nodeId=" + binder.getLocal("nodeId");
        msg += ", pageTemplate=" + binder.getLocal("targetPage");
        msg += ", placeholderName=" + placeholderName;
        msg += ", templateDocName=" + templateDocName
            + (templateDocNameOrigination != null ? " (" + templateDocNameOrigination + ")" : "");
        msg += ", dataFileDocName=" + dataFileDocName
            + (dataFileDocNameOrigination != null ? " (" + dataFileDocNameOrigination + ")" : "");
        msg += ", placeholderDefinitionDocName=" + placeholderDefinitionDocName
            + (placeholderDefinitionDocNameOrigination != null ? " (" + placeholderDefinitionDocNameOrigination + ")" : "");
        msg += ", regionDefinitionDocName=" + regionDefinitionDocName
            + (regionDefinitionDocNameOrigination != null ? " (" + regionDefinitionDocNameOrigination + ")" : "");
        msg += ", placeholderActions=" + placeholderActions;
        SystemUtils.trace(SS_PLACEHOLDER_TRACE_SECTION, msg);
      }

      /*
       * Add context variables that will be used inside placeholder region
       */
      content += SSCommon.getResourceInclude("ss_compute_region_config", service);

      /*
       * Add the context markup before region
       */
      content += SSCommon.getResourceInclude("ss_compute_markup_before_region", service);

      /*
       * Fetch and evaluate the template
       */
      if (templateDocName != null && templateDocName.length() != 0)
      {
        // Check that we are not nesting infinitely or exceeding the nesting limit
        checkTemplateEvaluationStack(service, templateDocName);

        // Evaluate the template
        SSCommon.pushEvaluationData(service, "SS:TemplateEvaluationStack", templateDocName);
        // The template name is pushed after the nesting check and popped after evaluation. Both
        // catch clauses absorb every Exception, so the pop below also runs after a failed
        // evaluation and the stack stays balanced for sibling placeholders. A ServiceException
        // from the nesting check itself reaches the outer catch and empties the whole placeholder.
        try
        {
          String templateContent = evaluateTemplate(service, binder, cxt, templateDocName, dataFileDocName);
          if (templateContent != null)
          {
            content += templateContent;
          }
        }
        catch (ServiceException e)
        {
          // Only Contributor requests see the localized error inline, in bold, and
          // SSShowPlaceholderEvaluationErrors set to false hides it. Every failure is also dumped
          // to the jalvivex-template trace.
          if (DataUtils.getLocalBoolean(binder, "SSContributor", false))
          {
            if (SharedObjects.getEnvValueAsBoolean("SSShowPlaceholderEvaluationErrors", true))
            {
              // Show error message
              content += "<span style=\"font-weight: bold\">"
                + LocaleResources.localizeMessage(e.getMessage(), service) + "</span>";
            }
          }
          SystemUtils.dumpException(  "jalvivex-template", e );
        } catch (Exception e ) {
          SystemUtils.dumpException(  "jalvivex-template", e );
        }
        // After a template error, the output from the config and before-region includes is kept,
        // and only the template part is missing.
        SSCommon.popEvaluationData(service, "SS:TemplateEvaluationStack");
      }
      else
      {
        // A view is not associated
        SystemUtils.trace("jalvivex", "A view has not been associated with \"" + placeholderName + "\".");
      }

      /*
       * Add the context markup after region
       */
      content += SSCommon.getResourceInclude("ss_compute_markup_after_region", service);

    }
    catch (Exception e)
    {
      // Any exception in the association or include steps replaces everything gathered so far with
      // an empty string, and the exception is only dumped.
      content = "";
      SystemUtils.dumpException(null, e);
    }  

    return(content);
  }

  public static String computePlaceholderActions(Service service, DataBinder binder, 
      Map mapNamedParameters, String placeholderDefinitionDocName, 
      boolean isContributorContext)
  {
    // An explicit placeholderActions parameter is returned unchanged, without the post-processing
    // that derived actions receive.
    String placeholderActions = (String)mapNamedParameters.get("placeholderActions");

    if (placeholderActions == null)
    {
      if (placeholderDefinitionDocName != null && placeholderDefinitionDocName.length() != 0)
      {
        // Get the placeholder actions from placeholder definition
        placeholderActions = getPlaceholderActionsFromPlaceholderDefinition(service, placeholderDefinitionDocName, isContributorContext);
      }

      // When the placeholder definition gives no actions, SSUnassignedPlaceholderActions supplies
      // them. The result, which may still be null, is then post-processed against the binder
      // locals.
      if (placeholderActions == null)
      {
        // Next get the unassigned actions from env
        placeholderActions = SharedObjects.getEnvironmentValue("SSUnassignedPlaceholderActions");
      }

      // Qualify actions based on placeholder data file and template
      placeholderActions = postProcessPlaceholderActions(binder, placeholderActions, mapNamedParameters);
    }

    return placeholderActions;
  }

  /**
   * This removes action letters according to what getPlaceholderContent wrote into the binder, so
   * it must run after those locals are set. For example, "SNV" with the data file from the tag and
   * no region definition ends up as "".
   */
  public static String postProcessPlaceholderActions(DataBinder binder,
      String placeholderActions, Map mapNamedParameters)
  {
    // When the data file is given by the tag, remove the "S" and "N" actions
    String dataFileOrigination = binder.getLocal("SS_DATAFILE_ORIGINATION");
    // Each occurrence of "S" and "N" is removed through SSCommon.stringReplace, so "SSNV" becomes
    // "V".
    if (dataFileOrigination != null && dataFileOrigination.equals(TRACE_SRC_TAG) && placeholderActions != null)
    {
      placeholderActions = SSCommon.stringReplace(placeholderActions, "S", "");
      placeholderActions = SSCommon.stringReplace(placeholderActions, "N", "");
    }

    // When the template is given by the tag, remove the "V" action
    String templateOrigination = binder.getLocal(SS_TEMPLATE_ORIGINATION);
    if (templateOrigination != null && templateOrigination.equals(TRACE_SRC_TAG) && placeholderActions != null)
    {
      placeholderActions = SSCommon.stringReplace(placeholderActions, "V", "");
    }

    // Without a region definition, remove the "V" action
    String regionDefinition = binder.getLocal(SS_REGION_DEFINITION);
    // A missing or empty SS_REGION_DEFINITION removes "V" whatever the template origination is.
    if (regionDefinition == null || regionDefinition.length() == 0)
    {
      if (placeholderActions != null)
      {
        placeholderActions = SSCommon.stringReplace(placeholderActions, "V", "");
      }
    }

    // Without a data file and a template, remove the "N" action
    String dataFileDocName = binder.getLocal(SS_DATAFILE);
    String templateDocName = binder.getLocal(SS_TEMPLATE);
    // "N" is dropped only when the data file and the template are both empty. One of them is
    // enough to keep it.
    if ((dataFileDocName == null || dataFileDocName.length() == 0)
        && (templateDocName == null || templateDocName.length() == 0))
    {
      if (placeholderActions != null)
      {
        placeholderActions = SSCommon.stringReplace(placeholderActions, "N", "");
      }
    }

    return(placeholderActions);
  }

  /**
   * The letters are appended as they are, with no removal of duplicates. A null list becomes the
   * appended text, for example null plus "V" gives "V", and a null or empty append leaves the
   * list, even null, unchanged.
   */
  public static String addPlaceholderActionFlags(String placeholderActions, String actionNamesToAppend)
  {
    if (actionNamesToAppend != null && actionNamesToAppend.length() != 0)
    {
      if (placeholderActions == null) placeholderActions = "";
      placeholderActions += actionNamesToAppend;
    }
    return placeholderActions;
  }

  /*
   * Look for context url to document mapping
   * params:
   *   associationType - prefix of the association to get
   *   fileKey - url to use as input key
   *  returns null if no association is found 
   */  
  protected static String getUrlDocNameMapping(Service service, DataBinder binder, String associationType, String fileKey)
  {
    // The binder local looked up is the prefix followed by the key, for example
    // "placeholderdefinition_" plus "main". A null prefix or binder gives null, as does an empty
    // value.
    String docName = null;
    if (associationType != null && binder != null)
    {
      // Get requested association from binder
      docName = binder.getLocal(associationType + fileKey);
      if (docName != null)
      {
        if (docName.length() == 0)
        {
          docName = null;
        }
      }
    }
    return(docName);
  }

  /*
   * Look up the region definition associated with a document
   * params:
   *   docName - docName to get metadata from
   *   isContributorContext - are we evaluating in the context of contributor requests
   *  returns null if no value is found
   */
  public static String getRegionDefinitionFromDocMetadata(Service service, String docName,
      boolean isContributorContext)
  {
    // Failures from the association lookup are dumped and reported as null, so placeholder
    // rendering goes on without a region definition.
    String regionDefinitionDocName = null;
    try
    {
      if (docName != null && docName.length() != 0)
      {
        regionDefinitionDocName = SSCommon.getAssociatedRegionDefinition(service, docName, isContributorContext);
        if (regionDefinitionDocName != null)
        {
          if (regionDefinitionDocName.length() == 0)
          {
            regionDefinitionDocName = null;
          }
        }
      }
    } 
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    } 
    return(regionDefinitionDocName);
  }

  /*
   * Look for placeholder definition field
   * params:
   *   placeholderDefinitionDocName - docName to use in lookup
   *   isContributorContext - true if we are evaluating in the context of contributor requests
   *  returns null if no value is found
   */
  public static String getPlaceholderActionsFromPlaceholderDefinition(Service service, String placeholderDefinitionDocName,
      boolean isContributorContext)
  {
    String placeholderActions = null;
    try
    {
      if (placeholderDefinitionDocName != null && placeholderDefinitionDocName.length() != 0)
      {
        SSPlaceholderDefinitionSerializer ps = new SSPlaceholderDefinitionSerializer(service);
        // A definition is loaded on each call and only its actions string is kept. Errors,
        // including a null definition, are dumped and give null.
        placeholderActions = ps.loadDefinition(placeholderDefinitionDocName, isContributorContext).getActions();
      }
    } 
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    } 
    return(placeholderActions);
  }

  /*
   * Look for mapping from placeholder definition to template
   * params:
   *   placeholderDefinitionDocName - docName to use in lookup
   *   isContributorContext - true if we are evaluating in the context of contributor requests
   *   regionDefinitionDocName - the region name to look up
   *  returns null if no value is found
   */
  protected static String getTemplateFromPlaceholderDefinitionMapping(Service service, String placeholderDefinitionDocName,
      boolean isContributorContext, String regionDefinitionDocName)
  {
    String templateDocName = null;
    try
    {
      // The two ifs are nested, so both names must be non-empty before the definition is loaded.
      // The mapping is then looked up by region definition name.
      if (placeholderDefinitionDocName != null && placeholderDefinitionDocName.length() != 0)
        if (regionDefinitionDocName != null && regionDefinitionDocName.length() != 0)
      {
        SSPlaceholderDefinitionSerializer ps = new SSPlaceholderDefinitionSerializer(service);
        templateDocName = ps.loadDefinition(placeholderDefinitionDocName, isContributorContext)
                            .getRegionTemplateMapping(regionDefinitionDocName);
      }
    } 
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    } 
    return(templateDocName);
  }

  /*
   * Check for cyclical placeholder include and too deep inclusion level
   * throws ServiceException on error
   */
  protected static void checkTemplateEvaluationStack(Service service, String templateDocName)
  throws ServiceException
  {
    // This is called before the template is pushed, so the list holds only the templates that
    // enclose the current placeholder. With no stack yet, both checks are skipped.
    List list = SSCommon.getEvaluationDataStack(service, "SS:TemplateEvaluationStack");
    if (list != null)
    {
      int listSize = list.size();
      // With the default limit of 200, a stack that already holds 201 enclosing templates makes
      // the next include fail. The message carries the template name and the whole stack.
      if (listSize > m_iMaxTemplateEvaluationStackSize)
      {
        String errMsg = LocaleUtils.encodeMessage(    "csSSMaxPlaceholderIncludeNesting",
                                                      null, templateDocName, list.toString() );
        throw new ServiceException( errMsg );
      }

      // A template already on the stack means it would end up including itself, directly or
      // through other templates. The check uses List.contains, so it is an exact, case-sensitive
      // match.
      if (list.contains(templateDocName))
      {
        String errMsg = LocaleUtils.encodeMessage(    "csSSCyclicalPlaceholderInclude",
                                                      null, templateDocName, list.toString() );
        throw new ServiceException( errMsg );
      }
    }
  }

  /*
   * Get a field value from the DOC_INFO of a document
   * params:
   *   dDocName - docName to use in lookup
   *   fieldName - the field to get
   *  returns null if no value is found
   */
  public static String getDocInfoValue( Service service, DataBinder binder,
                                            String dDocName, String fieldName)
  {
    String value = null;
    try
    {
      // The lookup runs on a copy of the local data, so whatever getDocInfo writes into the binder
      // does not alter the request's locals.
      DataBinder clonebinder = new DataBinder();
      clonebinder.setLocalData( (Properties)binder.getLocalData().clone());
      boolean success = SSCommon.getDocInfo( dDocName, service, clonebinder, false, "viewFilePath");
      if(success)
      {
        ResultSet rset = clonebinder.getResultSet("DOC_INFO");
        // Only the first row of DOC_INFO is read. A failed or empty lookup leaves the value null,
        // and exceptions are dumped, not thrown.
        if(rset != null  && !rset.isEmpty() 
        && rset.first())
        {
          value = ResultSetUtils.getValue( rset, fieldName);
        }
      }
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    }
    return(value);
  }

  /*
   * Check that the template is a region template or a subtemplate
   * throws ServiceException on an unsupported type
   */
  protected static void validatePlaceholderTemplateType(Service service, DataBinder binder,
      String templateDocName, boolean isContributorContext)
  throws ServiceException
  {
    // The validation can be turned off by config; it is on by default
    boolean bValidatePlaceholderTemplateType = SharedObjects.getEnvValueAsBoolean("SSValidatePlaceholderTemplateType", true);
    // Setting SSValidatePlaceholderTemplateType to false skips the check. It is on by default.
    if(bValidatePlaceholderTemplateType == false) return;

    String templateType = binder.getLocal(SS_TEMPLATE_TYPE);
    if (templateType == null || templateType.length() == 0)
    {
      templateType = getPlaceholderTemplateDocNameType(service, templateDocName, isContributorContext);
    }

    // The type is compared to the two accepted values ignoring case. A null type, which happens
    // when the lookup finds nothing, also fails the check.
    if ((!"Region Template".equalsIgnoreCase(templateType))
        && (!"Subtemplate".equalsIgnoreCase(templateType)))
    {
      // This is not a supported template type
      String errMsg = LocaleUtils.encodeMessage(    "csSSUnknownDefinitionType",
                                                    null, templateType );
      throw new ServiceException( errMsg );
    }
  }

  /*
   * Get the website object type of a template, keeping the condition
   * variables as they were before the lookup
   */
  protected static String getPlaceholderTemplateDocNameType(Service service, String docName,
           boolean isContributorContext)
  {
    String templateType = null;
    // These condition variables are captured before the doc info lookup and restored in the
    // finally block. Whatever the lookup sets for them then does not leak into the rest of the
    // page, even when the lookup throws.
    boolean allowCheckin = service.isConditionVarTrue("AllowCheckin");
    boolean allowCheckout = service.isConditionVarTrue("AllowCheckout");
    boolean allowReview = service.isConditionVarTrue("AllowReview");
    boolean hasApproved = service.isConditionVarTrue("HasApproved");
    boolean isStaging = service.isConditionVarTrue("IsStaging");
    try
    {
      templateType = SSCommon.getDocInfoValue(service, docName, SSCommon.getWebsiteObjectTypeName(), isContributorContext);
    } 
    finally
    {
      // restore any changed values for condition variables
      service.setConditionVar("AllowCheckin",allowCheckin);
      service.setConditionVar("AllowCheckout",allowCheckout);
      service.setConditionVar("AllowReview",allowReview);
      service.setConditionVar("HasApproved",hasApproved);
      service.setConditionVar("IsStaging",isStaging);
    }
    return(templateType);
  }

  /*
   * Evaluate a template.  Returns null if the template can't be found.
   */
  public static String evaluateTemplate(Service service, DataBinder binder, ExecutionContext cxt,
                                           String templateDocName,
                                           String datafileDocName)
                                               throws ServiceException, DataException
  {
    String content = null;
    DataBinder clonedBinder = new DataBinder();
    // The flag for using the latest document info is computed on a copy of the local data, so the
    // caller's binder is not changed by that computation.
    clonedBinder.setLocalData((Properties)binder.getLocalData().clone());
    boolean isLatestDocInfo = SSCommon.computeUseLatestDocInfo( clonedBinder );

    // Load the template
    String template = (String)SSWebsiteObjectCache.loadWebsiteObjectEx(service, templateDocName,
                                                                       isLatestDocInfo,
                                                                       "Region Template", null,
                                                                       SSWebsiteObjectCache.WOC_FLAG_IS_STRING
                                                                          | SSWebsiteObjectCache.WOC_FLAG_CACHE_OBJECT
                                                                           | SSWebsiteObjectCache.WOC_FLAG_WANT_FILE_PATH);
    // Validation runs even when the loaded template is empty. A ServiceException here reaches
    // getPlaceholderContent, which shows it in the Contributor and skips the template.
    validatePlaceholderTemplateType(service, clonedBinder, templateDocName, isLatestDocInfo);
    if (template != null && template.length() != 0)
    {
      try
      {
        // Whether the template contains the Idoc marker decides how evaluateIncludeXmlEx treats
        // it.
        boolean isTemplateIdoc = (template.indexOf(SSWebsiteObjectCache.m_strIdocMarker) != -1);

        // Push the data file so that the element functions in the template resolve it
        SSCommon.pushEvaluationData(service, "SS:DataFileStack", datafileDocName);
        // The template text and name are left as cached objects so that a plugin on the
        // ssEvalutateTemplate filter can read them.
        service.setCachedObject("SSTemplate", template);
        service.setCachedObject("SSTemplateDocName", templateDocName);
        // A filter result of 0 means the template is evaluated here. Any other result takes the
        // plugin's output from the SSTemplateResponse cached object instead.
        if (0==  PluginFilters.filter("ssEvalutateTemplate", service.getWorkspace(), binder, service))
        {
          content = evaluateIncludeXmlEx(service, template, isTemplateIdoc);
        }
        else
        {
          content = (String)service.getCachedObject("SSTemplateResponse");
        }
      } 
      finally
      {
        // The cached template objects are emptied and the data file popped even when evaluation
        // throws. Nested placeholders therefore find the stacks and cache as their parent left
        // them.
        service.setCachedObject("SSTemplate", "");
        service.setCachedObject("SSTemplateDocName", "");
        service.setCachedObject("SSTemplateResponse", "");
        service.setCachedObject("SSWebsiteObjectFilePath", "");
        SSCommon.popEvaluationData(service, "SS:DataFileStack");
      }
    }
    else
    {
      // Still need to reset the file path to prevent it being reused later or in
      // another placeholder.
      service.setCachedObject("SSWebsiteObjectFilePath", "");
    }

    return(content);
  }
  
  /*
   * Get the element content.
   */
  protected String getElementContent(Service service, DataBinder binder, ExecutionContext cxt,
                                        String dataFileDocName, String elementName)
  {
    String elementContent = "";

    try
    {
      // An empty data file name or element name returns an empty string without an error, for
      // example wcmElement("x") called outside a template with nothing on the data file stack.
      if ((dataFileDocName != null && dataFileDocName.length() != 0) && (elementName != null && elementName.length() != 0))
      {
        // retrieve the element contents from the data file
        DataBinder binder2 = service.getBinder();
        SSIncludeXml includeXml = new SSIncludeXml();
        includeXml.init(service, binder2, dataFileDocName);
        elementContent = includeXml.getElementValue(null, -1, elementName, false);
        // The raw element value is evaluated again for Idoc before it is returned, so Idoc markup
        // stored in the data file is executed.
        elementContent = evaluateXmlForIdoc(service, elementContent);
      }
    } 
    catch (ServiceException e) 
    {
      // In the Contributor, the error is appended after whatever content was gathered. Outside it,
      // the partial or empty value is returned silently and the error is only dumped.
      if (DataUtils.getLocalBoolean(binder, "SSContributor", false))
      {
        if (SharedObjects.getEnvValueAsBoolean("SSShowElementEvaluationErrors", true))
        {
          // Show error message
          elementContent += "<span style=\"font-weight: bold\">"
             + LocaleResources.localizeMessage(e.getMessage(), service) + "</span>";
        }
      }
      SystemUtils.dumpException(  "jalvivex-element", e );
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(  "jalvivex-element", e );
    }

    return(elementContent);
  }

  /*
   * Get the list element content.
   */
  protected String getListElementContent(Service service, DataBinder binder, ExecutionContext cxt,
                                        String dataFileDocName, String listName, String elementName, long rowIndex)
  {
    String elementContent = "";

    try
    {
      // A negative row index, or any empty name, gives an empty string. The long index is cast to
      // int for the lookup.
      if ((dataFileDocName != null && dataFileDocName.length() != 0) && (listName != null && listName.length() != 0) &&
          (elementName != null && elementName.length() != 0) && (rowIndex >= 0))
      {
        // retrieve the element contents from the data file
        DataBinder binder2 = service.getBinder();
        SSIncludeXml includeXml = new SSIncludeXml();
        includeXml.init(service, binder2, dataFileDocName);
        elementContent = includeXml.getElementValue(listName, (int)rowIndex, elementName, false);
        elementContent = evaluateXmlForIdoc(service, elementContent);
      }
    } 
    catch (ServiceException e) 
    {
      if (DataUtils.getLocalBoolean(binder, "SSContributor", false))
      {
        if (SharedObjects.getEnvValueAsBoolean("SSShowElementEvaluationErrors", true))
        {
          // Show error message
          elementContent += "<span style=\"font-weight: bold\">"
             + LocaleResources.localizeMessage(e.getMessage(), service) + "</span>";
        }
      }
      SystemUtils.dumpException(  "jalvivex-element", e );
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(  "jalvivex-element", e );
    }

    return(elementContent);
  }

  /*
   * Get the element list row count.
   */
  protected int getListRowCount(Service service, DataBinder binder, ExecutionContext cxt,
                                        String dataFileDocName, String listName)
  {
    // -1 marks a missing name or a failed lookup, which a template can tell apart from a list that
    // exists but is empty.
    int rowCount = -1;

    try
    {
      if ((dataFileDocName != null && dataFileDocName.length() != 0) && (listName != null && listName.length() != 0))
      {
        // retrieve the element contents from the data file
        SSIncludeXml includeXml = new SSIncludeXml();
        includeXml.init(service, binder, dataFileDocName);
        rowCount = includeXml.getListRowCount(listName);
      }
    } 
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    } 

    return(rowCount);
  }

  /*
   * Begin a list element, pushing the element name onto a stack so that it can
   * be resolved if pushed without a list name parameter.
   */
  protected String beginList(Service service, String listName)
  {
    // wcmListStart writes nothing to the page; it only pushes the name. An empty name raises
    // csSSInvalidListName.
    if (listName != null && listName.length() != 0)
    {
      SSCommon.pushEvaluationData(service, "SS:ListElementStack", listName);
      return "";
    }
    else
    {
      String errMsg = LocaleUtils.encodeMessage(    "csSSInvalidListName",
                                                    null );
      throw new IllegalArgumentException( errMsg);
    }
  }

  /*
   * Put a list into the binder as a result set, evaluating its values
   * when evaluateRows is set.
   */
  protected boolean getListAsResultSet(Service service, String dataFileDocName,
                                           String listName, String resultSetName,
                                           boolean evaluateRows)
  {
    boolean success = false;
    
    // All three names must be non-empty. Otherwise, or when the list is absent, false is returned
    // and the binder gets no result set.
    if ((dataFileDocName != null && dataFileDocName.length() != 0)
        && (listName != null && listName.length() != 0)
        && (resultSetName != null && resultSetName.length() != 0))
    {
      DataBinder binder2 = service.getBinder();
      try
      {
        SSIncludeXml includeXml = new SSIncludeXml();
        includeXml.init(service, binder2, dataFileDocName);
        DataResultSet drsList = includeXml.getListAsResultSet(listName);
        if (drsList != null)
        {
          if(evaluateRows)
          {
            // Evaluating the rows leaves the cursor past the last row, which is why the result set
            // is rewound before it is added to the binder.
            evaluateListResultSet(service, drsList);
          }
          // Always make the first row the current row, so that templates don't
          // need to.
          drsList.first();
          binder2.addResultSet( resultSetName, drsList);
          success = true;
        }
      }
      catch (Exception e)
      {
        SystemUtils.dumpException(  "jalvivex-caching", e );
      }
    }
    // No exception is thrown if there is no such list.

    return success;
  }

  /**
   * Evaluate the content of a list resultset, and replace any non-empty column value
   * that changes by the evaluation.
   */
  protected void evaluateListResultSet(Service service, DataResultSet drsList)
    throws ServiceException, DataException
  {   
    // Every column of every row is visited. Empty values are left alone, and a failure in one cell
    // blanks only that cell, or in the Contributor replaces it with the bold error message.
    int numCols = drsList.getNumFields();
    drsList.first();
    while (drsList.isRowPresent())
    {
      for (int i=0; i<numCols; i++)
      {
        String val = drsList.getStringValue(i);
        if (val.length() != 0)
        { 
          String columnContent = "";
          try
          {
            columnContent = evaluateXmlForIdoc(service, val);
          }
          catch (ServiceException e) 
          {
            columnContent = "";
            if (DataUtils.getLocalBoolean(service.getBinder(), "SSContributor", false))
            {
              if (SharedObjects.getEnvValueAsBoolean("SSShowElementEvaluationErrors", true))
              {
                // Show error message
                columnContent += "<span style=\"font-weight: bold\">"
                   + LocaleResources.localizeMessage(e.getMessage(), service) + "</span>";
              }
            }
            SystemUtils.dumpException(  "jalvivex-element", e );
          }
          catch (Exception e)
          {
            columnContent = "";
            SystemUtils.dumpException(  "jalvivex-element", e );
          }
          // A value is written back only when evaluation changed it, so plain text without Idoc
          // keeps its original string.
          if (!val.equals(columnContent))
          {
            drsList.setCurrentValue(i, columnContent);
          }
        }
      }
      drsList.next();
    }
  } 
  
  /*
   * Remove a list from the list stack.
   */
  protected String endList(Service service, String listName)
  {
    if (listName != null && listName.length() != 0)
    {
      // wcmListEnd must name the list that is on top of the stack. Ending with nothing pushed, or
      // with a different name, throws.
      if ((SSCommon.getEvaluationDataStackSize(service, "SS:ListElementStack")) == 0)
      {
        String errMsg = LocaleUtils.encodeMessage(    "csSSListElementPopWithoutPush",
                                                      null );
        throw new IllegalArgumentException( errMsg);
      }
      
      // The top entry is popped before the names are compared. After a mismatch exception, the
      // pushed name is already gone from the stack.
      String str = (String)SSCommon.popEvaluationData(service, "SS:ListElementStack");
      if (!str.equals(listName))
      {
        String errMsg = LocaleUtils.encodeMessage(    "csSSMismatchListElementPushPop",
                                                      null );
        throw new IllegalArgumentException( errMsg);
      }
      return "";
    }
    else
    {
      String errMsg = LocaleUtils.encodeMessage(    "csSSInvalidListName",
                                                    null );
      throw new IllegalArgumentException( errMsg);
    }
  }

  /*
   * Get the dynamic list element values and set them as local values in the binder.
   */
  protected boolean getDynamicList(Service service, DataBinder binder, String listName)
  {
    boolean success = false;

    if (listName != null && listName.length() != 0)
    {
      // Get the region defintion assigned to the datafile
      String regionDefinition = null;
      // See if we're in the Contributor
      boolean isContributorContext = StringUtils.convertToBool(binder.getLocal("SSContributor"), false);
      // Retrieve the definition for the datafile docName
      String dataFileDocName = binder.getLocal("SS_DATAFILE");
      // The data file is read from the SS_DATAFILE local that getPlaceholderContent set, so a
      // dynamic list resolves only inside placeholder evaluation or after it.
      if (dataFileDocName != null && dataFileDocName.length() != 0)
      {
        regionDefinition = getRegionDefinitionFromDocMetadata(service, dataFileDocName, isContributorContext);
      }

      // Deserialize the definition
      SSElementDefinition listRegionDef = null;
      if (regionDefinition != null && regionDefinition.length() != 0)
      {
        try
        {
          SSDefinitionSerializer ds = new SSDefinitionSerializer(service);
          // The list is the sub-element of the data file's region definition with this name. Any
          // failure in loading it is dumped and leaves the definition null.
          listRegionDef = ds.loadRegionDefinition(regionDefinition, isContributorContext).getSubElement(listName);
        } 
        catch (Exception e)
        {
          SystemUtils.dumpException(null, e);
        }
      }

      // Get the dynamic list element property values and set them in the binder
      // cleanup the binder first, just ensure we don't pickup old or wrong values
      if (listRegionDef != null)
      {
        // Each lower-case definition property is copied, trimmed, into its binder field, for
        // example querytext into QueryText. The field is removed first, so a property missing from
        // this list does not inherit a value from an earlier list.
        for (int i=0; i<DYNAMIC_LIST_PROPERTIES.length; i++)
        {
          String wcmName = DYNAMIC_LIST_PROPERTIES[i][0];
          String jsName = DYNAMIC_LIST_PROPERTIES[i][1];
          binder.removeLocal(jsName);
          String str = listRegionDef.getPropertyValue(wcmName);
          if (str != null)
          {
            binder.putLocal(jsName, str.trim());
          }
        }
        
        // The extra fields come from the comma-separated SSAdditionalSearchFields setting. Each
        // name is used unchanged as the binder field, and its lower-case form is used as the
        // property name, so "xTopic" reads property "xtopic".
        for (int i=0; i<DYNAMIC_LIST_ADDITIONAL_FIELDS.length; i++)
        {
          Object wcmName = DYNAMIC_LIST_ADDITIONAL_FIELDS[i];
          if(wcmName instanceof String)
          {
            String jsName = (String)wcmName;
            String wcmNameField = jsName.toLowerCase();
            binder.removeLocal(jsName);
            String str = listRegionDef.getPropertyValue(wcmNameField);
            if (str != null)
            {
              binder.putLocal(jsName, str.trim());
            }
          }
        }

        // Flag the search so that its results are not shown in lists
        binder.putLocal("ssDontShowInLists", "true");

        // Pass the requesting site and node ids along with the search params
        String siteId = binder.getLocal("siteId");
        // The ids of the requesting site and node are copied into the search parameters only when
        // they are present in the binder.
        if (siteId != null)
        {
          binder.putLocal("ssSourceSiteId", siteId);
        }
        String nodeId = binder.getLocal("nodeId");
        if (nodeId != null)
        {
          binder.putLocal("ssSourceNodeId", nodeId);
        }

        // True is returned only when the list definition was found. Without it, the binder is left
        // untouched and the function reports false.
        success = true;
      }
    }
    else
    {
      String errMsg = LocaleUtils.encodeMessage(    "csSSInvalidListName",
                                                    null );
      throw new IllegalArgumentException( errMsg);
    }
    
    return success;
  }

  /*
   * Evaluate ssIncludeXml for the data file named by the first parameter and the
   * element named by the second one ("*" when empty).  Returns empty string on failure.
   */
  protected String includeElement(String elementName, String elementContent, 
                                  Service service, ExecutionContext cxt)
  {
    String content = "";  
    try
    {
      // An empty first argument returns an empty string. An empty second argument becomes "*", the
      // value passed to ssIncludeXml when nothing narrower is given.
      if (elementName != null && elementName.length() != 0)
      {          
        if (elementContent == null || elementContent.length() == 0)
        {
          elementContent = "*";
        }

        String sEName = SSCommon.toIdocLiteral(elementName);
        String sCName = SSCommon.toIdocLiteral(elementContent);

        // For example, the arguments "doc1" and "" produce <$ssIncludeXml( "doc1", "*")$>. Both
        // values pass through SSCommon.toIdocLiteral before they are placed between quotes.
        String iDoc = "<$ssIncludeXml( \"" + sEName + "\", \"" + sCName + "\")$>";
        content = evaluateIncludeXmlEx(service, iDoc, false);
      }
    } 
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    } 

    return(content);
  }
  
  /*
   * Fetch the results of a conversion defined in site conversions definition, and insert it into the context.
   */
  protected String getDynamicConversion(String conversionName, Map mapNamedParameters, Service service, ExecutionContext cxt)
  {
    String conversionContent = "";

    DataBinder binder = service.getBinder();
    // SS_DATAFILE and dcPageNum are saved before the conversion overrides them. The finally block
    // restores them, or removes them if they were absent, so the placeholder's own values survive.
    String oldDataFile = binder.getLocal("SS_DATAFILE");
    String oldPageNum = binder.getLocal("dcPageNum");
    try
    {
      // Compute dynamic conversion settings to use for this evaluation, and place them in the binder,
      // as the procedures for locating and processing dynamic conversions expect their parameters
      // to be in the binder.
      String dataFileDocName = (String)mapNamedParameters.get("dataFileDocName");
      if (dataFileDocName != null)
      {
        binder.putLocal("SS_DATAFILE", dataFileDocName);
      }
      String pageNum = (String)mapNamedParameters.get("pageNum");
      if (pageNum == null)
      {
        String regionId = binder.getLocal("SS_REGIONID");
        if (regionId != null && regionId.length() != 0)
        {
          // Without a pageNum parameter, the page number is read from the active value named after
          // the current region, for example main_dcPageNum for the region main.
          String str = binder.getActiveAllowMissing(regionId + "_dcPageNum");
          if (str != null && str.length() != 0)
          {
            pageNum = str;
          }
        }
      }
      // When no page is given anywhere, page "0" is used.
      if (pageNum == null || pageNum.length() == 0)
      {
        pageNum = "0";
      }
      binder.putLocal("dcPageNum", pageNum);

      // Load conversions from in the conversions definition into a serializing object
      String conversionsDocName = (String)mapNamedParameters.get("conversionsDefinitionDocName");
      // An explicit conversionsDefinitionDocName parameter wins over the site default definition
      // cached on the service.
      if (conversionsDocName == null)
      {
        conversionsDocName = (String)service.getCachedObject("SS:SiteDefaultConversionsDefinition");
      }
      SSConversionRule conversion = null;
      if (conversionsDocName != null && conversionsDocName.length() != 0)
      {
        if ((conversionName != null) && (conversionName.length() != 0))
        {
          boolean isContributorContext = StringUtils.convertToBool(binder.getLocal("SSContributor"), false);
          SSConversionsDefinitionSerializer cds = new SSConversionsDefinitionSerializer(service );
          SSConversionsDefinition conversions = cds.loadDefinition(conversionsDocName, isContributorContext);
          if (conversions != null)
          {
            conversion = conversions.getConversion(conversionName);
          }
        }
      }
      // When no named rule is found, a blank rule is used, so a conversion can be defined entirely
      // by the parameters that follow.
      if (conversion == null)
      {
        conversion = new SSConversionRule();
      }

      // Fetch any overriding settings from the parameters
      String str = null;
      // Each conversion parameter present overwrites one field of the rule, whether the rule came
      // from the definition or is blank.
      str = (String)mapNamedParameters.get("conversionType");
      if (str != null)
      {
        conversion.m_type = str;
      }
      str = (String)mapNamedParameters.get("conversionTemplate");
      if (str != null)
      {
        conversion.m_template = str;
      }
      str = (String)mapNamedParameters.get("conversionLayout");
      if (str != null)
      {
        conversion.m_layout = str;
      }
      str = (String)mapNamedParameters.get("conversionRuleName");
      if (str != null)
      {
        conversion.m_ruleName = str;
      }
      str = (String)mapNamedParameters.get("conversionCommand");
      if (str != null)
      {
        conversion.m_command = str;
      }

      // Evaluate the conversion command
      String conversionCommand = null;
      if (conversion != null)
      {
        // Refresh the command
        boolean isStrict = false;
        // The rule is validated in non-strict mode so that its command is rebuilt from the fields,
        // including any that were just overridden.
        conversion.validate(isStrict);
        conversionCommand = conversion.getConversionCommand();
      }
      if (conversionCommand != null && conversionCommand.length() != 0)
      {
        // The command is normalized by SSFileServiceHandler and then evaluated as Idoc. An empty
        // command produces no output and only a trace message.
        conversionContent = evaluateIncludeXmlEx(service, SSFileServiceHandler.normalizeDynamicConversionCommand(conversionCommand), false);
      }
      else
      {
        if (SystemUtils.isActiveTrace("jalvivex"))
        {
          SystemUtils.trace("jalvivex", "Invalid dynamic conversion rule '" + conversionName + "' in site '" + binder.getLocal("siteId") + "' at node '" + binder.getLocal("nodeId") + ".'");
        }
      }
    } 
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    } 
    finally
    {
      // The restore runs whether the conversion succeeded or failed.
      if (oldDataFile != null)
      {
        binder.putLocal("SS_DATAFILE", oldDataFile);
      }
      else
      {
        binder.removeLocal("SS_DATAFILE");
      }
      if (oldPageNum != null)
      {
        binder.putLocal("dcPageNum", oldPageNum);
      }
      else
      {
        binder.removeLocal("dcPageNum");
      }
    }
  
    return(conversionContent);
  }

  /*
   * Get snippet from fragments datafile
   */
  protected String getFragmentContent(String fragmentDocName, String fragmentId,
                                     String snippetId, String fragmentInstanceId,
                                     Map mapNamedParameters, Service service)
    throws ServiceException
  {
    String fragmentContent = "";  
    try
    {
      if ((fragmentDocName != null && fragmentDocName.length() != 0)
          && (fragmentId != null && fragmentId.length() != 0)
          && (snippetId != null && snippetId.length() != 0)
          && (fragmentInstanceId != null && fragmentInstanceId.length() != 0))
      {          
        // The location selects the text of one snippet inside one fragment. For example, fragment
        // "f" and snippet "s" give fragments/fragment[@id='f']/snippets/snippet[@id='s']/text().
        String location = "fragments/fragment[@id='" + fragmentId + "']" +
                          "/snippets/snippet[@id='" + snippetId + "']"+
                          "/text()";

        // Set up the fragment instance id
        DataBinder binder = service.getBinder();
        // The instance id and the prefixed parameters stay in the binder after the include, so the
        // snippet's Idoc can read them.
        binder.putLocal("ssFragmentInstanceId", fragmentInstanceId);

        // Add parameters to the binder, prefixing the parameter name with
        // this instance's id.
        if (mapNamedParameters != null)
        {
          Iterator parmsItr = mapNamedParameters.keySet().iterator();
          while (parmsItr != null && parmsItr.hasNext())
          {
            String parameterName = (String)parmsItr.next();
            String parameterValue = (String)mapNamedParameters.get(parameterName);
            // Parameters are stored under the instance id followed by an underscore, so instance
            // "frag1" with "color=red" sets frag1_color to red.
            binder.putLocal(fragmentInstanceId + "_" + parameterName, parameterValue);
          }
        }

        // Include the fragment snippet selected by the ids
        String sDocName = SSCommon.toIdocLiteral(fragmentDocName);
        String sLocation = SSCommon.toIdocLiteral(location);
        String idoc = "<$ssIncludeXml( \"" + sDocName + "\", \"" + sLocation + "\")$>";
        fragmentContent = evaluateIncludeXmlEx(service, idoc, false);
      }
    } 
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    } 

    return(fragmentContent);
  }

  /*
   * Resolve a wcm url through the link function matching the link type
   */
  protected String resolveWcmUrl(String wcmLinkType, List urlArgs, Service service)
  throws ServiceException
  {
    String linkContent = "";
    String errMsg = null;
    
    String linkJsFunction = null;
    // The type is compared case-sensitively, so "Link" is rejected as unknown.
    if (wcmLinkType.equals(WCM_URL_TYPE_LINK))
    {
      linkJsFunction = "ssLink";
    }
    else if (wcmLinkType.equals(WCM_URL_TYPE_NODELINK))
    {
      linkJsFunction = "ssNodeLink";
    }
    else if (wcmLinkType.equals(WCM_URL_TYPE_RESOURCE))
    {
      linkJsFunction = "ssWeblayoutUrl";
    }
    else if (wcmLinkType.equals(WCM_URL_TYPE_RENDITION))
    {
      linkJsFunction = "ssRenditionUrl";
    }
    else
    {
      errMsg = LocaleUtils.encodeMessage(    "csSSUnknownWcmUrlLinkType",
                                             null, wcmLinkType);
      throw new ServiceException( errMsg );
    }

    String jsparams = "";
    // The arguments are joined as comma-separated, double-quoted Idoc literals, in the order they
    // were given.
    for (int i=0; i<urlArgs.size(); i++)
    {
      String urlArg = (String)urlArgs.get(i);
      jsparams = addParamToParamList(jsparams, urlArg);
    }
    // For example, link with arguments "a" and "b" becomes <$ssLink("a","b")$>, which is then
    // evaluated on the service.
    String idoc = "<$" + linkJsFunction + "(" + jsparams + ")$>";

    linkContent = evaluateIncludeXmlEx(service, idoc, false);

    return linkContent;
  }
  
  /**
   * A null list or a null parameter returns the list unchanged. Otherwise a comma is added when
   * the list is non-empty, so "" plus x gives "x", and adding y then gives "x","y".
   */
  public static String addParamToParamList(String paramList, String newParam)
  {
    if (newParam != null && paramList != null)
    {
      if (paramList.length() !=0 ) paramList += ","; 
      String paramLit = SSCommon.toIdocLiteral(newParam);
      paramList += "\"" + paramLit + "\"";
    }
    return paramList;
  }

}
