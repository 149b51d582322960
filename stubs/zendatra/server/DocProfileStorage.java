/*
 * Stand-in of the host server core: the file storage of document profiles or rules. A listing
 * file <name>.hda (result set m_tableName, one row a profile or rule) and one definition file a
 * profile or rule (<m_filePrefix><lower-cased name>.hda) lie in the storage's directory under
 * <AppDataDir>/profiles/. The listing is shared as m_sharedTableName when a subclass sets one.
 */
package zendatra.server;

import java.io.File;
import java.util.Properties;
import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;

public class DocProfileStorage extends ProfileStorage
{
  public static final String[] PROFILE_COLUMNS = {"dpName", "dpDisplayLabel", "dpDescription", "dpTriggerValue"};
  public static final String[] RULE_COLUMNS = {"dpRuleName", "dpRuleDescription"};

  public String m_name;
  public String m_storageName;
  public String m_type;
  public String m_metadataSetName;
  public String m_tableName;
  public String m_sharedTableName;
  public String m_dir;
  public String[] m_columns;
  public String m_filePrefix;
  public boolean m_isDataCached = true;

  /** type is "profile" or "rule"; props holds the ProfileStorages row (psName, psMetadataSet). */
  public void init(String type, Properties props) throws DataException, ServiceException
  {
    m_type = type;
    m_name = props.getProperty("psName");
    m_storageName = m_name;
    m_metadataSetName = props.getProperty("psMetadataSet", "Document");
    boolean isProfile = type.equals("profile");
    m_columns = isProfile ? PROFILE_COLUMNS : RULE_COLUMNS;
    m_filePrefix = isProfile ? "" : "rule_";
    m_tableName = isProfile ? "DocumentProfiles" : "DocumentRules";
  }

  public void initDir() throws ServiceException
  {
    m_dir = DirectoryLocator.getAppDataDirectory() + "profiles/" + m_name.toLowerCase() + "/";
    FileUtils.checkOrCreateDirectory(m_dir, 2);
  }

  public void load() throws DataException, ServiceException
  {
    initDir();
    if (m_sharedTableName != null)
    {
      SharedObjects.putTable(m_sharedTableName, getListingSet(null));
    }
  }

  public String getDir()
  {
    return m_dir;
  }

  public String getDir(ExecutionContext cxt) throws ServiceException
  {
    return m_dir;
  }

  public DocProfileData getData(String name, ExecutionContext cxt) throws ServiceException
  {
    String filename = m_filePrefix + name.toLowerCase();
    File file = new File(getDir(cxt) + filename + ".hda");
    if (!file.exists())
    {
      return null;
    }
    DocProfileData data = new DocProfileData(m_columns[0]);
    data.init(readDefinitionFile(filename, cxt), file.lastModified());
    return data;
  }

  public DataResultSet getListingSet(ExecutionContext cxt) throws ServiceException
  {
    DataResultSet drset = (DataResultSet)readListingFile(cxt).getResultSet(m_tableName);
    return (drset == null) ? new DataResultSet(m_columns) : drset;
  }

  /** Rules whose dpIsGlobal is set, as DocProfileData. */
  public Vector getGlobalRules(ExecutionContext cxt) throws ServiceException
  {
    Vector rules = new Vector();
    if (m_type.equals("rule"))
    {
      DataResultSet drset = getListingSet(cxt);
      for (drset.first(); drset.isRowPresent(); drset.next())
      {
        DocProfileData data = getData(ResultSetUtils.getValue(drset, m_columns[0]), cxt);
        if (data != null && "1".equals(data.getValue("dpIsGlobal")))
        {
          rules.addElement(data);
        }
      }
    }
    return rules;
  }

  /** One entry a profile: {trigger value, profile name, storage name}. */
  public Vector getTriggerMapList(ExecutionContext cxt) throws ServiceException
  {
    Vector list = new Vector();
    DataResultSet drset = getListingSet(cxt);
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      list.addElement(new String[] {ResultSetUtils.getValue(drset, "dpTriggerValue"),
        ResultSetUtils.getValue(drset, "dpName"), m_storageName});
    }
    return list;
  }

  public DataBinder readListingFile(ExecutionContext cxt) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(getDir(cxt), m_name + ".hda", binder, false, false);
    return binder;
  }

  public void writeListingFile(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
  {
    DocProfileUtils.writeListingFile(getDir(cxt), m_name, binder);
    if (m_sharedTableName != null)
    {
      SharedObjects.putTable(m_sharedTableName, (DataResultSet)binder.getResultSet(m_tableName));
    }
  }

  public DataBinder readDefinitionFile(String filename, ExecutionContext cxt) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(getDir(cxt), filename + ".hda", binder, false, false);
    return binder;
  }

  public void writeDefinitionFile(String filename, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    DocProfileUtils.writeDefinitionFile(getDir(cxt), filename, binder);
  }

  public void deleteDefinitionFile(String filename, DataBinder serviceBinder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    DocProfileUtils.deleteDefinitionFile(getDir(cxt), filename, serviceBinder);
  }

  /** Writes the definition and puts its row (the listing columns from its local data) into the listing. */
  public void createOrUpdate(String name, DataBinder data, boolean isNew, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    DataBinder listing = readListingFile(cxt);
    DataResultSet drset = (DataResultSet)listing.getResultSet(m_tableName);
    if (drset == null)
    {
      drset = new DataResultSet(m_columns);
      listing.addResultSet(m_tableName, drset);
    }
    Vector existing = drset.findRow(0, name);
    if (isNew && existing != null)
    {
      throw new ServiceException("!csDpItemExists," + name);
    }
    if (!isNew && existing == null)
    {
      throw new ServiceException("!csDpItemMissing," + name);
    }
    if (existing != null)
    {
      drset.deleteCurrentRow();
    }
    data.putLocal(m_columns[0], name);
    Vector row = drset.createEmptyRow();
    for (int i = 0; i < drset.getNumFields(); i++)
    {
      String value = data.getLocal(drset.getFieldName(i));
      row.set(i, value == null ? "" : value);
    }
    drset.addRow(row);
    writeDefinitionFile(m_filePrefix + name.toLowerCase(), data, cxt);
    writeListingFile(listing, cxt);
  }

  public void delete(String name, ExecutionContext cxt) throws DataException, ServiceException
  {
    DataBinder listing = readListingFile(cxt);
    DataResultSet drset = (DataResultSet)listing.getResultSet(m_tableName);
    if (drset != null && drset.findRow(0, name) != null)
    {
      drset.deleteCurrentRow();
      writeListingFile(listing, cxt);
    }
    deleteDefinitionFile(m_filePrefix + name.toLowerCase(), null, cxt);
  }
}
