/*
 * Supplies the viewer cache with document content, annotations, permissions, version numbers and
 * cache settings by calling the in-process IPM services. The services are created lazily on first
 * use by logging in with an agent token, then kept in fields and reused; getDocService and its
 * sister getters call loadServices only while their field is still null. Configuration values come
 * from an IpmSystemConfig; the cache path, cache days and font path are kept after the first
 * successful read, while the other settings are read on every call. Every ImagingException or
 * IOException is rethrown as a RenderingException with a message key and, where known, the
 * document ID.
 */
package oracle.imaging.viewer.repository.ipm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.activation.DataHandler;

import oracle.imaging.Application;
import oracle.imaging.ConnectionService;
import oracle.imaging.Document;
import oracle.imaging.DocumentContentService;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingFaultDetail;
import oracle.imaging.InputStreamDataSource;
import oracle.imaging.NameId;
import oracle.imaging.RenderingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.UserToken;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.document.DocumentServiceUtils;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.common.OperationStopwatch;
import oracle.imaging.viewer.cache.common.UsersAnnotationSecurity;
import oracle.imaging.viewer.cache.repository.CacheRepository;

/**
 * Implementation of the CacheRepository using the IPM services
 * 
 *         Gets document content and annotations from IPM using the default IPM
 *         access.
 * 
 */

@SuppressWarnings("restriction")
public class IpmCacheRepository implements CacheRepository
{

    // if using the ipm services
    private InProcessServicesFactory ipmFactory = null;

    // hold the doc service from the factory
    private DocumentServiceImpl docService = null;

    // hold the doc content service from the factory
    private DocumentContentService contentService = null;

    // holds the connection service from the factory
    private ConnectionService connectionService = null;

    // variables to hold values stored in the system config table
    private String viewerCachePath = null;

    /**
     * -1 marks a value not yet read, so getCacheDays asks the config again for as long as the
     * field still holds -1.
     */
    private int cacheDays = -1;

    /**
     * Null until getGDFontPath first reads it from the config.
     */
    private String gdFontPath = null;

    /**
     * Created on the first call to getAppDefManager and then reused.
     */
    private DefinitionManager definitionManager;

    /**
     * Source of all cache settings; each setting getter wraps a config ImagingException in a
     * RenderingException with the same message key.
     */
    private IpmSystemConfig config = new IpmSystemConfig();

    /**
     * Returns the stored content for the document ID and version held in the cache object ID;
     * getDocService logs in first if no service exists yet.
     */
    public InputStream retrieveDocument(CacheObjectID objectID) throws RenderingException
    {
        try
        {

            DocumentServiceImpl docServ = getDocService();
            return docServ.loadRawDocument(objectID.getDocumentID(), objectID.getVersion());

        }
        catch (ImagingException e)
        {
            // The RenderingException keeps the service failure as its cause and names the
            // document.
            throw new RenderingException(Locale.getDefault(), e, "TCM-92713",
                    new Object[] { objectID.getDocumentID() });
        }
    }

