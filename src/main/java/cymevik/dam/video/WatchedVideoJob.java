/*
 * Drives an encoding job that works through a watched directory. The native media file is copied
 * into the input directory under a name built from the job ID. The job then polls until the
 * external encoder removes that file or a time limit passes. Result files whose names start with
 * the job ID are then read: the first caption file fills the captions set, and each XML descriptor
 * becomes either a media rendition row or key frame rows plus manifest entries. The wait, read and
 * cleanup steps find their files through the job ID and file name that submit sets, so submit must
 * run first.
 */
package cymevik.dam.video;

import cymevik.dam.utils.ExtendedXmlDataMerger;
import cymevik.dam.video.xmlhandlers.TTMLHandler;

import zendatra.common.DateUtils;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.IdcStringBuilderFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.PropertiesTreeNode;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataSerializeUtils;
import zendatra.serialize.DataBinderSerializer;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessageUtils;
import zendatra.util.IdcVector;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Extends basic video job support to implement Watched Encoding support.
 */
public class WatchedVideoJob extends BasicVideoJob
{
	public WatchedVideoJob(TranscodeVideoManager manager, String dID, String nativeFile, String factory, String inDir)
	{
		super(manager, dID, nativeFile, factory, inDir);
	}

	/*
	 * @see cymevik.dam.video.BasicVideoJob#sumbitJobToFactory()
	 */
	@Override
	public boolean sumbitJobToFactory() throws ServiceException, IOException
	{
		// set the filename based on job id
		String extWithDot = FileUtils.getExtension(m_jobFileName, true);
		// Keeps the current extension (with its dot) and replaces the base name with the job ID,
		// e.g. job file "movie.wmv" and job ID "42" give "42.wmv"; waitOnFactory rebuilds this
		// same path to watch it.
		m_jobFileName = m_jobID + extWithDot;

		// do a file copy
		String watchedFile = m_jobInDir + m_jobFileName;
		// Status is updated before the copy so progress shows even if the copy is slow or fails.
		m_manager.updateStatusMsg(IdcMessageUtils.lc("csCopyMediaFilesProgressBar"));
		try
		{
			Report.trace("refinery", "Copying file to watch dir: " + watchedFile, null);
			m_manager.writeLogEntry(IdcMessageUtils.lc("csCopyMedia2", m_nativeFile, watchedFile));
			// The copy itself is the hand-off to the encoder, which watches the input directory;
			// true means only that the copy finished.
			FileUtils.copyFile(m_nativeFile, watchedFile);
			return true;
		}
		catch (ServiceException badCopy)
		{
			// A failed copy is logged with its cause and reported as false rather than thrown.
			m_manager.writeLogEntry(IdcMessageUtils.lc(badCopy, "csFatalCopyToStagingError", m_nativeFile, watchedFile));
			return false;
		}
	}

    // return 0 for success, -1 for time out, -4 for don't know - outside control service, -5 for failure
	/*
	 * @see cymevik.dam.video.BasicVideoJob#waitOnFactory()
	 */
	@Override
	protected int waitOnFactory()
	{
		// determine how long we need to wait
		String watchedFile = m_jobInDir + m_jobFileName;
		long start = System.currentTimeMillis();
		// The deadline is the start time plus the allowance from calculateTimeAllowed.
		long maxElapsed = calculateTimeAllowed();
		long expireTime =  start + maxElapsed;
		
		// time to sleep between checks
		int iterWait = SharedObjects.getTypedEnvironmentInt("WatchedWorkflowWaitSeconds", 15000, 18, 24);

        // give up after the max wait time, on abort, or if the input file gone (indicating failure or success, but not KeyFrames result)
        boolean inputFilePresent = true;
        boolean timedOut = false;
        // The loop ends when the input file disappears, the deadline passes, or the manager
        // reports an abort; since the deadline is checked only after a sleep, the wait can overrun
        // it by up to one pause.
        while (inputFilePresent && !timedOut && !m_manager.m_wait.isAborting())
        {
        	inputFilePresent = FileUtils.checkPathExists(watchedFile);
        	if (inputFilePresent)
        	{
               	// then sleep a while since it looks like input file still there
           		SystemUtils.sleep(iterWait);

           		// and check to see if we have waited long enough
           		timedOut = (expireTime < System.currentTimeMillis());
        	}
        }
        // XML descriptors named with the job ID prefix are the evidence that the encoder wrote
        // output, and they decide between success and failure below.
        String[] xmlFiles = FileUtils.getMatchingFileNames(m_jobResultDirRefineryContext, m_jobID + "*.xml");
        int numOutputFiles = xmlFiles.length;
        Report.trace("refinery","Done waiting. input file present: " + inputFilePresent + "; timeout: " + timedOut + "; number of xml output files: " + numOutputFiles , null);

        // evaluate results
        if (!inputFilePresent)
        {
            // 'succeed' here so we continue to read the results, but beware that watched encoding is suspect here - Video Encoder probably crashed
        	if (numOutputFiles < 1)
        	{
               // The input was consumed but no descriptor appeared, so the job is reported as
               // failed with -5.
               return -5;
        	}
       		// Zero lets result reading go ahead even when only some descriptors exist.
       		return 0;
        }
    	// Reaching here means the input file is still present.
    	if (timedOut)
    	{
            return -1;
    	}
    	// Reached only when the abort flag ended the loop while the input file remained.
    	return -4;
	}

