/*
 * Shared service-handler routines that read and write item keys in the service's binder
 * (m_binder), confirm through per-source named queries that an external item exists, and maintain
 * per-namespace lookup tables with SQL built by hand on m_workspace. The key helpers form a chain:
 * setKeyValueToExternalMappedKey puts a value under a source's mapped field,
 * convertExternalMappedKeyToNameAnddID copies it back under dDocName or dLongName and resolves
 * dID, and getKeyValue and getHashedKeyValue derive the stored key. The namespace SQL methods
 * check the table suffix and the numeric id and escape quoted strings before building statements.
 * The remaining methods read shared tables to derive display names, table names, column limits and
 * a create-table definition.
 */
package lorladex;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

import java.util.Vector;

import norrano.RecordsProcessingUtils;
import norrano.RmaProcessingHandler;

/**
 * This class encapsulates the common routines that are used in more than one plug-in
 */
public class AdapterCommonHandler extends ServiceHandler {
    /**
     * This function returns the external source name for an external entity linked
     * to the current document.  It will verify that provided name is in the correct
     * format or will throw an error
     * @return the valid external source name
     */
    public String getExternalSourceName() throws ServiceException {
        // Reads the source from the dSource local value; the value is returned only after
        // AdapterUtils.validateExternalSourceName has been called on it.
        String source = m_binder.getLocal(AdapterConstants.m_externalAppName);

        AdapterUtils.validateExternalSourceName(source);

        return source;
    }

