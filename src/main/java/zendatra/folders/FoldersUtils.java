/*
 * Provides shared static helpers for the folders framework services. They turn binder parameters
 * into qualified item identifiers (fFolderGUID:, fFileGUID:, path:), and look up revisions, dIDs,
 * file names and owner records through named workspace queries. They also resolve duplicate names
 * on copy and maintain favorites, shortcuts, task-list rows and a per-user operation counter. Most
 * methods share state only through the caller's DataBinder, Service, Workspace or BaseFolders
 * framework, apart from the lazily filled BaseFolders.m_inheritExcludeParamsList. Some calls come
 * in ordered pairs, such as renameResultSetColumns then undoRenameResultSetColumns, or
 * initiateOperation then completeOperation.
 */
package zendatra.folders;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataResultSetIterableOnSimpleParameters;
import zendatra.data.DatabaseConfigData;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcResultSet;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.serialize.DataBinderLocalizer;
import zendatra.server.ComponentLoader;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.IndexerMonitor;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.server.Service;
import zendatra.server.utils.DeletesTableUtils;
import zendatra.server.utils.FileRevisionSelectionUtils;
import zendatra.server.utils.RevisionSelectionParameters;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 *  Collection of Util routines for the Folders Component.
 */
public class FoldersUtils
{

    /**
     * Characters rejected by validateGUIDIsLegal. They are tested in this array order, so a GUID
     * holding several of them is reported by the first one listed here, not by the first one in
     * the string.
     */
    public static final char [] ILLEGAL_GUID_CHARACTERS = { '\'', '"', '\\',
                                                             '/', '&' };

    /**
     * Utility method that checks if the passed in guid has any illegal characters.
     *
     * @param GUID The guid to validate
     * @throws ServiceException if the guid is empty or contains an illegal character
     */
    public static void validateGUIDIsLegal( String GUID ) throws ServiceException
    {
        // A null or empty GUID is rejected before any character scan, with the GUID itself as the
        // message argument.
        if( GUID == null || GUID.length() == 0 )
        {
            throw new ServiceException( null, "csFldInvalidGUID", new Object[] { GUID } );
        }
        
        // Scans the GUID once per illegal character rather than once per GUID character. For
        // "a&b/c" the '/' test runs before the '&' test, so the error names '/'.
        for( char c : ILLEGAL_GUID_CHARACTERS )
        {
            if( GUID.indexOf( c ) >= 0 )
            {
                String msg = LocaleUtils.encodeMessage( "csFldInvalidGUIDCharacter", null, "" + c );
                throw new ServiceException( msg );
            }
        }
    }

    /**
     * Merges the specified row of the ResultSet into the DataBinder's local data.
     * 
     * @param rset The ResultSet from which the field values need to be copied
     * @param binder The DataBinder to copy field values onto
     * @param onlyMergeOverNull true if this merge operation should be restricted
     * to fields that have a null value in the DataBinder's local data, false
     * indicates that any existing non-null values are allowed to be overwritten.
     */
    public static void mergeResultSetRowIntoDatabinder( ResultSet rset, DataBinder binder, 
                                                        boolean onlyMergeOverNull)
    {
      // Copies every field of the current row by position, so the caller must already have
      // positioned rset on the wanted row. Field names become binder local keys unchanged.
      int numFields = rset.getNumFields();
      for(int i=0;i<numFields;i++)
      {
        String fieldName = rset.getFieldName(i);
        // With onlyMergeOverNull set, a local that is already present, even as an empty string, is
        // kept. Only keys whose getLocal result is null receive the row's value.
        if (onlyMergeOverNull)
          {
            String value = binder.getLocal(fieldName);
            if (value != null)
              {
                continue;
              }
          }
        binder.putLocal(fieldName,rset.getStringValue(i));
      }
    }

    /**
     * Merges the specified row of the ResultSet into another ResultSet. The
     * current row of <code>destination</code> is modified. It is important
     * the destination ResultSet allows exceptions to be thrown when fields
     * that don't exist are set.
     * 
     * @param source The ResultSet from which the field values need to be copied
     * @param destination The DataResultSet to copy field values onto
     */
    public static void mergeResultSetRowIntoResultSetRow( ResultSet source,
                                                          DataResultSet destination )
    {
        // merge the fields
        destination.mergeFields(source);
        try
        {
            // Because mergeFields ran first, each source field should now exist in the
            // destination. A DataException from setCurrentValue stops the loop: fields copied
            // before it keep their new values and later fields are untouched.
            for( int i=0; i<source.getNumFields(); i++)
            {
                String fieldName = source.getFieldName(i);
                String value = source.getStringValue(i);
                int index = destination.getFieldInfoIndex(fieldName);
                destination.setCurrentValue(index, value);
            }
        }
        // a field that cannot be set ends the merge without an error
        catch(DataException e) {}
    }

    /**
     * Adds specified field names to the specified DataResultSet of type String.
     * 
     * @param rset The DataResultSet to which the specified field names need to
     * be added
     * @param fieldNames The array of field names that need to be added to the
     * DataResultSet
     * @return An array of FieldInfo objects corresponding to the fields added.
     * The indexes of the fields can be determined from the FieldInfo objects.
     */
    public static FieldInfo[] addStringFieldsToResultSet( DataResultSet rset,
                                                          String[] fieldNames )
    {
        // create the field array from the list of field names specified
        FieldInfo newFields[] = new FieldInfo[fieldNames.length];
        // The same FieldInfo objects go into both the returned array and the merge list. Whatever
        // the merge records on them is therefore what the caller sees in the array.
        List fieldList = new ArrayList();
        for(int i=0;i<fieldNames.length;i++)
        {
            newFields[i] = new FieldInfo();
            newFields[i].m_name = fieldNames[i];
            fieldList.add(newFields[i]);
        }
        // merge the fields into the DataResultSet. If a field already exists,
        // the merge operation will isolate and ignore it.
        rset.mergeFieldsWithFlags( fieldList, 2 );
        return newFields;
    }
    
    /**
     *  Accepts an input string and separates out the HTML text from 
     *  the javascript code if it exists.
     */
    public static String [] parseOutHtmlAndJavascript( String text )
    {
        // Slot 0 receives the text outside script blocks and slot 1 the concatenated script
        // bodies, without the script tags themselves.
        String [] ret = new String[2];
        IdcStringBuilder html = new IdcStringBuilder();
        IdcStringBuilder js = new IdcStringBuilder();
        int start = 0;

        // Each pass needs an opening "<script", the ">" that closes that tag and a later
        // "</script>". If any of the three is missing the loop stops, and the remaining text,
        // including an unclosed script tag, is treated as HTML. For "ab<script>f()</script>cd" the
        // result is "abcd" and "f()".
        while(true)
        {
            int b1 = text.indexOf("<script", start);
            if(b1 == -1)
            {
                break;
            }

            int b2 = text.indexOf(">", b1);
            if(b2 == -1)
            {
                break;
            }

            int e = text.indexOf("</script>", b2);
            if(e == -1)
            {
                break;
            }
            
            // jscript found
            html.append(text.substring(start, b1));
            js.append(text.substring(b2 + 1, e));
            
            // Resumes the search just after the closing tag. Several script blocks are therefore
            // handled in order, and their bodies are joined without any separator.
            start = e + "</script>".length();
        }
        
        // Appends whatever follows the last complete script block to the HTML part.
        if(start < text.length())
        {
            html.append(text.substring(start));
        }
        
        ret[0] = html.toString();
        ret[1] = js.toString();
        
        return ret;
    }
    
    /**
     * Renames result set fields according to a mapping Table: for each row, the field named in
     * column fromCol takes the name found in column toCol. A result set that cannot rename fields
     * is left untouched. Restore the names afterwards with undoRenameResultSetColumns, using the
     * same table and columns, as getFileInfoFromDocName does.
     */
    public static void renameResultSetColumns(ResultSet rset, Table t,
                                               String fromCol,
                                               String toCol)
    {
        if(rset.canRenameFields() == false)
        {
            return;
        }
        
        // Column indexes are looked up once by header name; each table row then supplies one pair
        // of from and to field names.
        int fromIndex = StringUtils.findStringIndex(t.m_colNames, fromCol);
        int toIndex = StringUtils.findStringIndex(t.m_colNames, toCol);
        int numRows = t.getNumRows();
        
        for(int i=0;i<numRows;i++)
        {
            String fromColumn = t.getString(i, fromIndex);
            String toColumn = t.getString(i, toIndex);
            
            // When the target name is already taken, the existing field is parked under "fldtmp_"
            // plus that name. Mapping F to R on a set holding both F and R leaves fields fldtmp_R
            // and R (the old F). undoRenameResultSetColumns relies on exactly this prefix to bring
            // the parked field back.
            if(rset.getFieldInfoIndex(toColumn) >= 0)
            {
                // move out of the way so the rename will work
                rset.renameField(toColumn, "fldtmp_" + toColumn);
            }
            
            rset.renameField(fromColumn, toColumn);
        }
    }
    
    /**
     * Reverses renameResultSetColumns for the same table and columns: each to-name is renamed back
     * to its from-name, then any field parked under the fldtmp_ prefix gets its original name
     * again. Like the forward rename, it does nothing when the result set cannot rename fields.
     */
    public static void undoRenameResultSetColumns(ResultSet rset, Table t,
                                                   String fromCol,
                                                   String toCol)
    {
        if(rset.canRenameFields() == false)
        {
            return;
        }
        
        int fromIndex = StringUtils.findStringIndex(t.m_colNames, fromCol);
        int toIndex = StringUtils.findStringIndex(t.m_colNames, toCol);
        int numRows = t.getNumRows();
        
        for(int i=0;i<numRows;i++)
        {
            String fromColumn = t.getString(i, fromIndex);
            String toColumn = t.getString(i, toIndex);
            
            // now that the result set has been renamed from fromColumn to
            // toColumn, revert back to the original name
            rset.renameField(toColumn, fromColumn);
            
            // if a value for "fldtmp_" + toColumn happens to exist, make it
            // be toColumn since we actually did have a toColumn and then
            // it got overwritten
            if(rset.getFieldInfoIndex("fldtmp_" + toColumn) >= 0)
            {
                rset.renameField("fldtmp_" + toColumn, toColumn);
            }
        }
    }
    
    /**
     * Copies binder locals named in one table column to the names in another column, row by row. A
     * null source local is skipped, so an existing destination value is never cleared. Rows run in
     * table order, so a later row can overwrite what an earlier row wrote.
     */
    public static void copyDataBinderLocalValues(DataBinder binder, Table t, 
                                                  String fromCol, 
                                                  String toCol)
    {
        int fromIndex = StringUtils.findStringIndex(t.m_colNames, fromCol);
        int toIndex = StringUtils.findStringIndex(t.m_colNames, toCol);
        int numRows = t.getNumRows();
        for(int i=0;i<numRows;i++)
        {
            String fromField = t.getString(i, fromIndex);
            String toField = t.getString(i, toIndex);
            String value = binder.getLocal(fromField);
            if(value != null)
            {
                binder.putLocal(toField, value);
            }
        }
    }
    
    /**
     * 
     * Create a map of the information from the datatable that maps
     * the framework field name to real database field name. If the flag
     * "isFirstColumnKey" is false, the first column holds the keys, otherwise
     * the second column holds the keys.
     * 
     * @param t The table that contains the data
     * @param isFirstColumnKey flag to indicate where are the database names
     * 
     * @return The map with data from the table.
     * 
     */
    public static Map<String, String> createMapFromTable( Table t, boolean isFirstColumnKey )
    {
        // Later rows overwrite earlier ones when two rows share a key. With isFirstColumnKey true,
        // a row ("a","b") maps b to a; with false it maps a to b. Only columns 0 and 1 are read,
        // whatever the table's width.
        Map<String, String> m = new HashMap<String, String>();
        int[] indexColumn = new int[] { 0, 1 };
        for( int i=0; i<t.getNumRows(); i++ )
        {
            m.put(t.getString( i, indexColumn[isFirstColumnKey ? 1 : 0] ),
              t.getString( i, indexColumn[isFirstColumnKey ? 0 : 1] ) );
        }
        return m;
    }

    /**
     * Determines whether the local databinder data is set to a subset of the data in the
     * result set row.
     * 
     * @param binder The binder containing the data that must be present in the result set
     * @param rset The resultset that contains current result set row to be verified.
     * @return true if the local data is described by the result set, false otherwise.
     */
    public static boolean isLocalDataDescribedByResultSetRow( DataBinder binder, ResultSet rset )
    {
        // Every binder local must either be absent from the row or equal its row value exactly,
        // case-sensitively. Keys the row lacks do not count against the match, so empty local data
        // always yields true.
        Map<String,String> m = (Map<String, String>) (Map) binder.getLocalData();
        for( String key : m.keySet() )
        {
            String val = m.get( key );
            String val2 = ResultSetUtils.getValue( rset, key );
            if( val2 != null )
            {
                /* Not an exact match */
                if( !val.equals( val2 ) )
                {
                    return( false );
                }
            }
        }
        return( true );
    }

    /**
     * Compute the display name for each item in the resultset based on whether
     * edit file name viewing is enabled.
     * 
     * @param files The files from where display names should be computed.
     * @param binder The binder containing the current binder info.
     * @param service The service that can be used for localization context
     * 
     * @throws ServiceException This should not be thrown
     * @throws DataException This should not be thrown
     * 
     */
    public static void calculateFileDisplayNames( DataResultSet files, DataBinder binder,
                                                  Service service ) throws ServiceException, DataException 
    {
        calculateFileDisplayNames(files,binder,service,false,null);
    }

    /**
     * Adds fDisplayName, and hrefName when requested, to files using merge flags 2, and writes
     * through each FieldInfo's m_index. It then fills them row by row and moves the cursor back to
     * the first row for the caller.
     */
    public static void calculateFileDisplayNames( DataResultSet files, DataBinder binder,
            Service service, boolean addHrefNames, String fApplication ) 
                    throws ServiceException, DataException
    {
        FieldInfo fi = new FieldInfo();
        fi.m_name = "fDisplayName";

        List fields = new ArrayList();
        fields.add(fi);

        FieldInfo fiHref = null;
        if(addHrefNames)
        {
            fiHref = new FieldInfo();
            fiHref.m_name = "hrefName";

            fields.add(fiHref);
        }
            
        files.mergeFieldsWithFlags(fields,2);
        String displayName = "";
        // The display name starts from the browsing-mode file name field: fFileName in
        // contribution mode, fPublishedFileName otherwise. It falls back to dOriginalName when
        // that field is empty. With webview set, dOriginalName is used whenever it is non-empty.
        for(files.first();files.isRowPresent();files.next())
        {
            String fileNameFieldName = getFileNameFieldName( binder, service );
            displayName = files.getStringValueByName( fileNameFieldName );
            
            boolean isWebView = DataBinderUtils.getBoolean(binder, "webview", false );
            if(displayName == null || displayName.length() == 0 || isWebView)
            {
                String originalName = files.getStringValueByName( "dOriginalName" );
                if(originalName != null && originalName.length() > 0)
                {
                    displayName = originalName;
                }
            }
            
            files.setCurrentValue(fi.m_index, displayName);
            
            if(addHrefNames)
            {            
                String hrefName = displayName;
                // For applications whose name starts with "query", the content ID is appended in
                // brackets. Display name "report.pdf" with dDocName "DOC1" gives hrefName
                // "report.pdf[DOC1]".
                if(fApplication != null && fApplication.startsWith("query"))
                {
                    // append the document name to the hrefName
                    String dDocName = files.getStringValueByName("dDocName");
                    hrefName = hrefName + "[" + dDocName + "]";
                }

                files.setCurrentValue(fiHref.m_index, hrefName);
            }
        }
        files.first();        
    }

    
    /**
     * Determines the revision selection method from the binder and retrieves
     * the document information of the selected revision.
     * <p>
     * If docName is a String, or a String[] with only one element, a single
     * document is processed and null is returned if it does not exist.
     * Otherwise a batch selection is made for all the document names, see
     * {@link RevisionSelectionParameters#m_isBatchSelection}.
     *
     * @param binder Current parameters
     * @param cxt execution context
     * @param ws workspace
     * @param docName document name or array of document names
     * @param flags without 0x100, errors retrieving the doc info are suppressed
     * @return the document information of the selected revision
     */
    public static DataResultSet retrieveDocumentInformation( 
                             DataBinder binder, ExecutionContext cxt, Workspace ws, 
                             Object docName, int flags ) 
                             throws DataException, ServiceException
    {
        // First, find out what is our revision selection method...
        //
        // If a revision label is specified, find revisions based on that specification.
        // Otherwise, if this is Browsing mode, then compute the revision selection method based on 
        // if it's an expired document and if it is, then whether it's being accessed from the Trash folder
        // Otherwise, use the RevisionSelectionMethod
        DataBinder data = new DataBinder();
        // docName must be a String or a String[]. A String, or an array of exactly one name, is
        // handled as a single document. Any other value, including an empty or multi-element
        // array, goes down the batch path, which casts docName to String[].
        boolean isBatchSelection = false, isSingleDocument = false;
        String singleDocName = null;
        if(docName instanceof String)
        {
            isSingleDocument = true;
            singleDocName = (String)docName;
        }
        
        if(docName instanceof String[])
        {
            String [] docNameArray = (String[])docName;
            if(docNameArray.length == 1)
            {
                singleDocName = docNameArray[0];
                isSingleDocument = true;
            }
        }
        
        // For a single document the name is first checked with QrevClassIDByName; when that
        // returns no rows the method returns null before any selection method is computed. The
        // local data binder, not the caller's binder, carries dDocName into the revision
        // utilities.
        if( isSingleDocument )
        {
            data.putLocal("dDocName", singleDocName );
            ResultSet rset = ws.createResultSet("QrevClassIDByName", data );
            if( rset.isEmpty() )
            {
                return( null );
            }
        }
        else
        {
            isBatchSelection = true;
        }

        String revisionSelectionMethod = null;
        // A dRevLabel is honoured only for a single document, and -1 means it was not supplied.
        // Batch requests always derive the method from RevisionSelectionMethod or from the
        // browsing mode.
        int dRevLabel = DataBinderUtils.getLocalInteger(binder, "dRevLabel", -1);
        if(isSingleDocument && dRevLabel != -1)
        {
            // specified a revision label. That's going to be our revision selection method
            data.putLocal("dRevLabel", Integer.toString(dRevLabel));
            revisionSelectionMethod = "RevLabel";
        }
        else
        {
        // An explicit RevisionSelectionMethod in the caller's binder is used as given. Otherwise
        // the method is derived from fldBrowsingMode, and on that path cxt must be a Service.
        revisionSelectionMethod = binder.getLocal("RevisionSelectionMethod");
        if (revisionSelectionMethod == null)
        {
          // Check to see if it's Browsing mode
          getBrowsingMode(binder, (Service)cxt);
          // Decision table: no browsing mode, or any mode other than "contribution", gives
          // LatestReleased. In contribution mode, a non-expired document gives
          // LatestNonDeletedNonExpired, an expired one LatestExpired, and an expired one reached
          // through a shortcut in the trash LatestNonDeleted.
          revisionSelectionMethod = binder.getLocal("fldBrowsingMode");
    
          boolean isExpired = DataBinderUtils.getBoolean(binder, "isExpired", false );
          boolean isShortcutInTrash = DataBinderUtils.getBoolean(binder, "isShortcutInTrash", false );
          
          if(revisionSelectionMethod == null)
          {
              revisionSelectionMethod = "LatestReleased";
          }
          else if(revisionSelectionMethod.equals("contribution"))
          {
              if(isExpired)
              {
                  if(isShortcutInTrash)
                  {
                      // if this document is related to a trashed shortcut, we can select
                      //  this expired revision
                      revisionSelectionMethod = "LatestNonDeleted";
                  }
                  else
                  {
                      revisionSelectionMethod = "LatestExpired";
                  }
              }
              else
              {
                  revisionSelectionMethod = "LatestNonDeletedNonExpired";
              }
          }
          else
          {
              // the default here
              revisionSelectionMethod = "LatestReleased";
          }
        }
        }
        
        RevisionSelectionParameters params = 
            new RevisionSelectionParameters(revisionSelectionMethod, null, null );
        
        // With webview set, the doc info query is swapped for the web variant that matches the
        // selection kind: QbatchDocWebInfo for batches, QdocWebInfo for a single document.
        // Otherwise the parameters keep their default query.
        boolean isWebView = DataBinderUtils.getBoolean(binder,"webview",false);
        if( isBatchSelection )
        {
            // In a Search/Browse context, we can receive a set of document 
            // names for which revisions have to be found. Indicate this to
            // the parameter object
            //
            params.m_isBatchSelection = true;
            // Also, pass the set of document names in this case
            //
            params.m_docNames = (String[]) docName;
            if (isWebView)
            {
                params.m_docInfoQuery = "QbatchDocWebInfo";
            }
        }
        else
        {
            if(isWebView)
            {
                params.m_docInfoQuery = "QdocWebInfo";
            }
        }
        if (0 == (flags&0x100) )
        {
            // no error is set and the flow is not
            // thrown off course by a missing dDocName
            params.m_suppressErrorRetrievingDocInfo = true;  
        }
      

        // The two calls must run in this order: the first resolves the selection method into
        // params, and the second uses it to fill params.m_docInfo, which is what this method
        // returns.
        FileRevisionSelectionUtils.computeDocumentRevisionMethod( data, cxt, ws, params );
        FileRevisionSelectionUtils.computeDocumentRevisionInfo( data, cxt, ws, params );

        return params.m_docInfo;
    }

    /*
     * Returns the value of the key from the parameters, or null if it is missing.
     */
    public static String getAllowMissingFromParameters(Parameters params, 
                                                        String key)
    {
        // Parameters.get signals a missing key by throwing DataException, and this method turns
        // that into a null return. A key that is present with an empty value still comes back as
        // an empty string.
        try
        {
            return params.get(key);
        }
        catch (DataException de)
        {
            // ignore and return null
        }
        return null;
    }

    /**
     * Extracts a list of FolderItems to be processed from the binder based on the 
     * specified variable name(as the identifier).
     *  
     * @param binder The binder that potentially contains items to be processed and 
     *        their coordinate information.
     * @return List of identifier Strings that represent the FolderItems to be processed.
     * @throws DataException The operation fails if necessary information to handle the
     *         request is missing.
     */
    public static List<String> getItemIdentifiersList(DataBinder binder)
    throws DataException
    {
        // Reads identifiers from the "item" key family (item, items, item1, item2, ...) with
        // qualification and de-duplication applied; see getIdentifiersList.
        List<String> itemIdentifiersList = getIdentifiersList(binder, "item");
        return itemIdentifiersList;
    }

  /**
   * Gets the destination identifiers list that is based on the
   * passed in parameters . If 'destination' key does not exist
   * it looks for the destination key with an 's' tacked on to
   * see if there are more than one values passed in as a 
   * comma separated list. If no values are found, the list is empty.
   * If found, it returns a list of identifiers.
   * 
   * @param binder the parameters for the service
   * @return list of identifiers from the parameters
   * @throws DataException
   */
    public static List<String> getDestinationIdentifiersList(DataBinder binder)
    throws DataException
    {
        // Uses the "destination" key family with the same itemType-based qualification as item
        // identifiers.
        List<String> destinationIdentifiersList = getIdentifiersList(binder, "destination");
        return destinationIdentifiersList;
    }

    /**
     * Gets the quota identifiers list that is based on the
     * passed in parameters . If 'quota' key does not exist
     * it looks for the quota key with an 's' tacked on to
     * see if there are more than one values passed in as a 
     * comma separated list. If no values are found, the list is empty.
     * If found, it returns a list of identifiers.
     * We do not pre-process the quota identifiers,
     * since they can be a quota identifier for files, folders
     * or trash. These cannot be converted into guids,
     * since they are only quota ids.
     *
     * @param binder the parameters for the service
     * @return list of identifiers from the parameters
     * @throws DataException
     */
        public static List<String> getQuotaIdentifiersList(DataBinder binder)
        throws DataException
        {
            // Preprocessing is turned off, so the values come back exactly as given, unqualified
            // and including duplicates.
            List<String> itemIdentifiersList = getIdentifiersList(binder, "quota", false);
            return itemIdentifiersList;
        }

    /**
     * Retrieves the identifiers(represented by the specified key) from the binder and
     * performs necessary preprocessing.
     * <ul>
     * <li>Priority is given to the key value. In case the key exists and it is not empty, 
     *     only that value is considered. If not, then key-s and key-1, key-2, ... are searched.
     * </li>
     * <li> If newValue is not prefixed by a qualifier, the qualifier is derived from
     *      itemType, which defaults to folder.
     * </li>
     * </ul>
     * Some examples: 
     * <ul>
     * <li>binder has item=newValue, itemType=folder. This will result only in newValue 
     *     being processed and it will be converted to fFolderGUID:newValue 
     * </li>
     * <li>binder has items=newValue1,newValue2. This will result in two values to be processed
     *     and they will be fFolderGUID:newValue1 etc.  
     * </li>
     * <li>binder has item1=newValue1,item2=newValue2. This will result in two values to be 
     *     processed and they will be fFolderGUID:newValue1 etc.  
     * </li>
     * <li>binder has item=path:/SharedContent. This will result in path:/SharedContent
     * </li>
     * </ul>
     *
     * @param binder The binder that potentially contains the identifiers to be processed 
     *        and their coordinate information(if any).
     * @param identifier The string that represents the identifiers to be fetched from binder.
     * @return List of identifier Strings that represent the FolderItems to be processed.
     * @throws DataException The operation fails if necessary information to 
     *         handle the request is missing.
     */
    public static List<String> getIdentifiersList(DataBinder binder, String identifier)
    throws DataException
    {
    	// Always qualifies the identifiers and removes duplicates.
    	return getIdentifiersList(binder, identifier, true);
    }

