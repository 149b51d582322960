/*
 * Runs as a filter whose action is picked by the filter name cached in the context: the two
 * subscription hooks run first, and the indexing hooks run only when the binder is null or reports
 * isSuccess true. During indexing, a folio item has its link rows rebuilt from its nodes, a
 * changed non-folio item has the broken links that point at it repaired inside their parent
 * folios, and a deleted item loses its links and its users' content basket entries. After
 * indexing, every dirty link is refreshed by reading its parent folio, copying in the target's
 * latest released metadata and URL, writing the folio back and marking its links clean. All
 * methods share the workspace, binder and context stored by doFilter, and per-document lookups are
 * cached in the context.
 */
package folios;

import folios.iterators.FolioLinkIndexerIterator;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.indexer.IndexerWorkObject;
import zendatra.indexer.WebChange;
import zendatra.server.DataUtils;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.UserStorage;
import zendatra.server.WebRequestUtils;
import zendatra.server.utils.FileRevisionSelectionUtils;
import zendatra.server.utils.RevisionSelectionParameters;
import zendatra.shared.FilterImplementor;
import zendatra.shared.LegacyDocumentPathBuilder;
import zendatra.shared.ProfileUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * doFilter overwrites the fields below on every call and every other method reads them, so
 * doFilter must set them before any other method runs.
 */
public class FolioIndexerFilter implements FilterImplementor
{
  protected Workspace m_workspace;
  protected DataBinder m_binder;
  protected ExecutionContext m_cxt;
  protected boolean m_isRebuild = false;
  /**
   * Set only when doFilter receives a context; the URL checks in webChangeFilter and
   * updateStaleFolioEntries are skipped while it is null.
   */
  protected JaldeTro fileStore;

  /**
   * Upper bound on the link rows copied in checkSubscriptionValid; rows past it are never examined
   * for parent-folio subscriptions.
   */
  protected final int CPD_SUBSCRIPTION_LINKS_MAX_ROWS = 100000;

  public FolioIndexerFilter()
  {
  }

