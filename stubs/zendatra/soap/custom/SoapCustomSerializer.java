/*
 * Stand-in of the host server core: writes the WSDL of each custom WSDL definition
 * (SoapCustomUtils) to WEBLAYOUT/groups/secure/wsdl/custom/<name>.wsdl: its complex types, and a
 * request and response message and an operation for each service, bound as document-style SOAP
 * to the server's CGI address.
 */
package zendatra.soap.custom;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;
import zendatra.server.DirectoryLocator;

public class SoapCustomSerializer
{
  /** The types an element may have besides the data lists (d:) and complex types (c:). */
  public static Vector m_elementDataTypeList = new Vector(Arrays.asList("field:string", "field:int", "field:date",
    "field:boolean", "resultset"));

  public void init() throws ServiceException
  {
    File dir = new File(DirectoryLocator.getWebGroupRootDirectory("secure") + "wsdl/custom/");
    dir.mkdirs();
    DataResultSet wsdls = SoapCustomUtils.getWsdlList();
    for (wsdls.first(); wsdls.isRowPresent(); wsdls.next())
    {
      String wsdl = wsdls.getStringValue(0);
      try
      {
        Files.write(new File(dir, wsdl + ".wsdl").toPath(), wsdl(wsdl).getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
        throw new ServiceException(e, "!csSoapWsdlWriteError," + wsdl);
      }
    }
  }

  static String type(String elementType)
  {
    if (elementType.startsWith("c:"))
    {
      return "tns:" + elementType.substring(2);
    }
    return elementType.equals("field:int") ? "xsd:int" : elementType.equals("field:boolean") ? "xsd:boolean"
      : elementType.equals("field:date") ? "xsd:dateTime" : "xsd:string";
  }

  static void sequence(StringBuilder out, DataResultSet elements)
  {
    out.append("<xsd:sequence>");
    for (elements.first(); elements.isRowPresent(); elements.next())
    {
      String name = elements.getStringValueByName("elementName");
      String type = elements.getStringValueByName("elementType");
      out.append("<xsd:element name=\"").append(name).append("\" type=\"").append(type(type == null ? "" : type))
        .append("\" minOccurs=\"0\"/>");
    }
    out.append("</xsd:sequence>");
  }

  String wsdl(String wsdl) throws ServiceException
  {
    String ns = "http://www.oracle.com/" + wsdl + "/";
    StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<definitions name=\"" + wsdl
      + "\" targetNamespace=\"" + ns + "\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:tns=\"" + ns
      + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\">\n"
      + "<types><xsd:schema targetNamespace=\"" + ns + "\">");
    DataResultSet types = SoapCustomUtils.getComplexTypeList(wsdl);
    for (types.first(); types.isRowPresent(); types.next())
    {
      String name = types.getStringValueByName("complexName");
      out.append("<xsd:complexType name=\"").append(name).append("\">");
      sequence(out, SoapCustomUtils.getComplexTypeElements(wsdl, name));
      out.append("</xsd:complexType>");
    }
    DataResultSet services = SoapCustomUtils.getServiceList(wsdl);
    for (services.first(); services.isRowPresent(); services.next())
    {
      String name = services.getStringValueByName("serviceName");
      for (boolean request : new boolean[] {true, false})
      {
        out.append("<xsd:element name=\"").append(name).append(request ? "" : "Response").append("\"><xsd:complexType>");
        sequence(out, SoapCustomUtils.getServiceElements(wsdl, name, request));
        out.append("</xsd:complexType></xsd:element>");
      }
    }
    out.append("</xsd:schema></types>\n");
    StringBuilder ops = new StringBuilder();
    StringBuilder bindings = new StringBuilder();
    for (services.first(); services.isRowPresent(); services.next())
    {
      String name = services.getStringValueByName("serviceName");
      out.append("<message name=\"").append(name).append("SoapIn\"><part name=\"parameters\" element=\"tns:").append(name)
        .append("\"/></message><message name=\"").append(name).append("SoapOut\"><part name=\"parameters\" element=\"tns:")
        .append(name).append("Response\"/></message>\n");
      ops.append("<operation name=\"").append(name).append("\"><input message=\"tns:").append(name)
        .append("SoapIn\"/><output message=\"tns:").append(name).append("SoapOut\"/></operation>");
      bindings.append("<operation name=\"").append(name).append("\"><soap:operation soapAction=\"").append(ns)
        .append(name).append("\"/><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>");
    }
    out.append("<portType name=\"").append(wsdl).append("Soap\">").append(ops).append("</portType>\n");
    out.append("<binding name=\"").append(wsdl).append("Soap\" type=\"tns:").append(wsdl).append("Soap\">")
      .append("<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/>").append(bindings)
      .append("</binding>\n<service name=\"").append(wsdl).append("\"><port name=\"").append(wsdl)
      .append("Soap\" binding=\"tns:").append(wsdl).append("Soap\"><soap:address location=\"")
      .append(DirectoryLocator.getCgiWebUrl(true)).append("\"/></port></service>\n</definitions>\n");
    return out.toString();
  }
}
