/*
 * Runs content-server services on behalf of an imaging viewer and turns their results into
 * streams, document info and export status. Requests are built as string parameter maps, copied
 * into a fresh binder, and run either as a named user (runServiceAsUser) or nested inside a
 * calling service (the executeCommand variants), which copy its user, locale and date settings.
 * Annotation XML is read and written through the shared jaxbContext, which the static initializer
 * creates once when the class loads; if that fails, the error is only reported and jaxbContext
 * stays null. An edited annotation document is merged with the stored one by checking the user's
 * permission bits for each annotation. The rest are small path, binder and search-configuration
 * helpers.
 */
package imaging.ipm;

import imaging.viewer.ExportStatus;
import imaging.viewer.UCMDocInfo;
import imaging.viewer.comparator.PagesByViewOrder;
import imaging.viewer.model.document.CustomField;
import imaging.viewer.model.document.Document;
import imaging.viewer.model.document.ObjectFactory;
import imaging.viewer.model.document.Page;
import imaging.viewer.model.document.PageAnnotation;
import imaging.viewer.model.metadata.AnnotationType;
import imaging.viewer.model.metadata.CustomFieldType;
import imaging.viewer.provider.ViewerMetadataProvider;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.FileService;
import zendatra.server.InternetFunctions;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * All members are static; apart from jaxbContext, the class keeps no state between calls.
 */
public class ImagingRepositoryUtils {

    //IPM Service params
    private static final String REVISION_SELECTION_METHOD = "RevisionSelectionMethod";
    /**
     * Sent as "1" by getExportStatus, so the preview request asks to wait for at least one
     * converted page.
     */
    private static final String ACCESS_PREVIEW_MIN_PAGES_PARAM = "pagesToWaitFor";
    /**
     * Read from the ACCESS_PREVIEW_ONPREMISE response and parsed as an int, so the service must
     * return a numeric value.
     */
    private static final String NUMBER_OF_CURRENT_PAGES = "NumberOfCurrentPages";
    /**
     * Response flag checked first in getExportStatus; when true it wins over the timeout flag and
     * the page count.
     */
    private static final String EXPORT_IN_PROGRESS = "ExportInProgress";
    private static final String EXPORT_TIMEDOUT = "HadTimeout";
    /**
     * When a caller's revision selection method equals this value, the request also carries the
     * dID; for any other method no dID is added.
     */
    public static final String REVISION_SELECTION_SPECIFIC = "Specific";
    /**
     * Value put under AuxRenditionType to ask for a system rendition rather than a regular one.
     */
    private static final String SYSTEM_RENDITION = "System";
    /**
     * Rendition that holds a document's annotation XML; populateDocInfo also looks for this name
     * to set the has-annotations flag.
     */
    private static final String ANNOTATION_RENDITION_NAME = "annotationRendition";
    private static final String PARAMKEY_DID = "dID";
    private static final String PARAMKEY_DREVISIONID = "dRevisionID";
    private static final String EXT_RENDITION_NAME = "extRenditionName";
    private static final String PARAMKEY_AUX_AUTHENTICATION_TYPE = "AuxRenditionType";
    private static final String PARAMKEY_RENDITION_KEYS = "renditionKeys";
    private static final String PARAMKEY_DELETE_RENDITIONS = "DeleteRenditions";
    private static final String PARAMKEY_RENDITION_RETRY_COUNT = "RenditionRetryCount";
    private static final String PARAM_ADD_RENDITION_0 = "addRendition0";
    private static final String PARAMKEY_RENDITION = "Rendition";

    /**
     * Flags are distinct powers of two, so they can be OR-ed into one int; for example
     * HAS_ANNOTATIONS | HAS_STICKY_NOTES is 9, and a flag is tested with a non-zero AND.
     */
    public static final int HAS_ANNOTATIONS = 1;
    public static final int HAS_STANDARD_REDACTIONS = 2;
    public static final int HAS_RESTRICTED_REDACTIONS = 4;
    public static final int HAS_STICKY_NOTES = 8;

    /**
     * Shared by every marshal and unmarshal call in this class; each call creates its own
     * Marshaller or Unmarshaller from it.
     */
    public static JAXBContext jaxbContext = null;

    static {
        try {
            // Uses the class loader that loaded the generated ObjectFactory, so JAXB can find the
            // model classes of that package.
            ClassLoader cl = ObjectFactory.class.getClassLoader();
            jaxbContext = JAXBContext.newInstance("imaging.viewer.model.document", cl);
        } catch (JAXBException ex) {
            Report.error("imaging", ex.getMessage(), ex);
        }
    }

    /**
     * getExportStatus picks IN_PROGRESS, TIMED_OUT, COMPLETED or FAILED; it never sets
     * NOT_STARTED.
     */
    public enum ConversionStatus {
        NOT_STARTED, 
        IN_PROGRESS,
        COMPLETED,
        TIMED_OUT,
        FAILED
    }

    /**
     * Enum toString returns the constant name, so Specific.toString() gives "Specific", the same
     * text as REVISION_SELECTION_SPECIFIC.
     */
    private enum SelectionMethod {
        Specific,
        Latest,
        LatestReleased,
        LatestNotDeleted,
        RevLabel
    }

    /**
     * Any text Integer.parseInt rejects returns the default, including null, "" and values beyond
     * int range: "42" gives 42, while "42a" or "9999999999" give defaultValue.
     */
    public static int getStringAsInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void trace(String text) {
        SystemUtils.trace("imaging", text);
    }

    public static void traceVerbose(String text) {
        // Verbose tracing writes to the same "imaging" section as trace, but only while the global
        // verbose flag is on.
        if (SystemUtils.m_verbose) {
            SystemUtils.trace("imaging", text);
        }
    }

