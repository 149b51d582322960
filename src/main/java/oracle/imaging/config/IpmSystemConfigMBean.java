/*
 * Declares the management contract for imaging system settings: string constants that name stored
 * configuration entries, plus getter and setter pairs that expose each setting as an attribute.
 * Under the JMX naming rules for MBean interfaces, a getX and setX pair with the same type forms
 * one read-write attribute named X, and a getter alone forms a read-only attribute. The method
 * names and types therefore fix what management clients see. Every attribute carries a Description
 * annotation whose resourceKey is looked up in the ipmWlstResourceBundle bundle, and nearly every
 * accessor declares ImagingException, so callers must handle a failed read or write.
 */
package oracle.imaging.config;

import javax.management.InvalidAttributeValueException;

import oracle.as.jmx.framework.annotations.Description;
import oracle.imaging.ImagingException;

/**
 * This type-level Description describes the MBean as a whole through the key ipm_description.
 * Unlike most attribute keys it has no _shortDescription suffix, so the bundle must hold that
 * exact key.
 */
@Description(resourceKey = "ipm_description",
    resourceBundleBaseName="ipmWlstResourceBundle")
public interface IpmSystemConfigMBean {
  
  /**
   * As interface fields, these constants are implicitly public, static and final, so every
   * implementor and caller shares one copy. The string values, not the Java names, identify
   * entries, so renaming a constant keeps its value while editing a value changes what every user
   * of the constant refers to.
   */
  static final String UI_COLOR_SET_KEY = "UIDefaultColorSet";
  /**
   * The Boolean attribute ViewerLaunchOnSingleHit has a setting name that keeps the UIViewer
   * prefix.
   */
  static final String UI_LAUNCH_VIEWER_ON_SINGLE_HIT_KEY = "UIViewerLaunchOnSingleHit";
  /**
   * The matching attribute ViewerInitialZoom is an Integer; no range is enforced by this
   * interface.
   */
  static final String UI_INITIAL_VIEWER_ZOOM_KEY = "UIViewerInitialZoom";
  /**
   * The three panel-placement settings are Integer attributes, so any placement choice is carried
   * as a number rather than an enum.
   */
  static final String UI_PROPERTIES_PANEL_PLACEMENT_KEY = "UIViewerPropertiesPanelPlacement";
  static final String UI_STICKYNOTES_PANEL_PLACEMENT_KEY = "UIViewerStickyNotesPanelPlacement";
  static final String UI_HISTORY_PANEL_PLACEMENT_KEY = "UIViewerHistoryPanelPlacement";
  /**
   * The width pairs with the Integer attribute ViewerLeftPanelWidth, and the height on the next
   * line pairs with ViewerBottomPanelHeight; no unit or bound is declared here.
   */
  static final String UI_LEFT_PANEL_WIDTH_KEY = "UIViewerLeftPanelWidth";
  static final String UI_BOTTOM_PANEL_HEIGHT_KEY = "UIViewerBottomPanelHeight";
  static final String UI_COLLAPSE_LEFT_PANEL_KEY = "UIViewerCollapseLeftPanel";
  /**
   * This constant has no _KEY suffix and its value is singular. The related attribute
   * SupportingContentFields is a Boolean even though its name is plural.
   */
  static final String UI_SUPPORTING_CONTENT_FIELDS = "UISupportingContentField";
  static final String UI_COLLAPSE_BOTTOM_PANEL_KEY = "UIViewerCollapseBottomPanel";
  /**
   * The DPI pairs with the Integer attribute ViewerPreferredDPI.
   */
  static final String UI_PREFERRED_DPI_KEY = "UIViewerPreferredDPI";    
  /**
   * The value pairs with ViewerMaximumDocuments, an Integer attribute.
   */
  static final String UI_MAX_DOCS_KEY = "UIViewerMaximumDocuments";
  static final String UI_VIEWER_ADF_DEFAULT_KEY = "UIViewerAdfByDefault";
  /**
   * The constant is named for a viewer mode, but its value and the matching attribute
   * ViewerUseAdvancedByDefault describe a Boolean flag.
   */
  static final String UI_VIEWER_MODE_KEY = "UIViewerUseAdvancedByDefault";
  /**
   * The limit pairs with the Integer attribute MaxSearchResults.
   */
  static final String UI_MAX_SEARCH_RESULTS_KEY = "UIMaxSearchResults";
  static final String UI_LOG_DETAILED_TIMES_KEY = "UILogDetailedTimes";
  /**
   * This constant and the next keep the UI_ prefix in their Java names, but their values have no
   * UI prefix.
   */
  static final String UI_DEFAULT_SECURITY_GROUP_KEY = "DefaultSecurityGroup"; 
  static final String UI_DEFAULT_SECURITY_ROLE_KEY = "DefaultSecurityRole";
  /**
   * The setting name speaks only of the creator, while the matching attribute's resource key
   * mentions creator or admin.
   */
  static final String UI_ONLY_CREATOR_CAN_MODIFY_ANNOTATION_KEY = "UIViewerOnlyCreatorCanModifyAnnotation";
  /**
   * From here to the tenant keys, constants drop the _KEY suffix but serve the same role.
   */
  static final String VIEW_VERIFY_JAVA_INSTALL = "ViewVerifyJavaInstall"; 
  /**
   * The extension list is held as one String attribute, unlike the String[] attributes for input
   * directories and exclusions, so any list format lives inside that string.
   */
  static final String VIEWER_AUTO_LAUNCH_FILE_EXTENSIONS = "ViewerAutoLaunchFileExtensions";
  /**
   * This Boolean sits alongside the extension list in the previous key, and the interface does not
   * say which one wins when both are set.
   */
  static final String VIEWER_AUTO_LAUNCH_ALL_EXTENSIONS = "ViewerAutoLaunchAllExtensions";
  static final String INPUT_AGENT_SAMPLE_FILE_EXTENSIONS = "InputAgentSampleFileExtensions";
  /**
   * The tenant id is exposed as a Long attribute, so a value above the int range is representable.
   */
  static final String IMAGING_TENANTID = "ImagingTenantId";
  static final String IMAGING_TENANTNAME  = "ImagingTenantName";

  
  // Input agent configurations
  static final String IA_INPUT_DIRS_KEY = "InputAgentInputDirectories";
  /**
   * The interval pairs with the Integer attribute CheckInterval; its unit is not stated by this
   * interface.
   */
  static final String IA_INTERVAL_KEY = "InputAgentCheckInterval";
  /**
   * Although it is grouped with input agent keys, its value and attribute, ViewerMaxPages, carry
   * the Viewer prefix.
   */
  static final String IA_MAXPAGES_KEY = "ViewerMaxPages";
  /**
   * This key is also listed with the input agent group but pairs with the Boolean attribute
   * ViewerDownloadLockDocument.
   */
  static final String IA_LOCKDOCUMENT_KEY = "ViewerDownloadLockDocument";
  /**
   * The value pairs with the String attribute SampleDirectory.
   */
  static final String IA_SAMPLE_DIR_KEY = "InputSampleDirectory";
  /**
   * The short IA prefix in the value differs from the attribute name InputAgentRetryCount, so the
   * two names cannot be derived from each other.
   */
  static final  String IA_RETRY_KEY = "IARetryCount";
  /**
   * The expiry pairs with the Integer attribute CleanupExpireDays, read from the value as a day
   * count.
   */
  static final  String IA_FILE_EXPIRE_KEY = "InputAgentFileCleanupExpireDays";
  /**
   * The exclusion list is a String[] attribute, so each excluded entry travels as a separate array
   * element.
   */
  static final  String IA_CLEANUP_EXCLUSION_LIST_KEY = "InputAgentCleanupFileExclusionList";
  /**
   * Together with the expiry and exclusion keys above, this Boolean makes up the cleanup settings
   * group.
   */
  static final  String IA_CLEANUP_INPUT_FILES = "InputAgentCleanupInputFiles";
  /**
   * The Boolean flag is exposed as the DisableInputAgent attribute.
   */
  static final  String IA_DISABLE_INPUT_AGENT = "DisableInputAgent";

