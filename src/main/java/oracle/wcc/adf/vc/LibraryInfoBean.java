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
 * The library properties page (bean wccLibraryInfoBean): the library shown, what the user may do with it,
 * the properties edited on the page (name to value) and whether any differs from the library's;
 * committing updates the library on the content server. In the desktop integration's mode the
 * page is its host control.
 */
public class LibraryInfoBean implements Serializable
{
  private Folder m_DocLibrary;
  private HashMap<String, Boolean> m_Capabilities;
  private final HashMap<String, Serializable> m_EditedProperties = new HashMap<String, Serializable>();
  private boolean m_DisMode;

  public static LibraryInfoBean getCurrentInstance()
  {
    return (LibraryInfoBean) JsfUtils.resolveExpression("#{wccLibraryInfoBean}");
  }

  public Folder getDocLibrary()
  {
    return m_DocLibrary;
  }

  /** Shows the library given, nothing edited, with the user's capabilities on it. */
  public void setDocLibrary(Folder folder)
  {
    m_DocLibrary = folder;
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
      final Serializable value = m_DocLibrary.getProperties().get(edited.getKey());
      if ((value == null) ? edited.getValue() != null : !value.equals(edited.getValue()))
      {
        return true;
      }
    }
    return false;
  }

  /** Updates the library with the values edited; false, with the error shown, when the server refuses. */
  public boolean commitLibraryChanges(UIComponent component)
  {
    try
    {
      final Folder edited = (Folder) m_DocLibrary.createWritableCopy();
      edited.getProperties().putAll(m_EditedProperties);
      setDocLibrary(FolderManager.getInstance().update(edited));
      return true;
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
      return false;
    }
  }
}
