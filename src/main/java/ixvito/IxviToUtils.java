/*
 * Keeps process-wide static state and helpers for exporting content items as feeds for an SES
 * crawler. init reads the plugin configuration once and sets the feed root, source names, metadata
 * allow- and block-lists, date formats and native link support, so it must run before the other
 * helpers. Each source has a feed list file, SourceFeeds.hda, beside its directory. In that file,
 * addFeed records a new feed with downloadStatus 0, removeFeed, createControl and cleanupAllFeeds
 * set it to 1, and cleanupFeeds drops status-1 rows and deletes their files. Every rewrite of the
 * list goes through writeFeeds, which also refreshes pendingFeedsPerSource. The rest of the file
 * extracts content files, filters and types metadata, reads SES status feeds and e-mails
 * administrators about errored sources.
 */
package ixvito;

import zendatra.common.ClassHelper;
import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.ParseStringException;
import zendatra.common.Parser;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.DirectoryLocator;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.UserStorage;
import zendatra.shared.AliasData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IxviToUtils
{
	//Feed file parameters
	public static String m_dataFeedItm = "sceDataFeedItem";
	public static String m_dataFeedHdr = "sceDataFeedHeader";
	public static String m_dataFeedFtr = "sceDataFeedFooter";
	/**
	 * Resource include that createConfig evaluates through PageMerger to render a source's
	 * configuration XML.
	 */
	public static String m_configFile = "sceConfigFile";
	public static String m_controlFeed = "sceControlFeed";
	
	//Metadata fields that are included by default (if allowed by the data type)
	public static String m_defaultMetadata = "dID,dDocName,dRevLabel,dDocType,dDocAccount,dSecurityGroup,dOriginalName,dReleaseDate,dOutDate,dDocCreator,dDocLastModifier,dDocCreatedDate,dDocFunction,";
	
	//hostname which produced the feeds
	public static String m_hostname = null;
	
	/**
	 * Created in init just before processConfig reads sceFeedLoc, sceSourceName, sceMetadataList
	 * and the other sce parameters from it.
	 */
	public static IxviToConfiguration m_config;
	
	//Metadata of the sources
    public static final String[] FIELD_INFO =
    {
        "feedFile", "downloadStatus"
    };
    public static final String[] STATUS_FIELD_INFO =
    {
        "dDocName", "status", "create", "lastModified"
    };
    /**
     * Single column of the result set built by generateAccounts, which holds one row per account
     * prefix.
     */
    public static final String[] ACCT_FIELD_INFO =
    {
        "account"
    };

    //Metadata information
    protected static Map m_fieldInfos = null;
    
    //Native OS utils object used for linking files
    protected static NativeOsUtils m_osUtils;
	
	/**
	 * Makes init a one-time step: the first call reads the configuration and computes pending
	 * counts, and later calls return at once.
	 */
	public static boolean m_init = false;
	
	/**
	 * True when processConfig could find or create the feed root directory. False means m_feedLoc
	 * is set but the directory could not be made.
	 */
	public static boolean m_feedLocWorking = false;
	
	/**
	 * Once notifyAdmin has sent a mail this stays true, so at most one error mail goes out per
	 * process.
	 */
	public static boolean m_notificationSent = false;
	
	/**
	 * Read from the UseCollaboration environment flag during init. Defaults to false.
	 */
	public static boolean m_useCollaboration = false; 

	//Contains the metadata field names
	public static Set m_metadataSet = null;
	
	//Contains source names
	public static Set m_sourceSet = null;
		
	//Contains the blacklisted custom metadata field names
	public static Set m_blacklistMetadataSet = null;
	
	//True if the default metadata list is used
	public static boolean m_usedDefaultMetadata = false;
	
	//Location of the feeds future SES feeds
	public static String m_feedLoc = "";
	
	//Date format of the bundle
	public static IdcDateFormat m_bundleFormat = null;
	
	//Date format for SES
	public static IdcDateFormat m_sesDateFormat = null;
	
	//variable setting an update of fields map
	public static boolean m_refreshMappedFields = true;
	
	//set of fields for which we will be transcoding the underlying values using their views
	public static String m_mappedFields = null;
	
	//result set that will be passed to dynamic converter to do the transcoding
	public static DataResultSet m_mappedFieldSet = null;
	
	// Number of feeds pending consumption per source, so we don't have to
	// hunt around the file system as often. It is recalculated every time
	// the feeds are written and also at startup.
	public static Map<String, Integer> pendingFeedsPerSource =
		Collections.synchronizedMap(new HashMap<String, Integer>());

	
	/**
	 * The order matters here. processConfig needs m_config, and calculatePendingFeeds iterates
	 * m_sourceSet and reads feed lists under m_feedLoc, both of which processConfig sets.
	 * m_mappedFieldSet is created empty so loadViewValues can fill it later.
	 */
	public static void init(ExecutionContext cxt)
	throws ServiceException
	{
		if (!m_init)
		{
			m_config = new IxviToConfiguration();
			m_config.init();

			processConfig(cxt);

			m_useCollaboration = 
				SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);

			// Columns are name and view. loadViewValues appends one row per configured
			// view-to-field pair.
			String[] fields = {"name", "view"};
			m_mappedFieldSet = new DataResultSet(fields);
			
			calculatePendingFeeds();
			m_init = true;
		}
	}
	
   /**
    * Iterates through all of the configured sources and calculates the total number
    * of feeds pending to be exported and consumed by the SES crawler. Then stores
    * that data in the IxviToUtils.pendingFeedsPerSource map. That way, we don't
    * have to hunt around the file system or reconstruct this number later on.
    */
	static void calculatePendingFeeds() {
		// Loop through all sources configured for export,
		for(Iterator sourcename = m_sourceSet.iterator(); sourcename.hasNext(); ){
			// Each source has its own try, so an unreadable feed list only skips that source. Its
			// pendingFeedsPerSource entry is then left as it was, or stays absent.
			try {
				String source = (String) sourcename.next();

				// Read in the contents of the Feeds.hda file for the source
				DataBinder binder = new DataBinder();
				// calculatePendingFeedsForSource reads the source name back from this local, so it
				// has to be in the binder before the list is counted.
				binder.putLocal("sourceName", source);
				IxviToUtils.loadFeeds(binder, source);

				// Now calculate and store the number of pending feeds for that source
				IxviToUtils.calculatePendingFeedsForSource(binder);
			} catch (Exception e) {
				continue; // If an exception is thrown, then attempt to load the next source.
			}
		}
	}
	
	/**
	 * Counts the current number of pending feeds left to be consumed for a 
	 * given source and stores it in the IxviToUtils.pendingFeedsPerSource map.
	 * 
	 * @param binder DataBinder containing the sourceName metadata field and the
	 * 				 feeds result set for the source.
	 */
	static void calculatePendingFeedsForSource(DataBinder binder){
		// Stays zero when the source has no feed list yet, so a new source is recorded with a
		// count of 0 rather than left out of the map.
		int pendingFeeds = 0;
		
		// Extract the sourceName from the binder
		String source = binder.getLocal("sourceName"); 
		
		// Read in all of the feeds and count the number that have a 
		// downloadStatus of zero (meaning not been consumed).
		DataResultSet feedList = (DataResultSet)binder.getResultSet("feeds");
		if(feedList!=null){
			DataResultSet pendingConsumption = new DataResultSet();
			// Only rows whose downloadStatus is exactly 0 are counted. For example, three rows
			// with statuses 0, 1 and 0 give a count of 2.
			pendingConsumption.copySimpleFiltered(feedList, "downloadStatus", "0");
			pendingFeeds = pendingConsumption.getNumRows();
		}
		
		// Store the number of feeds for the source in the IxviToUtils.pendingFeedsPerSource map.
		pendingFeedsPerSource.put(source, pendingFeeds);
		
	}


	/**
	 * Tries the file store provider first. It falls back to the legacy web-path copy when that
	 * throws or returns null, and returns null only when both fail. A non-null result is the
	 * destination name, usually with the file extension appended.
	 */
	public static String extractFile(String filename, DataBinder binder, ExecutionContext cxt)
	throws ServiceException
	{
		String newfile;
		try
		{
			newfile = extractFileFSP(filename, binder, cxt);
		}
		catch (Exception e)
		{
			newfile = null;
		}
		if (newfile == null)
		{
			try
			{
				newfile = extractFileLegacy(filename, binder);
			}
			catch (Exception e)
			{
				newfile = null;
			}
		}
		return newfile;
	}
	
	/**
	 * Builds the source path from the web file name in the binder's metadata. The destination gets
	 * a dot and that name's extension appended before the file is linked or copied there.
	 */
	public static String extractFileLegacy(String filename, DataBinder binder)
		throws DataException, ServiceException
	{
		//Either db location or web location
		String srcfilename = getWebFileName(binder);
		String webPath = DirectoryLocator.computeWebPath(srcfilename, binder);
		filename = filename+"."+FileUtils.getExtension(srcfilename);
		trace("Extracting file from:"+webPath+" to:"+filename);
		
		//file is linked or copied into the end feed directory.
		copyOrLinkFile(webPath, filename);
		return filename;
	}

	/**
	 * A link leaves a single copy of the data on disk. When link returns non-zero, or the platform
	 * has no link support, the file is copied in full instead. m_osUtils is set in processConfig,
	 * so init must have run first.
	 */
	public static void copyOrLinkFile(String src, String dest)
	    throws ServiceException
	{
		if (m_osUtils.isLinkSupported())
		{
			int retval = m_osUtils.link(src, dest);
			if (retval != 0)
			{
				trace("linking failed - copying");
				FileUtils.copyFile(src, dest);
			}
		}
		else
		{
			trace("linking not supported - copying");
			FileUtils.copyFile(src, dest);
		}
	}
	
	/**
	 * Every failure is traced, dumped and rethrown as a ServiceException carrying
	 * csSceFileWriteError and the file name, with the original exception attached as the cause.
	 */
	public static String extractFileFSP(String filename, DataBinder binder,
			   ExecutionContext cxt)
		throws ServiceException, DataException
	{
		JaldeTro fstore = null;
		IdcFileDescriptor fileDesc = null;

		try
		{
			fstore = JaldeTroLoader.initFileStore(cxt);
		}
		catch (Exception e)
		{
			trace("error initializing file store provider");
			SystemUtils.dumpException("ixvito", e);
			String msg = LocaleUtils.encodeMessage(
				"csSceFileWriteError", null, filename);
			ServiceException se = new ServiceException(msg);
			se.initCause(e);
			throw se;
		}

		// Asks for the web-viewable rendition. The local stays in the caller's binder after the
		// call returns.
		binder.putLocal("RenditionId", "webViewableFile");

		try
		{
        	fileDesc = fstore.createDescriptor(binder, null, cxt);
        }
        catch (Exception e)
        {
        	trace("error creating descriptor via file store provider");
			SystemUtils.dumpException("ixvito", e);		
			trace("metadata contains:" + binder.toString());
			String msg = LocaleUtils.encodeMessage(
				"csSceFileWriteError", null, filename);
			ServiceException se = new ServiceException(msg);
			se.initCause(e);
			throw se;
		}

		// When the descriptor has no dWebExtension, nothing is copied and the name comes back
		// without an extension. extractFile treats that result as success.
		String extension = fileDesc.getProperty("dWebExtension");
		if (extension != null)
		{
			filename = filename+"."+extension;
			File dest = new File(filename);
			try
			{
				fstore.copyToLocalFile(fileDesc, dest, null);
			}
			catch (Exception e)
			{
				trace("FSP extraction error");
				SystemUtils.dumpException("ixvito", e);
				String msg = LocaleUtils.encodeMessage(
					"csSceFileWriteError", null, filename);
				ServiceException se = new ServiceException(msg);
				se.initCause(e);
				throw se;
			}
		}
		return filename;
	}

	/**
	 * Expands an account into #all plus every prefix of it, longest first. For example, ABC gives
	 * #all, ABC, AB, A. Account must not be null.
	 */
	public static ArrayList generateSubAccounts(String account)
	{
		String tmpaccount;
		ArrayList subaccts = new ArrayList();
		
		subaccts.add("#all");
		
		// Accounts that start with # are added whole, after #all, instead of being split into
		// prefixes.
		if (!account.startsWith("#"))
		{
			for (tmpaccount=account; 
				 tmpaccount.length()>1; 
				 tmpaccount=tmpaccount.substring(0, tmpaccount.length()-1))
			{
				subaccts.add(tmpaccount);
			}
			// The loop stops when one character is left, so the last, single-character prefix is
			// added here. An empty account adds only the empty string.
			subaccts.add(tmpaccount);
		}
		else
		{
			subaccts.add(account);
		}
		return subaccts;
	}
	
	
	/**
	 * 
	 * @param docAccount
	 * @return vector of accounts
	 */
	public static DataResultSet generateAccounts(String docAccount)
	{
		Vector singleAcct;
		
		DataResultSet accounts = new DataResultSet(ACCT_FIELD_INFO);

		// A null account, an empty account or UseAccounts switched off all become #none, which
		// yields the two rows #all and #none.
		if(docAccount == null || 
			docAccount.equals("") || 
			!StringUtils.convertToBool(SharedObjects.getEnvironmentValue("UseAccounts"),false))
		{
			docAccount = "#none";
		}
      
		ArrayList acctList = generateSubAccounts(docAccount);

		// Moves the list into rows in order, so the result set reads #all followed by the prefixes
		// from longest to shortest.
		while(acctList.size() != 0){
			singleAcct = new Vector();
			singleAcct.add(acctList.remove(0));
			accounts.addRow(singleAcct);
		}

		return accounts;
	}


	/**
	 * Does nothing for names that isValidSourceName rejects. Otherwise it makes sure the source
	 * directory exists, then renders and writes the configuration XML for the source.
	 */
	public static void createConfig(String source)
	throws ServiceException
	{
		//if the source is valid(it's in the configuration file) continue
		if (isValidSourceName(source))
		{
			trace("Creating config for source: " + source);
			String scedir = directorySlashes(m_feedLoc + source + "/");
			
			checkOrCreateDirectory(scedir);
			
			//metadata syntax configuration
			DataBinder binder = new DataBinder();
			binder.putLocal("sourceName", source);
			
            // When sceFeedType is unset it defaults to control. The value directory selects
            // directoryFeed and passes the source's own feed path as feedLoc. Any other value
            // selects controlFeed and leaves feedLoc empty.
            String feedType = m_config.getParam("sceFeedType");
            if(feedType == null)
                feedType = "control";
            String feedLoc = "";
            if(feedType.equalsIgnoreCase("directory"))
            {
                feedType = "directoryFeed";
                feedLoc = m_feedLoc + source;
            }else {
                feedType = "controlFeed";
            }
			binder.putLocal("feedType", feedType);
			binder.putLocal("feedLoc", feedLoc);
			
			//Use SES template to create the configuration file
			ExecutionContextAdaptor adaptor = new ExecutionContextAdaptor();
			PageMerger pm = new PageMerger(binder, adaptor);
			String resInc = m_configFile;
			// If template evaluation throws an IOException, this single space is what gets written
			// as the configuration file.
			String filesyntax=" ";
			try {
			    filesyntax = pm.evaluateResourceInclude( resInc );
			} catch (IOException e){
			    SystemUtils.dumpException("IxviTo",e);
			}finally{
			    // Runs in finally so the merger's temporary memory is released whether or not
			    // evaluation succeeded.
			    releasePageMergerMemory(pm);
			}
			
			//Writing the configuration file
			String configFileName = m_feedLoc + "config" + source + ".xml";
			
			// The file goes beside the source directory, not inside it: source s1 gives m_feedLoc
			// followed by configs1.xml. A write failure is only printed and the method still
			// returns normally.
			BufferedWriter out = null;
			try {
				out = 
			        new BufferedWriter(new FileWriter(configFileName));
				out.write(filesyntax);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeObject(out);
			}
			trace("Created config for source: " + source);	
		}
	}
	
	/**
	 * Loads the source's feed list into the caller's binder with the sourceName and now locals
	 * set. Before that it marks any feed whose file is gone.
	 */
	public static void createControl(DataBinder binder, String source)
	throws ServiceException, DataException
	{
		trace("Creating control feed for source: " + source);
		String scedir = m_feedLoc + source + "/";
		checkOrCreateDirectory(scedir);
		binder.putLocal("sourceName", source);
		// Current time in the SES date format, exposed to the binder as the local now.
		String now = m_sesDateFormat.format(new Date());
		
		binder.putLocal("now", now.toString());
		String feeddir = m_feedLoc + source;
		FileUtils.reserveDirectory(feeddir);
		try
		{
		
		loadFeeds(binder, source);
		
		DataResultSet feedList = (DataResultSet)binder.getResultSet("feeds");
		boolean modifiedFeeds = false;
		//check for manually removed feeds
		while (feedList!=null && feedList.isRowPresent())
		{
			// Each listed feed is looked up inside the source directory. A missing file gets
			// downloadStatus 1, so it stops counting as pending and the next cleanupFeeds drops
			// its row.
			File file = new File(scedir+feedList.getStringValue(0));
			if (!file.exists() )
		     {
		     	trace("Manually removing feed: " + file.toString());
		     	feedList.setCurrentValue(1, "1");
		     	modifiedFeeds = true;
			}
			feedList.next();
		}
		
		if (modifiedFeeds)
		{
			trace ("Updating feed file for source: " + source);
			// Writing also refreshes the pending count. Reloading afterwards puts the updated list
			// back into the binder for the caller.
			writeFeeds(binder); 
			loadFeeds(binder, source);
		}
		}
		finally
		{
			FileUtils.releaseDirectory(feeddir);
		}
		trace ("Feeds loaded into binder, evaluating template");
	}
	
	/**
	 * Writes the syntax as UTF-8 into the source's directory, then records the file's base name as
	 * a pending feed through addFeed. If the write fails, the feed is never recorded.
	 */
	public static void createFile(String filename, StringBuffer syntax, String source)
	throws ServiceException, DataException
	{
		//concatenate the directory and filename
		String scedir = directorySlashes(m_feedLoc + source);
		
		//metadata file
		try 
		{
			BufferedWriter out = FileUtils.openDataWriter(scedir, filename, "UTF-8");
			try
			{
			
			out.write(syntax.toString());
			out.close();
			}
			finally
			{
				FileUtils.closeObject(out);
			}
		}
		catch (IOException e) {
			String msg = LocaleUtils.encodeMessage( 
	    			             "csCxpFileWriteError", null, scedir + filename);
	    	    	    ServiceException se = new ServiceException(msg);
	    	    	    se.initCause(e);
	    	    	    throw se;
		}
		//after the file has been written, update list of feeds
		addFeed(FileUtils.getName(filename), source);
	}
	
	public static void download(Service service, 
	                           String feedFile, String feedPath)
	throws ServiceException
	{
	}
	
	public static void addFeed(String feedFile, String source)
	throws ServiceException, DataException
	{		
		String scedir = m_feedLoc + source;
		// The reservation covers the read-modify-write of the source's feed list. Other methods
		// that reserve the same directory wait for it, and finally always releases it.
		FileUtils.reserveDirectory(scedir);
		try
		{
			//add to feedlist of feeds.hda
			DataBinder binder = new DataBinder();	
			binder.putLocal("sourceName", source);
			
			loadFeeds(binder, source);

			DataResultSet feedList = (DataResultSet)binder.getResultSet("feeds");
			if (feedList == null)
			{
				// First feed for this source: a fresh set with the columns feedFile and
				// downloadStatus.
				feedList = new DataResultSet(FIELD_INFO);
			}

			Vector row = feedList.createEmptyRow();
			row.set(0, feedFile);
			// Status 0 marks the feed as pending consumption and adds it to the pending count.
			row.set(1, "0");

			// getIndex keeps the rows sorted by file name, so the feed is inserted in name order
			// rather than appended.
			feedList.insertRowAt(row, getIndex(feedFile, feedList));
			
			binder.addResultSet("feeds", feedList);

			writeFeeds(binder);
		}
		finally
		{
		    FileUtils.releaseDirectory(scedir);
		}
	}
	

	/**
	 * Neither rows nor files are deleted here. The row findRow matched gets downloadStatus 1, and
	 * cleanupFeeds does the deletion later. An unknown name or a missing feed list leaves the file
	 * untouched.
	 */
	public static void removeFeed(String feedFile, String source)
	throws ServiceException, DataException
	{
		String scedir = m_feedLoc + source;
		FileUtils.reserveDirectory(scedir);
		try
		{
			//remove from feedlist of feeds.hda
			DataBinder binder = new DataBinder();

			binder.putLocal("sourceName", source);
			loadFeeds(binder, source);

			DataResultSet feedList = (DataResultSet)binder.getResultSet("feeds");
			if (feedList != null)
			{
				Vector v = feedList.findRow(0, feedFile);
				if (v != null)
				{
					feedList.setCurrentValue(1, "1");
					binder.addResultSet("feeds", feedList);
					writeFeeds(binder);
				}
			}
		}
		finally
		{
			FileUtils.releaseDirectory(scedir);
		}
	}
	
	/**
	 * clean up functionality for feed files when there is an exception generated
	 * from SES data feed ingest
	 * @param feed - file name of the feed for which exception generated.
	 * @param source
	 */
	public static void cleanupFeed (String feed, String source)
	{
//	    remove the <feedFile>.hda and content folder.
		SystemUtils.trace(null,"cleaning up feed:"+source+"---"+feed);

		String scedir = m_feedLoc + source;
		// The content subdirectory name comes from the feed name: the characters from index 2 up
		// to the first '.', or up to the first '_' when one appears before the dot past index 0.
		// For example, ab123.hda and ab123_x.hda both give content123.
		int delimiter = feed.indexOf(".");
		if ( delimiter > feed.indexOf("_") && feed.indexOf("_") > 0)
			delimiter = feed.indexOf("_");
		//the above code is needed when the _ and .hda are in the feed name and deliemiter has to be the first occurrence
		String subdir = "/content"+feed.substring(2,delimiter)+"/";
		String contentdir = directorySlashes(scedir+subdir);
		
		// Deletes the feed file itself. A failed delete is ignored.
		File feedFile = new File (directorySlashes(scedir+"/"+feed));
		feedFile.delete ();
		
		File content = new File (contentdir);
		if (content != null)
		{
			String path = directorySlashes(content.getAbsolutePath());
			// Only files directly inside the content directory are removed. The directory delete
			// that follows succeeds only if that left it empty.
			String files[] = content.list ();
			if (files != null)
			{
			    for (int i = 0; i < files.length; i++)
			    {
			    	File dFile = new File (path+files[i]);
				    dFile.delete();
				}
			}
			content.delete ();
		}
	}
	
	public static void cleanupAllFeeds(String source)
		throws ServiceException, DataException
	{
		// Marks every row of the source's feed list with status 1, so the next cleanupFeeds
		// removes them all. Nothing is deleted here, and no sourceName is put first, so writeFeeds
		// uses the one read back from the file.
		trace("Manually removing feeds for source: " + source);
		String scedir = m_feedLoc + source;
		FileUtils.reserveDirectory(scedir);
		try
		{
		DataBinder binder = new DataBinder();
		loadFeeds(binder, source);
      
		DataResultSet feedList = (DataResultSet)binder.getResultSet("feeds");
		if (feedList!=null)
	    {
			boolean modifiedFeeds = false;
			while (feedList.isRowPresent())
			{
  		     	feedList.setCurrentValue(1, "1");
  		     	modifiedFeeds = true;
				feedList.next();
			}
			if (modifiedFeeds)
			{
				trace ("Updating feed file for source: " + source);
				writeFeeds(binder); 
			}
		}
		}
		finally
		{
			FileUtils.releaseDirectory(scedir);
		}
	}
	
    public static void cleanupFeeds(String source)
        throws ServiceException, DataException
    {
    	// Prunes the source's feed list and deletes the files of feeds already marked 1. It does
    	// nothing unless the source directory is reachable.
    	String scedir = m_feedLoc + source;
    	
    	//only proceed if the source directory is accessible
    	DataResultSet pendingCleanup = new DataResultSet();
    	// A return of 0 from checkFile means the directory is there. Any other result skips both
    	// the rewrite and the deletions.
    	if (FileUtils.checkFile(scedir, false, true) == 0)
    	{
    		FileUtils.reserveDirectory(scedir);
    		try
    		{
    			DataBinder binder = new DataBinder();

    			binder.putLocal("sourceName", source);
    			loadFeeds(binder, source);

    			DataResultSet feedList = (DataResultSet)binder.getResultSet("feeds");
    			if (feedList != null)
    			{
    				DataResultSet remainingFeeds = new DataResultSet();
    				// The list is rewritten with only the pending rows. Rows with status 1 go to
    				// pendingCleanup, and rows with any other status are dropped from both.
    				remainingFeeds.copySimpleFiltered(feedList,
    					"downloadStatus", "0");
    				pendingCleanup.copySimpleFiltered(feedList,
    					"downloadStatus", "1");
    				binder.addResultSet("feeds", remainingFeeds);
    				writeFeeds(binder);
    			}
    		}
    		finally
    		{
    			FileUtils.releaseDirectory(scedir);
    		}
    		// Files are deleted after the directory is released, so the reservation only covers
    		// the list rewrite.
    		for (int i = 0; i < pendingCleanup.getNumRows(); i++)
    		{
    			pendingCleanup.setCurrentRow(i);
    			cleanupFeed(pendingCleanup.getStringValue(0),source);
    		}
    	}
    }
	
	/**
	 * Returns the row index at which the feed file keeps the list sorted.
	 */
	public static int getIndex(String feedFile, DataResultSet drset)
	{	
		// Scans linearly for the first row whose feedFile sorts after the new name. An equal name
		// is passed over, so duplicates land after the existing entry. For example, rows a and c
		// with b give 1, and an empty set gives 0.
		int foundAt = 0;
		boolean done = false;
		int maxRows = drset.getNumRows();
    
		while (done!=true && maxRows > 0)
		{
			if (foundAt == maxRows)
			{
				done = true;
				continue;
			}
			
			 Vector curRow = drset.getRowValues(foundAt);
			 if (((String)curRow.get(0)).compareTo(feedFile) > 0)
			 {
				 done = true;
				 continue;
			 }
			 foundAt++;
		}
		return foundAt;
	}

    public static void loadFeeds(DataBinder binder, String source)
    	throws DataException
    {
    	// The list lives at m_feedLoc plus source plus Feeds.hda, beside the source directory. A
    	// missing file is silent and leaves the binder unchanged, so callers must handle a null
    	// feeds result set. Other read errors are printed, not thrown.
    	String feeds = m_feedLoc+source+"Feeds.hda";
        BufferedReader input = null;
        
		try
		{
			input = new BufferedReader(new FileReader(feeds));
			binder.receive(input);  
		}
		catch (FileNotFoundException e) { }
		catch(IOException e)
		{
			trace("IOException reading "+feeds);
			e.printStackTrace();
		}
		finally
		{
	        FileUtils.closeObject(input);
		}
	}
    
    public static void writeFeeds(DataBinder binder)
    	throws ServiceException, DataException
    {
		// Update the count of feeds pending consumption for this source
        calculatePendingFeedsForSource(binder);

        // sourceName must be in the binder, because it names both the file and the pending-count
        // entry.
        String source = binder.get("sourceName");
    	String feeds = m_feedLoc+source+"Feeds.hda";
    	
    	// Only sourceName and the feeds result set are copied into a fresh binder. Other locals
    	// and result sets in the caller's binder never reach the file.
    	DataBinder clean = new DataBinder();
    	clean.putLocal("sourceName", source);
    	ResultSet feedsRs = binder.getResultSet("feeds");
    	clean.addResultSet("feeds", feedsRs);
    	
    	BufferedWriter output = null;
	    try
	    {
	    	output = new BufferedWriter(new FileWriter(feeds));
	        clean.send(output);
	    }
	    catch(IOException e1)
	    {
	      throw new ServiceException("writeFeeds: failed to create BufferedWriter");
	    }
	    finally
	    {
	        FileUtils.closeObject(output);
	    }
    }
    

	/** 
	 * Returns the filename to be used in the folder structure.
	 * If the status is GENWWW null is returned,
	 * else it combines the dDocName and dWebExtension values
	 */
	public static String getWebFileName(DataBinder binder)
	throws DataException
	{
	// Any status other than GENWWW, including a missing one, gives dDocName plus a dot and
	// dWebExtension, lowercased. For example, ABC with PDF gives abc.pdf. A GENWWW status gives
	// null.
	String curStatus = binder.getAllowMissing("dStatus");
	boolean isUrl = (curStatus == null || !curStatus.equals("GENWWW"));
	String fileName = null;
	if (isUrl)
	{
		String docName = binder.get("dDocName",false);
		String extension = binder.get("dWebExtension",false);
		fileName = docName;
		if(extension != null && extension.length() > 0)
		{
			fileName += ("." + extension);
		}
		fileName = fileName.toLowerCase();
	}
	return(fileName);
	}

	
	/**
	 * Appends name and value as columns 0 and 1 without checking whether the name is already
	 * present.
	 */
	public static void putValue(DataResultSet drset, String name, String value)
	{
	    Vector v = drset.createEmptyRow();
	    v.setElementAt(name,0);
	    v.setElementAt(value,1);
	    drset.addRow(v);
	}
    
	public static void releasePageMergerMemory(  PageMerger pagemerger )
	{
	    pagemerger.releaseAllTemporary();
	}
	
	/**
	 * 
	 * @param parsedFeed
	 * @return source name from channel description
	 */
	public static String getSourceFromStatusFeed(Document parsedFeed)
	{
		// Returns the text of the first sourceName inside the first channelDesc. A missing
		// element, or one without text, yields the empty string instead of an error.
		String source = "";
		try
		{
 		   NodeList nlChanDesc = parsedFeed.getElementsByTagName("channelDesc");
 		   if (nlChanDesc != null && nlChanDesc.getLength() > 0)
 		   {
 			   Element channelDesc = (Element)nlChanDesc.item(0);
 			   NodeList nlSource = channelDesc.getElementsByTagName("sourceName");
 			   if (nlSource != null && nlSource.getLength() > 0)
 			   {
 				   Element el = (Element)nlSource.item(0);
 				   source = el.getFirstChild().getNodeValue();
 			   }
 		   }
		}
		catch (Exception e)
		{
			trace("Error obtaining source name from Status Feed");
		}
		return source;
	}
	
	/**
	 * 
	 * @param parsedFeed
	 * @return feed name from channel object
	 */
	public static String getFeedNameFromStatusFeed(Document parsedFeed)
	{
		// Returns the text of the first link inside the first channel element, or the empty string
		// when it is absent or has no text.
		String feedName = "";
		try
		{
 		   NodeList nlChan = parsedFeed.getElementsByTagName("channel");
 		   if (nlChan != null && nlChan.getLength() > 0)
 		   {
 			   Element channel = (Element)nlChan.item(0);
 			   NodeList nlLink = channel.getElementsByTagName("link");
 			   if (nlLink != null && nlLink.getLength() > 0)
 			   {
 				   Element el = (Element)nlLink.item(0);
 				   feedName = el.getFirstChild().getNodeValue();
 			   }
 		   }
		}		
		catch (Exception e)
		{
			trace("Error obtaining feed name from Status Feed");
		}
		return feedName;
	}
	
	/**
	 * Maps each item's dDocName, taken from its link, to the text of its description. An item
	 * without a link or description keeps the empty string for that part.
	 */
	public static HashMap getErroredItemsFromStatusFeed(Document parsedFeed, String source)
		throws DataException, ServiceException
	{
		HashMap erroredItems = new HashMap();
		String item = "";
		NodeList nlItem = parsedFeed.getElementsByTagName("item");
		if (nlItem !=null && nlItem.getLength() > 0)
		{
			for (int i = 0; i < nlItem.getLength(); i++)
			{
				String docName = "";
				String desc ="";
				Element itemEl = (Element)nlItem.item(i);
				NodeList nlLink = itemEl.getElementsByTagName("link");
				if (nlLink !=null && nlLink.getLength() > 0)
				{
					Element el = (Element)nlLink.item(0);
					item = el.getFirstChild().getNodeValue();
					// The name runs from just after dDocName= to the next &, so a link ending in
					// ?dDocName=ABC&rev=2 yields ABC. A name with no & after it is not taken and
					// is only traced.
					int start = item.indexOf("dDocName=");
					int end = item.indexOf('&', start);
					if (end > start && start > 0)
						docName = item.substring(start+9,end);
					else trace("Unable to extract dDocName from link:"+item);
				}
				// The description is read even when no name was found. Those items are passed to
				// setCorruptFlag with their description instead of being mapped.
				nlLink = itemEl.getElementsByTagName("description");
				if (nlLink !=null && nlLink.getLength() > 0)
				{
					Element descEl = (Element)nlLink.item(0);
					desc = descEl.getFirstChild().getNodeValue();
				}
				//does the feed xml entry correspond to an entry in the feeds bundle
				if (!docName.equals(""))
					erroredItems.put(docName, desc);
				else
					IxviToErrorFeed.setCorruptFlag(source, desc);
			}
		}
		
		return erroredItems;
	}
	
	/**
	 * True only when the first feedType under channelDesc reads Error in any case. Missing
	 * elements give false, and nothing here catches a feedType that has no text child.
	 */
	public static boolean isStatusErrored(Document parsedFeed)
	{
		boolean isError = false;
		
		NodeList nlChanDesc = parsedFeed.getElementsByTagName("channelDesc");
		if (nlChanDesc != null && nlChanDesc.getLength() > 0)
		{
			Element channelDesc = (Element)nlChanDesc.item(0);
			NodeList nlSource = channelDesc.getElementsByTagName("feedType");
			if (nlSource != null && nlSource.getLength() > 0)
			{
				Element el = (Element)nlSource.item(0);
				String status = el.getFirstChild().getNodeValue();
				if (status.equalsIgnoreCase("Error"))
				{
					isError = true;
				}
			}					
		}		
		return isError;
	}

	/**
	 * Parses the status feed text into a DOM document.
	 */
	public static Document parseDocument(String feed) throws DataException
	{
		Document d = null;
		
		try {
			StringReader isr = new StringReader(feed);
			DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
			Parser.setXMLParserFeatures(dbf, false, true);
			// do not resolve external entities of the status feed
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource ins = new InputSource(isr);
			DocumentBuilder db = dbf.newDocumentBuilder();
			d = db.parse(ins);
		}		
		catch (Exception e)
		{
			// Any failure, from feature setup to parsing, becomes a DataException with
			// sceCouldNotParseStatusFeedXML and the parser's message. The whole feed text goes to
			// the trace.
			trace("Could not parse status feed:<" + feed + ">");
			String msg = LocaleUtils.encodeMessage("sceCouldNotParseStatusFeedXML", e.getMessage());
			throw new DataException(msg);
		}		
		return d;
	}
	
	/**
	 * Picks the exportable properties and returns them as name, value and type rows, with types
	 * taken from fi and dates re-formatted.
	 */
	public static DataResultSet extractMetadata(Properties props, 
			Map fi, IdcDateFormat dateFormat)
	{
		DataResultSet metadata =
			new DataResultSet(new String[] {"name", "value", "type"});
		
		Properties sesMetadata = new Properties();
		
		Set propKeys = props.keySet();
		Iterator propIter = propKeys.iterator();
		// This loop form calls next before it tests hasNext, so it visits each key once and skips
		// the body for an empty set.
		for (boolean done = propKeys.isEmpty(); !done; done = !propIter.hasNext())
		{
			String field = (String)propIter.next();
			// With the default list, a field passes if it is listed or starts with x, and is not
			// blacklisted. With a configured list, only listed fields pass and the blacklist is
			// not consulted.
			if(m_usedDefaultMetadata){
				//Using the default metadata list, custom fields are allowed
				if((m_metadataSet.contains(field) ||
				   field.startsWith("x")) &&
				   !m_blacklistMetadataSet.contains(field)){
					sesMetadata.setProperty(field, props.getProperty(field));
				}
			}
			else if(m_metadataSet.contains(field)){
				//Not using the default metadata list, ignore custom fields
				sesMetadata.setProperty(field, props.getProperty(field));
			}
		}
		
		addPropsToDRSet(sesMetadata, metadata, fi, dateFormat);
		return metadata;
	}
	
	public static void addPropsToDRSet(Properties props, DataResultSet drset,
			Map fi, IdcDateFormat dateFormat)
	{
		if (props != null)
		{
			Set keyset = props.keySet();
			Iterator keyIter = keyset.iterator();
			for (boolean done = keyset.isEmpty(); !done; done = !keyIter.hasNext())
			{
				String field = (String)keyIter.next();
				
				// A field already present in the result set keeps its first value and type, and
				// later duplicates are ignored.
				if (ResultSetUtils.getValue(drset, field) == null) 
				{
					Vector v = drset.createEmptyRow();
					v.setElementAt(field,0);
					FieldInfo finfo = null;
					if(fi != null){
						finfo = (FieldInfo)fi.get(field);
					}
					
					// With no field map, or no FieldInfo for the field, convertType returns
					// string.
					String type = convertType(finfo);
					v.setElementAt(type,2);
					
					String value = "";
					// Values typed dateTime are parsed with dateFormat and rewritten in the SES
					// format. Unparseable values pass through unchanged.
					if(type.equals("dateTime")){
						String origDate = props.getProperty(field);
						value = convertToSESDateTime(origDate, dateFormat);
					}else{
						value = props.getProperty(field);
					}
					v.setElementAt(value,1);
					drset.addRow(v);
				}
			}
		}
	}
	
	/**
	 * Converts UCM data types ito SES suported data types
	 * 
	 * @param fi
	 */
	public static String convertType(FieldInfo fi){
		// FieldInfo type code 5 becomes dateTime and codes 2, 3 and 4 become decimal. Every other
		// code, and a null info, stays string.
		String newType = "string";
		if(fi != null){
			if(fi.m_type == 5){
				newType = "dateTime";
			}else if(fi.m_type == 2 ||
					 fi.m_type == 4 ||
					 fi.m_type == 3){
				newType = "decimal";
			}
		}
		return newType;
	}
	
	//make sure the directory ends with a slash and uses the separators
	//of the OS
	public static String directorySlashes(String path) {
		String newpath;
	
		if (EnvUtils.isWindows()) {
		    //only needed for windows, cause it doesn't work on unix machines
		    newpath = FileUtils.windowsSlashes(path);	    
		    // since on windows the directory slashes method doesn't place a trailing
		    //slash on the directories, we have to make sure to add one.
		    if (!newpath.endsWith("/") && !newpath.endsWith("\\")) {
		    	newpath += "\\";
		    }
		} else {
		    newpath = FileUtils.directorySlashes(path);
		}
		return newpath;
	}
	
	/**
	 * Checks or creates the directory and subdirectories.
	 * @param dir - the name of the directory that needs to be checked/created
	 */
      public static void checkOrCreateDirectory( String dir )
    		  throws ServiceException
      {
       // UNC paths are split after the share name. For \\m\s\a\, the search from index 3 finds the
       // backslash at 3, the next one is at 5, so the share is \\m\s and the subdirectory part is
       // \a\.
       if(dir.startsWith("\\\\")){
    	   //only handle the case for machine names and share names for paths beginning with '\\'
    	   //find the first index of the second backslash.
    	   int machinenameIndex = dir.indexOf("\\", 3);
    	   int sharenameIndex = dir.indexOf("\\", machinenameIndex + 1);
    	   String sharename = dir.substring(0, sharenameIndex);
    	   String tmpDir = dir.substring(sharenameIndex, dir.length());
    	   tmpDir = FileUtils.directorySlashes(tmpDir);
    	   FileUtils.checkOrCreateSubDirectory(sharename, tmpDir);
       }else {
    	   //no UNC paths
    	   FileUtils.checkOrCreateSubDirectory ("",FileUtils.directorySlashes(dir) );
       }
      }
      
	  /**
      *  This  method writes the DataBinder out.
      * @param binder - Databinder of the content item metadata
      * @param fileName
      */
		public static void writeFeed( DataBinder binder, String fileName)
	      throws ServiceException
		{   
		     // Sends the whole binder, locals and result sets, overwriting any existing file. An
		     // IOException becomes a ServiceException with only this message.
		     BufferedWriter output=null;
		     try
		     {
		         	output = new BufferedWriter(new FileWriter(fileName));
		         	binder.send(output);
		      }
		      catch(IOException e1)
		      {
		          throw new ServiceException("writeFeed: failed to create BufferedWriter");
		      }
		      finally
		      {
		         	FileUtils.closeObject(output);
		      }           		    		    
		}
			
			
		public static Map getIndexingMetadataTypes(ExecutionContext cxt){
			// m_fieldInfos is shared with getInitialMetadataTypes, so whichever method succeeds
			// first fixes the map for both until resetFieldInfos. A failure leaves it null, and
			// the next call tries again.
			if(m_fieldInfos == null){
				try{
					ClassHelper iwoHelperClass = new ClassHelper();
					iwoHelperClass.initWithoutInstatiate("zendatra.indexer.IndexerWorkObject");
					iwoHelperClass.setObject(cxt);
					
					try {
						// cxt is read as an IndexerWorkObject: its public m_fieldInfos field is
						// read directly. When that field is missing, the field map of the object
						// in its m_collectionDef field is read instead.
						Object fi = iwoHelperClass.m_class.getField("m_fieldInfos");
						m_fieldInfos = (Hashtable)((Field)fi).get(cxt);
						trace("Accessing field info via IndexerWorkObject");
					} catch(Exception e){
						trace("Accessing field info via IndexerCollectionData");
						Object icdfi = iwoHelperClass.m_class.getField("m_collectionDef");
						Object icd = ((Field)icdfi).get(cxt);
						ClassHelper icdHelperClass = new ClassHelper();
						icdHelperClass.initWithoutInstatiate("zendatra.shared.IndexerCollectionData");
						icdHelperClass.setObject(icd);
						
						Object fi = icdHelperClass.m_class.getField("m_fieldInfos");
						m_fieldInfos = (Hashtable)((Field)fi).get(icd);
					}
				} catch(Exception e){
					trace("Error obtaining field info:" + e.toString());
				}
				 
			}
			return m_fieldInfos;
		}
		
		public static Map getInitialMetadataTypes(ExecutionContext cxt){
			if(m_fieldInfos == null){
				try{
					try {
						ClassHelper slHelperClass = new ClassHelper();
						slHelperClass.init("zendatra.server.SearchLoader");
						
						Object fi = slHelperClass.m_class.getField("m_fieldInfos");
						// Reads m_fieldInfos through reflection on SearchLoader, passing cxt as
						// the target object.
						m_fieldInfos = (Hashtable)((Field)fi).get(cxt);
						trace("Accessing field info via SearchLoader");
					} catch(Exception ex) {
						trace("Accessing field info via reflection");
						ClassHelper slHelperClass = new ClassHelper();
						slHelperClass.init("zendatra.server.SearchLoader");
						// Fallback: asks SearchLoader.getCurrentIndexDesign for the engine named
						// by SearchIndexerEngineName, then reads m_fieldInfos from the returned
						// object.
						Object icd = slHelperClass.invoke("getCurrentIndexDesign", 
						SharedObjects.getEnvironmentValue("SearchIndexerEngineName"));
						
						ClassHelper idcHelperClass = new ClassHelper();
						idcHelperClass.initWithoutInstatiate("zendatra.shared.IndexerCollectionData");
						idcHelperClass.setObject(icd);
						
						Object fi = idcHelperClass.m_class.getField("m_fieldInfos");
						m_fieldInfos = (Hashtable)((Field)fi).get(icd);
					}
				} catch(Exception e){
					trace("Error obtaining field info:" + e.toString());
				}
				 
			}
			return m_fieldInfos;
		}
		
		public static void resetFieldInfos(){
			// Clears the shared cache so the next call to either getter reads the field infos
			// again.
			m_fieldInfos = null;
		}
		
		public static String convertToSESDateTime(String input, IdcDateFormat format)
		{ 
			// Empty input, and input that format cannot parse, come back unchanged. Otherwise the
			// date is rewritten with m_sesDateFormat. input must not be null.
			String output = input;
			if(input.length() != 0){
				try
				{
					Date d = format.parseDate(input);
					output = m_sesDateFormat.format(d);
				}
				catch (ParseException pe)
				{
					//the original input string is returned
				}
			}
			return output;
		}
		
		public static boolean isValidSourceName(String source)
		{
			boolean isValid = false;
			
			if(source != null){
				if(m_sourceSet != null){
					isValid = m_sourceSet.contains(source);
				}			
				// Besides configured sources, any name containing ssSource, #all or #none passes.
				// These are substring tests, so a#allx is accepted too.
				if (!isValid)
				{
					//check if the source is a system generate one
					if (source.indexOf("ssSource") != -1 ||
						source.indexOf("#all") != -1 ||
						source.indexOf("#none") !=-1)
					{
						isValid = true;
					}
				}	
			}
			return isValid;
		}

	    public static void notifyAdmin(DataBinder binder,  Workspace ws,
	    	ExecutionContext cxt)
	    	throws DataException, ServiceException
	    {
	        // Runs only until one mail has been sent, and only when IxviToErrorFeed
	        // reports at least one errored source.
	        if (!m_notificationSent)
	        {
		    	ResultSet erroredSources = IxviToErrorFeed.getErroredSources();
		    	if (!erroredSources.isEmpty())
		    	{
			    	String str = m_config.getParam("sceAdminEmail");
			    	Vector admins = StringUtils.parseArray(str, ',', '^');
			    	  AliasData aliasData = (AliasData)(Object)SharedObjects.getTable("Alias");
				      Vector aliases = StringUtils.parseArray(str, ',', '^');
				      // admins starts as the configured sceAdminEmail list. An entry that names an
				      // alias is replaced by its members' e-mail addresses, and members without
				      // one are skipped. A plain user is replaced by their own address, and a user
				      // without one stays as written.
				      int num = aliases.size();
				      for (int i = 0; i < num; i++)
				      {
				        String username = (String)aliases.elementAt(i);
				        username = username.trim();
				        String[][] aliasUsers = aliasData.getUsers(username);
				        int numUsers = aliasUsers.length;
				        
				        if (numUsers != 0)
				        {
				          admins.remove(username);
				          for (int j = 0; j < numUsers; ++j)
				          {
				            username = aliasUsers[j][0];
				            UserData data = 
				              UserStorage.retrieveUserDatabaseProfileData(username, ws, cxt);
				            String email = data.getProperty("dEmail");
				            if ((email == null) || (email.length() == 0))
				              continue;
				            addUniqueStringToVector(admins, email);
				          }
				        }
				        else
				        {
				          UserData data = 
				            UserStorage.retrieveUserDatabaseProfileData(username, ws, cxt);
				          String email = data.getProperty("dEmail");
				          if ((email == null) || (email.length() <= 0))
				            continue;
				          admins.remove(username);
				          addUniqueStringToVector(admins, email);
				        }
				        
				      } 
				      // Recipients are joined with commas. The sent flag is set only after a mail
				      // goes out, so an empty list lets later calls retry.
				      String emailStr = StringUtils.createString(admins, ',', '^');
					      //send email if there are users
					      if (emailStr.length () > 0)
					      {
							trace("notifying admins: " + emailStr);
							String subject = "IxviTo errors\n";
							InternetFunctions.sendMailTo(emailStr, "SES_ERROR_MAIL", subject, cxt);
							m_notificationSent = true;
					      }							
			    	}
		      }
		}
	    /**
	     * The comparison ignores case, so a@x and A@X count as one address.
	     */
	    public static void addUniqueStringToVector(Vector vect, String str) {
	      int num = vect.size();
	      for (int i = 0; i < num; i++) {
	        String curStr = (String)vect.elementAt(i);
	        if (curStr.equalsIgnoreCase(str))
	          return;
	      }
	      vect.addElement(str);
	    }
	    
	    /**
	     * Drops, rather than escapes, every char other than tab, line feed, carriage return and
	     * chars in the ranges 0x20 to 0xD7FF and 0xE000 to 0xFFFD. Nothing is entity-encoded, so
	     * <, & and quotes pass through. Null and empty input both give the empty string.
	     */
	    public static String encodeXmlOmitIllegalChars(String in)
	    {
	        StringBuffer out = new StringBuffer();

	        if(in == null || "".equals(in))
	            return "";

	        for (int i = 0; i < in.length(); i++)
	        {
	            char current = in.charAt(i);
	            if ((current == 0x9) || (current == 0xA) || (current == 0xD)
	                    || ((current >= 0x20) && (current <= 0xD7FF))
	                    || ((current >= 0xE000) && (current <= 0xFFFD))
	                    || ((current >= 0x10000) && (current <= 0x10FFFF)))
	            {
	                out.append(current);
	            }
	        }

	        return out.toString();
	    }
	    
		public static void processConfig(ExecutionContext cxt){
			
			//path of feeds
			String feed = m_config.getParam("sceFeedLoc");
	        // An unset or empty sceFeedLoc falls back to ixvito/datafeeds under the
	        // system data directory.
	        if ((feed == null) || (feed.compareTo("") == 0))
	        {
	        	//if sceFeedLoc is not set, use default
	            feed = DirectoryLocator.getSystemBaseDirectory("data") + "ixvito/datafeeds/";
	        }
			feed = directorySlashes(feed);

	        m_feedLoc = feed;
	        
	        // Make sure directory can be created
	        try {
				// A failure is traced and recorded in m_feedLocWorking. Configuration carries on,
				// so the remaining settings are still loaded.
				checkOrCreateDirectory(m_feedLoc);
				m_feedLocWorking = true;
			} catch (Exception e) {
				m_feedLocWorking = false;
				SystemUtils.trace(null,"IxviTo: error creating directory: " + m_feedLoc);
				SystemUtils.trace(null,"IxviTo: "+ e.getLocalizedMessage());
			}
			
			//Names of the sources
			m_sourceSet = new HashSet();
			String sourceList = m_config.getParam("sceSourceName");
			// Source names are split on commas and trimmed. isValidSourceName and
			// calculatePendingFeeds read this set.
			Vector<String> sl_v = StringUtils.parseArray(sourceList, ',', '^');
			for(String source : sl_v){
				m_sourceSet.add(source.trim());
			}
			
			//Metadata to keep
			m_metadataSet = new HashSet();
			String metadataList = m_config.getParam("sceMetadataList");
			if(metadataList == null)
				metadataList = "";
			// An absent or empty sceMetadataList switches to the built-in default list, which also
			// lets extractMetadata accept custom x fields.
			if(metadataList.equals("")){
				m_usedDefaultMetadata = true;
				metadataList = m_defaultMetadata;
			}else{
				m_usedDefaultMetadata = false;
			}
			Vector<String> v = StringUtils.parseArray(metadataList, ',', '^');
			for(String field : v){
				m_metadataSet.add(field.trim());
			}
			
			//Custom Metadata to blacklist
			m_blacklistMetadataSet = new HashSet();
			String metadataBlacklist = m_config.getParam("sceCustomMetadataBlacklist");
			Vector<String> bl_v = StringUtils.parseArray(metadataBlacklist, ',', '^');
			for(String blackField : bl_v){
				m_blacklistMetadataSet.add(blackField.trim());
			}
			
			//initialize the native os utility
			m_osUtils = new NativeOsUtils();
			m_osUtils.initNativeOsConstants();
			
			//date formats
			m_bundleFormat = new IdcDateFormat();
			// Parse errors in either pattern are only printed, and configuration continues.
			String BUNDLE_FORMAT = "yyyy-MM-dd-HH-mm-ss";
			try {
				m_bundleFormat.init(BUNDLE_FORMAT);
			} catch (ParseStringException e1) {
				e1.printStackTrace();
			}
			
			m_sesDateFormat = new IdcDateFormat();
			// The literal .000 means milliseconds are always written as zero.
			String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.000'Z'!tUTC";
			try {
				m_sesDateFormat.init(DATE_FORMAT);
			} catch (ParseStringException e1) {
				e1.printStackTrace();
			}
			
			//notify admin if the old configuration parameters are used
			String old = m_config.getParam("customMetadataBlacklist");
			if(old != null){
				String msg = LocaleResources.localizeMessage(LocaleUtils.encodeMessage(
						"csSceOldParams", null), cxt);
				SystemUtils.trace(null, msg);
			}
			
	        //initialize hostname
			m_hostname = m_config.getParam("sceHostname");
	        if (m_hostname == null || m_hostname.length() == 0)
	        {
	            try
	            {
	                InetAddress localMachine = InetAddress.getLocalHost();
	                m_hostname = localMachine.getCanonicalHostName();
	            }
	            catch (UnknownHostException e)
	            {
	                SystemUtils.trace(null, "IxviTo unable to determine hostname" + e.getMessage());
	                m_hostname = "error determining hostname";
	            }
	        }
	      
		}
		
		public static void trace(String msg){
			// All tracing from this class goes to the ixvito section.
			SystemUtils.trace("ixvito", msg);
		}
		
		/**
		 * Examines a permission string and determines if any groups need to
		 * be assigned access
		 * @param name Permission string to be examined
		 * @return True/False to indicate if a group needs to be assigned
		 * permissions
		 */
		public static boolean isGroupRequired(String name)
		{
			boolean isRequired = false;
			
			// Only the part from the first '(' on is examined. For xgrp(RW) that is (RW), which
			// holds R, so the result is true. (W) alone gives false, and a name with no '(' throws
			// StringIndexOutOfBoundsException.
			int i = name.indexOf('('); //get the start of the permission string
			String perms = name.substring(i); //get the permission string
			
			//If the string contains R or A, then a group needs to be assigned
			isRequired = (perms.contains("R") || perms.contains("A"));			
			
			return isRequired;
		}
		
		/**
		 * Retrieves the name of the group from the permission string
		 * @param name Permission string
		 * @return String representing the group name
		 */
		public static String extractName(String name)
		{
			int i = name.indexOf('('); //get the start of the permission string
			// Drops the first character and everything from '(' on, so xgrp(RW) gives grp.
			String realName = name.substring(1, i);
			return realName;
		}
	
		/**
		 * Adds permissions for a group to a data binder
		 * @param aclName Name of the Access Control List (ACL)
		 * @param aclList ACL permission string
		 * @param binder DataBinder to be modified to contain the permissions
		 * @return true/false - true if the group was added (if it needs at 
		 * 						least read access)
		 */
		public static boolean addACL(String aclName, String aclList, DataBinder binder)
		{
			boolean aclAdded = false;
			
			// A non-null list always adds a result set named aclName, which may be empty. A null
			// list adds nothing and returns false.
			if(aclList != null){
				Vector<String> xClbraList = StringUtils.parseArray(aclList, ',','^');
				DataResultSet clbraList = new DataResultSet(new String[] {"name"});
				for(String name : xClbraList)
				{
					if (isGroupRequired(name))
					{
						Vector singleName = new Vector();
						singleName.add(extractName(name));
						clbraList.addRow(singleName);
						aclAdded = true;
					}
				}
				binder.addResultSet(aclName, clbraList);
			}
			return aclAdded;
		}

	    public static void loadViewValues(DataBinder binder)
	    {
	     	// The mapping is built once and reused until m_refreshMappedFields is set again. Each
	     	// sceViewValueFields entry has the form view:field, so V1:xA adds the row name xA,
	     	// view V1 and makes mappedFields |xA|. init must have created m_mappedFieldSet before
	     	// this runs.
	     	synchronized(m_mappedFieldSet)
	    	{
		    	if (m_refreshMappedFields || m_mappedFields == null)
		    	{
		    		String mappedFields = "";
		    		
			 		if (StringUtils.convertToBool(m_config.getParam("sceViewValueMappingEnabled"), false))
					{
				 		String viewfieldpairs = m_config.getParam("sceViewValueFields");
				 		Vector<String> viewFieldVect = StringUtils.parseArray (viewfieldpairs, ',', '^');
				 		for (String pair: viewFieldVect)
				 		{
				 			// An entry without a colon makes indexOf return -1, and substring then
				 			// throws.
				 			String viewName = pair.substring(0,pair.indexOf(':'));
				 			String fieldName = pair.substring(pair.indexOf(':')+1);
				 			Vector<String> v = new Vector<String>();
				 			v.add(fieldName);
				 			v.add(viewName);
				 			m_mappedFieldSet.addRow(v);
				 			mappedFields += "|"+fieldName+"|";
				 		}
					}
					m_mappedFields = mappedFields;
					m_refreshMappedFields = false;
		    	}
	    	}
			binder.putLocal("mappedFields", m_mappedFields);
			binder.addResultSet("mappedFieldSet", m_mappedFieldSet);
		}

	   public static String createQuotableString(String input)
	   {
		   // A null input becomes the text null before quoting.
		   if (input == null)
				input = "null";
		   return StringUtils.createQuotableString(input);
	   }
		
	    public static boolean loadContentItemBinder(DataBinder binder, String filePath)
    	throws DataException
	    {
	    	// True only when the file was read. A missing file returns false silently, and other
	    	// read errors are printed and also give false.
	    	boolean retval = false;
	        BufferedReader input = null;
	    	try
			{
				input = new BufferedReader(new FileReader(filePath));
				binder.receive(input);
				retval = true;
			}
			catch (FileNotFoundException e) { }
			catch(IOException e)
			{
				trace("IOException reading "+filePath);
				e.printStackTrace();
			}
			finally
			{
		        FileUtils.closeObject(input);
			}
			return retval;
	   }

	 public static void writeContentItemBinder(DataBinder binder, String filePath)
	    throws ServiceException, DataException
	    {
	    	// The flag is set on the caller's binder before sending, so it remains there after the
	    	// call. Any existing file is overwritten.
	    	binder.putLocal("sceContentItemMetadataFlag", "1");
	    	BufferedWriter output = null;
		    try
		    {
	        	output = new BufferedWriter(new FileWriter(filePath));
		        binder.send(output);
		    }
		    catch(IOException e1)
		    {
		      throw new ServiceException("writeContentItemBinder: failed to create BufferedWriter");
		    }
		    finally
		    {
		        FileUtils.closeObject(output);
		    }
	    }

	    public static String getFilePath(Service service, DataBinder metadata, boolean getURL) {
			JaldeTro fstore = service.m_fileStore;
			IdcFileDescriptor fileDesc = null;
			String filePath = "";
			
			// The provider is created at most once per service and stored back on it for later
			// calls. If creating it fails, the empty path is returned.
			if(fstore == null) {
				trace("Initializing the FSP");
		        try
		        {
		            fstore = JaldeTroLoader.initFileStore(service);
		            service.m_fileStore = fstore;
		        }
		        catch (Exception initError)
		        {
		            SystemUtils.dumpException("ixvito", initError);
		            return filePath;
		        }
			}
			// sceUseNativeInDataFeeds selects the primary file instead of the web-viewable
			// rendition.
			if ( SharedObjects.getEnvValueAsBoolean("sceUseNativeInDataFeeds", false) ) {
				metadata.putLocal("RenditionId", "primaryFile");
			} else {
				metadata.putLocal("RenditionId", "webViewableFile");
			}
			try
			{
				fileDesc = fstore.createDescriptor(metadata, null, service);
			}
			catch (Exception descError)
			{
				SystemUtils.dumpException("ixvito", descError);
			}
			
			//Get the file path from the FSP
			try {
				// With sceRelativeThumbnailURL off, the URL is requested as absolute. With it on,
				// the first path segment is cut, so /cs/groups/a.pdf becomes /groups/a.pdf.
				if (getURL) {					
		            boolean computeRelativePath = SharedObjects.getEnvValueAsBoolean("sceRelativeThumbnailURL", false); //defaults to absolute path of server
                    Map args = new HashMap();
                    if ( ! computeRelativePath ) {
                        args.put( "useAbsolute", "1" );
                    }
                    filePath = fstore.getClientURL(fileDesc, "", args, service);					
					trace("URL to this file is:"+filePath);
					if (computeRelativePath) {
                        filePath=(filePath.substring(filePath.indexOf('/',1), filePath.length()));
                        trace("relative path is:"+filePath);	
                    }					
				} else {
					filePath = fstore.getFilesystemPath(fileDesc, service);
					trace("fullpath to this file is:"+filePath);
				}
			} catch (Exception e) {
				// Any failure here, including one caused by a descriptor that could not be
				// created, is dumped and the path found so far, normally empty, is returned.
				SystemUtils.dumpException("ixvito", e);
			}
			
			return filePath;
		}

    /**
     * Returns the same fixed release-info string whatever argument is passed.
     */
    public static Object idcVersionInfo(Object argument) {return "releaseInfo=dev,releaseRevision=$Rev: 175377 $";}
}
