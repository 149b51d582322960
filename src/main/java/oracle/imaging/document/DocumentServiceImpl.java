package oracle.imaging.document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.BaseId;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.PageChange;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderResult;
import oracle.imaging.RenderingException;
import oracle.imaging.Rendition;
import oracle.imaging.SecurityMember;
import oracle.imaging.ValidationException;
import oracle.imaging.annotation.IpmAnnotationSecurityImpl;
import oracle.imaging.application.ApplicationServiceUtils;
import oracle.imaging.common.DMSActvityCounters;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.JMSPublisher;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.CreateDocumentData;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.repository.RepositoryManagerUtils;
import oracle.imaging.repository.UpdateDocumentData;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.viewer.cache.manager.ViewerCache;

public class DocumentServiceImpl extends BaseServiceImpl implements DocumentService, LocalDocumentService, DocumentContentService {

  private DocumentServiceUtils utils;
  private ApplicationServiceUtils appUtils;
  private DefinitionManager<Application> definitionManager;

  private static final String TEMP_FILE_PREFIX = "IPM";

  private static ConnectionServiceImpl connectionService;
  private static Class streamingDataHandlerClass = null;

  /**
   * Cleanup all IPM Temporary Files stored in Java's Temporary Directory.
   */
  public static void removeAllTempFiles() {
    // Cleanup any existing temp files ; Tempfiles get generated when we serve document.
    TempFileManager.cleanupTempFiles(Logger.getLogger("oracle.imaging.service"), TEMP_FILE_PREFIX);
  }
  
