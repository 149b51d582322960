/*
 * Decides whether a change to a folder, file, document or revision should raise a notification
 * and, when it should, builds an event XML message and publishes it to a JMS queue. The entry
 * points find the item and, for child events, its parent, then read an 18-character trigger string
 * of 0s and 1s. isGenerateEvent maps the item type and action to a trigger field name, and that
 * name's row index in the EventTriggerField resource is the character it tests. generateEvent
 * fills binder result sets, builds and schema-validates the XML, and sends it with the
 * JMSServerConfig result set that isJMSConfigured or the caller must already have put in the
 * binder. Action maps are cached in static fields, and m_introdocPath must be set before any
 * config or schema path is built.
 */
package eventnotifications;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.conversion.PasswordInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersServiceUtils;
import zendatra.folders.FoldersUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.NamingException;

public class EventUtils {
	
	/**
	 * Fields that validateJMSServerFields requires (all but LibraryGUID) and copies to upper-case
	 * keys; isJMSConnectionActive reads those upper-case keys.
	 */
	private static final String[] JMS_SERVER_FIELDS = { "LibraryGUID", "JMSServerAddress", "JMSQueueName","JMSConnectionFactory","JMSServerUsername","JMSServerPassword"};
	
	/**
	 * Item type codes: getEventType maps 1 to 4 onto EVENT_TYPES by subtracting one, and
	 * TYPE_CHILD marks an event raised on a parent about one of its children.
	 */
	public static final int TYPE_FOLDER  = 1;
	public static final int TYPE_FILE  = 2;
	public static final int TYPE_DOCUMENT = 3;
	public static final int TYPE_CHILD = 4;
	public static final int TYPE_REVISION = 5;
	
	//max length for EventTriggerField key
	public static final int EVENTFIELD_MAXLENGTH = 30;

	/**
	 * Maps a trigger field name to its row index in the EventTriggerField resource; that index is
	 * the character position tested in the trigger string.
	 */
	private static volatile Map<String, Integer> m_eventTriggerField;
	/**
	 * Per-type caches from action name to trigger field name, filled on first use in
	 * getEventTriggerFieldName; a map that is still empty is loaded again on the next call.
	 */
	private static Map<String, String> m_eventTriggerFolderActions;
	private static Map<String, String> m_eventTriggerFileActions;
	private static Map<String, String> m_eventTriggerDocumentActions;
	private static Map<String, String> m_eventTriggerChildActions;
	private static Map<String, String> m_eventTriggerRevisionActions;
	
	/**
	 * Root directory prefix; getEventNotificationsFilePath appends
	 * "data/components/EventNotifications" to it with no separator, so the value must end with
	 * one.
	 */
	public static String m_introdocPath;
	
	/**
	 * Columns of the single-row ConfigInfo result set that generateEvent builds from its
	 * Properties.
	 */
	private final static String[] EVENT_CONFIG_INFO_FIELDS = { "WCCServerAddress", "EventType", "EventAction" , "LibraryGUID", "LibraryPath" };
	/**
	 * Indexed by item type minus one, so TYPE_CHILD events carry "PARENT EVENT".
	 */
	private final static String[] EVENT_TYPES = { "FOLDER EVENT", "FILE EVENT","DOCUMENT EVENT", "PARENT EVENT" };
	
	/**
	 * Returns true if eventTrigger is a string of 0's and 1's and 18 characters in length.
	 * Throws ServiceException if eventTrigger doesn't contain 0's and 1's only or is not 18 characters in length.
	 * Returns true if eventTrigger is set to null or empty.
	 * @param eventTrigger
	 * @return
	 * @throws ServiceException, DataException
	 */
	public static boolean validateEventTrigger(String eventTrigger) throws ServiceException, DataException {
		
		String msg = null;
		if (null != eventTrigger && !eventTrigger.isEmpty()) {
			// check string length
			if (eventTrigger.length() != 18) {
				// Length is checked before content, so a 17-character string of valid digits
				// reports the length error rather than the character error.
				msg = LocaleUtils.encodeMessage("csFldEventTriggerLengthError", null, Integer.valueOf(18));
				throw new ServiceException(null, msg, new Object[0]);
			}
			
			//check for only 0's and 1's
			if (!isStringBinary(eventTrigger)) {
				msg = LocaleUtils.encodeMessage("csFldEventTriggerCharError", null);
				throw new ServiceException(null, msg, new Object[0]);
			}
		}
		
		// The method either returns true or throws; a null or empty trigger passes and means that
		// no trigger is set.
		return true;
	}
	
