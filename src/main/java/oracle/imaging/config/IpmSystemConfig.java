/*
 * Exposes the imaging system's runtime settings as a management bean. Every getter reads one named
 * system preference through a single SystemManager, and every setter writes one back, always as
 * text. Typed loaders parse the stored text into Integer, Long or Boolean and fall back to a
 * per-setting default when the key is absent. Typed savers turn values back into text through
 * toString. Setters check ranges, file paths, the security mode, deployed beans or stored
 * credentials before writing, and throw without saving when a check fails. The instance also
 * records when it was created so that it can report uptime.
 */
package oracle.imaging.config;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import javax.management.InvalidAttributeValueException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.ImagingException;
import oracle.imaging.common.ProductDetails;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.init.IpmSystemInit;
import oracle.imaging.rendering.OutputFormatSpec;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.security.opss.CSFManager;
import oracle.imaging.system.SystemManager;
import oracle.imaging.viewer.cache.CacheManagerTimer;
import oracle.security.jps.service.credstore.PasswordCredential;

public class IpmSystemConfig implements IpmSystemConfigMBean
{
   /**
    * Used only to trace each loaded key and value at finer level, so every setting read, including
    * URLs and host lists, can appear in detailed logs.
    */
   private Logger logger = Logger.getLogger("oracle.imaging.service");
   /**
    * The only route to persisted preferences. It is created once in the constructor and shared by
    * every load and save helper below.
    */
   private SystemManager manager;
   /**
    * Wall-clock milliseconds taken at construction. getUptime subtracts it from the current time,
    * so uptime measures the life of this object rather than of the JVM.
    */
   private long startTimeInMillis;
   /**
    * Accepted by setOITProcessTimezone only by exact string match, so the hex digits must be
    * written exactly as declared: "0xf000" or "0XF000" is rejected.
    */
   public static final String TZ_FLAG_SPECIAL_1 = "0xF000";
   public static final String TZ_FLAG_SPECIAL_2 = "0xF100";
   public static final String TZ_FLAG_SPECIAL_3 = "0xF200";

   /**
    * Filled once by the static block below and only read afterwards, in setOITProcessTimezone.
    */
   private static final Set<String> SPECIAL_FLAGS = new HashSet<String>();
   static
   {
      SPECIAL_FLAGS.add(TZ_FLAG_SPECIAL_1);
      SPECIAL_FLAGS.add(TZ_FLAG_SPECIAL_2);
      SPECIAL_FLAGS.add(TZ_FLAG_SPECIAL_3);
   }

   // Default constructor.
   public IpmSystemConfig()
   {
      // Taken before the SystemManager is built, so any time spent constructing the manager
      // already counts as uptime.
      this.startTimeInMillis = System.currentTimeMillis();
      this.manager = new SystemManager();
   }

   /**
    * Callers treat a null result as "not stored" and substitute their default. Every typed loader
    * below goes through this method, so all reads are traced here.
    */
   private String loadValue(String key) throws ImagingException
   {
      String sysVal = this.manager.getSystemPreference(key);
      logger.finer("Loaded config value " + key + "=" + sysVal);
      return sysVal;
   }

   /**
    * Only null triggers the default. A stored empty string is returned as it is, so it overrides a
    * non-empty default.
    */
   private String loadValue(String key, String defaultValue) throws ImagingException
   {
      String value = loadValue(key);
      if (value != null)
      {
         return value;
      }
      return defaultValue;
   }

   /**
    * Malformed text such as "12a" makes Long.valueOf throw NumberFormatException. That exception
    * is unchecked and propagates instead of an ImagingException.
    */
   private Long loadLongValue(String key) throws ImagingException
   {
      String rawVal = loadValue(key);
      if (rawVal != null)
      {
         return Long.valueOf(rawVal);
      }
      return null;
   }

   /**
    * Same parsing as the single-argument form, but an absent key yields the caller's default
    * instead of null.
    */
   private Long loadLongValue(String key, Long defaultValue) throws ImagingException
   {
      String rawVal = loadValue(key);
      if (rawVal != null)
      {
         return Long.valueOf(rawVal);
      }
      return defaultValue;
   }

   /**
    * Integer.valueOf also rejects values outside the int range, for example "3000000000", with
    * NumberFormatException.
    */
   private Integer loadIntValue(String key) throws ImagingException
   {
      String rawVal = loadValue(key);
      if (rawVal != null)
      {
         return Integer.valueOf(rawVal);
      }
      return null;
   }

   /**
    * Most integer getters use this form, so an unset key reads as the literal default passed in,
    * not null.
    */
   private Integer loadIntValue(String key, Integer defaultValue) throws ImagingException
   {
      String rawVal = loadValue(key);
      if (rawVal != null)
      {
         return Integer.valueOf(rawVal);
      }
      return defaultValue;
   }

   /**
    * Boolean.valueOf yields true only for "true" in any letter case. Any other stored text, for
    * example "yes" or "1", reads as false rather than failing.
    */
   private Boolean loadBoolValue(String key) throws ImagingException
   {
      String rawVal = loadValue(key);
      if (rawVal != null)
      {
         return Boolean.valueOf(rawVal);
      }
      return null;
   }

   /**
    * The default applies only when the key is missing. A stored "false" is returned as false even
    * when the default is TRUE.
    */
   private Boolean loadBoolValue(String key, Boolean defaultValue) throws ImagingException
   {
      String rawVal = loadValue(key);
      if (rawVal != null)
      {
         return Boolean.valueOf(rawVal);
      }
      return defaultValue;
   }

   /**
    * Every write in the class ends here, with the value already converted to a string or null.
    */
   private void saveValue(String key, String value) throws ImagingException
   {
      this.manager.setSystemPreference(key, value);
   }

   /**
    * A null value is written as a null string rather than skipped, so the boxed setters can clear
    * a setting. The typed local variable selects the String overload, because a bare null literal
    * would match several saveValue overloads and not compile.
    */
   private void saveObject(String key, Object value) throws ImagingException
   {
      if (value != null)
      {
         saveValue(key, value.toString());
      }
      else
      {
         String nullString = null;
         saveValue(key, nullString);
      }
   }

   /**
    * Routing the boxed overloads through saveObject gives them null handling. For example,
    * saveValue(key, 42) stores "42", and saveValue(key, (Long) null) clears the key.
    */
   private void saveValue(String key, Long value) throws ImagingException
   {
      saveObject(key, (Object) value);
   }

   private void saveValue(String key, Boolean value) throws ImagingException
   {
      saveObject(key, (Object) value);
   }

   private void saveValue(String key, Integer value) throws ImagingException
   {
      saveObject(key, (Object) value);
   }

   /**
    * Returns the full version of the IPM system that is running.
    * 
    * @return string
    */

   @Override
   public String getIPMVersion()
   {
      return ProductDetails.getInstance().getFullIpmVersion();
   }

