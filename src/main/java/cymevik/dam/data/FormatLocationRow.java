/*
 * Holds one rule that ties a format mask to a media location ID, together with an enabled flag and
 * a numeric rule order.
 */
package cymevik.dam.data;

public class FormatLocationRow
 {
  public String m_format = null;
  public String m_locationID = null;
  public String m_isEnabled = null;
  public int m_ruleOrder = 0;

  public void init(String format, String locationID, String isEnabled, String order)
  {
    m_format = format;
    m_locationID = locationID;
    m_isEnabled = isEnabled;
    // Integer.parseInt throws NumberFormatException when order is not a whole number, for example
    // 1a.
    m_ruleOrder = Integer.parseInt(order);
  }
  @Override
  public String toString()
  {
    return "ID: " + m_locationID + "; format mask: " + m_format + "; enabled: " + m_isEnabled;
  }
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 82631 $";
  }
}
