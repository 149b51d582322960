/*
 * Models one video transcode job that talks to an external factory through files. It writes an XML
 * request into the factory's input directory, then polls for an XML response or an error log, and
 * loads the response into result sets. The constructor, init, setJobName,
 * setStagingPathWithContext and setResultDirWithContext fill the path fields that writeRequest and
 * waitOnFactory read later. setJobName must run before setResultDirWithContext, because the
 * response-file path includes the job ID. waitOnFactory calls readFactoryResults on each poll, and
 * that method updates the processing flags and appends rows to the manifest, key-frame, caption
 * and media sets. Several methods just return fixed values.
 */
package cymevik.dam.video;

import cymevik.dam.utils.ExtendedXmlDataMerger;
import cymevik.data.TimeOutData;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.Parser;
import zendatra.common.PropertiesTreeNode;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Class BasicVideoJob:
 * This is a basic implementation of a video transcode job.
 * 
 */

public class BasicVideoJob
{
	
  /**
   * Selector for buildPathToStagedFile meaning paths as this side uses them to reach the staged
   * file.
   */
  protected final int F_REFINERY_CONTEXT = 1;
  /**
   * Selector for buildPathToStagedFile meaning paths as the factory sees them; writeRequest uses
   * it because the factory reads the request.
   */
  protected final int F_FACTORY_CONTEXT = 2;

  /**
   * Column layout of m_manifest; key-frame rows from the response fill all six, with empty
   * description and params.
   */
  public static final String[] F_MANIFEST_COLUMNS = 
  {   "extRenditionName",
      "extRenditionDescription",
      "extRenditionPath",
      "extRenditionOriginalName",
      "extRenditionParams",
      "extRenditionType"
  };
  /**
   * Column layout of m_keyFramesSet: start and end times from the time-metadata node, plus the
   * rendition name that links the row to its manifest entry.
   */
  public static final String[] F_KEY_FRAMES_COLUMNS = 
  {   "frameStartTimeMS",
      "frameEndTimeMS",
      "frameRendition"
  };
  public static final String[] F_CLOSED_CAPTION_COLUMNS = 
  {   "captionStartTimeMS",
      "captionEndTimeMS",
      "captionText",
  };
  /**
   * Column layout of m_mediaSet; each product file in the response becomes one row in this order.
   */
  public static final String[] F_MEDIA_RENDITIONS_COLUMNS = 
  {   "mediaRendName",
      "mediaRendType",
      "mediaRendRelativeFileName",
      "mediaRendExtension",
      "mediaRendIsLocal",
      "mediaRendLocationID",
      "mediaRendParams"
  };


  public static final int F_VIDEO_FACTORY_SUCCESS = 0;         // success
  public static final int F_VIDEO_FACTORY_TIMEOUT = -1;        // time out - abort
  public static final int F_VIDEO_FACTORY_MONITOR_ERR = -2;    // factory reported error
  public static final int F_VIDEO_FACTORY_ABORT_ERR = -3;      // factory reported abort
  public static final int F_VIDEO_FACTORY_UNEXPECTED_ERR = -4; // other error

  public static final int F_VIDEO_WATCHJOB_NO_OUTPUT = -5;


