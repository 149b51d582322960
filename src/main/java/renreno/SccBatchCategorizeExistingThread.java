/*
 * Walks a list of document revisions on a background thread. For each one it fetches the metadata
 * with DOC_INFO and passes it to the SCC_CATEGORIZE_DID service. It then either writes the
 * returned values straight back with UPDATE_DOCINFO or appends them as update records to a
 * BatchLoader control file. setup must be called before start, because run reads the worklist,
 * binder, paths and progress panel that setup stores. The log writer, the control-file writer and
 * the temp-file list are shared fields that helper methods open, write and close, and every exit
 * path ends in stopRun, endRun or the BatchLoader finally block. The panel can call requestAbort
 * from its own thread, and run checks that flag at the top of each document.
 */
package renreno;

import zendatra.apps.shared.AppLauncher;
import zendatra.apps.shared.StandAloneApp;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.gui.MessageBox;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * This thread class processes a worklist of documents in search of
 * possible metadata values for the given fields. Depending on the
 * <b>Automatic Update</b> option, the suggested metadata values may
 * be stored in the database, written to a metadata file for later loading, or
 * simply reported on the progress panel.
 */
public class SccBatchCategorizeExistingThread extends Thread
{
   /**
    * Resource key that setup localizes once into m_threadTitle, the title carried by every
    * progress, warning and error report.
    */
   protected static final String CATEGORIZE_EXISTING_TITLE_KEY =
      "csSccBatCatExistingThreadTitle";
   /**
    * Holds only an empty string until setup runs, so any report sent before setup would carry an
    * empty title.
    */
   protected String           m_threadTitle     = "";
   /**
    * The same object as m_reportProgress, cast in setup; it is read only by trace(String) to reach
    * the parent frame for a message box.
    */
   SccBatchExistingPanel      m_parent          = null;
   // Handle to the panel for updating categorization progress.
   protected SccBatchReportThreadProgress m_reportProgress;
   /**
    * Locale context passed to every localizeMessage call, so each log line and dialog message
    * comes out in the user's language.
    */
   protected ExecutionContext m_userCxt;
   /**
    * Worklist the run walks with first()/next(); columns are found by name in run, so the set must
    * carry dDocName, dID, dSecurityGroup, dDocAccount, dOriginalName, dIsCheckedOut and dRevLabel.
    */
   protected DataResultSet    m_docList;
   protected DataBinder       m_sccBinder       = null;

   /**
    * Flag set at the start of the run according to whether or not we need to
    * do live updates of the metadata values.
    */
   protected boolean          m_isLiveUpdate;
   /**
    * When true, a failed document is written to the log and skipped; when false, warnAbortRun asks
    * the user whether the run should go on.
    */
   protected boolean          m_continueAfterError;
   /**
    * Control file written when live updates are off and also handed to the BatchLoader frame; in
    * that mode a null or blank path stops the run before any document is read.
    */
   protected String           m_batchLoaderPath;
   /**
    * When true, run hands the control file to a SccBatchLoaderFrame after the worklist is done,
    * and the final stats report is not built.
    */
   protected boolean          m_runBatchLoader;
   /**
    * A null or blank path means no log is opened, and writeLog then quietly does nothing.
    */
   protected String           m_logFilePath;
   protected boolean          m_strictXML;
   /**
    * Reason for the current document's failure, filled by categorizeDoc or updateDocInfo and read
    * by run to log it or show it to the user.
    */
   protected String           m_errMsg = "";

   /**
    * Set from the event loop of the associated panel. Forces this thread
    * to cleanup and exit ASAP.
    */
   protected volatile boolean m_abortRequested  = false;
   /**
    * Null whenever no log is open; startLog sets it, and writeLog and endLog both test for null
    * first, so logging stays optional throughout the run.
    */
   protected FileWriter       m_fwLog           = null;
   /**
    * Null means every control-file record is dropped without error, because
    * writeBatchLoaderControlFileRecord returns early.
    */
   protected FileWriter       m_fwBatchControl  = null;
   /**
    * Each control-file record and log line ends with CR LF, whatever platform the thread runs on.
    */
   protected static final String EOL            = "\r\n";
   /**
    * Stays null until cleanupTempFiles runs, which run does first; addTempFile appends without a
    * null check, so it depends on that call having been made.
    */
   protected Vector<String>   m_tempFiles       = null;
   protected String           m_projectPath     = null;
   // The location where the converted doc resides.
   protected String           m_convertedDocPath= null;
   /**
    * Appended once or more to a converted document path to get a name no file has yet; for example
    * "a.xml" becomes "a.xml_scc", or "a.xml_scc_scc" if the first is taken.
    */
   protected static final String SNIFF_AND_STRIP_SUFFIX
                                                = "_scc";
   // Local instance of the BatchLoaderFrame class.
   protected SccBatchLoaderFrame m_blf;
   /**
    * Passed to the BatchLoader frame; when false, the finally block after the load also resets the
    * panel's categorizer state to 0.
    */
   boolean                       m_doBackground = false;
   protected StandAloneApp       m_standAlone;
   /**
    * Supplies the sccBatchCatMaxLoaderErrors, sccBatchCatEnableErrorFile and
    * sccBatchCatEnableCleanup values handed to the BatchLoader frame.
    */
   protected Properties          m_batchProps;

