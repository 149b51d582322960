/*
 * Runs an external conversion program as a separate task and reports the outcome as a Result.
 * Settings are gathered as string parameters in a DataBinder and written to a manifest file. The
 * program is then queued through TaskMonitor with that manifest on its command line, and convert
 * blocks until the task ends or the server stops. Subclasses supply the program name and a
 * Parameters builder whose putValues checks the required settings and copies them into a new
 * instance before convert is called.
 */
package pelvetec;

import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskMonitor;

import java.io.File;
import java.util.Vector;

abstract public class BaseExport {
	public static boolean DEBUG = false;

	/**
	 * Static, so it is shared by every subclass: each subclass constructor overwrites it, and
	 * putValues reads whatever value is present when it builds m_programPath.
	 */
	static protected String m_program;

	protected String m_programPath = null;

	/**
	 * Every parameter ends up here as a string entry and is serialized as the manifest the program
	 * reads.
	 */
	protected DataBinder m_parameters = new DataBinder();

	protected String m_manifestPath = null;

	/**
	 * Parameters.putValues rejects zero; convert turns this value into milliseconds for the task
	 * timeout.
	 */
	protected int m_timeOutInMinutes = 0;

	protected String[] m_environment = null;

	protected boolean m_oldContentAccess = false;

	protected String m_outputFilePath = "";

	/**
	 * A Result starts as a success; only fail clears m_success, and pass records the output
	 * without changing the flag.
	 */
	static public class Result {
		protected boolean m_success = true;

		protected String m_output;

		protected String m_errorMessage;

		public void fail(String errorMessage) {
			m_errorMessage = errorMessage;
			m_success = false;
		}

		public void pass(String output) {
			m_output = output;
		}

		public boolean success() {
			return m_success;
		}

		public boolean failure() {
			return !m_success;
		}

		public String errorMessage() {
			return m_errorMessage;
		}

		public String output() {
			return m_output;
		}
	}

	public void addParameter(String name, String value) {
		// A null name or value is dropped without any entry or error.
		if (value != null && name != null) {

			value = fixUncPath(value);
			m_parameters.putLocal(name, value);
		}
	}

	/**
	 * Applied to every value, not only paths: a leading "//" becomes two backslashes, so
	 * "//srv/share/a" becomes \\srv/share/a with the rest left unchanged.
	 */
	protected String fixUncPath(String path) {
		if (path.startsWith("//")) {
			path = "\\\\" + path.substring(2);
		}
		return path;
	}

	public void addParameter(String name, boolean value) {
		addParameter(name, (value ? "1" : "0"));
	}

	/**
	 * A ServiceException while writing the file becomes a failed Result carrying its message, and
	 * convert then never launches the program.
	 */
	private Result saveManifest() {
		Result result = new Result();

		try {
			if (DEBUG) {
				System.err.println(m_parameters.toString());
			}
			if (Report.m_verbose) {
				Report.debug("pelvetec", "manifest parameters: " +
						m_parameters.toString(), null);
			}
			ResourceUtils.serializeDataBinder(new File(m_manifestPath), m_parameters,
					true, false);
		} catch (ServiceException e) {
			result.fail(e.getMessage());
		}

		return result;
	}

	/**
	 * Example: program dir/dcexport.exe with manifest C:/test.hda gives [dir/dcexport.exe, -c,
	 * C:/test.hda]; with old content access, -f and m_outputFilePath are appended.
	 */
	public Vector makeCommandLine() {
		Vector cmdLine = new Vector();
		cmdLine.addElement(m_programPath);
		cmdLine.addElement("-c");
		cmdLine.addElement(m_manifestPath);
		if (m_oldContentAccess) {
			cmdLine.addElement("-f");
			cmdLine.addElement(m_outputFilePath);
		}
		if (DEBUG) {
			System.err.println(cmdLine);
		}
		if (Report.m_verbose && cmdLine != null) {
			int num = cmdLine.size();
			IdcStringBuilder traceMsg;
			traceMsg = new IdcStringBuilder("There are " + num +
					" strings for this command:");
			for (int i = 0; i < num; ++i) {
				traceMsg.append("\n\t" + cmdLine.elementAt(i));
			}
			Report.debug("pelvetec", traceMsg.toString(), null);
		}
		return cmdLine;
	}

