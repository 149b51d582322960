/*
 * Runs one document conversion from start to finish. `init` takes its logger and wait manager from
 * objects cached in the execution context, builds the script evaluator and the overall
 * `StepResult`, and records the job id. `convertDocument` then looks up the named conversion,
 * evaluates its enable flag and step list as scripts, and passes the step names to `processSteps`.
 * `processSteps` runs each name through a fresh `StepHandler` and feeds every result back into the
 * script data and the `ConversionDataManager` history. A step can re-enter through
 * `processSubConversion`, which recurses into `convertDocument` while `m_recurseCnt` and
 * `m_isSubConversion` track the depth. Only the outermost call runs `finishConversion`, which
 * reduces the whole step history into `m_cresult` and writes the final state into the document
 * properties; abort checks between steps stop a cancelled job early without that reduction.
 */
package cymevik.convert;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.data.ConversionDataManager;
import cymevik.data.ConversionTypeData;
import cymevik.data.StepData;
import cymevik.data.StepResult;
import cymevik.data.TimeOutData;
import cymevik.queue.ConversionJobsManager;
import cymevik.utils.DosFileUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * This is what manages and executes the conversion logic
 */
public class ConversionDriver
{
    /** source of conversion data (steps, definitions ect.) */
    protected ConversionDataManager m_convData;
    /** Conversion the processing is being applied to */
    protected ConversionTypeData m_currentConvData;
    /** The document's  properties we are currently working*/
    protected Properties m_curDocProps;
    /** The piece of refinery that evaluates the script we used for conditionalls, variable replacement */
    protected ConversionScriptEvaluator m_scriptEvaluator;
    /** Where we write results to */
    protected Logger m_logger;
    /** the context we are running under */
    protected ExecutionContext m_convertCxt;
    /** used for waiting for our multi - tasks */
    protected ThreadWaitManager m_wait;
    /** The computed result of the conversion */
    protected StepResult m_cresult;
    /** how many sub conversions (e.g. step list A also calls step list B) */
    protected int m_maxRecursiveLevel;
    /** current level we are at */
    protected int m_recurseCnt;
    /** tells us this conversion is a chiled of some other conversion */
    protected boolean m_isSubConversion;
    /** name of the step to fall back on if a step fails */
    protected String m_secondaryStepConversionName;
    /**
     * Set to true if the job was aborted - in this case the agent will set the job status to CANCELED 
     */
    protected boolean m_isJobAborted;
    /**
     * Job ID we are working with
     **/
    protected String m_jobId;

    /**
     * Only the abort flag is set here; every other field stays null or zero until `init` runs, so
     * `init` must be called before any other method.
     */
    public ConversionDriver()
    {
        m_isJobAborted = false;
    }

    /**
     * initialize the driver with the conversions to process. We keep these sep
     * from the agent to isolate some of the logic, and also give us options of
     * using different drivers later if needed
     * 
     * 
     * @param curDocProps
     * @param cxt
     */
    public void init(Properties curDocProps, ExecutionContext cxt)
            throws DataException
    {
        // The context is stored first because every later step of `init` reads or writes cached
        // objects through it.
        m_convertCxt = cxt;
        m_isSubConversion = false;
        m_curDocProps = curDocProps;
        m_recurseCnt = 0;
        // db source
        m_convData = new ConversionDataManager(m_convertCxt);
        // The wait manager may be absent, which is why every abort check below tests `m_wait` for
        // null before asking `isAborting`.
        m_wait = (ThreadWaitManager) m_convertCxt.getCachedObject("waitManager");
        // The logger comes from the cached `AgentData`, so the context must carry an `AgentData`
        // under that key before `init` is called.
        AgentData agentData = (AgentData) m_convertCxt.getCachedObject("AgentData");
        m_logger = agentData.getAgentLogger();
        // if a step uses these variables, this is a known default state
        m_convertCxt.setCachedObject("AdditionalRenditions", "");
        m_convertCxt.setCachedObject("makePDFFinal", Boolean.FALSE);

        // This must follow the creation of `m_convData`, because the configured secondary step
        // name is checked against the step definitions it holds.
        m_secondaryStepConversionName = computebackupStepToPostscript();
        // normally we limit nested conversions to 6 levels 
        m_maxRecursiveLevel = SharedObjects.getEnvironmentInt(
                "MaxNumRecursiveStepDefinitions", 6);
        // Once built, the evaluator gets the document properties merged in. It is also cached so
        // code holding only the context can reach the same script data.
        m_scriptEvaluator = new ConversionScriptEvaluator(m_convertCxt);
        // merge document import doc properties
        m_scriptEvaluator.mergerToBinder(m_curDocProps);

        m_convertCxt.setCachedObject("ConversionScriptEvaluator",
                m_scriptEvaluator);

        // The job id is read before the result is built because the result's name embeds it. For
        // example, `dConversion` "PDF" and job "42" give "Conversion_PDF_Result_42". The id is
        // also the key for conversion lookups, logging and abort polling.
        m_jobId = (String) m_convertCxt.getCachedObject("jobId");

        String dConversion = curDocProps.getProperty("dConversion");

        m_cresult = new StepResult("Conversion_" + dConversion + "_Result_"
                + m_jobId);
    }

