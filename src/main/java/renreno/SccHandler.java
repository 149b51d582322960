/*
 * Fills a checkin request's metadata fields with values suggested by the document's own content.
 * Each entry point places the file to analyse in sccDocumentFilepath, and where known the client
 * file name in sccDocumentNativeFilepath, with pushProp. It then calls sccComputeMetadata and
 * undoes those temporary properties with restoreProps. sccComputeMetadata reads per-file-type
 * settings from the shared configuration binder's FiletypeMap, builds one SccRequest per ruleset
 * field, converts the document to XML through the exporter and an optional XSLT stylesheet, runs
 * Scc.categorize over the result and writes the found values back into m_binder. A session cache
 * supports a review-form round trip: sccComputeSuggestedMetadata stashes the uploaded files under
 * a new session id, and sccFixupCheckinBinder or sccMapCacheToFiles later map them back onto the
 * checkin's file fields.
 */
package renreno;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroHelper;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Every method works through the inherited m_binder, m_service and m_workspace fields. m_binder
 * carries both the request's inputs, such as primaryFile:path, and the computed outputs, such as
 * the suggested field values and SCC_STATUS.
 */
public class SccHandler 
       extends ServiceHandler
{

  /**
   * Form field names for the review round trip. The session id keys the SccCache entry, the cached
   * fields hold the server-side cached file paths, and the checkin fields hold the client file
   * names to restore when the form is submitted again.
   */
  public static final String SCC_FORMFIELD_SESSION_ID =  "scc_session_id";
  public static final String SCC_FORMFIELD_CHECKIN_PRIMARY_FILE =  "scc_checkin_primary_file";
  public static final String SCC_FORMFIELD_CACHED_PRIMARY_FILE =  "scc_cached_primary_file";
  public static final String SCC_FORMFIELD_CHECKIN_ALTERNATE_FILE =  "scc_checkin_alternate_file";
  public static final String SCC_FORMFIELD_CACHED_ALTERNATE_FILE =  "scc_cached_alternate_file";

  /**
   * Writes the whole request binder to an .hda file under the component data directory for
   * debugging. The name comes from sccDumpfile; when that is absent or empty, a counter-based name
   * is used, e.g. SccDebugBinderDump_7.hda when the counter yields 7.
   */
  public void sccDebugDumpDataBinder()
         throws DataException, ServiceException
  {
    String binderDump = m_binder.getLocal( "sccDumpfile" );
    if ( binderDump == null || binderDump.length() == 0 )
    {
      binderDump =  "SccDebugBinderDump_" + DataBinder.getNextFileCounter() + ".hda" ;
    }
    String dir =  DirectoryLocator.getAppDataDirectory() +  "renreno/" ;
    // sccDumpfile comes from the request, so the canonical-path check rejects names that leave the
    // directory, such as ../x.hda, before anything is written.
    if ( ! isInDirectory( dir, dir + binderDump ) )
    {
      throw new ServiceException( "Dump file " + binderDump + " is outside " + dir );
    }
    trace( false, "sccDebugDumpDataBinder", "Dumping default binder to " + dir + binderDump );
    ResourceUtils.serializeDataBinder( dir, binderDump, m_binder, true, false );
  }

  /**
   * Runs in one of two modes, chosen by whether scc_session_id is set. Without a session id it
   * analyses the uploaded files named in the request, then creates a cache entry and a new session
   * id so a review form can come back later. With a session id it analyses the files already
   * stored in that cache entry instead. In both modes the document path properties exist only for
   * the duration of sccComputeMetadata.
   */
  public void sccComputeSuggestedMetadata()
         throws DataException, ServiceException
  {
    // The shared configuration binder supplies FiletypeMap, the rulesets and FieldProperties;
    // without it no metadata can be computed.
    DataBinder sccBinder = SccDataBinder.getSccBinder();
    if (sccBinder == null)
    {
      throw new ServiceException( LocaleResources.localizeMessage( "!csSccErrCantFindOrCreateSccDataBinder",m_service ) );
    }
    trace( false, "sccComputeSuggestedMetadata", "Function entry." );

    // savedProps holds the earlier values of properties that get overwritten, and newProps the
    // names that were set here. restoreProps needs both to return m_binder to its earlier state.
    Hashtable<String, String> savedProps = new Hashtable<String, String>();
    Hashtable<String, String> newProps = new Hashtable<String, String>();

    String doc = null;
    String nativeDoc = null;

    String sid = m_binder.getLocal( SCC_FORMFIELD_SESSION_ID );
    trace( false, "sccComputeSuggestedMetadata", "Got SCC_FORMFIELD_SESSION_ID = " + sid  );
    // A non-empty session id marks a submission coming back from the review form, whose files are
    // already cached.
    boolean isReviewMD = ( sid != null && sid.length() > 0)  ;
    trace( false, "sccComputeSuggestedMetadata", "Got isReviewMD = " + isReviewMD  );
    if ( isReviewMD )
    {
      trace( false, "sccComputeSuggestedMetadata", "Doing Checkin, coming from ReviewMD form" );

      try
      {
        // Looks up the entry that an earlier call without a session id stored under this id.
        SccCacheEntry entry = SccCache.getFromCache( m_binder, sid );
        if ( entry == null )
        {
          String errMsg = LocaleUtils.encodeMessage( "csSccErrCacheLookupFailureForSessionID", null, sid );
          m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
        }

        doc = entry.primaryFile;
        // The cached server-side path is the file analysed, while the client file name supplies
        // the extension that selects the file-type settings in sccComputeMetadata.
        pushProp( m_binder, "sccDocumentFilepath", savedProps, newProps, doc );

        nativeDoc = entry.primaryFileClientName;
        pushProp( m_binder, "sccDocumentNativeFilepath", savedProps, newProps, nativeDoc );

        // The alternate file properties are pushed only when the cached entry has an alternate
        // file; neither is read by sccComputeMetadata itself.
        if ( entry.altFile != null )
        {
          pushProp( m_binder, "sccDocumentAlternateFilepath", savedProps, newProps, entry.altFile );
          String alternateFile = entry.altFile;
          pushProp( m_binder, "sccDocumentAlternateFile", savedProps, newProps, alternateFile );
        }
      }
      catch ( SccException ae )
      {
        String errMsg = LocaleUtils.encodeMessage( "csSccErrCacheSaveFailureForSessionID", null, sid );
        m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
      }
      catch ( ServiceException se )
      {
        // Service exceptions are rethrown unchanged, so only an SccException is turned into the
        // cache failure message.
        throw se;
      }

    }
    else
    {
      trace( false, "sccComputeSuggestedMetadata", "Doing Checkin, NOT coming from ReviewMD form" );      

      // primaryFile:path is the uploaded file that gets analysed; primaryFile is the client name
      // whose extension selects the file-type settings.
      doc = m_binder.getLocal( "primaryFile:path" );
      if ( doc == null || doc.length() == 0 )
      {
        trace( false, "sccComputeSuggestedMetadata", "Missing primaryFile:path parameter in service call" );
        String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingPrimaryFilePath", null );
        m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
      }
      trace( false, "sccComputeSuggestedMetadata", "Got primaryFile:path = " + doc  );

      nativeDoc = m_binder.getLocal( "primaryFile" );
      trace( false, "sccComputeSuggestedMetadata", "Got primaryFile = " + nativeDoc  );

      pushProp( m_binder, "sccDocumentFilepath", savedProps, newProps, doc );
      pushProp( m_binder, "sccDocumentNativeFilepath", savedProps, newProps, nativeDoc );
    }


    // Must run after the pushes and before restoreProps. The suggested field values it writes are
    // not listed in newProps, so restoreProps leaves them in the binder.
    sccComputeMetadata(); 
    restoreProps( m_binder, savedProps, newProps );

    if ( !isReviewMD )
    {
      // The new session id joins the user name and the current time in milliseconds with an
      // underscore, e.g. user1_12345.
      String sessionId = m_binder.getLocal( "dUser" ) + "_" + System.currentTimeMillis() ;
      m_binder.putLocal( SCC_FORMFIELD_SESSION_ID, sessionId );
      trace( false, "sccComputeSuggestedMetadata", "Creating cache entry with sessionID = " + sessionId );

      // The four form fields are emptied before caching, so if stashInCache throws they stay
      // empty.
      m_binder.putLocal( SCC_FORMFIELD_CACHED_PRIMARY_FILE, ""); 
      m_binder.putLocal( SCC_FORMFIELD_CHECKIN_PRIMARY_FILE, ""); 
      m_binder.putLocal( SCC_FORMFIELD_CACHED_ALTERNATE_FILE, "" ); 
      m_binder.putLocal( SCC_FORMFIELD_CHECKIN_ALTERNATE_FILE, "" ); 

      // Stores the uploaded primary and alternate paths and client names under the session id. The
      // returned entry gives the cached locations, which the form fields then carry to the review
      // form.
      SccCacheEntry entry = SccCache.stashInCache( 
               m_binder, sessionId, m_binder.getLocal( "primaryFile:path"),  m_binder.getLocal( "alternateFile:path"),
                                                  m_binder.getLocal( "primaryFile" ), m_binder.getLocal( "alternateFile" ) );
      m_binder.putLocal( SCC_FORMFIELD_CACHED_PRIMARY_FILE, entry.primaryFile ); 
      m_binder.putLocal( SCC_FORMFIELD_CHECKIN_PRIMARY_FILE, m_binder.getLocal( "primaryFile" ) ); 

      String altFile = m_binder.getLocal( "alternateFile" );
      // The alternate fields are filled only when an alternate file was uploaded; otherwise they
      // keep the empty values set above.
      if ( altFile != null && altFile.length() != 0 )
      {
        m_binder.putLocal( SCC_FORMFIELD_CACHED_ALTERNATE_FILE, entry.altFile );
        m_binder.putLocal( SCC_FORMFIELD_CHECKIN_ALTERNATE_FILE, altFile ); 
      }
    }

    trace( false, "sccComputeSuggestedMetadata", "Done with Service Call during CheckIn"  );

  }


  /**
   * Checkin variant: it analyses primaryFile:path and takes the file type from the client name in
   * primaryFile. When AllowPrimaryMetaFile is true and no path is given, it returns at once and
   * treats the request as a metadata-only checkin. Otherwise a missing path is an error.
   */
  public void sccComputeMetadataCheckin()
         throws DataException, ServiceException
  {

    DataBinder sccBinder = SccDataBinder.getSccBinder();
    if (sccBinder == null)
    {
      throw new ServiceException( LocaleResources.localizeMessage( "!csSccErrCantFindOrCreateSccDataBinder",m_service ) );
    }
    trace( false, "sccComputeMetadataCheckin", "Function entry." );

    // Defaults to false, so a missing primary file is an error unless the environment turns this
    // setting on.
    boolean allowMissing = SharedObjects.getEnvValueAsBoolean( "AllowPrimaryMetaFile", false );
    trace( false, "sccComputeMetadataCheckin", "Found AllowPrimaryMetaFile = " + allowMissing );

    String doc = m_binder.getLocal( "primaryFile:path" );
    if ( (doc == null || doc.length() == 0) && allowMissing == true )
    {
      trace( false, "sccComputeMetadataCheckin", "primaryFile not present - Assume Metadata Checkin" );
      return;
    }

    trace( false, "sccComputeMetadataCheckin", "Checking for primaryFile ..." );

    if ( doc == null || doc.length() == 0 )
    {
      trace( false, "sccComputeMetadataCheckin", "Missing primaryFile:path parameter in service call" );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingPrimaryFilePath", null );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    trace( false, "sccComputeMetadataCheckin", "Got primaryFile:path = " + doc  );

    String nativeDoc = m_binder.getLocal( "primaryFile" );
    trace( false, "sccComputeMetadataCheckin", "Got primaryFile = " + nativeDoc  );

    Hashtable<String, String> savedProps = new Hashtable<String, String>();
    Hashtable<String, String> newProps = new Hashtable<String, String>();
    pushProp( m_binder, "sccDocumentFilepath", savedProps, newProps, doc );
    pushProp( m_binder, "sccDocumentNativeFilepath", savedProps, newProps, nativeDoc );

    sccComputeMetadata(); 
    restoreProps( m_binder, savedProps, newProps );

    trace( false, "sccComputeMetadataCheckin", "Done with Service Call during CheckIn"  );

  }


  /**
   * Archive variant: primaryFile itself holds the path of the file to analyse. No native name is
   * pushed, so sccComputeMetadata takes the file type from that same path.
   */
  public void sccComputeMetadataArchive()
         throws DataException, ServiceException
  {

    DataBinder sccBinder = SccDataBinder.getSccBinder();
    if (sccBinder == null)
    {
      throw new ServiceException( "Can't Find or Create Scc DataBinder" );
    }
    trace( false, "sccComputeMetadataArchive", "Function entry." );

    String doc = m_binder.getLocal( "primaryFile" );
    if ( doc == null || doc.length() == 0 )
    {
      trace( false, "sccComputeMetadataArchive", "Missing primaryFile parameter in service call" );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingPrimaryFilePath", null );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    trace( false, "sccComputeMetadataArchive", "Got primaryFile = " + doc  );

    Hashtable<String, String> savedProps = new Hashtable<String, String>();
    Hashtable<String, String> newProps = new Hashtable<String, String>();
    pushProp( m_binder, "sccDocumentFilepath", savedProps, newProps, doc );

    sccComputeMetadata(); 
    restoreProps( m_binder, savedProps, newProps );
    trace( false, "sccComputeMetadataArchive", "Done with Service Call during CheckIn"  );

  }


  /**
   * Indirect variant: sccPrimaryFileField names another local field whose value is the file path.
   * For example, sccPrimaryFileField=myFile with myFile=/tmp/a.doc analyses /tmp/a.doc, and its
   * type is taken from that path.
   */
  public void sccComputeMetadataIndirect()
         throws DataException, ServiceException
  {

    DataBinder sccBinder = SccDataBinder.getSccBinder();
    if (sccBinder == null)
    {
      throw new ServiceException( "Can't Find or Create Scc DataBinder" );
    }
    trace( false, "sccComputeMetadataIndirect", "Function entry." );

    String docVar = m_binder.getLocal( "sccPrimaryFileField" );
    if ( docVar == null || docVar.length() == 0 )
    {
      trace( false, "sccComputeMetadataIndirect", "Missing sccPrimaryFileField parameter in service call" );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingPrimaryFileField", null );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    String doc = m_binder.getLocal( docVar );
    if ( doc == null || doc.length() == 0 )
    {
      trace( false, "sccComputeMetadataIndirect", "Missing primaryFile parameter in service call" );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingPrimaryFilePath", null );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    trace( false, "sccComputeMetadataIndirect", "Got primaryFile = " + doc  );

    Hashtable<String, String> savedProps = new Hashtable<String, String>();
    Hashtable<String, String> newProps = new Hashtable<String, String>();
    pushProp( m_binder, "sccDocumentFilepath", savedProps, newProps, doc );

    sccComputeMetadata(); 
    restoreProps( m_binder, savedProps, newProps );
    trace( false, "sccComputeMetadataIndirect", "Done with Service Call during CheckIn"  );

  }


  /**
   * Computes metadata for a revision already stored in the repository, identified by dID. It
   * queries QdocInfo for the revision row, asks the file store for the stored file's path, copies
   * that file into the temp directory and analyses the copy, so the stored file itself is only
   * read.
   */
  public void sccComputeMetadataByDID()
         throws DataException, ServiceException
  {
    DataBinder sccBinder = SccDataBinder.getSccBinder();
    if (sccBinder == null)
    {
      throw new ServiceException( LocaleResources.localizeMessage( "!csSccErrCantFindOrCreateSccDataBinder",m_service ) );
    }
    trace( false, "sccComputeMetadataByDID", "Function entry." );

    Hashtable<String, String> savedProps = new Hashtable<String, String>();
    Hashtable<String, String> newProps = new Hashtable<String, String>();


    String tempDir = DataBinder.getTemporaryDirectory(); 
    ResultSet rsDocInfo;

    String dID = m_binder.getLocal( "dID" );
    if ( dID == null )
    {
      trace( false, "sccComputeMetadataByDID", "Missing dID parameter in service call" );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingDIDParameter", null );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    // Look up the document info for the dID
    DataBinder xferBinder = new DataBinder();
    xferBinder.putLocal( "dID", dID );
    // The query runs with a separate binder that holds only dID, so no other request value reaches
    // QdocInfo.
    rsDocInfo = m_workspace.createResultSet( "QdocInfo", xferBinder );
    if ( rsDocInfo.isEmpty() )
    {
      trace( false, "sccComputeMetadataByDID", "empty result set for dID=" + dID );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrDIDNoLongerExists", null, dID );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    xferBinder.addResultSet( "DocInfo", rsDocInfo );
    // The copy is named with the stored extension, e.g. 42.pdf for counter 42 and extension pdf.
    // No native name is pushed, so sccComputeMetadata reads the file type from this copy's path.
    String fileExt = ResultSetUtils.getValue( rsDocInfo, "dExtension" );

    // Get a path to the stored file
    String docFile = getFilePathUsingProvider( dID, rsDocInfo );

    // Copy it to a temp file registered in the binder TempFile list
    String docFileCopy =  tempDir + DataBinder.getNextFileCounter() + "." + fileExt ;
    trace( false, "sccComputeMetadataByDID", "docFileCopy is " + docFileCopy  );
    trace( false, "sccComputeMetadataByDID", "Adding " + docFileCopy + " to binder TempFile list"  );
    // The copy is added to the binder's temp file list before the copy is made.
    m_binder.addTempFile( docFileCopy );
    FileUtils.copyFile( docFile, docFileCopy );

    pushProp( m_binder, "sccDocumentFilepath", savedProps, newProps, docFileCopy );
    sccComputeMetadata();
    restoreProps( m_binder, savedProps, newProps );

  }

  /**
  * <p>
  * Compute the suggested metadata for the specified document.  This version assumes that the 
  * document file (or its path) is stored in the m_binder field sccDocumentFilepath.  </p>
  */
  public void sccComputeMetadata()
         throws DataException, ServiceException
  {

    // The steps run in a fixed order. First come the bypass, ignore-flag and size checks, which
    // can end the call early with SCC_STATUS set. Then one request is built per ruleset field, the
    // document is converted to XML in a per-call temp directory, the optional XSLT transform and
    // whitespace stripping are applied, and categorisation runs and writes its values back.
    // SCC_STATUS becomes SCC_OK only when every step has completed.
    DataBinder sccBinder = SccDataBinder.getSccBinder();
    if (sccBinder == null)
    {
      throw new ServiceException( LocaleResources.localizeMessage( "!csSccErrCantFindOrCreateSccDataBinder",m_service ) );
    }
    trace( false, "sccComputeMetadata", "Function entry." );

    // Early Bypass ..
    if ( parmIsTrue( m_binder, "sccBypass"  ) )
    {
      trace( false, "sccComputeMetadata", "Bypass flag found true - exiting" );
      return;
    }

    String localDoc = m_binder.getLocal( "sccDocumentFilepath" );
    String nativeDoc = m_binder.getLocal( "sccDocumentNativeFilepath" );

    trace( false, "sccComputeMetadata", "localDoc is " + localDoc  );
    if ( nativeDoc == null || nativeDoc.length() == 0 )
    {
      // With no native name, as in the archive, indirect and dID variants, the local path serves
      // both for reading and for finding the file type.
      nativeDoc = localDoc;
    }
    trace( false, "sccComputeMetadata", "nativeDoc is " + nativeDoc  );

    // Dig out the file type ..
    String fileType = FileUtils.getExtension( nativeDoc );
    if ( fileType == null || fileType.length() == 0 )
    {
      // A file with no extension is looked up in FiletypeMap under the literal key $$NONE$$, so
      // that row configures extensionless files.
      fileType =  "$$NONE$$" ; 
    }

    // Skip file if filetype is set for ignore
    if ( getIgnoreFlag( sccBinder, fileType ) )
    {
      trace( false, "sccComputeMetadata", "Skipping file " + nativeDoc + " based on IgnoreFlag for filetype " + fileType );
      m_binder.putLocal( "SCC_STATUS", "SCC_IGNORE_FLAG_SET" );
      return;
    }

    // check the filesize and skip if file is too large
    int maxFileSize = getMaxFilesize( sccBinder, fileType ); 
    if ( maxFileSize != 0 )
    {
      File f = new File( localDoc );
      if ( f.length() > maxFileSize )
      {
        trace( false, "sccComputeMetadata", "Skipping file " + nativeDoc + " based on MaxFilesize for filetype " + fileType );
        m_binder.putLocal( "SCC_STATUS", "SCC_MAX_FILESIZE_EXCEEDED" );
        return;
      }
    }

    boolean fullExtractionThresholdExceededFlag = false;
    // Unlike the maximum size above, exceeding this threshold does not skip the file; it only
    // restricts extraction to metadata. A value of 0 or less turns the check off.
    int fullExtractionThresholdSize = getfullExtractionThresholdSize( sccBinder ); 
    if ( fullExtractionThresholdSize > 0 ) 
    {
      File f = new File( localDoc );
      if ( f.length() > fullExtractionThresholdSize )
      {
        trace( false, "sccComputeMetadata", "file size exceeded the set fullExtractionThreshold limit." );
        fullExtractionThresholdExceededFlag = true;
      }
    }      

    // check if only metadata should be extracted, without text
    if ( parmIsTrue( sccBinder, "sccExtractMetadataOnly"  ) )
    {
      trace( false, "sccComputeMetadata", "Global Metadata Only Extraction Enabled. So extract only Metadata for file " + nativeDoc );
      m_binder.putLocal( "SCC_EXTRACT_METADATA_ONLY_FLAG", "true" );
    }
    else if ( fullExtractionThresholdExceededFlag )
    {
      trace( false, "sccComputeMetadata", "File size exceeded fullExtractionThreshold limit. So extract only Metadata." );
      m_binder.putLocal( "SCC_EXTRACT_METADATA_ONLY_FLAG", "true" );
    }

    // Resolve the RuleSetName with preference for the explicit name
    // and a failover to the fileType mapped value and a failover to "Default".
    String explicitRulesetName = m_binder.getLocal( "sccRulesetName" );
    // The ruleset is chosen in this order: the explicit name from the request, then the file
    // type's FiletypeMap entry, then Default.
    String rulesetName = getRulesetName( sccBinder, explicitRulesetName, fileType );

    // Fetch the appropriate ruleset
    ResultSet rset = getRuleset( sccBinder, rulesetName );
    // The rule loop below reads the current row before it calls next(), so a ruleset with no rows
    // must be stopped here.
    if ( ! rset.isRowPresent()  )
    {
      trace( false, "sccComputeMetadata", "Rules ResultSet is empty." );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrNoSearchRulesDefinedForRuleset", null, rulesetName );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    // Fetch a local list of the metadata values ..
    DataResultSet drsCurrentFields = SccDataBinder.getFieldList( false );


    trace( false, "sccComputeMetadata", "Creating Request Vector" );
    Vector<SccRequest> vecReq = new Vector<SccRequest>();
    String currentField =  "" ;
    boolean skipover = false;
    SccRequest req = null;
    // FieldProperties columns used below: 0 holds the field name, 1 the override flag, 2 the
    // use-default flag and 3 the default value.
    DataResultSet defaultValsDrs = new DataResultSet();
    defaultValsDrs.copy( sccBinder.getResultSet( "FieldProperties"  ) );
    // Holds the current field's rules keyed by their Order column. They are later laid out in
    // req.ruleList in order 1..n.
    Hashtable<Integer, SccRule> hashRules = null;
    boolean useDefault = false;
    String defaultValue = null;

    Hashtable stopList = null;


    trace( false, "sccComputeMetadata", "Starting Rule Loop" );

    // Iterate the selected ruleset.  Each iteration represents a single
    // Rule.  When we detect a change in the currentField value, we first
    // convert the hashtable of rules to an array and save the prior
    // request in a vector, then we create a new Request and fall through
    // here to start a new Rule collection.
    //
    // This relies on the Ruleset being presorted by field name.
    do
    {
      // A change in the trimmed column 0 value starts a new field group. Grouping only works
      // across consecutive rows, so all rows of one field must be adjacent in the ruleset.
      if ( ! currentField.equals( rset.getStringValue( 0 ).trim() ) )
      {
        trace( false, "sccComputeMetadata", "Starting new field" );

        // First, do anything we need to do for a finished Request
        if ( req != null )
        {
          trace( false, "sccComputeMetadata", "Finish off Request for " + currentField );
          // ruleList[i] takes the rule with order i+1, so a field's orders are expected to run
          // 1..n; e.g. orders 1, 2 and 3 fill slots 0, 1 and 2.
          int ruleCount = hashRules.size();
          req.ruleList = new SccRule[ ruleCount ];
          for ( int i=0; i<ruleCount; i++ )
          {
            req.ruleList[i] = hashRules.get( new Integer( (i+1) ) );
          }
          trace( false, "sccComputeMetadata", "Saving current request to Vector" );
          vecReq.addElement( req );
          req = null;
        }

        // Now reset for a new Request
        currentField = rset.getStringValue( 0 ).trim();
        // The new field is skipped unless the checks below find it defined and open to
        // computation.
        skipover = true;

        // don't fetch undefined fields
        drsCurrentFields.first();
        // The field list is rewound before each lookup. A null row means the field is not defined,
        // and all its rules are skipped.
        Vector<String> v = SccUtils.forceVectorToString( drsCurrentFields.findRow( 0, currentField ) );
        if ( v != null )
        {
          trace( false, "sccComputeMetadata", "Starting new Request for " + currentField );

          skipover = false;
          trace( false, "sccComputeMetadata", "Checking contents for " + currentField );

          // don't fetch fields with data, unless override is enabled
          String contents = m_binder.getLocal( currentField );

          // lookup the various properties for this field
          defaultValsDrs.findRow( 0, currentField );
          // Values come from the FieldProperties row located by the findRow call above. The
          // override flag counts only when it is exactly the lowercase string true.
          String doOverride =  defaultValsDrs.getStringValue( 1 );
          boolean overrideExisting = false;
          if ( doOverride.equals( "true" ) )
          {
            overrideExisting = true;
            trace( false, "sccComputeMetadata", "Enable existing data override for " + currentField );
          }

          useDefault = false;
          defaultValue = null;
          // When enabled, the default value is written if categorisation finds nothing for the
          // field.
          String doUseDefault =  defaultValsDrs.getStringValue( 2 );
          if ( doUseDefault.equals( "true" ) )
          {
            useDefault = true;
            defaultValue = defaultValsDrs.getStringValue( 3 );
            trace( false, "sccComputeMetadata", "Enable useDefault for " + currentField + "; value = " + defaultValue );
          }          

          // A field that already has a value in the request keeps it unless override is enabled.
          // With override on, a filled field is computed again.
          if ( contents != null && contents.length() > 0 && ! overrideExisting )
          {
            // No.  Stop Scc!
            trace( false, "sccComputeMetadata", "Field " + currentField + " already has value " + contents );
            skipover = true;
          }
          else
          {
            trace( false, "sccComputeMetadata", "Field " + currentField + " is empty - continuing" );
            // A request is created only for fields that will be computed; its rules are collected
            // in a fresh hashtable.
            req = new SccRequest();
            req.fieldName = currentField;
            req.useDefault = useDefault;
            req.defaultValue = defaultValue;

            trace( false, "sccComputeMetadata", "Creating hashtable" );
            hashRules = new Hashtable<Integer, SccRule>();

          }
        }
        else
        {
          trace( false, "sccComputeMetadata", "Field " + currentField + " is undefined in SCS - continuing" );
          skipover = true;
        }
      }

      // Finally, get down to business and do the work!
      if ( ! skipover )
      {
        // Finally .. dig out the parameters for creating a rule ...
        String ruleName = rset.getStringValue( 2 ).trim();
        // Ruleset row columns: 0 holds the field, 1 the order, 2 the rule name, 3 the rule key, 4
        // the count and 5 the flags.
        String ruleKey = rset.getStringValue( 3 ).trim();

        SccRule rule = null;
        // build a suitable rule subclass instance ..
        try
        {
          // SccRuleFactory builds a rule instance from the rule name and key. A failure is
          // reported with the factory's own message.
          rule = SccRuleFactory.createRule( m_service, sccBinder,
                                            ruleName, ruleKey );

        }
        catch ( SccException se )
        {
          trace( false, "sccComputeMetadata", "Create Rule failed - " + se  );
          String errMsg = LocaleUtils.encodeMessage( "csSccErrCreateRuleFailed", null, se.getMessage() );
          m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
        }
        trace( false, "sccComputeMetadata", "Created Rule " + rule.name  + "; Key " + rule.key  );


        // Having created the Rule ..
        // Snag the numeric data from the FieldRuleList ResultSet
        String someValue =  "" ;
        // someValue and rsetFieldName record which column is being parsed, so the error names it,
        // e.g. Can't convert Flags value of "x" to integer.
        String rsetFieldName =  "" ;
        Integer hashKey = new Integer ( -1 );
        try
        {
          // An empty Count becomes 0, meaning no count. Flags and Order have no such default, so
          // an empty value in either fails to parse.
          String count = rset.getStringValue( 4 ).trim();
          // Take "0" as no count specified
          if ( count ==  null  ||  count.equals(  ""  )   )
            count =  "0" ;

          trace( false, "sccComputeMetadata", "Converting RULE_FRLRS_COUNT " + count + " to Integer"  );
          someValue = count;
          rsetFieldName =  "Count" ;
          rule.count = Integer.valueOf( count );

          String flags = rset.getStringValue( 5 ).trim();
          trace( false, "sccComputeMetadata", "Converting RULE_FRLRS_FLAGS " + flags + " to Integer"  );
          someValue = flags;
          rsetFieldName =  "Flags" ;
          rule.flags = Integer.valueOf( flags );

          String order = rset.getStringValue( 1 ).trim();
          trace( false, "sccComputeMetadata", "Converting RULE_FRLRS_ORDER " + order + " to Integer"  );
          someValue = order;
          rsetFieldName =  "Order" ;
          hashKey = Integer.valueOf( order );
        }
        catch ( Exception e )
        {
          String msg =  "Can\'t convert " + rsetFieldName + " value of \"" + someValue + "\" to integer" ;
          trace( false, "sccComputeMetadata", msg );
          // Any parse failure stops the whole computation with a DataException; no partial result
          // is written.
          throw new DataException( msg + " - cannot continue" );
        }

        // save the rule ..
        trace( false, "sccComputeMetadata", "Saving Rule in hashtable" );
        // Two rules with the same order share a hashtable key, so only the one read last is kept.
        hashRules.put( hashKey, rule );
      }

      trace( false, "sccComputeMetadata", "Continue with next rule in ResultSet" );
    }
    while ( rset.next() );

    // OK .. one last time, the final field out needs
    // to be included
    if ( req != null )
    {
      // The loop only finishes a request when the next field starts, so the last field's request
      // is completed here.
      trace( false, "sccComputeMetadata", "Finish off Request for " + currentField );
      int ruleCount = hashRules.size();
      req.ruleList = new SccRule[ ruleCount ];
      for ( int i=0; i<ruleCount; i++ )
      {
        req.ruleList[i] = hashRules.get( new Integer( (i+1) ) );
      }

      vecReq.addElement( req );
    }

    // Each call gets its own numbered subdirectory, e.g. temp/57/ for counter 57. All intermediate
    // files of the call sit there and can be removed with a single directory delete at the end.
    String tempDir = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + "/" ;
    FileUtils.checkOrCreateDirectory( tempDir, 1 );
    trace( false, "sccComputeMetadata", "Doing conversions in tempDir " + tempDir );

    // check for zero length file
    trace( false, "sccComputeMetadata", "Checking file length for " + localDoc  );
    // An empty file is refused before any conversion is attempted.
    File lengthCheck = new File( localDoc );
    if ( lengthCheck.length() == 0 )
    {
      m_service.createServiceException( null, "Attempt to Categorize zero length file." );
    }
    lengthCheck = null;

    // Fetch the XML Converter name with preference for the explicit name
    // and a failover to the fileType mapped value and a failover to the binder default.
    String specialBinderXMLConverter = m_binder.getLocal( "sccXMLConverter" );
    // The converter is chosen in this order: sccXMLConverter from the request, then column 2 of
    // the file type's FiletypeMap row, then sccXMLConversion from the configuration binder.
    String xmlConverter = getXMLConverter( sccBinder, specialBinderXMLConverter, fileType );

    // Get the XSLT stylesheet if present
    String specialBinderXSLTStylesheet = m_binder.getLocal( "sccXSLTStylesheet" );
    // Records whether the stylesheet came from the request, because only such a stylesheet is
    // confined to the component data directory further down.
    boolean isBinderXSLTStylesheet = ( specialBinderXSLTStylesheet != null && specialBinderXSLTStylesheet.length() > 0 );
    String xsltStylesheet = getXSLTStylesheet( sccBinder, specialBinderXSLTStylesheet, fileType );

    // A converter name that is null or empty after all fallbacks is an error.
    if ( xmlConverter == null || xmlConverter.equals(  ""  )   )
    {
      m_service.createServiceException( null, LocaleResources.localizeMessage( "!csSccErrMissingOrCorruptedXmlConverterKey",m_service )  );
    }
    trace( false, "sccComputeMetadata", "Setting up for XML conversion" );

    String rawXML = null;
    try
    {
      // Each named converter writes an XML file into tempDir and supplies its own default
      // stylesheet when none is configured. None analyses the local file as it is, applying only a
      // configured stylesheet.
      if ( xmlConverter.equals(  "Flexiondoc" )  )
      {
        trace( false, "sccComputeMetadata", "Calling convertDocumentFlexion() for Document " + nativeDoc );
        rawXML = convertDocumentFlexion( nativeDoc, localDoc, tempDir );
        if ( xsltStylesheet == null || xsltStylesheet.length() == 0 )
        {
          trace( false, "sccComputeMetadata", "Defaulting XSLT styleshee to flexiondoc_to_scc.xsl"  );
          xsltStylesheet =  "flexiondoc_to_scc.xsl" ;
        }
      }

      else if ( xmlConverter.equals(  "SearchML" )  )
      {
        trace( false, "sccComputeMetadata", "Calling convertDocumentSearchML() for Document " + nativeDoc );
        rawXML = convertDocumentSearchML( nativeDoc, localDoc, tempDir );
        if ( xsltStylesheet == null || xsltStylesheet.length() == 0 )
        {
          trace( false, "sccComputeMetadata", "Defaulting XSLT stylesheet to searchml_to_scc.xsl"  );
          xsltStylesheet =  "searchml_to_scc.xsl" ;
        }
      }

      else if ( xmlConverter.equals(  "None" )  )
      {
        trace( false, "sccComputeMetadata", "Bypassing XML Conversion for Document " + nativeDoc );
        rawXML = localDoc;
      }

      else
      {
        String errMsg = LocaleUtils.encodeMessage( "csSccErrUnsupportedXmlConverterType", null, xmlConverter );
        m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
      }
    }
    catch ( ServiceException se )
    {
      // Messages that start with the SCC_SE_PREFIX marker are reissued as conversion errors with
      // the prefix removed, e.g. SCC_SE_PREFIXbad input becomes a conversion error naming bad
      // input. Any other service exception passes through unchanged.
      String se_msg = se.getMessage();
      if ( se_msg.startsWith( "SCC_SE_PREFIX" ) )
      {
        String msg = se_msg.substring( "SCC_SE_PREFIX".length() );
        String errMsg = LocaleUtils.encodeMessage( "csSccErrConvertingDocumentToXML", null, msg );
        m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
      }
      else
      {
        throw se;
      }
    }


    String stylesheetPath = null;
    String convertedDoc = null;
    // Without a stylesheet, the converter's output is passed on untransformed.
    if ( xsltStylesheet == null || xsltStylesheet.length() == 0 )
    {
      convertedDoc = rawXML;
    }
    else
    {
      // Try to make sure the stylesheet exists ..
      // A bare name is looked up in the component data directory, a path is used as is;
      // a stylesheet named by the sccXSLTStylesheet parameter must lie in the component data directory
      String stylesheetDir = DirectoryLocator.getAppDataDirectory() + "renreno/";
      // A name without a forward slash is resolved in the component data directory, so a.xsl
      // becomes the data directory's renreno/a.xsl. A value such as xsl/a.xsl is used as given.
      if ( xsltStylesheet.lastIndexOf(  "/" ) == -1  )      
      {
        stylesheetPath = stylesheetDir + xsltStylesheet;
      }
      else
      {
        stylesheetPath = xsltStylesheet;
      }
      // A request-supplied stylesheet such as ../../x.xsl, or an absolute path elsewhere, is
      // refused, while a stylesheet from FiletypeMap may point anywhere.
      if ( isBinderXSLTStylesheet && ! isInDirectory( stylesheetDir, stylesheetPath ) )
      {
        trace( false, "sccComputeMetadata",  "XSLT Stylesheet " + stylesheetPath + " is outside " + stylesheetDir  );
        String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingTransformerStylesheet", null, stylesheetPath );
        m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
      }
      trace( false, "sccComputeMetadata", "Do existance check on stylesheet "  + stylesheetPath ); 
      File ss = new File( stylesheetPath );
      if ( ! ss.exists() )
      {
        trace( false, "sccComputeMetadata",  "XSLT Stylesheet " + stylesheetPath + " not found"  );
        String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingTransformerStylesheet", null, stylesheetPath );
        m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
      }
      ss = null;

      // temporary destination for XSLT conversion out
      convertedDoc = tempDir + DataBinder.getNextFileCounter() + ".xml" ;
      try
      {
        trace( false, "sccComputeMetadata", "Transforming " + rawXML + " to " + convertedDoc );
        exportTransformXML( rawXML, stylesheetPath, convertedDoc );
      }
      catch ( Exception e )
      {
        trace( false, "sccComputeMetadata",  "Unexpected Exception " + e + " thrown by Transformer"  );
        String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexpectedTransformerException", null, e );
        m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
      }
    }

    // Guards against an empty result path from either branch above.
    if ( convertedDoc == null || convertedDoc.length() == 0 )
    {
      trace( false, "sccComputeMetadata", "Error converting document '" + localDoc  + "' to XML" );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrConvertingDocument", null, localDoc );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    trace( false, "sccComputeMetadata", "Primary XML conversion completed: " + localDoc + " to " + convertedDoc );

    // At this point we have the primary conversion(s) created, and the caller
    // knows where they can be found.
    //
    // Next up, unless strict XML is set, strip leading whitespace
    // from the conversion.
    String finalXMLCopy = null;
    String strictXML = sccBinder.getLocal( "sccStrictXML" );
    // Only the value false, in any letter case, turns on stripping of leading whitespace; any
    // other value passes the converted file on as it is.
    if ( strictXML.equalsIgnoreCase( "false" )  )
    {
      // sccAndStripXML returns the same path when there is nothing to strip, and a new temp file
      // otherwise; the comparison below shows which case happened.
      finalXMLCopy = sniffAndStripXML( convertedDoc );
      if ( finalXMLCopy == null )
      {
        trace( false, "sccComputeMetadata", "Unexpected error stripping XML file " + nativeDoc  );
        String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexpectedErrorStrippingXMLFile", null, nativeDoc );
        m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
      }

      if ( ! finalXMLCopy.equals( convertedDoc ) )
      {
        trace( false, "sccComputeMetadata", "XML normalization completed: " + convertedDoc + " to " + finalXMLCopy );
      }
    }
    else
    {
      finalXMLCopy = convertedDoc;
    }

    // With retention on, the intermediate files are kept and their paths traced so they can be
    // inspected.
    if ( SccDataBinder.m_retainIntermediateXML )
    {
      trace( false, "sccComputeMetadata", "Retaining intermediate XML for content " + localDoc  + "\n"    
                                + "  rawXML =" + rawXML         + "\n"
                                + "  convertedDoc =" + convertedDoc + "\n"
                                + "  finalXMLCopy =" + finalXMLCopy
      );
    }

    // Now that we finally have a conversion file of some sort to work with, call the scriptable categorizer!
    Scc scc = new Scc();
    trace( false, "sccComputeMetadata", "Calling Scc.categorize() for Document " + nativeDoc + ", finalXMLCopy=" + finalXMLCopy );
    // categorize fills each SccRequest's status and value in the same objects held in vecReq; an
    // overall status of 1 means success.
    int sts = scc.categorize( nativeDoc, finalXMLCopy, vecReq );
    trace( false, "sccComputeMetadata", "Back from Scc.categorize() with status " + scc.mapErrorCodeToString( sts )  );
    if ( sts != 1 ) 
    {
      String statusMsg;
      // Codes 1002 to 1004 put the XML file path in the message; any other failure puts the
      // numeric code in it.
      switch ( sts )
      {
        case 1002:
        case 1003:
        case 1004:
          statusMsg = LocaleUtils.encodeMessage( "csSccErrMissingPrimaryFilePath", null, finalXMLCopy );
          break;
        default:
          statusMsg = LocaleUtils.encodeMessage( "csSccErrMissingPrimaryFilePath", null, Integer.valueOf( sts ) );
          break;
      }
      m_service.createServiceException( null, statusMsg  );
    }

    Enumeration eReq = vecReq.elements();
    trace( false, "sccComputeMetadata", "Walking Post-Execute Request Structure" );
    while ( eReq.hasMoreElements() )
    {
      SccRequest reqResult = (SccRequest) eReq.nextElement();

      // Look up the maximum length of the metadata field
      int maxLen = SccDataBinder.getScsFieldSize( reqResult.fieldName );
      trace( false, "sccComputeMetadata", "Post-Execute Request for >>" + reqResult.fieldName + "<< (len=" + maxLen + ")" );
      if ( maxLen == -1 )
      {
        // We don't know how to do the requested field ?!
        m_service.createServiceException( null, "Internal Error: SccHandler.computeSuggestedMetadata( ) - No FieldSize for field " + reqResult.fieldName );
      }


      // Use the found value, else the default value if enabled
      String value = null;


      // A request status of 1 means a value was found. Otherwise the field's default is used if
      // enabled, and with neither the field is left unchanged.
      if ( reqResult.status == 1 )
      {
        trace( false, "sccComputeMetadata", "Request for " + reqResult.fieldName + " found value " + reqResult.value );
        value = reqResult.value;
      }
      else
      if ( reqResult.useDefault )
      {
        trace( false, "sccComputeMetadata", "Request for " + reqResult.fieldName + " using default value " + reqResult.defaultValue );
        value = reqResult.defaultValue;
      }
      else
      {
        value = null;
      }


      if ( value != null )
      {

        // Truncate value if the field size is too small
        if ( maxLen != -1 && SccDataBinder.m_truncateValue )
        {
          int trimlen = value.trim().length();
          if ( maxLen <= trimlen )
          {
            trace( false, "sccComputeMetadata", "Rule returned value longer than metadata field - truncating according to Truncate runtime setting" ); 
            trimlen = maxLen;
          }
        }

        // Check and convert date format if blField is of 'date' type
        String blType = (String)m_binder.m_blFieldTypes.get(reqResult.fieldName);      
        if ("date".equalsIgnoreCase(blType))
        {
          try
          {
            Date d = null;
            String dateFormat; 
            dateFormat = m_binder.getLocal("sccDateFormat");
            if ("isoDateFormat".equals(dateFormat))
            {
              String isoFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
              SimpleDateFormat sdfISO8601 = new SimpleDateFormat(isoFormat);
              d = sdfISO8601.parse(value);
            }
            else
            {
              d = LocaleResources.m_systemDateFormat.parseDate(value);
            }
            value = m_binder.m_localeDateFormat.format(d);
          }
          catch(ParseException pe)
          {
            // A value that fails to parse is kept as found and only traced.
            trace( false, "sccComputeMetadata", "Unexpected ParseException " + pe );
          }
        }

        // The value is passed through SccUtils.normalize with the field's maximum length and
        // overwrites the field. This only happens for fields that were empty or had override
        // enabled.
        m_binder.putLocal( reqResult.fieldName, SccUtils.normalize( value , maxLen ) );
      }
    }

    trace( false, "sccComputeMetadata", "Found m_retainIntermediateXML = " + SccDataBinder.m_retainIntermediateXML  );


    // Deleting the per-call directory removes the converter output, the transform output and the
    // exporter files written there.
    if ( ! SccDataBinder.m_retainIntermediateXML )
    {
      trace( false, "sccComputeMetadata", "Removing all conversion files in tempDir " + tempDir );

      FileUtils.deleteDirectory( new File( tempDir ), true );
    }
    m_binder.putLocal( "SCC_STATUS", "SCC_OK" );

    trace( false, "sccComputeMetadata", "Done with Service Call"  );

  }


  /**
   * Restores the checkin's file fields from the session cache. primaryFile gets the client name
   * saved in scc_checkin_primary_file, and primaryFile:path gets the cached file, which is also
   * added to the temp file list. The alternate pair is restored only when the request still has a
   * non-empty alternateFile; otherwise both alternate fields are blanked.
   */
  public void sccFixupCheckinBinder()
         throws DataException, ServiceException
  {

    String sessionId = m_binder.getLocal( SCC_FORMFIELD_SESSION_ID );
    
    SccCacheEntry entry = null;
    try
    {
      entry = SccCache.getFromCache( m_binder, sessionId );
    }
    catch ( SccException ae )
    {
      String errMsg = LocaleUtils.encodeMessage( "csSccErrErrorFetchingCacheEntryForSessionID", null, sessionId );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    m_binder.putLocal( "primaryFile", m_binder.getLocal( SCC_FORMFIELD_CHECKIN_PRIMARY_FILE ) );
    m_binder.putLocal( "primaryFile:path", entry.primaryFile );
    m_binder.addTempFile( entry.primaryFile );
    String altFile = m_binder.getLocal( "alternateFile" );
    if ( altFile != null && altFile.length() != 0 )
    {
      m_binder.putLocal( "alternateFile", m_binder.getLocal( SCC_FORMFIELD_CHECKIN_ALTERNATE_FILE ) ); 
      m_binder.putLocal( "alternateFile:path", entry.altFile );
      m_binder.addTempFile( entry.altFile );
    }
    else
    {
      m_binder.putLocal( "alternateFile", "" );
      m_binder.putLocal( "alternateFile:path", "" );
    }
  }

  protected String convertDocumentFlexion( String docOriginalName, String docFileCopy, 
                                           String tempDir )
            throws ServiceException
  {
    // The output goes to a new numbered XML file in tempDir, converted with the xx.cfg properties
    // and an output id that the SccFlexiondocOutputID environment value can override.
    String tempFilePath = tempDir + DataBinder.getNextFileCounter() + ".xml" ;

    exportConvertToXML( docFileCopy, "xx.cfg", "SccFlexiondocOutputID", tempFilePath );
    return( tempFilePath ); 
  }

  protected String convertDocumentSearchML( String docOriginalName, String docFileCopy, 
                                           String tempDir )
            throws ServiceException
  {
    // Same as the other converter apart from its properties file, sx.cfg, and its override key,
    // SccSearchMLOutputID.
    String tempFilePath = tempDir + DataBinder.getNextFileCounter() + ".xml" ;

    exportConvertToXML( docFileCopy, "sx.cfg", "SccSearchMLOutputID", tempFilePath );
    trace( false, "convertDocumentSearchML", "Returning tempFilePath " + tempFilePath );
    return( tempFilePath ); 

  }

//----------------------------- Export Support -----------------------------

  /**
  * Convert a document to XML with the exporter, retrying on failure.
  * 
  * @param inputFilePath path of source file
  * @param flexionOptions name of the conversion properties file in the component data directory
  * @param flexionID_Key environment key of an optional user defined output ID
  * @param outputFilePath path of destination file
  */
  public void exportConvertToXML( String inputFilePath, String flexionOptions, String flexionID_Key, String outputFilePath )
         throws ServiceException
  {
    // The conversion properties are built in layers: a fresh per-call exporter temp directory, the
    // options file from the component data directory, the metadataonly switch from the request and
    // the exporter path. The output id may be replaced from the environment. The export is then
    // tried up to 10 times, stopping early on success or on a missing filter.
    trace( false, "exportConvertToXML", "\n  inFile=" + inputFilePath 
                                   + "\n  flexionOptions=" + flexionOptions 
                                   + "\n  flexionID_Key=" + flexionID_Key 
                                   + "\n  outFile=" + outputFilePath
    );

    trace( false, "exportConvertToXML", "\n  inFile=" + inputFilePath 
                                  + "\n  flexionOptions=" + flexionOptions 
                                  + "\n  flexionID_Key=" + flexionID_Key 
                                  + "\n  outFile=" + outputFilePath
    );

    // load up the props and point at the resources
    Properties props = new Properties();

    // per-call temp dir for OIT
    String oitTempDir = SharedObjects.getEnvironmentValue( "OitTempDir" );
    // The exporter's scratch directory is a numbered subdirectory of OitTempDir, or of the binder
    // temp directory when OitTempDir is unset, e.g. scratch/58/ for counter 58.
    if ( oitTempDir == null || oitTempDir.length() == 0 )
    {
      oitTempDir = DataBinder.getTemporaryDirectory();
    }

    oitTempDir += DataBinder.getNextFileCounter() + "/" ;
    trace( false, "exportConvertToXML", "Create tempdir for OIT " + oitTempDir );
    FileUtils.checkOrCreateDirectory( oitTempDir, 1 );
    props.put( "tempdir", oitTempDir );

    String exepath = LegacyDirectoryLocator.getOitFilePath( "/lib/contentaccess/exporter", 
                                                            "type_executable" );
    // If the exporter executable is not found, UseLegacyContentAccessComponent is set to true in
    // the shared environment and the path is looked up again.
    if ( exepath == null ||  !FileUtils.checkPathExists( exepath )  )
    {
      SharedObjects.putEnvironmentValue( "UseLegacyContentAccessComponent",  "true" );
      exepath = LegacyDirectoryLocator.getOitFilePath( "/lib/contentaccess/exporter", 
                                                         "type_executable" );
    }
    trace( false, "exportConvertToXML", "Got exporter exepath = " + exepath );

    String libDir = FileUtils.getDirectory( exepath ) + "/" ;
    trace( false, "exportConvertToXML", "Got exporter libDir = " + libDir );
    String compDataDir = DirectoryLocator.getAppDataDirectory() + "renreno/" ;

    try
    {
      trace( false, "exportConvertToXML", "Loading props from " + compDataDir + flexionOptions );
      // The options file is read from the component data directory; a read failure ends the
      // conversion with a ServiceException that wraps the IOException.
      FileUtils.loadProperties( props, compDataDir + flexionOptions );
      trace( false, "exportConvertToXML", "Props loaded:  " + props.toString() );
    }
    catch ( IOException ioex )
    {
      trace( false, "exportConvertToXML", "Unexpected IOException while loading Export conversion properties from " + 
             libDir + flexionOptions );
      throw new ServiceException( ioex );
    }

    String timezone = props.getProperty( "timezone" );
    trace( false, "exportConvertToXML", "Got timezone = " + timezone );

    // isodates defaults to false. When it is true, the request is told to parse dates in the ISO
    // pattern during write-back in sccComputeMetadata.
    boolean isIsoDates = StringUtils.convertToBool( props.getProperty( "isodates" ), false );
    if ( isIsoDates )
    {
      m_binder.putLocal( "sccDateFormat", "isoDateFormat");
    }

    // override or add extract metadata field
    if ( parmIsTrue( m_binder, "SCC_EXTRACT_METADATA_ONLY_FLAG"  ) )
    {
      trace( false, "exportConvertToXML", "Extract Metadata Only is set to true" );
      props.put( "metadataonly", "yes" );
    }
    else
    {
      trace( false, "exportConvertToXML", "Extract Metadata Only is set to false" );
      props.put( "metadataonly", "no" );
    }

    // allow for a user defined flexion schema ID
    String flexionSchema = props.getProperty( "outputid" ); 
    // Any environment value for the key, even an empty one, replaces the options file's outputid.
    String userDefSchema = SharedObjects.getEnvironmentValue( flexionID_Key );
    if ( userDefSchema != null )
    {
      flexionSchema = userDefSchema;
    }
    // Patch Props FIRST, then pass in the updated values
    props.put( "exepath", exepath );
    trace( false, "exportConvertToXML", "Final flexionSchema: " + flexionSchema );
    trace( false, "exportConvertToXML", "Final Props: " + props.toString() );

    // retry the conversion a limited number of times
    int retryCounter = 0;
    final int RETRY_LIMIT = 10;
    String lastError;
    boolean conversionSuccess;

    String[] oitTempFiles;
    SccExportStatusCode esc;
    // Each pass builds a new SccExport from the same properties. The loop ends after a success or
    // after 10 passes, with retryCounter running from 0 to 9, or earlier through an exception on a
    // null status or a missing filter.
    do
    {
      lastError =  "" ;
      conversionSuccess = false;
      trace( false, "exportConvertToXML", "Creating Export: Pass " + retryCounter );
      SccExport exp = new SccExport( props );
      trace( false, "exportConvertToXML", "Calling Export.convert( ) for inputFilePath = " + inputFilePath + "; outputFilePath = " + outputFilePath ); 
      esc = exp.convert( inputFilePath, outputFilePath, flexionSchema, 0L );
      // The directory is listed after every pass; only the last listing decides the cleanup below.
      oitTempFiles = FileUtils.getMatchingFileNames( oitTempDir, "*" ); 

      if ( esc == null )
      {
        trace( false, "exportConvertToXML", "Export.convert( ) returned NULL ExportStatusCode" );
        throw new ServiceException( LocaleResources.localizeMessage( "!csSccErrExportReturnedNullStatusCode",m_service ) );
      }

      // did it succeed? if not then determine if we should retry
      if ( esc.getCode() != SccExportStatusCode.SCCERR_OK.getCode() )
      {
        // A missing filter cannot be fixed by retrying, so it fails at once with the input path in
        // the message.
        if ( esc.getCode() == SccExportStatusCode.SCCERR_NOFILTER.getCode() )
        {
          // no filter for this file type - fail without retrying
          trace( false, "exportConvertToXML",  "Export XML Conversion failure - No filter available for file type "  + inputFilePath );
          String errMsg = LocaleUtils.encodeMessage( "csSccErrExportConversionFailureNoFilterForFileType", null, inputFilePath );
          throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_service ) );
        }
        else
        {
          // Not a noFilter error; try again to see whether it works
          lastError = esc.toString();
          trace( false, "exportConvertToXML", "Unexpected ExportStatusCode " + lastError  );
        }
      }
      else
      {
        trace( false, "exportConvertToXML", "Export.convert( ) returned OK" );
        conversionSuccess = true;
      }
    }
    while ( ++retryCounter < RETRY_LIMIT && !conversionSuccess );


    // delete the OIT temp directory unless it could be listed and deletion is not forced
    if ( oitTempFiles == null || SharedObjects.getEnvValueAsBoolean( "ForceDeleteOitTempFiles", true ) )
    {
      // ForceDeleteOitTempFiles defaults to true, so the directory is kept only when that setting
      // is turned off and the last listing succeeded.
      trace( false, "exportConvertToXML", "Deleting tempDirectory created for OIT " + oitTempDir );
      FileUtils.deleteDirectory( new File( oitTempDir ), true );
    }


    // After 10 failed passes the output file is not used, and the last status code is reported.
    if ( ! conversionSuccess )
    {
      // the conversion failed and we can't trust the result file
      trace( false, "exportConvertToXML",  "Export XML Conversion failure - Retry limit exceeded.  Last Error Code = "  + lastError );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrExportRetryLimitExceededLastErrorCode", null, lastError );

      throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_service ) );
    }

  }


//----------------------------- Transform Support -----------------------------

  /**
  * @param inputFilePath path of source file
  * @param xslFilePath path of XSL transformation stylesheet file
  * @param outputFilePath path of destination file
  */
  protected void exportTransformXML( String inputFilePath, String xslFilePath, 
                                     String outputFilePath )
         throws ServiceException
  {
    // Applies the XSL stylesheet to the input file with the JAXP transformer factory and writes
    // the result to the output path. Each failure is traced and passed to
    // m_service.createServiceException with a localised message, and both streams are closed in
    // the finally block.
    trace( false, "exportTransformXML", "\n  inFile=" + inputFilePath 
                                  + "\n  xslFile=" + xslFilePath 
                                  + "\n  outFile=" + outputFilePath 
    );

    // create a factory for config elements
    TransformerFactory tFactory = TransformerFactory.newInstance();

    // use the factory to create a transform from an xml source
    trace( false, "exportTransformXML", "Create a StreamSource from xslFilePath " + xslFilePath );
    StreamSource ss = new StreamSource( new File( xslFilePath ) );

    Transformer transformer = null;
    try
    {
      trace( false, "exportTransformXML", "Create a Transformer from xslFilePath " + xslFilePath );
      transformer = tFactory.newTransformer( ss );
    }
    catch ( TransformerConfigurationException tcex )
    {
      trace( false, "exportTransformXML",  "Unexpected exception from Transformer.newTransformer( ): " + tcex.getMessage() );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexpectedExceptionFromTransformer", null, tcex );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    FileInputStream fis = null;
    try
    {
      trace( false, "exportTransformXML", "Create a FileInputStream from inputFilePath " + inputFilePath );
      fis = new FileInputStream( inputFilePath );
    }
    catch ( Exception ex )
    {
      trace( false, "exportTransformXML", "Unexpected Exception - Cannot open " + inputFilePath + " for reading: " + ex );

      String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexpectedExceptionCannotOpenInputFileForReading", null, ex, inputFilePath );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    FileOutputStream fos = null;
    try
    {
      trace( false, "exportTransformXML", "Create a FileOutputStream from outputFilePath " + outputFilePath );
      fos = new FileOutputStream( outputFilePath );
    }
    catch ( Exception ex )
    {
      trace( false, "exportTransformXML", "Unexpected Exception - Cannot open " + outputFilePath + " for writing: " + ex );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexpectedExceptionCannotOpenOutputFileForWriting", null, ex, outputFilePath );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    try
    {
      trace( false, "exportTransformXML", "Do the transform ..." );

      transformer.transform( new StreamSource( fis ), new StreamResult( fos ) );
      // fos is closed inside the try, so an IOException raised while closing is caught and
      // reported. closeObjects in the finally block then covers whatever is still open.
      fos.close();
    }
    catch ( TransformerException tex )
    {
      trace( false, "exportTransformXML", "Unexpected TransformerException " + tex );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexpectedTransformerExceptionTransformingXML", null, tex );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    catch ( IOException ioex )
    {
      trace( false, "exportTransformXML", "Unexpected IOException " + ioex );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexpectedIOExceptionTransformingXML", null, ioex );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    finally
    {
      FileUtils.closeObjects( fis, fos );
    }

    trace( false, "exportTransformXML", "transform succeeded!"  );

  }

  /**
  * <p>
  * Use zendatra FileStoreProviders to locate the underlying file for a dID </p>
  */
  protected String getFilePathUsingProvider( String dID, ResultSet rsDocInfo )
         throws DataException, ServiceException
  {
    // Builds a file-store descriptor for the revision's primaryFile rendition, confirms through
    // the helper that the file exists, then asks the file store for its filesystem path.
    trace( false, "getFilePathUsingProvider", "Function entry." );

    // The first row of the doc info result set becomes the temporary binder's local data, so the
    // descriptor can use every QdocInfo column; dID is then set explicitly.
    DataBinder tempBinder = new DataBinder();
    DataResultSet drs = new DataResultSet(); 
    drs.copy( rsDocInfo );
    drs.first();
    Properties docProps = drs.getCurrentRowProps();
    tempBinder.setLocalData(  docProps );
    tempBinder.putLocal( "dID", dID );

    // Initialize the fileHelper
    JaldeTro m_fileStore = m_service.m_fileStore;
    // RenditionId selects the primary file rather than another rendition of the revision.
    tempBinder.putLocal( "RenditionId", "primaryFile" );
    IdcFileDescriptor desc = m_service.m_fileStore.createDescriptor( tempBinder, null, m_service );

    trace( false, "getFilePathUsingProvider", "Calling JaldeTroHelper.getJaldeTroUtils( )" );
    JaldeTroHelper fileHelper = JaldeTroHelper.getJaldeTroUtils( m_service.m_fileStore, m_service );
    trace( false, "getFilePathUsingProvider", "Back from calling JaldeTroHelper.getJaldeTroUtils( )" );
    if ( fileHelper == null )
    {
      trace( false, "getFilePathUsingProvider", "No fileHelper found for dID = " + dID );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrNoFileHelperForDID", null, dID );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    // A missing stored file is reported with its dID before any path is requested.
    if ( ! fileHelper.fileExists( desc, m_service ) )
    {
      trace( false, "getFilePathUsingProvider", "No primaryFile found for dID = " + dID );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrCannotFindPrimaryFileForDID", null, dID );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    trace( false, "getFilePathUsingProvider", "Calling m_service.m_fileStore.getFilesystemPathWithArgs( )" );
    String path = m_service.m_fileStore.getFilesystemPathWithArgs( desc, null, m_service );
    trace( false, "getFilePathUsingProvider", "Provider got us path " + path );

    return( path ); 

  }

  /**
   * Removes the directory named by sccUnzipDir, if one is set, whether or not the request failed.
   * A deletion error is traced and not passed on, so cleanup itself does not fail.
   */
  public void cleanup( boolean isError )
  {
    int dbg = 0;
    String tmpDir = m_binder.getLocal( "sccUnzipDir" );
    if ( tmpDir != null && tmpDir.length() != 0 )
    {
      try
      {
        FileUtils.deleteDirectory( new File( tmpDir ), true );
      }
      catch ( ServiceException se )
      {
        trace( false, "cleanup",  "Unexpected Exception " + se  + " deleting  "  + tmpDir + " during cleanup"  );
      }
    }
  }

  /**
  * Return the file itself if it has no leading whitespace, otherwise
  * a temp copy with the leading whitespace removed.
  */
  private String sniffAndStripXML( String convertedDoc )
          throws DataException
  {
    // Works in two passes. The first reads one character at a time and counts leading whitespace
    // until it meets another character. The second copies the rest into a new temp file after
    // skipping that many characters. A file that is empty or holds only whitespace raises a
    // DataException. For example, a file starting with two newlines and then <doc> gives a count
    // of 2 and a copy that starts at <doc>.
    FileInputStream fis = null;
    InputStreamReader isr = null;
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;

    try
    {
      fis = new FileInputStream( new File( convertedDoc ) );
    }
    catch ( FileNotFoundException fnf )
    {
      String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexFNFReadingXML", null, convertedDoc );
      throw new DataException( LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    // Both passes read with the platform default charset, so the skip in the second pass counts
    // the same characters as the first pass.
    isr = new InputStreamReader( fis );
    char[] c = new char[1];
    int whitespaceCount = 0;
    int inCount = 0;

    try
    {
      while ( true )
      {
        // Reaching the end before any non-whitespace character means the file has no XML content
        // at all.
        if ( isr.read( c ) == -1 )
        {
          String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexEOFReadingXML", null, convertedDoc );
          throw new DataException( LocaleResources.localizeMessage( errMsg, m_service ) );
        }
        if ( ! SccUtils.isWhitespace( c[0] ))
        {
          break;
        }
        else
        {
          // leading whitespace found - increment whitespace count
          whitespaceCount++;
        }
      }
      // Here when we find a non-whitespace char for the first
      // And yes ... yes, yes we drop it on the floor.
      isr.close();
      fis.close();
    }
    catch ( IOException ioe )
    {
      String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexIOExceptionReadingXML", null, ioe );
      throw new DataException( LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    finally
    {
      FileUtils.closeObjects( isr, fis );
    }

    // With nothing to strip, the original path is returned and no copy is made.
    if ( whitespaceCount == 0 )
    {
      // Here when no whitespace chars found at start of file
      // return the filename passed in
      return( convertedDoc );
    }

    String strippedDoc = DataBinder.getTemporaryDirectory();
    strippedDoc += DataBinder.getNextFileCounter();
    strippedDoc += ".xml" ;
    // The stripped copy is added to the binder's temp file list only when intermediate XML is not
    // being retained.
    if ( ! SccDataBinder.m_retainIntermediateXML )
    {
      m_binder.addTempFile( strippedDoc );
    }
    
    try
    {
      char[] cRead = new char[256];
      int num;

      fis = new FileInputStream( convertedDoc );
      isr = new InputStreamReader( fis );
      fos = new FileOutputStream( strippedDoc );
      osw = new OutputStreamWriter( fos );

      // skip counts characters, matching the count taken in the first pass.
      isr.skip( whitespaceCount );

      while ( true )
      {
        num = isr.read( cRead );
        if ( num == -1 )
        {
          break;
        }
        // Write not-white-space stream to strippedDoc
        osw.write( cRead, 0, num );
      }
      isr.close();
      fis.close();
      osw.flush();
      osw.close();
      fos.close();
    }
    catch ( IOException e )
    {
      String errMsg = LocaleUtils.encodeMessage( "csSccErrUnableStripCopyXML", null, convertedDoc, strippedDoc );
      throw new DataException( LocaleResources.localizeMessage( errMsg, m_service ) );
    }
    finally
    {
      FileUtils.closeObjects( isr, fis, osw, fos );
    }

    return( strippedDoc  );
  }


  /**
   * Canonical paths resolve .. segments before the prefix test, and the appended separator stops a
   * sibling such as renreno2 from matching renreno. For example, a base of data/renreno/ accepts
   * data/renreno/a.xsl and rejects data/renreno/../x.xsl, which becomes data/x.xsl. An IOException
   * counts as outside, and the directory itself does not count as inside.
   */
  private boolean isInDirectory( String dir, String path )
  {
    try
    {
      String base = new File( dir ).getCanonicalPath() + File.separator;
      return new File( path ).getCanonicalPath().startsWith( base );
    }
    catch ( IOException e )
    {
      return false;
    }
  }


  private ResultSet getRuleset( DataBinder sccBinder, String rulesetName )
            throws DataException
  {
    // Ruleset name X is stored in the configuration binder as result set SccRs_X, e.g. Default as
    // SccRs_Default.
    String actualName =  "SccRs_"  + rulesetName ;
    ResultSet rs = sccBinder.getResultSet( actualName );
    if ( rs == null )
    {
      trace( false, "getRuleset", "getResultSet( \"" + actualName + "\" ) returned null"  );
      throw new DataException( "Missing or Corrupted FiletypeMap RuleSet " +
                          rulesetName + " - cannot continue" );
    }

    return( rs );
  }

  /**
   * An explicit name wins. Otherwise column 1 of the file type's FiletypeMap row is used, with
   * Default when the row is missing or its entry is blank. A missing FiletypeMap is an error.
   */
  private String getRulesetName( DataBinder sccBinder, String explicit, String fileType )
         throws DataException
  {
    String rulesetName = explicit;
    trace( false, "getRulesetName", "explicit Ruleset = " + explicit  );
    if ( rulesetName == null ||  rulesetName.length() == 0  )
    {
      DataResultSet map = (DataResultSet)sccBinder.getResultSet( "FiletypeMap" );
      if ( map == null )
      {
        trace( false, "getRulesetName", "getResultSet( \"FiletypeMap\" ) returned null" );
        throw new DataException( "Missing or Corrupted FiletypeMap ResultSet - cannot continue" );
      }

      // Find row for the filetype, 
      // Failover to "Default" if not present, or no ruleset name present
      trace( false, "getRulesetName", "Seeking FiletypeMap row for filetype " + fileType );
      Vector v = map.findRow( 0, fileType );

      if ( v != null )
      {
        rulesetName = ( (String) v.elementAt( 1 ) ).trim();
        trace( false, "getRulesetName", "Filetype map entry for " + fileType + " = " + rulesetName );

        if ( rulesetName.length() ==  0  )
        {
          trace( false, "getRulesetName",  "No Ruleset value found for filetype "  + fileType + " - Assume Default" );
          rulesetName =  "Default" ;
        }
      }
      else
      {
        trace( false, "getRulesetName",  "No Filetype Map entry found for filetype "  + fileType + " - Assume Default" );
        rulesetName =  "Default" ;
      }
    }
    return( rulesetName );
  }

  /**
   * An explicit name wins. Otherwise column 2 of the file type's FiletypeMap row is used, trimmed.
   * A blank entry or a missing row falls back to sccXMLConversion from the configuration binder.
   */
  private String getXMLConverter( DataBinder sccBinder, String explicit, String fileType )
         throws DataException
  {
    String converterName = explicit;
    trace( false, "getXMLConverter", "explicit XML Converter = " + explicit  );
    if ( converterName == null ||  converterName.length() == 0  )
    {
      DataResultSet map = (DataResultSet)sccBinder.getResultSet( "FiletypeMap" );
      if ( map == null )
      {
        trace( false, "getXMLConverter", "getResultSet( \"RulesetNamesList\" ) returned null" );
        String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingOrCorruptedFiletypeResultSet", null );
        throw new DataException( LocaleResources.localizeMessage( errMsg, m_service ) );
      }

      // Find row for the filetype, 
      // Failover to the binder default if not present, or no converter name present
      trace( false, "getXMLConverter", "Seeking FiletypeMap row for filetype " + fileType );
      Vector v = map.findRow( 0, fileType );

      if ( v != null )
      {
        converterName = ( (String) v.elementAt( 2 ) ).trim();
        trace( false, "getXMLConverter", "Filetype map entry for " + fileType + " = " + converterName );

        if ( converterName.length() ==  0  )
        {
          trace( false, "getXMLConverter",  "Failover to binder default"  );
	  converterName = sccBinder.getLocal( "sccXMLConversion" );
        }
        else
        {
          trace( false, "getXMLConverter",  "XML Converter value found for filetype "  + fileType + " = " + converterName  );
        }
      }
      else
      {
        trace( false, "getXMLConverter",  "No Filetype Map entry found for filetype "  + fileType + " - Assume Default" );
	converterName = sccBinder.getLocal( "sccXMLConversion" );
      }
    }
    return( converterName );
  }


  /**
   * An explicit stylesheet wins. Otherwise column 3 of the file type's row is used. A blank entry
   * or a missing row gives null, which lets the chosen converter's default stylesheet apply in
   * sccComputeMetadata.
   */
  private String getXSLTStylesheet( DataBinder sccBinder, String explicit, String fileType )
         throws DataException
  {
    String stylesheetPath = explicit;
    trace( false, "getXSLTStylesheet", "explicit XSLT Stylesheet = " + explicit  );
    if ( stylesheetPath == null ||  stylesheetPath.length() == 0  )
    {
      DataResultSet map = (DataResultSet)sccBinder.getResultSet( "FiletypeMap" );
      if ( map == null )
      {
        trace( false, "getXSLTStylesheet", "getResultSet( \"RulesetNamesList\" ) returned null" );
        String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingOrCorruptedFiletypeResultSet", null );
        throw new DataException( LocaleResources.localizeMessage( errMsg, m_service ) );
      }

      // Find row for the filetype, use if present
      trace( false, "getXSLTStylesheet", "Seeking FiletypeMap row for filetype " + fileType );
      Vector v = map.findRow( 0, fileType );

      if ( v != null )
      {
        stylesheetPath = ( (String) v.elementAt( 3 ) ).trim();
        trace( false, "getXSLTStylesheet", "Filetype map entry for " + fileType + " = " + stylesheetPath );

        if ( stylesheetPath.length() ==  0  )
        {
          trace( false, "getXSLTStylesheet",  "No XSLT Stylesheet entry found for filetype "  + fileType + " - Assume Default" );
          stylesheetPath = null;
        }
      }
      else
      {
        trace( false, "getXSLTStylesheet",  "No Filetype Map entry found for filetype "  + fileType + " - Assume Default" );
        stylesheetPath = null;
      }
    }
    return( stylesheetPath );
  }


  /**
   * Column 4 of the file type's row is the size limit in bytes, compared with the file length. A
   * blank entry means no limit, 0, and a missing row uses sccMaxFileSize from the configuration
   * binder. For example, 5000000 skips files over five million bytes. A non-numeric value makes
   * Integer.parseInt throw NumberFormatException.
   */
  private int getMaxFilesize( DataBinder sccBinder, String fileType )
         throws DataException
  {
    int maxSize = 0;
    DataResultSet map = (DataResultSet)sccBinder.getResultSet( "FiletypeMap" );
    if ( map == null )
    {
      trace( false, "getMaxFilesize", "getResultSet( \"RulesetNamesList\" ) returned null" );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingOrCorruptedFiletypeResultSet", null );
      throw new DataException( LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    // Find row for the filetype, 
    // failover to the binder default if not present; no max filesize present means 0
    trace( false, "getMaxFilesize", "Seeking FiletypeMap row for filetype " + fileType );
    Vector v = map.findRow( 0, fileType );

    String max =  "0" ;
    if ( v != null )
    {
      max = ( (String) v.elementAt( 4 ) ).trim();
      trace(false, "getMaxFilesize", "Filetype map entry for " + fileType + " = " + max );

      if ( max.length() ==  0 )
      {
        trace( false, "getMaxFilesize",  "No MaxFilesize entry found for filetype "  + fileType + " - Assume Default" );
        max = "0" ;
        return( 0 );
      }
    }
    else
    {
      trace( false, "getMaxFilesize",  "No Filetype Map entry found for filetype "  + fileType + " - Assume Default" );
      max = sccBinder.getLocal( "sccMaxFileSize" );
    }

    maxSize = Integer.parseInt( max );

    //   0 = no set max size
    // !=0 = max size to enforce
    return( maxSize );
  }



  /**
   * sccFullExtractionThreshold in the configuration binder gives a size in bytes; unset means 0,
   * meaning no threshold. A non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  private int getfullExtractionThresholdSize( DataBinder sccBinder )
  {
    String fullExtractionThreshold = sccBinder.getLocal( "sccFullExtractionThreshold" );
    int fullExtractionThresholdInt = 0;
    if ( fullExtractionThreshold != null)
    {
      fullExtractionThresholdInt = Integer.parseInt( fullExtractionThreshold );
    }
    //   0 = no set max size
    // !=0 = max size to enforce
    return( fullExtractionThresholdInt );
  }



  /**
   * Column 5 of the file type's row is the ignore flag. Only the exact lowercase value true
   * ignores the type, so True or yes do not, and a missing row never ignores.
   */
  private boolean getIgnoreFlag( DataBinder sccBinder, String fileType )
         throws DataException
  {
    boolean ignoreFlag = false;
    DataResultSet map = (DataResultSet)sccBinder.getResultSet( "FiletypeMap" );
    if ( map == null )
    {
      trace( false, "getIgnoreFlag", "getResultSet( \"RulesetNamesList\" ) returned null" );
      String errMsg = LocaleUtils.encodeMessage( "csSccErrMissingOrCorruptedFiletypeResultSet", null );
      throw new DataException( LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    // Find row for the filetype, 
    // not ignored if not present, or no ignore flag present
    trace( false, "getIgnoreFlag", "Seeking FiletypeMap row for filetype " + fileType );
    Vector v = map.findRow( 0, fileType );

    if ( v != null )
    {
      String ignore = ( (String) v.elementAt( 5 ) ).trim();
      trace( false, "getIgnoreFlag", "Filetype map entry for " + fileType + " = " + ignore );

      if ( ignore.length() !=  0 )
      {
        if ( ignore.equals( "true" ) )
        {
          trace( false, "getIgnoreFlag",  "IgnoreFlag SET for filetype "  + fileType );
          ignoreFlag = true;
        }
      }
      else
      {
        trace( false, "getIgnoreFlag",  "No IgnoreFlag entry found for filetype "  + fileType + " - Assume Default" );
        ignoreFlag = false;
      }
    }
    else
    {
      trace( false, "getIgnoreFlag",  "No Filetype Map entry found for filetype "  + fileType + " - Assume Default" );
      ignoreFlag = false;
    }
    return( ignoreFlag );
  }



  /**
  * Set a property, saving its prior value and recording it as newly set.
  */
  protected void pushProp( DataBinder binder, String propName, 
                           Hashtable<String, String> savedProps, 
                           Hashtable<String, String> newProps, String newVal )
  {
    // A null newVal changes nothing and records nothing. Otherwise any old value goes to
    // savedProps and the name to newProps, which is exactly what restoreProps needs to undo the
    // change.
    if ( newVal != null )
    {
      saveProp( m_binder, propName, savedProps );
      binder.putLocal( propName, newVal );
      newProps.put( propName, newVal );
    }
  }


  /**
  * Save the current value of a property - if present - to be restored later 
  * 
  * @param binder DataBinder containing property
  */
  protected void saveProp( DataBinder binder, String propName, Hashtable<String, String> savedProps )
  {
    // A property that was absent is not recorded, so restoreProps simply removes it again.
    String propVal = binder.getLocal( propName );
    if ( propVal != null )
    {
      savedProps.put( propName, propVal );
    }
  }


  /**
  * Restore DataBinder properties to its state before sccComputeMetadata() was called. 
  */
  protected void restoreProps( DataBinder binder, Hashtable savedProps, 
                               Hashtable newProps )
  {
    // get rid of newly added props
    Enumeration addedPropNames = newProps.keys();
    // Every pushed name is removed before the saved values are put back. A property that existed
    // before is both pushed and saved, so doing these steps in the other order would delete its
    // restored value. For example, sccDocumentFilepath=a pushed to b is removed and then set back
    // to a.
    String p;
    while ( addedPropNames.hasMoreElements() )
    {
      p = (String) addedPropNames.nextElement();
      binder.removeLocal( p );
    }

    // restore props that have values
    Enumeration savedPropNames = savedProps.keys();
    while ( savedPropNames.hasMoreElements() )
    {
      p = (String) savedPropNames.nextElement();
      String v = (String) savedProps.get( p );
      binder.putLocal( p, v );
    }

  }


  /**
  * Returns true only if the parameter is present and equals "true", ignoring case.
  */
  protected boolean parmIsTrue( DataBinder binder, String parm )
  {
    String p_val = binder.getLocal( parm );
    if ( p_val != null && p_val.equalsIgnoreCase( "true" ) )
    {
      return( true );
    }
    return( false );
  }


  public void sccGetFieldsForSearchResults()
         throws DataException, ServiceException
  {
      // Builds the FieldsForSearchResults result set from the ruleset, with one row per field that
      // has a CATEGORY rule. A rule key of the form engine/taxonomy names both parts. A key
      // without a slash uses the first CategorizerEngine row's name and the whole key as the
      // taxonomy.
      DataBinder sccBinder = SccDataBinder.getSccBinder();
      if (sccBinder == null)
      {
        String statusMsg = "Cannot find or create Scc DataBinder";
        trace(false, "sccGetFieldsForSearchResults", statusMsg);
        throw new ServiceException("SccHandler.sccGetFieldsForSearchResults: " + statusMsg);
      }
     
      DataResultSet drsCategorizerEngine = 
             (DataResultSet) sccBinder.getResultSet( "CategorizerEngine" );
      
      // getRulesetName gets neither an explicit name nor a file type here, so the FiletypeMap
      // lookup decides, falling back to Default.
      String rulesetName = getRulesetName( sccBinder, null, null );
      DataResultSet drsFieldRuleList = (DataResultSet) getRuleset( sccBinder, rulesetName );

      DataResultSet drsCategoryRules = 
             (DataResultSet) sccBinder.getResultSet( "CategoryRules" );
      DataResultSet drsFieldsForSearchResults = 
             new DataResultSet( SccDefs.QUERY_TREES_COLUMNS );

      drsFieldRuleList.first();
      while( drsFieldRuleList.isRowPresent() )
      {
          Vector frlRow = drsFieldRuleList.getCurrentRowValues();
          String rule = (String) frlRow.elementAt( 2 );
          if( rule.equals( "CATEGORY" ) )
          {
              String fieldName = (String) 
                  frlRow.elementAt( 0 );
              // Only a field's first CATEGORY rule adds a row; later CATEGORY rules for the same
              // field are skipped by this lookup.
              if( drsFieldsForSearchResults.findRow( 0, fieldName ) == null )
              {
                  String key = (String)frlRow.elementAt( 3 );
                  String catEngineName;
                  String taxonomyName;
                  // Only the first slash splits the key, so eng1/a/b gives engine eng1 and
                  // taxonomy a/b.
                  int separatorIndex = key.indexOf( '/' );
                  if( separatorIndex == -1 )
                  {
                      // use default engine

                      drsCategorizerEngine.first();
                      // A key without an engine requires at least one CategorizerEngine row; its
                      // first row is the default engine.
                      if( !drsCategorizerEngine.isRowPresent() )
                      {
                        String statusMsg = "Cannot find a default Categorizer Engine.";
                        trace(false, "sccGetFieldsForSearchResults", statusMsg);
                        throw new ServiceException("SccHandler.sccGetFieldsForSearchResults: " + statusMsg);
                      }
                      catEngineName = drsCategorizerEngine.
                          getStringValue( 0 );
                      taxonomyName = key;
                  }
                  else
                  {
                      catEngineName = key.substring( 0, separatorIndex );
                      taxonomyName = key.substring( separatorIndex + 1 );
                  }
                  
                  // add row to FieldsForSearchResults
                  trace(false, "sccGetFieldsForSearchResults", "Adding row for "  + fieldName);
                  Vector newRow = SccQueryTreeManager.makeQueryTreesRow(
                      fieldName, catEngineName, taxonomyName, "",
                      "", "true", "", "", "", "" );
                  drsFieldsForSearchResults.addRow( newRow );
              }
          }
          drsFieldRuleList.next();
      }
      String rsName = "FieldsForSearchResults";
      m_binder.addResultSet( rsName, drsFieldsForSearchResults );
  }

  // ======================================================
  // Get subcategories of the selected category in the results page
  // ======================================================
  public void sccLoadCategory()
         throws ServiceException, DataException
  {
      // Replaces AncestorList and SubCategories in the request with those read from a cached
      // category data file. ResultsTitle holds colon-separated parts: a leading part, then the
      // metadata name, engine, taxonomy and category path. For example, X:Field:eng1:topics:a/b
      // reads a_b.hda from the eng1/topics taxonomy cache.
      String[] rsNames = new String[]{ "AncestorList", "SubCategories" };
      try
      {
          // Both result sets are removed first, so a failure further down leaves neither set from
          // an earlier request in the binder.
          for( int i = 0; i < rsNames.length; i++ )
          {
              String rsName = rsNames[i];
              m_binder.removeResultSet( rsName );
          }
      }
      catch( Throwable th )
      {
        String statusMsg = "Caught throwable while clearing result sets: "  + th;
        trace(false, "sccLoadCategory", statusMsg);
        String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexThrowableWhileClearingResultSets", null, th );
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_service ) );

      }
      String resultsTitle = m_binder.getLocal( "ResultsTitle" );

      // get fields from the title
      String metadataName = "";
      String catEngineName = "";
      String taxonomyName = "";
      String catPath = "";
      StringTokenizer st = new StringTokenizer( resultsTitle );
      // The first nextToken(":") switches the tokenizer's delimiter to a colon and drops the
      // leading part; the later calls keep that delimiter, so parts can contain spaces.
      if( st.hasMoreTokens() )
          st.nextToken( ":" );
      if( st.hasMoreTokens() )
          metadataName = st.nextToken();
      if( st.hasMoreTokens() )
          catEngineName = st.nextToken();
      if( st.hasMoreTokens() )
          taxonomyName = st.nextToken();
      if( st.hasMoreTokens() )
          catPath = st.nextToken();
      
      // find the taxonomy cache
      File taxonomyDir = SccQueryTreeManager.locateTaxonomyCache( catEngineName, taxonomyName );
      if( taxonomyDir == null )
      {
        String statusMsg = "Cannot find taxonomy cache for "  + catEngineName + "/"  + taxonomyName;
        trace(false, "sccLoadCategory", statusMsg);
        String errMsg = LocaleUtils.encodeMessage( "csSccErrCannotFindTaxonomyCacheForEngine", null, catEngineName, taxonomyName );
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_service ) );
      }

      // load data file
      String catDataFilename = replace( catPath, '/', "_" ) +  ".hda" ;
      File catDataFile = new File( taxonomyDir, catDataFilename );
      if( ! catDataFile.isFile() )
      {
        String statusMsg = "Cannot find category data file "  + catDataFilename + " in taxonomy cache " + taxonomyDir;
        trace(false, "sccLoadCategory", statusMsg);
        String errMsg = LocaleUtils.encodeMessage( "csSccErrCategoryDataFileNotFoundInCache", null, catDataFilename, taxonomyDir );
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_service ) );
      }
      DataBinder catDataBinder = new DataBinder();
      FileReader fr = null;
      try
      {
          fr = new FileReader( catDataFile );
          // Throwable is caught, so any failure while reading or parsing the file becomes a
          // localised service exception; the reader is closed in the finally block.
          catDataBinder.receive( new BufferedReader( fr ));
          for( int i = 0; i < rsNames.length; i++ )
          {
              String rsName = rsNames[i];
              DataResultSet drs = 
                  (DataResultSet) catDataBinder.getResultSet( rsName );
              m_binder.addResultSet( rsName, drs );
          }
      }
      catch( Throwable th )
      {
        String statusMsg = "Cannot load category data file: "  + th;
        trace(false, "sccLoadCategory", statusMsg);
        String errMsg = LocaleUtils.encodeMessage( "csSccErrUnexThrowableWhileLoadingCategoryDataFile", null, th );
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_service ) );

      }
      finally
      {
        FileUtils.closeObject( fr );
      }
  }

  /**
   * Replaces every occurrence of one character with a string, e.g. replace("a/b", '/', "_") gives
   * a_b; a null str throws NullPointerException.
   */
  protected String replace(String str, char replacee, String replacement) 
  {
      StringBuffer buf = new StringBuffer();
      for( int i = 0; i < str.length(); i++ )
      {
          char ch = str.charAt( i );
          if( ch == replacee )
              buf.append( replacement );
          else
              buf.append( ch );
      }
      return buf.toString();
  }


  /**
  * <p>
  * Map the files cached in SccCache for the session back to the
  * primaryFile and alternateFile fields of the checkin service,
  * copying them to the vault temp directory. </p>
  */
  public void sccMapCacheToFiles()
         throws DataException, ServiceException
  {
    trace( false, "sccMapCacheToFiles", "Function Entry" );
    String sessionId = m_binder.getLocal( SCC_FORMFIELD_SESSION_ID );
    trace( false, "sccMapCacheToFiles", "Found SessionID = " + sessionId );
    SccCacheEntry entry = null;
    try
    {
      entry = SccCache.getFromCache( m_binder, sessionId );
    }
    catch ( SccException ae )
    {
      String errMsg = LocaleUtils.encodeMessage( "csSccErrFetchingCacheEntryForSessionID", null, sessionId );
      m_service.createServiceException( null, LocaleResources.localizeMessage( errMsg, m_service ) );
    }

    // Copies are named with a fresh counter and the cached file's extension, e.g. 61.docx in the
    // vault's ~temp directory, and added to the temp file list. The client names saved in the
    // cache entry are restored to primaryFile and alternateFile.
    String vaultDir = LegacyDirectoryLocator.getVaultDirectory() + "~temp/";
    String primaryCopy = vaultDir + DataBinder.getNextFileCounter()
                                  + "." + FileUtils.getExtension( entry.primaryFile ) ;
    trace( false, "sccMapCacheToFiles", "Copying primary file " + entry.primaryFile + " to vault as " + primaryCopy );
    FileUtils.copyFile( entry.primaryFile, primaryCopy );
    m_binder.addTempFile( primaryCopy );
    m_binder.putLocal( "primaryFile:path", primaryCopy );
    m_binder.putLocal( "primaryFile", entry.primaryFileClientName );
    trace( false, "sccMapCacheToFiles", "Copied primaryFile to " + entry.primaryFileClientName );
    trace( false, "sccMapCacheToFiles", "Mapped primaryFile:path to " + entry.primaryFile  );

    String altFile = entry.altFile;
    // Without a cached alternate file, alternateFile is blanked and alternateFile:path is left as
    // it was.
    if ( altFile != null && altFile.length() != 0 )
    {
      String alternateCopy = vaultDir + DataBinder.getNextFileCounter()
                                      + "." + FileUtils.getExtension( entry.altFile ) ;
      trace( false, "sccMapCacheToFiles", "Copying primary file " + entry.altFile + " to vault as " + alternateCopy );
      FileUtils.copyFile( entry.altFile, alternateCopy );
      m_binder.addTempFile( alternateCopy );
      m_binder.putLocal( "alternateFile:path",       alternateCopy );
      m_binder.putLocal( "alternateFile",            entry.altFileClientName );
      trace( false, "sccMapCacheToFiles", "Mapped alternateFile:path to " + alternateCopy  );
      trace( false, "sccMapCacheToFiles", "Mapped alternateFile to " + entry.altFileClientName  );
    }
    else
    {
      m_binder.putLocal( "alternateFile", "" );
      trace( false, "sccMapCacheToFiles", "Mapped alternateFile to <empty>"  );
    }

    // Cleanup
    m_binder.removeLocal( "scc_cached_primary_file" );
    // With the files mapped, the four scc_ form fields are removed from the request.
    m_binder.removeLocal( "scc_checkin_primary_file" );
    m_binder.removeLocal( "scc_cached_alternate_file" );
    m_binder.removeLocal( "scc_checkin_alternate_file" );

  }


  /**
   * Returns fixed release information as a string; the argument is not read.
   */
  public static Object idcVersionInfo( Object arg )
  {
    return( "releaseInfo=dev,releaseRevision=$Rev: 120006 $" );
  }


  protected void trace( boolean force, String caller, String msg )
  {
    // Each message goes to the renreno trace section, prefixed with the runtime class and the
    // caller, e.g. renreno.SccHandler.sccComputeMetadata( ) - Function entry. force also prints it
    // to standard output; every call in this class passes false.
    String origin =  getClass().getName() + '.' + caller + "( )" ;
    String fullMsg = origin + " - " + msg;
    Report.trace( "renreno", fullMsg, null  );

    if( force )   
      System.out.println( fullMsg );
  }

  /**
   * Debug helper that prints a local field's state. When the field is null or empty it also writes
   * a marker text into that field, which changes the binder.
   */
  private void dumpField( String fldName )
  {
    String isEmptyMsg =  "123456789A123456789B123456789C123456789D123456789E123456789F123456789G123456789H" ;
    String contents = null;

    contents = m_binder.getLocal( fldName );
    if ( contents == null )
    {
      System.out.println( "            " + fldName + " is NULL" );
      m_binder.putLocal( fldName, "fieldName " + fldName + " is NULL" );
    }
    else
    if ( contents.length() == 0 )
    {
      System.out.println( "            " + fldName + " is EMPTY" );
      m_binder.putLocal( fldName, isEmptyMsg );
    }
    else
    {
      System.out.println( "            " + fldName + " contains " + contents );
    }

  }

  /**
   * Prints the column names, then every row from the first. Each cell value is also passed to
   * dumpField as a field name, which may write marker values into m_binder.
   */
  private void dumpResultSet( ResultSet rset )
  {
    if ( ! rset.isRowPresent() )
    {
      System.out.println( "SCC_TRACE - ResultSet is empty, man ...."  );
      return;
    }

    int colCount = rset.getNumFields();
    rset.first();
    int row = 0;
    System.out.println( "            Column Count is "  + colCount );
    for ( int col=0; col<colCount; col++ )
    {
      String fldName = rset.getFieldName( col );
      System.out.println( "            Column " + col + " name is " + fldName );
    }
    do
    {
      System.out.println( "\n            Row " + row );

      for ( int col=0; col<colCount; col++ )
      {
        String fldData = rset.getStringValue( col );
        System.out.println( "            Column " + col + " data is " + fldData );
        dumpField( fldData );
      }
      row++;

    }
    while ( rset.next() );
  }

  /**
   * Prints each character of word with its numeric code, e.g. ab gives 97 and 98, which shows
   * characters that do not display.
   */
  private void dumpWord( String word )
  {
    System.out.println( "SccHandler.dumpWord( ) - TRACE - Called with "  + word );
    int len = word.length();
    System.out.println( "                                      Length = "  + len );
    for ( int i=0; i<len; i++ )
    {
      char c = word.charAt( i );
      int ci = (int) c;
      System.out.println( "                                      At Index " + i + " got " + c + " (" + ci + ")" );
    }
    System.out.println( "" );
  }

}
