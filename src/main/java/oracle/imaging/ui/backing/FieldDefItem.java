/*
 * Backs the UI for editing one field definition: its name, type, required and indexed flags,
 * default value and picklist, all applied to the object that Persistence.copyObj returns for the
 * definition passed in. Edits to the default and the picklist are staged in two scratch fields,
 * workingDefault and workingPickList. Popup fetch listeners reset them, the typed getters and
 * setters change them, and dialog listeners write them back to the definition only on an OK
 * outcome. Picklist entry goes through per-type toolbar values, which are checked for blank and
 * duplicate input before being added to or changed in the working list. The object shared with the
 * page is theAppState, which supplies locale, time zone, sorting, the picklist table, popups and
 * the list of sibling fields.
 */
package oracle.imaging.ui.backing;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.PickList;
import oracle.imaging.TypedValue;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Persistence;
import oracle.imaging.ui.common.NlsHelpers;
import oracle.imaging.ui.resources.ResourceStrings;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.SortableModel;

public class FieldDefItem
{
  public FieldDefItem(Application.FieldDefinition fieldDef,
                      ApplicationState appState)
  {
    try
    {
      // If Persistence.copyObj fails, its checked ImagingException is rethrown wrapped in an
      // unchecked RuntimeException, so construction either yields a usable definition or fails
      // outright.
      theFieldDef = 
          (Application.FieldDefinition)Persistence.copyObj(fieldDef,
                                                           Application.FieldDefinition.class);
    }
    catch (ImagingException e)
    {
      throw new RuntimeException(e);
    }
    
    theAppState = appState;
    // A new item starts as not established, which lets getAllowTypeChange return true while there
    // is no picklist and no default.
    establishedField = false;
  }
  
  private String getDefaultText()
  {
    return "";
  }
  
  private String getPicklistText()
  {
    return "";
  }

  public void setPicklistTable(RichTable newPicklistTable)
  {
    picklistTable = newPicklistTable;
  }

  public RichTable getPicklistTable()
  {
    return picklistTable;
  }

  public Application.FieldDefinition getFieldDefinition()
  {
    return theFieldDef;
  }

  // name
  public String getFieldName()
  {
    return theFieldDef.getName();
  }

  public void setFieldName(String value)
  {
    theFieldDef.setName(value.trim());
  }

  public String getDefaultFormFacet()
  {
    // Picks which form facet shows the default editor: "PICKLIST" when the definition has at least
    // one picklist entry, otherwise "NOPICKLIST"; null only when no definition is held.
    if (theFieldDef != null)
    {
      if (getHasPicklist())
        return "PICKLIST";
      else
        return "NOPICKLIST";
    }
    return null;
  }

  public String getFacetTypeName()
  {
    String typeName = null;
    if (theFieldDef != null)
    {
      // Any type outside these five cases leaves typeName null, and the caller then gets no facet
      // name.
      switch (theFieldDef.getType())
      {
      case TEXT:
        typeName = "TEXT";
        break;
      case DECIMAL:
        typeName = "DECIMAL";
        break;
      case NUMBER:
        typeName = "NUMBER";
        break;
      case DATE:
        typeName = "DATE";
        break;
      case DATETIME:
        typeName = "DATETIME";
        break;
      }
    }
    return typeName;
  }

  // indexed
  public boolean getIndexed()
  {
    return theFieldDef.isIndexed();
  }

  public void setIndexed(boolean value)
  {
    theFieldDef.setIndexed(value);
  }

  // required
  public boolean getRequired()
  {
    return theFieldDef.isRequired();
  }

  public void setRequired(boolean value)
  {
    theFieldDef.setRequired(value);
  }
  
  // established field
  public boolean getEstablishedField()
  {
    return establishedField;
  }
  
  public void setEstablishedField(boolean value)
  {
    establishedField = value;
  }

  // default
  private Map<Integer, TypedValue> defaultValuesByIndex =
      new HashMap<Integer, TypedValue>();

  /**
   * Rebuilds the index-to-value map on every call, so getDefaultValueByIndex and
   * setDefaultValueByIndex only see the entries listed by the most recent call to this method.
   */
  public ArrayList<SelectItem> getDefaultSelectValues()
  {
    defaultValuesByIndex.clear();
    ArrayList<SelectItem> selectItems = new ArrayList<SelectItem>();
    Locale locale = theAppState.getUserLocale();
    String language = locale.getLanguage();
    
    // Indexes start at 1 and follow the sorted order; a sorted list of three values yields select
    // items keyed 1, 2 and 3.
    Integer index = new Integer(1);
    for ( TypedValue theValue : theAppState.getSortedPickList(theFieldDef.getPickList()) )
    {
      // TEXT and NUMBER fall through the switch and keep the plain string value as their label.
      String selectText = theValue.getStringValue();
      switch(theFieldDef.getType())
      {
        case DECIMAL:
        {
          BigDecimal selectValue = (BigDecimal)theValue.getValue();
          selectText =
              NlsHelpers.convertDecimalToString(theAppState.getUserLocale(),
                                         selectValue,
                                         theFieldDef.getScale());
          break;
        }
        case DATE:
        {
          Date selectValue = (Date)theValue.getValue();
          // Korean-language users get a fixed pattern of year, unpadded month and unpadded day
          // separated by ". "; every other locale is formatted through NlsHelpers with the user's
          // time zone.
          if (Locale.KOREA.getLanguage().equals(language) ||
              Locale.KOREAN.getLanguage().equals(language)) {
              
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy. M. d", locale);
            dateFormat.setTimeZone(theAppState.getUserTimeZone());
            selectText = dateFormat.format(selectValue);
          }
          else {
            selectText =
                NlsHelpers.convertDateToString(theAppState.getUserLocale(),
                                        theAppState.getUserTimeZone(),
                                        selectValue, 1);
          }
          break;
        }
        case DATETIME:
        {
          Date selectValue = (Date)theValue.getValue();
          if (Locale.KOREA.getLanguage().equals(language) || 
              Locale.KOREAN.getLanguage().equals(language)) {
            
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy. M. d HH:mm:ss", locale);
            dateFormat.setTimeZone(theAppState.getUserTimeZone());
            selectText = dateFormat.format(selectValue);
          }
          else {
            selectText =
                NlsHelpers.convertDateTimeToString(theAppState.getUserLocale(),
                                            theAppState.getUserTimeZone(),
                                            selectValue,
                                            1,
                                            2);
          }
          break;
        }
      }
      selectItems.add(new SelectItem(index,selectText));
      defaultValuesByIndex.put(index,theValue);
      index++;
    }
    
    return selectItems;
  }

