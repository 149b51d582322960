/*
 * Runs folio-specific hooks from one filter entry point: doFilter reads the cached
 * "filterParameter" from the execution context and dispatches to content-basket topic editing,
 * forced checkout flags, custom delivery of folio viewables, workflow flagging, profile view cache
 * invalidation or checkin redirect setup. doFilter stores the workspace, binder and context in
 * fields first, and every helper reads them from there, so the helpers only work when reached
 * through doFilter. Every branch returns CONTINUE, so the filter chain always proceeds after this
 * filter.
 */
package folios;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DataLoader;
import zendatra.server.DataUtils;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.PageMergerData;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides a filter implementation to implement the Folios component specific
 * custom operations that are needed.
 */
public class FolioDocFilter implements FilterImplementor
{
	/**
	 * Context of the service thread
	 */
	protected ExecutionContext m_context;

	/**
	 * Data binder of the service
	 */
	protected DataBinder m_binder;

	/**
	 * Workspace used.
	 */
	protected Workspace m_workspace;

	public FolioDocFilter()
	{
	}

	/**
	 * Implements the filter specified in the common folios filter
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// CONTINUE is the only value any branch produces here; each helper returns it on every
		// path, including its early exits.
		int result = CONTINUE;
		// Stored in fields so the helper methods can use them without parameters; each call
		// overwrites the values left by the previous request.
		m_workspace = ws;
		m_binder = binder;
		m_context = cxt;
		// The parameter names which hook fired; a name matching no branch falls through and
		// changes nothing.
		String param = (String)cxt.getCachedObject("filterParameter");

		if( param.equals("editTopic") )
		{
			result = editTopic();
		}
		else if( param.equals("isforcecheckout") )
		{
			boolean isFolioEdit = DataUtils.getBoolean(binder,"isFolioEdit",false);
			if( isFolioEdit )
			{
				// Unlike the helpers, this cast is unchecked, so the context must be a Service
				// whenever isFolioEdit is true.
				Service service = (Service)cxt;
				// Both conditions are set together, so a folio edit request is both permitted to
				// check out and forced to do so.
				service.setConditionVar("allowCheckout",true);
				service.setConditionVar("isForceCheckout",true);
			}
		}
		else if( param.equals("prepareCustomWebViewableDelivery") )
		{
			result = prepareCustomWebViewableDelivery();
		}
		else if( param.equals("getAndLoadWorkflowInfoWithFlags") )
		{
			result = getAndLoadWorkflowInfoWithFlags();
		}
		else if( param.equals("docProfileCreateOrUpdate") || param.equals("docProfileDelete") )
		{
			SchemaHelper helper = new SchemaHelper();
			// Creating or deleting any document profile marks the PneDocProfileView cache dirty,
			// so the view is rebuilt with the changed profile list.
			helper.markViewCacheDirty("PneDocProfileView",null);
		}
		else if( param.equals("postDocHistoryInfo") )
		{
			setFolioCheckinConfirmRedirectUrl();
		}

		return result;
	}

	/**
	 * manages a user edit topic
	 */
	protected int editTopic()
		throws ServiceException, DataException
	{
		// get edit row properties
		Properties editProps = (Properties)m_context.getCachedObject("TopicEditRowProps");
		// Falls back to the lowercase-first cache key used by callers that still store the edit
		// row props under the older name.
		if (editProps == null)
		{
			SystemUtils.trace("folios", "UserProfileEditor is old.  Please update.");
			editProps = (Properties)m_context.getCachedObject("topicEditRowProps");
		}
		UserData userData = (UserData)m_context.getCachedObject("UserData");
		// UserData is looked up under two names, and the edit is rejected only when both are
		// missing, because updated basket rows record the user's name.
		if (userData == null)
		{
			userData = (UserData)m_context.getCachedObject("PNEUserData");
		}
		if (userData == null)
		{
			throw new DataException("csCpdCouldNotFindUserData");
		}
		String topic = (String) editProps.get("topicName");
		String topicEditAction = (String) editProps.get("topicEditAction");

		// Only the content_basket topic is handled; edits to any other topic return CONTINUE
		// without touching the database.
		if (topic.equals("content_basket"))
		{
			// 1) get link object for key value
			String encDataBinder = (String) editProps.get("topicValue");
			String key = (String) editProps.get("topicKey");
			// BasketItems is never written back here, and a null key is skipped too, because every
			// later branch uses the key as a basket ID or result set name.
			if (key == null || key.equals("BasketItems"))
			{
				// shouldn't be possible if Result set is really read-only
				return CONTINUE;
			}
			// synthesize databinder from encoded value
			DataBinder binder = new DataBinder();
			// The topic value carries a serialized DataBinder; a read failure is only logged, so
			// processing continues with whatever was received.
			StringReader sr = new StringReader(encDataBinder);
			try { binder.receive(new BufferedReader(sr)); }
			catch (IOException ioe) { SystemUtils.dumpException("folios", ioe); }

			if (topicEditAction.equals("updateRows"))
			{
				if (key.equals("BasketList"))
				{
					// shouldn't be possible as Result set is read-only
					return CONTINUE;
				}
				SystemUtils.trace("folios", "Editing topic quavaZa");
				// The updated rows arrive as a result set named after the basket key, with columns
				// id, targettype and targetid.
				DataResultSet drset = (DataResultSet) binder.getResultSet(key);
				// 2) iterate thru updated rows, IcpdBasketLink (if no record there)
				//    or UcpdBasketLink
				drset.first();
				while (drset.isRowPresent())
				{
					Properties props = new Properties();
					props.put("dCpdBasketItemID", ResultSetUtils.getValue(drset, "id"));
					props.put("dCpdBasketLinkType", ResultSetUtils.getValue(drset, "targettype"));
					props.put("dCpdBasketTargetID", ResultSetUtils.getValue(drset, "targetid"));
					props.put("dCpdBasketUser", userData.m_name);
					props.put("dCpdBasketID", key);
					Parameters params = new PropParameters(props);
					String query = "IcpdBasketLink";
					// Upsert per row: the lookup by item ID decides between insert and update, so
					// resubmitting a row updates it instead of adding a duplicate. Example: an id
					// already stored gives UcpdBasketLink, an unknown id gives IcpdBasketLink.
					ResultSet rset = m_workspace.createResultSet("QcpdBasketLinkByID", params);
					if (rset.isRowPresent())
					{
						query = "UcpdBasketLink";
					}
					m_workspace.execute(query, params);
					// Advancing the cursor is what ends the loop; without it the same row would be
					// written over and over.
					drset.next();
				}
			}
			else if (topicEditAction.equals("deleteRows"))
			{
				if (key.equals("BasketList"))
				{
					// shouldn't be possible as Result set is read-only
					return CONTINUE;
				}
				SystemUtils.trace("folios", "Editing topic quavaZa");
				// 3) iterate thru deleted rows, get key, DcpdBasketLinkByID
				String keyList = binder.getLocal(key);
				Vector v = StringUtils.parseArray(keyList, ',', '^');
				for (int i = 0; i < v.size(); ++i)
				{
					Properties props = new Properties();
					props.put("dCpdBasketItemID", v.elementAt(i));
					m_workspace.execute("DcpdBasketLinkByID", new PropParameters(props));
				}
			}
			else if (topicEditAction.equals("deleteSets"))
			{
				// clearing a basket
				if (key.equals("BasketList"))
				{
					// shouldn't be possible as Result set is read-only
					return CONTINUE;
				}
				SystemUtils.trace("folios", "Editing topic quavaZa");
				// 3) delete basket - DcpdBasketLinkByBasketID
				Properties props = new Properties();
				props.put("dCpdBasketID", key);
				m_workspace.execute("DcpdBasketLinkByBasketID", new PropParameters(props));
			}
		}

		return CONTINUE;
	}

