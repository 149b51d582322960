/*
 * Conversion step that turns the input file into a PDF beside the web file path. It writes a px
 * resource with no graphic size limit and all pages, then runs the export engine through
 * PdfExportUtils, which owns both resource writing and process execution. The engine's exit value
 * decides the step result, and an abort during the run returns without setting any result.
 */
package pdfexport;

import cymevik.convert.ConverterLaunch;
import cymevik.convert.engines.BaseCodeStep;
import cymevik.utils.DosFileUtils;

import zendatra.common.StackTrace;
import zendatra.shared.SharedObjects;

import java.io.IOException;

public class CreateWebViewablePDFExport extends BaseCodeStep
{
  /** PdfExportUtils instance that handles ppx write and execute */
  protected PdfExportUtils m_exportUtils;
  /** output file extension */
  protected String m_extension;

  protected ConverterLaunch m_launch = null;

  public CreateWebViewablePDFExport()
  {
  }

  @Override
  public void initStep()
  {
    // Created here so it shares the step's context; convert relies on it already being set.
    m_exportUtils = new PdfExportUtils(m_cxt);
  }

  @Override
  public void convert() throws Exception
  {
    String srcFile = null;

    writeLogEntry("!csExportPdf");

    m_extension = "pdf";
    // The output path is WebFilePath with its extension changed to pdf.
    m_convertedFile = DosFileUtils.changeFileExt(m_convProps
        .getProperty("WebFilePath"), m_extension);
    srcFile = m_convProps.getProperty("InFilePath");

    // "0" means no graphic size limit and no page range
    String height = "0";
    String width = "0";
    String pageSource = "0";

    m_format = "application/pdf";

    try
    {
      writeLogEntry("!csExportPdfWriteResources");
      // The value read under this key, as spelled, is passed on as the resource's output id.
      String pdfFlavor = SharedObjects.getEnvironmentValue("px_pdffalvor");
      m_exportUtils.writePXResourceForConversion(height, width, pageSource, pdfFlavor);
    }
    catch (IOException ioExp)
    {
      m_stepResult.forceFailure("!csExportPdfFailCannotWriteResource", ioExp);
      return;
    }

    writeLogEntry("!csExportPDFLaunchPX");
    int exitValue = m_exportUtils.executeEngine(srcFile, m_convertedFile,
        m_stepData.m_report, m_stepData.m_timeout);

    // Checked before the exit value, so an aborted run is reported as neither success nor failure.
    if(m_wait != null && m_wait.isAborting())
    {
      return;
    }

    // An exit value of 0 sets error code 1 on the step result; any other value fails the step with
    // the engine's stderr as the message.
    if (exitValue == 0)
    {
      m_stepResult.setErrorCode(1);
    }
    else
    {
      m_stepResult.forceFailure(m_exportUtils.getProcessStdErr(),
          new StackTrace());
    }
  }

  public static Object idcVersionInfo(Object o)
  {
  	return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
  }
}
