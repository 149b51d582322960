/*
 * Lists the long string fields of a database search design, with whether each already has a full
 * text index and a display caption, and applies requested index additions and removals.
 * getDBSearchColumns always calls loadSearchColumns for DATABASE, and also for the configured
 * engine when that is the database full text engine; each call publishes an <engine>_FIELDLIST
 * result set in the binder. addOrRemoveZoneFields changes indexes through DBSearchIndexUtil, then
 * invalidates the index cache, notifies the zoneFields subject, reloads zone field infos and, only
 * after a change, updates the schema base.
 */
package dratato.server;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.SearchLoader;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * This handler provides zone Fields specific services.
 * 
 */
public class DBSearchServiceHandler extends ServiceHandler
{
  /**
   * Retrieve the DBSearch columns.
   * @throws ServiceException
   * @throws DataException
   */
  public void getDBSearchColumns() throws ServiceException, DataException
  {
    // SearchIndexerEngineName is matched ignoring case: databasefulltext, or any name starting
    // with database.fulltext, counts as the database full text engine.
    String engine = SharedObjects.getEnvironmentValue(
        "SearchIndexerEngineName");
    
    boolean hasDBFullText = false;
    if (engine.equalsIgnoreCase("databasefulltext") ||
        engine.toLowerCase().startsWith("database.fulltext"))
    {
      loadSearchColumns(engine);
      hasDBFullText = true;
    }
    
    // The flag is stored as the string "true" or "false", and the DATABASE list is built whether
    // or not the full text list was.
    m_binder.putLocal("hasDatabaseFullText", "" + hasDBFullText);
    loadSearchColumns("DATABASE");
  }
  
  /**
   * Builds the <engine>_FIELDLIST result set of long string columns with
   * their full text index state and captions.
   * @throws ServiceException
   * @throws DataException
   */
  public void loadSearchColumns(String engine) throws ServiceException, DataException
  {
    // fieldInfos maps field names to FieldInfo for the engine's search design; Hashtable key order
    // is unspecified, which is why the finished list is sorted by caption.
    IndexerCollectionData data = SearchLoader.retrieveSearchDesign(engine);
    Hashtable fieldInfos = data.m_fieldInfos;
    
    // This env value is used for skipping a var as indexed search field.
    // Note: it's case sensitive.
    String notSupportedCols = m_binder.getEnvironmentValue(
        engine.toUpperCase() + "NonExistCols");
    // The override key is the upper-cased engine name plus NonExistCols, e.g.
    // DATABASENonExistCols; when it is unset, a default exclusion list is used, extended for
    // DATABASE and DATABASE.META.
    if (notSupportedCols == null)
    {
      notSupportedCols = "WEB-CGI-ROOT,dGif,AlternateFormat";
      if (engine.equalsIgnoreCase("DATABASE") ||
          engine.equalsIgnoreCase("DATABASE.META"))
      {
        notSupportedCols += ",dFullTextFormat,URL";
      }
    }
    Vector notSupported = StringUtils.parseArray(notSupportedCols, 
        ',', '^');

    // load a list of string type column names which are long.
    Vector cols = new Vector();    
    int minLength = SharedObjects.getEnvironmentInt(
        "MinFullTextFieldLength", 
        21);

    Enumeration enm = fieldInfos.keys();
    while (enm.hasMoreElements())
    {
      String key = (String)enm.nextElement();
      if (notSupported.contains(key))
      {
        continue;
      }
      FieldInfo fi = (FieldInfo) fieldInfos.get(key);
      // string type
      if (fi.m_type == 6)
      {
        try
        {
          int size = DBSearchIndexUtil.retrieveFieldLength(engine, fi.m_name, m_workspace);
          // Only fixed-length fields are dropped for being short: with the default minimum of 21,
          // a fixed 20-character field is skipped, while a fixed 30-character field and a variable
          // 10-character field are kept.
          if (size < minLength && fi.m_isFixedLen)
          {
            // we don't consider the fix length small str as results.
            continue;
          }
        }
        catch (DataException e)
        {
          // A field whose length cannot be read is logged and left out rather than failing the
          // whole list.
          SystemUtils.dumpException(null, e);
          continue;
        }
        cols.addElement(key);
      }
    }

    // get the cols which are alreay FT indexed.
    Vector indexedCols = DBSearchIndexUtil.checkFullTextIndexes(engine, cols, m_workspace);

    String[] fields = new String [] { "column", "isFTIndexed", "caption" };
    DataResultSet drset = new DataResultSet(fields);

    DataResultSet rset = SharedObjects.getTable("DocMetaDefinition");

    int size = cols.size();
    for (int i = 0; i < size; i++)
    {
      String col = (String)cols.elementAt(i);
      String indexed = "false";
      if (indexedCols.contains(col))
      {
        indexed = "true";
      }
      Vector row = new Vector();
      row.addElement(col);
      row.addElement(indexed);
      // The caption key is the dCaption of the DocMetaDefinition row whose dName equals the
      // column; without such a row the key is ww plus the column name.
      String key = ResultSetUtils.findValue(rset, "dName", col, "dCaption");
      
      if (key == null)
      {
        key = "ww" + col;
      }
      String caption = LocaleResources.getString(key, m_service);
      // A null string, or a lookup that returns the ww key unchanged, falls back to the raw column
      // name, so xComments with no resource shows as xComments.
      if (caption == null || caption.equals("ww" + col) )
      {
        caption = col;
      }
      row.addElement(caption);

      drset.addRow(row);
    }
    
    ResultSetUtils.sortResultSet(drset, new String[]{"caption"});
    
    m_binder.addResultSet(engine + "_FIELDLIST", drset);
  }
  