	/**
	 * Sets us up to do folio custom processing.  The standard
	 * delivery logic does not support what we need to do.
	 */
	protected int prepareCustomWebViewableDelivery()
		throws ServiceException, DataException
	{
		Service s = null;
		// Only a Service can run a sub-service and supply the download stream used below, so any
		// other context leaves delivery untouched.
		if( m_context instanceof Service )
		{
			s = (Service)m_context;
		}

		if( s == null )
		{
			//we can only support the Service case
			return CONTINUE;
		}

		// FileParams describes the requested file; without it there is no document info to merge.
		DataBinder fileParams = (DataBinder)m_context.getCachedObject("FileParams");
		if( fileParams == null )
		{
			//nothing we want to do
			return CONTINUE;
		}

		DocumentAccessSecurity das = s.getSecurityImplementor().getDocumentAccessSecurity();
		// Attaches the current service only when the security object has none, so an existing
		// binding is kept.
		if( das.m_service == null )
		{
			das.m_service = s;
		}

		// A null result means no document info could be merged, and the standard delivery takes
		// over.
		DataResultSet drset = das.mergeDocInfo(fileParams,m_workspace);

		if( drset == null )
		{
			return CONTINUE;
		}

		//need to check what we need to do.
		String fileUrl = m_binder.getLocal("fileUrl");
		if( fileUrl != null )
		{
			//xcs is the viewer
			//xcst is the template for the viewer
			//xcsc is a cached version of the viewer
			//xcscj is are junk versions of the viewer.
			//xcsj is a junk zip.
			int index = fileUrl.lastIndexOf(46);
			// Keeps only the text after the last character 46; an index of 0 or -1 leaves fileUrl
			// unchanged.
			if( index > 0 )
			{
				fileUrl = fileUrl.substring(index+1);
			}
		}
		else
		{
			//we don't have fileUrl, use the suffix directly.
			fileUrl = m_binder.get("dWebExtension");
		}

		// Routing by suffix: xcst selects the designer under EDIT_FOLIO_SUB; any other suffix
		// starting with xcs uses LOAD_FOLIO_VIEW_SUB unless CpdUseEditLinkInSearchResults is true,
		// in which case it stays on EDIT_FOLIO_SUB; anything else returns to normal delivery.
		// Example: xcsc with the flag unset gives LOAD_FOLIO_VIEW_SUB.
		String serviceName = "EDIT_FOLIO_SUB";
		if( fileUrl.equals("xcst") )
		{
			//they are deploying the designer
			m_binder.putLocal("isTemplateDesign","1");
			s.setConditionVar("isTemplateDesign",true);
		}
		else if( fileUrl.startsWith("xcs") )
		{
			// check the easy flag.
			if( !SharedObjects.getEnvValueAsBoolean("CpdUseEditLinkInSearchResults",false) )
			{
				serviceName = "LOAD_FOLIO_VIEW_SUB";
			}
		}
		else
		{
			// any other viewable should do the normal logic
			return CONTINUE;
		}

		//bind the resultset to the binder so it can accessable for the rendering.
		m_binder.addResultSet("DOC_INFO",drset);

		// DOC_INFO must be added before this call so the sub-service and the template can read the
		// merged document row.
		s.executeService(serviceName);

		String templateName = "EDIT_FOLIO";
		// A ResourceTemplate set in local data, for example by the sub-service, overrides the
		// default EDIT_FOLIO page.
		String template = m_binder.getLocal("ResourceTemplate");
		if( template != null )
		{
			templateName = template;
		}

		PageMergerData.loadTemplateData(templateName,m_binder.getLocalData());

		DataLoader.checkCachedPage(templateName,s);

		// Caching the parsed page as ParsedResponseTemplate makes the service render this page as
		// its response.
		m_context.setCachedObject("ParsedResponseTemplate",SharedObjects.getHtmlPage(templateName));

		// deliver the rendered page as text/html instead of the file stream
		DataStreamWrapper streamWrapper = s.getDownloadStream(false);
		streamWrapper.m_useStream = false;
		streamWrapper.m_dataType = "text/html";
		return CONTINUE;
	}