  /**
   * Maps the current default back to its select-item index by case-insensitive string comparison
   * against the map filled by getDefaultSelectValues. It returns null when there is no default or
   * when no listed entry matches.
   */
  public Integer getDefaultValueByIndex()
  {
    TypedValue defaultVal = getDefaultAsTypedValue();
    if ( defaultVal == null)
    {
      return null;
    }
    for ( Integer key : defaultValuesByIndex.keySet() )
    {
      TypedValue checkVal = defaultValuesByIndex.get(key);
      if ( checkVal.getStringValue()
                   .equalsIgnoreCase(defaultVal.getStringValue()))
      {
        return key;
      }
    }
    return null;
  }

  /**
   * An index that is null or unknown to the map clears the default for the current field type,
   * through the setter of that type.
   */
  public void setDefaultValueByIndex(Integer index)
  {
    Object value = null;
    if (index != null)
    {
      TypedValue selectedVal = defaultValuesByIndex.get(index);
      if ( selectedVal != null )
      {
        value = selectedVal.getValue();
      }
    }
    if ( value == null )
    {
      switch(theFieldDef.getType())
      {
        case TEXT:
          setTextDefault(null);
          break;
        case DECIMAL:
          setDecimalDefault(null);
          break;
        case NUMBER:
          setNumberDefault(null);
          break;
        case DATE:
          setDateDefault(null);
          break;
        case DATETIME:
          setDateTimeDefault(null);
          break;
      }
    } else
    {
      switch(theFieldDef.getType())
      {
        case TEXT:
        {
          setTextDefault(value.toString());
          break;
        }
        case DECIMAL:
        {
          BigDecimal setValue = (BigDecimal)value;
          setDecimalDefault(setValue);
          break;
        }
        case NUMBER:
        {
          // Parsing through toString accepts a stored Integer or Long alike; for example, Integer
          // 7 becomes "7" and then Long 7.
          Long setValue = Long.valueOf(value.toString());
          setNumberDefault(setValue);
          break;
        }
        case DATE:
        {
          Date setValue = (Date)value;
          setDateDefault(setValue);
          break;
        }
        case DATETIME:
        {
          Timestamp setValue = (Timestamp)value;
          setDateTimeDefault(setValue);
          break;
        }
      }
    }
  }

  /** Text Field Type */
  public String getTextDefault()
  {
    // The same workingDefault slot serves all five types; when it is unset or holds another type,
    // it is seeded again from the definition's default, or from an empty string when there is
    // none.
    if (workingDefault == null || workingDefault.getType() != FieldType.TEXT)
    {
      if (theFieldDef.getDefaultValue() == null)
      {
        workingDefault = new TypedValue(FieldType.TEXT,getDefaultText());
      } else
      {
        workingDefault = new TypedValue(FieldType.TEXT,
                                        theFieldDef.getDefaultValue());
      }
    }
    return workingDefault.getValue() == null ? getDefaultText() : 
           (String)workingDefault.getValue();
  }

  public ArrayList<SelectItem> getTextDefaultSelectValues()
  {
    ArrayList<SelectItem> selectItems = new ArrayList<SelectItem>();
    for (TypedValue theValue : theFieldDef.getPickList() )
    {
      String selectValue = theValue.getStringValue();
      selectItems.add(new SelectItem(selectValue));
    }

    return selectItems;
  }

  /**
   * A value made only of whitespace is stored as null, so a blank text box clears the default
   * rather than saving spaces.
   */
  public void setTextDefault(String value)
  {
    if ((value != null) && (value.trim().length() == 0))
      value = null;
    // Changes the existing TEXT value in place when possible; a slot of another type is replaced,
    // which drops its old value.
    if (workingDefault != null &&
        workingDefault.getType() == FieldType.TEXT)
      workingDefault.setValue(value);
    else
      workingDefault = new TypedValue(FieldType.TEXT,value);
  }

  /** Number Field Type */
  public Long getNumberDefault()
  {
    // Without a stored default the slot is seeded with Integer 0, and the return path converts
    // through toString into a Long, so callers always get a Long and never null.
    if (workingDefault == null || workingDefault.getType() != FieldType.NUMBER)
    {
      if (theFieldDef.getDefaultValue() == null)
      {
        workingDefault = new TypedValue(FieldType.NUMBER, new Integer(0));
      } else
      {
        workingDefault = new TypedValue(FieldType.NUMBER,
                                        theFieldDef.getDefaultValue());
      }

    }
  return workingDefault.getValue() == null ? new Long(0) :
           Long.valueOf(workingDefault.getValue().toString());
  }

