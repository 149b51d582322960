package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The folder properties page (bean wccFolderInfoBean): the folder shown, what the user may do with it,
 * the properties edited on the page (name to value) and whether any differs from the folder's;
 * committing updates the folder on the content server. In the desktop integration's mode the
 * page is its host control.
 */
public class FolderInfoBean implements Serializable
{
  private Folder m_SelectedFolder;
  private HashMap<String, Boolean> m_Capabilities;
  private final HashMap<String, Serializable> m_EditedProperties = new HashMap<String, Serializable>();
  private boolean m_DisMode;

  public static FolderInfoBean getCurrentInstance()
  {
    return (FolderInfoBean) JsfUtils.resolveExpression("#{wccFolderInfoBean}");
  }

  public Folder getSelectedFolder()
  {
    return m_SelectedFolder;
  }

  /** Shows the folder given, nothing edited, with the user's capabilities on it. */
  public void setSelectedFolder(Folder folder)
  {
    m_SelectedFolder = folder;
    m_EditedProperties.clear();
    m_Capabilities = CapabilitiesManager.getInstance().getCapabilities(Collections.singletonList(folder),
      EnumSet.allOf(CapabilitiesManager.Capability.class));
  }

  public Map<String, Boolean> getCapabilities()
  {
    return m_Capabilities;
  }

  public boolean isDisMode()
  {
    return m_DisMode;
  }

  public void setDisMode(boolean disMode)
  {
    m_DisMode = disMode;
  }

  /** The values the page edits, by property name. */
  public Map<String, Serializable> getEditedProperties()
  {
    return m_EditedProperties;
  }

  public boolean isDirty()
  {
    for (Map.Entry<String, Serializable> edited : m_EditedProperties.entrySet())
    {
      final Serializable value = m_SelectedFolder.getProperties().get(edited.getKey());
      if ((value == null) ? edited.getValue() != null : !value.equals(edited.getValue()))
      {
        return true;
      }
    }
    return false;
  }

  /** Updates the folder with the values edited; false, with the error shown, when the server refuses. */
  public boolean commitFolderChanges(UIComponent component)
  {
    try
    {
      final Folder edited = (Folder) m_SelectedFolder.createWritableCopy();
      edited.getProperties().putAll(m_EditedProperties);
      setSelectedFolder(FolderManager.getInstance().update(edited));
      return true;
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
      return false;
    }
  }
}