  /**
   * Returns the subscription check's result unchanged; every other path returns 0.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
  {
    // A filter name matching none of the four cases below does nothing and returns 0.
    String filterName = (String)cxt.getCachedObject("filterParameter");
    m_workspace = ws;
    m_binder = binder;
    m_cxt = cxt;

    if (m_cxt != null)
    {
        fileStore = JaldeTroLoader.initFileStore(m_cxt);
    }

    if (filterName.equals("checkSubscriptionValid"))
    {
      return checkSubscriptionValid();
    }
    else if (filterName.equals("startSendMailTo"))
    {
      return startSendMailTo();
    }

    // The subscription hooks above run regardless of this check; because a missing isSuccess
    // defaults to false, the indexing hooks need an explicit true.
    if (binder!= null)
    {
      boolean isSuccess = DataUtils.getBoolean(binder, "isSuccess", false);
      if (!isSuccess)
      {
        return 0;
      }
    }

    if (filterName.equals("afterLoadRecordWebChange"))
    {
      // Link rebuilding runs first and may set SkipFolioLinkIndexing, which
      // updateExtendedAttributes reads in order to return early.
      webChangeFilter();
      updateExtendedAttributes();
    }
    else if (filterName.equals("postIndexingStep"))
    {
      // Failures in the post-indexing refresh are logged and swallowed, so the filter still
      // returns 0.
      try
      {
        updateStaleFolioEntries();
      }
      catch (Exception e)
      {
        Report.error("folios", "!csCpdUnableToUpdateFolio", e);
      }
    }

    return 0;
  }

  /**
   * Handles one indexed item: a folio has its link rows rebuilt, while any other non-deleted item
   * has broken links to it repaired in the parent folios and, outside a rebuild, its links marked
   * dirty.
   */
  protected int webChangeFilter() throws DataException, ServiceException
  {
    if (Report.m_verbose)
      Report.trace("folios", "webChangeFilter called.", null);
    // Pairs holds the indexed item's metadata and WebChange its kind of change; both must already
    // be cached in the context.
    Properties props = (Properties)m_cxt.getCachedObject("Pairs");
    WebChange change = (WebChange)m_cxt.getCachedObject("WebChange");
    String format = (String)props.get("dFormat");
    String cpdFolioEditor = "";
    FolioManager manager = new FolioManager();
    manager.init(m_workspace, m_cxt);
    // Folio content is recognised by a format that begins with text/xcs.
    if ((null != format) && (format.startsWith("text/xcs")))
    {
      // Seeds the manager's service binder with the item's metadata before the folio is read.
      manager.m_service.getBinder().setLocalData(props);

      String foliodID = (String)props.get("dID");
      DataBinder folioBinder = null;
      int folioReadTry = 0;
      // Retries the read up to four times, sleeping 3000 ms times the attempt number after each
      // failure, so 3, 6, 9 and 12 seconds, about 30 seconds in all when every attempt fails.
      while(folioBinder == null && folioReadTry < 4) {
        try {
          folioReadTry++;
          folioBinder = manager.readFolio((String)props.get("dID"), "Specific");

          cpdFolioEditor = folioBinder.getLocal("xcst:cpdFolioEditor");
        } catch (Exception e) {
          Report.trace("folios", "folio not ready for indexing" + props.get("dID"), e);
          try {
            Thread.sleep(3000 * folioReadTry);
          } catch (Exception e1) {};
        }
      }

      // When the folio names an editor listed in the cpd_SkipFolioIndexingByEditor table, link
      // indexing stops here and the flag makes updateExtendedAttributes skip too; with no such
      // table, the flag is left unset.
      if (cpdFolioEditor != null && cpdFolioEditor.length() > 0) {
        DataResultSet skipFolioIndexing = SharedObjects.getTable("cpd_SkipFolioIndexingByEditor");
        if(skipFolioIndexing != null) {
          int editorNameIndex = skipFolioIndexing.getFieldInfoIndex("cpdFolioEditor");
          if (editorNameIndex >= 0 && skipFolioIndexing.findRow(editorNameIndex, cpdFolioEditor) != null) {
            m_binder.putLocal("SkipFolioLinkIndexing", "1");
            return 0;
          } else {
            m_binder.putLocal("SkipFolioLinkIndexing", "0");
          }
        }
      }

      // inError stays true unless every step succeeds, so the finally block commits only a
      // complete rebuild and otherwise rolls back; the error is logged, not thrown.
      boolean inError = true;
      if (folioBinder != null) {
        try
        {
          m_workspace.beginTran();
  
          FolioIterator fi = new FolioIterator();
          HashMap options = new HashMap();
          options.put("RevType", "LatestReleased");
          // Walks the folio's nodes with the link-indexer visitor, resolving each item to its
          // latest released revision.
          fi.init(folioBinder, manager, new FolioLinkIndexerIterator(), options);
          fi.iterate(false, null);
          
          Properties parentProps = new Properties();
          parentProps.put("dID", props.get("dID"));
          String folioDocName = (String)props.get("dDocName");
          // Without a content ID the link rows keep their old parent name, and the transaction
          // still commits.
          if (folioDocName != null) {
            parentProps.put("dDocName", folioDocName);
            parentProps.put("RootNode", folioBinder.getLocal("RootNode"));
            m_workspace.execute("UcpdLinkTableParentDocName", new PropParameters(parentProps));
          } else {
            Report.warning("folios", "Cannot update link table parent contentid", null);
          }
          inError = false;
        } catch (Exception e) {
          SystemUtils.err(e, "csCpdErrorIndexingFolioLinks");
        } finally {
          if (inError)
          {
            m_workspace.rollbackTran();
          }
          else
          {
            m_workspace.commitTran();
          }
        }

        // Compares the stored URL of the first slot whose item has a released record with the URL
        // computed now; the loop breaks after that one slot whether or not they match, so that
        // single slot stands for the whole folio.
        DataResultSet dataSlots = (DataResultSet) folioBinder.getResultSet("__DATA_slot");
        if (dataSlots != null && fileStore != null) {
          boolean markThisFolioLinksDirty = false;
          // Holds the result set's lock while its cursor is moved.
          synchronized(dataSlots) {
            int docURLIndex = dataSlots.getFieldInfoIndex("xcsd:docURL");
            if (docURLIndex != -1) {
              dataSlots.first();
              while(dataSlots.isRowPresent()) {
                String docURL = dataSlots.getStringValue(docURLIndex);
                Properties slotDocProps = dataSlots.getCurrentRowProps();
                slotDocProps = FolioDataHelper.removePrefixFromPropertyNames(slotDocProps, "xcsd:");
                ResultSet rset = null;
                if (!markThisFolioLinksDirty) {
                  MapParameters m = new MapParameters(slotDocProps);
                  rset = m_workspace.createResultSet("QreleasedDocInfo", m);
                  if (rset != null && rset.isRowPresent())
                  {
                    Properties rowProps = ResultSetUtils.getCurrentRowProps(rset);
                    String computedURL = getFolioItemWebViewableDocUrl(rowProps, fileStore);
                    if (!docURL.equalsIgnoreCase(computedURL)) {
                      // folio ITEM url does not match the folio URL. mark any 
                      // links to this parent folio Id as dirty, such that they
                      // get identified as workd on and updated for the correct URL
                      markThisFolioLinksDirty = true;
                      
                    }
                    break;
                  }
                }
                dataSlots.next();
              }
            }
          }
          // A mismatch sets the dirty flag on every link whose parent is this folio ID, in a
          // separate transaction with the same commit-or-rollback handling.
          if (markThisFolioLinksDirty && foliodID != null) {
            inError = true;
            try
            {
              m_workspace.beginTran();
              PropParameters queryParameters = new PropParameters(new Properties());
              queryParameters.m_properties.put("dCpdParentID", foliodID);
              m_workspace.execute("UcpdMarkLinksAsDirtyByParentId", queryParameters);
              inError = false;
            } catch (Exception e) {
              SystemUtils.err(e, "csCpdErrorIndexingFolioLinks");
            } finally {
              if (inError)
              {
                m_workspace.rollbackTran();
              }
              else
              {
                m_workspace.commitTran();
              }
            }
          }
        }
      } else {
        // If all four reads failed, nothing is indexed for this folio and only an error is logged.
        Report.error("folios", "folio not ready for indexing" + props.get("dID"), null); 
      }
    }
    else if (change.m_change != '-')
    {
      FolioEditor fe = new FolioEditor();
      fe.init(manager);

      // First pass: links held in current folios, each folio read at the revision type stored on
      // the link row.
      HashMap<String, String> p = new HashMap<String, String>();
      p.put("linkQuery", "QcpdBrokenLinksForDocName");
      p.put("revTypeKey", "dRevisionType");
      p.put("updateQuery", "UcpdLink");
      p.put("folioKey", "dCpdParentDocName");
      p.put("idKey", "dCpdParentID");
      p.put("docNameKey", "dCpdParentDocName");
      invalidateLinks(props, fe, p);

      // Second pass: links held in archived folios; with no revTypeKey each folio is read as
      // Specific, and it is found by parent ID rather than by doc name.
      p = new HashMap<String, String>();
      p.put("linkQuery", "QcpdBrokenArchivedLinksForDocName");
      p.put("updateQuery", "UcpdArchivedLink");
      p.put("folioKey", "dCpdParentID");
      p.put("idKey", "dCpdParentID");
      p.put("docNameKey", "dCpdParentDocName");
      invalidateLinks(props, fe, p);

      // The context must be an IndexerWorkObject here; during a rebuild the dirty-marking step is
      // left out.
      boolean isRebuild = ((IndexerWorkObject)m_cxt).isRebuild();
      if (!isRebuild)
        m_workspace.execute("UcpdMarkLinksAsDirty", new PropParameters(props));
    }

    return 0;
  }

