/*
 * Stores and reads electronic-signature rows in the ElectronicSignatures table through the
 * workspace of the "SystemDatabase" provider, and joins those rows with document revision
 * metadata. Static state holds the provider, the workspace, the column descriptors and an init
 * flag. initIf fills it lazily: checkProvider runs first, then the standard column types from
 * Revisions are read, then the live column list of ElectronicSignatures. writeSignature takes a
 * counter value, places it in the caller's properties, and has insertSignatureRow turn every table
 * column into an ODBC literal for a named insert script. The read methods run named queries, copy
 * the results into DataResultSets and write document fields into each row. modifySignaturesTable
 * alters the table and rebuilds the column cache under the same lock the insert uses.
 */
package esig;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.ParseStringException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.DataUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

/**
 * Besides m_fiDateStamp, an instance carries no state of its own; the constructors only make sure
 * the shared static database state is ready before instance methods such as createTable run.
 */
public class ESigTableWriter {

  // The CS database
  protected static Provider m_pCS                   = null;
  /**
   * Set by checkProvider from the provider's object. Methods that are not handed a Workspace, and
   * all the descriptor queries, run their SQL through this one.
   */
  protected static Workspace m_dbCSWorkspace          = null;

  /**
   * insertSignatureRow puts this in place of properties that are absent, and formatOdbcValue turns
   * it into SQL NULL. A property whose real value is "-" is therefore also stored as NULL.
   */
  protected static final String NO_VALUE              = "-";  
  protected static final Service m_thisService        = null;
  /**
   * Filled by getDateTimeDescriptor with the type of DocumentHistory.dActionDate, renamed
   * ESigDateStamp. Unlike the other descriptors it belongs to the instance, not the class.
   */
  private FieldInfo m_fiDateStamp       = null;
  
  /**
   * Six type templates, indexed by the ESIG_FIDX_* constants and built by getStdColumnDescriptors.
   * mapStdFieldInfo and mapUDSFFieldInfo copy them, then adjust the length.
   */
  private static FieldInfo[] m_fiTypes            = null;
  /**
   * Each index names the slot filled from one Revisions column in getStdColumnDescriptors. VARCHAR
   * and USERNAME are both cloned from dDocAuthor, but each gets its own FieldInfo object.
   */
  private static final int ESIG_FIDX_INT                  = 0;
  private static final int ESIG_FIDX_VARCHAR              = 1;
  private static final int ESIG_FIDX_DATETIME             = 2;
  private static final int ESIG_FIDX_CHAR                 = 3;
  private static final int ESIG_FIDX_DDNAME               = 4;
  private static final int ESIG_FIDX_USERNAME             = 5;
  
  /**
   * The ElectronicSignatures columns, in the order the result set reports them. insertSignatureRow
   * emits its values in this order, so the value list lines up with the table's column order.
   */
  private static FieldInfo[] m_fiESigTableCols        = null;
  /**
   * Lock shared by insertSignatureRow and modifySignaturesTable. An insert never walks the column
   * array while an ALTER TABLE and the descriptor rebuild are in progress.
   */
  private static Object m_oESigTableColsSynch         = new Object();
  
  
  /**
   * Added to each hand-built SELECT, and passed as the binder value "trailingSemi" to named
   * queries and scripts. It starts empty and nothing in this class assigns it again.
   */
  private static String m_trailingSemi                = "";
  /**
   * Set only after both descriptor arrays have been built. If either build throws, the flag stays
   * false and the next initIf call tries the whole setup again.
   */
  private static boolean m_initComplete                 = false;
  
  /**
  * Constructor
  */
  public ESigTableWriter() throws DataException, ServiceException
  {
    // A full init: the provider, the workspace and both descriptor arrays. A missing provider
    // becomes a localized ServiceException, and a DataException from the descriptor queries passes
    // through unchanged.
    if ( ! initIf() ) {
      trace(false, "<constructor>", "Unable to instantiate SystemDatabase provider");
      throw new ServiceException( LocaleResources.localizeMessage("!csESigUnableDatabase", null) );
    }
  }
  
  /**
  * Constructor
  */
  public ESigTableWriter( boolean getSchema ) throws DataException, ServiceException
  {
    // With getSchema false only checkProvider runs. The provider and workspace are resolved, but
    // no query against Revisions or ElectronicSignatures is issued and m_initComplete is left as
    // it was.
    if ( getSchema ) {
      if ( ! initIf() ) {
        trace(false, "<constructor>", "Unable to instantiate SystemDatabase provider");
        throw new ServiceException( LocaleResources.localizeMessage("!csESigUnableDatabase", null) );
      }
    } else {
      if ( ! checkProvider( ) ) {
        trace(false, "<constructor>", "Unable to instantiate SystemDatabase provider");
        throw new ServiceException( LocaleResources.localizeMessage("!csESigUnableDatabase", null) );
      }
    }
  }
  
  /**
  * Initialize the CS Database interface
  */
  protected static boolean initIf( ) throws DataException, ServiceException
  {
    trace(false, "initIf", "Function entry");
    // Once initialization has succeeded, later calls return at once. Until then, every call looks
    // up the provider again and rebuilds the descriptors.
    if ( m_initComplete ) {
      return( true );
    }
    // checkProvider returns false when the provider is absent. When the provider exists but yields
    // no workspace, it throws instead of returning.
    if ( ! checkProvider( ) ) {
      trace(false, "initIf", "checkProvider failed - returning");
      return( false );
    }
    
    // Both descriptor builds query m_dbCSWorkspace, so they must follow checkProvider. A failure
    // here propagates and leaves m_initComplete false.
    getStdColumnDescriptors( );
    getESigTableColumnDescriptors( );
    m_initComplete = true;
    
    trace(false, "initIf", "Init complete");
    return( true );
  }
  
  protected static boolean checkProvider( ) throws ServiceException
  {
    // The provider is looked up by name on every call, and the two static fields are overwritten
    // each time.
    m_pCS = Providers.getProvider( "SystemDatabase" );
    if ( m_pCS != null ) {
      // The cast assumes the provider's object is a Workspace. A null result is reported as
      // "unable database" rather than returned as false.
      m_dbCSWorkspace = (Workspace) m_pCS.getProvider();
      if ( m_dbCSWorkspace == null ) {
        throw new ServiceException( LocaleResources.localizeMessage("!csESigUnableDatabase", null) );
      }
      trace(false, "initIf", "CS Workspace OK");
      return( true );
    }
    
    trace("initIf", "Unable to instantiate SystemDatabase provider");
    return( false );
  }
  
  /**
   * The sequence is fetched first and written into the caller's props under "ESigSequence",
   * because insertSignatureRow reads it from there rather than from a parameter. The caller's
   * Properties object is changed by this. When init fails, getSignatureSeq returns -1,
   * insertSignatureRow writes nothing, and -1 is returned.
   */
  protected static BigInteger writeSignature( IdcDateFormat idcDF, Date signDate, Properties props ) throws ServiceException, DataException
  {
    trace(false, "writeSignature", "Function entry with signDate = "+signDate);

    BigInteger seq = getSignatureSeq( ); 
    trace(false, "writeSignature", "Got seq = "+seq);
    
    // stash the sequence
    props.put("ESigSequence", seq + "");
    
    trace(false, "writeSignature", "Call insertSignatureRow( )");
    insertSignatureRow( idcDF, signDate, props );
    
    trace(false, "writeSignature", "Normal exit.");
    return( seq );
  }
  
