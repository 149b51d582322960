/*
 * Applies one recorded change at a time to a folio's binder and keeps the link table in step with
 * it. applyEdit reads the change type, node ID and key/value rows from a change binder, updates
 * node properties, structure and timestamps through FolioDataHelper, deletes link rows for removed
 * content, and finally appends the change to the folio binder. The add and update methods write a
 * node's link row through one shared builder that chooses insert or update by query name. init
 * must run first, because every database call goes through the manager's workspace.
 */
package folios;

import folios.iterators.FolioDeleteCallback;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies folio edits to a folio binder and stores
 * link information in the database tables.
 */
public class FolioEditor
{
	/**
	 * Supplies the workspace for every query; set by init and null before it.
	 */
	protected FolioManager m_manager = null;
	protected Map m_folioEditList = null;

	/**
	 * Values of ChangeType that applyEdit recognizes; any other value applies no edit but is still
	 * recorded by addChange.
	 */
	public static final String ADD_CONTENT = "addContent";
	public static final String ADD_ITEM = "addItem";
	public static final String ADD_NODE = "addNode";
	public static final String REMOVE_NODE = "removeNode";
	public static final String MOVE_NODE_BEFORE = "moveNodeBefore";
	public static final String MOVE_NODE_AFTER = "moveNodeAfter";
	public static final String REMOVE_CONTENT = "removeContent";
	public static final String MODIFY_ATTRIBUTE = "modifyAttribute";
	public static final String MODIFY_TEMPLATE_ATTRIBUTE = "modifyTemplateAttribute";

	public FolioEditor()
	{
	}

	/**
	 * Init with a manager.
	 */
	public void init(FolioManager manager)
	{
		m_manager = manager;
		m_folioEditList = new HashMap();
	}