	/*
	 * @see cymevik.dam.video.BasicVideoJob#readFactoryResults()
	 */
	@Override
	protected boolean readFactoryResults() throws Exception
	{
		// find the TTMLish output from the job
		String[] captionFiles = FileUtils.getMatchingFileNames(m_jobResultDirRefineryContext, m_jobID + ".*tml");
		// Only the first matching caption file, e.g. "42.ttml", is read, and the rest are ignored;
		// with none, the captions set is left untouched.
		int ccNumFiles = captionFiles.length;
		Report.trace("refinery","number of CC files: " + ccNumFiles , null);
		if (ccNumFiles > 0)
		{
			String ccFile = captionFiles[0];
			readCCRendition(m_jobResultDirRefineryContext + ccFile);
		}		
		
		// find the output from the job
		// note: if we fail here, we should generate an appropriate failure
		boolean allSuccess = true;
		// Each descriptor is handled on its own, so one bad descriptor only clears allSuccess and
		// the loop goes on.
		String[] xmlFiles = FileUtils.getMatchingFileNames(m_jobResultDirRefineryContext, m_jobID + "*.xml");
		for (int x = 0; x < xmlFiles.length; x++)
		{
			String xmlFile = m_jobResultDirRefineryContext + xmlFiles[x];
            Map<String, String> rendProps = parseXml(xmlFile);
            String rendType = rendProps.get("RenditionName");
            Report.trace("refinery","reading: '" + xmlFile + "'; for rendition: " + rendType, null);
	        if (rendType == null || rendType.length() == 0)
            {
        		allSuccess = false;
            	m_manager.writeLogEntry(IdcMessageUtils.lc("csVideoWatchJobRenditionNameNotSet", m_jobFactory));
                Report.trace("refinery", "no 'RenditionName' set factory: " + m_jobFactory + "; file: " + xmlFile + "; skipping rendition", null);
            } 
	        else if (rendType.equalsIgnoreCase("KeyFrames"))
	        {
				// The capture interval sets the spacing of frame timestamps, e.g. "00:00:05" gives
				// 5000 ms; a missing value gives 0, so every frame gets time 0.
				long intervalMS = convertTimeStringToMS(rendProps.get("CaptureInterval"));
				long kfTime = 0L;
				String kfNumber;

				// then find all key frames and convert to rows in keyframe metadata
				String[] kfList = FileUtils.getMatchingFileNames(m_jobResultDirRefineryContext, m_jobID + "*.jpg");
				Report.trace("refinery","number of KeyFrames: " + kfList.length , null);
				for (int kfCount = 0; kfCount < kfList.length; kfCount++)
				{
					String fname = kfList[kfCount];
					
					// kfname is the suffix of the framefile name with a 'keyframe' prefix
					int tok1 = fname.lastIndexOf('_');
					int tokDot = fname.lastIndexOf('.');
					kfNumber = (kfCount + 1) + "";
					String kfNameSuffix = kfNumber;
					if ((tok1 >= 0) && (tokDot >= 0))
					{
						kfNameSuffix = fname.substring(tok1 + 1, tokDot);
					}
					
					// format the key frame name and rendition, and add the frame rendition to the manifest
					String kfName = "keyframe" + kfNameSuffix;
					// The key frame set uses the same name as the manifest, built from the file
					// name.
					kfNumber = kfName;
					Report.trace("refinery","frame name: " + kfName + "; file: " + m_jobResultDirRefineryContext + fname + "\nframe number: " + kfNumber + "; timeStamp: " + kfTime, null);
					// The row is positional: name, label, file name, two empty values and the
					// type, in the manifest's column order.
					Vector rowLoader = new IdcVector();
					rowLoader.addElement(kfName);
					rowLoader.addElement("Key Frame");
					rowLoader.addElement(fname);
					rowLoader.addElement("");
					rowLoader.addElement("");
					rowLoader.addElement("KeyFrame");
					m_manifest.addRow(rowLoader);

					// add the KeyFrames entry
					Vector<Object> frameRowLoader = new Vector<Object>();
					// Start and end time are both the current timestamp, and it advances only
					// afterward, so with a 5000 ms interval the frames get 0, 5000, 10000 and so
					// on.
					frameRowLoader.addElement(kfTime);
					frameRowLoader.addElement(kfTime);
					kfTime += intervalMS;
					frameRowLoader.addElement(kfNumber);
					m_keyFramesSet.addRow(frameRowLoader);				
				}
	        }
	        else
	        {					        
				// add the rendition to the manifest
	        	Vector rowLoader = new IdcVector();
				rowLoader.addElement(rendType);
				rowLoader.addElement("");

				// output filename rendition extension must be postprocessed
				// this really should be in the configuration info properly
				String mediaRendRelativeFileName = rendProps.get("FileName");
				if (mediaRendRelativeFileName == null || mediaRendRelativeFileName.length() == 0)
				{
					m_manager.writeLogEntry(IdcMessageUtils.lc("csVideoWatchJobFileNameNotSet", m_jobFactory, rendType));
                    Report.trace("refinery", "no 'FileName' set factory: " + m_jobFactory + "; file: " + xmlFile + "; skipping rendition", null);
				} 
				else
				{
					String mediaRendExtension = FileUtils.getExtension(mediaRendRelativeFileName);
					rowLoader.addElement(mediaRendRelativeFileName);
					rowLoader.addElement(mediaRendExtension);
					rowLoader.addElement("true");
					rowLoader.addElement("");
					
					// add the non-keyframe rendition params
					long duration = convertTimeStringToMS(rendProps.get("Duration"));
					// Builds a comma-separated key=value string in which only duration is
					// converted; the other values are copied as the descriptor gave them.
					String params = "bitrate=" + rendProps.get("Bitrate") +
							             ",duration=" + duration +
							             ",framerate=" + rendProps.get("Framerate") +
							             ",height=" + rendProps.get("Height") +
							             ",width=" + rendProps.get("Width");

					rowLoader.addElement(params);
					m_mediaSet.addRow(rowLoader);
			 	}
	        }
		}
		// True only if every descriptor had a rendition name; a missing FileName does not affect
		// the result.
		return allSuccess;
	}

