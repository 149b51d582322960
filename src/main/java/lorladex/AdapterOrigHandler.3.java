/*
 * Services that manage the custom metadata fields and the field map of a named external source,
 * and that report field length limits. Each service reloads the external data binder, finds the
 * source's row in its ExternalSource result set, and checks the request result set held in
 * m_binder. It then alters the source's database table where needed, saves the binder, and puts
 * the changed tables back into SharedObjects. getExternalTableFieldsEx builds a merged field list
 * from the shared definition tables instead. Every service sets ermStatusCode to "0" on success;
 * on failure it sets "301" and a message, then rethrows.
 */
package lorladex;

import commonutils.cache.CUTimedSharedObjects;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;
import java.util.Vector;
import norrano.RecordsProcessingUtils;

public class AdapterOrigHandler extends ServiceHandler
{
	protected ErmHandler m_ermHandler = null;
	/**
	 * Supplies the request's external source name, the database memo length limit and the
	 * conversion of field definitions into column-creation rows. Nothing in this class assigns it,
	 * so it must be set before any service method runs.
	 */
	protected AdapterCommonHandler m_adapterCommonHandler = null;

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
}
