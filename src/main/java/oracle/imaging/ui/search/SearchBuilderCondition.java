/*
 * Represents one row of a search-condition builder table. It wraps a Search.Condition and keeps
 * the row's field definition, parameter definition, conjunction and parenthesis counts next to it.
 * The constructor resolves the field and parameter through the parent SearchBuilderConditions,
 * turns equal operators into their text versions for text-like fields, works out the value mode
 * for the value dialog and builds the operator choices. The setters for field, operator,
 * conjunction, parentheses and value write into both the condition and any attached parameter
 * definition, then call parent.updateConditionPGL, sometimes after pruning unused parameters.
 * Validation matches the SearchValue.Type of a value against the field type or built-in property.
 */
package oracle.imaging.ui.search;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.view.rich.event.DialogEvent;
import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchValue;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.resources.ResourceStrings;

/**
 * Objects of this class represent rows in the Search Builder dialog
 * adf:table.
 */
public class SearchBuilderCondition extends ImagingADFBean {

    //------------------------------------------------------------------------
    // Instance Fields
    //------------------------------------------------------------------------
    private SearchBuilderConditions parent;
    /**
     * Used only as the source of parameter definitions handed to the value dialog.
     */
    private Search search;
    private Application application;
    /**
     * Changed in place by the setters and by the constructor's operator rewrites; getCondition
     * hands this same object back to callers.
     */
    private Search.Condition condition;
    /**
     * Null when the row uses a built-in property or has nothing selected; getFieldId and
     * setSelectedFieldKey treat field id 0 as the same empty state.
     */
    private Application.FieldDefinition selectedFieldDefinition;
    /**
     * When non-null, the row's operator and value come from this parameter's defaults rather than
     * from the condition itself.
     */
    private Search.ParameterDefinition selectedParameterDefinition;
    /**
     * Null means nothing follows this row; changing it from null to a value makes the parent add
     * an empty condition.
     */
    private Search.Operator conjunctionOperator;
    private List<SelectItem> fieldList;
    private List<SelectItem> operatorList;
    /**
     * The three option lists are created by field initializers, which run before the constructor
     * body, so initLists can add to them directly.
     */
    private ArrayList<SelectItem> conjunctionList = new ArrayList<SelectItem>();
    private ArrayList<SelectItem> openParenList = new ArrayList<SelectItem>();
    private ArrayList<SelectItem> closeParenList = new ArrayList<SelectItem>();
    /**
     * Parenthesis counts default to zero; the delegating constructor and the setters assign them,
     * and the combo options cover 0 to 5.
     */
    private int openParen;
    private int closeParen;
    /**
     * Never computed in this class; only setUnbalanced writes it.
     */
    private boolean unbalanced;
    private ModifyValueDialogBean modifyValueDialog;
    private SearchValueConverter searchValueConverter;
    /**
     * Stays null when the condition has neither a parameter name nor a search value, because the
     * constructor's switch is skipped.
     */
    private DialogValueType dialogValueType;

    //------------------------------------------------------------------------
    // Static Fields
    //------------------------------------------------------------------------
    public static enum DialogValueType {
        /**
         * NEWPARAM is only passed through: modifySelectedValue creates the parameter and then
         * stores PARAM instead.
         */
        STATIC, NEWPARAM, PARAM, RELATIVEDATE, CURRENTUSER;

        private static final long serialVersionUID = 1L;
    };