	/**
	 * Parses the XML file and maps the child nodes of the first top node by name to value.
	 */
	protected Map<String, String> parseXml(String xml) throws IOException, DataException
	{
		// read file in
		String rawXml = readFile(xml);
		// The whole file is read into memory before parsing.
		StringReader reader = new StringReader(rawXml);

		// parse XML string to tree and parse the info
		ExtendedXmlDataMerger dataMerger = new ExtendedXmlDataMerger();
		dataMerger.parse(reader, null);
        // Only the direct children of the first top-level node are used; other top-level nodes and
        // deeper nesting are ignored.
        Vector topNodes = (Vector)dataMerger.getNodes();
        PropertiesTreeNode node = (PropertiesTreeNode)topNodes.elementAt(0);
        Vector dataNodes = node.m_subNodes;

        // Duplicate child names overwrite earlier ones, e.g. two Width children leave the last
        // value.
        Map<String, String> renData = new HashMap<String, String>();
        for (int j = 0; j < dataNodes.size(); j++)
        {
        	PropertiesTreeNode datanode = (PropertiesTreeNode)dataNodes.elementAt(j);
        	
        	// do map of node name to value
        	renData.put(datanode.m_name, datanode.m_value);
        }
        return renData;
	}

	/*
	 * @see cymevik.dam.video.BasicVideoJob#cleanupJob()
	 */
	@Override
	protected boolean cleanupJob()
	{
		// do any old job cleanup here
		cleanupOldJobs();
	
		// cleanup successful job files
		boolean clean = true;
		// Every result file starting with the job ID is deleted: descriptors, frames and captions
		// alike; the input directory is handled only by the age-based sweep.
		String[] files = FileUtils.getMatchingFileNames(m_jobResultDirRefineryContext, m_jobID + "*");
		for (int i = 0; i < files.length; i++)
		{
			String path = m_jobResultDirRefineryContext + files[i];
			File f = new File(path);
			boolean wasDeleted = f.delete();
			if (!wasDeleted)
			{
				// A failed delete does not stop the loop; the method returns false if any file
				// could not be removed.
				clean = false;
			}
		}
		return clean;
	}