  public ArrayList<SelectItem> getNumberDefaultSelectValues()
  {
    ArrayList<SelectItem> selectItems = new ArrayList<SelectItem>();

    for ( TypedValue theValue : theFieldDef.getPickList() )
    {
      Long selectValue = Long.valueOf(theValue.getValue().toString());
      String selectText =
          NlsHelpers.convertLongToString(theAppState.getUserLocale(),
                                        selectValue);
      selectItems.add(new SelectItem(selectValue,selectText));
    }

    return selectItems;
  }

  public void setNumberDefault(Long value)
  {
    if (workingDefault != null &&
        workingDefault.getType() == FieldType.NUMBER)
      workingDefault.setValue(value);
    else
      workingDefault = new TypedValue(FieldType.NUMBER,value);
  }

  /** Decimal Field Type */
  public BigDecimal getDecimalDefault()
  {
    // Seeds with BigDecimal 0 when the definition has no default; a null value in the slot also
    // reads back as 0.
    if (workingDefault == null || workingDefault.getType() != FieldType.DECIMAL)
    {
      if (theFieldDef.getDefaultValue() == null)
      {
        workingDefault = new TypedValue(FieldType.DECIMAL,new BigDecimal(0));
      } else
      {
        workingDefault = new TypedValue(FieldType.DECIMAL,
                                        theFieldDef.getDefaultValue());
      }
    }
    return workingDefault.getValue() ==  null ? new BigDecimal(0) : 
            (BigDecimal)workingDefault.getValue();
  }

  public ArrayList<SelectItem> getDecimalDefaultSelectValues()
  {
    ArrayList<SelectItem> selectItems = new ArrayList<SelectItem>();

    for ( TypedValue theValue : theFieldDef.getPickList() )
    {
      BigDecimal selectValue = (BigDecimal)theValue.getValue();
      String selectText =
        NlsHelpers.convertDecimalToString(theAppState.getUserLocale(),
                                          selectValue,
                                          theFieldDef.getScale());
      selectItems.add(new SelectItem(selectValue,selectText));
    }

    return selectItems;
  }

  public void setDecimalDefault(BigDecimal value)
  {
    if (workingDefault != null &&
        workingDefault.getType() == FieldType.DECIMAL)
      workingDefault.setValue(value);
    else
      workingDefault = new TypedValue(FieldType.DECIMAL,value);
  }

  /** Date Field Type */
  public Date getDateDefault()
  {
    // With no stored default the date defaults to the current date in the user's time zone and
    // locale, as produced by getNowDate.
    if (workingDefault == null || workingDefault.getType() != FieldType.DATE)
    {
      if (theFieldDef.getDefaultValue() == null)
      {
        workingDefault = new TypedValue(FieldType.DATE,getNowDate());
      } else
      {
        workingDefault = new TypedValue(FieldType.DATE,
                                        theFieldDef.getDefaultValue());
      }
    }
    return workingDefault.getValue() == null ? getNowDate() : (Date)workingDefault.getValue();
  }

  /** DateTime Field Type */
  public Timestamp getDateTimeDefault()
  {
    // Same pattern as getDateDefault, but it seeds with the current date-time from getNowDateTime.
    if (workingDefault == null || workingDefault.getType() != FieldType.DATETIME)
    {
      if (theFieldDef.getDefaultValue() == null)
      {
        workingDefault = new TypedValue(FieldType.DATETIME,getNowDateTime());
      } else
      {
        workingDefault = new TypedValue(FieldType.DATETIME,
                                        theFieldDef.getDefaultValue());
      }
    }
    return workingDefault.getValue() == null ?
           getNowDateTime() : (Timestamp)workingDefault.getValue();
  }

  public ArrayList<SelectItem> getDateDefaultSelectValues()
  {
      ArrayList<SelectItem> selectItems = new ArrayList<SelectItem>();

    for ( TypedValue theValue : theFieldDef.getPickList() )
    {
      Date selectValue = (Date)theValue.getValue();
      String selectText =
        NlsHelpers.convertDateToString(theAppState.getUserLocale(),
                                 theAppState.getUserTimeZone(),
                                 selectValue,
                                 1);
      // The formatted text serves as both value and label, so a selection submits the display
      // string rather than a Date.
      selectItems.add(new SelectItem(selectText,selectText));
    }

    return selectItems;
  }

  public ArrayList<SelectItem> getDateTimeDefaultSelectValues()
  {
    ArrayList<SelectItem> selectItems = new ArrayList<SelectItem>();

    for ( TypedValue theValue : theFieldDef.getPickList() )
    {
      Timestamp selectValue = (Timestamp)theValue.getValue();
      String selectText =
        NlsHelpers.convertDateTimeToString(theAppState.getUserLocale(),
                                  theAppState.getUserTimeZone(),
                                  selectValue,
                                  1,
                                  2);
      // As with dates, the submitted value is the formatted string itself.
      selectItems.add(new SelectItem(selectText,selectText));
    }

    return selectItems;
  }

  public void setDateDefault(Date value)
  {
    if (workingDefault != null &&
        workingDefault.getType() == FieldType.DATE)
      workingDefault.setValue(value);
    else
      workingDefault = new TypedValue(FieldType.DATE,value);
  }

  public void setDateTimeDefault(Timestamp value)
  {
    if (workingDefault != null &&
        workingDefault.getType() == FieldType.DATETIME)
      workingDefault.setValue(value);
    else
      workingDefault = new TypedValue(FieldType.DATETIME,value);
  }

