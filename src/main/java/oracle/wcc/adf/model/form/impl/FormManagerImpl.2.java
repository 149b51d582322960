/*
 * Builds metadata forms for documents, folders and electronic signatures, and lists the check-in
 * and search profiles a user can choose from. Each public entry point checks its argument,
 * resolves the server instance, and picks the display name, trigger value and identifiers its form
 * type needs. It then hands them to the private getForm, which maps the form type to a profile
 * action and calls GET_DISPLAY_FIELDS. getForm turns each returned row into a field with its
 * option list, operators and group. Profiles are fetched once per instance with
 * GET_USERDOCPROFILES and kept in the session cache. Two serializable handlers keep the request
 * context so that dependent option lists and tree children can be fetched later through the
 * singleton.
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
import oracle.wcc.adf.model.WccServiceInvoker;
import oracle.wcc.adf.model.form.Field;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.form.Item;
import oracle.wcc.adf.model.form.ListOfValues;
import oracle.wcc.adf.model.form.Value;
import oracle.wcc.adf.model.resource.ModelResourceBundle;
import oracle.wcc.adf.model.util.LocalizationUtils;

/**
 *
 * Implementation of <code>FormManager</code>.
 *
 */
public class FormManagerImpl extends FormManager
{
  /**
   * Private so that s_Instance, created once when the class is initialised, is the only instance;
   * the handlers below reach it by casting FormManager.getInstance().
   */
  private FormManagerImpl()
  {
  }

  /**
   * Gets the <code>FormManager</code> singleton instance.
   * 
   * @return The <code>FormManager</code> singleton instance.
   */
  public static final FormManager getInstance()
  {
    // Always the same eagerly built object; the class keeps no per-call state in fields, so
    // callers share it freely.
    return s_Instance;
  }

  /**
   * @see FormManager#getUploadProfiles(String)
   */
  public ArrayList<Profile> getUploadProfiles(String wccInstanceName)
  {
    // The name is resolved first and then replaced with the resolved instance's name, so the log
    // entry and the profile cache key match even when the caller passes a name that resolution
    // maps to another instance.
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    wccInstanceName = wccInstance.getName();  // Use the resolved instance name.
    s_Logger.log(Level.FINE, "FormManager#getUploadProfiles ",
                 new Object[] { wccInstanceName });
    
    // This is the list object held in the session cache, not a copy, so whatever a caller does to
    // it shows up in later calls for the same instance.
    ArrayList<Profile> uploadProfiles = getProfiles(wccInstance).getUploadProfiles();
    return uploadProfiles;
  }

  /**
   * @see FormManager#getUploadProfiles(Folder)
   */
  public ArrayList<Profile> getUploadProfiles(Folder folder)
  {
    // Only the folder's instance name and its trigger value are used here; the folder GUID appears
    // only in the log entry.
    if (folder == null)
      throw new NullPointerException("folder");

    String wccInstanceName = folder.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getUploadProfiles ",
                               new Object[] { wccInstanceName, folder.getFFolderGUID() });

    ArrayList<Profile> uploadProfiles =
      getProfiles(wccInstance).getUploadProfiles();
    
    // The folder's trigger value, as ProfileManager derives it, decides which profile is moved to
    // the front; when it is null the cached order is returned unchanged.
    String dpTriggerValue = ProfileManager.getInstance().getDpTriggerValue(folder);
    
    // Move the profile matching the folder's trigger value to the top of the list.
    if (dpTriggerValue != null)
    {
      // A new list is built rather than reordering in place, so the cached list keeps its order.
      // Slot 0 holds a null placeholder that a matching profile fills. For example, profiles
      // [A:t1, B:t2, C:t3] with trigger t2 give [B, A, C].
      ArrayList<Profile> reorderedProfiles =
        new ArrayList<Profile>(uploadProfiles.size());
      reorderedProfiles.add(null);
      
      for (Profile profile : uploadProfiles)
      {
        if (dpTriggerValue.equals(profile.getDpTriggerValue()))
          reorderedProfiles.set(0, profile);
        else
          reorderedProfiles.add(profile);
      }
      
      // Keep the original list if no profile matches.
      if (reorderedProfiles.get(0) != null)
        uploadProfiles = reorderedProfiles;
    }
    