   // Internal results codes
   protected int              STS_UNKNOWN       = 0;
   /**
    * The codes chain from STS_UNKNOWN = 0, giving OK 1, WRN 10, WRN_CONT 11, WRN_ZEROLENGTH 12,
    * WRN_FORMATNOTSUPP 13 and ERR 100; updateDocInfo returns only OK or ERR.
    */
   protected int              STS_OK            = STS_UNKNOWN + 1;
   protected int              STS_WRN           = STS_OK + 9;
   protected int              STS_WRN_CONT      = STS_WRN + 1;
   protected int              STS_WRN_ZEROLENGTH= STS_WRN + 2;
   protected int              STS_WRN_FORMATNOTSUPP = STS_WRN + 3;
   protected int              STS_ERR           = STS_WRN + 90;

   /**
    * Initializes the thread class with necessary information for the run.
    * Does <b>NOT</b> start the thread.
    *
    * @param reportProgress the controller panel to use for status updates
    * @param docList the set of documents to process
    * @param sccBinder the top level configuration from the dialog
    * @param logFilePath the path to the log file for this run
    * @param doBackground whether the run is done in the background
    * @param standAlone the stand alone environment which is where we get questions answered
    * @param batchProps configuration properties from the dialog
    */
   public void setup(SccBatchReportThreadProgress reportProgress,
                     ExecutionContext userCxt,
                     DataResultSet docList,
                     DataBinder sccBinder,
                     boolean isLiveUpdate,
                     boolean continueAfterError,
                     String batchLoaderPath,
                     boolean runBatchLoader,
                     String logFilePath,
                     boolean doBackground,
                     StandAloneApp standAlone,
                     Properties batchProps)
   {
      // Passing false sends the line to the "renreno" trace section only, with no
      // console echo.
      trace(false, "setup", "Function entry ...");
      // The cast is done before any other field is stored, so the reportProgress given here must
      // really be a SccBatchExistingPanel.
      m_parent               = (SccBatchExistingPanel)reportProgress;
      m_reportProgress       = reportProgress;
      m_userCxt              = userCxt;
      m_docList              = docList;
      m_sccBinder            = sccBinder;
      m_isLiveUpdate         = isLiveUpdate;
      m_continueAfterError   = continueAfterError;
      m_batchLoaderPath      = batchLoaderPath;
      m_runBatchLoader       = runBatchLoader;
      m_logFilePath          = logFilePath;
      m_doBackground         = doBackground;
      m_standAlone           = standAlone;
      m_batchProps           = batchProps;

      // The title is resolved once, here, in the user's locale and reused by every later report.
      m_threadTitle          = LocaleResources.localizeMessage(
                                 "!"+CATEGORIZE_EXISTING_TITLE_KEY,
                                 m_userCxt);
   }

