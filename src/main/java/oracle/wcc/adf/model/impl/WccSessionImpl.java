/*
 * The session of the current user: kept in the application framework's session scope, made at
 * first use. A user's content server context is the connection's context for the framework's
 * authenticated user.
 */
package oracle.wcc.adf.model.impl;

import java.util.Map;

import oracle.adf.share.ADFContext;
import oracle.stellent.ridc.IdcContext;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.User;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccInstance;

public final class WccSessionImpl extends WccSessionBase
{
  private static final String SESSION_KEY = WccSessionImpl.class.getName();

  private WccSessionImpl()
  {
    m_AuthenticatedUsername = ADFContext.getCurrent().getSecurityContext().getUserName();
  }

  /** The session of the current user, made at first use. */
  public static WccSessionImpl getWccSession()
  {
    Map<String, Object> sessionScope = ADFContext.getCurrent().getSessionScope();
    synchronized (sessionScope)
    {
      WccSessionImpl session = (WccSessionImpl)sessionScope.get(SESSION_KEY);
      if (session == null)
      {
        session = new WccSessionImpl();
        sessionScope.put(SESSION_KEY, session);
      }
      return session;
    }
  }

  @Override
  public IdcContext getIdcContext(WccInstance wccInstance)
  {
    return fetchAndValidateWccInstance(wccInstance).getIdcContext();
  }

  @Override
  public User getUser(WccInstance wccInstance, boolean cache)
  {
    return super.getUser(wccInstance, cache);
  }

  public void setLocalizationPreferences(LocalizationPreferences localizationPreferences)
  {
    synchronized (m_Synchronizer)
    {
      m_LocalizationPreferences = localizationPreferences;
      m_IsLocalizationPreferencesLocked = true;
    }
  }

  /** Drops the cached values whose keys begin with the key. */
  public void clearSessionCache(String key)
  {
    synchronized (m_Synchronizer)
    {
      if (m_SessionCache != null)
      {
        m_SessionCache.clear(key);
      }
    }
  }

  /** Drops what the session read from the server, so it is read again. */
  public void reset()
  {
    synchronized (m_Synchronizer)
    {
      m_SessionCache = null;
      m_UserProperties = null;
      if (!m_IsLocalizationPreferencesLocked)
      {
        m_LocalizationPreferences = null;
      }
    }
  }

  /** Ends the request: a cluster-compatible session keeps no cached state between requests. */
  public void flush(boolean clusterCompatible)
  {
    if (clusterCompatible)
    {
      synchronized (m_Synchronizer)
      {
        m_SessionCache = null;
      }
    }
  }

  /** Ends the session: its user is logged out of the server and it leaves the session scope. */
  public void invalidate()
  {
    WccInstanceImpl wccInstance = getWccInstance();
    IdcContext idcContext = wccInstance.getIdcContext();
    wccInstance.logout(idcContext);
    reset();
    ADFContext.getCurrent().getSessionScope().remove(SESSION_KEY);
  }

  @Override
  protected WccInstance fetchAndValidateWccInstance(WccInstance wccInstance)
  {
    return wccInstance == null ? WccContext.getWccInstance(null) : wccInstance;
  }

  @Override
  protected WccInstanceImpl getWccInstance()
  {
    return WccInstanceImpl.getWccInstance(null);
  }
}
