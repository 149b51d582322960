/*
 * Renders a folio as a zip download through a FolioIterator and chooses between two zip callbacks.
 * init collects options for the iterator: the output stream, a Java encoding name from the
 * service's locale, and an optional isZipArchive request value. It then loads the user's
 * pne_portal profile topic and uses these inputs to pick FolioIdcZipIterator or FolioZipIterator.
 * render runs the iteration.
 */
package folios.renderers;

import folios.FolioIterator;
import folios.FolioIteratorCallback;
import folios.FolioManager;
import folios.FolioRenderer;
import folios.iterators.FolioIdcZipIterator;
import folios.iterators.FolioZipIterator;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataSerializeUtils;
import zendatra.server.DataUtils;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FolioZipRenderer implements FolioRenderer
{
  public DataBinder  m_folioData = null;
  public FolioIterator m_fi = null;

  public FolioZipRenderer()
  {
  }

  public void init(DataBinder folioBinder, FolioManager folioManager,
                   OutputStream stream)
    throws ServiceException
  {
    m_folioData = folioBinder;

    FolioIteratorCallback callback = null;

    Map options = new HashMap();
    options.put("outputStream", stream);

    String encoding = (String)folioManager.m_service.getLocaleResource( 2 );
    // The locale resource is converted to a Java encoding name before it is stored as "Encoding".
    options.put( "Encoding", DataSerializeUtils.getJavaEncoding( encoding ) );

    DataBinder binder = folioManager.m_service.getBinder();
    // This value is read from the service's request binder, not the folio binder; null means the
    // request did not set it.
    String isArchiveStr = binder.getAllowMissing("isZipArchive");
    if( isArchiveStr != null )
    {
      // pass this value along to the folio iterator
      options.put("isZipArchive", isArchiveStr);
    }

    // A profile manager is built and initialized for the current user so that the pne_portal topic
    // can be read below.
    UserProfileManager upManager = new UserProfileManager(
      folioManager.m_service.getUserData(), folioManager.m_workspace,
      folioManager.m_service );
    upManager.init();
    UserProfileEditor upEditor = upManager.getProfileEditor();

    TopicInfo topicInfo = upEditor.loadTopicInfo( "pne_portal" );
    // Any isZipArchive value, even "false", forces FolioZipIterator. Otherwise the Idc iterator is
    // chosen when either the UseIdcZipRenderer environment setting or the user's
    // cpdUseUserEncodingForZipRendition topic flag is true; both default to false.
    if( isArchiveStr == null && ( 
          SharedObjects.getEnvValueAsBoolean( "UseIdcZipRenderer", false ) ||
          DataUtils.getBoolean( topicInfo.m_data, 
            "cpdUseUserEncodingForZipRendition", false ) ) )
    {
      // The IDC zip iterator is only used when no zip archive is requested.
      callback = new FolioIdcZipIterator();
    }
    else
    {
      callback = new FolioZipIterator();
    }

    m_fi = new FolioIterator();

    try
    {
      m_fi.init( m_folioData, folioManager, callback, options );
    }
    catch( DataException d )
    {
      throw new ServiceException( d );
    }
  }

  public void render()
    throws DataException, ServiceException
  {
    m_fi.iterate( true, null );
  }

  public String getDownloadName()
  {
    return m_folioData.getAllowMissing( "RootNode" ) + "." + getDownloadExtension();
  }

  public String getDownloadFormat()
  {
    return "application/zip";
  }

  public String getDownloadExtension()
  {
    return "zip";
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 101821 $";
  }
}
