/*
 * Stand-in of the host server core: the custom SOAP definitions of the server: data lists, and
 * WSDLs with their complex types and services, each with its elements. An object is a file
 * DATA/soap/custom/<kind path>/<name>.hda: its local data the object's fields (those its kind's
 * prefix starts, and the names of its parents), its result sets the elements (ElementSet, and
 * for a service RequestElements and ResponseElements).
 */
package zendatra.soap.custom;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

public class SoapCustomUtils
{
  /** The columns of an empty element set. */
  public static final String[] ELEMENT_COLUMNS = {"elementName", "elementType"};

  static String root()
  {
    return DirectoryLocator.getAppDataDirectory() + "soap/custom/";
  }

  static String dataListDir()
  {
    return root() + "datalists/";
  }

  static String wsdlDir(String wsdl)
  {
    return root() + "wsdls/" + wsdl + "/";
  }

  static File file(String dir, String name)
  {
    return new File(dir, name + ".hda");
  }

  static DataBinder read(String dir, String name, boolean mustExist) throws ServiceException
  {
    if (!file(dir, name).isFile())
    {
      if (mustExist)
      {
        throw new ServiceException("!csSoapObjectNotFound," + name);
      }
      return null;
    }
    return ResourceUtils.readDataBinder(dir, name + ".hda");
  }

  static void write(String dir, String name, DataBinder data) throws ServiceException
  {
    FileUtils.checkOrCreateDirectory(dir, 3);
    ResourceUtils.serializeDataBinder(dir, name + ".hda", data, true, false);
  }

  /** The object's fields of the request: those the prefixes start. */
  static Properties fields(Properties request, String... prefixes)
  {
    Properties props = new Properties();
    for (String key : request.stringPropertyNames())
    {
      for (String prefix : prefixes)
      {
        if (key.startsWith(prefix))
        {
          props.put(key, request.getProperty(key));
        }
      }
    }
    return props;
  }

  /** Adds (the object must be new) or updates (it must exist) the object's fields. */
  static void save(String dir, String name, Properties request, boolean isAdd, String... prefixes)
    throws ServiceException
  {
    DataBinder data = read(dir, name, !isAdd);
    if (isAdd && data != null)
    {
      throw new ServiceException("!csSoapObjectExists," + name);
    }
    data = (data == null) ? new DataBinder() : data;
    data.getLocalData().putAll(fields(request, prefixes));
    write(dir, name, data);
  }

  /** The objects of the directory, a row each, the columns all their fields. */
  static DataResultSet list(String dir) throws ServiceException
  {
    String[] names = new File(dir).list((d, n) -> n.endsWith(".hda"));
    names = (names == null) ? new String[0] : names;
    Arrays.sort(names);
    Vector<Properties> rows = new Vector<>();
    TreeSet<String> columns = new TreeSet<>();
    for (String n : names)
    {
      Properties props = read(dir, n.substring(0, n.length() - 4), true).getLocalData();
      rows.add(props);
      columns.addAll(props.stringPropertyNames());
    }
    DataResultSet drset = new DataResultSet(columns.toArray(new String[0]));
    for (Properties props : rows)
    {
      Vector row = new Vector();
      for (String c : columns)
      {
        row.add(props.getProperty(c, ""));
      }
      drset.addRow(row);
    }
    return drset;
  }

  static DataResultSet elements(String dir, String name, String rsetName) throws ServiceException
  {
    ResultSet rset = read(dir, name, true).getResultSet(rsetName);
    DataResultSet drset = new DataResultSet(ELEMENT_COLUMNS);
    if (rset != null)
    {
      drset = new DataResultSet();
      drset.copy(rset);
    }
    return drset;
  }

  /** Keeps the request's ElementSet as the object's elements of that name. */
  static void saveElements(String dir, String name, DataBinder request, String rsetName) throws ServiceException
  {
    DataBinder data = read(dir, name, true);
    ResultSet rset = request.getResultSet("ElementSet");
    DataResultSet drset = new DataResultSet(ELEMENT_COLUMNS);
    if (rset != null)
    {
      drset = new DataResultSet();
      drset.copy(rset);
    }
    data.addResultSet(rsetName, drset);
    write(dir, name, data);
  }

  static void delete(String dir, String name) throws ServiceException
  {
    if (!file(dir, name).delete())
    {
      throw new ServiceException("!csSoapObjectNotFound," + name);
    }
  }

  public static DataResultSet getDataLists() throws ServiceException
  {
    DataResultSet drset = list(dataListDir());
    return (drset.getNumFields() == 0) ? new DataResultSet(new String[] {"dataListName"}) : drset;
  }

  public static Properties getDataListInfo(String name) throws ServiceException
  {
    return read(dataListDir(), name, true).getLocalData();
  }

  public static void addDataList(Properties request) throws ServiceException
  {
    save(dataListDir(), request.getProperty("dataListName"), request, true, "dataList");
  }