    /*
     * We can use IPM's implementation of this.
     * 
     * @see
     * oracle.imaging.viewer.cache.repository.CacheRepository#validateRenderableDocument
     * (oracle.imaging.viewer.cache.cachedobject.CacheObjectID, java.io.File)
     */
    public void validateRenderableDocument(CacheObjectID objectID, File sourceFile)
            throws RenderingException
    {
        // With a null file or a null ID the method returns without checking anything, so nothing
        // is rejected.
        if ((sourceFile != null) && (objectID != null))
        {
            try
            {
                DocumentServiceImpl docServ = getDocService();
                // Only the PROPERTIES section is requested, and this document is what both
                // validation calls below receive.
                Document document = docServ.getDocumentVersion(objectID.getDocumentID(),
                        objectID.getVersion(),
                        Document.SectionSet.of(new Document.SectionFlag[] { Document.SectionFlag.PROPERTIES }));

                // Check header if the file header is safe.
                BufferedInputStream input = null;
                try
                {

                    // The mark allows reset to return to the first byte after the header read; its
                    // 32-byte limit matches the header buffer.
                    input = new BufferedInputStream(new FileInputStream(sourceFile));
                    input.mark(32);
                    byte[] header = new byte[32];
                    int bytesRead = input.read(header);
                    // read returns -1 for an empty file, which is rejected with its own message
                    // key.
                    if (bytesRead < 0)
                    {
                        throw new RenderingException(Locale.getDefault(), "TCM-92731",
                                new Object[] { objectID.getDocumentID() });
                    }
                    else if (bytesRead < header.length)
                    {
                        // A short file, say 10 bytes, yields a 10-byte header instead of 32 bytes
                        // with trailing zeros, so the header check sees only bytes that are really
                        // in the file.
                        byte[] smallerHeader = new byte[bytesRead];
                        System.arraycopy(header, 0, smallerHeader, 0, bytesRead);
                        header = smallerHeader;
                    }
                    input.reset();
                    DocumentServiceUtils utils = new DocumentServiceUtils();
                    // The document is checked on its own first, then the header bytes are checked
                    // against the same document.
                    utils.validateRenderSafeDocument(document);
                    utils.validateRenderSafeHeader(document, header);
                }
                finally
                {
                    // Closes the file even when reading or validation throws.
                    if (input != null)
                    {
                        input.close();
                    }
                }
            }
            catch (IOException e)
            {
                // File read failures and service failures map to the same message key as
                // retrieveDocument.
                throw new RenderingException(Locale.getDefault(), e, "TCM-92713",
                        new Object[] { objectID.getDocumentID() });
            }
            catch (ImagingException e)
            {
                throw new RenderingException(Locale.getDefault(), e, "TCM-92713",
                        new Object[] { objectID.getDocumentID() });
            }
        }
    }

    /**
     * Reads annotations for one document version straight from its repository, running the lookup
     * under the agent factory's session instead of the calling thread's session.
     */
    public DataHandler retrieveAnnotations(String documentID, long version)
            throws RenderingException
    {
        // ipmFactory must exist here because its session data is installed on the thread below.
        if (ipmFactory == null)
            loadServices();

        // Saved so the finally block can put the caller's session back.
        SessionData origContext = SessionContext.getSessionData();

        try
        {
            // Installs the agent session on this thread; this must happen before the definition
            // and repository lookups below.
            SessionContext.getThreadLocal().set(ipmFactory.getSessionData());

            InputStream dataStream = null;

            /*
             * Get the application ID from the document ID and look up the repository
             * from the application's context data, so the Application context and
             * Repository Manager are available before calling
             * RepositoryManager.getAnnotations().
             */
            String docId = documentID;

            DocumentServiceUtils utils = new DocumentServiceUtils();
            // The application ID is derived from the document ID, which chooses whose context data
            // and repository are used.
            long appId = utils.getApplicationIdFromDocumentId(docId);

            DefinitionManager defManager = getAppDefManager();
            ApplicationContext contextData = defManager.getApplicationContextData(new NameId(appId));
            // Long.valueOf throws NumberFormatException if the REPOSITORY_ID entry is absent or
            // not numeric, and this method has no catch for it.
            long repositoryId = Long.valueOf(contextData.get("REPOSITORY_ID"));
            RepositoryManager repository = RepositoryManagerFactory.getInstance(new NameId(
                    repositoryId));
            dataStream = repository.getAnnotations(documentID, version, contextData);
            // A document with no stored annotations gets a serialized empty AnnotationSet, so
            // callers always receive a DataHandler rather than null.
            if (null == dataStream)
            {
                AnnotSerializer serializer = new AnnotSerializer();
                dataStream = serializer.serializeAnnotations(new AnnotationSet());
            }
            return new DataHandler((new InputStreamDataSource(dataStream)));

        }
        catch (ImagingException e)
        {
            // When the fault carries details, the first detail's message is wrapped in a new
            // ImagingException in the user's locale and passed with the document ID; otherwise the
            // original exception becomes the cause.
            if ((e.getFaultDetails() != null) && (e.getFaultDetails().size() > 0))
            {
                String faultMessage = e.getFaultDetails().get(0).getErrorMessage();
                ImagingException newiex = new ImagingException(SessionContext.getUserLocale(),
                        new Exception(faultMessage));

                throw new RenderingException(Locale.getDefault(), newiex, "TCM-92716", true,
                        documentID);
            }

            throw new RenderingException(Locale.getDefault(), e, "TCM-92716",
                    new Object[] { documentID });
        }
        catch (IOException e)
        {
            // An IOException from fetching or serializing annotations uses the user's locale, not
            // the default one.
            throw new RenderingException(SessionContext.getUserLocale(), e, "TCM-92716",
                    new Object[] { documentID });
        }
        finally
        {
            // Restores the caller's session whether the lookup returned or threw.
            SessionContext.getThreadLocal().set(origContext);
        }
    }

