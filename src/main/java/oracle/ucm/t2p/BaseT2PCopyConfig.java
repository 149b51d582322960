/*
 * Copies a UCM instance's configuration out of a WebLogic domain and turns it into a move plan.
 * The framework calls doCopyConfigValidation, then doCopyConfig, then doPostCopyConfig, and each
 * wraps any failure in FMWT2PCopyConfigException after logging it. Validation checks whether a UCM
 * application is deployed and stores the result in m_isConfigured. If it is deployed, validation
 * also loads m_initMap from defaults, the instance's cfg files and the component lists. The two
 * later steps do nothing unless m_isConfigured is true; when it is, copyConfig rewrites paths in
 * m_initMap, archives it as init.cfg and builds one MovableComponent with a move property, a copy
 * group and an init group.
 */
package oracle.ucm.t2p;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import oracle.as.t2p.sdk.model.bean.CopyArgumentBean;
import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException;
import oracle.as.t2p.sdk.model.interfaces.FMWT2PCopyConfig;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigGroup;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.DataType;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ItemMetadata;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MoveDescriptor;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ObjectFactory;
import oracle.as.t2p.sdk.util.WLSUtil;
import oracle.ucm.t2p.resources.UcmT2PPluginResourceBundle;
import oracle.ucm.t2p.util.UcmT2PPluginLoggerUtil;

/**
 * Holds the per-copy state shared by the three framework steps; subclasses supply the instance
 * name, deployment names, archive directory and component type, and may override the hook methods
 * such as addInitProperties and postCopyConfig.
 */
public abstract class BaseT2PCopyConfig extends FMWT2PCopyConfig {
    /** The domain home directory. */
    protected File m_domainHome = null;
    /** The middleware home directory. */
    protected File m_mwHome = null;
    /** Is the plugin configured? */
    protected boolean m_isConfigured = false;
    /** A set of all of the path attributes. */
    protected Set<String> m_pathAttributes = (Set)BaseT2PPlugin.PATH_ATTRIBUTES.clone();
    /** The initial configuration settings. */
    protected Map<String, String> m_initMap = null;

    /**
     * Used only as the argument of the info log messages.
     */
    protected String m_pluginName;
    /**
     * Deployment names tried in order by isDeployed; it must be non-null before validation runs,
     * because isDeployed reads its length, and an empty array means UCM is treated as not
     * deployed.
     */
    protected String[] m_appDeployedName;
    /**
     * Instance name built into every file path read here, e.g. "ucm/<instance>/bin/zendatra.cfg",
     * "ucm_<instance>_bin_zendatra.bootstrap.cfg" and "idc<instance>_components.hda".
     */
    protected String m_ucmInstance;
    /**
     * Archive destination passed to addFileToRepository together with the generated init.cfg.
     */
    protected String m_archiveDir;
    /**
     * Set as the component type of the single movable component, and passed along with every log
     * message.
     */
    protected String m_movableComponentType;

    /*
     * ---------------------------------------------------------------------------
     * ***** Fundamental methods.
     * ---------------------------------------------------------------------------
     */

    static public Object idcVersionInfo(Object arg) {
        // Returns the same fixed release string whatever arg is.
        return "releaseInfo=dev,releaseRevision=$Rev: 120086 $";
    }

    /**
     * This method performs additional validation of the source endpoint configuration. 
     * It uses the additional runtime parameters specified in the parameter bean. 
     * In case of error, it throws an FMWT2PCopyConfigException.
     * 
     * @param fmwT2PCopyBean The parameter bean. 
     * @throws FMWT2PCopyConfigException if there is an error.
     */
    public void doCopyConfigValidation(FMWT2PCopyBean fmwT2PCopyBean) throws FMWT2PCopyConfigException {
        // Logged before validation starts, so a failure that follows still has a start entry for
        // this plugin.
        UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100001_INFO, new Object[] {m_pluginName},
                                         m_movableComponentType);

