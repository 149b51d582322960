/*
 * Turns the rows of a rendition set table into rendition files and records one result for each
 * attempted rendition. A caller first checks a set with validateRenditionSet and then passes it to
 * processConversions. processConversions walks the rows, builds a conversion engine for each named
 * row through computeEngineInfo and loadClassEngine, and calls createRendition. createRendition
 * computes an output folder under the step's working directory, publishes paths to the step's
 * script binder, runs the engine and appends a DamRenditionResultsHelper to m_renditionResults.
 * The RENDITION_TYPE given at construction decides the folder layout, the command line engine
 * class and how the output file name is found.
 */
package cymevik.dam.utils;

import cymevik.convert.engines.BaseCodeStep;
import cymevik.dam.data.ExtraRenditionsDataManager;
import cymevik.dam.image.ImageConversionEngineInterface;
import cymevik.dam.image.ProcessExtraRenditions;
import cymevik.data.StepResult;
import cymevik.queue.ConversionJobsManager;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;
import zendatra.util.IdcVector;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides helper methods for creating renditions from a rendition
 * set. It handles both image and video rendition types.
 * 
 */
public class DamRenditionProcessor
{
  /**
   * Selects how output folders are laid out, which command line engine class is used when an
   * engine key resolves to an application path, and how the produced file name is found.
   */
  public enum RENDITION_TYPE {
    /**
     * Generate image type renditions, each written into its own freshly emptied folder.
     */
    image,
    /** Generate video type renditions. */
    video,                      
  }
  
  // ########################################
  // ##  STUCTURES FOR REPORTING INFORMATION
  // ########################################

  /**
   * the column names of the rendition manifest.
   */
  public static final String[] MANIFEST_COLUMNS = { "extRenditionName",
      "extRenditionDescription", "extRenditionPath",
      "extRenditionOriginalName", "extRenditionParams", "extRenditionType" };

  /** this is used as the result path of a rendition that could not be converted. */
  public final String NOT_CONVERTED = "<Not Converted>";
  
  // ########################################
  // ## DATA STRUCTURES REQUIRED BY PROCESSOR.
  // ########################################

  public ExtraRenditionsDataManager m_extraRenditionData;
  /**
   * Grows by one entry for every createRendition call that is not cut short by an abort, including
   * calls whose source is missing or whose engine reported an error.
   */
  public IdcVector<DamRenditionResultsHelper> m_renditionResults;

  // ########################################
  // ##  INSTANCE PROCESS VARIABLES.
  // ########################################

  /** Calling step, used for infrastructure. */
  public BaseCodeStep m_step;

  /** Used for progress and reporting. */
  public StepResult m_stepResult;

  /**
   * Fixed at construction; read by createRendition and computeEngineInfo to choose between the
   * image and video branches.
   */
  protected RENDITION_TYPE m_type;

  /**
   * The step must already hold its StepResult, because failures found by validateRenditionSet are
   * reported through that same object.
   */
  public DamRenditionProcessor (BaseCodeStep step, RENDITION_TYPE type)
  {
    m_step = step;
    m_stepResult = step.m_stepResult;
    // Built from the step, it supplies every named table used here: the rendition sets,
    // ImageEngineData and ExtensionFormatMap.
    m_extraRenditionData = new ExtraRenditionsDataManager (step);
    m_renditionResults = new IdcVector<DamRenditionResultsHelper> ();
    m_type = type;
  }
  
