package oracle.wcc.adf.vc;

import java.io.Serializable;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The accessibility tab of the preferences dialog (bean wccAccPreferencesBean): the values edited,
 * taken from the session's accessibility preferences when the dialog opens and kept there when it
 * is saved.
 */
public class AccPreferencesBean implements Serializable
{
  private boolean m_UseScanUpload;

  public static AccPreferencesBean getCurrentInstance()
  {
    return (AccPreferencesBean) JsfUtils.resolveExpression("#{wccAccPreferencesBean}");
  }

  private static AccessibilityPreferences getPreferences()
  {
    return WccSessionData.getCurrentInstance().getAccessibilityPreferences();
  }

  public boolean isUseScanUpload()
  {
    return m_UseScanUpload;
  }

  public void setUseScanUpload(boolean useScanUpload)
  {
    m_UseScanUpload = useScanUpload;
  }

  /** Takes the values of the session's preferences, as the dialog opens. */
  public void reinitialize()
  {
    m_UseScanUpload = getPreferences().isUseScanUpload();
  }

  /** Keeps the values edited; true when any changed. */
  public boolean saveForDialog()
  {
    final AccessibilityPreferences preferences = getPreferences();
    if (preferences.isUseScanUpload() == m_UseScanUpload)
    {
      return false;
    }
    preferences.setUseScanUpload(m_UseScanUpload);
    return true;
  }
}
