/* Stand-in of the maker's globalization library for the UI framework: the user's locale and the character sets offered to choose from, the JDK's. */
package oracle.i18n.adf.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.faces.model.SelectItem;

public class PreferenceBean
{
  private static final String[] COMMON_CHARACTER_SETS = { "UTF-8", "UTF-16", "ISO-8859-1", "US-ASCII", "windows-1252", "Shift_JIS", "EUC-JP", "GBK", "Big5", "EUC-KR" };

  private Locale userLocale;

  public void setUserLocale(Locale userLocale)
  {
    this.userLocale = userLocale;
  }

  public Locale getUserLocale()
  {
    return userLocale;
  }

  /** The common character sets this JVM supports, by name. */
  public SelectItem[] getCommonCharacterSets()
  {
    List<SelectItem> items = new ArrayList<SelectItem>();
    for (String name : COMMON_CHARACTER_SETS)
    {
      if (Charset.isSupported(name))
      {
        items.add(new SelectItem(name, Charset.forName(name).displayName(userLocale == null ? Locale.getDefault() : userLocale)));
      }
    }
    return items.toArray(new SelectItem[items.size()]);
  }
}
