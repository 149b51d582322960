/*
 * Stores a folio tree inside a DataBinder as a group of named result sets. __ALLITEMS holds one
 * row per node with columns id, type and parent. Each __NAV_<parentId> set lists a parent's
 * children in order. Each __DATA_<type> set holds the property rows of every node of that type,
 * keyed by a nodeId column, and __HISTORY logs change records. Many methods depend on findRow
 * leaving the cursor on the matched row, which later setCurrentValue or deleteCurrentRow calls
 * then act on.
 */
package folios;

import zendatra.common.CryptoCommonUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.ParseStringException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

/*
 *  This class is *NOT* thread safe. Each binder must have its own set of datasets.
 *
 */
public class FolioDataHelper
{
  public static final String FOLIO_SLOT = "slot";
  public static final String FOLIO_NODE = "node";
  public static final String L_BEFORE = "before";
  public static final String L_AFTER = "after";
  /**
   * This is set once in the static block and given to every binder passed to initFolio.
   */
  public static IdcDateFormat m_defaultDateFormat = null;

  static
  {
    initDefault();
  }

  public static void initDefault()
  {
    m_defaultDateFormat = new IdcDateFormat();
    TimeZone tz = new SimpleTimeZone(0, "UTC");
    try
    {
      // If the format cannot be initialised, the field is nulled and an AssertionError is thrown,
      // which makes class initialisation fail.
      m_defaultDateFormat.init("iso8601short", tz, null, null);
    }
    catch (ParseStringException p)
    {
	m_defaultDateFormat = null;
      throw new AssertionError(p);
    }
  }

  public FolioDataHelper()
  {
  }

  /**
   * This must run before any node call, because getNavProps, addNodeEx and removeNodeEx read
   * __ALLITEMS without checking it for null. Calling it again keeps an existing __ALLITEMS.
   */
  public static void initFolio(DataBinder folioBinder)
    throws DataException
  {
    if (folioBinder.getResultSet("__ALLITEMS") == null)
    {
      DataResultSet allItemSet = createDataResultSetFromNamedTable("FOLIO_ALL_ITEM_LIST_FIELDS");
      folioBinder.addResultSet("__ALLITEMS", allItemSet);
    }
    folioBinder.m_blDateFormat = m_defaultDateFormat;
  }

  public static void setIsTemplate(DataBinder folioBinder, boolean isTemplate)
  {
    folioBinder.putLocal("cpdIsTemplate", isTemplate ? "1" : "0");
  }

  public static String getRootNodeID(DataBinder folioBinder)
  {
    return folioBinder.getAllowMissing("RootNode");
  }

  /**
   * The node's type is looked up in __ALLITEMS. The returned set is shared by all nodes of that
   * type, not just this one, and the result is null if the id is not registered.
   */
  public static DataResultSet getNodeDataSetById(DataBinder data,String id)
    throws DataException
  {
    Map props = getNavProps(data,id);
    if (props == null)
    {
      return null;
    }
    return (DataResultSet)data.getResultSet("__DATA_" + props.get("type"));
  }

  public static void setDataSetForType(DataBinder data, String type, ResultSet rset)
  {
    data.addResultSet("__DATA_" + type, rset);
  }

  public static DataResultSet getDataSetForType(DataBinder data, String type)
  {
    return (DataResultSet)data.getResultSet("__DATA_" + type);
  }

  public static DataResultSet getNodeNavSetById(DataBinder data,String id)
  {
    return (DataResultSet)data.getResultSet("__NAV_" + id);
  }

  public static void setNavSetForId(DataBinder data, String id, ResultSet rset)
  {
    data.addResultSet("__NAV_" + id, rset);
  }

  /**
   * findRow leaves __ALLITEMS positioned on the match, so getCurrentRowProps reads that node's id,
   * type and parent.
   */
  public static Map getNavProps(DataBinder data, String id)
    throws DataException
  {
    DataResultSet allItems = (DataResultSet)data.getResultSet("__ALLITEMS");
    FieldInfo fi = new FieldInfo();
    allItems.getFieldInfo("id", fi);
    if (allItems.findRow(fi.m_index, id) == null)
    {
      return null;
    }
    return allItems.getCurrentRowProps();
  }