  // Render configurations
  static final  String REN_CACHE_LOCATION_KEY = "RenderCacheLocation";
  /**
   * The age limit pairs with the Integer attribute CacheAgeLimit, whose Description sits on its
   * setter.
   */
  static final  String REN_CACHE_AGE_LIMIT_KEY = "RenderCacheAgeLimit";
  /**
   * The attribute is ViewerCacheTimeout, but its Description uses the resource key
   * ViewerCacheWaitTimeout_shortDescription.
   */
  static final  String REN_VIEWER_CACHE_TIMEOUT_KEY = "ViewerCacheTimeout";
  /**
   * The quality pairs with the Integer attribute JpegImageQuality, and no range check is declared
   * here.
   */
  static final  String REN_JPEG_QUALITY_KEY = "RenderJpegImageQuality";
  /**
   * The font path is exposed as the String attribute GDFontPath.
   */
  static final  String REN_GD_FONT_PATH_KEY = "RenderGDFontPath";

  // OIT Process configuration
  static final  String OIT_PROCESS_TIMEOUT = "OITProcessTimeout";    
  /**
   * The timezone is a String attribute whose setter alone declares InvalidAttributeValueException,
   * so a rejected value can surface as that JMX exception.
   */
  static final  String OIT_PROCESS_TIMEZONE = "OITProcessTimezone";     

