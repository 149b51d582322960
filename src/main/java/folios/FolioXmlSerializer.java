/*
 * Converts folio data between XML and a DataBinder. Parsing hands the reader to ResourceContainer
 * and walks the resulting tree with parseNodes, which acts on each element's name with the
 * namespace removed. Node elements are registered through processNode, their properties elements
 * become rows in per-type __DATA_ result sets built by getDataSet, and edithistory entries are
 * added as changes. Writing runs a FolioIterator with a FolioSerializeIterator callback into an
 * in-memory buffer sized by estimateFolioBufferSize, then copies that buffer to the caller's
 * writer. init must run before parsing, because getDataSet reads the date field map that init
 * fills.
 */
package folios;

import folios.iterators.FolioSerializeIterator;

import zendatra.common.IdcAppendableWriter;
import zendatra.common.IdcCharArrayWriter;
import zendatra.common.ParseSyntaxException;
import zendatra.common.PropertiesTreeNode;
import zendatra.common.Report;
import zendatra.common.ResourceContainer;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/*
   A class that parses a folio from XML and capable of writing out a folio to XML.
   <br>It uses the ResourceContainer class to do its XML parsing.
*/
public class FolioXmlSerializer
{

  protected boolean m_isInitialized = false;
  protected FolioManager m_manager = null;
  /**
   * Keys are property names with the xcst: prefix; a non-null value marks that property as a date
   * column when getDataSet builds field info.
   */
  protected Map m_dateFields = null;

  /**
   * Initialization for the class
   */
  public void init(FolioManager manager)
  {
    m_manager = manager;
    m_dateFields = new HashMap();
    DataResultSet dataDefSet = SharedObjects.getTable("FolioDataDefinition");
    try
    {
      // Takes the FolioDataDefinition rows filtered for date fields and records each row's first
      // returned column under an xcst: prefix, so it can be matched against parsed property keys.
      String[][] table = ResultSetUtils.createFilteredStringTable(dataDefSet, new String[] { "fieldType", "id" }, "date");
      for (int i = 0; i < table.length; ++i)
      {
        m_dateFields.put("xcst:" + table[i][0], "1");
      }
    }
    catch (Exception ex)
    {
      // A failure is only logged; the map stays empty or partial, and the affected properties are
      // merged without the date type.
      Report.error("folios", "csCpdCannotExtractDateFields", ex);
    }
  }

  /**
   * Parse the XML data supplied by the reader
   * 
   * @param data the DataBinder to use when parsing the folio
   * @param reader the reader used to read in the XML data.
   * @throws IOException
   * @throws DataException
   */
  public void parseFolio(DataBinder data, Reader reader) throws IOException, DataException
  {
    // Prepares the binder's folio structure before parseNodes adds nodes and rows to it.
    FolioDataHelper.initFolio(data);
    try
    {
      ResourceContainer res = new ResourceContainer();
      res.parseAndAddXmlResources(reader, null);
      List nodes = res.getXmlNodes();
      long start = System.currentTimeMillis();
      // The whole document is already parsed into a tree; the walk starts with a null parent, so a
      // top-level element other than folio is added with no parent id.
      parseNodes(data, nodes, null);
      long stop = System.currentTimeMillis();
      if(Report.m_verbose)
      {
        // Elapsed milliseconds are integer-divided into whole seconds, so a 1500 ms parse is
        // reported as 1.
        Report.trace("folios", "Parse took " + (stop - start) / 1000, null);
      }
    }
    catch (ParseSyntaxException p)
    {
      // Syntax errors are rethrown as DataException, with the parse error as the cause.
      throw new DataException("csCpdFolioParseException", p);
    }
  }

  /**
   * Parse the specified nodes (DOM-style), recursively visiting all the
   * nodes.  
   * @param data the DataBinder to use when parsing the folio
   * @param nodes the list of current PropertiesTreeNodes
   * @param parent the parent of the current nodes list
   * @throws DataException
   */
  public void parseNodes(DataBinder data, List nodes, PropertiesTreeNode parent) throws DataException
  {
    int numNodes = nodes.size();
    for (int i = 0; i < numNodes; ++i)
    {
      PropertiesTreeNode subNode = (PropertiesTreeNode)nodes.get(i);
      if (getNodeName(subNode).equals("folio"))
      {
        // The folio element becomes the parent of its contents, which is how processNode spots the
        // root node and parseNodeProperties spots folio-level properties.
        parseNodes(data, subNode.m_subNodes, subNode);
      }
      else if (getNodeName(subNode).equals("edithistory"))
      {
        // History entries go straight to processHistoryNode and are neither recursed into nor
        // registered as nodes.
        int numHistoryItems = subNode.m_subNodes.size();
        for (int j = 0; j < numHistoryItems; ++j)
        {
          processHistoryNode(data, (PropertiesTreeNode)subNode.m_subNodes.elementAt(j));
        }
      }
      else if (getNodeName(subNode).equals("properties"))
      {
        // The properties belong to the enclosing element, not to the properties element itself.
        parseNodeProperties(data, subNode, parent);
      }
      else if (getNodeName(subNode).equals("children"))
      {
        // A children wrapper is transparent: its contents keep the current parent, so they link to
        // the node that owns the wrapper.
        parseNodes(data, subNode.m_subNodes, parent);
      }
      else
      {
        // processNode runs before the recursion so that getNodeId has settled this node's id (a
        // generated one is stored under nodeId) before any nested properties element reads it.
        // Example: for slot containing properties, the slot gets its id first, then the properties
        // row is keyed by that id.
        processNode(data, subNode, parent);
        parseNodes(data, subNode.m_subNodes, subNode);
      }
    }
  }