    /**
     * Fetches annotations through the document service by document ID alone; the version in the
     * object ID is not passed.
     */
    public DataHandler retrieveAnnotations(CacheObjectID objectID) throws RenderingException
    {

        try
        {
            return getDocService().getAnnotations(objectID.getDocumentID());
        }
        catch (ImagingException e)
        {
            if ((e.getFaultDetails() != null) && (e.getFaultDetails().size() > 0))
            {
                // Here the first fault message, not the document ID, fills the message argument,
                // and the original exception is not attached as cause.
                String faultMessage = e.getFaultDetails().get(0).getErrorMessage();
                throw new RenderingException(Locale.getDefault(), "TCM-92716",
                        new Object[] { faultMessage });
            }

            throw new RenderingException(Locale.getDefault(), e, "TCM-92716",
                    new Object[] { objectID.getDocumentID() });
        }

    }

    /**
     * The path is read once; later calls return the stored value, and a null from the config means
     * the next call asks again.
     */
    public String getCachePath() throws RenderingException
    {
        try
        {
            if (viewerCachePath == null)
            {
                viewerCachePath = config.getViewerCachePath();
            }
            return viewerCachePath;
        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92721", new Object[0]);
        }
    }

    public int getCacheDays() throws RenderingException
    {
        try
        {
            // Example: the config returns 7, so later calls return 7 without reading it again; a
            // config value of -1 would be read again every time.
            if (cacheDays == -1)
            {
                cacheDays = config.getViewerCacheDays();
            }
            return cacheDays;
        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92721", new Object[0]);
        }
    }

    public Boolean getCacheUsingEncryption() throws RenderingException
    {
        try
        {
            // The encryption flag is read on every call, never stored.
            Boolean useEncryption = false;
            useEncryption = config.getViewerCacheEnableEncryption();
            return useEncryption;
        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92721", new Object[0]);
        }
    }

    public String getGDFontPath() throws RenderingException
    {
        try
        {
            // Cached in the same way as the cache path.
            if (gdFontPath == null)
            {
                gdFontPath = config.getGDFontPath();
            }
            return gdFontPath;
        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92721", new Object[0]);
        }
    }

    /**
     * The preferred DPI, maximum pages, OIT timeout and timezone, and the dimension flag below are
     * all read afresh from the config on each call.
     */
    public Integer getPreferredDpi() throws RenderingException
    {
        try
        {
            return config.getViewerPreferredDPI();
        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92721", new Object[0]);
        }
    }

    public int getViewerMaxPages() throws RenderingException
    {
        try
        {
            return config.getViewerMaxPages();
        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92721", new Object[0]);
        }
    }

    public Long getOITProcessTimeout() throws RenderingException
    {
        try
        {
            return config.getOITProcessTimeout();
        }
        catch (ImagingException e)
        {
          throw new RenderingException(Locale.getDefault(), e, "TCM-92721",new Object[0]);  
        }
    }

    public String getOITProcessTimezone() throws RenderingException
    {
        try
        {
            return config.getOITProcessTimezone();
        }
        catch (ImagingException e)
        {
             throw new RenderingException(Locale.getDefault(), e, "TCM-92721",new Object[0]);
            
        }
       
    }
    public boolean getMaintainImageDimensions() throws RenderingException
    {
        try
        {
            return config.getViewerCacheMaintainDimensions();
        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92721", new Object[0]);
        }
    }