  /**
   * Commits the staged default to the definition only when the dialog ends with OK; any other
   * outcome leaves the definition's default unchanged.
   */
  public void defaultValueDialogListener(DialogEvent dlgEvent)
  {
    if ( dlgEvent.getOutcome() == DialogEvent.Outcome.ok &&
         workingDefault != null )
    {
      theFieldDef.setDefaultValue(workingDefault.getValue());
    }
  }

  // allow type change
  public boolean getAllowTypeChange()
  {
    // The type may change only on a field that is not established and has neither a picklist nor a
    // default, since both hold values of the current type.
    if (establishedField)
    {
      return false;
    }
    else
    {
      return !getHasPicklist() && theFieldDef.getDefaultValue() == null;
    }
  }

  // has picklist
  public boolean getHasPicklist()
  {
    if (theFieldDef.getPickList() != null && theFieldDef.getPickList().size() > 0)
      return true;
    else
      return false;
  }

  // field type

  public FieldType getFieldType()
  {
    return theFieldDef.getType();
  }

  /**
   * Setting the type also resets length and scale: TEXT gets length 80 and scale 0, DECIMAL gets
   * length 0 and scale 2, and NUMBER, DATE and DATETIME get 0 and 0.
   */
  public void setFieldType(FieldType newType)
  {
    theFieldDef.setType(newType);
    switch (newType)
    {
    case TEXT:
      theFieldDef.setLength(80);
      theFieldDef.setScale(0);
      break;
    case DECIMAL:
      theFieldDef.setLength(0);
      theFieldDef.setScale(2);
      break;
    case NUMBER:
    case DATE:
    case DATETIME:
      theFieldDef.setLength(0);
      theFieldDef.setScale(0);
      break;
    }
  }



  /** Picklist Section
   ************************************************************************************************** 
  */
  
  public int getPicklistItemCount()
  {
    if (theFieldDef.getPickList() == null)
    {
      return 0;
    } else
    {
      return theFieldDef.getPickList().size();
    }
  }
  
  /**
   * Copies the newly selected row into the toolbar editor for the field's type, then asks the
   * application state to refresh that editor, so the user can change the value and call
   * modifyPicklistValue.
   */
  public void onPicklistRowSelectionChange(SelectionEvent selectionEvent)
  {
    if( isPicklistRowSelected() )
    {
      TypedValue itemSelected = (TypedValue) picklistTable.getSelectedRowData();
      if( itemSelected != null )
      {
        setEditorValue( itemSelected );
        if ( theAppState != null )
          theAppState.updateEditorValue(theFieldDef.getType());
      }
    }
  }

  
  private TypedValue getSelectedPicklistItem()
  {
    if (isPicklistRowSelected())
    {
      return (TypedValue) picklistTable.getSelectedRowData();
    } 
    else
      return null;
  }
  
  /** 
   * Picklist Values entered via toolbar.
   */
  
  private String toolbarTextValue = null;
  
  public String getTextPLToolbarValue()
  {
    // A null value reads back as an empty string, and the result is always trimmed.
    if( toolbarTextValue == null )
    {
      toolbarTextValue = "";
    }
    return toolbarTextValue.trim();
  }
  
  public void setTextPLToolbarValue(String value)
  {
    toolbarTextValue = value;
  }
  
  private Long toolbarNumberValue = null;
  
  public Long getNumberPLToolbarValue()
  {
    if ( toolbarNumberValue == null )
    {
      toolbarNumberValue = new Long(0L);
    }
    return toolbarNumberValue;
  }
  
  public void setNumberPLToolbarValue(Long value)
  {
    toolbarNumberValue = value;
  }
  

  private BigDecimal toolbarDecimalValue = null;

  /**
   * A zero value is given the field's scale so it shows as, for example, 0.00 when the scale is 2;
   * setScale with no rounding mode is exact for zero.
   */
  public  BigDecimal getDecimalPLToolbarValue()
  {
    if ( toolbarDecimalValue == null )
    {
      toolbarDecimalValue = new BigDecimal(0.0);
    }
    if ( toolbarDecimalValue.doubleValue() == 0.0 )
    {
      toolbarDecimalValue = toolbarDecimalValue.setScale( theFieldDef.getScale());
    }
    
    return toolbarDecimalValue;
  }
  
  public void setDecimalPLToolbarValue(BigDecimal value) 
  {
    // Input is rounded HALF_UP to the field's scale; with scale 2, 3.14159 becomes 3.14 and 2.005
    // becomes 2.01.
    BigDecimal temp = value.setScale(theFieldDef.getScale(), BigDecimal.ROUND_HALF_UP);
    toolbarDecimalValue = temp;
  }
  
  private Date toolbarDateValue = null;
  
  public Date getDatePLToolbarValue()
  {
    if ( toolbarDateValue == null )
    {
      toolbarDateValue = getNowDate();
    }
    return toolbarDateValue;
  }
  
  public void setDatePLToolbarValue( Date value )
  {
    toolbarDateValue = value;
  }
  
  private Timestamp toolbarDateTimeValue = null;
  
  public Timestamp getDateTimePLToolbarValue()
  {
    if ( toolbarDateTimeValue == null )
    {
      toolbarDateTimeValue = getNowDateTime();
    }
    return toolbarDateTimeValue;
  }
  
  public void setDateTimePLToolbarValue( Timestamp value )
  {
    toolbarDateTimeValue = value;
  }
  
