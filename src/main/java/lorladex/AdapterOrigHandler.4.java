/*
 * Handles service actions that configure external sources and move items between external sources
 * and the internal repository. Actions set a source's default security group, add an
 * extra-metadata table, switch a source on or off, check items in as internal or external,
 * transfer an external item inward and later turn it into a linked item. Every public action reads
 * its inputs from the shared request binder m_binder and writes ermStatusCode back into it: "0" on
 * success, or "301" for source configuration and "101" for item operations, with a message, before
 * rethrowing. m_ermHandler and m_adapterCommonHandler start as null and are dereferenced by every
 * action, so they must be assigned before any action runs.
 */
package lorladex;

import commonutils.cache.CUTimedSharedObjects;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Vector;
import norrano.RecordsProcessingUtils;

public class AdapterOrigHandler extends ServiceHandler
{
	/**
	 * Transaction type passed to beginTranEx in convertTransferredItemToLink; no other action in
	 * this class opens a transaction.
	 */
	protected static int m_tranType = 4;

	// Handler to easily access ERM handler object and functions
	protected ErmHandler m_ermHandler = null;

	// Common handler object
	protected AdapterCommonHandler m_adapterCommonHandler = null;

	//Sets the default security group of the current external source
	public void setDefaultExternalSecurityGroup() throws ServiceException
	{
		try
		{
			// The group comes from the request and is stored per source, not globally; the source
			// name is resolved by the common handler.
			String securityGroup = m_binder.getLocal("dSecurityGroupName");
			String source = m_adapterCommonHandler.getExternalSourceName();
			
			if(securityGroup == null || securityGroup.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "dSecurityGroupName"));
			}

			//Check if security group already exists
			DataResultSet gSet = SharedObjects.getTable("SecurityGroups");
			
			// Linear scan of the cached SecurityGroups table with a case-sensitive equals; it does
			// not stop at the first match, so the result is the same with or without duplicates.
			boolean securityGroupFound = false;
			// If the SecurityGroups table is not cached, the flag stays false and the request
			// fails as if the group did not exist.
			if (gSet != null)
			{
				for (gSet.first(); gSet.isRowPresent(); gSet.next())
				{
					String groupName = ResultSetUtils.getValue(gSet, "dGroupName");
					if (groupName.equals(securityGroup))
					{
						securityGroupFound = true;
					}
				}
			}

