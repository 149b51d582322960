/*
 * Picks a credential store backend and forwards save, get and remove requests to it by reflection.
 * getCredentialStore chooses the wallet manager when the FmwDomainConfigDir environment value is
 * non-empty, and the file-based simple manager otherwise. doAction builds a new manager for every
 * request, and doActionEx finds the named method by the classes of its arguments and invokes it.
 * Failures are reported through Report.error and come back as a null result rather than an
 * exception, so callers must treat null as failure and, for getCredentialString, also as not
 * found.
 */
package commonutils.credentialstore;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility method to store and retrieve credential data in UCM.
 */
public class CuCredentialStoreUtils
{
  /**
   * Determines the right credential store to use based on the available information.
   * @return the credential store manager, or null if an error occured
   */
  private static ClassHelper getCredentialStore()
    throws ServiceException
  {
    ClassHelper helper = null;
    // A non-empty value selects the wallet store. A null or empty value falls through to the
    // simple store.
    String fmwDomainDir = SharedObjects.getEnvironmentValue("FmwDomainConfigDir");
    boolean useSimpleCredStore = true;
    if (fmwDomainDir != null && fmwDomainDir.length() > 0)
    {
      useSimpleCredStore = false;
      // The manager is created by class name here, so its constructor runs now. For the wallet
      // manager, that constructor performs all of its initialization.
      helper = ClassHelperUtils.createClassHelper("commonutils.credentialstore.CuWalletCredentialStoreManager");
      // The wallet manager records an initialization failure instead of throwing, so it is asked
      // through the same reflective path before use. On failure there is no fallback to the simple
      // store, and callers get null.
      if ((Boolean)doActionEx("isInError", new Object[]{}, helper))
      {
        IdcMessage msg = new IdcMessage("csCuUnableToInstantiateWallet", new Object[0]);
        Report.error("commonutilities.credentialstore", (Throwable)null, msg);
        return null;
      }
    }
    // Stays true only when no domain config directory was found, so at most one manager is created
    // per call.
    if (useSimpleCredStore)
    {
      helper = ClassHelperUtils.createClassHelper("commonutils.credentialstore.CuSimpleCredentialStoreManager");
    }
    return helper;
  }

    /**
     * This method will perform an action on the credential store manager.
     * @param method
     * @param args
     * @return the return result from the action
     * @throws ServiceException
     */
    private static Object doAction(String method, Object[] args)
      throws ServiceException
    {
      // A new manager is built for every action. Nothing survives between calls except what the
      // managers keep in shared tables or in the wallet itself.
      ClassHelper helper = getCredentialStore();
      return doActionEx(method, args, helper);
    }

    /**
     * This method will perform an action on the credential store manager.
     * @param method
     * @param args
     * @param helper
     * @return the return result from the action
     * @throws ServiceException
     */
    private static Object doActionEx(String method, Object[] args, ClassHelper helper)
      throws ServiceException
    {
      Throwable invokeError = null;
      try
      {
        if (helper != null)
        {
          // Parameter classes are derived from the arguments, so the target manager must declare a
          // method whose parameter types match them. For example, two String arguments select
          // saveCredential(String, String).
          Class[] paramTypes = ClassHelperUtils.getParamClasses(args);
          Method m = helper.getMethod(method, paramTypes, args);
          // m_obj is the manager instance. A boolean result comes back boxed as a Boolean.
          return m.invoke(helper.m_obj, args);
        }
        invokeError = null;
        // Reached when no manager is available, such as after getCredentialStore has reported a
        // wallet that failed to initialize.
        IdcMessage msg = new IdcMessage(invokeError, "csCuErrorInvokingCredentialStoreMethod", new Object[]{method});
        Report.error("commonutilities.credentialstore", (Throwable)null, msg);
        return null;
      }
      catch (IllegalAccessException e)
      {
        invokeError = e;
      }
      catch (InvocationTargetException e)
      {
        // Unwraps the exception thrown inside the manager method, so the logged message carries
        // the real cause rather than the reflection wrapper.
        invokeError = e.getTargetException();
      }
      catch (ServiceException e)
      {
        invokeError = e;
      }

      // only go here if there was an exception
      IdcMessage msg = new IdcMessage(invokeError, "csCuErrorInvokingCredentialStoreMethod", new Object[]{method});
      Report.error("commonutilities.credentialstore", (Throwable)null, msg);
      return null;
    }

    /**
     * Save the credential information.
     * @param key
     * @param value
     * @return true if saved, false if error occurred
     * @throws ServiceException
     */
    public static Object saveCredentialString(String key, String value)
      throws ServiceException
    {
      Object[] args = {key, value};
      // Returns the manager's Boolean result, or null when the action could not be invoked.
      return doAction("saveCredential", args);
    }

    /**
     * Gets the credential information identified by the key.
     * @param key
     * @return the value of the credential thats associated with the key, or null if it wasn't found or an error occurred
     * @throws ServiceException
     */
    public static Object getCredentialString(String key)
      throws ServiceException
    {
      Object[] args = {key};
      // Returns the stored String, or null when the key is absent or the action failed.
      return doAction("getCredential", args);
    }

    /**
     * Remove the credential information identified by the key.
     * @param key
     * @return true if removed, false if the key wasn't found or the deletion failed
     * @throws ServiceException
     */
    public static Object removeCredentialString(String key)
      throws ServiceException
    {
      Object[] args = {key};
      // Returns Boolean true only when a matching entry was deleted, or null when the action could
      // not be invoked.
      return doAction("removeCredential", args);
    }

    /**
     * Returns version information.
     *
     * @param arg not used by this method
     * @return version information
     */
    public static Object idcVersionInfo(Object arg)
    {
       return "releaseInfo=dev,releaseRevision=$Rev: 81147 $";
    }

}
