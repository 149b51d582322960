/*
 * The handlers that view a search results table's rows, by the rows' view handler data (the class
 * of the row's raw object): a search's result is viewed by opening its document in the viewer.
 */
package oracle.imaging.ui.search;

import java.util.HashMap;

import javax.faces.event.ActionEvent;

import oracle.imaging.Search;

public class SearchResultsTableDataRowViewHandlerMap extends HashMap<String, SearchResultsTableDataRowViewCallback> {
    private static final long serialVersionUID = 1L;

    public SearchResultsTableDataRowViewHandlerMap(final SearchResultsTable table) {
        put(Search.Result.class.getName(), new SearchResultsTableDataRowViewCallback() {
            public String viewDocument(ActionEvent actionEvent) {
                SearchResultsTableDataRow row = (SearchResultsTableDataRow)table.getDataModel().getRowData();
                table.launchViewOfImagingDocument(row.getDocumentId());
                return null;
            }
        });
    }
}
