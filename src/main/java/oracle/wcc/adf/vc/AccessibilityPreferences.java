package oracle.wcc.adf.vc;

import oracle.wcc.adf.model.UserProperties;
import oracle.wcc.adf.model.WccContext;

/**
 * The user's accessibility preferences, kept in the user's properties on the content server:
 * whether uploads offer scanning in place of the drop zone.
 */
public class AccessibilityPreferences
{
  static final String USE_SCAN_UPLOAD = "wccAccUseScanUpload";

  private boolean m_UseScanUpload;

  public AccessibilityPreferences()
  {
    final UserProperties up = WccContext.getWccSession().getUserProperties();
    m_UseScanUpload = Boolean.parseBoolean(up.getProperty(USE_SCAN_UPLOAD));
  }

  public boolean isUseScanUpload()
  {
    return m_UseScanUpload;
  }

  public void setUseScanUpload(boolean useScanUpload)
  {
    m_UseScanUpload = useScanUpload;
    WccContext.getWccSession().getUserProperties().setProperty(USE_SCAN_UPLOAD, String.valueOf(useScanUpload));
  }
}