  /**
   * Content item ID; equals compares it, and init uses it to name the job data files.
   */
  protected String m_dID;
  protected String m_nativeFile;
  protected String m_jobFileName;
  protected String m_jobFactory;
  protected String m_jobInDir;
  protected String m_jobStageDirRefineryContext;
  protected String m_jobStageDirFactoryContext;
  protected String m_jobResultDirRefineryContext;
  protected String m_jobResultDirFactoryContext;
  protected String m_jobID;
  protected String m_jobCreateTime;
  protected String m_requestXmlPath;
  protected String m_currentJobDataFile;
  protected String m_completedJobDataFile;
  protected DataResultSet m_manifest = new DataResultSet(F_MANIFEST_COLUMNS);
  protected DataResultSet m_keyFramesSet = new DataResultSet(F_KEY_FRAMES_COLUMNS);
  protected DataResultSet m_ccSet = new DataResultSet(F_CLOSED_CAPTION_COLUMNS);
  protected DataResultSet m_mediaSet = new DataResultSet(F_MEDIA_RENDITIONS_COLUMNS);
  protected Properties m_parameters = new Properties();
  /**
   * Full path of the response file, built by setResultDirWithContext as result dir + jobID +
   * "-response.xml"; waitOnFactory polls for it.
   */
  protected String m_factoryResponseXml;
  /**
   * When false, waitOnFactory reads an existing response file once before its first wait, so a
   * resumed job picks up its last known status.
   */
  protected boolean m_isNewJob;  
  /**
   * Set true when waiting begins; a status node in the response overwrites it, and the wait loop
   * stops once it is false.
   */
  protected boolean m_isFactoryProcessing;
  /**
   * Set by a status node whose state is "failure"; makes waitOnFactory return
   * F_VIDEO_FACTORY_ABORT_ERR.
   */
  protected boolean m_isFactoryAborting;
  /**
   * Last status message seen in the response, or the text of the factory error log after a monitor
   * error.
   */
  protected String m_currentFactoryMsg = null;
  protected TranscodeVideoManager m_manager;
  protected DataResultSet m_jobData;

  /**
   * Also resets the shared static m_currentJobsDir, so every instance points it at the same vmJobs
   * folder under the app data directory.
   */
  public BasicVideoJob(TranscodeVideoManager manager, String dID, String nativeFile, String factory, String inDir)
  {
    m_currentJobsDir = DirectoryLocator.getAppDataDirectory() + "/vmJobs/";
    m_manager = manager;
    m_dID = dID;
    m_nativeFile = nativeFile;
    // Only the file name is kept; its extension later names the staged copy.
    m_jobFileName = FileUtils.getName(nativeFile);
    m_jobFactory = factory;
    m_jobInDir = inDir;
  }

  /**
   * Must run before getJobCreatedTime, which parses m_jobCreateTime and would fail on the null it
   * holds until then.
   */
  public void init()
  {
    m_currentJobDataFile = m_currentJobsDir + m_dID + ".hda";
    m_completedJobDataFile = m_currentJobsDir + "done/" + m_dID + ".hda";
    // Stored as text in milliseconds; waitOnFactory measures its timeout from this moment, so time
    // spent before waiting counts against the limit.
    m_jobCreateTime = Long.toString(System.currentTimeMillis());
  }

  /**
   * The factory-context argument is not read; both result-dir fields get the refinery-context
   * value. The response path uses m_jobID, so setJobName has to come first.
   */
  public void setResultDirWithContext(String jobResultDirRefineryContext, String jobResultDirFactoryContext)
  {
    m_jobResultDirRefineryContext = jobResultDirRefineryContext;
    m_jobResultDirFactoryContext = m_jobResultDirRefineryContext;
    m_factoryResponseXml = m_jobResultDirRefineryContext + m_jobID + "-response.xml";
  }

  /**
   * Derives the request file path from the input dir, e.g. inDir "/in/" and name "job42" give
   * "/in/job42.xml"; getFactoryErrorFile builds on the same prefix.
   */
  public void setJobName(String name)
  {
    m_jobID = name;
    m_requestXmlPath = m_jobInDir + m_jobID + ".xml";
  }

  /**
   * A null factory-context dir means the factory reaches the staged file by the same path as this
   * side.
   */
  public void setStagingPathWithContext(String stagingDirRefineryContext, String stagingDirFactoryContext)
  {
    m_jobStageDirRefineryContext = stagingDirRefineryContext;
    if (stagingDirFactoryContext != null)
    {
      m_jobStageDirFactoryContext = stagingDirFactoryContext;
    }
    else
    {
      m_jobStageDirFactoryContext = m_jobStageDirRefineryContext;
    }
  }

