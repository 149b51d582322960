package oracle.imaging;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.Locale;

import oracle.imaging.common.DefinitionManager;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import zendatra.host.Host;
import zendatra.host.HostListener;

/**
 * The content server repository of the imaging tests: the host started in a folder, its listener on
 * loopback, and a new imaging system whose administrator (weblogic, the thread's session user) made a
 * UCM connection to it with the details given (key, value, ...).
 */
public class ContentServerRepository
{
  public final HttpServer server;
  public final SessionData admin;
  public final NameId connection;

  public ContentServerRepository(File hostDir, String... details) throws Exception
  {
    Host.start(hostDir);
    server = HostListener.listen(0);
    SystemManager.clear();
    DefinitionManager.clear();
    admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
    SystemManager.seedSystemSecurity(admin);
    SessionContext.setSessionData(admin);
    Connection repo = new Connection("Content");
    repo.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
    repo.getDetails().put("repository.type", "UCM");
    repo.getDetails().put("repository.machine", "127.0.0.1");
    repo.getDetails().put("repository.port", String.valueOf(server.getAddress().getPort()));
    for (int i = 0; i < details.length; i += 2)
    {
      repo.getDetails().put(details[i], details[i + 1]);
    }
    repo.getSecurity().add(new Definition.Security(admin.getUser(), true));
    connection = new ConnectionServiceImpl(admin).createConnection(repo);
  }

  /** A new application Invoices of the connection, the administrator's, with the context data given (key, value, ...). */
  public Application application(String... context)
  {
    Application invoices = new Application("Invoices");
    invoices.setProperties(new Application.Properties());
    invoices.getProperties().setRepository(connection);
    invoices.getContextData().put(ApplicationContext.REPOSITORY_ID, String.valueOf(connection.getId()));
    for (int i = 0; i < context.length; i += 2)
    {
      invoices.getContextData().put(context[i], context[i + 1]);
    }
    invoices.getSecurity().add(new Definition.Security(admin.getUser(), true));
    return invoices;
  }

  /** A TIFF of blank pages 30 high, the first 40 wide and each next one a pixel wider. */
  public static byte[] tiff(int pages) throws Exception
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
    try (javax.imageio.stream.ImageOutputStream stream = javax.imageio.ImageIO.createImageOutputStream(out))
    {
      writer.setOutput(stream);
      writer.prepareWriteSequence(null);
      for (int p = 0; p < pages; p++)
      {
        writer.writeToSequence(new javax.imageio.IIOImage(
          new java.awt.image.BufferedImage(40 + p, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), null, null), null);
      }
      writer.endWriteSequence();
    }
    return out.toByteArray();
  }

  public void stop()
  {
    server.stop(0);
    SessionContext.getThreadLocal().remove();
  }
}