  /**
   * Parse the properties in the PropertiesTreeNode object passed in.
   * 
   * @param data the DataBinder to use when parsing the folio
   * @param node current PropertiesTreeNode
   * @param parentNode the parent of this PropertiesTreeNode
   * @throws DataException
   */
  protected void parseNodeProperties(DataBinder data, PropertiesTreeNode node, PropertiesTreeNode parentNode) throws DataException
  {
    // Each sub-element contributes one key/value pair taken from its key and value attributes; if
    // a key repeats, the last value wins.
    Properties props = new Properties();
    // Add the properties to a set.
    int len = node.m_subNodes.size();
    for (int i = 0; i < len; ++i)
    {
      PropertiesTreeNode subnode = (PropertiesTreeNode)node.m_subNodes.elementAt(i);
      String key = (String)subnode.m_properties.get("key");
      String value = (String)subnode.m_properties.get("value");

      props.put(key, value);
    }

    // Folio-level properties go into the local data.
    if (getNodeName(parentNode).equals("folio"))
    {
      // Folio-level properties are merged into the binder's local data instead of being stored as
      // a row.
      Hashtable localData = data.getLocalData();
      DataBinder.mergeHashTables(localData, props);
    }
    else
    {
      // Ensure that the id is set on the properties.
      // getNodeId returns the same id that was used when the node was processed.
      // Set the nodeId, which will be used as a key, when setting the props.
      props.put("nodeId", getNodeId(parentNode));
      // Rows go into the __DATA_ set named after the parent element, so all slot properties share
      // __DATA_slot, one row per node, and getDataSet widens its columns for any new key.
      DataResultSet drset = getDataSet(getNodeName(parentNode), props, data);
      drset.addRow(drset.createRow(new PropParameters(props)));
    }
  }

  /**
   * Add a node to the data set
   * 
   * @param data the DataBinder to use when parsing the folio
   * @param node current PropertiesTreeNode
   * @param parentNode the parent of this PropertiesTreeNode
   * @throws DataException
   */
  protected void processNode(DataBinder data, PropertiesTreeNode node, PropertiesTreeNode parentNode) throws DataException
  {
    // A node whose parent is the folio element becomes RootNode and is added with a null parent
    // id, as is a node with no parent at all.
    String parentID = null;
    String id = getNodeId(node);
    if (parentNode != null)
    {
      if (getNodeName(parentNode).equals("folio"))
      {
        data.putLocal("RootNode", id);
      }
      else
      {
        parentID = getNodeId(parentNode);
      }
    }
    FolioDataHelper.addNode(data, parentID, getNodeName(node), id);
  }

  /**
   * Process a history node and append to the Edit History component of the DataBinder.
   * 
   * @param data the DataBinder to use in the parsing of the folio
   * @param node the current PropertiesTreeNode object.
   * @throws DataException
   */
  protected void processHistoryNode(DataBinder data, PropertiesTreeNode node) throws DataException
  {
    // The history element's attributes are passed unchanged as the parameters of the change.
    FolioDataHelper.addChange(data, new PropParameters(node.m_properties));
  }

  /*
   * Convenience method that returns the data set specified for the node, creating
   * it if it isn't there.
   */
  public DataResultSet getDataSet(String type, Map props, DataBinder data)
  {
    // Uses the same __DATA_ prefix that estimateFolioBufferSize scans for.
    DataResultSet drset = (DataResultSet)data.getResultSet("__DATA_" + type);

    // Collect the field names from the properties.
    Enumeration e = Collections.enumeration(props.keySet());
    // The field names are copied from the map's keys in whatever order the map returns them.
    String[] fieldList = new String[props.size()];
    int i = 0;
    while (e.hasMoreElements())
    {
      fieldList[i++] = (String)e.nextElement();
    }

    if (drset == null)
    {
      drset = new DataResultSet();
      // A new set gets the folio's default date format, which applies to the date-typed columns
      // marked below.
      drset.setDateFormat(FolioDataHelper.m_defaultDateFormat);
      data.addResultSet("__DATA_" + type, drset);
    }

    // Merge the dataset.
    IdcVector vector = new IdcVector();
    for (i = 0; i < fieldList.length; ++i)
    {
      FieldInfo fi = new FieldInfo();
      fi.m_name = fieldList[i];
      // Only keys recorded by init get a type; all other fields keep FieldInfo's default type.
      if (m_dateFields.get(fieldList[i]) != null)
      {
        // date field type
        fi.m_type = 5;
      }
      ((List) vector).add(fi);
    }
    // Merges these columns into the set, which may already hold rows from earlier nodes of the
    // same type.
    drset.mergeFieldsWithFlags((List) vector, 0);

    return drset;
  }

