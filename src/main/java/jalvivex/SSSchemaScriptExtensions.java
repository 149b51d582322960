/*
 * Adds the ssCreateLanguageStringsTable script function, which builds a table of localized strings
 * for one language and puts it into the page's binder as LocaleStrings. The constructor registers
 * the function name and a definition row. evaluateFunction checks the argument count, reads the
 * arguments by the types in that row, runs the case chosen by the row's first entry, and stores
 * the outcome in the last argument slot. getLocalesMap reads the loaded locales by reflection, and
 * languageCodeMatches compares the requested language with each locale's language id.
 */
package jalvivex;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.PageMerger;
import zendatra.server.schema.SchemaUtils;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.LocaleLoader;
import zendatra.shared.schema.SchemaHelper;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

public class SSSchemaScriptExtensions extends ScriptExtensionsAdaptor
{
  protected SchemaHelper m_schemaHelper = null;
  protected SchemaUtils m_schemaUtils = null;

  protected int m_uniqueCounter = 10;

  public SSSchemaScriptExtensions()
  {
    m_variableTable = new String[0];
    m_variableDefinitionTable = new int[0][];
    // A function's position in this array matches its definition row below.
    m_functionTable = new String[]
    {
      "ssCreateLanguageStringsTable"
    };
    // Entries by position: case number 0, required argument count 2, first argument type 0
    // (string), second argument type 0 (string), and return specifier 1, which is passed to
    // computeReturnObject.
    m_functionDefinitionTable = new int[][]
    {
      {   // 0
        0,
        2, 0, 0, 1
      },
    };
  }

  /**
   * Only the first call creates the helper instances; later calls re-run init on the existing
   * SchemaHelper.
   */
  public void initSchemaHelper() throws ServiceException
  {
    if (m_schemaHelper != null)
    {
      m_schemaHelper.init();
      return;
    }

    m_schemaHelper = (SchemaHelper)ComponentClassFactory.createClassInstance(
      "SchemaHelper", "zendatra.shared.schema.SchemaHelper", null);
    m_schemaUtils = (SchemaUtils)ComponentClassFactory.createClassInstance(
      "SchemaUtils", "zendatra.server.schema.SchemaUtils", null);
  }

  public boolean evaluateValue(ScriptInfo scriptInfo, boolean[] varExistsVal,
    String[] valueVal, ExecutionContext cxt, boolean allowOptionListHint)
  {
    // No variables are registered, so every path here reports false.
    DataBinder binder = ScriptExtensionUtils.getBinder(cxt);
    if (binder == null)
    {
      return false;
    }
    int[] vInfo = (int[])scriptInfo.m_entry;
    int type = vInfo[0];
    // no script variables are handled in this module
    return false;
  }

  public boolean evaluateFunction(ScriptInfo scriptInfo, Object[] argVals,
    ExecutionContext cxt) throws ServiceException
  {
    int[] vInfo = (int[])scriptInfo.m_entry;
    String name = scriptInfo.m_key;
    DataBinder binder = ScriptExtensionUtils.getBinder(cxt);
    PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(cxt);
    if ((vInfo == null) || (binder == null) || (pageMerger == null))
    {
      return false;
    }

    String message;

    // last return specifier
    int rtnSpecIndex = vInfo[4];

    // get majorMax (which is number of args passed) and verify it is not invalid
    int majorMax = argVals.length - 1;
    int majorMin = vInfo[1];
    // argVals carries one extra slot for the return value, so a two-argument call arrives with
    // length 3 and majorMax 2. A one-argument call gives majorMax 1, which fails this check
    // against majorMin 2 and throws.
    if ((majorMin >= 0) && (majorMin != majorMax))
    {
      message = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs",
        null, name, "" + majorMin);
      throw new IllegalArgumentException(message);
    }
    initSchemaHelper();

    // initialize optional vars that can be passed to a function
    String optionalArg1 = null;
    String optionalArg2 = null;
    long optionalArg2Long = 0;

    // reading and saving as local variables, first 2 optional function
    // arguments (which may or may not be passed).
    if (majorMax > 0)
    {
      if (vInfo[2] == 0)
      {
        // first argument is a String, read as String.
        optionalArg1 = ScriptUtils.getDisplayString(argVals[0], cxt);
      }
    }
    // The second argument is read as a string when its type entry is 0 and as a long when it is 1.
    // This function declares a string, so optionalArg2Long stays 0.
    if (majorMax > 1)
    {
      if (vInfo[3] == 0)
      {
        // second argument is a String, read as String.
        optionalArg2 = ScriptUtils.getDisplayString(argVals[1], cxt);
      }
      else if (vInfo[3] == 1)
      {
        // second argument is a long, read as long.
        optionalArg2Long = ScriptUtils.getLongVal(argVals[1], cxt);
      }
    }