  /**
   * Validate a rendition set (aka "Image.ExportImageFormats")
   * by checking for duplicates.
   * 
   * @param renditionSetName
   * @param allowMissing - if the set isn't found and this is false, the step is failed; null is returned either way
   * @return the validated set, or null if it is missing or has duplicates
   */
  public DataResultSet validateRenditionSet(String renditionSetName, boolean allowMissing)
  {
    DataResultSet renditionSet = m_extraRenditionData.getConversionSetTable(renditionSetName);
    if (renditionSet == null)
    {
      if ( ! allowMissing)
      {
        m_stepResult.forceFailure (IdcMessageUtils.lc ("csRenditionSetNotDefinedError", renditionSetName), null);
      }
      return null;
    }

    Report.trace("refinery", "validating set: " + renditionSetName, null);
    // check for duplicates
    Map<String,String> dupTester = new HashMap<String,String> ();
    // Names are read by column position so that a truncated name can be written back into the same
    // row vector.
    int extRenditionNameIndx = renditionSet.getFieldInfoIndex ("extRenditionName");
    for (renditionSet.first (); renditionSet.isRowPresent (); renditionSet.next ())
    {
      Vector<String> row = renditionSet.getCurrentRowValues ();
      String extRendName = row.elementAt (extRenditionNameIndx);

      // the default name is used for the directories. truncate if needed.
      if (extRendName.length() > 30)
      {
        // Truncation happens before the duplicate check, so two names that share their first 30
        // characters collide; for example, two 35 character names that differ only in their last
        // five characters count as one.
        String tmpName = extRendName.substring (0, 30);
        Report.trace("refinery",
            "The rendition name '" + extRendName + "' to too long; name truncated: '" + tmpName + "'", null);
        extRendName = tmpName;
        row.setElementAt (extRendName, extRenditionNameIndx);
      }

      // check to see if the name already exists.
      String lowerName = extRendName.toLowerCase ();
      // The check ignores case because the lowercased name is the key: 'Thumb' followed by 'thumb'
      // fails the step and returns null.
      if (dupTester.containsKey (lowerName))
      {
        Report.trace("refinery",
            "The rendition '" + extRendName + "' is defined twice", null);
        m_stepResult.forceFailure (IdcMessageUtils.lc ("csRenditionSetHasDubplicatesError", renditionSetName, extRendName), new StackTrace());
        return null;
      }
      dupTester.put (lowerName, "1");
    }
    return renditionSet;
  }

  /**
   * create renditions from an ExportImageFormats and add the result to
   * m_renditionResults. If things go bad, it is reported only with a log, so
   * that processing can continue on with other's images.
   * 
   * @param renditionSet the set of renditions to create. 
   * @return true if one or more renditions were created.
   * @throws ServiceException 
   */
  public boolean processConversions (DataResultSet renditionSet)
      throws ServiceException
  {
    // Reassigned on every named row; each engine is cleaned up before the next is built, and the
    // engine of the last named row, if it loaded, is cleaned up after the loop.
    ImageConversionEngineInterface conversionEngine = null;
    boolean createdRendition = false;
    // Cleared after the first row whatever that row contains, so the shared video folder is wiped
    // only when the very first row has a name.
    boolean isFirstRendition = true;
    // the rendition name could be empty on any row, so we have to be checking
    // each time.
    for (renditionSet.first (); renditionSet.isRowPresent (); renditionSet.next ())
    {
      
      String extRendName = renditionSet.getStringValueByName ("extRenditionName");
      if (extRendName == null || extRendName.length() <= 0)
      {
        // no name.
        m_step.writeLogEntry(IdcMessageUtils.lc ("csRenditionSetNotDefinedError"));
      }
      else
      {
        
        // Every video rendition writes into the same vidoutput folder, so it is emptied once here
        // rather than once per row in createRendition.
        if (isFirstRendition && m_type == RENDITION_TYPE.video) {
          // perform video output directory cleanup here to avoid having to reinit in a loop
          String outputDir = m_step.m_workingDir + "vidoutput" + "/";
          FileUtils.deleteDirectory(new File(outputDir), true);
          FileUtils.checkOrCreateDirectory(outputDir, 99);      
        }
        
        // get the engine. if it can't be initialized, log it and skip this rendition.
        String engine = renditionSet.getStringValueByName("extEngine");
        // A fresh engine is computed for every row, since each row may name a different engine in
        // extEngine.
        if (conversionEngine != null)
        {
          conversionEngine.cleanup();
        }
        conversionEngine = computeEngineInfo (engine);
        
        if(conversionEngine == null)
        {
          m_step.writeLogEntry(IdcMessageUtils.lc("csRenditionEngineCouldNotBeInited", extRendName, engine));
        }
        else
        {
          // get the engine info. if the engine requires exclusive access, then do it here
          String exclusiveLockName = conversionEngine.getFlagValue("exclusiveMutexName");
          boolean exclusiveStep = false;
          // An empty flag value means no exclusive access is needed; a non-empty value names the
          // mutex acquired before and released after this row's conversion.
          if (exclusiveLockName.length() > 0) {
            ConversionJobsManager.getExclusiveAccess(exclusiveLockName);
            exclusiveStep = true;
          }
            
          try {
            // run a conversion
            createRendition (renditionSet, conversionEngine);
            // Set as soon as a conversion is attempted, even if the engine then reports an error, so
            // the return value means at least one row reached an engine.
            createdRendition = true;
          } finally {
            // end exclusive access
            if (exclusiveStep) {
              ConversionJobsManager.releaseExclusiveAccess(exclusiveLockName);
            }
          }
        }
      }
      
      // Logged for every row, including unnamed ones, in which case the name argument is null or
      // empty.
      m_step.writeLogEntry (IdcMessageUtils.lc ("csRenditionFileFinished", extRendName));
      isFirstRendition = false;
    }

    if (conversionEngine != null)
    {
      conversionEngine.cleanup();
    }
    return createdRendition;
  }

