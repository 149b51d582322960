/*
 * Presents a key-value store, reached through SimpleDatabase and its cursors, as an zendatra
 * MutableResultSet. Each row is a map from field name to value, stored under the value of its
 * primary-key field. Column order lives in two parallel lists, m_fieldList and m_fieldNameList.
 * The name list is saved as the database property "fieldNameList" so that connect() can rebuild
 * the layout. Callers construct the object with a path and a name, then call create() or connect()
 * before any row or cursor method. Row reads and navigation go through the single current cursor.
 * Store failures inside interface methods are rethrown as Error, because those signatures do not
 * declare SimpleDatabaseException.
 */
package norrano;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.Table;
import zendatra.data.DataDecode;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.util.IdcMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import oracle.urm.simpledatabase.SimpleDatabase;
import oracle.urm.simpledatabase.SimpleDatabaseCursor;
import oracle.urm.simpledatabase.SimpleDatabaseException;

public class SimpleDBResultSet implements MutableResultSet
{
    protected zendatra.common.IdcDateFormat[] m_dateFormat;
    protected boolean m_isMutable;
    /**
     * Maps a field name to its FieldInfo, whose m_index is the column position; getFieldInfo,
     * getFieldInfoIndex and the addRow primary-key lookup all go through it.
     */
    protected java.util.Map m_fieldMapping;
    /**
     * Ordered FieldInfo entries; position i must match position i of m_fieldNameList, because
     * getStringValue indexes the name list while getCurrentRowProps walks this one.
     */
    protected java.util.List m_fieldList;
    protected java.util.List m_values;
    protected int m_currentRow;
    protected int m_numRows;
    protected boolean m_copyAborted;
    protected zendatra.data.DataFormat m_dataFormat;
    protected java.lang.String m_dataFormatOptions;
    protected long m_supportedFeatures = (long)-2054;
    protected oracle.urm.simpledatabase.SimpleDatabase m_simpleDB;
    /**
     * The one cursor that every read and navigation call uses; sortByField, jumpToByPrimaryKey and
     * getRowAsListByPrimaryKey close it and replace it, so its position is lost on each switch.
     */
    protected oracle.urm.simpledatabase.SimpleDatabaseCursor m_simpleCursor;
    protected java.lang.String m_databasePath;
    protected java.lang.String m_databaseName;
    /**
     * Name of the field whose value becomes each row's storage key; set by create() or read back
     * by connect().
     */
    protected java.lang.String m_primaryKey;
    /**
     * Column names in index order; this is the list persisted as "fieldNameList" and used to lay
     * out row lists and vectors.
     */
    protected ArrayList<String> m_fieldNameList;

