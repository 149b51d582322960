/*
 * A persistence unit of the imaging schema, with the connection settings it is opened with. The
 * unit's records (the system's definitions, preferences and rights, which DefinitionManager and
 * SystemManager keep) are rows of the table IPM_RECORDS of the database the server's start names
 * (-Dipm.database, a JDBC address; without it a database of this process alone): each row an area,
 * a key, and its value written as a serialized object. The explicit JDBC settings a caller opens the
 * unit with (an Oracle database server) are kept in its properties.
 */
package oracle.imaging.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IpmEntityManager
{
  public static enum PersistenceUnit
  {
    IPMDB
  }

  private static Connection connection;
  private static String connectionUrl;

  protected final PersistenceUnit unit;
  protected final Map<String, String> properties;

  public IpmEntityManager(PersistenceUnit unit, Map<String, String> properties)
  {
    this.unit = unit;
    this.properties = properties;
    connection();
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

  /** Closes the unit's database connection; the records stay in the database. */
  public void closeEntityManagerFactory()
  {
    synchronized (IpmEntityManager.class)
    {
      try
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (SQLException e)
      {
        throw new IllegalStateException(e);
      }
      connection = null;
    }
  }

  /** The open connection to the database named now, its table created the first time. */
  private static synchronized Connection connection()
  {
    try
    {
      String url = System.getProperty("ipm.database", "jdbc:h2:mem:ipm;DB_CLOSE_DELAY=-1");
      if (connection == null || connection.isClosed() || !url.equals(connectionUrl))
      {
        if (connection != null)
        {
          connection.close();
        }
        connection = DriverManager.getConnection(url, "sa", "");
        connectionUrl = url;
        connection.createStatement().execute("CREATE TABLE IF NOT EXISTS IPM_RECORDS (AREA VARCHAR(64) NOT NULL, "
          + "RECORD_KEY VARCHAR(512) NOT NULL, RECORD_VALUE BLOB, PRIMARY KEY (AREA, RECORD_KEY))");
      }
      return connection;
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The records of an area by their keys, in the order of the keys. */
  public static synchronized Map<String, Object> load(String area)
  {
    Map<String, Object> records = new LinkedHashMap<String, Object>();
    try (PreparedStatement select = connection().prepareStatement(
      "SELECT RECORD_KEY, RECORD_VALUE FROM IPM_RECORDS WHERE AREA = ? ORDER BY RECORD_KEY"))
    {
      select.setString(1, area);
      ResultSet rows = select.executeQuery();
      while (rows.next())
      {
        records.put(rows.getString(1), new ObjectInputStream(new ByteArrayInputStream(rows.getBytes(2))).readObject());
      }
      return records;
    }
    catch (SQLException | IOException | ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Writes a record of an area; a null value deletes it. */
  public static synchronized void save(String area, String key, Serializable value)
  {
    try (PreparedStatement delete = connection().prepareStatement("DELETE FROM IPM_RECORDS WHERE AREA = ? AND RECORD_KEY = ?"))
    {
      delete.setString(1, area);
      delete.setString(2, key);
      delete.executeUpdate();
      if (value != null)
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        try (PreparedStatement insert = connection().prepareStatement("INSERT INTO IPM_RECORDS VALUES (?, ?, ?)"))
        {
          insert.setString(1, area);
          insert.setString(2, key);
          insert.setBytes(3, bytes.toByteArray());
          insert.executeUpdate();
        }
      }
    }
    catch (SQLException | IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Deletes the records of the areas whose names start with the prefix. */
  public static synchronized void clear(String areaPrefix)
  {
    try (PreparedStatement delete = connection().prepareStatement("DELETE FROM IPM_RECORDS WHERE AREA LIKE ? ESCAPE '!'"))
    {
      delete.setString(1, areaPrefix.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%");
      delete.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