  /**
   * For each row that linkQuery returns for the item, reads the parent folio, clears the node's
   * isLinkBroken flag, records its link table entry again through updateQuery and writes the folio
   * back; returns at once when no rows match.
   */
  public void invalidateLinks(Map fProps, FolioEditor fe, Map<String, String> options) throws DataException, ServiceException
  {
    FolioManager manager = fe.m_manager;

    if (Report.m_verbose)
      Report.trace("folios", "Invalidating Links", null);
    
    String linkQuery = options.get("linkQuery");
    String revTypeKey = options.get("revTypeKey");
    String updateQuery = options.get("updateQuery");
    String folioKey = options.get("folioKey");
    String idKey = options.get("idKey");
    String docNameKey = options.get("docNameKey");

    ResultSet rset = m_workspace.createResultSet(linkQuery, new MapParameters(fProps));

    if (rset.isEmpty())
    {
      return;
    }

    if (Report.m_verbose)
      Report.trace("folios", "Updating Links", null);

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    for (drset.first();drset.isRowPresent();drset.next())
    {
      Properties curProps = drset.getCurrentRowProps();
      // Each row's values become the service binder's local data, so the manager calls below see
      // that link's fields.
      manager.m_service.getBinder().setLocalData(curProps);

      String parentID = (String)curProps.get(idKey);
      String docName = (String)curProps.get(docNameKey);

      String folioID = (String)curProps.get(folioKey);

      // Rows lacking a parent ID or a parent doc name are skipped and left unchanged.
      if ((parentID == null) || (parentID.length() == 0) || (docName == null) || (docName.length() == 0))
      {
        continue;
      }
      String revType = "Specific";
      if ((revTypeKey != null) && (revTypeKey.length() > 0))
      {
        revType = (String)curProps.get(revTypeKey);
      }

      DataBinder folioBinder = null;
      try
      {
        // A folio that cannot be read is logged, and its link stays as it was.
        folioBinder = manager.readFolio(folioID, revType);
      }
      catch (Exception s)
      {
        Report.error("folios", "csCpdUnableToUpdateLink", s);
        continue;
      }

      // dCpdGUID names the node inside the folio that holds this link.
      String id = (String)curProps.get("dCpdGUID");

      FolioDataHelper.setNodeProperty(folioBinder, id, "xcst:isLinkBroken", "0");
      Properties folioProps = new Properties();
      folioProps.put("dID", parentID);
      folioProps.put("dDocName", docName);
      Map p = FolioDataHelper.getNodeProperties(folioBinder, id);
      fe.addLinkTableReferenceEx(new PropParameters(folioProps), folioBinder, updateQuery, id, revType, p);

      // Writes to the path computed from the folio key and revision type; there is one read and
      // write per link row, so a folio with three broken links is read and written three times.
      String fileName = manager.computeFolioFilePathSimple(folioID, revType);
      manager.writeFolio(folioBinder, fileName);
    }
  }

