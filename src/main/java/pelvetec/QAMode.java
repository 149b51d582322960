/*
 * When the DCDebug environment setting is above zero, keeps debug copies of a conversion under the
 * output folder: the inputs go to DCDebug/input/, the manifest goes beside them as manifest.hda,
 * and the top-level output files go to DCDebug/output/. copyFiles reads the manifest into a binder
 * and runs the three copy steps in that order. The input step rewrites the binder's input paths,
 * and the manifest step reads them back. It also decides whether ICF state is saved and where,
 * using DCDebug/temp/ while QA mode is on. Every copy or folder failure is swallowed, so debugging
 * never stops a conversion.
 */
package pelvetec;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The mode is read once, when the object is built, so a later change to DCDebug does not affect an
 * existing instance.
 */
public class QAMode {
	
	/** QA mode enabled/disabled */
	boolean qaMode = false;
	
	/** Constructor */
    public QAMode()
    {
    	// If DCDebug > 0, set QAMode
		this.qaMode = (0 < SharedObjects.getEnvironmentInt("DCDebug", 0));
    }
    
    /** Query if QA mode is enabled */
    public boolean isQAMode() 
    { 
    	return this.qaMode; 
    }
    
	/**
	 * Copy input, manifest and output files to debug folders under the output folder.
	 * Do nothing if QA mode is not on.
	 */
	public void copyFiles(String manifestPath)
	{
		// Are we in QA mode?
		if (false == this.qaMode)
		{
			return;
		}
		
		try
		{
			// The binder is only changed in memory here. The manifest file on disk is copied
			// unchanged, even after the input paths in the binder are rewritten.
			DataBinder binder = ResourceUtils.readDataBinderFromPath(manifestPath);
			
	    	// Debug: Copy input files
			qaModeCopyInputFiles(binder);
			
			// Debug: Copy manifest.hda
			qaModeCopyManifestFile(binder, manifestPath);
			
			// Debug: Copy output files.
			qaModeCopyOutputFiles(binder);
		}
		// Ignore exceptions
		catch(ServiceException e) {}
	}
	
    /**
     * Copy the inputs to a temp folder under output folder.
     */
    private static void qaModeCopyInputFiles(DataBinder binder)
    {
    	// When in QA mode, copy inputs to a special input folder under the output folder.
    	
    	// If the binder is null, do nothing.
    	if (null == binder)
    	{
    		return;
    	}
    	
    	// Get output folder location.
		String outputFilePath = binder.getLocal("outputPhysicalDir");
		// Paths below are joined by plain string concatenation, so outputPhysicalDir must end with
		// a separator. For example, "/out/" gives "/out/DCDebug/input/".
		if (null == outputFilePath)
		{
			// Output folder is null - should never happen but just in case, do nothing.
			return;
		}
		
		// Create QA mode input folder.
    	String qaModeInputFolder = outputFilePath + "DCDebug/input/";
    	try
		{
    		// Create QA Mode input folder
    		FileUtils.checkOrCreateDirectory(qaModeInputFolder, 1);
		}
		catch(ServiceException e)
		{
			// Failed to create folder, can't copy inputs - just bail out without error.
			return;
		}
    	
    	// Find input file path
    	// Copy it to qa mode input folder, update binder
    	String src = binder.getLocal("inputFilePath");
    	try { 
    		File f = new File(src);
    		String dst = qaModeInputFolder + f.getName();
			FileUtils.copyFile(src, dst);
			// The binder now points at the copy. The manifest step relies on this and places
			// manifest.hda in the same folder as the copy.
			binder.putLocal("inputFilePath", dst);
		}
    	//ignore failures
    	catch(ServiceException e) {}	
    	
    	// Find template path
    	// Copy it to qa mode input folder, update binder
    	src = binder.getLocal("templateFilePath");
    	try { 
    		File f = new File(src);
    		String dst = qaModeInputFolder + f.getName();
			FileUtils.copyFile(src, dst);
			binder.putLocal("templateFilePath", dst);
		}
    	// Ignore failures
    	catch(ServiceException e) {}	
    	
    	// Find layout file path.  It may not exist, so no need to bail out if the copy failed.
    	// Copy it to qa mode input folder, update binder
    	src = binder.getLocal("layoutFilePath");
    	// The layout file is optional. A null or empty path skips the copy and leaves the binder
    	// key as it was.
    	if (null != src && false == src.isEmpty())
    	{
	    	try { 
	    		File f = new File(src);
	    		String dst = qaModeInputFolder + f.getName();
				FileUtils.copyFile(src, dst);
				binder.putLocal("layoutFilePath", dst);
			}
	    	// Ignore failures
	    	catch(ServiceException e) {}
    	}		
    }
    