  /**
  * Inserts the signature row.
  */
  protected static void insertSignatureRow( IdcDateFormat idcDF, Date timeStamp, Properties props ) throws DataException, ServiceException
  {
    // Builds a comma-separated value list covering every column in m_fiESigTableCols, then hands
    // it to the "IelectronicSignatures" script as esigInsertValues.
    trace(false, "insertSignatureRow", "Function entry with timeStamp = "+timeStamp);
    
    // Returns quietly, inserting nothing, when the shared database state cannot be set up.
    if ( ! initIf( ) ) {
      return;
    }
    
    // Taken from props as it stands and appended unformatted for the ESigSequence column;
    // writeSignature stores it there as the decimal text of a BigInteger.
    String seq = (String) props.get( "ESigSequence" );
    trace(false, "insertSignatureRow", "Found assigned sequence " + seq);
    
    StringBuffer insertValues = new StringBuffer();
    
    // convert props to uc
    trace(false, "insertSignatureRow", "Call convertPropsKeysUpcase( ) to normalize field names");
    // The copy has upper-case keys, so matching a column to a property does not depend on the
    // letter case the database reports for column names. The caller's props keep their original
    // keys.
    Properties ucProps = convertPropsKeysUpcase( props );
    
    
    trace(false, "insertSignatureRow", "Do Standard signature fields ...");
    
    // The lock is held across the whole loop, so modifySignaturesTable cannot swap the column
    // array while values are being gathered.
    synchronized( m_oESigTableColsSynch ) {
    // Only the ESigSequence value is appended without a leading comma. The list is well formed
    // only when ESigSequence is the first column: for columns (ESigSequence, A, B) it reads
    // "seq,valA,valB".
    for ( int idx = 0; idx < m_fiESigTableCols.length; idx++ ) {
      String colName = m_fiESigTableCols[ idx ].m_name;
      String colNameUC = colName.toUpperCase( );
      
      String val = (String) ucProps.get( colNameUC );
      
      trace(false, "insertSignatureRow", "Assembling value for " + colName);
      
      // A missing property becomes NO_VALUE and then NULL. An empty string is passed on: it
      // becomes '' for text columns, but a NumberFormatException wrapped in a DataException for
      // INT columns, because BigInteger rejects "".
      if ( val == null ) {
        trace(false, "insertSignatureRow", "NULL value for "+colName);
        val = NO_VALUE;
      } else if ( val.length( ) == 0 ) {
        trace(false, "insertSignatureRow", "EMPTY value for "+colName);
      }
      
      // format the INTEGER sequence
      if ( colName.equalsIgnoreCase("ESigSequence") ) {
        // The pre-assigned sequence is used even when the props held a different ESigSequence
        // value under other letter case.
        insertValues.append( seq );
                
      } else if ( colName.equalsIgnoreCase("ESigDateStamp") ) {
        // The date stamp comes from the timeStamp argument rather than from props, and is written
        // as {ts 'yyyy-MM-dd HH:mm:ss.SSS'}.
        insertValues.append( "," + formatOdbcDateTime(timeStamp) );
        
      } else {
        // Every other column is formatted by its own FieldInfo type: INT values are checked and
        // normalized, DATE values are parsed with idcDF, and anything else is quoted and cut to
        // the column length.
        insertValues.append( "," + formatOdbcValue(m_fiESigTableCols[idx], idcDF, val) );
      }
    }
    }
    
    
    try {
      DataBinder db = new DataBinder( );
      // The script expands this value list, plus trailingSemi, into the final SQL. executeScript
      // does nothing when the script name cannot be found.
      db.putLocal( "esigInsertValues", insertValues.toString( ) );
      if (m_trailingSemi != null)
           db.putLocal("trailingSemi", m_trailingSemi);
      executeScript( "IelectronicSignatures", db, m_dbCSWorkspace);
      
      trace(false, "insertSignatureRow", "INSERT succeeded - leave DB connection intact");
    
    } catch (DataException de) {
      trace(false, "insertSignatureRow", "INSERT FAILED - leave DB connection intact");
      trace(false, "insertSignatureRow", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
    
    trace(false, "insertSignatureRow", "Normal exit.");
  }
  
  /**
  * Conducts 2 searches, joins result sets:
  * 
  * 1) query revisions for document metadata (esig needs)
  * 2) query esig rows
  * 3) copy the document metadata into *all* esig result rows
  */
  protected static DataResultSet getSignatures( String userQuals, String dRevisionID, String dDocName, Workspace ws ) throws ServiceException, DataException 
  {
    // Returns null only when init fails. It throws when the revision has no metadata row, and
    // otherwise returns the revision's signature rows, possibly none.
    trace(false, "getSignatures", "Function entry ...");
    
    if ( ! initIf( ) ) {
      return( null );
    }
    
    DataResultSet drsDocMeta = null;
    DataResultSet drsESig = null;

    ResultSet rsDocMeta = null;
    ResultSet rsESig = null;
    
    try {
      String addCondition = "";
      // Caller qualifiers are wrapped so they extend the query's WHERE clause; for example "x = 1"
      // becomes " AND (x = 1)". The empty default adds nothing.
      if ( userQuals != null && userQuals.length( ) > 0 ) {
        addCondition = " AND (" + userQuals + ")";
      }
      
      DataBinder db = new DataBinder( );
      db.putLocal( "dDocName", dDocName );
      db.putLocal( "dRevisionID", dRevisionID );
      db.putLocal( "addCondition", addCondition );
      if (m_trailingSemi != null)
           db.putLocal("trailingSemi", m_trailingSemi);
       
      // The metadata query goes through createDataSourceResultSet, which evaluates the query text
      // as a script with the binder. The signature query is run by the workspace directly with the
      // same binder.
      rsDocMeta = createDataSourceResultSet( "QdocInfoByDocNameRevisionID", db, ws);
      drsDocMeta = new DataResultSet( );
      // Copying into a DataResultSet allows the rows to be navigated and changed after the query.
      drsDocMeta.copy( rsDocMeta );
      
      rsESig = ws.createResultSet( "QelectronicSignaturesByDocNameRevisionID", db );
      drsESig = new DataResultSet( );
      drsESig.copy( rsESig );
      
      trace(false, "getSignatures", "SELECT succeeded - leave DB connection intact");
    
    } catch  (DataException de) {
      trace(false, "getSignatures", "SELECT FAILED - leave DB connection intact");
      trace(false, "getSignatures", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) ); 
    }
    
    String eSigDocID = null;
    String eSigDocTitle = null;
    String eSigRevLabel = null;
    String eSigDocAuthor = null;
    // When metadata is empty, control falls through to the final throw, so an unknown revision
    // raises "missing doc info" even if signature rows exist.
    if ( drsDocMeta == null || drsDocMeta.isEmpty( ) );
    else {
      // Only the first metadata row is used. All signatures belong to the same revision, so every
      // row receives the same values.
      drsDocMeta.first( );

      Properties docValsDB = drsDocMeta.getCurrentRowProps( );
      Properties docVals = convertPropsKeysUpcase( docValsDB );
      // Keys were upper-cased above, so each lookup uses the upper-case alias.
      eSigDocID = docVals.getProperty( "ESigDocID".toUpperCase( ) );
      eSigDocTitle = docVals.getProperty( "ESigDocTitle".toUpperCase( ) );
      eSigRevLabel = docVals.getProperty( "ESigRevLabel".toUpperCase( ) );
      eSigDocAuthor = docVals.getProperty( "ESigDocAuthor".toUpperCase( ) );
        
      // When there are no signatures, the empty set is returned as it is, without any merge of
      // metadata fields.
      if ( drsESig == null || drsESig.isEmpty( ) );
      else {
        int idxESigDocID = -1;
        int idxESigDocTitle = -1;
        int idxESigRevLabel = -1;
        int idxESigDocAuthor = -1;
        
        // mergeFields adds the metadata columns to the signature set, so the four document fields
        // have slots before they are looked up by index.
        drsESig.mergeFields( drsDocMeta );
        
        String[] fieldsArray = ResultSetUtils.getFieldListAsStringArray(drsESig);
        // The loop stops as soon as all four indexes are found; a name that appears twice keeps
        // its last index seen before that point.
        for ( int i = 0; i < fieldsArray.length; i++ ) {
          String fieldName = fieldsArray[ i ];
            
          if ( fieldName.equalsIgnoreCase( "ESigDocID" ) ) {
            idxESigDocID = i;
          } else if ( fieldName.equalsIgnoreCase( "ESigDocTitle" ) ) {
            idxESigDocTitle = i;
          } else if ( fieldName.equalsIgnoreCase( "ESigRevLabel" ) ) {
            idxESigRevLabel = i;
          } else if ( fieldName.equalsIgnoreCase( "ESigDocAuthor" ) ) {
            idxESigDocAuthor = i;
          }
          
          if ( idxESigDocID >= 0 && idxESigDocTitle >= 0 && idxESigRevLabel >= 0 && idxESigDocAuthor >= 0 ) {
            break;
          }
        }
        
        // If any document column is still missing after the merge, the method throws instead of
        // filling a partial row.
        if ( idxESigDocID < 0 || idxESigDocTitle < 0 || idxESigRevLabel < 0 || idxESigDocAuthor < 0 ) {
          String errMsg = LocaleUtils.encodeMessage("csESigMissingDocInfoInESigRSet",null);
          throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
        }
        
        drsESig.first( );
        // Every signature row is overwritten with the same document values, taken from the first
        // metadata row.
        while ( drsESig.isRowPresent( ) ) {
          drsESig.setCurrentValue( idxESigDocID, eSigDocID );
          drsESig.setCurrentValue( idxESigDocTitle, eSigDocTitle );
          drsESig.setCurrentValue( idxESigRevLabel, eSigRevLabel );
          drsESig.setCurrentValue( idxESigDocAuthor, eSigDocAuthor );
          
          drsESig.next( );
        }
      }
      
      if ( drsESig != null ) {
        int rows = drsESig.getNumRows( );
        trace(false, "getSignatures", "Normal exit - Returning "+rows+" signatures.");
      }
      return( drsESig );
    }
    
    // Reached only when the metadata query returned no rows.
    String errMsg = LocaleUtils.encodeMessage("csESigMissingDocInfoInESigRSet",null);
    throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
  }
  
  /**
  * Searches for signatures in all revisions
  */
  protected static DataResultSet getSignaturesAllRevisions( String userQuals, String dDocName, Workspace ws ) throws ServiceException, DataException 
  {
    // Like getSignatures, but it loops over each revision of dDocName and gathers all of their
    // signatures into one set.
    trace(false, "getSignaturesAllRevisions", "Function entry ...");
    
    if ( ! initIf( ) ) {
      return( null );
    }
    
    DataResultSet drsDocMeta = null;
    DataResultSet drsESig = null;
    DataResultSet drsESigRev = null;
    
    ResultSet rsDocMeta = null;
    ResultSet rsESig = null;
    
    String addCondition = "";
    if ( userQuals != null && userQuals.length( ) > 0 ) {
      addCondition = " AND (" + userQuals + ")";
    }
    
    try {
      DataBinder db = new DataBinder( );
      db.putLocal( "dDocName", dDocName );
      db.putLocal( "addCondition", addCondition );
      if (m_trailingSemi != null)
           db.putLocal("trailingSemi", m_trailingSemi);
           
      // One metadata row is expected per revision; each row's ESigRevisionID drives a separate
      // signature query below.
      rsDocMeta = createDataSourceResultSet( "QdocInfoByDocName", db, ws);
      drsDocMeta = new DataResultSet( );
      drsDocMeta.copy( rsDocMeta );
      
      trace(false, "getSignaturesAllRevisions", "SELECT succeeded - leave DB connection intact");
    
    } catch  (DataException de) {
      trace(false, "getSignaturesAllRevisions", "SELECT FAILED - leave DB connection intact");
      trace(false, "getSignaturesAllRevisions", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) ); 
    }
    
    String eSigDocID = null;
    String eSigRevisionID = null;
    String eSigDocTitle = null;
    String eSigRevLabel = null;
    String eSigDocAuthor = null;
    if ( drsDocMeta == null || drsDocMeta.isEmpty( ) );
    else {
      drsDocMeta.first( );
      // Each revision is handled in full, queried, merged and filled, before the cursor moves on,
      // so the document values always match the row they were read from.
      while ( drsDocMeta.isRowPresent( ) ) {
        Properties docValsDB = drsDocMeta.getCurrentRowProps( );
        Properties docVals = convertPropsKeysUpcase( docValsDB );
        eSigDocID = docVals.getProperty( "ESigDocID".toUpperCase( ) );
        eSigRevisionID = docVals.getProperty( "ESigRevisionID".toUpperCase( ) );
        eSigDocTitle = docVals.getProperty( "ESigDocTitle".toUpperCase( ) );
        eSigRevLabel = docVals.getProperty( "ESigRevLabel".toUpperCase( ) );
        eSigDocAuthor = docVals.getProperty( "ESigDocAuthor".toUpperCase( ) );

        try {
          DataBinder esigBinder = new DataBinder( );
          esigBinder.putLocal( "dRevisionID", eSigRevisionID );
          esigBinder.putLocal( "dDocName", dDocName );
          esigBinder.putLocal( "addCondition", addCondition );
          if (m_trailingSemi != null)
           esigBinder.putLocal("trailingSemi", m_trailingSemi);
           
          // The same addCondition qualifiers apply to every revision's signature query.
          rsESig = ws.createResultSet( "QelectronicSignaturesByDocNameRevisionID", esigBinder );
          drsESigRev = new DataResultSet( );
          drsESigRev.copy( rsESig );
          if ( drsESigRev == null || drsESigRev.isEmpty( ) );
          else {
            int idxESigDocID = -1;
            int idxESigDocTitle = -1;
            int idxESigRevLabel = -1;
            int idxESigDocAuthor = -1;

            // Merging on each pass gives every per-revision set the document columns before the
            // indexes are looked up.
            drsESigRev.mergeFields( drsDocMeta );
      
            String[] fieldsArray = ResultSetUtils.getFieldListAsStringArray(drsESigRev);
            for ( int i = 0; i < fieldsArray.length; i++ ) {
              String fieldName = fieldsArray[ i ];
              
              if ( fieldName.equalsIgnoreCase( "ESigDocID" ) ) {
                idxESigDocID = i;
              } else if ( fieldName.equalsIgnoreCase( "ESigDocTitle" ) ) {
                idxESigDocTitle = i;
              } else if ( fieldName.equalsIgnoreCase( "ESigRevLabel" ) ) {
                idxESigRevLabel = i;
              } else if ( fieldName.equalsIgnoreCase( "ESigDocAuthor" ) ) {
                idxESigDocAuthor = i;
              }
              
              if ( idxESigDocID >= 0 && idxESigDocTitle >= 0 && idxESigRevLabel >= 0 && idxESigDocAuthor >= 0 ) {
                break;
              }
            }
            
            if ( idxESigDocID < 0 || idxESigDocTitle < 0 || idxESigRevLabel < 0 || idxESigDocAuthor < 0 ) {
              String errMsg = LocaleUtils.encodeMessage("csESigMissingDocInfoInESigRSet",null);
              throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
            }

            drsESigRev.first( );
            while ( drsESigRev.isRowPresent( ) ) {
              drsESigRev.setCurrentValue( idxESigDocID, eSigDocID );
              drsESigRev.setCurrentValue( idxESigDocTitle, eSigDocTitle );
              drsESigRev.setCurrentValue( idxESigRevLabel, eSigRevLabel );
              drsESigRev.setCurrentValue( idxESigDocAuthor, eSigDocAuthor );

              drsESigRev.next( );
            }
            // The accumulator is created from the field layout of the first revision that has
            // signatures, and each later revision's rows are merged into it.
            if ( drsESig == null ) {
              drsESig = new DataResultSet( );
              drsESig.copyFieldInfo( drsESigRev );
            }
            drsESig.merge( null, drsESigRev, false );
            
            trace(false, "getSignaturesAllRevisions", "SELECT succeeded - leave DB connection intact");
          }
     
        } catch (DataException de) {
          trace(false, "getSignaturesAllRevisions", "SELECT FAILED - leave DB connection intact");
          trace(false, "getSignaturesAllRevisions", "Unexpected DataException "+de);
          String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
          throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
        }
        
        drsDocMeta.next( );
      }
      
      if ( drsESig != null ) {
        int rows = drsESig.getNumRows( );
        trace(false, "getSignaturesAllRevisions", "Normal exit - Returning "+rows+" signatures.");
      }
      // Returns null when no revision had signatures, unlike getSignatures, which returns an empty
      // set in that case.
      return( drsESig );
      
    }
    
    // Reached only when the document has no revision metadata rows at all.
    String errMsg = LocaleUtils.encodeMessage("csESigMissingDocInfoInESigRSet",null);
    throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
  }
  
