/* Stand-in of the application server's log record: a log record with a message id. */
package weblogic.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class WLLogRecord extends LogRecord
{
  private static final long serialVersionUID = 1L;
  private String id;

  public WLLogRecord(Level level, String message)
  {
    super(level, message);
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }
}