  public DocumentServiceImpl() {
    definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.VIEWDOCUMENT);
    utils = new DocumentServiceUtils();
    appUtils = new ApplicationServiceUtils();
  }

  public DocumentServiceImpl(DefinitionManager.Ability viewAbility) {
    definitionManager = new DefinitionManager<Application>(Application.class, viewAbility);
    utils = new DocumentServiceUtils();
    appUtils = new ApplicationServiceUtils();
  }

  public DocumentServiceImpl(WebServiceContext wsContext) {
    super(wsContext);
    definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.VIEWDOCUMENT);
    utils = new DocumentServiceUtils();
    appUtils = new ApplicationServiceUtils();
  }

  public DocumentServiceImpl(SessionData sessionData) {
    super(sessionData);
    definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.VIEWDOCUMENT);
    utils = new DocumentServiceUtils();
    appUtils = new ApplicationServiceUtils();
  }

  public String uploadDocument(DataHandler data, String fileName) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("uploadDocument");
    FileOutputStream fos = null;
    try {
      // Validate the DataHandler and filename before we write writing a potentially large
      // file to disk.
      utils.validateDataHandler(data);
      utils.validateFileName(fileName);

      // Create the temp file
      File tmpFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, "");
      // Get an output stream to the temp file
      fos = new FileOutputStream(tmpFile);
      // Write the contents of the DataHandler to the temp file
      data.writeTo(fos);
      
      // Close the streaming data handler (but only if it is the MIMEPartStreamingDataHandler 
      // Note: We use reflection in order to avoid adding a dependency on the wsit jars
      if (streamingDataHandlerClass != null && streamingDataHandlerClass.isInstance(data)) {
          Method closeMethod;
          try {
              closeMethod = streamingDataHandlerClass.getDeclaredMethod("close", null);
              closeMethod.invoke(data, null);
          } catch (Exception ex) {
              logger.log(Level.INFO, "Unable to invoke close() method on data handler : " + ex.getMessage());
              ExceptionHandler.logAndIgnoreException(ex);
          } 
      }
        
      // And then close the stream. This needs to occur too, since our FileOutputStream
      // doesnt know anything about the streaming data handler.
      fos.close();

      // Check it has size
      if (tmpFile.length() == 0) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02035", new String[]{fileName});
      }

      // Set the temp file in the session data, and return the upload token
      SessionData.UploadFile uploadFile = new SessionData.UploadFile(tmpFile, fileName);
      SessionContext.getSessionData().setUploadFile(uploadFile);

      return uploadFile.getToken();
    }
    catch (IOException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally {
      exitServiceOperation(logPoint);
      if (fos != null) {
        try {
          fos.close();
        }
        catch (Exception e) {
        }
      }
    }
  }


  public String uploadRestDocument(DataHandler data, String fileName) throws ImagingException {
    TimingLogPoint logPoint = enterRestServiceOperation("uploadRestDocument");
    FileOutputStream fos = null;
    try {
      // Validate the DataHandler and filename before we write writing a potentially large
      // file to disk.
      utils.validateDataHandler(data);
      System.out.println(data.getClass().getName());
      utils.validateFileName(fileName);

      // Create the temp file
      File tmpFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, "");
      // Get an output stream to the temp file
      fos = new FileOutputStream(tmpFile);
      // Write the contents of the DataHandler to the temp file
      data.writeTo(fos);
      
      // Close the streaming data handler (but only if it is the MIMEPartStreamingDataHandler 
      // Note: We use reflection in order to avoid adding a dependency on the wsit jars
      if (streamingDataHandlerClass != null && streamingDataHandlerClass.isInstance(data)) {
          Method closeMethod;
          try {
              closeMethod = streamingDataHandlerClass.getDeclaredMethod("close", null);
              closeMethod.invoke(data, null);
          } catch (Exception ex) {
              logger.log(Level.INFO, "Unable to invoke close() method on data handler : " + ex.getMessage());
              ExceptionHandler.logAndIgnoreException(ex);
          } 
      }
        
      // And then close the stream. This needs to occur too, since our FileOutputStream
      // doesnt know anything about the streaming data handler.
      fos.close();

      // Check it has size
      if (tmpFile.length() == 0) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02035", new String[]{fileName});
      }

      // Set the temp file in the session data, and return the upload token
      SessionData.UploadFile uploadFile = new SessionData.UploadFile(tmpFile, fileName);
      SessionContext.getSessionData().setUploadFile(uploadFile);

      return uploadFile.getToken();
    }
    catch (IOException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally {
      exitRestServiceOperation(logPoint);
      if (fos != null) {
        try {
          fos.close();
        }
        catch (Exception e) {
        }
      }
    }
  }



  public String createRestDocument(String uploadToken, NameId applicationId,
                            List<Document.FieldValue> fieldValues, boolean submitToWorkflow) throws ImagingException {

    TimingLogPoint logPoint = enterRestServiceOperation("createRestDocument");

    try {
      // Get the upload file
      SessionData.UploadFile uploadFile = SessionContext.getSessionData().getUploadFile(uploadToken);
      if (uploadFile == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024", new String[]{});
      }

      // Get a stream to the file
      InputStream inputStream = null;
      try
      {
        inputStream = new FileInputStream(uploadFile.getFile());
        String tenant = null;

		// Create the document with the specified values
		return createDocument(inputStream, uploadFile.getFileName(), applicationId, fieldValues, -1, -1, submitToWorkflow, tenant);
      }
      catch (FileNotFoundException e)
      {
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }
      finally
      {
        if (inputStream != null)
        {
          try
          {
            inputStream.close();
            SessionContext.getSessionData().deleteUploadFile();
          }
          catch (IOException e)
          {
            ExceptionHandler.logAndIgnoreException(logPoint, e);
          }
        }
      }
    } finally {
      exitRestServiceOperation(logPoint);
    }
  }

  public String createDocument(String uploadToken, NameId applicationId,
                               List<Document.FieldValue> fieldValues, boolean submitToWorkflow) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("createDocument");

    try {
      // Get the upload file
      SessionData.UploadFile uploadFile = SessionContext.getSessionData().getUploadFile(uploadToken);
      if (uploadFile == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024", new String[]{});
      }

      // Get a stream to the file
      InputStream inputStream = null;
      try
      {
        inputStream = new FileInputStream(uploadFile.getFile());
        String tenant = null;

		// Create the document with the specified values
		return createDocument(inputStream, uploadFile.getFileName(), applicationId, fieldValues, -1, -1, submitToWorkflow, tenant);
      }
      catch (FileNotFoundException e)
      {
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }
      finally
      {
        if (inputStream != null)
        {
          try
          {
            inputStream.close();
            SessionContext.getSessionData().deleteUploadFile();
          }
          catch (IOException e)
          {
            ExceptionHandler.logAndIgnoreException(logPoint, e);
          }
        }
      }

    } finally {
      exitServiceOperation(logPoint);
    }
  }

  @Override
  public String createDocument(InputStream stream, String fileName, NameId appNameId,
    List<Document.FieldValue> fieldValues, boolean submitToWorkflow) throws ImagingException, ValidationException {
    // Not fetching Tenancy, let the default apply
    return createDocument(stream, fileName, appNameId, fieldValues, submitToWorkflow, null);
  }

  @Override
  public String createDocument(InputStream stream, String fileName, NameId appNameId,
    List<Document.FieldValue> fieldValues, boolean submitToWorkflow, String tenant) throws ImagingException, ValidationException {
    TimingLogPoint logPoint = enterServiceOperation("createDocument");
    try {
      return createDocument(stream, fileName, appNameId, fieldValues, -1L, -1L, submitToWorkflow, tenant);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  // Creates the document in the given repository, used when copying a document
  private String createDocument(InputStream stream, String fileName, NameId appNameId,
                                List<Document.FieldValue> fieldValues,
                                RepositoryManager repositoryManager, ApplicationContext contextData,
                                boolean submitToWorkflow) throws ImagingException, ValidationException {
    TimingLogPoint logPoint = enterServiceOperation("createDocument");
    try {
      return createDocument(stream, fileName, appNameId, fieldValues, -1L, -1L, repositoryManager, contextData, submitToWorkflow, null);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  // Creates the document in the given repository, used when copying a document through the REST service
  private String createRestDocument(InputStream stream, String fileName, NameId appNameId,
                                List<Document.FieldValue> fieldValues,
                                RepositoryManager repositoryManager, ApplicationContext contextData,
                                boolean submitToWorkflow) throws ImagingException, ValidationException {
    TimingLogPoint logPoint = enterRestServiceOperation("createRestDocument");
    try {
      return createDocument(stream, fileName, appNameId, fieldValues, -1L, -1L, repositoryManager, contextData, submitToWorkflow, null);
    } finally {
      exitRestServiceOperation(logPoint);
    }
  }

  private String createDocument(InputStream stream, String fileName, NameId appNameId,
                                List<Document.FieldValue> fieldValues,
                                long batchId, long batchSeq,
                                RepositoryManager repository, ApplicationContext contextData,
                                boolean submitToWorkflow, String tenant) throws ImagingException, ValidationException {

    // Get the target application definition
    Application application = getTargetApplicationInternal(appNameId);

    // Check the caller can create the document in the context of the application
    utils.checkCanCreateDocuments(application);

    // Validate the file being uploaded
    utils.validateFileName(fileName);
    utils.validateInputStream(stream, fileName);

    // Validate the field values
    utils.validateFieldValues(application, fieldValues, true);

    // Get the application context data if not passed in
    if (contextData == null)
      contextData = definitionManager.getApplicationContextData(appNameId);

    // Get the repository for the content
    if (null == repository) {
      repository = RepositoryManagerFactory.getInstance(contextData);
    }

    // Get document file timeout for the content
    IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
    int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();

    // Create the document
    CreateDocumentData data =
      new CreateDocumentData(fileName, fieldValues, application, batchId, batchSeq, documentFileTimeOut, tenant);


    String documentId = repository.createDocument(stream, data, contextData);

    // Check if submit to workflow is required
    Application.WorkflowConfig bpelConfig = application.getWorkflowConfig();
    if (submitToWorkflow && bpelConfig != null && bpelConfig.isEnabled())
    {
        JMSPublisher jmsPublisher = JMSPublisher.getInstance();
        jmsPublisher.sendBpelInject(documentId, application.getId(), batchId);
    }
    cacheDocument(documentId);
    // Count the document as created and return the document id
    DMSActvityCounters.occurred(DMSActvityCounters.Counter.DOCUMENTS_CREATED);
    return documentId;
  
  }

  private void cacheDocument(String documentId) throws ImagingException
  {
    IpmSystemConfig config = new IpmSystemConfig();
    if (StringHelper.hasContent(config.getViewerCachePath(), true) && config.getViewerCacheEnablePrecache()) {
      try {
        // Do our best to precache the document if we claim to support caching
        InitialContext ic = new InitialContext();
        try {
          ViewerCache vwrCache = (ViewerCache) ic.lookup("ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache");
          vwrCache.addDocumentToCache(documentId, -1, ViewerCache.CachePriority.CACHE_PRIORITY_LOW, config.getViewerMaxPages());
        } finally {
          ic.close();
        }
      }
      catch(Exception e) {
        ExceptionHandler.logAndIgnoreException(e);
      }
    }
  }

  public String createDocument(InputStream stream, String fileName, NameId appNameId,
                               List<Document.FieldValue> fieldValues,
                               long batchId, long batchSeq, boolean submitToWorkflow, String tenant) throws ImagingException, ValidationException {
    return createDocument(stream, fileName, appNameId, fieldValues, batchId, batchSeq, null, null, submitToWorkflow, tenant);
  }

  public String updateDocument(String documentId, String uploadToken,
                               List<Document.FieldValue> fieldValues, boolean reserved) throws ImagingException, ValidationException {
    TimingLogPoint logPoint = enterServiceOperation("updateDocument");

    InputStream stream = null;

    try
    {
      String fileName = null;
      try
      {
        // Get an inputstream to the upload file
        if (uploadToken != null && uploadToken.length() > 0)
        {
          SessionData.UploadFile uploadFile = SessionContext.getSessionData().getUploadFile(uploadToken);
          if (uploadFile == null)
          {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024", new String[]{});
          }
          stream = new FileInputStream(uploadFile.getFile());
          fileName = uploadFile.getFileName();
        }
      }
      catch (FileNotFoundException e)
      {
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }

      return updateDocumentInternal(documentId, stream, fileName, fieldValues, reserved);

    }
    finally
    {
      if (stream != null)
      {
        try
        {
          stream.close();
          // Delete the uploaded file after the document has been updated
          SessionContext.getSessionData().deleteUploadFile();
        }
        catch (IOException e)
        {
          ExceptionHandler.logAndIgnoreException(logPoint, e);
        }
      }
      exitServiceOperation(logPoint);
    }
  }

  public String updateRestDocument(String documentId, String uploadToken,
                               List<Document.FieldValue> fieldValues, boolean reserved) throws ImagingException, ValidationException {
    TimingLogPoint logPoint = enterRestServiceOperation("updateRestDocument");

    InputStream stream = null;

    try
    {
      String fileName = null;
      try
      {
        // Get an inputstream to the upload file
        if (uploadToken != null && uploadToken.length() > 0)
        {
          SessionData.UploadFile uploadFile = SessionContext.getSessionData().getUploadFile(uploadToken);
          if (uploadFile == null)
          {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024", new String[]{});
          }
          stream = new FileInputStream(uploadFile.getFile());
          fileName = uploadFile.getFileName();
        }
      }
      catch (FileNotFoundException e)
      {
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }

      return updateRestDocumentInternal(documentId, stream, fileName, fieldValues, reserved);

    }
    finally
    {
      if (stream != null)
      {
        try
        {
          stream.close();
          // Delete the uploaded file after the document has been updated
          SessionContext.getSessionData().deleteUploadFile();
        }
        catch (IOException e)
        {
          ExceptionHandler.logAndIgnoreException(logPoint, e);
        }
      }
      exitRestServiceOperation(logPoint);
    }
  }




  @Override
  public String updateDocument(String documentId, InputStream stream, String fileName,
                               List<Document.FieldValue> fieldValues, boolean versionAnnotations) throws ImagingException, ValidationException {
    TimingLogPoint logPoint = enterServiceOperation("updateDocument");

    try
    {
      return updateDocumentInternal(documentId, stream, fileName, fieldValues, versionAnnotations);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  private String updateDocumentInternal(String documentId, InputStream stream, String fileName,
                                        List<Document.FieldValue> fieldValues, boolean versionAnnotations) throws ImagingException, ValidationException {

    // One of the values to update has to be passed in
    if (stream == null && (fieldValues == null || fieldValues.size() == 0))
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02036", new String[]{});
    }

    if (stream != null || fileName != null)
    {
      // Validate the file being uploaded
      utils.validateFileName(fileName);
      utils.validateInputStream(stream, fileName);
    }

    // Get the application context data and application for the document id
    long appId = utils.getApplicationIdFromDocumentId(documentId);
    ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));
    Application application = getTargetApplicationInternal(new NameId(appId));
    if (application != null && fieldValues != null && fieldValues.size() > 0)
    {
      // Verify the field value ids are valid for the application
      utils.verifyFieldValueIds(fieldValues, application);

      // Validate the field values (don't check required in case upload token is populated)
      utils.validateFieldValues(application, fieldValues, false);
    }

    // Get document file timeout for the content
    IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
    int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();

    // Update the document with the specified parameters
    UpdateDocumentData udd = new UpdateDocumentData(fileName, fieldValues, application, versionAnnotations,
                                                    documentFileTimeOut);
    RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
    String updatedVersionId = repository.updateDocument(documentId, stream, udd, contextData);

    // We don't have to delete the annotation set from the db on an update, as this is
    // done under the covers as part of the update. However we do need to delete it from
    // the AnnotationSetCache if it exists in there
    Document document = getDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PERMISSIONS,
                                                                       Document.SectionFlag.PROPERTIES));
    RenderPageCache cacheCx = RenderPageCache.getInstance();
    cacheCx.removeDocumentAnnotationSet(document);

    if(stream != null) {
      cacheDocument(documentId);
    }

    return updatedVersionId;
  }


  private String updateRestDocumentInternal(String documentId, InputStream stream, String fileName,
                                        List<Document.FieldValue> fieldValues, boolean versionAnnotations) throws ImagingException, ValidationException {

    // One of the values to update has to be passed in
    if (stream == null && (fieldValues == null || fieldValues.size() == 0))
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02036", new String[]{});
    }

    if (stream != null || fileName != null)
    {
      // Validate the file being uploaded
      utils.validateFileName(fileName);
      utils.validateInputStream(stream, fileName);
    }

    // Get the application context data and application for the document id
    long appId = utils.getApplicationIdFromDocumentId(documentId);
    ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));
    Application application = getTargetApplicationInternal(new NameId(appId));
    if (application != null && fieldValues != null && fieldValues.size() > 0)
    {
      // Verify the field value ids are valid for the application
      utils.verifyFieldValueIds(fieldValues, application);

      // Validate the field values (don't check required in case upload token is populated)
      utils.validateFieldValues(application, fieldValues, false);
    }

    // Get document file timeout for the content
    IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
    int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();

    // Update the document with the specified parameters
    UpdateDocumentData udd = new UpdateDocumentData(fileName, fieldValues, application, versionAnnotations,
                                                    documentFileTimeOut);
    RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
    String updatedVersionId = repository.updateDocument(documentId, stream, udd, contextData);

    // We don't have to delete the annotation set from the db on an update, as this is
    // done under the covers as part of the update. However we do need to delete it from
    // the AnnotationSetCache if it exists in there
    Document document = getRestDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PERMISSIONS,
                                                                       Document.SectionFlag.PROPERTIES));
    RenderPageCache cacheCx = RenderPageCache.getInstance();
    cacheCx.removeDocumentAnnotationSet(document);

    if(stream != null) {
      cacheDocument(documentId);
    }

    return updatedVersionId;
  }



  public void deleteDocument(String documentId) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("deleteDocument");

    try
    {
      // Get the application context data for the application that contains the document
      long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);
      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      appsContextData.put(sourceAppId, definitionManager.getApplicationContextData(new NameId(sourceAppId)));
      
      // Get repository for source document and retrive the document and check security before deleting
      RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(documentId);
      Document sourceDocument = getSourceDocument(documentId, sourceRepository, appsContextData);
      utils.checkCanDeleteDocument(sourceDocument);

      // Delete the document
      RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
      repository.deleteDocuments(new String[] { documentId });
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }



  public void deleteRestDocument(String documentId, String userName) throws ImagingException,ForbiddenException,
      NotFoundException {

    TimingLogPoint logPoint = enterRestServiceOperation("deleteRestDocument");

    try
    {
      // Get the application context data for the application that contains the document
      long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);
      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      appsContextData.put(sourceAppId, definitionManager.getApplicationContextData(new NameId(sourceAppId)));
      
      // Get repository for source document and retrive the document and check security before deleting
      RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(documentId);
      Document sourceDocument = getSourceDocument(documentId, sourceRepository, appsContextData);
      if (null == sourceDocument) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[]{"Document"});
        throw new NotFoundException(exMessage);
      }
      try {
        utils.checkCanDeleteDocument(sourceDocument);
      } catch(ImagingException iex) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED", new Object[]{userName});
        throw new ForbiddenException(exMessage);
      }

      // Delete the document
      RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
      repository.deleteDocuments(new String[] { documentId });
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }


  public void deleteRestDocuments(String[] documentIds) throws ImagingException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("deleteRestDocuments");

    try
    {
      // Remove duplicate ids
      Set set = new HashSet(Arrays.asList(documentIds));
      String[] cleanDocumentIds = (String[])set.toArray(new String[set.size()]);

      // Build the application context data map and put all the document ids in a map
      // keyed by the repository id
      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      Map<Long, List<String>> docsByRepos = groupDocumentsByRepository(cleanDocumentIds, appsContextData);

      // Check the caller can delete every document before deleting any of them
      checkCanDeleteDocuments(docsByRepos, appsContextData);

      for (Long reposId : docsByRepos.keySet())
      {
        List<String> listDocIds = docsByRepos.get(reposId);
        long[] versions = new long[listDocIds.size()];
        Arrays.fill(versions, -1);

        RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(reposId));
        repository.deleteDocuments(listDocIds.toArray(new String[listDocIds.size()]));
      }
    } finally {
      exitRestServiceOperation(logPoint);
    }
  }

  private void checkCanDeleteDocuments(Map<Long, List<String>> docsByRepos,
                                       Map<Long, ApplicationContext> appsContextData) throws ImagingException
  {
    for (Long reposId : docsByRepos.keySet())
    {
      RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(reposId));
      for (String docId : docsByRepos.get(reposId))
      {
        Document document = getSourceDocument(docId, repository, appsContextData);
        utils.checkCanDeleteDocument(document);
      }
    }
  }


  public void deleteDocuments(String[] documentIds) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("deleteDocuments");

    try
    {
      // Remove duplicate ids
      Set set = new HashSet(Arrays.asList(documentIds));
      String[] cleanDocumentIds = (String[])set.toArray(new String[set.size()]);

      // Build the application context data map and put all the document ids in a map
      // keyed by the repository id
      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      Map<Long, List<String>> docsByRepos = groupDocumentsByRepository(cleanDocumentIds, appsContextData);

      // Check the caller can delete every document before deleting any of them
      checkCanDeleteDocuments(docsByRepos, appsContextData);

      for (Long reposId : docsByRepos.keySet())
      {
          List<String> listDocIds = docsByRepos.get(reposId);
          long[] versions = new long[listDocIds.size()];
          Arrays.fill(versions, -1);

          RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(reposId));
          repository.deleteDocuments(listDocIds.toArray(new String[listDocIds.size()]));
      }
    } finally {
      exitServiceOperation(logPoint);
    }
  }


  @Override
  public Document getDocument(String documentId, Document.SectionSet sectionSet) throws ImagingException {
    
    return getDocumentVersion(documentId, -1L, sectionSet);
  }

  public Document getRestDocument(String documentId, Document.SectionSet sectionSet) throws ImagingException, NotFoundException {
    
    return getRestDocumentVersion(documentId, -1L, sectionSet);
  }



  public Document getDocumentVersion(String documentId, long version, Document.SectionSet sectionSet)
    throws ImagingException
  {
    String[] documentIds = {documentId};
    long[] versions = {version};

    List<Document> documents = getDocuments(documentIds, versions, sectionSet);

    if (documents.size() == 0)
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001", new String[]{documentId});
    else
      return documents.get(0);
  }


  public Document getRestDocumentVersion(String documentId, long version, Document.SectionSet sectionSet)
    throws ImagingException, NotFoundException
  {
    String[] documentIds = {documentId};
    long[] versions = {version};

    List<Document> documents = getRestDocuments(documentIds, versions, sectionSet);

    if (documents.size() == 0) {
      String exMessage = null;
      if(version < 0) {
        exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DOCUMENT_NOT_FOUND", new Object[]{documentId});
      } else {
        exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DOCUMENT_VERSION_NOT_FOUND", new Object[]{documentId, version});
      }
      throw new NotFoundException(exMessage);
    }  
    else {
      return documents.get(0);
    }
  }



  public List<Document> getRestDocuments(String[] documentIds, Document.SectionSet sectionSet) throws ImagingException
  {
    long[] versions = new long[documentIds.length];
    Arrays.fill(versions, -1L);

    return getRestDocuments(documentIds, versions, sectionSet);
  }


  public List<Document> getDocuments(String[] documentIds, Document.SectionSet sectionSet) throws ImagingException
  {
    long[] versions = new long[documentIds.length];
    Arrays.fill(versions, -1L);

    return getDocuments(documentIds, versions, sectionSet);
  }


  public List<Document> getRestDocuments(String[] documentIds, long[] versions, Document.SectionSet sectionSet)
    throws ImagingException, NotFoundException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("getRestDocuments");
    try {
      utils.validateSectionSet(sectionSet);

      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      Map<Long, List<String>> docsByRepos = groupDocumentsByRepository(documentIds, appsContextData);
      List<Document> documents = new ArrayList<Document>();
      for (Long reposId : docsByRepos.keySet())
      {
        List<String> listDocIds = docsByRepos.get(reposId);
        RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(reposId));
        documents.addAll(getInternalGetDocuments(repository, listDocIds.toArray(new String[listDocIds.size()]), 
                                                 versions, appsContextData, sectionSet));

      }
      return documents;
    } finally {
      exitRestServiceOperation(logPoint);
    }
  }


  public List<Document> getDocuments(String[] documentIds, long[] versions, Document.SectionSet sectionSet)
    throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getDocuments");
    try {
      utils.validateSectionSet(sectionSet);

      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      Map<Long, List<String>> docsByRepos = groupDocumentsByRepository(documentIds, appsContextData);
      List<Document> documents = new ArrayList<Document>();
      for (Long reposId : docsByRepos.keySet())
      {
        List<String> listDocIds = docsByRepos.get(reposId);
        RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(reposId));
        documents.addAll(getInternalGetDocuments(repository, listDocIds.toArray(new String[listDocIds.size()]), 
                                                 versions, appsContextData, sectionSet));

      }
      return documents;
    } finally {
      exitServiceOperation(logPoint);
    }
  }


  private List<Document> getInternalGetDocuments(RepositoryManager repository, String[] documentIds,
                                                 long[] versions, Map<Long, ApplicationContext> appsContextData,
                                                 Document.SectionSet sectionSet)
    throws ImagingException
  {

    List<Document> documents = repository.getDocuments(documentIds, versions,
                                                       appsContextData, sectionSet.getEnumSet());

    Map<Long, Application> appMap = createApplicationMap(sectionSet, documents);

    // Go through the documents and update the Properties and FieldValues sections (if
    // they were retrieved
    for (Document document : documents) {

      Long appId = utils.getApplicationIdFromDocumentId(document.getId());
      Application app = appMap.get(appId);

      // Update the properties section with the application id and name
      if (sectionSet.contains(Document.SectionFlag.PROPERTIES)) {
        Document.Properties docProperties = document.getProperties();
        docProperties.setApplicationId(app.getId());
        docProperties.setApplicationName(app.getName());
        docProperties.setDocUrl(RepositoryManagerUtils.getDocumentUrl(document.getId()));
      }

      // Update the field values section with the field definition names
      if (sectionSet.contains(Document.SectionFlag.FIELDVALUES)) {

        List<Application.FieldDefinition> fieldDefs = app.getFieldDefinitions();
        Collections.sort(fieldDefs, BaseId.ID_COMPARATOR);
        for (Document.FieldValue fieldValue : document.getFieldValues()) {
          long fieldId = fieldValue.getId();
          int index = Collections.binarySearch(fieldDefs, new NameId(fieldId), BaseId.ID_COMPARATOR);
          Application.FieldDefinition fieldDef = fieldDefs.get(index);
          fieldValue.setName(fieldDef.getName());
        }
      }
    }

    return documents;
  }


  private Map<Long, Application> createApplicationMap(Document.SectionSet sectionSet, List<Document> documents)
    throws ImagingException
  {
    // Create a map of applications where the key is appid, this is ultimately used to access
    // fieldNames for each fieldID
    Map<Long, Application> appMap = new HashMap<Long, Application>();
    for (Document document : documents) {
      Long appId = utils.getApplicationIdFromDocumentId(document.getId());
      if (!appMap.containsKey(appId)) {
        Application app = definitionManager.retrieveDefinition(new NameId(appId), false);
        appMap.put(appId, app);
      }
    }

    return appMap;
  }


  private Map<Long, List<String>> groupDocumentsByRepository(String[] documentIds,
    Map<Long, ApplicationContext> appsContextData) throws ImagingException
  {
    appsContextData.clear();
    Map<Long, List<String>> docsByRepos = new HashMap<Long, List<String>>();
    for (String docId : documentIds)
    {
      long appId = utils.getApplicationIdFromDocumentId(docId);
      if (!appsContextData.containsKey(appId))
          appsContextData.put(appId, definitionManager.getApplicationContextData(new NameId(appId)));

      ApplicationContext contextData = appsContextData.get(appId);
      if (contextData != null)
      {
        long repositoryId = Long.valueOf(contextData.get("REPOSITORY_ID"));
          if (!docsByRepos.containsKey(repositoryId))
            docsByRepos.put(repositoryId, new ArrayList<String>());
          docsByRepos.get(repositoryId).add(docId);
      }
    }
    return docsByRepos;
  }


  public Document lockDocument(String documentId, Document.SectionSet sectionSet) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("lockDocument");

    try
    {
      utils.validateSectionSet(sectionSet);

      // Lock the document id passed in
      RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
      repository.lockDocument(documentId);

      // Retrieve the document metadata for the doc id passed in
      return getDocument(documentId, sectionSet);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }

  }


  public Document lockRestDocument(String documentId, Document.SectionSet sectionSet) throws ImagingException {

    TimingLogPoint logPoint = enterRestServiceOperation("lockRestDocument");

    try
    {
      utils.validateSectionSet(sectionSet);

      // Lock the document id passed in
      RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
      repository.lockDocument(documentId);

      // Retrieve the document metadata for the doc id passed in
      return getRestDocument(documentId, sectionSet);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }

  }




  public void unlockRestDocument(String documentId) throws ImagingException {

    TimingLogPoint logPoint = enterRestServiceOperation("unlockRestDocument");

    try
    {
      // Retrieve the doc to see who can unlock it
      Document document = getRestDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PERMISSIONS, 
                                                       Document.SectionFlag.PROPERTIES));

      // Unlock the document
      RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
      repository.unlockDocument(documentId, document.getPermissions().getLockAdministrator());
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }

  }


  public void unlockDocument(String documentId) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("unlockDocument");

    try
    {
      // Retrieve the doc to see who can unlock it
      Document document = getDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PERMISSIONS,
                                                                         Document.SectionFlag.PROPERTIES));

      // Unlock the document
      RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
      repository.unlockDocument(documentId, document.getPermissions().getLockAdministrator());
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }




  @Override
  public DataHandler retrieve(String documentId) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("retrieve");

    try
    {
      // Retrieve the document metadata
      Document document = getDocument(documentId,
                                      Document.SectionSet.of(Document.SectionFlag.PERMISSIONS, Document.SectionFlag.PROPERTIES));

      return internalRetrieveStoredDocument(document);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  public DataHandler retrieveRest(String documentId) throws ImagingException {

    TimingLogPoint logPoint = enterRestServiceOperation("retrieveRest");

    try
    {
      // Retrieve the document metadata
      Document document = getRestDocument(documentId,
                                      Document.SectionSet.of(Document.SectionFlag.PERMISSIONS, Document.SectionFlag.PROPERTIES));

      DataHandler dh = internalRetrieveStoredDocument(document);

      return dh;
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }



  public Document retrieveDoc(String documentId) throws ImagingException,NotFoundException
  {
    
    TimingLogPoint logPoint = enterServiceOperation("retrieve");
    try {
      // Retrieve the document metadata
      Document document = getRestDocument(documentId,
                                      Document.SectionSet.of(Document.SectionFlag.PERMISSIONS, Document.SectionFlag.PROPERTIES));
      
      return document;
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  @Override
  public DataHandler retrieveVersion(String documentId, long versionId) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("retrieveVersion");

    try
    {
      // Retrieve the document metadata
      Document document = getDocumentVersion(documentId, versionId, Document.SectionSet.of(
          Document.SectionFlag.PROPERTIES, Document.SectionFlag.PERMISSIONS));
      return internalRetrieveStoredDocument(document);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }


  public DataHandler retrieveVersionRest(String documentId, long versionId)
    throws ImagingException, NotFoundException
  {

    TimingLogPoint logPoint = enterRestServiceOperation("retrieveVersionRest");

    try
    {
      // Retrieve the document metadata
      Document document = getRestDocumentVersion(documentId, versionId, Document.SectionSet.of(
          Document.SectionFlag.PROPERTIES, Document.SectionFlag.PERMISSIONS));
      return internalRetrieveStoredDocument(document);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }

  static {
    connectionService = new ConnectionServiceImpl();
    connectionService.enableSystemView(RepositoryManagerFactory.class);


    // Load the streaming data handler class by reflection so that there is no
    // compile dependency on it.
    try {
      streamingDataHandlerClass = Class.forName("com.sun.xml.ws.encoding.MIMEPartStreamingDataHandler");
    } catch(ClassNotFoundException ex) {
      IpmLogger.getServiceLogger().log(Level.INFO, "com.sun.xml.ws.encoding.MIMEPartStreamingDataHandler class not found. " + ex.getMessage());
      ExceptionHandler.logAndIgnoreException(ex);
    }
    
    // Cleanup any existing document temp files on first service class invocation
    removeAllTempFiles();    
  }
  
  // Document metadata reused by the rendition calls when its id matches the requested document
  Document internalDocumentCacheObject = null;
  
  // Sets the document whose metadata the rendition calls reuse when the requested document id
  // matches its id. The cache is held per service instance and is not safe for concurrent use.
  public void setDocumentCacheObject(Document document) {
    this.internalDocumentCacheObject = document;
  }

  @Override
  public Rendition retrieveVersionRendition(String documentId, long versionId, boolean withAnnotations,
                                            boolean preserveColor, RenderOptions.RenditionOutput outputType, 
										    int[] pages) throws ImagingException {
										
	TimingLogPoint logPoint = enterServiceOperation("retrieveVersionRendition");										

    try {
	  if(null == outputType){
		throw new ImagingException(SessionContext.getUserLocale(), "TCM-07027", new String[] {});
	  }

      // Treat 0 as latest as well
      if (0L == versionId) {
          versionId = -1L;
      }

      // Retrieve the document metadata
      Document document = null;
      
      // Check if cached object exists.
      // I realize this could be a bug corner, if we request an older version and the metadata is current

      if ( internalDocumentCacheObject != null &&
           internalDocumentCacheObject.getId().compareTo(documentId) == 0 &&
           internalDocumentCacheObject.getProperties() != null &&
           internalDocumentCacheObject.getPermissions() != null ) {

        // This is where we set the document
        document = internalDocumentCacheObject;          
      }
      
      if (document == null) {
          document = getDocumentVersion(documentId, versionId, Document.SectionSet.of(
              Document.SectionFlag.PROPERTIES, 
              Document.SectionFlag.PERMISSIONS));
      }


      return internalRetrieveRendition(withAnnotations, preserveColor, outputType, pages, document);  
	}
	finally
    {
      exitServiceOperation(logPoint);
    }
  }


  public Rendition retrieveVersionRenditionRest(String documentId, long versionId, boolean withAnnotations,
                                            boolean preserveColor, RenderOptions.RenditionOutput outputType,
                                                int[] pages)
    throws ImagingException, NotFoundException
  {

    TimingLogPoint logPoint = enterRestServiceOperation("retrieveVersionRenditionRest");

    try {
      if (null == outputType) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07027", new String[] {});
      }

      // Treat 0 as latest as well
      if (0L == versionId) {
          versionId = -1L;
      }

      // Retrieve the document metadata
      Document document = null;

      // Check if cached object exists.
      // I realize this could be a bug corner, if we request an older version and the metadata is current

      if ( internalDocumentCacheObject != null &&
           internalDocumentCacheObject.getId().compareTo(documentId) == 0 &&
           internalDocumentCacheObject.getProperties() != null &&
           internalDocumentCacheObject.getPermissions() != null ) {

        // This is where we set the document
        document = internalDocumentCacheObject;
      }

      if (document == null) {
          document = getRestDocumentVersion(documentId, versionId, Document.SectionSet.of(
              Document.SectionFlag.PROPERTIES,
              Document.SectionFlag.PERMISSIONS));
      }

      return internalRetrieveRendition(withAnnotations, preserveColor, outputType, pages, document);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }



	
  @Override
  public Rendition retrieveRendition(String documentId, boolean withAnnotations, 
                                     boolean preserveColor, RenderOptions.RenditionOutput outputType,
									 int[] pages) throws ImagingException {
									
    TimingLogPoint logPoint = enterServiceOperation("retrieveRendition");																 

    try {
	  if(null == outputType){
		throw new ImagingException(SessionContext.getUserLocale(), "TCM-07027", new String[] {});
	  }

      // Retrieve the document metadata
      Document document = null;
      
      // Check if cached object exists.
      // I realize this could be a bug corner, if we request an older version and the metadata is current

      if ( internalDocumentCacheObject != null &&
           internalDocumentCacheObject.getId().compareTo(documentId) == 0 &&
           internalDocumentCacheObject.getProperties() != null &&
           internalDocumentCacheObject.getPermissions() != null ) {

        // This is where we set the document
        document = internalDocumentCacheObject;          
      }
      
      if (document == null) {          
          document = getDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PROPERTIES, Document.SectionFlag.PERMISSIONS));
      }

      return internalRetrieveRendition(withAnnotations, preserveColor,  outputType, pages, document);
	}
	finally
    {
      exitServiceOperation(logPoint);
    }
  }




  public Rendition retrieveRenditionRest(String documentId, boolean withAnnotations,
                                     boolean preserveColor, RenderOptions.RenditionOutput outputType,
                                         int[] pages) throws ImagingException, NotFoundException {

    TimingLogPoint logPoint = enterRestServiceOperation("retrieveRenditionRest");

    try {
      if (null == outputType) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07027", new String[] {});
      }

      // Retrieve the document metadata
      Document document = null;

      // Check if cached object exists.
      // I realize this could be a bug corner, if we request an older version and the metadata is current

      if ( internalDocumentCacheObject != null &&
           internalDocumentCacheObject.getId().compareTo(documentId) == 0 &&
           internalDocumentCacheObject.getProperties() != null &&
           internalDocumentCacheObject.getPermissions() != null ) {

        // This is where we set the document
        document = internalDocumentCacheObject;
      }

      if (document == null) {
          document = getRestDocument(documentId,Document.SectionSet.of(
                                         Document.SectionFlag.PROPERTIES, Document.SectionFlag.PERMISSIONS));
      }

      return internalRetrieveRendition(withAnnotations, preserveColor, outputType, pages, document);
    }
    finally {
      exitRestServiceOperation(logPoint);
    }
  }


  private Rendition internalRetrieveRendition(boolean withAnnotations, boolean preserveColor, 
                                              RenderOptions.RenditionOutput outputType, int[] pages, 
											  Document document) throws ImagingException										  
  {											  
    RepositoryManager repository = RepositoryManagerFactory.getInstance(document.getId());
    RetrieveDocumentImpl retrieveDocumentImpl = new RetrieveDocumentImpl(repository);
	utils.validateRenderSafeDocument(document);
    RenderResult results = retrieveDocumentImpl.retrieveDocumentRendition(document, withAnnotations, preserveColor, outputType, pages);
    Rendition rendition = new Rendition(results.getFilename(), results.getMimeType(), results.getPages()[0].getPageData());
	rendition.setDocument(results.getDocument());
    return rendition;
  }


    @Override
    public RenderResult retrievePage(String documentId, RenderOptions renderOptions) throws ImagingException {

      TimingLogPoint logPoint = enterServiceOperation("retrievePage");

      try {
        // Retrieve the document metadata
        Document document = getDocument(documentId,
                                        Document.SectionSet.of(Document.SectionFlag.PROPERTIES, Document.SectionFlag.PERMISSIONS));
        return internalRetrieveDocument(document, renderOptions);
      }
      finally
      {
        exitServiceOperation(logPoint);
      }
    }

    public RenderResult retrievePageRest(String documentId, RenderOptions renderOptions) throws ImagingException , NotFoundException {

      TimingLogPoint logPoint = enterRestServiceOperation("retrievePageRest");

      try {
          // Retrieve the document metadata
          Document document = getRestDocument(documentId,
                                          Document.SectionSet.of(Document.SectionFlag.PROPERTIES, Document.SectionFlag.PERMISSIONS));
        return internalRetrieveDocument(document, renderOptions);
      }
      finally {
        exitRestServiceOperation(logPoint);
      }
    }


  @Override
  public RenderResult retrieveVersionPage(String documentId, long versionId, RenderOptions renderOptions)
    throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("retrieveVersionPage");

    try {
      // Retrieve the document metadata
      Document document = getDocumentVersion(documentId, versionId, Document.SectionSet.of(
          Document.SectionFlag.PROPERTIES, Document.SectionFlag.PERMISSIONS));
      return internalRetrieveDocument(document, renderOptions);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }

  }


  public RenderResult retrieveVersionPageRest(String documentId, long versionId, RenderOptions renderOptions)
    throws ImagingException,NotFoundException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("retrieveVersionPageRest");

    try {
      // Retrieve the document metadata
      Document document = getRestDocumentVersion(documentId, versionId, Document.SectionSet.of(
          Document.SectionFlag.PROPERTIES, Document.SectionFlag.PERMISSIONS));
      return internalRetrieveDocument(document, renderOptions);
    }
    finally {
      exitRestServiceOperation(logPoint);
    }

  }




  private RenderResult internalRetrieveDocument(Document document, RenderOptions options)
    throws ImagingException
  {
    RepositoryManager repository = RepositoryManagerFactory.getInstance(document.getId());
    RetrieveDocumentImpl retrieveDocumentImpl = new RetrieveDocumentImpl(repository);

    utils.validateRenderSafeDocument(document);
    return retrieveDocumentImpl.retrieveDocumentPage(document, options);
  }


  public String copyDocument(String documentId, NameId applicationId, List<Document.FieldValue> fieldValues,
                             boolean copyAnnotations) throws ImagingException, ValidationException {

    TimingLogPoint logPoint = enterServiceOperation("copyDocument");

    InputStream sourceContent = null;
    try {
      // Validate the target application id
      utils.validateApplicationId(applicationId);

      // Get the repository and application context data for the source documentId
      long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);
      ApplicationContext sourceAppContextData =
        definitionManager.getApplicationContextData(new NameId(sourceAppId));
      RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(sourceAppContextData);

      // Retrieve the source document
      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      appsContextData.put(sourceAppId, sourceAppContextData);
      Document sourceDocument = getSourceDocument(documentId, sourceRepository, appsContextData);

      // Check permissions for document and throw exception if the don't have right privileges
      if (null == sourceDocument) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001", new String[]{documentId});
      }
      utils.checkCanCopyDocument(sourceDocument);

      // Get the target application and check security
      Application targetApplication = getTargetApplicationInternal(applicationId);
      utils.checkCanCreateDocuments(targetApplication);
      utils.validateFieldValues(targetApplication, fieldValues, true);

      // Get the repository and application context data for the destination document
      ApplicationContext contextData = definitionManager.getApplicationContextData(targetApplication);
      RepositoryManager destinationRepository =
        RepositoryManagerFactory.getInstance(contextData);

      // Check if the destination repository is writable
      checkIsDestinationWriteable(destinationRepository);

      // Check annotations, throw error if not allowed. If allowed copy annotations to destination document
      InputStream annotationStrm = getAnnotationsForCopy(sourceDocument, targetApplication);

      // Copy NATIVE or TIFF only
      try {
        sourceContent =
          retrieveRendition(documentId, false, true, RenderOptions.RenditionOutput.ORIGINALORTIFF, null).getContent().getInputStream();
      } catch (IOException e) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07037", new String[]{});
      }

      // Copy parent doc to the destination repository
      String newDocId = createDocument(sourceContent, sourceDocument.getName(), applicationId,
                        fieldValues, destinationRepository, contextData, true);

      // Copy all supporting contents to the destination document. remove partially copied document if copy fails
      try {
        Map<String, String> scInfo = sourceRepository.getSupportingContentInformation(documentId);
        for (Map.Entry<String, String> entry : scInfo.entrySet()) {
          InputStream scDoc = sourceRepository.getSupportingContent(documentId, entry.getKey());
          DataHandler scHandler = utils.streamToDataHandler(scDoc);
          setSupportingContent(newDocId, entry.getKey(), entry.getValue(), scHandler);
        }
      } catch (ImagingException e) {
        deleteDocument(newDocId);
        throw e;
      }

      // Copy all annotations to the destination document, remove copy and attachments if copy fails
      if (copyAnnotations) {
        try {
          IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();
          annotSecurity.setAnnotations(definitionManager, targetApplication.getId(), newDocId, annotationStrm);
        } catch (ImagingException e) {
          deleteDocument(newDocId);
          throw e;
        }
      }

      AuditEvent auditEvent = new AuditEvent();
      auditEvent.setType(AuditEvent.Type.DOCUMENT_COPY);
      auditEvent.setParam1(documentId);
      auditEvent.setParam2(newDocId);
      sourceRepository.fireEvent(auditEvent);

      return newDocId;
    }
    finally {
      try {
        if (sourceContent != null)
          sourceContent.close();
      } catch (Exception e) {}
      exitServiceOperation(logPoint);
    }
  }

  public String copyRestDocument(String documentId, NameId applicationId, List<Document.FieldValue> fieldValues,
                             boolean copyAnnotations) throws ImagingException, ValidationException, NotFoundException {

    TimingLogPoint logPoint = enterRestServiceOperation("copyRestDocument");

    InputStream sourceContent = null;
    try {
      // Validate the target application id
      utils.validateApplicationId(applicationId);

      // Get the repository and application context data for the source documentId
      long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);
      ApplicationContext sourceAppContextData =
        definitionManager.getApplicationContextData(new NameId(sourceAppId));
      RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(sourceAppContextData);

      // Retrieve the source document
      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      appsContextData.put(sourceAppId, sourceAppContextData);
      Document sourceDocument = getSourceDocument(documentId, sourceRepository, appsContextData);

      // Check permissions for document and throw exception if the don't have right privileges
      if (null == sourceDocument) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DOCUMENT_NOT_FOUND", new Object[]{documentId});
        throw new NotFoundException(exMessage);
      }
      utils.checkCanCopyDocument(sourceDocument);

      // Get the target application and check security
      Application targetApplication = getTargetApplicationInternal(applicationId);
      utils.checkCanCreateDocuments(targetApplication);
      utils.validateFieldValues(targetApplication, fieldValues, true);

      // Get the repository and application context data for the destination document
      ApplicationContext contextData = definitionManager.getApplicationContextData(targetApplication);
      RepositoryManager destinationRepository =
        RepositoryManagerFactory.getInstance(contextData);

      // Check if the destination repository is writable
      checkIsDestinationWriteable(destinationRepository);

      // Check annotations, throw error if not allowed. If allowed copy annotations to destination document
      InputStream annotationStrm = getRestAnnotationsForCopy(sourceDocument, targetApplication);

      // Copy NATIVE or TIFF only
      try {
        sourceContent =
          retrieveRenditionRest(documentId, false, true, RenderOptions.RenditionOutput.ORIGINALORTIFF, null).getContent().getInputStream();
      } catch (IOException e) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07037", new String[]{});
      }

      // Copy parent doc to the destination repository
      String newDocId = createRestDocument(sourceContent, sourceDocument.getName(), applicationId,
                        fieldValues, destinationRepository, contextData, true);

      // Copy all supporting contents to the destination document. remove partially copied document if copy fails
      try {
        Map<String, String> scInfo = sourceRepository.getSupportingContentInformation(documentId);
        for (Map.Entry<String, String> entry : scInfo.entrySet()) {
          InputStream scDoc = sourceRepository.getSupportingContent(documentId, entry.getKey());
          DataHandler scHandler = utils.streamToDataHandler(scDoc);
          setRestSupportingContent(newDocId, entry.getKey(), entry.getValue(), scHandler);
        }
      } catch (ImagingException e) {
        deleteRestDocument(newDocId, "");
        throw e;
      }

      // Copy all annotations to the destination document, remove copy and attachments if copy fails
      if (copyAnnotations) {
        try {
          IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();
          annotSecurity.setAnnotations(definitionManager, targetApplication.getId(), newDocId, annotationStrm);
        } catch (ImagingException e) {
          deleteRestDocument(newDocId, "");
          throw e;
        }
      }

      AuditEvent auditEvent = new AuditEvent();
      auditEvent.setType(AuditEvent.Type.DOCUMENT_COPY);
      auditEvent.setParam1(documentId);
      auditEvent.setParam2(newDocId);
      sourceRepository.fireEvent(auditEvent);

      return newDocId;
    }
    finally {
      try {
        if (sourceContent != null)
          sourceContent.close();
      } catch (Exception e) {}
      exitRestServiceOperation(logPoint);
    }
  }




  private InputStream getAnnotationsForCopy(Document srcDocument, Application application)
    throws ImagingException
  {
    InputStream annotations = null;
    InputStream annotStream = null;
    try {
      DataHandler annotData = getAnnotations(srcDocument.getId());
      annotStream = (null == annotData) ? null : annotData.getInputStream();
      if (null != annotStream) {
        AnnotSerializer serializer = new AnnotSerializer();
        AnnotationSet annotSet = serializer.deserializeAnnotationStream(annotStream);

        annotSet.deleteReadOnlyAnnotations(); // Ignore read only annotations

        // Throw error if annotation cannot be created in the default destination folder in document pane
        Document.Permissions docPerms = application.getDocumentPermissions();
        boolean annotateCreateHidden = docPerms.getAnnotateHidden();
        boolean annotateCreateRestricted = docPerms.getAnnotateRestricted();
        boolean annotateCreateStandard = docPerms.getAnnotateStandard();
        if ((annotSet.containsHidden() && !annotateCreateHidden) ||
            (annotSet.containsRestricted() && !annotateCreateRestricted) ||
            (annotSet.containsStandard() && !annotateCreateStandard)) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-03035", new String[] {});
        }

        // Serialize annotations
        annotations = serializer.serializeAnnotations(annotSet);
      } // end null
    } catch (RenderingException re) {
      throw new ImagingException(SessionContext.getUserLocale(), re);
    }
    catch (IOException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-03036", new String[] {});
    } finally {
      try {
        if (annotStream != null)
          annotStream.close();
      } catch (Exception e) {}
    }
    return annotations;
  }


  private InputStream getRestAnnotationsForCopy(Document srcDocument, Application application)
    throws ImagingException
  {
    InputStream annotations = null;
    InputStream annotStream = null;
    try {
      annotStream = getRestAnnotations(srcDocument.getId()).getInputStream();
      if (null != annotStream) {
        AnnotSerializer serializer = new AnnotSerializer();
        AnnotationSet annotSet = serializer.deserializeAnnotationStream(annotStream);

        annotSet.deleteReadOnlyAnnotations(); // Ignore read only annotations

        // Throw error if annotation cannot be created in the default destination folder in document pane
        Document.Permissions docPerms = application.getDocumentPermissions();
        boolean annotateCreateHidden = docPerms.getAnnotateHidden();
        boolean annotateCreateRestricted = docPerms.getAnnotateRestricted();
        boolean annotateCreateStandard = docPerms.getAnnotateStandard();
        if ((annotSet.containsHidden() && !annotateCreateHidden) ||
            (annotSet.containsRestricted() && !annotateCreateRestricted) ||
            (annotSet.containsStandard() && !annotateCreateStandard)) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-03035", new String[] {});
        }

        // Serialize annotations
        annotations = serializer.serializeAnnotations(annotSet);
      } // end null
    } catch (RenderingException re) {
      throw new ImagingException(SessionContext.getUserLocale(), re);
    }
    catch (IOException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-03036", new String[] {});
    } finally {
      try {
        if (annotStream != null)
          annotStream.close();
      } catch (Exception e) {}
    }
    return annotations;
  }



  private Document getSourceDocument(String documentId, RepositoryManager sourceRepository,
                                     Map<Long, ApplicationContext> appsContextData) throws ImagingException {

    List<Document> documents =
      getInternalGetDocuments(sourceRepository, new String[] { documentId }, new long[] { -1L },
                              appsContextData, Document.SectionSet.of(Document.SectionFlag.values()));

    Document sourceDocument = null;
    if (documents.size() > 0)
      sourceDocument = documents.get(0);

    return sourceDocument;

  }


  // Removes the cached annotation set of the document, ignoring cache errors
  public void removeCachedAnnotationForDoc(Document doc)
  {
    RenderPageCache cacheCx = RenderPageCache.getInstance();
    try {
      cacheCx.removeDocumentAnnotationSet(doc);
    }
    catch (Exception e) {
      // We aren't worried about cache errors
    }
  }



  public String moveDocument(String documentId, NameId targetappId, List<Document.FieldValue> fieldValues)
    throws ImagingException, ValidationException {

    TimingLogPoint logPoint = enterServiceOperation("moveDocument");

    try {
      // Validate the target application id
      utils.validateApplicationId(targetappId);

      // Check caller is not trying to move to the same application
      long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);
      if (sourceAppId == targetappId.getId()) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02025", new String[] {});
      }

      // Get the target application and context data for target app
      Application targetApplication = getTargetApplicationInternal(targetappId);
      ApplicationContext targetContextData = definitionManager.getApplicationContextData(targetApplication);

      // Get the destination repository of the target application
      RepositoryManager destinationRepository = RepositoryManagerFactory.getInstance(targetContextData);
      RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(documentId);

      // Check if move of source document is supported to destination repository
      checkIsDestinationMoveSupported(sourceRepository, destinationRepository);

      // Check if the destination repository is writable
      checkIsDestinationWriteable(destinationRepository);

      // Check security
      utils.checkCanCreateDocuments(targetApplication);
      utils.validateFieldValues(targetApplication, fieldValues, true);

      // Get document permission and check security
      Document sourceDocument = getDocument(documentId, Document.SectionSet.of(Document.SectionFlag.values()));
      if (null == sourceDocument) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001", new String[]{documentId});
      } else {
        utils.checkCanMoveDocument(sourceDocument);
      }

      // Get context data for source application to validate annotations
      ApplicationContext sourceApplicationContext = definitionManager.getApplicationContextData(new NameId(sourceAppId));

      // Check if move annotation permissions match destination folder and repositories. If annotations
      // cannot be created in destination deny move operation
      checkAnnotationsForMovePermission(sourceDocument, targetApplication, sourceApplicationContext);

      // Get document file timeout for the content
      IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
      int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();

      // move document to a different application (destination folder) in the same repository
      String newDocId =
        sourceRepository.moveDocumentTo(sourceDocument, targetApplication, fieldValues,
                                        documentFileTimeOut, sourceApplicationContext,
                                        targetContextData, destinationRepository);

      // Now submit this to this nodes local viewer cache
      cacheDocument(newDocId);

      return newDocId;
    }
    finally {
      exitServiceOperation(logPoint);
    }
  }



  public String moveRestDocument(String documentId, NameId targetappId, List<Document.FieldValue> fieldValues)
    throws ImagingException, ValidationException, NotFoundException {

    TimingLogPoint logPoint = enterRestServiceOperation("moveRestDocument");

    try {
      // Validate the target application id
      utils.validateApplicationId(targetappId);

      // Check caller is not trying to move to the same application
      long sourceAppId = utils.getApplicationIdFromDocumentId(documentId);
      if (sourceAppId == targetappId.getId()) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02025", new String[] {});
      }

      // Get the target application and context data for target app
      Application targetApplication = getTargetApplicationInternal(targetappId);
      ApplicationContext targetContextData = definitionManager.getApplicationContextData(targetApplication);

      // Get the destination repository of the target application
      RepositoryManager destinationRepository = RepositoryManagerFactory.getInstance(targetContextData);
      RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(documentId);

      // Check if move of source document is supported to destination repository
      checkIsDestinationMoveSupported(sourceRepository, destinationRepository);

      // Check if the destination repository is writable
      checkIsDestinationWriteable(destinationRepository);

      // Check security
      utils.checkCanCreateDocuments(targetApplication);
      utils.validateFieldValues(targetApplication, fieldValues, true);

      // Get document permission and check security
      Document sourceDocument = getRestDocument(documentId, Document.SectionSet.of(Document.SectionFlag.values()));
      if (null == sourceDocument) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DOCUMENT_NOT_FOUND",
                                                  new Object[]{documentId});
        throw new NotFoundException(exMessage);
      } else {
        utils.checkCanMoveDocument(sourceDocument);
      }

      // Get context data for source application to validate annotations
      ApplicationContext sourceApplicationContext = definitionManager.getApplicationContextData(new NameId(sourceAppId));

      // Check if move annotation permissions match destination folder and repositories. If annotations
      // cannot be created in destination deny move operation
      checkAnnotationsForMovePermission(sourceDocument, targetApplication, sourceApplicationContext);

      // Get document file timeout for the content
      IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
      int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();

      // move document to a different application (destination folder) in the same repository
      String newDocId =
        sourceRepository.moveDocumentTo(sourceDocument, targetApplication, fieldValues,
                                        documentFileTimeOut, sourceApplicationContext,
                                        targetContextData, destinationRepository);

      // Now submit this to this nodes local viewer cache
      cacheDocument(newDocId);

      return newDocId;
    }
    finally {
      exitRestServiceOperation(logPoint);
    }
  }





  private void checkAnnotationsForMovePermission(Document srcDocument, Application targetApp, ApplicationContext srcContextData)
    throws ImagingException
  {
    InputStream annotStream = null;
    try {
      RepositoryManager repository = RepositoryManagerFactory.getInstance(srcDocument.getId());
      annotStream = repository.getAnnotations(srcDocument.getId(), -1, srcContextData);
      if (null != annotStream) {
        AnnotSerializer serializer = new AnnotSerializer();
        AnnotationSet annotSet = serializer.deserializeAnnotationStream(annotStream);

        // Check annotations to see if contains annotation types not present in document permissions
        Document.Permissions annotPermissions = srcDocument.getPermissions();
        if ((annotSet.containsHidden() && !annotPermissions.getAnnotateHidden()) ||
            (annotSet.containsRestricted() && !annotPermissions.getAnnotateRestricted()) ||
            (annotSet.containsStandard() && !annotPermissions.getAnnotateStandard())) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-03035", new String[] {});
        }

        // Throw error if annotation cannot be created in the default destination folder in document pane
        Document.Permissions docPerms = targetApp.getDocumentPermissions();
        boolean annotateCreateHidden = docPerms.getAnnotateHidden();
        boolean annotateCreateRestricted = docPerms.getAnnotateRestricted();
        boolean annotateCreateStandard = docPerms.getAnnotateStandard();
        if ((annotSet.containsHidden() && !annotateCreateHidden) ||
            (annotSet.containsRestricted() && !annotateCreateRestricted) ||
            (annotSet.containsStandard() && !annotateCreateStandard)) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-03024", new String[] {});
        }
      }
    } catch (RenderingException re) {
      throw new ImagingException(SessionContext.getUserLocale(), re);
    } finally {
      try {
        if (annotStream != null)
          annotStream.close();
      } catch (Exception e) {}
    }
  }


  @Override
  public DataHandler getAnnotationsVersion(String documentId, long version) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("getAnnotations");

    try {
      // Obtain the application id for the document id passed in
      long appId = utils.getApplicationIdFromDocumentId(documentId);

      // Get the annotation stream using the IpmAnnotationSecurityImpl object
      IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();
      InputStream annotStream = annotSecurity.getAnnotations(definitionManager, appId, documentId, version);

      return utils.streamToDataHandler(annotStream);
    }
    finally {
      exitServiceOperation(logPoint);
    }
  }

  public DataHandler getRestAnnotationsVersion(String documentId, long version) throws ImagingException {

    TimingLogPoint logPoint = enterRestServiceOperation("getRestAnnotations");

    try {
      // Obtain the application id for the document id passed in
      long appId = utils.getApplicationIdFromDocumentId(documentId);

      // Get the annotation stream using the IpmAnnotationSecurityImpl object
      IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();
      InputStream annotStream = annotSecurity.getAnnotations(definitionManager, appId, documentId, version);

      return utils.streamToDataHandler(annotStream);
    }
    finally {
      exitRestServiceOperation(logPoint);
    }
  }



  public DataHandler getRestAnnotations(String documentId) throws ImagingException {

    return getRestAnnotationsVersion(documentId, -1);
  }


  public DataHandler getAnnotations(String documentId) throws ImagingException {
    return getAnnotationsVersion(documentId, -1);
  }




  public void setAnnotations(String documentId, DataHandler annotData) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("setAnnotations");

    InputStream annotStream = null;

    try
    {
      // Obtain the document object and its permissions and validate lock state
      Document document = getDocument(documentId,
                                      Document.SectionSet.of(Document.SectionFlag.PERMISSIONS, Document.SectionFlag.PROPERTIES));
      validateLockState(document);

      // Obtain the application id for the document id passed in
      long appId = utils.getApplicationIdFromDocumentId(documentId);

      // Set the annotations using the IpmAnnotationSecurityImpl object
      annotStream = annotData.getInputStream();
      IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();

      // Obtain page count
      RenderPageCache cacheCx = RenderPageCache.getInstance();
      int pageCount = cacheCx.getDocumentPageCount(document);
      annotSecurity.setAnnotations(definitionManager, appId, documentId, annotStream, pageCount);

      // Now remove the annotation set from the cache
      cacheCx.removeDocumentAnnotationSet(document);
    }
    catch (IOException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      exitServiceOperation(logPoint);
      try { annotStream.close(); } catch (Exception e) {}
    }
  }


  public void setRestAnnotations(String documentId, InputStream annotStream) throws ImagingException {
    TimingLogPoint logPoint = enterRestServiceOperation("setRestAnnotations");

    try {
      // Obtain the document object and its permissions and validate lock state
      Document document = getRestDocument(documentId,
                                      Document.SectionSet.of(Document.SectionFlag.PERMISSIONS, Document.SectionFlag.PROPERTIES));
      validateLockState(document);

      // Obtain the application id for the document id passed in
      long appId = utils.getApplicationIdFromDocumentId(documentId);

      // Set the annotations using the IpmAnnotationSecurityImpl object
      IpmAnnotationSecurityImpl annotSecurity = new IpmAnnotationSecurityImpl();

      // Obtain page count
      RenderPageCache cacheCx = RenderPageCache.getInstance();
      int pageCount = cacheCx.getDocumentPageCount(document);
      annotSecurity.setAnnotations(definitionManager, appId, documentId, annotStream, pageCount);

      // Now remove the annotation set from the cache
      cacheCx.removeDocumentAnnotationSet(document);
    }
    catch (Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
      try { annotStream.close(); } catch (Exception e) {}
    }
  }


  private void validateLockState(Document document)
    throws ImagingException
  {
    // We need to throw error if user does not have lock and document is not unlocked
    String lockedBy = document.getProperties().getLockedBy();
    if (null != lockedBy && !lockedBy.isEmpty() && !SessionContext.getUser().getName().equals(lockedBy)) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02006", new String[] {lockedBy});
    }
  }

  public void modifyPageOrder(String documentId, List<PageChange> pageChanges) throws ImagingException {
    String methodName ="modifyPageOrder";
    TimingLogPoint logPoint = enterServiceOperation(methodName);
    
    try{
      validatePageChangeArgs(pageChanges);
      // Obtain the document object and permissions
      Document document = getDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PROPERTIES, 
                                                                         Document.SectionFlag.PERMISSIONS));
      if (null == document) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] {methodName});
      } else if (!"image/tiff".equals(document.getProperties().getMimeType())) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02020", new String[] {});
      }
      
      // we need to throw error if user does not have lock and document is not unlocked
      validateLockState(document);
      
      // Obtain the application id for the document id passed in
      long appId = utils.getApplicationIdFromDocumentId(documentId);
      
      ModifyPagesImpl implementer = new ModifyPagesImpl();
      implementer.modifyPageOrder(definitionManager, appId, document, pageChanges);
      RenderPageCache cacheCx = RenderPageCache.getInstance();
      cacheCx.removeDocumentAnnotationSet(document);

    } catch (RenderingException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    } finally {
      exitServiceOperation(logPoint);
    }

  }

  public void modifyRestPageOrder(String documentId, List<PageChange> pageChanges) throws ImagingException {
    String methodName ="modifyRestPageOrder";
    TimingLogPoint logPoint = enterRestServiceOperation(methodName);

    try{
      validatePageChangeArgs(pageChanges);
      // Obtain the document object and permissions
      Document document = getRestDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PROPERTIES,
                                                                         Document.SectionFlag.PERMISSIONS));
      if (null == document) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[] {methodName});
      } else if (!"image/tiff".equals(document.getProperties().getMimeType())) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02020", new String[] {});
      }

      // we need to throw error if user does not have lock and document is not unlocked
      validateLockState(document);

      // Obtain the application id for the document id passed in
      long appId = utils.getApplicationIdFromDocumentId(documentId);

      ModifyPagesImpl implementer = new ModifyPagesImpl();
      implementer.modifyPageOrder(definitionManager, appId, document, pageChanges);
      RenderPageCache cacheCx = RenderPageCache.getInstance();
      cacheCx.removeDocumentAnnotationSet(document);

    } catch (RenderingException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    } finally {
      exitRestServiceOperation(logPoint);
    }

  }



  /**
   * Performs various checks on the page change array to ensure that
   * the document will not be put into an indeterminate state.
   * Only one insert or append is allowed, and it needs an upload token.
   * 
   * For inserts and moves, the new page number must be greater than 0.
   * 
   * For delete and move page changes, the current page number must be greater than 0.
   * 
   * If the change type is MOVE, the current and new page numbers must not be equal.
   * 
   * @param pageChanges
   * @throws ImagingException
   */
  private void validatePageChangeArgs(List<PageChange> pageChanges) throws ImagingException {
    if (pageChanges == null || pageChanges.size() == 0) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[]{"modifyPageOrder", 
                                                                "pageChanges = " + pageChanges});
    }
    boolean foundInsertAppend = false;
    for (int i = 0; i < pageChanges.size(); i++) {
      PageChange change = pageChanges.get(i);
      /* If it's an append or insert, make sure there's only 1 in the list and a
       * valid uploadToken is specified. Also, ensure that the newPageNumber 
       * is greater than zero for an insert (append means to place at last index 
       * and needs only a uploadToken
       */
      if (PageChange.ChangeType.AppendPage == change.getChangeType() || 
          PageChange.ChangeType.InsertPage == change.getChangeType()) {
        if (foundInsertAppend) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[]{"modifyPageOrder", 
                                                                    change.getChangeType().name()});
        }
        foundInsertAppend = true;
        if (null == change.getUploadToken() || change.getUploadToken().isEmpty()) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[]{"modifyPageOrder", 
                                                                    "uploadToken =" + change.getChangeType()});
        } else if (PageChange.ChangeType.AppendPage != change.getChangeType() &&
                   0 >= change.getNewPageNumber()) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[]{"modifyPageOrder", 
                                                                    "newPageNumber =" + change.getChangeType()});
        }
      }
      if (PageChange.ChangeType.MovePage == change.getChangeType()) {
        if (0 >= change.getNewPageNumber()) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[]{"modifyPageOrder", 
                                                                    "newPageNumber = " + change.getNewPageNumber()});
        } else if (0 >= change.getCurrentPageNumber()) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[]{"modifyPageOrder", 
                                                                    "currentPageNumber = " + change.getCurrentPageNumber()});
        } else if (change.getNewPageNumber() == change.getCurrentPageNumber()) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[]{"modifyPageOrder", 
                                                                    "newPageNumber = currentPageNumber"});
        }
      }
      if (PageChange.ChangeType.DeletePage == change.getChangeType()) {
        /* 
         * We don't check if the current page # < document's page count because 
         * that would require another call to get the page count.  We'll simply
         * catch an exception further down when the page ranges are iterated.
         */
        if (0 >= change.getCurrentPageNumber()) {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[]{"modifyPageOrder", 
                                                                    "currentPageNumber = " + change.getCurrentPageNumber()});
        }
      }
    }
  }
  
  
  @Override
  public void setSupportingContentStream(String documentId, String key, String fileName, InputStream stream)
    throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("setSupportingContent");

    try
    {
      internalSetSupportingContent(documentId, key, fileName, stream);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  public void setRestSupportingContentStream(String documentId, String key, String fileName, InputStream stream)
    throws ImagingException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("setRestSupportingContentStream");

    try
    {
      internalSetRestSupportingContent(documentId, key, fileName, stream);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
      try { if (stream != null) stream.close(); } catch (Exception e) {}
    }
  }


  public void setSupportingContent(String documentId, String key, String fileName, DataHandler dataHandler)
      throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("setSupportingContent");

    InputStream stream = null;

    try
    {
      stream = utils.dataHandlerToStream(dataHandler);
      internalSetSupportingContent(documentId, key, fileName, stream);
    }
    finally
    {
      exitServiceOperation(logPoint);
      try { if (stream != null) stream.close(); } catch (Exception e) {}
    }
  }


  public void setRestSupportingContent(String documentId, String key, String fileName, DataHandler dataHandler)
      throws ImagingException {

    TimingLogPoint logPoint = enterRestServiceOperation("setRestSupportingContent");

    InputStream stream = null;

    try
    {
      stream = utils.dataHandlerToStream(dataHandler);
      internalSetRestSupportingContent(documentId, key, fileName, stream);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
      try { if (stream != null) stream.close(); } catch (Exception e) {}
    }
  }



  private void internalSetSupportingContent(String documentId, String key, String fileName, InputStream stream)
      throws ImagingException
  {
    // Validate the document id and key passed in
    utils.validateId(documentId);
    if (key == null || key.trim().length() == 0)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02022", new String[]{});
    }

    if (stream != null || fileName != null)
    {
      // Validate the file being uploaded
      utils.validateFileName(fileName);
      utils.validateInputStream(stream, fileName);
    }

    // Obtain the document object and its permissions
    Document currentDoc = getDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PERMISSIONS));

    // Check if user has write permission, throw exception if not
    if (!currentDoc.getPermissions().getWrite())
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02029", new String[]{});

    // Get the application context data for the documentid
    long appId = utils.getApplicationIdFromDocumentId(documentId);
    ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));

    if (key != null && key.length() > 0) {
      key = key.toUpperCase();
    }

    // Set the supporting content
    RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
    repository.setSupportingContent(documentId, key, fileName, stream, contextData);
  }


  private void internalSetRestSupportingContent(String documentId, String key, String fileName, InputStream stream)
      throws ImagingException
  {
    // Validate the document id and key passed in
    utils.validateId(documentId);
    if (key == null || key.trim().length() == 0)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02022", new String[]{});
    }

    if (stream != null || fileName != null)
    {
      // Validate the file being uploaded
      utils.validateFileName(fileName);
      utils.validateInputStream(stream, fileName);
    }

    // Obtain the document object and its permissions
    Document currentDoc = getRestDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PERMISSIONS));

    // Check if user has write permission, throw exception if not
    if (!currentDoc.getPermissions().getWrite())
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02029", new String[]{});

    // Get the application context data for the documentid
    long appId = utils.getApplicationIdFromDocumentId(documentId);
    ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));

    if (key != null && key.length() > 0) {
      key = key.toUpperCase();
    }

    // Set the supporting content
    RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
    repository.setSupportingContent(documentId, key, fileName, stream, contextData);
  }

  public String getRestSupportingContentFileName(String documentId, String key) throws ImagingException , NotFoundException {
    TimingLogPoint logPoint = enterRestServiceOperation("getRestSupportingContentFileName");

    String fileName = null;
    try {
      RepositoryManager sourceRepository = RepositoryManagerFactory.getInstance(documentId);

      Map<String, String> scInformations =  sourceRepository.getSupportingContentInformation(documentId);

      for (Map.Entry<String, String> entry : scInformations.entrySet()) {
        if(entry.getKey().equalsIgnoreCase(key)) {
          fileName = entry.getValue();
        } 
        
      }
      if(fileName == null) {
          String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "SUPPORTINGCONTENT_KEY_NOT_FOUND", new Object[]{documentId, key});
          throw new NotFoundException(exMessage);
      }
      return fileName;
    } catch (ImagingException e) {
    throw e;
    } finally {
      exitRestServiceOperation(logPoint);
    }
    
  }

  public DataHandler getRestSupportingContent(String documentId, String key) throws ImagingException, NotFoundException {
    TimingLogPoint logPoint = enterRestServiceOperation("getRestSupportingContent");

    try
    {
      // Retrieve the stream of the pages
      InputStream stream = internalGetRestSupportingContent(documentId, key);

      DataHandler dataHandler = utils.streamToDataHandler(stream);

      return dataHandler;
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }



  public DataHandler getSupportingContent(String documentId, String key)
    throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getSupportingContentStream");

    try
    {
      // Retrieve the stream of the pages
      InputStream stream = internalGetSupportingContent(documentId, key);

      DataHandler dataHandler = utils.streamToDataHandler(stream);

      return dataHandler;
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  
  @Override
  public InputStream getSupportingContentStream(String documentId, String key)
    throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getSupportingContentStream");

    try
    {
      return internalGetSupportingContent(documentId, key);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

 private InputStream internalGetRestSupportingContent(String documentId, String key)
    throws ImagingException, NotFoundException
  {
    // Validate the document id and key passed in
    utils.validateId(documentId);
    if (key == null || key.trim().length() == 0)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02022", new String[]{});
    }

    // Obtain the document object and its permissions
    Document currentDoc = getRestDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PERMISSIONS));

    // Check if user has view permission, throw exception if not
    if (!currentDoc.getPermissions().getView())
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02030", new String[]{});

    if (key != null && key.length() > 0) {
      key = key.toUpperCase();
    }

    // Get the supporting content
    RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
    InputStream stream = repository.getSupportingContent(documentId, key);

    if (stream == null) {
      String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "SUPPORTINGCONTENT_KEY_NOT_FOUND", new Object[]{documentId, key});
      throw new NotFoundException(exMessage);
    }

    return stream;
  }


  private InputStream internalGetSupportingContent(String documentId, String key)
    throws ImagingException
  {
    // Validate the document id and key passed in
    utils.validateId(documentId);
    if (key == null || key.trim().length() == 0)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02022", new String[]{});
    }

    // Obtain the document object and its permissions
    Document currentDoc = getDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PERMISSIONS));

    // Check if user has view permission, throw exception if not
    if (!currentDoc.getPermissions().getView())
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02030", new String[]{});

    if (key != null && key.length() > 0) {
      key = key.toUpperCase();
    }

    // Get the supporting content
    RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
    InputStream stream = repository.getSupportingContent(documentId, key);

    if (stream == null) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-02027", new String[] {documentId, key});
    }

    return stream;
  }
           

  private DataHandler internalRetrieveStoredDocument(Document document)
    throws ImagingException
  {
    RepositoryManager repository = RepositoryManagerFactory.getInstance(document.getId());
    RetrieveDocumentImpl retrieveDocumentImpl = new RetrieveDocumentImpl(repository);
    RenderResult results = retrieveDocumentImpl.retrieveStoredDocument(document);

    return results.getPages()[0].getPageData();
  }


   private void checkIsDestinationWriteable(RepositoryManager destinationRepository)
     throws ImagingException
   {
     if (!destinationRepository.isWriteable()) {
       throw new ImagingException(SessionContext.getUserLocale(), "TCM-99006", new String[] {});
     }
   }


  private void checkIsDestinationMoveSupported(RepositoryManager srcRepository, RepositoryManager dstRepository)
    throws ImagingException
  {
    long srcRepoId = srcRepository.getNameId().getId();
    long dstRepoId = dstRepository.getNameId().getId();
    // We set this requirement that Source Document's repository Id is equal to destination repository Id
    if (srcRepoId != dstRepoId) {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-99007", new String[] {});
    }
  }

  /**
   * Will list the target applications for the user based on the ability
   */
  public List<NameId> listTargetApplications(Document.Ability docAbility) throws ImagingException {
    try {
      return listTargetApplications(getSessionData().getUser(), docAbility);
    }
    catch(ImagingException e) {
      throw e;
    }
  }

  public List<NameId> listTargetApplications (SecurityMember securityMember, Document.Ability docAbility) throws ImagingException {

    String permString = null;
    if (Document.Ability.VIEWDOCUMENT.equals(docAbility)) {
      permString = "read";
    }
    else if (Document.Ability.CREATEDOCUMENT.equals(docAbility)) {
      permString = "write";
    }
    else {
        throw new IllegalArgumentException(docAbility.name());
    }
    return listTargetApplications(securityMember, permString);
  }

  public List<NameId> listTargetApplications(SecurityMember securityMember, String permission) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("listTargetApplications");
    try
    {
      HashSet<NameId> defSet = new HashSet<NameId>();
      List<NameId> connIds = connectionService.listConnections(Connection.Ability.REPOSITORY);
      // Get the list of applications configured in repositories
      if (!connIds.isEmpty())
      {
        for (NameId connId : connIds)
        {
          RepositoryManager repository = RepositoryManagerFactory.getInstance(connId);
          try
          {
            List<NameId> list = repository.listApplicationsForUser(securityMember.getName(),securityMember.getTenantName(), permission);
            defSet.addAll(list);
          }
          catch (ImagingException e)
          {
            logger.warning(logPoint, "Repository could not list applications for user. Check Repository log for errors: " + repository.getNameId());
          }
        }
      }

      // Compare IPM and repository lists, then get rid of the excess applications
      return validateRepositoryList(defSet);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }



  public List<NameId> listRestTargetApplications(SecurityMember securityMember, String permission)
      throws ImagingException {

    TimingLogPoint logPoint = enterRestServiceOperation("listRestTargetApplications");
    try
    {
      HashSet<NameId> defSet = new HashSet<NameId>();
      List<NameId> connIds = connectionService.listConnections(Connection.Ability.REPOSITORY);
      // Get the list of applications configured in repositories
      if (!connIds.isEmpty())
      {
        for (NameId connId : connIds)
        {
          RepositoryManager repository = RepositoryManagerFactory.getInstance(connId);
          try
          {
            List<NameId> list = repository.listApplicationsForUser(securityMember.getName(),securityMember.getTenantName(), 
                                                                   permission);
            defSet.addAll(list);
          }
          catch (ImagingException e)
          {
            logger.warning(logPoint, "Repository could not list applications for user. Check Repository log for errors: " + repository.getNameId());
          }
        }
      }

      // Compare IPM and repository lists, then get rid of the excess applications
      return validateRepositoryList(defSet);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }










  public Application getTargetApplication(NameId appNameId) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("getTargetApplicationWithSession");

    try
    {
        return getTargetApplicationInternal(appNameId);
    }
    finally
    {
        exitServiceOperation(logPoint);
    }
  }

   public Application getRestTargetApplication(NameId appNameId) throws ImagingException, NotFoundException {

     TimingLogPoint logPoint = enterRestServiceOperation("getRestTargetApplicationWithSession");

     try
     {
         try {
             return getTargetApplicationInternal(appNameId);
         } catch(ImagingException ex) {
             if (ex.getExceptionCode().equals("TCM-00026")) {
                 String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[]{"Application"});
                 throw new NotFoundException(exMessage);
             }
             throw ex;
         }
     }
     finally
     {
         exitRestServiceOperation(logPoint);
     }
   }

  public Application getTargetApplicationInternal(NameId appNameId) throws ImagingException {
    EntityManager em = null;
    DefinitionManager.validateNameId(appNameId);

    em = definitionManager.openEntityManager();
    Application application = null;
    try {
      application = definitionManager.retrieveDefinition(em, appNameId, false,
                                                                                 false);
      if (application != null) {
        // Copy the sections the document service works with
        Application.SectionSet sectionSet = Application.SectionSet.of(
            Application.SectionFlag.PROPERTIES,
            Application.SectionFlag.FIELDDEFINITIONS,
            Application.SectionFlag.WORKFLOWCONFIG,
            Application.SectionFlag.PERMISSIONS,
            Application.SectionFlag.DOCUMENTPERMISSIONS);
        appUtils.copySections(application, sectionSet);
      } else {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[]{});
      }
    } finally {
      definitionManager.closeEntityManager(em);
    }


     return application;
  }


  public Document.Permissions  getRepositoryDocumentPermissions(EntityManager em, NameId appNameId) throws ImagingException {
    ApplicationContext contextData =
                definitionManager.getApplicationContextData(em, appNameId);   
    RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
    Document.Permissions repoDocPermissions = repository.getDocumentPermissions(contextData);

    return repoDocPermissions;
  }




  public boolean hasStatusChanged(String documentId, String status) throws ImagingException {
      TimingLogPoint logPoint = enterServiceOperation("hasStatusChanged");
      try
      {
          
          long appId = utils.getApplicationIdFromDocumentId(documentId);
          
          Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
          appsContextData.put(appId, definitionManager.getApplicationContextData(new NameId(appId)));
          
          RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
          return repository.hasStatusChanged(documentId, status);
      }
      finally
      {
          exitServiceOperation(logPoint);
      }
  }

  public boolean hasStatusChangedRest(String documentId, String status) throws ImagingException {
      TimingLogPoint logPoint = enterRestServiceOperation("hasStatusChangedRest");
      try
      {
          
          long appId = utils.getApplicationIdFromDocumentId(documentId);
          
          Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
          appsContextData.put(appId, definitionManager.getApplicationContextData(new NameId(appId)));
          
          RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
          return repository.hasStatusChanged(documentId, status);
      }
      finally
      {
          exitRestServiceOperation(logPoint);
      }
  }        
  
  
  @Override
  public void submitToWorkflow(String documentId) throws ImagingException {
    this.submitToWorkflow(documentId, -1L);
  }
  
  public void submitToWorkflowRest(String documentId) throws ImagingException {
    this.submitToWorkflowRest(documentId, -1L);
  }
  
  @Override
  public void submitToWorkflow(String documentId, long batchId) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("submitToWorkflow");
    
    try {
      long appId = utils.getApplicationIdFromDocumentId(documentId);
      
      Application application = null;
      try {
        application = getTargetApplicationInternal(new NameId(appId));
      }
      catch (ImagingException e) {
        if (!e.getExceptionCode().equals("TCM-00026")) {
          throw e;
        }
      }
      
      if (application == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001", new String[]{documentId});
      }
      
      // Get document to extract batch-id fallback if necessary
      Document document = this.getDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));
      
      Application.WorkflowConfig bpelConfig = application.getWorkflowConfig();
      
      // must have workflow configuration that is enabled
      if (bpelConfig != null && bpelConfig.isEnabled()) {
        
        // hydrate batch-id from document if argument is default invalid value
        if (batchId < 0) {
          batchId = document.getProperties().getBatchId();
        }

        JMSPublisher jmsPublisher = JMSPublisher.getInstance();
        jmsPublisher.sendBpelInject(documentId, application.getId(), batchId);
      }
    }
    finally {
      exitServiceOperation(logPoint);
    }
  }


  public void submitToWorkflowRest(String documentId, long batchId) throws ImagingException, NotFoundException {
    TimingLogPoint logPoint = enterRestServiceOperation("submitToWorkflowRest");

    try {
      long appId = utils.getApplicationIdFromDocumentId(documentId);

      Application application = null;
      try {
          application = getTargetApplicationInternal(new NameId(appId));
      }
      catch (ImagingException e) {
          if (!e.getExceptionCode().equals("TCM-00026")) {
              throw e;
          }
      }

      if (application == null) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DOCUMENT_NOT_FOUND",
                                                  new Object[]{documentId});
        throw new NotFoundException(exMessage);

      }

      // Get document to extract batch-id fallback if necessary
      Document document = this.getRestDocument(documentId, Document.SectionSet.of(Document.SectionFlag.PROPERTIES));

      Application.WorkflowConfig bpelConfig = application.getWorkflowConfig();

      // must have workflow configuration that is enabled
      if (bpelConfig != null && bpelConfig.isEnabled()) {

          // hydrate batch-id from document if argument is default invalid value
          if (batchId < 0) {
              batchId = document.getProperties().getBatchId();
          }

          JMSPublisher jmsPublisher = JMSPublisher.getInstance();
          jmsPublisher.sendBpelInject(documentId, application.getId(), batchId);
      }
    }
    finally {
      exitRestServiceOperation(logPoint);
    }
  }



  private List<NameId> validateRepositoryList(HashSet<NameId> repositoryDefinitions) throws ImagingException
  {
    List<NameId> validApplications = new ArrayList<NameId>();

    if (!repositoryDefinitions.isEmpty())
    {
      HashSet<NameId> uniqueApplications = new HashSet<NameId>();

      DefinitionSecurityProvider defSecurityProvider = IpmSecurityManager.getDefinitionSecurityProvider();
      String defClassName = Application.class.getSimpleName();
      List<NameId> imagingDefinitions =
          defSecurityProvider.listDefinitions(DefinitionManager.Ability.VIEW,
              null,
              defClassName,
              true);

      for(NameId application : repositoryDefinitions) {

          NameId foundApplication = findApplication(imagingDefinitions, application);
          if (foundApplication.getId() > 0) {
              uniqueApplications.add(foundApplication);
          }
      }

      // Return a new list created from the set to eliminate duplicates
      validApplications = new ArrayList<NameId>(uniqueApplications);
      Collections.sort(validApplications, NameId.NAME_COMPARATOR);

    }

    return validApplications;
  }


  private NameId findApplication(List<NameId> imagingDefinitions, NameId application)
  {
      NameId foundApplication = new NameId();

      for(NameId imagingApplication : imagingDefinitions) {
          boolean found = false;

          if (application.getId() > 0) {
              if (application.getId() == imagingApplication.getId()) {
                  found = true;
              }
          }
          else {
              if (imagingApplication.getName().equals(application.getName())) {
                  found = true;
              }
          }

          if (found)
          {
              foundApplication = imagingApplication;
              break;
          }
      }
      return foundApplication;
  }

  /**
   * Loads the raw content of a document version from its repository.
   * @param documentID
   * @param version
   * @return the raw document stream
   * @throws ImagingException
   */
  public InputStream loadRawDocument(String documentID, long version) throws ImagingException {
      TimingLogPoint logPoint = enterServiceOperation("loadRawDocument");
      try {
          RepositoryManager repository = RepositoryManagerFactory.getInstance(documentID);
          return repository.retrieveRawDocument(documentID, version);
      } finally {
          exitServiceOperation(logPoint);
      }
  }

  /**
   * Makes a retrieval audit entry for the document in its repository.
   * @param docId
   * @throws ImagingException
   */
  public void auditDocRetrieval(String docId) throws ImagingException {
      TimingLogPoint logPoint = enterServiceOperation("auditDocRetrieval");
      try {
          RepositoryManager repository = RepositoryManagerFactory.getInstance(docId);
          repository.makeRetrievalAuditEntry(docId);
      } finally {
          exitServiceOperation(logPoint);
      }
  }

