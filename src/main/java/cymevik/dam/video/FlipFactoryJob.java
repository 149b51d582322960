/*
 * Runs video jobs through a FlipFactory server by exchanging files. The native file is copied into
 * a staging directory and a request XML is written. The job's settings are then saved as <dID>.hda
 * in the current-jobs directory, so a later run can find an unfinished job and resume it rather
 * than submit it again. isNewJob loads that saved record, checks it against this job and, when the
 * factory already has the request, adopts the saved settings. markJobComplete moves the record
 * into the completed-jobs directory. cleanupJob deletes the staged, request and result files and
 * then that record, and loadCompletedSavedJobs rebuilds jobs from the completed directory so their
 * cleanup can be retried.
 */
package cymevik.dam.video;

import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.util.IdcMessageUtils;
import zendatra.util.IdcVector;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * Video job that is submitted to a FlipFactory server.
 */
public class FlipFactoryJob extends BasicVideoJob
{
    protected DataResultSet m_jobData;
    /**
     * Computed once, when the class loads, from the system bin directory; isNewJob still checks it
     * so that jobs saved there before are picked up.
     */
    protected static final String LEGACY_CURRENT_JOBS_DIR = SystemUtils.getBinDir() + "/vmJobs/";

    public FlipFactoryJob(TranscodeVideoManager manager, String dID,
        String nativeFile, String factory, String inDir)
    {
        super(manager, dID, nativeFile, factory, inDir);
        // This runs for every instance, including the ones getSavedJobEx builds from saved
        // records.
        cleanupLegacyDirs();
    }
    
    /**
     * Sets the result directory as seen by the refinery and as seen by the
     * factory; the factory context falls back to the refinery context.
     * @param jobResultDirRefineryContext
     * @param jobResultDirFactoryContext
     */
    @Override
    public void setResultDirWithContext(
    		String jobResultDirRefineryContext, String jobResultDirFactoryContext)
    {
        m_jobResultDirRefineryContext = jobResultDirRefineryContext;
        if(jobResultDirFactoryContext != null)
        {
            m_jobResultDirFactoryContext = jobResultDirFactoryContext;
        }
        else
        {
            m_jobResultDirFactoryContext = m_jobResultDirRefineryContext;
        }
        // The response path is the refinery result directory plus the job ID plus ".xml", with no
        // separator added: result dir "/r/" and job ID "abc" give "/r/abc.xml".
        m_factoryResponseXml = m_jobResultDirRefineryContext + m_jobID + ".xml";        
    }
    
    @Override
    public boolean sumbitJobToFactory()
            throws ServiceException, IOException
    {
        // When isNewJob finds an earlier submission it copies that job's settings into this object
        // and returns false, and this method then returns true without copying or writing
        // anything.
        m_isNewJob = isNewJob();
        if(m_isNewJob)
        {
            // The media is copied before the request is written, so the factory never sees a
            // request whose input file is missing. A failed copy returns false with no request and
            // no saved job data.
            boolean copyOK = copyToStaging();
            if(!copyOK)
            {
            	return false;
            }
            Report.trace("refinery", "writing request", null); //$NON-NLS-1$ //$NON-NLS-2$
            m_manager.writeLogEntry(IdcMessageUtils.lc("csWrittingFactoryRequestFile", // $NON-NLS-1$
				new Object [] {m_jobInDir, m_jobFactory}));
            writeRequest();
            // Job data is saved last, so a .hda record exists only for a job whose request has
            // been written.
            saveJobData();
        }
       
        return true;
    }

