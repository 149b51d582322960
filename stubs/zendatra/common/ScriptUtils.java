/* Stand-in of the host server core: conversions of script values. */
package zendatra.common;

public class ScriptUtils
{
  public static String getDisplayString(Object arg, ExecutionContext context)
  {
    return (arg == null) ? "" : arg.toString();
  }

  public static long getLongVal(Object arg, ExecutionContext context)
  {
    if (arg instanceof Number)
    {
      return ((Number) arg).longValue();
    }
    if (arg instanceof Boolean)
    {
      return ((Boolean) arg) ? 1 : 0;
    }
    return NumberUtils.parseLong(getDisplayString(arg, context), 0);
  }

  public static boolean convertObjectToBool(Object arg, boolean dflt)
  {
    if (arg instanceof Boolean)
    {
      return (Boolean) arg;
    }
    if (arg instanceof Number)
    {
      return ((Number) arg).longValue() != 0;
    }
    return StringUtils.convertToBool(arg == null ? null : arg.toString(), dflt);
  }

  public static boolean getBooleanVal(Object arg)
  {
    return convertObjectToBool(arg, false);
  }

  /** A date argument: a date as it is, else its text in ODBC format; null for none. */
  public static java.util.Date getDateVal(Object arg, ExecutionContext context) throws ServiceException
  {
    if (arg instanceof java.util.Date)
    {
      return (java.util.Date) arg;
    }
    String text = getDisplayString(arg, context);
    return (text == null || text.length() == 0) ? null : LocaleUtils.parseODBC(text);
  }
}
