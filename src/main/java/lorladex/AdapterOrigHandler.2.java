/*
 * Registers new external sources and lists the metadata fields that external sources can map to.
 * createExternalSource reads request values from m_binder and validates them. It then loads the
 * external data binder through ErmHandler, appends a source row, builds the field map and custom
 * definition tables, creates the physical tables in m_workspace and indexes their columns, and
 * finally saves the binder and republishes the shared tables. The two get services combine
 * metadata definition tables held in SharedObjects and add the result to m_binder, with option
 * lists. m_adapterCommonHandler is dereferenced without a check, so it must be set before
 * createExternalSource or either table-field service runs.
 */
package lorladex;

import commonutils.cache.CUTimedSharedObjects;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.Vector;
import norrano.RecordsProcessingUtils;

/**
 * ServiceHandler for creating and retrieving external adapters.
 *
 * @see lorladex.ErmHandler
 */

public class AdapterOrigHandler extends ServiceHandler {

    /** Used for handling existing functionality */
    protected ErmHandler m_ermHandler = null;

    /** Used for handling local functionality */
    protected AdapterCommonHandler m_adapterCommonHandler = null;

    /**
     * This service function creates a new external source from the dataBinder.
     * <br>
     * It validates the parameters, creates the physical tables, then adds the
     * source to caches and external data binder for external source.
     *
     * @throws DataException Basic data error
     * @throws ServiceException Invalid parameters, or source or table exists
     */
	public void createExternalSource() throws DataException, ServiceException {
    	// The whole body sits in one try, so any DataException, ServiceException or
    	// RuntimeException first records a failure status in m_binder and is then rethrown; the
    	// success status "0" is written only once the try completes.
    	try {
	    	// Initialize some default parameters we will populate later.
	    	String hasFieldMapping = "0";
	    	String hasCustomFields = "0";
	    	String isActive = "1";
	    	// Tracks the largest numeric source ID among existing rows; it stays 0 when there are
	    	// none, so the first source ever created gets ID "1".
	    	int maxSourceID = 0;

	    	// Get the external source binder and the external source table and external namespace table if it exists.
	        DataBinder db = ErmHandler.loadExternalDataBinder();
	    	DataResultSet externalSourceRS = (DataResultSet) db.getResultSet("ExternalSource");
	    	DataResultSet externalNamespaceRS = (DataResultSet) db.getResultSet("Namespaces");

	    	// A binder without a Namespaces table gets an empty one with the standard columns, so
	    	// the namespace scan below needs no null check; the new table is published only when a
	    	// namespace was used.
	    	if (externalNamespaceRS == null) {
	    		externalNamespaceRS = new DataResultSet(AdapterConstants.m_externalNamespaceColumnInfo);
	    		db.addResultSet("Namespaces", externalNamespaceRS);
	    	}

	    	// Validate the parameters necessary for to create the external table.

	    	// Source and Table name parameters.
	    	String extSourceName = m_binder.getLocal("dSource");
	    	// dSource is the only required scalar parameter; every other value below has a
	    	// default.
	    	if ((extSourceName == null) || (extSourceName.length() == 0)) {
	    		String msg = LocaleResources.getString("csErmExternalParameterMissing", null, "dSource");
	            throw new ServiceException(msg);
	    	}
	    	String externalTableName = m_binder.getLocal("dTable");
	    	if ((externalTableName == null) || (externalTableName.length() == 0)) {
	    		// When dTable is absent or empty the table name falls back to the source name, so
	    		// both sets of checks below apply to the same text; e.g. dSource "Claims" gives
	    		// table "Claims".
	    		externalTableName = extSourceName;
	    	}

	        // Verify valid source and table names without specials or spaces.
	    	String sourceRegEx = "[a-zA-Z0-9_]+";
	    	String alphaRegEx = "[a-zA-Z]+";
	        // Source names may have up to 30 characters, must start with a letter and may contain
	        // only letters, digits and underscores; e.g. "1Claims" fails the first-letter check
	        // and "Claims-2" fails the full pattern. substring(0, 1) cannot fail because emptiness
	        // was rejected above.
	        if (extSourceName.length() > 30) {
	        	throw new ServiceException(LocaleResources.getString("csErmExternalParameterExceedsMaximumSize", null,
	                    "dSource", Integer.toString(30)));
	        }
	        if (!extSourceName.substring(0, 1).matches(alphaRegEx)) {
	            throw new ServiceException(LocaleResources.getString("csErmExternalParameterFirstCharMustBeAlpha", null,
	                    "dSource", extSourceName));
	        }
	        if (!extSourceName.matches(sourceRegEx)) {
	            throw new ServiceException(LocaleResources.getString("csErmExternalParameterInvalidNonAlphaNumerics", null,
	                    "dSource", extSourceName));
	        }
	        // The table limit is 16, so a source name of 17 to 30 characters with no dTable is
	        // rejected here, because the table name defaulted to the source name.
	        if (externalTableName.length() > 16) {
	        	throw new ServiceException(LocaleResources.getString("csErmExternalParameterExceedsMaximumSize", null,
	                    "dTable", Integer.toString(16)));
	        }
	        if (!externalTableName.substring(0, 1).matches(alphaRegEx)) {
	            throw new ServiceException(LocaleResources.getString("csErmExternalParameterFirstCharMustBeAlpha", null,
	                    "dTable", externalTableName));
	        }
	        if (!externalTableName.matches(sourceRegEx)) {
	            throw new ServiceException(LocaleResources.getString("csErmExternalParameterInvalidNonAlphaNumerics", null,
	                    "dTable", externalTableName));
	        }

	        // blockSize is optional
	        String blockSize = m_binder.getLocal("blockSize");
	        // A missing or "0" blockSize is stored as an empty string; any other value only has to
	        // parse as an int and is stored as the original text, so a value such as "-5" passes.
	        if ((blockSize == null) || (blockSize.equals("0"))) {
	        	blockSize = "";
	        } else {
	        	try {
	            	Integer.parseInt(blockSize);
		        } catch (NumberFormatException nfe) {
		            throw new ServiceException(LocaleResources.getString("csErmExternalParameterInvalidNumber", null,
		                    "blockSize", blockSize));
		        }
	        }

	        // keySize is optional
	        String keySize = m_binder.getLocal("keySize");
	        // keySize is optional; when given it must be an integer above 100 and not above
	        // ExternalMaxKeySize, which falls back to 1000 when that environment value is missing
	        // or not numeric, since parseInt throws NumberFormatException for null too. E.g. "100"
	        // is rejected, "101" and "1000" pass, "1001" is rejected under the default.
	        if (keySize == null) {
	        	keySize = "";
	        }
	        if (keySize.length() > 0) {
	        	try {
	            	int keySizeInt = Integer.parseInt(keySize);
	            	String maxKeySizeString = SharedObjects.getEnvironmentValue("ExternalMaxKeySize");
	            	int maxKeySize = 1000;
	            	try {
	            		maxKeySize = Integer.parseInt(maxKeySizeString);
	            	} catch (NumberFormatException nfe) {
	                }
	            	// These ServiceExceptions are not caught by the NumberFormatException handler
	            	// below, so they reach the caller unchanged.
	            	if (keySizeInt <= 100) {
	            		throw new ServiceException(LocaleResources.getString("csErmExternalParameterNumberTooSmall", null,
	                            "keySize", "100"));
	            	} else if (keySizeInt > maxKeySize) {
	            		throw new ServiceException(LocaleResources.getString("csErmExternalParameterNumberTooBig", null,
	                            "keySize", String.valueOf(maxKeySize)));
	            	}
		        } catch (NumberFormatException nfe) {
		            throw new ServiceException(LocaleResources.getString("csErmExternalParameterInvalidNumber", null,
		                    "keySize", keySize));
		        }
	        }

	        // Fills the placeholder column of the new ExternalSource row with an empty value.
	        String placeHolder = "";

	    	// Check for a sourceDisplayName parameter that is optional.
	        String sourceDisplayName = m_binder.getLocal("sourceDisplayName");
	    	// The display name defaults to the source name and may be up to 50 characters, longer
	    	// than the 30 allowed for the source name itself.
	    	if ((sourceDisplayName == null) || (sourceDisplayName.length() == 0)) {
	    		sourceDisplayName = extSourceName;
	    	}
	        if (sourceDisplayName.length() > 50) {
	        	throw new ServiceException(LocaleResources.getString("csErmExternalParameterExceedsMaximumSize", null,
	                    "sourceDisplayName", Integer.toString(50)));
	        }

	        // Check for an namespace parameter that is optional.
	        String extNamespace = m_binder.getLocal("namespace");
	        boolean usesNamespace = false;
	        if (extNamespace == null) {
	        	extNamespace = "";
	        }
	        // The namespace is matched case-insensitively; on a match the source name is appended
	        // to that row's comma-separated sourceList unless already present, e.g. "A,B" becomes
	        // "A,B,C" for source C, and the loop stops. A namespace that matches no row fails the
	        // request.
	        if (extNamespace.length() > 0) {
	        	boolean namespaceExists = false;
	        	usesNamespace = true;
				externalNamespaceRS.first();
		        while (externalNamespaceRS.isRowPresent()) {
	                String namespace = ResultSetUtils.getValue(externalNamespaceRS, AdapterConstants.m_externalNamespaceColumnInfo[0]);
		            String sourceList = ResultSetUtils.getValue(externalNamespaceRS, AdapterConstants.m_externalNamespaceColumnInfo[1]);
		            if (extNamespace.equalsIgnoreCase(namespace)) {
		            	namespaceExists = true;
		            	// Vector.contains compares strings exactly, so a list holding "claims"
		            	// does not stop "Claims" from being appended.
		            	Vector sourceArray = StringUtils.parseArrayEx(sourceList, ',', ',', true);
		            	if ((sourceArray == null) || (!sourceArray.contains(extSourceName))) {
		            		if (sourceList.length() == 0) {
		    	            	sourceList = extSourceName;
		            		} else {
		    	            	sourceList += "," + extSourceName;
		            		}
			            }
		            	AdapterUtils.setCurrentValueForDataResultSet(externalNamespaceRS, "sourceList", sourceList);
		                break;
		            }
		            externalNamespaceRS.next();
		        }
		        if (!namespaceExists) {
		        	String msg = LocaleResources.getString("csErmExternalNamespaceDoesNotExist", null, extNamespace);
		            throw new ServiceException(msg);
		        }
	        }

			// Set up parmeters for the Ext_Sources table
			String hasExtraMetaData = "";
			// A missing agentCapabilities is stored as "0".
			String agentCapabilities = m_binder.getLocal("agentCapabilities");
			if (agentCapabilities == null) {
				agentCapabilities = "0";
			}

			//check the source and table don't exist
	        if (extSourceName.equalsIgnoreCase("CS")) {
	        	throw new ServiceException(LocaleResources.getString("csErmExternalSourceAlreadyExists", null, extSourceName));
	        }
			// One pass checks for duplicates and finds the highest source ID; both name checks
			// ignore case, and a row matching both the source and the table reports the source.
			// Non-numeric IDs are skipped, so IDs "1", "3" and "x" give a new ID of "4".
			externalSourceRS.first();
	        while (externalSourceRS.isRowPresent()) {
	            String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
	            String tableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
	            String sourceID = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[4]);
	            if (extSourceName.equalsIgnoreCase(sourceName)) {
	            	throw new ServiceException(LocaleResources.getString("csErmExternalSourceAlreadyExists", null, extSourceName));
	            } else if (externalTableName.equalsIgnoreCase(tableName)) {
	            	throw new ServiceException(LocaleResources.getString("csErmExternalTableAlreadyExists", null, externalTableName));
	            }
	            try {
	            	int currSourceID = Integer.parseInt(sourceID);
	            	if (currSourceID > maxSourceID) {
	            		maxSourceID = currSourceID;
	            	}
                } catch (NumberFormatException nfe) {
                }
	            externalSourceRS.next();
	        }
	        // This is unique ID for external source.
	        String newSourceID = String.valueOf(maxSourceID + 1);

	        // Update or create the ExternalFieldMap and ExternalCustomeMetaDefinition tables in the external data binder.

	        // Get the existing meta data table for default meta-data values
	        DataResultSet existingMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
            // The combined definitions are the ExtItemsMetaDefinition rows merged with the RM
            // definition rows on dName; they drive both map validation and the conversion of
            // custom fields into table columns below.
            DataResultSet existingMetaDefinitionRMRS = SharedObjects.getTable("ExtItemsRMMetaDefinition");
            DataResultSet excludeList = SharedObjects.getTable("ExternalExcludeMetaDataFields");
            DataResultSet combinedMetaDefinitionRS = new DataResultSet();
            combinedMetaDefinitionRS.copy(existingMetaDefinitionRS);
            combinedMetaDefinitionRS.merge("dName", existingMetaDefinitionRMRS, false);

            // Validate the map between the new source and RM's internal source fields.
	        String mapName = "";
        	// The saved map always has the m_mapColumnKeys columns; the request's externalFieldMap
        	// rows are merged into it only after all checks pass.
        	DataResultSet externalFieldMapRS = new DataResultSet(AdapterConstants.m_mapColumnKeys);
	        DataResultSet newExternalFieldMapRS = (DataResultSet) m_binder.getResultSet("externalFieldMap");
	        // A field map with at least one row is required, so hasFieldMapping is always "1" for
	        // a source that reaches the save.
	        if ((newExternalFieldMapRS == null) || (newExternalFieldMapRS.getNumRows() <= 0)) {
	        	throw new ServiceException(LocaleResources.getString("csErmExternalFieldMappingRequired", m_service));
	        } else {
	        	// Columns are checked first, then the mapped values are checked against the
	        	// combined definitions after mergeDelete drops every row whose dName appears in
	        	// the exclusion list.
	        	verifyValidDataResultSetFields("externalFieldMap", externalFieldMapRS, newExternalFieldMapRS);
	        	// Here we verify the values in the new map against the difference between
	        	// internal meta data definitions and the "external" exclusion list.
	        	DataResultSet verifyMapMetaDefinitionRS = new DataResultSet();
	        	verifyMapMetaDefinitionRS.copy(combinedMetaDefinitionRS);
	        	verifyMapMetaDefinitionRS.mergeDelete("dName", excludeList, true);
	        	verifyMapFields(newExternalFieldMapRS, verifyMapMetaDefinitionRS);
	        	String docKeyName = "dDocName";
	        	// The key field is dDocName, or dLongName when a keySize was given; the map must
	        	// contain a row whose rmField names it, so a keyed source must map dLongName.
	        	if (keySize.length() > 0) {
	        		docKeyName = "dLongName";
	        	}
	            Vector keyRow = AdapterUtils.findRowFromDataResultSet(newExternalFieldMapRS, "rmField", docKeyName);
	            if (keyRow == null) {
	            	throw new ServiceException(LocaleResources.getString("csErmExternalFieldMappingFieldRequired", null, docKeyName));
	            }
	            externalFieldMapRS.merge(null, newExternalFieldMapRS, false);
	            hasFieldMapping = "1";
	            // The map is stored under the source name plus "Map", e.g. "ClaimsMap", both in
	            // the binder and later as a shared table.
	            mapName = extSourceName + "Map";
	            db.addResultSet(mapName, externalFieldMapRS);
	        }

	        // Validate the ExternalCustomMetaDefinition table if it exists and add it to the
	        // external data binder.
	        String customName = "";
        	// The custom table takes the column layout of ExtItemsMetaDefinition minus the
        	// excluded columns and starts with no rows; it is still passed to table creation below
        	// even when no custom rows were sent.
        	DataResultSet externalCustomMetaDefinitionRS = new DataResultSet();
	        externalCustomMetaDefinitionRS.copyFieldInfo(existingMetaDefinitionRS);
        	externalCustomMetaDefinitionRS.removeFields(AdapterConstants.m_externalMetaDataColumnExclusionList);
        	DataResultSet newExternalCustomMetaDefinitionRS = (DataResultSet) m_binder.getResultSet("externalCustomMetaDefinition");
	        // Custom definitions are optional; when present they are checked for columns and
	        // values before being merged and stored as source plus "CustomMetaDefinition", e.g.
	        // "ClaimsCustomMetaDefinition".
	        if ((newExternalCustomMetaDefinitionRS != null) && (newExternalCustomMetaDefinitionRS.getNumRows() > 0)) {
	        	verifyValidDataResultSetFields("externalCustomMetaDefinition", externalCustomMetaDefinitionRS, newExternalCustomMetaDefinitionRS);
	        	verifyMetaDefinitionValues("externalCustomMetaDefinition", newExternalCustomMetaDefinitionRS);
        		externalCustomMetaDefinitionRS.merge(null, newExternalCustomMetaDefinitionRS, false);
	            hasCustomFields = "1";
	            customName = extSourceName + "CustomMetaDefinition";
	            db.addResultSet(customName, externalCustomMetaDefinitionRS);
	        }

	        // Set up the rest of the row for the Ext_Sources table so it can be loaded into it and the map.
	        String federatedSearchEngines = "";
	        String sesConnection = "";
	        String sesGroups = "";
	        String sesMapping = "";
	        String sesOnly = "";
            String agentType = "";
	        // Values are added in the ExternalSource column order; the scan above reads positions
	        // 0, 1 and 4 of m_externalSourceColumnInfo as name, table and ID, which are the first,
	        // second and fifth values here, so any change must keep both in step.
	        Vector externalSourceRow = new Vector();
	        externalSourceRow.add(extSourceName);
	        externalSourceRow.add(externalTableName);
	        externalSourceRow.add(hasFieldMapping);
	        externalSourceRow.add(hasCustomFields);
	        externalSourceRow.add(newSourceID);
	        externalSourceRow.add(isActive);
	        externalSourceRow.add(blockSize);
	        externalSourceRow.add(keySize);
	        externalSourceRow.add(placeHolder);
	        externalSourceRow.add(sourceDisplayName);
	        externalSourceRow.add(hasExtraMetaData);
	        externalSourceRow.add(agentCapabilities);
	        externalSourceRow.add(extNamespace);
	        externalSourceRow.add(federatedSearchEngines);
	        externalSourceRow.add(sesConnection);
	        externalSourceRow.add(sesGroups);
	        externalSourceRow.add(sesMapping);
	        externalSourceRow.add(sesOnly);
            externalSourceRow.add(agentType);

	        // The row is added only to the in-memory table; it becomes visible to others when the
	        // table is put into SharedObjects after the save.
	        externalSourceRS.addRow(externalSourceRow);

	        // Create the tables before saving the external data binder.

	        String createExternalTableName = "" + externalTableName;
	        // The items table definition is the ExtItems base columns followed by columns
	        // converted from the custom definitions, so custom fields become real columns of the
	        // new table.
	        DataResultSet externalItemsRS = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
	        DataResultSet externalCustomItemsRS = m_adapterCommonHandler.verifyAndConvertMetaDefinitionToCreateRS(externalCustomMetaDefinitionRS,
	        																			combinedMetaDefinitionRS);
	        // Provide a single Items resultset for creating the external items table.
	        DataResultSet combinedItemsRS = new DataResultSet();
	        combinedItemsRS.copy(externalItemsRS);
	        combinedItemsRS.merge(null, externalCustomItemsRS, false);
	        // With a keySize, the dFieldLength of the dLongName column is set to that size, e.g.
	        // keySize "500" gives a 500-length dLongName column; without a dLongName row nothing
	        // changes.
	        if (keySize.length() > 0) {
	        	// Set the keySize of the longname field to the keySize value.
	            Vector keyRow = AdapterUtils.findRowFromDataResultSet(combinedItemsRS, "dColumnName", "dLongName");
	            if (keyRow != null) {
	            	AdapterUtils.setCurrentValueForDataResultSet(combinedItemsRS, "dFieldLength", keySize);
	            }
	        }

	        // Six tables are created from the table name, with suffixes "", "RM", "PV", "PH", "RH"
	        // and "RS", e.g. Claims, ClaimsRM and so on. They are created before the binder is
	        // saved, so a failure partway leaves the binder unsaved while tables created earlier
	        // remain.
	        RecordsProcessingUtils.setupAndCreateTable(m_workspace, createExternalTableName, combinedItemsRS, null);

	        String createExternalRMTableName = "" + externalTableName + "RM";
	        DataResultSet externalItemsRMRS = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRM");
	        RecordsProcessingUtils.setupAndCreateTable(m_workspace, createExternalRMTableName, externalItemsRMRS, null);

	        String createExternalPVTableName = "" + externalTableName + "PV";
	        DataResultSet externalItemsPVRS = SharedObjects.getTable("ExternalRetentionManager.ExtItemsPV");
	        RecordsProcessingUtils.setupAndCreateTable(m_workspace, createExternalPVTableName, externalItemsPVRS, null);

	        String createExternalPHTableName = "" + externalTableName + "PH";
	        DataResultSet externalItemsPHRS = SharedObjects.getTable("ExternalRetentionManager.ExtItemsPH");
	        RecordsProcessingUtils.setupAndCreateTable(m_workspace, createExternalPHTableName, externalItemsPHRS, null);

	        String createExternalRHTableName = "" + externalTableName + "RH";
	        DataResultSet externalItemsRHRS = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRH");
	        RecordsProcessingUtils.setupAndCreateTable(m_workspace, createExternalRHTableName, externalItemsRHRS, null);

	        String createExternalCSTableName = "" + externalTableName + "RS";
	        DataResultSet externalItemsCS = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRS");
	        RecordsProcessingUtils.setupAndCreateTable(m_workspace, createExternalCSTableName, externalItemsCS, null);

	        // Index the columns of the new source's table, using the source's column index table.

	        String columTransMapTableName = extSourceName + "_ColumnsIndexed";
	        DataResultSet drset = SharedObjects.getTable(columTransMapTableName);
	        DataResultSet irset = new DataResultSet();
	        irset.copy(drset);
	        irset.first();
	        // Each row's table name, taken from dsdTableName or else dTableName, has its first
	        // "ExtItems" replaced by the new table name and is written to dsdTableName, e.g.
	        // "ExtItemsRM" becomes "ClaimsRM".
	        while (irset.isRowPresent()) {
	        	String tableName = ResultSetUtils.getValue(irset, "dsdTableName");
	        	if (tableName == null) {
	        		tableName = ResultSetUtils.getValue(irset, "dTableName");
	        	}
	        	tableName = tableName.replaceFirst("ExtItems", createExternalTableName);
	        	AdapterUtils.setCurrentValueForDataResultSet(irset, "dsdTableName", tableName);
	        	irset.next();
	        }
	        RecordsProcessingUtils.indexColForTable(m_workspace, null, irset);
	        // Cross links are updated in the binder before it is saved, so they are written
	        // together with the new source.
	        updateMapCustomCrossLinks(extSourceName, db);

	        // Save the external data binder and publish the updated tables.

	        ErmHandler.saveExternalDataBinder(db);
	        SharedObjects.putTable("ExternalSource", externalSourceRS);
	        ErmHandler.loadInternalExternalSourcesRS(externalSourceRS);
        	if (hasFieldMapping.equals("1")) {
		        SharedObjects.putTable(mapName, externalFieldMapRS);
        	}
        	if (hasCustomFields.equals("1")) {
		        SharedObjects.putTable(customName, externalCustomMetaDefinitionRS);
        	}
	        if (usesNamespace) {
		        SharedObjects.putTable("Namespaces", externalNamespaceRS);
	        }
	        CUTimedSharedObjects.setLastUpdatedTime("ExternalSourcesFileLastUpdatedToShared", "file", ErmHandler.getExternalSourceFileFullPath());
	        SubjectManager.notifyChanged("externalDynamicQueries");

        } catch (DataException de) {
            // Return status when DataException occurs.
            m_binder.putLocal("ermStatusCode", "301");
            m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(de.getMessage(), m_service));
            throw de;
        } catch (ServiceException se) {
            // Return status when ServiceException occurs.
            m_binder.putLocal("ermStatusCode", "301");
            m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(se.getMessage(), m_service));
            throw se;

        } catch (RuntimeException re) {
            // A runtime exception's message is stored without localizing and may be null.
            m_binder.putLocal("ermStatusCode", "301");
            m_binder.putLocal("ermStatusMessage", re.getMessage());
            throw re;
        }
        // Return status upon success when the above code is completed.
        m_binder.putLocal("ermStatusCode", "0");
        PluginFilters.filter("postCreateExternalSource", m_workspace, m_binder, m_service);
	}

    /**
     * This service function retrieves the default list of external fields
     * that can be mapped to for creating any external source, along with the
     * option lists and the lists of accounts, document types and security groups.
     *
     * @throws DataException Basic data error
     */
    public void getExternalDefaultFields() throws DataException {
    	try {
        	// The default field list combines the item and RM definitions on dName, drops rows
        	// named in the exclusion list and then the excluded columns, the same combination
        	// createExternalSource validates maps against.
        	DataResultSet externalItemsMetaDefinationRS = SharedObjects.getTable("ExtItemsMetaDefinition");
        	DataResultSet externalItemsRMMetaDefinationRS = SharedObjects.getTable("ExtItemsRMMetaDefinition");
            DataResultSet excludeList = SharedObjects.getTable("ExternalExcludeMetaDataFields");
            DataResultSet combinedRS = new DataResultSet();
            combinedRS.copy(externalItemsMetaDefinationRS);
            combinedRS.merge("dName", externalItemsRMMetaDefinationRS, false);
            combinedRS.mergeDelete("dName", excludeList, true);
        	combinedRS.removeFields(AdapterConstants.m_externalMetaDataColumnExclusionList);
        	FieldInfo captionFieldInfo = new FieldInfo();
        	// Each dCaption value is treated as a resource key and replaced in place by its
        	// localized text; a table without a dCaption column is returned with captions
        	// unchanged.
        	if (combinedRS.getFieldInfo("dCaption", captionFieldInfo)) {
	        	combinedRS.first();
	        	while (combinedRS.isRowPresent()) {
	        		String caption = combinedRS.getStringValue(captionFieldInfo.m_index);
	        		String localizedCaption = LocaleResources.getString(caption, m_service);
	        		combinedRS.setCurrentValue(captionFieldInfo.m_index, localizedCaption);
	        		combinedRS.next();
	        	}
        	}
        	// Option lists for the fields are added first, followed by the fixed account, document
        	// type and security group lists.
        	addOptionListsForResultSetToBinder(combinedRS);
    		DataResultSet docAccountOptionListRS = getOptionListResultSet("docAccounts");
    		m_binder.addResultSet("docAccounts", docAccountOptionListRS);
    		DataResultSet docTypesOptionListRS = getOptionListResultSet("docTypes");
    		m_binder.addResultSet("docTypes", docTypesOptionListRS);
    		DataResultSet securityGropusOptionListRS = getOptionListResultSet("securityGroups");
    		m_binder.addResultSet("securityGroups", securityGropusOptionListRS);
    		// The combined fields are returned under "defaultExternalFields".
    		m_binder.addResultSet("defaultExternalFields", combinedRS);
        } catch (DataException de) {
            // Return status when DataException occurs
            m_binder.putLocal("ermStatusCode", "301");
            m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(de.getMessage(), m_service));
            throw de;

        } catch (RuntimeException re) {
            m_binder.putLocal("ermStatusCode", "301");
            m_binder.putLocal("ermStatusMessage", re.getMessage());
            throw re;
        }
        // Return status upon success when the above code is completed.
        m_binder.putLocal("ermStatusCode", "0");
	}

    /**
     * This service function retrieves the meta-data fields of an external source,
     * along with the option lists and the lists of accounts, document types and
     * security groups.
     *
     * @throws DataException Basic data error
     * @throws ServiceException Source or table are missing or invalid
     */
    public void getExternalTableFields() throws DataException, ServiceException {
    	try {
			// customFieldsOnly is passed on as the raw request string, while the other flags
			// default to false when missing; this call differs from getExternalTableFieldsUnmapped
			// only in its sixth argument being true.
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			String customOnly = m_binder.getAllowMissing("customFieldsOnly");
			String excludeCustomFields = m_binder.getAllowMissing("excludeCustomFields");
			boolean excludeCustom = StringUtils.convertToBool(excludeCustomFields, false);
            boolean includeRMFields = StringUtils.convertToBool(m_binder.getAllowMissing("includeRMFields"), false);
            boolean includeCustomPrefix = StringUtils.convertToBool(m_binder.getAllowMissing("includeCustomPrefix"), false);
            DataResultSet combinedMetaDefinitionRS = getExternalTableFieldsEx(m_service, extSourceName, customOnly, true,
                                                        includeRMFields, true, excludeCustom, includeCustomPrefix);
        	// Option lists are built from the returned fields before the fixed account, document
        	// type and security group lists are added.
        	addOptionListsForResultSetToBinder(combinedMetaDefinitionRS);
    		DataResultSet docAccountOptionListRS = getOptionListResultSet("docAccounts");
    		m_binder.addResultSet("docAccounts", docAccountOptionListRS);
    		DataResultSet docTypesOptionListRS = getOptionListResultSet("docTypes");
    		m_binder.addResultSet("docTypes", docTypesOptionListRS);
    		DataResultSet securityGropusOptionListRS = getOptionListResultSet("securityGroups");
    		m_binder.addResultSet("securityGroups", securityGropusOptionListRS);
    		m_binder.addResultSet("externalTableFields", combinedMetaDefinitionRS);
        } catch (DataException de) {
            // Return status when DataException occurs.
            m_binder.putLocal("ermStatusCode", "301");
            m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(de.getMessage(), m_service));
            throw de;
        } catch (ServiceException se) {
            // Return status when ServiceException occurs.
            m_binder.putLocal("ermStatusCode", "301");
            m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(se.getMessage(), m_service));
            throw se;

        } catch (RuntimeException re) {
            m_binder.putLocal("ermStatusCode", "301");
            m_binder.putLocal("ermStatusMessage", re.getMessage());
            throw re;
        }
        // Return status upon success when the above code is completed.
        m_binder.putLocal("ermStatusCode", "0");
    }

	/**
	 * This service returns the table fields of an external source, without the option
	 * lists and without setting a status code.
	 *
     * @throws ServiceException Source or table are missing or invalid
     * @throws DataException Basic data error
	 */
    public void getExternalTableFieldsUnmapped() throws ServiceException, DataException {
    	// There is no try here, so failures propagate without writing ermStatusCode or
    	// ermStatusMessage.
    	String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		String customOnly = m_binder.getAllowMissing("customFieldsOnly");
		String excludeCustomFields = m_binder.getAllowMissing("excludeCustomFields");
        boolean includeRMFields = StringUtils.convertToBool(m_binder.getAllowMissing("includeRMFields"), false);
        boolean excludeCustom = StringUtils.convertToBool(excludeCustomFields, false);
        boolean includeCustomPrefix = StringUtils.convertToBool(m_binder.getAllowMissing("includeCustomPrefix"), false);
		// The sixth argument is false here, unlike getExternalTableFields, and no option lists are
		// added, so the result holds only the field definitions under "externalTableFields".
		DataResultSet combinedMetaDefinitionRS = getExternalTableFieldsEx(m_service, extSourceName, customOnly, true,
		                                            includeRMFields, false, excludeCustom, includeCustomPrefix);
        m_binder.addResultSet("externalTableFields", combinedMetaDefinitionRS);

    }

}
