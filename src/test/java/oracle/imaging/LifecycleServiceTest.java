/*
 * Checks the lifecycle service obtained from `ServicesFactoryManager`: listing volumes for an
 * unknown repository id is refused, and for a content server started in a temporary directory the
 * storage rules on its default file store are reported as volumes. The rules are created through
 * `Host.runService` before the service is asked.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.imaging.commonagent.ServicesFactoryManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class LifecycleServiceTest
{
  /**
   * Built in a field initializer, which is why the constructor must declare `ImagingException`;
   * JUnit creates a new instance, and so a new service, per test.
   */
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
    ContentServerRepository repository = new ContentServerRepository(dir);
    try
    {
      for (String rule : new String[] {"default", "archive"})
      {
        DataBinder binder = new DataBinder();
        binder.putLocal("pName", "DefaultFileStore");
        binder.putLocal("StorageRule", rule);
        binder.putLocal("StorageType", "FileSystem");
        // Each call adds one file-system storage rule to `DefaultFileStore`, first "default", then
        // "archive".
        Host.runService("FS_EDIT_STORAGE_RULE", binder);
      }
      List<String> names = new ArrayList<String>();
      for (Volume v : service.listVolumes(repository.connection))
      {
        names.add(v.getName());
      }
      // Rules are listed as "archive", "default", not in the order they were added.
      assertEquals(List.of("archive", "default"), names);
      assertEquals("default", service.getDefaultVolume(repository.connection).getName());
    }
    finally
    {
      // Stopped in `finally` so a failed assertion does not leave the content server running.
      repository.stop();
    }
  }
}
