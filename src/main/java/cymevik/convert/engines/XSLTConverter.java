/*
 * A conversion step that transforms the XML produced earlier with an XSL template chosen by
 * script, and then replaces the input file with the result. The order is: find the input, check
 * that the template exists, check that the input and then the template are well formed, transform
 * into a temporary file in the working directory, validate that output (strictly by default), and
 * copy it over the input. Each failure sets error code 0 and returns. Invalid input, template or
 * output also makes validate write an error page, which is then checked in through the agent's
 * provider. initStep must run before convert, because it sets m_errFile, which validation, the
 * page writer and the check-in all share.
 */
package cymevik.convert.engines;

import cymevik.agent.AgentData;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.xml.XmlValidation;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.shared.SharedObjects;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XSLTConverter extends BaseCodeStep
{
  protected AdditionalRenditionUtils m_rendUtils;
  protected String m_errFile;

  public void initStep()
  {
    m_rendUtils = new AdditionalRenditionUtils(m_cxt);
    m_errFile = m_workingDir + "errorpage.hcsp";
  }

  public void convert() throws Exception
  {
    // The cached current XML file takes precedence; the previous step's result path is used only
    // as a fallback.
    String inputFilePath  = (String)m_cxt.getCachedObject("CurrentXMLFile");
    if(inputFilePath == null)
    {
      if(m_prevResult != null)
      {
        inputFilePath = m_prevResult.getResultPath();
      }
    }

    // The template path comes from the xslt_file_rules include, so it can differ per document.
    String xsltPath = m_scriptEvaluator.evaluateScript("<$include xslt_file_rules$>");
    // Fixed temporary name in the working directory, written anew on each run.
    String outputFilePath = m_workingDir + "transformation-result.xml";

    // only run if previous step generated new XML
    if ((inputFilePath != null) && (checkFile(inputFilePath)) )
    {
      // First check if xslt template is present where it is expected
      if (!checkFile(xsltPath))
      {
        Report.trace("refinery", "xsl template '" + xsltPath + "' missing", null);
        writeLogEntry("!csXSTLTransformationFileMissing");
        // Error code 0 marks the step as failed without throwing; loadResults still copies the
        // results, since 0 is not negative.
        m_stepResult.setErrorCode(0);
        return;
      }

      // Validate the xml-input
      Report.trace("refinery", "starting validation of xml", null);
      // Non-strict, so only well-formedness is checked; on failure, validate has already written
      // the error page that is checked in below.
      boolean inputValid = validate(inputFilePath,false); // no validation against schema at this point

      if (!inputValid)
      {
        // validation of input failed
        Report.trace("refinery", "Input xml not valid, checking in error file", null);
        writeLogEntry("csXsltInputNotValid");
        m_stepResult.setErrorCode(0);

        // check in errorpage into Content Server
        errorPageCheckin(inputFilePath);
        return;
      }

      // Validate the xslt-file
      Report.trace("refinery", "starting validation of xsl", null);
      // The template is checked only for being well-formed XML.
      boolean xsdValid = validate(xsltPath, false);

      if (!xsdValid)
      {
        Report.trace("refinery", "xsl template not valid", null);
        writeLogEntry("!csXslTransformationNotValid");
        m_stepResult.setErrorCode(0);

        // check the error page into content server
        errorPageCheckin(xsltPath);
        return;
      }

      // now generate the xml data with the xsl transformation
      Report.trace("refinery", "starting xsltconversion", null);
      boolean transformed = xsltConversion(inputFilePath, xsltPath, outputFilePath);

      if (!transformed)
      {
        // transformation failed, error message is done in transform method
        m_stepResult.setErrorCode(0);
        return;
      }

      // Validate the generated xml againt the xsd-schema
      boolean strictValidation = SharedObjects.getEnvValueAsBoolean("FullValidationOnXsltOutput", true);

      Report.trace("refinery",
        "starting validation of xml output. Strict validation:" + strictValidation, null);
      boolean outputValid = validate(outputFilePath, strictValidation);
      if (!outputValid)
      {
        // output of transformation not valid
        Report.trace("refinery", "xml after transformation is not valid", null);

        // The error page holds the output's parse errors, which validate wrote just before this
        // check-in.
        m_stepResult.setErrorCode(0);

        // check in error page
        errorPageCheckin(inputFilePath);
        return;
      }

      // everything is valid, copy transformation result over the input, then delete it
      FileUtils.copyFile(outputFilePath, inputFilePath);
      FileUtils.deleteFile(outputFilePath);

      // all done
      m_format = "application/xml";
      // Uses the input path, which now holds the transformation result.
      m_convertedFile = inputFilePath;
      m_stepResult.setErrorCode(1);
    }
    else
    {
      // Nothing to work with
      m_stepResult.forceFailure("!csXMLNotCreatedOnPreviousStep", new StackTrace());
    }
  }

  public void loadResults()
  {
    // Copy results
    if (m_stepResult.getResultCode() >= 0)
    {
      // A negative result code leaves the previous result untouched.
      m_prevResult.copyResults(m_stepResult);
    }
  }

  /**
   * This method validates the xml content of the filePath without any
   * information about another schema. This is the first step to check if
   * the xml found in the file is a valid xml.
   *
   * It also preforms an additional check to see if the root element contains
   * a schema attribute. This is active if strick == true.
   *
   * @param xmlPath
   * @param strict
   * @return
   */
  protected boolean validate(String xmlPath, boolean strict)
  {
    boolean valid = false;

    try
    {
      XmlValidation validator = new XmlValidation(xmlPath);

      if (strict)
      {
        validator.determinRules(); // set some additional rules, i.e. look for schema attribute
      }

      valid = validator.saxValidate(strict);
      if (!valid) // xml has errors - log to help text
      {
        StringBuffer errbuf = validator.getParseErrors();
        // Placeholder text used when the validator returns no error buffer.
        String saxErrors = "<unknown>";

        if (errbuf != null)
        {
          saxErrors = errbuf.toString();
        }

        String logEntry =
          LocaleUtils.encodeMessage("csXsltFileNotValid",null,xmlPath, saxErrors);

        writeLogEntry(logEntry);

        // now write the error page that will be check-in later, this is not done if XML Parser failed
        //like there was no xml file to check
        writeErrorHscpPage(saxErrors);
      }

    }
    catch (Exception validateExp)
    {
      // An exception also returns false, so a caller can tell a parser failure from invalid XML
      // only through the log.
      Report.trace(null, "XML Parser Error", validateExp);
      String logEntry = LocaleUtils.encodeMessage("csXsltParserError", null, validateExp.getMessage());
      writeLogEntry(logEntry);
    }

    return valid;
  }

  /**
   * This method preforms the transformation of the inputFile with the provided xsl template.
   * It generates a xml file with data from the inputFile and the target structure defined in the
   * templateFilePath.
   *
   * @param inputFilePath
   * @param templateFilePath
   * @param outputFilePath
   * @throws ServiceException
   */
  protected boolean xsltConversion(String inputFilePath, String templateFilePath, String outputFilePath)
    throws ServiceException
  {
    try
    {
      TransformerFactory tFactory = TransformerFactory.newInstance();

      // get xsl-template as source, build transformation
      StreamSource xslSource = new StreamSource(templateFilePath);
      // The stylesheet is read from its path with factory defaults; only the input below goes
      // through the restricted SAX reader.
      Transformer transformer = tFactory.newTransformer(xslSource);

      // transform xml input, external entities and DTDs are not loaded
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      // If the parser does not support one of these features, setFeature throws, and the catch
      // below turns that into a false result.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      XMLReader xmlReader = spf.newSAXParser().getXMLReader();
      SAXSource inSource = new SAXSource(xmlReader, new InputSource(inputFilePath));

      // write xml file
      FileOutputStream outStream = new FileOutputStream(outputFilePath);
      StreamResult outSource = new StreamResult(outStream);

      // do the transformation
      try
      {
        transformer.transform(inSource, outSource);
      }
      finally
      {
        outStream.close();
      }
      return true;
    }
    catch (Exception transformExp)
    {
      Report.trace(null, "Error preforming xsl transformation", transformExp);

      String logEntry = LocaleUtils.encodeMessage("csXslTransformationError", null, transformExp.getMessage());
      writeLogEntry(logEntry);

      // False tells the caller to set error code 0; the log entry has already been written.
      return false;
    }

  }

  /**
   * Checks the error page into the content server as '<dDocName>-xml'
   * through the check-in provider of the current agent. primaryPath is
   * not used.
   *
   * @param primaryPath
   */
  protected void errorPageCheckin(String primaryPath)
  {
    // Agent data must be cached in the context under this key; the agent's name selects the
    // check-in provider.
    AgentData adata = (AgentData) m_cxt.getCachedObject("AgentData");
    String agentName = adata.getAgentName();

    XsltErrorCheckin chkinUtil = new XsltErrorCheckin(m_cxt);

    // init the check-in provider for this agent
    boolean canCheckin = chkinUtil.initProvider(agentName);

    if (canCheckin)
    {
      try
      {
        String errdDocTitle = m_convProps.getProperty("dDocTitle");
        // For example, a dDocName of "report01" gives "REPORT01-XML" after the upper-casing below.
        String errdDocName = m_convProps.getProperty("dDocName") + "-xml";

        // We use upper case
        errdDocName = errdDocName.toUpperCase();

        String logEntry = LocaleUtils.encodeMessage("csXsltTransformationNotValid2", null, agentName, errdDocName);

        writeLogEntry(logEntry);

        // initialize provider, set info to cs instance
        chkinUtil.init(errdDocTitle, errdDocName, m_convProps, m_errFile);

        // chkinProvider allows to force checkout of existing
        chkinUtil.checkoutFile();

        // check in
        boolean successfulCheckin = chkinUtil.checkinFile();

        // A failed check-in is reported by the provider's return value, not by an exception, so
        // its message is fetched and logged here.
        if (!successfulCheckin)
        {
          String provErr = chkinUtil.getLastErrorMsg();

          logEntry = LocaleUtils.encodeMessage("csXsltErrorPageCheckinFailed", null, agentName, provErr);
          writeLogEntry(logEntry);

        }
      }
      catch (Exception noCheckinExp)
      {
        Report.trace(null, "Unable to check error file back into cs", noCheckinExp);

        String logEntry =
          LocaleUtils.encodeMessage("csXsltErrorPageCheckinFailed2", null, noCheckinExp.getMessage());

        writeLogEntry(logEntry);

      }
    }
    else
    {
      // no check-in provider available for the errorpage
      String logEntry =
        LocaleUtils.encodeMessage("csXsltTransformationNotValidNoProvider", null, agentName);

      writeLogEntry(logEntry);
    }
  }

  /**
   * check file presence
   *
   * @param filePath
   * @return boolean true if file is successfully checked, false if not
   */
  protected boolean checkFile(String filePath)
  {
    // Zero means the file is present and usable; any other status is turned into a readable
    // message and logged.
    int state = FileUtils.checkFile(filePath, true, true);

    if (state != 0)
    {
      String msg = FileUtils.getErrorMsg(filePath,true,state);

      writeLogEntry(msg);

      return false;
    }
    else
    {
      return true;
    }
  }


  /**
   * This method writes the html encoded message to the errorpage
   *
   * @param validationErrMsg
   */
  protected boolean writeErrorHscpPage(String validationErrMsg)
  {
    Properties props = new Properties();
    props.put("validationErrors", validationErrMsg);

    // Merged into the script binder so the error page include below can show the validation
    // errors.
    m_scriptEvaluator.mergerToBinder(props);

    try
    {
      String html = m_scriptEvaluator.evaluateScript("<$include xsl_transformation_error_page$>");

      // write the error page
      FileWriter writer = new FileWriter(m_errFile);

      writer.write(html, 0, html.length());

      writer.close();

      return true;
    }
    catch (IOException ioerr)
    {
      Report.trace("refinery", null, ioerr);
      String logEntry = LocaleUtils.encodeMessage("csXsltErrorPageCannotCreate", null, ioerr.getMessage());
      writeLogEntry(logEntry);

      // validate does not use this result; the failure shows only in the log.
      return false;
    }
  }

  public static Object idcVersionInfo(Object thisIsDuplicator)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
  }
}
