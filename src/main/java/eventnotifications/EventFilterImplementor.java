/*
 * Routes server filter hooks to handlers that decide which event notification, if any, a content
 * or folder change should produce. doFilter stores the workspace, binder and context in fields,
 * reads the hook name from the cached "filterParameter", and calls the matching handler. Each
 * handler puts a label in the binder's "EventAction" and then calls evaluateAndGenerateEvent. That
 * method checks, through the EventUtils library lookups, whether JMS is configured for the library
 * involved. If it is, it starts a background thread that builds and sends the event. Because every
 * handler reads the three fields, a handler runs correctly only inside the doFilter call that set
 * them.
 */
package eventnotifications;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersServiceUtils;
import zendatra.folders.FoldersUtils;
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.server.Service;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Responsible for implementing all logic for event notifications. 
 * Filter event will be called to get the event information and call 
 * the corresponding method based on the action.
 * </p>
 */
public class EventFilterImplementor implements FilterImplementor
{
	/** Constants used */
	public static final int    EVENTTRIGGERLENGTH = 18;
	/**
	 * Binder key that holds the trigger value sent with checkins and folder metadata updates; both
	 * validation hooks read it.
	 */
	public static final String X_EVENTTRIGGER = "xEventTrigger";
	/**
	 * Used both as a binder key and as the name of the column that startup adds to FolderFolders.
	 */
	public static final String F_EVENTTRIGGER = "fEventTrigger";
	/**
	 * These hold the arguments of the latest doFilter call and are replaced on every call.
	 */
	Workspace     m_ws;
	DataBinder    m_binder;
	ExecutionContext m_cxt;

	/**
	 * <p>
	 * Inits the filter and calls the appropriate method based on the
	 * filter parameter being called.
	 * </p>
	 * @param ws Workspace object
	 * @param binder Data binder passed in from service
	 * @param cxt Execution context for the service
	 * @throws DataException If an error occurs
	 * @throws ServiceException If an error occurs
	 */
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		m_ws = ws;
		m_binder = binder;
		m_cxt = cxt;

		// The same class is registered for many hooks, and this cached value is the only thing
		// that selects the handler.
		String parameter = (String)cxt.getCachedObject("filterParameter");

		String action = m_binder.getLocal("action");
		// This can be null for hooks that have no folder item; only fldPostCreateItem and
		// fldPostDeleteItem receive it, and both dereference it.
		FolderItem item = (FolderItem)m_cxt.getCachedObject("folderItem");

		// A call with no hook name does nothing and returns 0, so the service carries on.
		if (parameter == null) {
			return 0;
		}

