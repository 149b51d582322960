/*
 * The repository of a content server (UCM) connection. Each document is a content item whose
 * dDocName follows the application id in the document id; each version is a revision. Requests go
 * through UcmRequest to the connection's machine and port. Files are checked in, read and their
 * metadata updated through the content server's own services (CHECKIN_UNIVERSAL,
 * DOC_INFO_BY_NAME, GET_FILE, UPDATE_DOCINFO, FS_GET_STORAGE_RULE, GET_SEARCH_RESULTS); the
 * server's imaging component answers the rest (IPM_* services named after its handlers: document
 * rows, history, status, batch look-up, locks, deletes, application lists and permissions).
 */
package oracle.imaging.repository.ucm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.Volume;
import oracle.imaging.common.AutoDeleteFileInputStream;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.CreateDocumentData;
import oracle.imaging.repository.GetSearchApplicationItemData;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.UpdateDocumentData;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.model.impl.DataObjectImpl;
import oracle.stellent.ridc.model.impl.DataResultSetImpl;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmRepositoryManager extends UcmRepositoryOperationImpl implements RepositoryManager {

    private final Connection connection;

    public UcmRepositoryManager(Connection connection, RepositoryDetail reposDetail) {
        super(connection.getDetails(), reposDetail);
        this.connection = connection;
        connectionDetails.setConnectionId(connection.getId());
    }

    public NameId getNameId() {
        return connection.toNameId();
    }

    /** A content server takes new documents and versions. */
    public boolean isWriteable() throws ImagingException {
        return true;
    }

    /** The field the search reads (by its id) and its column, under the application's id in the repository. */
    public PersistedSearch.RepositoryApplicationItem getSearchApplicationItem(GetSearchApplicationItemData data,
                                                                             ApplicationContext contextData) throws ImagingException {
        Application.FieldDefinition field = data.getField();
        return new PersistedSearch.RepositoryApplicationItem(data.getApplication().toNameId(),
            (field == null) ? null : Long.toString(field.getId()),
            new NameId(Long.parseLong(contextData.get(UcmInternalConstants.Context.APP_REPOS_ID))),
            (field == null) ? null : contextData.get(UcmInternalConstants.Context.getFieldNameKey(field.getId())));
    }

    /** Runs the search over each application it searches, the documents found in turn, under the search's column titles. */
    public Search.ResultSet executeSearch(PersistedSearch search, List<oracle.imaging.SearchArgument> arguments)
        throws ImagingException {
        Search.ResultSet resultSet = new Search.ResultSet();
        for (Search.ResultColumn column : search.getResultColumns()) {
            resultSet.getColumnTitles().add(column.getColumnTitle());
        }
        DefinitionManager<Application> applications = new DefinitionManager<Application>(Application.class);
        for (Search.ApplicationExpression expression : search.getSearchExpressions()) {
            Application application = applications.retrieveExistingDefinition(null, expression.getApplicationId(), false);
            resultSet.getResults().addAll(new UcmSearchCompiler(connectionDetails, reposDetail)
                .compileSearchExpressions(search, arguments, application, expression).execute().getResults());
        }
        return resultSet;
    }

    public String getBatchDocument(long batchId, long sequenceNumber, Application application) throws ImagingException {
        return new UcmGetDocumentsImpl(connectionDetails, reposDetail).getBatchDocument(batchId, sequenceNumber,
            application.getContextData().get(UcmInternalConstants.Context.APP_REPOS_ID));
    }

    public List<Document> getDocuments(String[] documentIds, long[] versions, Map<Long, ApplicationContext> appsContextData,
                                       EnumSet<Document.SectionFlag> sections) throws ImagingException {
        return new UcmGetDocumentsImpl(connectionDetails, reposDetail).getDocuments(documentIds, versions, appsContextData, sections);
    }

    /** Deletes the documents with all their revisions, each one the user may delete (DeletedDocIds). */
    public void deleteDocuments(String[] documentIds) throws ImagingException {
        DataResultSet deleted = new DataResultSetImpl();
        List<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>();
        fields.add(new DataResultSet.Field(UcmInternalConstants.SystemFields.UCM_DOCNAME));
        deleted.setFields(fields);
        for (String documentId : documentIds) {
            DataObject row = new DataObjectImpl();
            row.put(UcmInternalConstants.SystemFields.UCM_DOCNAME, UcmDocUtils.getDDocName(documentId));
            deleted.addRow(row);
        }
        UcmRequest request = new UcmRequest(connectionDetails, SessionContext.getUser().getName(), null, "IPM_DELETE_DOCUMENTS", null);
        request.addResultSet("DeletedDocIds", deleted);
        send(request);
    }

    /** Checks the content item out to the user; another user's lock refuses it. */
    public void lockDocument(String documentId) throws ImagingException {
        call("IPM_LOCK_DOCUMENT", documentParams(documentId));
    }

    /** Undoes the user's lock; a lock administrator undoes anyone's, as the system user. */
    public void unlockDocument(String documentId, boolean lockAdministrator) throws ImagingException {
        Map<String, String> params = documentParams(documentId);
        send(lockAdministrator ? UcmRequest.createRequestForAdmin(connectionDetails, "IPM_UNLOCK_DOCUMENT", params)
            : new UcmRequest(connectionDetails, SessionContext.getUser().getName(), null, "IPM_UNLOCK_DOCUMENT", params));
    }

    /** The supporting content items of the document: key to file name. */
    public Map<String, String> getSupportingContentInformation(String documentId) throws ImagingException {
        Map<String, String> info = new java.util.LinkedHashMap<String, String>();
        for (DataObject row : supportingContent(documentId, null)) {
            info.put(row.get(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_SCKEY)),
                row.get(UcmInternalConstants.SystemFields.UCM_ORIGINAL_NAME));
        }
        return info;
    }

    public InputStream getSupportingContent(String documentId, String key) throws ImagingException {
        List<DataObject> rows = supportingContent(documentId, key);
        if (rows.isEmpty()) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02038", new String[] { documentId });
        }
        return getFile(rows.get(0).get(UcmInternalConstants.SystemFields.UCM_ID));
    }

    /** Checks the supporting content in as a content item of its own, a new revision of the key's earlier one. */
    public void setSupportingContent(String documentId, String key, String fileName, InputStream stream, ApplicationContext contextData)
        throws ImagingException {
        Map<String, String> params = UcmRequest.createServiceParams();
        List<DataObject> rows = supportingContent(documentId, key);
        if (!rows.isEmpty()) {
            params.put(UcmInternalConstants.SystemFields.UCM_DOCNAME, rows.get(0).get(UcmInternalConstants.SystemFields.UCM_DOCNAME));
        }
        params.put(UcmInternalConstants.SystemFields.UCM_DOCTITLE, fileName);
        params.put(UcmInternalConstants.SystemFields.UCM_DOCTYPE, getRepositoryProperty(UcmInternalConstants.Repository.KEY_DOCTYPE_SUPPORTING_CONTENT));
        params.put(UcmInternalConstants.SystemFields.UCM_SECURITYGROUP, getRepositoryProperty(UcmInternalConstants.Repository.KEY_GROUP_SUPPORTING_CONTENT));
        params.put(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_PARENT_ID), getDocumentDidByVersion(documentId, 1));
        params.put(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_SCKEY), key);
        checkin(params, fileName, stream, null, -1);
    }

    /** Records the event in the history of its document (the first value; a copy names the new one second). */
    public void fireEvent(AuditEvent event) throws ImagingException {
        Map<String, String> params = documentParams(event.getParam1());
        params.put(UcmInternalConstants.Repository.IPM_DOC_ID, event.getParam2());
        audit(params, event.getType().name());
    }

    /** Moves the document to the target application: its application, fields and security group change in place. */
    public String moveDocumentTo(Document document, Application targetApplication, List<Document.FieldValue> fieldValues, int timeout,
                                 ApplicationContext sourceContextData, ApplicationContext targetContextData,
                                 RepositoryManager destinationRepository) throws ImagingException {
        Map<String, String> params = documentParams(document.getId());
        params.put(UcmInternalConstants.SystemFields.UCM_ID, getDocumentDidByVersion(document.getId(), -1));
        params.put(UcmInternalConstants.SystemFields.UCM_SECURITYGROUP, targetContextData.get(UcmInternalConstants.Context.APP_DOC_SECURITY_GROUP));
        putDocumentFields(params, targetApplication, fieldValues, targetContextData);
        UcmRequest request = new UcmRequest(connectionDetails, SessionContext.getUser().getName(), null, "UPDATE_DOCINFO", params);
        request.setTimeout(timeout);
        send(request);
        return UcmDocUtils.getDocumentId(UcmDocUtils.getDDocName(document.getId()), targetApplication.getId());
    }

    /** What the user may do with the application's documents, as the server's security gives it. */
    public Document.Permissions getDocumentPermissions(ApplicationContext contextData) throws ImagingException {
        Map<String, String> params = UcmRequest.createServiceParams();
        params.put("ipmAppId", contextData.get(UcmInternalConstants.Context.APP_REPOS_ID));
        return new UcmPermissionManager(connectionDetails).getDocumentPermissions(
            call("IPM_APPLICATION_DOCUMENT_PERMISSIONS", params).getLocalData());
    }

    public boolean hasStatusChanged(String documentId, String status) throws ImagingException {
        return new UcmGetDocumentsImpl(connectionDetails, reposDetail).hasStatusChanged(documentId, status);
    }

    /** The file of the version (its latest for a version below 1). */
    public InputStream retrieveRawDocument(String documentId, long version) throws ImagingException {
        return getFile(getDocumentDidByVersion(documentId, version));
    }

    /** Records that the user read the document. */
    public void makeRetrievalAuditEntry(String documentId) throws ImagingException {
        audit(documentParams(documentId), UcmInternalConstants.SystemFields.UCM_RETRIEVE);
    }

    public Map<String, Object> fetchRespositoryConnectionDetails() throws ImagingException {
        try {
            return new UcmRequest(connectionDetails, SessionContext.getUser().getName(), null, "PING_SERVER", null).fetchConnectionDetails();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        }
    }

    /** The revision id (dID) of the version; its latest for a version below 1. */
    public String getDocumentDidByVersion(String documentId, long version) throws ImagingException {
        Map<String, String> params = documentParams(documentId);
        if (version > 0) {
            params.put("RevisionSelectionMethod", "Specific");
            params.put(UcmInternalConstants.SystemFields.UCM_REVLABEL, String.valueOf(version));
        }
        return call("DOC_INFO_BY_NAME", params).getLocalDataValue(UcmInternalConstants.SystemFields.UCM_ID);
    }

    /** The revision's web-viewable rendition, which the server converts to TIFF. */
    public InputStream retrieveTiffRendition(String dID) throws ImagingException {
        Map<String, String> params = UcmRequest.createServiceParams();
        params.put(UcmInternalConstants.SystemFields.UCM_ID, dID);
        params.put(UcmInternalConstants.SystemFields.UCM_RENDITION, "web");
        return fileOf(call("GET_FILE", params));
    }

    /** The annotations of the version (its latest for -1); null when it has none. */
    public InputStream getAnnotations(String documentId, long version, ApplicationContext contextData) throws ImagingException {
        return new UcmAnnotationStorage(connectionDetails, reposDetail).retrieveDocumentAnnotations(documentId, version, contextData);
    }

    /**
     * Stores the annotation set as the document's annotation item, in place of the one before
     * (a set is always stored whole). The annotation model of this build holds no redactions, so
     * the item is not marked redacted.
     */
    public void setAnnotations(String documentId, InputStream annotations, ApplicationContext contextData, boolean replace)
        throws ImagingException {
        File file = null;
        try {
            file = TempFileManager.createTempFile("ucmannotations", ".xml");
            Files.copy(annotations, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            new UcmAnnotationStorage(connectionDetails, reposDetail).storeDocumentAnnotations(documentId, null, contextData, false,
                SessionContext.getUser().getName(), -1, new TransferFile(file));
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** Checks the file in as a new content item of the application and answers the new document's id. */
    public String createDocument(InputStream stream, CreateDocumentData data, ApplicationContext contextData) throws ImagingException {
        Map<String, String> params = UcmRequest.createServiceParams();
        putApplicationFile(params, data.getFileName(), contextData);
        params.put(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_BATCH_ID), String.valueOf(data.getBatchId()));
        params.put(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_BATCH_SEQ), String.valueOf(data.getBatchSequence()));
        putDocumentFields(params, data.getApplication(), data.getFieldValues(), contextData);
        UcmDocUtils.addStorageRule(contextData, params, UcmInternalConstants.Context.APP_INITIAL_STORAGE_RULE);
        UcmResponse response = checkin(params, data.getFileName(), stream, data.getTenant(), data.getDocumentFileTimeout());
        return UcmDocUtils.getDocumentId(response.getLocalDataValue(UcmInternalConstants.SystemFields.UCM_DOCNAME),
            data.getApplication().getId());
    }

    /** A new file is checked in as the next revision; field values alone update the latest revision. */
    public String updateDocument(String documentId, InputStream stream, UpdateDocumentData data, ApplicationContext contextData)
        throws ImagingException {
        Map<String, String> params = documentParams(documentId);
        if (stream != null) {
            // a new revision keeps the values of the application's fields that are not given
            DataObject info = call("IPM_DOC_INFO_SIMPLE_BY_NAME", documentParams(documentId)).getDataResultSet("DOC_INFO").getRows().get(0);
            for (Application.FieldDefinition field : data.getApplication().getFieldDefinitions()) {
                String column = contextData.get(UcmInternalConstants.Context.getFieldNameKey(field.getId()));
                if (column != null && info.get(column) != null && !info.get(column).isEmpty()) {
                    params.put(column, info.get(column));
                }
            }
        }
        if (data.getFieldValues() != null || stream != null) {
            putDocumentFields(params, data.getApplication(), data.getFieldValues(), contextData);
        }
        if (stream == null) {
            params.put(UcmInternalConstants.SystemFields.UCM_ID, getDocumentDidByVersion(documentId, -1));
            call("UPDATE_DOCINFO", params);
        } else {
            putApplicationFile(params, data.getFileName(), contextData);
            checkin(params, data.getFileName(), stream, null, data.getDocumentFileTimeout());
        }
        return documentId;
    }

    /** The imaging ids of the repository's applications in which the user holds the permission, as the server lists them. */
    public List<NameId> listApplicationsForUser(String userName, String tenantName, String permission) throws ImagingException {
        Map<String, String> params = UcmRequest.createServiceParams();
        params.put("ipmPermission", permission);
        UcmRequest request = new UcmRequest(connectionDetails, userName, tenantName, "IPM_GET_APPLICATION_LIST", params);
        List<NameId> applications = new ArrayList<NameId>();
        DataResultSet rows = send(request).getDataResultSet("IpmApplications");
        for (DataObject row : (rows == null) ? new ArrayList<DataObject>() : rows.getRows()) {
            applications.add(new NameId(Long.parseLong(row.get("imagingId"))));
        }
        return applications;
    }

    /** The storage rules of the server's file store. */
    public List<Volume> listVolumes() throws ImagingException {
        Map<String, String> params = UcmRequest.createServiceParams();
        params.put("pName", "DefaultFileStore");
        List<Volume> volumes = new ArrayList<Volume>();
        DataResultSet rules = call("FS_GET_STORAGE_RULE", params).getDataResultSet("StorageRules");
        for (DataObject row : (rules == null) ? new ArrayList<DataObject>() : rules.getRows()) {
            volumes.add(new Volume(row.get("StorageRule")));
        }
        return volumes;
    }

    /** The file store's default storage rule, when the server has one. */
    public Volume getDefaultVolume() throws ImagingException {
        for (Volume volume : listVolumes()) {
            if ("default".equals(volume.getName())) {
                return volume;
            }
        }
        return null;
    }

    /** A content server without records management offers no retention policies. */
    public List<String> listRetentionPolicies() throws ImagingException {
        return new ArrayList<String>();
    }

    private Map<String, String> documentParams(String documentId) {
        Map<String, String> params = UcmRequest.createServiceParams();
        params.put(UcmInternalConstants.SystemFields.UCM_DOCNAME, UcmDocUtils.getDDocName(documentId));
        return params;
    }

    /** The title, type and security group of a file of the application's documents. */
    private void putApplicationFile(Map<String, String> params, String fileName, ApplicationContext contextData) {
        params.put(UcmInternalConstants.SystemFields.UCM_DOCTITLE, fileName);
        params.put(UcmInternalConstants.SystemFields.UCM_DOCTYPE, getRepositoryProperty(UcmInternalConstants.Repository.KEY_DOCTYPE_APPLICATION));
        params.put(UcmInternalConstants.SystemFields.UCM_SECURITYGROUP, contextData.get(UcmInternalConstants.Context.APP_DOC_SECURITY_GROUP));
    }

    /** The application's id and the field values under their repository names (dates as the server reads them). */
    private void putDocumentFields(Map<String, String> params, Application application, List<Document.FieldValue> fieldValues,
                                   ApplicationContext contextData) {
        params.put(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_APP_ID),
            contextData.get(UcmInternalConstants.Context.APP_REPOS_ID));
        for (Document.FieldValue value : (fieldValues == null) ? new ArrayList<Document.FieldValue>() : fieldValues) {
            long id = value.getId();
            // a value given by its field's name alone (as the REST service gives it)
            Application.FieldDefinition field = (id > 0) ? null
                : oracle.imaging.search.SearchBuilder.findFieldDefinition(application, new NameId(0, value.getName()));
            id = (field != null) ? field.getId() : id;
            String column = contextData.get(UcmInternalConstants.Context.getFieldNameKey(id));
            Object v = value.getValue();
            params.put(column, (v == null) ? "" : (v instanceof Date) ? DataObjectEncodingUtils.encodeDate((Date) v) : v.toString());
        }
    }

    /** Checks the stream in as the primary file of the named (or a new) content item. */
    private UcmResponse checkin(Map<String, String> params, String fileName, InputStream stream, String tenant, int timeout)
        throws ImagingException {
        File file = null;
        try {
            file = TempFileManager.createTempFile("ucmcheckin", ".tmp");
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            TransferFile transferFile = new TransferFile(file);
            transferFile.setFileName(fileName);
            params.put(UcmInternalConstants.SystemFields.UCM_PRIMARY_FILE, fileName);
            UcmRequest request = new UcmRequest(connectionDetails, SessionContext.getUser().getName(), tenant, "CHECKIN_UNIVERSAL", params);
            request.setTransferFileToUpload(transferFile);
            request.setFileContentName(UcmInternalConstants.SystemFields.UCM_PRIMARY_FILE);
            request.setTimeout(timeout);
            return send(request);
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private InputStream getFile(String dID) throws ImagingException {
        Map<String, String> params = UcmRequest.createServiceParams();
        params.put(UcmInternalConstants.SystemFields.UCM_ID, dID);
        return fileOf(call("GET_FILE", params));
    }

    private InputStream fileOf(UcmResponse response) throws ImagingException {
        try {
            return new AutoDeleteFileInputStream(response.getFileStorageLocation());
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    /** The supporting content items of the document (of the key, when one is given): their parent id is its first revision's dID. */
    private List<DataObject> supportingContent(String documentId, String key) throws ImagingException {
        String query = getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_PARENT_ID) + " <matches> `"
            + getDocumentDidByVersion(documentId, 1) + "`";
        if (key != null) {
            query += " <AND> " + getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_SCKEY) + " <matches> `" + key + "`";
        }
        Map<String, String> params = UcmRequest.createServiceParams();
        params.put("QueryText", query);
        DataResultSet results = call("GET_SEARCH_RESULTS", params).getDataResultSet("SearchResults");
        return (results == null) ? new ArrayList<DataObject>() : results.getRows();
    }

    /** Adds the action by the user to the document's history. */
    private void audit(Map<String, String> params, String action) throws ImagingException {
        params.put(UcmInternalConstants.Repository.IPM_LOG_ACTION, action);
        params.put(UcmInternalConstants.Repository.IPM_LOG_USER, SessionContext.getUser().getName());
        send(UcmRequest.createRequestForAdmin(connectionDetails, "IPM_DOC_HISTORY_AUDIT", params));
    }

    /** Sends the service as the session's user. */
    private UcmResponse call(String service, Map<String, String> params) throws ImagingException {
        return send(new UcmRequest(connectionDetails, SessionContext.getUser().getName(), null, service, params));
    }

    private UcmResponse send(UcmRequest request) throws ImagingException {
        try {
            return request.makeServiceCall();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        }
    }
}
