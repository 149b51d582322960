/*
 * Renders a folio as a PowerPoint download and differs from the PDF renderer only in its callback
 * and download type: init keeps the folio binder and sets up a FolioIterator with a
 * FolioPptIterator callback and an options map carrying the output stream, and render runs the
 * iteration. Call init before render or getDownloadName.
 */
package folios.renderers;

import folios.FolioIterator;
import folios.FolioManager;
import folios.FolioRenderer;
import folios.iterators.FolioPptIterator;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FolioPptRenderer implements FolioRenderer
{
  public DataBinder  m_folioData = null;
  public FolioIterator m_iterator = null;

  public FolioPptRenderer()
  {
  }

  public void init(DataBinder folioBinder, FolioManager folioManager,
                   OutputStream stream)
    throws ServiceException
  {
    m_folioData = folioBinder;
    FolioPptIterator callback = new FolioPptIterator();
    Map options = new HashMap();
    // The stream is passed on only through this map under the "outputStream" key; no field holds
    // it.
    options.put("outputStream", stream);
    m_iterator = new FolioIterator();
    try
    {
      m_iterator.init( m_folioData, folioManager, callback, options );
    }
    catch( DataException d )
    {
      // A DataException from iterator setup is wrapped so callers of init handle only
      // ServiceException.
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
    // For example, RootNode "Deck" yields "Deck.ppt".
    return m_folioData.getAllowMissing( "RootNode" ) 
          + "." + getDownloadExtension();
  }

  public String getDownloadFormat()
  {
    return "application/vnd.ms-powerpoint";
  }

  public String getDownloadExtension()
  {
    return "ppt";
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
  }
}
