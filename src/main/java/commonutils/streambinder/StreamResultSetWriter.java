/*
 * Writes local data and result sets as line-based HDA text to a Writer opened on a file, in the
 * layout StreamResultSet reads back. Callers must keep this order: writeHDAHeader first so the
 * encoding header lies in the bytes a reader inspects, then optionally writeHDAProperties, then
 * writeRSHeader, writeRSRows and writeRSEnd for each result set, and finally close. Names and
 * values go through appendEx so embedded newlines or markers cannot break the one-line-per-value
 * layout. I/O errors are swallowed throughout, so failures show only in the file contents.
 */
package commonutils.streambinder;

import zendatra.common.FileUtils;
import zendatra.common.IdcAppendable;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.util.IdcVector;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The StreamResultSetWriter class is responsible for writing 
 * resultsets into a writer class.  The writer class
 * can be a stream or a file.
 */
public class StreamResultSetWriter
{
  /** HDA writer */
  private Writer m_writer = null;
  private String m_filepath = null;
  private int    m_numRows = 0;

  /**
   * Names a temporary file from DataBinder's shared counter and temp directory, so counter 42
   * gives "42.hda" there; an open failure is swallowed and leaves m_writer null.
   */
  public StreamResultSetWriter()
  {
    /* obtain a temp file */
    long counter = DataBinder.getNextFileCounter();
    m_filepath = DataBinder.m_tempDir + Long.toString(counter) + ".hda";
    try
    {
      m_writer = FileUtils.openDataWriter( m_filepath );
    }
    catch( IOException ignore )
    {
    }
  }

  public StreamResultSetWriter( String filepath )
  {
    m_filepath = filepath;
    // Ensure the file is valid for writing
    File file = new File(m_filepath);
    // An existing file that cannot be written leaves getFilepath returning null, even though
    // opening is still attempted; a file that does not exist yet keeps its path.
    if (file.exists() && !file.canWrite())
    {
        m_filepath = null;
    }
    try
    {
      m_writer = FileUtils.openDataWriter( file );
    }
    catch( IOException ignore )
    {
    }
  }

  public String getFilepath()
  {
    return m_filepath;
  }

  /**
   * Write the HDA header.
   */
  public void writeHDAHeader()
  {
      // The header always names UTF8.
      String header = DataSerializeUtils.createEncodingHeaderString("UTF8");
      IdcStringBuilder strBuf = new IdcStringBuilder(header);
      try
      {
          strBuf.writeTo(m_writer);
      }
      catch (IOException ignore) { }
      strBuf.releaseBuffers();
  }
  /**
   * Write the entire contents of the local data of a new data binder.
   */
  public void writeHDAProperties()
  {
    writeHDAProperties(new DataBinder());
  }
  /**
   * Write the entire contents of the local data of the current data binder.
   * @param data The data binder to package.
   */
  public void writeHDAProperties(DataBinder data)
  {
    // A null binder is treated as a new empty one.
    if( data == null )
    {
      data = new DataBinder();
    }
    // Write out the convert date format
    if( data.m_blDateFormat != null )
    {
      data.putLocal( "blDateFormat", data.m_blDateFormat.toPattern() );
    }
    if( data.m_localeDateFormat != null)
    {
        data.putLocal("blDateFormat", data.m_localeDateFormat.toPattern());
    }
    // The passed binder is changed: its local data gains blDateFormat and blFieldTypes, and its
    // date-format flag is set.
    data.m_determinedDataDateFormat = true;
    // This writes out the field type information for all values in the
    // local data.  This could be expensive as it is done on every
    // properties write.
    IdcVector vector = new IdcVector();
    // Each entry becomes "name type", and the list is joined by StringUtils.createString with ','
    // and '^'.
    Iterator it = data.getFieldTypes().keySet().iterator();
    while (it.hasNext())
    {
      String key = (String)it.next();
      String type = data.getFieldType(key);
      ((Vector) (Object) vector).addElement(key + " " + type);
    }
    data.putLocal("blFieldTypes", StringUtils.createString((Vector) (Object) vector, ',', '^'));


    String name = "LocalData";
    Properties props = data.m_localData;
    // When local data is empty nothing is written at all, not even the block markers.
    if (props.size() == 0)
    {
        return; // no point in packaging an empty properties
    }

    IdcStringBuilder strBuf = new IdcStringBuilder("@Properties ");
    String value = null;
    appendEx(strBuf, name);
    strBuf.append('\n');
    try
    {
      // Each key=value pair is escaped by appendEx so multi-line values stay on one line.
      Enumeration e = props.keys();
      while (e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        value = props.getProperty(key);
        appendEx(strBuf, key).append('=');
        appendEx(strBuf, value).append('\n');
      }
    }
    catch( Exception e )
    {
      // A failure partway through is traced, and the partly built block is still closed with @end
      // and written.
      Report.trace( "system", "Unable to packageProperties for name=" + name + " and props= " + props, e );
    }
    strBuf.append("@end\n");
    try
    {
        strBuf.writeTo(m_writer);
    }
    catch (IOException ignore) { }

    strBuf.releaseBuffers();
  }

