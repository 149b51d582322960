/*
 * Builds a downloadable batch import file that describes a tree of new storage containers from
 * numbered form fields in the request binder. createBatchStorageImportFile resolves the optional
 * parent. getBatchStorageElements then checks each requested level against the storage type order
 * and the item cap. createBatchStorageResultSet expands the levels into one row per container, and
 * pcmExportArchive writes those rows as a "Storage" result set into a temporary HDA file sent back
 * through the FileService. Every container of one level becomes a parent of each container of the
 * next, so counts multiply. Generated IDs and barcodes pass through the shared m_binder as local
 * values while rows are built.
 */
package evvotia;

import commonutils.importexport.IEExportUtils;
import commonutils.streambinder.StreamDataBinder;
import commonutils.streambinder.StreamResultSetSerializer;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import garroria.UieHandler;

/**
 * StorageCreationUtilityHandler is a collection of utilities for physical content manager.
 * To create a numerical list, you can call the createBatchStorageImportFile method, after specifying
 * the proper information. The generated batch storage file is sent back as a download.
 */  
public class StorageCreationUtilityHandler extends ServiceHandler
{
	/**
	 * Column names of the per-level element set; positions 0 to 6 must match the setElementAt
	 * indices used in getBatchStorageElements.
	 */
	private static String m_storageElementFields[] = {"storageType", "prefixName", "startNumber", "numberOfItems", "allowsContent",
					 "contentAllowed", "objectType"};

	/**
	 * This method is used to create a numerical list. The input is a list of storage types with a
	 * number of items. The result is an HDA archive containing the <i>Storage</i> result set,
	 * sent as a file download. <br>
	 * DependsOn: The result file depends on the structure of the <i>Storage</i> table
	 * @throws IOException, ServiceException, DataException
	 */
	public void createBatchStorageImportFile() throws IOException, ServiceException, DataException
	{
		Workspace ws = m_service.getWorkspace();
		// -1 means no parent, so any child passes the order check: even an unknown type, whose
		// order is 0, satisfies 0 > -1.
		int pOrder = -1;
		ResultSet rset = ws.createResultSet("QstorageTypes", m_binder);
		DataResultSet drsetStorageTypes = new DataResultSet();
		// Copied into a DataResultSet so getStorageTypeOrder can filter it once per row.
		drsetStorageTypes.copy(rset);
		String pStorageType = "";

		String pID = m_binder.getAllowMissing("dStorageParent");
		if (pID != null && pID.length() != 0)
		{
			DataResultSet pdrset = PcmLocationUtils.getStorageInfo(pID, m_binder, ws);
			// A parent ID that resolves to no storage row stops the request before anything is
			// generated.
			if (pdrset == null || pdrset.isEmpty() == true)
			{
				String msg = LocaleUtils.encodeMessage("csSCUErrorParentDoesNotExist", null, pID);
				throw new ServiceException(msg);
			}
			pStorageType = ResultSetUtils.getValue(pdrset, "dStorageType");
			pOrder = getStorageTypeOrder(drsetStorageTypes, pStorageType);
		}
		else
		{
			// With no parent given, "0" is passed on and later used to look up the column list and
			// starting depth.
			pID = "0";
		}
		// iterate through the contents and generate the proper list.
		DataResultSet elements = getBatchStorageElements(drsetStorageTypes, pStorageType, pOrder, m_binder);
		DataResultSet drset = createBatchStorageResultSet(elements, pID);
		// Set before the archive is written and handed to the file download.
		m_service.setConditionVar("SuppressCacheControlHeader", true);
		pcmExportArchive(drset, m_binder, m_service);
	}

