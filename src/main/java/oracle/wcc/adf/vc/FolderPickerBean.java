package oracle.wcc.adf.vc;

import java.io.Serializable;

import javax.faces.component.UIComponent;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.wcc.adf.model.Folder;

/**
 * The folder picker of a destination popup (move, copy, shortcut, upload): where it opens (a
 * library, or the start folder under restricted navigation), the folder browsed and the folder
 * picked, with a child folder of a cloud folder when those may be picked.
 */
public class FolderPickerBean implements Serializable
{
  private String m_PopupId;
  private Folder m_ContextFolder;
  private Folder m_SelectedFolder;
  private String m_SelectedDcsFolderGUID;
  private String m_SelectedDcsFolderName;
  private boolean m_CloudFolderAllowed;

  /** Opens the picker for the popup being shown, nothing picked. */
  public void initFolderPicker(PopupFetchEvent popupFetchEvent)
  {
    initFolderPicker((RichPopup) popupFetchEvent.getComponent());
  }

  public void initFolderPicker(RichPopup popup)
  {
    m_PopupId = (popup == null) ? null : popup.getId();
    m_ContextFolder = null;
    clearSelection();
  }

  public String getPopupId()
  {
    return m_PopupId;
  }

  /** Opens the picker in the library given. */
  public void setDefaultLibrary(Folder library)
  {
    m_ContextFolder = library;
  }

  /** Opens the picker at the start folder, restricted navigation's root. */
  public void setFolderPickerAtStartFolder(Folder startFolder)
  {
    m_ContextFolder = startFolder;
  }

  public void setCloudFolderAllowed(boolean cloudFolderAllowed)
  {
    m_CloudFolderAllowed = cloudFolderAllowed;
  }

  public boolean isCloudFolderAllowed()
  {
    return m_CloudFolderAllowed;
  }

  /** The folder browsed. */
  public Folder getContextFolder()
  {
    return m_ContextFolder;
  }

  public void setContextFolder(Folder contextFolder)
  {
    m_ContextFolder = contextFolder;
  }

  public Folder getSelectedFolder()
  {
    return m_SelectedFolder;
  }

  /** Picks a folder; it is browsed from then on. */
  public void setSelectedFolder(Folder selectedFolder)
  {
    m_SelectedFolder = selectedFolder;
    if (selectedFolder != null)
    {
      m_ContextFolder = selectedFolder;
    }
  }

  public String getSelectedDcsFolderGUID()
  {
    return m_SelectedDcsFolderGUID;
  }

  public String getSelectedDcsFolderName()
  {
    return m_SelectedDcsFolderName;
  }

  /** Picks a child folder of the cloud folder browsed. */
  public void setSelectedDcsFolder(String guid, String name)
  {
    m_SelectedDcsFolderGUID = guid;
    m_SelectedDcsFolderName = name;
  }

  /** Forgets the pick, as the popup closes. */
  public void resetLov(UIComponent component)
  {
    clearSelection();
  }

  /** Forgets the pick and the folder browsed, as the popup is cancelled. */
  public void cancelFolderPicker(PopupCanceledEvent popupCanceledEvent)
  {
    m_ContextFolder = null;
    clearSelection();
  }

  private void clearSelection()
  {
    m_SelectedFolder = null;
    m_SelectedDcsFolderGUID = null;
    m_SelectedDcsFolderName = null;
  }
}
