/*
 * Stand-in of the host server core: the table of file formats (dExtension, dFormat); a file's
 * format is the one of its extension, else application/octet-stream.
 */
package zendatra.server;

import zendatra.common.FileUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

public class DocFormats extends DataResultSet
{
  public String determineFormat(DataBinder binder, String formatKey, String extKey, boolean isConversion, String fileName)
  {
    String ext = binder.getLocal("dExtension");
    if (ext == null && fileName != null)
    {
      ext = FileUtils.getExtension(fileName);
    }
    for (boolean more = first(); more && ext != null; more = next())
    {
      if (ext.equalsIgnoreCase(getStringValueByName("dExtension")))
      {
        return getStringValueByName("dFormat");
      }
    }
    return "application/octet-stream";
  }
}