   /**
    * The thread that executes the run. Should be called from <b>start( )</b>.
    */
   public void run()
   {
      trace(false, "run", "Function entry ...");
      // Counters for the report at the end of the run.
      int docCount        = 0;
      int docCompleted    = 0;
      int docErrors       = 0;
      int docCheckedOut   = 0;

      // Besides deleting files left by an earlier run on this object, this call creates the empty
      // m_tempFiles vector that addTempFile needs.
      cleanupTempFiles();
      // One FieldInfo is reused for every lookup; only m_index is copied out after each call, so
      // later lookups do not change the saved column numbers.
      FieldInfo fi = new FieldInfo();
      m_docList.getFieldInfo("dDocName",         fi);
      int    ciDocName        = fi.m_index;
      m_docList.getFieldInfo("dID",              fi);
      int    ciID             = fi.m_index;
      m_docList.getFieldInfo("dSecurityGroup",   fi);
      int    ciSecurityGroup  = fi.m_index;
      m_docList.getFieldInfo("dDocAccount",      fi);
      int    ciDocAccount     = fi.m_index;
      m_docList.getFieldInfo("dOriginalName",    fi);
      int    ciOriginalName   = fi.m_index;
      m_docList.getFieldInfo("dIsCheckedOut",    fi);
      int    ciIsCheckedOut   = fi.m_index;
      m_docList.getFieldInfo("dRevLabel",        fi);
      int    ciRevLabel       = fi.m_index;

      // Get list of metadata fields.
      DataResultSet drsFieldNamesList = null;
      trace(false, "run", "Get fields list ...");
      try
      {
         // Get list of metadata fields.
         drsFieldNamesList = SccDataBinder.getFieldList(true);
      }
      catch(Exception e)
      {
         // We can't continue if this fails.
         String errMsg = LocaleUtils.encodeMessage(
                                   "csSccBatCatErrUnexExceptionFetchingFieldNamesList",
                                   null, e);
         stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
         return;
      }

      // Create a log file.
      trace(false, "run", "See about starting a log file ...");
      // A blank path skips logging altogether; if startLog returns false, the run ends before any
      // document is touched.
      if (m_logFilePath != null && m_logFilePath.trim().length()!= 0)
         if (!startLog(m_logFilePath))
         {
            String errMsg = LocaleUtils.encodeMessage(
                                            "csSccBatCatErrorStartingLogFile", null);
            m_reportProgress.reportError(m_threadTitle, errMsg);
            return;
         }

      trace(false, "run", "Maybe do BatchLoader control file ...");
      // Initialize the contol file if NOT doing live updates.
      if (!m_isLiveUpdate)
      {
         // In batch mode the control file is the only place updates go, so a missing path stops
         // the run.
         if (m_batchLoaderPath != null && m_batchLoaderPath.trim().length() != 0)
         {
            try
            {
               String startTime = new Date().toString();
               startBatchLoaderControlFile(m_batchLoaderPath);
               writeBatchLoaderControlFileRecord("# " + SccDefs.SCC_VERSION);
               writeBatchLoaderControlFileRecord("# "+startTime);
               writeBatchLoaderControlFileRecord("#");
            }
            catch(Exception e)
            {
               String errMsg = LocaleUtils.encodeMessage(
                  "csSccBatCatErrUnexExceptionCreatingBatchLoaderControlFile",
                  null, e);
               stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
               return;
            }
         }
         else
         {
            String errMsg = LocaleUtils.encodeMessage(
               "csSccBatCatErrMissingBatchLoaderControlFileName", null);
            stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
            return;
         }
      }

      /************************************
       * Get the list of documents to start
       * categorizing.
       ************************************/
      // Get the number of docs in the set.
      trace(false, "run", "Get the worklist ...");
      // total is the divisor of the progress percentage; it is used only inside the loop, which
      // runs only when first() found a row, so it is at least 1 there.
      int total = m_docList.getNumRows();
      trace(false, "run", "Got "+total+" docs to do.");

      // This is the main loop that walks the worklist of docs. For each
      // doc the metadata is fetched and then fed to the categorizer service
      // in hope of a categorization result.
      if (m_docList.first())
      {
         do
         {
            trace(false, "run", "Check for abort code ...");
            // There's a button on the progress panel to allow users to abort
            // the run.
            if (m_abortRequested)
            {
               String errMsg = LocaleUtils.encodeMessage(
                                            "csSccBatCatAbortRunUserRequest", null);
               stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
               return;
            }

            // Get the data for this document.
            docCount++;
            trace(false, "run", "Starting on doc "+docCount);
            String dDocName        = m_docList.getStringValue(ciDocName);
            String dOriginalName   = null;
            String isCheckedOut    = m_docList.getStringValue(ciIsCheckedOut);
            String dID             = m_docList.getStringValue(ciID);
            String dSecurityGroup  = m_docList.getStringValue(ciSecurityGroup);
            String dDocAccount     = m_docList.getStringValue(ciDocAccount);
                   dOriginalName   = m_docList.getStringValue(ciOriginalName);
            String dRevLabel       = m_docList.getStringValue(ciRevLabel);

            trace(false, "run", "Test isCheckedOut for dDocName "+dDocName);
            // Skip checked out documents.
            if (isCheckedOut.equals("1"))
            {
               // Tell the user we're not working on this doc.
               String progMsg = LocaleUtils.encodeMessage(
                                         "csSccBatCatSkippingProgressMessage",
                                         null, dDocName);
               // The percentage uses integer division: document 3 of 8 gives 300/8 = 37, and the
               // last document always gives 100.
               m_reportProgress.reportProgess(
                  m_threadTitle,
                  LocaleResources.localizeMessage(progMsg, m_userCxt),
                  (docCount*100)/total);
               docCheckedOut++;
               continue;
            }

            trace(false, "run", "Tell the user we're working on dDocName "+dDocName);
            // Tell the user we're working on this doc.
            String progMsg = LocaleUtils.encodeMessage(
                  "csSccBatCatNowCategorizingProgressMessage", null, dDocName,
                  Integer.valueOf(docCount), Integer.valueOf(total));
            m_reportProgress.reportProgess(
               m_threadTitle,
               LocaleResources.localizeMessage(progMsg, m_userCxt),
               (docCount*100)/total);

            // Get document metadata.
            DataBinder docData = getDocMetadata(dID, dSecurityGroup, dDocAccount);
            // getDocMetadata returns null only after DOC_INFO threw and it has already called
            // stopRun; the run has already been stopped, so it ends here.
            if (docData == null)
            {
               // No metadata. Nothing to do.
               String errMsg = LocaleUtils.encodeMessage(
                     "csSccBatCatNowCategorizingProgressMessage", null,
                     dDocName, dRevLabel);
               writeLog(LocaleResources.localizeMessage(errMsg, m_userCxt));
               return;
            }

            // Re-org metadata so resulting binder is an object
            // that can be passed directly to the categorizer service.
            DataBinder catBinder = reorgMetadata(drsFieldNamesList, docData);
            // An unknown field has stopped the run already.
            if (catBinder == null)
               return;
            Properties catMD = null;
            // Cleared so a message left by the previous document cannot be shown for this one.
            m_errMsg = "";
            if (!categorizeDoc(dID, dSecurityGroup, dDocAccount, catBinder))
            {
               // There was an error returned from the RenreNo component.
               docErrors++;

               // Do not continue processing if we're not configured to
               // collect errors and move on to the next doc.
               if (!m_continueAfterError)
               {
                  // warnAbortRun has already called stopRun when it returns false, so returning
                  // here leaves nothing open; on true, the document is skipped and the loop moves
                  // on.
                  if (!warnAbortRun(m_errMsg))
                     return;
               }

               // We can safely write to the log and continue.
               else
                  writeLog(m_errMsg);

               continue;
            }

            if (m_isLiveUpdate)
               // Live Update - need to do a metadata "check-in" to update the database.
            {
               int updateResult = updateDocInfo(catBinder);
               // Any result other than STS_OK counts as an error. With m_continueAfterError set it
               // is only logged; otherwise the user decides, and if they go on, the document is
               // skipped without being counted as completed.
               if (updateResult != STS_OK)
               {
                  docErrors++;
                  String errMsg = LocaleUtils.encodeMessage(
                        "csSccErrMissingPrimaryFilePath", null, dDocName, dRevLabel, m_errMsg);
                  String em = LocaleResources.localizeMessage(errMsg, m_userCxt);
                  if (m_continueAfterError)
                  {
                     writeLog(em);
                     continue;
                  }
                  else if (!warnAbortRun(em))
                     return;
                  else
                     continue;
               }
            }
            else
            {
               // Not doing live metadata updates. Write an update record
               // to the control file for later loading into the database
               // via the BatchLoader service.
               if (!writeUpdateEntry(drsFieldNamesList, catBinder))
               {
                  String errMsg = LocaleUtils.encodeMessage(
                        "csSccBatCatErrWritingBatchLoaderControlFileForDocument",
                        null, dDocName, dRevLabel);
                  stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
                  return;
               }
            }
            // Counts documents whose values were written to the database or queued in the control
            // file.
            docCompleted++;
         } while(m_docList.next());
      }

      // Terminate the contol file if not live updates.
      if (!m_isLiveUpdate)
         try
         {
            writeBatchLoaderControlFileRecord("#");
            endBatchLoaderControlFile();
         }
         catch(Exception e)
         {
            String errMsg = LocaleUtils.encodeMessage(
                  "csSccBatCatErrClosingBatchLoaderControlFile", null, e);
            stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
            return;
         }

      // Create and run the BatchLoader.
      if (m_runBatchLoader)
      {
         try
         {
            // Run the BatchLoader.
            m_blf = new SccBatchLoaderFrame();
            m_blf.init(m_standAlone, m_doBackground, m_reportProgress,
                       m_threadTitle);
            // The order is init, then the configuration file, then the user name, path and limits,
            // and loadBatchLoader last, so every property is in place before the load starts.
            m_blf.readZendatraCfgFile();
            m_blf.putProperties("BatchLoaderUserName", AppLauncher.getUser());
            // The panel is switched to show the BatchLoader as active before the load begins.
            m_reportProgress.showBatchLoaderThreadActive(true);
            m_blf.setBatchLoaderPath(m_batchLoaderPath);
            m_blf.putProperties("MaxErrorsAllowed",
                     m_batchProps.getProperty("sccBatchCatMaxLoaderErrors"));
            m_blf.putProperties("EnableErrorFile",
                     m_batchProps.getProperty("sccBatchCatEnableErrorFile"));
            m_blf.putProperties("CleanUp",
                     m_batchProps.getProperty("sccBatchCatEnableCleanup"));
            m_blf.loadBatchLoader();
         }
         catch (Exception e)
         {
            String errMsg = LocaleUtils.encodeMessage("csSccBatCatErrBatchLoader", null, e);
            stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
            return;
         } finally
         {
            // Runs after a successful load and after the catch alike; in this branch the log only
            // gets the end time and the total, in place of the stats report built in the else
            // branch.
            String endTime = new Date().toString();
            // Close the log file.
            writeLog("");
            String logMsg1 = LocaleUtils.encodeMessage(
               "csSccBatCatLogMessageEndRunAt", null, endTime);
            writeLog(LocaleResources.localizeMessage(logMsg1, m_userCxt));
            String logMsg2 = LocaleUtils.encodeMessage(
               "csSccBatCatLogMessageTotalProcessed", null, Integer.valueOf(total));
            writeLog(LocaleResources.localizeMessage(logMsg2, m_userCxt));
            endLog();
            if (!m_doBackground)
               m_reportProgress.setCategorizerState((short) 0);
         }
      }
      // Else, build the final stats report.
      else
      {
         // String for the final display.
         String runReport = "";
         // The report has a header and a blank line, then one line each for total, updated, errors
         // and checked out; since each visited row ends in at most one counter, updated + errors +
         // checked out never exceeds total.
         String logRunReport1 = LocaleUtils.encodeMessage(
            "csSccBatCatLogMessageCategorizerRunComplete", null);
         runReport += LocaleResources.localizeMessage(logRunReport1, m_userCxt)+"\r\n\r\n";
         String logRunReport2 = LocaleUtils.encodeMessage(
            "csSccBatCatLogMessageTotalDocumentsProcessed", null, Integer.valueOf(total));
         runReport += LocaleResources.localizeMessage(logRunReport2, m_userCxt)+"\r\n";
         String logRunReport3 = LocaleUtils.encodeMessage(
            "csSccBatCatLogMessageUpdated", null, Integer.valueOf(docCompleted));
         runReport += LocaleResources.localizeMessage(logRunReport3, m_userCxt)+"\r\n";
         String logRunReport4 = LocaleUtils.encodeMessage(
            "csSccBatCatLogMessageErrors", null, Integer.valueOf(docErrors));
         runReport += LocaleResources.localizeMessage(logRunReport4, m_userCxt)+"\r\n";
         String logRunReport5 = LocaleUtils.encodeMessage(
            "csSccBatCatLogMessageCheckedOut", null, Integer.valueOf(docCheckedOut));
         runReport += LocaleResources.localizeMessage(logRunReport5, m_userCxt)+"\r\n";
         // endRun logs this report and closes the log before the report is shown on the panel.
         endRun(runReport);
      }
   }

