/* Stand-in of the proof-reading library: no dictionary serves the language asked for. */
package oracle.proofreader.service;

public class UnsupportedException extends Exception
{
  public UnsupportedException(String msg)
  {
    super(msg);
  }
}
