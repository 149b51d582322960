/*
 * Stores, reads and deletes the annotation document that a content server keeps for an Imaging
 * document, by calling admin server services through UcmRequest. Each public operation first runs
 * findDocumentAnnotationsInfo, which looks up the annotation linked to the parent's dDocName.
 * Depending on that result it then calls GET_FILE, the create or update annotation service, or
 * DELETE_DOC. After a store or a delete, the parent is sent to RESUBMIT_FOR_CONVERSION with its id
 * taken from the annotation info, so it is indexed again. Each method is wrapped in timing log
 * points, and ServiceException is turned into ImagingException.
 */
package oracle.imaging.repository.ucm;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.common.AutoDeleteFileInputStream;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Uses the connectionDetails, getRepositoryProperty, validateDocId and
 * convertDocumentRepositoryError it inherits from UcmRepositoryOperationImpl.
 */
public class UcmAnnotationStorage extends UcmRepositoryOperationImpl {

    private static final String GET_FILE_SERVICE = "GET_FILE";

    private static final String DELETE_DOC_SERVICE = "DELETE_DOC";

    private static final String CREATE_ANNOT_SERVICE = "IPM_CREATE_ANNOTATION_DOCUMENT";

    private static final String UPDATE_ANNOT_SERVICE = "IPM_UPDATE_ANNOTATION_DOCUMENT";

    private static final String GET_ANNOT_INFO_SERVICE = "IPM_GET_ANNOTATION_INFO";

    private static final String GET_VERSION_ANNOT_INFO_SERVICE = "IPM_GET_VERSION_ANNOTATION_INFO";

    private static final String DOC_INFO = "DOC_INFO";

    /**
     * Sent as dDocTitle on every create or update, so every annotation document carries the same
     * title.
     */
    private static final String ANNOT_DOC_TITLE = "Oracle WebCenter Content: Imaging Document Annotations";

    /**
     * Local data key read from the annotation info response; only the value "1" marks the
     * annotation as redacted.
     */
    private static final String HAS_REDACT = "hasRedaction";

    /**
     * Copy of the local data from one annotation info response. dID names the annotation revision
     * to fetch or delete. parentId is later sent as the parent's dID when it is resubmitted for
     * indexing.
     */
    class AnnotDocInfo {
        private String dID;
        private String dDocName;
        private boolean redacted;
        private String parentId;

        public AnnotDocInfo(UcmResponse docInfoResponse) {
            dID = docInfoResponse.getLocalDataValue("dID");
            dDocName = docInfoResponse.getLocalDataValue("dDocName");
            parentId = docInfoResponse.getLocalDataValue("ipmParentId");
            String hasRedact = docInfoResponse.getLocalDataValue(HAS_REDACT);
            // A missing value gives false, and so does any value other than "1", such as "0" or
            // "true".
            redacted = null != hasRedact ? hasRedact.equals("1") : false;
        }

        public String getDID() {
            return dID;
        }

        public String getDDocName() {
            return dDocName;
        }

        public boolean isRedacted() {
            return redacted;
        }

        public String getParentId() {
            return parentId;
        }

    }

    protected IpmLogger localLogger = IpmLogger.getRepositoryLogger(this);

    public UcmAnnotationStorage(Connection.Details connectionDetails, RepositoryDetail repositoryDetail) throws ImagingException{
        super(connectionDetails, repositoryDetail);
    }

    /**
     * Get the annotation contents of the document
     * 
     * @param documentId - The internal Id of the document
     * @param version - The specific version of the document (-1 for default/latest)
     * @param contextData - Context data about the document, used to determine storage location
     * @return The stream for the annotation content, or null if there are none
     * @throws ImagingException general exception for Imaging errors
     */
    public InputStream retrieveDocumentAnnotations(String documentId, long version, ApplicationContext contextData)
            throws ImagingException {

        String methodName = "retrieveDocumentAnnotations";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        try {
            // A version of -1 asks for the latest annotation; any version of 0 or more asks for
            // the annotation of that parent version.
            AnnotDocInfo docInfo = findDocumentAnnotationsInfo(documentId, version, contextData);
            if (null==docInfo) {
                return null;
            }
            else {
                // The caller owns the returned stream and should close it.
                return getAnnotationsContent(docInfo);
            }
        } finally {
            localLogger.exiting(lp);
        }
    }

    /**
     * Store the annotation contents for the document, overwriting an existing annotation if it exists
     * 
     * @param documentId - The internal Id of the document
     * @param serverFileLocation - The location of the annotation content on the server, may be null
     * @param contextData - Context data about the document, used to determine storage location
     * @param isRedacted true indicates redacted content, false for regular
     * @param userName - The name of the logged in user
     * @param pageCount - The number of pages in the annotation, less than 1 means no page count assigned
     * @param transferFile - The file to upload as annotation content, may be null
     * @throws ImagingException general exception for Imaging errors
     */

