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

  /** The form's field of the name, also within a group, or null. */
  Field getField(String name);

  /** The values of the fields that have one (those given for a propagation), by field name. */
  java.util.Map<String, java.io.Serializable> getFieldValues();

  /** Hides the fields of the names given. */
  void hideFields(List<String> names);

  /** Whether a field's value was changed since the form was made. */
  boolean isDirty();

  /** Sets the fields' values on the revision, each under its field's name. */
  void updateRevision(oracle.wcc.adf.model.Revision revision);
}
