/*
 * Serves site hierarchy requests over a per-site XML DOM: it hands out node ids, finds which site
 * holds a node id, deletes and moves section nodes, and exports the site as XML. Node ids come
 * either from the project's own "nextNodeId" counter or from the global "SSNodeID" row in the
 * Counters table. Each request method reserves a SiteInfo, for writing when it changes the tree
 * and for reading otherwise, and releases it in a finally block. After a change, the method marks
 * the project and its JS out of date and runs a plugin filter. Searches across sites reserve the
 * shared site map and force on-demand sites to load before checking their node id maps.
 */
package jalvivex;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler 
{
  /**
   * Read once when the class loads. When true, moveNode skips the write check on the node being
   * moved and checks only the new parent.
   */
  public static final boolean m_bUseLegacyMoveNodeSecurity = SharedObjects.getEnvValueAsBoolean("SSUseLegacyMoveNodeSecurity", false);
  /**
   * Shared by all handler instances and keyed by siteId. The cross-site searches iterate it only
   * while the site map is reserved.
   */
  static Hashtable m_htSiteIdToSiteInfo = null; // XML dom cache
  
  /**
   * Returns the project root's "nextNodeId" property, or null when the site has no project root
   * node. Callers treat a null or empty result alike, as a site without its own counter.
   */
  protected String getSiteNodeCounter(SiteInfo siteInfo) throws ServiceException 
  {
    String counter = null;

    Node projectRoot = getProjectRootNode(siteInfo);
    if(projectRoot != null) 
    {
      counter = getNodePropertyAllowMissing(projectRoot, "nextNodeId");
    }

    return counter;
  }

  /**
   * True only when the site has no counter of its own and "SSGenerateUniqueNodeIds" is on, which
   * it is by default. In that case ids should come from getNextNodeId rather than from the site.
   */
  protected boolean useGlobalNodeIdCounter(SiteInfo siteInfo) throws ServiceException 
  {
    boolean globalCounter = false;
    String counter = getSiteNodeCounter(siteInfo);    
    if((counter == null || counter.length() == 0) && SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds",true)) 
    {
       globalCounter = true;
    }
    return globalCounter;
  }
  
  /**
   * Picks a node id not yet used in the site. When the project has a
   * "nextNodeId" counter, the search starts there and the counter is advanced.
   * Without a counter and with global unique node ids, the current
   * m_nextNodeId is returned unchanged.
   * @param siteInfo
   * @returns new node id
   * @throws ServiceException
   */
  protected String generateProjectBasedNodeId(SiteInfo siteInfo) throws ServiceException 
  {
    String strNewNodeId = siteInfo.m_nextNodeId + "";
    String counter = getSiteNodeCounter(siteInfo);    

    if(counter != null && counter.length() != 0) 
    {
      // The search starts at the stored counter. Example: the counter is "10" and ids 10 and 11
      // are in use; the search returns "12", and 13 is then written back as the project's next id.
      siteInfo.m_nextNodeId = Long.parseLong(counter);
      strNewNodeId = siteInfo.m_nextNodeId + "";        
      while(siteInfo.m_htNodeIdToNode.containsKey(strNewNodeId)) 
      {
        siteInfo.m_nextNodeId++;
        strNewNodeId = siteInfo.m_nextNodeId + "";        
      }
      siteInfo.m_nextNodeId++;
      // Writing the advanced counter into the project DOM keeps later calls, and the saved
      // project, from handing out the same id again.
      setNodeProperty(siteInfo, getProjectRootNode(siteInfo), "nextNodeId", siteInfo.m_nextNodeId + "");
    } else if(!SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds",true)) 
    {
      // With no counter and unique ids turned off, the search climbs from the in-memory
      // m_nextNodeId. The counter is left at the returned id, not moved past it.
      strNewNodeId = siteInfo.m_nextNodeId + "";        
      while(siteInfo.m_htNodeIdToNode.containsKey(strNewNodeId)) 
      {
        siteInfo.m_nextNodeId++;
        strNewNodeId = siteInfo.m_nextNodeId + "";
      }
    }
    
    return strNewNodeId;
  }
  
  
  /**
   * Sets an initial nodeId in the local data key "initalNodeId" when
   * neither "initalNodeId" nor "initialNodeId" holds a valid number.
   * With unique node ids enabled the id is reserved from the global counter,
   * otherwise it is "1".
   */
  public void setInitialNodeId() throws ServiceException 
  {
    // Both spellings are read, and "initalNodeId" wins when both are present. A replacement id is
    // always written under "initalNodeId".
    String nodeId = m_binder.getLocal("initalNodeId");
    if(nodeId == null) 
    {
      nodeId = m_binder.getLocal("initialNodeId");
    }
    if(nodeId != null) 
    {
      try 
      {
        // The value is parsed only to validate it. A non-numeric or empty value makes parseLong
        // throw, so the value is dropped and replaced.
        Long.parseLong(nodeId);
      } catch(Exception ignore) 
      {
        nodeId = null;
      }
    }
    // A valid number is kept as given and nothing is written. Otherwise the id is "1", or a
    // globally unique id when that option is on.
    if(nodeId == null || nodeId.length() == 0) 
    {
      nodeId = "1";
      if(SharedObjects.getEnvValueAsBoolean("SSGenerateUniqueNodeIds",true)) 
      {
        // This reserves an id from the global counter, so a Counters update is committed even if
        // the id is never used.
        nodeId = getNextNodeId();
      }
      m_binder.putLocal("initalNodeId", nodeId);
    }
  }
  
  /**
   * Returns the next nodeId that is not used in any site, taken from the
   * global "SSNodeID" counter, and advances that counter.
   * @returns new unused nodeId
   * @throws ServiceException
   */
  protected String getNextNodeId() throws ServiceException 
  {
    String strNewNodeId = null;
    boolean isdTran = false;  // We DID start a transaction that we need to commit
    Workspace ws = m_service.getWorkspace();
    try 
    {
      // The read, the uniqueness search and the update run in one transaction, so reading and
      // advancing the counter row happen together. A DataException before the commit leads to a
      // rollback in the finally block.
      ws.beginTran();
      isdTran = true;  // We started the transaction
      ResultSet rs;
      String cn = "SSNodeID";
      int counter = 1;
      rs = ws.createResultSetSQL("SELECT dNextIndex FROM Counters WHERE dCounterName=\'" + cn + "\'");
      // On first use the counter row is created with 1, and 1 is then the first candidate id.
      if (rs == null || rs.isEmpty()) 
        {
          ws.executeSQL("INSERT INTO Counters (dCounterName, dNextIndex) VALUES (\'" + cn + "\'," + counter + ")");
        }
        else
        counter = NumberUtils.parseInteger(rs.getStringValue(0), 1);
 
    strNewNodeId = counter + "";
    // Each candidate is checked against the node maps of every site, which can load on-demand
    // sites. Example: the stored value is 5 and id 5 exists in some site; the method returns "6"
    // and stores 7.
    while(!isNodeIdUnique(strNewNodeId)) 
    {
        counter++;
        strNewNodeId = counter + "";
    }
    counter++;
    String sql = "UPDATE Counters SET dNextIndex = " + counter + " WHERE dCounterName = \'" + cn + "\'";
    ws.executeSQL(sql);      
    // The flag is cleared before commitTran so that the finally block does not roll back work that
    // has been committed.
    isdTran = false;
    ws.commitTran();      
    } catch(DataException e)
     {
       throw new ServiceException(e);
     } 
     finally 
     {
       if (isdTran==true)
       { // if we started transaction, and not committed, then we must rollback
          ws.rollbackTran();       	
       }   
    }

    return strNewNodeId;
  }

  /**
   * An id counts as unique when no site holds it. A null or empty id throws in getUniqueNodeSiteId
   * instead.
   */
  boolean isNodeIdUnique(String strNodeId) throws ServiceException 
  {
    return (null == getUniqueNodeSiteId(strNodeId, null));
  }

  /**
   * Service method. It requires "nodeId", finds the site holding it (trying "preferredSiteId"
   * first), checks read access under a read reservation, and returns the result as "siteId".
   */
  public void getUniqueNodeSiteId() throws ServiceException 
  {
    String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");    
    String siteId = getUniqueNodeSiteId(nodeId, m_binder.getLocal("preferredSiteId"));
    if (siteId != null) // node exists in one site
      { 
        SiteInfo siteInfo = null;
        siteInfo = reserveSiteInfo(siteId, false);
        try {
              Node targetNode = getNode(siteInfo, nodeId);
              verifyNodeSecurity(targetNode, 1); // read access
        } finally
                {
        	      releaseSiteInfo(siteInfo, false);  
                }
          // This is set only after the security check passed, because a failing check throws
          // before reaching it.
          m_binder.putLocal("siteId", siteId);        
      } else 
      {
        String errMsg = LocaleUtils.encodeMessage("csSSNodeNotFoundInAnySites", 
                                                  null, nodeId);
        throw new ServiceException(errMsg);
      }
  }
  
  /**
   * Finds the site that holds the node. The SiteInfoMap is reserved
   * while searching and released again before returning.
   * 
   * @param nodeId
   * @param optSiteId site to look in first, may be null
   * @return siteId the siteId where the node exists else null.
   * @throws ServiceException
   */
  protected String getUniqueNodeSiteId(String nodeId, String optSiteId) throws ServiceException 
  {
    SiteInfo siteInfo=null;
    String siteId = null;
    if(nodeId!=null && nodeId.length()!= 0)
    {
      // The site map stays reserved for the whole search, including the loading of on-demand
      // sites.
      reserveSiteInfoMap(false);
      try 
      {
        // first check optional siteId
        if (optSiteId!=null && optSiteId.length()!= 0)
        {
          // Any failure on the preferred site, such as an unknown siteId, is ignored, and the full
          // search runs instead.
          try
          {
          siteInfo = getSiteInfoEx(optSiteId);
          forceOnDemandSiteLoad(siteInfo);
          if (siteInfo.m_htNodeIdToNode.containsKey(nodeId))
          {
            siteId = siteInfo.m_siteId;
          }
          } catch (Exception ignore)
          {
          }
        }
        if (siteId==null || siteId.length()==0)
        {
          // search sites that are not on demand first
          Vector includedSites = new Vector();
          Vector fillCacheSites = new Vector();
         for (Enumeration e = m_htSiteIdToSiteInfo.elements(); e.hasMoreElements();) 
         {
           siteInfo = (SiteInfo)e.nextElement();
           if (!siteInfo.m_isOnDemand)
           {
             includedSites.add(siteInfo);
           } else
           {
             fillCacheSites.add(siteInfo);
           }
         }
         includedSites.addAll(fillCacheSites);
         for (Enumeration e = includedSites.elements(); e.hasMoreElements();)
          {
            siteInfo = (SiteInfo)e.nextElement();
            // This fills an on-demand site's node map before the lookup. It does nothing for other
            // sites.
            forceOnDemandSiteLoad(siteInfo);
            if (siteInfo.m_htNodeIdToNode.containsKey(nodeId))
            {
              siteId = siteInfo.m_siteId;
              break;
            }
          }
        }
      } catch (Exception e)
      {
        System.out.println("Failed to getUniqueNodeSiteId.");
        e.printStackTrace();
      } finally 
      {
       releaseSiteInfoMap(false);
      }
    } else
    {
      // A null or empty nodeId throws csSSNodeIdInvalid without ever reserving the site map.
      String errMsg = LocaleUtils.encodeMessage("csSSNodeIdInvalid", 
          null, null, nodeId);
       throw new ServiceException(errMsg);
      
    }
    
    return siteId;
  }
  
  /**
   * Service method. It sets "IsUnique" to "0" only when "nodeId" appears in two or more sites. An
   * id found in no site counts as unique, and so does one checked during a scan that failed before
   * a second match.
   */
  public void checkNodeIdUniqueness() throws ServiceException 
  {
    String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");    
    boolean unique=true;
    int matchCount = 0;
    reserveSiteInfoMap(false);
    try 
    {
      for (Enumeration e = m_htSiteIdToSiteInfo.elements(); e.hasMoreElements();) 
      {
        SiteInfo si = (SiteInfo)e.nextElement();
        forceOnDemandSiteLoad(si);
        if (si.m_htNodeIdToNode.containsKey(nodeId))
        {
          matchCount++;
          // The scan stops at the second match, since further matches cannot change the result.
          if (matchCount > 1)
          {
            unique=false;
            break;
          }
        }
      }
    } catch(Exception e) 
    {
      SystemUtils.dumpException(null, e);
    } finally 
    {
      releaseSiteInfoMap(false);
    }
    m_binder.putLocal("IsUnique", unique ? "1" : "0");
  }


  // for On Demand site load the site and release it
  protected void forceOnDemandSiteLoad(SiteInfo siteInfo) throws ServiceException
  {
    // Reserving an on-demand site loads it into its SiteInfo. Releasing it at once means no site
    // lock is held while the caller reads the node map.
    if (siteInfo!=null && siteInfo.m_isOnDemand)
    {
      SiteInfo onDemandInfo = reserveSiteInfo(siteInfo.m_siteId, false);
      releaseSiteInfo(onDemandInfo, false);
    }
  }
  
  /**
   * Service method, under a write reservation. It needs delete access (4) on the node, reports the
   * node's old "siteRelativeUrl", and removes the node and its subtree from the DOM and the id
   * maps. Removed ids are listed in "RemovedNodes", then the project and JS are marked out of date
   * and "JalviVexDeleteNode" runs.
   */
  public void deleteNode() throws ServiceException, DataException 
  {
    String siteId = m_binder.getLocal("siteId");    
    SiteInfo siteInfo = reserveSiteInfo(siteId, true);
    try 
    {
      String nodeId = m_binder.getLocal("nodeId");
      // check node security - presume node lvl permissions
      Node targetNode = getNode(siteInfo, nodeId);
      verifyNodeSecurity(targetNode, 4); // delete access
      Node parentNode = targetNode.getParentNode();
      
      // 1. Get the location so we can put that in the output binder
      String sFriendlyUrl = getSiteRelativeUrl(siteInfo.m_siteId, targetNode);
      if(sFriendlyUrl != null) 
      {
        m_binder.putLocal("siteRelativeUrl", sFriendlyUrl);
      }
      
      // 2. Remove the node
      Node projectNode = getProjectRootNode(siteInfo);
      Node hierarchyNode = getHierarchyRootNode(siteInfo);

      // A node directly under the project element, or the hierarchy root itself, is not removed.
      // Instead, createServiceException is given csSSCantDeleteRootSection.
      if (parentNode == projectNode || targetNode == hierarchyNode)
      {
        String errMsg = LocaleUtils.encodeMessage("csSSCantDeleteRootSection", null);
        m_service.createServiceException(null, errMsg);
      }else
      {

        parentNode.removeChild(targetNode);

      
      // reset the next available node id
      siteInfo.m_nextNodeId = 1;
      
      // 3. Remove from siteInfo map
      DataResultSet removedNodes = new DataResultSet(new String[] { "nodeId" });
      // The result set is attached to the binder first and then filled by unPopulateNodeIdMaps as
      // it walks the removed subtree. Resetting m_nextNodeId to 1 makes the counterless branch of
      // generateProjectBasedNodeId search from 1 again.
      m_binder.addResultSet("RemovedNodes", removedNodes);
      unPopulateNodeIdMaps(siteInfo, targetNode, removedNodes);
      
      setProjectOutOfDate(siteInfo);
      }
    } 
    finally 
    {
      // The site is released before the JS flag and the plugin filter run, so neither holds the
      // site reservation.
      releaseSiteInfo(siteInfo, true);
    }
    setJSOutOfDateFlag(siteId, true);

    // allow plugin to do something when a particular node is deleted.
    PluginFilters.filter("JalviVexDeleteNode", m_service.getWorkspace(), m_binder, m_service);
  }
  
  /**
   * Service method, under a write reservation. It moves "nodeId" under "newParentId", either right
   * after the section "insertAfterId" or first among the parent's sections, and reports both the
   * old and the new URL.
   */
  public void moveNode() throws ServiceException, DataException 
  {
    String siteId = m_binder.getLocal("siteId");
    SiteInfo siteInfo = reserveSiteInfo(siteId, true);
    try {
      //
      // 1. Make sure we have the necessary arguments
      //
      String newParentId = SSCommon.getRequiredLocal(m_binder, "newParentId");
      // "insertAfterId" is a child of "newParentId" or null  
      String insertAfterId = m_binder.getLocal("insertAfterId");
    
      Node newParentNode = getNode(siteInfo, newParentId);
      String nodeId = m_binder.getLocal("nodeId");
      Node targetNode = getNode(siteInfo, nodeId);
      
      // 1.5 Do some security checks (write access)
      if (!m_bUseLegacyMoveNodeSecurity)
      {
        // Write access (2) on the moved node is checked unless the legacy setting is on. The new
        // parent is always checked.
        verifyNodeSecurity(targetNode, 2);
      }
      verifyNodeSecurity(newParentNode, 2);
      
      // the node may not be moved below itself
      Vector pathToTargetNode = getNodePathToSite(siteInfo, newParentId);
      // The path from the new parent up to the site is searched for the moved node. If the node is
      // on that path, the new parent lies inside the moved subtree and the move is refused.
      for (int index=0; pathToTargetNode!= null && index < pathToTargetNode.size(); index++) 
      {
        if (nodeId.equals(pathToTargetNode.get(index)))
        {
          String errMsg = LocaleUtils.encodeMessage("csSSInvalidMoveNewParentId", null);
          throw new ServiceException(errMsg);
        }
      }
      
      // 2. Get the location so we can put that in the output binder
      String sFriendlyUrl = getSiteRelativeUrl(siteInfo.m_siteId, targetNode);
      // The URL before the move goes out as "oldSiteRelativeUrl". It is computed again after the
      // insert and sent as "siteRelativeUrl".
      if(sFriendlyUrl != null) 
      {
        m_binder.putLocal("oldSiteRelativeUrl", sFriendlyUrl);
      }
      
      // 3. Move the node
      Node nodeOrig = null;                    
      boolean bInsertAfterSupplied = false;
     // An empty insertAfterId is treated as if none had been given.
     if(insertAfterId != null && !insertAfterId.equals(""))
      {
        bInsertAfterSupplied = true;
      }
   
      // now set the nodes to insert it before
      if(bInsertAfterSupplied)
      {
        // get this node, and get the next sibling that is a section
        Node insertAfterNode = getNode(siteInfo, insertAfterId);
        if (insertAfterNode != null)
        {
          // make sure insertAfterId's parent is the newParentId
          if (insertAfterNode.getParentNode()!=newParentNode)
          {
            // The sibling must sit under newParentNode, because insertBefore needs a reference
            // node that is a child of the parent.
            throw new ServiceException("Invalid insertAfterId.");
          } else
          {
            // The node goes before the next section after insertAfterNode. If that section is the
            // moved node itself, the one after it is used instead. With no later section, nodeOrig
            // stays null and the node is appended at the end.
            nodeOrig = getSiblingSection(insertAfterNode, true);
            if (nodeOrig == targetNode)
              nodeOrig = getSiblingSection(nodeOrig, true);
          }
        }
      }
      
      // This applies only when insertAfterId was not given: the node is placed before the parent's
      // first section child, or appended if there is none.
      if(!bInsertAfterSupplied && nodeOrig == null)
      {
        // make target node the beginning child (before other passed sections)
        nodeOrig = getFirstChildSection(newParentNode);
        }

      // DOM insertBefore detaches targetNode from its old parent first, so no separate removal is
      // needed. The node id is unchanged, so the id maps are left as they are.
      newParentNode.insertBefore(targetNode, nodeOrig);

      sFriendlyUrl = getSiteRelativeUrl(siteInfo.m_siteId, targetNode); // get target node new url
      if(sFriendlyUrl != null) 
      {
        m_binder.putLocal("siteRelativeUrl", sFriendlyUrl);
      }
      
      setProjectOutOfDate(siteInfo);
    } 
    finally 
    {
      releaseSiteInfo(siteInfo, true);
    }
    
    setJSOutOfDateFlag(siteId, true);

    // allow plugin to do something when a particular node is moved.
    PluginFilters.filter("JalviVexMoveNode", m_service.getWorkspace(), m_binder, m_service);
 }
  
  /**
   * Service method. It walks the hierarchy from its root with SiteXmlHierarchyCallback, writing
   * into a StringWriter, and returns the text as "siteXml" along with the site change token.
   * includeProperties defaults to false and evaluateProperties to true.
   */
  public void getSiteAsXml() throws ServiceException 
  {
    boolean includeProperties = StringUtils.convertToBool(m_binder.getLocal("includeProperties"), false);
    boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);

    SiteInfo siteInfo = reserveSiteInfo(false);
    try {
      // setup callback
      StandardHierarchyWalker walker;
      walker = new StandardHierarchyWalker(null, false);

      // populate all nodes
      Node hierarchyRoot = getHierarchyRootNode(siteInfo);
      StringWriter sw = new StringWriter();
      walker.setCallback(new SiteXmlHierarchyCallback(siteInfo, includeProperties, evaluateProperties, sw));
      walker.walk(hierarchyRoot);

      String sHierarchyXml = sw.toString();

      m_binder.putLocal("siteXml", sHierarchyXml);
      addSiteChangeTokenToBinder(siteInfo);
    } finally {
      releaseSiteInfo(siteInfo, false);
    }
  }

  public void getSiteAsRawXml() throws ServiceException, DataException
  {
    // check optional parameter to determine if filtering is needed
    final boolean[] bFiltering = new boolean[]{false}; // turn off filtering by default
    if (m_currentAction.getNumParams() > 0)
    {
      bFiltering[0] = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);
    }

    final Map f_attributeMap = new HashMap();
    {
      // "nodeProperties" is split on '|' into attribute names, and empty names are skipped.
      // Example: "nodeId|label" keeps only those two attributes on each section.
      Vector v = StringUtils.parseArrayEx(m_binder.getLocal("nodeProperties"), '|', '^', true);
      for (int i=0; i<v.size(); i++)
      {
        String sAttrName = (String)v.elementAt(i);
        if (sAttrName.length() != 0) 
        {
          f_attributeMap.put(sAttrName, "");
        }
      }
    }

    SiteInfo siteInfo = reserveSiteInfo(false);
    try {
      Node projectRootNode = getProjectRootNode(siteInfo);
      Document projectDom = siteInfo.m_projectDom;
      // The DOM is deep-cloned whenever it will be edited, so the cached siteInfo.m_projectDom
      // used by other requests stays whole.
      if (bFiltering[0] || f_attributeMap.size() != 0)
      {
        // clone project dom
        projectDom = (Document)projectDom.cloneNode(true);
      }

      // An unfiltered export returns everything, so it needs the "core" feature and write access
      // on the project root. A filtered export needs only read access, and unreadable sections are
      // cut out.
      if (!bFiltering[0])
      {
        // make sure the core feature is allowed for result of raw xml
        Service.checkFeatureAllowed("core");
        // make sure the user is allowed to export all (write access).
        verifyNodeSecurity(projectRootNode, 2);
      }
      else
      {
        verifyNodeSecurity(projectRootNode, 1); // read access
        HierarchyWalkerCallback callback;
        // setup security callback
        callback = new HierarchyWalkerCallback() 
        {
          // A section the user cannot read is removed from the cloned DOM together with its
          // subtree. The callback returns 1 after a removal and 0 otherwise.
          public int callback(Node nodeSection, String root, int counter,
              int level) throws ServiceException 
          {
            int level_delta;
            level_delta = 0;
            // verify that user has read permission
            if(!userHasNodeAccess(nodeSection, 1)) 
            {
              // no access, so remove the node from the xml dom
              Node nodeParent = nodeSection.getParentNode();
              if (nodeParent != null)
              {
                nodeParent.removeChild(nodeSection);
              }
              level_delta = 1;
            } 

            return level_delta;
          }

          public int finishLevel(int counter) throws ServiceException {
              return 0;
          }

          public void finish() {      
          }
        };

        // remove the non-hierarchy elements directly below project
        Node projectNode = getFirstChildElementWithName(projectDom, "project");
        // These elements directly under the project are dropped, so the filtered export carries
        // only the hierarchy.
        String sElementsToRemove[] = new String[] {"customPropertyDefinitions", "assetCategories", "declaredPages"};
        for (int idx=0; idx<sElementsToRemove.length; idx++)
        {
          Node elementRoot = getFirstChildElementWithName(projectNode, sElementsToRemove[idx]);
          if (elementRoot != null)
          {
            projectNode.removeChild(elementRoot);
          }
        }

        // create the walker and do the filtering in one shot
        StandardHierarchyWalker walker = new StandardHierarchyWalker(callback, false);
        // The walk starts at the project element, so the root section is checked too.
        walker.walk(projectNode);
      }

      if (f_attributeMap.size() != 0)
      {
        Node projectNode = getFirstChildElementWithName(projectDom, "project");
        if (projectNode != null)
        {
          // Attribute filtering starts at the first section under the project, so the project
          // element keeps its own attributes.
          Node rootSectionNode = getFirstChildElementWithName(projectNode, "section");
          if (rootSectionNode != null)
          {
            HierarchyWalkerCallback callback;
            // setup attribute callback
            callback = new HierarchyWalkerCallback() 
            {
              public int callback(Node nodeSection, String root, int counter,
                  int level) throws ServiceException 
              {
                // filter all the attributes on the node not in the map
                NamedNodeMap attrMap = nodeSection.getAttributes();
                if (attrMap != null)
                {
                  // idx advances only when an attribute is kept, because removing from a live
                  // NamedNodeMap shifts later items down. Example: with a, b, c and only c kept,
                  // index 0 is removed twice, then c sits at 0 and is kept.
                  for(int idx=0; idx<attrMap.getLength(); ) 
                  {
                    Node attr = attrMap.item(idx);
                    String attrNodeName = attr.getNodeName();
                    if (!f_attributeMap.containsKey(attrNodeName))
                    {
                      attrMap.removeNamedItem(attrNodeName);
                    }
                    else
                    {
                      idx++;
                    }
                  } // for
                } // if (attrMap...

                return 0;
              }

              public int finishLevel(int counter) throws ServiceException {
                return 0;
              }

              public void finish() {      
              }
            };

            // create the walker and do the filtering in one shot
            StandardHierarchyWalker walker = new StandardHierarchyWalker(callback, false);
            walker.walk(rootSectionNode);
          }
        }
      }

      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      // The clone is serialized only after every filter has run, so "siteXml" reflects all of the
      // removals.
      saveDom(projectDom, result);
      String sHierarchyXml = sw.toString();

      m_binder.putLocal("siteXml", sHierarchyXml);
      addSiteChangeTokenToBinder(siteInfo);
    } finally {
      releaseSiteInfo(siteInfo, false);
    }
  }

  /**
   * Fill a map with xml of the site, and other information.
   * @param siteId
   * @return Map of information about site.
   * @throws ServiceException
   */
  public static Map getProjectInfomationMap(String siteId) 
    throws ServiceException 
  {
    // A temporary Service is created to reach an SSServiceHandler, which is initialised and fills
    // the map. The service is always released. If no handler is found, the map comes back empty. A
    // DataException is wrapped in a ServiceException.
    Map map = new HashMap();
    try 
    {
      Service siteService = SSCommon.createService(null); // create
      try {
        SSServiceHandler handler = (SSServiceHandler)siteService.getHandler("jalvivex.SSServiceHandler");
        if(handler!=null)
        {                        
          handler.init(siteService);
          handler.fillProjectInformationMap(siteId, map);
        }
      }
      finally{ 
        SSCommon.releaseService(siteService); // make sure we always release
      }
    }catch(DataException e)
    {
      throw new ServiceException(e);
    }
    return map;
  }
  
  /**
   * Will fill a map with xml of the site, and other information.
   * @param siteId
   * @param map
   * @throws ServiceException
   */
  protected void fillProjectInformationMap(String siteId, Map map) 
    throws ServiceException {
    // The map gets "dDocName" and "projectXml", the full unfiltered project DOM as text, under a
    // read reservation. This method itself makes no security check.
    SiteInfo siteInfo = reserveSiteInfo(siteId, false, null, false);
    try 
    {
      map.put("dDocName", siteInfo.m_dDocName);
      Document projectDom = siteInfo.m_projectDom;
      StringWriter sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      saveDom(projectDom, result);
      String sProjectXml = sw.toString();
      map.put("projectXml", sProjectXml);
    } finally {
        releaseSiteInfo(siteInfo, false, null);
    }
  }
  
  public void getAllNodeProperties() throws ServiceException {
    // Service method. It needs read access on the node, then collects its attributes as
    // properties, optionally evaluating custom values, and adds its friendly URLs and an optional
    // hit count before writing everything to the binder.
    SiteInfo siteInfo = reserveSiteInfo(m_binder.getLocal("siteId"), false);
    try {
      String nodeId = m_binder.getLocal("nodeId");
      Node nodeSection = getNode(siteInfo, nodeId);
      verifyNodeSecurity(nodeSection, 1); // read access

      Properties nodeProperties = getNodeAttributesAsProperties(nodeSection);
      // evaluate the custom property values
      boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);
      if(evaluateProperties) {
        evaluateCustomPropertyValues(siteInfo, nodeProperties);
      }
      // add friendly URL info
      getNodeFriendlyUrls(siteInfo.m_siteId, nodeId, nodeProperties);

      if (StringUtils.convertToBool(m_binder.getLocal("showTrackerHitCounts"), false))
      {
        {
          // go get all the hits for section & add to binder
          String sHitCount = null;
          {
            String sQueryName = null;
            int numberOfDaysToCount = 0;
            // "numDaysToCount" must be an integer when present, because Integer.parseInt throws on
            // any other text.
            String sNumberOfDaysToCount = m_binder.getLocal("numDaysToCount");
            if (sNumberOfDaysToCount != null && sNumberOfDaysToCount.length() > 0)
            {
              numberOfDaysToCount = Integer.parseInt(sNumberOfDaysToCount);
            }
            DataBinder dataBinder = new DataBinder();
            dataBinder.putLocal("trackerSiteId", siteInfo.m_siteId);
            dataBinder.putLocal("trackerNodeId", nodeId);
            // Example: with 7 days, startDate is now minus 7 days, endDate is now, and
            // QssNodeHitCountDateRange is used. With 0, a negative value or no value,
            // QssNodeHitCount counts every hit.
            if (numberOfDaysToCount > 0)
            {
              // date range...
              sQueryName = "QssNodeHitCountDateRange";
              GregorianCalendar calToday = new GregorianCalendar();
              Date dateToday = calToday.getTime();
              // calCountBegin is the same object as calToday. This works because dateToday was
              // taken before add(), so endDate still holds the current time.
              GregorianCalendar calCountBegin = calToday;
              calCountBegin.add(Calendar.DATE, -1 * numberOfDaysToCount);
              Date dateCountBegin = calCountBegin.getTime();
              dataBinder.putLocalDate("startDate", dateCountBegin);
              dataBinder.putLocalDate("endDate", dateToday);
            }
            else
            {
              sQueryName = "QssNodeHitCount";
            }

            try
            {
              ResultSet rsHitCount = m_service.getWorkspace().createResultSet(sQueryName, dataBinder);
              if (rsHitCount != null && !rsHitCount.isEmpty())
              {
                int iHitCountColumn = ResultSetUtils.getIndexMustExist(rsHitCount, "hits");
                sHitCount = rsHitCount.getStringValue(iHitCountColumn);
              }
              else
              {
                // The hit count is "0" when the query returns no rows and "-1" when the query
                // fails. Either way, "nodeHitCount" is always set once counts are requested.
                sHitCount = "0";
              }
            }
            catch(DataException e)
            {
              sHitCount = "-1";
            }

            nodeProperties.put("nodeHitCount", sHitCount);
          }
        }
      }

      // All properties, including friendly URLs and any hit count, are written to the binder for
      // nodeId.
      addAllPropertiesToBinder(nodeId, nodeProperties, m_binder);
    } finally {
      releaseSiteInfo(siteInfo, false);
    }
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // UTILS
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  // HierarchyWalkerCallback
  public interface HierarchyWalkerCallback 
  {
    /**
     * Called by StandardHierarchyWalker for each section node, with its friendly URL, a counter
     * and its level. The implementations in this class may edit or remove the node in place.
     */
    public int callback(Node nodeSection, String sFriendlyUrl, int counter,
                        int level) throws ServiceException;
    /**
     * Called when the walker finishes a level. The implementations in this class return 0.
     */
    public int finishLevel(int lastLevel) throws ServiceException;
    /**
     * Called once after the walk, for cleanup.
     */
    public void finish(); // cleanup after walking
  }

}
