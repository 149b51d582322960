/* A field of a form: its type, its value (and a second one for a range), its operator and its list of values. */
package oracle.wcc.adf.model.form;

import java.io.Serializable;
import java.util.List;

public interface Field extends Item
{
  /** The type of a field's value. */
  enum Type
  {
    STRING,
    INTEGER,
    DECIMAL,
    DATE,
    BOOLEAN
  }

  /** A search operator of a field. */
  interface Operator extends Serializable
  {
    String getName();

    String getLabel();

    /** The condition of the field and value(s) in the search's syntax. */
    String getUqlExpression(Field field);
  }

  Type getType();

  int getLength();

  boolean isHidden();

  boolean isReadOnly();

  boolean isRequired();

  List<Operator> getAvailableOperators();

  Operator getOperator();

  void setOperator(Operator operator);

  ListOfValues getListOfValues();

  Serializable getValue();

  void setValue(Serializable value);

  Serializable getSecondaryValue();

  void setSecondaryValue(Serializable value);

  String getDisplayValue();

  /** The fields whose lists of values depend on this field's value. */
  List<Field> getDependentFields();
}
