package evvotia;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import metadataset.MetadataSetHandler;

import norrano.NorraNoTables;

/**
 *  Service handler for the custom physical metadata definition: loads it for
 *  editing, saves the edited definition, alters the backing database table
 *  accordingly, and manages the custom option lists.
 */

public class PcmCustomMetaHandler extends ServiceHandler
{
	public static String[] m_queriesToDeleteCache = new String[0];


	/**
	 *  copy the metadata definition into the binder for editing
	 */
	public void pcmLoadMetaDefFileForEdit()
		throws DataException, ServiceException
	{
		if( m_currentAction.getNumParams() < 2 )
		{
			return;
		}

		// get source resultset name and target resultset name
		String sourceResultSetName = m_currentAction.getParamAt( 0 );
		String destResultSetname = m_currentAction.getParamAt( 1 );

		// get source resultset
		ResultSet sourceResultSet = SharedObjects.getTable( sourceResultSetName );
		if( ( sourceResultSet == null ) || sourceResultSet.isEmpty() )
		return;

		// create a copy of it
		DataResultSet destResultSet = new DataResultSet();
		destResultSet.copy( sourceResultSet );

		// prefix all its fields with "m"
		int numFields = destResultSet.getNumFields();
		for( int i=0; i<numFields; ++i )
		{
			String fieldName = sourceResultSet.getFieldName( i );
			destResultSet.renameField( fieldName, "m" + fieldName );
		}

		// add order field
		Vector info = new Vector();
		FieldInfo temp = new FieldInfo();
		temp.m_index = 0;
		temp.m_name = "dOrder";
		temp.m_type = 3;
		info.addElement(temp);
		destResultSet.appendFields( info );

		// assign order values
		destResultSet.getFieldInfo( "dOrder", temp );
		int fieldIndex = temp.m_index;
		int i = 0;
		for( destResultSet.first(); destResultSet.isRowPresent(); ++i )
		{
			destResultSet.setCurrentValue( fieldIndex, Integer.toString( i) );
			destResultSet.next();
		}
		destResultSet.first();

		// add destination resultset to binder
		m_binder.addResultSet( destResultSetname, destResultSet );
	}


	/**
	 *  save the edited metadata definition and update the database table
	 */
	public void pcmSaveMetaDefFileFromEdit() throws DataException, ServiceException
	{
		ResultSet rs = null;

		// see if customMetaDataList is present in the binder
		String customMetaDataList = m_binder.getAllowMissing( "customMetaDataList" );

		// if not present, use the resultset supplied as first parameter
		if (customMetaDataList == null || customMetaDataList.length() == 0) {
			String sourceResultSetName = m_currentAction.getParamAt(0);
			rs = m_binder.getResultSet(sourceResultSetName);
			if (rs == null) {
				String errMsg = LocaleUtils.encodeMessage(
					"csPcmResultSetNotFound", null, sourceResultSetName);
				throw new ServiceException(errMsg);
			}
		}

		// parse the list
		Vector customMetaDataListV =
			StringUtils.parseArrayEx(customMetaDataList, '\n', '\n', false);
		String [] customMetaDataListArray =
			StringUtils.convertListToArray(customMetaDataListV);

		// Need at least four parameters - source resultset, file name, table name, and primary key
		if( m_currentAction.getNumParams() < 4 )
		{
			return;
		}

		// see if old resultset exists (if it doesn't - no changes to be made)
		String sourceResultSetName = m_currentAction.getParamAt( 0 );
		ResultSet sourceResultSet = SharedObjects.getTable( sourceResultSetName );
		if( sourceResultSet == null )
		return;

		// create merged resultset if customMetaDataList exists
		if( rs == null )
		{
			int fieldCount = Integer.parseInt( customMetaDataListArray[0]);
			int entryCountPlusOne = customMetaDataListArray.length / fieldCount;

			DataResultSet destResultSet = new DataResultSet();
			destResultSet.copyFieldInfo( sourceResultSet );

			// for quick access of fields by name, build a hashtable with fieldIndices
			Hashtable tblFieldIndices = new Hashtable();
			for( int i=0; i<destResultSet.getNumFields(); ++i )
			{
				tblFieldIndices.put( "m" + destResultSet.getFieldName( i ), new Integer( i ) );
			}

			// loop over given tokens, and populate destination resultset
			for( int i=1; i < entryCountPlusOne; ++i )
			{
				Vector tempVector = new Vector();
				for (int j=0; j < destResultSet.getNumFields(); ++j)
				{
					tempVector.addElement("");
				}

				destResultSet.addRow(tempVector);

				destResultSet.setCurrentRow(i-1);
				for( int j=0; j<fieldCount; ++j )
				{
					String fieldName = customMetaDataListArray[1 + j];
					String fieldValue = customMetaDataListArray[1 + j + i * fieldCount];
					Integer index = (Integer)tblFieldIndices.get( fieldName );
					if( index != null )
					{
						destResultSet.setCurrentValue( index, fieldValue );
					}
					if(fieldName.equals("mdName") && fieldValue.indexOf(" ") >= 0)
					{	// Error - no spaces allowed in a field name
						throw new ServiceException("Error:  No spaces in field names");
					}
					if(fieldName.equals("mdOptionListKey") && fieldValue.indexOf(" ") >= 0)
					{	// Error - no spaces allowed in options list key
						throw new ServiceException("Error:  No spaces in option list key");
					}
				}
			}
			rs = destResultSet;
		}


		// push the merged resultset into shared objects
		MetaFieldData newMetadata = new MetaFieldData();
		newMetadata.init( rs );
		SharedObjects.putTable( sourceResultSetName, newMetadata );


		String databaseTable = m_currentAction.getParamAt( 2 );
		String primaryKeyField = m_currentAction.getParamAt( 3 );

		DataResultSet currentTableInfo = SharedObjects.getTable( "ExternalRetentionManager." + databaseTable );

		// alter the database table to match the new definition
		updateCustomTables( sourceResultSet, newMetadata, currentTableInfo, databaseTable, primaryKeyField );

		// put the new definition back after updating the tables
		SharedObjects.putTable( sourceResultSetName, newMetadata );


		// then write the table
		String fileName = m_currentAction.getParamAt( 1 );
		NorraNoTables.writeTable( newMetadata, fileName, sourceResultSetName, "evvotia/config", m_service );

		// grab the column names, store for Component Wizard Database Installation
		saveColumnNameforComponentDBInstall( sourceResultSetName, databaseTable );
	}