    /**
     * Logs in with the caller's own token so the permissions returned are that user's, then
     * requests only the PERMISSIONS section.
     */
    public UsersAnnotationSecurity getAnnotationSecurity(Object userToken, String documentId)
            throws RenderingException
    {
        // Stopped in the finally block, so it ends on success and on failure alike.
        OperationStopwatch sw = new OperationStopwatch("Get Annot security");
        try
        {
            DocumentService docService = loadDocServiceForToken(userToken);
            Document doc = docService.getDocument(
                    documentId,
                    Document.SectionSet
                            .of(new Document.SectionFlag[] { Document.SectionFlag.PERMISSIONS }));
            Document.Permissions annotPermissions = doc.getPermissions();
            // A document returned without permission data is rejected with a message key of its
            // own.
            if (null == annotPermissions)
            {
                throw new RenderingException(SessionContext.getUserLocale(), "TCM-07021",
                        new Object[0]);
            }
            // The hidden, restricted and standard annotate rights are passed in that order.
            UsersAnnotationSecurity privs = new UsersAnnotationSecurity(documentId,
                    annotPermissions.getAnnotateHidden(), annotPermissions.getAnnotateRestricted(), 
                    annotPermissions.getAnnotateStandard());
            return privs;

        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92726",
                    new Object[] { documentId });
        }
        finally
        {
            sw.stop();
        }

    }

    /**
     * Asks for the document without a version and returns the version number found in its
     * properties, which is taken as the latest one.
     */
    public long findLatestVersion(String documentID) throws RenderingException
    {
        // Left outside the try because getDocService already throws RenderingException.
        DocumentService docService = getDocService();
        try
        {
            // get the document
            Document doc = docService.getDocument(
                    documentID,
                    Document.SectionSet
                            .of(new Document.SectionFlag[] { Document.SectionFlag.PROPERTIES }));
            return doc.getProperties().getVersion();
        }
        catch (ImagingException e)
        {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92729",
                    new Object[] { documentID });
        }

    }

    // method to load the local services needed by the caching
    private void loadServices() throws RenderingException
    {
        // use basic agent log in credentials
        try
        {
            // Agent credentials are used, so the services stored below act for the agent rather
            // than for any viewing user.
            UserToken credentials = new AgentUserToken();
            // log in with these credentials to get the factory
            ipmFactory = (InProcessServicesFactory) (Object) ServicesFactory.login(credentials,
                    Locale.getDefault());

            // retrieve the needed services from the factory
            contentService = ipmFactory.getDocumentContentService();
            connectionService = ipmFactory.getConnectionService();
            // Stored as the implementation type because retrieveDocument and
            // validateRenderableDocument call loadRawDocument and getDocumentVersion on it.
            docService = (DocumentServiceImpl) ipmFactory.getDocumentService();
        }
        catch (ImagingException e)
        {
            // When the login itself fails, docService stays null, so the next getter tries to log
            // in again.
            throw new RenderingException(Locale.getDefault(), e, "TCM-92712", new Object[0]);
        }
    }

    // method to get the doc service
    // will call load services if needed
    private DocumentServiceImpl getDocService() throws RenderingException
    {
        // A null field triggers a full loadServices, which replaces the factory and all three
        // services, not just this one.
        if (docService == null)
        {
            loadServices();
        }
        return docService;
    }

    // method to get the doc content service
    // will call load services if needed
    private DocumentContentService getContentService() throws RenderingException
    {
        if (contentService == null)
        {
            loadServices();
        }
        return contentService;
    }

    // method to get the connection service,
    // will call load services if needed
    private ConnectionService getConnectionService() throws RenderingException
    {
        if (connectionService == null)
        {
            loadServices();
        }
        return connectionService;
    }

    // method to create a new instance of the document service for the given user token
    private DocumentService loadDocServiceForToken(Object userToken) throws ImagingException
    {
        // Each call logs in afresh with Locale.US and keeps nothing, unlike the agent services; a
        // token that is not a UserToken fails the cast with ClassCastException.
        ServicesFactory factory = ServicesFactory.login((UserToken) userToken, Locale.US);
        return factory.getDocumentService();
    }

    private DefinitionManager getAppDefManager()
    {
        if (definitionManager == null)
        {
            // Built for the Application class on first use and reused for later application
            // lookups.
            definitionManager = new DefinitionManager(Application.class);
        }
        return definitionManager;
    }
}
