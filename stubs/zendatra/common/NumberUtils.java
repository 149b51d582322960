/* Stand-in of the host server core: number parsing with defaults. */
package zendatra.common;

import java.math.BigInteger;

public class NumberUtils
{
  public static int parseInteger(String value, int dflt)
  {
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (Exception e)
    {
      return dflt;
    }
  }

  public static long parseLong(String value, long dflt)
  {
    try
    {
      return Long.parseLong(value.trim());
    }
    catch (Exception e)
    {
      return dflt;
    }
  }

  public static BigInteger parseBigInteger(String value)
  {
    try
    {
      return new BigInteger(value.trim());
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
