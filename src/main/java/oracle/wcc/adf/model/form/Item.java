/* An item of a form: a field, a group of fields or the full-text search. */
package oracle.wcc.adf.model.form;

import java.io.Serializable;

public interface Item extends Serializable
{
  Form getForm();

  String getName();

  String getLabel();
}
