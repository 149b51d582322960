/*
 * Converts between a SOAP Generic object and a flat Map keyed by field name, in both directions.
 * convertGenericToMap copies the service name and the document fields as strings. It puts result
 * sets, option lists and file streams into nested maps stored under RESULT_SET_KEY,
 * OPTION_LIST_KEY and STREAMS_KEY, and convertMapToGeneric reads that same layout back. A result
 * set travels as a String[][] whose row 0 holds the column names, and a stream travels as an
 * Object[] of an InputStream and a file name. The static s_webKey, set by setWebKey, picks the
 * wrapper whose class loader is used to read the data-source flag, and closeFiles drains, closes
 * and disposes file streams once they are no longer needed.
 */
package calvonor.webservices.idcws;

import calvonor.common.ClassHelperUtils;
import calvonor.webservices.InputStreamDataSource;
import calvonor.webservices.WebServiceUtils;
import calvonor.webservices.idcws.generated.Container;
import calvonor.webservices.idcws.generated.Field;
import calvonor.webservices.idcws.generated.File;
import calvonor.webservices.idcws.generated.Generic;
import calvonor.webservices.idcws.generated.OptionList;
import calvonor.webservices.idcws.generated.ResultSet;
import calvonor.webservices.idcws.generated.Row;
import calvonor.webservices.idcws.generated.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.namespace.QName;

/**
 * Utility methods for converting between {@link Generic} instances and IdcWebService client instances
 */
public class GenericSoapUtils
{

  /**
   * Converts a {@link Generic} instance into a map of fields, result sets, option lists and streams.
   */
  public static Map<String, Object> convertGenericToMap(Generic generic)
  {
    Map<String, Object> map = new HashMap<String, Object>();
    // The streams map is created lazily, so STREAMS_KEY appears in the result only when the
    // document has at least one file.
    @SuppressWarnings("hiding") Map<String, Object> streams = null;
    Service service = generic.getService();
    // The service name goes in under the literal key "IdcService", which is the same key
    // convertMapToGeneric reads back.
    map.put("IdcService",service.getIdcService());
    Service.Document document = service.getDocument();
    Container user = service.getDocument();    
    if (document != null)
    {
      // parseContainer adds fields, result sets and option lists to the map; the files of the
      // document are added by the loop below.
      parseContainer(document,map);
      List<File> files = document.getFile();
      for (File file : files)
      {
        if (streams == null)
          streams = getOrCreateMap(map, STREAMS_KEY);
        try
        {
          String fileName = file.getHref();
          // Each stream entry is a two-element array with the open InputStream at index 0 and the
          // file name at index 1, keyed by the href; convertMapToGeneric and callers rely on this
          // layout.
          Object[] data = new Object[2];
          DataHandler dh = file.getContents();
          InputStream is = dh.getInputStream();
          data[0] = is;
          data[1] = file.getName();
          streams.put(fileName,data);
        }
        catch (IOException e)
        {
          // A failure to open one file's stream prints the trace and leaves out only that file;
          // the other files are still added.
          e.printStackTrace();
        }
      }
    }
    if (user != null)
    {
      parseContainer(user,map);
    }
    return map;
  }
  
  public static final String RESULT_SET_KEY = "__IDC_RESULT_SETS";
  public static final String OPTION_LIST_KEY = "__IDC_OPTION_LISTS";
  public static final String STREAMS_KEY = "__IDC_STREAMS";
  
