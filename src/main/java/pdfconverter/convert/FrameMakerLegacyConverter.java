/*
 * Converts a FrameMaker document to PostScript by driving an external FrameMaker executable, which
 * acts as a printer during the run. convert first calls prepWin32FrameMakerApp, which checks the
 * executable, installs booktxt.dll, rebuilds a working directory, writes the booktxt.ini and
 * booktxt.txt files from script includes, moves old crash logs away and switches FrameMaker into
 * refine mode. It then launches FrameMaker while watching consfile.txt. loadResults must run
 * afterwards: it restores standalone mode and picks an outcome from the monitor flag, new crash
 * logs, consfile errors and the size of the printed output. Both phases share state through the
 * owning ConvertFrameMaker step.
 */
package pdfconverter.convert;

import cymevik.convert.ConverterLaunch;
import cymevik.convert.PathUtils;
import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Operations for the FrameMaker conversion engine. 
 */
public class FrameMakerLegacyConverter
{
    /**
     * Owning step that supplies configuration, the script evaluator, logging and the step result
     * that every failure path writes to.
     */
    protected ConvertFrameMaker m_baseStep;
    protected ConverterLaunch m_convLauncher = null;
    protected PathUtils m_engineUtils;

    /**
     * Character encoding for the generated booktxt files, read once in the constructor.
     */
    protected String m_supportFileEncoding;
    protected String m_frameBaseDir;
    /**
     * Both are set only when prepWin32FrameMakerApp gets past the executable check, so convert and
     * loadResults depend on that call having run first.
     */
    protected String m_frameExePath, m_consFile; // vars set from prepWin32FrameMakerApp()
    protected String m_fmWorkingDir;
    protected String m_inFileName;
    protected String m_nativeFilePath;
    /**
     * Set from the launcher's return value; loadResults reports a true value as FrameMaker having
     * stopped responding.
     */
    protected boolean m_monitorDied;

    /**
     * Base name FrameMaker prints to, so the expected output is the working dir plus "booktxt.ps".
     */
    protected final String BOOKTXT_FILE_NAME = "booktxt";

    public FrameMakerLegacyConverter(ConvertFrameMaker baseStep)
    {
        m_baseStep = baseStep;
        m_convLauncher = new ConverterLaunch(m_baseStep.m_cxt);
        // Plain concatenation, so m_workingDir must already end with a slash; "/work/" gives
        // "/work/fmtemp/".
        m_fmWorkingDir = m_baseStep.m_workingDir + "fmtemp/";
        m_nativeFilePath = m_baseStep.m_convProps.getProperty("InFilePath");
        m_inFileName = FileUtils.getName(m_nativeFilePath);
        m_engineUtils = new PathUtils(baseStep.m_scriptEvaluator);
        m_supportFileEncoding = SharedObjects.getEnvironmentValue("FrameMakerDataFileEncoding");
        // A missing or empty setting both fall back to Cp1252.
        if((m_supportFileEncoding == null) || (m_supportFileEncoding.length() == 0))
        {
            m_supportFileEncoding = "Cp1252";
        }
        if(SystemUtils.m_verbose)
        {
            Report.trace(null, "FrameMaker data files will be written with file encoding: "
                             + m_supportFileEncoding, null);
        }
    }

    /**
    * Initiates conversion.
    * @throws Exception on error (typically vague/non-actionable)
    */
    public void convert()
        throws Exception
    {
        // A false result means a failure is already recorded on the step result, so nothing is
        // launched.
        boolean ready = prepWin32FrameMakerApp();
        if(ready)
        {
            m_convLauncher.setExeInfo(m_frameExePath, "");
            m_convLauncher.setDefaultMsg("!csFrameMakerStatusBar", null);
            m_convLauncher.setTimeOuts(m_baseStep.m_stepData.m_timeout,
                m_nativeFilePath);

            // Defaults to 1 when the environment does not set it; it is passed to the launcher
            // along with the consfile to monitor.
            int cycles = SharedObjects.getEnvironmentInt("FrameMakerCyclesAllowed", 1);
            m_convLauncher.setFileToMonitor(m_consFile, cycles);

            m_monitorDied = m_convLauncher.execute();
            // An abort cuts off any further processing here; loadResults still decides the final
            // outcome.
            if(m_baseStep.m_wait != null)
            {
                if (m_baseStep.m_wait.isAborting()) return;
            }
        }
    }

