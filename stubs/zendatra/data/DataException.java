/* Stand-in of the host server core: the error of data and query access. */
package zendatra.data;

public class DataException extends zendatra.util.IdcException
{
  public DataException(String msg)
  {
    super(msg);
  }

  public DataException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public DataException(Throwable cause, String msg)
  {
    super(msg, cause);
  }

  public DataException(Throwable cause, String key, Object... args)
  {
    super(new zendatra.util.IdcMessage(key, args).toString(), cause);
  }

  public DataException(Throwable cause, zendatra.util.IdcMessage msg)
  {
    this(cause, String.valueOf(msg));
  }
}
