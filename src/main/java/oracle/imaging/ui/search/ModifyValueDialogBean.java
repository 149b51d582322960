/*
 * Backs the dialog that edits one condition value in the search builder. It holds the value being
 * edited, the chosen kind of value (static, new parameter, saved parameter, current user or
 * relative date) and the two selection lists the dialog shows. The constructor gets either a field
 * definition or a search property, and both lists are built from whichever one is set.
 * initParameterList must run before initValueTypeList, because the PARAM choice is offered only
 * when the filtered parameter list is not empty. Each typed getter returns a value only when the
 * held SearchValue has that type, and each setter replaces the held value with a new one of its
 * own type, so the setter called last decides the type.
 */
package oracle.imaging.ui.search;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.FieldType;
import oracle.imaging.Search;
import oracle.imaging.Search.ParameterDefinition;
import oracle.imaging.SearchValue;
import oracle.imaging.SearchValue.Type;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.resources.ResourceStrings;
import oracle.imaging.ui.search.SearchBuilderCondition.DialogValueType;

/**
 * This is the managed bean of the modify value dialog
 */
public class ModifyValueDialogBean extends ImagingADFBean 
{
  /**
   * Non-null only when a field value is being edited. It sets the decimal scale and decides which
   * value kinds and which parameters the dialog offers.
   */
  private FieldDefinition         fieldDefinition;
  /**
   * Non-null only when a search property is being edited. It is consulted only where
   * fieldDefinition is null, or alongside it in the parameter filter.
   */
  private Search.Condition.Property searchProperty;
  /**
   * Never changed in place: each typed setter and setDialogValueType swaps in a new SearchValue.
   * getDialogSearchValue hands out whichever object was stored last.
   */
  private SearchValue             dialogSearchValue;
  private ParameterDefinition     dialogSelectedParameter;
  private DialogValueType         dialogValueType;
  private String                  dialogNewParameterName;
  private SearchValueConverter    searchValueConverter;
  
  /**
   * Each item's value is the ParameterDefinition itself and its label is the parameter name, so a
   * selection binds straight to dialogSelectedParameter.
   */
  private ArrayList<SelectItem>   parameterList = new ArrayList<SelectItem>();
  private ArrayList<SelectItem>   valueTypesList = new ArrayList<SelectItem>();
  
  /**
   * The two init calls at the end depend on the fields set above, so those assignments must come
   * first. The parameter list must also be built before the value type list.
   */
  ModifyValueDialogBean(DialogValueType valueType, 
                        SearchValue value, 
                        List<ParameterDefinition> availableParameters, 
                        Search.Condition.Property searchProperty,
                        FieldDefinition fieldDef,
                        ParameterDefinition selectedParm)
  {
    dialogValueType = valueType;
    dialogSearchValue = value;
    
    // get the search value converter object, used to convert the values to and from string
    searchValueConverter = new SearchValueConverter(getUserLocale(), getResourceStrings(), getUserTimeZone());

    // Field definition is set only when we are editing the field value
    fieldDefinition = fieldDef;

    // Search property is set only when we are editing the property value
    this.searchProperty = searchProperty;

    dialogSelectedParameter = selectedParm;
    
    // initialize the saved parameter list
    initParameterList(availableParameters);
    
    // init the value types used in the type SelectOne control
    initValueTypeList();
  }
  
  public String getDialogNewParameterName()
  {
    return dialogNewParameterName;
  }

  public void setDialogNewParameterName(String newParameterName)
  {
    dialogNewParameterName = newParameterName;
  }

  public Date getSearchValueDate()
  {
    // The type check guards the cast. A value of any other type, or no value, makes the date
    // control show empty.
    if (dialogSearchValue != null && dialogSearchValue.getSearchValueType() == Type.DATE)
      return (Date)dialogSearchValue.getValue();

    return null;
  }