    public static java.lang.Object idcVersionInfo(java.lang.Object obj)
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }

    public SimpleDBResultSet(String databasePath, String databaseName)
    {
      // reset() clears m_databasePath and m_databaseName, so the arguments must be assigned after
      // it and not before.
      reset();
      m_databasePath = databasePath;
      m_databaseName = databaseName;
    }
    
	public boolean doesExist() throws SimpleDatabaseException
    {
      return SimpleDatabase.doesExist(m_databasePath, m_databaseName);
    }
    
    public void create( String primaryKey, Class dataClass) 
          throws ServiceException, SimpleDatabaseException
    {
      // Both path and name must be non-empty; otherwise a ServiceException is raised before the
      // store is touched.
      if (m_databasePath == null || m_databasePath.length() <= 0 ||
          m_databaseName == null || m_databaseName.length()  <= 0)
      {
        throw new ServiceException(LocaleUtils.encodeMessage(
              "csErmDatabaseParamsNotInited", null));
      }
      // Recorded before the store is created so that later addRow calls know which map entry
      // supplies the key.
      m_primaryKey = primaryKey;
      m_simpleDB = SimpleDatabase.create(m_databasePath, m_databaseName, 
                    primaryKey, dataClass);
    }
    
    /**
     * Same as the other create, but also declares secondary keys; deleteRowsByValue and
     * sortByField later refer to those fields by name.
     */
    public void create( String primaryKey, ArrayList secondaryKeys, Class dataClass) 
          throws ServiceException, SimpleDatabaseException
    {
      if (m_databasePath == null || m_databasePath.length() <= 0 ||
          m_databaseName == null || m_databaseName.length()  <= 0)
      {
        throw new ServiceException(LocaleUtils.encodeMessage(
              "csErmDatabaseParamsNotInited", null));
      }
      m_primaryKey = primaryKey;
      m_simpleDB = SimpleDatabase.create(m_databasePath, m_databaseName, 
                    primaryKey, secondaryKeys, dataClass);
    }
    
    public void connect() throws ServiceException, SimpleDatabaseException
    {
	  if (m_databasePath == null || m_databasePath.length() <= 0 ||
	      m_databaseName == null || m_databaseName.length()  <= 0)
	  {
	    throw new ServiceException(LocaleUtils.encodeMessage(
	          "csErmDatabaseParamsNotInited", null));
	  }
      m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
      // Restore the field layout stored with the database
      Object fieldNameList = m_simpleDB.getProperty("fieldNameList");
      // The property may be absent on a database that never had fields set; then the layout stays
      // empty. The cast to ArrayList assumes the stored list is one, which is what copyFieldInfo
      // and mergeFieldsWithFlags put there.
      if (fieldNameList instanceof java.util.List)
      {
        m_fieldNameList = (ArrayList)fieldNameList; 
        for (int i=0; i<m_fieldNameList.size(); i++)
        {
          FieldInfo fi = new FieldInfo();
          fi.m_name = m_fieldNameList.get(i);
          // The index is the list position, which keeps FieldInfo.m_index equal to the position in
          // both lists.
          fi.m_index = i;
          m_fieldList.add(fi);
          m_fieldMapping.put(fi.m_name,fi);
        }
      }
      m_primaryKey = m_simpleDB.getPrimaryKey();
      m_simpleCursor = m_simpleDB.getPrimaryCursor();
	  // Positions the cursor on the first row so that value getters work right after connecting,
	  // without a call to next().
	  m_simpleCursor.first();
    }
    
    public  void delete() throws SimpleDatabaseException
    {
      // The cursor is closed before the database is deleted. A missing handle is opened first, so
      // delete() also works on an instance that was never created or connected.
      if (m_simpleCursor != null)
      {
        m_simpleCursor.close();
      }
      if (m_simpleDB == null)
      {
        m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
      }
      m_simpleDB.deleteDatabase();
    }
    
    /**
     * Each handle is checked for null, so closing an instance that never connected is a no-op.
     */
    public void close() throws SimpleDatabaseException
    {
      if (m_simpleCursor != null)
      {
        m_simpleCursor.close();
      }
      if (m_simpleDB != null)
      {
        m_simpleDB.close();
      }
    }
    
    public void addRow(Map map)
    {
      try
      {
        // The map must contain the primary-key field; its toString() value is the storage key. A
        // missing key makes get() return null and fails here with NullPointerException.
        String primaryKey = map.get(m_primaryKey).toString();
        m_simpleDB.insertRow(primaryKey, map);
      }
      catch(SimpleDatabaseException sde)
      {
        sde.printStackTrace();        
        // Store failures are turned into an unchecked Error that carries a message key, after the
        // stack trace has been printed.
        throw new Error("!syFailedAppendRow");
      }
    }
	
    public void deleteRowsByValue(String field, String value) throws SimpleDatabaseException
	{
      // Connects on demand, like delete(), so that rows can be removed without an earlier
      // connect().
      if (m_simpleDB == null)
      {
        m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
      }
	  m_simpleDB.deleteRowBySecondaryKey(field,value);
	}
    
    public boolean sortByField(String field) throws SimpleDatabaseException
	{
      // Replaces the primary cursor with one that walks the given secondary-key field. The result
      // is always true; a failure surfaces only as the exception.
      if (m_simpleCursor != null)
      {
        m_simpleCursor.close();
      }
      m_simpleCursor = m_simpleDB.getSecondaryCursor(field);      
	  return true;
	}

    public List getRowAsListByPrimaryKey(String value) throws SimpleDatabaseException
	{
	  // Opens a fresh primary cursor, seeks to the key and returns the row as a list in field
	  // order. It returns null when the key is absent, and the new cursor is kept either way.
	  if (m_simpleCursor != null)
	  {
	    m_simpleCursor.close();
	  }
	  m_simpleCursor = m_simpleDB.getPrimaryCursor();
	  if (m_simpleCursor.jumpTo(value) == true)
	  {
        return (getCurrentRowAsList());
	  }
	  return null;
	}
    
    public boolean jumpToByPrimaryKey (String value) throws SimpleDatabaseException
    {
	  // Like getRowAsListByPrimaryKey, but it only moves the cursor and reports whether the key
	  // was found.
	  if (m_simpleCursor != null)
	  {
	    m_simpleCursor.close();
	  }
	  m_simpleCursor = m_simpleDB.getPrimaryCursor();
	  return (m_simpleCursor.jumpTo(value));
    }
    
    public void finalize() throws SimpleDatabaseException
    {
      close();
    }
    
	public void addRow(Vector vect)
    {
      // The vector must have exactly one value per known field, in field-index order; a length
      // mismatch raises Error before anything is stored.
      if (vect.size() != m_fieldList.size())
      {
        throw new Error("!syFailedAppendRow");
      }
      ListIterator vIter = vect.listIterator();
      ListIterator flIter = m_fieldList.listIterator();
      HashMap map = new HashMap();
      // Pairs each value with the FieldInfo at the same position; the map keys are the field
      // names from m_fieldList, as the readers look them up.
      while (vIter.hasNext())
      {
        map.put(((FieldInfo)flIter.next()).m_name, vIter.next());
      }
      FieldInfo fi = new FieldInfo();
      // Finds the primary-key column, so the storage key is the vector element at that field's
      // index. For example, with fields [id, title] and key "id", values ["7","x"] are stored
      // under "7".
      getFieldInfo(m_primaryKey, fi);
      String primaryKey = vect.get(fi.m_index).toString();
      try
      {
        m_simpleDB.insertRow(primaryKey, map);
      }
      catch(SimpleDatabaseException sde)
      {
        sde.printStackTrace();        
        throw new Error("!syFailedAppendRow");
      }
    }
    
    public void addRowWithList(List row)
    {
      // Same contract and key lookup as addRow(Vector), for any List. The row length must equal
      // getNumFields().
      if (row.size() != m_fieldList.size())
      {
        throw new Error("!syFailedAppendRow");
      }
      ListIterator rIter = row.listIterator();
      ListIterator flIter = m_fieldList.listIterator();
      HashMap map = new HashMap();
      while (rIter.hasNext())
      {
        map.put(((FieldInfo)flIter.next()).m_name, rIter.next());
      }
      FieldInfo fi = new FieldInfo();
      getFieldInfo(m_primaryKey, fi);
      String primaryKey = row.get(fi.m_index).toString();
      try
      {
        m_simpleDB.insertRow(primaryKey, map);
      }
      catch(SimpleDatabaseException sde)
      {
        sde.printStackTrace();        
        throw new Error("!syFailedAppendRow");
      }
    }
    
    public void appendFields(Vector finfo)
    {
      mergeFieldsWithFlags(finfo, 1);
    }   

    public List cloneList(List list)
    {
      return null;
    }

    public void copy(ResultSet rset, int patternIndex)
    {
    }

    public void copy(ResultSet rset)
    {
    }

    public void copyEx(ResultSet rset, int maxRows, boolean copyFieldInfo)
    {
    }

    public void copyFieldInfo(ResultSet rset)
    {
      // Copying from itself returns early, because reset() would empty the very field lists that
      // the loop reads.
      if(rset == this)
      {
        return;
      }
      // reset() empties the field lists; they are then rebuilt in rset's index order, keeping both
      // lists in step.
      SimpleDatabase simpleDB = m_simpleDB;
      SimpleDatabaseCursor simpleCursor = m_simpleCursor;
      String databasePath = m_databasePath;
      String databaseName = m_databaseName;
      String primaryKey = m_primaryKey;
      reset();
      m_simpleDB = simpleDB;
      m_simpleCursor = simpleCursor;
      m_databasePath = databasePath;
      m_databaseName = databaseName;
      m_primaryKey = primaryKey;
      int numFields = rset.getNumFields();
      for(int i = 0; i < numFields; i++)
      {
        FieldInfo info = new FieldInfo();
        rset.getIndexFieldInfo(i, info);
        m_fieldMapping.put(info.m_name, info);
        m_fieldList.add(info);
        m_fieldNameList.add(info.m_name);
      }
      try
      {
         m_simpleDB.putProperty("fieldNameList", m_fieldNameList);
      }
      catch (Exception e)
      {
        throw new Error(e.toString());
      }
      // Only the single slot of m_dateFormat is used.
      m_dateFormat[0] = rset.getDateFormat();
    }

    public void copyFiltered(ResultSet rset, String field, ResultSetFilter filter)
    {
    }

    public void copyFilteredEx(ResultSet rset, String field, ResultSetFilter filter, boolean num)
    {
    }

    public void copySimpleFiltered(ResultSet rset, String field, String val)
    {
    }

    public Vector createEmptyRow(){
		return null;
	}	

    public List createEmptyRowAsList()
    {
			return null;			
		}

    public ResultSetFilter createMaxNumResultSetFilter(int i)
    {
      return null;
    }

    public List createNewResultSetList(int capacity)
    {
		return null;
    }

    public List createNewRowList(int capacity)
    {      
	  return null;
    }

	public Vector createRow(Parameters args) throws DataException
	{
	  return null;
	}

    public ResultSetFilter createSimpleResultSetFilter(String param)
    {
      return null;
    }

    public boolean deleteCurrentRow()
    {
      return false;
    }

    public void deleteRow(int row)
    {
      
    }

    public Vector findRow(int index, String findVal)
    {
      return null;
    }

    public List findRow(int index, String findVal, int startRow, int flags)
    {
      return null;
    }

    public List[] findRows(int index, String findVal, int startRow, int flags)
    {  
      return null;  
    }

    public int getCurrentRow()
    {
      return 0;
    }

    public List getCurrentRowAsList()
    {
      List row = new ArrayList();
      Map map;
      try
      {
        map = m_simpleCursor.getCurrentData();
      }
      catch(SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }
      // A missing field becomes an empty string, so the list always has one entry per field name,
      // in index order, and positions line up with getFieldName(i).
      for (String field:m_fieldNameList)
      {
        Object value = map.get(field);
        if (value != null)
        {
          row.add(value);
        }
        else
        {
          row.add("");  
        }
      }
      return row;
    }

    public Properties getCurrentRowProps()
    {
      Vector values = getCurrentRowValues();
      // A null result means the table has no rows, so the properties are null too.
      if(values == null)
        return null;
      Properties props = new Properties();
      int nfields = m_fieldList.size();
      for(int i = 0; i < nfields; i++)
      {
        FieldInfo info = (FieldInfo)m_fieldList.get(i);
        // Each value is re-read from the cursor by field index, so the result reflects the cursor
        // position at this moment.
        String val = getStringValue(info.m_index);
        props.put(info.m_name, val);
      }
      return props;
    }

    public Vector getCurrentRowValues()
    {
      Vector row = new Vector();
      Map map;
      try
      {
        // The row count is checked first, so an empty table yields null without reading from the
        // cursor.
        if (getNumRows() == 0 )
          return null;
        map = m_simpleCursor.getCurrentData();
      }
      catch(SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }

      for (String field:m_fieldNameList)
      {
        Object value = map.get(field);
        if (value != null)
        {
          row.add(value);
        }
        else
        {
          row.add("");  
        }
      }
      return row;
    }

    public int getNumRows()
    {      
      try
      {
        // The store counts rows as a long; it is narrowed to int for the ResultSet interface.
        return ((int)m_simpleDB.getNumRows());
      }
      catch (SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }
    }

    public List getRowAsList(int row)
    {
      assert ( false): "getRowAsList is not supported";
      return null;
    }

    public Vector getRowValues(int row)
    {
      assert ( false): "getRowValues is not supported";
      return null;
    }

    public long getSupportedFeatures()
    {
      return 0l;
    }

    public boolean init(Table t)
    {
      return false;
    }

    public void init(Reader in, DataDecode decode)
      throws IOException
    {
    }

    public void initEx(Reader in, DataDecode decode, boolean header)
      throws IOException
    {
    }

    public void initShallow(DataResultSet rset)
    {
    }

    public void insertRowAt(Vector values, int row)
    {
      assert ( false): "insertRowAt is not supported";
    }

    public void insertRowWithListAt(List row, int rowIndex)
    {
      assert ( false): "insertRowWithListAt is not supported";
    }

    public boolean isCopyAborted()
    {
      return false;
    }

    public boolean last()
    {
      try
      {
        // Moves the shared cursor and returns the cursor's own result.
        boolean ret = m_simpleCursor.last();
        return ret;
      }
      catch (SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }
    }

    public void merge(String key, ResultSet rset, boolean flag)
      throws DataException
    {
    }

    public void mergeDelete(String key, ResultSet rset, boolean flag)
      throws DataException
    {
    }

    public void mergeEx(String key, ResultSet rset, boolean flag, int num)
      throws DataException
    {
    }

    public void mergeFields(DataResultSet rset)
    {
      Vector newFields = new Vector();
      int numFields = rset.getNumFields();
      FieldInfo source = new FieldInfo();
      FieldInfo target = new FieldInfo();
      // Only fields that the target does not already know are gathered; known names are skipped.
      for(int fieldIndex = 0; fieldIndex < numFields; fieldIndex++)
      {
        rset.getIndexFieldInfo(fieldIndex, source);
        if(!getFieldInfo(source.m_name, target))
        {
          newFields.add(source);
          // A new FieldInfo is allocated after each add. The next getIndexFieldInfo call fills
          // source in place and would otherwise overwrite the entry already queued.
          source = new FieldInfo();
        }
      }

      // Flags 0 means names that already exist are never appended twice.
      mergeFieldsWithFlags(newFields, 0);
    }

    public void mergeFieldsWithFlags(List finfo, int flags)
    {
      int addlen= finfo.size();
      int oldlen = m_fieldList.size();
      int numAdded = 0;
      for(int i = 0; i < addlen; i++)
      {
        FieldInfo f = new FieldInfo();
        Object o = finfo.get(i);

        FieldInfo nf = null;
        String name = null;
        // Entries may be FieldInfo objects, which are copied, or any object, whose toString()
        // gives the name.
        if(o instanceof FieldInfo)
        {
          nf = (FieldInfo)o;
          name = nf.m_name;
          f.copy(nf);
        } else
        {
          name = o.toString();
          f.m_name = name;
        }
        // When the name exists, f takes the existing info and a passed FieldInfo learns the
        // existing index. Without bit 1 of flags the entry is skipped. With bit 1, as used by
        // appendFields, it is appended again and the mapping then points at the new index.
        if(getFieldInfo(f.m_name, f))
        {
          if(nf != null)
            nf.m_index = f.m_index;
          if(0 == (flags & 1))
            continue;
        }
        // New indexes continue after the old field count. For example, with 3 fields and new names
        // ["x","y"], x gets 3 and y gets 4.
        f.m_index = oldlen + numAdded++;
        if(nf != null)
        {
          nf.m_index = f.m_index;
        }
        m_fieldList.add(f);
        m_fieldMapping.put(f.m_name, f);
        m_fieldNameList.add(f.m_name);
      }
	  try
	  {
         // The updated name list is written back to the store so that a later connect() rebuilds
         // the same layout.
         m_simpleDB.putProperty("fieldNameList", m_fieldNameList);
	  }
	  catch (Exception e)
	  {
        throw new Error(e.toString());
	  }

    }

    public boolean previous()
    {
      try
      {
        // Steps the shared cursor backwards and returns the cursor's result.
        boolean ret = m_simpleCursor.previous();
        return ret;
      }
      catch (SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }
    }

    public int readHeader(BufferedReader in, DataDecode decode)
      throws IOException
    {
      return 0;
    }

    public void readSimple(BufferedReader in, DataDecode decode, boolean firstLineIsFields)
      throws IOException
    {
    }

	public void removeAll()
	{
		 try
		 {
			if (m_simpleCursor != null)
			{
			 m_simpleCursor.close();
			}
			if (m_simpleDB == null)
			{
			m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
			}
			m_simpleDB.truncateDatabase();
			m_simpleDB = SimpleDatabase.connect(m_databasePath, m_databaseName);
		 
		}catch (Exception e)
		  {
			IdcMessage im = new IdcMessage("csRmaUnableToRemoveAllRows");
			Report.error("rma", e, im);
			throw new Error(e.toString());
		  }

	}	
	public void removeFields(String field[])
    {
    }

    public boolean renameField(String oldName, String newName)
    {
      return false;
    }

    public void reset()
    {
      // The date format is kept in a one-element array that starts out null.
      m_dateFormat = new IdcDateFormat[1];
      m_dateFormat[0] = null;
      m_isMutable = true;
      m_fieldMapping = new HashMap();
      m_fieldList = new ArrayList();
      m_values = createNewResultSetList(32);
      m_currentRow = 0;
      m_numRows = 0;
      m_copyAborted = false;
      // The database and cursor handles are only dropped here and are not closed; call close()
      // first when a connection is open.
      m_simpleDB = null;
      m_simpleCursor = null;
      m_databasePath = null;
      m_databaseName = null;
      m_primaryKey = null;
      m_fieldNameList = new ArrayList();
    }

    public void setCurrentRow(int row)
    {
      // The cursor has no random access; step forward from the first row
      try
      {
        // Always restarts at the first row and steps forward row times. For example, row 2 calls
        // first() and then next() twice, which lands on the third row; row 0 stays on the first
        // row.
        m_simpleCursor.first();
        for (int i=0; i<row; i++)
        {
          m_simpleCursor.next();
        }
      }
      catch (SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }
    }

	public void setCurrentValue(int colIdx, String value) throws DataException
    {

    }

    public void setRowValues(Vector values, int index)
    {  

	
    }

    public void setRowWithList(List row, int rowIndex)
    {
    }

    public DataResultSet shallowClone()
    {
      return null;
    }
    
    public void createIndex(Map arg1, int... arg2)
    {
    }

    public void closeInternals()
    {
    }

    public boolean first()
    {
      return false;
    }

    public zendatra.common.IdcDateFormat getDateFormat()
    {
      return null;
    }

    public Date getDateValue(int field)
    {
      return null;
    }

    public Date getDateValueByName(String field)
    {
      return null;
    }

    public boolean getFieldInfo(String name, FieldInfo finfo)
    {
      // Copies into the caller's FieldInfo rather than handing out the stored object, so the
      // caller cannot change the layout through it.
      Object o = m_fieldMapping.get(name);
      if(o == null)
      {
        return false;
      } else
      {
        FieldInfo info = (FieldInfo)o;
        finfo.copy(info);
        return true;
      }
    }

    public String getFieldName(int finfo)
    {
      // The index must lie in 0 to getNumFields()-1, because List.get throws outside that range.
      FieldInfo info = (FieldInfo)m_fieldList.get(finfo);
      if(info != null)
      {
        return info.m_name;
      } else
      {
        return null;
      }
    }

    public void getIndexFieldInfo(int index, FieldInfo finfo)
    {
      // Fills the caller's FieldInfo in place; the index must be within the field count.
      FieldInfo info = (FieldInfo)m_fieldList.get(index);
      finfo.copy(info);
    }

    public int getNumFields()
    {
      return m_fieldList.size();
    }

    public String getStringValue(int index)
    {
      // The index is turned into a name through m_fieldNameList, and the value is read for that
      // name from the cursor's current row.
      String field = m_fieldNameList.get(index);
      Object value;
      try
      {
        value = m_simpleCursor.getNonNullValue(field).toString();
      }
      catch (SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }
      if(value == null)
      {
        Report.trace(null, "Invalid NULL value retieved in ResultSet", null);
        if(SystemUtils.m_verbose)
        {
          Throwable t = new Throwable();
          Report.debug(null, null, t);
        }
        return "";
      } else
      {
        return value.toString();
      }
    }

    public String getStringValueByName(String name)
    {
      String result = null;
      // It returns null for a null, empty or unknown field name, and an empty string when the
      // field is known but the current row has no entry for it.
      if(name != null && name.length() > 0 && m_fieldNameList.contains(name))
      {
        try
        {
          Map data = m_simpleCursor.getCurrentData();
          if (data.containsKey(name))
          {
            result = data.get(name).toString();
          }
          else
          {
            result = ""; 
          }
		}
        catch (SimpleDatabaseException sde)
        {
          throw new Error(sde.toString());
        }
      }
      return result;
    }

    public boolean hasRawObjects()
    {
      return false;
    }

    public boolean isEmpty()
    {
      Long numRows;
      try
      {
        // The row count comes straight from the store each time rather than from a cached value.
        numRows = m_simpleDB.getNumRows();
      }
      catch (SimpleDatabaseException sde)
      {
         throw new Error(sde.toString());
      }
      if (numRows == 0L)
      {
        return true;
      }          
      return false;
    }

    public boolean isMutable()
    {
      return m_isMutable;
    }

    public boolean isRowPresent()
    {
      try
      {
        // If no cursor is open yet, a primary cursor is opened lazily so the check can run right
        // after create().
        if (m_simpleCursor == null)
        {
          m_simpleCursor = m_simpleDB.getPrimaryCursor();
        }
        boolean result = m_simpleCursor.isRowPresent();

        return result;
      }
      catch (SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }      
    }

    public boolean next()
    {
      try
      {
        // Advances the shared cursor; the result follows the cursor's own notion of whether it
        // moved.
        return m_simpleCursor.next();
      }
      catch (SimpleDatabaseException sde)
      {
        throw new Error(sde.toString());
      }
    }

    public void setDateFormat(zendatra.common.IdcDateFormat fmt)
    {
    }

    public int skip(int n)
    {
      return 0;
    }

    public boolean canRenameFields()
    {
      return false;
    }

    public int getFieldInfoIndex(String name)
    {
      // It returns the column position for a known name and -1 for an unknown one, with no
      // exception thrown.
      Object o = m_fieldMapping.get(name);
      if(o != null)
      {
        FieldInfo finfo = (FieldInfo)o;
        return finfo.m_index;
      } else
      {
        return -1;
      }
    }

}
