/*
 * Backs the parameters table of a search builder by keeping one ParameterDefinitionBean per
 * parameter definition of the Search, in table order, and writing adds, deletes and reorderings
 * back into the search's definition list. The constructor wraps each definition and tries to bind
 * it to a pick list: first from the definition's own pick list application and field, then by
 * walking the search expression trees for a condition that uses the parameter's name. The selected
 * row is found through findParameterBean, which reads the first key of selectedRowKeys (or of the
 * table) as an Integer index into paramDefBeans. Dialog and toolbar handlers then commit changes
 * on that bean and refresh the table or the up/down buttons through partial-page targets.
 */
package oracle.imaging.ui.search;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.layout.RichPanelFormLayout;
import oracle.adf.view.rich.component.rich.nav.RichCommandToolbarButton;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.imaging.Application;
import oracle.imaging.NameId;
import oracle.imaging.PickList;
import oracle.imaging.Search;
import oracle.imaging.SearchParameter;
import oracle.imaging.SearchValue;
import oracle.imaging.ui.model.ImagingADFBean;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

/**
 * Row positions of the parameters table are read as indexes into paramDefBeans, so the bean list,
 * the table rows and the search's definition list must stay in the same order.
 */
public class SearchBuilderParameters extends ImagingADFBean {
    private SearchBuilderBean parent;
    private Search search;
    /**
     * Holds one bean per parameter definition; its order is the table's row order and is copied
     * back to the search by updateParameterDefinitions.
     */
    private ArrayList<ParameterDefinitionBean> paramDefBeans = new ArrayList<ParameterDefinitionBean>();
    /**
     * Cache of the selected definition; getSelectedParamDef overwrites it from selectedRowKeys on
     * every call, so values set by the selection listener or setter last only until the next such
     * call.
     */
    private Search.ParameterDefinition selectedParamDef;
    private String parameterHelpText = "";
    /**
     * Bound row key set whose first key is expected to be an Integer row index; an empty set means
     * no selection.
     */
    private RowKeySet selectedRowKeys = new RowKeySetImpl();
    private RichTable parametersTable;
    private RichCommandToolbarButton upButton;
    private RichCommandToolbarButton downButton;
    private RichPanelFormLayout dialoguePanelFormLayout;

    public SearchBuilderParameters(SearchBuilderBean parent, Search search) {
        super();
        this.parent = parent;
        this.search = search;
        parametersTable = null;
        paramDefBeans.clear();
        // Each definition gets a bean with a null condition property; the boolean result of
        // initPickList is not needed here, so a parameter without a pick list is still listed.
        for (Search.ParameterDefinition param : search.getParameterDefinitions()) {
            ParameterDefinitionBean nextParamBean = new ParameterDefinitionBean(this, param, null);
            initPickList(nextParamBean);
            paramDefBeans.add(nextParamBean);
        }
    }
    
    /**
     * Returns true once the bean is given an application and field whose pick list has at least
     * one entry, otherwise false.
     */
    private boolean initPickList(ParameterDefinitionBean paramBean) {
        Search.ParameterDefinition param = paramBean.getParameterDefinition();

        // check if the parameter definition already has a pick list associated with it
        NameId appId = param.getPicklistApplication();
        NameId fieldId = param.getPicklistField();
        // The definition's own pick list reference is used only when both ids are set and resolve
        // to a field with a non-empty pick list; any other case falls through to scanning the
        // search expressions.
        if (appId != null && fieldId != null) {
            Application app = parent.getApplication(appId.getId());
            if (app != null) {
                Application.FieldDefinition field = parent.getFieldDefinition(app, fieldId.getId());
                if (field != null) {
                    PickList pickList = field.getPickList();
                    if (pickList != null && pickList.size() > 0) {
                        paramBean.setAvailablePicklistField(app, field);
                        return true;
                    }
                }
            }
        }
        
        return bindAvailablePicklistField(paramBean);
    }

    /**
     * If a parameter is restricted to the values in a pick list or in case the parameter 
     * is bound to a field that caries a pick list, we retrieve the pick list and store it.
     */
    private boolean bindAvailablePicklistField(ParameterDefinitionBean paramBean) {
        // Get the parameter definition for this parameter row.
    Search.ParameterDefinition param = paramBean.getParameterDefinition();
    // A parameter without a name cannot be matched against condition parameter names, so it is
    // never bound.
    String parameterName = param.getName();
    if (parameterName == null) {
        return false;
    }
    // Scan through all search expressions associated with the current search.
    for (Search.ApplicationExpression appExpression : search.getSearchExpressions()) {
        NameId appId = appExpression.getApplicationId();
        if (appId == null) {
            continue;
        }
        // Retrieve the application definition associated with the search expression we just retrieved.
        Application app = parent.getApplication(appId.getId());
        // An application id that does not resolve is skipped, so later expressions are still
        // examined.
        if (app == null) {
            continue;
        }
        if (bindAvailablePicklistField(paramBean, app, appExpression.getSearchTree())) {
            return true;
        }
    }

    return false;
}