	/**
	 * Reads config.cfg from the component directory; when the file is absent the caller gets empty
	 * Properties instead of an error.
	 */
	public static Properties getEventNotificationsConfig() throws ServiceException, DataException {
		String fileName = getEventNotificationsFilePath(m_introdocPath, "config.cfg");
		Properties props = new Properties();
		// Loading happens only when checkFile returns 0, so an unreadable or missing file is
		// skipped without an exception.
		if (FileUtils.checkFile(fileName, true, true) == 0) {
			try {
				FileUtils.loadProperties(props, fileName);	
				
			} catch (IOException e) {
				throw new ServiceException(e);
			}
		}
		
		return props;
	}
	
	
	/**
	 * Builds the path zendatraDir + "data/components/EventNotifications" + fileName, creating the
	 * directory first if needed. For example, "/idc/" and "config.cfg" yield the file config.cfg
	 * inside /idc/data/components/EventNotifications.
	 */
	public static String getEventNotificationsFilePath(String zendatraDir, String fileName) throws ServiceException {
		String componentDir = zendatraDir + "data/components/EventNotifications";
		FileUtils.checkOrCreateDirectory(componentDir, 2);
		return FileUtils.getAbsolutePath(componentDir, fileName);
	}
	
	/**
	 * Serves two roles: a connection test when isPublishEvent is false, and the publish step
	 * called from generateEvent when it is true. It returns false only on a naming or JMS
	 * exception. A publish that fails without an exception is logged and still returns true.
	 */
	public static boolean isJMSConnectionActive( DataBinder binder, boolean isPublishEvent ) throws ServiceException
	{
		EventPublisher pub = new EventPublisher();
		try {
			pub.initConnection( binder.getLocal( "JMSSERVERADDRESS" ), binder.getLocal( "JMSSERVERUSERNAME" ), binder.getLocal( "JMSSERVERPASSWORD" ) );
			pub.configureQueue(  binder.getLocal( "JMSCONNECTIONFACTORY" ), binder.getLocal( "JMSCONNECTIONFACTORY" ), binder.getLocal( "JMSQUEUENAME" ) );
			String xmlStr = binder.getLocal( "generatedXMLString");
			// With isPublishEvent true but no XML string, the method only connects and
			// disconnects.
			if( isPublishEvent && xmlStr != null && !xmlStr.isEmpty() )
			{
				QueueSender sender = pub.getQueueSender();
				QueueSession session = pub.getQueueSession();
				if( EventPublisher.publishEvent( sender, session, xmlStr ) )
					Report.info( "EventNotifications", "isJMSConnectionActive - Event has been published to JMS server for " + binder.getLocal( "eventType" ) , null );
				else 
					Report.info( "EventNotifications", "isJMSConnectionActive - Error publishing the event to JMS server", null );
			}
			if( !isPublishEvent )
				Report.info( "EventNotifications", "isJMSConnectionActive - JMS connection has been successfully established" , null );
		} catch (NamingException e) {
			Report.error( "EventNotifications", "isJMSConnectionActive - Unable to establish JMS connection", e);
			return false;
		} catch (JMSException e) {
			Report.error( "EventNotifications", "isJMSConnectionActive - Unable to establish JMS connection.", e );
			return false;
		} finally
		{
			// Runs on success and on failure, so every call opens and closes its own connection
			// and none survives between events.
			pub.disconnect();
		}
		return true;
	}
	
	/**
	 * Encrypts with a PasswordInfo; decodePassword is the matching call that generateEvent uses on
	 * the stored JMS password before connecting.
	 */
	public static String encodePassword( String password ) throws DataException, ServiceException
	{
		String encodedPwd = "";
		PasswordInfo sInfo = new PasswordInfo("db", "Zendatra", password);
		encodedPwd = CryptoPasswordUtils.encrypt(sInfo);
		return encodedPwd;
	}
	
	public static String decodePassword( String password ) throws DataException, ServiceException
	{
		String decodedPwd = "";
		PasswordInfo sInfo = new PasswordInfo("db", "Zendatra", password);
		decodedPwd = CryptoPasswordUtils.decrypt(sInfo);
		return decodedPwd;
	}
	