  /**
   * Acts only on deletions: a deleted folio loses its own link rows, and once the item has no
   * other revision its incoming links are invalidated and its entries are removed from users'
   * content baskets.
   */
  protected int updateExtendedAttributes() throws ServiceException, DataException
  {
    // Set by webChangeFilter for folios whose editor is on the skip list.
    if (StringUtils.convertToBool(m_binder.getLocal("SkipFolioLinkIndexing"), false) ) {
      return 0;
    }

    WebChange change = (WebChange)m_cxt.getCachedObject("WebChange");
    if (Report.m_verbose)
      Report.trace("folios", "updateExtendedAttributes() called. WebChange=" + change.m_change, null);

    if (change.m_change != '-')
    {
      return 0;
    }

    SystemUtils.trace("folios", "Check item being deleted for cpd membership.");

    (m_binder.getResultSet("DOC_INFO")).first();
    if ((m_binder.get("dWebExtension").startsWith("xcs")) || (m_binder.get("dFormat").startsWith("text/xcs")))
    {
      Properties props = new Properties();
      PropParameters params = new PropParameters(props);
      props.put("dCpdParentID", m_binder.get("dID"));
      props.put("dID", m_binder.get("dID"));
      String releaseState = m_binder.get("dReleaseState");
      int targetRank = NumberUtils.parseInteger(m_binder.get("dRevRank"), -1);

      boolean fixupOldRev = false;
      String query = "DcpdFolioArchiveLinksForRev";
      // Release states Y, U or I, or state E with rank 0, delete every link of the folio and
      // trigger the re-index of another revision; any other state deletes only this revision's
      // archived links.
      if (("YUI".indexOf(releaseState) >= 0) || ((releaseState.equals("E")) && (targetRank == 0)))
      {
        query = "DcpdLinksForParentID";
        fixupOldRev = true;
      }
      
      m_workspace.execute(query, params);
      if (fixupOldRev)
      {
        // Scans the revisions for the first whose rank is greater than the deleted one's; deleting
        // rank 0, for example, picks the first row ranked 1 or higher. That revision's folio is
        // walked to rebuild its links, its archived links are deleted, and the scan stops.
        ResultSet rset = m_workspace.createResultSet("Qrevisions", m_binder);
        while (rset.isRowPresent())
        {
          String rankStr = ResultSetUtils.getValue(rset, "dRevRank");
          if (targetRank < NumberUtils.parseInteger(rankStr, -1))
          {
            String nextID = ResultSetUtils.getValue(rset, "dID");
            FolioManager manager = new FolioManager();
            manager.init(m_workspace, m_cxt);
            // A copy of the service binder carrying the other revision's dID is swapped in for the
            // walk, and the original binder is restored once the walk and the delete are done.
            DataBinder origBinder = manager.m_service.getBinder();
            DataBinder tmpBinder = new DataBinder(origBinder.getLocalData());
            tmpBinder.putLocal("dID", nextID);
            manager.m_service.setBinder(tmpBinder);
            FolioEditor fe = new FolioEditor();
            fe.init(manager);

            DataBinder folioBinder = manager.readFolio(nextID, "Specific");

            FolioIterator fi = new FolioIterator();
            fi.init(folioBinder, manager, new FolioLinkIndexerIterator(), new HashMap());
            fi.iterate(false, null);

            Properties revProps = new Properties();
            revProps.put("dCpdParentID", nextID);
            m_workspace.execute("DcpdFolioArchiveLinksForRev", new PropParameters(revProps));

            manager.m_service.setBinder(origBinder);
            break;
          }
          rset.next();
        }

      }
    }
    // When the count query reports more than one revision, the method returns here and the item's
    // links and basket entries are kept.
    ResultSet rset = m_workspace.createResultSet("QrevCountWithDID", m_binder);
    String countStr = rset.getStringValueByName("theCount");
    int count = NumberUtils.parseInteger(countStr, 0);
    if (count > 1)
    {
      return 0;
    }

    // Otherwise the links to the item, both current and archived, are marked invalid.
    m_workspace.execute("UcpdInvalidLinksForDocName", m_binder);
    m_workspace.execute("UcpdInvalidArchivedLinksForDocName", m_binder);

    // Finds every content basket entry that targets this doc name; the same props drive the final
    // delete.
    Properties props = new Properties();
    props.put("dCpdBasketLinkType", "content");
    props.put("dCpdBasketTargetID", m_binder.get("dDocName"));
    rset = m_workspace.createResultSet("QcpdBasketLinkForDocName", new PropParameters(props));

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    ResultSetUtils.sortResultSet(drset, new String[] { "dCpdBasketUser", "dCpdBasketID" });

    String[] fields = { "dCpdBasketUser", "dCpdBasketItemID", "dCpdBasketID" };
    FieldInfo[] fi = ResultSetUtils.createInfoList(drset, fields, true);

    // Groups the entries by user, then basket ID, then a binder whose local value under the basket
    // ID is the comma-joined item IDs; rows (u1, b1, i1) and (u1, b1, i2) give user u1, basket b1,
    // value i1,i2.
    Map userBasketMap = new HashMap();
    
    for (drset.first(); drset.isRowPresent();)
    {
      String user = drset.getStringValue(fi[0].m_index);

      Map topicEditDataMap = (Map)userBasketMap.get(user);
      if (topicEditDataMap == null)
      {
        topicEditDataMap = new HashMap();
        userBasketMap.put(user, topicEditDataMap);
      }
      String basketID = drset.getStringValue(fi[2].m_index);

      DataBinder editBinder = (DataBinder)topicEditDataMap.get(basketID);
      if (editBinder == null)
      {
        editBinder = new DataBinder();
        topicEditDataMap.put(basketID, editBinder);
      }

      String keyList = editBinder.getLocal(basketID);
      String val = drset.getStringValue(fi[1].m_index);
      if ((keyList != null) && (keyList.length() > 0))
        keyList = keyList + "," + val;
      else
        keyList = val;
      editBinder.putLocal(basketID, keyList);

      drset.next();
    }

    // For each user, loads the stored profile, builds one deleteRows topic edit on content_basket
    // per basket and applies them together; an IOException ends the loop as a ServiceException, so
    // later users and the basket-link delete are not processed.
    for (Enumeration e = Collections.enumeration(userBasketMap.keySet()); e.hasMoreElements();)
    {
      String user = (String)e.nextElement();

      UserData userData = UserStorage.retrieveUserDatabaseProfileData(user, m_workspace, m_cxt);
      m_cxt.setCachedObject("PNEUserData", userData);
      UserProfileManager manager = new UserProfileManager(userData, m_workspace, m_cxt);
      manager.init();
      UserProfileEditor upEditor = manager.getProfileEditor();

      DataBinder editBinder = new DataBinder();
      Map basketMap = (Map)userBasketMap.get(user);
      for (Enumeration en = Collections.enumeration(basketMap.keySet()); en.hasMoreElements();)
      {
        String basketID = (String)en.nextElement();

        DataBinder valueBinder = (DataBinder)basketMap.get(basketID);
        ProfileUtils.addTopicEdit("content_basket", "deleteRows", basketID, valueBinder, editBinder);
      }

      try
      {
        upEditor.doEdits((DataResultSet)editBinder.getResultSet("UserTopicEdits"));
      }
      catch (IOException ioe)
      {
        throw new ServiceException("csCpdCouldNotRemoveBasketLink", ioe);
      }
    }
    // Basket link rows are deleted only after every user's profile has been edited.
    m_workspace.execute("DcpdBasketLinkByID", new PropParameters(props));

    return 0;
  }

