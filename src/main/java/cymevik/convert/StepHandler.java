/*
 * Runs the named steps of a document conversion job and collects their StepResult objects in
 * m_stepsResults. executeStepByName looks up the step's StepData, checks that the job is not
 * aborted and the step is enabled, and takes an exclusive lock if the step asks for one. It then
 * runs the step's control script and dispatches on the step type: an external command line, a
 * loaded BaseCodeStep class, or a sub-conversion. After the step it logs the accumulated results
 * and publishes the webviewable path. State passes through cached objects of the shared
 * ExecutionContext, and through exchange files in the job directory for command-line steps.
 */
package cymevik.convert;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.convert.engines.BaseCodeStep;
import cymevik.data.Old3xFormatResultsReader;
import cymevik.data.StepData;
import cymevik.data.StepResult;
import cymevik.queue.ConversionJobsManager;
import cymevik.utils.DosFileUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.refinery.RefineryUtils;
import zendatra.resource.ResourceUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class StepHandler
{
	/**
	 * Supplies the job id, step definitions and current document properties; its m_isJobAborted
	 * flag is set when a step is skipped.
	 */
	public ConversionDriver m_convDrvr = null;
	/**
	 * Filled by the execute methods and never cleared here, so the logging loop in
	 * executeStepByName walks every result gathered so far, not only the current step's.
	 */
	public Vector m_stepsResults = null;
	/**
	 * Read for InFilePath, WebFilePath and dConversion.
	 */
	public Properties m_docProps;

	protected ExecutionContext	m_cxt = null;
	protected ThreadWaitManager m_wait = null;
	protected ConversionScriptEvaluator m_scriptEvaluator;
	protected AgentData 	m_agentData;
	protected Logger 		m_logger;
	/**
	 * File names are appended to this value without a separator, so it must already end in one for
	 * the derived paths to land inside the directory.
	 */
	protected String 	m_jobDir = null;

	/**
	 * The exchange file is the input of hasHDAInput steps, the results file is the output read
	 * back for hasHDAOutput steps, and the old format file is the result file of legacy 3.x steps.
	 */
	protected final String m_dataExchangeFile = "DocConverter.hda";
	protected final String m_dataResultsFile = "DocConverterResults.hda";
	protected final String m_oldFormatFile = "OldFormat.txt";

    /** Indicates whether the launch master task id (<var>IBR_Task</var> or <var>Exclusive_Task</var>)
     * is put into the execution context for each step.
     *
     * Read from the environment directive <var>SupportMutiThreadedTasks</var>, defaulting to true.
     */
	protected boolean	m_supportMultiThreadedTasks;

	/**
	 * Lets a code step rebuild a handler from the context alone, reading back the driver and
	 * properties that prepareDataStep(true) cached.
	 */
	public StepHandler(ExecutionContext cxt)
	{
		init(cxt);
		m_convDrvr = (ConversionDriver)m_cxt.getCachedObject("conversionDriver");
		m_docProps = (Properties)cxt.getCachedObject("currentDocProps");
	}

	/**
	 * Takes the context and properties straight from the driver, so nothing needs to be cached
	 * beforehand.
	 */
	public StepHandler(final ConversionDriver drvr)
	{
		init(drvr.m_convertCxt);
		m_convDrvr = drvr;
		m_docProps = drvr.m_curDocProps;
	}

	protected void init(ExecutionContext cxt)
	{
	    // The directive name is read exactly as spelled here.
	    m_supportMultiThreadedTasks = SharedObjects.getEnvValueAsBoolean( "SupportMutiThreadedTasks", true);
		m_cxt = cxt;

		m_cxt.setCachedObject("ConverterLaunchTraceSection", "refinery");
		m_wait = (ThreadWaitManager)cxt.getCachedObject("waitManager");
		m_scriptEvaluator = (ConversionScriptEvaluator)cxt.getCachedObject("ConversionScriptEvaluator");
		m_agentData = (AgentData)cxt.getCachedObject("AgentData");
		// AgentData must already be cached in the context, because its logger is fetched right
		// away.
		m_logger = m_agentData.getAgentLogger();
		m_stepsResults = new Vector();
		m_jobDir = (String)cxt.getCachedObject("dataExchangePath");
	}

	public Vector getAllResults()
	{
		return m_stepsResults;
	}

	public void executeStepByName(String sname) throws Exception
	{
		Report.trace("refinery","Starting step: " + sname, null);

		// Checked before every step, so an abort requested between steps stops the rest of the
		// job.
		boolean abortJob = ConversionJobsManager.isJobAborted(m_convDrvr.m_jobId);
		// the step only runs if the job has not been aborted and its job directory still exists
		if (!abortJob && (FileUtils.checkFile(m_jobDir, 0) == 0)) {
			// An unknown step name is an error rather than a skipped step.
			StepData sdata = m_convDrvr.m_convData.getStepData(sname);
			if (sdata == null) {
				String msg = LocaleResources.localizeMessage("!csStepNotDefinedError", null);
				throw new DataException(msg);
			}
			if (!isStepEnabled(sdata.m_isEnabled)) {
				// disabled step logging so admin could diagnose disable flag
				Report.trace("refsteplogic", "Step disabled: " + sname, null);
			} else {

                // Handle exclusiveWin32Step
                boolean exclusiveStep = sdata.compareCode( "exclusiveWin32Step");
                // Non-null only when a named local lock was taken; the release at the end uses it
                // to choose the matching release call.
                String exclusiveLockName = null;

                if( exclusiveStep == true) {
                    // Global exclusive access keyed by the step name alone.
                    ConversionJobsManager.getExclusiveAccess( sname);
                } else {
                    // if we don't have a global lock possibly we want a local lock
                    exclusiveLockName = sdata.getValueFromParameters( "exclusiveMutexName", m_cxt);
                    if( exclusiveLockName != null) {
                        ConversionJobsManager.getExclusiveAccess( exclusiveLockName, sname);
                        // Marked exclusive so that the task id below becomes Exclusive_Task and
                        // the lock is released after the step.
                        exclusiveStep = true;
                    }
                }

				try {
				if (m_supportMultiThreadedTasks)
				{
				    if (!exclusiveStep) {
		                m_cxt.setCachedObject("ConvertLaunchMasterTaskId", "IBR_Task");
		            } else {
		                m_cxt.setCachedObject("ConvertLaunchMasterTaskId", "Exclusive_Task");
		            }
				}

				// there may be some setup code in a script block to run so if a step has a control flag
				// it is run before the actual step
				m_scriptEvaluator.evaluateScript(sdata.m_controlCodes);
				// ignoreStatus only suppresses the start, result and completion log entries; the
				// webviewable handling below still runs.
				boolean ignoreStatus = sdata.compareCode("ignoreStatus");
				if (!ignoreStatus) {
					m_logger.logInfoIfVerbose(m_convDrvr.m_jobId, "!csStartedStep," + sname);
				}
				// check the type to determine what to do
				String actType = sdata.m_type;
				// Type names are compared without regard to case, so "commandline" and "CODE" both
				// match.
				if (actType.equalsIgnoreCase("CommandLine")) {
					executeCommandLineStep(sdata);
				} else if (actType.equalsIgnoreCase("CODE")) {
					executeCodeStep(sdata);
				} else if (actType.equalsIgnoreCase("CONVERSION")) {
					// sub-conversion
					String conversionScript = m_scriptEvaluator.evaluateScript(sdata.m_action);
					// The action is evaluated as a script to get the sub-conversion to run; on
					// failure the driver's current result message becomes the step's failure text.
					boolean processedConv = m_convDrvr.processSubConversion(conversionScript);
					if (!processedConv) {
						// error
						StepResult sr = new StepResult(sdata.m_name);
						sr.forceFailure(m_convDrvr.m_cresult.getMsg(), new Throwable());
						m_stepsResults.addElement(sr);
					}
				} else {
					// not supported
					StepResult sr = new StepResult(sdata.m_name);
					// Unknown types produce a failure result instead of an exception, so the job
					// continues to the logging below.
					String msg1 = LocaleUtils.encodeMessage("csStepClassLoadError", null, sdata.m_name);
					String msg = LocaleUtils.encodeMessage("csStepActionNotSupported", msg1, actType, sname);
					sr.forceFailure(msg, new Throwable());
					m_stepsResults.addElement(sr);
				}

				// update properties, determine success/failure
				if ((m_wait != null) && (m_wait.isAborting())) {
					// During shutdown, result logging and webviewable publishing are skipped, but
					// the exclusive lock is still released below.
					Report.trace(null, "IBR is shutting down. Ending step: " + sname, null);
				} else {
					for (int l=0; l<m_stepsResults.size(); l++) {
						StepResult lastResult = (StepResult)m_stepsResults.elementAt(l);
						if (ignoreStatus == false) {
							String logEntry = lastResult.getLogEntry();
							Throwable t = lastResult.getErrorException();
							// Negative result codes are logged as errors; a failing result without
							// a log entry gets a generic message naming the step.
							if (lastResult.getResultCode() < 0) {
								if (logEntry == null) {
									logEntry = LocaleResources.getString("csStepClassNoResultsError", null, sdata.m_name);
								}
								m_logger.logError(m_convDrvr.m_jobId, logEntry, t);
							} else if (logEntry != null) {
								m_logger.logInfoIfVerbose(m_convDrvr.m_jobId, logEntry);
							}
						}
						// Each result overwrites CurrentWebviewable, so the path of the last
						// result in the vector wins; with results A then B, B's path is cached.
						boolean producesRequiredWebviewable = sdata.compareCode("producesRequiredWebviewable");
						if (producesRequiredWebviewable) {
							// setup the web file
							String lastWebViewable = lastResult.getResultPath();
							m_cxt.setCachedObject("CurrentWebviewable", lastWebViewable);
						}
					}
					if (!ignoreStatus) {
						m_logger.logInfoIfVerbose(m_convDrvr.m_jobId, "!csCompletedStep," + sname);
					}
				}
				} finally {
				// Releases the same kind of lock that was taken: the global one by step name, or
				// the named local one.
				if ( exclusiveStep == true) {
                    if( exclusiveLockName == null) {
                        ConversionJobsManager.releaseExclusiveAccess( sname);
                    } else {
                        ConversionJobsManager.releaseExclusiveAccess( exclusiveLockName, sname);
                    }
				}
				}
			}
			Report.trace("refinery","Finished step: " + sname, null);
		} else {
			// The job directory is deleted only for an abort with transfer cleanup enabled; a
			// directory that is merely missing just marks the job aborted.
			boolean isClean = RefineryUtils.m_refineryTransferCleanUp;
			if (abortJob && isClean) {
				File job = new File(m_jobDir);
				FileUtils.deleteDirectory(job, true);
			}
			m_convDrvr.m_isJobAborted = true;
			// job has been aborted or its job directory is gone
			return;
		}
	}

	/** Prepares the Data for the step
	 *
	 * @throws ServiceException
	 * @param isCodeStep
	 */
	public void prepareDataStep(boolean isCodeStep) throws ServiceException
	{
		// prepare the data exchange hda
		DataBinder binder = new DataBinder();
		String binDir = FileUtils.directorySlashes(SystemUtils.getBinDir());
		binder.putLocal("BaseConnectionDir", binDir);
		binder.putLocal("dataExchangePath", m_jobDir);
		// The external process writes its results here; setResultsFromExternalStep reads them back
		// from the same job directory and name.
		binder.putLocal("outputhdaFile", m_jobDir + m_dataResultsFile);
		binder.putLocal("ConvertingDocument", m_docProps.getProperty("InFilePath"));
		binder.putLocal("InPath", m_docProps.getProperty("InFilePath"));
		binder.putLocal("OutPath", m_docProps.getProperty("WebFilePath"));
		binder.putLocal("convType", m_docProps.getProperty("dConversion"));
		String verboseOption = m_agentData.getIsVerboseLogging()?"1":"0";
		// Passes the agent's verbose setting to the step as "1" or "0".
		binder.putLocal("verboseMode", verboseOption);

		// Hands these values to the script evaluator; the file written below serializes the
		// evaluator's m_binder, not this local binder.
		m_scriptEvaluator.appendToScriptCmds(binder);
		// Code steps run in process, so they get their inputs as cached context objects instead of
		// a file on disk.
		if (isCodeStep == true) {
			if (m_cxt != null) {
				m_cxt.setCachedObject("currentDocProps", m_convDrvr.m_curDocProps);
				StepResult prevResult = m_convDrvr.m_convData.getPreviousStepResults();
				if (prevResult != null) {
					// Only cached when a previous step produced a result, so a code step may find
					// no previousStepResults entry.
					m_cxt.setCachedObject("previousStepResults", prevResult);
				}
				if (m_convDrvr != null) {
					m_cxt.setCachedObject("conversionDriver", m_convDrvr);
				}
			}
		} else {
			// Writes DocConverter.hda into the job directory for the external process to read.
			ResourceUtils.serializeDataBinder(m_jobDir, m_dataExchangeFile, m_scriptEvaluator.m_binder, true, false);
        }

	}

	/**
	 * determines if a step should be run by evaluating the IsEnabled meta data.
	 */
	protected boolean isStepEnabled(String enableFlag)
	{
		// check for embedded script
		if (enableFlag.indexOf("<$") > -1) {
			// Flags containing "<$" are script; the text it evaluates to is converted to a boolean
			// at the end.
			enableFlag = m_scriptEvaluator.evaluateScript(enableFlag);
		} else {
			// A literal flag that converts to true is returned at the last line; any other text,
			// such as a name like EnableX, is looked up as an environment value that defaults to
			// false.
			boolean isEnabled = StringUtils.convertToBool(enableFlag, false);
			if (!isEnabled) {
				// grab it from the env variables
				return SharedObjects.getEnvValueAsBoolean(enableFlag, false);
			}
		}
		return StringUtils.convertToBool(enableFlag, false);
	}

	/** Used to execute a command line step.
	 *
	 * @param sdata
	 * @throws Exception
	 */
	protected void executeCommandLineStep(StepData sdata) throws Exception
	{
		StepResult sresult = new StepResult(sdata.m_name);
		// Added before anything can fail, so every early return below still leaves this step's
		// result in the list.
		m_stepsResults.add(sresult);
		// determine the exact location to run the command line program
		String msgFile = m_jobDir + m_dataResultsFile;
		PathUtils engineUtils = new PathUtils(m_scriptEvaluator);
		engineUtils.init();
		// Resolves the step action to the path of the program to run.
		String convertEngine = engineUtils.computePath(sdata.m_action);
		// step has failed if the program to run does not exist so quit now
		if ((convertEngine == null) || (FileUtils.checkFile(convertEngine, 1) != 0)) {
			IdcMessage err = IdcMessageFactory.lc("csStepEngineMissingError", new Object[] {convertEngine});
			sresult.forceFailure(err, new Throwable());
			return;
		}
		// setup the parameter for the external process
		String params = sdata.m_parameters;
		if ((params != null) && (params.length() > 0)) {
			// Only non-empty parameters are evaluated as script; null or empty ones pass through
			// unchanged.
			params = m_scriptEvaluator.evaluateScript(sdata.m_parameters);
		}
		// For HDA input the evaluated parameters travel inside the exchange file as
		// drStepParameters, and the program gets only the exchange file path as its argument.
		if (sdata.compareCode("hasHDAInput")) {
			if ((params != null) && (params.length() > 0)) {
				DataBinder binder = new DataBinder();
				binder.putLocal("drStepParameters", params);
				m_scriptEvaluator.appendToScriptCmds(binder);
			}
			prepareDataStep(false);
			params = m_jobDir + m_dataExchangeFile;
		} else if (sdata.compareCode("usesOld3xPreConversionInput") ||
			sdata.compareCode("usesOld3xCustomConversionInput")) {
			// handle old sense of pre- and custom conversions
			FileUtils.deleteFile(m_jobDir + m_oldFormatFile);
			String nativeFile = DosFileUtils.switchToOldStyleSlashes(m_convDrvr.m_curDocProps.getProperty("InFilePath"), false);
			String webFile = DosFileUtils.switchToOldStyleSlashes(m_convDrvr.m_curDocProps.getProperty("WebFilePath"), false);
			String resultFile = DosFileUtils.switchToOldStyleSlashes((m_jobDir + m_oldFormatFile), false);
			// Three space-separated paths: native file, web file and result file, e.g. "in.doc
			// out.pdf job\OldFormat.txt".
			params = nativeFile + " " + webFile + " " + resultFile;
		} else if (sdata.compareCode("usesOld3xPostConversionInput")) 	{
			// handle old sense of post conversions
			String webFile = DosFileUtils.switchToOldStyleSlashes(m_convDrvr.m_curDocProps.getProperty("WebFilePath"), false);
			
			// make sure the executable is valid
			int isValid = FileUtils.checkFile(convertEngine, true, false);
			if (isValid != 0) {
				// not a valid executable
				sresult.forceFailure("!csLegacyPostConversionError", new Throwable());
				return;
			}			
			params = webFile;
		}
		// report is something useful
		Report.trace("refinery", "Launching external process: " + convertEngine + "," + params, null);
		String report = m_scriptEvaluator.evaluateScript(sdata.m_report);
		if (report == null) {
			// A step without a report line gets the default localized one.
			report = LocaleResources.localizeMessage("!csStepDefaultReportLine", null);
		}
		// run the external process
		ConverterLaunch launch = new ConverterLaunch(m_cxt);
		launch.setExeInfo(convertEngine, params);
		launch.setTimeOuts(sdata.m_timeout, m_docProps.getProperty("InFilePath"));
		launch.setDefaultMsg(report, msgFile);
		launch.setUseCompanion(true);
		// The launch uses the step timeout, the default report message and the results file path
		// set just above.
		launch.execute();
		if ((m_wait != null) && (m_wait.isAborting())) {
			// When aborting, the result is left as created and no output is processed.
			return;
		}
		// process output results
		if (launch.didProcessTimeOut()) {
			sresult.timedOut();
			return;
		}

		// write sublog info?
		if (m_agentData.getIsVerboseLogging() && sdata.compareCode("writesSubLog")) {
			readExternalLog(sresult);
		}
		// Only one output source applies, chosen by the step's codes; a step with none of them
		// keeps the result as it stood after the launch.
		if (sdata.compareCode("hasHDAOutput")) {
			sresult.setResultsFromExternalStep(m_jobDir, m_dataResultsFile);
		} else if (sdata.compareCode("usesOld3xPreConversionInput")) {
			computeOldPreConversionStepResults(sresult);
		} else if (sdata.compareCode("usesOld3xCustomConversionInput")) {
			computeOldCustomConversionStepResults(sresult);
		}
		// if a successful step output refers to a file which is not in the doc converter job directory
		// then copy the output into the job directory
		ensureStepResultInJobDir(sresult);

		return;
	}

	/** Enforces the step result to be inside the converter jobdir
	 * to make sure converter result data is placed in same root directory.
	 * @param sr step result to be adjusted if necessary
	 * @throws ServiceException thrown by copying file, if modification necessary
	 */
	protected void ensureStepResultInJobDir(StepResult sr) throws ServiceException
	{
		int resultCode = sr.getResultCode();
		// Only results with code 1 or -2 carry an output path worth relocating; all others are
		// left alone.
		if (resultCode == 1 || resultCode == -2) {
			String path = sr.getResultPath();
			if (path != null && path.length() > 0) {
				try {
					String outDir = FileUtils.getDirectory(path);
					File outputDir = new File(outDir);
					File jobDir = new File(m_jobDir);
					String stepOutputCanonicalPath = outputDir.getCanonicalPath();
					String jobCanonicalPath = jobDir.getCanonicalPath();
					// determine canonical representation of path names and check
					boolean doCopy = !stepOutputCanonicalPath.contains(jobCanonicalPath);
					if (SystemUtils.m_verbose) {
						Report.trace("refinery", "output canonical dir: " + stepOutputCanonicalPath +
								"; job canonical dir: " + jobCanonicalPath +
								"; do copy: " + doCopy, null);
					}
					if (doCopy) {
						String fname = FileUtils.getName(path);
						String safePath = m_jobDir + fname;
						FileUtils.copyFile(path, safePath);
						sr.setResultPath(safePath);
					}
				} catch (IOException ioerr) {
					// A failed copy is only traced; the result keeps its original path.
					Report.trace(null, "Error copying step output to job directory", ioerr);
				}
			}
		}
	}

	/** Reads the log output from an external process
	 *
	 * @param sr
	 */
	protected void readExternalLog(StepResult sr)
	{
		// The external process writes its sublog to templog.txt in the job directory; each line is
		// appended to the result's log.
		String logFile = m_jobDir + "templog.txt";
		int isValid = FileUtils.checkFile(logFile, true, false);
		if (isValid != 0) {
			// A missing sublog is recorded in the result's log, not treated as a step failure.
			sr.appendLog("!csLogNativeSubLogMissing");
		} else {
			try {
				BufferedReader br = FileUtils.openDataReader(logFile);
				String in = br.readLine();
				while (in != null) {
					sr.appendLog(in);
					in = br.readLine();
				}
				br.close();
			} catch (Exception e) {
				Report.trace(null, null, e);
				// A read error is traced and noted in the log with the file path; the step result
				// itself stays as it was.
				sr.appendLog("!csLogNativeLogProcessingError," + logFile);
			}
		}
	}

	/** Executes a step of type code.
	 *
	 * @param sdata
	 */
	protected void executeCodeStep(StepData sdata)
	{
		BaseCodeStep stepAction = null;
		try {
			// derive the short class name from the configured class location
			String classLocation = sdata.m_action;
			// For "a.b.MyStep" the short class name is "MyStep"; with no dot, or a dot at index 0,
			// the whole action is used.
			int dot = classLocation.lastIndexOf(".");
			String className = sdata.m_action;
			if (dot > 0) {
				className = classLocation.substring(dot + 1);
			}
			stepAction = (BaseCodeStep)ComponentClassFactory.createClassInstance(className, classLocation, "!csStepClassLoadError, " + sdata.m_name);
			prepareDataStep(true);

			// these are cached in the execution context for the code step
			m_cxt.setCachedObject("currentStepData", sdata);
			// Cached so the code step can reach its own definition and this handler.
			m_cxt.setCachedObject("stepHandler", this);
		} catch (ServiceException err) {
			Report.trace("refinery", null, err);
			// Load or setup failures become a failure result and the step is not run.
			String errDesc = LocaleResources.localizeMessage("!csStepClassLoadError, " + sdata.m_name, null);
			StepResult sr = new StepResult(sdata.m_name);
			sr.forceFailure(errDesc, err);
			m_stepsResults.addElement(sr);
			return;
		}
		try {
			// The step's lifecycle methods are called in this order: init, initStep, convert,
			// loadResults.
			stepAction.init(m_cxt);
			stepAction.initStep();
			stepAction.convert();
			stepAction.loadResults();

			if ((m_wait != null) && (m_wait.isAborting())) {
				return;
			}
			// Results come from the "resultVector" cached by the code step and are copied into
			// this handler's list.
			Vector resultVector = (Vector)m_cxt.getCachedObject("resultVector");
			for (int r = 0; r < resultVector.size(); r++) {
				StepResult lastResult = (StepResult)resultVector.elementAt(r);
				m_stepsResults.addElement(lastResult);
			}
		} catch (Throwable t) {
			// Any Throwable from the step becomes a failure result carrying its message, so one
			// broken step does not end the job with an exception.
			Report.trace(null, null, t);
			StepResult sr = new StepResult(sdata.m_name);
			sr.forceFailure(t.getMessage(), t);
			m_stepsResults.addElement(sr);
		}
	}

	/** Reads the external log file produced by old pre-conversion command
	 * lines.
	 *
	 * @param sr
	 */
	protected void computeOldPreConversionStepResults(StepResult sr)
	{
		Old3xFormatResultsReader result = new Old3xFormatResultsReader((m_jobDir + m_oldFormatFile));
		try {
			result.readPreConversionResults();
			// The message is upper-cased before the check, so "error: bad file" becomes "ERROR:
			// BAD FILE", fails the step, and is stored in that form.
			String errMsg = result.m_errMsg.toUpperCase();
			int i = errMsg.indexOf("ERROR");
			if (i == 0) {
				sr.forceFailure(errMsg, new Throwable());
			} else {
				// Any other message counts as success with result code 1.
				sr.setResults(errMsg, null, null, null, 1, null);
			}
		} catch (Exception err) {
			Report.trace(null, null, err);
			String msg = LocaleResources.localizeMessage("!csBadLegacyPreResultsError", null);
			sr.forceFailure(msg, err);
			// Parse failures are also logged as job errors right here, in addition to the failure
			// result.
			m_logger.logError(m_convDrvr.m_jobId, msg, err);
		}
	}

	/** Reads the external log file produced by old custom conversion command
	 * lines.
	 *
	 * @param sr is the step result to fill out
	 */
	protected void computeOldCustomConversionStepResults(StepResult sr)
	{
		Old3xFormatResultsReader result = new Old3xFormatResultsReader((m_jobDir + m_oldFormatFile));
		try {
			result.readCustomResults();
			String errMsg = result.m_errMsg.toUpperCase();
			int i = errMsg.indexOf("ERROR");
			if (i == 0) {
				sr.forceFailure(errMsg, new Throwable());
			} else {
				String webFile = m_convDrvr.m_curDocProps.getProperty("WebFilePath");
				// A successful legacy custom conversion reports the file extension and format type
				// read from the result file, with the document's WebFilePath as the output.
				sr.setResults(errMsg, result.m_outFileExtension, result.m_outFormatType, webFile, 1, null);
			}
		} catch (Exception err) {
			Report.trace(null, null, err);
			String msg = LocaleResources.localizeMessage("!csBadLegacyCustomResultsError", null);
			sr.forceFailure(msg, err);
			m_logger.logError(m_convDrvr.m_jobId, msg, err);
		}
	}

	static public Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
	}
}