  public void setSearchValueDate(Date date)
  {
    // The value becomes DATE whatever its type was before, even when date is null.
    dialogSearchValue = new SearchValue(Type.DATE, date);
  }
  
  public Timestamp getSearchValueDateTime()
  {
    if (dialogSearchValue != null && dialogSearchValue.getSearchValueType() == Type.DATETIME)
      return (Timestamp)dialogSearchValue.getValue();

    return null;
  }

  public void setSearchValueDateTime(Timestamp timestamp)
  {
    dialogSearchValue = new SearchValue(Type.DATETIME, timestamp);
  }

  /**
   * Returns 0 when a property rather than a field is being edited.
   */
  public int getSearchValueScale()
  {
    int valueScale = 0;
    if (fieldDefinition != null)
    {
      valueScale = fieldDefinition.getScale(); 
    }
    return valueScale;
  }
  
  public String getSearchValueText()
  {
    if (dialogSearchValue != null && dialogSearchValue.getSearchValueType() == Type.TEXT)
    {
      String searchStringValue = (String)dialogSearchValue.getValue();
      // A TEXT value holding null is shown as an empty string, so the input never displays null.
      return searchStringValue == null ? "" : searchStringValue; 
    }

    return "";
  }

  public void setSearchValueText(String searchValueText)
  {
    dialogSearchValue = new SearchValue(Type.TEXT, searchValueText);
  }

  /**
   * The relative offset is stored as an Integer. ParameterBean later adds it to today as a number
   * of days. When absent it reads as 0, meaning today.
   */
  public int getSearchValueNow()
  {
    if (dialogSearchValue != null && dialogSearchValue.getSearchValueType() == Type.RELATIVEDATE)
    {
      Integer searchIntegerValue = (Integer)dialogSearchValue.getValue();
      return searchIntegerValue == null ? 0 : searchIntegerValue; 
    }

    return 0;
  }

  public void setSearchValueNow(int searchValueNow)
  {
    // The int is autoboxed to Integer, the type the relative-date getters cast back to.
    dialogSearchValue = new SearchValue(Type.RELATIVEDATE, searchValueNow);
  }

  public int getSearchValueNowDateTime()
  {
    if (dialogSearchValue != null && dialogSearchValue.getSearchValueType() == Type.RELATIVEDATETIME)
    {
      Integer searchIntegerValue = (Integer)dialogSearchValue.getValue();
      return searchIntegerValue == null ? 0 : searchIntegerValue; 
    }

    return 0;
  }

  public void setSearchValueNowDateTime(int searchValueNow)
  {
    dialogSearchValue = new SearchValue(Type.RELATIVEDATETIME, searchValueNow);
  }

  public int getSearchValueNumber()
  {
    if (dialogSearchValue != null && dialogSearchValue.getSearchValueType() == Type.NUMBER)
    {
      Integer searchIntegerValue = (Integer)dialogSearchValue.getValue();
      return searchIntegerValue == null ? 0 : searchIntegerValue; 
    }

    return 0;
  }
  
  public void setSearchValueNumber(int searchValueNumber)
  {
    dialogSearchValue = new SearchValue(Type.NUMBER, searchValueNumber);
  }
  
  public BigDecimal getSearchValueDecimal()
  {
    if (dialogSearchValue != null && dialogSearchValue.getSearchValueType() == Type.DECIMAL)
      return (BigDecimal)dialogSearchValue.getValue();

    return null;
  }

  public void setSearchValueDecimal(BigDecimal searchValueDecimal)
  {
    // Unlike getSearchValueScale, this reads fieldDefinition with no null check, so it needs a
    // field value to be under edit. The validation runs before the held value is replaced.
    validateFieldDecimalValue(fieldDefinition.getScale(), searchValueDecimal);
    dialogSearchValue = new SearchValue(Type.DECIMAL, searchValueDecimal);
  }

