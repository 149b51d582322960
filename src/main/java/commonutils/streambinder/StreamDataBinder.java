/*
 * Writes a DataBinder's local data and result sets to a file in the @Properties / @ResultSet /
 * @end text layout, and reads such a file back lazily, scanning only as far as each request needs.
 * On the write side, writeToFile gives the helper binder a back reference and an optional
 * StreamResultSetSerializer, and the helper hands this object and the writer to that serializer,
 * so the writeResultSet* methods can stream rows. On the read side, openFileToRead must come
 * first: it resets the helper and the result-set map, detects the encoding and leaves m_reader
 * open. Later lookups resume from m_lastFilePointer through parseForTag, caching every result set
 * they pass, and closeFile releases the reader.
 */
package commonutils.streambinder;

import zendatra.common.FileUtils;
import zendatra.common.IdcAppendable;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.IdcProperties;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.HashMap;
import java.util.Properties;

public class StreamDataBinder
{
  /**
   * Holds the local data that writeToFile serializes and that reading fills in. openFileToRead
   * replaces it.
   */
  public StreamDataBinderHelper m_dataBinder = new StreamDataBinderHelper();
  public StreamResultSetSerializer m_rsetSerializer = null;
  /**
   * Set by openFileToRead. When false, nothing is read from disk and the encoding defaults to
   * UTF8.
   */
  protected boolean m_isFileExists = false;

  /**
   * Opened by determineBinderEncoding and kept open across lookups. It is closed by closeFile or
   * by the next openFileToRead.
   */
  protected RandomAccessFile m_reader = null;
  /**
   * File offset where the next parseForTag scan begins. It starts at 0, so the first scan reads
   * from the top, and a value of -1 stops all scanning.
   */
  protected long m_lastFilePointer = 0L;
  protected String m_encoding = null;
  /**
   * Mirrors the helper's local data. Null means it has not been loaded yet, which is what triggers
   * parseLocalData.
   */
  protected Properties m_localData = null;
  /**
   * parseForTag never reports this tag as found, so a scan for it reads through the rest of the
   * file.
   */
  private static final String SKIP_LABEL = "#SKIP#";
  /**
   * Result sets met by scans so far, keyed by name. openFileToRead creates this map, so lookups
   * need that call first.
   */
  protected HashMap<String, StreamResultSet> m_resultSetMap = null;
  public IdcDateFormat m_blDateFormat = null;

  public void setLocalData(Properties localData)
  {
    // Re-reading the mirror keeps it non-null, so later getLocal calls use this data and never
    // parse the file.
    this.m_dataBinder.setLocalData(localData);
    this.m_localData = this.m_dataBinder.getLocalData();
  }

  public void putLocal(String key, String value)
  {
    this.m_dataBinder.putLocal(key, value);
    this.m_localData = this.m_dataBinder.getLocalData();
  }

  public void setResultSetSerializer(StreamResultSetSerializer serializer)
  {
    this.m_rsetSerializer = serializer;
  }

  public void writeToFile(String filePath, boolean mustExist) throws ServiceException
  {
    writeToFile(filePath, mustExist, false);
  }

  public void writeToFile(String filePath, boolean mustExist, boolean isClose) throws ServiceException
  {
    String dir = FileUtils.getDirectory(filePath);
    String fileName = FileUtils.getName(filePath);
    // The helper needs this back reference and the serializer so that its sendWithEncoding
    // override can pass them on after the local data is written.
    this.m_dataBinder.m_streamBinder = this;
    this.m_dataBinder.m_rsetSerializer = this.m_rsetSerializer;
    ResourceUtils.serializeDataBinder(dir, fileName, this.m_dataBinder, true, mustExist);

    if (isClose)
      closeFile();
  }

  public void writeToFile(String dir, String fileName, boolean mustExist) throws ServiceException
  {
    this.m_dataBinder.m_streamBinder = this;
    this.m_dataBinder.m_rsetSerializer = this.m_rsetSerializer;
    ResourceUtils.serializeDataBinder(dir, fileName, this.m_dataBinder, true, mustExist);
  }