	/**
	 * Gets rid of any old files not deleted yet in the results dir or indir
	 */
	protected void cleanupOldJobs()
	{
		// what is the period to keep file around
		String expiredTimeStr = SharedObjects.getEnvironmentValue("WatchedWorkflowOldJobCleanup");
		if ((expiredTimeStr == null) || (expiredTimeStr.length() == 0)) 
		{
			// With no setting the retention defaults to "1day", which is parsed the same way as a
			// configured value.
			expiredTimeStr = "1day";
		}

		// convert time to milliseconds
		long expiredTime = 0L;
		try
		{
			expiredTime = DateUtils.parseTime(expiredTimeStr);
		}
		catch (DataException ignore)
		{
			// An unparsable setting falls back to 86,400,000 ms and is traced with the bad value.
			expiredTime = 24L * 3600000L; // 1 day
			Report.trace("refinery", "WatchedWorkflowOldJobCleanup set as: " + expiredTimeStr + "; not valid setting. Default to (ms): " + expiredTime, ignore);
		}
		
		// cleanup old job files
		long tooOld = System.currentTimeMillis() - expiredTime;
    	cleanupDir(m_jobResultDirRefineryContext, tooOld);
    	cleanupDir(m_jobInDir, tooOld);
	}
	
    /**
     * Deletes stale files in the specified directory.
     */
    protected void cleanupDir(String dir, long tooOld)
    {
        // Every entry in the directory is checked, whatever job it belongs to.
        String[] files = FileUtils.getMatchingFileNames(dir, "*");
        for (int i = 0; i < files.length; i++)
        {
			String path = dir + files[i];
			File f = new File(path);
			// File.lastModified returns 0 for a missing or unreadable file, so such entries count
			// as stale and a delete is tried.
			long lastMod = f.lastModified();
			if (lastMod < tooOld)
			{
				boolean wasDeleted = f.delete();
				// The delete outcome is only traced; failures are not reported to the caller.
				Report.trace("refinery", "cleaned up old file: " + f + "; deleted: " + wasDeleted, null);
			}
        }
    }

    /**
     * Converts duration string to milliseconds.
     */
    protected static long convertTimeStringToMS(String time)
    {
    	if ((time == null) || (time.length() == 0))
    	{
    		// An absent or empty time counts as zero milliseconds.
    		return 0L;
    	}

		// parse the hrs:min:sec.. style timing strings.. this might get fancier
		Vector<String> parts = StringUtils.parseArray(time, ':', '/');
		return convertTimePartsToMS(parts);
    }

    /**
     * Converts duration string to milliseconds.
     */
    public static float convertTimeStringToMS(String time, float frameRate)
    {
    	if ((time == null) || (time.length() == 0))
    	{
    		return 0.0f;
    	}

		// parse the hrs:min:sec.. style timing strings.. this might get fancier
		// use framerate to figure out how far into frame we are
		Vector<String> parts = StringUtils.parseArray(time, ':', '/');
		// The whole hours, minutes and seconds come first, and then the last part is read as a
		// frame count, e.g. "00:00:10:12" at 24 fps gives 10000 + 500 = 10500.0.
		long timepartMS = convertTimePartsToMS(parts);
		String framesStr = parts.elementAt(parts.size() - 1);
		int numFrames = Integer.parseInt(framesStr);
		float frameSec = numFrames / frameRate;
		return timepartMS + (frameSec * 1000.0f);
    }

