/*
 * Checks at startup that the host is ready for PDF conversion and records the outcome in shared
 * environment values for other code to read. On Windows, doFilter creates the native utilities and
 * calls configureWindows, which checks the configured PostScript printer and then, if its registry
 * lookup finds the application, loads the stored export preset data through InDesignConfigurator.
 * Any exception on that path is rethrown as a ServiceException. On other systems, queue monitoring
 * is disabled and a setup error is posted. postErrorNotice is the shared route for setup problems:
 * it sets the error flag and message, reports the error and raises an alert under the given id.
 */
package pdfconverter;

import cymevik.server.RefSystemLoader;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.NativeOsUtils;
import zendatra.common.OsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import pdfconverter.configuration.InDesignConfigurator;

public class PDFCInstaller implements FilterImplementor {
    protected byte[] m_byteBuffer = new byte[65536];
    protected NativeOsUtils m_utils;

    /**
     * Always returns 0, whether or not a problem was found; problems show up only through
     * environment values, error reports and alerts, or as a ServiceException thrown on Windows.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException,
            ServiceException {
        if (OsUtils.isFamily("windows")) {
            // m_utils is assigned only here, so verifyWindowsPrinter must be reached through this
            // branch or its native calls have no object to use.
            m_utils = new NativeOsUtils();
            try {
                configureWindows(cxt);
            } catch (Exception exp) {
                throw new ServiceException(exp);
            }
        } else {
            SharedObjects.putEnvironmentValue("DisableQueueMonitoring", "1");
            postErrorNotice(IdcMessageFactory.lc("csWinNativeFunctionalityRequiresWin32", new Object[] {}),
                    "pdfunsupported");
        }
        return 0;
    }

    protected void configureWindows(ExecutionContext cxt) throws Exception {
        verifyWindowsPrinter();

        InDesignConfigurator inDesignConfig = new InDesignConfigurator(cxt);
        if (inDesignConfig.isInstalled()) {
            // Passing false skips the query to the converter, so the stored preset file is only
            // serialized with isWrite false and no external process is started during startup.
            inDesignConfig.doConfigure(false);
        }

    }

    protected void verifyWindowsPrinter() throws Exception {
        // The check runs unless DoWin32PrinterSanityCheck is set false; when it is off, none of
        // the printer-related environment values below are set.
        boolean doPrinterSanityCheck = SharedObjects.getEnvValueAsBoolean("DoWin32PrinterSanityCheck", true);
        if (doPrinterSanityCheck) {
            String postscriptPrinterName = SharedObjects.getEnvironmentValue("PostscriptPrinterName");
            // A missing printer name or port path gets a default, and the default is written back
            // to the environment so later readers see the same value that was checked here.
            if (postscriptPrinterName == null) {
                postscriptPrinterName = "IDC PDF Converter";
                SharedObjects.putEnvironmentValue("PostscriptPrinterName", postscriptPrinterName);
            }
            String printerPortPath = SharedObjects.getEnvironmentValue("PrinterPortPath");
            if (printerPortPath == null) {
                printerPortPath = "c:/temp/idcoutput.ps";
                SharedObjects.putEnvironmentValue("PrinterPortPath", printerPortPath);
            }

            boolean isPrnInstalled = m_utils.isPrinterInstalled(postscriptPrinterName);

            // IsPostscriptPrinterRequired is set to 1 whenever the check runs, and
            // IsPostscriptPrinterInstalled carries the result as 1 or 0.
            SharedObjects.putEnvironmentValue("IsPostscriptPrinterRequired", "1");
            SharedObjects.putEnvironmentValue("IsPostscriptPrinterInstalled", isPrnInstalled ? "1" : "0");

            // if printer is installed, check that its port matches the
            // configured port path.
            if (isPrnInstalled) {
                Log.info(LocaleUtils.encodeMessage("csPrinterInstalled", null, postscriptPrinterName));

                // The registry key is built from the configured printer name, so the port read
                // belongs to that printer.
                String printPortRegKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Printers\\"
                        + postscriptPrinterName + "\\Port";
                String curPort = m_utils.getRegistryValue(printPortRegKey);
                // Both paths are converted to backslashes and compared ignoring case, so
                // "C:/a/b.ps" and "c:\A\B.ps" match; a mismatch is only logged and does not post a
                // setup error.
                String winCurPort = FileUtils.windowsSlashes(curPort);
                String winPortPath = FileUtils.windowsSlashes(printerPortPath);
                if (!winCurPort.equalsIgnoreCase(winPortPath)) {
                    Log.info(LocaleUtils.encodeMessage("csPrinterInstallBadPort", null,
                            postscriptPrinterName, printerPortPath));
                }
            } else {
                // A missing printer goes through postErrorNotice under alert id "pdfc", which also
                // sets the shared setup-error flag.
                postErrorNotice(IdcMessageFactory.lc("csPrinterNotInstalled", postscriptPrinterName), "pdfc");
            }
        }
    }

    /**
     * The flag and the encoded message are stored before the report and alert are made; a new
     * Throwable is passed so the report carries the current call stack.
     */
    protected void postErrorNotice(IdcMessage msg, String alertId) {
        SharedObjects.putEnvironmentValue("IsPdfCSetupError", "1");
        SharedObjects.putEnvironmentValue("PdfCSetupErrorMsg", LocaleUtils.encodeMessage(msg));
        Report.appError(null, null, new Throwable(), msg);
        RefSystemLoader.addAlert(alertId, msg, null);
        
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 123329 $";
    }
}
