/* The forms of the content server's profiles: upload, check-in, properties, search and folder metadata forms. */
package oracle.wcc.adf.model.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import oracle.wcc.adf.model.AbstractManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.form.impl.FormManagerImpl;

/**
 * Callers reach the forms through getInstance; each kind of form has its own abstract factory
 * method here.
 */
public abstract class FormManager extends AbstractManager
{
  public static FormManager getInstance()
  {
    // The instance comes from FormManagerImpl, the only concrete kind of manager in use here.
    return FormManagerImpl.getInstance();
  }

  /**
   * The upload profiles can be looked up by instance name or by folder.
   */
  public abstract ArrayList<Profile> getUploadProfiles(String wccInstanceName);

  public abstract ArrayList<Profile> getUploadProfiles(Folder folder);

  /**
   * formList holds the other upload forms made together with this one, as Form.getFormList returns
   * them.
   */
  public abstract Form getUploadForm(Profile profile, Folder folder, Map<String, Serializable> defaultValues, ArrayList<Form> formList);

  public abstract Form getUploadSimilarForm(Revision revision, Map<String, Serializable> defaultValues);

  public abstract Form getCheckInForm(Revision revision, Map<String, Serializable> defaultValues);

  /**
   * Unlike the overload taking only a revision, this one also takes the profile and folder to
   * build the form for.
   */
  public abstract Form getCheckInForm(Profile profile, Folder folder, Revision revision, Map<String, Serializable> defaultValues);

  public abstract Form getDisplayPropertiesForm(Revision revision, boolean showStandardFields);

  public abstract Form getUpdatePropertiesForm(Revision revision);

  /**
   * showStandardFields selects whether the form also shows the standard fields besides the
   * profile's own.
   */
  public abstract Form getUpdatePropertiesForm(Revision revision, boolean showStandardFields);

  public abstract ArrayList<Profile> getAdvancedSearchProfiles(String wccInstanceName);

  public abstract Form getAdvancedSearchForm(Profile profile);

  public abstract Form getPropagateMetadataForm(Folder folder);

  public abstract Form getUpdateSignaturePropertiesForm(Revision revision);

  public abstract Form getForm(Form form);

}
