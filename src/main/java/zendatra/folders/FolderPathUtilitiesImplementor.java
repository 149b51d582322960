/*
 * Builds slash-separated folder paths by walking an item's chain of parents upward, and decides
 * ancestry by comparing those paths element by element. init must run first: it copies the
 * framework's workspace, binder and service into public fields, and getPathFromItem uses the
 * service when it reports a missing folder. isAncestorOfItem reads paths through
 * FolderItem.getPath, so its answer depends on the path that each item supplies.
 */
package zendatra.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;

import java.util.List;

public class FolderPathUtilitiesImplementor implements FolderPathUtilitiesInterface
{

    public void init(BaseFolders framework)
        throws DataException, ServiceException
    {
        m_framework = framework;
        m_workspace = m_framework.m_ws;
        m_binder = m_framework.m_binder;
        m_service = m_framework.m_service;
    }

    /**
     * Prepends one name, led by '/', for each level, and stops when a parent id is null or
     * FLD_ROOT. Example: item Doc, whose parent Sub sits under FLD_ROOT, gives "/Doc" after the
     * first pass and "/Sub/Doc" after the second.
     */
    public String getPathFromItem(FolderItem item, int flags)
        throws DataException, ServiceException
    {
        // The root itself always yields "/" and is never prefixed by its own name.
        if(item.m_id.equals("FLD_ROOT"))
        {
            return "/";
        }
        StringBuilder path = new StringBuilder();
        FolderItem currentFolder = item;
        while(currentFolder != null)
        {
            // 0x100000: build the path from localized names
            if((flags & 0x100000) != 0)
            {
                path.insert(0, currentFolder.m_localizedName);
            }
            else
            {
                path.insert(0, currentFolder.m_displayName);
            }
            path.insert(0, '/');
            FolderItem nextFolder = null;
            // A null or FLD_ROOT parent id leaves nextFolder null, which ends the walk.
            if(currentFolder.m_parentId != null && !currentFolder.m_parentId.equals("FLD_ROOT"))
            {
                String parentGUID = currentFolder.m_parentId;
                int passThroughFlags = flags;
                // 0x100: the item must exist; not passed on to the parent lookup
                passThroughFlags &= ~0x100;
                // The parent lookup gets the caller's other flags, so bit 0x100000 still selects
                // localized names at every level.
                nextFolder = currentFolder.getParent(passThroughFlags);
                // A missing or non-existent parent is logged as an orphan, and with bit 0x100 set
                // an error message naming the child id is also built.
                if(nextFolder == null || !nextFolder.m_doesExist)
                {
                    Report.warning("frameworkfolders","Orphaned folder found. " + currentFolder.m_id + " exists while parent " + parentGUID + " does not.",null);
                    if((flags & 0x100) != 0)
                    {
                        String msg = LocaleUtils.encodeMessage("csFldDoesNotExist",null,currentFolder.m_id);
                        m_service.createServiceException(null,msg);
                    }
                }
            }
            currentFolder = nextFolder;
        }
        Report.trace("frameworkfolders","Computed path for " + item.getQualifiedName() + " as " + path.toString(),null);
        return path.toString();
    }

    /**
     * Returns true only when the item's path has more elements than the ancestor's and every
     * ancestor element matches, ignoring case, the item's element at the same position. Example:
     * "/A/B" is an ancestor of "/a/b/c", but not of "/A/B" itself or of "/A/X/c".
     */
    public boolean isAncestorOfItem(FolderItem ancestor, FolderItem item, int flags)
        throws DataException, ServiceException
    {
        String itemPath = item.getPath();
        String ancestorPath = ancestor.getPath();
        if (itemPath != null && ancestorPath != null && itemPath.length() != 0
            && ancestorPath.length() != 0)
        {
            boolean isAncestor = true;
            List itemPathElementsList = StringUtils.makeListFromSequence(itemPath, '/', '/', 0);
            List ancestorPathElementsList = StringUtils.makeListFromSequence(ancestorPath, '/', '/', 0);
            if(itemPathElementsList.size() <= ancestorPathElementsList.size())
                return false; // item is not below ancestor.

            for(int ancestorPathElNo = 0; ancestorPathElNo < ancestorPathElementsList.size(); ++ancestorPathElNo)
            {
                String ancestorPathElement = (String)ancestorPathElementsList.get(ancestorPathElNo);
                String itemPathElement = (String)itemPathElementsList.get(ancestorPathElNo);
                // There is no early exit: a mismatch only clears the flag, and the loop still runs
                // to the end.
                if (!ancestorPathElement.equalsIgnoreCase(itemPathElement))
                    isAncestor = false;
            }
            return isAncestor;
        }
        // One or both paths are missing or empty: not an ancestor.
        return false;
}

public static Object idcVersionInfo(Object object)
{
  return "releaseInfo=dev,releaseRevision=$Rev: 100307 $";
}

/**
 * Framework objects copied by init; they stay null until init has run.
 */
public BaseFolders m_framework;
public Workspace m_workspace;
public DataBinder m_binder;
public Service m_service;
}
