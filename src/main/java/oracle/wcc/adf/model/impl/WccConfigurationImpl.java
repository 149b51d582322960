/*
 * Builds one shared, read-only set of settings from the string map that WccAdfConfigElement
 * supplies. It checks the required entries, fills in defaults for optional ones, reduces the
 * application URL to scheme, host and port, and splits comma lists into arrays. It also creates
 * one WccInstanceConfigurationImpl per configured connection, stored by name. getWccConfiguration
 * builds the object once under a lock and hands the same object to every caller. The getters only
 * return values fixed at construction, and getWccInstanceConfiguration rejects instance names it
 * does not know.
 */
package oracle.wcc.adf.model.impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import oracle.i18n.text.OraCollator;
import oracle.i18n.util.locale.LocaleUtil;
import oracle.wcc.adf.mds.config.WccAdfConfigElement;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.WccConfiguration;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.util.StringUtils;

/**
 * Responsible for finding, storing and vending the WCC configuration information.
 *
 */
public final class WccConfigurationImpl implements WccConfiguration
{
  /**
   * Default used when maximumTemporaryUploadFilesPerUser is missing or blank; the limit for all
   * users together falls back to the value on the next line.
   */
  private static final int DEFAULT_MAXIMUM_TEMPORARY_UPLOAD_FILES_PER_USER = 25;
  private static final int DEFAULT_MAXIMUM_TEMPORARY_UPLOAD_FILES = 2500;
  /**
   * Used when disCheckinBlockedUrlDefaultFields is missing or blank; it is split like any
   * configured value and yields six field names.
   */
  private static final String DEFAULT_DIS_CHECKIN_BLOCKED_URL_DEFAULT_FIELDS =
    "dSecurityGroup,dDocAccount,dDocAuthor,xClbraUserList,xClbraRoleList,xClbraAliasList";

  private static final WccLogger s_Logger = WccLogger.getLogger();

  /**
   * Null until the first successful getWccConfiguration call; it is only read or written while
   * holding s_Synchronizer.
   */
  private static WccConfigurationImpl s_WccConfiguration = null;

  private static final Object s_Synchronizer = new Object();

  /**
   * With several comma-separated connections this holds the whole unsplit string, for example
   * "cs1,cs2", not one of the instance names.
   */
  private final String m_DefaultWccInstanceName;

  private final Locale m_DefaultLocale;

  private final TimeZone m_DefaultTimeZone;

  /**
   * Built from m_DefaultLocale, so the locale must already be assigned when this is set in the
   * constructor.
   */
  private final Comparator<String> m_DefaultStringComparator;

  private final String m_ApplicationUrl;

  /**
   * Always names a directory that existed when the configuration was built.
   */
  private final String m_TemporaryDirectory;

  private final long m_MaximumUploadedFileSize;

  private final int m_MaximumTemporaryUploadFilesPerUser;

  private final int m_MaximumTemporaryUploadFiles;

  private final boolean m_IsClusterCompatible;

  private final int m_MaximumWindowsPerSession;

  private final boolean m_IsWccLoginPageEnabled;

  private final String m_SkinFamily;

  private final String m_SkinVersion;

  private final String m_CustomBrandingLogo;

  private final String m_CustomBrandingTitle;

  /**
   * Never null: a missing or blank setting gives an empty array.
   */
  private final String[] m_CustomRequestBinderProperties;

  private final boolean m_IsDisCheckinBlockSecurityUrlDefaults;

  private final String[] m_DisCheckinBlockedUrlDefaultFields;

  private final boolean m_IsUnfiledDocumentProhibited;

  /**
   * 400 when the setting is absent.
   */
  private final int m_ViewerPagesCountForSinglePageMode;

  private final boolean m_IsDisableDownloadForReadeOnlyUser;

  /**
   * Null when the setting is missing or empty; a value of only spaces is kept as it is.
   */
  private final String m_CustomLogoutUrl;

  private final boolean m_IsAllowCalendarTime12AMByDefault;

  private final boolean m_IsHandleDuplicateFileFolderName;
  
  /**
   * The trimmed required value, which may be a comma-separated list of connection names.
   */
  private final String m_wccInstanceConnectionName;
  