	/**
	 * Gets a list of storage types/containers to be created in batch mode.
	 * @param drsetStorageTypes
	 * @param pStorageType
	 * @param POrder
	 * @param m_binder
	 * @throws ServiceException
	 * @return DataResultSet
	 */
	private DataResultSet getBatchStorageElements(DataResultSet drsetStorageTypes,
			String pStorageType, int POrder, DataBinder m_binder) throws ServiceException
	{
		DataResultSet drset = new DataResultSet(m_storageElementFields);
		int numItems = 1;
		int TotalNumItems = 0;
		// Cap on the running total of generated containers, default 10000, checked after each
		// accepted level.
		int MaxNumItems = SharedObjects.getEnvironmentInt("MaxNumberOfItemsPerBatch", 10000);
		String temp = m_binder.getLocal("numElements");
		// parseInt throws on a missing or non-numeric numElements, so the caller must always send
		// it.
		int intNumElements = Integer.parseInt(temp);

		for (int i = 0; i < intNumElements; i++)
		{
			String storageType = m_binder.getLocal("storageType_" + i);
			String prefixName = m_binder.getLocal("prefixName_" + i);
			String startNumber = m_binder.getLocal("startNumber_" + i);
			String numberOfItems = m_binder.getLocal("numberOfItems_" + i);
			// A blank item count means one container for that level.
			if (numberOfItems == null || numberOfItems.length() == 0)
			{
				numberOfItems = "1";
			}
			String allowsContentStr = m_binder.getLocal("allowsContent_" + i);
			boolean allowsContent = StringUtils.convertToBool(m_binder.getLocal(
					"allowsContent_" + i), false);
			// Containers that hold no content keep contentAllowed "0" and an empty object type.
			String contentAllowed = "0", objectType = "";
			if (allowsContent)
			{
				contentAllowed = m_binder.getLocal("numberOfItemsAllowed_" + i);
				if (contentAllowed == null || contentAllowed.length() == 0)
				{
					contentAllowed = "1";
				}
				objectType = m_binder.getLocal("objectType_" + i);
				if (objectType == null || objectType.length() == 0)
				{
					objectType = "All";
				}
			}

			// Rows with a blank storage type are skipped entirely and leave pStorageType
			// unchanged.
			if (storageType != null && storageType.equals("") == false)
			{
				// From the second row on, the parent order is recomputed from the last accepted
				// level's type, which is stored in pStorageType below.
				if (i > 0)
				{
					POrder = getStorageTypeOrder(drsetStorageTypes, pStorageType);
				}
				int CurrentOrder = getStorageTypeOrder(drsetStorageTypes, storageType);
				// A level's order must be strictly greater than its parent's; a child of order 2
				// under a parent of order 2 is rejected.
				if (CurrentOrder <= POrder)
				{
					String msg = LocaleUtils.encodeMessage("csSCUErrorChildOrderGreaterParentOrder",
						null, LocaleResources.getString(storageType, m_service), pStorageType);
					throw new ServiceException(msg);
				}

				// verify that the numerical fields are (> 0) and are numbers
				int intNumItems = NumberUtils.parseInteger(numberOfItems, 0);
				// parseInteger falls back to 0, so both "0" and non-numeric text fail here.
				if (intNumItems == 0)
				{
					String msg = LocaleUtils.encodeMessage("csSCUErrorMustBeNumericGreaterZero",
						null, LocaleResources.getString("wwNumberOfItems", m_service),
						numberOfItems);
					throw new ServiceException(msg);
				}
				int intStartNum = NumberUtils.parseInteger(startNumber, 0);
				// A zero or blank start number is allowed only with a non-empty prefix and exactly
				// one item; that single container is then named by the prefix alone.
				if ((intStartNum == 0) && ((prefixName == null) || (prefixName.length() == 0)
					|| (intNumItems > 1)))
				{
					String msg = LocaleUtils.encodeMessage("csSCUErrorMustBeNumericGreaterZero",
						null, LocaleResources.getString("wwStartNumber", m_service), startNumber);
					throw new ServiceException(msg);
				}
				if (allowsContent)
				{
					int intContentAllowed = NumberUtils.parseInteger(contentAllowed, 0);
					if (intContentAllowed == 0)
					{
						String msg = LocaleUtils.encodeMessage(
							"csSCUErrorMustBeNumericGreaterZero", null,
							LocaleResources.getString("wwNumberItemsAllowed", m_service),
							contentAllowed);
						throw new ServiceException(msg);
					}
				}
				
				// add the row to the result set
				Vector newRow = drset.createEmptyRow();
				newRow.setElementAt(storageType, 0);
				newRow.setElementAt(prefixName, 1);
				newRow.setElementAt(startNumber, 2);
				newRow.setElementAt(numberOfItems, 3);
				newRow.setElementAt(allowsContentStr, 4);
				newRow.setElementAt(contentAllowed, 5);
				newRow.setElementAt(objectType, 6);
				drset.addRow(newRow);
				// The accepted level becomes the parent type for the next row's order check.
				pStorageType = storageType;
				// numItems is the running product of counts and TotalNumItems sums it; counts 5,
				// 10, 4 give 5, 50, 200 and a total of 5 + 50 + 200 = 255.
				numItems = numItems * NumberUtils.parseInteger(numberOfItems, 0);
				TotalNumItems += numItems;
				if (TotalNumItems > MaxNumItems)
				{
					String msg = LocaleUtils.encodeMessage("csSCUErrorExceededMaxNumberOfItems",
						null, Integer.toString(MaxNumItems));
					throw new ServiceException(msg);
				}
			}
		}
		return drset;
	}

