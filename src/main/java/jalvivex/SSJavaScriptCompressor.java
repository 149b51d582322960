/*
 * Runs an external JavaScript compressor as a child process in the compressor directory and waits
 * for it to finish, holding a long-term file lock so only one run uses that directory at a time.
 * compress builds the command line from configuration, takes the lock and starts the process. It
 * then starts two OutputWatcher threads to drain stdout and stderr, and a TimeoutThread that
 * interrupts the caller if the run goes on too long. It blocks in waitFor and always releases the
 * lock afterwards. The exit code is kept in a field so the final check sees -1 when the wait never
 * completed.
 */
package jalvivex;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/*
** A class that handles spawning the configured JavaScript compressor and monitoring
** it's behavior during a compress operation.
**
** Due to the large overhead of invoking a compressor this class has some extra code
** added to monitor the compressor and terminate it if it's taking to long.  It also
** provides a couple hooks for altering the behavior of the compressor.  The methods
** of injecting extra behavior into the compressor are as follows:
**
**   1. Pay attention to the SSCompressorTimeout config param.  If you need little
**      or no timeout set this parameter.  By default it is set to 15 minutes.  By
**      doing this the compressor will die if it takes too long to complete.
**
**   2. If your compressor requires a more complicated execution setup then setup
**      the SSCompressorCommand env param to be a comma seperated list making up
**      the complete command used to execute your compressor.  With this set the
**      compressor invocation will look like this:
**          <SSCompressorCommand>
**
**   3. If your compressor requires additional arguments you set
**      SSCompressorArguments to be a comma seperated list of args to pass to the
**      compressor.  These are appended to the end of the command.
**
** If SSCompressorCommand is not specified then the invocation will look like this:
**          <JavaPath> -cp <JsJarPath> <RhinoMainClass> build.js <SSCompressorArguments>
** where RhinoMainClass can be set with the parameter SSCompressorMainClass (see
** below).  The remaining environment parameters are:
**   . SSJavaExecutablePath: The path to the java executable
**   . SSCompressorJar: The path to the rhino jar file to use
**
*/
public class SSJavaScriptCompressor
{
	// Trace sections used for this functionality
	public static final String COMPRESSOR_TRACE = "jalvivex-compressor";
	public static final String COMPRESSOR_LOCK_TRACE = "jalvivex-compressor-lock";

	protected Process m_process = null;
	protected Thread m_outputThread = null;
	protected Thread m_errorThread = null;
	protected Thread m_timeoutThread = null;
	/**
	 * Stays at -1 when waitFor is interrupted or exec throws, so the check after the lock release
	 * then reports a failure.
	 */
	protected int m_exitCode = -1;

