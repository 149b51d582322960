/*
 * Checks an XML file on disk with a SAX parser and can validate it against a DTD or XML Schema. A
 * caller first runs determinRules, which scans the raw text, classifies what kind of reference the
 * file carries and stores that result. saxValidate then builds a reader, applies entity settings
 * from the environment and turns on validation features according to the stored classification.
 * saxValidation parses the file while the shared SaxParserHandler collects every reported problem.
 * Until determinRules runs, the classification stays unknown and only well-formedness is checked;
 * getParseErrors reads the problems back.
 */
package cymevik.xml;

import zendatra.common.FileUtils;
import zendatra.common.Parser;
import zendatra.common.Report;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * XmlValidation supports supports an internal function necessary to perform
 * XML validation checks.
 * It does not manage the parsing or output of the data.
 * These functions are handle by other related classes.
 */
public class XmlValidation
{
  protected String m_xmlPath;
  protected SaxParserHandler m_parserHandler;
  /**
   * Holds one of the F_ constants. It starts as F_UNKN_REFERENCE and only quickReadForRule changes
   * it.
   */
  protected int m_referenceRules;

  /**
   * Reference kinds: unknown (not yet scanned), none found, a DOCTYPE declaration, or an XML
   * Schema instance namespace.
   */
  public static final int F_UNKN_REFERENCE= 0xff;
  public static final int F_NO_REFERENCE  = 2;
  public static final int F_DTD_REFERENCE = 3;
  public static final int F_XSD_REFERENCE = 4;


  /**
   * custom constructor
   * @param xmlPath String
   */
  public XmlValidation(String xmlPath)
  {
    m_xmlPath = xmlPath;
    m_parserHandler = new SaxParserHandler();
    m_referenceRules = F_UNKN_REFERENCE;
  }/** XmlValidation **/

  /**
   * determinRules
   */
  public int determinRules()
    throws IOException
  {
    // Always rescans the file, overwriting any earlier classification.
    quickReadForRule();

    return m_referenceRules;
  }/** determinRules **/


  /**
   * check if the XML data is well formed, and optionally validate it
   * against its DTD or XSD reference.
   *
   * noteworthy observations:
    SAX: catch major errors ... so stop processing.
           org.xml.sax.SAXParseException
    DOM: catch not well-formedness errors and but see validation errors:
       oracle.xml.parser.v2.XMLParseException
   * @param fullValidation boolean (changes what is validated)
   */
  public boolean saxValidate(boolean fullValidation)
    throws org.xml.sax.SAXException, IOException
  {
    // create the parser
    XMLReader xr = XMLReaderFactory.createXMLReader();
    // harden agains XXE and XEE attacks
    boolean externalGeneralEntities = SharedObjects.getEnvValueAsBoolean("XSLTransformAllowExternalEntities", false);
    // Both flags come from the shared environment, defaulting to no external general entities and
    // disallowed DOCTYPE declarations. They are applied to the reader before any parse starts.
    boolean disallowDoctypeDecl = SharedObjects.getEnvValueAsBoolean("XSLTransformDisallowDoctypeDecl", true);
    Parser.setXMLParserFeatures(xr, externalGeneralEntities, disallowDoctypeDecl);
    
    // One handler receives both content and error callbacks. It overrides only the error
    // callbacks, so content events fall through to DefaultHandler's no-op methods.
    Report.trace("refinery"
      ,"validating '"+ m_xmlPath +"' with XML SAX parser: "+ xr.getClass().getName()
      , null);

    // set the handlers quick and dirty.
    xr.setContentHandler(m_parserHandler);
    // set the error handler
    xr.setErrorHandler(m_parserHandler);

    // for artifical documents, disable all validation
    if (!fullValidation || m_referenceRules == F_UNKN_REFERENCE || m_referenceRules == F_NO_REFERENCE)
      ;
    else
    {
      // if have a refernce doc, then turn on validation
      xr.setFeature("http://xml.org/sax/features/validation",true);

      // XSD Reference rules
      if (m_referenceRules == F_XSD_REFERENCE)
      {
        // Schema checking is layered on top of the general validation flag. These feature URIs
        // belong to Xerces-style readers, and setFeature throws for a feature the reader does not
        // recognise.
        xr.setFeature("http://apache.org/xml/features/validation/schema",true);
        xr.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
      }

    }

    // Example: saxValidate(true) after determinRules returned F_XSD_REFERENCE turns on validation
    // plus schema and full schema checking. F_NO_REFERENCE, or passing false, leaves the reader
    // checking well-formedness only.
    return saxValidation(xr);
  }/** saxValidate **/

  /**
   * saxValidation
   */
  public boolean saxValidation(XMLReader xr)
  {
    // Parse and I/O failures become handler entries instead of being thrown, so the result depends
    // only on the handler's count.
    FileReader r = null;
    
    try
    {
      r = new FileReader(m_xmlPath);
      // parse the document.
      try
      {
        // Problems the reader treats as recoverable arrive through the handler's error and warning
        // callbacks and parsing goes on. A thrown SAXException ends the parse.
        xr.parse(new InputSource(r));
      }
      catch (SAXException badXml)
      {
        Report.trace("refinery", null, badXml);
        m_parserHandler.fatalError(badXml instanceof SAXParseException
          ? (SAXParseException)badXml
          : new SAXParseException(badXml.getMessage(), null, badXml));
      }
    }
    catch (IOException ioExp)
    {
      Report.trace("refinery", null, ioExp);
      // A missing or unreadable file is counted here as a fatal error, with the exception class
      // name in its message.
      m_parserHandler.logErrorMsg("FATAL_ERROR",ioExp);
    }
    finally
    {
      // Runs on every path so the file reader is released whether parsing succeeded, failed or
      // never started.
      FileUtils.closeObject(r);
    }
        
    // True only when no warning, error or fatal error has been recorded on this handler, including
    // entries left by any earlier parse with the same instance.
    return !m_parserHandler.hadErrors();
  }/** saxValidation **/

  /**
   * getParseErrors
   */
  public StringBuffer getParseErrors()
  {
    return m_parserHandler.getErrorBuffer();
  }/** getParseErrors **/

  /**
   * check for external references
   */
  protected void quickReadForRule()
    throws IOException
  {
    // Set before reading so a file containing neither marker ends as F_NO_REFERENCE.
    m_referenceRules = F_NO_REFERENCE;
    BufferedReader br =  FileUtils.openDataReader(m_xmlPath);
    String line = null;

    boolean done = false;
    while (!done && null != (line = br.readLine()))
    {
      // Lower-casing lets the markers match in any case, e.g. "<!DOCTYPE note SYSTEM ...>" matches
      // "<!doctype". Each line is tested on its own, so a marker split across two lines is not
      // found.
      line = line.toLowerCase();

      // does it have compelling evidense of a DTD DOCTYPE declaration
      if (line.indexOf("<!doctype") > -1)
      {
        // The first line holding either marker decides the result and stops the scan. If both
        // markers sit on one line, DOCTYPE wins because it is tested first.
        m_referenceRules = F_DTD_REFERENCE;
        done = true;
      }else
      // if we're trying to be smart .. check for validation
      if (line.indexOf("xmlns:xsi") > -1)
      {
        m_referenceRules = F_XSD_REFERENCE;
        done = true;
      }
    }// read line

    br.close();
  }/** quickReadForRule **/

  /**
   * @param obj ignored
   * @return the release information string
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 119741 $";
  }/** idcVersionInfo **/


}