   /**
  * Searches for documents in all revisions
  */
  protected static DataResultSet getDocumentsAllRevisions( String userQuals, String dDocName, Workspace ws ) throws ServiceException, DataException 
  {
    // Returns the revision rows of dDocName, each given the checksum found for its document ID.
    trace(false, "getDocumentsAllRevisions", "Function entry ...");
    
    if ( ! initIf( ) ) {
      return( null );
    }
    
    DataResultSet drsDocMeta = null;
    DataResultSet drsRev = null;
    
    ResultSet rsDocMeta = null;
    ResultSet rsRev = null;
    
    String addCondition = "";
    if ( userQuals != null && userQuals.length( ) > 0 ) {
      addCondition = " AND (" + userQuals + ")";
    }
    
    try {
      DataBinder db = new DataBinder( );
      db.putLocal( "dDocName", dDocName );
      db.putLocal( "addCondition", addCondition );
      if (m_trailingSemi != null)
           db.putLocal("trailingSemi", m_trailingSemi);
           
      // drsRev is both the list being walked and the result, so the checksum column is added to it
      // in place.
      rsRev = createDataSourceResultSet( "QdocInfoByDocName", db, ws);
      drsRev = new DataResultSet( );
      drsRev.copy( rsRev );
      
      trace(false, "getDocumentsAllRevisions", "SELECT succeeded - leave DB connection intact");
    
    } catch  (DataException de) {
      trace(false, "getDocumentsAllRevisions", "SELECT FAILED - leave DB connection intact");
      trace(false, "getDocumentsAllRevisions", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) ); 
    }
    
