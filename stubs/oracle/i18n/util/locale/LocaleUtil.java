/* Stand-in of the maker's globalization library: locales of a language list, as an HTTP Accept-Language header gives it. */
package oracle.i18n.util.locale;

import java.util.Locale;

public class LocaleUtil
{
  /** "de-DE,en;q=0.8": the locales in the order of their weights. */
  public static Locale[] getLocalesFromLangList(String list)
  {
    if (list == null || list.trim().isEmpty())
    {
      return new Locale[0];
    }
    java.util.List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(list);
    Locale[] locales = new Locale[ranges.size()];
    for (int i = 0; i < locales.length; i++)
    {
      locales[i] = Locale.forLanguageTag(ranges.get(i).getRange());
    }
    return locales;
  }

  /** "en-US" or "en_US": the locale of the language, country and variant. */
  public static Locale getLocaleFromString(String s)
  {
    String[] parts = s.trim().split("[-_]", 3);
    return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1])
      : new Locale(parts[0], parts[1], parts[2]);
  }
}
