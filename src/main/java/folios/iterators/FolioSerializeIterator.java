/*
 * Writes a folio as an XML document to the IdcAppendable given in the options, one element per
 * node. The walk must call beginNode and endNode in nested order. beginNode opens a node's
 * element, writes its properties and opens its children, and endNode closes both, so the tags nest
 * in the same order as the calls. The depth 1 node also opens and closes the root folio element,
 * which holds the root's xcst: properties and, when doOutputHistory is set, the change history.
 * With doNested, items whose dFormat is text/xcsr are written as node elements, so nested folios
 * look like inner nodes.
 */
package folios.iterators;

import folios.FolioDataHelper;
import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.FileUtils;
import zendatra.common.IdcAppendable;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

public class FolioSerializeIterator implements FolioIteratorCallback
{
  /**
   * Target of all output, taken from outputAppendable in init; init must therefore run before any
   * node call.
   */
  IdcAppendable m_appendable = null;
  /**
   * Defaults to true here, but init sets it from doOutputHistory, which defaults to false.
   */
  boolean m_outputHistory = true;
  boolean m_doNested = false;
  Map m_options = null;

  /* (non-Javadoc)
   * @see folios.FolioIteratorCallback#init(zendatra.data.DataBinder, folios.FolioManager, java.util.Map)
   */
  public void init(DataBinder folio, FolioManager manager, Map options)
         throws DataException, ServiceException
  {
     m_options = options;
     m_outputHistory = StringUtils.convertToBool((String)options.get("doOutputHistory"), false);
     m_doNested = StringUtils.convertToBool((String)options.get("doNested"), false);
     m_appendable = (IdcAppendable)options.get("outputAppendable");
  }

  /* (non-Javadoc)
   * @see folios.FolioIteratorCallback#beginNode(int, java.lang.String, java.lang.String, zendatra.data.DataBinder)
   */
  public void beginNode(int depth, String id, String type, DataBinder folio)
      throws DataException, ServiceException
  {
     // The depth 1 node is the folio root, so the XML declaration and the root element are written
     // once, before its own element.
     if (depth == 1)
     {
        Enumeration e = folio.getLocalData().keys();
        m_appendable.append("<?xml version=\"1.0\" encoding=\""); 
        m_appendable.append(FileUtils.m_isoSystemEncoding); 
        m_appendable.append("\"?>\n<folio xmlns=\"http://miredex.com/cpd\">\n");
        m_appendable.append(" <properties>\n");

        // Only local keys beginning with xcst: become root properties, and their values are XML
        // escaped.
        while (e.hasMoreElements())
        {
           String key = (String)e.nextElement();
           if (key.startsWith("xcst:"))
           {
              m_appendable.append("  <property key=\"");
              m_appendable.append(key);
              m_appendable.append("\" value=\"");
              m_appendable.append(StringUtils.encodeXmlEscapeSequence(folio.getLocal(key)));
              m_appendable.append("\"/>\n");
           }
        }
        m_appendable.append(" </properties>\n");
        m_appendable.append(" <children>\n");
     }

     // Indentation is two spaces per level, so a depth 3 node is indented by six spaces; endNode
     // builds the same string so that closing tags line up.
     IdcStringBuilder whitespace = new IdcStringBuilder(depth * 3);
     int numSpaces = depth * 2;
     for (int i = 0; i < numSpaces; ++i)
        whitespace.append(" ");
     String depthStr = whitespace.toString();

     Map nodeProps = FolioDataHelper.getNodePropertiesRaw(folio, id);

     // if nesting folios, make the type of the nested folio the same as that of
     // the internal folio.
     String nodeType = type;
     // A nested folio is recognised by its dFormat of text/xcsr; endNode repeats the same test so
     // that the closing tag matches the opening one.
     if (m_doNested)
     {
        String dFormat = (String)nodeProps.get("xcsd:dFormat");
        boolean isFolio = (dFormat != null && dFormat.equals("text/xcsr"));
        nodeType = isFolio ? "node" : type;
     }

     m_appendable.append(depthStr);
     m_appendable.append('<');
     m_appendable.append(nodeType);
     m_appendable.append(" nodeId='");
     m_appendable.append(id);
     m_appendable.append("'>\n");
     m_appendable.append(depthStr);
     m_appendable.append(" <properties>\n");

     Enumeration e = Collections.enumeration(nodeProps.keySet());
     while (e.hasMoreElements())
     {
        String key = (String)e.nextElement();
        // nodeId is skipped because it is already written as an attribute; null and empty values
        // are also left out.
        if (key.equals("nodeId"))
           continue;
        String value = (String)nodeProps.get(key);
        if (value != null && value.length() > 0)
        {
           m_appendable.append(depthStr);
           m_appendable.append("  <property key=\"");
           m_appendable.append(key);
           m_appendable.append("\" value=\"");
           m_appendable.append(StringUtils.encodeXmlEscapeSequence(value));
           m_appendable.append("\"/>\n");
        }
     }
     m_appendable.append(depthStr);
     m_appendable.append(" </properties>\n");
     m_appendable.append(depthStr);
     m_appendable.append(" <children>\n");
  }

