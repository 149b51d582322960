/*
 * Adapts external sources for records management: it trims and remaps metadata field definitions
 * against a field map, validates metadata definition result sets, exports external records to a
 * storage implementor, and manages each source's adapter type. An export loads the item's
 * retention step and encrypts its parameters into the caller's props. It then resolves the
 * disposition location to a SimpleStorage instance, extracts the item's file from the archive zip
 * and stores the file and then its generated metadata. Finally it marks the disposition complete
 * or in error. Adapter-type changes go to the persisted external binder, the shared ExternalSource
 * table and the internal copy together. Everything relies on the inherited m_workspace, m_binder
 * and m_service, and exports also need m_rmaCommonHandler to be set.
 */
package lorladex;
import commonutils.credentialstore.CuCredentialStoreUtils;

import zendatra.common.ClassHelper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import norrano.RmaCommonHandler;
import norrano.RmaEncryption;
import norrano.RmaZipFunctions;
import norrano.simplestorage.SimpleStorage;

/**
 *  Service handler for external adapter sources.
 */
public class AdapterOrigHandler extends ServiceHandler
{
    /** Holds reference to ERM handler. */
    protected ErmHandler m_ermHandler = null;

    /** Holds reference to RM archive handler. */
    protected RmaCommonHandler m_rmaCommonHandler = null;
	
    /**
     * Static so it needs no handler state; it edits fieldMetaDefinitionRS in place, removing rows
     * whose dName has no rmField entry in fieldMapRS and, when convertMappedFields is true,
     * rewriting dName and dCaption from the map. With convertMappedFields false, mapped rows are
     * kept unchanged and localizeCaption has no effect.
     */
    protected static void trimFieldListToMappedFields(ExecutionContext context,
                                   DataResultSet fieldMetaDefinitionRS,
                                   DataResultSet fieldMapRS,
                                   boolean localizeCaption, boolean convertMappedFields)
        throws DataException
    {
        // Trim & map field list.
        int numRows = fieldMetaDefinitionRS.getNumRows();

        // The caption column index is resolved once before the loop; the localization branch below
        // only runs when the lookup found a dCaption column, that is when m_index is 0 or more.
        FieldInfo captionFieldInfo = new FieldInfo();
        fieldMetaDefinitionRS.getFieldInfo("dCaption", captionFieldInfo);

        // Walk each row from the bottom up, fetch the field name and
        // the caption. Delete unrecognized fields, and remap any other
        // field names and caption (if indicated).
        int currentRow = numRows - 1;
        // Rows are visited from the last down to row 0, so deleting a row only shifts rows that
        // were already processed. With an empty result set currentRow starts at -1 and the loop
        // body never runs.
        while(currentRow >= 0)
        {
            // Reads dName from whatever row fieldMetaDefinitionRS is currently positioned on; the
            // decrement at the bottom of the loop moves the cursor up one row each pass.
            String name = ResultSetUtils.getValue(fieldMetaDefinitionRS, "dName");
            // A null result means the field name has no rmField entry in the map, and the row is
            // dropped below.
            Vector row  = AdapterUtils.findRowFromDataResultSet(fieldMapRS, "rmField", name);

            if(row == null)
            {
                // This field isn't in the map. Delete it.
                fieldMetaDefinitionRS.deleteCurrentRow();
            }
            else if (convertMappedFields)
            {
                // Map field name and caption if provided. Without an external
                // caption, the existing caption is localized if requested.
                String externalFieldName =
                    ResultSetUtils.getValue(fieldMapRS, "externalField");
                // Both external values are read from fieldMapRS's current row, the one matched for
                // this field name.
                String externalCaption =
                    ResultSetUtils.getValue(fieldMapRS, "externalCaption");

                // The external name always replaces dName for a mapped field, even when the
                // caption is left alone.
                AdapterUtils.setCurrentValueForDataResultSet(fieldMetaDefinitionRS,
                                                    "dName",
                                                    externalFieldName);

                // A non-empty external caption wins outright and is stored without localization;
                // only an empty one falls through to the existing caption.
                if(externalCaption.length() > 0)
                {
                    AdapterUtils.setCurrentValueForDataResultSet(fieldMetaDefinitionRS,
                                                        "dCaption",
                                                        externalCaption);
                }
                else if(captionFieldInfo.m_index >= 0)
                {
                    String caption =
                        fieldMetaDefinitionRS.getStringValue(captionFieldInfo.m_index);

                    String localizedCaption = caption;
                    if (localizeCaption)
                    {
                        // Treats the stored caption as a resource key and resolves it in the
                        // caller's locale; without localizeCaption the same caption is written
                        // back unchanged.
                        localizedCaption = LocaleResources.getString(caption, context);
                    }

                    fieldMetaDefinitionRS.setCurrentValue(captionFieldInfo.m_index,
                                                      localizedCaption);
                }
            }
            currentRow--;
            // Repositions the cursor after any deletion. Once row 0 is done, currentRow becomes -1
            // and the loop exits.
            fieldMetaDefinitionRS.setCurrentRow(currentRow);
        }

    }

