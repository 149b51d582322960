/*
 * Models one prompt on the parameterized search form. Built from a SearchParameter, it holds the
 * operator choices, an optional picklist, the selected operator and the current value, and turns
 * them back into a SearchArgument for the search. The constructor resolves special defaults into
 * concrete values: blank text becomes null, current user becomes a name and relative dates become
 * a date. For TEXT parameters it also maps EQUAL and NOT_EQUAL to their text variants, which
 * getSearchArgument maps back. Setters called by the page normalise input strings into the held
 * value's type, and the remaining getters build prompt and description text from resource strings.
 */
package oracle.imaging.ui.search;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchParameter;
import oracle.imaging.SearchValue;
import oracle.imaging.TypedValue;
import oracle.imaging.ui.common.NlsHelpers;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.resources.ResourceStrings;

/**
 * A model bean for all elements on the parameterized search input form.
 */
public class ParameterBean extends ImagingADFBean
{
  /**
   * default constructor used when doing bean substitution in the page flow defintion
   */
  public ParameterBean()
  {
  }
  
  /**
   * Construct a new parameter bean.
   *
   * @param paramDef The search parameter to use as a base for this parameter.
   *
   * The following will be initialized based on this definition:
   *  - The set of legal operators
   *  - The prompt
   *  - The set of legal values (the picklist)
   *  - Whether or not the picklist is enabled
   *  - The default actual value of the parameter
   *  - The default selected operator
   */
  public ParameterBean(SearchParameter paramDef)
  {
    // paramDef must be non-null, since its defaults are read before the delegated constructor
    // runs.
    this(paramDef,
         paramDef.getDefaultValue(),
         paramDef.getDefaultOperator());
  }

  /**
   * Construct a new parameter bean.
   *
   * @param paramDef The search parameter to use as a base for this parameter.
   * @param defaultValue The value to select by default.
   * @param defaultOperator The operator to select by default.
   *
   * The following will be initialized:
   *  - The set of legal operators
   *  - The prompt
   *  - The set of legal values (the picklist)
   *  - Whether or not the picklist is enabled
   *  - The actual value of the parameter
   *  - The selected operator
   *
   * All parameter validation must be done before calling this method.
   */
  private ParameterBean(SearchParameter paramDef,
                        SearchValue defaultValue,
                        Search.Operator defaultOperator)
  {
    // Must be assigned first, because updateSearchOperator reads the definition's default value
    // type.
    this.parameterDefinition = paramDef;

    // Gather the set of legal operators and initialize the selected one
    for (Search.Operator operator : parameterDefinition.getPossibleOperators())
    {
      // Each operator is mapped before it is labelled, so the list holds the same values that
      // currentlySelectedOperator will hold.
      Search.Operator updatedOperator = updateSearchOperator(operator);
      possibleOperators.add(new SelectItem(updatedOperator,
                                SearchOperatorStrings.getUserOperatorTextValue(updatedOperator, getResourceStrings())));
    }
    // The default is mapped the same way, so it matches one of the list items and the picklist
    // shows it selected.
    this.currentlySelectedOperator = updateSearchOperator(defaultOperator);

    // Check to see if we have a picklist
    if (parameterDefinition.getPicklist() != null && !parameterDefinition.getPicklist().isEmpty())
    {
      for (TypedValue value : getSortedPickList(parameterDefinition.getPicklist()))
      {
        SearchValue sv = new SearchValue(value);
        // DATE and DATETIME items use the raw Date as the item value with a long localised label.
        // All other types use the SearchValue itself as the item value and its string form as the
        // label.
        Object selectValue = value.getValue();
        String selectText = null;
        if (value.getType() == FieldType.DATE)
        {
          selectText = NlsHelpers.convertDateToString(getUserLocale(),
                                                      getUserTimeZone(),
                                                      (Date)selectValue,
                                                      DateFormat.LONG);
          possibleValues.add(new SelectItem(selectValue, selectText));
        }
        else if (value.getType() == FieldType.DATETIME)
        {
          selectText = NlsHelpers.convertDateTimeToString(getUserLocale(),
                                                          getUserTimeZone(),
                                                          (Date)selectValue,
                                                          DateFormat.LONG,
                                                          DateFormat.MEDIUM);
          possibleValues.add(new SelectItem(selectValue, selectText));
        }
        else
        {
          possibleValues.add(new SelectItem(sv, sv.getStringValue()));
        }
      }

      // Set only when the definition has a non-empty picklist, so an empty picklist leaves a plain
      // input field.
      picklistEnabled = true;         // Use picklist
    }

    // A new SearchValue object is made, so later setValue calls act on this bean's object and not
    // on the one passed in.
    currentValue   = new SearchValue(defaultValue);
    switch (currentValue.getSearchValueType())
    {
    case TEXT:
      // Whitespace-only text becomes null, which makes getSearchArgument return null and leaves
      // the parameter out of the search.
      if (currentValue.getValue() != null &&
          ((String)currentValue.getValue()).trim().length() == 0)
      {
        currentValue.setValue(null);
      }
      break;
    case CURRENTUSER:
      // The type stays CURRENTUSER but the payload becomes the signed-in user's name.
      // getSearchArgument sends it on as TEXT.
      currentValue.setValue(getCurrentUser().getName());
      break;
    case RELATIVEDATE:
    case RELATIVEDATETIME:
      // replace relative date and datetime with an actual date
      Calendar calendar = Calendar.getInstance(getUserLocale());
      calendar.setTime(new Date());
      Integer value = (Integer)currentValue.getValue();
      if (value != null)
      {
        calendar.add(Calendar.DAY_OF_YEAR, value);
      }
      currentValue = new SearchValue(SearchValue.Type.DATE, calendar.getTime());
      break;
    default:
      break;
    }
}