	/**
	 *  get columnNames for the resultset, and store for Component Wizard Database Installation
	 */
	protected void saveColumnNameforComponentDBInstall( String sourceResultSetName, String tableName ) throws ServiceException
	{
		// grab all the column names
		DataResultSet drset = SharedObjects.getTable( sourceResultSetName );
		String[] column = {"dColumnName"};
		DataResultSet safeColDrset = new DataResultSet( column );

		drset.first();
		while( drset.isRowPresent() )
		{
			Vector v = new Vector( 1 );
			String columnName = ResultSetUtils.getValue( drset, "dName" );
			v.add( columnName );
			safeColDrset.addRow( v );
			drset.next();
		}
		drset.first();

		// verify we can write to componentdbinstall directory
		String dir = DirectoryLocator.getAppDataDirectory();
		FileUtils.checkOrCreateSubDirectory( dir, "componentdbinstall/" );
		dir += "componentdbinstall/";

		// write the file to disk
		String fileName = "immortalColumnsFor" + tableName + ".hda";
		DataBinder binder = new DataBinder();
		binder.addResultSet( "immortalColumnsFor" + tableName, safeColDrset );
		ResourceUtils.serializeDataBinder( dir, fileName, binder, true, false );
	}


	/**
	 *  updateCustomTables
	 */
	public void updateCustomTables( ResultSet oldMetaDef, MetaFieldData newMetaDef, DataResultSet currentTable, String tablename, String primaryKeyField )
		throws DataException, ServiceException
	{
		/*
		 * A column of the old definition is dropped when it is neither in the new
		 * definition nor in the current table. Added and changed fields come from
		 * the diff of the new definition against MetaFieldInfo.
		 */

		if( ( oldMetaDef == null ) || ( newMetaDef == null ) )
		{
			return;
		}

		Vector				delFieldsNames = new Vector();		// will contain names of just column names to drop
		Vector				addFields = new Vector();
		Vector				changeFields = new Vector();
		Vector				ignore = new Vector();
		Hashtable			newHashtable = new Hashtable();

		for(newMetaDef.first();newMetaDef.isRowPresent();newMetaDef.next())
		{
			String dName = ResultSetUtils.getValue(newMetaDef, "dName");
			newHashtable.put(dName, dName);
		}

		for(currentTable.first();currentTable.isRowPresent();currentTable.next())
		{
			String dName = ResultSetUtils.getValue(currentTable, "dColumnName");
			newHashtable.put(dName, dName);
		}

		for(oldMetaDef.first();oldMetaDef.isRowPresent();oldMetaDef.next())
		{
			String dName = ResultSetUtils.getValue(oldMetaDef, "dName");
			if(!newHashtable.containsKey(dName))
			{
				delFieldsNames.addElement(dName);
			}
		}


		ResultSet metaFieldInfo = m_binder.getResultSet( "MetaFieldInfo" );
		newMetaDef.createDiffList( metaFieldInfo, addFields, changeFields, ignore );

		// execute the alter table statement
		pcmUpdateMetaTableDesign( tablename, new String[] { primaryKeyField }, addFields, changeFields, delFieldsNames );

		// notify listeners that the external dynamic queries changed
		SubjectManager.notifyChanged("externalDynamicQueries");
	}


