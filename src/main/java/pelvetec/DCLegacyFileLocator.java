/*
 * Implements FileLocator with the legacy fixed layout: source files live under the vault
 * directory, and conversion output lives under WeblayoutDir, with both paths built from document
 * metadata in a DataBinder. computeInputPath queries Qdocuments to choose between the primary and
 * alternate file, delegates to the overridable getInputPath, and leaves FileFormat and
 * TemplateType in params. computeOutputPaths builds the output file name, gets a directory name
 * from computeExportDirectoryStub, then calls the overridable computeWebPaths. computeWebPaths
 * writes outputRelativeWebDir and outputRelativePath into the binder and returns the output
 * directories in a map. Subclasses replace only the path-building hooks and reuse this sequence.
 */
package pelvetec;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.Service;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.LegacyDocumentPathBuilder;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;

/**
 * DCLegacyFileLocator provides the legacy file locator. The file
 * locator defines the physical location of controlled files.
 */
public class DCLegacyFileLocator implements FileLocator
{
  /**
   * {@inheritDoc}
   */
  @Override
  public String computeNative(DataBinder params, Service service)
      throws DataException, ServiceException
  {
    // The vault file name is computed from params first, and the full vault path is then built
    // around it.
    String vaultName = LegacyDirectoryLocator.computeVaultFileName(params);
    return LegacyDirectoryLocator.computeVaultPath(vaultName, params);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String computeInputPath(DataBinder fileParams,
      DataBinder params, String viewFormat, Service service)
      throws DataException, ServiceException
  {
    String inputFilePath = null;
    String docID = fileParams.get("dID");
    // A fresh binder carrying only dID limits the query to that revision's rows.
    DataBinder binder = new DataBinder();
    binder.putLocal("dID", docID);

    Workspace ws = service.getWorkspace();
    boolean isFound = true;
    boolean useAlternate = false;
    String extension = params.get("dExtension");
    // For any other view format the primary file is used, with the extension from params.
    if (viewFormat.equalsIgnoreCase("alternate"))
    {
      ResultSet rset = ws.createResultSet("Qdocuments", binder);
      FieldInfo[] fi = ResultSetUtils.createInfoList(rset,
         new String[] {"dIsPrimary", "dIsWebFormat", "dExtension", "dFormat"},
         true);
      rset.first();
      boolean isPrimary, isWebFile;
      // The loop stops on the first row that is neither primary nor web-viewable, and the break
      // leaves the cursor on that row so the format and extension reads below use it.
      while (rset.isRowPresent())
      {
        isPrimary = StringUtils.convertToBool(
            rset.getStringValue(fi[0].m_index), false);
        isWebFile = StringUtils.convertToBool(
            rset.getStringValue(fi[1].m_index), false);
        // If this is either the primary file or the web file then skip to
        // the next row
        if (!isPrimary && !isWebFile)
        {
          // Otherwise this is the alternate file
          useAlternate = true;
          break;
        }

        rset.next();
      }

      // An alternate file whose format is not a conversion format sets isFound to false, so the
      // method returns null. When no alternate row exists, the primary file is used.
      if (useAlternate)
      {
        isFound = false;
        String format = rset.getStringValue(fi[3].m_index);
        if (DynConverterUtils.isConversionFormat(format))
        {
          extension = rset.getStringValue(fi[2].m_index);
          params.putLocal("FileFormat", format);
          isFound = true;
        }
      }
    }

    if (isFound)
    {
      // dExtension is placed in params only for the getInputPath call and then removed.
      // TemplateType keeps the extension, which may be the alternate file's.
      params.putLocal("dExtension", extension);
      inputFilePath =
          getInputPath(params, service, docID, extension, useAlternate);
      params.removeLocal("dExtension");
      params.putLocal("TemplateType", extension);
    }

    return inputFilePath;
  }

  /**
   * Computes the vault path of the input file.
   */
  public String getInputPath(DataBinder params, Service service,
      String docID, String extension, boolean useAlternate)
      throws DataException, ServiceException
  {
    // For example, docID "42" and extension "DOC" give the vault directory, then the relative
    // vault directory, then "42.doc".
    String inputFilePath = LegacyDirectoryLocator.getVaultDirectory() +
    LegacyDocumentPathBuilder.computeRelativeVaultDir(params) +
    docID + "." + extension.toLowerCase();
    return inputFilePath;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String computeCurrentReleaseWebPath(DataBinder params, Service service)
      throws ServiceException, DataException
  {
    String name = params.get("dDocName");
    return LegacyDirectoryLocator.computeCurrentReleaseWebPath(name, params);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map computeOutputPaths(DataBinder binder, Service service)
      throws DataException, ServiceException
  {
    String outputExtension =
        (String)service.getCachedObject("DCOutputExtension");
    if (outputExtension == null)
    {
      outputExtension = ".hcst";
    }

    String docName;
    String docID;
    // Contributor preview reads the values with get from the top-level binder; a normal export
    // reads them from the binder's result sets through getFromSets.
    if (service.isConditionVarTrue("IsForContributorPreview"))
    {
      // In contributor preview the docName and docID are taken from the
      // top level data binder
      docName = binder.get("dDocName");
      docID = binder.get("dID");
    }
    else
    {
      // A normal export
      // We will first get the document name from the document info
      docName = binder.getFromSets("dDocName");
      docID = binder.getFromSets("dID");
    }

    // For example, dID "101" with the default extension gives "101.hcst".
    String fileName = docID + outputExtension;
    binder.putLocal("outputFileName", fileName);
    binder.putLocal("dWebExtension", outputExtension);

    // With isExternal false, the stub also gets the revision label and, optionally, the input
    // type.
    boolean isExternal = false;
    String exportPathRoot = computeExportDirectoryStub(
        docName, binder, service, isExternal);
    // The trailing slash lets computeWebPaths append fileName directly.
    String exportPath = exportPathRoot + "/";
    binder.putLocal("exportPathRoot", exportPathRoot);
    return computeWebPaths(binder, service, exportPath, fileName);
  }

  /**
   * Computes the output directories and relative web paths for the export.
   */
  public Map computeWebPaths(DataBinder binder,
      Service service, String exportPath, String fileName)
      throws DataException, ServiceException
  {
    HashMap map = new HashMap();
    String webPath = LegacyDocumentPathBuilder.computeWebDirPartialPath(binder);

    String outputDirectoryRoot =
        SharedObjects.getEnvironmentValue("WeblayoutDir")+webPath;
    // The directory value is prefixed with the relative web root. The file path value is not, so
    // it stays relative to WeblayoutDir, matching outputDirectoryRoot.
    String relWebRoot = DocumentPathBuilder.getRelativeWebRoot()+webPath+exportPath;
    String relWebPath = webPath+exportPath+fileName;

    binder.putLocal("outputRelativeWebDir", relWebRoot);
    binder.putLocal("outputRelativePath", relWebPath);

    map.put("webPath", webPath);
    map.put("outputDirectory", outputDirectoryRoot + exportPath);
    map.put("outputDirectoryRoot", outputDirectoryRoot);

    return map;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String computeExportDirectoryStub(String docName, DataBinder binder,
      Service service, boolean isExternal)
      throws DataException
  {
    // An inline conversion inserts "inline~" before the document name.
    boolean isInline = StringUtils.convertToBool(
        binder.getLocal("isInlineDynamicConversion"), false);
    String topLevelOutDir = null;
    if (service.isConditionVarTrue("IsForTemplateEditorPreview"))
    {
      String clientId = binder.getLocal("clientId");
      // Security check to prevent path traversal
      if (clientId.length() > 20 || !clientId.matches("[a-zA-Z0-9]+")) {
        throw new DataException("clientId");
      }
      // For clientId "abc123" this gives "~dcpreview/abc123~", and docName is appended directly,
      // as in "~dcpreview/abc123~Doc1".
      topLevelOutDir =
        "~dcpreview/"+binder.getLocal("clientId")+"~";
    }
    else if (service.isConditionVarTrue("IsForContributorPreview"))
    {
      // Each contributor preview gets its own export directory, named
      // after the document, so it won't conflict with other exports
      topLevelOutDir =
        "~" + binder.get("dDocName") + "/";
    }
    else
    {
      topLevelOutDir = "~export/";
    }

    String exportPath;
    if (isInline)
    {
      exportPath = topLevelOutDir+"inline~"+docName;
    }
    else
    {
      exportPath = topLevelOutDir+docName;
    }
    // For example, "~export/" + "Doc1" with rev label "1", input type "PDF", template "t" and
    // layout "l" gives "~export/Doc1~1~pdf~t~l".
    if (!isExternal)
    {
      // In contributor preview the revision label stays empty and is not appended.
      String revLabel = "";
      if (!service.isConditionVarTrue("IsForContributorPreview"))
      {
        revLabel = binder.getFromSets("dRevLabel");
      }
      if (!revLabel.equals(""))
      {
        exportPath += "~" + revLabel;
      }
      boolean useInputTypeinExportPath = DataBinderUtils.getBoolean(binder, "DCUseInputTypeInExportPath", false);
      if (useInputTypeinExportPath) {
        String type = DynConverterUtils.getInputType(binder);
        if (type != null && !type.equals(""))
        {
          exportPath += "~" + type.toLowerCase().trim();
        }
      }
    }
    // Both names become directory path text, so each is checked for parent-directory segments
    // before it is appended.
    String templateName = binder.get("templateName");
    String layoutName = binder.get("layoutName");
    checkNoParentSegment(templateName, "templateName");
    checkNoParentSegment(layoutName, "layoutName");
    if (!templateName.equals(""))
    {
      exportPath += "~" + templateName;
    }
    if (!layoutName.equals(""))
    {
      exportPath += "~" + layoutName;
    }
    return exportPath;
  }

  /**
   * Throws a DataException named after the key when any segment, split on '/' or '\', is exactly
   * "..". A name such as "a..b" passes.
   */
  private static void checkNoParentSegment(String value, String key)
      throws DataException
  {
    for (String part : value.split("[/\\\\]"))
    {
      if (part.equals(".."))
      {
        throw new DataException(key);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Deprecated
  public void computeExportProgramDirectories()
      throws DataException, ServiceException
  {
    String libPath =
        SharedObjects.getEnvironmentValue("ExportLibraryBaseDirectory");
    
    if(Report.m_verbose)
      DynConverterUtils.TRACE("ExportLibraryBaseDirectory="+libPath);
    
    if (libPath == null)
    {
      libPath = "lib/contentaccess/";
    }
    else
    {
      libPath = FileUtils.directorySlashes(libPath);
    }

    if(Report.m_verbose)
      DynConverterUtils.TRACE("libPath="+libPath);
    
    String exeName = "htmlexport";
    // The "type_executable" option is passed to normalizeOSPath when it resolves the htmlexport
    // path.
    Map options = new HashMap();
    options.put("type_executable", "type_executable");
    Map pathSettings = EnvUtils.normalizeOSPath(DynConverterUtils.catPaths(libPath, exeName), options);

    if(Report.m_verbose)
      DynConverterUtils.TRACE("pathSettings="+pathSettings);

    String htmlExportProgramPath =  (String)pathSettings.get("path");

    if(Report.m_verbose)
      DynConverterUtils.TRACE("htmlExportProgramPath="+htmlExportProgramPath);
    
    // A null path means the executable was not resolved, and the export cannot run.
    if (htmlExportProgramPath == null)
    {
      String msg = LocaleUtils.encodeMessage(
          "csHtmlExportExecutableMissing", null, htmlExportProgramPath);
      throw new ServiceException(msg);
    }
    // The directory is converted to OS path conventions without the trailing-slash normalization
    // that DCFileLocator applies.
    DynTemplateConversions.m_filterDir =
      EnvUtils.convertPathToOSConventions(FileUtils.getDirectory(htmlExportProgramPath));
  }

  // $Rev: 102159 $

  /**
   * Returns the release version and revision number.
   *
   * @param versionInfoObj not used
   * @return release version and revision number
   */
  public static Object idcVersionInfo(Object versionInfoObj) {
    // Returns the two key=value pairs joined by a comma.
    String releaseInfo = "releaseInfo=dev";
    String releaseRevision = "releaseRevision=$Rev: 102159 $";
    String releaseInfoPlusRevision =
      releaseInfo + "," + releaseRevision;
    return releaseInfoPlusRevision;
  }
}