    /**
     * Re- merge some more things
     * we are working on.
     * @param binder
     */
    public void mergeConversionData(DataBinder binder)
    {
        // Values in the binder are appended to the evaluator's script data, so this only works
        // after `init` has created the evaluator.
        m_scriptEvaluator.appendToScriptCmds(binder);

    }

    /**
     * @return the consolidated result of the conversion - this includes
     * the path to a converted file, and an error code (if one occurs)
     */
    public StepResult getCurrentConversionResult()
    {
        return m_cresult;
    }

    /**
     * Executes the actual conversion logic - calling all the steps.
     * 
     * There can be optional out comes (e.g. incomplete isn't a issue).
     * 
     * @param conversionName The name of the conversion to find steps - conversion info is looked up via th name
     */
    public void convertDocument(String conversionName) throws ServiceException,
            DataException
    {
        // The counter rises on every entry, nested ones included; `processSubConversion` lowers it
        // again. Configuration is refreshed only when the count is 1, so nested conversions see
        // the same configuration as their parent.
        m_recurseCnt++;
        if (m_recurseCnt == 1)
        {
            m_convData.refreshConfigurationData();
        }

        // Conversion names are matched in upper case, so the caller's spelling of case does not
        // matter.
        conversionName = conversionName.toUpperCase();
        Report.trace("refinery", "starting conversion: " + conversionName
                + "; is subconversion: " + m_isSubConversion, null);
        m_currentConvData = m_convData.getConversionTypeData(m_jobId,
                conversionName);
        boolean doSteps = true;
        // An unknown name fails the overall result and runs `finishConversion` at once, even when
        // this call is a sub-conversion.
        if (m_currentConvData == null)
        {
            m_cresult.forceFailure("!csConversionNotDefinedError,"
                    + conversionName, new Throwable());
            finishConversion();
            return;
        }

        // The enable flag is itself a script. Anything that does not convert to true, including an
        // unparseable value, counts as disabled. A disabled sub-conversion is skipped quietly,
        // while a disabled top-level conversion fails the job.
        String enableFlag = m_scriptEvaluator.evaluateScript(m_currentConvData.m_isEnabled);
        boolean isEnabled = StringUtils.convertToBool(enableFlag, false);
        if (!isEnabled)
        {
            if (!m_isSubConversion)
            {
                m_cresult.forceFailure("!csConversionNotEnabledError,"
                        + conversionName, new Throwable());
            }
            doSteps = false;
        }

        Vector steps = null;
        if (doSteps)
        {
            // The step list is evaluated as a script, so conditionals in it decide which step
            // names appear.
            steps = computeSteps(m_currentConvData.m_stepList);
            if (steps == null || steps.size() == 0)
            {
                m_cresult.forceFailure("!csConversionNoStepsDefinedError,"
                        + conversionName, new Throwable());
                doSteps = false;
            }

            if (!m_isSubConversion)
            {
                // Only the top level copies conversion settings into the document properties and
                // verifies the native file. Its return value decides whether any steps run.
                doSteps = initFirstLevelConversion();
            }
        }

        if (steps != null && doSteps)
        {
            // Steps record an abort by setting `m_isJobAborted` or through the wait manager. In
            // that case the method returns without `finishConversion`, so no final conversion
            // state is written.
            processSteps(steps);
            // steps tell us if we abort the job -- do not reset the state of thie driver
            if ((m_isJobAborted) || (m_wait != null && m_wait.isAborting()))
            {
                if (m_isJobAborted)
                {
                   // the agent needs a flag to set the CAnceled state of the job
                   m_curDocProps.put("IsAborted", "1");
                }
                // The driver's counters and flags are deliberately left as they are, so any caller
                // unwinding through nested conversions still sees the abort.
                return;
            }
        }

        // A sub-conversion leaves finishing to the top-level call. That call analyses the combined
        // history, including the nested steps.
        if (!m_isSubConversion)
        {
            finishConversion();
        }

        Report.trace("refinery", "finished conversion: " + conversionName
                + "; is subconversion: " + m_isSubConversion, null);

    }

    /**
     * Execute a sub-conversion. This sets the flag for sub conversions,
     * and handles some parent conversion data.
     * 
     * @param subConvsionName
     * @return false if the nesting limit was exceeded
     * @throws ServiceException
     */
    public boolean processSubConversion(String subConvsionName)
            throws ServiceException, DataException
    {

        // The flag is set before recursing so the nested `convertDocument` skips
        // `initFirstLevelConversion` and `finishConversion`.
        m_isSubConversion = true;
        boolean success = true;

        // The parent conversion's name is pushed into the script now, because the nested lookup
        // replaces `m_currentConvData`.
        addParentScriptData();
        // `m_recurseCnt` already counts the current level. With the default limit of 6, a
        // sub-conversion requested at count 6 still runs and raises the count to 7. One requested
        // at count 7 is refused.
        if (m_recurseCnt <= m_maxRecursiveLevel)
        {
            ConversionTypeData parentConvData = m_currentConvData;
            convertDocument(subConvsionName);
            m_currentConvData = parentConvData;
        }
        else
        {
            // Exceeding the limit fails the overall result instead of throwing, and the caller
            // learns of it through the false return value.
            success = false;
            String errMsg = "!csConversionTooManyNestedStepsError";
            m_cresult.forceFailure(errMsg, new Throwable());
        }

        // On a normal return the depth drops by one, and reaching 1 means control is back at the
        // top level, so the flag is cleared. On abort only the flag is cleared.
        if (m_isJobAborted == false)
        {
            m_recurseCnt--;
            if (m_recurseCnt == 1)
            {
                m_isSubConversion = false;
            }
        }
        else
        {
            m_isSubConversion = false;
        }

        return success;
    }

