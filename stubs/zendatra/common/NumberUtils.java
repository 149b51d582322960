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

  public static boolean isDouble(String value)
  {
    try
    {
      Double.parseDouble(value.trim());
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public static double parseDouble(String value, double dflt)
  {
    try
    {
      return Double.parseDouble(value.trim());
    }
    catch (Exception e)
    {
      return dflt;
    }
  }

  public static boolean isInteger(String value)
  {
    try
    {
      Long.parseLong(value.trim());
      return true;
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  public static long parseHexStringAsLong(String value)
  {
    return Long.parseLong(value, 16);
  }

  public static void appendHexByte(IdcStringBuilder buf, byte b)
  {
    buf.append(String.format("%02x", b & 0xff));
  }

  /** A time value in units of valueUnit (or with its own unit), as a number of resultUnit. */
  public static int parseTypedInteger(String value, int dflt, int resultUnit, int valueUnit)
  {
    if (value == null || value.trim().isEmpty())
    {
      return dflt;
    }
    try
    {
      long millis = value.trim().matches("\\d+") ? Long.parseLong(value.trim()) * unit(valueUnit)
        : DateUtils.parseTime(value);
      return (int) (millis / unit(resultUnit));
    }
    catch (Exception e)
    {
      return dflt;
    }
  }

  static long unit(int unit)
  {
    return (unit == 24) ? 1000L : (unit == 19) ? 60000L : (unit == 20) ? 3600000L : 1L;
  }

  public static long getRandomLong(boolean positive)
  {
    long value = new java.security.SecureRandom().nextLong();
    return positive ? (value & Long.MAX_VALUE) : value;
  }

  /** The number given in the source locale written in the target locale. */
  public static String formatNumber(String value, java.util.Locale target, java.util.Locale source)
  {
    try
    {
      Number number = java.text.NumberFormat.getInstance(source).parse(value);
      return java.text.NumberFormat.getInstance(target).format(number);
    }
    catch (java.text.ParseException e)
    {
      return value;
    }
  }

  /** The value of a hexadecimal digit (an ASCII byte), or -1 when it is none. */
  public static int getHexValue(byte b)
  {
    return Character.digit((char) b, 16);
  }

  /** A byte count as "N unit" (bytes, KB, MB, GB, TB), with the given number of fraction digits. */
  public static String formatHumanizedBytes(Long bytes, int digits, ExecutionContext cxt)
  {
    String[] units = {"bytes", "KB", "MB", "GB", "TB"};
    double value = (bytes == null) ? 0 : bytes;
    int unit = 0;
    while (value >= 1024 && unit < units.length - 1)
    {
      value /= 1024;
      unit++;
    }
    return String.format(java.util.Locale.ROOT, "%." + (unit == 0 ? 0 : digits) + "f", value) + " " + units[unit];
  }
}
