/* Stand-in of the host server core: the document rules, held in the DocumentRules table. */
package zendatra.server;

import zendatra.data.DataResultSet;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;

/**
 * Profiles and rules live in named storages built from the ProfileStorages shared table.
 * getStorage caches each one under type:name and empties that cache whenever the shared table
 * object is a different one. On a cache miss it creates the psStorageClass instance
 * (DocProfileStorage when that is blank), calls init and then load, and caches it; it returns null
 * when the table or the row is absent. The single-name overloads use the DocumentProfiles storage,
 * and create, update and delete throw unless the storage is a DocProfileStorage. Trigger-field
 * settings are read from and written to profiles/<set>_config.hda under the app data directory,
 * using "document" when the set is null.
 */
public class DocProfileManager
{
  public static DocProfileData getRule(String name)
  {
    DataResultSet rules = SharedObjects.getTable("DocumentRules");
    for (boolean more = rules != null && rules.first(); more; more = rules.next())
    {
      if (name.equals(rules.getStringValueByName("dpRuleName")))
      {
        DocProfileData data = new DocProfileData();
        data.m_name = name;
        return data;
      }
    }
    return null;
  }

  /** The profiles of the kind ("Document": the shared table DocumentProfiles), with dpStorageName. */
  public static DataResultSet getListingSet(String type, Service service)
  {
    String storage = type + "Profiles";
    DataResultSet profiles = SharedObjects.getTable(storage);
    DataResultSet listing = new DataResultSet(new String[] {"dpName", "dpStorageName"});
    if (profiles != null)
    {
      listing.mergeFields(profiles);
      listing.copy(profiles);
    }
    for (int i = 0; i < listing.getNumRows(); i++)
    {
      listing.getRowValues(i).set(1, storage);
    }
    listing.first();
    return listing;
  }

  /** The listing with the key of each profile, dpStorageName:dpName, as its first column profileKey. */
  public static DataResultSet getListingSetWithKey(String type, Service service)
  {
    DataResultSet listing = getListingSet(type, service);
    DataResultSet keyed = new DataResultSet(new String[] {"profileKey"});
    keyed.mergeFields(listing);
    keyed.copy(listing);
    for (int i = 0; i < keyed.getNumRows(); i++)
    {
      java.util.Vector row = keyed.getRowValues(i);
      row.set(0, row.get(keyed.getFieldIndex("dpStorageName")) + ":" + row.get(keyed.getFieldIndex("dpName")));
    }
    keyed.first();
    return keyed;
  }

  /** Storages by name, made from the ProfileStorages table they were read from. */
  protected static java.util.Map<String, ProfileStorage> m_storages = new java.util.HashMap<>();
  protected static DataResultSet m_storagesTable;

  /**
   * The storage named in the ProfileStorages table (psName, psMetadataSet, psStorageClass), of
   * profiles or of rules; made and loaded the first time it is asked for.
   */
  static synchronized ProfileStorage getStorage(String name, String type) throws zendatra.common.ServiceException
  {
    DataResultSet table = SharedObjects.getTable("ProfileStorages");
    if (table != m_storagesTable)
    {
      m_storages.clear();
      m_storagesTable = table;
    }
    ProfileStorage storage = m_storages.get(type + ":" + name);
    if (storage != null || table == null || table.findRow(table.getFieldIndex("psName"), name) == null)
    {
      return storage;
    }
    java.util.Properties props = table.getCurrentRowProps();
    String cls = props.getProperty("psStorageClass", "");
    storage = (ProfileStorage) zendatra.shared.ComponentClassFactory.createClassInstance(name,
      cls.isEmpty() ? DocProfileStorage.class.getName() : cls, "!csDpStorageLoadError," + name);
    try
    {
      storage.init(type, props);
      storage.load();
    }
    catch (zendatra.data.DataException e)
    {
      throw new zendatra.common.ServiceException(e, "!csDpStorageLoadError," + name);
    }
    m_storages.put(type + ":" + name, storage);
    return storage;
  }

  public static ProfileStorage getProfileStorage(String name) throws zendatra.common.ServiceException
  {
    return getStorage(name, "profile");
  }