  /**
   * Writes a resultset header to the data binder file.
   * @param rsName
   * @param rset
   */
  public void writeRSHeader(String rsName, ResultSet rset)
  {
      // Layout matches what StreamResultSet.init reads: name line, count line, then one definition
      // per field.
      IdcStringBuilder strBuf = new IdcStringBuilder("@ResultSet ");
      appendEx(strBuf, rsName);
      strBuf.append('\n');
      int numOfFields = rset.getNumFields();
      strBuf.append(Integer.toString(numOfFields));
      strBuf.append('\n');
      FieldInfo info = null;
      for(int i=0; i<numOfFields; i++)
      {
          info = new FieldInfo(); // always create a new one
          rset.getIndexFieldInfo(i, info);

          appendEx(strBuf, info.m_name);
          // A non-fixed type-6 field dName is written as just "dName"; a fixed type-11 field of
          // length 10 and scale 2 becomes "dPrice 11 10,2", which createFieldInfoFromFieldData
          // parses back to the same values.
          if (info.m_isFixedLen == false && info.m_type == 6)
          {
            strBuf.append('\n');
            continue; // This is the shorthand notation: the type is omitted
          }
          strBuf.append(' ');
          strBuf.append(Integer.toString(info.m_type));

          if (info.m_isFixedLen)
          {
              strBuf.append(' ');
              strBuf.append(Integer.toString(info.m_maxLen));
              if( info.m_type == 11 )
              {
                  strBuf.append(',');
                  strBuf.append(Integer.toString(info.m_scale));
              }
          }
          strBuf.append('\n');
      }
      try
      {
          strBuf.writeTo(m_writer);
      }
      catch (IOException ignore) { }

      strBuf.releaseBuffers();
  }

  public void writeRSRows(ResultSet rset)
  {
      IdcStringBuilder strBuf = new IdcStringBuilder();
      String value = null;
      int numFields = rset.getNumFields();
      int numRows = 0;
      // Rewinds the source result set, which leaves its cursor past the last row afterwards.
      rset.first(); // move to first row
      while(rset.isRowPresent())
      {
          for(int i=0; i<numFields; i++)
          {
              value = rset.getStringValue(i);
              // A null value still gets its newline, keeping exactly one line per field so a
              // reader counting lines stays aligned with rows.
              if (value != null)
              {
                  appendEx(strBuf, value);
              }
              strBuf.append('\n');
          }
          numRows++;
          rset.next();
      }
      try
      {
          // The whole set is built in memory and then written in one call.
          strBuf.writeTo(m_writer);
      }
      catch (IOException ignore) { }
      strBuf.releaseBuffers();
      // Adds up across every writeRSRows call on this writer.
      m_numRows += numRows;

  }
  /**
   * Returns the number of result set rows that have been written.
   * This method is useful to discard resultsets that had no rows.
   * @return int
   */
  public int getNumRows()
  {
    return m_numRows;
  }
  public void writeRSEnd()
  {
      // Must follow the rows, since StreamResultSet treats "@end" as the end of a block.
      IdcStringBuilder strBuf = new IdcStringBuilder("@end\n");
      try
      {
          strBuf.writeTo(m_writer);
      }
      catch (IOException ignore) { }
      strBuf.releaseBuffers();
  }

  /** Helper method: Append a string encoding newlines and the @ symbol */
  protected IdcAppendable appendEx(IdcAppendable appendable, String in)
  {
	  // Empty input appends nothing and returns the appendable unchanged, which may be null.
	  int length = in.length();
	  if (length == 0)
	  {
		  return appendable;
	  }
	  // Each char expands to at most two, so twice the length always fits.
	  char[] chars = new char[2 * length];
	  in.getChars(0, length, chars, 0);
	  int j = 0;
	  boolean isMutated = false;
	  char ch;
	  for (int i = 0; i < length; i++)
	  {
		  ch = in.charAt(i);
		  switch (ch)
		  {
		  // Line breaks become backslash-n or backslash-r, so a value never spans lines.
		  case '\n':
		  case '\r':
			  isMutated = true;
			  chars[j++] = '\\';
			  char outch = (ch == '\n') ? 'n' : 'r';
			  chars[j++] = outch;
			  break;

		  // A backslash goes before @ and before backslash itself, then falls through to copy the
		  // char; "a@b\n" becomes a, backslash, @, b, backslash, n, six chars. This keeps a value
		  // from reading as an "@end" or "@ResultSet" marker line.
		  case '@':
		  case '\\':
			  isMutated = true;
			  chars[j++] = '\\';
		  default:
			  chars[j++] = ch;
			  break;
		  }
	  }
	  // With a null appendable and nothing escaped, nothing is built and null is returned;
	  // otherwise a new builder is sized to the output when needed.
	  if (isMutated == true || appendable != null)
	  {
		  if (appendable == null)
		  {
			  appendable = new IdcStringBuilder(j);
		  }
		  appendable.append(chars, 0, j);
	  }
	  return appendable;
  }
  /**
   * Call this method when you are finished with the writer
   * to close resources.
   */
  public void close()
  {
    if( m_writer != null )
    {
      try
      {
        m_writer.close();
      }
      catch (IOException ignore) { }
    }
    // Clears the path, so getFilepath returns null after close.
    if( m_filepath != null )
    {
      m_filepath = null;
    }
  }

  /**
   * Close the writer to avoid leaking open file handle.
   */
  protected void finalize()
   throws Throwable {
     // Closes the writer if the object is collected without close having been called.
     close();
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
