/*
 * Provides the shared base for conversion steps. init pulls the job's objects from the
 * ExecutionContext cache and registers a fresh StepResult for this step; these objects are the
 * wait manager, script evaluator, agent data, document properties, step data, previous result,
 * working directory and job id. Subclasses then fill in initStep and convert, setting m_format,
 * m_convertedFile and the result code, and loadResults turns those fields into the step's results
 * unless the job is aborting. Sub-steps and sub-conversions run on the same context, adding their
 * results to the shared result vector.
 */
package cymevik.convert.engines;

import cymevik.agent.AgentData;
import cymevik.convert.ConversionDriver;
import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.StepHandler;
import cymevik.convert.ThreadWaitManager;
import cymevik.data.StepData;
import cymevik.data.StepResult;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;

import java.io.BufferedReader;
import java.util.Properties;
import java.util.Vector;

public class BaseCodeStep implements CodeStepDefinition {
	public ConversionScriptEvaluator m_scriptEvaluator;
	public AgentData m_agentData;
	public ExecutionContext m_cxt;
	/**
	 * Stays null when the context holds no wait manager, so every abort check in these steps tests
	 * it for null first.
	 */
	public ThreadWaitManager m_wait = null;
	public Properties m_convProps;

	public StepData m_stepData;
	public StepResult m_prevResult;
	public StepResult m_stepResult;
	/**
	 * Holds this step's own result first, followed by any sub-step results added by
	 * executeSubStepEx; the same vector is cached under resultVector.
	 */
	public Vector m_stepsResultsVector;
	public String m_additionalData = null;
	public String m_format = null;
	public String m_convertedFile = null;
	public String m_workingDir = null;
	public String m_jobId = null;
	public final String m_dataExchangeFile = "DocConverter.hda";
	public final String m_dataResultsFile = "DocConverterResults.hda";

	/**
	 * Must run before any other method, because every helper reads the fields set here;
	 * currentStepData must be cached, since the new StepResult is named from m_stepData.m_name.
	 */
	public void init(ExecutionContext cxt) {
		m_cxt = cxt;
		m_wait = (ThreadWaitManager) m_cxt.getCachedObject("waitManager");
		m_scriptEvaluator = (ConversionScriptEvaluator) cxt.getCachedObject("ConversionScriptEvaluator");
		m_agentData = (AgentData) m_cxt.getCachedObject("AgentData");
		m_convProps = (Properties) m_cxt.getCachedObject("currentDocProps");
		m_stepData = (StepData) m_cxt.getCachedObject("currentStepData");
		m_prevResult = (StepResult) m_cxt.getCachedObject("previousStepResults");
		m_workingDir = (String) m_cxt.getCachedObject("dataExchangePath");
		m_jobId = (String) m_cxt.getCachedObject("jobId");

		m_stepsResultsVector = new Vector();
		m_stepResult = new StepResult(m_stepData.m_name);
		m_stepsResultsVector.add(m_stepResult);
		// Publishing the result and the vector in the context lets other code holding the context
		// reach this step's result.
		m_cxt.setCachedObject("currentStepResult", m_stepResult);
		m_cxt.setCachedObject("resultVector", m_stepsResultsVector);
		updateStatusMsg(IdcMessageUtils.lc("csStartingNewConversion", new Object[0]));
	}

	public String getAddonName() {
		return null;
	}

	public String getAddonVersion() {
		return null;
	}

	public void initStep() {
	}

	public void convert() throws Exception {
	}

	/**
	 * Runs after convert. An abort from the wait manager overrides everything with code -98.
	 * Otherwise a code of -99 is logged as missing results, and any code of zero or above becomes
	 * success results built from m_convertedFile, its extension, m_format and m_additionalData.
	 */
	public void loadResults() {
		if ((this.m_wait != null) && (this.m_wait.isAborting())) {
			this.m_stepResult.setErrorCode(-98);
			return;
		}
		int result = this.m_stepResult.getResultCode();
		if (result == -99) {
			writeLogEntry(IdcMessageUtils.lc("csStepClassNoResultsError2", new Object[]{this.m_stepData.m_name}));
		}
		if (this.m_stepResult.getResultCode() > -1) {
			// The extension is taken from m_convertedFile, so a subclass that reports success is
			// expected to have set it.
			String ext = FileUtils.getExtension(this.m_convertedFile);
			this.m_stepResult.setResults("!csStepSuccess", ext, this.m_format, this.m_convertedFile, 1, this.m_additionalData);
		}
	}

	public void writeLogEntry(String encodedStr) {
		this.m_stepResult.appendLog(encodedStr);
	}

	/**
	 * Unlike the String overload, this one also traces the message to the log section before
	 * appending it.
	 */
	public void writeLogEntry(IdcMessage msg) {
		Report.trace("log", msg.toString(), null);
		this.m_stepResult.appendLog(msg);
	}

