/*
 * Carries out the paste side of a move for one content-server instance. The public do* methods
 * wrap four phase methods, log any failure and rethrow it as FMWT2PPasteConfigException.
 * Validation records the target domain home, middleware home and archive path, and sets
 * m_isConfigured only when the move plan holds a component of m_movableComponentType; the three
 * later phases run only when that flag is set. Pre-paste builds m_initMap from the archived
 * init.cfg, a WebLogic-derived HTTP address and move-plan properties. Paste then either rewrites
 * an existing instance's cfg files (copy) or replaces the instance folder with a fresh
 * autoinstall.cfg (init), so the phases must run in that order.
 */
package oracle.ucm.t2p;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import oracle.as.t2p.sdk.model.bean.FMWT2PPasteBean;
import oracle.as.t2p.sdk.model.bean.PasteArgumentBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PPasteConfigException;
import oracle.as.t2p.sdk.model.interfaces.FMWT2PPasteConfig;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigGroup;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MoveDescriptor;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovePlan;
import oracle.as.t2p.sdk.util.T2PUtil;
import oracle.as.t2p.sdk.util.WLSUtil;
import oracle.ucm.t2p.resources.UcmT2PPluginResourceBundle;
import oracle.ucm.t2p.util.UcmT2PPluginLoggerUtil;

/**
 * Base class for the paste configuration of UCM instances.
 */
public abstract class BaseT2PPasteConfig extends FMWT2PPasteConfig
{
    /**
     * Set during validation from the target domain location. It is the base for the instance
     * folder, for the bootstrap file path and for values that start with DOMAIN_HOME_SUBSTITUTION.
     */
    protected File            m_domainHome   = null;
    /**
     * Set during validation from the target middleware home; values that start with
     * MW_HOME_SUBSTITUTION are resolved against it.
     */
    protected File            m_mwHome       = null;
    /**
     * Archive location from the paste arguments; init.cfg is extracted from it during pre-paste.
     */
    protected String          m_archivePath  = null;
    /**
     * True only after a validation that found the component in the move plan; pre-paste, paste and
     * post-paste are skipped while it is false.
     */
    protected boolean         m_isConfigured = false;
    /**
     * Keys whose values modifyInitMap treats as directory paths; only entries in this set are
     * rewritten.
     */
    protected Set<String>     m_pathAttributes;
    /**
     * Null until prePasteConfig builds it, so pasteConfig and getHttpServerAddress depend on
     * pre-paste having run first.
     */
    protected Map<String,String> m_initMap = null;
    
    protected String          m_pluginName;
    /**
     * Deployment names tried in array order against the domain; the first one the domain knows is
     * used.
     */
    protected String          m_appDeployedName[];
    /**
     * Instance folder name under <domain home>/ucm, also embedded in the bootstrap file name.
     */
    protected String          m_ucmInstance;
    /**
     * Folder inside the archive that init.cfg is extracted from.
     */
    protected String          m_archiveDir;
    /**
     * Matched case-insensitively against the children of the J2EEDomain component, and passed to
     * every log call as its component tag.
     */
    protected String          m_movableComponentType;
    /**
     * Keys written to autoinstall.cfg, in this order, by initInstance.
     */
    protected String          m_autoInstallProperties[];

    public BaseT2PPasteConfig()
    {
        // Starts from a clone of the shared BaseT2PPlugin.PATH_ATTRIBUTES, and modifyInitMap
        // consults only this field.
        m_pathAttributes = (Set<String>)BaseT2PPlugin.PATH_ATTRIBUTES.clone();
    }