  /**
   * Wraps the current toolbar value in a TypedValue of the field's type; any type not listed is
   * treated as TEXT. Each getter seeds a non-null value, so the result always has a value.
   */
  private TypedValue getEditorValue()
  {
    switch ( theFieldDef.getType() )
    {
    case DECIMAL:
      return new TypedValue( FieldType.DECIMAL,  getDecimalPLToolbarValue() );
      
    case NUMBER:
      return new TypedValue( FieldType.NUMBER, getNumberPLToolbarValue() );
      
    case DATE:
      return new TypedValue( FieldType.DATE,  getDatePLToolbarValue() );
      
    case DATETIME:
      return new TypedValue( FieldType.DATETIME,  getDateTimePLToolbarValue() );
      
    default:
      return new TypedValue(FieldType.TEXT, getTextPLToolbarValue() );

    }
  }
  
  private void setEditorValue(TypedValue itemSelected)
  {
    switch ( theFieldDef.getType() )
    {
    case DECIMAL:
      setDecimalPLToolbarValue( (BigDecimal)itemSelected.getValue() );
      break;
      
    case NUMBER:
      setNumberPLToolbarValue(Long.valueOf(itemSelected.getValue().toString()));
      break;
      
    case DATE:
      setDatePLToolbarValue( (Date)itemSelected.getValue() );
      break;
      
    case DATETIME:
      setDateTimePLToolbarValue((Timestamp)itemSelected.getValue() );
      break;
      
    default:
      setTextPLToolbarValue( itemSelected.getStringValue() );
    }
  }
  
  /**
   * Nulling the toolbar fields makes each getter seed again with an empty string, zero or now. The
   * editor is then refreshed and the table selection cleared, so that no row stays bound to the
   * blank editor.
   */
  private void clearEditorValue()
  {
    toolbarDateValue = null;
    toolbarDateTimeValue = null;
    toolbarDecimalValue = null;
    toolbarNumberValue = null;
    toolbarTextValue = null;
    theAppState.updateEditorValue(theFieldDef.getType());
    
    RowKeySet selectedRows = theAppState.getPicklistTable().getSelectedRowKeys();
    if ( selectedRows != null )
    {
      selectedRows.removeAll();
      theAppState.getPicklistTable().setSelectedRowKeys(selectedRows);
    }
  }
  
  /**
   * Finds the table lazily from the application state when this item has not been given one.
   */
  public void removePicklistRow()
  {
    if ( picklistTable == null && theAppState != null)
    {
      picklistTable = theAppState.getPicklistTable();
    }
    
    if (picklistTable != null && picklistTable.getRowCount() > 0)
    {
      TypedValue itemToRemove =
          (TypedValue)picklistTable.getSelectedRowData();
      if ( itemToRemove != null ) 
      {
        // Removal goes through List.remove, so it takes out the first entry that equals the
        // selected row data.
        workingPickList.remove(itemToRemove);
        clearEditorValue();
      }
    }
  }
  
  /**
   * Confirm-popup handler: the row is removed only when the user answers yes.
   */
  public void removePicklistRow( DialogEvent event)
  {
    if (event.getOutcome() == DialogEvent.Outcome.yes)
    {
      removePicklistRow();
    }
  }

  
  /**
   * True only when a table is found, it has rows, and at least one row key is selected.
   */
  public boolean isPicklistRowSelected()
  {
    if (picklistTable == null && theAppState != null)
    {
      picklistTable = theAppState.getPicklistTable();
    }
    
    if (picklistTable != null && picklistTable.getRowCount() > 0)
    {
       return picklistTable.getSelectedRowKeys().size() > 0;
    } else
    {
      return false;
    }
  }

  /**
   * Compares the selected row with the default as strings, ignoring case, so the row that holds
   * the default can be protected from being changed or removed.
   */
  private boolean isDefaultValSelectedPicklistItem()
  {
    if ( theFieldDef.getDefaultValue() == null )
    {
      return false;
    }
    
    TypedValue defaultVal = getDefaultAsTypedValue();
    TypedValue selectedVal = getSelectedPicklistItem();
    
    if ( defaultVal.getStringValue()
                 .equalsIgnoreCase( selectedVal.getStringValue() ) )
    {
      return true;
    }
    
    else
    {
      return false;
    }
  }
  
  
  /**
   * Builds the working list lazily from the definition, so it is rebuilt the first time it is read
   * after picklistFetchListener or removePicklist sets it to null.
   */
  public List<TypedValue> getPicklistValues()
  {
    if (workingPickList == null )
    {
      createWorkingPicklist();
    }
    
    return workingPickList;
  }
  
  public List<TypedValue> getSortedPicklistValues()
  {
    List<TypedValue> tempList = getPicklistValues();
    // Lists with fewer than two entries are returned as they are, as the working list itself;
    // longer lists come back as a new list in the order given by the application state.
    if ( tempList.size() < 2 )
      return tempList;
    
    TypedValue[] values = new TypedValue[tempList.size()];
    values = tempList.toArray(values);
    values = theAppState.getSortedPickList(values);
    List<TypedValue> sortedList = new ArrayList<TypedValue>();
    
    for ( TypedValue item : values )
    {
      sortedList.add(item);
    }
    return sortedList;
  }
  
  /**
   * Each entry is copied into a new TypedValue of the field's type, so edits to the working list
   * don't reach the definition's picklist until setFieldPicklist runs.
   */
  private void createWorkingPicklist()
  {
    workingPickList = new ArrayList<TypedValue>();
    for (TypedValue value : theFieldDef.getPickList() )
    {
      TypedValue workingValue = new TypedValue(theFieldDef.getType(), value.getValue());
      workingPickList.add(workingValue);
    }
    // Put the default value at the top of the list if it is not already in it
    if ( theFieldDef.getDefaultValue() != null )
    {
      TypedValue defaultVal = getDefaultAsTypedValue();
      boolean foundDefault = false;
      for ( TypedValue checkVal : workingPickList )
      {
        if ( checkVal.getStringValue()
                     .equalsIgnoreCase(defaultVal.getStringValue()) )
        {
          foundDefault = true;
          break;
        }
      }
      if ( !foundDefault )
        workingPickList.add(0, defaultVal);
    }
  }
  
