package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.imaging.common.DefinitionManager;
import oracle.imaging.commonagent.ServicesFactoryManager;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.host.HostListener;

class LifecycleServiceTest
{
  private final LifecycleService service = new ServicesFactoryManager().getServicesFactory().getLifecycleService();

  LifecycleServiceTest() throws ImagingException
  {
  }

  @Test
  void volumesOfAnUnknownRepositoryAreRefused()
  {
    assertEquals("TCM-99009", assertThrows(ImagingException.class, () -> service.listVolumes(new NameId(99))).getExceptionCode());
  }

  @Test
  void volumesOfAContentServerAreItsFileStoreRules(@TempDir File dir) throws Exception
  {
    Host.start(dir);
    com.sun.net.httpserver.HttpServer server = HostListener.listen(0);
    try
    {
      for (String rule : new String[] {"default", "archive"})
      {
        DataBinder binder = new DataBinder();
        binder.putLocal("pName", "DefaultFileStore");
        binder.putLocal("StorageRule", rule);
        binder.putLocal("StorageType", "FileSystem");
        Host.runService("FS_EDIT_STORAGE_RULE", binder);
      }
      SystemManager.clear();
      DefinitionManager.clear();
      SessionData admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
      SystemManager.seedSystemSecurity(admin);
      Connection repo = new Connection("Content");
      repo.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
      repo.getDetails().put("repository.type", "UCM");
      repo.getDetails().put("repository.machine", "127.0.0.1");
      repo.getDetails().put("repository.port", String.valueOf(server.getAddress().getPort()));
      repo.getSecurity().add(new Definition.Security(admin.getUser(), true));
      NameId repoId = new ConnectionServiceImpl(admin).createConnection(repo);

      List<String> names = new ArrayList<String>();
      for (Volume v : service.listVolumes(repoId))
      {
        names.add(v.getName());
      }
      assertEquals(List.of("archive", "default"), names);
      assertEquals("default", service.getDefaultVolume(repoId).getName());
    }
    finally
    {
      server.stop(0);
    }
  }
}
