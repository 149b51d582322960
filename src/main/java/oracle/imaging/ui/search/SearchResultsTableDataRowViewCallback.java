/*
 * Views the current row of a search results table; answers the navigation outcome.
 */
package oracle.imaging.ui.search;

import javax.faces.event.ActionEvent;

public interface SearchResultsTableDataRowViewCallback {
    String viewDocument(ActionEvent actionEvent);
}
