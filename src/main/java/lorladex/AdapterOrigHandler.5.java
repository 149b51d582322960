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
package lorladex;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Vector;

/**
 * Relies on the handler fields m_binder, m_service and m_currentAction from ServiceHandler, plus
 * the two helper fields below; none of them is null-checked before use.
 */
public class AdapterOrigHandler extends ServiceHandler
{
	/**
	 * Used for rights checks, adding scheduled tasks, saving batch binders and loading a source's
	 * settings binder. It starts null, so it must be assigned before any service method runs;
	 * otherwise the NullPointerException is reported as status 101.
	 */
	protected ErmHandler				m_ermHandler = null;
	/**
	 * Supplies the external source name, hashed key values and the namespace-to-source lookup used
	 * by the single-item methods.
	 */
	protected AdapterCommonHandler		m_adapterCommonHandler = null;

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
			DataResultSet existingMetaDefinitionRS = (DataResultSet)
				SharedObjects.getTable( "ExtItemsMetaDefinition" );
			DataResultSet existingMetaDefinitionRMRS = (DataResultSet)
				SharedObjects.getTable( "ExtItemsRMMetaDefinition" );
			DataResultSet externalCustomMetaDefinitionRS = (DataResultSet)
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
}
