/*
 * Service handler methods for a FOIA annual report and for a one-time archive import.
 * setFOIAAnnualReportDates puts the ODBC-formatted start of the current and previous year into the
 * binder. processFOIAAnnualReportData reads four result sets that must already be in the binder
 * and condenses them into a one-row ReportData result set of counts, sums and averages.
 * importFOIAArchive runs the archive and bundle import through SolroRexInstallFilter, guarded by a
 * process-wide environment flag so that only one import in this JVM runs at a time, and sets
 * pageTitle to report the outcome.
 */
package solrorex;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import relatedcontent.RelatedServiceHandler;

public class SolroRexHandler extends ServiceHandler
{
    
    public void setFOIAAnnualReportDates() throws ServiceException
    {
        // The year comes from the JVM's default time zone and locale.
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int previousYear = currentYear - 1;
        //Set beginning and ending dates for annual report (January 1 of the previous and current year)
        Date parsedDate = LocaleResources.parseDate("01/01/" + Integer.toString(currentYear), m_service);
        // xRecordFilingDate gets the current year's start and xRecordFilingDate2 the previous
        // year's, both as ODBC date strings.
        m_binder.putLocal("xRecordFilingDate", LocaleUtils.formatODBC(parsedDate));
        parsedDate = LocaleResources.parseDate("01/01/" + Integer.toString(previousYear), m_service);
        m_binder.putLocal("xRecordFilingDate2", LocaleUtils.formatODBC(parsedDate));
    }

    public void processFOIAAnnualReportData()
    {
        // A missing result set stays null here and makes the getNumRows calls below throw
        // NullPointerException.
        DataResultSet currentRequests = (DataResultSet)m_binder.getResultSet("FoiaCurrentRequests"); 
        DataResultSet deniedRequests = (DataResultSet)m_binder.getResultSet("FoiaDeniedRequests"); 
        DataResultSet appealedRequests = (DataResultSet)m_binder.getResultSet("FoiaAppealedRequests"); 
        DataResultSet previousRequests = (DataResultSet)m_binder.getResultSet("FoiaPreviousPendingRequests"); 

        // Only the current requests are scanned row by row; the other three sets contribute just
        // their row counts.
        int numberOfRequests = currentRequests.getNumRows();
        int numberDenied = deniedRequests.getNumRows();
        int numberAppealed = appealedRequests.getNumRows();
        int numberPreviousPending = previousRequests.getNumRows();
        int numberOfProcessedRequests = 0;
        int totalFeesCollected = 0;
        int totalTimeStaffAllocated = 0;
        int totalAmountSpent = 0;
        long meanProcessingTime = 0;
        long totalProcessingTimes = 0;
        int numberProcessed = 0;

        Vector processingTimes = new Vector();
        
        currentRequests.first();
        
        while(currentRequests.isRowPresent())
        {
            Date xRecordFilingDate    = ResultSetUtils.getDateValue(currentRequests, "xRecordFilingDate");
            Date xFOIARequestWfExitDate = ResultSetUtils.getDateValue(currentRequests, "xFOIAReqWorkflowExitDate");
            // A non-empty final disposition counts the row as processed, whether or not it has a
            // workflow exit date.
            String finalResult = ResultSetUtils.getValue(currentRequests, "foiaCol_105");  //Final Disposition
            
            if (finalResult != null && finalResult.length() > 0)
                numberProcessed++;
            
            //if the request is processed
            if (xFOIARequestWfExitDate != null)
            {
                // Date.compareTo gives only the sign (-1, 0 or 1), not a duration; it only gates
                // whether the millisecond difference below is added, so exit dates before the
                // filing date stay out of the mean. A row with an exit date but no filing date
                // makes this call throw.
                int processingTime = xFOIARequestWfExitDate.compareTo(xRecordFilingDate);
                processingTimes.add(processingTime); 
                if (processingTime >= 0)
                {
                    numberOfProcessedRequests++;
                    totalProcessingTimes +=  xFOIARequestWfExitDate.getTime() - xRecordFilingDate.getTime();
                }
            }
            // Fees, staff time and spending are summed as ints, with 0 passed as the default when
            // a value does not parse.
            totalFeesCollected += NumberUtils.parseInteger(ResultSetUtils.getValue(currentRequests, "foiaCol_18"), 0);
            totalTimeStaffAllocated += NumberUtils.parseInteger(ResultSetUtils.getValue(currentRequests, "foiaCol_19"), 0);
            totalAmountSpent += NumberUtils.parseInteger(ResultSetUtils.getValue(currentRequests, "foiaCol_20"), 0); 
            currentRequests.next();
        }

        double averageStaffAllocated = 0;
        // The staff average divides by rows with a final disposition, not by all rows; with none
        // it stays 0 instead of dividing by zero. Example: 30 staff units over 4 such rows gives
        // 7.5.
        if (numberProcessed > 0)
            averageStaffAllocated = (double)totalTimeStaffAllocated/numberProcessed;
        
        double meanProcessingDays = 0;
        if (numberOfProcessedRequests > 0) {
            // Integer division truncates the mean to whole milliseconds before it is converted to
            // days. Example: requests taking 2 and 3 days sum to 432000000 ms, a mean of 216000000
            // ms, which gives 2.5 days.
            meanProcessingTime = totalProcessingTimes/numberOfProcessedRequests;
            //milliseconds per day
            meanProcessingDays = meanProcessingTime/86400000.0; 
        }
        
        // Column order must match the order of the values added to newRow below, since addRow maps
        // them by position.
        DataResultSet drset = new DataResultSet(new String[] {"numberOfRequests", "numberDenied", "numberAppealed", 
                "numberPreviousPending", "numberOfProcessedRequests", "totalFeesCollected", "averageStaffAllocated", 
                "totalAmountSpent", "meanProcessingDays" });

        Vector newRow = new Vector();
        
        newRow.add(numberOfRequests);
        newRow.add(numberDenied);
        newRow.add(numberAppealed);
        newRow.add(numberPreviousPending);
        // The numberOfProcessedRequests column receives numberProcessed, the count of rows with a
        // final disposition.
        newRow.add(numberProcessed);
        newRow.add(totalFeesCollected);
        newRow.add(averageStaffAllocated);
        newRow.add(totalAmountSpent);
        newRow.add(meanProcessingDays);
        
        drset.addRow(newRow);
        
        m_binder.addResultSet("ReportData", drset);         
    }
    
