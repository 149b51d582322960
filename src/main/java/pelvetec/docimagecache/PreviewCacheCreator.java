/*
 * Builds the page-image preview cache for one document and stores it as a system rendition.
 * createDocPageImages runs the whole job: it writes the page config through PagesExportDriver and
 * converts the document into pages*.<format> files in the output directory, or copies the input
 * when its format is listed as simple. It then makes a PNG thumbnail for each page and records
 * page sizes, thumbnail errors and error flags in a page-info binder saved as pageinfo.hda. Every
 * generated file is listed in a manifest and handed to BranoLioHelper in one call. The driver
 * and m_numFullPagesCreated are shared between steps, so thumbnails must be made before the
 * manifest is built.
 */
package pelvetec.docimagecache;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.filestore.JaldeTro;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import branolio.BranoLioHelper;

/**
 * This class creates a document page image cache for a locally stored document and stores it
 * as a system rendition.
 */
public class PreviewCacheCreator
{
  /** the filter for extracting cache files for the archive */
  public static final String F_FILE_NAME_FILTER_PREFIX = "pages*.";
  /**
   * Key under which page info records the cache version; writeManifestsAndStroreRendition writes
   * this same key and value as literals.
   */
  public static final String F_PREVIEW_CACHE_VERSION_KEY = "DCPreviewCacheVersion";
  public static final String F_PREVIEW_CACHE_VERSION = "2";

  /** columns that define the manifest for zipped preview output */
  protected final String[] F_MANIFEST_COLUMNS = 
  {
    "extRenditionName",
    "extRenditionDescription",
    "extRenditionPath",
    "extRenditionOriginalName",
    "extRenditionParams",
    "extRenditionType",
    
  };
  
  /** page image information in pages hdp (hda). */
  public static final String[] F_PREVIEW_INFO_COLUMNS =
  {
    // RenditionName  = the resource name
    "PageId", "RenditionName", "Width", "Height",
  }; 

  /** binder to process */
  protected DataBinder m_binder;

  /** job's main context     */
  protected ExecutionContext m_context;

  /** whether rendition existed */
  protected boolean m_wasRenditionPresent;

  /** DataBinder for results */
  protected DataBinder m_pageInfoWrapper;

  /** timeout for this document from DCTimeOut */
  protected long m_timeout;
  
  /** If true, then do not repeat steps that have succeeded. */
  protected boolean m_isRestart;

  /** thumbnail height restriction from ThumbnailHeight */
  protected String m_thumbnailHeight;

  /** thumbnail width restriction from ThumbnailWidth */
  protected String m_thumbnailWidth;

  /** the directory where generated output is located. */
  protected String m_outputDir;

  /** true if this is a cloud preview generation request. */
  protected boolean m_isCloudRequest;
  
  /** the helper storing the renditions. */
  protected BranoLioHelper m_zipHelper;
  
  /** the page export driver. */
  protected PagesExportDriver m_pageExportDrv;
  
  /** number of full size page images created */
  protected int m_numFullPagesCreated;
  
  /** the content id */
  protected String m_dDocName;
  
  /**
   * Taken from the zip helper's m_fsObj in the constructor.
   */
  protected JaldeTro m_fileStore;

  /**
   * Construct up this object. 
   * 
   * @param binder binder to process
   * @param context Job's ExecutionContext
   * @param wasRenditionPresent whether rendition existed
   * @param zipHelper helper storing the renditions
   * @param pageExportDrv the page export driver
   */
  public PreviewCacheCreator(DataBinder binder, ExecutionContext context, boolean wasRenditionPresent,
                             BranoLioHelper zipHelper, PagesExportDriver pageExportDrv)
  {
    m_binder = binder;
    m_pageInfoWrapper = new DataBinder();
    m_context = context;
    m_wasRenditionPresent = wasRenditionPresent;
    m_zipHelper = zipHelper;
    
    // Cloud requests write to the directory named in the binder; all others write into the zip
    // helper's rendition path.
    m_isCloudRequest = DataBinderUtils.getBoolean(binder, "isCloudPreview", false);
    m_isRestart = false;
    
    // get the out put directory
    if (m_isCloudRequest)
    {
      m_outputDir = binder.getLocal("convOutputDirectory");
    }
    else
    {
      m_outputDir = zipHelper.m_renPath;
    }
    // Slashes are normalized so file names can be appended directly, e.g. m_outputDir +
    // "pages.jpg".
    m_outputDir = FileUtils.directorySlashes(m_outputDir);
    m_pageExportDrv = pageExportDrv;
    m_fileStore = m_zipHelper.m_fsObj;
    
    // set time-out
    m_timeout = SharedObjects.getTypedEnvironmentInt("DCTimeOut", 3 * 60 * 1000, 18, 19);

    // set thumbnail image restrictions
    m_thumbnailWidth = SharedObjects.getEnvironmentValue("ThumbnailWidth");
    // Thumbnail limits fall back to "100" each when unset, and stay strings because they are
    // written straight into the config.
    if (m_thumbnailWidth == null)
    {
      m_thumbnailWidth = "100";
    }
    m_thumbnailHeight = SharedObjects.getEnvironmentValue("ThumbnailHeight");
    if (m_thumbnailHeight == null)
    {
      m_thumbnailHeight = "100";
    }

  }
  