    /**
     * Determine if a back-up post script option is configured. So we compute the
     * step name here. We also make sure the step exists.
     * 
     * @return the secondary step name, or null if none is usable
     * @throws DataException
     */
    protected String computebackupStepToPostscript() throws DataException
    {
        // An environment value takes precedence. Otherwise the `SecondaryConversionStep` table is
        // sorted on `scStepWeight`, and `scStepName` is taken from its current row.
        String step = SharedObjects.getEnvironmentValue("SecondaryConversionStepName");
        if (step == null)
        {
            DataResultSet secondaryConversionStepRS = SharedObjects.getTable("SecondaryConversionStep");
            if (secondaryConversionStepRS != null
                    && secondaryConversionStepRS.getNumRows() > 0)
            {
                ResultSetUtils.sortResultSet(secondaryConversionStepRS,
                        new String[] { "scStepWeight" });
                Properties props = secondaryConversionStepRS.getCurrentRowProps();
                step = props.getProperty("scStepName");
            }
        }

        // A configured name that has no step definition is dropped to null, and `processSteps`
        // then reports the secondary conversion as unavailable.
        if (step != null)
        {
            StepData sdata = m_convData.getStepData(step);
            if (sdata == null)
            {
                Report.trace(
                        "refsteplogic",
                        "Secondary Conversion set to: "
                                + step
                                + "; but it is not defined. Ignoring.", null);
                step = null;
            }
        }

        // The chosen name, or null, is traced either way so the configuration can be checked from
        // the trace log.
        Report.trace("refsteplogic", "Secondary Conversion step: " + step, null);
        return step;
    }

