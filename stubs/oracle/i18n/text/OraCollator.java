/* Stand-in of the maker's globalization library: linguistic sorting of a locale, or of a sort rule named by its language, the JDK's collator. */
package oracle.i18n.text;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("rawtypes")
public class OraCollator implements Comparator
{
  protected Collator m_collator;

  public static OraCollator getInstance(Locale locale)
  {
    OraCollator c = new OraCollator();
    c.m_collator = Collator.getInstance(locale);
    return c;
  }

  /** A sort rule such as GERMAN or FRENCH_M: the collator of that language. */
  public static OraCollator getInstance(String sortRule)
  {
    String language = sortRule.split("_")[0];
    for (Locale locale : Locale.getAvailableLocales())
    {
      if (locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language))
      {
        return getInstance(new Locale(locale.getLanguage()));
      }
    }
    return getInstance(Locale.ROOT);
  }

  public int compare(Object a, Object b)
  {
    return m_collator.compare(String.valueOf(a), String.valueOf(b));
  }
}