  /**
   * Writes out the folio data as XML
   * 
   * @param data the DataBinder containing the folio to write out.
   * @param writer the writer to write the output to
   * @param includeNested whether to output (recursively) the nested
   * 	contents of this folio. If false, only the nodes in the current
   *     folio will be written out.
   * @throws IOException
   * @throws DataException
   * @throws ServiceException
   */
  public void writeFolio(DataBinder data, Writer writer, boolean includeNested) throws IOException, DataException, ServiceException
  {
    // Initialize a "buffer" that we'll write our text out to, size it
    // to the current content.
    int numBytes = estimateFolioBufferSize(data);
    // Output is built entirely in memory; the caller's writer receives nothing until the iteration
    // has finished.
    IdcCharArrayWriter charWriter = new IdcCharArrayWriter(numBytes);
    IdcAppendableWriter appendableWriter = new IdcAppendableWriter(charWriter);

    long start = System.currentTimeMillis();
    // Initialize the iterator to walk the nodes.
    FolioIterator fi = new FolioIterator();
    FolioIteratorCallback callback = new FolioSerializeIterator();
    Map options = new HashMap();
    // These options are handed to the serializing callback: whether history is output, the
    // appendable to write to, and whether nested folios are included.
    options.put("doOutputHistory", "1");
    options.put("outputAppendable", appendableWriter);
    options.put("doNested", includeNested ? "1" : "0");
    fi.init(data, m_manager, callback, options);
    // includeNested is passed both here and in the options map, so the iterator and the callback
    // both see it.
    fi.iterate(includeNested, null);

    long stop = System.currentTimeMillis();
    if(Report.m_verbose)
    {
      Report.trace("folios", "Constructing output took " + (stop - start) / 1000, null);
    }
    // Check for exceptions, then write out the buffer.
    appendableWriter.checkForException();
    charWriter.writeTo(writer);
  }

  /**
   * Get the nodeID (could be GUID) from a PropertiesTreeNode. If the ID
   * is null or empty, then a new one is created and set on the node's
   * properties as "nodeId".
   * 
   * @param node the node to read the ID from
   * @return the node ID
   * @throws DataException
   */
  protected String getNodeId(PropertiesTreeNode node) throws DataException
  {
    // The lookup order is nodeId, then siteId, then a new GUID from createGUID(20); only a
    // generated GUID is written back under nodeId, so later calls for the same node return the
    // same id.
    String id = (String)node.m_properties.get("nodeId");
    if (id == null || id.length() == 0)
    {
      id = (String)node.m_properties.get("siteId");
    }
    if (id == null || id.length() == 0)
    {
      id = FolioDataHelper.createGUID(20);
      node.m_properties.put("nodeId", id);
    }
    return id;
  }
  
  /*
   * Calculate an estimate of how large the buffer should be, to try to
   * avoid doing any growing of the buffer while we're writing out the folio.
   */
  public int estimateFolioBufferSize(DataBinder data)
  {
    // Starts at 2 and adds, for each __DATA_ set, the length of its name plus 15 per field per
    // row. Example: __DATA_slot with 4 fields and 10 rows adds 11 + 600, giving 613; other result
    // sets are ignored.
    int numBytes = 2;
    Enumeration e = data.getResultSetList();
    while (e.hasMoreElements())
    {
      String setName = (String)e.nextElement();
      if (setName.startsWith("__DATA_"))
      {
        DataResultSet drset = (DataResultSet)data.getResultSet(setName);
        int numFields = drset.getNumFields();
        int numRows = drset.getNumRows();
        numBytes += setName.length();
        numBytes += numFields * 15 * numRows;
      }
    }
    return numBytes;
  }
  
  public String getNodeName(PropertiesTreeNode node)
  {
    String name = node.m_name;
    // Remove namespace
    int index = name.indexOf(':');
    // Everything up to the first colon is stripped, so xcst:slot becomes slot; a name that starts
    // with a colon is left whole because the index must be above 0.
    if(index > 0)
    {
      name = name.substring(index + 1);
    }
    return name;
  }
    
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175662 $";
  }
  
}