  /**
   * map from wccInstanceName to its WccInstanceConfiguration.
   */
  private final Map<String, WccInstanceConfigurationImpl> m_WccInstanceConfigurationsByName;

  /**
   * Creates a WccConfiguration from the raw configuration supplied in the <code>configuration</code> map.
   *
   * @param configuration
   *          the configuration information.
   * @throws WccException
   *           if the mandatory WCC configuration information is missing or malformed.
   */
  private WccConfigurationImpl(final Map<String, String> configuration)
  {
    // Every read below goes through the map, so a null map fails here with a clear message rather
    // than midway through.
    if (configuration == null)
    {
      throw new NullPointerException("configuration");
    }

    String tempDir;
    String defaultWccInstanceName = null;

    s_Logger.log(Level.FINE, "WccConfigurationImpl#constructor: ",
                 new  Object[] { "initializing from raw configuration map: ", configuration });

    // Required: a missing or blank value throws WccException 10702 naming the property.
    m_wccInstanceConnectionName = getRequiredProperty(configuration, "wccInstanceConnectionName");

    // parseBoolean gives false for null and for anything other than "true" in any letter case, so
    // an absent setting means false.
    boolean proxyContent = Boolean.parseBoolean(configuration.get("proxyContent"));

    String documentPreview = configuration.get("documentPreview");
    // Read without trimming; the assertion only runs with assertions enabled, otherwise a null
    // value is passed on to each instance configuration.
    assert documentPreview != null;

    this.m_DefaultLocale =
      LocaleUtil.getLocaleFromString(getRequiredProperty(configuration, "defaultLocale"));

    this.m_DefaultStringComparator = OraCollator.getInstance(this.m_DefaultLocale);

    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelled zone does
    // not stop startup.
    this.m_DefaultTimeZone =
      TimeZone.getTimeZone(getRequiredProperty(configuration, "defaultTimeZone"));
    this.m_ApplicationUrl = normalizeApplicationUrl(configuration.get("applicationUrl"));

    // The value must be present, but any text other than "true", such as "yes", becomes false
    // without an error.
    this.m_IsClusterCompatible =
      Boolean.parseBoolean(getRequiredProperty(configuration, "clusterCompatible"));

    tempDir = configuration.get("temporaryDirectory");
    // A missing or empty setting falls back to the JVM temporary directory.
    if (StringUtils.isNullOrEmpty(tempDir))
    {
      // Default to the Java temporary directory.
      tempDir = System.getProperty("java.io.tmpdir");
      s_Logger.log(Level.FINE, "Temporary directory not configured, ",
                   new Object[] { "defaulting to java.io.tmpdir value: ", tempDir });
    }
    // The directory is checked once here; a missing path or a plain file throws WccException 10701
    // with the path.
    if (!new File(tempDir).isDirectory())
    {
      throw WccException.getException("10701", tempDir);
    }
    this.m_TemporaryDirectory = tempDir;

    // Required; a non-numeric value throws NumberFormatException rather than WccException.
    this.m_MaximumUploadedFileSize =
      Long.parseLong(getRequiredProperty(configuration, "maximumUploadedFileSize"));
    
    // The default is turned into a string so that configured and default values take the same
    // parse path; for example, an absent setting gives 25.
    this.m_MaximumTemporaryUploadFilesPerUser = Integer.parseInt(getOptionalProperty(configuration,
              "maximumTemporaryUploadFilesPerUser", String.valueOf(DEFAULT_MAXIMUM_TEMPORARY_UPLOAD_FILES_PER_USER)));
    this.m_MaximumTemporaryUploadFiles = Integer.parseInt(getOptionalProperty(configuration,
             "maximumTemporaryUploadFiles", String.valueOf(DEFAULT_MAXIMUM_TEMPORARY_UPLOAD_FILES)));

    this.m_MaximumWindowsPerSession =
      Integer.parseInt(getRequiredProperty(configuration, "maximumWindowsPerSession"));

    this.m_IsWccLoginPageEnabled =
      Boolean.parseBoolean(configuration.get("wccLoginPageEnabled"));

    this.m_SkinFamily = configuration.get("skinFamily");
    this.m_SkinVersion = configuration.get("skinVersion");
    this.m_CustomBrandingLogo = configuration.get("customBrandingLogo");
    this.m_CustomBrandingTitle = configuration.get("customBrandingTitle");

    // Split into trimmed names; for example, "a , b,,c" becomes a, b and c.
    this.m_CustomRequestBinderProperties =
      processCustomRequestBinderProperties(configuration.get("customRequestBinderProperties"));

    this.m_IsDisCheckinBlockSecurityUrlDefaults =
      Boolean.parseBoolean(getOptionalProperty(configuration,
                                               "disCheckinBlockSecurityUrlDefaults",
                                               "false"));

    // Because getOptionalProperty treats a blank value as missing, an empty setting gives the six
    // default fields, not an empty array.
    this.m_DisCheckinBlockedUrlDefaultFields =
        processCustomRequestBinderProperties(getOptionalProperty(configuration,
                                                                 "disCheckinBlockedUrlDefaultFields",
                                                                 DEFAULT_DIS_CHECKIN_BLOCKED_URL_DEFAULT_FIELDS));

    this.m_IsUnfiledDocumentProhibited =
      Boolean.parseBoolean(configuration.get("unfiledDocumentProhibited"));

    // The value is not trimmed, so " 10" throws NumberFormatException.
    if (configuration.get("viewerPagesCountForSinglePageMode") != null)
    {
      this.m_ViewerPagesCountForSinglePageMode =
          Integer.parseInt(configuration.get("viewerPagesCountForSinglePageMode"));

    }
    else
    {
      this.m_ViewerPagesCountForSinglePageMode = 400;
      s_Logger.log(Level.FINE, "Viewer single page mode value not configured, defaulting to value 400.",
                   new Object[0]);
    }

    if (configuration.get("disableDownloadForReadOnlyUser") != null)
    {
      this.m_IsDisableDownloadForReadeOnlyUser =
              Boolean.parseBoolean(configuration.get("disableDownloadForReadOnlyUser"));
    }
    else
    {
      this.m_IsDisableDownloadForReadeOnlyUser = false;
    }

   if (configuration.get("customLogoutUrl") != null)
   {
     // An empty string is stored as null so callers only need to test for null.
     this.m_CustomLogoutUrl = !configuration.get("customLogoutUrl").isEmpty() ? 
             configuration.get("customLogoutUrl") : 
             null;
   }
   else
   {
     this.m_CustomLogoutUrl = null;
   }
   
    if (configuration.get("allowCalendarTime12AMByDefault") != null)
    {
      this.m_IsAllowCalendarTime12AMByDefault =
              Boolean.parseBoolean(configuration.get("allowCalendarTime12AMByDefault"));
    }
    else
    {
      this.m_IsAllowCalendarTime12AMByDefault = false;
    }

    if (configuration.get("handleDuplicateFileFolderName") != null)
    {
        this.m_IsHandleDuplicateFileFolderName =
                Boolean.parseBoolean(configuration.get("handleDuplicateFileFolderName"));
    }
    else
    {
        this.m_IsHandleDuplicateFileFolderName = false;
    }

    //parse the instance list
    
    Map<String, WccInstanceConfigurationImpl> ics = new HashMap<String, WccInstanceConfigurationImpl>();
    WccInstanceConfigurationImpl ic;
    // The split does not trim, so "cs1, cs2" produces an instance named " cs2".
    String[] connections  = m_wccInstanceConnectionName.split(",");
    if (connections.length  > 1)
    {
      // With several connections each instance name equals its connection name, and
      // wccInstanceName is not read; for example, "cs1,cs2" gives instances cs1 and cs2 with
      // default name "cs1,cs2".
      defaultWccInstanceName = m_wccInstanceConnectionName;
      for (String connection : connections)
      {
        String instanceName = connection;
        // This object is handed over while construction is still under way;
        // m_DefaultWccInstanceName and m_WccInstanceConfigurationsByName are not yet assigned at
        // this point.
        ic = new WccInstanceConfigurationImpl(instanceName, connection, proxyContent, documentPreview, this );
        ics.put(instanceName, ic);
      }
    }
    else
    {
      // With a single connection the instance name must be configured separately and becomes the
      // only map key.
      defaultWccInstanceName = getRequiredProperty(configuration, "wccInstanceName");
      ic = new WccInstanceConfigurationImpl(defaultWccInstanceName, m_wccInstanceConnectionName, proxyContent, documentPreview, this );
      ics.put(defaultWccInstanceName, ic); 
    }
    
    this.m_DefaultWccInstanceName = defaultWccInstanceName;
    
    // Wrapped as unmodifiable so the map cannot be changed through this field after construction.
    this.m_WccInstanceConfigurationsByName = Collections.unmodifiableMap(ics);

  }

