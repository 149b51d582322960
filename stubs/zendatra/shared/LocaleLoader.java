/*
 * Stand-in of the host server core: the localized strings of locales. Message keys are not
 * localized here, so the result set has its columns (lcKey and one per language) and no rows.
 */
package zendatra.shared;

import zendatra.common.IdcLocale;
import zendatra.data.DataResultSet;

public class LocaleLoader
{
  public static DataResultSet createLocaleStringsResultSet(IdcLocale locale, String[] languages, int flags)
  {
    String[] fields = new String[languages.length + 1];
    fields[0] = "lcKey";
    System.arraycopy(languages, 0, fields, 1, languages.length);
    return new DataResultSet(fields);
  }
}