	public Result convert() {
		Result result;

		result = saveManifest();

		if (result.success()) {

			Vector cmdLine = makeCommandLine();

			// "dir/dcexport.exe" gives the task name "dcexport"; a name without the suffix is kept
			// as is.
			String taskName = new File(m_programPath).getName().replace(".exe",
					"");

			TaskInfo taskInfo = new TaskInfo(taskName, cmdLine, null);

			taskInfo.m_traceSubject = "pelvetec";
			taskInfo.m_idleTimeout = 10;
			// Minutes to milliseconds: a timeout of 1 gives 60000.
			taskInfo.m_timeout = 60 * 1000 * m_timeOutInMinutes;
			taskInfo.m_environment = m_environment;
			taskInfo.m_workingDir = FileUtils.getDirectory(m_programPath);

			TaskMonitor.addToQueue(taskInfo);

			// Wakes at least every 10 seconds to recheck, so completion is seen even without a
			// notify, and stops waiting once the server is stopping. An interrupt is only traced,
			// and the wait resumes.
			synchronized (taskInfo) {
				while (taskInfo.m_isFinished == false &&
						!SystemUtils.m_isServerStopped) {
					try {
						taskInfo.wait(10000);
					} catch (InterruptedException e) {
						if (SystemUtils.m_verbose) {
							Report.debug("pelvetec", null, e);
						}
					}
				}
			}

			int exitValue = taskInfo.m_exitValue;
			// A timeout is reported first, whatever the exit value; a nonzero exit reports the
			// task's captured output as the error message.
			if (taskInfo.m_status == TaskInfo.STATUS.TIMEOUT) {
				result.fail("timeout");
			} else if (exitValue != 0) {
				result.fail(taskInfo.m_output);
			} else {
				result.pass("success");
			}
		}
		return result;
	}

	/**
	 * Fluent builder: each setter returns this so calls chain, and a subclass's build creates the
	 * instance and passes it to putValues.
	 */
	public static abstract class Parameters {
		protected String programDir = null;
		protected String[] environment = null;
		protected int timeOutInMinutes = 0;
		protected String manifestPath = null;
		protected String inputFilePath = null;
		protected String outputFileName = null;
		protected String outputPhysicalDir = null;
		protected String outputRelativeWebDir = null;
		protected String templateFilePath = null;
		protected boolean oldContentAccess = false;
		protected String outputFilePath = null;
		protected String biDirectional = "0";

		public Parameters programDir(String s) {
			programDir = s;
			return this;
		}

		public Parameters environment(String[] e) {
			environment = e;
			return this;
		}

		public Parameters timeOutInMinutes(int n) {
			timeOutInMinutes = n;
			return this;
		}

		public Parameters manifestPath(String s) {
			manifestPath = s;
			return this;
		}

		public Parameters inputFilePath(String s) {
			inputFilePath = s;
			return this;
		}

		public Parameters templateFilePath(String s) {
			templateFilePath = s;
			return this;
		}

		public Parameters outputPhysicalDir(String s) {
			outputPhysicalDir = s;
			return this;
		}

		public Parameters outputFileName(String s) {
			outputFileName = s;
			return this;
		}

		public Parameters outputRelativeWebDir(String s) {
			outputRelativeWebDir = s;
			return this;
		}

		public Parameters oldContentAccess(boolean b) {
			oldContentAccess = b;
			return this;
		}

		public Parameters outputFilePath(String s) {
			outputFilePath = s;
			return this;
		}

		public Parameters biDirectional(String s) {
			biDirectional = s;
			return this;
		}

		/**
		 * Every listed setting must be non-null and the timeout non-zero, or an
		 * IllegalArgumentException without a message is thrown; outputFilePath is required only
		 * when oldContentAccess is set.
		 */
		public BaseExport putValues(BaseExport x) {
			if (programDir == null || environment == null ||
					timeOutInMinutes == 0 || manifestPath == null ||
					inputFilePath == null || templateFilePath == null ||
					outputPhysicalDir == null || outputRelativeWebDir == null ||
					outputFileName == null) {
				throw new IllegalArgumentException();
			}
			if (oldContentAccess && outputFilePath == null) {
				throw new IllegalArgumentException();
			}
			programDir = FileUtils.directorySlashes(programDir);
			// Any os.name containing "indows" adds the .exe suffix, so program dcexport becomes
			// dcexport.exe.
			boolean isWindows = System.getProperty("os.name").indexOf("indows") >= 0;
			x.m_programPath = programDir + BaseExport.m_program + (isWindows ? ".exe" : "");
			x.m_environment = environment;
			x.m_timeOutInMinutes = timeOutInMinutes;
			x.m_manifestPath = manifestPath;
			x.addParameter("inputFilePath", inputFilePath);
			x.addParameter("templateFilePath", templateFilePath);
			x.addParameter("outputPhysicalDir", outputPhysicalDir);
			x.addParameter("outputFileName", outputFileName);
			x.addParameter("outputRelativeWebDir", outputRelativeWebDir);
			// Stored under the lower-case key bidirectional, and it is "0" when never set.
			x.addParameter("bidirectional", biDirectional);
			x.m_oldContentAccess = oldContentAccess;
			x.m_outputFilePath = outputFilePath;
			return x;
		}

		public abstract BaseExport build();
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 102159 $";
	}

}