    /**
     * Bind the parameter table to an arbitrary node of the search expression tree.
     */
    private boolean bindAvailablePicklistField(ParameterDefinitionBean paramBean, 
                                               Application app, 
                                               Search.Node node) {
        if (node == null) {
            return false;
        }
        // Leaves are cast to Condition and other nodes to Conjunction; the node's isLeaf flag
        // decides which overload handles it.
        if (node.isLeaf()) {
            if (bindAvailablePicklistField(paramBean, app, (Search.Condition)node )) {
                return true;
            }
        } else {
            if (bindAvailablePicklistField(paramBean, app, (Search.Conjunction)node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bind the parameter table to a conjunction node of the search expression tree.
     */
    private boolean bindAvailablePicklistField(ParameterDefinitionBean paramBean,
                                               Application app, 
                                               Search.Conjunction conjunction) {
        if (conjunction == null) {
            return false;
        }
        // The || short-circuits, so the left subtree is searched first and the right one only if
        // nothing on the left bound the parameter; the binding is therefore taken from the first
        // matching condition in left-to-right order.
        return bindAvailablePicklistField(paramBean, app, conjunction.getLeftOperand()) 
               || bindAvailablePicklistField(paramBean, app, conjunction.getRightOperand());
    }
    
    /**
     * Bind the parameter table to a leaf node of the search expression tree.
     */
    private boolean bindAvailablePicklistField(ParameterDefinitionBean paramBean,
                                                Application app, 
                                               Search.Condition condition) {
        if (condition == null) {
            return false;
        }
        Search.ParameterDefinition param = paramBean.getParameterDefinition();
        String parameterName = param.getName();
        if (parameterName != null) {
            // Associate the parameter definition with the field definition only in
            // case this parameter is used in this condition.
            // If the parameter name does not match, try the next condition.
            if (!parameterName.equalsIgnoreCase(condition.getParameterName())) {
                return false;
            }
            NameId fieldId = condition.getFieldDefinition();
            if (fieldId == null) {
                return false;
            }
            Application.FieldDefinition fieldDef = parent.getFieldDefinition(app, fieldId.getId());
            if (fieldDef == null) {
                return false;
            }
            PickList pickList = fieldDef.getPickList();
            if (pickList == null) {
                return false;
            }
            // An empty pick list is treated like a missing one, so the bean is bound only when
            // there are values to offer.
            if (pickList.size() == 0) {
                return false;
            } 
            paramBean.setAvailablePicklistField(app, fieldDef);
            return true;
        }
        return false;
    }

    public List<SearchParameter> createSearchParameters() {
        ArrayList<SearchParameter> parameters = new ArrayList<SearchParameter>();
        // Builds one SearchParameter per bean in current table order, so callers receive
        // parameters in the order the user arranged them.
        for (ParameterDefinitionBean defBean:paramDefBeans) {
            SearchParameter searchParameter = 
                new SearchParameter(defBean.getParameterDefinition());
            parameters.add(searchParameter);
        }
        return parameters;
    }

    public List<Search.ParameterDefinition> getSearchParameterDefinitions() {
        return search.getParameterDefinitions();
    }
    
    public ArrayList<ParameterDefinitionBean> getParamDefBeans() {
        return paramDefBeans;
    }
    
    public void setParamDefBeans(ArrayList<ParameterDefinitionBean> pdbs) {
        for (ParameterDefinitionBean nextPdb : pdbs) {
            nextPdb.getParameterName();
        }
    }
    
    public void deleteSelectedParameter(DialogEvent event) {
        // Deletion happens only when the dialog outcome is ok and a row is selected;
        // getSelectedParamDef also refreshes selectedParamDef, which is then removed from the
        // parent's search list.
        if ((event.getOutcome() == DialogEvent.Outcome.ok) && 
            (getSelectedParamDef() != null)) {
            List<Search.ParameterDefinition> definitions = parent.getSearch().getParameterDefinitions();
            definitions.remove(selectedParamDef);
            parent.getSearch().setParameterDefinitions(definitions);
            // The bean is looked up after the definition is removed, so the selection still points
            // at the deleted row; removing the bean keeps paramDefBeans aligned with the
            // definition list.
            ParameterDefinitionBean paramDefBean = findParameterBean();
            if (paramDefBean != null) {
                paramDefBeans.remove(paramDefBean);
            }
        }
    }
    
    public void updateSelectedParameter(ActionEvent event) {
        ParameterDefinitionBean paramDefBean = findParameterBean();
        if (paramDefBean == null) {
            return;
        }
        paramDefBean.commitDialogOperator();
        if (parametersTable != null) {
            SearchUiHelpers.callPartialTarget(parametersTable);
        }
    }
        
    /**
     * Unlike updateParameterValue, this dialog variant commits the operator on any outcome, not
     * only ok.
     */
    public void updateSelectedParameter(DialogEvent event) {
        ParameterDefinitionBean paramDefBean = findParameterBean();
        if (paramDefBean == null) {
            return;
        }
        paramDefBean.commitDialogOperator();
        if (parametersTable != null) {
            SearchUiHelpers.callPartialTarget(parametersTable);
        }
    }

    public void updateParameterValue(DialogEvent event) {
        if ((event.getOutcome() == DialogEvent.Outcome.ok) && 
            (getSelectedParamDef() != null)) {
            ParameterDefinitionBean bean = findParameterBean();
            if (bean == null) {
                return;
            }
            // The dialog value is committed into the bean and the table is re-rendered so the new
            // value shows in its row.
            bean.commitDialogValue();
            if (parametersTable != null) {
                SearchUiHelpers.callPartialTarget(parametersTable);
            }
        }
    }

    /**
     * Returns the selected bean or null. When selectedRowKeys yields a definition, the bean is
     * matched by reference; otherwise the first key of the table's own selection is used as an
     * index, and indexes outside the list give null.
     */
    private ParameterDefinitionBean findParameterBean() {
        Search.ParameterDefinition paramDef = getSelectedParamDef();
        if (paramDef == null) {
            if (parametersTable != null) {
                RowKeySet rowKeySet = parametersTable.getSelectedRowKeys();
                if (rowKeySet != null && rowKeySet.size() > 0) {
                    Object selectedRowKey = rowKeySet.iterator().next();
                    int index = ((Integer) selectedRowKey).intValue();
                    if (index >= 0 && index < paramDefBeans.size()) {
                        return paramDefBeans.get(index);
                    }
                }
            }
        } else {
            for (ParameterDefinitionBean nextParamDefBean : paramDefBeans) {
                if (nextParamDefBean.getParameterDefinition() == paramDef) {
                    return nextParamDefBean;
                }
            }
        }
        return null;
    }

    /**
     * Null when no row is selected, so a dialog bound to this getter has no operator state without
     * a selection.
     */
    public OperatorDialogBean getOperatorDialogBean() {
        ParameterDefinitionBean parameterDefinitionBean = findParameterBean();
        OperatorDialogBean operatorDialogBean = parameterDefinitionBean == null ? 
            null : parameterDefinitionBean.getOperatorDialogBean();
        return operatorDialogBean;
    }

    public void setDialoguePanelFormLayout(RichPanelFormLayout dialoguePanelFormLayout) {
        this.dialoguePanelFormLayout = dialoguePanelFormLayout;
    }

    public RichPanelFormLayout getDialoguePanelFormLayout() {
        return dialoguePanelFormLayout;
    }

    public void prepareToEnterStop() {
    }


    public RichCommandToolbarButton getUpButton() {
        return upButton;
    }

    public void setUpButton(RichCommandToolbarButton upButton) {
        this.upButton = upButton;
    }

    public RichCommandToolbarButton getDownButton() {
        return downButton;
    }

    public void setDownButton(RichCommandToolbarButton downButton) {
        this.downButton = downButton;
    }
    
    /**
     * Disabled when nothing is selected or the selected bean is already the first row (index 0).
     */
    public boolean isUpButtonDisabled() {
        ParameterDefinitionBean paramDefBean = findParameterBean();
        if (paramDefBean == null) {
            return true;
        }
        return paramDefBeans.indexOf(paramDefBean) <= 0;
    }
    
    public boolean isDownButtonDisabled() {
        ParameterDefinitionBean paramDefBean = findParameterBean();
        if (paramDefBean == null) {
            return true;
        }
        // For three beans, the selected bean at index 2 gives 2 >= 2, so the down button is
        // disabled on the last row.
        return paramDefBeans.indexOf(paramDefBean) >= (paramDefBeans.size() - 1);
    }
    
    /**
     * Re-renders the up and down buttons so their disabled state is recomputed for the new
     * selection or order.
     */
    private void updateButtons() {
        if (upButton != null) {
            SearchUiHelpers.callPartialTarget(upButton);
        }
        if (downButton != null) {
            SearchUiHelpers.callPartialTarget(downButton);
        }
    }

    public void moveUp() {
        ParameterDefinitionBean paramDefBean = findParameterBean();
        if (paramDefBean == null) {
            return;
        }
        // The bean came from the list itself, so indexOf finds it; index 0 is the only position
        // that cannot move up.
        int indexOfParameter = paramDefBeans.indexOf(paramDefBean);
        if (indexOfParameter == 0) {
            return;
        }

        // Swaps the bean with its upper neighbour, e.g. index 2 trades places with index 1, then
        // copies the new order into the search so both lists agree.
        ParameterDefinitionBean tempParameter = paramDefBeans.get(indexOfParameter - 1);
        paramDefBeans.set(indexOfParameter, tempParameter);
        paramDefBeans.set(indexOfParameter - 1, paramDefBean);
        updateParameterDefinitions();
        
        if (parametersTable != null) {
            // The selection is moved to the new row index so the same parameter stays selected
            // after the swap and the button states reflect its new position.
            RowKeySet selectedRows = parametersTable.getSelectedRowKeys();
            selectedRows.clear();
            selectedRows.add(new Integer(indexOfParameter - 1));
            parametersTable.setSelectedRowKeys(selectedRows);
        }
        updateButtons();
    }
    
    public void moveDown() {
        ParameterDefinitionBean paramDefBean = findParameterBean();
        if (paramDefBean == null) {
            return;
        }
        int indexOfParameter = paramDefBeans.indexOf(paramDefBean);
        // The last row cannot move down; otherwise the bean trades places with the next row and
        // the selection follows it.
        if (indexOfParameter == (paramDefBeans.size()-1)) {
            return;
        }

        ParameterDefinitionBean tempParameter = paramDefBeans.get(indexOfParameter + 1);
        paramDefBeans.set(indexOfParameter, tempParameter);
        paramDefBeans.set(indexOfParameter + 1, paramDefBean);
        updateParameterDefinitions();

        if (parametersTable != null) {
            RowKeySet selectedRows = parametersTable.getSelectedRowKeys();
            selectedRows.clear();
            selectedRows.add(new Integer(indexOfParameter + 1));
            parametersTable.setSelectedRowKeys(selectedRows);
        }
        updateButtons();
    }

    /**
     * Rebuilds the search's definition list from the beans so the search keeps the table's order.
     */
    private void updateParameterDefinitions() {
        ArrayList<Search.ParameterDefinition> paramDefs = 
            new ArrayList<Search.ParameterDefinition>();
        for (ParameterDefinitionBean nextBean : paramDefBeans) {
            paramDefs.add(nextBean.getParameterDefinition());
        }
        search.setParameterDefinitions(paramDefs);
    }

    public ParameterDefinitionBean createNewParameter(SearchValue.Type searchValueType,
                                                      Search.Condition.Property property) {
        Search.ParameterDefinition paramDef = new Search.ParameterDefinition();
        // The default value gets the requested type and a null value; only text parameters also
        // get EQUAL_TEXT as their default operator.
        paramDef.setDefaultValue(new SearchValue(searchValueType, null));
        if (SearchValue.Type.TEXT.equals(searchValueType)) {
            paramDef.setDefaultOperator(Search.Operator.EQUAL_TEXT);
        }
        // The new definition is appended to the parent's search and its bean to paramDefBeans, so
        // both lists grow at the end and row indexes stay aligned.
        List<Search.ParameterDefinition> definitions = parent.getSearch().getParameterDefinitions();
        definitions.add(paramDef);
        parent.getSearch().setParameterDefinitions(definitions);
        ParameterDefinitionBean returnValue = 
                new ParameterDefinitionBean(this, paramDef, property);
        paramDefBeans.add(returnValue);
        return returnValue;
    }


    /**
     * Returns an empty string rather than null when no row is selected, so bound text fields
     * always get a value.
     */
    public String getParamSelectedName() {
        ParameterDefinitionBean paramDefBean = findParameterBean();
        if (paramDefBean == null) {
            return "";
        }
        return paramDefBean.getParameterName();
    }
    
    public ParameterDefinitionBean getSelectedParameterDef() {
        return findParameterBean();
    }

    /**
     * Only the definition is stored; it is replaced the next time getSelectedParamDef reads
     * selectedRowKeys.
     */
    public void setSelectedParameterDef(ParameterDefinitionBean defBean) {
        selectedParamDef = 
                defBean.getParameterDefinition();
    }

    /**
     * Reads the row bean from the table, caches its definition, hands the selected bean's operator
     * dialog the shared dialog form layout, and refreshes the up/down buttons for the new row.
     */
    public void onParamRowSelectionChange(SelectionEvent selectionEvent) {
        ParameterDefinitionBean paramDefBean = 
                (ParameterDefinitionBean)parametersTable.getSelectedRowData();
        selectedParamDef =  paramDefBean == null ? null: 
                paramDefBean.getParameterDefinition();
        if (paramDefBean != null) {
            paramDefBean.getOperatorDialogBean().setDialoguePanelFormLayout(dialoguePanelFormLayout);
        }
        updateButtons();
    }

    /**
     * Cancelling the popup resets the selected row's operator dialog so uncommitted edits are
     * dropped.
     */
    public void popupCancelEvent(PopupCanceledEvent popupCancelEvent) {
        ParameterDefinitionBean paramDefBean = 
                (ParameterDefinitionBean)parametersTable.getSelectedRowData();
        paramDefBean.resetOperatorDialog();
    }

    public String getParameterHelpText() {
        return parameterHelpText;
    }

    public void setParameterHelpText(String parameterHelpText) {
        this.parameterHelpText = parameterHelpText;
    }

    /**
     * Appends an increasing counter until no bean has the name, ignoring case. With "Parameter"
     * and "parameter 1" present, "Parameter" clashes, then "Parameter 1" clashes, and "Parameter
     * 2" is returned; a null name starts from "Parameter".
     */
    public String getUniqueName(String name) {
        if (name == null) {
            name = "Parameter";
        }
        String newName = name;
        Long findCount = new Long(0);
        while (checkForDuplicateName(newName)) {
            findCount++;
            newName = name+" "+findCount.toString();
        }
        return newName;
    }

    /**
     * The comparison ignores case, so "Name" and "NAME" count as duplicates.
     */
    private boolean checkForDuplicateName(String name) {
        for (ParameterDefinitionBean defBean : paramDefBeans) {
            if (name.equalsIgnoreCase(defBean.getParameterName())) {
                return true;
            }
        }
        return false;
    }

    public void setParametersTable(RichTable parametersTable) {
        this.parametersTable = parametersTable;
    }

    public RichTable getParametersTable() {
        return parametersTable;
    }

    public SearchBuilderBean getParent() {
        return parent;
    }

    /**
     * Both the table and its parent component are added as partial targets so the surrounding
     * layout is re-rendered with the table.
     */
    public void updateTable() {
        if (parametersTable != null) {
            AdfFacesContext.getCurrentInstance().addPartialTarget(parametersTable);
            AdfFacesContext.getCurrentInstance().addPartialTarget(parametersTable.getParent());
        }
    }

    public void setSelectedRowKeys(RowKeySet selectedRowKeys) {
        this.selectedRowKeys = selectedRowKeys;
    }

    public RowKeySet getSelectedRowKeys() {
        return selectedRowKeys;
    }

    /**
     * Derives the selection from selectedRowKeys each time and overwrites the cached
     * selectedParamDef, which becomes null when nothing valid is selected.
     */
    private Search.ParameterDefinition getSelectedParamDef() {
        ParameterDefinitionBean paramDefBean = getSelectedParameterDefinitionBean();
        selectedParamDef = paramDefBean == null ? null: paramDefBean.getParameterDefinition();
        return selectedParamDef;
    }

    private ParameterDefinitionBean getSelectedParameterDefinitionBean() {
        ParameterDefinitionBean paramDefBean = null;
        // Only the first key is used, so with a multi-row selection the first row returned by the
        // iterator wins; a key outside 0 to size-1 gives no selection.
        if (selectedRowKeys != null && selectedRowKeys.getSize() > 0) {
            int rowNum = ((Integer)selectedRowKeys.iterator().next()).intValue();
            if (0 <= rowNum && rowNum < paramDefBeans.size()) {
                paramDefBean = paramDefBeans.get(rowNum);
            }
        }
        return paramDefBean;
    }
}
