/*
 * Stores master key passwords in the JPS credential store under the IDCCS map, and leaves only a
 * [CSF_MANAGED] placeholder in the MasterKeys result set that the parent StandardKeyLoader
 * persists. init finds the JPS configuration and obtains the CredentialStore, reaching every JPS
 * class by name through ClassHelper. readKeys replaces placeholders with the stored passwords, and
 * writeKeys moves real passwords into the store before handing the placeholder set to the parent.
 * The flags these methods set decide canUpdateKeys, and m_unsavedMasterKeys holds keys in memory
 * when they could not be persisted.
 */
package idc.conversion.jps;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.EnvUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.conversion.StandardKeyLoader;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.loader.IdcClassLoader;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.security.AccessController;
import java.util.Map;

public class CSFKeyLoader extends StandardKeyLoader
{
  /**
   * Reflective handle to the JPS CredentialStore, given its object near the end of init.
   */
  public ClassHelper m_credStore = null;
  public boolean m_initialized = false;
  public boolean m_hasError = false;
  /**
   * True when a read found placeholders but recovered no password at all; it blocks canUpdateKeys
   * until a later read recovers at least one.
   */
  public boolean m_hasNoReadData = false;
  /**
   * Keys from a write that was not persisted; readKeys merges them instead of reading through the
   * parent, and a persisted write clears them.
   */
  public DataBinder m_unsavedMasterKeys = null;

  @Override
  public void init(Map map) throws ServiceException
  {
    super.init(map);

    //outside an app server, let the parent loader supply the org.xml classes
    Object loader = EnvUtils.getIdcLoader();
    // Without the Idc loader the thread's context loader is checked; the org.xml. prefix is
    // delegated to the parent only for an IdcClassLoader outside an app server.
    if(loader == null)
    {
      loader = Thread.currentThread().getContextClassLoader();
    }
    if(loader instanceof IdcClassLoader)
    {
      IdcClassLoader idcLoader = (IdcClassLoader)loader;
      if(!EnvUtils.isHostedInAppServer())
      {
          idcLoader.setUseParentForClassPrefix("org.xml.");
      }
    }

    //disable StAX parsing in JPS unless hosted in an app server
    try
    {
      ClassHelper envUtils = ClassHelperUtils.createClassHelperRef(
        "zendatra.common.EnvUtils");
      // StAX is disabled when the loaded EnvUtils lacks isHostedInAppServer or it returns false; a
      // reflection failure is only traced and leaves the property unset.
      if (!ClassHelperUtils.checkMethodExistence(envUtils.m_class,
        "isHostedInAppServer", null)
        || !(Boolean)envUtils.invoke("isHostedInAppServer"))
      {
        System.setProperty("jps.stax.enable", "false");  
      }
    }
    catch(ServiceException s)
    {
      Report.trace("jps", "Error checking XML parser", s);
    }

    String jpsConfigPath = System.getProperty(
      "oracle.security.jps.config");

    // An existing non-blank oracle.security.jps.config is kept. Otherwise the path is built by
    // plain concatenation, so FmwDomainConfigDir must end with a separator: /dom/config/ gives
    // /dom/config/jps-config-jse.xml. The locator's config directory is used when that value is
    // empty.
    if(jpsConfigPath == null || jpsConfigPath.trim().length() == 0)
    {
      String fmwDomainDir = SharedObjects.getEnvironmentValue(
        "FmwDomainConfigDir");
      if(fmwDomainDir != null && fmwDomainDir.length() > 0)
      {
        jpsConfigPath = fmwDomainDir + "jps-config-jse.xml";
      }
      else
      {
        jpsConfigPath = DirectoryLocator.getConfigDirectory() + 
            "jps-config-jse.xml";
      }
      Report.trace("jps", "JPS Auth Context: " + jpsConfigPath, null);
      
      System.setProperty("oracle.security.jps.config", jpsConfigPath);
    }

    ClassHelper ctxFactory = ClassHelperUtils
        .createClassHelperRef("oracle.security.jps.JpsContextFactory");
    ClassHelper ctx = ClassHelperUtils
        .createClassHelperRef("oracle.security.jps.JpsContext");
  
    m_credStore = ClassHelperUtils.createClassHelperRef(
        "oracle.security.jps.service.credstore.CredentialStore");

    try
    {

      // If the factory cannot be obtained, the error is reported and init returns with
      // m_initialized false, so readKeys keeps the parent's data and canUpdateKeys returns false.
      ctxFactory.setObject(ClassHelperUtils.executeStaticMethod(
          ctxFactory.m_class, "getContextFactory", new Object[]{},
          new Class[]{}));
    }
    catch(Exception e)
    {
      Report.error("jps", "Error initializing context factory", e);
      return;
    }

    ctx.setObject(ctxFactory.invoke("getContext"));
    m_credStore.setObject(ctx.invoke(
          "getServiceInstance", m_credStore.m_class));

    m_initialized = true;
    return;
  }