  /**
   * Extends a subscription check: parent folios with :C: subscriptions add extra entries, and for
   * a folio item the change history since the last notice decides the result, which is -1 when no
   * change matches the subscription rule and 0 otherwise.
   */
  protected int checkSubscriptionValid() throws DataException, ServiceException
  {
    // Parameter slots in use: 1 holds the subscription types, 3 the item properties, 4 is set to
    // true when change types are found, 5 is the list that receives extra subscription rows.
    Object[] params = (Object[])m_cxt.getCachedObject("checkSubscriptionValid:params");

    String[][] subTypes = (String[][])params[1];
    Properties props = (Properties)params[3];
    List extraList = (List)params[5];

    if (props == null)
    {
      return 0;
    }

    // Defaults FolioChangeTypes to empty so the key is always present among the query parameters.
    if (props.get("FolioChangeTypes") == null)
    {
      props.put("FolioChangeTypes", "");
    }

    // Each link row names a parent folio containing this item; the parent's latest released info
    // and its subscriptions come through the per-context caches.
    ResultSet rset = m_workspace.createResultSet("QcpdLinksForDocName", new PropParameters(props));
    if (rset.isRowPresent()) {

      DataResultSet linkSet = new DataResultSet();
      linkSet.copy(rset, CPD_SUBSCRIPTION_LINKS_MAX_ROWS);
      while (linkSet.isRowPresent()) {
        Properties pProps = ResultSetUtils.getCurrentRowProps(linkSet);
  
        Map pDocInfo = loadParentFolioDocInfo(pProps);
        DataResultSet pSubInfo = loadFolioSubscriptionInfo(pDocInfo, subTypes);
  
        if (pSubInfo != null)
        {
          pSubInfo.first();
          while (pSubInfo.isRowPresent())
          {
            String rule = pSubInfo.getStringValueByName("dSubscriptionRule");
  
            // Only rules containing :C: produce an extra entry, tagged with FolioChangeTypes :C:
            // and merged with the parent's document info.
            if (rule.indexOf(":C:") >= 0)
            {
              Properties newProps = pSubInfo.getCurrentRowProps();
              newProps.put("FolioChangeTypes", ":C:");
              DataBinder.mergeHashTables(newProps, pDocInfo);
              extraList.add(newProps);
            }
            pSubInfo.next();
          }
        }
        linkSet.next();
      }
    }

    String format = (String)props.get("dFormat");
    if ((null != format) && (format.startsWith("text/xcs")))
    {
      // For a folio only the first subscription row's rule is used, and history is read from its
      // last notify date, or its create date when it was never notified.
      DataResultSet subInfo = loadFolioSubscriptionInfo(props, subTypes);
      if (subInfo == null)
      {
        return 0;
      }

      String rule = subInfo.getStringValueByName("dSubscriptionRule");

      props.put("dSubscriptionRule", rule);

      Date subDate = subInfo.getDateValueByName("dSubscriptionNotifyDate");
      if (subDate == null)
      {
        subDate = subInfo.getDateValueByName("dSubscriptionCreateDate");
      }

      Properties qProps = new Properties();
      qProps.put("dCpdChangeDate", LocaleUtils.formatODBC(subDate));
      qProps.put("dID", props.get("dID"));
      rset = m_workspace.createResultSet("QcpdChangeHistoryByDate", new PropParameters(qProps));

      IdcStringBuilder curChangeTypes = new IdcStringBuilder();

      // Each history row maps to a code: add rows give :A when the rule has :A:, remove rows :D
      // when it has :D:, and every other row, including add or remove rows the rule doesn't cover,
      // gives :E when the rule has :E:. For rule :A:E: and rows add then remove, this builds :A:E,
      // and the closing colon makes :A:E:.
      while (rset.isRowPresent())
      {
        String changeType = ResultSetUtils.getValue(rset, "ChangeType");
        if ((changeType.startsWith("add")) && (rule.indexOf(":A:") >= 0))
        {
          curChangeTypes.append(":A");
        }
        else if ((changeType.startsWith("remove")) && (rule.indexOf(":D:") >= 0))
        {
          curChangeTypes.append(":D");
        }
        else if (rule.indexOf(":E:") >= 0)
        {
          curChangeTypes.append(":E");
        }
        
        rset.next();
      }

      if (curChangeTypes.length() > 0)
      {
        curChangeTypes.append(':');
        props.put("FolioChangeTypes", curChangeTypes.toString());
        params[4] = new Boolean(true);
      }
      else
      {
        return -1;
      }
    }

    return 0;
  }

