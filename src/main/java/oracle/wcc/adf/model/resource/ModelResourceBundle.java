/* The model's own labels and messages (English). */
package oracle.wcc.adf.model.resource;

import java.util.ListResourceBundle;

public class ModelResourceBundle extends ListResourceBundle
{
  /**
   * Labels with placeholders are filled by LocalizationUtils.formatMessage, which drops each
   * placeholder left unfilled; for example, MOD_BATCH_ERROR_MESSAGE with the one argument "x"
   * gives "x:" because " {1}" is removed.
   */
  private static final Object[][] CONTENTS = {
    {"EMAIL_ASSETS_SUBJECT", "Assets"},
    {"FOLDER_ROOT_LABEL", "Folders"},
    {"MOD_BATCH_ERROR_MESSAGE", "{0}: {1}"},
    {"MOD_BATCH_UNKNOWN_ERROR", "Unknown error ({0})"},
    {"MOD_BATCH_SUCCESS_DELETE_SINGULAR", "{0} was deleted."},
    {"MOD_BATCH_SUCCESS_DELETE_PLURAL", "{0} items were deleted."},
    {"MOD_BATCH_SUCCESS_COPY_SINGULAR", "{0} was copied."},
    {"MOD_BATCH_SUCCESS_COPY_PLURAL", "{0} items were copied."},
    {"MOD_BATCH_SUCCESS_MOVE_SINGULAR", "{0} was moved."},
    {"MOD_BATCH_SUCCESS_MOVE_PLURAL", "{0} items were moved."},
    {"MOD_BATCH_SUCCESS_PROPAGATE_SINGULAR", "Metadata of {0} was propagated."},
    {"MOD_BATCH_SUCCESS_PROPAGATE_PLURAL", "Metadata of {0} items was propagated."},
    {"MOD_FIELD_DDOCNAME", "Content ID"},
    {"MOD_FIELD_DORIGINALNAME", "Name"},
    {"MOD_FORM_TYPE_CHECK_IN_DISPLAYNAME", "Check In"},
    {"MOD_FORM_TYPE_DISPLAY_FOLDER_METADATA_DEFAULTS_DISPLAYNAME", "Folder Metadata Defaults"},
    {"MOD_FORM_TYPE_DISPLAY_SIGNATURE_PROPERTIES_DISPLAYNAME", "Signature Properties"},
    {"MOD_FORM_TYPE_PROPAGATE_METADATA_DISPLAYNAME", "Propagate Metadata"},
    {"MOD_FORM_TYPE_UPDATE_FOLDER_METADATA_DEFAULTS_DISPLAYNAME", "Update Folder Metadata Defaults"},
    {"MOD_FORM_TYPE_UPDATE_SIGNATURE_PROPERTIES_DISPLAYNAME", "Update Signature Properties"},
    {"MOD_FORM_TYPE_UPLOAD_DISPLAYNAME", "Upload"},
    {"MOD_FORM_TYPE_UPLOAD_SIMILAR_DISPLAYNAME", "Upload Similar"},
    {"MOD_OPERATOR_BETWEEN", "Between"},
    {"MOD_OPERATOR_EQUALS", "Equals"},
    {"SAVED_SEARCH_X", "{0}: {1}"},
    {"SORT_BY_DATE", "Date"},
    {"SORT_BY_DWFNAME", "Workflow"},
    {"SORT_BY_NAME", "Name"},
  };

  /**
   * Called with no arguments, formatMessage returns the pattern unformatted, so "{0}" stays in the
   * text; once formatted, a label's single quote is read by MessageFormat as quoting, so a literal
   * apostrophe must be doubled.
   */
  @Override
  protected Object[][] getContents()
  {
    return CONTENTS;
  }
}
