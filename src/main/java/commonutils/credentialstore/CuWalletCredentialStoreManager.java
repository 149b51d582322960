/*
 * Stores credentials in a JPS credential store, reached entirely through ClassHelper reflection,
 * so the JPS classes are needed only at run time. init, run by the constructor, builds the path to
 * jps-config-jse.xml from FmwDomainConfigDir and briefly points the oracle.security.jps.config
 * system property at it. It then obtains the CredentialStore service and makes sure the IDCURM
 * credential map exists, creating an empty one if needed. Each store operation runs as a
 * CuWalletCredentialStoreAction inside AccessController.doPrivileged, and its m_error field is
 * checked afterwards. m_hasError is set by init or by any failed operation and is never cleared in
 * this class, so once it is set, every later save, get or remove also reports the
 * csCuUnableToAccessWallet error.
 */
package commonutils.credentialstore;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.Report;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.security.AccessController;

/**
 * Provides access to the underlying credential store manager in the context
 * of the installation, configuration, and runtime settings for the
 * credential store.
 */
public class CuWalletCredentialStoreManager implements CuCredentialStoreManager
{
    /**
     * Path to the credential store configuration file
     */
    private String m_jpsConfigPath= null;

    /**
     * WCS variable store
     */
    protected ClassHelper m_credStore = null;

    /**
     * Name of the credential map in the wallet
     */
    private final String m_walletMap = "IDCURM";

    /**
     * Indicator of error state
     */
    private boolean m_hasError = false;

    /**
     * Instantiates the wallet credential store manager.
     */
    public CuWalletCredentialStoreManager()
    {
      // All setup happens here. Callers learn of a failure only through isInError, because the
      // constructor does not throw.
      init();
    }

    /**
     * Initializes the class through reflection to access WCS.
     */
    private void init()
    {
        //construct the name to the configuration file
        if (m_jpsConfigPath==null || m_jpsConfigPath.length() == 0)
        {
          // This is the same environment value the utility class uses to choose this manager.
          String fmwDomainDir = SharedObjects.getEnvironmentValue("FmwDomainConfigDir");
          if(fmwDomainDir==null || fmwDomainDir.length()<=0)
          {
            Report.trace("commonutilities.credentialstore",
              "Could not find the credential store configuration file 'jps-config-jse.xml'", null);
            m_hasError = true;
            return;
          }
          // The file name is appended directly, so the directory value must already end with a
          // separator. For example, /domain/fmwconfig/ gives /domain/fmwconfig/jps-config-jse.xml.
          m_jpsConfigPath = fmwDomainDir + "jps-config-jse.xml";
        }

        //save the old configuration path so in case it changes it can be reset
        //afterwards
        String oldJpsConfigPath = System.getProperty("oracle.security.jps.config");
        try
        {

            //the oracle.security.jps. looks up the
            //configuration file location from the system properties
            //so, before creating the ClassHelper, make sure the property is set
            System.setProperty("oracle.security.jps.config", m_jpsConfigPath);

            //create the JpsContextFactory class helper
            Report.trace("commonutilities.credentialstore",
              "Instantiating credential store from context factory", null);
            // These reference helpers get their objects later through setObject, starting with the
            // static getContextFactory call.
            ClassHelper ctxFactory = ClassHelperUtils.createClassHelperRef("oracle.security.jps.JpsContextFactory");
            ClassHelper ctx = ClassHelperUtils.createClassHelperRef("oracle.security.jps.JpsContext");
            m_credStore = ClassHelperUtils.createClassHelperRef("oracle.security.jps.service.credstore.CredentialStore");

            //instantiate a CredentialStore Object
            ctxFactory.setObject(ClassHelperUtils.executeStaticMethod(ctxFactory.m_class, "getContextFactory", new Object[]{}, new Class[]{}));
            ctx.setObject(ctxFactory.invoke("getContext"));
            // getServiceInstance is given the CredentialStore class and returns the store service
            // that every later action runs against.
            m_credStore.setObject(ctx.invoke("getServiceInstance", m_credStore.m_class));

            //reset back to the old path
            resetJpsConfigPath(oldJpsConfigPath);

            //get the credential map
            Report.trace("commonutilities.credentialstore", "Retrieving the credential map " + m_walletMap, null);
            ClassHelper credMap = ClassHelperUtils.createClassHelperRef("oracle.security.jps.service.credstore.CredentialMap");
            CuWalletCredentialStoreAction getCredentialMapAction = new CuWalletCredentialStoreAction(m_credStore, "getCredentialMap",
                new Object[]{m_walletMap});
            // A null result means the IDCURM map does not exist yet.
            credMap.setObject(AccessController.doPrivileged(getCredentialMapAction));
            if (credMap.m_obj != null) {
              //if the credential map exists, then there's nothing left to do
              return;
            }

            //create an empty credential map if a pre-existing one doesnt exist
            Report.trace("commonutilities.credentialstore",
              "Credential map was not found.  Creating empty credential map", null);
            ClassHelper credFactory = ClassHelperUtils.createClassHelper("oracle.security.jps.service.credstore.CredentialFactory");
            // Creates an empty map to register under IDCURM, so later credential calls have a map
            // to work in.
            credMap.setObject(credFactory.invoke("newCredentialMap"));
            CuWalletCredentialStoreAction setCredentialMapAction = new CuWalletCredentialStoreAction(m_credStore, "setCredentialMap",
                new Object[]{m_walletMap, credMap.m_obj});
            // The action stores any failure in m_error instead of throwing, so the error is
            // checked on the next line.
            AccessController.doPrivileged(setCredentialMapAction);
            if (setCredentialMapAction.m_error == null) {
              //everything went just fine
              return;
            }
            //only get here if there was an error with setting the credential map
            //just report the error
            Report.trace("commonutilities.credentialstore",
              "Unable to set the credential map. " + setCredentialMapAction.m_error.toString(), null);
            // init returns here after flagging the error, so callers see it only through
            // isInError.
            m_hasError = true;
        }
        catch (Exception e)
        {
            // Any reflection or lookup failure lands here and flags the manager as being in error.
            resetJpsConfigPath(oldJpsConfigPath);
            Report.trace("commonutilities.credentialstore", "Unable to load the credential map.", e);
            m_hasError = true;
        }
    }