   /**
    * Normal termination of the run. Clean up all allocated resources
    * and report the final stats.
    *
    * @param msg the close message (puts in log and as dialog message).
    */
   protected void endRun(String msg)
   {
      // abortRun is the shared cleanup; endRun adds only the stats display, so the order is log,
      // close, temp cleanup, mark inactive, then show the stats.
      abortRun(msg);
      m_reportProgress.reportFinalStats(m_threadTitle, msg);
   }

   /**
    * Abnormal termination of the run. Clean up all allocated resources
    * and report the error.
    *
    * @param msg the close message (puts in log and as dialog message).
    */
   protected void stopRun(String msg)
   {
      // The caller gave us our message already in the right language.
      trace(false, "stopRun", msg);
      // The message is logged before endLog closes the writer, so the reason for stopping is the
      // log's last line.
      writeLog(msg);
      endLog();
      try
      {
         endBatchLoaderControlFile();
      }
      catch (Exception e)
      {
         trace(false, "stopRun", "Exception "+e+" closing control file");
      }
      cleanupTempFiles();
      // The panel is marked inactive before the error dialog is raised.
      m_reportProgress.showCategorizerThreadActive(false);
      m_reportProgress.reportError(m_threadTitle, msg);
   }

   /**
    * Prompt the user to continue run - return false if they say
    * "no".
    *
    * @param msg the message for the dialog
    */
   protected boolean warnAbortRun(String msg)
   {
      trace(false, "warnAbortRun", msg);
      writeLog(msg);
      // reportWarning returns true when the user chooses to go on with the run.
      if(m_reportProgress.reportWarning(m_threadTitle, msg))
      {
         // User wants to continue.
         return true;
      }
      else
      {
         // User wants to stop.
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatAbortRunUserRequest", null);
         // On "no", stopRun does all the cleanup, so a caller only has to return when this method
         // gives false.
         stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
         return false;
      }
   }

