/*
 * Builds metadata forms for a content server instance. It sends a GET_DISPLAY_FIELDS request and
 * turns the DisplayFieldInfo and DisplayGroupInfo result sets into fields, groups and an optional
 * full-text search item. Each public entry point checks its Revision, Folder or Profile argument
 * and resolves the instance. It then picks a localized display name and the request parameters
 * (trigger value, folder GUIDs, dID, signature sequence) and passes them to the private getForm,
 * which maps the form type to a dpAction. Profile lists come from one GET_USERDOCPROFILES request,
 * cached per instance in the session cache. Two serializable nested handlers keep the same request
 * parameters, so dependent option lists and tree children can be fetched again after the form is
 * built.
 */
package oracle.wcc.adf.model.form.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.ProfileManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Field;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.form.Item;
import oracle.wcc.adf.model.form.ListOfValues;
import oracle.wcc.adf.model.form.ListOfValues.SelectionModel;
import oracle.wcc.adf.model.form.Value;
import oracle.wcc.adf.model.form.impl.ItemImpl.JsonItemImpl;
import oracle.wcc.adf.model.resource.ModelResourceBundle;
import oracle.wcc.adf.model.util.LocalizationUtils;

/**
 * The Form Manager class
 *
 */
public class FormManagerImpl extends FormManager
{
  private static final WccLogger s_Logger = WccLogger.getLogger();
  /**
   * Created eagerly and never replaced. The nested handlers cast FormManager.getInstance() to
   * FormManagerImpl to reach the private request helpers, so that call must yield an object of
   * this class.
   */
  private static final FormManager s_Instance = new FormManagerImpl();

  /**
   * Private so that s_Instance is the only object of this class.
   */
  private FormManagerImpl()
  {
    super();
  }

  public static final FormManager getInstance()
  {
    return s_Instance;
  }

  @Override
  public ArrayList<Profile> getUploadProfiles(String wccInstanceName)
  {
    WccInstance wccInstance = getWccInstance(wccInstanceName);
    // The local name is replaced by the resolved instance's own name, and that name is what the
    // log line records.
    wccInstanceName = wccInstance.getName();

    s_Logger.log(Level.FINE, "FormManager#getUploadProfiles ", wccInstanceName);

    // getProfiles issues a server request only on a session-cache miss; later calls for the same
    // instance reuse the cached lists.
    ArrayList<Profile> profiles = getProfiles(wccInstance).getUploadProfiles();

    return profiles;
  }

  @Override
  public ArrayList<Profile> getUploadProfiles(Folder folder)
  {
    if (folder == null)
      throw new NullPointerException("folder");

    String wccInstanceName = folder.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getUploadProfiles ", wccInstanceName,
                 folder.getFFolderGUID());

    ArrayList<Profile> profiles = getProfiles(wccInstance).getUploadProfiles();
    // The folder's trigger value, when ProfileManager reports one, decides which upload profile is
    // moved to the front of the list.
    String dpTriggerValue =
        ProfileManager.getInstance().getDpTriggerValue(folder);
    if (dpTriggerValue != null)
    {
      // Slot 0 is reserved with a null placeholder. The matching profile is written there, and
      // every other profile keeps its relative order after it. Example: profiles [A, B, C] with B
      // matching gives [B, A, C].
      ArrayList<Profile> reorderedProfiles =
        new ArrayList<Profile>(profiles.size());
      reorderedProfiles.add(null);
      for (Profile profile : profiles)
      {
        // If several profiles share the folder's trigger value, each later match overwrites slot
        // 0. The last match ends up first, and earlier matches are not in the reordered list.
        if (dpTriggerValue.equals(profile.getDpTriggerValue()))
          reorderedProfiles.set(0, profile);
        else
          reorderedProfiles.add(profile);
      }
      // When nothing matched, slot 0 is still the null placeholder and the original list is
      // returned. Callers therefore never receive the placeholder.
      if (reorderedProfiles.get(0) != null)
        profiles = reorderedProfiles;
    }

