/*
 * Locates conversion input and output files through the service's file store provider rather than
 * through fixed vault and web-layout directories. Descriptors are built from binder metadata for a
 * named rendition ("primaryFile", "alternateFile" or "webViewableFile"), and the provider turns
 * them into filesystem paths or client URLs. Everything else is inherited from the legacy locator,
 * so its computeInputPath and computeOutputPaths call the getInputPath and computeWebPaths defined
 * here. computeWebPaths leaves RenditionId and the relative output values in the binder for later
 * steps. computeExportProgramDirectories stores the export program's directory in the static
 * DynTemplateConversions.m_filterDir.
 */
package pelvetec;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroHelper;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;

/**
 * DCFileLocator provides a file locator based on the file store provider.
 * The file locator defines the physical location of controlled files.
 */
public class DCFileLocator extends DCLegacyFileLocator
{
  /**
   * {@inheritDoc}
   */
  @Override
  public String computeNative(DataBinder params, Service service)
      throws DataException, ServiceException
  {
    JaldeTro fs = service.m_fileStore;
    JaldeTroHelper utils = service.m_fileUtils;
    // The provider resolves the primary rendition descriptor to a local filesystem path.
    IdcFileDescriptor d = utils.createDescriptorForRendition(
        params, "primaryFile");
    return fs.getFilesystemPath(d, service);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getInputPath(DataBinder params, Service service,
      String docID, String extension, boolean useAlternate)
      throws DataException, ServiceException
  {
    JaldeTro fs = service.m_fileStore;
    JaldeTroHelper utils = service.m_fileUtils;
    // docID and extension are not used here; the provider works from params, where the inherited
    // computeInputPath has already placed dExtension.
    String rendition = useAlternate? "alternateFile" : "primaryFile";
    IdcFileDescriptor d = utils.createDescriptorForRendition(
        params, rendition);
    return fs.getFilesystemPath(d, service);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String computeCurrentReleaseWebPath(DataBinder params, Service service)
      throws ServiceException, DataException
  {
    JaldeTroHelper utils = service.m_fileUtils;
    return utils.computeRenditionPath(
        params, "webViewableFile", service);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map computeWebPaths(DataBinder binder, Service service,
      String exportPath, String fileName)
      throws DataException, ServiceException
  {
    HashMap map      = new HashMap();
    JaldeTro fs = service.m_fileStore;
    Map args         = new HashMap();
    // The same args map is passed again to getClientURL below, so forceNoLink is still present for
    // the relative URL request.
    args.put("forceNoLink", "1");
    // RenditionId is written into the caller's binder and stays there after this method returns.
    binder.putLocal("RenditionId", "webViewableFile");
    IdcFileDescriptor d = fs.createDescriptor(binder, args, service);

    String outputDirectoryRoot = fs.getContainerPath(d, null, service);
    // For example, root "R/" with exportPath "~export/Doc1~1/" and fileName "101.hcst" gives
    // "R/~export/Doc1~1/101.hcst".
    String path = outputDirectoryRoot + exportPath + fileName;

    String webDir   = SharedObjects.getEnvironmentValue("WeblayoutDir");
    String relPath = path;
    // Remove WeblayoutDir from path
    // we can't use getRelativePath() since it removes base directory,
    // we only want to remove web layout if at the beginning of the file path.
    int index = relPath.indexOf(webDir);
    // WeblayoutDir is stripped only when it is a prefix, so a path that merely contains it
    // elsewhere is kept whole.
    if (index == 0)
    {
      relPath = relPath.substring(webDir.length());
    }
    args.put("useAbsolute","0");
    String url = fs.getClientURL(d, null, args, service);
    //Note the href of the file is the parent of the full path
    String webPath = FileUtils.getParent(url);
    // Unlike relPath, the relative web directory ends at exportPath and does not include the file
    // name.
    String relWebPath = webPath + '/' + exportPath;

    boolean isAbsPath = StringUtils.convertToBool(
        binder.getLocal("computeAbsoluteUrl"), false);
    // The "webPath" entry exists only when computeAbsoluteUrl is set, whereas the legacy locator
    // always sets it.
    if (isAbsPath)
    {
      // Clearing drops forceNoLink, so the absolute URL request carries only useAbsolute.
      args.clear();
      args.put("useAbsolute", "1");
      url = fs.getClientURL(d, null, args, service);
      // The URL's parent directory is joined with exportPath and fileName to give the full URL of
      // the output file.
      url = FileUtils.getParent(url) + '/' + exportPath + fileName;
      map.put("webPath", url);
    }

    binder.putLocal("outputRelativeWebDir", relWebPath);
    binder.putLocal("outputRelativePath", relPath);

    map.put("outputDirectory", outputDirectoryRoot + exportPath);
    map.put("outputDirectoryRoot", outputDirectoryRoot);

    return map;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void computeExportProgramDirectories()
      throws DataException, ServiceException
  {
    String libPath =
        SharedObjects.getEnvironmentValue("ExportLibraryBaseDirectory");
    String exeName = "htmlexport";
    if (libPath == null)
    {
      libPath = "lib/contentaccess/";
    }
    else
    {
      libPath = FileUtils.directorySlashes(libPath);
    }

    // The lookup map reports "isSuccess" and, on success, "path" to the htmlexport executable.
    Map<String, String> map = LegacyDirectoryLocator.getOitMap(
        new HashMap<>(), libPath + exeName, "type_executable");
    boolean isSuccess = StringUtils.convertToBool(map.get("isSuccess"), false);
    if (isSuccess)
    {
      String exePath = map.get("path");
      DynTemplateConversions.m_filterDir = FileUtils.getDirectory(exePath);
    }

    // If the lookup fails, a directory stored by an earlier call is kept; the exception is thrown
    // only when none was ever set.
    if (DynTemplateConversions.m_filterDir == null)
    {
      String msg = LocaleUtils.encodeMessage("csDynConvExportFilterDirMissing", null);
      throw new ServiceException(msg);
    }

    // directorySlashes normalizes the directory so that later code can append file names directly.
    DynTemplateConversions.m_filterDir = FileUtils.directorySlashes(
        DynTemplateConversions.m_filterDir);

    if (Report.m_verbose)
    {
      DynConverterUtils.TRACE("The OS name is " + EnvUtils.getOSName());
      DynConverterUtils.TRACE("DynTemplateConversions.m_filterDir is " + DynTemplateConversions.m_filterDir);
    }

  }

  // $Rev: 153955 $

  /**
   * Returns the release version and revision number.
   *
   * @param versionInfoObj not used
   * @return release version and revision number
   */
  public static Object idcVersionInfo(Object versionInfoObj)
  {
    // Returns the two key=value pairs joined by a comma.
    String releaseInfo = "releaseInfo=dev";
    String releaseRevision = "releaseRevision=$Rev: 153955 $";
    String releaseInfoPlusRevision =
      releaseInfo + "," + releaseRevision;
    return releaseInfoPlusRevision;
  }
}
