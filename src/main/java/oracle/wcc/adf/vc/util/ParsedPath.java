package oracle.wcc.adf.vc.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;

/**
 * A folder path of the content server ("/Library/Folder/Item") taken apart into breadcrumbs, one
 * per path element with the path up to it: the first names the library, the last the item (a
 * library, folder or document). A path in an enterprise library or in a system library starts with
 * the folder of those libraries; others (a user's folders, the trash) lie in no library.
 */
public class ParsedPath implements Serializable
{
  public static final String DELIMITER = "/";

  public enum PathType { ENTERPRISE_LIBRARY, SYSTEM_LIBRARY }

  public enum ItemType { LIBRARY, FOLDER, DOCUMENT, USER, ROLE, ALIAS, ACCOUNT }

  /** One element of the path. */
  public static class Breadcrumb implements Serializable
  {
    private final String m_ItemName;
    private final String m_ItemPath;
    private final ItemType m_ItemType;
    private final boolean m_LastItem;

    public Breadcrumb(String itemName, String itemPath, ItemType itemType, boolean lastItem)
    {
      m_ItemName = itemName;
      m_ItemPath = itemPath;
      m_ItemType = itemType;
      m_LastItem = lastItem;
    }

    public String getItemName()
    {
      return m_ItemName;
    }

    public String getItemPath()
    {
      return m_ItemPath;
    }

    public ItemType getItemType()
    {
      return m_ItemType;
    }

    public boolean isLastItem()
    {
      return m_LastItem;
    }

    /** The delimiter shown after the crumb; none after the last. */
    public String getDelimiter()
    {
      return m_LastItem ? "" : DELIMITER;
    }

    public String toString()
    {
      return m_ItemPath;
    }
  }

  private final String m_WccInstanceName;
  private final PathType m_PathType;
  private final List<Breadcrumb> m_Breadcrumbs = new ArrayList<Breadcrumb>();
  private final boolean m_InLibrary;

  public ParsedPath(Folder folder)
  {
    this(WccContext.getWccInstance(null).getName(), folder.getPath(),
         folder.isInSystemLibrary() ? PathType.SYSTEM_LIBRARY : PathType.ENTERPRISE_LIBRARY,
         folder.isLibrary() ? ItemType.LIBRARY : ItemType.FOLDER);
  }

  public ParsedPath(Revision revision)
  {
    this(revision.getWccInstanceName(), revision.getOwnerFilePath(), null, ItemType.DOCUMENT);
  }

  /** The path of an item of the given type; a null path type is an enterprise library's. */
  public ParsedPath(String wccInstanceName, String path, PathType pathType, ItemType lastItemType)
  {
    m_WccInstanceName = wccInstanceName;
    m_PathType = (pathType == null) ? PathType.ENTERPRISE_LIBRARY : pathType;
    final List<String> names = new ArrayList<String>();
    if (path != null)
    {
      for (String name : path.split(DELIMITER))
      {
        if (!name.isEmpty())
        {
          names.add(name);
        }
      }
    }
    // a path in a library starts with the enterprise or system libraries' folder, which is no crumb
    m_InLibrary = !names.isEmpty() && (names.get(0).equals(FolderManager.getEnterpriseLibrariesFFolderName(wccInstanceName))
      || names.get(0).equals(FolderManager.getSystemLibrariesFFolderName(wccInstanceName)));
    final int first = m_InLibrary ? 1 : 0;
    final StringBuilder itemPath = new StringBuilder();
    for (int i = 0; i < names.size(); i++)
    {
      itemPath.append(DELIMITER).append(names.get(i));
      if (i < first)
      {
        continue;
      }
      final boolean last = (i == names.size() - 1);
      final ItemType type = last ? lastItemType : ((m_InLibrary && i == first) ? ItemType.LIBRARY : ItemType.FOLDER);
      m_Breadcrumbs.add(new Breadcrumb(names.get(i), itemPath.toString(), type, last));
    }
  }

  public String getWccInstanceName()
  {
    return m_WccInstanceName;
  }

  public PathType getPathType()
  {
    return m_PathType;
  }

  public List<Breadcrumb> getBreadcrumbs()
  {
    return m_Breadcrumbs;
  }

  /** The name of the library the path lies in, the first crumb; null for a path in no library (a user's folders, the trash). */
  public String getLibraryName()
  {
    return (!m_InLibrary || m_Breadcrumbs.isEmpty()) ? null : m_Breadcrumbs.get(0).getItemName();
  }
}