    /**
     * Runs the paste config validation and logs its result.
     *
     * @param fmwT2PPasteBean a FMWT2PPasteBean object.
     * @throws FMWT2PPasteConfigException if the validation fails
     */
    public void doPasteConfigValidation(FMWT2PPasteBean fmwT2PPasteBean) throws FMWT2PPasteConfigException
    {
        // The start message is logged before validation, so it appears even when validation then
        // fails.
        UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100001_INFO, new Object[] { m_pluginName }, m_movableComponentType);
        try
        {
            pasteConfigValidation(fmwT2PPasteBean);
            // When the move plan has no matching component, a not-configured message is logged and
            // the three later do* methods do nothing.
            if (!m_isConfigured)
               UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100009_INFO, new Object[] { m_pluginName }, m_movableComponentType);
            return;
        }
        catch(Exception e)
        {
            // Every exception, checked or unchecked, is logged as severe with its localized
            // message and wrapped, so callers see only FMWT2PPasteConfigException with the
            // original as its cause.
            String msg = e.getLocalizedMessage();
            UcmT2PPluginLoggerUtil.logSevereMessage(msg, m_movableComponentType);
            throw new FMWT2PPasteConfigException(e);
        }  
    }
    
    /**
     * Runs the pre paste config if the component is configured.
     *
     * @param fmwT2PPasteBean a FMWT2PPasteBean object.
     * @throws FMWT2PPasteConfigException if the pre paste config fails
     */
    public void doPrePasteConfig(FMWT2PPasteBean fmwT2PPasteBean) throws FMWT2PPasteConfigException
    {
        try
        {
            // m_isConfigured stays false when validation was not run or found nothing, and then
            // this phase returns without any work or log entry.
            if (m_isConfigured)
                prePasteConfig(fmwT2PPasteBean);
            return;
        }
        catch(Exception e)
        {
            String msg = e.getLocalizedMessage();
            UcmT2PPluginLoggerUtil.logSevereMessage(msg, m_movableComponentType);
            throw new FMWT2PPasteConfigException(e);
        }
    }

    /**
     * Runs the paste config if the component is configured.
     *
     * @param fmwT2PPasteBean a FMWT2PPasteBean object.
     * @throws FMWT2PPasteConfigException if the paste config fails
     */
    public void doPasteConfig(FMWT2PPasteBean fmwT2PPasteBean)  throws FMWT2PPasteConfigException
    {
        try
        {
            // pasteConfig reads m_initMap, which only prePasteConfig fills, so doPrePasteConfig
            // must already have run when this flag is true.
            if (m_isConfigured)
                pasteConfig(fmwT2PPasteBean);
            return;
        }
        catch(Exception e)
        {
            String msg = e.getLocalizedMessage();
            UcmT2PPluginLoggerUtil.logSevereMessage(msg, m_movableComponentType);
            throw new FMWT2PPasteConfigException(e);
        }
    }

    /**
     * Runs the post paste config if the component is configured and logs its completion.
     *
     * @param fmwT2PPasteBean a FMWT2PPasteBean object.
     * @throws FMWT2PPasteConfigException if the post paste config fails
     */
    public void doPostPasteConfig(FMWT2PPasteBean fmwT2PPasteBean) throws FMWT2PPasteConfigException
    {
        try
        {
            if (m_isConfigured)
            {
                postPasteConfig(fmwT2PPasteBean);
                // The completion message is logged only when the component is configured and
                // postPasteConfig returned normally.
                UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100002_INFO, new Object[] { m_pluginName }, m_movableComponentType);
            }
            return;
        }
        catch(Exception e)
        {
            String msg = e.getLocalizedMessage();
            UcmT2PPluginLoggerUtil.logSevereMessage(msg, m_movableComponentType);
            throw new FMWT2PPasteConfigException(e);
        }
    }
    
    /**
     * Paste config validation. The base class method:
     * - Gets domain and middleware home paths
     * - Gets archive path
     * - Determines if a corresponding MovableComponent exists
     *
     * @param fmwT2PPasteBean a FMWT2PPasteBean object.
     * @throws Exception if an error occurs
     */
    protected void pasteConfigValidation(FMWT2PPasteBean fmwT2PPasteBean)  throws Exception
    {
        PasteArgumentBean pasteArgs = fmwT2PPasteBean.getPasteArgumentBean();
        String domainHomePath = pasteArgs.getTargetDomainLocation();
        // new File does not check that the folder exists, and a null location throws
        // NullPointerException, which doPasteConfigValidation logs and wraps.
        m_domainHome = new File(domainHomePath);

        String mwHomePath = pasteArgs.getTargetMiddlewareHome();
        m_mwHome = new File(mwHomePath);

        m_archivePath = pasteArgs.getArchiveLocation();
        MovableComponent movableComponent = getMovableComponent(fmwT2PPasteBean, m_movableComponentType);
        // The flag is recomputed on every validation, so a second call with a plan lacking the
        // component turns the later phases off again.
        m_isConfigured = (movableComponent!=null);
    }
    
    /**
     * Pre paste config. The base class method:
     * - Loads init.cfg into a Map, substituting some values
     * - Loads additional properties and modify the map
     * 
     * @param fmwT2PPasteBean a FMWT2PPasteBean object.
     * @throws Exception if an error occurs
     */
    protected void prePasteConfig(FMWT2PPasteBean fmwT2PPasteBean)  throws Exception
    {
        // Load init.cfg into a Map, substituting some values
        File initFile = new File(System.getProperty("java.io.tmpdir"), "init.cfg");
        // init.cfg is extracted from m_archiveDir in the archive into the temporary directory that
        // initFile names, and loadConfig then reads it from there.
        extractFileFromRepository(m_archivePath, m_archiveDir, "init.cfg", initFile.getParent());
        m_initMap = BaseT2PPlugin.loadConfig(initFile);
        // The temporary copy is removed as soon as it has been parsed; the result of delete is not
        // checked.
        initFile.delete();

        // IDC_COMMAND_SERVER_HOST
        String idcCommandServerHost = "localhost";
        // This overrides any value from init.cfg, but a move-descriptor or config-group property
        // of the same name loaded below replaces it again.
        m_initMap.put(BaseT2PPlugin.IDC_COMMAND_SERVER_HOST, idcCommandServerHost);
        
        // HTTP_SERVER_ADDRESS
        String httpServerAddress = getHttpServerAddress(fmwT2PPasteBean, m_appDeployedName);
        // getHttpServerAddress reads USE_SSL from m_initMap, so it must run after loadConfig. At
        // this point the map holds only init.cfg values, and a USE_SSL set in the move plan does
        // not affect the address chosen here.
        m_initMap.put(BaseT2PPlugin.HTTP_SERVER_ADDRESS, httpServerAddress);

        // Load additional properties and modify the map
        MovableComponent movableComponent = getMovableComponent(fmwT2PPasteBean, m_movableComponentType);
        // doPrePasteConfig calls this method only when validation found the component, so this
        // repeated lookup is expected to return it again.
        MoveDescriptor moveDescriptor = movableComponent.getMoveDescriptor();    
        // Descriptor properties replace same-named init.cfg entries, including MOVE_TYPE, so the
        // move plan decides the move type when it sets one.
        loadProperties(moveDescriptor, m_initMap);
        String moveType = m_initMap.get(BaseT2PPlugin.MOVE_TYPE);
        // Both types are compared case-insensitively. The matching config group is layered on
        // last, and only then are paths resolved. Any other move type leaves the map unresolved,
        // and pasteConfig then throws.
        if( BaseT2PPlugin.MOVE_TYPE_COPY.equalsIgnoreCase(moveType) )
        {
            // getConfigGroup returns null when the descriptor has no group of this type, so the
            // descriptor is expected to hold one for the chosen move type.
            ConfigGroup configGroup = getConfigGroup(moveDescriptor, BaseT2PPlugin.MOVE_TYPE_COPY);
            loadProperties(configGroup, m_initMap);
            // Paths are resolved after all three layers are merged, so substitution prefixes
            // coming from any source are expanded.
            modifyInitMap(m_initMap);
        }
        else if( BaseT2PPlugin.MOVE_TYPE_INIT.equalsIgnoreCase(moveType) )
        {
            ConfigGroup configGroup = getConfigGroup(moveDescriptor, BaseT2PPlugin.MOVE_TYPE_INIT);
            loadProperties(configGroup, m_initMap);
            modifyInitMap(m_initMap);
        }      
    }
    
    /**
     * Paste Config.
     *
     * @param fmwT2PPasteBean a FMWT2PPasteBean object.
     */
    protected void pasteConfig(FMWT2PPasteBean fmwT2PPasteBean)  throws Exception
    {
        // A missing MOVE_TYPE gives null, which matches neither type because
        // equalsIgnoreCase(null) is false, and so reaches the exception below.
        String moveType = m_initMap.get(BaseT2PPlugin.MOVE_TYPE);
        if( BaseT2PPlugin.MOVE_TYPE_COPY.equalsIgnoreCase(moveType) )
        {
            copyInstance(m_initMap);
        }
        else if( BaseT2PPlugin.MOVE_TYPE_INIT.equalsIgnoreCase(moveType) )
        {
            initInstance(m_initMap);
        }
        else
        {
            throw new Exception("Unknown move type");
        }
    }

    /**
     * Post Paste Config.
     *
     * @param fmwT2PPasteBean a FMWT2PPasteBean object.
     * @throws Exception if an error occurs
     */
    protected void postPasteConfig(FMWT2PPasteBean fmwT2PPasteBean)  throws Exception
    {
    	// Do nothing
    }
    
    /**
     * Modify the map from init.cfg. The base class will modify paths from init.cfg
     * based on current domain and middleware home.
     * 
     * @param initMap
     * @throws Exception if an error occurs
     */
    protected void modifyInitMap(Map<String,String> initMap) throws Exception
    {
        // put is called only for keys already in the map, so only values change while the key set
        // is being iterated.
        Set<String> keys = initMap.keySet();
        for(String key:keys)
        {
            if( !m_pathAttributes.contains(key) )
                continue;
            String value = initMap.get(key);
            // Null or empty path values are left as they are and get no trailing separator.
            if( value==null || value.equals("") )
                continue;
            // Example: with m_domainHome /d1 and a value of DOMAIN_HOME_SUBSTITUTION followed by
            // "ucm/cs/", the remainder "ucm/cs/" becomes File /d1/ucm/cs. File drops the trailing
            // separator, so exactly one is appended, giving "/d1/ucm/cs/".
            if( value.startsWith(BaseT2PPlugin.DOMAIN_HOME_SUBSTITUTION) )
            {
                value = value.substring(BaseT2PPlugin.DOMAIN_HOME_SUBSTITUTION.length());
                value = new File(m_domainHome, value).getAbsolutePath() + File.separator;
                initMap.put(key, value);
            }
            else if( value.startsWith(BaseT2PPlugin.MW_HOME_SUBSTITUTION) )
            {
                value = value.substring(BaseT2PPlugin.MW_HOME_SUBSTITUTION.length());
                // Same resolution as the domain-home case, but against m_mwHome; the result is
                // absolute and ends with exactly one separator.
                value = new File(m_mwHome, value).getAbsolutePath() + File.separator;
                initMap.put(key, value);                
            }
            else if( !value.endsWith(File.separator) )
            {
                value = value+File.separator;
                initMap.put(key, value); 
            }
        }
    }

    /**
     * Copy an instance.  The base class methods
     * - Delete the bootstrap file
     * - Update the zendatra.cfg file
     * - Update config.cfg file
     * - Rename publish folder
     * - Rename trace folder
     *
     * @param initMap the init map
     * @throws Exception if an error occurs
     */
    protected void copyInstance(Map<String,String> initMap) throws Exception
    {
    	// Delete the bootstrap file
    	deleteBootstrapCfg(m_domainHome, m_ucmInstance);
    	
        // Update the zendatra.cfg file
        File zendatraCfg = new File(m_domainHome, 
        		"ucm"+File.separator+m_ucmInstance+File.separator+"bin"+File.separator+"zendatra.cfg");
        // updateCfgFile rewrites only keys already present in zendatra.cfg that also appear in
        // initMap; map entries missing from the file are not added.
        updateCfgFile(zendatraCfg, initMap);

        // Update config.cfg file
        File configCfg = new File(m_domainHome, 
        		"ucm"+File.separator+m_ucmInstance+File.separator+"config"+File.separator+"config.cfg");
        // config.cfg under <domain home>/ucm/<instance>/config gets the same in-place update as
        // zendatra.cfg.
        updateCfgFile(configCfg, initMap);

        // Rename publish folder
        String zendatraDirPath = initMap.get(BaseT2PPlugin.ZENDATRA_DIR);
        // A missing ZENDATRA_DIR entry gives null here, and new File(null) throws
        // NullPointerException.
        File zendatraDir = new File(zendatraDirPath);
        File publishDir = new File(zendatraDir, "data"+File.separator+"publish");
        // The publish folder is first renamed to the first free sibling name and then deleted
        // recursively. Example: if publish_001 exists and publish_002 does not, publish becomes
        // publish_002 and that folder is removed.
        if( publishDir.exists() )
        {
        	File backup = null;
        	for(int i=1; i<100;i++)
        	{
        		// "%1$s_%2$03d" pads the counter to three digits, so i=1 gives "publish_001" and
        		// i=12 gives "publish_012".
        		String backupName = String.format("%1$s_%2$03d",  "publish", i);
        		backup = new File(publishDir.getParentFile(), backupName);
        		if( !backup.exists() )
        		{
        			publishDir.renameTo(backup);
        			break;
        		}
        	}
        	deleteDir(backup);
        }

        // Rename trace folder
        File traceDir = new File(zendatraDir, "data"+File.separator+"trace");
        // The trace folder is handled exactly like publish, with names trace_001 to trace_099.
        if( traceDir.exists() )
        {
        	File backup = null;
        	for(int i=1; i<100;i++)
        	{
        		String backupName = String.format("%1$s_%2$03d",  "trace", i);
        		backup = new File(traceDir.getParentFile(), backupName);
        		if( !backup.exists() )
        		{
        			traceDir.renameTo(backup);
        			break;
        		}
        	}
        	deleteDir(backup);
        }
    }
    
    /**
     * Init an instance.  The base class method:
     * - Delete the bootstrap file
     * - Rename any existing instance
     * - Create cfg file
     *
     * @param initMap the init map
     * @throws Exception if an error occurs
     */
    protected void initInstance(Map<String,String> initMap) throws Exception
    {
        // Delete the bootstrap file
        File domainHome = new File(m_domainHome, 
        		"ucm"+File.separator+m_ucmInstance);
        // The local domainHome holds the instance folder <m_domainHome>/ucm/<m_ucmInstance>, not
        // the domain home. After the bootstrap file is deleted, clearOldInstance renames and
        // removes any existing instance folder, and createAutoInstallFile then writes
        // bin/autoinstall.cfg into a newly created folder of that name.
        deleteBootstrapCfg(m_domainHome, m_ucmInstance);
        
        // Rename any existing instance
        clearOldInstance(domainHome);
        
        // Create cfg file
        createAutoInstallFile(domainHome, m_autoInstallProperties, initMap);
    }
    
    /**
     * Get a movable component from MovePlan
     * 
     * @param fmwT2PPasteBean FMWT2PPasteBean object.
     * @param type type of the movable component
     * @return A MovableComponent object
     */
    protected MovableComponent getMovableComponent(FMWT2PPasteBean fmwT2PPasteBean, String type)
    {
        MovableComponent ucmComponent = null;
        MovePlan movePlan = fmwT2PPasteBean.getMovePlan();
        // Null is returned when there is no plan, no top component, a top component that is not a
        // J2EEDomain, or no children, so callers treat null as "not configured".
        if( movePlan==null )
           return null;

        MovableComponent topComponent = movePlan.getMovableComponent();
        if (topComponent == null || !topComponent.getComponentType().equalsIgnoreCase("J2EEDomain"))
            return null;

        List<MovableComponent> components = topComponent.getMovableComponent();
        if( components==null )
            return null;

        // Only the direct children of the domain component are searched, and the first child whose
        // type matches case-insensitively is returned.
        for(MovableComponent component : components)
        {
            if( component.getComponentType().equalsIgnoreCase(type) )
            {
                ucmComponent = component;
                break;
            }
        }
      
        return ucmComponent;
    }

    /**
     * Load all properties in the move descriptor into a map.
     *
     * @param descriptor the MoveDescriptor object
     * @param propertyMap the property map
     */
    protected void loadProperties(MoveDescriptor descriptor, Map<String,String> propertyMap)
    {
        List<ConfigProperty> properties = descriptor.getConfigProperty();
        for(ConfigProperty property : properties)
        {
            // Properties overwrite same-named map entries in list order, so a later duplicate
            // wins; keys not named in the descriptor are kept.
            propertyMap.put(property.getName(), property.getValue());
        }
    }
    
    /**
     * Get configuration group from the move descriptor of the movable component
     *
     * @param descriptor the MoveDescriptor object
     * @param type the type of the configuration group
     * @return the ConfigGroup object
     */
    protected ConfigGroup getConfigGroup(MoveDescriptor descriptor, String type)
    {
        List<ConfigGroup> groups = descriptor.getConfigGroup();
        for(ConfigGroup group : groups)
        {
            // The first group whose type matches case-insensitively is returned, and null when
            // none matches.
            if( group.getType().equalsIgnoreCase(type) )
            {
            	return group;
            }
        } 
        return null;
    }

    /**
     * Load all properties in a configuration group into a map.
     *
     * @param group the ConfigGroup object
     * @param propertyMap the property map
     */
    protected void loadProperties(ConfigGroup group, Map<String,String> propertyMap)
    {
        List<ConfigProperty> properties = group.getConfigProperty();
        for(ConfigProperty property : properties)
        {
            // Group properties overwrite entries from init.cfg and the descriptor, because
            // prePasteConfig loads this layer last.
            propertyMap.put(property.getName(), property.getValue());
        }
    }
    
    /**
     * Create a auto install file
     *
     * @param zendatraDir the instance folder
     * @param properties a list of properties to generate, in the order
     * @param initMap a map to get values for the properties
     * @returns the auto install file
     * @throws Exception if an error occurs
     */
    protected File createAutoInstallFile(File zendatraDir, String properties[], Map<String,String> initMap) throws Exception
    {
        File binDir = new File(zendatraDir, "bin");
        // bin is created under the instance folder together with any missing parents; the mkdirs
        // result is not checked. The FileWriter below then truncates any existing autoinstall.cfg.
        binDir.mkdirs();
        File autoInstall = new File(binDir, "autoinstall.cfg");
        FileWriter writer = new FileWriter(autoInstall);
        // Lines follow the order of the properties array, and keys that are missing or empty in
        // initMap are left out.
        for(String property : properties)
        {
            String value = initMap.get(property);
            if( value==null||value.equals("") )
                continue;
            if(BaseT2PPlugin.HTTP_SERVER_ADDRESS.equals(property))
            {
                // The address is split at its last colon. Example: "fe80::1:16200" gives host
                // "fe80::1" and port "16200", and if T2PUtil.isIPV6IPAddress accepts that host the
                // value becomes "[fe80::1]:16200". A value without a colon is written unchanged.
                int index = value.lastIndexOf(":");
                String iPAddress = "";
                String port = "";
                if (index != -1)
                {
                    iPAddress = value.substring(0,index);
                    port = value.substring(index + 1, value.length());
                    if (T2PUtil.isIPV6IPAddress(iPAddress))
                    {
                        value = "[" + iPAddress + "]" + ":" + port;
                    }
                }

            }
            writer.write(property+"="+value+"\n");
        }
        // The completion flag is always the last line, written after every listed property.
        writer.write(BaseT2PPlugin.AUTO_INSTALL_COMPLETE+"=true\n");
        writer.close();
        return autoInstall;
    }
    
    /**
     * Update zendatra.cfg or config.cfg file 
     *
     * @param cfgFile cfg file under update
     * @param map a map to get values for the properties
     * @throws Exception if an error occurs
     */
	protected void updateCfgFile(File cfgFile, Map<String,String> map) throws Exception
    {
        // The whole file is buffered in memory first, because the same file is reopened below with
        // FileOutputStream, which truncates it.
        FileInputStream in = new FileInputStream(cfgFile);     	
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		byte[] buffer = new byte[4096];
		int b = in.read(buffer);
		while (b > 0)
		{
			out.write(buffer, 0, b);
			b = in.read(buffer);
		}
		in.close();
		byte data[] = out.toByteArray();
		out.close();

		Charset defCharset = Charset.defaultCharset();
		String charset = defCharset.name();
		// "UTF-8" is mapped to its alias "UTF8", and both are names Java accepts. This charset is
		// used for writing only when the file has no charset header.
		charset = charset.equals("UTF-8")?"UTF8":charset;
		// This first decode uses the platform default charset only to inspect the header line.
		InputStreamReader input = new InputStreamReader(new ByteArrayInputStream(data));
        BufferedReader reader = new BufferedReader(input);
        OutputStreamWriter output = null;
        BufferedWriter writer = null;
        
		String line = reader.readLine();
		// The header is an optional byte-order mark followed by <?cfg jcharset="..."?>. Example:
		// for <?cfg jcharset="UTF8"?>, i and j are the two quote positions and charset becomes
		// "UTF8".
		if (line != null && line.matches("^\\ufeff?<\\?cfg\\s+jcharset\\s*=\\s*\".*\"\\s*\\?>\\s*$"))
		{
			int i = line.indexOf ('\"');
			int j = line.indexOf ('\"', i+1);
			charset = line.substring(i+1,j);
			reader.close ();
			
			// The buffered bytes are decoded again with the declared charset, and the file is
			// written back in that same charset with its header line copied first.
			input = new InputStreamReader(new ByteArrayInputStream(data), charset);
	        reader = new BufferedReader(input);
	        output = new OutputStreamWriter(new FileOutputStream(cfgFile), charset);
	        writer = new BufferedWriter(output);

			// write out the <?cfg ... ?> line
			line = reader.readLine ();
			writer.write (line);
			writer.newLine ();

			// get line for next loop
			line = reader.readLine ();
		}
		else
		{
	        output = new OutputStreamWriter(new FileOutputStream(cfgFile), charset);
	        writer = new BufferedWriter(output);
		}

		// Lines are copied one by one. Lines starting with # are untouched, and a key=value line
		// whose trimmed key is in the map becomes key=<escaped map value>, losing its original
		// spacing around the equals sign.
		while (line != null)
		{
			// exclude commented out lines for this pass
			if (!line.startsWith("#"))
			{
				int i = line.indexOf("="); 
				// i > 0 skips lines without an equals sign and lines that start with one.
				if ( i > 0 )
				{
					String property = line.substring(0, i).trim();
					if( map.containsKey(property) )
					{
						String value = map.get(property);
						value = BaseT2PPlugin.encodeLiteralStringEscapeSequence(value);
						line = property + "=" + value;
					}
				}
			}
			
			writer.write(line);
	        // newLine writes the platform line separator, so the rewritten file can end up with
	        // different line endings than the original.
	        writer.newLine();
			
			line = reader.readLine();
		}

        reader.close();
        writer.flush();
        writer.close();
    }
	
    /**
     * Update localData section of a commonconfig.hda file
     *
     * @param hdaFile hda file under update
     * @param map a map to get values for the properties
     * @throws Exception if an error occurs
     */
    protected void updateLocalData(File hdaFile, Map<String,String> map) throws Exception
    {   
        // The file is buffered in memory for the same reason as in updateCfgFile: the output
        // stream below truncates it.
        FileInputStream in = new FileInputStream(hdaFile);     	
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		byte[] buffer = new byte[4096];
		int b = in.read(buffer);
		while (b > 0)
		{
			out.write(buffer, 0, b);
			b = in.read(buffer);
		}
		in.close();
		byte data[] = out.toByteArray();
		out.close();

		Charset defCharset = Charset.defaultCharset();
		String charset = defCharset.name();
		charset = charset.equals("UTF-8")?"UTF8":charset;
		InputStreamReader input = new InputStreamReader(new ByteArrayInputStream(data));
        BufferedReader reader = new BufferedReader(input);
        OutputStreamWriter output = null;
        BufferedWriter writer = null;
                
        String line = reader.readLine();
		// The header is <?hda ... jcharset="..." ...?>, and at least one attribute or whitespace
		// must come before jcharset.
		if (line != null && line.matches("^\\ufeff?<\\?hda\\s+.*\\sjcharset\\s*=\\s*\".*\"\\.*\\?>\\s*$"))
		{
			// The search starts at "jcharset", so quoted attribute values earlier in the header
			// are not taken as the charset.
			int p = line.indexOf ("jcharset");
			int i = line.indexOf ('\"', p);
			int j = line.indexOf ('\"', i+1);
			charset = line.substring(i+1,j);
			reader.close ();
			
			input = new InputStreamReader(new ByteArrayInputStream(data), charset);
	        reader = new BufferedReader(input);
	        output = new OutputStreamWriter(new FileOutputStream(hdaFile), charset);
	        writer = new BufferedWriter(output);

			// write out the <?hda ... ?> line
			line = reader.readLine ();
			writer.write (line);
			writer.newLine ();

			// get line for next loop
			line = reader.readLine ();
		}
		else
		{
	        output = new OutputStreamWriter(new FileOutputStream(hdaFile), charset);
	        writer = new BufferedWriter(output);
		}
		
		// Only properties between an "@Properties LocalData" line and the next "@end" line are
		// replaced. Other sections, including other @Properties sections, are copied unchanged,
		// and values are written without escape encoding.
		while (line != null)
		{			    	
	    	if (line.startsWith("@Properties"))
	    	{
	    		// check for @Properties LocalData
		    	String name = line.substring("@Properties".length());
		        // Surrounding spaces are trimmed, so "@Properties LocalData" with any spacing
		        // after the tag starts the section.
		        if (name.trim().equals ("LocalData"))
		        {
					writer.write (line);
			        writer.newLine();
		        								
					line = reader.readLine ();
					// When "@end" is reached the inner loop stops without writing it, and the
					// outer loop writes that line next.
					while (line != null && !line.trim().equals ("@end"))
					{
						// update the property
						if (!line.startsWith("#"))
						{
							int i = line.indexOf("="); 
							if ( i > 0 )
							{
								String property = line.substring(0, i).trim();
								if( map.containsKey(property) )
									line = property + "=" + map.get(property);
							}
						}	    								
						writer.write (line);
						writer.newLine();
						
						// get line for the next loop
						line = reader.readLine ();
					} // while @end
	    		} // if LocalData
			} // if @Properties
							
			// write out the current line
			writer.write (line);
	        // Every line outside LocalData, and the closing "@end", is written through here.
	        writer.newLine();
			
			// get line for next loop
			line = reader.readLine();
			
		} // while eof
		
        reader.close();
        writer.flush();
        writer.close();
    }

    /**
     * Delete bootstrap cfg file
     *
     * @param domainHome oracle domain folder
     * @param ucmInstance ucm instance name
     */
    protected void deleteBootstrapCfg(File domainHome, String ucmInstance)
    {
        // Example: for instance "cs" the file is <domain
        // home>/config/fmwconfig/ucm_cs_bin_zendatra.bootstrap.cfg. A missing file is not an
        // error, and the delete result is ignored.
        File bootstrapCfg = new File(domainHome, "config"+File.separator+"fmwconfig"+File.separator+"ucm_"+ucmInstance+"_bin_zendatra.bootstrap.cfg");
        if (bootstrapCfg.exists())
        	bootstrapCfg.delete();
    }
    
    /**
     * Rename an existing instance folder to a backup name and delete it
     *
     * @param zendatraDir the zendatra directory
     * @throws Exception if an error occurs
     */
    protected void clearOldInstance(File zendatraDir) throws Exception
    {
        // Find a name for the old instance
    	if( !zendatraDir.exists() )
    		return;
    	
        // Example: folder "cs" is renamed to the first free name among "cs_001" to "cs_099" in the
        // same parent, and then deleted.
        String name = zendatraDir.getName();
    	File backup = null;
    	for(int i=1; i<100;i++)
    	{
    		String backupName = String.format("%1$s_%2$03d",  name, i);
    		backup = new File(zendatraDir.getParentFile(), backupName);
    		if( !backup.exists() )
    		{
    			if( !zendatraDir.renameTo(backup) )
    				throw new Exception("Unable to rename " + zendatraDir.getAbsolutePath() + " to " + backup.getAbsolutePath());
    			break;
    		}
    	}   
    	
    	// Delete the old instance folder
    	this.deleteDir(backup);
    }
    
    /**
     * Delete a folder
     *
     * @param file the folder
     */
    protected void deleteDir(File file)
    {
    	// Deletion is depth-first, because File.delete removes only empty directories, so contents
    	// must go before their folder.
    	if( file.isDirectory() )
    	{
        	File[] entries = file.listFiles();
        	for(File entry : entries)
        	{
        		deleteDir(entry);
        	}
    	}
    	file.delete();
    }
    
	protected String getServer(FMWT2PPasteBean fmwT2PPasteBean, String[] appName)  throws Exception
	{
		String server = null;

		// Connect to weblogic to get server information
        PasteArgumentBean pasteArgs = fmwT2PPasteBean.getPasteArgumentBean();
        // Connects to the WebLogic runtime MBean server on the domain host and port with the admin
        // user and password file from the paste arguments.
        MBeanServerConnection mbServer = WLSUtil.getRunTimeMBeanServerConnection(pasteArgs.getDomainHostname(),
        		pasteArgs.getDomainPort(),
        		pasteArgs.getDomainAdminUsername(),
        		pasteArgs.getDomainPasswordFile());
    
        ObjectName domainRuntime = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
        // DomainConfiguration of the domain runtime service names the domain configuration MBean,
        // on which lookupAppDeployment is invoked.
        ObjectName domainConfig = (ObjectName) mbServer.getAttribute(domainRuntime, "DomainConfiguration");
        
        // Locate the application
        ObjectName  appDeployment = null;
        // Names are tried in array order until the domain returns a deployment for one of them.
        for(int i=0; i<appName.length; i++)
        {
            appDeployment = (ObjectName)mbServer.invoke(domainConfig,
                    "lookupAppDeployment", 
                    new Object[] { appName[i] },
                    new String[] { "java.lang.String" });
            if (appDeployment != null)
                break;
        }

        // Determine its targets: server or cluster
        ObjectName[] targets = (ObjectName[])mbServer.getAttribute(appDeployment, "Targets");
        if (targets!=null && targets.length>0)
        {
        	List<String> targetNames = new Vector<String>();
            for (int i=0; i<targets.length; i++)
            {
            	String targetName = (String)mbServer.getAttribute(targets[i], "Name");
            	UcmT2PPluginLoggerUtil.logTraceId(UcmT2PPluginResourceBundle.UCM_101002_TRC, new Object[] { targetName }, m_movableComponentType);
            	
            	// A target can be a server or a cluster. A server is added by name, and a cluster
            	// is expanded into the names of its member servers.
            	if( mbServer.isInstanceOf(targets[i], "weblogic.management.configuration.ServerMBean") ) // server
            	{
            		targetNames.add(targetName);
            	}
            	if( mbServer.isInstanceOf(targets[i], "weblogic.management.configuration.ClusterMBean") ) // cluster
            	{
            		ObjectName[] servers = (ObjectName[])mbServer.getAttribute(targets[i], "Servers");
                    if (servers!=null && servers.length>0)
                    {
                        for(int j=0; j<servers.length; j++)
                        {
                        	String serverName = (String)mbServer.getAttribute(servers[j], "Name");
                        	UcmT2PPluginLoggerUtil.logTraceId(UcmT2PPluginResourceBundle.UCM_101002_TRC, new Object[] { serverName }, m_movableComponentType);
                        	targetNames.add(serverName);
                        }
                    }
            	}
            }
            
            String[] sortedNames = targetNames.toArray(new String[0]);
            // Sorting makes the choice repeatable. Example: a cluster target with members ms2 and
            // ms1 gives ["ms1", "ms2"], so "ms1" is returned. With no targets the result is null.
            Arrays.sort(sortedNames);
            server = sortedNames[0];
        }
        
		return server;    		
	}
	
	protected String getHttpServerAddress(FMWT2PPasteBean fmwT2PPasteBean, String[] appName)  throws Exception
	{
		Integer httpPort = null;
		Integer httpsPort = null;
		
		// Find if the content server uses SSL
		boolean useSSL = false;
		String useSSLValue = m_initMap.get(BaseT2PPlugin.USE_SSL);
		// "true" and "yes" count as SSL in any letter case, as does exactly "1"; anything else,
		// including a missing key, means plain HTTP.
		if( useSSLValue!=null && (useSSLValue.equalsIgnoreCase("true") || useSSLValue.equals("1") || useSSLValue.equalsIgnoreCase("yes") ))
			useSSL = true;
		
		// Connect to weblogic to get http information
        PasteArgumentBean pasteArgs = fmwT2PPasteBean.getPasteArgumentBean();
        MBeanServerConnection mbServer = WLSUtil.getRunTimeMBeanServerConnection(pasteArgs.getDomainHostname(),
        		pasteArgs.getDomainPort(),
        		pasteArgs.getDomainAdminUsername(),
        		pasteArgs.getDomainPasswordFile());
    
        ObjectName domainRuntime = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
        ObjectName domainConfig = (ObjectName) mbServer.getAttribute(domainRuntime, "DomainConfiguration");
        
        // Locate the application
        ObjectName  appDeployment = null;
        for(int i=0; i<appName.length; i++)
        {
            appDeployment = (ObjectName)mbServer.invoke(domainConfig,
                    "lookupAppDeployment", 
                    new Object[] { appName[i] },
                    new String[] { "java.lang.String" });
            if (appDeployment != null)
                break;
        }

        // Determine its targets: server or cluster
        ObjectName[] targets = (ObjectName[])mbServer.getAttribute(appDeployment, "Targets");
        // Without targets the method goes straight to the fallback guess at the end.
        if (targets!=null && targets.length>0)
        {        	
        	// First loop: find HttpServerAddress from cluster's frontend information
            for (int i=0; i<targets.length; i++)
            {
            	// The first cluster with a non-empty frontend host and a non-zero port of the
            	// required kind wins. A cluster that has a host but a zero port of that kind is
            	// passed over.
            	if( mbServer.isInstanceOf(targets[i], "weblogic.management.configuration.ClusterMBean") ) // cluster
            	{
            		String frontendHost = (String)mbServer.getAttribute(targets[i], "FrontendHost");
            		Integer frontendHttpPort = (Integer)mbServer.getAttribute(targets[i], "FrontendHTTPPort");
        			Integer frontendHttpsPort = (Integer)mbServer.getAttribute(targets[i], "FrontendHTTPSPort");
                	if( frontendHost!=null && frontendHost.equals("") == false )
                	{
            			if( useSSL )
            			{
                    		if( frontendHttpsPort!=null && frontendHttpsPort.intValue()!=0 )
                    		{
                    			return formatHttpServerAddress(frontendHost, frontendHttpsPort);
                    		}
            			}
            			else
            			{
                    		if( frontendHttpPort!=null && frontendHttpPort.intValue()!=0 )
                    		{
                    			return formatHttpServerAddress(frontendHost, frontendHttpPort);
                    		}               				
            			}
                	}            		
            	}
            }

        	// Second loop: find HttpServerAddress from server's frontend information
            for (int i=0; i<targets.length; i++)
            {
            	if( mbServer.isInstanceOf(targets[i], "weblogic.management.configuration.ServerMBean") ) // server
            	{
            		// A server's frontend settings are read from its WebServer MBean, not from the
            		// server MBean itself.
            		ObjectName webServerMBean = (ObjectName)mbServer.getAttribute(targets[i], "WebServer");
                    String frontendHost = (String)mbServer.getAttribute(webServerMBean, "FrontendHost");
            		Integer frontendHttpPort = (Integer)mbServer.getAttribute(webServerMBean, "FrontendHTTPPort");
        			Integer frontendHttpsPort = (Integer)mbServer.getAttribute(webServerMBean, "FrontendHTTPSPort");
                	if( frontendHost!=null && frontendHost.equals("") == false )
                	{
            			if( useSSL )
            			{
                    		if( frontendHttpsPort!=null && frontendHttpsPort.intValue()!=0 )
                    		{
                    			return formatHttpServerAddress(frontendHost, frontendHttpsPort);
                    		}
            			}
            			else
            			{
                    		if( frontendHttpPort!=null && frontendHttpPort.intValue()!=0 )
                    		{
                    			return formatHttpServerAddress(frontendHost, frontendHttpPort);
                    		}               				
            			}
                	}            		
            	}            	
            }
            
        	// Third loop: find HttpServerAddress from server's listen address/port and ssl port.
            for (int i=0; i<targets.length; i++)
            {
            	if( mbServer.isInstanceOf(targets[i], "weblogic.management.configuration.ServerMBean") ) // server
            	{
            		String listenAddress = (String)mbServer.getAttribute(targets[i], "ListenAddress");
            		Integer listenPort = (Integer)mbServer.getAttribute(targets[i], "ListenPort");
                	// The first non-zero listen and SSL ports from any server are remembered for
                	// the fallback, even for servers whose listen address is empty. Example: a
                	// server with an empty address and port 9001 returns nothing here, so the
                	// final result is <domain host>:9001.
                	if( httpPort==null && listenPort!=null && listenPort.intValue()!=0 )
                	{
                		httpPort = listenPort;
                	}
                	
                    ObjectName sslMBean = (ObjectName)mbServer.getAttribute(targets[i], "SSL");
                    Integer sslListenPort = (Integer)mbServer.getAttribute(sslMBean, "ListenPort");
                	if( httpsPort==null && sslListenPort!=null && sslListenPort.intValue()!=0 )
                	{
                		httpsPort = sslListenPort;
                	}
                	
                	if( listenAddress!=null && listenAddress.equals("") == false )
                	{
            			if( useSSL )
            			{
                    		if( sslListenPort!=null && sslListenPort.intValue()!=0 )
                    		{
                    			return formatHttpServerAddress(listenAddress, sslListenPort);
                    		}
            			}
            			else
            			{
                    		if( listenPort!=null && listenPort.intValue()!=0 )
                    		{
                    			return formatHttpServerAddress(listenAddress, listenPort);
                    		}
            			}
                	}
            	} // if server
            } // for
        } // if targets

        // There is no HttpServerAddress found yet, make the best guess
        String hostname = pasteArgs.getDomainHostname();
        // The fixed ports 16200 and 16201 are used only when no targeted server reported a
        // non-zero port of that kind.
        if( httpPort==null )
        	httpPort = new Integer(16200);
        if( httpsPort==null )
        	httpsPort = new Integer(16201);
        
        if( useSSL )
        {
    		// The fallback host is always the domain host from the paste arguments.
    		return formatHttpServerAddress(hostname, httpsPort);       	
        }
        else
        {
    		return formatHttpServerAddress(hostname, httpPort);       	
        }        
	}
	
	protected String formatHttpServerAddress(String host, Integer port) 
	{
        // "localhost" in any letter case is replaced by the local machine's host name, and if that
        // lookup fails the value stays "localhost".
        if (host.equalsIgnoreCase("localhost"))
        {
            // Replace localhost with machine host name.
            try
            {
                InetAddress hostAddress = InetAddress.getLocalHost();
                host = hostAddress.getHostName();
            }
            catch(UnknownHostException e)
            {
                // ignore
            }
        }
        
        // format the http server address
        if( port.intValue()==80 )
            return host;
        else
            return host + ":" + port;
    }

    public static Object idcVersionInfo(Object arg)
    {
        // Ignores arg and always returns the same constant string.
        return "releaseInfo=dev,releaseRevision=$Rev: 130899 $";
    }
}