    /**
     * Executes the steps asssociated with a conversion. Does dependency and
     * conditional logic.
     * 
     * @param steps not null.
     */
    protected void processSteps(Vector steps)
    {

        StepData currentStepData = null;
        // Secondary conversion needs both this global switch (off by default) and the step's own
        // `onErrorAttemptSecondaryConversion` code.
        boolean allowSecondaryConversion = SharedObjects.getEnvValueAsBoolean(
                "AllowSecondaryConversion", false);

        for (int i = 0; i < steps.size(); i++)
        {
            // Names arrive in list order from `computeSteps` and run strictly in that order. A
            // later step can depend on the script values and previous result left by an earlier
            // one.
            String sname = (String) steps.elementAt(i);
            // trimmed, don't worry about case
            sname = sname.trim();
            // this happens when we might eval a step list ot -> alogi,,,
            // more likely conditionals out those steps.
            if (sname.length() == 0)
            {
                // Empty names come from lists such as "A,,B" or from conditionals that evaluate to
                // nothing. They are skipped rather than treated as errors.
                continue;
            }

            currentStepData = m_convData.getStepData(sname);
            // An undefined step ends the whole list. Its failure goes into the history but not
            // into the previous-step result. `analizeStepResults` later finds no definition for it
            // and counts it as unsuccessful.
            if (currentStepData == null)
            {
                // force this result, write to history and leave
                StepResult sr = new StepResult(sname);
                sr.forceFailure("!csConversionStepNotDefinedError," + sname,
                        new Throwable());
                m_convData.addToStepHistory(sr);
                // nothing more to do
                return;
            }

            // Each step gets its own handler, built with this driver, and its results are read
            // afterwards through `getAllResults`.
            StepHandler sh = new StepHandler(this);
            // execute the steps and apply any abstracted logic now
            try
            {
                // the step we are about to execute may need to be part of the
                // script - e.g. command lines
                m_scriptEvaluator.addStepDataToScript(currentStepData);
                // execute the step (and check for sub conversion)
                sh.executeStepByName(sname);
                // results are all in StepHandler
                if ((m_wait != null && m_wait.isAborting())
                        || (m_isJobAborted))
                {
                  // Setting the flag here makes `convertDocument` mark the properties with
                  // `IsAborted`, even when the abort came only from the wait manager.
                  m_isJobAborted = true;
                  return;
                }
            }
            catch (Exception e)
            {
                // An exception thrown while the job is aborting is treated as part of the abort
                // and is neither logged nor recorded.
                if ((m_wait != null && m_wait.isAborting())
                        || (m_isJobAborted))
                {
                    return;
                }

                // The exception is turned into a failed result. It is stored as the previous-step
                // result and added to the history, so later steps and `analizeStepResults` see the
                // failure.
                Report.trace(null, null, e);
                // force log etc
                StepResult resultErr = new StepResult(sname);
                resultErr.forceFailure(e.getMessage(), e);
                m_convData.setPreviousStepResults(resultErr);
                m_convData.addToStepHistory(resultErr);
                m_logger.logError(m_jobId, resultErr.getLogEntry(), e);
                m_logger.logInfoIfVerbose(m_jobId, "!csCompletedStep" + ","
                        + sname);
                // check if we were selected optional - if so, continue
                if (!currentStepData.compareCode("isOptional"))
                {
                    // A required step that threw ends the list. An optional one falls through to
                    // the result loop below with whatever results its handler holds.
                    return;
                }
            }

            // A failure that asks for secondary conversion is noted here and acted on only after
            // all of this step's results have been reviewed.
            boolean doSecondaryConversion = false;
            Vector results = sh.getAllResults();
            for (int r = 0; r < results.size(); r++)
            {
                StepResult lastResult = (StepResult) results.elementAt(r);
                // With `ignoreStatus`, results are not merged into the script, the history or the
                // previous-step result, so they cannot affect later steps or the final outcome.
                if (currentStepData.compareCode("ignoreStatus"))
                {
                    continue;
                }

                // the result may (should) have values for dCommandLine,
                // dWebExtension, dFormat etc
                m_scriptEvaluator.appendToScriptCmds(lastResult.getResultsBinder());
                // this is the train of conversions
                m_convData.addToStepHistory(lastResult);
                // this is the step-to-step logic
                m_convData.setPreviousStepResults(lastResult);

                // Zero or positive codes pass; only negative codes go on to the failure handling
                // below.
                if (lastResult.getResultCode() >= 0)
                {
                    // so far so good
                    continue;
                }

                // Example: a step returns -1 with both switches on. The flag is set, the loop
                // continues, and the secondary step runs after the abort check below.
                if (allowSecondaryConversion
                        && currentStepData.compareCode("onErrorAttemptSecondaryConversion"))
                {
                    // so try it out at the end
                    doSecondaryConversion = true;
                    continue;
                }

                // An optional failure is still recorded in the history and as the previous result.
                // It does not end this step's results or trigger the secondary step.
                if (currentStepData.compareCode("isOptional"))
                {
                    // again this step is considered nonessential bu we don't
                    // trigger the second conversion case cuse it is not time
                    // sensitive
                    continue;
                }

                // a failed, required result ends the review of this step's results
                break;
            }

            // check if we have a state from the agent
            boolean abortJob = ConversionJobsManager.isJobAborted(m_jobId);
            // The job manager is polled by job id after every step, in addition to the wait
            // manager, so a cancellation from the agent is caught between steps.
            if ((abortJob == true)
                    || ((m_wait != null) && (m_wait.isAborting())))
            {
              m_isJobAborted = true;
              return;
            }

            if (doSecondaryConversion)
            {
                // Without a usable secondary step, only a trace is written. The failed result
                // stays as the previous result, so the check at the end of the loop stops a
                // required step.
                if (m_secondaryStepConversionName == null
                        || m_secondaryStepConversionName.length() == 0)
                {
                    Report.trace(
                            "refsteplogic",
                            "Secondary Conversion requested but not available -- SecondaryConversionStepName not set",
                            null);
                }
                else
                {
                    try
                    {
                        // The same handler runs the secondary step, so its result is appended to
                        // the handler's list and `lastElement` is the secondary result.
                        sh.executeStepByName(m_secondaryStepConversionName);
                        // the last result will be what we want here
                        results = sh.getAllResults();
                        StepResult lastResult = (StepResult) results.lastElement();
                        // The flag lets `analizeStepResults` recognise this result and mark the
                        // overall conversion as done by secondary conversion.
                        lastResult.setIsSecondaryNativeStep(true);
                        // If the secondary step also fails, its result is logged but not added to
                        // the history, and the step list ends here.
                        if (lastResult.getResultCode() < 0)
                        {
                            // job  failed - we cannot do any more
                            m_logger.logError(m_jobId,
                                    lastResult.getLogEntry(), new StackTrace());
                            // done!
                            return;
                        }
                        else
                        {
                            // the post script converted our file ok -- simply
                            // merge fake and real script, result, history
                            m_logger.logInfoIfVerbose(m_jobId,
                                    lastResult.getLogEntry());
                            // A successful secondary result replaces the failed previous result,
                            // so the check below sees a non-negative code and the list goes on.
                            m_scriptEvaluator.appendToScriptCmds(lastResult.getResultsBinder());
                            m_convData.addToStepHistory(lastResult);
                            m_convData.setPreviousStepResults(lastResult);
                        }

                    }
                    catch (Exception e)
                    {
                        // Any exception from the secondary attempt ends the step list after a
                        // trace and an error log entry.
                        Report.trace(null, null, e);
                        // force log etc
                        m_logger.logError(m_jobId, null, e);
                        // all done we cannot make that work
                        return;
                    }
                }
            }

            // The previous result may belong to an earlier step when this step's results were
            // ignored. Example: a required step whose last recorded code is -2 stops the list,
            // while the same code on an optional step lets the next step run.
            StepResult prevStepResult = m_convData.getPreviousStepResults();
            // exit if we are not optional and we failed so,
            // e.g.
            // - force failure,
            // - negative rc (unless we are isOptional)
            if (!currentStepData.compareCode("isOptional")
                    && ((prevStepResult != null) && (prevStepResult.getResultCode() < 0)))
            {
                return;
            }
            // not yet
            if ((m_wait != null && m_wait.isAborting()) || m_isJobAborted)
            {
                // A final abort check stops the list before the next step starts.
                return;
            }
        }
    }

