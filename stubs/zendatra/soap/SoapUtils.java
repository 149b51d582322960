/* Stand-in of the host server core: temporary files of uploads. */
package zendatra.soap;

import zendatra.data.DataBinder;

public class SoapUtils
{
  /** A new path in the temporary directory for an upload of the name; the binder removes it later. */
  public static String getTempFile(DataBinder binder, String type, String name)
  {
    String path = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + "_" + new java.io.File(name).getName();
    binder.addTempFile(path);
    return path;
  }
}
