/*
 * Keeps crawler-export settings in a name-to-value map that mirrors an HDA file in the
 * ixvito data folder. init creates the map on its first call and then calls load. load
 * fills the map from the file's "config" result set, fills any missing entry from the environment
 * or the built-in default table, and rewrites the file when the read failed or a default was
 * needed. getParam and setParam read and change the map, and setParam always rewrites the whole
 * file. The label, description and name lookups read only the static table, and includeThumbnail
 * combines two parameters to decide thumbnail crawling.
 */
package ixvito;

import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IxviToConfiguration
{
  
  // The CONFIG_COLS are the columns in the HDA file.
  protected static final String [] CONFIG_COLS = {"name", "value"};
  
  /**
   * File name that load and write both join to the same data folder, so they always read and write
   * one file.
   */
  protected static final String m_sceConfigurationFile = "sceConfig.hda";
  

  //               PARAMETER NAME                  DEFAULT VALUE                          PROMPT NAME                     HELPTEXT
  protected static final String [][] m_configInfo = { 
    {"sceSourceName",            "default",                                                                  "wwSceSourceNameLabel",           "wwSceSourceNameMsg"},           
    {"sceMaxItemsPerFeed",       "1000",                                                                      "wwSceMaxItemsLabel",             "wwSceMaxItemsMsg"},     
    {"sceMaxFeedsPerSource",     "-1",                                                                       "wwSceMaxFeedsLabel",             "wwSceMaxFeedsMsg"},    
    {"sceFeedLoc",               "",                                                                         "wwSceFeedLocLabel",              "wwSceFeedLocMsg"},   
    {"sceMetadataList",          "",                                                                         "wwSceMetadataListLabel",         "wwSceMetadataListMsg"},      
    {"sceCustomMetadataBlacklist", "",                                                                        "wwSceCustomMetadataBlacklistLabel", "wwSceCustomMetadataBlacklistMsg"},
    {"sceAdminEmail",            "",                                                                       "wwSceAdminEmailLabel",            "wwSceAdminEmailMsg"},
    {"sceCrawlerRole",           "admin",                                                             "wwSceCrawlerRoleLabel",             "wwSceCrawlerRoleMsg"},
    {"sceDisableSecureAPIs",     "false",                                                                    "wwSceDisableSecureAPIsLabel", "wwSceDisableSecureAPIsMsg"},  
    {"sceHostname",              "",                                                                        "wwSceHostnameLabel",        "wwSceHostnameMsg"},
    {"sceCoreFilter",            "<$if dDocType and dDocType like 'DigitalMedia'$>#none<$else$>#customScript#<$endif$>",                                                                        "wwSceCoreFilterLabel",        "wwSceCoreFilterMsg"},
  };

  /**
   * Holds every loaded or defaulted parameter as String to String; it stays null until init runs,
   * and write and setParam use it directly, so init must be called first.
   */
  protected Map m_map = null;
  /**
   * Set only after the first full load; getParam and setParam check it before touching the map.
   */
  protected boolean m_init = false;

  public void init()
  {
    // The map is created only on the first call, so a repeated init reloads the file over existing
    // entries instead of starting empty; keys dropped from the file keep their old values.
    if(!m_init)
    {
      m_map = new HashMap();
    }
    
    load();
    
    m_init = true;
  }
  
  /**
   * Load the configuration file.  Any parameters in configuration file should override settings in the environment.
   */
  protected void load()
  {

    // Load the configuration settings from the config file.
    String basedir = DirectoryLocator.getZendatraDir() + "data/ixvito/";
    String configLoc = basedir + m_sceConfigurationFile;
    DataBinder binder = new DataBinder();
    BufferedReader input = null;
    boolean loadSuccessfull = false;
    try
    {
      // The configuration reader is wrapped in a BufferedReader for DataBinder.receive; any
      // failure, a missing file included, is only traced and leaves loadSuccessfull false.
      input = new BufferedReader(FileUtilsCfgBuilder.getCfgReader(configLoc));
      binder.receive(input);
      // Set only after receive returns, so a partial read still counts as a failed load and
      // triggers the rewrite below.
      loadSuccessfull = true;
    }
    catch (Exception e)
    {
      IxviToUtils.trace("Error loading configuration file: " + e.getMessage());
    }
    finally
    {
      FileUtils.closeObject(input);
    }

    if(loadSuccessfull)
    {
      // Now load the values from the configuration file.
      ResultSet config = binder.getResultSet("config");
      // Reads each row by column position, name first and value second, matching CONFIG_COLS; file
      // values replace whatever the map already held.
      config.first();
      while(config.isRowPresent())
      {
        String name = config.getStringValue(0);
        String value = config.getStringValue(1);
        m_map.put(name, value);
        config.next();
      }
    }
    
    // Make sure all parameters are defined at least to their defaults.
    // If a config param is missing, or is empty while its default is not, then get
    // the value from the environment or set it to the default.
    boolean hasAllParams = true;
    for(int i = 0; i < m_configInfo.length; i++)
    {
      String name = m_configInfo[i][0];
      Object obj = m_map.get(name);
      // A parameter counts as missing when it is absent, or blank while its default is not; e.g.
      // sceMaxItemsPerFeed stored as "" is replaced, but a blank sceFeedLoc is kept because its
      // default is blank too.
      if((obj == null) || ((obj.toString().equals(""))&&(!(m_configInfo[i][1].equals("")))))
      {
        // Mark that the config does not have all of the params.
        hasAllParams = false;
        // try to read the variable from the environment.
        String value = SharedObjects.getEnvironmentValue(name);
        // An environment value wins over the table default; the default is used only when the
        // environment has no entry.
        if(value == null)
        {
          value = m_configInfo[i][1];
        }
        IxviToUtils.trace("Config param : " + name + " not found. Setting default value :   " + value);
        m_map.put(name, value);
      }
    }
    
    // Any failed load or filled-in default leads to a rewrite, so after init the file holds every
    // table parameter; a write failure is traced and not rethrown, leaving the map ahead of the
    // file.
    if(loadSuccessfull && hasAllParams)
    {
      // All parameters were successfully loaded from the file.  We don't need to write.
    }
    else
    {
      // Either we were not able to load from the config file or we had missing configuration params.  
      // Write the current values to the config file so memory and file are in sync.
      try
      {
        write();
      }
      catch (ServiceException e)
      {
        IxviToUtils.trace("Error writing configuration file: " + e.getMessage());
      }
    }
  }
  
  /**
   * Write the current configuration to the config file.
   * @throws ServiceException 
   */
  public void write() throws ServiceException
  {
    DataBinder binder = new DataBinder();
    // Rows follow the map's iteration order, so row order may differ between writes; load does not
    // depend on it.
    DataResultSet configParams = new DataResultSet(CONFIG_COLS);
    Set names = m_map.keySet();
    Iterator i = names.iterator();
    while(i.hasNext())
    {
      String name = (String)i.next();
      String value = (String)m_map.get(name);
      Vector v = new Vector();
      v.add(name);
      v.add(value);
      configParams.addRow(v);
    }
    binder.addResultSet("config", configParams);

    String basedir = DirectoryLocator.getZendatraDir() + "data/ixvito/";
    // Creates the data folder if needed, since on first use the read fails and this write is what
    // creates the file.
    IxviToUtils.checkOrCreateDirectory(basedir);
    
    String configLoc = basedir + m_sceConfigurationFile;
    
    Writer output = null;

    try
    {
      // An IOException from opening or sending is traced and rethrown as ServiceException; the
      // writer is closed in finally either way.
      output = FileUtilsCfgBuilder.getCfgWriter(configLoc, "IxviTo");
      binder.send(output);
    }
    catch(IOException e1)
    {
      SystemUtils.trace(null, "IxviToConfiguration - error creating config file"
                + configLoc);
      SystemUtils.trace(null, e1.getMessage());
      throw new ServiceException(
          "IxviToConfiguration::write - failed to create Writer:" + e1.getMessage());
    }
    finally
    {
      FileUtils.closeObject(output);
    }    
  }

  public String getParam(String name)
  {
    // Before init every call returns the literal "uninitialized"; after init a name missing from
    // the map falls back to the environment and may yield null, e.g. sceMaxErrors, which is not in
    // the table.
    String value = "uninitialized";
    if(m_init)
    {
      value = (String)m_map.get(name);
    }
    if(value == null)
    {
      // Configuration param may not have a setting.  If it isn't
      // explicitly set in the config file, it may still be set in the environment.
      value = SharedObjects.getEnvironmentValue(name);
    }
    return value;
  }
  
  public void setParam(String name, String value)
  {
    if(m_init)
    {
      // The value is stored only after init, but the file is rewritten on every call from whatever
      // the map holds.
      m_map.put(name, value);
    }
    
    try
    {
      // When we change the value of a parameter, we want to write the current state of the 
      // config so that the config param has the updated value if it is loaded again.
      write();
    }
    catch (ServiceException e)
    {
      IxviToUtils.trace("Error writing configuration file: " + e.getMessage());
    }

  }
  
  public Set getAllParams()
  {
    // Returns only the table's parameter names, not extra names the file may hold.
    Set params = new HashSet();
    for(int i = 0; i < m_configInfo.length; i++)
    {
      params.add(m_configInfo[i][0]);
    }
    return params;
  }
  
  public String getParamLabel(String name)
  {
    String label = "Unknown Parameter";
    for(int i = 0; i < m_configInfo.length; i++)
    {
      // Scans the whole table with no early exit; the table's names are unique, so at most one row
      // matches, and an unmatched name yields "Unknown Parameter".
      if(name.compareTo(m_configInfo[i][0]) == 0)
      {
        label = m_configInfo[i][2];
      }
    }
    return label;
  }
  
  public String getParamDesc(String name)
  {
    String desc = "Unknown Parameter";
    for(int i = 0; i < m_configInfo.length; i++)
    {
      if(name.compareTo(m_configInfo[i][0]) == 0)
      {
        // Same scan as getParamLabel, taking the fourth column instead of the third.
        desc = m_configInfo[i][3];
      }
    }
    return desc;
  }
  
  /**
   * Returns a boolean value for includeThumbnails.  Used by crawlers to determine whether to crawl thumbnails.
   * @return true if thumbnails are configured.
   */
  public boolean includeThumbnail()
  {
    boolean includeThumbnails = false;
    // Logic to support legacy metadatablacklist
    String whitelist = getParam("sceMetadataList");
    // A non-empty whitelist decides alone, by substring match on sceThumbnailUrl; a blank one
    // falls back to the blacklist, where thumbnails are on unless listed. E.g. a whitelist
    // "dDocTitle,sceThumbnailUrl" gives true, and a blank whitelist with a blank blacklist also
    // gives true.
    if(whitelist.equals(""))
    {
      // User has not set the values in the metadata whitelist
      // Check to see if they have set values in the blacklist
      String blacklist = getParam("sceCustomMetadataBlacklist");
      if(!blacklist.contains("sceThumbnailUrl"))
      {
        // User has not blocked thumbnail metadata so include thumbnails
        includeThumbnails = true;
      }
      else
      {
        // Blacklist blocks thumbnails we should not crawl
      }
    }
    else
    {
      // This path uses the metadata whitelist.  The whitelist supercedes the blacklist, so the blacklist does not need to be considered for
      // determining thumbnail crawling.
      if(whitelist.contains("sceThumbnailUrl"))
      {
        includeThumbnails = true;
      }
      else
      {
        // Whitelist has something but has not added thumbnail option
      }
    }

    return includeThumbnails;
  }  
  
  
  /**
   * Get information about this class's version
   * 
   * @param arg
   * @return String describing this class's svn version number
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release string and ignores the argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 98185 $";
  }
}