  /**
   * When the binder carries folio change types, the mail uses the folio include and parameter slot
   * 3 is set to FOLIO_BASE; otherwise nothing changes.
   */
  protected int startSendMailTo() throws DataException
  {
    Object[] params = (Object[])m_cxt.getCachedObject("sendMailToParams");

    String changeTypes = m_binder.getAllowMissing("FolioChangeTypes");
    if ((changeTypes != null) && (changeTypes.length() > 0))
    {
      m_binder.putLocal("Include", "cpd_subscription_mail_include");
      params[3] = "FOLIO_BASE";
    }

    return 0;
  }

  /**
   * Returns the latest released document info of the parent named by dCpdParentDocName, cached in
   * the context per doc name, so many links to one parent cost one query per context.
   */
  protected Map loadParentFolioDocInfo(Map pProps) throws DataException, ServiceException
  {
    Map cachedFolioDocInfo = (Map)m_cxt.getCachedObject("checkSubscriptionValid:cachedFolioDocInfo");
    if (cachedFolioDocInfo == null)
    {
      cachedFolioDocInfo = new HashMap();
      m_cxt.setCachedObject("checkSubscriptionValid:cachedFolioDocInfo", cachedFolioDocInfo);
    }

    String pDocName = (String)pProps.get("dCpdParentDocName");
    Map folioDocProps = (Map)cachedFolioDocInfo.get(pDocName);
    if (folioDocProps == null)
    {
      DataBinder pBinder = new DataBinder();
      pBinder.putLocal("dDocName", pDocName);

      // Resolves the LatestReleased revision into pBinder before QdocInfo reads that revision.
      RevisionSelectionParameters rParams = new RevisionSelectionParameters("LatestReleased", null, null);
      FileRevisionSelectionUtils.computeDocumentRevisionMethod(pBinder, m_cxt, m_workspace, rParams);
      FileRevisionSelectionUtils.computeDocumentRevisionInfo(pBinder, m_cxt, m_workspace, rParams);

      ResultSet rset = m_workspace.createResultSet("QdocInfo", pBinder);
      folioDocProps = ResultSetUtils.getCurrentRowProps(rset);

      cachedFolioDocInfo.put(pDocName, folioDocProps);
    }
    return folioDocProps;
  }