    @Override
    protected  boolean cleanupJob()
    {
        boolean allClean = true;
        Report.trace("refinery", "Cleaning up FlipFactory Job", null); //$NON-NLS-1$ //$NON-NLS-2$
        try
        {
            //Clean up stage files
            allClean = confirmFileDelete(m_requestXmlPath);
            allClean = confirmFileDelete(buildPathToStagedFile(1)) && allClean;
            //Clean up job results if possible
            if (FileUtils.checkFile(m_factoryResponseXml, true, true) == 0)
            {
                // Fresh, empty sets are made so that readFactoryResults fills them with this
                // response's files only and not with rows left from earlier processing.
                m_manifest = new DataResultSet(F_MANIFEST_COLUMNS);
                m_mediaSet = new DataResultSet(F_MEDIA_RENDITIONS_COLUMNS);
                readFactoryResults();

                boolean cleaned = true;
                int numFrames = m_manifest.getNumRows();
                for (int k = 0; k < numFrames; k++)
                {
                    Vector<String> row = m_manifest.getRowValues(k);
                    // Index 2 is the fileName column of a manifest row, and file names are
                    // relative to the refinery-side result directory.
                    String kfFileName = row.elementAt(2);
                    String kfFilePath = m_jobResultDirRefineryContext + kfFileName;
                    cleaned = confirmFileDelete(kfFilePath);                    
                    if (!cleaned)
                    {
                        allClean = false;
                    }
                }
                
                int numMediaFiles = m_mediaSet.getNumRows();
                for (int m = 0; m < numMediaFiles; m++)
                {
                    Vector<String> row = m_mediaSet.getRowValues(m);
                    // Index 2 is also the fileName column of a media rendition row.
                    String mFile = row.elementAt(2);
                    String mediaPath = m_jobResultDirRefineryContext + mFile;
                    cleaned = confirmFileDelete(mediaPath);						
                    if (!cleaned)
                    {
                        allClean = false;
                    }
                }
            }
            // The response XML is deleted only after every listed file is gone, so a later cleanup
            // can read it again to find the files still left.
            if (allClean)
            {
                allClean = confirmFileDelete(m_factoryResponseXml);
            }
            
        }
        catch (Exception err)
        {
            Report.trace("refinery", null, err);
            allClean = false;
        }
        
        // The completed-job record is removed last and only when everything else succeeded. Until
        // then loadCompletedSavedJobs still returns this job, so its cleanup can be tried again.
        if(allClean)
        {
            allClean = confirmFileDelete(m_completedJobDataFile);
        }
        
        return allClean;
    }
    
    @Override
    public void markJobComplete() throws ServiceException
    {
        //mark job complete locally
        Report.trace("refinery", "marking job complete:" + m_jobID, null); //$NON-NLS-1$ //$NON-NLS-2$
        // The record is copied into the completed directory before the current copy is deleted, so
        // an exception during the copy leaves the current record in place.
        FileUtils.checkOrCreateDirectory(FileUtils.getDirectory(m_completedJobDataFile),
            99);
        FileUtils.copyFile(m_currentJobDataFile,
            m_completedJobDataFile);
        FileUtils.deleteFile(m_currentJobDataFile);
    }

