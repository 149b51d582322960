/* The web tier's StringUtils: the server core's, under the web tier's package. */
package calvonor.common;

public class StringUtils extends zendatra.common.StringUtils
{
  /** The characters with each one that a pair's first string names replaced by the pair's second. */
  public static IdcStringBuilder escapeCharArray(char[] chars, String[][] escapeMap)
  {
    IdcStringBuilder builder = new IdcStringBuilder();
    for (char c : chars)
    {
      String replacement = null;
      for (int i = 0; i < escapeMap.length && replacement == null; i++)
      {
        if (escapeMap[i][0].length() == 1 && escapeMap[i][0].charAt(0) == c)
        {
          replacement = escapeMap[i][1];
        }
      }
      if (replacement == null)
      {
        builder.append(c);
      }
      else
      {
        builder.append(replacement);
      }
    }
    return builder;
  }
}
