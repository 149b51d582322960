/*
 * Splits a line of an input's data source into its input sections: the values between the
 * delimiters, trimmed, by their position from 1 ("1", "2", ...), as the CSV input source reads them.
 */
package oracle.imaging.input;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class ParseUtils
{
  private ParseUtils()
  {
  }

  public static Map<String, String> parseLineIds(String line, String delimiter)
  {
    Map<String, String> values = new LinkedHashMap<String, String>();
    if (line != null && !line.trim().isEmpty())
    {
      String[] fields = line.split(Pattern.quote(delimiter), -1);
      for (int i = 0; i < fields.length; i++)
      {
        values.put(String.valueOf(i + 1), fields[i].trim());
      }
    }
    return values;
  }
}