  /**
   * getter for the page information.
   * 
   * @return pageInfoWrapper - the binder for page information. 
   */
  public DataBinder getPageInfoBinder()
  {
    return m_pageInfoWrapper;
  }

  /*
   * Converts the document into page images and thumbnails and stores them as rendition.
   */
  public void createDocPageImages()
      throws DataException, ServiceException
  {      
    // get input file and file id
    String inputPath = m_binder.getLocal("inputFilePath");
    String dID = m_binder.get("dID");
    m_dDocName = m_binder.get("dDocName");
    m_context.setCachedObject("jobId", dID);
    
    // set the tracing information, it is used to make easier to give what is being traces in each scenario.
    m_context.setCachedObject("ConverterLaunchTraceSection", "pelvetec");
    m_context.setCachedObject("ConvertLaunchMasterTaskId", "CreatePreview");
      
    try
    {
      // set the start page, this script is executing more than once when a time-out or a problem occurs during single process.
      String startPage = null;
      if (m_isRestart)// the CreatePreview service was run and timed out before
      {
        // On restart, zero-length leftovers are deleted and the count of non-empty page images
        // becomes the start page, e.g. 4 pages kept gives "4".
        Map<String, String> retMap = reportAndCleanupCurrentPreview();
        startPage = retMap.get("NumberOfCurrentPages");
      }
      
      // write the conversion resource
      m_pageExportDrv.writePagesResourceForConversion(startPage);
 
      // prepare exsimple running command
      String output = m_outputDir + m_pageExportDrv.m_page1FileName;
      // Cloud requests point the first-page path at manifest.xml in the output dir; others point
      // at the first image itself, e.g. <out>/pages.jpg.
      if (m_isCloudRequest)
      {
        m_pageExportDrv.m_page1Path = m_outputDir + "manifest.xml";
      }
      else
      {
        m_pageExportDrv.m_page1Path = output;
      }
      
      // determine if the copy is required or calling the process.
      boolean doSimpleCopyConversion = computeSimplePreview();
      
      // if it is not simple conversion, then invoke the conversion process

      int retCode = 0;
      // retCode stays 0 on the copy path, so a copied file goes straight on to thumbnail creation.
      if (!doSimpleCopyConversion)
      {
        retCode = m_pageExportDrv.executeEngine(inputPath, output, m_timeout);
      }
      else
      {
        // we can do a direct copy w/o even calling exsimple
        String outExt = FileUtils.getExtension(inputPath);
        // Format and first-page name switch to the input's extension, e.g. a.pdf gives pages.pdf,
        // so thumbnail matching and the manifest use that extension.
        m_pageExportDrv.m_format = outExt;
        m_pageExportDrv.m_page1FileName = "pages." + outExt;
        output = m_outputDir + m_pageExportDrv.m_page1FileName;
        FileUtils.copyFile(inputPath, output);
      }
      
      // generate the thumbnails for preview.
      if (retCode == 0)
      {
        // Success builds thumbnails, which also sets the page count that bounds the manifest loop.
        createPageThumbnails();
      }
      else
      {
        // clean up files and report the message
        reportAndCleanupCurrentPreview();
        
        String errMessage = null;
        // process is timed out
        if (retCode == PagesExportDriver.F_PREVIEW_TIMEOUT)
        {
          // On timeout the pages already written are kept and thumbnailed, so the cache holds a
          // partial preview flagged by HadTimeout.
          m_binder.putLocal("HadTimeout", "1");
          m_pageInfoWrapper.putLocal("HadTimeout", "1");
          errMessage = m_pageExportDrv.getProcessStdErr();
          
          // create thumbnails for those that are already converted.
          createPageThumbnails();
        }     
        else
        {
          // the conversion failed, flag the error
          m_binder.putLocal("HadError", "1");
          String stderr = m_pageExportDrv.getProcessStdErr();
          Report.trace("pelvetec", "image cache was not created for Content ID: " + m_dDocName + ". Process reported: " + stderr, null);
          
          // The message prefers stderr, then stdout, then "<no report>"; on this path no
          // thumbnails are made, so m_numFullPagesCreated keeps its earlier value (0 for a new
          // creator) and the manifest may list only pageinfo.hda.
          if (stderr != null && stderr.length() > 0)
          {
            errMessage = stderr;
          }
          if (errMessage == null)
          {
            String stdout = m_pageExportDrv.getProcessStdOut();
            if (stdout != null && stdout.length() > 0)
            {
              errMessage = stdout;
            }
          }
        }
        
        if (errMessage == null)
        {
          errMessage = "<no report>";
        }
        
        // set the generic cache errors
        m_binder.putLocal("CacheError", "1");
        // The error is logged with content id, dID and message, and its encoded form is also put
        // in page info so it is stored with the cache.
        IdcMessage msg = IdcMessageFactory.lc("csGeneratePreviewErr", new Object[] { m_dDocName, dID, errMessage });
        String encErrStr = LocaleUtils.encodeMessage(msg);
        Log.errorEx2(encErrStr, null, new StackTrace());

        m_pageInfoWrapper.putLocal("PreviewHasError", "1");
        m_pageInfoWrapper.putLocal("ExportError", errMessage);
        m_pageInfoWrapper.putLocal("ErrorMsg", encErrStr);        
      }// end-else
      
      // create manifest and update rendition/zip, if there is anything to update.
      writeManifestsAndStroreRendition();
    }
    catch (Exception err)
    {
      // Any failure, IO errors included, is traced and rethrown as ServiceException; the finally
      // block still runs.
      Report.trace(null, null, err);
      throw new ServiceException(err);
    }
    finally
    {
      // clean up other files except picture and manifest files
      String cfgDir = m_pageExportDrv.getWorkingDir();
      // Deleting the driver's working directory removes the config files written there, while
      // images and pageinfo.hda in m_outputDir stay.
      if (cfgDir != null)
      {
        FileUtils.deleteDirectory(new File(cfgDir), true);
      }
    }    
  }