    /**
     * Here we see check the execution path of the steps we executed. we set
     * that result of the overall conversion.
     */
    protected void analizeStepResults()
    {

        // Both holders are filled while walking the history. The last step flagged
        // `producesRequiredWebviewable` and the last unsuccessful step win because later entries
        // overwrite earlier ones.
        StepData webViewableData = null;
        StepData lastNotSuccessfulData = null;
        Vector history = m_convData.getStepResultHistory();
        // This is the index of the last entry and the loop runs inclusively. An empty history
        // gives -1, so the loop body never runs.
        int numStepsToAnalize = history.size() - 1;
        // The state starts at 1 (success) and takes the code of the most recent unsuccessful step.
        // It is used only when no webviewable producer exists.
        int conversionState = 1;
        int numNotSuccessful = 0;
        String dConvJobId = m_curDocProps.getProperty("dConvJobID");
        IdcStringBuilder traceMsg = new IdcStringBuilder(
                "Steps completed for Job: " + dConvJobId);

        for (int t = 0; t <= numStepsToAnalize; t++)
        {
            StepResult sresult = (StepResult) history.elementAt(t);
            traceMsg.append("\n" + sresult.toString());
            StepData sdata = m_convData.getStepData(sresult.getName());
            if (sdata == null)
            {
                // option selected PrimaryNative triggers a sub-conversion.
                // when this ocurrs - the original will be "parsed"
                // - this payload conversion will be used for steps
                // in this case we would have a StepResult here we can log,
                // but it is a dud
                conversionState = sresult.getResultCode();
                StepData dummy = new StepData();
                dummy.m_name = sresult.getName();
                dummy.m_result = sresult;
                lastNotSuccessfulData = dummy;
                numNotSuccessful++;
                continue;
            }

            // The result is attached to the shared step definition, so the branches below read
            // codes and messages through `sdata.m_result`.
            sdata.m_result = sresult;
            // A secondary result marks the overall result only when its code is exactly 1. A
            // secondary step is never taken as the webviewable producer.
            if (sdata.m_result.getIsSecondaryNativeStep())
            {
                // not guaranteed we have stripped content
                if (sresult.getResultCode() == 1)
                {
                    m_cresult.setIsSecondaryNativeStep(true);
                }

            }
            else if (sdata.compareCode("producesRequiredWebviewable"))
            {
                webViewableData = sdata;
            }

            // Negative codes and 5 (incomplete) count as unsuccessful. Example: codes 1, 5, 1
            // leave `conversionState` at 5 with one unsuccessful step.
            if ((sdata.m_result.getResultCode() < 0)
                    || (sdata.m_result.getResultCode() == 5))
            {
                // negative or incomplete means we there are any
                // issues if we are failures we would not
                // execute anything else
                conversionState = sdata.m_result.getResultCode();
                lastNotSuccessfulData = sdata;
                numNotSuccessful++;
            }
        }

        Report.trace("refinery", traceMsg.toString(), null);

        // When a webviewable producer exists, the outcome follows its code and this branch always
        // returns.
        if (webViewableData != null)
        {
            String stepErr = webViewableData.m_result.getMsg();

            // A required producer that returned -3 forces the whole conversion to fail. Because -3
            // also counts as unsuccessful, none of the success branches below change that.
            if (webViewableData.m_result.getResultCode() == -3
                    && !webViewableData.compareCode("isOptional"))
            {
                String msg = LocaleUtils.encodeMessage(
                        "csConversionForceFailureByStep", stepErr,
                        webViewableData.m_name, stepErr);
                m_cresult.forceFailure(msg,
                        webViewableData.m_result.getErrorException());
            }

            // An incomplete producer (code 5) copies its results and marks the conversion
            // incomplete, quoting its own message.
            if (webViewableData.m_result.getResultCode() == 5)
            {
                String msg = LocaleUtils.encodeMessage(
                        "csConversionForceIncompleteByStep", stepErr,
                        webViewableData.m_name, stepErr);
                m_cresult.setResultsFromStep(webViewableData.m_result, msg);
                m_cresult.setErrorCode(5);
            }
            else
            {
                // With no unsuccessful steps, the producer's result becomes the conversion result
                // with a success message.
                if (numNotSuccessful == 0)
                {
                    m_cresult.setResultsFromStep(webViewableData.m_result,
                            "!csStepSuccess");
                    return;
                }

                // A producer code of -1 fails the conversion, but the message names the last
                // unsuccessful step and uses that step's exception.
                if (webViewableData.m_result.getResultCode() == -1)
                {
                    String msg = LocaleUtils.encodeMessage(
                            "csConversionForceFailureByStep", stepErr,
                            lastNotSuccessfulData.m_name, stepErr);
                    m_cresult.forceFailure(msg,
                            lastNotSuccessfulData.m_result.getErrorException());
                }
                else if (webViewableData.m_result.getResultCode() == 1)
                {
                    // it is ok but steps we executed did not do so great.
                    String lastErr = lastNotSuccessfulData.m_result.getMsg();
                    String cIncomplete = null;
                    // One unsuccessful step is named directly. With more, only the count is
                    // reported, for example 2 for two failed steps.
                    if (numNotSuccessful == 1)
                    {
                        cIncomplete = LocaleUtils.encodeMessage(
                                "csConversionForceIncompleteByStep", lastErr,
                                lastNotSuccessfulData.m_name, lastErr);
                    }
                    else
                    {
                        cIncomplete = LocaleUtils.encodeMessage(
                                "csConversionReportErrorSeeLog", lastErr,
                                Integer.valueOf(numNotSuccessful), lastErr);
                    }
                    // When a secondary step succeeded, the incomplete message is wrapped to
                    // mention the secondary step name.
                    if (m_cresult.getIsSecondaryNativeStep())
                    {
                        cIncomplete = LocaleUtils.encodeMessage(
                                "csConversionSecondarySuccess", cIncomplete,
                                m_secondaryStepConversionName);
                    }
                    // copy from the webviewable result, then mark the
                    // conversion as incomplete
                    m_cresult.setResultsFromStep(webViewableData.m_result,
                            cIncomplete);
                    // The code is set to 5 after copying, because `setResultsFromStep` would
                    // otherwise leave the producer's success code.
                    m_cresult.setErrorCode(5);
                }

            }
            return;
        }

        // no producer of the webviewable: report the last step that did not
        // succeed, if any
        if (lastNotSuccessfulData == null)
        {
            // With no producer and no unsuccessful step, `m_cresult` keeps whatever it already
            // holds.
            return;
        }

        String lastErr = lastNotSuccessfulData.m_result.getMsg();
        String cErr = null;
        // A -2 state is a pass-through. The last unsuccessful step's result is copied and its -2
        // code kept, rather than forcing a failure.
        if (conversionState == -2)
        {
            cErr = LocaleUtils.encodeMessage(
                    "csConversionForcePassthruByStep", lastErr,
                    lastNotSuccessfulData.m_name, lastErr);
            m_cresult.setResultsFromStep(lastNotSuccessfulData.m_result, cErr);
            m_cresult.setErrorCode(conversionState);
        }
        else if ((conversionState == -3)
                || (conversionState == -1))
        {
            // -3 and -1 both force failure. Any other state, such as 5 without a producer, leaves
            // `m_cresult` unchanged.
            cErr = LocaleUtils.encodeMessage("csConversionForceFailureByStep",
                    lastErr, lastNotSuccessfulData.m_name, lastErr);
            m_cresult.forceFailure(cErr,
                    lastNotSuccessfulData.m_result.getErrorException());
        }
    }

