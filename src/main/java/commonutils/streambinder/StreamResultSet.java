/*
 * Reads one named result set straight from a text file on demand instead of loading it into
 * memory. init parses a field count and one definition line per field, then records the file
 * offset of the first row. Every later read seeks back to a row offset and walks forward one line
 * per field. The cursor is only m_currentRowFilePointer: next, first and skip move it, while
 * getStringValue and isRowPresent read it and restore it, so all of them share one
 * RandomAccessFile position. initStandAlone opens its own file and must run first; otherwise init
 * is handed a reader already positioned on the result set's field-count line.
 */
package commonutils.streambinder;

import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataDecode;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * An implementation of the ResultSet class where the actual data is read from
 * a stream on the fly.
 */
public class StreamResultSet
    implements ResultSet
{
  /** The list of field objects. */
  protected ArrayList<FieldInfo> m_fieldList = null;
  /** A map of FieldInfo keyed by the field name. */
  protected HashMap<String,FieldInfo> m_fieldMap = null;
  /** The encoding being used */
  protected String m_encoding = null;
  /** The number of fields in this result set */
  protected int    m_numFields = 0;
  /** Boolean indicating that this result set is empty */
  protected boolean   m_isEmpty = false;

  /** Date/time format manager */
  protected IdcDateFormat m_dateFormat = null;

  /** A background random access reader to read data from */
  protected RandomAccessFile m_reader = null;
  /** The file pointer to the start of the resultset.  All rows are relative to
    * this file pointer.
    */
  protected long  m_startFilePointer = -1;
  /** The starting file pointer to the current row */
  protected long  m_currentRowFilePointer = -1;
  /** For detecting end of resultset later */
  protected long  m_lastRowFilePointer = -1;
  /** Whether this resultset is from a standalone DataBinder that has
   * its own RandomAccessFile reader
   */
  private   boolean   m_isStandAlone = false;
  /** File path for local loads */
  public String m_filePath = null;

  // Caching of a subset of the entire result set for the current view

  /** The cached subset of the entire result set. */
  protected DataResultSet m_cachedSubSet = new DataResultSet();
  /** The starting row for the cached sub set */
  protected int   m_cachedStartRow = 0;
  /** The number of rows in the cached subset */
  protected int   m_cachedNumRows = -1;
  /** Whether there are more rows to get */
  protected boolean m_cachedHasMoreToGet = false;

  /**
   * Decoder used to decode row values that are encoded.
   */
  protected DataDecode m_decoder = null;


//// INITIALIZATION /////////////////////////////////////////////////////////

  /**
   * Initialize with an HDA result set format
   */
  public void init(RandomAccessFile reader, String encoding, DataDecode decoder) throws IOException
  {
      // The first line must be the field count; if it is missing, init returns with no fields, no
      // reader and no start offset set.
      String line = reader.readLine();
      if (line == null)
      {
          return;
      }
      // A non-numeric count line throws NumberFormatException out of init.
      m_numFields = Integer.parseInt(line);
      m_fieldList = new ArrayList<FieldInfo>();
      m_fieldMap = new HashMap<String,FieldInfo>();
      for (int i = 0; i < m_numFields; i++)
      {
        // Each following line defines one field in the form parsed by
        // createFieldInfoFromFieldData; m_index records its column so name lookups can reach
        // getStringValue.
        String fieldData = reader.readLine();
        if( fieldData == null )
        {
            return;
        }
        FieldInfo fi = createFieldInfoFromFieldData(fieldData);
        fi.m_index = i;
        m_fieldList.add(fi);
        m_fieldMap.put(fi.m_name,fi);
      }
      // Rows begin right after the last field line, and every cursor reset returns to this offset.
      m_startFilePointer = reader.getFilePointer();
      m_currentRowFilePointer = m_startFilePointer;
      m_reader = reader;
      m_decoder = decoder;

      m_encoding = encoding;
      if (m_encoding == null)
      {
          m_encoding = "UTF8";
      }
	  // Peeks at the first row line: a file end or the "@end" marker right after the field list
	  // means zero rows.
	  line = m_reader.readLine();
      if (line == null || line.equals("@end"))
      {
        m_isEmpty = true;
      }
      // Restores the reader so the peek consumes nothing.
      m_reader.seek(m_startFilePointer);
  }

  /** Initializes this resultset object which has its own file reader */
  public void initStandAlone(String filePath, String rsName, DataDecode decoder)
      throws ServiceException
  {
      // Marks that this object owns the reader it opens, so finalize closes it.
      m_isStandAlone = true;
      m_decoder = decoder;
      RandomAccessFile reader = null;
      // Obtain encoding type
      {

          try
          {
              File file = new File(filePath);
              reader = new RandomAccessFile(file, "r");
              m_reader = reader;
              m_filePath = filePath;
          }
          catch( Exception e )
          {
              throw new ServiceException(-16,
                  LocaleUtils.encodeMessage("csResourceUtilsNoFile", null, filePath) );
          }
          ByteArrayInputStream is = null;
          BufferedInputStream bis = null;
          String encoding = null;
          try
          {
            // Determine the encoding of the file
            byte[] b = new byte[1024];
            // Only the first 1024 bytes are inspected for the encoding header.
            reader.read(b);
            is = new ByteArrayInputStream(b);
            bis = new BufferedInputStream(is);
            StreamDataBinderHelper streamDB = new StreamDataBinderHelper();
            encoding = DataSerializeUtils.detectEncoding(streamDB, bis, null);
            // Falls back to UTF8 when detection finds no encoding.
            if( encoding == null )
            {
              encoding = "UTF8";
            }
          }
          catch( Exception e )
          {
              closeInternals();
              throw new ServiceException(e);
          }
          finally
          {
              FileUtils.closeObjects(is, bis);
          }

          // Set the default date format
          try
          {
                // Scans the whole file from the top for the first blDateFormat= line, the
                // local-data key StreamResultSetWriter.writeHDAProperties writes, and uses its
                // pattern for later getDateValue parsing; with no such line the format stays
                // unset.
                reader.seek(0);
                String line = null;
                while((line = reader.readLine()) != null )
                {
                    if (line.startsWith("blDateFormat="))
                    {
                        String pattern = line.substring("blDateFormat=".length()).trim();
                        IdcDateFormat idf = new IdcDateFormat();
                        idf.init(pattern);
                        setDateFormat( idf );
                        break;
                    }
                }
          }
          catch( Exception e )
          {
              closeInternals();
              throw new ServiceException(e);
          }

          // Find the starting point for this resultset
          try
          {
                // Scans from the top again for the exact trimmed line "@ResultSet " plus rsName,
                // which leaves the reader on the field-count line that init expects.
                reader.seek(0);
                boolean isFound = false;
                while (isFound == false)
                {
                    String line = reader.readLine();
                    if (line != null)
                    {
                        line = line.trim();
                        if (line.equals("@ResultSet " + rsName) == true)
                        {
                            isFound = true;
                        }
                    }
                    else
                    {
                        // end of file reached without finding the resultset
                        break;
                    }
                }
                // If the name never appears, the reader is at end of file, so init finds no count
                // line and returns without fields.
                init(reader,encoding, decoder);
                return;
          }
          catch( Exception e )
          {
              closeInternals();
              throw new ServiceException(e);
          }
      }
  }

  /**
   * Returns a Field Info object that is created from a string that defines
   * the field:  e.g. "idcName 11 10,2"
   */
  protected FieldInfo createFieldInfoFromFieldData(String fieldData)
  {
    // For "idcName 11 10,2" this yields name "idcName", remainder "11 10,2" and type 11, then
    // "10,2" gives m_maxLen 10, m_scale 2 and m_isFixedLen true. A line with no space, such as
    // "dID", sets only the name and leaves the type at its FieldInfo default.
    FieldInfo info = new FieldInfo();
    int index = fieldData.indexOf(" ");
    if( index > 0 )
    {
      info.m_name = fieldData.substring(0,index);
      fieldData = fieldData.substring(index).trim();

      if( fieldData.length() > 0 )
      {
        int fieldType = getFieldType(fieldData);
        // A type of zero or less leaves the default type in place.
        if( fieldType > 0 )
        {
          info.m_type = fieldType;
        }
        // Only types 1 to 7 and 11 may carry a length after the type; for any other type the rest
        // of the line is ignored.
        if( (fieldType >= 1 &&
              fieldType <= 7) ||
             (fieldType == 11) )
        {
            // Strips the type digits themselves, so "7 30" becomes "30".
            fieldData = fieldData.substring(String.valueOf(fieldType).length()).trim();
            if( fieldData.length() > 0 )
            {
                if( fieldType == 11 )
                {
                    // We will assume a decimal is contained within the field type
                    // spec.
                    int decimalSeparator = fieldData.indexOf(',');
                    String precisionStr = fieldData;
                    String scaleStr = null;
                    if( decimalSeparator > 0 )
                    {
                        // We need to pull out the precision and scale
                        precisionStr = fieldData.substring(0, decimalSeparator).trim();
                        if( fieldData.length() > decimalSeparator + 1 )
                        {
                            scaleStr = fieldData.substring(decimalSeparator+1).trim();
                        }
                    }
                    // Precision and scale are parsed with a default of 1; a spec without a comma
                    // is all precision.
                    info.m_maxLen = NumberUtils.parseInteger(precisionStr, 1);
                    info.m_scale = NumberUtils.parseInteger(scaleStr, 1);
                }
                else
                {
                    // For other types the rest is a plain length parsed with a default of 0, so
                    // "30" becomes 30.
                    int fieldLen = NumberUtils.parseInteger(fieldData, 0 );
                    info.m_maxLen = fieldLen;
                }
            }
            // Only a positive length marks the field fixed-length, which
            // StreamResultSetWriter.writeRSHeader uses to decide whether to write the length back
            // out.
            if( info.m_maxLen > 0 )
            {
                info.m_isFixedLen = true;
            }
        }
      }
    }
    else
    {
      info.m_name = fieldData;
    }

    return info;
  }

  /**
   * Parses the one or two digit field type at the start of the
   * field data.
   * @param fieldData
   * @return int - the field type
   */
  protected int getFieldType(String fieldData)
  {
    // Reads one digit, plus a second only if it is also a digit: "11 10,2" gives 11, "7 30" gives
    // 7 and "6" gives 6. A non-digit first character makes parseInt throw.
    char typeChar = fieldData.charAt(0);
    String typeStr = String.valueOf(typeChar);
    if( fieldData.length() > 1 )
    {
      typeChar = fieldData.charAt(1);
      if( typeChar >= '0' && typeChar <= '9' )
      {
        typeStr = typeStr + String.valueOf(typeChar);
      }
    }
    return Integer.parseInt(typeStr);
  }

  //// GENERAL INFORMATION ////////////////////////////////////////////////

  /**
   * Returns a vector of the current row values
   */
  public Vector  getCurrentRowValues()
  {
      // Each getStringValue call re-reads from the start of the row, so a row of n fields costs
      // 1+2+...+n line reads; for example, 4 fields take 10 reads.
      Vector row = new Vector();
      for(int i=0; i<m_numFields; i++)
      {
          String value = getStringValue(i);
          row.addElement(value);
      }
      return row;
  }

  /**
   * Returns a props instance of the current row values
   */
  public Properties  getCurrentRowProps()
  {
      // Keys are the current field names, which renameField can change; the same re-reading cost
      // as getCurrentRowValues applies.
      Properties props = new Properties();
      for(int i=0; i<m_numFields; i++)
      {
          FieldInfo fi = m_fieldList.get(i);
          String value = getStringValue(i);
          props.put(fi.m_name,value);
      }
      return props;
  }

  /** @return false - always immutable */
  public boolean isMutable()
  {
    return false;
  }
  /** @return false - always */
  public boolean hasRawObjects()
  {
      return false;
  }

  /** @return the number of fields in this result set */
  public int getNumFields()
  {
    // Uses the list size, which can be lower than m_numFields when init stopped at a missing field
    // line.
    return m_fieldList.size();
  }
  /** @return true if the result set is empty */
  public boolean isEmpty()
  {
    return m_isEmpty;
  }
  /** @return true if there is a row available */
  public boolean isRowPresent()
  {
      // Starts as true, so an IOException while peeking reports a row as present.
      boolean isRowPresent = true;
      try
      {
        // Peeks one line at the cursor and seeks back, so the reader is left at the start of the
        // row for next.
        m_reader.seek(m_currentRowFilePointer);
        String line = m_reader.readLine();
        if (line == null || line.equals("@end"))
        {
            isRowPresent = false;
        }
        m_reader.seek(m_currentRowFilePointer); // go back
      }
      catch (IOException ignore)
      {
          // ignore
      }
      return isRowPresent;
  }

//// GETTERS AND SETTERS ///////////////////////////////////////////////////

  /** Return a field name given the 0 based index value. */
  public String getFieldName(int index)
  {
    FieldInfo fi = m_fieldList.get(index);
    return fi.m_name;
  }

  /** Return a field info object given a name. */
  public boolean getFieldInfo(String fieldName, FieldInfo fieldInfo)
  {
      // Fills the caller's object by copy instead of handing out the stored one, so callers cannot
      // alter this set's field definitions through it.
      FieldInfo fi = m_fieldMap.get(fieldName);
      if (fi == null)
      {
          return false;
      }
      fieldInfo.copy(fi);
      return true;
  }

  /** Return a field index, or -1 is the field is not found */
  public int getFieldInfoIndex(String fieldName)
  {
      FieldInfo fi = m_fieldMap.get(fieldName);
      if (fi == null)
      {
          return -1;
      }
      return fi.m_index;
  }

  /** Return a field info object given a 0 based index value. */
  public void getIndexFieldInfo(int index, FieldInfo fieldInfo)
  {
    FieldInfo fi = m_fieldList.get(index);
    fieldInfo.copy(fi);
  }

  /** Return a field string value given a 0 based index value. */
  public String getStringValue(int index)
  {
    if (m_isEmpty == true)
    {
      return null;
    }
    // An index at or past the field count gives null before any file access.
    if (index >= m_numFields)
    {
        return null;
    }
    String value = null;
    try
    {
      // Every read starts from the cursor row and walks forward index+1 lines, one per field;
      // index 2, for example, reads three lines and returns the third.
      m_reader.seek(m_currentRowFilePointer);
      int numRowsToRead = index + 1;

      for (int i = 0; i < numRowsToRead; ++i)
      {
        long startFilePointer = m_reader.getFilePointer();
        value = m_reader.readLine();

        // mark the end of the resultset
        if (value==null || value.startsWith("@end") == true)
        {
          // Hitting the end marker or file end before reaching the field means the row is short,
          // so no value exists.
          return null;
        }

        // This is trickier, this could require a byte re-read as the
        // line returned from the random access file reader could have
        // binary chars in it.  To correct this, the bytes are read
        // again and re-parsed into a character rendition again.
        long currentFilePointer = m_reader.getFilePointer();
        // RandomAccessFile.readLine maps each byte to one char with no charset, so multi-byte text
        // comes out wrong; the raw bytes of the line, including its terminator, are read again and
        // decoded with m_encoding.
        int arrayLength = (int) (currentFilePointer - startFilePointer);
        byte[] b = new byte[arrayLength];
        m_reader.seek(startFilePointer);
        m_reader.read(b);
        // The last byte, normally the newline, is dropped, and trim removes a leftover carriage
        // return on CRLF lines.
        value = StringUtils.getString(b,0,(arrayLength-1),m_encoding);
        value = value.trim();
        // The decoder runs on every line walked, not only on the one returned.
        if(m_decoder != null)
        {
          value = m_decoder.decode(value.trim());
        }
      }
      // Puts the reader back at the row start so repeated calls see the same row.
      m_reader.seek(m_currentRowFilePointer);
    }
    catch ( IOException ignore )
    {
    }
    return value;
  }

  /**
   * Attempts to parse a string value into a data object and return that
   * date value.  If it cannot parse it to the requested value it will
   * return null.  The index is here as typically the field type is passed
   * as the field can contain a date literal.
   * @param index The 0 based index of the required field.
   * @return Date
   */
  public Date getDateValue(int index)
  {
    String strValue  = getStringValue(index);
    Date dte = null;
    try
    {
      // Values of zero or one character are never parsed and give null.
      if( strValue.length() > 1 )
      {
        // A pattern from setDateFormat, or from the file's blDateFormat line in standalone mode,
        // takes priority over the locale default parser.
        if( m_dateFormat != null )
        {
          dte = m_dateFormat.parseDate( strValue, null, null );
        }
        else
        {
          dte = LocaleResources.parseDate( strValue, null );
        }
      }
    }
    catch( Exception ignore )
    {
      if( m_dateFormat != null )
      {
        FieldInfo fi = null;
        // A negative index gets a placeholder field description for the trace message.
        if( index >= 0 )
        {
            fi = m_fieldList.get(index);
        }
        else
        {
            fi = new FieldInfo();
            fi.m_name = "<not-specified>";
            fi.m_type = 6;
        }
        Report.trace( "system",
            "Date '" + strValue + "' cannot be parsed with '" +
              m_dateFormat.toPattern() + "' on field " + fi.m_name + " of type " +
              fi.m_type, ignore );
      }
      // This general trace runs on every failure, after the detailed one when a format is set.
      Report.trace( "system", null, ignore );
    }
    return dte;
  }

  /** Return a field string value given a field name. */
  public String getStringValueByName(String name)
  {
    if (m_isEmpty == true)
    {
      return null;
    }
    // Unknown names give null, just as an empty set does.
    FieldInfo fi = m_fieldMap.get(name);
    if (fi == null)
    {
      return null;
    }
    return getStringValue(fi.m_index);
  }

  /**
   * Attempts to parse a string value into a data object and return that
   * date value.  If it cannot parse it to the requested value it will
   * return null.
   * @param name The name of the required field.
   * @return Date
   */
  public Date getDateValueByName(String name)
  {
    if (m_isEmpty == true)
    {
      return null;
    }
    FieldInfo fi = m_fieldMap.get(name);
    if (fi == null)
    {
      return null;
    }
    return getDateValue(fi.m_index);
  }

  /**
   * Set the date format used by this result set.
   * @param fmt
   */
  public void setDateFormat( IdcDateFormat fmt )
  {
    m_dateFormat = fmt;
  }

  /**
   * Returns the date format used by this result set.
   */
  public IdcDateFormat getDateFormat()
  {
    return m_dateFormat;
  }

//// CURSOR MANIPULATION ///////////////////////////////////////////////////

  /**
   * Moves the cursor to the next row.
   * @return true if the cursor is on a valid row otherwise false it is
   * off the last row
   */
  public boolean next()
  {
      boolean isNext = true;
      // isRowPresent also returns the reader to the cursor, so savedFilePointer below is the start
      // of the row being left.
      if (isRowPresent() == false)
      {
          isNext = false;
          return isNext;
      }

      try
      {
          long savedFilePointer = m_reader.getFilePointer();
          // Steps over the current row by reading one line per field; meeting the end marker
          // mid-row rewinds to the row start and reports false.
          for(int i=0; i < m_numFields;i++)
          {
              String line = m_reader.readLine();
              if (line == null || line.startsWith("@end") == true)
              {
                  // this is the end of the resultset, next row has not actually
                  // been reached yet - but we won't be able to go past this row.
                  m_reader.seek(m_currentRowFilePointer); // go back to the beginning of the row
                  isNext = false;
              }
          }
          // The cursor now points past the row just left; when no row follows,
          // m_lastRowFilePointer keeps the start of the final row and the reader is parked there,
          // while the cursor stays at the end so isRowPresent stays false.
          m_currentRowFilePointer = m_reader.getFilePointer();
          if (isRowPresent() == false)
          {
              // mark the last row
              m_lastRowFilePointer = savedFilePointer;
              m_reader.seek(m_lastRowFilePointer);
          }
      }
      catch (IOException ignore)
      {
          // ignore
      }
      // The result is true whenever a full row was stepped over, even if none follows, so callers
      // must check isRowPresent, as getCachedSubSet does.
      return isNext;
  }
  /**
   * Move the cursor to the first row.
   * @return true if the cursor is not empty.
   */
  public boolean first()
  {
    // An empty set gives false and leaves the cursor where it was.
    if (isEmpty() == true)
    {
      return false;
    }
    try
    {
      m_reader.seek(m_startFilePointer);
      m_currentRowFilePointer = m_startFilePointer;
    }
    catch (IOException ignore)
    {
        // ignore
    }
    return true;
  }
 /**
  * If true is returned then this result set allows field names to be
  * modified by the rename field method.
  */
  public boolean canRenameFields()
  {
      return true;
  }
  /**
   * Changes the field name of a field.  This will not work if the result
   * set does not allow field name changes as controlled by the canRenameFields
   * method.
   * @param from The original field name
   * @param to The new field name
   * @return true if the rename is successful
   */
  public boolean renameField(String from, String to)
  {
    // Renames in place on the shared FieldInfo, so the list entry and index lookups see the new
    // name too. If to already names another field, that field's map entry is replaced and it can
    // then be reached only by index.
    FieldInfo fi = m_fieldMap.get(from);
    if( fi == null )
    {
      return false;
    }
    fi.m_name = to;
    m_fieldMap.remove(from);
    m_fieldMap.put(to, fi);
    return true;
  }
  /**
   * Close any internal resources associated with the object.  It may be a
   * RandomAccessFile or a database connection.
   * If this function is called the object will not be usable again and
   * therefore should only be used just prior to deletion.
   * It is called from the finalize method for a standalone object.
   */
  public void closeInternals()
  {
      // Closes the reader whether or not this object opened it; on the init path the reader was
      // supplied by the caller.
      if( m_reader != null )
      {
          try
          {
              m_reader.close();
          }
          catch( IOException ignore ) { }
      }
  }

  /**
   * Retrieve a sub set of the result set and keep it cached for future
   * use.  When a cached sub-set is used there is no execution to the
   * back end. The startRow is 0 based.
   * @param startRow
   * @param numRows
   * @return DataResultSet
   */
  public DataResultSet getCachedSubSet( int startRow, int numRows )
  {
    // Negative arguments are clamped to zero. A numRows of 0 never equals the counter once a row
    // is added, so it takes every row from startRow to the end.
    if( numRows < 0 )
    {
      numRows = 0;
    }
    if( startRow < 0 )
    {
      startRow = 0;
    }
    // The cache is keyed only on start row and row count; a repeat request just rewinds the cached
    // copy without touching the file.
    if( numRows == m_cachedNumRows && startRow == m_cachedStartRow )
    {
      // The view is the same, so there is no need to scroll forward
      m_cachedSubSet.first();
      return m_cachedSubSet;
    }
    m_cachedNumRows = numRows;
    m_cachedStartRow = startRow;
    m_cachedSubSet = new DataResultSet();
    // Copy the field info
    if( m_cachedSubSet.isEmpty() )
    {
      // Field info is copied only while the cache holds no rows.
      m_cachedSubSet.copyFieldInfo( this );
    }
    int addedRows = 0;
    // Move to the start row
    this.first();
    this.skip(startRow);
    while( this.isRowPresent() )
    {
      m_cachedSubSet.addRow( this.getCurrentRowValues() );
      addedRows++;
      if( numRows == addedRows )
      {
        // We have all the rows we need.
        break;
      }
      this.next();
    }
    // Set a flag indicating whether there are more rows to be retrieved.
    m_cachedHasMoreToGet = false;
    // Steps once past the last copied row; more rows exist only if a row is present there. With 5
    // rows, startRow 0 and numRows 3, rows 0 to 2 are copied, next lands on row 3, which is
    // present, so the flag becomes true.
    if( this.next() == true )
    {
      if( this.isRowPresent() )
      {
        m_cachedHasMoreToGet = true;
      }
    }
    m_cachedSubSet.first();
    return m_cachedSubSet;
  }

  /**
   * Queries the result set to see whether it can obtain any more rows
   * when the cached sub set is used.
   * @return true if it can obtain addition rows, else false.
   */
  public boolean canGetMoreCachedRows()
  {
    return m_cachedHasMoreToGet;
  }

  /**
   * Moves the cursor down the rowset by numRows rows from its current position.
   * @param numRows the number of rows to move; if 0 then do nothing.
   * @return the number actually moved
   */
  public int skip(int numRows)
  {
    // Moving zero rows does nothing and returns 0.
    if( numRows == 0 )
    {
      return 0;
    }
    assert numRows > 0;
    int numSkipped = 0;
    // Each step calls next and counts it, stopping as soon as no row remains and counting that
    // last step; at row 0 of a 5-row set, skip(10) returns 5 with the cursor past the end.
    while( numSkipped < numRows )
    {
      next();
      numSkipped++;
      if(  isRowPresent() == false )
      {
        break;
      }
    }
    return numSkipped;
  }

  protected void finalize() throws Throwable
  {
      // Only a standalone set opened its reader itself, so only then is the reader closed here.
      if (m_isStandAlone)
      {
          closeInternals();
      }
  }

  /**
   * Returns version information.
   * @param arg A value is being passed to this method to ensure that the method is not
   *        compiled out.
   * @return String.  This will contain version information whenever the class is compiled.
   */
  public static Object idcVersionInfo(Object arg)
  {
      // Returns a fixed release-info string; arg is not used.
      return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}
