/* Stand-in of the host server core: a file handed on as a response stream, with its name and format. */
package zendatra.common;

public class DataStreamWrapper
{
  public String m_filePath;
  public String m_clientFileName;
  public String m_dataType;

  public DataStreamWrapper(String path, String name, String format)
  {
    m_filePath = path;
    m_clientFileName = name;
    m_dataType = format;
  }

  public long m_streamLength = -1;

  /** The stream read from, once the wrapper is given one; its length, and whether it is active. */
  public java.io.InputStream m_inStream;
  public boolean m_inStreamActive;
  public boolean m_hasStreamLength;
  public boolean m_isSimpleFileStream;
  public boolean m_isRangeStream;
  public long m_rangeStart;
  public long m_rangeLength;
  public String m_streamId;
  public java.util.Map m_streamArgs;
  /** The file store descriptor of the file, when it comes from the file store. */
  public Object m_descriptor;

  public void initWithInputStream(java.io.InputStream in, long length)
  {
    m_inStream = in;
    m_inStreamActive = true;
    m_streamLength = length;
    m_hasStreamLength = length >= 0;
  }

  /** Set when the stream, not the file, is to be sent. */
  public boolean m_useStream;

  /** Whether the existence of the stream's file has been looked at, and whether it is there. */
  public boolean m_determinedExistence;
  public boolean m_streamLocationExists;

  /** The data the stream was asked for with (the request's binder), and the entry of a zip it is read from. */
  public Object m_streamData;
  public String m_entryName;

  /** Streams the file at the path as it is. */
  public void setSimpleFilePath(String path)
  {
    m_filePath = path;
    m_isSimpleFileStream = true;
    m_useStream = false;
  }
}
