/*
 * A search compiled into the content server's search request for one application: run, each row
 * found is a document of the application (its dDocName) with the values of the result columns'
 * repository fields (none where a column has no field in the application).
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.Search;
import oracle.imaging.TypedValue;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.search.data.CompiledSearch;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmCompiledSearch extends CompiledSearch {

    /** Whether the query holds the application's filter alone, with no condition of the search. */
    private final boolean defaultSearchOnly;
    private final UcmRequest request;
    private final long appId;
    private final List<String> repoColumnsForReport;
    private final Connection.Details connectionDetails;
    private final RepositoryDetail repositoryDetail;

    UcmCompiledSearch(boolean defaultSearchOnly, UcmRequest request, long appId, List<String> repoColumnsForReport,
                      Connection.Details connectionDetails, RepositoryDetail repositoryDetail) {
        this.defaultSearchOnly = defaultSearchOnly;
        this.request = request;
        this.appId = appId;
        this.repoColumnsForReport = repoColumnsForReport;
        this.connectionDetails = connectionDetails;
        this.repositoryDetail = repositoryDetail;
    }

    public Search.ResultSet execute() throws ImagingException {
        Search.ResultSet resultSet = new Search.ResultSet();
        try {
            DataResultSet rows = request.makeServiceCall().getDataResultSet("SearchResults");
            for (DataObject row : (rows == null) ? new ArrayList<DataObject>() : rows.getRows()) {
                Search.Result result = new Search.Result();
                result.setDocumentId(UcmDocUtils.getDocumentId(row.get(UcmInternalConstants.SystemFields.UCM_DOCNAME), appId));
                for (String column : repoColumnsForReport) {
                    result.getColumnValues().add(new TypedValue(FieldType.TEXT, (column == null) ? null : row.get(column)));
                }
                resultSet.getResults().add(result);
            }
        } catch (ServiceException e) {
            throw UcmErrors.convertRepositoryError(e);
        }
        return resultSet;
    }
}