    /**
     * Retrieves the identifiers(represented by the specified key) from the binder and
     * performs necessary preprocessing.
     * <ul>
     * <li>Priority is given to the key value. In case the key exists and it is not empty, 
     *     only that value is considered. If not, then key-s and key-1, key-2, ... are searched.
     * </li>
     * <li> If newValue is not prefixed by a qualifier, the qualifier is derived from
     *      itemType, which defaults to folder.
     * </li>
     * </ul>
     * Some examples: 
     * <ul>
     * <li>binder has item=newValue, itemType=folder. This will result only in newValue 
     *     being processed and it will be converted to fFolderGUID:newValue 
     * </li>
     * <li>binder has items=newValue1,newValue2. This will result in two values to be processed
     *     and they will be fFolderGUID:newValue1 etc.  
     * </li>
     * <li>binder has item1=newValue1,item2=newValue2. This will result in two values to be 
     *     processed and they will be fFolderGUID:newValue1 etc.  
     * </li>
     * <li>binder has item=path:/SharedContent. This will result in path:/SharedContent
     * </li>
     * </ul>
     *
     * @param binder The binder that potentially contains the identifiers to be processed 
     *        and their coordinate information(if any).
     * @param identifier The string that represents the identifiers to be fetched from binder.
     * @param enablePreProcessing Enables pre-processing to be done on the identifiers fetched
     * 		  from binder.
     * @return List of identifier Strings that represent the FolderItems to be processed.
     * @throws DataException The operation fails if necessary information to 
     *         handle the request is missing.
     */    public static List<String> getIdentifiersList(DataBinder binder, 
            String identifier,  boolean enablePreProcessing)
    throws DataException
    {
        // The three sources are exclusive. A non-empty single key wins outright; otherwise the
        // plural separated form is used; only then are the numbered keys read. A value under a
        // later source is ignored whenever an earlier source is present.
        List<String> itemIdentifiersList = new ArrayList<String>();
        String item = binder.getLocal(identifier);
        if( (item != null) && (item.length() > 0) )
        {
        	//push the value into the list and break
            itemIdentifiersList.add(item);
            
            if (enablePreProcessing)
            {
            	itemIdentifiersList = preProcessIdentifiers(itemIdentifiersList, binder);
            }
        }
        else
        {
        	// no values found on item key
        	// check if plural form, identifiers with an 's' tacked on exists
        	// this would be a comma separated list of values.
            String items = binder.getLocal(identifier + "s");
            // The plural value is split by parseIdentifiers: "a|b,c" yields ["a", "b,c"], while
            // "a,b" yields ["a", "b"].
            if (items != null && items.length() > 0)
            {
            	itemIdentifiersList = parseIdentifiers(items);
            	
            	if (enablePreProcessing)
                {
                	itemIdentifiersList = preProcessIdentifiers(itemIdentifiersList, binder);
                }
            }
            else 
            {
            	// no values found on item key, and no comma separated items
            	// search if item1, item2,... exists.
                int index = 1;
                // Numbering starts at 1 and stops at the first missing index, so with item1 and
                // item3 but no item2 only item1 is read. An empty numbered value is still added,
                // because only null ends the scan.
                String itemID = binder.getLocal(identifier + index);
                while( itemID != null )
                {
                    itemIdentifiersList.add(itemID); 
                    itemID = binder.getLocal(identifier + (++index) );
                }
                
                // Even when no numbered key exists, preprocessing runs over the empty list and
                // returns an empty list, so this method never returns null.
                if (enablePreProcessing)
                {
                	itemIdentifiersList = preProcessIdentifiers(itemIdentifiersList, binder);
                }
            }
        }
        return itemIdentifiersList;
    }    
    /**
     * Determines the value of inhibit propagation from the item, the binder
     * and the propagation flags.
     * 
     * @param item the FolderItem from which to start.
     * @param itemType the type of item that will be set (1=folder, 2=file).
     * @param binder values passed in for the action.
     * @return value of inhibit propagation.
     */
    public static int getInhibitPropagation(FolderItem item, int itemType,
                                            DataBinder binder)
    {
        // -1 stands for "not set". The value starts from the item's own setting and a binder
        // fInhibitPropagation overrides it. An item of type 1, 2 or 3 that is still unset after
        // that defaults to 0.
        int fInhibitPropagation = -1;
        if(item != null)
        {
          // start with this level
          fInhibitPropagation = item.m_inhibitPropagation;
        }

        if(binder != null)
        {
          fInhibitPropagation = DataBinderUtils.getLocalInteger(binder, "fInhibitPropagation", fInhibitPropagation);
        }

        // if propagation inhibit field was not set, do not inhibit
        // propagation for the known item types.
        if((fInhibitPropagation == -1) && (item != null))
        {
            int t = item.m_type;
            switch(t)
            {
            case 1:
            case 2:
            case 3:
                fInhibitPropagation = 0;
                break;
            }
        }

        // Forcing bits from the binder override everything above, depending on the caller's
        // itemType. Type 1 is forced to 0 by bit 0x800000 (isForceRecursive); type 2 by that bit
        // or by 0x80000 (isForceFileInherit); type 3 always. Other types keep the computed value.
        // So itemType 2 with isForceFileInherit=1 returns 0 even when the item inhibits
        // propagation.
        int propagationFlags = FoldersUtils.getPropagationFlags(binder);

        // forced propagation overrides the inhibit setting.
        switch(itemType)
        {
        case 1:
            if( (propagationFlags & 0x800000)
                    != 0 )
            {
                fInhibitPropagation = 0;
            }
            break;

        case 2:
            if( (propagationFlags & 0x800000)
                    != 0 | 
                ((propagationFlags & 0x80000) != 0) )
            {
                fInhibitPropagation = 0;
            }
            break;

        case 3:
                fInhibitPropagation = 0;
            break;
        }
        return fInhibitPropagation;
    }

    // Determine propagation flags according to binder values
    //
    public static int getPropagationFlags(DataBinder binder)
    {
        // Builds a bit mask from binder booleans, each defaulting to false. isForceRecursive sets
        // 0x800000. isForceFileInherit sets 0x80000 and IsPropagateSecurityToAllRevisions sets
        // 0x10000000, both only when propagateToFoldersOnly is false. isForceRecursive=1 with
        // isForceFileInherit=1 gives 0x880000; adding propagateToFoldersOnly=1 gives 0x800000.
        int propagateFlags = 0;

        boolean isForceRecursive =
          DataBinderUtils.getBoolean(binder, "isForceRecursive", false );
        boolean propagateToFoldersOnly =
          DataBinderUtils.getBoolean(binder, "propagateToFoldersOnly", false );
        boolean isForceFileInherit =
          DataBinderUtils.getBoolean(binder, "isForceFileInherit", false );
        boolean isPropagateSecurityToAllRevisions =
          DataBinderUtils.getBoolean(binder, "IsPropagateSecurityToAllRevisions", false );
          
        if(isForceRecursive)
        {
          propagateFlags |= 0x800000;
        }
        if( !propagateToFoldersOnly && isForceFileInherit)
        {
          propagateFlags |= 0x80000;
        }
        if( !propagateToFoldersOnly && isPropagateSecurityToAllRevisions)
        {
            propagateFlags |= 0x10000000;
        }
        
        return( propagateFlags );
    }
    
    /**
     * Retrieve a path from the folder id list of a Folder Item.
     *
     * @param xParentFolders the list of the folder ids leading to the cached object.
     * @param framework
     * @return the path
     * @throws DataException
     * @throws ServiceException
     */
    public static String getPathFromxParentFolders(String xParentFolders, BaseFolders framework)
    throws DataException, ServiceException
    {
        // Returns null when no GUID can be taken from the first entry. Otherwise the folder is
        // loaded with flags 0 and its path is returned.
        String path = null;

        String folderGUID = getFolderGUIDFromxParentFolders(xParentFolders, framework);

        if ((folderGUID != null) && (folderGUID.length() > 0))
        {
            FolderItem item = FolderItemFactoryUtils.retrieveFolderFromGUID(framework, folderGUID, 0);
            path = item.getPath();
        }

        return path;
    }
    
    /**
     * Find the <code>folderGUID</code> of a Folder Item in its ancestors
     * folder id list.
     *
     * @param xParentFolders the list of the folder ids leading to the cached object.
     * @param framework
     * @return the folderGUID
     * @throws DataException
     * @throws ServiceException
     */
    public static String getFolderGUIDFromxParentFolders(String xParentFolders, BaseFolders framework)
            throws DataException, ServiceException
    {
        // The list is space separated and only its first entry is used, with one leading "z"
        // dropped: "zF1 F2" gives "F1", and "F1 F2" also gives "F1".
        List pathElements = StringUtils.makeListFromSequence(xParentFolders, ' ', ' ', 0);
        String folderGUID = (String) pathElements.get( 0 );
        if( folderGUID.startsWith("z") )
        {
            folderGUID = folderGUID.substring(1);
        }

        return folderGUID;
    }

    /**
     * Sets the field type of each field in the specified databinder to the
     * field's actual type, using the folders field infos.
     * 
     * @param framework 
     * @param binder The binder in which the field types need to be set
     */
    public static void setFolderFieldTypes( BaseFolders framework, DataBinder binder )
    {
        setFieldTypes( framework, binder, BaseFolders.m_foldersFieldInfosMap );
    }

    /**
     * Sets the field type of each field in the specified databinder to the
     * field's actual type, using the document files field infos.
     * 
     * @param framework 
     * @param binder The binder in which the field types need to be set
     */
    public static void setFileFieldTypes( BaseFolders framework, DataBinder binder )
    {
        setFieldTypes(framework, binder, BaseFolders.m_documentFilesFieldInfosMap);   
    }

    /**
     * Sets the field type in the specified databinder of each field found in
     * the specified map to the type of its field info.
     * 
     * @param framework 
     * @param binder The binder in which the field types need to be set
     * @param fieldInfosMap The set of field info objects indexed by the
     * corresponding field names.
     */
    public static void setFieldTypes( BaseFolders framework, DataBinder binder, 
                                      Map<String, FieldInfo> fieldInfosMap )
    {
        // Each map entry becomes a binder.setFieldType call with the entry's type name. Binder
        // fields absent from the map keep their types, a null map does nothing, and the framework
        // argument is never read.
        if( fieldInfosMap != null )
        {
            Set fields = fieldInfosMap.keySet();
            for( Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext(); )
            {
                String fieldName = (String) fieldIterator.next();
                FieldInfo fieldInfo =
                    fieldInfosMap.get( fieldName );
                binder.setFieldType( fieldName, fieldInfo.getTypeName() );
            }

        }
    }

    /**
     * Helper method to set dRevisionID and dPublishedRevisionID to
     * the given revision id passed in.
     *
     * Will not do anything if setRevisionID is not a valid rev id
     *
     * @param framework framework of the current service
     * @param item the FolderItem to be updated based on the revision id
     * @param setRevisionID the revision ID to update with
     * @throws DataException 
     */
    public static void setRevision(BaseFolders framework, FolderItem item, String setRevisionID) throws DataException
    {
        // Any value that does not parse to an integer of at least 1 leaves the item unchanged, so
        // "0", "-3", "" and "abc" are ignored. "4" sets both dRevisionID and dPublishedRevisionID
        // to "4".
        int setRevisionIDInt = NumberUtils.parseInteger(setRevisionID, -1);
        if (setRevisionIDInt < 1)
        {
            // not a valid revision id
            return;
        }
        
        item.setFieldValue("dRevisionID", setRevisionID);
        item.setFieldValue("dPublishedRevisionID", setRevisionID);
    }

    /**
     * Helper method to set fFileName and fPublishedFileName to
     * the correct value for the given revision id passed in.
     *
     * Will not do anything if setRevisionID is not a valid rev id
     *
     * @param framework framework of the current service
     * @param item the FolderItem to be updated based on the revision id
     * @param setRevisionID the revision ID to update with
     * @throws DataException 
     */
    public static void setRevisionFileName(BaseFolders framework, FolderItem item, String setRevisionID) throws DataException
    {
        // Uses the same validity rule as setRevision. The primary file name is found through
        // QrevisiondID and then QdocumentPrimary for the item's dDocName; a miss passes null on to
        // setRevisionFileNameEx.
        int setRevisionIDInt = NumberUtils.parseInteger(setRevisionID, -1);
        if (setRevisionIDInt < 1)
        {
            // not a valid revision id
            return;
        }

        String dDocName = item.getFieldValue("dDocName");
        Workspace workspace = framework.m_ws;
        String setFileName = getPrimaryFileNameByRevisionID(workspace, dDocName, setRevisionID);

        setRevisionFileNameEx(framework, item, setFileName);
    }

    /**
     * Helper method to set fFileName and fPublishedFileName to
     * the correct value for the given revision id passed in.
     *
     * @param framework framework of the current service
     * @param item the FolderItem to be updated based on the revision id
     * @param setFileName name to set
     * @throws DataException 
     */
    public static void setRevisionFileNameEx(BaseFolders framework, FolderItem item, String setFileName) throws DataException
    {
        // Both IDs are read before anything changes. fPublishedFileName changes only when the
        // published revision equals the current revision, while fFileName and m_displayName always
        // change. Calling setRevision first makes the two IDs equal, so both names follow.
        String dPublishedRevisionID = item.getFieldValue("dPublishedRevisionID");
        String dRevisionID = item.getFieldValue("dRevisionID");

        setFileName = PathUtils.getFileName(setFileName,false,framework.m_ws);
        item.setFieldValue("fFileName",setFileName);
        if (dPublishedRevisionID.equals(dRevisionID))
        {
            item.setFieldValue("fPublishedFileName", setFileName);
        }

        // we want display name to match fFileName
        item.m_displayName = setFileName;
    }

    /**
     * Update the revision information for a FolderItem. This includes
     * fFileName, fPublishedFileName, dRevisionID, dPublishedRevisionID, and 
     * fLastModifier.
     *
     * @param framework framework of the current service
     * @param item the FolderItem from which values should be updated
     * @throws DataException 
     */
    public static void updateItemRevisionData(BaseFolders framework, FolderItem item) throws DataException
    {
        // Folders (non-leaf items) are skipped. For files, the revision fields held on the item
        // are written to the database in two updates.
        if (!item.m_isLeaf)
        {
            // action only applies to files(TYPE_FILE)
            return;
        }

        Report.trace("frameworkfolders", "updateItemRevisionData - Updating revision for " + item.m_id + " to " + item.getFieldValue("dRevisionID"), null);
        Service service = framework.m_service;
        Workspace workspace = framework.m_ws;
        // The last modifier defaults to the current user. A fldPreUpdateRevisionData filter that
        // returns non-zero may replace it with a String cached under FolderFiles.fLastModifier. A
        // filter failure is only logged, and the default is kept.
        String fLastModifier = service.getUserData().m_name;
        
        try
        {
            // The filter receives the framework's binder, not the local binder built below, so it
            // sees the request parameters.
            int filterReturn = PluginFilters.filter("fldPreUpdateRevisionData", workspace, framework.m_binder, service);
            if (filterReturn != 0)
            {
                // Allow plugin filter to update fLastModifier
                Object obj = service.getCachedObject("FolderFiles.fLastModifier");
                if (obj instanceof String)
                {
                    fLastModifier = (String) obj;
                }
            }
        }
        catch (ServiceException e)
        {
            Report.error("frameworkfolders", "updateItemRevisionData - Failed to run filter event fldPreUpdateRevisionData", e);
        }

        // unpublished
        DataBinder binder = new DataBinder();
        // One binder serves both updates. The unpublished update sees the GUID, fFileName,
        // fLastModifier and dRevisionID; the published update then sees those plus
        // fPublishedFileName and dPublishedRevisionID.
        binder.putLocal("fFileGUIDs", item.m_id);
        binder.putLocal("fFileName", item.getFieldValue("fFileName"));
        binder.putLocal("fLastModifier", fLastModifier);
        binder.putLocal("dRevisionID", item.getFieldValue("dRevisionID"));
        
        workspace.execute("UfldFileUnPublishedParams", binder);
        
        // published
        binder.putLocal("fPublishedFileName", item.getFieldValue("fPublishedFileName"));
        binder.putLocal("dPublishedRevisionID", item.getFieldValue("dPublishedRevisionID"));
        
        workspace.execute("UfldFilePublishedParams", binder);
    }

    /**
     * Update the revision information for a trashed FolderItem. This includes
     * fFileName, fPublishedFileName, dRevisionID, dPublishedRevisionID, and 
     * fLastModifier.
     *
     * @param framework framework of the current service
     * @param item the FolderItem from which values should be updated
     * @throws DataException 
     */
    public static void updateTrashedItemRevisionData(BaseFolders framework, FolderItem item) throws DataException
    {
        if( !item.m_isLeaf )
        {
            // action only applies to files(TYPE_FILE)
            return;
        }

        Report.trace("frameworkfolders", "updateItemRevisionData - Updating revision for " +
            item.m_id + " to " + item.getFieldValue("dRevisionID"), null);
        // Mirrors updateItemRevisionData for trashed files, using the Trashed query variants.
        // fLastModifier is taken from the item itself and no filter runs, so the stored modifier
        // is rewritten with the item's own value.
        Service service = framework.m_service;
        Workspace workspace = framework.m_ws;
        
        // unpublished
        DataBinder binder = new DataBinder();
        binder.putLocal("fFileGUIDs", item.m_id);
        binder.putLocal("fFileName", item.getFieldValue("fFileName"));
        binder.putLocal("fLastModifier", item.getFieldValue("fLastModifier"));
        binder.putLocal("dRevisionID", item.getFieldValue("dRevisionID"));
        
        workspace.execute("UfldTrashedFileUnPublishedParams", binder);
        
        // published
        binder.putLocal("fPublishedFileName", item.getFieldValue("fPublishedFileName"));
        binder.putLocal("dPublishedRevisionID", item.getFieldValue("dPublishedRevisionID"));
        
        workspace.execute("UfldTrashedFilePublishedParams", binder);
    }

  /**
   * Builds the list of inherit parameters from inheritParams, adding the
   * mapped counterpart of each security field found in the list.
   *
   * @param binder
   * @return the inherit parameters list, or null if inheritParams is empty
   */
  public static List getInheritParamsList(DataBinder binder)
  {
    // Returns null, not an empty list, when inheritParams is missing or empty. Each
    // FldSecurityFieldMapping row pairs a framework field with a real field, and whichever side of
    // a pair is listed gets its partner appended. A list [F] with row (F, R) becomes [F, R]; [R]
    // becomes [R, F].
    List inheritParamsList = null;
    String inheritParams = binder.getLocal("inheritParams");
    if(inheritParams !=null && inheritParams.length()>0) {
      // generate the inherit parameters list
      inheritParamsList = StringUtils.makeListFromSequenceSimple(inheritParams);


      // add the security mapping fields from the custom table FldSecurityFieldMapping
      Table securityFieldsMapTable = 
                              ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
      int[] indices = TableUtils.getIndexList(securityFieldsMapTable,
                                              new String[] {"fFoldersColumn", "fRealColumn"});
      for(int i=0; i<securityFieldsMapTable.getNumRows(); i++) 
      {
        String frameworkFieldName = securityFieldsMapTable.getString(i, indices[0]);
        String realFieldName = securityFieldsMapTable.getString(i, indices[1]);
        if(inheritParamsList.contains( frameworkFieldName )  &&
           !inheritParamsList.contains( realFieldName ) ) {
               // param list has the framework field name and not the real field name
               inheritParamsList.add(realFieldName);
        }
        if(inheritParamsList.contains( realFieldName )  &&
           !inheritParamsList.contains( frameworkFieldName ) ) {
               // param list has the real field name and not the framework field name
               inheritParamsList.add(frameworkFieldName);
        }
      }
    }
    return inheritParamsList;
  }

  /**
   * Returns a fresh list on every call, combining the cached configuration entries with the
   * comma-separated inheritExcludeParams local. Duplicates between the two sources are kept.
   */
  public static List getInheritExcludeParamList(DataBinder binder)
  {
    List inheritExcludeParamsList = new ArrayList();

    //get list of fieldnames from config table FldInheritExcludeFields 
    //and store it for later use in the global static list

    if( BaseFolders.m_inheritExcludeParamsList == null) {
        // The configuration table is read only once per process. The first call fills the static
        // list in BaseFolders from the first column of each FldInheritExcludeFields row, and later
        // calls reuse it, so table changes made after that are not seen here.
        ArrayList newExcludeParamsList = new ArrayList();

        Table fldInheritExcludeFieldsTable = 
                        ResourceContainerUtils.getDynamicTableResource("FldInheritExcludeFields");

        for (int rowNo = 0; rowNo < fldInheritExcludeFieldsTable.m_rows.size() ; rowNo++) {
            String rowData[] = (String[]) fldInheritExcludeFieldsTable.m_rows.get(rowNo);
            String excludeParam = rowData[0];
                newExcludeParamsList.add( excludeParam );
        }
        BaseFolders.m_inheritExcludeParamsList = newExcludeParamsList;
    }
    inheritExcludeParamsList.addAll( BaseFolders.m_inheritExcludeParamsList );

    // prepare inheritExclude list from binder
    String inheritExcludeParams = binder.getLocal("inheritExcludeParams");
    if(inheritExcludeParams !=null && inheritExcludeParams.length()>0) {
      // generate the inherit parameters list
      List inheritExcludeBinderList = StringUtils.makeListFromSequenceSimple(inheritExcludeParams);
      inheritExcludeParamsList.addAll( inheritExcludeBinderList );
    }
    return inheritExcludeParamsList;
  }

    /**
     * The method inserts the source of a copy/move/delete operation into the Deletes table,
     * so that it will be auto-purged at the end of the operation.
     * 
     * @param item the FolderItem to be inserted into the Deletes table
     * @param ws the Workspace used to execute this operation
     * @throws DataException 
     */
    public static void insertIntoDeleteTable(FolderItem item, Workspace ws) throws DataException
    {
        // Both kinds are keyed by a Text GUID. A folder gets an extra FrameworkFoldersMetaDefaults
        // entry before its FolderFolders entry; a file gets only a FolderFiles entry.
        String primaryKey = null, primaryKeyType = "Text", tableName = null;
        if( item.m_isLeaf )
        {
            primaryKey = "fFileGUID";
            tableName = "FolderFiles";
        }
        else
        {
            primaryKey = "fFolderGUID";
            tableName = "FolderFolders";
            DeletesTableUtils.insertEntry( ws, "FrameworkFoldersMetaDefaults", item.m_id, primaryKey, primaryKeyType );
        }
        DeletesTableUtils.insertEntry( ws, tableName, item.m_id, primaryKey, primaryKeyType );
    }

    /**
     * The method inserts the source files from a link move operation into the
     * Deletes table, so that it will be auto-purged at the end of the
     * operation.
     * 
     * @param fFileGUIDs the list of the fFileGUIDs(this list can contain just
     * one value which is the GUID of the source file)
     * @param ws the Workspace used to execute this operation
     * @throws DataException 
     */
    public static void insertFilesIntoDeleteTable(String fFileGUIDs, Workspace ws) throws DataException
    {
        // Each GUID in the comma-separated list gets its own FolderFiles entry; a single GUID
        // without commas gives one entry.
        List fFileGUIDsList = StringUtils.makeListFromSequenceSimple(fFileGUIDs);
        for (int fNo=0 ; fNo<fFileGUIDsList.size() ; fNo++)
        {
            String fFileGUID = (String)fFileGUIDsList.get(fNo);
            DeletesTableUtils.insertEntry( ws, "FolderFiles", fFileGUID, "fFileGUID", "Text" );
        }
    }
    
    /**
     *  Syncs the dOriginalName of this item in Content Server with the file name provided in the FolderFiles table.
     *  This is necessary particularly when users modify other attributes (like title) using Browse Content, which
     *  causes the file name in the FolderFiles table to get changed, but does not cascade the same change to Content Server.
     *  We do this syncing only if the file name has valid contents.
     * 
     * @param item The FolderItem to be checked for file name changes.
     * @param workspace the Workspace being used to access the content server database.
     * @throws DataException
     **/
    public static void syncDocument( FolderItem item, Workspace workspace ) throws DataException
    {    
        // Only real files are synced; folders and links are left alone.
        if( item.m_isLeaf && !item.m_isLink )
        {
            /* If the revision to which the <code>item</code> refers has a valid original name in the FolderFiles table
               , then sync the original name in the repository for that revision.*/
            DataBinder binder = new DataBinder();
            
            // The current revision's dOriginalName is set to fFileName. The dID comes from the
            // item's own field when present, otherwise from QrevisiondID; when neither yields one,
            // nothing is written for this revision.
            String dID = getdIDForFile( item, workspace );
            
            if( dID != null )
            {
                Report.trace("frameworkfolders", "Syncing - Updating dOriginalName to " + 
                                    item.get( "fFileName" ) + " for " +
                                    dID, null );
                binder.putLocal( "dOriginalName", item.get( "fFileName" ) );
                binder.putLocal( "dID", dID );
                
                workspace.execute("UdocumentOriginalName", binder);
                
                //update our context, as in Edit File Name, framework cache value of fFileName can update multiple times in one do.
                item.setFieldValue( "dOriginalName", item.get( "fFileName" ) );
            }
            
            // A distinct published revision gets its own update with fPublishedFileName. The
            // binder is reused, so dOriginalName and dID are simply overwritten for the second
            // execution. When both IDs are equal, the first update has already covered that
            // revision.
            String revisionID = item.get( "dRevisionID" );
            String publishedRevisionID = item.get( "dPublishedRevisionID" );
            
            /* If the revision ID referenced by <code>dPublishedRevisionID</code> is not null or empty and 
               is different than <code>dRevisionID</code>, then the original name for that published revision needs to be synced. */
            if( revisionID != null && publishedRevisionID != null && 
                    publishedRevisionID.length() > 0 && !publishedRevisionID.equals( revisionID )  )
            {
                String dPublishedID = getPublishedIDForFile( item, workspace );
                
                if( dPublishedID != null )
                {                
                    Report.trace("frameworkfolders", "Syncing - Updating dOriginalName to " + 
                                        item.get( "fPublishedFileName" ) + " for " +
                                        dPublishedID, null );
                    binder.putLocal( "dOriginalName", item.get( "fPublishedFileName" ) );
                    binder.putLocal( "dID", dPublishedID );
                    
                    workspace.execute("UdocumentOriginalName", binder);
                    
                    item.setFieldValue( "dPublishedOriginalName", item.get( "fPublishedFileName" ) );
                }
            }
        }
    }

    /**
     * Given a <code>FolderItem</code>, this routine gets the <code>dID</code> for it from the database. It looks up the
     * value provided in the <code>FolderItem</code>'s <code>dRevisionID</code> and <code>dDocName</code> to get the 
     * associated <code>dID</code> from the database.
     * 
     * @param item The <code>FolderItem</code> for which the <code>dID</code> is needed.
     * @param workspace The workspace used to access the underlying Content Server database.
     * @return The <code>dID</code> value for this file, if it exists in the database, <code>null</code> otherwise.
     * @throws DataException
     */
    public static String getdIDForFile( FolderItem item, Workspace workspace )
    throws DataException
    {
        // A dID already on the item is used without a query. Only when it is missing are
        // dRevisionID and dDocName needed; an empty or missing revision, or a null dDocName,
        // returns null.
        String dID = item.getFieldValue( "dID" );

        if( dID != null && dID.length() > 0 )
        {
            return dID;
        }
        
        String revisionID = item.get( "dRevisionID" );
        String dDocName = item.get("dDocName");
        if( revisionID == null || revisionID.length() == 0 || dDocName == null )
        {
            //we don't have the info.
            return null;
        }

        dID = getdID( revisionID, dDocName, workspace );
        
        return dID;
    }

    /**
     * Given a <code>FolderItem</code>, this routine gets the published <code>dID</code> for it from the database. 
     * It looks up the value provided in the <code>FolderItem</code>'s <code>dPublishedRevisionID</code> 
     * and <code>dDocName</code> to get the associated published <code>dID</code> from the database.
     * 
     * @param item The <code>FolderItem</code> for which the published <code>dID</code> is needed.
     * @param workspace The workspace used to access the underlying Content Server database.
     * @return The <code>dID</code> value for this file, if it exists in the database, <code>null</code> otherwise.
     * @throws DataException
     */
    public static String getPublishedIDForFile( FolderItem item, Workspace workspace )
    throws DataException
    {
            // Unlike getdIDForFile, there is no shortcut through a stored dID: the
            // dPublishedRevisionID and dDocName pair always goes through QrevisiondID.
            String revisionID = item.get( "dPublishedRevisionID" );
            String dDocName = item.get( "dDocName" );
            if( revisionID == null || revisionID.length() == 0 || dDocName == null )
            {
                //we don't have the info.
                return null;
            }
            
            return getdID(revisionID, dDocName, workspace);
    }
    
    /**
     * Given a dRevisionID and a dDocName, this routine gets the corresponding dID from the db. 
     * 
     * @param revisionID The value of dRevisionID
     * @param dDocName The value of dDocName
     * @param workspace The workspace used to access the underlying Content Server database.
     * @return The  <code>dID</code> value for this file, if it exists in the database, <code>null</code> otherwise.
     * @throws DataException
     */
    public static String getdID( String revisionID, String dDocName, Workspace workspace ) throws DataException
    {
        String dID = null;

        // Only the first column of the first row is read, so the query's column order decides what
        // comes back; no row gives null.
        DataBinder binder = new DataBinder();
        binder.putLocal("dRevisionID", revisionID);
        binder.putLocal("dDocName", dDocName );
            
        ResultSet rset = workspace.createResultSet("QrevisiondID", binder);
        if (rset.first())
        {
            dID = rset.getStringValue(0);
        }
            
        return dID;

    }

