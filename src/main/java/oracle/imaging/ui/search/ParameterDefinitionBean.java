/*
 * Wraps one search parameter definition for an ADF search-builder page, exposing its name, prompt,
 * operators, default value and picklist as JSF bean properties and keeping them consistent with
 * one another. Edits to the default value go to a working SearchValue held by the bean and reach
 * the definition only when commitDialogValue runs. Edits to operators go to an OperatorDialogBean
 * and reach the definition only when commitDialogOperator runs. Picklist state is split in two:
 * the fields describe what the chosen application field offers, and the definition's own picklist
 * references mark whether a picklist is in use. Display text for operators, value types and values
 * comes from the user's resource strings and locale helpers.
 */
package oracle.imaging.ui.search;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.PickList;
import oracle.imaging.Search;
import oracle.imaging.Search.Condition.Property;
import oracle.imaging.Search.Operator;
import oracle.imaging.Search.ParameterDefinition;
import oracle.imaging.SearchValue;
import oracle.imaging.SearchValue.Type;
import oracle.imaging.TypedValue;
import oracle.imaging.ui.common.NlsHelpers;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.resources.ResourceStrings;

public class ParameterDefinitionBean extends ImagingADFBean {
	/**
	 * Owner of this parameter; used here only to make parameter names unique.
	 */
	private SearchBuilderParameters parent;
    private Search.ParameterDefinition paramDef;
    /**
     * These three hold the picklist the currently chosen field offers, whether or not the
     * parameter uses it; reloadPicklist copies them into paramDef.
     */
    private Application availablePicklistApplication;
    private Application.FieldDefinition availablePicklistField;
    private PickList availablePicklist;
    private OperatorDialogBean operatorDialogBean;
    private Search.Condition.Property property;
    /**
     * Working value the dialog editors read and write; paramDef's default value is left alone
     * until commitDialogValue.
     */
    private SearchValue dialogValue;
    /**
     * Options for the picklist editor, rebuilt by reloadPicklist with a leading blank entry and
     * cleared by unloadPicklist.
     */
    private ArrayList<SelectItem> pickListValues = new ArrayList<SelectItem>();
    /**
     * Maps each operator's enum name to the resource key of its display text, as used by
     * getOperatorText.
     */
    private static final Map<String, String> OPERATOR_TEXT_X_REF;

      static
      {
        OPERATOR_TEXT_X_REF = new HashMap<String, String>();
        OPERATOR_TEXT_X_REF.put(Search.Operator.AND.name(), "SEARCH_OPERATOR_AND");
        OPERATOR_TEXT_X_REF.put(Search.Operator.BEGINS_WITH.name(),
                                "SEARCH_OPERATOR_BEGINS_WITH");
        OPERATOR_TEXT_X_REF.put(Search.Operator.CONTAINS.name(),
                                "SEARCH_OPERATOR_CONTAINS");
        OPERATOR_TEXT_X_REF.put(Search.Operator.ENDS_WITH.name(),
                                "SEARCH_OPERATOR_ENDS_WITH");
        OPERATOR_TEXT_X_REF.put(Search.Operator.EQUAL.name(),
                                "SEARCH_OPERATOR_EQUAL");
        OPERATOR_TEXT_X_REF.put(Search.Operator.EQUAL_TEXT.name(),
                                "SEARCH_OPERATOR_EQUAL_TEXT");
        OPERATOR_TEXT_X_REF.put(Search.Operator.GREATER_THAN.name(),
                                "SEARCH_OPERATOR_GREATER_THAN");
        OPERATOR_TEXT_X_REF.put(Search.Operator.GREATER_THAN_OR_EQUAL.name(),
                                "SEARCH_OPERATOR_GREATER_THAN_OR_EQUAL");
        OPERATOR_TEXT_X_REF.put(Search.Operator.LESS_THAN.name(),
                                "SEARCH_OPERATOR_LESS_THAN");
        OPERATOR_TEXT_X_REF.put(Search.Operator.LESS_THAN_OR_EQUAL.name(),
            "SEARCH_OPERATOR_LESS_THAN_OR_EQUAL");
        OPERATOR_TEXT_X_REF.put(Search.Operator.NOT.name(),
                                "SEARCH_OPERATOR_NOT");
        OPERATOR_TEXT_X_REF.put(Search.Operator.NOT_EQUAL.name(),
                                "SEARCH_OPERATOR_NOT_EQUAL");
        OPERATOR_TEXT_X_REF.put(Search.Operator.NOT_EQUAL_TEXT.name(),
                                "SEARCH_OPERATOR_NOT_EQUAL_TEXT");
        OPERATOR_TEXT_X_REF.put(Search.Operator.OR.name(), "SEARCH_OPERATOR_OR");  
      }

