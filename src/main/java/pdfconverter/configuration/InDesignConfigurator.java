/*
 * Keeps a cached list of PDF export preset names in an hda data file under the application data
 * configuration directory. isInstalled reports whether the App Paths registry entry for the
 * application has a value. doConfigure either serializes the file with isWrite false or, when
 * forced, first asks the converter executable for its preset list and writes the result. That
 * query runs the converter while holding the "indesign" exclusive lock from ConversionJobsManager,
 * keeps the text after the InDesignCSPdfPresetList= tag in its output, and splits it into a
 * one-column result set. getInDesignPDFExportBinder returns the binder from the last doConfigure
 * and is null before one has run.
 */
package pdfconverter.configuration;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.PathUtils;
import cymevik.queue.ConversionJobsManager;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.util.IdcVector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class InDesignConfigurator {
    protected String F_FILE_NAME = "indesign_pdf_export_data.hda";
    protected String m_configDir;
    protected ExecutionContext m_cxt;
    protected NativeOsUtils m_utils;
    protected DataBinder m_indesignBinder;

    public InDesignConfigurator(ExecutionContext cxt) {
        m_cxt = cxt;
        m_utils = new NativeOsUtils();
        // The directory ends with a slash, so F_FILE_NAME can be appended directly when the file
        // is serialized.
        m_configDir = LegacyDirectoryLocator.getAppDataDirectory() + "configuration/";
    }

    public boolean isInstalled() {
        String inDesignExeRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\InDesign.exe\\";
        String path = m_utils.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\InDesign.exe\\");
    	// A missing value and an empty string both count as not installed.
    	return path == null ? false : !path.isEmpty();
    }

    public void doConfigure(boolean forceConfigure) throws ServiceException {
        FileUtils.checkOrCreateDirectory(m_configDir, 3);

        // Each call starts from a new binder, so results from an earlier call are never carried
        // over.
        m_indesignBinder = new DataBinder();
        boolean isWrite = false;

        // Only a forced call starts the converter process; isWrite is set only when it returned a
        // preset list, otherwise only the serialize call below runs.
        if (forceConfigure) {
            configureInDesign();
            isWrite = m_indesignBinder.getLocal("InDesignPDFExportTimeStamp") != null;
        }

        ResourceUtils.serializeDataBinder(m_configDir, F_FILE_NAME, m_indesignBinder, isWrite, false);
    }

    public DataBinder getInDesignPDFExportBinder() {
        return m_indesignBinder;
    }

    protected void configureInDesign() throws ServiceException {
        // Ask the InDesign converter for its PDF export presets and store them
        // in the binder.
        ConversionScriptEvaluator scriptEval = new ConversionScriptEvaluator(m_cxt);
        PathUtils pathUtils = new PathUtils(scriptEval);
        // init must run before getPathFromTable, which looks up the converter executable by its
        // table key.
        pathUtils.init();
        String inDesignConverterPath = pathUtils.getPathFromTable("InDesignConverter.exe");
        String[] cmd = { inDesignConverterPath, "-getPresetList" };
        String output = runCommand(cmd);
        if (output == null) {
            return;
        }
        DataResultSet inDesignPDFExportNames = new DataResultSet(new String[] { "PdfPresetNames" });
        // The tagged output is split on commas, with backslash passed as the escape character;
        // each piece becomes one row of the PdfPresetNames column.
        Vector<String> jobList = StringUtils.parseArray(output, ',', '\\');

        for (int p = 0; p < jobList.size(); p++) {
            String jobName = jobList.get(p);
            Vector row = new IdcVector(1);
            row.add(jobName);
            inDesignPDFExportNames.addRow(row);
        }

        m_indesignBinder.addResultSet("InDesignPDFExportNames", inDesignPDFExportNames);
        // The capture time in milliseconds since the epoch and the fixed data version 1.0 are
        // stored with the list.
        m_indesignBinder.putLocal("InDesignPDFExportTimeStamp", System.currentTimeMillis() + "");
        m_indesignBinder.putLocal("InDesignPDFExportDataVersion", "1.0");
    }

    protected String runCommand(String[] cmd) {
        String mutexName = "indesign";
        String pseudoStepName = "InDesignConfigurator";
        Report.trace(null, "Executing ==> ", null);
        for (int i = 0; i < cmd.length; i++) {
            Report.trace(null, cmd[i] + " ", null);
        }
        String inDesignCSPdfPresetList = null;
        String line = null;
        Process p = null;
        try {
            ConversionJobsManager.init();
            // The named exclusive access serializes this query with other holders of the
            // "indesign" mutex; the finally block releases it even when starting the process or
            // reading its output fails.
            ConversionJobsManager.getExclusiveAccess(mutexName, pseudoStepName);
            p = new ProcessBuilder(cmd).start();
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // Every output line is traced. Only lines starting with the tag set the result, so a
            // later tagged line replaces an earlier one. The text after the first '=' is kept, so
            // "InDesignCSPdfPresetList=A,B" gives "A,B".
            while ((line = br.readLine()) != null) {
                Report.trace("refinery", line, null);
                if (line.startsWith("InDesignCSPdfPresetList=")) {
                    int tok = line.indexOf('=');
                    if (tok > 0)
                        inDesignCSPdfPresetList = line.substring(tok + 1);
                }

            }
            p.waitFor();
        } catch (Exception ignore) {
            // Exceptions are traced and then swallowed, so the caller gets null.
            inDesignCSPdfPresetList = null;
            Report.trace(null, null, ignore);
        } finally {
            if (p != null) {
                FileUtils.closeObjects(p.getInputStream(), p.getOutputStream(), p.getErrorStream());
            }
            ConversionJobsManager.releaseExclusiveAccess(mutexName, pseudoStepName);
        }
        return inDesignCSPdfPresetList;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 89157 $";
    }
}
