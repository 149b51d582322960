/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: a failed paste step of a plug-in. */
package oracle.as.t2p.sdk.model.exception;

public class FMWT2PPasteConfigException extends Exception
{
  public FMWT2PPasteConfigException(Throwable cause)
  {
    super(cause);
  }
}