  /**
   * Wraps the definition's default in a TypedValue chosen by the field type; any type not listed
   * is wrapped as its string. Returns null when there is no default.
   */
  private TypedValue getDefaultAsTypedValue()
  {
    Object defaultVal = theFieldDef.getDefaultValue();
    
    if (defaultVal == null)
    {
        return null;
    }    
    switch ( theFieldDef.getType() )
      {
        
        case DECIMAL:
          return new TypedValue((BigDecimal)defaultVal);
          
        case NUMBER:
          return new TypedValue(FieldType.NUMBER, defaultVal);
          
        case DATE:
          return new TypedValue((Date)defaultVal);
          
        case DATETIME:
          return new TypedValue((Timestamp)defaultVal);
          
        default:
          return new TypedValue(defaultVal.toString());
    }
  }
  
  private Date getNowDate()
  {
    Date returnDate = 
    NlsHelpers.getNowDate(theAppState.getUserTimeZone(), theAppState.getUserLocale());
    return returnDate;
  }
  
  private Timestamp getNowDateTime()
  {
    Date returnDate =
        NlsHelpers.getNowDateTime(theAppState.getUserTimeZone(), theAppState.getUserLocale());
    // Turns the Date from NlsHelpers into a Timestamp with the same millisecond value.
    return new Timestamp(returnDate.getTime());
  }
  
  /**
   * Appends a placeholder for the field's type (zero, now or empty text). It does nothing while
   * the working list has not yet been built.
   */
  public void addNewPickListVal()
  {
    TypedValue newValue = null;
    switch ( theFieldDef.getType() )
    {
    case DECIMAL:
      newValue = new TypedValue(BigDecimal.valueOf(0.0));
      break;
      
    case NUMBER:
      newValue = new TypedValue(Long.valueOf(0L));
      break;
      
    case DATE:
      newValue = new TypedValue( getNowDate());
      break;
      
    case DATETIME:
      newValue = new TypedValue(getNowDateTime() );
      break;
      
    default:
      newValue = new TypedValue(FieldType.TEXT, getPicklistText());
    }
    
    if (workingPickList != null && newValue != null)
      workingPickList.add(newValue);
  }
  
  /**
   * Finds a clash by exact value equality or, for TEXT, by case-insensitive match. For example,
   * with "Red" in the list, adding "red" is a duplicate; when modifying the selected "Red" to
   * "RED", the selected row is skipped and no clash is found.
   */
  private boolean isDuplicateValue(TypedValue checkValue, boolean isModifyOp)
  {
    if ( workingPickList == null )
      return false;

    TypedValue selected = getSelectedPicklistItem();
    boolean found = false;
    for ( TypedValue workingValue : workingPickList )
    {
      // During a modify, the row being edited is skipped so that it can keep its own value or
      // change only its case.
      if ( isModifyOp && workingValue.equals(selected) )
        continue;
      if (workingValue.getValue().equals(checkValue.getValue()) ||
          (workingValue.getType() == FieldType.TEXT &&
           workingValue.getStringValue().equalsIgnoreCase(checkValue.getStringValue())) )
      
      {
        found = true;
        break;
      }
    }
    
    return found;
  }
  
  /**
   * Adds the toolbar value after two checks, each of which shows a popup and stops: the trimmed
   * string must not be empty, and the value must not already be in the list. After adding, the
   * editor and selection are cleared.
   */
  public void addPicklistValue()
  {
    TypedValue value = getEditorValue();
    if ( value != null )
    {
      String valAsString = value.getStringValue().trim();
      if ( valAsString.length() == 0 )
      {
        theAppState.showPLIsBlankPopup();
        return;
      }
      if ( isDuplicateValue(value, false))
      {
        theAppState.showPLIsDuplicatePopup();
        return;
      }
      if ( workingPickList != null )
      {
        workingPickList.add(value);
        clearEditorValue();
      }
    }
    else
    {
      theAppState.showPLIsBlankPopup();
    }
  }
  
  /**
   * Checks run in order: a row must be selected, it must not be the default, and the new value
   * must be neither blank nor a duplicate of another row. Each failure shows its own popup and
   * changes nothing.
   */
  public void modifyPicklistValue()
  {
    if ( !isPicklistRowSelected() )
    {
      theAppState.showPLNoSelectionPopup();
      return;
    } 
    
    if ( isDefaultValSelectedPicklistItem() )
    {
      theAppState.showPLInvalidOpPopup();
      return;
    }
    
    TypedValue value = getEditorValue();
    if ( value != null )
    {
      String valAsString = value.getStringValue().trim();
      if ( valAsString.length() == 0 )
      {
        theAppState.showPLIsBlankPopup();
        return;
      }
      if ( isDuplicateValue(value, true))
      {
        theAppState.showPLIsDuplicatePopup();
        return;
      }
      if ( workingPickList != null )
      {
        TypedValue selected = getSelectedPicklistItem();
        // The selected row object is changed in place, so the table shows the new value without
        // the row being added again.
        selected.setValue(value.getValue());
        
        clearEditorValue();
      }
    }
    else
    {
      theAppState.showPLIsBlankPopup();
    }
  }
  