    if ( drsRev == null || drsRev.isEmpty( ) );
    else {
      // mergeFields runs at most once on drsRev. The set is shared by all loop passes, and merging
      // again on later rows is avoided.
      boolean isNotMergeFields = true;
      drsRev.first( );
      while ( drsRev.isRowPresent( ) ) {
        Properties revValsDB = drsRev.getCurrentRowProps( );
        Properties revVals = convertPropsKeysUpcase( revValsDB );
        String eSigDocID = revVals.getProperty( "ESigDocID".toUpperCase( ) );

        try {
          DataBinder DocBinder = new DataBinder( );
          // The revision's ESigDocID is the key for the checksum query.
          DocBinder.putLocal( "dID", eSigDocID );
          DocBinder.putLocal( "addCondition", addCondition );
          if (m_trailingSemi != null)
            DocBinder.putLocal("trailingSemi", m_trailingSemi);
           
          rsDocMeta = ws.createResultSet( "QChecksumByDocID", DocBinder );
          drsDocMeta = new DataResultSet( );
          drsDocMeta.copy( rsDocMeta );
          
          trace(false, "getDocumentsAllRevisions", "SELECT succeeded - leave DB connection intact");
        } catch (DataException de) {
          trace(false, "getDocumentsAllRevisions", "SELECT FAILED - leave DB connection intact");
          trace(false, "getDocumentsAllRevisions", "Unexpected DataException "+de);
          String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
          throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
        }

        // A revision with no checksum row is left unchanged. If no revision has a checksum, the
        // checksum column is never added.
        if ( drsDocMeta == null || drsDocMeta.isEmpty( ) );
        else {
          drsDocMeta.first( );
          Properties docRevValsDB = drsDocMeta.getCurrentRowProps( );
          Properties docRevVals = convertPropsKeysUpcase( docRevValsDB );
          // Only the first checksum row for the document ID is used.
          String eSigChecksum = docRevVals.getProperty( "ESigChecksum".toUpperCase( ) );
        
          if ( isNotMergeFields) {
            drsRev.mergeFields( drsDocMeta );
            isNotMergeFields = false;
          }
          int idxESigChecksum = -1;
      
          // The column index is looked up again on every row, though it does not change once the
          // merge is done.
          String[] fieldsArray = ResultSetUtils.getFieldListAsStringArray(drsRev);
          for ( int i = 0; i < fieldsArray.length; i++ ) {
            String fieldName = fieldsArray[ i ];
              
            if ( fieldName.equalsIgnoreCase( "ESigChecksum" ) ) {
              idxESigChecksum = i;
              break;
            }
          }
            
          if ( idxESigChecksum < 0 ) {
              String errMsg = LocaleUtils.encodeMessage("csESigMissingChecksumInESigRSet",null);
              throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
          }
         
          // Writes only the current row, the one whose document ID was just queried.
          drsRev.setCurrentValue( idxESigChecksum, eSigChecksum );

          trace(false, "getDocumentsAllRevisions", "SELECT succeeded - leave DB connection intact");
        }
    
        drsRev.next( );
      }
      
      if ( drsRev != null ) {
        int rows = drsRev.getNumRows( );
        trace(false, "getDocumentssAllRevisions", "Normal exit - Returning "+rows+" documents.");
      }
      // One row per revision; rows without a checksum are still included.
      return( drsRev );
      
    }
    
