/*
 * A persistence unit of the imaging schema, with the connection settings it is opened with. The
 * imaging records are kept by DefinitionManager and SystemManager in this server process, so the
 * unit opens no database connection and closing it releases nothing.
 */
package oracle.imaging.common;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IpmEntityManager
{
  public static enum PersistenceUnit
  {
    IPMDB
  }

  protected final PersistenceUnit unit;
  protected final Map<String, String> properties;

  public IpmEntityManager(PersistenceUnit unit, Map<String, String> properties)
  {
    this.unit = unit;
    this.properties = properties;
  }

  /** The persistence log level that matches the level of the unit's logger. */
  public static String getLoggerLevel(PersistenceUnit unit)
  {
    Logger logger = Logger.getLogger("oracle.imaging." + unit.name().toLowerCase());
    for (Level level = logger.getLevel(); ; level = null)
    {
      if (level == null)
      {
        Logger parent = logger.getParent();
        level = parent == null ? Level.INFO : parent.getLevel();
      }
      return level == null ? "INFO" : level.getName();
    }
  }

  public void closeEntityManagerFactory()
  {
  }
}
