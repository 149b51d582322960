/*
 * Runs an external XML export engine as one conversion step and stores its output either as the
 * primary web-viewable file or as an additional XML rendition. initStep builds the rendition and
 * export helpers and must run before convert. convert works in a fixed order: it resolves the
 * flavor and its version id, writes the engine resource with an optional schema or DTD reference,
 * runs the engine into a per-job xml directory, and optionally copies extra files the engine
 * produced. loadResults then publishes whatever m_convertedFile points to, which convert may have
 * moved to the rendition path.
 */
package cymevik.convert.engines;

import cymevik.data.AdditionalRenditionUtils;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.SystemUtils;
import zendatra.data.DataResultSet;
import zendatra.shared.Features;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class XmlExport extends BaseCodeStep
{
  /**
   * Used only when the XML is not primary, to register the XML rendition, get its file path and
   * order renditions in loadResults.
   */
  protected AdditionalRenditionUtils m_rendUtils;

  protected XmlExportDriver m_exportUtils;

  /**
   * Set by convert from the step's "action" parameter and read again by loadResults, so convert
   * must run first.
   */
  protected boolean m_xmlIsPrimary;

  /**
   * @see BaseCodeStep#initStep()
   */
  public void initStep()
  {
    m_rendUtils = new AdditionalRenditionUtils(m_cxt);
    m_exportUtils = new XmlExportDriver(m_cxt);
    // Clears any XML path cached by an earlier step, so later steps never see a stale file if this
    // step fails.
    m_cxt.setCachedObject("CurrentXMLFile", null);
  }

  /**
   * @see BaseCodeStep#convert()
   */
  public void convert() throws Exception
  {
    String xmlOutputId, dataVal;

    // Flavor ids are reduced to a short name by prefix, so any "FI_XML_FLEXIONDOC..." id becomes
    // "FlexionDoc". A value matching neither prefix is kept as it is and is rejected below unless
    // it already equals "FlexionDoc" or "SearchML".
    dataVal = getConversionFromStepDataSetting(m_stepData, "xmlflavor");  //$NON-NLS-1$
    if (dataVal.startsWith("FI_XML_FLEXIONDOC"))
    {
      dataVal = "FlexionDoc";
    }
    else if (dataVal.startsWith("FI_SEARCHML"))
    {
      dataVal = "SearchML";
    }

    /*
     From ContentAccess feature level 8.3.2.5499 on, the version of the
     selected flavor is looked up in ContentAccessFeatureXmlVersionMap for
     the current feature level. Older feature levels use the latest version.
    */
    xmlOutputId = null;
    String caFeatureLevel = (String)Features.getLevel("ContentAccess");
    if (!SystemUtils.isOlderVersion("8.3.2.5499", caFeatureLevel))
    {
      DataResultSet xmlVerMap = SharedObjects.getTable("ContentAccessFeatureXmlVersionMap");
      // Every row is visited without a break, so when several xmlCAFeature prefixes match the
      // feature level, the last matching row decides the version. An unsupported flavor fails only
      // when some row matches.
      for (xmlVerMap.first(); xmlVerMap.isRowPresent(); xmlVerMap.next())
      {
        Map<String,String> xmlRow = xmlVerMap.getCurrentRowMap();
        String supportedFeature = xmlRow.get("xmlCAFeature");
        if (caFeatureLevel.startsWith(supportedFeature))
        {
          if (dataVal.equals("FlexionDoc"))
          {
            xmlOutputId = xmlRow.get("xmlFlexionDocVersion"); 
          }
          else if (dataVal.equals("SearchML"))
          {
            xmlOutputId = xmlRow.get("xmlSearchMLVersion");
          }
          else
          {
            m_stepResult.forceFailure(
              LocaleUtils.encodeMessage("csXMLFalvorNotSupported", dataVal), //$NON-NLS-1$
              new StackTrace());
            return;
          }
        }
      }
    }
    else
    {
      if (dataVal.equals("FlexionDoc"))
      {
        xmlOutputId = "FI_XML_FLEXIONDOC_LATEST";
      }
      else if (dataVal.equals("SearchML"))
      {
        xmlOutputId = "FI_SEARCHML_LATEST";
      }
      else
      {
        m_stepResult.forceFailure(
          LocaleUtils.encodeMessage("csXMLFalvorNotSupported", dataVal), //$NON-NLS-1$
          new StackTrace());
        return;
      }
    }

    // Reference definition method for the XML output
    String xmldefmethod = getConversionFromStepDataSetting(m_stepData, "xmldefmethod"); //$NON-NLS-1$
    // Gives null when the method is "NONE", in any letter case, or when no reference is mapped.
    String referencePath = computeReference(dataVal, xmldefmethod);
    try
    {
      m_exportUtils.writeXXResourceForConversion(xmlOutputId, referencePath,
                                                 xmldefmethod);
    }
    catch(IOException ioExp)
    {
      m_stepResult.forceFailure("!csXMLFailCannotWriteResource", ioExp); //$NON-NLS-1$
      return;
    }

    String action = m_stepData.getValueFromParameters("action", m_cxt); //$NON-NLS-1$
    // Only the exact value "Webviewable" makes the XML primary. Any other action stores it as an
    // additional rendition.
    m_xmlIsPrimary = action.equals("Webviewable"); //$NON-NLS-1$

    String xmlCreationDir = m_workingDir + "xml/"; //$NON-NLS-1$
    FileUtils.checkOrCreateDirectory(xmlCreationDir, 1);
    // For a working directory "/w/" and job id 42, the output is "/w/xml/42.xml". Any other file
    // the engine writes there is handled by processUnmanagedFiles.
    m_convertedFile = xmlCreationDir + m_jobId + ".xml"; //$NON-NLS-1$

    int exitValue = m_exportUtils.executeEngine(m_convProps
      .getProperty("InFilePath"), m_convertedFile, m_stepData.m_report,
      m_stepData.m_timeout); //$NON-NLS-1$
    /* handle abort while processing command */
    if (m_wait != null && m_wait.isAborting())
    {
      // The server was aborted.
      return;
    }
    // An exit value of 0 is the only success case. Extra files are handled before the output is
    // copied to a rendition.
    if (exitValue == 0)
    {
      processUnmanagedFiles(xmlCreationDir);

      m_stepResult.setErrorCode(1);
      /* If the rendition is not primary.. */
      if (!m_xmlIsPrimary)
      {
        if (!m_rendUtils.setAdditionRenditionByProdStep("XML"))
        {
          m_stepResult.forceFailure("!csThumbnailErrorSettingRendition",
                                    new StackTrace());
          return;
        }
        String rendPath = m_rendUtils.getRenditionFilePath();
        /* Copy converted file to the rendition file */
        FileUtils.copyFile(m_convertedFile, rendPath);
        // Repointed so that loadResults reports and caches the rendition copy rather than the
        // working-directory file.
        m_convertedFile = rendPath;
      }
    }
    else
    {
      // The engine's standard error text becomes the failure message.
      m_stepResult.forceFailure(m_exportUtils.getProcessStdErr(),
                                new StackTrace());
    }
  }

  public void loadResults()
  {
    // Any non-negative result code counts as success here, so the converted file is published and
    // cached under "CurrentXMLFile" for later steps.
    if (m_stepResult.getResultCode() > -1)
    {
      /* Set result with the location of the converted file */
      m_stepResult.setErrorCode(1);

      m_format = "application/xml"; //$NON-NLS-1$
      String ext = FileUtils.getExtension(m_convertedFile);
      m_stepResult.setResults(null, ext, m_format, m_convertedFile, 1,
                              m_additionalData);
      m_cxt.setCachedObject("CurrentXMLFile", m_convertedFile);
    }

    /* If rendition is not primary.. */
    if (!m_xmlIsPrimary && m_stepResult.getResultCode() > 0)
    {
      m_rendUtils.computeRenditionOrder();
    }
  }

  /**
   * Looks up the schema or DTD reference for the flavor and reference type.
   */
  protected String computeReference(String xmlFlavor, String refType)
    throws ServiceException
  {
    // The key is built as flavor plus "-" plus method, for example "SearchML-Schema". Column 0 of
    // XmlReferenceMap is matched against it and column 1 holds the file name. The name is prefixed
    // with SchemaUrlDir, so "schemas/" and "a.xsd" give "schemas/a.xsd".
    if(refType.equalsIgnoreCase("NONE"))
    {
      return null;
    }
    String key = xmlFlavor + "-" + refType;
    String refFile = null;
    DataResultSet xmlRefMap = SharedObjects
      .getTable("XmlReferenceMap");
    List<String> xmlRow = xmlRefMap.findRow(0, key);
    if(xmlRow != null)
    {
      refFile = xmlRow.get(1);
    }
    else
    {
      Report.trace("refinery", "No reference was found for: " + key,
                    null);
    }
    if (refFile != null)
    {
      String schemaUrlDir = m_convProps.getProperty("SchemaUrlDir");
      return schemaUrlDir + refFile;
    }
    return null;
  }

  protected String computePhysicalXmlWeblayoutPath()
  {
    /* 
     Physical directory for unmanaged xml files, taken from the agent specific
     setting first and the general setting otherwise. It must be set by hand.
    */
    String xmlWeblayoutDir = SharedObjects.getEnvironmentValue("XmlUnmanagedPhysicalDir-" + m_agentData.getAgentName());
    // An agent-specific value that is null or empty falls back to the general setting.
    if ((xmlWeblayoutDir==null) || (xmlWeblayoutDir.length()==0))
    {
      xmlWeblayoutDir = SharedObjects.getEnvironmentValue("XmlUnmanagedPhysicalDir");
    }
    
    if ((xmlWeblayoutDir!=null) && (xmlWeblayoutDir.length()>0))
    {
      String subDir = m_convProps.getProperty("XmlUnmanagedSubDir");
      // The XmlUnmanagedSubDir property, when set, is appended before the slashes are normalized.
      // When neither setting is given, the method returns null and nothing is copied.
      if (subDir != null)
      {
        xmlWeblayoutDir = xmlWeblayoutDir + subDir;
      }
      return(FileUtils.directorySlashes(xmlWeblayoutDir));
    }
    return(null);
  }

  protected void processUnmanagedFiles(String xmlCreationDir)
  {
    // Handle any unmanaged files
    String[] xmlFileList = FileUtils.getMatchingFileNames(
      xmlCreationDir, "*.*");
    int numUnmanagedFiles = xmlFileList.length;
    // A single file means only the XML output exists. The count minus one is reported as the
    // number of unmanaged files.
    if (numUnmanagedFiles > 1)
    {
      Report.trace("refinery", "XML Converter produced "
                   + (numUnmanagedFiles - 1) + " unmanaged files", null);
      
      // Copying happens only when this environment flag is true and a target directory resolves.
      // Otherwise the extra files are only traced.
      boolean allowCopyUnmanagedFiles = SharedObjects.getEnvValueAsBoolean("AllowXmlConverterCopyUnmanagedFiles", false);
      if (allowCopyUnmanagedFiles)
      {
        String xmlUnmanagedDir = computePhysicalXmlWeblayoutPath();
        if ((xmlUnmanagedDir!=null) && (xmlUnmanagedDir.length()!=0))
        {
          /*
          Copy every produced file that is not the xml output itself into
          the unmanaged directory.
          */
          try
          {
            FileUtils.checkOrCreateDirectory(xmlUnmanagedDir, 99);
          
            for (int i=0; i < xmlFileList.length; i++)
            {
              String name = xmlFileList[i];
              String ext = FileUtils.getExtension(name);
              // Every file with an "xml" extension is skipped, which keeps the output itself out
              // of the unmanaged directory.
              if (!ext.equals("xml"))
              {
                String src = xmlCreationDir + name;
                String dest = xmlUnmanagedDir + name;
                Report.trace("refinery", "Copying unmanaged xml file " + src + " to " + dest, null);
                FileUtils.copyFile(src,dest);
              }
            }
          }
          catch (ServiceException copyErr)
          {
            // A copy failure is traced and does not fail the step, whose result code was already
            // set.
            Report.trace(null, "Copying unmanages xml file failed.", copyErr);
          }
        }
        else
        {
          Report.trace("refinery", "XML Converter produced multiple files, but 'XmlUnmanagedPhysicalDir-" + m_agentData.getAgentName() + "' is NOT set", null);            
        }
      }
      else
      {
        Report.trace("refinery", "XML Converter produced multiple files, but AllowXmlConverterCopyUnmanagedFiles is set to false", null);
      }
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
  }
}
