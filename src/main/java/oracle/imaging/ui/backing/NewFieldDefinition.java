/*
 * Wraps an Application.FieldDefinition as bean properties for a page that creates or edits a
 * field. The field type travels as one of the strings TEXT, NUMBER, DECIMAL, DATE or DATETIME. The
 * render and disable flags follow the current type, so the page shows only the inputs that fit it.
 * Default values are written through per-type setters that parse the string into the matching
 * object.
 */
package oracle.imaging.ui.backing;

import oracle.imaging.Application;
import oracle.imaging.FieldType;

public class NewFieldDefinition {
  
  /**
   * Every getter and setter reads or writes this object directly, so edits made here show up
   * wherever the same instance is held.
   */
  private Application.FieldDefinition theFieldDef;
  /**
   * True only when the bean is built from an existing definition.
   */
  private boolean fromSelection;
  
  /**
   * A new field starts as a text field named "FieldName".
   */
  public NewFieldDefinition() {
    theFieldDef = new Application.FieldDefinition();
    theFieldDef.setName("FieldName");
    theFieldDef.setType(FieldType.TEXT);
    fromSelection = false;
  }
  
  public NewFieldDefinition( Application.FieldDefinition fieldDef ) {
    theFieldDef = fieldDef;
    fromSelection = true;
  }
  
  public String getFieldName() {
    return theFieldDef.getName();
  }
  
  public void setFieldName( String fieldName ) {
    theFieldDef.setName(fieldName);
  }
  
  public String getFieldType() {
    // Any type outside the four listed, TEXT included, reads as "TEXT".
    switch( theFieldDef.getType() ){
      case DECIMAL:
        return "DECIMAL";
      case NUMBER:
        return "NUMBER";
      case DATE:
        return"DATE";
      case DATETIME:
        return "DATETIME";
      default:
        return "TEXT";
    }
  }
  
  /**
   * The match is case-sensitive, so "decimal" or any unknown string sets TEXT.
   */
  public void setFieldType( String fieldType ) {
    if( fieldType.equals("DECIMAL")) {
      theFieldDef.setType( FieldType.DECIMAL );
    } else if( fieldType.equals("NUMBER")) {
      theFieldDef.setType( FieldType.NUMBER );
    } else if( fieldType.equals("DATE")) {
      theFieldDef.setType( FieldType.DATE );
    } else if( fieldType.equals("DATETIME")) {
      theFieldDef.setType( FieldType.DATETIME );
    } else {
      theFieldDef.setType( FieldType.TEXT );
    }
  }
  
  public int getLength() {
    return theFieldDef.getLength();
  }
  
  public void setLength( int fieldLength ) {
    theFieldDef.setLength(fieldLength);
  }
  
  /**
   * Length can be edited only for TEXT fields.
   */
  public boolean getDisableLength() {
    if( theFieldDef.getType() == FieldType.TEXT ) {
      return false;
    }
    return true;
  }
  
  public int getPrecision() {
    // Precision is stored as the definition's scale.
    return theFieldDef.getScale();
  }
  
  public void setPrecision( int precision ) {
    theFieldDef.setScale( precision );
  }
  
  public boolean getDisablePrecision() {
    // Precision can be edited only for DECIMAL fields.
    if( theFieldDef.getType() == FieldType.DECIMAL ) {
      return false;
    }
    return true;
  }
  
  public boolean getRequired() {
    return theFieldDef.isRequired();
  }
  
  public boolean getIndexed() {
    return theFieldDef.isIndexed();
  }
  
  public void setRequired( boolean value ) {
    theFieldDef.setRequired(value);
  }
  
  public void setIndexed( boolean value ) {
    theFieldDef.setIndexed(value);
  }
  
  /**
   * Package access lets other beans in this package hand the wrapped definition on.
   */
  Application.FieldDefinition getInternalFieldDef() {
    return theFieldDef;
  }
  
  public boolean getWasSelected(){
    return fromSelection;
  }
  
  public String getDefaultValueText() {
    Object defValue = theFieldDef.getDefaultValue();
    // A missing default reads as an empty string rather than null.
    return defValue == null ? "" : defValue.toString();
  }

  public void setDefaultValueText(String value) {
    theFieldDef.setDefaultValue(value);
  }
  
  public String getDefaultValueNumber() {
    Object defValue = theFieldDef.getDefaultValue();
    return defValue == null ? "" : defValue.toString();
  }

  public void setDefaultValueNumber(String value) {
    // Integer.valueOf throws NumberFormatException for text that is not a whole number; "42" is
    // stored as the Integer 42.
    Integer numValue = Integer.valueOf(value);
    theFieldDef.setDefaultValue(numValue);
  }
  
  public String getDefaultValueFloat() {
    Object defValue = theFieldDef.getDefaultValue();
    return defValue == null ? "" : defValue.toString();
  }

  public void setDefaultValueFloat(String value) {
    // The value is parsed as a Double, so "2.5" is stored as 2.5, and text that cannot be parsed
    // throws NumberFormatException.
    Double dblValue = Double.valueOf(value);
    theFieldDef.setDefaultValue(dblValue);
  }
  
  public Object getDefaultValueDate() {
    Object defValue = theFieldDef.getDefaultValue();
    // Unlike the other default getters, a set default is returned as the stored object itself, not
    // as text.
    return defValue == null ? "" : defValue;
  }

  public void setDefaultValueDate(Object value) {
    theFieldDef.setDefaultValue(value);
  }
  
  public String getDefaultValueDecimal() {
    return null;
  }

  public void setDefaultValueDecimal(String value) {
  }
  
  public boolean getRenderTextDefault() {
    if( theFieldDef.getType() == FieldType.TEXT ) {
      return true;
    }
    return false;
  }
  
  public boolean getRenderNumberDefault() {
    if( theFieldDef.getType() == FieldType.NUMBER ) {
      return true;
    }
    return false;
  }
  
  public boolean getRenderFloatDefault() {
    return false;
  }
  
  public boolean getRenderDateDefault() {
    // The date editor renders only for DATE, not for DATETIME.
    if( theFieldDef.getType() == FieldType.DATE ) {
      return true;
    }
    return false;
  }
  
  public boolean getRenderDecimalDefault() {
    if( theFieldDef.getType() == FieldType.DECIMAL ) {
      return true;
    }
    return false;
  }
  
  
  /**
   * The bounds for the number input span the full int range.
   */
  public int getNumberMinimum() {
    return Integer.MIN_VALUE;
  }
  
  public int getNumberMaximum() {
    return Integer.MAX_VALUE;
  }
  
  
}
