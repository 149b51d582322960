/*
 * Copies the native input file unchanged to the web file path and reports it as the converted file
 * in the document's own dFormat. The success code is set before copying, and a failed copy then
 * forces failure with a coded message naming both paths.
 */
package cymevik.convert.engines;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;

public class CopyToWeb
  extends BaseCodeStep
{
  public void convert()
  {
    String inPath = this.m_convProps.getProperty("InFilePath");
    String outPath = this.m_convProps.getProperty("WebFilePath");
    this.m_format = this.m_convProps.getProperty("dFormat");
    this.m_convertedFile = outPath;
    this.m_stepResult.setErrorCode(1);
    try
    {
      FileUtils.copyFile(inPath, outPath);
    }
    catch (ServiceException e)
    {
      String errMsg = LocaleUtils.encodeMessage("csCopyNativeError", null, new Object[] { inPath, outPath });
      this.m_stepResult.forceFailure(errMsg, e);
    }
  }
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 59949 $";
  }
}