  /**
   * determines if a direct copy is required or process. Here we check the table called
   * {@code SimplePreviewFormats}. 
   * 
   * @return {@code true}, if it is found in the above mentioned table.
   */
  protected boolean computeSimplePreview()
      throws DataException
  {
    // dFormat is matched against column 0 of SimplePreviewFormats; no row, or an empty one, means
    // a real conversion.
    String dFormat = m_binder.get("dFormat");
    
    DataResultSet simplePreviewTableList = SharedObjects.getTable("SimplePreviewFormats");
    List found = simplePreviewTableList.findRow(0, dFormat, 0, 0);
    return found == null ? false : !found.isEmpty();
  }

  /* Report current status and delete empty page images
   */
  protected Map reportAndCleanupCurrentPreview()
  {
    String filter = "pages*.*";
    // Files matching pages*.* are counted; e.g. a 10 KB pages.jpg, an empty pages0001.jpg and a
    // pages.jpg.thumbnail.png give image 3, pages 1, thumbnails 1, and pages0001.jpg is deleted.
    String []files = FileUtils.getMatchingFileNames(m_outputDir, "pages*.*");
    
    int numImages = 0;
    int numPages = 0;
    int numThumbnails = 0;
    if (files != null)
    {
      numImages = files.length;
      for (int i = 0; i < numImages; i++)
      {
        String name = files[i];
        // here we check if the file is at least exist and if it is greater than 0. There might be 0 KB files if the conversion was not
        // successful, we need to delete them.
        File verify = new File(m_outputDir + name);
        // Only non-empty files are counted, and thumbnails are told apart by the .thumbnail. part
        // of their name.
        if (verify.exists() && verify.length() > 0)
        {
          if (name.contains(".thumbnail."))
          {
            numThumbnails++;
          }
          else
          {
            numPages++;
          }
        }
        else if (verify.length() == 0)
        {
          verify.delete();
        }
      }
    }
    
    // Counts are returned as strings so NumberOfCurrentPages can be passed on directly as a start
    // page.
    Map<String, String> retMap = new HashMap<String, String>();
    retMap.put("NumberOfCurrentImage", numImages + "");
    retMap.put("NumberOfCurrentPages", numPages + "");
    retMap.put("NumberOfCurrentThumbnails", numThumbnails + "");
    
    return retMap;
  }
  
