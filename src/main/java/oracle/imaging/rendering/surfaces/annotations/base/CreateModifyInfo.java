/*
 * Who created and last changed an annotation, and when.
 */
package oracle.imaging.rendering.surfaces.annotations.base;

public class CreateModifyInfo
{
  /**
   * Dates are kept as the strings given, with no parsing or checking.
   */
  private String createDate;
  /**
   * Each setter simply replaces its field; nothing here fills in a value that was not set.
   */
  private String createdBy;
  private String modifiedDate;
  private String modifiedBy;

  public void setCreateDate(String createDate)
  {
    this.createDate = createDate;
  }

  public void setCreatedBy(String createdBy)
  {
    this.createdBy = createdBy;
  }

  public void setModifiedDate(String modifiedDate)
  {
    this.modifiedDate = modifiedDate;
  }

  public void setModifiedBy(String modifiedBy)
  {
    this.modifiedBy = modifiedBy;
  }
}