	/**
	 * Apply the change.
	 */
	public void applyEdit(DataBinder folioBinder, DataBinder changeBinder)
		throws DataException, ServiceException
	{
		//look into the change binder to find the changes.
		String action = changeBinder.get("ChangeType");

		// Each row of ChangeDataSet is a property pair, with the key in column 0 and the value in
		// column 1.
		ResultSet changeDataSet = changeBinder.getResultSet("ChangeDataSet");
		if( action.equals(ADD_CONTENT) )
		{
			String id = changeBinder.get("ChangeParam0");
			Map props = new HashMap();
			changeDataSet.first();
			while( changeDataSet.isRowPresent() )
			{
				String key = changeDataSet.getStringValue(0);
				String val = changeDataSet.getStringValue(1);
				// The creation date and identity keys are not copied onto the node, so existing
				// content keeps its creation time and node ID.
				if( !key.equals("xcst:createdate") 
							&& !key.equals("id") 
							&& !key.equals("nodeId") )
				{
					FolioDataHelper.setNodeProperty(folioBinder, id, key, val);
				}
				props.put(key, val);
				changeDataSet.next();
			}
			FolioDataHelper.setNodeDateProperty(folioBinder, id, "xcst:lastmodifieddate", new Date());
		}
		else if( action.equals(ADD_ITEM) )
		{
			String id = changeBinder.get("ChangeParam0");
			// The new node is created with type slot under the parent given in ChangeParam1, with
			// ChangeParam0 as its own ID, before its properties are set.
			FolioDataHelper.addNode(folioBinder, changeBinder.get("ChangeParam1"), "slot", id);
			while( changeDataSet.isRowPresent() )
			{
				String key = changeDataSet.getStringValue(0);
				if( !key.equals("id")
						&& !key.equals("nodeId") )
				{
					FolioDataHelper.setNodeProperty(folioBinder, id, key, changeDataSet.getStringValue(1));
				}

				changeDataSet.next();
			}
			// New nodes get both creation and modification stamps taken at apply time, not from
			// the change data.
			FolioDataHelper.setNodeDateProperty(folioBinder, id, "xcst:createdate", new Date());
			FolioDataHelper.setNodeDateProperty(folioBinder, id, "xcst:lastmodifieddate", new Date());
		}
		else if( action.equals(ADD_NODE) )
		{
			// Same steps as addItem, except that the new node's type is node.
			String id = changeBinder.get("ChangeParam0");
			FolioDataHelper.addNode(folioBinder, changeBinder.get("ChangeParam1"),
				"node", id);

			while( changeDataSet.isRowPresent() )
			{
				String key = changeDataSet.getStringValue(0);
				if( !key.equals("id") && !key.equals("nodeId") )
				{
					FolioDataHelper.setNodeProperty(folioBinder, id, key, changeDataSet.getStringValue(1));
				}
				changeDataSet.next();
			}
			FolioDataHelper.setNodeDateProperty(folioBinder, id, "xcst:createdate", new Date());
			FolioDataHelper.setNodeDateProperty(folioBinder, id, "xcst:lastmodifieddate", new Date());
		}
		else if( action.equals(REMOVE_NODE) )
		{
			String id = changeBinder.get("ChangeParam0");

			Map props = FolioDataHelper.getNodeProperties(folioBinder,id);
			String docName = (String)props.get("xcsd:dDocName");
			// Only nodes linked to a document have a link row, so the delete is skipped for plain
			// nodes.
			if( docName != null )
			{
				DataBinder queryBinder = new DataBinder();
				queryBinder.putLocal("dCpdGUID",id);
				m_manager.m_workspace.execute("DcpdLink",queryBinder);
			}

			// The removal itself runs as a FolioIterator walk starting at id with a
			// FolioDeleteCallback, after this node's link row is gone.
			FolioIterator fi = new FolioIterator();
			FolioIteratorCallback callback = new FolioDeleteCallback();
			fi.init(folioBinder, m_manager, callback, null);
			fi.iterate(true, id);
		}
		else if( action.equals(MOVE_NODE_AFTER) ||
			action.equals(MOVE_NODE_BEFORE) )
		{
			String id, targetID;
			id = changeBinder.get("ChangeParam0");
			targetID = changeBinder.get("ChangeParam1");
			String oldParentID = FolioDataHelper.getParentId(folioBinder, id);
			
			if (action.equals(MOVE_NODE_BEFORE))
			{
				FolioDataHelper.moveNodeBefore(folioBinder, id, targetID);
			}
			else
			{
				FolioDataHelper.moveNodeAfter(folioBinder, id, targetID);
			}

			// The old parent ID is read before the move and the new one after it, and the node and
			// those parents each get a fresh modification stamp.
			String newParentID = FolioDataHelper.getParentId(folioBinder, targetID);
			FolioDataHelper.setNodeDateProperty(folioBinder, id, "xcst:lastmodifieddate",
				new Date());
			FolioDataHelper.setNodeDateProperty(folioBinder, newParentID,
				"xcst:lastmodifieddate", new Date());
			FolioDataHelper.setNodeDateProperty(folioBinder, oldParentID,
				"xcst:lastmodifieddate", new Date());
		}
		else if( action.equals(REMOVE_CONTENT) )
		{
			String id = changeBinder.get("ChangeParam0");
			Map props = FolioDataHelper.getNodeProperties(folioBinder,id);
			Enumeration e = Collections.enumeration(props.keySet());
			while( e.hasMoreElements() )
			{
				String key = (String)e.nextElement();
				// Only xcsd: properties, which hold the document link data such as xcsd:dDocName
				// and xcsd:dID, are removed; xcst: and other properties stay on the node.
				if( key.startsWith("xcsd:") )
				{
					FolioDataHelper.removeNodeProperty(folioBinder, id, key);
				}
			}
			FolioDataHelper.setNodeDateProperty(folioBinder, id, "xcst:lastmodifieddate", new Date());
			// The broken-link marker is cleared too, since the slot no longer points at any
			// content.
			FolioDataHelper.removeNodeProperty(folioBinder, id, "xcst:isLinkBroken");

			DataBinder queryBinder = new DataBinder();
			queryBinder.putLocal("dCpdGUID",id);
			// Unlike removeNode, the link row is deleted unconditionally by node GUID.
			m_manager.m_workspace.execute("DcpdLink",queryBinder);
		}
		else if( action.equals(MODIFY_ATTRIBUTE) )
		{
			// Reads the key and value columns from the data set's current row; no other row is
			// visited.
			String key = changeDataSet.getStringValueByName("key");
			String value = changeDataSet.getStringValueByName("value");
			FolioDataHelper.setNodeProperty(folioBinder, changeBinder.get("ChangeParam0"), key, value);
			FolioDataHelper.setNodeDateProperty(folioBinder, changeBinder.get("ChangeParam0"),
				"xcst:lastmodifieddate", new Date());
		}
		else if( action.equals(MODIFY_TEMPLATE_ATTRIBUTE) )
		{
			String key = changeDataSet.getStringValueByName("key");
			String value = changeDataSet.getStringValueByName("value");
			// Template attributes go into the folio binder's local data rather than onto a node,
			// and no timestamp is set.
			folioBinder.putLocal(key,value);
		}

		// Runs for every change type, recognized or not, so the folio binder keeps a record of
		// each applied change.
		FolioDataHelper.addChange(folioBinder, changeBinder);
	}

	/**
	 * Add in appropriate file details to the link table.
	 */
	public void addLinkTableReference(Parameters folioInfo, DataBinder folioBinder,
		String id, String revType)
		throws DataException
	{
		// Reads the stored properties of node id from the folio binder, then inserts a new link
		// row built from them.
		Map props = FolioDataHelper.getNodeProperties(folioBinder,id);
		addLinkTableReferenceEx(folioInfo,folioBinder,"IcpdLink",id,revType,props);
	}
	