	/**
	 * Flags folio checkins so the workflow step hands off to a non-workflow service; only
	 * documents whose dFormat starts with text/xcs are affected, and a missing dFormat leaves the
	 * service unchanged.
	 */
	protected int getAndLoadWorkflowInfoWithFlags()
	{
		Service s = null;
		if( m_context instanceof Service )
		{
			s = (Service)m_context;
		}

		if( s == null )
		{
			//we can only support the Service case
			return CONTINUE;
		}

		String format = m_binder.getAllowMissing("dFormat");
		if( format != null && format.startsWith("text/xcs") )
		{
			//This flag ensures that the checkin action is intercepted and
			//redirected to a non-workflow service. We also use this because
			//we don't want the second service to try to checkin the item
			//if this one fails (i.e., there is a current alternate action
			//page for the user to resolve)
			s.setConditionVar("AutoContributorAllowsReview",true);
		}

		return CONTINUE;
	}
	
	/**
	 * Builds a redirect to FOLIO_ADD_CHECKIN_ITEM_CONFIRM after a folio checkin, carrying the
	 * checkin type and the document's ID, name, title and author in the query string.
	 */
	public void setFolioCheckinConfirmRedirectUrl() throws DataException, ServiceException
	{
		
		boolean isNew = DataBinderUtils.getBoolean(m_binder, "isCheckin", false);
		boolean isCheckin = DataBinderUtils.getBoolean(m_binder, "isNew", false);
		boolean isFolioCheckin = DataBinderUtils.getBoolean(m_binder, "isFolioCheckin", false);
		boolean isCheckinNewFolio = false;
		// Outside a Service, isCheckinNewFolio stays false, so only the three binder flags decide.
		if(m_context instanceof Service){
			Service service = (Service)m_context;
			isCheckinNewFolio = service.isConditionVarTrue("isCheckinNewFolio");			
		}

		// The binder flags isCheckin, isNew and isFolioCheckin must all be true, and a checkin of
		// a new folio is excluded.
		if(  isNew && isCheckin && isFolioCheckin && !isCheckinNewFolio ) {
			String checkinType = m_binder.getAllowMissing("CheckinType");
			String coreContentOnly = m_binder.getAllowMissing("coreContentOnly");
			String docID = m_binder.getAllowMissing("dID");
			String docTitle = m_binder.getAllowMissing("dDocTitle");
			String docName = m_binder.getAllowMissing("dDocName");
			String docAuthor = m_binder.getAllowMissing("dDocAuthor");

			// Absent fields are concatenated as the text null, because getAllowMissing returns
			// null for a missing key.
			String redirectUrl = "idcplg?IdcService=FOLIO_ADD_CHECKIN_ITEM_CONFIRM&CheckinType="+encodeValue(checkinType)+"&coreContentOnly="+encodeValue(coreContentOnly)+"&dID="+encodeValue(docID)+"&dDocName="+encodeValue(docName)+"&dDocTitle="+encodeValue(docTitle)+"&dDocAuthor="+encodeValue(docAuthor);

			// Each value is encoded on its own with UTF-8, so the separators stay intact.
			m_binder.putLocal("RedirectUrl",redirectUrl);

		}
	}

	private static String encodeValue(String value)
	{
		return StringUtils.urlEncode(String.valueOf(value));
	}

	/**
	 * Returns a fixed release descriptor string; the argument is ignored.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 116552 $";
	}
}