    @Override
    protected  boolean isNewJob() throws ServiceException
    {
        //Check if job is already in process
        int jobSaved = FileUtils.checkFile(LEGACY_CURRENT_JOBS_DIR + m_dID + ".hda", //$NON-NLS-1$
            true, true);
        // A record in the legacy directory takes precedence, and m_currentJobsDir is switched
        // there so that getSavedJob reads that same file.
        if(jobSaved == 0)
        {
            m_currentJobsDir = LEGACY_CURRENT_JOBS_DIR;
        }
        else
        {
            jobSaved = FileUtils.checkFile(m_currentJobDataFile,
                true, true);
        }

        if(jobSaved == 0)
        {
            FlipFactoryJob savedJob = getSavedJob(m_dID);
            boolean isSameJobData = equals(savedJob);
            // A saved record that does not match this job, or whose staged file is gone, falls
            // through and the job is submitted again.
            if(isSameJobData)
            {
                boolean isNewJob = true;
                int requestXmlStatus = FileUtils.checkFile(savedJob.m_requestXmlPath,
                    true, false);

                // A non-zero status means the request XML is gone, which is taken to mean the
                // factory picked it up. A request still present means the factory has not taken it
                // yet, so the existing submission is kept and not resent.
                if(requestXmlStatus != 0)
                {
                    // request was picked up, wait for the response
                    int timeIter = 1;
                    int responseXmlStatus;
                    int SECONDS_TO_WAIT = 15;
                    // The loop polls once a second. timeIter starts at 1 and the loop stops at 15,
                    // so at most 14 sleeps (about 14 seconds) pass before the job is treated as
                    // new and submitted again.
                    do
                    {
                        responseXmlStatus = FileUtils.checkFile(savedJob.m_factoryResponseXml,
                            true, false);
                        if(responseXmlStatus == 0)
                        {
                            isNewJob = false;
                        }
                        else
                        {
                            timeIter++;
                            SystemUtils.sleep(1000);
                        }
                    }
                    while(isNewJob && responseXmlStatus != 0 && timeIter < SECONDS_TO_WAIT);
                    if(responseXmlStatus == 0)
                    {
                        isNewJob = false;
                    }
                }
                else
                {
                    isNewJob = false;
                }
                // Adopting every field of the saved job makes later steps use the original job ID,
                // staging and result paths, and data files rather than the ones computed for this
                // instance.
                if(!isNewJob)
                {                   
                    //*********This is not a new job
                    //Init This object
                    m_isNewJob = false;
                    m_dID = savedJob.m_dID;
                    m_nativeFile = savedJob.m_nativeFile;
                    m_jobFileName = savedJob.m_jobFileName;
                    m_jobFactory = savedJob.m_jobFactory;
                    m_jobInDir = savedJob.m_jobInDir;
                    m_jobStageDirRefineryContext = savedJob.m_jobStageDirRefineryContext;
                    m_jobStageDirFactoryContext = savedJob.m_jobStageDirFactoryContext;
                    m_jobResultDirRefineryContext = savedJob.m_jobResultDirRefineryContext;
                    m_jobResultDirFactoryContext = savedJob.m_jobResultDirFactoryContext;
                    m_jobID = savedJob.m_jobID;
                    m_jobCreateTime = savedJob.m_jobCreateTime;
                    m_requestXmlPath = savedJob.m_requestXmlPath;
                    m_currentJobDataFile = savedJob.m_currentJobDataFile;
                    m_completedJobDataFile = savedJob.m_completedJobDataFile;
                    m_factoryResponseXml = savedJob.m_factoryResponseXml;
                    //********This is not a new job								
                    return false;
                }
            }
        }
        //Job does not exist or has to be submitted again
        return true;
    }
    
    protected  boolean copyToStaging()
    {
        Report.trace("refinery", "Copy file...", null); //$NON-NLS-1$ //$NON-NLS-2$
        m_manager.updateStatusMsg(IdcMessageUtils.lc("csCopyMediaFilesProgressBar", new Object[0])); //$NON-NLS-1$
        String jobStagingPath = buildPathToStagedFile(1);
        String ext = FileUtils.getExtension(jobStagingPath);
        // If the staged file is locked, this tries names of the form <base of job ID>#1.<ext>, #2
        // and so on in the staging directory until one is not locked; the search has no upper
        // bound. The job then takes that base name, so the request, the saved record and cleanup
        // name the copy made here.
        boolean stagingVideoLocked = isFileLocked(jobStagingPath);
        if(stagingVideoLocked)
        {
            String name = DosFileUtils.getBaseFileName(m_jobID);
            m_manager.writeLogEntry(IdcMessageUtils.lc("csMediaFileLocked", new Object[0])); //$NON-NLS-1$
            int suffix = 1;
            do
            {
                Report.trace("refinery", //$NON-NLS-1$
                    jobStagingPath + " is locked", null); //$NON-NLS-1$
                jobStagingPath = m_jobStageDirRefineryContext +
                    name + "#" + suffix + "." + ext; //$NON-NLS-1$ //$NON-NLS-2$
                suffix++;
                stagingVideoLocked = isFileLocked(jobStagingPath);
            }
            while(stagingVideoLocked);
            setJobName(name + "#" + (suffix - 1));
            setResultDirWithContext(m_jobResultDirRefineryContext, m_jobResultDirFactoryContext);
        }
        try
        {
            m_manager.writeLogEntry(IdcMessageUtils.lc("csCopyMedia2",
                new Object[] { m_nativeFile, jobStagingPath }));                    
            FileUtils.copyFile(m_nativeFile, jobStagingPath);
            return true;
        }
        catch(ServiceException badCopy)
        {
            m_manager.writeLogEntry(IdcMessageUtils.lc(
                badCopy, "csFatalCopyToStagingError", //$NON-NLS-1$
                new Object[]
                {
                    m_nativeFile, jobStagingPath
                }));
        }
        return false;
    }
    
