/*
 * Handles the content-server side of refinery conversions carried over JMS.
 * conditionaladvanceDocumentState either resubmits a document for conversion or advances it,
 * depending on the doUpdateResubmit flag set by the filter. processConversionResponse parses the
 * incoming request into the binder, claims the job, and calls retieveConvertedWork, which unpacks
 * the returned package, merges its conversion.hda, decides the job outcome and stores the result
 * before signOffOnJob publishes a sign-off. Job state is passed through m_binder locals such as
 * dConversionState and dConvMessage.
 */
package dornenor;

import dornenor.jms.JMSPublisher;

import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.refinery.PostConversionActions;
import zendatra.refinery.RefineryProviderManager;
import zendatra.refinery.RefineryUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DocServiceHandler;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.QueueProcessor;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.zip.ZipFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class RefServiceHandler extends ServiceHandler
{
	/**
	 * Before executing advanceDocumentState, check to see
	 * if we need to re-convert the file (e.g. because there
	 * was a significant change in metadata).
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void conditionaladvanceDocumentState() throws DataException, ServiceException
	{
		boolean reConvert = DataBinderUtils.getBoolean(m_binder, "doUpdateResubmit", false);
		if (reConvert)
		{
			// AlwaysResubmit is set before processDocConversion runs.
			m_binder.putLocal("AlwaysResubmit", "1");

			// The resubmit call goes through the existing DocServiceHandler of the same service so
			// it shares this request's binder.
			DocServiceHandler docHandler = (DocServiceHandler)m_service.getHandler("DocServiceHandler");
			docHandler.processDocConversion(true, "Qdocuments");
		}
		else
		{
			m_service.doCode("advanceDocumentState");
		}
	}

	public void processConversionResponse() throws ServiceException, DataException, IOException
	{
		// The whole response path is inert unless EnableIBROverJMS is turned on.
		if(!SharedObjects.getEnvValueAsBoolean("EnableIBROverJMS", false))
		{
			return;
		}

		String requestData = m_binder.get("requestData");
		// requestData holds a serialized binder; receive loads its values into m_binder, which
		// supplies dConvJobID and the download path below.
		m_binder.receive(new BufferedReader(new StringReader(requestData)));

		String dConvJobID = null;
		boolean canRetrieve = false;
		try
		{
			boolean hasProcessed = false;
			dConvJobID = m_binder.get("dConvJobID");

			//check if result is valid and set the job state
			canRetrieve = RefineryUtils.forceUpdateConversionJobState(m_workspace, dConvJobID, "Processing");

			Report.trace(null, "Conversion Job Id:" + dConvJobID + " Can Retrieve?:" + canRetrieve,null);

			if(canRetrieve)
			{
				retieveConvertedWork();

				String dConversionState = m_binder.getLocal("dConversionState");
				String dConvMessage = m_binder.getAllowMissing("dConvMessage");
				hasProcessed = true;

				//update the job state
				RefineryUtils.updateConversionJobState(m_workspace, dConvJobID, "Processing", dConversionState, dConvMessage);
			}
			// The queue processor is woken only after a job was actually processed and its state
			// updated.
			if (hasProcessed)
			{
				QueueProcessor.setRefineryJobChanged();
			}
		}
		catch (Exception err)
		{
			String msg = IdcMessageFactory.lc("csJMSRefineryConvertedJobUnexpectedError").toString();
			Report.error(null, msg, err);
			if (canRetrieve)
			{
				String dConvMessage = LocaleUtils.encodeMessage(IdcMessageFactory.lc("csJMSRefineryConvertedJobUnexpectedError"));
				RefineryUtils.updateConversionJobState(m_workspace, dConvJobID, "Processing", "Failed", dConvMessage);
				QueueProcessor.setRefineryJobChanged();
			}
			throw new ServiceException(msg);
		}
	}

	/**
	 * Execute given query and return the result
	 * @param namedQuery - Query to run
	 * @param args - args for the query
	 * @return Resulting data set
	 */
	public DataResultSet doQueryGetResults(String namedQuery, Properties args)
	{
		DataResultSet drset = null;

		//execute query and save results of drset
		ResultSet rset = null;
		try
		{
			// A null argument set is replaced by an empty one, so queries without parameters can
			// pass null.
			if (args == null)
			{
				args = new Properties();
			}
			PropParameters params = new PropParameters(args);
			rset = m_workspace.createResultSet(namedQuery, params);
			if (rset != null)
			{
				drset = new DataResultSet();
				// Rows are copied into a DataResultSet so they stay usable after the connection is
				// released in finally.
				drset.copy(rset);
			}
		}
		catch (DataException badQuery)
		{
			// Query errors are only traced; the caller then gets null, as it also does when no
			// result set was created.
			Report.trace(null, null, badQuery);
		}
		finally
		{
			m_workspace.releaseConnection();
		}
		return drset;
	}

	/**
	 * Retrieves the converted work: unpacks the downloaded package,
	 * reads its conversion.hda and processes the conversion results.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void retieveConvertedWork() throws DataException, ServiceException
	{
		Report.trace(null, "Start Retrieve Converted work process.",null);
		String tempDir = null;
		// No download path skips unpacking, leaving the decision to values already in the binder.
		String pathToDownloadedFile = m_binder.getLocal("downloadzipfile:path");
		String dConvJobID = m_binder.get("dConvJobID");

		//unzip the file in a temporary directory.
		if (pathToDownloadedFile != null)
		{
			tempDir = DataBinder.getTemporaryDirectory();
			String subDir = "dr" + dConvJobID;

			//local folder to copy files
			if (!isPathInDirectory(tempDir, tempDir + subDir))
			{
				throw new ServiceException("Conversion job directory is outside of " + tempDir + ": " + subDir);
			}
			FileUtils.checkOrCreateSubDirectory(tempDir, subDir);
			tempDir = tempDir + subDir + "/";
			ZipFunctions.extractZipFiles(pathToDownloadedFile, tempDir);

			//this will read the job info binder.
			DataBinder conversionBinder = ResourceUtils.readDataBinder(tempDir, "conversion.hda");

			// Values from the package's conversion.hda, such as StatusCode or
			// ConversionQueueDataMsg, override those already in the binder.
			m_binder.merge(conversionBinder);
			m_binder.putLocal("TempRecieveDir", tempDir);
			if (RefineryUtils.m_refineryTransferCleanUp)
			{
				Report.trace(null,"Deleting pathToDownloadedFile:" + pathToDownloadedFile,null);
				FileUtils.deleteFile(pathToDownloadedFile);
			}
		}

		String statusCodeStr = m_binder.getLocal("StatusCode");
		Report.trace(null, "Retrieve Converted work process. StatusCode:" + statusCodeStr,null);
		if (statusCodeStr != null)
		{
			//if the status code exists then an error code was sent
			int statusCode = Integer.parseInt(statusCodeStr);
			// Only negative codes fail the job; zero or positive codes leave dConversionState
			// unset here.
			if (statusCode < 0) // ContentRefinery errors have negative values
			{
				String statusMsg = m_binder.getLocal("StatusMessage");
				Report.trace(null, "Refinery provider reported error: " + statusMsg, null);
				ServiceException err = new ServiceException(statusMsg);
				IdcMessage msg = IdcMessageFactory.lc("csRefineryTransferBadPackageError",
												  dConvJobID, RefineryUtils.REFINERY_JMS_QUEUE);
				Report.error(null, msg.toString(), err);
				m_binder.putLocal("dConversionState", "Failed");
				String dConvMessage = LocaleUtils.encodeMessage(msg);
				m_binder.putLocal("dConvMessage", dConvMessage);
			}
		}
		else
		{
			Properties completedJobProps = m_binder.getLocalData();
			String conversionQueueDataMsg = completedJobProps.getProperty("ConversionQueueDataMsg");
			Report.trace(null, "Retrieve Converted work process. ConversionQueueDataMsg:" + conversionQueueDataMsg,null);
			// "NONE" means the refinery returned no files, so the job fails without running
			// post-conversion actions.
			if (conversionQueueDataMsg != null && conversionQueueDataMsg.equals("NONE"))
			{
				IdcMessage idcMsg = IdcMessageFactory.lc("csRefineryTransferNoFilesReturnedError",
											  dConvJobID,
											  RefineryUtils.REFINERY_JMS_QUEUE);
				String msg = LocaleUtils.encodeMessage(idcMsg);
				Report.error(null, msg, null);
				m_binder.putLocal("dConversionState", "Failed");
				m_binder.putLocal("dConvMessage", msg);
			}
			else
			{
				Report.trace(null, "Process converted work", null);
				PostConversionActions postActions = new PostConversionActions(m_binder,m_workspace);
				//init systems so that we can process the generic stuff.
				try
				{
					// Refinery options, the provider manager and the post actions are initialised
					// in this order before the results are processed.
					RefineryUtils.initRefinerySystemOptions();
					RefineryProviderManager.init();
					postActions.init();
					postActions.processRefineryConversionResults();
					completedJobProps = postActions.getConvertedProps();
				}
				catch(Throwable cantPlaceWebviewable)
				{
					// After a failure completedJobProps still refers to the binder's local data,
					// so the document name comes from the request.
					String docName = completedJobProps.getProperty("dDocName");
					IdcMessage idcMsg = IdcMessageFactory.lc("csRefineryTransferConvertedJobWebviewableError",
													  docName);
					String msg = LocaleUtils.encodeMessage(idcMsg);
					Report.error(null, msg, cantPlaceWebviewable);
					m_binder.putLocal("dConversionState", "Failed");
					m_binder.putLocal("dConvMessage", msg);
				}
				finally
				{
					if(completedJobProps != null)
					{
						String jobID = completedJobProps.getProperty("dConvJobID");
						// The finally block always writes the job properties to appdata
						// refinery/convertedjobs, named after the job identifier, cleans up and
						// signs off, whether processing succeeded or not.
						String dir = LegacyDirectoryLocator.getAppDataDirectory() + "refinery/convertedjobs/";
						DataBinder convData = new DataBinder();
						convData.setLocalData(completedJobProps);

						FileUtils.checkOrCreateDirectory(dir, 2);
						// The file is written only when the name resolves inside the target
						// directory; otherwise it is traced and skipped.
						if (isPathInDirectory(dir, dir + jobID + ".hda"))
						{
							ResourceUtils.serializeDataBinder(dir,jobID+".hda", convData,true,false);
						}
						else
						{
							Report.trace(null, "Converted job file is outside of " + dir + ": " + jobID, null);
						}
					}
					postActions.cleanup();
					signOffOnJob();
				}
			}
		}
	}

	/**
	 * Sends a sign off message for the retrieved job to the publisher.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void signOffOnJob() throws ServiceException, DataException
	{
		if (!SharedObjects.getEnvValueAsBoolean("EnableIBROverJMS", false))
		{
			return;
		}

		// Use the cleanup option from content server
		String jobDir = RefineryUtils.getJobDataDir(m_binder);
		// Deletion of the job directory defaults to on when RefineryTransferCleanup is not
		// configured.
		if (SharedObjects.getEnvValueAsBoolean("RefineryTransferCleanup", true) && jobDir != null)
		{
			Report.trace(null, "Deleting Directory : " + jobDir, null);
			FileUtils.deleteDirectory(new File(jobDir), true);
		}

		String convId = m_binder.getLocal("dConvJobID");
		// Overwrites IdcService in the shared binder so the published message is read as a
		// sign-off for this job.
		m_binder.putLocal("IdcService", "SIGN_OFF_COMPLETED_JOB_OVER_JMS");

		JMSPublisher.getInstance().sendIbrRequest(m_binder);

		Report.trace(null, "sign off on Job Id " + convId + " with " + RefineryUtils.REFINERY_JMS_QUEUE + "; successful ",null);
	}

	private static boolean isPathInDirectory(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Paths are canonicalised first, so "/tmp/dr5" under "/tmp" gives true, "/tmp/../etc"
			// gives false, and a path equal to the base also gives false because a separator is
			// appended.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			// An unresolvable path is treated as outside the directory.
			return false;
		}
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
	}
}