	/**
	 * Add in appropriate file details to the link table.
	 */
	public void addLinkTableReferenceWithProps(Parameters folioInfo, DataBinder folioBinder,
		String id, String revType, Map props)
		throws DataException
	{
		addLinkTableReferenceEx(folioInfo,folioBinder,"IcpdLink",id,revType,props);
	}

	/**
	 * Update the file details in the link table.
	 */
	public void updateLinkTableReference(Parameters folioInfo, DataBinder folioBinder,
		String id, String revType)
		throws DataException
	{
		// Same as addLinkTableReference, but rewrites the existing row through UcpdLink.
		Map props = FolioDataHelper.getNodeProperties(folioBinder,id);
		addLinkTableReferenceEx(folioInfo,folioBinder,"UcpdLink",id,revType,props);
	}	
	
	/**
	 * Update the file details in the link table.
	 */
	public void updateLinkTableReferenceWithProps(Parameters folioInfo, DataBinder folioBinder,
		String id, String revType, Map props)
		throws DataException
	{
		addLinkTableReferenceEx(folioInfo,folioBinder,"UcpdLink",id,revType,props);
	}

	/**
	 * Mark the links as dirty.
	 */
	public void updateLinkForItemDirty(Map curProps) throws DataException
	{
		// Every entry of curProps is passed as a query parameter, so the map must hold the values
		// UcpdMarkLinksAsDirty selects on.
		m_manager.m_workspace.execute("UcpdMarkLinksAsDirty",new MapParameters(curProps));
	}

	/**
	 * Add in appropriate file details to the link table.
	 */
	protected void addLinkTableReferenceEx(Parameters folioInfo, DataBinder folioBinder, String query,
		String id, String revType, Map props)
		throws DataException
	{
		// Only the insert and update queries may run without a document ID; the callers shown here
		// pass only these two.
		boolean dIDOptional = false;
		if( query.equals("IcpdLink") || query.equals("UcpdLink") )
		{
			dIDOptional = true;
		}

		String docName = (String)props.get("xcsd:dDocName");
		String dID = (String)props.get("xcsd:dID");
		String externalType = (String)props.get("xcst:externalType");
		boolean isBroken = StringUtils.convertToBool((String)props.get("xcst:isLinkBroken"),false);

		String parentDocName = null;
		String parentID = null;
		if( folioInfo != null )
		{
			parentDocName = folioInfo.getSystem("dDocName");
			parentID = folioInfo.getSystem("dID");
		}

		// Defaults when no parent folio info is given: parent ID -1 and an empty parent name.
		parentID = (parentID==null) ? "-1" : parentID;
		parentDocName = (parentDocName==null) ? "" : parentDocName;

		DataBinder queryBinder = new DataBinder();
		queryBinder.putLocal("dCpdGUID", id);
		// For any other query, a missing dID ends the call after a trace, with no database write.
		if( !dIDOptional && (dID == null) )
		{
			Report.trace("folios", "addLinkTableReferenceEx  called without dID present for query: " + query + " docName: " + docName, null);
			return ;
		}
		if( dID != null )
		{
			queryBinder.putLocal("dID", dID);
		}
		queryBinder.putLocal("dCpdRootGUID", folioBinder.get("RootNode"));
		queryBinder.putLocal("dCpdParentDocName", parentDocName);
		queryBinder.putLocal("dCpdParentID", parentID);
		// Example: props with xcsd:dDocName DOC1 and xcsd:dID 42, with null folioInfo and revType,
		// give dID 42, dCpdParentID -1, an empty parent name, dRevisionType Latest,
		// dCpdIsLinkValid 1, dDocName DOC1 and link type DIRECT.
		queryBinder.putLocal("dRevisionType", (revType == null) ? "Latest" : revType);

		// The stored flag is the inverse of xcst:isLinkBroken, which counts as false when the
		// property is absent.
		queryBinder.putLocal("dCpdIsLinkValid", isBroken?"0":"1");

		// Link type: a document name wins as DIRECT, then an external type gives EXTERNAL with an
		// empty dDocName, otherwise both are empty.
		if( docName != null )
		{
			queryBinder.putLocal("dDocName", docName);
			queryBinder.putLocal("dCpdLinkType", "DIRECT");
		}
		else if( externalType != null )
		{
			if (revType == null)
				queryBinder.putLocal("dRevisionType", externalType);
			queryBinder.putLocal("dDocName", "");
			queryBinder.putLocal("dCpdLinkType", "EXTERNAL");
		}
		else
		{
			queryBinder.putLocal("dDocName","");
			queryBinder.putLocal("dCpdLinkType", "");
		}

		Date d = new Date();
		// One Date serves both stamps, so a new row's create and update times match, while an
		// update leaves the create time alone.
		if( query.equals("IcpdLink") )
		{
			queryBinder.putLocalDate("dCpdCreateTs", d);
		}
		queryBinder.putLocalDate("dCpdUpdateTs", d);
		m_manager.m_workspace.execute(query, queryBinder);
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 94256 $";
	}
}