    /**
    * Loads results of conversion
    */
    public void loadResults()
    {
        // Runs before any result check, so FrameMaker is put back into standalone mode on every
        // path, including each early return.
        toggleSystem(false);

        // Checks go from the most severe to the least: hung monitor, crash logs, errors reported
        // in consfile, then missing output. Only the first match is reported.
        if(m_monitorDied)
        {
            m_baseStep.m_stepResult.forcePassthru("!csFrameMakerStopRespondingError",
                new StackTrace());
            return;
        }
        
        if(didFrameMakerCrash())
        {
            m_baseStep.m_stepResult.forcePassthru("!csFrameMakerCrash",
                new StackTrace());
            return;
        }

        // A null value (consfile unreadable) and an empty value both count as no reported error
        // here.
        String consMsg = parseConsFile();
        if(consMsg != null && consMsg.length() > 0)
        {
            m_baseStep.m_stepResult.forcePassthru("!csFrameMakerReportedError," + consMsg,
                new StackTrace());
           return;
        }

        String printedOutput = m_fmWorkingDir + BOOKTXT_FILE_NAME + ".ps";
        File printedfile = new File(printedOutput);
        // File.length is 0 for a file that does not exist too, so a missing or empty booktxt.ps
        // leads to the same no-output failure.
        if(printedfile.length() == 0)
        {
            m_baseStep.m_stepResult.forcePassthru("!csFrameMakerNoOutputError",
                new StackTrace());
            return;
        }
        else
        {
            m_baseStep.m_format = "text/postscript";
            m_baseStep.m_convertedFile = printedOutput;
            // Error code 1 marks success; the step then hands on the PostScript file as the
            // converted output.
            m_baseStep.m_stepResult.setErrorCode(1);
        }
    }