  /**
   * Copies the fields of the container straight into the map and builds one column-indexed
   * String[][] per result set. Result sets and option lists go into nested maps fetched with
   * getOrCreateMap, so repeated calls add to the same maps and a later entry with the same name
   * replaces an earlier one.
   */
  private static void parseContainer(Container container, Map<String, Object> map)
  {
    @SuppressWarnings("hiding") Map<String, Object> mapResultSets = null;
    @SuppressWarnings("hiding") Map<String, Object> mapOptLists = null;
    List<Field> fields = container.getField();
    for (Field field : fields)
    {
      String val = field.getValue();
      // A null value is stored as the empty string, because convertMapToGeneric skips null values
      // and would otherwise drop the field.
      if (val == null)
        val = "";
      map.put(field.getName(),val);
    }
    
    List<ResultSet> resultSets = container.getResultSet();    
    for (ResultSet resultSet : resultSets)
    {
      if (mapResultSets == null)
        mapResultSets = getOrCreateMap(map, RESULT_SET_KEY);
      // collect the column names from attributes and fields of all rows
      Map<String, Integer> fieldMap = new HashMap<String, Integer>();
      List<Row> rowYourBoat = resultSet.getRow();
      // First pass: every distinct column name gets the next index in the order it is first seen,
      // taken from both row attributes (QName local part) and child fields. For example, row 1
      // with attributes a and b and row 2 with field c give a=0, b=1, c=2.
      for (Row row : rowYourBoat)
      {
        {
          Map<QName,String> attributes = row.getOtherAttributes();
          for (QName qname : attributes.keySet())
          {
            String fieldName = qname.getLocalPart();
            if (!fieldMap.containsKey(fieldName))
              fieldMap.put(fieldName,fieldMap.size());
          }
        }
        fields = row.getField();          
        for (Field field : fields)
        {
          String fieldName = field.getName();
          if (!fieldMap.containsKey(fieldName))
            fieldMap.put(fieldName,fieldMap.size());
        }
      }
      
      // first row holds the column names, the rest the values
      String[][] rset = new String[rowYourBoat.size() + 1][fieldMap.size()];
      // Row 0 of rset receives each column name at its assigned index.
      String[] rsetRow = rset[0];
      for (String fieldName : fieldMap.keySet())
      {
        rsetRow[fieldMap.get(fieldName)] = fieldName;
      }
      // Second pass fills rows 1 to n. A column missing from a given row stays null in that row's
      // array, and a field named like an attribute overwrites the attribute value because fields
      // are written second.
      for (int rowIndex = 0; rowIndex < rowYourBoat.size(); rowIndex++)
      {
        Row row = rowYourBoat.get(rowIndex);
        rsetRow = rset[rowIndex + 1];
        {
          Map<QName,String> attributes = row.getOtherAttributes();
          for (QName qname : attributes.keySet())
          {
            String fieldName = qname.getLocalPart();
            rsetRow[fieldMap.get(fieldName)] = attributes.get(qname);
          }
        }          
        fields = row.getField();            
        for (Field field : fields)
        {
          String fieldName = field.getName();
          rsetRow[fieldMap.get(fieldName)] = field.getValue();
        }
      }
      String rsetName = resultSet.getName();
      // Result sets are keyed by name, so a duplicate name replaces the earlier array.
      mapResultSets.put(rsetName,rset);
 
    }    
    List<OptionList> optLists = container.getOptionList();
    for (OptionList optList : optLists)
    {
      if (mapOptLists == null)
        mapOptLists = getOrCreateMap(map, OPTION_LIST_KEY);
      // The option list is stored under its list name as the value returned by getOption.
      mapOptLists.put(optList.getName(),optList.getOption().toArray(new String[0]));
    }
  }
  
  /**
   * Returns the nested map stored under key, inserting an empty HashMap on first use so that later
   * callers add to the same map. The unchecked cast expects any existing value under key to be a
   * Map.
   */
  private static Map<String,Object> getOrCreateMap(Map<String,Object> map, String key)
  {
    Map<String, Object> ret = (Map<String, Object>)map.get(key);
    if (ret == null)
    {
      ret = new HashMap<String,Object>();
      map.put(key,ret);
    }
    return ret;
  }

