/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: a failed copy step of a plug-in. */
package oracle.as.t2p.sdk.model.exception;

public class FMWT2PCopyConfigException extends Exception
{
  public FMWT2PCopyConfigException(Throwable cause)
  {
    super(cause);
  }
}
