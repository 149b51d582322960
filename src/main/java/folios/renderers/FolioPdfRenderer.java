/*
 * Renders a folio as a PDF download: init keeps the folio binder and builds a FolioIterator driven
 * by a FolioPdfIterator callback, with the caller's output stream passed in an options map under
 * "outputStream", and render runs that iteration. Call init first, since render and
 * getDownloadName use the fields it sets.
 */
package folios.renderers;

import folios.FolioIterator;
import folios.FolioManager;
import folios.FolioRenderer;
import folios.iterators.FolioPdfIterator;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FolioPdfRenderer implements FolioRenderer
{
  public DataBinder  m_folioData = null;
  public FolioIterator m_iterator = null;

  public FolioPdfRenderer()
  {
  }

  public void init(DataBinder folioBinder, FolioManager folioManager,
                   OutputStream stream)
    throws ServiceException
  {
    m_folioData = folioBinder;
    FolioPdfIterator callback = new FolioPdfIterator();
    Map options = new HashMap();
    // The renderer keeps no reference to the stream; it is handed on only through this options
    // map.
    options.put("outputStream", stream);
    m_iterator = new FolioIterator();
    try
    {
      m_iterator.init( m_folioData, folioManager, callback, options );
    }
    catch( DataException d )
    {
      // Iterator setup failures are rewrapped so init exposes only ServiceException.
      throw new ServiceException( d );
    }
  }

  public void render()
    throws DataException, ServiceException
  {
    m_iterator.iterate( true, null );
  }

  public String getDownloadName()
  {
    // The name is the binder's RootNode value plus the extension, e.g. RootNode "Report" gives
    // "Report.pdf".
    return m_folioData.getAllowMissing( "RootNode" ) +
           "." + getDownloadExtension();
  }

  public String getDownloadFormat()
  {
    return "application/pdf";
  }

  public String getDownloadExtension()
  {
    return "pdf";
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
  }
}