   /**
    * Get the name of the security policy store provider. Can be null if the policy store is unknown.
    * 
    * @return SecurityProfile String, may return null
    */
   @Override
   public String getPolicyStoreProvider()
   {
      return IpmSecurityManager.getSecurityProfileDisplayName();
   }

   /**
    * Gets the default color set to use for the annotations.
    * 
    * @return string the default color to use
    */

   @Override
   public String getDefaultColorSet() throws ImagingException
   {
      // An unset color set reads as an empty string, never null.
      return loadValue("UIDefaultColorSet", "");
   }

   /**
    * Sets the default color set to use for annotations.
    * 
    * @param name - the name of the default color set
    */

   @Override
   public void setDefaultColorSet(String name) throws ImagingException
   {
      this.saveValue("UIDefaultColorSet", name);
   }


   /**
    * Gets the preferred DPI use for the viewer.
    * 
    * @return integer the preferred DPI value
    */

   @Override
   public Integer getViewerPreferredDPI() throws ImagingException
   {
      // The default 96 covers an absent key. A stored value of zero or below, for example 0 or -5,
      // is replaced with 96 and written back, so this getter can change the store.
      Integer dpi = loadIntValue("UIViewerPreferredDPI", 96);
      if (dpi == null || dpi <= 0)
      {
         dpi = 96;
         saveValue("UIViewerPreferredDPI", dpi.toString());
      }
      return dpi;
   }

   /**
    * Sets the preferred DPI use for the viewer.
    * 
    * @param newDPI - the preferred DPI value
    */

   @Override
   public void setViewerPreferredDPI(Integer newDPI) throws ImagingException
   {
      // The requested value is snapped to a DPI that OutputFormatSpec supports before it is
      // stored, so a later get can return a different number than was set.
      newDPI = OutputFormatSpec.getClosestSupportedDPIValue(newDPI);
      saveValue("UIViewerPreferredDPI", newDPI.toString());
   }

   /**
    * Gets the maximum number of documents to open in the IPM Viewer.
    * 
    * @return integer the maximum number of viewer documents
    */

   @Override
   public Integer getViewerMaximumDocuments() throws ImagingException
   {
      // Defaults to 25. The setter below applies no range check, so any integer, including zero or
      // a negative one, is stored.
      return loadIntValue("UIViewerMaximumDocuments", 25);
   }

   /**
    * Sets the maximum number of documents to open in the IPM Viewer.
    * 
    * @param maxDocs - the maximum number of viewer documents
    */

   @Override
   public void setViewerMaximumDocuments(Integer maxDocs) throws ImagingException
   {
      // Calling toString on the argument means a null argument throws NullPointerException here
      // instead of clearing the setting.
      saveValue("UIViewerMaximumDocuments", maxDocs.toString());
   }

   /**
    * Gets whether to show the ADF viewer as the default viewer.
    * 
    * @return boolean whether to use the ADF Viewer or not.
    */

