package evvotia;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import norrano.RecordsProcessingUtils;

public class PcmIrmtHandler extends ServiceHandler
{

	public void uploadIrmtFiles() throws java.net.SocketException, java.io.IOException, ServiceException, DataException, Exception
	{
		String irmtDataDir = PcmCommonHandler.getPcmIrmtDir();
		FileUtils.checkOrCreateSubDirectory(irmtDataDir, "toplus/");
		// Get IRMT FTP Settings
		loadSavedIrmtEnvironmentEx("IrmtEnvironment");
		ResultSet ftprset = m_binder.getResultSet("IrmtEnvironment");
		String protocol = ResultSetUtils.getValue(ftprset, "dIrmtFtpProtocol");
		m_binder.removeResultSet("IrmtEnvironment");
		if (protocol.toLowerCase().equals("sftp"))
		{
			uploadIrmtFilesSecure(irmtDataDir);
		}
		else
		{
			uploadIrmtFilesStd(irmtDataDir);
		}
	}

	public void uploadIrmtFilesStd(String irmtDataDir) throws java.net.SocketException, java.io.IOException, ServiceException, DataException, Exception
	{
		FTPClient ftp = new FTPClient();
		try
		{
			connectAndLoginToIrmtFtpServer(ftp);
			ftp.addProtocolCommandListener(new FtpCommandListener());
			ftp.enterLocalPassiveMode();
			Report.trace("urm.ftp", "Working Directory - " + ftp.printWorkingDirectory(), null);

			String irmtUploadDir = SharedObjects.getEnvironmentValue("IrmtFtpUploadDir");
			if (irmtUploadDir == null)
			{
				irmtUploadDir = "toplus";
			}
			// Change to the upload directory.
			boolean response = ftp.changeWorkingDirectory(irmtUploadDir);
			if (!response)
			{
				Report.trace("urm.ftp", "Change Direcotry error - " + ftp.getReplyString(), null);
				String msg = LocaleUtils.encodeMessage("wwIrmtFTPCannotChangeDir", null, irmtUploadDir);
				throw new ServiceException(msg);
			}
			Report.trace("urm.ftp", "Working Directory Chagned - " + ftp.printWorkingDirectory(), null);
			// Get a list of all the files in the directory
			File file = new File(irmtDataDir + "toplus");
			File[] files = file.listFiles();
			// Loop thru each file uploading and then renaming it.
			for (int i = 0; i < files.length; i++)
			{
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
				String path = irmtDataDir + "toplus" + "/";
				String fileName = files[i].getName();
				if (fileName.indexOf(".sent") == -1 && fileName.indexOf(".pickup") == -1)
				{
					if (checkFileIsNotEmpty(path + fileName)) // Only process files > 0 length. 0 length files are invalid.
					{
						boolean results = uploadFtpFile(path + fileName, fileName, ftp);
						Report.trace("urm.ftp", "File - " + fileName + " uploaded.", null);
						if (results)
						{
							// Files with a ".wip" suffix are renamed on the server to drop it.
							if (fileName.indexOf(".wip") > 0)
							{

								ftp.rename(fileName, fileName.substring(0, fileName.length() - 4));
								Report.trace("urm.ftp", "File - " + fileName + " renamed.", null);
							}

							// Marks the uploaded file as being ".sent" so we
							// can keep a history locally.
							FileUtils.renameFile(path + fileName, path + fileName + ".sent");
						}
					}
				}
			}
			ftp.logout();
		}
		catch (FTPConnectionClosedException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
					Report.trace("urm.ftp", "FTP Connection disconnected.", null);
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * Downloads any IRMT files from the FTP server to the local IRMT data
	 * directory.
	 */
	public void downloadIrmtFiles() throws java.net.SocketException, java.io.IOException, ServiceException, DataException, Exception
	{
		String irmtDataDir = PcmCommonHandler.getPcmIrmtDir();
		// Check or create the directory (just in case).
		FileUtils.checkOrCreateSubDirectory(irmtDataDir, "fromplus/");
		// Get IRMT FTP Settings
		loadSavedIrmtEnvironmentEx("IrmtEnvironment");
		ResultSet ftprset = m_binder.getResultSet("IrmtEnvironment");
		String protocol = ResultSetUtils.getValue(ftprset, "dIrmtFtpProtocol");
		m_binder.removeResultSet("IrmtEnvironment");
		if (protocol.toLowerCase().equals("sftp"))
		{
			downloadIrmtFilesSecure(irmtDataDir);
		}
		else
		{
			downloadIrmtFilesStd(irmtDataDir);
		}
	}

	public void downloadIrmtFilesStd(String irmtDataDir) throws java.net.SocketException, java.io.IOException, ServiceException, DataException, Exception
	{
		FTPClient ftp = new FTPClient();
		try
		{
			connectAndLoginToIrmtFtpServer(ftp);
			ftp.addProtocolCommandListener(new FtpCommandListener());
			ftp.enterLocalPassiveMode();
			Report.trace("urm.ftp", "Working Directory - " + ftp.printWorkingDirectory(), null);

			String irmtDownloadDir = SharedObjects.getEnvironmentValue("IrmtFtpDownloadDir");
			if (irmtDownloadDir == null)
			{
				irmtDownloadDir = "toplus";
			}

			// Change to the download directory.
			boolean response = ftp.changeWorkingDirectory(irmtDownloadDir);
			if (!response)
			{
				Report.trace("urm.ftp", "Change Direcotry error - " + ftp.getReplyString(), null);
				String msg = LocaleUtils.encodeMessage("wwIrmtFTPCannotChangeDir", null, "fromplus");
				throw new ServiceException(msg);
			}
			Report.trace("urm.ftp", "Working Directory Chagned - " + ftp.printWorkingDirectory(), null);

			FTPFile[] files = ftp.listFiles(ftp.printWorkingDirectory());
			for (int i = 0; i < files.length; i++)
			{
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
				String fileName = files[i].getName();
				boolean results = downloadFtpFile(fileName, irmtDataDir + "fromplus" + "/" + fileName, ftp);
				if (results)
				{
					ftp.deleteFile(fileName);
					Report.trace("urm.ftp", "File: " + fileName + " deleted.", null);
				}
			}
			ftp.logout();
		}
		catch (FTPConnectionClosedException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
					Report.trace("urm.ftp", "FTP Connection disconnected.", null);
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * This method holds the logic for connecting and logging into the FTP
	 * server.
	 *
	 * @param ftp
	 *            A reference to the FTPClient.
	 * @return True if the login succeeded.
	 * @throws IOException
	 * @throws UnknownHostException
	 * @throws FTPConnectionClosedException
	 * @throws ServiceException
	 * @throws DataException
	 */
	private boolean connectAndLoginToIrmtFtpServer(FTPClient ftp) throws IOException, UnknownHostException, FTPConnectionClosedException, ServiceException, DataException
	{
		boolean success = false;
		// Get the IRMT Fields
		loadSavedIrmtEnvironmentEx("IrmtEnvironment");
		ResultSet ftprset = m_binder.getResultSet("IrmtEnvironment");
		String host = ResultSetUtils.getValue(ftprset, "dIrmtFtpAddress");
		String userName = ResultSetUtils.getValue(ftprset, "dIrmtFtpUser");
		String strPd = ResultSetUtils.getValue(ftprset, "dIrmtFtpPd");
		success = connectAndLoginToIrmtFtpServer(ftp, host, userName, strPd);
		return success;
	}

	private boolean connectAndLoginToIrmtFtpServer(FTPClient ftp, String host, String userName, String strPd) throws IOException, UnknownHostException,
			FTPConnectionClosedException, ServiceException, DataException
	{
		boolean success = false;
		ftp.connect(host);
		int reply = ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply))
		{
			ftp.disconnect();
			String msg = LocaleResources.getString("wwIrmtFTPConnectionRefused", m_service);
			throw new ServiceException(msg);
		}
		Report.trace("urm.ftp", "Connected to " + host + ".", null);
		Report.trace("urm.ftp", ftp.getReplyString(), null);

		// And finally, try to login.
		success = ftp.login(userName, strPd);
		Report.trace("urm.ftp", "Logged in to " + host + ".", null);
		strPd = "0000000"; // Overwrite the local password value.
		return success;
	}

	/**
	 * The purpose of this (modified) service action is to take the IRMT values
	 * populated in the m_binder and save them to the SharedObjects within the
	 * container (so there is only 1). In some instances the values need to come
	 * from the binder, while in others from the SharedObjects structures. This
	 * is mostly due to the fact if the user had set up the fields on a previous
	 * visit, those values will only be in the SharedObjects already. If they
	 * are only viewing that page during their session then they will already be
	 * in the binder. 3rd Param is a special param for IRMT only. If this service
	 * action is called with the third parameter of
	 * 'removeIrmtMetadataNotMappable then the all fields listed in the
	 * environment config. entry 'IrmtMetaDataFieldsNotToMap' will not be loaded
	 * into the share object structures.
	 */
	public void saveToSharedObjectsFromBinderIrmt() throws ServiceException, DataException
	{
		int size = m_currentAction.getNumParams();
		if (size < 2)
		{
			String msg = "saveToSharedObjectsFromBinder() requires at least the name of a result set and the name it should use to save it as";
			throw new ServiceException(msg);
		}
		String currentName = m_currentAction.getParamAt(0);
		String newName = m_currentAction.getParamAt(1);
		String param3 = null;
		if (m_currentAction.getNumParams() > 2)
		{
			param3 = m_currentAction.getParamAt(2);
		}
		DataResultSet shareddrset = new DataResultSet();
		shareddrset = (DataResultSet) m_binder.getResultSet(currentName); // This is the equivalent of the Result returned from GetSavedIrmtValues
		DataResultSet drset = new DataResultSet();
		// Only do this if we see the 3rd param and the 3rd param is "removeIrmtMetadataNotMappable
		drset.copy(shareddrset);
		if (param3 != null)
		{
			if (param3.equals("removeIrmtMetadataNotMappable"))
			{
				String fieldsListStr = SharedObjects.getEnvironmentValue("IrmtMetaDataFieldsNotToMap");
				String[] fieldsList = fieldsListStr.split(",");
				int columnIndex = drset.getFieldInfoIndex("dName");
				// Get each field name to delete.
				for (int i = 0; i < fieldsList.length; i++)
				{
					if (drset.findRow(columnIndex, fieldsList[i]) != null)
					{
						drset.deleteCurrentRow();
					}
					drset.first();
				}
			}
		}

		if (drset != null)
		{
			SharedObjects.putTable(newName, drset);
		}
		else
		{
			// drset is null, but an empty result table is better than no table at all
			SharedObjects.putTable(newName, new DataResultSet());
		}
	}

	// *****************************************************************************
	/**
	 * Downloads the serverFile file on the ftp server to the local path
	 * localFile.
	 *
	 * @param serverFile
	 *            The name of the file on the ftp server.
	 * @param localFile
	 *            What you want the file to be called on the local machine.
	 * @return Whether the file was downloaded successfully.
	 * @throws FTPConnectionClosedException
	 *             Thrown if the ftp server closes the connection.
	 */
	private boolean downloadFtpFile(String serverFile, String localFile, FTPClient ftp) throws IOException, FTPConnectionClosedException
	{

		FileOutputStream out = new FileOutputStream(localFile);

		boolean result = ftp.retrieveFile(serverFile, out);

		out.close();
		return result;
	}

	// *****************************************************************************
	/**
	 * Uploads the localFile file to the current working directory on the ftp
	 * server.
	 *
	 * @param localFile
	 *            The name of the local file to be uploaded.
	 * @param serverFile
	 *            What to call the file on the server.
	 * @param ftp
	 *            The FTPClient to use.
	 * @return Whether the file was uploaded successfully.
	 * @throws IOException
	 * @throws FTPConnectionClosedException
	 * @throws Exception
	 */
	private boolean uploadFtpFile(String localFile, String serverFile, FTPClient ftp) throws IOException, FTPConnectionClosedException, Exception
	{

		try
		{
			FileInputStream in = new FileInputStream(localFile);

			boolean result = ftp.storeFile(serverFile, in);

			in.close();
			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// Functions to manage IRMT processed files interface

	public void loadIrmtProcessedUploadedFiles() throws ServiceException, DataException
	{
		String fileDir = PcmCommonHandler.getPcmIrmtDir() + "toplus" + "/";
		String[] fileList = FileUtils.getMatchingFileNames(fileDir, "*.sent");
		DataResultSet drset = new DataResultSet(new String[] { "fileName" });
		if (fileList != null)
		{
			for (int i = 0; i < fileList.length; i++)
			{
				String imageFile = fileList[i];
				Vector listRow = new Vector();
				listRow.addElement(imageFile);
				drset.addRow(listRow);
			}
		}
		m_binder.addResultSet("IRMT_UPLOADED_FILES", drset);
	}

	public void resendIrmtUploadedFile() throws DataException, ServiceException
	{
		String fileName = m_binder.get("fileName");
		String fileDir = PcmCommonHandler.getPcmIrmtDir() + "toplus" + "/";
		if (isFileInDirectory(fileDir, fileName) && FileUtils.checkFile(fileDir + fileName, true, true) == 0)
		{
			if (fileName.indexOf(".sent") == (fileName.length() - 5))
			{
				String newFileName = fileName.substring(0, fileName.length() - 5);
				FileUtils.renameFile(fileDir + fileName, fileDir + newFileName);
			}
		}
	}

	public void deleteIrmtUploadedFile() throws DataException, ServiceException
	{
		String fileName = m_binder.get("fileName");
		String fileDir = PcmCommonHandler.getPcmIrmtDir() + "toplus" + "/";
		if (isFileInDirectory(fileDir, fileName) && FileUtils.checkFile(fileDir + fileName, true, true) == 0)
		{
			FileUtils.deleteFile(fileDir + fileName);
		}
	}

	private boolean isFileInDirectory(String dir, String fileName)
	{
		if (fileName == null)
		{
			return false;
		}
		try
		{
			File base = new File(dir).getCanonicalFile();
			File parent = new File(dir, fileName).getCanonicalFile().getParentFile();
			while (parent != null)
			{
				if (parent.equals(base))
				{
					return true;
				}
				parent = parent.getParentFile();
			}
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void deleteIrmtProcessedHistoryFile() throws DataException, ServiceException
	{
		ResultSet rset = m_binder.getResultSet("IRMT_HISTORY_FILE_INFO");
		if (rset != null)
		{
			String fileName = ResultSetUtils.getValue(rset, "dOutData");
			String fileDir = PcmCommonHandler.getPcmIrmtDir() + "Archive" + "/";
			if (isFileInDirectory(fileDir, fileName) && FileUtils.checkFile(fileDir + fileName, true, false) == 0)
			{
				FileUtils.deleteFile(fileDir + fileName);
			}
		}
	}

	public void createIrmtPickupRequest() throws ServiceException, DataException, java.io.FileNotFoundException, java.io.IOException
	{
		String irmtCustomerID = m_binder.getActiveAllowMissing("IRMTCustomerID");
		if (irmtCustomerID != null && !irmtCustomerID.equals(""))
		{
			// Create file name using pattern CUSTOMERID + TODAYSDATE + .pickup
			SimpleDateFormat frmt = new SimpleDateFormat("MMddyyyy");
			String currDate = frmt.format(new Date());
			String filePath = PcmCommonHandler.getPcmIrmtDir();
			FileUtils.checkOrCreateSubDirectory(filePath, "toplus/");
			filePath = filePath + "toplus/";
			String fileName = irmtCustomerID + currDate + ".pickup";
			String districtID = m_binder.getActiveAllowMissing("dDistrictID");
			if (districtID == null)
			{
				districtID = "";
			}
			String email = m_binder.getActiveAllowMissing("dIrmtEmail");
			if (email == null)
			{
				email = "";
			}
			FileOutputStream fos = new FileOutputStream(filePath + districtID + fileName, true);
			DataResultSet metaRset = SharedObjects.getTable("IrmtPickupRequestMetaDefinition");
			DataResultSet drset = getSavedIrmtValues("IrmtPickupRequest", metaRset);
			writeIRMTRequestHeader(fos, irmtCustomerID, "2", "N", currDate, drset);
			for (int i = 1; i < 5; i++)
			{
				int totalItems = getNumberofItemsToPickup(Integer.toString(i), drset);
				if (totalItems > 0)
				{
					writeIrmtPickupRequestLine(fos, Integer.toString(i), Integer.toString(i), totalItems);
				}
			}
		}
		else
		{
			// throw error no customer number.
			String msg = LocaleUtils.encodeMessage("wwIrmtNoCustomerNumber", null);
			throw new ServiceException(msg);
		}
	}

	public int getNumberofItemsToPickup(String itemType, DataResultSet drset) throws DataException
	{
		String fieldName = "";
		String fieldValue = "";
		int intFieldValue = 0;

		if (itemType.equals("1"))
		{
			fieldName = "dNewBoxesQty";
		}
		else if (itemType.equals("2"))
		{
			fieldName = "dReFileBoxesQty";
		}
		else if (itemType.equals("3"))
		{
			fieldName = "dReFileFoldersQty";
		}
		else if (itemType.equals("4"))
		{
			fieldName = "dInterFilesQty";
		}

		fieldValue = ResultSetUtils.getValue(drset, fieldName);
		if (fieldValue != null && !fieldValue.equals("") && NumberUtils.isInteger(fieldValue))
		{
			intFieldValue = Integer.parseInt(fieldValue);
		}

		return intFieldValue;

	}

	public void getConfiguredMetadataDistricts() throws ServiceException, DataException
	{
		String districtID = "";
		DataResultSet districts = (DataResultSet) m_binder.getResultSet("IrmtDistricts");
		FieldInfo fi = new FieldInfo();
		fi.m_name = "dIsConfigured";
		fi.m_type = 6;
		Vector fieldList = new Vector();
		fieldList.addElement(fi);
		districts.appendFields(fieldList);
		int fieldIndex = ResultSetUtils.getIndexMustExist(districts, "dIsConfigured");

		districts.first();
		while (districts.isRowPresent())
		{
			districtID = ResultSetUtils.getValue(districts, "dDistrictID");
			DataResultSet fieldMappings = getIrmtDistrictMappingValues(districtID, "BOX");
			if (fieldMappings != null && fieldMappings.isRowPresent())
			{
				// This district already has BOX field mappings.
				districts.setCurrentValue(fieldIndex, "1");
			}
			else
			{
				districts.setCurrentValue(fieldIndex, "0");
			}
			districts.next();
		}
		m_binder.addResultSet("IrmtDistricts", districts);
	}

	public void getIrmtExternalTableFields() throws DataException, ServiceException
	{
		String Source = m_binder.get("dSource");
		String allowedFields = SharedObjects.getEnvironmentValue("AllowedIrmtExtItemBoxIdentifierFields");
		DataResultSet extItemMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
		SharedObjects.getTable("ExtItemsRMMetaDefinition");
		DataResultSet extItemCustomMetaDefinitionRS = SharedObjects.getTable(Source + "CustomMetaDefinition");
		DataResultSet combinedMetaDefinitionRS = new DataResultSet();
		combinedMetaDefinitionRS.copyFieldInfo(extItemMetaDefinitionRS);
		extItemMetaDefinitionRS.first();
		while (extItemMetaDefinitionRS.isRowPresent())
		{
			String name = ResultSetUtils.getValue(extItemMetaDefinitionRS, "dName");
			if (allowedFields.indexOf(name) >= 0)
			{
				Vector row = extItemMetaDefinitionRS.getCurrentRowValues();
				combinedMetaDefinitionRS.addRow(row);
			}
			extItemMetaDefinitionRS.next();
		}
		extItemCustomMetaDefinitionRS.first();
		while (extItemCustomMetaDefinitionRS.isRowPresent())
		{
			String name = ResultSetUtils.getValue(extItemCustomMetaDefinitionRS, "dName");
			String type = ResultSetUtils.getValue(extItemCustomMetaDefinitionRS, "dType");
			if (!type.equalsIgnoreCase("date"))
			{
				if (allowedFields.indexOf(name) >= 0)
				{
					Vector row = extItemCustomMetaDefinitionRS.getCurrentRowValues();
					combinedMetaDefinitionRS.addRow(row);
				}
			}
			extItemCustomMetaDefinitionRS.next();
		}

		m_binder.addResultSet("externalTableFields", combinedMetaDefinitionRS);
	}

}
