/*
 * Runs an external PDF tool in one of two modes, chosen in initStep from the step's action
 * parameter: Distiller turns one or more PostScript files into PDFs, and any other action
 * optimizes an existing PDF. convert loads the tool configuration through PostscriptPDFUtils, then
 * runs computePsAndPdfPaths, insertMetadataInPostscript and postscriptConversion, or
 * optimizeConversion. It then copies the output to the web-viewable PDF path, merges extra PDFs
 * and runs any configured sub-steps. m_pdfFilesVector holds the web-viewable target at index 0 and
 * one generated PDF per non-blank PostScript entry after it. isFileAccessible gates every input
 * and output by waiting for a non-empty, unlocked file.
 */
package cymevik.convert.engines;

import cymevik.convert.ConverterLaunch;
import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.common.OsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessageUtils;
import zendatra.util.IdcVector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class PostscriptConverter extends BaseCodeStep
{
	// utility class to abstract PcoHelper
	protected PostscriptPDFUtils m_psUtils;

	/**
	 * True when the action parameter is Distiller in any letter case; it selects the branch taken
	 * at every stage of convert.
	 */
	protected boolean m_isDistiller;
	/**
	 * PostScript paths split from a semicolon-separated value; only the first one receives the
	 * metadata.
	 */
	protected List<String> m_psFiles;
	protected String m_webViewablePDF;          // final contents of the PDF
	protected IdcVector<String> m_pdfFilesVector;  //pdf file

	protected String m_pdfHeaderPSInfo;
	protected String m_preConvertedPDF;         // to optimize
	protected String m_convertedPDF;            // optimized output
	/**
	 * Suffix that keeps the optimizer's output beside the final PDF instead of over it, e.g.
	 * doc.pdf becomes doc.pdf.tmp.pdf.
	 */
	protected final String F_TMP_EXTENSION = ".tmp.pdf";


	@Override
	public void initStep()
	{
		// back to the beginning
		m_pdfFilesVector = new IdcVector<String>();

		// create a helper class to retrieve and build PCO settings
		m_psUtils = new PostscriptPDFUtils(m_scriptEvaluator);

		String action = m_stepData.getValueFromParameters("action", m_cxt);
		// Any action other than Distiller, in any letter case, selects the optimizer path.
		m_isDistiller = action.equalsIgnoreCase("Distiller");
	}

	@Override
	public void convert() throws Exception
	{		
		String pcoName = null;

		// some parameters are dependent on whether we are running Optimizer or Distiller
		if (m_isDistiller)
		{
			// distiller has very different PCOs than the Optimizer
			pcoName = SharedObjects.getEnvironmentValue("DistillerName");

			// When the previous step already produced a .pdf there is nothing to distill, so its
			// output is passed straight through as this step's result.
			if (m_prevResult != null)
			{
				String lastoutput = m_prevResult.getResultPath();
				if (FileUtils.getExtension(lastoutput).equalsIgnoreCase("pdf"))
				{
					m_format = "application/pdf";
					m_convertedFile = lastoutput;
					m_stepResult.setErrorCode(1);
					return;
				}
			}
		}
		else
		{
			pcoName = SharedObjects.getEnvironmentValue("PDFOptimizationName");
			// The optimizer takes the PDF recorded as the current web-viewable file, so it follows
			// a preceding distill; the previous step's result is only the fallback.
			m_preConvertedPDF = (String) m_cxt.getCachedObject("CurrentWebviewable");

			// fall back to the previous step's result
			if (m_preConvertedPDF == null || m_preConvertedPDF.length() == 0)
			{
				m_preConvertedPDF = (m_prevResult != null) ? m_prevResult.getResultPath() : "";
			}
			m_convertedPDF = DosFileUtils.changeFileExt(m_convProps.getProperty("WebFilePath"), "pdf");
			m_convertedPDF += F_TMP_EXTENSION;
			// The temp output from an earlier run is removed first, so a stale file cannot pass
			// the output check in optimizeConversion.
			FileUtils.deleteFile(m_convertedPDF);
		}

		if (pcoName != null && pcoName.length() != 0)
		{
			// interested in errors from the helper
			// 0 = success, -1 = no PCO object, -2 = executable not defined
			int loadedEnv = m_psUtils.loadEnvData(pcoName);
			// Only -1 and -2 are handled here; any other nonzero code goes on to the conversion.
			if (loadedEnv != 0
			    && loadedEnv == -1)
			{
				if (m_isDistiller)
				{
					m_stepResult.forceFailure(
						IdcMessageUtils.lc("csDistillerMissingConfiguration",
						                   new Object[] { pcoName }),
						new StackTrace());
				}
				else
				{
					m_stepResult.forceFailure(
						IdcMessageUtils.lc("csPDFConversionNotDefined",
						                   new Object[] { pcoName }),
						new StackTrace());
				}

				return;
			}
			else
				if (loadedEnv != 0
					&& loadedEnv == -2)
			{
				if (m_isDistiller)
				{
					m_stepResult.forceFailure(
						IdcMessageUtils.lc("csDistillerMissingError"),
						new StackTrace());
				}
				else
				{
					m_stepResult.forceFailure(
						IdcMessageUtils.lc("csPDFConversionExecutablePathError"),
						new StackTrace());
				}

				return;
			}

			// Both helpers record their own failure before returning -1, so convert adds no
			// further message for that code.
			int success = -1;

			if (m_isDistiller)
			{
				// first run through and see if we have psfiles and distiller			
				computePsAndPdfPaths();
				if (m_psFiles == null)
				{
					return;
				}

				// next, insert/update the ps file with metadata
				insertMetadataInPostscript();

				// next, run pdf conversions
				success = postscriptConversion();
			}
			else
			{
				success = optimizeConversion();
			}

			// if of some particular kind of death abort time
			if (success == -1)
			{
				return;
			}
			else
				if (success == -2)
			{
				if (m_isDistiller)
				{
					m_stepResult.forceFailure(
						IdcMessageUtils.lc("csGenDistillingError"),
						new StackTrace());
				}
				else
				{
					m_stepResult.forceFailure(
						IdcMessageUtils.lc("csPDFConversionUnknownError"),
						new StackTrace());
				}

				return;
			}

			// common success code
			if (m_isDistiller)
			{
				// Index 1 is the PDF from the first PostScript file; copied onto the web-viewable
				// path, it also becomes the head of any merge list.
				String firstPDF = m_pdfFilesVector.elementAt(1);
				writeLogEntry("!csCopyingFile," + firstPDF + "," + m_webViewablePDF);
				FileUtils.copyFile(firstPDF, m_webViewablePDF);
	
				// if we have created multiple pdf files
				// we have to merge them and afterwards
				// update the webviewable file 
				if (m_pdfFilesVector.size() > 2)
				{
					mergePDFFiles();
				}
	
				// provide a hook here for in between a distilling and 
				// post distill to allow the user to bypass substeps
				// like merging versions
				m_format = "application/pdf";
				m_convertedFile = m_webViewablePDF;
				m_stepResult.setErrorCode(1);
	
				// update cached webviewable
				m_cxt.setCachedObject("CurrentWebviewable", m_convertedFile);
	
				// send parameters to postscriptConversionPost
				Object[] o = new Object[] { this };
				// The step object itself goes to the filter through the context so a plugin can
				// read or change its fields.
				m_cxt.setCachedObject("postscriptConversionPostDistill:parameters", o);
				int ret = PluginFilters.filter("postscriptConversionPostDistill", null, null, m_cxt);
				// A return of -1 marks the step failed and returns; 1 returns at once,
				// skipping the caching and sub-steps below.
				if (ret == -1)
				{
					m_stepResult.forceFailure(
						IdcMessageUtils.lc(
							"csDistillerFilterError", new Object[] { "postscriptConversionPostDistill" }),
						new StackTrace());
					return;
				}
				else
					if (ret == 1)
				{
					// done with this PCO..possibly a merge pco will handle remaining steps
					return;
				}

				// if filter created a new file, 
				// then update the webviewable file
				m_cxt.setCachedObject("CurrentWebviewable", m_convertedFile);
			}
			else
			{
				// The optimized temp file is copied onto the final name, which is the same path
				// without the .tmp.pdf suffix.
				m_convertedFile = DosFileUtils.changeFileExt(m_convProps.getProperty("WebFilePath"), "pdf");
				FileUtils.copyFile(m_convertedPDF, m_convertedFile);
				m_format = "application/pdf";
				m_stepResult.setErrorCode(1);
			}

			// finally, check if we have any interesting substeps
			if (m_psUtils.m_pcoHasSubStep)
			{
				Vector steps = m_psUtils.m_subSteps;
				// Sub-step names come from the tool configuration and run in listed order, only
				// after the main conversion succeeded.
				for (int s = 0; s < steps.size(); s++)
				{
					String stepName = (String)steps.elementAt((s));
					executeSubStep(stepName);
				}
			}
		}
		else
		{
			if (m_isDistiller)
			{
				m_stepResult.forceFailure(
					IdcMessageUtils.lc("csDistillerMisconfigured"),
					new StackTrace());
			}
			else
			{
				m_stepResult.forceFailure(
					IdcMessageUtils.lc("csPDFConversionStepDefinitionError"),
					new StackTrace());
			}

			return;
		}
	}

	// build m_pdfFilesVector
	protected void computePsAndPdfPaths() throws ServiceException
	{
		// support multiple postscript files for same user file
		// allowing user to split up their files in their delegated assembly
		// and relist back the ps file names.
		String inFile = null;

		// we want the generated pdfs along the same path as the postscript file
		// Ensure we have the in pdf vector 0 set with default or input
		// vectors 1 till last set with pdfs created
		m_webViewablePDF = m_convProps.getProperty("WebFilePath");
		// This target is always index 0 of m_pdfFilesVector, so the generated PDFs start at index
		// 1.
		m_webViewablePDF = DosFileUtils.changeFileExt(m_webViewablePDF, "pdf");

		// add it to vector with size of 1
		m_pdfFilesVector.addElement(m_webViewablePDF);

		// we get the postscript file name either from the input file
		// or from an earlier step that submitted users file
		String dConversion = m_convProps.getProperty("dConversion");
		// For a Distiller or PostscriptToPDF conversion the input is copied to temp.ps in the data
		// exchange directory; otherwise the previous step's result path is used, and it may list
		// several files.
		if (dConversion.equalsIgnoreCase("Distiller") || dConversion.equalsIgnoreCase("PostscriptToPDF"))
		{
			inFile = m_convProps.getProperty("InFilePath");
			m_convertedFile = (String) m_cxt.getCachedObject("dataExchangePath")
						+ "temp.ps";
			writeLogEntry("!csCopyingFile," + inFile + "," + m_convertedFile);
			FileUtils.copyFile(inFile, m_convertedFile);
		}
		else
		{
			m_convertedFile = m_prevResult.getResultPath();
		}

		if (m_convertedFile != null && m_convertedFile.length() != 0)
		{
			// we need ps files
			m_psFiles = StringUtils.makeListFromSequence(m_convertedFile, ';', ';', 32);

			// we are going to clear old pdf at this time so that 
			// regardless the future cache copies over anything that already
			// exists in it simplifying logic for distiller conversion.
			String pdf;
			for (int i = 0; i < m_psFiles.size(); i++)
			{
				String ps = m_psFiles.get(i);
				if (ps.length() > 0)
				{
					// convert ps1 to pdf1
					if (OsUtils.isOS("win32"))
					{
						// just change the ps extension to pdf
						pdf = DosFileUtils.changeFileExt(ps, "pdf");
					}
					else
					{
						// there may be no extension and even if there is somehow 
						// or other may be a period to temp filenames already for uniqueness.
						pdf = ps + ".pdf";
					}

					// zap it
					FileUtils.deleteFile(pdf);

					// Any earlier copy was deleted just above, so the output check in
					// postscriptConversion can only pass on a file made by this run.
					m_pdfFilesVector.addElement(pdf);
				}

				// ignore if ps was blank
			}
		}
		else
		{
			// we created doc already but have no ps at this point
			m_psFiles = null;
			m_stepResult.forceFailure(
				IdcMessageUtils.lc("csDistillerHasNoFile"),
				new StackTrace());
			return;
		}
	}
	
	// insert the metadata into the ps
	protected void insertMetadataInPostscript() throws IOException
	{
		// only the first postscript file gets the metadata
		String psFile = m_psFiles.get(0);

		// The metadata is inserted only once the file is present, non-empty and unlocked;
		// otherwise the header is left alone and conversion still goes ahead.
		if (isFileAccessible(psFile))
		{
			// The previous step's additional data, when there is a previous step, goes to the
			// helper together with the converter properties.
			String prevAdditionalData = null;
			if (m_prevResult != null)
				prevAdditionalData = m_prevResult.getAdditionalData();

			PostscriptMetadataHelper psMeta = new PostscriptMetadataHelper(psFile,
			                                                               m_convProps,
			                                                               prevAdditionalData);

			psMeta.appendDocInfoPdfMarkToPsJob();
		}
		else
		{
			writeLogEntry("!csCheckFileFailed," + psFile);
			Report.trace("refinery", "File not available " + psFile + " -- Cannot update PDF Header data", null);
		}
	}

	// run distillers
	// return -1 if failed to start conversion
	// return -2 if failed during convert
	// return  0 if doc was converted
	protected int postscriptConversion() throws ServiceException
	{
		// result is never changed, so a run that passes every check returns 0.
		int result = 0;
		boolean success = false;

		ConverterLaunch launch = new ConverterLaunch(m_cxt);
		launch.setDefaultMsg("!csDistillerStatusBar", null);

		// from here we want to convert all the ps files that are defined
		int pdfIndex = 1;
		for (int i = 0; i < m_psFiles.size(); i++)
		{
			// get the postscript and pdf to convert
			String psFile = ConverterLaunch.fixUncPath(m_psFiles.get(i));

			// if we didn't get an actual ps file with a distiller
			//    we can accept this and not attempt conversion 
			// if ps happens to be an errant file that does
			//    not exist we should abort
			if (psFile != null && psFile.length() > 0)
			{
				// The PDFs for non-blank entries start at index 1 because index 0 holds the
				// web-viewable target.
				String pdfFile = ConverterLaunch.fixUncPath(m_pdfFilesVector.elementAt(pdfIndex++));
				// require the file to exist on disk before proceeding
				writeLogEntry("!csWaitingForFileAccess," + psFile);
				success = isFileAccessible(psFile);
				if (!success)
				{
					Report.trace("refinery", "Check for file: " + psFile + " ...FAILED", null);
					writeLogEntry("!csCheckFileFailed," + psFile);
					m_stepResult.forceFailure(IdcMessageUtils.lc("csWaitingFailedForFileAccess", new Object[] { psFile }), new StackTrace());
					return -1;
				}

				writeLogEntry("!csWaitingObtainedFileAccess," + psFile);

				// build the distiller parameters
				Properties psProps = new Properties();
				psProps.put("postscriptFile", psFile);
				psProps.put("pdfFile", pdfFile);
				// Merging the two paths into the script binder lets the configured parameter
				// script refer to postscriptFile and pdfFile.
				m_scriptEvaluator.mergerToBinder(psProps);

				String evaluatedParams = m_scriptEvaluator.evaluateScript(m_psUtils.m_pcoParameters);
				// A null evaluation means no command line could be built, so the step fails before
				// anything is launched.
				if (evaluatedParams == null)
				{
					m_stepResult.forceFailure(
						IdcMessageUtils.lc("csDistillerParameterNotEvaluated",
						                   new Object[] { m_psUtils.m_pcoParameters }),
						new StackTrace());
					return -1;
				}
				launch.setTimeOuts(m_stepData.m_timeout, psFile);
				launch.setEnvironment(m_psUtils.m_processEnv, m_workingDir);
				launch.setExeInfo(m_psUtils.m_pcoPath, evaluatedParams);
				launch.setUseCompanion(false);

				writeLogEntry("!csDistillerWaiting");
				launch.execute();

				// An abort or a nonzero exit returns -2 without recording a failure here; convert
				// turns it into the generic distilling error.
				if ((m_wait != null && m_wait.isAborting()) || launch.getExitValue() != 0)
				{
					return -2;
				}
			}
		}

		// check that every expected pdf was produced
		for (int i = 1; i < m_pdfFilesVector.size(); i++)
		{
			String pdfFile = m_pdfFilesVector.elementAt(i);

			Report.trace("refinery", "Checking for pdf at: " + pdfFile, null);
			
			success = isFileAccessible(pdfFile);
			if (!success)
			{
				Report.trace("refinery", "Check for file: " + pdfFile + " ...FAILED", null);
				writeLogEntry("!csCheckFileFailed," + pdfFile);
				m_stepResult.forceFailure(IdcMessageUtils.lc("csConversionNoOutputError",
				                                             new Object[] { "Distiller", pdfFile }),
				                          new StackTrace());
				return -1;
			}

			// remove the distiller log file
			String log = pdfFile + ".log";
			// E.g. a.pdf has its log a.pdf.log removed once the PDF is confirmed.
			FileUtils.deleteFile(log);
		}

		writeLogEntry("!csDistillerSuccess");
		return result;
	}	

	// run PdfOptimizer to optimze a PDF if requested
	// return -1 if failed to start conversion
	// return -2 if failed during convert
	// return  0 if doc was converted
	protected int optimizeConversion() throws ServiceException
	{
		boolean success = false;

		ConverterLaunch launch = new ConverterLaunch(m_cxt);
		launch.setDefaultMsg("!csPDFConversionWaiting", null);

		// require the file to exist on disk before proceeding
		writeLogEntry("!csWaitingForFileAccess," + m_preConvertedPDF);
		success = isFileAccessible(m_preConvertedPDF);
		if (!success)
		{
			Report.trace("refinery", "Check for file: " + m_preConvertedPDF + " ...FAILED", null);
			writeLogEntry("!csCheckFileFailed," + m_preConvertedPDF);
			m_stepResult.forceFailure(
				IdcMessageUtils.lc("csWaitingFailedForFileAccess",
				                   new Object[] { m_preConvertedPDF }),
				new StackTrace());
			return -1;
		}

		writeLogEntry("!csWaitingObtainedFileAccess," + m_preConvertedPDF);

		// build the optimizer parameters
		Properties psProps = new Properties();
		// The new and older parameter names point at the same input and output, so scripts written
		// for either set still evaluate.
		psProps.put("preConvertedFile", m_preConvertedPDF);
		psProps.put("converterFile", m_convertedPDF);

		// older parameter names
		psProps.put("pdfFile", m_preConvertedPDF);
		psProps.put("optimizedPdfFile", m_convertedPDF);

		m_scriptEvaluator.mergerToBinder(psProps);
		String evaluatedParams = m_scriptEvaluator.evaluateScriptEx(m_psUtils.m_pcoParameters, true);
		if (evaluatedParams == null)
		{
			m_stepResult.forceFailure(
				IdcMessageUtils.lc("csPDFConversionParametersNotValid," + m_psUtils.m_pcoParameters),
				new StackTrace());
			return -1;
		}
		launch.setTimeOuts(m_stepData.m_timeout, m_preConvertedPDF);
		launch.setExeInfo(m_psUtils.m_pcoPath, evaluatedParams);
		launch.setEnvironment(m_psUtils.m_processEnv, m_workingDir);
		launch.setUseCompanion(false);

		writeLogEntry("!csPDFConversionWaiting");
		launch.execute();

		// As in postscriptConversion, -2 carries no message of its own; convert supplies the
		// generic optimizer error.
		if ((m_wait != null && m_wait.isAborting()) || launch.getExitValue() != 0)
		{
			return -2;
		}

		Report.trace("refinery", "Checking for pdf at: " + m_convertedPDF, null);

		success = isFileAccessible(m_convertedPDF);
		if (!success)
		{
			Report.trace("refinery", "Check for file: " + m_convertedPDF + " ...FAILED", null);
			writeLogEntry("!csCheckFileFailed," + m_convertedPDF);
			// The message names the step, not a fixed tool name.
			m_stepResult.forceFailure(
				IdcMessageUtils.lc("csConversionNoOutputError",
				                   new Object[] { m_stepData.m_name, m_convertedPDF }),
				new StackTrace());
			return -1;
		}

		writeLogEntry("!csPDFConversionSuccess");
		return 0;
	}

	// if too many pdfs were created, we need to merge them back together
	// by passing the pdf file list to the MergePDF sub step in PDFList
	protected void mergePDFFiles() throws Exception
	{
		writeLogEntry("!csSubStepNeeded,PDFMerger");

		// determine which previous pdfs are to be merged
		// and create a semicolon separated list
		String fileList = m_pdfFilesVector.elementAt(0) + ";";
		for (int i = 2; i < m_pdfFilesVector.size(); i++)
		{
			fileList += m_pdfFilesVector.elementAt(i) + ";";
		}

		// create props with list
		Properties props = new Properties();
		props.put("PDFList", fileList);
		// The list reaches the MergePDF sub-step through the script binder under the name PDFList.
		m_scriptEvaluator.mergerToBinder(props);

		// execute pdfMerge
		executeSubStep("MergePDF");
	}

	protected boolean isFileAccessible(String file)
	{
		// Wait for the file to exist with a non-zero size and not be locked.
		// attempts/sleep for each check: 100x1000ms
		int maxErrCnt = 100;
		boolean isAccessible = true, isLocked = true;
		FileOutputStream fos = null;
		int errCnt = 0;

		Report.trace("refinery", "Checking path: " + file, null);
		File f = new File(file);
		// Existence is tested only once, so a file that appears later is not waited for; for a
		// missing file both loops are skipped and isLocked stays true, giving false.
		isAccessible = f.exists();

		// check if file size is zero in this loop every 1 second
		while (isAccessible
			   && f.length() == 0
			   && errCnt < maxErrCnt)
		{
			errCnt++;
			Report.trace("refinery", "zero length count: " + errCnt, null);
				
			// make sure its not zero length
			SystemUtils.sleep(1000);  // 1 second
		}
		
		// a file still at zero size is not accessible
		if (f.length() == 0)
		{
			isAccessible = false;
		}

		errCnt = 0;

		// check every second to see if file is locked
		while (isAccessible
			   && isLocked
			   && errCnt < maxErrCnt)
		{
			try 
			{
				// try append if cannot then we will assume someone has the file 
				// locked and thus processing
				fos = new FileOutputStream(file, true);

				// Opening in append mode writes nothing, so a successful probe leaves the content
				// unchanged.
				fos.close();
				isLocked = false;
			}
			catch (IOException ignoreMe)
			{
			    // file is being generated, wait a few seconds
				// and it will go away
				errCnt++;
				Report.trace("refinery", "File locked count: " + errCnt, ignoreMe);

				SystemUtils.sleep(1000);  // 1 seconds
			}
		}

		// if still locked after all attempts, treat the file as not accessible
		if (isLocked)
		{
			isAccessible = false;
		}
	
		return isAccessible;
	}

	/**
	 * version information
	 */
	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release string; the argument is ignored.
		return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
	}
}