  /**
   * Does nothing; the parameter definition is set at construction.
   */
  public void setParameterDefinition(SearchParameter sp)
  {
    // noop
  }
  
  /**
   * Returns the parameter definition for this search parameter.
   *
   * @return The current parameterDefinition
   */
  public SearchParameter getParameterDefinition()
  {
    return parameterDefinition;
  }

  /**
   * Returns the search argument associated with this parameter bean.
   * This corresponds to the value and operator selected by the user
   * along with the parameter definition.
   *
   * Null is returned if the value is null.
   *
   * @return A search argument containing the definition, operator, and
   *         value tied to this parameter.
   */
  public SearchArgument getSearchArgument()
  {
    // Callers must handle null, which means the user left this prompt empty.
    if (currentValue.getValue() == null)
      return null;

    SearchArgument param = new SearchArgument(parameterDefinition.getParameterName(),
                                              currentValue);
    // Maps EQUAL_TEXT and NOT_EQUAL_TEXT back, so the argument carries the operator the definition
    // listed.
    param.setOperatorValue(revertOperator(currentlySelectedOperator));
    
    // A CURRENTUSER value is passed on as a TEXT value.
    if(currentValue.getSearchValueType() == SearchValue.Type.CURRENTUSER)
    {
      // Only the argument is retyped. The bean's own value keeps the CURRENTUSER type.
      param.setParameterValue(new SearchValue(SearchValue.Type.TEXT, currentValue.getValue()));
    }
    return param;
  }

  /**
   * Returns the value type for the search value.
   *
   * @return The value type of the value as an enum from SearchValue.Type.
   *
   * @see SearchValue.Type
   */
  public SearchValue.Type getSearchValueType()
  {
    return currentValue.getSearchValueType();
  }

  /**
   * Indicates whether or not this parameter has a picklist attached.
   * If true, then a drop-down list containing the set of valid values
   * appears next to the parameter on the search and parameterized
   * search forms.
   *
   * @return Boolean flag, true is yes.
   */
  public boolean isPicklistEnabled()
  {
    return picklistEnabled;
  }

  /**
   * Sets the picklist enabled/disabled.
   *
   * @param picklistEnabled Set this flag to true if you wish to enable the picklist.
   *
   * @see isPicklistEnabled
   */
  public void setPicklistEnabled(boolean picklistEnabled)
  {
    this.picklistEnabled = picklistEnabled;
  }