  /**
   * create a rendition, handle the bad parts, and add the result to
   * m_renditionResults.
   * 
   * @param renditionSet a renditionSet that contains the row that defines the singe rendition to be created.
   * @param conversionEngine -- if not null, this is the conversion engine to use.
   * @throws ServiceException
   */
  public void createRendition (DataResultSet renditionSet, ImageConversionEngineInterface conversionEngine)
      throws ServiceException
  {
    // Starts as true so that the missing source and missing engine paths are recorded as errors;
    // only the engine's own report can clear it.
    boolean rendHadErr = true;
    IdcMessage statusMsg = null;
    String resultFile = null;
    String outputDir = null;
    String outName = null;
    Properties vidProps = null;
        
    String extRendName = renditionSet.getStringValueByName ("extRenditionName");
    String engine = renditionSet.getStringValueByName ("extEngine");
    String extType = renditionSet.getStringValueByName ("extType");
    String sourceFile = renditionSet.getStringValueByName ("extSourceFile");
    String params = renditionSet.getStringValueByName ("extParameters");
    String description = renditionSet.getStringValueByName ("extDescription");

    m_step.writeLogEntry (IdcMessageUtils.lc ("csStartCreateRendition", extRendName, extType));
    if (conversionEngine != null)
    {
      // The extSourceFile value is a script, so the real input path is known only after
      // evaluation; an empty result or a path that checkFile rejects stops this rendition before
      // any folder is made.
      sourceFile = m_step.m_scriptEvaluator.evaluateScript (sourceFile);
      if (sourceFile == null || sourceFile.length() == 0 || FileUtils.checkFile(sourceFile, true, false) != 0)
      {
        resultFile = NOT_CONVERTED;
        statusMsg = IdcMessageUtils.lc ("csRenditionFailedNoSourceError", extRendName);
        m_step.writeLogEntry(statusMsg);
      }
      else
      {
        String vidOutputExtension = null;

        // compute the output dir for the rendition.
        switch (m_type) {
          case image:
                // Example: the name 'Thumb' on row 2 gives outName 'thumb' and the folder
                // '<workingDir>thumb2/'; a name with a character outside the 7-bit range on row 3
                // gives 'rendition_3' and '<workingDir>rendition_3/'.
                int rowIndex = renditionSet.getCurrentRow();
                boolean isNameClean = is7bitClean(extRendName);
                if (isNameClean)
                {
                  outName = extRendName.toLowerCase();
                  outputDir = m_step.m_workingDir + extRendName.toLowerCase() + rowIndex + "/";
                }
                else
                {
                  // the rendition name isn't 7 bit clean. use a name we know is okay.
                  outName = "rendition_" + rowIndex;
                  outputDir = m_step.m_workingDir + "rendition_" + rowIndex + "/";
                }
                // clean up any existing output directory and create it anew.
                FileUtils.deleteDirectory(new File(outputDir), true);
                // The folder is emptied first because the success branch takes whatever single
                // file it finds there as the result.
                FileUtils.checkOrCreateDirectory(outputDir, 99);      
            break;
          case video:
            vidProps = new Properties();
            // the video properties follow the first '|' in extType as a comma separated list
            int separatorindx = extType.indexOf('|');
            // Example: the extType 'keyframes|outputExtension=jpg' yields outputExtension=jpg;
            // without a '|', indexOf gives -1 and the whole extType is parsed.
            String vidPropsStr = extType.substring(separatorindx+1);
            StringUtils.parsePropertiesEx(vidProps, vidPropsStr, ',', '\\', '=');
    
            vidOutputExtension = vidProps.getProperty("outputExtension");
            outputDir = m_step.m_workingDir + "vidoutput" + "/";
            // Video output keeps the rendition name as given, not lowercased, and shares the
            // folder emptied once in processConversions.
            outName = extRendName;
            break;
        }

        Report.trace("refinery", "creating rendition in: " + outputDir, null);

        // WRITE THE FILE!
        String outFileNoExtension = outputDir + outName;
        // set these in the context; if possible the conversion engine can
        // maintain state.
        m_step.m_cxt.setCachedObject("RenditionOutputDir", outputDir);
        // Both values are cached before the engine runs so that the engine can read them from the
        // context.
        m_step.m_cxt.setCachedObject("RenditionName", extRendName);
        String pathStyle = conversionEngine.getFlagValue("PathStyle");
        // Only the input and output file paths are converted; outDir in the binder and the cached
        // folder keep the working directory form.
        if (pathStyle.equals("OS_STYLE"))
        {
          // the parameters could contain absolute paths, so convert
          // them.
          sourceFile = EnvUtils.convertPathToOSConventions (sourceFile);
          outFileNoExtension = EnvUtils.convertPathToOSConventions (outFileNoExtension);
        }

        // make the rendition name and in/out paths available to script evaluation
        Properties structBuilder = new Properties();
        structBuilder.put("extRenditionName", extRendName);
        structBuilder.put("inFile", sourceFile);
        structBuilder.put("outDir", outputDir);
        structBuilder.put("outFile", outFileNoExtension);
        // Merging these lets extParameters refer to inFile, outFile, outDir and extRenditionName
        // when the parameters are evaluated below.
        m_step.m_scriptEvaluator.mergerToBinder (structBuilder);
    
        // compute the subsitution replacements for the engine parameters,
        // quoting the inFile and outFile tokens if the engine asks for it.
        String passPathStyle = conversionEngine.getFlagValue("PassPathStyle");
        // Quotes are added to the unevaluated template so that the substituted paths, which may
        // hold spaces, end up inside them.
        if ( passPathStyle.equals("QUOTED_PATH")) {
          params = addQuotesToToken(params, "<$inFile$>");
          params = addQuotesToToken(params, "<$outFile$>");
        }
        String engineParameters = m_step.m_scriptEvaluator.evaluateScript (params);
  
        // launch the conversion engine on the file.
        conversionEngine.launchEngine(engineParameters, m_step.m_stepData.m_timeout, sourceFile,
            IdcMessageUtils.lc ("csRenditionCreateStatus", extRendName));
      
        // if we were aborted, then just turn around now.
        if (m_step.m_wait != null && m_step.m_wait.isAborting())
        {
          // An abort leaves without adding a result, so m_renditionResults has no entry for this
          // rendition.
          return;
        }
    
        // From here on rendHadErr reflects only the engine's report; a missing output file does
        // not set it.
        rendHadErr = conversionEngine.engineReportedError();
        if (rendHadErr)
        {
          // the result is an error message
          String engineError = conversionEngine.buildErrorMessage();
          if (engineError == null) {
            engineError = "<No error message returned by conversion engine>";
            Report.trace("refinery", "Engine returned error, but the process STDERR was null", null);
          }
          statusMsg = IdcMessageUtils.lc ("csRenditionCreateFileError", extRendName, engineError);
          m_step.writeLogEntry (statusMsg);
        }
        else
        {
          // determine the name of the output from the engine using the extType input. 
          switch (m_type) {
            case image:
              String[] resultList = FileUtils.getMatchingFileNames(outputDir, "*.*");
              int numResults = resultList.length;
              // Only a folder holding exactly one file yields a result name; zero files or several
              // files leave resultFile null and only trace the count.
              if (numResults == 1) {
                resultFile = resultList[0];
              }
              else if (numResults > 1) { // strange, should only be one.
                Report.trace("refinery", "Strange, engine produced " + numResults + "files", null);
              }
              else if (numResults == 0) {
                Report.trace("refinery", "Couldn't find any files, but engine reported success", null);
              }
              break;
            case video:
              if (extType.startsWith("video")) {
                // Example: the name 'clip' with outputExtension 'mp4' gives 'clip.mp4'; keyframes
                // with 'jpg' give the pattern '*.jpg', since several files share the folder.
                resultFile = outName + "." + vidOutputExtension;
              }
              else if (extType.startsWith("keyframes")) {
                // keyframes produce several files; match them by extension
                resultFile = "*." + vidOutputExtension;
              }
              break;
          }
        
          m_step.writeLogEntry (IdcMessageUtils.lc ("csRenditionCreateFileSuccess",
            extRendName, outputDir + resultFile));
          Properties results = new Properties();
          // The full path is published to the binder under the rendition name plus 'Result', such
          // as 'thumbResult', for later script evaluation.
          results.put (extRendName + "Result", outputDir + resultFile);
          m_step.m_scriptEvaluator.mergerToBinder (results);
        }
      }
    }
    else
    {
      // Reached only when a null engine is passed in; outputDir stays null on this path.
      resultFile = NOT_CONVERTED;
      statusMsg = IdcMessageUtils.lc ("csRenditionEngineNotValidError", extRendName);
      m_step.writeLogEntry(statusMsg);
    }

    // add the rendition to the results.
    DamRenditionResultsHelper result = new DamRenditionResultsHelper();
    // The format argument is always the fixed text image/notused, and vidProps is set only for
    // video renditions that got as far as parsing extType.
    result.init(extRendName, description, engine, extType,
        "image/notused", resultFile, outputDir, rendHadErr, statusMsg);
    result.m_vidProps = vidProps;
    m_renditionResults.add(result);
  }
  