    /**
     * Static and synchronized, so the check and the set of the flag happen as one step across all
     * handler instances in this JVM. Returns false when another import already holds the flag.
     */
    private static synchronized boolean beginImportFOIAArchive()
    {
        if (SharedObjects.getEnvValueAsBoolean("runningImportFOIAArchive", false))
            return false;
        SharedObjects.putEnvironmentValue("runningImportFOIAArchive", "true");
        return true;
    }

    public void importFOIAArchive() throws DataException, ServiceException
    {
        // Only the caller that set the flag imports; the others go straight to the wait loop
        // below.
        if (beginImportFOIAArchive())
        {
            try
            {
                synchronized (this)
                {
                    SolroRexInstallFilter foiaInstallFilter = new SolroRexInstallFilter();
                    // initPaths must run before the imports, because it fills the zip paths that
                    // they read.
                    foiaInstallFilter.initPaths();
                    int retval = foiaInstallFilter.doArchiveImport(m_workspace);
                    // doArchiveImport returns -1 when the archiver stays busy through all its
                    // retries; the bundle import and the follow-up steps are then skipped, and the
                    // title asks for a later import.
                    if (retval==0)
                    {
                        foiaInstallFilter.doCmuImport(m_workspace);
                        
                        //Reload Relationship Options
                        RelatedServiceHandler rsh = (RelatedServiceHandler)m_service.getHandler("relatedcontent.RelatedServiceHandler");
                        rsh.reloadLinkTypesOptionLists();
                        
                        Vector<String> paramsRefreshCache = new Vector<String>();
                        paramsRefreshCache.add("metadata");
                        paramsRefreshCache.add("dynamicqueries");
                        m_service.doCodeWithActionParameters("refreshCache", paramsRefreshCache);
                        
                        //Set "MetaDefaults_ImportFOIAArchive" to "on"
                        String catMetaDir = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
                        // The directory is created if needed and reserved around the
                        // read-modify-write of the status file; the finally block releases it even
                        // when serialization throws.
                        FileUtils.checkOrCreateDirectoryPrepareForLocks(catMetaDir, 1, true);
                        FileUtils.reserveDirectory(catMetaDir);
                        try
                        {
                            DataBinder setupStatusBinder = new DataBinder();
                            // The two calls differ only in the fourth argument, and the local is
                            // set between them, so the stored file ends up with
                            // MetaDefaults_ImportFOIAArchive set to "on".
                            ResourceUtils.serializeDataBinder(catMetaDir, "RmaInitialSetupStatus.hda", setupStatusBinder, false, false);
                            setupStatusBinder.putLocal("MetaDefaults_ImportFOIAArchive", "on");
                            ResourceUtils.serializeDataBinder(catMetaDir, "RmaInitialSetupStatus.hda", setupStatusBinder, true, false);
                        }
                        finally
                        {
                            FileUtils.releaseDirectory(catMetaDir);
                        }

                        m_binder.putLocal("pageTitle", "wwImportedFOIAArchive");
                    }
                    else
                    {
                        m_binder.putLocal("pageTitle", "csImportFOIAArchiveLater");
                    }
                }
            } finally
            {
                // Cleared even when the import throws, so later calls are not locked out. Because
                // it is cleared before the wait loop, that loop ends at once for the caller that
                // did the import.
                SharedObjects.removeEnvironmentValue("runningImportFOIAArchive");
            }
        }
        //Wait while another import is running
        int iterations = 0;
        // Callers that found the flag set poll every 2 seconds for at most 500 rounds, about 1000
        // seconds. The pre-increment stops the count at the round where the limit is passed.
        while (SharedObjects.getEnvValueAsBoolean("runningImportFOIAArchive", false) && ++iterations <= 500)
        {
            try
            {
                m_binder.putLocal("pageTitle", "wwImportedFOIAArchive");
                Thread.sleep(2000);
            }
            catch (Exception ignore)
            {
                // An interrupt or any other exception ends the wait early, and the title already
                // set stays.
                break;
            }
        }
    }
    
    /**
     * Get component compilation version information.
     *
     * @param appObj ignored
     * @return the version information
     */
    public static Object idcVersionInfo(Object appObj )
    {   
      // Returns a fixed string; the argument is not used.
      return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
    }    
}
