/*
 * Defines the hooks FolioIterator calls while walking a folio. init runs once with the folio, the
 * manager and the options map the iterator also uses. Each visited node then gets a beginNode and
 * a matching endNode, nested by depth, and finish runs only when the walk ended without error.
 * Nodes refused by the access check get neither call, and their children are not visited.
 */
package folios;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.util.Map;

public interface FolioIteratorCallback
{
	public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 94334 $";

   /**
    * Initialize the callback
	*
	* @param folioBinder DataBinder containing the folio definition
	* @param manager FolioManager for the folio
	* @param options Map of options that are used to configure the iterator and/or callback instance
    * @throws DataException
    */
	void init(DataBinder folioBinder, FolioManager manager, Map options)
	throws DataException, ServiceException;
	/**
	 * begin a folio node
	 *
	 * @param depth the depth of the current node
	 * @param id the id of the node
	 * @param type the type of node
	 * @param folioData the DataBinder containing the folio definition
	 * @throws DataException
	 * @throws ServiceException
	 */
	void beginNode(int depth, String id, String type, DataBinder folioData)
		throws DataException, ServiceException;
	/**
	 * end a folio node
	 *
	 * @param depth the depth of the current node
	 * @param id the id of the node
	 * @param type the type of node
	 * @param folioData the DataBinder containing the folio definition
	 * @throws DataException
	 * @throws ServiceException
	 */
	void endNode(int depth, String id, String type, DataBinder folioData)
		throws DataException, ServiceException;
	/**
	 * tell the implementor that iteration completed without error.  Can be used
	 * to cleanup resources or to save changes made to a folio.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	void finish()
		throws DataException, ServiceException;
}
