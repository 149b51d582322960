/*
 * A document's history in a content server repository: the server's imaging component keeps it
 * (IPM_DOCUMENT_HISTORY answers its rows as DOC_HISTORY, each with the action and its user).
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.AuditSearchOptions;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmAuditManager {

    /**
     * Set once by the constructor and used to address the history request for every call.
     */
    private final Connection.Details connectionDetails;

    public UcmAuditManager(Connection.Details connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    /** The document's history: one event a row, holding the row's action and user. */
    public List<AuditEvent> retrieveAuditHistory(AuditSearchOptions options) throws ImagingException {
        Map<String, String> serviceParams = UcmRequest.createServiceParams();
        serviceParams.put(UcmInternalConstants.SystemFields.UCM_DOCUMENT_ID, options.getDocumentName());
        // The application id is sent as its decimal text, so an id of 12 goes as "12".
        serviceParams.put("ipmAppId", String.valueOf(options.getAppId()));
        serviceParams.put(UcmInternalConstants.SystemFields.UCM_DOCTITLE, options.getTitle());
        // Built as the admin request, not under the session's user; no call is made until
        // makeServiceCall below.
        UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails,
            UcmInternalConstants.SystemFields.UCM_SERVICE_GET_DOCUMENT_HISTORY, serviceParams);
        List<AuditEvent> events = new ArrayList<AuditEvent>();
        try {
            DataResultSet history = request.makeServiceCall().getDataResultSet(UcmInternalConstants.SystemFields.UCM_RESPONSE_RESULT_NAME);
            // A response without the result set yields an empty list rather than a failure.
            for (DataObject row : (history == null) ? new ArrayList<DataObject>() : history.getRows()) {
                AuditEvent event = new AuditEvent();
                event.setParam1(row.get(UcmInternalConstants.Repository.IPM_LOG_ACTION));
                // The log user fills both param2 and the event's user name, while the action alone
                // fills param1.
                event.setParam2(row.get(UcmInternalConstants.Repository.IPM_LOG_USER));
                event.setUserName(row.get(UcmInternalConstants.Repository.IPM_LOG_USER));
                event.setDate(row.getDate("dActionDate"));
                events.add(event);
            }
        } catch (ServiceException e) {
            // Any service failure becomes the TCM-00787 ImagingException, so callers never see the
            // raw ServiceException.
            throw UcmErrors.convertRepositoryError(e);
        }
        // Events keep the order of the server's rows.
        return events;
    }
}
