/* Stand-in of the maker's globalization library: numbers in a locale (1 integers, 2 decimals), the JDK's. */
package oracle.i18n.text;

import java.util.Locale;

public class NumberFormat
{
  protected java.text.NumberFormat m_format;

  public static NumberFormat getInstance(int type, Locale locale)
  {
    NumberFormat format = new NumberFormat();
    format.m_format = (type == 1) ? java.text.NumberFormat.getIntegerInstance(locale) : java.text.NumberFormat.getNumberInstance(locale);
    return format;
  }

  public void setNumberOfFractionalDigits(int digits)
  {
    m_format.setMinimumFractionDigits(digits);
    m_format.setMaximumFractionDigits(digits);
  }

  public String format(long number)
  {
    return m_format.format(number);
  }

  public String format(double number)
  {
    return m_format.format(number);
  }

  public String format(java.math.BigDecimal number)
  {
    return m_format.format(number);
  }
}