@Override
public Map<String, Object>  fetchDocumentConnectionDetails(String documentId,  Document.SectionSet sectionSet) throws ImagingException {
    Map<String, Object> connInfo = null;
    String[] documentIds = {documentId};

    TimingLogPoint logPoint = enterServiceOperation("initializeIpmContext");
    
    try {
      utils.validateSectionSet(sectionSet);
      
      Map<Long, ApplicationContext> appsContextData = new HashMap<Long, ApplicationContext>();
      Map<Long, List<String>> docsByRepos = this.groupDocumentsByRepository(documentIds, appsContextData);

      for (Long reposId : docsByRepos.keySet())
      {

           RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(reposId));
           connInfo = repository.fetchRespositoryConnectionDetails();

      }
  } finally {
      exitServiceOperation(logPoint);
  }


  return connInfo;
}

@Override
public String getDocumentDidByVersion(String documentId, long version) throws ImagingException {
  TimingLogPoint logPoint = enterServiceOperation("loadRawDocument");
 try {
    RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
    return repository.getDocumentDidByVersion(documentId, version);
 } finally {
      exitServiceOperation(logPoint);
 }
}


public DataHandler getAdfViewerRendition(String documentId, String dID) throws  ImagingException{
  TimingLogPoint logPoint = enterServiceOperation("getAdfViewerRendition");
  try {

    RepositoryManager repository = RepositoryManagerFactory.getInstance(documentId);
    InputStream tiffRenditionStream = repository.retrieveTiffRendition(dID);
    return utils.streamToDataHandler(tiffRenditionStream);
    
  } finally {
        exitServiceOperation(logPoint);
  }
}


}