	public static void validateJMSServerFields(DataBinder binder) throws ServiceException
	{
		// A missing LibraryGUID is allowed because the server may be global, but every other field
		// must be non-empty.
		for( String fieldName : JMS_SERVER_FIELDS )
		{
			String fieldValue = binder.getLocal( fieldName );
			//Server can be global as well if LibraryGUID is not set
			if( !fieldName.equalsIgnoreCase("LibraryGUID") && ( fieldValue == null || fieldValue.isEmpty() ) )
			{
				throw new ServiceException( null, "csEventParameterNotFound", new Object[]{fieldName});
			}
			// Each value, including a null LibraryGUID, is stored again under the upper-case name,
			// for example JMSQueueName becomes JMSQUEUENAME, which is the form
			// isJMSConnectionActive reads.
			binder.putLocal( fieldName.toUpperCase(), fieldValue );
		}		
	}
	
	/**
	 * Returns true when a LibraryGUID is given, because the server settings are then optional.
	 * Returns false for a global definition, which must supply address, queue name and connection
	 * factory. Username and password are not checked here.
	 */
	public static boolean isLibraryOperation( DataBinder binder ) throws ServiceException, DataException
	{
		String libraryGUID = binder.getLocal( "LibraryGUID" );
		String serverAddress = binder.getLocal( "JMSServerAddress" );
		String jmsQueueName = binder.getLocal( "JMSQueueName" );
		String jmsConnectionFactory = binder.getLocal( "JMSConnectionFactory" );
		boolean isLibraryUpdate = true;
		//Without a library Id the JMS server information must be set
		if( libraryGUID == null || libraryGUID.isEmpty() )
		{
			if( serverAddress == null || serverAddress.isEmpty() || jmsQueueName == null || jmsQueueName.isEmpty() || 
					jmsConnectionFactory ==null || jmsConnectionFactory.isEmpty() )
				throw new ServiceException( "csEventLibraryAndServerMissing" );
			else
				isLibraryUpdate = false;
		}
		return isLibraryUpdate;
	}
	
