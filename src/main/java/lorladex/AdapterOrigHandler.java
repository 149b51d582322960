/*
 * Registers a new external namespace for the calling service. init looks up the sibling ERM and
 * records-management handlers on the same service and may lower the shared transaction type.
 * createExternalNamespace validates the request's namespace and display name and rejects
 * duplicates against the stored Namespaces result set. It then appends a row, creates a
 * per-namespace table, saves the binder and publishes the result set through SharedObjects. Any
 * failure sets ermStatusCode to 301 with a message and rethrows; success sets it to 0.
 */
package lorladex;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Vector;

import norrano.NorraNoHandler;
import norrano.RecordsProcessingUtils;
import norrano.RmaAccessSecurityHandler;
import norrano.RmaCommonHandler;
import norrano.RmaDispositionsHandler;
import norrano.RmaProcessingHandler;
import commonutils.cache.CUTimedSharedObjects;
import zendatra.common.StringUtils;
import zendatra.data.FieldInfo;
import zendatra.server.SubjectManager;
import zendatra.shared.PluginFilters;
import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import java.util.Date;
import zendatra.common.Report;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.LogDirInfo;
import zendatra.common.LogFileInfo;
import zendatra.common.Sort;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataSerializeUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.FileService;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.zip.ZipFunctions;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import zendatra.util.IdcMessage;
import java.io.BufferedReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import norrano.RmaZipFunctions;
import zendatra.data.PropParameters;
import zendatra.data.MutableResultSet;
import oracle.urm.simpledatabase.SimpleDatabaseException;
import zendatra.common.IdcDateFormat;
import zendatra.common.ParseStringException;
import java.util.Enumeration;
import zendatra.common.IntervalData;
import zendatra.shared.UserData;
import commonutils.credentialstore.CuCredentialStoreUtils;
import zendatra.common.ClassHelper;
import zendatra.server.alert.AlertUtils;
import java.io.FileInputStream;
import norrano.RmaEncryption;
import norrano.simplestorage.SimpleStorage;

	public class AdapterOrigHandler extends ServiceHandler
	{
		/**
		 * Static, so once any init sets it to 2 it stays 2 for every instance in the process,
		 * since nothing here sets it back to 4.
		 */
		protected static int m_tranType               = 4;
	/**
	 * Used for rights checks, adding scheduled tasks, saving batch binders and loading a source's
	 * settings binder. It starts null, so it must be assigned before any service method runs;
	 * otherwise the NullPointerException is reported as status 101.
	 */
	protected ErmHandler				m_ermHandler = null;
	/**
	 * Supplies the request's external source name, the database memo length limit and the
	 * conversion of field definitions into column-creation rows. Nothing in this class assigns it,
	 * so it must be set before any service method runs.
	 */
	protected AdapterCommonHandler m_adapterCommonHandler = null;
	/** RMA Security Handler */
	protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;
		protected RmaProcessingHandler m_rmaProcessingHandler       = null;
  /**
   * Resolves the source-specific ContentRetentionSteps table name that updateDispositionState
   * writes to.
   */
  protected RmaCommonHandler m_rmaCommonHandler = null;
		protected NorraNoHandler m_rmaHandler             = null;
  /**
   * Used here only to confirm that a disposition's action is an archive action before an upload is
   * accepted.
   */
  protected RmaDispositionsHandler m_dispositionsHandler = null;

		public void init(Service service) throws ServiceException, DataException
		{
			super.init(service);
			m_ermHandler = (ErmHandler)m_service.getHandler("lorladex.ErmHandler");
			m_adapterCommonHandler = (AdapterCommonHandler)m_service.getHandler("lorladex.AdapterCommonHandler");
			m_rmaSecurityHandler = (RmaAccessSecurityHandler)m_service.getHandler("norrano.RmaAccessSecurityHandler");
			m_rmaProcessingHandler = (RmaProcessingHandler)m_service.getHandler("norrano.RmaProcessingHandler");
			m_rmaHandler = (NorraNoHandler)m_service.getHandler("norrano.NorraNoHandler");
			m_rmaCommonHandler = (RmaCommonHandler)m_service.getHandler("norrano.RmaCommonHandler");
			m_dispositionsHandler = (RmaDispositionsHandler)m_service.getHandler("norrano.RmaDispositionsHandler");

			if (SharedObjects.getEnvValueAsBoolean("DisableSoftTran", false))
				m_tranType = 2;
		}		

		public void createExternalNamespace() throws DataException, ServiceException
		{
			try
			{
				DataBinder db = ErmHandler.loadExternalDataBinder();
				DataResultSet externalNamespaceRS = (DataResultSet)db.getResultSet("Namespaces");
				// A stored binder without a Namespaces set gets a new empty one with the namespace
				// columns, attached so the save below writes it out.
				if (externalNamespaceRS == null)
				{
					externalNamespaceRS = new DataResultSet(AdapterConstants.m_externalNamespaceColumnInfo);
					db.addResultSet("Namespaces", externalNamespaceRS);
				}
				String extNamespace = m_binder.getLocal("namespace");
				if ((extNamespace == null) || (extNamespace.length() == 0))
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "namespace"));
				String sourceRegEx = "[a-zA-Z0-9_]+";
				String alphaRegEx = "[a-zA-Z]+";
				// Checks run in order: at most 16 characters, first character a letter, then only
				// letters, digits and underscore. For example "Ab_1" passes, "1ab" fails the
				// first-letter check and "ab-c" fails only the last one.
				if (extNamespace.length() > 16)
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterExceedsMaximumSize", null, "namespace", Integer.toString(16)));	
				if (! extNamespace.substring(0,1).matches(alphaRegEx))
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterFirstCharMustBeAlpha", null, "namespace", extNamespace));		
				if (! extNamespace.matches(sourceRegEx))
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterInvalidNonAlphaNumerics", null, "namespace", extNamespace));
				String namespaceDisplayName = m_binder.getLocal("namespaceDisplayName");
				if ((namespaceDisplayName == null) || (namespaceDisplayName.length() == 0))
					namespaceDisplayName = extNamespace;
				// A defaulted display name equals the namespace and so is at most 16 characters,
				// meaning only an explicitly supplied one can exceed 50.
				if (namespaceDisplayName.length() > 50)
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterExceedsMaximumSize", null, "namespaceDisplayName", Integer.toString(50)));
				// The duplicate scan ignores case, so "Finance" is rejected when "FINANCE" is
				// already stored.
				externalNamespaceRS.first();
				while (externalNamespaceRS.isRowPresent())
				{
					String namespace = ResultSetUtils.getValue(externalNamespaceRS, AdapterConstants.m_externalNamespaceColumnInfo[0]);
					if (extNamespace.equalsIgnoreCase(namespace))
						throw new ServiceException(LocaleResources.getString("csErmExternalNamespaceAlreadyExists", null, extNamespace));
					externalNamespaceRS.next();
				}
				// Values are added in the column order of m_externalNamespaceColumnInfo: the
				// namespace, an empty second column, then the display name.
				Vector externalNamespaceRow = new Vector();
				externalNamespaceRow.add(extNamespace);
				externalNamespaceRow.add("");
				externalNamespaceRow.add(namespaceDisplayName);
				externalNamespaceRS.addRow(externalNamespaceRow);
				// The table name is "NS" plus the namespace, e.g. "NSFinance", with columns taken
				// from the ExternalRetentionManager.Namespace table definition.
				String createNamespaceTableName = "NS" + extNamespace;
				DataResultSet namespaceItemsRS = SharedObjects.getTable("ExternalRetentionManager.Namespace");
				RecordsProcessingUtils.setupAndCreateTable(m_workspace, createNamespaceTableName, namespaceItemsRS, null);
				// Saving comes after table creation, so a failed create leaves the stored binder
				// without the new row. The result set is published to SharedObjects only after a
				// successful save.
				ErmHandler.saveExternalDataBinder(db);
				SharedObjects.putTable("Namespaces", externalNamespaceRS);
			}
			catch (DataException e)
			{
				m_binder.putLocal("ermStatusCode", "301");
				// Service and data errors get a localized message, while runtime errors below pass
				// their raw message through.
				m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
				throw e;
			}
			catch (ServiceException e)
			{
				m_binder.putLocal("ermStatusCode", "301");
				m_binder.putLocal("ermStatusMessage",LocaleResources.localizeMessage( e.getMessage(), m_service));
				throw e;
			}
			catch (RuntimeException e)
			{
				m_binder.putLocal("ermStatusCode", "301");
				m_binder.putLocal("ermStatusMessage", e.getMessage());
				throw e;
			}
			// Reached only when no exception was thrown above.
			m_binder.putLocal("ermStatusCode","0");

		}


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

	        String columnTransMapTableName = extSourceName + "_ColumnsIndexed";
	        DataResultSet drset = SharedObjects.getTable(columnTransMapTableName);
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

    /*
     * Services that manage the custom metadata fields and the field map of a named external source,
     * and that report field length limits. Each service reloads the external data binder, finds the
     * source's row in its ExternalSource result set, and checks the request result set held in
     * m_binder. It then alters the source's database table where needed, saves the binder, and puts
     * the changed tables back into SharedObjects. getExternalTableFieldsEx builds a merged field list
     * from the shared definition tables instead. Every service sets ermStatusCode to "0" on success;
     * on failure it sets "301" and a message, then rethrows.
     */
	/**
	 * <b>Input</b> arguments:
	 * <ul>
	 * <li>none
	 * </ul>
	 * <p>
	 * <b>Service</b> description:
	 * <ul>
	 * <li>Returns the maximum length for text, bigtext and memo
	 * </ul>
	 * <p>
	 * <b>Output</b> arguments:
	 * <ul>
	 * <li>maximumFieldLengths: result set with the maximum length for each field type.
	 * </ul>
	 */
	public void getMaximumFieldLengths()	
		throws DataException, ServiceException
	{
		// Any failure below leaves "301" in ermStatusCode, and the result set is added only after
		// all three rows are built.
		try
		{	
		    // Two columns: the type label and its maximum length, with one row per type.
		    DataResultSet maxFieldLengths = new DataResultSet(new String[]{
                "type", "length"});
			Vector row = new Vector();
			row.add("Text");
			// Text and BigText limits come from the records table field length for that type name.
			row.add(RecordsProcessingUtils.getTableFieldLength(("Text")));

			maxFieldLengths.addRow(row);
			row = new Vector();
			row.add("BigText");			
			row.add(RecordsProcessingUtils.getTableFieldLength(("BigText")));
			maxFieldLengths.addRow(row);

			row = new Vector();
			row.add("Memo");			
			// The Memo limit comes from the database maximum through the common handler, not from
			// the table field length lookup.
			row.add(m_adapterCommonHandler.getMaximumDatabaseFieldLength());
			maxFieldLengths.addRow(row);
		
			m_binder.addResultSet("maximumFieldLengths", maxFieldLengths);			
		}
		catch( DataException e )
		{
			// The localized message goes into the response binder for the caller, and the
			// exception is rethrown so the service framework still treats the request as failed.
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage",  LocaleResources.localizeMessage(e.getMessage(), m_service) );
			throw e;	
		}
		catch( ServiceException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service)  );
			throw e;
		}
		catch( RuntimeException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			// A runtime exception's message is passed through without localization and may be
			// null.
			m_binder.putLocal( "ermStatusMessage", e.getMessage() );
			throw e;
		}
		// Reached only when no exception occurred, because every catch block rethrows.
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * This method assembles the meta data field information for external items.
	 * It uses the External Source Meta Definition, External Source Map Definition and External Source Custom Meta
	 * Definition tables to compute the relevant meta data fields for the external item.
	 */
	public DataResultSet getExternalTableFieldsEx(ExecutionContext context, String extSourceName, String customOnly,
			boolean localizeCaption, boolean includeRMFields, boolean convertMappedFields, boolean excludeCustom, boolean includeCustomPrefix) 
    			throws DataException, ServiceException
	{
		// Rows from several definition sources are merged into this one result set, which is
		// returned to the caller.
		DataResultSet combinedMetaDefinitionRS = new DataResultSet();
		boolean customOnlyFlag = false;
		// Only "true" in any case or exactly "1" turns the flag on; null, "0", "yes" or any other
		// value leaves custom-only mode off.
		if (customOnly!=null && (customOnly.equalsIgnoreCase("true") || customOnly.equals("1")) )
		{
			customOnlyFlag = true;
		}
		
		//Load the external data binder to get the metadata information.
		ErmHandler m_ermHandler = this.m_ermHandler;
		// The binder is reloaded on every call, so the ExternalSource rows and the field map
		// reflect the saved file, while the definition tables below come from SharedObjects.
		DataBinder db = ErmHandler.loadExternalDataBinder();
		
		DataResultSet externalSourceRS = (DataResultSet) db.getResultSet("ExternalSource");

		// The source is matched on the first column named in m_externalSourceColumnInfo; a null
		// row means the name is unknown.
		Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], extSourceName);
		if (sourceRow == null)
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, extSourceName));
		}
		
		// For a source named "Files" this yields "FilesCustomMetaDefinition", the shared table of
		// that source's custom field definitions.
		String customName = extSourceName + "CustomMetaDefinition";
		DataResultSet existingMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
		DataResultSet existingMetaDefinitionRMRS = SharedObjects.getTable("ExtItemsRMMetaDefinition");
		DataResultSet originalExternalCustomMetaDefinitionRS = SharedObjects.getTable(customName);
		DataResultSet externalCustomMetaDefinitionRS = new DataResultSet();
		// Custom rows are used only when the shared table exists and the caller did not exclude
		// them.
		if (originalExternalCustomMetaDefinitionRS!=null && !excludeCustom)
		{
			externalCustomMetaDefinitionRS.copy(originalExternalCustomMetaDefinitionRS);
		}
		else
		{
			// Without custom rows, only the base definition's columns are taken, so the later
			// merge of this set adds no rows but has matching columns.
			externalCustomMetaDefinitionRS.copyFieldInfo(existingMetaDefinitionRS);
		}
		
		// Strip the custom field prefix unless the caller asked to keep it.
		if (!includeCustomPrefix)
		{
			// The prefix is stripped on the working result set, not on the shared table object,
			// which this method never passes to removeCustomFieldPrefix.
			AdapterUtils.removeCustomFieldPrefix(externalCustomMetaDefinitionRS);
		}
		
		// Custom-only mode skips the base and RM definitions and the map trimming entirely.
		if (customOnlyFlag)
		{
			//Only merge the custom fields.
			combinedMetaDefinitionRS.copy(externalCustomMetaDefinitionRS);
		}
		else
		{
			//Start from the base meta definition; the RM fields are merged here when they are not requested separately.
			combinedMetaDefinitionRS.copy(existingMetaDefinitionRS);
			// When RM fields are not asked for, they are still merged in, but before the trimming
			// to mapped fields, so only mapped RM fields survive. When they are asked for, they
			// are merged after trimming and are kept in full.
			if (!includeRMFields)
			{
				combinedMetaDefinitionRS.merge("dName", existingMetaDefinitionRMRS, false);
			}
	
			String mapName = extSourceName + "Map";
			// The map result set is named after the source, for example "FilesMap", and is read
			// from the binder loaded above.
			DataResultSet externalFieldMapRS = (DataResultSet) db.getResultSet(mapName);;
	
			//Limit the meta data to include only those fields we are mapping if the external source has been mapped.
			if (externalFieldMapRS!=null)
			{
				// An unmapped source keeps the whole base list; only a stored map restricts it.
				trimFieldListToMappedFields(context, combinedMetaDefinitionRS, externalFieldMapRS, localizeCaption, convertMappedFields);
			}
	
			//Merge the custom fields into the meta data display.
			combinedMetaDefinitionRS.merge("dName", externalCustomMetaDefinitionRS, false);
			
			//Merge the RM fields, if requested
			if (includeRMFields)
			{
				combinedMetaDefinitionRS.merge("dName", existingMetaDefinitionRMRS, false);
			}
		}
		// The excluded columns are removed on every path, including custom-only mode, so callers
		// always see the same column layout.
		combinedMetaDefinitionRS.removeFields(AdapterConstants.m_externalMetaDataColumnExclusionList);
		return combinedMetaDefinitionRS;
	}
	
	/**
	 * <b>Input</b> arguments:
	 * <ul>
	 * <li>externalCustomMetaDefinition: A result set where each row represents another meta data field.
	 * </ul>
	 * <p>
	 * <b>Service</b> description:
	 * <ul>
	 * <li>Allows us to add new custom fields to the current external source.
	 * <li>Update the underlying table by adding the new columns
	 * <li>Save information in the hda file and SharedObjects.
	 * </ul>
	 * <p>
	 * <b>Output</b> arguments:
	 * <ul>
	 * <li>None
	 * </ul>
	 */
	public void addExternalCustomFields()	
		throws DataException, ServiceException
	{
		try
		{	
			ErmHandler m_ermHandler = this.m_ermHandler;
			DataBinder db = ErmHandler.loadExternalDataBinder();
	
			// Look up the external source.
			DataResultSet externalSourceRS = (DataResultSet) db.getResultSet("ExternalSource");
			// The source name comes from the request through the common handler; the same lookup
			// and error as in getExternalTableFieldsEx follow.
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], extSourceName);
			if (sourceRow == null)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, extSourceName));
			}

			// Reads the table name column, the second entry of m_externalSourceColumnInfo, from
			// the current row of the ExternalSource result set.
			String externalTableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
			
			// The user must have entered something.
			DataResultSet newExternalCustomMetaDefinitionRS = (DataResultSet) m_binder.getResultSet("externalCustomMetaDefinition");
			// An absent or empty request is an error here, whereas updateExternalCustomFields
			// treats it as nothing to do.
			if (newExternalCustomMetaDefinitionRS==null || newExternalCustomMetaDefinitionRS.getNumRows()<=0)
			{
				throw new ServiceException( LocaleResources.getString("csErmExternalNoNewCustomFields", m_service));
			}
			
			// Load up all the necessary external meta data information that we have previously saved.
			String customName = extSourceName + "CustomMetaDefinition";
			DataResultSet existingMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
			DataResultSet existingMetaDefinitionRMRS = SharedObjects.getTable("ExtItemsRMMetaDefinition");
			// Existing custom definitions are read from the binder, so they match the file that
			// will be saved.
			DataResultSet externalCustomMetaDefinitionRS = (DataResultSet) db.getResultSet(customName);
			// A source without custom fields yet gets an empty set with the base definition's
			// columns, so the merges and checks below have a layout to work with.
			if (externalCustomMetaDefinitionRS == null)
			{
				// create empty result set with field info
				externalCustomMetaDefinitionRS = new DataResultSet();
				externalCustomMetaDefinitionRS.copyFieldInfo(existingMetaDefinitionRS);
			}

			// get both sets of metadata info.
			DataResultSet combinedMetaDefinitionRS = new DataResultSet();
			// Base, RM and existing custom definitions together form the reference that the new
			// definitions are converted against.
			combinedMetaDefinitionRS.copy(existingMetaDefinitionRS);
			combinedMetaDefinitionRS.merge("dName", existingMetaDefinitionRMRS, false);
			// This merge passes no key column, unlike the dName-keyed RM merge above it.
			combinedMetaDefinitionRS.merge(null, externalCustomMetaDefinitionRS, false);
			
			//Remove the columns that are not used for display or that is not database specific.
			combinedMetaDefinitionRS.removeFields(AdapterConstants.m_externalMetaDataColumnExclusionList);
			
			// validate input.
			verifyValidDataResultSetFields("externalCustomMetaDefinition", externalCustomMetaDefinitionRS, newExternalCustomMetaDefinitionRS);
			// The request rows are checked both for their columns against the stored custom set
			// and for their values before any table change is made.
			verifyMetaDefinitionValues("externalCustomMetaDefinition", newExternalCustomMetaDefinitionRS);
			
			// get the columns to add to the custom definition table as well as add to the external table
			DataResultSet externalCustomItemsRS = m_adapterCommonHandler.verifyAndConvertMetaDefinitionToCreateRS(newExternalCustomMetaDefinitionRS, combinedMetaDefinitionRS);

			String modifyExternalTableName = "" + externalTableName;
			// The database columns are added before the binder is saved. A failure after this step
			// leaves the new columns in the table without a saved definition for them.
			RecordsProcessingUtils.addColumnsToTable(m_workspace, modifyExternalTableName, externalCustomItemsRS);
			// The new definitions are appended to the stored ones, and the binder then holds the
			// combined set under the source's custom table name.
			externalCustomMetaDefinitionRS.merge(null, newExternalCustomMetaDefinitionRS, false);
			//Add the new collection content.
			db.addResultSet(customName, externalCustomMetaDefinitionRS);
			// Sets the fourth listed ExternalSource column to "1" for this source, marking that it
			// now has custom fields.
			AdapterUtils.setCurrentValueForDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[3], "1");

			//Refresh the custom field links in the field map.
			updateMapCustomCrossLinks(extSourceName, db);

			// write data out and update shared object cache.
			ErmHandler.saveExternalDataBinder(db);
			// The shared copies are replaced only after the save succeeds. Recording the file's
			// last-updated time and notifying "externalDynamicQueries" lets other readers pick up
			// the change.
			SharedObjects.putTable("ExternalSource", externalSourceRS);
			SharedObjects.putTable(customName, externalCustomMetaDefinitionRS);
			CUTimedSharedObjects.setLastUpdatedTime("ExternalSourcesFileLastUpdatedToShared", "file", ErmHandler.getExternalSourceFileFullPath());
			SubjectManager.notifyChanged("externalDynamicQueries");
		}
		catch( DataException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage",  LocaleResources.localizeMessage(e.getMessage(), m_service) );
			throw e;	
		}
		catch( ServiceException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service)  );
			throw e;
		}
		catch( RuntimeException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", e.getMessage() );
			throw e;
		}
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * <b>Input</b> arguments:
	 * <ul>
	 * <li>externalCustomMetaDefinition: A result set where each row represents the values of the 
	 * meta data definition to update. dName must match an existing custom field.
	 * </ul>
	 * <p>
	 * <b>Service</b> description:
	 * <ul>
	 * <li>Allows us to update values for existing custom fields in the current external source.
	 * <li>Save information in the hda file and SharedObjects.
	 * </ul>
	 * <p>
	 * <b>Output</b> arguments:
	 * <ul>
	 * <li>None
	 * </ul>
	 */
	public void updateExternalCustomFields()	
		throws DataException, ServiceException
	{
		try
		{	
			ErmHandler m_ermHandler = this.m_ermHandler;
			DataBinder db = ErmHandler.loadExternalDataBinder();
	
			// Look up the external source.
			DataResultSet externalSourceRS = (DataResultSet) db.getResultSet("ExternalSource");
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], extSourceName);
			if (sourceRow == null)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, extSourceName));
			}
			
			// Nothing to do unless the user entered something.
			DataResultSet newExternalCustomMetaDefinitionRS = (DataResultSet) m_binder.getResultSet("externalCustomMetaDefinition");
			// An absent or empty request does nothing and still reports status "0".
			if (newExternalCustomMetaDefinitionRS!=null && newExternalCustomMetaDefinitionRS.getNumRows()>0)
			{
				// Load up all the necessary external meta data information that we have previously saved.
				String customName = extSourceName + "CustomMetaDefinition";
				DataResultSet externalCustomMetaDefinitionRS = (DataResultSet) db.getResultSet(customName);
				// Updating needs stored custom definitions; a source without them is an error
				// rather than an implicit add.
				if (externalCustomMetaDefinitionRS == null)
				{
					// no field - something wrong.
					throw new ServiceException(LocaleResources.getString("csErmExternalNoCustomFieldsExist", null, extSourceName));
				}

				// validate input.
				verifyValidDataResultSetFields("externalCustomMetaDefinition", externalCustomMetaDefinitionRS, newExternalCustomMetaDefinitionRS);
				verifyMetaDefinitionValues("externalCustomMetaDefinition", newExternalCustomMetaDefinitionRS);
				
				// remove the fields that cannot be updated in this service.
				newExternalCustomMetaDefinitionRS.removeFields((new String[] {"dType", "dLength"}));

				// update meta data table to new values
				int previousNumCustomColumns = externalCustomMetaDefinitionRS.getNumRows();
				externalCustomMetaDefinitionRS.merge("dName", newExternalCustomMetaDefinitionRS, false);
				int nowNumCustomColumns = externalCustomMetaDefinitionRS.getNumRows();
				
				// throw an error if we see a new custom field that we are not expecting.
				if (nowNumCustomColumns > previousNumCustomColumns)
				{
					// The row the merge appended is last, so its dName identifies the unexpected
					// field for the message.
					externalCustomMetaDefinitionRS.last();
					String errorField = ResultSetUtils.getValue(externalCustomMetaDefinitionRS, "dName");
					// A leading "x" is dropped for display, so "xAuthor" is reported as "Author";
					// a lone "x" stays as it is.
					if (errorField.startsWith("x") && errorField.length()>1)
					{
						errorField = errorField.substring(1);
					}
					// Nothing has been saved yet, so the merged rows exist only in this call's
					// loaded binder.
					throw new ServiceException(LocaleResources.getString("csErmExternalCustomFieldDoesNotExist", null, errorField, extSourceName));
				}
	
				//Add the new collection content.
				db.addResultSet(customName, externalCustomMetaDefinitionRS);
	
				//Refresh the custom field links in the field map.
				updateMapCustomCrossLinks(extSourceName, db);
	
				// write data out and update shared object cache.
				ErmHandler.saveExternalDataBinder(db);
				SharedObjects.putTable(customName, externalCustomMetaDefinitionRS);
				CUTimedSharedObjects.setLastUpdatedTime("ExternalSourcesFileLastUpdatedToShared", "file", ErmHandler.getExternalSourceFileFullPath());
				SubjectManager.notifyChanged("externalDynamicQueries");
			}
		}
		catch( DataException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage",  LocaleResources.localizeMessage(e.getMessage(), m_service) );
			throw e;	
		}
		catch( ServiceException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service)  );
			throw e;
		}
		catch( RuntimeException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", e.getMessage() );
			throw e;
		}
		m_binder.putLocal("ermStatusCode", "0");
	}
	
	/**
	 * <b>Input</b> arguments:
	 * <ul>
	 * <li>externalCustomMetaDefinition: A result set where each row represents a meta data field
	 * that the external source is to have.
	 * </ul>
	 * <p>
	 * <b>Service</b> description:
	 * <ul>
	 * <li>Add any new custom fields to the current external source.
	 * <li>Delete any existing custom fields that are no longer listed.
	 * <li>Update the underlying table by adding or deleting the columns
	 * <li>If no custom fields are left, the external source is flagged as having no custom fields.
	 * <li>Save information in the hda file and SharedObjects.
	 * </ul>
	 * <p>
	 * <b>Output</b> arguments:
	 * <ul>
	 * <li>None
	 * </ul>
	 */
	public void setExternalCustomFields()	
		throws DataException, ServiceException
	{
		try
		{	
			ErmHandler m_ermHandler = this.m_ermHandler;
			DataBinder externalBinder = ErmHandler.loadExternalDataBinder();

			// Look up the external source.
			DataResultSet externalSourceRS = (DataResultSet) externalBinder.getResultSet("ExternalSource");
			String sourceName = m_adapterCommonHandler.getExternalSourceName();
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], sourceName);
			if (sourceRow == null)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, sourceName));
			}

			// The table name is read here by the literal column name "tableName" from the current
			// ExternalSource row.
			String externalTableName = ResultSetUtils.getValue(externalSourceRS, "tableName");
			DataResultSet externalMetaSet = SharedObjects.getTable("ExtItemsMetaDefinition");
			DataResultSet externalRMMetaSet = SharedObjects.getTable("ExtItemsRMMetaDefinition");
			DataResultSet serviceCustomSet = (DataResultSet) m_binder.getResultSet("externalCustomMetaDefinition");
			// Only a missing request set is skipped. An empty one proceeds, and every stored
			// custom field is then dropped.
			if (serviceCustomSet != null)
			{
				String customSetName = sourceName + "CustomMetaDefinition";
				DataResultSet oldCustomSet = (DataResultSet) externalBinder.getResultSet(customSetName);
				if (oldCustomSet == null)
				{
					// create empty result set with field info
					oldCustomSet = new DataResultSet();
					oldCustomSet.copyFieldInfo(externalMetaSet);
				}

				// validate input.
				verifyValidDataResultSetFields("externalCustomMetaDefinition", oldCustomSet, serviceCustomSet);
				verifyMetaDefinitionValues("externalCustomMetaDefinition", serviceCustomSet);

				// Split the requested fields into new ones and existing ones; whatever stays in
				// oldCustomSet afterwards is no longer wanted and gets dropped.
				DataResultSet addSet = new DataResultSet();
				addSet.copyFieldInfo(serviceCustomSet);
				// getIndexMustExist fails if the stored set has no dName column; dType is optional
				// in the request, and -1 marks it as absent.
				int nameIndex = ResultSetUtils.getIndexMustExist(oldCustomSet, "dName");
				int typeIndex = -1;
				FieldInfo fi = new FieldInfo();
				if (serviceCustomSet.getFieldInfo("dType", fi))
				{
					typeIndex = fi.m_index;
				}
				// Each requested field goes either into addSet when new, or is matched and removed
				// from oldCustomSet. For example, stored {A, B, C} and a request {B, D} give
				// addSet {D} and leave {A, C} to be dropped.
				serviceCustomSet.first();
				while (serviceCustomSet.isRowPresent())
				{
					Vector customRow = serviceCustomSet.getCurrentRowValues();
					String fieldName = ResultSetUtils.getValue(serviceCustomSet, "dName");
					// The else branch relies on findRow leaving oldCustomSet on the matching row,
					// since the stored type and the row deletion both use that current row.
					if (oldCustomSet.findRow(nameIndex, fieldName) == null)
					{
						addSet.addRow(customRow);
					}
					else
					{
						// existing fields keep their type
						String fieldType = ResultSetUtils.getValue(oldCustomSet, "dType");
						if (typeIndex != -1 && fieldType != null)
						{
							serviceCustomSet.setCurrentValue(typeIndex, fieldType);
						}
						// Removing the matched row is what leaves only unwanted fields in
						// oldCustomSet for the drop step below.
						oldCustomSet.deleteCurrentRow();
					}
					serviceCustomSet.next();
				}

				String databaseTableName = "" + externalTableName;
				if (addSet.getNumRows() > 0)
				{
					// New fields are converted against base and RM definitions only; stored custom
					// fields are not part of this reference.
					DataResultSet combinedSet = new DataResultSet();
					combinedSet.copy(externalMetaSet);
					combinedSet.merge("dName", externalRMMetaSet, false);
					combinedSet.removeFields(AdapterConstants.m_externalMetaDataColumnExclusionList);
					DataResultSet databaseSet = m_adapterCommonHandler.verifyAndConvertMetaDefinitionToCreateRS(addSet, combinedSet);
					RecordsProcessingUtils.addColumnsToTable(m_workspace, databaseTableName, databaseSet);
				}

				int numRows = oldCustomSet.getNumRows();
				if (numRows > 0)
				{
					// The array is sized to the remaining row count, and the loop fills it in row
					// order with the column names to drop.
					String[] dropFields = new String[numRows];
					int counter = 0;
					oldCustomSet.first();
					while (oldCustomSet.isRowPresent())
					{
						String fieldName = ResultSetUtils.getValue(oldCustomSet, "dName");
						dropFields[counter] = fieldName;
						counter++;
						oldCustomSet.next();
					}
					// All unwanted columns are dropped from the source's table in one alterTable
					// call.
					m_workspace.alterTable(databaseTableName, null, dropFields, null);
				}

				// The request set, with types restored for existing fields, replaces the stored
				// custom definitions wholesale.
				externalBinder.addResultSet(customSetName, serviceCustomSet);
				String hasCustomFieldsStr = "1";
				// The has-custom-fields flag follows the final row count: "0" when the request
				// listed no fields, otherwise "1".
				if (serviceCustomSet.getNumRows() == 0)
				{
					hasCustomFieldsStr = "0";
				}
				AdapterUtils.setCurrentValueForDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[3], hasCustomFieldsStr);

				//Refresh the custom field links in the field map.
				updateMapCustomCrossLinks(sourceName, externalBinder);

				// write data out and update shared object cache.
				ErmHandler.saveExternalDataBinder(externalBinder);
				SharedObjects.putTable("ExternalSource", externalSourceRS);
				SharedObjects.putTable(customSetName, serviceCustomSet);
				CUTimedSharedObjects.setLastUpdatedTime("ExternalSourcesFileLastUpdatedToShared", "file", ErmHandler.getExternalSourceFileFullPath());
				SubjectManager.notifyChanged("externalDynamicQueries");
			}
		}
		catch( DataException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage",  LocaleResources.localizeMessage(e.getMessage(), m_service) );
			throw e;	
		}
		catch( ServiceException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service)  );
			throw e;
		}
		catch( RuntimeException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", e.getMessage() );
			throw e;
		}
		m_binder.putLocal("ermStatusCode", "0");
	}
	
	/**
	 * <b>Input</b> arguments:
	 * <ul>
	 * <li>externalFieldMap: the field mapping to store.
	 * </ul>
	 * <p>
	 * <b>Service</b> description:
	 * <ul>
	 * <li>Store the mapped fields to the underlying database
	 * </ul>
	 * <p>
	 * <b>Output</b> arguments:
	 * <ul>
	 * <li>None
	 * </ul>
	 */
	public void updateExternalFieldMapping()	
		throws DataException, ServiceException
	{
		try
		{	
			ErmHandler m_ermHandler = this.m_ermHandler;
			DataBinder db = ErmHandler.loadExternalDataBinder();
			// Look up the external source.
			DataResultSet externalSourceRS = (DataResultSet) db.getResultSet("ExternalSource");
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], extSourceName);
			if (sourceRow == null)
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, extSourceName));
			}

			// Nothing to do unless the user entered something.
			DataResultSet newExternalFieldMapRS = (DataResultSet) m_binder.getResultSet("externalFieldMap");
			// An absent or empty map request does nothing and still reports status "0".
			if (newExternalFieldMapRS!=null && newExternalFieldMapRS.getNumRows()>0)
			{
				// Load up all the necessary external meta data information that we have previously saved.
				DataResultSet existingMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
				DataResultSet existingMetaDefinitionRMRS = SharedObjects.getTable("ExtItemsRMMetaDefinition");
				DataResultSet excludeList = SharedObjects.getTable("ExternalExcludeMetaDataFields");
				DataResultSet combinedMetaDefinitionRS = new DataResultSet();
				combinedMetaDefinitionRS.copy(existingMetaDefinitionRS);
				combinedMetaDefinitionRS.merge("dName", existingMetaDefinitionRMRS, false);
				// Fields named in ExternalExcludeMetaDataFields are removed from the combined base
				// and RM definitions, so they can never be mapped targets.
				combinedMetaDefinitionRS.mergeDelete("dName", excludeList, true);
				
				//Remove the columns that are not used for display or that is not database specific.
				combinedMetaDefinitionRS.removeFields(AdapterConstants.m_externalMetaDataColumnExclusionList);
				
				String mapName = extSourceName + "Map";
				DataResultSet externalFieldMapRS = (DataResultSet) db.getResultSet(mapName);
				if (externalFieldMapRS == null)
				{
					        // A source's first mapping starts from an empty map with the standard
					        // map columns.
					        externalFieldMapRS = new DataResultSet(AdapterConstants.m_mapColumnKeys);
				}
				
				// validate input.
				verifyValidDataResultSetFields("externalFieldMap", externalFieldMapRS, newExternalFieldMapRS);
				// Map rows are checked against base and RM definitions only; custom fields are not
				// part of the combined set here.
				verifyMapFields(newExternalFieldMapRS, combinedMetaDefinitionRS);
				
				// Rows are merged on rmField, so each RM field has at most one mapping entry after
				// the merge.
				externalFieldMapRS.merge("rmField", newExternalFieldMapRS, false);
				//Add the new collection content.
				db.addResultSet(mapName, externalFieldMapRS);
				// Sets the third listed ExternalSource column to "1", marking the source as
				// mapped.
				AdapterUtils.setCurrentValueForDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[2], "1");
				
				//Refresh the custom field links in the field map.
				updateMapCustomCrossLinks(extSourceName, db);
				// write data out and update shared object cache.
				ErmHandler.saveExternalDataBinder(db);
				// Only ExternalSource and the map are republished. Unlike the custom field
				// services, no last-updated time is recorded and no notification is sent.
				SharedObjects.putTable("ExternalSource", externalSourceRS);
				SharedObjects.putTable(mapName, externalFieldMapRS);
			}
		}
		catch( DataException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage",  LocaleResources.localizeMessage(e.getMessage(), m_service) );
			throw e;	
		}
		catch( ServiceException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service)  );
			throw e;
		}
		catch( RuntimeException e )
		{
			m_binder.putLocal( "ermStatusCode", "301" );
			m_binder.putLocal( "ermStatusMessage", e.getMessage() );
			throw e;
		}
		m_binder.putLocal("ermStatusCode", "0");
	}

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

    /*
     * Accepts requests from an external source to check in, edit, move, delete or describe items, and
     * either runs each request now or queues it as a scheduled batch task. Every public method gets
     * the source name from m_adapterCommonHandler and reads and writes the request binder m_binder. On
     * success it sets ermStatusCode to "0". Any DataException, ServiceException or RuntimeException
     * instead sets ermStatusCode "101" and ermStatusMessage, then is rethrown. The batch methods check
     * rights and build a fresh DataBinder describing the batch, register a task, then save that binder
     * under the returned task ID; the single-item methods resolve the item's key and dispatch to a
     * *Sub helper.
     */
	/**
	 * Queues a batch check-in: batch type "checkin", requires the "create" right, and takes the
	 * batch rows from the result set whose name is the action's first parameter.
	 */
	public void checkinMultipleExternal()
			throws DataException, ServiceException
	{
		// Set before the try so that it is definitely assigned where the success log line uses it
		// after the try.
		String taskID = "";
		try
		{
			// Get the source name and batch type.
			String batchType = "checkin";
			String sourceName = m_adapterCommonHandler.getExternalSourceName();
	
			// Get the batch list fragment.
			String batchResultSetName = m_currentAction.getParamAt( 0 );

			Report.message( null, "urmbatchcheckin", 6000, "Start batch checkin multiple : ", null, -1, -1, null, 
				new Date( System.currentTimeMillis() ) );
	
			// Validate user rights.
			m_ermHandler.hasExternalItemRightsEx( "create" );
		
			// Retreive the batch list.
			DataResultSet batchResultSet = (DataResultSet)m_binder.getResultSet( batchResultSetName );
			// A missing batch list becomes a ServiceException, which the matching catch below
			// turns into status 101 before rethrowing.
			if ( batchResultSet == null )
			{
				throw new ServiceException( LocaleResources.getString(
					"csErmExternalParameterMissing", null, batchResultSetName ) );
			}
			
			// Build the batch definition databinder. 
			DataBinder dBinder = new DataBinder();
			// The saved binder carries the source, the batch type and the rows under "batchList";
			// these three keys are all the batch task receives from this request.
			dBinder.putLocal( "dSource", sourceName );
			dBinder.putLocal( "batchType", batchType );
			dBinder.addResultSet( "batchList", batchResultSet );
		
			// Add the task.
			taskID = m_ermHandler.addScheduledExternalTask( sourceName, "external", "wwExternalBatch", batchType, null );

			Report.message( null, "urmbatchcheckin", 6000, "Added batch checkin multiple to scheduled task '" + taskID +
				"' : ", null, -1, -1, null, new Date( System.currentTimeMillis() ) );
		
			// Save the batch databinder.
			m_ermHandler.saveExternalBatchDataBinder( taskID, dBinder );
		}
		catch ( DataException exception )
		{
			// DataException and ServiceException messages are passed through localizeMessage with
			// m_service, so the caller gets text in the service's locale.
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			// A RuntimeException message is stored as is, not localized, and may be null, for
			// example from a NullPointerException.
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	

		Report.message( null, "urmbatchcheckin", 6000, "End batch checkin multiple task id '" + taskID +
			"' : ", null, -1, -1, null, new Date( System.currentTimeMillis() ) );
	}
	
	/**
	 * Checks in one item as new, edits it, or moves it from another source. The choice depends on
	 * whether the item's key is already known.
	 */
	public void checkinOrEditExternal()
			throws DataException, ServiceException
	{
		try
		{
			Report.message( null, "urmcheckinoredit", 6000, "Start checkin or edit: ", null, -1, -1, null, 
				new Date( System.currentTimeMillis() ) );
			
			// Get the source name.
			String sourceName = m_adapterCommonHandler.getExternalSourceName();
			// "new" is the default, so any path that finds no existing mapping ends in a check-in.
			String operationType = "new";
			String externalSourceName = null;
			// A non-null namespace means the key is looked up across all sources sharing that
			// namespace rather than only in this source.
			String namespace = AdapterUtils.getNamespace( sourceName );
			if ( namespace != null )
			{
				// Get the key info.
				boolean bUseLongKeyName = isUseLongKeyName( sourceName );
				// The final true argument and the long-key flag both come from this source's
				// settings; only with the long key name is the hashed value also written to
				// dDocName.
				String keyValue = m_adapterCommonHandler.getHashedKeyValue( sourceName, bUseLongKeyName, true );
				if ( bUseLongKeyName ) 
				{
					m_binder.putLocal( "dDocName", keyValue );
				}
				
				// Lookup the external source name for the key.  If found determine if it's an
				// edit or a move.
				externalSourceName = m_adapterCommonHandler.lookupExternalNamespaceSourceName( namespace, keyValue, false );
				// Found under the same source means edit. Found under a different source means
				// move, and the key is converted using the owning source's mappings. For example,
				// a key sent by source A but recorded under source B yields operationType "move"
				// with externalSourceName B.
				if ( externalSourceName != null )
				{
					if ( externalSourceName.equals( sourceName ) )
					{
						convertExternalMappedKeyToNameAnddID( sourceName );
						operationType = "edit";
					}
					else
					{
						convertExternalMappedKeyToNameAnddID( externalSourceName );
						operationType = "move";
					}
				}
				else
					operationType = "new";
			}
			else
			{
				// Try to lookup doc name or did from the mappings and if found change to an edit.
				// Otherwise keep as a new checkin.
				try 
				{
					// Without a namespace, a successful conversion means the item exists. Any
					// Exception from it, including runtime ones, is taken to mean the item is not
					// yet mapped and is treated as "new".
					convertExternalMappedKeyToNameAnddID( sourceName );
					operationType = "edit";
				}
				catch ( Exception exception )
				{ 
					operationType = "new";
				}
			}

			// In case of a fallback defaultSecurityGroupName setting
			// put it into the binder local values.
			DataBinder db = m_ermHandler.loadExternalSourceDataBinder( sourceName );
			String fallbackSecurityGroupName = db.getLocal( "defaultSecurityGroupName" );
			if ( fallbackSecurityGroupName != null )
				m_binder.putLocal( "defaultSecurityGroupName", fallbackSecurityGroupName );
			
			// Run the operation.
			if ( operationType.equals( "new" ) )
			{
				checkinExternalItemSub( sourceName, namespace );
			}
			else if ( operationType.equals( "edit" ) )
			{
				editExternalItemSub( sourceName );
			}
			else if ( operationType.equals( "move" ) )
			{
				// A move passes both the requesting source and the source that currently owns the
				// key.
				moveExternalItemSub( sourceName, namespace, externalSourceName );
			}
		}
		catch ( DataException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	

		Report.message( null, "urmcheckinoredit", 6000, "End checkin or edit: ", null, -1, -1, null, 
			new Date( System.currentTimeMillis() ) );
	}

	/**
	 * Same flow as checkinMultipleExternal, but with batch type "checkinORupdate", and it requires
	 * both the "create" and the "edit" right.
	 */
	public void checkinOrEditMultipleExternal()
			throws DataException, ServiceException
	{
		// Starts as null rather than "", but it is always assigned on the success path before the
		// end log uses it.
		String	taskID = null;
		try
		{
			// Get the source name and batch type.
			String batchType = "checkinORupdate";
			String sourceName = m_adapterCommonHandler.getExternalSourceName();
	
			// Get the batch list fragment.
			String batchResultSetName = m_currentAction.getParamAt( 0 );

			Report.message( null, "urmbatchcheckinoredit", 6000, "Start batch checkin or edit multiple : ", null, -1, -1, null, 
				new Date( System.currentTimeMillis() ) );
	
			// Validate user rights.
			m_ermHandler.hasExternalItemRightsEx( "create" );
			// The two rights checks run one after the other; failing either stops the request
			// before any task is created.
			m_ermHandler.hasExternalItemRightsEx( "edit" );
		
			// Retreive the batch list.
			DataResultSet batchResultSet = (DataResultSet)m_binder.getResultSet( batchResultSetName );
			if ( batchResultSet == null )
			{
				throw new ServiceException( LocaleResources.getString(
					"csErmExternalParameterMissing", null, batchResultSetName ) );
			}
			
			// Build the batch definition databinder. 
			DataBinder dBinder = new DataBinder();
			dBinder.putLocal( "dSource", sourceName );
			dBinder.putLocal( "batchType", batchType );
			dBinder.addResultSet( "batchList", batchResultSet );
		
			// Add the task.
			taskID = m_ermHandler.addScheduledExternalTask( sourceName, "external", "wwExternalBatch", batchType, null );

			Report.message( null, "urmbatchcheckinoredit", 6000, "Added batch checkin or edit multiple to scheduled task '" + taskID + 
				"' : ", null, -1, -1, null, new Date( System.currentTimeMillis() ) );
		
			// Save the batch databinder.
			m_ermHandler.saveExternalBatchDataBinder( taskID, dBinder );
		}
		catch ( DataException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	

		Report.message( null, "urmbatchcheckinoredit", 6000, "End batch checkin or edit multiple task id '" + taskID + 
			"' : ", null, -1, -1, null, new Date( System.currentTimeMillis() ) );
	}

	/**
	 * Edits one existing item. The key must convert to a known item, because here a failed
	 * conversion propagates as a 101 error instead of falling back to a check-in.
	 */
	public void editExternal()
			throws DataException, ServiceException
	{
		try
		{
			Report.message( null, "urmedit", 6000, "Start edit : ", null, -1, -1, null, 
				new Date( System.currentTimeMillis() ) );
			
			// Get the source name.
			String sourceName = m_adapterCommonHandler.getExternalSourceName();

			// Lookup the corresponding doc name or id.
			convertExternalMappedKeyToNameAnddID( sourceName );

			// In case of a fallback defaultSecurityGroupName setting
			// put it into the binder local values.
			DataBinder db = m_ermHandler.loadExternalSourceDataBinder( sourceName );
			// Same optional copy of defaultSecurityGroupName as in checkinOrEditExternal, done
			// before the edit helper runs so it can see the value.
			String fallbackSecurityGroupName = db.getLocal( "defaultSecurityGroupName" );
			if ( fallbackSecurityGroupName != null )
				m_binder.putLocal( "defaultSecurityGroupName", fallbackSecurityGroupName );
			
			// Run the operation.
			editExternalItemSub( sourceName );
		}
		catch ( DataException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	

		Report.message( null, "urmedit", 6000, "End edit : ", null, -1, -1, null, 
			new Date( System.currentTimeMillis() ) );
	}

	/**
	 * Queues a batch edit: batch type "update", requires only the "edit" right, batch list named
	 * by the action's first parameter.
	 */
	public void editMultipleExternal()
			throws DataException, ServiceException
	{
		String taskID = "";
		try
		{
			// Get the source name and batch type.
			String batchType = "update";
			String sourceName = m_adapterCommonHandler.getExternalSourceName();
	
			// Get the batch list fragment.
			String batchResultSetName = m_currentAction.getParamAt( 0 );

			Report.message( null, "urmbatchedit", 6000, "Start batch edit : ", null, -1, -1, null, 
				new Date( System.currentTimeMillis() ) );
	
			// Validate user rights.
			m_ermHandler.hasExternalItemRightsEx( "edit" );
		
			// Retreive the batch list.
			DataResultSet batchResultSet = (DataResultSet)m_binder.getResultSet( batchResultSetName );
			if ( batchResultSet == null )
			{
				throw new ServiceException( LocaleResources.getString(
					"csErmExternalParameterMissing", null, batchResultSetName ) );
			}
			
			// Build the batch definition databinder. 
			DataBinder dBinder = new DataBinder();
			dBinder.putLocal( "dSource", sourceName );
			dBinder.putLocal( "batchType", batchType );
			dBinder.addResultSet( "batchList", batchResultSet );
		
			// Add the task.
			taskID = m_ermHandler.addScheduledExternalTask( sourceName, "external", "wwExternalBatch", batchType, null );

			Report.message( null, "urmbatchedit", 6000, "Added batch edit to scheduled task '" + taskID +
				"' : ", null, -1, -1, null, new Date( System.currentTimeMillis() ) );
		
			// Save the batch databinder.
			m_ermHandler.saveExternalBatchDataBinder( taskID, dBinder );
		}
		catch ( DataException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	

		Report.message( null, "urmbatchedit", 6000, "End batch edit task id '" + taskID + 
			"' : ", null, -1, -1, null, new Date( System.currentTimeMillis() ) );
	}

	/**
	 * Deletes one item identified by the request's idKey value.
	 */
	public void deleteExternal()
			throws DataException, ServiceException
	{
		try
		{			
			Report.message( null, "urmdelete", 6000, "Start delete external : ", null, -1, -1, null, 
				new Date( System.currentTimeMillis() ) );
			
			// Get the source name.
			String sourceName = m_adapterCommonHandler.getExternalSourceName();

			// Set the external key to allow for lookup.
			setKeyValueToExternalMappedKey( sourceName, m_binder.getLocal( "idKey" ));

			// Lookup the corresponding doc name or id.
			String namespace = AdapterUtils.getNamespace( sourceName );
			// With a namespace, the key is resolved across the namespace, using the same long-key
			// flag as check-in; without one, only this source's mappings are used.
			if ( namespace != null )
			{
				boolean bUseLongKeyName = isUseLongKeyName( sourceName );
				convertKeyValueForNamespaceToDocNameSourceAnddID( namespace, sourceName, bUseLongKeyName );
			}
			else
			{
				convertExternalMappedKeyToNameAnddID( sourceName );
			}
			
			// Run the operation.
			deleteExternalItemSub( sourceName, namespace );
		}
		catch ( DataException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	

		Report.message( null, "urmdelete", 6000, "End delete external : ", null, -1, -1, null, 
			new Date( System.currentTimeMillis() ) );
	}

	/**
	 * Queues a batch delete: batch type "delete", requires the "delete" right.
	 */
	public void deleteMultipleExternal()
			throws DataException, ServiceException
	{
		String taskID = "";
		try
		{
			// Get the source name and batch type.
			String batchType = "delete";
			String sourceName = m_adapterCommonHandler.getExternalSourceName();
	
			// Get the batch list fragment.
			String batchResultSetName = m_currentAction.getParamAt( 0 );

			Report.message( null, "urmbatchdelete", 6000, "Start batch edit multiple : ", null, -1, -1, null, 
				new Date( System.currentTimeMillis() ) );
	
			// Validate user rights.
			m_ermHandler.hasExternalItemRightsEx( "delete" );
		
			// Retreive the batch list.
			DataResultSet batchResultSet = (DataResultSet)m_binder.getResultSet( batchResultSetName );
			if ( batchResultSet == null )
			{
				throw new ServiceException( LocaleResources.getString(
					"csErmExternalParameterMissing", null, batchResultSetName ) );
			}

			// Rename columns so they will map to what the adapter is expecting.
			boolean bUseLongKeyName = isUseLongKeyName( sourceName );
			// Each row's idKey column is renamed to this source's mapped key field before the set
			// is stored. The batch then reads keys under the same field name that single deletes
			// use. The rename changes the result set taken from m_binder.
			String extKeyName = getMappedKeyNameField( sourceName, bUseLongKeyName );
			batchResultSet.renameField( "idKey", extKeyName );
					
			// Build the batch definition databinder. 
			DataBinder dBinder = new DataBinder();
			dBinder.putLocal( "dSource", sourceName );
			dBinder.putLocal( "batchType", batchType );
			dBinder.addResultSet( "batchList", batchResultSet );
		
			// Add the task.
			taskID = m_ermHandler.addScheduledExternalTask( sourceName, "external", "wwExternalBatch", batchType, null );

			Report.message( null, "urmbatchdelete", 6000, "Added batch delete to scheduled task '" + taskID +
				"' : ", null, -1, -1, null, new Date( System.currentTimeMillis() ) );
		
			// Save the batch databinder.
			m_ermHandler.saveExternalBatchDataBinder( taskID, dBinder );
		}
		catch ( DataException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	

		Report.message( null, "urmbatchdelete", 6000, "End batch delete task id '" + taskID + 
			"' : ", null, -1, -1, null, new Date( System.currentTimeMillis() ) );
	}

	/**
	 * Queues a delete of every item whose field matches a pattern, optionally limited by a date
	 * field. It validates and resolves the parameters, then saves them instead of a row list.
	 * Unlike the other batch methods it writes no log messages.
	 */
	public void deleteByPattern()
			throws DataException, ServiceException
	{
		try
		{
			// Get the source name and batch type.
			String batchType = "deletePattern";
			String sourceName = m_adapterCommonHandler.getExternalSourceName();
			
			// Validate user rights.
			m_ermHandler.hasExternalItemRightsEx( "delete" );
		
			// Get the field name.
			String field = m_binder.getLocal( "field" );
			
			// Get the pattern.
			String pattern = m_binder.getLocal( "pattern" );
			
			// Get the operator;
			String op = m_binder.getLocal( "operator" );
			
			// Get the date field and value.
			String dateField = m_binder.getLocal( "dateField" );
			String dateValue = m_binder.getLocal( "dateValue" );

			// Confirm the field name was properly specified.
			if ( field == null || field.length() == 0 )
			{
				throw new ServiceException( LocaleResources.getString(
					"csErmExternalParameterMissing", null, "field" ) );
			}

			// Confirm the pattern was specified properly.
			if ( pattern == null )
			{
				throw new ServiceException( LocaleResources.getString(
					"csErmExternalParameterMissing", null, "pattern" ) );
			}
			if ( pattern.length() == 0 )
			{
				throw new ServiceException( LocaleResources.getString(
					"csErmExternalParameterCannotBeEmpty", null, "pattern" ) );
			}

			// Make sure the operator is valid and default to begins with.
			if ( op == null || op.length() == 0 )
			{
				op = "beginsWith";
			}
			else
			{
				if ( !op.equalsIgnoreCase( "equals" ) &&
					!op.equalsIgnoreCase( "contains" ) &&
					!op.equalsIgnoreCase( "endsWith" ) &&
					!op.equalsIgnoreCase( "beginsWith" ) )
				{
					throw new ServiceException( LocaleResources.getString(
						"csErmExternalParameterContainsInvalidValue", null, "operator", op ));
				}
			}

			// Confirm the date field and value are properly specified, or default both to empty.
			if ( dateField == null || dateField.length() == 0 )
			{
				dateField = "";
				dateValue = "";
			}
			else
			{
				// A date field without a date value is rejected, naming both parameters in the
				// message.
				if ( dateValue == null || dateValue.length() == 0 )
				{
					throw new ServiceException( LocaleResources.getString(
						"csErmExternalParameterContainsInvalidValue", null, "dateValue", "dateField"));
				}
			}

			// Confirm the field exists.
			String customName = sourceName + "CustomMetaDefinition";
			DataResultSet existingMetaDefinitionRS =
				SharedObjects.getTable( "ExtItemsMetaDefinition" );
			DataResultSet existingMetaDefinitionRMRS =
				SharedObjects.getTable( "ExtItemsRMMetaDefinition" );
			DataResultSet externalCustomMetaDefinitionRS =
				SharedObjects.getTable( customName );
			// Field resolution order: the source's mapped name, then a dName match in
			// ExtItemsMetaDefinition, then in ExtItemsRMMetaDefinition, then "x" plus the name in
			// the custom table. For example, unmapped "Color" absent from both standard tables but
			// present as "xColor" in the custom table becomes "xColor". A match in a standard
			// table keeps the name unchanged.
			String fieldName = getMappedFieldName( sourceName, field );
			if ( fieldName != null )
			{
				field = fieldName;
			}
			else
			{
				Vector sourceRow = AdapterUtils.findRowFromDataResultSet(
					existingMetaDefinitionRS, "dName", field );
				if ( sourceRow == null )
				{
					sourceRow = AdapterUtils.findRowFromDataResultSet(
						existingMetaDefinitionRMRS, "dName", field );
					if ( sourceRow == null )
					{
						sourceRow = AdapterUtils.findRowFromDataResultSet(
							externalCustomMetaDefinitionRS, "dName", "x" + field );
						if ( sourceRow != null )
						{
							field = "x" + field;
						}
						else
						{
							throw new ServiceException( LocaleResources.getString(
								"csErmExternalParameterValueDoesNotExist", null, "field", field ) );
						}
					}
				}
			}
			// The date field goes through the same four-step resolution, and an unknown name fails
			// with a message naming dateField.
			if ( dateField != null && dateField.length() > 0 )
			{
				fieldName = getMappedFieldName( sourceName, dateField );
				if ( fieldName != null )
				{
					dateField = fieldName;
				}
				else
				{
					Vector sourceRow = AdapterUtils.findRowFromDataResultSet(
						existingMetaDefinitionRS, "dName", dateField );
					if ( sourceRow == null )
					{
						sourceRow = AdapterUtils.findRowFromDataResultSet(
							existingMetaDefinitionRMRS, "dName", dateField );
						if ( sourceRow == null )
						{
							sourceRow = AdapterUtils.findRowFromDataResultSet(
								externalCustomMetaDefinitionRS, "dName", "x" + dateField );
							if ( sourceRow != null )
							{
								dateField = "x" + dateField;
							}
							else
							{
								throw new ServiceException( LocaleResources.getString(
									"csErmExternalParameterValueDoesNotExist", null, "dateField", dateField ) );
							}
						}
					}
				}
			}
					
			// Build the batch definition databinder. 
			DataBinder dBinder = new DataBinder();
			// The binder stores the resolved field names, not the caller's, so the batch task can
			// use them directly.
			dBinder.putLocal( "dSource", sourceName );
			dBinder.putLocal( "batchType", batchType );
			dBinder.putLocal( "field", field );
			dBinder.putLocal( "pattern", pattern );
			dBinder.putLocal( "operator", op );
			dBinder.putLocal( "dateField", dateField );
			dBinder.putLocal( "dateValue", dateValue );
			
			// Add the task.
			String taskID = m_ermHandler.addScheduledExternalTask( sourceName, 
				"external", "wwExternalBatch", batchType, null );
		
			// Save the batch databinder.
			m_ermHandler.saveExternalBatchDataBinder( taskID, dBinder );
		}
		catch ( DataException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	
	}
	
	/**
	 * Looks up one item by idKey, runs the INFO_EXTERNAL_ITEM_SUB service, and returns its data as
	 * "externalItemInfo" with columns in the source's own names.
	 */
	public void infoExternalItem()
			throws DataException, ServiceException
	{
		try
		{
			// Get the external source to which we are parsing.
			String dSource = m_adapterCommonHandler.getExternalSourceName();
					
			// Use idKey as the lookup value.
			setKeyValueToExternalMappedKey( dSource, m_binder.getLocal( "idKey" ) );
			
			// Lookup the values for the item.
			convertExternalMappedKeyToNameAnddID( dSource );	
			m_service.executeService( "INFO_EXTERNAL_ITEM_SUB" );
			
			// Map columns and reduce to specific column list if instructed.
			DataResultSet externalItemInfoRS = (DataResultSet)m_binder.getResultSet( "EXTERNAL_ITEM_INFO" );
			// Reassigned because the reduction returns the result set to use from here on, which
			// may differ from the one read.
			externalItemInfoRS = reduceToExternalColumns( dSource, externalItemInfoRS );

			// Make sure that all custom columns are renamed to their external values.
			AdapterUtils.renameToExternalCustomColumns( dSource, externalItemInfoRS );
			
			// Make sure that all columns are renamed to their external values.
			AdapterUtils.renameToExternalMappedColumns( dSource, externalItemInfoRS );

			// Add the result set.
			m_binder.addResultSet( "externalItemInfo", externalItemInfoRS );
		}
		catch ( DataException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( ServiceException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", 
				LocaleResources.localizeMessage( exception.getMessage(), m_service ) );
			throw exception;
		}
		catch ( RuntimeException exception )
		{
			m_binder.putLocal( "ermStatusCode", "101" );
			m_binder.putLocal( "ermStatusMessage", exception.getMessage() );
			throw exception;
		}
	
		// Load result information.
		m_binder.putLocal( "ermStatusCode", "0" );	
	}

    /*
     * Service handler methods for an external records adapter: they export the file plan as a
     * downloadable XML file, merge an uploaded archive of external log files into a per-source log
     * directory, and record freeze batches. Each public method reads its inputs from the request
     * binder m_binder and reports back through ermStatusCode, set to "0" on success and to "101" or
     * "102" before rethrowing a failure. The log and freeze methods delegate directory naming, index
     * writing and batch status rows to m_ermHandler, and take the external source name from
     * m_adapterCommonHandler. getXMLFilePlan calls getXMLRetentionObjects when retention objects are
     * requested, and uploadExternalLogFile uses isFileInLogDir to filter archive entries.
     */
	
	///////////////////////////////////////////////////////////////////////////
	// xml file plan
	///////////////////////////////////////////////////////////////////////////
	/*
	 *  Builds the fileplan as xml and sends it as the download "fileplan.xml".
	 *  With isIncludeRetentionObjects the retention objects are exported instead of
	 *  series and categories; isPartial limits the output to one objectID/objectType,
	 *  includeFavorites puts the favorites series last.
	 */
	public void getXMLFilePlan() throws DataException, ServiceException
	{
		try
		{
			// The whole document is built in memory and written to disk only once it is complete,
			// so a failure midway never reaches the download settings below.
			StringBuffer xmlFilePlan = new StringBuffer();
			Workspace ws = m_service.getWorkspace();
			String encoding = "UTF8";
			// The XML header and the file writer both use isoEncoding, so the declared encoding
			// matches the bytes written; if no ISO name is known, the plain name is used.
			String isoEncoding = DataSerializeUtils.getIsoEncoding(encoding);
			if (isoEncoding == null)
				isoEncoding = encoding;
			xmlFilePlan.append("<?xml version='1.0' encoding='" + isoEncoding + "' ?>\n");

			xmlFilePlan.append("<FilePlan>\n");

			boolean isIncludeRetentionObjects = DataBinderUtils.getBoolean(m_binder, "isIncludeRetentionObjects", false);
			if (isIncludeRetentionObjects)
			{
				getXMLRetentionObjects(xmlFilePlan);
			}
			else
			{
				// The action's parameters name series and category result sets already in the
				// binder; any third parameter, whatever its value, only switches on access-right
				// checking.
				String seriesListName = m_currentAction.getParamAt(0);
				String categoryListName = m_currentAction.getParamAt(1);
				boolean checkAccessRights = (false);
				if (m_currentAction.getNumParams() > 2)
				{
					checkAccessRights = true;
				}

				String isPartialStr = m_binder.getLocal("isPartial");
				boolean isPartial = StringUtils.convertToBool(isPartialStr, false);
				String includeFavStr = m_binder.getLocal("includeFavorites");
				boolean includeFavorites = StringUtils.convertToBool(includeFavStr, false);

				if (isPartial)
				{
					String objectID = m_binder.getLocal("objectID");
					String objectType = m_binder.getLocal("objectType");

					// objectType is matched case-insensitively; any value other than series or
					// category adds nothing, leaving an empty FilePlan element.
					if (objectType.equalsIgnoreCase("series"))
					{
						DataResultSet seriesRS = (DataResultSet)m_binder.getResultSet(seriesListName);
						recursiveXmlFilePlanSeries(ws, xmlFilePlan, seriesRS, " ", checkAccessRights, objectID);
					}
					else if (objectType.equalsIgnoreCase("category"))
					{
						DataResultSet categoryRS = (DataResultSet)m_binder.getResultSet(categoryListName);
						recursiveXmlFilePlanCategory(ws, xmlFilePlan, categoryRS, " ", checkAccessRights, objectID);
					}
				}
				else if (includeFavorites)
				{
					// The root series are scanned once: each dSeriesName is replaced in place by
					// its localized string, and the MyFavorites row is copied aside with its index
					// remembered.
					DataResultSet rootSeriesRS = (DataResultSet)m_binder.getResultSet("ROOT_SERIES");
					DataResultSet favSeriesRS = new DataResultSet();
					favSeriesRS.copyFieldInfo(rootSeriesRS);

					int index = rootSeriesRS.getFieldInfoIndex("dSeriesName");
					int favRow = -1;
					for (rootSeriesRS.first(); rootSeriesRS.isRowPresent(); rootSeriesRS.next())
					{
						String seriesName = rootSeriesRS.getStringValueByName("dSeriesName");
						seriesName = LocaleResources.getString(seriesName, m_service);
						rootSeriesRS.setCurrentValue(index, seriesName);
						if (rootSeriesRS.getStringValueByName("dSeriesID").equals("MyFavorites"))
						{
							favSeriesRS.addRowWithList(rootSeriesRS.getCurrentRowAsList());
							favRow = rootSeriesRS.getCurrentRow();
						}
					}
					// The row is deleted only after the loop, so the cursor walk is not disturbed;
					// first() then rewinds the cursor, which the loop left past the last row.
					if (favRow >= 0)
					{
						rootSeriesRS.deleteRow(favRow);
					}
					rootSeriesRS.first();

					recursiveXmlFilePlanSeries(ws, xmlFilePlan, rootSeriesRS, " ", checkAccessRights, null);

					// When a favorites row was found, it is written last as a Series element, and
					// the full series and category result sets named by the action are emitted
					// inside it.
					if (favSeriesRS.first())
					{
						Vector columns = RecordsProcessingUtils.getResultSetColumnNames(favSeriesRS);
						Vector row = favSeriesRS.getCurrentRowValues();
						xmlFilePlan.append(" <Series>\n");
						appendXmlFields(xmlFilePlan, columns, row, favSeriesRS, "  ", true);

						DataResultSet seriesRS = (DataResultSet)m_binder.getResultSet(seriesListName);
						recursiveXmlFilePlanSeries(ws, xmlFilePlan, seriesRS, " ", checkAccessRights, null);
						DataResultSet categoryRS = (DataResultSet)m_binder.getResultSet(categoryListName);
						recursiveXmlFilePlanCategory(ws, xmlFilePlan, categoryRS, " ", checkAccessRights, null);
						xmlFilePlan.append(" </Series>\n");
					}
				}
				else
				{
					DataResultSet seriesRS = (DataResultSet)m_binder.getResultSet(seriesListName);
					recursiveXmlFilePlanSeries(ws, xmlFilePlan, seriesRS, " ", checkAccessRights, null);

					// Category output is optional here: an empty or missing second action
					// parameter writes series only.
					if ((categoryListName != null) && (categoryListName.length() > 0))
					{
						DataResultSet categoryRS = (DataResultSet)m_binder.getResultSet(categoryListName);
						recursiveXmlFilePlanCategory(ws, xmlFilePlan, categoryRS, " ", checkAccessRights, null);
					}
				}
			}
			xmlFilePlan.append("</FilePlan>\n");
			String xmlFilePlanString = xmlFilePlan.toString();

			String strFileName = "fileplan.xml";
			String strType = "application/xhtml+xml";
			// The temp name joins the binder's temporary directory with a fresh file counter, and
			// the path is registered with the binder as a temporary file.
			String tempfile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".xml";
			m_binder.addTempFile(tempfile);
			File file = new File(tempfile);
			// Writing ends before the download settings below are applied; those casts require the
			// running service to be a FileService, and a ClassCastException is caught below as a
			// RuntimeException with status 101.
			Writer writer = FileUtils.openDataWriter(file, isoEncoding);
			try
			{
				writer.write(xmlFilePlanString);
			}
			finally
			{
				writer.close();
			}
			writer = null;

			((FileService)(Object)m_service).setDownloadName(strFileName);
			((FileService)(Object)m_service).setDownloadFormat(strType);
			((FileService)(Object)m_service).setFile(tempfile);
			((FileService)(Object)m_service).setSendFile(true);
			// The path is also left in tempXmlFilePath for later steps of the same request.
			m_binder.putLocal("tempXmlFilePath", tempfile);
		} 
		catch (IOException e)
		{
			// Every failure sets status 101. An IOException is rewrapped as a ServiceException so
			// only declared types escape, while runtime messages are passed on unlocalized.
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw new ServiceException(e.getMessage());			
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
		// Reached only when no exception escaped above.
		m_binder.putLocal("ermStatusCode", "0");
	}
	
	/**
	 * Get retention objects export file as part of filplan. 
	 * @param xmlFilePlan
	 * @throws ServiceException
	 */
	public void getXMLRetentionObjects(StringBuffer xmlFilePlan)  throws DataException, ServiceException
	{
		// First pass: each manifest row in the retention group is passed to the export service as
		// a flag set to "1" under its Name.
		DataBinder manifestBinder  = new DataBinder();
		ArrayList<String> retentionList = new ArrayList<String>();
		DataResultSet manifestSet = SharedObjects.getTable("ImportExportManifest");
		for (manifestSet.first(); manifestSet.isRowPresent(); manifestSet.next()) 
		{
			String manifestGroup = ResultSetUtils.getValue(manifestSet, "Group");
			if ((manifestGroup != null) && manifestGroup.equalsIgnoreCase("retention"))
			{
				String manifestName = ResultSetUtils.getValue(manifestSet, "Name");
				manifestBinder.putLocal(manifestName, "1");
				retentionList.add(manifestName);
			}
		}
		// The export runs as a nested service whose binder is seeded from the secure environment
		// plus those flags, with aExportDate copied over only when the request has one.
		DataBinder serviceBinder = new DataBinder(SharedObjects.getSecureEnvironment());
		serviceBinder.merge(manifestBinder);
		String exportDateStr = m_binder.getLocal("aExportDate");
		if (exportDateStr != null)
		{
			serviceBinder.putLocal("aExportDate", exportDateStr);
		}
		ServiceData serviceData = ServiceManager.getService("UIE_EXPORT_ARCHIVE");

		Service service = ServiceManager.createService(serviceData.m_classID, m_workspace,
				null, serviceBinder, serviceData);

		// The nested service is prepared in this order: user data and the CacheExportBinder
		// condition are set before handlers are created and the request runs. The binder it built
		// is then read back from the archive file it cached as ExportBinderFile.
		service.setUserData(m_service.getUserData());
		service.setConditionVar("CacheExportBinder", true);
		service.createHandlersForService();
		service.initDelegatedObjects();
		service.doRequest();
		DataBinder exportBinder = ResourceUtils.readDataBinderFromPath((String)service.getCachedObject("ExportBinderFile"));

		// get data from DataBinder and constructs XML fileplan
		String indent = " ";
		// The second pass walks the same manifest rows, so the output follows manifest order.
		for (manifestSet.first(); manifestSet.isRowPresent(); manifestSet.next())
		{
			String manifestGroup = ResultSetUtils.getValue(manifestSet, "Group");
			if ((manifestGroup != null) && manifestGroup.equalsIgnoreCase("retention"))
			{
				String rsetNameListStr = ResultSetUtils.getValue(manifestSet, "ResultSetName");
				// ResultSetName is a comma-separated list with ^ as the escape character. A
				// nonempty ExportActionCopy caps how many names are read: names "A,B,C" with
				// ExportActionCopy 2 emit only A and B, and an unparseable value keeps all three.
				Vector rsetNameList = StringUtils.parseArrayEx(rsetNameListStr, ',', '^', true);
				int numSets = rsetNameList.size();
				String exportActionCopy = ResultSetUtils.getValue(manifestSet, "ExportActionCopy");
				if ((exportActionCopy != null) && (exportActionCopy.length() > 0))
				{
					numSets = NumberUtils.parseInteger(exportActionCopy, numSets);
				}
				for (int i = 0; i < numSets; i++)
				{
					String rsetName  = (String)rsetNameList.elementAt(i);
					DataResultSet drset = (DataResultSet)exportBinder.getResultSet(rsetName);
					// Result sets absent from the export binder are skipped without error.
					if (drset != null)
					{
						Vector columns = RecordsProcessingUtils.getResultSetColumnNames(drset);

						for (drset.first(); drset.isRowPresent() ; drset.next())
						{
							// Each row becomes one element named after its result set, with CRLF
							// line ends and its fields indented one space deeper.
							xmlFilePlan.append(indent + "<" + rsetName + ">\r\n");
							Vector row = drset.getCurrentRowValues();
							appendXmlFields(xmlFilePlan, columns, row, drset, indent + " ", true, true);
							xmlFilePlan.append(indent + "</" + rsetName + ">\r\n");
						}
					}
				}
			}
		}
	}

	/*
	 *  Uploads an archive of external source log files into the log directory.
	 *  Reads logID, logFile and logFile:path from the binder.
	 */
	public void uploadExternalLogFile() throws DataException, ServiceException
	{
		try
		{
			// logID and both logFile values are required; logFile:path is where the uploaded
			// archive was stored.
			String logID = m_binder.getLocal("logID");
			if ((logID == null) || (logID.length() == 0)) {
				throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "logID"));
			}

			String logFile = m_binder.getLocal("logFile");
			String logFilePath = m_binder.getLocal("logFile:path");
			if ((logFile == null) || (logFile.length() == 0) || (logFilePath == null) || (logFilePath.length() == 0))
			{
				throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "logFile"));
			}

			String extLogsSubdir = SharedObjects.getEnvironmentValue("WeblayoutDir")
					+ "groups/secure/logs/externalsource/";
			// Each source's logs live in their own subdirectory under the secure weblayout area,
			// named by m_ermHandler from logID; temp/ inside it holds extractions whose names
			// clash.
			String dirForLogs = extLogsSubdir + m_ermHandler.getDirectoryNameForLogs(logID, m_binder) + "/"; 
			boolean isNewLogDir = StringUtils.convertToBool(m_binder.getLocal("isNewLogDir"), false);

			String tempDir = dirForLogs + "temp/";

			// The archive must contain index.hda; its LogFiles table lists each file's name and
			// ODBC date.
			DataBinder manifestData = ZipFunctions.extractFileAsDataBinder(logFilePath, "index.hda");

			DataResultSet docRS = (DataResultSet)manifestData.getResultSet("LogFiles");
			// nothing to do without a list of log files in the archive
			if (docRS == null)
			{
				return;
			}

			// get current log files info
			DataResultSet curLogFilesRS = m_ermHandler.getCurLogFilesInfo(dirForLogs);

			// current and uploaded log files, sorted by date below
			LogFileInfo[] fileInfo = new LogFileInfo[curLogFilesRS.getNumRows() + docRS.getNumRows()];
			// Existing files are tagged m_logNum 0 and uploaded ones 1, so after sorting the keep
			// loop can tell which to delete from disk and which to extract. The array is sized for
			// both lists, and numLogFiles counts the filled slots.
			int numLogFiles = 0;
			HashMap curDateFileMap = new HashMap();
			for (curLogFilesRS.first(); curLogFilesRS.isRowPresent(); curLogFilesRS.next())
			{
				String dateStr = ResultSetUtils.getValue(curLogFilesRS, "date");
				LogFileInfo info = new LogFileInfo();
				info.m_name = ResultSetUtils.getValue(curLogFilesRS, "filename");
				info.m_timeStamp = Calendar.getInstance();
				info.m_timeStamp.setTime(LocaleUtils.parseODBC(dateStr));
				info.m_logNum = 0;
				// Dates of existing files are remembered so that an uploaded entry with the same
				// date is skipped rather than stored twice.
				curDateFileMap.put(dateStr, "1");
				fileInfo[numLogFiles++] = info;
			}

			// add manifest data to log file list
			for (docRS.first(); docRS.isRowPresent(); docRS.next())
			{
				String dateStr = ResultSetUtils.getValue(docRS, "date");
				String docFileName = ResultSetUtils.getValue(docRS, "filename");
				// Entries whose name would resolve outside the log directory are left out entirely
				// and are never extracted.
				if (!isFileInLogDir(dirForLogs, docFileName))
				{
					continue;
				}
				LogFileInfo info = new LogFileInfo();
				info.m_name = docFileName;
				info.m_timeStamp = Calendar.getInstance();
				info.m_timeStamp.setTime(LocaleUtils.parseODBC(dateStr));
				info.m_logNum = 1;
				fileInfo[numLogFiles++] = info;
			}

			// Only the filled slots are sorted, by the ordering Log defines for LogFileInfo; the
			// keep loop retains whichever entries come first in that order.
			Sort.sort(fileInfo, 0, numLogFiles-1, new Log());

			HashMap fileNameMap = new HashMap();
			File dirFile = new File(dirForLogs);
			// This directory snapshot is taken before any extraction. It is used to detect name
			// clashes and later drives cleanup, so files extracted during this call are never in
			// it.
			String[] listOfFilesInDir = dirFile.list();
			int numFiles = listOfFilesInDir.length;
			for (int i=0; i<numFiles; i++)
			{
				String fileName = listOfFilesInDir[i];
				String filePath = dirForLogs+fileName;
				File currentFile = new File(filePath);
				if (!currentFile.isDirectory())
				{
					fileNameMap.put(fileName, fileName);
				}
			}

			// keep at most maxFiles log files
			int maxFiles = NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("MaxNumberOfExternalLogFiles"), 30);

			// isTempDirUsed ensures temp/ is created only once and is removed after the index is
			// rebuilt.
			boolean isTempDirUsed = false;
			String[] columns = {"filename", "date"};
			DataResultSet newLogFileRS = new DataResultSet(columns);
			HashMap filesNeeded = new HashMap();
			// loop thru list of files
			int count = 0;
			// count grows only for kept entries, so skipped duplicates don't use up the limit;
			// with maxFiles 30, every entry after the thirtieth kept one is dropped.
			for (int i=0; i<numLogFiles; i++)
			{
				boolean isNeeded = true;
				String fileName = fileInfo[i].m_name;
				// The date is reformatted from the parsed timestamp, so the duplicate check
				// matches the raw strings in curDateFileMap only when those are already in this
				// ODBC form.
				String dateStr = LocaleUtils.formatODBC(fileInfo[i].m_timeStamp.getTime());
				Vector row = new Vector();

				// old files get deleted 
				if (count > (maxFiles - 1))
				{
					isNeeded = false;
				}

				if (!isNeeded)
				{
					// delete dropped files that are already in the log directory
					if (fileInfo[i].m_logNum == 0)
					{
						File file = new File(dirForLogs+fileName);
						if (file.exists())
						{
							file.delete();
						}
					}
				}
				else if (isNeeded)
				{
					// skip uploaded files whose date is already recorded
					if (!(curDateFileMap.get(dateStr) == null || fileInfo[i].m_logNum != 1))
					{
						continue;
					}

					// we have a log file from manifest to add
					if (fileInfo[i].m_logNum == 1)
					{
						boolean isAlreadyExists = true;
						// Clash detection uses the snapshot, so an entry is renamed only when its
						// name was already in the directory before this upload.
						if (fileNameMap.get(fileName) == null)
						{
							isAlreadyExists = false;
						}
						if (!isAlreadyExists)
						{
							// ok, just extract the file the way it is
							ZipFunctions.extractFileFromZip(logFilePath, fileName, dirForLogs + fileName);
						}
						else
						{
							// file exists, extract it in temp dir, then copy it under a new name
							if (!isTempDirUsed)
							{
								FileUtils.checkOrCreateSubDirectory(dirForLogs, "temp/");
							}
							ZipFunctions.extractFileFromZip(logFilePath, fileName, tempDir + fileName);
							// The copy gets the current millisecond time as a prefix (123 and
							// a.log give 123a.log), and the entry takes the new name so the index
							// and the keep list record it.
							long ts = System.currentTimeMillis();
							String newFileName = ts + fileName;
							FileUtils.copyFile(tempDir + fileName, dirForLogs + newFileName);
							fileInfo[i].m_name = newFileName;
							isTempDirUsed = true;
						}
					}

					// remember kept log files
					row.add(fileInfo[i].m_name);
					row.add(dateStr);
					newLogFileRS.addRow(row);
					count++;
					filesNeeded.put(fileInfo[i].m_name, fileInfo[i].m_name);
				}
			}

			// The index page is rebuilt from the kept rows only, with logID as its header.
			LogDirInfo logDirInfo = new LogDirInfo("system");
			logDirInfo.m_dir = dirForLogs;
			logDirInfo.m_indexPage = "index.htm";
			logDirInfo.m_header = logID;

			m_ermHandler.updateLogsIndexFile(logDirInfo, newLogFileRS);

			// clean up
			if (isTempDirUsed)
			{
				File file =  new File(tempDir);
				if (file.exists())
				{
					FileUtils.deleteDirectory(file, true);
				}
			}

			// Only names from the pre-upload snapshot are considered here, so newly extracted
			// files can't be removed; a dropped uploaded entry was never extracted at all.
			numFiles = listOfFilesInDir.length;
			for (int i=0; i<numFiles;i++)
			{
				String fileName = listOfFilesInDir[i];
				String filePath = dirForLogs+fileName;
				File currentFile = new File(filePath);
				if (currentFile.exists())
				{
					// delete files that are no longer kept, except the index files
					if (!(fileName.equalsIgnoreCase("index.htm") || fileName.equalsIgnoreCase("index.hda") || filesNeeded.get(fileName) != null))
					{
						currentFile.delete();
					}
				}
			}

			DataBinder db = new DataBinder();
			newLogFileRS.first();
			db.addResultSet("LogFiles", newLogFileRS);
			// index.hda in the log directory is rewritten with just the kept files and their
			// dates.
			ResourceUtils.serializeDataBinder(dirForLogs, "index.hda", db, true, false);

			// For a new directory, the directory map already in the request binder is copied,
			// saved as logDirNameMap.hda in the parent externalsource directory, and published as
			// a shared table.
			if (isNewLogDir)
			{
				db.clearResultSets();
				ResultSet rset = m_binder.getResultSet("ExternalLogDirectoryMap");
				DataResultSet logDirMapRS = new DataResultSet();
				logDirMapRS.copy(rset);
				db.addResultSet("ExternalLogDirectoryMap", logDirMapRS);
				ResourceUtils.serializeDataBinder(extLogsSubdir, "logDirNameMap.hda", db, true, false);
				SharedObjects.putTable("ExternalLogDirectoryMap", logDirMapRS);
			}
		}
		catch (ServiceException e)
		{
			// Failures set status 101; a DataException passes through without setting a status
			// here.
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

	/**
	 * Returns true only when fileName names an entry directly inside dir after resolving dot
	 * segments and links: a.log passes, while ../a.log and sub/a.log fail. Null or empty names and
	 * path errors return false.
	 */
	private boolean isFileInLogDir(String dir, String fileName)
	{
		if ((fileName == null) || (fileName.length() == 0))
		{
			return false;
		}
		try
		{
			File dirFile = new File(dir).getCanonicalFile();
			File file = new File(dirFile, fileName).getCanonicalFile();
			return dirFile.equals(file.getParentFile());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/*
	 *   Gets the list of content items which have been frozen and thus
	 *   	need to be frozen in the external source, into "externalFreezeList".
	 */
	public void getExternalFreezeList() throws DataException, ServiceException
	{
		// errorMessage and taskID start empty so the finally block can always run; on success, the
		// batch row is closed with an empty message.
		String errorMessage = "";
		String taskID = "";
		try
		{
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			// A freezeRetrieve batch row is opened before the list is built and closed in finally
			// with the item count of externalFreezeList, whether or not the build succeeded.
			taskID = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "freezeRetrieve", 0);
			getExternalFreezeListSub("externalFreezeList", "1");
		}
		catch (DataException e)
		{
			errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
			// Retrieval failures use status 102, unlike the 101 used by the other methods.
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
			
		}
		catch (ServiceException e)
		{
			errorMessage =  LocaleResources.localizeMessage(e.getMessage(), m_service);
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
		}
		catch (RuntimeException e)
		{
			errorMessage = e.getMessage();
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);			
			throw e;
		}
		finally
		{
			int numberOfItems = m_ermHandler.getNumberofItemsInBatch("externalFreezeList", m_binder);
			ErmHandler.updateExternalBatchStatusRow(taskID, "complete", System.currentTimeMillis(), errorMessage, numberOfItems);
		}
		
		m_binder.putLocal("ermStatusCode", "0");
	}
	
	/*
	 *  Marks content items as frozen, using the result sets
	 *  "freezeCompletedList" and "freezeErrors".
	 */
	public void markSelectedItemsFrozen() throws DataException, ServiceException
	{
		String errorMessage = "";
		String taskIDCompleted = "";
		String taskIDErrors = "";
		int numberOfItemsCompleted = 0;
		int numberOfItemsErrors = 0;
		try
		{
			String extSourceName = m_adapterCommonHandler.getExternalSourceName();
			// Counts are taken before marking, and a batch status row is opened only for a list
			// that has items, one row for completions and one for errors.
			numberOfItemsCompleted = m_ermHandler.getNumberofItemsInBatch("freezeCompletedList", m_binder);
			numberOfItemsErrors = m_ermHandler.getNumberofItemsInBatch("freezeErrors", m_binder);
			if (numberOfItemsCompleted > 0)
				taskIDCompleted = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "freezeComplete", 0);

			if (numberOfItemsErrors > 0)
				taskIDErrors = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "freezeErrors", 0);

			markExternalFreezeListSub("freezeCompletedList", "freezeErrors", true);
		}
		catch (ServiceException e)
		{
			errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;			
		}
		catch (RuntimeException e)
		{
			errorMessage = e.getMessage();
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;			
		}
		finally
		{
			// Only the rows opened above are updated, using the counts taken before marking; both
			// rows receive the same error message.
			if (numberOfItemsCompleted > 0)
				ErmHandler.updateExternalBatchStatusRow(taskIDCompleted, "complete", System.currentTimeMillis(), errorMessage, numberOfItemsCompleted);

			if (numberOfItemsErrors > 0)
				ErmHandler.updateExternalBatchStatusRow(taskIDErrors, "complete", System.currentTimeMillis(), errorMessage, numberOfItemsErrors);
		}
		
		m_binder.putLocal("ermStatusCode", "0");
	}

    /*
     * Implements the records-management service steps for an external content source: listing items to
     * unfreeze, marking them unfrozen, listing approved disposition actions and the items due for one
     * disposition, packaging external records into a zip archive, and unpacking serialized completion
     * lists. Most service methods share one pattern: count the items of a named result set in
     * m_binder, open an external batch status row when there are any, do the work, and close the row
     * in a finally block with the error text. On failure they put ermStatusCode and a localized
     * ermStatusMessage into m_binder and rethrow. ermStatusCode becomes "0" only after the try block
     * completes.
     */
  /* *************************************************************************************** 
   *  getExternalUnFreezeList 
   *      Retrieves the list of external items to be unfrozen into the
   *      externalUnFreezeList result set and records the batch status.
   * *************************************************************************************** */
  public void getExternalUnFreezeList() throws DataException, ServiceException
  {
    // Stays empty on success, so the batch row closed in finally carries an empty message unless a
    // catch block filled it.
    String errorMessage = "";
    String taskID = "";

    try
    {
      String externalSourceName = m_adapterCommonHandler.getExternalSourceName(); 
      // The batch row is opened before the list is built, so its item count starts at 0 and is
      // written only when the row is closed.
      taskID = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "unfreezeRetrieve", 0);
      // Fills externalUnFreezeList; the "0" argument selects the unfreeze variant of the shared
      // freeze-list helper.
      getExternalFreezeListSub("externalUnFreezeList", "0");
    }
    catch (DataException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102");
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (ServiceException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102");
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      // A RuntimeException message is not localized, unlike the checked exceptions above.
      errorMessage = ex.getMessage();
      m_binder.putLocal ("ermStatusCode", "102");
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    finally
    {
      // The count is taken in finally so that a partly built list is still recorded when the
      // retrieval fails.
      int numberOfItems = m_ermHandler.getNumberofItemsInBatch("externalUnFreezeList", m_binder);
      // The row is always marked "complete"; a failure shows only as a non-empty errorMessage.
      ErmHandler.updateExternalBatchStatusRow(taskID, "complete", System.currentTimeMillis(), errorMessage, numberOfItems);
    }
    // Reached only when no exception escaped, so "0" never overwrites an error status.
    m_binder.putLocal ("ermStatusCode", "0");
  }

  /* *************************************************************************************** 
   *  markSelectedItemsUnFrozen 
   *      Marks the items in unfreezeCompletedList as unfrozen and records the
   *      batch status of the completed and error lists.
   * *************************************************************************************** */
  public void markSelectedItemsUnFrozen() throws DataException, ServiceException
  {
    String errorMessage = "";
    String taskIDCompleted = "";
    String taskIDErrors = "";
    int numberOfItemsCompleted = 0;
    int numberOfItemsErrors = 0;

    try
    {
      String externalSourceName = m_adapterCommonHandler.getExternalSourceName(); 
      // Both lists are counted before any work, and a status row is opened only for a list that
      // has items; the finally block repeats the same checks so it closes only rows that were
      // opened.
      numberOfItemsCompleted = m_ermHandler.getNumberofItemsInBatch("unfreezeCompletedList",m_binder );
      numberOfItemsErrors = m_ermHandler.getNumberofItemsInBatch("unfreezeErrors",m_binder );
      if(numberOfItemsCompleted > 0)
      {
        taskIDCompleted = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "unfreezeComplete",0  );
      }
      if(numberOfItemsErrors > 0)
      {
        taskIDErrors = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "unfreezeErrors",0 );
      }
      // Passing false selects the unfreeze direction of the shared mark helper.
      markExternalFreezeListSub("unfreezeCompletedList", "unfreezeErrors",false);
    } 
    catch (ServiceException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      // This method uses "101" for failures, while the list methods use "102".
      m_binder.putLocal ("ermStatusCode", "101");  // un-freeze
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      errorMessage = ex.getMessage();
      m_binder.putLocal ("ermStatusCode", "101");  // un-freeze
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    finally
    {
      if(numberOfItemsCompleted > 0)
      {
      	m_ermHandler.updateExternalBatchStatusRow(taskIDCompleted ,"complete",System.currentTimeMillis(),  errorMessage , numberOfItemsCompleted);
      }
      if(numberOfItemsErrors > 0)
      {
        m_ermHandler.updateExternalBatchStatusRow(taskIDErrors, "complete",System.currentTimeMillis(), errorMessage , numberOfItemsErrors);
      }
    }
    m_binder.putLocal ("ermStatusCode", "0");
  }

  /* *************************************************************************************** 
   *  listExternalApprovedDispActions 
   *      Calls the LIST_EXTERNAL_APPROVED_DISP_ACTIONS_SUB service and adds the list of 
   *      approved disposition actions to the approvedDispActionsList result set.
   * *************************************************************************************** */
  public void listExternalApprovedDispActions () throws DataException, ServiceException
  {
    String errorMessage = "";
    int numberOfItems = 0;
    String taskID = "";
    try
    {

      // The count is read before the sub-service fills the list, so it covers only rows already in
      // the binder; with zero, no status row is opened or closed.
      numberOfItems = m_ermHandler.getNumberofItemsInBatch("approvedDispActionsList", m_binder);
      if(numberOfItems > 0)
      {
        String externalSourceName = m_adapterCommonHandler.getExternalSourceName(); 
        taskID = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "dispositionActionsRetrieve",0  );
      }
      // Captured before the sub-service runs and returned as endDate, so the caller gets the
      // moment the listing began.
      long currentTime = (new java.util.Date()).getTime();
      String currentTimeString = String.valueOf(currentTime);
      String sourceName = m_binder.getLocal("dSource"); 
      String agentType = "";
      if (sourceName != null)
      {
        // A null source or a null agent type leaves agentType as "", which makes isCSAdapter
        // false.
        agentType = AdapterUtils.getAgentType(sourceName);
        if (agentType == null)
        {
          agentType = "";
        }
      }

      // Only an agent type of "1" (case ignored) counts as this kind of adapter, and then no row
      // is ever filtered out.
      boolean isCSAdapter = (agentType.equalsIgnoreCase("1"))? true:false;

      m_service.executeService("LIST_EXTERNAL_APPROVED_DISP_ACTIONS_SUB");

      // Perform additional filtering of dispositions.
      DataResultSet dispActionsListRS = (DataResultSet)m_binder.getResultSet("approvedDispActionsList");
      dispActionsListRS.first();
      // The loop is bounded by the row count taken before any deletion, and isRowPresent stops it
      // early once the cursor runs past the end.
      int count = dispActionsListRS.getNumRows();

      for (int i = 0; i < count && dispActionsListRS.isRowPresent(); ++i)
      {
        boolean isDelete = false;
        String dispAction = ResultSetUtils.getValue(dispActionsListRS,"dDispAction");
        String parameters = ResultSetUtils.getValue(dispActionsListRS, "dParameters");
        if (dispAction != null)
        {
          // Read again for each row, and defaults to false when the binder lacks the key.
          boolean listAllActions = StringUtils.convertToBool(m_binder.getAllowMissing("ListAllExternalApprovedDispActions"), false);
          // A row is removed only when neither bypass applies and the action is found in neither
          // the processed nor the conditional list of the external adapter, each checked against
          // the row's parameters.
          if (!(isCSAdapter == true || listAllActions == true) &&
              !m_dispositionsHandler.checkExternalAdapterAction(dispAction, "ExternalAdapterProcessedDispActionsList", parameters) &&
              !m_dispositionsHandler.checkExternalAdapterAction(dispAction, "ExternalAdapterConditionalDispActionsList", parameters))
          {
            // Remove row of actions not supported by external adapter.
            dispActionsListRS.deleteCurrentRow();
            isDelete = true;
          }else
          {
            // Kept rows have their action rewritten to a generic name: archive actions become
            // wwRmaArchive, and delete-all actions become wwRmaDeleteAllRevisions; other actions
            // keep their value.
            if (m_dispositionsHandler.isArchiveAction(dispAction))
            {
              AdapterUtils.setCurrentValueForDataResultSet(dispActionsListRS,"dDispAction", "wwRmaArchive");
            }else if (m_dispositionsHandler.isMakeDeleteAllAction(dispAction, parameters, listAllActions))
            {
              AdapterUtils.setCurrentValueForDataResultSet(dispActionsListRS,"dDispAction", "wwRmaDeleteAllRevisions");
            }
          }
					// After a deletion the cursor is not moved, because the code treats the
					// removal as already bringing the following row under the cursor; advancing as
					// well would skip that row.
					if(!isDelete)
						{
                          dispActionsListRS.next();
                        }
        }
      }

      // Puts the filtered set back under the same name, so callers see the pruned and renamed
      // actions.
      m_binder.addResultSet("approvedDispActionsList", dispActionsListRS);
      m_binder.putLocal("endDate", currentTimeString);
    } 
    catch (DataException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102");  //dispose
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (ServiceException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102"); 
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      errorMessage = ex.getMessage();
      m_binder.putLocal ("ermStatusCode", "102");  
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    finally
    {
      if(numberOfItems > 0)
      {
        m_ermHandler.updateExternalBatchStatusRow(taskID ,"complete",System.currentTimeMillis(),  errorMessage , numberOfItems);
      }
    }
    m_binder.putLocal ("ermStatusCode", "0");
  }

  /**
   * Lists external content items that are candidates for a specific 
   * disposition.
   *
   * The key field is changed to idKey field. idKey is the dDocName
   * unless the source uses long key names, in which case it is the
   * dLongName value instead.
   * 
   * The dLocalParameters value for the disposition action is added to 
   * each row.
   *
   * @binder dDispositionID   Disposition to find items for.
   * @result approvedDispItems 
   */
  public void listExternalItemsForDispAction () throws DataException, ServiceException
  {
    String externalSourceName = m_adapterCommonHandler.getExternalSourceName(); 
    String errorMessage = "";
    int numberOfItems = 0;
    String taskID = "";

    try
    {
      // The count comes from approvedDispItems as it is before the sub-service below runs; with
      // zero, no status row is written.
      numberOfItems = m_ermHandler.getNumberofItemsInBatch("approvedDispItems", m_binder);
      if(numberOfItems > 0)
      {
        taskID = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "dispositionItemsRetrieve",0  );
      }
      String dispID = m_binder.getLocal("dDispositionID");
      String dispActionForCat = m_binder.getLocal("dDispAction");
      if (dispID == null || dispID.length() == 0)
      {
        // A missing or empty dDispositionID stops the method before any query runs, and the
        // failure is reported with status "102".
        throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "dDispositionID"));
      }

      DataResultSet dispActionsServiceList = SharedObjects.getTable("DispositionActionServicesList");
      if (dispActionsServiceList == null)
      {
        IdcMessage msg = new IdcMessage("csRmaNotDefinedDispositionActionServicesList", new Object[0]);
        // A missing DispositionActionServicesList is only logged, and the null table is still
        // passed on for multi-folder items below.
        Report.error("rma.disposition", null, msg);
      }
      DataResultSet customActions = SharedObjects.getTable("CustomDispositionActionsList");

      // The copy is taken before MaxQueryRows is set and before the sub-service runs, so the
      // per-item binders below start from the request's own local data without those later values.
      Properties originalProperties = (Properties)m_binder.getLocalData().clone();
      // Limits how many rows the sub-service returns in one call; hasMore later tells the caller
      // whether more remain.
      m_binder.putLocal("MaxQueryRows", getBlockSize(externalSourceName));
      m_service.executeService("LIST_PENDING_COMPLETE_DISPOSITION_EXTERNAL_CONTENT_SUB");
      DataResultSet approvedDispItems = (DataResultSet)m_binder.getResultSet("approvedDispItems");
      int flags = 1 | 2;
      Vector fieldVector = new Vector(); // of type FieldInfo
      // Adds two empty string columns that the longest-held check below may fill; rows that are
      // not checked keep them empty.
      String[] fields = {"doNotPerformThisDispAction", "deleteRecordFolderLinks" };
      for (int i = 0; i < fields.length; i++) 
      {
        FieldInfo finfo = new FieldInfo();
        finfo.m_name = fields[i];
        finfo.m_type = 6;
        fieldVector.add(finfo);
      }
      approvedDispItems.mergeFieldsWithFlags(fieldVector, flags);

      // Parameter stripping and the multi-folder check run only when the caller sets
      // isDecodeParameters.
      boolean isDecodeParams = DataBinderUtils.getBoolean(m_binder, "isDecodeParameters", false);
      if (isDecodeParams)
      {
        // strip credentials from dParameters and, for items filed in more
        // than one folder, check the longest held disposition info
        int paramsIndex = ResultSetUtils.getIndexMustExist(approvedDispItems, "dParameters");
        int numFoldersIndex = approvedDispItems.getFieldInfoIndex("dNumFolders");
        int dispActionIndex = approvedDispItems.getFieldInfoIndex("dDispAction");
        int categoryIndex = approvedDispItems.getFieldInfoIndex("dCategoryID");
        int deleteRecordFolderLinksIndex = approvedDispItems.getFieldInfoIndex("deleteRecordFolderLinks");
        int doNotPerformThisDispActionIndex = approvedDispItems.getFieldInfoIndex("doNotPerformThisDispAction");
        approvedDispItems.first();
        while(approvedDispItems.isRowPresent() == true)
        {
          String parameters = approvedDispItems.getStringValue(paramsIndex);
          // Splits dParameters on ',' with '^' as the escape character; each element must contain
          // '=', since the key is taken up to the first '='.
          Vector paramList = StringUtils.parseArrayEx(parameters, ',', '^', true);
          parameters = "";
          int numParams = paramList.size();
          for (int i = 0; i < numParams; i++)
          {
            String paramPair = (String) paramList.elementAt(i);
            int index = paramPair.indexOf("=");
            String key = paramPair.substring(0, index);
            // remove userid and password from parameters
            if (key.indexOf("password") >= 0 || key.indexOf("userid") >= 0)
            {
              continue;
            }
            if (parameters.length() > 0)
            {
              parameters += ",";
            }
            parameters += paramPair;
          }
          approvedDispItems.setCurrentValue(paramsIndex, parameters);

          // Items whose dNumFolders is missing, blank, unparsable (read as 0) or 1 skip the check,
          // so their two added columns stay empty.
          if (numFoldersIndex >= 0)
          {
            String dNumFolders = approvedDispItems.getStringValue(numFoldersIndex);
            if (dNumFolders != null && dNumFolders.trim().length() > 0)
            {
              int numFolders = NumberUtils.parseInteger(dNumFolders, 0);
              if (numFolders > 1)
              {
                String dispAction = approvedDispItems.getStringValue(dispActionIndex);
                // A dDispAction given in the request overrides the row's own action for this
                // check.
                if (dispActionForCat != null && dispActionForCat.length() > 0)
                {
                  dispAction = dispActionForCat;
                }
                String categoryID = approvedDispItems.getStringValue(categoryIndex);
                // Per-item binder: the request's original local data, then the row's values on
                // top, then the chosen category and action, so the row and request values win over
                // the original copy.
                DataBinder binder = new DataBinder();
                binder.setLocalData(originalProperties);
                binder.m_localData.putAll(approvedDispItems.getCurrentRowProps());
                binder.putLocal("dCategoryID", categoryID);
                binder.putLocal("dDispAction", dispAction);
                RmaDispositionsHandler.checkForLongestHeldDispositionInfo(binder, externalSourceName, dispActionsServiceList, customActions, m_service, m_workspace, m_rmaHandler);
                String doNotPerformThisDispAction = binder.getLocal("doNotPerformThisDispAction");
                // Only values that the check actually set are copied back into the row's added
                // columns.
                if (doNotPerformThisDispAction != null)
                {
                  approvedDispItems.setCurrentValue(doNotPerformThisDispActionIndex, doNotPerformThisDispAction);
                }
                String deleteRecordFolderLinks = binder.getLocal("deleteRecordFolderLinks");
                if (deleteRecordFolderLinks != null)
                {
                  approvedDispItems.setCurrentValue(deleteRecordFolderLinksIndex, deleteRecordFolderLinks);
                }
              }
            }
          }
          approvedDispItems.next();
        }
      }


      // Rename dDocName column to idKey
      boolean useLongKeyName = isUseLongKeyName(externalSourceName);
      String docKeyName = "dDocName";
      if(useLongKeyName)
      {
        docKeyName = "dLongName";
      }
      // After the rename the item key column is idKey whichever source column was used, so callers
      // need not know the key mode.
      approvedDispItems.renameField(docKeyName, "idKey");


      // Append the dLocalParameters column
      DataResultSet actionsList = SharedObjects.getTable("DispositionActionsList");
      // QdispInfo is run with m_binder, which must still hold dDispositionID; a missing result or
      // a missing dDispAction stops the method.
      ResultSet rset = m_workspace.createResultSet("QdispInfo", m_binder);
      if (rset == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csRmaNotExistDispositionInfo", null, dispID));
      }
      String dispAction = ResultSetUtils.getValue(rset, "dDispAction");
      if (dispAction == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined", null, dispID));
      }
      String localParameters = "";
      // findRow matches on column 0; when the action is absent, every row gets an empty
      // dLocalParameters.
      if (actionsList.findRow(0, dispAction) != null)
      {
        localParameters = ResultSetUtils.getValue(actionsList, "dLocalParameters");
      }
      Vector extraFieldList = new Vector();
      FieldInfo fi = new FieldInfo();
      fi.m_name = "dLocalParameters";
      fi.m_type = 6;
      extraFieldList.setSize(1);
      extraFieldList.setElementAt(fi, 0);
      // appendFields assigns fi.m_index, which the loop uses as the column index.
      approvedDispItems.appendFields(extraFieldList);
      // Every row gets the same value, since it depends only on the disposition, not on the item.
      for (approvedDispItems.first(); approvedDispItems.isRowPresent(); approvedDispItems.next())
      {
        approvedDispItems.setCurrentValue(fi.m_index, localParameters);
      }
      approvedDispItems.first();

      // hasMore mirrors isCopyAborted on the result set, letting a caller fetch further blocks
      // limited by MaxQueryRows.
      m_binder.putLocal("hasMore", (approvedDispItems.isCopyAborted()) ? "true" : "false");
    }
    catch (DataException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102") ;// dispose
      m_binder.putLocal ("ermStatusMessage",errorMessage); 
      throw ex;
    }
    catch (ServiceException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102") ; // dispose
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      errorMessage = ex.getMessage();
      m_binder.putLocal ("ermStatusCode", "102") ;// dispose
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    finally
    {
      if(numberOfItems > 0)
      {
        m_ermHandler.updateExternalBatchStatusRow(taskID, "complete",System.currentTimeMillis(), errorMessage, numberOfItems);
      }
    }
    m_binder.putLocal ("ermStatusCode", "0");
  }
    
  /**
   * Writes a manifest and, for each external record, one metadata file and one data file per
   * parent path into zos, and returns the dID and key of each archived record. Records whose data
   * file cannot be found or written are added to returnedErrorRS as key, "101" and message, and
   * the loop moves on to the next record. It returns an empty list when there is nothing to
   * export.
   */
  public DataResultSet exportExternalRecordsToZipFileWithDataAndBatchErrors (ZipOutputStream zos, 
      String tempFilePath, 
      DataResultSet docInfoRS, 
      DataResultSet extRecordList, 
      String archiveFormat, 
      String dataZipFilePath, 
      HashMap fileNameList,
      boolean useLongKeyName,
      DataResultSet returnedErrorRS)
  {
    String docKeyName = "dDocName";
    if(useLongKeyName)
    {
      docKeyName = "dLongName";
    }
    // The second column follows the key mode, so the returned list uses the same key name as
    // extRecordList.
    DataResultSet externalArchiveList = new DataResultSet(new String[] { "dID", docKeyName});
    if (extRecordList == null || extRecordList.isEmpty())
    {
      return externalArchiveList;
    }

    try
    {
      Vector extraFieldList = new Vector();
      FieldInfo fi = new FieldInfo();
      fi.m_name = "xRecordPath";
      fi.m_type = 6;
      extraFieldList.setSize(1);
      extraFieldList.setElementAt(fi, 0);
      // Adds xRecordPath to the caller's result set in place; each parent path is written into it
      // before that path's metadata file is produced.
      extRecordList.appendFields(extraFieldList);

      int idIndex = ResultSetUtils.getIndexMustExist(extRecordList, "dID");
      int keyIndex = ResultSetUtils.getIndexMustExist(extRecordList, docKeyName);
      int pathIndex = ResultSetUtils.getIndexMustExist(extRecordList, "xRecordPath");
      DataBinder docData = new DataBinder();
      File tempFile = new File(tempFilePath);

      docData.addResultSet("manifest",docInfoRS);
      // The single temp file is reused for the manifest, every metadata file and every data file,
      // so each must be added to the archive before the next one is written over it.
      ResourceUtils.serializeDataBinder("", tempFilePath, docData, true, false);
      RecordsProcessingUtils.rmaAddFileToArchive("", "manifest.hda", tempFile, zos);
      // The data zip is read once into a table of entries, looked up below by the file name
      // recorded for each item.
      Hashtable zipFileContents = RmaZipFunctions.readZipFile(dataZipFilePath);

      String idKey = "";
      for (extRecordList.first(); extRecordList.isRowPresent(); extRecordList.next())
      {
        String errorMessage = null;
        try
        {
          // Reset for each record so an earlier record's error is not reported again.
          errorMessage = null;
          idKey = extRecordList.getStringValue(keyIndex);
          String itemKey = idKey;
          // fileNameList maps item key to the file name inside the data zip; a missing or empty
          // name, or a name not found in the zip, becomes an error row instead of an archive
          // entry.
          String oldFileName = (String)fileNameList.get(itemKey);
          if (oldFileName == null || oldFileName.length() == 0)
          {
            errorMessage = LocaleResources.getString("csErmArchiveMissingFileForItem", null, idKey);
          }else
          {
            ZipEntry entry = (ZipEntry)zipFileContents.get(oldFileName);
            if (entry == null)
            {
              errorMessage = LocaleResources.getString("csErmArchiveMissingNamedFile", null, oldFileName, idKey);
            }else
            {
              oldFileName = entry.getName();
            }
          }

          if (errorMessage == null)
          {
            String fileKey = extRecordList.getStringValue(idIndex);
            String extension = "";
            int index = oldFileName.lastIndexOf('.');
            int slashIndex = oldFileName.lastIndexOf('/');
            int backSlashIndex = oldFileName.lastIndexOf('\\');
            // The extension is taken only from a dot after the last '/' or '\'; "docs/report.PDF"
            // gives ".PDF", while "dir.v2/file" gives "".
            if (index >= 0 && index > slashIndex && index > backSlashIndex)
            {
              extension = oldFileName.substring(index);
            }

            Vector pathList = m_rmaHandler.rmaGetParentPathList(extRecordList);
            int numPaths = pathList.size();
            int recordCounter = 1;
            for (int i = 0; i < numPaths; ++i)
            {
              String curPath = (String)pathList.elementAt(i);
              extRecordList.setCurrentValue(pathIndex, curPath);

              // One pair of files per parent path: with dID 42, extension ".PDF" and two paths,
              // the names are "42_1.PDF" and "42_2.PDF", and each metadata name adds ".extmeta."
              // plus archiveFormat and is lowercased, such as "42_1.pdf.extmeta.xml" for
              // archiveFormat "xml".
              String fileName = fileKey + "_" + recordCounter + extension;
              String metaFileName = fileName + ".extmeta." + archiveFormat;
              metaFileName = metaFileName.toLowerCase();
              // The metadata reflects the current row, including the path set just above, so it
              // must be written before the next path replaces the value.
              m_rmaCommonHandler.rmaWriteMetadataForZipArchive(extRecordList, tempFile, true, archiveFormat);
              RecordsProcessingUtils.rmaAddFileToArchive("", metaFileName, tempFile, zos);

              // The data file is extracted again for each path, because the temp file was just
              // overwritten by the metadata.
              ZipFunctions.extractFileFromZip(dataZipFilePath, oldFileName, tempFilePath);
              RecordsProcessingUtils.rmaAddFileToArchive("", fileName, tempFile, zos);
              ++recordCounter;
            }
            // A record is listed as archived only once all its paths were written, and then only
            // once.
            Vector row = new Vector();
            row.add(fileKey);
            row.add(idKey);
            externalArchiveList.addRow(row);
          }
        }catch(Exception e)
        {
          // Any failure while archiving a record becomes that record's error row, using the last
          // key read.
          errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
        }
        if (errorMessage != null)
        {
          Vector row = new Vector();
          row.add(idKey);
          row.add("101");
          row.add(errorMessage);
          returnedErrorRS.addRow(row);
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(LocaleResources.localizeMessage(e.getMessage(), m_service), e);
    }
    
    return externalArchiveList;
  }
  
  
  public void  extractCompletedListFromExternalArchive() 
  {
    try
    {
      // Each string holds a serialized data binder; when present it is parsed and its result set
      // of the same name is copied into m_binder.
      String completedListStr = m_binder.getLocal("dispositionCompletedListStr");
      if (completedListStr != null)
      {
        DataBinder tempBinder = new DataBinder();
        tempBinder.receive(new BufferedReader(new java.io.StringReader(completedListStr)));
        DataResultSet dispositionCompletedList = (DataResultSet)tempBinder.getResultSet("dispositionCompletedList");
        // A string whose binder lacks the expected result set adds nothing, and any result set
        // already in m_binder under that name is kept.
        if(dispositionCompletedList != null)
        {
          m_binder.addResultSet( "dispositionCompletedList", dispositionCompletedList);
        }
      }
      String errorsListStr = m_binder.getLocal("dispositionErrorsStr");
      if (errorsListStr != null)
      {
        DataBinder tempBinder = new DataBinder();
        tempBinder.receive(new BufferedReader(new java.io.StringReader(errorsListStr)));
        DataResultSet dispositionErrors = (DataResultSet)tempBinder.getResultSet("dispositionErrors");
        if(dispositionErrors != null)
        {
          m_binder.addResultSet( "dispositionErrors", dispositionErrors);
        }
      }
    }
    catch(IOException ex )
    {
      throw new RuntimeException(LocaleResources.localizeMessage(ex.getMessage(), m_service), ex);
      
    }
  }

    /*
     * Lets an external repository drive records-disposition work: it uploads a disposition archive for
     * a scheduled batch to process, marks items as completed or failed for a disposition, looks up an
     * item's lifecycle, and polls for pending work or a scheduled task's outcome. Each public service
     * method reads its inputs from the shared request binder m_binder, checks them, and then runs
     * queries through m_workspace or sub-services through m_service. Each one finishes by writing
     * ermStatusCode: "0" on success, or "101"/"102" with an ermStatusMessage before rethrowing.
     * updateDispositionState is the shared step that writes per-item retention step state, swapping
     * the binder's local data in for each row.
     */
  /**
   * uploadExternalArchive
   * Uploads the compressed archive file and creates a scheduled task for
   * wwExternalBatch to process the request.
   */

  public void uploadExternalArchive()
    throws DataException, ServiceException
  {
    // The disposition, result-set and archive checks all run before the uploaded archive is
    // renamed, so those failures leave the upload where it arrived.
    try
    {
      // The same batch type is stored in the batch data and passed when scheduling, so the
      // wwExternalBatch task and its saved binder name the same kind of work.
      String batchType = "uploadArchive";
      String extSourceName = m_adapterCommonHandler.getExternalSourceName();
      String dispID = m_binder.getLocal("dDispositionID");
      DataResultSet dispositionCompletedList = (DataResultSet) m_binder.getResultSet("dispositionCompletedList");
      DataResultSet dispositionErrors = (DataResultSet) m_binder.getResultSet("dispositionErrors");

      // A missing dDispositionID and an empty one are rejected alike.
      if ( (dispID == null) || (dispID.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dDispositionID"));
      }
      // At least one list must be sent. When only errors come in, an empty completed list with a
      // single idKey column is substituted, so later steps such as updateDispositionState simply
      // loop zero times over it.
      if ( (dispositionCompletedList == null && dispositionErrors == null))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dispositionCompletedList"));
      }

      if ( (dispositionCompletedList == null))
      {
        dispositionCompletedList = new DataResultSet(new String[]
          {"idKey"});
      }
      FieldInfo finfo = new FieldInfo();
      String fieldName = "idKey";
      // getFieldInfo returns false when the column is absent. The substituted list always has
      // idKey, so this rejects only a caller-supplied list that lacks it.
      if (!dispositionCompletedList.getFieldInfo(fieldName, finfo))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmResultSetMissingRequiredField", null,
                                             "dispositionCompletedList", fieldName));
      }

      ResultSet rset;
      // QdispInfo takes its parameters from m_binder. No row means the requested disposition is
      // unknown.
      rset = m_workspace.createResultSet("QdispInfo", m_binder);
      if ( (rset == null) || rset.isEmpty())
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csRmaNotExistDispositionInfo", null, dispID));
      }

      // A null action skips the archive check and is recorded in the batch data as an empty
      // string. A non-null action that is not an archive action is refused.
      String dispAction = ResultSetUtils.getValue(rset, "dDispAction");
      if (dispAction != null)
      {
        if (!m_dispositionsHandler.isArchiveAction(dispAction))
        {
          throw new ServiceException(LocaleUtils.encodeMessage(
            "csErmInvalidDispositionForService", null, dispAction));
        }
      }
      else
      {
        dispAction = "";
      }

      String archiveFile;
      // The request carries the file name in archiveFile and the server-side location of the
      // uploaded content in archiveFile:path; both must be non-empty.
      archiveFile = m_binder.getLocal("archiveFile");
      String archiveFilePath;
      archiveFilePath = m_binder.getLocal("archiveFile:path");
      if ( (archiveFile == null) || (archiveFile.length() == 0) ||
          (archiveFilePath == null) || (archiveFilePath.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "archiveFile"));
      }

      DataBinder indexBinder;
      // Only index.hda is read from the archive at this point. Its FileMap result set must exist,
      // hold at least one row, and carry the filename and idKey columns; otherwise the upload is
      // refused before the file is moved.
      indexBinder = ZipFunctions.extractFileAsDataBinder(archiveFilePath,
        "index.hda");
      if (indexBinder == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csErmFailToLoadFileMapResultSet", null));
      }

      DataResultSet docRS = (DataResultSet) indexBinder.getResultSet("FileMap");
      if (docRS == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csErmArchiveMissingFileMapResultSet", null));
      }
      if (docRS.isEmpty())
      {
        throw new ServiceException(LocaleUtils.
                                   encodeMessage("csErmArchiveHasEmptyFileMapResultSet",
          null));
      }

      fieldName  = "filename";
      if (!docRS.getFieldInfo(fieldName, finfo))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmResultSetMissingRequiredField", null,
                                             "FileMap", fieldName));
      }
      fieldName  = "idKey";
      if (!docRS.getFieldInfo(fieldName, finfo))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmResultSetMissingRequiredField", null,
                                             "FileMap", fieldName));
      }

      // Move the uploaded archive to a new unique name in the temp directory
      String newArchiveFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
      // The batch binder records the renamed path rather than the original one, so the scheduled
      // task reads the file from its new location.
      FileUtils.renameFile(archiveFilePath, newArchiveFilePath);

      Report.trace("urm", "Uploading external", null);
      // dBinder is the batch's own data, saved under the task ID for the wwExternalBatch task. It
      // carries the source, disposition, action, archive location and the completed list.
      DataBinder dBinder = new DataBinder();
      dBinder.putLocal("dSource", extSourceName);
      dBinder.putLocal("batchType", batchType);
      dBinder.putLocal("archiveFile", archiveFile);
      dBinder.putLocal("archiveFile:path", newArchiveFilePath);
      dBinder.putLocal("dispID", dispID);
      dBinder.putLocal("dispAction", dispAction);
      dBinder.addResultSet("dispositionCompletedList", dispositionCompletedList);

      // Errors are attached only when the list is non-empty. Its column checks run after it is
      // added to dBinder, but before the task is scheduled or the data saved, so a failure here
      // schedules nothing.
      if (dispositionErrors != null &&
        (!dispositionErrors.isEmpty()))
      {
        dBinder.addResultSet("dispositionErrors", dispositionErrors);
        Report.trace("urm", "Uploading external - Adding disposition errors",
                     null);

        fieldName = "idKey";
        if (!dispositionErrors.getFieldInfo(fieldName, finfo))
        {
          throw new ServiceException(LocaleResources.
                                     getString("csErmResultSetMissingRequiredField", null,
                                               "dispositionErrors", fieldName));
        }
        fieldName  = "errorMessage";
        if (!dispositionErrors.getFieldInfo(fieldName, finfo))
        {
          throw new ServiceException(LocaleResources.
                                     getString("csErmResultSetMissingRequiredField", null,
                                               "dispositionErrors", fieldName));
        }
      }

      Report.trace("urm", "Uploading external - scheduling the task", null);
      // The task is scheduled first because its returned ID is the name under which the batch data
      // is saved on the next step.
      String taskID = this.m_ermHandler.addScheduledExternalTask(extSourceName,
        "external", "wwExternalBatch",
        batchType, null);

      Report.trace("urm", "Uploading external - Saving batch data", null);
      ErmHandler.saveExternalBatchDataBinder(taskID, dBinder);

      // Every completed item is put in state P for this disposition. Rows without a dID get one
      // resolved from idKey inside updateDispositionState.
      updateDispositionState(m_workspace,
                             extSourceName, dispID, dispositionCompletedList,
                             "P", "idKey", null);

      // dTaskID is returned only when non-empty; a caller can then pass it to checkTaskStatus to
      // poll the batch.
      if ( (taskID != null) && (taskID.length() > 0))
      {
        Report.trace("urm", "Uploading external - putting task id to local binder", null);
        m_binder.putLocal("dTaskID", taskID);
      }

      //update disp state
      HashMap errorMessageList = new HashMap();
      // The idKey-to-message map lets updateDispositionState attach each row's message; a
      // duplicate idKey keeps the last message read. An empty errors list loops zero times and
      // updates nothing.
      if (dispositionErrors != null)
      {
        for (dispositionErrors.first(); dispositionErrors.isRowPresent();
          dispositionErrors.next())
        {
          String errorMessage = ResultSetUtils.getValue(dispositionErrors,
            "errorMessage");
          String idKey = ResultSetUtils.getValue(dispositionErrors, "idKey");
          errorMessageList.put(idKey, errorMessage);
        }

        updateDispositionState(m_workspace,
                               extSourceName, dispID, dispositionErrors, "E",
                               "idKey", errorMessageList);
        Report.trace("urm",
                     "Uploading external - updated dispositon state",
                     null);
      }
    }
    catch (DataException e)
    {
      // Each failure path records status 101 and a message before rethrowing. Data and service
      // messages are localized against m_service, while a runtime message is passed on unchanged.
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (RuntimeException e)
    {
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", e.getMessage());
      throw e;
    }

    // This is reached only when no exception escaped; 0 signals success to the caller.
    m_binder.putLocal("ermStatusCode", "0");
  }

  /**
   * updateDispositionState
   * Updates the retention step state of the content item of each row
   * for the given disposition.
   *
   * @param ws
   * @param extSourceName
   * @param dispID
   * @param dataRS
   * @param actionState
   * @param docKeyName
   * @param errorMessageList
   * @throws DataException
   * @throws ServiceException
   */
  public void updateDispositionState(Workspace ws, String extSourceName,
                                     String dispID, DataResultSet dataRS,
                                     String actionState,
                                     String docKeyName,
                                     HashMap errorMessageList)
    throws DataException, ServiceException
  {
    // props is built once and reused for every row. dDispositionID and dActionState are set here,
    // and per-row keys such as dID, tableName and dErrorMessage are added inside the loop; they
    // stay set for later rows unless overwritten.
    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    props.put("dDispositionID", dispID);
    props.put("dActionState", actionState);

    // The key-name choice is made once per call and passed to the key conversion for rows that
    // lack a dID.
    boolean useDLongName = isUseLongKeyName(extSourceName);

    for (dataRS.first(); dataRS.isRowPresent(); dataRS.next())
    {
      // For each row, its columns temporarily become the binder's whole local data, so queries and
      // the conversion that read m_binder see that row. The finally block puts the saved copy
      // back whether the row succeeds or throws.
      Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
      try
      {
        m_binder.m_localData.clear();
        Properties currentRow = dataRS.getCurrentRowProps();
        m_binder.m_localData.putAll(currentRow);

        // The dID is taken from the row when present; otherwise idKey is converted. A failed
        // conversion is only logged, and the row still proceeds with whatever m_binder.get returns
        // for dID.
        String dID = m_binder.getLocal("dID");
        // The key is read from the column named by docKeyName, for example dLongName when called
        // from markSelectedItemsDispAction. It is stored under idKey because the conversion call
        // is told to read that key.
        String idKey = ResultSetUtils.getValue(dataRS, docKeyName);
        m_binder.putLocal("idKey", idKey);

        if ( (dID == null) || (dID.length() == 0))
        {
          try
          {
            convertExternalMappedKeyToNameAnddID(extSourceName,
              useDLongName,
              "idKey", true);
          }
          catch (ServiceException se)
          {
            Report.error("rma", se,
                         new IdcMessage("csRmaUnbleToCovertToMappedKey",
                                        idKey));
          }
          dID = m_binder.get("dID");
        }
        String errorMessage = "";
        // Any state other than C uses this query. For example, upload calls with "P", so this
        // query runs with dActionState P.
        String query = "UcontentDispositionActionFailed";

        // The table name is resolved for the source and stored in props, so the queries below
        // address that source's retention step table.
        String tableName = m_rmaCommonHandler.setTableNameEx(
          "ContentRetentionSteps",
          extSourceName, "RS");

        props.put("tableName", tableName);

        if (errorMessageList != null)
        {
          errorMessage = (String) errorMessageList.get(idKey);
        }

        // State C switches to UmarkCompleteRetentionStep and supplies the current time as an
        // ODBC-formatted date.
        if (actionState.equals("C"))
        {
          Date currentDate = new Date();
          query = "UmarkCompleteRetentionStep";
          props.put("currentDate", LocaleUtils.formatODBC(currentDate));
        }

        // A non-empty message for this row's key forces state E and stores the message.
        // actionState is a method-local variable, so once it becomes E it stays E for the rows
        // that follow in this call.
        if (errorMessage != null && errorMessage.length() > 0)
        {
          actionState = "E";
          props.put("dActionState", actionState);
          props.put("dErrorMessage", errorMessage);
        }
        props.put("dID", dID);
        ws.execute(query, args);

        // Only rows still in state C get a second update, UpreviousActionPendingContent, run with
        // the same parameters.
        if (actionState.equals("C"))
        {
          ws.execute("UpreviousActionPendingContent", args);
        }
      }
      finally
      {
        m_binder.setLocalData(oldLocalData);
      }
    }

  }

  /**
   * markSelectedItemsDispAction
   * @throws ServiceException
   * @throws DataException
   */
  public void markSelectedItemsDispAction()
    throws DataException, ServiceException
  {
    // errorMessage and both task IDs are declared outside the try so the finally block can close
    // the batch status rows with them.
    String errorMessage = "";
    String taskIDCompleted = "";
    String taskIDErrors = "";

    int numberOfItemsCompleted = 0;
    int numberOfItemsErrors = 0;

    DataResultSet dispositionCompletedList = null;
    DataResultSet dispositionErrors = null;

    try
    {
      String extSourceName = m_adapterCommonHandler.getExternalSourceName();

      String dispID = m_binder.getLocal("dDispositionID");
      dispositionCompletedList = (DataResultSet) m_binder.getResultSet("dispositionCompletedList");
      dispositionErrors = (DataResultSet) m_binder.getResultSet("dispositionErrors");
      numberOfItemsCompleted = m_ermHandler.getNumberofItemsInBatch("dispositionCompletedList", m_binder);
      numberOfItemsErrors = m_ermHandler.getNumberofItemsInBatch("dispositionErrors", m_binder);

      // Status rows are created before any validation, so the finally block closes them even when
      // a check below throws. They exist only for non-empty lists, and the finally block tests the
      // same counts before updating.
      if (numberOfItemsCompleted > 0)
      {
        taskIDCompleted = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "dispositionComplete", 0);
      }

      if (numberOfItemsErrors > 0)
      {
        taskIDErrors = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "dispositionErrors", 0);
      }

      if ( (dispID == null) || (dispID.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dDispositionID"));
      }
      if ( (dispositionCompletedList == null && dispositionErrors == null))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dispositionCompletedList"));
      }

      if ( (dispositionCompletedList == null))
      {
        dispositionCompletedList = new DataResultSet(new String[]
          {"idKey"});
      }
      FieldInfo finfo = new FieldInfo();
      String fieldName = "idKey";
      if (!dispositionCompletedList.getFieldInfo(fieldName, finfo))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmResultSetMissingRequiredField", null,
                                             "dispositionCompletedList", fieldName));
      }

      // The source determines the lookup. Long names use the column dLongName and the query source
      // name plus QexternalItemByLongName; otherwise the column is dDocName and the query is
      // source name plus QexternalItemByName. For a source named Foo, that gives
      // FooQexternalItemByName.
      boolean useLongKeyName = isUseLongKeyName(extSourceName);

      String queryName = extSourceName + "QexternalItemByName";
      String docKeyName = "dDocName";
      if (useLongKeyName)
      {
        queryName = extSourceName + "QexternalItemByLongName";
        docKeyName = "dLongName";
      }

      String[] resultSetParams = new String[]
        {docKeyName};
      // This renames the column in the caller's own result set, so from here on its key column is
      // named docKeyName. createResultSetFromResultSet reads that column through resultSetParams.
      dispositionCompletedList.renameField("idKey", docKeyName);

      DataResultSet externalRecordList = AdapterUtils.
        createResultSetFromResultSet(
        m_workspace, dispositionCompletedList, resultSetParams, queryName);

      FieldInfo fi = new FieldInfo();
      String requestDate = null;
      // Only the first row's dMarkCompleteDate is consulted. When it is non-empty, it goes into
      // the binder and the UseMarkCompleteDate condition is set for the sub-service.
      dispositionCompletedList.first();
      if(dispositionCompletedList.getFieldInfo("dMarkCompleteDate", fi) && dispositionCompletedList.isRowPresent())
      {
        requestDate = ResultSetUtils.getValue(dispositionCompletedList, "dMarkCompleteDate");
        if (requestDate != null && requestDate.length() > 0)
        {
          m_binder.putLocal("dMarkCompleteDate", requestDate);
          m_service.setConditionVar("UseMarkCompleteDate", true);
        }
      }

      // The sub-service runs against the same binder and receives the looked-up items as
      // ExternalRecordList.
      m_binder.addResultSet("ExternalRecordList", externalRecordList);
      m_service.executeService("MARK_SELECTED_ITEMS_DISP_ACTION_SUB");

      // Errors follow the same path as completed items: column checks, rename, and lookup through
      // queryName. The message map is keyed by the renamed column, and updateDispositionState
      // reads docKeyName from externalErrorList rows to find each message.
      if (dispositionErrors != null &&
        (!dispositionErrors.isEmpty()))
      {
        fieldName = "idKey";
        if (!dispositionErrors.getFieldInfo(fieldName, finfo))
        {
          throw new ServiceException(LocaleResources.
                                     getString("csErmResultSetMissingRequiredField", null,
                                               "dispositionErrors", fieldName));
        }
        fieldName  = "errorMessage";
        if (!dispositionErrors.getFieldInfo(fieldName, finfo))
        {
          throw new ServiceException(LocaleResources.
                                     getString("csErmResultSetMissingRequiredField", null,
                                               "dispositionErrors", fieldName));
        }

        dispositionErrors.renameField("idKey", docKeyName);

        DataResultSet externalErrorList = AdapterUtils.
          createResultSetFromResultSet(
          m_workspace, dispositionErrors, resultSetParams, queryName);

        //update disp state
        HashMap errorMessageList = new HashMap();
        for (dispositionErrors.first(); dispositionErrors.isRowPresent();
             dispositionErrors.next())
        {
          String itemErrorMessage = ResultSetUtils.getValue(dispositionErrors,
            "errorMessage");
          String idKey = ResultSetUtils.getValue(dispositionErrors, docKeyName);
          errorMessageList.put(idKey, itemErrorMessage);
        }

        updateDispositionState(m_workspace,
                               extSourceName, dispID, externalErrorList, "E",
                               docKeyName, errorMessageList);

      }
    }
    catch (DataException e)
    {
      // errorMessage is passed by the finally block to the batch status rows. It is set here on
      // failure.
      errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", errorMessage);
      throw e;
    }
    catch (ServiceException e)
    {
      errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", errorMessage);
      throw e;
    }
    catch (RuntimeException e)
    {
      errorMessage = e.getMessage();
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", errorMessage);
      throw e;
    }
    finally
    {
      // Both status rows are marked complete with the current time and their item counts, whether
      // the call succeeded or threw.
      if (numberOfItemsCompleted > 0)
      {
        ErmHandler.updateExternalBatchStatusRow(taskIDCompleted, "complete", System.currentTimeMillis(), errorMessage, numberOfItemsCompleted);
      }

      if (numberOfItemsErrors > 0)
      {
        ErmHandler.updateExternalBatchStatusRow(taskIDErrors, "complete", System.currentTimeMillis(), errorMessage, numberOfItemsErrors);
      }
    }

    // Reached only without an exception; 0 reports success.
    m_binder.putLocal("ermStatusCode", "0");
  }

  /**
   * getLifecycleForExternalItem
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void getLifecycleForExternalItem()
    throws DataException, ServiceException
  {
    try
    {
      // The requested idKey is first mapped to the source's external key and then converted to
      // name and dID in the binder, before the sub-service runs against that same binder. Failures
      // here report status 102.
      String extSourceName = m_adapterCommonHandler.getExternalSourceName();
      setKeyValueToExternalMappedKey(extSourceName, m_binder.getLocal("idKey"));
      convertExternalMappedKeyToNameAnddID(extSourceName);

      m_service.executeService("GET_LIFECYCLE_FOR_EXTERNAL_ITEM_SUB");
    }
    catch (DataException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (RuntimeException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", e.getMessage());
      throw e;
    }
    m_binder.putLocal("ermStatusCode", "0");

  }

  /**
   * checkPendingExternalTask
   * Sets hasTask to tell whether the external source has a pending task
   * for the requested action.
   */
  public void checkPendingExternalTask()
    throws DataException, ServiceException
  {

    try
    {
      String extSourceName = m_adapterCommonHandler.getExternalSourceName();
      String action = m_binder.getLocal("dAction");
      String lastDate = m_binder.getLocal("beginDate");


      if ( (action == null) || (action.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dAction"));
      }

      // beginDate defaults to "0" and must parse as a long. It is only validated, never passed to
      // the checks below; a value such as "abc" is rejected.
      if ( (lastDate == null) || (lastDate.length() == 0))
      {
        lastDate = "0";
      }

      try
      {
        Long.parseLong(lastDate);
      }
      catch (NumberFormatException e)
      {
        throw new ServiceException(LocaleResources.getString(
          "csErmExternalParameterInvalidNumber",
          null, "beginDate", lastDate));
      }

      // The action name is matched case-insensitively. Freeze and UnFreeze share one check, with
      // "1" and "0" respectively. hasTask is always "true" or "false", and any other action is
      // rejected.
      if (action.equalsIgnoreCase("Disposition"))
      {
        String hasTask = hasApprovedDispositions(extSourceName) ? "true" :
                         "false";
        m_binder.putLocal("hasTask", hasTask);
      }
      else if (action.equalsIgnoreCase("Freeze"))
      {
        String hasTask = hasExternalFreezeActions(extSourceName, "1") ? "true" :
                         "false";
        m_binder.putLocal("hasTask", hasTask);
      }
      else if (action.equalsIgnoreCase("UnFreeze"))
      {
        String hasTask = hasExternalFreezeActions(extSourceName, "0") ? "true" :
                         "false";
        m_binder.putLocal("hasTask", hasTask);
      }
      else if (action.equalsIgnoreCase("Search"))
      {
        String hasTask = hasExternalSearchTask(extSourceName) ? "true" : "false";
        m_binder.putLocal("hasTask", hasTask);
      }
      else
      {
        throw new ServiceException(LocaleResources.getString(
          "csErmExternalParameterContainsInvalidValue",
          null, "dAction", action));
      }
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (RuntimeException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", e.getMessage());
      throw e;
    }

    m_binder.putLocal("ermStatusCode", "0");
  }

  /**
   * checkTaskStatus
   */
  public void checkTaskStatus()
    throws DataException, ServiceException
  {
    try
    {
      // Called only for its effect; the returned name is discarded.
      m_adapterCommonHandler.getExternalSourceName();
      String taskID = m_binder.getLocal("dTaskID");
      if ( (taskID == null) || (taskID.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dTaskID"));
      }
      // markTaskOld defaults to false when absent or empty.
      String markTaskOldStr = m_binder.getLocal("markTaskOld");
      boolean markTaskOld = false;
      if (markTaskOldStr != null && markTaskOldStr.length() > 0)
      {
        markTaskOld = StringUtils.convertToBool(markTaskOldStr, false);
      }

      boolean isComplete = false;
      boolean batchFailure = false;
      String scheduleQuery = "QscheduledTask";
      ResultSet rset;
      // QscheduledTask reads dTaskID from m_binder. No row means the task ID is unknown.
      rset = m_workspace.createResultSet(scheduleQuery, m_binder);
      if (!rset.isRowPresent())
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmTaskIdNotExist", null, taskID));
      }

      rset.first();
      // Status C means complete and F means complete with a batch failure. Any other status leaves
      // isTaskCompleted "false" and skips the error lookup.
      String dStatus = ResultSetUtils.getValue(rset, "dStatus");
      if (dStatus.equalsIgnoreCase("C"))
      {
        isComplete = true;
      }
      else if (dStatus.equalsIgnoreCase("F"))
      {
        isComplete = true;
        batchFailure = true;
      }

      String isTaskCompletedString = isComplete ? "true" : "false";
      m_binder.putLocal("isTaskCompleted", isTaskCompletedString);

      //if task is complete, check whether there is any error
      //if yes, return the errorList result set
      if (isComplete)
      {
        boolean hasError = false;

        // Only the first history row is read; its dOutData is parsed as comma-separated
        // properties.
        String scheduleHistoryQuery = "QallScheduledTaskHistory";

        rset = m_workspace.createResultSet(scheduleHistoryQuery, m_binder);

        if (rset.isRowPresent())
        {
          rset.first();
          String dOutData = ResultSetUtils.getValue(rset, "dOutData");
          //parse the task output into properties

          Properties prop = RecordsProcessingUtils.parseStringToProperties(
            dOutData,
            ",", true);
          String hasErrorValue = prop.getProperty("hasError");
          String batchErrorMessage = prop.getProperty("batchErrorMessage");

          if (hasErrorValue != null)
          {
            // Only the first character counts. For example, "true" gives "t" and marks an error,
            // "1" marks an error, and "false" does not.
            hasErrorValue = hasErrorValue.substring(0, 1);
            if (hasErrorValue.equals("1") ||
              hasErrorValue.equalsIgnoreCase("T"))
            {
              hasError = true;
            }
          }

          // batchErrorMessage is returned only for a task whose status was F.
          if(batchFailure && batchErrorMessage != null)
          {
              m_binder.putLocal("batchErrorMessage", batchErrorMessage);
          }
        }

        String hasErrorString = hasError ? "true" : "false";
        m_binder.putLocal("hasError", hasErrorString);

        if (hasError)
        {
          // Error details sit in a separate saved binder named after the task, so task 42 reads
          // "42.errors". Its batchErrorList is returned as errorList only when present.
          DataBinder dBinder = ErmHandler.loadExternalBatchDataBinder(taskID +
            ".errors");
          DataResultSet batchErrorList = (DataResultSet) dBinder.getResultSet(
            "batchErrorList");
          if(batchErrorList!=null)
          {
              m_binder.addResultSet("errorList", batchErrorList);
          }
        }
      }

      if(markTaskOld)
      {
        // The mark runs last, only when requested, after the status and errors have been read into
        // the binder.
        markTaskOld();
      }
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (RuntimeException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", e.getMessage());
      throw e;
    }
    m_binder.putLocal("ermStatusCode", "0");
  }

    /*
     * Serves an external repository adapter, with each public method acting as a service step that
     * reads its input from m_binder and writes its result tables and locals back to it. Every
     * reporting method ends by setting ermStatusCode to 0 on success; on failure its catch blocks set
     * ermStatusCode to 101 or 102 and ermStatusMessage, then rethrow. getNewTasks depends on
     * checkMultipleTaskStatus by placing a temporary "taskList" table in the binder and reading back
     * "taskStatusList". The ...Sub methods wrap the item subservices and the per-source extra metadata
     * queries in one workspace transaction, rolling back on DataException or ServiceException.
     */
	/**
	 * Builds "taskStatusList" from the binder's "taskList", with one row per dTaskID holding
	 * isValidTaskID, isTaskCompleted and hasError as the strings "true" or "false". The output
	 * keeps the input order, and an empty taskList gives an empty table.
	 */
	public void checkMultipleTaskStatus()
		throws DataException, ServiceException
	{
		try
		{
			DataResultSet taskStatusRS = 
				new DataResultSet(new String[]
			{
				"dTaskID",
				"isValidTaskID",
				"isTaskCompleted",
				"hasError"
			});

			DataResultSet taskList = 
				(DataResultSet) m_binder.getResultSet("taskList");

			// A missing table is a ServiceException, so the catch below reports it with code 102.
			if (null == taskList)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"taskList"));
			}

			taskList.first();
			
			while (taskList.isRowPresent())
			{
				String taskID = 
					ResultSetUtils.getValue(taskList, "dTaskID");
				// Both scheduled-task queries take their parameters from m_binder, so the current
				// id must be placed there first; after the loop, the last task's id stays in the
				// binder.
				m_binder.putLocal("dTaskID", taskID);
				
				boolean isComplete = 
					false;
				boolean hasError = 
					false;
				boolean isValidTaskID = 
					true;
				String scheduleQuery = 
					"QscheduledTask";
				ResultSet rset = m_workspace.createResultSet(scheduleQuery, m_binder);
				if (rset.isRowPresent())
				{
					rset.first();
					String dStatus = 
						ResultSetUtils.getValue(rset, "dStatus");
					// Status "C" marks the task complete, and its error flag then comes from the
					// task history; "F" marks it complete and failed; any other status leaves both
					// flags false.
					if (dStatus.equalsIgnoreCase("C"))
					{
						isComplete = 
							true;

						String scheduleHistoryQuery = 
							"QallScheduledTaskHistory";
						rset = m_workspace.createResultSet(
							scheduleHistoryQuery,
							m_binder);
						if (rset.isRowPresent())
						{
							rset.first();
							String dOutData = 
								ResultSetUtils.getValue(rset, "dOutData");

							// dOutData is split on commas into properties, and only the hasError
							// key is read; a history without that key leaves hasError false.
							Properties prop = 
								RecordsProcessingUtils.parseStringToProperties(
								dOutData,
								",",
								true);

							String hasErrorValue = 
								prop.getProperty("hasError");
							if (null != hasErrorValue)
							{
								// Only the first character decides: "1", "true" or "TRUE" set the
								// flag, while "0", "false" or "yes" do not.
								hasErrorValue = 
									hasErrorValue.substring(0, 1);
								if (hasErrorValue.equals("1")
									|| hasErrorValue.equalsIgnoreCase("T"))
								{
									hasError = 
										true;
								}
							}
						}
					}
					else if (dStatus.equalsIgnoreCase("F"))
					{
						isComplete = 
							true;
						hasError = 
							true;
					}
				}
				else
				{
					// No scheduled-task row means the id is unknown, and the completion and error
					// flags stay false.
					isValidTaskID = 
						false;
				}

				// Values are added in the same order as the columns declared for taskStatusRS.
				Vector row = 
					new Vector();
				row.add(taskID);
				row.add(isValidTaskID ? "true" : "false");
				row.add(isComplete ? "true" : "false");
				row.add(hasError ? "true" : "false");
				taskStatusRS.addRow(row);

				taskList.next();
			}

			m_binder.addResultSet("taskStatusList", taskStatusRS);
		}
		catch (ServiceException e)
		{
			// Code 102 marks a failure while reading task status.
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		// Reached only when no exception escaped, so a failed call leaves the 102 code set above.
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Requires dSource and lists the new scheduled tasks for it, exposing dExtraParameter as
	 * batchType. It runs them through checkMultipleTaskStatus, merges the status columns in by
	 * dTaskID, and publishes the result as "newTasksList".
	 */
	public void getNewTasks()
		throws DataException, ServiceException
	{
		try
		{
			String dSource = 
				m_binder.getLocal("dSource");

			if (null == dSource || dSource.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"dSource"));
			}

    	    // A separate binder holds the match pattern so m_binder's own dSource is untouched;
    	    // for example, dSource "Ext1" becomes "%dSource=Ext1%", which matches any dInData
    	    // containing that text.
    	    DataBinder db = new DataBinder();
        	db.putLocal("dInData", "%dSource=" + dSource + "%");
			
			ResultSet rset = m_workspace.createResultSet(
				"QnewScheduledTasks",
				db);

            MutableResultSet newTasksList = new DataResultSet();
			newTasksList.copy(rset);
			newTasksList.renameField("dExtraParameter", "batchType");

			// Temporary input for checkMultipleTaskStatus, which reads it under this exact name.
			m_binder.addResultSet("taskList", newTasksList);
			
			// If the nested call fails, it sets code 102 and rethrows, and the catch blocks here
			// then overwrite that with 101, so the caller sees 101.
			checkMultipleTaskStatus();
			
			DataResultSet taskStatusList = 
				(DataResultSet) m_binder.getResultSet("taskStatusList");
				
			// mergeFields first adds the status columns, so merge can then fill them into the rows
			// whose dTaskID matches.
			newTasksList.mergeFields(taskStatusList);
			newTasksList.merge("dTaskID", taskStatusList, true);
			newTasksList.removeFields(new String[] {"isValidTaskID"});

			// Removes the intermediate tables so the response carries only newTasksList.
			m_binder.removeResultSet("taskList");
			m_binder.removeResultSet("taskStatusList");
			
			m_binder.addResultSet("newTasksList", newTasksList);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Checks that the task exists and then runs UmarkScheduledTaskOld for it, reporting any
	 * failure as 101.
	 */
	public void markTaskOld()
		throws DataException, ServiceException
	{
		try
		{
			String dTaskID = m_binder.getLocal("dTaskID");
			if (dTaskID == null || dTaskID.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"dTaskID"));
			}
			
			DataBinder db = new DataBinder();
			db.putLocal("dTaskID", dTaskID);
			
			ResultSet rset = m_workspace.createResultSet(
				"QscheduledTask",
				db);
			// An unknown id is reported with csErmTaskIdNotExist, carrying the id, before any
			// update is attempted.
			if (null == rset || rset.isEmpty())
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmTaskIdNotExist",
					null,
					dTaskID));
			}

			// The update receives a binder holding only dTaskID.
			db = new DataBinder();
			db.putLocal("dTaskID", dTaskID);

			m_workspace.execute("UmarkScheduledTaskOld", db);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Publishes "searchRequests", with one row per incomplete federated search of this adapter's
	 * source. Each row holds the search id, the item limit, the file limit and an XML query built
	 * from the stored criteria.
	 */
	public void getSearchRequest()
		throws DataException, ServiceException
	{
		try
		{
			String extSourceName = 
				m_adapterCommonHandler.getExternalSourceName();

			// When this is true, criteria on dDocName are rewritten to dLongName before field
			// mapping.
			boolean useLongKeyName = 
				isUseLongKeyName(extSourceName);

			DataResultSet searchResultSet = 
				new DataResultSet(new String[]
				{
					"dSearchTaskID", 
					"maxNumItems", 
					"maxNumFiles", 
					"searchQuery"
				});

			// Fixed limits used for every request row and also returned as binder locals.
			String maxNumItems = 
				"99999999";

			String maxNumFiles = 
				"99999999";
			
			DataBinder db = new DataBinder();
			db.putLocal("dSource", extSourceName);
			ResultSet rset = m_workspace.createResultSet(
				"QfederatedSearchSourceBySource",
				db);
				
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			
			drset.first();
			while (drset.isRowPresent())
			{
				String searchTaskID = 
					drset.getStringValueByName("dSearchTaskID");
				
				String isSearchComplete = 
					drset.getStringValueByName("isSearchComplete");
					
				// A missing or unparseable isSearchComplete counts as false, so that search is
				// still included.
				if (!StringUtils.convertToBool(isSearchComplete, false))
				{
					// Cells are added in column order: id and maxNumItems now, then the file
					// limit, then the query.
					Vector row = 
						new Vector();
					row.add(searchTaskID);
					row.add(maxNumItems);
					
       	            db = new DataBinder();
					db.putLocal("dSearchTaskID", searchTaskID);
					rset = m_workspace.createResultSet(
						"QfederatedSearch",
						db);
					String isIncludeContent = 
						rset.getStringValueByName("isIncludeContent");
					// Searches that include content get the file limit; all others get "0", so no
					// files are requested.
					if (StringUtils.convertToBool(isIncludeContent, false))
					{
						row.add(maxNumFiles);
					}
					else
					{
						row.add("0");
					}
					
       	            db = new DataBinder();
					db.putLocal("dSearchTaskID", searchTaskID);
					rset = m_workspace.createResultSet(
						"QfederatedSearchCriteria",
						db);
						
					DataResultSet criteria = new DataResultSet();
					criteria.copy(rset);

					// Each criteria row becomes one item; for example, a condition row followed by
					// a conjunction row gives
					// "<query><item><field>F</field><op>O</op><value>V</value></item><item><conj>AND</conj></item></query>",
					// with field, operator and value XML-escaped.
					String queryString = 
						"<query>";

					criteria.first();

					while (criteria.isRowPresent())
					{
						queryString += "<item>";

						String conjunction = 
							ResultSetUtils.getValue(criteria, "critConjunction");

						// An empty conjunction marks a condition row; a row with a conjunction
						// contributes only that conjunction.
						if (conjunction.length() == 0)
						{
							String field = 
								ResultSetUtils.getValue(criteria, "critField");
							String operator = 
								ResultSetUtils.getValue(criteria, "critOperator");
							String value = 
								ResultSetUtils.getValue(criteria, "critValue");

							if (useLongKeyName && field.equals("dDocName"))
							{
								field = "dLongName";
							}

							// Prefer the mapped external field name, then the external custom column name
							String fieldName = 
								getMappedExternalFieldName(extSourceName, field);
							if (null != fieldName)
							{
								field = fieldName;
							}
							else
							{
								// Falls back to the custom column name; when neither lookup gives
								// a name, the internal field name is kept.
								fieldName = 
									getExternalCustomColumnName(extSourceName, field);
								if (null != fieldName)
								{
									field = fieldName;
								}
							}

							queryString +=
								"<field>" + StringUtils.encodeXmlEscapeSequence(field) + "</field>" +
								"<op>" + StringUtils.encodeXmlEscapeSequence(operator) + "</op>" +
								"<value>" + StringUtils.encodeXmlEscapeSequence(value) + "</value>";
						}
						else
						{
							queryString +=
								"<conj>" + conjunction + "</conj>";
						}

						queryString += "</item>";

						criteria.next();
					}

					queryString += "</query>";

					row.add(queryString);

					// Only incomplete searches reach this point, so completed ones never appear in
					// the table.
					searchResultSet.addRow(row);
				}
				
				drset.next();
			}

			m_binder.addResultSet("searchRequests", searchResultSet);

			m_binder.putLocal("maxNumItems", "99999999");
			m_binder.putLocal("maxNumFiles", "99999999");
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Accepts a block of results for one search. It checks five required parameters, requires both
	 * counts to be non-negative integers, and requires an uploaded results file when the item
	 * count is above zero. It then copies the search name into the binder and passes everything to
	 * saveSearchTrackingData.
	 */
	public void returnSearchResults()
		throws ServiceException, DataException, SimpleDatabaseException
	{
		try
		{
			String extSourceName = 
				m_adapterCommonHandler.getExternalSourceName();

			String searchTaskID = 
				m_binder.getLocal("dSearchTaskID");
			String searchItemCount = 
				m_binder.getLocal("searchItemCount");
			String fileItemCount = 
				m_binder.getLocal("fileItemCount");
			String firstBlock = 
				m_binder.getLocal("firstBlock");
			String hasMore = 
				m_binder.getLocal("hasMore");

			// Converted before the null checks; a missing value would be false here, but the
			// checks below reject it anyway.
			boolean hasMoreItems = 
				StringUtils.convertToBool(hasMore, false);
			boolean firstBlockUpload = 
				StringUtils.convertToBool(firstBlock, false);

			if (null == searchTaskID || searchTaskID.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"searchTaskID"));
			}

			if (null == searchItemCount || searchItemCount.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"searchItemCount"));
			}

			if (null == fileItemCount || fileItemCount.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"fileItemCount"));
			}

			if (null == firstBlock || firstBlock.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing", 
					null, 
					"firstBlock"));
			}

			if (null == hasMore || hasMore.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing", 
					null, 
					"hasMore"));
			}

			// Text that is not a number parses to -1 and fails the check below; for example, "abc"
			// is rejected and "0" is accepted.
			int searchItemCountInt = 
				NumberUtils.parseInteger(searchItemCount, -1);
			int fileItemCountInt = 
				NumberUtils.parseInteger(fileItemCount, -1);

			if (searchItemCountInt < 0)
			{
				throw new ServiceException(
					LocaleResources.getString(
						"csErmExternalParameterInvalidNumber", 
						null, 
						"searchItemCount", 
						searchItemCount));
			}

			if (fileItemCountInt < 0)
			{
				throw new ServiceException(
					LocaleResources.getString(
						"csErmExternalParameterInvalidNumber", 
						null, 
						"fileItemCount", 
						fileItemCount));
			}

			// The ":path" local holds the uploaded file's location; it is required only when
			// searchItemCount is above zero, so with zero items the path passed on may be null.
			String searchResultsFile = 
				m_binder.getLocal("searchResultsFile");
			String searchResultsFilePath = 
				m_binder.getLocal("searchResultsFile:path");

			if (searchItemCountInt > 0 &&
				(null == searchResultsFile || searchResultsFile.length() == 0
				|| null == searchResultsFilePath || searchResultsFilePath.length() == 0))
			{
				throw new ServiceException(
					LocaleResources.getString(
						"csErmExternalParameterMissing", 
						null, 
						"searchResultsFile"));
			}

    	    DataBinder db = new DataBinder();
        	db.putLocal("dSearchTaskID", searchTaskID);

	        ResultSet rset = m_workspace.createResultSet(
        		"QfederatedSearchName",
	    	    db);

    	    // Exposes the search's name in the response binder.
    	    m_binder.putLocal("searchTaskName", rset.getStringValueByName("searchTaskName"));

			m_ermHandler.saveSearchTrackingData(
				extSourceName,
				searchTaskID,
				searchItemCount,
				fileItemCount,
				firstBlockUpload,
				hasMoreItems,
				searchResultsFilePath);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			// Runtime failures store their raw message, with no localization.
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Runs setFederatedStatus and reports any failure as 102 with a localized message; runtime
	 * exceptions keep their raw message. setFederatedStatus has an empty body in this class, so
	 * here the call returns at once and the code is 0.
	 */
	public void searchRequestStatus()
		throws DataException, ServiceException
	{
		String errorMessage = "";

		try
		{
			setFederatedStatus();
		}
		catch (DataException e)
		{
			errorMessage = LocaleResources.localizeMessage(
				e.getMessage(),
				m_service);
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
		}
		catch (ServiceException e)
		{
			errorMessage = LocaleResources.localizeMessage(
				e.getMessage(),
				m_service);
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
		}
		catch (RuntimeException e)
		{
			errorMessage = e.getMessage();
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	public void setFederatedStatus()
		throws DataException, ServiceException
	{
	}

	/**
	 * Copies an uploaded icon into the LorlaDex images folder under the web layout
	 * directory, using objectIcon as the file name. A missing upload and a name that resolves
	 * outside that folder are both reported as a missing objectIcon parameter.
	 */
	public void uploadExternalObjectIcon()
		throws ServiceException
	{
		try
		{
			String objectIcon = 
				m_binder.getLocal("objectIcon");
			String objectIconPath = 
				m_binder.getLocal("objectIcon:path");

			if (null == objectIcon || objectIcon.length() == 0
				|| null == objectIconPath || objectIconPath.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"objectIcon"));
			}

			String iconDir = 
				SharedObjects.getEnvironmentValue("WeblayoutDir");
			// Appended with no separator, so this relies on the WeblayoutDir value ending in a
			// slash.
			iconDir += "images/LorlaDex/";
			String to = iconDir + objectIcon;
			to = FileUtils.fileSlashes(to);

			// For example, objectIcon "../x.gif" resolves to images/x.gif, outside the target
			// folder, and is rejected before any copy.
			if (!isWithinFolder(FileUtils.fileSlashes(iconDir), to))
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"objectIcon"));
			}

			String from = 
				FileUtils.fileSlashes(objectIconPath);

			FileUtils.copyFile(from, to);
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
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

	/**
	 * Compares canonical paths, so ".." segments are resolved first. The prefix includes a
	 * trailing separator, so a sibling such as "LorlaDexX" or the folder itself does not
	 * count as inside. Any IOException during resolution returns false.
	 */
	private static boolean isWithinFolder(String folder, String path)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns the shared DocTypes table unchanged under the name docTypes.
	 */
	public void getDocTypes()
		throws DataException
	{
		DataResultSet docTypes = 
			SharedObjects.getTable("DocTypes");

		m_binder.addResultSet("docTypes", docTypes);
		
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Returns the shared DocMetaDefinition table as defaultInternalFields.
	 */
	public void getInternalDefaultFields()
		throws DataException
	{
		DataResultSet defaultInternalFields = 
			SharedObjects.getTable("DocMetaDefinition");

		m_binder.addResultSet("defaultInternalFields", defaultInternalFields);
		
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Runs CHECKIN_NEW_SUB inside its own transaction and rolls back before rethrowing a
	 * DataException or ServiceException.
	 */
	protected void checkinInternalItemSub()
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			m_service.executeService("CHECKIN_NEW_SUB");

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}

	/**
	 * In one transaction, creates the external item, then writes the source's extra metadata row
	 * when needed, then records the item in the namespace. dDocName and dID are read from m_binder
	 * after the create step, and a null namespace skips that last step.
	 */
	public void checkinExternalItemSub(String extSourceName, String namespace)
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			checkinExternalItemService();

			if (needToHandleExtraMetaData(extSourceName))
			{
				checkinExternalItemXM(extSourceName);
			}

			if (null != namespace)
			{
				String dDocName = m_binder.getLocal("dDocName");
				String dID = m_binder.getLocal("dID");
				m_adapterCommonHandler.insertItemForNamespace(namespace, dDocName, dID, extSourceName);
			}

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}

	/**
	 * Moves an item by deleting it under the old namespace source and recreating it under the new
	 * one within a single transaction, so a failure at any step rolls back both halves.
	 */
	public void moveExternalItemSub(String extSourceName, String namespace, String externalNamespaceSourceName)
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			// Captured before the delete so the same name is used when updating the namespace.
			String dDocName = m_binder.getLocal("dDocName");

			// The delete subservice reads dSource from the binder, so it is switched to the old
			// source first and restored to the new source before the checkin.
			m_binder.putLocal("dSource", externalNamespaceSourceName);
			
			deleteExternalItemService();

			if (hasExtraMetaDataField(externalNamespaceSourceName))
			{
				deleteExternalItemXM(externalNamespaceSourceName);
			}

			m_binder.putLocal("dSource", extSourceName);

			checkinExternalItemService();

			if (needToHandleExtraMetaData(extSourceName))
			{
				checkinExternalItemXM(extSourceName);
			}

			if (null != namespace)
			{
				String dID = m_binder.getLocal("dID");
				m_adapterCommonHandler.updateItemForNamespace(namespace, dDocName, dID, extSourceName);
			}

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}

	public void checkinExternalItemService()
		throws DataException, ServiceException
	{
		m_service.executeService("CREATE_EXTERNAL_ITEM_SUB");
	}
	
	/**
	 * Each source has its own queries named by prefixing the source name: for source "Src" these
	 * are SrcIexternalItemXM, SrcQexternalItemXM, SrcUexternalItemXM and SrcDexternalItemXM, all
	 * fed from m_binder.
	 */
	public void checkinExternalItemXM(String extSourceName)
		throws DataException, ServiceException
	{
		m_workspace.execute(extSourceName + "IexternalItemXM", m_binder);
	}

	/**
	 * Runs the edit subservice and then the extra-metadata write in one transaction.
	 */
	protected void editExternalItemSub(String extSourceName)
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			editExternalItemService();

			if (needToHandleExtraMetaData(extSourceName))
			{
				editExternalItemXM(extSourceName);
			}

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}
	
	protected void editExternalItemService()
		throws DataException, ServiceException
	{
		m_service.executeService("EDIT_EXTERNAL_ITEM_SUB");
	}
	
	/**
	 * When trans is false, no transaction is begun, committed or rolled back here, so the caller's
	 * transaction covers both steps and exceptions pass straight through.
	 */
	protected void editExternalItemSparseSub(String extSourceName, boolean trans)
		throws DataException, ServiceException
	{
		if (trans)
		{
			try
			{
				m_workspace.beginTranEx(m_tranType);

				editExternalItemSparseService();

				if (needToHandleExtraMetaData(extSourceName))
				{
					editExternalItemXM(extSourceName);
				}

				m_workspace.commitTran();
			}
			catch (DataException e)
			{
				m_workspace.rollbackTran();
				throw e;
			}
			catch (ServiceException e)
			{
				m_workspace.rollbackTran();
				throw e;
			}
		}
		else
		{
			editExternalItemSparseService();

			if (needToHandleExtraMetaData(extSourceName))
			{
				editExternalItemXM(extSourceName);
			}
		}
	}

	protected void editExternalItemSparseService()
		throws DataException, ServiceException
	{
		m_service.executeService("EDIT_EXTERNAL_ITEM_SPARSE");
	}

	public void editExternalItemXM(String extSourceName)
		throws DataException, ServiceException
	{
		// The lookup uses m_binder, so it must already hold the item's keys.
		ResultSet rset = 
			m_workspace.createResultSet(extSourceName + "QexternalItemXM", m_binder);

		// Insert the extra metadata row when none exists yet, otherwise update it
		if (rset.isEmpty())
		{
			checkinExternalItemXM(extSourceName);
		}
		else
		{
			m_workspace.execute(extSourceName + "UexternalItemXM", m_binder);
		}
	}

	/**
	 * Deletes the item, its extra metadata row and its namespace entry in one transaction. The
	 * metadata test here is hasExtraMetaDataField, which is not the needToHandleExtraMetaData test
	 * used on checkin and edit.
	 */
	protected void deleteExternalItemSub(String extSourceName, String namespace)
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			deleteExternalItemService();

			if (hasExtraMetaDataField(extSourceName))
			{
				deleteExternalItemXM(extSourceName);
			}

			if (null != namespace)
			{
				String dDocName = m_binder.getLocal("dDocName");
				m_adapterCommonHandler.deleteItemFromNamespace(namespace, dDocName);
			}

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}

	protected void deleteExternalItemService()
		throws DataException, ServiceException
	{
		m_service.executeService("DELETE_EXTERNAL_ITEM_SUB");
	}
	
	public void deleteExternalItemXM(String extSourceName)
		throws DataException, ServiceException
	{
		m_workspace.execute(extSourceName + "DexternalItemXM", m_binder);
	}

    /*
     * Serves an external retention source adapter through one shared request binder: each method reads
     * its inputs from m_binder locals and writes query parameters back as locals. It then either runs
     * a named data-source query through m_service.doCode("createResultSetFromDataSource") or executes
     * named workspace queries. Freeze and unfreeze lists are pulled for a window from beginDate to
     * now, and the adapter later acknowledges each item as completed or failed, keyed by dDocName or a
     * hashed dLongName. Other methods check for pending dispositions, freeze actions or search
     * requests, build option-list result sets, and render a series, category and folder tree as
     * indented XML. Every local written stays in the binder, so later queries in the same request can
     * see it.
     */
	/**
	 * Get the external freeze list.
	 * @param freezeResultSetName name to use for the result set
	 * @param isFrozenFlag if "1", processing the items that should be frozen,
	 *   if "0", processing the items that should be unfrozen
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void getExternalFreezeListSub(String freezeResultSetName, String isFrozenFlag)
		throws DataException, ServiceException
	{
		// get the data source name for the external source (item, folder, etc.)
		String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		// determine if the external source wants to use the longer key name for non-RM items (doc name)
		boolean useLongKeyName = isUseLongKeyName(extSourceName);

		// get the beginning date as an epoch value
		String startTimeParam = m_binder.getLocal("beginDate");
		// A missing or empty beginDate starts the window at epoch zero, so the first call reaches
		// back to the earliest dated item.
		if ( (startTimeParam == null) || (startTimeParam.length() == 0) )
		{
			startTimeParam = "0";
		}
		long startTime;
		try
		{
			// beginDate is read as epoch milliseconds, the same form this method hands back as
			// endDate, so a caller can pass one call's endDate as the next call's beginDate.
			startTime = Long.parseLong(startTimeParam);
		}
		catch ( NumberFormatException nfe )
		{
			// A non-numeric beginDate does not fail the call; it is treated exactly like an absent
			// one.
			startTime = 0; // revert to 0 and continue
		}

		// calculate the current date/time for the end date param and
		// the last retrieved date data
		long currentTime = (new Date()).getTime(); // current date as an epoch value
		// The current time is read once and used both as the query's upper bound and as the
		// endDate returned to the caller, so the two always match.
		String currentTimeString = String.valueOf(currentTime);

		// build a string representation of the beginning and end dates as ODBC dates
		String startDateString = LocaleUtils.formatODBC(new Date(startTime));
		// Both bounds go to the query as ODBC-formatted strings, while the caller only ever sees
		// the epoch numbers.
		String currentDateString = LocaleUtils.formatODBC(new Date(currentTime));

		// docKeyName is the column the query returns as the item key; it is renamed to idKey
		// below, so the caller sees one field name in either key mode.
		String docKeyName = "dDocName";
		if ( useLongKeyName == true )
		{
			// The useLongKeyName local is written only when long keys are on; otherwise whatever
			// value the binder already held is left in place.
			m_binder.putLocal("useLongKeyName","1");
			// use dLongName if hashing is enabled
			docKeyName = "dLongName";
		}

		// set the block size in the binder
		m_binder.putLocal("MaxQueryRows",getBlockSize(extSourceName));
		// set the isFrozen parameter in the binder
		m_binder.putLocal("dIsFrozen",isFrozenFlag);
		// set the start date and end dates in the binder
		m_binder.putLocal("startDate",startDateString);
		// dIsFrozen, startDate and currentDate are the same parameter names that
		// hasExternalFreezeActions sets, so the count check and this list select the same rows.
		m_binder.putLocal("currentDate",currentDateString);
		// set the result set name
		m_binder.putLocal("resultName",freezeResultSetName);
		// create the query name and put it in the binder
		String queryName = extSourceName + "SourceDateFreezeStateQuery";
		// The query name is the source name plus a fixed suffix; for example, a source named item
		// gives itemSourceDateFreezeStateQuery.
		m_binder.putLocal("dataSource",queryName);
		// create the result set to be returned
		m_service.doCode("createResultSetFromDataSource");

		// get the result set
		DataResultSet externalFreezeRS = (DataResultSet)
			m_binder.getResultSet(freezeResultSetName);

		// rename the docName or long name key field to "idKey" and add the
		// result set to the binder
		externalFreezeRS.renameField(docKeyName,"idKey");
		// hasMore below is true when the copy into this result set stopped early, which tells the
		// adapter to call again for the next block.
		m_binder.addResultSet(freezeResultSetName,externalFreezeRS);
		// add the end date placeholder to the binder, which is the same as
		// the current date/time (epoch value)
		m_binder.putLocal("endDate",currentTimeString);
		// add a flag indicating if there are more rows to return
		m_binder.putLocal("hasMore",((externalFreezeRS.isCopyAborted()) ?
				"true" : "false"));
	}

	/**
	 * Mark an external freeze list or unfreeze list as received.  The input
	 * parameters list the freeze/unfreeze items successfully processed or
	 * not processed due to an error.
	 * @param completedList name of the result set containing the successful items
	 * @param errorList name of the result set containing the unsuccessful items
	 * @param isFreeze if true, the successful/error sets reflect the freeze set,
	 *   otherwise the sets retrieved represent the unfreeze set
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void markExternalFreezeListSub(String completedList, String errorList,
			boolean isFreeze) throws DataException, ServiceException
	{
		// get the data source name for the external source (item, folder, etc.)
		String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		// determine if the external source wants to use the longer key name for non-RM items (doc name)
		boolean useLongKeyName = isUseLongKeyName(extSourceName);

		// get the retrieveDate string (epoch format required)
		String retrieveTimeString = m_binder.getLocal("retrieveDate");
		// retrieveDate is mandatory here, unlike beginDate in the list methods, and takes the same
		// epoch form as the endDate returned with a list.
		if ( (retrieveTimeString == null) || (retrieveTimeString.length() == 0) )
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing",null,"retrieveDate"));
		}

		// convert the retrieve date string to the epoch value
		long retrieveTime = 0;
		try
		{
			retrieveTime = Long.parseLong(retrieveTimeString);
		}
		catch ( NumberFormatException nfe )
		{
			// An unparseable retrieveDate aborts the call before any item is updated, so no part
			// of either list is acknowledged.
			throw new ServiceException(LocaleResources.getString("csErmExternalParameterInvalidNumber",null,"retrieveDate",retrieveTimeString));
		}

		// build a string representation of the retrieve date string as
		// an ODBC date
		String retrieveDateString = LocaleUtils.formatODBC(new Date(retrieveTime));
		// add the dLastRetrievedDate to the binder
		m_binder.putLocal("dLastRetrievedDate",retrieveDateString);

		// Either list may be absent. The call fails only when both are missing, and the message
		// then names only the completed list.
		DataResultSet completedListRS = (DataResultSet) m_binder.getResultSet(completedList);
		DataResultSet errorListRS = (DataResultSet) m_binder.getResultSet(errorList);
		if ( (completedListRS == null) && (errorListRS == null) )
		{
			throw new ServiceException(LocaleResources.getString(
				"csErmExternalParameterMissing",null,completedList));
		}

		// determine the source key value field to be used
		String docKeyName = "dDocName";
		if ( useLongKeyName == true )
		{
			// use dLongName if hashing is enabled
			docKeyName = "dLongName";
		}

		// A completed list with no rows is accepted; the loop then runs zero times.
		if ( completedListRS != null )
		{
			// rename the "idKey" field to the docName or long name key field
			completedListRS.renameField("idKey",docKeyName);
			String docKey;

			// iterate the completed list
			for(completedListRS.first(); completedListRS.isRowPresent(); completedListRS.next())
			{
				// get the source id key value
				docKey = ResultSetUtils.getValue(completedListRS,docKeyName);
				// With long keys the caller sends the plain long name, and the stored row is
				// matched by its hash, which is still written under dDocName for the update query.
				if ( useLongKeyName == true )
				{
					// get the hash for the long name
					docKey = m_adapterCommonHandler.getHashedKeyValue(docKey);
				}
				// put the key value in the binder as "dDocName"
				m_binder.putLocal("dDocName",docKey);
				// Freeze and unfreeze acknowledgements write separate state and error columns, so
				// one item can carry a freeze result and an unfreeze result independently.
				if ( isFreeze )
				{
					// update the freeze information for the item for the completed freeze list
					m_binder.putLocal("dSourceFreeze","S");
					// Writing an empty error replaces any message left by an earlier failed
					// attempt for the same item, and it also clears the value carried in the
					// binder from the previous row.
					m_binder.putLocal("dSourceFreezeError","");
					// write the last retrieve date and freeze error message
					m_workspace.execute("UItemFreezeStateRetrieveDateByDocNameAndSource",m_binder);
				}
				else
				{
					// update the unfreeze information for the items on the
					// unfreeze completed list
					m_binder.putLocal("dSourceUnFreeze","S");
					m_binder.putLocal("dSourceUnFreezeError","");
					// write the last retrieved date and unfreeze error message
					m_workspace.execute("UItemUnFreezeStateRetrieveDateByDocNameAndSource",m_binder);
				}
			}
		}

		// Unlike the completed list, the error list is skipped when it is empty; the effect is the
		// same.
		if ( (errorListRS != null) && (errorListRS.isEmpty() == false) )
		{
			// rename the "idKey" field to the docName or long name key field
			errorListRS.renameField("idKey",docKeyName);
			String docKey, errorMessage;

			// iterate the error list
			for(errorListRS.first(); errorListRS.isRowPresent(); errorListRS.next())
			{
				// get the source id key value
				docKey = ResultSetUtils.getValue(errorListRS,docKeyName);
				if ( useLongKeyName == true )
				{
					// get the hash for the long name
					docKey = m_adapterCommonHandler.getHashedKeyValue(docKey);
				}
				// put the key value in the binder as "dDocName"
				m_binder.putLocal("dDocName",docKey);
				// get the error message
				errorMessage = ResultSetUtils.getValue(errorListRS,"errorMessage");
				// A null errorMessage is stored as an empty string, so the update query always
				// gets a value.
				if ( errorMessage == null )
				{
					errorMessage = "";
				}
				if ( isFreeze )
				{
					// update the freeze information for the item on the
					// freeze list that contained an error
					m_binder.putLocal("dSourceFreeze","F");
					// Failed items get "F" plus the adapter's message, and completed items get "S"
					// with an empty message. Both go through the same update query and use the
					// dLastRetrievedDate set once above for every row.
					m_binder.putLocal("dSourceFreezeError",errorMessage);
					// write the last retrieved date and freeze error message
					m_workspace.execute("UItemFreezeStateRetrieveDateByDocNameAndSource",m_binder);
				}
				else
				{
					// update the unfreeze information for the items on the
					// unfreeze list that contained an error
					m_binder.putLocal("dSourceUnFreeze","F");
					m_binder.putLocal("dSourceUnFreezeError",errorMessage);
					// write the last retrieved date and unfreeze error message
					m_workspace.execute("UItemUnFreezeStateRetrieveDateByDocNameAndSource",m_binder);
				}
			}
		}
	}

	/**
	 * Determines if there are any items snapped to the provided external
	 * data source that can be disposed.
	 * @param extSourceName external data source name
	 * @return true if there are items snapped to the data source that can be
	 *   disposed, false if there are no items to dispose for the source
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected boolean hasApprovedDispositions(String extSourceName) throws DataException, ServiceException
	{
		// set the getTotalRows binder parameter
		m_binder.putLocal("getTotalRows","1");
		// set the excludeFrozen binder parameter
		m_binder.putLocal("excludeFrozen","1");
		// set the getApprovedSubState binder parameter
		m_binder.putLocal("getApprovedSubState","1");
		// set the result name for the result set
		m_binder.putLocal("resultName","approvedDispCount");
		// create the query name and put it in the binder
		String queryName = extSourceName + "ApprovedDispositionsQuery";
		// The query name comes from the source, for example itemApprovedDispositionsQuery.
		// getTotalRows, excludeFrozen and getApprovedSubState are passed to it as flags, and the
		// first column of the first row is then read as a count.
		m_binder.putLocal("dataSource",queryName);
		// create the result set with the number of approved items
		m_service.doCode("createResultSetFromDataSource");

		// get the unfrozen approved items result set
		DataResultSet approvedDispCountRS = (DataResultSet) m_binder.getResultSet("approvedDispCount");
		// number of rows counted
		int totalRows = 0;
		// A missing set or no current row leaves the count at zero, so the method reports false.
		if ( (approvedDispCountRS != null) && 
			 (approvedDispCountRS.isRowPresent()) )
		{
			// get the first row (only row in set)
			approvedDispCountRS.first();
			// get the count value
			String countStr = approvedDispCountRS.getStringValue(0);
			// The count arrives as text; a non-numeric value parses to 0, so it also reports
			// false.
			totalRows = NumberUtils.parseInteger(countStr,0);
		}
		return ( totalRows > 0 ); //returns true if there are approved dispositions
	}

	/**
	 * Checks to see if there are external freeze/unfreeze items in the external
	 * source table.
	 * @param extSourceName external source
	 * @param isFrozenFlag flag indicating if the items should be
	 *   frozen (1) or unfrozen (0)
	 * @return true if there are external items, false if there are no
	 *   external items in the external table
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected boolean hasExternalFreezeActions(String extSourceName,String isFrozenFlag)
		throws DataException, ServiceException
	{
		// get the beginning date as an epoch value
		String startTimeParam = m_binder.getLocal("beginDate");
		// Uses the same window rules as getExternalFreezeListSub: an empty or unparseable
		// beginDate means epoch zero, and the end is the current time.
		if ( (startTimeParam == null) || (startTimeParam.length() == 0) )
		{
			startTimeParam = "0";
		}
		long startTime;
		try
		{
			startTime = Long.parseLong(startTimeParam);
		}
		catch ( NumberFormatException nfe )
		{
			startTime = 0; // revert to 0 and continue
		}

		// get the current date/time as an epoch value
		long currentTime = (new Date()).getTime();

		// build a string representation of the beginning and end dates as ODBC dates
		String startDateString = LocaleUtils.formatODBC(new Date(startTime));
		String currentDateString = LocaleUtils.formatODBC(new Date(currentTime));

		// set the isFrozen parameter in the binder
		m_binder.putLocal("dIsFrozen",isFrozenFlag);
		// set the start date and end dates in the binder
		m_binder.putLocal("startDate",startDateString);
		// These parameters match getExternalFreezeListSub, so with the same flag and beginDate the
		// count covers the rows a list call would return, apart from time passing between the
		// calls.
		m_binder.putLocal("currentDate",currentDateString);
		// get the total number of rows returned
		m_binder.putLocal("getTotalRows","1");
		// set the result name for the result set
		m_binder.putLocal("resultName","freezeStateCount");
		// create the query name and put it in the binder
		String queryName = extSourceName + "SourceDateFreezeStateQuery";
		// The query is the same source-specific freeze-state query as the list call, made to
		// return a count row through getTotalRows; no MaxQueryRows is set here.
		m_binder.putLocal("dataSource",queryName);
		// create the result set with the number of freeze items found
		m_service.doCode("createResultSetFromDataSource");

		// get the frozen/unfrozen item result set
		DataResultSet freezeStateCountRS = (DataResultSet) m_binder.getResultSet("freezeStateCount");
		// number of rows counted
		int totalRows = 0;
		if ( (freezeStateCountRS != null) && (freezeStateCountRS.isRowPresent()) )
		{
			// get the first row (only row in set)
			freezeStateCountRS.first();
			// get the count value
			String countStr = freezeStateCountRS.getStringValue(0);
			// A non-numeric count becomes 0, and the method then reports no freeze actions.
			totalRows = NumberUtils.parseInteger(countStr,0);
		}
		return ( totalRows > 0 ); // return true if there are freeze items
	}

	/**
	 * Determine if there is Search Request to be processed for the 
	 * datasource provided.
	 *
	 * @param extSourceName name of the datasource setup in external db for 
	 * External Search processing 
	 * @return true of false based on the search request determination
	 */
	protected boolean hasExternalSearchTask(String extSourceName) 
		throws	DataException,ServiceException
	{
		// Search requests are read from the searchRequests result set of the data loaded for
		// externalretentionmanager/search, not from the request binder.
		DataBinder itemBinder = ErmHandler.loadExternalData("externalretentionmanager/search",
				"search");
		DataResultSet searchRequestList = (DataResultSet) itemBinder
					.getResultSet("searchRequests");
		
		// Without that result set, there is nothing pending and the method falls through to false.
		if(searchRequestList != null)
		{
			// Both column indexes are resolved once before the loop and reused for every row.
			int sourceListIndex = ResultSetUtils.getIndexMustExist(searchRequestList,
					"sourceList");
			int searchCompletedIndex = ResultSetUtils.getIndexMustExist(searchRequestList,
					"searchCompletedList");
			for(searchRequestList.first(); searchRequestList.isRowPresent();
					searchRequestList.next())
			{
				
				String sourceList = searchRequestList.getStringValue(sourceListIndex);
				// sourceList is parsed on commas, and the Vector.contains check below compares
				// whole names with equals, so item does not match items.
				Vector sourceArray = StringUtils.parseArrayEx(sourceList,',',',',true);
				if(sourceArray.contains(extSourceName))
				{
					//Check if that the current datasource has already processed this
					//SearchRequest			
					String searchCompletedList =  searchRequestList.getStringValue(
							searchCompletedIndex);
					Vector searchCompletedArray = StringUtils.parseArrayEx(
							searchCompletedList,',',',',true);
					// A request is pending when this source appears in sourceList but not in
					// searchCompletedList. For example, sourceList item,folder with
					// searchCompletedList folder gives true for item and false for folder.
					if((searchCompletedArray ==  null) ||
							(!searchCompletedArray.contains(extSourceName)))
					{
						// Returns at the first pending request; the remaining requests are not
						// examined.
						return true;// A search request has not been processed
					}
				}
			}
		}
		// No search data, no rows, or every matching request already completed by this source all
		// give false.
		return (false);
	}


	/**
	 * Given a <code>DataResultSet</code>, of the meta definition rows, which is returned
	 * by the workspace call of "QmetaDefinitionsByName", this method will 
	 * check each row for a dIsOptionList value of "1" to indicate the field
	 * is an option list. If so, put a result set in the binder, which
	 * enumerates the key, value, label components of the option list.
	 *
	 * @param metaDefinitionRS result set containing rows from query
	 *   "QmetaDefinitionsByName"
	 */
	protected void addOptionListsForResultSetToBinder(
		DataResultSet metaDefinitionRS)
	{
		// go to the first row of the result set
		metaDefinitionRS.first();
		// used to determine if the field is an option list
		String isOptionList;
		// the option list key identifying the option list values
		String optionListKey;
		// result set of option list values
		DataResultSet optionListRS;
		// Walks from the first row to the end, so the cursor of metaDefinitionRS is left past its
		// last row when the method returns.
		while (metaDefinitionRS.isRowPresent())
		{
			// check whether the metadata field is an option list
			isOptionList = ResultSetUtils.getValue(metaDefinitionRS,"dIsOptionList");
			// if an option list
			if ( (isOptionList != null) && (isOptionList.equals("1")) )
			{
				// get the option list key to check for values
				optionListKey = ResultSetUtils.getValue(metaDefinitionRS,"dOptionListKey");
				// Rows flagged as option lists but with an empty or missing dOptionListKey are
				// skipped without error.
				if ( (optionListKey != null) && (optionListKey.length() > 0) )
				{
					// check for and get defined result set for an option list
					optionListRS = getOptionListResultSet(optionListKey);
					// Each list goes into the binder under its own key, so fields sharing a key
					// produce one binder entry, with the later add replacing the earlier one.
					m_binder.addResultSet(optionListKey,optionListRS);
				}
			}
			// go to next row in meta field result set
			metaDefinitionRS.next();
		}
		return;
	}

	/**
	 * Given an <code>optionListKey</code> this method goes into the SharedObjects
	 * tables to fetch the values of the option list and turn them into a result set
	 * for later insertion into the binder.
	 * @param optionListKey name of the option list to fetch from SharedObjects
	 * @return <code>DataResultSet</code> containing the key, value pairs of the
	 *   selected option list
	 */
	protected DataResultSet getOptionListResultSet(String optionListKey)
	{
		// try to get definition table from SharedObjects first
		DataResultSet optionListRS = SharedObjects.getTable(optionListKey);
		// A SharedObjects table with this name is returned as is, whatever its columns. Only when
		// there is no such table is a set built from the option list.
		if (optionListRS == null)
		{
			// build an empty result set for the option list values
			optionListRS = new DataResultSet(
				new String[] {"dValue", "dKey", "dOption", "dTooltip"});
			// try to get the option list from SharedObjects optlists
			Vector optionList = SharedObjects.getOptList(optionListKey);
			// check to see if the option list exists, before iterating
			if (optionList != null)
			{
				// Each option becomes one row whose dValue, dOption and dTooltip all hold the
				// option text and whose dKey is the list name. For example, key colors with
				// options red and blue gives rows (red, colors, red, red) and (blue, colors, blue,
				// blue).
				String optionListValue;
				Vector row;
				for (Enumeration optionEnum=optionList.elements();
					 optionEnum.hasMoreElements(); )
				{
					// get the next option list value
					optionListValue = (String) optionEnum.nextElement();
					// build a row for the result set
					row = new Vector(); // create a new Vector for the values
					row.add(optionListValue); // dValue
					row.add(optionListKey); // dKey
					row.add(optionListValue); // dOption
					row.add(optionListValue); // dTooltip
					optionListRS.addRow(row); // add the row to the result set
				}
			}
		}
		// When neither a table nor an option list exists, the result is an empty four-column set
		// rather than null, so the caller can always add it to the binder.
		return optionListRS;
	}
	
	/**
	 * Appends the series of the result set, with their sub-series and
	 * categories, to the XML file plan.
	 * @param ws
	 * @param xmlFilePlan
	 * @param drset
	 * @param indent
	 * @param checkAccessRights
	 * @param startingPoint
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void recursiveXmlFilePlanSeries(Workspace ws, StringBuffer xmlFilePlan,
		DataResultSet drset, String indent, boolean checkAccessRights, String startingPoint)
			throws ServiceException, DataException
	{
		// Recursion ends at a null or empty set, which is what a series without children produces.
		if ((drset == null) || drset.isEmpty())
		{
			return;
		}
		Vector row;
		String seriesID;

		// Column names are read once per set, and each row's values are later paired with them by
		// position.
		Vector columns = RecordsProcessingUtils.getResultSetColumnNames(drset);
		ResultSet rset;
		drset.first();
		while (drset.isRowPresent())
		{
			row = drset.getCurrentRowValues();
			seriesID = ResultSetUtils.getValue(drset, "dSeriesID");
			
			// If "startingPoint" is set, we are interested in a particular series
			// and its sub-series and categories. We ignore all other series
			// (including the siblings of startingPoint).
			boolean done = false;
			// When startingPoint names a series, all other rows at this level are skipped and the
			// loop stops after that series. If no row matches, nothing is written. Recursive calls
			// pass null, so everything beneath the chosen series is emitted.
			if (startingPoint != null && startingPoint.length() > 0)
			{
				if (startingPoint.equals(seriesID))
					done = true; // This is the deepest level we will get to.
				else
				{
					drset.next();
					continue;
				}
			}

			// Each Series element holds its fields, then its child Series, then its Category
			// elements, and each level adds one space of indent. Series themselves get no read
			// check; checkAccessRights only applies to categories and folders.
			xmlFilePlan.append(indent + "<Series>\n");
			// Add the fields and values to the planXML.
			appendXmlFields(xmlFilePlan, columns, row, drset, indent+" ", true);

			// Look for sub-series.
			m_binder.putLocal("dSeriesID", seriesID);
			
			// The child-series query reads dSeriesID from the shared binder, so the local must
			// hold this row's ID just before the query runs.
			rset = ws.createResultSet("QchildSeries", m_binder);
			DataResultSet seriesRS = new DataResultSet();
			// The recursive methods take a DataResultSet, so the workspace result is copied into
			// one before it is handed down.
			seriesRS.copy(rset);
			recursiveXmlFilePlanSeries(ws, xmlFilePlan, seriesRS, indent + " ", checkAccessRights, null);
			
			// Find all the categories under this series and add them.
			m_binder.putLocal("dSeriesID", seriesID);
			// dSeriesID had to be set again above, because the recursive call overwrote it with
			// the IDs of child series.
			rset = ws.createResultSet("QseriesCategoriesMeta", m_binder);
			DataResultSet categoryRS = new DataResultSet();
			categoryRS.copy(rset);
			// Categories are passed with no startingPoint, so every readable category of this
			// series is included.
			recursiveXmlFilePlanCategory(ws, xmlFilePlan, categoryRS, indent + " ", checkAccessRights, null);
			
			xmlFilePlan.append(indent + "</Series>\n");
			
			// Once the chosen series is written, its remaining siblings are not scanned.
			if (done)
				break;
			drset.next();
		}
	}

	/**
	 * Appends the categories of the result set, with their folders, to the
	 * XML file plan.
	 * @param ws
	 * @param xmlFilePlan
	 * @param drset
	 * @param indent
	 * @param checkAccessRights
	 * @param startingPoint
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void recursiveXmlFilePlanCategory(Workspace ws, StringBuffer xmlFilePlan, 
		DataResultSet drset, String indent, boolean checkAccessRights, String startingPoint)
			throws ServiceException, DataException
	{
		if ((drset == null) || drset.isEmpty())
		{
			return;
		}
				
		Vector row;
		String categoryID;
		ResultSet rset;

		if (checkAccessRights)
		{
			// The privilege call runs on the whole set before the loop, and the loop then reads
			// each row's hasReadAccess value. The column names are read after this call, so any
			// field it adds is also written into the XML.
			m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, true, true, false);
		}
		Vector columns = RecordsProcessingUtils.getResultSetColumnNames(drset);
		
		drset.first();
		while (drset.isRowPresent())
		{
			row = drset.getCurrentRowValues();
			categoryID = ResultSetUtils.getValue(drset, "dCategoryID");

			// If "startingPoint" is set, we are interested in a particular category
			// and its folders. We ignore all other categories
			// (including the siblings of startingPoint).
			boolean done = false;
			// This follows the same startingPoint rule as for series, applied to dCategoryID.
			if (startingPoint != null && startingPoint.length() > 0)
			{
				if (startingPoint.equals(categoryID))
					done = true; // This is the deepest level we will get to.
				else
				{
					drset.next();
					continue;
				}
			}

			// Check if the user has read permission on this category.
			if (checkAccessRights)
			{
				// Only the exact value "1" counts as readable. Any other value skips the category
				// and everything below it, even when it is the startingPoint, and in that case
				// nothing is written.
				String readRights = ResultSetUtils.getValue(drset, "hasReadAccess");
				if (!readRights.equals("1"))
				{
					drset.next();
					continue;
				}
			}			
			
			// A Category element holds its fields, then a dispInfoURL element, then its Folder
			// elements.
			xmlFilePlan.append(indent + "<Category>\n");
			// Add the fields and values to the planXML.
			appendXmlFields(xmlFilePlan, columns, row, drset, indent+" ", true);
			
			Vector dispInfoURLcolumn = new Vector();
			dispInfoURLcolumn.add("dispInfoURL");
			
			Vector dispInfoURLrow = new Vector();
			// The link is the CGI web URL plus a query string for the category dispositions form
			// with this dCategoryID; for example, category 42 ends with &dCategoryID=42.
			String webRoot = DirectoryLocator.getCgiWebUrl(true); 
			String docInfoCgiPath = webRoot + 
				"?IdcService=INFO_CATEGORY_DISPOSITIONS_FORM&dCategoryID=" + categoryID;
				dispInfoURLrow.add(docInfoCgiPath);
				// The URL goes through appendXmlFields as a one-column list, so it gets the same
				// escaping as every other value.
				appendXmlFields (xmlFilePlan, dispInfoURLcolumn, dispInfoURLrow,
						drset, indent + " ", true);
			
			m_binder.putLocal("dCategoryID", categoryID);
			// The folders query takes the category ID from the binder, so it is set per row just
			// before the query.
			rset = ws.createResultSet("QcategoryFoldersMeta", m_binder);
			DataResultSet categoryRS = new DataResultSet();
			categoryRS.copy(rset);
			recursiveXmlFilePlanFolders(ws, xmlFilePlan, categoryRS, indent + " ", checkAccessRights);

			xmlFilePlan.append(indent + "</Category>\n");

			if (done)
				break;
			drset.next();
		}
	}

	/**
	 * Appends the folders of the result set, with their child folders, to
	 * the XML file plan.
	 * 
	 * @param ws
	 * @param xmlFilePlan
	 * @param drset
	 * @param indent
	 * @param checkAccessRights
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void recursiveXmlFilePlanFolders(Workspace ws, StringBuffer xmlFilePlan,
		DataResultSet drset, String indent, boolean checkAccessRights)
			throws ServiceException, DataException
	{
		// Recursion stops at a null or empty set, which is what a folder without child folders
		// produces.
		if ((drset == null) || drset.isEmpty())
		{
			return;
		}

		if (checkAccessRights)
		{
			// Privileges are computed for the whole folder set before the loop, just as for
			// categories.
			m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, true, true, false);
		}
		Vector columns = RecordsProcessingUtils.getResultSetColumnNames(drset);
		ResultSet rset;
		Vector row;
		String folderID;

		drset.first();
		while (drset.isRowPresent())
		{
			// If access rights are being checked then check if the
			// user has read rights on this folder.
			if (checkAccessRights)
			{
				// An unreadable folder is skipped together with all its child folders, because
				// recursion only happens for folders that are emitted.
				String readRights = ResultSetUtils.getValue(drset, "hasReadAccess");
				if (!readRights.equals("1"))
				{
					drset.next();
					continue;
				}
			}
			
			// Row values and the ID are read only after the access check, so skipped folders do no
			// further work.
			row = drset.getCurrentRowValues();
			folderID = ResultSetUtils.getValue(drset, "dFolderID");
			
			xmlFilePlan.append(indent + "<Folder>\n");
			// Add the fields and values to the planXML.
			appendXmlFields(xmlFilePlan, columns, row, drset, indent+" ", true);
			
			// Find children folders of this folder.
			m_binder.putLocal("dFolderID", folderID);
			// Deeper levels overwrite dFolderID in the binder, but it is set again before each
			// query, so every query sees the right parent.
			rset = ws.createResultSet("QchildFoldersMeta", m_binder);
			DataResultSet folderRS = new DataResultSet();
			folderRS.copy(rset);
			// checkAccessRights is passed down unchanged, so every nested folder set gets its own
			// privilege pass.
			recursiveXmlFilePlanFolders(ws, xmlFilePlan, folderRS, indent + " ", checkAccessRights);			

			xmlFilePlan.append(indent + "</Folder>\n");
			drset.next();
		}
	}

	/**
	 * Appends all fields as tags to the current XML doc.
	 *
	 * @param xmlFilePlan the XML doc to append the tags to.
	 * @param columns vector of column names.
	 * @param row vector of row values.
	 * @param drset result set with all the row information.
	 * @param indent the amount of indentation to add to the xml tags.  This is
	 *   important for making the resulting xml doc readable.
	 * @param isUseUTCDateFormat true if the dates should be formatted using the
	 *   UTC date format (Displayable date format), false if the ODBC date format
	 *   should be used (Index date format)
	 */
	protected void appendXmlFields(StringBuffer xmlFilePlan, Vector columns,
		Vector row, DataResultSet drset, String indent, boolean isUseUTCDateFormat) 
	{
		// Delegates with isIncludeFieldTypeAttribute false, so date values are still reformatted
		// but no fieldType attribute is written.
		appendXmlFields(xmlFilePlan, columns, row, drset, indent, isUseUTCDateFormat, false);
	}

	/**
	 * Appends all fields as tags to the current XML doc. Will add a fieldType
	 * attribute to date fields by option.
	 *
	 * @param xmlFilePlan the XML doc to append the tags to.
	 * @param columns vector of column names.
	 * @param row vector of row values.
	 * @param drset result set with all the row information.
	 * @param indent the amount of indentation to add to the xml tags.  This is
	 *   important for making the resulting xml doc readable.
	 * @param isUseUTCDateFormat true if the dates should be formatted using the
	 *   UTC date format (Displayable date format), false if the ODBC date format
	 *   should be used (Index date format)
	 * @param isIncludeFieldTypeAttribute true if date fields get a
	 *   fieldType="date" attribute
	 */
	protected void appendXmlFields(StringBuffer xmlFilePlan, Vector columns, 
		Vector row, DataResultSet drset, String indent, boolean isUseUTCDateFormat, 
		boolean isIncludeFieldTypeAttribute) 
	{
		String fieldName, fieldValue;
		IdcDateFormat dateFormat;
		Date dte;
		String fieldTypeAttrib;
		// adds attribute indicating the field uses the date format
		boolean isDateField;

		// columns and row are paired by index, so row must hold at least as many values as
		// columns, as it does when both come from the same set.
		int numColumns = columns.size();
		for (int index = 0; index < numColumns; ++index)
		{
			fieldName = (String) columns.elementAt(index);
			fieldValue = (String) row.elementAt(index);
			// dIsNonRecordsCategory is not taken from the row but recomputed from two other fields
			// at drset's current row, so drset must sit on the row being written.
			if (fieldName.equals("dIsNonRecordsCategory"))
			{
				fieldValue = determineIsNonRecordsCategoryValue(drset);
			}

			// check to see if the field is a date field and, if so,
			// reformat the date to match the format in the export result
			// set file otherwise just the default Locale ODBC date will
			// be shown.
			isDateField = false;
			// The type comes from drset's field info by name. A date value is parsed with drset's
			// own date format and then rewritten in an ODBC form, so every date in the output has
			// one layout.
			FieldInfo fi = new FieldInfo();
			drset.getFieldInfo(fieldName, fi);
			if (fi.m_type == 5) // date field type
			{
				isDateField = true;
				dateFormat = drset.getDateFormat();
				try
				{
					dte = dateFormat.parseDate(fieldValue, null, null);
					if (isUseUTCDateFormat)
					{
						// use UTC
						fieldValue = LocaleResources.m_utcOdbcFormat.format(dte);
					}
					else
					{
						// use local time zone
						fieldValue = LocaleResources.m_odbcFormat.format(dte);
					}
				}
				catch (ParseStringException e)
				{
					// do nothing, keep the value as it is
				}
			}
			// The attribute is written only when both flags hold; for example, a date column
			// dReviewDate then gives <dReviewDate fieldType="date">. A date that fails to parse
			// keeps its original text but still gets the attribute.
			fieldTypeAttrib = "";
			if (isDateField && isIncludeFieldTypeAttribute) {
				fieldTypeAttrib = " fieldType=\"date\"";
			}
			// Only the value is escaped; field names come straight from the result set columns and
			// are used as tag names unchanged.
			fieldValue = StringUtils.encodeXmlEscapeSequence(fieldValue);
			xmlFilePlan.append(indent + "<" + fieldName + fieldTypeAttrib + ">" 
				+ fieldValue + "</" + fieldName + ">\n");
		}
	}
	
	/**
	 * Returns "1" if dIsNoDeleteCategory and the dIsNoEditCategory for the
	 * result set are both Off, otherwise "0"
	 * @param drset <Code>DataResultSet</code> to get two fields from
	 * @return String
	 */
	protected String determineIsNonRecordsCategoryValue(DataResultSet drset)
	{
		// Each flag converts with false as the default. The result is "1" only when neither flag
		// reads as true, so if either is true the field is written as "0".
		boolean isNoDeleteCategory = StringUtils.convertToBool(
			drset.getStringValueByName("dIsNoDeleteCategory"), false);
		boolean isNoEditCategory = StringUtils.convertToBool(
			drset.getStringValueByName("dIsNoEditCategory"), false);
		
		if (isNoDeleteCategory || isNoEditCategory)
		{
			return "0";
		}
		return "1";
	}

	/**
	 * Set the key value identified by the provided external data source to
	 * the special field.  The external key field is determined by checking
	 * the external source field mappings.
	 * @param dSource data source
	 * @param keyValue key value
	 */
	protected void setKeyValueToExternalMappedKey(String dSource,String keyValue)
		throws DataException, ServiceException
	{
		// A null key is ignored, but an empty string is still written under the mapped field.
		if ( keyValue == null ) // return if no key value
		{
			return;
		}

		// determine if the external source wants to use the longer key name for non-RM items (doc name)
		boolean useLongKeyName = isUseLongKeyName(dSource);
		String extKeyName = getMappedKeyNameField(dSource,useLongKeyName);
		// When the source has no mapped key field, nothing is written and no error is raised;
		// convertExternalMappedKeyToNameAnddID throws in that same case.
		if ( extKeyName != null )
		{
			// add the key value to the binder under the mapped external key name
			m_binder.putLocal(extKeyName,keyValue);
		}
	}

	/**
	 * Determine the external key name field and map it to the internal key
	 * name field.  Perform additional validation using a validateKeys() to
	 * get additional validation.
	 * 
	 * The retrieved internal key information is returned in the binder.
	 * @param dSource data source
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void convertExternalMappedKeyToNameAnddID(String dSource) 
		throws DataException, ServiceException
	{
		// default conversion is to not save the results to the binder
		convertExternalMappedKeyToNameAnddID(dSource, false);
	}

	/**
	 * Determine the external key name field and map it to the internal key
	 * name field.  Perform additional validation using a validateKeys() to
	 * get additional validation.
	 * 
	 * The retrieved internal key information is returned in the binder.
	 * @param dSource data source
	 * @param saveToBinder if true, the source data is saved to the binder
	 *   as the EXTERNAL_TABLE_INFO result set
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void convertExternalMappedKeyToNameAnddID(String dSource, boolean saveToBinder) 
		throws DataException, ServiceException
	{
		// determine if the external source wants to use the longer key name for non-RM items (doc name)
		boolean useLongKeyName = isUseLongKeyName(dSource);
		// Resolves the key mode and the mapped field name from the source before delegating, so
		// the caller only supplies dSource, with the value already placed under that mapped name.
		String extKeyName = getMappedKeyNameField(dSource,useLongKeyName);
		convertExternalMappedKeyToNameAnddID(dSource,useLongKeyName,extKeyName, 
			saveToBinder);
	}

	/**
	 * Determine the external key name field and map it to the internal key
	 * name field.  Perform additional validation using a validateKeys() to
	 * get additional validation.
	 * 
	 * The retrieved internal key information is returned in the binder.
	 * @param dSource data source
	 * @param useLongKeyName determines if long key names should be used when
	 *   retrieving non-RM items
	 * @param extKeyName external key name field name
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void convertExternalMappedKeyToNameAnddID(String dSource,
			boolean useLongKeyName, String extKeyName)
		throws DataException, ServiceException
	{
		// default conversion is to not save the results to the binder
		convertExternalMappedKeyToNameAnddID(dSource, useLongKeyName, extKeyName, 
			false);
	}

	/**
	 * Determine the external key name field and map it to the internal key
	 * name field.  Perform additional validation using a validateKeys() to
	 * get additional validation
	 * 
	 * The retrieved internal key information is returned in the binder.
	 * @param dSource data source
	 * @param useLongKeyName determines if long key names should be used when
	 *   retrieving non-RM items
	 * @param extKeyName external key name field name
	 * @param saveToBinder if true, the source data should be saved to the
	 *   binder as a result set
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void convertExternalMappedKeyToNameAnddID(String dSource,
			boolean useLongKeyName, String extKeyName, boolean saveToBinder)
		throws DataException, ServiceException
	{
		// get the name of the id key, either dDocName, or dLongName
		String rmKeyName = "dDocName";
		// The same flag picks both the internal key local written below and which pair of lookup
		// queries is used.
		if ( useLongKeyName == true )
		{
			// use dLongName if hashing is enabled
			rmKeyName = "dLongName";
		}

		// A missing mapping fails with the internal key name in the message, for example dLongName
		// when long keys are on.
		if ( extKeyName == null )
		{
			throw new ServiceException(LocaleResources.getString("csErmFieldNotMapped",null,rmKeyName));
		}

		// look up the mapped external name, which can be either dDocName or
		// dLongName
		String keyNameValue = m_binder.getLocal(extKeyName);
		// The value must already be in the binder under the external field name, which is where
		// setKeyValueToExternalMappedKey writes it.
		if ( (keyNameValue == null) || (keyNameValue.length() == 0) )
		{
			throw new ServiceException(LocaleResources.getString("csErmNoItemKeyValue",m_service));
		}

		// put the value in the either dDocName or dLongName (rmKeyName) binder
		// parameter to get the ID name for the dSource
		m_binder.putLocal(rmKeyName,keyNameValue);

		// validate the key value placed in the binder
		validateKeys(useLongKeyName);

		// Four query names are built from the source name: the DocInfo pair when saveToBinder is
		// true, the Item pair otherwise. For example, source item with long keys and no save gives
		// itemQexternalItemByLongName.
		String query = null;
		if (saveToBinder) 
		{
			// grab all of the cols
			if ( useLongKeyName == true )
			{
				query = dSource + "QexternalDocInfoByLongName";
			}
			else
			{
				query = dSource + "QexternalDocInfoByName";
			}
		}
		else
		{
			// just grab the ID
			if ( useLongKeyName == true )
			{
				query = dSource + "QexternalItemByLongName";
			}
			else
			{
				query = dSource + "QexternalItemByName";
			}
		}

		// load the external source meta information
		ResultSet rset = m_workspace.createResultSet(query,m_binder);
		// No matching row fails the call with the key value in the message, before any dID is
		// written to the binder.
		if ( rset.isRowPresent() == false)
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalItemDoesNotExist",null,keyNameValue));
		}

		// Copying into a DataResultSet lets the row be read with ResultSetUtils and, when
		// requested, stored in the binder.
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		drset.first();
		// put the item's dID in the binder
		String dID = ResultSetUtils.getValue(drset,"dID");
		// Only the first row's dID is used if the query returns several.
		m_binder.putLocal("dID",dID);
		if (saveToBinder) 
		{
			// The whole copied set is stored, including any rows beyond the first.
			m_binder.addResultSet("EXTERNAL_TABLE_INFO", drset);
		}
		return;
	}


	protected boolean isUseLongKeyName(final String dSource)
	{
		final DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		final Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], dSource);

		boolean useLongKeyName = false;

		if (sourceRow != null)
		{
			final String keySize = ResultSetUtils
					.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[7]);

			if (keySize != null)
			{
				if (keySize.length() > 0)
				{
					useLongKeyName = true;
				}
			}
		}
		return useLongKeyName;
	}

	protected boolean hasExtraMetaDataField(final String dSource)
	{
		final DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		final Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], dSource);

		boolean hasExtraMetaDataField = false;

		if (sourceRow != null)
		{
			final String hasExtraMetaDataFieldString = ResultSetUtils
					.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[10]);

			if (hasExtraMetaDataFieldString != null)
			{
				if (hasExtraMetaDataFieldString.equals("1"))
				{
					hasExtraMetaDataField = true;
				}
			}
		}

		return hasExtraMetaDataField;
	}


	protected boolean needToHandleExtraMetaData(final String dSource)
	{
		if (hasExtraMetaDataField(dSource) == true)
		{
			final String extraMetaData = m_binder.getLocal("dExtraMetaData");
			if (extraMetaData != null)
			{
				if (extraMetaData.length() > 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	protected String getBlockSize(final String dSource)
	{

		String maxBlockSizeString = SharedObjects.getEnvironmentValue("ExternalDefaultBlockSize");
		int maxBlockSize = 0;
		if (maxBlockSizeString != null)
		{
			if (maxBlockSizeString.length() > 0)
			{
				try
				{
					maxBlockSize = Integer.parseInt(maxBlockSizeString);
				}
				catch (Throwable e)
				{
				}
			}
		}
		if (maxBlockSize <= 0)
		{
			maxBlockSize = 10000;
			maxBlockSizeString = "10000";
		}

		final DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		final Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], dSource);

		String sourceBlockSizeString = "0";
		int sourceBlockSize = 0;

		if (sourceRow != null)
		{
			sourceBlockSizeString = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[6]);

			if (sourceBlockSizeString != null)
			{
				if (sourceBlockSizeString.length() > 0)
				{
					try
					{
						sourceBlockSize = Integer.parseInt(sourceBlockSizeString);
					}
					catch (Throwable e)
					{
					}
				}
			}
		}
		if (sourceBlockSize > 0 && sourceBlockSize < maxBlockSize)
		{
			return sourceBlockSizeString;
		}
		else
		{
			return maxBlockSizeString;
		}
	}


	protected String getMappedKeyNameField(final String dSource, final boolean useLongKeyName)
			throws DataException
	{
		final String mapSetName = dSource + "Map";
		final DataResultSet mapSet = SharedObjects.getTable(mapSetName);

		String rmKeyName = "dDocName";
		if (useLongKeyName == true)
		{
			rmKeyName = "dLongName";
		}

		if (mapSet != null)
		{
			final FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet, AdapterConstants.m_mapColumnKeys, true);
			for (mapSet.first(); mapSet.isRowPresent(); mapSet.next())
			{
				final String fieldName = mapSet.getStringValue(fi[0].m_index);
				final String extFieldName = mapSet.getStringValue(fi[1].m_index);
				if (fieldName.equals(rmKeyName))
				{
					if (extFieldName.equals("") == false)
					{
						return extFieldName;
					}
				}
			}
		}

		return null;
	}


	protected String getMappedFieldName(final String dSource, final String externalColumnName)
			throws DataException
	{
		final String mapSetName = dSource + "Map";
		final DataResultSet mapSet = SharedObjects.getTable(mapSetName);
		if (mapSet != null)
		{
			final FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet, AdapterConstants.m_mapColumnKeys, true);
			for (mapSet.first(); mapSet.isRowPresent(); mapSet.next())
			{
				final String fieldName = mapSet.getStringValue(fi[0].m_index);
				final String extFieldName = mapSet.getStringValue(fi[1].m_index);
				if (extFieldName.equals(externalColumnName))
				{
					if (fieldName.equals("") == false)
					{
						return fieldName;
					}
				}
			}
		}

		return null;

	}

	protected String getMappedExternalFieldName(final String dSource, final String rmColumnName)
	{
		final String mapSetName = dSource + "Map";
		final DataResultSet mapSet = SharedObjects.getTable(mapSetName);
		if (mapSet != null)
		{
			final Vector sourceRow = AdapterUtils.findRowFromDataResultSet(mapSet, AdapterConstants.m_mapColumnKeys[0], rmColumnName);
			if (sourceRow != null)
			{
				final String externalColumnName = ResultSetUtils.getValue(mapSet, AdapterConstants.m_mapColumnKeys[1]);
				if (externalColumnName != null)
				{
					if (externalColumnName.length() > 0)
					{
						return externalColumnName;
					}
				}
			}
		}
		return null;
	}

	protected String getExternalCustomColumnName(final String dSource, final String rmColumnName)
			throws DataException
	{

		final String customSetName = dSource + "CustomMetaDefinition";
		final DataResultSet customSet = SharedObjects.getTable(customSetName);
		if (customSet != null)
		{
			final Vector sourceRow = AdapterUtils.findRowFromDataResultSet(customSet, "dName", rmColumnName);
			if (sourceRow != null)
			{
				if (rmColumnName.startsWith("x") && rmColumnName.length() > 1)
				{
					final String extFieldName = rmColumnName.substring(1);

					return extFieldName;
				}
			}
		}

		return null;

	}


	public void updateMapCustomCrossLinks(final String extSourceName, final DataBinder dBinder)
			throws DataException
	{

		final String mapName = extSourceName + "Map";
		final String customName = extSourceName + "CustomMetaDefinition";

		final DataResultSet externalFieldMapRS = (DataResultSet) dBinder.getResultSet(mapName);
		final DataResultSet externalCustomMetaDefinitionRS = (DataResultSet) dBinder.getResultSet(customName);


		if (externalFieldMapRS != null)
		{
			if (externalFieldMapRS.getNumRows() > 0)
			{
				if (externalCustomMetaDefinitionRS != null)
				{
					if (externalCustomMetaDefinitionRS.getNumRows() > 0)
					{

						final FieldInfo[] fi = ResultSetUtils
								.createInfoList(externalFieldMapRS, AdapterConstants.m_mapColumnKeys, true);

						for (externalFieldMapRS.first(); externalFieldMapRS.isRowPresent(); externalFieldMapRS.next())
						{
							final String extFieldName = externalFieldMapRS.getStringValue(fi[1].m_index);

							final Vector row = AdapterUtils
									.findRowFromDataResultSet(externalCustomMetaDefinitionRS, "dName", "x" + extFieldName);

							if (row == null)
							{
								AdapterUtils.setCurrentValueForDataResultSet(externalFieldMapRS,
										AdapterConstants.m_mapColumnKeys[3], "0");
							}
							else
							{
								AdapterUtils.setCurrentValueForDataResultSet(externalFieldMapRS,
										AdapterConstants.m_mapColumnKeys[3], "1");
							}

						}
					}
				}
			}
		}
	}

	protected DataResultSet reduceToExternalColumns(final String dSource, final DataResultSet externalItemInfoRS)
			throws DataException
	{
		final ArrayList fieldColumns = new ArrayList();

		final String mapSetName = dSource + "Map";
		final DataResultSet mapSet = SharedObjects.getTable(mapSetName);

		if (mapSet != null)
		{
			final FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet, AdapterConstants.m_mapColumnKeys, true);
			for (mapSet.first(); mapSet.isRowPresent(); mapSet.next())
			{
				final String fieldName = mapSet.getStringValue(fi[0].m_index);
				fieldColumns.add(fieldName);
			}
		}

		final String customSetName = dSource + "CustomMetaDefinition";
		final DataResultSet customSet = SharedObjects.getTable(customSetName);
		if (customSet != null)
		{
			final FieldInfo fi = new FieldInfo();
			customSet.getFieldInfo("dName", fi);
			for (customSet.first(); customSet.isRowPresent(); customSet.next())
			{
				final String fieldName = customSet.getStringValue(fi.m_index);
				fieldColumns.add(fieldName);
			}
		}

		final int numFields = fieldColumns.size();
		final String[] fieldColumnList = new String[numFields];

		for (int index = 0; index < numFields; index++)
		{
			final String fieldName = (String) fieldColumns.get(index);
			fieldColumnList[index] = fieldName;
		}

		final DataResultSet reducedRS = new DataResultSet(fieldColumnList);
		reducedRS.merge(null, externalItemInfoRS, false);

		return reducedRS;

	}

	public DataResultSet createResultSetForKeyWithBatchErrors(final Workspace ws, final DataResultSet originalRS,
			final String keyName, final String queryName, final DataResultSet returnedErrorRS)
			throws DataException
	{
		final DataBinder dBinder = new DataBinder();

		final DataResultSet dataRS = new DataResultSet();

		boolean firstQuery = true;

		for (originalRS.first(); originalRS.isRowPresent(); originalRS.next())
		{
			final String keyValue = ResultSetUtils.getValue(originalRS, keyName);

			if (keyValue == null)
			{
				throw new DataException(
						LocaleResources.getString("csErmUnNamedResultSetMissingField", null, keyName));
			}
			dBinder.putLocal(keyName, keyValue);

			final ResultSet rset = ws.createResultSet(queryName, dBinder);

			if (rset.isRowPresent())
			{
				if (firstQuery == true)
				{
					dataRS.copy(rset);

					firstQuery = false;
				}
				else
				{
					dataRS.merge(null, rset, false);
				}
			}
			else
			{
				final Vector row = new Vector();
				row.add(keyValue);
				row.add("101");
				row.add(LocaleResources.getString("csErmSpecifiedItemDoesNotExist", m_service));
				returnedErrorRS.addRow(row);
			}
		}
		return dataRS;
	}

	public void validateKeyAndNamespaceUniqueness(final String extSourceName, final String namespace,
			final boolean useLongKeyName)
			throws ServiceException, DataException
	{
		if (namespace != null)
		{
			final String keyValue = m_adapterCommonHandler.getHashedKeyValue(extSourceName, useLongKeyName, true);
			if (useLongKeyName)
			{
				m_binder.putLocal("dDocName", keyValue);
			}

			final String externalNamespaceSourceName = m_adapterCommonHandler
					.lookupExternalNamespaceSourceName(namespace, keyValue, false);

			if (externalNamespaceSourceName != null)
			{
				String externalKeyValue = keyValue;
				if (useLongKeyName)
				{
					externalKeyValue = m_adapterCommonHandler.getKeyValue(extSourceName, useLongKeyName, true);
				}
				throw new ServiceException(LocaleResources
						.getString("csErmExternalItemAlreadyExistsInNamespace", null, externalKeyValue, namespace));
			}
		}
	}

	public void convertKeyValueForNamespaceToDocNameSourceAnddID(final String namespace, final String extSourceName,
			final boolean useLongKeyName)
			throws DataException, ServiceException
	{
		if (namespace != null)
		{
			final String keyValue = m_adapterCommonHandler.getHashedKeyValue(extSourceName, useLongKeyName, true);

			final DataResultSet drset = m_adapterCommonHandler.findItemForNamespace(namespace, keyValue);

			if (drset == null || drset.isEmpty())
			{
				String externalKeyValue = keyValue;
				if (useLongKeyName)
				{
					externalKeyValue = m_adapterCommonHandler.getKeyValue(extSourceName, useLongKeyName, true);
				}
				throw new ServiceException(LocaleResources.getString("csErmExternalItemDoesNotExist", null, externalKeyValue));
			}
			else
			{

				drset.first();
				final String dSource = ResultSetUtils.getValue(drset, "dSource");
				final String dID = ResultSetUtils.getValue(drset, "dID");

				m_binder.putLocal("dSource", dSource);
				m_binder.putLocal("dID", dID);
				if (useLongKeyName)
				{
					m_binder.putLocal("dDocName", keyValue);
				}
			}
		}
	}


	//Dispatches one batch sub-task according to its batchType
	public void processExternalBatchSubTask()
			throws DataException, ServiceException
	{
		final String batchType = m_binder.getLocal("batchType");
		final String dSource = m_binder.getLocal("dSource");

		//Run the batch as an internal system user
		final UserData userData = m_service.getUserData();
		if (userData != null)
		{
			userData.setProperty("isInternalSystemUser", "1");
		}

		m_service.setConditionVar("IsExternalBatch", true);

		if (batchType.equalsIgnoreCase("deletePattern"))
		{
			handleBatchDeleteByPattern(dSource);
		}

		else if (batchType.equalsIgnoreCase("uploadArchive"))
		{
			handleBatchUploadArchive(dSource);
		}

		else
		{
			final DataResultSet batchListRS = (DataResultSet) m_binder.getResultSet("batchList");

			if (batchType.equalsIgnoreCase("checkin"))
			{
				handleBatchCheckin(dSource, batchListRS);
			}
			else if (batchType.equalsIgnoreCase("checkinORupdate"))
			{
				handleBatchCheckinOrEdit(dSource, batchListRS);
			}
			else if (batchType.equalsIgnoreCase("update"))
			{
				handleBatchEdit(dSource, batchListRS);
			}
			else if (batchType.equalsIgnoreCase("delete"))
			{
				handleBatchDelete(dSource, batchListRS);
			}
		}
	}


	protected void handleBatchUploadArchive(final String extSourceName)
			throws DataException, ServiceException
	{
		final Properties oldLocalData = (Properties) m_binder.getLocalData().clone();

		boolean hasError = false;
		final DataResultSet batchErrorRS = new DataResultSet(new String[]{"idKey", "errorCode", "errorMessage"});

		final String dispID = m_binder.getLocal("dispID");

		final DataResultSet dispositionCompletedList = (DataResultSet) m_binder.getResultSet("dispositionCompletedList");

		final DataResultSet dispositionErrors = (DataResultSet) m_binder.getResultSet("dispositionErrors");

		final String archiveFilePath = m_binder.getLocal("archiveFile:path");

		final DataBinder dBinder = ZipFunctions.extractFileAsDataBinder(archiveFilePath, "index.hda");
		final DataResultSet docRS = (DataResultSet) dBinder.getResultSet("FileMap");

		final HashMap fileNameList = new HashMap();

		for (docRS.first(); docRS.isRowPresent(); docRS.next())
		{
			final String fileName = ResultSetUtils.getValue(docRS, "filename");
			final String idKey = ResultSetUtils.getValue(docRS, "idKey");


			fileNameList.put(idKey, fileName);
		}

		//Get the information (by idKey) from the completed list
		final boolean useLongKeyName = isUseLongKeyName(extSourceName);
		String queryName = extSourceName + "QexternalDocInfoByName";
		String docKeyName = "dDocName";

		if (useLongKeyName)
		{
			queryName = extSourceName + "QexternalDocInfoByLongName";
			docKeyName = "dLongName";
		}

		final String archiveFormat = "hda";

		dispositionCompletedList.renameField("idKey", docKeyName);

		final DataResultSet externalRecordList = createResultSetForKeyWithBatchErrors(m_workspace, dispositionCompletedList,
				docKeyName, queryName, batchErrorRS);

		long numItemsProcessed = 0;

		if (externalRecordList != null)
		{
			if (externalRecordList.isEmpty() == false)
			{
				final Properties props = new Properties();
				props.put("archiveFormat", archiveFormat);
				props.put("tableName", getSourceTableName(extSourceName) + "RS");
				props.put("sourceName", extSourceName);
				props.put("archiveFilePath", archiveFilePath);
				props.put("docKeyName", docKeyName);
				props.put("dDispositionID", dispID);


				final int keyIndex = ResultSetUtils.getIndexMustExist(externalRecordList, docKeyName);

				for (externalRecordList.first(); externalRecordList.isRowPresent(); externalRecordList.next())
				{
					final String idKey = externalRecordList.getStringValue(keyIndex);

					final String fileName = (String) fileNameList.get(idKey);

					props.put("idKey", idKey);
					props.put("fileName", fileName);

					final DataResultSet infoSet = new DataResultSet();
					infoSet.copyFieldInfo(externalRecordList);
					infoSet.addRowWithList(externalRecordList.getCurrentRowAsList());

					exportExternalRecordToStorageWithDataAndBatchErrors(infoSet, props, batchErrorRS);

					numItemsProcessed++;
				}

			}
		}
		//Get the errors from the dispositionErrors list
		if (dispositionErrors != null)
		{
			if (dispositionErrors.isEmpty() == false)
			{
				dispositionErrors.renameField("idKey", docKeyName);
				final DataResultSet externalErrorList = createResultSetForKeyWithBatchErrors(m_workspace, dispositionErrors,
						docKeyName, queryName, batchErrorRS);

				//Mark them with the error state

				final HashMap errorMessageList = new HashMap();

				for (dispositionErrors.first(); dispositionErrors.isRowPresent(); dispositionErrors.next())
				{
					final String errorMessage = ResultSetUtils.getValue(dispositionErrors, "errorMessage");
					final String idKey = ResultSetUtils.getValue(dispositionErrors, docKeyName);


					errorMessageList.put(idKey, errorMessage);
				}
				updateDispositionState(m_workspace, extSourceName, dispID, externalErrorList, "E", docKeyName, errorMessageList);
			}
		}

		final HashMap timerHash = (HashMap) m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash != null)
		{
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		}

		m_binder.setLocalData(oldLocalData);
		if (batchErrorRS.isEmpty() == false)
		{
			hasError = true;
		}

		m_binder.putLocal("hasError", hasError ? "true" : "false");
		m_binder.addResultSet("batchErrors", batchErrorRS);

	}


	protected void handleBatchCheckin(final String extSourceName, final DataResultSet batchListRS)
			throws DataException, ServiceException
	{
		final boolean useLongKeyName = isUseLongKeyName(extSourceName);
		final boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);

		final String extKeyName = getMappedKeyNameField(extSourceName, useLongKeyName);

		final String namespace = AdapterUtils.getNamespace(extSourceName);

		final DataResultSet batchErrorRS = new DataResultSet(new String[]{"idKey", "errorCode", "errorMessage"});

		boolean hasError = false;

		//Read the default sg-name
		final DataBinder db = ErmHandler.loadExternalSourceDataBinder(extSourceName);
		final String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");

		final Properties oldLocalData = (Properties) m_binder.getLocalData().clone();

		long numItemsProcessed = 0;

		for (batchListRS.first(); batchListRS.isRowPresent(); batchListRS.next())
		{

			final HashMap timerHash = new HashMap();

			m_service.setCachedObject("itemBatchTaskTimer", timerHash);
			final IntervalData timerInterval = new IntervalData();
			timerInterval.reset();
			timerInterval.start();



			try
			{
				m_workspace.beginTranEx(m_tranType);

				final Properties props = batchListRS.getCurrentRowProps();

				m_binder.setLocalData(props);
				m_binder.putLocal("dSource", extSourceName);
				if (defaultSecurityGroupName != null)
				{
					m_binder.putLocal("defaultSecurityGroupName", defaultSecurityGroupName);
				}

				validateKeyAndNamespaceUniqueness(extSourceName, namespace, useLongKeyName);

				m_service.executeService("CREATE_EXTERNAL_ITEM_BATCH");

				if (hasExtraMetaDataField == true)
				{
					final String extraMetaData = m_binder.getLocal("dExtraMetaData");
					if (extraMetaData != null)
					{
						if (extraMetaData.length() > 0)
						{
							checkinExternalItemXM(extSourceName);
						}
					}
				}

				if (namespace != null)
				{
					final String dDocName = m_binder.getLocal("dDocName");
					final String dID = m_binder.getLocal("dID");

					m_adapterCommonHandler.insertItemForNamespace(namespace, dDocName, dID, extSourceName);

				}

				m_workspace.commitTran();
				m_adapterCommonHandler.notifyProcessStepsAndVital();
			}
			catch (final Exception e)
			{
				m_workspace.rollbackTran();

				final Vector row = new Vector();
				row.add(m_binder.getLocal(extKeyName));

				row.add("101");
				row.add(LocaleResources.localizeMessage(e.getMessage(), m_service));

				batchErrorRS.addRow(row);
				hasError = true;
			}

			timerInterval.stop();
			timerHash.put("totalTime", new Long(timerInterval.getInterval()));
			PluginFilters.filter("itemBatchTaskTimer", m_workspace, m_binder, m_service);

			numItemsProcessed++;
		}

		final HashMap timerHash = (HashMap) m_service.getCachedObject("rmaPerformanceMonitor");
		if (timerHash != null)
		{
			timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
		}

		m_binder.setLocalData(oldLocalData);
		m_binder.putLocal("hasError", hasError ? "true" : "false");
		m_binder.addResultSet("batchErrors", batchErrorRS);

	}

    protected void handleBatchCheckinOrEdit(String extSourceName, DataResultSet batchListRS)
            throws DataException, ServiceException
    {
        // Check if the external source use longKeyName for document name
        boolean useLongKeyName = isUseLongKeyName(extSourceName);
        boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);
        // Get external key field name
        String extKeyName = getMappedKeyNameField(extSourceName, useLongKeyName);

        // Check if source and mapped field is part of a managed namespace
        String namespace = AdapterUtils.getNamespace(extSourceName);

        // Create batch error result set with its fields
        DataResultSet batchErrorRS = new DataResultSet(new String[]
            {"idKey", "errorCode", "errorMessage"});
        boolean hasError = false;

        // Get the external source default security value
        DataBinder db = ErmHandler.loadExternalSourceDataBinder(extSourceName);
        String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");

        // The first step is to clone the original
        // local data to reset the local data at the end.
        Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
        // The next step is process the batch
        long numItemsProcessed = 0;
        for(batchListRS.first(); batchListRS.isRowPresent(); batchListRS.next())
        {
          // Add monitor so that services can do performance monitoring
          HashMap timerHash = new HashMap();
          m_service.setCachedObject("itemBatchTaskTimer", timerHash);
          
          // Use IntervalData to track timing
          IntervalData timerInterval = new IntervalData();
          timerInterval.reset();
          timerInterval.start();

          try
          {
            m_workspace.beginTranEx(m_tranType);
            // Get the properties for this row and set the local data
            Properties props = batchListRS.getCurrentRowProps();
            m_binder.setLocalData(props);
            m_binder.putLocal("dSource", extSourceName);
            // Set the extSourceName default security group name to local data so
            // that code that is not using ErmHandler will still have the value.
            if(defaultSecurityGroupName != null)
              m_binder.putLocal("defaultSecurityGroupName", defaultSecurityGroupName);
            String itemStatus = "new";
            String externalNamespaceSourceName = null;

            if (namespace != null)
            {
              // If a namespace is set on this source name, then
              //            we need to retrieve the external source name associated with the document
              //            using the value from the mapped key field, since the item may be
              //            stored under a different source.
              String keyValue = m_adapterCommonHandler.getHashedKeyValue(extSourceName, useLongKeyName, true);
              // When using long key names, the hashed key value becomes the doc name.
              if (useLongKeyName)
                m_binder.putLocal("dDocName", keyValue);

              externalNamespaceSourceName = m_adapterCommonHandler.lookupExternalNamespaceSourceName(namespace, keyValue, false);
              if (externalNamespaceSourceName != null)
              {
                if (externalNamespaceSourceName.equals(extSourceName))
                {
                  // If the external source name is the same as the source being processed, then
                  //            it is a usual edit, but the document must be retrieved with the mapped key field.
                  convertExternalMappedKeyToNameAnddID(extSourceName, useLongKeyName, extKeyName);
                  itemStatus = "edit";
                }
                else
                {
                  // This is a move since the doc name is fixed, but not the external source.
                  // Convert using the source that currently holds the item.
                  convertExternalMappedKeyToNameAnddID(externalNamespaceSourceName);
                  itemStatus = "move";
                }
              }
              else
              {
                // This is a checkin because there is no existing external source and
                //            document associated with this mapped key value
                itemStatus = "new";
              }
            }

            else
            {
                try
                {
                  // convert the external keys - this should make it an edit
                  convertExternalMappedKeyToNameAnddID(extSourceName, useLongKeyName, extKeyName);
                  itemStatus = "edit";
                }
                catch(Exception e)
                {
                  // If there was an error converting the external keys,
                  // then it should be a checkin.
                  itemStatus = "new";
                }
            }

            if (itemStatus.equals("new"))
            {
                // This was not found so it should be a checkin
                m_service.executeService("CREATE_EXTERNAL_ITEM_BATCH");
                if (hasExtraMetaDataField)
                {
                    String extraMetaData = m_binder.getLocal("dExtraMetaData");
                    if (extraMetaData != null && extraMetaData.length() > 0)
                    {
                        checkinExternalItemXM(extSourceName);
                    }
                }

                // If a namespace is set on this source name then add an entry in the
                //            namespace table that maps the doc name and the external source name.
                if (namespace != null)
                {
                  String dDocName = m_binder.getLocal("dDocName");
                  String dID = m_binder.getLocal("dID");
                  m_adapterCommonHandler.insertItemForNamespace(namespace, dDocName, dID, extSourceName);
                }
            }
            else if (itemStatus.equals("edit"))
            {
                // The conversion was successful, so it is an edit
                m_service.setConditionVar("IsCreate", false);
                m_service.executeService("EDIT_EXTERNAL_ITEM_BATCH");
                if (hasExtraMetaDataField)
                {
                    String extraMetaData = m_binder.getLocal("dExtraMetaData");
                    if (extraMetaData != null && extraMetaData.length() > 0)
                    {
                        editExternalItemXM(extSourceName);
                    }
                }
            }
            else if (itemStatus.equals("move"))
            {
                // Set the external source to the old external source
                // so the old item can be deleted.
                m_binder.putLocal("dSource", externalNamespaceSourceName);

                // The item is deleted under the original external source
                //            before it is checked in again under the new one.
                m_service.executeService("DELETE_EXTERNAL_ITEM_BATCH");
                if (hasExtraMetaDataField(externalNamespaceSourceName))
                    deleteExternalItemXM(externalNamespaceSourceName);

                // Checkin this item as if it is a new item.
                // Now that the old external source has been deleted, set the external source
                // to the new name.
                m_binder.putLocal("dSource", extSourceName);
                m_service.executeService("CREATE_EXTERNAL_ITEM_BATCH");
                if (hasExtraMetaDataField)
                {
                    String extraMetaData = m_binder.getLocal("dExtraMetaData");
                    if (extraMetaData != null && extraMetaData.length() > 0)
                    {
                        checkinExternalItemXM(extSourceName);
                    }
                }

                // If a namespace is set on this source name, we need to
                //            ensure that the namespace table for doc names and the external source
                //            has been updated.
                if (namespace != null)
                {
                  String dDocName = m_binder.getLocal("dDocName");
                  String dID = m_binder.getLocal("dID");
                  m_adapterCommonHandler.updateItemForNamespace(namespace, dDocName, dID, extSourceName);
                }
            }

            m_workspace.commitTran();
            // Notify the process steps and vitals
            m_adapterCommonHandler.notifyProcessStepsAndVital();
          }

          catch(Exception e)
          {
            m_workspace.rollbackTran();
            Vector row = new Vector();
            row.add(m_binder.getLocal(extKeyName));
            row.add("101");
            row.add(LocaleResources.localizeMessage(e.getMessage(),
                m_service));
            batchErrorRS.addRow(row);
            hasError = true;
          }
          // Stop Timer
          timerInterval.stop();

          // Add numbers to HashMap
          {
            timerHash.put("totalTime", new Long(timerInterval.getInterval()));
          }

          // Call filter after command has been executed
          PluginFilters.filter("itemBatchTaskTimer",m_workspace, m_binder, m_service);

          numItemsProcessed++;
        }

        //Update adapter performance fields
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if (timerHash != null)
        {
          timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
        }

        m_binder.setLocalData(oldLocalData);
        m_binder.putLocal("hasError", hasError ? "true" : "false");
        m_binder.addResultSet("batchErrors", batchErrorRS);
    }

    protected void handleBatchEdit(String extSourceName, DataResultSet batchListRS)
            throws DataException, ServiceException
    {
        // Check if the external source use longKeyName for document name
        boolean useLongKeyName = isUseLongKeyName(extSourceName);
        boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);
        // Get external key field name
        String extKeyName = getMappedKeyNameField(extSourceName, useLongKeyName);


        // Create batch error result set with its fields
        DataResultSet batchErrorRS = new DataResultSet(new String[]{"idKey", "errorCode", "errorMessage"});
        boolean hasError = false;

        // Get the external source default security value
        DataBinder db = ErmHandler.loadExternalSourceDataBinder(extSourceName);
        String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");

        // The first step is to clone the original
        // local data to reset the local data at the end.
        Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
        // The next step is process the batch
        long numItemsProcessed = 0;
        for(batchListRS.first(); batchListRS.isRowPresent(); batchListRS.next())
        {
          try
          {
            m_workspace.beginTranEx(m_tranType);
            // Get the properties for this row and set the local data
            Properties props = batchListRS.getCurrentRowProps();
            m_binder.setLocalData(props);
            m_binder.putLocal("dSource", extSourceName);
            // Set the extSourceName default security group name to local data so
            // that code that is not using ErmHandler will still have the value.
            if(defaultSecurityGroupName != null)
              m_binder.putLocal("defaultSecurityGroupName", defaultSecurityGroupName);
            // convert the external keys - should be an edit.
            convertExternalMappedKeyToNameAnddID(extSourceName, useLongKeyName,
                                                  extKeyName);
            m_service.executeService("EDIT_EXTERNAL_ITEM_BATCH");
            if (hasExtraMetaDataField)
            {
                String extraMetaData = m_binder.getLocal("dExtraMetaData");
                if (extraMetaData != null && extraMetaData.length() > 0)
                    editExternalItemXM(extSourceName);
            }
            m_workspace.commitTran();
          }

          catch(Exception e)
          {
            m_workspace.rollbackTran();
            Vector row = new Vector();
            row.add(m_binder.getLocal(extKeyName));
            row.add("101");
            row.add(LocaleResources.localizeMessage(e.getMessage(),
                m_service));
            batchErrorRS.addRow(row);
            hasError = true;
          }
            numItemsProcessed++;
        }


        //Update adapter performance fields
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if (timerHash != null)
        {
          timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
        }

        m_binder.setLocalData(oldLocalData);
        m_binder.putLocal("hasError", hasError ? "true" : "false");
        m_binder.addResultSet("batchErrors", batchErrorRS);
    }


    /**
     * Handle batch delete.
     *
     * @param extSourceName The name of the external source for this batch process
     * @param batchListRS The DataResultSet of the list to process.
     *
     * @throws DataException If there are data errors.
     * @throws ServiceException If there are application errors.
     */
    protected void handleBatchDelete(String extSourceName, DataResultSet batchListRS)
            throws DataException, ServiceException
    {
        // Check if the external source use longKeyName for document name
        boolean useLongKeyName = isUseLongKeyName(extSourceName);
        boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);
        // Get external key field name
        String extKeyName = getMappedKeyNameField(extSourceName, useLongKeyName);

        // Check if source and mapped field is part of a managed namespace
        String namespace = AdapterUtils.getNamespace(extSourceName); 

        // Create batch error result set with its fields
        DataResultSet batchErrorRS = new DataResultSet(new String[]{"idKey", "errorCode", "errorMessage"});
        boolean hasError = false;

        // The first step is to clone the original
        // local data to reset the local data at the end.
        Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
        // The next step is process the batch
        long numItemsProcessed = 0;
        for(batchListRS.first(); batchListRS.isRowPresent(); batchListRS.next())
        {
          try
          {
            m_workspace.beginTranEx(m_tranType);
            // Get the properties for this row and set the local data
            Properties props = batchListRS.getCurrentRowProps();
            m_binder.setLocalData(props);
            m_binder.putLocal("dSource", extSourceName);

            // If namespace is set, then get the doc name through the namespace.
            // If the namespace is not set, then convert the dDocName or dLongName for this source and column
            if (namespace != null)
            {
              // Set the dDocName, dID, and dSource through the namespace
              convertKeyValueForNamespaceToDocNameSourceAnddID(namespace, extSourceName, useLongKeyName);
            }
            else
            {
              // convert the external keys to the doc name and dID
              convertExternalMappedKeyToNameAnddID(extSourceName, useLongKeyName, extKeyName);
            }

            m_service.executeService("DELETE_EXTERNAL_ITEM_BATCH");
            if (hasExtraMetaDataField)
            {
              deleteExternalItemXM(extSourceName);
            }

            // If namespace is set, then remove the item from the namespace table
            if (namespace != null)
            {
              String dDocName = m_binder.getLocal("dDocName");
              m_adapterCommonHandler.deleteItemFromNamespace(namespace, dDocName);
            }
                        
            m_workspace.commitTran();
          }

          catch(Exception e)
          {
            m_workspace.rollbackTran();
            Vector row = new Vector();
            row.add(m_binder.getLocal(extKeyName));
            row.add("101");
            row.add(LocaleResources.localizeMessage(e.getMessage(),
                m_service));
            batchErrorRS.addRow(row);
            hasError = true;
          }

            numItemsProcessed++;
        }
        //Update adapter performance fields
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if (timerHash != null)
        {
          timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
        }
        m_binder.setLocalData(oldLocalData);
        m_binder.putLocal("hasError", hasError ? "true" : "false");
        m_binder.addResultSet("batchErrors", batchErrorRS);

     }



    protected void handleBatchDeleteByPattern(String extSourceName) throws DataException, ServiceException
    {
      // Get external source column data and properites
      boolean useLongKeyName = isUseLongKeyName(extSourceName);
      boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);
      String tableName = m_adapterCommonHandler.getTableName(extSourceName);
      String rmTableName = tableName + "RM";

      // Get parameters for delete
      String field = m_binder.getLocal("field");
      String pattern = m_binder.getLocal("pattern");
      String operator = m_binder.getLocal("operator");
      String dateField = m_binder.getLocal("dateField");
      String dateValue = m_binder.getLocal("dateValue");

      // Create result set for errors
      DataResultSet batchErrorRS = new DataResultSet(new String[] { "idKey", "errorCode", "errorMessage" });
      boolean hasError = false;

      String keyName = (useLongKeyName) ? "dLongName" : "dDocName";

      // Clone the original local data to reset the local data at the end.
      Properties oldLocalData = (Properties) m_binder.getLocalData().clone();

      // Column names are put into the SQL as they are, so only plain identifiers are accepted
      if ((field != null && !field.matches("[A-Za-z0-9_.]+"))
          || (dateField != null && dateField.length() > 0 && !dateField.matches("[A-Za-z0-9_.]+")))
        throw new ServiceException("Invalid field name for delete by pattern");

      // Escape quotes so the pattern stays inside its string literal
      if (pattern != null)
        pattern = pattern.replace("'", "''");

      // The date value is written into the SQL as an ODBC date literal
      if (dateValue != null && dateValue.length() > 0)
        dateValue = LocaleUtils.formatODBC(LocaleUtils.parseODBC(dateValue));

      // Build query to select external rows to delete and execute queries
      String selectParams = tableName + ".dID, " + keyName;
      String fieldCondition;
      if (operator.equalsIgnoreCase("equals"))
        fieldCondition = field + " = \'" + pattern + "\'";
      else if (operator.equalsIgnoreCase("contains"))
        fieldCondition = field + " LIKE \'%" + pattern + "%\'";
      else if (operator.equalsIgnoreCase("endsWith"))
        fieldCondition = field + " LIKE \'%" + pattern + "\'";
      else
        fieldCondition = field + " LIKE \'" + pattern + "%\'";

      String sql = "SELECT " + selectParams + " FROM " + tableName + " INNER JOIN " + rmTableName + " ON " +
          tableName + ".dID=" + rmTableName + ".dID WHERE " + fieldCondition;

      if (dateField != null && dateField.length() > 0 && dateValue != null && dateValue.length() > 0)
        sql += " AND " + dateField + " < " + dateValue;

      ResultSet rset = m_workspace.createResultSetSQL(sql);
      if (!rset.isEmpty())
      {
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);

        // The next step is process the batch
        long numItemsProcessed = 0;
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
          try
          {
            m_workspace.beginTranEx(m_tranType);

            String dID = ResultSetUtils.getValue(drset,"dID");
            m_binder.putLocal("dID", dID);
            deleteExternalItemService();
            if (hasExtraMetaDataField)
            {
              deleteExternalItemXM(extSourceName);
            }

            m_workspace.commitTran();
          }
          catch (Exception ex)
          {
            m_workspace.rollbackTran();
            Vector row = new Vector();
            row.add(ResultSetUtils.getValue(drset, keyName));
            row.add("101");
            row.add(LocaleResources.localizeMessage(ex.getMessage(), m_service));
            batchErrorRS.addRow(row);
            hasError = true;
          }

          numItemsProcessed++;
        }

        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if (timerHash != null)
        {
          timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
        }
      }

      // Reset local data and put results in binder
      m_binder.setLocalData(oldLocalData);
      m_binder.putLocal("hasError", hasError ? "true" : "false");
      m_binder.addResultSet("batchErrors", batchErrorRS);
    }


    public void validateKeys(String dSource)
            throws DataException, ServiceException
    {
        boolean useLongKeyName = isUseLongKeyName(dSource);
        String keyName;

        if (useLongKeyName)
            keyName = m_binder.getLocal("dLongName");
        else
            keyName = m_binder.getLocal("dDocName");
        validateKeys(keyName, useLongKeyName);
    }

    public void validateKeys(boolean useLongKeyName) throws DataException, ServiceException
    {
        String keyName;

        if (useLongKeyName)
            keyName = m_binder.getLocal("dLongName");
        else
            keyName = m_binder.getLocal("dDocName");
        validateKeys(keyName, useLongKeyName);
    }

    public void validateKeys(String keyName, boolean useLongKeyName) throws ServiceException
    {
        if (keyName != null && !keyName.equals(""))
            return;

        throw new ServiceException(LocaleResources.getString("csErmNoItemKeyValue", m_service));

    }


    public void cleanAndVerifyData(String extSourceName, boolean useLongKeyName)
            throws DataException, ServiceException
    {
        Report.trace("erm.performance", "Clean and Verify Data - Makes sure certain values are present or set to defaults",null);
        String keyName;

        if (useLongKeyName)
            keyName = m_binder.getLocal("dLongName");
        else
            keyName = m_binder.getLocal("dDocName");
        validateKeys(keyName, useLongKeyName);

        verifyBasicRequiredExternalFields();

        //verify that the security group exists
        String securityGroup = m_binder.getLocal("dSecurityGroup");
        DataResultSet gSet =
            SharedObjects.getTable("SecurityGroups");
        boolean securityGroupFound = false;
        if (gSet != null)
        {
            gSet.first();
            while(gSet.isRowPresent())
            {
                String groupName = ResultSetUtils.getValue(gSet, "dGroupName");
                if(groupName.equals(securityGroup))
                {
                    securityGroupFound = true;
                    break;
                }
                gSet.next();
            }
        }
        if(!securityGroupFound)
            throw new ServiceException(LocaleResources.getString(
                "csErmExternalSecurityGroupNotValidForItem",
                null, securityGroup, keyName));

        // fill in the TextHashid
        String textHashID = m_binder.getLocal("dTextHashID");
        if (textHashID == null || textHashID.length() == 0)
            m_binder.putLocal("dTextHashID","");

        String longName = m_binder.getLocal("dLongName");
        if (longName == null || longName.length() == 0)
            m_binder.putLocal("dLongName","");

        validateBasicRMDataIntegrity(extSourceName, keyName);
    }

    public void verifyBasicRequiredExternalFields()
    {
        String securityGroup = m_binder.getLocal("dSecurityGroup");
        // Get security group and author info from the external source
        // if dSecurityGroup is not in the mapping.
        if(securityGroup == null || securityGroup.length() == 0)
        {
            securityGroup = m_binder.getLocal("defaultSecurityGroupName");
            if(securityGroup == null || securityGroup.length() == 0)
                securityGroup = "Public";
            m_binder.putLocal("dSecurityGroup", securityGroup);
        }
        String author = m_binder.getLocal("dDocAuthor");
        if (author == null || author.length() == 0)
        {
            UserData userData = m_service.getUserData();
            String user = userData.m_name;
            m_binder.putLocal("dDocAuthor", user);
        }
    }

    public void validateBasicRMDataIntegrity(String extSourceName, String keyName) throws ServiceException, DataException
    {
      // an item may not have both a folder and a category
      String categoryID = m_binder.getLocal("xCategoryID");
      String folderID = m_binder.getLocal("xFolderID");

      boolean hasCategoryID = (categoryID != null && categoryID.length() > 0);
      boolean hasFolderID = (folderID != null && folderID.length() > 0);

      if (hasCategoryID && hasFolderID)
          throw new ServiceException(LocaleResources.getString(
              "csErmFolderAndCategoryNotAllowed",
              null, keyName));
    }
    
    public void setLocalMarkCompletedActionValue() throws DataException, ServiceException
    {
        String localVarName = m_currentAction.getParamAt(0);
        String localActionVarName = m_currentAction.getParamAt(1);

        String dSource = m_binder.getLocal("dSource");
    
        String dSourceValue = "";
        if(dSource != null && dSource.length() > 0)
           dSourceValue = dSource + " ";
        
        String actionName = LocaleResources.getString(m_binder.getLocal(localActionVarName), m_service);

        String concatValue = "Mark " + dSourceValue + actionName + " Completed";
        
        m_binder.putLocal(localVarName, concatValue);
    }
    
    public void checkScheduledTaskStatus() throws DataException, ServiceException
    {
         // status - X - Cancelled; C - Complete; N - New; F - Failed
         DataResultSet taskRS = (DataResultSet)m_binder.getResultSet("SCHEDULED_TASK");
         DataResultSet taskHistoryRS = (DataResultSet)m_binder.getResultSet("SCHEDULED_TASK_HISTORY");
         String taskStatus = "Unknown";
         String taskResult = "";
         if (taskRS != null && !taskRS.isEmpty())
         {
             taskRS.first();
             String taskStatusCode = ResultSetUtils.getValue(taskRS, "dStatus");
             
             if (taskStatusCode.equalsIgnoreCase("X"))
                 taskStatus = "Cancelled";
             else if (taskStatusCode.equalsIgnoreCase("C"))
                 taskStatus = "Complete";
             else if (taskStatusCode.equalsIgnoreCase("N"))
                 taskStatus = "New";
             else if (taskStatusCode.equalsIgnoreCase("F"))
                 taskStatus = "Failed";
             else
                 taskStatus = taskStatusCode;
         }
         
         if (taskHistoryRS != null && !taskHistoryRS.isEmpty())
         {
             taskHistoryRS.first();
             taskResult = ResultSetUtils.getValue(taskHistoryRS, "dOutData");             
         }
        
         m_binder.putLocal("taskStatus", taskStatus);
         m_binder.putLocal("taskResult", taskResult);
    }
    
    protected void verifyMapFields(DataResultSet externalMapRS,
        DataResultSet existingMetaDefinitionRS)
        throws ServiceException, DataException
    {
        // Verify that each rmField is only used once and exists as
        // a field

        Vector newFields = new Vector();
        for (externalMapRS.first(); externalMapRS.isRowPresent();
        externalMapRS.next())
        {
            String rmField = ResultSetUtils.getValue(externalMapRS,
                "rmField");
            String extField = ResultSetUtils.getValue(externalMapRS,
                    "externalField");
            String caption = ResultSetUtils.getValue(externalMapRS,
                    "externalCaption");
            String lowerField = rmField.toLowerCase();
            if(newFields.contains(lowerField))
            {
                throw new ServiceException(LocaleResources.getString(
                    "csErmFieldMappedMultiple", null, rmField));
            }
            else
            {
                newFields.add(lowerField);
            }
            // Make sure each column actually exists as a mapped
            // field.  Since some fields do not show up on the dialog, use
            // Metadefinition table.
            String columnCheck = ResultSetUtils.findValueIgnoreCase(
                existingMetaDefinitionRS, "dName", rmField, "dName");
            if (columnCheck == null || columnCheck.length() == 0)
            {
                throw new ServiceException(LocaleResources.getString(
                   "csErmMappedFieldDoesNotExist", null, rmField));
            }

            // Check to make sure the length of the externalCaption
            // is not larger than 50 characters.
            if(caption != null && caption.length() > 50)
            {
                throw new ServiceException(LocaleResources.getString(
                    "csErmExternalCaptionExceedsMaximumSize", null,
                    extField, Integer.toString(50)));
            }
        }

    }

    /**
     * This method verifies that every field of compareRS is defined
     * in baseRS.
     * @param resultSetName used to display the name of the ResultSet that
     * fails the check.
     * @param baseRS ResultSet to be checked against
     * @param compareRS ResultSet to compare against baseRS
     * @throws ServiceException
     * @throws DataException
     */
    protected void verifyValidDataResultSetFields(String resultSetName,
        DataResultSet baseRS, DataResultSet compareRS)
        throws ServiceException, DataException
    {
        // Get all the fields for the baseRS
        Vector baseFields = new Vector();
        int numBaseFields = baseRS.getNumFields();
        for (int index = 0; index < numBaseFields; index++)
        {
            String baseField = baseRS.getFieldName(index);
            baseFields.add(baseField);
        }

        // Check each column of the compareRS to see if it is
        // valid
        int numCompareFields = compareRS.getNumFields();
        for(int index = 0; index < numCompareFields; index++)
        {
            String compareField = compareRS.getFieldName(index);
            // The isTruncate field is a special case and is not
            // accepted here.
            if(!baseFields.contains(compareField) ||
                compareField.equals("isTruncate"))
            {
                throw new ServiceException(LocaleResources.getString(
                    "csErmResultSetContainsInvalidField", null,
                    resultSetName, compareField));
            }
        }
    }

    /*
     * Adapts external sources for records management: it trims and remaps metadata field definitions
     * against a field map, validates metadata definition result sets, exports external records to a
     * storage implementor, and manages each source's adapter type. An export loads the item's
     * retention step and encrypts its parameters into the caller's props. It then resolves the
     * disposition location to a SimpleStorage instance, extracts the item's file from the archive zip
     * and stores the file and then its generated metadata. Finally it marks the disposition complete
     * or in error. Adapter-type changes go to the persisted external binder, the shared ExternalSource
     * table and the internal copy together. Everything relies on the inherited m_workspace, m_binder
     * and m_service, and exports also need m_rmaCommonHandler to be set.
     */
	
    /**
     * Static so it needs no handler state; it edits fieldMetaDefinitionRS in place, removing rows
     * whose dName has no rmField entry in fieldMapRS and, when convertMappedFields is true,
     * rewriting dName and dCaption from the map. With convertMappedFields false, mapped rows are
     * kept unchanged and localizeCaption has no effect.
     */
    protected static void trimFieldListToMappedFields(ExecutionContext context,
                                   DataResultSet fieldMetaDefinitionRS,
                                   DataResultSet fieldMapRS,
                                   boolean localizeCaption, boolean convertMappedFields)
        throws DataException
    {
        // Trim & map field list.
        int numRows = fieldMetaDefinitionRS.getNumRows();

        // The caption column index is resolved once before the loop; the localization branch below
        // only runs when the lookup found a dCaption column, that is when m_index is 0 or more.
        FieldInfo captionFieldInfo = new FieldInfo();
        fieldMetaDefinitionRS.getFieldInfo("dCaption", captionFieldInfo);

        // Walk each row from the bottom up, fetch the field name and
        // the caption. Delete unrecognized fields, and remap any other
        // field names and caption (if indicated).
        int currentRow = numRows - 1;
        fieldMetaDefinitionRS.setCurrentRow(currentRow);
        // Rows are visited from the last down to row 0, so deleting a row only shifts rows that
        // were already processed. With an empty result set currentRow starts at -1 and the loop
        // body never runs.
        while(currentRow >= 0)
        {
            // Reads dName from whatever row fieldMetaDefinitionRS is currently positioned on; the
            // decrement at the bottom of the loop moves the cursor up one row each pass.
            String name = ResultSetUtils.getValue(fieldMetaDefinitionRS, "dName");
            // A null result means the field name has no rmField entry in the map, and the row is
            // dropped below.
            Vector row  = AdapterUtils.findRowFromDataResultSet(fieldMapRS, "rmField", name);

            if(row == null)
            {
                // This field isn't in the map. Delete it.
                fieldMetaDefinitionRS.deleteCurrentRow();
            }
            else if (convertMappedFields)
            {
                // Map field name and caption if provided. Without an external
                // caption, the existing caption is localized if requested.
                String externalFieldName =
                    ResultSetUtils.getValue(fieldMapRS, "externalField");
                // Both external values are read from fieldMapRS's current row, the one matched for
                // this field name.
                String externalCaption =
                    ResultSetUtils.getValue(fieldMapRS, "externalCaption");

                // The external name always replaces dName for a mapped field, even when the
                // caption is left alone.
                AdapterUtils.setCurrentValueForDataResultSet(fieldMetaDefinitionRS,
                                                    "dName",
                                                    externalFieldName);

                // A non-empty external caption wins outright and is stored without localization;
                // only an empty one falls through to the existing caption.
                if(externalCaption.length() > 0)
                {
                    AdapterUtils.setCurrentValueForDataResultSet(fieldMetaDefinitionRS,
                                                        "dCaption",
                                                        externalCaption);
                }
                else if(captionFieldInfo.m_index >= 0)
                {
                    String caption =
                        fieldMetaDefinitionRS.getStringValue(captionFieldInfo.m_index);

                    String localizedCaption = caption;
                    if (localizeCaption)
                    {
                        // Treats the stored caption as a resource key and resolves it in the
                        // caller's locale; without localizeCaption the same caption is written
                        // back unchanged.
                        localizedCaption = LocaleResources.getString(caption, context);
                    }

                    fieldMetaDefinitionRS.setCurrentValue(captionFieldInfo.m_index,
                                                      localizedCaption);
                }
            }
            currentRow--;
            // Repositions the cursor after any deletion. Once row 0 is done, currentRow becomes -1
            // and the loop exits.
            fieldMetaDefinitionRS.setCurrentRow(currentRow);
        }

    }

    /**
     *  Check the values to ensure Meta data definition ResultSet
     *  has been provided correctly.
     *
     */
    protected void
            verifyMetaDefinitionValues(String resultSetName, DataResultSet drset)
                    throws DataException, ServiceException
    {
        // Checks every row in order and throws on the first violation, so a ServiceException
        // leaves the cursor on the failing row and skips the custom prefix step at the end.
        drset.first();
        while(drset.isRowPresent())
        {
            String name = ResultSetUtils.getValue(drset, "dName");
            String type = ResultSetUtils.getValue(drset, "dType");
            String caption = ResultSetUtils.getValue(drset, "dCaption");

            // Do the required fields exist.

            if(name == null)
            {
                // dName and dType are mandatory, while dCaption may be absent. The message
                // arguments are the result set name and the missing column.
                throw new ServiceException(LocaleResources.getString(
                        "csErmResultSetMissingRequiredField", null,
                        resultSetName, "dName"));
            }

            if(type == null)
            {
                throw new ServiceException(LocaleResources.getString(
                        "csErmResultSetMissingRequiredField", null,
                        resultSetName, "dType"));
            }

            // Test field lengths: dName at most 29 characters.

            if(name.length() > 29)
            {
                // A 30-character dName is rejected here; a name of exactly 29 characters passes.
                throw new ServiceException(LocaleResources.getString(
                        "csErmExternalFieldNameExceedsMaximumSize", null,
                        name, Integer.toString(29)));
            }

            // dCaption at most 50 characters.

            if(caption != null && caption.length() > 50)
            {
                // The length check only applies when a caption is present, so a missing dCaption
                // passes.
                throw new ServiceException(LocaleResources.getString(
                        "csErmExternalCaptionExceedsMaximumSize", null,
                        name, Integer.toString(50)));
            }


            // Test boolean type values:
            //    dIsRequired
            //    dIsEnabled
            //    dIsSearchable
            //    dIsOptionList
            //    dIsDisplayOnly
            //
            // Must be empty, "0", "1", "true" or "false" (case insensitive).

            String fieldName = "dIsRequired";
            // Each of the five flag columns allows null, empty, exactly "0" or "1", or true/false
            // in any case. For example "TRUE" passes but "Yes" or "2" throws.
            String fieldVal = ResultSetUtils.getValue(drset, fieldName);

            //isRequired allows null fieldVals, but not other invalid inputs
            if(fieldVal != null && !fieldVal.equals("")) {

                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {

                    // The message arguments are, in order: column, field name, result set name and
                    // the offending value. The same order is used for every invalid-value error
                    // below.
                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name,
                                                 resultSetName, fieldVal}));
                }
            }

            fieldName = "dIsEnabled";
            fieldVal = ResultSetUtils.getValue(drset, fieldName);
            if(fieldVal != null && !fieldVal.equals("")) {
                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {

                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name, resultSetName, fieldVal}));
                }
            }

            fieldName = "dIsSearchable";
            fieldVal = ResultSetUtils.getValue(drset, fieldName);
            if(fieldVal != null && !fieldVal.equals("")) {
                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {
    
                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name, resultSetName, fieldVal}));
                }
            }

            fieldName = "dIsOptionList";
            fieldVal = ResultSetUtils.getValue(drset, fieldName);
            if(fieldVal != null && !fieldVal.equals("")) {

                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {

                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name, resultSetName, fieldVal}));
                }
            }

            fieldName = "dIsDisplayOnly";
            fieldVal = ResultSetUtils.getValue(drset, fieldName);
            if(fieldVal != null && !fieldVal.equals("")) {

                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {

                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name, resultSetName, fieldVal}));
                }
            }
 
            // Test dDefaultValue and ensure it is int when it has to be.


            fieldName = "dDefaultValue";
            // A default value is only checked as an integer when dType is "Int" in any case. A
            // default of "12a" fails for an Int field but is accepted for any other type.
            String defaultValue = ResultSetUtils.getValue(drset, fieldName);
            if(defaultValue != null && defaultValue.length() > 0) {

                if(type != null && type.length() > 0 &&
                                    type.equalsIgnoreCase("Int"))
                {
                    try {
                        Integer.parseInt(defaultValue);
                    } catch (NumberFormatException e) {
                        throw new ServiceException(LocaleResources.getString(
                                "csErmResultSetFieldContainsInvalidValue", null,
                                new String[] {fieldName, name,
                                                 resultSetName, defaultValue}));
                    }
                }
            }

            // Test dOptionListType and ensure it is correct value.

            fieldName = "dOptionListType";
            String optionListType = ResultSetUtils.getValue(drset, fieldName);
            if(optionListType != null && !optionListType.equals("")) {

                // Allowed option list types, compared case-insensitively: strict, multi and combo.
                // An empty or missing value skips the check.
                if( !(optionListType.equalsIgnoreCase("strict"))
                    && !(optionListType.equalsIgnoreCase("multi"))
                    && !(optionListType.equalsIgnoreCase("combo")) )
                {

                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name,
                                                 resultSetName, optionListType}));
                }
            }


            // Test dOrder and ensure it's null or int.

            fieldName = "dOrder";
            String order = ResultSetUtils.getValue(drset, fieldName);
            if(order != null && order.length() > 0) {

                try {
                    // dOrder must parse as a Java int when present, so "3" passes, while "3.5" or
                    // a value beyond the int range throws.
                    Integer.parseInt(order);
                } catch (NumberFormatException e) {
                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name,
                                                 resultSetName, order}));
                }
            }

            // The cursor advances only after all checks pass for the row; the loop ends when no
            // row is present.
            drset.next();
        }

        // All values are OK, so add custom prefix as required.

        AdapterUtils.addCustomFieldPrefix(drset);
    }

    /**
     *  Create a SimpleStorage instance with correct Location parameters for
     *  the specified dispID.
     *
     * @param  dispID           {@link String} The disposition id.
     * @param  batchID          {@link String} The batch id.
     * @throws DataException    {@link Exception}.
     * @throws ServiceException {@link Exception}.
     * @return  {@link SimpleStorage} Instance of storage that can save files,
     *          or null if none could be found.
     */
    protected SimpleStorage initializeSimpleStorageWithLocationInfo(String dispID, String batchID)
            throws DataException, ServiceException
    {
        // Looks up the disposition by its ID through the QdispInfo query; no matching row makes
        // the method return null.
        Properties props = new Properties();
        props.put("dDispositionID", dispID);

        ResultSet dispSet =
                 m_workspace.createResultSet("QdispInfo", new PropParameters(props));

        if(dispSet == null || dispSet.isEmpty())
        {
            return null;
        }

        String locationType =
            dispSet.getStringValueByName("dLocationType");

        String locationDest =
            dispSet.getStringValueByName("dDispLocation");
        
        String dispAction = dispSet.getStringValueByName("dDispAction");
        

        // Is this a generic destination type ("Other").
        if(locationType.equalsIgnoreCase("Other") || locationType.length() == 0) {

            locationType = "FileSystem";
            locationDest = SharedObjects.getEnvironmentValue("WeblayoutDir")+
                                              "/groups/secure/rm/";
        }

        // Appends action, disposition and batch as subdirectories; for example base "/data/rm",
        // action "A", dispID "12" and batchID "7" give "/data/rm/A/12/7" before slash
        // normalization.
        locationDest += "/" + dispAction + "/" + dispID + "/" + batchID;
        
        locationDest = FileUtils.directorySlashes(locationDest);
        
        // Published on the binder before the implementor is built, because the implementor
        // receives m_binder and reads its destination from there.
        m_binder.putLocal("dDispLocation", locationDest);


        String storageImplementor = null;

        // The first row whose storageType equals the location type, ignoring case, supplies the
        // class name; later duplicates are ignored.
        DataResultSet drs = SharedObjects.getTable("SimpleStorageImplementors");
        drs.first();
        while(drs.isRowPresent()) {

           if (locationType.equalsIgnoreCase(drs.getStringValueByName("storageType")))
           {
               storageImplementor = drs.getStringValueByName("storageImplementor");
               break;
           }

           drs.next();
        }
 
        // Instantiate the storage implementor found for this locationType.
        if (storageImplementor != null) {

            // The implementor class is constructed with the workspace, binder and service, in that
            // order; a location type with no matching implementor yields null instead.
            Object[] params = new Object[] {m_workspace, m_binder, m_service};
            ClassHelper helper = new ClassHelper();
            helper.init(storageImplementor, params);

            return (SimpleStorage) helper.getClassInstance();

        } else {
          return null; 
        }
    }

    /**
     *  Look up the table name of the named external source.
     *
     * @param  sourceName   name of the external source
     * @return the table name, or an empty string if the source is not found
     */
    protected String getSourceTableName(String sourceName)
    {
        // Source names are compared exactly and case-sensitively. The first match wins, and an
        // empty string is returned both when the table is absent and when no row matches.
        DataResultSet sources = SharedObjects.getTable("ExternalSource");

        if(sources != null)
        {
            sources.first();
            while(sources.isRowPresent())
            {
                if(sources.getStringValueByName("sourceName").equals(sourceName))
                {
                    return sources.getStringValueByName("tableName");
                }
                sources.next();
            }
        }

        return "";
    }

    /**
     * Method will save the specified DocInfo as an Export record to the specified
     * storage location. If something fails, the error is added as a row to
     * batchErrorRS and the disposition state is set to error.
     *
     * @param  docInfoRS        {@link DataResultSet} The external metadata.
     * @param  props            {@link Properties} The metadata fields need
     *                                            for the service.
     * @param  batchErrorRS     {@link DataResultSet} Append results to this
     *                                                resultset.
     * @throws DataException    {@link Exception}.
     * @throws ServiceException {@link Exception}.
     */
     protected void
            exportExternalRecordToStorageWithDataAndBatchErrors(DataResultSet
                    docInfoRS, Properties props, DataResultSet batchErrorRS)
                    throws DataException, ServiceException
    {
        // props is modified along the way: dID is added, parameter values are replaced with
        // encrypted strings and fileName is overwritten with the metadata file name, so the caller
        // sees these changes.
        String sourceName = props.getProperty("sourceName");
        String dispID     = props.getProperty("dDispositionID");
        String docKeyName = props.getProperty("docKeyName");
        String dID        = docInfoRS.getStringValueByName("dID");
        String idKey      = props.getProperty("idKey");

        // Load the retention step for this item.
        props.put("dID", dID);
        // The retention step query is keyed by the props, which now include this record's dID.
        ResultSet retStep = m_workspace.createResultSet(
                                          "QcontentRetentionStep",
                                          new PropParameters(props));

        String errorMessage = null;


        // Without a retention step no storage is attempted and the record goes straight to the
        // error path.
        if(retStep.isEmpty())
        {
            errorMessage = LocaleResources.getString("wwRmaObjectIsEmpty",
                    null, LocaleResources.getString(
                            "wwRmaAuditRetentionSteps", null));
        }
        else
        {
            String batchID   = retStep.getStringValueByName("dBatchID");

            // Fetch the dParameters string. Managed values are read from
            // the credential store; all values are encrypted.
            String paramList = retStep.getStringValueByName("dParameters");
            // Parameters come as name=value pairs separated by commas. For example
            // "user=abc,password=#managed#" becomes the pairs [user, abc] and [password,
            // #managed#].
            if( paramList.length() > 1) {
                // Split the parameters into name/value pairs.

                paramList = paramList.replace("=", ":");
                String[] dispParams = paramList.split(",");

                for(int i=0; i< dispParams.length; i++) {

                    String[] paramPairs = dispParams[i].split(":");
                    // Entries with no value part are skipped and their names are not added to
                    // props.
                    if(paramPairs.length > 1) {
                        String encryptedValue = "";
                        if(paramPairs[1].equals("#managed#")) {
                            // The credential key is dispID:batchID plus ":pwd" when the parameter
                            // name contains "password", otherwise ":user"; with dispID 12 and
                            // batch 7 a password parameter uses "12:7:pwd".
                            paramPairs[1] = (String) CuCredentialStoreUtils.getCredentialString(dispID + ":" + batchID +
                                        (paramPairs[0].indexOf("password") >= 0? ":pwd" : ":user"));
                        }
                        // A fresh encryptor is used per value, and the encrypted text replaces the
                        // parameter in props under its original name.
                        RmaEncryption rcrypt = new RmaEncryption();
                        rcrypt.init(paramPairs[1]);
                        encryptedValue = rcrypt.encrypt();       //encrypt the value
                        props.setProperty(paramPairs[0], encryptedValue);  //overwrite the dParameter value with encrypted string.
                    }
                }
            } 

            // Initialize storage object for the disposition location.

            SimpleStorage storage =
                    initializeSimpleStorageWithLocationInfo(dispID, batchID);

            // A null storage means either no disposition row or no implementor for the location
            // type; both are reported with the same fixed message.
            if(storage == null)
            {
                Report.trace("simplestorage",
                "Failed to export adapter archive.  Could not "
                        + "initialize storage implementor", null);

                errorMessage = "Failed to export adapter archive.  Could not "
                        + "initialize storage implementor";
            }

            if(errorMessage == null)
            {
                String fileName        =  props.getProperty("fileName");
                String oldFileName     =  fileName;
                String dataZipFilePath =  props.getProperty("archiveFilePath");


                try
                {
                    // Extract the specific data file from dataZipFile.
                    Hashtable zipFileContents =
                            RmaZipFunctions.readZipFile(dataZipFilePath);

                    
                    // The item's fileName must name an entry in the archive zip. An empty or
                    // missing name, or an entry that is absent, records an error and nothing is
                    // stored.
                    if(fileName != null && fileName.length() != 0)
                    {
                        ZipEntry entry = (ZipEntry)zipFileContents.get(fileName);

                        if(entry == null)
                        {
                            errorMessage =
                                    LocaleResources.getString(
                                    "csErmArchiveMissingNamedFile",
                                    null, fileName, idKey);
                        }
                        else
                        {
                            oldFileName = entry.getName();

                            // Extract the old file path in Zip into a temp file.
                            String tmpFilePath =
                                    DataBinder.m_tempDir + DataBinder.getNextFileCounter();
                            File   tmpFile     = new File(tmpFilePath);

                            ZipFunctions.extractFileFromZip(dataZipFilePath,
                                                            oldFileName,
                                                            tmpFilePath);
                            // Make the record's metadata available to the storage.

                            m_service.setCachedObject("CurrentArchiveMetadataProps",
                                    docInfoRS.getCurrentRowProps());

                                                
                            Report.trace("simplestorage",
                                         "Export record", null);
                            // The false flag marks this as the content file, while the metadata
                            // file below is inserted with true.
                            storage.insertFileArchive(batchID,
                                    new FileInputStream(tmpFile), false, props);
                        }
                    }
                    else
                    {
                        errorMessage =
                                LocaleResources.getString(
                                        "csErmArchiveMissingFileForItem",
                                        null, idKey);
                    }
                }
                catch(Exception e)
                {
                    // Any failure during extraction or insertion becomes an encoded error message
                    // instead of propagating, so the disposition state is still updated below.
                    errorMessage = LocaleUtils.encodeMessage("errorMsg",
                                                             e.getMessage(),
                                                             null);
                }

                if(errorMessage == null)
                {
                    // Create the meta data for the exported file.
                    String metaFileName = fileName + ".rmeta." +
                                          props.getProperty("archiveFormat");
                    
                    metaFileName = metaFileName.toLowerCase();
                    String metaFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
                    File   metaFile     = new File(metaFilePath);

                    // The metadata temp file is registered with the binder's temp files, unlike
                    // the extracted content file above.
                    m_binder.addTempFile(metaFilePath);

                    try
                    {
                        m_rmaCommonHandler.rmaWriteMetadataForZipArchive(docInfoRS,
                                metaFile, true, props.getProperty("archiveFormat"));
                    
                        Report.trace("simplestorage", "Export meta data", null);
                        // Storage takes the target file name from props, so fileName must be
                        // switched to the metadata name before the second insert.
                        props.put("fileName", metaFileName);
                        storage.insertFileArchive(batchID,
                                new FileInputStream(metaFile), true, props);

                    }
                    catch(Exception e)
                    {
                        errorMessage = LocaleUtils.encodeMessage("errorMsg",
                                                                 e.getMessage(),
                                                                 null);
                    }
                }
            }            
        }

        // Mark the disposition complete, or record the error and mark
        // the disposition as failed.
        if(errorMessage == null)
        {
            // "C" marks the disposition state complete for this record; no error map is passed.
            updateDispositionState(m_workspace,
                                   sourceName,
                                   dispID,
                                   docInfoRS,
                                   "C",
                                   docKeyName,
                                   null);
                                   
        }
        else
        {
            // Error rows have three columns: idKey, the fixed code "101" and the message. The same
            // message is also passed with state "E" keyed by idKey.
            Vector row = new Vector();

            // Id Key, error code, error message.
            row.add(props.getProperty("idKey"));
            row.add("101");
            row.add(errorMessage);
                                   
            batchErrorRS.addRow(row);

            HashMap errorList = new HashMap();
            errorList.put(idKey, errorMessage);
                                   
            updateDispositionState(m_workspace,
                                   sourceName,
                                   dispID,
                                   docInfoRS,
                                   "E",
                                   docKeyName,
                                   errorList);
            
        }
    }

    /**
     * Column 0 of the external source layout holds the source name and column 18 the adapter type.
     * Returns null when the source is not listed.
     */
    protected String getAdapterType(String dSource) {
        DataResultSet externalSourceRS =
                    SharedObjects.getTable("ExternalSource");

        Vector sourceRow =
            AdapterUtils.findRowFromDataResultSet(externalSourceRS,
                    AdapterConstants.m_externalSourceColumnInfo[0], dSource);

        String adapterType = null;
        if(sourceRow != null) {
            // The value comes from the table's current row after the lookup found the source.
            adapterType = ResultSetUtils.getValue(externalSourceRS,
                    AdapterConstants.m_externalSourceColumnInfo[18]);
        }

        return adapterType;
    }

    public void updateAdapterType() throws ServiceException, DataException {

	    // Both dSource and adapterType must be on the request, otherwise the method does nothing.
	    String dSource = m_binder.get("dSource");

	    if(dSource == null) {
	        return;
	    }

	    String adapterType = m_binder.get("adapterType");

	    if(adapterType == null) {
	        return;
	    }

	    String currentAdapterType = getAdapterType(dSource);

	    // Writes only when the stored type differs, so repeating a request with the same type
	    // skips the save.
	    if (currentAdapterType == null || !currentAdapterType.equals(adapterType))
	    {
            // The "::" suffix turns the single name into a list for setAdapterType; Java's split
            // drops the trailing empty piece, so "a::" yields just ["a"].
            setAdapterType(dSource + "::", adapterType);
	    }
    }

    /**
     * sourceList uses "::" as a separator. Known sources get adapterType in column 18, and unknown
     * names are returned comma-terminated: "a::b" with b unknown returns "b,".
     */
    protected String setAdapterType(String sourceList, String adapterType)
            throws ServiceException, DataException
    {

        String invalidSources  = "";


        // Edits the persisted copy of the external source data, not the shared in-memory table.
        DataBinder db = ErmHandler.loadExternalDataBinder();
        DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");

        // If there is more than one source, then split out individual source names.
        String[] sources = sourceList.split("::");

        for(int i=0; i< sources.length; i++) {
            String dSource = sources[i];

            Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS,
                                       AdapterConstants.m_externalSourceColumnInfo[0], dSource);

            if(sourceRow != null) {
                  int index = ResultSetUtils.getIndexMustExist(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[18]);
                  externalSourceRS.setCurrentValue(index,adapterType);
            } else {
                invalidSources += dSource + ",";
            }
        }


        // Saves, publishes and reloads even when no source matched, so the shared table and the
        // internal copy always reflect the saved binder.
        ErmHandler.saveExternalDataBinder(db);

        SharedObjects.putTable("ExternalSource", externalSourceRS);

        ErmHandler.loadInternalExternalSourcesRS(externalSourceRS);
        return invalidSources;
    }



    /**
     * Applies the adapter type to sourceList when both values are present. With saveAndEnable set
     * and every source valid, it marks the upgrade done in the Config table, removes the alert and
     * re-enables batch services.
     */
    public void configUCMAdapterSources() throws DataException, ServiceException {
        boolean enableBatchServices = StringUtils.convertToBool(m_binder.get("saveAndEnable"), false);
        String sourceList = m_binder.get("sourceList");
        String adapterType = m_binder.get("adapterType");

        // Apply the adapter type to the listed sources.
        String invalidSources  = "";
        if(adapterType != null && sourceList != null) {
            // Valid sources are already saved by this call before any exception for invalid names
            // is thrown below.
            invalidSources= setAdapterType(sourceList, adapterType);
        }

        // When sourceList or adapterType is missing no sources are checked, so the enable path can
        // still run if saveAndEnable is set.
        if(!(invalidSources.length() > 0) && enableBatchServices) {
            // If everything was successful. Fully enable the batch services.
            String query =  "UPDATE Config SET dValue = '1' " +
                            "WHERE dSection='DevUpdate' " +
                            "AND dName='AdapterUpgrade' " +
                            "AND dVersion='1'";
            m_workspace.executeSQL(query);

            // Remove the adapter update alert.
            AlertUtils.deleteAlertSimple("UpdateUCMAdapters");
 
            SharedObjects.removeEnvironmentValue("DisableRmaBatchServices");
            m_binder.putLocal("configUCMAdpaterConfirmation",LocaleResources.getString("wwConfigUcmAdapters1", null));
        } else {

            if(invalidSources.length() > 0) {
                // The message lists the unknown source names with their trailing comma.
                throw new ServiceException(LocaleResources.getString("csErmInvalidUCMSources", null, invalidSources));

            } else {

                // If the batch services are disabled.
                boolean batchservicesDisabled = StringUtils.convertToBool(m_binder.getAllowMissing("batchServicesDisabled"), false);

                if(batchservicesDisabled) {

                    m_binder.putLocal("configUCMAdpaterConfirmation",LocaleResources.getString("wwConfigUcmAdapters2", null));

                } else {

                    m_binder.putLocal("configUCMAdpaterConfirmation",LocaleResources.getString("wwConfigUcmAdapters3", null));
                }
            }
        }
    }

    /**
     * Sorts the shared ExternalSource table by source name in place and lists the sources whose
     * adapter type is "1". It also flags on the binder when the upgrade Config row holds "0".
     */
    public void loadUCMAdapterData() throws DataException {
        DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");

        ResultSetUtils.sortResultSet(externalSourceRS,
                new String[] { AdapterConstants.m_externalSourceColumnInfo[0] });

        String sourcesList = "";

        externalSourceRS.first();
        while (externalSourceRS.isRowPresent())
        {
            String sourceName =
                ResultSetUtils.getValue(externalSourceRS,
                                        AdapterConstants.m_externalSourceColumnInfo[0]);
 
            String adapterType = ResultSetUtils.getValue(externalSourceRS,
                    AdapterConstants.m_externalSourceColumnInfo[18]);

            // Only the exact value "1" counts. For sources A and C with type "1", the list becomes
            // "A,C," with a trailing comma.
            if(adapterType.equals("1")) {
                sourcesList += sourceName + ",";
            }

            externalSourceRS.next();
        }
        // Rewinds the table so consumers of SourceSearchList start from the first row.
        externalSourceRS.first();

        // Add the sources to the binder output.
        m_binder.addResultSet("SourceSearchList", externalSourceRS);
        m_binder.putLocal("sourcesList", sourcesList);

        // Check to see if the batch services have been disabled.

        String query = "SELECT dValue FROM Config " +
                        "WHERE dSection='DevUpdate' " +
                        "AND dName='AdapterUpgrade' " +
                        "AND dVersion='1'";


        // No matching Config row, or a value other than "0", leaves batchServicesDisabled unset.
        ResultSet rset = m_workspace.createResultSetSQL(query);
        if(rset.isRowPresent()) {
            String value = ResultSetUtils.getValue(rset, "dValue");
            if(value.equals("0")) {
                m_binder.putLocal("batchServicesDisabled","1");
            }
        }
    }


    /**
     *  Version Information
     */
    public static Object idcVersionInfo( Object o )
    {
        // Returns a constant release-info string of comma-separated key=value pairs and ignores
        // its argument.
        return "releaseInfo=dev,releaseRevision=" + "$Rev$";
    }
}
