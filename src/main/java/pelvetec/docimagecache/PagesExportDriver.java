/*
 * Drives the exsimple converter for page-image previews. It picks an image rule, loads that rule's
 * parameter table into the driver properties with the rule's overrides on top, and derives the
 * output image format. It then writes a config resource for either full pages or thumbnails and
 * launches the engine as a separate process. Calls must run in order: setPageRule sets the working
 * directory and properties, the write methods produce the config that executeEngine names through
 * m_exportResourcePath, and executeEngine folds the exit code, the stderr text and the output file
 * into one return code.
 */
package pelvetec.docimagecache;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.refinery.convert.ConverterLaunch;
import zendatra.refinery.convert.ExsimpleDriver;
import zendatra.refinery.convert.ExsimpleHelper;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Extends the base exsimple driver and reuses its props maps, helper, working directory and trace
 * section; the format fields below are public so the preview creator can read and overwrite them,
 * for example when a file is copied rather than converted.
 */
public class PagesExportDriver extends ExsimpleDriver
{
  /** file name that when present indicates that process timed out */
  public static final String F_PAGE_IMAGES_TIMOUT_MARKER = "timeoutprocess.dat";
  /** return value used to indicate timeout scenario in {@link #executeEngine(String, String, String, long, long, long)} */
  public static final int F_PREVIEW_TIMEOUT = -3;

  /** name of IxParametets IDOC data table */
  protected String m_ixParameterTableName;
  /** parameters to overide on base IXPameters table data */
  protected Properties m_ixParameterOverrides;

  /** export format */
  public String m_format = null;
  /** first page file name */
  public String m_page1FileName = null;
  /** the pages.[ext] path to first page */
  public String m_page1Path = null;
  /** number as string of pages generated from document */
  public String m_numPages = null;

  /**
   * creates an instance
   *
   * @param cxt
   */
  public PagesExportDriver(ExecutionContext cxt)
  {
    super(cxt);
  }

  /**
   * getter for the working directory for the conversion process, used for memory operation cleanup.
   *
   * @return - m_workingDir (the current tmp directory with the config and head pages)
   */
  public String getWorkingDir()
  {
    return m_workingDir;
  }

  /**
   * sets the {@code ExportId} to the parameter passed in and load the configuration for that parameter
   *
   * @param itrImageRule from the value on the BaseImageRules table
   */
  public void setPageRule(String itrImageRule)
  {
    DataResultSet baseImageRules = SharedObjects.getTable("BaseImageRules");
    // The rule is looked up by column 0; column 1 names the IX parameter table and column 2 holds
    // the override list.
    List<String> imageRule = baseImageRules.findRow(0, itrImageRule, 0, 0);
    m_ixParameterTableName = imageRule.get(1);

    String overrides = imageRule.get(2);// set overrides property

    m_ixParameterOverrides = new Properties();
    // Overrides are comma-separated key=value pairs with backslash as the escape, so "a=1,b=2"
    // yields two properties.
    StringUtils.parsePropertiesEx(m_ixParameterOverrides, overrides, ',', '\\', '=');

    // Each job gets its own directory under the temp dir, e.g. job 42 uses <temp>imagecache/42/;
    // the preview creator deletes it when done.
    m_workingDir = DataBinder.getTemporaryDirectory() + "imagecache/" + m_jobId + '/';

    // needed to load from correct table
    setExportId(m_ixParameterTableName);

    // A load failure is ignored, leaving m_props with whatever it held, and the overrides are
    // still applied.
    try
    {
      loadResource();// load from table
    }
    catch (IOException ignore)
    {
      //ignore
    }

    // Applied after loadResource so override values replace those read from the table.
    m_props.putAll(m_ixParameterOverrides);
  }

  /**
   * figure out the format based on the export driver resource
   *
   */
  public void computeFormat()
  {
    // Errors while building the props are ignored, and the format then comes from whatever m_props
    // holds.
    try
    {
      buildPropsResource();
    }
    catch (IOException ignore)
    {
      //ignore
    }

    String format = m_props.getProperty("outputid");

    // A value starting with FI drops its first three characters, e.g. FI_PNG becomes png; other
    // values are only lower-cased.
    if (format.startsWith("FI"))
    {
      m_format = format.substring(3).toLowerCase();
    }
    else
    {
      m_format = format.toLowerCase();
    }

    // jpeg is shortened so the first page becomes pages.jpg, the name the creator later matches
    // on.
    if (m_format.equals("jpeg"))
    {
      m_format = "jpg";
    }

    m_page1FileName = "pages." + m_format;
  }

