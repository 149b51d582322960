package oracle.wcc.adf.vc.lov;

import java.io.Serializable;

import oracle.wcc.adf.model.Folder;

/** A list-of-values of folders shown as a tree: its root (a library, or the start folder) and the folder picked. */
public class FolderLovBean implements Serializable
{
  private Folder m_TreeRoot;
  private Folder m_SelectedFolder;

  /** Roots the tree at the library given. */
  public void setDefaultLibrary(Folder library)
  {
    m_TreeRoot = library;
  }

  /** Roots the tree at the start folder, restricted navigation's root. */
  public void setTreeRootAtStartFolder(Folder startFolder)
  {
    m_TreeRoot = startFolder;
  }

  public Folder getTreeRoot()
  {
    return m_TreeRoot;
  }

  public Folder getSelectedFolder()
  {
    return m_SelectedFolder;
  }

  public void setSelectedFolder(Folder selectedFolder)
  {
    m_SelectedFolder = selectedFolder;
  }
}
