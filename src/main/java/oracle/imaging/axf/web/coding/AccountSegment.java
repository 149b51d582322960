/*
 * A segment of the account a distribution line is coded to: the flexfield segment, its value and
 * the list of values its input offers (made at first use, as of the invoice date).
 */
package oracle.imaging.axf.web.coding;

import oracle.adf.view.rich.model.ListOfValuesModel;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.FlexSegmentInfo;
import oracle.imaging.axf.web.Coding;

public class AccountSegment
{
  private final Coding codingBean;
  private final FlexSegmentInfo flexSegmentInfo;
  private String value;
  private ListOfValuesModel lovModel;

  public AccountSegment(Coding codingBean, FlexSegmentInfo flexSegmentInfo)
  {
    this.codingBean = codingBean;
    this.flexSegmentInfo = flexSegmentInfo;
  }

  public FlexSegmentInfo getFlexSegmentInfo()
  {
    return flexSegmentInfo;
  }

  public String getName()
  {
    return flexSegmentInfo.getP_segment_name();
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /** Sets the value a selection, an alias or a line gave the segment. */
  public void updateValue(String value)
  {
    this.value = value;
  }

  /** Whether the segment's values depend on the other segments' (a dependent value set). */
  public boolean isDependent()
  {
    return "D".equals(flexSegmentInfo.getP_validation_type());
  }

  public ListOfValuesModel getLovModel()
  {
    if (lovModel == null)
    {
      lovModel = new AccountSegmentLOVModel(codingBean, this, codingBean.getInvoiceDateFromHeaderMap());
    }
    return lovModel;
  }

  public void setLovModel(ListOfValuesModel lovModel)
  {
    this.lovModel = lovModel;
  }
}