    /**
     * Given a dID, this routine gets the corresponding dRevisionID from the db. 
     * 
     * @param dID The value of dID
     * @param workspace The workspace used to access the underlying Content Server database.
     * @return The  <code>dRevisionID</code> value for this file, if it exists in the database, <code>null</code> otherwise.
     * @throws DataException
     */
    public static String getRevisionID( String dID, Workspace workspace )
    throws DataException
    {
        String dRevisionID = null;

        // The reverse lookup: the first column of the first QrevisionID row for the given dID, or
        // null when there is no row.
        DataBinder binder = new DataBinder();
        binder.putLocal("dID", dID);
            
        ResultSet rset = workspace.createResultSet("QrevisionID", binder);
        if (rset.first())
        {
            dRevisionID = rset.getStringValue(0);
        }
            
        return dRevisionID;
    }
    
    /**
     * Given the folder GUID, this routine retrieves the path of the folder.
     * 
     * @param folderGUID the folder GUID 
     * @param service Service Object 
     * @return The path string
     * @throws DataException
     * @throws ServiceException
     */
    public static String getPathFromFolderId(String folderGUID, Service service) throws DataException, ServiceException
    {
        // The framework object is taken from, or created for, the service, and the folder is
        // loaded by its fFolderGUID-qualified identifier before its path is returned.
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject( service );
        int flags = 1280;
        String identifier = "fFolderGUID:" + folderGUID;
        FolderItem item = baseFolders.retrieveItemFromIdentifier(identifier, flags);
        return item.getPath();
    }
    
    /**
     * Find the shortcut information for this item prior to deletion.
     * This will help in updating the GUI when there are items in the tasklist.
     * Note: Calling this method runs a database query, so
     * we want to avoid calling this unless it is necessary.
     *
     * @param framework framework of the current service
     * @param item the item whose shortcuts are recorded
     * @throws DataException 
     */
    public static void recordFileShortcuts(BaseFolders framework, FolderItem item) throws DataException, ServiceException
    {
      // Each file row sharing the document's dDocName (from QfldSoftFileByDocName) becomes a
      // "delete" task-list entry. The rows are copied into a DataResultSet so they can be walked
      // while items are built from each row.
      DataBinder docNameBinder = new DataBinder();
      Workspace workspace = framework.m_ws;

      docNameBinder.putLocal("dDocName", item.get("dDocName"));
      ResultSet rset = workspace.createResultSet("QfldSoftFileByDocName", docNameBinder);

      DataResultSet softLinks = new DataResultSet();
      softLinks.copy(rset);
      DataResultSet tasklist = framework.getOrCreateTaskList();
      for(softLinks.first();softLinks.isRowPresent();softLinks.next())
      {
        FolderItem item1 = FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, softLinks);
        List<String> shortCutRow = framework.addToTaskList(tasklist, item1, "delete", false, ""); 
        // addToTaskList returns the task row itself, and its entry at index 2 is set to "1" for
        // every shortcut recorded here.
        shortCutRow.set(2, "1");
      }
    }

    /**
     * Deletes all the shortcuts to the given folder, recording
     * them in the task list and the folders history.
     *
     * @param framework framework of the current service
     * @param item the folder whose shortcuts are deleted
     * @throws DataException 
     */
    public static void deleteFolderShortcuts(BaseFolders framework, FolderItem item) throws DataException, ServiceException
    {  
        // find all shortcuts to this folder
    
        Report.trace("frameworkfolders", "Deleting all shortcuts to " + item.getQualifiedName(), null);
        // Shortcut folders are found by an fTargetGUID equal to this folder's id. When there are
        // none, nothing is recorded or deleted.
        DataBinder binder = new DataBinder();
        Workspace workspace = framework.m_ws;
            binder.putLocal("fTargetGUID", item.m_id);
    
        ResultSet rset = workspace.createResultSet("QfldShortCuts", binder);
        DataResultSet shortcutsForFolder = new DataResultSet();
        shortcutsForFolder.copy(rset);
        if(shortcutsForFolder.getNumRows() != 0)
        {
          DataResultSet tasklist = framework.getOrCreateTaskList();
          IdcStringBuilder shortcutGUIDs = new IdcStringBuilder();
          int shortcutGUIDIndex = shortcutsForFolder.getFieldInfoIndex("fFolderGUID");

          // Builds the comma-separated fFolderGUIDs list for the single DfldFolders delete, and
          // adds one "delete" task row per shortcut as it goes.
          for(shortcutsForFolder.first(); shortcutsForFolder.isRowPresent(); shortcutsForFolder.next())
          {
            if(shortcutGUIDs.length() > 0)
            {
              shortcutGUIDs.append(",");
            }

            String shortcutGUID = shortcutsForFolder.getStringValue(shortcutGUIDIndex);
            shortcutGUIDs.append(shortcutGUID);

            FolderItem item1 = FolderItemFactoryUtils.constructFolderItemFromFolderInfo(framework, shortcutsForFolder);
            item1.m_doesExist = true; // This folder exists at this point of time.
            List<String> shortCutRow = framework.addToTaskList(tasklist, item1, "delete", false, ""); 
            shortCutRow.set(2, "1");
          }
      
          binder.putLocal("fFolderGUIDs", shortcutGUIDs.toString());

          // delete all these shortcuts

          FoldersSqlUtils.recordFoldersHistory(framework, shortcutsForFolder, "delete");
          // History and child-count decrements are recorded from the copied rows before
          // DfldFolders runs, while the shortcut rows are still in the database.
          FoldersSqlUtils.recordChildFoldersCountsDecrement(framework, shortcutsForFolder);

          workspace.execute("DfldFolders", binder);
        }
    }
    
    /**
     * Read the value of ConflictResolutionMethod and allocate
     * the appropriate flag values. 
     *
     * @param binder input binder - retrieve ConflictResolutionMethod from it
     * @param flags input flags - put the new flags appended to it
     */
    public static int appendConflictResolutionFlags(DataBinder binder, int flags)
    {
        // Uses no default method, so an absent ConflictResolutionMethod leaves flags unchanged.
        return appendConflictResolutionFlags(binder, flags, null);
    }

    /**
     * Read the value of ConflictResolutionMethod and allocate
     * the appropriate flag values. If ConflictResolutionMethod doesn't specify 
     * something, use a default value.
     *
     * @param binder input binder - retrieve ConflictResolutionMethod from it
     * @param flags input flags - put the new flags appended to it
     * @param defaultResolutionMethod default to use for ConflictResolutionMethod
     */
    public static int appendConflictResolutionFlags(DataBinder binder, int flags, String defaultResolutionMethod)
    {
        // The binder value is used when non-empty, otherwise defaultResolutionMethod. Each
        // recognized method, compared ignoring case, ORs one bit into the incoming flags:
        // ResolveDuplicates 0x4000000, OverrideDuplicates 0x8000000, SkipDuplicates 0x10000000,
        // FailDuplicates 0x80, ReviseDuplicates 0x40. An unrecognized name adds nothing. Flags 0x1
        // with "skipduplicates" return 0x10000001.
        String conflictResolutionsMethod = binder.getLocal("ConflictResolutionMethod");
        if ((conflictResolutionsMethod == null) || (conflictResolutionsMethod.length() == 0))
        {
            conflictResolutionsMethod = defaultResolutionMethod;
        }

        if (conflictResolutionsMethod != null && conflictResolutionsMethod.equalsIgnoreCase("ResolveDuplicates"))
        {
            flags |= 0x4000000;
        }
        if (conflictResolutionsMethod != null && conflictResolutionsMethod.equalsIgnoreCase("OverrideDuplicates"))
        {
            flags |= 0x8000000;
        }
        if (conflictResolutionsMethod != null && conflictResolutionsMethod.equalsIgnoreCase("SkipDuplicates"))
        {
            flags |= 0x10000000;
        }
        if (conflictResolutionsMethod != null && conflictResolutionsMethod.equalsIgnoreCase("FailDuplicates"))
        {
            flags |= 0x80;
        }
        if (conflictResolutionsMethod != null && conflictResolutionsMethod.equalsIgnoreCase("ReviseDuplicates"))
        {
            flags |= 0x40;
        }
        return flags;
    }
    
    /**
     * Read the proposed value for ConflictResolutionMethod and see if it's "SkipDuplicates"
     *
     * @param binder input binder - retrieve ConflictResolutionMethod from it
     * @return true if ConflictResolutionMethod is SkipDuplicates
     */
    public static boolean shouldSkipDuplicates(DataBinder binder)
    {
        // Checks only the binder value; unlike appendConflictResolutionFlags, no default method is
        // considered.
        String conflictResolutionsMethod = binder.getLocal("ConflictResolutionMethod");
        return (conflictResolutionsMethod != null && conflictResolutionsMethod.equalsIgnoreCase("SkipDuplicates"));
    }

    /**
     * Read the value of ConflictResolutionMethod and determine if
     * the method is valid for the service action.
     *
     * @param service UCM Service object
     * @param binder input binder that has values such as ConflictResolutionMethod, IdcService
     * @param action create, move, copy
     */
    public static void validateConflictResolutionMethod(Service service, DataBinder binder, String action)
            throws ServiceException
    {
        // When the method is invalid, an encoded csFldInvalidConflictResolutionMethod message
        // naming the method and the action is passed to the service's createServiceException.
        boolean isValid = isValidConflictResolutionMethod(binder, action);
        if(!isValid)
        {
            String conflictResolutionsMethod =
              binder.getLocal("ConflictResolutionMethod");
            String msg = LocaleUtils.encodeMessage( "csFldInvalidConflictResolutionMethod", null,
                                                    conflictResolutionsMethod, action);
            service.createServiceException(null,msg);
        }
    }

        /**
     * Read the value of ConflictResolutionMethod and determine if
     * the method is valid for the service action.
     *
     * @param binder input binder that has values such as ConflictResolutionMethod, IdcService
     * @param action create, move, copy
     */
        public static boolean isValidConflictResolutionMethod(DataBinder binder, String action)
        {
        // An absent method is always valid. For create, OverrideDuplicates is rejected, and
        // ReviseDuplicates is rejected when IdcService is FLD_CREATE_FILE. For move,
        // ReviseDuplicates is rejected. Any other action accepts every method. The create branch
        // reads IdcService whenever the method is not OverrideDuplicates.
        boolean isValid = true;
    
        String conflictResolutionsMethod = binder.getLocal("ConflictResolutionMethod");

        if( conflictResolutionsMethod != null )
        {
            if( action.equalsIgnoreCase("create") )
            {
                String service = binder.getLocal("IdcService");
                if( conflictResolutionsMethod.equalsIgnoreCase("OverrideDuplicates") ||
                    ( conflictResolutionsMethod.equalsIgnoreCase("ReviseDuplicates") &&
                    service.equalsIgnoreCase("FLD_CREATE_FILE") ) )
                {
                    // OverrideDuplicates is not supported for create
                    // and ReviseDuplicates is not supported for FLD_CREATE_FILE
                    isValid = false;        
                }
            }
            else if( action.equalsIgnoreCase("move") )
            {
                if( conflictResolutionsMethod.equalsIgnoreCase("ReviseDuplicates") )
                {
                    // ReviseDuplicates is not supported for move
                    isValid = false;        
                }
            }
        }

        return isValid;
    }

    /**
     * Helper method to figure out whether we are looking at published
     * names/revisions, or contributed names/revisions, based on the
     * configured fldBrowsingMode
     *
     * No validation will occur here. Caller is expected
     * to validate
     *
     * @param files the result set positioned on the file
     * @param binder input binder
     * @param service
     * @return the display name of the file
     */
    public static String getFileDisplayName(DataResultSet files, DataBinder binder, Service service) throws ServiceException
    {
        // Reads the name from the current row of files: fFileName in contribution browsing mode,
        // compared ignoring case, and fPublishedFileName in any other mode.
        String displayName = "";
        String browsingMode = FoldersServiceUtils.getFoldersConfigurationValue( "fldBrowsingMode", binder, service );
        if(browsingMode.equalsIgnoreCase("contribution"))
        {
            displayName = files.getStringValueByName("fFileName");
        }
        else
        {
            displayName = files.getStringValueByName("fPublishedFileName");
        }

        return displayName;
    }


    /**
     * Returns the name of the file name field for the configured browsing mode.
     *
     * @param params input parameters
     * @param service
     * @return column name string
     */
    public static String getFileNameFieldName( Parameters params, Service service ) throws ServiceException
    {
        // Makes the same choice as getFileDisplayName but returns the column name rather than a
        // value.
        String browsingMode = getBrowsingMode( params, service );
        if ( browsingMode.equalsIgnoreCase( "contribution" ) )
        {
            return( "fFileName" );
        }
        return( "fPublishedFileName" );
    }
    
    /**
     * Given a dDocName, this routine gets the corresponding active dRevisionID from the db, excluding the provided revision ID.
     * 
     * @param workspace The workspace used to access the underlying Content Server database.
     * @param dDocName The value of dDocName
     * @param excludeRevisionID The revision ID to exclude from the revision search
     * @return The dRevisionID value for the previous revision of the file, if it exists in the database, <code>null</code> otherwise.
     * @throws DataException
     */
    public static String getActiveRevisionID( Workspace workspace, String dDocName, String excludeRevisionID )
    throws DataException
    {
        // The revision to exclude travels in dRevisionID. The result is the first column of the
        // first QActiveRevisionID row, or null when the query returns nothing.
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName );   
        binder.putLocal("dRevisionID", excludeRevisionID );
        ResultSet previousRevisionResultSet = workspace.createResultSet("QActiveRevisionID", binder);
        if( previousRevisionResultSet.isEmpty() )
        {
            return null;       
        }
        previousRevisionResultSet.first();
        return previousRevisionResultSet.getStringValue(0);
    }
    
    /**
     * Given a dDocName, this routine gets the corresponding latest dRevisionID from the db. 
     * 
     * @param workspace The workspace used to access the underlying Content Server database.
     * @param dDocName The value of dDocName
     * @return The dRevisionID value for the latest revision of the file, if it exists in the database, <code>null</code> otherwise.
     * @throws DataException
     */
    public static String getLatestRevisionID( Workspace workspace, String dDocName )
    throws DataException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName );    
        ResultSet revisionResultSet = workspace.createResultSet("QlatestRevisionID", binder);
        if( revisionResultSet.isEmpty() )
        {
            return null;       
        }
        revisionResultSet.first();
        return revisionResultSet.getStringValue(0);
    }
    
    /**
     * Given a dDocName, this routine gets the corresponding latest non-expired dID from the db. 
     * 
     * @param workspace
     * @param dDocName The value of dDocName
     * @return The dID value for the latest non-expired revision for the provided dDocName, if it exists in the database, <code>null</code> otherwise.
     * @throws DataException
     */
    public static String getLatestNonDeletedNonExpiredID( Workspace workspace, String dDocName )
    throws DataException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName );   
        ResultSet revisionResultSet = workspace.createResultSet("QlatestNonDeletedNonExpiredIDByName", binder);
        if( revisionResultSet.isEmpty() )
        {
            return null;       
        }
        revisionResultSet.first();
        return revisionResultSet.getStringValue(0);
    }
    
    /**
     * Given a dDocName, this routine gets the corresponding latest non-deleted dID from the db. 
     * 
     * @param workspace
     * @param dDocName The value of dDocName
     * @return The dID value for the latest non-deleted revision for the provided dDocName, if it exists in the database, <code>null</code> otherwise.
     * @throws DataException
     */
    public static String getLatestNonDeletedID( Workspace workspace, String dDocName )
    throws DataException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName );   
        ResultSet revisionResultSet = workspace.createResultSet("QlatestNonDeletedIDByName", binder);
        if( revisionResultSet.isEmpty() )
        {
            return null;       
        }
        revisionResultSet.first();
        return revisionResultSet.getStringValue(0);
    }

    /**
     * Gets the primary file name associated
     * with the given revision name.
     *
     * @param dDocName
     * @param dRevisionID
     * @return primary file name or null if none found
     */
    public static String getPrimaryFileNameByRevisionID(Workspace workspace, String dDocName, String dRevisionID) throws DataException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName);
        binder.putLocal("dRevisionID", dRevisionID);

        // Two lookups: dDocName plus dRevisionID give a dID through QrevisiondID, and that dID's
        // primary file row supplies dOriginalName. An empty result at either step returns null.
        ResultSet dIDResultSet = workspace.createResultSet("QrevisiondID", binder);
        if (dIDResultSet.isEmpty())
        {
            return null;       
        }
        dIDResultSet.first();
        String dID = dIDResultSet.getStringValue(0);
        return getPrimaryFileName(workspace, dID);
    }

    /**
     * Gets the primary file name associated
     * with the given dID.
     *
     * @param dID
     * @return primary file name or null if none found
     */
    public static String getPrimaryFileName(Workspace workspace, String dID) throws DataException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dID", dID);

        ResultSet document = workspace.createResultSet("QdocumentPrimary", binder);

        if(document.isEmpty())
        {
            return null;
        }

        document.first();
        // dOriginalName is read by column name, so it does not depend on the query's column order.
        String dOriginalName = document.getStringValueByName("dOriginalName");

        return dOriginalName;
    }
    
    /**
     * Compares the fFileName and fPublishedFileName fields across two
     * given parameters to see if they are different.
     *
     * If they are different, then the file name has been changed.
     * If either one field does not exist, the file name has not
     * been changed since we are only concerned with changes
     *
     * @param oldParameters the old parameters
     * @param newParameters the new parameters
     * @return true if the file name has changed, false otherwise
     */
    public static boolean isFileNameChanged(Parameters oldParameters, Parameters newParameters) throws ServiceException,
                                                                                                       DataException
    {
        // A null value on either side leaves that pair out of the comparison. The result is true
        // when either name pair is present on both sides and differs. fFileName "a.txt" against
        // "b.txt" returns true even if the published names are null; equal fFileName values with
        // one-sided published names return false.
        String oldFileName = oldParameters.get("fFileName");
        String newFileName = newParameters.get("fFileName");

        String oldPublishedFileName = oldParameters.get("fPublishedFileName");
        String newPublishedFileName = newParameters.get("fPublishedFileName");

        boolean isChanged = false;
        if ((oldFileName != null) && (newFileName != null))
        {
            if (!oldFileName.equals(newFileName))
            {
                isChanged = true;
            }
        }

        if ((oldPublishedFileName != null) && (newPublishedFileName != null))
        {
            if (!oldPublishedFileName.equals(newPublishedFileName))
            {
                isChanged = true;
            }
        }

        return isChanged;
    }

    /**
     * Given the flag containing the browsingMode (as fetched by
     * getFoldersConfigurationValue(, Service)), returns the
     * name of the field to be used between dRevisionID and dPublishedRevisionID
     * 
     * @param browsingMode
     * @return the name of the field to be used
     */
    public static String getRevisionIDFieldName( String browsingMode )
            throws ServiceException
    {
      // The comparison ignores case, so "Contribution" also selects dRevisionID; every other mode
      // selects dPublishedRevisionID.
      if (browsingMode.equalsIgnoreCase("contribution"))
      {
        return "dRevisionID";
      }
      return "dPublishedRevisionID";
    }


    /**
     * Given the <code>Parameters</code> containing the binder related
     * information, returns the name of the field to be used
     * between dRevisionID and dPublishedRevisionID
     * 
     * @param params The <code>Parameters</code> containing the binder related information
     * @param service framework service
     * @return the name of the field to be used
     */
    public static String getRevisionIDFieldName( Parameters params, Service service )
            throws ServiceException
    {
      String browsingMode = getBrowsingMode( params, service );
      if (browsingMode.equalsIgnoreCase("contribution"))
      {
        return "dRevisionID";
      }
      return "dPublishedRevisionID";
    }


    /**
     * Given the flag containing the browsingMode (as fetched by
     * getFoldersConfigurationValue(, Service)), returns the
     * name of the field to be used for fFileName between fFileName and fPublishedFileName
     * 
     * @param browsingMode
     * @return the name of the field to be used
     */
    public static String getFileNameFieldName( String browsingMode )
            throws ServiceException
    {
      if (browsingMode.equalsIgnoreCase("contribution"))
      {
        return "fFileName";
      }
      return "fPublishedFileName";
    }

  /**
   * Appends the user name to the end of the given item name.
   * 
   * @param itemName
   * @param userName
   * @return itemName (userName)
   */
    public static String getSharedItemName( String itemName, String userName )
    {
      // itemName "Report" with user "u1" gives "Report (u1)"; a null argument is rendered as
      // "null" by string concatenation.
      itemName = itemName + " (" + userName + ")";
      return itemName;
    }

