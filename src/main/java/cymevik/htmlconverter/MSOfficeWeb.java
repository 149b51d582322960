/*
 * Turns an Office document into a web-viewable rendition. It first runs a native sub-step chosen
 * by file extension. When that step leaves a support-file directory beside the HTML, the HTML and
 * its support files are packaged into a ZIP rendition with a manifest, and an hcsp page becomes
 * the converted file. convert drives the flow: it stores the support directory in m_supportDir,
 * then packageHtmParts fills m_zipManifest with one row per file and calls createZip, which
 * streams each row's file into the archive and appends manifest.hda. Without support files the
 * native HTML itself is the result.
 */
package cymevik.htmlconverter;

import cymevik.convert.engines.BaseCodeStep;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.Report;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.util.IdcVector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class MSOfficeWeb extends BaseCodeStep
{
  /**
   * Column order of every manifest row; packageHtmParts adds values by position in exactly this
   * order, and physicalPath, the last column, is only used to read files and is stripped before
   * the manifest is written.
   */
  protected final String [] MANIFEST_COLUMNS = new String [] { "extRenditionName", 
      "extRenditionDescription", 
      "extRenditionPath", 
      "extRenditionOriginalName", 
      "extRenditionParams",
      "extRenditionType",
      "physicalPath" };

  /**
   * Collects rows in packageHtmParts for createZip to read; it is built once per instance in the
   * constructor and never cleared here.
   */
  DataResultSet m_zipManifest;
  
  /**
   * Set by convert to the first matching working-directory entry, with a trailing slash from
   * directorySlashes, so file names can be appended directly.
   */
  String m_supportDir = null;

  /**
   * Set by packageHtmParts to the result of createZip.
   */
  private boolean m_zipCreated = false;

  public MSOfficeWeb()
  {
    m_zipManifest = new DataResultSet(MANIFEST_COLUMNS);
  }
  
  @Override
  public void convert() throws Exception
  {
    String dID = m_convProps.getProperty("dID");
    String inPath = m_convProps.getProperty("InFilePath");
    String ext  = FileUtils.getExtension(inPath);
    
    //Let the native conversion step do most of the hard work.
    if (StringUtils.match(ext, "ppt*", true))
    {
      executeSubStep("MSOfficeNativePowerPointToWeb");
    }
    else if(StringUtils.match(ext, "vsd*", true))
    {
      executeSubStep("MSOfficeNativeVisioToWeb");
    }
    else if(StringUtils.match(ext, "xls*", true))
    {
      executeSubStep("MSOfficeNativeExcelToWeb");
    }
    else
    {
      executeSubStep("MSOfficeNativeToWeb");
    }
    
    boolean hasSupportFiles = false;
    // A result code of 1 from the sub-step is taken as success; any other code goes to the failure
    // branch below.
    if (m_prevResult.getResultCode() == 1)
    {
      String htmlPath = m_prevResult.getResultPath();
      //If there are support files, then we need to ZIP up the HTML and the support files
      String [] subDirs = FileUtils.getMatchingFileNames(m_workingDir, "*");
      String subDir = null;
      // Only the first entry whose checkFile result is 0 is used; after the break, subDir still
      // holds that entry's name, which becomes the folder prefix of support files inside the ZIP.
      for (int i = 0; i < subDirs.length; ++i)
      {
        subDir = subDirs[i];
        String dir = FileUtils.directorySlashes(m_workingDir + subDir);
        if (FileUtils.checkFile(dir, 0) == 0)
        {
          m_supportDir = dir;
          break;
        }
      }
      
      if (m_supportDir != null)
      {
        String [] filesToPackage = FileUtils.getMatchingFileNames(m_supportDir, "*.*");
        // A non-null but empty list still counts as having support files, so the hcsp path is
        // taken and the ZIP holds only the primary HTML.
        if (filesToPackage != null)
        {
          hasSupportFiles = true;
          packageHtmParts(htmlPath, subDir, filesToPackage);
          if (!m_zipCreated)
          {
            m_stepResult.forceFailure("!csFatalErrorCreatingWebviewable", new StackTrace());
            return;
          }
          String outPath = m_convProps.getProperty("WebFilePath");
          // m_convertedFile must be set before writePrimaryHcspPage, which writes to that path;
          // for example, a WebFilePath ending in doc.htm would give doc.hcsp.
          m_convertedFile = DosFileUtils.changeFileExt(outPath, "hcsp");
          //Write context file
          writePrimaryHcspPage(dID);
        }
      }
      
      if (!hasSupportFiles)
      {
        m_convertedFile =htmlPath;
      }
      m_format = "text/html";
      // The step reports code 1 whether the result is the hcsp page or the bare HTML.
      m_stepResult.setErrorCode(1);
      return;
    }
    else
    {
      // On sub-step failure the step logs an error and hands on the previous result through
      // copyResults, producing no output of its own.
      m_stepResult.appendLog(IdcMessageFactory.lc("csHtmlConversionNativeStepFailedError"));
      m_prevResult.copyResults(m_stepResult);
    }
  }

  /**
   * Write the hcsp page for this document
   */
  protected void writePrimaryHcspPage(String dID)
  {
    try
    {
      // The page body comes from the html_viewer_webviewable_page include run through the script
      // evaluator, not from the converted HTML.
      String html = m_scriptEvaluator.evaluateScript("<$include html_viewer_webviewable_page$>");
      FileWriter writer = new FileWriter(m_convertedFile);
      writer.write(html,0, html.length());
      writer.close();
    }
    catch (IOException ioerr)
    {
      // A write failure forces step failure and dumps the exception; nothing is rethrown to
      // convert.
      m_stepResult.forceFailure("!csFatalErrorCreatingWebviewable", new StackTrace());
      SystemUtils.dumpException("refinery", ioerr);
    }

  }
  
  /**
   * Prepare to ZIP up HTML parsed parts. The primary HTML file gets the
   * rendition type "TargetWebPage".
   * @param htmlPath
   *        Full path to primary HTML file.
   * @param subDir
   *        Name of the support file directory.
   * @param filesToPackage
   *        Names of the HTML support files.
   */
  protected void packageHtmParts(String htmlPath, String subDir, String [] filesToPackage)
  {
    IdcVector htmlRow = new IdcVector();
    String htmlName = FileUtils.getName(htmlPath);
    // The primary HTML's manifest path is its bare name, so it sits at the ZIP root, while support
    // files get subDir/name paths.
    htmlRow.addElement(htmlName);
    htmlRow.addElement("idcMSOfficeHtmlRoot");
    htmlRow.addElement(htmlName);
    htmlRow.addElement("");
    htmlRow.addElement("");
    htmlRow.addElement("TargetWebPage");
    htmlRow.addElement(htmlPath);
    m_zipManifest.addRow(htmlRow);
    
    for (int i = 0; i < filesToPackage.length; ++i)
    {
      IdcVector manifestRow = new IdcVector();
      String fname = filesToPackage[i];
      manifestRow.addElement(fname);
      manifestRow.addElement("idcMSOfficeHtmlSupport");
      // Example: subDir doc_files and fname image001.gif give the entry path
      // doc_files/image001.gif, with the bytes read from m_supportDir followed by image001.gif.
      manifestRow.addElement(subDir + "/" + fname);
      manifestRow.addElement(""); //Original doc name
      manifestRow.addElement(""); //Parameters
      manifestRow.addElement("html support file");
      manifestRow.addElement(m_supportDir + fname);
      m_zipManifest.addRow(manifestRow);
    }

    // Failures inside createZip are logged there; its result is kept in m_zipCreated for convert.
    m_zipCreated = createZip();
  }

  /**
   * Create the ZIP file based on the MANIFEST rows. A file named
   * manifest.hda is added to the ZIP file with the processing option
   * LockedAsZipRendition=1.
   */
  protected boolean createZip()
  {
    boolean success = true;
    ZipOutputStream zos = null;
    InputStream is = null;
    ZipFile zipFile = null;
    try 
    {
      AdditionalRenditionUtils zipRendUtils = new AdditionalRenditionUtils(m_cxt);
      // Without a BRANOLIO rendition definition no archive is written, and false is returned
      // before any stream is opened.
      if (!zipRendUtils.setAdditionRenditionByProdStep("BRANOLIO"))
      {
        writeLogEntry("!csRenditionUndefined, " + "BRANOLIO");
        return false;
      }
      String rendPath = zipRendUtils.getRenditionFilePath();
      zipRendUtils.computeRenditionOrder();
      zos = new ZipOutputStream(new FileOutputStream(rendPath));

      //Write arbitrary files followed by manifest file
      m_zipManifest.first();
      while (m_zipManifest.isRowPresent())
      {
        Map row = m_zipManifest.getCurrentRowMap();
        String extRenditionPath = (String)row.get("extRenditionPath");
        String physicalPath = (String)row.get("physicalPath");
        //Ensure that the renditions in the zip file are HTTP URL encoded
        String zipEncodedPath = StringUtils.encodeHttpHeaderStyle(extRenditionPath, false);
        is = new FileInputStream(physicalPath);
        byte[] buf = new byte[10000];
        int nread = -1;

        //Extract the stream and put it into the ZIP
        ZipEntry newEntry = new ZipEntry(zipEncodedPath);
        zos.putNextEntry(newEntry);
        // Copies in 10000-byte chunks until read returns no more bytes; each stream is closed
        // before the next row, and the finally block closes the last one if an exception breaks
        // the loop.
        while ((nread = is.read(buf)) > 0)
        {
          zos.write(buf, 0, nread);
        }
        FileUtils.closeObject(is);
        m_zipManifest.next();
      }

      //Remove the physical path field from the manifest
      m_zipManifest.removeFields(new String []{"physicalPath"});
      ZipEntry entry = new ZipEntry("manifest.hda");
      zos.putNextEntry(entry);
      DataBinder tempBinder = new DataBinder();
      // The manifest is written last, together with the LockedAsZipRendition flag, serialized in
      // the Java system encoding.
      tempBinder.putLocal("LockedAsZipRendition", "1");
      tempBinder.addResultSet("manifest", m_zipManifest);
      byte[] manifestBuf = tempBinder.sendBytes(FileUtils.m_javaSystemEncoding, null);
      zos.write(manifestBuf);

      FileUtils.closeObjects(zos, zipFile);
    } catch (Exception exp) 
    {
      Report.trace("refinery", null, exp);
      writeLogEntry("!csInternalZipError," + exp.getMessage());
      success = false;
    }finally
    {
      FileUtils.closeObjects(zos, is, zipFile);
    }
    return success;
  }


  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 123922 $";
  }
}
