/*
 * Declares the JAX-WS document operations of the imaging service: creating, reading, versioned
 * reading, locking, updating, copying, moving and deleting documents, plus annotations, page
 * order, supporting content, target applications and workflow submission. Each method becomes a
 * WSDL operation. Its request and response element names come from the @WebParam and @WebResult
 * values, so changing one of those values changes the wire contract that clients are generated
 * against. Binary payloads travel as DataHandler values. Every operation can fail with an
 * ImagingException fault, and only the four operations that accept field values also declare
 * ValidationException.
 */
package oracle.imaging;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Web service interface for the Document service
 *
 */
@WebService
public interface DocumentService
{
  /**
   * Interface fields are implicitly public static final, so this is a compile-time constant
   * visible to every implementer. The idcVersionInfo methods of the other classes in this package
   * return the same text.
   */
  String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 120175 $";

  /**
   * Takes content referenced by an upload token, the target application and the field values, and
   * returns the new document's id under the documentId element. submitToWorkflow is a primitive,
   * so a value is always sent and it can never be null.
   */
  @WebMethod( operationName = "createDocument" )
  @WebResult( name = "documentId" )
  String createDocument( @WebParam( name = "uploadToken" )
                         String uploadToken,
                         @WebParam( name = "applicationId" )
                         NameId applicationId,
                         @WebParam( name = "fieldValues" )
                         List<Document.FieldValue> fieldValues,
                         @WebParam( name = "submitToWorkflow" )
                         boolean submitToWorkflow ) throws ImagingException, ValidationException;

  /**
   * sectionSet chooses which sections of the returned Document are requested. getDocumentVersion,
   * getDocuments and lockDocument take the same argument.
   */
  @WebMethod( operationName = "getDocument" )
  @WebResult( name = "document" )
  Document getDocument( @WebParam( name = "documentId" )
                        String documentId,
                        @WebParam( name = "sectionSet" )
                        Document.SectionSet sectionSet ) throws ImagingException;

  /**
   * Same shape as getDocument with an extra primitive long version, so a version number is always
   * part of the request.
   */
  @WebMethod( operationName = "getDocumentVersion" )
  @WebResult( name = "document" )
  Document getDocumentVersion( @WebParam( name = "documentId" )
                               String documentId,
                               @WebParam( name = "version" )
                               long version,
                               @WebParam( name = "sectionSet" )
                               Document.SectionSet sectionSet ) throws ImagingException;

  @WebMethod( operationName = "getDocuments" )
  @WebResult( name = "documents" )
  List<Document> getDocuments( String[] documentIds,
                               @WebParam( name = "sectionSet" )
                               Document.SectionSet sectionSet ) throws ImagingException;

  /**
   * Returns nothing, so a failure is reported only by throwing ImagingException.
   */
  @WebMethod( operationName = "deleteDocument" )
  void deleteDocument( @WebParam( name = "documentId" )
                       String documentId ) throws ImagingException;

  /**
   * Batch form of deleteDocument. Unlike the array in getDocuments, this id array is bound to a
   * named element.
   */
  @WebMethod( operationName = "deleteDocuments" )
  void deleteDocuments( @WebParam( name = "documentIds" )
                        String[] documentIds ) throws ImagingException;

  /**
   * Returns the document with the requested sections. The matching unlockDocument takes only the
   * id.
   */
  @WebMethod( operationName = "lockDocument" )
  @WebResult( name = "document" )
  Document lockDocument( @WebParam( name = "documentId" )
                         String documentId,
                         @WebParam( name = "sectionSet" )
                         Document.SectionSet sectionSet ) throws ImagingException;

  @WebMethod( operationName = "unlockDocument" )
  void unlockDocument( @WebParam( name = "documentId" )
                       String documentId ) throws ImagingException;

  /**
   * Mirrors createDocument but addresses an existing document by id and also returns a documentId.
   * The trailing flag is bound to the element name reserved.
   */
  @WebMethod( operationName = "updateDocument" )
  @WebResult( name = "documentId" )
  String updateDocument( @WebParam( name = "documentId" )
                         String documentId,
                         @WebParam( name = "uploadToken" )
                         String uploadToken,
                         @WebParam( name = "fieldValues" )
                         List<Document.FieldValue> fieldValues,
                         @WebParam( name = "reserved" )
                         boolean reserved ) throws ImagingException, ValidationException;