  /**
   * Adds and removes full text indexes on the requested zone fields.
   * @throws DataException 
   * @throws ServiceException 
   * 
   */
  public void addOrRemoveZoneFields() throws ServiceException, DataException
  {
    int queryTimeout = SharedObjects.getEnvironmentInt("ZoneIndexManipulationTimeoutInSec", 
        900);
    // The workspace thread timeout is raised before any index change, to 900 seconds unless
    // ZoneIndexManipulationTimeoutInSec is set.
    m_workspace.setThreadTimeout(queryTimeout);

    String engine = m_binder.get("searchEngine");

    boolean isChanged = false;
    // Both field lists are optional; an absent or empty value skips that kind of change and does
    // not mark the request as changed.
    String fieldToAdd = m_binder.getAllowMissing("fieldsToAdd");
    if (fieldToAdd != null && fieldToAdd.length() > 0)
    {
      isChanged = true;
      DBSearchIndexUtil.checkAndAddFTIndex(engine, fieldToAdd, m_workspace);
    }

    String fieldsToRemove = m_binder.getAllowMissing("fieldsToRemove");
    if (fieldsToRemove != null && fieldsToRemove.length() > 0)
    {
      isChanged = true;
      DBSearchIndexUtil.checkAndRemoveFTIndex(engine, fieldsToRemove, m_workspace);
    }

    if (isChanged)
    {
      // clear the index field cache.
      DBSearchIndexUtil.invalidateIndexCache();
      SubjectManager.notifyChanged("zoneFields");
    }

    // Zone field infos are reloaded for DATABASE even when nothing changed, and for the configured
    // engine only when its name is exactly DATABASEFULLTEXT or DATABASE.FULLTEXT, ignoring case.
    DBSearchIndexUtil.updateZoneFieldInfos("DATABASE", m_workspace);
    String defaultEngine = SharedObjects.getEnvironmentValue(
        "SearchIndexerEngineName");
    if (defaultEngine.equalsIgnoreCase("DATABASEFULLTEXT") ||
        defaultEngine.equalsIgnoreCase("DATABASE.FULLTEXT"))
    {
      DBSearchIndexUtil.updateZoneFieldInfos(defaultEngine, m_workspace);
    }
    
    if (isChanged)
    {
      DBSearchIndexUtil.updateSchemaBase(m_workspace);
    }
  }
  
	// ////////////////////////////////////////////////////////////////////
	// idcVersionInfo
	// ////////////////////////////////////////////////////////////////////
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 114914 $";
	}
}