    /**
    * Prepares environment for launching the Win32-based FrameMaker conversion
    * engine.
    */
    protected boolean prepWin32FrameMakerApp()
    {
        m_frameExePath = m_baseStep.getFMPath();

        if(m_frameExePath != null)
        {
            // Slashes are normalised before the path is checked and before the base directory is
            // taken from it.
            m_frameExePath = FileUtils.fileSlashes(m_frameExePath);

            // Verify that FrameMaker exists at that location
            int validate = FileUtils.checkFile(m_frameExePath, true, false);
            if(validate != 0)
            {
                m_baseStep.m_stepResult.forceFailure("!csFrameMakerPathInvalidError," + m_frameExePath,
                    new StackTrace());
                return false;
            }

            m_frameBaseDir = DosFileUtils.getPath(m_frameExePath);
            // consfile.txt lives in FrameMaker's own directory; convert monitors it and
            // parseConsFile reads it.
            m_consFile = m_frameBaseDir + "consfile.txt";

            // Copy the booktxt.dll to where the user specified for the API
            String frameApiDir = m_frameBaseDir + "fminit/";
            // the booktxt.dll file must be copied from this location to Adobe directory
            String srcApiDir = m_engineUtils.getPathFromTable("FrameMakerUtilsDir");
            String booktxtApiPath = frameApiDir + "booktxt.dll";
            // The DLL is copied only when the check fails, so an existing copy in fminit is kept
            // as is.
            validate = FileUtils.checkFile(booktxtApiPath, true, false);
            if(validate != 0)
            {
                try
                {
                    FileUtils.copyFile(srcApiDir + "booktxt.dll", booktxtApiPath);
                }
                catch(ServiceException e)
                {
                    m_baseStep.m_stepResult.forceFailure("!csFrameMakerAPIDLLMissingError," + booktxtApiPath,
                        new StackTrace());
                    Report.trace("refinery", null, e);
                    return false;
                }
            }

            // Create working directory for FrameMaker
            try
            {
                m_baseStep.writeLogEntry("!csFrameMakerCreateWorkingDir,"+ m_fmWorkingDir);
                // Each file matching *.* is deleted so output from an earlier run cannot be
                // mistaken for this run's booktxt.ps.
                FileUtils.checkOrCreateDirectory(m_fmWorkingDir, 1);

                // clean it out
                m_baseStep.writeLogEntry("!csFrameMakerCleanWorkingDir,"+ m_fmWorkingDir);
                String[] workingFilesList = FileUtils.getMatchingFileNames(m_fmWorkingDir, "*.*");
                for (int i = 0; i < workingFilesList.length; i++)
                {
                    File f = new File(m_fmWorkingDir + "/" + workingFilesList[i]);
                    f.delete();
                }
            } catch(ServiceException e)
            {
                m_baseStep.m_stepResult.forceFailure("!csFrameMakerCannotCreateWorkingDirError", e);
                Report.trace("refinery", null, e);
                return false;
            }

            String bookWrapperName = SharedObjects.getEnvironmentValue("FrameMakerBookWrapperFile");
            // A missing or empty setting falls back to BOOKMAST.BK, which is also the name of the
            // file copied from srcApiDir below.
            if(bookWrapperName == null || bookWrapperName.length() == 0)
            {
                bookWrapperName = "BOOKMAST.BK";
            }

            // Merge in -- booktxtConfigFile & booktxtInputFile -- values
            // and place into working directory.
            try
            {
                Properties props = new Properties();
                props.put("BookTxtFileName", BOOKTXT_FILE_NAME);
                props.put("FrameMakerBookWrapperFile", bookWrapperName);
                props.put("FMWorkingDir", m_fmWorkingDir);
                // These values go into the binder before the includes are evaluated, so the
                // booktxtConfigFile and booktxtInputFile templates can refer to them.
                m_baseStep.m_scriptEvaluator.mergerToBinder(props);

                String booktxtConfigIni = m_baseStep.m_scriptEvaluator.evaluateScript(
                    "<$include booktxtConfigFile$>");
                booktxtConfigIni = FileUtils.windowsSlashes(booktxtConfigIni);
                // windows linefeeds necessary for FrameMaker
                booktxtConfigIni = booktxtConfigIni.replace("\n", "\r\n");
                // The config file goes into FrameMaker's fminit directory next to booktxt.dll,
                // while the input file below goes into the working directory.
                BufferedWriter bookTxtConfigWriter = FileUtils.openDataWriter(frameApiDir, "booktxt.ini", m_supportFileEncoding);
                bookTxtConfigWriter.write(booktxtConfigIni);
                bookTxtConfigWriter.close();

                String booktxtInput = m_baseStep.m_scriptEvaluator.evaluateScript(
                    "<$include booktxtInputFile$>");
                booktxtInput = FileUtils.windowsSlashes(booktxtInput);
                // windows linefeeds necessary for FrameMaker
                booktxtInput = booktxtInput.replace("\n", "\r\n");
                BufferedWriter bookTxtIniWriter = FileUtils.openDataWriter(m_fmWorkingDir, "booktxt.txt", m_supportFileEncoding);
                bookTxtIniWriter.write(booktxtInput);
                bookTxtIniWriter.close();
            }
            catch(IOException exp)
            {
                m_baseStep.m_stepResult.forceFailure("!csFrameMakerUnableToWriteBooktxtFiles",
                    exp);
                Report.trace("refinery", null, exp);
                return false;
            }

            // copy over the book wrapper file
            try
            {
                FileUtils.copyFile(srcApiDir + bookWrapperName, m_fmWorkingDir + "/" + bookWrapperName);
            } catch(ServiceException e)
            {
                m_baseStep.m_stepResult.forceFailure("!csFrameMakerCannotCopyBookMasterToWorkingDirectory", e);
                Report.trace("refinery", null, e);
                return false;
            }

            // copy over the native file
            try
            {
                FileUtils.copyFile(m_nativeFilePath, m_fmWorkingDir + "/" + m_inFileName);
            } catch(ServiceException e)
            {
                m_baseStep.m_stepResult.forceFailure("!csFrameMakerCannotCopyNativeToWorkingDirectory", e);
                Report.trace("refinery", null, e);
                return false;
            }

            // move away crash logs prior to launching framemaker
            getNumFrameMakerLogs();

            // set FrameMaker to act as printer
            toggleSystem(true);

            return true;
        }
        else
        {
            m_baseStep.m_stepResult.forceFailure("!csFrameMakerPathMissingError",
                new StackTrace());
            return false;
        }
    }

    /**
    * Toggles FrameMaker on and off
    * @param refine true if the system should refine FrameMaker
    */
    protected void toggleSystem(boolean refine)
    {
        // The sub step name is chosen from the flag, and the same flag is passed to
        // executeSubStepEx.
        String sname;
        if(refine)
        {
            sname = "SetFrameMakerToRefine";
        }
        else
        {
            sname = "SetFrameMakerToStandAlone";
        }

        try
        {
            m_baseStep.executeSubStepEx(sname, refine);

            if(refine)
            {
                // After the refine sub step, its additional data is taken as the printer that was
                // active before. It is stored in the binder as OriginalPrinter so later script
                // evaluation can refer to it.
                String originalPrinter = m_baseStep.m_prevResult.getAdditionalData();
                Properties props = new Properties();
                props.put("OriginalPrinter", originalPrinter);
                m_baseStep.m_scriptEvaluator.mergerToBinder(props);

                //remove the last action, getting the current printer, from the stack
                //so it isn't deleted in the log
                m_baseStep.m_stepsResultsVector.remove(m_baseStep.m_prevResult);

                //don't remove this base step set from the execution steps, as it turns FrameMaker
                //into a printing application
            }
        } catch (Exception stepErr)
        {
            // Errors are only traced, so a failed toggle never changes the step result or stops
            // the conversion.
            Report.trace("refinery", null, stepErr);
        }
    }

