/*
 * One row of a search results table: the search's result it shows (its raw object), the document
 * id that keys the row, and the column values, decimals shown with the places the table's scales
 * give their column.
 */
package oracle.imaging.ui.search;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.imaging.Search;
import oracle.imaging.TypedValue;

public class SearchResultsTableDataRow implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The most decimal places a column's values have, by column index; shared by the rows of a table. */
    public static class ScalesMap extends HashMap<Integer, Integer> {
        private static final long serialVersionUID = 1L;

        void addValue(int column, Object value) {
            if (value instanceof BigDecimal) {
                Integer scale = get(column);
                put(column, Math.max(scale == null ? 0 : scale, ((BigDecimal)value).scale()));
            }
        }
    }

    private Object raw;
    private final ScalesMap scales;

    public SearchResultsTableDataRow(Search.Result result, ScalesMap scales) {
        this.scales = scales;
        replaceRaw(result);
    }

    /** Shows another result in this row, its decimals counted in the table's scales. */
    public void replaceRaw(Search.Result result) {
        this.raw = result;
        List<TypedValue> values = result.getColumnValues();
        for (int i = 0; values != null && i < values.size(); i++) {
            scales.addValue(i, values.get(i) == null ? null : values.get(i).getValue());
        }
    }

    public Object getRaw() {
        return raw;
    }

    public String getDocumentId() {
        return ((Search.Result)raw).getDocumentId();
    }

    /** The row's key in the table's model. */
    public String getRowKey() {
        return getDocumentId();
    }

    /** The key of the handler that views the row: the class of its raw object. */
    public String getViewHandlerData() {
        return raw.getClass().getName();
    }

    /** The column values, each decimal with as many places as its column's longest. */
    public List<Object> getValues() {
        List<Object> values = new ArrayList<Object>();
        List<TypedValue> columnValues = ((Search.Result)raw).getColumnValues();
        for (int i = 0; i < columnValues.size(); i++) {
            Object value = columnValues.get(i) == null ? null : columnValues.get(i).getValue();
            if (value instanceof BigDecimal && scales.get(i) != null) {
                value = ((BigDecimal)value).setScale(scales.get(i));
            }
            values.add(value);
        }
        return values;
    }
}
