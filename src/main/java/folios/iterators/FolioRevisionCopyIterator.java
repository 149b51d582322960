/*
 * Extends the folio copy walk so that, when the requested FolioOperation is lock, every slot is
 * stamped with the dID of the revision it currently points to. init turns createUniqueIDs off in
 * the options before passing them to the parent, and it records the operation. endNode runs the
 * parent's work first and then resolves the revision, for slot nodes only. finish only delegates
 * to the parent.
 */
package folios.iterators;

import folios.FolioDataHelper;
import folios.FolioManager;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

import java.util.Map;

public class FolioRevisionCopyIterator extends FolioCopyIterator
{

  /**
   * Value of the FolioOperation option; it is only compared with LOCK, so any other value, such as
   * UNLOCK, adds nothing beyond the parent's copy.
   */
  public String m_folioOp = null;
  public static final String LOCK = "lock";
  public static final String UNLOCK = "unlock";

  public void init(DataBinder folio, FolioManager manager, Map options)
      throws DataException, ServiceException
  {
     // The caller's map is stored and changed in place, so the parent's init sees createUniqueIDs
     // set to 0.
     m_options = options;
     m_options.put("createUniqueIDs", "0"); // don't generate an id / node.
     m_folioOp = (String)m_options.get("FolioOperation");
     super.init(folio, manager, m_options);
  }


  /* (non-Javadoc)
   * @see folios.iterators.FolioCopyIterator#endNode(int, java.lang.String, java.lang.String, zendatra.data.DataBinder)
   */
  public void endNode(int depth, String id, String type, DataBinder folio)
         throws DataException, ServiceException
  {
     // handle super's implementation first.
     super.endNode(depth, id, type, folio);

     // Only slot nodes carry revisions; external items and broken links are skipped below as well.
     if (!type.equals("slot"))
        return;

     Workspace ws = m_manager.m_workspace;
     DataBinder queryBinder = new DataBinder();

     ResultSet rset = null;
     String dID = null;

     Map props = FolioDataHelper.getNodeProperties(folio, id);

     if (StringUtils.convertToBool((String)props.get("xcst:isExternalItem"), false))
        return;
     if (StringUtils.convertToBool((String)props.get("xcst:isLinkBroken"), false))
        return;

     String docName = (String)props.get("xcsd:dDocName");

     boolean itemLocked = StringUtils.convertToBool((String)props.get("xcst:lockContentID"), false);
     // An already locked item keeps the dID stored on its node; an unlocked item with a name takes
     // the dID of its latest released revision.
     if (itemLocked)
     {
        dID = (String)props.get("xcsd:dID");
     }
     else if (docName != null && docName.length() > 0)
     {
        queryBinder.putLocal("dDocName", docName);
        rset = ws.createResultSet("QlatestReleasedIDByName", queryBinder);
        dID = rset.getStringValueByName("dID");
     }

     // When no revision is found, or a slot has neither a dID nor a name, the node is left
     // unchanged; a trace is written only for a lock request on a named item.
     if (dID == null || dID.length() == 0)
     {
        if (m_folioOp.equals(LOCK))
        {
           if (docName != null && docName.length() > 0)
              SystemUtils.trace("folios", "Requested lock for " + docName + " but missing dID.");
        }
        return;
     }

     if (m_folioOp.equals(LOCK))
     {
        // Writing the dID back onto the node pins the slot to that revision.
        FolioDataHelper.setNodeProperty(folio, id, "xcsd:dID", dID);
     }
  }

  /* (non-Javadoc)
   * @see folios.iterators.FolioCopyIterator#finish()
   */
  public void finish() throws DataException, ServiceException
  {
     super.finish();
  }


  public static Object idcVersionInfo(Object arg)
  {
     return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
  }

}