    public void storeDocumentAnnotations(String documentId, String serverFileLocation, ApplicationContext contextData,
            boolean isRedacted, String userName, int pageCount, TransferFile transferFile) throws ImagingException {

        String methodName = "storeDocumentAnnotations";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        String dDocName = UcmDocUtils.getDDocName(documentId);
        try {
            Date now = new Date();
            // This single encoded timestamp is used as dCreateDate and, on the update path, as
            // dInDate, so both fields get the same value.
            String inDate = DataObjectEncodingUtils.encodeDate(now);

            String annotSecurityGroup = getRepositoryProperty("group.annotation");
            String annotDocType = getRepositoryProperty("doctype.annotation");
            // The name of the redaction field comes from configuration. The flag is stored under
            // that name, with "1" or "0" as its value.
            String redactFlag = getRepositoryProperty("system.redaction");
            Map<String, String> serviceParams = UcmRequest.createServiceParams();
            serviceParams.put("ipmParentName", dDocName);
            // only append page count if the page count has a value greater than 0.
            if (pageCount > 0) {
                // For example, a pageCount of 0 or -3 leaves the parameter out, and 12 sends "12".
                serviceParams.put("ipmParentPageCount", Integer.toString(pageCount));
            }
            serviceParams.put("ipmUser", userName);
            serviceParams.put("dDocAuthor", "IPM_SystemServiceUser");
            serviceParams.put("dDocTitle", ANNOT_DOC_TITLE);
            serviceParams.put("dExtension", "xml");
            serviceParams.put("dSecurityGroup", annotSecurityGroup);
            serviceParams.put("dDocType", annotDocType);
            serviceParams.put("dCreateDate", inDate);
            // Content can come from this server path, from the uploaded transferFile, or from
            // neither; both may be null.
            if (serverFileLocation != null) {
                serviceParams.put("primaryFile:path", serverFileLocation);
            }
            serviceParams.put(redactFlag, isRedacted ? "1" : "0");

            // Adds the storage rule to the same parameter map, so it goes out with the create or
            // update call.
            UcmDocUtils.addStorageRule(contextData,serviceParams,"IpmAnnotationStorageRule");

            // Uses the latest annotation; whether one exists decides between the create and the
            // update service.
            AnnotDocInfo docInfo = findDocumentAnnotationsInfo(documentId, -1, contextData);
            createOrUpdateAnnotationDocument(lp, inDate, serviceParams, docInfo, transferFile);
            // After a create, docInfo is still null, so the new annotation is looked up again to
            // get the ipmParentId needed for resubmission. If nothing is found, no resubmit is
            // made.
            if (null == docInfo) {
                docInfo = findDocumentAnnotationsInfo(documentId, -1, contextData);
            }
            if (docInfo != null) {
                resubmitParentForIndexing(lp, docInfo);
            }
        } finally {
            localLogger.exiting(lp);
        }
    }

    private void createOrUpdateAnnotationDocument(TimingLogPoint lp, String inDate, Map<String, String> serviceParams, AnnotDocInfo docInfo,
            TransferFile transferFile) throws ImagingException {
        // Create or update the annotation document
        String annotationService = null;
        // dInDate is set only on the update path; a create relies on dCreateDate alone.
        if (null == docInfo) {
            annotationService = CREATE_ANNOT_SERVICE;
        } else {
            annotationService = UPDATE_ANNOT_SERVICE;
            // Only update the annotation inDate if we're using the update service.
            serviceParams.put("dInDate", inDate);
        }
        String parentDocTenant = null;
        // The request is built as admin with a null tenant.
        UcmRequest request = UcmRequest.createRequestForAdminWithTenant(connectionDetails, annotationService, serviceParams,parentDocTenant);
        // When a file is given it is uploaded as the primaryFile content; otherwise the
        // primaryFile:path parameter, if set, is what the service receives.
        if (transferFile != null) {
            request.setTransferFileToUpload(transferFile);
            request.setFileContentName("primaryFile");    
        }

        TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
        try {
            request.makeServiceCall();
        } catch (ServiceException e) {
            // Unlike the other calls in this class, which use UcmErrors, this one maps the error
            // through the inherited convertDocumentRepositoryError.
            throw convertDocumentRepositoryError(e);
        } finally {
            localLogger.logExitingDependency(lp1);
        }
    }

    /**
     * Delete the annotation contents for the document if there are any
     * 
     * @param documentId - The internal Id of the document
     * @param contextData - Context data about the document, used to determine storage location
     * @throws ImagingException general exception for Imaging errors
     */
    public void deleteDocumentAnnotations(String documentId, ApplicationContext contextData) throws ImagingException {

        String methodName = "deleteDocumentAnnotations";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {

            // Always targets the latest annotation. If none exists it returns without any call, so
            // deleting twice raises no error here.
            AnnotDocInfo annotDocInfo = findDocumentAnnotationsInfo(documentId, -1L, contextData);
            if (null == annotDocInfo) {
                return;
            }
            // The delete runs first, so by the time the parent is resubmitted for indexing its
            // annotation is already gone. If the delete throws, no resubmit happens.
            deleteAnnotationDocument(lp, annotDocInfo);
            resubmitParentForIndexing(lp, annotDocInfo);
        } finally {
            localLogger.exiting(lp);
        }
    }

