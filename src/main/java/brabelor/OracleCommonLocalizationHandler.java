/*
 * Provides localization services built on the Oracle NLS library: time zone display names, mapping
 * a language list to enabled IdcLocale objects, locale-aware number formatting, and collator
 * creation. verifyPrerequisites checks that the NLS classes can be loaded before the other methods
 * are relied on. Each method gets its locale from the ExecutionContext through LocaleUtils, and
 * nothing is shared between calls. Formatting failures are traced and answered with plain string
 * conversion, while createComparator turns every failure into a ServiceException.
 */
package brabelor;

import zendatra.common.CommonLocalizationHandler;
import zendatra.common.CommonLocalizationHandlerFactory;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import oracle.i18n.text.DisplayNames;
import oracle.i18n.text.NumberFormat;
import oracle.i18n.text.OraCollator;
import oracle.i18n.util.TimeZone;
import oracle.i18n.util.locale.LocaleUtil;

public class OracleCommonLocalizationHandler
  implements CommonLocalizationHandler
{
  /**
   * Passes the factory the three NLS classes that the other methods load: DisplayNames, TimeZone
   * and OraCollator.
   */
  public void verifyPrerequisites()
    throws ServiceException
  {
    final String[] ORACLE_NLS_CLASSES = {"oracle.i18n.text.DisplayNames",
                                         "oracle.i18n.util.TimeZone",
                                         "oracle.i18n.text.OraCollator"};
    CommonLocalizationHandlerFactory.verifyClasses(ORACLE_NLS_CLASSES);
  }

  @Override
  public String getTimeZoneDisplayName(String timeZoneIdentifier, int style,
                                       ExecutionContext context)
  {
    // Map the requested style to an NLS display name style
    int oraStyle;
    // Styles 1 and 2 pass through unchanged; any other value, including 0 or a negative, becomes
    // 3.
    if (style == 1)
    {
      oraStyle = 1;
    } else if (style == 2)
    {
      oraStyle = 2;
    } else
    {
      oraStyle = 3;
    }
    
    // Starting from the raw identifier means the identifier itself is returned whenever anything
    // inside the try throws.
    String name = timeZoneIdentifier;
    IdcLocale locale = LocaleUtils.getLocaleFromContext(context);
    try
    {
      DisplayNames displayNames = new DisplayNames(locale.m_locale);
      TimeZone tz = TimeZone.getTimeZone(timeZoneIdentifier);
      name = displayNames.getTimeZoneName(oraStyle, tz);
      // The test holds when the first ')' is the last character, as in a name of the form "X (Y)".
      // An empty name also passes, because indexOf gives -1 and the length minus one is also -1.
      if (null != name && name.indexOf(')') == name.length() - 1)
      {
        // Names ending in ')' get the default Java display name of the
        // time zone appended to them.
        java.util.TimeZone timezone = java.util.TimeZone
          .getTimeZone(timeZoneIdentifier);
        // getDisplayName() with no arguments uses the JVM default locale, not the context locale,
        // so the appended part can be in a different language.
        name += " " + timezone.getDisplayName();
      }
    } catch (Exception e)
    {
      Report.trace("localization", 
                   "Unable to get display name for timezone: "
                   + timeZoneIdentifier, e);
    }
    return name;
  }
  
  /**
   * Returns null when the NLS library yields no locales. Otherwise it returns an array, possibly
   * empty, of enabled IdcLocales in list order. Duplicates are kept, so two entries that resolve
   * to the same locale both appear.
   */
  public IdcLocale [] getLocalesFromLanguageList(String languageList)
  {
    IdcLocale [] idcLocales = null;
    Locale [] locales = LocaleUtil.getLocalesFromLangList(languageList);
    if (null != locales && locales.length > 0)
    {
      // Map NLS locales to IdcLocale objects. If language_COUNTRY actually
      // exists in list then we will use that when available.
      List<IdcLocale> list = new ArrayList<IdcLocale>();
      for (Locale l : locales)
      {
        String lang = l.getLanguage();
        String country = l.getCountry();
        IdcLocale realLocale = null;
        if (null != country && country.length() > 0)
        {
          // Attempt to find language_COUNTRY format locale
          realLocale = LocaleResources.getLocale(lang + '_' + country);
        }
        // The language-only fallback runs only when no language_COUNTRY locale is defined; a
        // defined but disabled one is skipped below. Example: fr with country CA and no fr_CA
        // locale resolves to fr.
        if (null == realLocale)
        { 
          // Attempt to find just language format locale
          realLocale = LocaleResources.getLocale(lang);
        }
        if (null != realLocale && realLocale.m_isEnabled)
        {
          list.add(realLocale);
        }
      }
      idcLocales = new IdcLocale [list.size()];
      idcLocales = list.toArray(idcLocales);
    }
    return idcLocales;
  }
  
  public String formatInteger(long number, ExecutionContext context)
  {
    try
    {
      IdcLocale l = LocaleUtils.getLocaleFromContext(context);
      // Any exception here, including one caused by a null locale, is traced, and the plain
      // decimal string is returned instead; for example, 1234567 becomes "1234567".
      NumberFormat format = NumberFormat.getInstance(1, 
                                                     l.m_locale);
      return format.format(number);
    } catch (Exception e)
    {
      Report.trace("localization", null, e);
    }
    // If error use basic formatting
    return "" + number;
  }
  
  public String formatDecimal(double number, int significantDigits, 
                              ExecutionContext context)
  {
    try
    {
      IdcLocale l = LocaleUtils.getLocaleFromContext(context);
      // If this fails, the result is Double's string form; for example, 0.5 gives "0.5" and 1e10
      // gives "1.0E10".
      NumberFormat format = NumberFormat.getInstance(2, 
                                                     l.m_locale);
      // Despite the parameter name, the value sets the number of fractional digits; a negative
      // value keeps the formatter's default.
      if (significantDigits >= 0)
      {
        format.setNumberOfFractionalDigits(significantDigits);
      }
      return format.format(number);
    } catch (Exception e)
    {
      Report.trace("localization", null, e);
    }
    // If error use basic formatting
    return "" + number;
  }

  public String formatDecimal(BigDecimal number, int significantDigits, 
                              ExecutionContext context)
  {
    try
    {
      IdcLocale l = LocaleUtils.getLocaleFromContext(context);
      // Follows the same steps as the double version, but the fallback is BigDecimal.toString,
      // which can use exponent notation for some scales.
      NumberFormat format = NumberFormat.getInstance(2, 
                                                     l.m_locale);
      if (significantDigits >= 0)
      {
        format.setNumberOfFractionalDigits(significantDigits);
      }
      return format.format(number);
    } catch (Exception e)
    {
      Report.trace("localization", null, e);
    }
    // If error use basic formatting
    return "" + number;
  }

  /**
   * When both a locale and a sort rule are given, the locale wins; the sort rule is used only when
   * the locale is null.
   */
  public Comparator createComparator(Locale locale, String sortRule,
                                     ExecutionContext context)
    throws ServiceException
  {
    Comparator comparator = null;
    try
    {
      if (null == locale && (null == sortRule || sortRule.length() == 0))
      {
        String errMsg;
        errMsg = LocaleUtils.encodeMessage("csLingCompParamMissing", null);
        errMsg = LocaleResources.localizeMessage(errMsg, null);
        // The catch block below catches this exception and rethrows it as a new ServiceException
        // with the same message.
        throw new ServiceException(errMsg);
      }
      OraCollator c;
      if (null != locale)
      {
        c = OraCollator.getInstance(locale);
      } else
      {
        c = OraCollator.getInstance(sortRule);
      }
      return (Comparator) c;
    } catch (Exception e)
    {
      // Every failure, including an OraCollator lookup error, keeps the caught exception's
      // message. The cause passed on is that exception's own cause, not the exception itself.
      throw new ServiceException(e.getMessage(), e.getCause());
    }
  }

  /**
   * This allows us to see what version of this file is in the jar file
   */
  static public Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 119280 $";
  }
}