  /**
   * Collects the subscriptions on the document named in pProps across all subscription types and
   * caches the merged set per dDocName in the context; returns null when no type matches, and
   * because null is not cached those lookups run again on every call.
   */
  protected DataResultSet loadFolioSubscriptionInfo(Map pProps, String[][] subscriptionTypes) throws DataException, ServiceException
  {
    Map cachedFolioSubInfoMap = (Map)m_cxt.getCachedObject("checkSubscriptionValid:cachedFolioSubInfoMap");

    if (cachedFolioSubInfoMap == null)
    {
      cachedFolioSubInfoMap = new HashMap();
      m_cxt.setCachedObject("checkSubscriptionValid:cachedFolioSubInfoMap", cachedFolioSubInfoMap);
    }

    String pDocName = (String)pProps.get("dDocName");
    DataResultSet subscrSet = (DataResultSet)cachedFolioSubInfoMap.get(pDocName);
    if (subscrSet == null)
    {
      // Each type row holds the type name first and then the field names whose values form the
      // subscription ID; the values are joined with commas, escaped with ^, and an empty value
      // becomes a single space. For type {Basic, dDocName} and dDocName ABC, the ID is ABC.
      for (int i = 0; i < subscriptionTypes.length; ++i)
      {
        String[] type = subscriptionTypes[i];

        Vector v = new Vector();
        for (int k = 1; k < type.length; ++k)
        {
          String tmp = (String)pProps.get(type[k]);
          if ((tmp == null) || (tmp.length() == 0))
          {
            tmp = " ";
          }
          v.addElement(tmp);
        }
        Properties qProps = new Properties();
        qProps.put("dSubscriptionType", type[0]);
        qProps.put("dSubscriptionID", StringUtils.createString(v, ',', '^'));

        ResultSet rset = m_workspace.createResultSet("QusersSubscribed", new PropParameters(qProps));
        if ((rset != null) && (rset.isRowPresent()))
        {
          if (subscrSet == null)
          {
            subscrSet = new DataResultSet();
            cachedFolioSubInfoMap.put(pDocName, subscrSet);
            subscrSet.copy(rset);
          }
          else {
            subscrSet.merge(null, rset, false);
          }
        }
      }
    }

    // Rewinds the cursor, since callers read the first row directly.
    if (subscrSet != null)
    {
      subscrSet.first();
    }

    return subscrSet;
  }

  /**
   * Refreshes every link marked dirty: it copies the target's released metadata and URL into the
   * node inside the parent folio, writes each folio once its rows are done and marks its links
   * clean.
   */
  public int updateStaleFolioEntries() throws DataException, ServiceException
  {
    FolioManager manager = new FolioManager();
    manager.init(m_workspace, m_cxt);

    ResultSet rset = m_workspace.createResultSet("QcpdDirtyLinks", null);
    if (rset.isEmpty())
    {
      return 0;
    }

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    FieldInfo[] fis = ResultSetUtils.createInfoList(drset, new String[] { "dCpdParentID", "dDocName", "dCpdGUID" }, true);

    String currentFolio = null;
    DataBinder folio = null;
    Map docInfo = new HashMap();
    MapParameters m = new MapParameters(docInfo);

    HashSet<String> notWrittenFolioIds = new HashSet<String>();
    // Rows are handled in order with one folio open at a time; when the parent ID changes, the
    // previous folio is written unless it is flagged xcst:isArchive, and its links are marked
    // clean. If the rows for one parent are not adjacent, that folio is read and written again
    // each time it recurs.
    for (; drset.isRowPresent(); drset.next())
    {
      String parentID = drset.getStringValue(fis[0].m_index);
      // Tracks parents whose folio hasn't been written yet, so the write after the loop runs only
      // for the last one.
      notWrittenFolioIds.add(parentID);
      if ((currentFolio != null) && (!(currentFolio.equals(parentID))))
      {
        String fileName = manager.computeFolioFilePathSimple(currentFolio, "Specific");
        try
        {
          if (!DataUtils.getBoolean(folio, "xcst:isArchive", false))
          {
            manager.writeFolio(folio, fileName);
          }
        }
        catch (Exception e)
        {
          // A failed write is logged, and the links are still marked clean.
          Report.error("folios", e, "Folio write error with folio doc ID " + currentFolio + " during indexing.", new Object[0]);
        }

        notWrittenFolioIds.remove(currentFolio);
        Properties qProps = new Properties();
        qProps.put("dCpdParentID", currentFolio);
        m_workspace.execute("UcpdMarkLinksAsClean", new PropParameters(qProps));
        folio = null;
      }
      if (folio == null)
      {
        currentFolio = parentID;
        try
        {
          folio = manager.readFolio(parentID, "Specific");

        }
        catch (Exception e)
        {
          // The folio could not be read; if its document no longer exists,
          // drop the links that point to it as parent
          Properties props = new Properties();
          props.put("dID", parentID);
          Parameters param = new PropParameters(props);          
          ResultSet folioDocInfo = m_workspace.createResultSet("QdocInfo", param);
          if (folioDocInfo == null || folioDocInfo.isEmpty()) {
            m_workspace.execute("DcpdLinksForParentID", param);
            continue;
          }

        }

      }

      // Looks up the released info of the linked item named in the dirty row.
      docInfo.put("dDocName", drset.getStringValue(fis[1].m_index));

      rset = m_workspace.createResultSet("QreleasedDocInfo", m);

      FieldInfo[] docFields = ResultSetUtils.createInfoList(rset, null, true);

      String id = drset.getStringValue(fis[2].m_index);

      // Finds the folio node whose nodeId is the link's GUID; a row whose node is missing is
      // skipped.
      DataResultSet allNodeSet = FolioDataHelper.getNodeDataSetById(folio, id);

      if (allNodeSet != null)
      {

        FieldInfo fi2 = new FieldInfo();
        allNodeSet.getFieldInfo("nodeId", fi2);
        // findRow also moves the cursor, so getCurrentRowProps and setRowValues below act on that
        // node's row.
        if (allNodeSet.findRow(fi2.m_index, id) == null)
        {

          continue;
        }
        Properties curProps = allNodeSet.getCurrentRowProps();

        // The node's values serve as defaults under the new properties, and each released field is
        // layered on with an xcsd: prefix, plus xcst:lastmodifieddate from dDocLastModifiedDate;
        // the unprefixed copy feeds the URL computation.
        Properties newProps = new Properties(curProps);
        Properties propsWithoutPrefix = new Properties();
        for (int i = 0; i < docFields.length; ++i)
        {
          String currentFieldValue = rset.getStringValue(docFields[i].m_index);

          newProps.put(("xcsd:" + docFields[i].m_name), currentFieldValue);
          if ("dDocLastModifiedDate".equalsIgnoreCase(docFields[i].m_name))
          {
            newProps.put("xcst:lastmodifieddate", currentFieldValue);
          }
          propsWithoutPrefix.put(docFields[i].m_name, currentFieldValue);
        }
        
        // Need to add folio Item docUrl value from the latest docInfo
        if (fileStore != null) {
          // The URL and its UTF8-encoded form are stored on the node; columns missing from the
          // node set are appended before the row is rebuilt.
          String docURL = getFolioItemWebViewableDocUrl(propsWithoutPrefix, fileStore);
          if (docURL != null) {
            newProps.put("xcsd:docURL", docURL);
            String docURL_encoded = WebRequestUtils.encodeUrlSegmentForBrowserFull(docURL, m_binder, m_cxt, false, "UTF8", "full");          
            newProps.put("xcsd:docURL_encoded", docURL_encoded);
            List docUrlFieldList = new Vector();
            FieldInfo fi3 = new FieldInfo(); 
            allNodeSet.getFieldInfo("xcsd:docURL", fi3);
            if (fi3.m_index < 0) {
              fi3.m_name = "xcsd:docURL";
              docUrlFieldList.add(fi3);  
            }
            FieldInfo fi4 = new FieldInfo(); 
            allNodeSet.getFieldInfo("xcsd:docURL_encoded", fi4);
            if (fi4.m_index < 0) {
              fi4.m_name = "xcsd:docURL_encoded";
              docUrlFieldList.add(fi4);  
            }
            if (docUrlFieldList.size() > 0) {
              allNodeSet.mergeFieldsWithFlags(docUrlFieldList, 0);
            }
          }   
        }

        String currentDocName = newProps.getProperty("xcsd:dDocName");
        if ((currentDocName != null) && (currentDocName.length() > 0))
        {
          // remove 'broken' indicator for link
          newProps.put("xcst:isLinkBroken", "0");
        }

        // Builds a row in the node set's column order from the merged properties and overwrites
        // the node's row in place.
        Vector v = allNodeSet.createRow(new PropParameters(newProps));

        allNodeSet.setRowValues(v, allNodeSet.getCurrentRow());
      }
    }

    // write the last folio, which the loop leaves unwritten
    if ((currentFolio != null) && (notWrittenFolioIds.contains(currentFolio)) && (folio != null))
    {
      // Unlike the writes inside the loop, a failure here is not caught; it propagates to
      // doFilter, where it is logged.
      if (!DataUtils.getBoolean(folio, "xcst:isArchive", false))
      {
      String fileName = manager.computeFolioFilePathSimple(currentFolio, "Specific");
        manager.writeFolio(folio, fileName);
      }
      Properties qProps = new Properties();
      qProps.put("dCpdParentID", currentFolio);
      m_workspace.execute("UcpdMarkLinksAsClean", new PropParameters(qProps));          
      folio = null;
    }
    
    return 0;
  }
  