    /**
     * At the end we consolidate into a few props- will use the those in the
     * callers parameter binder
     * 
     * Also, log the results to the agent
     */
    protected void computeFinalConversionResults()
    {

        // Codes of zero or below map to "Failed", 5 or 2 to "Incomplete", and any other positive
        // code to "Converted". For example, a -2 pass-through is reported as "Failed".
        String conversionState = "Converted";
        int resultCode = m_cresult.getResultCode();
        if (resultCode <= 0)
        {
            conversionState = "Failed";
        }
        else if ((resultCode == 5)
                || (resultCode == 2))
        {
            conversionState = "Incomplete";
        }

        String dMessage = m_cresult.getMsg();
        // Successful results log only in verbose mode, while failures always log with their
        // exception.
        if (resultCode > 0)
        {
            m_logger.logInfoIfVerbose(m_jobId, dMessage);
        }
        else
        {
            Throwable t = m_cresult.getErrorException();
            m_logger.logError(m_jobId, dMessage, t);
        }
        
        String primaryConvertedPath = m_cresult.getResultPath();
        // set to indicate we have no outputs;  this indicates we will cleanup.
        String convertedFile = "---";
        String dWebExtension = "---";
        String dFormat = "application/x-unknown";
        // Name, extension and format are derived only when a converted path exists. Otherwise the
        // "---" markers remain and the path is reported as "<NotConverted>".
        if (primaryConvertedPath != null)
        {
            convertedFile = FileUtils.getName(primaryConvertedPath);
            dWebExtension = FileUtils.getExtension(primaryConvertedPath);
            dFormat = m_cresult.getFormat();
        }
        else
        {
            primaryConvertedPath = "<NotConverted>";
        }
        
        // This value is whatever steps left in the context. `init` sets it to an empty string so a
        // missing value reads as "".
        String rendSteps = (String)m_convertCxt.getCachedObject("AdditionalRenditions");
        
        
        IdcStringBuilder msg = new IdcStringBuilder(
                "dConversionState = " + conversionState);
        msg.append("\ndConvMessage    = "
                + LocaleResources.localizeMessage(dMessage, m_convertCxt));

        msg.append("\ndFormat         = " + dFormat);
        msg.append("\ndWebExtension   = " + dWebExtension);
        msg.append("\nRefineryConvertedFile   = " + convertedFile);
        msg.append("\nRefineryPrimaryConvertedPath   = " + primaryConvertedPath);

        msg.append("\nAdditionalRenditions = " + rendSteps);
        Report.trace("refinery", msg.toString(), null);

        // These properties are the driver's output to its caller. Every key is always written,
        // even on failure.
        m_curDocProps.put("dConversionState", conversionState);
        m_curDocProps.put("dConvMessage", dMessage);
        m_curDocProps.put("dFormat", dFormat);
        m_curDocProps.put("dWebExtension", dWebExtension);
        m_curDocProps.put("RefineryConvertedFile", convertedFile);
        m_curDocProps.put("RefineryPrimaryConvertedPath",
                primaryConvertedPath);
        // `AdditionalRenditions` is added only when some step produced a value, so the default
        // empty string from `init` is never written.
        if (rendSteps != null && rendSteps.length() > 0)
        {
            m_curDocProps.put("AdditionalRenditions", rendSteps);
        }

    }

