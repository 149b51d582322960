/* A user's language, time zone and string order. */
package oracle.wcc.adf.model;

import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

public interface LocalizationPreferences
{
  Locale getPreferredLanguage();

  Locale getFormattingLocale();

  TimeZone getTimeZone();

  Comparator<String> getStringComparator();
}
