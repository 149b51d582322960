/* The values a field may take, and how they are chosen. */
package oracle.wcc.adf.model.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public interface ListOfValues extends Serializable
{
  /** The shape of the list. */
  enum Type
  {
    SHORT_LIST,
    TREE
  }

  /** How values are chosen: one or several, from the list only or also typed (combo). */
  enum SelectionModel
  {
    SINGLE_SELECT,
    SINGLE_SELECT_COMBO,
    MULTI_SELECT,
    MULTI_SELECT_COMBO
  }

  Type getType();

  SelectionModel getSelectionModel();

  /** The values by their stored values. */
  Map<Serializable, Value> getValues();

  /** The values a field's value holds (several, split by the storage delimiter). */
  ArrayList<Value> toValues(Serializable fieldValue);

  /** The field's value of the values (several joined by the storage delimiter). */
  Serializable toFieldValue(ArrayList<Value> values);
}