   /**
    * Clean up all allocated resources at the end of the run
    * and mark the categorizer thread as no longer active.
    *
    * @param msg the close message (puts in log).
    */
   protected void abortRun(String msg)
   {
      // The caller gave us our message already in the right language.
      writeLog(msg);
      endLog();
      cleanupTempFiles();
      m_reportProgress.showCategorizerThreadActive(false);
   }

   /**
    * Fetch the metadata of the given document revision via the
    * DOC_INFO service.
    */
   protected DataBinder getDocMetadata(String dID,
                                 String dSecurityGroup,
                                 String dDocAccount)
   {
      DataBinder db = new DataBinder();
      Properties p = new Properties();

      p.put("dID",            dID);
      p.put("dSecurityGroup", dSecurityGroup);
      // A null account becomes an empty string because Properties, being a Hashtable, throws
      // NullPointerException on a null value.
      if (dDocAccount != null)
         p.put("dDocAccount",    dDocAccount);
      else
         p.put("dDocAccount",    "");
      db.setLocalData(p);

      // Execute the service.
      try
      {
         // DOC_INFO fills the same binder in place, including the DOC_INFO result set and the
         // local data that reorgMetadata reads.
         AppLauncher.executeService("DOC_INFO", db);
         return db;
      }
      catch(ServiceException se)
      {
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatLogErrUnexExceptionFromDocInfo", null, se);
         stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
         return (null);
      }
   }

   /**
    * Call the categorizer service for the given document.
    */
   protected boolean categorizeDoc(String dID,
                                 String dSecurityGroup,
                                 String dDocAccount,
                                 DataBinder catBinder)
   {
      // Logging before the call means that, if the service fails, the log shows which dID was
      // being categorized.
      String logMsg = LocaleUtils.encodeMessage(
                                "csSccBatCatLogMessageCallingCategorizeServiceForDID",
                                null, dID);
      writeLog(LocaleResources.localizeMessage(logMsg, m_userCxt));

      // Identity keys are put after reorgMetadata filled the binder, so they replace any field
      // value of the same name; the binder keeps them for UPDATE_DOCINFO as well.
      catBinder.putLocal("dID", dID);
      catBinder.putLocal("dSecurityGroup", dSecurityGroup);
      if (dDocAccount != null)
         catBinder.putLocal("dDocAccount", dDocAccount);
      else
         catBinder.putLocal("dDocAccount", "");

      // Execute the service.
      try
      {
         AppLauncher.executeService("SCC_CATEGORIZE_DID", catBinder);
      }
      catch(ServiceException se)
      {
         // A literal "SCC_SE_PREFIX" at the start of the message is cut off, so "SCC_SE_PREFIXbad
         // input" becomes "bad input"; an empty message is replaced by the binder's StatusMessage.
         String se_msg = se.getMessage();
         if (se_msg.startsWith("SCC_SE_PREFIX"))
            m_errMsg = se_msg.substring("SCC_SE_PREFIX".length());
         else
            m_errMsg = se_msg;
         if (se_msg.length() == 0)
            m_errMsg = catBinder.getLocal("StatusMessage");
         return false;
      }

      // Make sure we got what we needed.
      String catStatus = catBinder.getLocal("SCC_STATUS");
      if (!catStatus.equals("SCC_OK"))
      {
         String errMsg = LocaleUtils.encodeMessage(
                        "csSccBatCatErrCategorizeServiceCallFailedForDID",
                        null, dID, catStatus);
         m_errMsg = LocaleResources.localizeMessage(errMsg, m_userCxt);
         return false;
      }
      return true;
   }

