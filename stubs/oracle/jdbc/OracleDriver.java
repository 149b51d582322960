/*
 * Stand-in of the database vendor's JDBC driver: a thin-driver address jdbc:oracle:thin:@ADDRESS
 * whose ADDRESS is itself a JDBC URL is handed on to the driver of that URL (here the embedded H2
 * database), whose connection works in the user's own schema where there is one, as the vendor's
 * do; no other database of that vendor can be reached here.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  static final String PREFIX = "jdbc:oracle:thin:@";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return null;
    }
    String address = url.substring(PREFIX.length());
    if (!address.startsWith("jdbc:"))
    {
      throw new SQLException("No database of this vendor can be reached at " + address);
    }
    Connection connection = DriverManager.getConnection(address, info);
    String user = info.getProperty("user");
    try
    {
      if (user != null && !user.isEmpty())
      {
        connection.setSchema(user.toUpperCase());
      }
    }
    catch (SQLException e)
    {
      // the user has no schema of its own: the database's default one
    }
    return connection;
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
