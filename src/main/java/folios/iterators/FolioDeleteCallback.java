/*
 * Deletes a folio's nodes one at a time as a FolioIterator callback; all of the work happens in
 * endNode, and init only stores the binder and the manager.
 */
package folios.iterators;

import folios.FolioDataHelper;
import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.util.Map;

/*
 * An iterator that deletes a folio.
 */
public class FolioDeleteCallback implements FolioIteratorCallback
{
  /** The folio that is being deleted. */
  protected DataBinder m_binder = null;
  
  /** The folio manager to use to delete. */
  protected FolioManager m_manager = null;
  
  @Override
  public void init(DataBinder folio, FolioManager manager, Map options)
    throws DataException, ServiceException
  {
    // Only stored here; endNode works on the binder passed to each of its calls.
    m_binder = folio;
    m_manager = manager;
  }

  /*
   * Implementation of FolioIteratorCallback
   */
  @Override
  public void beginNode(int depth, String id, String type, DataBinder folio)
    throws DataException, ServiceException
  {
  }
  
  @Override
  public void endNode(int depth, String id, String type, DataBinder folio)
    throws DataException, ServiceException
  {
    Map props = FolioDataHelper.getNodeProperties(folio, id);
    // If this node has content, then remove the link between the content
    // and this node.  The content itself is not deleted.
    String docName = (String)props.get("xcsd:dDocName");
    // A node that carries xcsd:dDocName is linked to content; the DcpdLink query, keyed by the
    // node id as dCpdGUID, removes that link while the content item itself stays.
    if (docName != null)
    {
      // This is an item, need to remove the link.
      DataBinder queryBinder = new DataBinder();
      queryBinder.putLocal("dCpdGUID", id);
      m_manager.m_workspace.execute("DcpdLink", queryBinder);
    }
    // Remove the node
    FolioDataHelper.removeNode(folio, id);
  }

  
  @Override
  public void finish() throws DataException, ServiceException
  {
  }
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
  }
}