    //------------------------------------------------------------------------
    // Construction / Initialization
    //------------------------------------------------------------------------
    /**
     * Constructor a <code>SearchBuilderCondition</code> object from a search
     * condition object.
     * @param myParent parent object
     * @param mySearch search object
     * @param myApp application object
     * @param myCondition condition object
     */
    public SearchBuilderCondition(SearchBuilderConditions myParent,
                                  Search mySearch, Application myApp,
                                  Search.Condition myCondition) {
        parent = myParent;
        search = mySearch;
        application = myApp;
        condition = myCondition;
        
        // Built from the user's locale, resource strings and time zone; only
        // getSearchValueAsString uses it.
        searchValueConverter = new SearchValueConverter(getUserLocale(), getResourceStrings(), getUserTimeZone());

        // Order matters here: the lists need parent, updateTextOperators needs both resolved
        // definitions because it rewrites the parameter's operators, and updateOperators runs
        // after the rewrite so EQUAL_TEXT is checked against the operator list.
        initLists();
        selectedFieldDefinition = parent.getFieldDefinition(condition);
        selectedParameterDefinition = parent.getParameterDefinition(condition);

        updateTextOperators();
        
        // init the dialogValueType
        if (condition.getParameterName() == null) {
            // A parameter name takes priority, so the search value's type is only looked at when
            // no parameter is named.
            SearchValue searchValue = condition.getSearchValue();
            if(searchValue != null) {
                // Any value type not listed here, such as TEXT, DATE or RELATIVEDATETIME, falls to
                // STATIC.
                switch (searchValue.getSearchValueType()) {
                    case CURRENTUSER:                    
                        dialogValueType = DialogValueType.CURRENTUSER;
                        break;
                    case RELATIVEDATE:
                        dialogValueType = DialogValueType.RELATIVEDATE;
                        break;
                    default:
                        dialogValueType = DialogValueType.STATIC;
                }
            }
        } else {
            dialogValueType = DialogValueType.PARAM;
        }
        // The dialog bean is built only after dialogValueType is settled, so it opens in the row's
        // current mode.
        initModifyValueDialog();
        
        // This may replace the condition's operator with the first allowed operator if the current
        // one is not in the list for this field or property.
        updateOperators();
    }

    /**
     * Constructor a <code>SearchBuilderCondition</code> object from a search
     * condition object.
     * @param myParent parent object
     * @param mySearch search object
     * @param myApp application object
     * @param myCondition condition object
     * @param leftParenCount the count of open parenthesis
     * @param rightParenCount the count of the closed parenthesis
     * @param operator the <code>Search.Operator</code> of the condition. This
     * will be <code>Search.Operator.AND </code> or
     * <code>Search.Operator.OR</code>
     */
    public SearchBuilderCondition(SearchBuilderConditions myParent,
                                  Search mySearch, Application myApp,
                                  Search.Condition myCondition,
                                  int leftParenCount, int rightParenCount,
                                  Search.Operator operator) {
        // The full initialization runs first, so the paren counts and conjunction are still zero
        // or null while operators and the dialog are being set up.
        this(myParent, mySearch, myApp, myCondition);

        openParen = leftParenCount;
        closeParen = rightParenCount;
        conjunctionOperator = operator;
    }

    /**
     * Update the text operators if this condition has a text field or a text
     * built in property.  Equal and not equal are replaced by their text
     * versions in the condition and in the selected parameter definition.
     */
    private void updateTextOperators() {
        // Text fields and the CREATED_BY_NAME and UCMDOCUMENTID properties get the rewrite;
        // DOCUMENT_CONTENT is not included even though isSearchValueValid treats it as text.
        if ((FieldType.TEXT == parent.getFieldType(condition)) ||
            (Search.Condition.Property.CREATED_BY_NAME == condition.getProperty()) ||
            (Search.Condition.Property.UCMDOCUMENTID == condition.getProperty())) {
            // Both calls are needed; for a parameter whose possible operators are [EQUAL,
            // NOT_EQUAL], the first gives [EQUAL_TEXT, NOT_EQUAL] and the second gives
            // [EQUAL_TEXT, NOT_EQUAL_TEXT].
            updateToNewOperator(Search.Operator.EQUAL, Search.Operator.EQUAL_TEXT);
            updateToNewOperator(Search.Operator.NOT_EQUAL, Search.Operator.NOT_EQUAL_TEXT);
        }
    }

    /**
     * Update the search operator or operator from the oldOperator to the 
     * newOperator type.  This is used with text fields and picklists.  Text 
     * fields don't support the equal or not equal, so we substitute the text 
     * versions of these types when we load them into the screen.
     * @param oldOperator the old operator that should be replaced with the new 
     * operation
     * @param newOperator the new operator to replace the old operator with
     */
    private void updateToNewOperator(Search.Operator oldOperator, Search.Operator newOperator) {
        // The condition's own operator and the parameter's default operator are rewritten
        // separately, because getOperator reads the parameter's default whenever a parameter is
        // attached.
        if (condition.getSearchOperator() == oldOperator) {
            condition.setSearchOperator(newOperator);
        }
        if (selectedParameterDefinition != null) {
            Search.Operator defaultOperator = selectedParameterDefinition.getDefaultOperator();
            if (defaultOperator == oldOperator) {
                selectedParameterDefinition.setDefaultOperator(newOperator);
            }
            // The list is rebuilt only when it holds the old operator; order is kept and every
            // occurrence is replaced.
            if (selectedParameterDefinition.getPossibleOperators().contains(oldOperator)) {
                List<Search.Operator> updatedOperators = new ArrayList<Search.Operator>();
                for (Search.Operator operator : selectedParameterDefinition.getPossibleOperators()) {
                    if (operator == oldOperator) {
                        updatedOperators.add(newOperator);
                    } else {
                        updatedOperators.add(operator);
                    }
                }
                // A new list is set on the definition instead of editing the one returned by
                // getPossibleOperators.
                selectedParameterDefinition.setPossibleOperators(updatedOperators);
            }
        }
    }