    /**
     * Fields are assigned before createOperatorDialogBean because it reads property and paramDef
     * to build the operator list and the selected operators.
     */
    public ParameterDefinitionBean(SearchBuilderParameters parent, ParameterDefinition paramDef, Property property) {
        this.parent = parent;
        this.paramDef = paramDef;
        this.property = property;
        // A definition without a default value is edited as text, as its labels show it.
        this.dialogValue = paramDef.getDefaultValue() == null ? new SearchValue(Type.TEXT, null)
                                                              : new SearchValue(paramDef.getDefaultValue());
        createOperatorDialogBean();
    }

    public Search.ParameterDefinition getParameterDefinition() {
        return paramDef;
    }

    public String getParameterName() {
        return paramDef.getName();
    }

    public void setParameterName(String parameterName) {
        paramDef.setName(parameterName);
    }

    public String getPrompt() {
        return paramDef.getPrompt();
    }

    public void setPrompt(String prompt) {
        paramDef.setPrompt(prompt);
    }

    /**
     * Custom operator text wins; otherwise the default operator's localized text is looked up
     * through OPERATOR_TEXT_X_REF, and with no default operator the result is an empty string.
     */
    public String getOperatorText() {
        String operatorText = paramDef.getOperatorText();
        if (operatorText != null && !operatorText.isEmpty()) {
            return operatorText;
        }
        
        return getDefaultOperatorText();
    }

    /** The text of the default operator, or "" without one. */
    private String getDefaultOperatorText() {
        Search.Operator operator = paramDef.getDefaultOperator();
        if (operator != null) {            
            return getResourceStrings().getSearchString(OPERATOR_TEXT_X_REF.get(operator.name()));
        }
        else {            
            return "";
        }
    }

    public String getOperatorLabel() {
        ResourceStrings resourceStrings = getResourceStrings();
        
        // When users pick the operator at search time a fixed label is shown instead of one
        // operator's text.
        if (isOperatorPicklistEnabled()) {            
            return resourceStrings.getSearchString("PICKLIST_OPERATOR_TEXT");
        }
        else {            
            return getOperatorText();
        }
    }

    public void setOperatorText(String operatorText) {
        // An empty string is stored as null so getOperatorText falls back to the default
        // operator's text rather than returning the empty custom text.
        if (operatorText != null && operatorText.isEmpty()) {
            operatorText = null;
        }
        paramDef.setOperatorText(operatorText);
    }

    /**
     * A picklist of operators needs more than one possible operator; a list of one or none means a
     * fixed operator.
     */
    public boolean isOperatorPicklistEnabled() {      
        return paramDef.getPossibleOperators() != null && paramDef.getPossibleOperators().size() > 1;
    }

    public void setOperatorPicklistEnabled(boolean enabled) {
        // Only disabling has an effect here: it clears the possible operators, which makes
        // isOperatorPicklistEnabled false. Enabling is done by commitDialogOperator with a real
        // operator list.
        if (!enabled) {
            paramDef.setPossibleOperators(new ArrayList<Search.Operator>());
        }
    }

    public List<Operator> getDialogSelectedOperators() {
        return paramDef.getPossibleOperators();
    }

    public void setDialogSelectedOperators(List<Operator> selectedOperators) {
        // The first selected operator becomes the default, so the list order decides which
        // operator is preselected.
        if (isOperatorPicklistEnabled()) {            
            paramDef.setPossibleOperators(selectedOperators);
            if (!selectedOperators.isEmpty()) {
                paramDef.setDefaultOperator(selectedOperators.get(0));
            }
        }       
    }