  public void removePicklistValue()
  {
    if ( !isPicklistRowSelected() )
    {
      theAppState.showPLNoSelectionPopup();
      return;
    } 
    if ( isDefaultValSelectedPicklistItem() )
    {
      theAppState.showPLInvalidOpPopup();
      return;
    }
    // Only asks for confirmation; the removal itself happens in removePicklistRow(DialogEvent)
    // when the user answers yes.
    theAppState.showPLRemoveConfirmPopup();
  }
  
  /**
   * With the working list null, setFieldPicklist clears the definition's picklist and adds nothing
   * back.
   */
  public void removePicklist()
  {
    workingPickList = null;
    setFieldPicklist();
  }
  
  /**
   * Replaces the definition's picklist contents with copies of the working entries, each given the
   * field's current type.
   */
  public void setFieldPicklist()
  {
    PickList fieldPicklist = theFieldDef.getPickList();
    fieldPicklist.clear();
    if ( workingPickList != null )
    {
      for ( TypedValue value : workingPickList )
      {
        TypedValue valueToAdd = new TypedValue(theFieldDef.getType(), value.getValue());
        fieldPicklist.add(valueToAdd);
      }
    }
    
  }
  
  /**
   * Begin Section for Edit Picklist
   */
  class PicklistModel extends SortableModel
  {
    
    /**
     * Keys only grow within one model, so a deleted row's key is not handed out again.
     */
    private int nextKey = 0;
    
    public PicklistModel()
    {
      super(new ArrayList<KeyedTypedValue>());
    }
    
    @Override
    public Object getRowKey()
    {
      return isRowAvailable() ? 
        Integer.valueOf(((KeyedTypedValue)getRowData()).getKey())
        : null;
    }
    
    @Override
    public void setRowKey(Object key)
    {
      setRowIndex(getTypedValueIndex(key));
    }
    
    /**
     * Scans rows one by one for the given key and returns its index, or -1 when the key is null,
     * not found or not an Integer. The finally block restores the caller's current row, because
     * the scan moves it.
     */
    private int getTypedValueIndex(Object rowKey)
    {
      if (rowKey == null)
        return -1;
      
      int oldIndex = getRowIndex();
      try
      {
        int keyValue = (Integer)rowKey;
        for (int index = 0; isRowAvailable(index); ++index)
        {
          setRowIndex(index);
          KeyedTypedValue rowData = (KeyedTypedValue)getRowData();
          if (rowData.getKey() == keyValue)
            return index;
        }
        
        return -1;
      }
      catch (ClassCastException e)
      {
        ExceptionHandler.logAndIgnoreException(e);
        return -1;
      }
      finally
      {
        setRowIndex(oldIndex);
      }
    }
    
    /**
     * Wraps the item with the next key, so items added one after another get keys 0, 1, 2 and so
     * on.
     */
    public void addPicklistItem(TypedValue item)
    {
      ((List)getWrappedData()).add(new KeyedTypedValue(nextKey++, item));
    }
    
    public void deletePicklistItem(int key)
    {
      int index = getTypedValueIndex(key);
      if (index > -1)
        ((List)getWrappedData()).remove(index);
    }
  }
  
  /**
   * TypedValue tagged with the integer key used by PicklistModel; the constructor copies only the
   * value from the given item.
   */
  class KeyedTypedValue extends TypedValue
  {
    private int key;
    
    KeyedTypedValue(int aKey, TypedValue aValue)
    {
      super.setValue(aValue.getValue());
      key = aKey;
    }
    
    int getKey()
    {
      return key;
    }
  }
  private RichTable picklistTable;
  private Application.FieldDefinition theFieldDef;
  private ApplicationState theAppState;
  private boolean establishedField;
  /**
   * Staged copy of the picklist while its dialog is open; null means it will be rebuilt from the
   * definition on the next read.
   */
  private List<TypedValue> workingPickList = null;
  /**
   * Staged default for the default-value dialog; it holds one type at a time and is replaced when
   * a getter or setter of another type runs.
   */
  private TypedValue workingDefault = null;
  private boolean allowRowEdit = false;

  /**
   * Editing is always allowed; the result does not depend on allowRowEdit.
   */
  public boolean getAllowEditing()
  {
    return true;
  }

  public void setAllowEditing(boolean allowEdit)
  {
    allowRowEdit = allowEdit;
  }

  public void makeCurrent()
  {
    allowRowEdit = true;
  }

  /**
   * Expects workingPickList to be built. It trims TEXT entries and drops null or empty ones, then
   * drops later duplicates by value or case-insensitive text, keeping the first. Finally it links
   * the default to the matching entry, or clears the default when none matches.
   */
  private void certifyPicklist()
  {
   List<TypedValue> itemsToRemove = new ArrayList<TypedValue>();
    
    for ( TypedValue workingValue : workingPickList )
    {

      //Strip leading/trailing spaces.
      if ( workingValue.getType() == FieldType.TEXT &&
           workingValue.getValue() != null )
        workingValue.setValue(workingValue.getStringValue().trim());
      
    
      // Check for empty values
      if ( workingValue.getValue() == null )
      {
        // Entries are collected first and removed afterwards, because removing from the list while
        // iterating over it would throw ConcurrentModificationException.
        itemsToRemove.add(workingValue);
        continue;
      }
      if ( (workingValue.getType() == FieldType.TEXT) &&
            (workingValue.getStringValue().length() == 0) )
      {
        itemsToRemove.add(workingValue);
        continue;
      }
    }
    //Remove empty entries
    for ( TypedValue removeValue : itemsToRemove )
    {
      workingPickList.remove(removeValue);
    }
    itemsToRemove.clear();

    List<TypedValue> tempList = new ArrayList<TypedValue>();
    for ( TypedValue workingValue : workingPickList )
    {
      boolean found = false;
      for ( TypedValue checkValue : tempList )
      {
        if ( workingValue.getValue().equals(checkValue.getValue()) ||
             (workingValue.getType() == FieldType.TEXT &&
              workingValue.getStringValue().equalsIgnoreCase(checkValue.getStringValue()))  
           )         
        {
          found = true;
          break;
        }
      }
      if ( !found ) 
      {
        tempList.add(workingValue);
      }
    }
    workingPickList.clear();
    workingPickList.addAll(tempList);
    if ( theFieldDef.getDefaultValue() != null )
    {
      TypedValue defaultVal = getDefaultAsTypedValue();
      boolean foundDefault = false;
      for ( TypedValue checkVal : workingPickList )
      {
        if ( checkVal.getStringValue()
                     .equalsIgnoreCase(defaultVal.getStringValue()) )
        {
          // The default takes the entry's own value, so a default "abc" matched by the entry "ABC"
          // becomes "ABC".
          theFieldDef.setDefaultValue(checkVal.getValue());
          foundDefault = true;
          break;
        }
      }
      if ( !foundDefault )
      {
        theFieldDef.setDefaultValue(null);
        
      }
    }
  }
  
  
  
