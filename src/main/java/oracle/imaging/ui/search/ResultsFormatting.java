/*
 * The search builder's results formatting step: the applications the search covers, and for the
 * one chosen, which of its fields each result column shows (one ApplicationColumn a column, and a
 * blank one that adds a column). Column titles are kept unique; the step is valid once a column
 * shows a field.
 */
package oracle.imaging.ui.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ui.resources.ResourceStrings;

public class ResultsFormatting implements Serializable {
    private static final long serialVersionUID = 1L;

    /** An application of the search with the columns that show its fields. */
    public class SelectedApplication implements Serializable {
        private static final long serialVersionUID = 1L;

        private final NameId application;
        private final List<ApplicationColumn> columns = new ArrayList<ApplicationColumn>();

        SelectedApplication(NameId application) {
            this.application = application;
            updateColumns();
        }

        public long getApplicationId() {
            return application.getId();
        }

        public String getApplicationName() {
            return application.getName();
        }

        public List<ApplicationColumn> getColumns() {
            return columns;
        }

        void updateColumns() {
            columns.clear();
            for (Search.ResultColumn column : search.getResultColumns()) {
                Search.SelectedField field = null;
                for (Search.SelectedField next : column.getSelectedFields()) {
                    if (next.getApplicationId() != null && next.getApplicationId().getId() == application.getId()) {
                        field = next;
                    }
                }
                columns.add(new ApplicationColumn(ResultsFormatting.this, column, field == null ? newField() : field));
            }
            columns.add(new ApplicationColumn(ResultsFormatting.this, new Search.ResultColumn(), newField()));
        }

        private Search.SelectedField newField() {
            Search.SelectedField field = new Search.SelectedField();
            field.setApplicationId(new NameId(application));
            return field;
        }
    }

    private final SearchBuilderBean parent;
    private final Search search;
    private SelectedApplication selectedApplication;

    public ResultsFormatting(SearchBuilderBean parent, Search search) {
        this.parent = parent;
        this.search = search;
    }

    /** Chooses the search's first application; false when an application of the search cannot be read. */
    public boolean initialize() {
        for (Long applicationId : getSelectedApplications()) {
            if (parent.getApplication(applicationId) == null) {
                return false;
            }
        }
        List<Search.ApplicationExpression> expressions = search.getSearchExpressions();
        setSelectedApplication(expressions.isEmpty() ? null : new SelectedApplication(expressions.get(0).getApplicationId()));
        return true;
    }

    public SearchBuilderBean getParent() {
        return parent;
    }

    public ResourceStrings getResourceStrings() {
        return parent.getResourceStrings();
    }

    /** The ids of the applications the search covers. */
    public List<Long> getSelectedApplications() {
        List<Long> ids = new ArrayList<Long>();
        for (Search.ApplicationExpression expression : search.getSearchExpressions()) {
            ids.add(expression.getApplicationId().getId());
        }
        return ids;
    }

    public SelectedApplication getSelectedApplication() {
        return selectedApplication;
    }

    public void setSelectedApplication(SelectedApplication selectedApplication) {
        this.selectedApplication = selectedApplication;
    }

    /** Chooses the application of the id given. */
    public void setSelectedApplicationId(long applicationId) {
        for (Search.ApplicationExpression expression : search.getSearchExpressions()) {
            if (expression.getApplicationId().getId() == applicationId) {
                setSelectedApplication(new SelectedApplication(expression.getApplicationId()));
            }
        }
    }

    public boolean isSelectedApplication(long applicationId) {
        return selectedApplication != null && selectedApplication.getApplicationId() == applicationId;
    }

    /** Takes the chosen application's fields out of the result columns. */
    public void removeSelectedApplication() {
        for (Search.ResultColumn column : new ArrayList<Search.ResultColumn>(search.getResultColumns())) {
            for (Search.SelectedField field : new ArrayList<Search.SelectedField>(column.getSelectedFields())) {
                if (field.getApplicationId() != null && isSelectedApplication(field.getApplicationId().getId())) {
                    column.getSelectedFields().remove(field);
                }
            }
            if (column.getSelectedFields().isEmpty()) {
                search.getResultColumns().remove(column);
            }
        }
    }

    /** Shows the result columns anew for the chosen application. */
    public void updatePanel() {
        if (selectedApplication != null) {
            selectedApplication.updateColumns();
        }
    }

    /** The text as a column title no other column has: else with " 2", " 3", ... added. */
    public String getUniqueAlias(String text) {
        String alias = text;
        for (int n = 2; hasColumnTitle(alias); n++) {
            alias = text + " " + n;
        }
        return alias;
    }

    private boolean hasColumnTitle(String title) {
        for (Search.ResultColumn column : search.getResultColumns()) {
            if (title.equalsIgnoreCase(column.getColumnTitle())) {
                return true;
            }
        }
        return false;
    }

    public void addNewColumn(Search.ResultColumn column) {
        if (!search.getResultColumns().contains(column)) {
            search.getResultColumns().add(column);
        }
    }

    /** Valid once a result column shows a field. */
    public boolean isSearchValid() {
        for (Search.ResultColumn column : search.getResultColumns()) {
            if (!column.getSelectedFields().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
