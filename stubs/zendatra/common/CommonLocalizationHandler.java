/* Stand-in of the host server core: numbers written for the user's locale. */
package zendatra.common;

public class CommonLocalizationHandler
{
  public String formatDecimal(double value, int decimals, ExecutionContext cxt)
  {
    java.text.NumberFormat format = java.text.NumberFormat.getInstance();
    format.setMinimumFractionDigits(decimals);
    format.setMaximumFractionDigits(decimals);
    return format.format(value);
  }
}