    /**
     * Converts the hours, minutes and seconds parts to milliseconds.
     */
    protected static long convertTimePartsToMS(Vector<String> parts)
    {    	
		// convert the hrs .. seconds parts to milliseconds
		long msRet = 0L;
		// The factors turn hours, minutes and seconds into milliseconds, e.g. "00:01:30" gives
		// 90000.
		long factor[] = {3600000L, 60000L, 1000L};
		// At least three parts are required; fewer makes elementAt throw.
		for (int i = 0; i <= 2; i++)
		{
			long part = Long.parseLong(parts.elementAt(i));
			long ms = part * factor[i];
			msRet += ms;
		}
		return msRet;
    }
    
    /**
     * Reads the TTML CC file into the sidecar captions file set.
     */
    protected void readCCRendition(String ttmlFile)
    {
        FileReader saxReader = null;
        try
        {        
        	// create the SAX parsing handler that reads from the TTML into the captions file rset
            TTMLHandler ttmlHandler = new TTMLHandler(m_ccSet);
            
	        XMLReader xr = XMLReaderFactory.createXMLReader();
	        // External entity resolution is turned off where the parser supports it; if it is
	        // unsupported, this is traced and parsing goes on with the parser's defaults.
	        try
	        {
	            // do not resolve external entities
	            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch (SAXException unsupported)
	        {
	            Report.trace("refinery", "XML SAX parser cannot disable external entities", unsupported);
	        }
	        Report.trace("refinery", "reading '" + ttmlFile + "' with XML SAX parser: " + xr.getClass().getName(), null);
	        xr.setContentHandler(ttmlHandler);
	        saxReader = new FileReader(ttmlFile);
	        xr.parse(new InputSource(saxReader));
        } 
        catch (Exception exp)
        {
            // Any parse or read error is only traced, so bad captions never fail the job.
            Report.trace("refinery", null, exp);
        }
        finally
        {
            // The reader is closed whether parsing succeeded or not, and a close error is only
            // logged.
            if (saxReader != null)
            {
                try
                {
                    saxReader.close();
                    saxReader = null;
                } 
                catch (IOException ignore)
                {
                    Report.debug(null, null, ignore);
                }
            }
        }
    }
    
   
    /**
     *  main test driver
     */
	public static void main(String[] args) throws Throwable
	{
		// fancy-ish, since  this can run inside some product
    	DataSerializeUtils.setDataSerialize(new DataBinderSerializer()); 
 	   	// Shared message, serialization and environment services are set up before any job code
 	   	// runs outside a server.
 	   	IdcMessageFactory.init();
	   	IdcMessageUtils.init(LocaleUtils.m_utcOdbcDateFormat, new IdcStringBuilderFactory(), null);
	   	SharedObjects.init();
    	SystemUtils.addAsActiveTrace("*");

		// read rendition args 
	   	SharedObjects.init();
		String path = "C:/idc-dev/12c-12.1.4.0.0/ibr/vault/~temp/onprem1214/2601/2601.wmv";
		// The job is built with no manager, and its result directory and job ID are set directly,
		// so only result reading is exercised.
		WatchedVideoJob test = new WatchedVideoJob(null, "123", path, "wmv", "D:/VirtualBox VMs/shared/DAM/WMV/in/");
		test.m_jobResultDirRefineryContext = "D:/VirtualBox VMs/shared/DAM/WMV/test/";
		test.m_jobID = "20150705-s-1-14";
		test.readFactoryResults();
		int cnt = 1;
	    // Prints each manifest row's rendition name and path to check what readFactoryResults
	    // added.
	    test.m_manifest.first();
	    while (test.m_manifest.isRowPresent())
		{
	    	Map row = test.m_manifest.getCurrentRowMap();		
	    	System.out.println(cnt++ + "--- " + row.get("extRenditionName") + " --- " + row.get("extRenditionPath"));
	    	test.m_manifest.next();			
		}	
		cnt = 1;
	    // Prints each key frame row's rendition and start time.
	    test.m_keyFramesSet.first();
	    while (test.m_keyFramesSet.isRowPresent())
		{
	    	Map row = test.m_keyFramesSet.getCurrentRowMap();		
	    	System.out.println(cnt++ + "--- " + row.get("frameRendition") + " --- " + row.get("frameStartTimeMS"));
	    	test.m_keyFramesSet.next();			
		}
	}
	
	public static Object idcVersionInfo(Object arg)
	{
	    // Returns a fixed release info string.
	    return "releaseInfo=dev,releaseRevision=$Rev: 130722 $";
	}
}