  public String getSearchValueAsString()
  {
    // Left null for properties, so the converter gets no scale at all, while getSearchValueScale
    // reports 0 in that case.
    Integer scale = null;
    if (fieldDefinition != null)
    {
      scale = fieldDefinition.getScale();
    }
    
    return searchValueConverter.getSearchValueAsString(dialogSearchValue,
                                                       dialogValueType,
                                                       scale,
                                                       dialogSelectedParameter);
    
  }

  public SearchValue getDialogSearchValue()
  {
    return dialogSearchValue;
  }
  
  public void setDialogSelectedParameter(ParameterDefinition selParm)
  {
    dialogSelectedParameter = selParm;
  }
  
  public ParameterDefinition getDialogSelectedParameter()
  {
    return dialogSelectedParameter;
  }
  
  public void setDialogValueType(DialogValueType dvt)
  {
    dialogValueType = dvt;
    
    // Only CURRENTUSER resets the value, to one with no payload, because the user is resolved
    // later. ParameterBean fills in the current user's name. Other kinds keep the value already
    // held.
    if(dialogValueType == DialogValueType.CURRENTUSER)
        dialogSearchValue = new SearchValue(Type.CURRENTUSER, null);
  }
  
  public DialogValueType getDialogValueType()
  {
    return dialogValueType;
  }
  
  public void selectorValueChanged(ValueChangeEvent vce)
  {
    setDialogValueType((DialogValueType)vce.getNewValue());
    // Jumps straight to the render phase, so the dialog redraws with the inputs for the new kind
    // without validating or updating the other fields on the page.
    FacesContext.getCurrentInstance().renderResponse();
  }
  
  public ArrayList<SelectItem> getValueTypesList()
  {
    return valueTypesList;
  }
  
 // gather value type list
 // static, new parameter, parameter (only if a matching one exists), and current user
 // or relative date depending on the field type or search property
 private void initValueTypeList()
 {
     ResourceStrings resourceStrings = getResourceStrings();

     // clean up the previous list
     valueTypesList.clear();
     // STATIC and NEWPARAM are always offered, whatever is being edited.
     valueTypesList.add(new SelectItem(DialogValueType.STATIC,
                                       resourceStrings.getSearchString("MODIFY_VALUE_TYPE_STATIC")));

     valueTypesList.add(new SelectItem(DialogValueType.NEWPARAM,
                                       resourceStrings.getSearchString("MODIFY_VALUE_TYPE_NEW_PARAM")));

     // Depends on initParameterList having already filtered parameterList.
     if(! parameterList.isEmpty())
         valueTypesList.add(new SelectItem(DialogValueType.PARAM,
                                           resourceStrings.getSearchString("MODIFY_VALUE_TYPE_PARAM")));
     // A field definition wins over a search property. For example, a DATETIME field adds only
     // RELATIVEDATE, and a NUMBER or DECIMAL field adds nothing beyond the base choices.
     if (fieldDefinition != null)
     {
       FieldType fieldType = fieldDefinition.getType();
       if (fieldType == FieldType.TEXT)
       {
           // CURRENTUSER is available only for a TEXT field
           valueTypesList.add(new SelectItem(DialogValueType.CURRENTUSER,
                                             resourceStrings.getSearchString("SEARCH_VALUE_TYPE_CURRENTUSER")));
       }
       else if(fieldType == FieldType.DATE)
       {
           // RELATIVEDATE is available for a DATE field
           valueTypesList.add(new SelectItem(DialogValueType.RELATIVEDATE,
                                   resourceStrings.getSearchString("SEARCH_VALUE_TYPE_RELATIVEDATE")));
       }
       else if(fieldType == FieldType.DATETIME)
       {
           // RELATIVEDATE is also offered for a DATETIME field
           valueTypesList.add(new SelectItem(DialogValueType.RELATIVEDATE,
                   resourceStrings.getSearchString("SEARCH_VALUE_TYPE_RELATIVEDATE")));
       }
     }
     else if (searchProperty != null)
     {
       // Among properties, only CREATE_DATE and CREATED_BY_NAME add an extra choice. Every other
       // property gets just the base ones.
       if (Search.Condition.Property.CREATE_DATE.equals(searchProperty))
       {
         valueTypesList.add(new SelectItem(DialogValueType.RELATIVEDATE,
                                           resourceStrings.getSearchString("SEARCH_VALUE_TYPE_RELATIVEDATE")));
       }
       else if (Search.Condition.Property.CREATED_BY_NAME.equals(searchProperty))
       {
         valueTypesList.add(new SelectItem(DialogValueType.CURRENTUSER,
                                           resourceStrings.getSearchString("SEARCH_VALUE_TYPE_CURRENTUSER")));
       }
     }
   }

