/*
 * The searches a user ran in the session (the managed bean searchResultsCache), each with its
 * parameters and results, and the one the results table shows.
 */
package oracle.imaging.ui.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchResultsCache implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<SearchExecutionParameters> cachedItems = new ArrayList<SearchExecutionParameters>();
    private SearchExecutionParameters selectedItem;

    public void addCachedItem(SearchExecutionParameters item) {
        cachedItems.add(item);
    }

    public List<SearchExecutionParameters> getCachedItems() {
        return cachedItems;
    }

    public int getSize() {
        return cachedItems.size();
    }

    public void removeAll() {
        cachedItems.clear();
        selectedItem = null;
    }

    public SearchExecutionParameters getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(SearchExecutionParameters selectedItem) {
        this.selectedItem = selectedItem;
    }
}