		int returnCode = 0;
		if (parameter.equals("extraBeforeCacheLoadInit")) {
			returnCode = extraBeforeCacheLoadInit();
		} else if (parameter.equals("validateCheckinData")) {
			returnCode = validateCheckinData();
		} else if (parameter.equals("fldPreUpdateMetadataItem")) {
			returnCode = fldPreUpdateMetadataItem();
		} else if (parameter.equals("fldPostCreateItem")) {
			returnCode = fldPostCreateItem(item);
		} else if (parameter.equals("fldPostUpdateItem")) {
			returnCode = fldPostUpdateItem(action);
		} else if (parameter.equals("fldPostUpdateMetadataItem")) {
			// Metadata updates and copies need no further classification, so the label is set here
			// and the return code stays 0.
			m_binder.putLocal("EventAction", "update");
			evaluateAndGenerateEvent();
		} else if (parameter.equals("fldPostDeleteItem")) {
			returnCode = fldPostDeleteItem(item);
		} else if (parameter.equals("fldPostCopyItem")) {
			m_binder.putLocal("EventAction", "copy");
			evaluateAndGenerateEvent();
		} else if (parameter.equals("fldPostMoveItem")) {
			// The move and history handlers return nothing, so these two branches always leave the
			// code at 0.
			fldPostMoveItem(action);
		} else if (parameter.equals("postDocHistoryInfo")) {
			postDocHistoryInfo(action);
		}
		return returnCode;
	}

	/**
	 * <p>
	 * Invoked for initial setup needed to start loading component, 
	 * before caches are loaded.
	 * Will reads the values from component configuration file and 
	 * updates SharedObjects environment values based on availability.
	 * </p>
	 * @throws ServiceException If an error occurs
	 * @throws DataException If an error occurs
	 */
	protected int extraBeforeCacheLoadInit() throws ServiceException, DataException
	{
		ComponentListEditor cle = new ComponentListEditor();
		// The component list must be loaded before the install directory, component data and
		// enabled state can be read from it.
		cle.init(false);
		// The static path is stored for later EventUtils calls that build file locations under the
		// install directory.
		EventUtils.m_introdocPath = cle.getZendatraDir();
		
		Properties props = EventUtils.getEventNotificationsConfig();
		String fileName = EventUtils.getEventNotificationsFilePath(EventUtils.m_introdocPath, "config.cfg");
		
		boolean isConfigFileUpdated = false;
		// The XSD is copied once, as recorded in the component config. Setting the environment
		// value isForceUpdateXSDForEvent to true makes the copy happen on every startup.
		boolean isXSDFileCopied = StringUtils.convertToBool(props.getProperty("isXSDFileCopied"), false);
		boolean isForceUpdateXSD = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("isForceUpdateXSDForEvent"), false);
		
		if (!isXSDFileCopied || isForceUpdateXSD)
		{
			DataBinder componentData = cle.getComponentData("EventNotifications");
			String componentPath = componentData.getLocal("ComponentDir");
			
			// The copy goes from the component's resources folder to the event notifications data
			// location that EventUtils resolves.
			String resourceFilePathXSD = componentPath + "/resources/en_event_definition.xsd";
			String dataFilePathXSD = EventUtils.getEventNotificationsFilePath(EventUtils.m_introdocPath, "en_event_definition.xsd");
	
			FileUtils.copyFile(resourceFilePathXSD, dataFilePathXSD);
			// Changing the properties only marks the config for rewriting; nothing is written to
			// disk until the isConfigFileUpdated block below.
			props.remove("isXSDFileCopied");
			props.put("isXSDFileCopied", "1");
			isConfigFileUpdated = true;
	
			Report.info("EventNotifications","extraBeforeCacheLoadInit - XSD has been copied to data/components folder", null);
		}
		
		// The enabled state is published as an environment value so later hooks can check it
		// without loading the component list again.
		if (cle.isComponentEnabled("FrameworkFolders"))
		{
			SharedObjects.putEnvironmentValue("isFrameworkFolderEnabled", "1");
		}
		
		boolean isEventTriggerAdded = StringUtils.convertToBool(props.getProperty("IsEventTriggerAdded"), false);
		// The column is added only once, as recorded by IsEventTriggerAdded, and only when
		// FrameworkFolders is enabled; otherwise the table is left alone.
		if (!isEventTriggerAdded && 
			StringUtils.convertToBool(SharedObjects.getEnvironmentValue("isFrameworkFolderEnabled"), false))
		{
			FieldInfo thisField = new FieldInfo();
			thisField.m_name = F_EVENTTRIGGER;
			// The column is defined as fixed length with a maximum of 30; the type code is passed
			// to alterTable unchanged.
			thisField.m_type = 6;
			thisField.m_maxLen = 30;
			thisField.m_isFixedLen = true;
			FieldInfo[] addFields = {thisField};
			String[] pkNames = {"fFolderGUID"};

			// alterTable receives only the new field, nothing to remove, and fFolderGUID as the
			// primary key.
			m_ws.alterTable("FolderFolders", addFields, null, pkNames);

			props.remove("IsEventTriggerAdded");
			props.put("IsEventTriggerAdded", "1");
			isConfigFileUpdated = true;
			Report.info("EventNotifications","extraBeforeCacheLoadInit - fEventTrigger has been added to FolderFolders table", null); 
		}
		
		if (isConfigFileUpdated)
		{
			try
			{
				// Every key is collected so that writeFile writes the whole property set back, not
				// only the flags changed in this run.
				List<String> keyList = new ArrayList<String>();
				Enumeration<Object> e = props.keys();
				while (e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					keyList.add(key);
				}

				// A write failure is logged and returns -1 to the filter caller. The environment
				// values below are then not set.
				SystemPropertiesEditor.writeFile(props, keyList, null, FileUtilsCfgBuilder.getCfgOutputStream(fileName, null), null);
			}
			catch (IOException e)
			{
				Report.error("EventNotifications","extraBeforeCacheLoadInit - Unable to update EventNotifications config file " + fileName, e);
				return -1;
			}
		}
		
		// These are published on every successful startup, whether or not the file was rewritten,
		// so later code can read the stored flags.
		SharedObjects.putEnvironmentValue("IsEventTriggerAdded", props.getProperty("IsEventTriggerAdded"));
		SharedObjects.putEnvironmentValue("isXSDFileCopied", props.getProperty("isXSDFileCopied"));
		
		return 0;
	}

	/** 
	 * <p>
	 * Invoked on every service that modifies content.
	 * This filter ensures that the EventTrigger is of correct 
	 * length and of correct String.
	 * </p>
	 * @throws ServiceException If an error occurs
	 * @throws DataException If an error occurs
	 */	
	protected int validateCheckinData() throws ServiceException, DataException
	{
		// The boolean result is ignored here. In updateEventTriggerForFolder, the same check's
		// result decides whether the column is written.
		EventUtils.validateEventTrigger(m_binder.getLocal(X_EVENTTRIGGER));
		return 0;
	}
	
	/**
	 * <p>
	 * Invoked before folder item metadata is updated. 
	 * ensures that the EventTrigger is of correct length. 
	 * </p>
	 * @throws ServiceException If an error occurs
	 * @throws DataException If an error occurs
	 */
	protected int fldPreUpdateMetadataItem() throws ServiceException, DataException
	{
		// This is the same check as at checkin, applied to the trigger key before a folder item's
		// metadata is saved.
		EventUtils.validateEventTrigger(m_binder.getLocal(X_EVENTTRIGGER));
		return 0;
	}
	
	/**
	 * <p>
	 * Invoked after item is created or drag and drop file from system. 
	 * Will update EventTrigger for folder 
	 * and call to trigger the event
	 * </p>
	 * @throws ServiceException If an error occurs
	 * @throws DataException If an error occurs
	 */
	protected int fldPostCreateItem(FolderItem item) throws ServiceException, DataException
	{
		// The folder's stored trigger is updated before classification, and its return code
		// becomes the return code of this handler.
		int returnCode = updateEventTriggerForFolder();
		
		// The item is labelled "file" if it is a leaf that is not a shortcut and isNew is not set.
		// A shortcut folder or shortcut file is labelled "shortcut". Anything else is "create".
		// For example, a leaf with isNew=1 and an ordinary fFileType falls through to "create".
		if (item.m_isLeaf && !StringUtils.convertToBool(m_binder.getLocal("isNew"), false) &&
			!("soft".equalsIgnoreCase(item.getFieldValue("fFileType"))))
		{
			//Item is drag and drop from system
			m_binder.putLocal("EventAction", "file");
		}
		else if ((!item.m_isLeaf && "soft".equalsIgnoreCase(item.getFieldValue("fFolderType"))) ||
				  (item.m_isLeaf && "soft".equalsIgnoreCase(item.getFieldValue("fFileType"))))
		{
			m_binder.putLocal("EventAction", "shortcut");
		}
		else
		{
			m_binder.putLocal("EventAction", "create");
		}
		
		evaluateAndGenerateEvent();
		
		return returnCode;
	}
	
	/**
	 * <p>
	 * Invoked after update item. 
	 * Will update EventTrigger for folder 
	 * and call to trigger the event
	 * </p>
	 * @throws ServiceException If an error occurs
	 * @throws DataException If an error occurs
	 */
	protected int fldPostUpdateItem(String action) throws ServiceException, DataException
	{
		int returnCode = updateEventTriggerForFolder();

		// A delete action produces no update event here, but the trigger column has still been
		// updated above.
		if(!"delete".equalsIgnoreCase(action))
		{
			m_binder.putLocal("EventAction", "update");
			evaluateAndGenerateEvent();
		}

		return returnCode;
	}
	
	/**
	 * Post deletion of an item. This is the permanent deletion of an item
	 */
	protected int fldPostDeleteItem(FolderItem item) throws ServiceException, DataException
	{
		String libraryGUID;
		//Verify if the item is a library
		if (StringUtils.convertToBool(item.getFieldValue("fIsLibrary"), false))
		{
			//if this was a library, remove the JMS configuration associated with the library
			libraryGUID = item.getFieldValue("fFolderGUID");
			// When a library is deleted, its JMS configuration rows are removed. The rows are
			// looked up with QjmsServer, and DjmsByLibraryGUID runs only if any exist. A separate
			// binder keeps LibraryGUID out of the service binder.
			if (libraryGUID != null && !libraryGUID.isEmpty())
			{
				DataBinder binder = new DataBinder();
				binder.putLocal("LibraryGUID", libraryGUID);
				ResultSet rset = m_ws.createResultSet("QjmsServer", binder);
				if (rset != null && !rset.isEmpty())
				{
					m_ws.execute("DjmsByLibraryGUID", binder);					
				}
			}
		}
		
		//If this file was not already deleted to trash, generate the delete event
		if (!StringUtils.convertToBool(item.getFieldValue("fIsInTrash"), false))
		{
			//check for unfile event
			if("1".equalsIgnoreCase(m_binder.getLocal("isUnfile")))
			{
				// An unfile event needs a document ID. Without dID no event is sent, and neither
				// event is sent for items whose fIsInTrash is true.
				String dID = item.getFieldValue("dID");
				if (dID != null && !dID.isEmpty())
				{
					// dID is copied into the service binder so that event evaluation can find the
					// document behind the folder file.
					m_binder.putLocal("dID", item.getFieldValue("dID"));
					m_binder.putLocal("EventAction", "unfile");
					evaluateAndGenerateEvent();
				}
			}
			else
			{
				m_binder.putLocal("EventAction", "delete");
				evaluateAndGenerateEvent();
			}
		}
		return 0;
	}

	/**
	 * Post move item action. Sets the event action and triggers the event
	 * @param action Action identifier
	 * @throws ServiceException If an error occurs
	 * @throws DataException If an error occurs
	 */
	protected void fldPostMoveItem(String action) throws ServiceException, DataException
	{
		// A delete is labelled "trash", and any action other than restore is labelled "move". A
		// restore keeps whatever EventAction the binder already holds. The event is evaluated in
		// every case, and the background thread does nothing if the label is empty.
		if("delete".equalsIgnoreCase(action))
		{
			m_binder.putLocal("EventAction", "trash");
		}
		else if (!"restore".equalsIgnoreCase(action))
		{
			m_binder.putLocal("EventAction", "move");
		}
		
		evaluateAndGenerateEvent();		
	}

	/**
	 * Post doc history information
	 */
	protected void postDocHistoryInfo(String action) throws ServiceException, DataException
	{
		String dAction = m_binder.getLocal("dAction");
	
		// History posts that carry no dAction produce no event.
		if (dAction == null || dAction.isEmpty())
		{
			return;
		}

		// Document information is loaded into the binder first, because the revision and document
		// paths below read its values.
		EventUtils.loadDocumentInfo(m_ws, m_binder);
		
		//If it is a delete revision or a revision, evaluate a revision event
		if("DELETE_REV".equalsIgnoreCase(m_binder.getLocal("IdcService")) ||  
		   StringUtils.convertToBool(m_binder.getLocal("isRev"), false))
		{
			// Revision events pass the raw dAction as the label, not the mapped lowercase names
			// used below.
			m_binder.putLocal("isRevisionEvent", "1");
			m_binder.putLocal("EventAction", dAction);
			evaluateAndGenerateEvent();
			return;
		}
		else
		{
			String dDocName = m_binder.get("dDocName");

			// Update maps to "update", Checkin to "create" and Delete Document to "delete". For
			// example, dAction "Checkin" becomes "create", and any other dAction such as "Expire"
			// ends the method here.
			if("Update".equalsIgnoreCase(dAction))
			{
				action = "update";
			}
			else if("Checkin".equalsIgnoreCase(dAction))
			{
				action = "create";
			}
			else if("Delete Document".equalsIgnoreCase(dAction))
			{
				action = "delete";
			}
			else
			{
				//Ignoring any other events
				return;
			}
			
			if (StringUtils.convertToBool(SharedObjects.getEnvironmentValue("isFrameworkFolderEnabled"), false))
			{
				//check if the file is in a folder
				DataResultSet filesDataRset = FoldersUtils.getFiles(dDocName, m_ws);
				// A file that is filed in a folder is reported as a folder-file event through the
				// cached folderItem, never as a document event.
				if (filesDataRset != null && !filesDataRset.isEmpty())
				{
					BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject((Service)m_cxt);
					//construct FolderItem based on this file
					FolderItem ownerFileItem = FoldersUtils.constructOwnerFileItem(framework, filesDataRset);
					if (ownerFileItem != null)
					{
						// The constructed item is marked as existing because
						// isGenerateEventByLibrary rejects items whose m_doesExist is false.
						ownerFileItem.m_doesExist = true;
					}
					// A trash copy is resolved to its real item. No event is sent if the real item
					// is a leaf still in the trash. Otherwise evaluation continues with the real
					// item, which may be null and then yields no event.
					if(ownerFileItem != null && ownerFileItem.getFieldValue("fIsInTrash").equals("1"))
					{
						FolderItem realItem = TrashFolderUtils.getRealItemFromDummyItem(ownerFileItem, framework);
						if(realItem != null && realItem.m_isLeaf && StringUtils.convertToBool(realItem.getFieldValue("fIsInTrash"), false))
						{
							//file is in trash, no event is generated
							return;
						}
						else
						{
							ownerFileItem = realItem;
						}
					}
					
					//Create events and expire actions are not processed for folder files
					if (ownerFileItem != null && !"create".equalsIgnoreCase(action) &&
							!"expire".equalsIgnoreCase(m_binder.getLocal("action")))
					{
						// Replacing the cached folderItem makes isGenerateFolderFileEventByLibrary
						// look up the library of this file.
						m_cxt.setCachedObject("folderItem", ownerFileItem);
						m_binder.putLocal("EventAction", action);
						evaluateAndGenerateEvent();
					}
					// Folder files always stop here. Creates and expire requests on them send no
					// event at all.
					return;
				}
			}
			// This path is reached when folders are disabled or the file is in no folder. Routing
			// then uses xLibraryGUID in evaluateAndGenerateEvent.
			m_binder.putLocal("isDocumentEvent", "1");
			m_binder.putLocal("EventAction", action);
			evaluateAndGenerateEvent();
		}
	}

	/**
	 * Updates the event trigger for a folder
	 * @throws ServiceException If an error occurs
	 * @throws DataException If an error occurs
	 */
	protected int updateEventTriggerForFolder() throws ServiceException, DataException
	{
		// Only existing folders are updated; files and items not yet stored return 0 at once.
		// UfldEventTrigger takes its parameters from the item and runs only when validation
		// returns true.
		FolderItem item = (FolderItem)m_cxt.getCachedObject("folderItem");
		
		//Do not need to update EventTrigger for File
		if (!item.m_doesExist || item.m_isLeaf)
		{
			return 0;
		}
		
		String fEventTrigger = m_binder.getLocal(F_EVENTTRIGGER);
		if (EventUtils.validateEventTrigger(fEventTrigger))
		{
			m_ws.execute("UfldEventTrigger", item);
		}

		return 0;
	}
	
	/**
	 * Picks the library-based routing check for the event type, and when it passes, hands the
	 * evaluation to a new background thread. The caller never waits for the event to be sent.
	 */
	private void evaluateAndGenerateEvent() throws ServiceException, DataException
	{
		boolean isGenerateEvent = false;
		// These locals are captured by the anonymous Runnable, so the thread uses the values read
		// now.
		String action = m_binder.getLocal("EventAction");
		boolean isRevisionEvent = StringUtils.convertToBool(m_binder.getLocal("isRevisionEvent"), false);
		boolean isDocumentEvent = StringUtils.convertToBool(m_binder.getLocal("isDocumentEvent"), false);
		if (isRevisionEvent || isDocumentEvent)
		{
			/* get the LibraryGUID for which event needs to be forwarded. */
			String libraryGUID = m_binder.getAllowMissing("xLibraryGUID");
			
			//If libraryGUID is empty or not set, this will be considered as default library
			if (libraryGUID == null || libraryGUID.isEmpty())
			{
				// An empty GUID stands for the default library in the JMS configuration check.
				libraryGUID = "";
			}
			
			if (EventUtils.isJMSConfigured(m_ws, m_binder, libraryGUID))
			{
				// The routing GUID is stored in the binder before the thread binder is built
				// below, so the thread sees it.
				m_binder.putLocal("eventItemLibraryGUID", libraryGUID);
				isGenerateEvent = true;
			}
		}
		else if(StringUtils.convertToBool(SharedObjects.getEnvironmentValue("isFrameworkFolderEnabled"), false))
		{
			isGenerateEvent = isGenerateFolderFileEventByLibrary(action);
		}

		if (isGenerateEvent)
		{
			// The thread receives its own binder built by merging m_binder, rather than m_binder
			// itself.
			DataBinder binder = new DataBinder();
			binder.merge(m_binder);
			
			//Service cloning is needed since evaluation of the event will be in a separate thread
			Service service = ((Service)m_cxt).createProtectedContextShallowClone();
			
			// An empty action ends the thread at once. Otherwise it dispatches to the revision,
			// document or folder evaluation. Exceptions are only logged, because the request has
			// already moved on.
			Runnable bg = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(action == null || action.isEmpty())
						{
							return;
						}
		
						if(isRevisionEvent)
						{
							EventUtils.evaluateAndGenerateRevisionEvent(binder, service, action);
						}
						else if(isDocumentEvent)
						{
							EventUtils.evaluateAndGenerateDocumentEvent(binder, service, action);
						}
						else
						{
							EventUtils.evaluateAndGenerateEvent(binder, service, action);
						}
					}
					catch (Exception e)
					{
						Report.error("EventNotifications", "evaluateAndGenerateEvent - Unable to create thread for event generation", e);
					}
					finally
					{
						if (SystemUtils.m_verbose)
						{
							Report.debug("EventNotifications", "evaluateAndGenerateEvent - Exiting thread for event generation for action " + action, null);		
						}
					}
				}
			};
			// A new unmanaged thread is started for each event, and the filter returns without
			// joining it.
			Thread bgThread = new Thread(bg);
			bgThread.start();			
		}
	}
	
	/**
	 * Returns true only when the item exists, its library exists and JMS is configured for that
	 * library's id. The library GUID and path are then recorded under the target keys or the item
	 * keys, depending on isTarget.
	 */
	private boolean isGenerateEventByLibrary(FolderItem item, boolean isTarget) throws DataException, ServiceException
	{
		if(item == null || !item.m_doesExist)
		{
			return false;
		}

		FolderItem library = EventUtils.getItemLibrary(item);
		if(library != null && library.m_doesExist && EventUtils.isJMSConfigured(m_ws, m_binder, library.m_id))
		{
			if(isTarget)
			{
				m_binder.putLocal("eventTargetLibraryGUID", library.m_id);
				m_binder.putLocal("eventTargetLibraryPath", library.getPath());
			}
			else
			{
				m_binder.putLocal("eventItemLibraryGUID", library.m_id);
				m_binder.putLocal("eventItemLibraryPath", library.getPath());
			}
			return true;
		}
		return false;
	}

	private boolean isGenerateFolderFileEventByLibrary(String action) throws DataException, ServiceException
	{
		// The cached folderItem is the default subject. A source that exists replaces it: the item
		// before the move, or for copies the copy source.
		FolderItem item = (FolderItem)m_cxt.getCachedObject("folderItem");
		FolderItem source = (FolderItem)m_cxt.getCachedObject("sourceFolderItemBeforeMove");
		FolderItem target = (FolderItem)m_cxt.getCachedObject("targetFolderItem");
		
		//For Copy, the source folderItem is retrieved from its own cached object
		if ("copy".equalsIgnoreCase(action))
		{
			source = (FolderItem)m_cxt.getCachedObject("sourceFolderItem");
		}

		if (source != null && source.m_doesExist)
		{
			item = source;
		}
		
		//If it is a shortcut, update target folderItem with the real item
		if ("shortcut".equalsIgnoreCase(action))
		{
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject((Service)m_cxt);
			// For shortcuts, the target becomes the real item that EventUtils resolves from the
			// item's m_type, and the cache is updated for later readers.
			target = EventUtils.getFolderFileRealItem(framework, item.m_type);
			//updating cachedobject with the real target folder item
			m_cxt.setCachedObject("targetFolderItem", target);
		}
				
		if("copy".equalsIgnoreCase(action) || "move".equalsIgnoreCase(action))
		{
			//for Move and Copy, source and destination libraries needs to be found and event should be forwarded to both
			boolean isGenerateEventForSource = isGenerateEventByLibrary(item, false);
			if(isGenerateEventForSource)
			{
				m_binder.putLocal("isGenerateEventForSource", String.valueOf(isGenerateEventForSource));
				m_binder.addResultSet("JMSServerConfigForSource", m_binder.getResultSet("JMSServerConfig"));
			}
			boolean isGenerateEventForDestination = isGenerateEventByLibrary(target, true);
			if (isGenerateEventForDestination)
			{
				m_binder.putLocal("isGenerateEventForDestination", String.valueOf(isGenerateEventForDestination));
				m_binder.addResultSet("JMSServerConfigForDestination", m_binder.getResultSet("JMSServerConfig"));
			}
			if (!isGenerateEventForSource && !isGenerateEventForDestination)
			{
				// No event is sent when neither the source library nor the destination library has
				// JMS configured.
				return false;
			}
			m_binder.removeResultSet("JMSServerConfig");
		}
		else
		{
			// Other actions try the item's library first and fall back to the target's library.
			// When the item matches, the target's library is still recorded without its own JMS
			// check.
			boolean isGenerateEvent = isGenerateEventByLibrary(item, false);
			if (!isGenerateEvent)
			{
				isGenerateEvent = isGenerateEventByLibrary(target, true);
			}
			else if (target != null && target.m_doesExist)
			{
				//record the target library as well
				FolderItem library = EventUtils.getItemLibrary(target);
				if(library != null && library.m_doesExist)
				{
					m_binder.putLocal("eventTargetLibraryGUID", library.m_id);
					m_binder.putLocal("eventTargetLibraryPath", library.getPath());
				}
			}	
			return isGenerateEvent;
		}

		return true;
	}
	
	/* Returns software product name, component and version number */
	public static Object idcVersionInfo(Object rev)
	{
		// Returns a fixed release descriptor string; the argument is ignored.
		return "releaseInfo=dev,releaseRevision=$Rev: 132510 $";
	}
}
