/* An error of the web tier's calls into the content server: a message and its cause. */
package calvonor.common;

public class ServiceException extends Exception
{
  /** The status code the failure answers with. */
  public int m_errorCode = -1;

  public ServiceException(String msg)
  {
    super(msg);
  }

  public ServiceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
