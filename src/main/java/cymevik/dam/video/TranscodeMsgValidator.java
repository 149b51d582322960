/*
 * Acts as a SAX error handler that treats warnings, recoverable errors and fatal errors alike,
 * counting each one and appending its message on its own line to one buffer.
 */
package cymevik.dam.video;

import zendatra.common.IdcStringBuilder;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TranscodeMsgValidator extends DefaultHandler
{
  protected int m_numberOfErrors = 0;
  protected IdcStringBuilder m_logErrors = new IdcStringBuilder();

  public boolean hadErrors()
  {
    return (m_numberOfErrors > 0 ? true : false);
  }

  public int getNumErrors()
  {
    return m_numberOfErrors;
  }

  public IdcStringBuilder getErrorBuffer()
  {
    // Callers get null rather than an empty buffer when nothing was reported, so a null check also
    // tells whether any error occurred.
    if(hadErrors())
    {
      return m_logErrors;
    }
    return null;
  }

  @Override
  public void error(SAXParseException e)
  {
    logErrorMsg(e);
  }

  @Override
  public void fatalError(SAXParseException e)
  {
    logErrorMsg(e);
  }

  @Override
  public void warning(SAXParseException e)
  {
    logErrorMsg(e);
  }

  protected void logErrorMsg(SAXParseException e)
  {
    m_numberOfErrors++;
    String errMsg = e.getMessage();
    m_logErrors.append(errMsg + "\n");
  }

  public static Object idcVersionInfo(Object arg)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 97002 $";
    }
}