  public static ProfileStorage getRuleStorage(String name) throws zendatra.common.ServiceException
  {
    return getStorage(name, "rule");
  }

  static DocProfileStorage mustGet(String name, String type) throws zendatra.common.ServiceException
  {
    ProfileStorage storage = getStorage(name, type);
    if (!(storage instanceof DocProfileStorage))
    {
      throw new zendatra.common.ServiceException("!csDpStorageMissing," + name);
    }
    return (DocProfileStorage) storage;
  }

  public static DocProfileData getProfile(String storageName, String name, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException
  {
    ProfileStorage storage = getProfileStorage(storageName);
    return (storage == null) ? null : storage.getData(name, cxt);
  }

  public static DocProfileData getRule(String storageName, String name, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException
  {
    ProfileStorage storage = getRuleStorage(storageName);
    return (storage == null) ? null : storage.getData(name, cxt);
  }

  public static void createOrUpdateProfile(String storageName, String name, zendatra.data.DataBinder binder,
    boolean isNew, zendatra.common.ExecutionContext cxt) throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    mustGet(storageName, "profile").createOrUpdate(name, binder, isNew, cxt);
  }

  public static void createOrUpdateRule(String storageName, String name, zendatra.data.DataBinder binder,
    boolean isNew, zendatra.common.ExecutionContext cxt) throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    mustGet(storageName, "rule").createOrUpdate(name, binder, isNew, cxt);
  }

  public static void deleteProfile(String storageName, String name, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    mustGet(storageName, "profile").delete(name, cxt);
  }

  public static void deleteRule(String storageName, String name, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    mustGet(storageName, "rule").delete(name, cxt);
  }

  /** The profiles of every storage of the metadata set, each row with its dpStorageName. */
  public static DataResultSet getListingSet(String metadataSet, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    DataResultSet listing = new DataResultSet(new String[] {"dpName", "dpStorageName"});
    DataResultSet table = SharedObjects.getTable("ProfileStorages");
    java.util.List<String> names = new java.util.ArrayList<>();
    for (boolean more = table != null && table.first(); more; more = table.next())
    {
      if (metadataSet.equals(table.getStringValueByName("psMetadataSet")))
      {
        names.add(table.getStringValueByName("psName"));
      }
    }
    for (String name : names)
    {
      DataResultSet profiles = getProfileStorage(name).getListingSet(cxt);
      listing.mergeFields(profiles);
      for (boolean more = profiles.first(); more; more = profiles.next())
      {
        java.util.Vector row = listing.createEmptyRow();
        for (int i = 0; i < listing.getNumFields(); i++)
        {
          String value = profiles.getStringValueByName(listing.getFieldName(i));
          row.set(i, value == null ? "" : value);
        }
        row.set(1, name);
        listing.addRow(row);
      }
    }
    listing.first();
    return listing;
  }

  /** The settings of the metadata set's profiles (dpTriggerField), kept in profiles/<set>_config.hda. */
  static zendatra.data.DataBinder readConfig(String metadataSet) throws zendatra.common.ServiceException
  {
    zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
    zendatra.resource.ResourceUtils.serializeDataBinder(DirectoryLocator.getAppDataDirectory() + "profiles/",
      (metadataSet == null ? "document" : metadataSet.toLowerCase()) + "_config.hda", binder, false, false);
    return binder;
  }

