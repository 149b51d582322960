/* Stand-in of the host server core: an error reading or writing a zip file. */
package zendatra.io.zip;

public class IdcZipException extends Exception
{
  public IdcZipException(Throwable cause)
  {
    super(cause);
  }
}
