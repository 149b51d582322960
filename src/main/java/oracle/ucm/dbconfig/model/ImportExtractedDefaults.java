/*
 * Carries five string settings from construction to callers unchanged. The constructor stores each
 * argument in its own private field, and each getter returns that field; there are no setters, so
 * an instance never changes after it is built. Nothing is validated, so null or empty values pass
 * straight through. The static idcVersionInfo ignores its argument and returns a fixed release
 * string whose $Rev: marker ClientUtils.getRevision can extract.
 */
package oracle.ucm.dbconfig.model;

/**
 * The <code>ImportExtractedDefaults</code> is a POJO-style transport/transfer object containing
 * properties used during the 'import extracted' operation to define default values. It includes the
 * following properties:
 * <ul>
 * <li>dRTFileID</li>
 * <li>dRTFeature</li>
 * <li>dRTRoot</li>
 * <li>dRTDir</li>
 * <li>dRTFileName</li>
 * </ul>
 */
public class ImportExtractedDefaults {
  // Class Properties
  /**
   * Source/CxU ID attribute
   */
  private String m_dRTFileID;
  /**
   * CxU/DRT Feature name attribute
   */
  private String m_dRTFeature;
  /**
   * Root source/outbound directory attribute
   */
  private String m_dRTRoot;
  /**
   * Relative offset of source directory attribute
   */
  private String m_dRTDir;
  /**
   * Source/outbound file name attribute
   */
  private String m_dRTFileName;

  // Class Constructor
  /**
   * Public constructor
   * @param dRTFileID
   * @param dRTFeature
   * @param dRTRoot
   * @param dRTDir
   * @param dRTFileName
   */
  public ImportExtractedDefaults(String dRTFileID,
                                 String dRTFeature,
                                 String dRTRoot,
                                 String dRTDir,
                                 String dRTFileName) {
    // Arguments are stored exactly as given, and the getters below are the only way to read them
    // back.
    this.m_dRTFileID = dRTFileID;
    this.m_dRTFeature = dRTFeature;
    this.m_dRTRoot = dRTRoot;
    this.m_dRTDir = dRTDir;
    this.m_dRTFileName = dRTFileName;
  }
  
  // Class Methods
  public String getDRTFileID() {
    return this.m_dRTFileID;
  }
  
  public String getDRTFeature() {
    return this.m_dRTFeature;
  }
  
  public String getDRTRoot() {
    return this.m_dRTRoot;
  }
  
  public String getDRTDir() {
    return this.m_dRTDir;
  }
  
  public String getDRTFileName() {
    return this.m_dRTFileName;
  }

  public static Object idcVersionInfo(Object object) { 
    return "releaseInfo=dev,releaseRevision=$Rev: 139172 $"; 
  }
}