  /**
   * Returns the list of available picklist values.
   *
   * This set of values is used to populate a picklist
   * on the parameterized search form.
   *
   * @return An ArrayList containing all values in the picklist.
   */
  public ArrayList<SelectItem> getPickListItems()
  {
    return possibleValues;
  }

  /**
   * Returns the actual value of the parameter.
   */
  public Object getCurrentValue()
  {
    return currentValue.getValue();
  }
  
  public Object getCurrentPicklistValue()
  {
    // when this is all null we get an empty selectItems value that cannot
    // be compared to null (for required validation).
    if (currentValue.getValue() == null)
      return null;

    // Returns the whole SearchValue, the same kind of object non-date picklist items use as their
    // value, so the selection can match an item.
    return currentValue;
  }

  public void setCurrentPicklistValue(Object object)
  {
    // Non-date picklist items carry whole SearchValue objects; hold only their payload.
    if (object instanceof SearchValue)
      object = ((SearchValue)object).getValue();
    setCurrentValue(object);
  }
  
  /**
  * Sets the actual search value for this parameter.
  *
  * This set method will be called from the picklist and
  * the individual prompt fields.  Strings are trimmed, blank
  * strings become null, and numeric types are parsed.
  *
  * @param value The value to set as the parameter value.
  */
  public void setCurrentValue(Object value)
  {
    // Strings are trimmed and parsed by the held type. For example, " 42 " for a NUMBER becomes
    // the Long 42. Text that does not parse makes Long.parseLong or the BigDecimal constructor
    // throw NumberFormatException.
    if (value instanceof String)
    {
      String stringValue = ((String)value).trim();
      if (stringValue.length() == 0)
      {
        value = null;
      }
      else if (currentValue.getSearchValueType() == SearchValue.Type.NUMBER)
      {
        value = Long.parseLong(stringValue);
      }
      else if (currentValue.getSearchValueType() == SearchValue.Type.DECIMAL)
      {
        value = new BigDecimal(stringValue);
      }
      else
      {
        value = stringValue;
      }
    }
    // For DATETIME, any Date is rewrapped as a Timestamp. A non-null value that is not a Date
    // raises ClassCastException.
    if (currentValue.getSearchValueType() == SearchValue.Type.DATETIME)
    {
      if (value != null)
        currentValue.setValue(new Timestamp(((Date)value).getTime()));          
      else
        currentValue.setValue(value);
    }
    else
      currentValue.setValue(value);
  }

  /**
   * Determines if the operator field for this parameter will
   * be a picklist (true) or just text (false).  This is determined
   * by the number of operators in the parameter definition
   * (more than one = picklist).
   *
   * @return True if there are more than 1 operators for this
   *         parameter.
   */
  public boolean isOperatorPicklist()
  {
    // One operator is shown as fixed text, and two or more as a picklist.
    return parameterDefinition.getPossibleOperators().size() > 1;
  }

  /**
   * Determines whether or not this parameter is read-only.
   *
   * @return True if the parameter is read only, false if not.
   */
  @Override
  public boolean isReadOnly()
  {
    return parameterDefinition.isReadOnly();
  }
  
  /**
   * Gets the prompt text for this parameter.
   *
   * @return A string containing the prompt value for this parameter.
   */
  public String getPrompt()
  {
    return parameterDefinition.getPrompt();
  }

  public String getPromptDesc()
  {
    StringBuffer sb = new StringBuffer();
    // Required prompts get the resource string for "required" in front, separated by a space.
    if (parameterDefinition.isRequired())
    {
      sb.append(getResourceStrings().getUserSearchString("SEARCH_FORM_VALUE_REQ"));
      sb.append(" ");
    }

    sb.append(parameterDefinition.getPrompt());

    return sb.toString();
  }
  
