/*
 * Filter that, for the alterRefineryPreConversionPackage event, prepares a conversion job. It sets
 * SchemaUrlDir and XmlUnmanagedSubDir in the request binder and, when an XSL template is found,
 * adds its name and path as a row to the job's file set. The XSL comes first from evaluating the
 * xslt_file_rules include against the request and secure environment values. Failing that, it is
 * the web-viewable rendition of the latest managed item named after the document type plus .xsl.
 * Any other filter parameter passes through untouched, and CONTINUE is always returned.
 */
package xmlconverter;

import zendatra.common.ClassHelper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ScriptCommonEvaluations;
import zendatra.common.ScriptContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.PageMerger;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class XMLConverterSupportFilter implements FilterImplementor
{

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    // The cached filter parameter names the event that triggered the filter; an absent or
    // non-string value means there is nothing to do.
    Object param = cxt.getCachedObject("filterParameter");
    if (param == null || !(param instanceof String))
    {
      return FilterImplementor.CONTINUE;
    }

    if (((String)param).equals("alterRefineryPreConversionPackage"))
    {
      // Use XMLConverterSchemaDir if configured, otherwise build the
      // schema URL from the server address and web root.
      String schemaUrl =
          SharedObjects.getEnvironmentValue("XMLConverterSchemaDir");
      if (schemaUrl == null || schemaUrl.length() == 0)
      {
        boolean isSSL = SharedObjects.getEnvValueAsBoolean("UseSSL", false);
        String protocol = "http";
        if (isSSL)
        {
          protocol = "https";
        }
        String httpUrl = SharedObjects.getEnvironmentValue("HttpServerAddress");
        String webRoot =
            SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
        schemaUrl = protocol + "://" + httpUrl + webRoot + "schema/";
      }
      
      // Make sure there is a trailing slash.
      if (!schemaUrl.endsWith("/"))
      {
        schemaUrl += "/";
      }
      binder.putLocal("SchemaUrlDir", schemaUrl);

      // Must run after SchemaUrlDir is set, because computeXslPaths copies the binder's local data
      // into the script properties.
      String xslPath = computeXslPaths(ws, binder, cxt);
      Report.trace("dornenor", "xsl path calulated: " + xslPath, null);

      if (xslPath != null)
      {
        Object[] o = (Object[])cxt.getCachedObject(
            "alterRefineryPreConversionPackage:parameters");
        // The first cached parameter is the job's file set; each added row holds the lower-cased
        // file name followed by the full path.
        DataResultSet fileSet = (DataResultSet)o[0];
        String xslName = FileUtils.getName(xslPath);
        Vector extraStuff = new Vector();
        extraStuff.add(xslName.toLowerCase());
        extraStuff.add(xslPath);
        fileSet.addRow(extraStuff);
      }
      else if (SystemUtils.m_verbose)
      {
        Report.trace("system", "No xsl template found for this job, the file '"
            + xslPath
            + "' does not exist. The conversion job package will not be not altered.",
                     null);
      }
    }
    return FilterImplementor.CONTINUE;
  }

  /**
   * Compute the path where the required XSL file is located, either from the
   * xslt_file_rules script or from a managed item named after the doc type.
   * @return the xsl path, or null if none is found
   */
  protected String computeXslPaths(Workspace ws, DataBinder binder,
      ExecutionContext cxt) throws ServiceException, DataException
  {
    // The args ask the provider for a location only, using a copy of the request's local data with
    // the rendition id rendition:X.
    JaldeTro filestore = JaldeTroLoader.initFileStore(cxt);

    // first get convertibleFile
    Map args = new HashMap();
    args.put("isLocationOnly", "1");

    // Just to get the web-viewable directory.
    args.put("isContainer", "1");

    DataBinder fspBndr = new DataBinder();
    // Working on a copy keeps RenditionId from being written into the request binder.
    fspBndr.copyLocalDataStateClone(binder);
    fspBndr.putLocal("RenditionId", "rendition:X");
    IdcFileDescriptor webviewableContainer = filestore.createDescriptor(fspBndr, 
                                                                        args, 
                                                                        cxt);
    String webPath = filestore.getFilesystemPathWithArgs(
           webviewableContainer, args, cxt);
    String xPartitionId = binder.get("xPartitionId");
    int indx = -1;
    // The prefix cut from webPath is the partition root when the item has an xPartitionId,
    // otherwise WeblayoutDir; a root of /data/web and a webPath of
    // /data/web/groups/public/documents give XmlUnmanagedSubDir groups/public/documents once the
    // leading slash is removed.
    if (xPartitionId != null && xPartitionId.length() != 0)
    {
      // cut partition root from rend path
      // and set the remaining bit as XmlUnManagedSubDir
      Object fsInfoObj = SharedObjects.getObject("FileStoreSystemInfo", "Partitioner");
      // use reflection to call the methods we need on the partitioner
      ClassHelper helper = new ClassHelper();
      helper.m_obj = fsInfoObj;
      helper.m_class = fsInfoObj.getClass();

      Properties partitionData = (Properties)helper.invoke("getPartitionData",
          new Object[]
      {
          xPartitionId,
          (BaseFileStore) filestore
      });
      String partitionRoot = partitionData.getProperty("PartitionRoot");
      // Need to evaluate any partitioning variables.
      // also static method not available via helper, so invoke static method
      helper = new ClassHelper();
      helper.init("zendatra.filestore.filesystem.FileSystemUtils");

      // The length is taken from the evaluated root, so variables in the configured root do not
      // shift the cut.
      partitionRoot = (String)helper.invoke("evaluatePath", new Object[]
      {
          partitionRoot,
          binder,
          cxt,
          filestore
      });

      indx = partitionRoot.length();
    }
    else
    {
      String weblayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
      indx = weblayoutDir.length();
    }
    String subPath = webPath.substring(indx);
    if (subPath.startsWith("/"))
    {
      subPath = subPath.substring(1);
    }
    binder.putLocal("XmlUnmanagedSubDir", subPath);

    // Script variables come from a clone of the request's local values overlaid by the secure
    // environment, so environment entries win on name clashes and the request binder itself is
    // left unchanged.
    Properties props = (Properties)binder.getLocalData().clone();
    props.putAll(SharedObjects.getSecureEnvironment());
    String xslPath = evalScript("<$include xslt_file_rules$>", props, cxt);

    // The script result is used only if it names an existing file; an empty or unknown path falls
    // through to the managed item lookup.
    if (FileUtils.checkFile(xslPath, true, false) == 0)
    {
      // old method (xslt_file_rules)
      if (SystemUtils.m_verbose)
      {
        Report.trace("dornenor",
                     "xsl path returned by deprecated script: " + xslPath,
                     null);
      }
      return xslPath;
    }

    // no xsl path found, so check for an xsl in IdcManagedFiles
    String dDocType = binder.get("dDocType");

    // xsl files are named the same as doctype with xsl extension
    String xsldDocName = dDocType + ".xsl";

    // construct binder to support service query
    DataBinder wrapper = new DataBinder();
    wrapper.putLocal("dDocName", xsldDocName);
    // Fetches the latest revision info for that name and copies it into a DataResultSet, so it can
    // be tested for rows and passed on as DOC_INFO.
    ResultSet latestInfo = ws.createResultSet("QlatestDocInfoByName", wrapper);

    binder.attemptRawSynchronizeLocale(latestInfo);

    DataResultSet xsldocInfo = new DataResultSet();
    xsldocInfo.copy(latestInfo);

    if (xsldocInfo.isEmpty())
    {

      if (SystemUtils.m_verbose)
      {
        Report.trace("dornenor", "xsl item not found in system: "
            + xsldDocName, null);
      }

      // return null to signal that no xsl is available
      return null;

    }
    else
    {
      // found an xsl in IdcManagedFiles so get file descriptor
      DataBinder xslBinder = new DataBinder();
      xslBinder.addResultSet("DOC_INFO", xsldocInfo);
      xslBinder.putLocal("RenditionId", "webViewableFile");

      // Switching isContainer off reuses the same args to address the rendition file itself
      // instead of its folder.
      args.put("isContainer", "0");
      IdcFileDescriptor xslDescriptor = filestore.createDescriptor(xslBinder,
                                                                   args,
                                                                   cxt);
      xslPath = filestore.getFilesystemPath(xslDescriptor, cxt);
      if (FileUtils.checkFile(xslPath, true, false) == 0)
      {
        if (SystemUtils.m_verbose)
        {
          Report.trace("dornenor", "xsl path returned by FSP: " + xslPath,
                       null);
        }
        return xslPath;
      }
    }
    // Also reached when the item exists but its file is not on disk.
    return null;
  }

  /**
   * Evaluate given IDOC Script String programmatically.
   *
   * @param script is the IDOC Script String that needs to be evaluated.
   * @param docProps the properties to use to merge
   *
   * @return the evaluated and trimmed String. If an exception is encountered
   *         it is rethrown as a ServiceException.
   */
  protected String evalScript(String script, Properties docProps,
      ExecutionContext cxt) throws ServiceException
  {
    String val = null;
    // A fresh binder built from the properties holds the merge data; the merger and this binder
    // are stored in the context under PageMerger and DataBinder, replacing any earlier entries
    // there.
    DataBinder evalBinder = new DataBinder(docProps);
    ScriptContext context = new ScriptContext();
    ScriptCommonEvaluations evaluations = new ScriptCommonEvaluations();
    evaluations.load(context);

    PageMerger pageMerger = new PageMerger(evalBinder, cxt);
    pageMerger.init(cxt);
    cxt.setCachedObject("PageMerger", pageMerger);
    cxt.setCachedObject("DataBinder", evalBinder);
    try
    {
      // Any exception from evaluation or trimming is rethrown wrapped in a ServiceException, and
      // the finally block releases the merger's temporary resources either way.
      val = pageMerger.evaluateScriptReportError(script);
      val = val.trim();
    }
    catch (Exception scriptExp)
    {
      throw new ServiceException(scriptExp);
    }
    finally
    {
      if (pageMerger != null)
      {
        pageMerger.releaseAllTemporary();
        pageMerger = null;
      }
    }
    return val;
  }

  public static Object idcVersionInfo(Object appData)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 101664 $";
  }

}