	/**
	 * Creates a batch storage resultSet with all the items to be created.
	 * @param elements
	 * @param pID
	 * @throws DataException
	 * @throws ServiceException
	 * @return DataResultSet.
	 */
	private DataResultSet createBatchStorageResultSet(DataResultSet elements, String pID)
			throws DataException, ServiceException
	{
		// The parent's storage row supplies the column list for the output and the depth to start
		// from; an unparseable dDepth counts as 0.
		Workspace m_workspace = m_service.getWorkspace();
		DataResultSet pdrset = PcmLocationUtils.getStorageInfo(pID, m_binder, m_workspace);
		String[] tableColumns = PcmCommonHandler.getTableColumnsList(pdrset);
		DataResultSet drset = new DataResultSet(tableColumns);
		int pDepth = NumberUtils.parseInteger(ResultSetUtils.getValue(pdrset, "dDepth"), 0);
		// IDs of the previous level's containers, starting with the parent; each level creates
		// numberOfItems children under every ID here.
		Vector newPIDs = new Vector();
		newPIDs.addElement(pID);

		elements.first();
		while (elements.isRowPresent())
		{
			int numberOfItems = NumberUtils.parseInteger(ResultSetUtils.getValue(elements,
				"numberOfItems"), 0);
			// Each level sits one deeper than the last, so a parent at depth 1 yields children at
			// 2, then grandchildren at 3.
			pDepth++;
			// The clone keeps the old parent list intact while newPIDs is cleared and refilled
			// with this level's IDs.
			Vector oldPIDs = (Vector) newPIDs.clone();
			newPIDs.removeAllElements();
			for (int k = 0; k < oldPIDs.size(); k++)
			{
				String dParentID = (String) oldPIDs.elementAt(k);
				for (int j = 0; j < numberOfItems; j++)
				{
					String dObjectID = EvvoTiaHandler.generateStorageID(m_workspace,
						m_binder);
					// The new ID is also left in the shared binder as dObjectID while this
					// container's row is built.
					m_binder.putLocal("dObjectID", dObjectID);
					String startNumber = ResultSetUtils.getValue(elements, "startNumber");
					int intStartNumber = 0;
					// The number in the name is start plus position, so start 1 with three items
					// gives 1, 2 and 3; a blank start keeps 0.
					if (startNumber != null && startNumber.length() > 0)
					{
						intStartNumber = j
							+ NumberUtils.parseInteger(ResultSetUtils.getValue(elements,
								"startNumber"), 0);
					}
					boolean allowsContent = StringUtils.convertToBool(ResultSetUtils.getValue(
						elements, "allowsContent"), false);
					String prefixName = ResultSetUtils.getValue(elements, "prefixName");
					String dBarcode = "";
					if (allowsContent)
					{
						// A barcode is obtained only for containers that allow content, and it is
						// read back from the binder's dBarcode value.
						PcmCommonHandler.validateBarcode(true, "storage", "", "", m_binder,
							m_service);
						dBarcode = m_binder.getLocal("dBarcode");
					}
					// Holds this row's column values by name so the metadata check below sees the
					// same values as the output row.
					DataBinder tmpBinder = new DataBinder();
					Vector newRow = drset.createEmptyRow();
					for (int i = 0; i < tableColumns.length; i++)
					{
						String name = tableColumns[i];
						String value = "";
						if (name.equals("dObjectID"))
						{
							value = dObjectID;
						}
						else if (name.equals("dParentID"))
						{
							value = dParentID;
						}
						else if (name.equals("dObjectName"))
						{
							// 0 occurs only for the single-item, prefix-only case accepted
							// earlier, so the name is the prefix unchanged.
							if (intStartNumber == 0)
							{
								value = prefixName;
							}
							else
							{
								value = generateStorageName(prefixName, Integer
									.toString(intStartNumber));
							}
						}
						else if (name.equals("dStorageType"))
						{
							value = ResultSetUtils.getValue(elements, "storageType");
						}
						else if (name.equals("dExtObjectType"))
						{
							value = ResultSetUtils.getValue(elements, "objectType");
						}
						else if (name.equals("dIsContentAllowed"))
						{
							value = ResultSetUtils.getValue(elements, "allowsContent");
						}
						else if (name.equals("dContentAllowed") || name.equals("dSpacesAvail"))
						{
							value = ResultSetUtils.getValue(elements, "contentAllowed");
						}
						else if (name.equals("dDepth"))
						{
							value = Integer.toString(pDepth);
						}
						else if (name.equals("dIsRoot") || name.equals("dIsOther")
							|| name.equals("dSpacesAvail") || name.equals("dSpacesUsed"))
						{
							value = "0";
						}
						else if (name.equals("dStatus"))
						{
							value = "wwPcmAvailable";
						}
						else if (name.equals("dBarcode"))
						{
							value = dBarcode;
						}
						// Columns not named in any branch stay as empty strings in both the row
						// and tmpBinder.
						newRow.setElementAt(value, i);
						tmpBinder.putLocal(name, value);
					}
					try
					{
						// Checks the row against the StorageMetaDefinition rules before it is
						// added.
						UieHandler.validateMetaDataEx("StorageMetaDefinition", false, m_service,
							tmpBinder);
					}
					catch(ServiceException e)
					{
						Throwable e1 = new Throwable();
						e1 = e.getCause();
						String cause = e1.getMessage();
						// A cause message naming the object name field together with
						// apValueTooLong gets a dedicated message, and any other validation
						// failure is rethrown unchanged.
						if( cause.indexOf(LocaleResources.getString("wwPcmObjectName", m_service)) >= 0
								&& cause.indexOf("apValueTooLong") > 0)
						{
							String errMsg = LocaleResources.getString("csStorageCreationNameToLarge", m_service);
							m_service.createServiceException(null, errMsg);
						}
						else{
							throw e;
						}
					}
					// The row is added only after validation, and its ID becomes one of the
					// parents for the next level.
					drset.addRow(newRow);
					newPIDs.addElement(dObjectID);
				}
			}
			elements.next();
		}
		return drset;
	}