    @Deprecated
    public static String mapColCase(String colName) {
        // Upper-cases the name only when the DatabasePreserveCase setting is true (it defaults to
        // false); otherwise the name comes back unchanged.
        if (SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false)) {
            return colName.toUpperCase();
        }
        return colName;
    }

    /**
     * Same as executeService, except that the new service localizes the binder before user data is
     * attached.
     */
    static void executeServiceWithLocalizedBinder(DataBinder binder, Workspace workspace, String userName,
            boolean suppressServiceError) throws DataException, ServiceException {
        runServiceAsUser(binder, workspace, userName, suppressServiceError, true);
    }

    /**
     * Runs the service named by the binder's IdcService value as userName. When
     * suppressServiceError is true, a failure is recorded in the binder instead of being thrown.
     */
    public static void executeService(DataBinder binder, Workspace workspace, String userName,
            boolean suppressServiceError) throws DataException, ServiceException {
        runServiceAsUser(binder, workspace, userName, suppressServiceError, false);
    }

    /**
     * The service works directly on the caller's binder, so its results and any status values are
     * read back from that same binder afterwards.
     */
    private static void runServiceAsUser(DataBinder binder, Workspace workspace, String userName, boolean suppressServiceError,
            boolean localizeBinder) throws DataException, ServiceException {
        // Callers must put IdcService into the binder first; otherwise a DataException is thrown
        // before any service is created.
        String cmd = binder.getLocal("IdcService");
        if (cmd == null) {
            throw new DataException("!csIdcServiceMissing");
        }

        ServiceData serviceData = ServiceManager.getFullService(cmd);
        if (serviceData == null) {
            throw new DataException(LocaleUtils.encodeMessage("!csNoServiceDefined", null, cmd));
        }

        // The service is built with no output stream on the given workspace; a null workspace is
        // passed through as it is.
        Service service = ServiceManager.createService(serviceData.m_classID, workspace, null, binder, serviceData);
        if (localizeBinder) {
            // Localization happens here, before user data is set and before any action runs.
            service.localizeBinder();
        }
        // With a null workspace, getFullUserData borrows the system workspace and releases it
        // again before returning.
        UserData fullUserData = getFullUserData(userName, service, workspace);
        service.setUserData(fullUserData);
        // Puts the user name into the binder environment as REMOTE_USER so the service's request
        // environment names the same user as its user data.
        binder.m_environment.put("REMOTE_USER", userName);
        ServiceException error = null;
        try {
            // Lifecycle order matters: delegated objects and the security check must be in place
            // before preActions, doActions and postActions run.
            service.setSendFlags(true, true);
            service.initDelegatedObjects();
            service.globalSecurityCheck();
            service.preActions();
            service.doActions();
            service.postActions();
            service.updateSubjectInformation(true);
            service.updateTopicInformation(binder);
        } catch (ServiceException e) {
            // Only ServiceException is captured here; any other exception still passes through the
            // finally block and propagates unchanged.
            error = e;
        } finally {
            // cleanUp runs on success and on failure alike, before any error is rethrown or
            // recorded.
            service.cleanUp(true);
        }

        if (error != null) {
            if (!(suppressServiceError)) {
                // Rethrows a new ServiceException that wraps the original and keeps its error code
                // and message.
                throw new ServiceException(error, error.m_errorCode, error.getMessage(), new Object[0]);
            } else {
                // A StatusCode the service already wrote is kept. Only when none exists are the
                // error's code and message stored; for example, error code -20 gives StatusCode
                // "-20".
                if (binder.getLocal("StatusCode") == null) {
                    binder.putLocal("StatusCode", String.valueOf(error.m_errorCode));
                    binder.putLocal("StatusMessage", error.getMessage());
                }
            }
        }
    }

    /**
     * Loads the user's full profile from the database; callers get the data even when they pass no
     * workspace.
     */
    static UserData getFullUserData(String userName, ExecutionContext context, Workspace workspace)
            throws DataException, ServiceException {
        boolean newWorkspace = false;
        if (workspace == null) {
            workspace = getSystemWorkspace();
            newWorkspace = true;
        }
        UserData userData;
        try {
            userData = UserStorage.retrieveUserDatabaseProfileDataFull(userName, workspace, null, context, true,
                    true);
        } finally {
            if (newWorkspace) {
                // Releases only a connection this method opened itself; a workspace supplied by
                // the caller is left as it is.
                workspace.releaseConnection();
            }
        }

        return userData;
    }

    public static int getUserPrivilege(UserData userData, String groupName) throws DataException, ServiceException {
        // Security setup is initialised before the group privilege is computed. The returned int
        // is the bit mask that getUserAnnotationPrivilege tests.
        SecurityUtils.init();
        return SecurityUtils.determineGroupPrivilege(userData, groupName);
    }

    public static boolean getUserAnnotationPrivilege(String privilege, int userPrivilege)
            throws DataException, ServiceException {
        // Privilege bit masks: 1 write, 256 hidden, 64 standard, 128 restricted annotations
        int annotPermissions = 1;
        // Any privilege name other than hidden, standard or restricted keeps mask 1. A null name
        // throws NullPointerException at equalsIgnoreCase. Example: "restricted" with
        // userPrivilege 65 (1+64) gives 128 & 65 = 0, so false, while "standard" gives 64 & 65 =
        // 64, so true.
        if (privilege.equalsIgnoreCase("hidden")) {
            annotPermissions = 256;
        } else if (privilege.equalsIgnoreCase("standard")) {
            annotPermissions = 64;
        } else if (privilege.equalsIgnoreCase("restricted")) {
            annotPermissions = 128;
        }
        return (annotPermissions & userPrivilege) != 0;
    }

    /**
     * Fetches a file stream through a nested GET_FILE call run under parentService; docName and
     * revLabel are accepted but not sent. The caller's paramsMap is changed and becomes the
     * request.
     */
    public static InputStream getFile(String dID,
            String docName,
            String revLabel,
            String rendition,
            String revSelMethod,
            Map<String, Object> paramsMap,
            boolean isSystemRendition,
            DataBinder parentBinder,
            Workspace parentWorkspace,
            Service parentService) throws DataException, ServiceException {

        // The selection method is always sent; dID is added only for the Specific method, so other
        // methods must find the revision through parameters the caller already put in the map.
        paramsMap.put(REVISION_SELECTION_METHOD, revSelMethod.toString());

        if (revSelMethod.equals(REVISION_SELECTION_SPECIFIC)) {
            paramsMap.put(PARAMKEY_DID, dID);
        }

        // With a null rendition, neither AuxRenditionType nor Rendition is set, and the request
        // carries only the revision parameters.
        if (rendition != null) {
            if (isSystemRendition) {
                paramsMap.put(PARAMKEY_AUX_AUTHENTICATION_TYPE, SYSTEM_RENDITION);
            } else {
                // A non-system rendition sends an empty AuxRenditionType, whereas getRenditionFile
                // leaves the key out in that case.
                paramsMap.put(PARAMKEY_AUX_AUTHENTICATION_TYPE, "");
            }

            paramsMap.put(PARAMKEY_RENDITION, rendition);
        }

        DataBinder binder = createSafeDataBinder();
        populateRequestBinder(binder, paramsMap);
        binder.putLocal("IdcService", "GET_FILE");

        // Runs as a secure nested call: the parent's user data is reused and the security check
        // runs. Parent service data is not copied, and the date format comes from the parent
        // binder.
        FileService service = (FileService) executeCommand("GET_FILE", binder, true, false, parentBinder,
                parentWorkspace, parentService, false);

        JaldeTro fileStore = service.m_fileStore;
        // The descriptor attached to the download stream is used when it is an IdcFileDescriptor;
        // otherwise one is built from the request binder.
        DataStreamWrapper dataStreamWrapper = service.getDownloadStream(false);
        Object desc = dataStreamWrapper.m_descriptor;
        BasicIdcFileDescriptor d = null;
        if (desc instanceof IdcFileDescriptor) {
            Report.trace("imaging", "Descriptor is just fine", null);

            d = (BasicIdcFileDescriptor) desc;
        } else {
            Report.trace("imaging", "Going to create Descriptor", null);

            desc = fileStore.createDescriptor(binder, null, service);
            d = (BasicIdcFileDescriptor) desc;
        }

        InputStream responseStream = null;
        try {
            // The stream comes straight from the file store; an IOException is wrapped as a
            // ServiceException, and the caller owns the returned stream and must close it.
            responseStream = fileStore.getInputStream(d, null);
        } catch (IOException iex) {
            throw new ServiceException(iex);
        }

        return responseStream;
    }

    /**
     * Copies the whole stream into a file and returns that file's path. When tempFilePath is null,
     * a unique name is built from the binder temp directory plus the next file counter.
     */
    public static String getTempFileFromStream(
            InputStream documentStream,
            Service service,
            String tempFilePath) throws ServiceException {

        String tempfile = null;
        if (tempFilePath == null) {
            tempfile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
        } else {
            tempfile = tempFilePath;
        }

        byte[] buffer = new byte[8196];
        FileOutputStream fw = null;
        int totalLen = 0;
        try {
            fw = new FileOutputStream(tempfile);

            int len;
            // Copies in 8196-byte chunks until read returns -1, so a stream of 20000 bytes is
            // written as 8196, 8196 and 3608 bytes.
            while ((len = documentStream.read(buffer)) != -1) {
                totalLen += len;

                fw.write(buffer, 0, len);
            }
        } catch (Exception e) {
            service.createServiceException(e, e.getMessage());
            throw new ServiceException(e);
        } finally {
            // The input stream is always closed here, even on failure, so callers must not read it
            // afterwards; close errors are only logged, and the copy result or first error stands.
            try {
                documentStream.close();
            } catch (Exception e) {
                service.logError(e, e.getMessage());
            }

            try {
                fw.close();
            } catch (Exception e) {
                service.logError(e, e.getMessage());
            }
        }

        // The temp file path is returned once copying succeeded
        return tempfile;
    }

    public static InputStream getPage(String dID, String docName, String revLabel,
            int pageNumber, DataBinder parentBinder, Workspace parentWorkspace, Service parentService)
            throws DataException, ServiceException {

        // Page renditions are named by number, so pageNumber 3 asks for rendition "page3" of the
        // specific dID, as a system rendition without annotations.
        String rendition = String.format("page%d", pageNumber);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        return getRenditionFile(dID, docName, revLabel, rendition, REVISION_SELECTION_SPECIFIC, paramsMap, true, false,
                parentBinder, parentWorkspace, parentService);
    }

    /**
     * Differs from getFile in three ways: it adds withAnnotation as "true" or "false", leaves
     * AuxRenditionType out for non-system renditions, and always builds the descriptor from the
     * request binder rather than from the download stream.
     */
    public static InputStream getRenditionFile(String dID,
            String docName,
            String revLabel,
            String rendition,
            String revSelMethod,
            Map<String, Object> paramsMap,
            boolean isSystemRendition,
            boolean withAnnotation,
            DataBinder parentBinder, Workspace parentWorkspace, Service parentService) throws DataException, ServiceException {

        // The caller's paramsMap is changed and becomes the request, as in getFile.
        paramsMap.put(REVISION_SELECTION_METHOD, revSelMethod.toString());

        if (revSelMethod.equals(REVISION_SELECTION_SPECIFIC)) {
            paramsMap.put(PARAMKEY_DID, dID);
        }

        if (rendition != null) {
            if (isSystemRendition) {
                paramsMap.put(PARAMKEY_AUX_AUTHENTICATION_TYPE, SYSTEM_RENDITION);
            }

            paramsMap.put(PARAMKEY_RENDITION, rendition);
        }

        DataBinder binder = createSafeDataBinder();
        populateRequestBinder(binder, paramsMap);
        binder.putLocal("IdcService", "GET_FILE");
        binder.putLocal("withAnnotation", String.valueOf(withAnnotation));

        FileService service = (FileService) executeCommand("GET_FILE", binder, true, false, parentBinder,
                parentWorkspace, parentService, false);
        JaldeTro fileStore = service.m_fileStore;
        IdcFileDescriptor m_desc = fileStore.createDescriptor(binder, null, service);
        BasicIdcFileDescriptor d = (BasicIdcFileDescriptor) m_desc;

        InputStream responseStream = null;
        try {
            // The caller owns the returned stream and must close it.
            responseStream = fileStore.getInputStream(d, null);
        } catch (IOException iex) {
            throw new ServiceException(iex);
        }

        return responseStream;
    }

    public static Map<Integer, Page> getPagesMap(Document annotationsDocument)
            throws DataException, ServiceException {

        // Keys pages by id; if two pages share an id, the later one in the list replaces the
        // earlier.
        Map<Integer, Page> pagesMap = new HashMap<>();
        for (Page page : annotationsDocument.getPage()) {
            pagesMap.put(page.getId(), page);
        }

        return pagesMap;
    }

    public static InputStream getAnnotationsFile(String dID,
            DataBinder parentBinder,
            Workspace parentWorkspace,
            Service parentService) throws DataException, ServiceException {

        // Annotation XML is stored as the system rendition annotationRendition of a specific dID,
        // so no name or label is needed.
        String rendition = ANNOTATION_RENDITION_NAME;
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        InputStream fileInputStream = getFile(dID, null, null, rendition, REVISION_SELECTION_SPECIFIC, paramsMap,
                true, parentBinder, parentWorkspace, parentService);

        return fileInputStream;
    }

    public static void saveAnnotationDocTostream(Document annotDocument, ByteArrayOutputStream outStream) throws ServiceException {
        try {
            // Formatted output gives indented XML; the OutputStream cast below selects the stream
            // overload of marshal. The stream is left open for the caller.
            Marshaller m = jaxbContext.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            //Write xml as Stream
            m.marshal(annotDocument, (OutputStream) outStream);
        } catch (JAXBException ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Reads annotation XML into a Document, links each page and annotation to its parent, attaches
     * metadata types for userName, and sorts the pages into view order.
     */
    public static Document getAnnotationsDoc(InputStream iStream, String userName, String dID) throws DataException, ServiceException {
        Document document = null;

        try {
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            document = (Document) unmarshaller.unmarshal(iStream);
            if (document != null) {
                // The stored id is replaced with dID when they differ, so the returned document
                // always carries the requested id; dID must not be null.
                if (!dID.equals(document.getId())) {
                    document.setId(dID);
                }

                for (Page page : document.getPage()) {
                    // Back-references are set here because they are not part of the unmarshalled
                    // XML.
                    page.setParentDocument(document);
                    for (PageAnnotation annot : page.getRedactOrHighlightOrLine()) {
                        annot.setParentPage(page);
                        // Types are looked up per user by the annotation's Java class name; an
                        // annotation with no matching type keeps no type, and its custom fields
                        // stay untyped.
                        AnnotationType type = ViewerMetadataProvider.getInstance(userName).getAnnotationType(annot.getClass().getName());
                        if (type != null) {
                            annot.setType(type);
                            List<CustomFieldType> fieldTypes = type.getNumericFieldTypeOrSelectOneFieldType();
                            if (fieldTypes != null) {
                                // Fields are matched to field types by name; if several field
                                // types share a name, the last match is the one kept.
                                for (CustomField field : annot.getCustomField()) {
                                    for (CustomFieldType fieldType : fieldTypes) {
                                        if (field.getName().equals(fieldType.getName())) {
                                            field.setType(fieldType);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Sorting in place reorders the document's own page list. compareAndMergeDocuments
                // pairs pages by list position, so both documents need the same ordering.
                Collections.sort(document.getPage(), PagesByViewOrder.instance);
            } else {
                // A null unmarshal result gives a new empty Document instead of null.
                return new Document();
            }

        } catch (JAXBException ex) {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }

        return document;
    }

    public static void validateAnnotations(Document annotDocument, String dUser, int userPrivilege) throws ServiceException, DataException {
        // Every annotation on every page must pass getUserAnnotationPrivilege for its permission
        // value; the first failure throws, with dUser in the message and -20 passed as the
        // argument.
        for (Page page : annotDocument.getPage()) {
            for (PageAnnotation annot : page.getRedactOrHighlightOrLine()) {
                if (!ImagingRepositoryUtils.getUserAnnotationPrivilege(annot.getPermissions().value(), userPrivilege)) {
                    int errorCode = -20;
                    String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null, dUser);
                    throw new ServiceException(null, errMsg, new Object[]{Integer.valueOf(errorCode)});
                }
            }
        }
    }

    public static void checkStaleVersion(Document origDocument, Document curDocument) throws ServiceException {
        // The current document must be strictly newer: original version 3 with current 3 throws,
        // and current 4 passes.
        if (origDocument.getVersion() < curDocument.getVersion()) {
            return;
        } else {
            throw new ServiceException("!csStaleAnnotationXMLCannotBeModified");
        }
    }

    /**
     * Merges an edited annotation document (curDocument) against the stored one (origDocument)
     * page by page, in place, and returns curDocument. Stored hidden annotations the user could
     * not see are put back, and every change, deletion or addition must pass the user's permission
     * bits.
     */
    public static Document compareAndMergeDocuments(Document origDocument, Document curDocument, String dUser, int userPrivilege) throws ServiceException, DataException {
        int i = 0;

        // Bit 256 of userPrivilege decides whether missing hidden annotations count as deletions
        // by this user.
        boolean hasHiddenPermissions = ImagingRepositoryUtils.getUserAnnotationPrivilege("hidden", userPrivilege);

        // Same staleness rule as checkStaleVersion: the edited version must be strictly higher
        // than the stored one.
        if (origDocument.getVersion() >= curDocument.getVersion()) {
            throw new ServiceException("!csStaleAnnotationXMLCannotBeModified");
        }
        for (Page page : origDocument.getPage()) {
            // Pages are paired by list position; when the edited document has fewer pages than the
            // stored one, null is returned at the first missing page.
            Page curPage = i < curDocument.getPage().size() ? curDocument.getPage().get(i) : null;
            if (curPage == null) {
                return null;
            }
            // Read before the page is processed; the page is marked as having had hidden
            // permissions only after all its annotations are handled.
            boolean hadHiddenPermissions = curPage.getHadHiddenPermissions();
            //Following code Iterates Annotations and compares
            int oldAnnotIndex = 0;
            int curAnnotIndex = 0;
            // Walks the stored annotations in order, with curAnnotIndex as a cursor into the
            // edited list; the cursor moves only when an edited annotation is matched or a stored
            // one is reinserted.
            for (PageAnnotation annot : page.getRedactOrHighlightOrLine()) {
                PageAnnotation curPageAnnot = null;
                if (curPage.getRedactOrHighlightOrLine().size() > curAnnotIndex) {
                    curPageAnnot = curPage.getRedactOrHighlightOrLine().get(curAnnotIndex);
                }
                // The edited list is used up, so this stored annotation is missing. A hidden one
                // is reinserted at the cursor if the user lacks hidden permission, or if the page
                // had not had hidden permissions while the user now has them. Otherwise removing
                // it needs permission on its value.
                if (curPageAnnot == null) {
                    if ((annot.getPermissions().value().equalsIgnoreCase("hidden")) && (!hasHiddenPermissions)) {
                        curPage.getRedactOrHighlightOrLine().add(curAnnotIndex, annot);
                        curAnnotIndex++;
                        oldAnnotIndex++;
                        continue;
                    } else if ((annot.getPermissions().value().equalsIgnoreCase("hidden")) && (!hadHiddenPermissions) && (hasHiddenPermissions)) {
                        curPage.getRedactOrHighlightOrLine().add(curAnnotIndex, annot);
                        curAnnotIndex++;
                        oldAnnotIndex++;
                        continue;
                    } else if (!ImagingRepositoryUtils.getUserAnnotationPrivilege(annot.getPermissions().value(), userPrivilege)) {
                        int errorCode = -20;
                        String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null, dUser);
                        throw new ServiceException(null, errMsg, new Object[]{Integer.valueOf(errorCode)});
                    }
                    oldAnnotIndex++;
                    continue;
                } else if ((annot.getId().equalsIgnoreCase(curPageAnnot.getId()))
                        && (annot.equals(curPageAnnot))
                        && (annot.getPermissions().value().equalsIgnoreCase(curPageAnnot.getPermissions().value()))) {
                    // Same id, equal content and same permission value means unchanged; no
                    // permission check is needed.
                    curAnnotIndex++;
                    oldAnnotIndex++;
                    continue;
                } else if (annot.getId().equalsIgnoreCase(curPageAnnot.getId())) {
                    // Same id but changed content or permission: the user needs privilege for both
                    // the new and the old permission value before the cursor moves on.
                    if (!ImagingRepositoryUtils.getUserAnnotationPrivilege(curPageAnnot.getPermissions().value(), userPrivilege)) {
                        int errorCode = -20;
                        String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null, dUser);
                        throw new ServiceException(null, errMsg, new Object[]{Integer.valueOf(errorCode)});
                    }
                    if (!ImagingRepositoryUtils.getUserAnnotationPrivilege(annot.getPermissions().value(), userPrivilege)) {
                        int errorCode = -20;
                        String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null, dUser);
                        throw new ServiceException(null, errMsg, new Object[]{Integer.valueOf(errorCode)});
                    }

                    curAnnotIndex++;
                } else {
                    // Ids differ, so the stored annotation is not at the cursor. Trace: stored
                    // [A(hidden), B], edited [B], user without bit 256 gives A inserted at 0 with
                    // the cursor at 1, then B matches B, which leaves [A, B].
                    if ((annot.getPermissions().value().equalsIgnoreCase("hidden")) && (!hasHiddenPermissions)) {
                        curPage.getRedactOrHighlightOrLine().add(curAnnotIndex, annot);
                        curAnnotIndex++;
                        oldAnnotIndex++;
                        continue;
                    }
                    if ((annot.getPermissions().value().equalsIgnoreCase("hidden")) && (!hadHiddenPermissions) && (hasHiddenPermissions)) {
                        curPage.getRedactOrHighlightOrLine().add(curAnnotIndex, annot);
                        curAnnotIndex++;
                        oldAnnotIndex++;
                        continue;
                    }
                    // A stored annotation that is not reinserted counts as deleted here, so the
                    // user needs privilege for its permission; the cursor stays put, and the same
                    // edited annotation is compared with the next stored one.
                    if (!ImagingRepositoryUtils.getUserAnnotationPrivilege(annot.getPermissions().value(), userPrivilege)) {
                        int errorCode = -20;
                        String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null, dUser);
                        throw new ServiceException(null, errMsg, new Object[]{Integer.valueOf(errorCode)});
                    }
                }
                oldAnnotIndex++;
            }

            if (!hadHiddenPermissions) {
                // After this merge the page counts as having had hidden permissions, so on later
                // merges the second reinsertion rule no longer puts back hidden annotations that
                // are missing.
                curPage.setHadHiddenPermissions(true);
            }

            // Annotations left over in the current page are new and must be permitted too
            for (int p = curAnnotIndex; p < curPage.getRedactOrHighlightOrLine().size(); p++) {
                // Edited annotations past the cursor matched no stored one, so each of them also
                // needs privilege for its permission value.
                PageAnnotation newAnnot = curPage.getRedactOrHighlightOrLine().get(p);
                if (!ImagingRepositoryUtils.getUserAnnotationPrivilege(newAnnot.getPermissions().value(), userPrivilege)) {
                    int errorCode = -20;
                    String errMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess", null, dUser);
                    throw new ServiceException(null, errMsg, new Object[]{Integer.valueOf(errorCode)});
                }
            }
            i++;
        }
        return curDocument;
    }

    /**
     * Writes the stream to a temp file and runs EDIT_RENDITIONS as userName to store it as a
     * system rendition of the given dID. The method returns true whenever no exception is thrown.
     */
    public static boolean addRendition(String dID,
            String renditionName,
            InputStream stream,
            String description,
            Workspace workspace,
            String userName,
            String extension) throws DataException, ServiceException, IOException {

        // The assertion is checked only when assertions are enabled; otherwise bad arguments reach
        // the service unchecked.
        assert dID != null && !dID.isEmpty() && renditionName != null && !renditionName.isEmpty() && stream != null;
        Map<String, Object> params = ImagingRepositoryUtils.getParamsMapForDocumentRequest(dID);
        params.put(PARAMKEY_AUX_AUTHENTICATION_TYPE, SYSTEM_RENDITION);
        // One rendition entry keyed addRendition0 with action edit. Its file name is renditionName
        // followed directly by extension, so "thumb" and ".png" give "thumb.png", and extension
        // must carry its own dot.
        params.put("renditionKeys", "addRendition0");
        params.put("addRendition0.action", "edit");
        params.put("addRendition0.name", renditionName);
        params.put("addRendition0.description", description);
        params.put("addRendition0.file", renditionName + extension);
        String tempfile;

        // Write incoming data stream to a temporary file on disk.
        tempfile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
        File f = new File(tempfile);
        OutputStream out = new FileOutputStream(f);
        try {
            byte buf[] = new byte[1024];
            int len;
            // Copies until read returns 0 or less; the output file is closed in finally, but the
            // input stream is left open for the caller.
            while ((len = stream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }

        params.put("addRendition0.file:path", tempfile);
        DataBinder binder = createSafeDataBinder();
        populateRequestBinder(binder, params);
        // Registering the file with the binder ties it to the request as a temporary file.
        binder.addTempFile(tempfile);
        binder.putLocal("IdcService", "EDIT_RENDITIONS");
        // Service errors are thrown here rather than recorded in the binder.
        executeService(binder, workspace, userName, false);

        return true;
    }

    /**
     * Builds a UCMDocInfo from the DOC_INFO row and a revision map. History rows become revision
     * id to dID in a TreeMap, so they are ordered by ascending revision: rows (dID 10, rev 1) and
     * (dID 14, rev 2) give {1=10, 2=14}. A repeated revision id keeps the last row.
     */
    public static UCMDocInfo populateDocInfo(DataResultSet infoRS, DataResultSet historyRS, DataResultSet systemRenditionsRS)
            throws DataException, ServiceException {

        Map<Long, String> revisionHistoryMap = null;
        if (historyRS != null) {
            historyRS.first();

            revisionHistoryMap = new TreeMap<Long, String>();
            while (historyRS.isRowPresent()) {
                String docId = historyRS.getStringValueByName(PARAMKEY_DID);
                String revId = historyRS.getStringValueByName(PARAMKEY_DREVISIONID);

                // Revision ids must be numeric; Long.parseLong throws NumberFormatException
                // otherwise.
                revisionHistoryMap.put(Long.parseLong(revId), docId);

                historyRS.next();
            }
        }

        UCMDocInfo ucmDocInfo = null;
        if (infoRS != null) {
            // Uses the result set's current row, so infoRS must already be positioned on the
            // document's row.
            ucmDocInfo = new UCMDocInfo(infoRS.getCurrentRowMap(), revisionHistoryMap);
        }

        if (systemRenditionsRS != null) {
            systemRenditionsRS.first();
            while (systemRenditionsRS.isRowPresent()) {
                String renditionName = systemRenditionsRS.getStringValueByName(EXT_RENDITION_NAME);
                // Any row naming annotationRendition is enough to mark the document as having
                // annotations.
                if (ANNOTATION_RENDITION_NAME.equals(renditionName)) {
                    ucmDocInfo.setHasAnnotations(true);
                }
                systemRenditionsRS.next();
            }
        }

        return ucmDocInfo;
    }

    /**
     * Runs DOC_INFO for the specific document under the user name "sysadmin" and copies the
     * resulting result sets into parentBinder, so later parent processing can use them.
     */
    public static UCMDocInfo getDocumentInfo(String documentId, Workspace parentWorkspace, DataBinder parentBinder)
            throws DataException, ServiceException {

        Map<String, Object> params = getParamsMapForDocumentRequest(documentId);

        DataBinder binder = createSafeDataBinder();
        populateRequestBinder(binder, params);
        binder.putLocal("IdcService", "DOC_INFO");

        executeService(binder, parentWorkspace, "sysadmin", false);

        DataResultSet historyRS = (DataResultSet) binder.getResultSet("REVISION_HISTORY");
        DataResultSet infoRS = (DataResultSet) binder.getResultSet("DOC_INFO");
        DataResultSet systemRenditionsRS = (DataResultSet) binder.getResultSet("SystemRenditions");

        if (historyRS != null) {
            parentBinder.addResultSet("REVISION_HISTORY", historyRS);
        }

        if (systemRenditionsRS != null) {
            parentBinder.addResultSet("SystemRenditions", systemRenditionsRS);
        }

        // The returned info is built from the nested result sets, even when parentBinder keeps an
        // earlier DOC_INFO.
        if (parentBinder.getResultSet("DOC_INFO") == null) {
            //only add DOC_INFO if parentBinder doesn't have it yet, so an existing one is not overwritten.
            parentBinder.addResultSet("DOC_INFO", infoRS);
        }

        return populateDocInfo(infoRS, historyRS, systemRenditionsRS);
    }

    /**
     * Same nested execution as executeCommand, but it never calls cleanUp and does not forward
     * link ids, access codes, cookies or app-link tokens; the caller is responsible for the
     * returned service.
     */
    public static Service executeCommandWithoutCleanup(String cmd, DataBinder binder, boolean bSecure,
            boolean bCopyParentData,
            DataBinder parentBinder,
            Workspace parentWorkspace,
            Service parentService,
            boolean useLocaleDateFormat) throws DataException, ServiceException {
        // Fill in the data
        ServiceData serviceData = ServiceManager.getFullService(cmd);
        if (serviceData == null) {
            throw new ServiceException(null, LocaleUtils.encodeMessage("csNoServiceDefined", null, cmd), new Object[0]);
        }

        // Create and initialize the service object
        binder.m_checkLocalLocalization = parentBinder.m_checkLocalLocalization;
        if (useLocaleDateFormat) {
            binder.m_blDateFormat = LocaleResources.m_systemDateFormat;
        } else {
            binder.m_blDateFormat = parentBinder.m_blDateFormat;
        }
        binder.m_localeDateFormat = parentBinder.m_localeDateFormat;

        Service service = ServiceManager.createService(serviceData.m_classID, parentWorkspace, null, binder,
                serviceData);

        // Do various initializations
        if (bCopyParentData) {
            service.copyShallow(parentService);
            service.setBinder(binder);
        }

        // Increase the service level
        Integer count = (Integer) parentService.getCachedObject("serviceCount");
        if (count == null) {
            count = new Integer(0);
        }
        count = new Integer(count.intValue() + 1);
        service.setCachedObject("serviceCount", count);

        // Set the shared objects
        Hashtable hashtable = (Hashtable) parentService.getCachedObject("sharedObjects");
        if (hashtable != null) {
            service.setCachedObject("sharedObjects", hashtable);
        }
        service.setCachedObject("ConditionVariables", parentService.getCachedObject("ConditionVariables"));

        service.setSendFlags(true, true);
        service.initDelegatedObjects();

        // and add UserLocale information
        service.setCachedObject("UserLocale", parentService.getCachedObject("UserLocale"));

        // and add UserTimeZone information
        service.setCachedObject("UserTimeZone", parentService.getCachedObject("UserTimeZone"));

        // and add UserDateFormat information
        Object objUserDateFormat = parentService.getCachedObject("UserDateFormat");
        if (objUserDateFormat == null) {
            // Falls back to the parent's client date format when no user date format is cached.
            objUserDateFormat = parentService.getClientDateFormat();
        }

        if (objUserDateFormat != null) {
            service.setCachedObject("UserDateFormat", objUserDateFormat);
        }
        // and transfer UserDateFormat to binder
        String strUserDateFormat = parentBinder.getLocal("UserDateFormat");
        if (strUserDateFormat != null) {
            binder.putLocal("UserDateFormat", strUserDateFormat);
        }

        // Require security check?
        if (bSecure) {
            // With bSecure, the child runs with the parent's user data and performs the global
            // security check before any action.
            service.setUserData(parentService.getUserData()); // Used fixed user data
            service.globalSecurityCheck();
        }

        // Execute
        service.preActions();
        boolean bError = false;
        try {
            service.doActions();
            // A negative StatusCode left by doActions is treated as failure and thrown with
            // StatusMessage; for example, "-64" throws here and then reaches the catch block
            // below.
            String errCode = binder.getLocal("StatusCode");
            if (errCode != null) {
                int code = NumberUtils.parseInteger(errCode, -1);
                if (code < 0) // if only warning code ie -64, -65, -66 call post
                // actions
                {
                    throw new ServiceException(binder.getLocal("StatusMessage"));
                }
            }
        } catch (ServiceException e) {
            bError = true;

            // re-route all errors occurred while executing a nested service to
            // the parent service
            parentService.setCachedObject("CurrentRequestError", e);
            // Errors are reported to the parent through its cached CurrentRequestError and the
            // onServiceRequestError filter.
            parentService.executeFilter("onServiceRequestError");
            String errCode = binder.getLocal("StatusCode");
            int code = NumberUtils.parseInteger(errCode, -1);
            if (code < 0) // if only warning code ie -64, -65, -66 call post
                // actions
            {
                // Codes -64, -65 and -66 are swallowed, so postActions still run with bError set;
                // for example, StatusCode "-65" skips the end filters but returns the service.
                // Other negative codes are rethrown.
                if (code != -64 && code != -65 && code != -66) {
                    if (e.m_errorCode != -1) {
                        // The error's own code overwrites the parent's StatusCode unless it is -1.
                        parentBinder.putLocal("StatusCode", String.valueOf(e.m_errorCode));
                    }
                    throw e;
                }
            }

        }

        service.postActions();
        // update caches
        service.updateSubjectInformation(true);

        // The end-of-request filters run only when doActions finished without an error.
        if (!bError) {
            service.executeFilter("postParseDataForServiceRequest");
            service.executeFilter("onEndServiceRequestActions");
        }

        return service;
    }

    /**
     * Runs a service nested inside parentService on its own binder. It copies the parent's user,
     * locale, date format, link and token values, treats negative status codes as errors except
     * -64 to -66, and cleans up unless the child shares the parent's binder.
     */
    public static Service executeCommand(String cmd, DataBinder binder, boolean bSecure,
            boolean bCopyParentData,
            DataBinder parentBinder,
            Workspace parentWorkspace,
            Service parentService,
            boolean useLocaleDateFormat) throws DataException, ServiceException {
        // Fill in the data
        ServiceData serviceData = ServiceManager.getFullService(cmd);
        if (serviceData == null) {
            throw new ServiceException(null, LocaleUtils.encodeMessage("csNoServiceDefined", null, cmd), new Object[0]);
        }

        // Create and initialize the service object
        binder.m_checkLocalLocalization = parentBinder.m_checkLocalLocalization;
        if (useLocaleDateFormat) {
            binder.m_blDateFormat = LocaleResources.m_systemDateFormat;
        } else {
            binder.m_blDateFormat = parentBinder.m_blDateFormat;
        }
        binder.m_localeDateFormat = parentBinder.m_localeDateFormat;

        Service service = ServiceManager.createService(serviceData.m_classID, parentWorkspace, null, binder,
                serviceData);

        // Do various initializations
        if (bCopyParentData) {
            service.copyShallow(parentService);
            service.setBinder(binder);
        }
        // Increase the service level
        Integer count = (Integer) parentService.getCachedObject("serviceCount");
        if (count == null) {
            count = new Integer(0);
        }
        count = new Integer(count.intValue() + 1);
        service.setCachedObject("serviceCount", count);

        // Set the shared objects
        Hashtable hashtable = (Hashtable) parentService.getCachedObject("sharedObjects");
        if (hashtable != null) {
            service.setCachedObject("sharedObjects", hashtable);
        }
        service.setCachedObject("ConditionVariables", parentService.getCachedObject("ConditionVariables"));

        service.setSendFlags(true, true);
        service.initDelegatedObjects();

        // and add UserLocale information
        service.setCachedObject("UserLocale", parentService.getCachedObject("UserLocale"));

        // and add UserTimeZone information
        service.setCachedObject("UserTimeZone", parentService.getCachedObject("UserTimeZone"));

        // and add UserDateFormat information
        Object objUserDateFormat = parentService.getCachedObject("UserDateFormat");
        if (objUserDateFormat == null) {
            objUserDateFormat = parentService.getClientDateFormat();
        }

        if (objUserDateFormat != null) {
            service.setCachedObject("UserDateFormat", objUserDateFormat);
        }
        // and transfer UserDateFormat to binder
        String strUserDateFormat = parentBinder.getLocal("UserDateFormat");
        if (strUserDateFormat != null) {
            binder.putLocal("UserDateFormat", strUserDateFormat);
        }

        //add any value in dLinkID and dAccessCode if present
        String strdLinkID = parentBinder.getLocal("dLinkID");
        if (strdLinkID != null && !strdLinkID.isEmpty()) {
            binder.putLocal("dLinkID", strdLinkID);
        }

        String strLinkAccessCode = parentBinder.getLocal("dAccessCode");
        if (strLinkAccessCode != null && !strLinkAccessCode.isEmpty()) {
            binder.putLocal("dAccessCode", strLinkAccessCode);
        }

        String cookie = parentBinder.getEnvironmentValue("HTTP_COOKIE");
        if (cookie != null && !cookie.isEmpty()) {
            binder.setEnvironmentValue("HTTP_COOKIE", cookie);
        }

        //Pass on dAppLinkID and dAppLinkAccessToken if present.
        String dAppLinkID = parentBinder.getLocal("dAppLinkID");
        if (dAppLinkID != null && !dAppLinkID.isEmpty()) {
            binder.putLocal("dAppLinkID", dAppLinkID);
        }

        String dAppLinkAccessToken = parentBinder.getLocal("dAppLinkAccessToken");
        if (dAppLinkAccessToken != null && !dAppLinkAccessToken.isEmpty()) {
            binder.putLocal("dAppLinkAccessToken", dAppLinkAccessToken);
        }

        String accessTokenHeader = parentBinder.getEnvironmentValue("HTTP_X_APPLINK_ACCESS_TOKEN");
        if (accessTokenHeader != null && !accessTokenHeader.isEmpty()) {
            binder.setEnvironmentValue("HTTP_X_APPLINK_ACCESS_TOKEN", accessTokenHeader);
        }

        // Require security check?
        if (bSecure) {
            service.setUserData(parentService.getUserData()); // Used fixed user data
            service.globalSecurityCheck();
        }

        // Execute
        service.preActions();
        boolean bError = false;
        try {
            service.doActions();
            String errCode = binder.getLocal("StatusCode");
            if (errCode != null) {
                int code = NumberUtils.parseInteger(errCode, -1);
                if (code < 0) // if only warning code ie -64, -65, -66 call post
                // actions
                {
                    throw new ServiceException(binder.getLocal("StatusMessage"));
                }
            }
        } catch (ServiceException e) {
            bError = true;

            // re-route all errors occurred while executing a nested service to
            // the parent service
            parentService.setCachedObject("CurrentRequestError", e);
            parentService.executeFilter("onServiceRequestError");
            String errCode = binder.getLocal("StatusCode");
            int code = NumberUtils.parseInteger(errCode, -1);
            if (code < 0) // if only warning code ie -64, -65, -66 call post
                // actions
            {
                if (code != -64 && code != -65 && code != -66) {
                    if (e.m_errorCode != -1) {
                        parentBinder.putLocal("StatusCode", String.valueOf(e.m_errorCode));
                    }
                    // On a rethrown error, cleanUp runs only when the child has its own binder,
                    // leaving a shared binder to the parent's flow.
                    if (parentService.getBinder() != binder) {
                        service.cleanUp(true);
                    }
                    throw e;
                }
            }

        }

        service.postActions();
        // update caches
        service.updateSubjectInformation(true);

        if (!bError) {
            service.executeFilter("postParseDataForServiceRequest");
            service.executeFilter("onEndServiceRequestActions");
        }

        // Clean up unless the service runs on the parent's own binder
        if (parentService.getBinder() != binder) { // by ref compare to make
            // sure in the main service
            // flow...
            service.cleanUp(bError);
        } else {
            // When the child shares the parent's binder it is not cleaned up here; only its queued
            // mail is sent.
            InternetFunctions.sendMailInQueue(service);
        }

        return service;
    }

    /**
     * Returns null when no SystemDatabase provider is registered.
     */
    public static Workspace getSystemWorkspace() {
        Workspace workspace = null;
        Provider wsProvider = Providers.getProvider("SystemDatabase");

        if (wsProvider != null) {
            workspace = (Workspace) wsProvider.getProvider();
        }

        return workspace;
    }

    /**
     * Runs GET_FILE for dID as userName and returns the FilePath the service wrote into the
     * binder, or null if none was set.
     */
    public static String getLocalFilePath(String dID, Workspace workspace, String userName)
            throws DataException, ServiceException {
        DataBinder binder = createSafeDataBinder();
        binder.putLocal("IdcService", "GET_FILE");
        binder.putLocal(PARAMKEY_DID, dID);

        executeService(binder, workspace, userName, false);

        return binder.getLocal("FilePath");
    }

    public static String getFileExtension(String fileName) {
        // Returns the text after the last dot: "scan.tar.gz" gives "gz", and a name without a dot
        // gives "".
        int indexLast = fileName.lastIndexOf(".");
        if (indexLast > -1) {
            return fileName.substring(indexLast + 1);
        }
        return "";
    }

    public static String getFileNameFromPathName(String fileName) {
        // A backslash takes precedence; "/" is used only when no backslash exists.
        // "C:\docs\scan.tif" gives "scan". A name ending in a separator keeps its full text, and a
        // name without a dot is returned whole.
        int indexLast = fileName.lastIndexOf("\\");
        if (indexLast < 0) {
            indexLast = fileName.lastIndexOf("/");
        }

        String docTitle = fileName;
        if (indexLast > -1 && fileName.length() > indexLast + 1) {
            docTitle = fileName.substring(indexLast + 1);
        }

        indexLast = docTitle.lastIndexOf(".");
        if (indexLast > -1) {
            return docTitle.substring(0, indexLast);
        }
        return docTitle;
    }

    public static String getPathFromPathName(String fileName) {
        // "/a/b/c.pdf" gives "/a/b"; a name with no separator, or one ending in a separator, gives
        // "".
        int indexLast = fileName.lastIndexOf("\\");
        if (indexLast < 0) {
            indexLast = fileName.lastIndexOf("/");
        }

        String docPath = "";
        if (indexLast > -1 && fileName.length() > indexLast + 1) {
            docPath = fileName.substring(0, indexLast);
        }

        return docPath;
    }

    public static DataBinder createSafeDataBinder() {
        // Each request in this class starts from a fresh binder over the shared safe environment,
        // so no values leak from one request into another.
        return new DataBinder(SharedObjects.getSafeEnvironment());
    }

    private static Map<String, Object> getParamsMapForDocumentRequest(String dID) {
        // Base request for one specific revision; callers add their own keys to the returned map.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put(REVISION_SELECTION_METHOD, SelectionMethod.Specific.toString());
        paramsMap.put(PARAMKEY_DID, dID);

        return paramsMap;
    }

    public static ExportStatus getExportStatus(String documentId, String userName, Workspace parentWorkspace)
            throws DataException, ServiceException {

        // Asks for a preview as "sysadmin", waiting for one page, and derives the status from the
        // response flags.
        Map<String, Object> params = getParamsMapForDocumentRequest(documentId);
        params.put(ACCESS_PREVIEW_MIN_PAGES_PARAM, "1");

        DataBinder binder = createSafeDataBinder();
        populateRequestBinder(binder, params);
        binder.putLocal("IdcService", "ACCESS_PREVIEW_ONPREMISE");

        executeService(binder, parentWorkspace, "sysadmin", false);

        // NumberOfCurrentPages must be present and numeric, or Integer.parseInt throws.
        int pageCount = Integer.parseInt(binder.getLocal(NUMBER_OF_CURRENT_PAGES));

        ConversionStatus status;
        // Checked in order: in progress, then timed out, then pages above 0 means completed,
        // otherwise failed; for example, not in progress and not timed out with 0 pages gives
        // FAILED with count 0.
        if (DataBinderUtils.getBoolean(binder, EXPORT_IN_PROGRESS, false)) {
            status = ConversionStatus.IN_PROGRESS;
        } else if (DataBinderUtils.getBoolean(binder, EXPORT_TIMEDOUT, false)) {
            status = ConversionStatus.TIMED_OUT;
        } else if (pageCount > 0) {
            status = ConversionStatus.COMPLETED;
        } else {
            status = ConversionStatus.FAILED;
        }

        return new ExportStatus(status, pageCount);
    }

    @Deprecated
    public static boolean isImagingDocType(String docType) throws DataException {
        // Always reports that the type is not an imaging doc type.
        return false;
    }

    static String getSearchEngineName(ExecutionContext context) {
        // Reads the engine name from the search configuration of the given context.
        CommonSearchConfig csc = SearchIndexerUtils.retrieveSearchConfig(context);
        return csc.getCurrentEngineName();
    }

    static boolean isOracleTextSearch(ExecutionContext context) {
        String engineName = getSearchEngineName(context);
        // The comparison ignores case and cannot throw on a null engine name, since the literal is
        // the receiver.
        return "ORACLETEXTSEARCH".equalsIgnoreCase(engineName);
    }

    static void copyFieldToBinder(DataBinder sourceBinder,
            DataBinder destinationBinder,
            String fieldName,
            String fieldValue,
            int fieldType) throws DataException {
        // Any type code other than 5 is copied as text.
        String fieldTypeString = "text";
        // 5 is the date field type
        if (fieldType == 5) {
            fieldTypeString = "date";
        }

        copyFieldToBinder(sourceBinder, destinationBinder, fieldName, fieldValue, fieldTypeString);
    }

    static void copyFieldToBinder(DataBinder sourceBinder,
            DataBinder destinationBinder,
            String fieldName,
            String fieldValue,
            String fieldType) throws DataException {
        // A null value copies nothing. A date value is parsed with the source binder's locale date
        // format and stored as a date, while a blank date value is copied as plain text.
        if (fieldValue != null) {
            if (fieldType.equalsIgnoreCase("date") && fieldValue.trim().length() > 0) {
                try {
                    Date date = sourceBinder.getLocaleDateFormat().parseDate(fieldValue, null, null);

                    destinationBinder.putLocalDate(fieldName, date);
                } catch (ParseException e) {
                    String msg = e.getLocalizedMessage();
                    // The parse failure's localized message becomes the DataException message.
                    throw new DataException(msg);
                }
            } else {
                destinationBinder.putLocal(fieldName, fieldValue);
            }
        }
    }

    static String getStatusCode() {
        //statusCode is the current timestamp.
        long t = System.currentTimeMillis();
        // Two calls in the same millisecond return the same string.
        return Long.toString(t);
    }

    static boolean isVersion10g() {
        // True only when the product version string begins with "10.".
        return VersionInfo.getProductVersion().startsWith("10.");
    }

    static void loadDatabaseInfo(Workspace workspace, DataBinder binder) {
        // A null workspace leaves the binder untouched; a property the workspace lacks is stored
        // as "".
        if (workspace != null) {
            String[] propKeys
                    = {"DatabaseType", "DatabaseVersion", "JdbcDriverName", "JdbcDriverVersion"};
            for (int i = 0; i < propKeys.length; i++) {
                String value = workspace.getProperty(propKeys[i]);
                if (value == null) {
                    value = "";
                }
                binder.putLocal(propKeys[i], value);
            }
        }
    }

    /**
     * Copies each non-null map value into the binder as a local. Values are cast to String, so a
     * non-String value throws ClassCastException; a null map is ignored.
     */
    private static void populateRequestBinder(DataBinder requestBinder, Map<String, Object> params) {
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    requestBinder.putLocal(key, (String) value);
                }
            }
        }
    }

    /**
     * Returns the version info string.
     *
     */
    public static Object idcVersionInfo(Object arg) {
        // Returns a fixed string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 173308 $";
    }
}