    /** Puts back the configuration path that was set before init, or clears it when none was. */
    private static void resetJpsConfigPath(String oldJpsConfigPath)
    {
        if (oldJpsConfigPath != null)
        {
            System.setProperty("oracle.security.jps.config", oldJpsConfigPath);
        }
        else
        {
            System.clearProperty("oracle.security.jps.config");
        }
    }

    /**
     * Indicate if an error occured in initializing the credential store
     * @return true if an error occurred, false otherwise
     */
    public boolean isInError()
    {
      return m_hasError;
    }


    /**
     * Saves the credential information
     * @param key the key used to access the credential
     * @param value the credential
     * @return true if save was successful, false otherwise
     */
    public boolean saveCredential(String key, String value)
    {
        boolean retValue = true;
        //first check if the credential in the wallet already exists
        //if it does exist, then remove it
        removeCredential(key);
        Report.trace("commonutilities.credentialstore", "Saving credential information", null);
        try {
          ClassHelper credFactory = ClassHelperUtils.createClassHelper("oracle.security.jps.service.credstore.CredentialFactory");
          ClassHelper credential = ClassHelperUtils.createClassHelperRef("oracle.security.jps.service.credstore.Credential");
          Object[] args = {value};
          // The static factory method is looked up by the runtime class of value. A null value
          // throws NullPointerException here, which the catch below turns into a false result.
          credential.setObject(ClassHelperUtils.executeStaticMethod(credFactory.m_class, "newGenericCredential", args,
                               new Class[]{args[0].getClass()}));
          CuWalletCredentialStoreAction setCredential = new CuWalletCredentialStoreAction(
            m_credStore, "setCredential", new Object[]{m_walletMap, key, credential.m_obj});
          AccessController.doPrivileged(setCredential);
          if (setCredential.m_error != null) {
              //this is an actual system issue, so report it as an error trace
              m_hasError = true;
              retValue = false;
              Report.trace("commonutilities.credentialstore",
                "Unable to save credential information. " + setCredential.m_error.toString(), null);
          }
        } catch (Exception e) {
          //this is an actual system issue, so report it as an error
          Report.trace("commonutilities.credentialstore", "Unable to save credential information.", e);
          m_hasError = true;
          retValue = false;
        }
        //report a nice error to the UCM UI
        if (m_hasError) {
          IdcMessage msg = new IdcMessage("csCuUnableToAccessWallet", new Object[0]);
          Report.error("commonutilities.credentialstore", (Throwable)null, msg);
        }
        return retValue;
    }