    /**
     *  Check the values to ensure Meta data definition ResultSet
     *  has been provided correctly.
     *
     */
    protected void
            verifyMetaDefinitionValues(String resultSetName, DataResultSet drset)
                    throws DataException, ServiceException
    {
        // Checks every row in order and throws on the first violation, so a ServiceException
        // leaves the cursor on the failing row and skips the custom prefix step at the end.
        drset.first();
        while(drset.isRowPresent())
        {
            String name = ResultSetUtils.getValue(drset, "dName");
            String type = ResultSetUtils.getValue(drset, "dType");
            String caption = ResultSetUtils.getValue(drset, "dCaption");

            // Do the required fields exist.

            if(name == null)
            {
                // dName and dType are mandatory, while dCaption may be absent. The message
                // arguments are the result set name and the missing column.
                throw new ServiceException(LocaleResources.getString(
                        "csErmResultSetMissingRequiredField", null,
                        resultSetName, "dName"));
            }

            if(type == null)
            {
                throw new ServiceException(LocaleResources.getString(
                        "csErmResultSetMissingRequiredField", null,
                        resultSetName, "dType"));
            }

            // Test field lengths: dName at most 29 characters.

            if(name.length() > 29)
            {
                // A 30-character dName is rejected here; a name of exactly 29 characters passes.
                throw new ServiceException(LocaleResources.getString(
                        "csErmExternalFieldNameExceedsMaximumSize", null,
                        name, Integer.toString(29)));
            }

            // dCaption at most 50 characters.

            if(caption != null && caption.length() > 50)
            {
                // The length check only applies when a caption is present, so a missing dCaption
                // passes.
                throw new ServiceException(LocaleResources.getString(
                        "csErmExternalCaptionExceedsMaximumSize", null,
                        name, Integer.toString(50)));
            }


            // Test boolean type values:
            //    dIsRequired
            //    dIsEnabled
            //    dIsSearchable
            //    dIsOptionList
            //    dIsDisplayOnly
            //
            // Must be empty, "0", "1", "true" or "false" (case insensitive).

            String fieldName = "dIsRequired";
            // Each of the five flag columns allows null, empty, exactly "0" or "1", or true/false
            // in any case. For example "TRUE" passes but "Yes" or "2" throws.
            String fieldVal = ResultSetUtils.getValue(drset, fieldName);

            //isRequired allows null fieldVals, but not other invalid inputs
            if(fieldVal != null && !fieldVal.equals("")) {

                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {

                    // The message arguments are, in order: column, field name, result set name and
                    // the offending value. The same order is used for every invalid-value error
                    // below.
                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name,
                                                 resultSetName, fieldVal}));
                }
            }

            fieldName = "dIsEnabled";
            fieldVal = ResultSetUtils.getValue(drset, fieldName);
            if(fieldVal != null && !fieldVal.equals("")) {
                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {

                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name, resultSetName, fieldVal}));
                }
            }

            fieldName = "dIsSearchable";
            fieldVal = ResultSetUtils.getValue(drset, fieldName);
            if(fieldVal != null && !fieldVal.equals("")) {
                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {
    
                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name, resultSetName, fieldVal}));
                }
            }

            fieldName = "dIsOptionList";
            fieldVal = ResultSetUtils.getValue(drset, fieldName);
            if(fieldVal != null && !fieldVal.equals("")) {

                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {

                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name, resultSetName, fieldVal}));
                }
            }

            fieldName = "dIsDisplayOnly";
            fieldVal = ResultSetUtils.getValue(drset, fieldName);
            if(fieldVal != null && !fieldVal.equals("")) {

                if(!(fieldVal.equals("0")) && !(fieldVal.equals("1"))
                    && !fieldVal.equalsIgnoreCase("true") && !fieldVal.equalsIgnoreCase("false"))
                {

                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name, resultSetName, fieldVal}));
                }
            }
 
            // Test dDefaultValue and ensure it is int when it has to be.


            fieldName = "dDefaultValue";
            // A default value is only checked as an integer when dType is "Int" in any case. A
            // default of "12a" fails for an Int field but is accepted for any other type.
            String defaultValue = ResultSetUtils.getValue(drset, fieldName);
            if(defaultValue != null && defaultValue.length() > 0) {

                if(type != null && type.length() > 0 &&
                                    type.equalsIgnoreCase("Int"))
                {
                    try {
                        Integer.parseInt(defaultValue);
                    } catch (NumberFormatException e) {
                        throw new ServiceException(LocaleResources.getString(
                                "csErmResultSetFieldContainsInvalidValue", null,
                                new String[] {fieldName, name,
                                                 resultSetName, defaultValue}));
                    }
                }
            }

            // Test dOptionListType and ensure it is correct value.

            fieldName = "dOptionListType";
            String optionListType = ResultSetUtils.getValue(drset, fieldName);
            if(optionListType != null && !optionListType.equals("")) {

                // Allowed option list types, compared case-insensitively: strict, multi and combo.
                // An empty or missing value skips the check.
                if( !(optionListType.equalsIgnoreCase("strict"))
                    && !(optionListType.equalsIgnoreCase("multi"))
                    && !(optionListType.equalsIgnoreCase("combo")) )
                {

                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name,
                                                 resultSetName, optionListType}));
                }
            }


            // Test dOrder and ensure it's null or int.

            fieldName = "dOrder";
            String order = ResultSetUtils.getValue(drset, fieldName);
            if(order != null && order.length() > 0) {

                try {
                    // dOrder must parse as a Java int when present, so "3" passes, while "3.5" or
                    // a value beyond the int range throws.
                    Integer.parseInt(order);
                } catch (NumberFormatException e) {
                    throw new ServiceException(LocaleResources.getString(
                            "csErmResultSetFieldContainsInvalidValue", null,
                            new String[] {fieldName, name,
                                                 resultSetName, order}));
                }
            }

            // The cursor advances only after all checks pass for the row; the loop ends when no
            // row is present.
            drset.next();
        }

        // All values are OK, so add custom prefix as required.

        AdapterUtils.addCustomFieldPrefix(drset);
    }

    /**
     *  Create a SimpleStorage instance with correct Location parameters for
     *  the specified dispID.
     *
     * @param  dispID           {@link String} The disposition id.
     * @param  batchID          {@link String} The batch id.
     * @throws DataException    {@link Exception}.
     * @throws ServiceException {@link Exception}.
     * @return  {@link SimpleStorage} Instance of storage that can save files,
     *          or null if none could be found.
     */
    protected SimpleStorage initializeSimpleStorageWithLocationInfo(String dispID, String batchID)
            throws DataException, ServiceException
    {
        // Looks up the disposition by its ID through the QdispInfo query; no matching row makes
        // the method return null.
        Properties props = new Properties();
        props.put("dDispositionID", dispID);

        ResultSet dispSet =
                 m_workspace.createResultSet("QdispInfo", new PropParameters(props));

        if(dispSet == null || dispSet.isEmpty())
        {
            return null;
        }

        String locationType =
            dispSet.getStringValueByName("dLocationType");

        String locationDest =
            dispSet.getStringValueByName("dDispLocation");
        
        String dispAction = dispSet.getStringValueByName("dDispAction");
        

        // Is this a generic destination type ("Other").
        if(locationType.equalsIgnoreCase("Other") || locationType.length() == 0) {

            locationType = "FileSystem";
            locationDest = SharedObjects.getEnvironmentValue("WeblayoutDir")+
                                              "/groups/secure/rm/";
        }

        // Appends action, disposition and batch as subdirectories; for example base "/data/rm",
        // action "A", dispID "12" and batchID "7" give "/data/rm/A/12/7" before slash
        // normalization.
        locationDest += "/" + dispAction + "/" + dispID + "/" + batchID;
        
        locationDest = FileUtils.directorySlashes(locationDest);
        
        // Published on the binder before the implementor is built, because the implementor
        // receives m_binder and reads its destination from there.
        m_binder.putLocal("dDispLocation", locationDest);


        String storageImplementor = null;

        // The first row whose storageType equals the location type, ignoring case, supplies the
        // class name; later duplicates are ignored.
        DataResultSet drs = SharedObjects.getTable("SimpleStorageImplementors");
        drs.first();
        while(drs.isRowPresent()) {

           if (locationType.equalsIgnoreCase(drs.getStringValueByName("storageType")))
           {
               storageImplementor = drs.getStringValueByName("storageImplementor");
               break;
           }

           drs.next();
        }
 
        // Instantiate the storage implementor found for this locationType.
        if (storageImplementor != null) {

            // The implementor class is constructed with the workspace, binder and service, in that
            // order; a location type with no matching implementor yields null instead.
            Object[] params = new Object[] {m_workspace, m_binder, m_service};
            ClassHelper helper = new ClassHelper();
            helper.init(storageImplementor, params);

            SimpleStorage storage = (SimpleStorage) helper.getClassInstance();
            return storage;

        } else {
          return null; 
        }
    }

    /**
     *  Look up the table name of the named external source.
     *
     * @param  sourceName   name of the external source
     * @return the table name, or an empty string if the source is not found
     */
    protected String getSourceTableName(String sourceName)
    {
        // Source names are compared exactly and case-sensitively. The first match wins, and an
        // empty string is returned both when the table is absent and when no row matches.
        DataResultSet sources = SharedObjects.getTable("ExternalSource");

        if(sources != null)
        {
            sources.first();
            while(sources.isRowPresent())
            {
                if(sources.getStringValueByName("sourceName").equals(sourceName))
                {
                    return sources.getStringValueByName("tableName");
                }
                sources.next();
            }
        }

        return "";
    }

    /**
     * Method will save the specified DocInfo as an Export record to the specified
     * storage location. If something fails, the error is added as a row to
     * batchErrorRS and the disposition state is set to error.
     *
     * @param  docInfoRS        {@link DataResultSet} The external metadata.
     * @param  props            {@link Properties} The metadata fields need
     *                                            for the service.
     * @param  batchErrorRS     {@link DataResultSet} Append results to this
     *                                                resultset.
     * @throws DataException    {@link Exception}.
     * @throws ServiceException {@link Exception}.
     */
     protected void
            exportExternalRecordToStorageWithDataAndBatchErrors(DataResultSet
                    docInfoRS, Properties props, DataResultSet batchErrorRS)
                    throws DataException, ServiceException
    {
        // props is modified along the way: dID is added, parameter values are replaced with
        // encrypted strings and fileName is overwritten with the metadata file name, so the caller
        // sees these changes.
        String sourceName = props.getProperty("sourceName");
        String dispID     = props.getProperty("dDispositionID");
        String docKeyName = props.getProperty("docKeyName");
        String dID        = docInfoRS.getStringValueByName("dID");
        String idKey      = props.getProperty("idKey");

        // Load the retention step for this item.
        props.put("dID", dID);
        // The retention step query is keyed by the props, which now include this record's dID.
        ResultSet retStep = m_workspace.createResultSet(
                                          "QcontentRetentionStep",
                                          new PropParameters(props));

        String errorMessage = null;


        // Without a retention step no storage is attempted and the record goes straight to the
        // error path.
        if(retStep.isEmpty())
        {
            errorMessage = LocaleResources.getString("wwRmaObjectIsEmpty",
                    null, LocaleResources.getString(
                            "wwRmaAuditRetentionSteps", null));
        }
        else
        {
            String batchID   = retStep.getStringValueByName("dBatchID");

            // Fetch the dParameters string. Managed values are read from
            // the credential store; all values are encrypted.
            String paramList = retStep.getStringValueByName("dParameters");
            // Parameters come as name=value pairs separated by commas. For example
            // "user=abc,password=#managed#" becomes the pairs [user, abc] and [password,
            // #managed#].
            if( paramList.length() > 1) {
                // Split the parameters into name/value pairs.

                paramList = paramList.replace("=", ":");
                String[] dispParams = paramList.split(",");

                for(int i=0; i< dispParams.length; i++) {

                    String[] paramPairs = dispParams[i].split(":");
                    // Entries with no value part are skipped and their names are not added to
                    // props.
                    if(paramPairs.length > 1) {
                        String encryptedValue = "";
                        if(paramPairs[1].equals("#managed#")) {
                            // The credential key is dispID:batchID plus ":pwd" when the parameter
                            // name contains "password", otherwise ":user"; with dispID 12 and
                            // batch 7 a password parameter uses "12:7:pwd".
                            paramPairs[1] = (String) CuCredentialStoreUtils.getCredentialString(dispID + ":" + batchID +
                                        (paramPairs[0].indexOf("password") >= 0? ":pwd" : ":user"));
                        }
                        // A fresh encryptor is used per value, and the encrypted text replaces the
                        // parameter in props under its original name.
                        RmaEncryption rcrypt = new RmaEncryption();
                        rcrypt.init(paramPairs[1]);
                        encryptedValue = rcrypt.encrypt();       //encrypt the value
                        props.setProperty(paramPairs[0], encryptedValue);  //overwrite the dParameter value with encrypted string.
                    }
                }
            } 

            // Initialize storage object for the disposition location.

            SimpleStorage storage =
                    initializeSimpleStorageWithLocationInfo(dispID, batchID);

            // A null storage means either no disposition row or no implementor for the location
            // type; both are reported with the same fixed message.
            if(storage == null)
            {
                Report.trace("simplestorage",
                "Failed to export adapter archive.  Could not "
                        + "initialize storage implementor", null);

                errorMessage = "Failed to export adapter archive.  Could not "
                        + "initialize storage implementor";
            }

            if(errorMessage == null)
            {
                String fileName        =  props.getProperty("fileName");
                String oldFileName     =  fileName;
                String dataZipFilePath =  props.getProperty("archiveFilePath");


                try
                {
                    // Extract the specific data file from dataZipFile.
                    Hashtable zipFileContents =
                            RmaZipFunctions.readZipFile(dataZipFilePath);

                    
                    // The item's fileName must name an entry in the archive zip. An empty or
                    // missing name, or an entry that is absent, records an error and nothing is
                    // stored.
                    if(fileName != null && fileName.length() != 0)
                    {
                        ZipEntry entry = (ZipEntry)zipFileContents.get(fileName);

                        if(entry == null)
                        {
                            errorMessage =
                                    LocaleResources.getString(
                                    "csErmArchiveMissingNamedFile",
                                    null, fileName, idKey);
                        }
                        else
                        {
                            oldFileName = entry.getName();

                            // Extract the old file path in Zip into a temp file.
                            String tmpFilePath =
                                    DataBinder.m_tempDir + DataBinder.getNextFileCounter();
                            File   tmpFile     = new File(tmpFilePath);

                            ZipFunctions.extractFileFromZip(dataZipFilePath,
                                                            oldFileName,
                                                            tmpFilePath);
                            // Make the record's metadata available to the storage.

                            m_service.setCachedObject("CurrentArchiveMetadataProps",
                                    docInfoRS.getCurrentRowProps());

                                                
                            Report.trace("simplestorage",
                                         "Export record", null);
                            // The false flag marks this as the content file, while the metadata
                            // file below is inserted with true.
                            storage.insertFileArchive(batchID,
                                    new FileInputStream(tmpFile), false, props);
                        }
                    }
                    else
                    {
                        errorMessage =
                                LocaleResources.getString(
                                        "csErmArchiveMissingFileForItem",
                                        null, idKey);
                    }
                }
                catch(Exception e)
                {
                    // Any failure during extraction or insertion becomes an encoded error message
                    // instead of propagating, so the disposition state is still updated below.
                    errorMessage = LocaleUtils.encodeMessage("errorMsg",
                                                             e.getMessage(),
                                                             null);
                }

                if(errorMessage == null)
                {
                    // Create the meta data for the exported file.
                    String metaFileName = fileName + ".rmeta." +
                                          props.getProperty("archiveFormat");
                    
                    metaFileName = metaFileName.toLowerCase();
                    String metaFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
                    File   metaFile     = new File(metaFilePath);

                    // The metadata temp file is registered with the binder's temp files, unlike
                    // the extracted content file above.
                    m_binder.addTempFile(metaFilePath);

                    try
                    {
                        m_rmaCommonHandler.rmaWriteMetadataForZipArchive(docInfoRS,
                                metaFile, true, props.getProperty("archiveFormat"));
                    
                        Report.trace("simplestorage", "Export meta data", null);
                        // Storage takes the target file name from props, so fileName must be
                        // switched to the metadata name before the second insert.
                        props.put("fileName", metaFileName);
                        storage.insertFileArchive(batchID,
                                new FileInputStream(metaFile), true, props);

                    }
                    catch(Exception e)
                    {
                        errorMessage = LocaleUtils.encodeMessage("errorMsg",
                                                                 e.getMessage(),
                                                                 null);
                    }
                }
            }            
        }

        // Mark the disposition complete, or record the error and mark
        // the disposition as failed.
        if(errorMessage == null)
        {
            // "C" marks the disposition state complete for this record; no error map is passed.
            updateDispositionState(m_workspace,
                                   sourceName,
                                   dispID,
                                   docInfoRS,
                                   "C",
                                   docKeyName,
                                   null);
                                   
        }
        else
        {
            // Error rows have three columns: idKey, the fixed code "101" and the message. The same
            // message is also passed with state "E" keyed by idKey.
            Vector row = new Vector();

            // Id Key, error code, error message.
            row.add(props.getProperty("idKey"));
            row.add("101");
            row.add(errorMessage);
                                   
            batchErrorRS.addRow(row);

            HashMap errorList = new HashMap();
            errorList.put(idKey, errorMessage);
                                   
            updateDispositionState(m_workspace,
                                   sourceName,
                                   dispID,
                                   docInfoRS,
                                   "E",
                                   docKeyName,
                                   errorList);
            
        }
    }

    /**
     * Column 0 of the external source layout holds the source name and column 18 the adapter type.
     * Returns null when the source is not listed.
     */
    protected String getAdapterType(String dSource) {
        DataResultSet externalSourceRS =
                    SharedObjects.getTable("ExternalSource");

        Vector sourceRow =
            AdapterUtils.findRowFromDataResultSet(externalSourceRS,
                    AdapterConstants.m_externalSourceColumnInfo[0], dSource);

        String adapterType = null;
        if(sourceRow != null) {
            // The value comes from the table's current row after the lookup found the source.
            adapterType = ResultSetUtils.getValue(externalSourceRS,
                    AdapterConstants.m_externalSourceColumnInfo[18]);
        }

        return adapterType;
    }

    public void updateAdapterType() throws ServiceException, DataException {

	    // Both dSource and adapterType must be on the request, otherwise the method does nothing.
	    String dSource = m_binder.get("dSource");

	    if(dSource == null) {
	        return;
	    }

	    String adapterType = m_binder.get("adapterType");

	    if(adapterType == null) {
	        return;
	    }

	    String currentAdapterType = getAdapterType(dSource);

	    // Writes only when the stored type differs, so repeating a request with the same type
	    // skips the save.
	    if (currentAdapterType == null || !currentAdapterType.equals(adapterType))
	    {
            // The "::" suffix turns the single name into a list for setAdapterType; Java's split
            // drops the trailing empty piece, so "a::" yields just ["a"].
            setAdapterType(dSource + "::", adapterType);
	    }
    }

    /**
     * sourceList uses "::" as a separator. Known sources get adapterType in column 18, and unknown
     * names are returned comma-terminated: "a::b" with b unknown returns "b,".
     */
    protected String setAdapterType(String sourceList, String adapterType)
            throws ServiceException, DataException
    {

        String invalidSources  = "";


        // Edits the persisted copy of the external source data, not the shared in-memory table.
        DataBinder db = ErmHandler.loadExternalDataBinder();
        DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");

        // If there is more than one source, then split out individual source names.
        String[] sources = sourceList.split("::");

        for(int i=0; i< sources.length; i++) {
            String dSource = sources[i];

            Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS,
                                       AdapterConstants.m_externalSourceColumnInfo[0], dSource);

            if(sourceRow != null) {
                  int index = ResultSetUtils.getIndexMustExist(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[18]);
                  externalSourceRS.setCurrentValue(index,adapterType);
            } else {
                invalidSources += dSource + ",";
            }
        }


        // Saves, publishes and reloads even when no source matched, so the shared table and the
        // internal copy always reflect the saved binder.
        ErmHandler.saveExternalDataBinder(db);

        SharedObjects.putTable("ExternalSource", externalSourceRS);

        ErmHandler.loadInternalExternalSourcesRS(externalSourceRS);
        return invalidSources;
    }



    /**
     * Applies the adapter type to sourceList when both values are present. With saveAndEnable set
     * and every source valid, it marks the upgrade done in the Config table, removes the alert and
     * re-enables batch services.
     */
    public void configUCMAdapterSources() throws DataException, ServiceException {
        boolean enableBatchServices = StringUtils.convertToBool(m_binder.get("saveAndEnable"), false);
        String sourceList = m_binder.get("sourceList");
        String adapterType = m_binder.get("adapterType");

        // Apply the adapter type to the listed sources.
        String invalidSources  = "";
        if(adapterType != null && sourceList != null) {
            // Valid sources are already saved by this call before any exception for invalid names
            // is thrown below.
            invalidSources= setAdapterType(sourceList, adapterType);
        }

        // When sourceList or adapterType is missing no sources are checked, so the enable path can
        // still run if saveAndEnable is set.
        if(!(invalidSources.length() > 0) && enableBatchServices) {
            // If everything was successful. Fully enable the batch services.
            String query =  "UPDATE Config SET dValue = '1' " +
                            "WHERE dSection='DevUpdate' " +
                            "AND dName='AdapterUpgrade' " +
                            "AND dVersion='1'";
            m_workspace.executeSQL(query);

            // Remove the adapter update alert.
            AlertUtils.deleteAlertSimple("UpdateUCMAdapters");
 
            SharedObjects.removeEnvironmentValue("DisableRmaBatchServices");
            m_binder.putLocal("configUCMAdpaterConfirmation",LocaleResources.getString("wwConfigUcmAdapters1", null));
        } else {

            if(invalidSources.length() > 0) {
                // The message lists the unknown source names with their trailing comma.
                throw new ServiceException(LocaleResources.getString("csErmInvalidUCMSources", null, invalidSources));

            } else {

                // If the batch services are disabled.
                boolean batchservicesDisabled = StringUtils.convertToBool(m_binder.getAllowMissing("batchServicesDisabled"), false);

                if(batchservicesDisabled) {

                    m_binder.putLocal("configUCMAdpaterConfirmation",LocaleResources.getString("wwConfigUcmAdapters2", null));

                } else {

                    m_binder.putLocal("configUCMAdpaterConfirmation",LocaleResources.getString("wwConfigUcmAdapters3", null));
                }
            }
        }
    }

    /**
     * Sorts the shared ExternalSource table by source name in place and lists the sources whose
     * adapter type is "1". It also flags on the binder when the upgrade Config row holds "0".
     */
    public void loadUCMAdapterData() throws DataException {
        DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");

        ResultSetUtils.sortResultSet(externalSourceRS,
                new String[] { AdapterConstants.m_externalSourceColumnInfo[0] });

        String sourcesList = "";

        externalSourceRS.first();
        while (externalSourceRS.isRowPresent())
        {
            String sourceName =
                ResultSetUtils.getValue(externalSourceRS,
                                        AdapterConstants.m_externalSourceColumnInfo[0]);
 
            String adapterType = ResultSetUtils.getValue(externalSourceRS,
                    AdapterConstants.m_externalSourceColumnInfo[18]);

            // Only the exact value "1" counts. For sources A and C with type "1", the list becomes
            // "A,C," with a trailing comma.
            if(adapterType.equals("1")) {
                sourcesList += sourceName + ",";
            }

            externalSourceRS.next();
        }
        // Rewinds the table so consumers of SourceSearchList start from the first row.
        externalSourceRS.first();

        // Add the sources to the binder output.
        m_binder.addResultSet("SourceSearchList", externalSourceRS);
        m_binder.putLocal("sourcesList", sourcesList);

        // Check to see if the batch services have been disabled.

        String query = "SELECT dValue FROM Config " +
                        "WHERE dSection='DevUpdate' " +
                        "AND dName='AdapterUpgrade' " +
                        "AND dVersion='1'";


        // No matching Config row, or a value other than "0", leaves batchServicesDisabled unset.
        ResultSet rset = m_workspace.createResultSetSQL(query);
        if(rset.isRowPresent()) {
            String value = ResultSetUtils.getValue(rset, "dValue");
            if(value.equals("0")) {
                m_binder.putLocal("batchServicesDisabled","1");
            }
        }
    }


    /**
     *  Version Information
     */
    public static Object idcVersionInfo( Object o )
    {
        // Returns a constant release-info string of comma-separated key=value pairs and ignores
        // its argument.
        return "releaseInfo=dev,releaseRevision=" + "$Rev$";
    }
}
