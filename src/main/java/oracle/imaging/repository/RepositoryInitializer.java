/*
 * Looks at the repository a connection names before it is stored: what kind it is, and whether it
 * is set up for imaging. A content server repository (type UCM) is taken as set up when its
 * server answers at the connection's machine and port.
 */
package oracle.imaging.repository;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import oracle.imaging.Connection;
import oracle.imaging.session.SessionData;

public class RepositoryInitializer
{
  private final Connection connection;

  protected RepositoryInitializer(Connection connection)
  {
    this.connection = connection;
  }

  public static RepositoryInitializer getInstance(Connection connection, SessionData sessionData)
  {
    return new RepositoryInitializer(connection);
  }

  public RepositoryDetail.TYPE getRepositoryType()
  {
    String type = connection.getDetails().get("repository.type");
    return "UCM".equalsIgnoreCase(type) ? RepositoryDetail.TYPE.UCM11G : null;
  }

  public boolean isRepositoryConfigured()
  {
    String machine = connection.getDetails().get("repository.machine");
    String port = connection.getDetails().get("repository.port");
    if (machine == null || port == null)
    {
      return false;
    }
    try (Socket socket = new Socket())
    {
      socket.connect(new InetSocketAddress(machine, Integer.parseInt(port)), 5000);
      return true;
    }
    catch (IOException | NumberFormatException e)
    {
      return false;
    }
  }
}