  /* (non-Javadoc)
   * @see folios.FolioIteratorCallback#endNode(int, java.lang.String, java.lang.String, zendatra.data.DataBinder)
   */
  public void endNode(int depth, String id, String type, DataBinder folio)
      throws DataException, ServiceException
  {

     Map nodeProps = FolioDataHelper.getNodePropertiesRaw(folio, id);
     String nodeType = type;
     if (m_doNested)
     {
        String dFormat = (String)nodeProps.get("xcsd:dFormat");
        boolean isFolio = (dFormat != null && dFormat.equals("text/xcsr"));
        nodeType = isFolio ? "node" : type;
     }

     IdcStringBuilder whitespace = new IdcStringBuilder(depth * 3);
     int numSpaces = depth * 2;
     for (int i = 0; i < numSpaces; ++i)
       whitespace.append(" ");
     String depthStr = whitespace.toString();

     m_appendable.append(depthStr);
     m_appendable.append(" </children>\n");
     m_appendable.append(depthStr);
     m_appendable.append("</");
     m_appendable.append(nodeType);
     m_appendable.append(">\n");

     // After the root node's element closes, the root children element and then the folio element
     // must be closed, with the history placed between them when requested.
     if (depth == 1)
     {
        if (m_outputHistory)
        {
           m_appendable.append(" </children>\n <edithistory>\n");
           DataResultSet histSet = FolioDataHelper.getChangeHistorySet(folio);

           // histSet is walked from its first row until no row is present.
           histSet.first();
           while (histSet.isRowPresent())
           {
              m_appendable.append(" <history ");
              // Each history row is written by column position: the first column, then a count
              // column, then that many further columns. For example, a count of 2 writes columns
              // 0, 1, 2 and 3, and a count that is not a number writes only the first two.
              FieldInfo[] fi = ResultSetUtils.createInfoList(histSet, null, false);
              m_appendable.append(fi[0].m_name);
              m_appendable.append("=\"");
              m_appendable.append(histSet.getStringValue(fi[0].m_index));
              m_appendable.append("\" ");

              m_appendable.append(fi[1].m_name);
              m_appendable.append("=\"");
              String strNumChanges = histSet.getStringValue(fi[1].m_index);
              m_appendable.append(strNumChanges);
              m_appendable.append("\" ");

              int numChanges = NumberUtils.parseInteger(strNumChanges, 0);
              for (int i = 0; i < numChanges; ++i)
              {
                 int index = i + 2;
                 m_appendable.append(fi[index].m_name);
                 m_appendable.append("=\"");
                 m_appendable.append(
                    StringUtils.encodeXmlEscapeSequence(histSet.getStringValue(fi[index].m_index)));
                 m_appendable.append("\" ");
              }
              m_appendable.append("/>\n");
              histSet.next();
           }
           m_appendable.append(" </edithistory>\n");
        }
        else
        {
           // close the root children element opened in beginNode
           m_appendable.append(" </children>\n");
        }
        m_appendable.append("</folio>");
     }
  }

  /* (non-Javadoc)
   * @see folios.FolioIteratorCallback#finish()
   */
  public void finish() throws DataException, ServiceException
  {
     // NIP.
  }

  public static Object idcVersionInfo(Object arg)
  {
     return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
  }

}
