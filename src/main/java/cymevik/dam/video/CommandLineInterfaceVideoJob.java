/*
 * Runs a video job's conversions in the local process rather than sending them to a remote
 * factory. Submission always succeeds without doing anything. waitOnFactory publishes the manager
 * in the context and runs the rendition processor over m_renditionSet, so setRenditionSet must be
 * called before it. readFactoryResults then walks the processor's m_renditionResults list, turning
 * video outputs into m_mediaSet rows and key frame files into rows of m_manifest and
 * m_keyFramesSet.
 */
package cymevik.dam.video;

import cymevik.dam.utils.DamRenditionProcessor;
import cymevik.dam.utils.DamRenditionResultsHelper;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SortUtils;
import zendatra.data.DataResultSet;
import zendatra.util.IdcMessageUtils;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.util.Vector;

/**
 * Video job that runs its conversions locally through the rendition
 * processor instead of a remote factory.
 */
public class CommandLineInterfaceVideoJob extends BasicVideoJob
{
	public static final String F_VIDEO_OUTPUT_SUBDIR = "vidoutput";

	/**
	 * Field initializers run after the superclass constructor returns, so this reads m_manager as
	 * the BasicVideoJob constructor left it.
	 */
	protected DamRenditionProcessor m_renditionProcessor = m_manager.m_renditionProcessor;
	protected DataResultSet m_renditionSet;

    public CommandLineInterfaceVideoJob(TranscodeVideoManager manager, String dID,
        String nativeFile, String factory, String inDir)
    {
    	super(manager, dID, nativeFile, factory, inDir);
    }
    
    public void setRenditionSet(DataResultSet renditionSet)
	{
		m_renditionSet = renditionSet;
	}
      
    /**
     * CommandLineInterface does not use a remote FlipFactory server.  All
     * submission to the factory is done locally on the CS server 
     */
    @Override
	public boolean sumbitJobToFactory()
            throws ServiceException, IOException
    {
		// With no remote factory there is nothing to send, so the job always counts as submitted
		// and the real work happens in waitOnFactory.
		return true;
    }

	/**
	 * For CommandLineInterface conversion jobs, the rendition set contains all
	 * the information required for processing. The conversions are run
	 * directly, so no monitoring of a remote job is needed.
	 */	
    @Override
	protected int waitOnFactory()
	{
		// must set the cached object before calling processConversions()
		m_manager.m_cxt.setCachedObject("VideoConversionStep", m_manager); //$NON-NLS-1$
		
		try
		{
			// A false result and a ServiceException both give -4, and any other outcome gives 0,
			// so callers see only those two codes from this method.
			boolean createdRendition = m_renditionProcessor.processConversions(m_renditionSet);
			if(!createdRendition)
			{
				return -4;
			}
		}
		catch (ServiceException e)
		{
			Report.trace("refinery", null, e);
			return -4;
		}			
				
		return 0;//done
	}

	/**
	 * Reads the results of the rendition processor and records the video
	 * renditions and key frames that were produced.
	 */
    @Override
	protected boolean readFactoryResults() throws Exception
	{										
        int numRends = m_renditionProcessor.m_renditionResults.size();
        // An empty result list counts as failure, so a run that produced nothing never reports
        // success.
        boolean allSuccess = numRends > 0;
        
    	for(int r=0; r<numRends; r++)
    	{
    		DamRenditionResultsHelper result = m_renditionProcessor.m_renditionResults.elementAt(r);
    		
    		String name = result.m_name;
    		m_manager.writeLogEntry(IdcMessageUtils.lc("csAnalizeRenditionFileResult", new Object [] {name})); //$NON-NLS-1$
    		
			// Results without an error whose type begins with neither "video" nor "keyframes" add
			// no rows and leave allSuccess unchanged.
			if(!result.m_hadErr)
			{
				if(result.m_type.startsWith("video")) //$NON-NLS-1$
				{
					//add video output
					Vector rowLoader = new IdcVector();
					// Column order here (description, desiredLabel, fileName, format,
					// useAsRendition, poster, posterEntryDate) must match the m_mediaSet columns,
					// because readers take fileName from index 2.
					rowLoader.addElement(result.m_description); // description
					rowLoader.addElement(""); // desiredLabel //$NON-NLS-1$
					rowLoader.addElement(result.m_resultFileName); // fileName
					rowLoader.addElement(result.m_extension); // format
					rowLoader.addElement("true"); // useAsRendition //$NON-NLS-1$
					rowLoader.addElement(""); // poster //$NON-NLS-1$
					rowLoader.addElement(""); // posterEntryDate //$NON-NLS-1$
					m_mediaSet.addRow(rowLoader);	
				}
				else if(result.m_type.startsWith("keyframes"))	 //$NON-NLS-1$
				{
					// add key frames to the manifest and the key frame set
					String intervalStr = result.m_vidProps.getProperty("frameIntervalSeconds"); //$NON-NLS-1$
					// The property holds whole seconds and Long.parseLong throws
					// NumberFormatException when it is missing or not numeric; that exception
					// leaves this method uncaught. For example, "5" gives 5000 ms between frames.
					long intervalMS = Long.parseLong(intervalStr) * 1000L;
					long kfTime = 0L;
					
					String dir = result.m_resultDir;
					String []kfList = FileUtils.getMatchingFileNames(dir , result.m_resultFileName);						
					// Frames are numbered by their position after this case-insensitive sort, so
					// the sort decides which file becomes keyframe1, keyframe2 and so on.
					kfList = SortUtils.sortCaseInsensitiveStringList(kfList, (String[][])null, true);
					for(int kfnum=0; kfnum<kfList.length; kfnum++)
					{
						String fname = kfList[kfnum];

						// save to manifest
						String kfName = "keyframe" + (kfnum+1); //$NON-NLS-1$
						Vector rowLoader = new IdcVector();
						rowLoader.addElement(kfName);   // name
						rowLoader.addElement("Key Frame"); // parentName //$NON-NLS-1$
						rowLoader.addElement(fname);   // fileName
						rowLoader.addElement(""); // poster //$NON-NLS-1$
						rowLoader.addElement(""); // tcIn //$NON-NLS-1$
						rowLoader.addElement("KeyFrame"); // use //$NON-NLS-1$
						m_manifest.addRow(rowLoader);

						// save to keyframeset
				        Vector frameRowLoader = new Vector();
				        // Both time columns get the same value, which advances by the interval
				        // after each frame; with a 5000 ms interval three frames get 0, 5000 and
				        // 10000.
				        frameRowLoader.addElement(kfTime);
				        frameRowLoader.addElement(kfTime);
						kfTime += intervalMS; // track increasing time
				        frameRowLoader.addElement(kfName);
				        m_keyFramesSet.addRow(frameRowLoader);
					}		
				}
			}
			else
			{
				allSuccess = false;
			}
    	}
		return allSuccess;
	}
	
	
    public static Object idcVersionInfo(Object caller)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 136996 $";
    }
}
