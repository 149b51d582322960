/*
 * Stub key loader that prints the name of each called method to standard output and does no other
 * work.
 */
package idc.conversion.jps;

import zendatra.common.ServiceException;
import zendatra.conversion.KeyLoaderInterface;
import zendatra.conversion.SecurityObjects;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.util.Map;

public class TestKeyLoader implements KeyLoaderInterface
{

  public TestKeyLoader()
  {
  }

  public void init(Map map) throws ServiceException
  {
    System.out.println("init");
  }

  public void load(SecurityObjects objects) throws DataException,
                                                   ServiceException
  {
    System.out.println("load");
  }

  /**
   * Returns false, so a caller sees every read as failed.
   */
  public boolean readKeys(DataBinder binder) throws ServiceException
  {
    System.out.println("readKeys");
    return false;
  }

  /**
   * Never permits updates, and writeKeys likewise reports that nothing was written.
   */
  public boolean canUpdateKeys()
  {
    System.out.println("canUpdateKeys");
    return false;
  }

  public void storeKey(Map map, SecurityObjects securityObjects) throws
    DataException, ServiceException
  {
    System.out.println("storeKey");
  }

  public boolean writeKeys(DataBinder binder) throws ServiceException
  {
    System.out.println("writeKeys");
    return false;
  }

  /**
   * Returns a fixed release descriptor string and ignores its argument.
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78767 $";
  }
}