    public void parameterNameChange(ValueChangeEvent valueChangeEvent) {
        String newParamName = (String) valueChangeEvent.getNewValue();
        // If the typed name is already unique nothing changes; otherwise the unique variant is
        // stored and pushed back into the text box.
        String uniqueParamName = parent.getUniqueName(newParamName);
        if (uniqueParamName.equals(newParamName)) {
            return;
        }
        setParameterName(uniqueParamName);
        
        RichInputText textBox = (RichInputText) valueChangeEvent.getSource();
        // Both the submitted and the local value are set so the redisplayed box shows the adjusted
        // name instead of what the user typed.
        textBox.setSubmittedValue(uniqueParamName);
        textBox.setValue(uniqueParamName);
        
        // Climbs four levels from the text box to the panel that is refreshed by partial page
        // rendering; this depends on how the page nests the input.
        UIComponent targetPanel = textBox.getParent().getParent().getParent().getParent();
       
        AdfFacesContext.getCurrentInstance().addPartialTarget(targetPanel);
    }

    public String getSearchValueTypeLabel() {
        ResourceStrings resourceStrings = getResourceStrings();
        
        // A picklist overrides the value type, and a missing default value is labelled as text.
        if (isPicklistEnabled()) {
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_PICKLIST");
        }
                
        SearchValue searchValue = paramDef.getDefaultValue();
        
        if (searchValue == null) {            
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_TEXT");  
        }
        
        switch (searchValue.getSearchValueType()) {
        case TEXT:
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_TEXT");
        case NUMBER:
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_NUMBER");
        case DECIMAL:
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_DECIMAL");
        case DATE:
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_DATE");
        case DATETIME:
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_DATETIME");
        // Relative date and relative date-time share one label.
        case RELATIVEDATETIME:
        case RELATIVEDATE:
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_RELATIVEDATE");
        case CURRENTUSER:
            return resourceStrings.getSearchString("SEARCH_VALUE_TYPE_CURRENTUSER");
        default:
        }  
        return "";
    }

    /**
     * Formats the stored default value for display in the user's locale and time zone; a null
     * default gives an empty string.
     */
    public String getSearchValueAsString() {
        SearchValue userValue = paramDef.getDefaultValue();
        
        if (userValue == null) {
            return "";
        }
        
        Type searchValueType = userValue.getSearchValueType();
        switch (searchValueType) {      
        case DECIMAL:
        {
            // The decimal is shown with its own scale, so 12.50 keeps two places; a null value
            // uses scale 0.
            int scale = 0;
            BigDecimal bigDecimalValue = (BigDecimal) userValue.getValue();
            if (bigDecimalValue != null) {                
                scale = bigDecimalValue.scale();
            }
            return NlsHelpers.convertDecimalToString(getUserLocale(), bigDecimalValue, scale);
        }
        case DATE:
            return NlsHelpers.convertDateToString(getUserLocale(),
                                                  getUserTimeZone(),
                                                  (Date) userValue.getValue(),
                                                  DateFormat.LONG);
        case DATETIME:
            return NlsHelpers.convertDateTimeToString(getUserLocale(),
                                                      getUserTimeZone(),
                                                      (Date) userValue.getValue(),
                                                      DateFormat.LONG,
                                                      DateFormat.MEDIUM);
        case RELATIVEDATETIME:
        case RELATIVEDATE:
        {
            ResourceStrings resourceStrings = getResourceStrings();
            Integer searchValueNow = (Integer) userValue.getValue();
            // A null or zero offset is shown as the "now" text. Otherwise the sign picks the
            // wording and the magnitude is shown, so -3 gives "3" followed by the days-ago text
            // and 5 gives "5" followed by the days-from-today text.
            if (searchValueNow == null || searchValueNow == 0) {
                return resourceStrings.getSearchString("SEARCH_VALUE_NOW");
            } else {
                String searchValueNowString = NlsHelpers.convertIntToString(getUserLocale(), Math.abs(searchValueNow));
                if (searchValueNow > 0) {
                    return searchValueNowString + " " + resourceStrings.getSearchString("SEARCH_VALUE_DAYS_FROM_TODAY");
                } else {
                    return searchValueNowString + " " +resourceStrings.getSearchString("SEARCH_VALUE_DAYS_AGO");
                }
            }
        }
        case CURRENTUSER:
            return getResourceStrings().getSearchString("SEARCH_VALUE_USERID");
        default:
        }  
        // Text, number and any other type use the value's own string form.
        return userValue.getStringValue();
    }