  /**
   * Builds stageDir + jobID + "." + original extension, e.g. job "job42" staging "clip.mov" gives
   * "<dir>job42.mov". Only the two context constants pick a directory.
   */
  public String buildPathToStagedFile(int context)
  {
    String ext = FileUtils.getExtension(m_jobFileName);

    String dir = null;
    if (context == F_REFINERY_CONTEXT)
    {
      dir = m_jobStageDirRefineryContext;
    }
    else if (context == F_FACTORY_CONTEXT)
    {
      dir = m_jobStageDirFactoryContext;
    }

    return EnvUtils.convertPathToOSConventions(dir + m_jobID + "." + ext);
  }

  public boolean sumbitJobToFactory() throws ServiceException, IOException
  {
    return false;
  }

  /**
   * Polls until the factory finishes, fails, errors or runs out of time, and returns one of the
   * F_VIDEO_FACTORY codes. The interval comes from the deprecated FlipFactoryTimeOut#restInterval
   * if it is set, otherwise from DAMTranscodeFactory#restInterval, and defaults to 15 seconds.
   */
  protected int waitOnFactory()
  {
    int sleepPeriodSeconds = 15;
    String oldRestInterval = SharedObjects.getEnvironmentValue("FlipFactoryTimeOut#restInterval");
    if (oldRestInterval != null && oldRestInterval.length() > 0)
    {
      Report.deprecatedUsage("FlipFactoryTimeOut#restInterval set in IBR environment; this setting has been deprecated. Set DAMTranscodeFactory#restInterval instead.");
      sleepPeriodSeconds =  SharedObjects.getEnvironmentInt("FlipFactoryTimeOut#restInterval", 15);
    }
    else
    {
      sleepPeriodSeconds =  SharedObjects.getEnvironmentInt("DAMTranscodeFactory#restInterval", 15);
    }

    long maxTime = calculateTimeAllowed();
    Report.trace("damtranscode", "transcode sleep period (in sec) = " + sleepPeriodSeconds, null);
    // Seconds to milliseconds, e.g. 15 becomes 15000 per sleep.
    long iterWait = sleepPeriodSeconds * 1000;
    long startTime = getJobCreatedTime();
    int successFlip = F_VIDEO_FACTORY_SUCCESS;
    m_isFactoryProcessing = true;
    m_isFactoryAborting = false;
    String jobErrFile = getFactoryErrorFile();
    try
    {
      // A resumed job may already have a response on disk; reading it first can set the flags so
      // the loop is skipped entirely.
      if (!m_isNewJob && FileUtils.checkFile(m_factoryResponseXml, true, false) == 0)
      {
        readFactoryResults();
      }
      boolean continueWait = m_isFactoryProcessing && !m_isFactoryAborting;
      // The loop also needs the manager's wait object to exist and not be aborting; if it is null,
      // nothing is polled and the method returns success unless the abort flag is already set.
      while (continueWait && m_manager.m_wait != null && !m_manager.m_wait.isAborting())
      {
        // Elapsed time is counted from job creation, not from this call; e.g. with 3600000 ms
        // allowed and a job created 3590000 ms ago, only 10 seconds remain.
        long left = maxTime - (System.currentTimeMillis() - startTime);
        if ( left <= 0 )
        {
          m_isFactoryProcessing = false;
          Report.trace("refinery", "time out -- fail..........", null);
          m_manager.writeLogEntry(IdcMessageUtils.lc(
                "csFactoryTimeOutError"));
          return F_VIDEO_FACTORY_TIMEOUT;
        }

        // The response file wins over the error log when both exist. The error log is read into
        // m_currentFactoryMsg and deleted before the monitor-error return.
        if (FileUtils.checkFile(m_factoryResponseXml, true, false) == 0)
        {
          readFactoryResults();
        }
        else if (FileUtils.checkFile(jobErrFile, true, false) == 0)
        {
          m_currentFactoryMsg = readFile(jobErrFile);
          FileUtils.deleteFile(jobErrFile);
          return F_VIDEO_FACTORY_MONITOR_ERR;
        }
        else
        {
          Report.trace("refinery", "no response file " + m_factoryResponseXml, null);
        }
        // Rechecked after parsing, so a final status ends the loop without one more sleep.
        continueWait = m_isFactoryProcessing && !m_isFactoryAborting;
        if (continueWait)
        {
          SystemUtils.sleep(iterWait);
        }
      }
      if (m_isFactoryAborting || (continueWait && m_manager.m_wait != null))
      {
        return F_VIDEO_FACTORY_ABORT_ERR;
      }
    }
    catch (Exception exp)
    {
      successFlip = F_VIDEO_FACTORY_UNEXPECTED_ERR;
      Report.trace(null, null, exp);
    }
    return successFlip;
  }