	/*
	** Compress the files in the compressor directory
	*/
	public void compress()
		throws ServiceException
	{
		// Record the start time and the name of this thread
		long startDate = System.currentTimeMillis();
		// Used as a prefix for the helper thread names, so their trace output can be tied to the
		// calling thread.
		String thisThreadName = Thread.currentThread().getName();

		// Get details about the compressor setup from the configuration
		String fileSeparator = System.getProperty("file.separator");
		// This directory is both the process's working directory and the lock directory, so
		// relative paths such as build.js resolve against it.
		String compressorDir = 
			SSCommon.getEnvironmentValue("SSCompressorDir",
				SSCommon.getWeblayoutDir()+
					"resources/wcm/tools/optimize");

		// Build up the compressor command
		Vector command = new Vector();
		String cmdExtra = SSCommon.getEnvironmentValue("SSCompressorCommand",
			null);
		// A non-empty SSCompressorCommand replaces the whole default java invocation; only
		// SSCompressorArguments is still appended to it.
		if ((cmdExtra != null) && (cmdExtra.length()!=0))
		{
			command.addAll(StringUtils.parseArrayEx(cmdExtra, ',', '^', true));
		} else
		{
			String jsCompressorJavaPath =
				SharedObjects.getEnvironmentValue(
					"SSJavaExecutablePath");
			// Falls back to the java executable of the running JVM, built from java.home plus the
			// platform's executable suffix.
			if ((jsCompressorJavaPath == null) 
					|| (jsCompressorJavaPath.length()==0))
			{
				jsCompressorJavaPath = System.getProperty("java.home");
				jsCompressorJavaPath += fileSeparator+"bin"+fileSeparator+
					"java"+EnvUtils.getExecutableFileSuffix();
			}
			// The default jar path is relative and only works because exec below sets
			// compressorDir as the working directory.
			String jsCompressorJarPath = 
				SSCommon.getEnvironmentValue("SSCompressorJar",
					".."+fileSeparator+"rhino"+fileSeparator+"rhino1_7R2"+
						fileSeparator+"js.jar");
			String jsCompressorRhinoMainClass = 
				SSCommon.getEnvironmentValue("SSCompressorMainClass",
					"org.mozilla.javascript.tools.shell.Main");
			command.addElement(jsCompressorJavaPath);
			command.addElement("-cp");
			command.addElement(jsCompressorJarPath);
			command.addElement(jsCompressorRhinoMainClass);
			command.addElement("build.js");
		}

		// Add arguments if they are defined
		cmdExtra = SSCommon.getEnvironmentValue("SSCompressorArguments",
			null);
		// Arguments go after either command form, so with the default form they follow build.js.
		if ((cmdExtra != null) && (cmdExtra.length()!=0))
		{
			command.addAll(StringUtils.parseArrayEx(cmdExtra, ',', '^', true));
		}
		SystemUtils.trace(COMPRESSOR_TRACE, 
			"Launching compressor: "+command);

		// Convert the command to an array for execution
		String[] commandPieces = StringUtils.convertToArray(command);

		// Establish the compressor lock
		String cmpLockDir = compressorDir;
		String cmpLockFile = "jscompressor";
		String cmpLockOwner = "jalvivex";
		// The setting is in seconds; the default of 60 gives a wait of 60000 ms for the lock.
		long compressorLockTimeoutMS = 
			SharedObjects.getEnvironmentInt(
				"SSCompressorWaitTimeout", 60) * 1000;
		boolean waitForever = 
			SharedObjects.getEnvValueAsBoolean("SSCompssorWaitForever", false);
		SystemUtils.trace(COMPRESSOR_LOCK_TRACE, 
			"Attempting to establish compressor lock");
		// A failed reservation throws before the try block, so the finally that releases the lock
		// only runs once the lock is actually held.
		if (!FileUtils.reserveLongTermLock(cmpLockDir, cmpLockFile, 
				cmpLockOwner, compressorLockTimeoutMS, waitForever))
		{
			SystemUtils.trace(COMPRESSOR_LOCK_TRACE, 
				"Failed to establish compressor lock");
			String error = LocaleUtils.encodeMessage(
				"csSSCompressorDirLocked", null);
			throw new ServiceException(error);
		}
		SystemUtils.trace(COMPRESSOR_LOCK_TRACE, 
			"Compressor lock established successfully");

		// Fire off the compressor and make sure everything gets executed
		try
		{
			// Create process and set up the various pipes and threads
			m_process = Runtime.getRuntime().exec(commandPieces, null,
				new File(compressorDir));
			// The pipes must be drained while waiting, so the watchers start before waitFor;
			// otherwise the child could block once a pipe buffer fills.
			try
			{
				// Get output and error stream handler threads fired up
				m_outputThread = 
					new Thread(new OutputWatcher(m_process.getInputStream(),
						"output"));
				m_outputThread.setName(thisThreadName+"-SSCompressorOutput");
				// Daemon threads, so a stuck reader or timer cannot keep the JVM alive.
				m_outputThread.setDaemon(true);
				m_outputThread.start();
				m_errorThread = 
					new Thread(new OutputWatcher(m_process.getErrorStream(),
						"error"));
				m_errorThread.setName(thisThreadName+"-SSCompressorError");
				m_errorThread.setDaemon(true);
				m_errorThread.start();

				// Start the timeout watcher
				m_timeoutThread = new TimeoutThread(Thread.currentThread());
				// The timeout thread holds the current thread so it can interrupt the waitFor call
				// below.
				m_timeoutThread.setName(thisThreadName+"-SSCompressorTimeout");
				m_timeoutThread.setDaemon(true);
				m_timeoutThread.start();

				// Wait for the compressor process to terminate
				m_exitCode = m_process.waitFor();
			} catch (java.lang.InterruptedException ie)
			{
				// Blow off the interrupted status
				Thread.interrupted();
				// Execution continues past the interrupt; m_exitCode keeps -1, which later logs
				// the failure message.
				SystemUtils.trace(COMPRESSOR_TRACE, 
					"Compressor process interrupted.");
				String msg = LocaleUtils.encodeMessage(
					"csSSJavaScriptCompressorInterrupted", null);
				SystemUtils.warning(ie, msg);
			} finally
			{
				// This wakes the timer from its sleep; its catch block then returns without
				// interrupting this thread.
				m_timeoutThread.interrupt();
			}

			// Close the output stream
			OutputStream os = m_process.getOutputStream();
			// Closes the child's standard input, which this code never writes to.
			if (os != null)
			{
				try
				{
					os.close();
				} catch (Exception e)
				{
					SystemUtils.trace(COMPRESSOR_TRACE, 
						"Output stream failed to close.");
					SystemUtils.dumpException(null, e);
				}
			}
			// Kills the process if it is still running, as after a timeout interrupt; after a
			// normal exit the call has no effect on the result.
			m_process.destroy();
		} catch (Exception e)
		{
			// Exec and stream failures are only dumped, not rethrown; the lock is still released
			// and the -1 exit code is reported.
			SystemUtils.dumpException(null, e);
		} finally
		{
			// Unlock the compressor
			SystemUtils.trace(COMPRESSOR_LOCK_TRACE, 
				"Releasing compressor lock");
			FileUtils.releaseLongTermLock(cmpLockDir, cmpLockFile, 
				cmpLockOwner);
		}

		// Log a resulting error code if compression failed
		if (m_exitCode != 0)
		{
			// The exit code is passed to the message as a string, for example "-1" after an
			// interrupt.
			SystemUtils.err(
				LocaleUtils.encodeMessage("csSSJavaScriptCompressionFailed", 
					null, ""+m_exitCode));
		}

		// Write out a message and get out
		long endDate = System.currentTimeMillis();
		SystemUtils.trace(COMPRESSOR_TRACE, 
			"Finished Compressor Invocation: ("+m_exitCode+") in "+
				(endDate - startDate)+"ms.");
	}