	/**
	 * Given a prefix and a number, generate the PCM object name (ex. DISC_001).
	 * @param prefixName
	 * @param numItem
	 * @return final name
	 */
	private static String generateStorageName(String prefixName, String numItem)
	{
		String finalName = "";
		int temp = numItem.length();
		// Width defaults to 3; shorter numbers are left-padded with zeros, so "DISC_" and "7" give
		// "DISC_007", while "1234" stays unpadded.
		int AutoStorageNumberWidth = SharedObjects.getEnvironmentInt("AutoStorageNumberWidth", 3);
		if (temp < AutoStorageNumberWidth)
		{
			int diff = AutoStorageNumberWidth - temp;
			char array[] = new char[AutoStorageNumberWidth];
			for (int i = 0; i < AutoStorageNumberWidth; i++)
			{
				char one = (i < diff) ? '0' : numItem.charAt(i - diff);
				array[i] = one;
			}
			numItem = new String(array);
		}
		finalName = prefixName + numItem;
		return finalName;
	}

	/**
	 * Writes the storage result set to a temporary HDA archive and sets it up for download.
	 * @param drset
	 * @param binder
	 * @param m_service
	 * @throws ServiceException
	 * @throws IOException
	 * @throws DataException
	 */
	private static void pcmExportArchive(final DataResultSet drset, DataBinder binder, Service m_service)
		throws IOException, DataException, ServiceException
	{
		// A separate binder carries the aIncludeStorage flag used to set up the export binder's
		// local data.
		DataBinder pNullBinder = new DataBinder();
		pNullBinder.putLocal("aIncludeStorage", "1");
		StreamDataBinder exportBinder = new StreamDataBinder();
		IEExportUtils.initializeExportBinderLocalData(pNullBinder, exportBinder);
		IEExportUtils.getExportDate(binder, exportBinder);
		// The serializer writes only the generated rows, under the result set name "Storage".
		StreamResultSetSerializer serializer = new StreamResultSetSerializer()
		{
			public void sendResultSets(StreamDataBinder sdb, Writer writer, String javaEncoding)
					throws Exception
			{
				sdb.writeResultSet("Storage", drset, writer);
			}
		};
		exportBinder.setResultSetSerializer(serializer);
		// The counter gives each request its own file name, and the path is registered with the
		// binder as a temporary file.
		String archiveFilePath = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".hda";
		binder.addTempFile(archiveFilePath);
		exportBinder.writeToFile(archiveFilePath, false);
		// The file is closed before its path is handed to the download settings.
		exportBinder.closeFile();
		setFileServiceValues(archiveFilePath, m_service);
	}

