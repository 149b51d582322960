/*
 * Stores, per site, associations between hierarchy nodes and region values in one .hda file named
 * after the site id, inside a RegionAssociations directory under the temporary projects path. Each
 * siteRegionName is a separate result set with nodeId, regionName and associationValue columns.
 * Public methods bracket their work with lock and unlock, call load to read the whole file into a
 * DataBinder, change or query one result set, and call save to write everything back. setSiteId
 * must be called first, because the file name is built from m_siteId.
 */
package jalvivex;

import zendatra.common.FileUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;

import java.util.Hashtable;
import java.util.Vector;

public class SSRegionAssociationInfo
{
  String m_siteId = null;
  /**
   * Columns of every association result set; rows are written and read by looking up these names,
   * not by fixed position.
   */
  public static String[] ASSOCIATION_RESULT_SET_COLUMNS = { "nodeId",
    "regionName", "associationValue"};

  public SSRegionAssociationInfo()
  {
    try 
    {
      String regionAssocDir = getRegionAssocDir();
      // Created eagerly so that later reserve calls find the directory; a failure is printed and
      // the object is still built.
      FileUtils.checkOrCreateDirectoryWithLock(regionAssocDir, 3, true);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }
  }

  public void setSiteId(String siteId)
  {
    m_siteId = siteId;
  }

  /**
   * Never returns null: a missing or unreadable file yields an empty binder, so callers always get
   * a binder they can add result sets to.
   */
  protected DataBinder load()
  {
    DataBinder info = new DataBinder();
    String regionAssocDir = getRegionAssocDir();
    try 
    {
      FileUtils.reserveDirectory(regionAssocDir);
      if (ResourceUtils.serializeDataBinder(regionAssocDir,
        getRegionAssocFileName(), info, false, false) != true)
      {
        info = null;
      }
    }
    catch (Exception exp)
    {
      info = null;
      exp.printStackTrace();
    }
    finally
    {
      FileUtils.releaseDirectory(regionAssocDir);
    }
    if (info == null)
    {
      info = new DataBinder();
    }
    return info;
  }

  protected void save(DataBinder info)
  {
    String regionAssocDir = getRegionAssocDir();
    try 
    {
      FileUtils.reserveDirectory(regionAssocDir);
      String regionAssocFileName = getRegionAssocFileName();
      // A null binder leaves the file untouched, though the directory is still reserved and
      // released.
      if (info != null)
      {
        ResourceUtils.serializeDataBinder(regionAssocDir,
          regionAssocFileName, info, true, false);
      }
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }
    finally
    {
      FileUtils.releaseDirectory(regionAssocDir);
    }
  }

  public void clearAll()
  {
    String regionAssocDir = getRegionAssocDir();
    lock(true);
    try
    {
      try 
      {
        FileUtils.reserveDirectory(regionAssocDir);
        String regionAssocFileName = getRegionAssocFileName();
        // The directory path ends in "/", so the file name is appended directly.
        FileUtils.deleteFile(regionAssocDir + regionAssocFileName);
      }
      catch (Exception ex)
      {
        SystemUtils.dumpException(null, ex);
      }
      finally
      {
        FileUtils.releaseDirectory(regionAssocDir);
      }
    }
    finally
    {
      unlock(true);
    }
  }

  public void addEntry(String nodeId, String siteRegionName, String regionName, 
    String associationValue)
  {
    // Any null argument makes the call a no-op that never touches the file.
    if ((nodeId == null) || (siteRegionName == null) || (regionName == null) ||
        (associationValue == null))
    {
      return;
    }
    lock(true);
    try
    {
      DataBinder info = load();
      if (info != null)
      {
        DataResultSet assocRSet = 
          (DataResultSet) info.getResultSet(siteRegionName);
        if (assocRSet == null)
        {
          assocRSet = new DataResultSet(ASSOCIATION_RESULT_SET_COLUMNS);
          info.addResultSet(siteRegionName,assocRSet);
        }
        if (assocRSet != null)
        {
          // Any existing row for the same node and region is removed first. This keeps at most one
          // row per pair, so adding again replaces the value instead of duplicating it.
          removeEntry(assocRSet, nodeId, regionName);
          FieldInfo fTmpNodeId = new FieldInfo();
          FieldInfo fTmpRegionName = new FieldInfo();
          FieldInfo fTmpAssocValue = new FieldInfo();
          assocRSet.getFieldInfo(ASSOCIATION_RESULT_SET_COLUMNS[0], fTmpNodeId);
          assocRSet.getFieldInfo(ASSOCIATION_RESULT_SET_COLUMNS[1], fTmpRegionName);
          assocRSet.getFieldInfo(ASSOCIATION_RESULT_SET_COLUMNS[2], fTmpAssocValue);
          Vector row = assocRSet.createEmptyRow();
          row.setElementAt(nodeId, fTmpNodeId.m_index);
          row.setElementAt(regionName, fTmpRegionName.m_index);
          row.setElementAt(associationValue, fTmpAssocValue.m_index);
          assocRSet.addRow(row);
        }
        // The whole binder is written back, including the result sets of other site regions.
        save(info);
      }
    }
    finally
    {
      unlock(true);
    }
  }

