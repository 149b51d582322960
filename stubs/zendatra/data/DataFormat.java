/* Stand-in of the host server core: how a result set writes its values (its date format). */
package zendatra.data;

public class DataFormat
{
  public zendatra.common.IdcDateFormat m_dateFormat;
}
