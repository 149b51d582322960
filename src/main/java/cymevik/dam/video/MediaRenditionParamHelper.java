/*
 * Gathers extra media details for a transcode job by running a configured command-line tool,
 * reading its XML output and merging the values it finds into a comma-separated key=value
 * rendition parameter string. Callers are expected to run needMoreParams first, then fireCLITool
 * only if it returned true, then processOutput. Each step leaves its result in fields that the
 * next step reads: the tool path and arguments, the filtered node map and the captured output.
 * Configuration comes from local values and a result set in the renditions DataBinder. The debug
 * constructor and main let the same steps run without a transcode manager.
 */
package cymevik.dam.video;

import cymevik.dam.video.xmlhandlers.MediaRenditionHandler;

import zendatra.common.DateUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcMessageFactory;
import zendatra.common.IdcStringBuilderFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.refinery.convert.ConverterLaunch;
import zendatra.resource.ResourceUtils;
import zendatra.serialize.DataBinderSerializer;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessageUtils;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

//This helper class is the debug/test harness for Gathering more media related info for rendition options
//
//No need for references to TranscodeVideo parent class for debugMode
//  But for real run you need full script parser in parent Video conversion job
public class MediaRenditionParamHelper
{
  /**
   * Comma-separated key=value rendition parameters. needMoreParams reads them to skip keys that
   * are already set, and processOutput extends them in place and returns them.
   */
  protected String m_mediaRendParams;                //in/out
  protected TranscodeVideoManager m_manager;  //param
  protected String m_mediaPath;

  protected DataBinder m_renditionsData;
  protected ExecutionContext m_cxt;
  protected String m_cliExePath;
  protected String m_cliParams;
  /**
   * Rows of mediaInfoKey and mediaXmlNodeName that tell the XML handler which values to collect;
   * needMoreParams may narrow this to keys not yet present in m_mediaRendParams.
   */
  protected DataResultSet m_cliDataNodeMap;
  /**
   * Standard output text captured from the tool, which processOutput parses as XML.
   */
  protected String m_cliOutput;

  /**
   * When true, needMoreParams skips every step that uses m_manager, which the debug constructor
   * leaves null; the caller must then set m_cliExePath and m_cliParams itself.
   */
  private boolean m_isDebug;

  /*custom debug mode constructor*/
  public MediaRenditionParamHelper(DataBinder renditionsData, ExecutionContext cxt)
  {
    init(null, null, renditionsData, cxt);
    m_isDebug=true;
  }

  public MediaRenditionParamHelper(String mediaPath, String mediaRendParams,
      TranscodeVideoManager manager)
  {
    m_manager = manager;
    // m_manager is assigned first because the renditions DataBinder and the execution context
    // passed to init are both read from it.
    init(mediaPath, mediaRendParams, m_manager.m_renditionProcessor.m_extraRenditionData.getRenditionsData(), m_manager.m_cxt);
    m_isDebug=false;
  }

  public void init(String mediaPath, String mediaRendParams,
      DataBinder renditionsData, ExecutionContext cxt)
  {
    m_mediaPath = mediaPath;
    m_mediaRendParams = mediaRendParams;
    m_renditionsData = renditionsData;
    m_cxt = cxt;
  }