  /**
   * Gets the boilerplate text describing the operator used with this parameter.
   *
   * @return A string describing the operator (and the prompt).
   */
  public String getOperatorDesc()
  {
    ResourceStrings res = getResourceStrings();
    StringBuffer sb = new StringBuffer();
    // With an operator picklist, the text is the prompt followed by the operator label in
    // parentheses. Otherwise it is just the read-only operator label.
    if (isOperatorPicklist())
    {
      sb.append(getPromptDesc());
      sb.append(" ").append(res.getCommonString("PARENTHESIS_OPEN"));
      sb.append(res.getUserSearchString("SEARCH_FORM_OP"));
      sb.append(res.getCommonString("PARENTHESIS_CLOSE"));
    }
    else
    {
      sb.append(res.getUserSearchString("SEARCH_FORM_RO"));
      sb.append(" ").append(res.getUserSearchString("SEARCH_FORM_OP"));
    }
    return sb.toString();
  }

  /**
   * Gets the boilerplate text describing the value field used with this parameter.
   *
   * @return A string describing the value field (and the prompt).
   */
  public String getValueDesc()
  {
    ResourceStrings res = getResourceStrings();
    StringBuffer sb = new StringBuffer(getPromptDesc());
    sb.append(" ").append(res.getCommonString("PARENTHESIS_OPEN"));
    if (parameterDefinition.isReadOnly())
    {
      sb.append(res.getUserSearchString("SEARCH_FORM_RO"));
      sb.append(" ");
    }

    if (isPicklistEnabled())
    {
      sb.append(res.getUserSearchString("SEARCH_FORM_PICKLIST"));
    }
    else
    {
      String type = null;
      // The key is built from the enum name, for example SEARCH_VALUE_TYPE_DATE for a DATE value.
      // A missing key falls back to the generic value label.
      type = res.getSearchString("SEARCH_VALUE_TYPE_"+getSearchValueType().toString());
      if(type == null)
      {
        type = res.getUserSearchString("SEARCH_FORM_VALUE");
      }
      sb.append(type);
    }
    sb.append(res.getCommonString("PARENTHESIS_CLOSE"));

    return sb.toString();
  }

  /**
   * Validates the user-supplied value for this parameter.
   *
   * @return Always true; every value is accepted.
   */
  public boolean isUserValueValid()
  {
    return true;
  }

  // Returns the operator choices for this parameter
  public ArrayList<SelectItem> getOperators()
  {
    return possibleOperators;
  }

  /**
   * Get the operator text value for this parameter.
   *
   * @return A String corresponding to the operator text to prompt the user.
   */
  public String getOperatorText()
  {
    String operatorText = parameterDefinition.getOperatorText();
    if (operatorText == null || operatorText.length() == 0)
    {
      operatorText = SearchOperatorStrings.getUserOperatorTextValue(currentlySelectedOperator,
                                                                    getResourceStrings());
    }
    return operatorText;
  }

  /**
   * Returns the currently selected operator for this parameter.
   *
   * @return The currently selected operator from the list of valid operators.
   */
  public Search.Operator getSelectedOperator()
  {
    return currentlySelectedOperator;
  }

  /**
   * Sets the operator for this parameter.
   *
   * This is the selection for the operator picklist that is drawn next to each
   * parameter on a search and parameterized search form.
   *  
   * @param selectedOperator The new currently selected operator.
   */
  public void setSelectedOperator(Search.Operator selectedOperator)
  {
    currentlySelectedOperator = selectedOperator;
  }

  /**
   * Allows the user to leave the picklist blank.  Only optional parameters can
   * be unselectable.
   *
   * @return null if the parameter is required, non-null if it's optional.
   */
  public String getUnselectable()
  {
    String unselectable = " ";
    // A single space, not null, is what marks the picklist as allowing an empty choice.
    if (parameterDefinition.isRequired())
      unselectable = null;

    return unselectable;
  }

  /**
   * Clone a parameter bean with the current value and selected operator.
   *
   * @return The new object, a clone of this one.
   */
  @Override
  public ParameterBean clone()
  {
    // Reruns the constructor with the current value and operator, so its rules apply again. An
    // operator already mapped to a text variant passes through unchanged, and a CURRENTUSER value
    // is refilled with the current user's name.
    return new ParameterBean(parameterDefinition,
                             currentValue,
                             currentlySelectedOperator);
  }