  /**
   * Converts a map extracted from an IdcWebService SOAP call into a {@link Generic} instance.
   */
  public static Generic convertMapToGeneric(Map<String, Object> map)
  {
    Generic generic = new Generic();
    Service service = new Service();
    Service.Document document = new Service.Document();
    List<Field> fields = null;
    List<File> files = null;
    List<OptionList> optLists = null;
    List<ResultSet> resultSets = null;
    generic.setService(service);
    service.setDocument(document);
    // The service name is set here, and because it is a String it is also added again as an
    // ordinary field by the loop below.
    service.setIdcService((String)map.get("IdcService"));
    // Any String value becomes a field. Other values are used only under the three reserved keys,
    // and values under any other key are ignored.
    for (String key : map.keySet())
    {
      Object val = map.get(key);
      if (val == null)
        continue;
      if (val instanceof String)
      {
        if (fields == null)
          fields = document.getField();
        Field field = new Field();
        field.setName(key);
        field.setValue((String)val);
        fields.add(field);
      }
      else if (key.equals(RESULT_SET_KEY))
      {
        if (resultSets == null)
          resultSets = document.getResultSet();
        Map<String,Object> rsetData = (Map<String, Object>)val;
        for (String rsetName : rsetData.keySet())
        {
          ResultSet genRset = new ResultSet();
          genRset.setName(rsetName);
          List<Row> rows = genRset.getRow();
          String[][] rset = (String[][])rsetData.get(rsetName);              
          {
            // rset needs at least a header row: row 0 supplies the column names, and each later
            // row becomes a Row of fields named by column position. For example,
            // {{"a","b"},{"1","2"}} gives one Row with a=1 and b=2.
            String cols[] = rset[0];
            for (int rowIndex = 1; rowIndex < rset.length; rowIndex++)
            {
              Row genRow = new Row();
              List<Field> rowData = genRow.getField();
              String[] row = rset[rowIndex];
              for (int colIndex = 0; colIndex < row.length; colIndex++)
              {                    
                Field cell = new Field();
                cell.setName(cols[colIndex]);
                cell.setValue(row[colIndex]);
                rowData.add(cell);
              }
              rows.add(genRow);
            }
          }        
          resultSets.add(genRset);
        }
      }
      else if (key.equals(OPTION_LIST_KEY))
      {
        if (optLists == null)
          optLists = document.getOptionList();
        Map<String,Object> lists = (Map<String, Object>)val;
        for (String optListName : lists.keySet())
        {
          OptionList optList = new OptionList();
          optList.setName(optListName);
          List<String> options = optList.getOption();
          // The option values for each list name are expected here as a String[].
          options.addAll(Arrays.asList((String[])lists.get(optListName)));
          optLists.add(optList);
        }
      }
      else if (key.equals(STREAMS_KEY))
      {
        if (files == null)
          files = document.getFile();
        Map<String,Object> streams = (Map<String, Object>)val;
        for (String fileName : streams.keySet())
        {
          File f = new File();
          f.setHref(fileName);
          // Reads the two-element layout written by convertGenericToMap: the InputStream at index
          // 0 and the file name at index 1.
          Object[] data = (Object[])streams.get(fileName);
          f.setName((String)data[1]);
          // SharedObjects is loaded through the class loader of the wrapper registered under
          // s_webKey. If loading fails, the trace is printed and envClass stays null.
          Object wrapper = WebServiceUtils.getIntegrateWrapper(s_webKey);
          Class wrapperClass = wrapper.getClass();
          ClassLoader classLoader = wrapperClass.getClassLoader();
          Class envClass = null;
          try
          {
            envClass = classLoader.loadClass("zendatra.shared.SharedObjects");
          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
          // Reads the UseMemoryBasedDataSource setting through ClassHelperUtils, passing false as
          // the last argument; a null result is treated as false below.
          Boolean useMemoryBasedDataSource = (Boolean)ClassHelperUtils.executeStaticMethodSuppressException(
                  envClass, "getEnvValueAsBoolean",
                  "UseMemoryBasedDataSource", false);
          DataSource dataSource = null;
          try
          {
            // When the flag is true, ByteArrayDataSource reads the whole stream into memory at
            // construction. Otherwise InputStreamDataSource wraps the stream.
            if (useMemoryBasedDataSource != null && useMemoryBasedDataSource)
            {
              dataSource = new ByteArrayDataSource((InputStream)data[0],"application/octet-stream");
            }
            else
            {
              dataSource = new InputStreamDataSource((InputStream)data[0],"application/octet-stream");
            }
          }
          catch (IOException e)
          {
            e.printStackTrace();
            throw new UncheckedIOException(e);
          }
          DataHandler dh = new DataHandler(dataSource);
          f.setContents(dh);
          files.add(f);
        }
      }
    }
    return generic;
  }

  /**
   * Key handed to WebServiceUtils.getIntegrateWrapper when file data sources are built; being
   * static, it is shared by every caller of this class.
   */
  public static String s_webKey = null;
  
  public static void setWebKey(String webKey)
  {
    s_webKey = webKey;
  }

  /**
   * Retrieves the list of {@link File} instances referred to in a {@link Service.Document} instance.
   */
  public static List<File> getFiles(Generic generic)
  {
    // Walks from generic to service to document and returns an empty immutable list as soon as any
    // link is null, so callers can loop without null checks.
    List<File> files = null;
    if (generic != null)
    {
      Service service = generic.getService();
      if (service != null)
      {
        Service.Document document = service.getDocument();
        if (document != null)
          files = document.getFile();
      }
    }
    if (files == null)
      files = Collections.emptyList();
    return files;
  }

  /**
   * Set by the static initializer only when the streaming data handler class can be loaded.
   * Otherwise both fields stay null and closeFiles skips disposal.
   */
  private static Class s_mimeClass = null;
  private static Method s_mimeClassDisposeMethod = null;
  
  static {
    try
    {
      // The class is looked up by name, so this class still loads without it; any Throwable,
      // including linkage errors, leaves both fields null.
      s_mimeClass = Class.forName("oracle.j2ee.ws.saaj.util.mime.StreamingDataHandler");
      if (s_mimeClass != null)
      {
        s_mimeClassDisposeMethod = s_mimeClass.getMethod("dispose");
      }
    }
    catch (Throwable t)
    {
      // streaming data handler not available; nothing to dispose
    }
    
  }
  /**
   * Closes all streams associated with the files in the given {@link Generic} instance.
   */
  public static void closeFiles(Generic generic)
  {
    // Each file's stream is read to its end, closed, and then disposed if its handler is of the
    // streaming type. IOExceptions are swallowed so one bad file does not stop the rest.
    for (File f : getFiles(generic))
    {
      DataHandler dh = f.getContents();
      InputStream in = null;
      try
      {
        in = dh == null ? null : dh.getInputStream();
        if (in != null)
        {
          // drain the stream before closing it
          int n = 0;
          try
          {
            n = in.read();
            // Each turn reads one byte to detect end of stream (-1) and then skips up to 65536
            // bytes.
            while (n >= 0)
            {
              in.skip(65536);
              n = in.read();
            }
          }
          catch (IOException ioe)
          {
          }
          try
          {
            in.close();
          }
          catch (IOException ioe)
          {
          }
        }
      }
      catch (IOException ioe)
      {
      }
      // Disposal runs whether or not the stream could be opened or read.
      if (dh != null && s_mimeClass != null && s_mimeClass.isInstance(dh))
      {
        if (s_mimeClassDisposeMethod != null)
        {
          try
          {
            s_mimeClassDisposeMethod.invoke(dh);
          }
          catch (IllegalAccessException iae)
          {
            iae.printStackTrace();
          }
          catch (InvocationTargetException ite)
          {

            ite.printStackTrace();
          }
        }
      }
    }
  }


  /**
   * Returns a fixed release and revision string; arg is not read.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 158095 $";
  }

}
