/*
 * Walks a folio's navigation tree depth first and reports each node that passes the access check
 * to a FolioIteratorCallback. init hands the folio, the manager and a shared options map to the
 * callback. iterate starts at the root or at a given node and calls visitNode, which checks
 * document access, calls beginNode, recurses into the children and, if asked, into nested folios,
 * then calls endNode. The callback's finish runs only after an error-free walk; on failure the
 * options map gets isError set to 1, where the caller and the callback can see it.
 */
package folios;

import folios.iterators.FolioDeleteCallback;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

import java.util.HashMap;
import java.util.Map;

public class FolioIterator
{
	protected DataBinder m_binder = null;
	protected int m_depth = 0;
	protected FolioManager m_manager = null;
	protected FolioIteratorCallback m_callback = null;
	protected boolean m_includeNested = false;
	/**
	 * Shared with the callback and the caller, and never null after init.
	 */
	protected Map m_options = null;

   /**
    * Initialize iterator.  Note that the options map passed into this method
    * is kept by the instance of FolioIterator and is shared with the callback,
    * so changes made to the map by the caller are seen by the iterator.
    *
    * @param folioBinder the binder that holds the folio definition to iterate
    * @param manager the folio manager that knows how to locate/parse folio files
    * @param callback the callback invoked for each visited node
    * @param options the options to use when iterating (may be null)
    * @throws DataException
    */
	public void init(DataBinder folioBinder, FolioManager manager, FolioIteratorCallback callback,
                     Map options)
	throws DataException, ServiceException
	{
		m_binder = folioBinder;
		m_manager = manager;

        m_options = options;
        if (options == null)
            m_options = new HashMap();

		m_callback = callback;
		// The callback gets the same map instance, so options it sets are visible to this
		// iterator, which also writes isError into it.
		m_callback.init(folioBinder, manager, m_options);
	}

	public void iterate(boolean includeNested, String startID)
	throws DataException, ServiceException
	{
		m_includeNested = includeNested;
		String id = m_binder.get("RootNode");
		if (startID != null)
			id = startID;

		// When the start node has no navigation properties, iterate returns without calling the
		// callback at all, finish included.
		Map nodeProps = FolioDataHelper.getNavProps(m_binder, id);
		if (nodeProps == null)
			return;

		String type = (String)nodeProps.get("type");
		boolean isError = true;
		try
		{
			visitNode(m_binder, id, type);
			isError = false;
		}
		finally
		{
			// finish is skipped on failure, so a callback that saves its changes in finish does
			// not save a half-processed folio.
			if (isError)
				m_options.put("isError", "1");
			else
				m_callback.finish();
		}
	}

	protected void visitNode(DataBinder folioData, String id, String type)
	throws DataException, ServiceException
	{
		m_depth++;

		// navSet holds the node's children; it is null for a leaf, which is also the only case
		// where a nested folio can be expanded below.
		DataResultSet navSet = FolioDataHelper.getNodeNavSetById(folioData, id);
		// folio whose children are visited
		DataBinder targetFolio = folioData;

		// get the node properties and check security when configured
		Map props = FolioDataHelper.getNodeProperties(folioData, id);
		String docName = (String)props.get("xcsd:dDocName");
		DataBinder dasBinder = null;

		// check access only when configured
		if (m_manager.m_service.isConditionVarTrue("validateFolioDocumentAccess"))
		{
			// The access data is chosen in order: a locked content ID checks that exact revision,
			// a document name checks its latest released revision, and otherwise the node's
			// security group and account are checked if either is present.
			if (StringUtils.convertToBool((String)props.get("xcst:lockContentID"), false))
			{
				dasBinder = new DataBinder();
				dasBinder.putLocal("dID", (String)props.get("xcsd:dID"));
			}
			else if (docName != null && docName.length() != 0)
			{
				dasBinder = new DataBinder();
				dasBinder.putLocal("dDocName", (String)props.get("xcsd:dDocName"));
				ResultSet rset = m_manager.m_workspace.createResultSet("QlatestReleasedIDByName", dasBinder);
				dasBinder.putLocal("dID", ResultSetUtils.getValue(rset, "dID"));
			}
			else
			{
				String secGroup = (String)props.get("xcsd:dSecurityGroup");
				String acct = (String)props.get("xcsd:dDocAccount");
				// check access by security group and account when either is set
				if (acct != null || secGroup != null)
				{
					dasBinder = new DataBinder();
					if (acct != null)
						dasBinder.putLocal("dDocAccount", acct);
					if (secGroup != null)
						dasBinder.putLocal("dSecurityGroup", secGroup);
				}
			}
		}

		boolean hasAccess = true;
		if (dasBinder != null)
		{
			ResultSet rset = null;
			// Document info is loaded only when the node names a document; otherwise checkAccess
			// gets a null result set.
			if (docName != null)
				rset = m_manager.m_workspace.createResultSet("QdocInfo", dasBinder);

			try
			{
				hasAccess = m_manager.m_service.checkAccess(dasBinder, rset, 1);
			}
			catch (Exception secException)
			{
				// Any exception from the check counts as no access instead of aborting the walk.
				hasAccess = false;
			}
		}
		if (!hasAccess)
		{
			if (SystemUtils.m_verbose)
				SystemUtils.trace("folios", "Folio item " + id + " skipped due to access violation.");
			// we don't have access - do nothing and don't invoke callback - early exit
			m_depth--;
			return;
		}

		// beginNode fires before any child is visited, and endNode only after all of them.
		m_callback.beginNode(m_depth, id, type, folioData);

		if (m_includeNested && navSet == null)
		{
			// A leaf whose format is text/xcsr is expanded: the children of its own root are
			// visited against the nested folio's binder, while beginNode and endNode for this node
			// still get the outer folioData.
			String format = (String)props.get("xcsd:dFormat");
			if (format != null && format.equals("text/xcsr"))
			{
				// recurse into the nested folio
				try
				{
					targetFolio = m_manager.readFolio(docName, "LatestReleased");
					String rootNode = FolioDataHelper.getRootNodeID(targetFolio);
					navSet = FolioDataHelper.getNodeNavSetById(targetFolio, rootNode);
				}
				catch (ServiceException s)
				{
					SystemUtils.trace("folios", "Could not open folio.");
					if (SystemUtils.m_verbose)
					{
						SystemUtils.traceDumpException("folios", "Folio load exception", s);
					}
				}
			}
		}
		if (navSet != null)
		{
			String[] fields = { "id", "type" };
			FieldInfo[] fi = ResultSetUtils.createInfoList(navSet, fields, true);
			navSet.first();
			// rows left in place at the front of navSet after their visit
			int skipped = 0;
			// Field positions are resolved once above, and each child recursion runs against
			// targetFolio.
			while (navSet.isRowPresent())
			{
				// visit each item
				String newid = navSet.getStringValue(fi[0].m_index);
				String newtype = navSet.getStringValue(fi[1].m_index);
				visitNode(targetFolio, newid, newtype);

				// the delete callback removes visited rows, so restart from the first row
				if (m_callback instanceof FolioDeleteCallback)
				{
					// Rows that a visit did not remove stay at the front of navSet and are
					// stepped over after the restart.
					navSet.first();
					for (int i = 0; i < skipped && navSet.isRowPresent(); i++)
						navSet.next();
					if (navSet.isRowPresent() && newid.equals(navSet.getStringValue(fi[0].m_index)))
					{
						skipped++;
						navSet.next();
					}
					continue;
				}
				navSet.next();
			}
		}

		m_callback.endNode(m_depth, id, type, folioData);
		m_depth--;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 114325 $";
	}
}