	/**
	 * Sets the appropriate values for downloading HDA file.
	 * 
	 * @param archiveFilePath - Path of archive created.
	 * @param m_service
	 * @throws ServiceException
	 */
	private static void setFileServiceValues(String archiveFilePath, Service m_service)
		throws ServiceException
	{
		// The download values are set only when the service is a FileService; otherwise the method
		// does nothing.
		if (m_service instanceof FileService)
		{
			FileService fileService = (FileService) m_service;
			fileService.setDownloadName("StorageImport.hda");
			fileService.setDownloadFormat("application/octet-stream");
			fileService.setFile(archiveFilePath);
			fileService.setSendFile(true);
		}
	}

	/**
	 * This method returns the order of a storage type.
	 * 
	 * @param drsetStorageTypes
	 * @param storageType
	 * @return the order, or 0 if the storage type is not found
	 */
	public int getStorageTypeOrder(DataResultSet drsetStorageTypes, String storageType)
	{
		int dOrder = 0;
		final String storageTypeValue = storageType;
		// The filter keeps only rows whose dStorageTypeID equals the requested type exactly.
		ResultSetFilter filter = new ResultSetFilter()
		{
			public int checkRow(String val, int curNumRows, Vector row)
			{
				int result = 0;
				if (storageTypeValue.equals(val))
				{
					result = 1;
				}
				return result;
			}
		};
		DataResultSet drset = new DataResultSet();
		drset.copyFiltered(drsetStorageTypes, "dStorageTypeID", filter);
		if (drset.isRowPresent())
		{
			// The first matching row's dOrder is used; a non-numeric dOrder makes parseInt throw,
			// and no match leaves 0.
			dOrder = Integer.parseInt(ResultSetUtils.getValue(drset, "dOrder"));
		}// end if
		return dOrder;
	}

	/**
	 * This method populates the ObjectTypeList resultset with the list of all object types.
	 * 
	 * @throws DataException
	 */
	public void loadObjectTypesListAll() throws DataException
	{
		try
		{
			// Columns are aliased to dValue, dKey, dOption and dTooltip so the rows match the
			// shape of an option list.
			String selectSQL = "SELECT dObjectTypeID as dValue, 'ObjectTypeList' as dKey, dObjectTypeName as dOption,  dObjectTypeName as dTooltip"
				+ " FROM ObjectTypes";
			ResultSet rset = m_workspace.createResultSetSQL(selectSQL);

			if (rset != null)
			{
				DataResultSet resultSet = new DataResultSet();
				resultSet.copy(rset);
				m_binder.addResultSet("ObjectTypeList", resultSet);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, so on error the ObjectTypeList result set is absent rather
			// than the request failing.
			Report.error("pcm", e, null);
		}
	}

	/**
	 * Returns version info for this class.
	 * 
	 * @return version info string
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}// end idcVersionInfo()
}