    /**
     * This function returns the display name for an external source or namespace name from the source name
     * @param dSource the source name
     * @return the source display name
     */
    public String getSourceDisplayName(String dSource) {
        DataResultSet externalSourcesRS = SharedObjects.getTable(AdapterConstants.m_externalSourceName);
        // The source name itself is the fallback, so an unknown source still yields a usable
        // label; a null dSource throws NullPointerException at the equals call below.
        String sourceDisplayName = dSource;
        // The source CS is not looked up in the ExternalSource table; its label is the IDC_Name
        // environment value instead.
        if (dSource.equals("CS")) {
            sourceDisplayName = SharedObjects.getEnvironmentValue("IDC_Name");
        } else {
            Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourcesRS, "sourceName", dSource);
            if (sourceRow != null) {
                // The display name is read from the table's current row rather than from
                // sourceRow, so this depends on the lookup leaving externalSourcesRS positioned on
                // the matched row.
                sourceDisplayName = ResultSetUtils.getValue(externalSourcesRS, AdapterConstants.m_sourceDisplayName);
            }
        }
        return sourceDisplayName;
    }


    /**
     * This function sets the key value to the mapped external key field (docName or longName) of the source
     * so it can be passed on to get the external ids.
     * @param dSource
     * @param keyValue
     * @throws ServiceException
     */
    public void setKeyValueToExternalMappedKey(String dSource, String keyValue) throws DataException, ServiceException {
        // Nothing is written when keyValue is null or the source has no mapped key field, so an
        // unmapped source raises no error here, unlike convertExternalMappedKeyToNameAnddID, which
        // throws csErmFieldNotMapped.
        if (keyValue != null) {
            boolean useLongKeyName = AdapterUtils.isUseLongKeyName(dSource);
            // The value is stored under the source's external field name, the reverse of the copy
            // that convertExternalMappedKeyToNameAnddID makes into dDocName or dLongName.
            String extKeyName = AdapterUtils.getMappedKeyNameField(dSource, useLongKeyName);
            if (extKeyName != null) {
                m_binder.putLocal(extKeyName, keyValue);
            }
        }

    }
    /**
     * This function converts the external key name (docName or longName) to the RM naming convention for usage
     * with the item being processed
     * @param dSource
     * @throws ServiceException
     */
    public void convertExternalMappedKeyToNameAnddID(String dSource) throws DataException, ServiceException {
        // Delegates with saveToBinder false, so the QexternalItemBy queries are used and no
        // EXTERNAL_TABLE_INFO result set is added.
        convertExternalMappedKeyToNameAnddID(dSource, false);
    }

    /**
     * This function converts the external key name (docName or longName) to the RM naming convention for usage
     * with the item being processed
     * @param dSource
     * @param saveToBinder
     * @throws ServiceException
     */
    public void convertExternalMappedKeyToNameAnddID(String dSource, boolean saveToBinder) throws DataException, ServiceException {
        // Resolves the key type and mapped field from the source configuration and leaves all
        // checks and the choice of query to the four-argument overload.
        boolean useLongKeyName = AdapterUtils.isUseLongKeyName(dSource);
        String extKeyName = AdapterUtils.getMappedKeyNameField(dSource, useLongKeyName);
        convertExternalMappedKeyToNameAnddID(dSource, useLongKeyName, extKeyName, saveToBinder);
    }

    /**
     * This function converts the external key name (docName or longName) to the RM naming convention for usage
     * with the item being processed
     * @param dSource
     * @param useLongKeyName
     * @param extKeyName
     * @throws ServiceException
     */
    public void convertExternalMappedKeyToNameAnddID(String dSource, boolean useLongKeyName, String extKeyName) throws DataException, ServiceException {
        // Lets callers that already know the key type and mapped field skip the lookup;
        // EXTERNAL_TABLE_INFO is not stored on this path.
        convertExternalMappedKeyToNameAnddID(dSource, useLongKeyName, extKeyName, false);
    }

    /**
     * This function checks that there is either a dDocName or dLongName.
     * @throws DataException, ServiceException
     *
     */
    public void validateKeys(String dSource) throws DataException, ServiceException {
        // Long-name sources must have dLongName and others must have dDocName; the other field is
        // not checked.
        boolean useLongKeyName = AdapterUtils.isUseLongKeyName(dSource);
        String keyName;
        if (useLongKeyName) {
            keyName = m_binder.getLocal("dLongName");
        } else {
            keyName = m_binder.getLocal("dDocName");
        }
        validateKeys(keyName, useLongKeyName);
    }

    /**
     * This function checks that there is either a dDocName or dLongName, depending on the given key type.
     * @param useLongKeyName
     * @throws DataException, ServiceException
     */
    public void validateKeys(boolean useLongKeyName) throws DataException, ServiceException {
        String keyName;
        if (useLongKeyName) {
            keyName = m_binder.getLocal("dLongName");
        } else {
            keyName = m_binder.getLocal("dDocName");
        }
        validateKeys(keyName, useLongKeyName);
    }

    /**
     * This function checks that there is either a dDocName or dLongName.
     * @throws DataException, ServiceException
     *
     */
    public void validateKeys(String keyName, boolean useLongKeyName) throws DataException, ServiceException  {

        // Null and the empty string both fail with csErmNoItemKeyValue, with m_service passed to
        // the message lookup; a value of spaces only passes.
        if (keyName == null || keyName.equals("")) {
            throw new ServiceException(LocaleResources.getString("csErmNoItemKeyValue", m_service));
        }
    }

    /**
     * This function converts the external key name (docName or longName) to the RM naming convention for usage
     * with the item being processed
     * @param dSource
     * @param useLongKeyName
     * @param extKeyName
     * @param saveToBinder
     * @return void
     * @throws ServiceException
     */
    public void convertExternalMappedKeyToNameAnddID(String dSource, boolean useLongKeyName, String extKeyName, boolean saveToBinder) throws DataException, ServiceException {
        // rmKeyName is the RM field that will receive the value, and it is also the field named in
        // the csErmFieldNotMapped message.
        String rmKeyName = "dDocName";
        if (useLongKeyName) {
            rmKeyName = "dLongName";
        }
        if (extKeyName == null) {
            throw new ServiceException(LocaleResources.getString("csErmFieldNotMapped", null, rmKeyName));
        }
        // The value is read from the external field name and must be non-empty before it is copied
        // under rmKeyName.
        String keyNameValue = m_binder.getLocal(extKeyName);
        if (keyNameValue == null || keyNameValue.length() == 0) {
            throw new ServiceException(LocaleResources.getString("csErmNoItemKeyValue", m_service));
        }
        // set key name in required format
        m_binder.putLocal(rmKeyName, keyNameValue);
        // The copy into rmKeyName has to come before the query below, because that query is run
        // against m_binder.
        validateKeys(useLongKeyName);

        // choose the query used to verify the item is in RM
        String query;

        // The query name is the source name plus a fixed suffix; for example, source Mail with
        // saveToBinder false and long names gives MailQexternalItemByLongName. The DocInfo
        // variants are used when the row is kept in the binder.
        if (saveToBinder) {
            if (useLongKeyName) {
                query = dSource + "QexternalDocInfoByLongName";
            } else {
                query = dSource + "QexternalDocInfoByName";
            }
        } else {
            if (useLongKeyName) {
                query = dSource + "QexternalItemByLongName";
            } else {
                query = dSource + "QexternalItemByName";
            }
        }
        // verify that the external item exists
        ResultSet rset = m_workspace.createResultSet(query, m_binder);
        // Only the first row is used. Its dID is put into the binder so later steps address the
        // found item, and with saveToBinder the whole copied result set is also stored as
        // EXTERNAL_TABLE_INFO.
        if (rset.isRowPresent()) {
            // The workspace result set is copied into a DataResultSet so it can be repositioned
            // with first() and attached to the binder.
            DataResultSet drset = new DataResultSet();
            drset.copy(rset);
            drset.first();
            String dID = ResultSetUtils.getValue(drset, "dID");
            m_binder.putLocal("dID", dID);
            if (saveToBinder) {
                m_binder.addResultSet("EXTERNAL_TABLE_INFO", drset);
            }
        } else {
            // An empty result means the key value has no item for this source; the message carries
            // the key value itself.
            throw new ServiceException(LocaleResources.getString("csErmExternalItemDoesNotExist", null, keyNameValue));
        }

    }

    /**
     * This function creates the correct has key naming convention for an external item in RM.  It uses
     * either the dDocName or dLongName depending on the configuration for the external source.  If the
     * dLongName is used, the name is hashed into a key value that starts with FA.
     * @param extSourceName - the external source for the item
     * @param useLongKeyName - whether the long name or the doc name is in use
     * @param performMapConversion - whether or not the key value is in external format and needs to be converted
     * to RM format
     * @return the item hash key value
     * @throws ServiceException, DataException
     */
    public String getHashedKeyValue(String extSourceName, boolean useLongKeyName, boolean performMapConversion) throws ServiceException, DataException {
        // getKeyValue throws when the field is unmapped or its value is empty, so hashing here
        // never sees a missing value; doc-name keys are returned without hashing.
        String keyValue = getKeyValue(extSourceName, useLongKeyName, performMapConversion);
        if (useLongKeyName) {
            return getHashedKeyValue(keyValue);
        } else {
            return keyValue;
        }
    }

    /**
     * This function hashes the key value into a key that starts with FA.  If the length is greater than
     * 8 characters, the hash of the second half of the value is appended to the hash of the whole value.
     * @param keyValue

     * @return the item hash key value
     */
    public String getHashedKeyValue(String keyValue) {
        String hashVersion = "FA";
        int length = keyValue.length();
        // Values longer than 8 characters get two digests. For example, a 10-character value has
        // midPoint 5, so the hash of characters 5 to 9 is appended to the hash of the whole value.
        // A value of exactly 8 characters gets one digest, and FA is prefixed in both cases.
        if (length > 8) {
            int midPoint = length / 2;
            String secondHalf = keyValue.substring(midPoint);
            keyValue = RecordsProcessingUtils.getSha1HexHash(keyValue) + RecordsProcessingUtils.getSha1HexHash(secondHalf);
        } else {
            keyValue = RecordsProcessingUtils.getSha1HexHash(keyValue);
        }
        return hashVersion + keyValue;
    }

    /**
     * This function returns the key value for an external item in RM.  It uses
     * either the dDocName or dLongName depending on the configuration for the external source.
     * @param dSource - the external source for the item
     * @param useLongKeyName - whether the long name or the doc name is in use
     * @param performMapConversion - whether or not the key value is in external format and needs to be converted
     * to RM format
     * @return the item key value
     * @throws ServiceException, DataException
     */
    public String getKeyValue(String dSource, boolean useLongKeyName, boolean performMapConversion) throws ServiceException, DataException {
        String extKeyName;
        // With performMapConversion the value comes from the source's mapped external field;
        // without it the binder must already hold dLongName or dDocName, as it does after
        // convertExternalMappedKeyToNameAnddID.
        if (performMapConversion) {
            extKeyName = AdapterUtils.getMappedKeyNameField(dSource, useLongKeyName);
        } else {
            if (useLongKeyName) {
                extKeyName = "dLongName";
            } else {
                extKeyName = "dDocName";
            }
        }
        // Reachable only when the mapping lookup returns null, since the other branch always
        // assigns a literal field name.
        if (extKeyName == null) {
            String rmKeyName = "dDocName";
            if (useLongKeyName) {
                rmKeyName = "dLongName";
            }
            throw new ServiceException(LocaleResources.getString("csErmFieldNotMapped", null, rmKeyName));
        }
        String keyNameValue = m_binder.getLocal(extKeyName);
        // Same empty-value rule and message as validateKeys.
        if (keyNameValue == null || keyNameValue.length() == 0) {
            throw new ServiceException(LocaleResources.getString("csErmNoItemKeyValue", m_service));
        }
        return keyNameValue;
    }


    /**
     * This function finds the external source name that is registered for the namespace and docName.
     * @param namespace the namespace in use
     * @param dDocName the docName of the item to look for in the external namespace processing tables
     * @param setdID whether to put the found dID into the binder
     * @return the external source name that item was registered to in the namespace
     * @throws DataException
     */
    public String lookupExternalNamespaceSourceName(String namespace, String dDocName, boolean setdID) throws DataException {

        // When no row is found the method returns null rather than throwing, so callers must treat
        // null as meaning the item is not registered in the namespace.
        DataResultSet drset = findItemForNamespace(namespace, dDocName);
        if (drset == null || drset.isEmpty()) {
            return null;
        } else {
            // If several rows share the dDocName, the first one supplies both dID and dSource.
            drset.first();
            if (setdID) {
                String dID = ResultSetUtils.getValue(drset, "dID");
                m_binder.putLocal("dID", dID);
            }
            return ResultSetUtils.getValue(drset, "dSource");
        }
    }

    /**
     * This function looks up the entry for the docName in the specified namespace
     * @param namespace
     * @param dDocName
     * @return
     * @throws DataException
     */
    public DataResultSet findItemForNamespace(String namespace, String dDocName) throws DataException {
        // The namespace is appended to the NS prefix to form the table name, so namespace Legal
        // reads table NSLegal. A table name cannot be escaped as a string literal, so it is
        // limited to letters, digits and underscores first.
        validateNamespaceName(namespace);
        // dDocName goes inside a quoted literal with its quotes doubled, so O'Brien is written as
        // 'O''Brien'.
        String sql = "SELECT * FROM " + AdapterConstants.m_externalNamespaceTablePrefix + namespace + " WHERE dDocName = '" + escapeSqlString(dDocName) + "'";
        ResultSet rset = m_workspace.createResultSetSQL(sql);
        DataResultSet drset = new DataResultSet();
        // Copied so the caller receives a DataResultSet it can position with first() and read with
        // ResultSetUtils.
        drset.copy(rset);
        return drset;
    }

    /**
     * This function inserts a doc entry for the docName in the specified namespace.
     * @param namespace
     * @param dDocName
     * @throws DataException
     */
    public void insertItemForNamespace(String namespace, String dDocName, String dID, String dSource) throws DataException {
        validateNamespaceName(namespace);
        // dID is written as an unquoted number, so it must parse as a long; a null dID passes the
        // check and is concatenated as the word null.
        validateNumericId(dID);
        String sql = "INSERT INTO " + AdapterConstants.m_externalNamespaceTablePrefix + namespace + " (dDocName, dSource, dID) VALUES ('" + escapeSqlString(dDocName) + "', '" + escapeSqlString(dSource) + "', " + dID + ")";
        m_workspace.executeSQL(sql);
    }

    /**
     * This function updates the doc entry for the docName in the specified namespace.
     * @param namespace
     * @param dDocName
     * @throws DataException
     */
    public void updateItemForNamespace(String namespace, String dDocName, String dID, String dSource) throws DataException {
        validateNamespaceName(namespace);
        validateNumericId(dID);
        // Every row with this dDocName in the namespace table has both dID and dSource replaced.
        String sql = "UPDATE " + AdapterConstants.m_externalNamespaceTablePrefix + namespace + " SET dID=" + dID + ", dSource='" + escapeSqlString(dSource) + "' WHERE dDocName = '" + escapeSqlString(dDocName) + "'";
        m_workspace.executeSQL(sql);
    }

    /**
     * This function deletes the doc entry for the docName from the specified namespace.
     * @param namespace
     * @param dDocName
     * @throws DataException
     */
    public void deleteItemFromNamespace(String namespace, String dDocName) throws DataException {
        validateNamespaceName(namespace);
        // Every row with this dDocName is removed from the namespace table.
        String sql = "DELETE FROM " + AdapterConstants.m_externalNamespaceTablePrefix + namespace + " WHERE dDocName = '" + escapeSqlString(dDocName) + "'";
        m_workspace.executeSQL(sql);
    }

    /**
     * Doubles single quotes so the value can be used inside a quoted SQL string literal.
     * @param value the value to escape, may be null
     * @return the escaped value, or null if the value is null
     */
    private static String escapeSqlString(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        // Only single quotes are altered; each becomes two, which SQL reads as one literal quote.
        return value.replace("'", "''");
    }

    /**
     * Checks that the namespace consists only of letters, digits and underscores so it forms a valid table name.
     * @param namespace the namespace name
     * @throws DataException if the namespace is not a valid table name part
     */
    private static void validateNamespaceName(String namespace) throws DataException {
        // Null and empty are rejected first, so the loop below always has at least one character
        // to check.
        if (namespace == null || namespace.length() == 0) {
            throw new DataException("Invalid namespace name: " + namespace);
        }
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits; anything else,
            // such as a space, hyphen or dot, fails, so Legal_2 passes and Legal-2 does not.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                throw new DataException("Invalid namespace name: " + namespace);
            }
        }
    }

    /**
     * Checks that the dID is a whole number.
     * @param dID the id value, may be null
     * @throws DataException if the id is not a number
     */
    private static void validateNumericId(String dID) throws DataException {
        if (dID == null) {
            return;
        }
        try {
            // Surrounding whitespace is trimmed only for the check, so " 42 " passes and the
            // untrimmed value is what goes into the SQL.
            Long.parseLong(dID.trim());
        } catch (NumberFormatException e) {
            throw new DataException("Invalid dID: " + dID);
        }
    }

    /**
     * This method is used to get the maximum length of a table field for the database type
     * @return the maximum length of a table field for the database type
     * @throws DataException, ServiceException
     */

    public String getMaximumDatabaseFieldLength() throws DataException, ServiceException  {

        // 2000 is returned whenever the MaxDataBaseFieldLength table is missing or has no row for
        // this database type.
        String maxFieldLength = "2000";
        String dbName = RecordsProcessingUtils.getDatabaseType(m_workspace);
        // The cast requires m_workspace to be a JdbcWorkspace; any other type throws
        // ClassCastException.
        JdbcWorkspace jws = (JdbcWorkspace)m_workspace;
        boolean useUnicode = false;
        if (jws != null) {
            JdbcManager dbManager = jws.getManager();
            // Unicode databases take the nvarchar column of the matching row and all others take
            // the varchar column.
            useUnicode = dbManager.useUnicode();
        }
        DataResultSet fieldLengthRS = SharedObjects.getTable("MaxDataBaseFieldLength");
        if (fieldLengthRS != null) {
            Vector row = AdapterUtils.findRowFromDataResultSet(fieldLengthRS, "type", dbName);
            if (row != null) {
                if (useUnicode) {
                    maxFieldLength = ResultSetUtils.getValue(fieldLengthRS, "nvarchar");
                } else {
                    maxFieldLength = ResultSetUtils.getValue(fieldLengthRS, "varchar");
                }
            }
        }
        return maxFieldLength;
    }

    /**
     * This function gets the table name for the source
     * @param sourceName the source name
     * @return the source table name
     * @throws DataException
     */
    public String getTableName(String sourceName) throws DataException {
        // ExtItems is returned when the source has no row in the ExternalSource table.
        String tableName = "ExtItems";
        DataResultSet drset = SharedObjects.getTable(AdapterConstants.m_externalSourceName);
        String[] keys = {"sourceName", "tableName"};
        FieldInfo fi[] = ResultSetUtils.createInfoList(drset, keys, true);
        // The row is found by the index of the sourceName column and tableName is read from that
        // row by index, so unlike getSourceDisplayName this does not depend on the table's current
        // row.
        Vector v = drset.findRow(fi[0].m_index, sourceName);
        if (null != v) {
            tableName = (String) v.get(fi[1].m_index);
        }
        return tableName;
    }

    /**
     * This function verifies the meta definition for custom fields has valid settings.  It verifies the
     * length is set for Text, Memo and BigText fields  This verifies the length is not greater than the maximum
     * for the database if the length passed in is not less than zero and not zero.  This limit is to allow the
     * administrator to set different lengths for rm columns for source columns
     * @param metaDefinitionRS the given meta definition record set
     * @param existingMetaDefinitionRS the existing meta definition record set
     * @return a new fixed result set used in the create table process
     * @throws ServiceException, DataException
     */
    public DataResultSet verifyAndConvertMetaDefinitionToCreateRS(DataResultSet metaDefinitionRS, DataResultSet existingMetaDefinitionRS) throws ServiceException, DataException {

        // Rows are built in m_createColumnKeys order: column name, field type, length, primary
        // flag.
        DataResultSet createRS = new DataResultSet(AdapterConstants.m_createColumnKeys);
        // default for isPrimary
        String primary = "0";
        // Holds the lower-cased names seen so far, used to reject a name given twice in different
        // case.
        Vector newFields = new Vector();
        // verify the fields in the metadata definition
        metaDefinitionRS.first();
        // Walks metaDefinitionRS from its first row and leaves it past the last row. dLength is
        // rewritten in place, so the caller's result set carries the corrected lengths afterwards.
        while (metaDefinitionRS.isRowPresent()) {
            String name = ResultSetUtils.getValue(metaDefinitionRS, "dName");
            String displayType = ResultSetUtils.getValue(metaDefinitionRS, "dType");
            String isDisplayOnly = ResultSetUtils.getValue(metaDefinitionRS, "dIsDisplayOnly");
            String fieldLength = ResultSetUtils.getValue(metaDefinitionRS, "dLength");
            // type and length are defaults derived from the display type; length goes into the
            // create row unless the text branch below replaces it.
            String type = RecordsProcessingUtils.getTableFieldType(displayType);
            String length = RecordsProcessingUtils.getTableFieldLength(displayType);
            if (displayType.equalsIgnoreCase("Text") ||
                    displayType.equalsIgnoreCase("BigText") ||
                    displayType.equalsIgnoreCase("Memo")) {
                // A blank length takes the display type's default, both here and in the dLength
                // column.
                if (fieldLength == null || fieldLength.trim().length() == 0) {
                    fieldLength = length;
                    AdapterUtils.setCurrentValueForDataResultSet(metaDefinitionRS, "dLength", length );
                }
                try {
                    int fieldLengthInt = Integer.parseInt(fieldLength);
                    // Zero and negative lengths are also replaced by the default, but
                    // fieldLengthInt keeps the old value, so the maximum check below cannot fail
                    // for them.
                    if (fieldLengthInt <= 0) {
                        fieldLength = length;
                        AdapterUtils.setCurrentValueForDataResultSet(metaDefinitionRS, "dLength", length );
                    }
                    // Text and BigText lengths may not exceed the display type's default. With a
                    // default of 100, a dLength of 150 throws csErmFieldLengthTooLarge and 80
                    // becomes the column length. Memo accepts any positive length, and a default
                    // that is not a number skips the maximum check and is kept.
                    if (!displayType.equalsIgnoreCase("Memo")) {
                        try {
                            int lengthInt = Integer.parseInt(length);
                            if (fieldLengthInt > lengthInt) {
                                throw new ServiceException(LocaleResources.getString("csErmFieldLengthTooLarge", null, new String[]{"dLength", fieldLength, length, displayType}));
                            }
                            length = fieldLength;
                        } catch (NumberFormatException numberFormatException2) {
                            // ignore a default length that is not a number
                        }
                    } else {
                        length = fieldLength;
                    }
                } catch (NumberFormatException numberFormatException) {
                    // A dLength that is not a whole number, such as 10a, is rejected with
                    // csErmFieldNotNumber.
                    throw new ServiceException(LocaleResources.getString("csErmFieldNotNumber", null, "dLength", fieldLength));
                }

            } else {
                // no length for other types
                AdapterUtils.setCurrentValueForDataResultSet(metaDefinitionRS, "dLength", "0" );
            }
            // check if beginning with x - if so, get the base wk field name
            String originalName = name;
            // originalName drops one leading x and is used only in error messages; the column name
            // that is stored keeps the x.
            if (name.startsWith("x") && name.length() > 1) {
                originalName = name.substring(1);
            }
            // check that the name of the field does not match one of the fields already on: do not allow different with different cases
            String lowerName = name.toLowerCase();
            // The comparison ignores case, so xTitle and xtitle in the same definition fail with
            // csErmFieldSpecifiedMultiple.
            if (newFields.contains(lowerName)) {
                throw new ServiceException(LocaleResources.getString("csErmFieldSpecifiedMultiple", null, originalName));
            } else {
                newFields.add(lowerName);
            }
            // check that the name of the field does not match one of the fields already on the table: this is case insensitive
            String columnCheck = ResultSetUtils.findValueIgnoreCase(existingMetaDefinitionRS, "dName", name, "dName");
            // Any non-empty match against the existing dName values, ignoring case, means the
            // column already exists on the table.
            if (null != columnCheck && columnCheck.length() > 0) {
                // column exists already
                throw new ServiceException(LocaleResources.getString("csErmFieldExists", null, originalName));
            }

            // check that the type of the field is valid
            if (type == "") {
                throw new ServiceException(LocaleResources.getString("csErmFieldValueNotValid", null, displayType, originalName));
            }

            // if a display only field is added, do not add it to the meta definition
            if (isDisplayOnly != null && (isDisplayOnly.equals("1") || isDisplayOnly.equalsIgnoreCase("true"))) {

            } else {
                // add field to create table data row set
                Vector row = new Vector();
                // Display-only fields are still validated and counted for duplicates above but get
                // no create row; every created column has isPrimary 0.
                row.add(name);
                row.add(type);
                row.add(length);
                row.add(primary);
                createRS.addRow(row);
            }
            // The cursor advances for every row, display-only ones included, so the loop always
            // reaches the end of the set.
            metaDefinitionRS.next();
        }
        return createRS;
    }
    /** This function is called after changes have been made to the process steps or the process vitals.  It
     * notifies any listeners to delete the cached records.
     */
    public void notifyProcessStepsAndVital( ) {
        // The direct update status is set to false and then to true before the subject
        // notifications go out.
        RmaProcessingHandler.setUpdateProcessingStatusDirect(false);
        RmaProcessingHandler.setUpdateProcessingStatusDirect(true);
        SubjectManager.notifyChanged("processvital");
        SubjectManager.notifyChanged("processsteps");
    }

    /**
     * Internal version / release information
     * @param obj
     * @return version info
     */
    public static Object idcVersionInfo(Object obj) {
        // Returns a fixed string; obj is not used.
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }

}
