/*
 * Session-scoped JSF bean holding per-user state: a map of Serializable values under caller-chosen
 * or generated ids, plus transient helpers built from the current WccSessionImpl. Outside a
 * bounded task flow the constructor refuses to run until WccServletFilter has completed its
 * checks, and then calls init(true). WccServletFilter calls verifyIdentity on each request whose
 * session holds this bean, which rebuilds the helpers when the ADF user name differs from the one
 * recorded. valueUnbound invalidates and drops the WccSessionImpl when the bean leaves the
 * HttpSession.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Level;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import oracle.adf.share.ADFContext;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.User;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.WccSessionImpl;
import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * Session bean to be referenced as #{wccSessionData} in the UI and to store session specific state.
 */
@ManagedBean(name = "wccSessionData")
@SessionScoped
public final class WccSessionData implements Serializable, HttpSessionBindingListener
{
    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * Session state stored by id.
     */
    private HashMap<String, Serializable> m_State;
    /**
     * Sequence to generate the next number for an ID in {@link #m_State}'s keys.
     */
    private int m_StateIdSequence;
    /**
     * Name of the user this session data was initialized for.
     */
    private transient String m_AuthenticatedUsername;
    /**
     * Session bean to manage user-specific accessibility preferences.
     */
    private transient AccessibilityPreferences m_AccessibilityPreferences;
    /**
     * Personalization bean of this session.
     */
    private transient PersonalizationBean m_PersonalizationBean;
    /**
     * The WCC session impl that manages internal session state.
     */
    private transient WccSessionImpl m_WccSessionImpl;

    /**
     * Creates the session data; outside a RUI, the WccServletFilter must be configured and running.
     */
    public WccSessionData()
    {
        // If isBoundedTaskFlow throws, the bean is treated as non-RUI and the filter check
        // applies.
        boolean isRui = false;
        try
        {
            isRui = TaskFlowBean.isBoundedTaskFlow();
        }
        catch (Exception e)
        {
            // Not determinable, treated as non-RUI
        }
        // Outside a bounded task flow the bean can only be created after a request has been marked
        // as checked by WccServletFilter; otherwise error 30000 is thrown with the filter's class
        // name.
        if (!isRui && !WccServletFilter.isConfiguredAndRunning())
            throw WccException.getException("30000", WccServletFilter.class.getName());
        // A fresh bean starts with an empty state map and a sequence of 1.
        init(true);
    }

    /**
     * Resolves expression to retrieve the current WccSessionData instance from the EL.
     * @return the current instance
     */
    public static WccSessionData getCurrentInstance()
    {
        // Resolving the EL name goes through JSF, which returns the session's bean under that
        // name; a null result is turned into an explicit NullPointerException.
        final WccSessionData wccSessionData = (WccSessionData)JsfUtils.resolveExpression("#{wccSessionData}");
        if (wccSessionData==null)
            throw new NullPointerException("wccSessionData");
        return wccSessionData;
    }


    /**
     * Returns the session's localization preferences.
     * @return localization preferences
     */
    public LocalizationPreferences getLocalizationPreferences()
    {
        return m_WccSessionImpl.getLocalizationPreferences();
    }

    /**
     * Sets custom localization preferences for the session.
     * @param locPrefs the preferences to set
     */
    public void setLocalizationPreferences(LocalizationPreferences locPrefs)
    {
        if (locPrefs==null)
            throw new NullPointerException("locPrefs");
        s_Logger.log(Level.FINE, "Setting custom LocalizationPreferences: ", locPrefs);
        m_WccSessionImpl.setLocalizationPreferences(locPrefs);
    }


    /**
     * Returns this WCC session's accessibility preferences.
     * @return the preferences
     */
    public AccessibilityPreferences getAccessibilityPreferences()
    {
        return m_AccessibilityPreferences;
    }

    /**
     * Returns this WCC session's personalization bean.
     * @return the bean
     */
    public PersonalizationBean getPersonalizationBean()
    {
        return m_PersonalizationBean;
    }

    /**
     * Returns user whom this WCC session belongs to.
     * @return user
     */
    public User getUser()
    {
        return m_WccSessionImpl.getUser(null);
    }