    // Either the cached list itself or the reordered copy; with no match, slot 0 stayed null and
    // the copy was discarded.
    return uploadProfiles;
  }

  /**
   * @see FormManager#getUploadForm(Profile, Folder, Map, ArrayList)
   */
  public Form getUploadForm(Profile profile, Folder folder,
                            Map<String,Serializable> defaultValues,
                            ArrayList<Form> formList)
  {
    // The folder may be null, in which case no parent GUID is sent and the promptForMetadata flag
    // from the folder is not applied.
    if (profile == null)
      throw new NullPointerException("profile");

    String wccInstanceName = profile.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getUploadForm ", new Object[] { wccInstanceName });
    
    // The label wraps the profile's display label in a localized message, so the form title names
    // the chosen profile.
    final String displayName =
      LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                      "MOD_FORM_TYPE_UPLOAD_DISPLAYNAME",
                                      new Object[] { profile.getDpDisplayLabel() }); 
    // The profile's trigger value also becomes the initial value of the trigger field, because
    // getForm treats UPLOAD as an initial check-in form.
    String dpTriggerValue = profile.getDpTriggerValue();
    String fFolderGUID = null;
    String fParentGUID = (folder == null ? null : folder.getFFolderGUID());
    BigInteger dID = null;
    Long esigSequence = null;
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    // The formList passed in is filled by getForm, which appends the new form once the form is
    // complete, so a caller can collect several upload forms in one list.
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPLOAD, dpTriggerValue,
              fFolderGUID, fParentGUID, dID, esigSequence, defaultValues,
              defaultItems, formList);
    
    // For the upload form, set the promptForMetadata flag to true
    // if the specified folder's fPromptForMetadata meta-data field
    // is not null and its value is true.
    if ((folder != null) &&
        (folder.getFPromptForMetadata() != null) &&
        folder.getFPromptForMetadata())
    {
      // This only ever sets the flag. getForm may already have set it when a required field came
      // back without a value, and a folder flag of false never clears it.
      form.setPromptForMetadata(true);
    }
    
    return form;
  }

  /**
   * @see FormManager#getUploadSimilarForm(Revision, Map)
   */
  public Form getUploadSimilarForm(Revision revision,
                                   Map<String,Serializable> defaultValues)
  {
    // The foldered property must be set; every revision-based form checks this before going
    // further, although none of the shown code reads the value.
    if (revision == null)
      throw new NullPointerException("revision");

    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getUploadSimilarForm ", new Object[] { wccInstanceName });
    
    final String displayName =
      LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                      "MOD_FORM_TYPE_UPLOAD_SIMILAR_DISPLAYNAME",
                                      new Object[] { revision.getDisplayName() });
    // Unlike the upload form, the trigger value comes from the existing revision, so the new
    // document starts with that revision's profile.
    String dpTriggerValue = ProfileManager.getInstance().getDpTriggerValue(revision);
    // The server finds the context from dID and fParentGUID, which is why no folder GUID is sent.
    String fFolderGUID = null;  // Use DID instead of fFolderGUID
    String fParentGUID = revision.getFParentGUID();
    BigInteger dID = revision.getDID();
    Long esigSequence = null;
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    // UPLOAD_SIMILAR always derives the title from the dOriginalName default value when one is
    // supplied (see the dDocTitle handling in getForm), even if the revision already has a title.
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPLOAD_SIMILAR, dpTriggerValue,
              fFolderGUID, fParentGUID, dID, esigSequence, defaultValues,
              defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getCheckInForm(Revision, Map)
   */
  public Form getCheckInForm(Revision revision,
                             Map<String,Serializable> defaultValues)
  {
    if (revision == null)
      throw new NullPointerException("revision");

    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");
    
    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getCheckInForm ",
                 new Object[] { wccInstanceName });
    // This overload takes the profile and the parent folder from the revision itself; the other
    // overload takes them from the caller.
    String dpTriggerValue = ProfileManager.getInstance().getDpTriggerValue(revision);
    String fParentGUID = revision.getFParentGUID();
    return getCheckInFormInternal(wccInstance, dpTriggerValue, fParentGUID, revision, defaultValues);
  }

  /**
   * @see FormManager#getCheckInForm(Profile, Folder, Revision, Map)
   */
  public Form getCheckInForm(Profile profile, Folder folder, Revision revision,
                             Map<String,Serializable> defaultValues)
  {
    if (profile == null)
      throw new NullPointerException("profile");

    if (revision == null)
      throw new NullPointerException("revision");

    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getCheckInForm ",
                 new Object[] { wccInstanceName });
    // The caller's profile and folder override the revision's own, so checking in can move the
    // document to a different profile or folder; a null folder sends no fParentGUID.
    String dpTriggerValue = profile.getDpTriggerValue();
    String fParentGUID = (folder == null ? null : folder.getFFolderGUID());
    return getCheckInFormInternal(wccInstance, dpTriggerValue, fParentGUID, revision, defaultValues);
  }

  /**
   * @see FormManager#getDisplayPropertiesForm(Revision)
   */
  public Form getDisplayPropertiesForm(Revision revision)
  {
    // The short form always applies the revision's profile.
    return getDisplayPropertiesForm(revision, false);
  }

  /**
   * @see FormManager#getDisplayPropertiesForm(Revision, boolean)
   */
  public Form getDisplayPropertiesForm(Revision revision,
                                       boolean showStandardFields)
  {
    if (revision == null)
      throw new NullPointerException("revision");

    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getDisplayPropertiesForm ",
                               new Object[] { wccInstanceName });

    final String displayName = revision.getDisplayName();
    // With showStandardFields the trigger value is forced to null, and the request binder then
    // adds isDpGlobalOnly for the Info action, asking for the fields that do not depend on a
    // profile.
    String dpTriggerValue =
      (showStandardFields ? null : ProfileManager.getInstance().getDpTriggerValue(revision));
    String fFolderGUID = null;
    String fParentGUID = revision.getFParentGUID();
    BigInteger dID = revision.getDID();
    Long esigSequence = null;
    Map<String,Serializable> defaultValues = null;  // N/A for this form type
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.DISPLAY_PROPERTIES,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getUpdatePropertiesForm(Revision)
   */
  public Form getUpdatePropertiesForm(Revision revision)
  {
    // The short form always applies the revision's profile.
    return getUpdatePropertiesForm(revision, false);
  }

  /**
   * @see FormManager#getUpdatePropertiesForm(Revision, boolean)
   */
  public Form getUpdatePropertiesForm(Revision revision,
                                      boolean showStandardFields)
  {
    if (revision == null)
      throw new NullPointerException("revision");

    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getUpdatePropertiesForm ",
                               new Object[] { wccInstanceName });
    
    final String displayName = revision.getDisplayName();
    // Same rule as the display form: a null trigger value with the Update action makes the request
    // add isDpGlobalOnly.
    String dpTriggerValue = (showStandardFields ?
                             null : ProfileManager.getInstance().getDpTriggerValue(revision));
    String fFolderGUID = null;
    String fParentGUID = revision.getFParentGUID();
    BigInteger dID = revision.getDID();
    Long esigSequence = null;
    Map<String,Serializable> defaultValues = null;  // N/A for this form type
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPDATE_PROPERTIES,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getAdvancedSearchProfiles(String)
   */
  @Override
  public ArrayList<Profile> getAdvancedSearchProfiles(String wccInstanceName)
  {
    // The resolved name is used for logging and for the cache key, as in
    // getUploadProfiles(String).
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    wccInstanceName = wccInstance.getName();  // Use the resolved instance name.
    s_Logger.log(Level.FINE, "FormManager#getAdvancedSearchProfiles ",
                               new Object[] { wccInstanceName });

    // Shared with the upload profiles: both lists come from the same cached Profiles object, so
    // the first call for either list fills the cache for both.
    ArrayList<Profile> advancedSearchProfiles =
      getProfiles(wccInstance).getAdvancedSearchProfiles();
    return advancedSearchProfiles;
  }

  /**
   * @see FormManager#getAdvancedSearchForm(Profile)
   */
  public Form getAdvancedSearchForm(Profile profile)
  {
    // With no earlier entries, every field starts from the server's defaults and default operator.
    return getAdvancedSearchForm(profile, null);
  }

  /**
   * @see FormManager#getAdvancedSearchForm(Profile, HashMap)
   */
  public Form getAdvancedSearchForm(Profile profile,
                                    HashMap<String,ItemImpl.JsonItemImpl> defaultItems)
  {
    // defaultItems, keyed by field name, brings back the value, secondary value and operator the
    // user last entered, and the full-text search text under ItemImpl.ITEM_NAME_FULLTEXTSEARCH.
    if (profile == null)
      throw new NullPointerException("profile");

    String wccInstanceName = profile.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getAdvancedSearchForm ",
                 new Object[] { wccInstanceName });
    
    // The profile label is used as the title directly, without a localized message.
    String displayName = profile.getDpDisplayLabel();
    String dpTriggerValue = profile.getDpTriggerValue();
    String fFolderGUID = null;
    String fParentGUID = null;
    BigInteger dID = null;
    Long esigSequence = null;
    Map<String,Serializable> defaultValues = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.ADVANCED_SEARCH,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getDisplayFolderMetadataDefaultsForm(Folder)
   */
  public Form getDisplayFolderMetadataDefaultsForm(Folder folder)
  {
    if (folder == null)
      throw new NullPointerException("folder");

    // Folder forms send only the folder GUID; dpAction FLDMetadataInfo or FLDMetadataUpdate makes
    // the server return the folder's default metadata.
    String wccInstanceName = folder.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getDisplayFolderMetadataDefaultsForm ",
                               new Object[] { wccInstanceName });

    final String displayName =
      LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                      "MOD_FORM_TYPE_DISPLAY_FOLDER_METADATA_DEFAULTS_DISPLAYNAME",
                                      new Object[] { folder.getFFolderName() });
    String dpTriggerValue = null;  // N/A for this form type
    // The folder GUID identifies the folder whose metadata defaults are shown.
    String fFolderGUID = folder.getFFolderGUID();
    String fParentGUID = null;  // N/A for this form type
    BigInteger dID = null;  // N/A for this form type
    Long esigSequence = null;
    Map<String,Serializable> defaultValues = null;  // N/A for this form type
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.DISPLAY_FOLDER_METADATA_DEFAULTS,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getUpdateFolderMetadataDefaultsForm(Folder)
   */
  public Form getUpdateFolderMetadataDefaultsForm(Folder folder)
  {
    if (folder == null)
      throw new NullPointerException("folder");

    String wccInstanceName = folder.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getUpdateFolderMetadataDefaultsForm ",
                               new Object[] { wccInstanceName });

    final String displayName =
      LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                      "MOD_FORM_TYPE_UPDATE_FOLDER_METADATA_DEFAULTS_DISPLAYNAME",
                                      new Object[] { folder.getFFolderName() });
    String dpTriggerValue = null;  // N/A for this form type
    // Same parameters as the display variant; only the form type, and so the action and the
    // read-only handling, differ.
    String fFolderGUID = folder.getFFolderGUID();
    String fParentGUID = null;  // N/A for this form type
    BigInteger dID = null;  // N/A for this form type
    Long esigSequence = null;
    Map<String,Serializable> defaultValues = null;  // N/A for this form type
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPDATE_FOLDER_METADATA_DEFAULTS,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getPropagateMetadataForm(Folder)
   */
  public Form getPropagateMetadataForm(Folder folder)
  {
    if (folder == null)
      throw new NullPointerException("folder");

    String wccInstanceName = folder.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getPropagateMetadataForm ",
                               new Object[] { wccInstanceName });

    final String displayName =
      LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                      "MOD_FORM_TYPE_PROPAGATE_METADATA_DISPLAYNAME",
                                      new Object[] { folder.getFFolderName() });
    String dpTriggerValue = null;  // N/A for this form type
    // PROPAGATE_METADATA maps to the same FLDMetadataUpdate action as the update form, but unlike
    // the two folder-defaults forms its display groups are still built.
    String fFolderGUID = folder.getFFolderGUID();
    String fParentGUID = null;  // N/A for this form type
    BigInteger dID = null;  // N/A for this form type
    Long esigSequence = null;
    Map<String,Serializable> defaultValues = null;  // N/A for this form type
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.PROPAGATE_METADATA,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getDisplaySignaturePropertiesForm(Revision, Long)
   */
  public Form getDisplaySignaturePropertiesForm(Revision revision,
                                                Long esigSequence)
  {
    if (revision == null)
      throw new NullPointerException("revision");
    
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");
    
    // The sequence picks which signature's properties the server returns and is sent as
    // ESigSignatureSequence.
    if (esigSequence == null)
      throw new NullPointerException("esigSequence");

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getDisplaySignaturePropertiesForm ",
                               new Object[] { wccInstanceName });

    final String displayName =
      LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                      "MOD_FORM_TYPE_DISPLAY_SIGNATURE_PROPERTIES_DISPLAYNAME",
                                      new Object[] {});
    String dpTriggerValue = null;  // N/A for this form type
    String fFolderGUID = null;  // N/A for this form type
    String fParentGUID = null;  // N/A for this form type
    BigInteger dID = null;  // N/A for this form type
    Map<String,Serializable> defaultValues = null;  // N/A for this form type
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.DISPLAY_SIGNATURE_PROPERTIES,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getUpdateSignaturePropertiesForm(Revision)
   */
  public Form getUpdateSignaturePropertiesForm(Revision revision)
  {
    if (revision == null)
      throw new NullPointerException("revision");
    
    if (revision.getIsFoldered() == null)
      throw new IllegalArgumentException("revision: foldered property must be non-null");
    
    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(new String[] { wccInstanceName });
    s_Logger.log(Level.FINE, "FormManager#getUpdateSignaturePropertiesForm ",
                               new Object[] { wccInstanceName });

    // This form sends no ESigSignatureSequence at all, because esigSequence stays null here.
    final String displayName =
      LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                      "MOD_FORM_TYPE_UPDATE_SIGNATURE_PROPERTIES_DISPLAYNAME",
                                      new Object[] {});
    String dpTriggerValue = null;  // N/A for this form type
    String fFolderGUID = null;  // N/A for this form type
    String fParentGUID = null;  // N/A for this form type
    BigInteger dID = null;  // N/A for this form type
    Long esigSequence = null;
    Map<String,Serializable> defaultValues = null;  // N/A for this form type
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.UPDATE_SIGNATURE_PROPERTIES,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * @see FormManager#getForm(Form)
   */
  public Form getForm(Form form)
  {
    // Rejects forms that carry a form list. The copy is made with a serialize-then-deserialize
    // round trip in memory, so every object reachable from the form must be Serializable. That is
    // why the two handler classes below keep only names and identifiers.
    if (form == null)
      throw new NullPointerException("form");
    
    if (form.getFormList() != null)
      throw new IllegalArgumentException("form.getFormList() must be null");
    
    Form copy = null;
    
    // Deep copy through serialization.
    try
    {
      // Any failure, including a member that is not serializable or a class that cannot be loaded
      // on read, is wrapped by WccException.getException with code 10000.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(form);
      oos.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      ObjectInputStream ois = new ObjectInputStream(bais);
      copy = (Form)ois.readObject();
      ois.close();
    }
    catch (Exception ex)
    {
      throw WccException.getException("10000", ex);
    }
    
    return copy;
  }

  /**
   * Shared by both getCheckInForm overloads, which differ only in where the trigger value and
   * parent GUID come from.
   */
  private Form getCheckInFormInternal(WccInstance wccInstance,
                                      String dpTriggerValue, String fParentGUID,
                                      Revision revision,
                                      Map<String,Serializable> defaultValues)
  {
    final String displayName =
      LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                      "MOD_FORM_TYPE_CHECK_IN_DISPLAYNAME",
                                      new Object[] { revision.getDisplayName() });
    // The revision's dID identifies the document being revised, so no folder GUID is sent.
    String fFolderGUID = null;  // Use DID instead of fFolderGUID
    BigInteger dID = revision.getDID();
    Long esigSequence = null;
    HashMap<String,ItemImpl.JsonItemImpl> defaultItems = null;  // N/A for this form type
    ArrayList<Form> formList = null;  // N/A for this form type
    FormImpl form =
      getForm(wccInstance, displayName, Form.Type.CHECK_IN,
              dpTriggerValue, fFolderGUID, fParentGUID, dID, esigSequence,
              defaultValues, defaultItems, formList);
    
    return form;
  }

  /**
   * Builds a complete form from one GET_DISPLAY_FIELDS call. The form type is mapped to a profile
   * action, and each DisplayFieldInfo row becomes a FieldImpl with its length, scale, size,
   * operators, option list and initial value. Dependent option lists are then wired up and
   * pre-filled. Rows from DisplayGroupInfo gather fields into groups, and all items are sorted by
   * order. Every request made later for this form, by the handlers, replays the same action,
   * trigger value and identifiers.
   */
  private FormImpl getForm(WccInstance wccInstance,
                           String displayName, Form.Type formType,
                           String dpTriggerValue, String fFolderGUID, String fParentGUID,
                           BigInteger dID, Long esigSequence,
                           Map<String,Serializable> defaultValues,
                           HashMap<String,ItemImpl.JsonItemImpl> defaultItems,
                           ArrayList<Form> formList)
  {
    assert wccInstance != null;
    assert displayName != null;
    assert formType != null;
    
    // Map the form type to the profile action type.
    String dpAction;
    // Each form type has exactly one action string; PROPAGATE_METADATA shares FLDMetadataUpdate
    // with the update form. A new Form.Type that is not added here ends in IllegalStateException.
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
        throw new IllegalStateException("Unexpected form type: " + formType);
    }
    
    // The items list is handed to the FormImpl constructor while still empty and is only filled at
    // the end of this method.
    ArrayList<Item> items = new ArrayList<Item>();
    // One change handler per form, holding the request context so that option lists depending on
    // another field can be fetched again when its value changes.
    FieldValueChangeHandler fieldValueChangeHandler =
      new FieldValueChangeHandler(wccInstance.getName(), dpAction, dpTriggerValue,
                                  fFolderGUID, fParentGUID, dID, esigSequence);
    FormImpl form =
      new FormImpl(displayName, formType, dpTriggerValue, formList, items,
                   fieldValueChangeHandler);
    HashMap<String,FieldImpl> fieldsByName = new HashMap<String,FieldImpl>();
    HashMap<String,String> controllingFieldNamesByFieldName = new HashMap<String,String>();
    boolean fullTextSearch = false;
    DataResultSet displayGroupInfoResultSet = null;
    String dpTriggerField = ProfileManager.getInstance().getDpTriggerField(wccInstance.getName());
    // Only UPLOAD and CHECK_IN count as initial check-in forms, so only they force the profile's
    // trigger value into the trigger field.
    boolean isInitialCheckInForm = ((formType == Form.Type.UPLOAD) ||
                                    (formType == Form.Type.CHECK_IN));
    // Computed here but not read again in this method.
    boolean isReadOnlyForm = ((formType == Form.Type.DISPLAY_PROPERTIES) ||
                              (formType == Form.Type.DISPLAY_FOLDER_METADATA_DEFAULTS) ||
                              (formType == Form.Type.DISPLAY_SIGNATURE_PROPERTIES));
    // On signature forms, getFieldLength strips an esig prefix before it looks up the configured
    // field length.
    boolean isSignatureForm = ((formType == Form.Type.DISPLAY_SIGNATURE_PROPERTIES) ||
                               (formType == Form.Type.UPDATE_SIGNATURE_PROPERTIES));
    String newFilename = null;
    
    // On the three check-in style forms, the caller's dOriginalName default value is the new file
    // name, used below to derive the title.
    if ((formType == Form.Type.UPLOAD) ||
        (formType == Form.Type.UPLOAD_SIMILAR) ||
        (formType == Form.Type.CHECK_IN))
    {
      newFilename = (defaultValues == null ? null : (String)defaultValues.get("dOriginalName"));
    }
    
    DataBinder requestBinder =
      createGetDisplayFieldsRequestBinder(wccInstance, dpAction, dpTriggerValue,
                                          fFolderGUID, fParentGUID, dID, esigSequence);
    DataBinder responseBinder = getResponseBinder(requestBinder);
    // The && short-circuits, so the FullTextSearch local value is read and unboxed only for
    // advanced search; other form types never look at it.
    fullTextSearch =
      ((formType == Form.Type.ADVANCED_SEARCH) &&
       ((Boolean)parseRidcString(responseBinder.getLocal("FullTextSearch"), Boolean.class)));
    DataResultSet resultSet = responseBinder.getResultSet("DisplayFieldInfo");
    String defaultDOriginalName = null;
    String defaultDDocTitle = null;
        
    // The rows are processed in server order, and that order matters: defaultDOriginalName is only
    // known to the dDocTitle logic if the dOriginalName row came earlier.
    for (DataObject row : resultSet.getRows())
    {
      String fieldName = (String)parseRidcString((String)row.get("fieldName"), String.class);
      String fieldType = (String)parseRidcString((String)row.get("fieldType"), String.class);
      
      // Both server default values are captured before omitField runs, so they remain available
      // even for rows that are skipped.
      if (fieldName.equals("dOriginalName"))
        defaultDOriginalName = (String)parseRidcString((String)row.get("defaultValue"), String.class);
      else if (fieldName.equals("dDocTitle"))
        defaultDDocTitle = (String)parseRidcString((String)row.get("defaultValue"), String.class);
      
      // Fields with no name or type, File fields, xParentFolders, and xTemplateType on check-in
      // style forms never become form fields.
      if (omitField(fieldName, fieldType, formType))
        continue;
      
      // Try to restore the field state from
      // the values, operators and options
      // the user last entered.
      ItemImpl.JsonItemImpl defaultItem = (defaultItems == null ? null : defaultItems.get(fieldName));
      
      // Each attribute is parsed from its RIDC string form into the Java type requested; the
      // boolean flags are unboxed directly.
      int order = (Integer)parseRidcString((String)row.get("order"), Integer.class);
      String name = fieldName;
      String label = (String)parseRidcString((String)row.get("fieldLabel"), String.class);
      Field.Type type = getFieldType(name, fieldType);
      int length = getFieldLength(wccInstance, name, type, fieldType, isSignatureForm);
      int scale = getFieldScale(name, type, (String)row.get("decimalScale"));
      int columns = getFieldColumns(type, fieldType);
      int rowz = getFieldRows(type, fieldType);
      boolean hidden = (Boolean)parseRidcString((String)row.get("isHidden"), Boolean.class);
      boolean readOnly = (Boolean)parseRidcString((String)row.get("isReadOnly"), Boolean.class);
      boolean required = (Boolean)parseRidcString((String)row.get("isRequired"), Boolean.class);
      boolean userName = (Boolean)parseRidcString((String)row.get("isUserName"), Boolean.class);
      ArrayList<Field.Operator> availableOperators =
        getFieldAvailableOperators(formType, row, type, responseBinder);
      // Every field gets a tree handler with the full request context plus its own name and type,
      // but getFieldListOfValues drops it unless the row marks a tree option list.
      LovTreeValueHandler lovTreeValueHandler =
        new LovTreeValueHandler(wccInstance.getName(), dpAction, dpTriggerValue,
                                fFolderGUID, fParentGUID, dID, esigSequence,
                                name, type);
      ListOfValues listOfValues =
        getFieldListOfValues(formType, row, type, responseBinder, lovTreeValueHandler);
      boolean selected = false;
      // Chosen before the value so that, below, a between operator can pull a secondary value from
      // the same saved item.
      Field.Operator operator = getFieldOperator(row, defaultItem, availableOperators);
      // On the initial check-in forms the trigger field takes the profile's
      // trigger value; otherwise the given default values, the last entered
      // item values or the server's default value are used.
      String untypedValue =
        ((fieldName.equals(dpTriggerField) && isInitialCheckInForm && ((dpTriggerValue != null) || !required)) ?
         dpTriggerValue :
         ((defaultValues != null) && defaultValues.containsKey(name) ?
          toRidcString(defaultValues.get(name)) :
          (defaultItem == null ? (String)row.get("defaultValue") :
           defaultItem.value)));
      // For user-name fields the shown value is looked up from the stored user name in the current
      // user data, not taken from the row's displayValue.
      String displayValue =
        (userName ?
         WccContext.getUserData().getDisplayName(untypedValue) :
         (String)row.get("displayValue"));
      
      // Only asserted; with assertions disabled a null name goes through untouched.
      if (name.equals("dOriginalName"))
      {
        assert untypedValue != null;
        s_Logger.log(Level.FINER, "dOriginalName = ", new Object[] { untypedValue });
      }
      
      // Example: on UPLOAD_SIMILAR with a dOriginalName default of report.final.pdf, the title
      // becomes report.final, because only the text after the last dot is removed. On UPLOAD this
      // happens only if the title came out empty.
      if (name.equals("dDocTitle"))
      {
        // Derive the title from the new file name where applicable.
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
          // On CHECK_IN the title is replaced only when it still equals the old file name without
          // its extension. For example, an old name plan.docx and title plan give a match, so the
          // title follows the new file name; a custom title is kept.
          int index = defaultDOriginalName.lastIndexOf(".");
          defaultDOriginalName = (index == -1 ? defaultDOriginalName : defaultDOriginalName.substring(0, index));
          
          if (defaultDOriginalName.equals(defaultDDocTitle))
            updateDDocTitle = true;
        }
        
        // A name with no dot is used whole; without a new file name the chosen value stays as it
        // is.
        if (updateDDocTitle && (newFilename != null))
        {
          int index = newFilename.lastIndexOf(".");
          untypedValue = (index == -1 ? newFilename : newFilename.substring(0, index));
        }
      }
      
      // The untyped string is converted by field type. A between operator also gets a secondary
      // value, from the saved item's secondary value or otherwise equal to the primary value, so a
      // range starts as a single point.
      Serializable value = getFieldValue(type, untypedValue);
      Serializable secondaryValue =
        ((operator != null) &&
         "between".equals(operator.getName()) ?
         getFieldValue(type, (defaultItem == null ? untypedValue :
                              defaultItem.secondaryValue)) :
         null);
      
      if (name.equals("dOriginalName"))
      {
        // The two system fields get fixed localized labels instead of the server's field labels.
        label = LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                                "MOD_FIELD_DORIGINALNAME",
                                                new Object[] {});
      }
      
      if (name.equals("dDocName"))
      {
        label = LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                                "MOD_FIELD_DDOCNAME",
                                                new Object[] {});
      }
      
      // The file name is carried as a hidden field on check-in style forms, so it is still sent
      // with the form but not edited as metadata.
      if (name.equals("dOriginalName") &&
          ((formType == Form.Type.UPLOAD) ||
           (formType == Form.Type.UPLOAD_SIMILAR) ||
           (formType == Form.Type.CHECK_IN)))
      {
        hidden = true;
      }
      
      FieldImpl field =
        new FieldImpl(form, order, name, label, type, length, scale,
                      columns, rowz, hidden, readOnly, required,
                      availableOperators, listOfValues, selected,
                      operator, displayValue, value, secondaryValue);
      
      // Field names are expected to be unique within a response. With assertions off, a duplicate
      // replaces the earlier field in the map, so only the later one reaches the form.
      FieldImpl duplicateField = fieldsByName.put(name, field);
      assert duplicateField == null;

      // Only fields with an option list can depend on another field; the link is recorded by name
      // and resolved after all rows exist, because the controlling field may come later.
      if (listOfValues != null)
      {
        String controllingFieldName =
          (String)parseRidcString((String)row.get("dependentOnField"), String.class);
        
        if (controllingFieldName != null)
          controllingFieldNamesByFieldName.put(fieldName, controllingFieldName);
      }
      
      // Prompt for metadata if a required field has no value.
      if (required && (value == null))
        form.setPromptForMetadata(true);
    }
    
    displayGroupInfoResultSet = responseBinder.getResultSet("DisplayGroupInfo");
    
    // A dependent field whose controlling field was omitted or never returned gets no link and
    // keeps the option list it was built with.
    for (Map.Entry<String,String> entry : controllingFieldNamesByFieldName.entrySet())
    {
      String fieldName = entry.getKey();
      FieldImpl field = fieldsByName.get(fieldName);
      assert field != null;
      String controllingFieldName = entry.getValue();
      FieldImpl controllingField = fieldsByName.get(controllingFieldName);
      
      if (controllingField != null)
        controllingField.getDependentFields().add(field);
    }

    // Each controlling field immediately fills its dependents' option lists from its current
    // value. That costs one server request per dependent field, or per selected value, and false
    // leaves the dependents' values as they are.
    for (Field field : fieldsByName.values())
    {
      if (field.getDependentFields().size() > 0)
        fieldValueChangeHandler.handleFieldValueChange(field, false);
    }

    // The two folder-defaults forms are never grouped; all other forms, including
    // PROPAGATE_METADATA, use DisplayGroupInfo when the response has it.
    if ((formType != Form.Type.DISPLAY_FOLDER_METADATA_DEFAULTS) &&
        (formType != Form.Type.UPDATE_FOLDER_METADATA_DEFAULTS) &&
        (displayGroupInfoResultSet != null))
    {
      for (DataObject row : displayGroupInfoResultSet.getRows())
      {
        String parentFieldName = (String)parseRidcString((String)row.get("parentField"), String.class);
        // A parent that an earlier group row already removed from the map is no longer found, so
        // that later row is logged and skipped.
        FieldImpl parentField = fieldsByName.get(parentFieldName);
        
        if (parentField == null)
        {
          s_Logger.log(Level.FINE, "Unknown parent field: " + parentFieldName, new Object[] {});
          continue;
        }
        
        ArrayList<Field> groupFields = new ArrayList<Field>();
        
        // groupFieldList is a comma-separated list; for example, a, b , c gives a, b and c after
        // trimming.
        String s = (String)parseRidcString((String)row.get("groupFieldList"), String.class);
        
        for (String groupFieldName : s.split(","))
        {
          groupFieldName = groupFieldName.trim();
          
          // Grouped fields are removed from the map so that they are not added again as top-level
          // items below; unknown or already grouped names are logged and skipped.
          FieldImpl groupField = fieldsByName.remove(groupFieldName);
          
          if (groupField == null)
          {
            s_Logger.log(Level.FINE, "Unknown group field: " + groupFieldName, new Object[] {});
            continue;
          }
          
          groupFields.add(groupField);
        }
        
        // The order for a group is the same as the
        // order for the group's "parent" field.
        int order = parentField.getOrder();
        String label = (String)parseRidcString((String)row.get("groupHeader"), String.class);
        // The server's defaultHide flag is inverted, so a false value means the group starts
        // expanded.
        boolean initiallyDisclosed =
          !(Boolean)parseRidcString((String)row.get("defaultHide"), Boolean.class);
        GroupImpl group =
          new GroupImpl(form, order, label, initiallyDisclosed, groupFields);
        
        items.add(group);
      }
    }
    
    // Whatever is left in the map after grouping becomes a top-level field, in hash-map order
    // until the sort below.
    items.addAll(fieldsByName.values());
    
    // The Full Text Search is put above the fields by using this negative order value.
    if (fullTextSearch)
    {
      ItemImpl.JsonItemImpl defaultFullTextSearchItem =
        (defaultItems == null ? null : defaultItems.get(ItemImpl.ITEM_NAME_FULLTEXTSEARCH));
      String fullTextSearchValue =
        (defaultFullTextSearchItem == null ? null : defaultFullTextSearchItem.value);
      // The full-text item keeps the text the user last entered; its order of -1000000 sorts it
      // before every item with a larger order.
      items.add(new FullTextSearchImpl(form, -1000000, fullTextSearchValue));
    }
    
    // Collections.sort is stable, so items with equal order keep the order in which they were
    // added: groups first, then the remaining fields.
    Collections.sort(items,
                     new Comparator<Item>()
                     {
                       @Override
                       public int compare(Item item1, Item item2)
                       {
                         int order1 = ((ItemImpl)item1).getOrder();
                         int order2 = ((ItemImpl)item2).getOrder();
                         return order1-order2;
                       }
                     });
    
    // The form is added only once it is complete, so anything in the list is always fully built.
    if (formList != null)
      formList.add(form);

    return form;
  }
  
  /**
   * Builds the request shared by getForm and both handlers, which is why the handlers replay it
   * with the stored context. Null identifiers are left out instead of being sent.
   */
  private DataBinder
    createGetDisplayFieldsRequestBinder(WccInstance wccInstance, String dpAction,
                                        String dpTriggerValue, String fFolderGUID,
                                        String fParentGUID, BigInteger dID,
                                        Long esigSequence)
  {
    assert wccInstance != null;
    assert dpAction != null;
    
    DataBinder requestBinder =
      createRequestBinder(wccInstance, "GET_DISPLAY_FIELDS");
    setRequiredRequestParameter(requestBinder, "dpAction", dpAction);
    
    // The folder metadata action sends no trigger value; every other action passes it to
    // setRequiredRequestParameter, null included.
    if (!dpAction.equals("FLDMetadataUpdate"))
      setRequiredRequestParameter(requestBinder, "dpTriggerValue", dpTriggerValue);
    
    setRequestParameterIfNotNull(requestBinder, "fFolderGUID", fFolderGUID);
    setRequestParameterIfNotNull(requestBinder, "fParentGUID", fParentGUID);
    setRequestParameterIfNotNull(requestBinder, "dID", dID);
    setRequestParameterIfNotNull(requestBinder, "ESigSignatureSequence", esigSequence);
    
    // Only the Info and Update actions with a null trigger ask for profile-independent fields.
    // This happens with showStandardFields or when the revision has no trigger value.
    if ((dpTriggerValue == null) &&
        (dpAction.equals("Info") || dpAction.equals("Update")))
    {
      requestBinder.putLocal("isDpGlobalOnly", "1");
    }
    
    // Skip the option list of the author field.
    requestBinder.putLocal("dDocAuthor:isSkipOptions", "1");

    return requestBinder;
  }

  /**
   * A null name or type is checked first, so the equals calls that follow never run on null.
   */
  private static boolean omitField(String fieldName, String fieldType, Form.Type formType)
  {
    boolean omit =
      (fieldName == null) || (fieldType == null) ||
      fieldType.equals("File") ||
      fieldName.equals("xParentFolders") ||
      ((formType.equals(Form.Type.UPLOAD) ||
        formType.equals(Form.Type.UPLOAD_SIMILAR) ||
        formType.equals(Form.Type.CHECK_IN)) &&
       fieldName.equals("xTemplateType"));
    return omit;
  }
  
  /**
   * Text, BigText and Memo all become strings; they differ only in the length, columns and rows
   * chosen below.
   */
  private static Field.Type getFieldType(String name, String fieldType)
  {
    assert name != null;
    assert fieldType != null;
    Field.Type type;
    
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
      // Unknown field type: log it and fall back to string.
      s_Logger.log("20200", new Object[] { name, fieldType });
      type = Field.Type.STRING;
    }
    
    return type;
  }
  
  /**
   * For strings the configured length from ConfigurationManager wins; a result of 0 falls back to
   * a fixed default. Example: Memo with no configured length gives 2000, and BigText gives 200.
   */
  private static int getFieldLength(WccInstance wccInstance,
                                    String name, Field.Type type, String fieldType,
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
        // On signature forms, esigReason is looked up as Reason, so signature fields share the
        // lengths of the matching fields.
        if (isEsigForm && name.startsWith("esig"))
          name = name.substring(4);
        
        length = ConfigurationManager.getInstance().getFieldLength(wccInstance, name);
        s_Logger.log(Level.FINEST, "FIELD LENGTH (", new Object[] { name, ") = ", length });
        
        if (length == 0)
        {
          length =
            (fieldType.equals("Text") ? 30 :
             (fieldType.equals("BigText") ? 200 :
              (fieldType.equals("Memo") ? 2000 :
               30)));
          s_Logger.log(Level.FINE, "Could not find field length for '",
                       new Object[] { name, "'. Use hard coded default: ", length, "." });
        }

        break;
      // Numeric fields always get 38, whatever the configuration says; dates and booleans get 0.
      case INTEGER:
      case DECIMAL:
        length = 38;
        break;
      default:
        length = 0;
    }
    
    return length;
  }

  /**
   * decimalScale is asserted non-null, so every row is expected to carry the attribute. An empty
   * string gives scale 0, and for example 2 gives 2; non-decimal fields are always 0.
   */
  private static int getFieldScale(String name, Field.Type type, String decimalScale)
  {
    assert name != null;
    assert type != null;
    assert decimalScale != null;
    
    int scale;

    switch (type)
    {
      case DECIMAL:
          scale =
            (decimalScale.length() == 0 ? 0 :
             ((Integer)parseRidcString(decimalScale, Integer.class)).intValue());
        break;
      default:
        scale = 0;
    }
    
    return scale;
  }
  
  /**
   * Text fields get 30 columns, BigText and Memo 40, and numbers 20; non-string, non-numeric types
   * get 0.
   */
  private static int getFieldColumns(Field.Type type, String fieldType)
  {
    assert type != null;
    assert fieldType != null;
    
    int columns;
    
    switch (type)
    {
      case STRING:
        columns =
          (fieldType.equals("Text") ? 30 :
           (fieldType.equals("BigText") ? 40 :
            (fieldType.equals("Memo") ? 40 :
             30)));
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
  
  /**
   * Only Memo gets a multi-line area of 4 rows; other strings get 1 row and non-strings 0.
   */
  private static int getFieldRows(Field.Type type, String fieldType)
  {
    assert type != null;
    assert fieldType != null;
    
    int rows;
    
    switch (type)
    {
      case STRING:
        rows = (fieldType.equals("Memo") ? 4 : 1);
        break;
      default:
        rows = 0;
    }
    
    return rows;
  }
  
  /**
   * Operators exist only on advanced search; every other form type gets null, which
   * getFieldOperator turns into no operator.
   */
  private static ArrayList<Field.Operator>
    getFieldAvailableOperators(Form.Type formType, DataObject row,
                               Field.Type fieldType, DataBinder responseBinder)
  {
    assert formType != null;
    assert row != null;
    assert fieldType != null;
    assert responseBinder != null;

    ArrayList<Field.Operator> availableOperators = null;

    if (formType == Form.Type.ADVANCED_SEARCH)
    {
      switch (fieldType)
      {
        // Numbers offer equals and between, and dates offer only between. These built-in operators
        // carry a null expression pattern, unlike the server-supplied ones below.
        case INTEGER:
        case DECIMAL:
          availableOperators = new ArrayList<Field.Operator>(2);
          availableOperators.add(new FieldImpl.OperatorImpl("equals ",
                                                  LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                                                                  "MOD_OPERATOR_EQUALS",
                                                                                  new Object[] {}),
                                                  null));
          availableOperators.add(new FieldImpl.OperatorImpl("between",
                                                  LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                                                                  "MOD_OPERATOR_BETWEEN",
                                                                                  new Object[] {}),
                                                  null));
          break;
        case DATE:
          availableOperators = new ArrayList<Field.Operator>(1);
          availableOperators.add(new FieldImpl.OperatorImpl("between",
                                                  LocalizationUtils.formatMessage(ModelResourceBundle.class,
                                                                                  "MOD_OPERATOR_BETWEEN",
                                                                                  new Object[] {}),
                                                  null));
          break;
        default:
        {
          // Other types take their operators from the result set that the row names in
          // searchOperatorsRSName. A missing name or result set leaves the field without
          // operators.
          String operatorsResultSetName =
            (String)parseRidcString((String)row.get("searchOperatorsRSName"), String.class);
          DataResultSet operatorsResultSet =
            (operatorsResultSetName == null ? null :
             responseBinder.getResultSet(operatorsResultSetName));
          
          if (operatorsResultSet != null)
          {
            availableOperators = new ArrayList<Field.Operator>();
            
            for (DataObject operatorsRow : operatorsResultSet.getRows())
            {
              String name =
                (String)parseRidcString((String)operatorsRow.get("dOperator"), String.class);
              String label =
                (String)parseRidcString((String)operatorsRow.get("dOperatorDisplay"), String.class);
              String uqlExpressionPattern =
                (String)parseRidcString((String)operatorsRow.get("dOperatorExpression"), String.class);
              
              availableOperators.add(new FieldImpl.OperatorImpl(name, label, uqlExpressionPattern));
            }
          }

          break;
        }
      }
    }
    
    return availableOperators;
  }
  
  /**
   * Builds the option list for a field from the row's option-list attributes. It returns null when
   * the row is not an option list, when the list type is not recognized, or when a multi-select
   * list sits on a non-string field.
   */
  private static ListOfValues getFieldListOfValues(Form.Type formType, DataObject row,
                                                   Field.Type fieldType,
                                                   DataBinder responseBinder,
                                                   LovTreeValueHandler lovTreeValueHandler)
  {
    assert formType != null;
    assert row != null;
    assert fieldType != null;
    assert responseBinder != null;
    
    ListOfValuesImpl impl = null;
    Boolean optionList = (Boolean)parseRidcString((String)row.get("isOptionList"), Boolean.class);
    String optionListResultSetName =
      (String)parseRidcString((String)row.get("optionList"), String.class);
    String optionListType =
      (String)parseRidcString((String)row.get("optionListType"), String.class);
    Boolean treeOptionList =
      (Boolean)parseRidcString((String)row.get("isTreeOptionList"), Boolean.class);
    ListOfValues.Type type = null;
    ListOfValues.SelectionModel selectionModel = null;
    
    // Map the option list type to the list type and selection model.
    if ("choice".equals(optionListType))
    {
      type = ListOfValues.Type.SHORT_LIST;
      selectionModel = ListOfValues.SelectionModel.SINGLE_SELECT;
    }
    else if ("combo".equals(optionListType) ||
             "chunval".equals(optionListType))
    {
      type = ListOfValues.Type.SHORT_LIST;
      selectionModel = ListOfValues.SelectionModel.SINGLE_SELECT_COMBO;
    }
    else if ("multi2".equals(optionListType))
    {
      type = ListOfValues.Type.SHORT_LIST;
      selectionModel = ListOfValues.SelectionModel.MULTI_SELECT;
    }
    else if ("multi".equals(optionListType))
    {
      type = ListOfValues.Type.SHORT_LIST;
      selectionModel = ListOfValues.SelectionModel.MULTI_SELECT_COMBO;
    }

    // A tree option list overrides the list type but keeps the selection model found above, so a
    // tree with an unrecognized optionListType still gets no list. A non-tree list drops the tree
    // handler.
    if (Boolean.TRUE.equals(treeOptionList))
    {
      type = ListOfValues.Type.TREE;
      boolean isStoreSelectionPath =
        (Boolean)parseRidcString((String)row.get("isStoreSelectionPath"), Boolean.class);
      boolean isShowSelectionPath =
        (Boolean)parseRidcString((String)row.get("isShowSelectionPath"), Boolean.class);
      
      if ((isStoreSelectionPath || isShowSelectionPath))
        assert fieldType == Field.Type.STRING;
    }
    else
      lovTreeValueHandler = null;
    
    // Multi-select lists are only supported for string fields.
    if ((fieldType != Field.Type.STRING) &&
        ((selectionModel == ListOfValues.SelectionModel.MULTI_SELECT) ||
         (selectionModel == ListOfValues.SelectionModel.MULTI_SELECT_COMBO)))
      optionList = false;
    
    // Advanced search forms always use a single-select combo.
    if ((formType == Form.Type.ADVANCED_SEARCH) && (selectionModel != null))
      selectionModel = ListOfValues.SelectionModel.SINGLE_SELECT_COMBO;
    
    // optionList is checked for null before it is unboxed.
    if ((optionList != null) && optionList &&
        (type != null) && (selectionModel != null))
    {
      String multiSelectDisplayDelimiter = null;
      String multiSelectStorageDelimiter = null;
      boolean storageDelimiterAtStartAndEnd = false;
      
      // Only multi-select models read the separator attributes; a missing separator defaults to a
      // comma and a space, for both display and storage.
      if ((selectionModel == ListOfValues.SelectionModel.MULTI_SELECT) ||
          (selectionModel == ListOfValues.SelectionModel.MULTI_SELECT_COMBO))
      {
        multiSelectDisplayDelimiter =
          (String)parseRidcString((String)row.get("multiselectDisplaySeparator"), String.class);
        multiSelectStorageDelimiter =
          (String)parseRidcString((String)row.get("multiselectStorageSeparator"), String.class);
        storageDelimiterAtStartAndEnd =
          (Boolean)parseRidcString((String)row.get("isPadMultiselectStorage"), Boolean.class);
        
        if (multiSelectDisplayDelimiter == null)
          multiSelectDisplayDelimiter = ", ";
        
        if (multiSelectStorageDelimiter == null)
          multiSelectStorageDelimiter = ", ";
      }
      
      // A LinkedHashMap keeps the options in server order, keyed by typed stored value.
      LinkedHashMap<Serializable,Value> values = new LinkedHashMap<Serializable,Value>();
      processOptionList(responseBinder, optionListResultSetName, fieldType, values, lovTreeValueHandler);
      
      impl =
        new ListOfValuesImpl(type, selectionModel,
                             multiSelectDisplayDelimiter,
                             multiSelectStorageDelimiter,
                             storageDelimiterAtStartAndEnd,
                             values, lovTreeValueHandler);
    }
    
    return impl;
  }
  
  /**
   * Fills the given map in place, so the handlers can clear an option list and refill it from a
   * new response. A missing result set leaves the map untouched.
   */
  private static void processOptionList(DataBinder responseBinder, String optionListResultSetName,
                                        Field.Type fieldType,
                                        Map<Serializable,Value> values,
                                        LovTreeValueHandler lovTreeValueHandler)
  {
    assert responseBinder != null;
    assert fieldType != null;
    assert values != null;
    
    DataResultSet resultSet =
      (optionListResultSetName == null ? null :
       responseBinder.getResultSet(optionListResultSetName));
    
    if (resultSet != null)
    {
      for (DataObject optionsRow : resultSet.getRows())
      {
        String dOption =
          (String)parseRidcString((String)optionsRow.get("dOption"), String.class);
        String dDescription =
          (String)parseRidcString((String)optionsRow.get("dDescription"), String.class);
        String dLongDescription =
          (String)parseRidcString((String)optionsRow.get("dLongDescription"), String.class);
        Integer dLevel =
          (Integer)parseRidcString((String)optionsRow.get("dLevel"), Integer.class);

        boolean selectable = true;
        
        // Options whose text does not convert to the field type give null and are skipped. A
        // repeated stored value replaces the earlier entry.
        Serializable storedValue = getFieldValue(fieldType, dOption);
        
        if (storedValue != null)
        {
          // Descriptions fall back in a chain: a missing short description uses the option value,
          // and a missing long description uses the short one.
          dDescription = (dDescription == null ? dOption : dDescription);
          dLongDescription = (dLongDescription == null ? dDescription : dLongDescription);
          ArrayList<Value> childValues = null;
          values.put(storedValue, new ValueImpl(selectable, storedValue,
                                                dLongDescription, dDescription,
                                                childValues, dLevel, lovTreeValueHandler));
        }
      }
    }
  }

  /**
   * Same parsing rules as processOptionList, but returns a list of children that share the
   * parent's tree handler, so they can fetch their own children later; a missing result set gives
   * an empty list.
   */
  private static ArrayList<Value> fetchChildValues(DataBinder responseBinder,
                                                   String optionListResultSetName,
                                                   Field.Type fieldType,
                                                   ValueImpl parentValue)
  {
    assert responseBinder != null;
    assert fieldType != null;
    assert parentValue != null;
    
    DataResultSet resultSet =
      (optionListResultSetName == null ? null :
       responseBinder.getResultSet(optionListResultSetName));
    
    ArrayList<Value> childValues = new ArrayList<Value>();
    
    if (resultSet != null)
    {
      for (DataObject optionsRow : resultSet.getRows())
      {
        String dOption =
          (String)parseRidcString((String)optionsRow.get("dOption"), String.class);
        String dDescription =
          (String)parseRidcString((String)optionsRow.get("dDescription"), String.class);
        String dLongDescription =
          (String)parseRidcString((String)optionsRow.get("dLongDescription"), String.class);
        Integer dLevel =
          (Integer)parseRidcString((String)optionsRow.get("dLevel"), Integer.class);

        boolean selectable = true;
        
        Serializable storedValue = getFieldValue(fieldType, dOption);
        
        if (storedValue != null)
        {
          dDescription = (dDescription == null ? dOption : dDescription);
          dLongDescription = (dLongDescription == null ? dDescription : dLongDescription);
          ArrayList<Value> grandChildValues = null;
          childValues.add(new ValueImpl(selectable, storedValue,
                                        dLongDescription, dDescription,
                                        grandChildValues, dLevel,
                                        parentValue.getLovTreeValueHandler()));
        }
      }
    }
    
    return childValues;
  }

  /**
   * The first available operator is the default. With more than one, the name comes from the
   * user's saved item if there is one, else from the row's defaultOperator; a name with no match
   * keeps the first.
   */
  private static Field.Operator getFieldOperator(DataObject row,
                                                 ItemImpl.JsonItemImpl defaultItem,
                                                 ArrayList<Field.Operator> fieldAvailableOperators)
  {
    assert row != null;
    Field.Operator operator = null;
    
    if ((fieldAvailableOperators != null) && (fieldAvailableOperators.size() > 0))
    {
      operator = fieldAvailableOperators.get(0);
      
      if (fieldAvailableOperators.size() > 1)
      {
        // A saved item with a null operator name falls back to the first operator, not to the
        // server default.
        String operatorName =
          (defaultItem != null ? defaultItem.operatorName :
           (String)parseRidcString((String)row.get("defaultOperator"), String.class));
        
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
  
  /**
   * Converts the given untyped value to a typed value.
   * @param type Value type.
   * @param untypedValue Untyped value.
   * @return Typed value.
   * @see {@link #toRidcString} and {@link #parseRidcString}
   */
  private static Serializable getFieldValue(Field.Type type, String untypedValue)
  {
    assert type != null;
    
    Serializable value;

    // STRING, INTEGER, DECIMAL, DATE and BOOLEAN map to String, Long, BigDecimal, Timestamp and
    // Boolean; any other type gives null, like an option that cannot be parsed.
    switch (type)
    {
      case STRING:
        value = parseRidcString(untypedValue, String.class);
        break;
      case INTEGER:
      {
        value = parseRidcString(untypedValue, Long.class);
        break;
      }
      case DECIMAL:
        value = parseRidcString(untypedValue, BigDecimal.class);
        break;
      case DATE:
        value = parseRidcString(untypedValue, Timestamp.class);
        break;
      case BOOLEAN:
        value = parseRidcString(untypedValue, Boolean.class);
        break;
      default:
        value = null;
    }
    
    return value;
  }

  /**
   * Get the <code>Profile</code>s for the specified WCC instance.
   * @param wccInstance WCC instance.
   * @return Profiles for each form type.
   */
  private Profiles getProfiles(WccInstance wccInstance)
  {
    // One GET_USERDOCPROFILES call per instance per session cache lifetime serves both profile
    // lists.
    assert wccInstance != null;
    
    String wccInstanceName = wccInstance.getName();
    String cacheKey = getProfilesCacheKey(wccInstanceName);
    
    Profiles profiles = (Profiles)getFromSessionCache(cacheKey);
    
    if (profiles != null)
    {
      s_Logger.log(Level.FINE, 
                   "FormManagerImpl#getProfiles ",
                   new Object[] { wccInstanceName, ": cache hit" });
    }
    else
    {
      s_Logger.log(Level.FINE, 
                   "FormManagerImpl#getProfiles ",
                   new Object[] { wccInstanceName, ": cache miss" });
      
      DataBinder requestBinder =
        createRequestBinder(wccInstance, "GET_USERDOCPROFILES");
      // blFieldTypes marks dpDisplayLabel as a message field in the request.
      requestBinder.putLocal("blFieldTypes", "dpDisplayLabel message");
      DataBinder responseBinder = getResponseBinder(requestBinder);
      
      DataResultSet resultSet = responseBinder.getResultSet("CheckInProfiles");
      ArrayList<Profile> uploadProfiles =
        getProfilesFromResultSet(wccInstance, resultSet);
      
      resultSet = responseBinder.getResultSet("SearchProfiles");
      ArrayList<Profile> advancedSearchProfiles =
        getProfilesFromResultSet(wccInstance, resultSet);
      
      profiles = new Profiles(uploadProfiles, advancedSearchProfiles);
      
      // The Profiles object and both of its lists are cached together with a lifetime argument of
      // 1800, so callers share these list objects until the entry goes.
      putInSessionCache(cacheKey, profiles, 1800);
    }
    
    return profiles;
  }
  
  /**
   * Profiles are sorted by display label with the session's locale comparator. The first profile
   * with no trigger value is the default and is put back at index 0 after sorting. Example: labels
   * C, A and a default D come back as D, A, C.
   */
  private static ArrayList<Profile> getProfilesFromResultSet(WccInstance wccInstance,
                                                             DataResultSet resultSet)
  {
    assert wccInstance != null;
    assert resultSet != null;
    
    List<DataObject> rows = resultSet.getRows();
    
    ArrayList<Profile> profiles = new ArrayList<Profile>();
    
    Profile defaultProfile = null;
    
    for (DataObject row : rows)
    {
      Map<String,Serializable> properties = new HashMap<String,Serializable>();
      putProperty(properties, "dpName", row, String.class);
      putProperty(properties, "dpDescription", row, String.class);
      putProperty(properties, "dpTriggerValue", row, String.class);
      putProperty(properties, "dpDisplayLabel", row, String.class);
      Profile profile = new Profile();
      profile.setProperties(wccInstance.getName(), properties, true);
      
      // Put the (single) default profile at the top of the list.
      if ((profile.getDpTriggerValue() == null) && (defaultProfile == null))
        defaultProfile = profile;
      else
        profiles.add(profile);
    }
    
    final Comparator<String> stringComparator =
      WccContext.getWccSession().getLocalizationPreferences().getStringComparator();
    
    Collections.sort(profiles,
                     new Comparator<Profile>()
                     {
                       @Override
                       public int compare(Profile profile1, Profile profile2)
                       {
                         String dpDisplayLabel1 = profile1.getDpDisplayLabel();
                         String dpDisplayLabel2 = profile2.getDpDisplayLabel();
                         return stringComparator.compare(dpDisplayLabel1, dpDisplayLabel2);
                       }
                     });
    
    if (defaultProfile != null)
      profiles.add(0, defaultProfile);
    
    return profiles;
  }
  
  private static String getProfilesCacheKey(String wccInstanceName)
  {
    assert wccInstanceName != null;
    return "Profiles." + wccInstanceName;
  }

  /**
   * Holds the two profile lists of one instance as a single cache entry, so one response fills
   * both.
   */
  private static class Profiles
  {
    private Profiles(ArrayList<Profile> uploadProfiles,
                     ArrayList<Profile> advancedSearchProfiles)
    {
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

    private final ArrayList<Profile> m_UploadProfiles;
    private final ArrayList<Profile> m_AdvancedSearchProfiles;
  }
  
  /**
   * Serializable and holding only names and identifiers, so it survives the deep copy in
   * getForm(Form). It resolves the instance and the manager at call time, never keeping a
   * reference to them.
   */
  static class FieldValueChangeHandler implements Serializable
  {
    FieldValueChangeHandler(String wccInstanceName, String dpAction, String dpTriggerValue,
                            String fFolderGUID, String fParentGUID,
                            BigInteger dID, Long esigSequence)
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
     * Refills each dependent field's option list from the controlling field's current value. With
     * clearDependentFieldsValues, a single-select or multi-select value is also checked against
     * the new list; combo models keep whatever was typed.
     */
    void handleFieldValueChange(Field controllingField, boolean clearDependentFieldsValues)
    {
      assert controllingField != null;
      
      FormManagerImpl formManager = (FormManagerImpl)FormManager.getInstance();
      WccInstance wccInstance = WccContext.getWccInstance(m_WccInstanceName);
      
      // A hidden or read only controlling field with a value populates
      // the dependent field LOVs from its stored value directly.
      if (((controllingField.isHidden() || controllingField.isReadOnly())) &&
          (controllingField.getValue() != null))
      {
        Serializable storedValue = controllingField.getValue();
        
        for (Field field : controllingField.getDependentFields())
        {
          ListOfValues listOfValues = field.getListOfValues();
          assert listOfValues != null;
          Map<Serializable,Value> values = listOfValues.getValues();
          // The old options are cleared before the request, so a response without the options
          // result set leaves the dependent list empty.
          values.clear();
          
          String fieldName = field.getName();
          Field.Type fieldType = field.getType();
          
          DataBinder requestBinder =
            formManager.createGetDisplayFieldsRequestBinder(wccInstance, m_DpAction, m_DpTriggerValue,
                                                            m_FFolderGUID, m_FParentGUID, m_DID, m_EsigSequence);
          requestBinder.putLocal("dFieldName", WccServiceInvoker.toRidcString(fieldName));
          requestBinder.putLocal("dParentValue", WccServiceInvoker.toRidcString(storedValue));
          DataBinder responseBinder = formManager.getResponseBinder(requestBinder);
          String optionListResultSetName = fieldName + ".options";
          LovTreeValueHandler lovTreeValueHandler =
            ((ListOfValuesImpl)listOfValues).getLovTreeValueHandler();
          FormManagerImpl.processOptionList(responseBinder, optionListResultSetName, fieldType, values, lovTreeValueHandler);
          
          // Revalidate the field's current value against the
          // newly populated list of values and reset it if needed.
          if (clearDependentFieldsValues)
          {
            ListOfValues.SelectionModel selectionModel = listOfValues.getSelectionModel();
            
            if ((selectionModel == ListOfValues.SelectionModel.SINGLE_SELECT) ||
                (selectionModel == ListOfValues.SelectionModel.MULTI_SELECT))
            {
              // toValues with true, then toFieldValue, maps the current value back through the new
              // options, so a value no longer offered is reset.
              ArrayList<Value> newValues =
                ((ListOfValuesImpl)listOfValues).toValues(field.getValue(), true);
              field.setValue(listOfValues.toFieldValue(newValues));
            }
          }
        }
      }
      else
      {
        // Otherwise the controlling value is mapped through its own option list, and a field with
        // no option list changes nothing.
        ListOfValues controllingLov = controllingField.getListOfValues();
        
        if (controllingLov != null)
        {
          for (Field field : controllingField.getDependentFields())
          {
            ListOfValues listOfValues = field.getListOfValues();
            assert listOfValues != null;
            Map<Serializable,Value> values = listOfValues.getValues();
            values.clear();
            ArrayList<Value> controllingFieldValues =
              controllingLov.toValues(controllingField.getValue());
            
            // One request per selected controlling value, all merged into the same map. For
            // example, two selected parents give the union of their children, with a repeated
            // stored value kept once.
            if (controllingFieldValues.size() > 0)
            {
              String fieldName = field.getName();
              Field.Type fieldType = field.getType();
              
              for (Value parentValue : controllingFieldValues)
              {
                DataBinder requestBinder =
                  formManager.createGetDisplayFieldsRequestBinder(wccInstance, m_DpAction, m_DpTriggerValue,
                                                                  m_FFolderGUID, m_FParentGUID, m_DID, m_EsigSequence);
                requestBinder.putLocal("dFieldName", WccServiceInvoker.toRidcString(fieldName));
                requestBinder.putLocal("dParentValue", WccServiceInvoker.toRidcString(parentValue.getStoredValue()));
                DataBinder responseBinder = formManager.getResponseBinder(requestBinder);
                String optionListResultSetName = fieldName + ".options";
                LovTreeValueHandler lovTreeValueHandler =
                  ((ListOfValuesImpl)listOfValues).getLovTreeValueHandler();
                FormManagerImpl.processOptionList(responseBinder, optionListResultSetName, fieldType, values, lovTreeValueHandler);
              }
            }
            
            // Revalidate the field's current value against the
            // newly populated list of values and reset it if needed.
            if (clearDependentFieldsValues)
            {
              ListOfValues.SelectionModel selectionModel = listOfValues.getSelectionModel();
              
              if ((selectionModel == ListOfValues.SelectionModel.SINGLE_SELECT) ||
                  (selectionModel == ListOfValues.SelectionModel.MULTI_SELECT))
              {
                ArrayList<Value> newValues =
                  ((ListOfValuesImpl)listOfValues).toValues(field.getValue(), true);
                field.setValue(listOfValues.toFieldValue(newValues));
              }
            }
          }
        }
      }
    }
    
    /**
     * The request context from the form's creation, replayed so that dependent lists are fetched
     * for the same action, profile and item.
     */
    private final String m_WccInstanceName;
    private final String m_DpAction;
    private final String m_DpTriggerValue;
    private final String m_FFolderGUID;
    private final String m_FParentGUID;
    private final BigInteger m_DID;
    private final Long m_EsigSequence;
  }
  
  /**
   * Carries the form's request context plus one field's name and type, so tree nodes can load
   * their children on demand; it is serializable for the same reason as FieldValueChangeHandler.
   */
  static class LovTreeValueHandler implements Serializable
  {
    LovTreeValueHandler(String wccInstanceName, String dpAction, String dpTriggerValue,
                        String fFolderGUID, String fParentGUID,
                        BigInteger dID, Long esigSequence,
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
     * Each call makes a fresh server request and returns new child values; it caches nothing
     * itself.
     */
    ArrayList<Value> populateChildValues(ValueImpl value)
    {
      assert value != null;
      
      FormManagerImpl formManager = (FormManagerImpl)FormManager.getInstance();
      WccInstance wccInstance = WccContext.getWccInstance(m_WccInstanceName);
      
      DataBinder requestBinder =
        formManager.createGetDisplayFieldsRequestBinder(wccInstance, m_DpAction, m_DpTriggerValue,
                                                        m_FFolderGUID, m_FParentGUID, m_DID, m_EsigSequence);
      // The parent's stored value, long displayed value and level together tell the server which
      // tree node to expand.
      requestBinder.putLocal("dFieldName", WccServiceInvoker.toRidcString(m_FieldName));
      // The parent's value, display value and level select its children in the tree.
      requestBinder.putLocal("dParentValue", WccServiceInvoker.toRidcString(value.getStoredValue()));
      requestBinder.putLocal("dParentDisplayValue", WccServiceInvoker.toRidcString(value.getLongDisplayedValue()));
      requestBinder.putLocal("dParentLevel", WccServiceInvoker.toRidcString(value.getLevel()));
      DataBinder responseBinder = formManager.getResponseBinder(requestBinder);
      String optionListResultSetName = m_FieldName + ".options";
      return FormManagerImpl.fetchChildValues(responseBinder, optionListResultSetName, m_FieldType, value);
    }
    
    /**
     * Same context fields as FieldValueChangeHandler, plus the field whose tree is expanded.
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
  }
  
  private static final WccLogger s_Logger = WccLogger.getLogger();
  /**
   * Declared after s_Logger, so the logger is already set when the singleton is created during
   * class initialization.
   */
  private static final FormManager s_Instance = new FormManagerImpl();
}
