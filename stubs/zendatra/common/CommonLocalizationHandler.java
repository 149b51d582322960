/* Stand-in of the host server core: numbers and time zone names written for the user's locale (a localization handler may replace these). */
package zendatra.common;

public interface CommonLocalizationHandler
{
  /** Checks that what the handler needs is there. */
  default void verifyPrerequisites() throws ServiceException
  {
  }

  default String formatDecimal(double value, int decimals, ExecutionContext cxt)
  {
    java.text.NumberFormat format = java.text.NumberFormat.getInstance();
    format.setMinimumFractionDigits(decimals);
    format.setMaximumFractionDigits(decimals);
    return format.format(value);
  }

  /** The time zone's name: style 1 short, else long. */
  default String getTimeZoneDisplayName(String id, int style, ExecutionContext cxt)
  {
    return java.util.TimeZone.getTimeZone(id).getDisplayName(false, style == 1 ? java.util.TimeZone.SHORT : java.util.TimeZone.LONG);
  }
}