/**
 * Obtains the browsingMode value (fldBrowsingMode) from the current
 * configuration.
 * 
 * @param params
 * @param service
 * @return the browsing mode
 */
  public static String getBrowsingMode(Parameters params, Service service )
    throws ServiceException
  {
    return FoldersServiceUtils.getFoldersConfigurationValue( "fldBrowsingMode", params, service );
  }

    /**
     * Retrieve operations in process
     * 
     * @param params
     * @param service
     * @return fldOperationsInProcessInt
     * @throws ServiceException
     */
    public static synchronized int getOperationsInProcess(Parameters params, Service service) throws ServiceException
    {
        // The counter is kept in the user's pne_frameworkFolders personalization data as
        // fldOperationsInProcess; a missing or non-numeric value counts as 0. The params argument
        // is not read.
        DataBinder personalizationData = FoldersServiceUtils.retrievePersonalizationData(
                                    "pne_frameworkFolders", service);
        String fldOperationsInProcess = personalizationData.getLocal("fldOperationsInProcess");
        return NumberUtils.parseInteger(fldOperationsInProcess, 0);
    }

    /**
     * Set operations in process
     * 
     * @param binder
     * @param service
     * @param fldOperationsInProcess
     * @throws ServiceException
     * @throws DataException
     */
    public static synchronized void setOperationsInProcess(DataBinder binder, Service service,
                                                       int fldOperationsInProcess) 
                             throws ServiceException,
                                    DataException
    {
        // Saves the counter through SAVE_USER_PERSONALIZATION with a single updateKeys topic;
        // value 3 gives the topic "updateKeys:pne_frameworkFolders:fldOperationsInProcess:3". The
        // service's binder is replaced by the given binder before execution, so these locals stay
        // in the caller's binder.
        binder.putLocal("numTopics", "1");
        binder.putLocal("topicString1", "updateKeys:" + 
                        "pne_frameworkFolders" +
                        ":fldOperationsInProcess:" + fldOperationsInProcess);
        binder.putLocal("IsJava","1");
        service.setBinder(binder);
        service.executeServiceSimple("SAVE_USER_PERSONALIZATION");
        // keep the new value visible in the binder as well
        binder.putLocal("fldOperationsInProcess", Integer.toString(fldOperationsInProcess));
                                                   
    }

    /**
     * Increment the number of operations in process
     * 
     * @param binder
     * @param service
     * @throws ServiceException
     * @throws DataException
     */
    public static synchronized void incrementOperationsInProcess(DataBinder binder,
                                                                 Service service)
                                                                 throws ServiceException,
                                                                 DataException
    {
        // A read-modify-write under the class lock, so a stored 2 becomes 3 without another thread
        // of this class interleaving its own update.
        int fldOperationsInProcessInt = getOperationsInProcess(binder, service);
        fldOperationsInProcessInt++;
        setOperationsInProcess(binder, service, fldOperationsInProcessInt);
        
    }

    /**
     * Decrement the number of operations in process
     * 
     * @param binder
     * @param service
     * @throws ServiceException
     * @throws DataException
     */
    public static synchronized void decrementOperationsInProcess(DataBinder binder,
                                                                 Service service)
                                                                 throws ServiceException,
                                                                 DataException
    {
        // The counter never goes below 0: a stored 0 returns without saving, and a stored 1
        // becomes 0.
        int fldOperationsInProcessInt = getOperationsInProcess(binder, service);
        if( fldOperationsInProcessInt == 0 )
        {
            // nothing to decrease
            return;
        }
        fldOperationsInProcessInt--;
        setOperationsInProcess(binder, service, fldOperationsInProcessInt);
    }

    /**
     * Start an operation, incrementing the operations in process
     * 
     * @param binder
     * @param service
     * @throws ServiceException
     * @throws DataException
     */
    public static void initiateOperation(DataBinder binder,
                                     Service service)
                                     throws ServiceException,
                                     DataException
    {
        // Counting is off unless FldEnableInProcessIndicator is set. When it is on, each
        // initiateOperation should be matched by one completeOperation so the stored count returns
        // to its earlier value.
        boolean fldEnableInProcessIndicator = 
                          SharedObjects.getEnvValueAsBoolean("FldEnableInProcessIndicator", false);
        if( fldEnableInProcessIndicator )
        {
            incrementOperationsInProcess(binder, service);
        }
    }

    /**
     * Complete operation in process
     * 
     * @param binder
     * @param service
     * @throws ServiceException
     * @throws DataException
     */
    public static void completeOperation(DataBinder binder,
                                       Service service)
                                       throws ServiceException,
                                       DataException
    {
        boolean fldEnableInProcessIndicator = 
                          SharedObjects.getEnvValueAsBoolean("FldEnableInProcessIndicator", false);
        if( fldEnableInProcessIndicator )
        {
            decrementOperationsInProcess(binder, service);
        }
    }

    /**
     * Check if file exists in this folder to avoid duplicates
     * 
     * @param parentGUID
     * @param fileName
     * @throws DataException
     */
    public static boolean existsFile(String parentGUID, String fileName, Workspace workspace, 
                                     int flags, String selfItemID)
                                                                 throws DataException
    {
    	// A name match from getExistingFileDataRset counts as a conflict unless flag bit
    	// 0x40000000 is set and the matching fFileGUID equals selfItemID, ignoring case. With that
    	// bit set, copying file G onto its own name reports no conflict.
    	boolean isFound = false;
    	
    	DataResultSet existingFileDataRset = getExistingFileDataRset(workspace,parentGUID,fileName);
    	if( existingFileDataRset != null && !existingFileDataRset.isEmpty() )
    	{
                isFound = true;

                String existingFileGUID = existingFileDataRset.getStringValueByName("fFileGUID");
                if( ((flags & 0x40000000) != 0) && (selfItemID != null) && 
                    ( existingFileGUID.equalsIgnoreCase(selfItemID)) )
            {
                    // Allow an item to be copied to itself when <Copy of > prefix is computed
                isFound = false;
            }
    	}
    	
    	return isFound;
    }
    
    /**
     *  Given the parent folder's id and the file's name, this routine checks to see
     *  whether a file with that name already exists in that parent folder.
     *  
     * @param workspace the Workspace being used to query the database
     * @param fParentGUID the parent folder's id
     * @param fileName the name of the file being checkin in the Folder.
     * @return a DataResultSet containing the information about the existing file or 
     *         null otherwise.
     * @throws DataException
     */
    public static DataResultSet getExistingFileDataRset(Workspace workspace,
            String fParentGUID, String fileName) throws DataException
    {
        /*
         * This routine makes two checks, firstly if check is of the name of the file under the fFileName column in the
         * database. Lastly it also checks if the fPublishedFileName of the current revisions file matches the same
         * filename being checked in by the user.
         * If either one of these conditions is true then the routine confirms existance of a file by the same name and
         * it returns a dataresult set. If no such conditions are met the routine returns null.
         */
        DataResultSet fileDatRset;
        // Looks up by fFileName first. Only when that misses and automatic indexing is not
        // disabled does it also look up by fPublishedFileName. The case-insensitive query variants
        // are used unless FldEnforceCaseInsensitiveNameUniqueness is false.
        DataBinder binder = new DataBinder();
        binder.putLocal("fParentGUID", fParentGUID);
        binder.putLocal("fFileName", fileName);
        boolean isFound  = false;
        ResultSet rset = null;
        String query = SharedObjects.getEnvValueAsBoolean( "FldEnforceCaseInsensitiveNameUniqueness", true )
                ? "QfldChildFileByNameIgnoreCase" : "QfldChildFileByName";
        
        rset = workspace.createResultSet( query, binder );
        if (rset != null && rset.first())
        {
            isFound = true;
        }
        else if( !IndexerMonitor.isDisableAutoIndexing() )  /* If Indexer is disabled, then only fFileName needs to be considered. */
        {
            binder.putLocal("fPublishedFileName", fileName);
            query = SharedObjects.getEnvValueAsBoolean( "FldEnforceCaseInsensitiveNameUniqueness", true )
                    ? "QfldChildFileByPublishedNameIgnoreCase" : "QfldChildFileByPublishedName";
            rset = workspace.createResultSet( query, binder );
            if (rset != null && rset.first())
            {
                isFound = true;
            }
        }
        // The matching rows are copied into a DataResultSet for the caller. No match returns null,
        // never an empty set.
        if( isFound )
        {
            //File already exists in this folder.
            fileDatRset = new DataResultSet();
            fileDatRset.copy(rset);        
            return fileDatRset;
        }
        else
        {
            //File with the same name doesn't exist.
            return null;
        }

    }
    
    /**
     * Resolve the folder name to avoid name conflicts.
     * 
     * @param parentId Parent Folder ID
     * @param primaryFolderName Folder Name
     * @param workspace Workspace Object
     * @param svc Service Object
     * @return The resolved folder name
     * @throws DataException
     * @throws ServiceException
     */
    public static String resolveFolderName(String parentId, String primaryFolderName, Workspace workspace,
                                           Service svc) 
                 throws DataException, ServiceException
    {
        // Candidates start at FldCopyOfStartCount (default 0) and count upward; count 0 gives the
        // prefixed name without a number, later counts add one. The first candidate that matches
        // no child folder, nor a child file when FldEnforceFolderFileNameUniqueness is on, is
        // returned. The loop has no upper bound.
        int copyCount = NumberUtils.parseInteger(
                svc.getBinder().getAllowMissing("FldCopyOfStartCount"),
                0);
        boolean isExistsFile = false;
        boolean isExistsFolder  = false;
        String resolvedFolderName;

        do
        {
            resolvedFolderName = resolvedDuplicateName(primaryFolderName, copyCount++, svc);

            DataBinder localBinder = new DataBinder();
            localBinder.putLocal("fParentGUID", parentId);
            localBinder.putLocal("fFolderName", resolvedFolderName);
            String query = SharedObjects.getEnvValueAsBoolean( "FldEnforceCaseInsensitiveNameUniqueness", true )
                    ? "QfldChildFolderByNameIgnoreCase" : "QfldChildFolderByName";
            ResultSet rset  = workspace.createResultSet(query, localBinder);
            // A new binder per candidate keeps the query parameters limited to the parent GUID and
            // the current candidate name.
            isExistsFolder = rset != null && rset.first();

            /* Now perform the same check against the files with this same name. This check can be disabled
             * by setting the config variable FldEnforceFolderFileNameUniqueness to false. */
            if( SharedObjects.getEnvValueAsBoolean( "FldEnforceFolderFileNameUniqueness", true ) )
            {
                isExistsFile = existsFile( parentId, resolvedFolderName, workspace, 0, null );
            }
            
        } while (isExistsFolder || isExistsFile);


        return resolvedFolderName;
    }

    /**
     * Resolve the file name to avoid name conflicts.
     * 
     * @param parentId Parent Folder ID
     * @param primaryFileName File Name
     * @param workspace Workspace Object
     * @param svc Service Object
     * @return The resolved file name
     * @throws DataException
     * @throws ServiceException
     */
    public static String resolveFileName(String parentId, String primaryFileName, Workspace workspace,
                                         Service svc) 
                     throws DataException, ServiceException
    {
        // Uses the same scheme as resolveFolderName with the checks swapped: the file check always
        // runs, and the folder-name check runs only when FldEnforceFolderFileNameUniqueness is on.
        // The folder query passes the candidate file name as fFolderName.
        int copyCount = NumberUtils.parseInteger(
                          svc.getBinder().getAllowMissing("FldCopyOfStartCount"),
                          0);
        boolean isExistsFolder = false;
        String resolvedFileName;
        do
        {
            resolvedFileName = resolvedDuplicateName(primaryFileName, copyCount++, svc);

            if( SharedObjects.getEnvValueAsBoolean( "FldEnforceFolderFileNameUniqueness", true ) )
            {
                DataBinder localBinder = new DataBinder();
                localBinder.putLocal("fParentGUID", parentId);
                localBinder.putLocal("fFolderName", resolvedFileName);
                String query = SharedObjects.getEnvValueAsBoolean( "FldEnforceCaseInsensitiveNameUniqueness", true )
                        ? "QfldChildFolderByNameIgnoreCase" : "QfldChildFolderByName";
                ResultSet rset  = workspace.createResultSet( query, localBinder);
                isExistsFolder = rset != null && rset.first();
            }

        } while (existsFile(parentId, resolvedFileName, workspace, 0, null) || isExistsFolder);

        return resolvedFileName;

    }
    
    /**
     * 
     * Resolve the duplicate name.
     * 
     * @param inputName Name 
     * @param copyCount Number of items in the same name
     * 
     * @param svc Service Object
     * @return The resolved name
     * 
     */
    public static String resolvedDuplicateName( String inputName, int copyCount, Service svc )
    {
        // The message keys and the locale all come from the service binder. FldCopyOfStringKey
        // defaults to wwFldCopyofPrefix, FldCopyOfNumberStringKey defaults to wwFldCopyofNumber,
        // and FldCopyOfUseDefaultLocale switches localization from the service to the default
        // locale context.
        String fldCopyofStringKey = svc.getBinder().getAllowMissing("FldCopyOfStringKey");
        if (fldCopyofStringKey == null)
        {
            fldCopyofStringKey = "wwFldCopyofPrefix";
        }
        
        ExecutionContext copyOfLocaleCxt = (StringUtils.convertToBool(svc.getBinder().getAllowMissing("FldCopyOfUseDefaultLocale"),false))?LocaleResources.m_defaultContext:svc;
        
        String copyCountStr = "";
        
        // The first copy gets only the prefix, subsequent copies
        // also include the copy count.
        if (copyCount > 0)
        {
            String fldCopyofNumberStringKey = svc.getBinder().getAllowMissing("FldCopyOfNumberStringKey");
            if (fldCopyofNumberStringKey == null)
            {
                fldCopyofNumberStringKey = "wwFldCopyofNumber";
            }

            copyCountStr = 
                LocaleResources.localizeMessage( LocaleUtils.encodeMessage( fldCopyofNumberStringKey, 
                                                                            null, Integer.toString(copyCount) ),
                                                                            copyOfLocaleCxt );
        }

        // The prefix message receives the localized count text (empty for count 0), the name's
        // root and its extension, so the message text decides where each part appears. The result
        // is trimmed of leading and trailing whitespace.
        String resolvedDuplicateName = 
            LocaleResources.localizeMessage( LocaleUtils.encodeMessage( fldCopyofStringKey, null, 
                                                                        copyCountStr, FileUtils.getRootName(inputName), 
                                                                        FileUtils.getExtension(inputName, true) ),
                                                                        copyOfLocaleCxt );
        resolvedDuplicateName = resolvedDuplicateName.trim();
        return resolvedDuplicateName;
    }

    /* Methods below this point are used for mapping legacy locations to content objects. */
    
    /**
     * Check if folder is a legacy folder
     * @param folderGUID
     * @param ws
     * @return true if legacy folder exists, false otherwise
     * @throws DataException
     */
    public static boolean isLegacyFolder(String folderGUID, Workspace ws)
                                         throws DataException
    {
      DataBinder binder = new DataBinder();
      binder.putLocal("fFolderGUID", folderGUID);
      ResultSet legacyMapRset = ws.createResultSet("QFldLegacyMapping", binder);
      if(legacyMapRset.first())
      {
        return true;
      }
      return false;
    }

    /**
     * Get dCollectionID for a legacy folder
     * @param folderGUID
     * @param ws
     * @return Collection ID or null if no collection ID exists
     * @throws DataException
     */
    public static String getLegacyFolderCollectionID(String folderGUID, Workspace ws)
                                         throws DataException
    {
      DataBinder binder = new DataBinder();
      binder.putLocal("fFolderGUID", folderGUID);
      ResultSet legacyMapRset = ws.createResultSet("QFldLegacyMappingID", binder);
      if(legacyMapRset.first())
      {
        return legacyMapRset.getStringValue(0);
      }
      return null;
    }

    /**
     * Get FolderGUID for dCollectionID
     * @param dCollectionID
     * @param ws
     * @return Corresponding FolderGUID or null if there is no match
     * @throws DataException
     */
    public static String getFolderGUIDForCollectionID(String dCollectionID, Workspace ws)
                                         throws DataException
    {
      DataBinder binder = new DataBinder();
      binder.putLocal("dCollectionID", dCollectionID);
      ResultSet legacyMapRset = ws.createResultSet("QFldLegacyMappingUsingCollectionID", binder);
      if(legacyMapRset.first())
      {
        // The folder GUID is read by column name; no row gives null.
        return legacyMapRset.getStringValueByName("fFolderGUID");
      }
      return null;
    }

    /**
     * The method return revision IDs for the given dDocName as a comma-separated list
     *
     * @param dDocName
     * @param ws
     * @return comma separated list of revision IDs
     * @throws DataException
     */
    public static String getRevisionIDs(String dDocName, Workspace ws)
        throws DataException
    {
      // Collects the dID of every revision row from QrevClassIDByName in query order, joined by
      // commas without spaces, such as "11,12,15".
      IdcStringBuilder dIDList = new IdcStringBuilder();

      DataBinder binder = new DataBinder();
      binder.putLocal("dDocName", dDocName);

      ResultSet revisionsRset = ws.createResultSet("QrevClassIDByName", binder);

      DataResultSet revisionsDrset = new DataResultSet();
      revisionsDrset.copy(revisionsRset);

      revisionsDrset.first();
      do
      {
        String dID = revisionsDrset.getStringValueByName("dID");
        if (dIDList.m_length > 0)
          {
            dIDList.append(',');
          }
        dIDList.append(dID);
      } while (revisionsDrset.next());
      return dIDList.toString();
    }

    /**
     * The method return expired revision IDs for the given dDocName as a comma-separated list
     *
     * @param dDocName
     * @param ws
     * @return comma separated list of revision IDs
     * @throws DataException
     */
    public static String getExpiredRevisionIDs(String dDocName, Workspace ws)
        throws DataException
    {
      // Joins dIDs the same way as getRevisionIDs, but only from the rows that
      // QfldExpiredRevisionsByName returns.
      IdcStringBuilder dIDList = new IdcStringBuilder();

      DataBinder binder = new DataBinder();
      binder.putLocal("dDocName", dDocName);

      ResultSet revisionsRset = ws.createResultSet("QfldExpiredRevisionsByName", binder);

      DataResultSet revisionsDrset = new DataResultSet();
      revisionsDrset.copy(revisionsRset);

      revisionsDrset.first();
      do
      {
          String dID = revisionsDrset.getStringValueByName("dID");
          if (dIDList.m_length > 0)
            {
              dIDList.append(',');
            }
          dIDList.append(dID);
      } while (revisionsDrset.next());
      return dIDList.toString();
    }

    /**
     * Get all files for content
     * @param dDocName
     * @param workspace
     * @return All links linked to the docName
     * @throws DataException
     */
    public static DataResultSet getFiles(String dDocName, Workspace workspace) throws DataException
    {
      DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName);
      ResultSet rset = workspace.createResultSet("QfldFilesByDocName", binder);

      DataResultSet   linksForContent = new DataResultSet();
      linksForContent.copy(rset);
        return linksForContent;
    }
    
    /**
     * Get all file GUIDs of the given content
     * @param dDocName
     * @param ws
     * @return comma separated list of file GUIDs of the given content
     * @throws DataException
     */
    public static String getFileGUIDs(String dDocName, Workspace ws) throws DataException
    {
        DataResultSet linksForContent = FoldersUtils.getFiles(dDocName, ws);
        // Returns every file GUID, owner rows with a real item GUID included, since
        // excludeDummyFile is false.
        return getFileGUIDsEx(linksForContent,false);
    }
    
    /**
     * Given a dataResultSet, this method extracts all file
     * GUIDs and return them in a comma separated list of values
     *
     * @param linksForContent
     * @param excludeDummyFile
     * @return comma separated list of file GUIDs
     */
    public static String getFileGUIDsEx(DataResultSet linksForContent,
            boolean excludeDummyFile)
    {
        // Joins fFileGUID values with commas in row order. With excludeDummyFile, owner rows whose
        // fRealItemGUID is non-blank are skipped. Rows g1 (soft), g2 (owner, real item set) and g3
        // (owner, no real item) give "g1,g2,g3" without exclusion and "g1,g3" with it. An empty
        // set gives an empty string.
        IdcStringBuilder linksGUIDs = new IdcStringBuilder();
        if(linksForContent.getNumRows() != 0)
        {
          int linkGUIDIndex = linksForContent.getFieldInfoIndex("fFileGUID");

          for(linksForContent.first(); linksForContent.isRowPresent(); linksForContent.next())
          {
            if ( excludeDummyFile )
            {
                String fFileType =  linksForContent.getStringValueByName("fFileType");
                String fRealItemGUID = linksForContent
                .getStringValueByName("fRealItemGUID");
                if ( "owner".equalsIgnoreCase(fFileType) )
                {
                    if (null != fRealItemGUID && !fRealItemGUID.trim().isEmpty())
                    {
                        continue;
                    }
                }
            }
              if(linksGUIDs.length() > 0)
              {
                linksGUIDs.append(",");
              }
             String linkGUID = linksForContent.getStringValue(linkGUIDIndex);
           
            linksGUIDs.append(linkGUID);
          }
        }
        return linksGUIDs.toString();

    }
    
    /**
     * Get the file guid for the owner record
     * @param filesDataRset the files of the content
     * @return the file GUID or null
     */
    public static String getOwnerFileGUID(DataResultSet filesDataRset)
    {
        // Scans every row, and the last owner row without a real item GUID wins. The cursor ends
        // past the last row, null means there is no such row, and fFileType must be non-null on
        // every row.
        String ownerFileGUID = null;
        for(filesDataRset.first();filesDataRset.isRowPresent();filesDataRset.next())
        {
            String fFileType =  filesDataRset.getStringValueByName("fFileType");
            String fRealItemGUID = filesDataRset.getStringValueByName("fRealItemGUID");
            if ( fFileType.equalsIgnoreCase("owner") &&
            (fRealItemGUID == null || fRealItemGUID.trim().isEmpty()))
            {
                ownerFileGUID = filesDataRset.getStringValueByName("fFileGUID");
            }
        }
        return ownerFileGUID;
    }
    
    /**
     * Construct the Owner File item 
     * @param framework
     * @param filesDataRset
     * @return the Owner file item
     * @throws DataException
     * @throws ServiceException
     */
    public static FolderItem constructOwnerFileItem(BaseFolders framework, DataResultSet filesDataRset) 
    throws DataException, ServiceException
    {
        // Unlike getOwnerFileGUID(DataResultSet), any owner row qualifies whatever its
        // fRealItemGUID, and the item is built from the last one; null when there is none.
        FolderItem ownerFileItem = null;
        for(filesDataRset.first();filesDataRset.isRowPresent();filesDataRset.next())
        {
            String fFileType =  filesDataRset.getStringValueByName("fFileType");
            if ( fFileType.equalsIgnoreCase("owner") )
            {
                ownerFileItem = FolderItemFactoryUtils.constructFolderItemFromFileInfo
                                    (framework, filesDataRset);
            }
        }
        return ownerFileItem;
    }
    
    /**
     * Get the file guid for the owner record
     * @param dDocName the document name
     * @param workspace
     * @return the file GUID or null
     */
    public static String getOwnerFileGUID(String dDocName, Workspace workspace) throws DataException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", dDocName);
        ResultSet rset = workspace.createResultSet("QfldOwnerFileByDocName", binder);

        DataResultSet   ownerLinkContent = new DataResultSet();
        ownerLinkContent.copy(rset);

        // Only the first QfldOwnerFileByDocName row is used, in query order.
        if (ownerLinkContent.first()) 
        {
            int linkGUIDIndex = ownerLinkContent.getFieldInfoIndex("fFileGUID");
            return ownerLinkContent.getStringValue(linkGUIDIndex);
        }
        return null;
    }
    
    /**
     * Retrieves file info for the specified document name, which is the owner record of the file.
     * 
     * @param framework The instance of {@link BaseFolders} used to perform this operation.
     * @param dDocName The document name of the file whose information is being requested.
     * @return
     * @throws DataException Thrown if an error occurs while communicating with the database.
     * @throws ServiceException Thrown if an error occurs while constructing the file info objects.
     */
    public static DataResultSet getFileInfoFromDocName(BaseFolders framework, String dDocName) throws DataException,
                                                                                                      ServiceException
    {
        return getFileInfoFromDocName(framework, dDocName, false, false);
    }

    /**
     * Retrieves file info for the specified document name, which is the owner record of the file.
     * 
     * @param framework The instance of {@link BaseFolders} used to perform this operation.
     * @param dDocName The document name of the file whose information is being requested.
     * @param doMarkFavorites Indicates if the file info should include the favorites flag.
     * @return
     * @throws DataException Thrown if an error occurs while communicating with the database.
     * @throws ServiceException Thrown if an error occurs while constructing the file info objects.
     */
    public static DataResultSet getFileInfoFromDocName(BaseFolders framework, String dDocName, boolean doMarkFavorites) throws DataException,
                                                                                                                                ServiceException
    {
        // The favorite lookup costs a query, so it runs only when doMarkFavorites is requested.
        boolean isFavorite = false;
        if (doMarkFavorites)
        {
            String userName = framework.m_service.getUserData().m_name;
            isFavorite = FoldersUtils.isDocumentFavorite(framework, dDocName, userName);
        }
        
        return getFileInfoFromDocName(framework, dDocName, doMarkFavorites, isFavorite);
    }
    
    /**
     * Retrieves file info for the specified document name, which is the owner record of the file.
     * 
     * @param framework The instance of {@link BaseFolders} used to perform this operation.
     * @param dDocName The document name of the file whose information is being requested.
     * @param doMarkFavorites Indicates if the file info should include the favorites flag.
     * @param isFavorite Indicates if the document is a favorite.
     * @return
     * @throws DataException Thrown if an error occurs while communicating with the database.
     * @throws ServiceException Thrown if an error occurs while constructing the file info objects.
     */
    public static DataResultSet getFileInfoFromDocName(BaseFolders framework, String dDocName, 
                                                       boolean doMarkFavorites, boolean isFavorite) throws DataException,
                                                                                                           ServiceException
    {
        // Builds FileInfo for the document's owner file. Security columns are renamed to their
        // real names for the access check, a trashed shortcut is resolved by moving the cursor,
        // and the names are restored. Only with access and a remaining row do the path, parent
        // path and FileInfo go into the framework binder. The returned set is filled either way.
        Workspace workspace = framework.m_ws;
        Service service = framework.m_service;
        DataBinder binder = framework.m_binder;
        
        Map args = new HashMap();
        args.put("dDocName", dDocName);
        ResultSet rset = workspace.createResultSet("QfldOwnerFileByDocName", new MapParameters(args));
        DataResultSet fileInfoResultSet = new DataResultSet();

        if(rset != null)
        {
            fileInfoResultSet.copy(rset);
            if(fileInfoResultSet.first())
            {
                Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
                
                // The folders columns are renamed to their content-server names before checkAccess
                // and renamed back afterwards. checkAccess runs on the row at the cursor, which is
                // the first row.
                renameResultSetColumns(fileInfoResultSet, t, "fFoldersColumn", "fRealColumn");
                // Check the security from the content server objects security
                // rather than the folder based security.
                DocumentAccessSecurity das = service.getSecurityImplementor().getDocumentAccessSecurity();
                boolean hasAccess = das.checkAccess(service, binder , fileInfoResultSet, 1);

                boolean isNextRowExists = true;
                String fIsInTrash = fileInfoResultSet.getStringValueByName("fIsInTrash");
                String fRealItemGUID = fileInfoResultSet.getStringValueByName("fRealItemGUID");
                // If the returning result set in the trash, we also need to take a look if there is
                // also a row that is not a trash item. This happen when a shortcut of a content is
                // in the trash.
                if (fIsInTrash.equals("1")) {                    
                    // When the first row is in the trash, the next row is preferred. If the first
                    // row was a shortcut (fRealItemGUID set) and the next row is also in the
                    // trash, the cursor goes back to the first row. With no next row,
                    // isNextRowExists is false and nothing is added to the binder.
                    isNextRowExists = fileInfoResultSet.next();
                    if (null != fRealItemGUID && !fRealItemGUID.isEmpty() 
                        && isNextRowExists 
                        && fileInfoResultSet.getStringValueByName("fIsInTrash").equals("1") ) {
                        // restore the row to its original position
                        fileInfoResultSet.previous();
                    }
                }
                
                undoRenameResultSetColumns(fileInfoResultSet, t, "fFoldersColumn", "fRealColumn");
                
                // Retrieve the path, the parent path, and the favorite flag for the file.
                if(hasAccess && isNextRowExists)
                {
                    // The item is built from the row at the cursor, so the trash handling above
                    // decides which owner row supplies the path.
                    Parameters params = new DataResultSetIterableOnSimpleParameters(fileInfoResultSet, true);
                    FolderItem file  = framework.constructItem(params, 2048);
                    
                    file.m_doesExist = true;
                    
                    String path = file.getPath();
                    String pathLocalized = file.getPathLocalized();

                    if (doMarkFavorites)
                    {
                        FieldInfo fFavoriteField = FoldersUtils.addFieldFavorites(fileInfoResultSet);
                        fileInfoResultSet.setCurrentValue(fFavoriteField.m_index, 
                                                          isFavorite?"1":"0");
                    }

                    binder.putLocal("ownerFilePath", path);            
                    binder.putLocal("ownerFilePathLocalized", pathLocalized);
                    // A parent path is the text before the last '/': "/A/B/f.txt" gives "/A/B",
                    // and "/f.txt" gives "", which is stored as "/".
                    String parentPath = path.substring(0,path.lastIndexOf('/'));
                    String parentPathLocalized = pathLocalized.substring(0,pathLocalized.lastIndexOf('/'));
                    binder.putLocal("fParentPath", parentPath.length() == 0 ? "/" : parentPath);
                    binder.putLocal("fParentPathLocalized", parentPathLocalized.length() == 0 ? "/" : parentPathLocalized);
                    binder.addResultSet("FileInfo", fileInfoResultSet);
                    
                    Report.trace("frameworkfolders", "File Info computed from DocName " + file.getQualifiedName(), null);
                }
            }
        }

        return fileInfoResultSet;
    }

    /*
     * This routine sets a favorites flag for a document info result set. 
     */
    public static boolean setFavoritesFlagForDocumentInfo(BaseFolders framework, 
                                                          DataResultSet documentInfo) 
                                           throws DataException, ServiceException
    {
        // doMarkFavorites is removed while the favorite lookup runs and is always left as "1"
        // afterwards, whatever it held before. The flag column is added if needed and set to "1"
        // or "0" on the current row.
        boolean isFavorite = false;
        if (documentInfo != null && !documentInfo.isEmpty())
        {
            String userName = framework.m_service.getUserData().m_name;
            String dDocName = documentInfo.getStringValueByName("dDocName");
            framework.m_binder.removeLocal("doMarkFavorites");
            isFavorite = isDocumentFavorite(framework, dDocName, userName);
            FieldInfo fFavoriteField = addFieldFavorites(documentInfo);
            documentInfo.setCurrentValue(fFavoriteField.m_index, isFavorite?"1":"0");
            framework.m_binder.putLocal("doMarkFavorites", "1");
        }

        return isFavorite;
    }

    /**
     * Sets the favorites flag on the context data.
     * 
     * @param framework
     * @param folderInfo
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public static boolean setFavoritesFlagForFolderInfo(BaseFolders framework, 
                                                          DataResultSet folderInfo) 
                                           throws DataException, ServiceException
    {
        // Follows the pattern of setFavoritesFlagForDocumentInfo, but the favorite state comes
        // from a FolderItem built from the current folder row instead of a dDocName query.
        boolean isFavorite = false;
        if (folderInfo != null && !folderInfo.isEmpty())
        {
            String userName = framework.m_service.getUserData().m_name;
            FolderItem folder = FolderItemFactoryUtils.constructFolderItemFromFolderInfo(framework, folderInfo);
            framework.m_binder.removeLocal("doMarkFavorites");
            isFavorite = folder.isFavorite(framework, userName);
            FieldInfo fFavoriteField = addFieldFavorites(folderInfo);
            folderInfo.setCurrentValue(fFavoriteField.m_index, isFavorite?"1":"0");
            framework.m_binder.putLocal("doMarkFavorites", "1");
        }

        return isFavorite;
    }

    /**
     * Sets the favorites flag on the context data.
     * 
     * @param framework
     * @param fileInfo
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public static boolean setFavoritesFlagForFileInfo(BaseFolders framework, 
                                                        DataResultSet fileInfo) 
                                         throws DataException, ServiceException
    {
        // Does the same as setFavoritesFlagForFolderInfo for a file row, building the item from
        // file info instead.
        boolean isFavorite = false;
        if (fileInfo != null && !fileInfo.isEmpty())
        {
            String userName = framework.m_service.getUserData().m_name;
            FolderItem file = 
                FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, fileInfo);
            framework.m_binder.removeLocal("doMarkFavorites");
            isFavorite = file.isFavorite(framework, userName);
            FieldInfo fFavoriteField = FoldersUtils.addFieldFavorites(fileInfo);
            fileInfo.setCurrentValue(fFavoriteField.m_index, isFavorite?"1":"0");
            framework.m_binder.putLocal("doMarkFavorites", "1");
        }

        return isFavorite;
    }

  /**
   * Retrieve all child folders(all levels) of the folder as a list
   * 
   * @param parentFolderGUID
   * @param framework
   * @throws DataException
   * @throws ServiceException
   */
    public static List retrieveRecursiveChildFolderGUID(String parentFolderGUID,
                                        BaseFolders framework) 
           throws DataException, ServiceException
   {
        List recursiveChildIDList = new ArrayList();
        retrieveRecursiveChildFolderGUIDEx(parentFolderGUID, framework, recursiveChildIDList );
        return recursiveChildIDList;
   } 

  /**
   * Retrieve all child folders(all levels) of the folder and append to the list
   * 
   * @param parentFolderGUID
   * @param framework
   * @param recursiveChildIDList
   * @throws DataException
   * @throws ServiceException
   */
    public static void retrieveRecursiveChildFolderGUIDEx(String parentFolderGUID,
                                        BaseFolders framework, List recursiveChildIDList) 
           throws DataException, ServiceException
   {
        // A preorder depth-first walk: each parent is added before its descendants, so a tree R
        // with children A (child C) and B gives [R, A, C, B]. Child GUIDs are gathered and the
        // child result set is closed before recursing, so no result set stays open across levels.
        recursiveChildIDList.add(parentFolderGUID);
         // get list of all the children folders of the parent folder
         FolderItem parentFolder = framework.retrieveItemFromIdentifier("fFolderGUID:" + parentFolderGUID, 0);
         DataResultSet childFolders = 
                 FolderItemFactoryUtils.retrieveChildFolders(framework, parentFolder, 0);
         
         if(childFolders != null && childFolders.first()) {
             ArrayList children = new ArrayList();
             do {
                 children.add(childFolders.getStringValueByName("fFolderGUID"));
             } while (childFolders.next());

             childFolders.closeInternals();

             for (Iterator i=children.iterator(); i.hasNext() ; )
             {
                 String childFolderGUID = (String) i.next();
                 retrieveRecursiveChildFolderGUIDEx(childFolderGUID, framework, recursiveChildIDList);
             }
         }
   }
   
   /**
    * If the passed value is either "owner" or "soft"
    * this is a valid type, otherwise false.
    * 
    * @param type
    * @return true if a valid type, false otherwise 
    */
   public static boolean isValidType(String type)
   {
     boolean isValid = false;
     // The match ignores case, so "OWNER" and "Soft" are valid, while null is not.
     if ((type != null) && (type.equalsIgnoreCase("owner") || type.equalsIgnoreCase("soft"))) 
     {
       isValid = true;
     }
     return isValid;
   }

   /**
    * Get the personal folder name from the fld_determine_users_personal_folder_name resource include.
    * If not set, use UserName by default.
    * 
    * @param ws Workspace for filtering plugins
    * @param binder The binder containing information to help the resource include.
    * @param service service used to evaluate the resource include
    * @return The personal folder name.
    */
   public static String determineUsersPersonalFolderName(Workspace ws, DataBinder binder, Service service)
   {
       // The service supplies both the user data and the execution context.
       UserData userData = service.getUserData();
       return determineUsersPersonalFolderName(ws, userData, binder, (ExecutionContext)service);
   }

   /**
    * Get the personal folder name from the fld_determine_users_personal_folder_name resource include.
    * If not set, use UserName by default.
    * 
    * @param ws Workspace for filtering plugins
    * @param userData the user information used to help get personal folder name
    * @param binder The binder containing information to help the resource include.
    * @param cxt service/context used to evaluate the resource include
    * @return The personal folder name.
    */
   public static String determineUsersPersonalFolderName(Workspace ws, UserData userData, DataBinder binder, ExecutionContext cxt)
   {
     // A missing binder is replaced by a new one, and dUser defaults to the user's name so the
     // resource include can always refer to dUser. A Service context's own PageMerger is reused
     // when it has one.
     String personalFolderName = "";
     if(binder == null)
     {
       binder = new DataBinder();
     }
     if(binder.getLocal("dUser") == null)
     {
       binder.putLocal( "dUser", userData.m_name );
     }
     // evaluate script to get the personal root folder name for this user
     PageMerger pm = null;
     if (cxt instanceof Service)
     {
       pm = ((Service) cxt).getPageMerger();
     }
     if(pm == null)
     {
       pm = new PageMerger(binder, cxt);
     }
     // An evaluation failure is logged as a warning rather than thrown. The finally block then
     // falls back to the user name whenever the include produced null or an empty string.
     try
     {
         personalFolderName = pm.evaluateResourceInclude("fld_determine_users_personal_folder_name");
     } catch (Exception e)
     {
         String warningMsg = 
             LocaleUtils.encodeMessage("csFldFailedEvaluationPersonalFolder", null);
         Report.warning("frameworkfolders", warningMsg, e);
     } finally
     {
       if(personalFolderName == null || personalFolderName.length()==0)
       {
       personalFolderName = userData.m_name;
       }
     }
     // Trim the string, in case the script ends by a carriage return in the end
     return personalFolderName.trim();
   }

   /**
    * Returns the definitive id to reference the user's personal folders.
    * 
    * @return The definitive id to reference the user's personal folders.
    */
   public static String getUsersPersonalFolderID( String userName )
   {
     // User "u1" gives "FLD_USER:u1". The SharedByMe, SharedWithMe and favorites IDs below extend
     // this same prefix.
     return "FLD_USER:" + userName;
   }


   /**
    * Gets the framework's folder item representation of the user's personal
    * folders.
    * 
    * @throws ServiceException
    * @throws DataException
    */
     public static FolderItem getUsersPersonalFolder( BaseFolders framework, String userName )
         throws DataException, ServiceException
    {
      String usersPersonalFolderID = getUsersPersonalFolderID( userName );
      // The folder is looked up by its fFolderGUID-qualified ID with flags 0.
      FolderItem item = FolderItemFactoryUtils.retrieveItemFromIdentifier( framework, "fFolderGUID:" + usersPersonalFolderID, 0 );
      return item;
    }


     /**
      * Returns the definitive id to reference the user's SharedByMe folder
      * 
      * @param userName
      * @return The definitive id to reference the user's SharedByMe folder
      */
     public static String getUsersSharedByMeFolderID( String userName )
     {
         return( "FLD_USER:" + userName + ":SHARED_BY_ME" );
     }


     /**
      * Gets the framework's folder item representation of the user's SharedByMe
      * folder.
      * 
      * @throws ServiceException
      * @throws DataException
      */
     public static FolderItem getUsersSharedByMeFolder( BaseFolders framework,
                                                              String userName )
         throws DataException, ServiceException
     {
         String sharedByMeFolderID = getUsersSharedByMeFolderID( userName );
         FolderItem item = FolderItemFactoryUtils.retrieveItemFromIdentifier( framework,
                                            "fFolderGUID:" + sharedByMeFolderID, 0 );
         return( item );
     }


     /**
      * Returns the definitive id to reference the user's SharedWithMe folder
      * 
      * @param userName
      * @return The definitive id to reference the user's SharedWithMe folder
      */
     public static String getUsersSharedWithMeFolderID( String userName )
     {
         return( "FLD_USER:" + userName + ":SHARED_WITH_ME" );
     }


     /**
      * Gets the framework's folder item representation of the user's
      * SharedWithMe folder.
      * 
      * @throws ServiceException
      * @throws DataException
      */
     public static FolderItem getUsersSharedWithMeFolder( BaseFolders framework,
                                                              String userName )
         throws DataException, ServiceException
     {
         String sharedWithMeFolderID = getUsersSharedWithMeFolderID( userName );
         FolderItem item = FolderItemFactoryUtils.retrieveItemFromIdentifier( framework,
                                           "fFolderGUID:" + sharedWithMeFolderID, 0 );
         return( item );
     }


   /**
    * Returns the definitive id to reference the user's favorites container.
    *
    * @return The definitive id to reference the user's favorites container.
    */
  public static String getUsersFavoritesContainerID( String userName )
  {
    return "FLD_USER:" + userName + ":FAVORITES";
  }


  /**
   * Gets the framework's folder item representation of the user's favorites
   * container.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public static FolderItem getUsersFavoritesContainer( BaseFolders framework,
                                                       String userName )
      throws DataException, ServiceException
  {
    // The container is cached on the service per user name, so repeated favorite checks within one
    // service share a single lookup.
    FolderItem item = (FolderItem) framework.m_service.getCachedObject("UsersFavoritesContainer:" + userName);
    if( item == null )
    {
      String favoritesContainerID = getUsersFavoritesContainerID( userName );
      item = FolderItemFactoryUtils.retrieveItemFromIdentifier( framework, "fFolderGUID:" + favoritesContainerID, 0 );
      framework.m_service.setCachedObject("UsersFavoritesContainer:" + userName, item);
    }
    return item;
  }
  
  public static List<FolderItem> getUserFavorites(BaseFolders framework,
                                            String userName) 
  throws DataException, ServiceException
  { 
      // A missing container gives an empty, modifiable list rather than null.
      FolderItem favoritesContainer = getUsersFavoritesContainer(framework, userName);
      if (favoritesContainer == null)
          {
              return new ArrayList<FolderItem>();
          }
      return favoritesContainer.retrieveChildren(0);
  }
  
  /**
   * Gets the folder favorite items for the given user.
   * @param framework
   * @param userName
   * @return
   * @throws DataException
   * @throws ServiceException
   */
  public static DataResultSet getUserFavoriteFolders(BaseFolders framework,
                                             String userName) 
  throws DataException, ServiceException
  {
      // filterFavorites is kept out of the binder while the favorites
      // are retrieved and restored afterwards.
      String filterFavorites = framework.m_binder.getLocal("filterFavorites");
      // filterFavorites is put back only when it was set. The result set is cached per user on the
      // service, so later calls on the same service skip the query.
      framework.m_binder.removeLocal("filterFavorites");
      DataResultSet favorites = (DataResultSet) framework.m_service.getCachedObject("UserFavoriteFolders:" + userName);
      if (favorites == null)
      {
          FolderItem favoritesContainer = getUsersFavoritesContainer(framework, userName);
          if (favoritesContainer == null)
          {
              if (null != filterFavorites)
              {
                  framework.m_binder.putLocal("filterFavorites", filterFavorites);
              }
              return new DataResultSet();
          }
          int flags = 67109888;
          favorites = favoritesContainer.retrieveChildrenAsDataResultSet(flags);
          framework.m_service.setCachedObject("UserFavoriteFolders:" + userName, favorites);
      }
      if (null != filterFavorites)
      {
          framework.m_binder.putLocal("filterFavorites", filterFavorites);
      }
      return favorites;
  }
  
  /**
   * Gets the file favorite items for the given user.
   * @param framework
   * @param userName
   * @return
   * @throws DataException
   * @throws ServiceException
   */
  public static DataResultSet getUserFavoriteFiles(BaseFolders framework,
                                             String userName) 
  throws DataException, ServiceException
  {
      // filterFavorites is kept out of the binder while the favorites
      // are retrieved and restored afterwards.
      String filterFavorites = framework.m_binder.getLocal("filterFavorites");
      // Uses the same caching scheme as getUserFavoriteFolders, with its own cache key and child
      // flags.
      framework.m_binder.removeLocal("filterFavorites");
      DataResultSet favorites = (DataResultSet) framework.m_service.getCachedObject("UserFavoriteFiles:" + userName);
      if (favorites == null)
      {
          FolderItem favoritesContainer = getUsersFavoritesContainer(framework, userName);
          if (favoritesContainer == null)
          {
              if (null != filterFavorites)
              {
                  framework.m_binder.putLocal("filterFavorites", filterFavorites);
              }
              return new DataResultSet();
          }
          int flags = 67110912;
          favorites = favoritesContainer.retrieveChildrenAsDataResultSet(flags);
          framework.m_service.setCachedObject("UserFavoriteFiles:" + userName, favorites);
      }
      if (null != filterFavorites)
      {
          framework.m_binder.putLocal("filterFavorites", filterFavorites);
      }
      return favorites;
  }
  
  /**
   * A document counts as a favorite when QfldChildDocument finds a child with its dDocName
   * directly under the user's favorites container; with no container the answer is false.
   */
  public static boolean isDocumentFavorite(BaseFolders framework,
                                           String dDocName,
                                           String userName)
  throws DataException, ServiceException
  {
    boolean favourite = false;
    FolderItem favouritesContainer = getUsersFavoritesContainer(framework, userName);
    if (favouritesContainer != null)
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("fParentGUID", favouritesContainer.m_id);
        binder.putLocal("dDocName", dDocName);
        ResultSet rset = framework.m_ws.createResultSet("QfldChildDocument", binder);
        if (rset != null && rset.first())
        {
            favourite = true;
        }
    }  
    return favourite;
  }
  

    /**
   * Returns the root folder for all user folders.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public static FolderItem getUsersFolder( BaseFolders framework )
      throws DataException, ServiceException
  {
    return FolderItemFactoryUtils.retrieveItemFromIdentifier( framework, "fFolderGUID:FLD_USERS", 0 );
  }


  /**
   * Returns the root folder of the structure that shows clients of the
   * service.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public static FolderItem getRootFolder(BaseFolders framework)
      throws DataException, ServiceException
  {
    return FolderItemFactoryUtils.retrieveItemFromIdentifier(framework, "fFolderGUID:FLD_ROOT", 0);
  }


  /**
   * Extracts the parent folder's directly provided unique identifier from the binder.
   * Directly provided here means that the identifier needs no further processing
   * beyond its extraction from the binder parameters.
   *
   * @param binder the list of binder parameters.
   * @return The parent identifier contained in the binder or null if no identifier was specified.
   */
  public static String getParentLocationIdentifier(DataBinder binder)
  {
    // Sources are tried in order, and the first non-empty one wins: parent (qualified with the
    // folder type), fParentGUID, fParentPath, parentFolderPath. fParentGUID "F1" gives
    // "fFolderGUID:F1"; fParentPath "/A" gives "path:" plus the path after relative-root
    // processing.
    String parentIdentifier = binder.getLocal("parent");
    if((parentIdentifier != null) && (parentIdentifier.length() > 0))
    {
        return preProcessIdentifier(binder, parentIdentifier, FolderItem.TYPES[1]);
    }
    String parentGUID = binder.getLocal("fParentGUID");
    if ((parentGUID != null) && (parentGUID.length() > 0))
    {
      return "fFolderGUID:" + parentGUID;
    }
    String parentPath = binder.getLocal("fParentPath");
    if ((parentPath != null) && (parentPath.length() > 0))
    {
        parentPath = processPathForRelativeRoot(binder, parentPath);
        return "path:" + parentPath;
    }
    parentPath = binder.getLocal("parentFolderPath");
    if ((parentPath != null) && (parentPath.length() > 0))
    {
        parentPath = processPathForRelativeRoot(binder, parentPath);
        return "path:" + parentPath;
    }
    return null;
  }


    /**
     * Extracts the target parent folder's directly provided unique identifier from the binder.
     * Directly provided here means that the identifier needs no further processing beyond 
     * its extraction from the binder parameters.
     * 
     * @param binder the list of binder parameters.
     * @return The target/parent identifier contained in the binder or null if no identifier 
     *         was specified.
     */
    public static String getTargetLocationIdentifier(DataBinder binder)
    {
        // Follows the precedence of getParentLocationIdentifier with target, fTargetGUID,
        // fTargetPath and targetFolderPath. An fTargetGUID is qualified as fFileGUID when itemType
        // equals FolderItem.TYPES[2] ignoring case, and as fFolderGUID otherwise.
        String targetIdentifier = binder.getLocal("target");
        if((targetIdentifier != null) && (targetIdentifier.length() > 0))
        {
            String itemType = binder.getLocal("itemType");
            return preProcessIdentifier(binder, targetIdentifier, itemType);
        }
        String targetGUID = binder.getLocal("fTargetGUID");
        if((targetGUID != null) && (targetGUID.length() > 0))
        {
            String itemType = binder.getLocal("itemType");
            if((itemType != null) && (itemType.equalsIgnoreCase(FolderItem.TYPES[2])))
            {
                // copy or move Link
                return "fFileGUID:"+targetGUID;
            }
            else
            {
                return "fFolderGUID:"+targetGUID;
            }
        }
        String targetPath = binder.getLocal("fTargetPath");
        if((targetPath != null) && (targetPath.length() > 0))
        {
            targetPath = processPathForRelativeRoot(binder, targetPath);
            return "path:"+targetPath;
        }
        targetPath = binder.getLocal("targetFolderPath");
        if((targetPath != null) && (targetPath.length() > 0))
        {
            targetPath = processPathForRelativeRoot(binder, targetPath);
            return "path:"+targetPath;
        }
        return null;
    }

  
  /**
    * Extracts the destination folder's directly provided unique 
    * identifier from the binder. Directly provided here means that 
    * the identifier needs no further processing beyond its extraction 
    * from the binder parameters.
    *
    * @param binder the list of binder parameters.
    * @return The destination identifier contained in the binder or 
    *         null if no identifier was specified.
    */
   public static String getDestinationLocationIdentifier(DataBinder binder)
   {
     // Same precedence with destination, fDestinationGUID, fDestinationPath and
     // destinationFolderPath; a destination GUID is always qualified as a folder.
     String destinationIdentifier = binder.getLocal("destination");
     if((destinationIdentifier != null) && (destinationIdentifier.length() > 0))
     {
         String itemType = binder.getLocal("itemType");
         return preProcessIdentifier(binder, destinationIdentifier, itemType);
     }
     String destinationGUID = binder.getLocal("fDestinationGUID");
     if ((destinationGUID != null) && (destinationGUID.length() > 0))
     {
       return "fFolderGUID:" + destinationGUID;
     }
     String destinationPath = binder.getLocal("fDestinationPath");
     if ((destinationPath != null) && (destinationPath.length() > 0))
     {
         destinationPath = processPathForRelativeRoot(binder, destinationPath);
         return "path:" + destinationPath;
     }
     destinationPath = binder.getLocal("destinationFolderPath");
     if ((destinationPath != null) && (destinationPath.length() > 0))
     {
         destinationPath = processPathForRelativeRoot(binder, destinationPath);
         return "path:" + destinationPath;
     }
     return null;
   }

  
  /**
    * Extracts the current location identifiers from the binder.
    * Currently location identifiers are files or folders addressable
    * by an identifier in the form fFolderGUID:xxxx, fFileGUID:xxxx
    * or path:/yyy. Commas inside a path are kept as part of the path.
    *
    * @param binder 
    * @return The list of current location identifiers.
    */
   public static List<String> getCurrentLocationIdentifiers(DataBinder binder)
   throws DataException
   {
     // Precedence: item-family identifiers win outright. Otherwise fFileGUID overrides
     // fFolderGUID, and a path value overrides both. Only one identifier type is used, and every
     // resulting element is prefixed with it.
     List<String> identifiersList = new ArrayList<String>();

     // explicitly listed items take precedence
     List<String> itemIdentifiersList = getItemIdentifiersList( binder );
     if( itemIdentifiersList != null && itemIdentifiersList.size() > 0 )
     {
         return itemIdentifiersList;
     }

     // set when the commas in the paths have been substituted
     boolean isAsciiChange = false;

     String identifierType = "";
     String identifiers = "";
     
     /* File Identifiers */

     String fFolderGUIDs = binder.getLocal( "fFolderGUID" );
     
     if (fFolderGUIDs != null && fFolderGUIDs.length() > 0)
     {
       identifierType = "fFolderGUID";
       identifiers = fFolderGUIDs;
     }
     String fFileGUIDs = binder.getLocal("fFileGUID");
     if (fFileGUIDs != null && fFileGUIDs.length() > 0)
     {
       identifierType = "fFileGUID";
       identifiers = fFileGUIDs;
     }
    
     /* Folder Identifiers */

     String paths = binder.getLocal("path");
     
     /* list of indexes in which the ',' is present */
     ArrayList<Integer> list = new ArrayList<Integer>();
     // The position of every comma in the raw path value is recorded so replaceSepAscii can encode
     // the commas before splitting and decode them afterwards. Commas therefore never separate
     // paths, and several paths must be joined with '|'. "/a,b" stays a single path identifier.
     int i = 0; 
     if ( paths != null && paths.length() > 0 )
     {
         while( i < paths.length() ) 
         {
             if( paths.charAt( i ) == ',' )
             {     
                 // add the index in which the comma occur
                list.add( i );
             }
             
             i++;
           }
         }
     
     
     if (paths != null && paths.length() > 0)
     {
       identifierType = "path";
       identifiers = paths;

       // replace the commas by their character code so they are not taken as separators
       String sequence = replaceSepAscii( identifiers, 0, ',', isAsciiChange, list );
       if( !identifiers.equalsIgnoreCase( sequence ) )
       {
           identifiers = sequence;
           isAsciiChange = true;
       }
     }
     identifiersList = parseIdentifiers(identifiers);
     
     if ( isAsciiChange && paths != null && paths.length() > 0)
      { 
         for( int idNo = 0; idNo < identifiersList.size(); idNo++ ) 
         {
             String identifier = identifiersList.get( idNo );
             // put the original commas back
             String seq = replaceSepAscii( identifier, 0, ',', isAsciiChange, list );
             if( !identifiers.equalsIgnoreCase( seq ) )
             {
                 identifier = seq;
                 identifiersList.set( idNo, identifier );
             }
         }
     
      }     
      // Each path element goes through relative-root processing before the type prefix is added,
      // so "/A|/B" gives "path:/A" and "path:/B".
      for (int idNo=0; idNo<identifiersList.size() ; idNo++)
      {
         String identifier = identifiersList.get( idNo );
         if (identifierType.equalsIgnoreCase("path"))
         {
             identifier = processPathForRelativeRoot(binder, identifier);
         }
         identifiersList.set(idNo, identifierType+":"+identifier);
      }
     return identifiersList;
   }
   
   /**
    * Replaces the separator at the given indexes by its character code, or,
    * if flag is set, replaces the character code at the given indexes back
    * by the separator.
    *
    * @param seq the input string
    * @param start the start of the string to keep
    * @param sep the separator character
    * @param flag false to encode the separators, true to decode them
    * @param listOfIndexes list of indexes in which sep is present in the original string
    * @return the resulting string
    */
   public static String replaceSepAscii( String seq, int start, char sep, boolean flag, 
           ArrayList<Integer> listOfIndexes )
   {
       // Encoding (flag false) replaces each listed separator with its decimal character code,
       // "44" for ','; pos grows by the separator's length so later indexes are shifted. "a,b,c"
       // with [1, 3] gives "a44b44c". Decoding (flag true) uses the original indexes, because each
       // earlier replacement has already shrunk the string back: "a44b44c" with [1, 3] gives
       // "a,b,c". A start above 0 drops the characters before it.
       int pos = 0;
       String asciiStr = Integer.toString( sep );   
       
       for ( Integer integer : listOfIndexes )
       {
           int arrayitem = integer;
           if( !flag )
           {     
               // each replacement shifts the following indexes
               seq = seq.substring( start, arrayitem + pos ) + asciiStr + 
                       seq.substring( arrayitem + Character.toString( sep ).length() + pos );
               pos += Character.toString( sep ).length();
           }
           else
           {
               seq = seq.substring( start, arrayitem ) + sep +
                seq.substring( arrayitem + asciiStr.length() );
           }
       }
       return seq;
   }  
   
   /**
    * Given the identifier list, split the string by '|' if present, otherwise
    * by comma, and return the identifiers
    * 
    * @param identifiers
    */
   public static List<String> parseIdentifiers(String identifiers)
   {
     // A '|' anywhere makes it the separator for the whole string, so "a|b,c" gives ["a", "b,c"].
     // Without one, commas separate: "a,b" gives ["a", "b"].
     List<String> identifiersList = new ArrayList<String>();

     if( identifiers.contains("|") ) 
     {
         identifiersList = StringUtils.makeListFromSequence( identifiers, '|', '|', 0 );
     } 
     else
     {
         identifiersList = StringUtils.makeListFromSequence( identifiers, ',', ',', 32 );
     }

     return identifiersList;
   }
   

  /**
   * Given a list of identifiers and a binder that contains the qualifier
   * to use as default uses the default qualifier to preprocess the binder
   * returns the preProcessed identifiers list
   * 
   * @param identifiers List of identifiers each of which has to be preprocessed
   * @param binder the binder that contains the qualifier to use
   */
  public static List<String> preProcessIdentifiers(List<String> identifiers, 
                                                  DataBinder binder)
  
  {
    // Keeps order and drops duplicates after qualification, so ["x", "fFolderGUID:x"] with no
    // itemType collapses to ["fFolderGUID:x"].
    String itemType = binder.getLocal("itemType");
    List<String> processedIdentifiers = new ArrayList<String>();
    for( String identifier :identifiers)
    {
      identifier = preProcessIdentifier(binder, identifier, itemType);
      if(!processedIdentifiers.contains(identifier))
        {
          processedIdentifiers.add(identifier);
        }
    }
    return processedIdentifiers;
  }
  
  /**
   * Ensures the given identifier is qualified with the correct
   * qualifier if it is not imported with the path coordinate option.
   * If the given identifier does not have a qualifier, the qualifier
   * suggested in the itemType string is used.
   *
   * Note that this routine can generate inconsistent identifiers that
   * may be incompatible with certain methods in which the identifier is
   * used.
   *
   * @param identifier
   * @param itemType
   * @return the qualified identifier
   */
  public static String preProcessIdentifier(DataBinder binder,
      String identifier, String itemType)
  {
    //process empty identifiers as is
    if ((identifier == null) || (identifier.length() == 0))
    {
      return identifier;
    }
    // if the path qualifier is present, then, the part after the colon
    // should be considered for relative root processing
    if (identifier.startsWith("path:"))
      {
        // The path part is rewritten first, so even an already qualified path identifier goes
        // through relative-root processing.
        String path = identifier.substring("path:".length());
        path = processPathForRelativeRoot(binder, path);
        identifier = "path:" + path;
      }
  
    // if the qualifier is present then return as is.
    if (hasValidQualifier(identifier) == true)
    {
       return identifier;
    }
  
    // if no qualifier is present, apply the
    // best guess to the qualifier
    if((itemType == null) || (itemType.length() == 0))
    {
      itemType = FolderItem.TYPES[1];
    }

    if(itemType.equalsIgnoreCase(FolderItem.TYPES[1]))
    {
      identifier = "fFolderGUID:" + identifier;
    }

    if(itemType.equalsIgnoreCase(FolderItem.TYPES[2]))
    {
      identifier = "fFileGUID:" + identifier;
    }

    if(itemType.equalsIgnoreCase(FolderItem.TYPES[3]))
    {
      identifier = "dDocName:" + identifier;
    }
    return identifier;

  } // preProcessIdentifier

  
  /*
   * Checks to see if the passed in item identifer has a qualifier.
   * fFileGUID:, fFolderGUID:, or path:
   * 
   * @param identifier
   * 
   * @return true if the qualifier is present, false otherwise. 
   */
  public static boolean hasValidQualifier(String identifier)
  {
    // no special validation is being done here
    // since this routine is applied for resultant identifiers.
    if (identifier.startsWith("fFolderGUID:") ||
        identifier.startsWith("fFileGUID:") || 
        identifier.startsWith("path:"))
     {
       return true;
     }
    return false;
  }// hasValidQualifier(identifier)

  /**
   * Given a path, this routine runs the processPathForRelativeRoot
   * filter to process the path to account for the
   * user's relative root before handing it back.
   *
   * If there is an error in the process, the routine returns the path as is.
   *
   * @param binder
   * @param path
   * @return String
   */
  public static String processPathForRelativeRoot(DataBinder binder,
                                                    String path)
  {
    // A binder local doSupportRelativeRoot, when present, overrides the server setting of the same
    // name, which defaults to true. False returns the path untouched.
    boolean doSupportRelativeRoot =
        SharedObjects.getEnvValueAsBoolean("doSupportRelativeRoot", true);
    doSupportRelativeRoot =
        DataBinderUtils.getBoolean(binder, "doSupportRelativeRoot",
                                   doSupportRelativeRoot);
    if (doSupportRelativeRoot == false)
    {
      return path;
    }
    try
    {
      // The path is handed to the processPathForRelativeRoot filter through a binder local of the
      // same name, run on the system workspace with a dummy service, and read back from that
      // local; the local stays in the caller's binder afterwards. Any failure is logged and the
      // path as it stood is returned.
      Workspace workspace = WorkspaceUtils.getWorkspace("system");
      Service service =
        FoldersServiceUtils.createDummyService(binder, workspace);
      binder.putLocal("processPathForRelativeRoot", path);
      PluginFilters.filter("processPathForRelativeRoot", workspace, binder,
          service);
      // if there was a change, this routine would have updated it
      path = binder.getLocal("processPathForRelativeRoot");
    }
    catch (Exception e)
    {
      String errorMsg =
          LocaleUtils.encodeMessage("csFldFailedRelativeRoot", null, path);
      // only log the error and go on with the path as is
      Report.error("frameworkfolders", errorMsg, e);
    }
    return path;
  }  

  /**
   * Localizes the given result set, converting the date formats.
   * 
   * @param inputRset input result set that contains the field data
   * @return The resultset contains the localized result.
   **/
  public static DataResultSet localizeResultset(BaseFolders framework, DataResultSet inputRset)
  {
    DataBinder binder = framework.m_binder;
    Service service = framework.m_service;
    // Localization runs on a locale-equivalent binder created from the framework binder, holding
    // this result set under a private name, with database date conversion turned on. The localized
    // set is then read back from that binder.
    DataBinder binderForLocalization = binder.createLocaleEquivalentDataBinder();
    binderForLocalization.addResultSet("localizeResultSet", inputRset);
    DataBinderLocalizer localizer = new DataBinderLocalizer(binderForLocalization, service);
    binderForLocalization.m_convertDatabaseDateFormats = true;

    localizer.localizeBinder(11);
    inputRset = (DataResultSet)binderForLocalization.getResultSet("localizeResultSet");

    return inputRset;
  }

    /**
     * Computes the client URL of the web viewable file of the document
     * described by the binder. Returns an empty string if the processing
     * state is C or F.
     * 
     * @param binder
     * @param context
     * @param isAbsolute
     * @return document url from DataBinder
     * @throws DataException
     * @throws ServiceException
     */
    public static String computeDocUrl(DataBinder binder, ExecutionContext context, boolean isAbsolute) throws DataException, ServiceException
    {
      // The URL is empty when dProcessingState is C or F. Otherwise the file store builds a
      // descriptor for the webViewableFile rendition from the binder, after RenditionId is written
      // into it, and returns its client URL, absolute when isAbsolute is true.
      String procState = binder.get("dProcessingState", true);
      
      String url = "";
      boolean isUrl = !procState.equals("C") && !procState.equals("F");
      if (isUrl == true)
      {
        JaldeTro fs = JaldeTroLoader.initFileStore(context);
        binder.putLocal("RenditionId", "webViewableFile");
 
        IdcFileDescriptor d = fs.createDescriptor(binder, null, context);
        HashMap fsArgs = new HashMap();
        fsArgs.put("useAbsolute", isAbsolute?"1":"0");
        url = fs.getClientURL(d, null, fsArgs, context);
      }
      return url;
    }
    
    /**
     * Computes the client URL of the web viewable file of the document
     * described by the result set.
     * 
     * @param dataRset
     * @param context
     * @param isAbsolute
     * @return document url from DataResultSet
     * @throws DataException
     * @throws ServiceException
     */
    public static String computeDocUrl(DataResultSet dataRset, ExecutionContext context, boolean isAbsolute) throws DataException, ServiceException
    {
      // The result set is placed in a fresh binder under DocumentResultSet so the binder-based
      // overload can look up its fields.
      DataBinder binder = new DataBinder();
      binder.addResultSet("DocumentResultSet", dataRset);
      return computeDocUrl(binder, context, isAbsolute);
    }
    
    /* 
     * Converts the query into a where clause using the DATABASE search engine. 
     */
    public static String parseQuery(BaseFolders framework, String query) throws DataException, ServiceException
    {
      // CommonSearchConfig is cached on the service under that name, so repeated calls share one
      // instance.
      Service service = framework.m_service;
      DataBinder binder = framework.m_binder;

      // Load and prepare the metadata search
      CommonSearchConfig csc = (CommonSearchConfig)service.getCachedObject("CommonSearchConfig");
      if(csc == null)
      {
        csc = SearchIndexerUtils.getCommonSearchConfig(service);
        service.setCachedObject("CommonSearchConfig", csc);
      }

      // Need to change the search engine
      String savedEngineName = csc.getCurrentEngineName();
      csc.setCurrentConfig("DATABASE");

      SearchLoader.retrieveSearchDesign("DATABASE.METADATA");

      csc.prepareQueryText(query,
                           binder,
                           service);
      csc.fixUpAndValidateQuery(query, 
                                binder, 
                                service);

      String whereClause = binder.getLocal("QueryText");
      csc.setCurrentConfig(savedEngineName);

      return whereClause;
    }

    /*
     * Validates the query text format for a search against frameworkfolder content.
     */
    public static boolean validateQueryTextFormat(String query) throws DataException, ServiceException
    {
      Report.trace("frameworkfolders", "validating QuertText : " + query, null);
      // A query must match whole: clauses joined by <and> or <or>, each optionally in parentheses.
      // A clause is field <substring|contains|matches|starts|ends> `value`; <not> then the same
      // without <contains>; field >, >=, < or <= with a backticked m/d/yyyy h:mm am|pm date; or
      // text between <qsch>, <isch>, <ftx> or <usch> tags. "dDocTitle <substring> `abc` <and>
      // dInDate >= `1/2/2020 3:04 pm`" matches.
      String fieldNameRegEx = "(?i)[a-z0-9_]+\\s*";
      String operatorRegEx = "(?i)<(substring|contains|matches|starts|ends)>\\s*";
      String fieldValueRegEx = "`.*`\\s*";
      String conjunctionRegEx = "(?i)<(and|or)>\\s*";

      String notConjunctionRegEx = "(?i)<not>\\s*";
      String notOperatorsRegEx = "(?i)<(substring|matches|starts|ends)>\\s*";

      String comparatorRegEx = "(>|>=|<|<=)\\s*";

      String searchBeginRegex = "(?i)<(qsch|isch|ftx|usch)>\\s*";
      String searchEndRegex = "(?i)<\\/(qsch|isch|ftx|usch)>\\s*";
      String searchFieldValueRegEx = ".*\\s*";

      String fullTextSearchClauseRegEx = "\\(*" + searchBeginRegex + searchFieldValueRegEx + searchEndRegex + "\\)*";
      String regularOperatorsClauseRegEx = "\\(*" +fieldNameRegEx + operatorRegEx + fieldValueRegEx + "\\)*";
      String notOperatorsClauseRegEx = "\\(*" + notConjunctionRegEx + "\\)*" + "\\(*"+fieldNameRegEx+notOperatorsRegEx+fieldValueRegEx + "\\)*";

      String datePatternRegEx = "((0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/([12]\\d{3}|\\d{2}))";
      String timePatternRegEx = "((1[012]|[1-9]):[0-5][0-9](:[0-5][0-9])?(\\s)?(?i)(am|pm))";
      String dateFieldValueRegEx = "`\\s*" + datePatternRegEx +"\\s*" + timePatternRegEx + "`\\s*";
      String dateClauseRegEx ="\\(*" + fieldNameRegEx + comparatorRegEx + dateFieldValueRegEx + "\\)*";

      String clauseRegEx = "(" + notOperatorsClauseRegEx + "|" + dateClauseRegEx + "|" + regularOperatorsClauseRegEx + "|" + fullTextSearchClauseRegEx + ")";
      String queryRegEx = clauseRegEx +"(" + conjunctionRegEx + clauseRegEx + ")*";

      return Pattern.matches(queryRegEx, query);
    }
    
  /**
   * Checks if a <code>FlagMarkSubscribed</code> has been set in <code>binder</code>
   * 
   * @param binder The <code>DataBinder</code> whose flag value is to be checked
   * @parameter service the service context associated to the binder
   * @return The value of the flag(true or false) from the binder,
   *         if it exists. Returns false otherwise.
   */
  public static boolean isFlagMarkSubscribedSet(DataBinder binder, Service service)
  {
    // Marking is also off for a service that is not logged in, whatever the binder says; a null
    // service skips that check.
    boolean isSet = isFlagSet(binder, service, "doMarkSubscribed");
    if( (service != null) && (!service.isLoggedIn()))
    {
      isSet = false;
    }
    return isSet;
  }

  /**
   * Checks if a <code>FlagMarkFavorites</code> has been set in <code>binder</code>
   * 
   * @param binder The <code>DataBinder</code> whose flag value is to be checked
   * @parameter service the service context associated to the binder
   * @return The value of the flag(true or false) from the binder,
   *         if it exists. Returns false otherwise.
   */
  public static boolean isFlagMarkFavoritesSet(DataBinder binder, Service service)
  {
    // Applies the same login rule as isFlagMarkSubscribedSet to doMarkFavorites.
    boolean isSet = isFlagSet(binder, service, "doMarkFavorites");
    if( (service != null) && (!service.isLoggedIn()))
    {
      isSet = false;
    }
    return isSet;
  }
  
  /**
   * Checks if a <code>FlagRetrieveDocumentURL</code> has been set in <code>binder</code>
   * 
   * @param binder The <code>DataBinder</code> whose flag value is to be checked
   * @parameter service the service context associated to the binder
   * @return The value of the flag(true or false) from the binder,
   *         if it exists. Returns false otherwise.
   */
  public static boolean isFlagRetrieveDocumentURLSet(DataBinder binder, Service service)
  {
    return isFlagSet(binder, service, "doRetrieveDocumentURL");
  }

  /**
   * Checks if a <code>FlagRetrieveUniqueLinks</code> has been set in <code>binder</code>
   * 
   * @param binder The <code>DataBinder</code> whose flag value is to be checked
   * @parameter service the service context associated to the binder
   * @return The value of the flag(true or false) from the binder,
   *         if it exists. Returns false otherwise.
   */
  public static boolean isFlagRetrieveUniqueLinksSet(DataBinder binder, Service service)
  {
    return isFlagSet(binder, service, "doRetrieveUniqueLinks");
  }
 
  /**
   * Checks if a <code>FlagComputePermissions</code> has been set in <code>binder</code>
   *
   * @param binder The <code>DataBinder</code> whose flag value is to be checked
   * @parameter service the service context associated to the binder
   * @return The value of the flag(true or false) from the binder,
   *         if it exists. Returns false otherwise.
   */
  public static boolean isFlagComputePermissionsSet(DataBinder binder, Service service)
  {
    return isFlagSet(binder, service, "computePermissions");
  }
  /**
   * Checks if a <code>FlagFolderPathInSearchResults</code> has been set in <code>binder</code>
   *
   * @param binder The <code>DataBinder</code> whose flag value is to be checked
   * @parameter service the service context associated to the binder
   * @return The value of the flag(true or false) from the binder,
   *         if it exists. Returns false otherwise.
   */
  public static boolean isFlagFolderPathInSearchResultsSet(DataBinder binder, Service service)
  {
    return isFlagSet(binder, service, "FolderPathInSearchResults");
  }

 /**
   * Checks if a <code>FlagIsWebdavRequestSet </code> has been set in <code>binder</code>
   *
   * @param binder The <code>DataBinder</code> whose flag value is to be checked
   * @parameter service the service context associated to the binder
   * @return The value of the flag(true or false) from the binder,
   *         if it exists. Returns false otherwise.
   */
  public static boolean isFlagIsWebdavSet(DataBinder binder, Service service)
  {
    return isFlagSet(binder, service, "IsWebdav");
  }
  /**
   * Gets the value of a flag from the DataBinder.
   * 
   * @param binder The <code>DataBinder</code> containing the flag
   * @parameter service the service context associated to the binder
   * @param flag The flag whose value is to be obtained
   * @return The value of the flag, false if it does not exist.
   */
  public static boolean isFlagSet(DataBinder binder, Service service, String flag)
  {
    // The service argument is not consulted, and a missing flag reads as false.
    boolean isFlagSet = DataBinderUtils.getBoolean(binder, flag, false );
    // the flag is not removed, it may be needed by other services in the call
    return isFlagSet;
  }
 
  /**
   * Checks if the <code>fIsFavorite</code> FieldInfo exists in <code> inputResultSet</code>.
   * 
   * @param inputResultSet The <code>DataResultSet</code> containing the field info
   * @return The FieldInfo is <code>FieldInfo</code> exists.
   */
  public static FieldInfo getFieldInfoFavorites(DataResultSet inputResultSet)
  {
    // The result of getFieldInfo is not kept, so a FieldInfo object comes back whether or not the
    // field exists; it is filled from the result set only when the field is found.
    FieldInfo fieldInfo = new FieldInfo();
    inputResultSet.getFieldInfo("fIsFavorite", fieldInfo);
    return fieldInfo;
  }
  
  /**
   * Checks if the <code>fIsInWorkflowQueue</code> FieldInfo exists in
   * <code> inputResultSet</code>.
   * 
   * @param inputResultSet The <code>DataResultSet</code> containing the field
   *          info
   * @return The FieldInfo is <code>FieldInfo</code> exists.
   */
  public static FieldInfo getFieldInfoWorkflow(DataResultSet inputResultSet)
  {
    FieldInfo fieldInfo = new FieldInfo();
    inputResultSet.getFieldInfo("fIsInWorkflowQueue", fieldInfo);
    return fieldInfo;
  }


  /**
   * Checks if the filePermission field exists
   * @param inputResultSet
   * @return
   */
  public static FieldInfo getFieldInfoFilePermissions( DataResultSet inputResultSet )
  {
    FieldInfo fieldInfo = new FieldInfo();
    inputResultSet.getFieldInfo( "filePermissions", fieldInfo );
    return( fieldInfo );
  }

  /**
   * Checks if the folderPermissions field exists
   * @param inputResultSet
   * @return
   */
  public static FieldInfo getFieldInfoFolderPermissions( DataResultSet inputResultSet )
  {
    FieldInfo fieldInfo = new FieldInfo();
    inputResultSet.getFieldInfo( "folderPermissions", fieldInfo );
    return( fieldInfo );
  }

  /**
   * Checks if the URL field exists
   * @param inputResultSet
   * @return
   */
  public static FieldInfo getFieldInfoURL(DataResultSet inputResultSet) 
  {
    FieldInfo fieldInfo = new FieldInfo();
    inputResultSet.getFieldInfo( "URL", fieldInfo );
    return( fieldInfo );
  }

  /**
   * Checks if the <code>folderPath</code> FieldInfo exists in
   * <code> inputResultSet</code>.
   *
   * @param inputResultSet The <code>DataResultSet</code> containing the field
   *          info
   * @return The FieldInfo is <code>FieldInfo</code> exists.
   */
  public static FieldInfo getFieldInfoFolderPath( DataResultSet inputResultSet )
  {
    FieldInfo fieldInfo = new FieldInfo();
    inputResultSet.getFieldInfo( "folderPath", fieldInfo );
    return( fieldInfo );
  }


    /**
     * Checks if the <code>webdavPath</code> FieldInfo exists in
     * <code> inputResultSet</code>.
     * 
     * @param inputResultSet The <code>DataResultSet</code> containing the field
     *          info
     * @return The FieldInfo is <code>FieldInfo</code> if exists.
     */
    public static FieldInfo getFieldInfoWebdavPath( DataResultSet inputResultSet )
    {
        FieldInfo fieldInfo = new FieldInfo();
        inputResultSet.getFieldInfo( "webdavPath", fieldInfo );
        return( fieldInfo );
    }


  /**
   * Adds the <code>fIsSubscribed</code> FieldInfo.
   * 
   * @param inputResultSet The <code>DataResultSet</code> to which the field
   *          is to be added
   * @return The FieldInfo.
   */
  public static FieldInfo addFieldSubscribed(DataResultSet inputResultSet)
  {
    return addField(inputResultSet, "fIsSubscribed");
  }

  /**
   * Adds the <code>fIsFavorite</code> FieldInfo.
   * 
   * @param inputResultSet The <code>DataResultSet</code> to which the field
   *          is to be added
   * @return The FieldInfo.
   */
  public static FieldInfo addFieldFavorites(DataResultSet inputResultSet)
  {
    return addField(inputResultSet, "fIsFavorite");
  }

  /**
   * Adds the <code>fIsInWorkflowQueue</code> FieldInfo.
   * 
   * @param inputResultSet The <code>DataResultSet</code> to which the field
   *          is to be added
   * @return The FieldInfo.
   */
  public static FieldInfo addFieldWorkflow(DataResultSet inputResultSet)
  {
    return addField(inputResultSet, "fIsInWorkflowQueue");
  }

  /**
   * Adds the <code>filePermissions</code> FieldInfo.
   * @param inputResultSet 
   * @return
   */
  public static FieldInfo addFieldFilePermissions( DataResultSet inputResultSet )
  {
    return( addField( inputResultSet, "filePermissions" ) );
  }

  /**
   * Adds the <code>folderPermissions</code> FieldInfo.
   * @param inputResultSet 
   * @return
   */
  public static FieldInfo addFieldFolderPermissions( DataResultSet inputResultSet )
  {
    return( addField( inputResultSet, "folderPermissions" ) );
  }

  /**
   * Adds the <code>URL</code> FieldInfo.
   * @param inputResultSet 
   * @return
   */
  public static FieldInfo addFieldURL( DataResultSet inputResultSet )
  {
    return( addField( inputResultSet, "URL" ) );
  }


  /**
   * Adds the <code>folderPath</code> FieldInfo.
   *
   * @param inputResultSet The <code>DataResultSet</code> to which the field
   *          is to be added
   * @return The FieldInfo.
   */
  public static FieldInfo addFieldFolderPath( DataResultSet inputResultSet )
  {
    return( addField( inputResultSet, "folderPath" ) );
  }


    /**
     * Adds the <code>fParentPath</code> FieldInfo.
     *
     * @param inputResultSet The <code>DataResultSet</code> to which the field
     *          is to be added
     * @return The FieldInfo.
     */
    public static FieldInfo addFieldParentPath( DataResultSet inputResultSet )
    {
        return( addField( inputResultSet, "fParentPath" ) );
    }


  /**
   * Adds the <code>webdavPath</code> FieldInfo.
   *
   * @param inputResultSet The <code>DataResultSet</code> to which the field
   *          is to be added
   * @return The FieldInfo.
   */
  public static FieldInfo addFieldWebdavPath( DataResultSet inputResultSet )
  {
    return( addField( inputResultSet, "webdavPath" ) );
  }

    /**
     * Adds a field named <code>fDisplayName</code> that represents the 
     * localized folder name.
     * 
     * @param inputResultSet The <code>DataResultSet</code> to which the 
     *        field is to be added
     * @return The FieldInfo.
     */
    public static FieldInfo addFieldFolderNameLocalized( DataResultSet inputResultSet )
    {
        return( addField( inputResultSet, "fDisplayName" ) );
    }

    
    /**
     * Adds a field named <code>fDisplayDescription</code> that represents 
     * the localized folder description.
     * 
     * @param inputResultSet The <code>DataResultSet</code> to which the 
     *        field is to be added
     * @return The FieldInfo.
     */
    public static FieldInfo addFieldFolderDescLocalized( DataResultSet inputResultSet )
    {
        return( addField(inputResultSet, "fDisplayDescription" ) );
    }

