/*
 * Goes through the rows of a search builder's conditions that name a field or property, leaving
 * out the blank rows (the one left to type into).
 */
package oracle.imaging.ui.search;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SearchConditionItr implements Iterator<SearchBuilderCondition> {
    private final Iterator<SearchBuilderCondition> rows;
    private SearchBuilderCondition next;

    public SearchConditionItr(Iterator<SearchBuilderCondition> rows) {
        this.rows = rows;
        advance();
    }

    private void advance() {
        next = null;
        while (next == null && rows.hasNext()) {
            SearchBuilderCondition row = rows.next();
            if (row.isFieldSelected()) {
                next = row;
            }
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    public SearchBuilderCondition next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        SearchBuilderCondition row = next;
        advance();
        return row;
    }
}
