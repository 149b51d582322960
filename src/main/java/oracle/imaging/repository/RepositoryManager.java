/*
 * A repository of documents: where an application's documents, their annotations and supporting
 * content are kept.
 */
package oracle.imaging.repository;

import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.search.data.PersistedSearch;

public interface RepositoryManager
{
  NameId getNameId();

  boolean isWriteable() throws ImagingException;

  PersistedSearch.RepositoryApplicationItem getSearchApplicationItem(GetSearchApplicationItemData data, ApplicationContext contextData)
    throws ImagingException;

  /** Runs a search over the repository's documents. */
  oracle.imaging.Search.ResultSet executeSearch(PersistedSearch search, List<oracle.imaging.SearchArgument> arguments)
    throws ImagingException;

  String getBatchDocument(long batchId, long sequenceNumber, Application application) throws ImagingException;

  List<Document> getDocuments(String[] documentIds, long[] versions, Map<Long, ApplicationContext> appsContextData,
                              EnumSet<Document.SectionFlag> sections) throws ImagingException;

  void deleteDocuments(String[] documentIds) throws ImagingException;

  void lockDocument(String documentId) throws ImagingException;

  Map<String, String> getSupportingContentInformation(String documentId) throws ImagingException;

  InputStream getSupportingContent(String documentId, String key) throws ImagingException;

  void setSupportingContent(String documentId, String key, String fileName, InputStream stream, ApplicationContext contextData)
    throws ImagingException;

  void fireEvent(AuditEvent event) throws ImagingException;

  String moveDocumentTo(Document document, Application targetApplication, List<Document.FieldValue> fieldValues, int timeout,
                        ApplicationContext sourceContextData, ApplicationContext targetContextData,
                        RepositoryManager destinationRepository) throws ImagingException;

  Document.Permissions getDocumentPermissions(ApplicationContext contextData) throws ImagingException;

  boolean hasStatusChanged(String documentId, String status) throws ImagingException;

  InputStream retrieveRawDocument(String documentId, long version) throws ImagingException;

  void makeRetrievalAuditEntry(String documentId) throws ImagingException;

  Map<String, Object> fetchRespositoryConnectionDetails() throws ImagingException;

  String getDocumentDidByVersion(String documentId, long version) throws ImagingException;

  InputStream retrieveTiffRendition(String dID) throws ImagingException;

  InputStream getAnnotations(String documentId, long version, ApplicationContext contextData) throws ImagingException;

  void setAnnotations(String documentId, InputStream annotations, ApplicationContext contextData, boolean replace)
    throws ImagingException;

  /** Checks a new document in and answers its id. */
  String createDocument(InputStream stream, CreateDocumentData data, ApplicationContext contextData) throws ImagingException;

  /** Checks a new version of a document in (content, field values or both) and answers its id. */
  String updateDocument(String documentId, InputStream stream, UpdateDocumentData data, ApplicationContext contextData)
    throws ImagingException;

  /** Releases the lock on a document; a lock administrator may release another user's lock. */
  void unlockDocument(String documentId, boolean lockAdministrator) throws ImagingException;

  /** The applications of this repository in which the user (of the tenant) holds the permission. */
  List<NameId> listApplicationsForUser(String userName, String tenantName, String permission) throws ImagingException;

  /** The storage volumes of the repository, for the lifecycle service. */
  List<oracle.imaging.Volume> listVolumes() throws ImagingException;

  /** The volume a new application stores in when its policy names none; null when there is none. */
  oracle.imaging.Volume getDefaultVolume() throws ImagingException;

  /** The names of the retention policies the repository offers. */
  List<String> listRetentionPolicies() throws ImagingException;

  /** The details of the repository's connection. */
  oracle.imaging.Connection.Details getConnectionDetails();
}
