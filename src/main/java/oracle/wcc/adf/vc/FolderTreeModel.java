package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.wcc.adf.model.ChildFolderQuery;
import oracle.wcc.adf.model.Folder;

import org.apache.myfaces.trinidad.model.RowKeyPropertyTreeModel;

/**
 * The folder tree of a library in the documents listing: one root node, the library, whose
 * children are read from the content server when first shown. A row key is the list of folder
 * GUIDs from the root down.
 */
public class FolderTreeModel extends RowKeyPropertyTreeModel
{
  /** One folder of the tree. */
  public static class Node implements Serializable
  {
    public enum LibraryType { ENTERPRISE, SYSTEM }

    private final Folder m_Folder;
    private List<Node> m_Children;

    public Node(Folder folder)
    {
      m_Folder = folder;
    }

    public Folder getFolder()
    {
      return m_Folder;
    }

    public String getGuid()
    {
      return m_Folder.getFFolderGUID();
    }

    public String getName()
    {
      return m_Folder.getFFolderName();
    }

    /** The child folders, read at first use. */
    public List<Node> getChildren()
    {
      if (m_Children == null)
      {
        final ChildFolderQuery query = new ChildFolderQuery();
        query.setWccInstanceNames(m_Folder.getWccInstanceName());
        query.setFFolderGUID(getGuid());
        query.setMaxItemCount(Integer.MAX_VALUE);
        query.executeQuery();
        final List<Node> children = new ArrayList<Node>();
        for (Folder child : query.getFolders())
        {
          children.add(new Node(child));
        }
        m_Children = children;
      }
      return m_Children;
    }

    /** Forgets the children read, so they are read anew. */
    public void reset()
    {
      m_Children = null;
    }

    public LibraryType getLibraryType()
    {
      return m_Folder.isInSystemLibrary() ? LibraryType.SYSTEM : LibraryType.ENTERPRISE;
    }

    public boolean isLibrary()
    {
      return m_Folder.isLibrary();
    }

    public boolean isShortcut()
    {
      return m_Folder.isShortcut();
    }

    public boolean isBrokenShortcut()
    {
      return m_Folder.isBrokenShortcut();
    }

    /** A shortcut to a library of the enterprise libraries. */
    public boolean isEnterpriseLibraryShortcut()
    {
      return m_Folder.isShortcut() && m_Folder.getTarget() != null && m_Folder.getTarget().isLibrary() &&
        !m_Folder.getTarget().isInSystemLibrary();
    }

    /** A shortcut to a system library. */
    public boolean isSystemLibraryShortcut()
    {
      return m_Folder.isShortcut() && m_Folder.getTarget() != null && m_Folder.getTarget().isInSystemLibrary();
    }

    public boolean isQueryFolder()
    {
      return m_Folder.isQueryFolder();
    }

    public boolean isRetentionFolder()
    {
      return m_Folder.isRetentionFolder();
    }

    public boolean isCloudFolder()
    {
      return m_Folder.isCloudFolder();
    }
  }

  public FolderTreeModel(Folder library)
  {
    super(new ArrayList<Node>(Collections.singletonList(new Node(library))), "children", "guid");
  }
}