	/**
	 * Throws unless QfldFolderById finds the GUID. It also throws when the row's fIsLibrary
	 * converts to false, and an empty or unparseable flag counts as false.
	 */
	public static void isValidLibrary( Workspace ws, String LibraryGUID ) throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal( "fFolderGUID", LibraryGUID );
		ResultSet rset = ws.createResultSet( "QfldFolderById", binder );
		if( rset != null && !rset.isEmpty() )
		{
			DataResultSet drset = new DataResultSet();
			drset.copy( rset );
			if( !drset.isEmpty() && !StringUtils.convertToBool( drset.getStringValueByName( "fIsLibrary" ) , false ) )
				throw new ServiceException( null, "csEventNotLibrary", new Object[]{LibraryGUID});
		} else
			throw new ServiceException( null, "csEventLibraryDoesNotExist", new Object[]{LibraryGUID});
	}
	
	
	
	/**
	 * Dispatches on the action and reads FolderItem objects that the service cached in the
	 * context. Copy, move and trash use the source item; the other actions use "folderItem". Most
	 * branches raise one event for the item itself and one TYPE_CHILD event in which the parent's
	 * trigger decides.
	 */
	public static void evaluateAndGenerateEvent( DataBinder binder, ExecutionContext context, String action) throws DataException, ServiceException {
		BaseFolders framework = FoldersServiceUtils
				.getOrCreateBaseFoldersObject((Service)context);
		
		String targetLibraryGUID = binder.getLocal("eventTargetLibraryGUID");
		String targetLibraryPath = binder.getLocal("eventTargetLibraryPath");
		
		//for move, copy and trash
		if ("copy".equalsIgnoreCase(action) || "move".equalsIgnoreCase(action) || "trash".equalsIgnoreCase(action)) {
			// Move and trash read the snapshot cached under sourceFolderItemBeforeMove, and copy
			// reads sourceFolderItem. If that item is missing or does not exist, or a move target
			// is missing, control falls through to the folderItem handling below.
			Object sourceObj = context.getCachedObject("sourceFolderItemBeforeMove");
			if ("copy".equalsIgnoreCase(action)) {
				sourceObj = context.getCachedObject("sourceFolderItem");
			}
			
			if (sourceObj != null) {
				FolderItem source = (FolderItem)sourceObj;
				if (source.m_doesExist) {	
					if ("copy".equalsIgnoreCase(action)) {
						boolean isGenerateEvent = DataBinderUtils.getLocalBoolean(binder, "isGenerateEventForSource", false); 
						if (isGenerateEvent) {
							// The source library's JMS settings are swapped into JMSServerConfig,
							// which generateEvent reads. Copy raises only the source item's own
							// event.
							binder.addResultSet("JMSServerConfig", binder.getResultSet("JMSServerConfigForSource"));
							evaluateAndGenerateFolderFileEvent(framework, binder, source, null, action, source.m_type);
						}
						
						return;
						
					} else if ("trash".equalsIgnoreCase(action)) {
						
						// Trash is reported as a delete: first a child delete on the old parent,
						// then a delete for the item itself.
						FolderItem sourceParent = source.getParent(0);
						evaluateAndGenerateFolderFileEvent(framework, binder, source, sourceParent, "delete", TYPE_CHILD);
						evaluateAndGenerateFolderFileEvent(framework, binder, source, null, "delete", source.m_type);
						
						return;
					} else {
								
						//move
						Object targetObj = context.getCachedObject("targetFolderItem");
						if ("move".equalsIgnoreCase(action) && targetObj != null) {
							FolderItem target = (FolderItem)targetObj;
							if (target.m_doesExist) {
								
								boolean isGenerateEvent = DataBinderUtils.getLocalBoolean(binder, "isGenerateEventForSource", false);
								if (isGenerateEvent) {
									// The source side gets a child delete on the old parent and a
									// move event for the item. The destination side then gets a
									// child create on the target folder, using its own JMS
									// settings and library locals.
									binder.addResultSet("JMSServerConfig", binder.getResultSet("JMSServerConfigForSource"));
									FolderItem sourceParent = source.getParent(0);
									evaluateAndGenerateFolderFileEvent(framework, binder, source, sourceParent, "delete", TYPE_CHILD);
									evaluateAndGenerateFolderFileEvent(framework, binder, source, null, action, source.m_type);
								}
								
								isGenerateEvent = DataBinderUtils.getLocalBoolean(binder, "isGenerateEventForDestination", false);
								if (isGenerateEvent) {
									binder.addResultSet("JMSServerConfig", binder.getResultSet("JMSServerConfigForDestination"));
									// These library locals stay in the binder for any later event
									// in the same request.
									binder.putLocal("eventItemLibraryGUID", targetLibraryGUID);
									binder.putLocal("eventItemLibraryPath", targetLibraryPath);
									evaluateAndGenerateFolderFileEvent(framework, binder, source, target, "create", TYPE_CHILD);
								}
								
								return;
							}
						}
					}
				}
			}
		}
		
		Object obj = context.getCachedObject("folderItem");
		
		if (obj != null) {
			FolderItem item = (FolderItem)obj;

			if (item.m_doesExist) {
				
				if ("delete".equalsIgnoreCase(action)) {
					// Delete sends the item's own event first and then the child delete on its
					// parent.
					evaluateAndGenerateFolderFileEvent(framework, binder, item, null, action, item.m_type);
					FolderItem parent = item.getParent(0);
					evaluateAndGenerateFolderFileEvent(framework, binder, item, parent, action, TYPE_CHILD);
					
					return;
				}  else if ("file".equalsIgnoreCase(action)) {
					
					// Filing is reported as "file" for the item and as "create" for the parent, so
					// the second event depends on the parent's child-create bit.
					evaluateAndGenerateFolderFileEvent(framework, binder, item, null, "file", item.m_type);
					FolderItem parent = item.getParent(0);
					evaluateAndGenerateFolderFileEvent(framework, binder, item, parent, "create", TYPE_CHILD);
					
					return;
				} else if ("unfile".equalsIgnoreCase(action)) {
					
					// Fills DOC_INFO from QdocInfo with the binder's current keys before the
					// unfile events are raised.
					loadDocumentInfo(framework.m_ws, binder);
					evaluateAndGenerateFolderFileEvent(framework, binder, item, null, action, item.m_type);
					FolderItem parent = item.getParent(0);
					evaluateAndGenerateFolderFileEvent(framework, binder, item, parent, "delete", TYPE_CHILD);
					
					return;
				} else if ("shortcut".equalsIgnoreCase(action))  {
					
					// Sends a child event on the shortcut's parent and a create event for the
					// shortcut. If the shortcut's target exists, it also sends a shortcut event
					// typed by the target, with the target in the parent slot, so the target's
					// trigger is tested.
					FolderItem parent = item.getParent(0);
					evaluateAndGenerateFolderFileEvent(framework, binder, item, parent, action, TYPE_CHILD);
					evaluateAndGenerateFolderFileEvent(framework, binder, item, null, "create", item.m_type);
					
					//shortcuts are custom defined
					obj = context.getCachedObject("targetFolderItem");
					if (obj != null) {
						
						FolderItem realItem = (FolderItem)obj;
						if (realItem.m_doesExist) {
							binder.putLocal("eventItemLibraryGUID", targetLibraryGUID);
							binder.putLocal("eventItemLibraryPath", targetLibraryPath);
							evaluateAndGenerateFolderFileEvent(framework, binder, item, realItem, action, realItem.m_type);
						}
					}
				}
				
				// Create and update raise the item's own event followed by the child event on its
				// parent.
				if ("create".equalsIgnoreCase(action) || "update".equalsIgnoreCase(action)) {
					evaluateAndGenerateFolderFileEvent(framework, binder, item, null, action, item.m_type);
					
					FolderItem parent = item.getParent(0);
					evaluateAndGenerateFolderFileEvent(framework, binder, item, parent, action, TYPE_CHILD);
				}
			}
		}
	}

		
	/**
	 * An existing parent's trigger governs child events and the item's own trigger governs the
	 * rest. The parent is also passed on, so generateEvent lists it as EventItemInfo and the item
	 * as EventChildInfo.
	 */
	private static void evaluateAndGenerateFolderFileEvent(BaseFolders framework, DataBinder binder, FolderItem item, FolderItem parent, String action, int itemType) throws ServiceException, DataException{
		String eventTrigger;
				
		if (null != parent && parent.m_doesExist) {
			eventTrigger = getFolderFileEventTriggerValue(parent, framework);
		} else {
			eventTrigger = getFolderFileEventTriggerValue(item, framework);	
		}
		
		if (isGenerateEvent(itemType, action, eventTrigger)) {
			generateEvent(binder, framework.m_ws, item, parent, itemType, action);
		}
	}
	
	
	/**
	 * No folder item is passed, so generateEvent takes the document's details from DOC_INFO and
	 * silently does nothing when that result set is absent or empty.
	 */
	public static void evaluateAndGenerateDocumentEvent( DataBinder binder, Service service, String action) throws DataException, ServiceException {
		
		String eventTrigger = binder.getAllowMissing("xEventTrigger");
		if (isGenerateEvent(TYPE_DOCUMENT, action, eventTrigger)) {
			generateEvent(binder, service.getWorkspace(), null, null, TYPE_DOCUMENT, action);
		}
	}

	public static void evaluateAndGenerateRevisionEvent( DataBinder binder, Service service, String action) throws DataException, ServiceException {
		
		// Any action other than "Delete Revision" (any case) is treated as "add".
		if ("Delete Revision".equalsIgnoreCase(action)) {
			action = "delete";
		} else {
			action = "add";
		}
		String libraryGUID = binder.getAllowMissing("xLibraryGUID");
		// libraryPath is resolved only when the folders framework is enabled; generateEvent reads
		// it for document and revision events.
		if (null != libraryGUID && !libraryGUID.isEmpty() && StringUtils.convertToBool(SharedObjects.getEnvironmentValue("isFrameworkFolderEnabled"), false)) {
			String libraryPath = FoldersUtils.getPathFromFolderId(libraryGUID, service);
			binder.putLocal("libraryPath", libraryPath);
		}
		
		String eventTrigger = binder.getLocal("xEventTrigger");

		// When the local value is missing, the trigger falls back to xEventTrigger in the DOC_INFO
		// result set.
		if (null == eventTrigger || eventTrigger.isEmpty()) {
			ResultSet docInfo = binder.getResultSet("DOC_INFO");
			if (null != docInfo && !docInfo.isEmpty()) {
				eventTrigger = docInfo.getStringValueByName("xEventTrigger");
			}
		}
		
		if (isGenerateEvent(TYPE_REVISION, action, eventTrigger)) {
			generateEvent(binder, service.getWorkspace(), null, null, TYPE_REVISION, action);
		}
	}
	
		
	/**
	 * Replaces DOC_INFO with a copy of QdocInfo for the binder's current keys. An empty query
	 * leaves DOC_INFO empty, which makes the document path of generateEvent skip.
	 */
	public static void loadDocumentInfo(Workspace workspace, DataBinder binder) throws DataException{
		ResultSet rset = workspace.createResultSet("QdocInfo", binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		binder.addResultSet("DOC_INFO", drset);
	}
	
	/**
	 * A folder (m_type 1) uses its own fEventTrigger and then its library's. Any other item uses
	 * the request's xEventTrigger, then its parent folder's trigger, then that parent's library
	 * trigger. A null result means no event is raised.
	 */
	private static String getFolderFileEventTriggerValue(FolderItem item, BaseFolders framework) throws ServiceException, DataException {
		String eventTrigger;
		if (item.m_type == 1) {
			eventTrigger = item.getFieldValue("fEventTrigger");

			//Folder fEventTrigger is empty => fetch Library trigger
			if (null == eventTrigger || eventTrigger.isEmpty()) {
				eventTrigger = getLibraryEventTriggerValue(item, framework);
			}
		} else {
			eventTrigger = framework.m_binder.getAllowMissing("xEventTrigger");
			
			if (null == eventTrigger || eventTrigger.isEmpty()) {
				FolderItem parent = item.getParent(0);
				eventTrigger = parent.getFieldValue("fEventTrigger");
				
				//Parent fEventTrigger is empty => fetch Library trigger
				if (null == eventTrigger || eventTrigger.isEmpty()) {
					eventTrigger = getLibraryEventTriggerValue(parent, framework);
				}
			} 
		}
		
		return eventTrigger;
	}

	
	/**
	 * Only items whose fLibraryType is set and not "0" inherit a trigger. The library is the
	 * framework's current library GUID when that is set; otherwise it is found by walking up the
	 * parents. Other items get null.
	 */
	private static String getLibraryEventTriggerValue(FolderItem item, BaseFolders framework) throws DataException, ServiceException {
		String belongsToLibrary = item.getFieldValue("fLibraryType");

		//Is item under library
		if (belongsToLibrary != null && !belongsToLibrary.isEmpty() && !belongsToLibrary.equalsIgnoreCase("0")) {
			String libraryGUID = framework.m_libraryGUID;
			FolderItem parentFolder = item;
			if (null != libraryGUID && !libraryGUID.isEmpty()) {
				// fFolderGUID:<GUID>
				parentFolder = framework.retrieveItemFromIdentifier(
						"fFolderGUID:" + libraryGUID, 0);
			} else {
				parentFolder = getItemLibrary(parentFolder);
			}

			return parentFolder.getFieldValue("fEventTrigger");
		}
		
		return null;
	}
	
	//Check if event has to be generated
	private static boolean isGenerateEvent(int itemType, String action, String eventTrigger) {
		// For example, if the action maps to a field on row 3 of EventTriggerField, the event
		// fires only when trigger.charAt(3) is '1'. A null or empty trigger never fires.
		if (null != eventTrigger && !eventTrigger.isEmpty()) {
			
			String eventTriggerField = getEventTriggerFieldName(itemType, action);
			if (null != eventTriggerField && !eventTriggerField.isEmpty()) {
				// The index map is rebuilt on every check that reaches this point.
				loadEventTriggerFieldName();
				if (eventTrigger.charAt(m_eventTriggerField.get(eventTriggerField)) == '1') {
					return true;
				}
			}
		}
		
		return false;
	}

	
	//Get field name from event trigger action resources
	private static String getEventTriggerFieldName(int itemType, String action) {
		// An unknown item type returns this empty string and an unmapped action returns null;
		// either makes isGenerateEvent return false. The same value becomes EventAction in
		// generateEvent.
		String eventTriggerField = "";
		
		switch (itemType) {
			case TYPE_FOLDER:
				if (null == m_eventTriggerFolderActions || m_eventTriggerFolderActions.isEmpty()) {
					m_eventTriggerFolderActions = loadEventTriggerActions("EventTriggerFolderActions");
				}
				eventTriggerField = m_eventTriggerFolderActions.get(action);
				break;
				
			case TYPE_FILE:
				if (null == m_eventTriggerFileActions || m_eventTriggerFileActions.isEmpty()) {
					m_eventTriggerFileActions = loadEventTriggerActions("EventTriggerFileActions");
				}
				eventTriggerField = m_eventTriggerFileActions.get(action);
				break;
				
			case TYPE_DOCUMENT:
				if (null == m_eventTriggerDocumentActions || m_eventTriggerDocumentActions.isEmpty()) {
					m_eventTriggerDocumentActions = loadEventTriggerActions("EventTriggerDocumentActions");
				}
				eventTriggerField = m_eventTriggerDocumentActions.get(action);
				break;
				
			case TYPE_CHILD:
				if (null == m_eventTriggerChildActions || m_eventTriggerChildActions.isEmpty()) {
					m_eventTriggerChildActions = loadEventTriggerActions("EventTriggerChildActions");
				}
				eventTriggerField = m_eventTriggerChildActions.get(action);
				break;
				
			case TYPE_REVISION:
				if (null == m_eventTriggerRevisionActions || m_eventTriggerRevisionActions.isEmpty()) {
					m_eventTriggerRevisionActions = loadEventTriggerActions("EventTriggerRevisionActions");
				}
				eventTriggerField = m_eventTriggerRevisionActions.get(action);
				break;
		}
		
		return eventTriggerField;
	}
	
	
	/**
	 * Row order in the EventTriggerField resource defines the bit positions, so reordering rows
	 * changes which trigger character each field reads.
	 */
	private static void loadEventTriggerFieldName() {
		DataResultSet drset = loadResourceIntoDataResultSet("EventTriggerField");
		
		Map<String, Integer> fieldMap = new HashMap<String, Integer> ();
		
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			fieldMap.put(drset.getStringValueByName("fieldName"), drset.getCurrentRow());
		}
		m_eventTriggerField = fieldMap;
	}
	
	/**
	 * Builds an action-to-field map from the "action" and "EventTriggerField" columns; if an
	 * action appears twice, the last row wins.
	 */
	private static Map<String, String> loadEventTriggerActions(String resource) {
		Map<String, String> map = new HashMap<String, String> ();
		DataResultSet drset = loadResourceIntoDataResultSet(resource);
		
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			map.put(drset.getStringValueByName("action"), drset.getStringValueByName("EventTriggerField"));
		}
		
		return map;
	}
	
	private static DataResultSet loadResourceIntoDataResultSet(String resource) {
		Table table = ResourceContainerUtils.getDynamicTableResource(resource);
		
		DataResultSet drset = new DataResultSet();
		drset.init(table);
		
		return drset;
	}
	
	
	/**
	 * Folder items supply EventItemInfo and, for child events, EventChildInfo, while documents and
	 * revisions supply DOC_INFO. The XML is built and checked against en_event_definition.xsd,
	 * then sent with the first JMSServerConfig settings. Nothing is sent when that result set is
	 * empty.
	 */
	private static void generateEvent(DataBinder binder, Workspace workspace, FolderItem item, FolderItem parent, int itemType, String action) throws DataException, ServiceException {
		
		String libraryGUID = "";
		String libraryPath = "";
		
		if (null != item && item.m_doesExist) {
			if (null != parent && parent.m_doesExist) {
				// With an existing parent, the parent becomes EventItemInfo and the item becomes
				// EventChildInfo.
				binder.addResultSet("EventItemInfo", parent.constructResultSet());
				binder.addResultSet("EventChildInfo", item.constructResultSet());
			} else {
				binder.addResultSet("EventItemInfo", item.constructResultSet());
			}
			
			libraryGUID = binder.getLocal("eventItemLibraryGUID");
			libraryPath = binder.getLocal("eventItemLibraryPath");
		} else {
			
			ResultSet rset = binder.getResultSet("DOC_INFO");
		
			if ( null == rset || rset.isEmpty()) {
				return;
			} else {
				libraryGUID = binder.getLocal("eventItemLibraryGUID");
				// Document and revision events take the path from the "libraryPath" local that
				// evaluateAndGenerateRevisionEvent sets, not from eventItemLibraryPath.
				libraryPath = binder.getLocal("libraryPath");
				binder.addResultSet("EventItemInfo", rset);
			}
		}
				
		Properties props = new Properties();
		
		props.put("WCCServerAddress", SharedObjects.getEnvironmentValue("HttpServerAddress"));
		
		String eventType = getEventType(itemType);
		if (null != eventType && !eventType.isEmpty()) {
			props.put("EventType", eventType);
		}
		
		props.put("EventAction", getEventTriggerFieldName(itemType, action));
		
		// Library details go into ConfigInfo only when both GUID and path are non-empty.
		if (null != libraryGUID && !libraryGUID.isEmpty()
				&& null != libraryPath && !libraryPath.isEmpty()) {
			props.put("LibraryGUID", libraryGUID);
			props.put("LibraryPath", libraryPath);
		}
		
		ResultSet rset = ResultSetUtils.createResultSetFromProperties(props, EVENT_CONFIG_INFO_FIELDS);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		binder.addResultSet("ConfigInfo", drset);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();						
		EventXMLUtils.generateEventXML(binder, baos);
		// toString decodes the bytes with the platform default charset.
		String xml = baos.toString();
		
		String XSDFilePath = getEventNotificationsFilePath(m_introdocPath, "en_event_definition.xsd");
		
		// The same bytes are read again for validation, which happens before the JMS settings are
		// checked, so validation runs even when nothing is sent.
		ByteArrayInputStream bios = new ByteArrayInputStream( baos.toByteArray( ) );
		//Validate XML against schema
		EventXMLUtils.validateXMLSchema( XSDFilePath, bios );
		DataBinder jmsBinder = new DataBinder( );
		DataResultSet drsetJMS = new DataResultSet();
		ResultSet rsetJMS = binder.getResultSet( "JMSServerConfig" );
		drsetJMS.copy( rsetJMS );
		if( drsetJMS.isEmpty() )
			return;
		if (null != xml && !xml.isEmpty()) {
			jmsBinder.putLocal( "generatedXMLString", xml );
			// The settings row's columns become locals; isJMSConnectionActive reads upper-case
			// keys such as JMSSERVERADDRESS, so the column names must match them.
			jmsBinder.mergeResultSetRowIntoLocalData( drsetJMS );
			//Decode password after fetching from database
			String decodedPassword = EventUtils.decodePassword( jmsBinder.getLocal( "JMSSERVERPASSWORD" ) );
			jmsBinder.putLocal( "JMSSERVERPASSWORD", decodedPassword );
			jmsBinder.putLocal( "eventType", eventType );
			//Publish event
			isJMSConnectionActive( jmsBinder, true );
		}
		
		//Remove the result sets to avoid duplicate entries
		binder.removeResultSet("ConfigInfo");
		// Removing these result sets keeps the next event in the same request from inheriting this
		// one's result sets. For example, an item event sent after a child event would otherwise
		// still carry EventChildInfo.
		binder.removeResultSet("EventItemInfo");
		binder.removeResultSet("EventChildInfo");
	}
	
	
	private static String getEventType(int itemType) {
		// For example, TYPE_FILE (2) gives EVENT_TYPES[1], "FILE EVENT", and TYPE_CHILD (4) gives
		// "PARENT EVENT"; TYPE_REVISION (5) falls through to "DOCUMENT EVENT".
		if (itemType < TYPE_REVISION) {
			return EVENT_TYPES[itemType - 1];
		}
		
		//Revision and other types use the document event type
		return EVENT_TYPES[TYPE_DOCUMENT - 1];
	}
	
	
	//Get target of shortcut
	public static FolderItem getFolderFileRealItem(BaseFolders framework, int itemType) throws DataException, ServiceException {
		// Uses the framework's current target when it exists. Otherwise it resolves the target
		// identifier from the binder, with itemType set from FolderItem.TYPES. If there is no
		// identifier, the null or non-existent target is returned unchanged.
		FolderItem realItem = framework.m_target;
		DataBinder binder = framework.m_binder;
		if (null == realItem || !realItem.m_doesExist) {
			binder.putLocal("itemType", FolderItem.TYPES[itemType]);
			String targetIdentifier = FoldersUtils.getTargetLocationIdentifier(binder);
			if (targetIdentifier != null && targetIdentifier.length() > 0) {
				// computePermissions is written into the framework's own binder and stays set
				// after this call.
				binder.putLocal("computePermissions", "1");
				int flags = 65792;
				realItem = framework.retrieveItemFromIdentifier(
						targetIdentifier, flags);
			}
		}
		
		return realItem;
	}
	
	
	//Get the root of library
	public static FolderItem getItemLibrary(FolderItem item) throws DataException, ServiceException {
		// Walks up parents until an item has fIsLibrary true or the GUID is FLD_ROOT, in which
		// case the root itself is returned. The first test uses m_id and later ones use
		// fFolderGUID.
		String libraryGUID = item.m_id;
		
		while (!libraryGUID.equals("FLD_ROOT")) {
			if (StringUtils.convertToBool(item.getFieldValue("fIsLibrary"), false)) {
				break;
			} 
			item = item.getParent(0);
			libraryGUID = item.getFieldValue("fFolderGUID");
		}
		
		return item;
	}
	
	/*
	 * 	Check if global JMS is configured or library is configured
	 *  @return true if global server or server for the library is configured.
	 */
	public static boolean isJMSConfigured(Workspace workspace, DataBinder binder, String libraryGUID) throws DataException {
		
		DataBinder dbinder = new DataBinder();
		ResultSet rset;
		if( null != libraryGUID && !libraryGUID.isEmpty() )
		{
			dbinder.putLocal("LibraryGUID", libraryGUID );
			rset = workspace.createResultSet("QjmsServer", dbinder );
		}else
			rset = workspace.createResultSet("QjmsGlobalServer", dbinder );
		
		if( null != rset && !rset.isEmpty() )
		{
			DataResultSet drset = new DataResultSet(); 
			drset.copy( rset );
			binder.addResultSet( "JMSServerConfig" , drset );
			return true;
		}else
		{
			return false;
		}
		
		
	}
	
	/**
	 * @param str - checks a number to verify a binary number (1,0)
	 * @return - true if string is a binary number (1,0) otherwise false.
	 */
	private static boolean isStringBinary(String str) {
		// An empty string returns true, though validateEventTrigger never passes one in.
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c != '0' && c != '1') {
				return false;
			}
		}
		
		return true;
		
	}
	
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 132510 $";
	}

}
