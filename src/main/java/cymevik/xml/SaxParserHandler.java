/*
 * Collects the problems a SAX parse reports: each warning, error or fatal error that arrives
 * through the handler callbacks is counted, traced and appended to a message buffer. After
 * parsing, a caller asks whether anything was reported and fetches the accumulated text. Nothing
 * resets the count or the buffer, so they only grow for the life of the instance.
 */
package cymevik.xml;

import zendatra.common.Report;

import java.io.IOException;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * this class is used as the handler for the SAX2 parser used by XmlValidation.
 */
public class SaxParserHandler extends DefaultHandler
{
  // number of errors found in the parse
  protected int m_numberOfErrors = 0;
  // string buffer to hold the error messages found.
  protected StringBuffer m_logErrors = new StringBuffer();

  /**
   * check for the presence of at least one error, warning, or fatal error
   * @return  boolean
   */
  public boolean hadErrors()
  {
    return m_numberOfErrors > 0;
  }/** hadErrors **/

  /**
   * return the # of errors
   * @return int
   */
  public int getNumErrors()
  {
    return m_numberOfErrors;
  }/** getNumErrors **/


  /**
   * if errors exist, return the error buffer. if no error, null is returned.
   * @return  null or error buffer
   */
  public StringBuffer getErrorBuffer()
  {
    // The buffer is handed out only when the count is above zero, so a clean parse gives null
    // rather than an empty buffer. The returned object is the live field.
    return (hadErrors()?m_logErrors:null);
  }/** getErrorBuffer **/


  /** error handler ***/
  public void error (SAXParseException x)
  {
    logErrorMsg("ERROR:", x);
  }/** error **/

  /**
   * fatalError
   */
  public void fatalError (SAXParseException x)
  {
    logErrorMsg("FATAL_ERROR:", x);
  }/** fatalError */

  /**
   * warning
   */
  public void warning (SAXParseException x)
  {
    logErrorMsg("WARNING:", x);
  }


  /**
   * logErrorMsg
   */
  protected void logErrorMsg(
    String errType,
    Exception x)
  {
    // Every severity raises the count, warnings included, so hadErrors is true after a lone
    // warning.
    m_numberOfErrors++;

    // check if we have an IOException
    String errMsg = x.getMessage();

    // For I/O failures the toString form is used instead, so the exception class name appears in
    // front of the message.
    if (x instanceof IOException)
      errMsg = x.toString();

    Report.trace("refinery", errType+ ": "+ errMsg, null);
    // Entries are separated by an HTML line break, not a newline, e.g. a warning then an error
    // gives "WARNING: msg1<br>ERROR: msg2<br>".
    m_logErrors.append(errType + " "+ errMsg+ "<br>");
  }/** logErrorMsg **/


  /**
   * @param obj ignored
   * @return the release information string
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
  }/** idcVersionInfo **/

}