    /**
     * ICF is saved when the saveICF setting is true, even with QA mode off. Otherwise QA mode
     * alone decides.
     */
    public boolean isSaveICF()
    {
    	// Save ICF to a file if saveICF is set, or if QAMode=on, set when DCDebug > 0
    	if (SharedObjects.getEnvValueAsBoolean("saveICF", false))
    	{
    		return true;
    	}
    	 
    	// If no, then ICF should be saved when QA mode is on.
    	return this.qaMode;
    }
    
    /**
     * When in debug mode, pick a special folder under the output folder
     * for putting the internal state files. 
     */
    public String getOrMakeSaveICFDir(String outputPhysicalDir)
    {
    	// When not in debug mode, then just grab the SharedObject setting.
    	if (false == this.qaMode)
    	{
    		// Outside QA mode, no folder is created. The configured saveICFDir value is returned
    		// as it is.
    		return SharedObjects.getEnvironmentValue("saveICFDir");
    	}
    	
    	// In debug mode, find a location under the output folder and save it there.
    	return makeSaveICFDir(outputPhysicalDir);
    }
    
    /**
     * For QA mode.
     * @return  the directory to store the ICF in, or null if the output folder is null.
     */
    private static String makeSaveICFDir(String outputPhysicalDir)
    {
		String outputDir = outputPhysicalDir;
		if (null == outputDir)
		{
			return null;
		}
		
		// For example, outputPhysicalDir "/out/" gives "/out/DCDebug/temp/".
		String qaModeTempFolder = outputDir + "DCDebug/temp/";
		
		try
		{
    		// Create QA Mode temp folder
			// "Ignore" errors, because it doesn't matter if it doesn't exist as long as
			//  everybody knows what folder it would have been.
       		FileUtils.checkOrCreateDirectory(qaModeTempFolder, 1); 
		}
		catch(ServiceException e)
		{
			// Since this is "best-efforts", if the folder was NOT created
			// successfully it's still ok.
		}
    	
		// The path is returned even if creating the folder failed, so callers always get the same
		// predictable location.
		return qaModeTempFolder;
    }
    
    private static void qaModeCopyManifestFile(DataBinder binder, String manifestPath)
    {
  	// When in QA mode, copy the manifest file into the input folder, and rename as manifest.hda 
    	
    	// If the binder is null, do nothing.
    	if (null == binder)
    	{
    		return;
    	}
    	
		// This is read after qaModeCopyInputFiles, so it normally points into DCDebug/input/. If
		// that copy failed, manifest.hda lands beside the original input file instead.
		String inputFilePath = binder.getLocal("inputFilePath");
    	
		try
		{
			File f = new File(inputFilePath);
			FileUtils.copyFile(manifestPath, f.getParent() + "/manifest.hda");
		}
		catch(ServiceException e) {}    	
    }
    
    private static void qaModeCopyOutputFiles(DataBinder binder)
    {
  	// When in QA mode, copy the contents of the output folder into the debug output folder.
    	
    	// If the binder is null, do nothing.
    	if (null == binder)
    	{
    		return;
    	}
    	
    	// Get output folder location.
		String outputFilePath = binder.getLocal("outputPhysicalDir");
		if (null == outputFilePath)
		{
			// Output folder is null - should never happen but just in case, do nothing.
			return;
		}
		
		// Create QA mode output folder.
    	String dst = outputFilePath + "DCDebug/output/";
    	try
		{
    		// Create QA Mode output folder, (or if already existing, validate that it exists.)
    		FileUtils.checkOrCreateDirectory(dst, 1);
    		// Lists the files in the output folder, minus the subfolders
    		File outFolder = new File(outputFilePath);
    		// Only plain files at the top of the output folder are listed. This keeps the DCDebug
    		// folder itself and any other subfolders from being copied into DCDebug/output/.
    		String[] fileNames = outFolder.list(new OnlyFilesFilter());
    		
    		for (int i = 0; i < fileNames.length; i++)
    		{
    			// A failed copy ends the loop, so the remaining files are skipped silently.
    			FileUtils.copyFile(outputFilePath + fileNames[i], dst + fileNames[i]);
    		}
		}
		catch(ServiceException e)
		{
			// Failed to create folder or copy outputs - just bail out without error.
			return;
		}
    }
    
    
    /**
     * Accepts any entry that is not a directory, judged by resolving the name against the listed
     * folder.
     */
    static class OnlyFilesFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name)
        {
        	File f = new File(dir, name);
        	return (!f.isDirectory());
        }
    }
    

	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 101713 $";
	}
}