    /**
     * Create a new ModifyValueDialogBean object from the current value type,
     * search value, parameters, property and field of this row.
     */
    private void initModifyValueDialog() {
        // Built from the row's values as they are now; valueDialogOpening, setSelectedFieldKey and
        // the lazy getter rebuild it so it does not show stale state.
        modifyValueDialog = new ModifyValueDialogBean(dialogValueType,
                                                      condition.getSearchValue(),
                                                      search.getParameterDefinitions(),
                                                      condition.getProperty(),
                                                      selectedFieldDefinition,
                                                      selectedParameterDefinition);
    }

    /**
     * Initialize the list of selections used by the tables combo boxes.
     */
    private void initLists() {
        ResourceStrings resourceStrings = getResourceStrings();
        // The field and property choices come from the grandparent bean for this application, not
        // from this row.
        fieldList = parent.getParent().getConditionFieldList(application);
        conjunctionList.add(new SelectItem(Search.Operator.AND,
                                           resourceStrings.getSearchString("SEARCH_OPERATOR_AND")));
        conjunctionList.add(new SelectItem(Search.Operator.OR,
                                           resourceStrings.getSearchString("SEARCH_OPERATOR_OR")));

        String op = resourceStrings.getCommonString("PARENTHESIS_OPEN");
        // Option values 0 to 5 are the counts, and each label repeats the localized parenthesis
        // that many times; 0 has an empty label, so a row can show at most five of each.
        openParenList.add(new SelectItem(0, ""));
        openParenList.add(new SelectItem(1, op));
        openParenList.add(new SelectItem(2, op + op));
        openParenList.add(new SelectItem(3, op + op + op));
        openParenList.add(new SelectItem(4, op + op + op + op));
        openParenList.add(new SelectItem(5, op + op + op + op + op));

        String cp = resourceStrings.getCommonString("PARENTHESIS_CLOSE");
        closeParenList.add(new SelectItem(0, ""));
        closeParenList.add(new SelectItem(1, cp));
        closeParenList.add(new SelectItem(2, cp + cp));
        closeParenList.add(new SelectItem(3, cp + cp + cp));
        closeParenList.add(new SelectItem(4, cp + cp + cp + cp));
        closeParenList.add(new SelectItem(5, cp + cp + cp + cp + cp));
    }

    //------------------------------------------------------------------------
    // External Getter / Setter Methods
    //------------------------------------------------------------------------
    /**
     * Finds if a search condition is in a valid state. This requires that the 
     * field, value and operation are all set to valid values.
     * @return true if the field, value and operation are valid
     */
    public boolean isValid() {
        // Short-circuits left to right, so a row with no field or property fails before any value
        // is checked.
        return (isFieldSelected() && isOperatorValid() && isDefaultValueValid() &&
                isParameterValid());
    }

    /**
     * Finds if a search condition has a valid operator.  A condition with a
     * parameter is always valid, otherwise an operator must be set.
     * @return true if the operator is valid
     */
    public boolean isOperatorValid() {
        // With a parameter attached, the operator lives in the parameter's default operator, so
        // the condition's own operator is not required.
        if (selectedParameterDefinition != null) {
            return true;
        }
        return condition.getSearchOperator() != null;
    }

    /**
     * Finds if a search condition has a valid parameter definition.  The
     * default value of the parameter must fit the selected field or property.
     * @return true if the parameter definition is valid
     */
    public boolean isParameterValid() {
        if (selectedParameterDefinition != null) {
            // A parameter-backed row is checked on the parameter's default value, using the same
            // type rules as a static value.
            return isSearchValueValid(selectedParameterDefinition.getDefaultValue());
        }
        return true;
    }

