/*
 * Holds the outcome of one import task as an identifier, a task number, a file ID and a duration,
 * all fixed by the constructor and read back through getters with no setters. Nothing is
 * validated, so null strings and zero or negative numbers are kept as passed. idcVersionInfo
 * ignores its argument and returns a constant release string in the $Rev: form that
 * ClientUtils.getRevision parses.
 */
package oracle.ucm.dbconfig.model;

/**
 * The <code>ImportResponse</code> is a POJO-style transport object holding
 * the result of an import task. It includes the following properties:
 * <ul>
 * <li>identifier</li>
 * <li>taskNumber</li>
 * <li>dRTFileID</li>
 * <li>duration</li>
 * </ul>
 */
public class ImportResponse {
  // Class Properties
  /**
   * taskNumber attribute
   */
  private int m_taskNumber;
  /**
   * identifier attribute
   */
  private String m_identifier;
  /**
   * DRT File ID Attribute
   */
  private String m_dRTFileID;
  /**
   * duration attribute
   */
  private long m_duration;

  // Class Constructor
  /**
   * Public constructor
   * @param identifier
   * @param taskNumber
   * @param dRTFileID
   * @param duration
   */
  public ImportResponse(String identifier,
                        int taskNumber,
                        String dRTFileID,
                        long duration) {
    this.m_identifier = identifier;
    // The task number is a primitive int and the duration a primitive long, so unlike the string
    // fields they can never be null; the duration's unit is whatever the caller supplied.
    this.m_taskNumber = taskNumber;
    this.m_dRTFileID = dRTFileID;
    this.m_duration = duration;
 }
  
  // Class Methods 
  /**
   * Method for getting 
   * <code>ImportResponse</code>
   * object's identifier attribute.
   * @return identifer
   */
  public String getIdentifier() {
    return m_identifier;
  }
  
  /**
   * Method for getting 
   * <code>ImportResponse</code>
   * object's dRTFileID attribute.
   * @return dRTFileID
   */
  public String getDRTFileID() {
    return m_dRTFileID;
  }
  
  /**
   * Method for getting 
   * <code>ImportResponse</code>
   * object's taskNumber attribute.
   * @return taskNumber
   */
  public int getTaskNumber() {
    return this.m_taskNumber;
  }
  
  /**
   * Method for getting 
   * <code>ImportResponse</code>
   * object's duration attribute.
   * @return  duration
   */
  public long getDuration() {
    return this.m_duration;
  }

  public static Object idcVersionInfo(Object object) { 
    return "releaseInfo=dev,releaseRevision=$Rev: 139172 $";  
  }

}
