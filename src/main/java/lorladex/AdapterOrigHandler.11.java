package lorladex;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.zip.ZipFunctions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class AdapterOrigHandler extends ServiceHandler
{
	protected static int m_tranType = 4;

	protected ErmHandler m_ermHandler = null;
	protected AdapterCommonHandler m_adapterCommonHandler = null;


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
}
