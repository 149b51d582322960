/*
 * Renders a folio as an XML download by serializing the folio binder directly, without a
 * FolioIterator. init wraps the caller's stream in a writer using the Java system encoding and
 * prepares a FolioXmlSerializer with the folio manager. render writes the whole folio through that
 * writer and then flushes it. The stream is flushed but never closed here, so closing it stays
 * with whoever supplied it.
 */
package folios.renderers;

import folios.FolioManager;
import folios.FolioRenderer;
import folios.FolioXmlSerializer;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class FolioXmlRenderer implements FolioRenderer
{
  public DataBinder m_folioData = null;
  public OutputStream m_output = null;
  public Writer m_writer = null;
  public FolioXmlSerializer m_serializer = null;

  public FolioXmlRenderer()
  {
  }

  public void init(DataBinder folioBinder, FolioManager folioManager,
                   OutputStream stream)
    throws ServiceException
  {
    m_folioData = folioBinder;
    try
    {
      // If the JVM lacks this encoding, init fails with a ServiceException before the serializer
      // is created.
      m_writer = new OutputStreamWriter( stream, FileUtils.m_javaSystemEncoding );
    }
    catch( UnsupportedEncodingException e )
    {
      throw new ServiceException( e );
    }
    m_serializer = new FolioXmlSerializer();
    m_serializer.init( folioManager );
  }

  public void render()
    throws DataException, ServiceException
  {
    try
    {
      m_serializer.writeFolio( m_folioData, m_writer, true );
      m_writer.flush();
    }
    catch( IOException ioe )
    {
      // Write failures surface as a DataException that carries the message key and the IOException
      // as its cause.
      throw new DataException( "!csCpdUnableToCreateRendition", ioe );
    }
    finally
    {
      try
      {
        // Flushing in finally pushes buffered characters to the stream even after a failed write.
        // A flush error is only traced, so it cannot replace the exception from writeFolio.
        m_writer.flush();
      }
      catch( IOException ioe )
      {
        SystemUtils.traceDumpException( "folios", "Error closing stream.", ioe );
      }
    }
  }

  public String getDownloadName()
  {
    return m_folioData.getAllowMissing( "RootNode" ) 
           + "." + getDownloadExtension();
  }

  public String getDownloadFormat()
  {
    return "text/xml";
  }

  public String getDownloadExtension()
  {
    return "xml";
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
  }
}