  /**
   * Returns the wait limit in ms as input file size in bytes times the step's factor, clamped to
   * the step's min and max minutes. E.g. a 100000-byte file with factor 1 and min 5 gives 100000,
   * which is raised to 300000. A 10000000-byte file with max 60 is cut to 3600000.
   */
  protected long calculateTimeAllowed()
  {
    TimeOutData timeOut = m_manager.m_stepData.m_timeout;
    long factoryMinTimeoutMinutes = timeOut.m_min;
    long factoryMaxTimeoutMinutes = timeOut.m_max;
    long factoryTimeoutFactor = timeOut.m_factor;

    String nativeFile = m_manager.m_convProps.getProperty("InFilePath");
    // The size is taken from the manager's InFilePath conversion property, not from m_nativeFile;
    // a missing file has length 0 and so gets the minimum.
    long mediaFileSize = new File(nativeFile).length();
    long factoryMinTimeout = factoryMinTimeoutMinutes * 60000;
    long factoryMaxTimeout = factoryMaxTimeoutMinutes * 60000;
    long timeAllowed = mediaFileSize * factoryTimeoutFactor;
    if (timeAllowed < factoryMinTimeout)
    {
      timeAllowed = factoryMinTimeout;
    }
    else if (timeAllowed > factoryMaxTimeout)
    {
      timeAllowed = factoryMaxTimeout;
    }

   String traceMsg = new String("min time = " + factoryMinTimeoutMinutes +
                             ": max time = " + factoryMaxTimeoutMinutes +
                             ": time factor = " + factoryTimeoutFactor +
                             ": time allowed (in ms) = " + timeAllowed);
   Report.trace("refinery",traceMsg.toString(), null);

    return timeAllowed;
  }

  /**
   * Does nothing here and reports false.
   */
  protected boolean cleanupJob()
  {
    return false;
  }

  /**
   * Tries the delete up to three times without pausing. It returns true as soon as checkFile
   * reports -16 for the path, otherwise traces the failure and returns false. A null path returns
   * false at once.
   */
  protected boolean confirmFileDelete(String path)
  {
    if (path == null)
    {
      Report.trace("refinery", "confirmFileDelete was passed a 'null' path", null);
        return false;
    }
    int max_tries = 3;
    int tries = 0;
    Report.trace("refinery", "attempting to delete " + path, null);
    do
    {
      tries++;
      FileUtils.deleteFile(path);
      if (FileUtils.checkFile(path, true, true) == -16)
        return true;
    }
    while (tries < max_tries);
    Report.trace("refinery", "Failed to delete " + path, null);
    return false;
  }

  public String getFactoryResponseFile()
  {
    return m_factoryResponseXml;
  }

  /**
   * Sits beside the request file in the input dir, e.g. "/in/job42.xml_error.log"; waitOnFactory
   * treats its presence as a factory-reported error.
   */
  public String getFactoryErrorFile()
  {
    return m_jobInDir + m_jobID + ".xml_error.log";
  }

  public long getJobCreatedTime()
  {
    return Long.parseLong(m_jobCreateTime);
  }