   /**
    * Re-org the metadata into a set of key-value pairs and put as much
    * as possible into an object that can be used as the payload in our
    * service call to the RenreNo component.
    */
   protected DataBinder reorgMetadata(DataResultSet fieldNames, DataBinder docData)
   {
      // Get the metadata portion of the results.
      DataResultSet docMetadata = (DataResultSet)docData.getResultSet("DOC_INFO");
      // All lookups below read the first row of DOC_INFO, the row for the requested revision.
      docMetadata.first();
      // Put the local data into a temp Properties container
      // for easier access.
      Properties docLocalData = docData.getLocalData();

      // Create our new binder for the catergorizer service.
      DataBinder catBinder= new DataBinder();

      // For each metadata field, check our local data object for
      // a corresponding value. If not present, get the field
      // value from the DOC_INFO query.
      fieldNames.first();
      // fieldNames is rewound above and stepped once per pass, so each listed name is handled
      // exactly once.
      while (fieldNames.isRowPresent())
      {
         String fieldName = fieldNames.getStringValue(0);
         FieldInfo fi = new FieldInfo();
         // Every listed field must be a DOC_INFO column; one unknown name stops the run and
         // returns null.
         if (!docMetadata.getFieldInfo(fieldName, fi))
         {
            String errMsg = LocaleUtils.encodeMessage(
                                       "csSccBatCatErrUnknownMetadataField", null, fieldName);
            stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
            return null;
         }
         String mdVal = docMetadata.getStringValue(fi.m_index).trim();
         String val = (String)docLocalData.get(fieldName);
         if (val != null)
            catBinder.putLocal(fieldName, val);
         else
            catBinder.putLocal(fieldName, mdVal);
         fieldNames.next();
      }
      return catBinder;
   }

   /**
    * Update the metadata of the given document via the
    * UPDATE_DOCINFO service.
    */
   protected int updateDocInfo(DataBinder catBinder)
   {
      // catBinder is our new binder for the UPDATE_DOCINFO service.
      Properties p = catBinder.getLocalData();
      // Handle case of dDocAccount not being set.
      if (p.get("dDocAccount") == null)
         p.put("dDocAccount", "");
      // Use the local service to update the metadata.
      try
      {
         // UPDATE_DOCINFO receives the identity keys added by categorizeDoc along with the values
         // the categorizer returned.
         AppLauncher.executeService("UPDATE_DOCINFO", catBinder);
      }
      catch (ServiceException se)
      {
         // The exception's localized message is kept for run to log or show, and STS_ERR tells run
         // the update failed.
         m_errMsg = new String(se.getLocalizedMessage());
         return STS_ERR;
      }
      return STS_OK;
   }

   /**
    * Write the given fields and values to the control file
    * used for bulk update of dDocument metadata information.
    * Entries are limited to those fields that have values in the
    * supplied binder. Fields not in the binder are ignored.
    *
    * @param fieldProps the list of field properties desired.
    * @param docBinder the object containing the collected values.
    */
   protected boolean writeUpdateEntry(DataResultSet fieldProps,
                                 DataBinder docBinder)
   {
      try
      {
         // Tell BatchLoader we're doing an Update.
         writeBatchLoaderControlFileRecord("Action=update");

         // Get the metadata field names.
         fieldProps.first();
         while (fieldProps.isRowPresent())
         {
            String fldName = fieldProps.getStringValue(0);

            // Get the value from the caller-provided metadata.
            String fldVal = docBinder.getLocal(fldName);
            // The cursor must be moved before continue, or the loop would stay on the same row
            // forever.
            if (fldVal == null)
            {
               // Value not set in the binder, ignore the field.
               fieldProps.next();
               continue;
            }

            // Values are written as they are in the binder, with line breaks turned into spaces.
            writeBatchLoaderControlFileRecord(fldName+"="+fldVal.replace('\r', ' ').replace('\n', ' '));
            fieldProps.next();
         }
         // Tell BatchLoader we're done.
         writeBatchLoaderControlFileRecord("<<EOD>>");
      }
      catch (Exception e)
      {
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatErrUnexExceptionDuringWriteUpdateEntry", null, e);
         // Any write failure stops the whole run here, and false tells run to return.
         stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
         return false;
      }

      return true;
   }

   /**
    * Sets a flag that will stop the run at the next opportunity.
    */
   public void requestAbort()
   {
      // The panel state is set to 2 and the flag raised; the loop notices the flag at its next
      // document.
      m_reportProgress.setCategorizerState((short) 2);
      m_abortRequested = true;

      // m_blf is null until the worklist is done, so this only reaches a BatchLoader that has
      // already started.
      if (m_blf != null)
         m_blf.setIsExiting(true);
   }