  public static void updateDataListInfo(Properties request) throws ServiceException
  {
    save(dataListDir(), request.getProperty("dataListName"), request, false, "dataList");
  }

  public static void deleteDataList(String name) throws ServiceException
  {
    delete(dataListDir(), name);
  }

  public static DataResultSet getDataListElements(String name) throws ServiceException
  {
    return elements(dataListDir(), name, "ElementSet");
  }

  public static void updateDataListElements(DataBinder request, String name) throws ServiceException
  {
    saveElements(dataListDir(), name, request, "ElementSet");
  }

  public static DataResultSet getWsdlList() throws ServiceException
  {
    DataResultSet drset = new DataResultSet(new String[] {"wsdlName"});
    String[] names = new File(root() + "wsdls/").list();
    names = (names == null) ? new String[0] : names;
    Arrays.sort(names);
    for (String n : names)
    {
      drset.addRow(new Vector(Arrays.asList(n)));
    }
    return drset;
  }

  public static Properties getWsdlInfo(String wsdl) throws ServiceException
  {
    return read(wsdlDir(wsdl), "wsdl", true).getLocalData();
  }

  public static void addWsdl(Properties request) throws ServiceException
  {
    save(wsdlDir(request.getProperty("wsdlName")), "wsdl", request, true, "wsdl");
  }

  public static void updateWsdlInfo(Properties request) throws ServiceException
  {
    save(wsdlDir(request.getProperty("wsdlName")), "wsdl", request, false, "wsdl");
  }

  public static void deleteWsdl(String wsdl) throws ServiceException
  {
    getWsdlInfo(wsdl);
    FileUtils.deleteDirectory(new File(wsdlDir(wsdl)), true);
  }

  public static Properties getComplexTypeInfo(String wsdl, String name) throws ServiceException
  {
    return read(wsdlDir(wsdl) + "complex/", name, true).getLocalData();
  }

  public static DataResultSet getComplexTypeList(String wsdl) throws ServiceException
  {
    getWsdlInfo(wsdl);
    DataResultSet drset = list(wsdlDir(wsdl) + "complex/");
    return (drset.getNumFields() == 0) ? new DataResultSet(new String[] {"complexName", "complexType"}) : drset;
  }

  public static void addComplexType(Properties request) throws ServiceException
  {
    getWsdlInfo(request.getProperty("wsdlName"));
    save(wsdlDir(request.getProperty("wsdlName")) + "complex/", request.getProperty("complexName"), request, true,
      "wsdlName", "complex");
  }

  public static void updateComplexTypeInfo(Properties request) throws ServiceException
  {
    save(wsdlDir(request.getProperty("wsdlName")) + "complex/", request.getProperty("complexName"), request, false,
      "wsdlName", "complex");
  }

  public static void deleteComplexType(String wsdl, String name) throws ServiceException
  {
    delete(wsdlDir(wsdl) + "complex/", name);
  }

  public static DataResultSet getComplexTypeElements(String wsdl, String name) throws ServiceException
  {
    return elements(wsdlDir(wsdl) + "complex/", name, "ElementSet");
  }

  public static void updateComplexTypeElements(DataBinder request, String wsdl, String name) throws ServiceException
  {
    saveElements(wsdlDir(wsdl) + "complex/", name, request, "ElementSet");
  }

  public static DataResultSet getServiceList(String wsdl) throws ServiceException
  {
    getWsdlInfo(wsdl);
    DataResultSet drset = list(wsdlDir(wsdl) + "services/");
    return (drset.getNumFields() == 0) ? new DataResultSet(new String[] {"serviceName", "idcServiceName"}) : drset;
  }

  public static Properties getServiceInfo(String wsdl, String name) throws ServiceException
  {
    return read(wsdlDir(wsdl) + "services/", name, true).getLocalData();
  }

  public static void addService(Properties request) throws ServiceException
  {
    getWsdlInfo(request.getProperty("wsdlName"));
    save(wsdlDir(request.getProperty("wsdlName")) + "services/", request.getProperty("serviceName"), request, true,
      "wsdlName", "service", "idcServiceName");
  }

  public static void updateServiceInfo(Properties request) throws ServiceException
  {
    save(wsdlDir(request.getProperty("wsdlName")) + "services/", request.getProperty("serviceName"), request, false,
      "wsdlName", "service", "idcServiceName");
  }

  public static void deleteService(String wsdl, String name) throws ServiceException
  {
    delete(wsdlDir(wsdl) + "services/", name);
  }

  public static DataResultSet getServiceElements(String wsdl, String name, boolean isRequest) throws ServiceException
  {
    return elements(wsdlDir(wsdl) + "services/", name, isRequest ? "RequestElements" : "ResponseElements");
  }

  public static void updateServiceParameters(DataBinder request, String wsdl, String name, boolean isRequest)
    throws ServiceException
  {
    saveElements(wsdlDir(wsdl) + "services/", name, request, isRequest ? "RequestElements" : "ResponseElements");
  }
}
