/* Stand-in of the host server core: a time zone of the server, an offset in milliseconds and an id. */
package zendatra.common;

public class IdcTimeZone extends java.util.SimpleTimeZone
{
  public IdcTimeZone(int rawOffset, String id)
  {
    super(rawOffset, id);
  }
}
