/* A value of a list of values: what is stored, its labels, its child values in a tree. */
package oracle.wcc.adf.model.form;

import java.io.Serializable;
import java.util.List;

public interface Value extends Serializable
{
  boolean isSelectable();

  Serializable getStoredValue();

  String getLongDescription();

  String getDescription();

  Integer getLevel();

  List<Value> getChildValues();
}
