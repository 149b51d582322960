package oracle.wcc.adf.vc;

import java.io.Serializable;

import oracle.wcc.adf.model.User;
import oracle.wcc.adf.model.UserManager;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The general tab of the preferences dialog (bean wccUserBean): the user's locale and time zone
 * on the content server; left empty, the server's defaults apply.
 */
public class UserBean implements Serializable
{
  private User m_User;
  private String m_Locale;
  private String m_TimeZone;

  public static UserBean getCurrentInstance()
  {
    return (UserBean) JsfUtils.resolveExpression("#{wccUserBean}");
  }

  /** Reads the user's values, as the dialog opens. */
  public void initialize()
  {
    m_User = UserManager.getInstance().getCurrentUserForUpdate(WccContext.getWccInstance(null));
    m_Locale = m_User.getDUserLocale();
    m_TimeZone = m_User.getDUserTimeZone();
  }

  public String getLocale()
  {
    return m_Locale;
  }

  public void setLocale(String locale)
  {
    m_Locale = locale;
  }

  public String getTimeZone()
  {
    return m_TimeZone;
  }

  public void setTimeZone(String timeZone)
  {
    m_TimeZone = timeZone;
  }

  /** Whether the server's defaults apply: no locale and no time zone of the user's own. */
  public boolean isSystemDefaults()
  {
    return StringUtils.isNullOrEmpty(m_Locale) && StringUtils.isNullOrEmpty(m_TimeZone);
  }

  /** Updates the user on the server when a value changed; true then. */
  public boolean save()
  {
    if (same(m_Locale, m_User.getDUserLocale()) && same(m_TimeZone, m_User.getDUserTimeZone()))
    {
      return false;
    }
    m_User.setDUserLocale(m_Locale);
    m_User.setDUserTimeZone(m_TimeZone);
    UserManager.getInstance().update(m_User);
    return true;
  }

  private static boolean same(String a, String b)
  {
    return StringUtils.isNullOrEmpty(a) ? StringUtils.isNullOrEmpty(b) : a.equals(b);
  }
}