  /**
   * generate page thumbnails
   */
  protected void createPageThumbnails()
      throws IOException, ServiceException
  {
    // the error result set
    String[] thumbnailErrCol = 
    {
      "PageId", "RenditionName", "ExportError"
    };
    DataResultSet thumbnailErrs = new DataResultSet(thumbnailErrCol);
    
    // Every file with the page extension counts as a created page; names containing .thumbnail.
    // are skipped below because they also match when the format is png.
    String filter = "*." + m_pageExportDrv.m_format;
    String []pages = FileUtils.getMatchingFileNames(m_outputDir, filter);
    
    m_numFullPagesCreated = pages.length;
    m_pageExportDrv.m_numPages = m_numFullPagesCreated + "";
    // One thumbnail config is written for all pages; "0" leaves out the page range.
    m_pageExportDrv.writeThumbnailResourceForConversion(m_thumbnailHeight, m_thumbnailWidth, "0");
    
    for (int i = 0; i < pages.length; i++)
    {
      String file = pages[i];
      if (file.contains(".thumbnail."))
      {
        continue;
      }
      
      // run through the process
      String input = m_outputDir + file;
      String thumbnailPath = input + ".thumbnail.png";
      // Pages that already have a thumbnail are skipped, so a rerun doesn't convert them again.
      if (FileUtils.checkPathExists(thumbnailPath))
      {
        continue;
      }
      int retCode = m_pageExportDrv.executeEngine(input, thumbnailPath, m_timeout);
      // A failed thumbnail deletes its page image, so that page later gets neither a PAGE_INFO nor
      // a THUMB_INFO row; an error row is added using the page number taken from the file name.
      if (retCode != 0)
      {
        // delete page
        FileUtils.deleteFile(input);
        
        int errPageNum = computePageNumber(file, i + 1);
        String stderr = m_pageExportDrv.getProcessStdErr();
        Report.trace("pelvetec", "image cache thumbnail was not created Page: " + errPageNum +
        		"; deleted source file; Process reported: " + stderr, null);
        
        Vector thumbErrRow = new IdcVector();
        String extRenditionName = ExportDocumentPageThread.computeRenditionName(errPageNum, false);
        thumbErrRow.add(errPageNum + "");//"PageId"   
        thumbErrRow.add(extRenditionName);//"RenditionName" 
        thumbErrRow.add(stderr);//"ExportError" 
        thumbnailErrs.addRow(thumbErrRow);       
      }
    }
    // The error count is always set, while THUMB_ERRORS is added only when it has at least one
    // row.
    m_pageInfoWrapper.putLocal("NumberOfThumbnailErrors", "" + thumbnailErrs.getNumRows());
    if (!thumbnailErrs.isEmpty())
    {
      m_pageInfoWrapper.addResultSet("THUMB_ERRORS", thumbnailErrs);
    }
  }

  /**
   * Page number from a page file name: pages.<ext> is 1, pagesXXXX.<ext> is hex XXXX plus one.
   */
  private int computePageNumber(String file, int fallback)
  {
    String ext = "." + m_pageExportDrv.m_format;
    if (file.startsWith("pages") && file.endsWith(ext))
    {
      String hex = file.substring(5, file.length() - ext.length());
      if (hex.length() == 0)
      {
        return 1;
      }
      try
      {
        return Integer.parseInt(hex, 16) + 1;
      }
      catch (NumberFormatException e)
      {
        // not a numbered page file name
      }
    }
    return fallback;
  }
  

