/*
 * Exposes the document service as a SOAP endpoint. Every operation forwards its arguments unchanged
 * to one DocumentServiceImpl, built from the inherited wsContext after injection, which finds the
 * caller's session where login left it; as in the login service, each call clears the
 * SessionContext thread-local in a finally block.
 */
package oracle.imaging.ws;

import java.util.List;

import javax.activation.DataHandler;
import javax.annotation.PostConstruct;
import javax.jws.WebService;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.PageChange;
import oracle.imaging.ValidationException;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.session.SessionContext;

/**
 * endpointInterface makes DocumentService define the published operations and types; serviceName
 * and portName fix the names in the WSDL.
 */
@WebService(serviceName = "DocumentService", portName = "DocumentServicePort", endpointInterface = "oracle.imaging.DocumentService")
public class DocumentServiceWS extends BaseWebService implements DocumentService {

    /**
     * One impl per endpoint instance; it stays null until postConstruct runs.
     */
    private DocumentServiceImpl service;

    /**
     * Runs after the container has injected wsContext. In a constructor, wsContext would still be
     * null.
     */
    @PostConstruct
    public void postConstruct() {
        service = new DocumentServiceImpl(wsContext);
    }

    @Override
    public String createDocument(String uploadToken, NameId applicationId, List<Document.FieldValue> fieldValues, boolean submitToWorkflow)
        throws ImagingException, ValidationException {
        // Removal happens on success and on ImagingException or ValidationException alike, so a
        // pooled container thread never carries this caller's session into its next request.
        try {
            // The return value is computed before the finally block runs, so clearing the
            // thread-local can't change what is returned.
            return service.createDocument(uploadToken, applicationId, fieldValues, submitToWorkflow);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public Document getDocument(String documentId, Document.SectionSet sectionSet) throws ImagingException {
        try {
            // sectionSet is forwarded as received, null included.
            return service.getDocument(documentId, sectionSet);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public Document getDocumentVersion(String documentId, long version, Document.SectionSet sectionSet)
        throws ImagingException {
        try {
            // Differs from getDocument only by the version it passes along.
            return service.getDocumentVersion(documentId, version, sectionSet);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<Document> getDocuments(String[] documentIds, Document.SectionSet sectionSet) throws ImagingException {
        try {
            // The array reference goes on unchanged; this layer does not check for null or an
            // empty array.
            return service.getDocuments(documentIds, sectionSet);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void deleteDocument(String documentId) throws ImagingException {
        try {
            // Nothing is returned, yet the finally block still clears the thread-local if the
            // delete throws.
            service.deleteDocument(documentId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void deleteDocuments(String[] documentIds) throws ImagingException {
        try {
            // The batch is handed over whole; this layer adds no per-document handling.
            service.deleteDocuments(documentIds);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public Document lockDocument(String documentId, Document.SectionSet sectionSet) throws ImagingException {
        try {
            // Clearing after the lock means nothing this call set on the thread is left for a
            // later unlockDocument on the same thread.
            return service.lockDocument(documentId, sectionSet);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void unlockDocument(String documentId) throws ImagingException {
        try {
            // Runs as its own request; only the session the impl finds is shared with the lock
            // call.
            service.unlockDocument(documentId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public String updateDocument(String documentId, String uploadToken, List<Document.FieldValue> fieldValues, boolean reserved)
        throws ImagingException, ValidationException {
        try {
            // The reserved flag is forwarded without interpretation.
            return service.updateDocument(documentId, uploadToken, fieldValues, reserved);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public String copyDocument(String documentId, NameId applicationId, List<Document.FieldValue> fieldValues, boolean copyAnnotations)
        throws ImagingException, ValidationException {
        try {
            // copyAnnotations and the field values pass through unchanged; validation failures
            // surface as ValidationException from the impl.
            return service.copyDocument(documentId, applicationId, fieldValues, copyAnnotations);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public String moveDocument(String documentId, NameId applicationId, List<Document.FieldValue> fieldValues)
        throws ImagingException, ValidationException {
        try {
            // Declares ValidationException like create, update and copy; the exception passes
            // straight through to the SOAP fault mapping.
            return service.moveDocument(documentId, applicationId, fieldValues);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public DataHandler getAnnotations(String documentId) throws ImagingException {
        try {
            // The DataHandler goes back exactly as the impl returns it.
            return service.getAnnotations(documentId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void setAnnotations(String documentId, DataHandler annotData) throws ImagingException {
        try {
            // The incoming DataHandler is not read here; the impl consumes it.
            service.setAnnotations(documentId, annotData);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void modifyPageOrder(String documentId, List<PageChange> pageChanges) throws ImagingException {
        try {
            // The page changes keep the order in which the request listed them.
            service.modifyPageOrder(documentId, pageChanges);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void setSupportingContent(String documentId, String key, String fileName, DataHandler data)
        throws ImagingException {
        try {
            // key, fileName and data are forwarded unchanged.
            service.setSupportingContent(documentId, key, fileName, data);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public DataHandler getSupportingContent(String documentId, String key) throws ImagingException {
        try {
            // Uses the same key as setSupportingContent; the content comes back as the impl's
            // DataHandler.
            return service.getSupportingContent(documentId, key);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<NameId> listTargetApplications(Document.Ability ability) throws ImagingException {
        try {
            // The ability is forwarded as received, null included.
            return service.listTargetApplications(ability);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public Application getTargetApplication(NameId targetAppNameId) throws ImagingException {
        try {
            // The impl looks up the application by its NameId.
            return service.getTargetApplication(targetAppNameId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public boolean hasStatusChanged(String documentId, String status) throws ImagingException {
        try {
            // The status string is compared by the impl, not here.
            return service.hasStatusChanged(documentId, status);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void submitToWorkflow(String documentId) throws ImagingException {
        try {
            // Like every other operation, this one relies on the finally block below to clear the
            // session.
            service.submitToWorkflow(documentId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }
}