    /**
     * Upon entering the recursive conversion, we set some of the parent props
     */
    protected void addParentScriptData()
    {
        // The parent name goes into a fresh binder under the "parent#" prefix. This must run
        // before the nested conversion replaces `m_currentConvData`.
        DataBinder db = new DataBinder();
        db.putLocal("parent#drConversion", m_currentConvData.m_name);
        m_scriptEvaluator.appendToScriptCmds(db);
    }

    /**
     * This is an option we may need if we have a non-java pre-conversion
     * executable.
     * 
     * @param cr
     * @return a choice to continue or not
     */
    protected boolean doLegacyPreConversion(StepResult cr)
    {

        boolean doSteps = true;
        // The legacy step runs only when `PreconversionPath` is configured. Without it, the method
        // returns true without doing anything.
        String str = SharedObjects.getEnvironmentValue("PreconversionPath");
        if (str != null && str.length() > 0)
        {
            try
            {
                StepHandler sh = new StepHandler(this);
                // The step is always looked up under the fixed name "LegacyPreConversionStep".
                sh.executeStepByName("LegacyPreConversionStep");
            }
            catch (Exception legacyFailedErr)
            {
                // A failure is written into the passed result and logged, and the false return
                // tells the caller not to run the steps.
                String errMsg = LocaleUtils.encodeMessage(
                        "csConversionLegacyPreConversonFailed",
                        legacyFailedErr.getMessage());
                cr.forceFailure(errMsg, legacyFailedErr);
                m_logger.logError(m_jobId, errMsg, legacyFailedErr);
                doSteps = false;
            }
        }
        return doSteps;
    }

    /**
     * This is another option we may need if we have a non-java executable, like
     * a pdf optimizer.
     * 
     * The PDF post process executable gets invoked and does not affect the
     * conversion results. This assumes the post process app updates the files
     * we have
     * 
     * @param postExe
     * @param pdf
     */
    protected void doSimplePostPDFProcess(String postExe, String pdf)
    {

        // we can't make this happen against a non-existant file
        int isValid = FileUtils.checkFile(postExe, true, false);
        // A non-zero check code means the executable path is not a usable file. The post-process
        // is skipped with an error log entry, and the conversion result is untouched.
        if (isValid != 0)
        {
            m_logger.logError(m_jobId,
                    "!csConversionPostPDFBadPathError", new Throwable());
            return;
        }

        // The PDF path is passed through `DosFileUtils.switchToOldStyleSlashes` before being used
        // as the executable's argument and in its timeout setup.
        String paramDOS = DosFileUtils.switchToOldStyleSlashes(pdf, false);

        // Time limits come from the configuration entry named "PostConversionTimeOut".
        TimeOutData postPDFTimeOut = new TimeOutData("PostConversionTimeOut");
        ConverterLaunch launch = new ConverterLaunch(m_convertCxt);
        launch.setExeInfo(postExe, paramDOS);
        launch.setDefaultMsg("!csConversionPostPDFStatus", null);
        launch.setTimeOuts(postPDFTimeOut, paramDOS);
        try
        {
            // A failure here is only logged. The PDF is assumed to be updated in place, so the
            // conversion result never depends on this run.
            launch.execute();
        }
        catch (ServiceException e)
        {
            // this does not stop this conversion, just trace the info
            String msg = LocaleUtils.encodeMessage(
                    "csConversionPostPDFError", e.getMessage());
            m_logger.logError(m_jobId, msg, e);
        }

    }

    /**
     * Evaluates the step list script into step names
     * 
     * @param slist strings to compute
     * @return vector of step names, unsorted
     */
    protected Vector computeSteps(String slist)
    {
        // The step list is evaluated as a script and the result is split on commas. A null
        // evaluation returns null, which `convertDocument` treats like an empty list.
        String val = m_scriptEvaluator.evaluateScript(slist);
        if (val != null)
        {
            return StringUtils.parseArrayEx(val, ',', ',', true);
        }
        return null ;
    }