	/**
	 *  alter the table; changed fields are dropped and added again
	 */
	protected void pcmUpdateMetaTableDesign( String tableName, String [] keys,
		Vector addFields, Vector changeFields, Vector delFields )
			throws DataException
	{
		int			nadd = addFields.size();
		int			nchange = changeFields.size();
		int			ndel = delFields.size();
		FieldInfo	[] addInfo = new FieldInfo[nadd + nchange];
		String 		[] delStrs = new String[nchange + ndel];

		int i;
		for( i = 0; i < nadd; i++ )
		{
			addInfo[i] = (FieldInfo)addFields.elementAt( i );
		}

		for( i = 0; i < ndel; i++ )
		{
			delStrs[i] = (String)delFields.elementAt( i );
		}

		for( i = 0; i < nchange; i++ )
		{
			FieldInfo  fi = (FieldInfo)changeFields.elementAt( i );
			addInfo[ nadd + i ] = fi;
			delStrs[ ndel + i ] = fi.m_name;
		}

		m_workspace.alterTable( tableName, addInfo, delStrs, keys );
	}


	/**
	 *  write the option lists
	 */
	public void pcmWriteCustomMetaDefOptions()
		throws DataException, ServiceException
	{
		// Need a parameter - source resultset
		if( m_currentAction.getNumParams() < 1 )
		{
			return;
		}

		// grab passed in resultset
		String sourceResultSetName = m_currentAction.getParamAt( 0 );
		ResultSet sourceResultSet = SharedObjects.getTable( sourceResultSetName );
		if( ( sourceResultSet == null ) || sourceResultSet.isEmpty() )
		{
			return;
		}

		// grab the "OptionList" only rows
		boolean isOptionList = false;
		for( sourceResultSet.first(); sourceResultSet.isRowPresent(); )
		{
			String dIsOptionList = ResultSetUtils.getValue( sourceResultSet, "dIsOptionList" );
			String dOptionListKey = ResultSetUtils.getValue( sourceResultSet, "dOptionListKey" );
			String dOptionListEntries = ResultSetUtils.getValue( sourceResultSet, "dOptionListEntries" );

			isOptionList = StringUtils.convertToBool( dIsOptionList, false );
			if( isOptionList && ( dOptionListKey != null ) && ( dOptionListKey.length() > 0 ) )
			{
				writeCustomOptionsList(  dOptionListKey, dOptionListEntries, m_service );
			}

			sourceResultSet.next();
		}
	}



	/**
	 *  reload PCM custom metadef option lists into resultsets
	 */
	public void pcmReloadCustomMetaDefOptions()
		throws DataException, ServiceException
	{
		loadOptionsListsToShared( m_workspace, "evvotia/config", "customOptionsLists.hda" );
	}


	/**
	 *  load the option lists from the file into SharedObjects, with a listing of their names
	 */
	public static void loadOptionsListsToShared(Workspace ws, String dir, String filename)
			throws DataException, ServiceException
	{
		String catMetaDir = DirectoryLocator.getAppDataDirectory() + dir;
		FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);

