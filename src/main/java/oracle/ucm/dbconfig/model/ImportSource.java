/*
 * Bundles the same five DRT string fields held by ImportExtractedDefaults with an identifier and
 * an absolute source-file path into one unchangeable value. The constructor copies the seven
 * arguments into private fields, and the getters only return them. No argument is checked, so
 * nulls pass through. idcVersionInfo returns a fixed release string and ignores its parameter.
 */
package oracle.ucm.dbconfig.model;

public class ImportSource {
  private String m_identifier;
  private String m_dRTFileID;
  private String m_dRTFeature;
  private String m_dRTRoot;
  private String m_dRTDir;
  private String m_dRTFileName;
  private String m_srcFileAbsolutePath;

  public ImportSource(String identifier,
                      String dRTFileID,
                      String dRTFeature,
                      String dRTRoot,
                      String dRTDir,
                      String dRTFileName,
                      String srcFileAbsolutePath) {
    this.m_identifier = identifier;
    this.m_dRTFileID = dRTFileID;
    this.m_dRTFeature = dRTFeature;
    this.m_dRTRoot = dRTRoot;
    this.m_dRTDir = dRTDir;
    this.m_dRTFileName = dRTFileName;
    // The last parameter lands in the absolute-path field, which getSrcFileAbsolutePath returns.
    this.m_srcFileAbsolutePath = srcFileAbsolutePath;
  }
  
  // Class Methods
  public String getIdentifier() {
    return this.m_identifier;
  }
  
  public String getSrcFileAbsolutePath() {
    return this.m_srcFileAbsolutePath;
  }
  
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