    /**
     * Gets the credential information
     * @param key the key used to access the credential
     * @return the credential information if found
     */
    public String getCredential(String key)
    {
        try
        {
          Report.trace("commonutilities.credentialstore", "Retrieving credential information", null);
          ClassHelper credential = ClassHelperUtils.createClassHelperRef("oracle.security.jps.service.credstore.GenericCredential");
          CuWalletCredentialStoreAction getCredential = new CuWalletCredentialStoreAction(m_credStore,
            "getCredential", new Object[]{m_walletMap, key});
          credential.setObject(AccessController.doPrivileged(getCredential));
          // A missing key comes back as null without flagging the manager; a failed lookup flags
          // it and reports a UI error.
          if (getCredential.m_error == null && credential.m_obj != null)
          {
            // Reads the stored value back from the GenericCredential and casts it to String.
            return (String)credential.invoke("getCredential");
          }
          //only get here if the key isn't stored or there is an error
          if (getCredential.m_error != null)
          {
            m_hasError = true;
          }
          Report.trace("commonutilities.credentialstore",
            "Unable to retrieve credential information." + (getCredential.m_error != null ? getCredential.m_error.toString() : ""), null);
        }
        catch (Exception e)
        {
          m_hasError = true;
          Report.trace("commonutilities.credentialstore", "Unable to retrieve credential information.", e);
        }
        //report a nice error to the UCM UI
        if (m_hasError) {
          IdcMessage msg = new IdcMessage("csCuUnableToAccessWallet", new Object[0]);
          Report.error("commonutilities.credentialstore", (Throwable)null, msg);
        }
        return null;
    }

    /**
     * Removes the credential information
     * @param key the key used to access the credential
     * @return true if the credential was removed, false if the credential wasn't found
     */
    public boolean removeCredential(String key)
    {
      //first check if the credential in the wallet already exists
      //if it does exist, then remove it
      boolean retVal = false;
      Report.trace("commonutilities.credentialstore", "Checking if credential information already exists", null);
      CuWalletCredentialStoreAction containsCredential = new CuWalletCredentialStoreAction(
          m_credStore, "containsCredential", new Object[]{m_walletMap, key});
      boolean isFound = false;
      try
      {
        // A result that is not a Boolean is treated as not found rather than as a failure.
        isFound = (Boolean)AccessController.doPrivileged(containsCredential);
      }
      catch (ClassCastException cce)
      {
        //if Boolean cant be cast correctly, then the key wasnt found
        isFound = false;
      }
      if (isFound)
      {
         Report.trace("commonutilities.credentialstore", "Removing credential information", null);
         CuWalletCredentialStoreAction deleteCredential = new CuWalletCredentialStoreAction(
            m_credStore, "deleteCredential", new Object[]{m_walletMap, key});
         // The deleted flag is set only when the action records no error, so a failed delete
         // returns false.
         AccessController.doPrivileged(deleteCredential);
         if (deleteCredential.m_error != null)
         {
            m_hasError = true;
            Report.trace("commonutilities.credentialstore",
              "Unable to remove credential information. " + deleteCredential.m_error.toString(), null);
         }
         else
         {
             retVal = true;
         }
      }
      // A failed existence check is flagged only if no earlier error is already recorded, which
      // avoids a second trace message for the same state.
      if (!m_hasError && containsCredential.m_error != null) {
          //this is an actual system issue, so report it as an error trace
          m_hasError = true;
          Report.trace("commonutilities.credentialstore",
            "Unable to check for credential information existance. " + containsCredential.m_error.toString(), null);
      }
      //report a nice error to the UCM UI
      if (m_hasError) {
        IdcMessage msg = new IdcMessage("csCuUnableToAccessWallet", new Object[0]);
        Report.error("commonutilities.credentialstore", (Throwable)null, msg);
      }
      return retVal;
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
