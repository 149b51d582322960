/*
 * Conversion step that produces a PDF, either through FrameMakerLegacyConverter or, when the step
 * parameter useAdobeExtendScript is true, through a generated script. In script mode, convert
 * deletes any old PDF next to the input and writes a script rendered from the framemaker_script
 * include into a trusted script directory. It can optionally launch the application and wait, then
 * queues the script runner as a task and polls for the PDF until a size-based timeout. m_pdfPath
 * and m_scriptPath are set in convert and later used by writeScript and loadResults, which deletes
 * the script. On success the step records the PDF as its result; with no output it stops both
 * tasks and forces passthrough.
 */
package pdfconverter.convert;

import cymevik.convert.engines.BaseCodeStep;
import cymevik.utils.DosFileUtils;

import zendatra.common.DateUtils;
import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.Report;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskMonitor;
import zendatra.util.IdcVector;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class ConvertFrameMaker extends BaseCodeStep {
    protected FrameMakerLegacyConverter m_fmLegacyConverter = null;
    protected NativeOsUtils m_utils;
    protected String m_pdfPath;
    protected String m_scriptPath;

    public void initStep() {
        m_utils = new NativeOsUtils();

        // The mode is chosen once per step; a missing or unparsable value counts as false and
        // selects the legacy converter.
        String useAdobeExtendScript = m_stepData.getValueFromParameters("useAdobeExtendScript", m_cxt);

        if (!StringUtils.convertToBool(useAdobeExtendScript, false)) {
            m_fmLegacyConverter = new FrameMakerLegacyConverter(this);
        }
    }

    public void convert() throws Exception {
        if (m_fmLegacyConverter != null) {
            m_fmLegacyConverter.convert();
        } else {
            String inFilePath = m_convProps.getProperty("InFilePath");

            // The expected output has the input's name with a pdf extension, in the same
            // directory. An existing file there is deleted first so it cannot be taken as this
            // job's output by the polling loop below.
            m_pdfPath = DosFileUtils.changeFileExt(inFilePath, "pdf");
            File pdfFile = new File(m_pdfPath);
            if (pdfFile.exists()) {
                pdfFile.delete();
            }

            m_agentData.setCurrentStatusMsg(m_jobId, "!csFrameMakerStatusBar");

            String trustedScriptDir = SharedObjects.getEnvironmentValue("FramemakerTrustedScriptDir");

            // Without FramemakerTrustedScriptDir, the script goes into "Documents/Adobe Scripts/"
            // under USERPROFILE; directorySlashes gives a trailing slash before the file name is
            // appended.
            if (trustedScriptDir == null) {
                // get the user profile dir, scripts will be put into the user's
                // scripts dir
                String userProfile = FileUtils.directorySlashes(m_utils.getEnv("USERPROFILE"));
                trustedScriptDir = userProfile + "Documents/Adobe Scripts/";
            } else {
                trustedScriptDir = FileUtils.directorySlashes(trustedScriptDir);
            }

            FileUtils.checkOrCreateDirectory(trustedScriptDir, 2);
            // The job id prefix gives each job its own script, so job 42 writes
            // 42_IBRframeScript.jsx.
            m_scriptPath = trustedScriptDir + m_jobId + "_IBRframeScript.jsx";
            Report.trace("refinery", "writing script to trusted source: " + m_scriptPath, null);
            writeScript();

            // StartFramemakerBeforeScript defaults to true. The wait after launching is parsed by
            // DateUtils.parseTime and defaults to "20second" when unset or empty.
            boolean startFrameAppBeforeScript = SharedObjects.getEnvValueAsBoolean(
                    "StartFramemakerBeforeScript", true);
            if (startFrameAppBeforeScript) {
                starFrameMaker();
                // give adobe framemaker some time to start up, 20sec by default
                String sleepAfterLaunchFrame = SharedObjects.getEnvironmentValue("SleepPeriodAfterLaunchingFramemaker");
                if (sleepAfterLaunchFrame == null || sleepAfterLaunchFrame.length() == 0) {
                    sleepAfterLaunchFrame = "20second";
                }

                long sleep = DateUtils.parseTime(sleepAfterLaunchFrame);
                Report.trace("refinery", "FrameMaker started...waiting " + sleepAfterLaunchFrame, null);
                SystemUtils.sleep(sleep);
            }

            String extendScriptPath = getExtendScriptPath();
            // Without a script runner path the step fails outright and no task is queued.
            if (extendScriptPath == null) {
                m_stepResult.forceFailure("!csFrameMakerMissingExtendScriptError", new StackTrace());
                return;
            }

            // The command line is the runner path, then -run, then the script path converted to
            // the operating system's conventions.
            Vector cmdLine = new IdcVector(); // running the scipt
            cmdLine.addElement(extendScriptPath);
            cmdLine.addElement("-run");
            cmdLine.addElement(EnvUtils.convertPathToOSConventions(m_scriptPath));

            TaskInfo taskInfo = new TaskInfo("FrameMakerScript", cmdLine, null);
            taskInfo.m_traceSubject = "refinery";
            taskInfo.m_idleTimeout = 10;
            taskInfo.m_timeout = m_stepData.m_timeout.m_max;
            TaskMonitor.addToQueue(taskInfo);

            boolean pdfReady = false;
            // Polls until a non-empty PDF exists, the server stops, or the time runs out. Each
            // miss sleeps 10000 ms before the expiry check, so the wait can run up to ten seconds
            // past the timeout, and a zero-length file is not treated as ready.
            synchronized (taskInfo) {
                long timeout = calculateTimeout(inFilePath);
                long expireTime = System.currentTimeMillis() + timeout;
                Report.trace("refinery", "waiting for: " + m_pdfPath + "; for: " + timeout + " ms", null);
                while (!pdfReady && !SystemUtils.m_isServerStopped) {
                    if (pdfFile.exists() && pdfFile.length() > 0) { // non-empty output
                        pdfReady = true;
                    } else {
                        SystemUtils.sleep(10000);
                    }

                    boolean expired = System.currentTimeMillis() > expireTime;
                    if (expired) {
                        Report.trace("refinery", "timeout waiting for conversion: " + m_pdfPath, null);
                        break;
                    }
                }
            }

            Report.trace("refinery", "finished waiting for: " + m_pdfPath + "; exists: " + pdfReady, null);

            if (pdfReady) {
                m_format = "application/pdf";
                m_convertedFile = m_pdfPath;
                m_stepResult.setErrorCode(1);
            } else {
                // Both tasks are stopped by name so neither stays running after the wait ends
                // without output; the step passes through instead of failing.
                TaskMonitor.stop("FrameMaker");
                TaskMonitor.stop("FrameMakerScript");
                m_stepResult.forcePassthru("!csFrameMakerNoOutputError", new StackTrace());
            }
        }
    }

    @Override
    public void loadResults() {
        // In script mode, the script written by convert is deleted before the base class loads
        // results.
        if (m_fmLegacyConverter != null) {
            m_fmLegacyConverter.loadResults();
        } else {
            FileUtils.deleteFile(m_scriptPath);
        }
        super.loadResults();
    }

    /**
     * A non-empty FrameMakerexePath wins; otherwise the App Paths registry value is used, which
     * may be null.
     */
    public String getFMPath() {
        String exePath = SharedObjects.getEnvironmentValue("FrameMakerexePath");
        if (exePath == null || exePath.length() == 0) {
            exePath = m_utils.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\FrameMaker.exe\\");
        }

        return exePath;
    }

    protected String getExtendScriptPath() {
        // Any set AdobeExtendScriptPath wins. Otherwise the code scans directories under
        // ProgramFiles(x86)/Adobe whose names contain "ExtendScript Toolkit" and returns the first
        // whose executable exists; File.list gives no set order. Returns null when nothing is
        // found.
        String extendScriptPath = SharedObjects.getEnvironmentValue("AdobeExtendScriptPath");

        if (extendScriptPath == null) {
	        String progDirx86 = m_utils.getEnv("ProgramFiles(x86)");
	        String adobePath = FileUtils.directorySlashes(progDirx86) + "Adobe/";
	        File adobeDir = new File(adobePath);
	
	        String[] subs = adobeDir.list();
	        if (subs != null) {
	            for (String sub : subs) {
	                if (sub.contains("ExtendScript Toolkit")) {
	                    String path = adobePath + "/" + sub + "/ExtendScript Toolkit.exe";
	                    if (FileUtils.checkPathExists(path)) {
	                        return path;
	                    }
	                }
	            }
	        }
        }

        return extendScriptPath;
    }

    protected void writeScript() throws IOException {
        Properties props = new Properties();
        // PDFPath is merged into the evaluator before the include is rendered, so the script can
        // refer to the expected output path.
        props.put("PDFPath", m_pdfPath);
        m_scriptEvaluator.mergerToBinder(props);

        String script = m_scriptEvaluator.evaluateScript("<$include framemaker_script$>");
        FileWriter writer = new FileWriter(m_scriptPath);
        try {
            writer.write(script, 0, script.length());
        } finally {
            writer.close();
        }
    }

    /**
     * Starts the application as its own named task in the step's working directory; convert
     * ignores the returned TaskInfo.
     */
    protected TaskInfo starFrameMaker() {
        Vector cmdLine = new IdcVector();
        cmdLine.addElement(getFMPath());

        TaskInfo taskInfo = new TaskInfo("FrameMaker", cmdLine, null);
        taskInfo.m_traceSubject = "refinery";
        taskInfo.m_idleTimeout = 10;
        taskInfo.m_timeout = m_stepData.m_timeout.m_max;
        taskInfo.m_workingDir = m_workingDir;
        TaskMonitor.addToQueue(taskInfo);
        return taskInfo;
    }

    /**
     * Input size times m_factor, clamped to m_min..m_max. For example, 2,000,000 bytes with factor
     * 1 gives 2,000,000, which becomes m_max if that is smaller. A missing input has length 0, so
     * it gets m_min when that is above 0.
     */
    protected long calculateTimeout(String inFile) {
        File processingFile = new File(inFile);
        long fileSize = processingFile.length();

        long timeout = fileSize * m_stepData.m_timeout.m_factor;
        if (timeout < m_stepData.m_timeout.m_min) {
            timeout = m_stepData.m_timeout.m_min;
        } else if (timeout > m_stepData.m_timeout.m_max) {
            timeout = m_stepData.m_timeout.m_max;
        }
        return timeout;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 132471 $";
    }
}