/**
* Adds the FieldInfo with the given field name if it does not exist.
* 
* @param inputResultSet The <code>DataResultSet</code> to which the field
* 	 is to be added
* @return The FieldInfo.
*/
  public static FieldInfo addField(DataResultSet inputResultSet, String fieldName)
  {
    // Delegates to the FieldInfo overload, so an existing field keeps its current definition.
    FieldInfo fieldInfo = new FieldInfo();
    fieldInfo.m_name = fieldName;
    
    fieldInfo = addField(inputResultSet, fieldInfo);
    return fieldInfo;
  }
  
/**
* Adds the FieldInfo if it does not exist.
* 
* @param inputResultSet The <code>DataResultSet</code> to which the field
* 	 is to be added
* @return The FieldInfo.
*/
  public static FieldInfo addField(DataResultSet inputResultSet, FieldInfo fieldInfo)
  {
    // getFieldInfo both tests for the field and, when found, fills fieldInfo from the existing
    // definition. Only a missing field is merged in, as a single-element Vector with merge flags
    // 3. The same FieldInfo is returned either way, so callers can write through its m_index.
    if (inputResultSet.getFieldInfo(fieldInfo.m_name, fieldInfo) == false)
    {
      Vector fields = new Vector();
      fields.addElement(fieldInfo);
      // add the field
      inputResultSet.mergeFieldsWithFlags(fields, 3);
    }
    return fieldInfo;
  }

    /**
     * Calculates the dDocName for the copy of a file.
     * <p>
     * In case of ReviseDuplicates, the dDocName of the existing target file is
     * returned and put into ReviseDuplicatesDocName.
     * If auto-numbering is enabled, null is returned.
     * Otherwise the 'Copy_of_' prefix is added to the old doc name. In case this doc name
     * is already used by another document, 'Copy(1)_of_' etc. is used. If the result exceeds
     * the maximum length, auto-numbering is enabled in the binder and null is returned.
     *
     * @param ws
     * @param binder
     * @param source
     * @param target
     * @param sourceFlags
     * @param targetFlags
     * @param oldDocName
     * @return String for the document name, or null
     * @throws DataException
     */
    public static String calculateCopyFileContentID(Workspace ws, DataBinder binder, FolderItem source,
            FolderItem target, int sourceFlags, int targetFlags, String oldDocName)
            throws DataException, ServiceException
    {
        // Choices run in order. ReviseDuplicates (bit 0x40 in sourceFlags) reuses an existing
        // target document's name; otherwise configured or requested auto-numbering returns null;
        // otherwise a unique Copy_of_ name is searched for. A name longer than 30 characters
        // switches the binder to auto-numbering and returns null.
        String newDocName = null;

        boolean doReviseDuplicates = (sourceFlags & 0x40) != 0;
        if (doReviseDuplicates)
        {
            // Cleared first so a stale value never survives when no revisable name is found.
            binder.removeLocal("ReviseDuplicatesDocName");

            // An existing file target supplies its own dDocName. For an existing folder target,
            // the folder is searched for a file with the source's published (consumption) name
            // and, failing that, with its contribution name.
            if( target != null && target.m_doesExist && target.m_isLeaf )
            {
                newDocName = target.get("dDocName");
            }
            else if( target != null && target.m_doesExist && !target.m_isLeaf )
            {
                String fileNameFieldName = getFileNameFieldName( "consumption" );
                String fileName = source.get( fileNameFieldName );

                // Check for rename first using the source file's name (consumption)
                //
                DataResultSet existingFile = getExistingFileDataRset(ws, target.m_id, fileName);
                if (existingFile == null || existingFile.isEmpty())
                {
                    // Check for rename based on the source file's name (contribution) if not found using consumption
                    //
                    fileNameFieldName = getFileNameFieldName( "contribution" );
                    fileName = source.get( fileNameFieldName );
                    existingFile = getExistingFileDataRset(ws, target.m_id, fileName);
                }

                if( existingFile != null && !existingFile.isEmpty() )
                {
                    newDocName = existingFile.getStringValueByName("dDocName");
                }
            }

            // An empty dDocName or one exceeding the maxLength cannot be revised
            if (newDocName != null && newDocName.length()>0 && newDocName.length()<= 30)
            {
                binder.putLocal("ReviseDuplicatesDocName", newDocName);
                return newDocName;
            }
         }
            
        // Auto-numbering is on when either the server environment or the binder has an
        // IsAutoNumber value that converts to true.
        boolean isConfigAutoNumber = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("IsAutoNumber"), false);
        boolean isBinderAutoNumber = StringUtils.convertToBool(binder.getAllowMissing("IsAutoNumber"), false);
        if (isConfigAutoNumber || isBinderAutoNumber)
        {
            // we are going to automatically create the dDocName
            return null;
        }
        
        boolean isDocNameUpperCase = false;

        // Only a JdbcWorkspace gets a generated name; with any other workspace newDocName stays
        // null and null is returned. Candidates are upper-cased when the database config maps
        // dDocName to upper case, so the uniqueness query compares like with like.
        if(ws instanceof JdbcWorkspace)
        {
            JdbcWorkspace jdbcws = (JdbcWorkspace)ws;
            JdbcManager jdbcManager = jdbcws.getManager();
            DatabaseConfigData dbConfigData = jdbcManager.getConfig();

            if(dbConfigData.getValueAsBool("UseUpperCaseColumnMap", false) &&
                dbConfigData.isValueUpperCaseNeeded("dDocName"))
            {
                isDocNameUpperCase = true;
            }
            
            DataBinder queryBinder = new DataBinder();
            int counter = 0;
            ResultSet rset;
            // Candidates are "Copy_of_X", then "Copy(1)_of_X", "Copy(2)_of_X" and so on, until
            // QuniqueDocName finds no row. With oldDocName "ABC" and Copy_of_ABC already taken,
            // the result is "Copy(1)_of_ABC".
            while(true)
            {
                if(counter == 0)
                {
                    newDocName = "Copy_of_" + oldDocName;
                }
                else
                {
                    newDocName = "Copy(" + counter + ")_of_" + oldDocName;
                }
    
                if(isDocNameUpperCase)
                {
                    newDocName = newDocName.toUpperCase();
                }
    
                queryBinder.putLocal("dDocName", newDocName);
    
                rset = ws.createResultSet("QuniqueDocName", queryBinder);
                if(rset.isRowPresent() == false)
                {
                    break;
                }
    
                counter ++;
            }
        }

        // 30 characters is the limit applied here; a 25-character oldDocName gives a 33-character
        // Copy_of_ name, so the binder is switched to auto-numbering instead.
        if (newDocName != null && newDocName.length()>30)
        {
            Report.trace("frameworkfolders", "calculateCopyFileContentID - computed DocName '"+newDocName+
                     "' exceeds maxLength.", null);
            newDocName = customizeDocNamePrefix(binder);
        }
        return newDocName;
    }

    /* 
     * Sets the binder fields so that the dDocName is generated
     * automatically with the COPY_OF_CONTENTID_ prefix.
     * 
     * @return null
     */
    private static String customizeDocNamePrefix(DataBinder binder)
    {
        // the next line results in defaulting IsAutoNumber to 1 downstream
        binder.putLocal( "IsAutoNumber", "1");
        // the next line results in defaulting AutoNumberPrefix
        String autoPrefix = "COPY_OF_CONTENTID_";
        binder.putLocal( "AutoNumberPrefix", autoPrefix);
        
        return null;
    }
    
    /**
     * Prepares the environment for a checkin in folder operation
     * prior to executing the standard checkin operation.
     *
     * In checkin folder, the parent folder is computed from the binder
     * parameters. In their absence, the parent of the current file is used,
     * and otherwise the parent folder of the owner file of the
     * specified document name.
     *
     * @param service framework service
     * @param binder DataBinder with parameters for the service
     * @param workspace Workspace used for accessing database information
     */
    public static void prepareCheckinFolderEnvironment( Service service,
                                                        DataBinder binder,
                                                        Workspace workspace )
                       throws DataException,
                              ServiceException
    {
        // Order matters. The parent is first computed from explicit binder or contract parameters,
        // and the current item from the binder. Only if no parent results is it taken from the
        // current file's parent, and only after that from the owner file of dDocName. Each step
        // sets framework.m_parentFolder, which validateCheckinFolderEnvironment later tests.
        BaseFolders framework =
                FoldersServiceUtils.getOrCreateBaseFoldersObject( service );

        /*
         * see if service contract or binder arguments indicate the
         * target folder context explicitly
         */
        framework.calculateParentLocationInformation();
        framework.calculateCurrentLocationInformation(binder, 0);

        if( framework.m_parentFolder == null )
        {
            /*
             * If the currentItem (which is probably a file item) is not null
             * (In the case of a content already existing and a revision is being checked in)
             * use it to get the parent location.
             */
            if( ( framework.m_currentItem != null ) &&
                ( framework.m_currentItem.m_isLeaf ) )
            {
                framework.m_parentFolder = framework.m_currentItem.getParent( 0 );
            }
        }
        
        if( framework.m_parentFolder == null )
        {
            // For a check-in-similar request without dDocName, the name is looked up from dID with
            // QdocNameByID and put into the binder for now. setDocName records this so the value
            // is reset to empty at the end.
            String docName = binder.getLocal( "dDocName" );
            
            boolean isCheckinSimilar = service.isConditionVarTrue( "IsCheckinSimilar" );
            
            boolean setDocName = false;
            if( isCheckinSimilar && 
                ( docName == null || docName.isEmpty() ) )
            {
                /* Check to see if we need to get the corresponding dDocName for the dID */
                String docID = binder.getLocal( "dID" );
                if( docID != null && docID.length() > 0 )
                {
                    ResultSet rset = workspace.createResultSet( "QdocNameByID", binder );
                    docName = rset.getStringValueByName( "dDocName" );
                    binder.putLocal( "dDocName", docName );
                    setDocName = true;
                }
            }
            if( docName != null && docName.length() > 0 )
            {
              // use the parent folder of the owner file of the document
              ResultSet ownerFile = workspace.createResultSet("QfldOwnerFileByDocName", binder );
              DataResultSet ownerFileDrset = new DataResultSet();

              ownerFileDrset.copy( ownerFile );
              boolean doesOwnerFileExists = ownerFileDrset.first();
              if( doesOwnerFileExists )
              {
                  // An fParentGUID that is present but blank is refused when only metadata is
                  // updated, or for a revision (isRev) under a CHECKIN_SEL service. The message
                  // with the service name is passed to the service's createServiceException.
                  String parentGUID = binder.getLocal( "fParentGUID" );
                  if( parentGUID != null && parentGUID.trim().isEmpty()
                      && ( DataBinderUtils.getBoolean( binder, "IsUpdateMetaOnly", false )
                              || (service.getServiceData().m_name.startsWith( "CHECKIN_SEL" )
                              && DataBinderUtils.getBoolean( binder, "isRev", false )) ) )
                      {
                      // an explicitly empty parent folder cannot be updated
                      String  msg = LocaleUtils.encodeMessage( "csFldUnableToUpdateParentFolderEmpty", null, service.getServiceData().m_name );
                      service.createServiceException(null,msg);
                      }
                  // When the first owner row lies under FLD_TRASH and the revision named by dID is
                  // checked out, the cursor moves forward to the row whose fFileGUID equals that
                  // row's fRealItemGUID. The parent of the real item is then used instead of the
                  // trashed shortcut's parent.
                  if( ownerFileDrset.getStringValueByName( "fParentGUID" ).contains( "FLD_TRASH:" ) )
                  {
                      
                      /*
                       * The ownerFileDrset.first() call may be referencing a real item or a shortcut
                       * to an item in trash. For a checked out revision, move to the real item.
                       */
                      String docID = binder.getLocal( "dID" );
                      if( docID != null && !docID.trim().isEmpty() )
                      {    
                          DataBinder args = new DataBinder();
                          args.putLocal( "dID", docID );
                          ResultSet rs = workspace.createResultSet( "QdocID", args );
                          DataResultSet docrs = new DataResultSet();
                          docrs.copy( rs );
                          if( docrs.first() && StringUtils.convertToBool( docrs.getStringValueByName( "dIsCheckedOut" ), false ) )
                          {
                              String realItemGUID = ownerFileDrset.getStringValueByName( "fRealItemGUID" );
                              if( realItemGUID != null && !realItemGUID.trim().isEmpty() )
                              {
                                  while( ownerFileDrset.next() && !ownerFileDrset.getStringValueByName( "fFileGUID" )
                                          .equalsIgnoreCase( realItemGUID ));
                              }
                          }
                      }
                      
                  }
                // The fParentGUID of the row at the cursor becomes the binder's fParentGUID, and
                // the parent location is recalculated from it.
                FieldInfo parentFieldInfo = new FieldInfo();
                ownerFileDrset.getFieldInfo( "fParentGUID", parentFieldInfo );
                  String folderIdentifier = ownerFileDrset.getStringValue( parentFieldInfo.m_index );
      
                  // put the fParentGUID binder parameter
                  binder.putLocal( "fParentGUID", folderIdentifier );
                  framework.calculateParentLocationInformation();
                }
            } 
            
            if(setDocName)
            {
                binder.putLocal( "dDocName", "" );
            }
        }
    }

    /**
     * Validates the environment for a checkin in folder operation.
     *
     * @param service framework service
     * @return boolean true if the parent folder is known, false if not
     */
    public static boolean validateCheckinFolderEnvironment( Service service )
         throws DataException,
                ServiceException
    {
        // Reports whether a parent folder was resolved on this service's framework object,
        // typically by prepareCheckinFolderEnvironment.
        BaseFolders framework =
                FoldersServiceUtils.getOrCreateBaseFoldersObject( service );
        
        if( framework == null )
        {
            return false;
        }

        if( framework.m_parentFolder == null )
        {
            return false;
        }
        
        return true;
    }

    /**
     * Computes the parent path of the owner file of the given dDocName
     *
     * @param cxt
     * @param dDocName
     * @param binder
     * @param ws
     * @return the parent path, or null if it cannot be computed
     * @throws DataException 
     * @throws ServiceException 
     */
    
    public static String getParentPath(ExecutionContext cxt, String dDocName, DataBinder binder, Workspace ws)
						   throws DataException,ServiceException
	{
    	Service service = null;
    	String fParentPath = null;
		String path = null;
		// Outside a service, a dummy service is built from the given binder and workspace. From
		// then on the service's own workspace and binder are used, so the arguments only matter
		// for building that dummy.
		if (!(cxt instanceof Service))
		{
			service = FoldersServiceUtils.createDummyService(binder, ws);
		}
		else
		{
			service = (Service) cxt;
		}
		ws = service.getWorkspace();
		binder = service.getBinder();
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject( service );
		Map args = new HashMap();
		
		args.put("dDocName", dDocName);
		ResultSet rset = ws.createResultSet("QfldOwnerFileByDocName", new MapParameters(args));
		DataResultSet fileInfoResultSet = new DataResultSet();
		if(rset != null)
		    {
		        fileInfoResultSet.copy(rset);
		        // Uses the first owner row. The parent path is the text before the last '/', with
		        // "" mapped to "/": "/A/f.txt" gives "/A" and "/f.txt" gives "/". Returns null
		        // when there is no owner row or no path.
		        if(fileInfoResultSet.first())
		        {
		            FolderItem file =
						     FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, fileInfoResultSet );
						file.m_doesExist = true;
						path = file.getPath();
						if(path!=null)
						{
							String parentPath = path.substring(0,path.lastIndexOf('/'));
							fParentPath = parentPath.length()==0?"/":parentPath;
						}
						 Report.trace("frameworkfolders", "fParentPath computed from DocName " + fParentPath, null);
		        }
		    }
		return(fParentPath);
	}

    /**
     * Gets the appropriate filterType for filterName.
     * @param filterName
     * @param filterType
     * @param binder 
     * @return
     */
    public static boolean getFilterFlag( String filterName, String filterType, DataBinder binder )
    {
        // For FLD_BROWSE the filter value must equal filterType ignoring case, or be exactly "1";
        // filterType "folders" with value "FOLDERS" is filtered. For any other service the value
        // is read as a plain boolean.
        boolean isFiltered = false;
        String idcService = binder.getLocal( "IdcService" );
        if( idcService != null && idcService.equals( "FLD_BROWSE" ) )
        {
            String filter = binder.getLocal( filterName );    
            if( filter != null && 
               ( filter.equalsIgnoreCase( filterType ) || filter.equals( "1" ) ) )
            {
                isFiltered = true;
            }
        }
        else
        {
            isFiltered = DataBinderUtils.getBoolean( binder, filterName, false);
        }
        return( isFiltered );
    }
    
    
    
    /**
     * Takes the given folder identifier and decides whether or not it
     * identifies a built-in(canned) folder.
     * 
     * @param folderID the folder identifier(GUID)
     * @return true if the folder is a built-in folder, false otherwise
     */
    public static boolean isBuiltInFolder(String folderID)
    {
        // Canned folder IDs share the FLD_ prefix, such as FLD_ROOT or FLD_USER:u1:FAVORITES.
        return folderID.startsWith( "FLD_" );
    }
    
    /**
     * Removes each named result set that is present; names that are absent are skipped.
     */
    public static void fldCleanUpBinderAfterCapabilityTest(DataBinder binder, String[] tableList)
    {
        for (String table : tableList)
        {
            if (binder.getResultSet(table) != null)
            {
                binder.removeResultSet(table);
            }
        }
    }
    
    /**
     * 
     * Determines if the set of capabilities that needs to be tested is a doc name or dID 
     * based capability test
     * 
     * @param capabilitiesList
     * @param service
     * 
     * @return boolean flag to indicate doc name or dID based capability testing
     * 
     */
    public static boolean fldValidateTestedCapabilities(List<String> capabilitiesList, Service service)
    {
        // Full testing applies only under FLD_INFO. Under any other service, capabilities outside
        // the eight supported ones are removed from capabilitiesList in place, with i stepped back
        // so the next entry is not skipped. ["MOVE", "FOLLOW"] becomes ["MOVE"] and the method
        // returns true, because MOVE is tested on the document name.
        boolean isTestOnDocName = false;
        for (int i = 0; i < capabilitiesList.size(); i ++)
        {
            String capability = capabilitiesList.get(i);
            boolean allowFullCapabilityTesting = fldAllowFullCapabilityTesting(service);
            if (allowFullCapabilityTesting)
            {
                String [] capabilitiesToTestOnDocName = new String[] {"FILE_DOCUMENT", "UNFILE_DOCUMENT", "MOVE", "COPY", "DELETE", "CHECK_OUT", "CANCEL_CHECK_OUT", "CHECK_IN", "FOLLOW", "UNFOLLOW", "APPROVE", "SIGN_AND_APPROVE", "REJECT"};
                Set<String> capabilitiesToTestOnDocNameSet = new HashSet<String>(Arrays.asList(capabilitiesToTestOnDocName));
                if (capabilitiesToTestOnDocNameSet.contains(capability))
                {
                    isTestOnDocName = true;
                }
            }
            else
            {
                if (!capability.equals("CREATE_CHILD_FOLDER") &&
                     !capability.equals("CREATE_CHILD_DOCUMENT") && !capability.equals("UPDATE_METADATA") &&
                     !capability.equals("DELETE") && !capability.equals("CHECK_IN") &&
                     !capability.equals("PROPAGATE_METADATA") && !capability.equals("MOVE") && !capability.equals("COPY"))
                 {
                     Report.trace("frameworkfolders", "Capability Testing - Removing unsupported capability " + capability + " from the capability list", null);
                     capabilitiesList.remove(i);
                     i--;
                 }
                
                String [] capabilitiesToTestOnDocName = new String[] {"CHECK_IN", "DELETE", "MOVE", "COPY"};
                Set<String> capabilitiesToTestOnDocNameSet = new HashSet<String>(Arrays.asList(capabilitiesToTestOnDocName));
                if (capabilitiesToTestOnDocNameSet.contains(capability))
                {
                    isTestOnDocName = true;
                }
            }
        }
        return isTestOnDocName;
    }
    
    /**
     * 
     * Determines if in the current context, all the non-folder capabilities need to be tested
     * 
     * @param service
     * 
     * @return boolean to indicate if full capability testing needs to be performed
     * 
     */
    public static boolean fldAllowFullCapabilityTesting(Service service)
    {
        String serviceName = service.getServiceData().m_name;
        List<String> allowFullCapabilityTestList = new ArrayList<String>();
        allowFullCapabilityTestList.add("FLD_INFO");
        if (allowFullCapabilityTestList.contains(serviceName))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Reuses the cached item unless this is an internal test. Otherwise the first non-empty binder
     * result set among the file tables (flag 0x800) or the folder tables (flag 0x400) supplies the
     * item. Only when none does is the item loaded by identifier.
     */
    public static FolderItem fldGetFolderItemForCapabilityTest(String identifier,
                                                                 String cachedName,
                                                                 BaseFolders framework,
                                                                  DataBinder binder,
                                                                  Service service,
                                                                  boolean isInternalTest,
                                                                  int flags) throws DataException, ServiceException
    {
        FolderItem item = (FolderItem)service.getCachedObject(cachedName);
        if( item == null || isInternalTest )
        {
          String tableList[] = new String[3];
          
          if ((flags & 0x800) != 0)
          {
              tableList[0] = "ChildFileInfo";
              tableList[1] = "FileInfo";
              tableList[2] = "CachedFileInfo";
          }
          else if ((flags & 0x400) != 0)
          {
              tableList[0] = "ChildFolderInfo";
              tableList[1] = "FolderInfo";
              tableList[2] = "CachedFolderInfo";
          }
          
          ResultSet rset = null;
          for(String table: tableList)
          {
              rset = binder.getResultSet(table);
              if (rset != null && !rset.isEmpty())
                {
                  break;
                }
          }

          if (rset != null && rset.first())
          {
            Parameters params = new DataResultSetIterableOnSimpleParameters((DataResultSet) rset, true);
            item = framework.constructItem( params, flags);
                item.m_doesExist = true;
          }
        }

        if (item == null)
        {
          item = framework.retrieveItemFromIdentifier(identifier, flags);
        }
        return item;
    }
    
    /**
     * Unless a reload is forced, the first binder result set among DOC_INFO, ChildFileInfo,
     * FileInfo and CachedFileInfo that has a row is used. Otherwise the query runs with the single
     * lookupKey and lookupVal pair. Either way the returned set is positioned on its first row.
     */
    public static ResultSet fldGetDocInfoForCapabilityTest( String query,
                                                            String lookupKey,
                                                            String lookupVal,
                                                            boolean isReloadDocInfo,
                                                            DataBinder binder,
                                                            Workspace ws ) throws DataException
    {
        ResultSet rset = null;
        if (!isReloadDocInfo)
        {
            String[] tableList = {"DOC_INFO","ChildFileInfo", "FileInfo", "CachedFileInfo"};
            for( String table : tableList )
            {
                rset = binder.getResultSet( table );
                if( rset != null && rset.first() )
                {
                    break;
                }
            }
          
        }
        if( rset == null || rset.isEmpty() )
        {
            Map args = new HashMap();
            args.put( lookupKey, lookupVal );
            rset = ws.createResultSet( query, new MapParameters( args ) );
            rset.first();
        }

        return( rset );
    }
    
    /**
     * Loads docMeta data into a binder for a particular docName(dDocname)
     * or docID (dID)
     * @param docInfoName - doc info key to set the ResultSet to
     * @param type dDocName or dID
     * @param id - dID or dDocName value, dID is preferred because
     *             dDocName doesn't go to the exact version, where as dID
     *             goes to the exact version requested
     * @param binder - binder to load in the data to
     * @param ws - Workspace to load the metadata with
     * @return true if the data was loaded 
     * @throws ServiceException
     * @throws DataException
     */
    public static boolean loadDocMeta(String docInfoName, 
                                        String type, String id,
                                        DataBinder binder, Workspace ws) 
                          throws ServiceException, DataException
    {
      // Returns false both for an unsupported type and when docInfoName is already present, so
      // false does not mean the document is missing. dDocName selects the latest revision; dID
      // selects the exact one.
      if (!(type.equalsIgnoreCase("dDocName") || type.equalsIgnoreCase("dID")))
      {
        return false;
      }

      ResultSet docInfo = binder.getResultSet(docInfoName);
      if (docInfo != null)
      {
        // docInfo already exists, do nothing
        return false;
      }

      String query = "QdocInfo";

      if (type.equalsIgnoreCase("dDocName"))
      {
        query = "QlatestDocInfoByName";
      }

      Map args = new HashMap();
      args.put(type, id);

      // A non-null query result is stored, and true returned, even when it has no rows.
      docInfo = ws.createResultSet(query, new MapParameters(args) );
      if (docInfo != null)
      {
        DataResultSet drset = new DataResultSet();
        drset.copy(docInfo);
        binder.addResultSet(docInfoName, drset); 
        return true;
      }
      return false;
    }
    /**
     * Special helper function to help discern whether
     * we need to get checkout user information for a dDocName, dID or fFileGUID
     * @param type must be one of dDocName, dID, fFileGUID
     * @param id is either the value for the docName, dID or fFileGUID
     * @param isReloadDocInfo forces the doc info to be reloaded from the database
     * @param binder
     * @param service 
     * @param ws 
     * @return 0 - not checked out, 1 checked out by current user, 2 checked out by another user
     * @throws ServiceException 
     * @throws DataException 
     */
    public static int docCheckoutStatus( String type, String id,
                                 boolean isReloadDocInfo,
                                 DataBinder binder,
                                 Service service,
                                 Workspace ws  ) throws ServiceException, DataException
    {
      // An unsupported type raises csFldIllegalTypeForCheckoutStatus. Each supported type uses its
      // own checkout-user query, which runs only when no binder doc info can be reused.
      if( !( type.equalsIgnoreCase("fFileGUID") || 
             type.equalsIgnoreCase("dDocName") ||
             type.equalsIgnoreCase( "dID")      )   )
      {
        String msg = LocaleUtils.encodeMessage( "csFldIllegalTypeForCheckoutStatus", null );
        throw new ServiceException( msg );
      }

      int status = 0;
      String user = service.getUserData().m_name;
      ResultSet rset = null;
      if( type.equalsIgnoreCase( "dDocName") )
      {
          rset = fldGetDocInfoForCapabilityTest( "QcheckoutUserByDocName",
                                                 type,
                                                 id,
                                                 isReloadDocInfo,
                                                 binder,
                                                 ws );
      }
      else if( type.equalsIgnoreCase( "dID" ) )
      {
          rset = fldGetDocInfoForCapabilityTest( "QcheckoutUserByID",
                                                 type,
                                                 id,
                                                 isReloadDocInfo,
                                                 binder,
                                                 ws );
      }
      else if( type.equalsIgnoreCase( "fFileGUID" ) )
      {
          rset = fldGetDocInfoForCapabilityTest( "QcheckoutUserByFolderGUID",
                                                 type,
                                                 id,
                                                 isReloadDocInfo,
                                                 binder,
                                                 ws );
      }
      
      // The status comes from dCheckoutUser: equal to the current user gives 1, any other
      // non-empty user gives 2, and an empty value, a missing value or no row gives 0.
      if( rset != null && rset.first() )
      {
        String checkOutUser = ResultSetUtils.getValue( rset, "dCheckoutUser" );
        if( checkOutUser != null && checkOutUser.equals( user ) )
        {
          status = 1;
        }
        else if( (checkOutUser != null) && !checkOutUser.isEmpty() && !checkOutUser.equals( user ) )
        {
          status = 2;
        }
      }

      return status;
    }
    
    /**
     * Given a FolderItem, populates the binder fields with the
     * properties of the FolderItem. This is useful if there
     * are some parameters stored in the FolderItem that needs to
     * be copied over into the service Binder for consumption.
     * 
     * To override existing values in the DataBinder, set the
     * the variable doOverride to true. If set to false,
     * it would only merge the item if its row does not exist yet.
     * 
     * @param binder
     * @param item
     * @param doOverride
     * @throws DataException 
     */
    public static void populateItemInfoInBinder(DataBinder binder, FolderItem item, 
                                    boolean doOverride, boolean doPushParameters)
                                    throws DataException 
    {
      // Files use FileInfo keyed by fFileGUID; folders use FolderInfo keyed by fFolderGUID. With
      // an existing non-empty set, doOverride merges the item's row by key (flags 16); without
      // doOverride the merge happens only when no row has the item's id. An absent or empty set is
      // replaced by the item's own result set.
      String resultSetName = "FolderInfo";
      String key = "fFolderGUID";
      if (item.m_isLeaf)
      {
        resultSetName = "FileInfo";
        key = "fFileGUID";
      }
      DataResultSet itemRset = doPushParameters ?
                                  item.constructResultSetPushParameters(binder) :
                                  item.constructResultSet();
      DataResultSet resultSet = (DataResultSet)binder.getResultSet(resultSetName);
      if (resultSet != null && !resultSet.isEmpty())
      {
        if (doOverride)
        {
          resultSet.mergeWithFlags(key, itemRset, 16, 0);
        }
        else
        {
          FieldInfo keyInfo = new FieldInfo();
          resultSet.getFieldInfo(key, keyInfo);
          Vector existingRow = resultSet.findRow(keyInfo.m_index, item.m_id);
          if (existingRow == null || existingRow.size() == 0)
          {
            resultSet.mergeWithFlags(key, itemRset, 16, 0);
          }
        }
      }
      else
      {
        resultSet = itemRset;
        binder.addResultSet(resultSetName, resultSet);
      }
    }
    
    /**
     * This function checks whether the passed FolderItem is a broken shortcut
     * or not. The definition of a "Broken Shortcut" is the following:
     * 
     * 1. Author Delete is turned on AND: 
     * 2. The folder item is a shortcut AND: 
     * 3. The folder item belongs to the current user AND: *
     * 4. The original file is either in trash or has been deleted
     * 
     * @param framework
     * @param currentItem
     * @return true or false depending on whether or not the item proves "Broken
     *         Shortcut" conditions
     * @throws ServiceException
     * @throws DataException
     */
    public static boolean isBrokenShortcut(BaseFolders framework, FolderItem currentItem)
                          throws ServiceException, DataException
    {
      // Applies only when AuthorDelete is on. A stored fIsBrokenShortcut of "1" is trusted.
      // Otherwise a shortcut owned by the current user is broken when its target cannot be loaded
      // and the shortcut has no permissions, or when the target exists but is unreadable; only the
      // unreadable case is stored on the item.
      boolean isBrokenShortcut = false;

      // Checks if authorDelete is turned ON
      if (SharedObjects.getEnvValueAsBoolean( "AuthorDelete", false ))
      {
        // If we already know if this folder item is a broken shortcut, then just
        // return the status
        String brokenShortcutValue = currentItem.getFieldValue("fIsBrokenShortcut");
        if ((brokenShortcutValue != null) && (brokenShortcutValue.equals("1")))
        {
          isBrokenShortcut = true;
        }
        else
        // If not known already, then we now do some checks
        {
          // Checks if it is a shortcut
          if (currentItem.isShortcut())
          {
            // Checks if it is your shortcut (filter out the others)
            UserData userData = framework.m_service.getUserData();
            String owner = currentItem.getFieldValue("fOwner");
            if ((owner != null) && (owner.length() > 0) && (owner.equals(userData.m_name)))
            {
              FolderItem target = currentItem.getTarget(256);
              if (target == null)
              {
                // It was null, which means that either the original is deleted, or
                // are authors can no longer see the original
                int docPermissions = currentItem.getPermissions(0);
                if (docPermissions == 0)
                {
                  isBrokenShortcut = true;
                }
              }
              // Target is not null, so check if we can still read the original
              else
              {
                if (!target.hasReadPermissions(0))
                {
                  isBrokenShortcut = true;
                  currentItem.setFieldValue("fIsBrokenShortcut", "1");
                }
              }
              // End of target check
            }
            // End of owner check
          }
          // End of shortcut check
        }
        // End of broken shortcut already known check
      } // end of authorDeleteCheck

      // Any non-broken outcome clears fIsBrokenShortcut to an empty string, so a stale "1" cannot
      // survive, for instance when AuthorDelete is off.
      if (!isBrokenShortcut)
      {
        // Set to the empty string to make sure the current FolderItem is not compromised
        currentItem.setFieldValue("fIsBrokenShortcut", "");
      }
      return isBrokenShortcut;
    }
    
    /**
     * This helper function sets the relevant totals and whether there are more
     * items in the framework service's binder. The variables
     * are TotalChildItemsCount and hasMoreChildItems.
     * 
     * @param binder
     */
    public static void setItemRetrieveFields(DataBinder binder)
    {
      // In this code, we look at the other fields that are set by the database query
      // that indicate the total number of folders, and total number of items, and
      // whether or not there are additional items for this parent folders
      int totalFolders = DataBinderUtils.getInteger(binder, "TotalChildFoldersCount", 0);
      // 3 folders and 5 files give TotalChildItemsCount "8". hasMoreChildItems is "1" when either
      // the folder or the file query reported more rows.
      int totalFiles = DataBinderUtils.getInteger(binder, "TotalChildFilesCount", 0);
      int totalItems = totalFolders + totalFiles;

      // If there are more folders beyond the limit specified, or if there are
      // more items beyond the limit specified, then we tag the binder with
      // the hasMoreChildItems flag
      boolean hasMoreChildFolders = DataBinderUtils.getBoolean(binder, "hasMoreChildFolders", false);
      boolean hasMoreChildFiles = DataBinderUtils.getBoolean(binder, "hasMoreChildFiles", false);
      boolean hasMoreChildItems = hasMoreChildFolders | hasMoreChildFiles;

      // Now we put the variables into the binder
      binder.putLocal("TotalChildItemsCount", Integer.toString(totalItems));
      binder.putLocal("hasMoreChildItems", hasMoreChildItems?"1":"0");

      return; 
    }
    
    /**
     * Helps with loading in extra document information in the folder item
     * from the parameters, if the isLoadExtraDocFields condition is set on
     * the service.
     * 
     * @param item
     * @param params
     * @param cxt
     */
    public static void loadExtraDocFields(FolderItem item, Parameters params, ExecutionContext cxt)
                       throws DataException
    {
      // Only a Service context with isLoadExtraDocFields set copies these five date and user
      // fields. Values are read with getSystem, and null values are skipped.
      if (!(cxt instanceof Service))
      {
        return;
      }
      Service service = (Service) cxt;
      boolean isLoadExtraDocFields = service.isConditionVarTrue("isLoadExtraDocFields");
      if (isLoadExtraDocFields)
      {
          String[] fieldList = {"dDocCreatedDate","dDocLastModifiedDate","dDocCreator",
                                "dDocLastModifier","dDocOwner"};
          for (String key : fieldList)
          {
              String value = params.getSystem(key);
              if (value != null)
              {
                  item.setFieldValue(key, value);
              }
          }
      }
    }
    
    /**
     * 
     * Returns true if the administrator has configured products built on Framework Folders
     * to <i>not</i> inherit the security of their containing folders.
     * 
     * @return configuration setting
     */
    public static boolean isInhibitFolderSecurityOnContent()
    {
        boolean isInhibit = SharedObjects.getEnvValueAsBoolean( 
            "InhibitFolderSecurityOnContent" , false );
        
        return isInhibit;
    }
    
    /**
     * 
     * This helper method takes the mapping table
     * between the Folder column name and the Real
     * column name and sets the value into the binder, indicated
     * by the boolean on which column to put data into
     * 
     * @param rset
     * @param binder
     * @param isFolder
     * 
     */
    public static void setSecurityFieldsInBinder(ResultSet rset, 
                                                             DataBinder binder, 
                                                             boolean isFolder)
    {
      // A missing FldSecurityFieldMapping table leaves the binder unchanged.
      Table fieldMapTable =
        ResourceContainerUtils.getDynamicTableResource( "FldSecurityFieldMapping" );
      if(fieldMapTable == null)
      {
        return;
      }
      
      // Folders read column fFoldersColumn and skip fOwner; content reads fRealColumn and skips
      // dDocAuthor. Every other mapped field is copied from the result set's current row under
      // that same name, with null stored as an empty string.
      int columnIndex = 1;
      String skippedField = "dDocAuthor";
      if(isFolder == true)
      {
        columnIndex = 0;
        skippedField = "fOwner";
      }

      String column, value;
      int numRows = fieldMapTable.getNumRows();
      int[] cols = 
        TableUtils.getIndexList(fieldMapTable, new String[] {"fFoldersColumn", "fRealColumn"});
      for(int fieldNo = 0; fieldNo < numRows; fieldNo ++)
      {
        column = fieldMapTable.getString(fieldNo, cols[columnIndex]);
        if(column.equals(skippedField))
        {
            // the author/owner field is skipped
        }
        else
        {
          // deal with all other fields in the mapping table
          value = rset.getStringValueByName(column);
          if(value == null)
          {
            value = "";
          }
          binder.putLocal(column, value);
        }
      }
    }
    
    /**
     * 
     * This routine checks to see if the folder is a read only system folder
     * for the user (the personal folder is editable if fldEnableEditPersonalFolder
     * is set).
     * 
     * @param folderGUID
     * @param userName
     * @return
     */
    public static boolean isReadOnlySystemFolder(String folderGUID, String userName)
    {
        // && binds tighter than ||, so the personal folder is read-only only while
        // fldEnableEditPersonalFolder is false. FLD_ROOT, FLD_USERS and the user's favorites
        // container are always read-only. "FLD_USER:u1" for user u1 with editing enabled returns
        // false.
        boolean fldEnableEditPersonalFolder =
            SharedObjects.getEnvValueAsBoolean( "fldEnableEditPersonalFolder", false );
            
      return (folderGUID.equals("FLD_ROOT") || 
                    folderGUID.equals("FLD_USERS") || 
                    folderGUID.equals("FLD_USER:"+userName) && !fldEnableEditPersonalFolder ||
                    folderGUID.equals("FLD_USER:"+userName+":FAVORITES"));
    }    
    
    /**
     * 
     * Checks whether the folder is one of the system libraries.
     * 
     * @param folderGUID
     * @return
     * 
     */
    public static boolean isSystemLibrary(String folderGUID)
    {
      return (folderGUID.equals("FLD_CHECKED_OUT_CONTENT") ||
                    folderGUID.equals("FLD_WORKFLOW_CONTENT") ||
                    folderGUID.equals("FLD_EXPIRED_CONTENT") ||
                    folderGUID.equals("FLD_WORK_IN_PROGRESS"));
    }
    
    /**
     *  Checks whether an existing folder has been marked as readOnly among
     *  its folder properties.
     * 
     * @param item The folder to be checked.
     * @return <code>Boolean<code> true if the folder has been marked readOnly,
     *         false otherwise.
     */
    public static boolean isReadOnlyFolder(FolderItem item)
    {
        // A folder counts as read-only only when it is a type-1, non-shortcut item outside query
        // applications, not built in, not a library, and has fIsReadOnly set.
        Boolean isReadOnlyFolder = false;
        
        if ( item != null && 
                item.m_type == 1 &&
                !item.isShortcut() &&
                !item.m_implementors.m_application.contains( "query" ) &&
                !isBuiltInFolder( item.getFieldValue( "fFolderGUID" ) ) &&
                !StringUtils.convertToBool( item.getFieldValue( "fIsLibrary" ), false ) &&
                StringUtils.convertToBool( item.getFieldValue( "fIsReadOnly" ), false ) )
        {
            isReadOnlyFolder = true;
        }
        
        return isReadOnlyFolder;
    }
    
    /**
     * Checks whether the FolderItem is in correct state for marking/unmarking
     * the readOnly folder.
     * 
     * @param binder The binder that receives the error string.
     * @param item The actual FolderItem to be analyzed.
     * @param readOnly The expected readOnly state of the FolderItem
     * @return <code>true</code> is the FolderItem can be marked or unmarked 
     *         readOnly, <code>false</code> otherwise
     * @throws DataException Thrown if an error occurs while reading or writing information 
     *         from or to the database.
     * @throws ServiceException Thrown for errors that are too specific that do not apply to
     *         specific exception already thrown.
     */
    public static boolean canUpdateFolderReadOnly(DataBinder binder, FolderItem item, Boolean readOnly)
        throws DataException, ServiceException
    {
        // Checks run in order and the first failure sets the message: already in the requested
        // state, shortcut, leaf, library or canned folder, query folder, in trash. Marking an
        // already read-only folder fails with csFldReadOnlyFolder. A failure stores
        // UpdateReadOnlyErrorString and returns false; a null item returns false with no message.
        Boolean canMark = true;
        
        IdcMessage msg = null;
        if ( item == null )
        {
            return false;
        }
        
        if ( readOnly && isReadOnlyFolder( item ) )
        {
             msg = new IdcMessage( "csFldReadOnlyFolder",
                                   new Object[] { item.m_displayName } );
        }
        else if ( !readOnly && !isReadOnlyFolder( item ) )
        {
            msg = new IdcMessage( "csFldNotReadOnlyFolder",
                                  new Object[] { item.m_displayName } );
        }
        else if ( item.isShortcut() )
        {
            msg = new IdcMessage( "FolderItem " + item.getQualifiedName() + " is a shortcut",
                                  new Object[0] );
        }
        else if ( item.m_isLeaf )
        {
            msg = new IdcMessage( "FolderItem " + item.getQualifiedName() + " is leaf item",
                                  new Object[0] );        
        }
        else if ( StringUtils.convertToBool( item.getFieldValue( "fIsLibrary" ), false ) ||
                isBuiltInFolder( item.getFieldValue( "fFolderGUID" ) ) )
        {
            msg = new IdcMessage( "FolderItem " + item.getQualifiedName() + " is either a library or a canned folder",
                                  new Object[0] );
        }
        else if ( item.m_implementors.m_application.contains( "query" ) )
        {
            msg = new IdcMessage( "FolderItem " + item.getQualifiedName() + " is related to query folder",
                                  new Object[0] );
        }
        else if ( item.getFieldValue( "fIsInTrash" ).equals( "1" ) )
        {
            msg = new IdcMessage( "FolderItem " + item.getQualifiedName() + " is under trash folder",
                                  new Object[0] );
        }
        
        if( msg != null )
        {
            if( Report.m_verbose )
            {
                Report.trace( "frameworkfolders", 
                              "MarkReadOnly - " + msg, null );
            }
            
            binder.putLocal( "UpdateReadOnlyErrorString", msg.toString() );
            canMark = false;
        }
        return canMark;
    }
    
    /**
     * Checks whether the <code>folderGUID</code> passed in is a user's
     * Favorites folder or not.
     * 
     * @param folderGUID
     * @return <code>true</code> if the folderGUID passed in is a user's
     * favorites folder, <code>false</code> otherwise
     */
    public static boolean isFavoritesFolder(String folderGUID)
    {
        // "FLD_USER:u1:FAVORITES" is a favorites folder; "FLD_USER:u1" is not.
        return ( folderGUID.startsWith("FLD_USER:") &&
                  folderGUID.endsWith(":FAVORITES") );
    }
    
    /**
     * Checks whether the folder represented by the provided folder item corresponds 
     * to a user's Favorites folder or not.
     * 
     * @param item
     * @return <code>true</code> if the folder item describes a user's
     * favorites folder, <code>false</code> otherwise
     */
    public static boolean isFavoritesFolder(FolderItem item)
    {
        if (item == null)
        {
            return false;
        }
        return isFavoritesFolder(item.m_id);
    }

    /**
     * Get the favorite name of the item under user's Favorites folder.
     * 
     * @param item
     * @param service
     * @return <code>null</code> if the item is not in the current user's
     * favorites folder or if the item cannot be found in the current user's
     * favorites folder.
     */
    public static String fldGetFavoriteName( FolderItem item, Service service, Workspace ws  )
        throws DataException, ServiceException
    {
        if( item == null )
        {
            return null;
        }

        // The query and name column depend on the item. Type 1 searches folder shortcuts
        // (fFolderName). Type 2 with an id searches file shortcuts (fFileName). Type 3, or type 2
        // without an id, searches child documents by dDocName.
        String query = "";
        String nameField = "";
        if( item.m_type == 1 )
        {
            query = "QfldChildShortCut";
            nameField = "fFolderName";
        }
        else if( item.m_type == 2 &&
                        item.m_id != null && !item.m_id.isEmpty() )
        {
            query = "QfldChildFileShortCut";
            nameField = "fFileName";
        }
        else if( item.m_type == 3 || 
                ( item.m_type == 2 && ( item.m_id == null || item.m_id.isEmpty() )) )
        {
            query = "QfldChildDocument";
            nameField = "fFileName";
        }

        String userName = service.getUserData().m_name;
        String usersFavoriteContainerID = "FLD_USER:" + userName + ":FAVORITES";
        // Shortcuts are matched by target, so the item's fTargetGUID is used when present and its
        // own id otherwise. The parent is always the current user's favorites container.
        String targetGUID = item.getFieldValue( "fTargetGUID" );
        if( targetGUID == null || targetGUID.isEmpty() )
        {
            targetGUID = item.m_id;           
        }

        DataBinder binder = new DataBinder();
        binder.putLocal( "fTargetGUID", targetGUID );
        binder.putLocal( "fParentGUID", usersFavoriteContainerID );

        if( item.m_type == 3 || 
           ( item.m_type == 2 && ( item.m_id == null || item.m_id.isEmpty() )) )
        {
            binder.putLocal( "dDocName",  item.get( "dDocName" ) );
        }

        ResultSet rset = ws.createResultSet( query, binder );
        if( rset != null && rset.first() && rset.isRowPresent() )
        {
            String name = ResultSetUtils.getValue( rset, nameField );
            return( name );
        }

        return( null );
    }

    /**
     * Get the library guid based on current dID.
     * 
     * This will also do a lookup in the database for the doc info.
     * 
     * @param binder
     * @param ws
     * @return the library guid based on current dID
     * @throws DataException
     */
    public static String fldGetOriginalLibraryGUID( DataBinder binder,
                                                    Workspace ws )
       throws DataException, ServiceException
    {        
        if ( binder == null || ws == null )
        {
            return null;
        }
        
        String libraryGUID = null;
        
        // An existing DOC_INFO result set is preferred. QdocInfo runs only when DOC_INFO is absent
        // and dID is set; null comes back when neither applies.
        ResultSet docInfo = binder.getResultSet( "DOC_INFO" );
        if( docInfo == null && binder.getLocal( "dID" ) != null )
        {
            docInfo = ws.createResultSet( "QdocInfo", binder );
        }
        
        if( docInfo != null )
        {

            libraryGUID = docInfo.getStringValueByName( "xLibraryGUID" );
        }
        
        return libraryGUID;
    }
    

    /**
     * Inserts or Updates library id for a DOCUMENT, using its 'dID'.
     * 
     */
    public static void fldSetLibraryGUID( String dIDList, DataBinder binder, Workspace workspace )
        throws DataException
    {
        // dIDList is comma separated without spaces. Up to BaseFolders.QUERY_EXPRESSION_LIMIT IDs
        // go in one update; longer lists go in chunks of that size plus a final remainder. With
        // limit L and 2L+3 IDs, the update runs three times with L, L and 3 IDs. The binder's dID
        // is overwritten for each chunk.
        String[] dIDArray = dIDList.split(",");
        int len = dIDArray.length;
        
        if ( len <= BaseFolders.QUERY_EXPRESSION_LIMIT )
        {
            binder.putLocal("dID", dIDList);
            workspace.execute("UfldSetLibraryGUID", binder);
        }
        else
        {   
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for ( String dID : dIDArray )
            {
                if ( sb.length() > 0 )
                {
                    sb.append(",");
                }
                sb.append( dID );
                
                i++;
                if ( i == BaseFolders.QUERY_EXPRESSION_LIMIT )
                {
                    binder.putLocal( "dID", sb.toString() );
                    workspace.execute( "UfldSetLibraryGUID", binder );
                    
                    // Reset string builder and count
                    sb.setLength( 0 );
                    i = 0;
                }
            }
            
            // If some currently queued IDs need to be processed
            if ( i != 0 )
            {
                binder.putLocal( "dID", sb.toString() );
                workspace.execute( "UfldSetLibraryGUID", binder );
            }
        }
    }

    /**
     * Executes a service as a nested service, i.e., in its own transaction. This is useful
     * when we need to execute a transaction that cannot be rolled back by the other
     * service. Note even in this case, an error can occur during the postlude or
     * another subsequent event that can trigger a rollback. But this provides
     * an extra layer of safety.
     * 
     * @param parentService
     * @param binder
     * @param serviceName
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public static Service executeNestedService(Service parentService, DataBinder binder, 
                                               String serviceName) 
                              throws DataException, ServiceException
    {
      // Builds a dummy service on the parent's workspace and user data, so the nested call runs as
      // the same user.
      Service nestedService =
          FoldersServiceUtils.createDummyService(binder, parentService.getWorkspace(),
                                                 parentService.getUserData());
      return executeNestedService(parentService, nestedService, binder, serviceName);
    }
    
    /**
     * Executes a service as a nested service, i.e., in its own transaction. This is useful
     * when we need to execute a transaction that cannot be rolled back by the other
     * service. Note even in this case, an error can occur during the postlude or
     * another subsequent event that can trigger a rollback. But this provides
     * an extra layer of safety.
     * 
     * @param parentService
     * @param nestedService
     * @param binder
     * @param serviceName
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public static Service executeNestedService(Service parentService, Service nestedService,
                                DataBinder binder, String serviceName) 
                              throws DataException, ServiceException
    {
      // run filter always, since filters are not run by default for nested services
      try
      {
        // The nested binder reaches the preFldExecuteNestedService filter through the parent's
        // cached object nestedServiceBinder. Filter failures are logged and do not stop execution.
        parentService.setCachedObject("nestedServiceBinder", binder);
        PluginFilters.filter("preFldExecuteNestedService", parentService.getWorkspace(),
                             parentService.getBinder(), parentService);
      }
      catch (Exception e)
      {
        Report.error("frameworkfolders",
            "executeNestedService - Failed to run filter event preFldExecuteNestedService", e);
      }
      // Allow a service to be passed in (this allows one to recycle a "nested" service in a plugin)
      if (nestedService == null)
      {
        nestedService =
          FoldersServiceUtils.createDummyService(binder, parentService.getWorkspace(),
            parentService.getUserData());
      }
      try
      {
        // A binder without an environment inherits the parent's. The condition variables mark the
        // call as internal and allow a nested transaction.
        if ((binder.getEnvironment() == null) || (binder.getEnvironment().size() == 0))
        {
          binder.setEnvironment(parentService.getBinder().getEnvironment());
        }
        nestedService.setConditionVar("IsInvokedInternal", true);
        nestedService.setConditionVar("AlwaysAllowNestedTransactions", true);
        nestedService.executeServiceSimple(serviceName);
        nestedService.setConditionVar("IsInvokedInternal", false);
      }
      finally
      {
        // always copy back the result sets of the nested service into the parent binder.
        DataBinder parentServiceBinder = parentService.getBinder();
        // Result sets from the nested service are copied into the parent binder even when
        // execution fails. A same-named parent set receives the child rows; a JdbcResultSet parent
        // is first copied into a DataResultSet, since the merge is done on a DataResultSet. A name
        // the parent lacks is added directly. Nothing is copied when both services share one
        // binder.
        DataBinder nestedServiceBinder = nestedService.getBinder();
        if ((parentServiceBinder != null) && (nestedServiceBinder != null) &&
            (parentServiceBinder != nestedServiceBinder))
        {
          Enumeration enumRsets = nestedServiceBinder.getResultSetList();
          while (enumRsets.hasMoreElements())
          {
            String resultSetName = (String)enumRsets.nextElement();
            ResultSet parentRset = parentServiceBinder.getResultSet(resultSetName);
            ResultSet childRset = nestedServiceBinder.getResultSet(resultSetName);
            if (parentRset != null && childRset != null && parentRset != childRset)
            {
                if (parentRset instanceof JdbcResultSet)
                {
                    DataResultSet drset = new DataResultSet();
                    drset.copy(parentRset);
                    drset.merge(null, childRset, false);
                    parentServiceBinder.addResultSet(resultSetName, drset);
                }
                else
                {
                    ((DataResultSet)parentRset).merge(null, childRset, false);
                    parentServiceBinder.addResultSet(resultSetName, parentRset);
                }
            }
            else
            {
                parentServiceBinder.addResultSet(resultSetName, childRset);
            }
          }
        }
      }

      return nestedService;
    }
    
    /*
     * Remove the filter favorites and follows filter strings from the queryFilter field.
     */
    public static String removeFavoritesFollowsFilterValues(DataBinder binder, String queryFilterValue,FolderItem item)
    {
        boolean filterFavorites = false;
        boolean filterFollows = false;

        // Both markers are removed wherever they occur, and trailing commas are stripped.
        // "a=1,filterFavorites=1" becomes "a=1", with filterFavorites noted as true.
        queryFilterValue = (null == queryFilterValue ? "" : queryFilterValue.trim());
        
        if (queryFilterValue.length() > 0)
        {
            if (queryFilterValue.contains("filterFavorites=1"))
            {
                queryFilterValue = queryFilterValue.replace("filterFavorites=1", "");
                filterFavorites = true;
            }
            if (queryFilterValue.contains("filterFollows=1"))
            {
                queryFilterValue = queryFilterValue.replace("filterFollows=1", "");
                filterFollows = true;
            }
            queryFilterValue = queryFilterValue.replaceAll("[,]+$", "");
        }
        
        // For FLD_INFO, FLD_BROWSE and FLD_EDIT_FOLDER, a marker found in the stored filter sets
        // the item's flag unless the binder already has a non-blank value. FLD_BROWSE also copies
        // the flag into the binder.
        String service = binder.getLocal("IdcService");
        if (service != null && 
                (service.equals("FLD_INFO") 
                    || service.equals("FLD_BROWSE")
                    || service.equals("FLD_EDIT_FOLDER")) )
        {
            if((null == binder.getLocal("filterFavorites") 
                 || binder.getLocal("filterFavorites").trim().length() == 0 ) && filterFavorites)
            {
                item.filterFavorites = true;
                // As we are reading queryFilter field while renaming shortcut,we need to set a local filterFavorites field.
                if (service.equals("FLD_BROWSE")) 
                {
                    binder.putLocal("filterFavorites", "1");
                }
            }         
            if((null == binder.getLocal("filterFollows") 
                    || binder.getLocal("filterFollows").trim().length() == 0 )&& filterFollows)
           {
               item.filterFollows = true;
               // As we are reading queryFilter field while renaming shortcut,we need to set a local filterFollow field.
               if (service.equals("FLD_BROWSE")) 
               {
                   binder.putLocal("filterFollows", "1");
               }
          
           }           
         }
      return queryFilterValue;
    }
    
    /* 
     * Append the filter favorites and follows filter strings to the queryFilter field.
     */
    public static String appendFavoritesFollowsFilterValues(boolean isCreateFolder, DataBinder binder, String queryFilterValue,FolderItem item)
    {
        // A flag is on when its binder local is true or the item carries it; on update (not
        // create), an explicit "0" in the binder turns it off. "a=1" with favorites on gives
        // "a=1,filterFavorites=1". An empty filter with both flags on gives
        // "filterFavorites=1,filterFollows=1".
        boolean isFilterFavorites = (DataBinderUtils.getLocalBoolean(binder, "filterFavorites", false)
                                    || item.filterFavorites);
        boolean isFilterFollows = DataBinderUtils.getLocalBoolean(binder, "filterFollows", false)
                                    || item.filterFollows;

        // If the folder is being updated (not being created for new FolderItem)
        // then use the flags supplied by binder to set the filtering flags.
        if (!isCreateFolder)
        {
            if (binder.getLocal("filterFavorites") != null &&
                binder.getLocal("filterFavorites").equals("0") )
            {
                isFilterFavorites =  false; 
            }
            if (binder.getLocal("filterFollows") != null &&
                binder.getLocal("filterFollows").equals("0") )
            {
                isFilterFollows = false;
            }
        }
        queryFilterValue = (null == queryFilterValue ? "" : queryFilterValue.trim());
        if (queryFilterValue.length() > 0)
        {
            queryFilterValue = queryFilterValue + ",";
        }
        if (isFilterFavorites) 
        {
            queryFilterValue = queryFilterValue + "filterFavorites=1,";
        }
        if (isFilterFollows) 
        {
            queryFilterValue = queryFilterValue + "filterFollows=1,";
        }
        if (queryFilterValue.length() > 0)
        {
            queryFilterValue = queryFilterValue.replaceAll("[,]+$", "");
        }
        
        return queryFilterValue;

    }
    
    /**
     * Removes the eSig related fields from the DataBinder, so that
     * eSignature validation is not triggered by them.
     * 
     * @param binder
     */
    public static void ignoreEsigFields(DataBinder binder)
    {
      // Removes both each field and its ":isSelected" companion, such as xChecksum and
      // xChecksum:isSelected.
      String[] esigKeys = {"xESigHasElectronicSignatures", "xChecksum"};
      for (String fieldName : esigKeys)
      {
        if (binder.getLocal(fieldName) != null)
        {
          binder.removeLocal(fieldName);
        }
        if (binder.getLocal(fieldName + ":isSelected") != null)
        {
          binder.removeLocal(fieldName + ":isSelected");
        }
      }
    }

    /**
     * Checks only items in a workflow state: such an item without dOriginalName returns false, and
     * everything else returns true.
     */
    public static boolean hasOriginalName(FolderItem item)
    {
        String workflowState = item.get("dWorkflowState");
        if ( workflowState != null && workflowState.trim().length() > 0)
        {
            String dOriginalName = item.getFieldValue("dOriginalName");
            if ( dOriginalName == null || dOriginalName.length() == 0 )
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Applies to types 2 and 3 only; a release state of "E" or a non-blank dWorkflowState counts
     * as being in workflow.
     */
    public static boolean isItemInWorkflow(FolderItem item)
    {
        if (2 == item.m_type || 3 == item.m_type)
        {
            String releaseState = item.get("dReleaseState");
            String workflowState = item.get("dWorkflowState");
            if("E".equals(releaseState) || (workflowState != null && workflowState.trim().length() > 0))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 
     * Validates that the item is readable and editable, and deletable for FLD_DELETE,
     * and runs the fldPreDeleteItem filter for files. Throws a service exception
     * if the validation fails.
     * 
     * @param item
     * @param service
     * @param binder
     * @throws ServiceException
     * @throws DataException
     */
    public static void validateItemPermissionForUpdate(FolderItem item, Service service,  DataBinder binder)
        throws DataException, ServiceException

    {
        // Checks run in order and the first failure decides the message. No read permission uses
        // csFldNoAccessPermissionOnItem with an empty item name. No edit permission uses the
        // default message. Under FLD_DELETE, no delete permission uses the default message with
        // action delete. Files use csFldNoPermissionToFileOperation as the default.
        String action = "update";
        String itemName = item.m_displayName;
        String errorMsg = "csFldNoPermissionToOperation";
        String serviceName = binder.getLocal("IdcService");
        boolean doesErrorExist = false;
        
        if (item.m_isLeaf)
        {
            errorMsg = "csFldNoPermissionToFileOperation";
        }
        
        boolean hasReadPerms = item.hasReadPermissions(0);
        if (!hasReadPerms)
        {
            doesErrorExist = true;
            itemName = "";
            errorMsg = "csFldNoAccessPermissionOnItem";
        }

        boolean hasEditPerms = item.hasEditPermissions(0);
        if (!doesErrorExist && !hasEditPerms)
        {
            doesErrorExist = true;
        }
        
        boolean hasDeletePerms = item.hasDeletePermissions(0);
        if (!doesErrorExist && !hasDeletePerms && serviceName != null && serviceName.equals("FLD_DELETE"))
        {
            doesErrorExist = true;
            action = "delete";
        }
        // For files, fldPreDeleteItem always runs, whether or not a permission failure was found,
        // with the item's result set cached as folderItemResultset. A return of -1 raises an error
        // whose text comes from column 3 of the current TaskList row when there is one.
        if (item.m_isLeaf)
        {
            service.setCachedObject("folderItemResultset", item.constructResultSet());
            int filterReturn = PluginFilters.filter("fldPreDeleteItem", service.getWorkspace(), binder, service);
            if (filterReturn == -1)
            {
                DataResultSet TaskList = (DataResultSet)binder.getResultSet("TaskList");
                if (TaskList!=null && TaskList.isRowPresent())
                {
                    errorMsg = TaskList.getStringValue(3);
                }
                service.createServiceExceptionEx(null, errorMsg, -20);
            }
        }
        if(doesErrorExist)
        {
            // FLD_MOVE and FLD_PROPAGATE replace the action named in the message; a missing edit
            // permission under FLD_MOVE reports action "move".
            if(serviceName != null && serviceName.equals("FLD_MOVE"))
            {
                action = "move";
            }
            else
            {
                if(serviceName != null && serviceName.equals("FLD_PROPAGATE"))
                {
                    action = "propagate";
                }
            }
            String msg = LocaleUtils.encodeMessage( errorMsg, null, action, itemName );
            service.createServiceExceptionEx(null, msg, -20);
        }
    }
    
    /**
     * Updates the key with the new value in the config file
     * at the given path.
     * 
     * @param path
     * @param key
     * @param valueToBeUpdated
     */
    public static void updateConfig(String path, String key, String valueToBeUpdated)
                    throws ServiceException, IOException
    {
        // The component directory is locked before the file is read and rewritten, and released
        // afterwards. The new content comes from the edited properties and line vectors.
        String dirPath = FileUtils.directorySlashes(ComponentLoader.getComponentDir("FrameworkFolders"));
        FileUtils.checkOrCreateDirectoryPrepareForLocks(dirPath, 1, true);
        Properties props = new Properties();
        Vector vector = new IdcVector();
        Vector extra = new IdcVector();
        FileUtils.reserveDirectory(dirPath);
        try
        {
            SystemPropertiesEditor.readFile(props, vector, extra, path, null);
            OutputStream output = new BufferedOutputStream(FileUtilsCfgBuilder.getCfgOutputStream(path, null));
            editConfigEntry(props, vector, extra, key, valueToBeUpdated);
            SystemPropertiesEditor.writeFile(props, vector, extra, output, null);
        }
        finally
        {
            FileUtils.releaseDirectory(dirPath);
        }
    }


    /**
     *  Edits the key value in the properties. If the key is not present
     *  and the value is not null, it is added; if the key is present in
     *  the extra entries, that entry is updated, or removed if the value is null.
     *   
     * @param props properties object
     * @param keys vector object
     * @param extras vector object
     * @param key original key
     * @param value original value
     */
    public static void editConfigEntry(Properties props, Vector keys, Vector extras,
                            String key, String value)
    {
        // Matching is by prefix of each entry's text. A key in neither vector is added to props
        // and keys when the value is non-null. A key in extras has its first matching line
        // replaced by key=value, or removed when the value is null. A key found only in keys is
        // left unchanged.
        boolean exists = checkVector(key, keys);
        boolean extra = checkVector(key, extras);
        if (!exists && !extra && value != null)
        {
            props.put(key, value);
            keys.addElement(key);
        }
        else if (extra)
        {
            int length = extras.size();
            for (int i = 0; i < length; i++)
            {
                String s = (String)extras.elementAt(i);
                if (s.startsWith(key))
                {
                    if (value != null)
                    {
                        extras.setElementAt(key + "=" + value, i);
                    }
                    else
                    {
                        extras.removeElementAt(i);
                    }
                    break;
                }
            }
        }
    }


    /**
     * checkVector method checks whether an element of the vector
     * starts with the key
     * 
     * @param key
     * @param v
     * @return true or false 
     */
    public static boolean checkVector(String key,Vector v)
    {
        // Entries must be Strings, and matching is by prefix: key "A" matches entry "AB=1".
        int length = v.size();
        for (int i = 0; i < length; i++)
        {
            String s = (String)v.elementAt(i);
            if (s.startsWith(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method gets the dDocName of the document based on the fileGUID of the document
     * 
     * @param fFileGUID
     * @return the dDocName, or null on a database error
     */
    public static String getdDocNameFromDB( String fFileGUID )
    {
        // Uses the system workspace rather than a request workspace; a DataException is traced and
        // yields null.
        Workspace ws =  WorkspaceUtils.getWorkspace("system");
        try 
        {
            DataBinder args = new DataBinder();
            args.putLocal( "fFileGUID", fFileGUID );
            ResultSet rs = ws.createResultSet( "QfldFileById", args );
            return rs.getStringValueByName( "dDocName" );
        } 
        catch (DataException de) 
        {
            Report.trace("frameworkfolders", "Error getting dDocName from database", de);
            return null;
        }
    }
    
    
    /**
     * Returns a fixed descriptive string and ignores its argument.
     */
    public static Object idcVersionInfo(Object arg)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 173094 $";
    }

}
