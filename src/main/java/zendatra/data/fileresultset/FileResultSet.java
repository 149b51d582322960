/*
 * Presents one logical result set whose rows are split across FileResultSetSegment objects, each
 * holding up to m_maxRowsPerSegment rows in its own DataResultSet, so that only the segment under
 * the cursor has to be loaded. A global row index maps to a segment by integer division and to a
 * local row by subtracting that segment's start index. Every cursor move (first, next, previous,
 * last, skip, setCurrentRow) ends in loadCurrentSegment, which swaps segments and positions the
 * inner cursor. Appending past the last segment creates a new one. Schema changes are replayed on
 * each segment by loading it, changing it and unloading it. In this class the segment vector and
 * segment size are assigned only by reset(int) and removeAll, so one of them must run before rows
 * are added or read.
 */
package zendatra.data.fileresultset;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.Table;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class FileResultSet extends DataResultSet
{
  /**
   * Default maximum number of rows per segment. This value can be changed via
   * the FileResultSetMaxRowsPerSegment configuration variable.
   */
  public static int m_defaultMaxRowsPerSegment = 5000;

  /**
   * the current result set segment to be served out
   */
  protected int m_currentRsetSegment;

  /**
   * the maximum number of rows allowed per segment
   */
  protected int m_maxRowsPerSegment;

  /**
   * the number of segments for this result set
   */
  protected int m_numRsetSegments;

  /**
   * the vector to keep track of the result set segments
   */
  protected Vector m_vectRsetSegments;

  /**
   * The default supported features of this implementation of ResultSet.
   */
  protected long m_supportedFeatures = -2054L;

  /**
   * Each construction overwrites the shared static default for all instances, with 5000 when
   * FileResultSetMaxRowsPerSegment is not set; an instance takes its own segment size from that
   * default only when reset() runs.
   */
  public FileResultSet()
  {
    // Read the default segment size from the environment
    m_defaultMaxRowsPerSegment = SharedObjects.getEnvironmentInt("FileResultSetMaxRowsPerSegment", 5000);
  }

  public FileResultSet(String[] fieldNames)
  {
    // The segment size is read from the environment after super(fieldNames), so any reset() run
    // during super construction sees the previous static default.
    super(fieldNames);
    // Read the default segment size from the environment
    m_defaultMaxRowsPerSegment = SharedObjects.getEnvironmentInt("FileResultSetMaxRowsPerSegment", 5000);
  }

  /**
   * Represents the supported capabilities of this implementation of resultset.
   * The information is represented as a long, with various bits representing
   * functionality. For names of bits and explanations for what they mean,
   * look at the constants in resultset.
   * @return a long where set bits represent supported capabilities
   */
  public long getSupportedFeatures()
  {
    return m_supportedFeatures;
  }

  /**
   * Add a new segment
   */
  protected boolean addNewSegment()
  {
    // The new segment starts at m_numRows, the next global row to be written; because segments are
    // only created when the cursor reaches index segmentCount*max, the start index equals
    // segmentIndex*max. For example, with max 5000 and 5000 rows, the second segment starts at
    // 5000.
    FileResultSetSegment segment = new FileResultSetSegment(this);
    segment.setStartIndex(m_numRows);
    // Add the segment into our vector
    m_vectRsetSegments.add(segment);
    // The count is re-read from the vector rather than incremented, so it always matches the
    // number of stored segments.
    m_numRsetSegments = m_vectRsetSegments.size();
    return true;
  }

  /**
   * @see zendatra.data.ResultSet#addRow(java.util.Vector)
   */
  public void addRow(Vector vect)
  {
    DataResultSet rset;
    // Rows must match the field count exactly; a mismatch is raised as an Error rather than a
    // checked exception.
    if(vect.size() != getNumFields())
    {
      throw new Error("!syFailedAppendRow");
    }

    // last() loads the segment of the final row; the cursor is then placed one past the end so
    // that loadCurrentSegment picks segment m_numRows/max. It creates that segment when the index
    // equals the segment count, for example row 5000 with max 5000 opens segment 1.
    last();
    m_currentRow = m_numRows;

    loadCurrentSegment();
    rset = getCurrentRsetObject();

    // The row goes into the inner segment, whose cursor loadCurrentSegment set to the local
    // offset; only afterwards is the global count raised, so the index computed above stays
    // correct.
    rset.addRow(vect);
    m_numRows++;
  }

  /**
   * @see zendatra.data.ResultSet#addRowWithList(java.util.List)
   */
  public void addRowWithList(List list)
  {
    Vector v = new Vector(list);
    this.addRow(v);
  }

  /**
   * Init the column names and rows from a table.
   * @param tble
   */
  public boolean init(Table tble)
  {
    // Field metadata is built straight from the table's column names, with each name's position as
    // its index.
    String[] colNames = tble.m_colNames;
    for(int i = 0; i < colNames.length; i++)
    {
      FieldInfo info = new FieldInfo();
      info.m_name = colNames[i];
      info.m_index = i;
      m_fieldMapping.put(info.m_name, info);
      m_fieldList.add(info);
    }

    // load each vector into a row for this result set
    List rows = tble.m_rows;
    // addRow counts each row into m_numRows as it stores it.
    int numRows = rows.size();
    for(int i=0; i<numRows; i++)
    {
      String[] row = (String[]) rows.get(i);
      // The row list is filled value by value and then cast to Vector for addRow, so this relies
      // on createNewRowList returning a Vector; anything else fails with ClassCastException.
      List values = this.createNewRowList(row.length);
      for(int j=0;j<row.length;j++)
      {
        values.add(row[j]);
      }

      this.addRow((Vector)values);
    }
    return true;
  }

  public DataResultSet shallowClone()
  {
    assert false : "shallowClone is not supported.";
    return new DataResultSet();
  }

  public void initShallow(DataResultSet rset)
  {
    assert false: "initShallow is not supported.";
  }

  public void copyFilteredEx(ResultSet rset, String key, ResultSetFilter filter, boolean startAtFirst)
  {
    // Field info is copied only from a different set, so filtering a set into itself keeps its own
    // schema.
    if(rset != this)
    {
      copyFieldInfo(rset);
    }
    if(startAtFirst)
    {
      rset.first();
    }

    int numFields =  m_fieldList.size();
    int numRows = 0;

    FieldInfo fi = null;
    if (key != null)
    {
      // An unknown key column ends the copy before any row is read.
      fi = (FieldInfo)m_fieldMapping.get(key);
      if(fi == null)
      {
        return;
      }
    }

    while(rset.isRowPresent())
    {
      List values = getResultSetValues(rset, numFields);
      // The source row is cloned so the stored row does not share its list with the source set.
      values = cloneList(values);

      String val = null;
      if(fi != null)
      {
        val = (String)values.get(fi.m_index);
      }
      // checkRow decides each row: 1 appends it, -1 stops the copy and flags m_copyAborted, and
      // any other value skips it.
      int retVal = filter.checkRow(val, numRows, (Vector)values);
      if(retVal == 1)
      {
        this.addRow((Vector)values);
        numRows++;
      }
      else if(retVal == -1)
      {
        m_copyAborted = true;
        break;
      }
      rset.next();
    }
  }

  @Deprecated
  public void appendFields(Vector finfo)
  {
    int flags = 3;
    mergeFieldsWithFlags(finfo,flags);
  }

  public void mergeFields(DataResultSet rset)
  {
    // Only incoming fields that are not already present are collected and registered in
    // m_fieldMapping; mergeFieldsWithFlags then applies them to the base set and every segment.
    int addlen = rset.getNumFields();
    Vector fields = new Vector();

    for(int i=0;i<addlen;i++)
    {
      FieldInfo newInfo = new FieldInfo();
      rset.getIndexFieldInfo(i,newInfo);

      FieldInfo info = new FieldInfo();
      if(!getFieldInfo(newInfo.m_name,info))
      {
        FieldInfo f = new FieldInfo();
        f.copy(newInfo);
        m_fieldMapping.put(f.m_name,f);
        fields.addElement(f);
      }

    }
    int flags = 3;
    mergeFieldsWithFlags(fields,flags);

  }

  public void mergeEx(String colKey, ResultSet rset, boolean replaceOnly, int maxRows)
       throws DataException
  {
    int k1 = -1;
    int k2 = -1;
    FieldInfo fi1 = new FieldInfo();
    FieldInfo fi2 = new FieldInfo();
    int[] colMap = new int[rset.getNumFields()];

    DataResultSet drset = null;
    if(rset instanceof DataResultSet)
    {
      drset = (DataResultSet)rset;
    }
    boolean isDataRS = drset != null;
    boolean simpleMerge = true;
    boolean alwaysAppend = false;

    // A key that is null, empty, "null" in any letter case, or starts with '-' counts as no key,
    // and every incoming row is appended.
    if(colKey != null && colKey.length() != 0 && !colKey.equalsIgnoreCase("null") && colKey.charAt(0) != '-')
    {
      // A real key must exist in both sets, and its index may differ between them (k1 for this
      // set, k2 for the incoming one).
      if(!getFieldInfo(colKey,fi1) || !rset.getFieldInfo(colKey,fi2))
      {
        String str = LocaleUtils.encodeMessage("syMergeKeyMissing", null, colKey);
        throw new DataException(str);
      }
      k1 = fi1.m_index;
      k2 = fi2.m_index;
    }
    else
    {
      alwaysAppend = true;
    }

    // map the columns of the incoming result set onto ours
    int i;
    // colMap[i] gives this set's index for incoming column i, or -1 when the name is missing here.
    // simpleMerge survives only when every column sits at the same position and the field counts
    // match. For example, incoming [a,b] against our [b,a] gives colMap {1,0} and a
    // column-by-column merge.
    for(i=0;i<colMap.length;i++)
    {
      rset.getIndexFieldInfo(i,fi2);
      if(getFieldInfo(fi2.m_name,fi1))
      {
        int index = fi1.m_index;
        colMap[i] = index;
        if(fi2.m_index != index)
        {
          simpleMerge = false;
        }
      }
      else
      {
        colMap[i] = -1;
        simpleMerge = false;
      }
    }
    if(colMap.length != getNumFields())
    {
      simpleMerge = false;
    }

    int curRow = m_currentRow;
    int count = 0;
    rset.first();
    while(rset.isRowPresent())
    {
      // maxRows of zero or less means no limit; count includes rows skipped under replaceOnly, so
      // the limit applies to incoming rows examined, not rows written.
      if(maxRows > 0 && count == maxRows)
      {
        m_copyAborted = true;
        break;
      }
      boolean append = false;
      Vector v = null;
      Vector mergeRow = null;
      if(!alwaysAppend)
      {
        String keyVal = rset.getStringValue(k2);
        v = findRow(k1, keyVal);
      }

      // rows without a match are skipped when only replacing
      if(v != null || !replaceOnly)
      {
        append = (v == null);
        if(simpleMerge && isDataRS)
        {
          // With identical layouts from a DataResultSet, the whole incoming row is cloned and used
          // as the row, replacing all values of a matched row.
          mergeRow = (Vector)drset.getRowValues(drset.getCurrentRow()).clone();
        }
        else if(append)
        {
          mergeRow = createEmptyRow();
        }
        else
        {
          mergeRow = v;
        }

        if(append)
        {
          addRow(mergeRow);
        }
        else if(simpleMerge && isDataRS)
        {
          setRowValues(mergeRow, m_currentRow);
        }

        // In every other case, values are copied one column at a time through colMap, and incoming
        // columns with no counterpart (index -1) are dropped.
        if(!simpleMerge || !isDataRS)
        {
          for(i=0;i<colMap.length;i++)
          {
            int index = i;
            if(!simpleMerge)
            {
              index = colMap[i];
            }
            if(index >= 0)
            {
              String val = rset.getStringValue(i);
              mergeRow.setElementAt(val, index);
            }
          }
        }
      }

      rset.next();
      count++;
    }

    // The caller's row index is restored after the merge moves the cursor through appends.
    m_currentRow = curRow;
  }

  public void copyFieldInfo(ResultSet rset)
  {
    super.copyFieldInfo(rset);
    //copy the field info for and reset each dataResultSet in each filet resultset segment
    int size = m_vectRsetSegments.size();
    for(int i = 0; i < size; i++)
    {
      //only reset dataresultsets for now
      if(m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment)
      {
        FileResultSetSegment rsetSegment = (FileResultSetSegment)m_vectRsetSegments.elementAt(i);
        rsetSegment.load();
        rsetSegment.m_resultSet.copyFieldInfo(rset);
        try
        {
          rsetSegment.unload();
        }
        catch(Exception e)
        {
          //ignore
        }
      }
    }
    loadCurrentSegment();
  }

  public boolean first()
  {
    m_currentRow=0;
    // The segment is loaded even for an empty set; with no segments yet, row 0 maps to segment 0
    // and loadCurrentSegment creates it.
    loadCurrentSegment();

    if(m_numRows  == 0)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public Properties getCurrentRowProps()
  {
    loadCurrentSegment();
    DataResultSet rset =  getCurrentRsetObject();
    return rset.getCurrentRowProps();
  }

  public Vector getRowValues(int index)
  {
    // The target segment comes from integer division, for example index 7300 with max 5000 gives
    // segment 1 at offset 2300.
    int targetSegmentIndex = index/m_maxRowsPerSegment;

    FileResultSetSegment segment = (FileResultSetSegment)m_vectRsetSegments.elementAt(m_currentRsetSegment);

    // Unlike getRowAsList, this path moves the cursor to index whenever the row lies outside the
    // loaded current segment.
    if( targetSegmentIndex != m_currentRsetSegment || !segment.m_isLoaded)
    {
      setCurrentRow(index);
      segment = (FileResultSetSegment)m_vectRsetSegments.elementAt(targetSegmentIndex);
    }

    int offset = index - segment.m_startIndex;
    DataResultSet rset = segment.m_resultSet;
    return rset.getRowValues(offset);
  }

  public List getRowAsList(int index)
  {
    int targetSegmentIndex = index/m_maxRowsPerSegment;
    // The cursor is left untouched; the target segment is loaded for the read and unloaded
    // afterwards. If it was the current segment, getCurrentRsetObject reloads it later because
    // m_isLoaded is checked there.
    FileResultSetSegment segment = (FileResultSetSegment)m_vectRsetSegments.elementAt(targetSegmentIndex);
    segment.load();

    int offset = index - segment.m_startIndex;
    DataResultSet rset = segment.m_resultSet;
    List values = rset.getRowAsList(offset);

    try
    {
      segment.unload();
    }
    catch(ServiceException e)
    {
      //ignore
    }
    return new ArrayList(values);
  }

  public Vector getCurrentRowValues()
  {
    loadCurrentSegment();
    DataResultSet rset =  getCurrentRsetObject();
    return rset.getCurrentRowValues();
  }
  public List getCurrentRowAsList()
  {
    loadCurrentSegment();
    DataResultSet rset =  getCurrentRsetObject();
    return rset.getCurrentRowAsList();
  }

  public DataResultSet getCurrentRsetObject()
  {
    FileResultSetSegment segment = (FileResultSetSegment)m_vectRsetSegments.elementAt(m_currentRsetSegment);
    // Segments are loaded lazily, so any caller that reads through here may trigger a load.
    if(!segment.m_isLoaded)
    {
      segment.load();
    }
    return segment.m_resultSet;
  }

  public Date getDateValue(int index)
  {
    loadCurrentSegment();
    Vector v = getCurrentRsetObject().getCurrentRowValues();
    Object obj = v.elementAt(index);
    Date dte = null;
    IdcDateFormat format = getDateFormat();
    try
    {
      String str = (String)obj;
      // Strings of length 0 or 1 yield null without parsing. A set date format takes precedence
      // over the locale parser.
      if (str.length() > 1)
      {
        if (format != null)
        {
          dte = format.parseDate(str, null, null);
        }
        else
        {
         dte = LocaleResources.parseDate(str, null);
        }
      }
    }
    catch (Exception ignore)
    {
      if (format != null)
      {
        Report.trace(null, "Date '" + obj + "' cannot be parsed with '" + format, null);
        SystemUtils.dumpException(null, ignore);
      }
    }

    return dte;
  }

  public Date getDateValueByName(String name)
  {
    Date result = null;
    if (name != null)
    {
      FieldInfo fi = new FieldInfo();
      if (getFieldInfo(name, fi))
      {
        result = getDateValue(fi.m_index);
      }
    }
    return result;
  }

  public String getStringValue(int index)
  {
    //method can throw out of bounds exception, will let it through...
    loadCurrentSegment();
    Vector v = getCurrentRsetObject().getCurrentRowValues();
    Object value = v.elementAt(index);
    // A stored null stays null; any other value is returned through toString.
    if(value == null)
    {
      return null;
    }

    return value.toString();
  }

  public boolean isEmpty()
  {
    if(m_numRows == 0)
    {
      return true;
    }
    return false;
  }

  public boolean isRowPresent()
  {
    // Only the upper bound is tested, so a cursor at m_numRows (after next() on the last row)
    // reports no row.
    if(m_currentRow >= m_numRows)
    {
      return false;
    }
    return true;
  }
  public boolean last()
  {
    if(m_numRows==0)
    {
      return false;
    }
    m_currentRow=m_numRows -1;
    loadCurrentSegment();

    return true;
  }

  /**
   * Method which loads a resultsetbased on the current row
   */
  protected boolean loadCurrentSegment()
  {
    FileResultSetSegment segment;
    // Determine the current segment
    int oldSegment = m_currentRsetSegment;
    // Example: with max 5000, row 12345 is in segment 2 at local row 2345.
    m_currentRsetSegment = m_currentRow / m_maxRowsPerSegment;
    // A segment index exactly one past the end means an append, so a segment is created; anything
    // further beyond returns false.
    if( m_currentRsetSegment >= m_numRsetSegments )
    {
      if( m_currentRsetSegment != m_numRsetSegments )
      {
        return false;
      }
      // Add a new segment
      addNewSegment();
    }
    //only need to to load a new segment if we went to a new one
    if( m_currentRsetSegment != oldSegment )
    {
      // Load the new segment and unload the parent segment
      try
      {
        // Unload the old segment
        segment = (FileResultSetSegment)m_vectRsetSegments.elementAt(oldSegment);
        segment.unload();
        // Load the new segment
        segment = (FileResultSetSegment)m_vectRsetSegments.elementAt(m_currentRsetSegment);
        segment.load();
      }

      catch(ServiceException e)
      {
        return false;
      }
    }

    // Now get the segment and setCurrent Row
    segment = (FileResultSetSegment)m_vectRsetSegments.elementAt(m_currentRsetSegment);
    // A segment that has never been loaded has no inner set yet, so it is loaded before its cursor
    // is set.
    if( segment.m_resultSet == null )
    {
      segment.load();
    }

    segment.m_resultSet.setCurrentRow(m_currentRow - segment.m_startIndex);
    return true;
  }

  public boolean next()
  {
    // This method assumes that the FileResultSet.first() method has been called
    // prior to this call
    m_currentRow++;

    // Moving to m_numRows when that is a multiple of the segment size creates an empty trailing
    // segment. For example, next() from row 4999 of 5000 opens segment 1, which a later addRow
    // reuses.
    loadCurrentSegment();

    if(m_currentRow >= m_numRows)
    {
      return false;
    }
    else
    {
      return true;
    }
  }
  public boolean previous()
  {
    // The cursor never goes below 0; at row 0 it stays put and false is returned.
    if(m_currentRow <= 0)
    {
      return false;
    }
    m_currentRow--;

    loadCurrentSegment();
    return true;
  }
  public void removeAll()
  {
    // Segments are dropped without being unloaded. The field list and segment size are kept.
    m_vectRsetSegments = new Vector();
    m_currentRow = 0;
    m_numRows = 0;
    m_currentRsetSegment = 0;
    m_numRsetSegments = 0;
  }

  public void removeFields(String[] fieldNames)
  {
    super.removeFields(fieldNames);
    //reset the dataresultset for each fileresultset segment
    int size = m_vectRsetSegments.size();
    for(int i = 0; i < size; i++)
    {
      //only reset dataresultsets for now
      if(m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment)
      {
        FileResultSetSegment rsetSegment = (FileResultSetSegment)m_vectRsetSegments.elementAt(i);
        rsetSegment.load();
        rsetSegment.m_resultSet.removeFields(fieldNames);
        try
        {
          rsetSegment.unload();
        }
        catch(Exception e)
        {
          //ignore
        }
      }
    }
  }
  public boolean renameField(String from, String to)
  {
    // Segments are renamed only when the base rename succeeds, so an unknown field changes
    // nothing.
    if(!super.renameField(from,to))
    {
      return false;
    }
    //rename the field in each dataresultset segment
    int size = m_vectRsetSegments.size();
    for(int i = 0; i < size; i++)
    {
      if(m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment)
      {
        FileResultSetSegment rsetSegment = (FileResultSetSegment)m_vectRsetSegments.elementAt(i);
        rsetSegment.m_resultSet.renameField(from, to);
      }
    }
    return true;
  }

  public void reset()
  {
    super.reset();
    // The base reset runs first, then the segment size is taken from the static default.
    reset(m_defaultMaxRowsPerSegment);
  }

  public void reset(int maxRowsPerSegment)
  {
    // maxRowsPerSegment must be positive, since every index-to-segment mapping divides by it.
    m_maxRowsPerSegment = maxRowsPerSegment;
    m_vectRsetSegments = new Vector();
    m_currentRow = 0;
    m_numRows = 0;
    m_currentRsetSegment = 0;
    m_numRsetSegments = 0;
    m_copyAborted = false;
  }

  public void setCurrentRow(int currentRow)
  {
    m_currentRow = currentRow;
    loadCurrentSegment();
  }

  public void setDateFormat(IdcDateFormat fmt)
  {
    super.setDateFormat(fmt);
    //reset the dateformat for each segment resultset
    int size = m_vectRsetSegments.size();
    for(int i = 0; i < size; i++)
    {
      //only reset dataresultsets for now
      if(m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment)
      {
        FileResultSetSegment rsetSegment = (FileResultSetSegment)m_vectRsetSegments.elementAt(i);
        rsetSegment.load();
        rsetSegment.m_resultSet.setDateFormat(fmt);
        try
        {
          rsetSegment.unload();
        }
        catch(ServiceException e)
        {
          //ignore
        }
      }
    }
    loadCurrentSegment();
  }

  public void setRowValues(Vector vect, int i)
  {
    // Like getRowAsList, this loads only the target segment, writes at the local offset, unloads
    // it and leaves the cursor alone. An index past the last segment makes elementAt throw.
    int targetSegmentIndex = i/m_maxRowsPerSegment;

    FileResultSetSegment segment = (FileResultSetSegment)m_vectRsetSegments.elementAt(targetSegmentIndex);
    segment.load();

    int offset = i - segment.m_startIndex;
    DataResultSet rset = segment.m_resultSet;
    rset.setRowValues(vect, offset);

    try
    {
      segment.unload();
    }
    catch(ServiceException e)
    {
      //ignore
    }
  }

  public void setRowWithList(List list, int i)
  {
    Vector v = new Vector(list);
    this.setRowValues(v, i);
  }

  public void deleteRow(int index)
  {
    assert false : "deleteRow is not supported.";
  }
  public boolean deleteCurrentRow()
  {
    assert false : "deleteCurrentRow is not supported.";
    return true;
  }
  public void insertRowAt(Vector vect, int i)
  {
    assert false : "insertRowAt is not supported.";
  }

  public void insertRowWithListAt(List list, int i)
  {
    assert false : "insertRowWithListAt is not supported.";
  }

  /**
   * Skip ahead in the result set. This will position the "current row" pointer
   * at the target position.
   * @param numRows numRows to skip in result set.
   * @return The number of rows actually skipped.
   */
  public int skip(int numRows)
  {
    int size = m_numRows;
    // Skipping returns 0 for an empty set, a zero step, or a step that moves further out of an
    // already out-of-range cursor.
    if ((size == 0) || (numRows == 0) || ((m_currentRow < 0) && (numRows < 0)) ||
      ((m_currentRow >= size) && (numRows > 0)))
    {
      return 0;
    }
    // The target is clamped to 0..size-1 and the actual distance is returned. For example, with
    // size 10, current 8 and skip 5, the target is 9 and 1 is returned.
    int targetRow = m_currentRow + numRows;
    if (targetRow < 0)
    {
      targetRow = 0;
    }
    else if (targetRow >= size)
    {
      targetRow = size - 1;
    }
    int skipped = targetRow - m_currentRow;
    m_currentRow = targetRow;
    loadCurrentSegment();
    return skipped;
  }

  public void mergeFieldsWithFlags(List finfo, int flags)
  {
    // The field change goes to the base set first and then to every segment, each loaded and
    // unloaded in turn; appendFields and mergeFields both arrive here.
    super.mergeFieldsWithFlags(finfo, flags);

    int size = m_vectRsetSegments.size();

    for(int i = 0; i < size; i++)
    {
      //only reset dataresultsets for now
      if(m_vectRsetSegments.elementAt(i) instanceof FileResultSetSegment)
      {
        FileResultSetSegment rsetSegment = (FileResultSetSegment)m_vectRsetSegments.elementAt(i);
        rsetSegment.load();
        rsetSegment.m_resultSet.mergeFieldsWithFlags(finfo, flags);
        try
        {
          rsetSegment.unload();
        }
        catch(Exception e)
        {
          //ignore
        }
      }
    }
    // The current segment is reloaded because the loop above may have unloaded it.
    loadCurrentSegment();
  }

  public static Object idcVersionInfo(Object arg)
  {
    // A constant descriptor string is returned; no instance state is read.
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