  public Properties writeResultSetHeader(String name, ResultSet rset, Writer writer) throws IOException
  {
    IdcStringBuilder strBuf = new IdcStringBuilder("@ResultSet ");
    appendEx(strBuf, this.m_dataBinder, name);
    strBuf.append('\n');

    IdcProperties properties = new IdcProperties();

    try
    {
      int numOfFields = rset.getNumFields();
      strBuf.append(Integer.toString(numOfFields));
      strBuf.append('\n');
      for (int i = 0; i < numOfFields; ++i)
      {
        FieldInfo info = new FieldInfo();
        rset.getIndexFieldInfo(i, info);
        appendEx(strBuf, this.m_dataBinder, info.m_name);
        ((Properties)(Object)properties).put(info.m_name, info.m_type + "");

        // Type 6 without a fixed length writes the bare name. Otherwise the type follows, then the
        // length when fixed, plus ",scale" for type 11; for example, fixed type 11 with length 10
        // and scale 2 writes "name 11 10,2".
        if ((info.m_isFixedLen) || (info.m_type != 6))
        {
          strBuf.append(' ');
          strBuf.append(Integer.toString(info.m_type));

          if (info.m_isFixedLen)
          {
            strBuf.append(' ');
            strBuf.append(Integer.toString(info.m_maxLen));

            if (info.m_type == 11)
            {
              strBuf.append(',');
              strBuf.append(Integer.toString(info.m_scale));
            }
          }
          strBuf.append('\n');
        }
        else
        {
          strBuf.append('\n');
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, such as from getIndexFieldInfo, is traced and rethrown as an IOException that
      // keeps the cause, because the signature allows only IOException.
      Report.trace(null, null, e);
      IOException ioE = new IOException(e.getMessage());
      SystemUtils.setExceptionCause(ioE, e);
      throw ioE;
    }

    // Nothing reaches the writer until the whole header is built, so a failure part-way leaves the
    // writer untouched.
    strBuf.writeTo(writer);
    strBuf.releaseBuffers();

    return (Properties)(Object)properties;
  }

  /**
   * Writes every row from the first, one value per line. A null value still writes an empty line,
   * so each row always takes exactly numOfFields lines.
   */
  public void writeResultSetRow(ResultSet rset, Writer writer) throws IOException
  {
    int numOfFields = rset.getNumFields();

    IdcStringBuilder strBuf = new IdcStringBuilder();
    rset.first();
    while (rset.isRowPresent())
    {
      for (int i = 0; i < numOfFields; ++i)
      {
        String value = rset.getStringValue(i);
        if (value != null)
        {
          appendEx(strBuf, this.m_dataBinder, value);
        }
        strBuf.append('\n');
      }
      rset.next();
    }
    strBuf.writeTo(writer);

    strBuf.releaseBuffers();
  }

  public void writeResultSetEnd(Writer writer) throws IOException
  {
    IdcStringBuilder strBuf = new IdcStringBuilder();
    strBuf.append("@end\n");
    strBuf.writeTo(writer);

    strBuf.releaseBuffers();
  }

  public void writeResultSet(String name, ResultSet rset, Writer writer) throws IOException
  {
    IdcStringBuilder strBuf = new IdcStringBuilder("@ResultSet ");
    appendEx(strBuf, this.m_dataBinder, name);
    strBuf.append('\n');

    try
    {
      int numOfFields = rset.getNumFields();
      strBuf.append(Integer.toString(numOfFields));
      strBuf.append('\n');
      for (int i = 0; i < numOfFields; ++i)
      {
        FieldInfo info = new FieldInfo();
        rset.getIndexFieldInfo(i, info);
        appendEx(strBuf, this.m_dataBinder, info.m_name);

        if ((info.m_isFixedLen) || (info.m_type != 6))
        {
          strBuf.append(' ');
          strBuf.append(Integer.toString(info.m_type));

          if (info.m_isFixedLen)
          {
            strBuf.append(' ');
            strBuf.append(Integer.toString(info.m_maxLen));

            if (info.m_type == 11)
            {
              strBuf.append(',');
              strBuf.append(Integer.toString(info.m_scale));
            }
          }
          strBuf.append('\n');
        }
        else
        {
          strBuf.append('\n');
        }

      }

      rset.first();
      while (rset.isRowPresent())
      {
        for (int i = 0; i < numOfFields; ++i)
        {
          String value = rset.getStringValue(i);
          if (value != null)
          {
            appendEx(strBuf, this.m_dataBinder, value);
          }
          strBuf.append('\n');
        }
        rset.next();
      }
    }
    catch (Exception e)
    {
      Report.trace(null, null, e);
      IOException ioE = new IOException(e.getMessage());
      SystemUtils.setExceptionCause(ioE, e);
      throw ioE;
    }

    strBuf.append("@end\n");
    strBuf.writeTo(writer);

    strBuf.releaseBuffers();
  }

  /**
   * Writes the header and at most numRows rows starting after startRow skipped rows. Returns true
   * when a further row exists past that window.
   */
  public boolean writeResultSetPartial(String name, ResultSet rset, Writer writer, int startRow, int numRows) throws IOException
  {
    boolean hasMoreRows = false;

    IdcStringBuilder strBuf = new IdcStringBuilder("@ResultSet ");
    appendEx(strBuf, this.m_dataBinder, name);
    strBuf.append('\n');

    try
    {
      int numOfFields = rset.getNumFields();
      strBuf.append(Integer.toString(numOfFields));
      strBuf.append('\n');
      for (int i = 0; i < numOfFields; ++i)
      {
        FieldInfo info = new FieldInfo();
        rset.getIndexFieldInfo(i, info);
        appendEx(strBuf, this.m_dataBinder, info.m_name);

        if ((info.m_isFixedLen) || (info.m_type != 6))
        {
          strBuf.append(' ');
          strBuf.append(Integer.toString(info.m_type));

          if (info.m_isFixedLen)
          {
            strBuf.append(' ');
            strBuf.append(Integer.toString(info.m_maxLen));

            if (info.m_type == 11)
            {
              strBuf.append(',');
              strBuf.append(Integer.toString(info.m_scale));
            }
          }
          strBuf.append('\n');
        }
        else
        {
          strBuf.append('\n');
        }

      }

      int processedRows = 0;
      // Negative arguments are clamped to 0.
      if (startRow < 0)
      {
        startRow = 0;
      }
      if (numRows < 0)
      {
        numRows = 0;
      }
      // If fewer rows could be skipped than asked, the loop condition fails at once and only the
      // header and @end are written.
      int numSkipped = rset.skip(startRow);

      while ((rset.isRowPresent()) && (numSkipped == startRow))
      {
        ++processedRows;
        // The counter is raised before the check, so a row past the limit is detected but not
        // written. For example, with numRows 2 and five rows left, two rows are written and the
        // third sets hasMoreRows. With exactly two rows left, the loop ends on isRowPresent and
        // false is returned. numRows 0 writes no rows and reports true if any row is present.
        if (numRows < processedRows)
        {
          hasMoreRows = true;
          break;
        }
        for (int i = 0; i < numOfFields; ++i)
        {
          String value = rset.getStringValue(i);
          if (value != null)
          {
            appendEx(strBuf, this.m_dataBinder, value);
          }
          strBuf.append('\n');
        }
        rset.next();
      }
    }
    catch (Exception e)
    {
      Report.trace(null, null, e);
      IOException ioE = new IOException(e.getMessage());
      SystemUtils.setExceptionCause(ioE, e);
      throw ioE;
    }

    strBuf.append("@end\n");
    strBuf.writeTo(writer);

    strBuf.releaseBuffers();

    return hasMoreRows;
  }

  /**
   * Escapes a value for the line-based format: a newline becomes backslash-n, a carriage return
   * becomes backslash-r, and '@' or '\' gets a '\' in front. For example, "a@b" becomes the four
   * characters a, \, @, b, with j ending at 4. Empty input appends nothing.
   */
  protected IdcAppendable appendEx(IdcAppendable appendable, DataBinder data, String in)
  {
    int length = in.length();
    if (length == 0)
    {
      return appendable;
    }

    // No character expands to more than two, so twice the input length always fits. The array is
    // kept on the binder and reused across calls.
    if ((data.m_tmpCharArray == null) || (data.m_tmpCharArray.length < 2 * length)) {
      data.m_tmpCharArray = new char[2 * length];
    }
    char[] chars = data.m_tmpCharArray;
    in.getChars(0, length, chars, 0);

    int j = 0; boolean isMutated = false;
    for (int i = 0; i < length; ++i)
    {
      char ch = in.charAt(i);
      switch (ch)
      {
      case '\n':
      case '\r':
      {
        isMutated = true;
        chars[(j++)] = '\\';
        char outch = (ch == '\n') ? 'n' : 'r';
        chars[(j++)] = outch;

        break;
      }
      // Escaping '@' means a value line never starts with a bare '@' the way the @end and
      // @ResultSet marker lines do.
      case '@':
      case '\\':
        isMutated = true;
        chars[(j++)] = '\\';
        // escape prefix added, the character itself follows
      default:
        chars[(j++)] = ch;
      }


    }

    // With no appendable and nothing escaped, null is returned. Every caller in this class passes
    // a builder, so for them the characters are always appended.
    if ((!isMutated) && (appendable == null))
    {
      return appendable;
    }

    if (appendable == null)
    {
      appendable = new IdcStringBuilder(j);
    }
    appendable.append(chars, 0, j);
    return appendable;
  }

  public void openFileToRead(String dir, String fileName, boolean mustExist) throws ServiceException
  {
    // Normalizes the directory's slashes before joining it to the file name.
    dir = FileUtils.directorySlashes(dir);
    String filePath = dir + fileName;

    openFileToRead(filePath, mustExist);
  }

  public void openFileToRead(String filePath, boolean mustExist) throws ServiceException
  {
    // Fresh objects per open, so result sets and local data from an earlier file's helper are not
    // returned.
    this.m_dataBinder = new StreamDataBinderHelper();
    this.m_resultSetMap = new HashMap();
    this.m_localData = null;
    FileUtils.closeObject(this.m_reader);
    this.m_reader = null;

    File file = new File(filePath);
    // A missing file is allowed when mustExist is false: no reader is opened and local data loads
    // as empty.
    if ((!file.exists()) && (mustExist))
    {
      ServiceException e = new ServiceException(-16, LocaleUtils.encodeMessage("csResourceUtilsNoFile", null, filePath));

      throw e;
    }

    this.m_isFileExists = file.exists();
    this.m_lastFilePointer = (this.m_isFileExists) ? 0L : -1L;

    determineBinderEncoding(file);
  }

  public void closeFile()
  {
    FileUtils.closeObject(this.m_reader);
  }

  protected void determineBinderEncoding(File file) throws ServiceException
  {
    if (!this.m_isFileExists)
    {
      this.m_encoding = "UTF8";
      return;
    }

    ByteArrayInputStream is = null;
    BufferedInputStream bis = null;
    try
    {
      this.m_reader = new RandomAccessFile(file, "r");

      // Only the first 1024 bytes are examined. The reader stays open past them, which is harmless
      // because every scan seeks explicitly to m_lastFilePointer.
      byte[] b = new byte[1024];
      this.m_reader.read(b);

      is = new ByteArrayInputStream(b);
      bis = new BufferedInputStream(is);

      this.m_encoding = DataSerializeUtils.detectEncoding(this.m_dataBinder, bis, null);
    }
    catch (IOException e)
    {
      ServiceException se = new ServiceException(e);
      throw se;
    }
    finally
    {
      // Closes only the in-memory streams; m_reader stays open for later reads.
      FileUtils.closeObjects(new Object[] { is, bis });
    }
  }

  /**
   * Loads local data from the file on first use, then returns the cached Properties.
   */
  public Properties getLocalData()
  {
    parseLocalData();
    return this.m_localData;
  }

  public String getLocal(String key)
  {
    parseLocalData();
    return this.m_dataBinder.getLocal(key);
  }

  public boolean getLocalBoolean(String key, boolean defaultValue)
  {
    parseLocalData();
    String str = this.m_dataBinder.getLocal(key);
    return StringUtils.convertToBool(str, defaultValue);
  }

  /**
   * A non-null mirror means the data is already loaded or was set by the caller, so the file is
   * not read again.
   */
  protected void parseLocalData()
  {
    if (this.m_localData != null) {
      return;
    }
    this.m_localData = new Properties();
    this.m_dataBinder.setLocalData(this.m_localData);

    if (!this.m_isFileExists) {
      return;
    }
    BufferedInputStream bis = null;
    try
    {
      // If the scan reaches the end of the file without the LocalData tag, local data stays empty.
      if (!parseForTag("@Properties LocalData")) {
        return;
      }
      long startFilePointer = this.m_reader.getFilePointer();
      boolean isEndTagFound = false;
      // First pass: reads lines only to measure how many bytes the block spans up to @end.
      while (true)
      {
        String line = this.m_reader.readLine();

        if (line == null)
        {
          break;
        }

        line = line.trim();
        if (line.equals("@end"))
        {
          isEndTagFound = true;
          break;
        }
      }
      // Without an @end line, nothing is parsed.
      if (!isEndTagFound)
      {
        return;
      }
      long currentFilePointer = this.m_reader.getFilePointer();
      int arrayLength = (int)(currentFilePointer - startFilePointer);
      byte[] b = new byte[arrayLength];
      bis = new BufferedInputStream(new ByteArrayInputStream(b));

      this.m_reader.seek(this.m_lastFilePointer);
      this.m_reader.read(b);
      // reading stops with an IOException once a line is not a name=value pair
      while (true)
      {
        // Each line is read and decoded through the helper binder, then split at the first '='.
        // For example, "a=b=c" gives name "a" and value "b=c".
        String line = DataSerializeUtils.readLineEx(this.m_dataBinder, bis, false, true, null);

        line = DataSerializeUtils.decode(this.m_dataBinder, line, null);

        int index = line.indexOf(61);
        if (index < 0)
        {
          throw new IOException("!syUnableToParsePairs");
        }

        String name = line.substring(0, index);
        String value = line.substring(index + 1);
        this.m_localData.put(name, value);
      }
    }
    catch (IOException e)
    {
      // Any read or parse error ends loading quietly; pairs already stored are kept.
      return;
    }
    finally
    {
      FileUtils.closeObject(bis);
    }
  }

  public void readLocalData() throws IOException
  {
    if (this.m_localData == null)
    {
      this.m_localData = new Properties();
    }

    long startFilePointer = this.m_reader.getFilePointer();
    BufferedInputStream bis = null;
    try
    {
      boolean isEndTagFound = false;
      while (true)
      {
        String line = this.m_reader.readLine();

        if (line == null)
        {
          break;
        }

        line = line.trim();
        if (line.equals("@end"))
        {
          isEndTagFound = true;
          break;
        }
      }
      if (!isEndTagFound)
      {
        return;
      }
      long currentFilePointer = this.m_reader.getFilePointer();
      int arrayLength = (int)(currentFilePointer - startFilePointer);
      byte[] b = new byte[arrayLength];

      // Seeks back so the block is read again as raw bytes and decoded with the binder's encoding.
      // RandomAccessFile.readLine treats each byte as one character, so it only locates the
      // bounds.
      this.m_reader.seek(startFilePointer);
      this.m_reader.read(b);
      bis = new BufferedInputStream(new ByteArrayInputStream(b));

      if (this.m_localData == null)
      {
        this.m_localData = new Properties();
        this.m_dataBinder.setLocalData(this.m_localData);
      }
      while (true)
      {
        String line = DataSerializeUtils.readLineEx(this.m_dataBinder, bis, false, true, null);

        line = DataSerializeUtils.decode(this.m_dataBinder, line, null);

        // At @end the pairs are handed to the helper. The reader is already past @end from the
        // first pass, so the next scan continues after the block.
        if (line.equals("@end"))
        {
          this.m_dataBinder.setLocalData(this.m_localData);
          break;
        }

        int index = line.indexOf(61);
        if (index < 0)
        {
          // A line without '=' aborts with an IOException, and pairs already stored stay in place.
          throw new IOException("!syUnableToParsePairs");
        }

        String name = line.substring(0, index);
        String value = line.substring(index + 1);
        this.m_localData.put(name, value);
      }
    }
    finally
    {
      FileUtils.closeObject(bis);
    }
  }

  public StreamResultSet getResultSet(String name)
  {
    // Cached sets come first; otherwise the scan goes forward to this set's tag, caching any other
    // sets it passes on the way.
    StreamResultSet rset = this.m_resultSetMap.get(name);

    if (rset == null)
    {
      // A value of -1 means no scanning is done, so an unseen name yields null.
      if (this.m_lastFilePointer == -1L) {
        return rset;
      }
      try
      {
        String tag = "@ResultSet " + name;
        parseForTag(tag);
        rset = this.m_resultSetMap.get(name);
      }
      catch (IOException e)
      {
      }
    }

    return rset;
  }

  public HashMap getResultSets() throws IOException
  {
    // Scanning for the never-matching tag reads through the rest of the file, registering every
    // remaining result set.
    parseForTag("#SKIP#");

    // The returned map is a shallow copy: callers can change it without touching the cache, but
    // the StreamResultSet objects themselves are shared.
    HashMap<String, StreamResultSet> resultSetMap = (HashMap)this.m_resultSetMap.clone();
    return resultSetMap;
  }

  /**
   * Reads lines from the resume point, loading local data and registering result sets it meets,
   * until a line equals tag or the file ends. Returns whether tag was found.
   */
  protected boolean parseForTag(String tag) throws IOException
  {
    if (this.m_lastFilePointer == -1L)
    {
      return false;
    }
    // Resuming here means tags passed by earlier scans are not seen again; only the cache still
    // holds them.
    this.m_reader.seek(this.m_lastFilePointer);
    boolean isFound = false;
    while (!isFound)
    {
      String line = this.m_reader.readLine();
      if (line == null)
      {
        // End of file reached before the tag.
        this.m_lastFilePointer = -1L;
        break;
      }
      line = line.trim();
      if (line.equals("@Properties LocalData"))
      {
        // Local data is consumed here, leaving the reader after its @end line.
        readLocalData();
      }
      else if (line.startsWith("@ResultSet "))
      {
        int index = line.indexOf(" ");
        String rsetName = line.substring(index + 1);
        rsetName = rsetName.trim();

        // Each result set tag gets a StreamResultSet bound to the shared reader, encoding and
        // helper. A later tag with the same name replaces the earlier entry.
        StreamResultSet rset = new StreamResultSet();
        rset.init(this.m_reader, this.m_encoding, this.m_dataBinder);

        this.m_resultSetMap.put(rsetName, rset);
      }

      // The #SKIP# tag is never counted as found, even if a line matched it, so that scan only
      // stops at end of file.
      if ((!line.equals(tag)) || 
        (tag.equals("#SKIP#"))) continue;
      isFound = true;
      break;
    }

    // Saves the reader position as the resume point for the next scan.
    this.m_lastFilePointer = this.m_reader.getFilePointer();
    return isFound;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 121010 $";
  }
}