  public void clearEntries(String nodeId, String siteRegionName)
  {
    if ((nodeId == null) || (siteRegionName == null))
    {
      return;  
    }
    lock(true);
    try 
    {
      DataBinder info = load();
      if (info != null)
      {
        DataResultSet assocRSet = (DataResultSet)info.getResultSet(siteRegionName);
        if (assocRSet == null) 
        {
          assocRSet = new DataResultSet(ASSOCIATION_RESULT_SET_COLUMNS);
          info.addResultSet(siteRegionName, assocRSet);
        }
        if (assocRSet != null)
        {
          // Passing null as the region name removes every row for the node. The file is written
          // only when a row was removed, so the empty result set created above is not saved on its
          // own.
          if (removeEntry(assocRSet, nodeId, null))
          {
            save(info);
          }
        }
      }
    }
    finally
    {
      unlock(true);
    }
  }

  /**
   * Builds a map from nodeId to a map of regionName to associationValue. For example, rows (n1,
   * main, a), (n1, side, b) and (n2, main, c) give {n1: {main: a, side: b}, n2: {main: c}}.
   * Returns null when the set is missing, lacks a column, or has no rows.
   */
  public Hashtable getRegionAssociations(String siteRegionName)
  {
    Hashtable retVal = null;
    if (siteRegionName != null)
    {
      lock(false);
      try 
      {
        DataBinder info = load();
        if (info != null)
        {
          DataResultSet assocRSet =
            (DataResultSet) info.getResultSet(siteRegionName);
          FieldInfo fTmpNodeId = new FieldInfo();
          FieldInfo fTmpRegionName = new FieldInfo();
          FieldInfo fTmpAssocValue = new FieldInfo();
          if (assocRSet != null)
          {
            if (assocRSet.getFieldInfo(
                ASSOCIATION_RESULT_SET_COLUMNS[0], fTmpNodeId) &&
              assocRSet.getFieldInfo(
                ASSOCIATION_RESULT_SET_COLUMNS[1], fTmpRegionName) &&
              assocRSet.getFieldInfo(
                ASSOCIATION_RESULT_SET_COLUMNS[2], fTmpAssocValue))
            {
              if (assocRSet.first())
              {
                retVal = new Hashtable();
                assocRSet.first();
                while (assocRSet.isRowPresent())
                {
                  String tmpNodeId = assocRSet.getStringValue(fTmpNodeId.m_index);
                  String tmpRegionName = assocRSet.getStringValue(fTmpRegionName.m_index);
                  String tmpAssocValue = assocRSet.getStringValue(fTmpAssocValue.m_index);
                  Hashtable tmpTableFoundInfo =
                    (Hashtable) retVal.get(tmpNodeId);
                  if (tmpTableFoundInfo == null)
                  {
                    tmpTableFoundInfo = new Hashtable();
                    retVal.put(tmpNodeId, tmpTableFoundInfo);
                  }
                  // If a node and region pair occurs in two rows, the later row's value wins.
                  tmpTableFoundInfo.put(tmpRegionName, tmpAssocValue);
                  assocRSet.next();
                }
              }
            }
          }
        }
      }
      finally
      {
        unlock(false);
      }
    }
    return retVal;
  }

  public ResultSet getRegionAssociationsAsResultSet(String siteRegionName)
  {
    DataResultSet retVal = null;
    if (siteRegionName != null)
    {
      lock(false);
      try 
      {
        DataBinder info = load();
        if (info != null)
        {
          // Returns the result set from a freshly loaded binder, or null when the site region has
          // none. Changes made to it reach the file only if the binder is passed to save.
          retVal = (DataResultSet) info.getResultSet(siteRegionName);
        }
      }
      finally
      {
        unlock(false);
      }
    }
    return retVal;
  }

  /**
   * Deletes rows matching nodeId and, when regionName is non-null, that region as well; returns
   * true if any row was deleted. An empty set, or one missing either column, returns false with no
   * change.
   */
  protected boolean removeEntry(DataResultSet assocRSet, String nodeId, String regionName)
  {
    boolean isEntryRemoved = false;
    FieldInfo fTmpNodeId = new FieldInfo();
    FieldInfo fTmpRegionName = new FieldInfo();

    if (assocRSet == null)
      return isEntryRemoved;

    if (assocRSet.isEmpty())
      return isEntryRemoved;

    if (!assocRSet.first())
      return isEntryRemoved;
    
    if (!assocRSet.getFieldInfo(ASSOCIATION_RESULT_SET_COLUMNS[0], fTmpNodeId))
      return isEntryRemoved;

    if (!assocRSet.getFieldInfo(ASSOCIATION_RESULT_SET_COLUMNS[1], fTmpRegionName))
      return isEntryRemoved;

    while (assocRSet.isRowPresent())
    {
      String tempNodeId = assocRSet.getStringValue(fTmpNodeId.m_index);
      String tempRegionName = assocRSet.getStringValue(fTmpRegionName.m_index);
      // The stored id is the receiver, so a null nodeId matches no row; callers already reject
      // null.
      if (tempNodeId.equals(nodeId) && ((regionName == null) || 
          (tempRegionName.equals(regionName))))
      {
        assocRSet.deleteCurrentRow();
        isEntryRemoved = true;
      }
      else
      {
        // Only kept rows advance the cursor; after a delete, the following row becomes current.
        assocRSet.next();
      }
    }
    return isEntryRemoved;
  }

  // no locking is performed by this class
  protected void lock(boolean isWrite)
  {
  }

  protected void unlock(boolean isWrite)
  {
  }

  protected String getRegionAssocDir()
  {
    String tempProjectsPath = SSHierarchyServiceHandler.getTempProjectsPath();
    return tempProjectsPath + "RegionAssociations/";
  }

  protected String getRegionAssocFileName()
  {
    // Before setSiteId is called, m_siteId is null and string concatenation yields "null.hda".
    return m_siteId + ".hda";
  }
}