  /**
   * Returns true only when the tool path, its evaluated arguments and a non-empty node map are all
   * available. Each missing piece is traced and yields false, so the caller can skip the tool run.
   */
  public boolean needMoreParams()
  {
    if (!m_isDebug)
    {
      m_cliExePath = m_renditionsData.getLocal("MediaRenditionInfoPath");
      if (m_cliExePath == null)
      {
        Report.trace("refinery", "cannot load video rendition parameters: no executable", null);
        return false;
      }

      Properties scriptParams = new Properties();
      scriptParams.put("mediaPath", m_mediaPath);
      // The media path is merged into the script evaluator's binder before evaluation so the
      // MediaRenditionInfoParameters script can refer to it as mediaPath.
      m_manager.m_scriptEvaluator.mergerToBinder(scriptParams);
      m_cliParams = m_renditionsData.getLocal("MediaRenditionInfoParameters");
      m_cliParams = m_manager.m_scriptEvaluator.evaluateScript(m_cliParams);
      if (m_cliParams == null)
      {
        Report.trace("refinery", "cannot load video rendition parameters: no parameters", null);
        return false;
      }
    }

    //get media info from the CL tool node: XPath expression
    String mapName = m_renditionsData.getLocal("MediaRenditionInfoNodeMap");
    if (mapName == null)
    {
      Report.trace("refinery", "cannot load video rendition parameters: 'MediaRenditionInfoNodeMap' not set", null);
      return false;
    }

    // The local value only names the result set; the map itself is looked up under that name in
    // the same DataBinder.
    m_cliDataNodeMap  = (DataResultSet)m_renditionsData.getResultSet(mapName);
    if (m_cliDataNodeMap == null)
    {
      Report.trace("refinery", "cannot load video rendition parameters: map: " + mapName + "; not defined", null);
      return false;
    }

    /*
     * If processing has begun on this transcode job, there is a possibility
     * some rendition parameter values have already been set as workflow
     * variables. In this case, only process for media info keys that are
     * not yet defined.
     */
    if (m_mediaRendParams.length() > 0)
    {
      // m_mediaRendParams must be non-null here, and an empty string keeps the whole map. For
      // example, with parameters "width=640,height=480" and map keys width, height and duration,
      // only the duration row survives, so the tool is asked for just that value.
      Properties curParamsProps = new Properties();
      // Entries are split at commas and keys from values at '=', with backslash as the escape
      // character.
      StringUtils.parsePropertiesEx(curParamsProps, m_mediaRendParams, ',', '\\', '=');

      final String [] fields = {"mediaInfoKey", "mediaXmlNodeName"};
      DataResultSet rsbuilder = new DataResultSet(fields);
      m_cliDataNodeMap.first();
      while (m_cliDataNodeMap.isRowPresent())
      {
        // The first column is taken as the media info key, matching the mediaInfoKey field of the
        // rebuilt set.
        List<String> row = m_cliDataNodeMap.getCurrentRowAsList();
        String mediaInfoKey = row.get(0);
        if (!curParamsProps.containsKey(mediaInfoKey))
        {
          rsbuilder.addRowWithList(row);
        }
        m_cliDataNodeMap.next();
      }

      m_cliDataNodeMap = rsbuilder;
      m_cliDataNodeMap.first();
      // If every key is already defined, there is nothing to ask the tool for, so false is
      // returned.
      if (m_cliDataNodeMap.isEmpty())
      {
        Report.trace("refinery", "cannot load video rendition parameters: all rows in map: " + mapName + "; already defined", null);
        return false;
      }

    }

    Report.trace("refinery", "number of media keys to get: " + m_cliDataNodeMap.getNumRows() + "; with exe: " + m_cliExePath + "; with params: "+ m_cliParams + "; with node map: " + mapName, null);
    return true;
  }

  public void fireCLITool()
  {
    //define timeout
    String timeoutStr = this.m_renditionsData.getLocal("MediaRenditionInfoTimeout");
    // An unset or empty MediaRenditionInfoTimeout falls back to the string "30second", which is
    // then parsed like any configured value.
    if (null == timeoutStr || timeoutStr.length() == 0)
    {
      timeoutStr = "30second";
    }

    // The value 30 * 1000 = 30000 ms is kept only if parsing the configured string throws
    // DataException.
    long timeout = 30 * 1000;
    try
    {
      timeout = DateUtils.parseTime(timeoutStr);
    } catch (DataException ignore)
    {
      Report.trace("refinery", "MediaRenditionInfoTimeout set as: "
          + timeoutStr + "; not valid setting. Default to (ms): " + timeout, ignore);
    }

    //start CLI and wait for results
    try
    {
      ConverterLaunch launch = new ConverterLaunch(this.m_cxt);
      launch.setExeInfo(m_cliExePath, m_cliParams);
      launch.setTimeOuts(timeout);
      launch.setUseCompanion(false);
      launch.execute();
      m_cliOutput = launch.getStdInText();

    } catch (ServiceException launchErr)
    {
      Report.trace("refinery", "failed to launch exe: " + m_cliExePath, launchErr);
      // An empty output is left on failure so processOutput can still be called; its parse then
      // fails and it returns the parameters unchanged.
      m_cliOutput = "";
    }
  }

