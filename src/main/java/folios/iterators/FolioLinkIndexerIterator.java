/*
 * Keeps the folio links table in step with one revision type of a folio. init loads every link row
 * for the folio's root GUID and groups the rows by dRevisionType and then by dCpdGUID in
 * m_revTypeMap. It fills in a missing dCpdParentID on old rows, and when the service binder's dID
 * is newer than the stored parent id, it deletes that type's rows and may copy them to the archive
 * table. beginNode then checks each item's link target, flags broken links, and tells FolioEditor
 * to add or update the item's row depending on whether the stored parent id matches the current
 * dID. finish removes extra archive rows for LatestReleased runs that ended without error.
 */
package folios.iterators;

import folios.FolioDataHelper;
import folios.FolioEditor;
import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Links Indexer
 *   Synchronizes the folio links table
 */
public class FolioLinkIndexerIterator implements FolioIteratorCallback
{
  //
  //--------------------------------------------------------------------------
  //  Member Variables
  //--------------------------------------------------------------------------
  //
  //  Workspace
  Workspace m_workspace = null;

  // Options
  Map m_options = null;

  // Folio editor object
  FolioEditor m_editor = null;

  //Manager object
  FolioManager m_manager = null;

  //
  //--------------------------------------------------------------------------
  //  Methods
  //--------------------------------------------------------------------------
  //
  //     returns:   void
  //       usage:    init(DataBinder folio, FolioManager manager, Map options)
  //               implement FolioIteratorCallback interface
  public void init(DataBinder folio, FolioManager manager, Map options) throws DataException, ServiceException
  {
    m_options = options;
    m_manager = manager;
    m_workspace = manager.m_workspace;

    // Initialize data members, etc...
    m_editor = new FolioEditor();
    // The editor shares the same manager and performs all the link-table changes in beginNode.
    m_editor.init(manager);

    // Get the link archive revision type
    m_revType = (String)m_options.get("RevType");
    if(m_revType == null)
    {
      // With no option given, the run behaves as "Latest".
      m_revType = "Latest";
    }

    // Get prebuilt service binder
    DataBinder binder = m_manager.m_service.getBinder();

    // Get all the links from the links table for this parent GUID
    Properties props = new Properties();
    // The query is keyed only by the root GUID, so rows of every revision type come back and are
    // split by type below.
    props.put("dCpdRootGUID", folio.get("RootNode"));

    ResultSet rset = m_workspace.createResultSet("QcpdLinksForParentGUID", new PropParameters(props));
    m_linkSet = new DataResultSet();
    m_linkSet.copy(rset);

    // Build helper map for revision types
    m_revTypeMap = new HashMap();
    // Example: rows typed Latest and LatestReleased give {"Latest": {guid: row}, "LatestReleased":
    // {guid: row}}; a repeated guid within one type keeps its last row.
    m_linkSet.first();
    while(m_linkSet.isRowPresent())
    {
      props = m_linkSet.getCurrentRowProps();
      String revType = (String)props.get("dRevisionType");
      Map revMap = (Map)m_revTypeMap.get(revType);
      if(revMap == null)
      {
        revMap = new HashMap();
        m_revTypeMap.put(revType, revMap);
      }

      String guid = props.getProperty("dCpdGUID");
      revMap.put(guid, props);
      m_linkSet.next();
    }

    // Check if Folio is new/updated
    int newID = NumberUtils.parseInteger(binder.getAllowMissing("dID"), -1);
    rset = m_workspace.createResultSet("QdocInfo", binder);
    // The early returns below still leave m_linkSet and m_revTypeMap built, which beginNode needs.
    if(rset.isEmpty())
    {
      // Folio revision not found
      return;
    }

    Map linkProps = (Map)m_revTypeMap.get(m_revType);
    // With no rows of this type, beginNode finds no stored parent id, so every item goes down the
    // add path.
    if(linkProps == null)
    {
      // There is no link archive of this type
      return;
    }

    // Check if we need to update an old links table format
    Set linkSet = linkProps.keySet();
    Iterator iter = linkSet.iterator();
    // One row stands for the whole type: its dCpdParentID is taken as the parent id of every row
    // of this type, and a missing value reads as -1 and triggers the upgrade.
    String key = (String)iter.next();
    Properties linkProp = (Properties)linkProps.get(key);
    int curID = NumberUtils.parseInteger((String)linkProp.get("dCpdParentID"),-1);

    if(curID < 0)
    {
      SystemUtils.trace("folios", "Updating old links table item.");
      // Need to update old item to include dCpdParentID
      ResultSet idSet = m_workspace.createResultSet("QlatestReleasedIDByName",binder);
      if(idSet.isEmpty())
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csCpdCouldNotFindLatestReleaseParentFolio", null, binder.get("dDocName")));
      }

      // Update each item of the type to use new id
      curID = NumberUtils.parseInteger(idSet.getStringValue(0),-1);
      Iterator i = linkSet.iterator();
      while(i.hasNext())
      {
        String tmpKey = (String)i.next();
        Properties p = (Properties)linkProps.get(tmpKey);
        // The row is changed in place inside m_revTypeMap, so beginNode reads the new parent id
        // without a reload.
        p.put("dCpdParentID",curID+"");
        m_workspace.execute("UcpdLink", new PropParameters(p));
      }
    }