  /**
   * Two nulls are equal, and one null is not. If either id is 0, the names are compared ignoring
   * case: for example, (0, "Invoices") matches (12, "invoices"). Otherwise only the ids are
   * compared.
   */
  public static boolean compareNameIds(NameId lhs, NameId rhs)
  {
    if (lhs == null || rhs == null)
    {
      return lhs == null && rhs == null;
    }

    if ((lhs.getId() == 0) || (rhs.getId() == 0))
    {
      if (lhs.getName() == null || rhs.getName() == null)
      {
        return lhs.getName() == null && rhs.getName() == null;
      }

      return (lhs.getName().compareToIgnoreCase(rhs.getName()) == 0);
    }

    return lhs.getId() == rhs.getId();
  }

  public int getMaxFieldLength()
  {
    return 255;
  }

  public void validateDecimalValue(FacesContext facesContext, UIComponent uiComponent, Object value)
    throws ValidatorException
  {
    // The value is checked against its own scale, read from the parsed BigDecimal. A non-numeric
    // value throws NumberFormatException from the parse rather than ValidatorException.
    if (value != null)
    {
      String valueAsString = value.toString();
      BigDecimal validateDecimal = new BigDecimal(valueAsString);
      
      validateFieldDecimalValue(validateDecimal.scale(), validateDecimal);     
    }
  }

  /**
   * Returns a unique rowKey for this table
   *
   * @return hashcode() value for this bean
   */
  public Integer getRowKey()
  {
    // The key is only as stable as the hashCode the class inherits.
    return hashCode();
  }
  
  // For TEXT parameters, maps EQUAL/NOT_EQUAL to their text variants
  private Search.Operator updateSearchOperator(Search.Operator operator)
  {
      Search.Operator updatedSearchOperator = operator;
      // Reads the definition's default type, not the current value's, so the definition's default
      // value must be non-null.
      boolean textField = SearchValue.Type.TEXT == parameterDefinition.getDefaultValue().getSearchValueType();
      if (textField)
      {
        if (Search.Operator.EQUAL == operator)
        {
          updatedSearchOperator = Search.Operator.EQUAL_TEXT;
          // Records that a mapping took place, so revertOperator knows to undo it. Once set, the
          // flag is never cleared.
          containsUpdatedOperator = true;
        }
        else if (Search.Operator.NOT_EQUAL == operator)
        {
          updatedSearchOperator = Search.Operator.NOT_EQUAL_TEXT;
          containsUpdatedOperator = true;
        }

      }
      return updatedSearchOperator;
     }
  
    // Undoes the mapping done by updateSearchOperator
    private Search.Operator revertOperator(Search.Operator operator) 
    {
        Search.Operator revertedSearchOperator = operator;
        // When no mapping took place, even a text operator is passed through as it is.
        if(containsUpdatedOperator)
        {
          if (Search.Operator.EQUAL_TEXT == operator)
            revertedSearchOperator = Search.Operator.EQUAL;
          else if (Search.Operator.NOT_EQUAL_TEXT == operator)
            revertedSearchOperator = Search.Operator.NOT_EQUAL;
          }
        return revertedSearchOperator;
    }
  
  private SearchParameter parameterDefinition;

  /**
   * Holds the already mapped operators, each labelled through SearchOperatorStrings.
   */
  private ArrayList<SelectItem> possibleOperators = new ArrayList<SelectItem>();
  // The current value of the parameter
  private SearchValue currentValue;
  // The currently selected operator
  private Search.Operator currentlySelectedOperator;

  /**
   * Filled only from a non-empty picklist, and left empty otherwise.
   */
  private ArrayList<SelectItem> possibleValues = new ArrayList<SelectItem>();
  // Does this parameter use a picklist?
  private boolean picklistEnabled = false;
  
  // Whether an operator was mapped to its text variant
  private boolean containsUpdatedOperator = false;
}
