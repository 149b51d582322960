/* Stand-in of the upgrade framework: a failure of an upgrade step, with its message key and arguments. */
package oracle.ias.update.exception;

public class UpgradeException extends Exception
{
  public UpgradeException(String message)
  {
    super(message);
  }

  public UpgradeException(String msgKey, Object[] args)
  {
    super((args == null) ? msgKey : msgKey + " " + java.util.Arrays.asList(args));
  }
}
