package evvotia;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import norrano.RecordsProcessingUtils;

public class PcmIrmtHandler extends ServiceHandler 
{
	/**
	 * Approve the items from the review page
	 */	
	public void approveIrmtWorkflowItems() throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();	
		String dID = m_binder.get("dID");
		
		getIrmtWorkflowReviewData(dID);
		ResultSet rset = m_binder.getResultSet("WORKFLOW_REVIEW_ITEMS");
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		
		// Set the status of each item to approved
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			dID = ResultSetUtils.getValue(drset, "dID");
			String currentDate = LocaleUtils.formatODBC(new Date());
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);
			queryProps.put("dID", dID);
			queryProps.put("xdIrmtStatus", "A");
			queryProps.put("dLastModifiedDate", currentDate);
			ws.addBatch("UextItemsIrmtStatus", args);
		}
		ws.executeBatch();
	}

	/**
	 * Remove a selected item from the review page.
	 * If there are no remaining items in the workflow chain,
	 * delete the folio 
	 */
	public void removeIrmtWorkflowItem() throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();
		String folioID = m_binder.getAllowMissing("folioID");
		boolean isMultiple = StringUtils.convertToBool(m_binder.getAllowMissing("isRemoveMultiple"), false);
		String dID;
		if(isMultiple)
		{
			folioID = m_binder.get("destinationID");
			m_binder.putLocal("folioID", folioID);
		}

		getIrmtWorkflowReviewData(folioID);
		ResultSet rset = m_binder.getResultSet("WORKFLOW_REVIEW_ITEMS");
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		dID = m_binder.get("dID");

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			// Check the ids: if they match, remove this item.
			String folioItemID = ResultSetUtils.getValue(drset, "dID");
			if (dID.equals(folioItemID))
			{
				drset.deleteCurrentRow();
				
				// Clear the IRMT statuses of the item
				String currentDate = LocaleUtils.formatODBC(new Date());
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("dID", dID);
				queryProps.put("xdIrmtStatus", "");
				queryProps.put("xdIrmtTransferStatus", "");
				queryProps.put("dLastModifiedDate", currentDate);
				ws.execute("UextItemsIrmtStatuses", args);
			}
		}
		
		// If the result set is empty, then delete the now-empty folio as well
		if (drset.isEmpty())
		{
			m_binder.putLocal("dID", folioID);
			rset = ws.createResultSet("QdocIDMeta", m_binder);
			m_binder.putLocal("dDocName", ResultSetUtils.getValue(rset, "dDocName"));
			m_service.executeService("DELETE_BYNAME");
		} else // Otherwise, store the result set with the item removed
		{
			m_binder.addResultSet("WORKFLOW_REVIEW_ITEMS_UPDATED", drset);
		}
	}

	public static boolean checkIfItemOrContainerLocatedAtIrmt(String dID, Workspace ws) throws DataException
	{
		boolean locatedAtIrmt = false;
		//only check if Pcm Enable IRMT is turned on
		boolean irmtEnabled = SharedObjects.getEnvValueAsBoolean("PcmEnableIRMT",false);
		if (irmtEnabled && (dID!=null) && (dID.length() > 0) && (!dID.equals("-1")))
		{
			DataResultSet drset = PcmLocationUtils.getObjectInfo(dID, ws);
			if (drset.isRowPresent())
			{
				String permLocation = ResultSetUtils.getValue(drset, "dPermLocation");
				String permContainer = ResultSetUtils.getValue(drset, "dPermcontainer");
				if (permLocation.equals("2"))
				{
					locatedAtIrmt = true;
				}
				else
				{
					//recursively check the container
					locatedAtIrmt = checkIfItemOrContainerLocatedAtIrmt(permContainer, ws);
				}
			}			
		}
		return locatedAtIrmt;
	}	
	
	public static void updateExtItemIrmtStatus(String dID, String transferStatus, String status, Workspace ws) throws DataException 
	{
		if ((dID == null) || (dID.length() == 0) || (transferStatus == null) || (transferStatus.length() == 0) || (status == null) || (status.length() == 0))
		{
			return;
		}
		else
		{
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);
			queryProps.put("dID", dID);
			queryProps.put("xdIrmtTransferStatus", transferStatus);
			queryProps.put("xdIrmtStatus", status);
			queryProps.put("dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
			ws.execute("UextItemsIrmtStatuses", args);
		}
	}
	
	/**
	 * Package the IRMT History file for download
	 */
	public void downloadIrmtProcessedHistoryFile() throws DataException, ServiceException
	{
		ResultSet rset = m_binder.getResultSet("IRMT_HISTORY_FILE_INFO");
		if (rset != null)
		{
			String fileName = ResultSetUtils.getValue(rset, "dOutData");
			String fileDir = PcmCommonHandler.getPcmIrmtDir() + "Archive/";			
			if (m_service instanceof FileService)
			{
				FileService fileService = (FileService)m_service;
				fileService.setSendFile(true);
				fileService.setFile(fileDir + fileName);
				fileService.setDownloadName(fileName);
				fileService.setDownloadFormat("application/text");
			}
		}
	}
	
	/**
	 * Test the connectivity between the Content Server and the IRMT FTP Server
	 */
	public void testIrmtFTPConnection() throws SocketException, IOException, ServiceException, DataException, Exception
	{
		FTPClient ftp = new FTPClient();
		String ftpTestConnectMessage = LocaleResources.getString("csFTPConnectionWorking", m_service);
		try
		{			
			//Try connecting to the FTP with the provided information
			String protocol = m_binder.get("ftpProtocol");
			if(protocol.toLowerCase().equals("sftp")){
				FileSystemManager fsManager = VFS.getManager();
				FileObject ftpFolder =  getBaseFtpFolder(fsManager,true);
				ftpFolder.close();
			}
			else
			{
				String userName = m_binder.get("ftpUser");
				String strPd = m_binder.get("ftp");
				String host =  m_binder.get("ftpAddress");
				connectAndLoginToIrmtFtpServer(ftp, host, userName, strPd);
				
				//Close the connection with the FTP site
				ftp.logout();
			}
		}
		catch (FTPConnectionClosedException e)
		{
			ftpTestConnectMessage = LocaleResources.getString("wwIrmtFTPConnectionRefused", m_service);
			Report.trace("urm.ftp", "IRMT Ftp Test " + ftpTestConnectMessage, e);
		}
		catch (UnknownHostException e)
		{
			String msg = LocaleResources.getString("csIRMTUnknowFtpHost", m_service, e.getMessage());
			ftpTestConnectMessage = msg;
			Report.trace("urm.ftp", "IRMT Ftp Test " + ftpTestConnectMessage, e);
		}
		catch (FileSystemException e)
		{
			ftpTestConnectMessage = LocaleResources.getString("csIRMTSftpServerError", m_service);
			Report.trace("urm.ftp", "IRMT Ftp Test " + ftpTestConnectMessage, e);
		}
		catch (Exception e)
		{
			ftpTestConnectMessage = LocaleResources.getString("wwIrmtFTPConnectionRefused", m_service);
			Report.trace("urm.ftp", "IRMT Ftp Test " + ftpTestConnectMessage, e);
		}
		finally
		{
			//Make sure we close the  connection
			if (ftp.isConnected()) 
			{
				try 
				{
					ftp.disconnect();
		  		} 
		  		catch (IOException ioe) 
		  		{
		  			// do nothing
		  		}
			}

			//Add response for serviceStatusMessage
			m_binder.putLocal("serviceStatusMessage", ftpTestConnectMessage);
		}		
	}

	/**
	 * Sorts a localized result set, taking the result set name and the
	 * sort field from the action parameters
	 * 
	 * @throws DataException
	 */
	public void sortByLocalizedResultSetField() throws DataException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		String sortFieldName = m_currentAction.getParamAt(1);
		sortByLocalizedResultSetField(resultSetName, sortFieldName);
	}
	
	/**
	 * Sorts the specified shared result set by its localized field values
	 */
	public void sortByLocalizedResultSetField(String resultSetName, String sortFieldName) throws DataException
	{
		DataResultSet drset = SharedObjects.getTable(resultSetName);
		// Replace the values in sortFieldName with the proper localized version
		String caption;
		int index;
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			index = drset.getFieldInfoIndex(sortFieldName);
			caption = LocaleResources.getString(ResultSetUtils.getValue(drset, sortFieldName), m_service);
			drset.setCurrentValue(index, caption);
		}
		ResultSetUtils.sortResultSet(drset, new String[]{sortFieldName});
			
		SharedObjects.putTable(resultSetName, drset);
	}

	/**
	 * Upload files to the IRMT FTP Server, using Apache Commons VFS
	 */
	public void uploadIrmtFilesSecure(String irmtDataDir) throws SocketException, IOException, ServiceException, DataException, Exception
	{
		FileSystemManager fsManager = VFS.getManager();
		FileObject ftpFolder =  getBaseFtpFolder(fsManager,false);
		FileObject localFolder =  getBaseLocalFolder(fsManager, irmtDataDir);

		//Get the whole list of files in the local directory and try to upload them
		String ftpDir = SharedObjects.getEnvironmentValue("IrmtFtpUploadDir");
		if (ftpDir == null) ftpDir = "toplus";
		FileObject toPlusFtp = this.getChildFolder(ftpFolder, ftpDir);
		FileObject toPlusLocal =  this.getChildFolder(localFolder, "toplus");
		FileObject[] filesList = toPlusLocal.getChildren();
		Report.trace("urm.ftp", "Transfering files to " + toPlusFtp.getName().getURI(), null);
		for(int i = 0; i < filesList.length; i++)
		{
			// Extend locks
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);			
			String fileName = filesList[i].getName().getBaseName();
			
			//Process the file only if it is not a .sent, .sending or .pickup file
			if((fileName.indexOf(".sent") == -1)&&(fileName.indexOf(".sending") == -1)&&
					(fileName.indexOf(".pickup") == -1))
			{
				//Deletes the file if it holds only the EOF marker; the result does not stop the transfer
				checkFileIsNotEmpty(toPlusLocal+fileName);
				Report.trace("urm.ftp", "Transfering file - " +  filesList[i].getName().getBaseName() + " - " + filesList[i].getType(), null);
				if(filesList[i].getType() == FileType.FILE)
				{
					moveFilesToFtp(filesList[i], toPlusFtp, irmtDataDir);
					filesList[i].close();
				}
			}
		}
		
		//Clean up
		ftpFolder.close();
		localFolder.close();
		toPlusFtp.close();
		toPlusLocal.close();
	}

	/**
	 * Downloads files from an FTP site, using Apache Commons VFS
	 */	
	public void downloadIrmtFilesSecure(String irmtDataDir) throws SocketException, IOException, ServiceException, DataException, Exception
	{
		FileSystemManager fsManager = VFS.getManager();
		FileObject ftpFolder =  getBaseFtpFolder(fsManager,false);
		FileObject localFolder =  getBaseLocalFolder(fsManager,irmtDataDir);
		
		//Get the whole list of files on the ftp directory and try to download them
		String ftpDir = SharedObjects.getEnvironmentValue("IrmtFtpDownloadDir");
		if (ftpDir == null) ftpDir = "fromplus";
		FileObject fromPlusFtp = this.getChildFolder(ftpFolder, ftpDir);
		FileObject fromPlusLocal =  localFolder.getChild("fromplus");
		FileObject[] filesList = fromPlusFtp.getChildren();
		Report.trace("urm.ftp", "Transfering files from " + fromPlusFtp.getName().getURI(), null);
		for(int i = 0; i < filesList.length; i++)
		{
			// Extend locks
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			
			//Download only regular files
			Report.trace("urm.ftp", "Transfering file - " +  filesList[i].getName().getBaseName() + " - " + filesList[i].getType(), null);
			if(filesList[i].getType() == FileType.FILE)
			{
				moveFilesFromFtp(filesList[i],fromPlusLocal);
				filesList[i].close();
			}
		}
		
		//Clean up
		ftpFolder.close();
		localFolder.close();
		fromPlusFtp.close();
		fromPlusLocal.close();
	}

	/**
	 * Returns the base FTP folder used in the FTP site. To be used with one of the two above methods
	 * @param manager manager to be used by the VFS
	 * @param useBinder whether the connection data is read from the binder instead of the saved environment
	 * @return baseFolder base folder to be used
	 */
	public FileObject getBaseFtpFolder(FileSystemManager manager, boolean useBinder) throws Exception
	{
		FileSystemOptions fileSystemOptions = new FileSystemOptions();
		boolean useSFTPStrictHostKeyChecking =SharedObjects.getEnvValueAsBoolean("UseSFTPStrictHostKeyChecking", true);
		if(useSFTPStrictHostKeyChecking)
		{
			SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(fileSystemOptions,"ask" );
		}
		else
		{
			SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(fileSystemOptions,"no" );	
		}
		
		//get FTP information from databinder or DB.
		String host ="";
		String userName = "";
		String strPd = "";
		if(useBinder)
		{
			host =  m_binder.get("ftpAddress");
			userName = m_binder.get("ftpUser");
			strPd = m_binder.get("ftp");
		}
		else
		{
			this.loadSavedIrmtEnvironmentEx("IrmtEnvironment");
			ResultSet ftprset = m_binder.getResultSet("IrmtEnvironment");
			host =  ResultSetUtils.getValue(ftprset, "dIrmtFtpAddress");
			userName = ResultSetUtils.getValue(ftprset, "dIrmtFtpUser");
			strPd = ResultSetUtils.getValue(ftprset, "dIrmtFtpPd");
		}
		
		//Remove sftp. if there is any
		if(host.lastIndexOf("sftp.") >= 0)
		{
			host = host.replace("sftp.", " ").trim();
		}


		//Try connecting to FTP site
		FileObject fo = manager.resolveFile(
				"sftp://" + userName + ":" + strPd +"@" + host, fileSystemOptions);

		if(useBinder)
		{
			m_binder.removeResultSet("IrmtEnvironment");
		}

		//Clean up
		strPd = "0000000";

		return fo;
	}

	public FileObject getBaseLocalFolder(FileSystemManager manager, String localPath) throws Exception 
	{
		return manager.resolveFile("file:/" + localPath);
	}
	
	public FileObject getChildFolder(FileObject parentFolder,String childrenDir) throws FileSystemException
	{
		FileObject fo = null;
		try
		{
			//Find the sub directory
			//For multiple subdirectories, just separate with a /, like you would with a directory path.
			String[] children = childrenDir.split("/");
			for(int i = 0; i < children.length; i++)
			{
				Report.trace("urm.ftp", "Changing directory to - " +  children[i], null);
				if(i == 0)
				{
					fo = parentFolder.getChild(children[i]);
				}
				else
				{
					fo = fo.getChild(children[i]);
				}
				if(fo == null)
				{
					Report.trace("urm.ftp", "Invalid directory - " +  children[i] + " cannot change to dir.", null);
					if (SystemUtils.m_verbose) 
					{
						String validChildren = "";
						FileObject[] childrenItems = parentFolder.getChildren();
						for(int j = 0;j<childrenItems.length;j++)
						{
							validChildren += childrenItems[j].getName().getBaseName() + ", ";
						}
						Report.trace("urm.ftp", "List of valid children directories - " +  validChildren, null);
					}
				}
			}
			return fo;
		}
		catch(FileSystemException e)
		{
			String msg =  LocaleUtils.encodeMessage("csIrmtChildPathInVaild", null);
			throw new FileSystemException(msg);			
		}
	}

	public void moveFilesFromFtp(FileObject ftpFile, FileObject localFolder) throws FileSystemException, FileNotFoundException, IOException
	{
		FileObject fo = localFolder.resolveFile(ftpFile.getName().getBaseName());
		fo.createFile();
		ftpFile.moveTo(fo);
		fo.close();
	}

	/**
	 * Move files from a FTP site to a local folder
	 * @param ftpFile
	 * @param localPath
	 * @throws FileSystemException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void moveFilesFromFtp_old(FileObject ftpFile, String localPath) throws FileSystemException, FileNotFoundException, IOException
	{
		//create input and output streams to copy data from the FTPFile to a local file
		BufferedInputStream bis = new BufferedInputStream(ftpFile.getContent().getInputStream());
		OutputStream out = new BufferedOutputStream(new FileOutputStream(localPath + "fromplus" +  "/" +ftpFile.getName().getBaseName()));
		int result;
		
		while ((result = bis.read()) != -1) 
		{
			out.write(result);
		}
		out.flush();
		out.close();
		bis.close();

		// delete the file from the ftp site after we've downloaded it
		ftpFile.delete();
	}

	/**
	 * Move files from a local folder to an ftp site
	 */
	public void moveFilesToFtp(FileObject localFile, FileObject ftpFolder, String irmtDataDir) throws FileSystemException, FileNotFoundException, IOException, ServiceException 
	{
		String fileName = localFile.getName().getBaseName();
		// Add a lock file on the transferred file with a .sending extension. This way, we'll know the process is in progress	
		FileUtils.copyFile(irmtDataDir+"toplus" + "/" + fileName, irmtDataDir+"toplus" + "/" + fileName +".sending");
		FileObject fo = null;
		boolean errorThrown = false;
		try {			
			fo = ftpFolder.resolveFile(localFile.getName().getBaseName());
			fo.createFile();
		    localFile.moveTo(fo);
		}
		catch (Exception e)
		{
			errorThrown = true;
			Report.trace("urm.ftp", "Could not Transfer file - " +  localFile.getName().getBaseName() +" to FTP site." , null);			
			return;
		}
		finally
		{
			if(fo != null)
			{
				fo.close();
			}
			// After we've moved it, add the status file
			if (!errorThrown)
			{
				FileUtils.copyFile(irmtDataDir+"toplus" + "/" + fileName +".sending", irmtDataDir+"toplus" + "/" + fileName + ".sent");
			}
			FileUtils.deleteFile(irmtDataDir+"toplus" + "/" + fileName +".sending");
		}
	}

	/**
	 * Check if a file is empty. If it is empty,
	 * return false and delete the file
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public boolean checkFileIsNotEmpty(String fileName) throws IOException
	{
		int fileExists = FileUtils.checkFile(fileName, true, true);
		if (fileExists == 0)
        {
			File file = new File(fileName);
            BufferedReader reader = FileUtils.openDataReader(file);
			String line = reader.readLine();
			reader.close();
			//File is empty, returning false
			if (line == null || line.indexOf("EOF")!=-1)
			{
				FileUtils.deleteFile(fileName);
				return false;	
			}
		}
		return true;	
	}

    public static Object idcVersionInfo(Object param)
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }
}
