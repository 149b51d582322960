/* Stand-in of the platform's diagnostic logging: its message levels, on java.util.logging's scale. */
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level
{
  public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1100);
  public static final ODLLevel ERROR = new ODLLevel("ERROR", 1000);
  public static final ODLLevel WARNING = new ODLLevel("WARNING", 900);
  public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", 800);
  public static final ODLLevel CONFIG = new ODLLevel("CONFIG", 700);
  public static final ODLLevel TRACE = new ODLLevel("TRACE", 500);

  protected ODLLevel(String name, int value)
  {
    super(name, value);
  }
}