    /**
    * Finds if a search condition has a valid value.  A condition with a
    * parameter is always valid, otherwise the search value must fit the
    * selected field or property.
    * @return true if the value is valid
    */
    public boolean isDefaultValueValid() {
        if (selectedParameterDefinition != null) {
            return true;
        }
        return (isSearchValueValid(condition.getSearchValue()));
    }

    /**
     * Maps the value's type to what the selected field or property accepts. For example, a DATE
     * field accepts DATE or RELATIVEDATE, while a DATETIME field given a DATE value returns false.
     */
    private boolean isSearchValueValid(SearchValue searchValue) {
        // An empty row with no value counts as valid here; isValid still rejects it through
        // isFieldSelected.
        if ((!isFieldSelected()) && (searchValue == null)) {
            return true;
        }

        // Once a field or property is chosen, a missing value is always invalid.
        if (searchValue == null) {
            return false;
        }

        SearchValue.Type searchValueType = searchValue.getSearchValueType();
        if (selectedFieldDefinition != null) {
            FieldType fieldType = selectedFieldDefinition.getType();
            switch (fieldType) {

            case TEXT:
                return ((searchValueType == SearchValue.Type.TEXT) || (searchValueType ==
                                                                     SearchValue.Type.CURRENTUSER));
            case DECIMAL:
                return (searchValueType == SearchValue.Type.DECIMAL);

            case DATE:
                return ((searchValueType == SearchValue.Type.DATE) || (searchValueType ==
                                                                     SearchValue.Type.RELATIVEDATE));

            case DATETIME:
                return ((searchValueType == SearchValue.Type.DATETIME) || (searchValueType ==
                                                                         SearchValue.Type.RELATIVEDATETIME) ||
                        (searchValueType == SearchValue.Type.RELATIVEDATE));
            case NUMBER:
                return (searchValueType == SearchValue.Type.NUMBER);

            // Field types not listed fall out of the switch and reach the final return false.
            default:
            }

        } else {
            // Built-in properties are only checked when no field definition is selected; having
            // neither with a non-null value gives false.
            Search.Condition.Property property = condition.getProperty();
            if (property != null) {
                switch (property) {
                case DOCUMENT_CONTENT:
                case UCMDOCUMENTID:
                case CREATED_BY_NAME:
                    return ((searchValueType == SearchValue.Type.TEXT) || (searchValueType ==
                                                                         SearchValue.Type.CURRENTUSER));
                // CREATE_DATE accepts RELATIVEDATETIME but not RELATIVEDATE, unlike a DATETIME
                // field.
                case CREATE_DATE:
                    return ((searchValueType == SearchValue.Type.DATETIME) || (searchValueType ==
                                                                             SearchValue.Type.RELATIVEDATETIME));
                case BATCHID:
                    return (searchValueType == SearchValue.Type.NUMBER);

                default:
                }
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean isPicklistOperatorValid() {
        // True only when an attached parameter offers more than one possible operator, so there is
        // a real choice to show.
        return ((selectedParameterDefinition != null) &&
                (selectedParameterDefinition.getPossibleOperators() != null) &&
                (selectedParameterDefinition.getPossibleOperators().size() >
                 1));
    }

    /**
     * Get the condition object associated with this row in the table.
     * @return the condition associated with this row
     */
    public Search.Condition getCondition() {
        // Side effect: the attached parameter's name is copied into the condition every time the
        // condition is fetched.
        if (selectedParameterDefinition != null) {
            condition.setParameterName(selectedParameterDefinition.getName());
        }
        return condition;
    }

    /**
     * Updates the operator list associated with this condition. The list you 
     * get when you change from a built in property to one that is associated 
     * with a field is different.
     */
    private void updateOperators() {
        // Field rows get operators by field type, and property rows get them by property; both go
        // through SearchBuilderBean.getOperatorList and the inherited conversion to SelectItem.
        if (selectedFieldDefinition != null) {
            operatorList =
                    getSearchOperatorSelectItemList(SearchBuilderBean.getOperatorList(selectedFieldDefinition.getType()));
        } else {
            operatorList =
                    getSearchOperatorSelectItemList(SearchBuilderBean.getOperatorList(condition.getProperty()));
        }

        //make sure the condition operator is in the valid list
        if (!isSearchOperatorSelectable() && !operatorList.isEmpty()) {
            Search.Operator operator = (Search.Operator)operatorList.get(0).getValue();
            condition.setSearchOperator(operator);
        }
    }

    /**
     * Checks if the selected operator is in the list of selectable operator in 
     * the UI combo.
     * @return true if the value is in the list (valid).
     */
    private boolean isSearchOperatorSelectable() {
        // Linear scan comparing the operator with each SelectItem value using equals; a null
        // operator is never selectable.
        boolean selectable = false;
        Search.Operator operator = condition.getSearchOperator();
        if (operator != null) {
            for (SelectItem selectableOperator : operatorList) {
                if (operator.equals(selectableOperator.getValue())) {
                    selectable = true;
                    break;
                }
            }
        }
        return selectable;
    }

    /**
     * Returns true if the condition has an actual field selected.
     * @return true if the condition has an actual field selected
     */
    public boolean isFieldSelected() {
        // Either a field definition or a built-in property counts as a selection.
        return (selectedFieldDefinition != null ||
                condition.getProperty() != null);
    }

    /**
     * Returns the field id or built in property that is the current field in 
     * the condition associated with this row.
     * @return the field ID or built in property.
     */
    public Object getSelectedFieldKey() {
        // Returns a field id or a Property constant, the same two key forms setSelectedFieldKey
        // accepts.
        if (selectedFieldDefinition != null) {
            return selectedFieldDefinition.getId();
        } else {
            Search.Condition.Property prop = condition.getProperty();
            if (prop != null) {
                return prop;
            }
        }
        return null;
    }

    /**
     * Update the condition associated with this row to the new field
     * specified by the field key.
     * @param key the new field key either a field ID or a build in property 
     * name.  If the key is 0 this field is no longer a valid, field so the 
     * field and property is set to null.
     */
    public void setSelectedFieldKey(Object key) {
        // A null key is ignored and leaves everything unchanged, including the operator list and
        // parameter.
        if (key == null) {
            return;
        }
        // Choosing a property clears the field definition so that only one of the two is ever set.
        if (key instanceof Search.Condition.Property) {
            condition.setFieldDefinition(null);
            selectedFieldDefinition = null;
            condition.setProperty((Search.Condition.Property)key);
        } else {
            // Any key that is not a Property is treated as a Long field id.
            long fieldId = ((Long)key).longValue();
            // Id 0 is the empty choice and clears both the field and the property.
            if (fieldId == 0) {
                condition.setFieldDefinition(null);
                selectedFieldDefinition = null;
                condition.setProperty(null);
            } else {
                // The condition stores only a NameId built from the id, while the full definition
                // for this row is looked up from the parent.
                condition.setFieldDefinition(new NameId(fieldId));
                selectedFieldDefinition = parent.getFieldDefinition(fieldId);
                condition.setProperty(null);
            }
        }
        // Operators are refreshed before the value check, so the condition's operator already fits
        // the new field.
        updateOperators();
        // An incompatible static value is replaced by an empty SearchValue of the parent's default
        // type for the condition; parameter-backed rows pass isDefaultValueValid and keep their
        // value.
        if (isDefaultValueValid() == false) {
            condition.setSearchValue(new SearchValue(parent.getDefaultSearchValueType(condition),
                                                     null));
        }
        // A new parameter is created if the current one is invalid, there is no value or its value
        // is empty, no parameter is attached, or the field and parameter names differ. Because of
        // short-circuiting, the name comparison runs only when a parameter exists and a value is
        // set.
        if (((isParameterValid() == false) || (condition.getSearchValue() ==
                                             null) ||
             (condition.getSearchValue().getValue() == null)) ||
            (selectedParameterDefinition == null) ||
            ((selectedFieldDefinition != null) &&
             !selectedFieldDefinition.getName().equals(selectedParameterDefinition.getName()))) {
            String baseParameterName;
            // The new parameter's name is based on the field name, or on the property's display
            // label for built-in properties.
            if (selectedFieldDefinition != null) {
                baseParameterName = selectedFieldDefinition.getName();
            } else {
                // built in properties use their label as the parameter base name
                baseParameterName =
                        parent.getParent().getLabel(condition.getProperty());
            }
            selectedParameterDefinition =
                    parent.createNewParameter(condition, baseParameterName);
            // The condition is pointed at the newly created parameter straight away, so the name
            // copy does not wait for getCondition.
            condition.setParameterName(selectedParameterDefinition.getName());
        }
        // After any field change the row is in parameter mode, and the dialog is rebuilt to match.
        dialogValueType = DialogValueType.PARAM;
        initModifyValueDialog();
        // Unused parameters are pruned through the grandparent, since the parameter this row just
        // replaced may no longer be referenced.
        parent.getParent().removeUnusedParameters();
        parent.updateConditionPGL();
    }

    /**
     * Get the selected field id
     * @return the field id.  Returns zero if there is no field selected
     */
    public long getFieldId() {
        // Zero is the same "no field" value that setSelectedFieldKey accepts.
        if (selectedFieldDefinition == null) {
            return 0;
        }
        return selectedFieldDefinition.getId();
    }

    /**
     * Get the list of fields that are in the combo box that allows a field or 
     * built in property to be selected.
     * @return the list of fields and properties for the field combo box
     */
    public List<SelectItem> getFieldList() {
        return fieldList;
    }

    /**
     * Get the field name associated with the condition associated with this 
     * row.
     * @return the field name or built in property name
     */
    public String getFieldName() {
        if (selectedFieldDefinition != null) {
            return selectedFieldDefinition.getName();
        }
        // With no field selected, the property's label is used; when neither is set, a null
        // property is passed to getLabel.
        return parent.getParent().getLabel(condition.getProperty());
    }

    /**
     * Get the parameter name of the parameter used by the condition associated 
     * with this row.
     * @return the parameter name or an empty string if there is no parameter
     */
    public String getParameterName() {
        // Returns an empty string instead of null so the display always has text.
        if (selectedParameterDefinition == null) {
            return "";
        }
        return selectedParameterDefinition.getName();
    }

    /**
     * Gets the operator string for html display
     * @return the operator display string
     */
    public String getOperatorText() {
        Search.Operator operator = getOperator();
        String fieldType = getFieldTypeString();
        // For enum constants, getFieldTypeString's toString gives the constant name, so this
        // matches text fields. A parameter's plain EQUAL or NOT_EQUAL is shown as its text
        // version.
        if(FieldType.TEXT.name().equals(fieldType)) {
            if(Search.Operator.EQUAL == operator) {
                operator = Search.Operator.EQUAL_TEXT;
            } else if(Search.Operator.NOT_EQUAL == operator) {
                operator = Search.Operator.NOT_EQUAL_TEXT;
            }
        }
        return SearchOperatorStrings.getUserOperatorTextValue(operator, getResourceStrings());
    }

    /**
     * Get the operator associated with the condition object for this row.
     * @return the opeartion
     */
    public Search.Operator getOperator() {
        // Reads the parameter's default operator when a parameter is attached, which is why both
        // operator setters write to both places.
        if (selectedParameterDefinition != null) {
            return selectedParameterDefinition.getDefaultOperator();
        } else {
            return condition.getSearchOperator();
        }
    }

    /**
     * Set the operator associated with the condition object for this row.
     * @param operator the operator
     */
    public void setOperator(Search.Operator operator) {
        // Same writes as setSearchOperator: the condition, then any attached parameter's default,
        // then the parent refresh.
        condition.setSearchOperator(operator);
        if (selectedParameterDefinition != null) {
            selectedParameterDefinition.setDefaultOperator(operator);
        }
        parent.updateConditionPGL();
    }

    /**
     * Get a list of operator that is available to the condition associated with 
     * you row.
     * @return a list of operators
     */
    public List<SelectItem> getOperatorList() {
        return operatorList;
    }

    /**
     * Set the search operator of the condition and the default operator of
     * the selected parameter.
     * @param searchOperator the operator being set
     */
    public void setSearchOperator(Search.Operator searchOperator) {
        // Keeps the condition's operator and the parameter's default operator in step, because
        // which one is read depends on whether a parameter is attached.
        condition.setSearchOperator(searchOperator);
        if (selectedParameterDefinition != null) {
            selectedParameterDefinition.setDefaultOperator(searchOperator);
        }
        parent.updateConditionPGL();
    }

    /**
     * Get the conjunction operator that ties the condition associated with this 
     * row in the table the the next condition in the table
     * @return the conjunction operator
     */
    public Search.Operator getConjunction() {
        return conjunctionOperator;
    }

    /**
     * Set the conjunction operator that ties the condition associated with this 
     * row in the table the the next condition in the table
     * @param newConjunctionOperator the conjunction operator to set this row 
     * to.
     */
    public void setConjunction(Search.Operator newConjunctionOperator) {
        // Only the change from no conjunction to some conjunction adds a new empty row; switching
        // AND to OR adds nothing, and clearing it removes nothing.
        boolean addEmptyCondition =
            conjunctionOperator == null && newConjunctionOperator != null;
        
        conjunctionOperator = newConjunctionOperator;
        
        if (addEmptyCondition) {
            // This row is passed to the parent so the parent knows which row the new condition
            // follows.
            parent.addEmptyCondition(this);
        }
        parent.updateConditionPGL();
    }

    /**
     * Get list of conjunction operators to allow you to select the conjunction 
     * that ties this row in the table to the next row.
     * @return the list of conjunction operators to be used in the combo box
     */
    public ArrayList<SelectItem> getConjunctionList() {
        return conjunctionList;
    }

    /**
     * Get the conjunction operator as as string to be displayed in the table. 
     * @return the conjunction operator string
     */
    public String getConjunctionString() {
        ResourceStrings resourceStrings = getResourceStrings();
        // Operators other than AND or OR, including null, show as an empty string.
        if (getConjunction() == Search.Operator.AND) {
            return resourceStrings.getSearchString("SEARCH_OPERATOR_AND");
        } else if (getConjunction() == Search.Operator.OR) {
            return resourceStrings.getSearchString("SEARCH_OPERATOR_OR");
        }
        return "";
    }

    /**
     * Does nothing; the conjunction string is read-only.
     * @param text unused
     */
    public void setConjunctionString(String text) {
    }

    /**
     * Get the count of left parenthesis associated with conditions in this row.
     * @return count of left parenthesis
     */
    public int getOpenParen() {
        return openParen;
    }

    /**
     * Set the count of left parenthesis associated with conditions in this 
     * row.
     * @param openParen count of left parentheses
     */
    public void setOpenParen(int openParen) {
        // The parent's isUnbalanced runs before updateConditionPGL; this row does not read its
        // result.
        this.openParen = openParen;
        parent.isUnbalanced();
        parent.updateConditionPGL();
    }

    /**
     * Get the count of right parenthesis associated with conditions in this row.
     * @return close parenthesis count
     */
    public int getCloseParen() {
        return closeParen;
    }

    /**
     * Set the count of right parenthesis associated with conditions in this 
     * row.
     * @param closeParen the close parenthesis count
     */
    public void setCloseParen(int closeParen) {
        // Same sequence as setOpenParen: store the count, call the parent's isUnbalanced, then
        // refresh.
        this.closeParen = closeParen;
        parent.isUnbalanced();
        parent.updateConditionPGL();
    }

    /**
     * Get the list of left parenthesis options that are used by the combo box 
     * associated with the left parenthesis column in the table.
     * @return list of left parentheses options
     */
    public ArrayList<SelectItem> getOpenParenList() {
        return openParenList;
    }

    /**
     * Get the list of right parenthesis options that are used by the combo box 
     * associated with the right parenthesis column in the table.
     * @return list of right parenthesis options
     */
    public ArrayList<SelectItem> getCloseParenList() {
        return closeParenList;
    }

    /**
     * Get the left parenthesis as a text string to display in the read-only 
     * view of the table.
     * @return the left parenthesis text string
     */
    public String getOpenParenAsString() {
        // The label is repeated openParen times; for example, a count of 2 gives two copies of the
        // localized open parenthesis.
        return getParenAsString(getResourceStrings().getCommonString("PARENTHESIS_OPEN"),
                                openParen);
    }

    /**
     * Get the right parenthesis as a text string to display in the read-only 
     * view of the table.
     * @return the right parenthesis text string
     */
    public String getCloseParenAsString() {
        return getParenAsString(getResourceStrings().getCommonString("PARENTHESIS_CLOSE"),
                                closeParen);
    }

    /**
     * Gets the parenthesis for the html view.
     * @param paren the parenthesis to use
     * @param count the number of parentheses to append
     * @return the parenthesis string
     */
    private String getParenAsString(String paren, int count) {
        // Appends the string count times; a count of 3 with "(" gives "(((", and zero or a
        // negative count gives an empty string.
        StringBuilder parens = new StringBuilder();
        while (count > 0) {
            parens.append(paren);
            count--;
        }
        return parens.toString();
    }

    /**
     * Get the unbalanced state of the parenthesis of the table.
     * @return true if the parenthesis of the entire table are unbalanced
     */
    public boolean isUnbalanced() {
        return unbalanced;
    }

    /**
     * Set the unbalanced state of the parenthesis of the table.
     * @param unbalanced unbalanced state
     */
    public void setUnbalanced(boolean unbalanced) {
        this.unbalanced = unbalanced;
    }

    /**
     * Get the condition field type
     * @return the condition field type
     */
    public String getFieldTypeString() {
        // Gets the type from the parent for the whole condition, so it also covers built-in
        // properties.
        return parent.getFieldType(condition).toString();
    }

    /**
     * Gets called when the value modify dialog is about to open.
     * @param event the action event
     */
    public void valueDialogOpening(ActionEvent event) {
        // Registers this row as the selected one on the grandparent, then rebuilds the dialog so
        // it opens with the row's current value and mode.
        parent.getParent().setSelectedCondition(this);
        initModifyValueDialog();
    }

    /**
     * Gets called when the value dialog closes, it save the users dialog input.
     * @param event the dialog event
     */
    public void modifySelectedValue(DialogEvent event) {
        // Only the ok outcome applies changes; any other outcome leaves the condition, parameter
        // and mode as they were.
        if (event.getOutcome() == DialogEvent.Outcome.ok) {
            // Value and parameter are cleared first, so afterwards only the one chosen in the
            // dialog is set.
            condition.setSearchValue(null);
            selectedParameterDefinition = null;
            condition.setParameterName(null);
            dialogValueType = modifyValueDialog.getDialogValueType();

            switch (dialogValueType) {
            case NEWPARAM:
                    // A new parameter is created from the typed name, and the row is then stored
                    // in PARAM mode so it behaves like a row using an existing parameter.
                    selectedParameterDefinition = parent.createNewParameter(condition,
                                                                            modifyValueDialog.getDialogNewParameterName());
                    condition.setParameterName(modifyValueDialog.getDialogNewParameterName());
                    dialogValueType = DialogValueType.PARAM;
                    break;

                case PARAM:
                    // The chosen parameter may be null, and in that case the condition's parameter
                    // name is cleared as well.
                    selectedParameterDefinition =
                            modifyValueDialog.getDialogSelectedParameter();
                    condition.setParameterName(selectedParameterDefinition ==
                                               null ? null :
                                               selectedParameterDefinition.getName());
                    break;

                default:
                    // STATIC, RELATIVEDATE and CURRENTUSER all take the dialog's search value as
                    // the condition's value.
                    condition.setSearchValue(modifyValueDialog.getDialogSearchValue());
                    break;
            }

            // Unused parameters are pruned here through the parent, after the row's reference may
            // have moved to another parameter.
            parent.removeUnusedParameters();
            parent.updateConditionPGL();
        }
    }

    /**
     * Gets the value object for html display.
     * @return the value
     */
    public String getSearchValueAsString() {
        Integer scale = null;
        // Scale comes only from a field definition, so built-in properties pass null.
        if(selectedFieldDefinition != null) {
            scale = selectedFieldDefinition.getScale();
        }
        // The converter gets the mode and the parameter as well, so parameter rows and static rows
        // format differently.
        return searchValueConverter.getSearchValueAsString(condition.getSearchValue(),
                                                           dialogValueType, 
                                                           scale, selectedParameterDefinition);
    }

    /**
     * Sets the modify value object that is part of this row.
     * @param modifyValueDialog the modify value dialog bean
     */
    public void setModifyValueDialog(ModifyValueDialogBean modifyValueDialog) {
        // Replaces the bean for now; the next valueDialogOpening rebuilds it from the row anyway.
        this.modifyValueDialog = modifyValueDialog;
    }

    /**
     * Gets the modify value object that is part of this row.
     * @return the modify value dialog bean
     */
    public ModifyValueDialogBean getModifyValueDialog() {
        // make sure we got a dialog object set, just in case this is
        // called before the valueDialogOpening
        if (modifyValueDialog == null) {
            // The constructor always builds the bean, so it is null here only after
            // setModifyValueDialog(null).
            initModifyValueDialog();
        }
        return modifyValueDialog;
    }
}
