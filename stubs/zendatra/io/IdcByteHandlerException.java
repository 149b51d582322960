/* Stand-in of the host server core: an error reading or writing the bytes of a file. */
package zendatra.io;

public class IdcByteHandlerException extends Exception
{
  public IdcByteHandlerException(Throwable cause)
  {
    super(cause);
  }
}