    /**
     * Set some of the first level data
     * 
     * @return a choice - to continue or not
     */
    protected boolean initFirstLevelConversion() throws ServiceException,
            DataException
    {
        // now copy some of this drv data where we have DocData like info
        m_curDocProps.put("PrimaryWebviewable",
                m_currentConvData.m_convMethod);
        // The flags are stored as "1" or "0" strings because document properties hold only
        // strings.
        String createThumbnail = m_currentConvData.m_createThumbnail ? "1"
                : "0";
        m_curDocProps.put("CreateThumbnails", createThumbnail);
        String createXMLRendition = m_currentConvData.m_createXml ? "1" : "0";
        m_curDocProps.put("CreateXMLRendition", createXMLRendition);
        // The properties are re-merged so scripts evaluated later see the values just added.
        m_scriptEvaluator.mergerToBinder(m_curDocProps);
        // path to the original file we need to convert
        String nativePath = m_curDocProps.getProperty("InFilePath");

        // When enabled, the native file is polled once a second for up to 120000 ms (two minutes)
        // before giving up, to allow for a file that is still arriving.
        boolean doSanityCheck = SharedObjects.getEnvValueAsBoolean(
                "DoSanityCheckBeforeConversion", false);
        if (doSanityCheck)
        {
            // wait up to two minutes for the native file to be present
            if (SystemUtils.m_verbose)
            {
                Report.trace(null, "checking for native file " + nativePath,
                        null);
            }
            int fcheck = FileUtils.checkFile(nativePath, true, false);
            long checkStop = System.currentTimeMillis() + 120000L;
            while (fcheck != 0 && System.currentTimeMillis() < checkStop)
            {
                Report.trace(null, "the native file " + nativePath
                        + " does not appear to be present. Error: " + fcheck
                        + " check again in 1 sec", null);
                SystemUtils.sleep(1000L);
                fcheck = FileUtils.checkFile(nativePath, true, false);
            }

            if (SystemUtils.m_verbose)
            {
                Report.trace(
                        null,
                        "completed checking for the native file " + nativePath
                                + " Error: " + fcheck, null);
            }
        }

        // the native file is missing - we cannot recover.
        if (FileUtils.checkFile(nativePath, true, false) != 0)
        {
            // This check runs whether or not the wait above ran. A missing native file fails the
            // conversion, and no steps run.
            m_cresult.forceFailure("!csConversionNativeRemovedError",
                    new Throwable());
            return false;
        }

        // now that we have the shared data in place, add it to the script
        m_scriptEvaluator.appendConversionDataToScript(m_currentConvData);

        // log capability - log at an info level
        String docLogData = "!csConversionStartMsg" + ","
                + "!csLogConversionHeader" + "," + m_curDocProps.get("InFilePath")
                + "," + m_curDocProps.get("WebFilePath") + ","
                + m_curDocProps.getProperty("dConversion") + ","
                + m_curDocProps.get("dDocName") + ","
                + m_curDocProps.get("dDocTitle");
        // The header line lists the input and web paths, conversion name, document name and title,
        // and is written only in verbose mode.
        m_logger.logDocDataIfVerbose(m_jobId, docLogData);
        // A pre-conversion failure is recorded in `m_cresult` by `doLegacyPreConversion`.
        return doLegacyPreConversion(m_cresult);
    }

    /**
     * Handles some special post conversion processing, and sets some
     * conclusion information
     */
    protected void finishConversion() throws ServiceException
    {
        // Analysis must come first because the result path and extension checked next are set by
        // it.
        analizeStepResults();
        // is there a pdf to see here?
        String primaryWeb = m_cresult.getResultPath();
        // The extension check ignores case, so both "PDF" and "pdf" trigger the optional
        // post-process.
        if (primaryWeb != null
                && m_cresult.getExtension().equalsIgnoreCase("pdf"))
        {
            // we have a pdf, and we may run a post-process option
            String postExe = SharedObjects.getEnvironmentValue("PostprocessPDFPath");
            if (postExe != null && postExe.length() > 0)
            {
                doSimplePostPDFProcess(postExe, primaryWeb);
            }
        }

        if (m_convertCxt.getCachedObject("makePDFFinal") == Boolean.TRUE)
        {
        }

        // A step may leave a `postConversionStep` value in the script binder to request one more
        // step after the main list.
        String postConversionStep = m_scriptEvaluator.m_binder.getActiveAllowMissing("postConversionStep");
        if (postConversionStep != null && postConversionStep.length() > 0)
        {
            // The value is cleared in the binder before the step runs, so a later finish reading
            // the same binder does not run it again.
            Properties clear = new Properties();
            // discourage future use of this data
            clear.setProperty("postConversionStep", "");
            m_scriptEvaluator.mergerToBinder(clear);
            try
            {
                StepHandler sh = new StepHandler(this);
                // Failures of this step are traced only and do not change the conversion result.
                sh.executeStepByName(postConversionStep);
            }
            catch (Exception e)
            {
                // don't end the world over this - this is a post process "if"
                Report.trace(null, null, e);
            }
        }

        // The final properties are written last, so they reflect everything done above.
        computeFinalConversionResults();
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
    }
}