        try {
            //  Validate the available UCM configuration.
            copyConfigValidation(fmwT2PCopyBean);
            // A domain without the deployment is not an error: validation succeeds, and the later
            // steps skip their work because m_isConfigured stays false.
            if (!m_isConfigured) {
                UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100005_INFO,
                                                 new Object[] {m_pluginName}, m_movableComponentType);
            }
        } catch (Exception e) {
            // Every exception, checked or runtime, is logged as severe with its localized message
            // and rethrown wrapped, so the framework only ever sees FMWT2PCopyConfigException.
            String msg = e.getLocalizedMessage();
            UcmT2PPluginLoggerUtil.logSevereMessage(msg, m_movableComponentType);
            throw new FMWT2PCopyConfigException(e);
        }
    }

    /**
     * This method copies the UCM configuration from the source Domain. It uses the additional runtime parameters 
     * specified in the parameter bean. In case of error, it throws an FMWT2PCopyConfigException.
     * 
     * @param fmwT2PCopyBean The parameter bean. 
     * @return A list of movable component beans.
     * @throws FMWT2PCopyConfigException if there is an error.
     */
    public List<MovableComponent> doCopyConfig(FMWT2PCopyBean fmwT2PCopyBean) throws FMWT2PCopyConfigException {
        try {
            List<MovableComponent> movableComponents = null;
            // When UCM is not deployed, no configuration is extracted and null is returned, not an
            // empty list.
            if (m_isConfigured) {
                //  Extract the configuration from the domain.
                movableComponents = copyConfig(fmwT2PCopyBean);
            }
            return movableComponents;
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            UcmT2PPluginLoggerUtil.logSevereMessage(msg, m_movableComponentType);
            throw new FMWT2PCopyConfigException(e);
        }
    }

    /**
     * This method performs additional tasks after the UCM configuration has been copied to the archive. It can access 
     * the directory structure of the unpacked archive. The method uses the additional runtime parameters specified in 
     * the parameter bean. In case of error, it throws an FMWT2PCopyConfigException.
     * 
     * @param fmwT2PCopyBean The parameter bean. 
     * @throws FMWT2PCopyConfigException if there is an error.
     */
    public void doPostCopyConfig(FMWT2PCopyBean fmwT2PCopyBean) throws FMWT2PCopyConfigException {
        try {
            // Gated like doCopyConfig, so the completion message at the end is only logged for a
            // deployed instance whose post-copy step succeeded.
            if (m_isConfigured) {
                //  Perform post extraction processing from the domain.
                postCopyConfig(fmwT2PCopyBean);

                UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100002_INFO,
                                                 new Object[] {m_pluginName}, m_movableComponentType);
            }
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            UcmT2PPluginLoggerUtil.logSevereMessage(msg, m_movableComponentType);
            throw new FMWT2PCopyConfigException(e);
        }
    }    

    /*
     * ---------------------------------------------------------------------------
     * ***** Common methods.
     * ----------------------------------------------------------------------------
     */

    /**
     * Validates the source endpoint of the move operation.
     * 
     * @throws Exception in case of error.
     */
    protected void copyConfigValidation(FMWT2PCopyBean fmwT2PCopyBean) throws Exception {
        // Source locations come from the framework's copy arguments and are kept in fields,
        // because getInitMap and modifyInitMap resolve paths against them later.
        CopyArgumentBean copyArgs = fmwT2PCopyBean.getCopyArgumentBean();
        String domainHomePath = copyArgs.getSourceDomainLocation();
        m_domainHome = new File(domainHomePath);
        String mwHomePath = copyArgs.getSourceMiddlewareHome();
        m_mwHome = new File(mwHomePath);

        // Deployment is looked up over JMX first, so m_initMap is only loaded, and the domain
        // files only read, when a UCM deployment exists.
        m_isConfigured = isDeployed(copyArgs, m_appDeployedName);
        if (m_isConfigured) {
            // Load the static configuration from the domain.
            m_initMap = getInitMap(m_ucmInstance);
        }
    }

    /**
     * This method copies the UCM configuration from the source Domain.
     * 
     * @param fmwT2PCopyBean The parameter bean. 
     * @return A list of movable component beans.
     * @throws Exception in case of error.
     */
    protected List<MovableComponent> copyConfig(FMWT2PCopyBean fmwT2PCopyBean) throws Exception {
        // Runs before init.cfg is written, so the archived file and the move-plan values both
        // carry substituted paths; m_initMap is changed in place and keeps those values
        // afterwards.
        modifyInitMap(m_initMap);

        // Written under a fixed name in the JVM temp directory, handed to addFileToRepository for
        // the archive directory, then deleted at once.
        File initFile = new File(System.getProperty("java.io.tmpdir"), "init.cfg");
        BaseT2PPlugin.createCfgFile(initFile, m_initMap);
        addFileToRepository(initFile.getAbsolutePath(), m_archiveDir);
        initFile.delete();

        //  Create XML components for the move plan.
        List<MovableComponent> movableComponents = null;
        {
            //  Allocate a list of movable components.
            movableComponents = new Vector<MovableComponent>();

            // Create the Factory Object
            ObjectFactory jaxbFactory = new ObjectFactory();

            // Create a movable component.
            MovableComponent moveComponent = jaxbFactory.createMovableComponent();
            // The component is added to the list before it is filled in; later setters act on the
            // same object, so the list entry sees every change.
            movableComponents.add(moveComponent);
            moveComponent.setComponentType(m_movableComponentType);

            // Create the move descriptor of the movable component.
            MoveDescriptor moveDescriptor = jaxbFactory.createMoveDescriptor();
            moveComponent.setMoveDescriptor(moveDescriptor);

            // JAXB getters return the descriptor's live lists, so adding groups or properties to
            // them is how content gets into the descriptor.
            List<ConfigGroup> configGroups = moveDescriptor.getConfigGroup();

            //  Add the move parameters.
            List<ConfigProperty> moveProperties = moveDescriptor.getConfigProperty();
            // Top-level properties come first and record the move type; the copy group and the
            // init group are then added in that order.
            addMoveProperties(jaxbFactory, moveProperties, m_initMap);

            //  Add the copy parameters.
            ConfigGroup copyGroup = jaxbFactory.createConfigGroup();
            configGroups.add(copyGroup);
            copyGroup.setType(BaseT2PPlugin.MOVE_TYPE_COPY);
            copyGroup.setDescription(BaseT2PPlugin.MOVE_TYPE_COPY_DESC);

            List<ConfigProperty> copyProperties = copyGroup.getConfigProperty();
            // The copy group carries only the directory settings that addCopyProperties finds in
            // the map.
            addCopyProperties(jaxbFactory, copyProperties, m_initMap);

            //  Add the init parameters.
            ConfigGroup initGroup = jaxbFactory.createConfigGroup();
            configGroups.add(initGroup);
            initGroup.setType(BaseT2PPlugin.MOVE_TYPE_INIT);
            initGroup.setDescription(BaseT2PPlugin.MOVE_TYPE_INIT_DESC);

            List<ConfigProperty> initProperties = initGroup.getConfigProperty();
            // The init group is always created, but this class adds nothing to it; a subclass
            // fills it by overriding addInitProperties.
            addInitProperties(jaxbFactory, initProperties, m_initMap);
        }
        return movableComponents;
    }

    /**
     * This method performs additional tasks after the UCM configuration has been copied to the archive. It can access 
     * the directory structure of the unpacked archive.
     * 
     * @param fmwT2PCopyBean The parameter bean. 
     * @throws Exception in case of error.
     */
    protected void postCopyConfig(FMWT2PCopyBean fmwT2PCopyBean) throws Exception {
    }

    /**
     * Gets the default initialization settings for a UCM instance.
     * 
     * @return The default initialization settings.
     */
    protected Map<String, String> getDefaultInitMap() throws Exception {
        // Seeds every key that later code or the cfg files rely on, so a setting missing from the
        // source files still appears with a known value.
        Map<String, String> initMap = new HashMap<String, String>();

        //  Add default IDC properties.
        initMap.put(BaseT2PPlugin.IDC_NAME, "idc");
        initMap.put(BaseT2PPlugin.IDC_ID, "idc");
        initMap.put(BaseT2PPlugin.INSTANCE_MENU_LABEL, "idc");
        initMap.put(BaseT2PPlugin.INSTANCE_DESCRIPTION, "idc");
        // Empty strings keep these keys present in the map even when no value is known.
        initMap.put(BaseT2PPlugin.ZENDATRA_SERVER_PORT, "");
        initMap.put(BaseT2PPlugin.IDC_COMMAND_SERVER_HOST, "");
        // Defaults to the IPv4 and IPv6 loopback addresses, separated by a pipe.
        initMap.put(BaseT2PPlugin.SOCKET_HOST_ADDRESS_SECURITY_FILTER, "127.0.0.1|0:0:0:0:0:0:0:1");
        initMap.put(BaseT2PPlugin.HTTP_SERVER_ADDRESS, "");
        initMap.put(BaseT2PPlugin.HTTP_RELATIVE_WEB_ROOT, "");
        initMap.put(BaseT2PPlugin.USE_SSL, "false");
        initMap.put(BaseT2PPlugin.MAIL_SERVER, "");
        initMap.put(BaseT2PPlugin.SYS_ADMIN_ADDRESS, "");
        initMap.put(BaseT2PPlugin.IS_AUTO_NUMBER, "true");
        initMap.put(BaseT2PPlugin.AUTO_NUMBER_PREFIX, "ID_");
        //  Add component lists.
        initMap.put(BaseT2PPlugin.ADDITIONAL_REGISTERED_COMPONENTS, "");
        // This default is always replaced in getInitMap by the list derived from the component
        // files.
        initMap.put(BaseT2PPlugin.ADDITIONAL_ENABLED_COMPONENTS, "");

        return initMap;
    }

    /**
     * Gets the UCM configuration settings from the source endpoint on Weblogic server.
     * 
     * @param ucmInstance The UCM instance.
     * @return Map containing the configuration settings.
     * @throws Exception in case of error.
     */
    protected Map<String, String> getInitMap(String ucmInstance) throws Exception {
        //  Load the default configuration settings.
        Map<String, String> initMap = getDefaultInitMap();

        //  Load the configuration settings from the source endpoint.
        File zendatraCfg = new File(m_domainHome, "ucm" + File.separator + ucmInstance + File.separator + "bin" +
                                    File.separator + "zendatra.cfg");
        // The installed zendatra.cfg under the domain's ucm directory takes precedence; only when
        // it is absent is the bootstrap copy under config/fmwconfig read.
        if (zendatraCfg.exists()) {
            BaseT2PPlugin.loadConfig(zendatraCfg, initMap);
        } else {
            //  It could not be found using the installation directory, lets try the bootstrap file.
            File bootstrapCfg = new File(m_domainHome, "config" + File.separator + "fmwconfig" + File.separator +
                                         "ucm_" + ucmInstance + "_bin_zendatra.bootstrap.cfg");
            BaseT2PPlugin.loadConfig(bootstrapCfg, initMap);
        }

        //  The Idoc home directory is now known.
        String idcHomePath = initMap.get(BaseT2PPlugin.IDC_HOME_DIR);
        // IDC_HOME_DIR must have been supplied by one of the loaded files; new File(null) throws
        // NullPointerException.
        File idcHome = new File(idcHomePath);

        //  The zendatra directory is now known.
        String zendatraPath = initMap.get(BaseT2PPlugin.ZENDATRA_DIR);
        // ZENDATRA_DIR is subject to the same rule; its config/config.cfg is loaded after
        // zendatra.cfg into the same map.
        File zendatraDir = new File(zendatraPath);

        //  Load the configuration settings from the zendatra directory.
        File configCfg = new File(zendatraDir, "config" + File.separator + "config.cfg");
        BaseT2PPlugin.loadConfig(configCfg, initMap);

        //  Derive the additionalEnabledComponents.
        String additionalEnabledComponents = getAdditionalEnabledComponents(zendatraDir, idcHome, ucmInstance);
        // The component lists are derived after all cfg files are loaded, because both calls need
        // the IDC home and zendatra directories read from those files.
        initMap.put(BaseT2PPlugin.ADDITIONAL_ENABLED_COMPONENTS, additionalEnabledComponents);

        //  Derive the additionalDisabledComponents.
        String additionalDisabledComponents = getAdditionalDisabledComponents(zendatraDir, idcHome, ucmInstance);
        initMap.put(BaseT2PPlugin.ADDITIONAL_DISABLED_COMPONENTS, additionalDisabledComponents);

        return initMap;
    }

    /**
     * Modifies the configuration settings so that paths are made independent of where UCM is installed either on the
     * source or the destination. This is accomplished by substituting ${MW_HOME} or ${DOMAIN_HOME} at the 
     * beginning of a path attribute.
     * 
     * @param initMap Map containing the configuration settings.
     * @throws Exception in case of error.
     */
    protected void modifyInitMap(Map<String, String> initMap) throws Exception {
        // The trailing separator keeps a sibling directory from matching: with domain home
        // /u01/dom, the value /u01/dom2/vault does not start with "/u01/dom/", while
        // /u01/dom/ucm/vault does and becomes DOMAIN_HOME_SUBSTITUTION + "ucm/vault".
        String domainHomePath = m_domainHome.getCanonicalPath() + File.separator;
        String mwHomePath = m_mwHome.getCanonicalPath() + File.separator;

        Set<String> keys = initMap.keySet();
        // Replacing values of existing keys while iterating keySet changes no HashMap structure,
        // so the loop does not fail part way.
        for (String key : keys) {
            // Only keys listed in m_pathAttributes are rewritten; all other settings are archived
            // as loaded.
            if (m_pathAttributes.contains(key)) {
                String value = initMap.get(key);
                // Relative values and values that begin with a substitution variable are kept as
                // loaded.
                if (!new File(value).isAbsolute()) {
                    continue;
                }
                // Values are canonicalized before comparison, so relative segments and links
                // resolve the same way as the canonical home paths.
                String valuePath = new File(value).getCanonicalPath();
                // Domain home is tested first, so a path inside a domain that itself lies under
                // the middleware home gets the domain substitution; a path under neither home
                // keeps its original value.
                if (valuePath.startsWith(domainHomePath)) {
                    value = valuePath.substring(domainHomePath.length());
                    value = BaseT2PPlugin.DOMAIN_HOME_SUBSTITUTION + value;
                    initMap.put(key, value);
                } else if (valuePath.startsWith(mwHomePath)) {
                    value = valuePath.substring(mwHomePath.length());
                    value = BaseT2PPlugin.MW_HOME_SUBSTITUTION + value;
                    initMap.put(key, value);
                }
            }
        }
    }

    /**
     * Add necessary move properties to the move descriptor for UCM.
     * 
     * @param jaxbFactory The factory for XML beans.
     * @param properties The collection of move properties.
     * @param initMap Map containing the configuration settings.
     */
    protected void addMoveProperties(ObjectFactory jaxbFactory, List<ConfigProperty> properties,
                                     Map<String, String> initMap) {
        // The move type is always MOVE_TYPE_COPY and typed as a string; initMap is not consulted.
        ConfigProperty property = jaxbFactory.createConfigProperty();
        properties.add(property);
        property.setName(BaseT2PPlugin.MOVE_TYPE);
        property.setDescription(BaseT2PPlugin.MOVE_TYPE_DESC);
        property.setValue(BaseT2PPlugin.MOVE_TYPE_COPY);

        ItemMetadata metadata = jaxbFactory.createItemMetadata();
        property.setItemMetadata(metadata);
        metadata.setDataType(DataType.STRING);
    }

    /**
     * Add necessary copy properties to the move descriptor for UCM.
     * 
     * @param jaxbFactory The factory for XML beans.
     * @param properties The collection of copy properties.
     * @param initMap Map containing the configuration settings.
     */
    protected void addCopyProperties(ObjectFactory jaxbFactory, List<ConfigProperty> properties,
                                     Map<String, String> initMap) {
        //  The following configuration attributes may be either simple or compound paths.
        //  They are used by UCM with or without substitution variables.  

        if (initMap.containsKey(BaseT2PPlugin.ZENDATRA_DIR)) {
            ConfigProperty property = jaxbFactory.createConfigProperty();
            properties.add(property);
            property.setName(BaseT2PPlugin.ZENDATRA_DIR);
            property.setDescription(BaseT2PPlugin.ZENDATRA_DIR_DESC);
            property.setValue(initMap.get(BaseT2PPlugin.ZENDATRA_DIR));

            ItemMetadata metadata = jaxbFactory.createItemMetadata();
            property.setItemMetadata(metadata);
            metadata.setDataType(DataType.STRING);
        }

        // Same pattern as the zendatra entry: string-typed, and skipped when the key is absent.
        if (initMap.containsKey(BaseT2PPlugin.WEBLAYOUT_DIR)) {
            ConfigProperty property = jaxbFactory.createConfigProperty();
            properties.add(property);
            property.setName(BaseT2PPlugin.WEBLAYOUT_DIR);
            property.setDescription(BaseT2PPlugin.WEBLAYOUT_DIR_DESC);
            property.setValue(initMap.get(BaseT2PPlugin.WEBLAYOUT_DIR));

            ItemMetadata metadata = jaxbFactory.createItemMetadata();
            property.setItemMetadata(metadata);
            metadata.setDataType(DataType.STRING);
        }

        // The vault directory follows the same presence check and string typing.
        if (initMap.containsKey(BaseT2PPlugin.VAULT_DIR)) {
            ConfigProperty property = jaxbFactory.createConfigProperty();
            properties.add(property);
            property.setName(BaseT2PPlugin.VAULT_DIR);
            property.setDescription(BaseT2PPlugin.VAULT_DIR_DESC);
            property.setValue(initMap.get(BaseT2PPlugin.VAULT_DIR));

            ItemMetadata metadata = jaxbFactory.createItemMetadata();
            property.setItemMetadata(metadata);
            metadata.setDataType(DataType.STRING);
        }

        // The user profiles directory is the last optional copy property.
        if (initMap.containsKey(BaseT2PPlugin.USERPROFILES_DIR)) {
            ConfigProperty property = jaxbFactory.createConfigProperty();
            properties.add(property);
            property.setName(BaseT2PPlugin.USERPROFILES_DIR);
            property.setDescription(BaseT2PPlugin.USERPROFILES_DIR_DESC);
            property.setValue(initMap.get(BaseT2PPlugin.USERPROFILES_DIR));

            ItemMetadata metadata = jaxbFactory.createItemMetadata();
            property.setItemMetadata(metadata);
            metadata.setDataType(DataType.STRING);
        }
    }

    /**
     * Add necessary init properties to the move descriptor for this UCM instance.
     * 
     * @param jaxbFactory The factory for XML beans.
     * @param properties The collection of copy properties.
     * @param initMap Map containing the configuration settings.
     */
    protected void addInitProperties(ObjectFactory jaxbFactory, List<ConfigProperty> properties,
                                     Map<String, String> initMap) {
    }

    /*
     * ---------------------------------------------------------------------------
     * ***** Helper methods.
     * ----------------------------------------------------------------------------
     */

    /**
     * Determines if UCM is deployed in the Weblogic server on the source endpoint.
     * 
     * @param copyArgs Source configuration parameters.
     * @param appDeployedName The application names to look up.
     * @return True if UCM is configured and false otherwise.
     */
    protected boolean isDeployed(CopyArgumentBean copyArgs, String appDeployedName[]) throws Exception {
        //  Access the run time MBean on the source server.
        MBeanServerConnection mbServer =
            WLSUtil.getRunTimeMBeanServerConnection(copyArgs.getDomainHostname(), copyArgs.getDomainPort(),
                                                    copyArgs.getDomainAdminUsername(), copyArgs.getDomainPasswordFile());

        // Names the domain runtime service MBean, whose DomainConfiguration attribute leads to the
        // domain's configuration MBean.
        ObjectName domainRuntime =
            new ObjectName("com.bea:Name=DomainRuntimeService," + "Type=weblogic.management.mbeanservers." +
                           "domainruntime.DomainRuntimeServiceMBean");

        // The returned ObjectName is the target on which lookupAppDeployment is invoked for each
        // name.
        ObjectName domainConfig =
            (ObjectName)mbServer.getAttribute(domainRuntime, "DomainConfiguration");

        ObjectName deployment = null;
        // Names are tried in array order, and the loop stops at the first deployment found, so one
        // match is enough to treat UCM as deployed.
        for (int i = 0; i < appDeployedName.length; i++) {
          // Invoked with an explicit java.lang.String signature; a null result means no deployment
          // has that name.
          deployment =
              (ObjectName)mbServer.invoke(domainConfig, "lookupAppDeployment", new Object[] { appDeployedName[i] },
                                          new String[] { "java.lang.String" });
          if (deployment != null)
              break;
        }

        //  If the bean could not be found UCM is not deployed.

        return (deployment != null);
    }

    /**
     *  Compares the enabled and disabled components with respect to the default and extracts a list of component names 
     *  that are newly enabled.
     *
     *  @param zendatraDir The zendatra configuration directory.
     *  @param idcHome The base UCM directory (idc home dir).
     *  @param ucmInstance The UCM instance.
     *  @return A comma separated list of component names that differ from the default install configuration.
     */
    protected String getAdditionalEnabledComponents(File zendatraDir, File idcHome,
                                                    String ucmInstance) throws Exception {
        //  Read the components resultset from the idc home directory.
        File defComponentsFile =
            new File(idcHome, "data" + File.separator + "components" + File.separator + "idc" + ucmInstance +
                     "_components.hda");
        // The default list comes from the IDC home tree and uses the same relative file name as
        // the instance list read below, so the two sets can be compared name by name.
        List<Map<String, String>> defComponentList = BaseT2PPlugin.readResultSet(defComponentsFile, "Components");

        //  Populate list of default enabled components.
        List<String> defEnabledComponents = new Vector<String>();
        for (Map<String, String> component : defComponentList) {
            String status = component.get("status");

            // Entries without a status, or with any status other than "Enabled", are left out of
            // the default set.
            if ((status != null) && status.equals("Enabled")) {
                String name = component.get("name");
                defEnabledComponents.add(name);
            }
        }

        //  Read the components resultset from the current idc instance.
        File componentsFile = new File(zendatraDir, "data" + File.separator + "components" + File.separator + "idc" +
                                       ucmInstance + "_components.hda");
        // The instance's own component list, under the zendatra directory, is compared against the
        // defaults.
        List<Map<String, String>> componentList = BaseT2PPlugin.readResultSet(componentsFile, "Components");

        //  Populate list of current enabled components.
        String additionalEnabledComponents = "";
        for (Map<String, String> component : componentList) {
            String status = component.get("status");

            if ((status != null) && status.equals("Enabled")) {
                String name = component.get("name");

                //  If this component is not in the default list add it to the output list.
                if (!defEnabledComponents.contains(name)) {
                    // A comma is inserted only between names, so the list never starts or ends
                    // with one.
                    if (additionalEnabledComponents.length() != 0) {
                        additionalEnabledComponents = additionalEnabledComponents + ",";
                    }
                    additionalEnabledComponents = additionalEnabledComponents + name;
                }
            }
        }

        return additionalEnabledComponents;
    }

    /**
     *  Compares the enabled and disabled components with respect to the default and extracts a list of component names 
     *  that are newly disabled.
     *
     *  @param zendatraDir The zendatra configuration directory.
     *  @param idcHome The base UCM directory (idc home dir).
     *  @param ucmInstance The UCM instance.
     *  @return A comma separated list of component names that differ from the default install configuration.
     */
    protected String getAdditionalDisabledComponents(File zendatraDir, File idcHome,
                                                     String ucmInstance) throws Exception {
        //  Read the components resultset from the idc home directory.
        File defComponentsFile =
            new File(idcHome, "data" + File.separator + "components" + File.separator + "idc" + ucmInstance +
                     "_components.hda");
        // Builds the same default-enabled set as getAdditionalEnabledComponents, from the same
        // file.
        List<Map<String, String>> defComponentList = BaseT2PPlugin.readResultSet(defComponentsFile, "Components");

        //  Populate list of default enabled components.
        List<String> defEnabledComponents = new Vector<String>();
        for (Map<String, String> component : defComponentList) {
            String status = component.get("status");

            if ((status != null) && status.equals("Enabled")) {
                String name = component.get("name");
                defEnabledComponents.add(name);
            }
        }

        //  Read the components resultset from the current idc instance.
        File componentsFile = new File(zendatraDir, "data" + File.separator + "components" + File.separator + "idc" +
                                       ucmInstance + "_components.hda");
        // Reads the instance's components, this time looking for those marked "Disabled".
        List<Map<String, String>> componentList = BaseT2PPlugin.readResultSet(componentsFile, "Components");

        //  Populate list of current disabled components.
        String additionalDisabledComponents = "";
        for (Map<String, String> component : componentList) {
            String status = component.get("status");

            // Only components that the instance marks "Disabled" and the defaults enable are
            // reported; a component disabled in both is not listed.
            if ((status != null) && status.equals("Disabled")) {
                String name = component.get("name");

                //  If this component was enabled by default add to output list.
                if (defEnabledComponents.contains(name)) {
                    if (additionalDisabledComponents.length() != 0) {
                        additionalDisabledComponents = additionalDisabledComponents + ",";
                    }
                    additionalDisabledComponents = additionalDisabledComponents + name;
                }
            }
        }

        // Stored by getInitMap under ADDITIONAL_DISABLED_COMPONENTS, a key that has no default in
        // getDefaultInitMap.
        return additionalDisabledComponents;
    }
}
