/*
 * Read-only record of one check-in result: the constructors copy the caller's values into private
 * fields and the getters return them unchanged, with no validation or derivation. It pairs the
 * source identifier with the document id, name, title, original name and size, an optional task
 * number, and the upload duration held in two separately supplied forms.
 */
package oracle.ucm.idcws.client.model.response;

/**
 * Check-in service reponse container.
 */
public class CheckinResponse
{

  /**
   * For check-ins without a task number; delegates with -1, which getTaskNumber then reports as
   * the no-task marker.
   */
  public CheckinResponse(String aIdentifier, String aDId, String aDDocName, 
                         String aDDocTitle, String aDOriginalName, long aDFileSize, 
                         long aDuration, double aDurationDouble)
  {
    this(aIdentifier, -1, aDId, aDDocName, aDDocTitle, aDOriginalName, aDFileSize, aDuration, aDurationDouble);
  }

  /**
   * The size is a long, so sizes beyond the int range fit. Both duration arguments are stored as
   * given and never checked against each other, so a caller may pass values that disagree.
   */
  public CheckinResponse(String aIdentifier, int aTaskNumber, String aDId, String aDDocName,
    String aDDocTitle, String aDOriginalName, long aDFileSize, long aDuration,
    double aDurationDouble)
  {
    super();
    this.m_identifier = aIdentifier;
    this.m_taskNumber = aTaskNumber;
    this.m_dId = aDId;
    this.m_dDocName = aDDocName;
    this.m_dDocTitle = aDDocTitle;
    this.m_dOriginalName = aDOriginalName;
    this.m_dFileSize = aDFileSize;
    this.m_duration = aDuration;
    this.m_durationDouble = aDurationDouble;
  }

  /**
   * Returns the identifier value of the check-in source data.
   * @return The identifier value of the check-in source data.
   */
  public String getIdentifier()
  {
    return this.m_identifier;
  }

  /**
   * Returns the content document original name (<tt>dOriginalName</tt>) value.
   * @return The content document original name (<tt>dOriginalName</tt>) value.
   */
  public String getDOriginalName()
  {
    return this.m_dOriginalName;
  }

  /**
   * Returns the content document title (<tt>dDocTitle</tt>) value.
   * @return The content document title (<tt>dDocTitle</tt>) value.
   */
  public String getDDocTitle()
  {
    return this.m_dDocTitle;
  }

  /**
   * Returns the content document name (<tt>dDocName</tt>) value.
   * @return The content document name (<tt>dDocName</tt>) value.
   */
  public String getDDocName()
  {
    return this.m_dDocName;
  }

  /**
   * Returns the content document id (<tt>dId</tt>) value.
   * @return The content document id (<tt>dId</tt>) value.
   */
  public String getDId()
  {
    return this.m_dId;
  }

  /**
   * Returns the content document file size (<tt>dFileSize</tt>) value.
   * @return The content document file size (<tt>dFileSize</tt>) value.
   */
  public long getDFileSize()
  {
    return m_dFileSize;
  }

  /**
   * Optional asynchronous check-in task number; -1 when none was given.
   * @return The optional, asynchronous check-in task number.
   */
  public int getTaskNumber()
  {
    return this.m_taskNumber;
  }

  /**
   * Returns the upload duration.
   * @return The upload duration.
   */
  public long getDuration()
  {
    return m_duration;
  }

  /**
   * Returns the upload duration as a double value.
   * @return The upload duration as a double value.
   */
  public double getDurationDouble()
  {
    return m_durationDouble;
  }

  /**
   * Passed through unchecked by the constructors, so it may be null.
   */
  private String m_identifier = null;
  private String m_dOriginalName;
  private String m_dDocTitle;
  private String m_dDocName;
  private String m_dId;
  private long m_dFileSize;
  /**
   * Set only by the constructors, with -1 coming from the shorter one.
   */
  private int m_taskNumber;
  private long m_duration;
  private double m_durationDouble;
  /**
   * Returns a fixed release and revision marker and ignores its argument.
   */
  public static Object idcVersionInfo(Object o){return "releaseInfo=dev,releaseRevision=$Rev: 130890 $";}
}