    private void deleteAnnotationDocument(TimingLogPoint lp, AnnotDocInfo docInfo) throws ImagingException {
        Map<String, String> serviceParams = UcmRequest.createServiceParams();;
        // Deletes by the revision dID found in the lookup, not by dDocName.
        serviceParams.put("dID", docInfo.dID);
        UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, DELETE_DOC_SERVICE, serviceParams);

        TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
        try {
            request.makeServiceCall();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        } finally {
            localLogger.logExitingDependency(lp1);
        }
    }

    // Resubmits the parent document for conversion so that it gets indexed again
    private void resubmitParentForIndexing(TimingLogPoint lp, AnnotDocInfo docInfo) throws ImagingException {
        Map<String, String> serviceParams = UcmRequest.createServiceParams();;
        // The parent id comes from the annotation info, not from the documentId passed in.
        // AlwaysResubmit set to "1" requests conversion again for this parent.
        serviceParams.put("dID", docInfo.parentId);
        serviceParams.put("AlwaysResubmit", "1");
        UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, "RESUBMIT_FOR_CONVERSION",
                serviceParams);

        TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
        try {
            request.makeServiceCall();
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        } finally {
            localLogger.logExitingDependency(lp1);
        }
    }

    // Finds the existing document annotations info, returns null if there are not any
    private AnnotDocInfo findDocumentAnnotationsInfo(String docId, long version, ApplicationContext contextData)
            throws ImagingException {
        String methodName = "findDocumentAnnotationsInfo";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        String dDocName = UcmDocUtils.getDDocName(docId);
        String service = GET_ANNOT_INFO_SERVICE;
        Map<String, String> serviceParams = UcmRequest.createServiceParams();
        serviceParams.put("ipmParentName", dDocName);
        // For example, version 3 calls IPM_GET_VERSION_ANNOTATION_INFO with ipmParentVersion "3",
        // while -1 calls IPM_GET_ANNOTATION_INFO without a version.
        if (version > -1) {
            service = GET_VERSION_ANNOT_INFO_SERVICE;
            serviceParams.put("ipmParentVersion", version + "");
        }
        UcmRequest request = null;
        UcmResponse response = null;
        try {
            request = UcmRequest.createRequestForAdmin(connectionDetails, service, serviceParams);

            TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
            try {
                response = request.makeServiceCall();
            } catch (ServiceException e) {
                throw UcmErrors.convertRepositoryError(e);
            } finally {
                localLogger.logExitingDependency(lp1);
            }

            // The parent rows in DOC_INFO_PARENT go to validateDocId, with message key TCM-03029,
            // before any annotation field is read.
            DataResultSet docInfoRs = response.getDataResultSet("DOC_INFO_PARENT");
            validateDocId(docId, contextData, docInfoRs, "TCM-03029");
            String ucmId = response.getLocalDataValue("dID");
            // A dID that is missing or empty means there is no annotation document. That case
            // returns null rather than throwing.
            if (null == ucmId || ucmId.isEmpty()) {
                return null;
            } else {
                return new AnnotDocInfo(response);
            }
        } finally {
            localLogger.exiting(lp);
        }
    }

    // Retrieves the contents of the annotation document.  An annotation must be found.
    private InputStream getAnnotationsContent(AnnotDocInfo docInfo) throws ImagingException {
        String methodName = "getAnnotationsContent";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {
            Map<String, String> serviceParams = UcmRequest.createServiceParams();
            serviceParams.put("dID", docInfo.dID);
            // Asks for the System auxiliary rendition named annotationRendition instead of the
            // primary file.
            serviceParams.put("Rendition", "annotationRendition");
            serviceParams.put("AuxRenditionType", "System");
            UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, GET_FILE_SERVICE, serviceParams);

            UcmResponse         response;
            TimingLogPoint lp1 = localLogger.logEnteringDependency("makeServiceCall", UcmRequest.class);
            try {
                response = request.makeServiceCall();
            } catch (ServiceException e) {
                throw UcmErrors.convertRepositoryError(e);
            } finally {
                localLogger.logExitingDependency(lp1);
            }
            InputStream annotContent = null;
            try {
                // Opens the file at the storage location the response gives. If that file is
                // missing, the error is wrapped in an ImagingException using the user's locale.
                annotContent = new AutoDeleteFileInputStream(response.getFileStorageLocation());
                return annotContent;
            } catch (FileNotFoundException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e);
            }

        } finally {
            localLogger.exiting(lp);
        }
    }
}