    @Override
    public boolean isReadOnly() {
        return paramDef.isReadOnly();
    }

    /**
     * Read-only and required exclude each other: making the parameter read-only clears required,
     * and setRequired below does the reverse.
     */
    public void setReadOnly(boolean readOnly) {
        paramDef.setReadOnly(readOnly);
        if (paramDef.isReadOnly()) {
            paramDef.setRequired(false);
        }
    }

    public boolean isRequired() {
        return paramDef.isRequired();
    }

    public void setRequired(boolean required) {
        paramDef.setRequired(required);
        if (paramDef.isRequired()) {
            paramDef.setReadOnly(false);
        }
    }
    
  /**
   * Parses the submitted value as a decimal and passes its scale and value to the inherited field
   * check, which may reject it with a ValidatorException; a null value is not checked.
   */
  public void validateDecimalValue(FacesContext facesContext, UIComponent uiComponent,
                 Object value) throws ValidatorException {
    if (value != null) {
      String valueAsString = value.toString();     
      BigDecimal validateDecimal = new BigDecimal(valueAsString);
      validateFieldDecimalValue(validateDecimal.scale(), validateDecimal);
    }
  }

    /**
     * Records the field whose picklist may be used, sorting that picklist. An enabled picklist is
     * refreshed from the new field, and if the new field offers none, or none was in use, the
     * parameter's picklist is removed.
     */
    void setAvailablePicklistField(Application application, Application.FieldDefinition field) {
        this.availablePicklistApplication = application;
        this.availablePicklistField = field;
        this.availablePicklist = (field == null) ? null : getSortedPickList(field.getPickList());
        if (isPicklistAvailable() && isPicklistEnabled()) {                   
            reloadPicklist();
        }
        else {
            unloadPicklist();
        }
    }

    /**
     * Available means the chosen field offers a non-empty picklist; enabled, below, means the
     * parameter itself holds picklist references.
     */
    public boolean isPicklistAvailable() {
        return availablePicklistApplication != null && availablePicklistField != null && availablePicklist != null &&  
            availablePicklist.size() > 0;
    }

    public boolean isPicklistEnabled() {
        return paramDef.getPicklistApplication() != null && paramDef.getPicklistField() != null && 
                paramDef.getPicklist() != null;
    }

    /**
     * Turning the picklist on only works when one is available; in every other case it is
     * unloaded.
     */
    public void setPicklistEnabled(boolean picklistEnabled) {
        if (isPicklistAvailable() && picklistEnabled) {
            reloadPicklist();
        }
        else {
            unloadPicklist();
        }
    }

    public ArrayList<SelectItem> getPicklistValues() {
        return pickListValues;
    }