  /**
   * Dropping the staged default makes the typed getters seed it again from the definition each
   * time the popup opens.
   */
  public void defaultValFetchListener( PopupFetchEvent popupFetchEvent )
  {
    workingDefault = null;
  }
  
  /**
   * Resets every piece of picklist editing state when the popup opens: the working list, the
   * toolbar values, the editor components held by the application state and the table selection.
   * As a result, nothing from a cancelled session carries over.
   */
  public void picklistFetchListener( PopupFetchEvent popupFetchEvent )
  {
    workingPickList = null;

    toolbarDateValue = null;
    toolbarDateTimeValue = null;
    toolbarDecimalValue = null;
    toolbarNumberValue = null;
    toolbarTextValue = null;
    if ( theAppState.getTextEditorPL() != null )
      theAppState.getTextEditorPL().resetValue();
    if ( theAppState.getNumberEditorPL() != null )
      theAppState.getNumberEditorPL().resetValue();
    if ( theAppState.getDecimalEditorPL() != null )
      theAppState.getDecimalEditorPL().resetValue();
    if ( theAppState.getDateEditorPL() != null )
      theAppState.getDateEditorPL().resetValue();
    if ( theAppState.getDateTimeEditorPL() != null )
      theAppState.getDateTimeEditorPL().resetValue();
    RowKeySet selectedRows = theAppState.getPicklistTable().getSelectedRowKeys();
    if ( selectedRows != null )
    {
      selectedRows.removeAll();
      theAppState.getPicklistTable().setSelectedRowKeys(selectedRows);
    }
  }
  
  /**
   * On OK the list is cleaned before it is written back, so the definition only receives trimmed,
   * non-empty, distinct entries.
   */
  public void submitPicklist(DialogEvent event)
  {
    if (event.getOutcome() == DialogEvent.Outcome.ok)
    {
      certifyPicklist();
      this.setFieldPicklist();
    }
  }
  
  /**
   * Does the same work as submitPicklist on an OK outcome: clean the working list, then write it
   * to the definition.
   */
  public void validatePicklist(DialogEvent event)
  {
    if (event.getOutcome() == DialogEvent.Outcome.ok)
    {
      certifyPicklist();
      this.setFieldPicklist();
    }
  }

  /**
   * Rejects a name that matches another field of the application, ignoring case and surrounding
   * spaces; the item itself is skipped so that its current name passes.
   */
  public void validateName(FacesContext facesContext,
                                 UIComponent uiComponent,
                                 Object value)
    throws ValidatorException
  {
    if (theAppState != null)
    {
      String wantedName = value.toString();

  
      List<FieldDefItem> currentFields =
        theAppState.getFieldDefinitions();
      for (FieldDefItem item : currentFields)
      {
        if (item.equals(this))
          continue;

        if (item.getFieldDefinition().getName().equalsIgnoreCase(
          wantedName.trim()))
        {
          ResourceStrings resourceStrings =
            theAppState.getResourceStrings();
          String errorMsg =
            resourceStrings.getApplicationString("DUPLICATE_FIELD_NAME",
                                                 new Object[]{wantedName.trim()});
          throw new ValidatorException(new FacesMessage(errorMsg));
        }
      }
    }
  }
  
  public void validateNumberValue(FacesContext facesContext,
                                 UIComponent uiComponent,
                                 Object value)
    throws ValidatorException
  {
      // The submitted value is parsed as a Long before the range check is handed to the
      // application state.
      String valueAsString = value.toString();
      Long validateNumber = new Long(valueAsString);
      theAppState.validateFieldNumberValue(validateNumber);
  }
  
  public void validateDecimalValue(FacesContext facesContext,
                                 UIComponent uiComponent,
                                 Object value)
    throws ValidatorException
  {
    // Parses the submitted value as a BigDecimal and passes it, together with the field's scale,
    // to the application state for checking.
    String valueAsString = value.toString();
    BigDecimal validateDecimal = new BigDecimal(valueAsString);
    int scale = theFieldDef.getScale();
    theAppState.validateFieldDecimalValue(scale, validateDecimal);
  }
  
  public void setDefaultValue()
  {
  }
  
  /**
   * Clears both the definition's default and the staged copy, so later getters seed their type's
   * fallback value.
   */
  public void resetDefaultValue()
  {
    theFieldDef.setDefaultValue(null);
    workingDefault = null;
  }
    
   
}