    protected void saveJobData() throws ServiceException
    {
        // The values are added in the same order as the columns getSavedJobEx reads by name: dID,
        // jobCreateTime, jobID, jobFileName, jobStagingDir, jobInDir, jobResultDir, jobFactory,
        // jobStagingDirFactoryContext, jobResultDirFactoryContext.
        m_jobData = new DataResultSet(F_JOB_COLUMNS);
        Vector<String> row = new Vector<String>();
        row.addElement(m_dID);
        row.addElement(m_jobCreateTime);
        row.addElement(m_jobID);
        row.addElement(m_jobFileName);
        row.addElement(m_jobStageDirRefineryContext);
        row.addElement(m_jobInDir);
        row.addElement(m_jobResultDirRefineryContext);
        row.addElement(m_jobFactory);
        row.addElement(m_jobStageDirFactoryContext);
        row.addElement(m_jobResultDirFactoryContext);
        m_jobData.addRow(row);

        FileUtils.checkOrCreateDirectory(m_currentJobsDir, 99);

        DataBinder binder = new DataBinder();
        binder.addResultSet("SubmittedJob", m_jobData); //$NON-NLS-1$
        // The file is named after dID, so one document has at most one record in a directory, and
        // a new submission overwrites the earlier one.
        ResourceUtils.serializeDataBinder(m_currentJobsDir, m_dID
            + ".hda", //$NON-NLS-1$
            binder, true, false);
    }
    
    /**
     * Removes the legacy jobs directory once it and its done/ subdirectory
     * contain no files.
     */
    protected void cleanupLegacyDirs()
    {
        String legacyConvertedJobsDir = LEGACY_CURRENT_JOBS_DIR+"done/";
        String []legacyList = FileUtils.getMatchingFileNames(LEGACY_CURRENT_JOBS_DIR, "*.*");
        
        //nothing found means that there are no files in the directory
        if(legacyList!=null && legacyList.length==0)
        {
            legacyList = FileUtils.getMatchingFileNames(legacyConvertedJobsDir, "*.*");
            if(legacyList!=null && legacyList.length==0)
            {
                try
                {
                    FileUtils.deleteDirectory(new File(LEGACY_CURRENT_JOBS_DIR), true);
                }
                catch (ServiceException e)
                {
                    // A failed delete is only traced, and only in verbose mode, so the constructor
                    // never fails because of it.
                    if(SystemUtils.m_verbose)
                    {
                        Report.trace(null, null, e);
                    }
                }
            }
        }
        
    }


