/*
 * Drives an export engine through ExsimpleDriverRefinery to produce either a multi-page TIFF
 * web-viewable, when the action parameter is WebviewableTiff, or a thumbnail additional rendition.
 * convert chooses the source, output path, size and page settings for the mode, writes the
 * engine's resource file and launches it. loadResults records the output and, for thumbnails only,
 * recomputes rendition order. initStep must run before convert, because both helpers are created
 * there.
 */
package cymevik.convert.engines;

import cymevik.convert.ConverterLaunch;
import cymevik.convert.ExsimpleDriverRefinery;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.shared.SharedObjects;

import java.io.IOException;

public class CreateTRenditionImageExport
  extends BaseCodeStep
{
  protected AdditionalRenditionUtils m_rendUtils;
  protected ExsimpleDriverRefinery m_exportUtils;
  protected boolean m_thumbnailCreated = true;
  protected String m_stepParams;
  protected String m_extension;
  protected boolean m_createTRendition = true;
  protected String m_ixcfg = null;
  protected ConverterLaunch m_launch = null;
  
  public void initStep()
  {
    this.m_rendUtils = new AdditionalRenditionUtils(this.m_cxt);
    this.m_exportUtils = new ExsimpleDriverRefinery(this.m_cxt);
  }
  
  public void convert()
    throws Exception
  {
    String srcFile = null;
    String height;
    String width;
    String pageSource;
    String action = this.m_stepData.getValueFromParameters("action", this.m_cxt);
    if ((action != null) && (action.equals("WebviewableTiff")))
    {
      writeLogEntry("!csCreateMultiPageTiff");
      this.m_createTRendition = false;
      this.m_extension = "tiff";
      this.m_convertedFile = DosFileUtils.changeFileExt(this.m_convProps.getProperty("WebFilePath"), this.m_extension);
      srcFile = this.m_convProps.getProperty("InFilePath");
      // The TIFF mode passes zero for height, width and page source instead of the thumbnail
      // settings.
      height = "0";
      width = "0";
      pageSource = "0";
      this.m_format = "image/tiff";
    }
    else
    {
      this.m_createTRendition = true;
      
      this.m_extension = SharedObjects.getEnvironmentValue("thumbnailformat");
      writeLogEntry("!csCreateThumbnailFormat," + this.m_extension);
      // The rendition is chosen from the thumbnailformat extension, and its file path becomes the
      // output, so this lookup must succeed before the engine runs.
      if (!this.m_rendUtils.setAdditionRenditionByExtension(this.m_extension))
      {
        this.m_stepResult.forceFailure("!csThumbnailErrorSettingRendition", new Throwable());
        return;
      }
      this.m_convertedFile = this.m_rendUtils.getRenditionFilePath();
      
      srcFile = this.m_stepData.getValueFromParameters("srcImage", this.m_cxt);
      if (srcFile == null)
      {
        this.m_stepResult.forceFailure("!csThumbnailNoInputFilePassedError", new Throwable());
        return;
      }
      writeLogEntry("!csThumbnailNativeSrcFile," + srcFile);
      
      String[] thumbnailDem = getThumbnailDemensions();
      // getThumbnailDemensions returns width first, so index 1 is the height.
      height = thumbnailDem[1];
      width = thumbnailDem[0];
      pageSource = SharedObjects.getEnvironmentValue("exportstartpage");
      
      this.m_format = "image/thumbnail";
    }
    try
    {
      writeLogEntry("!csCreateThumbnailWriteResources");
      this.m_exportUtils.writeIXResourceForConversion(height, width, pageSource, this.m_extension);
    }
    catch (IOException ioExp)
    {
      this.m_stepResult.forceFailure("!csThumbnailFailCannotWriteResource", ioExp);
      return;
    }
    writeLogEntry("!csCreateThumbnailLaunchIX");
    // Exit code 0 is the only success; any other value fails the step with the engine's stderr
    // text.
    int exitValue = this.m_exportUtils.executeEngine(srcFile, this.m_convertedFile, this.m_stepData.m_report, this.m_stepData.m_timeout);
    if ((this.m_wait != null) && (this.m_wait.isAborting())) {
      return;
    }
    if (exitValue == 0) {
      this.m_stepResult.setErrorCode(1);
    } else {
      this.m_stepResult.forceFailure(this.m_exportUtils.getProcessStdErr(), new Throwable());
    }
  }
  
  /**
   * Overrides the base version: no success message is set, and rendition order is recomputed only
   * in thumbnail mode with a positive code.
   */
  public void loadResults()
  {
    if ((this.m_wait != null) && (this.m_wait.isAborting()))
    {
      this.m_stepResult.setErrorCode(-98);
      return;
    }
    if (this.m_stepResult.getResultCode() > -1)
    {
      this.m_stepResult.setErrorCode(1);
      String ext = FileUtils.getExtension(this.m_convertedFile);
      this.m_stepResult.setResults(null, ext, 
        this.m_format, this.m_convertedFile, 1, this.m_additionalData);
    }
    if ((this.m_createTRendition) && (this.m_stepResult.getResultCode() > 0)) {
      this.m_rendUtils.computeRenditionOrder();
    }
  }
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
  }
}