    return profiles;
  }

  @Override
  public Form getUploadForm(Profile profile, Folder folder,
                            Map<String, Serializable> defaultValues,
                            ArrayList<Form> formList)
  {
    if (profile == null)
      throw new NullPointerException("profile");

    String wccInstanceName = profile.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getUploadForm ", wccInstanceName);

    // The title embeds the profile's display label through the localized upload message.
    String displayName =
        LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                        "MOD_FORM_TYPE_UPLOAD_DISPLAYNAME",
                                        profile.getDpDisplayLabel());
    String dpTriggerValue = profile.getDpTriggerValue();

    // Extract parameters needed to construct the upload Form
    String fFolderGUID = null;
    // The chosen folder is sent as the parent GUID of the new item. fFolderGUID stays null here;
    // only the folder metadata-default and propagate forms set it.
    String fParentGUID = (folder == null) ? null : folder.getFFolderGUID();
    BigInteger dID = null;
    Long esigSequence = null;
    HashMap<String, JsonItemImpl> defaultItems = null;

    // When formList is non-null, getForm appends the new form to it before returning.
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPLOAD, dpTriggerValue,
              fFolderGUID, fParentGUID, dID, esigSequence, defaultValues,
              defaultItems, formList);

    // A folder flagged to prompt for metadata forces the prompt on. getForm may already have set
    // it for an empty required field; this step can only turn it on, never off.
    if ((folder != null) && (folder.getFPromptForMetadata() != null) &&
        (folder.getFPromptForMetadata().booleanValue() == true))
    {
      form.setPromptForMetadata(true);
    }

    return form;
  }

  @Override
  public Form getUploadSimilarForm(Revision revision,
                                   Map<String, Serializable> defaultValues)
  {
    if (revision == null)
      throw new NullPointerException("revision");
    // Every revision-based form requires getIsFoldered to be non-null. Only its presence is
    // checked; its value is not read anywhere in this class.
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getUploadSimilarForm ", wccInstanceName);

    String displayName =
        LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                        "MOD_FORM_TYPE_UPLOAD_SIMILAR_DISPLAYNAME",
                                        revision.getDisplayName());
    // The trigger value comes from the existing revision, so the similar upload asks for the
    // fields of the source item's profile.
    String dpTriggerValue =
        ProfileManager.getInstance().getDpTriggerValue(revision);

    // Extract parameters needed to construct the upload similar Form
    String fFolderGUID = null;
    // The source revision's parent GUID and dID are sent with the request. fFolderGUID stays null.
    String fParentGUID = revision.getFParentGUID();
    BigInteger dID = revision.getDID();
    Long esigSequence = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPLOAD_SIMILAR,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);

    return form;
  }

  @Override
  public Form getCheckInForm(Revision revision,
                             Map<String, Serializable> defaultValues)
  {
    if (revision == null)
      throw new NullPointerException("revision");
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getCheckInForm ", wccInstanceName);

    // The trigger value and parent GUID both come from the revision itself. The overload taking a
    // Profile and Folder gets them from those instead.
    String dpTriggerValue =
        ProfileManager.getInstance().getDpTriggerValue(revision);
    String fParentGUID = revision.getFParentGUID();

    return getCheckInFormInternal(wccInstance, dpTriggerValue, fParentGUID,
                                  revision, defaultValues);
  }

  @Override
  public Form getCheckInForm(Profile profile, Folder folder, Revision revision,
                             Map<String, Serializable> defaultValues)
  {
    if (profile == null)
      throw new NullPointerException("profile");
    if (revision == null)
      throw new NullPointerException("revision");
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getCheckInForm ", wccInstanceName);

    // In this overload the profile supplies the trigger value and the folder supplies the parent
    // GUID (null without a folder). The display name and dID still come from the revision.
    String dpTriggerValue = profile.getDpTriggerValue();
    String fParentGUID = (folder == null) ? null : folder.getFFolderGUID();

    return getCheckInFormInternal(wccInstance, dpTriggerValue, fParentGUID,
                                  revision, defaultValues);
  }

  public Form getDisplayPropertiesForm(Revision revision)
  {
    // Keeps the revision's profile, because showStandardFields false means the trigger value is
    // looked up.
    return getDisplayPropertiesForm(revision, false);
  }

  @Override
  public Form getDisplayPropertiesForm(Revision revision,
                                       boolean showStandardFields)
  {
    if (revision == null)
      throw new NullPointerException("revision");
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getDisplayPropertiesForm ", wccInstanceName);

    String displayName = revision.getDisplayName();
    // With showStandardFields the trigger value is forced to null. For the Info action,
    // createGetDisplayFieldsRequestBinder then adds isDpGlobalOnly=1 to the request.
    String dpTriggerValue =
        showStandardFields ? null
                           : ProfileManager.getInstance().getDpTriggerValue(revision);

    // Extract parameters needed to construct the display properties Form
    String fFolderGUID = null;
    String fParentGUID = revision.getFParentGUID();
    BigInteger dID = revision.getDID();
    Long esigSequence = null;
    Map<String, Serializable> defaultValues = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.DISPLAY_PROPERTIES,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);

    return form;
  }

  @Override
  public Form getUpdatePropertiesForm(Revision revision)
  {
    // Delegates with showStandardFields false, so the revision's profile trigger value is used.
    return getUpdatePropertiesForm(revision, false);
  }

  @Override
  public Form getUpdatePropertiesForm(Revision revision,
                                      boolean showStandardFields)
  {
    if (revision == null)
      throw new NullPointerException("revision");
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getUpdatePropertiesForm ", wccInstanceName);

    String displayName = revision.getDisplayName();
    // As with display properties, a null trigger value with the Update action makes the request
    // carry isDpGlobalOnly=1.
    String dpTriggerValue =
        showStandardFields ? null
                           : ProfileManager.getInstance().getDpTriggerValue(revision);

    // Extract parameters needed to construct the update properties Form
    String fFolderGUID = null;
    String fParentGUID = revision.getFParentGUID();
    BigInteger dID = revision.getDID();
    Long esigSequence = null;
    Map<String, Serializable> defaultValues = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPDATE_PROPERTIES,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);

    return form;
  }

  @Override
  public ArrayList<Profile> getAdvancedSearchProfiles(String wccInstanceName)
  {
    WccInstance wccInstance = getWccInstance(wccInstanceName);
    // Same normalization as getUploadProfiles: later steps see the resolved instance's name, not
    // the argument.
    wccInstanceName = wccInstance.getName();

    s_Logger.log(Level.FINE, "FormManager#getAdvancedSearchProfiles ",
                   wccInstanceName);

    // Comes from the same cached Profiles object as the upload list, so both lists are filled by a
    // single request.
    ArrayList<Profile> profiles =
      getProfiles(wccInstance).getAdvancedSearchProfiles();

    return profiles;
  }

  @Override
  public Form getAdvancedSearchForm(Profile profile)
  {
    // No per-field defaults. Each field then takes the server's default value and default
    // operator.
    return getAdvancedSearchForm(profile, null);
  }

  /**
   * defaultItems is keyed by field name. Each JsonItemImpl can give a value, a secondary value for
   * a between operator and an operator name. The entry under ItemImpl.ITEM_NAME_FULLTEXTSEARCH
   * seeds the full-text search item.
   */
  public Form getAdvancedSearchForm(Profile profile,
                                    HashMap<String, JsonItemImpl> defaultItems)
  {
    if (profile == null)
      throw new NullPointerException("profile");

    String wccInstanceName = profile.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getAdvancedSearchForm ", wccInstanceName);

    // The search form is titled with the raw profile label, not a formatted message.
    String displayName = profile.getDpDisplayLabel();
    String dpTriggerValue = profile.getDpTriggerValue();

    // Extract parameters needed to construct the search Form
    String fFolderGUID = null;
    String fParentGUID = null;
    BigInteger dID = null;
    Long esigSequence = null;
    Map<String, Serializable> defaultValues = null;
    ArrayList<Form> formList = null;

    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.ADVANCED_SEARCH,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);

    return form;
  }

  public Form getDisplayFolderMetadataDefaultsForm(Folder folder)
  {
    if (folder == null)
      throw new NullPointerException("folder");

    String wccInstanceName = folder.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getDisplayFolderMetadataDefaultsForm ", wccInstanceName);

    String displayName =
        LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                        "MOD_FORM_TYPE_DISPLAY_FOLDER_METADATA_DEFAULTS_DISPLAYNAME",
                                        folder.getFFolderName());
    // No trigger value: FLDMetadataInfo requests still pass this null through
    // setRequiredRequestParameter.
    String dpTriggerValue = null;

    // Extract parameters needed to construct the display folder
    // metadata defaults form
    String fFolderGUID = folder.getFFolderGUID();
    // The folder itself is sent as fFolderGUID; no parent, revision or signature is involved.
    String fParentGUID = null;
    BigInteger dID = null;
    Long esigSequence = null;
    Map<String, Serializable> defaultValues = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    // For both folder metadata-default types, getForm skips DisplayGroupInfo, so all fields come
    // back as a flat, sorted list.
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.DISPLAY_FOLDER_METADATA_DEFAULTS,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);

    return form;
  }

  public Form getUpdateFolderMetadataDefaultsForm(Folder folder)
  {
    if (folder == null)
      throw new NullPointerException("folder");

    String wccInstanceName = folder.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getUpdateFolderMetadataDefaultsForm ", wccInstanceName);

    String displayName =
        LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                        "MOD_FORM_TYPE_UPDATE_FOLDER_METADATA_DEFAULTS_DISPLAYNAME",
                                        folder.getFFolderName());
    // The FLDMetadataUpdate action never sends dpTriggerValue, so this null is not passed to the
    // request at all.
    String dpTriggerValue = null;

    // Extract parameters needed to construct the update folder
    // metadata defaults form
    String fFolderGUID = folder.getFFolderGUID();
    String fParentGUID = null;
    BigInteger dID = null;
    Long esigSequence = null;
    Map<String, Serializable> defaultValues = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    // Builds the same kind of request as getPropagateMetadataForm. Only the Form.Type stored on
    // the form differs.
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPDATE_FOLDER_METADATA_DEFAULTS,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);

    return form;
  }

  @Override
  public Form getPropagateMetadataForm(Folder folder)
  {
    if (folder == null)
      throw new NullPointerException("folder");

    String wccInstanceName = folder.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getPropagateMetadataForm ", wccInstanceName);

    String displayName =
        LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                        "MOD_FORM_TYPE_PROPAGATE_METADATA_DISPLAYNAME",
                                        folder.getFFolderName());
    // Shares the FLDMetadataUpdate action with the update-defaults form, so no trigger value is
    // sent.
    String dpTriggerValue = null;

    // Extract parameters needed to construct the propagate metadata form
    String fFolderGUID = folder.getFFolderGUID();
    String fParentGUID = null;
    BigInteger dID = null;
    Long esigSequence = null;
    Map<String, Serializable> defaultValues = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    // Unlike the folder-defaults types, PROPAGATE_METADATA is not excluded from grouping, so
    // DisplayGroupInfo groups are built for it.
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.PROPAGATE_METADATA,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);

    return form;
  }

  public Form getDisplaySignaturePropertiesForm(Revision revision,
                                                Long esigSequence)
  {
    if (revision == null)
      throw new NullPointerException("revision");
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");
    // The signature sequence is the one identifying parameter this form needs. It is sent as
    // ESigSignatureSequence, while fFolderGUID, fParentGUID and dID all stay null.
    if (esigSequence == null)
      throw new NullPointerException("esigSequence");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getDisplaySignaturePropertiesForm ", wccInstanceName);

    String displayName =
        LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                        "MOD_FORM_TYPE_DISPLAY_SIGNATURE_PROPERTIES_DISPLAYNAME");
    // A null trigger value is still passed through setRequiredRequestParameter, because
    // ESigMetadataInfo is not the FLDMetadataUpdate action.
    String dpTriggerValue = null;

    // Extract parameters needed to construct the display signature
    // properties form
    String fFolderGUID = null;
    String fParentGUID = null;
    BigInteger dID = null;
    Map<String, Serializable> defaultValues = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    // DISPLAY_SIGNATURE_PROPERTIES marks a signature form, so getFieldLength strips the esig
    // prefix from string field names before looking up their lengths.
    FormImpl form =
      getForm(wccInstance, displayName,
              Form.Type.DISPLAY_SIGNATURE_PROPERTIES, dpTriggerValue,
              fFolderGUID, fParentGUID, dID, esigSequence, defaultValues,
              defaultItems, formList);

    return form;
  }

  @Override
  public Form getUpdateSignaturePropertiesForm(Revision revision)
  {
    if (revision == null)
      throw new NullPointerException("revision");
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);

    s_Logger.log(Level.FINE, "FormManager#getUpdateSignaturePropertiesForm ", wccInstanceName);

    String displayName =
        LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                        "MOD_FORM_TYPE_UPDATE_SIGNATURE_PROPERTIES_DISPLAYNAME");
    String dpTriggerValue = null;

    // Extract parameters needed to construct the update signature
    // properties form
    String fFolderGUID = null;
    String fParentGUID = null;
    BigInteger dID = null;
    // No signature sequence is set, so the update request carries no ESigSignatureSequence
    // parameter, only dpAction and the trigger value.
    Long esigSequence = null;
    Map<String, Serializable> defaultValues = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    // Also counts as a signature form for the esig prefix handling in getFieldLength.
    FormImpl form =
      getForm(wccInstance, displayName,
              Form.Type.UPDATE_SIGNATURE_PROPERTIES, dpTriggerValue,
              fFolderGUID, fParentGUID, dID, esigSequence, defaultValues,
              defaultItems, formList);

    return form;
  }

  @Override
  public Form getForm(Form form)
  {
    // Only forms whose getFormList() is null can be copied. Every object reachable from the form,
    // including its handlers, option lists and values, must be Serializable.
    if (form == null)
      throw new NullPointerException("form");
    if (form.getFormList() != null)
      throw new IllegalArgumentException("form.getFormList() must be null");

    Form copy = null;
    try
    {
      // Use a Java serializer to clone the form
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(form);
      oos.close();

      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      ObjectInputStream ois = new ObjectInputStream(bais);
      copy = (Form)ois.readObject();
      ois.close();
    }
    catch (Exception e)
    {
      // Any failure, such as a NotSerializableException or ClassNotFoundException from the
      // streams, is passed to WccException.getException with code 10000, and the result is thrown.
      throw WccException.getException("10000", e);
    }

    return copy;
  }

  /**
   * Internal method to construct a check in form based on an existing
   * document revision (Repository item(s)).
   *
   * @param wccInstance The WCC instance
   * @param dpTriggerValue The dpTriggerValue (<code>null</code> if not
   * profile based)
   * @param fParentGUID The F_PARENT_GUID or <code>null</code> if not
   * applicable
   * @param revision The Revision
   * @param defaultValues The default values
   *
   * @return The check in Form
   */
  private Form getCheckInFormInternal(WccInstance wccInstance,
                                      String dpTriggerValue,
                                      String fParentGUID, Revision revision,
                                      Map<String, Serializable> defaultValues)
  {
    // Shared by both getCheckInForm overloads, which differ only in where the trigger value and
    // the parent GUID come from. The dID and display name always come from the revision.
    String displayName;
    // Extract parameters needed to construct the check in Form
    displayName =
        LocalizationUtils.formatMessage(ModelResourceBundle.class, "MOD_FORM_TYPE_CHECK_IN_DISPLAYNAME",
                                        revision.getDisplayName());
    String fFolderGUID = null;
    BigInteger dID = revision.getDID();
    Long esigSequence = null;
    HashMap<String, JsonItemImpl> defaultItems = null;
    ArrayList<Form> formList = null;

    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.CHECK_IN, dpTriggerValue,
              fFolderGUID, fParentGUID, dID, esigSequence, defaultValues,
              defaultItems, formList);

    return form;
  }

  /**
   * It maps the form type to a dpAction and sends one GET_DISPLAY_FIELDS request. Each
   * DisplayFieldInfo row that omitField keeps becomes a FieldImpl. Dependent option lists are then
   * wired, and grouped fields are moved out of the flat field map into GroupImpl items. An
   * optional full-text item is added, everything is sorted by order, and the form is appended to
   * formList when one is given. Null parameters are left out of the request.
   */
  private FormImpl getForm(WccInstance wccInstance, String displayName,
                           Form.Type formType, String dpTriggerValue,
                           String fFolderGUID, String fParentGUID,
                           BigInteger dID, Long esigSequence,
                           Map<String, Serializable> defaultValues,
                           HashMap<String, JsonItemImpl> defaultItems,
                           ArrayList<Form> formList)
  {
    assert wccInstance != null;
    assert displayName != null;
    assert formType != null;

    String dpAction;

    // Each form type has exactly one dpAction. The nested handlers store that action and reuse it
    // for their later requests.
    switch (formType)
    {
    case UPLOAD:
      dpAction = "CheckinNew";
      break;
    case UPLOAD_SIMILAR:
      dpAction = "CheckinSimilar";
      break;
    case CHECK_IN:
      dpAction = "CheckinSel";
      break;
    case DISPLAY_PROPERTIES:
      dpAction = "Info";
      break;
    case UPDATE_PROPERTIES:
      dpAction = "Update";
      break;
    case ADVANCED_SEARCH:
      dpAction = "Search";
      break;
    case DISPLAY_FOLDER_METADATA_DEFAULTS:
      dpAction = "FLDMetadataInfo";
      break;
    case UPDATE_FOLDER_METADATA_DEFAULTS:
      dpAction = "FLDMetadataUpdate";
      break;
    // Propagation reuses the folder metadata update action. Only the Form.Type handed to FormImpl
    // tells the two forms apart.
    case PROPAGATE_METADATA:
      dpAction = "FLDMetadataUpdate";
      break;
    case DISPLAY_SIGNATURE_PROPERTIES:
      dpAction = "ESigMetadataInfo";
      break;
    case UPDATE_SIGNATURE_PROPERTIES:
      dpAction = "ESigMetadata";
      break;
    default:
      // Reached only if a Form.Type has no dpAction mapped above.
      throw new IllegalStateException("Unexpected form type: " + formType);
    }

    // Save dpTriggerValue and other request parameters needed later so
    // that they can be used in the event of a lazy load
    ArrayList<Item> items = new ArrayList<Item>();
    // Holds the same request parameters as this build, so that refilling dependent option lists
    // later asks the same action, profile, folder, revision and signature.
    FieldValueChangeHandler fieldValueChangeHandler =
        new FieldValueChangeHandler(wccInstance.getName(), dpAction,
                                    dpTriggerValue, fFolderGUID, fParentGUID,
                                    dID, esigSequence);

    FormImpl form =
        new FormImpl(displayName, formType, dpTriggerValue, formList, items,
                     fieldValueChangeHandler);

    // Maps field name to field. Group members are later removed from it, and whatever remains
    // becomes the top-level fields.
    HashMap<String, FieldImpl> fieldsByName =
        new HashMap<String, FieldImpl>();
    // Maps a dependent field's name to its controlling field's name. It is resolved only after all
    // rows are read, so a controller may appear after its dependent in the result set.
    HashMap<String, String> controllingFieldNamesByFieldName =
        new HashMap<String, String>();
    boolean fullTextSearch = false;

    DataResultSet displayGroupInfoResultSet = null;

    // Get the DP_TRIGGER_FIELD and determine whether the current
    // request is an initial check in form
    String dpTriggerField =
        ProfileManager.getInstance().getDpTriggerField(wccInstance.getName());
    // UPLOAD_SIMILAR is not an initial check-in. The trigger field on that form gets its value
    // from the normal default sources.
    boolean isInitialCheckInForm =
      (formType == Form.Type.UPLOAD) || (formType == Form.Type.CHECK_IN);
    boolean isReadOnlyForm =
      (formType == Form.Type.DISPLAY_PROPERTIES) ||
      (formType == Form.Type.DISPLAY_FOLDER_METADATA_DEFAULTS) ||
      (formType == Form.Type.DISPLAY_SIGNATURE_PROPERTIES);
    // Controls the esig prefix stripping in getFieldLength.
    boolean isSignatureForm =
      (formType == Form.Type.DISPLAY_SIGNATURE_PROPERTIES) ||
      (formType == Form.Type.UPDATE_SIGNATURE_PROPERTIES);
    
    String newFilename = null;
    if ((formType == Form.Type.UPLOAD) ||
        (formType == Form.Type.UPLOAD_SIMILAR) ||
        (formType == Form.Type.CHECK_IN))
    {
      // The caller's dOriginalName default is the new file's name, used below to derive the title.
      // It is read only for the three file-carrying types, and it must be a String or the cast
      // fails.
      newFilename =
          (defaultValues == null) ? null : (String)defaultValues.get("dOriginalName");
    }

    // Create a GET_DISPLAY_FIELDS request
    DataBinder requestBinder =
      createGetDisplayFieldsRequestBinder(wccInstance, dpAction,
                                          dpTriggerValue, fFolderGUID,
                                          fParentGUID, dID, esigSequence);

    DataBinder responseBinder = getResponseBinder(requestBinder);

    // Determine if the form supports a full text search in addition
    // to its other fields (e.g. advanced search form)
    fullTextSearch =
        (formType == Form.Type.ADVANCED_SEARCH) &&
        parseRidcString(responseBinder.getLocal("FullTextSearch"),
                                  Boolean.class).booleanValue();

    DataResultSet resultSet =
      responseBinder.getResultSet("DisplayFieldInfo");
    // The server defaults for the file name and title are captured from their rows before
    // omitField runs. They are used when the dDocTitle row is processed, so the check-in
    // comparison works only when the dOriginalName row comes before dDocTitle.
    String defaultDOriginalName = null;
    String defaultDDocTitle = null;
    for (DataObject row : resultSet.getRows())
    {
      String fieldName =
          parseRidcString(row.get("fieldName"), String.class);
      String fieldType =
          parseRidcString(row.get("fieldType"), String.class);

      if (fieldName.equals("dOriginalName"))
      {
        defaultDOriginalName =
            parseRidcString(row.get("defaultValue"), String.class);
      }
      else if (fieldName.equals("dDocTitle"))
      {
        defaultDDocTitle =
            parseRidcString(row.get("defaultValue"), String.class);
      }

      // An omitted field never enters fieldsByName. It therefore cannot control another field,
      // join a group or trigger the metadata prompt.
      if (omitField(fieldName, fieldType, formType))
        continue;

      // A default item exists only when the caller passed defaultItems, which only the advanced
      // search overload does.
      JsonItemImpl defaultItem =
        (defaultItems == null) ? null : defaultItems.get(fieldName);

      int order =
          parseRidcString(row.get("order"), Integer.class).intValue();
      String name = fieldName;
      String label =
          parseRidcString(row.get("fieldLabel"), String.class);
      Field.Type type = getFieldType(name, fieldType);
      // The lookup uses the field name, except that string fields on signature forms lose their
      // esig prefix first.
      int length =
          getFieldLength(wccInstance, name, type, fieldType, isSignatureForm);
      int scale =
          getFieldScale(name, type, row.get("decimalScale"));
      int columns = getFieldColumns(type, fieldType);
      int rows = getFieldRows(type, fieldType);
      boolean hidden =
        parseRidcString(row.get("isHidden"), Boolean.class).booleanValue();
      boolean readOnly =
        parseRidcString(row.get("isReadOnly"), Boolean.class).booleanValue();
      boolean required =
        parseRidcString(row.get("isRequired"), Boolean.class).booleanValue();
      boolean userName =
        parseRidcString(row.get("isUserName"), Boolean.class).booleanValue();
      // Non-null only on the advanced search form; on every other form the field has no operator.
      ArrayList<Field.Operator> availableOperators =
        getFieldAvailableOperators(formType, row, type, responseBinder);
      // A handler is created for every field, but getFieldListOfValues keeps it only when the row
      // marks a tree option list.
      LovTreeValueHandler lovTreeValueHandler =
        new LovTreeValueHandler(wccInstance.getName(), dpAction,
                                dpTriggerValue, fFolderGUID, fParentGUID,
                                dID, esigSequence, name, type);
      ListOfValues listOfValues =
        getFieldListOfValues(formType, row, type, responseBinder,
                             lovTreeValueHandler);
      boolean selected = false;
      Field.Operator operator =
        getFieldOperator(row, defaultItem, availableOperators);
      // Value precedence, in order. First, the trigger field on an upload or check-in form takes
      // the profile's trigger value, provided there is one or the field is not required. Second, a
      // caller default for the name, checked with containsKey so the entry wins even if it maps to
      // null. Third, the default item's value. Last, the server's defaultValue. Example: a
      // required trigger field with a null trigger value falls through to the later sources.
      String untypedValue =

          // dpTriggerField handling
          (fieldName.equals(dpTriggerField) && isInitialCheckInForm &&
           ((dpTriggerValue != null) || !required)) ? dpTriggerValue :

          // Caller default value takes precedence next
          ((defaultValues != null) && defaultValues.containsKey(name)) ?
          toRidcString(defaultValues.get(name)) :

          // Otherwise use default item value next
          ((defaultItem != null) ? defaultItem.value :

          // Otherwise use default value from field info
           row.get("defaultValue"));

      // For user-name fields, the display text is recomputed from the chosen value. For all other
      // fields the server's displayValue is kept even when a caller default replaced the value.
      String displayValue =
        userName ? WccContext.getUserData().getDisplayName(untypedValue) :
        row.get("displayValue");
      
      if (name.equals("dOriginalName"))
      {
        // The file-name field is expected to always carry a value; it is logged at FINER for
        // tracing.
        assert untypedValue != null;
        s_Logger.log(Level.FINER, "dOriginalName = ", untypedValue);
      }

      if (name.equals("dDocTitle"))
      {
        // The title is replaced by the new file name without its extension in three cases. On
        // upload-similar this always happens. On upload it happens only when the title is still
        // empty. On check-in it happens only when the server's title equals the server's file name
        // minus its extension. Example: check-in with report.pdf and title report, new file
        // summary.docx, gives title summary; a title of Q3 Report is left alone.
        boolean updateDDocTitle = false;
        if ((formType == Form.Type.UPLOAD_SIMILAR) ||
            ((formType == Form.Type.UPLOAD) &&
             ((untypedValue == null) || (untypedValue.length() == 0))))
        {
          updateDDocTitle = true;
        }
        else if ((formType == Form.Type.CHECK_IN) &&
                 (defaultDOriginalName != null))
        {
          // Only the last extension is stripped, so archive.tar.gz compares as archive.tar. A name
          // without a dot is compared whole.
          int index = defaultDOriginalName.lastIndexOf(".");
          defaultDOriginalName =
              (index == -1) ? defaultDOriginalName : defaultDOriginalName.substring(0, index);
          if (defaultDOriginalName.equals(defaultDDocTitle))
            updateDDocTitle = true;
        }

        // Derive the title from the new file name, if one was given
        if (updateDDocTitle && (newFilename != null))
        {
          int index = newFilename.lastIndexOf(".");
          untypedValue =
              (index == -1) ? newFilename : newFilename.substring(0, index);
        }
      }
      
      // The text value is converted to the Java class matching the field type (see getFieldValue);
      // a field with no value gets null here.
      Serializable value = getFieldValue(type, untypedValue);
      // A secondary value exists only for the between operator. It comes from the default item's
      // secondary value, or else repeats the primary text, so both ends of the range start equal.
      Serializable secondaryValue =
        ((operator != null) && "between".equals(operator.getName())) ?
         getFieldValue(type, (defaultItem != null) ? defaultItem.secondaryValue :
                             untypedValue) :
         (Serializable)null;

      if (name.equals("dOriginalName"))
      {
        // The server label for the file name and the content ID is replaced by the model's
        // localized label.
        label =
            LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                            "MOD_FIELD_DORIGINALNAME");
      }
      if (name.equals("dDocName"))
      {
        label =
            LocalizationUtils.formatMessage(ModelResourceBundle.class, "MOD_FIELD_DDOCNAME");
      }

      // The file-name field stays on the form but hidden for the three file-carrying types; on all
      // other forms it keeps the server's hidden flag.
      if (name.equals("dOriginalName") &&
          ((formType == Form.Type.UPLOAD) ||
           (formType == Form.Type.UPLOAD_SIMILAR) ||
           (formType == Form.Type.CHECK_IN)))
      {
        hidden = true;
      }

      FieldImpl field =
        new FieldImpl(form, order, name, label, type, length, scale, columns,
                      rows, hidden, readOnly, required, availableOperators,
                      listOfValues, selected, operator, displayValue, value,
                      secondaryValue);
      // Names are expected to be unique in DisplayFieldInfo. With assertions off, a repeated name
      // keeps only the later field in the map.
      FieldImpl duplicateField = fieldsByName.put(name, field);
      assert duplicateField == null;

      // Remember any controlling fields that the new field depends on
      if (listOfValues != null)
      {
        String controllingFieldName =
            parseRidcString(row.get("dependentOnField"), String.class);

        if (controllingFieldName != null)
          controllingFieldNamesByFieldName.put(fieldName, controllingFieldName);
      }

      // Set the form to prompt for metadata if the current field has
      // a null value and is marked as required
      if (required && (value == null))
        form.setPromptForMetadata(true);
    }

    displayGroupInfoResultSet = responseBinder.getResultSet("DisplayGroupInfo");

    for (Map.Entry<String, String> entry :
           controllingFieldNamesByFieldName.entrySet())
    {
      String fieldName = entry.getKey();
      FieldImpl field = fieldsByName.get(fieldName);
      assert field != null;

      String controllingFieldName = entry.getValue();
      FieldImpl controllingField = fieldsByName.get(controllingFieldName);
      if (controllingField != null)
        controllingField.getDependentFields().add(field);
    }

    // Each controller that has dependents runs the change handler once, with clearing off. This
    // issues the requests that fill the dependents' option lists to match the initial controller
    // value, and it leaves the dependents' own values untouched. HashMap iteration gives no fixed
    // order among controllers.
    for (Field field : fieldsByName.values())
    {
      if (field.getDependentFields().size() > 0)
        fieldValueChangeHandler.handleFieldValueChange(field, false);
    }

    // Folder metadata-default forms never build groups. Every other form builds them when the
    // response carries DisplayGroupInfo.
    if ((formType != Form.Type.DISPLAY_FOLDER_METADATA_DEFAULTS) &&
        (formType != Form.Type.UPDATE_FOLDER_METADATA_DEFAULTS) &&
        (displayGroupInfoResultSet != null))
    {
      for (DataObject row : displayGroupInfoResultSet.getRows())
      {
        // Get the parent field
        String parentFieldName =
            parseRidcString(row.get("parentField"), String.class);
        // The parent field is only looked up, not removed. Unless it is also in the group list, it
        // stays a standalone field, and it lends its order to the group.
        FieldImpl parentField = fieldsByName.get(parentFieldName);
        if (parentField == null)
        {
          // Log and skip unknown parent fields
          s_Logger.log(Level.FINE, "Unknown parent field: " + parentFieldName);
          continue;
        }

        // Get the group fields
        ArrayList<Field> groupFields = new ArrayList<Field>();
        String s =
            parseRidcString(row.get("groupFieldList"), String.class);
        // The list is split on commas and each name is trimmed, so "a, b" gives a and b. Members
        // are removed from fieldsByName, so a field claimed by one group is unknown to every later
        // group, including as a later group's parent.
        for (String groupFieldName : s.split(","))
        {
          groupFieldName = groupFieldName.trim();
          FieldImpl groupField = fieldsByName.remove(groupFieldName);
          if (groupField == null)
          {
            // Ignore and log unknown group fields
            s_Logger.log(Level.FINE, "Unknown group field: " +
                         groupFieldName);
          }
          else
          {
            groupFields.add(groupField);
          }
        }

        // Create a group from the parent field and group fields
        int order = parentField.getOrder();
        String label =
            parseRidcString(row.get("groupHeader"), String.class);
        // defaultHide is inverted: a group hidden by default starts collapsed.
        boolean initiallyDisclosed =
          !parseRidcString(row.get("defaultHide"), Boolean.class).booleanValue();

        GroupImpl group =
          new GroupImpl(form, order, label, initiallyDisclosed, groupFields);
        // Groups go into items before the remaining fields. Because the sort below is stable, a
        // group sorts just ahead of a standalone parent field with the same order.
        items.add(group);
      }
    }

    // Add fields not already assigned to groups by DisplayGroupInfo
    items.addAll(fieldsByName.values());

    if (fullTextSearch)
    {
      JsonItemImpl defaultFullTextSearchItem =
        (defaultItems == null) ? null :
        defaultItems.get(ItemImpl.ITEM_NAME_FULLTEXTSEARCH);

      String fullTextSearchValue =
        (defaultFullTextSearchItem == null) ? null :
        defaultFullTextSearchItem.value;
      // The order -1000 * 1000 = -1000000 puts the full-text item ahead of every field and group
      // whose order is greater than that.
      items.add(new FullTextSearchImpl(form, -1000 * 1000, fullTextSearchValue));
    }

    // Sort the items by their order
    Collections.sort(items,
                     new Comparator<Item>()
                     {
                       @Override
                       public int compare(Item item1, Item item2)
                       {
                         int order1 = ((ItemImpl)item1).getOrder();
                         int order2 = ((ItemImpl)item2).getOrder();

                         // Ascending by order. Equal orders keep insertion order: groups first,
                         // then fields, then the full-text item.
                         return order1 - order2;
                       }
                     });

    // The form joins the list only after it is fully built and sorted.
    if (formList != null)
      formList.add(form);

    return form;
  }

  /**
   * Base request shared by getForm and both nested handlers. The handlers add dFieldName and
   * dParentValue on top to fetch one field's options.
   */
  private DataBinder createGetDisplayFieldsRequestBinder(WccInstance wccInstance,
                                                         String dpAction,
                                                         String dpTriggerValue,
                                                         String fFolderGUID,
                                                         String fParentGUID,
                                                         BigInteger dID,
                                                         Long esigSequence)
  {
    assert wccInstance != null;
    assert dpAction != null;

    // Create a GET_DISPLAY_FIELDS request binder
    DataBinder requestBinder =
      createRequestBinder(wccInstance, "GET_DISPLAY_FIELDS");

    setRequiredRequestParameter(requestBinder, "dpAction", dpAction);
    // Every action except FLDMetadataUpdate passes the trigger value through
    // setRequiredRequestParameter, even when it is null. The folder defaults update and propagate
    // forms never send it.
    if (!dpAction.equals("FLDMetadataUpdate"))
    {
      setRequiredRequestParameter(requestBinder, "dpTriggerValue", dpTriggerValue);
    }
    // Parameters that a form type does not use are passed as null and left out of the request.
    // Example: an upload request carries only fParentGUID, and only when a folder was given.
    setRequestParameterIfNotNull(requestBinder, "fFolderGUID", fFolderGUID);
    setRequestParameterIfNotNull(requestBinder, "fParentGUID", fParentGUID);
    setRequestParameterIfNotNull(requestBinder, "dID", dID);
    setRequestParameterIfNotNull(requestBinder, "ESigSignatureSequence", esigSequence);
    // Only display and update properties requests without a trigger value, for example with
    // showStandardFields set, get isDpGlobalOnly=1.
    if ((dpTriggerValue == null) &&
        (dpAction.equals("Info") || dpAction.equals("Update")))
    {
      requestBinder.putLocal("isDpGlobalOnly", "1");
    }

    // Skip the option list of the author field
    requestBinder.putLocal("dDocAuthor:isSkipOptions", "1");

    return requestBinder;
  }

  /**
   * Runs before any conversion, so a row whose name or type is null is dropped here and never
   * reaches getFieldType, whose asserts require both.
   */
  private static boolean omitField(String fieldName, String fieldType,
                                   Form.Type formType)
  {
    // Omit certain fields
    boolean omit =
      ((fieldName == null) || (fieldType == null) ||

       // Exclude fields relating to the file itself
       fieldType.equals("File") ||

       // Exclude xParentFolders from all forms
       fieldName.equals("xParentFolders") ||

       // The template type is not shown on upload and check in forms
       (((formType.equals(Form.Type.UPLOAD)) ||
         (formType.equals(Form.Type.UPLOAD_SIMILAR)) ||
         (formType.equals(Form.Type.CHECK_IN))) &&
        fieldName.equals("xTemplateType")));

    return omit;
  }

  private static Field.Type getFieldType(String name, String fieldType)
  {
    assert name != null;
    assert fieldType != null;

    // Convert the field type to a Field Type
    Field.Type type;
    // Text, BigText and Memo all become STRING. The original fieldType is kept and still decides
    // length, columns and rows.
    if (fieldType.equals("Text"))
      type = Field.Type.STRING;
    else if (fieldType.equals("BigText"))
      type = Field.Type.STRING;
    else if (fieldType.equals("Memo"))
      type = Field.Type.STRING;
    else if (fieldType.equals("Int"))
      type = Field.Type.INTEGER;
    else if (fieldType.equals("Decimal"))
      type = Field.Type.DECIMAL;
    else if (fieldType.equals("Date"))
      type = Field.Type.DATE;
    else if (fieldType.equals("Boolean"))
      type = Field.Type.BOOLEAN;
    else
    {
      // An unknown server type is logged with message 20200 and treated as a string, so the field
      // is still shown as text rather than dropped.
      s_Logger.log("20200", name, fieldType);
      type = Field.Type.STRING;
    }

    return type;
  }

  private static int getFieldLength(WccInstance wccInstance, String name,
                                    Field.Type type, String fieldType,
                                    boolean isEsigForm)
  {
    assert wccInstance != null;
    assert name != null;
    assert type != null;
    assert fieldType != null;

    int length;
    switch (type)
    {
    case STRING:
    {
      // On the ESIG metadata form, field names are prefixed with 'esig',
      // which needs to be stripped off before looking up the field length
      if (isEsigForm && name.startsWith("esig"))
        name = name.substring(4);

      length =
          ConfigurationManager.getInstance().getFieldLength(wccInstance, name);
      s_Logger.log(Level.FINEST, "FIELD LENGTH (", name, ") = ", length);

      // A configured length of 0 counts as unknown. The fallbacks are Text 30, BigText 200, Memo
      // 2000, and 30 for any other type mapped to STRING.
      if (length == 0)
      {
        // If field length is not available from configuration, assign a default
        // value
        length =
            fieldType.equals("Text") ? 30 : fieldType.equals("BigText") ? 200 : fieldType.equals("Memo") ?
                                                                            2000 :
                                                                            30;
        s_Logger.log(Level.FINE, "Could not find field length for '", name,
                     "'. Use hard coded default: ", length, ".");
      }

      break;
    }
    case INTEGER:
    case DECIMAL:
    {
      // Numeric fields allow up to 38 digits
      length = 38;
      break;
    }
    default:
      length = 0;
    }

    return length;
  }

  private static int getFieldScale(String name, Field.Type type,
                                   String decimalScale)
  {
    assert name != null;
    assert type != null;
    assert decimalScale != null;

    int scale;
    switch (type)
    {
    case DECIMAL:
    {
      // Only decimals carry a scale. An empty decimalScale gives 0 and "2" gives 2; every other
      // type gets 0.
      scale =
          (decimalScale.length() == 0) ? 0 : parseRidcString(decimalScale,
                                                                       Integer.class).intValue();
      break;
    }
    default:
      scale = 0;
    }

    return scale;
  }

  private static int getFieldColumns(Field.Type type, String fieldType)
  {
    assert type != null;
    assert fieldType != null;

    int columns;
    switch (type)
    {
    case STRING:
      // Display width by kind: Text 30, BigText and Memo 40, other string types 30, numbers 20,
      // dates and booleans 0.
      columns =
          fieldType.equals("Text") ? 30 : fieldType.equals("BigText") ? 40 : fieldType.equals("Memo") ? 40 :
                                                                            30;
      break;
    case INTEGER:
    case DECIMAL:
      columns = 20;
      break;
    default:
      columns = 0;
    }

    return columns;
  }

  private static int getFieldRows(Field.Type type, String fieldType)
  {
    assert type != null;
    assert fieldType != null;

    int rows;
    switch (type)
    {
    case STRING:
      // Only Memo fields span several rows (4); other strings use 1, and non-string types 0.
      rows = fieldType.equals("Memo") ? 4 : 1;
      break;
    default:
      rows = 0;
    }

    return rows;
  }

  private static ArrayList<Field.Operator>
  getFieldAvailableOperators(Form.Type formType,
                             DataObject row, Field.Type fieldType,
                             DataBinder responseBinder)
  {
    assert formType != null;
    assert row != null;
    assert fieldType != null;
    assert responseBinder != null;

    ArrayList<Field.Operator> availableOperators = null;
    // Only the advanced search form gets operators. For every other form this returns null, and
    // getFieldOperator then returns null.
    if (formType == Form.Type.ADVANCED_SEARCH)
    {
      switch (fieldType)
      {
      case INTEGER:
      case DECIMAL:
      {
        // Numeric fields always get a fixed pair, equals then between, with no expression pattern.
        // Equals comes first, so it is the default unless a default names between.
        availableOperators = new ArrayList<Field.Operator>(2);
        availableOperators.add(new FieldImpl.OperatorImpl("equals ",
                                                          LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                                                                          "MOD_OPERATOR_EQUALS"),
                                                          null));
        availableOperators.add(new FieldImpl.OperatorImpl("between",
                                                          LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                                                                          "MOD_OPERATOR_BETWEEN"),
                                                          null));
        break;
      }
      case DATE:
      {
        // Date fields offer only between, so getFieldOperator always picks it and each date field
        // has a secondary value.
        availableOperators = new ArrayList<Field.Operator>(1);
        availableOperators.add(new FieldImpl.OperatorImpl("between",
                                                          LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                                                                          "MOD_OPERATOR_BETWEEN"),
                                                          null));
        break;
      }
      default:
      {
        // Unless a field type has special handling as above else fetch the
        // available operators from the operators result set associated with
        // the field

        String operatorsResultSetName = parseRidcString(row.get("searchOperatorsRSName"),
                                                                String.class);
        // A missing result-set name or result set leaves the list null, so that field has no
        // operator. An empty result set gives an empty list, which also yields no operator.
        DataResultSet operatorsResultSet =
          (operatorsResultSetName == null) ? null :
          responseBinder.getResultSet(operatorsResultSetName);
        if (operatorsResultSet != null)
        {
          availableOperators = new ArrayList<Field.Operator>();
          for (DataObject operatorsRow : operatorsResultSet.getRows())
          {
            String name = parseRidcString(operatorsRow.get("dOperator"),
                                                  String.class);
            String label = parseRidcString(operatorsRow.get("dOperatorDisplay"),
                                                   String.class);
            String uqlExpressionPattern =
                parseRidcString(operatorsRow.get("dOperatorExpression"),
                                        String.class);
            availableOperators.add(new FieldImpl.OperatorImpl(name, label,
                                                              uqlExpressionPattern));
          }
        }
        break;
      }
      }
    }

    return availableOperators;
  }

  private static ListOfValues
  getFieldListOfValues(Form.Type formType, DataObject row,
                       Field.Type fieldType, DataBinder responseBinder,
                       LovTreeValueHandler lovTreeValueHandler)
  {
    assert formType != null;
    assert row != null;
    assert fieldType != null;
    assert responseBinder != null;

    ListOfValuesImpl impl = null;

    Boolean optionList =
      parseRidcString(row.get("isOptionList"), Boolean.class);
    String optionListResultSetName =
      parseRidcString(row.get("optionList"), String.class);
    String optionListType =
      parseRidcString(row.get("optionListType"), String.class);
    Boolean treeOptionList =
      parseRidcString(row.get("isTreeOptionList"), Boolean.class);

    ListOfValues.Type type = null;
    SelectionModel selectionModel = null;

    // Option list kinds map as follows: choice is a single-select short list; combo and chunval
    // are single-select combos; multi2 is multi-select; multi is a multi-select combo. Any other
    // kind leaves the selection model null, and then no list of values is built.
    if ("choice".equals(optionListType))
    {
      type = ListOfValues.Type.SHORT_LIST;
      selectionModel = SelectionModel.SINGLE_SELECT;
    }
    else if ("combo".equals(optionListType) ||
             "chunval".equals(optionListType))
    {
      type = ListOfValues.Type.SHORT_LIST;
      selectionModel = SelectionModel.SINGLE_SELECT_COMBO;
    }
    else if ("multi2".equals(optionListType))
    {
      type = ListOfValues.Type.SHORT_LIST;
      selectionModel = SelectionModel.MULTI_SELECT;
    }
    else if ("multi".equals(optionListType))
    {
      type = ListOfValues.Type.SHORT_LIST;
      selectionModel = SelectionModel.MULTI_SELECT_COMBO;
    }

    // The tree flag overrides only the type. A tree whose optionListType is unmapped still has no
    // selection model and gets no list of values.
    if (Boolean.TRUE.equals(treeOptionList))
    {
      type = ListOfValues.Type.TREE;

      boolean isStoreSelectionPath =
        parseRidcString(row.get("isStoreSelectionPath"),
                                 Boolean.class);
      boolean isShowSelectionPath =
        parseRidcString(row.get("isShowSelectionPath"),
                                 Boolean.class);

      // Selection paths are only supported for string fields
      if ((isStoreSelectionPath || isShowSelectionPath) &&
          (fieldType != Field.Type.STRING))
      {
        assert false;
      }
    }
    else
      lovTreeValueHandler = null;

    // A multi-select on a non-string field produces no list of values at all. This runs before the
    // search conversion below, so on the search form such a field is still a plain field.
    if ((fieldType != Field.Type.STRING) &&
        ((selectionModel == SelectionModel.MULTI_SELECT) ||
         (selectionModel == SelectionModel.MULTI_SELECT_COMBO)))
    {
      // Downgrade multi select lists to not an option list for
      // non-string types
      optionList = false;
    }

    // On the search form every mapped model becomes a single-select combo, including string
    // multi-selects. Their delimiters are then never read.
    if (formType == Form.Type.ADVANCED_SEARCH)
    {
      if (selectionModel != null)
      {
        // A multi select list is transformed into a single
        // select combo list on the search form
        selectionModel = SelectionModel.SINGLE_SELECT_COMBO;
      }
    }

    // A list of values needs all four conditions: the option-list flag, a type and a selection
    // model, plus a multi-select check that did not clear the flag.
    if ((optionList != null) && optionList.booleanValue() &&
        (type != null) && (selectionModel != null))
    {
      // Get the multi select display and storage delimiters
      String multiSelectDisplayDelimiter = null;
      String multiSelectStorageDelimiter = null;
      boolean storageDelimiterAtStartAndEnd = false;
      // Delimiters apply only to multi-select models and default to ", " when the server supplies
      // none. Single-select lists pass null delimiters and false padding.
      if ((selectionModel == SelectionModel.MULTI_SELECT) ||
          (selectionModel == SelectionModel.MULTI_SELECT_COMBO))
      {
        multiSelectDisplayDelimiter =
            parseRidcString(row.get("multiselectDisplaySeparator"),
                                    String.class);
        multiSelectStorageDelimiter =
            parseRidcString(row.get("multiselectStorageSeparator"),
                                    String.class);
        storageDelimiterAtStartAndEnd =
          parseRidcString(row.get("isPadMultiselectStorage"),
                                    Boolean.class).booleanValue();

        if (multiSelectDisplayDelimiter == null)
          multiSelectDisplayDelimiter = ", ";
        if (multiSelectStorageDelimiter == null)
          multiSelectStorageDelimiter = ", ";
      }

      // A LinkedHashMap keeps the server's option order. Keys are the typed stored values, so a
      // repeated option keeps its first position but takes the later row's Value.
      LinkedHashMap<Serializable, Value> values =
          new LinkedHashMap<Serializable, Value>();
      processOptionList(responseBinder, optionListResultSetName, fieldType,
                        values, lovTreeValueHandler);

      impl =
          new ListOfValuesImpl(type, selectionModel, multiSelectDisplayDelimiter,
                               multiSelectStorageDelimiter, storageDelimiterAtStartAndEnd,
                               values, lovTreeValueHandler);
    }

    return impl;
  }

  /**
   * Adds into the caller's map and never clears it. At build time the map is new; the change
   * handler clears it before each refill and may call this several times to merge options from
   * several parent values.
   */
  private static void processOptionList(DataBinder responseBinder,
                                        String optionListResultSetName,
                                        Field.Type fieldType,
                                        Map<Serializable, Value> values,
                                        LovTreeValueHandler lovTreeValueHandler)
  {
    assert responseBinder != null;
    assert fieldType != null;
    assert values != null;

    DataResultSet resultSet =
      (optionListResultSetName == null) ? null :
      responseBinder.getResultSet(optionListResultSetName);

    // A missing result set leaves the map unchanged; for a dependent that was just cleared, the
    // list stays empty.
    if (resultSet != null)
    {
      for (DataObject optionsRow : resultSet.getRows())
      {
        String dOption =
          parseRidcString(optionsRow.get("dOption"), String.class);
        String dDescription =
          parseRidcString(optionsRow.get("dDescription"),
                                  String.class);
        String dLongDescription =
          parseRidcString(optionsRow.get("dLongDescription"),
                                  String.class);
        Integer dLevel =
          parseRidcString(optionsRow.get("dLevel"), Integer.class);
        boolean selectable = true;

        // Convert the untyped option to a typed stored value
        Serializable storedValue = getFieldValue(fieldType, dOption);
        // Options whose typed value comes back null are skipped, so they never appear in the list.
        if (storedValue == null)
          continue;

        // Fallbacks: the short description defaults to the option text, and the long description
        // defaults to the short one. Example: an option with neither gives the option text for
        // both.
        dDescription = (dDescription == null) ? dOption : dDescription;
        dLongDescription =
            (dLongDescription == null) ? dDescription : dLongDescription;

        // No children are attached here. For tree lists, the handler passed along can fetch them
        // later through populateChildValues.
        ArrayList<Value> childValues = null;
        values.put(storedValue,
                   new ValueImpl(selectable, storedValue, dLongDescription,
                                 dDescription, childValues, dLevel,
                                 lovTreeValueHandler));
      }
    }
  }

  /**
   * Same row conversion as processOptionList, but the result is returned as a new list, and every
   * child takes the parent's tree handler so it can be expanded in turn. A missing result set
   * gives an empty list.
   */
  private static ArrayList<Value>
  fetchChildValues(DataBinder responseBinder, String optionListResultSetName,
                   Field.Type fieldType, ValueImpl parentValue)
  {
    assert responseBinder != null;
    assert fieldType != null;
    assert parentValue != null;

    DataResultSet resultSet =
      (optionListResultSetName == null) ? null :
      responseBinder.getResultSet(optionListResultSetName);
    ArrayList<Value> childValues = new ArrayList<Value>();

    if (resultSet != null)
    {
      for (DataObject optionsRow : resultSet.getRows())
      {
        String dOption =
          parseRidcString(optionsRow.get("dOption"), String.class);
        String dDescription =
          parseRidcString(optionsRow.get("dDescription"),
                                  String.class);
        String dLongDescription =
          parseRidcString(optionsRow.get("dLongDescription"),
                                  String.class);
        Integer dLevel =
          parseRidcString(optionsRow.get("dLevel"), Integer.class);
        boolean selectable = true;

        // Convert the untyped option to a typed stored value
        Serializable storedValue = getFieldValue(fieldType, dOption);
        if (storedValue == null)
          continue;

        dDescription = (dDescription == null) ? dOption : dDescription;
        dLongDescription =
            (dLongDescription == null) ? dDescription : dLongDescription;

        ArrayList<Value> grandChildValues = null;
        childValues.add(new ValueImpl(selectable, storedValue, dLongDescription,
                                      dDescription, grandChildValues, dLevel,
                                      parentValue.getLovTreeValueHandler()));
      }
    }

    return childValues;
  }

  private static Field.Operator getFieldOperator(DataObject row,
                                                 JsonItemImpl defaultItem,
          ArrayList<Field.Operator> fieldAvailableOperators)
  {
    assert row != null;

    // Get the operator (if any). Set operator to first available
    // by default
    Field.Operator operator = null;
    if ((fieldAvailableOperators != null) &&
        (fieldAvailableOperators.size() > 0))
    {
      // The first available operator is the default. A single-entry list, such as the date fields'
      // lone between, never looks at any default name.
      operator = fieldAvailableOperators.get(0);
      if (fieldAvailableOperators.size() > 1)
      {
        // A default item's operatorName wins even when it is null; in that case the first operator
        // is kept and the server's defaultOperator is not consulted. A name that matches no
        // operator also keeps the first.
        String operatorName =
            (defaultItem != null) ? defaultItem.operatorName :
            parseRidcString(row.get("defaultOperator"),
                                    String.class);

        if (operatorName != null)
        {
          for (Field.Operator testOperator : fieldAvailableOperators)
          {
            if (operatorName.equals(testOperator.getName()))
            {
              operator = testOperator;
              break;
            }
          }
        }
      }
    }

    return operator;
  }

  private static Serializable getFieldValue(Field.Type type, String untypedValue)
  {
    assert type != null;

    // Get the strongly typed value corresponding to the untypedValue
    Serializable value = null;
    // Type to Java class: STRING gives String, INTEGER gives Long, DECIMAL gives BigDecimal, DATE
    // gives Timestamp, BOOLEAN gives Boolean. Option stored values use the same mapping, so list
    // keys compare with field values.
    switch (type)
    {
    case STRING:
      value = parseRidcString(untypedValue, String.class);
      break;
    case INTEGER:
      value = parseRidcString(untypedValue, Long.class);
      break;
    case DECIMAL:
      value = parseRidcString(untypedValue, BigDecimal.class);
      break;
    case DATE:
      value = parseRidcString(untypedValue, Timestamp.class);
      break;
    case BOOLEAN:
      value = parseRidcString(untypedValue, Boolean.class);
      break;
    }

    return value;
  }

  private Profiles getProfiles(WccInstance wccInstance)
  {
    assert wccInstance != null;

    String wccInstanceName = wccInstance.getName();
    // The key is per instance, for example Profiles.prod for an instance named prod, so each
    // instance has its own cached lists within the session.
    String cacheKey = getProfilesCacheKey(wccInstanceName);
    Profiles profiles = (Profiles)getFromSessionCache(cacheKey);
    if (profiles != null)
      s_Logger.log(Level.FINE, "FormManagerImpl#getProfiles ", wccInstanceName, ": cache hit");
    else
    {
      s_Logger.log(Level.FINE, "FormManagerImpl#getProfiles ", wccInstanceName, ": cache miss");

      // Create a GET_USERDOCPROFILES request
      DataBinder requestBinder =
        createRequestBinder(wccInstance, "GET_USERDOCPROFILES");

      // BLField types: display label string/message
      requestBinder.putLocal("blFieldTypes", "dpDisplayLabel message");

      // Both the CheckInProfiles and SearchProfiles result sets must be present, because
      // getProfilesFromResultSet asserts a non-null result set.
      DataBinder responseBinder = getResponseBinder(requestBinder);
      DataResultSet resultSet = responseBinder.getResultSet("CheckInProfiles");
      ArrayList<Profile> uploadProfiles =
        getProfilesFromResultSet(wccInstance, resultSet);
      resultSet = responseBinder.getResultSet("SearchProfiles");
      ArrayList<Profile> advancedSearchProfiles =
        getProfilesFromResultSet(wccInstance, resultSet);

      profiles = new Profiles(uploadProfiles, advancedSearchProfiles);
      // The upload and search lists are cached together under one key, with 30 * 60 = 1800 as the
      // lifetime argument.
      putInSessionCache(cacheKey, profiles, 30 * 60);
    }

    return profiles;
  }

  private static ArrayList<Profile>
  getProfilesFromResultSet(WccInstance wccInstance, DataResultSet resultSet)
  {
    assert wccInstance != null;
    assert resultSet != null;

    List<DataObject> rows = resultSet.getRows();

    // Get Profiles from result set
    ArrayList<Profile> profiles = new ArrayList<Profile>();
    Profile defaultProfile = null;
    for (DataObject row : rows)
    {
      // Populate a profile properties map using the columns from the
      // CheckInProfiles or SearchProfiles rows
      Map<String, Serializable> properties = new HashMap<String, Serializable>();
      // Only these four columns are copied into the Profile; any other column in the row is
      // ignored.
      putProperty(properties, "dpName", row, String.class);
      putProperty(properties, "dpDescription", row, String.class);
      putProperty(properties, "dpTriggerValue", row, String.class);
      putProperty(properties, "dpDisplayLabel", row, String.class);

      // The default profile has a null triggerValue
      Profile profile = new Profile();
      profile.setProperties(wccInstance.getName(), properties, true);
      // Only the first row with a null trigger value becomes the default profile. Later
      // null-trigger rows are sorted with the others.
      if ((profile.getDpTriggerValue() == null) && (defaultProfile == null))
        defaultProfile = profile;
      else
        profiles.add(profile);
    }

    // Sort profiles by display label (exclude default profile)
    final Comparator<String> stringComparator =
        WccContext.getWccSession().getLocalizationPreferences().getStringComparator();
    // Labels are compared with the session's locale-aware string comparator, not plain String
    // order.
    Collections.sort(profiles,
                     new Comparator<Profile>()
                     {
                       public int compare(Profile profile1, Profile profile2)
                       {
                         String dpDisplayLabel1 = profile1.getDpDisplayLabel();
                         String dpDisplayLabel2 = profile2.getDpDisplayLabel();

                         return stringComparator.compare(dpDisplayLabel1,
                                                         dpDisplayLabel2);
                       }
                     });

    // Add the default profile at the start of the list
    if (defaultProfile != null)
      profiles.add(0, defaultProfile);

    return profiles;
  }

  private static String getProfilesCacheKey(String wccInstanceName)
  {
    assert wccInstanceName != null;

    return "Profiles" + "." + wccInstanceName;
  }

  private static class Profiles // cacheable
  {
    /**
     * Both lists come from one GET_USERDOCPROFILES response and are held together so that a single
     * cache entry serves both getUploadProfiles and getAdvancedSearchProfiles.
     */
    private final ArrayList<Profile> m_UploadProfiles;
    private final ArrayList<Profile> m_AdvancedSearchProfiles;

    private Profiles(ArrayList<Profile> uploadProfiles,
                     ArrayList<Profile> advancedSearchProfiles)
    {
      super();
      assert uploadProfiles != null;
      assert advancedSearchProfiles != null;

      m_UploadProfiles = uploadProfiles;
      m_AdvancedSearchProfiles = advancedSearchProfiles;
    }

    private ArrayList<Profile> getUploadProfiles()
    {
      return m_UploadProfiles;
    }

    private ArrayList<Profile> getAdvancedSearchProfiles()
    {
      return m_AdvancedSearchProfiles;
    }
  }

  /**
   * Helper class to handle live updates to fields following the modification of
   * a controlling field's value.
   */
  static class FieldValueChangeHandler implements Serializable
  {
    /**
     * Copies of the request parameters getForm used. They are Serializable, so the handler can go
     * through the serialization copy made by getForm(Form).
     */
    private final String m_WccInstanceName;
    private final String m_DpAction;
    private final String m_DpTriggerValue;
    private final String m_FFolderGUID;
    private final String m_FParentGUID;
    private final BigInteger m_DID;
    private final Long m_EsigSequence;

    /**
     * Only the instance name and the action must be non-null. The others may be null and are then
     * left out of later requests, except the trigger value, which setRequiredRequestParameter
     * receives for every action but FLDMetadataUpdate.
     */
    FieldValueChangeHandler(String wccInstanceName, String dpAction,
                            String dpTriggerValue, String fFolderGUID,
                            String fParentGUID, BigInteger dID,
                            Long esigSequence)
    {
      assert wccInstanceName != null;
      assert dpAction != null;

      m_WccInstanceName = wccInstanceName;
      m_DpAction = dpAction;
      m_DpTriggerValue = dpTriggerValue;
      m_FFolderGUID = fFolderGUID;
      m_FParentGUID = fParentGUID;
      m_DID = dID;
      m_EsigSequence = esigSequence;
    }

    /**
     * Refills the option lists of every field that depends on controllingField. When
     * clearDependentFieldsValues is true it also rebuilds single-select and multi-select dependent
     * values against the new options. getForm calls it once per controller with false after
     * building the form.
     */
    void handleFieldValueChange(Field controllingField,
                                boolean clearDependentFieldsValues)
    {
      assert controllingField != null;

      // Get the needed form parameters
      FormManagerImpl formManager =
        (FormManagerImpl)FormManager.getInstance();
      WccInstance wccInstance =
        WccContext.getWccInstance(m_WccInstanceName);

      // An editable controller, or any controller without a value, goes through its list of values
      // and sends one request per selected value. A hidden or read-only controller that has a
      // value sends its raw stored value once per dependent.
      if (!(controllingField.isHidden() || controllingField.isReadOnly()) ||
          (controllingField.getValue() == null))
      {
        // Update dependent fields' values using the controlling field's
        // values
        ListOfValues controllingLov = controllingField.getListOfValues();
        // A controller without a list of values changes nothing in this branch; its dependents
        // keep their current options.
        if (controllingLov != null)
        {
          for (Field field : controllingField.getDependentFields())
          {
            ListOfValues listOfValues = field.getListOfValues();
            assert listOfValues != null;

            // Clear existing Value to discard values from old
            // parentValues and rebuild cache with new parentValues
            Map<Serializable, Value> values = listOfValues.getValues();
            // Clearing first means options from earlier parent values never mix with the new ones.
            // The same map is refilled below.
            values.clear();

            ArrayList<Value> controllingFieldValues =
              controllingLov.toValues(controllingField.getValue());
            // A controller with no selected values leaves each dependent's option list empty.
            if (controllingFieldValues.size() > 0)
            {
              String fieldName = field.getName();
              Field.Type fieldType = field.getType();
              // One request per selected parent value, with the results merged into one map.
              // Example: a multi-select controller with two values makes two requests per
              // dependent.
              for (Value parentValue : controllingFieldValues)
              {
                DataBinder requestBinder =
                  formManager.createGetDisplayFieldsRequestBinder(wccInstance,
                                                                  m_DpAction,
                                                                  m_DpTriggerValue,
                                                                  m_FFolderGUID,
                                                                  m_FParentGUID,
                                                                  m_DID,
                                                                  m_EsigSequence);
                requestBinder.putLocal("dFieldName",
                                       toRidcString(fieldName));
                requestBinder.putLocal("dParentValue",
                                       toRidcString(parentValue.getStoredValue()));

                DataBinder responseBinder =
                  formManager.getResponseBinder(requestBinder);

                // The options come back in a result set named after the dependent field, for
                // example xCity.options for a field named xCity.
                String optionListResultSetName = fieldName + ".options";
                LovTreeValueHandler lovTreeValueHandler =
                  ((ListOfValuesImpl)listOfValues).getLovTreeValueHandler();
                processOptionList(responseBinder, optionListResultSetName,
                                  fieldType, values, lovTreeValueHandler);
              }
            }

            if (clearDependentFieldsValues)
            {
              SelectionModel selectionModel = listOfValues.getSelectionModel();
              // Only the plain single-select and multi-select models get their value rebuilt from
              // the new options. Combo models keep the current value as it is.
              if ((selectionModel == SelectionModel.SINGLE_SELECT) ||
                  (selectionModel == SelectionModel.MULTI_SELECT))
              {
                // Rebuild "value" using objects from the new values
                // cache
                ArrayList<Value> newValues = ((ListOfValuesImpl)listOfValues).toValues(field.getValue(), true);
                // The current value is mapped through toValues with true against the refilled map
                // and written back through toFieldValue.
                field.setValue(listOfValues.toFieldValue(newValues));
              }
            }
          }
        }
      }
      else
      {
        // Update dependent fields using the controlling field's
        // stored value
        Serializable storedValue = controllingField.getValue();
        for (Field field : controllingField.getDependentFields())
        {
          ListOfValues listOfValues = field.getListOfValues();
          assert listOfValues != null;

          // Clear existing Value to discard values from old
          // parentValues and rebuild cache with new parentValues
          Map<Serializable, Value> values = listOfValues.getValues();
          // Same clearing as the editable branch, so only options for the current stored value
          // remain.
          values.clear();

          String fieldName = field.getName();
          Field.Type fieldType = field.getType();
          DataBinder requestBinder =
            formManager.createGetDisplayFieldsRequestBinder(wccInstance,
                                                            m_DpAction,
                                                            m_DpTriggerValue,
                                                            m_FFolderGUID,
                                                            m_FParentGUID,
                                                            m_DID,
                                                            m_EsigSequence);
          requestBinder.putLocal("dFieldName", toRidcString(fieldName));
          requestBinder.putLocal("dParentValue",
                                 toRidcString(storedValue));
          DataBinder responseBinder =
            formManager.getResponseBinder(requestBinder);
          String optionListResultSetName = fieldName + ".options";
          LovTreeValueHandler lovTreeValueHandler =
            ((ListOfValuesImpl)listOfValues).getLovTreeValueHandler();
          processOptionList(responseBinder, optionListResultSetName, fieldType,
                            values, lovTreeValueHandler);

          if (clearDependentFieldsValues)
          {
            SelectionModel selectionModel = listOfValues.getSelectionModel();
            if ((selectionModel == SelectionModel.SINGLE_SELECT) ||
                (selectionModel == SelectionModel.MULTI_SELECT))
            {
              // Rebuild "value" using objects from the new values
              // cache
              ArrayList<Value> newValues = ((ListOfValuesImpl)listOfValues).toValues(field.getValue(), true);
              field.setValue(listOfValues.toFieldValue(newValues));
            }
          }
        }
      }
    }
  }

  /**
   * Helper class to handle lazy access to child values of tree style LOVs.
   */
  static class LovTreeValueHandler implements Serializable
  {
    /**
     * The same request parameters as FieldValueChangeHandler, plus the field whose children are
     * fetched and its type, which converts child options to typed stored values.
     */
    private final String m_WccInstanceName;
    private final String m_DpAction;
    private final String m_DpTriggerValue;
    private final String m_FFolderGUID;
    private final String m_FParentGUID;
    private final BigInteger m_DID;
    private final Long m_EsigSequence;
    private final String m_FieldName;
    private final Field.Type m_FieldType;

    LovTreeValueHandler(String wccInstanceName, String dpAction,
                        String dpTriggerValue, String fFolderGUID,
                        String fParentGUID, BigInteger dID, Long esigSequence,
                        String fieldName, Field.Type fieldType)
    {
      assert wccInstanceName != null;
      assert dpAction != null;

      m_WccInstanceName = wccInstanceName;
      m_DpAction = dpAction;
      m_DpTriggerValue = dpTriggerValue;
      m_FFolderGUID = fFolderGUID;
      m_FParentGUID = fParentGUID;
      m_DID = dID;
      m_EsigSequence = esigSequence;
      m_FieldName = fieldName;
      m_FieldType = fieldType;
    }

    /**
     * Sends one GET_DISPLAY_FIELDS request each time a tree value is expanded, and returns a new
     * list of children. The result is not stored here.
     */
    ArrayList<Value> populateChildValues(ValueImpl value)
    {
      assert value != null;

      // Get the needed form parameters
      FormManagerImpl formManager =
        (FormManagerImpl)FormManager.getInstance();
      WccInstance wccInstance =
        WccContext.getWccInstance(m_WccInstanceName);

      DataBinder requestBinder =
          formManager.createGetDisplayFieldsRequestBinder(wccInstance,
                                                          m_DpAction,
                                                          m_DpTriggerValue,
                                                          m_FFolderGUID,
                                                          m_FParentGUID,
                                                          m_DID,
                                                          m_EsigSequence);
      requestBinder.putLocal("dFieldName", toRidcString(m_FieldName));
      // Besides the field name and the parent's stored value, the tree request carries the
      // parent's long display text and level, which the dependent-field requests never send.
      requestBinder.putLocal("dParentValue",
                             toRidcString(value.getStoredValue()));
      requestBinder.putLocal("dParentDisplayValue",
                             toRidcString(value.getLongDisplayedValue()));
      requestBinder.putLocal("dParentLevel", toRidcString(value.getLevel()));

      DataBinder responseBinder =
        formManager.getResponseBinder(requestBinder);

      // Children are read from the same per-field options result set name used for dependent
      // lists, for example xyz.options for a field named xyz.
      String optionListResultSetName = m_FieldName + ".options";
      return fetchChildValues(responseBinder, optionListResultSetName,
                              m_FieldType, value);
    }
  }
}
