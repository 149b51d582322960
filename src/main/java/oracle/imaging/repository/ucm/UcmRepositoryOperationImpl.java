/*
 * The base of the content server repository's operations: the connection they talk to, what the
 * repository is, and the checks and names they share. The repository's properties (the names of
 * its system fields, security groups and document types, such as system.appId or
 * group.annotation) are those the repository detail keeps (the connection's details of those
 * keys), else the key's text after the dot (UcmDocUtils.getRepositoryProp).
 */
package oracle.imaging.repository.ucm;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmRepositoryOperationImpl {

    protected final Connection.Details connectionDetails;
    protected final RepositoryDetail reposDetail;

    public Connection.Details getConnectionDetails() {
        return connectionDetails;
    }

    public UcmRepositoryOperationImpl(Connection.Details connectionDetails, RepositoryDetail reposDetail) {
        this.connectionDetails = connectionDetails;
        this.reposDetail = reposDetail;
    }

    protected String getRepositoryProperty(String key) {
        return UcmDocUtils.getRepositoryProp(reposDetail, key);
    }

    /**
     * Checks that the content item found for the document belongs to the document's application:
     * its application field holds the application's id in the repository. Throws the error code
     * with the document id otherwise.
     */
    protected void validateDocId(String docId, ApplicationContext contextData, DataResultSet docInfoRs, String errorCode)
        throws ImagingException {
        String appId = (contextData == null) ? null : contextData.get(UcmInternalConstants.Context.APP_REPOS_ID);
        String rowAppId = (docInfoRs == null || docInfoRs.getRows().isEmpty()) ? null
            : docInfoRs.getRows().get(0).get(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_APP_ID));
        if (contextData == null || (appId != null && !appId.equals(rowAppId))) {
            throw new ImagingException(SessionContext.getUserLocale(), errorCode, new String[] { docId });
        }
    }

    /** A failed service on a document, as the callers see it. */
    protected ImagingException convertDocumentRepositoryError(ServiceException e) {
        return UcmErrors.convertRepositoryError(e);
    }

    /** Who has the content item checked out; null when nobody has. */
    protected String getLockedBy(DataObject row) {
        String lockedBy = row.get(UcmInternalConstants.SystemFields.UCM_LOCKED_BY);
        return (lockedBy == null || lockedBy.length() == 0) ? null : lockedBy;
    }
}
