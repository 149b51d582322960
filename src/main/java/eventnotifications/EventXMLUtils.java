/*
 * Serializes event data held in a DataBinder into an XML document with StAX, and validates an XML
 * stream against an XSD file. generateEventXML walks the fixed list of result set names in order.
 * It writes a WCCEventNotifications root and one typed element for each non-empty set, each
 * holding Attribute entries with a Name and a Value. Both methods log errors under
 * EventNotifications instead of throwing them: generation leaves whatever was written in the
 * stream, and validation reports the outcome as a boolean.
 */
package eventnotifications;

import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

public class EventXMLUtils
{
  /**
   * Namespace of the root element and of the start elements written by generateEventXML.
   */
  public static final String NAMESPACE = "http://xmlns.oracle.com/webcenter/content/eventnotifications";

  /**
   * Result set names read from the binder, in the order their elements appear in the output, so
   * ConfigInfo always comes first.
   */
  public static final String[] XML_RESULTSETS = { "ConfigInfo", "EventItemInfo",
      "EventChildInfo" };

  /**
   * This method is used to generate XML event for the defined resultsets.
   */
  public static void generateEventXML(DataBinder xmlBinder, ByteArrayOutputStream baos)
  {
    XMLEventWriter writer = null;
    OutputStream stream = baos;
    try
    {
      XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
      XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
      // With namespace repairing on, the writer adds the namespace declarations the elements need
      // by itself.
      outputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", true);
      
      writer = outputFactory.createXMLEventWriter(stream);
      StartDocument startDocument = xmlEventFactory.createStartDocument("UTF-8", "1.0");
      writer.add(startDocument);

      StartElement startElement = xmlEventFactory.createStartElement("", NAMESPACE,
          "WCCEventNotifications");      
      writer.add(startElement);

      writer.setDefaultNamespace(NAMESPACE);

      for (String rsetName : XML_RESULTSETS)
      {
        // Copy the result set to DataResultSet for getting the row values
        ResultSet rset = xmlBinder.getResultSet(rsetName);
        // The type check and the attribute values below are read through this copy, by column name
        // and by column index.
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);

        // An empty result set produces no element at all, so the output may hold only the root.
        if (!drset.isEmpty())
        {
          String rsetType = null;
          // Identifying the type of data to be generated in XML
          if (rsetName.equalsIgnoreCase("ConfigInfo"))
          {
            rsetType = "ConfigInfo";
          }
          else if ("1".equalsIgnoreCase(drset
              .getStringValueByName("itemType")))
          {
            // Folder items are written as FolderInfo
            rsetType = "FolderInfo";
          }
          else
          {
            // Other items are written as ContentInfo
            rsetType = "ContentInfo";
          }
          StartElement departStartElement = xmlEventFactory.createStartElement("",
              NAMESPACE, rsetType);
          writer.add(departStartElement);
          // numRows holds the field count, so the loop emits one Attribute per column, pairing the
          // column name with that column's value. Example: a ConfigInfo set with columns a and b
          // yields two Attribute elements, Name a with its value, then Name b with its value.
          int numRows = drset.getNumFields();
          for (int index = 0; index < numRows; index++)
          {
            StartElement fieldStartElement = xmlEventFactory.createStartElement("", 
                NAMESPACE, "Attribute");            
            writer.add(fieldStartElement);

            StartElement fieldNameStartElement = 
                xmlEventFactory.createStartElement("", NAMESPACE, "Name");
            writer.add(fieldNameStartElement);

            // The writer escapes Characters events, so names or values containing < or & stay
            // well-formed text.
            Characters fieldNameStart = xmlEventFactory.createCharacters(drset.getFieldName(index));
            writer.add(fieldNameStart);

            EndElement fieldNameEndElement = xmlEventFactory.createEndElement("",
                "http://xmlns.oracle.com/webcenter/content/eventnotifications", "Name");
            writer.add(fieldNameEndElement);

            StartElement fieldValueStartElement = xmlEventFactory.createStartElement("",
                "http://xmlns.oracle.com/webcenter/content/eventnotifications", "Value");
            writer.add(fieldValueStartElement);

            Characters fieldValueStart = xmlEventFactory.createCharacters(drset.getStringValue(index));
            writer.add(fieldValueStart);

            EndElement fieldValueEndElement = xmlEventFactory.createEndElement("",
                "http://xmlns.oracle.com/webcenter/content/eventnotifications", "Value");
            writer.add(fieldValueEndElement);

            EndElement fieldEndElement = xmlEventFactory.createEndElement("",
                "http://xmlns.oracle.com/webcenter/content/eventnotifications", "Attribute");
            writer.add(fieldEndElement);
          }
          EndElement rsetEndElement = xmlEventFactory.createEndElement("", "",
              rsetType);
          writer.add(rsetEndElement);
        }
      }
      EndDocument endDocument = xmlEventFactory.createEndDocument();
      writer.add(endDocument);
      // Pushes any buffered events into baos before the streams are closed.
      writer.flush();
    }
    catch (Exception e)
    {
      // The failure is only logged, so the caller gets no signal and baos may hold a partial
      // document.
      Report.error("EventNotifications" , "generateEventXML - Unable to generate event", e);
    }
    finally
    {
      // Closing runs even after a failure. Closing a ByteArrayOutputStream has no effect, so the
      // caller can still read its bytes, and a close error is logged with the same message as a
      // generation error.
      try
      {
        if (writer != null)
        {
          writer.close();
        }
        if (stream != null)
        {
          stream.close();
        }
      }
      catch (Exception e)
      {
        Report.error("EventNotifications" , "generateEventXML - Unable to generate event", e);
      }
    }    
  }

  /**
   * Validates XML wrt to Schema
   */
  public static boolean validateXMLSchema(String xsdPath, InputStream is)
  {
    // The schema is compiled from xsdPath on every call before the whole stream is validated. Any
    // failure returns false after logging, whether the schema file is missing or invalid, the
    // stream is unreadable, or the document breaks the schema.
    try
    {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      Schema schema = factory.newSchema(new File(xsdPath));
      Validator validator = schema.newValidator();
      // Do not resolve external DTDs or entities of the validated document
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.validate(new StreamSource(is));
    }
    catch (Exception e)
    {
      Report.error("EventNotifications" , "validateXMLSchema - XML schema validation failed", e);
      return false;
    }
    return true;
  }

  public static Object idcVersionInfo(Object object)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120712 $";
  }
}