  // fills a list with only the parameters whose default value type matches the field or search property
  private void initParameterList(List<ParameterDefinition> parameters) 
  {
    boolean matchingTypeFound;

    // Cleared so that a second call rebuilds the list rather than appending duplicates.
    parameterList.clear();

    for (ParameterDefinition paramDef: parameters) 
    {
      matchingTypeFound = false;
      SearchValue defaultValue = paramDef.getDefaultValue();
      // A parameter without a default value has no known type, so it is never offered.
      if (defaultValue != null)
      {
        switch (defaultValue.getSearchValueType()) 
        {
        // TEXT and CURRENTUSER defaults both match a TEXT field, or the CREATED_BY_NAME or
        // UCMDOCUMENTID property.
        case TEXT:
        case CURRENTUSER:
          matchingTypeFound =
              (fieldDefinition != null && FieldType.TEXT.equals(fieldDefinition.getType())) ||
              (searchProperty != null && Search.Condition.Property.CREATED_BY_NAME.equals(searchProperty)) ||
              (searchProperty != null && Search.Condition.Property.UCMDOCUMENTID.equals(searchProperty));
          break;
        // NUMBER defaults match a NUMBER field or the BATCHID property.
        case NUMBER:
          matchingTypeFound = 
              (fieldDefinition != null && FieldType.NUMBER.equals(fieldDefinition.getType())) ||
              (searchProperty != null && Search.Condition.Property.BATCHID.equals(searchProperty));
                               
          break;
        // DECIMAL defaults match only a DECIMAL field. No property accepts them.
        case DECIMAL:
          matchingTypeFound = 
              (fieldDefinition != null && FieldType.DECIMAL.equals(fieldDefinition.getType()));
          break;
        case DATE:
          matchingTypeFound = 
              (fieldDefinition != null && FieldType.DATE.equals(fieldDefinition.getType())) ||
              (searchProperty != null && Search.Condition.Property.CREATE_DATE.equals(searchProperty));
          break;
        case DATETIME:
          matchingTypeFound = 
              (fieldDefinition != null && FieldType.DATETIME.equals(fieldDefinition.getType())) ||
              (searchProperty != null && Search.Condition.Property.CREATE_DATE.equals(searchProperty));
          break;
        // A relative date fits both date field types. For example, a parameter defaulting to
        // RELATIVEDATE appears for a DATE field, a DATETIME field or the CREATE_DATE property.
        case RELATIVEDATE:
          matchingTypeFound =
              (fieldDefinition != null && 
               (FieldType.DATE.equals(fieldDefinition.getType()) ||
                FieldType.DATETIME.equals(fieldDefinition.getType()))) ||
              (searchProperty != null && Search.Condition.Property.CREATE_DATE.equals(searchProperty));
          break;
        // Any other default type, such as RELATIVEDATETIME, leaves the flag false, so that
        // parameter is never listed.
        default:
          break;
        }
        if (matchingTypeFound) 
        {
          parameterList.add(new SelectItem(paramDef, paramDef.getName()));
        }
      }
    }
  }

  public ArrayList<SelectItem> getParameterList() 
  {
    return parameterList;
  }
}