	@Deprecated
	protected void postLogEntry() {
		SystemUtils.reportDeprecatedUsage("BaseCodeStep.postLogEntry() is deprecated because log entries are now automatically moved to the log");
	}

	public void executeSubStep(String sname)
			throws Exception {
		executeSubStepEx(sname, true);
	}

	/**
	 * Runs the named step through a new StepHandler on the shared context, which can replace
	 * currentStepData. The parent's step data is therefore read first and restored at the end.
	 * With saveSubResult, each sub result is appended in order and m_prevResult ends as the last
	 * one; with false, the sub results are not kept here.
	 */
	public void executeSubStepEx(String sname, boolean saveSubResult)
			throws Exception {
		StepData parentstepData = (StepData) this.m_cxt.getCachedObject("currentStepData");
		StepHandler sh = new StepHandler(this.m_cxt);
		sh.executeStepByName(sname);
		if (saveSubResult) {
			Vector subResults = sh.getAllResults();
			for (int r = 0; r < subResults.size(); r++) {
				StepResult lastResult = (StepResult) subResults.elementAt(r);
				this.m_stepsResultsVector.addElement(lastResult);

				this.m_prevResult = lastResult;
			}
			this.m_cxt.setCachedObject("resultVector", this.m_stepsResultsVector);
		}
		this.m_cxt.setCachedObject("currentStepData", parentstepData);
		this.m_stepData = parentstepData;
	}

	/**
	 * Hands the named conversion to the cached ConversionDriver and then reads the driver's
	 * current conversion result. Any negative code forces this step to fail, while success leaves
	 * this step's result as it was.
	 */
	public void executeSubConversion(String cname)
			throws ServiceException, DataException {
		ConversionDriver convDrvr = (ConversionDriver) this.m_cxt.getCachedObject("conversionDriver");

		AgentData adata = (AgentData) this.m_cxt.getCachedObject("AgentData");

		convDrvr.processSubConversion(cname);
		adata.getAgentLogger().logInfoIfVerbose(this.m_jobId, "!csStartSubConversion");

		StepResult subcr = convDrvr.getCurrentConversionResult();
		if (subcr.getResultCode() < 0) {
			this.m_stepResult.forceFailure("!csSubConversionNotSuccessful", new Throwable());
		}
	}

	/**
	 * Appends templog.txt from the working directory to this step's log line by line. The path is
	 * a plain concatenation, so m_workingDir must end with a separator. A missing file or a read
	 * error each adds one coded log entry instead of throwing.
	 */
	protected void loadExternalLog() {
		String logFile = this.m_workingDir + "templog.txt";
		int isValid = FileUtils.checkFile(logFile, true, false);
		if (isValid != 0) {
			this.m_stepResult.appendLog("!csLogNativeSubLogMissing");
		} else {
			BufferedReader br = null;
			try {
				br = FileUtils.openDataReader(logFile);
				String in = br.readLine();
				while (in != null) {
					this.m_stepResult.appendLog(in);
					in = br.readLine();
				}
				br.close();
			} catch (Exception e) {
				this.m_stepResult.appendLog("!csLogNativeLogProcessingError," + logFile);
				FileUtils.closeObject(br);
			}
		}
	}

	/**
	 * Each size comes from the document properties and defaults to 100; the array holds width
	 * first, then height.
	 */
	public String[] getThumbnailDemensions() {
		String thumbnailWidth = this.m_convProps.getProperty("ThumbnailWidth", "100");
		String thumbnailHeight = this.m_convProps.getProperty("ThumbnailHeight", "100");
		return new String[]{thumbnailWidth, thumbnailHeight};
	}

	@Deprecated
	public String getValueFromStepDataParameters(StepData sdata, String key) {
		Report.deprecatedUsage("Use cymevik.data.StepData.getValueFromParameters()");
		return sdata.getValueFromParameters(key, this.m_cxt);
	}

	/**
	 * Step parameters take priority, and the environment value with the same key is used only when
	 * the step gives none.
	 */
	public String getConversionFromStepDataSetting(StepData sdata, String key) {
		String val = sdata.getValueFromParameters(key, this.m_cxt);
		if (val == null) {
			val = SharedObjects.getEnvironmentValue(key);
		}
		return val;
	}

	/**
	 * Both overloads set the agent's status message for this job id, so init must already have set
	 * m_agentData and m_jobId.
	 */
	@Deprecated
	public void updateStatusMsg(String encodedMsg) {
		this.m_agentData.setCurrentStatusMsg(this.m_jobId, encodedMsg);
	}

	public void updateStatusMsg(IdcMessage msg) {
		this.m_agentData.setCurrentStatusMsg(this.m_jobId, msg);
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
	}
}
