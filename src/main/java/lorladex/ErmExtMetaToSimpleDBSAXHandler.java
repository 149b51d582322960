/*
 * SAX handler that turns an XML metadata document into rows of a SimpleDBResultSet. For sources
 * other than CS and Physical, the constructor loads a map from external to internal field names
 * and a list of custom field names. It then registers default columns. Each item element starts a
 * row map, and each child element is renamed, added as a column on first sight and has its text
 * collected. The end of an item adds pKey and dSource and appends the row. The skipNextChars flag
 * drops the first character callback after metadata or item starts and after every end tag.
 */
package lorladex;

import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import norrano.SimpleDBResultSet;

/******************************************************************************************
* This class parses external metadata XML and stores the items as rows in a
* SimpleDBResultSet.
******************************************************************************************/
public class ErmExtMetaToSimpleDBSAXHandler extends DefaultHandler
{
  private SimpleDBResultSet m_sdbrs = null;
  private String m_sourceName = null;
  private HashMap<String, String> rowMap = null;
  private String key = null;
  private StringBuilder value = null;
  private boolean skipNextChars = false;
  private ArrayList<String> columns = new ArrayList<String>();
  /**
   * Maps an external element name to its internal field name; a dLongName target is stored as
   * dDocName.
   */
  private HashMap<String, String> extFieldMap = new HashMap<String, String>();
  private ArrayList<String> extCustomFields = new ArrayList<String>();

  public ErmExtMetaToSimpleDBSAXHandler(SimpleDBResultSet sdbrs, String sourceName)
  {
    m_sdbrs = sdbrs;
    m_sourceName = sourceName;

    // CS and Physical sources load no map or custom list, so their element names are used
    // unchanged.
    if(!sourceName.equalsIgnoreCase("CS") && !sourceName.equalsIgnoreCase("Physical"))
    {
      // Load external to internal field name map.
      DataResultSet drs = SharedObjects.getTable(sourceName + "Map");
      drs.first();
      while(drs.isRowPresent())
      {
        String rmField = drs.getStringValueByName("rmField");
        String extField = drs.getStringValueByName("externalField");
        if (rmField.equals("dLongName"))
          rmField = "dDocName";
        extFieldMap.put(extField, rmField);
        drs.next();
      }

      // Load custom field names.
      drs = SharedObjects.getTable(sourceName + "CustomMetaDefinition");
      if(drs != null) {
        drs.first();
        while(drs.isRowPresent()) {
          String dName = drs.getStringValueByName("dName");
          extCustomFields.add(dName);
          drs.next();
        }
      }
    }

    // Add default fields
    String[] defCols = new String[] {
      "pKey","dSource","dDocName","dDocTitle","dCreateDate",
      "dDocAuthor"};
    Vector fields = ResultSetUtils.createFieldInfo(defCols, 0);
    m_sdbrs.mergeFieldsWithFlags(fields,0);

    for(String col : defCols)
      columns.add(col);
    // Field names already in the result set are recorded as known columns so they are not appended
    // again.
    String [] oldFieldList = ResultSetUtils.getFieldListAsStringArray(m_sdbrs);

    // Add old columns
    if(oldFieldList != null && oldFieldList.length > 0)
    {
      for(String field : oldFieldList)
        columns.add(field);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    if (localName.equalsIgnoreCase("metadata"))
    {
      // The whitespace callback that follows this tag is dropped.
      skipNextChars = true; // Don't accumulate white space from between tags
    }
    else if(localName.equalsIgnoreCase("item"))
    {
      rowMap = new HashMap<String, String>();
      skipNextChars = true;
    }
    else
    {
      // get the mapped field name from the metadata
      String fieldName = extFieldMap.get(localName);
      // Unmapped names become the x-prefixed custom field when listed; otherwise the element name
      // is kept. For example, Owner becomes xOwner only if xOwner is a custom field.
      if(fieldName == null) {
        // check for a custom field name
        String testName = "x" + localName;
        if(extCustomFields.contains("x" + localName))
        {
          fieldName = testName;
        }
        else {
          fieldName = localName;
        }
      }

      // A field seen for the first time is appended as a column before any row uses it.
      if (!columns.contains(fieldName))
      {
        String[] newColumn = {fieldName};
        Vector field = ResultSetUtils.createFieldInfo(newColumn, 0);
        m_sdbrs.appendFields(field);
        columns.add(fieldName);
      }
      key = fieldName;

      // A fresh buffer per element, because its text may arrive over several characters calls.
      value = new StringBuilder();
      skipNextChars = false;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    // Drops exactly one callback, the whitespace after a structural tag.
    if (skipNextChars)
    {
      skipNextChars = false;
      return;
    }

    for (int i = start; i < start+length; i++)
    {
      value.append(ch[i]);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
  {
    if(localName.equalsIgnoreCase("metadata"))
    {
      //we're done
    }
    else
    {
      if(localName.equalsIgnoreCase("item"))
      {
        // build pKey from dDocName and metadata source
        rowMap.put("pKey", m_sourceName + rowMap.get("dDocName"));

        // set the metadata source of the row
        rowMap.put("dSource", m_sourceName);

        m_sdbrs.addRow(rowMap);
      }
      else {
        // Stores the collected text under the mapped field name for the current item.
        rowMap.put(key, value.toString());
      }
    }
    // Set after every end tag so the whitespace before the next tag is dropped.
    skipNextChars = true;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,"
          +"releaseRevision=$Rev$";
  }
}
