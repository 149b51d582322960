/*
 * What a user changed of a search results table's column (kept by the search's execution
 * parameters, by column name): nothing of it is read yet.
 */
package oracle.imaging.ui.search;

import java.io.Serializable;

public class SearchResultsTableColumnState implements Serializable {
    private static final long serialVersionUID = 1L;
}