	/*
	** The timeout thread that interrupts the source thread if it takes to long.
	*/
	public class TimeoutThread extends Thread
	{
		/**
		 * Set when the object is constructed, just after the process and watchers have started, so
		 * the timeout counts from launch.
		 */
		long m_waitStart = System.currentTimeMillis();
		Thread m_associatedThread = null;

		public TimeoutThread(Thread baseThread)
		{
			m_associatedThread = baseThread;
		}

		public void run()
		{
			try
			{
				// Sleep until the process finishes or times out
				long compressorTimeout = 
					SharedObjects.getEnvironmentInt(
						"SSCompressorTimeout", 900) * 1000;
				// The timeout is only checked once per interval, so with the defaults it fires at
				// the first check at or after 900000 ms, up to 10000 ms late.
				long compressorDelayInterval = 
					SharedObjects.getEnvironmentInt(
						"SSCompressorTimerInterval", 10) * 1000;
				// A shared flag array; when it is absent, the server is treated as running.
				boolean[] serverStopped = 
					(boolean[]) SharedObjects.getObject("SystemUtils", 
						"isServerStopped");
				// The loop also ends when the server stops, which leads to the same interrupt as a
				// timeout.
				while (((serverStopped == null) || (!serverStopped[0])))
				{
					long currentDate = System.currentTimeMillis();
					if ((currentDate - m_waitStart) >= compressorTimeout)
					{
						SystemUtils.trace(COMPRESSOR_TRACE, 
							"Compressor took too long: "+
								(currentDate - m_waitStart)+"ms.");
							// Exit the loop triggering an interrupt
						break;
					}
					sleep(compressorDelayInterval);
				}

				// Interrupt the source thread
				if (m_associatedThread != null)
				{
					// Interrupts the caller blocked in waitFor, which then runs its interrupt
					// handling.
					m_associatedThread.interrupt();
				}
			} catch (java.lang.InterruptedException ie)
			{
				// Nothing to do
			}
		}
	}

	/*
	** A quick little class to handle the output and error streams from the
	** compressor.
	*/
	public class OutputWatcher implements Runnable
	{
		protected InputStream m_inputStream = null;
		protected String m_traceToken = "";

		public OutputWatcher(InputStream is, String token)
		{
			// Buffering reduces the number of reads on the pipe; the stream is owned here and
			// closed by closeStream.
			m_inputStream = new BufferedInputStream(is);
			m_traceToken = token;
		}

		public void run()
		{
			try
			{
				// Read and trace output messages
				byte[] buffer = new byte[1024];
				int len = 0;
				// The loop ends at end of stream, when read returns -1 because the child closed
				// its end.
				while ((len = m_inputStream.read(buffer)) > 0)
				{
					// Output is read even when not verbose so the pipe keeps draining; only the
					// tracing is skipped.
					if (SystemUtils.m_verbose)
					{
						// Each trace entry is one read of up to 1024 bytes, so a single line of
						// output may be split across entries.
						String msg = new String(buffer, 0, len);

						// Remove trailing carage return;
						if (msg.endsWith("\r\n"))
						{
							// The CRLF case is checked first so both characters go, for example
							// "done\r\n" becomes "done".
							msg = msg.substring(0, (msg.length() - 2));
						} else if (msg.endsWith("\n"))
						{
							msg = msg.substring(0, (msg.length() - 1));
						}
						SystemUtils.trace(COMPRESSOR_TRACE, 
							"Process "+m_traceToken+": "+msg);
					}
				}
			} catch (Exception e)
			{
				SystemUtils.dumpException(null, e);
			}
			// Reached both after end of stream and after a read exception, so the stream is always
			// closed.
			closeStream();
			SystemUtils.trace(COMPRESSOR_TRACE, 
				"Thread "+m_traceToken+" is exiting.");
		}

		protected void closeStream()
		{
			try
			{
				if (m_inputStream != null)
				{
					m_inputStream.close();
				}
			} catch (Exception e)
			{
				SystemUtils.trace(COMPRESSOR_TRACE, 
					"Stream "+m_traceToken+" failed to close.");
				SystemUtils.dumpException(null, e);
			}
			// Cleared so a repeated closeStream call skips the close.
			m_inputStream = null;
		}
	}
}