  /**
   * Asks the file store for the relative client URL of the item's webViewableFile rendition; when
   * none is given, builds the legacy web directory plus the lower-cased doc name and web
   * extension, so ABC with pdf ends in abc.pdf. On an exception it logs a warning and returns url
   * as it stood, which is null when the file store calls fail.
   */
  public String getFolioItemWebViewableDocUrl(Properties props, JaldeTro fileStore) {
    String url = null;

    DataBinder binder = new DataBinder(props);

    try {
      HashMap args = new HashMap();
      args.put("isLocationOnly", "1");
      binder.putLocal("RenditionId", "webViewableFile");
      IdcFileDescriptor d = fileStore.createDescriptor(binder, args, m_cxt);
      // useAbsolute is added only after the descriptor is created, so it affects only
      // getClientURL.
      args.put("useAbsolute", "0");
      url = fileStore.getClientURL(d, null, args, m_cxt);
      if (url == null) {
        // fall back to the legacy web path
        url = LegacyDocumentPathBuilder.computeWebUrlDir(binder, false);
        String fileName = binder.get("dDocName").toLowerCase();
        String webExt = binder.get("dWebExtension");
        if ((webExt != null) && (webExt.length() != 0))
        {
          fileName = fileName + "." + webExt;
        }
        url = url + fileName;
      }
    }
    catch (Exception e)
    {
      Report.warning("folio", e, "csSearchUrlError", new Object[] {
        binder.getAllowMissing("dDocName") });
    }

    return url;
  }

  /**
   * Returns a fixed release information string for this class.
   */
  public static Object  idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev," + "releaseRevision=$Rev: 170840 $";
  }
  
}