  public static String getParentId(DataBinder data, String id)
    throws DataException
  {
    Map props = getNavProps(data, id);
    if (props == null)
    {
      return null;
    }
    return (String)props.get("parent");
  }

  public static void setRootProperty(DataBinder data,String key, String value)
  {
    data.putLocal(key, value);
  }

  public static String getRootProperty(DataBinder data, String key)
  {
    return data.getLocal(key);
  }

  /**
   * Each key gets the prefix in front when one is given. For example, prefix "x" with key "title"
   * stores "xtitle".
   */
  public static void setNodeProperties(DataBinder data, String id, Map props, String prefix)
    throws DataException
  {
    Enumeration e = Collections.enumeration(props.keySet());
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      String val = (String)props.get(key);
      if (prefix != null)
      {
        key = prefix + key;
      }
      setNodeProperty(data, id, key, val);
    }
  }

  public static void setNodeDateProperty(DataBinder data, String id, String key, Date date)
    throws DataException
  {
    // The date is rendered with the binder's locale date format, which initFolio sets, and is
    // stored as text.
    setNodePropertyEx(data, id, key, data.getLocaleDateFormat().format(date), (short) 5);
  }

  public static void setNodeProperty(DataBinder data, String id,String key,String value)
    throws DataException
  {
    setNodePropertyEx(data, id, key, value, (short) 6);
  }

  /**
   * If the node's type has no data set yet, one is created. Its columns come from column 1 of the
   * FolioDataDefinition rows for that type, and a nodeId column is added. A column for key is
   * added with the given type if absent. The node's row is then created, or updated in place. Ids
   * not found in __ALLITEMS are ignored.
   */
  public static void setNodePropertyEx(DataBinder data, String id, String key, String value, short type)
    throws DataException
  {
    FieldInfo fi = new FieldInfo();
    FieldInfo idFieldInfo = new FieldInfo();
    Vector v;
    Vector row;
    DataResultSet allNodeSet = getNodeDataSetById(data,id);
    if (allNodeSet == null)
    {
      Map navProps = getNavProps(data,id);
      if (navProps == null)
      {
        return;
      }
      DataResultSet dataDefSet = SharedObjects.getTable("FolioDataDefinition");
      DataResultSet typeSet = new DataResultSet();
      typeSet.copySimpleFiltered(dataDefSet, "type", (String)navProps.get("type"));
      allNodeSet = createDataResultSetFromTable(typeSet,1);
      data.addResultSet("__DATA_" + navProps.get("type"), allNodeSet);
      idFieldInfo.m_name = "nodeId";
      v = new Vector();
      v.addElement(idFieldInfo);
      allNodeSet.appendFields(v);
    }
    else
    {
      allNodeSet.getFieldInfo("nodeId", idFieldInfo);
    }

    if (!allNodeSet.getFieldInfo(key, fi))
    {
      fi.m_name = key;
      fi.m_type = type;
      v = new Vector();
      v.addElement(fi);
      allNodeSet.appendFields(v);
    }

    // When a row is found, the cursor stays on it, which is the row setCurrentValue changes below.
    row = allNodeSet.findRow(idFieldInfo.m_index, id);
    if (row == null)
    {
      row = allNodeSet.createEmptyRow();
      row.setElementAt(value, fi.m_index);
      row.setElementAt(id, idFieldInfo.m_index);
      allNodeSet.addRow(row);
    }else
    {
      allNodeSet.setCurrentValue(fi.m_index, value);
    }
  }

  /**
   * Only the value is blanked to "", because the column is shared by every node of the same type.
   * Unknown ids, rows or keys return quietly.
   */
  public static void removeNodeProperty(DataBinder data,String id,String key)
    throws DataException
  {
    DataResultSet allNodeSet = FolioDataHelper.getNodeDataSetById(data,id);
    if (allNodeSet == null)
    {
      return;
    }
    FieldInfo fi2 = new FieldInfo();
    allNodeSet.getFieldInfo("nodeId", fi2);
    Vector row = allNodeSet.findRow(fi2.m_index, id);

    if (row == null)
    {
      return;
    }
    FieldInfo keyField = new FieldInfo();
    if (!allNodeSet.getFieldInfo(key,keyField))
    {
      return;
    }
    allNodeSet.setCurrentValue(keyField.m_index,"");
  }

  /**
   * A Properties object with no entries is returned when the type has no data set or the node has
   * no row, so callers never get null.
   */
  public static Map getNodePropertiesRaw(DataBinder data,String id)
    throws DataException
  {
    Map retProps = null;
    DataResultSet allNodeSet = FolioDataHelper.getNodeDataSetById(data,id);
    if (allNodeSet == null)
    {
      return new Properties();
    }
    FieldInfo fi2 = new FieldInfo();
    allNodeSet.getFieldInfo("nodeId", fi2);
    Vector row = allNodeSet.findRow(fi2.m_index, id);
    if (row == null)
    {
      retProps = new Properties();
    }
    else
    {
      retProps = allNodeSet.getCurrentRowProps();
    }
    return retProps;
  }

  public static Map getNodeProperties(DataBinder data,String id)
    throws DataException
  {
    return getNodePropertiesRaw(data,id);
  }

  public static void addNodeAfter(DataBinder data, String parentID, String type, String childID, String siblingID)
  {
    addNodeEx(data, parentID, type, childID, siblingID, L_AFTER);
  }
  
  public static void addNodeBefore(DataBinder data, String parentID, String type, String childID, String siblingID)
  {
    addNodeEx(data, parentID, type, childID, siblingID, L_BEFORE);
  }

  public static void addNode(DataBinder data, String parentID,String type,String childID)
  {
    addNodeEx(data, parentID, type, childID, null, null);
  }
  
  /**
   * The row order id, type, parent matches the column positions used elsewhere: findRow(0, ...)
   * for id and setCurrentValue(2, ...) for parent. A null parentID is stored as the text "null"
   * and makes childID the RootNode instead of being added to any nav set.
   */
  public static void addNodeEx(DataBinder data, String parentID, String type, String childID, String siblingID, String siblingLocation)
  {
    DataResultSet allItemSet = (DataResultSet)data.getResultSet("__ALLITEMS");
    DataResultSet parentSet = null;
    if (parentID != null)
    {
      parentSet = (DataResultSet)data.getResultSet("__NAV_" + parentID);
      if (parentSet == null)
      {
        parentSet = createDataResultSetFromNamedTable("FOLIO_NAV_FIELDS");
        data.addResultSet("__NAV_" + parentID,parentSet);
      }
    }

    Vector newRow = new Vector();
    newRow.addElement(childID);
    newRow.addElement(type);
    newRow.addElement(parentID + "");

    // A node that is already registered has its row overwritten rather than duplicated, which is
    // how moves re-register a node.
    if (allItemSet.findRow(0,childID) != null)
    {
      allItemSet.setRowValues(newRow,allItemSet.getCurrentRow());
    }
    else
    {
      allItemSet.addRow(newRow);
    }

    if (parentSet != null)
    {
      // The nav set gets its own copy of the row, so the two sets do not share one Vector.
      Vector row = (Vector)newRow.clone();
      if (siblingID == null)
      {
        parentSet.addRow(row);
      }
      else
      {
        // With the cursor on the sibling, "before" inserts at the sibling's index. "after" steps
        // one row on and inserts there, or appends when the sibling was the last child.
        parentSet.findRow(0,siblingID);
        if (siblingLocation.equals(L_BEFORE))
        {
          parentSet.insertRowAt(row,parentSet.getCurrentRow());
        }
        else
        {
          parentSet.next();
          if (parentSet.isRowPresent())
          {
            parentSet.insertRowAt(row,parentSet.getCurrentRow());
          }
          else
          {
            parentSet.addRow(row);
          }
        }
      }
    }
    else
    {
      data.putLocal("RootNode", childID);
    }
  }
  
  public static void moveNodeBefore(DataBinder data, String id, String targetID)
    throws DataException
  {
    // The new parent is the target's parent, so the node becomes the target's sibling. Its type is
    // read before removeNodeNavInfo, which keeps the __ALLITEMS row but clears its parent.
    String newParentID = FolioDataHelper.getParentId(data,targetID);
    Map navProps = FolioDataHelper.getNavProps(data,id);
    removeNodeNavInfo(data,id);
    addNodeBefore(data,
      newParentID,
      (String)navProps.get("type"),
      id,
      targetID);
  }
  
  public static void moveNodeAfter(DataBinder data, String id, String targetID)
    throws DataException
  {
    String newParentID = FolioDataHelper.getParentId(data,targetID);
    Map navProps = FolioDataHelper.getNavProps(data,id);
    removeNodeNavInfo(data,id);
    addNodeAfter(data,
      newParentID,
      (String)navProps.get("type"),
      id,
      targetID);
  }
  
  public static void removeNodeNavInfo(DataBinder data, String id)
    throws DataException
  {
    removeNodeEx(data, id, false);
  }
  
  public static void removeNode(DataBinder data,String id)
    throws DataException
  {
    removeNodeEx(data, id, true);
  }
  
  /**
   * The node is taken out of its parent's nav list. With removeData, its data row and its
   * __ALLITEMS row are deleted as well. Otherwise only the parent column, index 2, is cleared.
   */
  public static void removeNodeEx(DataBinder data,String id,boolean removeData)
    throws DataException
  {
    DataResultSet allItemSet = (DataResultSet)data.getResultSet("__ALLITEMS");
    if (allItemSet.findRow(0,id) != null)
    {
      String parentID = ResultSetUtils.getValue(allItemSet,"parent");
      DataResultSet parentNavSet = getNodeNavSetById(data,parentID);
      if ((parentNavSet != null) && (parentNavSet.findRow(0,id) != null))
      {
        parentNavSet.deleteCurrentRow();
      }
      if (removeData)
      {
        DataResultSet dataSet = getNodeDataSetById(data,id);
        if (dataSet != null)
        {
          FieldInfo fi = new FieldInfo();
          dataSet.getFieldInfo("nodeId",fi);
          if (dataSet.findRow(fi.m_index,id) != null)
          {
            dataSet.deleteCurrentRow();
          }
        }
        // getNodeDataSetById ran findRow on __ALLITEMS for the same id, so the current row here is
        // still this node.
        allItemSet.deleteCurrentRow();
      }
      else
      { // clear the parent column, keeping the item entry
        allItemSet.setCurrentValue(2,"");
      }
    }
  }
  
  /**
   * The history set is created on first use with the two fixed columns ChangeType and
   * NumChangeParams.
   */
  public static DataResultSet getChangeHistorySet(DataBinder data)
  {
    DataResultSet drset = (DataResultSet)data.getResultSet("__HISTORY");
    if (drset == null)
    {
      drset = new DataResultSet(new String[]{"ChangeType","NumChangeParams"});
      data.addResultSet("__HISTORY",drset);
    }
    return drset;
  }
  
  public static void addChange(DataBinder data, Parameters changeData)
    throws DataException
  {
    DataResultSet historySet = getChangeHistorySet(data);
    // A missing or non-numeric NumChangeParams counts as 0. For example, "2" ensures columns
    // ChangeParam0 and ChangeParam1 exist, and the record is stored as ChangeType, "2", param0,
    // param1, with the params starting at column 2.
    int count = NumberUtils.parseInteger(changeData.get("NumChangeParams"), 0);
    FieldInfo fi = new FieldInfo();
    Vector v;
    for (int i = 0; i < count; i++)
    {
      String key = "ChangeParam" + i;
      if (!historySet.getFieldInfo(key,fi))
      {
        fi.m_name = key;
        v = new Vector();
        v.addElement(fi);
        historySet.appendFields(v);
      }
    }
  
    Vector row = new Vector();
    row = historySet.createEmptyRow();
    row.setElementAt(changeData.get("ChangeType"),0);
    row.setElementAt(count + "",1);
  
    for (int i = 0; i < count; i++)
    {
      String key = "ChangeParam" + i;
      String change = changeData.get(key);
      row.setElementAt(change,i+2);
    }
    historySet.addRow(row);
  }
  
  /**
   * Each random byte gives two hex characters, and a dash goes before every second byte after the
   * first, so capacity fits both. For size 20 that is 10 bytes, 20 hex characters and 4 dashes,
   * giving "xxxx-xxxx-xxxx-xxxx-xxxx". For size 5 that is 3 bytes giving "xxxx-xx", and
   * setLength(6) trims one hex character so there are exactly 5.
   */
  public static String createGUID(int size)
  {
    int nChars = (size + 1) / 2;
    int fudge = (nChars - 1) / 2;
    byte b[] = new byte[nChars];
    CryptoCommonUtils.getRandomBytes(b);
    int capacity = 2 * nChars + fudge;
    IdcStringBuilder buf = new IdcStringBuilder(capacity);
    int count = 0;
    for (int i = 0; i < nChars; i++)
    {
      if (i != 0 && i % 2 == 0)
      {
        buf.append("-");
        count++;
      }
      NumberUtils.appendHexByte(buf, b[i]);
    }
  
    buf.setLength(size + count);
    return buf.toString();
  }
  
  public static DataResultSet createDataResultSetFromNamedTable(String tableName)
  {
    DataResultSet setFields = SharedObjects.getTable(tableName);
    return createDataResultSetFromTable(setFields,0);
  }

  /**
   * index picks the definition column that holds field names: 0 for the named tables and 1 for
   * FolioDataDefinition. There is one result column per definition row.
   */
  public static DataResultSet createDataResultSetFromTable(DataResultSet setFields, int index)
  {
    int numFields = setFields.getNumRows();
    String fieldList[] = new String[numFields];
    int i = 0;
    for (setFields.first(); setFields.isRowPresent(); setFields.next())
    {
      fieldList[i] = setFields.getStringValue(index);
      i++;
    }
    return new DataResultSet(fieldList);
  }

  /**
   * Each row gets a 20-character ID from createGUID.
   */
  public static DataResultSet generateGUIDSet(int numItems)
  {
    DataResultSet drset = new DataResultSet(new String[]{"id"});
    Vector row = null;
    for (int i = 0; i < numItems ; i++)
    {
      row = new Vector();
      row.addElement(createGUID(20));
      drset.addRow(row);
    }
    return drset;
  }
  
  /**
   * removePrefixFromPropertyNames removes prefix from property name
   * @param currentProp
   * @param prefix
   * @return  a new Properties object with prefix removed but prefixed properties included
   */
  public static Properties removePrefixFromPropertyNames(Properties currentProp, String prefix){
	    // The prefix is used as a regular expression, and every match is removed, not only a
	    // leading one. Both the new and the original key are kept, so prefix "x" with key "xtitle"
	    // gives entries for "title" and "xtitle".
	    Properties props = new Properties();
	    Set keys = currentProp.keySet();
	    Iterator itr = keys.iterator();
	    while ( itr.hasNext()){
	        String key         = itr.next().toString();
	        String value       = currentProp.getProperty(key);
	        String newKey    = key.replaceAll( prefix, "" );
	        props.put( newKey, value );
	        props.put( key, value );	          
	        
	    }
	    return props;
	}

  
  /**
   * Returns a fixed version string and never reads obj.
   */
  public static Object idcVersionInfo(Object obj)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
    }
}