  public String processOutput()
  {
    //parse output and use xPathMap node to get values
    MediaRenditionHandler mediaHandler = null;

    try
    {
      // The handler is built from the node map so it knows which XML node names to collect and
      // under which media info keys.
      mediaHandler = new MediaRenditionHandler(m_cliDataNodeMap);
      XMLReader xr = XMLReaderFactory.createXMLReader();
      //do not resolve external entities from the tool output
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xr.setContentHandler(mediaHandler);
      // Any exception from creating the reader, setting its features or parsing ends up in the
      // catch below.
      xr.parse(new InputSource(new StringReader(m_cliOutput)));
    } catch (Exception exp)
    {
      //just skip, this is not vital to job, don't mark job as failed/error
      Report.trace("refinery", "skipping cli media RenditionParameters", exp);
      // Returning the parameters as they were lets the job go on without the extra media values.
      return m_mediaRendParams;
    }

    //ID workflow variables
    //add them to the previously existing rendition parameters
    // which most likely were passed
    //in from UI/workflow/docConfig
    Map mediaProps = mediaHandler.getFieldValues();
    // Each collected value is written as "key=value" and merged into the parameter string through
    // insertDataInParameters, so the string gains one entry per value.
    Iterator it = mediaProps.entrySet().iterator();
    while (it.hasNext())
      {
      Map.Entry pairs = (Map.Entry)it.next();

      m_mediaRendParams =
             WebviewablesVideoManager.insertDataInParameters(
                 m_mediaRendParams,
                 ""+pairs.getKey()+"="+pairs.getValue());
    }

    return m_mediaRendParams;
  }

  /*Starter method for quick unit testing*/
  public static void main(String[] args) throws Throwable
  {
    // init Content Server objects
    DataSerializeUtils.setDataSerialize(new DataBinderSerializer());
    // Message, string-builder and shared-object services are initialised before any DataBinder is
    // read or any trace is written.
    IdcMessageFactory.init();
    IdcMessageUtils.init(LocaleUtils.m_utcOdbcDateFormat, new IdcStringBuilderFactory(), null);
    SharedObjects.init();
    SystemUtils.addAsActiveTrace("*");
    SharedObjects.init();
    ExecutionContext cxt = new ExecutionContextAdaptor();

    //load test DataBinder from path
    String renditionDefsPath = args[0];
    // args[0] must name a DataBinder file holding the MediaRenditionInfo settings and the node map
    // result set that a real job reads.
    DataBinder renditionDefs = ResourceUtils.readDataBinderFromPath(renditionDefsPath);

    MediaRenditionParamHelper helper = new MediaRenditionParamHelper(renditionDefs, cxt);
    // In debug mode needMoreParams does not fill these fields, so the tool path and the
    // unevaluated MediaRenditionInfoParametersDebug value are set here directly.
    helper.m_cliExePath = renditionDefs.getLocal("MediaRenditionInfoPath");
    helper.m_cliParams = renditionDefs.getLocal("MediaRenditionInfoParametersDebug");
    String mapName = renditionDefs.getLocal("MediaRenditionInfoNodeMap");
    // needMoreParams looks the node map up again from the same binder, so this assignment is
    // replaced there.
    helper.m_cliDataNodeMap  = (DataResultSet)renditionDefs.getResultSet(mapName);
    // An empty parameter string means no key counts as already defined, so every map row is
    // queried.
    helper.m_mediaRendParams = "";

    //fire CLI and collect output
    boolean dorun = helper.needMoreParams();
    // params stays null when needMoreParams returns false, and the final trace shows that.
    String params = null;

    if (dorun)
    {
      helper.fireCLITool();
      params = helper.processOutput();

    }

    Report.trace(null, "did cli run: " + dorun + "; results: " + params, null);
  }

  /**
   * Returns a fixed comma-separated key=value release-info string.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120372 $";
  }
}
