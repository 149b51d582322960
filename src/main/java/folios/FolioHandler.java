/*
 * Serves folio editing requests through methods that run as steps of a larger service. The steps
 * load a folio from a temporary file, a template copy, a stored revision or a fresh root node.
 * They queue and replay client edits, validate the folio and serialize it on check-in. The steps
 * share state through the service cache, chiefly "FolioObject" (the working folio binder),
 * "ChangeManifestBinder" (pending edits) and a lazily built "FolioManager", and through the
 * request binder's local data. Tree walks pair a FolioIterator with a callback iterator that
 * copies, indexes, filters or relocks nodes. Other steps snapshot revisions into ".xcsa" zips,
 * read items back out of them, build renditions, and handle content baskets and subscription
 * rules.
 */
package folios;

import folios.iterators.FolioCopyIterator;
import folios.iterators.FolioFilterIterator;
import folios.iterators.FolioLinkIndexerIterator;
import folios.iterators.FolioRevisionCopyIterator;

import zendatra.common.FileUtils;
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
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.Action;
import zendatra.server.DataUtils;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Steps keep no fields of their own; they pass data through the inherited request binder and the
 * service's cached objects, so a step depends on the steps the service runs before it.
 */
public class FolioHandler extends ServiceHandler
{

  // ========================================================================
  // [ FLOW CONTROL ]

  /**
   * Generates a unique key from the file counter and sets it to the local
   * data as "TempFolioKey".
   *
   * This identifies a temporary copy of the 'FolioObject' binder.
   */
  public void generateTempFolioKey()
  {
    // The counter value is also the base name of the "<temp dir><key>.hda" file that saveTempFolio
    // writes and loadTempFolio reads.
    m_binder.putLocal("TempFolioKey", DataBinder.getNextFileCounter()+"");
  }