  /**
   * creating the system rendition that will get appended to the current document.
   */
  protected void writeManifestsAndStroreRendition()
      throws DataException, ServiceException, IOException
  {
    DataResultSet systemRends = new DataResultSet(F_MANIFEST_COLUMNS);
    DataResultSet fullInfo = new DataResultSet(F_PREVIEW_INFO_COLUMNS);
    DataResultSet thumbnailInfo = new DataResultSet(F_PREVIEW_INFO_COLUMNS);

    String baseName = "pages";
    String ext = m_pageExportDrv.m_format;
    String dir = m_outputDir;
    
    // write and store resources
    for (int pageNum = 1; pageNum <= m_numFullPagesCreated; ++pageNum)
    {
      Vector fullRow = new IdcVector();
      Vector thumbRow = new IdcVector();
      fullRow.add("" + pageNum);
      thumbRow.add("" + pageNum);

      // check and build for full page size
      String fullSizeFileName = null;
      // Page 1 is pages.<ext>; later pages use the page number minus one as four hex digits, e.g.
      // page 2 is pages0001.jpg and page 17 is pages0010.jpg.
      if (pageNum == 1)
      {
        fullSizeFileName = "pages." + ext;
      }
      else
      {
        fullSizeFileName = "pages" + String.format("%04x", (pageNum - 1)) + "." + ext;
      }
      String fullSizePath = dir + fullSizeFileName;
      // Only files that pass checkFile get a rendition name, sizes and a manifest entry, so
      // missing pages leave gaps in PAGE_INFO.
      if (FileUtils.checkFile(fullSizePath, 1) == 0)
      {
        String extRenditionName = ExportDocumentPageThread.computeRenditionName(pageNum, true);
        fullRow.add(extRenditionName);

        ImageDataLoader fullSideData = new ImageDataLoader(fullSizePath);
        boolean loadImageData = fullSideData.readImageData();
        // Width and height become "-1" when the image can't be read, keeping all four columns
        // filled.
        if (loadImageData)
        {
          fullRow.add(fullSideData.getWidth());
          fullRow.add(fullSideData.getHeight());
        }
        else 
        {
          fullRow.add("-1");
          fullRow.add("-1");
        }

        // add manifest entries
        buildZipManifest(systemRends, fullSizeFileName, extRenditionName);
        fullInfo.addRow(fullRow);
      }
      
      
      // check and build for thumanil
      String thumbnailName = fullSizeFileName + ".thumbnail.png";
      String thumbnailPath = dir + thumbnailName;
      // Thumbnail names add .thumbnail.png to the page file name, e.g.
      // pages0001.jpg.thumbnail.png, matching what createPageThumbnails writes.
      if (FileUtils.checkFile(thumbnailPath, 1) == 0)
      {
        String extRenditionName = ExportDocumentPageThread.computeRenditionName(pageNum, false);
        thumbRow.add(extRenditionName);
        
        ImageDataLoader thumbnailSideData = new ImageDataLoader(thumbnailPath);
        boolean loadImageData = thumbnailSideData.readImageData();
        if (loadImageData)
        {
          thumbRow.add(thumbnailSideData.getWidth());
          thumbRow.add(thumbnailSideData.getHeight());
        }
        else 
        {
          thumbRow.add("-1");
          thumbRow.add("-1");
        }

        // add manifest entries
        buildZipManifest(systemRends, thumbnailName, extRenditionName);
        thumbnailInfo.addRow(thumbRow);
      }
    }


    // write pages hdp   
    String extRenditionPath =  "pageinfo.hda";
    String extRenditionName = "PageInfo";

    // Page info is serialized to pageinfo.hda in the output dir before its manifest entry is
    // added, so the stored rendition includes the file.
    m_pageInfoWrapper.addResultSet("PAGE_INFO", fullInfo);
    m_pageInfoWrapper.addResultSet("THUMB_INFO", thumbnailInfo);
    m_pageInfoWrapper.putLocal("DCPreviewCacheVersion", "2");
    ResourceUtils.serializeDataBinder(dir, extRenditionPath, m_pageInfoWrapper, true, false);

    // add hda entry to manifest
    buildZipManifest(systemRends, extRenditionPath, extRenditionName);
    
    // store
    Map args = new HashMap();
    // All manifest rows are stored under SystemRenditions in a single call, with localInPlace set
    // to 1 and dir as the source directory.
    args.put("localInPlace", "1");
    m_zipHelper.storeFilesInDirRendition("SystemRenditions", systemRends, dir, args);
  }
  
  protected void buildZipManifest(DataResultSet rs, String phyFileName, String extRenditionName)
  {
    // Row order must match F_MANIFEST_COLUMNS: name, description, path, original name, empty
    // params and type cacheData.
    Vector manifestRow = new IdcVector();
    manifestRow.addElement(extRenditionName);// id 
    manifestRow.addElement("image for " + extRenditionName); // description
    manifestRow.addElement(phyFileName);// path
    // The original name joins content id, rendition name and the stored file's extension, e.g.
    // DOC1, R and jpg give DOC1-R.jpg.
    String extRenditionOriginalName = m_dDocName + "-" + extRenditionName + '.' + FileUtils.getExtension(phyFileName);
    manifestRow.addElement(extRenditionOriginalName);// original file name
    manifestRow.addElement("");// params
    manifestRow.addElement("cacheData");// type
    
    rs.addRow(manifestRow);
  }
  
  /**
   * @param obj void
   * @return "releaseInfo=dev,releaseRevision=$Rev: 175540 $"
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175540 $";
  }
}