   /**
    * Test the beginning of each file to make sure the first character is <b>&lt;</b>.
    * If it is, we don't do anything. If it is NOT we create an output file with
    * a new name and the contents of the old file minus the preceding whitespace.
    * This modified file is then established as the one to process.
    */
   private String sniffAndStripXML(String convertedDoc)
   {
      FileInputStream fis        = null;
      InputStreamReader isr      = null;
      FileOutputStream fos       = null;
      OutputStreamWriter osw     = null;

      try
      {
         // A missing file stops the whole run rather than just skipping the document.
         fis = new FileInputStream(new File(convertedDoc));
      }
      catch(FileNotFoundException fnf)
      {
         // No file! This run is dead!
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatErrUnexExceptionDuringWriteUpdateEntry", null, fnf, convertedDoc);
         stopRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
         return null;
      }

      // A reader without a charset decodes with the platform default, and counting is in
      // characters, which the later skip uses.
      isr = new InputStreamReader(fis);
      char c[] = new char[1];
      int whitespaceCount = 0;

      // Skip until we get the first non-whitespace character.
      try
      {
         while (true)
         {
            // An empty or all-whitespace file gives the user a warning, and null is returned.
            if (isr.read(c) == -1)
            {
               // End of file reached before any non-whitespace character.
               String errMsg = LocaleUtils.encodeMessage(
                  "csSccBatCatErrUnexEndOfFileReadingXMLDocument", null, convertedDoc);
               warnAbortRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
               return null;
            }

            // The count stops at the first non-whitespace character; for a file starting "\n\n
            // <doc>" it is 4.
            if (!SccUtils.isWhitespace(c[0]))
            {
               isr.close();
               fis.close();
               break;
            }
            whitespaceCount += 1;
         }
      }
      catch(IOException ioe)
      {
         // Not much we can do to recover from this.
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatErrUnexExceptionReadingXMLDocument", null, ioe, convertedDoc);
         warnAbortRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
         return null;
      }

      // If there was no whitespace at the beginning of the file,
      // we just return the original name.
      if (whitespaceCount == 0)
      {
         // With no leading whitespace the original path is returned and no temp file is made.
         return convertedDoc;
      }

      /***************************
       In order to prevent name collisions with EXISTING files, here
       we must append <b>SNIFF_AND_STRIP_SUFFIX</b> until there is
       no such filename in existance.
      ***************************/
      String strippedDoc = convertedDoc + SNIFF_AND_STRIP_SUFFIX;
      boolean fnf_done = false;
      // Each candidate name is probed by opening it; FileNotFoundException means the name is free
      // and ends the loop.
      while (!fnf_done)
      {
         try
         {
            fis = new FileInputStream(strippedDoc);
            fis.close();
            strippedDoc += SNIFF_AND_STRIP_SUFFIX;
         }
         catch (FileNotFoundException fnf)
         {
            fis = null;
            fnf_done = true;
         }
         catch (IOException ioe)
         {
            // Not much we can do to recover from this.
            String errMsg = LocaleUtils.encodeMessage(
               "csSccBatCatErrUnexExceptionReadingXMLDocument", null, ioe, convertedDoc);
            warnAbortRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
            return null;
         }
      }

      // Copy the file. Need to close the original.
      // The keyword here is simple. We don't test for any additional
      // problems in the file other than the top level. The reader will
      // catch problems when reading the metadata stream.
      try
      {
         int num;
         char[] cRead = new char[256];
         fis = new FileInputStream(convertedDoc);
         isr = new InputStreamReader(fis);
         fos = new FileOutputStream(strippedDoc);
         osw = new OutputStreamWriter(fos);

         // Skip the white space.
         isr.skip(whitespaceCount);

         // Write the rest of the files.
         while(true)
         {
            // Chunks of up to 256 characters are copied, and only num of them are written, since
            // the last chunk is usually partial.
            num = isr.read(cRead);
            if (num == -1)
            {
               // done, close everything
               isr.close();
               fis.close();
               osw.flush();
               osw.close();
               fos.close();
               break;
            }
            osw.write(cRead, 0, num);
         }
      }
      catch (IOException e)
      {
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatErrUnableStripCopyXMLDocument", null, convertedDoc, strippedDoc);
         warnAbortRun(LocaleResources.localizeMessage(errMsg, m_userCxt));
         return null;
      }
      // Register the modified file for cleanup.
      // We return the modified file and not the original.
      addTempFile(strippedDoc);
      return strippedDoc;
   }

   /**
    * Start the BatchLoader control file.
    */
   protected void startBatchLoaderControlFile(String controlFilename)
                  throws Exception
   {
      // An empty name leaves the writer null, which makes every later record write do nothing.
      if (controlFilename == null || controlFilename.length() == 0)
      {
         m_fwBatchControl = null;
         return;
      }

      // FileWriter replaces any existing file of this name and writes in the platform's default
      // encoding.
      m_fwBatchControl = new FileWriter(controlFilename);
   }

   /**
    * Write a record to the BatchLoader control file.
    */
   protected void writeBatchLoaderControlFileRecord(String directive)
                  throws Exception
   {
      if (m_fwBatchControl == null)
         return;

      // I/O errors are not caught here; they pass to the caller, which decides whether the run
      // stops.
      m_fwBatchControl.write(directive, 0, directive.length());
      m_fwBatchControl.write(EOL, 0, EOL.length());
   }

   /**
    * End output to BatchLoader control file.
    */
   protected void endBatchLoaderControlFile()
                  throws Exception
   {
      if (m_fwBatchControl == null)
         return;

      // Flushing before close pushes any buffered records to disk.
      m_fwBatchControl.flush();
      m_fwBatchControl.close();
      m_fwBatchControl = null;
   }

   /**
    * Save file for later deletion - use this method (instead of deleting
    * it immediately) to avoid problems in <b>run( )</b> with the request
    * pointer pointing to a non-existent file.
    */
   protected void addTempFile(String file)
   {
      // m_tempFiles must already exist, which it does once cleanupTempFiles has run at the start
      // of run.
      m_tempFiles.addElement(file);
   }