			if(!securityGroupFound)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalSecurityGroupDoesNotExist", null, securityGroup));
			}

			// The group is persisted in the source's own data binder, which checkinInternalEx and
			// checkinExternal later read as defaultSecurityGroupName.
			DataBinder sourceDB = m_ermHandler.loadExternalSourceDataBinder(source);
			sourceDB.putLocal("defaultSecurityGroupName", securityGroup);
			m_ermHandler.saveExternalSourceDataBinder(source, sourceDB);
		}
		catch (ServiceException e)
		{
			// Service errors carry a localization key, so the message is localized for the service
			// before being put in the binder; the exception is rethrown so the caller still sees
			// the failure.
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
    	}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			// Runtime exceptions have no localization key, so their raw message is stored instead.
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
    	}

		// Reached only when nothing was thrown, so a status of 0 always means the group was
		// validated and saved.
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Creates a companion table whose name is the source's table name plus "XM", holding a dID
	 * column and a memo column dExtraMetaData. It then sets the source's extra-metadata flag
	 * (column 10) to "1", saves the external binder and replaces the cached ExternalSource table.
	 */
	public void setupExtraMetadataField() throws DataException, ServiceException
	{
		try
		{
			DataBinder db = m_ermHandler.loadExternalDataBinder();
			DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();

			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], extSourceName);
			if(sourceRow == null)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, extSourceName));
			}

			// getValue reads the current row, so this relies on the lookup above leaving
			// externalSourceRS positioned on the source's row.
			String hasExtraMetaData = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[10]);
			// A flag of "1" means the XM table was already created, so a second call is refused
			// instead of creating the table again.
			if(hasExtraMetaData.equals("1"))
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalExtraMetaDataAlreadyExists", null, extSourceName));
			}

			DataResultSet externalItemsRS = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
			DataResultSet extraMetadataRS = new DataResultSet();
			// The new table's column layout is copied from the ExtItems definition table, so each
			// added row describes one column of the XM table.
			extraMetadataRS.copyFieldInfo(externalItemsRS);
			Vector dIDRow = RecordsProcessingUtils.findRowFromDataResultSet(externalItemsRS, "dColumnName", "dID");
			extraMetadataRS.addRow(dIDRow);
			// The dExtraMetaData column is cloned from the dID column definition, and its first
			// four entries are overwritten: name, type m_memo, length 4000 and "0".
			Vector extraMetadataRow = (Vector)dIDRow.clone();
			extraMetadataRow.set(0, "dExtraMetaData");
			extraMetadataRow.set(1, "m_memo");
			extraMetadataRow.set(2, "4000");
			extraMetadataRow.set(3, "0");

			extraMetadataRS.addRow(extraMetadataRow);
			// Example: a source whose table name is "ExtFoo" gets a table named "ExtFooXM".
			String createExternalXMTableName = "" + m_adapterCommonHandler.getTableName(extSourceName) + "XM";
			RecordsProcessingUtils.setupAndCreateTable(m_workspace, createExternalXMTableName, extraMetadataRS, null );
			// The flag is set only after table creation succeeds, so if creation throws, the flag
			// stays unset and the call can be repeated.
			AdapterUtils.setCurrentValueForDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[10], "1");

			//Save updated external source RS
			m_ermHandler.saveExternalDataBinder(db);

			//Update table in shared cache
			SharedObjects.putTable("ExternalSource", externalSourceRS);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	//Creates a security group for external sources
	public void createExternalSecurityGroup() throws ServiceException
	{
		try
		{
			// The group name is validated here, then the whole binder is handed unchanged to the
			// ADD_GROUP service, which does the actual creation.
			String groupName = m_binder.getLocal("dGroupName");
			
			if(groupName == null || groupName.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "dGroupName"));
			}

			RecordsProcessingUtils.executeService(m_service, "ADD_GROUP", m_binder);
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
    	}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
    	}

		m_binder.putLocal("ermStatusCode", "0");
	}

	//To enable/disable external application (or remote source).
	public void alterExternalAppActivation() throws DataException, ServiceException
	{
		try
		{
			DataBinder db = m_ermHandler.loadExternalDataBinder();
			DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");
			// The new state comes from the first action parameter, not from the request, and is
			// written as-is to the active column (index 5).
			String isActive = m_currentAction.getParamAt(0);
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();

			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], extSourceName);
			if(sourceRow == null)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, extSourceName));
			}

			AdapterUtils.setCurrentValueForDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[5], isActive);

			//Save updated external source RS
			m_ermHandler.saveExternalDataBinder(db);

			//Update table in shared cache
			SharedObjects.putTable("ExternalSource", externalSourceRS);

			//Load new external sources table to shared objects
			m_ermHandler.loadInternalExternalSourcesRS(externalSourceRS);

			// When a source is activated, other than Physical, its field map and custom metadata
			// definition tables are pushed into the shared cache. For example, source "Foo" with
			// the mapping flag set caches "FooMap".
			if(isActive.equals("1") && !extSourceName.equals("Physical"))
			{
				// Like the flag read in setupExtraMetadataField, these reads use the row the
				// lookup left current.
				String hasFieldMapping = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[2]);
				String hasCustomFields = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[3]);

				if(hasFieldMapping.equals("1"))
				{
					//Get new fieldmap RS for cache
					String mapName = extSourceName + "Map";
					DataResultSet externalFieldMapRS = (DataResultSet)db.getResultSet(mapName);
					SharedObjects.putTable(mapName, externalFieldMapRS);
				}

				if(hasCustomFields.equals("1"))
				{
					//Get new custom metadata definition RS for cache
					String customMetaDefinitionName = extSourceName + "CustomMetaDefinition";
					DataResultSet externalCustomMetaDefinitionRS = (DataResultSet)db.getResultSet(customMetaDefinitionName);
					SharedObjects.putTable(customMetaDefinitionName, externalCustomMetaDefinitionRS);
				}
			}

			//Notfiy the shared cache
			//1. Notify sharedobjects
			CUTimedSharedObjects.setLastUpdatedTime("ExternalSourcesFileLastUpdatedToShared", "file", ErmHandler.getExternalSourceFileFullPath());
			
			//2. Flush cache
			SubjectManager.notifyChanged("externalDynamicQueries");
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "301");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	//To transfer a checkedin external item to an internal item:
	//copy the external item info into the binder, check it in as an internal item,
	//then set the transfer state of the external item to T
	public void transferItemToInternal() throws DataException, ServiceException
	{
		try
		{
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			// The caller's author is captured before the external row is copied into the binder,
			// so it can override the external item's author afterwards.
			String idKeyValue = m_binder.getLocal("idKey");
			String docAuthor = m_binder.getLocal("dDocAuthor");
			setKeyValueToExternalMappedKey(extSourceName, idKeyValue);

			//Convert to dName and dID
			convertExternalMappedKeyToNameAnddID(extSourceName, true);
			// The external dID is kept aside because checkin replaces dID in the binder; it is
			// restored before the transfer-state update.
			String extdID = m_binder.getLocal("dID");

			// The EXTERNAL_TABLE_INFO result set must be in the binder by this point; the key
			// conversion above is expected to load it.
			DataResultSet externalItemInfoRS = (DataResultSet)m_binder.getResultSet("EXTERNAL_TABLE_INFO");
			String dTransferState = ResultSetUtils.getValue(externalItemInfoRS, "dTransferState");
			// Any non-empty transfer state ("T" after a transfer, "L" after conversion to a link)
			// blocks another transfer of the same item.
			if (dTransferState != null && dTransferState.length() > 0)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalItemAlreadyTransferred", null, idKeyValue));
			}

			//externalItemInfoRS for external item info
			if (externalItemInfoRS.isRowPresent())
			{
				externalItemInfoRS.first(); //reset row 
				int numFields = externalItemInfoRS.getNumFields();
				for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++)
				{
					String fieldValue = externalItemInfoRS.getStringValue(fieldIndex);
					// Empty external values are skipped, so they never blank out values already in
					// the binder.
					if (fieldValue == null || fieldValue.length() == 0)
					{
						continue;
					}
					else
					{
						String fieldName = externalItemInfoRS.getFieldName(fieldIndex);
						m_binder.putLocal(fieldName, fieldValue);
					}
				}
			}
			if (docAuthor != null && docAuthor.length() > 0)
			{
				m_binder.putLocal("dDocAuthor", docAuthor);
			}

			//Calculate the dDocName
			m_binder.putLocal("dDocName", "external-" + extdID);

			//Remove external item info from binder
			m_binder.removeResultSet("EXTERNAL_TABLE_INFO");

			//Call common checkin
			checkinInternalEx(extSourceName, true);

			//Update transfer state
			if (extdID != null)
			{
				m_binder.putLocal("transferState", "T");
				m_binder.putLocal("dID", extdID);
				// The update query name is built per source; for example, source "Foo" uses
				// "FooUexternalTransferState".
				String query = extSourceName + "UexternalTransferState";
				m_workspace.execute(query, m_binder);
			}

		}
		catch (DataException e)
		{
			// Item operations report status 101 instead of the 301 used for source configuration.
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	//Convert an external item (previously transferred) into a linked item:
	//rename it to the new key, set its transfer state to L, force an edit of it
	//and create a reciprocal link to the internal item
	public void convertTransferredItemToLink() throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();
		try
		{
			// All database changes below run in one transaction; it is committed after the link is
			// added and rolled back for data and service errors.
			m_workspace.beginTranEx(m_tranType);

			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			String idKeyValue = m_binder.getLocal("idKey");

			String newIdKeyValue = m_binder.getLocal("newIdKey");
			if(newIdKeyValue == null || newIdKeyValue.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "newIdKey"));
			}
			setKeyValueToExternalMappedKey(extSourceName, idKeyValue);

			//Convert to dName and dID
			convertExternalMappedKeyToNameAnddID(extSourceName, true);

			DataResultSet externalItemInfoRS = (DataResultSet)m_binder.getResultSet("EXTERNAL_TABLE_INFO");
			String dTransferState = ResultSetUtils.getValue(externalItemInfoRS, "dTransferState");
			// Only state "T" qualifies: items that were never transferred, or were already
			// converted ("L"), are rejected.
			if (dTransferState == null || !dTransferState.equals("T"))
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalItemHasNotBeenTransferred", null, idKeyValue));
			}

			String dID = m_binder.getLocal("dID");
			
			if(dID != null)
			{
				// Rebuilds the internal name given at transfer time ("external-" plus the external
				// dID) to look up the internal item's latest dID.
				String externalDocName = "external-" + dID;
				m_binder.putLocal("dDocName", externalDocName);
				
				//Get the internal dID of the transferred item
				ResultSet docInfo = m_workspace.createResultSet("QlatestIDByName", m_binder);
				if(docInfo == null || docInfo.isEmpty())
				{
					throw new ServiceException(LocaleResources.getString("csErmInternalItemDoesNotExist", null, idKeyValue));
				}
				String internaldID = ResultSetUtils.getValue(docInfo, "dID");
				
				// Sets the external dID again so the rename and state updates below target the
				// external row, not the internal item.
				m_binder.putLocal("dID", dID);
	
				//Change dName
				boolean useLongKeyName = isUseLongKeyName(extSourceName);
				String query;
				// With long key names, dLongName holds the full new key and dDocName holds its
				// hash; otherwise the new key is used directly as dDocName.
				if(useLongKeyName)
				{
					m_binder.putLocal("dLongName", newIdKeyValue);
					m_binder.putLocal("dDocName", m_adapterCommonHandler.getHashedKeyValue(newIdKeyValue));
					query = extSourceName + "UexternalItemLongName";
				}
				else
				{
					m_binder.putLocal("dDocName", newIdKeyValue);
					query = extSourceName + "UexternalItemName";
				}
				m_workspace.execute(query, m_binder);
				
				//Update ObjectID for freeze reason map table as well
				m_binder.putLocal("dObjectID", m_binder.getLocal("dDocName"));
				m_workspace.execute("UexternalFreezeReasonMapObjectIDForConvertToLink", m_binder);
	
				//Update dTransferState
				m_binder.putLocal("transferState", "L");
				m_binder.putLocal("dID", dID);
				query = extSourceName + "UexternalTransferState";
				m_workspace.execute(query, m_binder);
	
				//Force an edit of the external item
				m_service.setConditionVar("ForceEdit", true);
				editExternalItemSparseSub(extSourceName, false);
				
				//Create a reciprocal link between the external item and the internal item
				m_binder.putLocal("addLinkID", "CS:" + internaldID);
				m_binder.putLocal("isReciprocal", "1");
				m_binder.putLocal("dLinkTypeID", "4");
				m_service.executeService("ADD_RELATED_CONTENT_SUB");
			}

			ws.commitTran();
		}
		catch (DataException e)
		{
			ws.rollbackTran();
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			ws.rollbackTran();

			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	public void checkinInternal() throws DataException, ServiceException
	{
		try
		{
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();

			// false means the request's external field names are mapped to metadata fields before
			// checkin.
			checkinInternalEx(extSourceName, false);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	public void checkinInternalEx(String extSourceName, boolean isTransfer) throws DataException, ServiceException
	{
		//Convert fields from external source fields to metaData fields
		if(!isTransfer)
		{
			// Only direct checkins need mapping; transferred items already carry field names taken
			// from the external row.
			m_ermHandler.convertMappedFields(extSourceName);
		}
		
		//Calculate dDocName
		String longName = m_binder.getLocal("dLongName");
		String docName = m_binder.getLocal("dDocName");
		boolean useLongKeyName = isUseLongKeyName(extSourceName);
		
		//Use xSource as a flag to indicate that checkin is from an external source
		m_binder.putLocal("xSource", extSourceName);

		//Put longname in xLongName field
		if (longName != null)
		{
			m_binder.putLocal("xLongName", longName);
		}

		// With long key names, dLongName is required and must be unique within the source:
		// QdocLongNameForSource finding any row aborts the checkin.
		if(useLongKeyName)
		{
			//Check that dLongName is not null
			if(longName == null || longName.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString("csErmNoKey", m_service));
			}

            ResultSet rset = m_workspace.createResultSet("QdocLongNameForSource", m_binder);
            if (rset.isRowPresent())
            {
            	throw new ServiceException(LocaleResources.getString("csErmInternalItemAlreadyExists", null, longName, extSourceName));
            }
		}

		// When no dDocName is supplied, auto-numbering wins if IsAutoNumber is set. Otherwise
		// long-key sources get "<random long>-<current millis>", and any other source is refused.
		if (docName == null || docName.equals(""))
		{
			boolean isAutoNumber = SharedObjects.getEnvValueAsBoolean("IsAutoNumber", false);
			
			if (isAutoNumber)
			{
				docName = m_ermHandler.generateAutoNumberKey();
			}
			else if(useLongKeyName)
			{
				long random = NumberUtils.getRandomLong(true);         // get a random number
				docName = (random + "-" + (new Date()).getTime());
			}
			else
			{
				throw new ServiceException(LocaleResources.getString("csErmNoKey", null));
			}
			m_binder.putLocal("dDocName", docName);
		}
       
        // The key used for validation is the long name for long-key sources and the doc name for
        // all others.
        String keyName;
        if(useLongKeyName)
        {
        	keyName = longName;
        }
        else
        {
        	keyName = docName;
        }

		//Insert default security group
		DataBinder db = m_ermHandler.loadExternalSourceDataBinder(extSourceName);
		String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");
		// If the source has no default group, the binder keeps whatever group the request
		// supplied.
		if(defaultSecurityGroupName != null)
		{
			m_binder.putLocal("defaultSecurityGroupName", defaultSecurityGroupName);
		}

		//Validate basic required external fields
		verifyBasicRequiredExternalFields();

		//Validate basic RM data integrity for the key
		validateBasicRMDataIntegrity(extSourceName, keyName);
		
		//Remove dSource from m_binder
		m_binder.removeLocal("dSource");
		checkinInternalItemSub();
		
		// Builds a DOC_INFO link from the dID and dDocName that checkin left in the binder, for
		// example "<cgi url>?IdcService=DOC_INFO&dID=42&dDocName=ABC"; dDocName is appended only
		// when present.
		String webRoot = DirectoryLocator.getCgiWebUrl(true);
		String dID = m_binder.getLocal("dID");
		String dDocName = m_binder.getLocal("dDocName");
		String docInfoCgiPath = webRoot + "?IdcService=DOC_INFO&dID=" + dID;
		if(dDocName != null)
		{
			docInfoCgiPath += "&dDocName=" + dDocName;
		}
		m_binder.putLocal("docUrl", docInfoCgiPath);
	}

	public void checkinExternal() throws DataException, ServiceException
	{
		try
		{
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			String namespace = AdapterUtils.getNamespace(extSourceName);
			boolean useLongKeyName = isUseLongKeyName(extSourceName);
			// Key and namespace uniqueness is checked before anything else is loaded, so a
			// duplicate fails without side effects.
			validateKeyAndNamespaceUniqueness(extSourceName, namespace, useLongKeyName);

			//Insert default security group
			DataBinder db = m_ermHandler.loadExternalSourceDataBinder(extSourceName);
			String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");
			if(defaultSecurityGroupName != null)
			{
				m_binder.putLocal("defaultSecurityGroupName", defaultSecurityGroupName);
			}

			// The external checkin gets the resolved namespace and, as with internal checkin, the
			// source's default security group placed in the binder above.
			checkinExternalItemSub(extSourceName, namespace);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}
}