    /**
     * Copies the available picklist into the parameter and rebuilds the editor options. Nothing
     * happens if any available part is missing.
     */
    private void reloadPicklist() {  
        if (availablePicklistApplication == null || availablePicklistField == null || availablePicklist == null) {
            return;
        }
        paramDef.setPicklistApplication(new NameId(availablePicklistApplication.getId()));
        paramDef.setPicklistField(new NameId(availablePicklistField.getId()));
        paramDef.setPicklist(availablePicklist);
        pickListValues.clear();
        // The leading blank option lets the user leave the value empty.
        pickListValues.add(new SelectItem(null, ""));
        for (TypedValue value : availablePicklist) {            
            Object selectValue = value.getValue();
            String selectText = null;
            // Date and date-time entries get locale-formatted labels, while the option value stays
            // the original object so it matches the stored default.
            if (value.getType() == FieldType.DATE) {
                selectText = NlsHelpers.convertDateToString(getUserLocale(), getUserTimeZone(), (Date)selectValue, DateFormat.LONG);
                pickListValues.add(new SelectItem(selectValue, selectText));
            }
            else if (value.getType() == FieldType.DATETIME) {
                selectText = NlsHelpers.convertDateTimeToString(getUserLocale(), getUserTimeZone(), (Date)selectValue, DateFormat.LONG, DateFormat.MEDIUM);
                pickListValues.add(new SelectItem(selectValue, selectText));
            }
            else {
                pickListValues.add(new SelectItem(value.getValue(), value.getStringValue()));
            }
        }
        // A default value not found in the picklist is cleared but keeps its type; for example a
        // default of "B" with picklist values A and C becomes a text value of null.
        SearchValue defaultValue = paramDef.getDefaultValue();
        if (defaultValue != null && defaultValue.getValue() != null) {
            Object value = defaultValue.getValue();
            for (TypedValue nextValue : availablePicklist) {
                if (value.equals(nextValue.getValue())) {
                    return;
                }
            }
            paramDef.setDefaultValue( new SearchValue(defaultValue.getSearchValueType(), null));
        }       
        
    }

    /**
     * Removing the references makes isPicklistEnabled false and empties the editor options.
     */
    private void unloadPicklist() {
        paramDef.setPicklistApplication(null);
        paramDef.setPicklistField(null);
        paramDef.setPicklist(null);
        pickListValues.clear();
    }

    /**
     * Picks the editor shown in the value dialog: the picklist when one is enabled, otherwise the
     * string form of the field type derived from the default value.
     */
    public String getDialogEditorType() {
        if (isPicklistEnabled()) {
            return "PICKLIST";
        }
        return  getFieldType().toString();
    }

    /**
     * Each typed dialog getter returns null, or an empty string for text, when the working value
     * has another type, so only the editor for the current type shows a value.
     */
    public Integer getDialogNumberValue() {
        if (dialogValue.getSearchValueType() != Type.NUMBER) {
            return null;
        }
        return (Integer) dialogValue.getValue();
    }

    public void setDialogNumberValue(Integer searchValueNumber) {
        dialogValue.setValue(searchValueNumber);
    }

    public Date getDialogDateValue() {
        if (dialogValue.getSearchValueType() != Type.DATE) {
            return null;
        }
        return (Date) dialogValue.getValue();
    }

    public void setDialogDateValue(Date date) {
        dialogValue.setValue(date);        
    }

    public Timestamp getDialogDateTimeValue() {
        if (dialogValue.getSearchValueType() != Type.DATETIME) {
            return null;
        }
        return (Timestamp) dialogValue.getValue();
    }

    public void setDialogDateTimeValue(Timestamp timestamp) {
        dialogValue.setValue(timestamp);
    }

    public String getDialogTextValue() {
        if (dialogValue.getSearchValueType() != Type.TEXT) {
            return "";
        }
        String searchStringValue = (String)dialogValue.getValue();
        return searchStringValue == null ? "" : searchStringValue;
    }

    public void setDialogTextValue(String searchValueText) {
        dialogValue.setValue(searchValueText);
    }

    /**
     * A missing relative offset reads as 0, which getSearchValueAsString displays as "now".
     */
    public Integer getDialogRelativeDateTimeValue() {
        if (dialogValue.getSearchValueType() != Type.RELATIVEDATETIME) {
            return null;
        }
        Integer value = (Integer) dialogValue.getValue();
        return value == null ? 0 : value;
    }

    public void setDialogRelativeDateTimeValue(Integer searchValueRelativeDate) {
        dialogValue.setValue(searchValueRelativeDate);
    }

    public Integer getDialogRelativeDateValue() {
        if (dialogValue.getSearchValueType() != Type.RELATIVEDATE) {
            return null;
        }
        Integer value = (Integer) dialogValue.getValue();
        return value == null ? 0 : value;
    }

    public void setDialogRelativeDateValue(Integer searchValueRelativeDate) {
        dialogValue.setValue(searchValueRelativeDate);
    }

    /**
     * This getter also guards against a null working value, which the other typed getters do not
     * check.
     */
    public BigDecimal getDialogDecimalValue() {
        if (dialogValue != null && dialogValue.getSearchValueType() == Type.DECIMAL) {
            return (BigDecimal) dialogValue.getValue();
        }
        return null;
    }