  /**
   * Queues the client's edits in the cached "ChangeManifestBinder" without touching the folio;
   * applyCachedChanges replays them later. On an update the manifest is first reloaded from the
   * user's scratch zip via loadCachedChanges, so new ChangeSet rows are added after those already
   * saved; otherwise a fresh manifest is cached.
   */
  public void cacheFolioChanges() throws DataException, ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("folios", "Validating the fields for folio : ", null);
    }
    boolean isUpdate = DataUtils.getBoolean(m_binder, "isUpdate", false);
    DataBinder changeBinder = new DataBinder();
    if(isUpdate)
    {
      loadCachedChanges();
      changeBinder = (DataBinder)m_service.getCachedObject("ChangeManifestBinder");
    }
    else
    {
      m_service.setCachedObject("ChangeManifestBinder", changeBinder);
    }
    // get change set
    DataResultSet changeSet = (DataResultSet)changeBinder.getResultSet("ChangeSet");
    // A new manifest gets a ChangeSet holding a type, a parameter count and room for two
    // parameters; longer changes widen it below.
    if(changeSet==null)
    {
     changeSet = new DataResultSet(new String[]{"ChangeType","NumChangeParams","ChangeParam0","ChangeParam1"});
     changeBinder.addResultSet("ChangeSet", changeSet);
    }
    
    // how many changes
    int numChanges = DataUtils.getInteger(m_binder, "NumChanges", 0);
    if(Report.m_verbose)
    {
      Report.trace("folios", "Number of folio changes are : "+numChanges, null);
    }
    for (int i=0; i<numChanges; i++) 
    {
      // Each "change<i>" is split on ':' by StringUtils.parseArray. Element 0 is not stored,
      // element 1 is the change type and the rest are parameters. For "x:move:n1:n2" the row
      // becomes ChangeType "move", NumChangeParams "2", ChangeParam0 "n1" and ChangeParam1 "n2".
      String change = m_binder.get("change"+i);
      Vector changeParams = StringUtils.parseArray(change,':','^');
      int changeLen = changeParams.size();
      // check change row fields
      if(changeLen > changeSet.getNumFields())
      {
        int numNeededFields = changeLen - changeSet.getNumFields();
        int lastIndex = changeSet.getNumFields() - 2;
        Vector finfo = new Vector();
        for(int j=0;  j<numNeededFields; j++)
        {
          FieldInfo fi = new FieldInfo();
          fi.m_name = "ChangeParam"+(lastIndex+j);
          finfo.addElement(fi);
        }
        changeSet.appendFields(finfo);
      }
      Vector row = changeSet.createEmptyRow();
      row.setElementAt(changeParams.elementAt(1),0);
      int count = 0;
      for (int j=2;j<changeParams.size();j++)
      {
        row.setElementAt(changeParams.elementAt(j),j);
        count++;
      }
      // The count is the number of elements minus two, one for the dropped element and one for the
      // type.
      row.setElementAt(count+"",1);
      changeSet.addRow(row);

      // The optional "change_data<i>" carries key/value pairs for the same change and is stored as
      // "ChangeDataSet<i>", which applyCachedChanges looks up by the row's position in ChangeSet.
      String changeData = m_binder.getAllowMissing("change_data"+i);
      if(changeData == null)
      {
       changeData = "";
      }
      if((changeData!=null) && changeData.length() > 0)
      {
        DataResultSet changeDataSet = new DataResultSet(new String[]{"key","value"});
        // Entries are split on ','. For these five text keys, "&#44;" and "&quot;" are turned back
        // into a comma and a double quote before the entry is split on ':' into key and value.
        Vector v = StringUtils.parseArray(changeData,',','*');
        int len = v.size();
        for (int j=0;j<len;j++)
        {
          String entry = (String)v.elementAt(j);
          if(entry.startsWith("xcsd^dDocTitle") || entry.startsWith("xcst^name") || entry.startsWith("xcsd^docURL") ||
             entry.startsWith("xcsd^dDocName") || entry.startsWith("xcsd^dOriginalName"))
          {
            entry = entry.replace("&#44;", ",");
            entry = entry.replace("&quot;", "\"");
          }
          Vector entryVector = StringUtils.parseArray(entry,':','^');
          // A single entry lacking either a key or a value rejects the whole request.
          if(entryVector.size() < 2)
          {
            throw new DataException(LocaleUtils.encodeMessage("csCpdEditDataPoorlyFormatted", null, entry));
          }
          changeDataSet.addRow(entryVector);
        }
        changeBinder.addResultSet("ChangeDataSet"+i,changeDataSet);
      }
    }
  }
  
  /**
   * Puts a working folio into the "FolioObject" cache from one of three sources, checked in order.
   * A non-empty TempFolioKey reloads the saved temporary folio. A templateName copies that
   * template's latest released revision. Otherwise a new folio with a single root node is built.
   * The method returns at once when a folio is already marked loaded.
   */
  public void loadOrCreateNewFolio() throws DataException, ServiceException
  {
    if(m_service.isConditionVarTrue("isFolioLoaded"))
    {
      return;
    }
    // The root GUID is settled before the source is chosen, so a new folio's root node and the
    // "RootNode" local value agree.
    String newGuid = m_binder.getAllowMissing("RootNode");
    if(newGuid==null)
    {
      newGuid = FolioDataHelper.createGUID(20);
      m_binder.putLocal("RootNode", newGuid);
    }
    DataBinder folioBinder = null;
    String templateID = m_binder.getAllowMissing("templateName");
    String tempFolioKey = m_binder.getAllowMissing("TempFolioKey");
    // check for "TempFolioKey"
    if(tempFolioKey!=null && tempFolioKey.length() > 0)
    {
      readFolioResource();
      folioBinder = getFolioObject();
    }
    else if(templateID!=null)
    {
      FolioManager manager = getFolioManager();
      DataBinder templateBinder = manager.readFolio(templateID, "LatestReleased");
      Map args = new HashMap();
      args.put("cpdIsTemplateCopy", "1");
      if(DataUtils.getLocalBoolean(m_binder, "cpdCheckForCloning", false))
      {
        args.put("cpdCheckForCloning", "1");
      }
      // The copy iterator walks the template and builds a detached copy; the "cpdIsTemplateCopy"
      // flag and the optional "cpdCheckForCloning" flag reach it as options.
      FolioIterator fi = new FolioIterator();
      FolioCopyIterator callback = new FolioCopyIterator();
      fi.init(templateBinder, manager, callback, args);
      fi.iterate(false, null);
      folioBinder = callback.getResult();
      FolioDataHelper.setRootProperty(folioBinder, "xcst:sourceTemplateID", templateID);
      m_service.setCachedObject("FolioObject", folioBinder);
      // The copy's local data is merged into the request so its values are visible to later steps.
      DataBinder.mergeHashTables(m_binder.getLocalData(), folioBinder.getLocalData());
    }
    else
    {
      // simply create a new folio, and add the "wwCpdFolioRoot" node to it
      folioBinder = new DataBinder();
      FolioDataHelper.initFolio(folioBinder);
      FolioDataHelper.addNode(folioBinder, null, "node", newGuid);
      FolioDataHelper.setNodeProperty(folioBinder, newGuid, "xcst:name", "wwCpdFolioRoot");
    }
    // The template-design flag is only ever set here, never cleared, so a loaded folio otherwise
    // keeps whatever flag it already carries.
    boolean isTemplate = m_service.isConditionVarTrue("isTemplateDesign");
    if(isTemplate)
    {
      FolioDataHelper.setIsTemplate(folioBinder, isTemplate);
    }
    m_service.setCachedObject("FolioObject", folioBinder);
  }

  /**
   * Determines the registered editor for the folio and sets its resource
   * template and include into the local data.
   */
  public void determineFolioEditType() throws ServiceException
  {
    // The folio's own editor setting wins over the request's "cpdFolioEditor"; an editor name not
    // found in the table leaves the local data unchanged.
    DataBinder folioBinder = getFolioObject();
    String folioType = FolioDataHelper.getRootProperty(folioBinder, "xcst:cpdFolioEditor");
    if(folioType==null)
    {
      folioType = m_binder.getLocal("cpdFolioEditor");
    }
    if(folioType!=null)
    {
      DataResultSet folioTypeSet = SharedObjects.getTable("CpdRegisteredEditors");
      // Column 0 of CpdRegisteredEditors holds the editor id; the resource template and include
      // are read from columns 2 and 3 of the matched row.
      if(folioTypeSet.findRow(0, folioType)!=null)
      {
        m_binder.putLocal("ResourceTemplate",folioTypeSet.getStringValue(2));
        m_binder.putLocal("Include",folioTypeSet.getStringValue(3));
      }
    }
  }

  /**
   * Validates that the document can be edited in the cpd editor.
   */
  public void validateFolioEdit() throws ServiceException, DataException
  {
    Action currentAction = m_service.getCurrentAction();
    ResultSet rset = null;
    // The action's first parameter names the result set describing the document; that set must
    // exist and hold a row.
    if (currentAction.getNumParams() > 0)
    {
      String rsetName = currentAction.getParamAt(0);
      rset = m_binder.getResultSet(rsetName);
      if(rset==null || !rset.isRowPresent())
      {
        String msg = LocaleUtils.encodeMessage("csResultSetNotFoundOrEmpty", null, rsetName);
        m_service.createServiceException(null, msg);
      }
    }
    String format = ResultSetUtils.getValue(rset, "dFormat");
    // A dFormat containing "xcst" after its first character marks a template, e.g. "text/xcst" at
    // index 5. A template may only be edited in template-design mode, and a locked folio cannot be
    // edited at all.
    if(format.indexOf("xcst")>0 && !m_service.isConditionVarTrue("isTemplateDesign"))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCpdInvalidFolioTemplateEditMethod", null));
    }
    if(StringUtils.convertToBool(ResultSetUtils.getValue(rset, "xCpdIsLocked"), false))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCpdUnableToEditLockedFolio", null));
    }
  }

  /**
   * Reads the folio (temporary or stored revision) and flags its broken links.
   */
  public void readFolioResource() throws ServiceException, DataException
  {
    // This step is skipped once a folio is marked loaded, as in loadOrCreateNewFolio.
    if(m_service.isConditionVarTrue("isFolioLoaded"))
    {
      return;
    }
    FolioManager manager = getFolioManager();
    DataBinder folioBinder = null;
    String idStr = m_binder.getAllowMissing("TempFolioKey");
    boolean isTempFolio = false;
    // A present TempFolioKey selects the temporary copy; otherwise the exact revision named by dID
    // is read.
    if(idStr!=null)
    {
      loadTempFolio();
      folioBinder = getFolioObject();
      isTempFolio = true;
    }
    else
    {
      idStr = m_binder.get("dID");
      String method = "Specific";
      folioBinder = manager.readFolio(idStr, method);
    }

    // flag any links that are broken
    Properties props = new Properties();
    String query = null;
    if(!isTempFolio)
    {
      if(DataUtils.getBoolean(folioBinder,"xcst:isArchive", false))
      {
        query = "QcpdBrokenArchivedLinks";
        props.put("dCpdParentID", m_binder.get("dID"));
      }
      else
      {
        query = "QcpdBrokenLinks";
        props.put("dCpdParentDocName", m_binder.get("dDocName"));
        props.put("dRevisionType", "LatestReleased");
      }
      ResultSet rset = m_workspace.createResultSet(query, new PropParameters(props));
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      FieldInfo fi = new FieldInfo();
      drset.getFieldInfo("dCpdGUID",fi);
      while(drset.isRowPresent())
      {
        String id = drset.getStringValue(fi.m_index);
        FolioDataHelper.setNodeProperty(folioBinder, id, "xcst:isLinkBroken", "1");
        drset.next();
      }
    }
    m_service.setCachedObject("FolioObject", folioBinder);
    DataBinder.mergeHashTables(m_binder.getLocalData(), folioBinder.getLocalData());
    if(Report.m_verbose)
    {
      Report.trace("folios", "Finished opening the file", null);
    }
  }

  /**
   * loads basic information about the currently loaded
   * folio node specified in the binder.
   */
  public void loadFolioNodeData() throws DataException
  {
    // With "retrieveAllChildren" set, the whole folio binder is merged into the response.
    // Otherwise nodes are read breadth-first from parentNodeId, or from RootNode, for
    // retrievalDepth levels (default 1).
    DataBinder binder = (DataBinder)m_service.getCachedObject("FolioObject");
    if(DataUtils.getLocalBoolean(m_binder,"retrieveAllChildren", false))
    {
      m_binder.merge(binder);
    }
    else
    {
      String parent = m_binder.getLocal("parentNodeId");
      if(parent==null)
      {
        parent = m_binder.getLocal("RootNode");
      }
      int depth = DataUtils.getInteger(m_binder,"retrievalDepth",1);

      DataResultSet navSet = FolioDataHelper.getNodeNavSetById(binder, parent);
      if(navSet==null)
      {
        return;
      }
      List navSetList = new ArrayList();
      // navSetIdMap remembers which node id owns each navigation set, so the set can be published
      // as "__NAV_<id>".
      Map navSetIdMap = new HashMap();
      navSetList.add(navSet);
      navSetIdMap.put(navSet, parent);
      // Each pass publishes the current level's navigation sets. It merges each child's property
      // set into "__DATA_<type>", keyed on nodeId, and queues the child's own navigation set for
      // the next pass. With depth 1 the response gets "__NAV_<parent>" plus the data of the
      // parent's direct children; their navigation sets are queued but not published.
      for(int i=0;i<depth; i++)
      {
        List newNavSetList = new ArrayList();
        for(int j=0; j<navSetList.size(); j++)
        {
          DataResultSet curNavSet = (DataResultSet)navSetList.get(j);
          String curId = (String)navSetIdMap.get(curNavSet);
          m_binder.addResultSet("__NAV_"+curId, curNavSet);
          curNavSet.first();
          while(curNavSet.isRowPresent())
          {
            String id = curNavSet.getStringValueByName("id");
            DataResultSet childNavSet = FolioDataHelper.getNodeNavSetById(binder, id);
            DataResultSet childPropSet = FolioDataHelper.getNodeDataSetById(binder, id);
            if(childPropSet!=null)
            {
              String type = curNavSet.getStringValueByName("type");
              // Children of the same type share one "__DATA_" set: the first property set found is
              // added as is, and later ones are merged into it.
              DataResultSet curSet = (DataResultSet)m_binder.getResultSet("__DATA_"+type);
              if(curSet!=null)
              {
                curSet.merge("nodeId",childPropSet,false);
              }
              else
              {
                m_binder.addResultSet("__DATA_"+type,childPropSet);
              }
            }
            if(childNavSet!=null)
            {
              newNavSetList.add(childNavSet);
              navSetIdMap.put(childNavSet, id);
            }
            curNavSet.next();
          }
        }
        navSetList = newNavSetList;
      }

    }
  }

  /**
   * Walks the whole working folio with FolioLinkIndexerIterator as the callback and no options.
   */
  public void checkAndUpdateFolioLinks() throws ServiceException, DataException
  {
    DataBinder folioBinder = getFolioObject();
    FolioManager manager = getFolioManager();
    FolioIterator fi = new FolioIterator();
    fi.init(folioBinder, manager, new FolioLinkIndexerIterator(),null);
    fi.iterate(false,null);
  }

  /**
   * Turns the current folio into a locked copy and checks it in through the UPDATE_FOLIO_SUB
   * service. When "xcst:archiveContentItems" is set, the copy goes in as a ".xcsa" zip holding
   * folio.xml plus a zip rendition of its items. Afterwards the original is again "FolioObject",
   * and the copy is cached as "NewFolioObject".
   */
  public void createFixedFolioRev() throws DataException, ServiceException
  {
    SystemUtils.trace("folios", "Creating fixed folio rev.");
    DataBinder folioBinder = getFolioObject();
    FolioManager manager = getFolioManager();
    Map options = new HashMap();
    if(m_service.isConditionVarTrue("isFolioArchiveOperation"))
    {
      options.put("isFolioArchiveOperation", "1");
    }
    options.put("FolioOperation", "lock");
    FolioIterator fi = new FolioIterator();
    FolioRevisionCopyIterator callback = new FolioRevisionCopyIterator();
    fi.init(folioBinder, manager, callback, options);
    fi.iterate(false,null);
    DataBinder oldBinder = callback.getResult();

    if(m_service.isConditionVarTrue("isFolioArchiveOperation"))
    {
      oldBinder.putLocal("xcst:isArchive", "1");
    }

    // The copy is cached as the loaded folio so loading steps return early, and steps that read
    // FolioObject, such as createRendition, act on the copy.
    m_service.setCachedObject("FolioObject", oldBinder);
    m_service.setConditionVar("isFolioLoaded", true);
    if(DataUtils.getBoolean(oldBinder,"xcst:archiveContentItems",false))
    {
      SystemUtils.trace("folios", "Archiving folio content items.");
      // use the zip renderer in order to compute a rendition of the folio
      m_service.setConditionVar("skipRenditionDownload", true);
      m_binder.putLocal("rendererID", "zip");
      String tmpFileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".zip";
      ZipOutputStream zos = null;
      // open and set output stream
      try
      {
        zos = new ZipOutputStream(new FileOutputStream(tmpFileName));
      }
      catch (IOException ioe)
      {
        throw new DataException(LocaleUtils.encodeMessage("csCpdCouldNotOpenOutputFile", null, tmpFileName), ioe);
      }
      m_service.setCachedObject("CpdRenditionOutputStream", zos);
      // add folio.xml file to rendition
      m_binder.putLocal("isZipArchive","1");
      boolean archiveCreated = false;
      InputStream in = null;
      try
      {
        // folio.xml is written into the zip first, copied in 16384-byte chunks, before any
        // rendered items.
        String folioTempFile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".xml";
        manager.writeFolio(oldBinder, folioTempFile);
        m_binder.addTempFile(folioTempFile);
        try
        {
          in = new FileInputStream(folioTempFile);
          ZipEntry entry = new ZipEntry("folio.xml");
          zos.putNextEntry(entry);
          int num, len = 16384;
          byte[] buf = new byte[len];
          while ((num = in.read(buf))>0)
          {
            zos.write(buf,0,num);
          }
          zos.closeEntry();
        }
        catch (IOException ioe)
        {
          throw new ServiceException("csCpdCouldNotAddFolioToArchive", ioe);
        }
        // A rendition failure is only traced; the zip file then goes unused and skipFolioWrite
        // stays false.
        try
        {
          createRendition(); // will use cached CpdRenditionOutputStream
          archiveCreated = true;
        }
        catch (ServiceException s2)
        {
          SystemUtils.traceDumpException("folios", "No content to archive for snapshot.", s2);
        }
      }
      finally
      {
        // Both streams are closed on every path, including the zip before its path is handed on.
        FileUtils.closeFiles(zos, in);
      }
      if(archiveCreated)
      {
        // On success the zip becomes the primary file with the "xcsa" format, and skipFolioWrite
        // keeps writeFolio from replacing these settings.
        m_binder.addTempFile(tmpFileName);
        // update folio binder
        m_binder.putLocal("primaryFile:path", tmpFileName);
        m_binder.putLocal("dExtension", "xcsa");
        m_binder.putLocal("dFormat", "text/xcsa");
        m_binder.putLocal("primaryFile:format", "text/xcsa");
        m_service.setConditionVar("skipFolioWrite", true);
      }
    }
    // The sub service may change local data, so a clone is restored after it; skipFolioWrite is
    // then reset so later writes run normally.
    Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
    m_service.executeService("UPDATE_FOLIO_SUB");
    // restore local data after the sub service
    m_binder.setLocalData(oldLocalData);
    m_service.setConditionVar("skipFolioWrite", false);

    m_service.setCachedObject("FolioObject", folioBinder);
    m_service.setCachedObject("NewFolioObject", oldBinder);
  }

  /**
   * Makes an "unlock" copy of the folio through the revision copy iterator and caches it as the
   * working folio, removing any archive flag from its local data.
   */
  public void unlockFixedFolioRev() throws DataException, ServiceException
  {
    DataBinder folioBinder = getFolioObject();
    FolioManager manager = getFolioManager();
    Map options = new HashMap();
    options.put("FolioOperation", "unlock");
    FolioIterator fi = new FolioIterator();
    FolioRevisionCopyIterator callback = new FolioRevisionCopyIterator();
    fi.init(folioBinder, manager, callback, options);
    fi.iterate(false,null);
    DataBinder newCopy = callback.getResult();
    newCopy.removeLocal("xcst:isArchive");
    m_service.setCachedObject("FolioObject", newCopy);
  }

  /**
   * Only the newest revision of an item, as found by QlatestIDByName, may be unlocked, and it must
   * carry xCpdIsLocked.
   */
  public void validateUnlockRev() throws ServiceException, DataException
  {
    // validate latest rev for name
    ResultSet rset = m_workspace.createResultSet("QlatestIDByName", m_binder);
    String latestDid = ResultSetUtils.getValue(rset,"dID");
    String curDid = m_binder.get("dID");
    if(!latestDid.equals(curDid))
    {
      throw new ServiceException("!csCpdUnlockTargetNotLatestRev");
    }
    // check is locked
    if(!StringUtils.convertToBool(m_binder.get("xCpdIsLocked"),false))
    {
      throw new ServiceException("!csCpdTargetIsNotLocked");
    }
  }

  /**
   * The action's first parameter names the document info set. Only a computed path ending in
   * ".xcsa" is cached as "FolioArchiveFileName", and the two archive readers below need it cached
   * before they run.
   */
  public void computeFolioArchiveFilePath() throws ServiceException, DataException
  {
    FolioManager manager = getFolioManager();
    DataBinder infoBinder = new DataBinder();
    String infoSetName = m_currentAction.getParamAt(0);
    infoBinder.addResultSet(infoSetName, m_binder.getResultSet(infoSetName));
    String fileName = manager.computeFolioFilePath(infoBinder, true);
    if((fileName!=null) && fileName.endsWith(".xcsa"))
    {
      m_service.setCachedObject("FolioArchiveFileName", fileName);
    }
    else
    {
      throw new ServiceException("csCpdNoArchiveAvailable");
    }
  }

  /**
   * Reads "<targetID>/metadata.hda" from the archive and turns its local data into a result set,
   * named by the first action parameter or by "CPD_ARCHIVE_ITEM_DOC_INFO".
   */
  public void readFileInfoFromFolioArchive() throws ServiceException, DataException
  {
    String fileName = (String)m_service.getCachedObject("FolioArchiveFileName");
    if(!fileName.endsWith(".xcsa"))
    {
      throw new ServiceException("csCpdNoArchiveAvailable");
    }
    String id = m_binder.get("targetID");
    DataBinder binder = ZipFunctions.extractFileAsDataBinder(fileName, id+"/metadata.hda");
    DataResultSet drset = ResultSetUtils.createResultSetFromProperties(binder.getLocalData());
    String setName = m_currentAction.getParamAt(0);
    if(setName == null)
    {
      setName = "CPD_ARCHIVE_ITEM_DOC_INFO";
    }
    m_binder.addResultSet(setName, drset);
  }

  /**
   * Extracts "<targetID>/file.<dWebExtension>" to a temp file and presents it as the request's
   * primary file with that extension and format. For targetID "n1" and extension "pdf" the entry
   * read is "n1/file.pdf".
   */
  public void readFileFromFolioArchive() throws ServiceException, DataException
  {
    String fileName = (String)m_service.getCachedObject("FolioArchiveFileName");
    if(!fileName.endsWith(".xcsa"))
    {
      throw new ServiceException("CpdNoArchiveAvailable");
    }
    String itemInfoSetName = m_currentAction.getParamAt(0);
    DataResultSet itemInfoSet = (DataResultSet)m_binder.getResultSet(itemInfoSetName);
    String extension = ResultSetUtils.getValue(itemInfoSet, "dWebExtension");
    String format = ResultSetUtils.getValue(itemInfoSet, "dFormat");
    String id = m_binder.get("targetID");
    String tmpDir = DataBinder.getTemporaryDirectory();
    String tmpFileName = DataBinder.getNextFileCounter()+"."+extension;
    String tmpFilePath = tmpDir +tmpFileName;
    ZipFunctions.extractFileFromZip(fileName, id+"/file."+extension,tmpFilePath);
    // set info into binder
    m_binder.removeLocal("dID");
    m_binder.addTempFile(tmpFilePath);
    m_binder.putLocal("primaryFile:path", tmpFilePath);
    m_binder.putLocal("dExtension", extension);
    m_binder.putLocal("dFormat", format);
    m_binder.putLocal("primaryFile:format", format);
  }

  /**
   * Empties the folio's change history set in place.
   */
  public void clearFolioEditHistory() throws DataException, ServiceException
  {
    DataBinder folioBinder = getFolioObject();
    DataResultSet drset=FolioDataHelper.getChangeHistorySet(folioBinder);
    drset.removeAll();
  }

  /**
   * Copies the root node's properties into local data. The cast needs the returned map to be a
   * Hashtable, or a ClassCastException is thrown.
   */
  public void mapRootNodeToLocalData() throws DataException, ServiceException
  {
    DataBinder folioBinder = getFolioObject();
    String rootNode = folioBinder.get("RootNode");
    Map props = FolioDataHelper.getNodeProperties(folioBinder, rootNode);
    Hashtable propHash = (Hashtable)props;
    DataBinder.mergeHashTables(m_binder.getLocalData(), propHash);
  }

  /**
   * Replays the queued ChangeSet rows in order through FolioEditor against the working folio. Each
   * row's columns become the edit's local data, and "ChangeDataSet<n>" (n being the row's
   * position) is attached as "ChangeDataSet". A CheckinType found among the registered editors is
   * then stored on the root. The condition variable is set before the early return, so it holds
   * even when nothing is queued.
   */
  public void applyCachedChanges() throws DataException, ServiceException
  {
    m_service.setConditionVar("revisionsIsNotFinished", true);
    FolioManager manager = getFolioManager();
    DataBinder changeBinder = (DataBinder)m_service.getCachedObject("ChangeManifestBinder");
    DataBinder folioBinder = getFolioObject();
    if(changeBinder==null)
    {
      return;
    }
    FolioEditor fe = new FolioEditor();
    fe.init(manager);
    DataResultSet changeSet = (DataResultSet)changeBinder.getResultSet("ChangeSet");
    int count = 0;
    changeSet.first();
    while(changeSet.isRowPresent())
    {
      DataBinder editBinder = new DataBinder();
      Properties props = changeSet.getCurrentRowProps();
      editBinder.setLocalData(props);
      ResultSet changeDataSet = changeBinder.getResultSet("ChangeDataSet"+count++);
      if(changeDataSet!=null)
      {
        editBinder.addResultSet("ChangeDataSet",changeDataSet);
      }
      fe.applyEdit(folioBinder, editBinder);
      changeSet.next();
    }
    String folioType = m_binder.getLocal("CheckinType");
    DataResultSet folioTypeSet = SharedObjects.getTable("CpdRegisteredEditors");
    if(folioTypeSet.findRow(0, folioType)!=null)
    {
      FolioDataHelper.setRootProperty(folioBinder, "xcst:cpdFolioEditor", folioType);
    }
  }

  /**
   * Writes one IcpdChangeHistory row per queued change, tagged with the request's dID and
   * dCreateDate. The parameters are joined with ';', so NumChangeParams "2" with "n1" and "n2"
   * gives "n1;n2". A missing or unparseable count becomes -1 and yields no parameters.
   */
  public void updateChangeHistoryTable() throws DataException, ServiceException
  {
    DataBinder changeBinder = (DataBinder)m_service.getCachedObject("ChangeManifestBinder");
    if(changeBinder==null)
    {
      return;
    }
    DataResultSet changeSet = (DataResultSet)changeBinder.getResultSet("ChangeSet");
    changeSet.first();
    while(changeSet.isRowPresent())
    {
      Properties qProps = changeSet.getCurrentRowProps();
      int numChanges = NumberUtils.parseInteger((String)qProps.get("NumChangeParams"), -1);
      List changeList = new ArrayList();
      for (int i=0; i<numChanges; i++)
      {
        changeList.add(qProps.get("ChangeParam"+i));
      }
      qProps.put("EncodedChangeParams", StringUtils.createString(changeList, ';', '^'));
      qProps.put("dID", m_binder.get("dID"));
      qProps.put("dCpdChangeDate", m_binder.get("dCreateDate"));
      m_workspace.execute("IcpdChangeHistory", new PropParameters(qProps));
      changeSet.next();
    }
    // post-filter
    Object[] params = {changeBinder};
    m_service.setCachedObject("afterUpdateChangeHistoryTable:params", params);
    m_service.executeFilter("afterUpdateChangeHistoryTable");
  }

  /**
   * For templates, the enabled state goes into xCpdIsTemplateEnabled; a missing or unparseable
   * xcst:isEnabled counts as enabled.
   */
  public void checkFolioMetadata() throws ServiceException, DataException
  {
    DataBinder folioBinder = getFolioObject();
    if(folioBinder==null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csCpdFolioNotLoaded", null));
    }
    if(DataUtils.getBoolean(m_binder,"isTemplate", false))
    {
      String val = FolioDataHelper.getRootProperty(folioBinder, "xcst:isEnabled");
      boolean isEnabled = StringUtils.convertToBool(val,true);
      m_binder.putLocal("xCpdIsTemplateEnabled", isEnabled?"1":"0");
    }
  }

  /**
   * Walks the folio with FolioFilterIterator, passing the "validateFolio" filter suffix and the
   * request binder as options. If any callback sets "folioValidationError" in the folio's local
   * data, the check fails after the walk.
   */
  public void validateFolio() throws ServiceException, DataException
  {
    FolioManager manager = getFolioManager();
    DataBinder folioBinder = getFolioObject();
    if(folioBinder==null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csCpdFolioNotLoaded", null));
    }
    Map options = new HashMap();
    options.put("FilterSuffix", "validateFolio");
    options.put("FilterBinder", m_binder);
    FolioIterator fi = new FolioIterator();
    FolioFilterIterator callback = new FolioFilterIterator();
    fi.init(folioBinder, manager, callback, options);
    fi.iterate(false, null);

    if(folioBinder.getLocal("folioValidationError")!=null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCpdFolioNotValid", null));
    }
  }

  /**
   * Process the folio serialization on checkin.
   */
  public void writeFolio() throws ServiceException, DataException
  {
    // Skipped when skipFolioWrite is set, as createFixedFolioRev does once its archive is the
    // primary file.
    if(m_service.isConditionVarTrue("skipFolioWrite"))
    {
      return;
    }
    DataBinder folioBinder = getFolioObject();
    if(folioBinder==null)
    {
      throw new DataException("csCpdFolioNotLoaded");
    }
    FolioManager manager = getFolioManager();
    String tmpFileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".xml";
    manager.writeFolio(folioBinder, tmpFileName);
    m_binder.addTempFile(tmpFileName);
    // Templates are stored as "xcst" and other folios as "xcsr", so dFormat becomes "text/xcst" or
    // "text/xcsr".
    boolean isTemplate = DataUtils.getBoolean(m_binder, "isTemplate", false);
    String format = isTemplate?"xcst":"xcsr";
    m_binder.putLocal("primaryFile:path", tmpFileName);
    m_binder.putLocal("dExtension", format);
    m_binder.putLocal("dFormat","text/"+format);
    m_binder.putLocal("primaryFile:format", "text/"+format);
  }

  /**
   * Reads the pending-change manifest from "updates.zip" in the user's folio scratch directory,
   * creating that directory when absent. Any failure to open the zip is treated as no saved
   * changes and leaves an empty manifest. The open ZipFile is also cached as "ChangeZipFile".
   */
  public void loadCachedChanges() throws DataException, ServiceException
  {
    String dir = buildProfileScratchDir(false);
    ZipFile zipFile = null;
    Hashtable zipEntries = new Hashtable();
    try
    {
      zipFile = ZipFunctions.readZipFile(dir+"updates.zip",zipEntries);
      m_service.setCachedObject("ChangeZipFile", zipFile);
    }
    catch (Exception e)
    {
      SystemUtils.trace("folios", "Changes file empty. Creating new.");
    }
    DataBinder manBinder = null;
    if(zipFile != null)
    {
      ZipEntry manEntry = (ZipEntry)zipEntries.get("manifest.hda");
      manBinder = ZipFunctions.extractFileAsDataBinder(zipFile, manEntry, "manifest.hda");
    }
    if(manBinder == null)
    {
      manBinder = new DataBinder();
    }
    m_service.setCachedObject("ChangeManifestBinder", manBinder);
  }

  public void doCachedFolioCheckinCleanup() throws ServiceException, DataException
  {

  }

  /**
   * Create a rendition of the document and send back to client.
   */
  public void createRendition() throws ServiceException, DataException
  {
    DataBinder folioBinder = getFolioObject();
    FolioManager manager = getFolioManager();
    String renditionID = m_binder.get("rendererID");
    FolioRenderer renderer = manager.createRenderer(renditionID);
    OutputStream os = null;
    String fileName = null;
    // A stream cached by the caller, as in createFixedFolioRev, is written to but left open.
    // Otherwise a temp file named with the renderer's extension is opened here and closed in the
    // finally block.
    os = (OutputStream)m_service.getCachedObject("CpdRenditionOutputStream");
    boolean closeOutputStream = false;
    if(os==null)
    {
      closeOutputStream = true;
      fileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + "."+renderer.getDownloadExtension();
      try
      {
        os = new FileOutputStream(fileName);
      }
      catch (IOException ioe)
      {
        throw new DataException(LocaleUtils.encodeMessage("csCpdCouldNotOpenOutputFile", null, fileName), ioe);
      }
    }
    try
    {
      renderer.init(folioBinder, manager, os);
      renderer.render();
    }
    catch (ServiceException s)
    {
      m_service.createServiceException(s,"!csCpdUnableToCreateRendition");
    }
    finally
    {
      if(closeOutputStream)
      {
        FileUtils.closeObject(os);
        if(fileName!=null)
        {
          m_binder.addTempFile(fileName);
        }
        // Temp files listed under "FolioTempFiles" are registered with the binder along with the
        // output file.
        ArrayList currentTempFiles = (ArrayList)m_service.getCachedObject("FolioTempFiles");
        if(currentTempFiles!=null)
        {
          m_binder.m_tempFiles.addAll(currentTempFiles);
        }
      }
    }
    // The download name is dDocTitle plus the renderer's extension, e.g. "Plan" and "zip" give
    // "Plan.zip".
    if(!m_service.isConditionVarTrue("skipRenditionDownload"))
    {
      ((FileService)(Object)m_service).setFile(fileName);
      ((FileService)(Object)m_service).setSendFile(true);
      ((FileService)(Object)m_service).setDownloadName(m_binder.get("dDocTitle")+"."+renderer.getDownloadExtension());
      ((FileService)(Object)m_service).setDownloadFormat(renderer.getDownloadFormat());
    }
  }

  public void checkActionAllowed() throws ServiceException, DataException
  {
  }

  /**
   * Returns numGUIDs fresh GUIDs (default 25) in the result set named by GUIDSetName, or in
   * "GUID_SET".
   */
  public void generateGUIDs()
  {
    int numItems = DataUtils.getLocalInteger(m_binder, "numGUIDs", 25);
    String setName = m_binder.getAllowMissing("GUIDSetName");
    if(setName==null)
    {
      setName = "GUID_SET";
    }
    DataResultSet drset = FolioDataHelper.generateGUIDSet(numItems);
    m_binder.addResultSet(setName, drset);
  }

  /**
   * Serializes the working folio to "<temp dir><TempFolioKey>.hda" once checkTempFolioKey confirms
   * that path stays inside the temp directory.
   */
  public void saveTempFolio() throws DataException, ServiceException
  {
    DataBinder folioBinder = getFolioObject();
    String tempKey = m_binder.get("TempFolioKey");
    String dir = DataBinder.getTemporaryDirectory();
    checkTempFolioKey(dir, tempKey);
    ResourceUtils.serializeDataBinder(dir, tempKey+".hda", folioBinder, true, false);
  }

  /**
   * Reads the file at the path saveTempFolio uses into a new binder and caches that binder as the
   * working folio.
   */
  public void loadTempFolio() throws DataException, ServiceException
  {
    String tempKey = m_binder.get("TempFolioKey");
    String dir = DataBinder.getTemporaryDirectory();
    checkTempFolioKey(dir, tempKey);
    DataBinder folioBinder = new DataBinder();
    ResourceUtils.serializeDataBinder(dir, tempKey+".hda", folioBinder, false, false);
    m_service.setCachedObject("FolioObject",folioBinder);
  }

  /**
   * The basket list lives in the user's "content_basket" profile topic, and the basket id must
   * appear in column 0 of BasketList. A listed basket with no item set yields an empty BasketData.
   */
  public void loadBasketData() throws DataException, ServiceException
  {
    String basketID = m_binder.get("cpdBasketID");
    UserProfileManager manager = new UserProfileManager(m_service.getUserData(), m_workspace, m_service);
    manager.init();
    UserProfileEditor upEditor = manager.getProfileEditor();
    TopicInfo tInfo = upEditor.loadTopicInfo("content_basket");
    DataResultSet basketListSet = (DataResultSet)tInfo.m_data.getResultSet("BasketList");
    if(basketListSet.findRow(0,basketID)==null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCpdBasketDoesNotExist", null, basketID));
    }
    DataResultSet basketSet = (DataResultSet)tInfo.m_data.getResultSet(basketID);
    if(basketSet==null)
    {
      basketSet = new DataResultSet();
    }
    m_binder.addResultSet("BasketData", basketSet);
  }

  /**
   * Each basket row goes to the "convertBasketItemToFolioItem" filter together with the folio;
   * when the filter returns true, the row becomes a new "slot" node under the root.
   */
  public void loadBasketDataInfoFolio() throws DataException, ServiceException
  {
    DataBinder folioBinder = getFolioObject();
    DataResultSet basketSet = (DataResultSet)m_binder.getResultSet("BasketData");
    if(folioBinder==null)
    {
      throw new ServiceException("csCpdFolioMissing");
    }
    else if(basketSet==null)
    {
      throw new ServiceException("csCpdBasketDataNotLoaded");
    }
    String rootNode = folioBinder.get("RootNode");
    // add each basket item that is valid to the graph
    basketSet.first();
    while(basketSet.isRowPresent())
    {
      Properties props = basketSet.getCurrentRowProps();
      Object[] params = {folioBinder,props};
      m_service.setCachedObject("convertBasketItemToFolioItem:params",params);
      if(m_service.executeFilter("convertBasketItemToFolioItem"))
      {
        String newID = FolioDataHelper.createGUID(20);
        FolioDataHelper.addNode(folioBinder, rootNode, "slot", newID);
        // The row's id is removed before the remaining columns are stored with the "xcsd:" prefix,
        // and dDocTitle becomes the node name.
        props.remove("id");
        FolioDataHelper.setNodeProperties(folioBinder, newID, props, "xcsd:");
        FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:name", (String)props.get("dDocTitle"));
      }
      basketSet.next();
    }
  }

  /**
   * Removes dDocName, dID and dInDate and sets the author to the current user; without
   * IsAutoNumber, a generated GUID becomes the new dDocName.
   */
  public void prepareNewContentData() throws DataException
  {
    UserData userData = m_service.getUserData();
    m_binder.removeLocal("dDocName");
    m_binder.removeLocal("dID");
    m_binder.removeLocal("dInDate");
    m_binder.putLocal("dDocAuthor", userData.m_name);
    if(!SharedObjects.getEnvValueAsBoolean("IsAutoNumber",false))
    {
      String id = FolioDataHelper.createGUID(20);
      m_binder.putLocal("dDocName", id);
    }
  }

  /**
   * Copies the stored files of the document set named by the first action parameter into temp
   * files. Each file is registered under primaryFile or alternateFile with its original name.
   * Web-format renditions are skipped, and a later row of the same kind replaces an earlier row's
   * keys.
   */
  public void prepareFiles() throws DataException, ServiceException
  {
    String docSetName = m_currentAction.getParamAt(0);
    DataResultSet docSet = (DataResultSet)m_binder.getResultSet(docSetName);
    Properties origData = m_binder.getLocalData();
    String fileKey = null;
    String rendID = null;
    docSet.first();
    while(docSet.isRowPresent())
    {
      Properties props = docSet.getCurrentRowProps();
      if(StringUtils.convertToBool((String)props.get("dIsPrimary"),false))
      {
        fileKey = "primaryFile";
        rendID = "primaryFile";
        m_binder.putLocal("dExtension",(String)props.get("dExtension"));
      }
      else if(StringUtils.convertToBool((String)props.get("dIsWebFormat"),false))
      {
        docSet.next();
        continue;
      }
      else
      {
        fileKey = "alternateFile";
        rendID = "alternateFile";
      }
      // Each file descriptor is built from the request's local data overlaid with the row's
      // values, on a clone rather than on the request itself.
      Properties newData = (Properties)origData.clone();
      DataBinder.mergeHashTables(newData, props);
      PropParameters params = new PropParameters(newData);
      newData.put("RenditionId", rendID);
      IdcFileDescriptor d = m_service.m_fileStore.createDescriptor(params, null, m_service);
      String tmpFileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
      String origName = (String)props.get("dOriginalName");
      try
      {
        m_service.m_fileStore.copyToLocalFile(d, new File(tmpFileName), null);
      }
      catch (IOException ioe)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csCpdErrorAccessingFile", null, origName));
      }
      m_binder.addTempFile(tmpFileName);
      m_binder.putLocal(fileKey, origName);
      m_binder.putLocal(fileKey+":path",tmpFileName);
      docSet.next();
    }
  }

  /**
   * nodeIdList is comma-separated, and each listed node is pointed at the checked-in item's
   * dDocName, its URL-encoded form and its dID.
   */
  public void updateFolioEntry() throws ServiceException, DataException
  {
    DataBinder folioObject = getFolioObject();
    String idList = m_binder.get("nodeIdList");
    Vector v = StringUtils.parseArray(idList,',','^');
    int len = v.size();
    for(int i=0; i<len; i++)
    {
      String id = (String)v.elementAt(i);
      FolioDataHelper.setNodeProperty(folioObject, id, "xcsd:dDocName", m_binder.get("dDocName"));
      FolioDataHelper.setNodeProperty(folioObject, id, "xcsd:dDocName_encoded", StringUtils.encodeUrlStyle(m_binder.get("dDocName"),'%',false,null,null));
      FolioDataHelper.setNodeProperty(folioObject, id, "xcsd:dID", m_binder.get("dID"));
    }
  }

  public void checkForClonedItems()
  {
    String templateID = m_binder.getAllowMissing("templateName");
    if(templateID==null)
    {
      m_binder.getAllowMissing("RedirectUrl");
      return;
    }
  }

  /**
   * Chooses a view: the request's viewName, else the folio's default viewer, else its editor, else
   * "default". An empty viewName stops the fallback early and is then replaced by "default". The
   * CpdRegisteredViewers row with that id supplies the template and the optional include.
   */
  public void loadFolioViewDef() throws DataException, ServiceException
  {
    DataBinder folioObject = getFolioObject();
    String viewName = m_binder.getAllowMissing("viewName");
    if(viewName==null)
    {
      viewName = FolioDataHelper.getRootProperty(folioObject, "xcst:defaultViewer");
    }
    if(viewName==null)
    {
      viewName = FolioDataHelper.getRootProperty(folioObject, "xcst:cpdFolioEditor");
    }
    if(viewName==null || viewName.length()==0)
    {
      viewName = "default";
    }
    DataResultSet viewSet = SharedObjects.getTable("CpdRegisteredViewers");
    String viewTemplate = ResultSetUtils.findValue(viewSet,"id",viewName,"viewTemplate");
    String viewInclude = ResultSetUtils.findValue(viewSet,"id",viewName,"Include");

    m_binder.putLocal("ResourceTemplate",viewTemplate);
    if(viewInclude!=null)
    {
      m_binder.putLocal("Include",viewInclude);
    }
    m_binder.putLocal("isView","1");
  }

  /**
   * Only the user named in the first row's dSubscriptionAlias may proceed; anyone else gets
   * csUserInsufficientAccess with code -20.
   */
  public void cpdCheckIsSubscribed() throws DataException, ServiceException
  {
    DataResultSet drset = (DataResultSet)m_binder.getResultSet(m_currentAction.getParamAt(0));
    drset.first();
    UserData userData = m_service.getUserData();
    String alias = drset.getStringValueByName("dSubscriptionAlias");
    if(!userData.m_name.equals(alias))
    {
      m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage("csUserInsufficientAccess", null, userData.m_name),-20);
    }
  }

  /**
   * Runs the standard addSubscription code, then stores the folio rule flags for the subscription.
   */
  public void addSubscription() throws DataException, ServiceException
  {
    m_service.doCodeEx("addSubscription", this);
    updateSubscription();
  }

  public void getDocSubscriptionInfo() throws DataException, ServiceException
  {
    m_service.doCodeEx("getDocSubscriptionInfo", this);
    m_service.setConditionVar("SysHasMultipleSubscriptionTypes", true);
  }

  /**
   * Builds dSubscriptionRule from CpdFolioSubscriptionRules, adding the flag of each rule that is
   * true in the request between colons. Flags "a" and "c" give ":a:c:", and no true rules give "".
   * The result is written with UsubscriptionRule using the request binder.
   */
  public void updateSubscription() throws DataException, ServiceException
  {
    DataResultSet ruleSet = SharedObjects.getTable("CpdFolioSubscriptionRules");
    IdcStringBuilder resultBuf = new IdcStringBuilder();

    ruleSet.first();
    String ruleName;
    while(ruleSet.isRowPresent())
    {
      ruleName = ruleSet.getStringValueByName("rule");
      if(DataUtils.getBoolean(m_binder,ruleName,false))
      {
        resultBuf.append(':');
        resultBuf.append(ruleSet.getStringValueByName("flag"));
      }
      ruleSet.next();
    }
    if(resultBuf.length()>0)
    {
      resultBuf.append(':');
    }
    m_binder.putLocal("dSubscriptionRule",resultBuf.toString());
    m_workspace.execute("UsubscriptionRule",m_binder);
  }

  // ========================================================================
  // [ HELPER METHODS ]

  protected DataBinder getFolioObject() throws ServiceException
  {
    // Steps that need the working folio fail here with csCpdFolioMissing when none is cached.
    DataBinder folioObject = (DataBinder)m_service.getCachedObject("FolioObject");
    if(folioObject==null)
    {
      throw new ServiceException("csCpdFolioMissing");
    }
    return folioObject;
  }

  /**
   * Rejects a key whose "<key>.hda" file would resolve, after canonicalizing, outside the temp
   * directory; a key such as "../x" is refused.
   */
  private void checkTempFolioKey(String dir, String tempKey) throws ServiceException
  {
    try
    {
      String base = new File(dir).getCanonicalPath();
      String target = new File(dir + tempKey + ".hda").getCanonicalPath();
      if(!target.startsWith(base + File.separator))
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csCpdInvalidTempFolioKey", null, tempKey));
      }
    }
    catch (IOException ioe)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCpdInvalidTempFolioKey", null, tempKey), ioe);
    }
  }

  /**
   * Applies the same containment rule to the scratch directory inside the user's profile
   * directory, reporting the root node id on failure.
   */
  private void checkProfileScratchDir(String profileDir, String dir, String id) throws ServiceException
  {
    try
    {
      String base = new File(profileDir).getCanonicalPath();
      String target = new File(dir).getCanonicalPath();
      if(!target.startsWith(base + File.separator))
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csCpdInvalidRootNode", null, id));
      }
    }
    catch (IOException ioe)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCpdInvalidRootNode", null, id), ioe);
    }
  }

  /**
   * One FolioManager per service is created on first use and cached for later steps.
   */
  protected FolioManager getFolioManager() throws ServiceException, DataException
  {
    FolioManager manager = (FolioManager)m_service.getCachedObject("FolioManager");
    if(manager==null)
    {
      manager = new FolioManager();
      manager.init(m_workspace, m_service);
      m_service.setCachedObject("FolioManager",manager);
    }
    return manager;
  }

  /**
   * Builds "<profile dir>folios/<root node>/" from the lowercased RootNode and user name and
   * checks that it stays inside the profile directory. It then either requires the directory to
   * exist or creates it.
   */
  protected String buildProfileScratchDir(boolean mustExist) throws DataException, ServiceException
  {
    String id = m_binder.get("RootNode").toLowerCase();
    UserData userData = m_service.getUserData();
    String name = userData.m_name.toLowerCase();
    String profileDir = UserProfileManager.makeUserProfileDirectoryNameEx(name);
    String dir = profileDir + "folios/"+id+"/";
    checkProfileScratchDir(profileDir, dir, id);
    if(mustExist)
    {
      File d = new File(dir);
      if(!d.exists())
      {
        m_service.createServiceException(null, "!csCachedCheckInDirectoryNoLongerExists");
      }
    }
    else
    {
      FileUtils.checkOrCreateDirectory(dir, 2);
    }
    return dir;
  }

  /**
   * Removes from the request's local data every key starting with "Status" or "is".
   */
  protected void removeKruft(DataBinder binder)
  {
    String[] prefix = {"Status","is"};
    Properties props = m_binder.getLocalData();
    Enumeration en = props.keys();
    String key;
    while(en.hasMoreElements())
    {
      key = (String)en.nextElement();
      for(int i=0; i<prefix.length; i++)
      {
        if(key.startsWith(prefix[i]))
        {
          m_binder.removeLocal(key);
          break;
        }
      }
    }
  }

  public static Object idcVersionInfo(Object arg) { return "releaseInfo=dev,releaseRevision=$Rev: 123051 $"; }
}