  @Override
  public boolean readKeys(DataBinder binder) throws ServiceException
  {
    // Merging the in-memory copy keeps the keys from a write that was not persisted in use until a
    // later write persists them.
    boolean retVal = true;
    
    //if there is data remaining after a failure to write it to clfs, we can use it
    if (m_unsavedMasterKeys != null)
    {
      binder.merge(m_unsavedMasterKeys);
    }
    else
    {
      //read the rest of the keys from the master password clfs file if present.
      retVal = super.readKeys(binder);
    }
    
    // A failed parent read is returned at once, and so is every read when init did not finish.
    if(!retVal)
    {
      return retVal;
    }

    if(!m_initialized)
    {
      Report.trace("system",
        "CSFKeyLoader not available to read keys, falling back to temporary" +
        " simpler implementation.", null);
      return retVal;
    }

    try
    {
      ClassHelper credMap = ClassHelperUtils.createClassHelperRef(
          "oracle.security.jps.service.credstore.CredentialMap");

      CSFKeyLoaderAction runAction = new CSFKeyLoaderAction(
          m_credStore, "getCredentialMap", 
          new Object[]{"IDCCS"});

      // A null map with no recorded error means nothing is stored yet, so the parent's values
      // stand; an error is thrown and then caught by the handler below, which reports it and sets
      // m_hasError.
      credMap.setObject(AccessController.doPrivileged(runAction));
      if(credMap.m_obj == null)
      {
        if(runAction.m_error != null)
        {
          //report/propagate
          throw new ServiceException(null, runAction.m_error);
        }
        return retVal;
      }

      DataResultSet masterSet = 
        (DataResultSet)binder.getResultSet("MasterKeys");

      FieldInfo pwInfo = new FieldInfo();
      masterSet.getFieldInfo("scMasterKey", pwInfo);

      boolean hadFailure = false;
      boolean hadSuccess = false;

      // For each row, the credential keyed by scKeyName overwrites scMasterKey in place when
      // present, except that a real password kept in memory after an unpersisted write is left as
      // it is; a missing credential counts as a failure only when the row holds the placeholder.
      for(masterSet.first(); masterSet.isRowPresent(); masterSet.next())
      {
        String key = masterSet.getStringValueByName(
          "scKeyName");

        ClassHelper cred = ClassHelperUtils.createClassHelperRef(
            "oracle.security.jps.service.credstore.PasswordCredential");

        cred.setObject(AccessController.doPrivileged(
            new CSFKeyLoaderAction(credMap, "getCredential",
                new Object[]{key})));

        if(cred.m_obj == null)
        {
          String masterKey = masterSet.getStringValueByName(
              "scMasterKey");
          if(masterKey.equals(
            "[CSF_MANAGED]"))
          {
            Report.trace("jps", 
                "Password not found for managed key '" + key + "'",
                null);

            hadFailure = true;
          }
        }
        else if(m_unsavedMasterKeys == null || masterSet.getStringValueByName(
            "scMasterKey").equals("[CSF_MANAGED]"))
        {
          char[] password = (char[])cred.invoke("getPassword");
          masterSet.setCurrentValue(pwInfo.m_index, new String(password));
          hadSuccess = true;
        }
      }

      // Example: rows A (placeholder, no credential) and B (plain value, no credential) give a
      // failure and no success, so m_hasNoReadData becomes true. One recovered password clears it,
      // and with neither outcome the flag is unchanged.
      if(!hadSuccess && hadFailure)
      {
        Report.error("system",
          "!csMasterKeysInvalidPasswordStorage",
          null);
        m_hasNoReadData = true;
      }
      else if(hadSuccess)
      {
        m_hasNoReadData = false;
      }
    }
    catch(Exception e)
    {
      Report.error("system", "!csMasterKeysReadError", e);
      m_hasError = true;
    }

    return retVal;
  }

  @Override
  public boolean canUpdateKeys()
  {
    // Updates need a finished init, no error flag and, when placeholders were present, at least
    // one recovered password before the parent's own rule applies.
    if (!m_initialized || m_hasError || m_hasNoReadData)
    {
      return false;
    }
    return super.canUpdateKeys();
  }

