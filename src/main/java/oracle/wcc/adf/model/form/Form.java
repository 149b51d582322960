/* A form of a content profile: its items in order, the trigger value of its profile, and the search it makes. */
package oracle.wcc.adf.model.form;

import java.io.Serializable;
import java.util.List;

public interface Form extends Serializable
{
  /** What the form is for. */
  enum Type
  {
    UPLOAD,
    UPLOAD_SIMILAR,
    CHECK_IN,
    DISPLAY_PROPERTIES,
    UPDATE_PROPERTIES,
    ADVANCED_SEARCH,
    DISPLAY_FOLDER_METADATA_DEFAULTS,
    UPDATE_FOLDER_METADATA_DEFAULTS,
    PROPAGATE_METADATA,
    DISPLAY_SIGNATURE_PROPERTIES,
    UPDATE_SIGNATURE_PROPERTIES
  }

  String getDisplayName();

  Type getType();

  String getDpTriggerValue();

  List<Item> getItems();

  /** The forms this form was made with (the upload forms of several files), or null. */
  List<Form> getFormList();

  /** Whether a required field has no value yet. */
  boolean isPromptForMetadata();

  /** The search of the fields' values, joined by <AND>; the field named is left out (null: none). */
  String getUqlExpression(String excludedFieldName);
}