    /**
     * Moves FrameMaker crash logs to the old_crash_logs directory under the
     * FrameMaker base directory.
     *
     * @return the number of FrameMaker logs found
     */
    protected int getNumFrameMakerLogs()
    {
        m_baseStep.writeLogEntry("!csFrameMakerMovingCrashLogs");
        String[] fmLogList = new String[0];
        try
        {
            String fmLogPattern = "FrameLog_*.txt";
            String oldLogDir = m_frameBaseDir + "old_crash_logs";
            fmLogList = FileUtils.getMatchingFileNames(m_frameBaseDir, fmLogPattern);
            // The directory is created under the FrameMaker base directory, so m_frameBaseDir must
            // already be set by prepWin32FrameMakerApp.
            FileUtils.checkOrCreateDirectory(oldLogDir, 0);

            for(int i = 0; i < fmLogList.length; i++)
            {
                String fname = FileUtils.getName(fmLogList[i]);
                String fmlog = m_frameBaseDir + fmLogList[i];
                // Copy then delete moves each FrameLog_*.txt, so a later call only sees logs
                // written since this one.
                FileUtils.copyFile(fmlog, oldLogDir + "/" + fname);
                FileUtils.deleteFile(fmlog);
            }

            return fmLogList.length;
        } catch (ServiceException e)
        {
            e.printStackTrace();
        }

        // A ServiceException still gives the number of logs found, so didFrameMakerCrash sees
        // them.
        return fmLogList.length;
    }

    /**
     * Checks whether FrameMaker has written new crash logs, moving any
     * found ones away.
     *
     * @return true if FrameMaker crashed, false otherwise.
     */
    protected boolean didFrameMakerCrash()
    {
        m_baseStep.writeLogEntry("!csFrameMakerCheckingCrashLogs");
        // This call also moves the new logs away, so a second check right after would return
        // false.
        if(getNumFrameMakerLogs() > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Parses the FrameMaker consfile.txt file for any reported error, marked
     * by the string 'FE_SystemError'.
     *
     * @return said error message if encountered, empty string otherwise, or
     *         null if the file could not be read
     */
    protected String parseConsFile()
    {
        m_baseStep.writeLogEntry("!csFrameMakerCheckingConsFile");
        String consBuf = readConsFile();

        if(consBuf == null)
        {
            m_baseStep.writeLogEntry("!csFrameMakerErrorReadingConsFile");
            return null;
        }

        String consErr = "";
        int index = consBuf.indexOf("FE_SystemError");

        // The reported text runs from just after the preceding newline up to the end of the
        // marker. For example, "ok\nX FE_SystemError y" yields "X FE_SystemError".
        if(index >= 0)
        {
            int startOfLine = consBuf.lastIndexOf("\n", index);
            // 14 is the length of "FE_SystemError", so the substring ends right after the marker.
            consErr = consBuf.substring(startOfLine + 1, index + 14);
        }

        return consErr;
    }

    /**
     * Reads the whole consfile in 1024-byte chunks and traces its contents; any IOException, such
     * as a missing file, gives null.
     */
    protected String readConsFile()
    {
        try
        {
            File resultFile = new File(m_consFile);
            byte[] buf = new byte[1024];
            StringBuffer sb = new StringBuffer();
            FileInputStream statStream = new FileInputStream(resultFile);
            int nread = 0;

            while ((nread = statStream.read(buf)) > 0)
            {
                sb.append(new String(buf, 0, nread));
            }

            statStream.close();
            String consTxt = sb.toString();
            Report.trace("refinery", "FrameMaker '" + m_consFile + "' contents: " + consTxt, null);
            return consTxt;
        }
        catch (IOException e)
        {
            Report.trace(null, null, e);
        }

        return null;
    }

    /**
    * Interface code version information into the system.
    */
    public static Object idcVersionInfo(Object o)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
    }
}