		try
		{
			DataBinder binder = null;
			File file = new File(catMetaDir, filename);
			try
			{
				if(!file.exists())
				{
					return;
				}
				binder = ResourceUtils.readDataBinder(catMetaDir, filename);
			}
			catch (Exception e)
			{
				SystemUtils.warn(e, "!csPCMMetaFileWillBeRebuilt");
			}
			if(binder == null)
			{
				return;
			}

			Enumeration resultSetsList = binder.getResultSetList();
			DataResultSet pcmCustomOptionsListingResultSet = new DataResultSet(new String [] { "TableName" });
			SharedObjects.putTable( "pcmCustomOptionsListingResultSet", pcmCustomOptionsListingResultSet );
			while(resultSetsList.hasMoreElements())
			{
				String tableName = (String)resultSetsList.nextElement();
				DataResultSet rset = (DataResultSet)binder.getResultSet(tableName);

				SharedObjects.putTable(tableName, rset);
				Vector newRow = new Vector();
				newRow.addElement(tableName);
				pcmCustomOptionsListingResultSet.addRow(newRow);
			}

			SharedObjects.putTable( "pcmCustomOptionsListingResultSet", pcmCustomOptionsListingResultSet );
		}
		finally
		{
			FileUtils.releaseDirectory(catMetaDir);
		}
	}



	/**
	 *  write a particular option list to the option lists file on disk
	 */
	public static void writeCustomOptionsList( String optionsListName, String optionsListValues, ExecutionContext cxt )
		throws DataException, ServiceException
	{
		// validate parameter
		if( ( optionsListName == null ) || ( optionsListName.length() <= 0 ) )
		{
			return;
		}
		if( optionsListValues == null )
		{
			optionsListValues = "";
		}

		// parse the comma separated values (can have duplicates)
		DataResultSet optionsRset = new DataResultSet( new String [] { "dValue", "dOption", "dKey" } );
		Vector optionsV = StringUtils.parseArrayEx( optionsListValues, ',', '^', true );

		// add a row for each value
		String [] optionsA = StringUtils.convertListToArray( optionsV );
		for( int i=0; i<optionsA.length; ++i )
		{
			if( optionsA[i] != null )
			{
				Vector newRow = new Vector();
				newRow.addElement( optionsA[i] );
				newRow.addElement( optionsA[i] );
				newRow.addElement( optionsListName );
				optionsRset.addRow( newRow );
			}
		}

		// write to disk under the list name
		NorraNoTables.writeTable( optionsRset, "customOptionsLists.hda", optionsListName, "evvotia/config", cxt );
	}


	public static void loadMetaFieldDataTable(Workspace ws, String dir, String filename, String tablename)
			throws DataException, ServiceException
	{
		loadTable( ws, dir, filename, tablename );

		// Create MetaFieldData, set up with field names present, init it into place for later shared object usage
		MetaFieldData metaData = new MetaFieldData();

		// just grab the fields on the table that will always be there and set up the MetaFieldData
		DataResultSet drset = new DataResultSet();
		DataResultSet docMetaDef = SharedObjects.getTable( "DocMetaDefinition" );
		drset.copyFieldInfo( docMetaDef );

		// add the fields we're managing and init
		DataResultSet tableDef = SharedObjects.getTable( tablename );
		if( tableDef != null )
		{
			drset.mergeFields( tableDef );
			drset.merge( "dName", tableDef, false );
			metaData.init( drset );
			SharedObjects.putTable( tablename, metaData );
		}
	}



	public static void loadTable(Workspace ws, String dir, String filename, String tablename)
			throws DataException, ServiceException
	{
		String catMetaDir = DirectoryLocator.getAppDataDirectory() + dir;
		FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);

		// an existing file is merged with the default table and written back
		try
		{
			DataBinder binder = null;
			File file = new File(catMetaDir, filename);
			boolean isNew = true;
			try {
				if(file.exists())
				{
					binder = ResourceUtils.readDataBinder(catMetaDir, filename);
					isNew = false;
				}
			}catch (Exception e) {
				SystemUtils.warn(e, "!csCategoriesMetaFileWillBeRebuilt");
			}
			if (isNew) {
				binder = new DataBinder();
				DataResultSet catMeta = SharedObjects.getTable(tablename);
				if (catMeta != null) {
					binder.addResultSet(tablename, catMeta);
				}
			} else {
				DataResultSet defaultSet = SharedObjects.getTable(tablename);
				DataResultSet catMeta = (DataResultSet)binder.getResultSet(tablename);
				if (catMeta != null)
				{
					catMeta.mergeFields(defaultSet);
				}
				else
				{ // if it doesn't exist then use the default
					catMeta = defaultSet;
				}
				SharedObjects.putTable(tablename, catMeta);
				binder.addResultSet(tablename, catMeta);
				ResourceUtils.serializeDataBinder(catMetaDir, filename, binder, true, false);
			}
		}
		finally
		{
			FileUtils.releaseDirectory(catMetaDir);
		}
	}


	public static void loadCached(Workspace ws)
			throws DataException, ServiceException
	{
		loadOptionsListsToShared( ws, "evvotia/config", "customOptionsLists.hda" );

		// notify listeners when custom metadata fields are defined
		DataResultSet drset = SharedObjects.getTable( "PhysicalCustomMetaDefinition" );
		if( drset.getNumRows() > 0 )
		{
			SubjectManager.notifyChanged("externalDynamicQueries");
		}
		loadTable( ws, "evvotia/config", "storage_image_list.hda", "StorageTypeImageList" );
	}


	/**
	 *  import metadata fields from a resultset in the binder into the "Physical" metadata set
	 */
	public void importPhysicalCustomMetaFields() throws DataException, ServiceException
	{
		boolean isUpdate = m_service.isConditionVarTrue("IsUpdate");
		String tableName = m_currentAction.getParamAt(0);

		DataResultSet importSet = new DataResultSet();
		ResultSet sourceSet = m_binder.getResultSet(tableName);
		if( sourceSet == null )
		{
			return;
		}
		importSet.copy( sourceSet );

		Workspace ws = m_service.getWorkspace();

		String metadataSet = "Physical";

		boolean updateField = false;
		for( importSet.first(); importSet.isRowPresent(); )
		{
			updateField = false;
			String dName = importSet.getStringValueByName("dName");
			String currentDate = LocaleUtils.formatODBC(new Date());

			m_binder.putLocal("dMetadataSet", metadataSet);
			m_binder.putLocal("dName", dName);
			ResultSet rset = ws.createResultSet("MetadataSet.Qfield", m_binder);
			if (rset.isRowPresent())
			{
				if (isUpdate)
				{
					updateField = true;
				}
				else
				{
					// existing field, skip it
					importSet.next();
					continue;
				}
			}

			m_binder.putLocal("profile", "system");
			m_binder.putLocal("dCreateDate", currentDate);
			m_binder.putLocal("dLastModifiedDate", currentDate);
			m_binder.putLocal("dType", importSet.getStringValueByName("dType"));
			m_binder.putLocal("dIsRequired", importSet.getStringValueByName("dIsRequired"));
			m_binder.putLocal("dIsEnabled", importSet.getStringValueByName("dIsEnabled"));
			m_binder.putLocal("dIsSearchable", importSet.getStringValueByName("dIsSearchable"));
			m_binder.putLocal("dCaption", importSet.getStringValueByName("dCaption"));
			m_binder.putLocal("dIsOptionList", importSet.getStringValueByName("dIsOptionList"));
			m_binder.putLocal("dOptionListKey", importSet.getStringValueByName("dOptionListKey"));
			m_binder.putLocal("dDefaultValue", importSet.getStringValueByName("dDefaultValue"));
			m_binder.putLocal("dOptionListType", importSet.getStringValueByName("dOptionListType"));
			m_binder.putLocal("dOrder", "");

			MetadataSetHandler.loadAndValidateMetadataSet(metadataSet, m_binder);

			String subService = "";
			if (updateField)
				subService = "METADATASET.EDIT_FIELD_SUB";
			else
				subService = "METADATASET.CREATE_FIELD_SUB";
			m_service.executeService(subService);

			String dOptionListEntries = importSet.getStringValueByName("dOptionListEntries");
			if(null != dOptionListEntries && dOptionListEntries.length() > 0)
			{
				String dOptionListKey = importSet.getStringValueByName("dOptionListKey");
				String[] entries = dOptionListEntries.split(",");
				for(int i = 0; i < entries.length; i++)
				{
					String entry = entries[i].trim();
					String sql = "INSERT INTO OptionsList (dKey, dOption, dOrder) VALUES ('" + escapeSqlLiteral(dOptionListKey) + "', '" + escapeSqlLiteral(entry) + "', " + (i+1) + ")";
					ws.executeSQL(sql);
				}
			}
			importSet.next();
		}
	}

	/**
	 *  double single quotes so the value can be used inside a quoted SQL literal
	 */
	private static String escapeSqlLiteral( String value )
	{
		if( value == null )
		{
			return null;
		}
		return value.replace( "'", "''" );
	}

	public static Object idcVersionInfo( Object arg )
	{
	    return "releaseInfo=dev,releaseRevision=$Rev$";
	}


}