  /*
   * Return the shared WccConfigurationImpl instance, creating it from the WCC ADF configuration map on first use.
   */
  public static WccConfigurationImpl getWccConfiguration()
  {
    WccConfigurationImpl wccConfiguration = null;

    // The check and the creation both happen inside the lock, so concurrent first callers build
    // only one object. If the constructor throws, the field stays null and the next call tries
    // again.
    synchronized (s_Synchronizer)
    {
      wccConfiguration = s_WccConfiguration;

      if (wccConfiguration == null)
      {
        Map<String, String> config = WccAdfConfigElement.getWccAdfConfigurationMap();
        wccConfiguration = new WccConfigurationImpl(config);
        s_WccConfiguration = wccConfiguration;
        // Logged once, when the object is first built; the object is passed as an argument,
        // presumably for its toString output.
        s_Logger.log("10700", new Object[] { wccConfiguration });
      }
    }

    return wccConfiguration;
  }

  // --------------- Methods defined in WccConfiguration

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getDefaultWccInstanceName()
   */
  @Override
  public String getDefaultWccInstanceName()
  {
    // May be a comma-separated list; see m_DefaultWccInstanceName.
    return this.m_DefaultWccInstanceName;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getDefaultLocale()
   */
  @Override
  public Locale getDefaultLocale()
  {
    return this.m_DefaultLocale;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getDefaultTimeZone()
   */
  @Override
  public TimeZone getDefaultTimeZone()
  {
    return this.m_DefaultTimeZone;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getApplicationUrl()
   */
  @Override
  public String getApplicationUrl()
  {
    // Null when applicationUrl was not configured.
    return this.m_ApplicationUrl;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getDefaultStringComparator()
   */
  @Override
  public Comparator<String> getDefaultStringComparator()
  {
    return this.m_DefaultStringComparator;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getTemporaryDirectory()
   */
  @Override
  public String getTemporaryDirectory()
  {
    return this.m_TemporaryDirectory;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getMaximumUploadedFileSize()
   */
  @Override
  public long getMaximumUploadedFileSize()
  {
    return this.m_MaximumUploadedFileSize;
  }
  
  @Override
  public int getMaximumTemporaryUploadFilesPerUser() 
  {
    return m_MaximumTemporaryUploadFilesPerUser;
  }

  @Override
  public int getMaximumTemporaryUploadFiles() 
  {
    return m_MaximumTemporaryUploadFiles;
  }

  @Override
  public boolean isClusterCompatible()
  {
    return this.m_IsClusterCompatible;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getMaximumWindowsPerSession()
   */
  @Override
  public int getMaximumWindowsPerSession()
  {
    return this.m_MaximumWindowsPerSession;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#isWccLoginPageEnabled()
   */
  @Override
  public boolean isWccLoginPageEnabled()
  {
    return this.m_IsWccLoginPageEnabled;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getSkinFamily()
   */
  @Override
  public String getSkinFamily()
  {
    return this.m_SkinFamily;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getSkinVersion()
   */
  @Override
  public String getSkinVersion()
  {
    return this.m_SkinVersion;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getCustomBrandingLogo()
   */
  @Override
  public String getCustomBrandingLogo()
  {
    return this.m_CustomBrandingLogo;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getCustomBrandingTitle()
   */
  @Override
  public String getCustomBrandingTitle()
  {
    return this.m_CustomBrandingTitle;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getCustomRequestBinderProperties()
   */
  @Override
  public String[] getCustomRequestBinderProperties()
  {
    // Returns the stored array itself, so a caller that changes its elements changes what later
    // callers see.
    return this.m_CustomRequestBinderProperties;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#isDisCheckinBlockSecurityUrlDefaults()
   */
  @Override
  public boolean isDisCheckinBlockSecurityUrlDefaults()
  {
    return m_IsDisCheckinBlockSecurityUrlDefaults;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getDisCheckinBlockedUrlDefaultFields()
   */
  @Override
  public String[] getDisCheckinBlockedUrlDefaultFields()
  {
    return m_DisCheckinBlockedUrlDefaultFields;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#isUnfiledDocumentProhibited()
   */
  @Override
  public boolean isUnfiledDocumentProhibited()
  {
    return m_IsUnfiledDocumentProhibited;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#getViewerPagesCountForSinglePageMode()
   */
  @Override
  public int getViewerPagesCountForSinglePageMode()
  {
    return m_ViewerPagesCountForSinglePageMode;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#isDisableDownloadForReadOnlyUser()
   */
  @Override
  public boolean isDisableDownloadForReadOnlyUser()
  {
    return m_IsDisableDownloadForReadeOnlyUser;

  }

  /**
   * {@inheritDoc}
   * 
   * @see oracle.wcc.adf.model.WccConfiguration#getCustomLogoutUrl()
   */
  @Override
  public String getCustomLogoutUrl() {
    return m_CustomLogoutUrl;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.wcc.adf.model.WccConfiguration#isAllowCalendarTime12AMByDefault()
   */
  @Override
  public boolean isAllowCalendarTime12AMByDefault()
  {
    return m_IsAllowCalendarTime12AMByDefault;
  }

    /**
     * {@inheritDoc}
     *
     * @see oracle.wcc.adf.model.WccConfiguration#isHandleDuplicateFileFolderName()
     */
    @Override
    public boolean isHandleDuplicateFileFolderName()
    {
        return m_IsHandleDuplicateFileFolderName;
    }
    
    @Override
    public String getWccInstanceConnectionName()
    {
      return m_wccInstanceConnectionName;
    }
    
  @Override
  public String toString()
  {
    // Two ways of reporting: a default name containing commas is listed instance by instance,
    // otherwise the single instance's settings are used directly.
    WccInstanceConfigurationImpl defaultInstanceConfig = null;
    String instanceName = getDefaultWccInstanceName();
    
    StringBuilder instanceNames = new StringBuilder("[");
    StringBuilder connectionNames = new StringBuilder("[");
    Boolean proxyContent = null;
    ConfigurationManager.DocumentPreviewMode docPreview = null;
    
    // Example: a default name of "cs1,cs2" yields wccInstanceName=[cs1,cs2], with the connection
    // names in matching order.
    if (instanceName.split(",").length > 1)
    {
      String[] wccInstances = instanceName.split(",");
      boolean first = true;
      for (String wccInstance : wccInstances)
      {
        WccInstanceConfigurationImpl instanceConfig = getWccInstanceConfiguration(wccInstance);
        if (first)
        {
          first = false;
          // proxyContent and documentPreview are taken from the first instance only; the
          // constructor gives every instance the same two values.
          proxyContent = instanceConfig.isProxiedContentEnabled();
          docPreview = instanceConfig.getDocumentPreviewMode();
        }
        else
        {
          instanceNames.append(",");
          connectionNames.append(",");
        }
        instanceNames.append(wccInstance);
        connectionNames.append(instanceConfig.getConnectionName());
      }
      instanceNames.append("]");
      connectionNames.append("]");
    }
    else
    {
      // A non-null defaultInstanceConfig is what selects the single-instance branches when
      // building the string below.
      defaultInstanceConfig = getWccInstanceConfiguration(getDefaultWccInstanceName());
    }
    
    String[] customProperties = getCustomRequestBinderProperties();
    StringBuilder cpsb = new StringBuilder("[");
    boolean first = true;
    // getCustomRequestBinderProperties never returns null, so an empty setting prints as [].
    for (String cp : customProperties)
    {
      if (first)
      {
        first = false;
      }
      else
      {
        cpsb.append(",");
      }
      cpsb.append(cp);
    }
    cpsb.append("]");

    StringBuilder sb = new StringBuilder("{");

    sb.append("wccInstanceName="+ (defaultInstanceConfig == null ? instanceNames : getDefaultWccInstanceName()));
    sb.append(", ");
    sb.append("wccInstanceConnectionName="+ (defaultInstanceConfig == null ? connectionNames : defaultInstanceConfig.getConnectionName()));
    sb.append(", ");
    sb.append("proxyContent=" + (defaultInstanceConfig == null ? proxyContent.booleanValue() : defaultInstanceConfig.isProxiedContentEnabled()));
    sb.append(", ");
    sb.append("documentPreview=" + (defaultInstanceConfig == null ? docPreview :  defaultInstanceConfig.getDocumentPreviewMode()));
    sb.append(", ");
    sb.append("defaultLocale=" + getDefaultLocale());
    sb.append(", ");
    // Prints the zone ID, which is GMT if the configured ID was not recognised.
    sb.append("defaultTimeZone=" + getDefaultTimeZone().getID());
    sb.append(", ");
    sb.append("applicationUrl=" + getApplicationUrl());
    sb.append(", ");
    sb.append("clusterCompatible=" + this.isClusterCompatible());
    sb.append(", ");
    sb.append("temporaryDirectory=" + getTemporaryDirectory());
    sb.append(", ");
    sb.append("maximumUploadedFileSize=" + getMaximumUploadedFileSize());
    sb.append(", ");
    sb.append("maximumTemporaryUploadFilesPerUser=" + getMaximumTemporaryUploadFilesPerUser());
    sb.append(", ");
    sb.append("maximumTemporaryUploadFiles=" + getMaximumTemporaryUploadFiles());
    sb.append(", ");
    sb.append("maximumWindowsPerSession=" + getMaximumWindowsPerSession());
    sb.append(", ");
    sb.append("wccLoginPageEnabled=" + this.isWccLoginPageEnabled());
    sb.append(", ");
    sb.append("skinFamily=" + getSkinFamily());
    sb.append(", ");
    sb.append("skinVersion=" + getSkinVersion());
    sb.append(", ");
    sb.append("customBrandingLogo=" + getCustomBrandingLogo());
    sb.append(", ");
    sb.append("customBrandingTitle=" + getCustomBrandingTitle());
    sb.append(", ");
    sb.append("customRequestBinderProperties=" + cpsb.toString());
    sb.append(", ");
    sb.append("disCheckinBlockSecurityUrlDefaults=" + this.isDisCheckinBlockSecurityUrlDefaults());
    sb.append(", ");
    sb.append("disCheckinBlockedUrlDefaultFields=" + Arrays.toString(getDisCheckinBlockedUrlDefaultFields()));
    sb.append(", ");
    sb.append("unfiledDocumentProhibited=" + this.isUnfiledDocumentProhibited());
    sb.append(", ");
    sb.append("viewerPagesCountForSinglePageMode=" + this.getViewerPagesCountForSinglePageMode());
    sb.append(", ");
    sb.append("disableDownloadForReadOnlyUser=" + this.isDisableDownloadForReadOnlyUser());
    sb.append(", ");
    sb.append("customLogoutUrl=" + this.getCustomLogoutUrl());
    sb.append(", ");
    sb.append("allowCalendarTime12AMByDefault="+ this.isAllowCalendarTime12AMByDefault());
    sb.append(", ");
    sb.append("handleDuplicateFileFolderName=" + this.isHandleDuplicateFileFolderName());
    sb.append("}");

    return sb.toString();
  }

  /**
   * Return the WCC configuration information for the named WCC Server instance.
   *
   * @param name
   *          the name of a WCC Server instance.
   * @return a WccInstanceConfiguration instance for the named WCC Server instance.
   * @throws WccException
   *           if the named WCC Server instance is not known to WCC.
   */
  WccInstanceConfigurationImpl getWccInstanceConfiguration(final String name)
  {
    assert name != null;
    // Lookup uses the exact name as stored, including any spaces kept by the constructor's split.
    WccInstanceConfigurationImpl uic = m_WccInstanceConfigurationsByName.get(name);
    if (uic == null)
    {
      // An unknown name throws WccException 10801 instead of returning null, so callers never
      // receive null.
      throw WccException.getException("10801", name);
    }
    return uic;
  }

  // --------------- Private Utility Methods

  /**
   * Return the value for the property <code>propName</code> from the supplied <code>props</code> map. The value is
   * trimmed of leading and trailing white space and an empty value is treated as missing. If the property is missing, a
   * {@link WccException} is thrown.
   *
   * @param props
   *          the map of configuration properties.
   * @param propName
   *          the name of the property.
   * @return the normalized value of the property.
   * @throws WccException
   *           if the property is missing.
   */
  private String getRequiredProperty(final Map<String, String> props, final String propName)
  {
    assert props != null;
    assert propName != null;

    // Trimming first means a value of only spaces counts as missing, just like an absent key.
    String value = StringUtils.trimAndNormalizeEmptyToNull(props.get(propName));
    if (value == null)
    {
      // The value argument is an empty string because no usable value exists to report.
      throw WccException.getException("10702", propName, "");
    }
    return value;
  }

  private String getOptionalProperty(final Map<String, String> props, final String propName,final String defaultValue)
  {
    assert props != null;
    assert propName != null;

    // Same rule as getRequiredProperty, but a missing or blank value gives defaultValue, which is
    // returned untrimmed and may itself be null.
    String value = StringUtils.trimAndNormalizeEmptyToNull(props.get(propName));
    return value != null ? value : defaultValue;
  }

  /**
   * Normalize the value of the <code>applicationUrl</code> parameter. The normalized value takes the form,
   * <code>http[s]://<hostname>[:port]</code>. The <code>applicationUrl</code> property is allowed to be null, but if not null
   * then it has to meet the constraints described above. If constraints are not met then a WccException is thrown.
   *
   * @param applicationUrl
   *          the supplied <code>applicationUrl</code> property the may be null.
   * @return a normalized applicationUrl value or <code>null</code>.
   * @throws WccException
   *           if the supplied <code>applicationUrl</code> value is non-null and is not of the form
   *           <code>http[s]://<hostname>[:port]</code>.
   */
  private String normalizeApplicationUrl(String applicationUrl)
  {
    if (applicationUrl == null)
    {
      // A missing URL is allowed; it is logged with the same message 10703 as a non-https URL, and
      // null is returned.
      s_Logger.log("10703", new Object[] {});
    }
    else
    {
      URL url;
      try
      {
        // Trimmed before parsing; a MalformedURLException is wrapped in WccException 10702 that
        // keeps the cause.
        url = new URL(applicationUrl.trim());
      }
      catch (MalformedURLException mue)
      {
        throw WccException.getException("10702", mue, new Object[] { "applicationUrl", applicationUrl });
      }

      String scheme = url.getProtocol();
      // A scheme other than https is only logged, not rejected.
      if (!"https".equals(scheme))
      {
        s_Logger.log("10703", new Object[] {});
      }
      if (!url.getPath().matches("/*") || url.getQuery() != null)
      {
        throw WccException.getException("10702", "applicationUrl", applicationUrl);
      }

      // Rebuilt from scheme and host only, so anything else in the URL, such as a fragment or user
      // info, is dropped.
      applicationUrl = scheme + "://" + url.getHost();

      // getPort returns -1 when no port is written, which skips the port block.
      int port = url.getPort();
      if (port > 0)
      {
        if (("http".equals(scheme) && port != 80) || ("https".equals(scheme) && port != 443))
        {
          applicationUrl += ":" + port;
        }
      }
    }

    return applicationUrl;
  }

  private String[] processCustomRequestBinderProperties(String propertiesString)
  {
    String[] propertyList;
    // Null or blank input gives a new empty array, never null.
    if (propertiesString == null)
    {
      propertyList = new String[] {};
    }
    else
    {
      // Trimming first stops leading or trailing spaces from becoming part of the first or last
      // name.
      propertiesString = propertiesString.trim();
      if (propertiesString.isEmpty())
      {
        propertyList = new String[] {};
      }
      else
      {
        // The pattern takes up each comma together with the spaces around it, and runs of commas
        // count as one separator. Trailing empty pieces are discarded by split, so "a,b," gives a
        // and b, but a leading comma leaves an empty first element.
        propertyList = propertiesString.split("(\\s*,\\s*)+");
      }
    }
    return propertyList;
  }
}
