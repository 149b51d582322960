/*
 * Stand-in of the host server core: the request and response data of a service, local values
 * and named result sets, with the environment behind them.
 */
package zendatra.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class DataBinder extends DataDecode implements Parameters
{
  public Properties m_localData = new Properties();
  public Map m_resultSets = new LinkedHashMap();
  /** The local values that are dates to show in the user's format. */
  public Map m_localizedFields = new java.util.HashMap();

  public Map getLocalizedFields()
  {
    return m_localizedFields;
  }

  public Map cloneMap(Map map)
  {
    return new LinkedHashMap(map);
  }
  protected Map m_optionLists = new LinkedHashMap();
  public Properties m_environment = new Properties();

  public DataBinder()
  {
  }

  public DataBinder(Properties environment)
  {
    m_environment = environment;
  }

  public String getLocal(String key)
  {
    return m_localData.getProperty(key);
  }

  /** Sets the local value and returns the one it replaces. */
  /** Sets the local value and returns the prior one; a null value removes it. */
  public String putLocal(String key, String value)
  {
    return (String) ((value == null) ? m_localData.remove(key) : m_localData.put(key, value));
  }

  public Object removeLocal(String key)
  {
    return m_localData.remove(key);
  }

  public Properties getLocalData()
  {
    return m_localData;
  }

  public void setLocalData(Properties props)
  {
    m_localData = props;
  }

  /** A local value, else the value in the current row of a result set, else the environment. */
  public String getAllowMissing(String key)
  {
    String value = m_localData.getProperty(key);
    if (value != null)
    {
      return value;
    }
    for (Object rs : m_resultSets.values())
    {
      ResultSet rset = (ResultSet) rs;
      FieldInfo fi = new FieldInfo();
      if (rset.isRowPresent() && rset.getFieldInfo(key, fi))
      {
        return rset.getStringValue(fi.m_index);
      }
    }
    return m_environment.getProperty(key);
  }

  public String get(String key) throws DataException
  {
    String value = getAllowMissing(key);
    if (value == null)
    {
      throw new DataException("!csUnableToFindValue," + key);
    }
    return value;
  }

  public String getActiveValue(String key) throws DataException
  {
    return get(key);
  }

  public ResultSet addResultSet(String name, ResultSet rset)
  {
    return (ResultSet) m_resultSets.put(name, rset);
  }

  public ResultSet getResultSet(String name)
  {
    return (ResultSet) m_resultSets.get(name);
  }

  public ResultSet removeResultSet(String name)
  {
    return (ResultSet) m_resultSets.remove(name);
  }

  public Map getResultSets()
  {
    return m_resultSets;
  }

  public void setResultSets(Map resultSets)
  {
    m_resultSets = resultSets;
  }

  public void mergeResultSets(DataBinder binder)
  {
    m_resultSets.putAll(binder.m_resultSets);
  }

  public void merge(DataBinder binder)
  {
    m_localData.putAll(binder.m_localData);
    mergeResultSets(binder);
  }

  public Vector getOptionList(String name)
  {
    return (Vector) m_optionLists.get(name);
  }

  public java.util.Enumeration getOptionLists()
  {
    return java.util.Collections.enumeration(new java.util.ArrayList(m_optionLists.keySet()));
  }

  public void addOptionList(String name, Vector list)
  {
    m_optionLists.put(name, list);
  }

  public Properties getEnvironment()
  {
    return m_environment;
  }

  public void setEnvironment(Properties env)
  {
    m_environment = env;
  }

  public String getEnvironmentValue(String key)
  {
    return m_environment.getProperty(key);
  }

  public void setEnvironmentValue(String key, String value)
  {
    m_environment.put(key, value);
  }

  /** Files that came with the request and are removed after it. */
  public Vector m_tempFiles = new Vector();
  public boolean m_hasAttachedFiles;
  public static String m_tempDir = System.getProperty("java.io.tmpdir") + "/";
  protected static long m_fileCounter;

  public static String getTemporaryDirectory()
  {
    return m_tempDir;
  }

  public static void setTemporaryDirectory(String dir)
  {
    m_tempDir = dir.replace('\\', '/').endsWith("/") ? dir.replace('\\', '/') : dir.replace('\\', '/') + "/";
  }

  /** Starts the counter of temporary file names at the current time, so names don't repeat after a restart. */
  public static synchronized void setFileCounterStart()
  {
    m_fileCounter = System.currentTimeMillis() % 100000000L * 10;
  }

  public static synchronized long getNextFileCounter()
  {
    return ++m_fileCounter;
  }

  public void addResultSetDirect(String name, ResultSet rset)
  {
    addResultSet(name, rset);
  }

  public String getActiveAllowMissing(String key)
  {
    return getAllowMissing(key);
  }

  /** Takes a copy of the other binder's local data. */
  public void copyLocalDataStateClone(DataBinder binder)
  {
    m_localData = (Properties) binder.m_localData.clone();
  }

  /** The result set's values need no locale conversion here. */
  public void attemptRawSynchronizeLocale(ResultSet rset)
  {
  }

  /** Reads binder text (.hda) into this binder. */
  public void receive(java.io.BufferedReader reader) throws java.io.IOException
  {
    zendatra.resource.ResourceUtils.receive(this, reader);
  }

  /** Puts every entry of the source into the target. */
  public static void mergeHashTables(Properties target, Properties source)
  {
    target.putAll(source);
  }

  /** The binder as .hda text, in the encoding. */
  public byte[] sendBytes(String encoding, zendatra.common.ExecutionContext cxt) throws java.io.IOException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    zendatra.resource.ResourceUtils.writeDataBinderToStream(out, this, 0);
    return new String(out.toByteArray(), "UTF-8").getBytes(encoding == null ? "UTF-8" : encoding);
  }

  public zendatra.common.IdcDateFormat m_blDateFormat = zendatra.common.LocaleResources.m_odbcFormat;
  public zendatra.common.IdcDateFormat m_localeDateFormat;
  /** Whether the result sets' dates are checked against the locale's format as they are added. */
  public boolean m_checkResultSetLocalization;
  public boolean m_determinedDataDateFormat;
  public boolean m_convertDatabaseDateFormats;
  public boolean m_isJava;
  /** Whether the request's local values are checked for localized text. */
  public boolean m_checkLocalLocalization;
  /** Whether reading the request's body is suspended, and how many of its bytes remain to read. */
  public boolean m_isSuspended;
  public long m_remainingLength;
  public String m_contentType;
  public java.io.InputStream m_inStream;
  public String m_overrideTempDir;
  public Map<String, String> m_fieldTypes = new java.util.HashMap<>();
  /** The same field types under the name the binder's readers look them up by. */
  public Map<String, String> m_blFieldTypes = m_fieldTypes;

  public DataBinder(boolean isShared)
  {
  }

  /** A binder with the same environment and date formats, without the values. */
  public DataBinder createLocaleEquivalentDataBinder()
  {
    DataBinder binder = new DataBinder(m_environment);
    binder.m_blDateFormat = m_blDateFormat;
    binder.m_localeDateFormat = m_localeDateFormat;
    return binder;
  }

  /** Puts the values of the result set's current row into the local data. */
  public void mergeResultSetRowIntoLocalData(ResultSet rset)
  {
    for (int i = 0; rset.isRowPresent() && i < rset.getNumFields(); i++)
    {
      String value = rset.getStringValue(i);
      m_localData.put(rset.getFieldName(i), value == null ? "" : value);
    }
  }

  public void clearResultSets()
  {
    m_resultSets.clear();
  }

  public java.util.Enumeration getResultSetList()
  {
    return java.util.Collections.enumeration(new java.util.ArrayList(m_resultSets.keySet()));
  }

  public void setFieldType(String name, String type)
  {
    m_fieldTypes.put(name, type);
  }

  public void setFieldTypes(Map types)
  {
    m_fieldTypes = types;
    m_blFieldTypes = types;
  }

  public zendatra.common.IdcDateFormat getLocaleDateFormat()
  {
    return (m_localeDateFormat != null) ? m_localeDateFormat : m_blDateFormat;
  }

  /** A value of a date field in the user's format turned into the system's; other values stay. */
  public String convertToSystem(String name, String value)
  {
    if (!"date".equals(m_fieldTypes.get(name)) || value == null || value.isEmpty())
    {
      return value;
    }
    try
    {
      return zendatra.common.LocaleResources.m_systemDateFormat.format(getLocaleDateFormat().parseDate(value));
    }
    catch (java.text.ParseException e)
    {
      return value;
    }
  }

  public void addTempFile(String path)
  {
    m_tempFiles.add(path);
  }

  public void cleanUpTempFiles()
  {
    for (Object path : m_tempFiles)
    {
      new java.io.File(String.valueOf(path)).delete();
    }
    m_tempFiles.clear();
  }

  /** The value as get finds it; missing values are null when allowed, else an error. */
  public String get(String key, boolean allowMissing) throws DataException
  {
    String value = getAllowMissing(key);
    if (value == null && !allowMissing)
    {
      throw new DataException("!csUnableToFindValue," + key);
    }
    return value;
  }

  /** The value as getAllowMissing finds it (local data, result sets, environment); null when missing. */
  public String getEx(String key, boolean isLocal, boolean isResultSet, boolean isEnvironment, boolean isMustExist)
    throws DataException
  {
    String value = getAllowMissing(key);
    if (value == null && isMustExist)
    {
      throw new DataException("!csUnableToFindValue," + key);
    }
    return value;
  }

  public void setContentType(String type)
  {
    m_contentType = type;
  }

  public String getContentType()
  {
    return m_contentType;
  }

  /** Progress of a file upload; the embedded server reports none. */
  public void reportProgress(String fileName, long bytes)
  {
  }

  /** A buffer the serializers reuse for escaping values. */
  public char[] m_tmpCharArray;

  public String getFieldType(String name)
  {
    return m_fieldTypes.get(name);
  }

  public Map getFieldTypes()
  {
    return m_fieldTypes;
  }

  public java.util.Vector getTempFiles()
  {
    return m_tempFiles;
  }

  protected boolean m_isUrlEncoded;

  /** With isUrlEncoded, decode also takes %XX escapes (UTF-8). */
  public void setEncodeFlags(boolean isUrlEncoded, boolean isJavaEncoded)
  {
    m_isUrlEncoded = isUrlEncoded;
  }

  @Override
  public String decode(String value)
  {
    if (m_isUrlEncoded && value.indexOf('%') >= 0)
    {
      value = java.net.URLDecoder.decode(value.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
    }
    return super.decode(value);
  }

  /** A date value in the binder's date format (the format putLocalDate writes). */
  public java.util.Date parseDate(String name, String value) throws DataException
  {
    try
    {
      return m_blDateFormat.parseDate(value);
    }
    catch (java.text.ParseException e)
    {
      throw new DataException(e, "!csUnableToParseDate," + name + "," + value);
    }
  }

  /** Puts the date in the binder's date format and marks the field as a date. */
  public void putLocalDate(String key, java.util.Date date)
  {
    putLocal(key, m_blDateFormat.format(date));
    setFieldType(key, "date");
  }

  /** Writes the binder as .hda text. */
  public void sendWithEncoding(java.io.Writer writer, String javaEncoding) throws java.io.IOException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    zendatra.resource.ResourceUtils.writeDataBinderToStream(out, this, 0);
    writer.write(out.toString(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** A binder with a copy of the local data and a copy of each result set. */
  public DataBinder createShallowCopyCloneResultSets()
  {
    DataBinder copy = new DataBinder(m_environment);
    copy.m_localData = (Properties) m_localData.clone();
    for (Object name : m_resultSets.keySet())
    {
      DataResultSet rset = new DataResultSet();
      rset.copy((ResultSet) m_resultSets.get(name));
      copy.m_resultSets.put(name, rset);
    }
    return copy;
  }

  public static void mergeHashTables(java.util.Map target, java.util.Map source)
  {
    target.putAll(source);
  }

  /** The binder as .hda text: local data, then each result set. */
  public String toString()
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    try
    {
      zendatra.resource.ResourceUtils.writeDataBinderToStream(out, this, 0);
    }
    catch (java.io.IOException e)
    {
      return super.toString();
    }
    return out.toString(java.nio.charset.StandardCharsets.UTF_8);
  }

  /** The Java encoding the binder was read or is written in, when one is set. */
  public String m_javaEncoding;

  /** Takes the result sets of the other binder (the same objects), in place of its own. */
  public void copyResultSetStateShallow(DataBinder binder)
  {
    m_resultSets = new LinkedHashMap(binder.m_resultSets);
  }

  /** Puts a copy of each of this binder's result sets into the other binder. */
  public void cloneResultSets(DataBinder target)
  {
    for (Object name : m_resultSets.keySet())
    {
      DataResultSet rset = new DataResultSet();
      rset.copy((ResultSet) m_resultSets.get(name));
      target.m_resultSets.put(name, rset);
    }
  }

  /**
   * The value from the local data, the result sets' current rows or the environment, else from the
   * first row of a result set that stands on none; missing is an error.
   */
  public String getActiveValueSearchAll(String key) throws DataException
  {
    String value = getAllowMissing(key);
    for (java.util.Iterator it = m_resultSets.values().iterator(); value == null && it.hasNext(); )
    {
      ResultSet rset = (ResultSet) it.next();
      FieldInfo fi = new FieldInfo();
      if (!rset.isRowPresent() && rset.getFieldInfo(key, fi) && rset.first())
      {
        value = rset.getStringValue(fi.m_index);
      }
    }
    if (value == null)
    {
      throw new DataException("!csUnableToFindValue," + key);
    }
    return value;
  }

  /** A binder sharing the environment, with its own copy of the local data and the same result sets. */
  public DataBinder createShallowCopy()
  {
    DataBinder copy = new DataBinder(m_environment);
    copy.m_localData = (Properties) m_localData.clone();
    copy.m_resultSets.putAll(m_resultSets);
    return copy;
  }

  /** A local value, else the value in the current row of a result set. */
  public String getFromSets(String key)
  {
    String value = m_localData.getProperty(key);
    for (java.util.Iterator it = m_resultSets.values().iterator(); value == null && it.hasNext(); )
    {
      ResultSet rset = (ResultSet) it.next();
      FieldInfo fi = new FieldInfo();
      if (rset.isRowPresent() && rset.getFieldInfo(key, fi))
      {
        value = rset.getStringValue(fi.m_index);
      }
    }
    return value;
  }

  /** A local value, else a result set's, else the environment's; null when there is none. */
  public String getSearchAllAllowMissing(String key)
  {
    return getAllowMissing(key);
  }

  /** The value of the column in the result set's current row; a missing column is an error. */
  public String getResultSetValue(ResultSet rset, String name) throws DataException
  {
    int index = (rset == null) ? -1 : ResultSetUtils.getIndexMustExist(rset, name);
    return rset.getStringValue(index);
  }

  /** Writes the binder as .hda text. */
  public void send(java.io.Writer writer) throws java.io.IOException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    zendatra.resource.ResourceUtils.writeDataBinderToStream(out, this, 0);
    writer.write(out.toString("UTF-8"));
  }

  /** Whether the values are URL-encoded (a CGI request); the stand-in keeps them as they are. */
  public boolean m_isCgi;

  /** The result sets made active in turn ({name, result set}); the script's active row is the last one's. */
  public java.util.Vector m_activeResultSets = new java.util.Vector();
  /** The name and result set last made active ("" and null for none). */
  public String m_currentSetName = "";
  public ResultSet m_currentResultSet;
  /** The order the result sets are written in, and the text after the binder's data; null for none. */
  public java.util.Vector m_rsetSuggestedOrder;
  public java.util.Vector m_unstructuredData;
  /** The result sets localized for the request. */
  public java.util.Map m_localizedResultSets = new java.util.HashMap();
  /** The request's encoding, once a request named it (ClientEncoding), and the values a parse already set. */
  public String m_clientEncoding;
  public boolean m_determinedEncoding;
  public java.util.Map m_previousValues = new java.util.HashMap();

  public void pushActiveResultSet(String name, ResultSet rset)
  {
    m_activeResultSets.add(new Object[] {name, rset});
    m_currentSetName = name;
    m_currentResultSet = rset;
  }

  public void popActiveResultSet()
  {
    m_activeResultSets.remove(m_activeResultSets.size() - 1);
    Object[] last = m_activeResultSets.isEmpty() ? new Object[] {"", null}
      : (Object[]) m_activeResultSets.get(m_activeResultSets.size() - 1);
    m_currentSetName = (String) last[0];
    m_currentResultSet = (ResultSet) last[1];
  }

  /** Writes the binder as .hda text (the flag asks for its header line, which .hda text always has here). */
  public void sendEx(java.io.Writer writer, boolean isHeader) throws java.io.IOException
  {
    send(writer);
  }
}