    public void setDialogDecimalValue(BigDecimal searchValueDecimal) {
        dialogValue.setValue(searchValueDecimal);
    }

    /**
     * Only current-user and relative-date values count as dynamic here; the date-time variant
     * below uses relative date-time instead.
     */
    public boolean isDialogValueStatic() {
        return dialogValue.getSearchValueType() != Type.CURRENTUSER && dialogValue.getSearchValueType() != Type.RELATIVEDATE;
    }

    /**
     * Switches the working value between a static and a dynamic type: text with current user, and
     * date with relative date. Each switch starts a new value of null, so the previous entry is
     * discarded; other types are left unchanged.
     */
    public void setDialogValueStatic(boolean isStatic) {
        if (isStatic) {
            if (dialogValue.getSearchValueType() == Type.CURRENTUSER) {
                dialogValue = new SearchValue(Type.TEXT, null);
            }
            else if (dialogValue.getSearchValueType() == Type.RELATIVEDATE) {
                dialogValue = new SearchValue(Type.DATE, null);
            }
        }
        else {
            if (dialogValue.getSearchValueType() == Type.TEXT) {
                dialogValue = new SearchValue(Type.CURRENTUSER, null);
            }
            else if (dialogValue.getSearchValueType() == Type.DATE) {
                dialogValue = new SearchValue(Type.RELATIVEDATE, null);                
            }            
        }
    }

    public boolean isDialogValueDynamic() {
        return !isDialogValueStatic();
    }

    public void setDialogValueDynamic(boolean isDynamic) {
        setDialogValueStatic(!isDynamic);
    }
    
    public boolean isDialogValueStaticDateTime() {
        return dialogValue.getSearchValueType() != Type.CURRENTUSER && dialogValue.getSearchValueType() != Type.RELATIVEDATETIME;
    }

    /**
     * Same switch as setDialogValueStatic, but pairing date-time with relative date-time.
     */
    public void setDialogValueStaticDateTime(boolean isStatic) {
        if (isStatic) {
            if (dialogValue.getSearchValueType() == Type.CURRENTUSER) {
                dialogValue = new SearchValue(Type.TEXT, null);
            }
            else if (dialogValue.getSearchValueType() == Type.RELATIVEDATETIME) {
                dialogValue = new SearchValue(Type.DATETIME, null);
            }
        }
        else {
            if (dialogValue.getSearchValueType() == Type.TEXT) {
                dialogValue = new SearchValue(Type.CURRENTUSER, null);
            }
            else if (dialogValue.getSearchValueType() == Type.DATETIME) {
                dialogValue = new SearchValue(Type.RELATIVEDATETIME, null);                
            }            
        }
    }
    
    public boolean isDialogValueDynamicDateTime() {
        return !isDialogValueStaticDateTime();
    }

    public void setDialogValueDynamicDateTime(boolean isDynamic) {
        setDialogValueStaticDateTime(!isDynamic);
    }    

    /**
     * With a condition property the operator list comes from that property; without one it comes
     * from the field type derived from the default value.
     */
    public List<SelectItem> getPossibleOperators() {
        if (property == null) {
            return getSearchOperatorSelectItemList(SearchBuilderBean.getOperatorList(getFieldType()));
        }
        return getSearchOperatorSelectItemList(SearchBuilderBean.getOperatorList(property));
    }

    public Object getDialogValue() {
        return dialogValue.getValue();
    }

    public void setDialogValue(Object picklistValue) {
        dialogValue.setValue(picklistValue);
    }

    /**
     * Writes the dialog's working value into the definition as a new SearchValue built from it;
     * until this runs, dialog edits do not change the stored default.
     */
    void commitDialogValue() {
        paramDef.setDefaultValue(new SearchValue(dialogValue));
    }