    // Example: stored parent 10 and new dID 12 means the rows are deleted and archived, while
    // equal ids leave the table alone. The in-memory rows still hold 10, so beginNode sends each
    // item to the add path.
    if(newID > curID)
    {
      //boolean is used below to keep the type of archive from adding a "redundant" set of links
      // Rev is out-of-date, cleanup links link table
      m_workspace.execute("DcpdLinksForParentGUIDAndType", new PropParameters(linkProp));

      //if latest type and the latest released archive has the same parent id, skip archiving
      boolean skipArchive = false;
      // Example: Latest rows at parent 10 and LatestReleased rows also at 10 mean that revision's
      // links are already kept, so no archive copy is made.
      if(m_revType.equals("Latest"))
      {
        Map releasedMap = (Map)m_revTypeMap.get("LatestReleased");
        if(releasedMap != null)
        {
          Set mapSet = releasedMap.keySet();
          iter = mapSet.iterator();
          key = (String)iter.next();
          Properties releasedProps = (Properties)releasedMap.get(key);

          int oldID = NumberUtils.parseInteger((String)releasedProps.get("dCpdParentID"),-1);
          skipArchive = (oldID == curID);
        }
      }

      if(!skipArchive)
      {
        // Archive the links of the old folio revision
        Iterator i = linkSet.iterator();
        while(i.hasNext())
        {
          key = (String)i.next();
          Properties oldProps = (Properties)linkProps.get(key);
          PropParameters params = new PropParameters(oldProps);

          String dID = null;

          // Find out if link is locked or pointing to specific version
          boolean itemLocked = StringUtils.convertToBool((String)oldProps.get("xcst:lockContentID"), false);

          // Get node properties of parent folio node
          Map nodeProps = FolioDataHelper.getNodeProperties(folio, (String)oldProps.get("dCpdRootGUID"));

          if(itemLocked)
          {
            // Use the dID from xcsd:dID
            dID = (String)nodeProps.get("xcsd:dID");
          }
          else
          {
            // Use the latest released dID
            rset = m_workspace.createResultSet("QlatestReleasedIDByName", params);
            dID = rset.getStringValueByName("dID");
          }

          if(dID == null)
          {
            // If no revision id was found, "-1" is stored in the archived row instead of leaving
            // dID unset.
            dID = "-1";
          }

          oldProps.put("dID", dID);
          m_workspace.execute("IcpdArchivedLink", params);
        }
      }
    }
    // else - Everything seems to be up-to-date
  }
  // end init()


  // Current rset for link data
  DataResultSet m_linkSet = null;

  // RevType value (Latest, LatestReleased, Specific)
  String m_revType = null;

  // RevType map for faster access
  Map m_revTypeMap = null;
  //
  //--------------------------------------------------------------------------
  //  Methods
  //--------------------------------------------------------------------------
  //
  // beginNode(), depth, id, type, folio =
  //       body - Invoked on node enter
  public void beginNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
    // Folder nodes have no link row, so only item nodes are checked.
    if(type.equals("node"))
    {
      return;
    }

    // Get prebuilt service binder and current link properties
    DataBinder binder = m_manager.m_service.getBinder();
    int curID = -1;
    // curID stays -1 when this type has no rows or this GUID has no row, which later forces an
    // add.
    Map linkProps = (Map)m_revTypeMap.get(m_revType);
    Properties curProps = null;
    if(linkProps != null)
    {
      curProps = (Properties)linkProps.get(id);
      if(curProps != null)
      {
        curID = NumberUtils.parseInteger((String)curProps.get("dCpdParentID"), -1);
      }
    }

    Map props = FolioDataHelper.getNodeProperties(folio, id);
    boolean isExistingLinkBroken = StringUtils.convertToBool((String)props.get("xcst:isLinkBroken"), false);
    String docName = (String)props.get("xcsd:dDocName");
    // An item with a blank document name gets neither a link check nor a link-table change.
    if(docName == null || docName.trim().length() == 0)
    {
      // No linked file
      return;
    }
    else
    {
      // Validate linked file is latest rev in system
      if(curProps == null)
      {
        // For a new link, a minimal map with only dDocName serves as the query parameters.
        curProps = new Properties();
        curProps.put("dDocName", docName);
      }

      // Check if this is a new rev
      int newID = NumberUtils.parseInteger(binder.getAllowMissing("dID"), -1);

      // Get query column information.
      String linkTargetQuery = "QlatestDocInfoByName";

      // Check if we are an archive and need to link to a specific version
      if(m_revType.equals("Specific"))
      {
        String curLinkDID = (String)props.get("xcsd:dID");
        if(curLinkDID != null && curLinkDID.length() > 0)
        {
          // Setup dID in props
          linkTargetQuery = "QdocInfo";
          curProps.put("dID", curLinkDID);
        }
      }

      // Create the result set.
      ResultSet rset = m_workspace.createResultSet(linkTargetQuery, new MapParameters(curProps));
      if(rset.isEmpty())
      {
        // Link target is missing, mark link as broken
        props.put("xcst:isLinkBroken", "1");
      }
      else
      {
        // The target exists again after an earlier break, so the editor is told to repair this
        // link.
        if(isExistingLinkBroken)
        {
          // Mark link as dirty for repair
          m_editor.updateLinkForItemDirty(curProps);
        }
      }

      // Validate the link table
      if(newID == curID)
      {
        // Existing entry for the this revision type
        m_editor.updateLinkTableReferenceWithProps(binder, folio, id, m_revType, props);
      }
      else
      {
        // New entry (version rollover or new links)
        m_editor.addLinkTableReferenceWithProps(binder, folio, id, m_revType, props);
      }
    }
  }
  // end beginNode()


  public void endNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
    // Nothing to do on node leave
  }
  // end endNode()

  public void finish() throws DataException, ServiceException
  {
    // Check if this is archived mode and there wasn't
    // an error which caused the traversal to abort
    if(m_revType.equals("LatestReleased") && !StringUtils.convertToBool((String)m_options.get("isError"), false))
    {
      // Delete any excess archives
      Properties props = new Properties();
      // The current revision's dID identifies which archive rows the delete acts on.
      props.put("dCpdParentID", m_manager.m_service.getBinder().get("dID"));
      m_workspace.execute("DcpdFolioArchiveLinksForRev", new PropParameters(props));
    }
  }
  // End finish()

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 95388 $";
  }
}
// end class
