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
  /** The format of the file; given a String[] as formatKey, the conversion of its row (dConversion) goes into it. */
  public String determineFormat(DataBinder binder, Object formatKey, String extKey, boolean isConversion, String fileName)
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
        if (formatKey instanceof String[] && ((String[]) formatKey).length > 0 && getFieldIndex("dConversion") >= 0)
        {
          ((String[]) formatKey)[0] = getStringValueByName("dConversion");
        }
        return getStringValueByName("dFormat");
      }
    }
    return "application/octet-stream";
  }

}