  /**
   * Cache configuration
   */
  static final  String CACHE_PATH_KEY = "CachePath";
  /**
   * The retention days pair with ViewerCacheDays, one of the few attributes typed as primitive
   * int, so a null value can never be set or returned.
   */
  static final  String CACHE_RETENTION_DAYS = "CacheDays";
  /**
   * This key and the two after it back the Boolean cache attributes ViewerCacheEnablePrecache,
   * ViewerCacheEnableEncryption and ViewerCacheMaintainDimensions.
   */
  static final  String CACHE_ENABLE_PRECACHE = "CacheEnablePrecache";           
  static final  String CACHE_ENABLE_ENCRYPT = "CacheEnableEncryption";          
  static final  String CACHE_MAINTAIN_DIMS = "CacheMaintainDims";          

  /**
   * REST/API
   */
  static final  String API_REQUIRE_BASIC_AUTH_SSL_KEY = "RequireBasicAuthSSL";
  /**
   * The timeout pairs with the Integer attribute DocumentFileTimeout; no unit is stated.
   */
  static final  String REPOSITORY_DOCUMENT_FILE_TIMEOUT = "DocumentFileTimeout";
    
  /**
   * WSIL  
   */
  static final  String WSIL_Less_Mode = "WSILLessMode";  

  /**
   * revision label for meta data update
   */
  static final  String REVLABEL_INC_METADATA = "RevisionUpdateForMetadata";  

  /**
   * bind-aware hint for mbean objects
   */
  static final  String USE_BIND_AWARE_HINT = "UseBindAwareHint";

  /**
   * The whitelist is a single String attribute, so any separator between entries is defined by
   * whatever parses it, not here.
   */
  static final  String IPM_VIEWER_FRAMEBUSTING_WHITELIST = "IpmViewerFrameBustingWhiteList";
  
  /**
   * The allowed hosts are held as one String attribute, in the same single-string form as the
   * frame-busting whitelist.
   */
  static final  String  BPEL_WSIL_ALLOWED_HOSTS = "BpelWsilAllowedHosts";

  /**
   * The retry count pairs with a primitive int attribute, so it always holds a number and never
   * null.
   */
  static final  String  IPM_WORKFLOW_AGENT_SOA_RETRY_COUNT = "WorkflowAgentSoaRetryCount";

  /**
   * Input agent : 
   * Input file should be created at least <em>InputAgentInputFileAgeSeconds</em>
   * time before input agent can process. freshly created input file isn't considered for 
   * processing by input agent.
   **/
  static final String IPM_INPUT_FILE_AGE_SECONDS = "InputAgentInputFileAgeSeconds";

  /**
   * The timeout pairs with the primitive int attribute WSDLCacheTimeout.
   */
  static final String WSDL_CACHE_TIMEOUT = "WSDLCacheTimeout";

  /**
   * Maximum chunk size for Bulk Folder Load
   **/
  static final String UCM_FILE_UPLOAL_MAX_CHUNK_SIZE = "UcmFileUploadMaxChunkSize";  
  
  
  /**
   *  Support for replace invalid Non-required Column to blank
   *
   * 
   * 1.Scenario: when Column data type is date and value is not in required date format
   * 2.Scenario:  when Column data type is integer and value is not integer
   * 3.Scenario:  when Column Name > 30 char
   * When either of the conditions matches for a non-required column
   * and this flag is true, the invalid value is replaced with blank.
   */
   static final String INPUT_AGENT_CONVERT_NON_REQUIRED_FIELD_TO_BLANK = "InputAgentConvertInvalidNonrequiredToBlank";
   
  /**
   * Flag to enable JNLP_viewer support specific to fusion apps.
   */
   static final String JNLP_VIEWER_ENABLED_IN_FA = "FusionAppsJNLPViewerEnabled";
   
   /**
    * Max length allowed for oracle.document.solution_parameters.
    */
   static final String AXF_SOLN_PARAM_VALUE_COL_SIZE= "AxfSolutionParamsValueSize";
   
   /**
    * Custom logout URL for fusion apps 
    */ 
   static final String IPM_CUSTOM_LOGOUT_URL = "IpmCustomLogoutURL";
   
