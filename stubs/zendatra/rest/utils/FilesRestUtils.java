/* Stand-in of the host server core: file helpers of the REST resources. */
package zendatra.rest.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import zendatra.data.DataBinder;

public class FilesRestUtils
{
  public static void writeInputStreamToFile(InputStream in, String path) throws zendatra.common.ServiceException
  {
    try
    {
      Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new zendatra.common.ServiceException(e, "!csUnableToWriteFile," + path);
    }
  }

  /** The revision the request asks for: version (a dID) or the latest. */
  public static void setVersionAndVersionSelectionMethod(DataBinder binder, Map<String, String> params)
  {
    String version = params.get("version");
    if (version != null && !version.isEmpty())
    {
      binder.putLocal("dID", version);
      binder.putLocal("RevisionSelectionMethod", "Specific");
    }
    else
    {
      binder.putLocal("RevisionSelectionMethod", "Latest");
    }
  }
}