    /**
     * Compares two jobs and checks that they are identical.
     */
    public boolean equals(FlipFactoryJob job)
    {
        // Takes a FlipFactoryJob parameter, so it overloads Object.equals and does not override
        // it. Only the ID, staging directory, factory, input directory and result directory are
        // compared; the native file and job ID are not.
        boolean sameID = m_dID.equals(job.m_dID);
        boolean sameStaging = m_jobStageDirRefineryContext.equals(
            job.m_jobStageDirRefineryContext);
        boolean sameFactory = m_jobFactory.equals(job.m_jobFactory);
        boolean sameInDir = m_jobInDir.equals(job.m_jobInDir);
        boolean sameResultDir = m_jobResultDirRefineryContext.equals(
            job.m_jobResultDirRefineryContext);
        boolean sameJobData = sameID && sameStaging && sameFactory &&
            sameInDir && sameResultDir;
        if(sameJobData)
        {
            //Check that job staging has the file in it
            String jobStagingPath = job.buildPathToStagedFile(1);
            // Matching fields are not enough: the other job's staged file must still be present,
            // or the jobs count as different and the job is submitted again.
            int fileStatus = FileUtils.checkFile(jobStagingPath, true, false);
            if(fileStatus != 0)
            {
                return false;
            }
        }
        return sameJobData;
    }
    
    protected FlipFactoryJob getSavedJob(String dID) throws ServiceException
    {
        FlipFactoryJob savedJob;
        // Reads from m_currentJobsDir, which isNewJob may have switched to the legacy directory.
        savedJob = getSavedJobEx(m_currentJobsDir, dID + ".hda");
        return savedJob;
    }
    
    public static IdcVector loadCompletedSavedJobs()
    {
        IdcVector oldJobs = new IdcVector();
        String completedJobsDir = m_currentJobsDir + "done/";
        String []files = FileUtils.getMatchingFileNames(completedJobsDir, "*.hda");
        if(files!=null)
        {
            for(int i=0; i<files.length; i++)
            {
                String fileName = files[i];
                FlipFactoryJob oldJob = null;
                try
                {
                    oldJob = getSavedJobEx(completedJobsDir, fileName);
                }
                catch (ServiceException e)
                {
                    // A record that cannot be read is traced and skipped, so one bad file does not
                    // stop the others from loading.
                    Report.trace("refinery", null, e);
                }
                
                if(oldJob!=null)
                {
                    oldJobs.addElement(oldJob);
                }
            }
        }
        return oldJobs;
    }
    
    protected static FlipFactoryJob getSavedJobEx(String dir, String file) throws ServiceException
    {
        FlipFactoryJob savedJob;

        DataBinder binder = new DataBinder();
        // The binder made on the line above is replaced by the one readDataBinder returns.
        binder = ResourceUtils.readDataBinder(dir, file);

        DataResultSet data = (DataResultSet)binder.getResultSet("SubmittedJob"); //$NON-NLS-1$
        // Only the first row of "SubmittedJob" is used, which matches the single row saveJobData
        // writes.
        data.first();
        Map<String, String> row = data.getCurrentRowMap();
        String dID = row.get("dID");
        String jobCreateTime = row.get("jobCreateTime"); 
        String jobName = row.get("jobID"); 
        String fileName = row.get("jobFileName");
        String stageDir = row.get("jobStagingDir");
        String inDir = row.get("jobInDir");
        String resultDir = row.get("jobResultDir");
        String factory = row.get("jobFactory");
        String stageDirFactoryContext = row.get("jobStagingDirFactoryContext");
        String resultDirFactoryContext = row.get("jobResultDirFactoryContext"); 
        // The manager is null, so jobs rebuilt here are used for their stored fields, such as
        // paths for cleanup, and not for anything that calls the manager.
        savedJob = new FlipFactoryJob(null, dID, fileName, factory, inDir);
        savedJob.init();
        savedJob.setJobName(jobName);
        savedJob.m_jobCreateTime = jobCreateTime;
        savedJob.setStagingPathWithContext(stageDir, stageDirFactoryContext);
        // setResultDirWithContext builds the response XML path from m_jobID, so it runs after the
        // job name is applied. A null factory-context directory in the record falls back to the
        // refinery-context directory.
        savedJob.setResultDirWithContext(resultDir, resultDirFactoryContext);   
        return savedJob;
    }


    
    public static Object idcVersionInfo(Object caller)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 115352 $";
    }
}