  public static java.util.Properties getConfiguration(String metadataSet, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException
  {
    return readConfig(metadataSet).getLocalData();
  }

  /** The metadata set's trigger field; null when none is set or the settings can't be read. */
  public static String getTriggerField(String metadataSet, zendatra.common.ExecutionContext cxt)
  {
    try
    {
      return readConfig(metadataSet).getLocal("dpTriggerField");
    }
    catch (zendatra.common.ServiceException e)
    {
      return null;
    }
  }

  public static String getTriggerField()
  {
    return getTriggerField("Document", null);
  }

  public static void updateTrigger(String metadataSet, String field, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException
  {
    zendatra.data.DataBinder binder = readConfig(metadataSet);
    binder.putLocal("dpTriggerField", field == null ? "" : field);
    String dir = DirectoryLocator.getAppDataDirectory() + "profiles/";
    zendatra.common.FileUtils.checkOrCreateDirectory(dir, 2);
    zendatra.resource.ResourceUtils.serializeDataBinder(dir, (metadataSet == null ? "document"
      : metadataSet.toLowerCase()) + "_config.hda", binder, true, false);
  }

  public static void updateTrigger(String field) throws zendatra.common.ServiceException
  {
    updateTrigger("Document", field, null);
  }

  /**
   * Sets the profile's link flags in params: dpIsCheckin and dpIsSearch are "1" unless the profile
   * has a link script (dpHasCheckinLinkScript, dpCheckinLinkCustomScript; the same for search)
   * whose value is not "1".
   */
  public static void checkProfileLinks(String storageName, String name, zendatra.data.DataBinder params,
    zendatra.common.ExecutionContext cxt, PageMerger merger, boolean isUser) throws zendatra.common.ServiceException
  {
    DocProfileData data = getProfile(storageName, name, cxt);
    if (data == null)
    {
      return;
    }
    for (String link : new String[] {"Checkin", "Search"})
    {
      String script = data.getValue("dp" + link + "LinkCustomScript");
      if ("1".equals(data.getValue("dpHas" + link + "LinkScript")) && script != null && merger != null)
      {
        try
        {
          params.putLocal("dpIs" + link, "1".equals(merger.evaluateScript(script).trim()) ? "1" : "0");
        }
        catch (java.io.IOException e)
        {
          throw new zendatra.common.ServiceException(e, "!csDpLinkScriptError," + name);
        }
      }
    }
  }

  /**
   * Loads the document profile that the trigger field's value selects into the binder, through
   * the DocProfileStates class (a ClassAliases row may name a component's subclass).
   */
  public static void loadDocumentProfile(String metadataSet, zendatra.data.DataBinder binder,
    zendatra.common.ExecutionContext cxt, boolean isIncoming) throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    String cls = DocProfileStates.class.getName();
    DataResultSet aliases = SharedObjects.getTable("ClassAliases");
    if (aliases != null && aliases.findRow(aliases.getFieldIndex("classname"), "DocProfileStates") != null)
    {
      cls = aliases.getStringValueByName("location");
    }
    DocProfileStates states = (DocProfileStates) zendatra.shared.ComponentClassFactory.createClassInstance(
      "DocProfileStates", cls, "!csDpStatesLoadError," + cls);
    states.init(binder, cxt);
    states.loadDocumentProfile(metadataSet, isIncoming, cxt);
  }

  /** Loads the profile of the binder's document (of the default metadata set). */
  public static void loadDocumentProfile(zendatra.data.DataBinder binder, zendatra.common.ExecutionContext cxt,
    boolean isIncoming) throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    loadDocumentProfile("Document", binder, cxt, isIncoming);
  }

  /** The server's own document profiles (storage DocumentProfiles) need no set-up beyond their first use. */
  public static void init()
  {
  }

  public static void load() throws zendatra.common.ServiceException
  {
    getProfileStorage(DOCUMENT_PROFILES);
  }

  /** The storage of the server's own document profiles and rules. */
  public static final String DOCUMENT_PROFILES = "DocumentProfiles";

  public static DocProfileData getProfile(String name) throws zendatra.common.ServiceException
  {
    return getProfile(DOCUMENT_PROFILES, name, null);
  }

  public static void createOrUpdateProfile(String name, zendatra.data.DataBinder binder, boolean isNew,
    zendatra.common.ExecutionContext cxt) throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    createOrUpdateProfile(DOCUMENT_PROFILES, name, binder, isNew, cxt);
  }

  public static void createOrUpdateRule(String name, zendatra.data.DataBinder binder, boolean isNew,
    zendatra.common.ExecutionContext cxt) throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    createOrUpdateRule(DOCUMENT_PROFILES, name, binder, isNew, cxt);
  }

  public static void deleteProfile(String name, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    deleteProfile(DOCUMENT_PROFILES, name, cxt);
  }

  public static void deleteRule(String name, zendatra.common.ExecutionContext cxt)
    throws zendatra.common.ServiceException, zendatra.data.DataException
  {
    deleteRule(DOCUMENT_PROFILES, name, cxt);
  }
}