    // variable results used to tell if execution was successful or not
    boolean results = false;
    int resultsInt = 0;
    double resultsDouble = 0;
    Object resultsObject = null;

    switch (vInfo[0])
    {
    case 0:
    {
      DataResultSet rsetToAdd = null;
      try {
          String language = optionalArg1;
          String languageCodes = optionalArg2;
        
          boolean isSystemRequired = true;
          // The second argument, a pipe-separated list of language codes, is turned into an array.
          String languageCodesArray[] = StringUtils.convertToArray(StringUtils.parseArrayEx(languageCodes, '|', '^', true));
        
          IdcLocale idcLocale = null;
          /* find the locale whose language ID matches the requested language */
          Map m_localesMap = getLocalesMap();
          if (m_localesMap != null) 
          {
            Iterator iter = m_localesMap.keySet().iterator();
            while ((iter != null) && (iter.hasNext()))
            {
              String currentLocale = (String)iter.next();
              IdcLocale locale = LocaleResources.getLocale(currentLocale);
              String locStr = locale.m_languageId;
              // The first locale in the map's iteration order whose language id matches wins. If
              // none matches, idcLocale stays null and is still passed on.
              if (languageCodeMatches(language, locStr))
              {
                idcLocale = locale;
                break;
              }
            }
          }
         
          // isSystemRequired is always true here, so the flag passed is 1.
          rsetToAdd = LocaleLoader.createLocaleStringsResultSet(idcLocale, languageCodesArray, (isSystemRequired ? 1 : 0));
          if (rsetToAdd != null)
          {
            binder.addResultSet("LocaleStrings", rsetToAdd);
            results = true;
          }
      }
      catch (Exception e)
      {
          // The failure is traced under "schemapagecreation", and false is still stored in the
          // return slot below.
          results = false;
          SystemUtils.traceDumpException("schemapagecreation", "unable"
          + " to create language strings table for language '"
          + optionalArg1 + "'", e);
      }
      break;
    }
    default:
      // An unknown case number returns false and leaves the return slot untouched.
      return false;
    }
    // call returnObject() to take action on final results
    argVals[majorMax] = ScriptExtensionUtils.computeReturnObject(rtnSpecIndex,
      results, resultsInt, resultsDouble, resultsObject);
    return true;
  }

  /**
   * Reads the static m_locales field of LocaleResources by reflection, walking up superclasses
   * until a Map-valued field is found. Returns null if none is found.
   */
  public static java.util.Map getLocalesMap()
  {
    java.util.Map localesMap = null;
    try
    {
      Class c = Class.forName("zendatra.common.LocaleResources");
      while (c != null)
      {
        String cName = c.getName();
        try
        {
          Field m_localesMapField = c.getDeclaredField("m_locales");
          if (m_localesMapField != null)
          {
            // setAccessible lets the field be read whatever its access modifier; get(null) reads
            // it as a static field.
            m_localesMapField.setAccessible(true);
            Object fieldValue = m_localesMapField.get(null);
            if (fieldValue instanceof java.util.Map)
            {
              localesMap = (java.util.Map)fieldValue;
              break;
            }
          }
        }
        catch (NoSuchFieldException ex)
        {
          // A class without the field is logged, and the search moves on to its superclass.
          SystemUtils.dumpException(null, ex);
        }
        catch (SecurityException ex)
        {
          SystemUtils.dumpException(null, ex);
        }
        c = c.getSuperclass();
      }
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    return localesMap;
  }

  public static boolean languageCodeMatches(String language, String localeSubStr)
  {
    boolean localesAreEquivalent = false;
    if ((language == null) || (localeSubStr == null) ||
        (language.length() == 0) || (localeSubStr.length() == 0))
    {
      localesAreEquivalent = false;
    }
    else
    {
      // Hyphens become dots on both sides before a case-insensitive comparison; null or empty
      // inputs never match.
      language = language.replace('-', '.');
      localeSubStr = localeSubStr.replace('-', '.');

      /* This comparison treats 'es-es' and 'es.es' as equal, ignoring case. */
      localesAreEquivalent = language.equalsIgnoreCase(localeSubStr);
    }
    return localesAreEquivalent;
  }
}