  /**
   * configures and write the resource to the temporary location
   *
   * @param startPage - the starting page parameter to put in resource.
   * @throws ServiceException when resource can not be written to file
   */
  public void writePagesResourceForConversion(String startPage)
      throws ServiceException, IOException
  {
    // The format is computed lazily so the first-page name is known before the config is written.
    if (m_format == null)
    {
      computeFormat();
    }

    FileUtils.checkOrCreateDirectory(m_workingDir, 0x3);
    // A non-null start page restricts the export to a range beginning there, with end page "0"
    // written as given; on a restart this continues from the page count found earlier, e.g. "5".
    if (startPage != null)
    {
      m_cleanResourceProps.put("exportstartpage", startPage);
      m_cleanResourceProps.put("exportendpage", "0");
      m_cleanResourceProps.put("whattoexport", "range");
    }
    // A fresh buffer is given so the config text is built anew rather than appended to an earlier
    // one.
    m_cfgBuf = new IdcStringBuilder();
    writeResource();
  }

  /**
   * configures and write the resource to the temporary location
   *
   * @throws ServiceException when resource can not be written to file
   */
  public void writeThumbnailResourceForConversion(String height, String width, String pageSource)
      throws ServiceException, IOException
  {
    // overriding writeResource() setting this to null
    m_exportResourcePath = m_workingDir + "thumbnail.cfg";
    m_cfgBuf = null;
    // "0" or null keeps the export whole; any other page, e.g. "3", limits it to that single page
    // by using it as both start and end.
    if (pageSource != null && !pageSource.equals("0"))
    {
      m_props.put("exportstartpage", pageSource);
      m_props.put("exportendpage", pageSource);
      m_props.put("whattoexport", "range");

    }
    // Height and width go into the config unchanged, as the strings the caller passed.
    m_props.put("graphicheightlimit", height);
    m_props.put("graphicwidthlimit", width);
    writeResource();
  }

  /**
   * when m_timed out the process will be stopped
   *
   * @return {@link #F_PREVIEW_TIMEOUT}
   */
  public int executeEngine(String srcFile, String convertFile, String msg,
                           final long min, final long max, final long factor)
      throws ServiceException
  {
    //using the helper in the ExportDriver to execute with ConvertLaunch and then inspecting the file for failure
    ExsimpleHelper helper = getHelper();
    // Without a helper the process can't be launched, so -1 is returned as a failure.
    if (helper != null)
    {
      // Arguments are the quoted source, target and config paths, e.g. "in.doc" "pages.jpg"
      // "x.cfg", plus a quoted -p when the helper asks for a config dump.
      String engineParams = "\"" + srcFile + "\" \"" + convertFile + "\" \"" + m_exportResourcePath + "\"";
      if (helper.m_doDumpCfg)
      {
        engineParams += " \"-p\"";
      }

      Report.trace(m_traceSection, "Launching exsimple with: " + engineParams, null);

      ConverterLaunch launch = new ConverterLaunch(m_cxt, helper);
      launch.setParameterInfo(engineParams);
      launch.setTimeOuts(min, max, factor, srcFile);
      launch.execute();

      // set stderr and stdout
      m_exportStdErr = launch.getStdErrText();
      // Null output texts become empty strings so the indexOf below and later readers never see
      // null.
      if (m_exportStdErr == null)
      {
        m_exportStdErr = "";
      }

      m_exportStdOut = launch.getStdInText();
      if (m_exportStdOut == null)
      {
        m_exportStdOut = "";
      }

      // A timeout returns before the exit value and output file are looked at, so partial output
      // stays for the caller to keep.
      if (launch.didProcessTimeOut())
      {
        return F_PREVIEW_TIMEOUT;
      }

      int procRetVal = launch.getExitValue();

      // On a nonzero exit, stderr is cut to the trimmed text after the token, so "... failed: bad
      // file" keeps only "bad file".
      String F_ERR_TOKEN = "failed: ";
      int failedIndx = m_exportStdErr.indexOf("failed: ");
      if (procRetVal != 0 && failedIndx >= 0)
      {
        String errMsg = m_exportStdErr.substring(failedIndx + F_ERR_TOKEN.length());
        m_exportStdErr = errMsg.trim();
      }

      File output = new File(convertFile);
      boolean validOutput = (output.exists() && output.length() > 0);

      Report.trace(m_traceSection, "exsimple return value: " + procRetVal + "; out file: " + convertFile +
                                   "; isValid: " + validOutput, null);
      // The output file outweighs the exit code: exit 0 with a missing or empty file becomes -1,
      // and a negative exit with a non-empty file becomes 0; a positive nonzero exit is returned
      // as is.
      if (procRetVal == 0 && !validOutput)
      {
        procRetVal = -1;
      }
      else if (procRetVal < 0 && validOutput)
      {
        procRetVal = 0;
      }

      return procRetVal;
    }
    return -1;
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 101737 $";
  }
}