  /**
   * Two jobs match when item ID, refinery staging dir, factory, input dir and refinery result dir
   * are all equal; job ID and create time are not compared. Each of these fields must be non-null
   * on this object.
   */
  public boolean equals(BasicVideoJob job)
  {
    boolean sameID = m_dID.equals(job.m_dID);
    boolean sameStaging = m_jobStageDirRefineryContext.equals(job.m_jobStageDirRefineryContext);
    boolean sameFactory = m_jobFactory.equals(job.m_jobFactory);
    boolean sameInDir = m_jobInDir.equals(job.m_jobInDir);
    boolean sameResultDir = m_jobResultDirRefineryContext.equals(job.m_jobResultDirRefineryContext);

    return sameID && sameStaging && sameFactory && sameInDir && sameResultDir;
  }

  public boolean sumbitJob()
  {
    return true;
  }

  public void markJobComplete() throws ServiceException
  {
    Report.trace("refinery", "marking job complete:" + m_jobID, null);
  }

  /**
   * Probes access by opening the file for append and closing it at once, which leaves the content
   * unchanged. It retries once a second up to 15 times and returns true only if every attempt
   * failed, logging that case. A missing file counts as not locked.
   */
  protected boolean isFileLocked(String file)
  {
    int secondsToWait = 15;
    int errCnt = 0;

    Report.trace("refinery", "Checking file access " + file, null);
    File f = new File(file);
    if (!f.exists())
    {
      return false;
    }
    FileOutputStream fos = null;
    boolean isLocked = true;
    errCnt = 0;
    while(isLocked && (errCnt < secondsToWait))
    {
      try
      {
        fos = new FileOutputStream(file, true);
        fos.close();
        isLocked = false;
      }
      catch (IOException ignore)
      {
        errCnt++;
        Report.trace("refinery", "File locked count:" + errCnt, null);
        SystemUtils.sleep(1000);
      }
    }
    if(isLocked)
    {
      Report.trace("refinery", "The file is locked " + file, null);
      m_manager.writeLogEntry(IdcMessageUtils.lc(
            "csCheckFileFailed", file));
    }
    return isLocked;
  }

  /**
   * Writes the request with factory-context paths, since the factory resolves them, to
   * m_requestXmlPath, then returns whether it validates against the video_request_xsd schema. Any
   * failure is rethrown wrapped in an IOException.
   */
  protected boolean writeRequest() throws IOException
  {
    String jobStagingPath = buildPathToStagedFile(F_FACTORY_CONTEXT);
    String resultDir = EnvUtils.convertPathToOSConventions(m_jobResultDirFactoryContext);
    try
    {
      Document xmlRequest = buildXMLTranscodeRequest(m_jobFactory, m_jobID, jobStagingPath, resultDir );
      writeXml(xmlRequest, m_requestXmlPath);
      return validateXml("video_request_xsd", m_requestXmlPath);
    }
    catch (Exception genExp)
    {
      throw new IOException(genExp);
    }
  }

  /**
   * Builds a transcode-request root with factory and id attributes and three text children in
   * order: input-file, output-dir and job-name, where job-name repeats the id.
   */
  protected Document buildXMLTranscodeRequest( String factoryName, String jobID, String inputVideo, String outputDir ) throws ParserConfigurationException
  {
    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
    Document xmlDoc = docBuilder.newDocument();

    Element requestRoot = xmlDoc.createElement("transcode-request");
    requestRoot.setAttribute("factory", factoryName);
    requestRoot.setAttribute("id", jobID);
    xmlDoc.appendChild(requestRoot);

    Node inputNode = xmlDoc.createElement("input-file");
    requestRoot.appendChild(inputNode);
    Text inputNdText = xmlDoc.createTextNode(inputVideo);
    inputNode.appendChild(inputNdText);

    Node outputNode = xmlDoc.createElement("output-dir");
    requestRoot.appendChild(outputNode);
    Text outText = xmlDoc.createTextNode(outputDir);
    outputNode.appendChild(outText);

    Node jobNode = xmlDoc.createElement("job-name");
    requestRoot.appendChild(jobNode);
    Text jobText = xmlDoc.createTextNode(jobID);
    jobNode.appendChild(jobText);

    return xmlDoc;
  }