    /**
     * Maps a value type to the field type its editor and operators use: relative types map to
     * their date types, current user to text, and a missing value or type to text.
     */
    private FieldType getFieldType() {
        SearchValue searchValue = paramDef.getDefaultValue();
        if (searchValue == null) {
            return FieldType.TEXT;
        }
        
        Type searchValueType = searchValue.getSearchValueType();           
        
        if (searchValueType == null) {
            return FieldType.TEXT;
        }
        
        switch (searchValueType) {
        case TEXT:            
            return FieldType.TEXT;
        case NUMBER:
            return FieldType.NUMBER;
        case DECIMAL:
            return FieldType.DECIMAL;
        case DATE:
            return FieldType.DATE;
        case DATETIME:
            return FieldType.DATETIME;
        case RELATIVEDATETIME:
            return FieldType.DATETIME;           
        case RELATIVEDATE:
            return FieldType.DATE;
        case CURRENTUSER:
            return FieldType.TEXT;
        default:
        }  
        return FieldType.TEXT;
    }

    public int getMaxFieldLength() {
        return 255;
    } 


    /**
     * Stores the operator dialog's result. With a picklist the selected operators are saved and
     * the first becomes the default; one or no operator also turns the dialog's picklist flag off.
     * Without a picklist the custom text is saved and the possible operators cleared.
     */
    void commitDialogOperator() {
        if (operatorDialogBean.isPicklistEnabled()) {
            List<Operator> operators = operatorDialogBean.getSelectedOperators();
            paramDef.setPossibleOperators(operators);
            if (operators.size() <= 1) {
                operatorDialogBean.setPicklistEnabled(false);
            }
            if (!operators.isEmpty()) {
                paramDef.setDefaultOperator(operators.get(0));
            }
        }
        else {
            String operatorText = operatorDialogBean.getOperatorText();
            if (operatorText != null && operatorText.equals(getDefaultOperatorText())) {
                operatorText = null;
            }
            setOperatorText(operatorText);
            paramDef.setPossibleOperators(new ArrayList<Operator> ());    
        }
        
    }
    public void setOperatorDialogBean(OperatorDialogBean operatorDialogBean) {
        this.operatorDialogBean = operatorDialogBean;
    }

    /**
     * Creates the dialog bean on first use when none has been set.
     */
    public OperatorDialogBean getOperatorDialogBean() {
        if (operatorDialogBean == null) {
            createOperatorDialogBean();
        }
        return operatorDialogBean;
    }

    /**
     * Rebuilds the dialog from the stored definition, dropping any uncommitted operator edits.
     */
    public void resetOperatorDialog() {
       createOperatorDialogBean();
    }

    /**
     * Seeds a new operator dialog from the definition: the choices allowed for this field, whether
     * a picklist is in use, the selected operators and the current operator text.
     */
    private void createOperatorDialogBean() {
        operatorDialogBean = new OperatorDialogBean();
        operatorDialogBean.setPossibleOperators(getPossibleOperators());
        operatorDialogBean.setPicklistEnabled(isOperatorPicklistEnabled());
        List<Operator> selectedOperators = new ArrayList<Operator>();
        if (isOperatorPicklistEnabled()) {
            List<Operator> possibleOperators = paramDef.getPossibleOperators();
            // For text values the equality operators are shown as their text forms, so EQUAL and
            // CONTAINS become EQUAL_TEXT and CONTAINS in the selection.
            SearchValue defaultValue = paramDef.getDefaultValue();
            if (defaultValue == null || Type.TEXT == defaultValue.getSearchValueType()) {                
                for (Operator operator : possibleOperators) {
                    if (Search.Operator.EQUAL == operator) {
                        selectedOperators.add(Search.Operator.EQUAL_TEXT);
                    }
                    else if(Search.Operator.NOT_EQUAL == operator) {
                        selectedOperators.add(Search.Operator.NOT_EQUAL_TEXT);
                    }   
                    else {
                        selectedOperators.add(operator);                        
                    }                    
                }
            }
            else {
                selectedOperators = possibleOperators;
            }
        }        
        // Without an operator picklist the selection holds only the default operator.
        if (selectedOperators.isEmpty()) {
            selectedOperators.add(paramDef.getDefaultOperator());
        }
        operatorDialogBean.setSelectedOperators(selectedOperators);
        operatorDialogBean.setOperatorText(getOperatorText());
    }
}