    /**
     * Stores state for the duration of the session. Passing null as state removes the state stored under the id.
     *
     * @param id is the ID to use for the storage or null to generate a new unique one
     * @param state the state to store or null to remove it
     * @return the ID the state is stored under
     */
    public String putState(String id, Serializable state)
    {
        // Both null is rejected because there would be nothing to store or remove and no id to
        // return.
        if (id==null && state==null)
            throw new NullPointerException("id and state");
        if (id==null)
        {
            // Generated ids are "wcc" plus the sequence, skipping ids already taken; e.g. with
            // sequence 1 and a caller-stored "wcc1", the loop returns "wcc2" and leaves the
            // sequence at 3.
            do
            {
                id = "wcc"+m_StateIdSequence;
                ++m_StateIdSequence;
            }
            while (m_State.containsKey(id));
        }
        // Removal only happens for a caller-supplied id, since both-null was rejected above.
        if (state==null)
            m_State.remove(id);
        else
            m_State.put(id, state);
        return id;
    }

    /**
     * Returns state for a given id previously set by a call to putState.
     *
     * @param id the id
     * @return the stored state
     */
    public Serializable getState(String id)
    {
        if (id==null)
            throw new NullPointerException("id");
        // Returns null for an id that was never stored or has been removed.
        return m_State.get(id);
    }

    /**
     * Returns state for a given id previously set by a call to putState and
     * removes it from the Map.
     *
     * @param id the id
     * @return removed state
     */
    public Serializable removeState(String id)
    {
        if (id==null)
            throw new NullPointerException("id");
        return m_State.remove(id);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent)
    {
        // Nothing to do here, since constructor did all the initialization work already!
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent)
    {
        s_Logger.log(Level.FINE, "Unbinding session bean from HttpSession");
        // Clearing the user name makes a later verifyIdentity see a different identity and rebuild
        // the transient helpers.
        m_AuthenticatedUsername = null;
        if (m_WccSessionImpl!=null)
        {
            // The session impl is invalidated before being dropped; the null check makes a
            // repeated unbind a no-op for it.
            m_WccSessionImpl.invalidate();
            m_WccSessionImpl = null;
        }
        m_AccessibilityPreferences = null;
        m_PersonalizationBean = null;
    }


    /**
     * Verifies whether the identity of the current user differs from the one this session data was initialized for.
     * If so, the imaging document cache is dropped and the session data is reinitialized.
     */
    final void verifyIdentity()
    {
        // Only the principal's name is compared, and case-insensitively, so "Alice" and "alice"
        // count as the same user.
        final String contextUsername = ADFContext.getCurrent().getSecurityContext().getUserPrincipal().getName();
        assert contextUsername != null;
        // A null recorded name, as after the transient field was lost in deserialization or
        // cleared by valueUnbound, never matches, so init always runs then.
        if (!contextUsername.equalsIgnoreCase(m_AuthenticatedUsername))
        {
            s_Logger.log(Level.FINE, "Switching identity from ", m_AuthenticatedUsername, " to ", contextUsername);
            // When the recorded name was null, init(false) keeps the stored state and sequence and
            // only rebuilds the transient helpers; after a real user switch the map and sequence
            // start over.
            ADFContext.getCurrent().getSessionScope().remove("IMAGING_DOCUMENT_CACHE");
            // Stored state is only reset if a previous user was known
            init(m_AuthenticatedUsername!=null);
        }
    }

    /**
     * Re-initializes access to the WCC Session.
     *
     * @param initNonTransientState states whether or not to initialize non-transient state as well
     */
    private void init(boolean initNonTransientState)
    {
        // The recorded user name comes from the session impl, while verifyIdentity compares it
        // against the ADF security context's principal.
        m_WccSessionImpl = WccSessionImpl.getWccSession();
        m_AuthenticatedUsername = m_WccSessionImpl.getUsernameAsAuthenticated();
        m_AccessibilityPreferences = new AccessibilityPreferences();
        m_PersonalizationBean = new PersonalizationBean();
        if (initNonTransientState)
        {
            // Only here are the state map and sequence created or replaced, so init(false) leaves
            // existing ids valid.
            m_State = new HashMap<String, Serializable>();
            m_StateIdSequence = 1;
        }
    }
}