  @Override
  public boolean writeKeys(DataBinder binder) throws ServiceException
  {
    ClassHelper credMap = ClassHelperUtils.createClassHelperRef(
      "oracle.security.jps.service.credstore.CredentialMap");
    ClassHelper credFactory = ClassHelperUtils.createClassHelper(
      "oracle.security.jps.service.credstore.CredentialFactory");

    //If we can't find the existing map, then create one.
    boolean isNew = false;

    CSFKeyLoaderAction getCredentialMapAction = new CSFKeyLoaderAction(
        m_credStore, "getCredentialMap", 
        new Object[]{"IDCCS"});

    // When the IDCCS map is absent a new one is made through CredentialFactory, and isNew makes
    // the later save use setCredentialMap instead of resetCredentialMap.
    credMap.setObject(AccessController.doPrivileged(
        getCredentialMapAction));

    if(credMap.m_obj == null)
    {
      isNew = true;
      credMap.setObject(credFactory.invoke("newCredentialMap"));
    }

    DataResultSet masterSet = 
      (DataResultSet)binder.getResultSet("MasterKeys");

    DataResultSet origMasterSet = new DataResultSet();
    // The untouched copy is put back into the binder after the parent writes, so callers keep real
    // passwords while storage gets placeholders.
    origMasterSet.copy(masterSet);

    FieldInfo pwInfo = new FieldInfo();
    masterSet.getFieldInfo("scMasterKey", pwInfo);

    boolean hasFailure = false;
    boolean retVal = false;

    for(masterSet.first(); masterSet.isRowPresent(); masterSet.next())
    {
      String key = masterSet.getStringValueByName("scKeyName");
      String passwd = masterSet.getStringValueByName(
        "scMasterKey");

      // A row that already holds the placeholder has no password to store, and its entry in the
      // map is left as it is.
      if(passwd.equals("[CSF_MANAGED]"))
      {
        Report.trace("system",
          "Key " + key + " cannot be stored because it does not have a valid" +
          " password", null);
        continue;
      }

      ClassHelper cred = ClassHelperUtils.createClassHelperRef(
          "oracle.security.jps.service.credstore.PasswordCredential");

      Object[] args = new Object[]{key, passwd.toCharArray()};
      try
      {
        cred.setObject(ClassHelperUtils.executeStaticMethod(
            credFactory.m_class, "newPasswordCredential",
            args, new Class[]{args[0].getClass(), args[1].getClass()}));

        Boolean containsKeyBool = (Boolean)AccessController.doPrivileged(
          new CSFKeyLoaderAction(credMap,
            "containsKey", new Object[]{key}));

        //reset an existing credential, otherwise set a new one
        String op = (containsKeyBool.booleanValue() 
          ? "resetCredential" : "setCredential");

        CSFKeyLoaderAction setCredentialAction = new CSFKeyLoaderAction(credMap,
          op, new Object[]{key, cred.m_obj});

        AccessController.doPrivileged(setCredentialAction);

        // A failed set stops the loop, so earlier rows hold the placeholder while later rows keep
        // their plain values, and the map is not saved.
        if(setCredentialAction.m_error != null)
        {
          //Report an error here, don't propagate
          Report.error("system",
            "!csMasterKeysWriteError", 
            new ServiceException(null, setCredentialAction.m_error));

          hasFailure = true;
          break;
        }

        masterSet.setCurrentValue(pwInfo.m_index, 
          "[CSF_MANAGED]");
      }
      catch(Exception e)
      {
        // Reflection or privileged-call exceptions propagate at once, before the original result
        // set is put back.
        throw new ServiceException(e);
      }
    }

    //don't try to write the map if there was a failure
    if(!hasFailure)
    {
      String op = isNew 
        ? "setCredentialMap" : "resetCredentialMap";

      CSFKeyLoaderAction setCredentialMapAction = new CSFKeyLoaderAction(
        m_credStore, op, new Object[]{"IDCCS",
        credMap.m_obj});

      AccessController.doPrivileged(setCredentialMapAction);
      if(setCredentialMapAction.m_error != null)
      {
        //trace the error
        Report.trace("system",
                     null,
                     new ServiceException(null, setCredentialMapAction.m_error));

        hasFailure = true;
      }
    }

    // The parent writes when the credential store took every key, or after a failure only if
    // PasswordsFallbackToStandardOnError is true, in which case it writes the partly replaced set.
    boolean writeKeys = !hasFailure 
      || SharedObjects.getEnvValueAsBoolean(
           "PasswordsFallbackToStandardOnError", false);

    if(writeKeys)
    {
      //there was no failure or we want to continue anyway, so write the keys
      //with the standard key loader
      retVal = super.writeKeys(binder);
      m_unsavedMasterKeys = null;
    }

    //always restore the original resultset for callers
    binder.addResultSet("MasterKeys", origMasterSet);
    
    if(!writeKeys)
    {
      //keys were not written; keep them in memory so later reads can use them
      Report.trace("system", null, "Master keys are not being persistently stored, modified values will be lost on restart.", new Object[0]);
      
      // The copy is merged after the original set was restored, so it holds the real passwords for
      // readKeys to reuse.
      m_unsavedMasterKeys = new DataBinder(SharedObjects.getSecureEnvironment());
      m_unsavedMasterKeys.merge(binder);
    }

    //the error flag is only set here
    m_hasError = hasFailure;

    return retVal;
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 95346 $";
  }
}
