package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.imaging.commonagent.ServicesFactoryManager;
import org.junit.jupiter.api.Test;

class LifecycleServiceTest
{
  @Test
  void volumesOfAnUnknownRepositoryAreRefused() throws Exception
  {
    LifecycleService service = new ServicesFactoryManager().getServicesFactory().getLifecycleService();
    assertEquals("TCM-99009", assertThrows(ImagingException.class, () -> service.listVolumes(new NameId(99))).getExceptionCode());
  }
}