  /**
   * Helper method to quote the "input" and "output" tokens that represent paths.
   * Some commands require this to properly parse paths with blanks.
   * 
   * @param text to look in
   * @param tokenToQuote - the name of the <$this$> token to quote
   */
  public  String addQuotesToToken(String text, String tokenToQuote)  {
    // Only the first occurrence locates the span, which runs from the token to the next space or
    // the end of the text, so any text attached to the token is quoted with it; for example '-o
    // <$outFile$>.png -q' becomes '-o "<$outFile$>.png" -q'.
    int tokIndx = text.indexOf(tokenToQuote);
    if (tokIndx >= 0) {
      // search for the next "space" after the token
      int tokEnd = text.indexOf(" ", (tokIndx + 1));
      if (tokEnd < 0) {
        tokEnd = text.length(); // space not found, so to end of content
      }
      tokenToQuote = text.substring(tokIndx, tokEnd);
      // check to see if already has quotes around the substring
      String quoted = "\"" + tokenToQuote + "\"";
      // If the quoted span is already present, the text is returned unchanged; otherwise replace
      // quotes every occurrence of the span.
      if (text.indexOf(quoted) >= 0) {
        return text;
      }
      return text.replace(tokenToQuote, quoted);
    }
    return text;
  }
   
    
  /**
   * Takes the part after the last dot of classpath as the class name, so
   * cymevik.dam.image.ImageConversionCommandLine gives ImageConversionCommandLine, and hands
   * both to the class factory with an error message naming the engine. A ServiceException is
   * traced and logged and null is returned, which callers treat as an engine that could not load.
   */
  public ImageConversionEngineInterface loadClassEngine (String engineName, String classpath)
  {
    int dot = classpath.lastIndexOf(".");
    String className = classpath;
    if (dot > 0)
    {
      className = classpath.substring (dot + 1);
    }
    try
    {
      ImageConversionEngineInterface imp = (ImageConversionEngineInterface) ComponentClassFactory.createClassInstance(
          className, classpath, LocaleUtils.encodeMessage (
              "csImageConversionEngineDataError", null, engineName, classpath));
      return imp;
    }
    catch (ServiceException badClass)
    {
      Report.trace(null, null, badClass);
      m_step.writeLogEntry(IdcMessageUtils.lc(badClass));
    }
    return null;
  }