  /**
   * Targets the application given by applicationId with new field values and returns a documentId.
   * copyAnnotations is primitive, so it is always sent.
   */
  @WebMethod( operationName = "copyDocument" )
  @WebResult( name = "documentId" )
  String copyDocument( @WebParam( name = "documentId" )
                       String documentId,
                       @WebParam( name = "applicationId" )
                       NameId applicationId,
                       @WebParam( name = "fieldValues" )
                       List<Document.FieldValue> fieldValues,
                       @WebParam( name = "copyAnnotations" )
                       boolean copyAnnotations ) throws ImagingException, ValidationException;

  @WebMethod( operationName = "moveDocument" )
  String moveDocument( @WebParam( name = "documentId" )
                       String documentId,
                       @WebParam( name = "applicationId" )
                       NameId applicationId,
                       @WebParam( name = "fieldValues" )
                       List<Document.FieldValue> fieldValues ) throws ImagingException, ValidationException;

  @WebMethod( operationName = "getAnnotations" )
  @WebResult( name = "annotationData" )
  @ResponseWrapper( targetNamespace = "http://imaging.oracle/", className = "oracle.imaging.proxy.types.GetAnnotationsResponse", localName = "getAnnotationsResponse" )
  DataHandler getAnnotations( @WebParam( name = "documentId" )
                              String documentId ) throws ImagingException;

  @WebMethod( operationName = "setAnnotations" )
  @RequestWrapper( targetNamespace = "http://imaging.oracle/", className = "oracle.imaging.proxy.types.SetAnnotations", localName = "setAnnotations" )
  void setAnnotations( @WebParam( name = "documentId" )
                       String documentId,
                       @WebParam( name = "annotData" )
                       DataHandler annotData ) throws ImagingException;

  /**
   * Sends a list of PageChange entries for one document in a single call.
   */
  @WebMethod( operationName = "modifyPageOrder" )
  void modifyPageOrder( @WebParam( name = "documentId" )
                        String documentId,
                        @WebParam( name = "pageChanges" )
                        List<PageChange> pageChanges ) throws ImagingException;

  /**
   * Stores content for a document under a key together with a file name. ImagingConstants declares
   * SUPPORTING_CONTENT_KEY_LENGTH as the maximum length of such a key.
   */
  @WebMethod( operationName = "setSupportingContent" )
  @RequestWrapper( targetNamespace = "http://imaging.oracle/", className = "oracle.imaging.proxy.types.SetSupportingContent", localName = "setSupportingContent" )
  void setSupportingContent( @WebParam( name = "documentId" )
                             String documentId,
                             @WebParam( name = "key" )
                             String key,
                             @WebParam( name = "fileName" )
                             String fileName,
                             @WebParam( name = "data" )
                             DataHandler data ) throws ImagingException;
  /**
   * Reads content by the same document id and key used with setSupportingContent. Its response
   * wrapper is declared explicitly, as it is for getAnnotations.
   */
  @WebMethod( operationName = "getSupportingContent" )
  @WebResult( name = "supportingContentData" )
  @ResponseWrapper( targetNamespace = "http://imaging.oracle/", className = "oracle.imaging.proxy.types.GetSupportingContentResponse", localName = "getSupportingContentResponse" )
  DataHandler getSupportingContent( @WebParam( name = "documentId" )
                                    String documentId,
                                    @WebParam( name = "key" )
                                    String key ) throws ImagingException;

  /**
   * Takes a Document.Ability value and returns NameId entries under appNameIds.
   * getTargetApplication takes one such NameId and returns a full Application.
   */
  @WebMethod( operationName = "listTargetApplications" )
  @WebResult( name = "appNameIds" )
  List<NameId> listTargetApplications( @WebParam( name = "ability" )
                                       Document.Ability ability ) throws ImagingException;

  @WebMethod( operationName = "getTargetApplication" )
  @WebResult( name = "application" )
  Application getTargetApplication( @WebParam( name = "appNameId" )
                                    NameId targetAppNameId ) throws ImagingException;

  /**
   * Takes the status as a String and answers with a primitive boolean in the statusChanged
   * element.
   */
  @WebMethod( operationName = "hasStatusChanged" )
  @WebResult( name = "statusChanged" )
  boolean hasStatusChanged( @WebParam( name = "documentId" )
                            String documentId,
                            @WebParam( name = "status" )
                            String status ) throws ImagingException;

  /**
   * Separate from the submitToWorkflow flag of createDocument, so an already existing document can
   * be submitted by its id alone.
   */
  @WebMethod( operationName = "submitToWorkflow" )
  void submitToWorkflow( @WebParam( name = "documentId" )
                         String documentId ) throws ImagingException;
}