   /**
    * In IPM Viewer auto collapse accordian panels for history, supporting documents and view annotations
    */ 
   static final String AUTO_COLLAPSE_ACCORDIAN_PANELS = "AutoCollapseAccordianPanels";

   /**
    * Disable the Original in viewer for Redacted Documents 
    */ 
   static final String DISABLE_ORIG_IN_VIEWER_FOR_REDACTED_DOC = "DisableOriginalInViewerForRedactedDocuments";

	 /**
	  * CORS support
	  */
   static final  String ACCESS_CONTROL_ALLOW_ORIGIN_CORS = "AccessControlAllowOriginCORS";
   
   /**
    * This pairs with a Boolean attribute, while the allowed-origin key above pairs with a String
    * one.
    */
   static final  String ACCESS_CONTROL_ALLOW_CREDENTIALS_CORS = "AccessControlAllowCredentialsCORS";

  /**
   * Get the version of IPM software
   */
  @Description(resourceKey = "IPMVersion_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getIPMVersion();

  /**
   * Get the Policy Store Provider
   */
  @Description(resourceKey = "PolicyStoreProvider_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getPolicyStoreProvider();

  /**
   * In this pair, as in most below, the Description sits on the getter and describes the whole
   * attribute. The setter must keep the same String type so both methods still form one attribute.
   */
  @Description(resourceKey = "DefaultColorSet_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getDefaultColorSet()         
    throws ImagingException;    

  /**
   * This setter, like the others, declares ImagingException, so a write can fail and callers must
   * be ready for it.
   */
  public abstract void
    setDefaultColorSet(String value)         
    throws ImagingException;
  
  /**
   * A Boolean wrapper rather than a primitive, so null can travel through the attribute in either
   * direction.
   */
  @Description(resourceKey = "ViewerLaunchOnSingleHit_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getViewerLaunchOnSingleHit()         
    throws ImagingException;    

  public abstract void
    setViewerLaunchOnSingleHit(Boolean value)         
    throws ImagingException;
  
  /**
   * Integer here and in the other numeric UI attributes, so null is a possible value, unlike the
   * int attributes further down.
   */
  @Description(resourceKey = "ViewerInitialZoom_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getViewerInitialZoom()         
    throws ImagingException;    

  /**
   * The setter takes the same Integer type the getter returns; changing one without the other
   * would split the attribute.
   */
  public abstract void
    setViewerInitialZoom(Integer value)         
    throws ImagingException;
  
  @Description(resourceKey = "ViewerPropertiesPanelPlacement_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getViewerPropertiesPanelPlacement()         
    throws ImagingException;    

  public abstract void
    setViewerPropertiesPanelPlacement(Integer value)         
    throws ImagingException;
  
  @Description(resourceKey = "ViewerStickyNotesPanelPlacement_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getViewerStickyNotesPanelPlacement()         
    throws ImagingException;    

  public abstract void
    setViewerStickyNotesPanelPlacement(Integer value)         
    throws ImagingException;
  
  @Description(resourceKey = "ViewerHistoryPanelPlacement_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getViewerHistoryPanelPlacement()         
    throws ImagingException;    

  public abstract void
    setViewerHistoryPanelPlacement(Integer value)         
    throws ImagingException;
  
  @Description(resourceKey = "ViewerLeftPanelWidth_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getViewerLeftPanelWidth()         
    throws ImagingException;    

  /**
   * This setter is written on one line but follows the same contract as the other setters.
   */
  public abstract void  setViewerLeftPanelWidth(Integer value) throws ImagingException;

  
  @Description(resourceKey = "ViewerBottomPanelHeight_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getViewerBottomPanelHeight()         
    throws ImagingException;    

  public abstract void
    setViewerBottomPanelHeight(Integer value)         
    throws ImagingException;
  
  @Description(resourceKey = "ViewerCollapseLeftPanel_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getViewerCollapseLeftPanel()         
    throws ImagingException;    

  public abstract void
    setViewerCollapseLeftPanel(Boolean value)         
    throws ImagingException;


  /**
   * The attribute is Boolean despite the plural name, so it toggles a feature rather than listing
   * fields.
   */
  @Description(resourceKey = "SupportingContentFields_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getSupportingContentFields()         
    throws ImagingException;    

  public abstract void
    setSupportingContentFields(Boolean value)         
    throws ImagingException;
  
  @Description(resourceKey = "ViewerCollapseBottomPanel_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getViewerCollapseBottomPanel()         
    throws ImagingException;    

  public abstract void
    setViewerCollapseBottomPanel(Boolean value)         
    throws ImagingException;
  
  /**
   * This is the only DPI-related attribute, and it is an Integer.
   */
  @Description(resourceKey = "ViewerPreferredDPI_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")
  public abstract Integer getViewerPreferredDPI()         
    throws ImagingException;    

  public abstract void
    setViewerPreferredDPI(Integer value)         
    throws ImagingException;

  /**
   * The Integer maximum here has no bound declared in this interface.
   */
  @Description(resourceKey = "ViewerMaximumDocuments_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getViewerMaximumDocuments()         
    throws ImagingException;    

  public abstract void
    setViewerMaximumDocuments(Integer value)         
    throws ImagingException;

  
  /**
   * Both this and the next attribute are Boolean defaults for the viewer. The interface does not
   * say how they interact when both are true.
   */
  @Description(resourceKey = "ViewerAdfByDefault_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getViewerAdfByDefault()        
    throws ImagingException;    

  public abstract void
    setViewerAdfByDefault(Boolean value)         
    throws ImagingException;
  
  @Description(resourceKey = "ViewerUseAdvancedByDefault_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getViewerUseAdvancedByDefault()         
    throws ImagingException;    

  public abstract void
    setViewerUseAdvancedByDefault(Boolean value)         
    throws ImagingException;
  
  /**
   * The Integer result limit has no range check in this interface.
   */
  @Description(resourceKey = "MaxSearchResults_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getMaxSearchResults()         
    throws ImagingException;    

  public abstract void
    setMaxSearchResults(Integer value)         
    throws ImagingException;
  
  /**
   * This is a Boolean switch with no dependency on other attributes declared here.
   */
  @Description(resourceKey = "LogDetailedTimes_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getLogDetailedTimes()         
    throws ImagingException;    

  public abstract void
    setLogDetailedTimes(Boolean value)         
    throws ImagingException;
  /**
   * The default group and role are plain Strings; no validation against existing groups or roles
   * is expressed here.
   */
  @Description(resourceKey = "DefaultSecurityGroup_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getDefaultSecurityGroup()         
    throws ImagingException;    

  public abstract void
    setDefaultSecurityGroup(String value)         
    throws ImagingException;
  
  @Description(resourceKey = "DefaultSecurityRole_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getDefaultSecurityRole()         
    throws ImagingException;    

  public abstract void
    setDefaultSecurityRole(String value)         
    throws ImagingException;
  
  /**
   * The resource key names creator or admin, while the method name mentions only the creator, so
   * the bundle entry must match the key as written.
   */
  @Description(resourceKey = "OnlyCreatorOrAdminCanModifyAnnotation_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getOnlyCreatorCanModifyAnnotation()         
    throws ImagingException;    

  public abstract void
    setOnlyCreatorCanModifyAnnotation(Boolean value)         
    throws ImagingException;
 
 
  /**
   * This is a Boolean attribute named ViewVerifyJavaInstall, without the Viewer prefix used
   * elsewhere.
   */
  @Description(resourceKey = "ViewVerifyJavaInstall_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getViewVerifyJavaInstall()         
    throws ImagingException;    

  public abstract void
    setViewVerifyJavaInstall(Boolean value)         
    throws ImagingException;
   
  /**
   * The extension list is a single String value, unlike the array attributes below.
   */
  @Description(resourceKey = "ViewerAutoLaunchFileExtensions_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")
  public abstract String getViewerAutoLaunchFileExtensions()         
    throws ImagingException;    

  public abstract void
    setViewerAutoLaunchFileExtensions(String value)         
    throws ImagingException;
        
  @Description(resourceKey = "ViewerAutoLaunchAllExtensions_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")
  public abstract Boolean getViewerAutoLaunchAllExtensions()         
    throws ImagingException;    

  public abstract void
    setViewerAutoLaunchAllExtensions(Boolean value)         
    throws ImagingException;
                    
  /**
   * The sample extensions are also held in one String, matching the form of
   * ViewerAutoLaunchFileExtensions.
   */
  @Description(resourceKey = "InputAgentSampleFileExtensions_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")
  public abstract String getInputAgentSampleFileExtensions()         
    throws ImagingException;    

  public abstract void
    setInputAgentSampleFileExtensions(String value)         
    throws ImagingException;
                    
  /**
   * Imaging tenant id 
   */
  @Description(resourceKey = "ImagingTenantId_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")
  public abstract Long getImagingTenantId()         
    throws ImagingException;    

  /**
   * The setter takes a Long to match the getter, so tenant ids keep the full long range.
   */
  public abstract void
    setImagingTenantId(Long value)         
    throws ImagingException;
                    
  /** Imaging tenant name **/
  @Description(resourceKey = "ImagingTenantName_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")
  public abstract String getImagingTenantName()         
    throws ImagingException;    

  public abstract void
    setImagingTenantName(String value)         
    throws ImagingException;
  
  /**
   * The directories are a String[] attribute, so management clients read and write the whole array
   * at once rather than single entries.
   */
  @Description(resourceKey = "InputDirectories_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String[] getInputDirectories()         
    throws ImagingException;    

  /**
   * Writing replaces the entire directory array; the interface offers no per-entry add or remove.
   */
  public abstract void
    setInputDirectories(String[] value)         
    throws ImagingException;

  /**
   * The interval is an Integer with no unit or lower bound declared here.
   */
  @Description(resourceKey = "CheckInterval_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getCheckInterval()         
    throws ImagingException;    

  public abstract void
    setCheckInterval(Integer value)         
    throws ImagingException;
      
  /**
   * The attribute name starts with Viewer even though its key constant sits in the input agent
   * group.
   */
  @Description(resourceKey = "ViewerMaxPages_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getViewerMaxPages()         
    throws ImagingException;    

  public abstract void
    setViewerMaxPages(Integer value)         
    throws ImagingException;

  @Description(resourceKey = "ViewerDownloadLockDocument_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getViewerDownloadLockDocument()         
    throws ImagingException;    

  public abstract void
    setViewerDownloadLockDocument(Boolean value)         
    throws ImagingException;
  
  @Description(resourceKey = "SampleDirectory_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getSampleDirectory()         
    throws ImagingException;    

  public abstract void
    setSampleDirectory(String value)         
    throws ImagingException;

  /**
   * The retry count is an Integer, so it can be null, unlike the int-typed
   * WorkflowAgentSoaRetryCount.
   */
  @Description(resourceKey = "InputAgentRetryCount_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getInputAgentRetryCount()         
    throws ImagingException;    

  public abstract void
    setInputAgentRetryCount(Integer value)         
    throws ImagingException;
  
  @Description(resourceKey = "CleanupExpireDays_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Integer getCleanupExpireDays()         
    throws ImagingException;    

  public abstract void
    setCleanupExpireDays(Integer value)         
    throws ImagingException;
 
  /**
   * The exclusions are a String[] attribute, so the whole list is read and replaced as one array.
   */
  @Description(resourceKey = "CleanupFileExclusionList_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String[] getCleanupFileExclusionList()         
    throws ImagingException;    

  public abstract void
    setCleanupFileExclusionList(String[] value)         
    throws ImagingException;

  @Description(resourceKey = "CleanupInputFiles_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getCleanupInputFiles()         
    throws ImagingException;    

  public abstract void
    setCleanupInputFiles(Boolean value)         
    throws ImagingException;
 
  /**
   * Disabling the input agent is exposed as a plain Boolean attribute.
   */
  @Description(resourceKey = "DisableInputAgent_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getDisableInputAgent()         
    throws ImagingException;    

  public abstract void
    setDisableInputAgent(Boolean value)         
    throws ImagingException;
 
  /**
   * The attribute CacheLocation is separate from ViewerCachePath below; each has its own accessor
   * pair.
   */
  @Description(resourceKey = "CacheLocation_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getCacheLocation()         
    throws ImagingException;    

  public abstract void
    setCacheLocation(String value)              
    throws ImagingException;
  
  /**
   * From here through ViewerCacheMaintainDimensions, and again for RequireBasicAuthSSL and
   * DocumentFileTimeout, the Description is placed on the setter. The getter that follows still
   * pairs with it by name and type.
   */
  @Description(resourceKey = "CacheAgeLimit_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setCacheAgeLimit(Integer value)              
    throws ImagingException;

  /**
   * The getter returns Integer, matching the setter above, which keeps the two methods one
   * attribute.
   */
  public abstract Integer getCacheAgeLimit()              
    throws ImagingException;

  /**
   * The resource key says ViewerCacheWaitTimeout, while the attribute is named ViewerCacheTimeout.
   */
  @Description(resourceKey = "ViewerCacheWaitTimeout_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setViewerCacheTimeout(Integer value)              
    throws ImagingException;
  
  public abstract Integer getViewerCacheTimeout()              
    throws ImagingException;
  
  /**
   * The JPEG quality is an Integer whose range is not enforced by this interface.
   */
  @Description(resourceKey = "JpegImageQuality_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setJpegImageQuality(Integer value)              
    throws ImagingException;

  public abstract Integer getJpegImageQuality()              
    throws ImagingException;

  @Description(resourceKey = "GDFontPath_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setGDFontPath(String value)              
    throws ImagingException;
  
  public abstract String getGDFontPath()              
    throws ImagingException;

  /**
   * The OIT timeout is a Long, the only Long attribute besides the tenant id.
   */
  @Description(resourceKey = "OITProcessTimeout_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setOITProcessTimeout(Long value)              
    throws ImagingException;
  public abstract Long getOITProcessTimeout()              
    throws ImagingException;

  /**
   * Besides ImagingException, this setter declares the JMX InvalidAttributeValueException, so
   * clients may see a value rejected through the standard JMX exception.
   */
  @Description(resourceKey = "OITProcessTimezone_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setOITProcessTimezone(String value)              
    throws InvalidAttributeValueException,
	ImagingException;
  /**
   * The getter declares only ImagingException; the extra exception applies only on write.
   */
  public abstract String getOITProcessTimezone()              
    throws ImagingException;

  @Description(resourceKey = "ViewerCachePath_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setViewerCachePath(String value)              
    throws ImagingException;
  
  public abstract String getViewerCachePath()              
    throws ImagingException;
 
  /**
   * Primitive int on both sides, so null can never be written or read for this attribute.
   */
  @Description(resourceKey = "ViewerCacheDays_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setViewerCacheDays(int value)              
    throws ImagingException;
  
  public abstract int getViewerCacheDays()              
    throws ImagingException;

  /**
   * This and the next two attributes are Boolean cache toggles set and read independently.
   */
  @Description(resourceKey = "ViewerCacheEnablePrecache_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setViewerCacheEnablePrecache(Boolean value)              
    throws ImagingException;
  
  public abstract Boolean getViewerCacheEnablePrecache()              
    throws ImagingException;
  
  @Description(resourceKey = "ViewerCacheEnableEncryption_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setViewerCacheEnableEncryption(Boolean value)              
    throws ImagingException;
  
  public abstract Boolean getViewerCacheEnableEncryption()              
    throws ImagingException;
  
  @Description(resourceKey = "ViewerCacheMaintainDimensions_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setViewerCacheMaintainDimensions(Boolean value)              
    throws ImagingException;
  
  public abstract Boolean getViewerCacheMaintainDimensions()              
    throws ImagingException;
  
  /**
   * Read-only: there is no setter and no throws clause, so reading uptime never raises a checked
   * exception.
   */
  @Description(resourceKey = "Uptime_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getUptime();
    
  /**
   * This is a Boolean attribute with its Description on the setter.
   */
  @Description(resourceKey = "RequireBasicAuthSSL_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setRequireBasicAuthSSL(Boolean value)              
    throws ImagingException;

  public abstract Boolean getRequireBasicAuthSSL()              
    throws ImagingException;
  
  /**
   * The file timeout is an Integer, with its Description placed on the setter.
   */
  @Description(resourceKey = "DocumentFileTimeout_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract void setDocumentFileTimeout(Integer value)              
    throws ImagingException;
  
  public abstract Integer getDocumentFileTimeout()              
    throws ImagingException;
  
  /**
   * From here the Description returns to the getter, followed by the matching setter.
   */
  @Description(resourceKey = "WSILLessMode_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getWSILLessMode()              
    throws ImagingException;

  public abstract void
    setWSILLessMode(Boolean value)         
    throws ImagingException;

  /**
   * This is a Boolean flag named RevisionUpdateForMetadata.
   */
  @Description(resourceKey = "RevisionUpdateForMetadata_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getRevisionUpdateForMetadata()              
    throws ImagingException;

  public abstract void
    setRevisionUpdateForMetadata(Boolean value)         
    throws ImagingException;

  /**
   * This is a Boolean flag exposed as UseBindAwareHint.
   */
  @Description(resourceKey = "UseBindAwareHint_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getUseBindAwareHint()              
    throws ImagingException;

  public abstract void
    setUseBindAwareHint(Boolean value)         
    throws ImagingException;
  
  /**
   * The whitelist is exchanged as one String.
   */
  @Description(resourceKey = "IpmViewerFrameBustingWhiteList_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getIpmViewerFrameBustingWhiteList()              
    throws ImagingException;

  public abstract void
    setIpmViewerFrameBustingWhiteList(String value)         
    throws ImagingException;

  /**
   * The allowed hosts are exchanged as one String.
   */
  @Description(resourceKey = "BpelWsilAllowedHosts_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getBpelWsilAllowedHosts()              
    throws ImagingException;

  public abstract void
    setBpelWsilAllowedHosts(String value)         
    throws ImagingException;

  /**
   * Primitive int, so the retry count always has a numeric value.
   */
  @Description(resourceKey = "WorkflowAgentSoaRetryCount_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract int getWorkflowAgentSoaRetryCount()              
    throws ImagingException;

  public abstract void setWorkflowAgentSoaRetryCount(int value)         
    throws ImagingException;

  /**
   * The age in seconds is a primitive int, so it cannot be null.
   */
  @Description(resourceKey = "InputAgentInputFileAgeSeconds_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract int getInputAgentInputFileAgeSeconds()              
    throws ImagingException;

  public abstract void setInputAgentInputFileAgeSeconds(int value)         
    throws ImagingException;

  /**
   * The WSDL cache timeout is a primitive int.
   */
  @Description(resourceKey = "WSDLCacheTimeout_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract int getWSDLCacheTimeout()              
    throws ImagingException;

  public abstract void setWSDLCacheTimeout(int value)         
    throws ImagingException;

  /**
   * The maximum chunk size is a primitive int.
   */
  @Description(resourceKey = "UcmFileUploadMaxChunkSize_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract int getUcmFileUploadMaxChunkSize()              
    throws ImagingException;

  public abstract void setUcmFileUploadMaxChunkSize(int value)         
    throws ImagingException;
  
  /**
   * This Boolean maps to the blank-replacement behaviour described on its key constant.
   */
  @Description(resourceKey = "InputAgentConvertInvalidNonrequiredToBlank_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getInputAgentConvertInvalidNonrequiredToBlank()              
    throws ImagingException;

  public abstract void setInputAgentConvertInvalidNonrequiredToBlank(Boolean value)         
    throws ImagingException;    
  
  /**
   * This is a Boolean attribute named FusionAppsJNLPViewerEnabled.
   */
  @Description(resourceKey = "FusionAppsJNLPViewerEnabled_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getFusionAppsJNLPViewerEnabled()              
    throws ImagingException;

  public abstract void setFusionAppsJNLPViewerEnabled(Boolean value)         
    throws ImagingException;    

  /**
   * The maximum value size is a primitive int.
   */
  @Description(resourceKey = "AxfSolutionParamsValueSize_shortDescription",
                   resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract int getAxfSolutionParamsValueSize()              
    throws ImagingException;

  public abstract void setAxfSolutionParamsValueSize(int value)         
    throws ImagingException;    

  /**
   * The logout URL is a plain String; no URL validation is declared here.
   */
  @Description(resourceKey = "IpmCustomLogoutURL_shortDescription",
                 resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String getIpmCustomLogoutURL()              
    throws ImagingException;
  
  /**
   * The URL is used for Custom (non IPM/UCM Logout)
   */
  public abstract void setIpmCustomLogoutURL(String value)         
    throws ImagingException;    
  
  /**
   * Get the auto collapse accordian panels flag for IPM viewer
   */
  @Description(resourceKey = "AutoCollapseAccordianPanels_shortDescription",
                 resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getAutoCollapseAccordianPanels()              
    throws ImagingException;
  
  /**
   * The setter takes Boolean to match the getter above.
   */
  public abstract void setAutoCollapseAccordianPanels(Boolean value)         
    throws ImagingException;    

  /**
   * Get DisableOriginalInViewerForRedactedDocuments config.
   */
  @Description(resourceKey = "DisableOriginalInViewerForRedactedDocuments_shortDescription",
                 resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract Boolean getDisableOriginalInViewerForRedactedDocuments()              
    throws ImagingException;
  
  /**
   * The setter takes Boolean to match the getter above, keeping the two methods one attribute.
   */
  public abstract void setDisableOriginalInViewerForRedactedDocuments(Boolean value)         
    throws ImagingException;   

  
  /**
   * The resource key is the bare attribute name with no _shortDescription suffix, so the bundle
   * entry must use exactly that key.
   */
  @Description(resourceKey = "AccessControlAllowOriginCORS",
         resourceBundleBaseName="ipmWlstResourceBundle")  
  public abstract String  getAccessControlAllowOriginCORS() 
    throws ImagingException;
  
  /**
   * The allowed-origin value is written as a String, matching the getter.
   */
  public abstract void setAccessControlAllowOriginCORS(String value)         
    throws ImagingException;
  
  /**
   * This resource key also has no suffix and must match the bundle entry exactly.
   */
  @Description(resourceKey = "AccessControlAllowCredentialsCORS",
      resourceBundleBaseName="ipmWlstResourceBundle")  
 public abstract Boolean  getAccessControlAllowCredentialsCORS() 
   throws ImagingException;
 
 /**
  * The setter takes Boolean to match the getter above.
  */
 public abstract void setAccessControlAllowCredentialsCORS(Boolean value)         
   throws ImagingException;
}