  /**
   * evaluate the engineKey as a script; if it gives the path to an existing
   * application, use it. Otherwise look the name up in the ImageEngineData
   * list of engines. If found, return a properly configured conversion engine.
   * 
   * @return engine a reference to conversion engine described by the engineKey.
   *          May be null of the named engine could not be initialized.
   * @throws ServiceException
   */
  public ImageConversionEngineInterface computeEngineInfo (String engineKey)
      throws ServiceException
  {
    ImageConversionEngineInterface engine = null;
    // the engine key is used as a means to get the engine specific data
    // and tell the generator how to use the command line output.
    if (engineKey != null)
    {
      // NOTE: tied to the set called ImageEngineData
      String iedPath = null;
      String iedFlags = null;
      String iedEngineClass = null;

      // compute the path to the engine. The engine key is either a name in the ImageEngineData table
      // or the path to the application.
      String path = m_step.m_scriptEvaluator.evaluateScriptEx (engineKey, true);
      // A key that evaluates to an existing file points straight at an application, so fixed flags
      // are used that treat a non-zero return code as an error.
      if (path != null && path.length() > 0 &&  FileUtils.checkFile(path, true, false) == 0)
      {
        // the engine data is defined as a direct reference to an application
        iedPath = path;
        iedFlags = "IndicatesError=RETURNCODE_NONZERO";
        // each rendition type uses its own command line class; ImageAlchemy
        // also gets its own way of building error messages.
        switch (m_type) {
          case image:
            iedEngineClass = "cymevik.dam.image.ImageConversionCommandLine";
            // Only an image key written as the ImageAlchemy script token, ignoring case, gets the
            // extra error message flag, and the key is then replaced by the plain name passed to
            // the engine.
            if (engineKey.equalsIgnoreCase("<$ImageAlchemy$>")) {
              iedFlags += ",BuildErrorMessage=ImageAlchemy";         
              engineKey = "ImageAlchemy";
            }
            break;
          case video:
            iedEngineClass = "cymevik.dam.video.VideoConversionCommandLine";
            break;
        }
      }
      else
      {
        // get engine data from the ImageEngineData table. find "matching returnes the list
        // of values in the row, so iedPath = field indx 1 and iedFlags = field indx 2
        // and iedEngineClass = field indx 3
        DataResultSet conversionEngineData = m_extraRenditionData.getConversionSetTable(
          "ImageEngineData");
        // Column 0 of ImageEngineData holds the key; a missing row leaves all three values null,
        // which is traced below instead of throwing.
        Vector engineData = conversionEngineData.findRow(0, engineKey);
        if (engineData != null)
        {
          iedPath =  (String) engineData.elementAt(1);
          iedFlags = (String) engineData.elementAt(2);
          iedEngineClass = (String) engineData.elementAt(3);
        }
      }

      // if we have all of path, class and flags, then try and load it.
      if (iedPath == null || iedFlags == null || iedEngineClass == null)
      {
        Report.trace("refinery", "the rendition engine '" + engineKey +
            "' with class '" + iedEngineClass + "' flags '" + iedFlags +
            "' path '" + iedPath + "' could not be loaded", null);
      }
      else
      {
        engine = loadClassEngine (engineKey, iedEngineClass);
      }

      // INIT THE ENGINE.
      if (engine != null)
      {
        Map<String, String> flags = null;
        if (iedFlags != null)
        {
          // The comma separated flag string becomes the map handed to init together with the key,
          // path and context.
          flags = ProcessExtraRenditions.buildFlags (iedFlags);
        }
        engine.init (engineKey, iedPath, flags, m_step.m_cxt);

        // initialize the engine and make sure it works
        boolean pathValid = engine.validateEngine();
        if (!pathValid)
        {
          m_step.writeLogEntry(IdcMessageUtils.lc ("csRenditionEngineCouldNotBeInited2",
              engineKey, iedEngineClass, iedPath));
          engine = null;
        }
      }
    }
    return engine;
  }

  
  /**
   * Given the path to a file, try and compute the mime type to use
   * when adding the content to the content server. First check to see if there
   * is a mapping in the ExtensionFormatMap table, then check to see if
   * the extension has an association to a MIME type in the BaseMimeTypes
   * table, and finally default to image/x-unknown.
   * 
   * @param path the path to the file.
   * @return the format to use when adding the file to the content server.
   * @throws DataException
   */
  public String getFormat (String path)
      throws ServiceException, DataException
  {
    String format = null;
    // Example: for 'thumb2/thumb.png' the extension 'png' is matched against column 0 of
    // ExtensionFormatMap first, then against the FileExtension column of BaseMimeTypes.
    String ext = FileUtils.getExtension (path);
    DataResultSet formatMap = m_extraRenditionData.getConversionSetTable("ExtensionFormatMap");
    if (formatMap != null)
    {
      List row = formatMap.findRow(0, ext, 0, 2);
      if (row != null)
      {
        // Reads the format from the current row, relying on findRow having moved to the matching
        // row.
        Map<String, String> map = formatMap.getCurrentRowMap ();
        format = map.get ("format");
      }
    }
    
    // if not yet found, check the base mime types.
    if (format == null)
    {
      DataResultSet baseMimeTypes = SharedObjects.getTable("BaseMimeTypes");
      // The FileExtension column is required here, and a DataException is the declared way out if
      // it cannot be found.
      int fileExtensionIndx = ResultSetUtils.getIndexMustExist(baseMimeTypes, "FileExtension");
      List row = baseMimeTypes.findRow(fileExtensionIndx, ext, 0, 2);
      if (row != null)
      {
        Map<String, String> map = baseMimeTypes.getCurrentRowMap();
        format = map.get("MimeType");
      }
    }
    
    // if not yet found, default to image/x-unknown
    if (format == null)
      format = "image/x-unknown";
    return format;
  }

  /**
   * check whether text has all characters with values between 0 and 127
   */
  public boolean is7bitClean (String text)
  {
    // An empty string passes because the loop never runs.
    for (int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      if ((ch < 0) || (ch > 127)) { return false; }
    }
    return true;
  }

  /**
   * Returns a fixed release descriptor built from the revision keyword and ignores its argument.
   */
  public static Object idcVersionInfo(Object obj)
  {
    String rev = "$Rev: 152873 $";
    return "releaseInfo=dev,releaseRevision=" + rev;
  }
}