  /**
   * Serializes the DOM to the path with indentation of 5 spaces; the indent-amount key is an
   * output property of the Apache XSLT processor. Transformer errors are traced and give false.
   */
  public static boolean writeXml(Document xmlDoc, String xmlPath)
  {
    try
    {
      TransformerFactory transfac = TransformerFactory.newInstance();
      Transformer trans = transfac.newTransformer();
      trans.setOutputProperty("indent", "yes");
      trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "5");
      DOMSource source = new DOMSource(xmlDoc);
      Result result = new StreamResult(new File(xmlPath));
      trans.transform(source, result);
      return true;
    }
    catch(TransformerException err)
    {
        Report.trace("damtranscode", null, err);        
        return false;
    }
  }

  /**
   * Validates an XML file against a schema produced from a named resource include. The .xsd is
   * written into the manager's working dir only when absent, so later runs reuse the file already
   * on disk.
   */
  public boolean validateXml(String xsdInclude, String xmlPath) throws IOException
  {
    //write the xsd to file
    String xsdPath = m_manager.m_workingDir + xsdInclude + ".xsd";
    
    String schemaContent = m_manager.m_scriptEvaluator.evaluateScript("<$include " + xsdInclude  + "$>");
    File xsdFile = new File(xsdPath);
    if(!xsdFile.exists())
    {
      FileUtils.writeFileRaw(schemaContent, xsdFile, "UTF-8", 1);        
    }
    SAXParserFactory factory = SAXParserFactory.newInstance();    
    TranscodeMsgValidator validateHandler = new TranscodeMsgValidator();
    // DTD validation stays off; checking comes from the schema attached below, and errors are
    // gathered by the handler instead of stopping the parse.
    factory.setValidating(false);
    factory.setNamespaceAware(true);    
    SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    try
    {
      factory.setSchema(schemaFactory.newSchema(new Source[] {new StreamSource(xsdPath)}));
      SAXParser parser = factory.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      Parser.setXMLParserFeatures(reader, false, true);

      // set the error handler
      reader.setErrorHandler(validateHandler);
      InputSource inputSource = new InputSource(xmlPath);
      reader.parse(inputSource);

      // When IgnoreTranscodeMessageValidation is true, schema errors are traced but the file still
      // counts as valid.
      if(validateHandler.hadErrors())
      {
        boolean ignoreMsgErrors = SharedObjects.getEnvValueAsBoolean("IgnoreTranscodeMessageValidation", false);
        if(ignoreMsgErrors)
        {
          Report.trace("damtranscode", "Validating xml: " + xmlPath + "; against xsd: " + xsdInclude + "; had errors: " + validateHandler.getNumErrors() + "; ignoring errors ", null);                                    
          return true;
        }
        Report.trace("damtranscode", "Validating xml: " + xmlPath + "; against xsd: " + xsdInclude + "; had errors: " + validateHandler.getNumErrors() + "; "+ validateHandler.getErrorBuffer().toString() , null);                        
        return false;
      }
      Report.trace("damtranscode", "Validating xml: " + xmlPath + "; against xsd: " + xsdInclude + "; successfully"  , null);                        
      return true;
    }
    catch(Exception e)
    {
      Report.trace("damtranscode", null, e);      
    }
    return false;
  }

  /**
   * Validity is only traced; the response is parsed and applied even when it fails the schema.
   * Each top node's properties are traced in verbose mode, and nodes with children go to
   * parseSubNodesToResultSets. It always returns true, and parse or read exceptions propagate to
   * waitOnFactory.
   */
  protected boolean readFactoryResults() throws Exception
  {
    boolean isValid = validateXml("video_response_xsd", m_factoryResponseXml);
    String rawXml = readFile(m_factoryResponseXml);
    Report.trace("damtranscode", "read xml msg: " + rawXml+"\nis valid:" + isValid, null);    
    StringReader reader = new StringReader(rawXml);
    ExtendedXmlDataMerger dataMerger = new ExtendedXmlDataMerger();

    dataMerger.parse(reader, null);

    Vector topNodes = (Vector)dataMerger.getNodes();
    for (int i = 0; i < topNodes.size(); i++)
    {
      PropertiesTreeNode node = (PropertiesTreeNode)topNodes.elementAt(i);
      if (SystemUtils.m_verbose) Report.trace("refinery", "node:" + i + " is '" + node.m_name + "' value is '" + node.m_value + "'", null);
      Properties props = node.m_properties;
      Enumeration enumer = props.keys();
      while(enumer.hasMoreElements())
      {
        String key = (String)enumer.nextElement();
        String value = props.getProperty(key);
        if (SystemUtils.m_verbose) Report.trace("refinery", "\t" + key + " = " + value, null);
      }
      if(node.m_subNodes != null)
      {
        parseSubNodesToResultSets(node);
      }
    }
    return true;
  }

  /**
   * Walks the response tree recursively, turning known child nodes into result-set rows or state
   * changes.
   */
  protected void parseSubNodesToResultSets(PropertiesTreeNode parentNode)
  {
    boolean isKeyFrameData = false;
    boolean isCCData = false;

    Vector subNodes = parentNode.m_subNodes;
    for(int j = 0; j < subNodes.size(); j++)
    {
      PropertiesTreeNode subNode = (PropertiesTreeNode)subNodes.elementAt(j);
      String nodeName = subNode.m_name;
      if (SystemUtils.m_verbose) Report.trace("refinery", "\t\tsub-node:" + j + " is '" + nodeName + "' value is '" + subNode.m_value + "'", null);
      Vector rowLoader = new Vector();
      Properties props = subNode.m_properties;
      // While the job is still processing, a status node updates the flags and returns at once, so
      // its later siblings under the same parent are not visited in this pass. The status message
      // is the value of the node's first child.
      if (m_isFactoryProcessing && nodeName.equals("status"))
      {
        String state = props.getProperty("state");
        PropertiesTreeNode msgNode = (PropertiesTreeNode)subNode.m_subNodes.elementAt(0);
        String curStatus = msgNode.m_value;
        if(m_currentFactoryMsg == null || !curStatus.equalsIgnoreCase(m_currentFactoryMsg))
        {
          m_currentFactoryMsg = curStatus;
          Report.trace("refinery", "processing state: " + state+ " -- processing msg: " + m_currentFactoryMsg, null);
        }
        // "processing" keeps waitOnFactory polling and "failure" sets the abort flag; any other
        // state ends processing without an abort.
        m_isFactoryProcessing = state.equals("processing");
        m_isFactoryAborting = state.equals("failure");
        return;
      }

      if (nodeName.equals("time-metadata"))
      {
        if (props != null)
        {
          String nodeType = props.getProperty("type");
          if (nodeType != null)
          {
            isKeyFrameData = nodeType.equals("KeyFrames");
            isCCData = nodeType.equals("Closed Captions");
            if (isKeyFrameData)
            {
              String path = subNode.m_value;
              // The rendition name is the path up to its last dot, e.g. "frames/kf001.jpg" gives
              // "frames/kf001". It is written both to the manifest and to the key-frame row so the
              // two can be matched.
              int dotindx = path.lastIndexOf('.');
              String rendName = path.substring(0,dotindx);
              rowLoader.addElement(rendName);
              rowLoader.addElement("Key Frame");
              rowLoader.addElement(path);
              rowLoader.addElement("");
              rowLoader.addElement("");
              rowLoader.addElement("KeyFrame");
              m_manifest.addRow(rowLoader);
              rowLoader =  new Vector();
              rowLoader.addElement(props.getProperty("start-time"));
              rowLoader.addElement(props.getProperty("end-time"));
              rowLoader.addElement(rendName);
              m_keyFramesSet.addRow(rowLoader);
            }
            else if (isCCData)
            {
              rowLoader.addElement(props.getProperty("start-time"));
              rowLoader.addElement(props.getProperty("end-time"));
              rowLoader.addElement(subNode.m_value);
              m_ccSet.addRow(rowLoader);
            }
          }
        }
      } // time-metadata
      else if (subNode.m_name.equals("product"))
      {
        // The product name is shared by every media row made from this product node.
        String prodName = subNode.m_properties.getProperty("name");
        int numProdSubNodes = subNode.m_subNodes.size();
        // product sub-nodes come in pairs: the file node followed by its properties node
        for(int n = 0; n < numProdSubNodes; n = n+2)
        {
          rowLoader = new Vector();
          PropertiesTreeNode prodSubNode = (PropertiesTreeNode)subNode.m_subNodes.elementAt(n);
          String productFileName = prodSubNode.m_value;
          String productFileExtension = FileUtils.getExtension(productFileName);
          PropertiesTreeNode prodPropsNode = (PropertiesTreeNode)subNode.m_subNodes.elementAt(n + 1);
          String list = new String();
          if (prodPropsNode  != null)
          {
            Properties mediaProps = prodPropsNode .m_properties;
            Enumeration enumer = mediaProps.keys();
            while (enumer.hasMoreElements())
            {
              String key = (String) enumer.nextElement();
              String value = mediaProps.getProperty(key);
              // Joins the properties as key=value pairs, each followed by a comma, e.g.
              // "width=320,bitrate=500,". Order follows Properties enumeration, which is not
              // sorted.
              list += key + "=" + value + ",";
            }
          }
          rowLoader.addElement(prodName);
          rowLoader.addElement("");
          rowLoader.addElement(productFileName);
          rowLoader.addElement(productFileExtension);
          // Marks every product file as local; location ID and type are left empty.
          rowLoader.addElement("true");
          rowLoader.addElement("");
          rowLoader.addElement(list);
          m_mediaSet.addRow(rowLoader);
        }
      }
      else if (subNode.m_name.equals("KeyFrameHeight") ||
               subNode.m_name.equals("KeyFrameWidth"))
      {
        // Key-frame dimensions go into m_parameters under the node name, replacing any earlier
        // value.
        m_parameters.put(subNode.m_name, subNode.m_value);
      }

      // Recursion reaches nested nodes of every kind, including those already handled above.
      if (subNode.m_subNodes != null)
      {
        parseSubNodesToResultSets(subNode);
      }
    }
  }

  /**
   * Joins lines with no separator, e.g. "<a>" and "<b/>" on two lines become "<a><b/>".
   * Whitespace-only line breaks in XML are dropped this way, but a line break inside text content
   * is removed too.
   */
  protected String readFile(String file) throws IOException
  {
    BufferedReader br = FileUtils.openDataReader(file);
    String line = null;
    String buf = "";
    try
    {
      while((line = br.readLine()) != null)
      {
        buf += line;
      }
    }
    finally
    {
      br.close();
    }
    return buf;
  }

  protected boolean isNewJob() throws ServiceException
  {
    return true;
  }


  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
  }

 /**
  * Column layout for stored job records; each entry's trailing comment gives its meaning.
  */
 protected final String[] F_JOB_COLUMNS =
  {
    "dID",                              // content item ID
    "jobCreateTime",                    // time that the 'transcode' request was made; milliseconds since 1970
    "jobID",                            // unique identifying job name
    "jobFileName",                      // the name of the item to be processed 
    "jobStagingDir",                    // local version of the dir where the item to be processed is stored. This path is the one Refinery tools use
    "jobInDir",                         // local path to write request files to
    "jobResultDir",                     // local path where the job results and response file are found
    "jobFactory",                       // factory to be used for this job
    "jobStagingDirFactoryContext",      // if null, Refinery and factory use same local path; otherwise, use this path as the job's staging dir
    "jobResultDirFactoryContext"        // result path as used by the factory - currently always set equal to jobResultDir
  };

 /**
  * Shared by all instances and reassigned by each constructor; init reads it to place the current
  * job data file.
  */
 protected static String m_currentJobsDir=null;
 protected static final String F_SUBMITTED_JOB = "SubmittedJob";

}