   /**
    * Delete all the temporary files we created during the run.
    */
   protected void cleanupTempFiles()
   {
      if (m_tempFiles != null)
      {
         String fileOrDir;
         File f;
         // Paths that no longer exist are skipped; files go through FileUtils.deleteFile and
         // directories are deleted recursively, with a directory failure logged and the loop going
         // on.
         for(int idx=0, count=m_tempFiles.size(); idx<count; idx++)
         {
            fileOrDir = m_tempFiles.elementAt(idx);
            f = new File(fileOrDir);
            if (f.exists())
            {
               if (f.isFile())
                  FileUtils.deleteFile(fileOrDir);
               else
                  try
                  {
                     FileUtils.deleteDirectory(f, true);
                  }
                  catch(Exception e)
                  {
                     String errMsg = LocaleUtils.encodeMessage(
                        "csSccBatCatErrUnexExceptionDeletingTempFilesDirectory", null, e);
                     writeLog(LocaleResources.localizeMessage(errMsg, m_userCxt));
                  }
            }
         }
      }
      // The list is always replaced with an empty one, so a second call deletes nothing and new
      // temp files start a fresh list.
      m_tempFiles = new Vector<String>();
   }

   /**
    * Open a log file. Will display a message in the status field if
    * file cannot be created/opened.
    *
    * @see #writeLog
    * @see #endLog
    */
   protected boolean startLog(String logFilename)
   {
      // No name means no log, and this still counts as success.
      if (logFilename == null || logFilename.length() == 0)
      {
         m_fwLog = null;
         return true;
      }

      try
      {
         // FileWriter overwrites any existing log of the same name.
         m_fwLog = new FileWriter(logFilename);
      }
      catch (Exception e)
      {
         // The plain English text goes to the trace output, while the user sees the localized
         // version.
         String msg = "Unexpected Exception "+e+" opening log file "+logFilename;
         trace(false, "startLog", msg);
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatErrUnexExceptionCreatingLogFile", null, e, logFilename);
         m_reportProgress.reportError(
            m_threadTitle, LocaleResources.localizeMessage(errMsg, m_userCxt));
         return false;
      }

      return true;
   }

   /**
    * Write the next message to the log. Does nothing if no
    * log has been started.
    *
    * @see #startLog
    * @see #endLog
    */
   protected boolean writeLog(String logMsg)
   {
      // Without a log, writing counts as success.
      if (m_fwLog == null)
         return true;

      try
      {
         // Each message becomes one CR LF line; on failure the error is reported and false
         // returned.
         m_fwLog.write(logMsg, 0, logMsg.length());
         m_fwLog.write(EOL, 0, EOL.length());
      }
      catch (Exception e)
      {
         String msg = "Exception "+e+" closing output file.";
         trace(false, "writeLog", msg);
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatErrUnexExceptionClosingOutputFile", null, e);
         m_reportProgress.reportError(m_threadTitle, errMsg);
         return false;
      }
      return true;
   }

   /**
    * Close the log file. Does nothing if no file has been started.
    *
    * @see #startLog
    * @see #writeLog
    */
   protected boolean endLog()
   {
      if (m_fwLog == null)
         return true;

      try
      {
         // Flush comes first so buffered lines reach the file before it is closed.
         m_fwLog.flush();
         m_fwLog.close();
         m_fwLog = null;
      }
      catch (Exception e)
      {
         String msg = "Exception "+e+" closing log file";
         trace(false, "endLog", msg);
         String errMsg = LocaleUtils.encodeMessage(
            "csSccBatCatErrUnexExceptionClosingOutputFile", null, e);
         m_reportProgress.reportError(m_threadTitle, errMsg);
         return false;
      }
      return true;
   }

   /***********************************************************
    * debug code
    ***********************************************************/
   protected void dumpBinder(String name, DataBinder db)
   {
      // The binder is written as name.hda under the renreno folder of the app data
      // directory; a serialization failure is ignored.
      String binderDump = name + ".hda";
      String dir = DirectoryLocator.getAppDataDirectory() + "renreno/";
      System.out.println("SccBatchCategorizeExistingThread.computeSuggestedMetadata( ) - DEBUG - Dumping m_binder to " + dir + binderDump);
      try
      {
         ResourceUtils.serializeDataBinder(dir, binderDump, db, true, false);
      }
      catch (ServiceException e)
      {
      }
   }

   public static Object idcVersionInfo(Object arg)
   {
      // Returns a fixed release-info string built from a literal.
      return "releaseInfo=dev,releaseRevision=" + "$Rev: 96492 $";
   }
   protected void trace(String msg)
   {
      // Shows the message in a dialog instead of the trace log; it needs setup to have run and the
      // panel's parent frame to be a SccBatchCategorizerFrame.
      MessageBox.doMessage(m_parent.m_parentFrame.m_appHelper, msg, 1);
   }

   protected void trace(boolean force, String caller, String msg)
   {
      // getClass() gives the runtime class, so the prefix reads like
      // "renreno.SccBatchCategorizeExistingThread.run( ) - Got 8 docs to do.".
      String origin = getClass().getName() + "." + caller + "( )";
      String fullMsg = origin + " - " + msg;
      Report.trace("renreno", fullMsg, null);
      // force also echoes the line to standard output; every call in this class passes false.
      if (force)
         System.out.println(fullMsg);
   }

}