    String errMsg = LocaleUtils.encodeMessage("csESigMissingDocInfoInESigRSet",null);
    throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
  }
  
   /**
  * Searches for matching documents
  */
  protected static DataResultSet getDocumentsMatchingDigest( String userQuals, String algorithm, String digest, Workspace ws ) throws ServiceException, DataException 
  {
    // Finds document IDs whose stored checksum matches, then gathers revision info for each ID
    // into one result set.
    trace(false, "getDocumentsMatchingDigest", "Function entry ...");
    
    if ( ! initIf( ) ) {
      return( null );
    }
    // The stored form is the digest, a slash, then the algorithm; for example digest "ab12" with
    // algorithm "SHA-256" gives "ab12/SHA-256".
    String xChecksum = digest + "/" + algorithm;
    
    DataResultSet drsDocMeta = null;
    DataResultSet drsRev = null;
    
    ResultSet rsDocMeta = null;
    ResultSet rsRev = null;
    
    String addCondition = "";
    if ( userQuals != null && userQuals.length( ) > 0 ) {
      addCondition = " AND (" + userQuals + ")";
    }
    
    try {
      DataBinder db = new DataBinder( );
      db.putLocal( "xChecksum", xChecksum );
      db.putLocal( "addCondition", addCondition );
      if (m_trailingSemi != null)
           db.putLocal("trailingSemi", m_trailingSemi);
           
      // Returns one row per matching document ID.
      rsDocMeta = ws.createResultSet( "QdocIDByChecksum", db );
      drsDocMeta = new DataResultSet( );
      drsDocMeta.copy( rsDocMeta );
      
      trace(false, "getDocumentsMatchingDigest", "SELECT succeeded - leave DB connection intact");
    
    } catch  (DataException de) {
      trace(false, "getDocumentsMatchingDigest", "SELECT FAILED - leave DB connection intact");
      trace(false, "getDocumentsMatchingDigest", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) ); 
    }
    
    if ( drsDocMeta == null || drsDocMeta.isEmpty( ) );
    else {
      drsDocMeta.first( );
      while ( drsDocMeta.isRowPresent( ) ) {
        Properties docValsDB = drsDocMeta.getCurrentRowProps( );
        Properties docVals = convertPropsKeysUpcase( docValsDB );
        String eSigDocID = docVals.getProperty( "ESigDocID".toUpperCase( ) );

        try {
          DataBinder RevBinder = new DataBinder( );
          RevBinder.putLocal( "dID", eSigDocID );
          RevBinder.putLocal( "addCondition", addCondition );
          if (m_trailingSemi != null)
               RevBinder.putLocal("trailingSemi", m_trailingSemi);
           
          // The first ID's result sets the accumulator's field layout, and each ID's rows are
          // merged into it.
          rsRev = createDataSourceResultSet( "QdocInfoByDocID", RevBinder, ws);
          if ( drsRev == null ) {
            drsRev = new DataResultSet( );
            drsRev.copyFieldInfo( rsRev );
          }
          drsRev.merge( null, rsRev, false );
          
          trace(false, "getDocumentsMatchingDigest", "SELECT succeeded - leave DB connection intact");
        } catch (DataException de) {
          trace(false, "getDocumentsMatchingDigest", "SELECT FAILED - leave DB connection intact");
          trace(false, "getDocumentsMatchingDigest", "Unexpected DataException "+de);
          String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
          throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
        }
    
        drsDocMeta.next( );
      }
      
      if ( drsRev != null ) {
        int rows = drsRev.getNumRows( );
        trace(false, "getDocumentsMatchingDigest", "Normal exit - Returning "+rows+" documents.");
      }
    }
    // Returns null when nothing matches, rather than throwing as the revision-based lookups do.
    return( drsRev );
  }
  
  /**
  * Obtain the details for a single signature
  */
  protected static DataResultSet getSignatureDetails( String userQuals, String seq, Workspace ws ) throws ServiceException, DataException 
  {
    // Reads the signature row for one sequence number, then adds the document fields of that
    // signature's revision.
    trace(false, "getSignatureDetails", "Function entry with seq = " + seq);
    
    if ( ! initIf( ) ) {
      return( null );
    }
    
    DataResultSet drsESig = null;    
    DataResultSet drsRev = null;

    ResultSet rsESig = null;    
    ResultSet rsRev = null;
    
    String addCondition = "";
    if ( userQuals != null && userQuals.length( ) > 0 ) {
      addCondition = " AND (" + userQuals + ")";
    }
    
    try {
      DataBinder db = new DataBinder( );
      // The sequence is bound as text, as passed by the caller.
      db.putLocal( "ESigSequence", seq );
      db.putLocal( "addCondition", addCondition );
      if (m_trailingSemi != null)
           db.putLocal("trailingSemi", m_trailingSemi);
           
      rsESig = ws.createResultSet( "QESigInfoByESigSeq", db );
      drsESig = new DataResultSet( );
      drsESig.copy( rsESig );
      
      trace(false, "getSignatureDetails", "SELECT succeeded - leave DB connection intact");
    
    } catch  (DataException de) {
      trace(false, "getSignatureDetails", "SELECT FAILED - leave DB connection intact");
      trace(false, "getSignatureDetails", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) ); 
    }
    
    // When no signature has this sequence, the empty set is returned without the document lookup.
    if ( drsESig == null || drsESig.isEmpty( ) );
    else {
      // The first signature row supplies the revision ID and document name used for the metadata
      // query.
      drsESig.first( );
        
      Properties esigValsDB = drsESig.getCurrentRowProps( );
      Properties esigVals = convertPropsKeysUpcase( esigValsDB );
      String eSigRevisionID = esigVals.getProperty( "ESigRevisionID".toUpperCase( ) );
      String eSigDocName = esigVals.getProperty( "ESigDocName".toUpperCase( ) );

      try {
        DataBinder RevBinder = new DataBinder( );
        RevBinder.putLocal( "dRevisionID", eSigRevisionID );
        RevBinder.putLocal( "dDocName", eSigDocName );
        RevBinder.putLocal( "addCondition", addCondition );
        if (m_trailingSemi != null)
             RevBinder.putLocal("trailingSemi", m_trailingSemi);
           
        rsRev = createDataSourceResultSet( "QdocInfoByDocNameRevisionID", RevBinder, ws);
        drsRev = new DataResultSet( );
        drsRev.copy( rsRev );
        
        trace(false, "getSignatureDetails", "SELECT succeeded - leave DB connection intact");
      } catch (DataException de) {
        trace(false, "getSignatureDetails", "SELECT FAILED - leave DB connection intact");
        trace(false, "getSignatureDetails", "Unexpected DataException "+de);
        String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
        throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
      }
      
      // A signature whose revision has no metadata raises an exception instead of returning
      // partial detail.
      if ( drsRev == null || drsRev.isEmpty( ) ) {
        String errMsg = LocaleUtils.encodeMessage("csESigMissingDocInfoInESigRSet",null);
        throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
      }
    
      drsRev.first( );
      Properties revValsDB = drsRev.getCurrentRowProps( );
      Properties revVals = convertPropsKeysUpcase( revValsDB );
      String eSigDocID = revVals.getProperty( "ESigDocID".toUpperCase( ) );
      String eSigDocTitle = revVals.getProperty( "ESigDocTitle".toUpperCase( ) );
      String eSigRevLabel = revVals.getProperty( "ESigRevLabel".toUpperCase( ) );
      String eSigDocAuthor = revVals.getProperty( "ESigDocAuthor".toUpperCase( ) );
      
      // After the merge, ESigDocName is also refilled, using the value read from the signature's
      // own first row.
      drsESig.mergeFields( drsRev );
      
      int idxESigDocID = -1;
      int idxESigDocName = -1;
      int idxESigDocTitle = -1;
      int idxESigRevLabel = -1;
      int idxESigDocAuthor = -1;
      
      String[] fieldsArray = ResultSetUtils.getFieldListAsStringArray(drsESig);
      for ( int i = 0; i < fieldsArray.length; i++ ) {
        String fieldName = fieldsArray[ i ];
        
        if ( fieldName.equalsIgnoreCase( "ESigDocID" ) ) {
          idxESigDocID = i;
        } else if ( fieldName.equalsIgnoreCase( "ESigDocName" ) ) {
          idxESigDocName = i;
        } else if ( fieldName.equalsIgnoreCase( "ESigDocTitle" ) ) {
          idxESigDocTitle = i;
        } else if ( fieldName.equalsIgnoreCase( "ESigRevLabel" ) ) {
          idxESigRevLabel = i;
        } else if ( fieldName.equalsIgnoreCase( "ESigDocAuthor" ) ) {
          idxESigDocAuthor = i;
        }
        
        if ( idxESigDocID >= 0 && idxESigDocName >= 0 && idxESigDocTitle >= 0 && idxESigRevLabel >= 0 && idxESigDocAuthor >= 0 ) {
          break;
        }
      }
      
      if ( idxESigDocID < 0 || idxESigDocName < 0 || idxESigDocTitle < 0 || idxESigRevLabel < 0 || idxESigDocAuthor < 0 ) {
        String errMsg = LocaleUtils.encodeMessage("csESigMissingDocInfoInESigRSet",null);
        throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
      }

      // Every returned row receives the document values taken from the first signature row.
      drsESig.first( );
      while ( drsESig.isRowPresent( ) ) {
        drsESig.setCurrentValue( idxESigDocID, eSigDocID );
        drsESig.setCurrentValue( idxESigDocName, eSigDocName );
        drsESig.setCurrentValue( idxESigDocTitle, eSigDocTitle );
        drsESig.setCurrentValue( idxESigRevLabel, eSigRevLabel );
        drsESig.setCurrentValue( idxESigDocAuthor, eSigDocAuthor );

        drsESig.next( );
      }
    }
    
    trace(false, "getSignatureDetails", "Normal exit");
    
    return( drsESig );
  }
  
  /**
  * Mark the document as having a signature
  */
  protected static void setHasSignatures( String dID, Workspace ws ) throws DataException, ServiceException 
  {
    // Runs the UdocMetaHasSignature update for one document ID on the caller's workspace; no
    // trailingSemi value is bound.
    trace(false, "getSignatureDetails", "Function entry with dID = " + dID);
    
    if ( ! initIf( ) ) {
      return;
    }
    
    try {
      DataBinder db = new DataBinder( );
      db.putLocal( "dID", dID );
       
      ws.execute( "UdocMetaHasSignature", db );
      
      trace(false, "setHasSignatures", "UPDATE succeeded - leave DB connection intact");
    
    } catch (DataException de) {
      trace(false, "setHasSignatures", "UPDATE FAILED - leave DB connection intact");
      trace(false, "setHasSignatures", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }

    
    trace(false, "getSignatureDetails", "Normal exit");
  }
  
  /**
  * Remove a signature by its sequence
  */
  protected static void removeSignature( BigInteger seq, Workspace ws ) throws DataException, ServiceException 
  {
    // Deletes one signature by sequence number through the DeSigByESigSeq statement.
    trace(false, "removeSignature", "Function entry with seq = " + seq);
    
    if ( ! initIf( ) ) {
      return;
    }
    
    try {
      DataBinder db = new DataBinder( );
      // The BigInteger is bound as its decimal text.
      db.putLocal( "ESigSequence", seq + "" );
       
      ws.execute( "DeSigByESigSeq", db);
      
      trace(false, "removeSignature", "DELETE succeeded - leave DB connection intact");
    
    } catch (DataException de) {
      trace(false, "removeSignature", "DELETE FAILED - leave DB connection intact");
      trace(false, "removeSignature", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
    
    trace(false, "removeSignature", "Normal exit");
  }

  
  /**
  * Remove all signature for a document revision
  */
  protected static void deleteSignaturesForRevisionIDDocName( String dRevisionID, String dDocName, Workspace ws ) throws DataException, ServiceException 
  {
    // Deletes every signature of one revision of one document.
    trace(false, "deleteSignaturesForRevisionIDDocName", "Function entry with dRevisionID = " + dRevisionID + " dDocName = " + dDocName);
    
    if ( ! initIf( ) ) {
      return;
    }
    
    try {
      DataBinder db = new DataBinder( );
      // This statement binds ESigDocName and ESigRevisionID, not the dDocName and dRevisionID keys
      // the queries use.
      db.putLocal( "ESigDocName", dDocName );
      db.putLocal( "ESigRevisionID", dRevisionID );
       
      ws.execute( "DeSigByDocNameRevisionID", db);
      
      trace(false, "deleteSignaturesForRevisionIDDocName", "DELETE succeeded - leave DB connection intact");
    
    } catch (DataException de) {
      trace(false, "deleteSignaturesForRevisionIDDocName", "DELETE FAILED - leave DB connection intact");
      trace(false, "deleteSignaturesForRevisionIDDocName", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
    
    trace(false, "deleteSignaturesForRevisionIDDocName", "Normal exit");
  }

  /**
  * Builds array of ElectronicSignatures column descriptors
  */
  protected static void getESigTableColumnDescriptors( ) throws ServiceException
  {
    // Only the result set's field list matters here; the rows it returns are never read, so the
    // column list is known even when the table holds no matching row.
    String sqlGetColDefs = "SELECT * FROM ElectronicSignatures WHERE ESigSequence = 1" + m_trailingSemi;
    
    ResultSet col_rs_temp = null;
    DataResultSet col_drs = new DataResultSet();
    
    trace(false, "getESigTableColumnDescriptors", "Calling Workspace.createResultSetSQL( ) with " + sqlGetColDefs);
    
    try {
      col_rs_temp = m_dbCSWorkspace.createResultSetSQL(sqlGetColDefs);
    
    } catch (DataException de) {
      trace(false, "getESigTableColumnDescriptors", "SELECT FAILED - leave DB connection intact");
      trace(false, "getESigTableColumnDescriptors", "Unexpected DataException "+de);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
    
    // A null result set is reported as "unable signatures table" rather than left to fail at copy.
    if (col_rs_temp == null) {
      trace(false, "getESigTableColumnDescriptors", "SELECT FAILED - leave DB connection intact");
      trace(false, "getESigTableColumnDescriptors", "Workspace.createResultSetSQL( ) returned NULL");
      throw new ServiceException( LocaleResources.localizeMessage("!csESigErrUnableSignaturesTable", null) );
    }
    
    col_drs.copy(col_rs_temp);
    
    trace(false, "getESigTableColumnDescriptors", "SELECT succeeded - leave DB connection intact");
    
    int c_count = col_drs.getNumFields( );
    // The array is replaced as a whole. modifySignaturesTable calls this while holding the lock,
    // and initIf calls it during setup.
    m_fiESigTableCols = new FieldInfo[c_count];
    for (int c_idx = 0; c_idx < c_count; c_idx++) {
      m_fiESigTableCols[c_idx] = new FieldInfo();
      col_drs.getIndexFieldInfo(c_idx, m_fiESigTableCols[c_idx]);
    }
    
    trace(false, "getESigTableColumnDescriptors", "ElectronicSignatures column descriptor count = "+m_fiESigTableCols.length);
  }
  
  /**
  * Builds FieldInfo Array of STANDARD columns used to derive ESigTable Field Info
  */
  protected static void getStdColumnDescriptors( ) throws DataException, ServiceException
  {
    trace(false, "getStdColumnDescriptors", "Function Entry ...");
    // As with the signatures table, the condition matters only for rows; just the five columns'
    // field info is used.
    String sqlGetCols = "SELECT dID,dDocAuthor,dDocName,dInDate,dReleaseState FROM Revisions WHERE dID = 0" + m_trailingSemi;
    
    ResultSet rs_temp = null;
    DataResultSet drs = new DataResultSet( );
    
    try {
      rs_temp = m_dbCSWorkspace.createResultSetSQL( sqlGetCols );
      trace(false, "getStdColumnDescriptors", "Got Revisions ResultSet");
    
    } catch (DataException dex) {
      trace(false, "getStdColumnDescriptors", "SELECT FAILED - leave DB connection intact");
      trace(false, "getStdColumnDescriptors", "Unexpected DataException "+dex+" getting Revisions ResultSet");
      // Unlike the signatures descriptor build, a DataException is passed on unwrapped.
      throw dex;
    }
    
    if (rs_temp == null) {
      trace(false, "getStdColumnDescriptors", "SELECT FAILED - leave DB connection intact");
      trace(false, "getStdColumnDescriptors", "Workspace.createResultSetSQL( ) returned NULL");
      throw new DataException( LocaleResources.localizeMessage("!csESigErrUnableRevisionsTable", null) );
    }
    
    trace(false, "getStdColumnDescriptors", "Copy rs_temp");
    drs.copy( rs_temp );
    
    trace(false, "getStdColumnDescriptors", "SELECT succeeded - leave DB connection intact");
    
    // Six slots, one for each ESIG_FIDX_* index; every slot is filled by the calls below.
    m_fiTypes = new FieldInfo[6];
    
    trace(false, "getStdColumnDescriptors", "Clone the FieldInfo's");
    cloneFieldInfo( drs, ESIG_FIDX_INT, "dID", m_fiTypes);
    cloneFieldInfo( drs, ESIG_FIDX_VARCHAR, "dDocAuthor", m_fiTypes);
    cloneFieldInfo( drs, ESIG_FIDX_DATETIME, "dInDate", m_fiTypes);
    cloneFieldInfo( drs, ESIG_FIDX_CHAR, "dReleaseState", m_fiTypes);
    cloneFieldInfo( drs, ESIG_FIDX_DDNAME, "dDocName", m_fiTypes);
    cloneFieldInfo( drs, ESIG_FIDX_USERNAME, "dDocAuthor", m_fiTypes);
    
    trace(false, "getStdColumnDescriptors", "ElectronicSignatures Standard column descriptor count = " + m_fiTypes.length);
  }
  
  /**
  * Obtain a sequence for the electronic signatures
  */
  protected static BigInteger getSignatureSeq( ) throws DataException, ServiceException
  {
    trace( "getSignatureSeq", "Function entry ..." );

    // -1 is returned as a marker when the shared state cannot be set up, and no counter value is
    // used.
    BigInteger seq = BigInteger.valueOf(-1L);
    if ( ! initIf( ) ) {
      return( seq );
    }

    // The next value of the ESIG_SEQ counter in the shared workspace.
    seq = IdcCounterUtils.nextBigIntValue( m_dbCSWorkspace, "ESIG_SEQ" );
    
    trace("getSignatureSeq", "Returning sequence " + seq);
    return( seq );
  }
  
  /**
  * Checks the table list, then derives the column descriptors
  */
  protected void createTable( ) throws ServiceException, DataException 
  {
    // Creates no table: it rejects a null table list, reads the date-stamp descriptor and runs
    // initIf. A data error from any of these becomes a ServiceException.
    String[] tables = null;

    trace(false, "createTable", "Function entry ... ");
    
    try {
      trace(false, "createTable", "Get the Workspace tables list ... ");
      // Only a null table list is treated as an error here.
      tables = m_dbCSWorkspace.getTableList();
      if (tables == null) {
        trace(false, "createTable", "Null Tables List");
        throw new ServiceException( LocaleResources.localizeMessage("!csESigErrNullTablesList", null) );
      }

      getDateTimeDescriptor();

      // The boolean result of initIf is not checked here.
      initIf( );
    
    } catch  (DataException de) {
      trace(false, "createTable", "Unexpected Exception "+de+" creating tables");
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
  }

  
  /**
  * Derives the FieldInfo structure for the ESignature DateStamp field
  */
  protected void getDateTimeDescriptor( ) throws ServiceException
  {
    trace(false, "getDateTimeDescriptor", "Function entry ... ");
    
    // The field is replaced again after the query; this first assignment only matters if the query
    // throws.
    m_fiDateStamp = new FieldInfo( );
    
    // The datetime column type is taken from DocumentHistory.dActionDate; only the field info is
    // read.
    String sqlGetCols = "SELECT dActionDate FROM DocumentHistory WHERE dID = 0" + m_trailingSemi;
    
    ResultSet rs_temp = null;
    DataResultSet drs = new DataResultSet( );
    
    try {
      trace(false, "getDateTimeDescriptor", "Query DocumentHistory for dActionDate FieldInfo");
      rs_temp = m_dbCSWorkspace.createResultSetSQL( sqlGetCols );
    
    } catch (DataException de) {
      trace(false, "getDateTimeDescriptor", "SELECT FAILED - leave DB connection intact");
      trace(false, "getDateTimeDescriptor", "Unexpected Exception "+de+" obtaining datetime descriptor from DocumentHistory");
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException",null,de);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
    
    if (rs_temp == null) {
      trace(false, "getDateTimeDescriptor", "SELECT FAILED - leave DB connection intact");
      trace(false, "getDateTimeDescriptor", "Workspace.createResultSetSQL( ) returned NULL");
      throw new ServiceException( LocaleResources.localizeMessage("!csESigErrUnableDocHistoryTable", null) );
    }
    
    drs.copy(rs_temp);
    
    trace(false, "getDateTimeDescriptor", "SELECT succeeded - leave DB connection intact");
    
    m_fiDateStamp = new FieldInfo( );
    drs.getFieldInfo("dActionDate", m_fiDateStamp);
    // The copied descriptor is renamed so it describes the signature date-stamp column.
    m_fiDateStamp.m_name = "ESigDateStamp";
    
    trace(false, "getDateTimeDescriptor", "Normal Exit ");
  }
  
  /**
  * Adds and drops fields of the ElectronicSignatures table
  */
  protected static void modifySignaturesTable( DataResultSet drsUDSFAdd, String[] dropCols) throws ServiceException, DataException 
  {
    // Adds the user-defined fields listed in drsUDSFAdd as new columns, drops dropCols, then
    // rebuilds the column cache.
    trace(false, "modifySignaturesTable", "Modifying ElectronicSignatures Table");
    
    // Rows are read by position: element 0 is the field name and element 2 its type keyword;
    // element 1 is not used here.
    drsUDSFAdd.first();
    int addCount = drsUDSFAdd.getNumRows();
    trace(false, "modifySignaturesTable", "Got addCount " + addCount);
    
    FieldInfo[] addCols = new FieldInfo[addCount];
    
    for (int fieldIdx = 0; fieldIdx < addCount; fieldIdx++) {
      Vector vals = drsUDSFAdd.getCurrentRowValues();
      String name = (String) vals.elementAt(0);
      String type = (String) vals.elementAt(2);
      trace(false, "modifySignaturesTable", "Adding Field "+name+" of type "+type);
      addCols[fieldIdx] = new FieldInfo( );
      // Requires m_fiTypes to have been built by initIf. An unknown type keyword throws before any
      // table change is made.
      mapUDSFFieldInfo( m_fiTypes, name, type, addCols[fieldIdx] );
      drsUDSFAdd.next();
    }
    
    // The ALTER TABLE and the descriptor rebuild happen under the insert lock, so no insert runs
    // against a column list that is out of date.
    synchronized( m_oESigTableColsSynch ) {
      try {
        trace(false, "modifySignaturesTable", "Call Workspace.alterTable( )");
        m_dbCSWorkspace.alterTable("ElectronicSignatures", addCols, dropCols, null);
      
        // The rebuild makes later inserts emit values for the new column set.
        trace(false, "modifySignaturesTable", "ALTER TABLE succeeded - leave DB connection intact");
      
        // Force rebuild of column descriptors
        getESigTableColumnDescriptors( );
      
      } catch (DataException de) {
        trace(false, "modifySignaturesTable", "ALTER TABLE FAILED - leave DB connection intact");
        trace(false, "modifySignaturesTable", "Unexpected DataException "+de);
        throw de;
      
      } catch (Exception ex) {
        trace(false, "modifySignaturesTable", "ALTER TABLE FAILED - leave DB connection intact");
        trace(false, "modifySignaturesTable", "Unexpected Exception "+ex);
        // Any other failure, including a ServiceException from the descriptor rebuild, is raised
        // again as a DataException carrying its text.
        throw new DataException( ex.toString( ) );
      }
    }
    trace(false, "modifySignaturesTable", "Normal Exit ");
  }

  /**
  * Maps field to standard FieldInfo entry
  */
  private static void mapStdFieldInfo( FieldInfo[] fiTypes, String name, FieldInfo fi) throws ServiceException
  {
    // Names are matched case-sensitively here, unlike the equalsIgnoreCase matching used elsewhere
    // in this class.
    if (name.equals( "ESigSequence" )) {
      fi.copy( fiTypes[ ESIG_FIDX_INT ] );
      
    } else if (name.equals( "ESigDateStamp" )) {
      fi.copy( fiTypes[ ESIG_FIDX_DATETIME ] );
      
    } else if (name.equals( "ESigDocName" )) {
      fi.copy( fiTypes[ ESIG_FIDX_VARCHAR ] );
      // The length set after a copy overrides the template's length; for example ESigDocName takes
      // VARCHAR's type with a maximum length of 100.
      fi.m_maxLen = 100;
      
    } else if (name.equals( "ESigRevisionID" )) {
      fi.copy( fiTypes[ ESIG_FIDX_INT ] );
      
    } else if (name.equals( "ESigUserName" )) {
      fi.copy( fiTypes[ ESIG_FIDX_USERNAME ] );
      
    } else if (name.equals( "ESigUserFullName" )) {
      fi.copy( fiTypes[ ESIG_FIDX_USERNAME ] );
      
    } else if (name.equals( "ESigWorkflowName" )) {
      fi.copy( fiTypes[ ESIG_FIDX_VARCHAR ] );  
      fi.m_maxLen = 30;
      
    } else if (name.equals( "ESigWorkflowStepName" )) {
      fi.copy( fiTypes[ ESIG_FIDX_VARCHAR ] );
      fi.m_maxLen = 30;
      
    } else if (name.equals( "ESigMessageDigest" )) {
      fi.copy( fiTypes[ ESIG_FIDX_VARCHAR ] );  
      fi.m_maxLen = 511;
      
    } else if (name.equals("ESigDigestAlgorithm")) {
      fi.copy(fiTypes[ESIG_FIDX_VARCHAR]);
      fi.m_maxLen = 255;
      
    } else {
      // Any name not listed above is rejected with its name in the message.
      trace(false, "mapStdFieldInfo", "Unexpected Field " + name);
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnknownFieldName",null, name);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
    
    fi.m_name = name;
    
    trace(false, "mapStdFieldInfo", "Defined FieldInfo entry for "+name+"; length = "+fi.m_maxLen+"; type = "+mapTypeToString( fi.m_type ) );
  }
  
  /**
  * Maps user-defined signature field to standard FieldInfo entry
  */
  private static void mapUDSFFieldInfo( FieldInfo[] fiTypes, String name, String type, FieldInfo fi) throws ServiceException
  {
    trace(false, "mapUDSFFieldInfo", "Function entry for name = "+name+"; type = "+type);
    
    // Type keywords are case-sensitive. TEXT and LONGTEXT use the USERNAME template, with lengths
    // 30 and 200.
    if (type.equals( "TEXT" )) {
      fi.copy( fiTypes[ ESIG_FIDX_USERNAME ] );    
      fi.m_maxLen = 30;
      
    } else if (type.equals( "LONGTEXT" )) {
      fi.copy( fiTypes[ ESIG_FIDX_USERNAME ] );  
      fi.m_maxLen = 200;
      
    } else if (type.equals( "DATE" ) ) {
      fi.copy( fiTypes[ ESIG_FIDX_DATETIME ] );
      
    } else if (type.equals( "MEMO" )) {
      fi.copy( fiTypes[ ESIG_FIDX_VARCHAR ] );  
      fi.m_maxLen = 2000;
      
    } else if (type.equals("INTEGER")) {
      fi.copy(fiTypes[ESIG_FIDX_INT]);
      
    } else if (type.equals("CHECKBOX")) {
      // CHECKBOX fields are stored in an integer column, like INTEGER.
      fi.copy(fiTypes[ESIG_FIDX_INT]);
      
    } else {
      trace(false, "mapUDSFFieldInfo", "Unexpected Field Type " + type);
      // The message carries the field name, not the unknown type keyword.
      String errMsg = LocaleUtils.encodeMessage("csESigErrUnknownFieldType",null, name);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
    
    fi.m_name = name;

    
    trace(false, "mapUDSFFieldInfo", "Defined FieldInfo entry for "+name+"; length = "+fi.m_maxLen+"; type = "+type);
  }
  
  /**
  * Clones field type info wrt to the named column
  */
  private static void cloneFieldInfo( DataResultSet drs, int idx, String name, FieldInfo[] fiTypes) {
    // Each slot gets a new FieldInfo, so later copies and length changes made by the mappers never
    // change a shared object.
    fiTypes[idx] = new FieldInfo( );
    drs.getFieldInfo(name, fiTypes[idx]);
  }
  
  /**
  * Executes a script
  */
  protected static void executeScript( String script, DataBinder db, Workspace ws ) throws DataException, ServiceException 
  {
    // Looks up the named SQL, evaluates it as a script with the binder's values, and executes it
    // on the given workspace. An unknown name returns without running anything.
    String[][] sqlInfo = DataUtils.lookupSQL( script );
    if ( sqlInfo == null ) {
      return;
    }
    
    // Only the first cell of the lookup result is used as the SQL text.
    String sql = sqlInfo[0][0];
    try {
      PageMerger pageMerger = new PageMerger( db, null );
      sql = pageMerger.evaluateScript( sql );
    
    } catch (IOException e) {
      String msg = LocaleUtils.encodeMessage("csDataSourceScriptError", null, script);
      // A script evaluation error is raised with an encoded, unlocalized message and the
      // IOException as its cause.
      throw new ServiceException( msg, e );
    }
    
    ws.executeSQL( sql );
  }
  
  /**
  * Creates a ResultSet from a script
  */
  protected static ResultSet createDataSourceResultSet( String dataSource, DataBinder db, Workspace ws ) throws DataException, ServiceException 
  {
    // Same steps as executeScript, but it returns the query's result set, or null when the name is
    // not found.
    String[][] sqlInfo = DataUtils.lookupSQL( dataSource );
    if ( sqlInfo == null ) {
      return( null );
    }
    
    String sql = sqlInfo[0][0];
    try {
      PageMerger pageMerger = new PageMerger( db, null );
      sql = pageMerger.evaluateScript( sql );
    
    } catch (IOException e) {
      String msg = LocaleUtils.encodeMessage("csDataSourceScriptError", null, dataSource);
      throw new ServiceException( msg, e );
    }
    
    ResultSet rset = ws.createResultSetSQL( sql );
    return( rset );
  }
  
  /**
  * Returns the base select list for electronic signatures
  */
  protected static StringBuffer getStdSelectList( ) throws ServiceException, DataException 
  {
    // Builds only the column list: revision columns under ESig aliases, the standard signature
    // columns, and the user-defined fields. The caller adds the FROM and WHERE parts.
    StringBuffer sqlBuf = new StringBuffer( );
    
    sqlBuf.append("SELECT");
    sqlBuf.append(" Revisions.dID AS ESigDocID");
    sqlBuf.append(",Revisions.dRevisionID AS ESigRevisionID");
    sqlBuf.append(",Revisions.dDocName AS ESigDocName");
    sqlBuf.append(",Revisions.dDocTitle AS ESigDocTitle");
    sqlBuf.append(",Revisions.dRevLabel AS ESigRevLabel");
    sqlBuf.append(",Revisions.dDocAuthor AS ESigDocAuthor");
    
    for (int scIdx = 0; scIdx < ESigDefs.ELECTRONIC_SIGNATURES_STD_COLUMNS.length; scIdx++) {
      sqlBuf.append("," + ESigDefs.ELECTRONIC_SIGNATURES_STD_COLUMNS[scIdx]);
    }
    
    // Include User-Defined Signature Fields
    DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields(); 
    if ( drsUDSF != null && drsUDSF.getNumRows( ) > 0 ) {
      drsUDSF.first();
      while ( drsUDSF.isRowPresent( ) ) {
        String fieldName = drsUDSF.getStringValueByName("fieldName");
          
        // Each user field is aliased to itself; for example a field xNote adds ",xNote AS xNote".
        sqlBuf.append("," + fieldName + " AS " + fieldName);
        drsUDSF.next();
      }
    }
    
    return( sqlBuf );
  }
 
  /**
  * Adjust all keys to uc
  */
  protected static Properties convertPropsKeysUpcase( Properties props )
  {
    // Returns a new Properties with the same values and upper-cased keys, and leaves the original
    // unchanged. When two keys differ only in case, whichever is enumerated later wins. Keys and
    // values are assumed to be Strings.
    trace(false, "convertPropsKeysUpcase", "Function entry ...");
    Properties ucProps = new Properties( );
    Enumeration keys = props.keys( );
    while ( keys.hasMoreElements( ) ) {
      String k = (String) keys.nextElement( );
      String val = props.getProperty( k );
      
      trace(false, "convertPropsKeysUpcase", "Convert key " + k + " to " + k.toUpperCase( ) + " for val " + val);
      
      ucProps.put( k.toUpperCase( ), val );
    }
                
    trace(false, "convertPropsKeysUpcase", "Normal exit");
    
    return( ucProps );
  }
  
  /**
   * Returns true when item is absent from list, comparing without regard to case; an empty list
   * gives true.
   */
  protected static boolean isMissing( String[] list, String item ) {
    for( int i = 0; i < list.length; i++ ) {
      if ( list[ i ].equalsIgnoreCase( item ) ) {
        return( false );
      }
    }
    return( true );
  }

  /**
  * Converts yyyymmdd to timestamp format
  */
  protected static String formatOdbcDate( String rawDate )
  {
    // Expects yyyymmdd digits of at least six characters; for example "YYYYMMDD" becomes {ts
    // 'YYYY-MM-DD 00:00:00.000'}. A shorter string throws StringIndexOutOfBoundsException.
    String odbcDate = "'" + rawDate.substring( 0, 4 ) + "-"
      + rawDate.substring( 4, 6 ) + "-" + rawDate.substring( 6 ) + " 00:00:00.000'";
    
    return( "{ts " + odbcDate + "}" );
  }
    
  /**
  * Converts user-encoded date to timestamp format
  */
  protected static String formatUDSFDate( IdcDateFormat idcDF, String dateString ) throws ServiceException
  {
    Date d = null;
    
    try {
      // Parsed with the caller's date format; a string it cannot parse becomes a ServiceException
      // naming the input.
      d = idcDF.parseDate( dateString );
    
    } catch (ParseStringException pse) {
      String errMsg = LocaleUtils.encodeMessage("csESigErrParseDate",null, dateString);
      throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
    }
    
    return( formatOdbcDateTime( d ) );
  }
    
  /**
  * Converts java datetime to odbc datetime format
  */
  protected static String formatOdbcDateTime( Date d )
  {
    // A new formatter is made per call, so no formatter is shared between threads. The default
    // time zone applies.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    String odbcDate = sdf.format( d );
    
    return( "{ts '" + odbcDate + "'}" );
  }
     
  /**
  * Converts a Date (Gregorian Calendar) to timestamp format
  */
  protected static String formatOdbcDate( GregorianCalendar gc )
  {
    // Calendar months start at zero, hence the +1. Month and day are padded to two digits, so
    // January 5 gives "01" and "05"; the year is not padded.
    String month = gc.get(GregorianCalendar.MONTH) + 1 + "";
    if (month.length() == 1) {
      month = "0" + month;
    }
    String day = gc.get(GregorianCalendar.DAY_OF_MONTH) + "";
    if (day.length() == 1) {
      day = "0" + day;
    }

    String odbcDate = "'" + gc.get(GregorianCalendar.YEAR) + "-"
                          + month + "-" + day + " 00:00:00.000'";

    return( "{ts " + odbcDate + "}" );
  }
    
  /**
  * Converts a date and time string to timestamp format
  */
  protected static String formatOdbcDateTime( String rawDate, String rawTime )
  {
    String msecFrag = "";
    // Times of at most eight characters, such as "12:30:00", get ".000" appended; longer times are
    // assumed to carry their own fraction. This form puts a space before the closing brace.
    if ( rawTime.length( ) <= 8 ) {
      msecFrag = ".000";
    }
    
    return( "{ts '" + rawDate + " " + rawTime + msecFrag + "' }" );
  }
  
  /**
  * Formats a value for an ODBC insert per the defined column name/type
  */
  protected static String formatOdbcValue( FieldInfo fi, IdcDateFormat idcDF, String rawVal ) throws ServiceException, DataException
  {
    // Returns an SQL literal for one column value. Null and NO_VALUE both become the unquoted word
    // NULL.
    if ( rawVal == null ) {
      trace(false, "", "rawVal is NULL - return 'NULL'");
      return( "NULL" );
    } else if ( rawVal.equals( NO_VALUE ) ) {
      trace(false, "", "rawVal is NO_VALUE - return 'NULL'");
      return( "NULL" );
    }
    
    // 3 = INT field type
    if ( fi.m_type == 3 ) {
      trace(false, "", "Format " + rawVal + " as INT");
      try {
        // Parsing through BigInteger both checks and normalizes the value: " 007 " becomes "7",
        // and "abc" becomes a DataException.
        return( new BigInteger( rawVal.trim( ) ).toString( ) );
      } catch (NumberFormatException nfe) {
        trace(false, "", "Value " + rawVal + " for " + fi.m_name + " is not an integer");
        throw new DataException( nfe.toString( ) );
      }
    }
    // 5 = DATE field type
    else if ( fi.m_type == 5 ) {
      trace(false, "", "Format " + rawVal + " as DATE");
      // DATE values are parsed with idcDF and written as an ODBC timestamp.
      return( formatUDSFDate( idcDF, rawVal ) );
    }
    else {
      // Every other type code falls through to the quoted string form.
      String val = rawVal;
      
      // Fix the quotes
      val = StringUtils.createQuotableString( val );
      
      // Make sure it fits in the column
      if ( val.length( ) > fi.m_maxLen ) {
        // Truncation counts the escaped text, not the raw value. With m_maxLen 5, an escaped
        // "abcd'ef" is cut to "abcd'" and then stripped to "abcd".
        val = val.substring( 0, fi.m_maxLen );
        
        // Strip trailing apostrophes so no split quote pair remains
        while ( val.endsWith( "'" ) ) {
          val = val.substring( 0, val.length( ) - 1 );
        }
      }
      
      trace(false, "", "Format " + rawVal + " as STRING");
      return( "'" + val + "'" );      // varchar format
    }
  }
    
  /**
  * Maps a field type code to a string
  */
  protected static String mapTypeToString( int type )
  {
    // Used only for trace and dump text; codes outside this switch give "UNKNOWN".
    switch( type )
    {
      case 1:
        return( "BOOLEAN" );
      
      case 6:
        return( "STRING" );
        
      case 5: 
        return( "DATE" );
        
      case 4:  
        return( "FLOAT" );
        
      case 3:  
        return( "INT" );
        
      case 7:  
        return( "BINARY" );
    
      case 8:  
        return( "MEMO" );
      
      case 2:  
        return( "VARCHAR" );
        
      default:
        return( "UNKNOWN" );
    }
  }

  /**
  * Count the rows in the ResultSet
  */
  protected static int countRows( ResultSet rs )
  {
    // Walks the whole result set and leaves the cursor on the first row, not where the caller had
    // it.
    int count = 0;
    
    rs.first( );
    while ( rs.isRowPresent( ) ) {
      count++;
      rs.next( );
    }
    rs.first( );
    
    return( count );
  }
  
  /**
  * Construct the version MARK
  */
  public static Object idcVersionInfo(Object arg) {
    // Returns a constant version marker string; the argument is not used.
    return "releaseInfo=dev,releaseRevision=$Rev: 172254 $";
  }
 
  /**
   * Logs the localized error and then always throws, so this never returns normally.
   */
  protected void showError( String msg ) throws ServiceException
  {
    String errMsg = LocaleUtils.encodeMessage("csSctErrConfiguringElectronicSignatures",null, msg);
    Log.error( LocaleResources.localizeMessage(errMsg, null) );
    
    throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
  }
  
  protected void dumpProps( Properties props )
  {
    // Traces each key and value; a null Properties object is reported and skipped.
    trace(false, "dumpProps", "Function entry");
    if (props == null) {
      trace(false, "dumpProps", "Null Properties object");
      return;
    }
    
    Enumeration keys = props.keys( );
    while ( keys.hasMoreElements( ) ) {
      String k = (String) keys.nextElement( );
      String v =  props.getProperty( k );
  
      trace(false, "dumpProps", "For key "+k+" have value "+v);
    }
    
    trace(false, "dumpProps", "Normal exit");
  }
  
  /**
  * Trace the specified message
  */
  protected static void trace( boolean force, String caller, String msg ) 
  {
    // Messages go to the "electronicsignatures" trace section. Only when force is true is the
    // message also printed to standard output, and every call in this class passes false.
    String origin = "ESigTableWriter." + caller + "( )";
    String fullMsg = origin + " - " + msg;
    Report.trace("electronicsignatures", fullMsg, null);
    if ( force ) {
      System.out.println( fullMsg );
    }
  }
    
  /**
  * Trace the specified message
  */
  protected static void trace( String caller, String msg ) 
  {
    // Short form that never prints to standard output.
    trace( false, caller, msg );
  }
  
  /**
  * Dumps the columns in a table along w/ their datatypes
  */
  protected static void dumpColumnDefs( String tableName, ResultSet rows )
  {
    // One FieldInfo is reused for every column. Column lines go to standard output, while only the
    // heading goes through trace.
    FieldInfo fi = new FieldInfo( );
    
    int colCount = rows.getNumFields( );
    trace(false, "dumpColumnDefs", "Columns ("+colCount+") for " + tableName);
    for ( int idx = 0; idx < colCount; idx++ ) {
      rows.getIndexFieldInfo( idx, fi );
      System.out.println( "    " + "Field = " + fi.m_name + "; Type = " +
        mapTypeToString( fi.m_type ) + "; maxLen = " + fi.m_maxLen +
        "; isFixedLen = " + fi.m_isFixedLen);
    }
    System.out.println( );
  }
  
  /**
  * Dumps the content of a FieldInfo array
  */
  protected static void dumpFieldInfoArray( FieldInfo[] fi )
  {
    // Null slots are reported rather than dereferenced, so a partly filled array such as m_fiTypes
    // can be dumped.
    trace(false, "dumpFieldInfoArray", "For "+fi.length+" entries"); 
    for ( int idx = 0; idx < fi.length; idx++ ) {
      if (fi[ idx ] != null) {
        trace(false, "dumpFieldInfoArray", "    Entry: " + idx + "; name = " + fi[idx].m_name + "; size = " +
          fi[idx].m_maxLen + "; type = " + mapTypeToString( fi[idx].m_type ) );
      } else {
        trace(false, "dumpFieldInfoArray", "    Entry " + idx + " is NULL, eh?");
      }
    }
  }
}
