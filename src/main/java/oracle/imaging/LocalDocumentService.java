/*
 * Extends the document service with operations that move content as Java streams and DataHandlers:
 * creating and updating documents from an InputStream, fetching content, renditions and rendered
 * pages, and storing and reading supporting content. Unlike the other service interfaces in the
 * package, it carries no web service annotations. Documents are addressed by a database id string.
 * Where a specific version matters, the Version methods add a long version number to the same
 * arguments as their version-less counterparts.
 */
package oracle.imaging;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

public interface LocalDocumentService extends DocumentService{
  
  /**
   * This function creates a new document within the Imaging system from the
   * supplied stream and field values.
   * 
   * @param inputStream The InputStream containing the file data.
   * @param filename The filename of the file being uploaded
   * @param repoNameId The NameID of the repository to use for the upload
   * @param supplied The fields with their corresponding values to use in the imported document
   * @param checkin A boolean sentinel designating whether the document should be checked in or not
   * @param transactionName The name that you want to assign to this transaction.
   * @return the id of the created document
   * @throws ImagingException
   */
  public String createDocument(InputStream inputStream, 
                             String filename,
                             NameId repoNameId,
                             List<Document.FieldValue> supplied,
                             boolean checkin,
                             String transactionName) throws ImagingException;
  /**
   * Overload that leaves out the transaction name; its remaining parameters match the six-argument
   * form above.
   */
  public String createDocument(InputStream inputStream, 
                             String filename,
                             NameId repoNameId,
                             List<Document.FieldValue> supplied,
                             boolean checkin) throws ImagingException;
  
  /**
   * Takes the existing document's database id first, then the same stream, file name, field and
   * check-in arguments as createDocument, but no repository.
   */
  public String updateDocument(String dbid, 
                          InputStream inputStream, 
                          String filename,
                          List<Document.FieldValue> supplied,
                          boolean checkin) throws ImagingException;
  
  /**
   * Takes no version number, while retrieveVersion below adds one to select a specific version.
   */
  public DataHandler retrieve(String dbid) throws ImagingException;
  
  public DataHandler retrieveVersion(String dbid, long version) throws ImagingException;
  
  /**
   * Retrieve a rendition of a given document.
   * 
   * @param dbid String containing the data base ID of the document
   * @return Rendition object representing the document
   */
  Rendition retrieveRendition(String dbid, 
                              boolean withAnnotations, 
                              boolean allPages, 
                              RenderOptions.RenditionOutput requestedType, 
                              int[] maxPagesAllowed) throws ImagingException;

  /**
   * Retrieve a rendition of a given version of a given document.
   * 
   * @param dbid String containing the data base ID of the document
   * @param version long representing the requested version
   * @return Rendition object representing the document version
   */
  Rendition retrieveVersionRendition(String dbid, 
                                     long version, 
                                     boolean withAnnotations, 
                                     boolean allPages, 
                                     RenderOptions.RenditionOutput requestedType, 
                                     int[] maxPagesAllowed) throws ImagingException;
  
  /**
   * Retrieve a rendered page of a given document.
   * 
   * @param dbid String containing the data base ID of the document
   * @param renderOptions the options controlling the rendering
   * @return RenderResult holding the rendered page
   */
  RenderResult retrievePage(String dbid, RenderOptions renderOptions) throws ImagingException;

  /**
   * Retrieve a rendered page of a given version of a given document.
   * 
   * @param dbid String containing the data base ID of the document
   * @param version long representing the requested version
   * @param renderOptions the options controlling the rendering
   * @return RenderResult holding the rendered page
   */
  RenderResult retrieveVersionPage(String dbid, long version, RenderOptions renderOptions) throws ImagingException;

  /**
   * Returns the annotations of one given version as a DataHandler; no version-less counterpart is
   * declared here.
   */
  DataHandler getAnnotationsVersion(String dbid, long version) throws ImagingException;
  
  /**
   * Supporting content is addressed by document id plus MIME type, and the file name is supplied
   * only when storing; getSupportingContentStream reads it back with the id and MIME type alone.
   */
  void setSupportingContentStream(String dbId, String mimeType, String filename, InputStream inputStream) throws ImagingException;
  
  InputStream getSupportingContentStream(String dbId, String mimeType) throws ImagingException;
  
  /**
   * Takes an explicit version, so the caller chooses which version is submitted.
   */
  void submitToWorkflow(String dbid, long version) throws ImagingException;
  
  /**
   * Returns a loosely typed map, so callers must know the keys and cast each value themselves.
   */
  Map<String, Object> fetchDocumentConnectionDetails(String dbid, Document.SectionSet sections) throws ImagingException;
  
  /**
   * Takes a document id and a version number and returns a different string identifier.
   */
  String getDocumentDidByVersion(String dbid, long version) throws ImagingException;
}