   @Override
   public Boolean getViewerAdfByDefault() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("UIViewerAdfByDefault", Boolean.FALSE);
   }

   /**
    * Sets whether to show the ADF viewer as the default viewer.
    * 
    * @param defaultAdfViewer - true to use the ADF Viewer, otherwise false
    */

   @Override
   public void setViewerAdfByDefault(Boolean defaultAdfViewer) throws ImagingException
   {
      // Goes through the Boolean overload, so a null argument clears the stored value instead of
      // failing.
      saveValue("UIViewerAdfByDefault", defaultAdfViewer);
   }

   /**
    * Gets whether to default to the advanced viewer mode. Defaults to false.
    * 
    * This determines what the default, initial viewer mode will be for the user.
    * 
    * @return boolean true to show the advanced viewer mode
    */

   @Override
   public Boolean getViewerUseAdvancedByDefault() throws ImagingException
   {
      return loadBoolValue("UIViewerUseAdvancedByDefault", Boolean.FALSE);
   }

   @Override
   public void setViewerAutoLaunchFileExtensions(String viewerAutoLaunchFileExtensions) throws ImagingException
   {
      // Stored verbatim. No parsing or format check is applied to the extension list.
      saveValue("ViewerAutoLaunchFileExtensions", viewerAutoLaunchFileExtensions);
   }

   @Override
   public String getViewerAutoLaunchFileExtensions() throws ImagingException
   {
      // Unset reads as an empty string.
      return loadValue("ViewerAutoLaunchFileExtensions", "");
   }

   @Override
   public void setViewerAutoLaunchAllExtensions(Boolean viewerAutoLaunchAllExtensions) throws ImagingException
   {
      // The Boolean overload lets a null argument clear the key.
      saveValue("ViewerAutoLaunchAllExtensions", viewerAutoLaunchAllExtensions);
   }

   @Override
   public Boolean getViewerAutoLaunchAllExtensions() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("ViewerAutoLaunchAllExtensions", Boolean.FALSE);
   }
   
   @Override
   public void setInputAgentSampleFileExtensions(String inputAgentSampleFileExtensions) throws ImagingException
   {
      // Stored verbatim, with no validation of the entries.
      saveValue("InputAgentSampleFileExtensions", inputAgentSampleFileExtensions);
   }
   
   @Override
   public String getInputAgentSampleFileExtensions() throws ImagingException
   {
      // When nothing is stored, the default is the single entry text/plain.
      return loadValue("InputAgentSampleFileExtensions", "text/plain");
   }

   /**
    * Sets whether to default to the advanced viewer mode.
    * 
    * @param useAdvancedAsDefaultViewerMode - true to use the advanced viewer mode by default
    */

   @Override
   public void setViewerUseAdvancedByDefault(Boolean useAdvancedAsDefaultViewerMode) throws ImagingException
   {
      // A null argument throws NullPointerException at toString rather than clearing the setting.
      saveValue("UIViewerUseAdvancedByDefault", useAdvancedAsDefaultViewerMode.toString());
   }

   /**
    * Gets whether to lock documents being viewed, and toggles the lock on download.
    * 
    * @return boolean true to lock the document and toggle the lock icon while retrieving it
    */

   @Override
   public Boolean getViewerDownloadLockDocument() throws ImagingException
   {
      // This setting defaults to true when unset, unlike most of the Boolean settings here.
      return loadBoolValue("ViewerDownloadLockDocument", Boolean.TRUE);
   }

   /**
    * Sets whether to lock documents being viewed, and toggles the lock on download.
    * 
    * @param lockDocument - set to true to lock the document and toggle the lock icon while retrieving it
    */

   @Override
   public void setViewerDownloadLockDocument(Boolean lockDocument) throws ImagingException
   {
      saveValue("ViewerDownloadLockDocument", lockDocument.toString());
   }

   /**
    * Gets the maximum number of search results to return from the IPMs search at one time.
    * 
    * @return integer the maximum number of search results, 100 by default
    */

   @Override
   public Integer getMaxSearchResults() throws ImagingException
   {
      // Unset reads as 100.
      return loadIntValue("UIMaxSearchResults", 100);
   }

   /**
    * Sets the maximum number of search results to return from the IPMs search at one time. Must be a positive number.
    * 
    * @param maxSearchResults - the maximum number of search results
    */

   @Override
   public void setMaxSearchResults(Integer maxSearchResults) throws ImagingException
   {
      // Rejects zero and negatives. For example, 0 throws with "0" as the message argument, and 1
      // is the smallest value stored. A null argument fails while unboxing, before the check.
      if (maxSearchResults < 1)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-05017", new String[] { String
               .valueOf(maxSearchResults) });
      }
      saveValue("UIMaxSearchResults", maxSearchResults.toString());
   }

   /**
    * Gets whether to log the detailed time statistics for operations to the IPM log file.
    * 
    * @return boolean true if the time logging details should be written to the IPM log file for each operation
    */

   @Override
   public Boolean getLogDetailedTimes() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("UILogDetailedTimes", Boolean.FALSE);
   }

   /**
    * Sets whether to log the detailed time statistics for operations to the IPM log file.
    * 
    * @param logTimes - set to true in order to record timestamp details in the log file for each operation
    */

   @Override
   public void setLogDetailedTimes(Boolean logTimes) throws ImagingException
   {
      // A null argument throws NullPointerException.
      saveValue("UILogDetailedTimes", logTimes.toString());
   }

   /**
    * Gets the group to add new users that are created to. A new user when created by the user interface can be added
    * to the configured group.
    * 
    * @return string - the group to add new users to when they are created in the user interface, or null
    */

   @Override
   public String getDefaultSecurityGroup() throws ImagingException
   {
      // The default is explicitly null, so an unset group reads as null rather than an empty
      // string.
      return loadValue("DefaultSecurityGroup", null);
   }

   /**
    * Sets the group to add new users that are created to. A new user when created by the user interface will be added
    * to the configured group.
    * 
    * @param securityGroup - the group to add new users when or null for no group assignment
    */

   @Override
   public void setDefaultSecurityGroup(String securityGroup) throws ImagingException
   {
      // The String overload accepts null, which clears the group.
      saveValue("DefaultSecurityGroup", securityGroup);
   }

   @Override
   public String getDefaultSecurityRole() throws ImagingException
   {
      // Unset reads as null.
      return loadValue("DefaultSecurityRole", null);
   }

   @Override
   public void setDefaultSecurityRole(String securityRole) throws ImagingException
   {
      // An empty role skips the mode check and is saved, so clearing the role is always possible.
      // A non-empty role is accepted only when IpmSecurityManager.isOPSSMode() is true. A null
      // argument throws NullPointerException at isEmpty.
      if (!securityRole.isEmpty())
      {
         if (!IpmSecurityManager.isOPSSMode())
         {
            throw new ImagingException(Locale.getDefault(), "TCM-06023", new String[] { securityRole });
         }
      }
      saveValue("DefaultSecurityRole", securityRole);
   }

   @Override
   public int getWSDLCacheTimeout() throws ImagingException
   {
      // The Integer result is unboxed to int. Unset reads as 60.
      return loadIntValue("WSDLCacheTimeout", 60);
   }

   @Override
   public void setWSDLCacheTimeout(int size) throws ImagingException
   {
      // The int is boxed and takes the Integer overload. No range check is applied.
      saveValue("WSDLCacheTimeout", size);
   }




   /**
    * Gets the input directories where the input agent should monitor for input files.
    * 
    * @return string an array of string values that are the input directories to check
    */

   @Override
   public String[] getInputDirectories() throws ImagingException
   {
      // The default is a single relative path ending in the list separator, in the same format
      // that setInputDirectories writes.
      String defaultValue = "IPM" + File.separator + "InputAgent" + File.separator + "Input;";
      String fullList = loadValue("InputAgentInputDirectories", defaultValue);
      // String.split drops trailing empty entries, so the trailing ';' written by the setter adds
      // no blank element. For example, "A;B;" yields {"A","B"}. Unlike
      // getCleanupFileExclusionList, there is no separate empty-list branch here.
      String[] paths = fullList.split(";");
      return paths;
   }

   /**
    * Sets the input directories where the input agent should monitor for input files.
    * 
    * @param directories - the array of input directories to check
    */

   @Override
   public void setInputDirectories(String[] directories) throws ImagingException
   {
      // Every entry is followed by ';', including the last, so {"A","B"} becomes "A;B;". An entry
      // that itself contains ';' reads back as several directories. An empty array stores an empty
      // string.
      StringBuilder dirListing = new StringBuilder();
      for (String dir : directories)
      {
         dirListing.append(dir);
         dirListing.append(";");
      }
      saveValue("InputAgentInputDirectories", dirListing.toString());
   }

   /**
    * Requires a non-empty directory name that matches one of the currently configured input
    * directories. Each failure has its own error code, with the given name as the message
    * argument.
    */
   private void validateInputDir(String directory) throws ImagingException
   {
      // Null and empty names fail here first, so the equalsIgnoreCase call below never runs on
      // null.
      if (StringHelper.isNullOrEmpty(directory, true))
      {
         throw new ImagingException(Locale.getDefault(), "TCM-70031", new String[] { directory });
      }
      boolean foundDir = false;
      // The list is re-read from the store on every call, so it reflects the latest
      // setInputDirectories.
      String[] inputDirs = getInputDirectories();
      for (String dir : inputDirs)
      {
         // The comparison is textual and ignores case. "C:\in" matches "c:\IN" but not "C:\in\"
         // with a trailing separator, and no path normalisation is done.
         if (directory.equalsIgnoreCase(dir))
         {
            foundDir = true;
            break;
         }
      }
      if (!foundDir)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-70032", new String[] { directory });
      }
   }

   /**
    * Gets the number of minutes between current directory checks in the input agent.
    * 
    * @return integer the number of minutes between the current directory checks
    */

   @Override
   public Integer getCheckInterval() throws ImagingException
   {
      // Unset reads as 15.
      return loadIntValue("InputAgentCheckInterval", 15);
   }

   /**
    * Sets the number of minutes between current directory checks in the input agent.
    * 
    * @param intervalAmount - a positive value between 1 - 60 that specifies the input scanning interval in minutes
    */

   @Override
   public void setCheckInterval(Integer intervalAmount) throws ImagingException
   {
      // The range is inclusive on both ends: 1 and 60 are saved, while 0 and 61 throw with the
      // value as the message argument.
      if (intervalAmount >= 1 && intervalAmount <= 60)
      {
         saveValue("InputAgentCheckInterval", intervalAmount);
      }
      else
      {
         throw new ImagingException(Locale.getDefault(), "TCM-70016", new String[] { String.valueOf(intervalAmount) });
      }
   }

   /**
    * Gets the maximum number of pages the IPM Viewer will show in the thumbnail tree.
    * 
    * @return integer 0 to show all pages, any number greater than 0 to act as a threshold at which to start collapsing
    *         the thumbnail tree
    */

   @Override
   public Integer getViewerMaxPages() throws ImagingException
   {
      // Defaults to 0, which the setter below also accepts.
      return loadIntValue("ViewerMaxPages", 0);
   }

   /**
    * Sets the maximum number of pages the IPM Viewer will show in the thumbnail tree.
    * 
    * @param maxPagesLimit - 0 to show all pages, any number greater than 0 to act as a threshold at which to start
    *                collapsing the thumbnail tree
    */

   @Override
   public void setViewerMaxPages(Integer maxPagesLimit) throws ImagingException
   {
      // Only negatives are rejected. Zero and any positive number are stored.
      if (maxPagesLimit < 0)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-70035", new String[] { String.valueOf(maxPagesLimit) });
      }
      saveValue("ViewerMaxPages", maxPagesLimit);
   }

   /**
    * If the input agent cleanup flag "InputAgentCleanupInputFiles" is set to true, the number of days after which the
    * successfully processed input file directories should be removed. A value of 0 means to keep all directories and
    * the input files they contain.
    * 
    * @return integer the number of days after which successfully processed input file directories should be cleanedup,
    *         where 0 means to never do cleanup.
    */

   @Override
   public Integer getCleanupExpireDays() throws ImagingException
   {
      // Defaults to 0.
      return loadIntValue("InputAgentFileCleanupExpireDays", 0);
   }

   /**
    * If the input agent cleanup flag "InputAgentCleanupInputFiles" is set to true, the number of days after which the
    * successfully processed input file directories should be removed. A value of 0 means to keep all directories and
    * the input files they contain.
    * 
    * @param expireDays - the number of days after which successfully processed input file directories should be
    *                cleanedup, where 0 means to never do cleanup.
    */

   @Override
   public void setCleanupExpireDays(Integer expireDays) throws ImagingException
   {
      // The range is inclusive, 0 to 60: 60 is saved and 61 throws.
      if (expireDays < 0 || expireDays > 60)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-70029", new String[] { String.valueOf(expireDays) });
      }
      saveValue("InputAgentFileCleanupExpireDays", expireDays);
   }

   @Override
   public String[] getCleanupFileExclusionList() throws ImagingException
   {
      // An empty or unset list returns a zero-length array instead of splitting.
      String fullList = loadValue("InputAgentCleanupFileExclusionList", "");
      if (fullList.length() == 0)
      {
         return new String[] {};
      }
      // Trailing separators are dropped by split, so "a.txt;b.txt;" yields two names.
      String[] paths = fullList.split(";");
      return paths;
   }

   @Override
   public void setCleanupFileExclusionList(String[] fileNames) throws ImagingException
   {
      // Uses the same ';'-terminated format as setInputDirectories, so the getter above can split
      // it back.
      StringBuilder dirListing = new StringBuilder();
      for (String dir : fileNames)
      {
         dirListing.append(dir);
         dirListing.append(";");
      }
      saveValue("InputAgentCleanupFileExclusionList", dirListing.toString());

   }

   @Override
   public Boolean getCleanupInputFiles() throws ImagingException
   {
      // The interface getter fixes the fallback at false. The overload below lets a caller choose
      // a different fallback for an unset key.
      return loadBoolValue("InputAgentCleanupInputFiles", false);
   }

   public Boolean getCleanupInputFiles(Boolean defaultVal) throws ImagingException
   {
      // The caller's default is returned only when the key is absent. A stored value always wins.
      return loadBoolValue("InputAgentCleanupInputFiles", defaultVal);
   }

   @Override
   public void setCleanupInputFiles(Boolean cleanupInputFiles) throws ImagingException
   {
      // A null argument throws NullPointerException.
      saveValue("InputAgentCleanupInputFiles", cleanupInputFiles.toString());
   }

   @Override
   public Boolean getDisableInputAgent() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("DisableInputAgent", Boolean.FALSE);
   }

   @Override
   public void setDisableInputAgent(Boolean disableInputAgent) throws ImagingException
   {
      saveValue("DisableInputAgent", disableInputAgent.toString());
   }

   @Override
   public String getSampleDirectory() throws ImagingException
   {
      // The default is a relative path built with the platform separator, so it differs between
      // Windows and other systems.
      return loadValue("InputSampleDirectory", "IPM" + File.separator + "InputAgent" + File.separator
            + "Input" + File.separator + "Samples");
   }

   @Override
   public void setSampleDirectory(String sampleDir) throws ImagingException
   {
      // Stored verbatim. The directory is not checked for existence, unlike setCacheLocation.
      saveValue("InputSampleDirectory", sampleDir);
   }



   @Override
   public Integer getInputAgentRetryCount() throws ImagingException
   {
      // Unset reads as 3.
      return loadIntValue("IARetryCount", 3);
   }

   @Override
   public void setInputAgentRetryCount(Integer count) throws ImagingException
   {
      // The range is inclusive, 0 to 100, so zero retries is allowed and 101 throws.
      if (count >= 0 && count <= 100)
      {
         saveValue("IARetryCount", count);
      }
      else
      {
         throw new ImagingException(Locale.getDefault(), "TCM-70020", new String[] { String.valueOf(count) });
      }
   }

   /**
    * Set the cached location.
    * 
    * @param cacheLocation
    * @throws ImagingException
    */
   @Override
   public void setCacheLocation(String cacheLocation) throws ImagingException
   {
      // An empty string skips the check and is stored, which clears the location. A non-empty path
      // must already exist on this server; it is not created, and writability is not checked. A
      // null argument throws NullPointerException at isEmpty.
      if (!cacheLocation.isEmpty() && !new File(cacheLocation).exists())
      {
         throw new ImagingException(Locale.getDefault(), "TCM-07030", new String[] {});
      }

      saveValue("RenderCacheLocation", cacheLocation);

   }

   /**
    * Get the cached location.
    * 
    * @return
    */
   @Override
   public String getCacheLocation() throws ImagingException
   {
      return loadValue("RenderCacheLocation", "");
   }

   /**
    * Set the cache timeout
    * 
    * @param cacheTimeout
    * @throws ImagingException
    */
   @Override
   public void setViewerCacheTimeout(Integer cacheTimeout) throws ImagingException
   {
      // Accepts 30000 to 1800000 inclusive. The getter's default of 300000 lies inside this range,
      // and 29999 throws.
      if (!(cacheTimeout >= 30000 && cacheTimeout <= 1800000))
      {
         throw new ImagingException(Locale.getDefault(), "TCM-00046", new String[] {});
      }
      saveValue("ViewerCacheTimeout", cacheTimeout);
   }

   /**
    * Get the cache timeout
    * 
    * @return
    * @throws ImagingException
    */
   @Override
   public Integer getViewerCacheTimeout() throws ImagingException
   {
      // 5 * 60 * 1000 evaluates to 300000.
      return loadIntValue("ViewerCacheTimeout", 5 * 60 * 1000);
   }

   /**
    * Set the cache age limit
    * 
    * @param cacheAgeLimit
    * @throws ImagingException
    */
   @Override
   public void setCacheAgeLimit(Integer cacheAgeLimit) throws ImagingException
   {
      // Zero and negatives throw, so 1 is the smallest value stored.
      if (cacheAgeLimit < 1)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-00045", new String[] {});
      }
      saveValue("RenderCacheAgeLimit", cacheAgeLimit);
   }

   /**
    * Get the cache age limit.
    * 
    * @return
    */
   @Override
   public Integer getCacheAgeLimit() throws ImagingException
   {
      // Unset reads as 60.
      return loadIntValue("RenderCacheAgeLimit", 60);
   }

   /**
    * Set the Jpeg image quality
    * 
    * @param jpegImageQuality
    * @throws ImagingException
    */
   @Override
   public void setJpegImageQuality(Integer jpegImageQuality) throws ImagingException
   {
      // Accepts 0 to 100 inclusive. For example, 101 and -1 throw with no message arguments.
      if (!(0 <= jpegImageQuality && 100 >= jpegImageQuality))
      {
         throw new ImagingException(Locale.getDefault(), "TCM-07033", new String[] {});
      }
      saveValue("RenderJpegImageQuality", jpegImageQuality);
   }

   /**
    * Get the Jpeg image quality
    * 
    * @return
    */
   @Override
   public Integer getJpegImageQuality() throws ImagingException
   {
      // Unset reads as 100, the top of the accepted range.
      return loadIntValue("RenderJpegImageQuality", 100);
   }

   /**
    * Set the gd font path.
    * 
    * @param gdFontPath
    * @throws ImagingException
    */
   @Override
   public void setGDFontPath(String gdFontPath) throws ImagingException
   {
      // Follows the same rule as setCacheLocation: empty clears the setting, and any other value
      // must already exist on disk.
      if (!gdFontPath.isEmpty() && !new File(gdFontPath).exists())
      {
         throw new ImagingException(Locale.getDefault(), "TCM-07030", new String[] {});
      }

      saveValue("RenderGDFontPath", gdFontPath);

   }

   /**
    * Get the gd font path.
    * 
    * @return
    */
   @Override
   public String getGDFontPath() throws ImagingException
   {
      // Unset reads as an empty string.
      return loadValue("RenderGDFontPath", "");
   }

   @Override
   public void setViewerCachePath(String cachePath) throws ImagingException
   {
      InitialContext ic = null;
      try {
         // The CacheManagerTimer bean is looked up in JNDI before anything else. A failed lookup
         // or a null result throws TCM-07043 before the path is touched, so a path can only be
         // saved where that bean is deployed.
         ic = new InitialContext();
         CacheManagerTimer cacheManagerTimer =
            (CacheManagerTimer) ic.lookup("ejb.oracle.imaging.viewer.CacheManagerTimer#oracle.imaging.viewer.cache.CacheManagerTimer");
         if (cacheManagerTimer == null)
            throw new ImagingException(Locale.getDefault(), "TCM-07043", new String[] {});
      } catch (NamingException e) {
         throw new ImagingException(Locale.getDefault(), "TCM-07043", new String[] {});
      } finally {
         if (ic != null) {
            try { ic.close(); } catch (NamingException ne) { }
         }
      }       
      // A null or empty path skips the directory checks and is stored, which clears the setting.
      if (!StringHelper.isNullOrEmpty(cachePath)) 
      {
         try
         {
            // Missing directories are created. The mkdirs result is not checked; the canWrite test
            // below catches a failure.
            if (!new File(cachePath).exists())
               new File(cachePath).mkdirs();
            // Beyond canWrite, on Windows the code also probes by creating text.txt in the
            // directory. createNewFile returning false, for instance because that file already
            // exists, is treated as unwritable.
            if (!new File(cachePath).canWrite() || 
               (System.getProperty("os.name").contains("Windows")
                  && !new File(cachePath + "\\text.txt").createNewFile()))
                  throw new ImagingException(Locale.getDefault(), "TCM-07030", new String[] {});
         }
         catch (Exception e)
         {
            // Every failure inside the try, including the ImagingException thrown just above,
            // leaves as TCM-07030, so callers see a single code for any unusable path.
            throw new ImagingException(Locale.getDefault(), "TCM-07030", new String[] {});
         }
         
      }
      
      // Removes the probe file created by the Windows check so that it does not stay in the cache
      // directory.
      if (new File(cachePath + "\\text.txt").exists())
         new File(cachePath + "\\text.txt").delete();
      
      saveValue("CachePath", cachePath);
   }

   @Override
   public String getViewerCachePath() throws ImagingException
   {
      // There is no default, so an unset path reads as null.
      return loadValue("CachePath");

   }

   @Override
   public void setViewerCacheDays(int cacheDays) throws ImagingException
   {
      // Accepts 0 to 2000 inclusive. For example, 2001 throws with "2001" as the message argument.
      if (cacheDays >= 0 && cacheDays <= 2000)
         saveValue("CacheDays", cacheDays);
      else
         throw new ImagingException(Locale.getDefault(), "TCM-07041", new String[] {String.valueOf(cacheDays)});
   }
   
   @Override
   public int getViewerCacheDays() throws ImagingException 
   {
      // Unset reads as 30. The cast unboxes the Integer to the int return type.
      return (int)loadIntValue("CacheDays", 30);
   }

   @Override
   public void setViewerCacheEnablePrecache(Boolean enabled) throws ImagingException
   {
      saveValue("CacheEnablePrecache", enabled);
   }

   @Override
   public Boolean getViewerCacheEnablePrecache() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("CacheEnablePrecache", Boolean.FALSE);
   }
   
   @Override
   public void setViewerCacheEnableEncryption(Boolean enabled) throws ImagingException
   {
      // Enabling requires a password credential stored under map "oracle.imaging" and key
      // "viewer.cache". Disabling skips the lookup. A null argument fails while unboxing in the
      // if.
      if(enabled)
      {
         String csfKey = "viewer.cache";
         String csfMap = "oracle.imaging";
         PasswordCredential credential = CSFManager.getCSFCredential(csfKey, csfMap);
         if (credential == null)
            throw new ImagingException(Locale.getDefault(), "TCM-07042", new String[] {});
      }
      
      // Reached only when encryption is being disabled or the credential was found.
      saveValue("CacheEnableEncryption", enabled);
   }

   @Override
   public Boolean getViewerCacheEnableEncryption() throws ImagingException
   {
      return loadBoolValue("CacheEnableEncryption", Boolean.FALSE);
   }

   @Override
   public void setViewerCacheMaintainDimensions(Boolean maintain) throws ImagingException
   {
      saveValue("CacheMaintainDims", maintain);
   }

   @Override
   public Boolean getViewerCacheMaintainDimensions() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("CacheMaintainDims", Boolean.FALSE);
   }

   /**
    * Sets the SSL-only flag for Basic Authentication.
    * @param value - sets the boolean value for the SSL-Only Basic Authentication
    * @throws ImagingException
    */
   @Override
   public void setRequireBasicAuthSSL(Boolean value) throws ImagingException
   {
      // A null argument throws NullPointerException.
      saveValue("RequireBasicAuthSSL", value.toString());
   }

   /**
    * @return boolean value for setting SSL only Basic Authentication
    * @throws ImagingException
    */
   @Override
   public Boolean getRequireBasicAuthSSL() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("RequireBasicAuthSSL", Boolean.FALSE);
   }
   /**
    * Set the document file timeout. The value must be non-negative.
    * 
    * @param timeout - the low level timeout for fetching document data
    */

   @Override
   public void setDocumentFileTimeout(Integer timeout) throws ImagingException
   {
      // Zero is allowed and only negatives throw. A null argument fails while unboxing.
      if (timeout < 0)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-02040", new String[] {String.valueOf(timeout)});
      }
      saveValue("DocumentFileTimeout", timeout);
   }

   /**
    * Gets the document file timeout. The default value is 2,000,000
    * 
    * @return integer the low level timeout for fetching document data
    */

   @Override
   public Integer getDocumentFileTimeout() throws ImagingException
   {
      // Unset reads as 2000000.
      return loadIntValue("DocumentFileTimeout", 2000000);
   }

   /**
    * Get the String value of uptime in HH:MM:SS (Hours:Minutes:Seconds) Format
    */

   @Override
   public String getUptime()
   {
      // Elapsed milliseconds since this object was constructed. getElapsedTime then formats this
      // value.
      long elapsedTime = System.currentTimeMillis() - this.startTimeInMillis;

      return getElapsedTime(elapsedTime);
   }

   /**
    * Truncates to whole seconds, then derives seconds as s % 60, minutes as (s % 3600) / 60 and
    * hours as s / 3600. For example, 3725400 ms gives 3725 s, which is "01:02:05". Hours never
    * wrap at 24, so 90061000 ms gives "25:01:01".
    */
   private String getElapsedTime(long elapsedTime)
   {
      int padding = 2;
      // Builds the format "%02d" from padding at runtime, so changing padding widens or narrows
      // all three fields together. Longer values are never truncated.
      String format = String.format("%%0%dd", padding);
      elapsedTime = elapsedTime / 1000;
      String seconds = String.format(format, elapsedTime % 60);
      String minutes = String.format(format, (elapsedTime % 3600) / 60);
      String hours = String.format(format, elapsedTime / 3600);
      return hours + ":" + minutes + ":" + seconds;
   }

   @Override
   public void setImagingTenantId(Long tenantId) throws ImagingException
   {
      saveValue("ImagingTenantId", tenantId);
   }

   @Override
   public Long getImagingTenantId() throws ImagingException
   {
      // There is no default, so an unset tenant id reads as null.
      return loadLongValue("ImagingTenantId");
   }

   @Override
   public void setImagingTenantName(String tenantName) throws ImagingException
   {
      saveValue("ImagingTenantName", tenantName);
   }

   @Override
   public String getImagingTenantName() throws ImagingException
   {
      // Unset reads as null.
      return loadValue("ImagingTenantName");
   }

   @Override
   public Boolean getViewerLaunchOnSingleHit() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("UIViewerLaunchOnSingleHit", Boolean.FALSE);
   }

   @Override
   public void setViewerLaunchOnSingleHit(Boolean launch) throws ImagingException
   {
      // A null argument throws NullPointerException.
      saveValue("UIViewerLaunchOnSingleHit", launch.toString());
   }

   @Override
   public Integer getViewerInitialZoom() throws ImagingException
   {
      // The default is the zoom value for ZOOM_100, looked up through its ordinal. The actual
      // number is defined in ViewerOptions.
      return loadIntValue("UIViewerInitialZoom", ViewerOptions.ZoomLevel.getZoomFromOrdinal(ViewerOptions.ZoomLevel.ZOOM_100.ordinal()));
   }

   @Override
   public void setViewerInitialZoom(Integer zoom) throws ImagingException
   {
      try
      {
         // getZoomLevel is called only for validation. Any exception in this block, including one
         // from the save on the next line, is reported as TCM-05019 with the zoom as the message
         // argument.
         ViewerOptions.ZoomLevel.getZoomLevel(zoom); // method will throw exception if zoom is invalid
         saveValue("UIViewerInitialZoom", zoom);
      }
      catch (Exception ex)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-05019", new String[] { String.valueOf(zoom) });
      }
      saveValue("UIViewerInitialZoom", zoom);
   }

   @Override
   public Integer getViewerPropertiesPanelPlacement() throws ImagingException
   {
      // Placements are stored as PanelPosition ordinals, so reordering that enum's constants would
      // change how existing stored numbers are read. Unset reads as the LEFT ordinal.
      return loadIntValue("UIViewerPropertiesPanelPlacement", ViewerOptions.PanelPosition.LEFT.ordinal());
   }

   @Override
   public void setViewerPropertiesPanelPlacement(Integer placement) throws ImagingException
   {
      // Validation and saving are shared with the other panel placements through
      // savePlacementValue.
      savePlacementValue("UIViewerPropertiesPanelPlacement", placement);
   }

   @Override
   public Integer getViewerStickyNotesPanelPlacement() throws ImagingException
   {
      // Same ordinal storage and LEFT default as the properties panel.
      return loadIntValue("UIViewerStickyNotesPanelPlacement", ViewerOptions.PanelPosition.LEFT.ordinal());
   }

   @Override
   public void setViewerStickyNotesPanelPlacement(Integer placement) throws ImagingException
   {
      savePlacementValue("UIViewerStickyNotesPanelPlacement", placement);
   }

   @Override
   public Integer getViewerHistoryPanelPlacement() throws ImagingException
   {
      // Same ordinal storage and LEFT default as the properties panel.
      return loadIntValue("UIViewerHistoryPanelPlacement", ViewerOptions.PanelPosition.LEFT.ordinal());
   }

   @Override
   public void setViewerHistoryPanelPlacement(Integer placement) throws ImagingException
   {
      savePlacementValue("UIViewerHistoryPanelPlacement", placement);
   }

   @Override
   public Integer getViewerLeftPanelWidth() throws ImagingException
   {
      // Unset reads as 285. The setter below applies no range check.
      return loadIntValue("UIViewerLeftPanelWidth", 285);
   }

   @Override
   public void setViewerLeftPanelWidth(Integer width) throws ImagingException
   {
      saveValue("UIViewerLeftPanelWidth", width.toString());
   }

   @Override
   public Integer getViewerBottomPanelHeight() throws ImagingException
   {
      // Unset reads as 160. The setter below applies no range check.
      return loadIntValue("UIViewerBottomPanelHeight", 160);
   }

   @Override
   public void setViewerBottomPanelHeight(Integer height) throws ImagingException
   {
      saveValue("UIViewerBottomPanelHeight", height.toString());
   }

   @Override
   public Boolean getViewerCollapseLeftPanel() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("UIViewerCollapseLeftPanel", Boolean.FALSE);
   }

   @Override
   public void setViewerCollapseLeftPanel(Boolean collapse) throws ImagingException
   {
      saveValue("UIViewerCollapseLeftPanel", collapse.toString());
   }

   @Override
   public Boolean getSupportingContentFields() throws ImagingException
   {
      // The key here is UISupportingContentField, which differs from the method name, so the two
      // must be kept in step with the setter below.
      return loadBoolValue("UISupportingContentField", Boolean.FALSE);
   }

   @Override
   public void setSupportingContentFields(Boolean show) throws ImagingException
   {
      saveValue("UISupportingContentField", show.toString());
   }

   @Override
   public Boolean getViewerCollapseBottomPanel() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("UIViewerCollapseBottomPanel", Boolean.FALSE);
   }

   @Override
   public void setViewerCollapseBottomPanel(Boolean collapse) throws ImagingException
   {
      saveValue("UIViewerCollapseBottomPanel", collapse.toString());
   }

   /**
    * Validates the placement by asking PanelPosition to resolve it, relying on that call to throw
    * for an unknown value. Any exception inside, including a save failure, becomes TCM-05018. A
    * null placement reaches the message as "null".
    */
   private void savePlacementValue(String panel, Integer placement) throws ImagingException
   {
      try
      {
         ViewerOptions.PanelPosition.getPanelPosition(placement); // method will throw exception if placement is invalid
         saveValue(panel, placement.toString());
      }
      catch (Exception ex)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-05018", new String[] { String.valueOf(placement) });
      }
   }

   @Override
   public Boolean getOnlyCreatorCanModifyAnnotation() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("UIViewerOnlyCreatorCanModifyAnnotation", Boolean.FALSE);
   }

   @Override
   public void setOnlyCreatorCanModifyAnnotation(Boolean onlyAuthorCanModify) throws ImagingException
   {
      // A null argument throws NullPointerException.
      saveValue("UIViewerOnlyCreatorCanModifyAnnotation", onlyAuthorCanModify.toString());
   }
   
   @Override
   public Boolean getViewVerifyJavaInstall() throws ImagingException
   {
      // Defaults to true when unset.
      return loadBoolValue("ViewVerifyJavaInstall", Boolean.TRUE);
   }

   @Override
   public void setViewVerifyJavaInstall(Boolean viewVerifyJavaInstall) throws ImagingException
   {
      saveValue("ViewVerifyJavaInstall", viewVerifyJavaInstall.toString());
   }

   @Override
   public Boolean getWSILLessMode() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("WSILLessMode", Boolean.FALSE);
   }

   @Override
   public void setWSILLessMode(Boolean getWSIL) throws ImagingException
   {
      saveValue("WSILLessMode", getWSIL.toString());
   }
   
   @Override
   public void setOITProcessTimeout(Long timeoutSeconds) throws ImagingException
   {
      // Zero is allowed and only negatives throw. A null argument fails while unboxing.
      if (timeoutSeconds < 0)
            throw new ImagingException(Locale.getDefault(), "TCM-07044", new String[]{String.valueOf(
                  timeoutSeconds)});
      saveValue("OITProcessTimeout", timeoutSeconds);
   }

   @Override
   public Long getOITProcessTimeout() throws ImagingException
   {
      // Unset reads as 1800. The literal is a long to match the Long default parameter.
      return loadLongValue("OITProcessTimeout", 1800l);
   }
   
   @Override
   public String getOITProcessTimezone() throws ImagingException
   {
      // Stored and returned as text. Unset reads as "0", which lies inside the decimal range that
      // the setter accepts.
      return loadValue("OITProcessTimezone", "0");
   }

   @Override
   public void setOITProcessTimezone(String timeZone) throws InvalidAttributeValueException,
         ImagingException
   {
      // Two forms are accepted. Text starting with 0x or 0X must exactly equal one of the three
      // SPECIAL_FLAGS. Any other text must parse as a decimal int from -96 to 96. For example,
      // "-96" and "+5" pass, while "97", "0x1" and "abc" fail.
      boolean validTimeZone = false;
      if (timeZone.startsWith("0x") || timeZone.startsWith("0X"))
      {
         if (SPECIAL_FLAGS.contains(timeZone))
         {
            validTimeZone = true;
         }
      }
      else
      {
         try
         {
            // Integer.parseInt accepts a leading sign, so "+5" is valid and is stored as "+5", not
            // normalised to "5".
            int tZValue = Integer.parseInt(timeZone);
            if ((tZValue >= -96) && (tZValue <= 96))
            {
               validTimeZone = true;
            }
         }
         catch (NumberFormatException e)
         {
            // eat it; will see from bool
         }
      }
      if (!validTimeZone)
      {
         // The failure is the JMX InvalidAttributeValueException rather than ImagingException. Its
         // text is resolved from message TCM-07049 with the rejected value.
         throw new InvalidAttributeValueException(ImagingException.getErrorMessage("TCM-07049",
               new String[] { timeZone }, Locale.getDefault()));
      }
      // Only reached for valid input, and the original string is stored unchanged.
      saveValue("OITProcessTimezone", timeZone);
   }


   @Override
   public Boolean getUseBindAwareHint() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("UseBindAwareHint", Boolean.FALSE);
   }


   @Override
   public void setUseBindAwareHint(Boolean value) throws ImagingException
   {

      saveValue("UseBindAwareHint", value.toString());
   }


   @Override
   public Boolean getRevisionUpdateForMetadata() throws ImagingException
   {
      // Defaults to true when unset.
      return loadBoolValue("RevisionUpdateForMetadata", Boolean.TRUE);
   }


   @Override
   public void setRevisionUpdateForMetadata(Boolean value) throws ImagingException
   {
      saveValue("RevisionUpdateForMetadata", value.toString());
   }


   @Override
   public String getIpmViewerFrameBustingWhiteList() throws ImagingException
   {
      // There is no default, so an unset list reads as null.
      return loadValue("IpmViewerFrameBustingWhiteList");
   }


   @Override
   public void setIpmViewerFrameBustingWhiteList(String domain) throws ImagingException
   {
      // A null domain throws NullPointerException here, whereas setBpelWsilAllowedHosts turns null
      // into an empty string.
      saveValue("IpmViewerFrameBustingWhiteList", domain.toString());
   }


   @Override
   public String getBpelWsilAllowedHosts() throws ImagingException
   {
      // Unset reads as null.
      return loadValue("BpelWsilAllowedHosts");
   }


   @Override
   public void setBpelWsilAllowedHosts(String hosts) throws ImagingException
   {
      // Null is stored as an empty string, so after a null set the getter returns "" rather than
      // null.
      saveValue("BpelWsilAllowedHosts", hosts == null ? "" : hosts.toString());
   }


   @Override
   public int getWorkflowAgentSoaRetryCount() throws ImagingException
   {
      // Unset reads as 3, unboxed to int.
      return loadIntValue("WorkflowAgentSoaRetryCount", 3);
   }


   @Override
   public void setWorkflowAgentSoaRetryCount(int count) throws ImagingException
   {
      // Only negatives throw, so zero retries is allowed.
      if (count < 0)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-04056", new String[] { String.valueOf(count) });
      }
      saveValue("WorkflowAgentSoaRetryCount", count);
   }


   @Override
   public int getInputAgentInputFileAgeSeconds() throws ImagingException
   {
      // Unset reads as 60.
      return loadIntValue("InputAgentInputFileAgeSeconds", 60);
   }


   @Override
   public void setInputAgentInputFileAgeSeconds(int count) throws ImagingException
   {
      // Only negatives throw, so 0 is allowed.
      if (count < 0)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-04057", new String[] { String.valueOf(count) });
      }
      saveValue("InputAgentInputFileAgeSeconds", count);
   }

   @Override
   public int getUcmFileUploadMaxChunkSize() throws ImagingException
   {
      // In fusion apps mode the getter always returns 0, whatever is stored. The setter still
      // writes the value.
      if (ServerInfo.isFusionAppsMode())
      {
         return 0;
      }
      // Outside that mode, unset reads as 25000000.
      return loadIntValue("UcmFileUploadMaxChunkSize", 25000000);
   }


   @Override
   public void setUcmFileUploadMaxChunkSize(int size) throws ImagingException
   {
      // Accepts either 0 or at least 512000. For example, 100 throws, while 0 and 512000 are
      // saved.
      if ((size < 512000) && (size != 0))
      {
         throw new ImagingException(Locale.getDefault(), "TCM-99010", new String[] { String.valueOf(size) });
      }
      saveValue("UcmFileUploadMaxChunkSize", size);
   }


   @Override
   public Boolean getInputAgentConvertInvalidNonrequiredToBlank() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("InputAgentConvertInvalidNonrequiredToBlank", Boolean.FALSE);
   }


   @Override
   public void setInputAgentConvertInvalidNonrequiredToBlank(Boolean value) throws ImagingException
   {
      saveValue("InputAgentConvertInvalidNonrequiredToBlank", value.toString());
   }


   @Override
   public int getAxfSolutionParamsValueSize() throws ImagingException
   {
      // Both setters reject values under 1000, so the default of 1000 is the smallest accepted
      // value.
      return loadIntValue("AxfSolutionParamsValueSize", 1000);
   }


   @Override
   public Boolean getFusionAppsJNLPViewerEnabled() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("FusionAppsJNLPViewerEnabled", Boolean.FALSE);
   }

   @Override
   public void setFusionAppsJNLPViewerEnabled(Boolean value) throws ImagingException
   {
      saveValue("FusionAppsJNLPViewerEnabled", value.toString());
   }


   // Validates the size; saves it only when init is true, without syncing the database column.
   public void setAxfSolutionParamsValueSize(int size, boolean init) throws ImagingException
   {
      if (size < 1000)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-00032", new String[] { String.valueOf(size) });
      }
      // With init false the method only validates. For example, 500 throws and 2000 returns
      // without writing.
      if (init)
      {
         saveValue("AxfSolutionParamsValueSize", size);     
      }
   }

   @Override
   public void setAxfSolutionParamsValueSize(int size) throws ImagingException
   {
      // Applies the same lower bound of 1000 as the two-argument form.
      if (size < 1000)
      {
         throw new ImagingException(Locale.getDefault(), "TCM-00032", new String[] { String.valueOf(size) });
      }
      new IpmSystemInit();
      // The stored value is whatever the sync call returns, so it can differ from the size passed
      // in.
      int valueToSave = IpmSystemInit.syncDBColumnLenghWithMBeanValue(size, false);
      saveValue("AxfSolutionParamsValueSize", valueToSave);
   }

   @Override
   public String getIpmCustomLogoutURL() throws ImagingException
   {
      // Unset reads as an empty string.
      return loadValue("IpmCustomLogoutURL", "");
   }

   @Override
   public void setIpmCustomLogoutURL(String url) throws ImagingException
   {
      // A null url throws NullPointerException at toString.
      this.saveValue("IpmCustomLogoutURL", url.toString());
   }

   @Override
   public Boolean getAutoCollapseAccordianPanels() throws ImagingException
   {
      // Defaults to true when unset.
      return loadBoolValue("AutoCollapseAccordianPanels", Boolean.TRUE);
   }

   @Override
   public void setAutoCollapseAccordianPanels(Boolean autoCollapsePanels) throws ImagingException
   {
      // The Boolean overload lets a null argument clear the key.
      this.saveValue("AutoCollapseAccordianPanels", autoCollapsePanels);
   }

   @Override
   public void setDisableOriginalInViewerForRedactedDocuments(Boolean disableOriginalInViewerForRedactedDocuments) throws ImagingException
   {
      this.saveValue("DisableOriginalInViewerForRedactedDocuments", disableOriginalInViewerForRedactedDocuments);
   }

   @Override
   public Boolean getDisableOriginalInViewerForRedactedDocuments() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("DisableOriginalInViewerForRedactedDocuments", Boolean.FALSE);
   }

   public void setUpdatedDocCreationDateToDATETIME(Boolean updatedDocCreationDateToDATETIME) throws ImagingException
   {
      // The Boolean overload lets a null argument clear the key.
      this.saveValue("UpdatedDocCreationDateToDATETIME", updatedDocCreationDateToDATETIME);
   }

   public Boolean getUpdatedDocCreationDateToDATETIME() throws ImagingException
   {
      // Unset reads as false.
      return loadBoolValue("UpdatedDocCreationDateToDATETIME", Boolean.FALSE);
   }

   @Override
   public void setAccessControlAllowOriginCORS(String accessControlAllowOriginCORS) throws ImagingException
   {
      // Stored verbatim, with no format check.
      this.saveValue("AccessControlAllowOriginCORS", accessControlAllowOriginCORS);
   }

   @Override
   public String getAccessControlAllowOriginCORS() throws ImagingException
   {
      // Unset reads as an empty string.
      return loadValue("AccessControlAllowOriginCORS", "");
   }

   @Override
   public void setAccessControlAllowCredentialsCORS(Boolean accessControlAllowCredentialsCORS) throws ImagingException
   {
      this.saveValue("AccessControlAllowCredentialsCORS", accessControlAllowCredentialsCORS);
   }

   @Override
   public Boolean getAccessControlAllowCredentialsCORS() throws ImagingException
   {
      // Defaults to true when unset.
      return loadBoolValue("AccessControlAllowCredentialsCORS", Boolean.TRUE);
   }

}
